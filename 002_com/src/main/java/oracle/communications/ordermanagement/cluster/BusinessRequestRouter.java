package oracle.communications.ordermanagement.cluster;

import com.brivanex.oms.OMSException;

import java.rmi.RemoteException;

import javax.jms.JMSException;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.cluster.message.ClusterRequestContext;

/**
 * Routes requests to the OMO Instances within the Application Cluster or to a specific node.
 * 
 *
 */
public interface BusinessRequestRouter {

    /**
     * Routes a request to the application cluster or to the given node.
     * 
     * @param requestContext the context of the request
     * @param destinationNode the node where the requests needs to be routed.
     * @throws RemoteException if there is a problem in processing.
     * @throws OMSException if there's a problem during cluster communication.
     * @throws NamingException if there's a problem during JNDI lookup.
     * @throws JMSException if there's a problem sending messages to JMS Queue.
     */
    void routeRequest(ClusterRequestContext requestContext, String destinationNode) throws RemoteException, OMSException,
            NamingException, JMSException;

}
