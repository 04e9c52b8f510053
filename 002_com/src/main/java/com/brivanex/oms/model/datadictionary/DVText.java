package com.brivanex.oms.model.datadictionary;

/**
 * Free text value. The text is stored as given; masks and lengths are checked by DVTextFormat
 * when text is parsed. A null text makes a null value, which prints as "".
 */
public class DVText extends DataValue
{
   private static final long serialVersionUID = 3317563862710412237L;

   private final String value;

   public DVText( DataType dataType, String value )
   {
      super( dataType );

      this.value = value;
      // Only null makes a null value; an empty string is a real value, unlike in DVPhone.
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

      if( !(o instanceof DVText) )
      {
         return false;
      }

      DVText other = (DVText)o;

      // The data type is not compared; a DVXml equals a DVText with the same text, and the
      // reverse.
      return value == null ? other.value == null : value.equals( other.value );
   }

   @Override
   public int hashCode()
   {
      int result = 17;
      // A null value hashes to 17 * 37 = 629.
      result = 37 * result + ( value == null ? 0 : value.hashCode() );
      return result;
   }
}
