/*
 * Starts an order that is waiting. It loads the cached order and returns unchanged unless the
 * order is in the waiting state. It then checks that the user may perform the start transaction,
 * sets the order to in progress, and sends the waiting to in progress state change event. Last, it
 * lets the orchestration manager start the order components that are ready. The returned response
 * carries the requested order id whether or not anything was started. Bad request parameters
 * become ParameterException, and orchestration failures become OMSException naming the order.
 */
package oracle.communications.ordermanagement.handler.startorder;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;

import java.sql.SQLException;
import java.util.Date;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationManager;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerOrchestrationPlanManagerFactory;
import oracle.communications.ordermanagement.request.StartOrderRequest;
import oracle.communications.ordermanagement.response.StartOrderResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles the StartOrderRequest: starts an orchestration order that waits for its start, by
 * moving it from waiting to in progress and starting the order components that are ready.
 */
public class StartOrderHandler extends AbstractHandlerEJB {

    private static final Log LOG = LogFactory.getLog(StartOrderHandler.class);

    @Override
    public Response process(Request request) throws OMSException, SQLException, ProxyException {
        StartOrderRequest startOrderRequest = (StartOrderRequest) request;
        StartOrderResponse response = new StartOrderResponse();
        // Declared outside the try so the orchestration failure message can include the order id.
        long orderID = -1L;
        try {
            orderID = startOrderRequest.getOrderID();
            // REASON is optional. Without it, the state change event carries a null reason.
            String reason = startOrderRequest.hasParameter("REASON") ? startOrderRequest.getReason() : null;
            response.setOrderID(orderID);

            CachedOrder order = OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(), orderID);
            // Only a waiting order is started; any other state has nothing to start.
            if (order.getOrderState() != OrderState.Type.WAITING) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Order [" + orderID + "] is in state [" + order.getOrderState() + "], not waiting; nothing to start.");
                }
                return response;
            }
            // This check runs before the order state is written, so nothing on the order changes
            // until it has passed.
            OrderTransactionHelper.checkTransactionAllowed(order, OrderStateTransaction.Type.START_ORDER, getUserInfo());

            OrchestrationManager orchestrationManager = AppServerOrchestrationPlanManagerFactory.getInstance(orderID);

            // One transition date is taken and passed as both dates of the state change event.
            Date transitionDate = getOrderEventHelper().getTransitionDate();
            // The stored state becomes in progress before the event is sent and before any
            // component starts. The event names waiting as the old state because only a waiting
            // order reaches this point.
            OrderViewAndData.setOrderState(getMetaData(), orderID, OrderState.Type.IN_PROGRESS, OrderState.Type.NO_STATE);
            getOrderEventHelper().sendStateChangeEvent(transitionDate, order, transitionDate, OrderState.Type.WAITING,
                                                       OrderState.Type.IN_PROGRESS, request.getUserID(), reason);

            // Components are started last, once the order is already in progress.
            orchestrationManager.startReadyOrderComponents();
            return response;
        } catch (BadParameterException bpe) {
            throw new ParameterException(bpe.getMessage());
        } catch (OrchestrationExecutionException x) {
            throw new OMSException("Failed to start the orchestration order [" + orderID + "]", x);
        }
    }
}
