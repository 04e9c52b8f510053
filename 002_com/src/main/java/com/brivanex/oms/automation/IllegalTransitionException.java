/*
 * Checked exception with an optional message and no constructor taking a cause.
 */
package com.brivanex.oms.automation;

public class IllegalTransitionException extends Exception {
    public IllegalTransitionException() {
        super();
    }

    public IllegalTransitionException(String msg) {
        super(msg);
    }
}
