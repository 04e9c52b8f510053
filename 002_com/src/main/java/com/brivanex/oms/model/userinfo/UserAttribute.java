package com.brivanex.oms.model.userinfo;

import java.io.Serializable;

import oracle.communications.ordermanagement.userinfo.Mnemonic;

/**
 * Maps generic user preferences (attribute) to the
 * user. Also, optionally specifies the attribute value.
 *
 */
public class UserAttribute implements Serializable {

  private static final long serialVersionUID = -6757775978547131711L;
  private String userName = null;
  private String attrMnemonicClass = null;
  private final long attrMnemonicId;
  private String value = null;
  private final long cartridgeID;
  private Mnemonic mnemonic = null;
  
  /**
   * Creates a new <code>UserAttribute</code> object.
   *
   * @param userName the user name
   * @param attrMnemonicClass the attribute mnemonic class
   * @param attrMnemonicId the attribute mnemonic id
   * @param value the value
   * @param mnemonic the attribute mnemonic
   * @param cartridgeID the cartridge id
   */
  public UserAttribute(String userName, String attrMnemonicClass, long attrMnemonicId, String value, Mnemonic mnemonic, long cartridgeID) {
    this.userName = userName;
    this.attrMnemonicClass = attrMnemonicClass;
    this.attrMnemonicId = attrMnemonicId;
    this.value = value;
    this.cartridgeID = cartridgeID;
    this.mnemonic = mnemonic;
  }
  
  /**
   * Gets the user name.
   *
   * @return the user name
   */
  public String getUserName() {
    return userName;
  }
  
  public Mnemonic getMnemonic() {
    return mnemonic;
  }
  
  /**
   * Gets the attribute value.
   *
   * @return the value
   */
  public String getValue() {
    return value;
  }
  
  /**
   * Gets the attribute mnemonic id.
   *
   * @return the mnemonic id
   */
  public long getMnemonicId() {
    return attrMnemonicId;
  }
  
  /**
   * Gets the attribute mnemonic class.
   *
   * @return the mnemonic class
   */
  public String getMnemonicClass() {
    return attrMnemonicClass;
  }
  
  /**
   * Sets the attribute value.
   *
   * @param value the value
   */
  public void setValue(String value) {
    this.value = value;
  }
  
  /**
   * Gets the cartridge id.
   *
   * @return the cartridge id
   */
  public long getCartridgeID() {
    return cartridgeID;
  }
}
