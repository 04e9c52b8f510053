package com.brivanex.oms.model.userinfo;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.security.HandlerFactoryProxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.communications.ordermanagement.model.userinfo.cache.UserPerferenceCache;
import oracle.communications.ordermanagement.userinfo.QueryFilter;
import oracle.communications.ordermanagement.userinfo.preferences.TablePreferences;
import oracle.communications.ordermanagement.userinfo.preferences.UserPreferenceName;

/**
 * Maps user to the named query. Named queries are 
 * collections of preferences that can be applied to tables
 * when displaying order information on a page.
 *
 */
public class UserNamedQuery extends UserPreferenceName {

  private static final long serialVersionUID = 2860591556290035014L;

  /**
   * Starts as an empty list, so isPromptForValue works before any filters are set. Passing null to
   * setQueryFilters would make that method throw.
   */
  private List<QueryFilter> queryFilters = new ArrayList<QueryFilter>();

  private TablePreferences pref  = null;

  /**
   * Single row and show-in-list default to true, while auto-execute and immutable default to
   * false.
   */
  private boolean singleRow = true;
  
  private boolean autoExecute ; 
  
  private boolean showInList = true;
  
  private boolean immutable;

  /**
   * Creates a new <code>UserNamedQuery</code> object.
   *
   * @param name the named query name
   * @param id the named query id
   * @param tableId the table id (to which the query refers to)
   * @param username the user name
   * @param isDefault true if the named query is the default one, false otherwise.
   */
  public UserNamedQuery(String name, long id, long tableId, String username, boolean isDefault)
  {
    super(name, id, tableId, username, isDefault);
  }


  /**
   * If any of the query filters is to be prompted for value.
   *
   * @return true if any of the query filters is to 
   *         be prompted for value;
   *         false otherwise.
   */
  public boolean isPromptForValue()
  {
    Iterator<QueryFilter> fIter = queryFilters.iterator();
    while (fIter.hasNext())
    {
      QueryFilter fltr = fIter.next();
      if (fltr.getPromptForValue()) return true;
    } // for each filter
    return false;
  }


  /**
   * Sets table preferences. These preferences
   * are associated with the named query.
   *
   * @param pref the table preferences
   */
  public void setPref(TablePreferences pref) {
    this.pref = pref;
  }


  /**
   * Gets the table preferences for this named query,
   * loading them through the user preference cache if not yet set.
   *
   * @return the table preferences
   */
  public TablePreferences getPref() {
	  try {
		if(pref == null){
			MetaData metaDataManager = MetaDataManager.getMetaData(); 
			UserInfoMgr infoMgr = metaDataManager.getUserInfoManager();
			// The user is looked up by this query's owner name, not by the current session user.
			oracle.communications.ordermanagement.userinfo.UserInfo userInfo = infoMgr.getUserInfo(this.getUserName());
			UserPerferenceCache userPerferenceCache = HandlerFactoryProxy.getHandlerFactory().getUserPerferenceCache();
			userPerferenceCache.loadNamedQueryFromDB(userInfo, this);
		}
	} catch (OMSException e) {
	}
    return pref;
  }

  /**
   * Sets single row flag.
   *
   * Default value is true.
   *
   * @param singleRow true/false
   */
  public void setSingleRow(boolean singleRow)
  {
    this.singleRow = singleRow;
  }


  /**
   * Gets the single row flag.
   *
   * @return singleRow true/false
   */
  public boolean getSingleRow() { return singleRow; }


  /**
   * Stores filters for this named query.
   *
   * @param queryFilters the query filters collection
   */
  public void setQueryFilters(List<QueryFilter> queryFilters)
  {
    this.queryFilters = queryFilters;
  }


  /**
   * Gets the filters for this named query.
   *
   * @return the query filters collection
   */
  public List<QueryFilter> getQueryFilters() { return queryFilters; }

  public boolean isAutoExecute() {
    return autoExecute;
  }

  public void setAutoExecute(boolean autoExecute) {
    this.autoExecute = autoExecute;
  }

  public boolean isShowInList() {
    return showInList;
  }

  public void setShowInList(boolean showInList) {
    this.showInList = showInList;
  }


  public boolean isImmutable() {
    return immutable;
  }

  public void setImmutable(boolean immutable) {
    this.immutable = immutable;
  }
}
