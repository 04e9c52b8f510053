package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.util.I18NResources;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Formats and parses numeric data values against OMS masks, where 9 and 0 are digit places, '.'
 * and ',' are the decimal point and grouping, and any other mask character is copied into the
 * output.
 */
public class DVNumericFormat extends DataFormat {
	private static final long serialVersionUID = -2493387887178986093L;
private NumberFormat maxDigitCalc = null;
 private Map<String, String> numericMaskMappings = null;
 private NumberFormat localeNumberParser = null;
 private Map<String, NumberFormat> numberFormatters = null;
 private Locale locale = null;
 private NumberFormat currencyFormatter = null;
 private DecimalFormatSymbols symbols = null;
 private Map<String, NumberFormat> omsnumberformatters = null;
 private String localeNegPrefix = null; 
 private String localeNegSuffix = null; 
 private String localePosPrefix = null; 
 private String localePosSuffix = null; 
 
 /**
  * Creates a new instance of DVNumericFormat
  */
 public DVNumericFormat (Locale locale) {
  
  super();
  this.locale = locale;
  
  // Masks are written with '.' as the decimal point and ',' as grouping, so mask text is always
  // read in the US locale, whatever the user's locale is.
  maxDigitCalc = NumberFormat.getNumberInstance (Locale.US);
  numericMaskMappings = new HashMap<>(3);
  localeNumberParser = NumberFormat.getNumberInstance (locale);
  numberFormatters = new HashMap<>(5);
  
  // The currency formatter gets this locale's symbols and its currency symbol and pattern from
  // I18NResources.
  currencyFormatter = NumberFormat.getCurrencyInstance();
  symbols = new DecimalFormatSymbols(locale); 
  symbols.setCurrencySymbol(I18NResources.getCurrencySymbol(locale));     
  ((DecimalFormat)currencyFormatter).setDecimalFormatSymbols(symbols);                      
  ((DecimalFormat)currencyFormatter).applyPattern( I18NResources.getCurrencyFormat(locale));     
  omsnumberformatters = new HashMap<>(5);
 }
 
 public NumberFormat getMaxDigitCalc (){
	 return maxDigitCalc;
 }
 public NumberFormat getCurrencyFormatter (){
	 return currencyFormatter;
 }
 
 public String getCurrencyMask(){
     
	 return ((DecimalFormat)currencyFormatter).toPattern();
 }
 
 public Map<String, NumberFormat> getOMSNumberFormatters (){
	 return omsnumberformatters;
 } 
 
 private char getLocaleDecimal(){
  
  DecimalFormatSymbols symbols = getDecimalFormatSymbols();   
  return symbols.getDecimalSeparator();
 }      

 private DecimalFormatSymbols getDecimalFormatSymbols(){
  return this.symbols;
 }
 
 String localeNumberFormat(double longVal) {
	 return localeNumberParser.format(longVal);
 }
 
 public String getLocaleString(){
	 return locale.toString();
 }
 
 public Locale getLocale(){
	 return locale;
 }
 
 /**
  * Reads a number written with US separators, such as a numeric-only mask. Returns null when the
  * text does not start with a number.
  */
 public Number convertFromUSNumber(String theNumber)
		{
		 Number retVal = null;
		 try
		 {
			 retVal = maxDigitCalc.parse (theNumber);
		 }
		 catch (ParseException ex)
		 {
			 ex.printStackTrace();
		     return null;
		 }
		 return retVal;		
		}
 
 /**
  * Returns badParseReturn() both when the text cannot be read and when the value does not fit the
  * mask.
  */
 protected String maskNumeric (String theNumber, String theMask) {
	 
	 Number num = convertFromUSNumber(theNumber);
	 
	 if(num == null){
	     return badParseReturn();
	 }
	 
	 String retVal = convertToMaskedNumber(num, theMask);
	 if ( retVal == null ){
	     retVal = badParseReturn();
	 }
	
	return retVal;
	
 }
 
 protected String convertToLocaleNumber( Number theValue )
 {
	 
	 String retVal;
	 try
	 {
	  retVal = localeNumberParser.format (theValue);
	 }
	 catch ( Exception ex )
	 {
		 return null;
	 }
	 return retVal;
 }
 
