/*
 * Keeps per-user preferences for the order screens, such as worklist and query-list columns,
 * worklist and query filters, named queries, state colors, e-mail, time zone and login screen, as
 * database rows read and written through data proxies. getUserInfo builds a UserInfo on first use,
 * loads its preference names, last query and default preferences into the handler factory's
 * UserPerferenceCache, and caches it by lower-case name. Update and save methods delete the
 * affected rows, insert new ones through updateUserInfo and then mirror the change into that
 * cache. createPreferences rebuilds a UserPreferences from rows for preference -1 plus the chosen
 * ids.
 */
package com.brivanex.oms.model.userinfo;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.order.TaskExecutionMode;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStateImpl;
import com.brivanex.oms.model.userinfo.proxy.DeletePrefProxy;
import com.brivanex.oms.model.userinfo.proxy.DeleteQueryFilterProxy;
import com.brivanex.oms.model.userinfo.proxy.DeleteUserAttrProxy;
import com.brivanex.oms.model.userinfo.proxy.DeleteUserGenericPrefProxy;
import com.brivanex.oms.model.userinfo.proxy.DeleteUserListColumnProxy;
import com.brivanex.oms.model.userinfo.proxy.DeleteUserPrefAttrProxy;
import com.brivanex.oms.model.userinfo.proxy.DeleteUserTaskPrefProxy;
import com.brivanex.oms.model.userinfo.proxy.GetGenericMnemonicProxy;
import com.brivanex.oms.model.userinfo.proxy.GetMultiQueryPrefProxy;
import com.brivanex.oms.model.userinfo.proxy.GetUserAttrSetProxy;
import com.brivanex.oms.model.userinfo.proxy.GetUserGenericPrefSetProxy;
import com.brivanex.oms.model.userinfo.proxy.GetUserListColumnProxy;
import com.brivanex.oms.model.userinfo.proxy.GetUserPrefAttrProxy;
import com.brivanex.oms.model.userinfo.proxy.GetUserPrefsProxy;
import com.brivanex.oms.model.userinfo.proxy.GetUserQueryFilterSetProxy;
import com.brivanex.oms.model.userinfo.proxy.GetUserTaskPreferencesProxy;
import com.brivanex.oms.model.userinfo.proxy.InsertPrefProxy;
import com.brivanex.oms.model.userinfo.proxy.InsertQueryFilterProxy;
import com.brivanex.oms.model.userinfo.proxy.InsertUserAttrProxy;
import com.brivanex.oms.model.userinfo.proxy.InsertUserGenericPrefProxy;
import com.brivanex.oms.model.userinfo.proxy.InsertUserListColumnProxy;
import com.brivanex.oms.model.userinfo.proxy.InsertUserPrefAttrProxy;
import com.brivanex.oms.model.userinfo.proxy.InsertUserTaskPrefProxy;
import com.brivanex.oms.model.userinfo.proxy.SetDefaultQueryProxy;
import com.brivanex.oms.model.userinfo.proxy.UnsetOtherPrefsProxy;
import com.brivanex.oms.model.userinfo.proxy.UpdatePrefProxy;
import com.brivanex.oms.model.userinfo.proxy.UpdateUserInfoProxy;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.security.HandlerFactory;
import com.brivanex.oms.security.HandlerFactoryProxy;
import com.brivanex.oms.util.ObjectVisitor;
import com.brivanex.oms.util.UserUtils;
import com.brivanex.oms.util.VisitMediator;

import java.lang.ref.WeakReference;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.dataaccesslayer.DataProxy;
import oracle.communications.ordermanagement.datadictionary.FlexibleHeader;
import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.model.datadictionary.UserState;
import oracle.communications.ordermanagement.model.filter.FilterOperator;
import oracle.communications.ordermanagement.model.userinfo.cache.UserPerferenceCache;
import oracle.communications.ordermanagement.privilegedoperations.PrivilegedOperations;
import oracle.communications.ordermanagement.privilegedoperations.PrivilegedOperationsLocal;
import oracle.communications.ordermanagement.userinfo.Mnemonic;
import oracle.communications.ordermanagement.userinfo.QueryFilter;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.userinfo.UserListColumn;
import oracle.communications.ordermanagement.userinfo.preferences.PreferenceName;
import oracle.communications.ordermanagement.userinfo.preferences.SortedHeader;
import oracle.communications.ordermanagement.userinfo.preferences.StateColorPreferences;
import oracle.communications.ordermanagement.userinfo.preferences.TablePreferences;
import oracle.communications.ordermanagement.userinfo.preferences.UserPreferenceName;
import oracle.communications.ordermanagement.userinfo.preferences.UserPreferences;
import oracle.communications.ordermanagement.userinfo.preferences.UserTaskPreference;
import oracle.communications.ordermanagement.workgroup.Workgroup;
import oracle.communications.ordermanagement.workgroup.WorklistFilter;

