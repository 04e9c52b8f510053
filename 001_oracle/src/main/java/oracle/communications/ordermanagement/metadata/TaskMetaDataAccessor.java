package oracle.communications.ordermanagement.metadata;

import com.brivanex.oms.model.workgroup.Task;

/**
 * Provider of metadata about a task.
 * 
 */
public interface TaskMetaDataAccessor extends IDEntityMetaDataAccessor<Task> {
	
	/**
	 * Resolves the metadata accessor using the given
	 * task ID and type.
	 * 
	 * @param taskID
	 * @param type
	 * @return
	 */
	Task resolve(long taskID, String type);

	/**
     * Resolves the metadata accessor using the given
     * type and task ID.
     * 
     * @param type 
     * @param taskID
     * @return
     */
    Task resolve(String type, Long taskID);


	
}
