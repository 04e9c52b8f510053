package com.brivanex.oms.model.userinfo;

import java.io.Serializable;

/**
 * Links a user to a preference and its usage -
 * internal object structure used to manipulate
 * user table settings.
 *
 */
class UserGenericPref implements Serializable {
 
  private static final long serialVersionUID = -5173909510832171219L;
  private String userName = null;
  private String prefClass = null;  
  private final long prefId;
  private String prefUsage = null;
  
  
  /**
   * Creates a new <code>UserGenericPref</code> object.
   *
   * @param userName the user name
   * @param prefClass the preference class
   * @param prefId the preference id
   * @param prefUsage the user preference usage
   */
  UserGenericPref( String userName, String prefClass, long prefId, String prefUsage )
  { 
    this.userName = userName;
    this.prefClass = prefClass;
    this.prefId = prefId;
    this.prefUsage = prefUsage;
  }
  
  
  /**
   * Gets the user preference usage.
   *
   * @return the preference usage
   */
  public String getPrefUsage() { return prefUsage; }
  
  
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

}
