package com.brivanex.oms.model.datadictionary;

import java.util.Date;

/**
 * Date value whose standard pattern adds a time-zone suffix.
 */
public class DVDateTime extends DVDate
{
   private static final long serialVersionUID = -130558799980736178L;

   public DVDateTime( DataType dataType, String value )
   {
      super( dataType, value );
   }

   public DVDateTime( DataType dataType, Date value )
   {
      super( dataType, value );
   }
   
   // the SimpleDateFormatFactory is passed on to the parent
   public DVDateTime(DataType dataType, String value, SimpleDateFormatFactory sDFF) {
      super(dataType, value, sDFF);
   }

   public DVDateTime(DataType dataType, Date value, SimpleDateFormatFactory sDFF) {
      super(dataType, value, sDFF);
   }   
   
   @Override
   protected String getStandardFormat()
   {
      //This is set to the OMS java format
      return "yyyy.MM.dd.HH:mm:ss z";
   }

}
