package oracle.communications.ordermanagement.util.validation;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Hashtable;
import java.util.Locale;

import oracle.communications.ordermanagement.util.locale.I18NResources;
import oracle.communications.ordermanagement.util.validation.exception.InvalidDataValueException;

public final class NumericValidationUtil {
	
	private NumericValidationUtil(){
		
	}
	/**
	 * Validates the raw value text as a number, optionally against a mask.
	 * 
	 * @param text
	 *            The serialized primitive value data.
	 * @throws InvalidDataValueException
	 *             if the text is not a valid number for the mask.
	 */
	public static void parse(String text, String mask, NumericFormatHolder formatHolder) {
		
	    NumberFormat localeNumberParser = formatHolder.getLocaleNumberParser();
	    
	    StringBuffer newText = new StringBuffer();
            String maskedNumeric = "";
            if (mask != null && !mask.equals("")) {
                // The cast assumes a DecimalFormat parser; any other NumberFormat fails here with
                // ClassCastException.
                char negativeSymbol = ((DecimalFormat)localeNumberParser).getDecimalFormatSymbols().getMinusSign();
                char decimalSymbol = ((DecimalFormat)localeNumberParser).getDecimalFormatSymbols().getDecimalSeparator();
                String validText = localeNumberToNumber(text, mask, formatHolder);
                if (validText == null) {
                    throw new InvalidDataValueException("Invalid Numeric Value: " + text + " to mask: " +
                                                        mask);
                }
                // Keeps only digits, the minus sign and the decimal separator, so grouping
                // separators and mask literals are dropped before the final parse.
                for (int i=0; i<validText.length(); i++) {
                    char character = validText.charAt(i);
                    if (Character.isDigit(character) ||
                        character == negativeSymbol ||
                        character == decimalSymbol) {
                        newText.append(character);
                    }
                }
                // An empty result from parseNum means the filtered text could not be parsed, which
                // is reported as invalid.
                maskedNumeric = parseNum(newText.toString(), formatHolder);
                if (maskedNumeric.equals("")) {
                    throw new InvalidDataValueException("Invalid Numeric Value: " + text + " to mask: " +
                                                        mask);
                }
            }
            else {
                // Full-string check first; parseNum alone would accept a valid leading number
                // followed by trailing junk.
                if (convertFromLocaleNumber(text, formatHolder) == null) {
                    throw new InvalidDataValueException("Invalid Numeric Value: " + text);
                }
                maskedNumeric = parseNum(text, formatHolder);
                if (maskedNumeric.equals("")) {
                    throw new InvalidDataValueException("Invalid Numeric Value: " + text);
                }
                // The reformatted value is computed but never used or returned; only the
                // exceptions matter to callers.
                maskedNumeric = formatDoubleNoMask(maskedNumeric);
            }

           
	}
	
	/**
	 * Parses a number written in the current locale format.
	 * 
	 * @param number
	 *            in current locale format;
	 * @return the parsed number, or null if the whole string is not a valid
	 *         number
	 */
	
	public static Number convertFromLocaleNumber(String number, NumericFormatHolder formatHolder) {

		NumberFormat localeNumberParser = formatHolder.getLocaleNumberParser();
		Number num = null;

		// use localeNumberParser to parse the value.
		ParsePosition pos = new ParsePosition(0);

		try {
			// Parsing with a ParsePosition returns null instead of throwing on bad input, leaving
			// the index at 0.
			num = localeNumberParser.parse(number, pos);
		} catch (Exception e) {
			return null;
		}

		// if the whole string was not scanned, return failure.
		if ((pos.getIndex() < number.length())) {
			return null;
		}

		return num;
	}
	
	/**
	 * Parses a locale sensitive numeric string into a java number and returns
	 * its string form.
	 * 
	 * @param strNum
	 *            the number string in with a locale sensitive format.
	 * @return the string representation of the parsed number or empty
	 *         string if it is not a valid number.
	 */
	public static String parseNum(String strNum, NumericFormatHolder formatHolder) {
	    NumberFormat localeNumberParser = formatHolder.getLocaleNumberParser();
	    
	    Number num = null;

		// use localeNumberParser to parse the value.
		try {
			// This form accepts a valid prefix and ignores the rest, so "12abc" yields "12".
			num = localeNumberParser.parse(strNum);
		} catch (ParseException ex) {
			// the number entered couldn't be parsed.
			return "";
		}

		// Returns Long or Double text, for example "1,234.50" in a US locale gives "1234.5".
		return num.toString();
	}
	
