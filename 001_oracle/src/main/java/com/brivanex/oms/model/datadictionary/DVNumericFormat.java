/*
 * Formats and parses numeric data values against masks in which '9' and '0' are digit places, '.'
 * and ',' are the decimal point and grouping mark, and any other character is a literal. To
 * format, the mask is cut down to its numeric part and turned into a cached DecimalFormat pattern.
 * The number is range-checked against that mask and rounded to its fraction places, then
 * formatted, and the mask's literals are laid back around the digits from the right. To parse,
 * locale text has its sign affixes and mask literals removed and is parsed strictly in the locale.
 * It then goes through the same masking step as a check, and the result is reduced to digits,
 * minus and decimal before it is stored. Masks are always read as US numbers through maxDigitCalc,
 * user text through localeNumberParser, and the symbols field is pushed onto every cached
 * formatter.
 */
package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.util.I18NResources;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Hashtable;
import java.util.Locale;

public class DVNumericFormat extends DataFormat {
    /**
     * US-locale reader for masks, so that '.' and ',' in a mask are always decimal and grouping
     * and its digit count gives an upper bound whatever the user's locale.
     */
    private NumberFormat maxDigitCalc = null;
    /**
     * Cache from a full mask to its numeric-only form, filled on first use by getNumericOnlyMask.
     */
    private Hashtable numericMaskMappings = null;
    /**
     * Locale parser for user text; it also formats unmasked values and supplies the sign prefixes
     * and suffixes that stripCharacters removes.
     */
    private NumberFormat localeNumberParser = null;
    /**
     * Cache from a numeric-only mask to its DecimalFormat; each fetch reapplies the current
     * symbols.
     */
    private Hashtable numberFormatters = null;
    private Locale locale = null;
    private NumberFormat currencyFormatter = null;
    /**
     * Locale separators with the currency symbol replaced; they are set on the currency formatter
     * and on every number formatter handed out.
     */
    private DecimalFormatSymbols symbols = null;
    private Hashtable omsnumberformatters = null;
    /**
     * Locale sign affixes, left null until their getter first reads them from localeNumberParser.
     */
    private String localeNegPrefix = null;
    private String localeNegSuffix = null;
    private String localePosPrefix = null;
    private String localePosSuffix = null;

    public DVNumericFormat(Locale locale) {
        this.locale = locale;
        maxDigitCalc = NumberFormat.getNumberInstance(Locale.US);
        numericMaskMappings = new Hashtable(3);
        localeNumberParser = NumberFormat.getNumberInstance(locale);
        numberFormatters = new Hashtable(5);
        // The currency instance keeps only its DecimalFormat type; its symbols and pattern are
        // replaced below with locale values from I18NResources.
        currencyFormatter = NumberFormat.getCurrencyInstance();
        symbols = new DecimalFormatSymbols(locale);
        symbols.setCurrencySymbol(I18NResources.getCurrencySymbol(locale));
        ((DecimalFormat) currencyFormatter).setDecimalFormatSymbols(symbols);
        ((DecimalFormat) currencyFormatter).applyPattern(I18NResources.getCurrencyFormat(locale));
        omsnumberformatters = new Hashtable(5);
    }

    public NumberFormat getMaxDigitCalc() {
        return maxDigitCalc;
    }

    public NumberFormat getCurrencyFormatter() {
        return currencyFormatter;
    }

    public String getCurrencyMask() {
        return ((DecimalFormat) currencyFormatter).toPattern();
    }

    private void setDecimalFormatSymbols(DecimalFormatSymbols symbols) {
        this.symbols = symbols;
        ((DecimalFormat) currencyFormatter).setDecimalFormatSymbols(symbols);
    }

    public Hashtable getOMSNumberFormatters() {
        return omsnumberformatters;
    }

    private char getLocaleDecimal() {
        DecimalFormatSymbols symbols = getDecimalFormatSymbols();
        return symbols.getDecimalSeparator();
    }

    private DecimalFormatSymbols getDecimalFormatSymbols() {
        return symbols;
    }

