/*
 * Immutable, serializable holder for a filter text paired with a cartridge id. Without equals or
 * hashCode overrides, Workgroup's filter set treats two instances with equal values as distinct.
 */
package com.brivanex.oms.model.workgroup;

import java.io.Serializable;

/**
 * Workgroup filter representation.
 *
 */
public class WorkgroupFilter implements Serializable {
    /**
     * Serial version UUID .
     */
    private static final long serialVersionUID = 9052595281164324088L;

    private final String text;
    private final long cartridgeID;

    public WorkgroupFilter(String text, long cartridgeID) {
        this.text = text;
        this.cartridgeID = cartridgeID;
    }

    public String getText() {
        return text;
    }

    public long getCartridgeID() {
        return cartridgeID;
    }
}
