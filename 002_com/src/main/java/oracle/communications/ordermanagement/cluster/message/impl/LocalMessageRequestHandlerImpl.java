/*
 * Handles a cluster request on the current server by handing it to
 * ClusterMessageHandlerBeanAccessor.onLocalMessage. For the inherited event-queue redirect, it
 * supplies this server's events destination and a producer named after this server. An
 * OMSException passes through unchanged, while any other exception is wrapped in an OMSException
 * carrying the same localized message.
 */
package oracle.communications.ordermanagement.cluster.message.impl;

import com.brivanex.oms.OMSException;

import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.ordermanagement.cluster.message.ClusterMessageHandlerBean;
import oracle.communications.ordermanagement.cluster.message.ClusterMessageHandlerBeanAccessor;
import oracle.communications.ordermanagement.cluster.message.ClusterRequestContext;
import oracle.communications.ordermanagement.cluster.message.LocalMessageHandler;
import oracle.communications.ordermanagement.cluster.message.OsmMessageProducer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class LocalMessageRequestHandlerImpl extends AbstractMessageRequestHandler implements LocalMessageHandler {

    private static final Log LOG = LogFactory.getLog(LocalMessageRequestHandlerImpl.class);

    @Override
    public void processRequest(final ClusterMessageHandlerBean clusterMessageHandlerBean, final ClusterRequestContext cctx, final String destinationConfigName)
            throws OMSException {
        try {
            processLocalRequest(clusterMessageHandlerBean, cctx);
        } catch (OMSException e) {
            throw e;
        } catch (Exception e) {
            throw new OMSException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void processLocalRequest(final ClusterMessageHandlerBean clusterMessageHandlerBean, final ClusterRequestContext cctx) throws OMSException {
        ClusterMessageHandlerBeanAccessor.onLocalMessage(clusterMessageHandlerBean, cctx);
    }

    @Override
    protected String getEventQueueJNDI() {
        return BusinessRequestBalancer.instance().getLocalJMSDestinationJNDI("mslv/oms/oms1/internal/jms/events");
    }

    @Override
    protected OsmMessageProducer getMessageProducer() {
        final String serverName = BusinessRequestBalancer.instance().getServerName();
        return new LocalClusterMember(serverName);
    }

    /**
     * Exists to supply the server name; JMS helper handling comes from OsmMessageProducerBaseImpl.
     */
    private class LocalClusterMember extends OsmMessageProducerBaseImpl {
        private final String serverName;

        public LocalClusterMember(final String serverName) {
            this.serverName = serverName;
        }

        @Override
        public String getServerName() {
            return serverName;
        }
    }
}
