/*
 * Holds one named, described value that belongs to a mnemonic class and has a numeric id. Equality
 * and hashing use only the class and the id, while sorting through the collatable string uses only
 * the name.
 */
package oracle.communications.ordermanagement.userinfo;

import com.brivanex.oms.util.Collatable;

import java.io.Serializable;
import java.util.Objects;

public class Mnemonic implements Collatable, Serializable {

   private static final long serialVersionUID = 129601226836977903L;

   private String mnemonicClass = null;
   private final long id;
   private String name = null;
   private String desc = null;

   public Mnemonic(String mnemonicClass, long id, String name, String desc) {

      this.mnemonicClass = mnemonicClass;
      this.id = id;
      this.name = name;
      this.desc = desc;
   }

   public String getMnemonicClass() {
      return mnemonicClass;
   }

   public String getMnemonicName() {
      return name;
   }

   public long getMnemonicId() {
      return id;
   }

   public String getMnemonicDesc() {
      return desc;
   }

   /**
     * Return a string in the form the values should be compared.
     */
   @Override
   public String toCollatableString() {
     // Collation uses the name alone, so two mnemonics that are not equal can collate alike, and a
     // null name gives a null collatable string.
     return name;
   }

   @Override
   public String toString() {
      return "Mnemonic:" + name + " class:" + mnemonicClass +
         " description:" + desc + " ID: " + id;
   }

   /**
    * Returns true if both objects are Mnemonics and have equivalent class and id properties.
    */
   @Override
   public boolean equals(Object object) {

      boolean isEqual = false;
      if (object instanceof Mnemonic) {
         Mnemonic mnemonic = (Mnemonic) object;
         // Name and description are ignored here: ("A", 5, "x") equals ("A", 5, "y").
         // Objects.equals lets two null classes match.
         if (Objects.equals(mnemonic.getMnemonicClass(), this.getMnemonicClass()) &&
            mnemonic.getMnemonicId() == this.getMnemonicId()) {
            isEqual = true;
         }
      }
      return isEqual;
   }

   @Override
   public int hashCode() {
      // Hashes the same two fields that equals compares, so equal mnemonics always hash alike.
      return Objects.hash(mnemonicClass, id);
   }
}
