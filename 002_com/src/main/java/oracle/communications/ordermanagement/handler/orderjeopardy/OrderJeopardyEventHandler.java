package oracle.communications.ordermanagement.handler.orderjeopardy;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyException;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyManager;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyManagerFactory;
import oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyDefinition;
import oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyDefinitionModel;
import oracle.communications.ordermanagement.request.OrderJeopardyEventRequest;
import oracle.communications.ordermanagement.response.ThresholdChangeResponse;

/**
 * Handles an order jeopardy event request: recalculates the threshold of the named order jeopardy
 * for the order and reschedules its timer, as ThresholdChangeHandler does with given thresholds.
 */
public class OrderJeopardyEventHandler extends AbstractHandlerEJB {

	@Override
	public Response process(Request request) throws OMSException {
		OrderJeopardyEventRequest jeopardyEventRequest = (OrderJeopardyEventRequest) request;
		long orderId = jeopardyEventRequest.getOrderID();
		try {
			String jeopardyName = jeopardyEventRequest.getJeopardyName();
			OrderJeopardyManager manager = OrderJeopardyManagerFactory.getInstance();
			Set<OrderJeopardyDefinition> definitions = new HashSet<OrderJeopardyDefinition>();
			for (OrderJeopardyDefinitionModel model : manager.getOrderJeopardyDefinitionModelFactory().getOrderJeopardyDefs().values()) {
				for (Map<String, OrderJeopardyDefinition> definitionsByName : model.getOrderJeopardyDefs().values()) {
					for (OrderJeopardyDefinition definition : definitionsByName.values()) {
						if (jeopardyName.equals(definition.getNotificationMnemonic())) {
							definitions.add(definition);
						}
					}
				}
			}
			manager.changeJeopardyThreshold(orderId, manager.calculateOrderJeopardyExpressionThreshold(orderId, definitions));
			ThresholdChangeResponse response = new ThresholdChangeResponse();
			response.setOrderID(orderId);
			return response;
		} catch (BadParameterException e) {
			throw new OMSException("Failed to retrieve parameters for order: " + orderId + " due to "
					+ e.getMessage(), e);
		} catch (OrderJeopardyException e) {
			throw new OMSException("Failed to handle the order jeopardy event for order: " + orderId
					+ " due to " + e.getMessage(), e);
		}
	}
}