 /**
  * Keeps only the characters that take part in the number. For example, "R99,999.99" gives
  * "99,999.99".
  */
 private String createNumericOnlyMask (String omsMask)
 {
  StringBuffer result = new StringBuffer ();
  
  for ( int i = 0; i < omsMask.length (); i++ )
  {
   char theChar = omsMask.charAt (i);
   
   if ( theChar == '9' ||
        theChar == '0' ||
        theChar == '.' ||
        theChar == ',' )
    result.append (theChar);
  }
  
  return result.toString ();
 }
 
 /**
  * Results are kept per instance and keyed by the mask text, so each mask is reduced only once.
  */
 protected String getNumericOnlyMask (String omsMask)
 {  
  String numericOnlyMask = numericMaskMappings.get (omsMask);
  if ( numericOnlyMask == null )
  {
   numericOnlyMask = createNumericOnlyMask (omsMask);
   numericMaskMappings.put (omsMask, numericOnlyMask);
  }
  
  return numericOnlyMask;
 }
 
 private NumberFormat getNumberFormatter (String omsMask)
 {
  NumberFormat nFormat = numberFormatters.get (omsMask);
  
  if ( nFormat == null )
  {
   nFormat = createNumberFormatter (omsMask);
   numberFormatters.put (omsMask, nFormat);
  }
  
  ((DecimalFormat)nFormat).setDecimalFormatSymbols(getDecimalFormatSymbols());
  
  return nFormat;
 }

 private NumberFormat createNumberFormatter (String omsMask)
 {
  String javaMask = convertOMSMask (omsMask); 
  NumberFormat nFormat = NumberFormat.getNumberInstance (locale);
   
  ((DecimalFormat)nFormat).applyPattern(javaMask);

  return nFormat;
 }
 
    /**
     * Converts an OMS numeric mask into a Java mask.  This is done by replacing
     * all 9s with #s and adding a negative pattern.
     *
     * @param omsMask An OMS mask as defined in the database.
     */
 protected String convertOMSMask (String omsMask) {
  // Create a mask for positive values.
  String javaMask = omsMask.replace ('9', '#');
  //force a zero digit right before the decimal point
  int dotIndex = javaMask.indexOf('.');
  if(dotIndex >= 2)
  {
      String begin = javaMask.substring(0, dotIndex - 1);
   	  String end = javaMask.substring(dotIndex,javaMask.length());
   	  
   	  javaMask = begin + "0" + end;
   	  
  }else if(dotIndex >= 0)
  {
      javaMask = "0" + javaMask.substring(dotIndex, javaMask.length());
  }
  
  // A trailing comma asks for grouping. When the mask has no other comma, one is put three places
  // left of the point or the end. For example, "9999," becomes "#,###".
  if ( javaMask.lastIndexOf (',') == javaMask.length() -1 )
  {
      javaMask = javaMask.substring(0, javaMask.length() -1);

      if ( javaMask.indexOf (',') < 0){
          
          int decimalPos = javaMask.indexOf('.');
          
          if ( decimalPos > 0 && javaMask.substring(0, decimalPos).length() > 3 ){ 
         
              javaMask = javaMask.substring (0, decimalPos - 3) + "," +
                  javaMask.substring (decimalPos - 3, javaMask.length());
           
          }else if(decimalPos < 0 && javaMask.length() > 3){
              
              javaMask = javaMask.substring (0, javaMask.length() - 3 ) + "," +
              javaMask.substring (javaMask.length() - 3, javaMask.length());
              
          }
      }
  }
  
  // The explicit negative subpattern repeats the positive one after a minus, such as
  // "#0.00;-#0.00".
  javaMask += (";-" + javaMask);
  return javaMask;
 } 
 
