/*
 * Parses text through a DVTextFormat created on first use. Values are written XML-escaped through
 * XMLProcessorUtil, so formatsWithoutEscapes returns false.
 */
package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.jsp.xmlapi.XMLProcessorUtil;

import java.text.ParsePosition;

public class XMLTextFormat extends XMLDataFormat {

    private final static long serialVersionUID = 3429108384167357422L;
    private DVTextFormat dvTextFormat = null;

    public XMLTextFormat() {
    }

    public DataValue parse(String text, ParsePosition parsePosition) {
        throw new UnsupportedOperationException("This method should not be called.");
    }

    public DataValue parse(String text, DataType dataType) {
        // Created lazily, then reused by every later parse on this instance.
        if (dvTextFormat == null) {
            dvTextFormat = new DVTextFormat();
        }
        return dvTextFormat.parse(text, dataType);
    }

    public boolean formatsWithoutEscapes() {
    	return false;
    }

    public String formatAndEscape(Object value) {
        // A null value gives an empty string. Otherwise reserved XML characters are escaped.
        return value != null ? XMLProcessorUtil.xmlEscape(value.toString()) : "";
    }

    public void formatAndEscape(Object value, Appendable toAppendTo) {
        // A null value appends nothing to the target.
        if (value != null) {
            XMLProcessorUtil.xmlEscape(value.toString(), toAppendTo);
        }
    }
}
