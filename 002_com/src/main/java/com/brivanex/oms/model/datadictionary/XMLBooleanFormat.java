/*
 * Parses and writes boolean values for XML. Only the exact strings "Yes" and "No" are accepted,
 * and values are written unescaped through toString.
 */
package com.brivanex.oms.model.datadictionary;

import java.io.IOException;
import java.text.ParsePosition;

public class XMLBooleanFormat extends XMLDataFormat 
{
    private static final String YES = "Yes";
    private static final String NO = "No";
    
    @Override
    public DataValue parse(String text, DataType dataType)
    {
        // The check is case-sensitive, so "yes", "YES", "true" and null are all rejected with
        // InvalidDataValue.
        if( !YES.equals(text) && !NO.equals(text) )
        {
            throw new InvalidDataValue("Invalid Boolean Value: " + text);
        }
        return new DVBoolean(dataType, text);
    }

    @Override
    public DataValue parse(String text, ParsePosition parsePosition)
    {
        throw new UnsupportedOperationException(
            "This method should not be called.");
    }

    @Override
    public boolean formatsWithoutEscapes()
    {
        return true;
    }

    @Override
    public String formatAndEscape(Object value)
    {
        // A null value gives an empty string.
        return value != null ? value.toString() : "";
    }

    @Override
    public void formatAndEscape(Object value, Appendable toAppendTo)
    {
        // A null value appends nothing. An IOException from the target is rethrown as an unchecked
        // exception.
        if (value != null)
        {
            try
            {
                toAppendTo.append(value.toString());
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

}
