/*
 * Wraps the single Operand that a comparison matches against. The String constructor always wraps
 * the text in a new OperandImpl, so isValueSet is false only when the Operand constructor is given
 * null.
 */
package com.brivanex.oms.model.filter;

import oracle.communications.ordermanagement.model.filter.Operand;
import oracle.communications.ordermanagement.model.filter.OperandImpl;

public class CompareOperation implements Operation {
    private static final long serialVersionUID = 3685072420933355985L;

    private final Operand value;

    public CompareOperation(String value) {
        this(new OperandImpl(value));
    }

    public CompareOperation(Operand value) {
        this.value = value;
    }

    public Operand getValue() {
        return value;
    }

    public boolean isValueSet() {
        return value != null;
    }

    public String toString() {
        return "CompareOperation: " + getValue();
    }
}
