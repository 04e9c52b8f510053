package com.brivanex.oms.model.userinfo;

import oracle.communications.ordermanagement.userinfo.Mnemonic;

/**
 * A user attribute of a saved query filter, at a position of the filter: the attributes at one
 * position together give the field, the operator and the value of one filter condition.
 *
 */
public class UserQueryFilterAttribute extends UserAttribute {

  private static final long serialVersionUID = 2245803359172440817L;
  /**
   * Fixed at construction and not range-checked; attributes sharing a position form one condition,
   * so two conditions need distinct positions.
   */
  private final int position;

  /**
   * Creates a new <code>UserQueryFilterAttribute</code> object.
   *
   * @param userName the user name
   * @param attrMnemonicClass the attribute mnemonic class
   * @param attrMnemonicId the attribute mnemonic id
   * @param value the value
   * @param mnemonic the attribute mnemonic
   * @param cartridgeID the cartridge id
   * @param position the position of the condition in the filter
   */
  public UserQueryFilterAttribute(String userName, String attrMnemonicClass, long attrMnemonicId, String value,
                                  Mnemonic mnemonic, long cartridgeID, int position) {
    super(userName, attrMnemonicClass, attrMnemonicId, value, mnemonic, cartridgeID);
    this.position = position;
  }

  /**
   * Gets the position of the condition in the filter.
   *
   * @return the position
   */
  public int getPosition() {
    return position;
  }
}
