/*
 * Extends the date converter to date-times. The OMS pattern gains a time-zone field, and at
 * construction the display formatter is given the thread-local time zone from I18NResources.
 * Formatting and parsing here go through getDateFormatter with the display pattern, not the no-map
 * formatter the parent uses. Only DVDateTime values can be formatted; any other non-null value
 * throws IllegalArgumentException.
 */
package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.util.DateUtil;
import com.brivanex.oms.util.I18NResources;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class DVDateTimeFormat extends DVDateFormat
{
   private static final long serialVersionUID = 854297048179624272L;
   private final String OMS_DATE_FORMAT = "yyyy.MM.dd.HH:mm:ss z";

   
   /**
    * Uses the locale's default date-time display format.
    */
   @Deprecated
   public DVDateTimeFormat( Locale locale )
   {
      this( locale, I18NResources.getDateTimeDisplayFormat(locale) );
   }
   
   public DVDateTimeFormat( Locale locale, String displayFormat )
   {
      // The parent constructor first installs its own OMS pattern, and this constructor replaces
      // it with the time-zone pattern. The lenient flag is therefore set again for the new
      // formatter.
      super( locale, displayFormat );
      setOmsDateFormatter( OMS_DATE_FORMAT );
      getOmsDateFormatter().setLenient( true );
      setTimeZone( I18NResources.getThreadLocalTimeZone() );
   }

   public void setTimeZone( TimeZone tz )
   {
      // The zone is set on whatever DateFormat getDateFormatter returns at this moment, and
      // getTimeZone reads it back the same way.
      getDateFormatter().setTimeZone( tz );
   }

   public TimeZone getTimeZone()
   {
      return getDateFormatter().getTimeZone();
   }

   @Deprecated
   public String convertToDisplayDateTime( Date date )
   {
      if( date == null )
      {
         return( badParseReturn() );
      }
      if( DateUtil.isValidOMSDate( date ) )
      {
         return getDateFormatter().format( date );
      }

      return "";
   }

   @Override
   public String format( DataValue dataValue )
   {
      if( !dataValue.isNull() )
      {
         if( !( dataValue instanceof DVDateTime ) )
         {
            throw new IllegalArgumentException( "Cannot format passed DataValue" );
         }

         Date date = ( (DVDateTime) dataValue ).getValue();

         if( oracle.communications.ordermanagement.util.DateUtil.isValidOMSDate( date ) )
         {
            return getDateFormatter().format( date );
         }
      }

      return "";
   }

   @Override
   public DataValue parse( String text, ParsePosition parsePosition )
   {
      throw new UnsupportedOperationException( "This method should not be called." );
   }


   @Override
   public DataValue parse( String dateText, DataType dataType )
   {
      try
      {
         if( StringUtils.isEmpty( dateText ) )
         {
            return new DVDateTime( dataType, (String)null );
         }
         else
         {
            // Empty text gives a null DVDateTime. A parse failure becomes an InvalidDataValue that
            // carries the cause.
            Date date = getDateFormatter().parse( dateText );
            return new DVDateTime( dataType, date );
         }
      }
      catch( ParseException ex )
      {
         throw new InvalidDataValue( "Invalid DateTime Value: " + dateText, ex );
      }
   }
}
