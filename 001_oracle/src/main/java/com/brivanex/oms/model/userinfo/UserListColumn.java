package com.brivanex.oms.model.userinfo;

import java.io.Serializable;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.userinfo.Mnemonic;

/**
 * User Column represents data entity to store information in the persitant storage
 * about a user's list column.
 * 
 */
public class UserListColumn implements Serializable
{
	private static final long serialVersionUID = 2384031247760501001L;
	private String userName = null;
	private String className = null;
	private final long id;
	private final long position;
	private String width;
	private String path = null;
	private String sortType = null;
	private Mnemonic mnemonic = null;
	private boolean sortable;
	private final long cartridgeId;
	private CartridgeDef cartridge;
	private int sortIndex = 0;	

	/**
	 * Sortable is derived from sortType: any non-null sort type makes the column sortable.
	 */
	public UserListColumn(String userName, String theClass, long id, long pos, 
			String path, String sortType, int sortIndex, Mnemonic mnemonic, long cartridgeId, String width)
	{
		this.userName = userName;
		this.className = theClass;
		this.id = id;
		this.position = pos;
		this.width = width;
		this.path = path;
		this.sortType = sortType;
		this.sortIndex = sortIndex;
				
		// A non-null but unrecognised sort type still counts as sortable; TablePreferences filters
		// to ASC or DESC separately.
		if(sortType == null)
			sortable = false;
		else
			sortable = true;
		
		this.mnemonic = mnemonic;
		this.cartridgeId = cartridgeId;
	}

	/**
	 * Returns user name associated with this user column 
	 * @return user name
	 */
	public String getUserName()
	{
		return userName;
	}

	/**
	 * Returns mnemonic associated with this user column
	 * @return mnemonic
	 */
	public Mnemonic getMnemonic()
	{
		return mnemonic;
	}

	/**
	 * Returns mnemonic path associated with this user column
	 * @return mnemonic path
	 */
	public String getMnemonicPath()
	{
		return path;
	}
	
	/**
	 * Returns the sort type associated with this user column
	 * @return sort type
	 */
	public String getSortType()
	{
		return sortType;
	}
	
	/**
	 * Returns the sort index associated with this user column
	 * @return sort index
	 */
	public int getSortIndex()
	{
		return sortIndex;
	}
	
	/**
	 * Returns mnemonic class associated with this user column 
	 * @return mnemonic class
	 */
	public String getClassName()
	{
		return className;
	}

	/**
	 * Returns the table type id associated with this user column.
	 * @return table id
	 */
	public long getTypeId()
	{
		return id;
	}

	/**
	 * Returns position associated with this user column 
	 * @return position of the user column within the display table
	 */
	public long getPosition()
	{
		return position;
	}

	/**
	 * Returns true if the user column is sortable
	 * @return true if sortable, otherwise false
	 */
	public boolean isSortable()
	{
		return sortable;
	}
	
	/**
	 * checks to see if this UserListColumn is equal to the given UserListColumn
	 * comparator checks the userName, mnemonicPath, class, type id and cartridge id
	 */
	public boolean equals (Object compare)
	{
		//if the object is not of type UserListColumn we return false
		if(!(compare instanceof UserListColumn))
			return false;
			
		UserListColumn compareColumn = (UserListColumn)compare;
		
		//Check the user name, mnemonic path, class name, type id and cartridge id.  If they are all equal then return true
		if(compareColumn.getUserName().equalsIgnoreCase(getUserName()) &&
			compareColumn.getMnemonicPath().equals(getMnemonicPath()) &&
			compareColumn.getClassName().equals(getClassName()) &&
			compareColumn.getTypeId() == getTypeId() &&
			compareColumn.getCartridgeID() == getCartridgeID())
			return true;
		
		return false;
	}
	
	/**
	 * overides hashcode to dictate what makes an object unique
	 * Checks if userName, mnemonic path, class name, type id, and cartridgeId are the same
	 */
	public int hashCode()
	{
		int result = 17;
		result = 37 * result + getUserName().hashCode();
		result = 37 * result + getMnemonicPath().hashCode();
		result = 37 * result + getClassName().hashCode();
		// The long ids are cast to int, keeping only their low 32 bits in the hash.
		result = 37 * result + (int) getTypeId();
		result = 37 * result + (int) getCartridgeID();
		
		return result;
	}
	
	/**
	 * Returns CartridgeID associated with this user column
	 * @return cartridge id
	 */
	public long getCartridgeID()
	{
		return cartridgeId;
	}

	/**
	 * Sets the cartridge associated with this user column
	 * @param c cartridge
	 */
	public void setCartridge(CartridgeDef c) {
		this.cartridge = c;
	}

	/**
	 * Without a cartridge set, the namespace is the string "-1".
	 */
	public String getNamespace() {
		
		if(this.cartridge!=null) 
			 return cartridge.getMnemonic();
		else
			return "-1";
		
	}

	public CartridgeDef getCartridge() {
		return cartridge;
	}
	
	public String getWidth(){
		return width;
	}
	
	
}