    String localeNumberFormat(double d) {
        return localeNumberParser.format(d);
    }

    public String getLocaleString() {
        return locale.toString();
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * NumberFormat.parse(String) reads the longest leading number, so "12abc" gives 12; only text
     * with no leading number fails, and that prints the trace and returns null.
     */
    public Number convertFromUSNumber(String number) {
        Number num = null;
        try {
            num = maxDigitCalc.parse(number);
            return num;
        } catch (ParseException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Takes US-formatted text; a failed parse and a failed masking both end in badParseReturn().
     */
    protected String maskNumeric(String theNumber, String theMask) {
        Number num = convertFromUSNumber(theNumber);
        if (num == null) return badParseReturn();
        String retVal = convertToMaskedNumber(num, theMask);
        if (retVal == null) retVal = badParseReturn();
        return retVal;
    }

    protected String convertToLocaleNumber(Number num) {
        try {
            return localeNumberParser.format(num);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps only the characters a DecimalFormat pattern can use, in order; e.g. "R99.99" gives
     * "99.99".
     */
    private String createNumericOnlyMask(String omsMask) {
        char theChar;
        StringBuffer result = new StringBuffer();
        for ( int i = 0; i < omsMask.length(); i++ ) {
            theChar = omsMask.charAt( i );
            if ( theChar == '9' || theChar == '0' || theChar == '.' || theChar == ',' ) {
                result.append( theChar );
            }
        }

        return result.toString();
    }

    /**
     * Memoized per mask, so the character scan runs once for each distinct mask string.
     */
    protected String getNumericOnlyMask(String omsMask) {
        String numericOnlyMask = (String) numericMaskMappings.get(omsMask);
        if (numericOnlyMask == null) {
            numericOnlyMask = createNumericOnlyMask(omsMask);
            numericMaskMappings.put(omsMask, numericOnlyMask);
        }
        return numericOnlyMask;
    }

    /**
     * The formatter is cached, but setDecimalFormatSymbols is called on each fetch so that every
     * formatter in the cache carries the current symbols field.
     */
    private NumberFormat getNumberFormatter(String omsMask) {
        NumberFormat nFormat = (NumberFormat) numberFormatters.get(omsMask);
        if (nFormat == null) {
            nFormat = createNumberFormatter(omsMask);
            numberFormatters.put(omsMask, nFormat);
        }
        ((DecimalFormat) nFormat).setDecimalFormatSymbols(getDecimalFormatSymbols());
        return nFormat;
    }

    private NumberFormat createNumberFormatter(String omsMask) {
        String javaMask = convertOMSMask(omsMask);
        // Do not get the currency instance because this mask is only for numbers.
        NumberFormat nFormat = NumberFormat.getNumberInstance(locale);
        ((DecimalFormat) nFormat).applyPattern(javaMask);
        return nFormat;
    }

    /**
     * Turns a numeric-only mask into a pattern with a negative subpattern; e.g. "99,999.99"
     * becomes "##,##0.##;-##,##0.##" and "9.99" becomes "0.##;-0.##".
     */
    protected String convertOMSMask(String omsMask) {
        String begin = null;
        String end = null;
        String javaMask = omsMask.replace('9', '#');
        int dotIndex = javaMask.indexOf('.');
        // The place just before the point becomes '0', so a value below one still shows a leading
        // zero; with the point at index 0 or 1, everything before it is replaced by a single "0".
        if (dotIndex >= 2) {
            begin = javaMask.substring(0, dotIndex - 1);
            end = javaMask.substring(dotIndex, javaMask.length());
            javaMask = begin + "0" + end;
        } else if (dotIndex >= 0) {
            javaMask = "0" + javaMask.substring(dotIndex, javaMask.length());
        }
        // When there is no comma at all, lastIndexOf gives -1, which only equals length - 1 for an
        // empty mask. A last comma that is the only one is dropped and re-inserted three places
        // left of the point or end; e.g. "#####," becomes "##,###".
        if (javaMask.lastIndexOf(',') == javaMask.length() - 1) {
            javaMask = javaMask.substring(0, javaMask.length() - 1);
            if (javaMask.indexOf(',') < 0) { // A trailing comma becomes a grouping separator three digits from the right.
                dotIndex = javaMask.indexOf('.');
                if (dotIndex > 0 && javaMask.substring(0, dotIndex).length() > 3) {
                    javaMask = javaMask.substring(0, dotIndex - 3) + "," + javaMask.substring(dotIndex - 3, javaMask.length());
                } else if (dotIndex < 0 && javaMask.length() > 3) {
                    javaMask = javaMask.substring(0, javaMask.length() - 3) + "," + javaMask.substring(javaMask.length() - 3, javaMask.length());
                }
            }
        }
        // The negative subpattern is the positive one with a '-' in front; applyNumericMask
        // depends on this prefix to cut the sign off before laying in literals.
        javaMask = javaMask + ";-" + javaMask;
        return javaMask;
    }

    /**
     * Scales, rounds with Math.round and scales back; e.g. 34.1256 at 2 places is 3412.56, then
     * 3413, then 34.13. Ties go toward positive infinity, so -0.125 becomes -12.5, then -12, then
     * -0.12.
     */
    protected double roundTo(double num, int decimalPlace) {
    	double multiplier = Math.pow(10.0, decimalPlace);
    	num *= multiplier;
		long rounded = Math.round( num );
		return ( (double)rounded ) / multiplier;
    }

    protected String convertToMaskedNumber(Number num, String mask) {
        String sNumber = null;
        double number;
        double maxNumber;
        if (num != null) {
            String numericOnlyMask = getNumericOnlyMask(mask);
            try {
                NumberFormat formatter = getNumberFormatter(numericOnlyMask);
                // The upper bound is the integer part of the numeric mask read as a US number plus
                // one, e.g. "99.99" gives 100; values at or beyond it in either sign fail.
                maxNumber = Math.floor(maxDigitCalc.parse(numericOnlyMask).doubleValue()) + 1;
                number = num.doubleValue();
                // A value already out of range is rejected before rounding.
                if (number >= maxNumber || number <= -maxNumber) return badParseReturn();
                number = roundTo( number, formatter.getMaximumFractionDigits() );
                // Checked again because rounding can carry a value past the bound; e.g. 99.996
                // with mask "99.99" rounds to 100.0, which reaches maxNumber 100.
                if (number >= maxNumber || number <= -maxNumber) return badParseReturn();
                sNumber = formatter.format( number );
                // A mask with no literals, such as "9,999" for 1222, returns the formatter output
                // "1,222" directly.
                if (numericOnlyMask.equals(mask)) return sNumber;
                return applyNumericMask(sNumber, mask, number >= 0, (DecimalFormat) formatter);
            } catch (NumberFormatException ex) {
                return num.toString();
            } catch (ParseException ex) {
                return num.toString();
            }
        }
        return badParseReturn();
    }

    /**
     * Cuts the formatter's sign affixes off, fits the integer and fraction digits into the mask
     * parts on either side of its last '.', and adds the affixes back.
     */
    private String applyNumericMask(String sNumber, String omsMask, boolean isPositive, DecimalFormat formatter) {
        String number;
        String result = null;
        String prefix = null;
        String suffix = null;
        if (isPositive) {
            prefix = formatter.getPositivePrefix();
            suffix = formatter.getPositiveSuffix();
        } else {
            prefix = formatter.getNegativePrefix();
            suffix = formatter.getNegativeSuffix();
        }
        number = stripPrefixSuffix(sNumber, prefix, suffix);

        char decimal = getLocaleDecimal();
        String leftNum = null;
        String rightNum = null;
        String leftMask = null;
        String rightMask = null;
        int maskDecimalPos = -1;
        // The decimal is searched with the locale character, because the formatter was given the
        // symbols field.
        int decimalPos = number.lastIndexOf(decimal);
        if (decimalPos < 0) {
        	result = _applyNumericMask( number, omsMask );
        } else {
            leftNum = number.substring(0, decimalPos);
            rightNum = number.substring(decimalPos + 1, number.length());
            maskDecimalPos = omsMask.lastIndexOf('.');
            leftMask = omsMask.substring(0, maskDecimalPos);
            rightMask = omsMask.substring(maskDecimalPos + 1, omsMask.length());
            // _applyNumericMask aligns from the right, so the fraction and its mask are reversed
            // to align from the point instead. E.g. 12.5 with "99.99%": rightNum "5" against "%99"
            // gives "%5", which reverses to "5%", for "12.5%" in all.
            rightNum = new StringBuffer(rightNum).reverse().toString();
            rightMask = new StringBuffer(rightMask).reverse().toString();
            result = _applyNumericMask( leftNum, leftMask ) + decimal;
            result += new StringBuffer( _applyNumericMask( rightNum, rightMask ) ).reverse().toString();
        }
        return prefix + result + suffix;
    }

    /**
     * Walks mask and number from the right, placing one number character for each '9', '0', '.' or
     * ',' and copying literals as they are. For "12" with "R999" it gives "R12".
     */
    private String _applyNumericMask( String number, String mask ) {
    	if ( number == "" ) return "";
    	StringBuffer result = new StringBuffer( mask.length() );
    	int numPos = number.length() - 1;
    	int maskPos = mask.length() - 1;
    	// A ',' place also takes one character, so grouping marks in the formatted number fall on
    	// the mask's commas.
    	while ( maskPos >= 0 && numPos >= 0 ) {
    		char maskChar = mask.charAt( maskPos );
    	    if ( ( maskChar != '9' && maskChar != '0' && maskChar != '.' && maskChar != ',' ) ) {
                result.insert( 0, mask.charAt(maskPos) );
                maskPos--;
    		} else {
    			result.insert( 0, number.charAt( numPos ) );
    			numPos--;
    			maskPos--;
    		}
        }
    	// When the digits run out, the placeholders left are dropped and literals are kept, so
    	// leading literals such as 'R' survive in short numbers.
    	while ( maskPos >= 0 ) {
    	    char maskChar = mask.charAt( maskPos );
            if ( ( maskChar != '9' && maskChar != '0' && maskChar != '.' && maskChar != ',' ) ) {
    				result.insert( 0, mask.charAt( maskPos ) );
    				maskPos--;
    		} else {
    		    maskPos--;
    		}
        }
        return result.toString();
    }

    /**
     * Cuts by length only; it assumes num really begins with pre and ends with suf.
     */
    private String stripPrefixSuffix(String num, String pre, String suf) {
        num = num.substring(pre.length(), num.length());
        num = num.substring(0, num.length() - suf.length());
        return num;
    }

    @Override
    public String format(DataValue dataValue) {
        // A null value formats to an empty string.
        String val = "";
        if (!dataValue.isNull()) {
            // Fixed-header types ignore any mask and print the plain long digits.
            if (dataValue.getDataType() instanceof FixedHeaderDataType) {
                val = Long.toString(((DVNumeric) dataValue).getLong());
            } else {
                DVNumeric numeric = (DVNumeric) dataValue;
                Double value = new Double(numeric.getDouble());
                // Masked values go through range check, rounding and literals; unmasked ones use
                // plain locale formatting.
                String mask = ((numeric).getDataType()).getMask();
                if (mask != null && !mask.equals("")) { // with mask
                    val = convertToMaskedNumber(value, mask);
                } else { // no mask
                    val = convertToLocaleNumber(value);
                }
            }
        }
        return val;
    }

    @Override
    public DataValue parse(String text, java.text.ParsePosition parsePosition) {
        throw new UnsupportedOperationException("This method should not be called.");
    }

    /**
     * Parses a leading locale number and returns its Number.toString. A whole number gives a Long
     * form such as "1222", a fraction a Double form such as "34.12345"; if nothing parses,
     * badParseReturn() is returned.
     */
    public String parseNum(String strNum) {
        Number num = null;
        try {
            num = localeNumberParser.parse(strNum);
        } catch (java.text.ParseException ex) {
            return badParseReturn();
        }
        return num.toString();
    }

    @Override
    public DataValue parse(String text, DataType dataType) {
        // text is in local format.
        // convert the local text to java number format
        // create a new DVNumeric
        DataValue dv = null;
        char myChar;
        String maskedNumeric = "";
        StringBuffer newText = new StringBuffer();
        String mask = dataType.getMask();

        if (mask != null && !mask.equals("")) {
            // Minus sign and decimal come from the parser's locale, the same locale used to build
            // validText.
            char negativeSymbol = ((DecimalFormat) localeNumberParser).getDecimalFormatSymbols().getMinusSign();
            char decimalSymbol = ((DecimalFormat) localeNumberParser).getDecimalFormatSymbols().getDecimalSeparator();

            // validText is the value re-rendered through the mask; null means the input had a
            // literal the mask lacks or did not fully parse.
            String validText = localeNumberToNumber(text, mask);
            if (validText == null) {
                throw new InvalidDataValue("Invalid Numeric Value: " + text + " to mask: " + mask);
            }
            // Keeps only digits, minus and decimal, so grouping marks and mask literals drop out;
            // e.g. "R12" becomes "12" and "-2,832.23" becomes "-2832.23".
            for (int i = 0; i < validText.length(); i++) {
                myChar = validText.charAt(i);
                if (Character.isDigit(myChar) || myChar == negativeSymbol || myChar == decimalSymbol) {
                    newText.append(myChar);
                }
            }
            // The stored text is Number.toString of the rounded, masked value, e.g. "34.12" for
            // input "34.12345" with mask "99.00".
            maskedNumeric = parseNum(newText.toString());
            if (!maskedNumeric.equals("")) {
                dv = new DVNumeric(dataType, maskedNumeric);
            } else {
                throw new InvalidDataValue("Invalid Numeric Value: " + text + " to mask: " + mask);
            }
        } else {
            // Without a mask the whole text must be a locale number; "13?" stops before '?', so it
            // is rejected here.
            Number n = convertFromLocaleNumber(text);
            if (n == null) {
                throw new InvalidDataValue("Invalid Numeric Value: " + text);
            }
            maskedNumeric = parseNum(text);
            if (!maskedNumeric.equals("")) {

                // Whole values lose the ".0" that a Double string would carry.
                maskedNumeric = formatDoubleNoMask(maskedNumeric);
                dv = new DVNumeric(dataType, maskedNumeric);
            } else {
                throw new InvalidDataValue("Invalid Numeric Value: " + text);
            }
        }
        return dv;
    }

    /**
     * E.g. "12.0" gives 12.0, whose fraction is 0, so "12" is returned; "34.5" keeps its Double
     * form "34.5".
     */
    private String formatDoubleNoMask(String maskedNumeric) {
        double d = Double.parseDouble(maskedNumeric);
        long integerPart = (long) d;
        double fractionPart = d - integerPart;
        if (fractionPart == 0) {
            return String.valueOf(Math.round(d));
        } else {
            return String.valueOf(d);
        }
    }

    /**
     * Strict parse: a result is returned only if the parser consumed the whole string; any
     * exception, such as from null input, also gives null.
     */
    public Number convertFromLocaleNumber(String number) {
        Number num = null;
        java.text.ParsePosition pos = new java.text.ParsePosition(0);
        try {
            num = localeNumberParser.parse(number, pos);
        } catch (java.lang.Exception e) {
            return null;
        }
        if (pos.getIndex() < number.length()) return null;
        return num;
    }

    /**
     * Checks masked input by stripping sign affixes and permitted literals, parsing the rest
     * strictly and rendering it through the mask; a null return means the text does not fit.
     */
    private String localeNumberToNumber(String number, String mask) {
        // When the whole text parses in the locale and its plain form reparses to the same value,
        // that form replaces the input, so any later masking works on e.g. "1234.5" rather than
        // "1,234.50".
        String varParsedNum = parseNum(number);
        Number fullNum = convertFromLocaleNumber(number);
        if (!varParsedNum.equals(null) && !varParsedNum.equals("") && fullNum != null
                && fullNum.equals(convertFromLocaleNumber(varParsedNum))) {
            number = varParsedNum;
        }
        // When the mask allows a literal such as 'R', it is removed here, and the sign affixes are
        // kept.
        String numericOnly = stripCharacters(number, mask);
        char groupingSeparator = getLocaleGroupingSeparator();
        // When the locale groups with a space character, all space characters are removed before
        // the strict parse.
        if (Character.isSpaceChar(groupingSeparator)) numericOnly = stripSpaces(numericOnly);
        if (numericOnly == null) return null;
        Number num = convertFromLocaleNumber(numericOnly);
        if (num == null) return null;
        // Re-masking enforces the mask's range and rounding and gives the literal-bearing text
        // that parse then filters.
        String retVal = convertToMaskedNumber(num, mask);
        if (retVal == null) return null;
        return retVal;
    }

    /**
     * Removes the sign affixes, keeps digits, decimal and grouping, and lets any other character
     * through only if the mask holds it at or after the last match. Literals must therefore follow
     * the mask's order, each mask character being used at most once; e.g. "RR12" with "R999" fails
     * on the second 'R'.
     */
    private String stripCharacters(String number, String mask) {

        char chr;
        StringBuffer buff = new StringBuffer(mask.length());
        char decimal = getLocaleDecimal();
        char separator = getLocaleGroupingSeparator();
        String posSuffix = getLocalePositiveSuffix();
        String posPrefix = getLocalePositivePrefix();
        String negSuffix = getLocaleNegativeSuffix();
        String negPrefix = getLocaleNegativePrefix();
        String suffix = "";
        String prefix = "";

        // The negative prefix is checked first: when the positive prefix is empty, startsWith
        // would match it on every input, so a '-' would never be taken as a sign.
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
        int maskPos = 0;
        int index;
        for (int i = 0; i < number.length(); i++) {
            chr = number.charAt(i);
            if (Character.isDigit(chr) || chr == decimal || chr == separator) {
                buff.append(chr);
            } else {
                // remove extra characters if they are included
                // in the mask
                if (maskPos >= mask.length()) return null;
                index = mask.indexOf(String.valueOf(chr), maskPos);
                if (index < 0) return null;
                maskPos = index + 1;
            }
        }
        // Sign affixes are put back so that the strict locale parse still sees the sign.
        buff.append(suffix);
        return prefix + buff.toString();
    }

    protected char getLocaleGroupingSeparator() {
        DecimalFormatSymbols symbols = getDecimalFormatSymbols();
        return symbols.getGroupingSeparator();
    }

    /**
     * Drops every Unicode space character, and passes null through.
     */
    protected String stripSpaces(String number) {
        if (number == null) return null;
        StringBuffer result = new StringBuffer();
        int length = number.length();
        for (int i = 0; i < length; i++) {
            char c = number.charAt(i);
            if (!Character.isSpaceChar(c)) result.append(c);
        }
        return result.toString();
    }

    /**
     * Each sign-affix getter reads the affix from localeNumberParser on first call and keeps it
     * after that.
     */
    public String getLocaleNegativePrefix() {
        if (localeNegPrefix == null) {
            localeNegPrefix = ((DecimalFormat) localeNumberParser).getNegativePrefix();
        }
        return localeNegPrefix;
    }

    public String getLocaleNegativeSuffix() {
        if (localeNegSuffix == null) {
            localeNegSuffix = ((DecimalFormat) localeNumberParser).getNegativeSuffix();
        }
        return localeNegSuffix;
    }

    public String getLocalePositivePrefix() {
        if (localePosPrefix == null) {
            localePosPrefix = ((DecimalFormat) localeNumberParser).getPositivePrefix();
        }

        return localePosPrefix;
    }

    public String getLocalePositiveSuffix() {
        if (localePosSuffix == null) {
            localePosSuffix = ((DecimalFormat) localeNumberParser).getPositiveSuffix();
        }
        return localePosSuffix;
    }

    	/**
    	 * Demonstration runs on US locale: "-2832.230" with "99,999.99" is stored as "-2832.23",
    	 * "34.12345" with "99.00" as "34.12", and "12" with "R999" is shown as "R12". "1?" and
    	 * "1c" fail in stripCharacters, and "13?" with no mask fails the strict parse; each of
    	 * these throws and is caught below.
    	 */
    	public static void main(String[] args) {
    		String mask = "99,999.99";
    		String value = "-2832.230";
    		BaseDataType bdt = new BaseDataType(10000L, "blah", "numeric", "nobusiness", 5, "no", mask, 1L, "omsAny", "urn:com:metasolv:oms:xmlapi:1", "", false);
    		DVNumericFormat nf = new DVNumericFormat(Locale.US);
    		DVNumeric num = (DVNumeric) nf.parse(value, bdt);
    		if (num == null) {
    			System.out.println("Not successful");
    		} else {
    			System.out.println("[value = " + value + " ]  " + " [ mask = " + mask + " ] " + " [ masked value  = " + nf.format(num, new StringBuffer(), new FieldPosition(0)) + " ] ");
    		}


    		mask = "9999";
    		value = "1234";
    		bdt = new BaseDataType(10000L, "blah", "numeric", "nobusiness", 5, "no", mask, 1L, "omsAny", "urn:com:metasolv:oms:xmlapi:1", "", false);
    		nf = new DVNumericFormat(Locale.US);
    		num = (DVNumeric) nf.parse(value, bdt);
    		if (num == null) {
    			System.out.println("Not successful");
    		} else {
    			System.out.println("[value = " + value + " ]  " + " [ mask = " + mask + " ] " + " [ masked value  = " + nf.format(num, new StringBuffer(), new FieldPosition(0)) + " ] ");
    		}


    		mask = "9999";
    		value = "12";
    		bdt = new BaseDataType(10000L, "blah", "numeric", "nobusiness", 5, "no", mask, 1L, "omsAny", "urn:com:metasolv:oms:xmlapi:1", "", false);
    		nf = new DVNumericFormat(Locale.US);
    		num = (DVNumeric) nf.parse(value, bdt);
    		if (num == null) {
    			System.out.println("Not successful");
    		} else {
    			System.out.println("[value = " + value + " ]  " + " [ mask = " + mask + " ] " + " [ masked value  = " + nf.format(num, new StringBuffer(), new FieldPosition(0)) + " ] ");
    		}



    		mask = "99.00";
    		value = "34.12345";
    		bdt = new BaseDataType(10000L, "blah", "numeric", "nobusiness", 5, "no", mask, 1L, "omsAny", "urn:com:metasolv:oms:xmlapi:1", "", false);
    		nf = new DVNumericFormat(Locale.US);
    		num = (DVNumeric) nf.parse(value, bdt);
    		if (num == null) {
    			System.out.println("Not successful");
    		} else {
    			System.out.println("[value = " + value + " ]  " + " [ mask = " + mask + " ] " + " [ masked value  = " + nf.format(num, new StringBuffer(), new FieldPosition(0)) + " ] ");
    		}


    		mask = "99.00";
    		value = "34.1256";
    		bdt = new BaseDataType(10000L, "blah", "numeric", "nobusiness", 5, "no", mask, 1L, "omsAny", "urn:com:metasolv:oms:xmlapi:1", "", false);
    		nf = new DVNumericFormat(Locale.US);
    		num = (DVNumeric) nf.parse(value, bdt);
    		if (num == null) {
    			System.out.println("Not successful");
    		} else {
    			System.out.println("[value = " + value + " ]  " + " [ mask = " + mask + " ] " + " [ masked value  = " + nf.format(num, new StringBuffer(), new FieldPosition(0)) + " ] ");
    		}


    		// "1,222" fully reparses as 1222, so masking works on "1222", and the mask bound is
    		// 9999 + 1 = 10000.
    		mask = "9,999";
    		value = "1,222";
    		bdt = new BaseDataType(10000L, "blah", "numeric", "nobusiness", 5, "no", mask, 1L, "omsAny", "urn:com:metasolv:oms:xmlapi:1", "", false);
    		nf = new DVNumericFormat(Locale.US);
    		num = (DVNumeric) nf.parse(value, bdt);
    		if (num == null) {
    			System.out.println("Not successful");
    		} else {
    			System.out.println("[value = " + value + " ]  " + " [ mask = " + mask + " ] " + " [ masked value  = " + nf.format(num, new StringBuffer(), new FieldPosition(0)) + " ] ");
    		}

    		mask = "R999";
    		value = "12";
    		bdt = new BaseDataType(10000L, "blah", "numeric", "nobusiness", 5, "no", mask, 1L, "omsAny", "urn:com:metasolv:oms:xmlapi:1", "", false);
    		nf = new DVNumericFormat(Locale.US);
    		num = (DVNumeric) nf.parse(value, bdt);
    		if (num == null) {
    			System.out.println("Not successful");
    		} else {
    			System.out.println("[value = " + value + " ]  " + " [ mask = " + mask + " ] " + " [ masked value  = " + nf.format(num, new StringBuffer(), new FieldPosition(0)) + " ] ");
    		}






    		//Testing exception conditions
    		mask = "999";
    		value = "1?";
    		bdt = new BaseDataType(10000L, "blah", "numeric", "nobusiness", 5, "no", mask, 1L, "omsAny", "urn:com:metasolv:oms:xmlapi:1", "", false);
    		nf = new DVNumericFormat(Locale.US);
    		try {
    			num = (DVNumeric) nf.parse(value, bdt);
    			if (num == null) {
    				System.out.println("Not successful");
    			} else {
    				System.out.println("[value = " + value + " ]  " + " [ mask = " + mask + " ] " + " [ masked value  = " + nf.format(num, new StringBuffer(), new FieldPosition(0)) + " ] ");
    			}
    		} catch (Exception e) {
    			System.out.println(" Exception:: [value = " + value + " ]  " + " [ mask = " + mask + " ] ");
    		}





    		mask = "999";
    		value = "1c";
    		bdt = new BaseDataType(10000L, "blah", "numeric", "nobusiness", 5, "no", mask, 1L, "omsAny", "urn:com:metasolv:oms:xmlapi:1", "", false);
    		nf = new DVNumericFormat(Locale.US);
    		try {
    			num = (DVNumeric) nf.parse(value, bdt);
    			if (num == null) {
    				System.out.println("Not successful");
    			} else {
    				System.out.println("[value = " + value + " ]  " + " [ mask = " + mask + " ] " + " [ masked value  = " + nf.format(num, new StringBuffer(), new FieldPosition(0)) + " ] ");
    			}
    		} catch (Exception e) {
    			System.out.println(" Exception:: [value = " + value + " ]  " + " [ mask = " + mask + " ] ");
    		}



    		// A null mask takes the unmasked path of parse.
    		mask = null;
    		value = "13?";
    		bdt = new BaseDataType(10000L, "blah", "numeric", "nobusiness", 5, "no", mask, 1L, "omsAny", "urn:com:metasolv:oms:xmlapi:1", "", false);
    		nf = new DVNumericFormat(Locale.US);
    		try {
    			num = (DVNumeric) nf.parse(value, bdt);
    			if (num == null) {
    				System.out.println("Not successful");
    			} else {
    				System.out.println("[value = " + value + " ]  " + " [ mask = " + mask + " ] " + " [ masked value  = " + nf.format(num, new StringBuffer(), new FieldPosition(0)) + " ] ");
    			}
    		} catch (Exception e) {
    			System.out.println(" Exception:: [value = " + value + " ]  " + " [ mask = " + mask + " ] ");
    		}


    	}
}