 /**
  * This method is used to round the number to a certain number of decimal
  * places.  The least significant value will also be rounded to the nearest
  * value using the "round half-up" scheme that is common.  Ultimately, this
  * does not work as well as we would like because of some interesting issues
  * with binary fractions.  But it will work well enough.
  * 
  * Warning: possible loss of precision
  *
  * @param num The value that needs to be rounded.
  * @param decimalPlace The amount of decimal places that this value needs to
  *        be rounded to.
  */
 protected double roundTo (double num, int decimalPlace) {
  // This method works in the following manner:
  //
  // 1) Offset the decimal place so that the significant digit we're
  //    looking for is now just to the right of the decimal point.
  // 2) Round the number to that significant digit.
  // 3) Offset the number to put the decimal place back where we
  //    found it.
  //
  // All rounding is done using the round method, which uses the halfup
  // formula.

  long number = 0;
  // The value is scaled, rounded half up to a whole number and scaled back. For example, 34.1256
  // to 2 places gives 3412.56, then 3413, then 34.13.
  num *= Math.pow (10, decimalPlace);
  number = Math.round (num);
  return number / Math.pow (10, decimalPlace);
 }
 
 protected String convertToMaskedNumber (Number theValue, String mask)
  {
   if(theValue == null)
       return badParseReturn();
   
      String retVal;
   // The formatter and the maximum both come from the numeric-only mask. The full mask is used
   // only to put back the other characters.
   String numericOnlyMask = getNumericOnlyMask (mask); 
   try {
   
   NumberFormat nFormat = getNumberFormatter (numericOnlyMask);
   // The integer part of the largest value the mask holds, plus 1. For "99,999.99" this is
   // 99999 + 1 = 100000, and values at or beyond plus or minus that are rejected.
   double maxNumber = Math.floor (maxDigitCalc.parse (numericOnlyMask).doubleValue ()) + 1;
   
   double number = theValue.doubleValue ();
   if ( number >= maxNumber || number <= -maxNumber )
    return badParseReturn();
  
   //Round the number accordingly
   number = roundTo (number, nFormat.getMaximumFractionDigits () );
   // Checked again because rounding can push a value over the limit. With mask "99", 99.6 passes
   // the first check but rounds to 100, which equals the maximum.
   if ( number >= maxNumber || number <= -maxNumber )
    return badParseReturn();
   
   String sNumber = nFormat.format (number);
   
   // A mask with only digit and separator characters needs no second pass.
   if ( numericOnlyMask.equals (mask) )
    return sNumber;
   
   retVal = applyNumericMask (sNumber, mask, number >= 0,
       (DecimalFormat) nFormat);
  } catch (NumberFormatException ex){
   // If the mask cannot be read as a number, the raw value text is returned unmasked.
   retVal = theValue.toString();
  } catch ( ParseException ex ){
      retVal = theValue.toString();
   
  }
  
     return retVal;
  }
    
    /**
     * Places the digits of an already formatted number into the positions of
     * the OMS mask, keeping the mask's non-numeric characters.
     *
     * @param sNumber Number formatted with the numeric-only mask.
     * @param omsMask DataType mask as defined in the database.
     */
 private String applyNumericMask( String sNumber, String omsMask,
       boolean isPositive, DecimalFormat nFormat )
    {
     String result = null;
     String prefix = null;
     String suffix = null;
     if(isPositive)
     {
		 prefix = nFormat.getPositivePrefix();
		 suffix = nFormat.getPositiveSuffix();
     }
     else
     {
		 prefix = nFormat.getNegativePrefix();
		 suffix = nFormat.getNegativeSuffix();
     }
     
     String number = stripPrefixSuffix(sNumber,prefix, suffix);
      //for numeric mask without a decimal value
     char decimal = getLocaleDecimal();
     // Without a decimal separator, the digits are fitted into the whole mask from the right.
     int decimalPos = number.lastIndexOf(decimal);
  
      if ( decimalPos < 0 )
      {
	  	result = _applyNumericMask(number, omsMask);
      }
      else
      {   
                  
		 	String leftNum = number.substring (0, decimalPos);
		 	String rightNum = number.substring (decimalPos + 1, number.length ());
		 
		 	// The fraction digits and the fraction mask are both reversed so they are filled
		 	// outward from the decimal point, like the integer part, and the result is reversed
		 	// back.
		 	int maskDecimalPos = omsMask.lastIndexOf ('.');
		 	String leftMask = omsMask.substring (0, maskDecimalPos);
		 	String rightMask = omsMask.substring (maskDecimalPos + 1, omsMask.length ());
	 
		 	rightNum = new StringBuffer (rightNum).reverse ().toString ();
		 	rightMask = new StringBuffer (rightMask).reverse ().toString ();
			     		 	
		 	result = _applyNumericMask (leftNum, leftMask) + decimal;
	     
		 	result += new StringBuffer (_applyNumericMask (rightNum, rightMask)).
		     			reverse ().toString ();    	  
      }
      
      return (prefix + result + suffix);
 } 
 