	private static String formatDoubleNoMask(String maskedNumeric) {
		double d = Double.parseDouble(maskedNumeric);
		// Integral values print without ".0", for example 5.0 gives "5" while 5.25 stays "5.25".
		long integerPart = (long) d;
		double fractionPart = d - integerPart;
		if (fractionPart == 0) maskedNumeric = String.valueOf(Math.round(d));
		else maskedNumeric = String.valueOf(d);
		return maskedNumeric;
	}
	
	/**
	 * Returns the server number given locale specific input and a mask.
	 */
	private static String localeNumberToNumber(String number, String mask, NumericFormatHolder formatHolder) {

		// remove mask characters from the number.
		String numericOnly = stripCharacters(number, mask, formatHolder);
		// Text the locale parser reads whole but that holds other characters, such as the exponent
		// in "1.0E7", is stripped in its plain form.
		if (numericOnly == null && convertFromLocaleNumber(number, formatHolder) != null) {
			numericOnly = stripCharacters(parseNum(number, formatHolder), mask, formatHolder);
		}

		// if locale grouping separator is a space character, remove spaces
		// before converting number.
		char groupingSeperator = getLocaleGroupingSeparator(formatHolder);
		// A space grouping separator would not match the separator check in stripCharacters, so
		// spaces are removed here.
		if (Character.isSpaceChar(groupingSeperator)) {
			// remove all spaces from string
			numericOnly = stripSpaces(numericOnly);
		}

		// return failure if an invalid number.
		if (numericOnly == null) {
			return null;
		}

		// return failure if unable to parse into a number.
		Number num = convertFromLocaleNumber(numericOnly, formatHolder);
		if (num == null) {
			return null;
		}

		// return failure if the parsed value is out of mask range.
		String retVal = convertToMaskedNumber(num, mask, formatHolder);
		if (retVal == null) {
			return null;
		}
		return retVal;
	}
	
	/**
	 * Strips out the special mask characters from a numeric string.
	 */
	private static String stripCharacters(String number, String mask, NumericFormatHolder formatHolder) {
		// string buffer for parsed string
		StringBuffer buff = new StringBuffer(mask.length());

		// position in the mask after the last matched mask character.
		int maskPos = 0;

		char decimal = getLocaleDecimal(formatHolder);
		char separator = getLocaleGroupingSeparator(formatHolder);
		String posSuffix = getLocalePositiveSuffix(formatHolder);
		String posPrefix = getLocalePositivePrefix(formatHolder);
		String negSuffix = getLocaleNegativeSuffix(formatHolder);
		String negPrefix = getLocaleNegativePrefix(formatHolder);

		// handle any sign suffix or prefix.
		String suffix = "";
		String prefix = "";
		// Negative prefix is tested first because the positive prefix is often empty and would
		// always match.
		if (number.startsWith(negPrefix)) {
			prefix = negPrefix;
			number = number.substring(prefix.length());
		} else if (number.startsWith(posPrefix)) {
			prefix = posPrefix;
			number = number.substring(prefix.length());
		}
		if (number.endsWith(negSuffix)) {
			suffix = negSuffix;
			number = number.substring(0, number.length() - suffix.length());
		} else if (number.endsWith(posSuffix)) {
			suffix = posSuffix;
			number = number.substring(0, number.length() - suffix.length());
		}

		for (int i = 0; i < number.length(); i++) {
			// get the next character from the number.
			char chr = number.charAt(i);

			// Digits and separators are kept; any other character must match a mask literal at or
			// after the last match, so literals must appear in mask order.
			if (Character.isDigit(chr) || chr == decimal || chr == separator) {
				// right format. add each actual digit to the string buffer.
				buff.append(chr);
			} else {
				// any other character must appear later in the mask.
				if (maskPos >= mask.length())
					return null;
				int index = mask.indexOf(String.valueOf(chr), maskPos);
				if (index < 0)
					return null;
				maskPos = index + 1;
			}
		}

		// append the sign suffix if any.
		buff.append(suffix);

		// The sign prefix and suffix are put back so the locale parser still sees the sign.
		return prefix + buff.toString();
	}
	
	/**
	 * Returns the current locale grouping separator.
	 */
	private static char getLocaleGroupingSeparator(NumericFormatHolder formatHolder) {	   
	     DecimalFormatSymbols symbols = getDecimalFormatSymbols(formatHolder);
	    
		return symbols.getGroupingSeparator();
	}
	
