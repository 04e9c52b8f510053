/*
 * Builds a read-only request that carries a set of cartridge definitions under the "CARTRIDGES"
 * parameter.
 */
package com.brivanex.oms.request;

import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

public class TaskDescriptionRequest extends BaseRequest {
    public TaskDescriptionRequest(int clientType, String userID) {
        super(RequestNameKeys.TASK_DESCRIPTION_REQUEST, userID, clientType);
    }

    public void setCartridges(Set<CartridgeDef> cartridges) {
        setParameter("CARTRIDGES", cartridges);
    }

    /**
     * The unchecked cast checks only that the value is a Set. The element types are not verified
     * until the elements are used.
     */
    @SuppressWarnings("unchecked")
    public Set<CartridgeDef> getCartridges() throws BadParameterException {
        return (Set<CartridgeDef>)getParameterAsSet("CARTRIDGES");
    }

    /**
     * Returns true for every instance, whatever parameters are set.
     */
    @Override
    public boolean isReadOnly() {
        return true;
    }
}
