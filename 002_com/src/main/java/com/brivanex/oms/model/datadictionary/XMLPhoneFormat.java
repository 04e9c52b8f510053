/*
 * Accepts phone text of exactly ten characters and wraps it in a DVPhone. Values are written
 * unescaped through toString.
 */
package com.brivanex.oms.model.datadictionary;

import java.io.IOException;
import java.text.ParsePosition;

public class XMLPhoneFormat extends XMLDataFormat
{

    @Override
    public DataValue parse(String text, DataType dataType)
    {
        // Should throw an exception when a phone is created with wrong input
        // value.
        try
        {
            // Only the length is checked here. For example, "123456789" (9 characters) fails, and
            // null text throws NullPointerException at this point.
            if (text.length() != PHONE_LENGTH)
            {
                throw new InvalidDataValue("Invalid Phone field length: " + text);
            }
            // A NumberFormatException thrown by the DVPhone constructor is rethrown below as
            // InvalidDataValue.
            return new DVPhone(dataType, text);
        }
        catch (NumberFormatException ex)
        {
            throw new InvalidDataValue("Invalid Phone field value: " + text, ex);
        }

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

    private static final int PHONE_LENGTH = 10;
}
