/*
 * Product actions named in the payload, parsed from their lowercase text form.
 */
package oracle.communications.ordermanagement.entity.asset;

public enum ProductAction {
	ADD,
	DELETE,
	UPDATE,
	NONE,
	SUSPEND,
	RESUME,
	MOVE_ADD,
	MOVE_DELETE,
	CANCEL;

	/**
	 * Matching is on lowercased text with hyphens, so "Move-Add" gives MOVE_ADD but "MOVE_ADD"
	 * gives null. CANCEL parses here, but AssetState.determineNextState has no case for it and
	 * throws.
	 */
	public static ProductAction fromString(String productAction) {
		if (productAction == null) return null;
		ProductAction action = null;
		switch(productAction.toLowerCase()) {
		case "add":
			action = ADD;
			break;
		case "delete":
			action = DELETE;
			break;
		case "update":
			action = UPDATE;
			break;
		case "none":
			action = NONE;
			break;
		case "suspend":
			action = SUSPEND;
			break;
		case "resume":
			action = RESUME;
			break;
		case "move-add":
			action = MOVE_ADD;
			break;
		case "move-delete":
			action = MOVE_DELETE;
			break;
		case "cancel":
			action = CANCEL;
			break;
		default:
			action = null;
		}

		return action;
	}
}
