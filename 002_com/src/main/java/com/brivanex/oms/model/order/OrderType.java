/*
 * OrderType is a mnemonic entity with an extra category description. It is used as an HTML option
 * whose value is its ID in decimal text.
 */
package com.brivanex.oms.model.order;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.model.DuplicatedValue;
import oracle.communications.ordermanagement.model.HTMLOptionValue;
import oracle.communications.ordermanagement.model.MnemonicEntitySupport;

public class OrderType extends MnemonicEntitySupport implements HTMLOptionValue, DuplicatedValue {

    private static final long serialVersionUID = 4040823345783665018L;
    /**
     * This field is set only by the constructor and may be null.
     */
    private String categoryDesc = null;

    public OrderType(
        final long id,
        final String mnemonic,
        final String description,
        final String categoryDesc,
        final IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor) {
        super(id, mnemonic, description, cartridgeMetaDataAccessor);
        this.categoryDesc = categoryDesc;
    }

    public String getCategoryDescription() {
        return categoryDesc;
    }

    public String getValue() {
        return String.valueOf(getID());
    }

    public boolean equals(final Object o) {
        // Equality compares IDs only. The category description and mnemonic are ignored.
        if (o instanceof OrderType) {
            return ((OrderType) o).getID() == getID();
        } else {
            return false;
        }
    }

    public int hashCode() {
        // The hash is taken from the mnemonic, while equals compares IDs.
        return getMnemonic().hashCode();
    }
    
    public String toString() {
        // A null category description prints as "null".
        return "OrderType [" + getID() + ":" + getMnemonic() + ":" + getDescription() + ":" + categoryDesc + ":" +getCartridgeID()+ "]";
    }
}
