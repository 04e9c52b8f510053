/*
 * Value object for an order type that adds a category description to the ID, mnemonic, description
 * and cartridge ID kept by MnemonicEntitySupport. It is offered as an HTML option whose value is
 * the ID, and two types are equal when their IDs match.
 */
package com.brivanex.oms.model.order;

import com.brivanex.oms.model.DuplicatedValue;
import com.brivanex.oms.model.HTMLOptionValue;
import com.brivanex.oms.model.MnemonicEntitySupport;

/**
 * Value Object class for OrderType
 */
public class OrderType extends MnemonicEntitySupport implements HTMLOptionValue, DuplicatedValue {

    /**
     * May be null; the class only stores and returns it, and toString then prints "null".
     */
    private String categoryDesc = null;

    public OrderType(long ID, String mnemonic, String description,
	    String categoryDesc, long cartridgeID) {
        super(ID, mnemonic, description, cartridgeID);
        this.categoryDesc = categoryDesc;
    }

    /**
     * Gets the category description for an Order Type.
     *
     * @return The category description.
     */
    public String getCategoryDescription() {

	return categoryDesc;
    }

    @Override
    public String getValue() {
    	// For example, ID 3 gives the option value "3".
    	return String.valueOf(getID());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof OrderType) {
            return ((OrderType) obj).getID() == getID();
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
        // For example, ID 3, mnemonic M, description D, category C and cartridge 7 give "OrderType
        // [3:M:D:C:7]".
        return "OrderType ["+getID()+":"+getMnemonic()+":"+getDescription()+":"+categoryDesc+":"+getCartridgeID()+"]";
    }

                     
}
