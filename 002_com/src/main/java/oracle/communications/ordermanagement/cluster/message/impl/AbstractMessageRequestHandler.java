package oracle.communications.ordermanagement.cluster.message.impl;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.view.rule.helper.JMSHelper;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.cluster.message.ClusterMessageHandlerBean;
import oracle.communications.ordermanagement.cluster.message.ClusterRequestContext;
import oracle.communications.ordermanagement.cluster.message.MessageRequestHandler;
import oracle.communications.ordermanagement.cluster.message.OsmMessageProducer;
import oracle.communications.ordermanagement.eventengine.EventDispatcherStaticHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base for handlers that may forward an automation message to the event queue instead of
 * processing it, so that it is handled under the configured unit of order.
 */
public abstract class AbstractMessageRequestHandler implements MessageRequestHandler {

    private static final Log LOG = LogFactory.getLog(AbstractMessageRequestHandler.class);

    /**
     * @see oracle.communications.ordermanagement.cluster.message.MessageRequestHandler#redirectMessageToEventQueueIfRequired(oracle.communications.ordermanagement.cluster.message.ClusterMessageHandlerBean,
     *      oracle.communications.ordermanagement.cluster.message.ClusterRequestContext,
     *      java.lang.String)
     */
    @Override
    public boolean redirectMessageToEventQueueIfRequired(final ClusterMessageHandlerBean clusterMessageHandlerBean, final ClusterRequestContext cctx,
                                                         final String destinationConfigName) throws OMSException, NamingException, JMSException {
        Message message = cctx.getMessage();

        try {
            // Only automation events take part in unit-of-order routing; anything else is
            // processed where it is.
            if (!EventDispatcherStaticHelper.isAutomationEvent(message)) {
                return false;
            }
            String unitOfOrderNameAsConfigured = cctx.getUnitOfOrderNameAsConfigured();

            // If this is not an Automation message there is no point redirecting to the event queue or there is no concurrency configuration enabled
            if (!StringUtils.isNotEmpty(unitOfOrderNameAsConfigured)) {
                return false;
            }

            boolean redirectMessageToEventQueue = false;
            // If the message has a unit of order set (a message received from the oms queue was redirected here,
            // or a message received in memory and has a unit of order set) then the right activation queue(s) could not be determined.
            // Use the unit of order concurrency to determine the instance where the message needs to be redelivered
            if (JMSHelper.hasUnitOfOrder(message)) {
                // A message already carrying the configured unit of order is on the right
                // instance, so it is processed here; a different unit of order means it must be
                // resent.
                if (!JMSHelper.getUnitOfOrder(message).equals(unitOfOrderNameAsConfigured)) {
                    redirectMessageToEventQueue = true;
                }
            } else {
                // With no unit of order set, the message has not yet been routed by concurrency,
                // so it is always resent.
                redirectMessageToEventQueue = true;
            }
            // If we don't have to redirect then we can continue processing here.
            if (!redirectMessageToEventQueue) {
                return false;
            }

            JMSHelper jmsHelper = getMessageProducer().getJMSHelper(getEventQueueJNDI());
            // The received message is copied rather than resent, and the copy is given the
            // configured unit of order on send.
            final Message messageToRedeliver = jmsHelper.copyMessage(message);
            // Keep the original message id on the redelivered message so that it stays correlated
            if (!messageToRedeliver.propertyExists("ORACLE_OSM_MESSAGEID")) {
                messageToRedeliver.setStringProperty("ORACLE_OSM_MESSAGEID", message.getJMSMessageID());
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("Send message with id: " + messageToRedeliver.getStringProperty("ORACLE_OSM_MESSAGEID")
                          + " to oms_event queue with Unit_Of_Order is set to " + unitOfOrderNameAsConfigured);
            }
            // We are reputting the message on the oms_event queue without a reply queue
            // That means that we won't wait for all the messages that we forwarded in the oms_event queue
            jmsHelper.sendMessageNoResponse(messageToRedeliver, unitOfOrderNameAsConfigured);
            return true;
        } catch (Exception e) {
            // Any failure drops the cached JMS helper for the event queue so the next call gets a
            // fresh one; this also covers failures thrown by the routing checks.
            if (StringUtils.isNoneEmpty(getEventQueueJNDI())) {
                getMessageProducer().releaseJMSHelper(getEventQueueJNDI());
            }
            throw new OMSException("Error putting JMS message for order[" + cctx.getOrderId() + "] into queue[" + "mslv/oms/oms1/internal/jms/events"
                                   + "] due to " + e.getMessage(), e);
        }
    }

    /**
     * May return null or empty; the error path only releases a helper when a name is present.
     */
    protected abstract String getEventQueueJNDI() throws NamingException, JMSException;

    protected abstract OsmMessageProducer getMessageProducer();
}
