/*
 * Value object for an order source. The ID, mnemonic, description and cartridge ID come from
 * MnemonicEntitySupport, and two sources are equal when their IDs match.
 */
package com.brivanex.oms.model.order;

import com.brivanex.oms.model.DuplicatedValue;
import com.brivanex.oms.model.HTMLOptionValue;
import com.brivanex.oms.model.MnemonicEntitySupport;

/**
 * Value Object class for OrderSource
 */
public class OrderSource extends MnemonicEntitySupport implements HTMLOptionValue, DuplicatedValue {

    public OrderSource(long ID, String mnemonic, String description, long cartridgeID) {
        super(ID, mnemonic, description, cartridgeID);
    }

    @Override
    public String getValue() {
    	// The option value is the ID in decimal; for example, ID 42 gives "42".
    	return String.valueOf(getID());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof OrderSource) {
            return ((OrderSource) obj).getID() == getID();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the mnemonic, so getMnemonic must not return null here.
        return getMnemonic().hashCode();
    }

    @Override
    public String toString() {
        return "OrderSource ["+getID()+":"+getMnemonic()+":"+getDescription()+":"+getCartridgeID()+"]";
    }
}
