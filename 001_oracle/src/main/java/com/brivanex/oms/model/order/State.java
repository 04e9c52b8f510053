/*
 * Value object for an order state. The ID, mnemonic, description and cartridge ID come from
 * MnemonicEntitySupport, and equality, hashing and the HTML option value are all based on the ID.
 */
package com.brivanex.oms.model.order;

import com.brivanex.oms.model.DuplicatedValue;
import com.brivanex.oms.model.HTMLOptionValue;
import com.brivanex.oms.model.MnemonicEntitySupport;

import java.io.Serializable;

public class State extends MnemonicEntitySupport implements HTMLOptionValue, DuplicatedValue, Serializable {

    private static final long serialVersionUID = -1736241945473954307L;

    public State() {
    	super();
    }

    public State(long stateID, String mnemonic, String description, long cartridgeID) {
        super(stateID, mnemonic, description, cartridgeID);
    }

    @Override
    public String getValue() {
    	return String.valueOf(getID());
    }

    @Override
    public boolean equals(Object obj) {
        // Only the ID is compared, so states with different mnemonics but the same ID are equal.
        if (obj instanceof State) {
            return ((State) obj).getID() == getID();
        }
        return false;
    }

    @Override
    public String toString() {
        // For example, description D, mnemonic M and ID 4 give "D[M(4)]".
        return getDescription() + "[" + getMnemonic() + "(" + getID() + ")]";
    }

    @Override
    public int hashCode() {
    	long id = getID();
        // XORs the high and low 32 bits of the ID, as Long.hashCode does, so states with equal IDs
        // hash alike.
        return (int) (id ^ (id >>> 32));
    }
}
