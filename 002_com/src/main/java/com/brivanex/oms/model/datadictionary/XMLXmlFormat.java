/*
 * Parses XML-typed values by passing them, with their DataType, to a lazily created DVXmlFormat,
 * and formats objects as their plain toString text with no escaping; the ParsePosition overload of
 * parse is refused.
 */
package com.brivanex.oms.model.datadictionary;

import java.io.IOException;
import java.text.ParsePosition;

/**
 * DataFormat implementation for XML type and subtypes.
 */
public class XMLXmlFormat extends XMLDataFormat {
	
	private static final long serialVersionUID = -613772532402349278L;
	
	private DVXmlFormat dvXmlFormat = null;

	@Override
	public DataValue parse(String text, ParsePosition parsePosition) {
		throw new UnsupportedOperationException("This method should not be called.");
	}
	
	/**
	 * @see com.brivanex.oms.model.datadictionary.DataFormat#parse(String, DataType)
	 */
	public DataValue parse(String text, DataType dataType) {
		// Created on the first parse only; the field stays null until then.
		if(dvXmlFormat == null){
			dvXmlFormat = new DVXmlFormat();
		}
		return dvXmlFormat.parse(text, dataType);
	}

	public boolean formatsWithoutEscapes() {
		return true;
	}

	public String formatAndEscape(Object obj) {
		return obj != null ? obj.toString() : "";
	}

	public void formatAndEscape(Object obj, Appendable to) {
		try {
			// A null object appends nothing, which matches the empty string that the one-argument
			// overload returns.
			if (obj != null){
				to.append(obj.toString());
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
