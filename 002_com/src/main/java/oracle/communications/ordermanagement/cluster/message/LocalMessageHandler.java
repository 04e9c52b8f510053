package oracle.communications.ordermanagement.cluster.message;

import com.brivanex.oms.OMSException;

/**
 * This handler receives requests from the ClusterMessageHandlerBean and processes
 * them on the local server, if the owner of the request's target order is the local server.
 *
 */
public interface LocalMessageHandler{
	/**
	 * Process a message that is meant for the local server
	 */
	void processLocalRequest(final ClusterMessageHandlerBean clusterMessageHandlerBean, final ClusterRequestContext cctx)
	throws OMSException;
}