 /**
  * Fills mask places from the right with digits from the right. Other mask characters are copied
  * in where they stand. Once the digits run out, the remaining digit places are dropped but other
  * characters are kept. For example, "12" with "R999" gives "R12".
  */
 private String _applyNumericMask( String number, String mask )
 {
  if ( number == "" ) 
   return "";     
  
  StringBuffer result = new StringBuffer (mask.length ());
  
  int numPos = number.length () - 1;
  int maskPos = mask.length () - 1;
  
  // Cycle through the two strings at the same rate.  Start at the decimal
  // point.   
  while ( maskPos >= 0 && numPos >= 0 )
  {   
   char maskChar = mask.charAt (maskPos);
   
   if ( maskChar == '9' ||
        maskChar == '0' ||
        maskChar == '.' ||
        maskChar == ',' )
   {
    // The character is part of the mask, so we insert the next digit
       result.insert (0, number.charAt (numPos));
       numPos--;
    maskPos--;
   }
   else {
    // We don't understand this character in the mask so let's just tack
                // it on the left side and continue.
    result.insert (0, mask.charAt (maskPos));
    maskPos--;
   }
  }
  
  // Extra digit places are dropped, so a mask with more places than the value pads nothing.
  while ( maskPos >= 0 )
  {
   // 9, 0, ., , are all part of the mask, so we need to skip them.  But,
   // if the next character is not in that set, then we append it, because 
   // it was probably entered by the user.
   
   char maskChar = mask.charAt (maskPos);
   
   if ( maskChar == '9' ||
        maskChar == '0' ||
        maskChar == '.' ||
        maskChar == ',' )
   {
    // This character is part of the mask, skip it.
    maskPos--;
   }
   else
   {
    // This character is not part of the mask, append it.
    result.insert (0, mask.charAt (maskPos));
    maskPos--;
   }
  }
  
  return result.toString ();
 }
    
  	/**
  	 * Assumes the text begins with pre and ends with suf, as nFormat produced it with the same
  	 * prefix and suffix.
  	 */
  	private String stripPrefixSuffix(String num,String pre, String suf) {
      num = num.substring(pre.length(), num.length());
      num = num.substring(0, num.length()- suf.length());    
      return num;
  }
 
 public String format (DataValue dataValue)
 {
  String val = "";
  if(! dataValue.isNull()){
      // Values whose type is FixedHeaderDataType are always shown as plain longs, whatever mask
      // their type has.
      if ( dataValue.getDataType() instanceof FixedHeaderDataType)
      {
           val = Long.toString(((DVNumeric) dataValue).getLong());      }
      else
           {
            
          DVNumeric theDVNum = (DVNumeric) dataValue;
          Double value = new Double(theDVNum.getDouble());
          String mask = theDVNum.getDataType().getMask();
    
          // A null or empty mask falls back to the locale's default number style.
          if ((mask != null) && !mask.equals(""))
           val = convertToMaskedNumber (value, mask);
          else
           val = convertToLocaleNumber (value);
         }       
  }

  return val; 
 }
 

 
 /**
  * Numeric text can only be read against a DataType, so the other parse overload must be used.
  */
 public DataValue parse (String text, ParsePosition parsePosition)
 {
	 //Numeric values are only parsed against a DataType.
	 throw new java.lang.UnsupportedOperationException(
	    "This method should not be called."); 
 }
 
