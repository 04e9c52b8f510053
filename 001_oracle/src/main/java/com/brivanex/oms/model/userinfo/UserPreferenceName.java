package com.brivanex.oms.model.userinfo;

import java.io.Serializable;
import java.util.Locale;

/**
 * Identity is username, name and table id; the id and default flag take no part in equality.
 */
public class UserPreferenceName implements Serializable
{
	private static final long serialVersionUID = -2303293451942085549L;
	private final String name;
	private long id = -1;
	private long table_id = -1;
	private final String username;
	private boolean isDefault = false;

	private final String key;

	/**
	 * @param name of the named query
	 * @param id of the named query
	 * @param tableId of the named query
	 * @param username of the named query
	 * @param isDefault is the named query the default one?
	 */
	public UserPreferenceName(String name, long id, long tableId, String username,boolean isDefault)
	{
		// The id must be zero or more and the name non-null, so the name fallback never applies.
		if(id < 0)
		  throw new IllegalArgumentException("ID cannot be < 0");

		if (name==null)
			throw new IllegalArgumentException("preference name cannot be null");

		this.name = name != null ? name : "";
		this.id = id;
		this.table_id = tableId;
		// A null username becomes empty so the key never contains "null".
		this.username = username != null ? username : "";
		this.isDefault=isDefault;

		// For example user "bob", name "Open" and table 3 give the key "bob.Open.3".
		key = this.username + "." + this.name + "." + this.table_id;
	}
        
	/**
	 * Returns the name of this UserNamedQuery
	 * @return name of this UserNamedQuery
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Returns the ID for this UserNamedQuery
	 * @return ID for this UserNamedQuery
	 */
	public long getID()
	{
		return id;
	}
	
	/**
	 * Returns the table ID for this UserNamedQuery
	 * @return table ID for this UserNamedQuery
	 */
	public long getTableID()
	{
		return table_id;
	}
	
	/**
	 * Returns the name of the user this UserNamedQuery belongs to
	 * @return name of the work group user who owns this UserNamedQuery
	 */
	public String getUserName()
	{
		return username;
	}
	
	/**
	 * Set this preference name a default  
	 * @param isDefault true to set this name as default, false otherwise
	 */
       public void setIsDefault(boolean isDefault) {
    	      this.isDefault = isDefault;
       }


	/**
	 * Checks if this preference name is default
	 * @return true if this preference name is default, othersize false
	 */
     	public boolean isDefault() {
     		return isDefault;
     	}

    	 
    
	/**
	 * Returns the name of this preference
	 * @return name
	 */
	public String getValue()
	{
		return name;
	}

	/**
	 * Return the description of this user named query
	 * @param locale for description
	 * @return description of this user named query
	 * 
	 */
	public String getDescription(Locale locale)
	{
		return getName();
	}

	
	public int hashCode()
	{
		return key.hashCode();
	}

	public boolean equals(Object other)
	{
		return other instanceof UserPreferenceName ? key.equals(((UserPreferenceName)other).key) : false;
	}
 
}
