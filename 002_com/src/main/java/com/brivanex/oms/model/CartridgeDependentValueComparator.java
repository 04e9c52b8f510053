/*
 * Orders DuplicatedValue objects by their own mnemonic, then by their cartridge's mnemonic, and
 * when both match puts a default-version cartridge after the other, else orders by cartridge
 * timestamp; arguments of other types throw ClassCastException.
 */
package com.brivanex.oms.model;

import java.util.Comparator;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.DuplicatedValue;

public class CartridgeDependentValueComparator implements Comparator {
    
  public CartridgeDependentValueComparator() {}

  public int compare(Object o1, Object o2) {
    String mn1 = ((DuplicatedValue) o1).getMnemonic();
    String mn2 = ((DuplicatedValue) o2).getMnemonic();
    int ret = mn1.compareTo(mn2);
    if (ret == 0) {
      CartridgeDef c1 = ((DuplicatedValue) o1).getCartridge();
      CartridgeDef c2 = ((DuplicatedValue) o2).getCartridge();
      ret = c1.getMnemonic().compareTo(c2.getMnemonic());
      if (ret == 0) {
        // For example, c1 default and c2 not gives 1, so among equal mnemonics the default version
        // sorts last.
        if (c1.isDefaultVersion())
          return 1;
        if (c2.isDefaultVersion())
          return -1;
        ret = c1.getTimeStamp().compareTo(c2.getTimeStamp());
        return ret;
      } 
      return ret;
    } 
    return ret;
  }

  public boolean equals(Object obj){
    return super.equals(obj);
  }
}
