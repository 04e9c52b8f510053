/*
 * Provides handler logic that starts an order's queued amendment. It checks that the order has
 * one, is not already AMENDING and allows the PROCESS_AMENDMENT transaction for the amendment's
 * author, then runs a ProcessQueuedAmendmentProxy. The proxy's grace-period answer decides between
 * only moving the order to AMENDING, and moving it while also sending a state change event and a
 * start-compensation JMS message. Proxy failures caused by listed SQL error codes become
 * OrderNotFoundException, and once a proxy is created it is closed on every path.
 */
package oracle.communications.ordermanagement.handler;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.amendorder.AmendHelper;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.OrderTransactionNotAllowedException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.resumeorder.ProcessQueuedAmendmentProxy;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.model.order.CompensationType;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;
import com.brivanex.oms.view.rule.helper.JMSHelper;

import java.sql.SQLException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractProcessQueuedAmendment 
        extends
            AbstractHandlerEJB {

    private static final Log log = LogFactory.getLog(AbstractProcessQueuedAmendment.class);
    /**
     * Passed as the proxy's interval argument alongside a zero wait duration.
     */
    private static final long INFINITE_INTERVAL = Long.MAX_VALUE;

    /**
     * SQL error codes that convertProxyException compares against the proxy exception's cause.
     */
    private static final int ORDER_NOT_FOUND_ERRORCODES[] = {20012, 20011};
    private static final int TRANSITION_INVALID_ERRORCODES[] = {20069};

    /**
     * Set from the order at the start of each processQueuedAmendment call and handed to the proxy.
     */
    private long orderID;

    /**
     * Processes the queued Amendment for an Order
     *
     * @param  order   the order belonging to the event
     * @param  reason  the reason for the state change
     * @throws OMSException
     * @throws ProxyException
     * @throws java.sql.SQLException
     */
    protected void processQueuedAmendment(CachedOrder order, String reason) throws OMSException,
            ProxyException, SQLException {

        orderID = order.getOrderId();

        ProcessQueuedAmendmentProxy proxy = null;

        try {
            // All three conditions must hold, and they are evaluated left to right, so the
            // permission check runs only for orders that have a queued amendment and are not
            // already AMENDING; otherwise the method does nothing.
            if (order.hasQueuedAmendment() && order.getOrderState() != OrderState.Type.AMENDING
                    && isProcessAmendmentAllowed(order)) {

                long waitForDuration = 0;
                long interval = INFINITE_INTERVAL;

                String amendmentAuthor = order.getAmendmentUsername();
               

                proxy = new ProcessQueuedAmendmentProxy(orderID, order.getAmendmentOrderId(),
                        amendmentAuthor, waitForDuration, interval,
                        reason);

                proxy.execute();

                // The grace-period flag is read from the proxy after execute, so this call must
                // follow it.
                processQueuedAmendment(order, order.getAmendmentOrderId(),
                        order.getAmendmentHistId(),
                        order.getCompensationId(), order.getCompensationType(),
                        proxy.isInGracePeriod(), reason);

            }
        } catch (ProxyException proxyEx) {
            // convertProxyException throws for recognized SQL causes; for any other cause it
            // returns, and the original ProxyException is rethrown.
            convertProxyException(proxyEx);
            throw proxyEx;
        } finally {
            // Closing here covers normal completion and every exception; proxy stays null when the
            // conditions failed, so nothing is closed then.
            if (proxy != null) {
                proxy.close();
                proxy = null;
            }
        }
    }

    /**
     * Only a direct SQLException cause is inspected; for either code list the method logs the
     * cause and throws OrderNotFoundException with the SQL message.
     */
    protected void convertProxyException(ProxyException proxyEx) throws OMSException {
        Throwable cause = proxyEx.getCause();
        if (cause instanceof SQLException) {
            SQLException sqlCause = (SQLException) cause;
            if (isOneOf(sqlCause, ORDER_NOT_FOUND_ERRORCODES)) {
                log.error(cause.getMessage(), cause);
                throw new OrderNotFoundException(sqlCause.getMessage());
            } else if (isOneOf(sqlCause, TRANSITION_INVALID_ERRORCODES)) {
                log.error(cause.getMessage(), cause);
                throw new OrderNotFoundException(sqlCause.getMessage());
            }
        }
    }

    /**
     * Permission is checked for the user who authored the amendment; only
     * OrderTransactionNotAllowedException means refusal, while other OMSExceptions propagate.
     */
    private boolean isProcessAmendmentAllowed(CachedOrder cachedOrder) throws OMSException {


        String amendmentAuthor = cachedOrder.getAmendmentUsername();
        boolean processAmendmentAllowed = true;
        try {
            OrderTransactionHelper.checkTransactionAllowed(cachedOrder,
                                                           OrderStateTransaction.Type.PROCESS_AMENDMENT,
                                                           getMetaData().getUserInfoManager().getUserInfo(amendmentAuthor));
        } catch (OrderTransactionNotAllowedException e) {
            processAmendmentAllowed = false;
        }
        if (processAmendmentAllowed) {
            return true;
        }
        return false;

    }

    /**
     * Processes the queued amendment
     *
     * @param  cachedOrder         the order belonging to the event
     * @param  amendmentOrderID    the id of the amendment order
     * @param  amendmentHistSeqID  the history sequence id of the amendment order
     * @throws OMSException
     * @throws java.sql.SQLException
     */
    private void processQueuedAmendment(CachedOrder cachedOrder, long amendmentOrderID,
                                        long amendmentHistSeqID, long compensationID,
                                        CompensationType.Type compensationType, boolean gracePeriod,
                                        String reason)
            throws OMSException, SQLException {
        // In the grace period the order moves from its current state to AMENDING, and no events
        // are sent.
        if (gracePeriod) {
            OrderViewAndData.setOrderState(getMetaData(), cachedOrder.getOrderId(),
                    cachedOrder.getOrderState(), OrderState.Type.AMENDING);
        } else {
            // Outside the grace period, the state update passes AMENDING and NO_STATE, then the
            // state change event goes out before the start-compensation message; both carry the
            // name from getUserInfo().
            OrderViewAndData.setOrderState(getMetaData(), cachedOrder.getOrderId(),
                    OrderState.Type.AMENDING, OrderState.Type.NO_STATE);
            sendStateChangeEvent(cachedOrder, getUserInfo().getName(),reason);
            if (log.isDebugEnabled()) {
                log.debug("sendCompensationJMSEvent for starting compensation for order:" +
                                    cachedOrder.getOrderId() +
                                    " amendmentOrderID:" + amendmentOrderID + " amendmentHistSeqID:" +
                                    amendmentHistSeqID);
            }
            AmendHelper.sendOrderStartCompensationEvent(JMSHelper.instance("mslv/provisioning/internal/ejb/orderupdates"),
                    getUserInfo().getName(), cachedOrder.getOrderId(), amendmentOrderID,
                    amendmentHistSeqID,
                    compensationID,
                    compensationType,
                    cachedOrder.getPriority());
        }
    }

    
    private void sendStateChangeEvent(CachedOrder matchedOrder, String userID, String reason)
            throws OMSException {

        // One transition date is used for both date arguments, and the event records a move from
        // the cached order's state to AMENDING.
        Date date = getOrderEventHelper().getTransitionDate();

        getOrderEventHelper().sendStateChangeEvent(
                date,
                matchedOrder,
                date,
                matchedOrder.getOrderState(),
                OrderState.Type.AMENDING,
                userID,
                reason);
    }

    

}