 /**
  * Parses in this locale. Returns badParseReturn() on failure. Trailing text after a leading
  * number is ignored here.
  */
 public String parseNum(String strNum){
     
	 Number num = null;
 
	 try
	 {
	     num = localeNumberParser.parse(strNum);
	         
	 }
	 catch (ParseException ex)
	 {
	     return badParseReturn();
	 }
	 
	 return (num!=null?num.toString():"");
 }
 
 public DataValue parse (String text, DataType dataType)
 {
  String maskedNumeric = "";
  StringBuffer newText = new StringBuffer();
  String mask = dataType.getMask();
  if (mask != null && !mask.equals(""))
  {
   char negativeSymbol =
    ((DecimalFormat)localeNumberParser).getDecimalFormatSymbols().getMinusSign();
   char decimalSymbol = ((DecimalFormat)localeNumberParser).getDecimalFormatSymbols().getDecimalSeparator();
   // First checks that the text fits the mask and reformats it into masked form.
   String validText = localeNumberToNumber(text, mask);

   if (validText == null)
    throw new InvalidDataValue("Invalid Numeric Value: "+text+" to mask: "+mask);
   // Only digits, the minus sign and the decimal separator are kept, so grouping separators and
   // mask characters are removed before the final parse.
   for (int i=0; i<validText.length(); i++)
   {
    char character = validText.charAt (i);
    // Eliminate all unnecessary characters that the parse routine may blow up
    // on like space, single quote and the locale grouping separator.
    if (Character.isDigit(character) || character == negativeSymbol ||
        character == decimalSymbol)
    {
     newText.append (character);
    }
   }
   maskedNumeric = parseNum(newText.toString());
   if(!maskedNumeric.equals("")){
    return new DVNumeric(dataType, maskedNumeric);
   }else{
    throw new InvalidDataValue("Invalid Numeric Value: "+text+" to mask: "+mask);
   }  
   
  }else{
      String formatFriendly;
      // Java writes NaN as "NaN", but the locale parser expects its own NaN symbol, so that one
      // string is swapped before parsing.
      if (localeNumberParser instanceof DecimalFormat && String.valueOf(Double.NaN).equals(text)) {
          formatFriendly = ((DecimalFormat)localeNumberParser).getDecimalFormatSymbols().getNaN();
      } else {
          formatFriendly = text;
      }
        // Rejects the text unless the whole string is a number in this locale.
        if(convertFromLocaleNumber(formatFriendly) == null) {
            throw new InvalidDataValue("Invalid Numeric Value: "+text);
        } else {
            
            maskedNumeric = parseNum(formatFriendly);
            //now we need to strip the .0
            if(! maskedNumeric.equals("")) {
            	maskedNumeric = formatDoubleNoMask(maskedNumeric);
                return new DVNumeric(dataType, maskedNumeric);
            } else {
                throw new InvalidDataValue("Invalid Numeric Value: "+text);
            }
            
        }
  }
 }

	/**
	 * Removes a zero fraction so that "12.0" is stored as "12", while "12.5" is kept as it is.
	 */
	private String formatDoubleNoMask(String maskedNumeric) {
		
		double decValue = Double.parseDouble(maskedNumeric);
		long truncValue = (long)decValue;
		double diff = decValue - truncValue;
		
		if(diff == 0){
			return String.valueOf(Math.round(decValue));
		}
		else{
			return String.valueOf(decValue);
		}
		
	}

 
 /**
  * Returns null unless the parser uses up the entire text. For example, "13?" fails because '?' is
  * left over.
  */
 public Number convertFromLocaleNumber (String text)
 {
  Number num = null;
  ParsePosition pos = new ParsePosition (0);
  try
  {
   num = localeNumberParser.parse (text, pos);
  }
  catch ( Exception ex )
  {
	   return null;
  }
  
  if (  pos.getIndex () < text.length () )
  {
   return null;
  }

  return( num );
 }
 
