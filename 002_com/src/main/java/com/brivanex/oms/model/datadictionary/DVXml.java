package com.brivanex.oms.model.datadictionary;

/**
 * XML value holding the XML text as a string. The length is checked by DVXmlFormat when text is
 * parsed. A null text makes a null value, which prints as "".
 */
public class DVXml extends DVText
{
   private static final long serialVersionUID = -5430946012203961342L;

   /**
    * Inherits equals and hashCode from DVText, so it equals a DVText holding the same text.
    */
   public DVXml( DataType dataType, String value )
   {
      super( dataType, value );
   }
}
