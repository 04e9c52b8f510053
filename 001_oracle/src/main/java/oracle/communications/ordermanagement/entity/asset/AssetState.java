package oracle.communications.ordermanagement.entity.asset;

import oracle.communications.ordermanagement.entity.exception.EntityValidationException;
import oracle.communications.ordermanagement.entity.exception.impl.EntityManagerErrorCode;

/**
 * OSM Asset internal states 
 *
 */
public class AssetState {
	public static enum STATE {
		ACTIVE,
		SUSPENDED,
		TERMINATED
	}
	
	/**
	 * This method resolves the asset state from string
	 * 
	 * @param state
	 * @return
	 */
	public static STATE fromString(String state) {
		if (state == null) return null;
		
		STATE st = null;
		// Matching ignores case; an unrecognised value gives null, not an exception.
		switch (state.toUpperCase()) {
			case "ACTIVE":
				st = STATE.ACTIVE;
				break;
			case "SUSPENDED":
				st = STATE.SUSPENDED;
				break;
			case "TERMINATED":
				st = STATE.TERMINATED;
				break;
		}
		return st;
	}
	/**
	 * Asset state after EntityManager processing. 
	 * 
	 * @param productAction
	 * @return
	 */
	public final static STATE determineNextState(ProductAction productAction) throws EntityValidationException {
		STATE state = null;
		
		// Only ADD has a next state; every other action, CANCEL included, is rejected with
		// INVALID_PACTION_SCODE.
		switch (productAction) {
		case ADD:
			state = STATE.ACTIVE;
			break;

		default:
			throw new EntityValidationException(EntityManagerErrorCode.INVALID_PACTION_SCODE.getErrCode(), null);
		}
		
		return state;
	}
}
