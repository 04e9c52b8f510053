/*
 * Represents a named responsibility tied to a cartridge id and offered as an option value. The
 * name serves as the value, the description and the mnemonic. The cartridge object is attached
 * later through setCartridge, and getNamespace depends on it.
 */
package com.brivanex.oms.model.systemoverview;

import java.util.Locale;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.DuplicatedValue;
import oracle.communications.ordermanagement.model.HTMLOptionValue;

public class Responsibility implements HTMLOptionValue, DuplicatedValue {
  private final String name;
  private final long id;
  private final long cartridgeID;
  private CartridgeDef cartridge;

  public Responsibility(long id, String name, long cartridgeID) {
    this.id = id;
    this.name = name;
    this.cartridgeID = cartridgeID;
  }

  @Override
  public long getID() {
    return id;
  }

  public long getCartridgeID() {
    return cartridgeID;
  }

  @Override
  public String getValue() {
    return name;
  }

  @Override
  public String getDescription(Locale locale) {
    return name;
  }

  @Override
  public String getMnemonic() {
    return name;
  }

  @Override
  public CartridgeDef getCartridge() {
    return cartridge;
  }

  public void setCartridge(CartridgeDef c) {
    cartridge = c;
  }

  /**
   * Falls back to the literal "-1" when no cartridge is attached.
   */
  public String getNamespace() {
    if (cartridge != null) {
      return cartridge.getMnemonic();
    } else {
      return "-1";
    }
  }
}
