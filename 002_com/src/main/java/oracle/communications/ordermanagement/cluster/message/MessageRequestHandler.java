package oracle.communications.ordermanagement.cluster.message;

import com.brivanex.oms.OMSException;

import javax.jms.JMSException;
import javax.naming.NamingException;

/**
 * Handles requests that are coming in JMS queues.
 *
 */
public interface MessageRequestHandler {
	/**
	 * Hands over the request to the desired handler. This can either be the local
	 * server or a remote server from the cluster.
	 */
	void processRequest(
			final ClusterMessageHandlerBean clusterMessageHandlerBean,
			final ClusterRequestContext cctx, String destinationJNDIName)
	throws OMSException;
    
    /**
     * Pushes the request back to the Event Queue of the current server if required.
     * 
     * @return true if the request was pushed to the Event Queue
     */
    boolean redirectMessageToEventQueueIfRequired(final ClusterMessageHandlerBean clusterMessageHandlerBean,
    		final ClusterRequestContext cctx, String destinationJNDIName)
    		throws OMSException, NamingException, JMSException;
}
