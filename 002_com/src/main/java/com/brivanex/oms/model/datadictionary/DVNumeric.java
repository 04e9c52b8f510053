/*
 * Holds a number as a double, or a null value. The text constructor keeps the trimmed input, so
 * toString returns it unchanged, for example "007" rather than "7.0". Values built from a double
 * or long print with String.valueOf. getDouble and getLong throw InvalidDataValue on a null
 * instance.
 */
package com.brivanex.oms.model.datadictionary;

public class DVNumeric extends DataValue
{
   private static final long serialVersionUID = 3537962200503464646L;

   private double value;

   /**
    * Set only by the text constructor; while it is null, toString falls back to String.valueOf.
    */
   private String stringRepresentation = null;

   public DVNumeric( DataType dataType, double value )
   {
      super( dataType );

      this.value = value;
   }

   public DVNumeric( DataType dataType, String value )
   {
      super( dataType );

      if( value == null )
      {
         setNull( true );
      }
      else
      {
         try
         {
            // parseDouble ignores surrounding whitespace, so " 12 " parses, and trimming keeps the
            // stored text in line with what was read. It also accepts forms such as "NaN" and
            // "1e3".
            this.value = Double.parseDouble( value );
            stringRepresentation = value.trim();
         }
         catch( NumberFormatException ex )
         {
            // rethrow the exception to ensure the caller can only catch one exception type
            throw new InvalidDataValue( value + " cannot be converted to a number", ex );
         }
      }
   }
   
   public DVNumeric( DataType dataType, long value )
   {
      super( dataType );

      // A long above 2^53 can lose precision when widened to double.
      this.value = value;
   }

   public double getDouble()
   {
      if( isNull() )
      {
         throw new InvalidDataValue( "DVNumeric value is null" );
      }

      return value;
   }
   
   public long getLong()
   {
      // The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
      return (long)getDouble();
   }

   @Override
   public String toString()
   {
      if( isNull() )
      {
         return "";
      }

      if( stringRepresentation != null )
      {
         return stringRepresentation;
      }

      return String.valueOf( value );
   }

   @Override
   public boolean equals( Object o )
   {
      if( this == o )
      {
         return true;
      }

      if( !(o instanceof DVNumeric) )
      {
         return false;
      }

      DVNumeric other = (DVNumeric)o;
      // A null instance equals only another null instance; otherwise compares the double, so NaN
      // never equals itself.
      if( isNull() || other.isNull() )
      {
         return isNull() == other.isNull();
      }
      // stringRepresentation is ignored here, so values parsed from "1" and "1.00" are equal even
      // though they print differently.
      return value == other.value;
   }

   @Override
   public int hashCode()
   {
      int result = 17;
      long f = Double.doubleToLongBits( value );
      result = 37 * result + (int)(f ^ (f >>> 32));
      return result;
   }
}
