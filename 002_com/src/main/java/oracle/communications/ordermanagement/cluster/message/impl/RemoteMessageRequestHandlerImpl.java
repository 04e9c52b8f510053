/*
 * Routes a cluster request to another cluster member. Its JMS message is sent, without waiting for
 * a response, to that member's destination for the given configuration name and tagged with the
 * context's configured unit of order. The same member acts as the producer and supplies the events
 * destination for the inherited redirect. Any failure releases the member's JMSHelper for the
 * destination, is logged, and is rethrown as an OMSException.
 */
package oracle.communications.ordermanagement.cluster.message.impl;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.cluster.ClusterMember;
import com.brivanex.oms.view.rule.helper.JMSHelper;

import javax.jms.JMSException;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.cluster.message.ClusterMessageHandlerBean;
import oracle.communications.ordermanagement.cluster.message.ClusterRequestContext;
import oracle.communications.ordermanagement.cluster.message.OsmMessageProducer;
import oracle.communications.ordermanagement.cluster.message.RemoteMessageHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RemoteMessageRequestHandlerImpl extends AbstractMessageRequestHandler implements RemoteMessageHandler {

    private static final Log LOG = LogFactory.getLog(RemoteMessageRequestHandlerImpl.class);

    private final ClusterMember clusterMember;

    public RemoteMessageRequestHandlerImpl(final ClusterMember clusterMember) {
        this.clusterMember = clusterMember;
    }

    @Override
    public void processRequest(final ClusterMessageHandlerBean clusterMessageHandlerBean, final ClusterRequestContext cctx, final String destinationConfigName)
            throws OMSException {
        processRemoteRequest(cctx, destinationConfigName);
    }

    @Override
    public void processRemoteRequest(final ClusterRequestContext cctx, final String destinationConfigName) throws OMSException {
        // Stays null if name resolution itself fails, in which case there is no helper to release.
        String destinationJNDIName = null;

        try {
            destinationJNDIName = clusterMember.getDestinationJNDIName(destinationConfigName);
            final JMSHelper jmsHelper = clusterMember.getJMSHelper(destinationJNDIName);
            // The unit of order comes from the context and is null for internal-event and
            // non-cluster contexts.
            jmsHelper.sendMessageNoResponse(cctx.getMessage(), 0L, cctx.getUnitOfOrderNameAsConfigured());
        } catch (Exception e) {
            if (destinationJNDIName != null) {
                clusterMember.releaseJMSHelper(destinationJNDIName);
            }
            LOG.error("Unable to route request to remote server", e);
            throw new OMSException("Unable to route request to remote server", e);
        }
    }

    @Override
    protected OsmMessageProducer getMessageProducer() {
        return clusterMember;
    }

    @Override
    protected String getEventQueueJNDI() throws NamingException, JMSException {
        return getTargetMember().getDestinationJNDIName("mslv/oms/oms1/internal/jms/events");
    }

    private ClusterMember getTargetMember() {

        // The cast holds because getMessageProducer returns the ClusterMember given to the
        // constructor.
        return (ClusterMember) getMessageProducer();
    }
}
