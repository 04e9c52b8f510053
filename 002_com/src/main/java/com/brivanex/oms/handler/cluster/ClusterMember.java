/*
 * Wraps one cluster Member with its ClusterMemberInfo and a request balancer bound to that member.
 * It forwards five operations to that balancer: enabling or disabling JMS servers, stopping or
 * starting the event poller, and releasing order ownership. Once leaving() has been called, each
 * of these five calls throws OMSException instead of reaching the balancer. The flag is never
 * cleared, so a member marked as leaving stays unusable for them. The server name comes from the
 * info record, and getDestinationJNDIName resolves a queue configuration name to its sibling
 * queue's JNDI name on that server.
 */
package com.brivanex.oms.handler.cluster;

import com.brivanex.oms.OMSException;
import com.tangosol.net.InvocationService;
import com.tangosol.net.Member;

import java.rmi.RemoteException;

import javax.jms.JMSException;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.ordermanagement.cluster.impl.AgentRequestBalancerImpl;
import oracle.communications.ordermanagement.cluster.message.impl.OsmMessageProducerBaseImpl;

public final class ClusterMember extends OsmMessageProducerBaseImpl {
    
    private final Member member;
    private final ClusterMemberInfo clusterMemberInfo;
    /**
     * Set only by leaving() and never reset in this class; every forwarding method checks it
     * before touching the balancer.
     */
    private boolean leaving = false;
    private final AgentRequestBalancerImpl requestBalancer;
    
    protected ClusterMember(final Member member, final ClusterMemberInfo clusterMemberInfo, final InvocationService service) {
        this.member = member;
        this.clusterMemberInfo = clusterMemberInfo;
        this.leaving = false;
        
        // One balancer is built per member from the given invocation service and member, and
        // reused for every forwarded call.
        this.requestBalancer = new AgentRequestBalancerImpl(service, member);
    }
    
    public void leaving() {
        this.leaving = true;
    }
    
    @SuppressWarnings("WeakerAccess")
    public boolean isLeaving() {
        return this.leaving;
    }
    
    public Member getMember() {
        return this.member;
    }
    
    public void close() {
    
    }
    
    private AgentRequestBalancerImpl getRequestBalancer() throws RemoteException, OMSException {
        return this.requestBalancer;
    }
    
    /**
     * The leaving check comes first, so no request is sent to a member already marked as leaving;
     * the same guard and message repeat in each forwarding method below.
     */
    public final void enableJMSServers() throws RemoteException, OMSException {
        
        if ( this.isLeaving() ) {
            throw new OMSException("Cluster member " + this.getServerName() + " is leaving the cluster.");
        }
        this.getRequestBalancer().enableJMSServers();
    }
    
    public final void disableJMSServers() throws RemoteException, OMSException {
        
        if ( this.isLeaving() ) {
            throw new OMSException("Cluster member " + this.getServerName() + " is leaving the cluster.");
        }
        this.getRequestBalancer().disableJMSServers();
    }
    
    public final void stopEventPoller() throws RemoteException, OMSException {
        
        if ( this.isLeaving() ) {
            throw new OMSException("Cluster member " + this.getServerName() + " is leaving the cluster.");
        }
        this.getRequestBalancer().stopEventPoller();
    }
    
    public final void startEventPoller() throws RemoteException, OMSException {
        
        if ( this.isLeaving() ) {
            throw new OMSException("Cluster member " + this.getServerName() + " is leaving the cluster.");
        }
        this.getRequestBalancer().startEventPoller();
    }
    
    /**
     * The order ids are handed to the balancer unchanged, and its Long array is returned as is.
     */
    public Long[] releaseOrderOwnership(final long[] orderIds) throws RemoteException, OMSException {
        
        if ( this.isLeaving() ) {
            throw new OMSException("Cluster member " + this.getServerName() + " is leaving the cluster.");
        }
        
        return this.getRequestBalancer().releaseOrderOwnership(orderIds);
    }
    
    /**
     * Taken from the info record, so an info built from an error yields an empty name here and in
     * the leaving messages.
     */
    @Override
    public String getServerName() {
        return clusterMemberInfo.getServerName();
    }
    
    /**
     * The lookup goes through the BusinessRequestBalancer singleton with this member's server
     * name; a null or empty answer is raised as JMSException naming both the queue and the server.
     */
    public String getDestinationJNDIName(final String destinationConfigName) throws NamingException, JMSException {
        
        final String destinationJNDIName = BusinessRequestBalancer.instance().
                lookupJNDINameFromSiblingQueueName(destinationConfigName, this.clusterMemberInfo.getServerName());
        
        if ( destinationJNDIName == null || destinationJNDIName.length() == 0 ) {
            throw new JMSException("Unable to get JNDI name from queue name " +
                    destinationConfigName + " for server " + this.getServerName());
        }
        
        return destinationJNDIName;
    }
    
}
