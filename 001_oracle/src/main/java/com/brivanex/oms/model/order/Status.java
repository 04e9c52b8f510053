package com.brivanex.oms.model.order;

import com.brivanex.oms.model.DuplicatedValue;
import com.brivanex.oms.model.HTMLOptionValue;
import com.brivanex.oms.model.MnemonicEntitySupport;

import java.io.Serializable;

/**
 * Status abstraction.
 *
 */
public class Status extends MnemonicEntitySupport implements HTMLOptionValue, DuplicatedValue, Serializable {
	private static final long serialVersionUID = -762400986802718921L;
	public static final long NO_STATUS_ID = -2;
    public static final long STATUS_DELETE = 4;
    public static final long STATUS_SUBMIT = 3;
    public static final long STATUS_ROLLBACK = 9;
    /**
     * Fixed at construction; the two shorter constructors always set it to 500.
     */
    private final long allowableConstraintViolationSeverity;

    /**
     * Constructor.
     * 
	 */
    public Status() {
        // Same default severity as the four-argument constructor, so every Status has one.
        this.allowableConstraintViolationSeverity = 500L;
    }

    /**
     * Constructor.
     * @param id Status ID.
     * @param mnemonic Status mnemonic.
     * @param description Status description.
     * @param cartridgeID cartridge ID.
     */
    public Status(long id, String mnemonic, String description, long cartridgeID) {
		super(id,mnemonic,description, cartridgeID);
		this.allowableConstraintViolationSeverity = 500L;
	}

    /**
     * Constructor.
     * @param id Status ID.
     * @param mnemonic Status mnemonic.
     * @param description Status description.
     * @param cartridgeID cartridge ID.
     * @param allowableConstraintViolationSeverity allowed constraint violation severity.
     */
    public Status(long id, String mnemonic, String description, long cartridgeID, long allowableConstraintViolationSeverity) {
        super(id,mnemonic,description, cartridgeID);
        this.allowableConstraintViolationSeverity = allowableConstraintViolationSeverity;
    }

    @Override
    public String getValue() {
		// The ID as text is the option value, e.g. ID 3 gives "3".
		return String.valueOf(getID());
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Status) {
			// Equality uses only the ID, so mnemonic, description and severity are ignored.
			return ( ((Status) o).getID()==getID());
		} else {
			return false;
		}
	}
	@Override
	public String toString() {
		return getDescription()+"["+getMnemonic()+"("+getID()+")]";
	}

    @Override
    public int hashCode() {
		// Folds the 64-bit ID into an int by XOR-ing the high and low halves. IDs below 2^32 hash
		// to themselves, e.g. 5 gives 5. This agrees with equals because both use only the ID.
		return (int) (getID()^(getID()>>>32));
	}

    /**
     * @return the allowableConstraintViolationSeverity
     */
    public long getAllowableConstraintViolationSeverity() {
        return allowableConstraintViolationSeverity;
    }
}
