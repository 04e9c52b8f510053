/*
 * A numeric value used for currency. Both constructors delegate fully to DVNumeric, so storage,
 * null handling and equality are unchanged.
 */
package com.brivanex.oms.model.datadictionary;

public class DVCurrency extends DVNumeric
{
   private static final long serialVersionUID = -7378165710518190351L;

   public DVCurrency( DataType dataType, double value )
   {
      super( dataType, value );
   }

   public DVCurrency( DataType dataType, String value )
   {
      super( dataType, value );

   }
}
