/*
 * Shows a lookup value by its description, or an empty string when the value is null or has no
 * description. Text is parsed as a lookup code through DVLookup with validation on, and parse
 * errors of any kind come out as InvalidDataValue.
 */
package com.brivanex.oms.model.datadictionary;

import java.text.ParsePosition;

import org.apache.commons.lang3.StringUtils;

public class DVLookupFormat extends DataFormat
{
   private static final long serialVersionUID = 3915330358156024008L;

   public DVLookupFormat()
   {
   }

   @Override
   public String format( DataValue dataValue )
   {
      if( !dataValue.isNull() )
      {
         String description = ((DVLookup)dataValue).getDescription();
         if( description != null )
         {
            return description;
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
   public DataValue parse( String text, DataType dataType )
   {
      // Empty text becomes a null value before DVLookup sees it. DVLookup treats only null as null
      // and would otherwise search for "" as a code.
      if( StringUtils.isEmpty( text ) )
      {
         return new DVLookup( dataType, (String)null );
      }

      try
      {
         return new DVLookup( dataType, text );
      }
      catch( InvalidDataValue x )
      {
         throw x; // the caller can catch this exception directly
      }
      catch( Exception ex )
      {
         // rethrow the exception to ensure the caller can only catch one exception type
         throw new InvalidDataValue( "Invalid Lookup Value: " + text, ex );
      }
   }
}
