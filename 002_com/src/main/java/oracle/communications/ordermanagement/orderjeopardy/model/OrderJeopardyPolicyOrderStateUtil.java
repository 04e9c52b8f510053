/*
 * Turns the state conditions of a jeopardy policy into concrete order state types and tests a
 * given state against them. Group states expand to the concrete types they cover, and each other
 * value is mapped by name. Both membership tests rebuild the expanded set on every call, so they
 * keep no state.
 */
package oracle.communications.ordermanagement.orderjeopardy.model;

import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.oracle.xmlns.communications.ordermanagement.model.OrderStateType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class OrderJeopardyPolicyOrderStateUtil {

	private OrderJeopardyPolicyOrderStateUtil(){

	}

	/**
	 * Null input yields an empty set; the result is always unmodifiable, and duplicates collapse
	 * because it is a set.
	 */
	public static Set<OrderState.Type> getOrderStates(final OrderStateType.Enum[] states){
		final Set<OrderState.Type> ret = new HashSet<OrderState.Type>();
		if(states != null){
			for (OrderStateType.Enum state : states){
				switch(state.intValue()){
				case OrderStateType.INT_OPEN_NOT_RUNNING_CANCELLED:
					ret.add(OrderState.Type.CANCELLED);
					break;
				case OrderStateType.INT_OPEN_RUNNING_COMPENSATING_CANCELLING:
					ret.add(OrderState.Type.CANCELLING);
					break;
				// Compensating covers amending and cancelling.
				case OrderStateType.INT_OPEN_RUNNING_COMPENSATING:
					ret.addAll(getCompensatingStates());
					break;
				// Running adds in-progress to the compensating states, giving three types.
				case OrderStateType.INT_OPEN_RUNNING:
					ret.addAll(getRunningStates());
					break;
				// Not running covers six types: suspended, waiting, waiting for revision,
				// cancelled, failed and not started.
				case OrderStateType.INT_OPEN_NOT_RUNNING:
					ret.addAll(getNotRunningStates());
					break;
				// Open is running plus not running: 3 + 6 gives 9 types.
				case OrderStateType.INT_OPEN:
					ret.addAll(getOpenStates());
					break;
				// Closed covers aborted and completed.
				case OrderStateType.INT_CLOSED:
					ret.add(OrderState.Type.ABORTED);
					ret.add(OrderState.Type.COMPLETED);
					break;
				// Any state not handled above is mapped by its string form through the order state
				// type lookup.
				default:
					ret.add(OrderState.Type.valueAsType(state.toString()));
				}
			}
		}

		return Collections.unmodifiableSet(ret);
	}

	private static Set<OrderState.Type> getCompensatingStates(){
		final Set<OrderState.Type> ret = new HashSet<OrderState.Type>();
		ret.add(OrderState.Type.AMENDING);
		ret.add(OrderState.Type.CANCELLING);
		return ret;
	}

	private static Set<OrderState.Type> getRunningStates(){
		final Set<OrderState.Type> ret = new HashSet<OrderState.Type>();
		ret.addAll(getCompensatingStates());
		ret.add(OrderState.Type.IN_PROGRESS);
		return ret;
	}

	private static Set<OrderState.Type> getNotRunningStates(){
		final Set<OrderState.Type> ret = new HashSet<OrderState.Type>();
		ret.add(OrderState.Type.SUSPENDED);
		ret.add(OrderState.Type.WAITING);
		ret.add(OrderState.Type.WAITING_FOR_REVISION);
		ret.add(OrderState.Type.CANCELLED);
		ret.add(OrderState.Type.FAILED);
		ret.add(OrderState.Type.NOT_STARTED);
		return ret;
	}

	private static Set<OrderState.Type> getOpenStates(){
		final Set<OrderState.Type> ret = new HashSet<OrderState.Type>();
		ret.addAll(getRunningStates());
		ret.addAll(getNotRunningStates());
		return ret;
	}

	/**
	 * True when the state is among the policy's expanded to-states; for example, with an open
	 * to-state, in progress matches.
	 */
	public static boolean isToState(final OrderState.Type state, final OrderJeopardyDefinition orderJeopardyDef){
		for (OrderState.Type toStateDef : getOrderStates(orderJeopardyDef.getPolicy().getStateConditions().getToStateArray())){
			if (state.equals(toStateDef)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Same test as isToState, against the expanded from-states.
	 */
	public static boolean isFromState(final OrderState.Type state, final OrderJeopardyDefinition orderJeopardyDef){
		for (OrderState.Type fromStateDef : getOrderStates(orderJeopardyDef.getPolicy().getStateConditions().getFromStateArray())){
			if (state.equals(fromStateDef)){
				return true;
			}
		}
		return false;
	}


}
