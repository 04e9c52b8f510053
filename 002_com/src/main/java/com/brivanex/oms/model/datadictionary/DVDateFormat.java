/*
 * Converts dates between three text forms for one locale: the fixed OMS storage pattern, a display
 * pattern chosen at construction, and the locale's input format handled by I18NResources. The
 * object keeps only pattern strings, the locale and the symbols. Each formatter getter asks
 * I18NResources for a DateFormat built from the stored pattern. Formatting a DataValue reads its
 * text with the OMS pattern and rewrites it for display. Parsing turns display text into a DVDate,
 * and empty text gives a null value.
 */
package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.util.I18NResources;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import oracle.communications.ordermanagement.util.DateUtil;

import org.apache.commons.lang3.StringUtils;

public class DVDateFormat extends DataFormat
{
   private static final long serialVersionUID = 5759640494049970251L;

   private Locale locale = null;
   String dateFormat;
   String omsDateFormat;
   /**
    * This field is captured from the display formatter at construction. setDateFormatSymbols
    * replaces it and also applies it to the DateFormat that getDateFormatter returns at that call.
    */
   private DateFormatSymbols dateSymbols = null;

   private final String OMS_DATE_FORMAT = "yyyy.MM.dd.HH:mm:ss";

   
   /**
    * Uses the locale's default date display format.
    */
   @Deprecated
   public DVDateFormat( Locale locale )
   {
      this( locale, I18NResources.getDateDisplayFormat(locale) );
   }
   
   public DVDateFormat( Locale locale, String displayFormat )
   {
      this.locale = locale;
      // The patterns must be stored before the getters run, because each getter builds its
      // formatter from the stored pattern. dateSymbols is read last for that reason.
      setOmsDateFormatter( OMS_DATE_FORMAT );
      getOmsDateFormatter().setLenient( true );
      setDateFormatter( displayFormat, locale );
      getDateFormatter().setLenient( true );
      dateSymbols = ((SimpleDateFormat) getDateFormatter()).getDateFormatSymbols();
   }

   public Locale getLocale()
   {
      return locale;
   }

   /**
    * @return the dateSymbols
    */
   public DateFormatSymbols getDateFormatSymbols()
   {
      return dateSymbols;
   }

   /**
    * @param dateSymbols the dateSymbols to set
    */
   public void setDateFormatSymbols( DateFormatSymbols dateSymbols )
   {
      this.dateSymbols = dateSymbols;
      
      ((SimpleDateFormat) getDateFormatter()).setDateFormatSymbols( this.dateSymbols );
   }

   public String getInputDateMask()
   {
      return I18NResources.getDateInputFormat(locale);
   }


   /**
    * Returns null when I18NResources rejects the input with IllegalArgumentException, so callers
    * test the result for null rather than catching.
    */
   protected Date doDateParse( String input )
   {
      Date date = null;
      
      try
      {
         date = I18NResources.getInputDate( input, locale );
      }
      catch( IllegalArgumentException e )
      {
         return null;
      }

      return date;
   }

   /**
    * A ParseException and an IllegalArgumentException both give null, so callers such as maskDate
    * need only one null check.
    */
   public Date convertFromOMSDate( String omsDate )
   {
      Date date = null;
      try
      {
         date = getOmsDateFormatter().parse( omsDate );
      }
      catch( ParseException e )
      {
         return null;
      }
      catch( IllegalArgumentException e )
      {
         return null;
      }
      return date;
   }

   public Date convertFromDisplayDate( String displayDate )
   {
      return doDateParse( displayDate );
   }

   public String convertToOMSDate( Date date )
   {
      if( date == null )
      {
         return( badParseReturn() );
      }

      // A date rejected by DateUtil.isValidOMSDate gives an empty string, unlike a null date,
      // which gives badParseReturn.
      if( DateUtil.isValidOMSDate( date ) )
      {
         return getOmsDateFormatter().format( date );
      }

      return "";
   }

   public String convertToDisplayDate( Date date )
   {
      if( date == null )
      {
         return( badParseReturn() );
      }
      if( DateUtil.isValidOMSDate( date ) )
      {
         // Display uses the no-map formatter, the same one that parse(String, DataType) reads
         // with.
         return getNoMapDateFormatter().format( date );
      }
      return "";
   }

   public String maskDate( String theDate )
   {
      Date date = convertFromOMSDate( theDate );
      if( date == null )
      {
         return badParseReturn();
      }
      return convertToDisplayDate( date );
   }

   @Override
   public String format( DataValue dataValue )
   {
      return !dataValue.isNull() ? maskDate( dataValue.toString() ) : "";
   }

   @Override
   public DataValue parse( String text, ParsePosition parsePosition )
   {
      throw new UnsupportedOperationException( "This method should not be called." );
   }

   @Override
   public DataValue parse( String displayedDate, DataType dataType )
   {
      try
      {
         if( StringUtils.isEmpty( displayedDate ) )
         {
            return new DVDate( dataType, (String)null );
         }

         // A ParseException is wrapped in InvalidDataValue below, so callers catch one exception
         // type.
         Date date = getNoMapDateFormatter().parse( displayedDate );
         return new DVDate( dataType, date );
      }
      catch( ParseException ex )
      {
         throw new InvalidDataValue( "Invalid Date Value: " + displayedDate, ex );
      }
   }

   public DataValue parse(String displayedDate, DataType dataType, SimpleDateFormatFactory sDFF) {
      // Unlike parse(String, DataType), this reads the locale input format through I18NResources
      // instead of the display pattern. A failed read throws InvalidDataValue; it does not return
      // a null value.
      Date date = doDateParse( displayedDate );

      if( date != null )
      {
         return new DVDate( dataType, date, sDFF);
      }

      throw new InvalidDataValue( "Invalid Date Value: " + displayedDate );
   }

   protected void setOmsDateFormatter( String dateFormat )
   {
      omsDateFormat = dateFormat;
   }

   protected DateFormat getOmsDateFormatter()
   {
      return I18NResources.getDateFormat( omsDateFormat, true );
   }

   protected void setDateFormatter( String dateFormat, Locale locale )
   {
      // Also replaces the locale that the display and input conversions use.
      this.locale = locale;
      this.dateFormat = dateFormat;
   }

   protected DateFormat getDateFormatter()
   {
      return I18NResources.getDateFormat( dateFormat, false, locale);
   }

   protected DateFormat getNoMapDateFormatter()
   {
      return I18NResources.getNoMapDateFormat( dateFormat, false, locale);
   }
}