import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.iterators.ArrayIterator;
import org.apache.commons.collections4.iterators.FilterIterator;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrBuilder;
import org.apache.commons.lang3.text.StrTokenizer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserInfoMgr {

	private static final Log LOG = LogFactory.getLog(UserInfoMgr.class);

	/**
	 * Number of worklist filter slots; setAttribute fills slots 0 to 4 from the classes
	 * dynamic_filter through dynamic_filter5, so this must stay in step with those five branches.
	 */
	private static final int MAX_FILTERS = 5;
	private static final int MAX_DYNAMIC_ATTRS = 5;
	/**
	 * Orders columns by their stored position, so a TreeSet built with it lists columns left to
	 * right; two columns with equal position compare as equal and the TreeSet keeps only the first
	 * one added.
	 */
	private static Comparator<UserListColumn> uLCC = new Comparator<UserListColumn>(){
		@Override
		public int compare(UserListColumn object1, UserListColumn object2) {
			long result = (object1.getPosition() - object2.getPosition());
	    	return (int)result;
		}
    	
    };
	/**
	 * Preference scopes, also written as the column type id (cid) of each list column. The values
	 * match OM_USER_WORKLIST_COLUMN_ID and its siblings below, which is how setColumnPreferences
	 * routes a stored column back to the right table. savePreferenceName stores the first two as
	 * the scopes worklist and search_list.
	 */
	private static final int WORKLIST_PREFERENCE = 1;
	private static final int QUERYLIST_PREFERENCE = 2;
	private static final int NOTIFICATIONLIST_PREFERENCE = 3;

	/**
	 * Users already built by getUserInfo, keyed by lower-case name; cleared by the refresh
	 * listener so the next call rebuilds them from the database.
	 */
	private final Map<String, UserInfo> userInfoCache;
	/**
	 * User name to e-mail, read from attribute rows of class user_attr with id 1 at construction
	 * and on each refresh; getUserInfo copies a non-empty entry into the new preferences.
	 */
	private Map<String, String> emailMap = null;

	/**
	 * Every generic mnemonic keyed by MultiKey(class, Long id); filled once by loadData and only
	 * read afterwards. Keys must use a Long id, because a MultiKey holding an Integer with the
	 * same number would not be equal.
	 */
	private Map<MultiKey<?>, Mnemonic> mnemonicHash = null;

	/**
	 * Held weakly; getMetaData refetches from MetaDataManager when the referent has been
	 * collected, and the refresh listener swaps in the new metadata.
	 */
	private transient WeakReference<MetaData> weakMetaData = null;

	/**
	 * Sort positions written with a column: 1 for the primary sort header through 5 for the fifth.
	 * Columns that take no part in sorting get 0 in memory and no sort position in the insert.
	 */
	private static final int SORT_THIS_COLUMN = 1;
	private static final int SORT_THIS_COLUMN2 = 2;
	private static final int SORT_THIS_COLUMN3 = 3;
	private static final int SORT_THIS_COLUMN4 = 4;
	private static final int SORT_THIS_COLUMN5 = 5;

	/**
	 * Class of every list-column row this class writes; on load, only rows of this class are
	 * routed into the three tables.
	 */
	private static final String OM_USER_ORD_LIST_COLUMN_CLASS = "order_list";
	private static final int OM_USER_WORKLIST_COLUMN_ID = 1;
	private static final int OM_USER_QUERYLIST_COLUMN_ID = 2;
	private static final int OM_USER_NOTIFICATIONLIST_COLUMN_ID = 3;
	/**
	 * Preference id for rows that belong to the user as a whole rather than to a named preference.
	 * createPreferences always puts it in its id list, and the notification and query column
	 * layouts are saved under it.
	 */
	private static final int USER_DEFAULT_PREFERENCES = -1;

	/**
	 * Passed to updateUserLastNamedQuery to clear the last query name instead of setting one;
	 * deleteQuery uses it when no query is left.
	 */
	public static final int NONEXISTING_QUERYID = 0;

	/**
	 * Construction does database work: it reads e-mails, runs the user cleanup, then loads the
	 * mnemonic table, which must be created just before loadData fills it. Errors in
	 * getAllUserEmails and loadData are printed and swallowed, so construction goes on with
	 * whatever was read; removeInvalidUsersFromDB catches only proxy and naming errors.
	 */
	public UserInfoMgr(MetaData metaData) {
		userInfoCache = new ConcurrentHashMap<String, UserInfo>();
		weakMetaData = new WeakReference<MetaData>(metaData);
		emailMap = getAllUserEmails();
		mnemonicHash = new HashMap<MultiKey<?>, Mnemonic>();
		removeInvalidUsersFromDB();
		loadData();
		// The listener is added without an immediate refresh, so the state loaded above is used
		// until the first refresh event. A refresh resets only the metadata reference, the user
		// cache and the e-mail map; the mnemonic table is not reloaded. With no registry there is
		// no refresh handling at all.
		RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
		if (refreshListenerRegistry != null) {
			refreshListenerRegistry.addListenerWithoutImmediatelyRefresh(new RefreshListener(){
				public void refresh()
				{
					MetaData metadata = MetaDataManager.getMetaData();
					// A null metadata leaves everything as it was, including the cached users.
					if (metadata != null) {
						weakMetaData = new WeakReference<MetaData>(metadata);
						if (userInfoCache != null) {
							userInfoCache.clear();
						}
						emailMap = getAllUserEmails();
					}
				}

			});
		}
	}	 


	/**
	 * Returns the cached UserInfo for the name or builds one. Building reads the user's workgroups
	 * from metadata, then loads into the preference cache, in order, the preference names, the
	 * last query name and the default preferences. The user is cached only after all of that
	 * returns, so an IllegalStateException from createPreferences leaves nothing cached and the
	 * next call tries again. userName must not be null.
	 */
	public UserInfo getUserInfo(String userName) {
		// Both lookup and storage lower-case the name, so Alice and alice share one entry.
		UserInfo userInfo = userInfoCache.get(userName.toLowerCase()); 

		if (userInfo == null) { 

			HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
			UserPerferenceCache userPerferenceCache = handlerFactory.getUserPerferenceCache();

			Set<Workgroup> workgroups = getMetaData().getWorkgroupManager().getWorkgroupSet(userName);
			userInfo = new UserInfoImpl(userName.toLowerCase(), workgroups,getMetaData()); 


			//load the PreferenceNames
			Set prefNames = createPrefNames(userInfo);
			// Names are stored before createPreferences runs below, which asks userInfo for its
			// default worklist and query names.
			userPerferenceCache.putPreferenceNames(userInfo, prefNames);

			// load user's last query name
			String lastQueryName = loadUserLastQueryName(userInfo);
			userPerferenceCache.putLastQueryName(userInfo, lastQueryName);


			//we always load the default worklist prefName when we load a user

			UserPreferences userPreferences = createPreferences(userInfo, USER_DEFAULT_PREFERENCES);

			// Only a non-empty e-mail from the map overrides what createPreferences already read
			// from the user's attributes.
			String email = emailMap.get(userName);
			if(email != null && !email.isEmpty()){ //if email is null, it means the email is not set
				userPreferences.setEmail(email);
			}

			userPerferenceCache.putPreferences(userInfo, userPreferences);

			// A null current worklist name marks that the default preferences are in use;
			// loadWorklistPreferences sets a named one.
			userInfo.setCurrentWorklistPrefName(null);

			userInfoCache.put(userName.toLowerCase(),userInfo); 

		}	 

		return userInfo;

	}

	/**
	 * Reads generic preference rows for the user and the preference ids in selectSubSet, a
	 * parenthesized list such as "(-1,12)", into UserGenericPref objects. The result set and proxy
	 * are closed in finally even when reading fails, and SQL and proxy errors reach the caller.
	 */
	private Set<UserGenericPref> getUserGenericPrefSet(String userName, String selectSubSet) throws SQLException, ProxyException {

		HashSet<UserGenericPref> userGenericPref=new HashSet<UserGenericPref>();

		ResultSet rs=null;
		GetUserGenericPrefSetProxy dataProxy = null;
		try {
			dataProxy = new GetUserGenericPrefSetProxy (userName.toLowerCase(),selectSubSet);
			rs=dataProxy.execute(); 

			while (rs.next()) {
				String prefClass = rs.getString("CLASS");
				// The id column is read with getInt and widened to long.
				long prefId =rs.getInt("ID");
				String prefUsage = rs.getString("PREFERENCE_USAGE");
				UserGenericPref genPref=new UserGenericPref(userName, prefClass, prefId, prefUsage);
				userGenericPref.add(genPref);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (dataProxy != null) {
				dataProxy.close();	
			}
		}
		return userGenericPref;	
	}
	
	/**
	 * Reads the stored list columns for the ids in selectSubSet, attaching the mnemonic for the
	 * column's class and type id and the cartridge definition from the current metadata. Every
	 * returned column has a non-null cartridge, which removeDuplicatedCol relies on when it reads
	 * the cartridge mnemonic.
	 */
	private Set<UserListColumn> getUserListColumn(String userName, String selectSubSet) throws SQLException, ProxyException {
	    HashSet<UserListColumn> userListColumns=new HashSet<UserListColumn>();
        ResultSet rs=null;
	    GetUserListColumnProxy dataProxy = null;
	    try {
	    	dataProxy = new GetUserListColumnProxy (userName.toLowerCase(),selectSubSet);
	    	rs=dataProxy.execute(); 

	    	while (rs.next()) { 
	    		String attrMnmonicClass= rs.getString("CLASS");
	    		long attrMnemonicId=rs.getInt("ID");
	    		long position= rs.getInt("POSITION");
	    		String mnemonicPath = rs.getString("MNEMONIC_PATH");
	    		long cartridgeId = rs.getInt("CARTRIDGE_ID");
                int sortPosition = rs.getInt("SORT_POSITION");
                String sortType = rs.getString("SORT_TYPE");
            	String width = rs.getString("WIDTH");
	    		// Taken from the preloaded table; null when no generic mnemonic row has this class
	    		// and id.
	    		Mnemonic mnemonic = getMnemonic(attrMnmonicClass, attrMnemonicId);
	    		UserListColumn col=new UserListColumn(userName, attrMnmonicClass, attrMnemonicId, position, mnemonicPath, sortType, sortPosition, mnemonic,cartridgeId, width);
	    		CartridgeDef c = this.getMetaData().getCartridge(cartridgeId);
	    		//silently drop attributes for deleted cartridges
	    		if(c == null){
	    		   if(LOG.isDebugEnabled()){
	    		   LOG.debug(String.format("Dropped user defineded column %s for cartridgeId %d",mnemonicPath, cartridgeId));
	    		   }
	    		   continue;
	    		}
	    		col.setCartridge(c);
	    		userListColumns.add(col);
	    	}
	    } finally {
        	if (rs != null) {
        		rs.close();
        	}
        	if (dataProxy != null) {
        		dataProxy.close();	
	    	}
        }
        return userListColumns;	
	}
	
	/**
	 * Reads task filter rows (task id and type) for the ids in selectSubSet; whether each task
	 * still exists is checked later by removeDuplicatedPreferences and setFilteredTasks.
	 */
	private HashSet<UserTaskPreference> getUserTaskPreferences(String userName, String selectSubSet) throws SQLException, ProxyException {

		HashSet<UserTaskPreference> userTaskPreference=new HashSet<UserTaskPreference>();

		ResultSet rs=null;
		GetUserTaskPreferencesProxy dataProxy = null;
	
		try {
			dataProxy = new GetUserTaskPreferencesProxy (userName.toLowerCase(),selectSubSet);	
			rs=dataProxy.execute(); 
			
			while (rs.next()) {
				long taskId = rs.getInt("TASK_ID");
				String taskType = rs.getString("TASK_TYPE");
				UserTaskPreference utPref = new UserTaskPreference(userName, taskId, taskType);
				userTaskPreference.add(utPref);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (dataProxy != null) {
				dataProxy.close();	
			}
		}
		return userTaskPreference;	
	}

	/**
	 * Looks the mnemonic up by class and id in the table loaded at construction; returns null when
	 * no row had that pair.
	 */
	public Mnemonic getMnemonic(String className, long id) {
		return mnemonicHash.get(new MultiKey(className, new Long(id)));
	}

	/**
	 * Scans every loaded mnemonic and keeps those of class login_screen, returning a new HashSet
	 * on each call.
	 */
	public Set<Mnemonic> getLoginScreenOptions() {
		Set<Mnemonic> subSet = new HashSet<Mnemonic>();

		Iterator<Mnemonic> e = mnemonicHash.values().iterator();

		while (e.hasNext()) {

			Mnemonic mne = e.next();

			if (mne.getMnemonicClass().equals("login_screen")) {

				subSet.add(mne); 

			}
		}

		return subSet;   
	}

	/**
	 * Same scan as getLoginScreenOptions for the class orderListActionDefault.
	 */
	public Set<Mnemonic> getOrderListActionDefaults() {
		HashSet<Mnemonic> subSet = new HashSet<Mnemonic>();

		Iterator<Mnemonic> e = mnemonicHash.values().iterator();

		while (e.hasNext()) {

			Mnemonic mne = e.next();

			if (mne.getMnemonicClass().equals("orderListActionDefault")) {

				subSet.add(mne); 

			}
		}

		return subSet;
	}

	/**
	 * Same scan for class color, walking the keys and looking each value up; setColor searches
	 * these same color mnemonics to turn a name into an id.
	 */
	public Set<Mnemonic> getColorOptions() {
		Set<Mnemonic> subSet = new HashSet<Mnemonic>();

		Iterator<?> it = mnemonicHash.keySet().iterator();

		while (it.hasNext()) {

			MultiKey<?> key = (MultiKey)it.next(); 

			Mnemonic mne = mnemonicHash.get(key);

			if (mne.getMnemonicClass().equals("color")) {
				subSet.add(mne);
			}
		}

		return subSet;    
	}



	/**
	 * Saves a worklist preference under pref's name, creating the name if new, then replaces each
	 * kind of child row for that id: columns, user-state filter, order-state filter,
	 * execution-mode filter, task filter and dynamic filters. The preference cache is updated only
	 * after every database step returned. A null userInfo does nothing.
	 */
	public void updateWorklistPreferences(UserInfo userInfo, 
			TablePreferences pref,
			Set<UserState> states,
			Set<OrderState> orderStates,
			Set<Task> tasks,
			Set<TaskExecutionMode> filterExecMode,
			WorklistFilter[] filters
	)throws OMSException {
		if (userInfo != null) {
			long prefID = 0;
			try {
				// Returns the existing id for a known name or a new sequence value; a new name
				// becomes the worklist default when the user has none yet.
				prefID = savePreferenceName(userInfo,pref.getPrefName(),false, WORKLIST_PREFERENCE);
				updateUserListColumnsInDB(userInfo,pref,WORKLIST_PREFERENCE,prefID);
				updateFilteredStates(userInfo, states, prefID);
				updateFilteredOrderStates(userInfo, orderStates, prefID);
				updateFilteredExecMode(userInfo, filterExecMode, prefID);
				// The returned task preferences cover only the tasks passed in, not the extra rows
				// added for matching tasks in other cartridges, and these are what the cache
				// receives.
				Set<UserTaskPreference> updateUserTaskPreference = updateFilteredTask(userInfo, tasks, prefID);
				updateUserWorkListFilter(userInfo,filters,prefID);
				HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
				handlerFactory.getUserPerferenceCache().updateWorklistUserPreferences(userInfo,pref,states,orderStates,updateUserTaskPreference,filterExecMode,filters);
			} catch (ProxyException ex) {
				// The cause's message is used, so the ProxyException must wrap a cause, as every
				// one built in this class does.
				throw new InternalErrorException(ex.getCause().getMessage());
			}
		}
	}

	/**
	 * Writes the default flag for the current default worklist preference when one exists, then
	 * rebuilds the default preferences into the cache and clears the current named worklist
	 * preference.
	 */
	public void reloadWorklist(UserInfo userInfo)throws OMSException {
		if (userInfo != null) {
			try {
				PreferenceName defPrefName = userInfo.getDefPrefName(WORKLIST_PREFERENCE);
				if(defPrefName != null){
					saveDefPrefName(userInfo,defPrefName.getID());
				}
				// -1 makes createPreferences use the default worklist preference.
				UserPreferences userPreferences = createPreferences(userInfo, USER_DEFAULT_PREFERENCES);
				HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
				UserPerferenceCache userPerferenceCache = handlerFactory.getUserPerferenceCache();	
				userPerferenceCache.putPreferences(userInfo, userPreferences);
				userInfo.setCurrentWorklistPrefName(null);
			} catch (ProxyException ex) {
				throw new InternalErrorException(ex.getCause().getMessage());
			}
		}
	}

	/**
	 * Switches the user to a named worklist preference. The id must still be among the user's
	 * preference names; if another session removed it, an OMSException is thrown before anything
	 * is loaded. Preferences are built from rows for -1, this id and the default query id.
	 */
	public void loadWorklistPreferences(UserInfo userInfo, long prefNameID)throws OMSException {
		if (userInfo != null) {
			PreferenceName wlPreference = userInfo.getPrefName(prefNameID);
			if(wlPreference==null) throw new OMSException("Worklist Preferences with ID =" + prefNameID+ " has been deleted by other session.");
			UserPreferences userPreferences = createPreferences(userInfo, prefNameID);
			HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
			UserPerferenceCache userPerferenceCache = handlerFactory.getUserPerferenceCache();	
			userPerferenceCache.putPreferences(userInfo, userPreferences);
			userInfo.setCurrentWorklistPrefName(wlPreference);
		}
	}

	/**
	 * Deletes every child row of the named worklist preference (columns, state, order-state,
	 * execution-mode and task filters and dynamic filter attributes), then the name itself, then
	 * reloads the default preferences into the cache. An unknown name skips the child deletes and
	 * the name delete does nothing, but the default preferences are still reloaded.
	 */
	public void deleteWorklistPreferences(UserInfo userInfo, String prefName)throws OMSException {
		if (userInfo != null) {
			PreferenceName preferenceName = null;
			try {
				// The lookup is by name, owner and worklist scope.
				preferenceName = userInfo.getPrefName(prefName,userInfo.getName(),WORKLIST_PREFERENCE);  
				if(preferenceName != null){
					long prefID = preferenceName.getID();
					deleteUserListColumnsInDB(userInfo,WORKLIST_PREFERENCE,prefID);
					deleteFilteredStates(userInfo,prefID);
					deleteFilteredOrderStates(userInfo,prefID);
					deleteFilteredExecMode(userInfo,prefID);
					deleteFilteredTask(userInfo,prefID);
					deleteUserWorkListFilter(userInfo,prefID);
					
				}
				// Child rows go first, while the id can still be resolved from the name;
				// deletePreferenceName also picks a new default when this one was the default.
				preferenceName = deletePreferenceName(userInfo,prefName,WORKLIST_PREFERENCE);
			} catch (ProxyException ex) {
				throw new InternalErrorException(ex.getCause().getMessage());
			}              
			UserPreferences userPreferences = createPreferences(userInfo, USER_DEFAULT_PREFERENCES);
			HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
			UserPerferenceCache userPerferenceCache = handlerFactory.getUserPerferenceCache();	
			userPerferenceCache.putPreferences(userInfo, userPreferences);
			userInfo.setCurrentWorklistPrefName(null);	
		}
	}


	/**
	 * Writes the default flag for the user's current default worklist preference, as
	 * reloadWorklist does, without rebuilding preferences; does nothing when there is no default.
	 */
	public void updateDefWorklistPreferences(UserInfo userInfo) throws OMSException{
		if (userInfo != null) {
			try {
				PreferenceName defPrefName = userInfo.getDefPrefName(WORKLIST_PREFERENCE);
				if(defPrefName != null){
					saveDefPrefName(userInfo,defPrefName.getID());
				}
			} catch (ProxyException ex) {
				throw new InternalErrorException(ex.getCause().getMessage());
			}
		}
	}

	/**
	 * Notification columns are stored under preference -1, so there is one layout per user, and
	 * createPreferences reads it back whatever worklist preference is chosen.
	 */
	public void updateNotificationPreferences(UserInfo userInfo,
			TablePreferences pref) throws OMSException{
		if (userInfo != null) {
			try {
				updateUserListColumnsInDB(userInfo,pref,NOTIFICATIONLIST_PREFERENCE, USER_DEFAULT_PREFERENCES);
				HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
				handlerFactory.getUserPerferenceCache().updateNotificationUserPreferences(userInfo,pref);
			} catch (ProxyException ex) {
				throw new InternalErrorException(ex.getCause().getMessage());
			}
		}
	}

	/**
	 * Same as updateNotificationPreferences for the query-list layout under preference -1; named
	 * queries store their own layout through saveQuery instead.
	 */
	public void updateQueryPreferences(UserInfo userInfo,
			TablePreferences pref) throws OMSException{
		if (userInfo != null) {
			try {
				updateUserListColumnsInDB(userInfo,pref,QUERYLIST_PREFERENCE, USER_DEFAULT_PREFERENCES);
				HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
				handlerFactory.getUserPerferenceCache().updateQueryUserPreferences(userInfo,pref);
			} catch (ProxyException ex) {
				throw new InternalErrorException(ex.getCause().getMessage());
			}
		}
	}

	/**
	 * Loads the named query into the preference cache through the user-named query it wraps.
	 */
	public void loadNamedQueryFromDB(UserInfo userInfo,NamedQuery namedQuery) throws OMSException {
        UserPerferenceCache userPerferenceCache = (HandlerFactoryProxy.getHandlerFactory()).getUserPerferenceCache();
		UserNamedQuery userNamedQuery = namedQuery.getUserNamedQuery();	
		userPerferenceCache.loadNamedQueryFromDB(userInfo, userNamedQuery);
	}

	/**
	 * Builds the query-list table preferences of one named query: available headers are the fixed
	 * query headers plus the user's flexible headers, and selected headers are the stored columns
	 * of type 2 for that id, in position order. Returns null for a null user or id -1. The id must
	 * name a NamedQuery, since it is cast without a check.
	 */
	public TablePreferences loadQueryPreferences(UserInfo info, long prefID) throws OMSException {
		TablePreferences queryPreference = null;

		if ((info != null)&&(prefID != -1))  {

			NamedQuery namedQuery = (NamedQuery)info.getPrefName(prefID);
			// The id list in parentheses: id 12 gives "(12)".
			String selectSubSet = "(";
			selectSubSet = selectSubSet + prefID;
			selectSubSet = selectSubSet + ")";

			try {
				String userName = info.getName();
				// Columns stored for several versions of a cartridge are first reduced to one per
				// path, cartridge mnemonic and type.
				Map<?, ?> userCol = removeDuplicatedCol(getUserListColumn(userName, selectSubSet));
				queryPreference = TablePreferences.createQLTablePreferences();
				queryPreference.setPrefName(namedQuery.getName());
				Map<String, Header> availableHeaders = createHeaderMap(FixedHeader.getAvailableQueryFixedHeaders(), (info.removeDuplicatedFH(info.getFlexibleHeaders())));
				queryPreference.setAvailableHeaders(availableHeaders);		

				// Columns sharing a position collapse to one in this set, because uLCC compares
				// them as equal.
				Set<UserListColumn> querySelectedColumns = new TreeSet<UserListColumn>(uLCC);    
				Iterator<?> iter = userCol.keySet().iterator();

				while (iter.hasNext()) {

					Object key = iter.next();

					UserListColumn column = (UserListColumn)userCol.get(key);

					if (column.getClassName().equals(OM_USER_ORD_LIST_COLUMN_CLASS)) {

						// Only query-list columns are taken; worklist and notification columns
						// stored under the same id are ignored.
						switch ((int)column.getTypeId()) {

						case OM_USER_WORKLIST_COLUMN_ID:

							break;        
						case OM_USER_QUERYLIST_COLUMN_ID:
							querySelectedColumns.add(column);	
							break;
						case OM_USER_NOTIFICATIONLIST_COLUMN_ID:

							break;	    	 
						default:
							break;
						}            
					}
				}	 

				queryPreference.setSelectedHeadersFromUserColumns(querySelectedColumns);



			} catch (Exception ex) {
				// Reports the cause's message when there is a cause, otherwise the exception's
				// own.
				throw new InternalErrorException(ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
			}

		}

		return queryPreference;

	}


	/**
	 * Rebuilds the filters of a named query. Each stored row belongs to a position, one per
	 * filter, and its mnemonic id names the field: 1 path, 2 operator, 3 lower value or value
	 * list, 4 upper, 5 and 6 displayed values, 7 prompt flag, the ids updateUserQueryFilters
	 * writes. Filters come back in the order their positions were first met, and filters whose
	 * header no longer exists are left out.
	 */
	public List<QueryFilter> loadQueryFilters(UserInfo info, long prefID) throws OMSException {

		// Filters by position in first-seen order, and the positions dropped because their header
		// is gone.
		final Map<Integer, QueryFilter> queryFiltersByPosition = new LinkedHashMap<Integer, QueryFilter>();
		final Set<Integer> removedPositions = new HashSet<Integer>();
		if (info != null && prefID != -1)  {

			String selectSubSet = "(";
			selectSubSet = selectSubSet + prefID;
			selectSubSet = selectSubSet + ")";

			try {
				String userName = info.getName();
				Set<UserQueryFilterAttribute> userAttrs = getUserQueryFilterSet(userName, selectSubSet );	    		

				UserQueryFilterAttribute[] userAttrArray = userAttrs.toArray(new UserQueryFilterAttribute[]{});

				Comparator<UserQueryFilterAttribute> c = new Comparator<UserQueryFilterAttribute>() {

					@Override
					public int compare(UserQueryFilterAttribute attr1,
							UserQueryFilterAttribute attr2) {
						return Long.compare(attr1.getMnemonicId(), attr2.getMnemonicId());
					}

				};

				// Sorting by mnemonic id puts every path row (1) before every operator row (2) and
				// those before value rows (3), so a filter's header and operator are set before
				// case 3 reads them. Arrays.sort on objects is stable, so rows with equal ids keep
				// their database order.
				Arrays.sort(userAttrArray, 0, userAttrArray.length, c);

				Iterator<UserQueryFilterAttribute> attrIter = new ArrayIterator<UserQueryFilterAttribute>(userAttrArray);

				// The predicate runs as the iterator advances, so a position added to
				// removedPositions by its path row is skipped for all its later rows; this holds
				// because all path rows sort first.
				Predicate<UserQueryFilterAttribute> queryFilterOnly = new Predicate<UserQueryFilterAttribute>() {

					@Override
					public boolean evaluate(UserQueryFilterAttribute attr) {
						return ("query_filter".equals(attr.getMnemonicClass()) && !removedPositions.contains(attr.getPosition()));
					}

				};

				FilterIterator iterator = new FilterIterator(attrIter, queryFilterOnly);

				while (iterator.hasNext()) {
					UserQueryFilterAttribute attr = (UserQueryFilterAttribute)iterator.next();
					int position = attr.getPosition();
					// A filter object is created for a position on its first row.
					QueryFilter queryFilter = queryFiltersByPosition.get(position);

					if (queryFilter == null) {
						queryFilter = new QueryFilter();
						queryFilter.setPosition(position);
						queryFiltersByPosition.put(position, queryFilter);
					}

					String value = attr.getValue();

					switch ((int)attr.getMnemonicId()) {

					case 1:
						queryFilter.setMnemonicPath(value);
						long cartridgeID = attr.getCartridgeID();
						// The header is found by path and cartridge id; when it is missing the
						// filter is removed and its position blocked for the rest of the loop.
						Header header = info.getHeader(MnemonicPath.buildFromString(value), cartridgeID);
						if (header != null){
							queryFilter.setHeader(header);
						}
						else
						{
							LOG.info("The flexible header being used in query preferences with mnemionic "+ value +" is deleted by admin");
							removedPositions.add(position);
							queryFiltersByPosition.remove(position);
						}
						break;

					case 2:
						// The stored text is lower-cased before valueOf, so it must name an
						// operator constant in lower case; any other text makes valueOf throw and
						// ends the load.
						FilterOperator operator = FilterOperator.valueOf(value.toLowerCase());
						queryFilter.setOperator(operator);
						break;

					case 3:
						// With operator in, the value is a comma-separated list parsed as CSV:
						// "A,B" gives {A, B}. A header with a limited value set turns a single
						// value into a one-element set and switches the operator to in; any other
						// header keeps the value as the lower bound.
						if(FilterOperator.in == queryFilter.getOperator()){
							StrTokenizer tokenizer = StrTokenizer.getCSVInstance(value);
							Set<String> values = new HashSet<String>(tokenizer.getTokenList());
							queryFilter.setValues(values);
						}
						else if(queryFilter.getHeader().hasLimitedValueSet()){
							Set<String> values = new HashSet<String>();
							values.add(value);
							queryFilter.setValues(values);
							queryFilter.setOperator(FilterOperator.in);
						}
						else
							queryFilter.setLowerValue(value);
						break;

					case 4:
						queryFilter.setUpperValue(value);
						break;

					case 5:
						queryFilter.setDisplayedLowerValue(value);
						break;

					case 6:
						queryFilter.setDisplayedUpperValue(value);
						break;

					case 7:
						// Stored as on or off by updateUserQueryFilters; anything other than on,
						// in any case, means false.
						queryFilter.setPromptForValue("on".equalsIgnoreCase(value));
						break;

					default:
						break;
					}
				}

			} catch (Exception ex) {
				throw new InternalErrorException(ex.getCause().getMessage());
			}			
		}

		// An empty list comes back for a null user or id -1.
		return new ArrayList<QueryFilter>(queryFiltersByPosition.values());
	}

	/**
	 * Sets the flags of a named query from its query_filter attributes: id 8 single row when the
	 * value is "order", and 10 default, 11 auto execute, 12 show in list, 13 immutable when the
	 * value is Y in any case. These are the ids saveQuery writes; other ids are ignored. A blank
	 * name or id -1 does nothing.
	 */
	public void loadNamedQueryAttributes(String userName, long prefID, UserNamedQuery namedQuery) throws OMSException {
		if (StringUtils.isNotBlank(userName) && prefID != -1)  {

			String selectSubSet = "(";
			selectSubSet = selectSubSet + prefID;
			selectSubSet = selectSubSet + ")";

			try {
				// Attributes are reduced across cartridge versions first; the flags saveQuery
				// writes carry cartridge -1 and pass through unchanged.
				Set<UserAttribute> userAttr = removeDuplicatedAttr(getUserAttributeSet(userName,selectSubSet ));
				Iterator<UserAttribute> iter = userAttr.iterator();

				while (iter.hasNext()) {

					UserAttribute attr = iter.next();	    		 

					if (attr.getMnemonicClass().equals("query_filter")) {

						switch ((int)attr.getMnemonicId()) {

						case 8:
							namedQuery.setSingleRow("order".equalsIgnoreCase(attr.getValue()));
							break;
						case 10:
							namedQuery.setIsDefault("Y".equalsIgnoreCase(attr.getValue()));
							break;
						case 11:
							namedQuery.setAutoExecute("Y".equalsIgnoreCase(attr.getValue()));
							break;
						case 12:
							namedQuery.setShowInList("Y".equalsIgnoreCase(attr.getValue()));
							break;
						case 13:
							namedQuery.setImmutable("Y".equalsIgnoreCase(attr.getValue()));
							break;
						default:
							break;
						}
					}
				}
			} catch (Exception ex) {
				throw new InternalErrorException(ex.getCause().getMessage());
			}

		}
	}

	/**
	 * Returns the value of the user's query_filter attribute with id 9, which
	 * updateUserLastNamedQuery writes as the query name. If several such rows exist the last one
	 * iterated wins, and the set has no defined order. Any error is printed and null is returned,
	 * as for a null user.
	 */
	public String loadUserLastQueryName(UserInfo info) {

		String lastQueryName = null;

		if ((info != null))  {
			try {
				String userName = info.getName();

				// Attributes of every preference are read, because the last-query row is stored
				// under the query's own id, not under -1.
				Set<UserAttribute> userAttr = removeDuplicatedAttr(getUserAttributeSet(userName));
				Iterator<UserAttribute> iter = userAttr.iterator();

				while (iter.hasNext()) {

					UserAttribute attr = iter.next();

					if (attr.getMnemonicClass().equals("query_filter")) {

						switch ((int)attr.getMnemonicId()) {

						case 9:
							lastQueryName = attr.getValue();
							break;

						default:
							break;
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace(System.out);

			}

		}

		return lastQueryName;

	}

	/**
	 * Reads the query filter rows for the ids in selectSubSet, keeping database order in a
	 * LinkedHashSet. A null CARTRIDGE_ID becomes -1, detected with wasNull because getInt returns
	 * 0 for SQL null.
	 */
	private Set<UserQueryFilterAttribute> getUserQueryFilterSet(String userName, String selectSubSet) throws SQLException, ProxyException {

		Set<UserQueryFilterAttribute> userQueryFilterAttributes = new LinkedHashSet<UserQueryFilterAttribute>();

		ResultSet rs=null;
		GetUserQueryFilterSetProxy dataProxy = null;
		
		try {
			dataProxy = new GetUserQueryFilterSetProxy (userName.toLowerCase(),selectSubSet);
			rs=dataProxy.execute(); 

			while (rs.next()) {	  
				int position =rs.getInt("position");
				String attrMnmonicClass= rs.getString("ATTR_MNEMONIC_CLASS");
				long attrMnemonicId=rs.getInt("ATTR_MNEMONIC_ID");
				String value = rs.getString("VALUE");
				long cartridgeID = -1L;
				int cartridgeIDInt = rs.getInt("CARTRIDGE_ID");
				if(!rs.wasNull()) cartridgeID = cartridgeIDInt;
				Mnemonic mnemonic = getMnemonic(attrMnmonicClass, attrMnemonicId);
				UserQueryFilterAttribute attr = new UserQueryFilterAttribute(userName, attrMnmonicClass, attrMnemonicId, value, mnemonic, cartridgeID, position );
				userQueryFilterAttributes.add(attr);	 				

			}

		} finally {
			if (rs != null) {
				rs.close();
			}
			if (dataProxy != null) {
				dataProxy.close();	
			}
		}
		return userQueryFilterAttributes;	
	}

	/**
	 * Saves a query that is not default, not auto-executed, shown in the list and not immutable.
	 */
	public void saveQuery(UserInfo userInfo,List<QueryFilter> filters,TablePreferences pref,boolean singleRow) throws OMSException {
		saveQuery(userInfo, filters, pref, false, singleRow,false, true, false);
	}

	/**
	 * Creates or finds the query name, replaces its columns and filters, then deletes every
	 * attribute of the id and writes the flags again: 8 as order or task, then 10, 11, 12 and 13
	 * as Y or N. The deletion must precede the writes, since it removes all attributes of the
	 * preference. The query then becomes the user's last query, and the cache is updated last.
	 */
	public void saveQuery(UserInfo userInfo,List<QueryFilter> filters, TablePreferences pref, boolean defaultQuery,boolean singleRow, boolean autoExecute, boolean showInList, boolean immutable) throws OMSException {
		if (userInfo != null) {
			try {
				long prefID=savePreferenceName(userInfo, pref.getPrefName(), defaultQuery, QUERYLIST_PREFERENCE);
				updateUserListColumnsInDB(userInfo,pref,QUERYLIST_PREFERENCE, prefID);
				updateUserQueryFilters(userInfo,filters,prefID);	

				String userName = userInfo.getName();
				deleteUserAttributes(userName.toLowerCase(), prefID);
				setUserAttribute(userName.toLowerCase(), "query_filter", 8, singleRow ? "order" : "task", -1, prefID);
				// When defaultQuery is true, setDefaultInDb runs SetDefaultQueryProxy for id 10
				// before writing this query's own flag.
				setDefaultInDb(userName.toLowerCase(), prefID, defaultQuery);
				setUserAttribute(userName.toLowerCase(), "query_filter", 11, autoExecute ? "Y" : "N", -1, prefID);
				setUserAttribute(userName.toLowerCase(), "query_filter", 12, showInList ? "Y" : "N", -1, prefID);
				setUserAttribute(userName.toLowerCase(), "query_filter", 13, immutable ? "Y" : "N", -1, prefID);
				updateUserLastNamedQuery(userInfo, prefID);
				UserPerferenceCache userPerferenceCache = (HandlerFactoryProxy.getHandlerFactory()).getUserPerferenceCache();
				userPerferenceCache.saveQuery(userInfo, defaultQuery, singleRow, autoExecute, showInList, immutable, prefID);
			} catch (ProxyException ex) {
				throw new InternalErrorException(ex.getCause().getMessage());
			}
		}
	}
	
	/**
	 * Writes this preference's default flag as query_filter id 10 with cartridge -1 and value Y or
	 * N; for Y it first runs SetDefaultQueryProxy for the user with the same class and id.
	 */
	private void setDefaultInDb(String userName, long preferenceID, boolean defaultQuery) throws ProxyException {
		String mnemonicClass = "query_filter";
		int defaultQueryMnemonicId = 10;
		int cartridgeId = -1;
		if(defaultQuery) updateUserInfo(new SetDefaultQueryProxy(userName, mnemonicClass, defaultQueryMnemonicId));
		setUserAttribute(userName, mnemonicClass, defaultQueryMnemonicId, defaultQuery ? "Y" : "N", cartridgeId, preferenceID);
	}

	/**
	 * Deletes a named query's columns, filters and attributes, then its name. When it was the last
	 * query used (compared ignoring case), the first remaining query name in the request locale's
	 * collation order becomes the last query; with none left, NONEXISTING_QUERYID clears it.
	 * Example: deleting b from a, b, c while b is last makes a the last query. A null or unknown
	 * name does nothing.
	 */
	public void deleteQuery(UserInfo userInfo,String prefName, Locale reqLocale) throws OMSException {
		if (userInfo != null && prefName!=null) {
			PreferenceName prefNameObject = userInfo.getPrefName(prefName,userInfo.getName(),QUERYLIST_PREFERENCE);
			if (prefNameObject != null){
				try {
					long prefID = prefNameObject.getID();
					deleteUserListColumnsInDB(userInfo,QUERYLIST_PREFERENCE,prefID);
					deleteUserQueryFilters(userInfo.getName(),prefID);
					deleteUserAttributes(userInfo.getName(),prefID);
					// The deleted name is removed from this sorted copy so it cannot be picked as
					// the new last query.
					TreeSet<String> sortedQueryNames = new TreeSet<String>(Collator.getInstance(reqLocale));
					sortedQueryNames.addAll(userInfo.getPrefNames(QUERYLIST_PREFERENCE));
					sortedQueryNames.remove(prefName);
					if(prefName.equalsIgnoreCase(userInfo.getLastQueryName())){
						long newLastQueryID = 0;
						if(!sortedQueryNames.isEmpty()){
							newLastQueryID = userInfo.getPrefName(sortedQueryNames.first(),userInfo.getName(),QUERYLIST_PREFERENCE).getID();
						} 
						updateUserLastNamedQuery(userInfo, newLastQueryID);
					}
					deletePreferenceName(userInfo,prefName,QUERYLIST_PREFERENCE);
				} catch (ProxyException ex) {
					throw new InternalErrorException(ex.getCause().getMessage());
				}
			}
		}
	}

	/**
	 * Returns the id for a preference name in scope cid; an empty name or a null user gives -1
	 * without touching the database, and a known name gives its id. A new name takes the next
	 * value of om_preferences_seq, is inserted with scope worklist or search_list (null for other
	 * scopes) and is added to the cache: query names as non-default, other names as default only
	 * when the user has no default worklist yet.
	 */
	private long savePreferenceName(UserInfo userInfo,String prefName,boolean isDefault,int cid) throws ProxyException {

		UserPerferenceCache userPerferenceCache = (HandlerFactoryProxy.getHandlerFactory()).getUserPerferenceCache();
		long nameId=-1;
		String scopeStr = null;

		if (userInfo != null) {

			String userName = userInfo.getName();

			PreferenceName preferenceName = null;

			// prefName must not be null.
			if (!prefName.equals("")) {

				preferenceName = userInfo.getPrefName(prefName,userName,cid);

				if (preferenceName == null) {


					DataProxy dataProxy  = new DataProxy();

					ResultSet rs  = null;

					try {
						dataProxy.setSQLString("select om_preferences_seq.nextval from dual");
						rs = dataProxy.execute();

						if (rs.next()) {
							nameId = rs.getLong("NEXTVAL");  

							switch(cid) {
							case WORKLIST_PREFERENCE :
								scopeStr = "worklist";
								break;
							case QUERYLIST_PREFERENCE:
								scopeStr = "search_list";
								break;
							default :
								break;
							}



						}
					} catch (Exception ex) {
						// Any failure reading the sequence becomes a ProxyException; errors while
						// closing are only printed.
						throw new ProxyException(
								"Exception when [select om_preferences_seq.nextval from dual]. ", ex);
					} finally {
						try {
							if (rs != null) rs.close();
							if (dataProxy != null) dataProxy.close();
						} catch (Exception ex) {
							ex.printStackTrace(System.out);
						}
					}		
					// The insert runs before the cache changes, so a failed insert leaves the
					// cache as it was.
					updateUserInfo(new InsertPrefProxy(nameId, prefName,userName.toLowerCase(),scopeStr));

					UserPreferenceName newPrefName = null;

					if (cid == QUERYLIST_PREFERENCE) {
						newPrefName = new UserNamedQuery(prefName, nameId,
								cid, userName.toLowerCase(), isDefault);
						userPerferenceCache.addNonDefPrefName(userInfo, newPrefName);
					} else {
						newPrefName =  new UserPreferenceName(prefName, nameId,
								cid, userName.toLowerCase(), isDefault);

						// Checks the worklist scope, so the first worklist name a user saves
						// becomes the default and its flag is written at once.
						if (userInfo.getDefPrefName(WORKLIST_PREFERENCE) == null) {
							newPrefName.setIsDefault(true);
							saveDefPrefName(userInfo,newPrefName.getID());
							userPerferenceCache.addDefPrefName(userInfo,newPrefName);
						} else {			
							userPerferenceCache.addNonDefPrefName(userInfo, newPrefName);    	  	
						}	    	  	     					
					}  
				} else {
					nameId = preferenceName.getID();
				}
			}    
		}

		return nameId;
	}	


	/**
	 * Deletes one preference name of scope cid from the database and the cache. If it was the
	 * default, the user is marked as having deleted the default and, when the scope has other
	 * names, the one after it in the set's iteration order becomes the new default, or the first
	 * when it was last: with A, B, C, deleting default B picks C and deleting default C picks A.
	 * Returns the deleted name for the worklist scope, otherwise null.
	 */
	private PreferenceName deletePreferenceName(UserInfo userInfo,String prefName,int cid) throws ProxyException {
		UserPerferenceCache userPerferenceCache = (HandlerFactoryProxy.getHandlerFactory()).getUserPerferenceCache();
		if (userInfo != null) {
			PreferenceName delPrefName = userInfo.getPrefName(prefName,userInfo.getName(),cid);
			if(delPrefName != null){
				long nameId = delPrefName.getID();
				if(delPrefName.isDefault()) {
					userInfo.setDeletedDefault(true);	
					// Candidates are the user's names in the deleted name's scope, the deleted one
					// included.
					Set<PreferenceName> userPrefs = userInfo.getPrefNamesbyScope((int)delPrefName.getTableID());
					PreferenceName newDefPref = null;
					if (userPrefs.size() > 1) {
						Iterator<PreferenceName> prefIt = userPrefs.iterator();
						while (prefIt.hasNext()) {
							PreferenceName currPref = prefIt.next();
							if (currPref.getName().equals(delPrefName.getName())) {
								if (prefIt.hasNext()) {
									newDefPref = prefIt.next();
								}
								if (newDefPref == null) {
									newDefPref = userPrefs.iterator().next();
								}
								break;
							}
						}
					}
					// The new default is written before the old row is deleted.
					if(newDefPref!=null) {
						UpdatePrefProxy proxy = new UpdatePrefProxy(newDefPref.getID());
						updateUserInfo(proxy);
					}	
				} 
				DeletePrefProxy proxy = new DeletePrefProxy(nameId);
				updateUserInfo(proxy);
				// The cache entry is removed only after the database delete returned.
				userPerferenceCache.deletePrefName(userInfo,nameId);
				if(cid==WORKLIST_PREFERENCE) {
					return delPrefName;
				} else if (cid == QUERYLIST_PREFERENCE)  {
					delPrefName = null;
				}
			}

		}
		return null;
	}

	/**
	 * Runs UnsetOtherPrefsProxy for the user and then UpdatePrefProxy for the id, in that order;
	 * if the first throws, the second is not run.
	 */
	private void saveDefPrefName(UserInfo userInfo,long preferenceId) throws ProxyException {

		String userName = userInfo.getName();
		UnsetOtherPrefsProxy proxy = new UnsetOtherPrefsProxy(preferenceId,userName);
		updateUserInfo(proxy);
		UpdatePrefProxy proxy2 = new UpdatePrefProxy(preferenceId);
		updateUserInfo(proxy2);

	}

	/**
	 * Replaces the columns of class order_list, type cid and preference prefid: existing rows are
	 * deleted, then one row is inserted per selected header at position index + 1 with its width
	 * and, when it is one of the five sorted headers, its sort level. Flexible headers are also
	 * written for each same-path header on another node in the user's workgroups, under that
	 * header's cartridge. Returns the columns built for the selected headers, or null for a null
	 * user.
	 */
	private Set updateUserListColumnsInDB(UserInfo userInfo, TablePreferences pref,int cid,long prefid) throws ProxyException {

		if (userInfo != null) {
			String userName = userInfo.getName();
			// Deleting first makes this a replace: headers no longer selected disappear and
			// positions restart at 1.
			updateUserInfo(new DeleteUserListColumnProxy(userName,OM_USER_ORD_LIST_COLUMN_CLASS,cid,prefid));
			List selectedHeaders = pref.getSelectedHeaders();
			Map<Header,String> selectedHeadersWidth = pref.getSelectedHeadersWidth();
			SortedHeader primarySortHeader = pref.getPrimarySortedHeader();
			// getSortDirection is called on all five levels without a null check, so pref must
			// supply a SortedHeader for every level, even an unused one.
			SortedHeader secondarySortHeader = pref.getNthSortedHeader(2);
			SortedHeader thirdSortHeader = pref.getNthSortedHeader(3);
			SortedHeader fourthSortHeader = pref.getNthSortedHeader(4);
			SortedHeader fifthSortHeader = pref.getNthSortedHeader(5);
			String sortDirection = primarySortHeader.getSortDirection();
			String sortDirection2 = secondarySortHeader.getSortDirection();
			String sortDirection3 = thirdSortHeader.getSortDirection();
			String sortDirection4 = fourthSortHeader.getSortDirection();
			String sortDirection5 = fifthSortHeader.getSortDirection();
			Set wkgrpSet =  userInfo.getWorkgroups();
			Set newUserColumns = new HashSet();
			long cartridgeId = 0;
			Set uniqueKeys = new HashSet();
			String uniqueKey = null;
			for (int index = 0; index < selectedHeaders.size(); index++) {
				String width = "";
				Header header = (Header)selectedHeaders.get(index);
				// A map without an entry for the header gives null, which also falls back to 100px
				// below.
				if (selectedHeadersWidth != null && !selectedHeadersWidth.isEmpty()) {
					width = selectedHeadersWidth.get(header);
				}
				if (width == null || width.equals("")) width = "100px";
				cartridgeId = header.getCartridgeID();
				String pathString = header.getMnemonicPath().toString();	
				// The mnemonic of the column's type (class order_list, id cid) is the same for
				// every column in this call.
				Mnemonic mnemonic = getMnemonic(OM_USER_ORD_LIST_COLUMN_CLASS,cid);
				int position = index + 1;
				InsertUserListColumnProxy proxy = null;
				try {
					UserListColumn column;
					// A header matching several sort levels takes the first in the order primary
					// to fifth.
					if (primarySortHeader.equalsHeader(header)) {
						column = new UserListColumn(userName,OM_USER_ORD_LIST_COLUMN_CLASS, cid,
								position,
								pathString,
								sortDirection,
								SORT_THIS_COLUMN,
								mnemonic,cartridgeId, width
						);	    
						proxy = new InsertUserListColumnProxy(userName.toLowerCase(),OM_USER_ORD_LIST_COLUMN_CLASS, cid,
								position,
								pathString,
								SORT_THIS_COLUMN,
								sortDirection,cartridgeId, width,prefid);
					} else if (secondarySortHeader.equalsHeader(header)) {
						column = new UserListColumn(userName,OM_USER_ORD_LIST_COLUMN_CLASS, cid, 
								position,
								pathString,
								sortDirection2,
								SORT_THIS_COLUMN2,
								mnemonic,cartridgeId, width
						);
						proxy = new InsertUserListColumnProxy(userName.toLowerCase(),OM_USER_ORD_LIST_COLUMN_CLASS, cid, 
								position,
								pathString,
								SORT_THIS_COLUMN2,
								sortDirection2, cartridgeId, width, prefid);
					} else if (thirdSortHeader.equalsHeader(header)) {
						column = new UserListColumn(userName,OM_USER_ORD_LIST_COLUMN_CLASS, cid, 
								position,
								pathString,
								sortDirection3,
								SORT_THIS_COLUMN3,
								mnemonic,cartridgeId, width
						);
						proxy = new InsertUserListColumnProxy(userName.toLowerCase(),OM_USER_ORD_LIST_COLUMN_CLASS, cid, 
								position,
								pathString,
								SORT_THIS_COLUMN3,
								sortDirection3,cartridgeId, width, prefid);				
					} else if (fourthSortHeader.equalsHeader(header)) {
						column = new UserListColumn(userName,OM_USER_ORD_LIST_COLUMN_CLASS, cid, 
								position,
								pathString,
								sortDirection4,
								SORT_THIS_COLUMN4,
								mnemonic,cartridgeId, width
						);	
						proxy = new InsertUserListColumnProxy(userName.toLowerCase(),OM_USER_ORD_LIST_COLUMN_CLASS, cid, 
								position,
								pathString,
								SORT_THIS_COLUMN4,
								sortDirection4,cartridgeId, width, prefid);				
					} else if (fifthSortHeader.equalsHeader(header)) {
						column = new UserListColumn(userName,OM_USER_ORD_LIST_COLUMN_CLASS, cid, 
								position,
								pathString,
								sortDirection5,
								SORT_THIS_COLUMN5,
								mnemonic,cartridgeId, width
						);	
						proxy = new InsertUserListColumnProxy(userName.toLowerCase(),OM_USER_ORD_LIST_COLUMN_CLASS, cid, 
								position,
								pathString,
								SORT_THIS_COLUMN5,
								sortDirection5,cartridgeId, width, prefid);				
					} else {
						column = new UserListColumn(userName, OM_USER_ORD_LIST_COLUMN_CLASS,cid,
								position,
								pathString,
								"",
								0,
								mnemonic,cartridgeId, width);
						// Unsorted columns store a null sort position and an empty direction; in
						// memory they get sort position 0.
						proxy = new InsertUserListColumnProxy(userName.toLowerCase(),OM_USER_ORD_LIST_COLUMN_CLASS,cid,
								position,
								pathString,
								null,
								"",cartridgeId, width, prefid);
					}
					// The key joins preference id, column class, position and cartridge id as
					// text. For example, prefid 12, position 3 and cartridge 45 give
					// "12order_list3_45"; the separator keeps position and cartridge apart. A row
					// is inserted only once per key.
					uniqueKey = prefid + OM_USER_ORD_LIST_COLUMN_CLASS + position + "_" + cartridgeId;
					newUserColumns.add(column);
					if(!uniqueKeys.contains(uniqueKey)){
						uniqueKeys.add(uniqueKey);
						updateUserInfo(proxy);	
					}
				} catch (ProxyException ex) {
					throw ex;
				} finally {
					try {
						if (proxy != null) proxy.close(); 
					} catch (Exception ex) {}

				}
				try {

					// A positive cartridge id is taken to mean a flexible header, which the cast
					// below requires; fixed headers get no copies.
					if (cartridgeId > 0) {
						FlexibleHeader header_1 = (FlexibleHeader)selectedHeaders.get(index);
						for(Iterator wgIterator = wkgrpSet.iterator(); wgIterator.hasNext();)
						{
							Workgroup workgroup = (Workgroup) wgIterator.next();
							Set flexibleheaderset = workgroup.getFlexibleHeaders();
							for(Iterator fhIterator = flexibleheaderset.iterator(); fhIterator.hasNext();)
							{
								FlexibleHeader fhwg = (FlexibleHeader) fhIterator.next();
								// A copy is written for each workgroup header with the same path
								// on a different node. It keeps the sort level only for the
								// primary sort header; other sort levels are written unsorted. The
								// key check stops two workgroups sharing a cartridge from
								// inserting the same row twice.
								if((header_1.getMnemonicPath()).equals(fhwg.getMnemonicPath()) && header_1.getNodeID()!=fhwg.getNodeID())
								{	if (primarySortHeader.equalsHeader(header)) 
										proxy = new InsertUserListColumnProxy(userName.toLowerCase(),OM_USER_ORD_LIST_COLUMN_CLASS, cid, 
												position,
												pathString,
												SORT_THIS_COLUMN,
												sortDirection,fhwg.getCartridge().getID(), width, prefid);
									else 
										proxy = new InsertUserListColumnProxy(userName.toLowerCase(),OM_USER_ORD_LIST_COLUMN_CLASS, cid,
												position,
												pathString,
												null,
												"",fhwg.getCartridge().getID(), width, prefid);
									uniqueKey = prefid + OM_USER_ORD_LIST_COLUMN_CLASS + position + "_" + fhwg.getCartridge().getID();
									if(!uniqueKeys.contains(uniqueKey)){
										uniqueKeys.add(uniqueKey);
										updateUserInfo(proxy);
									}

								}

							}
						}

					}	
				} catch (ProxyException ex) {
					throw ex;
				} finally {
					try {
						if (proxy != null) proxy.close(); 
					} catch (Exception ex) {}

				}


			}

			// Only named queries have their cached layout updated here; the other callers update
			// the cache themselves.
			if (userInfo.getPrefName(prefid) instanceof NamedQuery) {//update the cache of named query.
				UserPerferenceCache userPerferenceCache = (HandlerFactoryProxy.getHandlerFactory()).getUserPerferenceCache();
				userPerferenceCache.updateUserQueryPreferences(userInfo, pref, prefid);
			}
			return newUserColumns;
		}

		return null;
	}

	private boolean deleteUserListColumnsInDB(UserInfo userInfo,int cid,long prefid) throws ProxyException {
		if (userInfo != null) {
			String userName = userInfo.getName();
			DeleteUserListColumnProxy proxy = new DeleteUserListColumnProxy(userName,OM_USER_ORD_LIST_COLUMN_CLASS,cid,prefid);
			updateUserInfo(proxy);
			return true;
		}

		return false;
	} 

	/**
	 * Removes the user-state filter rows (class worklist_filter, usage filter) of one preference.
	 */
	private boolean deleteFilteredStates(UserInfo userInfo,long prefID) throws ProxyException {

		if (userInfo != null) {
			String userName = userInfo.getName();
			DeleteUserGenericPrefProxy proxy = new DeleteUserGenericPrefProxy(userName.toLowerCase(),"worklist_filter","filter",prefID);
			updateUserInfo(proxy);
			return true;
		}

		return false;
	}

	/**
	 * Same as deleteFilteredStates for the class worklist_filter_orderstate.
	 */
	private boolean deleteFilteredOrderStates(UserInfo userInfo, long prefID) throws ProxyException {

		if (userInfo != null) {
			String userName = userInfo.getName();
			DeleteUserGenericPrefProxy proxy = new DeleteUserGenericPrefProxy(userName,"worklist_filter_orderstate","filter", prefID);
			updateUserInfo(proxy);
			return true;
		}

		return false;
	}

	/**
	 * Same as deleteFilteredStates for the class worklist_filter_execmode.
	 */
	private boolean deleteFilteredExecMode(UserInfo userInfo, long prefID) throws ProxyException {

		if (userInfo != null) {
			String userName = userInfo.getName();
			DeleteUserGenericPrefProxy proxy = new DeleteUserGenericPrefProxy(userName,"worklist_filter_execmode","filter", prefID);
			updateUserInfo(proxy);
			return true;
		}

		return false;
	}


	/**
	 * Removes every task filter row of the preference.
	 */
	private boolean deleteFilteredTask(UserInfo userInfo, long prefID) throws ProxyException {

		if (userInfo != null) {
			String userName = userInfo.getName();
			DeleteUserTaskPrefProxy proxy = new DeleteUserTaskPrefProxy(userName,prefID);
			updateUserInfo(proxy);
			return true;
		}

		return false;
	}

	/**
	 * Dynamic worklist filters are stored as user attributes, so this deletes every attribute of
	 * the preference id.
	 */
	private boolean deleteUserWorkListFilter(UserInfo userInfo, long prefID) throws ProxyException {

		if (userInfo != null) {
			String userName = userInfo.getName();	
			deleteUserAttributes(userName, prefID);
			return true;
		}			

		return false;
	}


	/**
	 * Replaces the user-state filter of a preference: deletes its worklist_filter rows with usage
	 * filter, then inserts one row per state id. Returns the new rows as UserGenericPref objects.
	 * stateSet must not be null; an empty set leaves the filter empty.
	 */
	private Set<UserGenericPref> updateFilteredStates(UserInfo userInfo,
			Set<UserState> stateSet, long prefID) throws ProxyException {
		if (userInfo != null) {
			String userName = userInfo.getName();	
			DeleteUserGenericPrefProxy proxy = new DeleteUserGenericPrefProxy(userName,"worklist_filter","filter",prefID);
			updateUserInfo(proxy);
			Iterator<UserState> iter = stateSet.iterator();
			Set<UserGenericPref> newUserStates = new HashSet<UserGenericPref>();
			while (iter.hasNext()) {
				UserState ustate = iter.next();
				UserGenericPref genPref=new UserGenericPref(userName,"worklist_filter", ustate.getID(), "filter");
				newUserStates.add(genPref);
				InsertUserGenericPrefProxy proxy0 = new InsertUserGenericPrefProxy(userName.toLowerCase(),"worklist_filter", ustate.getID(), "filter", prefID);
				updateUserInfo(proxy0);
			}
			return newUserStates;
		}
		return null;
	}

	/**
	 * Same pattern for order states, storing each state's numeric id from getID().value();
	 * setOrderStateFilter reads them back through OrderStateImpl.
	 */
	private Set updateFilteredOrderStates(UserInfo userInfo, Set orderStateSet, long prefID) throws ProxyException {

		if (userInfo != null) {
			String userName = userInfo.getName();	
			DeleteUserGenericPrefProxy proxy = new DeleteUserGenericPrefProxy(userName,"worklist_filter_orderstate","filter",prefID);
			updateUserInfo(proxy);
			Iterator iter = orderStateSet.iterator();
			Set newUserStates = new HashSet();
			while (iter.hasNext()) {
				OrderState orderState = (OrderState)iter.next();
				UserGenericPref genPref=new UserGenericPref(userName,"worklist_filter_orderstate", orderState.getID().value(), "filter");
				newUserStates.add(genPref);
				InsertUserGenericPrefProxy proxy0 = new InsertUserGenericPrefProxy(userName.toLowerCase(),"worklist_filter_orderstate", orderState.getID().value(), "filter",prefID);
				updateUserInfo(proxy0);
			}
			return newUserStates;
		}
		return null;
	}

	/**
	 * Same pattern for execution modes, storing the ordinal of each mode's enum value, so
	 * reordering that enum changes what stored rows mean.
	 */
	private Set updateFilteredExecMode(UserInfo userInfo, Set filterExecMode, long prefID) throws ProxyException {
		if (userInfo != null) {
			String userName = userInfo.getName();	
			DeleteUserGenericPrefProxy proxy = new DeleteUserGenericPrefProxy(userName,"worklist_filter_execmode","filter",prefID);
			updateUserInfo(proxy);
			Iterator iter = filterExecMode.iterator();
			Set newUserStates = new HashSet();
			while (iter.hasNext()) {
				TaskExecutionMode taskExecMode = (TaskExecutionMode)iter.next();
				UserGenericPref genPref=new UserGenericPref(userName, "worklist_filter_execmode", taskExecMode.getEnumValue().ordinal(), "filter");
				newUserStates.add(genPref);
				InsertUserGenericPrefProxy proxy0 = new InsertUserGenericPrefProxy(userName.toLowerCase(),"worklist_filter_execmode",taskExecMode.getEnumValue().ordinal(),"filter",prefID);
				updateUserInfo(proxy0);
			}
			return newUserStates;
		}
		return null;
	}


	/**
	 * Replaces the task filter of a preference; a null task set only deletes the old rows.
	 * Otherwise each task is inserted with its type code, and for a task with a positive cartridge
	 * id every task in the user's workgroups with the same mnemonic, type and cartridge mnemonic
	 * but a different id is inserted too. Returns preferences only for the tasks passed in.
	 */
	private Set<UserTaskPreference> updateFilteredTask(UserInfo userInfo, Set<Task> taskSet, long prefID) throws ProxyException {
		Set<UserTaskPreference> newUserTasks = new HashSet<UserTaskPreference>();
		if (taskSet == null && (userInfo != null)) {
			String userName = userInfo.getName();	
			DeleteUserTaskPrefProxy proxy = new DeleteUserTaskPrefProxy(userName,prefID);
			updateUserInfo(proxy);    	
		} 
		else if (userInfo != null && taskSet !=null) {
			String userName = userInfo.getName();	
			DeleteUserTaskPrefProxy proxy = new DeleteUserTaskPrefProxy(userName,prefID);
			updateUserInfo(proxy);	
			Iterator<Task> iter = taskSet.iterator();
			
			// Tasks already inserted; add returns false for one seen before, so a workgroup task
			// matched twice is inserted once.
			Set<Task> taskChecks=new HashSet<Task>();
			while (iter.hasNext()) {
				Task tsk = iter.next();
				String type = String.valueOf(tsk.getTypeCode());
				UserTaskPreference pref = new UserTaskPreference(userName, tsk.getID(), type);
				newUserTasks.add(pref);
				InsertUserTaskPrefProxy proxy0 = new InsertUserTaskPrefProxy(userName.toLowerCase(),tsk.getID(),type,tsk.getCartridgeID(),prefID);
				updateUserInfo(proxy0);	
				taskChecks.add(tsk);
			
				// Only cartridge tasks fan out to matching workgroup tasks; tasks without a
				// cartridge are stored once.
				if(tsk.getCartridgeID()>0){
				Set<Workgroup> wkgrpSet = userInfo.getWorkgroups();
				for (Workgroup workgroup : wkgrpSet) {
					Set<Task> tasks = workgroup.getTasks();
					for (Task taskwg : tasks) {
						
							// A match needs the same mnemonic, the same type code as text, the
							// same cartridge mnemonic and a different task id.
							if(taskwg.getMnemonic().equals(tsk.getMnemonic())&&String.valueOf(taskwg.getTypeCode()).equals(type)&&
							taskwg.getCartridge().getMnemonic().equals(tsk.getCartridge().getMnemonic()))
							if(tsk.getID() != taskwg.getID()) {
							if(taskChecks.add(taskwg)){
							InsertUserTaskPrefProxy proxy1 = new InsertUserTaskPrefProxy(userName.toLowerCase(),taskwg.getID(),type,taskwg.getCartridgeID(),prefID);
							updateUserInfo(proxy1);	
							}
							}
						
					}
				}
			}
		}			
	}
		return newUserTasks;
	}

	/**
	 * Replaces the dynamic worklist filters of a preference. Slot i is stored under class
	 * dynamic_filter for i = 0 and dynamic_filterN with N = i + 1 otherwise, which setAttribute
	 * maps back to the same slot; null slots still advance the counter. Each filter becomes
	 * attribute ids 1 path, 2 operator, 3 lower value or value list, 4 upper, 5 and 6 displayed
	 * values, each written only when non-empty.
	 */
	private void updateUserWorkListFilter(UserInfo userInfo, WorklistFilter[] filters, long prefID) throws ProxyException {

		if (userInfo != null) {

			String userName = userInfo.getName();
			String value = null;
			MultiKey attributeKey = null;
			// Keys already written, each (user, preference, class, field, cartridge); put returns
			// null only for a new key, so the first value for a key is the one inserted and later
			// ones are not written.
			Map attributes = new HashMap();
			// All attributes of the preference go first, which also removes slots that are now
			// null.
			deleteUserWorkListFilter(userInfo,prefID);
			int filterId = 1;
			for(WorklistFilter filter : filters){
				if (filter != null) {
					String dynamicFilterKey = "dynamic_filter";
					// Example: filterId 1 gives dynamic_filter, filterId 3 gives dynamic_filter3.
					if (filterId != 1) dynamicFilterKey += filterId;
					String mnemonic = filter.getMnemonicPath().toString();
					long cartridgeID = filter.getHeader().getCartridgeID();
					if (mnemonic != null && mnemonic.length() > 0) {
					     // Numbers are boxed as Long so keys built for the same field compare
					     // equal across writes.
					     attributeKey = new MultiKey(userName,new Long(prefID), dynamicFilterKey,"1",new Long(cartridgeID));
					    if (attributes.put(attributeKey, mnemonic) == null){
					    	setUserAttribute(userName, dynamicFilterKey, 1, mnemonic,cartridgeID, prefID);
					    }
					}

					// Only equals and in are kept; every other operator is stored as between,
					// which is also what parseWorklistFilter reads for any other text.
					String operator;
					if (filter.getOperator()==FilterOperator.equals || filter.getOperator()==FilterOperator.in) {
						operator = filter.getOperator().toString();
					} else {
						operator = FilterOperator.between.toString();
					}
					attributeKey = new MultiKey(userName, new Long(prefID), dynamicFilterKey,"2",new Long(cartridgeID));
					if (attributes.put(attributeKey, operator) == null){
						setUserAttribute(userName, dynamicFilterKey, 2, operator, cartridgeID,prefID);
						}

					// A lower value is stored for equals and between; for in, the value set is
					// joined with commas instead, e.g. {A, B} as "A,B" in set iteration order.
					// Other operators store no lower value.
					if (filter.getOperator()==FilterOperator.equals || filter.getOperator()==FilterOperator.between) {
						if ((value = filter.getLowerValue()) != null && value.length() > 0) {
							attributeKey = new MultiKey(userName, new Long(prefID), dynamicFilterKey,"3",new Long(cartridgeID));
							if (attributes.put(attributeKey, value) == null) {
								setUserAttribute(userName, dynamicFilterKey, 3, value, cartridgeID,prefID);
								}
						}
					}
					else if(filter.getOperator()==FilterOperator.in){
                        Set<String> values;
						if((values = filter.getValues()) != null && !values.isEmpty()){
							attributeKey = new MultiKey(userName, new Long(prefID), dynamicFilterKey,"3",new Long(cartridgeID));
							StrBuilder lowerValueBuilder = new StrBuilder();
					        lowerValueBuilder.appendWithSeparators(values, ",");
					        String lowerValue = lowerValueBuilder.toString();
							if(attributes.put(attributeKey, lowerValue) == null){
								setUserAttribute(userName, dynamicFilterKey, 3, lowerValue, cartridgeID,prefID);
								}
						}
					}


					if ((value = filter.getUpperValue()) != null && value.length() > 0) {
						attributeKey = new MultiKey(userName, new Long(prefID), dynamicFilterKey,"4",new Long(cartridgeID));
						if (attributes.put(attributeKey, value) == null){
							setUserAttribute(userName, dynamicFilterKey, 4, value, cartridgeID,prefID);
							}

					}

					if ((value = filter.getDisplayedLowerValue()) != null && value.length() > 0) {
						attributeKey = new MultiKey(userName, new Long(prefID), dynamicFilterKey,"5",new Long(cartridgeID));
						if (attributes.put(attributeKey, value) == null){
							setUserAttribute(userName, dynamicFilterKey, 5, value,cartridgeID,prefID);
							}

					}

					if ((value = filter.getDisplayedUpperValue()) != null && value.length() > 0) {
						attributeKey = new MultiKey(userName, new Long(prefID), dynamicFilterKey,"6",new Long(cartridgeID));
						if (attributes.put(attributeKey, value) == null){
							setUserAttribute(userName, dynamicFilterKey, 6, value, cartridgeID, prefID);
							}
					}

					// store the filter again for the same header in the other cartridges of the user's workgroups
					if (cartridgeID > 0) {
						Set wkgrpSet =  userInfo.getWorkgroups();
						for(Iterator wgIterator = wkgrpSet.iterator(); wgIterator.hasNext();)
						{
							Workgroup workgroup = (Workgroup) wgIterator.next();
							Set flexibleheaderset = workgroup.getFlexibleHeaders();
							for(Iterator fhIterator = flexibleheaderset.iterator(); fhIterator.hasNext();)
							{
								FlexibleHeader fhwg = (FlexibleHeader) fhIterator.next();
								 String mnemonic1 = fhwg.getMnemonicPath().toString();
								long cartridgeID1 = fhwg.getCartridgeID();
								// The copy goes to each workgroup header with the same path in
								// another cartridge and repeats fields 1 to 6 under that cartridge
								// id; the key map prevents a second write when several workgroups
								// hold it.
								if((mnemonic.equals(mnemonic1) && cartridgeID != cartridgeID1))
								{
									
									if (mnemonic != null && mnemonic.length() > 0) {
									     attributeKey = new MultiKey(userName,new Long(prefID), dynamicFilterKey,"1",new Long(cartridgeID1));
									    if (attributes.put(attributeKey, mnemonic) == null){
									    setUserAttribute(userName, dynamicFilterKey, 1, mnemonic,cartridgeID1, prefID);
									    }
									}
									attributeKey = new MultiKey(userName, new Long(prefID), dynamicFilterKey,"2",new Long(cartridgeID1));
									if (attributes.put(attributeKey, operator) == null){
										setUserAttribute(userName, dynamicFilterKey, 2, operator, cartridgeID1,prefID);
										}
									if (filter.getOperator()==FilterOperator.equals || filter.getOperator()==FilterOperator.between) {
										if ((value = filter.getLowerValue()) != null && value.length() > 0) {
											attributeKey = new MultiKey(userName, new Long(prefID), dynamicFilterKey,"3",new Long(cartridgeID1));
											if (attributes.put(attributeKey, value) == null) {
												setUserAttribute(userName, dynamicFilterKey, 3, value, cartridgeID1,prefID);
												}
										}
									}
									else if(filter.getOperator()==FilterOperator.in){
				                        Set<String> values;
										if((values = filter.getValues()) != null && !values.isEmpty()){
											attributeKey = new MultiKey(userName, new Long(prefID), dynamicFilterKey,"3",new Long(cartridgeID1));
											StrBuilder lowerValueBuilder = new StrBuilder();
									        lowerValueBuilder.appendWithSeparators(values, ",");
									        String lowerValue = lowerValueBuilder.toString();
											if(attributes.put(attributeKey, lowerValue) == null){
												setUserAttribute(userName, dynamicFilterKey, 3, lowerValue, cartridgeID1,prefID);
												}
										}
									}

									if ((value = filter.getUpperValue()) != null && value.length() > 0) {
										attributeKey = new MultiKey(userName, new Long(prefID), dynamicFilterKey,"4",new Long(cartridgeID1));
										if (attributes.put(attributeKey, value) == null){
											setUserAttribute(userName, dynamicFilterKey, 4, value, cartridgeID1,prefID);
											}
									}

									if ((value = filter.getDisplayedLowerValue()) != null && value.length() > 0) {
										attributeKey = new MultiKey(userName, new Long(prefID), dynamicFilterKey,"5",new Long(cartridgeID1));
										if (attributes.put(attributeKey, value) == null){
											setUserAttribute(userName, dynamicFilterKey, 5, value,cartridgeID1,prefID);
											}
									}
									if ((value = filter.getDisplayedUpperValue()) != null && value.length() > 0) {
										attributeKey = new MultiKey(userName, new Long(prefID), dynamicFilterKey,"6",new Long(cartridgeID1));
										if (attributes.put(attributeKey, value) == null){
											setUserAttribute(userName, dynamicFilterKey, 6, value, cartridgeID1, prefID);
										}
									}				
			
							}
						}	
					}
				}	
			
			}
			filterId++;
			}

		}
	}

	/**
	 * Replaces all filter rows of a query: deletes the old ones, then writes each non-null filter
	 * at positions 1, 2, 3 and so on, with the field ids that loadQueryFilters reads. The cache is
	 * updated after the writes. Each filter needs a mnemonic path, a header and a non-null value
	 * set, since they are used without a null check.
	 */
	public void updateUserQueryFilters(UserInfo userInfo, List<QueryFilter> queryFilters, long prefID) throws ProxyException {

		if (userInfo != null) {

			UserPerferenceCache userPerferenceCache = (HandlerFactoryProxy.getHandlerFactory()).getUserPerferenceCache();
			String userName = userInfo.getName();
			String value = null;

			// Old rows go first so removed filters and shifted positions leave no stale rows.
			deleteUserQueryFilters(userName,prefID);

			int fieldMnemonicKey = 1;
			int operatorKey = 2;
			int lowerValueKey = 3;
			int upperValueKey = 4;
			int lowerDisplayValueKey = 5;
			int upperDisplayValueKey = 6;
			int promptForValueKey = 7;
			int position = 0;
			for(QueryFilter filter : queryFilters){
				if (filter != null) {
					// Nulls take no position: filters [f1, null, f2] are stored at positions 1 and
					// 2.
					position = position + 1;
					String mnemonic = filter.getMnemonicPath().toString();
					long cartridgeID = filter.getHeader().getCartridgeID();
					if (mnemonic != null && mnemonic.length() > 0) {
						setUserQueryFilter(userName, "query_filter", fieldMnemonicKey, mnemonic, cartridgeID,prefID, position);
					}
					Set<String> filterOperands = filter.getValues();
					FilterOperator filterOperator = filter.getOperator();
					String operator;
					// A missing operator is taken as equals when there are no values and in when
					// there are.
					if(filterOperator != null)
						operator = filterOperator.toString();
					else if(filterOperands.isEmpty())
						operator = FilterOperator.equals.toString();
					else
						operator = FilterOperator.in.toString();
					
					setUserQueryFilter(userName, "query_filter", operatorKey, operator, cartridgeID,prefID, position);
					String lowerValue;
					// With values present they are joined with commas as the lower value, as
					// updateUserWorkListFilter does; otherwise the filter's lower value is used,
					// and an empty result writes nothing.
					if(filterOperands.isEmpty())
						lowerValue = filter.getLowerValue();
					else{
						StrBuilder lowerValueBuilder = new StrBuilder();
					    lowerValueBuilder.appendWithSeparators(filterOperands, ",");
					    lowerValue = lowerValueBuilder.toString();
					}
					if(StringUtils.isNotEmpty(lowerValue))
						setUserQueryFilter(userName, "query_filter", lowerValueKey, lowerValue, cartridgeID, prefID, position);

					if ((value = filter.getUpperValue()) != null && value.length() > 0) {
						setUserQueryFilter(userName, "query_filter", upperValueKey, value, cartridgeID,prefID, position);
					}

					if ((value = filter.getDisplayedLowerValue()) != null && value.length() > 0) {
						setUserQueryFilter(userName, "query_filter", lowerDisplayValueKey, value,cartridgeID,prefID, position);
					}

					if ((value = filter.getDisplayedUpperValue()) != null && value.length() > 0) {
						setUserQueryFilter(userName, "query_filter", upperDisplayValueKey, value, cartridgeID,prefID, position);
					}
					// The prompt flag is always written, as on or off.
					setUserQueryFilter(userName, "query_filter", promptForValueKey, filter.getPromptForValue() ? "on" : "off", cartridgeID,prefID, position);	    					
				}
			}	
			userPerferenceCache.updateUserQueryFilters(userInfo, queryFilters, prefID);
		}    	 

	}

	/**
	 * Deletes every query_filter attribute with id 9 for the user, then, unless prefID is
	 * NONEXISTING_QUERYID, writes that preference's name as id 9 under prefID and caches it; with
	 * 0 the cached name becomes null. prefID must be one of the user's preference names.
	 */
	public void updateUserLastNamedQuery(UserInfo userInfo, long prefID) throws ProxyException {
		UserPerferenceCache userPerferenceCache = (HandlerFactoryProxy.getHandlerFactory()).getUserPerferenceCache();
		if (userInfo != null) {
			String userName = userInfo.getName();

			// Removing id 9 across all preferences keeps at most one last-query row per user.
			deleteUserAttributes(userName, "query_filter", 9);

			if(prefID != NONEXISTING_QUERYID) {
				String queryName = userInfo.getPrefName(prefID).getName();
				setUserAttribute(userName, "query_filter", 9, queryName, -1, prefID);
				userPerferenceCache.putLastQueryName(userInfo, queryName);
			}
			else userPerferenceCache.putLastQueryName(userInfo, null);
		}

	}

	/**
	 * Deletes the user_attr id 1 attribute (cartridge -1, preference -1) and writes the new e-mail
	 * only when non-empty, so an empty string clears it; the cache gets the value as passed. email
	 * must not be null.
	 */
	public void updateUserEmail(UserInfo userInfo, String email) throws ProxyException {
		if (userInfo != null) {
			String userName = userInfo.getName();	
			deleteUserAttribute(userName, "user_attr",1,-1);
			if (email.length() > 0) {
				setUserAttribute(userName, "user_attr", 1, email,-1,-1);
			}
			HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
			handlerFactory.getUserPerferenceCache().updateEmailUserPreferences(userInfo,email);
		}
	}

	/**
	 * The login screen is stored with the screen's mnemonic id as both attribute id and value,
	 * e.g. 3 as id 3 with value "3"; the row for the id currently in the cached preferences is
	 * deleted first. setAttribute reads it back from the mnemonic id.
	 */
	public void updateUserLoginScreen(UserInfo userInfo, Long screen) throws ProxyException {
		if (userInfo != null) {
			String userName = userInfo.getName();	
			long id = userInfo.getPreferences().getLoginScreenID();
			// The id comes from the cached preferences, so the cache must hold the user's current
			// login screen for the old row to be found.
			deleteUserAttribute(userName, "login_screen",(int)id,-1);
			setUserAttribute(userName, "login_screen",(int)screen.longValue(), String.valueOf(screen.longValue()),-1,-1);
			HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
			handlerFactory.getUserPerferenceCache().updateLoginScreenIDUserPreferences(userInfo,screen);
		}
	}


	/**
	 * Same scheme as updateUserLoginScreen for the class orderListActionDefault.
	 */
	public void updateUserOrderListActionDefault(UserInfo userInfo, Long actionDefault) throws ProxyException {
		if (userInfo != null) {
			String userName = userInfo.getName();	
			long id = userInfo.getPreferences().getOrderListActionDefaultID();
			deleteUserAttribute(userName, "orderListActionDefault", (int)id, -1);
			setUserAttribute(userName, "orderListActionDefault",(int)actionDefault.longValue(), String.valueOf(actionDefault.longValue()),-1,-1);
			HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
			handlerFactory.getUserPerferenceCache().updateOrderListActionDefaultIDUserPreferences(userInfo,actionDefault);
		}
	}

	/**
	 * Stores the zone id as user_attr id 2, or only deletes it when timeZone is null; setAttribute
	 * turns it back with TimeZone.getTimeZone.
	 */
	public void updateUserTimeZone(UserInfo userInfo, TimeZone timeZone) throws ProxyException {
		String timeZoneId = null;
		if (timeZone != null) {
			timeZoneId = timeZone.getID();
		}

		if (userInfo != null) {
			String userName = userInfo.getName();	
			deleteUserAttribute(userName, "user_attr",2,-1);
			if (timeZoneId != null) {
				setUserAttribute(userName, "user_attr", 2, timeZoneId,-1,-1);
			}
		}      
		HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
		handlerFactory.getUserPerferenceCache().updateTimeZoneUserPreferences(userInfo,timeZone);
	}

	/**
	 * Replaces the user's worklist state colors: deletes the matching color rows and the style
	 * rows, inserts a style row for each of six states, then a foreground and a background color
	 * per state. A null color name writes no row for it. The cache is updated last.
	 */
	public void updateUserColorPreference(UserInfo userInfo,StateColorPreferences pref)
	throws ProxyException {

		if (userInfo != null) {
			String userName = userInfo.getName();

			Set userPrefAttributes = getUserPrefAttributeSet(userName);
			Iterator iter = userPrefAttributes.iterator();

			while (iter.hasNext()) {

				UserPrefAttribute attr = (UserPrefAttribute)iter.next();

				if (attr.getPrefClass().equals("worklist_filter") && attr.getPrefUsage().equals("style") && 
						attr.getMnemonicClass().equals("color") && attr.getUserName().equalsIgnoreCase(userName)) {
					// Removes from the local set only; the row itself is deleted by the proxy
					// below.
					iter.remove();
					DeleteUserPrefAttrProxy proxy = new DeleteUserPrefAttrProxy(userName.toLowerCase(),attr.getPrefId(),attr.getUsage());
					updateUserInfo(proxy);

				}

			}	 

			// Removes the state rows stored under usage style.
			DeleteUserGenericPrefProxy deleteStyle = new DeleteUserGenericPrefProxy(userName,"worklist_filter","style");
			updateUserInfo(deleteStyle);

			// Style rows use preference -1 and carry the state id; the color rows below use the
			// same state id as their preference id.
			setStyle(userName, UserState.ACCEPTED_BY_USER);			
			setStyle(userName, UserState.ASSIGNED_TO_USER);
			setStyle(userName, UserState.RECEIVED);
			setStyle(userName, UserState.SUSPENDED);
			setStyle(userName, UserState.OTHERS);
			setStyle(userName, UserState.COMPLETED);

			// Each state gets its foreground then its background row.
			setColor(userName,pref.acceptColor_fg,UserState.ACCEPTED_BY_USER, "foreground");
			setColor(userName,pref.acceptColor_bg,UserState.ACCEPTED_BY_USER, "background");
			setColor(userName,pref.assigned_fg,UserState.ASSIGNED_TO_USER, "foreground");
			setColor(userName,pref.assigned_bg,UserState.ASSIGNED_TO_USER, "background");
			setColor(userName,pref.received_fg,UserState.RECEIVED, "foreground");
			setColor(userName,pref.received_bg,UserState.RECEIVED, "background");	
			setColor(userName,pref.suspend_fg,UserState.SUSPENDED, "foreground");
			setColor(userName,pref.suspend_bg,UserState.SUSPENDED, "background");
			setColor(userName,pref.others_fg,UserState.OTHERS, "foreground");
			setColor(userName,pref.others_bg,UserState.OTHERS, "background");
			setColor(userName,pref.completed_fg,UserState.COMPLETED, "foreground");
			setColor(userName,pref.completed_bg,UserState.COMPLETED, "background");
			
			HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
			handlerFactory.getUserPerferenceCache().updateStateColorUserPreferences(userInfo,pref);
		}
	}

	private void setStyle(String userName, int id) throws ProxyException {
		InsertUserGenericPrefProxy proxy = new InsertUserGenericPrefProxy(userName.toLowerCase(),"worklist_filter", id, "style", -1);
		updateUserInfo(proxy);
	}

	/**
	 * Finds the color mnemonic whose name equals colorName by scanning the table and inserts one
	 * preference attribute for the state id and side. A null name, or a name with no color
	 * mnemonic, writes nothing.
	 */
	private void setColor(String userName, String colorName, int prefId, String ground) throws ProxyException {
		if (colorName == null) return;
		Iterator it = mnemonicHash.keySet().iterator();

		while (it.hasNext()) {

			Object key = it.next(); 

			Mnemonic mne = mnemonicHash.get(key);

			// Names are compared exactly, and the first match ends the scan.
			if (mne.getMnemonicClass().equals("color") && mne.getMnemonicName().equals(colorName)) {
				InsertUserPrefAttrProxy proxy = new InsertUserPrefAttrProxy(userName.toLowerCase(),prefId,mne.getMnemonicId(),ground);
				updateUserInfo(proxy);
				break;
			}
		}	    
	}

	/**
	 * Deletes one attribute by class, id and preference.
	 */
	private void deleteUserAttribute(String userName, String mnemonicClass, int mnemonicId, long prefID) throws ProxyException {
		DeleteUserAttrProxy proxy = new DeleteUserAttrProxy (userName, mnemonicClass, mnemonicId, prefID);
		updateUserInfo(proxy);	
	}

	/**
	 * Deletes every attribute of one preference id.
	 */
	private void deleteUserAttributes(String userName, long prefID) throws ProxyException {
		DeleteUserAttrProxy proxy = new DeleteUserAttrProxy (userName, prefID);
		updateUserInfo(proxy);
	}

	/**
	 * Deletes every attribute of a class and id across all of the user's preferences;
	 * updateUserLastNamedQuery uses it to drop every last-query row.
	 */
	private void deleteUserAttributes(String userName, String mnemonicClass, int mnemonicId) throws ProxyException {
		DeleteUserAttrProxy proxy = new DeleteUserAttrProxy (userName, mnemonicClass, mnemonicId);
		updateUserInfo(proxy);	
	}

	/**
	 * Inserts one attribute under the lower-cased name; callers pass cartridge -1 for values not
	 * tied to a cartridge and preference -1 for user-wide values.
	 */
	private void setUserAttribute(String userName, String mnemonicClass, int mnemonicId, String value, long cartridgeID, long prefID) throws ProxyException {
		InsertUserAttrProxy proxy = new InsertUserAttrProxy (userName.toLowerCase(), mnemonicClass,mnemonicId,value, cartridgeID, prefID);
		updateUserInfo(proxy);	
	}

	/**
	 * Deletes all query filter rows of one preference.
	 */
	private void deleteUserQueryFilters(String userName, long prefID) throws ProxyException {

		DeleteQueryFilterProxy proxy = new DeleteQueryFilterProxy (userName, prefID);
		updateUserInfo(proxy);

	}

	/**
	 * Inserts one query filter field at a filter position.
	 */
	private void setUserQueryFilter(String userName, String mnemonicClass, int mnemonicId, String value, long cartridgeID, long prefID,int position) throws ProxyException {
		InsertQueryFilterProxy proxy = new InsertQueryFilterProxy (userName.toLowerCase(), mnemonicClass, mnemonicId, value, cartridgeID, prefID,position);
		updateUserInfo(proxy);
	}

	/**
	 * Reads attributes for the ids in selectSubSet; a null cartridge id becomes -1, so
	 * removeDuplicatedAttr treats the row as cartridge-free and keeps it.
	 */
	private Set getUserAttributeSet(String userName, String selectSubSet) throws SQLException, ProxyException {

		HashSet userAttributes=new HashSet();
		GetUserAttrSetProxy dataProxy = null;
		ResultSet rs=null;
		try {
			dataProxy = new GetUserAttrSetProxy (userName,selectSubSet);	
			rs=dataProxy.execute(); 

			while (rs.next()) {

				String attrMnmonicClass= rs.getString("ATTR_MNEMONIC_CLASS");
				long attrMnemonicId=rs.getInt("ATTR_MNEMONIC_ID");
				String value = rs.getString("VALUE");
				long cartridgeID = -1L;
				int cartridgeIDInt = rs.getInt("CARTRIDGE_ID");
				if(!rs.wasNull()) cartridgeID = cartridgeIDInt;
				Mnemonic mnemonic = getMnemonic(attrMnmonicClass, attrMnemonicId);
				UserAttribute attr = new UserAttribute(userName,attrMnmonicClass,attrMnemonicId,value,mnemonic,cartridgeID) ;
				userAttributes.add(attr);	 

			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (dataProxy != null) {
				dataProxy.close();	
			}
		}
		return userAttributes;	
	}

	/**
	 * Same as the overload above, but for every preference of the user.
	 */
	private Set getUserAttributeSet(String userName) throws SQLException, ProxyException {

		HashSet userAttributes=new HashSet();
		ResultSet rs=null;
		GetUserAttrSetProxy dataProxy = null;
		try {
			dataProxy = new GetUserAttrSetProxy (userName);
			rs=dataProxy.execute();

			while (rs.next()) {
				String attrMnmonicClass= rs.getString("ATTR_MNEMONIC_CLASS");
				long attrMnemonicId=rs.getInt("ATTR_MNEMONIC_ID");
				String value = rs.getString("VALUE");
				long cartridgeID = -1L;
				int cartridgeIDInt = rs.getInt("CARTRIDGE_ID");
				if(!rs.wasNull()) cartridgeID = cartridgeIDInt;
				Mnemonic mnemonic = getMnemonic(attrMnmonicClass, attrMnemonicId);
				UserAttribute attr = new UserAttribute(userName,attrMnmonicClass,attrMnemonicId,value,mnemonic,cartridgeID) ;	    	 
				userAttributes.add(attr);
			}

		} finally {
			if (rs != null) {
				rs.close();
			}
			if (dataProxy != null) {
				dataProxy.close();	
			}
		}
		return userAttributes;			 
	}

	/**
	 * Reads every preference attribute of the user. SQL errors while reading become a
	 * ProxyException, and an error closing the result set is ignored so the proxy is still closed.
	 */
	private Set getUserPrefAttributeSet(String userName) throws ProxyException {

		HashSet userPrefAttributes=new HashSet();
		ResultSet rs=null;

		GetUserPrefAttrProxy dataProxy = null;

		try {
			dataProxy = new GetUserPrefAttrProxy (userName);
			rs=dataProxy.execute(); 

			while (rs.next()) {

				String prefClass= rs.getString("PREFERENCE_CLASS");
				long prefId=rs.getInt("PREFERENCE_ID");
				String prefUsage= rs.getString("PREFERENCE_USAGE");
				String mnemonicClass= rs.getString("ATTR_MNEMONIC_CLASS");
				long mnemonicId=rs.getInt("ATTR_MNEMONIC_ID");
				String usage= rs.getString("USAGE");
				UserPrefAttribute prefAttr= new UserPrefAttribute(userName,prefClass,prefId,prefUsage,mnemonicClass,mnemonicId,usage);
				userPrefAttributes.add(prefAttr);	 
			}
		} catch (SQLException ex) {
			throw new ProxyException(
					"Got SQLException as :", ex);
		} finally {
			try {
				if (rs != null) rs.close(); 
			} catch (Exception ex) {
			}
			if (dataProxy != null) {
				dataProxy.close();	
			}
		}
		return userPrefAttributes;         
	}


	/**
	 * Loads every row of OM_GENERIC_MNEMONIC into mnemonicHash, keyed by class and Long id. Errors
	 * are printed and swallowed, so after a failure the table holds only the rows read so far and
	 * lookups for the rest return null.
	 */
	private void loadData() {
		Mnemonic mne = null;
		MultiKey<?> key = null;

		String className = null;
		long id = 0;
		String mnemonic = null;
		String desc = null;

		DataProxy dataProxy = null;
		ResultSet rs = null;

		try {

			dataProxy = new DataProxy();

			dataProxy.setSQLString("select * from OM_GENERIC_MNEMONIC"); 

			rs = dataProxy.execute();

			while (rs.next()) {

				className = rs.getString("CLASS");
				id = rs.getInt("ID");
				mnemonic = rs.getString("MNEMONIC");
				desc = rs.getString("DESCRIPTION");

				mne = new Mnemonic(className, id, mnemonic, desc);
				key = new MultiKey(className, new Long(id));

				mnemonicHash.put(key, mne);
			}

		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		} finally {

			try {
				if (rs != null) rs.close();
				if (dataProxy != null) dataProxy.close();
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
			}

		}
	}

	/**
	 * Runs one write proxy, wrapping any failure in a ProxyException that includes the proxy's SQL
	 * text, and always closes the result set and the proxy, ignoring close errors. The writing
	 * methods of this class send their proxies through here.
	 */
	private void updateUserInfo(UpdateUserInfoProxy dataProxy) throws ProxyException {   

		ResultSet rs = null;

		try {

			rs = dataProxy.execute();

		}catch (Exception e) {

			throw new ProxyException(
					"Exception when [" + dataProxy.getSQLString() + "]. ", e);

		} finally {

			try {
				if (rs != null) rs.close();
				if (dataProxy != null) dataProxy.close(); 
			} catch (Exception ex) {
			}       


		}    
	}

	/**
	 * Builds the preferences for a worklist preference id, falling back to the default worklist
	 * preference. The default query preference is always included. Attributes come from preference
	 * -1 plus those two ids. For example, ids 12 and 34 give "(-1,12,34)". Any error is rethrown as
	 * an IllegalStateException.
	 */
	public UserPreferences createPreferences(UserInfo info, long wlPrefID) {


		PreferenceName wlPreference = null;

		// A named worklist id is used only when the user still has it; otherwise, or for -1, the
		// default worklist preference is used.
		if (wlPrefID != USER_DEFAULT_PREFERENCES) {
			wlPreference = info.getPrefName(wlPrefID);
		} 

		if (wlPreference == null) {
			wlPreference = info.getDefPrefName(WORKLIST_PREFERENCE);
		}

		PreferenceName qlPreference = info.getDefPrefName(QUERYLIST_PREFERENCE);
		// The list starts with -1 so user-wide rows are always read; with no named preferences it
		// is "(-1)".
		String selectSubSet = "(" + -1;
		String wlPrefName = "";
		String qlPrefName = "";

		if (wlPreference != null) {
			selectSubSet = selectSubSet + "," + wlPreference.getID();
			wlPrefName = (wlPreference).getName();
		}

		if (qlPreference != null) {
			selectSubSet = selectSubSet + "," + qlPreference.getID();		    
			qlPrefName = (qlPreference).getName();
		}

		selectSubSet = selectSubSet + ")";

		try {
			String userName = info.getName();

			//select the user's attributes for the general and the selected preferences
			Set userAttr =removeDuplicatedAttr(getUserAttributeSet(userName, selectSubSet));

			//select the user's list columns for the general and the selected preferences
			Map userCol = removeDuplicatedCol(getUserListColumn(userName, selectSubSet));
			//select all user preferencetype items for userName
			Set userPrefAttr = getUserPrefAttributeSet(userName);
			// Generic preference rows hold both the state and order-state filters; each setter
			// below picks its own class.
			Set userGenericPreferences = getUserGenericPrefSet(userName,selectSubSet);
			Set<UserTaskPreference> filteredTasks = removeDuplicatedPreferences(getUserTaskPreferences(userName,selectSubSet));
			UserPreferences prefs = new UserPreferences();
			setAttribute(userAttr,prefs, info);
			// UserInfo removes duplicated flexible headers before they become available headers.
			setColumnPreferences(userCol,prefs,info.removeDuplicatedFH(info.getFlexibleHeaders()), wlPrefName, qlPrefName);
			setUserColorPref(userPrefAttr,prefs,info);
			setStateFilter(userGenericPreferences,prefs);
			setOrderStateFilter(userGenericPreferences,prefs);
			// Execution modes are read by a separate query for the same ids.
			setExecModeFilter(userName, selectSubSet, prefs);
			setFilteredTasks(filteredTasks,prefs, info);
			return prefs;
		} catch (Exception ex) {	      
			ex.printStackTrace(System.out);       
			throw new IllegalStateException("Unable to load the preferences of user " + info.getName(), ex);
		}
	}

	/**
	 * Keeps a task preference only when the task still exists in metadata and the user's
	 * workgroups still hold a task with its mnemonic and cartridge id.
	 */
	private void setFilteredTasks(Set<UserTaskPreference> filteredTasks, UserPreferences prefs, UserInfo info) {
		HashSet<UserTaskPreference> subSet=new HashSet<UserTaskPreference>();
		Iterator<UserTaskPreference> iter=filteredTasks.iterator();
		while(iter.hasNext()){
			UserTaskPreference pref = iter.next();
			Task task = getMetaData().getTask(pref.getTaskID(),pref.getTaskType());
			if(task!=null)
			{
				if(info.hasTaskInWorkgroup(task.getMnemonic(), task.getCartridgeID()))
					subSet.add(pref);
			}

		}
		prefs.setUserFilteredTask(subSet);

	}

	/**
	 * Applies attributes to prefs: user_attr 1 e-mail and 2 time zone, login screen and order-list
	 * action default from the mnemonic id, and dynamic_filter to dynamic_filter5 parsed into
	 * worklist filter slots 0 to 4. Sorting by mnemonic id first makes each filter's path and
	 * operator arrive before its values, which case 3 of parseWorklistFilter depends on.
	 */
	public void setAttribute(Set<UserAttribute> attrList, UserPreferences prefs, UserInfo info) {

		WorklistFilter[] worklistFilters = new WorklistFilter[MAX_FILTERS];

		// Copying to an array lets the attributes be sorted without changing the incoming set,
		// which may be unmodifiable.
		UserAttribute[] userAttrArray = attrList.toArray(new UserAttribute[]{});

		Comparator<UserAttribute> c = new Comparator<UserAttribute>() {

			@Override
			public int compare(UserAttribute attr1, UserAttribute attr2) {
				return Long.compare(attr1.getMnemonicId(), attr2.getMnemonicId());
			}

		};

		Arrays.sort(userAttrArray, 0, userAttrArray.length, c);

		for(UserAttribute attr : userAttrArray){
			if (attr.getMnemonicClass().equals("user_attr")) {
				switch ((int)attr.getMnemonicId()) {
				case 1:
					prefs.setEmail(attr.getValue());
					break;    			   
				case 2:
					prefs.setTimeZone(TimeZone.getTimeZone(attr.getValue()));
					break;		   
				default:
					break;
				}
			} else if (attr.getMnemonicClass().equals("login_screen")) {
				// The mnemonic id itself is the chosen screen; the value text is not read.
				prefs.setLoginScreenID(attr.getMnemonicId());
			} else if (attr.getMnemonicClass().equals("orderListActionDefault")) {
				prefs.setOrderListActionDefaultID(attr.getMnemonicId());
			} else if (attr.getMnemonicClass().equals("dynamic_filter")) {
				parseWorklistFilter(worklistFilters,attr,info,0);
			} else if (attr.getMnemonicClass().equals("dynamic_filter2")) {
				parseWorklistFilter(worklistFilters,attr,info,1);
			} else if (attr.getMnemonicClass().equals("dynamic_filter3")) {
				parseWorklistFilter(worklistFilters,attr,info,2);
			} else if (attr.getMnemonicClass().equals("dynamic_filter4")) {
				parseWorklistFilter(worklistFilters,attr,info,3);
			} else if (attr.getMnemonicClass().equals("dynamic_filter5")) {
				parseWorklistFilter(worklistFilters,attr,info,4);
			}
		}

		WorklistFilter[] filters = new WorklistFilter[MAX_FILTERS];

		for(int i = 1; i <=MAX_FILTERS; i++) {
			int index = i - 1;
			WorklistFilter filter = worklistFilters[index];
			if (filter != null && filter.getHeader() != null) { //filters without a header are dropped
				filters[index] = filter;
			} else{
				filters[index] = null;
			}
		}

		prefs.setWorklistFilters(filters);
	}

	/**
	 * Creates the filter in its slot on first use and sets the field named by the attribute's
	 * mnemonic id. Operator text other than equals or in is read as between, matching how
	 * updateUserWorkListFilter stores it. For in, the value is parsed as a CSV list, so "A,B"
	 * gives {A, B}; otherwise it is the lower value.
	 */
	private void parseWorklistFilter(WorklistFilter[] worklistFilters,
			UserAttribute attr, UserInfo info, int filterArrayIndex) {

		String value = attr.getValue();
		long cartridgeID = attr.getCartridgeID();
		// The same slot collects every row of one filter class across calls.
		WorklistFilter worklistFilter = worklistFilters[filterArrayIndex];
		if(worklistFilter == null)
			worklistFilter = new WorklistFilter();
		switch ((int)attr.getMnemonicId()) {
		case 1:
			worklistFilter.setMnemonicPath(value);
			// A missing header leaves the filter without one, and setAttribute later drops it.
			Header header = info.getHeader(MnemonicPath.buildFromString(value), cartridgeID);
			if (header != null)
			    worklistFilter.setHeader(header);
			else{
				LOG.info("The flexible header being used in worklist preferences with mnemionic "+ value +" is deleted by admin");
			}
			break;
		case 2:
			if("equals".equals(value))
			    worklistFilter.setOperator(FilterOperator.equals);
			else if("in".equals(value))
				worklistFilter.setOperator(FilterOperator.in);
			else
			    worklistFilter.setOperator(FilterOperator.between);
			break;
		case 3:
			if(FilterOperator.in == worklistFilter.getOperator()){
				StrTokenizer tokenizer = StrTokenizer.getCSVInstance(value);
				Set<String> values = new HashSet<String>(tokenizer.getTokenList());
				worklistFilter.setValues(values);
			}
			else
			    worklistFilter.setLowerValue(value);
			break;
		case 4:
			worklistFilter.setUpperValue(value);
			break;
		case 5:
			worklistFilter.setDisplayedLowerValue(value);
			break;
		case 6:
			worklistFilter.setDisplayedUpperValue(value);
			break;
		default:
			break;
		}
		
		// Stored back each time so a newly created filter lands in its slot.
		worklistFilters[filterArrayIndex] = worklistFilter;

	}

	/**
	 * Builds the worklist, query-list and notification table preferences: each gets its own fixed
	 * headers plus the user's flexible headers as available headers, and the stored columns routed
	 * by type id 1, 2 or 3 in position order. Only the worklist and query tables get a preference
	 * name.
	 */
	private void setColumnPreferences(Map orderColumn, UserPreferences prefs,Set userFlexibleHeaders, String wlPrefName, String qlPrefName) {
		 
		TablePreferences worklistPreference = TablePreferences.createWLTablePreferences();
		TablePreferences queryPreference = TablePreferences.createQLTablePreferences();
		TablePreferences notificationPreference = TablePreferences.createNLTablePreferences();

		worklistPreference.setPrefName(wlPrefName);
		queryPreference.setPrefName(qlPrefName);

		Map<String, Header> availableHeaders = createHeaderMap(FixedHeader.getAvailableWorklistFixedHeaders(), userFlexibleHeaders);
		worklistPreference.setAvailableHeaders(availableHeaders);	    
		availableHeaders = createHeaderMap(FixedHeader.getAvailableQueryFixedHeaders(), userFlexibleHeaders);
		queryPreference.setAvailableHeaders(availableHeaders);
		availableHeaders = createHeaderMap(FixedHeader.getAvailableNotificationFixedHeaders(), userFlexibleHeaders);
		notificationPreference.setAvailableHeaders(availableHeaders);

		Set<UserListColumn> worklistSelectedColumns = new TreeSet<UserListColumn>(uLCC);
		Set<UserListColumn> querySelectedColumns = new TreeSet<UserListColumn>(uLCC);
		Set<UserListColumn> notificationSelectedColumns = new TreeSet<UserListColumn>(uLCC);

		Iterator iter = orderColumn.keySet().iterator();

		while (iter.hasNext()) {

			Object key = iter.next();

			UserListColumn column = (UserListColumn)orderColumn.get(key);

			if (column.getClassName().equals(OM_USER_ORD_LIST_COLUMN_CLASS)) {

				switch ((int)column.getTypeId()) {

				case OM_USER_WORKLIST_COLUMN_ID:
					worklistSelectedColumns.add(column);      
					break;        
				case OM_USER_QUERYLIST_COLUMN_ID:
					querySelectedColumns.add(column);	
					break;
				case OM_USER_NOTIFICATIONLIST_COLUMN_ID:
					notificationSelectedColumns.add(column);
					break;	    	 
				default:
					break;
				}            
			}
		}

		worklistPreference.setSelectedHeadersFromUserColumns(worklistSelectedColumns);	   
		notificationPreference.setSelectedHeadersFromUserColumns(notificationSelectedColumns);
		queryPreference.setSelectedHeadersFromUserColumns(querySelectedColumns);

		prefs.setWorklistPreferences(worklistPreference);
		prefs.setQueryPreferences(queryPreference);
		prefs.setNotificationPreferences(notificationPreference);
	}

	/**
	 * Keeps the user's color rows for worklist_filter styles and maps each, by its state id and
	 * usage, onto one field of StateColorPreferences; usage background sets the background and any
	 * other usage the foreground. Other state ids are ignored, and fields without a row keep the
	 * values of a new StateColorPreferences.
	 */
	private  void setUserColorPref(Set prefAttr, UserPreferences prefs, UserInfo info) {

		StateColorPreferences colorPref = new StateColorPreferences();
		Iterator iter = prefAttr.iterator();

		//filter out all the preferences that we're not interested in. 
		Collection thisUsersColorPrefs = new ArrayList();
		while (iter.hasNext()) {

			UserPrefAttribute pref = (UserPrefAttribute)iter.next();
			if (pref.getPrefClass().equals("worklist_filter") && pref.getPrefUsage().equals("style") && 
					pref.getMnemonicClass().equals("color") && pref.getUserName().equalsIgnoreCase(info.getName())) {
				thisUsersColorPrefs.add(pref);
			}	 
		}
		
		
		//and then go through the collection to set the user
		Mnemonic mn;

		for (Iterator iterate = thisUsersColorPrefs.iterator();iterate.hasNext();) {

			UserPrefAttribute pref = (UserPrefAttribute)iterate.next();
			// The color name is read from the mnemonic table by the stored mnemonic id, the
			// reverse of what setColor does.
			mn = getMnemonic("color", pref.getMnemonicId());

			switch ((int)pref.getPrefId()) {

			case UserState.ACCEPTED_BY_USER:

				if (pref.getUsage().equals("background")) {
					colorPref.acceptColor_bg = mn.getMnemonicName();
				}
				else
				{
					colorPref.acceptColor_fg = mn.getMnemonicName();
				}
				break;
			case UserState.ASSIGNED_TO_USER:

				if (pref.getUsage().equals("background")) {
					colorPref.assigned_bg = mn.getMnemonicName();
				} else {
					colorPref.assigned_fg = mn.getMnemonicName();
				}
				break;
			case UserState.RECEIVED:
				if (pref.getUsage().equals("background")) {
					colorPref.received_bg = mn.getMnemonicName();
				} else {
					colorPref.received_fg = mn.getMnemonicName();
				}
				break;
			case UserState.SUSPENDED:
				if (pref.getUsage().equals("background")) {
					colorPref.suspend_bg = mn.getMnemonicName();
				} else {
					colorPref.suspend_fg = mn.getMnemonicName();
				}
				break;
			case UserState.OTHERS:
				if (pref.getUsage().equals("background")) {
					colorPref.others_bg = mn.getMnemonicName();
				} else {
					colorPref.others_fg = mn.getMnemonicName();
				}
				break;
			case UserState.COMPLETED:
				if (pref.getUsage().equals("background")) {
					colorPref.completed_bg = mn.getMnemonicName();
				} else {
					colorPref.completed_fg = mn.getMnemonicName();
				}
				break;
			}	 
		}
		prefs.setStateColorPreferences(colorPref);
	}

	/**
	 * Collects the user-state ids of worklist_filter rows with usage filter as UserState objects,
	 * skipping id 6. Style rows share the class but not the usage, so they are not taken.
	 */
	private void setStateFilter(Set prefAttr, UserPreferences prefs) {

		Set filteredStates = new HashSet();
		Iterator iter = prefAttr.iterator();

		while (iter.hasNext()) {

			UserGenericPref pref = (UserGenericPref)iter.next();

			if (pref.getPrefClass().equals("worklist_filter") && pref.getPrefUsage().equals("filter")) {
				if(pref.getPrefId()==6) continue;
				UserState uState = new UserState(pref.getPrefId());
				filteredStates.add(uState);
			}
		}

		prefs.setFilteredStates(filteredStates);
	}

	/**
	 * Collects order states from worklist_filter_orderstate rows, skipping the completed state;
	 * the id is narrowed to short for OrderStateImpl, and an id it rejects is skipped silently.
	 */
	private void setOrderStateFilter(Set prefAttr, UserPreferences prefs) {
		Set filteredOrderStates = new HashSet();
		Iterator iter = prefAttr.iterator();

		while (iter.hasNext()) {

			UserGenericPref pref = (UserGenericPref)iter.next();

			if (pref.getPrefClass().equals("worklist_filter_orderstate") && pref.getPrefUsage().equals("filter")) {
				if(pref.getPrefId()== OrderState.Type.COMPLETED.value()) continue;
				try{
					OrderStateImpl orderState = new OrderStateImpl(Long.valueOf(pref.getPrefId()).shortValue());
					filteredOrderStates.add(orderState);
				}
				catch(Exception e){
					continue;
				}
			}
		}

		prefs.setFilteredOrderStates(filteredOrderStates);
	}

	/**
	 * Reads the execution-mode mnemonics for the ids in selectSubSet and turns each, upper-cased,
	 * into a TaskExecutionMode; a null mnemonic or one the constructor rejects is skipped.
	 */
	private void setExecModeFilter(String userName, String selectSubSet, UserPreferences prefs) throws SQLException, ProxyException {

		Set filteredExecMode = new HashSet();

		ResultSet rs=null;
		GetGenericMnemonicProxy dataProxy = null;

		try {
			dataProxy = new GetGenericMnemonicProxy (userName,selectSubSet); 
			rs=dataProxy.execute(); 
			while (rs.next()) {
				String mnemonic = rs.getString("mnemonic");
				try{
					TaskExecutionMode taskExecMode = new TaskExecutionMode(mnemonic.toUpperCase());	 
					filteredExecMode.add(taskExecMode);
				}
				catch(Exception e){
					continue;
				}
			}

		} finally {
			if (rs != null) {
				rs.close();
			}
			if (dataProxy != null) {
				dataProxy.close();	
			}
		}

		prefs.setFilteredExecMode(filteredExecMode);
	}

	/**
	 * Builds a map from mnemonic path text to header, fixed headers first and then flexible ones.
	 * A flexible header with a fixed header's path replaces its value but keeps its place, because
	 * LinkedHashMap keeps a key's first insertion position. Among flexible headers with the same
	 * path, the last visited wins.
	 */
	public static Map<String, Header> createHeaderMap(Collection<? extends Header> fixedHeaders, Collection<? extends Header> userFlexibleHeaders)
	{
		final Map<String, Header> allHeaders =  new LinkedHashMap<String, Header>();
		ObjectVisitor<Header> visitor = new ObjectVisitor<Header>() {
			public void visitObject(Header header)
			{
				String key = header.getMnemonicPath().toString();
				allHeaders.put(key,header);
			}
		};

		// Fixed headers are visited first so flexible headers can replace them.
		VisitMediator.visitObjects(fixedHeaders, visitor);
		VisitMediator.visitObjects(userFlexibleHeaders, visitor);

		return allHeaders;
	}

	/**
	 * Reads every user_attr id 1 attribute into a name-to-value map; a user with several rows
	 * keeps the last one read. Errors are printed and whatever was read is returned, so a failure
	 * gives a partial or empty map, never null.
	 */
	public Map<String, String> getAllUserEmails() {
		Map<String, String> emailsMap = new HashMap<String, String>();
		DataProxy dataProxy = null;
		ResultSet rs = null;
		try {
			dataProxy = new DataProxy();
			dataProxy.setSQLString("select * from OM_USER_ATTRIBUTES where ATTR_MNEMONIC_CLASS = 'user_attr' and ATTR_MNEMONIC_ID = 1"); 
			rs = dataProxy.execute();
			String userName = null;
			String email = null;	    
			while (rs.next()) {	    	 
				userName = rs.getString("USERNAME");
				email = rs.getString("VALUE");
				emailsMap.put(userName, email);
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		} finally {
			try {
				if (rs != null)	rs.close();
				if (dataProxy != null) dataProxy.close();
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
			}
		}	    
		return emailsMap;
	}	

	/**
	 * Keeps one column per mnemonic path, cartridge mnemonic and type id, choosing among versions
	 * of a cartridge: a column from the default version replaces the kept one, and otherwise a
	 * newer cartridge timestamp replaces it unless the kept one is the default version. Example:
	 * with v1 as default and v2 newer, v1 wins in either order. Returns an unmodifiable map keyed
	 * by those three values.
	 */
	private Map removeDuplicatedCol(Set  values) {
		Map uniqueValues = new HashMap();
		Iterator iterate = values.iterator();
		while(iterate.hasNext()) {
			UserListColumn      value1 = (UserListColumn) iterate.next();
			// The cartridge is never null here because getUserListColumn drops columns without
			// one.
			MultiKey key= new MultiKey(value1.getMnemonicPath(),value1.getCartridge().getMnemonic(),new Long(value1.getTypeId()));
			UserListColumn      value2 = (UserListColumn) uniqueValues.get(key);
			if (value2 != null) {
				CartridgeDef c1 = value1.getCartridge();
				CartridgeDef c2 = value2.getCartridge();
				boolean sameColumn = ((value2.getTypeId() == value1.getTypeId()) && (value2.getMnemonicPath().equals(value1.getMnemonicPath())) && (c2.getMnemonic().equals(c1.getMnemonic())));
				if (sameColumn && (c1.isDefaultVersion() || ((c1.getTimeStamp().compareTo(c2.getTimeStamp()) > 0) && (!c2.isDefaultVersion())))) {
					uniqueValues.put(key,value1);
				}
			} else {
				uniqueValues.put(key,value1);
			}
		}
		return (Collections.unmodifiableMap(uniqueValues));
	}

	/**
	 * Reduces attributes that differ only by cartridge version: two match when value, mnemonic id,
	 * class and cartridge mnemonic are equal. A new match replaces the kept one when its cartridge
	 * is the default version, or is newer while the kept one is not default; otherwise it is
	 * dropped. Attributes with cartridge id 0 or less are always kept, and different values are
	 * never merged.
	 */
	private Set<UserAttribute> removeDuplicatedAttr(Set values) {
		Set<UserAttribute> parsedValues = new HashSet<UserAttribute>();
		UserAttribute value2 = null;
		Iterator iter2 = null;
		boolean keep = true;
		Iterator iterate = values.iterator();
		while(iterate.hasNext()) {
			keep=true;
			UserAttribute value1 = (UserAttribute)iterate.next();
			// Rows with no cartridge skip the matching entirely.
			if(value1.getCartridgeID() > 0){
			CartridgeDef c1 = this.getMetaData().getCartridge(value1.getCartridgeID());	
			iter2 = parsedValues.iterator();
			while(iter2.hasNext())
			{
				value2 = (UserAttribute)iter2.next();
				if (value2.getCartridgeID() > 0) {
					CartridgeDef c2 =  this.getMetaData().getCartridge(value2.getCartridgeID());	
					boolean sameAttribute = (value2.getValue().equals(value1.getValue())) && (value2.getMnemonicId() == value1.getMnemonicId()) && (value2.getMnemonicClass().equals(value1.getMnemonicClass())) && (c2.getMnemonic().equals(c1.getMnemonic()));
					if (sameAttribute && !(c1.isDefaultVersion()) && !((c1.getTimeStamp().compareTo(c2.getTimeStamp()) > 0) && (!c2.isDefaultVersion()))) {
						keep = false;
						break;
					} else if (sameAttribute) {
						// Breaking right after remove means the iterator is not used on the
						// changed set.
						parsedValues.remove(value2);
						break;
					}
				}
			}
			}
			if(keep)
			{
				parsedValues.add(value1);
			}
		}
		return (Collections.unmodifiableSet(parsedValues));
	}

	/**
	 * Keeps one task preference per task mnemonic and cartridge mnemonic, dropping those whose
	 * task is gone from metadata. A later match is dropped when its cartridge is not the default
	 * version and is not newer than the kept one; otherwise it replaces it. The break right after
	 * remove ends the inner loop before the for-each touches the changed set.
	 */
	private Set<UserTaskPreference> removeDuplicatedPreferences(Set<UserTaskPreference> values) {
		Set<UserTaskPreference> parsedValues = new HashSet<UserTaskPreference>();
		boolean keep = true;
		for(UserTaskPreference value1 : values) {
			keep=true;
			Task task1 = this.getMetaData().getTask(value1.getTaskID(), value1.getTaskType());
			if (task1 == null) {
				continue;
			}
			for(UserTaskPreference value2 : parsedValues) {
					Task task2 = this.getMetaData().getTask(value2.getTaskID(),value2.getTaskType());
						if((task2.getMnemonic().equals(task1.getMnemonic())) && (task2.getCartridge().getMnemonic().equals(task1.getCartridge().getMnemonic()))){
						if (!((task1.getCartridge().isDefaultVersion())) &&  (task1.getCartridge().getTimeStamp().compareTo(task2.getCartridge().getTimeStamp()) <= 0)) {
						keep = false;
						} else {
							parsedValues.remove(value2);
						}
						break;
					}
			}
			if(keep)
			{
				parsedValues.add(value1);
			}
		}
		return (Collections.unmodifiableSet(parsedValues));
	}

	/**
	 * Reads the user's preference names; any error is printed and null is returned, which
	 * getUserInfo then stores in the cache.
	 */
	public Set<UserPreferenceName> createPrefNames(UserInfo info) {

		Set<UserPreferenceName> prefNames = null;

		try {
			String userName = info.getName();
			prefNames = getUserPrefNameSet(userName);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}

		return prefNames;
	}

	/**
	 * Scope worklist gives a worklist UserPreferenceName; any other scope gives a UserNamedQuery
	 * in the query-list scope. DEFAULT_PREF of Y, in any case, marks the default.
	 */
	private Set<UserPreferenceName> getUserPrefNameSet(String userName) throws SQLException, ProxyException {
		HashSet<UserPreferenceName>  userPrefNames=new HashSet<UserPreferenceName>();


		ResultSet rs=null;
		GetUserPrefsProxy dataProxy = null;

		try {
			dataProxy = new GetUserPrefsProxy (userName); 
			rs=dataProxy.execute(); 

			while (rs.next()) {	  
				String name =rs.getString("PREFERENCE_NAME");
				long id = rs.getInt("PREFERENCE_ID");
				String scope =rs.getString("SCOPE");
				String isDefaultStr =rs.getString("DEFAULT_PREF");
				rs.getString("ACTION");
				UserPreferenceName prefName;
				// SCOPE must not be null.
				if (scope.equals("worklist")) {
					prefName = new UserPreferenceName(name,id,WORKLIST_PREFERENCE,userName,"Y".equalsIgnoreCase(isDefaultStr));
				} else {
					prefName = new  UserNamedQuery(name,id,QUERYLIST_PREFERENCE,userName,"Y".equalsIgnoreCase(isDefaultStr));
				}
				userPrefNames.add(prefName);	 				

			}

		} finally {
			if (rs != null) {
				rs.close();
			}
			if (dataProxy != null) {
				dataProxy.close();	
			}
		}
		return userPrefNames;	
	}


	/**
	 * Returns the metadata through the weak reference, fetching the current one from
	 * MetaDataManager when it has been collected; null comes back only when MetaDataManager also
	 * gives null.
	 */
	private MetaData getMetaData() {
		if(weakMetaData.get() == null)
			weakMetaData = new WeakReference<MetaData>(MetaDataManager.getMetaData());
		return weakMetaData.get();
	}

/**
 * Reads class and id pairs for the ids in selectSubSet through GetMultiQueryPrefProxy, each as a
 * UserGenericPref with usage filter.
 */
private static Set getUserQueryMultiPrefSet(String userName, String selectSubSet) throws SQLException, ProxyException {

		HashSet<UserGenericPref> userGenericPref=new HashSet<UserGenericPref>();

		ResultSet rs=null;
		GetMultiQueryPrefProxy dataProxy = null;

		try {
			dataProxy = new GetMultiQueryPrefProxy(userName,selectSubSet);
			rs=dataProxy.execute(); 

			while (rs.next()) {

				String prefClass= rs.getString("CLASS");
				long prefId=rs.getInt("ID");
				UserGenericPref genPref=new UserGenericPref(userName, prefClass, prefId, "filter");
				userGenericPref.add(genPref);

			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (dataProxy != null) {
				dataProxy.close();	
			}
		}
		return userGenericPref;	
	}


	/**
	 * Builds the id list from prefID, e.g. 12 gives "(12)", and runs the read above; errors are
	 * printed.
	 */
	public static void updateQueryMultiPref(UserInfo info, Long prefID) {     

		try {
			String userName = info.getName();

			String selectSubSet = "(" + prefID + ")";
			getUserQueryMultiPrefSet(userName,selectSubSet);

		} catch (Exception ex) {	      
			ex.printStackTrace(System.out);       
		}

	}   	

    /**
     * Removes, through UserUtils.removeUser, every user listed in the user-workgroup table who is
     * not in the set from getAllUsersFromLDAP. Stored a, b, c with directory a, b removes only c.
     * Names are compared exactly, case included. Proxy and naming errors are logged and
     * construction goes on.
     */
    private void removeInvalidUsersFromDB() {
    	   Set<String> usersFromDB = null;
    	   Set<String> usersFromLDAP = null;
    	   try {
    	   usersFromDB = getAllUsersFromDB();
    	   // The service is looked up by its portable JNDI name; a missing binding ends the
    	   // cleanup through NamingException.
    	   PrivilegedOperations privilegedOps = (PrivilegedOperations) InitialContext.doLookup(PrivilegedOperationsLocal.PORTABLE_JNDI_NAME);
    	   usersFromLDAP = privilegedOps.getAllUsersFromLDAP();
    	   // Only non-empty lists are compared, so an empty directory answer never removes every
    	   // stored user.
    	   if(null != usersFromDB && usersFromDB.size() > 0 && null != usersFromLDAP && usersFromLDAP.size() > 0){
    	   usersFromDB.removeAll(usersFromLDAP);
    	   }
    	   // Checked again after removeAll, so when every stored user is also in the directory
    	   // nothing is removed.
    	   if(null != usersFromDB && usersFromDB.size() > 0 && null != usersFromLDAP && usersFromLDAP.size() > 0){
    	   for(String user : usersFromDB){
    		   UserUtils.removeUser(user);
    	   } 
    	   }
    	   }
    	   catch(ProxyException pe){
    		   LOG.error("Proxy Exception Occured when retrieving users from DB "+pe.getMessage());
    	   }
    	   catch(NamingException ne){
    		   LOG.error("Naming Exception Occured when connection to LDAP "+ne.getMessage());
    	   }
       }
       
       /**
        * Each name appears once, since duplicates across workgroups collapse in the set.
        */
       private Set<String> getAllUsersFromDB() throws ProxyException {
    	   String sql = "SELECT USERNAME FROM OM_USER_WORKGROUP";
    	   Set<String> users = new HashSet<String>(); 
    	   DataProxy dataProxy = null;
    	   ResultSet rs = null;
    	   try{
       	   dataProxy = new DataProxy();
       	   dataProxy.setSQLString("SELECT USERNAME FROM OM_USER_WORKGROUP");
       	   rs = dataProxy.execute();
       	   while(rs.next()){
       		users.add(rs.getString("USERNAME"));   
       	   }
       	   
    	   }
		catch (Exception e) {
			// Any read error becomes a ProxyException naming the SQL.
			throw new ProxyException("Exception when [" + "SELECT USERNAME FROM OM_USER_WORKGROUP" + "]. ", e);
       	   }
    	   finally {
   			try {
   				if (rs != null)
   					rs.close();
   				if (dataProxy != null)
   					dataProxy.close();
   			} catch (Exception e) {
   			}
   		}
    	   return users;
       }

}
