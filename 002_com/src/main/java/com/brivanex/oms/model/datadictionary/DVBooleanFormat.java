/*
 * Turns a DVBoolean into localized display text through the "boolean.yes" and "boolean.no"
 * resource keys. Parsing builds a DVBoolean by handing the text to the DVBoolean text constructor,
 * which does the validation.
 */
package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.util.I18NResources;

import java.text.ParsePosition;

import javax.servlet.http.HttpServletRequest;

public class DVBooleanFormat extends DataFormat
{
   private static final long serialVersionUID = 7316062798881923501L;

   private final HttpServletRequest request = null;

   
   public DVBooleanFormat()
   {
   }

   @Override
   public String format( DataValue dataValue )
   {
      String formatted = "";
      if( !dataValue.isNull() )
      {
         // The cast means a non-null value of any other DataValue type throws ClassCastException
         // here.
         if( ((DVBoolean)dataValue).getValue() ){
            formatted = I18NResources.getText("boolean.yes", I18NResources.getLocale(request));
         }else{
            formatted = I18NResources.getText("boolean.no", I18NResources.getLocale(request));
         }
      }
      return formatted;
   }

   @Override
   public DataValue parse( String text, ParsePosition parsePosition )
   {
      throw new UnsupportedOperationException( "This method should not be called." );
   }

   @Override
   public DataValue parse( String text, DataType dataType )
   {
      return new DVBoolean( dataType, text );
   }
}
