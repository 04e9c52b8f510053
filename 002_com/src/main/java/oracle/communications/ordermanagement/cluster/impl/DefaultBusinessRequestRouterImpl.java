/*
 * Routes a clustered request by asking BusinessRequestBalancer for a MessageRequestHandler chosen
 * from the order ID and the list of orders needing ownership. That handler then either pushes the
 * request back to the event queue or processes it, using the bean given at construction.
 */
package oracle.communications.ordermanagement.cluster.impl;

import com.brivanex.oms.OMSException;

import java.rmi.RemoteException;

import javax.jms.JMSException;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.ordermanagement.cluster.BusinessRequestRouter;
import oracle.communications.ordermanagement.cluster.message.ClusterMessageHandlerBean;
import oracle.communications.ordermanagement.cluster.message.ClusterRequestContext;
import oracle.communications.ordermanagement.cluster.message.MessageRequestHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default implementation of the router class
 * Requests are forwarded to their appropriate handlers based on where
 * ownership of their order is.
 *
 */
public class DefaultBusinessRequestRouterImpl implements BusinessRequestRouter {
	private static final Log LOG = LogFactory.getLog(DefaultBusinessRequestRouterImpl.class);
	
	private final ClusterMessageHandlerBean clusterMessageHandlerBean;

	public DefaultBusinessRequestRouterImpl(final ClusterMessageHandlerBean clusterMessageHandler) {
		this.clusterMessageHandlerBean = clusterMessageHandler;
	}
	
	@Override
	public void routeRequest(final ClusterRequestContext cctx, String destinationConfigName) 
			throws RemoteException, OMSException, NamingException, JMSException {
		
		MessageRequestHandler messageRequestHandler = BusinessRequestBalancer.instance().getMessageHandler(cctx.getOrderId(), cctx.getOrdersRequireOwnership());
		// The redirect check must come first. When it returns true the request is already on the
		// event queue and processRequest is skipped, so a request is never both redirected and
		// processed.
		if (messageRequestHandler.redirectMessageToEventQueueIfRequired(clusterMessageHandlerBean, cctx, destinationConfigName)){
			return;
		}
		messageRequestHandler.processRequest(clusterMessageHandlerBean, cctx, destinationConfigName);
		
	}
}
