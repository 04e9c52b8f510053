/*
 * Holds the single operand of a "greater than" filter condition and rejects any operand that
 * contains an OMS wildcard. The String constructor wraps its text in an OperandImpl and passes it
 * to the Operand constructor. That constructor logs the rejected value and throws
 * FilterCreationException before any field is set.
 */
package com.brivanex.oms.model.filter;

import oracle.communications.ordermanagement.model.filter.FilterCreationException;
import oracle.communications.ordermanagement.model.filter.Operand;
import oracle.communications.ordermanagement.model.filter.OperandImpl;
import oracle.communications.ordermanagement.model.filter.Operation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GreaterThanOperation implements Operation{
    private static final long serialVersionUID = -1865451466811336820L;
    private static final Log          log = LogFactory.getLog(GreaterThanOperation.class);

    private final Operand value;

    public GreaterThanOperation(final String value) throws FilterCreationException
    {
        this(new OperandImpl(value));
    }

    public GreaterThanOperation(final Operand value) throws FilterCreationException
    {
        // Checked before assignment, so a rejected operand never yields an instance. A null
        // operand fails here with a NullPointerException.
        if(value.hasOMSWildcard())
        {
            log.error(value.getValue() + " invalid. Wildcards are not permitted for operation \"greaterthan\" for header \"noHeader\"");
            throw new FilterCreationException("wildcards not permitted in GreaterThanOperation");
        }
        this.value = value;
    }

    public Operand getValue()
    {
        return this.value;
    }

    public boolean isValueSet()
    {
        return this.value != null;
    }

    @Override
    public String toString()
    {
        // Prints the operand through its own toString.
        return "GreaterThanOperationOperation: " + getValue();
    }
}
