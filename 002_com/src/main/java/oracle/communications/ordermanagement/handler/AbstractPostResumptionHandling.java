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
import com.brivanex.oms.handler.util.OrderEventHelper;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;
import com.brivanex.oms.view.rule.helper.JMSHelper;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;

import oracle.communications.ordermanagement.model.order.CompensationType;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerRequestProviderImpl;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerCheckSQLData;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerSQLData;
import oracle.communications.ordermanagement.request.Request;
import oracle.communications.ordermanagement.request.StartOrderRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;

public abstract class AbstractPostResumptionHandling extends AbstractHandlerEJB {

    private static final Log LOG = LogFactory.getLog(AbstractPostResumptionHandling.class);

    /**
     * Long.MAX_VALUE stands for no interval limit when the amendment proxy is created.
     */
    private static final long INFINITE_INTERVAL = Long.MAX_VALUE;
    /**
     * Database error codes that convertProxyException turns into OrderNotFoundException.
     */
    private static final int[] ORDER_NOT_FOUND_ERRORCODES = {20012, 20011};
    private static final  int[] TRANSITION_INVALID_ERRORCODES = {20069};

    private long orderID;

    /**
     * Does nothing when there is no queued amendment or when the order is already amending.
     * Otherwise it runs the database checks through the proxy and then either compensates or
     * starts amending. The proxy is always closed, even on failure.
     */
    protected void processQueuedAmendment(CachedOrder order, String reason) throws com.brivanex.oms.OMSException,
            com.brivanex.oms.dataaccesslayer.ProxyException, java.sql.SQLException {

        // Stored in a field for the error messages thrown later, so one instance must not process
        // two orders at once.
        this.orderID = order.getOrderId();

        ProcessQueuedAmendmentProxy proxy = null;

        try {
            // Verify preconditions

            if (!order.hasQueuedAmendment()) {
                return;
            } else if (order.getOrderState() == OrderState.Type.AMENDING) {
                return;
            }
            // We have verified the preconditions, move on

            Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks = new HashSet<OrderJeopardyTimerCheckSQLData>();

            // Fills orderJeopardyTimerChecks as a side effect; the checks are passed to the proxy
            // further down.
            if (this.isProcessAmendmentAllowed(order, orderJeopardyTimerChecks)) {

                long waitForDuration = 0;
                long interval = INFINITE_INTERVAL;

                String amendmentAuthor = order.getAmendmentUsername();

                // First call to the database to check what we are allowed to
                // do
                proxy = new ProcessQueuedAmendmentProxy(this.orderID,
                        order.getAmendmentOrderId(), amendmentAuthor, waitForDuration, interval, reason);

                // An order in state WAITING must not have its state changed
                // to AMENDING here
                if (order.getOrderState() == OrderState.Type.WAITING) {
                    // A waiting order keeps its state; it is compensated directly further down.
                    proxy.setChangeState(false); // do not change state to
                                                 // amending, as the order is in
                                                 // state waiting
                }

                if (!orderJeopardyTimerChecks.isEmpty()) {
                    proxy.setOrderJeopardyTimerChecksData(orderJeopardyTimerChecks);
                }

                // This is a proxy attending to initial checks -
                // proxy.execute()
                proxy.execute();

                Collection<OrderJeopardyTimerSQLData> orderJeopardyTimers = proxy.getOrderJeopardyTimers();

                this.processQueuedAmendment(order, order.getAmendmentOrderId(), order.getAmendmentHistId(),
                                                order.getCompensationId(), order.getCompensationType(), proxy.isInGracePeriod(), reason, orderJeopardyTimers);

            }
        } catch (com.brivanex.oms.dataaccesslayer.ProxyException proxyEx) {
            // May throw a more specific OMSException; the original ProxyException is rethrown only
            // when no code matched.
            this.convertProxyException(proxyEx);
            throw proxyEx;
        } finally {
            if (proxy != null) {
                proxy.close();
                proxy = null;
            }
        }
    }

    // Subclasses may override this
    protected void convertProxyException(ProxyException proxyEx) throws OMSException{
        Throwable cause = proxyEx.getCause();
        if (cause instanceof SQLException) {
            SQLException sqlCause = (SQLException) cause;
            if (isOneOf(sqlCause, ORDER_NOT_FOUND_ERRORCODES)) {
                LOG.error(cause.getMessage(), cause);
                throw new OrderNotFoundException(sqlCause.getMessage());
            }
            if (isOneOf(sqlCause, TRANSITION_INVALID_ERRORCODES)) {
                LOG.error(cause.getMessage(), cause);
                // The invalid-transition code is also reported as OrderNotFoundException.
                throw new OrderNotFoundException(sqlCause.getMessage());
            }
        }
    }

