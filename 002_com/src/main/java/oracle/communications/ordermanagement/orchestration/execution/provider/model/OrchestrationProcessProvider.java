/*
 * Supplies orchestration process definitions under the type "orchestrationProcess", unwrapping
 * each OrchestrationProcessDocument into its OrchestrationProcessType; lookups come only from the
 * inherited getEntity methods.
 */
package oracle.communications.ordermanagement.orchestration.execution.provider.model;

import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationProcessDocument;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationProcessType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

public class OrchestrationProcessProvider extends LegacyEntityProvider<OrchestrationProcessType> {

    private static final Log LOG = LogFactory.getLog(TaskProvider.class);
    private static final String XML_TYPE = "orchestrationProcess";

    public OrchestrationProcessProvider() {
        super(XML_TYPE);
    }

    @Override
    protected OrchestrationProcessType toEntityType(XmlObject xmlObject) {
        // Only the name is logged, not the full XML text as in the other providers.
        OrchestrationProcessType orchProcess = ((OrchestrationProcessDocument) xmlObject).getOrchestrationProcess();
        if (LOG.isDebugEnabled()) {
            LOG.debug("toOrchestrationProcessType: "+orchProcess.getName());
        }
        return orchProcess;
    }

}
