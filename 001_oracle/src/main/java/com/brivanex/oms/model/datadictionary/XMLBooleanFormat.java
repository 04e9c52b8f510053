package com.brivanex.oms.model.datadictionary;

import java.io.IOException;
import java.text.ParsePosition;

/**
 *
 * XMLBooleanFormat extends the XMLDataFormat. It's used to do some 
 * verification on Boolean data.
 *
 */
public class XMLBooleanFormat extends XMLDataFormat {

    /* expected Boolean Values */
    private static final String YES = "Yes";
    private static final String NO = "No";

    /**
     * Verifies the given value.
     * @param text Boolean data in string format
     * @param d the underlying datatype
     * @return the DataValue object that contains the parsed value
     * @throws InvalidDataValue if the parsing is failed.
     */
    @Override
    public DataValue parse(String text, DataType d) {

        // Only the exact, case-sensitive strings "Yes" and "No" are accepted; null is rejected
        // too.
        if (YES.equals(text) || NO.equals(text)) {
            return new DVBoolean(d, text);
        } else {
            throw new InvalidDataValue("Invalid Boolean Value: " + text);
        }
    }

    /**
     * not used.
     */
    public DataValue parse(String text, ParsePosition pos) {
        //should not be called.
        throw new UnsupportedOperationException("This method should not be called.");

    }

    @Override
    public boolean formatsWithoutEscapes() {
        return true;
    }

    @Override
    public String formatAndEscape(Object obj) {
        // Null formats as an empty string; values are written as they are, without escaping.
        return null != obj ? obj.toString() : "";
    }

    @Override
    public void formatAndEscape(Object obj, Appendable stream) {
        if (null != obj) {
            try {
                // Null writes nothing. Stream failures are rethrown unchecked.
                stream.append(obj.toString());
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
