/*
 * A text value that carries a mnemonic alongside its description. The description is the stored
 * text, but toString prints the mnemonic, or an empty string when the mnemonic is null.
 */
package com.brivanex.oms.model.datadictionary;

public class DVMnemonic extends DVText
{
   private static final long serialVersionUID = -6839759064715683088L;

   private final String mnemonic;

   public DVMnemonic( DataType dataType, String mnemonic, String description )
   {
      super( dataType, description );

      this.mnemonic = mnemonic;
   }

   public String getMnemonic()
   {
      return mnemonic;
   }

   public String getDescription()
   {
      return getValue();
   }

   @Override
   public String toString()
   {
      return mnemonic == null ? "" : mnemonic;
   }

}
