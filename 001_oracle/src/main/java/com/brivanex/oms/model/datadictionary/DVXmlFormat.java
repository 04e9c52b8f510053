/*
 * Formats and parses XML text values as DVXml. Formatting returns the stored string, or "" for a
 * null value, and parsing wraps the text after an optional length check.
 */
package com.brivanex.oms.model.datadictionary;

import java.text.ParsePosition;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class DVXmlFormat extends DataFormat {
    private Locale locale = null;

    public DVXmlFormat(Locale locale) {
        this.locale = locale;
    }

    @Override
    public String format(DataValue dataValue) {
        return !dataValue.isNull() ?
            ((DVXml) dataValue).getValue() :
            "";
    }

    @Override
    public DataValue parse(String text, ParsePosition parsePosition) {
        throw new UnsupportedOperationException("This method should not be called.");
    }

    @Override
    public DataValue parse(String text, DataType dataType) {
        if (StringUtils.isEmpty(text))
            return new DVXml(dataType, null);

        // A length of zero or less means no limit; otherwise text longer than the limit is
        // rejected.
        if (dataType.getLength() > 0 && text.length() > dataType.getLength())
            throw new InvalidDataValue("Invalid Xml length, Value: " +
            text);

        return new DVXml(dataType, text);
    }
}
