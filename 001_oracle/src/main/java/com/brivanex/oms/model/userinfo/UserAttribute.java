package com.brivanex.oms.model.userinfo;

import java.io.Serializable;

/**
 * A UserAttribute represents data entity to store information in the persitant storage
 * about custom user properties.
 * 
 */
public class UserAttribute implements Serializable
{
	private static final long serialVersionUID = -6757775978547131711L;
	private String userName = null;
	private String attrMnemonicClass = null;
	private final long attrMnemonicId;
	private String value = null;
	private final long cartridgeID ;
	private Mnemonic mnemonic = null;

	/**
	 * The mnemonic id and cartridge id are fixed here and cannot be changed later.
	 */
	public UserAttribute(String userName, String attrMnemonicClass, long attrMnemonicId, 
						  String value, Mnemonic mnemonic, long cartridgeID)
	{
		this.userName = userName;
		this.attrMnemonicClass = attrMnemonicClass;
		this.attrMnemonicId = attrMnemonicId;
		this.value = value;
		this.cartridgeID = cartridgeID;
		this.mnemonic = mnemonic;
	}

	/**
	 * Returns user name associated with this user attribute 
	 * @return user name
	 */
	public String getUserName()
	{
		return userName;
	}

	/**
	 * Returns mnemonic associated with this user attribute
	 * @return mnemonic
	 */
	public Mnemonic getMnemonic()
	{
		return mnemonic;
	}

	/**
	 * Returns value associated with this user attribute 
	 * @return value
	 */
	public String getValue()
	{
		return value; 
	}

	/**
	 * Returns mnemonic ID associated with this user attribute 
	 * @return mnemonic ID
	 */
	public long getMnemonicId()
	{
		return attrMnemonicId;
	}

	/**
	 * Returns mnemonic class associated with this user attribute 
	 * @return mnemonic class
	 */
	public String getMnemonicClass()
	{
		return attrMnemonicClass;
	}
	
	/**
	 * Sets the value associated with this user attribute
	 * @param value user attibute value
	 */
	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * Gets the cartridge ID associated with this user attribute
	 * @return cartidge id corresponding to the user attribute
	 */
	public long getCartridgeID()
	{
		return cartridgeID;
	}

}
