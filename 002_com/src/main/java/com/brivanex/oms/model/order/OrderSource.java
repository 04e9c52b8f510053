/*
 * OrderSource is a mnemonic entity that an HTML option list can show. Its option value is its ID
 * in decimal text, so ID 42 gives "42".
 */
package com.brivanex.oms.model.order;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.model.DuplicatedValue;
import oracle.communications.ordermanagement.model.HTMLOptionValue;
import oracle.communications.ordermanagement.model.MnemonicEntitySupport;

public class OrderSource extends MnemonicEntitySupport implements HTMLOptionValue, DuplicatedValue {
    private static final long serialVersionUID = -5677601190639897458L;

    public OrderSource(final long id, final String mnemonic, final String description,
    		final IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor) {
        super(id, mnemonic, description, cartridgeMetaDataAccessor);
    }

    public String getValue() {
        return String.valueOf(getID());
    }

    public boolean equals(final Object o) {
        // Equality compares IDs only. Mnemonic, description and cartridge play no part.
        if (o instanceof OrderSource) {
            return ((OrderSource)o).getID() == getID();
        }
        else
            return false;
    }

    public int hashCode(){
    	// The hash comes from the mnemonic, not from the ID that equals compares.
    	return getMnemonic().hashCode();
    }

    public String toString() {
        return "OrderSource [" + getID() + ":" + getMnemonic() + ":" + getDescription() + ":" + getCartridgeID()+ "]";
    }
}
