package oracle.communications.ordermanagement.cluster.message;

import java.io.Serializable;
import java.util.List;

import javax.jms.Message;

/**
 * A data class which is responsible for keeping account of information relating to order ownership for
 * the purposes of cluster aware message handling
 */
public interface ClusterRequestContext extends Serializable {

	/**
	 * @return A List containing IDs of any remote orders that were used to
	 * make this request. It can be null if no remote orders have been recorded.
	 */
	public List<Long> getOrdersRequireOwnership();

	/**
	 * @return The ID of the order which the request is associated with
	 */
	public long getOrderId();

	/**
	 * @return Whether or not a request should be processed on a different server than the server
	 * on which it was received.
	 */
	public boolean isClusterable();

	/**
	 *
	 * @return The JMS message which caused this request context to be created.
	 * Can be null since this context may be associated with synchronous requests.
	 */
	public Message getMessage();

	/**
	 * Retrieves an object stored under the given key.
	 *
	 * @param key The name under which the object was stored
	 * @return The stored object
	 */
	public Object getObject(String key);
	
	/**
	 * The unit of order name as configured, which may differ from the value carried on the
	 * message.
	 */
	String getUnitOfOrderNameAsConfigured();
}