	/**
	 * This method will return a copy of the supplied string without any
	 * whitespace.
	 * 
	 * @return String The string without any whitespace, or null if the supplied
	 *         parameter was null.
	 */
	private static String stripSpaces(String number) {
		if (number == null) {
			return null;
		}

		StringBuffer result = new StringBuffer();

		int length = number.length();

		for (int i = 0; i < length; i++) {
			char c = number.charAt(i);

			if (!Character.isSpaceChar(c)) {
				result.append(c);
			}
		}

		return result.toString();
	}
	
	/**
	 * Returns the current locale negative prefix.
	 */
	private static String getLocaleNegativePrefix(NumericFormatHolder formatHolder) {
	    
		return ((DecimalFormat)formatHolder.getLocaleNumberParser()).getNegativePrefix();
	}
	
	/**
	 * Returns the current locale negative suffix.
	 */
	private static String getLocaleNegativeSuffix(NumericFormatHolder formatHolder) {
	    
		return ((DecimalFormat)formatHolder.getLocaleNumberParser()).getNegativeSuffix();
	}
	
	/**
	 * Returns the current locale positive prefix.
	 */
	private static String getLocalePositivePrefix(NumericFormatHolder formatHolder) {	      
		return ((DecimalFormat)formatHolder.getLocaleNumberParser()).getPositivePrefix();
	}
	
	/**
	 * Returns the current locale positive suffix.
	 */
	private static String getLocalePositiveSuffix(NumericFormatHolder formatHolder) {
	    
		return ((DecimalFormat)formatHolder.getLocaleNumberParser()).getPositiveSuffix();
	}
	
	/**
	 * Helper method that sets up the DecimalFormatSymbols object for the
	 * locale, including the locale's currency symbol.
	 */
	private static DecimalFormatSymbols getDecimalFormatSymbols(NumericFormatHolder formatHolder) {
	    Locale locale = formatHolder.getLocale();
	    DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);

		// The currency symbol is replaced with the one from I18NResources for the same locale.
		symbols.setCurrencySymbol(I18NResources.getCurrencySymbol(locale)); 

