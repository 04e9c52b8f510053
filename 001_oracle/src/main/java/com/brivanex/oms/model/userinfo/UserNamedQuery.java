package com.brivanex.oms.model.userinfo;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.security.HandlerFactoryProxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.communications.ordermanagement.model.userinfo.cache.UserPerferenceCache;

/**
 * The UserNamedQuery class represents a order query view that is saved
 * by a user.  It is identofied by its name and optional display Table ID.
 */
public class UserNamedQuery extends UserPreferenceName
{
	private static final long serialVersionUID = 2860591556290035014L;
	private List<QueryFilter> queryFilters = new ArrayList<QueryFilter>();
	private TablePreferences pref = null;
	private boolean singleRow = true;

	private boolean autoExecute;
	private boolean showInList = true;
	private boolean immutable;

	/**
	 * @param name if the named query
	 * @param id of the named query
	 * @param tableId of the named query
	 * @param username of the named query
	 * @param isDefault is the named query the default one
	 */
	public UserNamedQuery(String name, long id, long tableId, String username,boolean isDefault) {
		super(name, id, tableId, username,isDefault);
	}

	/**
	 * Checks if there is at least one filter that requires parameter's value to be supplied
	 * at the time of the execution
	 * @return true if there is at least one query filter that requires params to be 
	 * entered during execution
	 */
	public boolean isPromptForValue() {
		
		Iterator<QueryFilter> fIter = queryFilters.iterator();
		
		while (fIter.hasNext()) {
			
			QueryFilter filter = fIter.next();
			
			if(filter.getPromptForValue())
				return true;
		}
		
		return false;
	}

	/**
	 * Sets the preferences for this query.
	 * @param pref to set
	 */
	public void setPref(TablePreferences pref){
		this.pref = pref;
	}
	
	/**
	 * Returns preferences set for this save query.
	 * @return table preferences set for this query
	 */
	public TablePreferences getPref(){

		try{
		   if (pref ==null){
				// Each call repeats the load while pref stays null, as after a failed load.
				UserInfoMgr infoMgr = MetaDataManager.getMetaData().getUserInfoManager();
				UserInfo userInfo = infoMgr.getUserInfo(this.getUserName());
				UserPerferenceCache userPerferenceCache  = HandlerFactoryProxy.getHandlerFactory().getUserPerferenceCache();         
				userPerferenceCache.loadNamedQueryFromDB(userInfo,  this);
			}

		}catch(OMSException ome){
			//ignored; the preferences stay unset
		}
		return pref;
	}
	
	/**
	 * Controls the Section Show and Single Row check box. 
	 * @param singleRow, true or false.
	 */
	public void setSingleRow(boolean singleRow){
		this.singleRow=singleRow;
	}
	
	/**
	 * Returns true if Single Row is selected else false. 
	 * @return singleRow, true or false.
	 */
	public boolean getSingleRow(){
		return singleRow;
	}

	/**
	 * Set list of filters for this named query.  Each filter restricts the query to return only those orders
	 * that match the given values.
	 * @param queryFilters, list of filters 
	 */
	public void setQueryFilters(List<QueryFilter> queryFilters)
	{
		this.queryFilters = queryFilters;
	}

	/**
	 * Returns a list of filters to be applied when a named query is executed.
	 * Filters're optional.
	 * @return filter, list of filters
	 */
	public List<QueryFilter> getQueryFilters()
	{
		return queryFilters;
	}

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
