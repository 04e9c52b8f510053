package oracle.communications.ordermanagement.workgroup;

import java.io.Serializable;

/**
 * Pairs filter text with a cartridge id; both values are fixed at construction.
 */
public class WorkgroupFilter implements Serializable {

	private static final long serialVersionUID = 9052595281164324088L;

    private final String text;

    private final long cartridgeID;

	/**
	 * Constructor 
	 */
	public WorkgroupFilter(String text, long cartridgeID) {
        this.text = text;
        this.cartridgeID = cartridgeID;
	}

	/**
	 * Returns the text.
	 *
	 * @return String text.
	 */
	public String getText() {
		return text;
	}

	/**
	 * Returns the cartridgeID.
	 *
	 * @return long cartridgeID.
	 */
	public long getCartridgeID() {
		return cartridgeID;
	}

}
