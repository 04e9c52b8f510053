/*
 * A text value that pairs a numeric id with its description. The description is the stored text,
 * and toString prints it, or an empty string when it is null.
 */
package com.brivanex.oms.model.datadictionary;

public class DVMetaDataLookup extends DVText
{
   private final long id;

   public DVMetaDataLookup( DataType dataType, long id, String description )
   {
      super( dataType, description );

      this.id = id;
   }

   public long getId()
   {
      return id;
   }

   public String getDescription()
   {
      return getValue();
   }

   @Override
   public String toString()
   {
      return getDescription() == null ? "" : getDescription();
   }
}
