/*
 * Checks currency text for XML data by its length and by parsing it as a number in the JVM default
 * locale. It then keeps the original text, not the parsed number, in a DVCurrency. Output is the
 * value's toString with no escaping.
 */
package com.brivanex.oms.model.datadictionary;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

public class XMLCurrencyFormat extends XMLDataFormat {

    private NumberFormat localeNumberParser = null;
    private static final int MAXIMUM_LENGTH = 15;

    public XMLCurrencyFormat() {
        // The locale is fixed when the instance is created, so a later change of the default
        // locale does not affect this parser.
        localeNumberParser = NumberFormat.getNumberInstance(Locale.getDefault());
    }

    @Override
    public DataValue parse(String text, DataType d) {
        Number num = null;
        // A 16-character string such as 1234567890123456 is rejected before parsing, and null text
        // throws NullPointerException here.
        if (text.length() > MAXIMUM_LENGTH) {
            throw new InvalidDataValue("Exceed the maximum length Value: " + text);
        }
        try {
            // NumberFormat.parse(String) needs only a leading number, so 12x is accepted while x12
            // fails.
            num = localeNumberParser.parse(text);
        } catch (ParseException ex) {
            throw new InvalidDataValue("Invalid Currency Value: " + text, ex);
        }
        return new DVCurrency(d, text);
    }

    @Override
    public boolean formatsWithoutEscapes() {
        return true;
    }

    @Override
    public String formatAndEscape(Object obj) {
        return null != obj ? obj.toString() : "";
    }

    @Override
    public void formatAndEscape(Object obj, Appendable stream) {
        if (null != obj) {
            try {
                stream.append(obj.toString());
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * not used.
     */
    public DataValue parse(String text, ParsePosition pos) {
        //should not be called.
        throw new UnsupportedOperationException("This method should not be called.");

    }    
}