		return symbols;
	}
	
	/**
	 * Converts a number to a consistent string format using the given mask.
	 */
	private static String convertToMaskedNumber(Number num, String mask, NumericFormatHolder formatHolder) {
		if (num == null) {
			return "";
		}

		// get the numeric-only version of the mask
		String numericOnlyMask = getNumericOnlyMask(mask);

		// try to convert something that looks like a number based on the
		// numeric-only mask into a double.
		try {
			// get the correct number formatting with the numeric-only mask.
			NumberFormat nFormat = getNumberFormatter(numericOnlyMask, formatHolder);

			// check that the value is within range of the numeric only mask
			double maxNumber = Math.floor(getMaxDigitCalc().parse(numericOnlyMask).doubleValue()) + 1;
			double number = num.doubleValue();

			if (number >= maxNumber || number <= -maxNumber) {
				return "";
			}

			// we have a valid number less than the max...round the number to
			// the max number of decimal digits
			number = roundTo(number, nFormat.getMaximumFractionDigits());

			// check again (rounding may push us over)
			if (number >= maxNumber || number <= -maxNumber) {
				return "";
			}

			// format and apply mask to the rounded number
			String sNumber = nFormat.format(number);

			// When the mask holds only numeric characters, the formatted number is already the
			// result.
			if (numericOnlyMask.equals(mask)) {
				// done...no mask characters to worry about
				return sNumber;
			} else {

				return applyNumericMask(sNumber, mask, number >= 0, (DecimalFormat) nFormat, formatHolder);
			}

		} catch (NumberFormatException ex) {
			// fall through to return standard number text.
			return num.toString();
		} catch (ParseException ex) {
			// the mask could not be parsed as a maximum value;
			// fall through to return standard number text.
			return num.toString();
		}
	}
	
	private static String getNumericOnlyMask(String omsMask) {

		// hashtable of numeric only masks, created anew for each call
		Hashtable numericMaskMappings = new Hashtable(3);

		// look up the numeric only version, creating it if missing
		String numericOnlyMask = (String) numericMaskMappings.get(omsMask);
		if (numericOnlyMask == null) {
			// create numeric only mask & add to mappings
			numericOnlyMask = createNumericOnlyMask(omsMask);
			numericMaskMappings.put(omsMask, numericOnlyMask);
		}

		return numericOnlyMask;
	}
	
	/**
	 * Returns the "numeric" version of a mask. A numeric version of a mask is
	 * created by keeping only the '9', '0', '.' and ',' characters of the OMS
	 * mask (e.g. the version of the mask that can be passed to an OMS numeric
	 * primitive type).
	 */
	private static String createNumericOnlyMask(String omsMask) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < omsMask.length(); i++) {
			char theChar = omsMask.charAt(i);

			// Only '9', '0', '.' and ',' survive; for example "$9,999.99" becomes "9,999.99".
			if ((theChar == '9') || (theChar == '0') || (theChar == '.') || (theChar == ',')) {
				result.append(theChar);
			}
		}
		return result.toString();
	}
	
	/**
	 * Returns a decimal format formatter that can be used to format numbers
	 * based on a particular mask
	 */
	private static NumberFormat getNumberFormatter(String omsMask, NumericFormatHolder formatHolder) {

		// number formatters per mask, created anew for each call
		Hashtable numberFormatters = new Hashtable(5);

		// get the number formatter
		DecimalFormat nFormat = (DecimalFormat) numberFormatters.get(omsMask);
		if (nFormat == null) {
			nFormat = (DecimalFormat)createNumberFormatter(omsMask, formatHolder);
			numberFormatters.put(omsMask, nFormat);
		}
		// always apply the current locale's format symbols.
		nFormat.setDecimalFormatSymbols(getDecimalFormatSymbols(formatHolder));
		return nFormat;
	}
	
	/**
	 * Create a decimal format formatter that can be used to format numbers
	 * based on a particular mask.
	 */
	private static NumberFormat createNumberFormatter(String omsMask, NumericFormatHolder formatHolder) {

		// convert the OMS numerical mask into a Java numerical mask
		String javaMask = convertOMSMask(omsMask);

		// create the number formatter
		NumberFormat nFormat = NumberFormat.getNumberInstance(formatHolder.getLocale());
		((DecimalFormat) nFormat).applyPattern(javaMask);

		return nFormat;
	}
	
	/**
	 * Convert the OMS numerical mask to an equivalent mask for the java decimal
	 * formatter used by this class. The most of the time, the masks are the
	 * same, but in some case we need to modify the mask slightly to make the
	 * java mask behave like the OMS mask. In particular, we deal with ".9" mask
	 * the same way as "0.9" and a trailing comma like in "9999," is turned
	 * into a grouping comma like "9,999".
	 */
	private static String convertOMSMask(String omsMask) {
		// get java number mask with 0 inserted before the decimal point when
		// necessary
		// (ie. mask starts with a '.')
		String javaMask = omsMask.replace('9', '#');
		int dotIndex = javaMask.indexOf('.');
		if (dotIndex >= 2) {
			String begin = javaMask.substring(0, dotIndex - 1);
			String end = javaMask.substring(dotIndex, javaMask.length());
			javaMask = begin + '0' + end;
		} else if (dotIndex >= 0) {
			javaMask = "0" + javaMask.substring(dotIndex, javaMask.length());
		}

		// if the last character is a comma, remove it.
		if (javaMask.lastIndexOf(',') == javaMask.length() - 1) {
			javaMask = javaMask.substring(0, javaMask.length() - 1);

			// if there isn't another comma in the mask, we need to insert
			// a comma in the correct place.
			if (javaMask.indexOf(',') < 0) {
				dotIndex = javaMask.indexOf('.');
				if (dotIndex > 0 && javaMask.substring(0, dotIndex).length() > 3) {
					// insert a comma
					javaMask = javaMask.substring(0, dotIndex - 3) + ',' + javaMask.substring(dotIndex - 3, javaMask.length());
				} else if (dotIndex < 0 && javaMask.length() > 3) {
					// insert a comma
					javaMask = javaMask.substring(0, javaMask.length() - 3) + ',' + javaMask.substring(javaMask.length() - 3, javaMask.length());
				}
			}
		}

		// add negative formatting.
		javaMask += ";-" + javaMask;

		return javaMask;
	}

	
	/**
	 * Applies a mask containing numeric characters to a string that is assumed
	 * to be a number (possibly with a decimal seperator).
	 */
	private static String applyNumericMask(String sNumber, String omsMask, boolean isPositive, DecimalFormat nFormat, NumericFormatHolder formatHolder) {
		String result = null;
		String prefix = null;
		String suffix = null;

		// get prefix, suffix, number.
		if (isPositive) {
			prefix = nFormat.getPositivePrefix();
			suffix = nFormat.getPositiveSuffix();
		} else {
			prefix = nFormat.getNegativePrefix();
			suffix = nFormat.getNegativeSuffix();
		}

		String number = stripPrefixSuffix(sNumber, prefix, suffix);

		char decimal = getLocaleDecimal(formatHolder);
		// The last separator is used, so grouping characters in the integer part are not mistaken
		// for the decimal point.
		int decimalPos = number.lastIndexOf(decimal);
		if (decimalPos < 0) {
			// no decimal, so just apply numeric mask.
			result = applyNumericMask(number, omsMask);
		} else {
			// split number into left and right parts based on decimal
			// point.
			String leftNum = number.substring(0, decimalPos);
			String rightNum = number.substring(decimalPos + 1, number.length());

			// get left and right masks...
			int maskDecimalPos = omsMask.lastIndexOf('.');
			// Assumes the mask has a '.' whenever the number does; with maskDecimalPos at -1 this
			// substring would throw.
			String leftMask = omsMask.substring(0, maskDecimalPos);
			String rightMask = omsMask.substring(maskDecimalPos + 1, omsMask.length());

			// reverse right number & mask, so we can start at
			// most significant values.
			rightNum = new StringBuffer(rightNum).reverse().toString();
			rightMask = new StringBuffer(rightMask).reverse().toString();

			// start with left side.
			result = applyNumericMask(leftNum, leftMask) + decimal;

			// add in right side. don't forget to reverse again!!!
			result = result + new StringBuffer(applyNumericMask(rightNum, rightMask)).reverse().toString();
		}

		// add prefix, suffix
		return prefix + result + suffix;
	}
	
	/**
	 * Applies a mask containing numeric characters to a string that is assumed
	 * to contain only digits, working from the right. Excess values in number
	 * are trimmed. Unused numeric positions in the mask are dropped, while
	 * other mask characters are kept as is.
	 */
	private static String applyNumericMask(String number, String mask) {
		// Uses reference comparison, so only the interned literal "" takes this shortcut; other
		// empty strings fall through to the loop, which also returns "".
		if (number == "") {
			return "";
		}

		// loop through the mask, adding one number each time
		StringBuffer result = new StringBuffer(mask.length());
		int numPos = number.length() - 1;
		int maskPos = mask.length() - 1;
		// Fills from the right; each numeric mask position takes one character, so any surplus
		// leading characters of the number are dropped.
		while (maskPos >= 0 && numPos >= 0) {
			char maskChar = mask.charAt(maskPos);
			if (maskChar == '9' || maskChar == '0' || maskChar == '.' || maskChar == ',') {
				// add each actual digit to the number text
				result.insert(0, number.charAt(numPos));
				numPos--;
				maskPos--;
			} else {
				// this is just a regular character, so put in directly
				result.insert(0, mask.charAt(maskPos));
				maskPos--;
			}
		}

		// the number ran out before the mask;
		// insert the remaining regular mask characters
		while (maskPos >= 0) {
			char maskChar = mask.charAt(maskPos);
			if (maskChar == '9' || maskChar == '0' || maskChar == '.' || maskChar == ',') {
				// We do not add... number is smaller !
				maskPos--;
			} else {
				// this is just a regular character, so put in directly
				result.insert(0, mask.charAt(maskPos));
				maskPos--;
			}
		}
		return result.toString();
	}

	
	/**
	 * Helper method to make sure we have the leading and trailing (if any)
	 * characters out the way before we start playing with the string.
	 */
	private static String stripPrefixSuffix(String num, String pre, String suf) {
		// Assumes num starts with pre and ends with suf; a shorter string throws
		// StringIndexOutOfBoundsException.
		num = num.substring(pre.length(), num.length());
		num = num.substring(0, num.length() - suf.length());
		return num;
	}
	
	/**
	 * Returns the current locale decimal mark.
	 */
	private static char getLocaleDecimal(NumericFormatHolder formatHolder) {
		DecimalFormatSymbols symbols = getDecimalFormatSymbols(formatHolder);	    
		return symbols.getDecimalSeparator();
	}
	
	/**
	 * Rounds a number to the given decimal places.
	 */
	private static double roundTo(double num, int decimalPlace) {
		// get power of ten as a double.
		double multiplier = Math.pow(10, decimalPlace);

		// multiply up, round, divide down.
		num *= multiplier;
		long rounded = Math.round(num);
		return rounded / multiplier;
	}
	
	/**
	 * Gets the correct number format instance for checking the maximum value of
	 * a number format.
	 */
	private static NumberFormat getMaxDigitCalc() {
		// Masks always use '.' and ',', so the US locale reads them regardless of the user's
		// locale.
		return NumberFormat.getNumberInstance(Locale.US);
	}


}
