/*
 * Supplies task definitions from model metadata under the type "task", unwrapping each
 * TaskDocument into its TaskType. The base class stores every converted task in two read-only
 * maps, one keyed by cartridge name, version and task name and one by id. The two getTask
 * overloads read from those maps.
 */
package oracle.communications.ordermanagement.orchestration.execution.provider.model;

import com.metasolv.oms.orderModel.x2002.x06.x25.GenericTaskType;
import com.metasolv.oms.orderModel.x2002.x06.x25.TaskDocument;
import com.metasolv.oms.orderModel.x2002.x06.x25.TaskType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

public class TaskProvider extends LegacyEntityProvider<TaskType> {

    private static final Log log = LogFactory.getLog(TaskProvider.class);
    private static final String XML_TYPE = "task";

    public TaskProvider() {
        super(XML_TYPE);
    }

    @Override
    protected final TaskType toEntityType(XmlObject xmlObject) {
        // All task subtypes are returned as TaskType; the GenericTaskType check below affects only
        // logging.
        TaskType taskType = ((TaskDocument) xmlObject).getTask();
        if (log.isDebugEnabled()) {
            // Only generic tasks that have a compensation strategy are logged; the debug line
            // reads the compensation strategy.
            if (taskType instanceof GenericTaskType) {
                GenericTaskType task = (GenericTaskType) taskType;
                // The strategy is read several times in the log line, so without this check a task
                // with no compensation strategy would throw NullPointerException whenever debug
                // logging is on.
                if (task.getCompensationStrategy() != null) {
                    log.debug("toTaskTypeType:" + task.getName() + "," + task.xmlText() + "," +
                        task.getCompensationStrategy().getOnTaskReevaluate() + ", " +
                        task.getCompensationStrategy().getOnTaskRollback() + ", "+
                        task.getCompensationStrategy().getOnTaskReevaluateExp() + "," + task.getCompensationStrategy().getOnTaskRollbackExp());
                }

            }
        }
        return taskType;
    }

    /**
     * @return the specific task for the given key
     */
    public TaskType getTask(final String cartridgeName, final String cartridgeVersion, final String entityName) {
        return getEntity(cartridgeName, cartridgeVersion, entityName);
    }

    /**
     * @return the specific task for the given id
     */
    public TaskType getTask(final Long id) {
        // Before the caches are filled, or for an unknown id, this gives null.
        return getEntitiesById().get(id);
    }

}
