/*
 * Mutable holder pairing a locale with a number parser; nothing is checked, so callers set both
 * before validation reads them.
 */
package oracle.communications.ordermanagement.util.validation;

import java.text.NumberFormat;
import java.util.Locale;

public class NumericFormatHolder {
	/**
	 * Supplies the decimal, grouping and currency symbols and the locale of formatters built per
	 * mask.
	 */
	private Locale locale;
	/**
	 * Masked validation casts this to DecimalFormat, so it must be one whenever a mask is given.
	 */
	private NumberFormat localeNumberParser;
	
	public NumberFormat getLocaleNumberParser() {
		return localeNumberParser;
	}
	public void setLocaleNumberParser(NumberFormat localeNumberParser) {
		this.localeNumberParser = localeNumberParser;
	}
	
	public Locale getLocale() {
		return locale;
	}
	public void setLocale(Locale locale) {
		this.locale = locale;
	}
	
}
