/*
 * Looks up Task metadata either by mnemonic within a cartridge or by task ID and task type, each
 * time through the MetaData from the inherited weak-reference getter; the instance holds the dummy
 * entity ID, so the inherited resolve() uses -1.
 */
package oracle.communications.ordermanagement.model.base.metadataaccess;

import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.workgroup.Task;

import oracle.communications.ordermanagement.metadata.TaskMetaDataAccessor;

public class DefaultTaskMetaDataAccessor extends DefaultIDEntityMetaDataAccessor<Task> implements TaskMetaDataAccessor {
	
	private static final long serialVersionUID = -8499446855246580073L;

	public DefaultTaskMetaDataAccessor(MetaData metaData) {
		super(DUMMY_ENTITY_ID, Task.class, metaData);
	}

	@Override
	public Task resolve(String mnemonic, Long cartridgeID){
		MetaData metaDataToUse = getMetaData();
		// Unboxes cartridgeID, so a null ID throws NullPointerException.
		return entityClazz.cast(metaDataToUse.getTask(mnemonic, cartridgeID.longValue()));
		
	}

	@Override
	public Task resolve(long taskID, String taskType) {
		MetaData metaDataToUse = getMetaData();
		return entityClazz.cast(metaDataToUse.getTask(taskID, taskType));
	}

}
