/*
 * Turns an order jeopardy event into a threshold change request and passes it to the inherited
 * threshold change processing. process first collects, from every definition model and every name
 * map, the jeopardy definitions whose notification mnemonic equals the event's jeopardy name. It
 * then asks the jeopardy manager to recalculate their expression thresholds for the order and
 * applies the result through super.process. Parameter and jeopardy failures are rethrown as
 * OMSException naming the order.
 */
package oracle.communications.ordermanagement.handler.orderjeopardy;

import com.brivanex.oms.OMSException;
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
import oracle.communications.ordermanagement.request.ThresholdChangeEventRequest;

/**
 * Handles an order jeopardy event request: recalculates the threshold of the named order jeopardy
 * for the order and applies it as ThresholdChangeHandler applies a threshold change, which
 * reschedules its timer.
 */
public class OrderJeopardyEventHandler extends ThresholdChangeHandler {

	@Override
	public Response process(Request request) throws OMSException {
		// The event is read before the try, so the catch can put its order id in the message.
		OrderJeopardyEventRequest event = (OrderJeopardyEventRequest) request;
		try {
			ThresholdChangeEventRequest change = new ThresholdChangeEventRequest(request.getClientType(), request.getUserID());
			change.setOrderID(event.getOrderID());
			String jeopardyName = event.getJeopardyName();
			OrderJeopardyManager manager = OrderJeopardyManagerFactory.getInstance();
			// Every definition under every model and name is checked against the jeopardy name.
			// When none match, an empty set goes to the manager.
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
			change.setJeopardyUpdates(manager.calculateOrderJeopardyExpressionThreshold(event.getOrderID(), definitions));
			// The parent receives the built change request rather than the original event, so it
			// only sees the recalculated thresholds.
			return super.process(change);
		} catch (BadParameterException | OrderJeopardyException e) {
			throw new OMSException("Failed to handle the order jeopardy event for order: " + event.getOrderID() + " due to "
					+ e.getMessage(), e);
		}
	}
}
