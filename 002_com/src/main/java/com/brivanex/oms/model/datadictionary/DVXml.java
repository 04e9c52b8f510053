package com.brivanex.oms.model.datadictionary;

/**
 * XML value holding the XML text as a string. The length is checked by DVXmlFormat when text is
 * parsed. A null text makes a null value, which prints as "".
 */
public class DVXml extends DataValue
{
   private static final long serialVersionUID = -5430946012203961342L;

   private final String value;

   public DVXml( DataType dataType, String value )
   {
      super( dataType );

      this.value = value;
      if( value == null )
      {
         setNull( true );
      }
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

      if( !(o instanceof DVXml) )
      {
         return false;
      }

      DVXml other = (DVXml)o;

      return value == null ? other.value == null : value.equals( other.value );
   }

   @Override
   public int hashCode()
   {
      int result = 17;
      result = 37 * result + ( value == null ? 0 : value.hashCode() );
      return result;
   }
}
