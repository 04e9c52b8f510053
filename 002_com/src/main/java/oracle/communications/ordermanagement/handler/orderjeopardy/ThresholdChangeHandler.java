/*
 * Applies jeopardy threshold changes to one order and answers with a response carrying the order
 * id. The request must be a ThresholdChangeEventRequest. Its updates go to the jeopardy manager
 * obtained from the factory. Parameter or jeopardy failures are rethrown as OMSException carrying
 * the order id and the cause's message.
 */
package oracle.communications.ordermanagement.handler.orderjeopardy;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;

import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyException;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyManagerFactory;
import oracle.communications.ordermanagement.request.ThresholdChangeEventRequest;
import oracle.communications.ordermanagement.response.ThresholdChangeResponse;

/**
 * Handles a threshold change event request
 */
public class ThresholdChangeHandler extends AbstractHandlerEJB {

	@Override
	public Response process(Request request) throws OMSException {
		// Any other request type fails here with a ClassCastException, before the try block is
		// entered.
		ThresholdChangeEventRequest updateOrderJeopardyRequest = (ThresholdChangeEventRequest) request;
		long orderId = updateOrderJeopardyRequest.getOrderID();
		try {
			OrderJeopardyManagerFactory.getInstance().changeJeopardyThreshold(orderId,
					updateOrderJeopardyRequest.getJeopardyUpdates());
			ThresholdChangeResponse response = new ThresholdChangeResponse();
			response.setOrderID(orderId);
			return response;
		} catch (BadParameterException e) {
			throw new OMSException("Failed to retrieve parameters for order: " + orderId + " due to "
					+ e.getMessage(), e);
		} catch (OrderJeopardyException e) {
			throw new OMSException("Failed to update order jeopardy date for order: " + orderId
					+ " due to " + e.getMessage(), e);
		}
	}
}
