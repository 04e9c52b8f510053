/*
 * Validates currency text against the default locale's number format. Text that passes is wrapped
 * unchanged in a DVCurrency. Formatting writes values unescaped through toString.
 */
package com.brivanex.oms.model.datadictionary;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

public class XMLCurrencyFormat extends XMLDataFormat
{
    private NumberFormat localeNumberParser = null;

    public XMLCurrencyFormat()
    {
        // The locale is read once, at construction, so later changes to the default locale do not
        // affect this instance.
        localeNumberParser = NumberFormat.getNumberInstance(Locale.getDefault());
    }

    @Override
    public DataValue parse(String text, DataType dataType)
    {
        Number num = null;
        // Length is checked on the raw text before parsing. A 16-character string fails even if it
        // is a valid number, and null text throws NullPointerException here.
        if( text.length() > MAXIMUM_LENGTH )
        {
            throw new InvalidDataValue("Exceed the maximum length Value: " + text);
        }
        try
        {
            // The whole text must be consumed by the number parser; trailing characters are
            // rejected.
            ParsePosition position = new ParsePosition(0);
            num = localeNumberParser.parse(text, position);
            // With '.' as the decimal separator, "12.5x" stops at index 4 of 5 and is rejected. A
            // null result means nothing could be parsed.
            if (num == null || position.getIndex() != text.length())
            {
                throw new ParseException(text, position.getIndex());
            }
        }
        catch (ParseException ex)
        {
            throw new InvalidDataValue("Invalid Currency Value: " + text, ex);
        }
        // The stored value is the input text, not the parsed number, so separators stay exactly as
        // typed.
        return new DVCurrency(dataType, text);
    }

    @Override
    public boolean formatsWithoutEscapes()
    {
        return true;
    }

    @Override
    public String formatAndEscape(Object value)
    {
        return value != null ? value.toString() : "";
    }

    @Override
    public void formatAndEscape(Object value, Appendable toAppendTo)
    {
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

    @Override
    public DataValue parse(String text, ParsePosition parsePosition)
    {
        throw new UnsupportedOperationException(
            "This method should not be called.");
    }
    /**
     * The limit counts every character, including any sign, separators and decimal point.
     */
    private static final int MAXIMUM_LENGTH = 15;
}
