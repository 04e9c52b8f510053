package oracle.communications.ordermanagement.entity.asset;

import oracle.communications.ordermanagement.entity.exception.EntityValidationException;
import oracle.communications.ordermanagement.entity.exception.impl.EntityManagerErrorCode;

public class AssetState {
	public enum STATE {
		ACTIVE,
		SUSPENDED,
		TERMINATED
	}

	/**
	 * Case-insensitive; null or any unknown text yields null rather than an exception.
	 */
	public static STATE fromString(String state) {
		if (state == null) {
			return null;
		} else {
			switch (state.toUpperCase()) {
			case "ACTIVE":
				return STATE.ACTIVE;
			case "SUSPENDED":
				return STATE.SUSPENDED;
			case "TERMINATED":
				return STATE.TERMINATED;
			default:
				return null;
			}
		}
	}

	/**
	 * Determines the entity state that results from applying the given product action.
	 * A NONE action keeps the current state.
	 *
	 * @param productAction the product action applied to the entity.
	 * @param currentState the current entity state.
	 * @return the next entity state.
	 * @throws EntityValidationException if the product action has no state transition.
	 */
	public static final STATE determineNextState(ProductAction productAction, STATE currentState)
	throws EntityValidationException {
		// CANCEL has no case and reaches the default, so it throws; a null productAction throws
		// NullPointerException at the switch.
		switch (productAction) {
			case ADD:
			case MOVE_ADD:
			case UPDATE:
				return STATE.ACTIVE;
			case SUSPEND:
				return STATE.SUSPENDED;
			case DELETE:
				return STATE.TERMINATED;
			case MOVE_DELETE:
				return STATE.TERMINATED;
			case RESUME:
				return STATE.ACTIVE;
			// NONE passes currentState through, which may be null.
			case NONE:
				return currentState;
			default:
				throw new EntityValidationException(EntityManagerErrorCode.INVALID_PACTION_SCODE.getErrCode(), null);
		}
	}
}
