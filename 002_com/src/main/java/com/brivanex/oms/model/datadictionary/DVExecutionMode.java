/*
 * A text value that pairs a separate id with its description. The description is the stored text,
 * and toString prints it, or an empty string when it is null.
 */
package com.brivanex.oms.model.datadictionary;

public class DVExecutionMode extends DVText
{
   private final String id;

   public DVExecutionMode( DataType dataType, String id, String description )
   {
      super( dataType, description );

      this.id = id;
   }

   public String getId()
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
