/*
 * Unchecked exception for an invalid data value, with an optional message and cause.
 */
package com.brivanex.oms.model.datadictionary;

public class InvalidDataValue extends RuntimeException
{
    private static final long serialVersionUID = -8082027890171337814L;

    public InvalidDataValue(String msg)
    {
        super(msg);
    }

    public InvalidDataValue(String msg, Throwable t)
    {
        super(msg, t);
    }

    public InvalidDataValue()
    {
    }

}
