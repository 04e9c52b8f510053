package com.brivanex.oms.model.datadictionary;

import java.text.ParsePosition;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Displays a lookup value by its description and parses text into an enforced DVLookup.
 */
public class DVLookupFormat extends DataFormat {
	private Locale locale = null;

	public DVLookupFormat(Locale locale) {
		this.locale = locale;
	}

	public String format(DataValue dataValue) {
		if (!dataValue.isNull()) {
			String description = ((DVLookup) dataValue).getDescription();
			// A code accepted without a description displays as an empty string.
			if (description != null) {
				return description;
			}
		}
		return "";
	}

	public DataValue parse(String text, ParsePosition parsePosition) {
		throw new UnsupportedOperationException("This method should not be called.");
	}

	public DataValue parse(String text, DataType dataType) {
		// Handle empty string. Just consume and return null DataValue
		if (StringUtils.isEmpty(text)) {
			return new DVLookup(dataType, (String)null);
		}

		try {
			return new DVLookup(dataType, text);
		} catch (InvalidDataValue x) {
			// InvalidDataValue passes through unchanged, so its message is kept. Any other failure
			// is wrapped with the text.
			throw x;
		} catch (Exception ex) {
			throw new InvalidDataValue("Invalid Lookup Value: " + text, ex);
		}
	}
}
