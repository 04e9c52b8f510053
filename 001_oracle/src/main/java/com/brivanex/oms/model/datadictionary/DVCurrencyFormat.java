/*
 * Formats and parses currency values for a locale using the numeric helpers inherited from
 * DVNumericFormat. Output takes a value's numeric text, reads it as a US-style number and renders
 * it with the locale's currency formatter. Input may include the currency symbol. It is turned
 * into a locale number, read back, and round-tripped through the currency formatter, so the stored
 * double is rounded to the currency's fraction digits. Masked output uses US-locale formatters
 * cached per mask. Output failures return badParseReturn instead of throwing.
 */
package com.brivanex.oms.model.datadictionary;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class DVCurrencyFormat extends DVNumericFormat {
	
	private static final int CURRENCY_SYMBOL_NOT_OCCUR = -1;

	public DVCurrencyFormat(Locale locale) {
		super(locale);
	}

	// insert commas and the appropriate decimal value depending upon country
	public String maskCurrency(String theCurr) {
		Number num = convertFromUSNumber(theCurr);
		if (num == null) {
			return badParseReturn();
		}
		return convertToCurrency(num);
	}

	public String convertToCurrency(Number num) {
		if (num == null) {
			return badParseReturn();
		}
		return getCurrencyFormatter().format(num);
	}
	
	public String format(DataValue dataValue) {
		// Uses the value's toString, which is either the trimmed original text or String.valueOf
		// of the double, as US-style numeric input.
		return !dataValue.isNull() ? maskCurrency(((DVCurrency) dataValue).toString()) : "";
	}

	public Number convertFromCurrency(String currency) {
		Number num = null;
		try {
			num = getCurrencyFormatter().parse(currency);
		} catch (ParseException ex) {
			// just return
			return null;
		}
		double number = num.doubleValue();
		// Rounds to the formatter's maximum fraction digits, so with two digits a parsed 12.345 is
		// stored at cent precision.
		number = roundTo(number, getCurrencyFormatter().getMaximumFractionDigits());
		return new Double(number);
	}
	
	public String convertFromCurrencyToNumber(String currency){
		
		Number num = null;
		try {
			num = getCurrencyFormatter().parse(currency);
			double number = num.doubleValue();
			DecimalFormat df = new DecimalFormat();
			// The new DecimalFormat uses the default locale's pattern, including grouping, so the
			// result may contain separators.
			return df.format( number ) ;
		} catch (ParseException ex) {
			// just return
			return null;
		}
	}

	private NumberFormat createOMSNumberFormatter(String omsMask) {
			String javaMask = convertOMSMask(omsMask);
			NumberFormat nFormat = NumberFormat.getNumberInstance(Locale.US);
			((DecimalFormat)nFormat).applyPattern(javaMask);
			nFormat.setGroupingUsed(false);
			return nFormat;
	}

	private NumberFormat getOMSNumberFormatter(String omsMask) {
		// Formatters are cached by mask, so each mask builds its pattern only once.
		NumberFormat nFormat = (NumberFormat)getOMSNumberFormatters().get(omsMask);
		if (nFormat == null) {
			nFormat = createOMSNumberFormatter(omsMask);
			getOMSNumberFormatters().put(omsMask, nFormat);
		}
		return nFormat;
	}

	// The number should have already been converted from US locale
	// to the appropriate Locale
	public String convertToMaskedOMSNumber(Number num, String mask) {
		if (num == null) {
			return badParseReturn();
		}
		String numericOnlyMask = getNumericOnlyMask(mask);
		try {
			NumberFormat formatter = getOMSNumberFormatter(numericOnlyMask);

			double number = num.doubleValue();
			// The limit is the parsed mask value truncated to an integer, plus one. For example, a
			// mask parsing to 999.99 gives 1000.0, so anything from 1000 up, or from -1000 down,
			// overflows.
			double maxNumber = (int) (getMaxDigitCalc().parse(numericOnlyMask).doubleValue()) + 1.0;
			if ((number >= maxNumber) || (number <= -maxNumber)) { // Overflow
				return badParseReturn();
			}

			// To round the decimal places
			number = roundTo(number, formatter.getMaximumFractionDigits());

			// Checked again because rounding can push a value to the limit, for example 999.995
			// rounding to 1000.00.
			if ((number >= maxNumber) || (number <= -maxNumber)) { // Overflow
				return badParseReturn();
			}
			return formatter.format(number);
		} catch (NumberFormatException ex) {
			return badParseReturn();
		} catch (ParseException ex) {
			return badParseReturn();
		}
	}
	public DataValue parse(String text, ParsePosition parsePosition) {
		throw new UnsupportedOperationException("This method should not be called.");
	}

	public DataValue parse(String text, DataType dataType) {
		// Handle empty string. Just consume and return null DataValue
		if (StringUtils.isEmpty(text)) {
			return new DVCurrency(dataType, (String)null);
		}
		
		String currSymbol = ((DecimalFormat)getCurrencyFormatter()).getDecimalFormatSymbols().getCurrencySymbol();		

		int currSymbolIndex = text.indexOf(currSymbol); 		
		
		// Text with the currency symbol is first parsed as currency and rewritten as a plain
		// locale number, so the steps below see the same form as unsymbolled input.
		if(currSymbolIndex >=0){
		
			Number ttt = convertFromCurrency(text);
		
			text = convertToLocaleNumber(ttt);
			
			if (text == null) {
				throw new InvalidDataValue("Invalid Currency Value: " + text);
			}
			
		}
		// Remove any spaces for number values for input validation
		char groupingSeparator = getLocaleGroupingSeparator();
		// Locales whose grouping separator is a space have spaces removed, so "1 234" is read as
		// 1234.
		if (Character.isSpaceChar(groupingSeparator)) {
			text = stripSpaces(text);
		}		
	
		// If valid, the number should contain only digits, decimal, sign,
		// and grouping separator.
		// Convert locale specific format into US numeric format
		Number localeNumber = convertFromLocaleNumber(text);
		
		// The round trip through currency text rounds the value to the currency's fraction digits.
		// A null result at any step ends as InvalidDataValue.
		text  = convertToCurrency(localeNumber);
		Number curr = convertFromCurrency(text);
		if (curr == null)
			throw new InvalidDataValue("Invalid Currency Value: " + text);
		
			return new DVCurrency(dataType, curr.doubleValue());

	}
}