 private String localeNumberToNumber( String text, String mask ){
  
     // Mask characters are removed before the locale parse, so "R12" against "R999" becomes "12".
     String numericOnly = stripCharacters (text, mask);
     // Text the locale parser reads whole but that holds other characters, such as the exponent
     // in "1.0E7", is stripped in its plain form.
     if (numericOnly == null && convertFromLocaleNumber (text) != null)
         numericOnly = stripCharacters (parseNum (text), mask);
     char groupingSeparator = getLocaleGroupingSeparator ();
  
     // In locales whose grouping separator is a space, such as a no-break space, stripCharacters
     // has kept the spaces, so they are removed here before parsing.
     if ( Character.isSpaceChar (groupingSeparator ) )
     {
    
     numericOnly = stripSpaces (numericOnly);
     }
  
     if ( numericOnly == null )
     {
    
    return null;
     }
    
   Number num = convertFromLocaleNumber( numericOnly );
   if ( num == null ){
    return null;
   }
    
   // The value is pushed back through the mask so that values too large for the mask are refused
   // here.
   String retVal = convertToMaskedNumber( num, mask );
   if ( retVal == null ){
    
    return null;
   }

  return retVal;
 }
 

 /**
  * Keeps digits and separators and checks that every other character appears in the mask, in the
  * same order. Returns null at the first character that does not match or when the mask is used
  * up.
  */
 private String stripCharacters (String number, String mask)
 {
  StringBuffer buff = new StringBuffer (mask.length ());
  char decimal = getLocaleDecimal ();
  char separator = getLocaleGroupingSeparator ();
  
  String posSuffix = getLocalePositiveSuffix ();
  String posPrefix = getLocalePositivePrefix ();
  String negSuffix = getLocaleNegativeSuffix ();
  String negPrefix = getLocaleNegativePrefix ();
  
  String suffix = "", prefix="";
  
  // Strip off suffix and prefix so that they won't 
  //get whacked in the next loop.
  if ( number.startsWith (negPrefix) ){
   
   prefix = negPrefix;
   number = number.substring( prefix.length () );
   
  }else if ( number.startsWith (posPrefix) ){
   
   prefix = posPrefix;
   number = number.substring( prefix.length () );
  }
  
  if ( number.endsWith (negSuffix) ){
   
   suffix = negSuffix;
   number = number.substring (0, number.length () - suffix.length ());
   
  }else if ( number.endsWith (posSuffix) ){
   
   suffix = posSuffix;
   number = number.substring (0, number.length () - suffix.length ());
   
  }
  
  int maskPos = 0;
  for ( int i=0; i<number.length (); i++ )
  {
   char chr = number.charAt (i);
   
   if ( Character.isDigit (chr) || chr == decimal || chr == separator )
   {
    // It's part of the numeric format.
    buff.append (chr);
   }
   
   else
   {
    // It's not part of the normal numeric format, so compare it to one in
    // the mask.
    if ( maskPos >= mask.length () )
     
     return null;
    
    // The search starts after the last match, so mask characters must appear in order, and each
    // one can be matched only once.
    int index = mask.indexOf (String.valueOf (chr), maskPos);
    if ( index < 0 )
     
     return null;
    
    // We don't care about anything between the last characters in the
    // mask to the next as those are the numbers.
    maskPos = index + 1;
   }
  }
  
  buff.append (suffix);
  return prefix + buff.toString ();
 } 
 
 protected char getLocaleGroupingSeparator(){
  
     DecimalFormatSymbols symbols = getDecimalFormatSymbols();   
     return symbols.getGroupingSeparator();
 }   
 
 protected String stripSpaces (String number)
 {
  if ( number == null )
  {
   return null;
  }
  StringBuffer result = new StringBuffer ();
  int length = number.length ();
  for ( int i = 0; i < length; i++ )
  {
   char c = number.charAt (i);
   if ( Character.isSpaceChar (c) == false )
   {
    result.append (c);
   }
  }
  return result.toString ();
 }
 
 public String getLocaleNegativePrefix (){
  
  // These four getters read the locale parser's affixes on first use and keep them for later
  // calls.
  if ( localeNegPrefix == null )
   localeNegPrefix = ((DecimalFormat)localeNumberParser).getNegativePrefix ();
  return localeNegPrefix;
 } 
  
 public String getLocaleNegativeSuffix (){
  
  if ( localeNegSuffix == null )
   localeNegSuffix = ((DecimalFormat)localeNumberParser).getNegativeSuffix ();
  return localeNegSuffix;
 } 
  