    /**
     * Transaction rights are checked for the user who queued the amendment, not the current
     * caller.
     */
    private boolean isProcessAmendmentAllowed(CachedOrder cachedOrder, Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks) throws com.brivanex.oms.OMSException {
        String amendmentAuthor = cachedOrder.getAmendmentUsername();

        // Here we check if the user is allowed to to perform the PROCESS_AMENDMENT transaction
        boolean processAmendmentAllowed = true;
        try {
            // This call checks whether the current state of the order allows the user to process the queued amendment
            OrderTransactionHelper.checkTransactionAllowed(cachedOrder,
                                                           OrderStateTransaction.Type.PROCESS_AMENDMENT,
                                                           this.getMetaData().getUserInfoManager().getUserInfo(amendmentAuthor),
                                                           orderJeopardyTimerChecks);
        } catch (OrderTransactionNotAllowedException e) {
            processAmendmentAllowed = false;
        }

        if (processAmendmentAllowed) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compensates a waiting order directly, otherwise moves the order to the
     * amending state and signals the start of compensation.
     *
     * @param cachedOrder
     * @param amendmentOrderID
     * @param amendmentHistSeqID
     * @param compensationID
     * @param compensationType
     * @param gracePeriod
     * @param reason
     * @param orderJeopardyTimers
     *
     * @throws OMSException
     * @throws SQLException
     */
    private void processQueuedAmendment(CachedOrder cachedOrder, long amendmentOrderID, long amendmentHistSeqID,
                                        long compensationID, CompensationType.Type compensationType,
                                        boolean gracePeriod, String reason, Collection<OrderJeopardyTimerSQLData> orderJeopardyTimers) throws OMSException, SQLException {

        // if the order is in waiting do not put it in the amending state and
        // process the queued amendment
        if (cachedOrder.getOrderState() == OrderState.Type.WAITING) {// we need to run
                                                          // amendment directly

            try {
                    // A waiting order is compensated here at once, with no move into the amending
                    // state.
                    AmendHelper.compensateOrder(MetaDataManager.getMetaData(), cachedOrder.getOrderId(),
                        amendmentOrderID, amendmentHistSeqID, compensationID, XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(),
                        this.getUserInfo().getName(),  getUpdateOrderHandler(), getResumeOrderHandler(),
                        JMSHelper.instance("mslv/provisioning/internal/ejb/orderupdates"), OrderEventHelper.instance());
            } catch (JaxenException x) {
                LOG.error(x.getMessage(), x);
                throw new OMSException("Error processing queued amendment for order [" + this.orderID + "]",x);
            } catch (OrchestrationExecutionException x) {
                LOG.error(x.getMessage(), x);
                throw new OMSException("Error processing queued amendment for order [" + this.orderID + "]",x);
            } catch (ProxyException x) {
                LOG.error(x.getMessage(), x);
                throw new OMSException("Error processing queued amendment for order [" + this.orderID + "]",x);
            }
        } else {

            // the order is in some state other than waiting

        if (gracePeriod == true) {

            // Grace period needed.
            // Change the state of the order to the original state and put in
            // sameOrderState it
            OrderViewAndData.setOrderState(this.getMetaData(), cachedOrder.getOrderId(),
                    cachedOrder.getOrderState(), OrderState.Type.AMENDING);

        } else {

            // Change the state of the order to amending and put in sameOrderState
            // Amending as you offically never leave the amending state
            OrderViewAndData.setOrderState(this.getMetaData(), cachedOrder.getOrderId(), OrderState.Type.AMENDING, OrderState.Type.NO_STATE);
            // The event is sent after the state has been written, with the state taken from the
            // cached order as the old state.
            this.sendStateChangeEvent(cachedOrder, this.getUserInfo().getName(), reason, orderJeopardyTimers);

            // Now signal the start of compensation

            if (LOG.isDebugEnabled()) {
                LOG.debug("sendCompensationJMSEvent for starting compensation for order:" + cachedOrder.getOrderId()
                        + " amendmentOrderID:" + amendmentOrderID + " amendmentHistSeqID:" + amendmentHistSeqID);
            }

                // Sent only after the state change and its event, so compensation starts from the
                // amending state.
                AmendHelper.sendOrderStartCompensationEvent(JMSHelper.instance("mslv/provisioning/internal/ejb/orderupdates"), this.getUserInfo().getName(),
                    cachedOrder.getOrderId(), amendmentOrderID, amendmentHistSeqID, compensationID, compensationType, cachedOrder.getPriority());
        }
        }
    }

    private void sendStateChangeEvent(CachedOrder matchedOrder,
            String userID, String reason, Collection<OrderJeopardyTimerSQLData> orderJeopardyTimers) throws OMSException {
       // Reports a move from the cached state to AMENDING, recording AMENDING as the
       // sameOrderState as well.
       OrderTransactionHelper.orderStateChangeFollowup(matchedOrder, userID, reason,
                                                       matchedOrder.getOrderState(), OrderState.Type.AMENDING, orderJeopardyTimers, OrderState.Type.AMENDING);
    }

    /**
     * Start the due order to the orchestration engine
     * @param orderId
     * @param userName
     * @param reason
     * @throws OMSException
     */
    public void startDueOrchestrationOrder(long orderId, String userName, String reason) throws OMSException {
        StartOrderRequest startOrchOrderRequest = new StartOrderRequest(Request.INTERNAL_CLIENT, userName);
        startOrchOrderRequest.setOrderID(orderId);
        // A null reason is replaced by a default text.
        startOrchOrderRequest.setReason((reason == null) ? "Order started from waiting" : reason);
        try {
            AppServerRequestProviderImpl.getInstance().startOrder(startOrchOrderRequest);
        } catch (OrchestrationExecutionException x) {
            LOG.error(x.getMessage(),x);
            // The orchestration failure is logged, then wrapped with the order id.
            throw new OMSException("Failed to start the orchestration order [" + orderId + "]",x);
        }
    };

}
