/*
 * Wraps a yes/no data-dictionary value that can also be null. The text constructor accepts Y, Yes
 * or true for true and N, No or false for false, in any letter case. It marks empty text as null
 * and rejects anything else with InvalidDataValue. toString renders the value as Yes or No, so a
 * parsed "true" prints as "Yes", and getValue throws on a null instance.
 */
package com.brivanex.oms.model.datadictionary;

import org.apache.commons.lang3.StringUtils;

public class DVBoolean extends DataValue
{
   private static final long serialVersionUID = -4729047307435049570L;

   
   private static final String Y = "Y";
   private static final String N = "N";

   private static final String YES = "Yes";
   private static final String NO = "No";

   private static final String TRUE = Boolean.TRUE.toString();
   private static final String FALSE = Boolean.FALSE.toString();

   private boolean value;

   public DVBoolean( DataType dataType, String value )
   {
      super( dataType );

      // Both null and "" count as empty here, so neither reaches the matching checks below.
      if( StringUtils.isEmpty( value ) )
      {
         setNull( true );
      }
      else if( YES.equalsIgnoreCase( value ) || Y.equalsIgnoreCase(value) || TRUE.equalsIgnoreCase( value ) )
      {
         this.value = true;
      }
      else if( NO.equalsIgnoreCase( value ) || N.equalsIgnoreCase(value) || FALSE.equalsIgnoreCase(value) )
      {
         this.value = false;
      }
      else
      {
         // Input such as "1" or "on" fails every check and lands here.
         throw new InvalidDataValue( value + " does not equal " + YES + " or " + NO );
      }
   }

   public DVBoolean( DataType dataType, boolean value )
   {
      super( dataType );
      this.value = value;
   }

   public boolean getValue()
   {
      if( isNull() )
      {
         throw new InvalidDataValue( "DVBoolean value is null" );
      }
      return value;
   }

   @Override
   public String toString()
   {
      if( isNull() )
      {
         return "";
      }
      // Whatever spelling was parsed, the output is Yes or No.
      return value ? YES : NO;
   }

   @Override
   public boolean equals( Object o )
   {
      if( this == o )
      {
         return true;
      }

      if( !(o instanceof DVBoolean) )
      {
         return false;
      }
      DVBoolean other = (DVBoolean)o;

      // A null instance matches only another null one. The stored boolean is compared only when
      // both are non-null, because a null instance keeps the field's default of false.
      return isNull() ? other.isNull() : !other.isNull() && value == other.value;
   }

   @Override
   public int hashCode()
   {
      int result = 17;
      result = 37 * result + (value ? 0 : 1);
      return result;
   }
}