 public String getLocalePositivePrefix (){
  
  if ( localePosPrefix == null )
   localePosPrefix = ((DecimalFormat)localeNumberParser).getPositivePrefix ();
  return localePosPrefix;
 }   
  
 public String getLocalePositiveSuffix (){
  
  if ( localePosSuffix == null )
   localePosSuffix = ((DecimalFormat)localeNumberParser).getPositiveSuffix ();
  return localePosSuffix;
 } 
 
 
 /**
  * A manual check that parses and formats sample values with several masks, including ones that
  * should fail, such as "1?" and "1c" against "999".
  */
 public static void main( String[] args ){
	String mask = "99,999.99";
	
	String value = "-2832.230";
	
	BaseDataType bdt = new BaseDataType (10000L, "blah", "numeric",
    		                             "nobusiness", 5, "no", mask, 1L,
                                         "omsAny","urn:com:metasolv:oms:xmlapi:1", "", false);
	
    
	DVNumericFormat nf = new DVNumericFormat (Locale.US);
	
	DVNumeric num = (DVNumeric)nf.parse (value, bdt);
	if ( num == null )
	{
      System.out.println ("Not successful");
 	 } else {
      System.out.println ("[value = " + value + " ]   [ mask = " + mask + " ]  [ masked value  = " +
        nf.format (num, new StringBuffer (), new FieldPosition (0)) + " ] ");
	} 
	
	mask = "9999";
	value = "1234";
	
	
	bdt = new BaseDataType (10000L, "blah", "numeric",
       		                             "nobusiness", 5, "no", mask, 1L,
                                            "omsAny","urn:com:metasolv:oms:xmlapi:1", "", false);
	 
	nf = new DVNumericFormat (Locale.US);
	
	 num = (DVNumeric)nf.parse (value, bdt);
	 if ( num == null )
	 {
	   System.out.println ("Not successful");
		} else {
	   System.out.println ("[value = " + value + " ]   [ mask = " + mask + " ]  [ masked value  = " +
	     nf.format (num, new StringBuffer (), new FieldPosition (0)) + " ] ");
	} 
	
	mask = "9999";
	value = "12";
	
	bdt = new BaseDataType (10000L, "blah", "numeric",
      		                             "nobusiness", 5, "no", mask, 1L,
                                           "omsAny","urn:com:metasolv:oms:xmlapi:1", "", false);
	 
	nf = new DVNumericFormat (Locale.US);
	
	 num = (DVNumeric)nf.parse (value, bdt);
	 if ( num == null )
	 {
	   System.out.println ("Not successful");
		} else {
	   System.out.println ("[value = " + value + " ]   [ mask = " + mask + " ]  [ masked value  = " +
	     nf.format (num, new StringBuffer (), new FieldPosition (0)) + " ] ");
	}
	
	mask = "99.00";
	value = "34.12345";
	
	
	bdt = new BaseDataType (10000L, "blah", "numeric",
       		                             "nobusiness", 5, "no", mask, 1L,
                                            "omsAny","urn:com:metasolv:oms:xmlapi:1", "", false);
	 
	
	nf = new DVNumericFormat (Locale.US);
	
	 num = (DVNumeric)nf.parse (value, bdt);
	 if ( num == null )
	 {
	   System.out.println ("Not successful");
		} else {
	   System.out.println ("[value = " + value + " ]   [ mask = " + mask + " ]  [ masked value  = " +
	     nf.format (num, new StringBuffer (), new FieldPosition (0)) + " ] ");
	} 
	
	mask = "99.00";
	value = "34.1256";
	
	
	bdt = new BaseDataType (10000L, "blah", "numeric",
       		                             "nobusiness", 5, "no", mask, 1L,
                                            "omsAny","urn:com:metasolv:oms:xmlapi:1", "", false);
	 
	
	nf = new DVNumericFormat (Locale.US);
	
	 num = (DVNumeric)nf.parse (value, bdt);
	 if ( num == null )
	 {
	   System.out.println ("Not successful");
		} else {
	   System.out.println ("[value = " + value + " ]   [ mask = " + mask + " ]  [ masked value  = " +
	     nf.format (num, new StringBuffer (), new FieldPosition (0)) + " ] ");
	} 
	
	
	mask = "9,999";
	value = "1,222";
	
	bdt = new BaseDataType (10000L, "blah", "numeric",
      		                             "nobusiness", 5, "no", mask, 1L,
                                           "omsAny","urn:com:metasolv:oms:xmlapi:1", "", false);
	 
	nf = new DVNumericFormat (Locale.US);
	
	 num = (DVNumeric)nf.parse (value, bdt);
	 if ( num == null )
	 {
	   System.out.println ("Not successful");
		} else {
	   System.out.println ("[value = " + value + " ]   [ mask = " + mask + " ]  [ masked value  = " +
	     nf.format (num, new StringBuffer (), new FieldPosition (0)) + " ] ");
	} 
	
	mask = "R999";
	value = "12";
	
	bdt = new BaseDataType (10000L, "blah", "numeric",
       		                             "nobusiness", 5, "no", mask, 1L,
                                           "omsAny","urn:com:metasolv:oms:xmlapi:1", "", false);
	 
	nf = new DVNumericFormat (Locale.US);
	
	 num = (DVNumeric)nf.parse (value, bdt);
	 if ( num == null )
	 {
	   System.out.println ("Not successful");
		} else {
	   System.out.println ("[value = " + value + " ]   [ mask = " + mask + " ]  [ masked value  = " +
	     nf.format (num, new StringBuffer (), new FieldPosition (0)) + " ] ");
	}
	
	mask = "999";
	value = "1?";
	
	
	bdt = new BaseDataType (10000L, "blah", "numeric",
       		                             "nobusiness", 5, "no", mask, 1L,
                                            "omsAny","urn:com:metasolv:oms:xmlapi:1", "", false);
	 
	
	nf = new DVNumericFormat (Locale.US);
	try{	
	 num = (DVNumeric)nf.parse (value, bdt);
	 if ( num == null )
	 {
	   System.out.println ("Not successful");
		} else {
	   System.out.println ("[value = " + value + " ]   [ mask = " + mask + " ]  [ masked value  = " +
	     nf.format (num, new StringBuffer (), new FieldPosition (0)) + " ] ");
	}
	} catch ( Exception e ){
	  System.out.println (" Exception:: [value = " + value + " ]   [ mask = " + mask + " ] ");
	}
	
    mask = "999";
	value = "1c";
	
	
	bdt = new BaseDataType (10000L, "blah", "numeric",
    		                             "nobusiness", 5, "no", mask, 1L,
                                         "omsAny","urn:com:metasolv:oms:xmlapi:1", "", false);
	 
	
	nf = new DVNumericFormat (Locale.US);
	
	try{
	num = (DVNumeric)nf.parse (value, bdt);
	if ( num == null )
	{
	  System.out.println ("Not successful");
	 } else {
	    System.out.println ("[value = " + value + " ]   [ mask = " + mask + " ]  [ masked value  = " +
	      nf.format (num, new StringBuffer (), new FieldPosition (0)) + " ] ");
	}
	} catch ( Exception e ){
		System.out.println (" Exception:: [value = " + value + " ]   [ mask = " + mask + " ] ");
	}
	
	mask = null;
	value = "13?";
	
	
	bdt = new BaseDataType (10000L, "blah", "numeric",
    		                             "nobusiness", 5, "no", mask, 1L,
                                         "omsAny","urn:com:metasolv:oms:xmlapi:1", "", false);
	 
	
	nf = new DVNumericFormat (Locale.US);
	try{	
	 num = (DVNumeric)nf.parse (value, bdt);
	 if ( num == null )
	 {
	   System.out.println ("Not successful");
		} else {
	   System.out.println ("[value = " + value + " ]   [ mask = " + mask + " ]  [ masked value  = " +
	     nf.format (num, new StringBuffer (), new FieldPosition (0)) + " ] ");
	}
	} catch ( Exception e ){
	  System.out.println (" Exception:: [value = " + value + " ]   [ mask = " + mask + " ] ");
	}
 }
}
