package com.brivanex.oms.model.userinfo;

import java.io.Serializable;

/**
 * Specifies a link between a user, 
 * user preference and a preference attribute
 * used for specific preference usage.
 * This class contains no attribute value.
 *
 */
class UserPrefAttribute implements Serializable {

  private static final long serialVersionUID = 79453842331622977L;

  private String userName = null;
  private String prefClass = null;
  private final long prefId;
  private String prefUsage = null;
  private String attrMnemonicClass = null;
  private final long attrMnemonicId;
  private String usage = null;


  /**
   * Creates a new <code>UserPrefAttribute</code> object.
   *
   * @param userName the user name
   * @param prefClass the preference class
   * @param prefId the preference id
   * @param prefUsage the preference usage
   * @param attrMnemonicClass the attribute mnemonic class
   * @param attrMnemonicId the attribute mnemonic id
   * @param usage the attribute usage
   */
  UserPrefAttribute( String userName, String prefClass, long prefId, String prefUsage,
                            String attrMnemonicClass, long attrMnemonicId, String usage )
  {
    this.userName = userName;
    this.prefClass = prefClass;
    this.prefId = prefId;
    this.prefUsage = prefUsage;
    this.attrMnemonicClass = attrMnemonicClass;
    this.attrMnemonicId = attrMnemonicId;
    this.usage = usage;
  }


  /**
   * Gets the attribute usage.
   *
   * @return the attribute usage
   */
  public String getUsage() { return usage; }


  /**
   * Gets the user name.
   *
   * @return the user name
   */
  public String getUserName() { return userName; }


  /**
   * Gets the preference class.
   *
   * @return the preference class
   */
  public String getPrefClass() { return prefClass; }


  /**
   * Gets the preference id.
   *
   * @return the preference id
   */
  public long getPrefId() { return prefId; }


  /**
   * Gets the attribute mnemonic class.
   *
   * @return the mnemonic class
   */
  public String getMnemonicClass() { return attrMnemonicClass; }


  /**
   * Gets the attribute mnemonic.
   *
   * @return the mnemonic id
   */
  public long getMnemonicId() { return attrMnemonicId; }


  /**
   * Gets the preference usage.
   *
   * @return the preference usage
   */
  public String getPrefUsage() { return prefUsage; }


  @Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer("UserPrefAttribute: ");
    buffer.append("user ").append(getUserName());
    buffer.append(", usage ").append(getUsage());
    buffer.append(", pref usage ").append(getPrefUsage());
    buffer.append(", pref id ").append(getPrefId());
    buffer.append(", pref class ").append(getPrefClass());
    buffer.append(", mnemonic ").append(getMnemonicClass());
    buffer.append(", mnemonic id ").append(getMnemonicId());
    return buffer.toString();
  }

}
