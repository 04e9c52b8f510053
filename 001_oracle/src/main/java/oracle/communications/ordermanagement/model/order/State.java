/*
 * Represents a state as a mnemonic entity whose ID serves both as its option value and as its
 * identity. equals and hashCode use only the ID, so two State objects with the same ID match
 * whatever their subclass, mnemonic, description or cartridge. This replaces the inherited
 * equality check, which also requires the same runtime class. The int and String constants give
 * fixed state IDs and mnemonic strings.
 */
package oracle.communications.ordermanagement.model.order;

import java.io.Serializable;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.model.DuplicatedValue;
import oracle.communications.ordermanagement.model.HTMLOptionValue;
import oracle.communications.ordermanagement.model.MnemonicEntitySupport;

public class State extends MnemonicEntitySupport implements HTMLOptionValue, DuplicatedValue, Serializable {
	
	public static final int NA = 0;
	public static final int RECEIVED = 1;
	public static final int ACCEPTED = 2;
	public static final int ASSIGNED = 3;
	public static final int COMPLETED = 4;
	public static final int SUSPENDED = 5;
	public static final int PENDING = 6;
	public static final int BLOCKED = 7;
	
	public static final int SUSPEND_START_INDEX = 10000;	
	
	public static final String RECEIVED_STATE = "received";
	public static final String ACCEPTED_STATE = "accepted";
	public static final String ASSIGNED_STATE = "assigned";
	public static final String COMPLETED_STATE = "completed";
	public static final String SUSPENDED_STATE = "suspendend";
	
	private static final long serialVersionUID = -1736241945473954307L;

	/**
	 * Default constructor
	 */
	public State() {
		
	}
	
	/**
	 * Constructor
	 * @param stateId the ID of the state
	 * @param mnemonic the mnemonic of the state
	 * @param description the description of the state
	 * @param cartridgeMetaDataAccessor the accessor resolving the cartridge of the state
	 */
	public State(long stateId, String mnemonic, String description, 
			IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor) {
		// The superclass rejects a negative ID or a null mnemonic with IllegalArgumentException
		// before any field is set.
		super(stateId, mnemonic, description, cartridgeMetaDataAccessor);
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public String getValue() {
		// The ID as decimal text, e.g. ID 4 gives "4".
		return String.valueOf(this.getID());
	}

	/**
     * {@inheritDoc}
     */
	@Override	
	public boolean equals(Object o){
    	if (o instanceof State){
    		return ((State)o).getID() == this.getID();
    	}else {
    		return false;
    	}
    }

	/**
     * {@inheritDoc}
     */
	@Override		
	public String toString(){
    	// Formats as description[mnemonic(id)], e.g. Done[completed(4)].
    	return this.getDescription() + "[" + this.getMnemonic() + "(" + this.getID() + ")]";
    }

    @Override
    public int hashCode() {
        final long id = this.getID();
        // Folds the high 32 bits into the low ones with an unsigned shift, so IDs that differ only
        // above bit 31 still hash differently; equal IDs give equal hashes, as equals requires.
        return (int) (id ^ (id >>> 32));
    }
}
