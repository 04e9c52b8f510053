/*
 * Reads and changes an order's lifecycle state on the application server. State checks read the
 * cached order, and starting goes through the request processor. startOrder(long) builds an
 * internal start request with a fixed reason and runs it through startOrder(request). The three
 * check methods compare the cached state with one or two OrderState types, and setOrderInWaiting
 * writes WAITING or IN_PROGRESS. Every failure inside these calls is rethrown as
 * OrchestrationExecutionException with the original as its cause. A single eager instance is
 * reached through getInstance.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.statePolicy.OrderState;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationRequestProvider;
import oracle.communications.ordermanagement.request.Request;
import oracle.communications.ordermanagement.request.StartOrderRequest;
import oracle.communications.ordermanagement.response.StartOrderResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * This class is used only on Application Server side.
 */
public final class AppServerRequestProviderImpl implements OrchestrationRequestProvider {

    private static final Log LOG = LogFactory.getLog(AppServerRequestProviderImpl.class);
    /**
     * Reason attached to every start request built by startOrder(long).
     */
    public static final String START_ORDER_REASON = "Order started from waiting";
    /**
     * Created eagerly; the constructor is private, so getInstance is the only way to obtain an
     * instance.
     */
    private static AppServerRequestProviderImpl instance = new AppServerRequestProviderImpl();

    /**
     * Constructor.
     */
    private AppServerRequestProviderImpl() {
    }

    /**
     * Returns required instance of AppServerRequestProviderImpl.
     *
     * @return the instance.
     */
    public static AppServerRequestProviderImpl getInstance() {
        return instance;
    }

    public void startOrder(final StartOrderRequest request)
            throws OrchestrationExecutionException {

        try {
            // The processor's response is cast to StartOrderResponse and used only for debug
            // logging. A result of another type throws ClassCastException, which the catch below
            // wraps like any other failure.
            final StartOrderResponse response = (StartOrderResponse) RequestProcessorSupport.processRequest(request,
                    request.getUserID());

            if (LOG.isDebugEnabled()) {
                LOG.debug("Received Response: " + response.toString());
            }

        } catch (final Exception e) {
            // Failed calling the OMS request processor
            throw new OrchestrationExecutionException("Error starting order", e);
        }
    }

    @Override
    public void startOrder(final long orderId) throws OrchestrationExecutionException {

        // Requests built here are tagged as internal-client requests rather than coming from an
        // external caller.
        final StartOrderRequest request = new StartOrderRequest(Request.INTERNAL_CLIENT, "oms-internal");
        request.setOrderID(orderId);
        request.setReason(START_ORDER_REASON);

        startOrder(request);

    }

    @Override
    public boolean isOrderInWaiting(long orderId)
            throws OrchestrationExecutionException {
        try {
            // Long.valueOf(orderId).longValue() returns orderId unchanged, so the lookup uses the
            // given ID as is.
            final CachedOrder order = OrderViewAndData.getCachedOrder(MetaDataManager
                    .getMetaData(), XMLDataFormatFactory
                            .getThreadLocalXMLDataFormatFactory(), Long
                                    .valueOf(orderId).longValue());
            // True only for WAITING; every other state, including IN_PROGRESS, yields false.
            return OrderState.Type.WAITING.equals(order.getOrderState());
        } catch (final Exception e) {
            throw new OrchestrationExecutionException("Error retrieving orchestration order starting state", e);
        }
    }

    @Override
    public boolean isOrderInEndState(long orderId)
            throws OrchestrationExecutionException {
        try {
            final CachedOrder order = OrderViewAndData.getCachedOrder(MetaDataManager
                    .getMetaData(), XMLDataFormatFactory
                            .getThreadLocalXMLDataFormatFactory(), Long
                                    .valueOf(orderId).longValue());
            // COMPLETED and ABORTED are the two states treated as end states here.
            return OrderState.Type.COMPLETED.equals(order.getOrderState())
                    || OrderState.Type.ABORTED.equals(order.getOrderState());
        } catch (final Exception e) {
            throw new OrchestrationExecutionException("Error retrieving orchestration order starting state", e);
        }
    }
    
    @Override
    public boolean isOrderCancellingOrCancelled(long orderId)
    		throws OrchestrationExecutionException {
		try {
			final CachedOrder order = OrderViewAndData.getCachedOrder(MetaDataManager.getMetaData(),
					XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(),
					Long.valueOf(orderId).longValue());
			// True for an order that is still cancelling as well as one already cancelled.
			return OrderState.Type.CANCELLING.equals(order.getOrderState())
					|| OrderState.Type.CANCELLED.equals(order.getOrderState());
		} catch (final Exception e) {
			throw new OrchestrationExecutionException("Error retrieving orchestration order starting state", e);
		}
	}

    @Override
    public void setOrderInWaiting(long orderId, boolean orderInWaiting)
            throws OrchestrationExecutionException {

        // true maps to WAITING and false maps to IN_PROGRESS; no other state can be set through
        // this method.
        final OrderState.Type orchestrationOrderStartingState = orderInWaiting ? OrderState.Type.WAITING : OrderState.Type.IN_PROGRESS;

        try {
            OrderViewAndData.setOrderState(MetaDataManager.getMetaData(), orderId, orchestrationOrderStartingState, OrderState.Type.NO_STATE);
        } catch (final Exception e) {
            throw new OrchestrationExecutionException("Error setting orchestration order starting state", e);
        }

    }
}
