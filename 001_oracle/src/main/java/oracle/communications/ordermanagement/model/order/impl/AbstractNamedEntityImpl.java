/*
 * Base for named entities that never change: the constructor rejects a negative ID and a null or
 * empty mnemonic, then stores ID, mnemonic and description for the NamedEntity getters.
 */
package oracle.communications.ordermanagement.model.order.impl;

import java.io.Serializable;

import oracle.communications.ordermanagement.model.order.NamedEntity;
import oracle.communications.ordermanagement.util.Validate;

public abstract class AbstractNamedEntityImpl implements NamedEntity, Serializable {

    private static final long serialVersionUID = 2468157705787251664L;

    private final long id;
    private final String mnemonic;
    private final String description;
    
    /**
     * Transient, so it is null after deserialization and is rebuilt on the next toString call.
     */
    private transient String toString;

    public AbstractNamedEntityImpl(final long id, final String mnemonic, 
            final String description) {
        
        Validate.isTrue(id >= 0, "ID is negative for entity with mnemonic: {0}.", 
                mnemonic == null ? "null" : mnemonic);
        Validate.notEmpty(mnemonic, "Mmnemonic is null or empty for entity with ID: {0}.", id);

        this.id = id;
        this.mnemonic = mnemonic;
        this.description = description;
    }

    @Override public long getID() {
        return id;
    }

    @Override public String getMnemonic() {
        return mnemonic;
    }

    @Override public String getDescription() {
        return description;
    }

    /**
     * Built once and cached. For example, description "Order", mnemonic "ORD" and id 5 give "Order
     * [ORD (id=5)]"; a null description prints as "null".
     */
    @Override public String toString() {
        if(toString == null){
            toString = description + " [" + mnemonic + " (id=" + id + ")]";
        }
        return toString;
    }
}
