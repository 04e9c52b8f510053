/*
 * Immutable value holding one recorded state of an order component: which order it belongs to, its
 * component node index, the history entry id, the timestamp and the OrderComponentState. All
 * fields are set once in the constructor and read back through the OrderComponentStateHistoryValue
 * getters.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl.valueobject;

import java.sql.Timestamp;

import oracle.communications.ordermanagement.orchestration.execution.OrderComponentState;
import oracle.communications.ordermanagement.orchestration.execution.valueobject.OrderComponentStateHistoryValue;

public class OrderComponentStateHistoryValueImpl implements
		OrderComponentStateHistoryValue {

    /**
     * Fixed Java serialization version id; changing it makes previously serialized instances fail
     * to deserialize.
     */
    private static final long serialVersionUID = 676543768723910483L;

	private final long orderId;
	private final long compNodeIndex;
	private final long compStateHistId;
	private final Timestamp timestamp;
	private final OrderComponentState state;

	public OrderComponentStateHistoryValueImpl(long orderId,
			                                   long compNodeIndex,
			                                   long compStateHistId,
			                                   Timestamp timestamp,
			                                   OrderComponentState state) {
		super();
		this.orderId = orderId;
		this.compNodeIndex = compNodeIndex;
		this.compStateHistId = compStateHistId;
		// The Timestamp reference is stored as passed with no copy, so later changes the caller
		// makes to that object show through getTimestamp.
		this.timestamp = timestamp;
		this.state = state;
	}

	@Override
	public long getOrderId() {
		return orderId;
	}

	@Override
	public long getCompNodeIndex() {
		return compNodeIndex;
	}

    @Override
    public long getCompStateHistId() {
        return compStateHistId;
    }

	@Override
	public Timestamp getTimestamp() {
		return timestamp;
	}

	@Override
	public OrderComponentState getState() {
		return state;
	}

}
