package com.brivanex.oms.model.datadictionary;

import org.apache.commons.lang3.StringUtils;

/**
 * Phone value held as a string of digits, for example "5551234567". Null or empty text makes a
 * null value; any other text must be digits only, else Long.parseLong throws
 * NumberFormatException. Display formatting such as (555)123-4567 is left to DVPhoneFormat.
 */
public class DVPhone extends DataValue
{
   private static final long serialVersionUID = -2282360335834575402L;

   private final String value;

   public DVPhone( DataType dataType, String value )
   {
      super( dataType );

      // True for null and "" alike; blank text such as " " is not empty and fails the parse, which
      // also accepts a leading '+' or '-' and throws above 19 digits.
      if( StringUtils.isEmpty( value ) )
      {
         setNull( true );
      }
      else
      {
         // Digit check only; the result is not kept, so leading zeros stay in the value.
         Long.parseLong( value );
      }
      // The text is kept as given, so an empty string stays "" while isNull() is true.
      this.value = value;
   }

   public String getValue()
   {
      return value;
   }

   @Override
   public String toString()
   {
      return value == null ? "" : value;
   }

   @Override
   public boolean equals( Object o )
   {
      if( this == o )
      {
         return true;
      }

      if( !(o instanceof DVPhone) )
      {
         return false;
      }

      DVPhone other = (DVPhone)o;

      // Null and empty values are alike: both are null phone values.
      return isNull() ? other.isNull() : value.equals( other.value );
   }

   @Override
   public int hashCode()
   {
      int result = 17;
      // Every null value hashes to 17 * 37 = 629, matching equals, which treats all null values as
      // alike.
      result = 37 * result + ( isNull() ? 0 : value.hashCode() );
      return result;
   }
}
