/*
 * A date value whose standard pattern is "yyyy.MM.dd.HH:mm:ss". Parsing and storage live in
 * AbstractDVDate, and this class supplies the formatter. Until setFormatter is called,
 * getFormatter asks I18NResources for one built from getStandardFormat on every call, so
 * subclasses change the pattern by overriding that method.
 */
package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.util.I18NResources;

import java.text.DateFormat;
import java.util.Date;

public class DVDate extends AbstractDVDate
{
   private static final long serialVersionUID = -3449736544347092834L;
   /**
    * Stays null until setFormatter is called; while it is null, getFormatter falls back to the
    * standard pattern.
    */
   DateFormat dateFormat = null;

   public DVDate( DataType dataType, Date value )
   {
      super( dataType, value );
   }

   public DVDate( DataType dataType, Date value, SimpleDateFormatFactory simpleDateFormat )
   {
      super( dataType, value, simpleDateFormat );
   }

   public DVDate( DataType dataType, String value, SimpleDateFormatFactory simpleDateFormat )
   {
      super( dataType, value, simpleDateFormat );
   }

   public DVDate( DataType dataType, String value )
   {
      super( dataType, value );
   }

   @Override
   protected DateFormat getFormatter()
   {
      if (dateFormat == null) {
         return I18NResources.getDateFormat(getStandardFormat(), true);           
      }
      else {
         return dateFormat;
      }
   }

   @Override
   protected void setFormatter(DateFormat dateFormat) {
      this.dateFormat = dateFormat;
   }   

   @Override
   protected String getStandardFormat()
   {
      //This is set to the OMS java format
      return "yyyy.MM.dd.HH:mm:ss";
   }

   @Override
   public boolean equals( Object o )
   {
      // Beyond what AbstractDVDate compares, two dates are equal only when their formatters are
      // equal. The same instant held with different formatters compares unequal, and hashCode
      // mixes in the formatter for the same reason.
      if( super.equals( o ) )
      {
         if( !( o instanceof DVDate ) )
         {
            return false;
         }

         return getFormatter().equals( ( (DVDate) o ).getFormatter() );
      }
      return false;
   }

   @Override
   public int hashCode()
   {
      int result = 17;
      result = 37 * result + super.hashCode();
      result = 37 * result + getFormatter().hashCode();
      return result;
   }
}
