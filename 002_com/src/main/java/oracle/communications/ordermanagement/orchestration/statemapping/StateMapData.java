/*
 * Holds one state-map entry: the mapping name, the order item property values it expects, the
 * target fulfillment state and an optional processing state. StateMapDictionary builds one entry
 * per fulfillment state mapping and stores it at the end of a tree path. StateMapTreeNode ranks
 * entries there by how many property values they expect.
 */
package oracle.communications.ordermanagement.orchestration.statemapping;

import com.oracle.xmlns.communications.ordermanagement.model.PropertyConditionType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.orchestration.composition.FulfillmentState;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentOrderItemProcessingState;

import org.apache.commons.lang3.ArrayUtils;

public class StateMapData {

	private final String name;
	private final FulfillmentState fulfillmentState;
	private final Map<String, String> expectedPropertyValues;
    private final OrderComponentOrderItemProcessingState processingState ;
	
	StateMapData(final String name, final PropertyConditionType[] conditions, 
			final FulfillmentState fulfillmentState, final OrderComponentOrderItemProcessingState processingState) {
		this.name = name;

		// Null or empty conditions give a shared immutable empty map. Otherwise each key is a
		// property's string value, and if two conditions name the same property, the later value
		// overwrites the earlier one.
		if (ArrayUtils.isNotEmpty(conditions)) {
			this.expectedPropertyValues = new HashMap<>(conditions.length);
			for (PropertyConditionType condition : conditions)
				expectedPropertyValues.put(condition.getOrderItemProperty()
						.getStringValue(), condition.getValue());
		} else
			expectedPropertyValues = Collections.emptyMap();

		this.fulfillmentState = fulfillmentState;
		this.processingState = processingState;
	}

	public String getName() {
		return name;
	}

	public Map<String,String> getExpectedPropertyValues() {
		return expectedPropertyValues;
	}

	public FulfillmentState getFulfillmentState() {
		return fulfillmentState;
	}

    public OrderComponentOrderItemProcessingState getProcessingState(){
        return processingState;
    }
	@Override
	public String toString() {
		return name+"- Target FulfillmentState ->"+fulfillmentState;
	}
}
