/*
 * Parses lookup values by delegating to a DVLookupFormat created with each instance. Values are
 * written XML-escaped through XMLProcessorUtil.
 */
package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.jsp.xmlapi.XMLProcessorUtil;

import java.text.ParsePosition;

public class XMLLookupFormat extends XMLDataFormat {
    private static final long serialVersionUID = -8125806082206074549L;
    private DVLookupFormat dvLookupFormat = null;

    public XMLLookupFormat() {
        dvLookupFormat = new DVLookupFormat();
    }

    public DataValue parse(String text, DataType dataType) {
        return dvLookupFormat.parse(text, dataType);
    }

    public DataValue parse(String text, ParsePosition parsePosition) {
        throw new UnsupportedOperationException("This method should not be called.");
    }

    public boolean formatsWithoutEscapes() {
    	return false;
    }

    /**
     * Unlike the plain formats, this one escapes, so formatsWithoutEscapes returns false. A null
     * value gives an empty string.
     */
    public String formatAndEscape(Object value) {
        return value != null ? XMLProcessorUtil.xmlEscape(value.toString()) : "";
    }

    public void formatAndEscape(Object value, Appendable toAppendTo) {
        // A null value appends nothing. Otherwise reserved characters are escaped straight into
        // the target.
        if (value != null) {
            XMLProcessorUtil.xmlEscape(value.toString(), toAppendTo);
        }
    }
}
