/*
 * Formats and parses XML data values: format returns the stored XML text, or an empty string for a
 * null value, and parse(String, DataType) wraps text in a DVXml after an optional length check.
 */
package com.brivanex.oms.model.datadictionary;

import java.text.ParsePosition;

import org.apache.commons.lang3.StringUtils;

public class DVXmlFormat extends DataFormat {

    private static final long serialVersionUID = 4612006196420193079L;

    public String format(DataValue dataValue) {
        return !dataValue.isNull() ? ((DVXml)dataValue).getValue() : "";
    }

    /**
     * Only the DataType overload of parse is supported for XML.
     */
    public DataValue parse(String text, ParsePosition parsePosition) {

        throw new UnsupportedOperationException("This method should not be called.");
    }

    /**
     * At this point, we only check the length, if the data type defines one.
     *
     */
    public DataValue parse(String text, DataType dataType) {
        // Null or empty text becomes a DVXml with a null value before any length check, so it is
        // never rejected.
        if (StringUtils.isEmpty(text)) {
            return (new DVXml(dataType, null));
        }
        // A length of zero or less means no limit; with a length of 100, a 150-character text
        // throws InvalidDataValue.
        if (dataType.getLength()>0) {
            if(text.length() > dataType.getLength()) {
                throw new InvalidDataValue("Invalid Xml length, Value: " + text);
            }
        }
        return (new DVXml(dataType, text));
    }
}
