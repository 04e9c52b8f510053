/*
 * Converts currency values between text and numbers for a locale, on top of the numeric format
 * base class. Parsing removes a currency symbol if one is present and reads the text as a locale
 * number. It then formats that number through the currency formatter and parses the result again,
 * so the stored double matches what the currency formatter shows. Formatting takes the value's own
 * text and masks it as currency. A separate path formats numbers against OMS-style masks and
 * caches one formatter per mask.
 */
package com.brivanex.oms.model.datadictionary;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class DVCurrencyFormat extends DVNumericFormat
{
   private static final long serialVersionUID = -8849527634820616993L;


   public DVCurrencyFormat( Locale theLocale )
   {
      super( theLocale );
   }

   public String maskCurrency( String theCurr )
   {
      // A null result means the text could not be read as a number, and the bad-parse text is
      // returned instead of a currency string.
      Number num = convertFromUSNumber( theCurr );

      if( num == null )
      {
         return badParseReturn();
      }

      return convertToCurrency( num );
   }

   public String convertToCurrency( Number num )
   {
      if( num == null )
      {
         return badParseReturn();
      }

      return getCurrencyFormatter().format( num );
   }

   @Override
   public String format( DataValue dataValue )
   {
      // The value's toString text goes through maskCurrency, so a value parsed from text is masked
      // from that text rather than from its double.
      return !dataValue.isNull() ? maskCurrency( ((DVCurrency)dataValue).toString() ) : "";
   }

   public Number convertFromCurrency( String currency )
   {
      Number num = null;
      try
      {
         num = getCurrencyFormatter().parse( currency );
      }
      catch( ParseException ex )
      {
         return null;
      }

      double number = num.doubleValue();

      number = roundTo( number, getCurrencyFormatter().getMaximumFractionDigits() );
      return( new Double( number ) );
   }

   /**
    * @param currency
    * @return the parsed currency value formatted as a plain number, or null if it cannot be parsed
    */
   public String convertFromCurrencyToNumber( String currency )
   {
      Number num = null;
      try
      {
         num = getCurrencyFormatter().parse( currency );
         double number = num.doubleValue();
         // A new DecimalFormat takes the JVM default locale's pattern and symbols, so this output
         // need not match the currency formatter's locale.
         DecimalFormat df = new DecimalFormat();
         return df.format( number );
      }
      catch( ParseException ex )
      {
         return null;
      }
   }

   private NumberFormat createOMSNumberFormatter( String omsMask )
   {
      String javaMask = convertOMSMask( omsMask );

      // The pattern is applied to a US-locale instance, so the formatted output uses US symbols.
      // Grouping is then turned off whatever the mask says.
      NumberFormat nFormat = NumberFormat.getNumberInstance( Locale.US );
      ( (DecimalFormat) nFormat ).applyPattern( javaMask );
      nFormat.setGroupingUsed( false );

      return nFormat;
   }

   private NumberFormat getOMSNumberFormatter( String omsMask )
   {
      // Formatters are cached by mask in the map returned by getOMSNumberFormatters, so each mask
      // is converted and compiled once and the same NumberFormat is reused on later calls.
      NumberFormat nFormat = getOMSNumberFormatters().get( omsMask );

      if( nFormat == null )
      {
         nFormat = createOMSNumberFormatter( omsMask );
         getOMSNumberFormatters().put( omsMask, nFormat );
      }

      return( nFormat );
   }

   public String convertToMaskedOMSNumber( Number num, String mask )
   {
      if( num == null )
      {
         return( badParseReturn() );
      }
      String numericOnlyMask = getNumericOnlyMask( mask );
      try
      {
         NumberFormat formatter = getOMSNumberFormatter( numericOnlyMask );
         double number = num.doubleValue();
         // The mask is turned into a number by getMaxDigitCalc, truncated to int and increased by
         // one to give an exclusive bound. For example, a result of 999.99 gives a bound of
         // 1000.0, so 1000 and -1000 are both rejected.
         double maxNumber = ( (int) getMaxDigitCalc().parse( numericOnlyMask ).doubleValue() ) + 1.0;

         if( ( number >= maxNumber ) || ( number <= -maxNumber ) )
         {
            return( badParseReturn() );
         }

         number = roundTo( number, formatter.getMaximumFractionDigits() );

         // The bound is checked again because rounding can push a value over it. With a bound of
         // 1000, 999.996 passes the first check, but rounding to two fraction digits can lift it
         // to 1000.
         if( ( number >= maxNumber ) || ( number <= -maxNumber ) )
         {
            return( badParseReturn() );
         }

         return( formatter.format( number ) );
      }
      catch( NumberFormatException ex )
      {
         return( badParseReturn() );
      }
      catch( ParseException ex )
      {
         return( badParseReturn() );
      }
   }

   @Override
   public DataValue parse( String text, ParsePosition parsePosition )
   {
      throw new UnsupportedOperationException( "This method should not be called." );
   }


   @Override
   public DataValue parse( String text, DataType dataType )
   {
      // Empty text yields a null currency value instead of an error.
      if( StringUtils.isEmpty( text ) )
      {
         return new DVCurrency( dataType, (String)null );
      }
      // a currency symbol means the text is a formatted currency string rather than a plain number
      String currSymbol = ( (DecimalFormat) getCurrencyFormatter() ).getDecimalFormatSymbols().getCurrencySymbol();
      int currSymbolIndex = text.indexOf( currSymbol );

      if( currSymbolIndex >= 0 )
      {
         // we should be dealing with a currency string
         Number amount = convertFromCurrency( text );
         // The amount is rewritten as a plain locale number, so the steps below treat symbol and
         // plain input alike.
         text = convertToLocaleNumber( amount );
         if( text == null )
         {
            throw new InvalidDataValue( "Invalid Currency Value: " + text );
         }
      }

      char groupingSeparator = getLocaleGroupingSeparator();
      // In locales that group digits with a space character, the spaces are removed first so
      // grouped input can be read as one number.
      if( Character.isSpaceChar( groupingSeparator ) )
      {
         // grouping symbol is a space, now remove any surrounding group spaces...
         text = stripSpaces( text );
      }

      Number localeNumber = convertFromLocaleNumber( text );

      // Formatting as currency and parsing the result back limits the number to what the currency
      // formatter shows. A failure in this chain is caught by the null check below.
      text = convertToCurrency( localeNumber );

      Number curr = convertFromCurrency( text );
      if( curr == null )
      {
         throw new InvalidDataValue( "Invalid Currency Value: " + text );
      }

      return new DVCurrency( dataType, curr.doubleValue() );
   }
}
