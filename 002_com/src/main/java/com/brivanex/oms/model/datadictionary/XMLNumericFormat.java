/*
 * Parses numbers through a DVNumericFormat built on first use with the default locale. When the
 * data type has no mask, the result is checked against the type's length. Formatting prints
 * fixed-header numbers as longs, and other numbers as whole numbers or doubles depending on
 * whether they have a fraction. Raw values pass unescaped through toString.
 */
package com.brivanex.oms.model.datadictionary;

import java.io.IOException;
import java.text.ParsePosition;
import java.util.Locale;

public class XMLNumericFormat extends XMLDataFormat
{
    private DVNumericFormat dvNumericParser = null;

    @Override
    public DataValue parse(String text, DataType dataType)
    {
        // Created on the first parse rather than in the constructor. The default locale is read at
        // that moment and kept.
        if (dvNumericParser == null)
        {
            dvNumericParser = new DVNumericFormat(Locale.getDefault());
        }
        DataValue numParse = dvNumericParser.parse(text, dataType);
        // Length is compared with the parsed value's string form, not the input. For example, with
        // length 5, "123456" is rejected. Types with a mask skip this check.
        if (dataType.getMask() == null
            && numParse.toString().length() > dataType.getLength())
        {
            throw new InvalidDataValue("Numeric: " + text + " is longer than "
                + dataType.getLength() + " digits");
        }
        return numParse;
    }

    @Override
    public DataValue parse(String text, ParsePosition parsePosition)
    {
        throw new UnsupportedOperationException(
            "This method should not be called.");
    }

    public String format(DataValue dataValue)
    {
        if (dataValue != null && !dataValue.isNull())
        {
            DataType dataType = dataValue.getDataType();
            // Fixed-header types print the long value directly and skip the double handling.
            if (dataType instanceof FixedHeaderDataType)
                return String.valueOf(((DVNumeric) dataValue).getLong());

            double doublevalue = ((DVNumeric) dataValue).getDouble();
            // With the margin at 0, any fractional part, e.g. 2.5, prints as a double; 3.0 prints
            // as "3". Whole values print through a long cast.
            long floatvalue = Math.round(doublevalue);
            if (Math.abs(doublevalue - floatvalue) > MARGIN_OF_ERROR)
            {
                return String.valueOf(doublevalue);
            }
            return String.valueOf((long) doublevalue);
        }
        return "";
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

    /**
     * Parses first, so the length rule and any parse error apply. Then it appends the parsed
     * value's string form.
     */
    public void formatAndEscape(String text, DataType dataType, Appendable toAppendTo)
    {
        try
        {
            toAppendTo.append(String.valueOf(parse(text, dataType)));
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses first, so parse errors and the length rule apply before the string form is returned.
     */
    public String formatAndEscape(String text, DataType dataType)
    {
        return String.valueOf(parse(text, dataType));
    }
    
    private static final double MARGIN_OF_ERROR = 0;
    private static final int MAXIMUM_LENGTH = 11;
    
}
