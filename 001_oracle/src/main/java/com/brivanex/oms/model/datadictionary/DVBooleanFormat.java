/*
 * Renders a DVBoolean as localized yes/no text from the I18NResources keys "boolean.yes" and
 * "boolean.no". A null value renders as an empty string. Parsing hands the text to the DVBoolean
 * constructor, so it accepts Y/N, Yes/No and true/false rather than the localized words.
 */
package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.util.I18NResources;

import java.text.ParsePosition;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class DVBooleanFormat extends DataFormat {
	private Locale locale = null;
	/**
	 * The request field is always null; the locale passed to I18NResources comes from the locale
	 * field.
	 */
	private final HttpServletRequest request = null;

	public DVBooleanFormat(Locale locale) {
		this.locale = locale;
	}

	public String format(DataValue dataValue) {
		String formatted = "";
		if (!dataValue.isNull()){
			if (((DVBoolean) dataValue).getValue())
				formatted = I18NResources.getText("boolean.yes",locale);
			else
				formatted = I18NResources.getText("boolean.no",locale);
		}
		return formatted;
	}

	public DataValue parse(String text, ParsePosition parsePosition) {
		throw new UnsupportedOperationException("This method should not be called.");
	}

	public DataValue parse(String text, DataType dataType) {
		return new DVBoolean(dataType, text);
	}

}
