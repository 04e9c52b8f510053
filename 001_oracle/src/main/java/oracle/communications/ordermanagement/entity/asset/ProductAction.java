/*
 * Maps a payload product action string to ADD or CANCEL, ignoring letter case.
 */
package oracle.communications.ordermanagement.entity.asset;

/**
 * Product action type used in the incoming payload.
 *
 */
public enum ProductAction {
	ADD,
	CANCEL;

	public static ProductAction fromString(String productAction) {
		if (productAction == null) return null;
		
		ProductAction paction = null;
		switch (productAction.toLowerCase()) {
			case "add":
				paction = ADD;
				break;
			case "cancel":
				paction = CANCEL;
				break;
			// Unrecognized text such as "modify" yields null, not an exception.
			default:
				break;
		}
		return paction;
	}
}
