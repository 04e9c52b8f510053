/*
 * Keeps an in-memory UserInfo per user and reads and writes that user's stored preferences (column
 * layouts, saved queries, filters, colors, email, time zone, login screen) through data proxies,
 * mirroring each write into the shared preference cache from the handler factory. The constructor
 * loads emails and the generic mnemonic table, removes users missing from the directory, and
 * registers a metadata refresh listener. Writes usually delete a preference id's rows and then
 * insert fresh ones before updating the cache. Reads collect rows for a list of preference ids
 * such as "(-1,12)" and assemble a UserPreferences from them.
 */
package com.brivanex.oms.model.userinfo;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.FlexibleHeader;
import com.brivanex.oms.model.datadictionary.Header;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.SortedHeader;
import com.brivanex.oms.model.datadictionary.UserState;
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
import com.brivanex.oms.model.workgroup.Workgroup;
import com.brivanex.oms.model.workgroup.WorklistFilter;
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
import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.filter.FilterOperator;
import oracle.communications.ordermanagement.model.userinfo.cache.UserPerferenceCache;
import oracle.communications.ordermanagement.privilegedoperations.PrivilegedOperations;
import oracle.communications.ordermanagement.privilegedoperations.PrivilegedOperationsLocal;

import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.iterators.ArrayIterator;
import org.apache.commons.collections4.iterators.FilterIterator;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrBuilder;
import org.apache.commons.lang3.text.StrTokenizer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Description: Business layer interface that cached user information
 */
public class UserInfoMgr {
	
	private static final Log LOG = LogFactory.getLog(UserInfoMgr.class);

	/**
	 * Orders list columns by ascending position; the long difference is narrowed to int before it
	 * is returned. Two columns with the same position compare as equal, so each TreeSet built on
	 * this comparator keeps only the first column added at a given position. For example,
	 * positions 3, 1 and 2 come out in the order 1, 2, 3.
	 */
	private static Comparator<UserListColumn> uLCC = new Comparator<UserListColumn>() {
		      public int	compare( UserListColumn object1, UserListColumn object2 ) {
                              long    result = object1.getPosition() - object2.getPosition();
                              return( (int)result );
		      }
		};	
	
	/**
	 * Table ids for worklist, query list and notification list preferences. They are written as
	 * the column type id and as the preference name's table id, so changing a value would no
	 * longer match rows already stored. savePreferenceName turns 1 into the scope "worklist" and 2
	 * into "search_list".
	 */
	private static final int WORKLIST_PREFERENCE = 1;//OM_PREFERENCES table
	private static final int QUERYLIST_PREFERENCE = 2; // tablePref for Saved+Last query
	private static final int NOTIFICATIONLIST_PREFERENCE = 3; // tablePrf for EmailNotification
	
	/**
	 * Keyed by lower-cased user name. A concurrent map lets request threads read it without
	 * locking. The refresh listener clears it so that the next getUserInfo call rebuilds each user
	 * from the new metadata.
	 */
	private final Map<String, UserInfo> userInfoCache = new ConcurrentHashMap<String, UserInfo>();
	/**
	 * User name, as stored in the attributes table, mapped to the email value. It is replaced as a
	 * whole at construction and on each metadata refresh, and getUserInfo reads it only when it
	 * builds a new UserInfo.
	 */
	private Map<String,String> emailMap = null;

	/**
	 * In-memory copy of the generic mnemonic table, keyed by (class, id as Long). loadData fills
	 * it once and all other code only reads it. Lookups must box the id as a Long, because
	 * MultiKey compares its parts with equals and an Integer 5 does not equal a Long 5.
	 */
	private Map<MultiKey<?>, Mnemonic> mnemonicHash = null;

	/**
	 * Held weakly so that replaced metadata can be collected. getMetaData fetches it again from
	 * MetaDataManager once the referent is gone.
	 */
	private transient WeakReference<MetaData> weakMetaData = null;

	/**
	 * Sort markers stored with each column: 1 for the primary sort column and 2 for the secondary
	 * one. Columns that are not sorted get 0 in the UserListColumn and no marker in the insert.
	 */
	private static final int SORT_THIS_COLUMN = 1;
	private static final int SORT_THIS_COLUMN2 = 2;

	/**
	 * Class and type ids of stored list columns. The type ids equal the preference table ids, so
	 * loadQueryPreferences tests against the query column id, while setColumnPreferences switches
	 * on the *_PREFERENCE constants for the same rows.
	 */
	private static final String OM_USER_ORD_LIST_COLUMN_CLASS = "order_list";
	private static final int OM_USER_WORKLIST_COLUMN_ID = 1;
	private static final int OM_USER_QUERYLIST_COLUMN_ID = 2;
	private static final int OM_USER_NOTIFICATIONLIST_COLUMN_ID = 3;

	/**
	 * Passed to createPreferences when no particular worklist is asked for. With it,
	 * createPreferences uses the user's default worklist preference.
	 */
	private static final int USER_DEFAULT_PREFERENCES = -1;
	
	/**
	 * deleteQuery passes 0 and updateUserLastNamedQuery treats 0 as "no last query". That value
	 * therefore never names a stored preference.
	 */
	public static final int NONEXISTING_QUERYID = 0;

	// reload the metadata after if metadata changes.
	public UserInfoMgr(MetaData metaData) {
		// The metadata reference is set first because the refresh listener and getMetaData rely on
		// it. mnemonicHash must exist before loadData adds entries to it.
		weakMetaData = new WeakReference<MetaData>(metaData);
		emailMap = getAllUserEmails();
		mnemonicHash = new HashMap<MultiKey<?>, Mnemonic>();
		// Runs before loadData. Proxy and naming failures inside it are only logged, so
		// construction goes on even when the directory cannot be reached.
		removeInvalidUsersFromDB();
		loadData();
		// The registry may be null; then no listener is added and the cache is never cleared on
		// refresh. The listener is registered without an immediate refresh because the constructor
		// has just loaded everything.
		RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
		if (refreshListenerRegistry != null)
			refreshListenerRegistry.addListenerWithoutImmediatelyRefresh(new RefreshListener() { 
				@Override
				public void refresh() {
					// Nothing happens while the manager has no metadata. Otherwise the weak
					// reference is swapped, every cached UserInfo is dropped so that it is rebuilt
					// with the new workgroups, and the email map is reloaded. mnemonicHash is not
					// reloaded here.
					MetaData metadata = MetaDataManager.getMetaData();
					if (metadata != null) {
						weakMetaData = new WeakReference<MetaData>(metadata);
						if (userInfoCache != null)
							userInfoCache.clear();
					
						emailMap = getAllUserEmails();
					}
				}				
			});
	}

        public UserInfo getUserInfo(String userName) {
                // Entries are keyed by the lower-cased name, so "Alice" and "alice" share one
                // entry. On a miss the whole UserInfo and its preferences are built from the
                // database before anything is cached.
                UserInfo userInfo = userInfoCache.get(userName.toLowerCase());
                if (userInfo == null) {
        		HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
			UserPerferenceCache userPerferenceCache = handlerFactory.getUserPerferenceCache();

                        // Workgroups are fetched with the name as passed in, while the UserInfo
                        // itself holds the lower-cased name.
                        Set<Workgroup> workgroups = getMetaData().getWorkgroupManager().getWorkgroupSet(userName);
                        userInfo = new UserInfo(userName.toLowerCase(), workgroups, getMetaData());
			
                        // Preference names and the last query name are stored in the preference
                        // cache first; createPreferences then asks userInfo for the default
                        // worklist and query names. If createPrefNames failed, it returns null,
                        // and that null is what gets stored.
                        Set<UserPreferenceName> prefNames = createPrefNames(userInfo);
                        userPerferenceCache.putPreferenceNames(userInfo, prefNames);

                        String lastQueryName = loadUserLastQueryName(userInfo);
                        userPerferenceCache.putLastQueryName(userInfo, lastQueryName);

        		// The email from emailMap overrides the stored attribute only when it is
        		// non-empty. The map lookup uses the name exactly as passed in, not the
        		// lower-cased one.
        		UserPreferences userPreferences = createPreferences(userInfo, USER_DEFAULT_PREFERENCES);
			String email = (String) emailMap.get(userName);
			if (email != null && !email.isEmpty())
				userPreferences.setEmail(email);
			userPerferenceCache.putPreferences(userInfo, userPreferences);

                        // A null current worklist name marks that the default worklist was loaded;
                        // loadWorklistPreferences sets a real name when the user picks one.
                        userInfo.setCurrentWorklistPrefName(null);
                        // The entry is added last, so if createPreferences throws
                        // IllegalStateException nothing is cached and the next call tries the
                        // whole build again.
                        userInfoCache.put(userName.toLowerCase(), userInfo);
                }
                return userInfo;
	}

    // FIXME: UserGenericPref should be moved to cache
	private Set<UserGenericPref> getUserGenericPrefSet(String userName, String selectSubSet) throws java.sql.SQLException, ProxyException  {
		// Reads generic preference rows (class, id, usage) for the preference ids listed in
		// selectSubSet, such as "(-1,12)". The result set and the proxy are closed in the finally
		// block even when reading throws; SQL and proxy exceptions propagate to the caller.
		HashSet<UserGenericPref> userGenericPref = new HashSet<UserGenericPref>();
		ResultSet rs = null;
		GetUserGenericPrefSetProxy dataProxy = null;
		try {
			dataProxy = new GetUserGenericPrefSetProxy(userName.toLowerCase(), selectSubSet);
			rs = dataProxy.execute();
			while (rs.next()) {
				String prefClass = rs.getString("CLASS");
				long prefId = rs.getInt("ID");
				String prefUsage = rs.getString("PREFERENCE_USAGE");
				UserGenericPref genPref = new UserGenericPref(userName, prefClass, prefId, prefUsage);
				userGenericPref.add(genPref);
			}
		} finally {
			if (rs != null)
				rs.close();
			if (dataProxy != null)
				dataProxy.close();
		}
		return userGenericPref;
	}

        // FIXME: UserListColumn should be moved to cache
	private Set<UserListColumn> getUserListColumn(String userName, String selectSubSet) throws java.sql.SQLException , ProxyException{
		HashSet<UserListColumn> userListColumns = new HashSet<UserListColumn>();
		ResultSet rs = null;
		GetUserListColumnProxy dataProxy = null;
		try {
			dataProxy = new GetUserListColumnProxy(userName.toLowerCase(), selectSubSet);
			rs = dataProxy.execute();
			while (rs.next()) {
				String attrMnmonicClass = rs.getString("CLASS");
				long attrMnemonicId = rs.getInt("ID");
				long position = rs.getInt("POSITION");
				String mnemonicPath = rs.getString("MNEMONIC_PATH");
				long cartridgeId = rs.getInt("CARTRIDGE_ID");
				int sortPosition = rs.getInt("SORT_POSITION");
				String sortType = rs.getString("SORT_TYPE");
				String width = rs.getString("WIDTH");
				// Returns null when the (class, id) pair is not among the loaded mnemonics; the
				// column is built with that null.
				Mnemonic mnemonic = getMnemonic(attrMnmonicClass, attrMnemonicId);
				
				UserListColumn col = new UserListColumn (userName, attrMnmonicClass, attrMnemonicId, 
						   position, mnemonicPath, sortType, sortPosition, mnemonic, cartridgeId, width);
				CartridgeDef c = getMetaData().getCartridge(cartridgeId);
				if (c == null) {
					if (LOG.isDebugEnabled())
						LOG.debug(String.format("Dropped user defineded column %s for cartridgeId %d", mnemonicPath, cartridgeId));
					continue;
				}
				col.setCartridge(c);
				userListColumns.add(col);
			}
		} finally {
			if (rs != null)
				rs.close();
			if (dataProxy != null)
				dataProxy.close();
		}
		return userListColumns;
	}

    /**
     * Reads the stored task filter entries (task id and type) for the listed preference ids. Rows
     * are not checked against metadata here; removeDuplicatedPreferences and setFilteredTasks do
     * that later.
     */
    private HashSet<UserTaskPreference> getUserTaskPreferences(String userName, String selectSubSet) throws java.sql.SQLException, ProxyException {
         HashSet<UserTaskPreference> userTaskPreference = new HashSet<UserTaskPreference>();
         ResultSet rs=null;
         GetUserTaskPreferencesProxy dataProxy=null;
         try{
                 dataProxy=new GetUserTaskPreferencesProxy(userName.toLowerCase(), selectSubSet);
                 rs=dataProxy.execute();
                 while(rs.next()){
                      long taskId=rs.getInt("TASK_ID");
                      String taskType= rs.getString("TASK_TYPE");
                      //Form a new object of user task preference
                      UserTaskPreference utPref = new UserTaskPreference(userName,taskId,taskType);
                      userTaskPreference.add(utPref);
                 }
         }finally{
                 if (rs!=null)
                      rs.close();
                 if (dataProxy!=null){
                      dataProxy.close();

                 }
         }
         return userTaskPreference;
    }

	public Mnemonic getMnemonic(String className, long id) {
		// Returns null for an unknown pair. The id is boxed as a Long so that the key equals the
		// keys loadData created.
		return (Mnemonic) mnemonicHash.get(new MultiKey(className,new Long(id)));
	}
	
	/* Returns a set of mnemonics for use in the lovs for login, order list 
	* action defaults, and colors
	*/	
	public Set<Mnemonic> getLoginScreenOptions() {
		// Scans every loaded mnemonic and keeps those of class "login_screen". A new set is built
		// on each call, so the caller may change it without touching mnemonicHash.
		Set<Mnemonic> subSet = new HashSet<Mnemonic>();
		
		Iterator<Mnemonic> e = mnemonicHash.values().iterator();
	    while (e.hasNext()) {	    	
	    	Mnemonic mne = (Mnemonic) e.next();
	    	if(mne.getMnemonicClass().equals("login_screen")) {
	    		subSet.add(mne);
	    	}
	    }	
	    return subSet;
	}
	
	public Set<Mnemonic> getOrderListActionDefaults() {
		// Same scan as the login screen options, keeping class "orderListActionDefault"; the
		// result is a fresh set on each call.
		HashSet<Mnemonic> subSet = new HashSet<Mnemonic>();
		
		Iterator<Mnemonic> e = mnemonicHash.values().iterator();
	    while (e.hasNext()) {	    	
	    	Mnemonic mne = (Mnemonic) e.next();
	    	if(mne.getMnemonicClass().equals("orderListActionDefault")) {
	    		subSet.add(mne);
	    	}
	    }	
	    return subSet;
	}

	
	public Set<Mnemonic> getColorOptions() {
		Set<Mnemonic> subSet = new HashSet<Mnemonic>();
		
		// Walks the keys and looks each mnemonic up again, keeping class "color". setColor later
		// matches a chosen color against these mnemonics by name.
		Iterator<MultiKey<?>> it = mnemonicHash.keySet().iterator();
	    while (it.hasNext()) {
	    	Object key = it.next();
	    	Mnemonic mne = (Mnemonic) mnemonicHash.get(key);
	    	if(mne.getMnemonicClass().equals("color")) {
	    		subSet.add(mne);
	    	}
	    }	
	    return subSet;
	}

	public void updateWorklistPreferences(UserInfo userInfo, TablePreferences pref, Set<UserState> states, Set<OrderState> orderStates, Set<Task> tasks, Set<TaskExecutionMode> filterExecMode, WorklistFilter filter) throws OMSException {
		// Nothing is written for a null user. The preference name is saved first because every
		// later step keys its rows by the id it returns. An empty name gives -1, so the rows go
		// under id -1, which createPreferences always includes. Each step deletes and then inserts
		// its own rows as separate statements.
		if (userInfo == null)
			return;

		try {
			long prefID = savePreferenceName(userInfo, pref.getPrefName(),false, WORKLIST_PREFERENCE);
			updateUserListColumnsInDB(userInfo, pref, WORKLIST_PREFERENCE, prefID) ;
			updateFilteredStates(userInfo, states, prefID);
			updateFilteredOrderStates(userInfo, orderStates, prefID);
			updateFilteredExecMode(userInfo, filterExecMode, prefID);
			// Only the tasks the caller selected reach the cache; the counterpart tasks written
			// for the user's other workgroups stay in the database only.
			Set<UserTaskPreference> updateUserTaskPreference = updateFilteredTask(userInfo, tasks, prefID);
			updateUserWorkListFilter(userInfo, filter, prefID);			
			
			HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
			UserPerferenceCache userPerferenceCache = handlerFactory.getUserPerferenceCache();

			userPerferenceCache.updateWorklistUserPreferences(userInfo, pref, states, orderStates, updateUserTaskPreference, filterExecMode, filter);
	  	 } catch (ProxyException ex) {
			 // A ProxyException is rethrown as an InternalErrorException carrying the message of
			 // its cause.
			 throw new InternalErrorException(ex.getCause().getMessage());
	 	 }
	}
			
	public void reloadWorklist(UserInfo userInfo) throws OMSException {
		
		if (userInfo == null)
			return;

		try {
			// update the default worklist id in OM_PREFERENCES
			PreferenceName defPrefName = userInfo.getDefPrefName(WORKLIST_PREFERENCE);
			if (defPrefName != null)
				saveDefPrefName(userInfo, defPrefName.getID());
	        UserPreferences userPreferences = createPreferences(userInfo, USER_DEFAULT_PREFERENCES) ;
			HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
			UserPerferenceCache userPerferenceCache = handlerFactory.getUserPerferenceCache();
			userPerferenceCache.putPreferences(userInfo, userPreferences);
			userInfo.setCurrentWorklistPrefName(null);
		} catch (ProxyException ex) {
			throw new InternalErrorException(ex.getCause().getMessage());
		}
	}
	
	// CAUTION: make sure TaskFilter is reloaded.
	public void loadWorklistPreferences(UserInfo userInfo, long prefNameID) throws OMSException {
		
		// Nothing happens for a null user. An id that userInfo no longer knows, for example one
		// deleted in another session, raises OMSException; without this check createPreferences
		// would quietly fall back to the default worklist.
		if (userInfo == null)
			return;

		PreferenceName wlPreference = userInfo.getPrefName(prefNameID);
		if (wlPreference == null)
			throw new OMSException("Worklist Preferences with ID =" + prefNameID + " has been deleted by other session.");

		// set UserPreferences using the preference ID
	    UserPreferences userPreferences = createPreferences(userInfo, prefNameID) ;
		HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
		UserPerferenceCache userPerferenceCache = handlerFactory.getUserPerferenceCache();
		userPerferenceCache.putPreferences(userInfo, userPreferences);
		userInfo.setCurrentWorklistPrefName(wlPreference);
	}
	
	// CAUTION: make sure TaskFilter is reloaded.
	public void deleteWorklistPreferences(UserInfo userInfo, String prefName) throws OMSException {
		
		// Nothing happens for a null user. Filter and column rows are deleted only when the name
		// is known; deletePreferenceName then removes the name and may promote another name to
		// default. The preferences are rebuilt from the default worklist in every case, even when
		// the name was unknown.
		if (userInfo == null)
			return;

		PreferenceName del_pref = null;
		try {
			// remove name and its preferences
			del_pref = userInfo.getPrefName(prefName, userInfo.getName(), WORKLIST_PREFERENCE);
		        if (del_pref != null) {		
			        long prefID = del_pref.getID();
			  	deleteUserListColumnsInDB(userInfo, WORKLIST_PREFERENCE, prefID);
				deleteFilteredStates(userInfo, prefID);
				deleteFilteredOrderStates(userInfo, prefID);
				deleteFilteredExecMode(userInfo, prefID);
				deleteFilteredTask(userInfo, prefID);
				deleteUserWorkListFilter(userInfo, prefID);
		        }
 		        del_pref = deletePreferenceName(userInfo, prefName, WORKLIST_PREFERENCE);
			
	         } catch (ProxyException ex) {
			 throw new InternalErrorException(ex.getCause().getMessage());
		 }

                UserPreferences userPreferences = createPreferences(userInfo, USER_DEFAULT_PREFERENCES) ;
		HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
		UserPerferenceCache userPerferenceCache = handlerFactory.getUserPerferenceCache();
		userPerferenceCache.putPreferences(userInfo, userPreferences);
		userInfo.setCurrentWorklistPrefName(null);
	}
	
	public void updateDefWorklistPreferences(UserInfo userInfo) throws OMSException {
		if (userInfo == null)
			return;

		try {
			// Only the database default flag is written; neither the cache nor the loaded
			// preferences change here.
			PreferenceName defPrefName = userInfo.getDefPrefName(WORKLIST_PREFERENCE);
			if (defPrefName != null)
				saveDefPrefName(userInfo, defPrefName.getID());
		} catch (ProxyException ex) {
			throw new InternalErrorException(ex.getCause().getMessage());
		}
	}
	
	public void updateNotificationPreferences(UserInfo userInfo, TablePreferences pref) throws OMSException {

		if (userInfo == null)
			return;

		try {
			// Notification columns are stored under id -1, which belongs to no named preference
			// and which createPreferences always loads.
			updateUserListColumnsInDB(userInfo, pref, NOTIFICATIONLIST_PREFERENCE, -1L);

			HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
			UserPerferenceCache userPerferenceCache = handlerFactory.getUserPerferenceCache();
			userPerferenceCache.updateNotificationUserPreferences(userInfo, pref);
		} catch (ProxyException ex) {
			throw new InternalErrorException(ex.getCause().getMessage());
		}
	}	

	// FIXME: should NQ be saved in memory or database??
	public void updateQueryPreferences(UserInfo userInfo, TablePreferences pref) throws OMSException {

		if (userInfo == null)
			return;

		try {
			// The query list layout is stored under id -1; saveQuery stores a layout under each
			// named query's own id.
			updateUserListColumnsInDB(userInfo, pref, QUERYLIST_PREFERENCE, -1L);

			HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
			UserPerferenceCache userPerferenceCache = handlerFactory.getUserPerferenceCache();
			userPerferenceCache.updateQueryUserPreferences(userInfo, pref);
		} catch (ProxyException ex) {
			throw new InternalErrorException(ex.getCause().getMessage());
		}
	}

	public void loadNamedQueryFromDB(UserInfo userInfo, NamedQuery namedQuery) throws OMSException {
		// Delegates the loading to the preference cache; namedQuery must not be null.
		HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
		UserPerferenceCache userPerferenceCache = handlerFactory.getUserPerferenceCache();
		UserNamedQuery userNamedQuery = namedQuery.getUserNamedQuery();
		userPerferenceCache.loadNamedQueryFromDB(userInfo, userNamedQuery);
	}

	public TablePreferences loadQueryPreferences(UserInfo info, long prefID) throws OMSException {
                // Returns null for a null user or for id -1. The id must name a query preference,
                // since the cast to NamedQuery happens before the try block.
                TablePreferences queryPreference = null;

		if (info == null || prefID == -1L)
			return queryPreference;

                NamedQuery namedQuery = (NamedQuery)info.getPrefName(prefID);
		// Only this one id is selected, for example "(42)", so rows stored under -1 are not mixed
		// in.
		String selectSubSet = "(" ;
		selectSubSet += prefID ;
		selectSubSet += ")" ;

                try {
			String userName = info.getName();
		        Map /* <String, UserListColumn> */ userCol = removeDuplicatedCol(getUserListColumn(userName, selectSubSet));

			queryPreference = TablePreferences.createQLTablePreferences();
			queryPreference.setPrefName(namedQuery.getName());

                	// Fixed query headers come first, then the user's flexible headers. A flexible
                	// header whose path string equals a fixed one replaces it at the fixed
                	// header's place, because LinkedHashMap keeps the first insertion position
                	// when a key is put again.
                	Map<String, Header> availableHeaders = createHeaderMap(FixedHeader.getAvailableQueryFixedHeaders(), info.removeDuplicatedFH(info.getFlexibleHeaders()));
                	queryPreference.setAvailableHeaders(availableHeaders);

                	Set<UserListColumn> querySelectedColumns = new TreeSet<UserListColumn>(uLCC);
			// Only order_list columns of the query type are kept; the TreeSet sorts them by
			// position.
			Iterator iter = userCol.keySet().iterator();
			while (iter.hasNext()) {
				Object key = iter.next();
				UserListColumn column = (UserListColumn) userCol.get(key);
				if (column.getClassName().equals(OM_USER_ORD_LIST_COLUMN_CLASS)) {
					if ((int)column.getTypeId() == OM_USER_QUERYLIST_COLUMN_ID)
						querySelectedColumns.add(column);
				}
			}

                	queryPreference.setSelectedHeadersFromUserColumns(querySelectedColumns);
         	} catch (Exception ex) {
			 // Uses the cause's message when there is one, so an exception raised directly in this
			 // method still gives a message.
			 throw new InternalErrorException(ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
	 	}

		return queryPreference;
	}

	public List<QueryFilter> loadQueryFilters(UserInfo info, long prefID) throws OMSException {

		// Rebuilds the saved query filters for one query id from rows that each hold one field of
		// one filter, grouped by position. Positions whose header no longer exists are dropped
		// whole. A null user or id -1 gives an empty list.
		Map<Integer, QueryFilter> queryFiltersByPosition = new LinkedHashMap<Integer, QueryFilter>();
		final Set<Integer> removedPositions = new HashSet<Integer>();

		if (info == null || prefID == -1L)
			return new ArrayList<QueryFilter>(queryFiltersByPosition.values());

		String selectSubSet = "(" ;
		selectSubSet += prefID ;
		selectSubSet += ")" ;

                try {
			String userName = info.getName();
		        Set<UserQueryFilterAttribute> userAttrs = getUserQueryFilterSet(userName, selectSubSet);

			UserQueryFilterAttribute [] userAttrArray = userAttrs.toArray(new UserQueryFilterAttribute[0]);
			// Sorting by mnemonic id makes every id-1 row (path and header) come before id-2 rows
			// (operator) and before id-3 rows (value). So when a value is read, the filter's
			// operator is already known and the in-operator check at case 3 works.
			Comparator<UserQueryFilterAttribute> c = new Comparator<UserQueryFilterAttribute>() {
				@Override
				public int compare(UserQueryFilterAttribute attr1, UserQueryFilterAttribute attr2) {
					return Long.compare(attr1.getMnemonicId(), attr2.getMnemonicId());
				}
			};
			Arrays.sort(userAttrArray, 0, userAttrArray.length, c);

			Iterator<UserQueryFilterAttribute> attrIter = new ArrayIterator<UserQueryFilterAttribute>(userAttrArray);
			// The predicate is evaluated lazily as the iterator advances. A position added to
			// removedPositions at case 1 therefore hides that position's later rows; for example,
			// if position 2 has a deleted header, its operator and value rows are skipped.
			@SuppressWarnings("unchecked")
			Predicate<UserQueryFilterAttribute> queryFilterOnly  = new Predicate<UserQueryFilterAttribute>() {
				@Override
				public boolean evaluate(UserQueryFilterAttribute attr) {
					return "query_filter".equals(attr.getMnemonicClass()) &&
							!removedPositions.contains(attr.getPosition());
				}
			};
			FilterIterator<UserQueryFilterAttribute> iterator = new FilterIterator<UserQueryFilterAttribute>(attrIter, queryFilterOnly);

			while (iterator.hasNext()) {
				UserQueryFilterAttribute attr = iterator.next();
				int position = attr.getPosition();

				QueryFilter queryFilter = (QueryFilter) queryFiltersByPosition.get(position);
				if (queryFilter == null) {
					queryFilter = new QueryFilter();
					queryFilter.setPosition(position);
					queryFiltersByPosition.put(position, queryFilter);
				}
				String value = attr.getValue();
				// Field ids: 1 path and header, 2 operator, 3 lower value or value list, 4 upper
				// value, 5 and 6 displayed values, 7 prompt flag. updateUserQueryFilters writes
				// the same ids, so both methods must change together.
				switch ((int)attr.getMnemonicId()) {
				case 1:
					queryFilter.setMnemonicPath(value);
					long cartridgeID = attr.getCartridgeID();
					Header header = info.getHeader(MnemonicPath.buildFromString(value), cartridgeID);
					if (header != null)
						queryFilter.setHeader(header);
					else {
						LOG.info("The flexible header being used in query preferences with mnemionic " + value + " is deleted by admin");
						removedPositions.add(position);
						queryFiltersByPosition.remove(position);
					}
					break;
				case 2:
					// The stored operator name is lower-cased before the enum lookup, so "EQUALS"
					// and "equals" give the same operator.
					FilterOperator operator = FilterOperator.valueOf(value.toLowerCase());
					queryFilter.setOperator(operator);
					break;
				case 3:
					if (FilterOperator.in == queryFilter.getOperator()) {
						// For the in operator, the value is split as CSV, so a quoted part such as
						// "\"b,c\"" stays one value. The tokens go into a HashSet, which drops
						// duplicates and loses their order.
						StrTokenizer tokenizer = StrTokenizer.getCSVInstance(value);
						@SuppressWarnings("unchecked")
						Set<String> values = new HashSet<String>(tokenizer.getTokenList());
						queryFilter.setValues(values);
					} else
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
					// Only "on", in any case, turns the prompt on; updateUserQueryFilters writes
					// "on" or "off".
					queryFilter.setPromptForValue("on".equalsIgnoreCase(value));
					break;
				default:
					// do nothing
				}
			}
         	} catch (Exception ex) {
			throw new InternalErrorException(ex.getCause().getMessage());
	 	}
		List<QueryFilter> queryFilters = new ArrayList<QueryFilter>(queryFiltersByPosition.values());
		return queryFilters;
	}

	public void loadNamedQueryAttributes( String userName, long prefID, UserNamedQuery namedQuery  ) throws OMSException {

		// Does nothing for a blank user name or id -1. Flags that have no stored row leave
		// namedQuery's fields as they were.
		if ( StringUtils.isNotBlank(userName) && prefID != -1L ) {

			String selectSubSet = "(" ;
		    selectSubSet += prefID ;
		    selectSubSet += ")" ;

		    try {
		    	// removeDuplicatedAttr only compares attributes that have a cartridge id above 0.
		    	// These flags are written with -1, so all of them pass through.
		    	Set<UserAttribute> userAttr = removeDuplicatedAttr(getUserAttributeSet(userName, selectSubSet));
		    	Iterator<UserAttribute> iter = userAttr.iterator() ;
		    	while (iter.hasNext()) {
		    		UserAttribute attr = iter.next();

		    		if (attr.getMnemonicClass().equals("query_filter")) {
		    			switch ((int)attr.getMnemonicId()) {
		    			case 8: //single order/task
		    				// Stored "order" means a single-row query; "task", which saveQuery
		    				// writes otherwise, and any other value mean false.
		    				namedQuery.setSingleRow( "order".equalsIgnoreCase( attr.getValue() ) );
		    				break;
		    			case 10: // default
		    				namedQuery.setIsDefault("Y".equalsIgnoreCase( attr.getValue() ));
		    				break;
		    			case 11:	//autoexecute
		    				namedQuery.setAutoExecute( "Y".equalsIgnoreCase( attr.getValue() ) );
		    				break;
		    			case 12:	//display in list
		    				namedQuery.setShowInList( "Y".equalsIgnoreCase( attr.getValue() ) );
		    				break;
		    			case 13:	// immutable?
		    				namedQuery.setImmutable( "Y".equalsIgnoreCase( attr.getValue() ) );
		    				break;
		    			}
		    		}
		    	}
		    } catch (Exception ex) {
				 throw new InternalErrorException(ex.getCause().getMessage());
		    }
		}
	}


	public String loadUserLastQueryName(UserInfo info) {
		
		// Reads all of the user's attributes, with no preference subset, and returns the value of
		// query_filter id 9. If several such rows exist, the last one met in the set's order wins.
		// A failure is printed and null is returned.
		String lastQueryName = null;

		if (info == null)
			return lastQueryName;

        try {
            String userName = info.getName();
        	Set<UserAttribute> userAttr = removeDuplicatedAttr(getUserAttributeSet(userName));
        	Iterator<UserAttribute> iter = userAttr.iterator() ;
        	while (iter.hasNext()) {
        		UserAttribute attr = (UserAttribute) iter.next();
        		if (attr.getMnemonicClass().equals("query_filter")) {
        			switch ((int)attr.getMnemonicId()) {
        			case 9:
        				lastQueryName = attr.getValue();
        				break;

        			}
        		}
        	}

        } catch (Exception ex) {
        	ex.printStackTrace(System.out);
        	// FIXME: should we throw exception here?
        }
		return lastQueryName;
	}

	private Set<UserQueryFilterAttribute> getUserQueryFilterSet(String userName, String selectSubSet) throws SQLException, ProxyException {

		// Reads query filter rows, each with its position, for the listed preference ids and
		// attaches the loaded mnemonic for each row's class and id.
		Set<UserQueryFilterAttribute> userQueryFilterAttributes = new HashSet<UserQueryFilterAttribute>();
	 	ResultSet rs = null;
		GetUserQueryFilterSetProxy dataProxy = null;
		try {
			dataProxy = new GetUserQueryFilterSetProxy(userName.toLowerCase(), selectSubSet);
			rs = dataProxy.execute();
			while (rs.next()) {
				int position = rs.getInt("position");
				String attrMnmonicClass = rs.getString("ATTR_MNEMONIC_CLASS");
				long attrMnemonicId = rs.getInt("ATTR_MNEMONIC_ID");
				String value = rs.getString("VALUE");
				long cartridgeID = -1L;
				// getInt returns 0 for SQL NULL, so the column is read once only to test wasNull.
				// A NULL cartridge becomes -1 rather than 0.
				rs.getInt("CARTRIDGE_ID");
				if (!rs.wasNull())
					cartridgeID = rs.getInt("CARTRIDGE_ID");
				Mnemonic mnemonic = getMnemonic(attrMnmonicClass, attrMnemonicId);
				UserQueryFilterAttribute attr = new UserQueryFilterAttribute(userName, attrMnmonicClass, attrMnemonicId, value, mnemonic, cartridgeID, position);
				userQueryFilterAttributes.add(attr);
			}
		} finally {
			if (rs != null)
				rs.close();
			if (dataProxy != null)
				dataProxy.close();
		}
		return userQueryFilterAttributes;
	}

	public void saveQuery(UserInfo userInfo, List<QueryFilter> filters, TablePreferences pref, boolean singleRow) throws OMSException {
	    // Saves a query that is not default and not auto-executed, is shown in the list and can be
	    // changed.
	    saveQuery(userInfo, filters, pref, false, singleRow, false, true, false);
	}	

	public void saveQuery(UserInfo userInfo, List<QueryFilter> filters, TablePreferences pref, boolean defaultQuery, boolean singleRow, boolean autoExecute, boolean showInList, boolean immutable) throws OMSException {

		// Nothing is written for a null user. Steps run in order: the name, which gives or creates
		// the id; the columns; the filters; the flag attributes; the last-query marker; then the
		// cache.
		if (userInfo == null)
			return;

		try {
			long prefID = savePreferenceName(userInfo, pref.getPrefName(), defaultQuery, QUERYLIST_PREFERENCE);
			updateUserListColumnsInDB(userInfo, pref, QUERYLIST_PREFERENCE, prefID) ;
			updateUserQueryFilters(userInfo, filters, prefID);

			String userName = userInfo.getName();
			// All attributes under this id are deleted first, so that after the inserts below each
			// flag has exactly one row.
			deleteUserAttributes(userName.toLowerCase(), prefID);	// delete preference attributes with the given prefID
			// Flag ids written here: 8 single row ("order" or "task"), 10 default (through
			// setDefaultInDb), 11 auto-execute, 12 show in list, 13 immutable.
			// loadNamedQueryAttributes reads the same ids.
			setUserAttribute(userName.toLowerCase(), "query_filter", 8, singleRow ? "order" : "task", -1L, prefID);
			setDefaultInDb( userName.toLowerCase(), prefID, defaultQuery ) ;
			setUserAttribute(userName.toLowerCase(), "query_filter", 11, autoExecute ? "Y" : "N", -1L, prefID);
			setUserAttribute(userName.toLowerCase(), "query_filter", 12, showInList ? "Y" : "N", -1L, prefID);
			setUserAttribute(userName.toLowerCase(), "query_filter", 13, immutable ? "Y" : "N", -1L, prefID);
			
			// The saved query becomes the user's last query, so it is the one recorded for the
			// next login.
			updateUserLastNamedQuery(userInfo, prefID);

			HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
			UserPerferenceCache userPerferenceCache = handlerFactory.getUserPerferenceCache();
			userPerferenceCache.saveQuery(userInfo, defaultQuery, singleRow, autoExecute, showInList, immutable, prefID);
         	} catch (ProxyException ex) {
			 throw new InternalErrorException(ex.getCause().getMessage());
	 	}
	}

	private void setDefaultInDb(String userName, long preferenceID, boolean defaultQuery) throws ProxyException {
		// When the query becomes default, SetDefaultQueryProxy runs for class query_filter id 10
		// before this query's "Y" row is inserted. When it does not, only an "N" row is written.
		String mnemonicClass = "query_filter";
		int defaultQueryMnemonicId = 10;
		int cartridgeId = -1;		
		if ( defaultQuery ) {
			updateUserInfo(new SetDefaultQueryProxy( userName, mnemonicClass, defaultQueryMnemonicId ) ) ;
		}
		setUserAttribute(userName, mnemonicClass, defaultQueryMnemonicId, defaultQuery ? "Y":"N", cartridgeId, preferenceID); //TODO Add in metadata for which mneomic is the default flag?
	}

	public void deleteQuery(UserInfo userInfo, String prefName, Locale reqLocale) throws OMSException {

		// Does nothing for a null user, a null name or a name the user does not have as a query.
		// Columns, filters and attributes are deleted before the name itself.
		if (userInfo == null || prefName == null)
			return;

		PreferenceName prefNameObject = userInfo.getPrefName(prefName, userInfo.getName(), QUERYLIST_PREFERENCE);

        if (prefNameObject != null) {

			try {
				long prefID = prefNameObject.getID();
				deleteUserListColumnsInDB(userInfo, QUERYLIST_PREFERENCE, prefID);
				deleteUserQueryFilters(userInfo.getName(), prefID);
				deleteUserAttributes(userInfo.getName(), prefID) ;
				
				// The remaining names are sorted with the request locale's collator. If the
				// deleted query was the last query, the first remaining name becomes the new last
				// query: deleting "Beta" with "alpha" and "Gamma" left picks "alpha". With no
				// names left, id 0 clears the last query.
				TreeSet<String> sortedQueryNames = new TreeSet<String>(Collator.getInstance(reqLocale));
				sortedQueryNames.addAll(userInfo.getPrefNames(QUERYLIST_PREFERENCE));
				sortedQueryNames.remove(prefName);

				if (prefName.equalsIgnoreCase(userInfo.getLastQueryName())) {
					long newLastQueryID = 0L;
					if (!sortedQueryNames.isEmpty())
						newLastQueryID = userInfo.getPrefName(sortedQueryNames.first(), userInfo.getName(), QUERYLIST_PREFERENCE).getID();
					updateUserLastNamedQuery(userInfo, newLastQueryID);
				}
				deletePreferenceName(userInfo, prefName, QUERYLIST_PREFERENCE);									
	         } catch (ProxyException ex) {
				 throw new InternalErrorException(ex.getCause().getMessage());
		 	 }
		}
	}

    
	private long savePreferenceName(UserInfo userInfo, String prefName, boolean isDefault, int cid) throws ProxyException {
		// Returns the id of an existing name in table cid. Otherwise it takes a new id from the
		// preferences sequence, inserts the name with its scope and adds it to the cache. An empty
		// name returns -1 and writes nothing; a null name throws.
		HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
		UserPerferenceCache userPerferenceCache = handlerFactory.getUserPerferenceCache();
		long nameId = -1L;

		String scopeStr = null;

		if ( userInfo == null )
			return nameId;

		String userName = userInfo.getName();

		PreferenceName preferenceName = null;
		if ( prefName.equals(""))
			return nameId;

		preferenceName = userInfo.getPrefName(prefName, userName, cid);
		if (preferenceName == null) {
			DataProxy dataProxy = new DataProxy();
			ResultSet rs = null;
			try {
				dataProxy.setSQLString("select om_preferences_seq.nextval from dual");
				rs = dataProxy.execute();
				if (rs.next()) {
					nameId = rs.getLong("NEXTVAL");
					// Only the worklist and query table ids get a scope; any other cid inserts the
					// name with a null scope.
					switch (cid) {
					case WORKLIST_PREFERENCE: 
						scopeStr = "worklist";
						break;
					case QUERYLIST_PREFERENCE:
						scopeStr = "search_list";
						break;
					}
				}
			} catch (Exception ex) {
			    // Any failure while reading the sequence becomes a ProxyException that names the
			    // statement.
			    throw new ProxyException("Exception when [select om_preferences_seq.nextval from dual]. ", ex);
			} finally {
				try {
					if (rs != null)
						rs.close();
					if (dataProxy != null)
						dataProxy.close();
				} catch (Exception ex) {
					ex.printStackTrace(System.out);
				}
			}
			updateUserInfo(new InsertPrefProxy(nameId, prefName, userName.toLowerCase(), scopeStr));

                	UserPreferenceName newPrefName=null;

                	// A new query name is added to the cache as a non-default name, whatever
                	// isDefault says.
                	if ( cid == QUERYLIST_PREFERENCE ) {

    					newPrefName = new UserNamedQuery(prefName, nameId, cid, userName.toLowerCase(), isDefault);

    					userPerferenceCache.addNonDefPrefName(userInfo, newPrefName);

                	} else {
                	
						newPrefName = new UserPreferenceName(prefName, nameId, cid, userName.toLowerCase(), isDefault);

						// The user's first worklist name becomes default at once, in the database
						// and in the cache, so a user with worklist names always has a default
						// one.
						if (userInfo.getDefPrefName(WORKLIST_PREFERENCE) == null) { // the preferences added to DB should be isDefault=true by default
							newPrefName.setIsDefault(true);
							saveDefPrefName(userInfo, newPrefName.getID());
							userPerferenceCache.addDefPrefName(userInfo, newPrefName);
						} else {
							userPerferenceCache.addNonDefPrefName(userInfo, newPrefName);
						}
                	}
								
		} else {
			nameId = preferenceName.getID();
		}
		return nameId;
	}

	private PreferenceName deletePreferenceName(UserInfo userInfo, String prefName, int cid) throws ProxyException {
		// Removes one name from the database and the cache. If it was the default, the name that
		// comes after it in getPrefNamesbyScope's iteration order becomes default, or the first
		// name when it was the last one: with A, B, C, deleting B promotes C and deleting C
		// promotes A. With only one name, none is promoted.
		UserPerferenceCache userPerferenceCache = HandlerFactoryProxy.getHandlerFactory().getUserPerferenceCache();
		if (userInfo != null) {
                	PreferenceName delPrefName = userInfo.getPrefName(prefName, userInfo.getName(), cid);
                	if (delPrefName != null) {
                	    long nameId = delPrefName.getID();
                	    // The deleted-default flag on userInfo is set before any successor is
                	    // chosen.
                	    if (delPrefName.isDefault()) { // always have a default preference for each tableID
				userInfo.setDeletedDefault(true);
				Set<PreferenceName> userPrefs = userInfo.getPrefNamesbyScope((int)delPrefName.getTableID());
				PreferenceName newDefPref = null;
				if (userPrefs.size() > 1) {
					Iterator<PreferenceName> prefIt = userPrefs.iterator();
					boolean found = false;
					while (prefIt.hasNext()) {
						PreferenceName currPref = (PreferenceName) prefIt.next();
						if (currPref.getName().equals(delPrefName.getName())) {
							found = true;
							if (prefIt.hasNext())
								newDefPref = (PreferenceName) prefIt.next();
							break;
						}
					}
					// if the deleted preference was the last one in the set, then the top of
					// the set becomes the new default.
					if (found && newDefPref == null) {
						newDefPref = (PreferenceName) userPrefs.iterator().next();
					}
				}
				if (newDefPref != null) {
					updateUserInfo(new UpdatePrefProxy(newDefPref.getID()));
				}
			}
                	    updateUserInfo(new DeletePrefProxy(nameId));
                	    userPerferenceCache.deletePrefName(userInfo, nameId);
                	    // Returns the deleted name only for worklist names; every other case
                	    // returns null.
                	    if (cid == WORKLIST_PREFERENCE) {
                	    	return delPrefName;
                	    } else if (cid == QUERYLIST_PREFERENCE) {
                	    	delPrefName = null;
                	    }
                	}
		}

		return null;
	}

	private void saveDefPrefName(UserInfo userInfo, long preferenceId) throws ProxyException {
		// The user's other preferences are unset first and this id is set last, so after both
		// statements this id carries the default flag.
		String userName = userInfo.getName();
		updateUserInfo(new UnsetOtherPrefsProxy(preferenceId, userName));
		updateUserInfo(new UpdatePrefProxy(preferenceId));
	}

	private Set updateUserListColumnsInDB(UserInfo userInfo, TablePreferences pref, int cid, long prefid) throws ProxyException {
	    // Replaces every order_list column row of this user, table cid and preference id with one
	    // row per selected header, at 1-based positions. Both the primary and the second sorted
	    // header must be present, since their sort directions are read without a null check.
	    // Returns null for a null user.
	    if (userInfo != null) {

	            String userName = userInfo.getName();

	    		String className = OM_USER_ORD_LIST_COLUMN_CLASS;
	    		updateUserInfo(new DeleteUserListColumnProxy(userName, className, cid, prefid));

	    		List selectedHeaders = pref.getSelectedHeaders();
			Map<Header, String> selectedHeadersWidth = pref.getSelectedHeadersWidth();
	    		SortedHeader primarySortHeader = pref.getPrimarySortedHeader();
	    		SortedHeader secondarySortHeader = pref.getNthSortedHeader(2);
	    		String sortDirection = primarySortHeader.getSortDirection();
	    		String sortDirection2 = secondarySortHeader.getSortDirection();

	    		Set wkgrpSet = userInfo.getWorkgroups();
	    		Set<UserListColumn> newUserColumns = new HashSet<UserListColumn>();
	    		long cartridgeId=0;

	    		Set<String> uniqueKeys = new HashSet<String>();
				String uniqueKey = null;

	    		for (int index = 0; index < selectedHeaders.size(); index++)
	    		{
				String width = "";
				Header header = (Header) selectedHeaders.get(index);
				// The width falls back to "100px" when the width map is missing or empty or has no
				// entry for the header.
				if (selectedHeadersWidth != null && !selectedHeadersWidth.isEmpty())
					width =  selectedHeadersWidth.get(header);
				if (width == null || width.equals(""))
					width = "100px";
				cartridgeId = header.getCartridgeID();

				String pathString = header.getMnemonicPath().toString();
	    			// The mnemonic is looked up as ("order_list", cid), so the table id doubles as
	    			// the mnemonic id for every column.
	    			Mnemonic mnemonic = getMnemonic(className, cid);
				int position = index + 1;
				InsertUserListColumnProxy proxy=null;

				try {
					UserListColumn column;
					// The primary sort header gets marker 1 with its direction, the secondary one
					// gets marker 2, and any other header gets no marker and an empty direction.
					if (primarySortHeader.equalsHeader(header)) {
	    				column = new UserListColumn (userName, className, cid, position, pathString, sortDirection, SORT_THIS_COLUMN, mnemonic, cartridgeId, width);
	    				proxy = new InsertUserListColumnProxy(userName.toLowerCase(), className, cid, position, pathString, SORT_THIS_COLUMN, sortDirection, cartridgeId, width, prefid);
	    			} else if (secondarySortHeader.equalsHeader(header)){
	    				column = new UserListColumn (userName, className, cid, position, pathString, sortDirection2, SORT_THIS_COLUMN2, mnemonic, cartridgeId, width);
	    				proxy = new InsertUserListColumnProxy(userName.toLowerCase(), className, cid, position, pathString, SORT_THIS_COLUMN2, sortDirection2, cartridgeId, width, prefid);
	    			} else {
	    				column = new UserListColumn (userName, className, cid, position, pathString, "", 0, mnemonic, cartridgeId, width);
	    				proxy = new InsertUserListColumnProxy(userName.toLowerCase(), className, cid, position, pathString, null, "", cartridgeId, width, prefid);
	    			}
					// The key is built by concatenating strings, e.g. prefid 7, position 2 and
					// cartridge 15 give "7order_list2_15". The separator keeps position and
					// cartridge apart, so position 21 with cartridge 5 gives a different key.
					uniqueKey=prefid+className+position+"_"+cartridgeId;
	    			// The UserListColumn is collected even when the matching insert is skipped as
	    			// a duplicate key.
	    			newUserColumns.add(column);
					if(!uniqueKeys.contains(uniqueKey)){
						uniqueKeys.add(uniqueKey);
    					updateUserInfo(proxy);
					}
				} catch (ProxyException ex) {
					throw ex;
				} finally {
					try {
						if (proxy != null)
							proxy.close();
					} catch (Exception ignored) {}
				}
                /*
				* A flexible column header may exist with the same mnemonic path in several of
				* the user's workgroups (other cartridges). The column is stored for each of
				* those cartridges as well, so that orders from every workgroup of the user
				* are shown with the selected columns.
				*/

				try {
					// Only headers with a cartridge id above 0 are cast to FlexibleHeader and
					// copied. The copy targets a workgroup header with the same path but a
					// different node id, and gets that header's cartridge id, the same position
					// and the same width.
					if (cartridgeId > 0) {
	                    FlexibleHeader header1 = (FlexibleHeader) selectedHeaders.get(index);
	                    for (Iterator wgIterator = wkgrpSet.iterator(); wgIterator.hasNext();) {
	                        Workgroup workgroup = (Workgroup) wgIterator.next();
	                        Set flexibleheaderset = workgroup.getFlexibleHeaders();
	                        FlexibleHeader fhwg;

	                        for (Iterator fhIterator = flexibleheaderset.iterator(); fhIterator.hasNext();) 
	                    	{
	                    		fhwg = (FlexibleHeader) fhIterator.next();
	                			if (header1.getMnemonicPath().equals(fhwg.getMnemonicPath()) && header1.getNodeID() != fhwg.getNodeID())
	                			{
	                				// A copy carries marker 1 only for the primary sort header;
	                				// every other header is copied without a sort marker.
	                				if (primarySortHeader.equalsHeader(header)) {
	                				proxy = new InsertUserListColumnProxy(userName.toLowerCase(), className, cid, position, pathString, SORT_THIS_COLUMN, sortDirection, fhwg.getCartridge().getID(), width, prefid);
	                				}
	                				else {
	                					proxy = new InsertUserListColumnProxy(userName.toLowerCase(), className, cid, position, pathString, null, "", fhwg.getCartridge().getID(), width, prefid);
	                				}
									uniqueKey=prefid+className+position+"_"+fhwg.getCartridge().getID();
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
						if (proxy != null)
							proxy.close();
					} catch (Exception ignored) {}
				}
				
	    		}
	    	// Store the preferences into cache
	    	PreferenceName pName = userInfo.getPrefName( prefid ) ;
	    	if ( pName instanceof NamedQuery ) {
		    	//Update the UserQueryCache
				HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
				UserPerferenceCache userPerferenceCache = handlerFactory.getUserPerferenceCache();
				userPerferenceCache.updateUserQueryPreferences(userInfo, pref, prefid);
	    	}

	     return newUserColumns;
	    }
	    return null;
	}


	private boolean deleteUserListColumnsInDB(UserInfo userInfo, int cid, long prefid) throws ProxyException {
	    // Deletes every order_list column row for this user, table id and preference id. It
	    // returns false only for a null user.
	    if (userInfo != null) {

	            String userName = userInfo.getName();
	    		String className = OM_USER_ORD_LIST_COLUMN_CLASS;
	    		DeleteUserListColumnProxy proxy = new DeleteUserListColumnProxy(userName, className, cid, prefid);
	    		updateUserInfo(proxy);

	    		return true;
	        }
	    return false;
	}

	private boolean deleteFilteredStates(UserInfo userInfo, long prefID) throws ProxyException {
		// Clears the stored worklist state filter ("worklist_filter" with usage "filter") for one
		// preference id.
		if (userInfo != null) {
	        String userName = userInfo.getName();
			DeleteUserGenericPrefProxy proxy = new DeleteUserGenericPrefProxy(userName.toLowerCase(), "worklist_filter", "filter", prefID);
			updateUserInfo(proxy);
			return true;
		}
		return false;
	}

	private boolean deleteFilteredOrderStates(UserInfo userInfo, long prefID) throws ProxyException {
		// Clears the stored order state filter rows of one preference id.
		if (userInfo != null) {
	        String userName = userInfo.getName();
			DeleteUserGenericPrefProxy proxy = new DeleteUserGenericPrefProxy(userName, "worklist_filter_orderstate", "filter", prefID);
			updateUserInfo(proxy);
			return true;
		}
		return false;
	}

	private boolean deleteFilteredExecMode(UserInfo userInfo, long prefID) throws ProxyException {
		// Clears the stored execution mode filter rows of one preference id.
		if (userInfo != null) {
	        String userName = userInfo.getName();
			DeleteUserGenericPrefProxy proxy = new DeleteUserGenericPrefProxy(userName, "worklist_filter_execmode", "filter", prefID);
			updateUserInfo(proxy);
			return true;
		}
		return false;
	}

	private boolean deleteFilteredTask(UserInfo userInfo, long prefID) throws ProxyException {
		// Clears the stored task filter rows of one preference id, including counterpart rows
		// written for other workgroups.
		if (userInfo != null) {
	        String userName = userInfo.getName();
			DeleteUserTaskPrefProxy proxy = new DeleteUserTaskPrefProxy(userName, prefID);
			updateUserInfo(proxy);
			return true;
		}
		return false;
	}

	private boolean deleteUserWorkListFilter(UserInfo userInfo, long prefID) throws ProxyException {
		// Deletes the dynamic_filter attributes with ids 1 through 6, one statement each;
		// updateUserWorkListFilter writes the same six ids.
		if (userInfo != null) {
	        String userName = userInfo.getName();
			for (int i = 1; i < 7; i++)
				deleteUserAttribute(userName, "dynamic_filter", i, prefID);
			 return true;
		}
		return false;
	}
	
	private Set<UserGenericPref> updateFilteredStates(UserInfo userInfo, Set<UserState> stateSet, long prefID) throws ProxyException {
	    // Replaces the state filter rows of one preference id with one row per UserState id.
	    // stateSet must not be null because it is iterated directly.
	    if (userInfo != null) {

	        String userName = userInfo.getName();
			DeleteUserGenericPrefProxy proxy = new DeleteUserGenericPrefProxy(userName, "worklist_filter", "filter", prefID);
			updateUserInfo(proxy);

			Iterator<UserState> iter = stateSet.iterator();
			Set<UserGenericPref> newUserStates = new HashSet<UserGenericPref>();
			while (iter.hasNext()) {
				UserState ustate = (UserState) iter.next();
				UserGenericPref genPref = new UserGenericPref(userName, "worklist_filter", ustate.getID(), "filter");
				newUserStates.add(genPref);
				InsertUserGenericPrefProxy proxy0 = new InsertUserGenericPrefProxy(userName.toLowerCase(), "worklist_filter", ustate.getID(), "filter", prefID);
				updateUserInfo(proxy0);
	    	}
	     return newUserStates;
	    }
		return null;
	}

	private Set updateFilteredOrderStates(UserInfo userInfo, Set orderStateSet, long prefID) throws ProxyException {
	    // Stores each order state under its id value and returns the matching generic preferences.
	    // The set must not be null.
	    if (userInfo != null) {

	        String userName = userInfo.getName();
			DeleteUserGenericPrefProxy proxy = new DeleteUserGenericPrefProxy(userName, "worklist_filter_orderstate", "filter", prefID);
			updateUserInfo(proxy);

			Iterator iter = orderStateSet.iterator();
			Set newUserStates = new HashSet();
			while (iter.hasNext()) {
				OrderState orderState = (OrderState) iter.next();
				UserGenericPref genPref = new UserGenericPref(userName, "worklist_filter_orderstate", orderState.getID().value(), "filter");
				newUserStates.add(genPref);
				InsertUserGenericPrefProxy proxy0 = new InsertUserGenericPrefProxy(userName.toLowerCase(), "worklist_filter_orderstate", orderState.getID().value(), "filter", prefID);
				updateUserInfo(proxy0);
	    	}
	     return newUserStates;
	    }
		return null;
	}

	private Set updateFilteredExecMode(UserInfo userInfo, Set filterExecMode, long prefID) throws ProxyException {
	    // Stores each execution mode under its enum value's ordinal, so reordering that enum's
	    // constants would change what the stored rows mean.
	    if (userInfo != null) {

	        String userName = userInfo.getName();
			DeleteUserGenericPrefProxy proxy = new DeleteUserGenericPrefProxy(userName, "worklist_filter_execmode", "filter", prefID);
			updateUserInfo(proxy);

			Iterator iter = filterExecMode.iterator();
			Set newUserStates = new HashSet();
			while (iter.hasNext()) {
				TaskExecutionMode taskExecMode = (TaskExecutionMode) iter.next();
				UserGenericPref genPref = new UserGenericPref(userName, "worklist_filter_execmode", taskExecMode.getEnumValue().ordinal(), "filter");
				newUserStates.add(genPref);
				InsertUserGenericPrefProxy proxy0 = new InsertUserGenericPrefProxy(userName.toLowerCase(), "worklist_filter_execmode", taskExecMode.getEnumValue().ordinal(), "filter", prefID);
				updateUserInfo(proxy0);
	    	}
	     return newUserStates;
	    }
		return null;
	}

    /* Replaces the user's task filter preferences for the given preference id. Matching tasks
       (same mnemonic, type and cartridge) from the user's other workgroups are stored as well. */
	private Set<UserTaskPreference> updateFilteredTask(UserInfo userInfo, Set<Task> taskSet, long prefID) throws ProxyException {
	    // A null task set only clears the rows. Otherwise each selected task is stored with its
	    // type code as a string, and the returned set holds only these selected tasks.
	    Set<UserTaskPreference> newUserTasks = new HashSet<UserTaskPreference>();

		if ( taskSet == null && userInfo != null ) {

			String userName = userInfo.getName();
			DeleteUserTaskPrefProxy proxy = new DeleteUserTaskPrefProxy(userName, prefID);
			updateUserInfo(proxy);

		} else if (userInfo != null && taskSet != null) {

			String userName = userInfo.getName();
			DeleteUserTaskPrefProxy proxy = new DeleteUserTaskPrefProxy(userName, prefID);
			updateUserInfo(proxy);

			Iterator<Task> iter = taskSet.iterator();
			Set<Task> taskChecks = new HashSet<Task>();
			while (iter.hasNext()) {
                Task tsk = (Task) iter.next();
                String type = String.valueOf(tsk.getTypeCode());
                UserTaskPreference pref = new UserTaskPreference(userName, tsk.getID(), type);
                newUserTasks.add(pref);
                InsertUserTaskPrefProxy proxy0 = new InsertUserTaskPrefProxy(userName.toLowerCase(), tsk.getID(), type, tsk.getCartridgeID(), prefID);
    			updateUserInfo(proxy0);
                taskChecks.add(tsk);
                // For a task with a cartridge, every task in the user's workgroups with the same
                // mnemonic, type and cartridge mnemonic but a different id is stored too.
                // taskChecks.add returns false for a task already handled, so a counterpart listed
                // in two workgroups is inserted once.
                if ( tsk.getCartridgeID() > 0 )
                {
                    Set<Workgroup> wkgrpSet = userInfo.getWorkgroups();
                    Set<Task> tasks;
                    
                    for (Workgroup workgroup : wkgrpSet) {
                        tasks = workgroup.getTasks();
                         for(Task taskwg : tasks)
                        {
                            if ((taskwg.getMnemonic().equals(tsk.getMnemonic())) &&
                                    (String.valueOf(taskwg.getTypeCode()).equals(type)) &&
                                    (taskwg.getCartridge().getMnemonic().equals(tsk.getCartridge().getMnemonic())) && 
                                    (tsk.getID() != taskwg.getID()) &&
                                    (taskChecks.add(taskwg))) {
                                InsertUserTaskPrefProxy proxy1 = new InsertUserTaskPrefProxy(userName.toLowerCase(), taskwg.getID(), type, taskwg.getCartridgeID(), prefID);
                                updateUserInfo(proxy1);
                            }
                        }
                    }
                }
			}
		}
	 return newUserTasks;
	}

	private void updateUserWorkListFilter(UserInfo userInfo, WorklistFilter filter, long prefID) throws ProxyException {
        // Clears dynamic_filter ids 1 to 6 for the preference id and, for a non-null filter,
        // writes path, operator and values for the filter's cartridge and then for every other
        // cartridge whose workgroup header has the same path. The filter must have a path and a
        // header.
        if (userInfo != null) {

        	String userName = userInfo.getName();
        	String value = null;
		    MultiKey attributeKey = null;
		    // Keys (user, id, "dynamicFilter", field, cartridge): put returns null only the first
		    // time a key is seen, so each field is written once per cartridge.
		    Map attributes = new HashMap();

            for (int i = 1; i < 7; i++)
                    deleteUserAttribute(userName, "dynamic_filter", i, prefID);

            if (filter !=  null) {
                    String mnemonic = filter.getMnemonicPath().toString();
                    long cartridgeID = filter.getHeader().getCartridgeID();
                    if (mnemonic != null && mnemonic.length() > 0 )
                    {
				    	attributeKey = new MultiKey(userName, Long.valueOf(prefID), "dynamicFilter", "1", Long.valueOf(cartridgeID));
					    if (attributes.put(attributeKey, mnemonic) == null)
					    	setUserAttribute(userName, "dynamic_filter", 1, mnemonic, cartridgeID, prefID);
                    }

		            String operator;
                    // Only equals is kept as it is; any other operator, null included, is stored
                    // as between, which matches setAttribute when it reads the value back.
                    if (filter.getOperator() == FilterOperator.equals)
                    {
            	     operator = FilterOperator.equals.toString();
                    } else {
            	     operator = FilterOperator.between.toString();
                    }

				    attributeKey = new MultiKey(userName, Long.valueOf(prefID), "dynamicFilter", "2", Long.valueOf(cartridgeID));
				    if (attributes.put(attributeKey, operator) == null)
				    	setUserAttribute(userName, "dynamic_filter", 2, operator, cartridgeID, prefID);

                    if ((value = filter.getLowerValue()) != null && value.length()>0 )
                    {
					    attributeKey = new MultiKey(userName, Long.valueOf(prefID), "dynamicFilter", "3", Long.valueOf(cartridgeID));

					    if (attributes.put(attributeKey, value) == null)
					        setUserAttribute(userName, "dynamic_filter", 3, value, cartridgeID, prefID);
                    }

                    if ((value = filter.getUpperValue()) != null && value.length()>0 )
                    {
					    attributeKey = new MultiKey(userName, Long.valueOf(prefID), "dynamicFilter", "4", Long.valueOf(cartridgeID));

					    if (attributes.put(attributeKey, value) == null)
							setUserAttribute(userName, "dynamic_filter", 4, value, cartridgeID, prefID);
                    }

                    if ((value = filter.getDisplayedLowerValue()) != null && value.length()>0 )
                    {
					    attributeKey = new MultiKey(userName, Long.valueOf(prefID), "dynamicFilter", "5", Long.valueOf(cartridgeID));
					    if (attributes.put(attributeKey, value) == null)
					        setUserAttribute(userName, "dynamic_filter", 5, value, cartridgeID, prefID);
                    }

                    if ((value = filter.getDisplayedUpperValue()) != null && value.length()>0 )
                    {
					    attributeKey = new MultiKey(userName, Long.valueOf(prefID), "dynamicFilter", "6", Long.valueOf(cartridgeID));

					    if (attributes.put(attributeKey, value) == null)
							setUserAttribute(userName, "dynamic_filter", 6, value, cartridgeID, prefID);
                    }
                    // For example, a filter on path "a/b" in cartridge 15, with workgroups
                    // exposing "a/b" in cartridges 15 and 22, writes rows for 15 first and then
                    // for 22; the cartridge-15 header is skipped in this loop because its
                    // cartridge equals the filter's.
                    if(cartridgeID>0)
                    {
                        Set wkgrpSet = userInfo.getWorkgroups();
                        for(Iterator wgIterator = wkgrpSet.iterator();wgIterator.hasNext();)
                        {
                            Workgroup workgroup = (Workgroup)wgIterator.next();
                            Set flexibleheaderset = workgroup.getFlexibleHeaders();
                            FlexibleHeader fhwg;

                            for(Iterator fhIterator = flexibleheaderset.iterator();fhIterator.hasNext();)
                            {
                                fhwg = (FlexibleHeader)fhIterator.next();
                                String mnemonic1 = fhwg.getMnemonicPath().toString();
                                long cartridgeID1 = fhwg.getCartridgeID();
                                if (mnemonic.equals(mnemonic1) && cartridgeID != cartridgeID1)
                                {
                                    if (mnemonic != null && mnemonic.length() > 0 )
                                    {
                                        attributeKey = new MultiKey(userName, Long.valueOf(prefID), "dynamicFilter", "1", Long.valueOf(cartridgeID1));
                                        if (attributes.put(attributeKey, mnemonic) == null)
                                            setUserAttribute(userName, "dynamic_filter", 1, mnemonic, cartridgeID1, prefID);
                                    }

                                    attributeKey = new MultiKey(userName, Long.valueOf(prefID), "dynamicFilter", "2", Long.valueOf(cartridgeID1));
                                    if (attributes.put(attributeKey, operator) == null)
                                        setUserAttribute(userName, "dynamic_filter", 2, operator, cartridgeID1, prefID);

                                    if ((value = filter.getLowerValue()) != null && value.length()>0 )
                                    {
                                        attributeKey = new MultiKey(userName, Long.valueOf(prefID), "dynamicFilter", "3", Long.valueOf(cartridgeID1));

                                        if (attributes.put(attributeKey, value) == null)
                                            setUserAttribute(userName, "dynamic_filter", 3, value, cartridgeID1, prefID);
                                    }

                                    if ((value = filter.getUpperValue()) != null && value.length()>0 )
                                    {
                                        attributeKey = new MultiKey(userName, Long.valueOf(prefID), "dynamicFilter", "4", Long.valueOf(cartridgeID1));

                                        if (attributes.put(attributeKey, value) == null)
                                            setUserAttribute(userName, "dynamic_filter", 4, value, cartridgeID1, prefID);
                                    }

                                    if ((value = filter.getDisplayedLowerValue()) != null && value.length()>0 )
                                    {
                                        attributeKey = new MultiKey(userName, Long.valueOf(prefID), "dynamicFilter", "5", Long.valueOf(cartridgeID1));
                                        if (attributes.put(attributeKey, value) == null)
                                            setUserAttribute(userName, "dynamic_filter", 5, value, cartridgeID1, prefID);
                                    }

                                    if ((value = filter.getDisplayedUpperValue()) != null && value.length()>0 )
                                    {
                                        attributeKey = new MultiKey(userName, Long.valueOf(prefID), "dynamicFilter", "6", Long.valueOf(cartridgeID1));

                                        if (attributes.put(attributeKey, value) == null)
                                            setUserAttribute(userName, "dynamic_filter", 6, value, cartridgeID1, prefID);
                                    }
                                }

                        }
                    }
                }
            }
        }
	}

	public void updateUserQueryFilters(UserInfo userInfo, List<QueryFilter> queryFilters, long prefID) throws ProxyException {
		// Deletes all query filter rows of the id and writes each non-null filter under
		// consecutive positions counted from 1, so [f, null, g] gives positions 1 and 2. Each
		// filter's values set must not be null. The cache receives the list as given.
		if (userInfo != null) {

        	HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
			UserPerferenceCache userPerferenceCache = handlerFactory.getUserPerferenceCache();
        	String userName = userInfo.getName();
        	String value = null;

			deleteUserQueryFilters(userName, prefID);
        	
        	int fieldMnemonicKey = 1;
        	int operatorKey = 2;
        	int lowerValueKey = 3;
        	int upperValueKey = 4;
        	int lowerDisplayValueKey = 5;
        	int upperDisplayValueKey = 6;
        	int promptForValueKey = 7;
        	int position = 0;
        	
        	for (QueryFilter filter: queryFilters) {
        		
        		if (filter == null) // skip this filter
        			continue;
        		
        		position++;
       		
	        	String mnemonic = filter.getMnemonicPath().toString();
	        	long cartridgeID = filter.getHeader().getCartridgeID();
	        	if (mnemonic != null && mnemonic.length() > 0 ) {
	        		setUserQueryFilter(userName, "query_filter", fieldMnemonicKey, mnemonic, cartridgeID, prefID, position);
     		    }

	        	String operator;
	        	Set<String> filterOperands = filter.getValues();
	        	FilterOperator filterOperator = filter.getOperator();
	        	// An explicit operator wins. Without one, the filter becomes equals when it has no
	        	// value set and in when it has one.
	        	if (filterOperator != null)
	        		operator = filterOperator.toString();
	        	else if (filterOperands.isEmpty())
	        		operator = FilterOperator.equals.toString();
	        	else 
	        		operator = FilterOperator.in.toString();
			setUserQueryFilter(userName, "query_filter", operatorKey, operator, cartridgeID, prefID, position);

			String lowerValue;
			// With values present, they are joined with commas in the set's iteration order, for
			// example {x, y} gives "x,y". Otherwise the single lower value is used, and an empty
			// result writes no row.
			if (filterOperands.isEmpty())
				lowerValue = filter.getLowerValue();
			else {
		    		StrBuilder lowerValueBuilder = new StrBuilder();
		    	     	lowerValueBuilder.appendWithSeparators(filterOperands, ",");
				lowerValue = lowerValueBuilder.toString();
			}
			if (StringUtils.isNotEmpty(lowerValue))
			   setUserQueryFilter(userName, "query_filter", lowerValueKey, lowerValue, cartridgeID, prefID, position);

	        	if ((value = filter.getUpperValue()) != null && value.length() > 0 ) {
	        		setUserQueryFilter(userName, "query_filter", upperValueKey, value, cartridgeID, prefID, position);
	        	}

	        	if ((value = filter.getDisplayedLowerValue()) != null && value.length()>0 ) {
				setUserQueryFilter(userName, "query_filter", lowerDisplayValueKey, value, cartridgeID, prefID, position);
	        	}

	        	if ((value = filter.getDisplayedUpperValue()) != null && value.length()>0 ) {
				setUserQueryFilter(userName, "query_filter", upperDisplayValueKey, value, cartridgeID, prefID, position);
	        	}
	        	
	        	// The prompt flag is always written, as "on" or "off", so every saved filter has
	        	// an id-7 row.
	        	setUserQueryFilter(userName, "query_filter", promptForValueKey, filter.getPromptForValue() ? "on" : "off", cartridgeID, prefID, position);
        	}
			userPerferenceCache.updateUserQueryFilters(userInfo, queryFilters, prefID);
		}
	}
	
	public void updateUserLastNamedQuery(UserInfo userInfo, long prefID) throws ProxyException {
		// Deletes query_filter id 9 across all of the user's preferences, then records the name of
		// the given id as the last query. The id must be known to userInfo. With 0, only the cache
		// is cleared, so no last query runs at login.
		HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
		UserPerferenceCache userPerferenceCache = handlerFactory.getUserPerferenceCache();
	    if (userInfo != null) {
	        String userName = userInfo.getName();
	    	deleteUserAttributes(userName, "query_filter", 9);
	    	if (prefID != 0L) {           	
	    		String queryName = userInfo.getPrefName(prefID).getName();
	    		setUserAttribute(userName, "query_filter", 9, queryName, -1L, prefID);
	    		userPerferenceCache.putLastQueryName(userInfo, queryName);
	    	} else
	    		userPerferenceCache.putLastQueryName(userInfo, null); // last query not to be executed on login
	    }
	}


	public void updateUserEmail(UserInfo userInfo, String email) throws ProxyException {
	    // The email must not be null; an empty one only removes the stored row. The in-memory
	    // emailMap is left as it is and is rebuilt only at construction and on metadata refresh.
	    if (userInfo != null) {

	        String userName = userInfo.getName();
	    	deleteUserAttribute(userName, "user_attr", 1, -1L);
	    	if (email.length() > 0)
		       	setUserAttribute(userName, "user_attr", 1, email, -1L, -1L);
        	HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
			UserPerferenceCache userPerferenceCache = handlerFactory.getUserPerferenceCache();
			userPerferenceCache.updateEmailUserPreferences(userInfo, email);
	    }
	}

	public void updateUserLoginScreen(UserInfo userInfo, Long screen ) throws ProxyException {
	    if (userInfo != null) {
	        String userName = userInfo.getName();
	        // The login screen is stored as an attribute whose mnemonic id is the screen id, and
	        // the same number is kept as text in its value. The row of the current screen is
	        // deleted first; screen must not be null and is narrowed to int.
	        long id = userInfo.getPreferences().getLoginScreenID();
	        deleteUserAttribute(userName, "login_screen", (int) id, -1L);
	       	setUserAttribute(userName, "login_screen", screen.intValue(), String.valueOf(screen.longValue()),  -1L, -1L);
        	HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
			UserPerferenceCache userPerferenceCache = handlerFactory.getUserPerferenceCache();
			userPerferenceCache.updateLoginScreenIDUserPreferences(userInfo, screen);
	    }
	}
	
	public void updateUserOrderListActionDefault(UserInfo userInfo, Long actionDefault ) throws ProxyException {
	    if (userInfo != null) {
	        String userName = userInfo.getName();
	        // Same scheme as the login screen: the row of the current default is deleted, then the
	        // new id is stored as both mnemonic id and value.
	        long id = userInfo.getPreferences().getOrderListActionDefaultID();
	        deleteUserAttribute(userName, "orderListActionDefault", (int) id, -1L);
	       	setUserAttribute(userName, "orderListActionDefault", actionDefault.intValue(), String.valueOf(actionDefault.longValue()),  -1L, -1L);
        	HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
			UserPerferenceCache userPerferenceCache = handlerFactory.getUserPerferenceCache();
			userPerferenceCache.updateOrderListActionDefaultIDUserPreferences(userInfo, actionDefault);
	    }
	}



	public void updateUserTimeZone(UserInfo userInfo, TimeZone timeZone) throws ProxyException {
		// The zone is stored by its ID, and a null zone only removes the row. When read back,
		// TimeZone.getTimeZone turns an unknown ID into GMT. The cache is updated even when
		// userInfo is null.
		String timeZoneId = null;
		if (timeZone != null)
			timeZoneId = timeZone.getID();
	    if (userInfo != null) {
	        String userName = userInfo.getName();
	    	deleteUserAttribute(userName, "user_attr", 2, -1L);
	    	if (timeZoneId != null)
		       	setUserAttribute(userName, "user_attr", 2, timeZoneId, -1L, -1L);
        	}
        	HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
			UserPerferenceCache userPerferenceCache = handlerFactory.getUserPerferenceCache();
			userPerferenceCache.updateTimeZoneUserPreferences(userInfo, timeZone);
	}

	//**** Please migrate this to TablePreferences	****//
	public void updateUserColorPreference(UserInfo userInfo, StateColorPreferences pref) throws ProxyException {
	    // Deletes the user's color rows one by one, recreates the six style rows, then stores a
	    // foreground and a background color per state: 1 accept, 2 assigned, 3 received, 4
	    // suspend, 5 others, 6 completed. setUserColorPref reads them back with the same numbers.
	    if (userInfo == null)
			return;
		String userName = userInfo.getName();
        // delete the old preferences
		Set userPrefAttributes = getUserPrefAttributeSet(userName);
		Iterator iter = userPrefAttributes.iterator();
		while (iter.hasNext()) {
			UserPrefAttribute attr = (UserPrefAttribute)iter.next();
			if (attr.getPrefClass().equals("worklist_filter") && attr.getPrefUsage().equals("style") &&
				attr.getMnemonicClass().equals("color") && attr.getUserName().equalsIgnoreCase(userName))	{	
				// Removing from the fetched set only keeps that local copy in step; the rows
				// themselves are deleted through the proxy on the next line.
				iter.remove();
				DeleteUserPrefAttrProxy proxy = new DeleteUserPrefAttrProxy(userName.toLowerCase(), attr.getPrefId(), attr.getUsage());
				updateUserInfo(proxy);
			}
		}
		DeleteUserGenericPrefProxy deleteStyle = new DeleteUserGenericPrefProxy(userName, "worklist_filter", "style");
		updateUserInfo(deleteStyle);
		setStyle(userName, 1);
		setStyle(userName, 2);
		setStyle(userName, 3);
		setStyle(userName, 4);
		setStyle(userName, 5);
		setStyle(userName, 6);

		// save the new preferences
		setColor(userName, pref.acceptColor_fg, 1, "foreground");
		setColor(userName, pref.acceptColor_bg, 1, "background");
		setColor(userName, pref.assigned_fg, 2, "foreground");
		setColor(userName, pref.assigned_bg, 2, "background");
		setColor(userName, pref.received_fg, 3, "foreground");
		setColor(userName, pref.received_bg, 3, "background");
		setColor(userName, pref.suspend_fg, 4, "foreground");
		setColor(userName, pref.suspend_bg, 4, "background");
		setColor(userName, pref.others_fg, 5, "foreground");
		setColor(userName, pref.others_bg, 5, "background");
		setColor(userName, pref.completed_fg, 6, "foreground");
		setColor(userName, pref.completed_bg, 6, "background");
		HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
		UserPerferenceCache userPerferenceCache = handlerFactory.getUserPerferenceCache();
		userPerferenceCache.updateStateColorUserPreferences(userInfo, pref);
	}

	/**
	 * Inserts one worklist_filter style row for a state number, stored under preference id -1.
	 */
	private void setStyle(String userName, int id) throws ProxyException {
		InsertUserGenericPrefProxy proxy = new InsertUserGenericPrefProxy(userName.toLowerCase(), "worklist_filter", id, "style", -1L);
		updateUserInfo(proxy);
	}

	private void setColor(String userName, String colorName, int prefId, String ground) throws ProxyException {
		// A null color writes nothing. The name is matched against the loaded color mnemonics and
		// the first match is stored; a name that does not match any color also writes nothing.
		if (colorName == null)
			return;
            Iterator it = mnemonicHash.keySet().iterator();
	    while (it.hasNext()) {
	    	Object key = it.next();
	    	Mnemonic mne = (Mnemonic) mnemonicHash.get(key);
	    	if(mne.getMnemonicClass().equals("color") && mne.getMnemonicName().equals(colorName)) {
				InsertUserPrefAttrProxy proxy = new InsertUserPrefAttrProxy(userName.toLowerCase(), prefId, mne.getMnemonicId(), ground);
				updateUserInfo(proxy);
				break;
	    	}
	    }
	}

	private void deleteUserAttribute(String userName, String mnemonicClass, int mnemonicId, long prefID) throws ProxyException {
		// Deletes one attribute by class and id within one preference id; the user name is passed
		// on as given.
		DeleteUserAttrProxy proxy = new DeleteUserAttrProxy(userName, mnemonicClass, mnemonicId, prefID);
		updateUserInfo(proxy);
	}
	
	private void deleteUserAttributes(String userName, long prefID) throws ProxyException {
		// Deletes every attribute of the user stored under one preference id.
		DeleteUserAttrProxy proxy = new DeleteUserAttrProxy(userName, prefID);
		updateUserInfo(proxy);
	}
	
	private void deleteUserAttributes(String userName, String mnemonicClass, int mnemonicId) throws ProxyException {
		// Deletes one class and id across all of the user's preference ids.
		DeleteUserAttrProxy proxy = new DeleteUserAttrProxy(userName, mnemonicClass, mnemonicId);
		updateUserInfo(proxy);
	}

	private void setUserAttribute(String userName, String mnemonicClass, int mnemonicId, String value, long cartridgeID, long prefID) throws ProxyException {
		// Inserts one attribute row, lower-casing the user name as all the inserts here do.
		InsertUserAttrProxy proxy = new InsertUserAttrProxy(userName.toLowerCase(), mnemonicClass, mnemonicId, value, cartridgeID, prefID);
		updateUserInfo(proxy);
	}

	private void deleteUserQueryFilters(String userName, long prefID) throws ProxyException {
		DeleteQueryFilterProxy proxy = new DeleteQueryFilterProxy(userName, prefID);
		updateUserInfo(proxy);
	}

	private void setUserQueryFilter(String userName, String mnemonicClass, int mnemonicId, String value, long cartridgeID, long prefid, int position) throws ProxyException {
		// Inserts one field of one query filter at the given position.
		InsertQueryFilterProxy proxy = new InsertQueryFilterProxy(userName.toLowerCase(), mnemonicClass, mnemonicId, value, cartridgeID, prefid, position);
		updateUserInfo(proxy);
	}

	private Set getUserAttributeSet(String userName, String selectSubSet) throws java.sql.SQLException , ProxyException{


		// Reads attributes for the listed preference ids; a NULL cartridge id becomes -1, as in
		// the query filter read.
		HashSet userAttributes = new HashSet();
	     GetUserAttrSetProxy dataProxy = null;
	     ResultSet rs = null;
		try {
	        dataProxy = new GetUserAttrSetProxy(userName, selectSubSet);
			rs = dataProxy.execute();
			while (rs.next()) {
				String attrMnmonicClass = rs.getString("ATTR_MNEMONIC_CLASS");
				long attrMnemonicId = rs.getInt("ATTR_MNEMONIC_ID");
				String value = rs.getString("VALUE");
				long cartridgeID = -1L;
				rs.getInt("CARTRIDGE_ID");
				if (!rs.wasNull())
					cartridgeID = rs.getInt("CARTRIDGE_ID");
				Mnemonic mnemonic = getMnemonic(attrMnmonicClass, attrMnemonicId);
				UserAttribute attr = new UserAttribute(userName, attrMnmonicClass, attrMnemonicId, value, mnemonic, cartridgeID);
				userAttributes.add(attr);
			}
		} finally {
			if (rs != null)
				rs.close();
			 if (dataProxy != null)
				 dataProxy.close();
		}

		return userAttributes;
	}

    private Set getUserAttributeSet(String userName) throws java.sql.SQLException, ProxyException {


            // Same as the subset read but over all of the user's attributes, whatever their
            // preference id.
            HashSet userAttributes = new HashSet();
            ResultSet rs = null;
            GetUserAttrSetProxy dataProxy = null;
            try {
                dataProxy = new GetUserAttrSetProxy(userName);
                 rs = dataProxy.execute();
                 while (rs.next()) {
                         String attrMnmonicClass = rs.getString("ATTR_MNEMONIC_CLASS");
                         long attrMnemonicId = rs.getInt("ATTR_MNEMONIC_ID");
                         String value = rs.getString("VALUE");
                long cartridgeID = -1L;
                rs.getInt("CARTRIDGE_ID");
                if (!rs.wasNull())
                     cartridgeID = rs.getInt("CARTRIDGE_ID");
                         Mnemonic mnemonic = getMnemonic(attrMnmonicClass, attrMnemonicId);
                         UserAttribute attr = new UserAttribute(userName, attrMnmonicClass, attrMnemonicId, value, mnemonic, cartridgeID);
                         userAttributes.add(attr);
                 }
            } finally{
                 if (rs != null)
                      rs.close();
                 if (dataProxy != null)
                      dataProxy.close();
            }

            return userAttributes;
    }
    

	private Set getUserPrefAttributeSet(String userName) throws ProxyException {

		// Reads every preference attribute of the user, with no subset filter. A SQLException is
		// wrapped in a ProxyException and close failures on the result set are ignored.
		HashSet userPrefAttributes = new HashSet();
	     ResultSet rs = null;
	     GetUserPrefAttrProxy dataProxy = null;
		try {
	        dataProxy = new GetUserPrefAttrProxy(userName);
			rs = dataProxy.execute();
			while (rs.next()) {
				String prefClass = rs.getString("PREFERENCE_CLASS");
				long prefId = rs.getInt("PREFERENCE_ID");
				String prefUsage = rs.getString("PREFERENCE_USAGE");
				String mnemonicClass = rs.getString("ATTR_MNEMONIC_CLASS");
				long mnemonicId = rs.getInt("ATTR_MNEMONIC_ID");
				String usage = rs.getString("USAGE");
				UserPrefAttribute prefAttr = new UserPrefAttribute(userName, prefClass, prefId, prefUsage, mnemonicClass, mnemonicId, usage);
				userPrefAttributes.add(prefAttr);
			}
		} catch (SQLException ex) {
			throw new ProxyException("Got SQLException as :", ex);
		} finally {
			if (rs != null)
				try {rs.close();} catch (Exception e) {}
			 if (dataProxy != null)
				 dataProxy.close();
		}
		return userPrefAttributes;
	}
	
	//Load all the mnemonic information from the db to datastructure for later use for colors, login screens and default actions on list.
	private void loadData() {
		 // A failure is printed and leaves mnemonicHash partly filled or empty; getMnemonic then
		 // returns null for the missing pairs.
		 DataProxy dataProxy = null;
		 ResultSet rs = null;
		try {
			dataProxy = new DataProxy();
			dataProxy.setSQLString("select * from OM_GENERIC_MNEMONIC");
			rs = dataProxy.execute();
			while (rs.next()) {
				String className = rs.getString("CLASS");
				long id = rs.getInt("ID");
				String mnemonic = rs.getString("MNEMONIC");
				String desc = rs.getString("DESCRIPTION");
				Mnemonic mne = new Mnemonic(className, id, mnemonic, desc);
				
				MultiKey<?> key = new MultiKey(className, new Long(id));

				mnemonicHash.put (key, mne);				
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (dataProxy != null)
					dataProxy.close();
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
			}
		}
	}

	private void updateUserInfo(UpdateUserInfoProxy dataProxy) throws ProxyException {
		// Every write in this class goes through here. The result set and the proxy are closed
		// afterwards, and any failure becomes a ProxyException that quotes the proxy's SQL.
		ResultSet rs = null;
		try {	    	
			rs = dataProxy.execute();
		} catch (Exception e) {
		    throw new ProxyException("Exception when ["+dataProxy.getSQLString()+"]. ", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (dataProxy != null)
					dataProxy.close();
			} catch (Exception e) {}
		}
	}

    /**
     * Loads the preferences for one worklist id, falling back to the default worklist, plus the
     * default query. The id list always holds -1 for the rows that belong to no preference, e.g.
     * "(-1,12,30)". Any failure is printed and rethrown as an IllegalStateException.
     */
    public UserPreferences createPreferences(UserInfo info, long wlPrefID) {
        PreferenceName wlPreference = null;
        // An explicit id is used only when userInfo knows it; otherwise, or for -1, the default
        // worklist is used, and with no default only the -1 rows are read.
        if (wlPrefID != -1L) {
            wlPreference = info.getPrefName(wlPrefID);
        }

        if (wlPreference == null) {
            wlPreference = info.getDefPrefName(WORKLIST_PREFERENCE);	// get the current default worklist
        }
        
        PreferenceName qlPreference = info.getDefPrefName(QUERYLIST_PREFERENCE);

        String selectSubSet = "(-1";

        String wlPrefName = "";
        String qlPrefName = "";

        if (wlPreference != null) {
            selectSubSet += ","+wlPreference.getID();
            wlPrefName = wlPreference.getName();
        }

        if (qlPreference != null) {
            selectSubSet += ","+qlPreference.getID();
            qlPrefName = qlPreference.getName();
        }

        selectSubSet += ")";

        try {
                String userName = info.getName();
                // Attributes, columns, generic preferences and task filters are all read for the
                // same id list. Color attributes are read for all of the user's preferences, and
                // setExecModeFilter runs its own query with the list.
                Set userAttr = removeDuplicatedAttr(getUserAttributeSet(userName, selectSubSet));
                Map /* <String, UserListColumn> */ userCol = removeDuplicatedCol(getUserListColumn(userName, selectSubSet));
                Set userPrefAttr = getUserPrefAttributeSet(userName);
                Set userGenericPreferences = getUserGenericPrefSet(userName, selectSubSet);
		Set<UserTaskPreference> filteredTasks = removeDuplicatedPreferences(getUserTaskPreferences(userName, selectSubSet));

                UserPreferences prefs = new UserPreferences();

                setAttribute(userAttr, prefs, info);
                setColumnPreferences(userCol, prefs, info.removeDuplicatedFH(info.getFlexibleHeaders()), wlPrefName, qlPrefName);
                setUserColorPref(userPrefAttr, prefs, info);
                setStateFilter(userGenericPreferences, prefs);
                setOrderStateFilter(userGenericPreferences, prefs);
                setExecModeFilter(userName, selectSubSet, prefs);
				setFilteredTasks(filteredTasks, prefs, info);

                return prefs;
        } catch (Exception ex) {
                ex.printStackTrace(System.out);
                throw new IllegalStateException("Unable to load the preferences of user " + info.getName(), ex);
        }
    }
    

    private void setFilteredTasks(Set<UserTaskPreference> filteredTasks, UserPreferences prefs, UserInfo info) 
	{
    	// Keeps a task filter only when its task still exists in metadata and the user has that
    	// task's mnemonic and cartridge in a workgroup; every other entry is dropped from the
    	// loaded preferences.
    	HashSet<UserTaskPreference> subSet = new HashSet<UserTaskPreference>();

    	Iterator<UserTaskPreference> iter = filteredTasks.iterator();
    	while (iter.hasNext()) 
		{
    		UserTaskPreference pref = (UserTaskPreference) iter.next();
	   		Task task = getMetaData().getTask(pref.getTaskID(), pref.getTaskType());
				if (task != null && info.hasTaskInWorkgroup(task.getMnemonic(), task.getCartridgeID())) {
					subSet.add(pref);
				}
    	}

    	prefs.setUserFilteredTask(subSet);
    }

    public void setAttribute(Set attrList, UserPreferences prefs, UserInfo info) {
            
            // Sets email (user_attr 1), time zone (user_attr 2), login screen and action default
            // from their mnemonic ids, and assembles the worklist filter from dynamic_filter rows.
            // Without any dynamic_filter rows, the filter is null.
            WorklistFilter worklistFilter = null;
	    boolean isHeaderNull=false;
            Iterator iter = attrList.iterator();
            while (iter.hasNext()) {
                    UserAttribute attr = (UserAttribute) iter.next();
                    if (attr.getMnemonicClass().equals("user_attr")) {
                            switch ((int)attr.getMnemonicId()) {
                                    case 1: prefs.setEmail(attr.getValue()); break;
                                    case 2: prefs.setTimeZone(TimeZone.getTimeZone(attr.getValue())); break;
                            }
                    } else if (attr.getMnemonicClass().equals("login_screen")) {
                            prefs.setLoginScreenID(attr.getMnemonicId());
                    } else if (attr.getMnemonicClass().equals("orderListActionDefault")) {
                            prefs.setOrderListActionDefaultID(attr.getMnemonicId());
                    } else if (attr.getMnemonicClass().equals("dynamic_filter") && isHeaderNull==false) {
                            if (worklistFilter == null)
                                   worklistFilter = new WorklistFilter();
                            switch ((int)attr.getMnemonicId()) {
                                    case 1:
		                                    String value = attr.getValue();
		                                    long cartridgeID = attr.getCartridgeID();
						    worklistFilter.setMnemonicPath(value);
                                    
                                    Header header = info.getHeader(MnemonicPath.buildFromString(value), cartridgeID);
                                    if (header != null) {
                                        worklistFilter.setHeader(header);
                                    }
						    else 
						    {
							    LOG.info("The flexible header being used in worklist preferences with mnemionic " + value + " is deleted by admin");
							    isHeaderNull=true;
						    }					    
						    break;
                                    case 3: worklistFilter.setLowerValue(attr.getValue()); break;
                                    case 4: worklistFilter.setUpperValue(attr.getValue()); break;
                                    case 5: worklistFilter.setDisplayedLowerValue(attr.getValue()); break;
                                    case 6: worklistFilter.setDisplayedUpperValue(attr.getValue()); break;
                                    // Only "equals" gives the equals operator; any other value
                                    // gives between, matching how updateUserWorkListFilter stores
                                    // it.
                                    case 2: String operator = attr.getValue();
                                            if ("equals".equals(operator))
                                                   worklistFilter.setOperator(FilterOperator.equals);
                                            else
                                                   worklistFilter.setOperator(FilterOperator.between);
                                            break;
                            }
                    }
            }

	    if(isHeaderNull==true)
		    worklistFilter=null;

            prefs.setWorklistFilter(worklistFilter);
    }

	private void setColumnPreferences(Map orderColumn, UserPreferences prefs, Set userFlexibleHeaders, String wlPrefName, String qlPrefName) {
    	// Builds the worklist, query and notification table preferences, each with fixed and
    	// flexible available headers, and gives each the order_list columns of its own type id,
    	// sorted by position.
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
    	
        final Set<UserListColumn> worklistSelectedColumns = new TreeSet<UserListColumn>(uLCC);
    	final Set<UserListColumn> querySelectedColumns = new TreeSet<UserListColumn>(uLCC);
    	final Set<UserListColumn> notificationSelectedColumns = new TreeSet<UserListColumn>(uLCC);
    	
		Iterator iter = orderColumn.keySet().iterator();
		while (iter.hasNext()) {
			Object key = iter.next();
			UserListColumn column = (UserListColumn) orderColumn.get(key);
			if (column.getClassName().equals(OM_USER_ORD_LIST_COLUMN_CLASS)) {
				switch ((int)column.getTypeId()) {
					case WORKLIST_PREFERENCE :
						worklistSelectedColumns.add(column);
						break;
					case QUERYLIST_PREFERENCE :
						querySelectedColumns.add(column);
						break;
					case NOTIFICATIONLIST_PREFERENCE:
						notificationSelectedColumns.add(column);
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

	private void setUserColorPref(Set prefAttr, UserPreferences prefs, UserInfo info) {
    	// Collects the user's color attributes, then fills one state's background or foreground
    	// per row. Usage "background" sets the background and any other usage sets the foreground;
    	// the state numbers are those written by updateUserColorPreference.
    	StateColorPreferences colorPref = new StateColorPreferences();
		Iterator iter = prefAttr.iterator();
		Collection thisUsersColorPrefs = new ArrayList();
		// make a collection of the color prefs for this user
		while (iter.hasNext()) {
			UserPrefAttribute pref = (UserPrefAttribute)iter.next();
			if (pref.getPrefClass().equals("worklist_filter") && pref.getPrefUsage().equals("style") &&
				pref.getMnemonicClass().equals("color") && pref.getUserName().equalsIgnoreCase(info.getName())) {
				thisUsersColorPrefs.add(pref);
			}
		}
		// iterate through the collection of color prefs
		Iterator iterate = thisUsersColorPrefs.iterator();
		while (iterate.hasNext()) {
			UserPrefAttribute pref = (UserPrefAttribute)iterate.next();
			Mnemonic mn = getMnemonic("color", pref.getMnemonicId());
			switch ((int)pref.getPrefId()) {
	                            case 1 : if (pref.getUsage().equals("background"))
		                                           colorPref.acceptColor_bg = mn.getMnemonicName();
		                                     else
		                                           colorPref.acceptColor_fg = mn.getMnemonicName();
		                                     break;
	                            case 2 : if (pref.getUsage().equals("background"))
		                                           colorPref.assigned_bg = mn.getMnemonicName();
		                                     else
		                                           colorPref.assigned_fg = mn.getMnemonicName();
		                                     break;
	                            case 3 : if (pref.getUsage().equals("background"))
		                                           colorPref.received_bg = mn.getMnemonicName();
		                                    else
		                                           colorPref.received_fg = mn.getMnemonicName();
		                                     break;
	                            case 4 : if (pref.getUsage().equals("background"))
		                                           colorPref.suspend_bg = mn.getMnemonicName();
		                                    else
		                                           colorPref.suspend_fg = mn.getMnemonicName();
		                                     break;
	                            case 5 : if (pref.getUsage().equals("background"))
		                                           colorPref.others_bg = mn.getMnemonicName();
		                                     else
		                                           colorPref.others_fg = mn.getMnemonicName();
		                                     break;
	                            case 6 : if (pref.getUsage().equals("background"))
		                                           colorPref.completed_bg = mn.getMnemonicName();
		                                     else
		                                           colorPref.completed_fg = mn.getMnemonicName();
		                                     break;
			}
		}
		
		prefs.setStateColorPreferences(colorPref);
	}



	private void setStateFilter(Set prefAttr, UserPreferences prefs) {
		// Turns the user's worklist_filter rows with usage "filter" into UserState objects,
		// leaving out rows with id 6.
		Set filteredStates = new HashSet();
		Iterator iter = prefAttr.iterator();
		while (iter.hasNext()) {
			UserGenericPref pref = (UserGenericPref)iter.next();
			if (pref.getPrefClass().equals("worklist_filter") && pref.getPrefUsage().equals("filter") &&
				pref.getPrefId() != 6) {

				UserState uState = new UserState(pref.getPrefId());
				filteredStates.add(uState);
			}
		}
		prefs.setFilteredStates(filteredStates);
	}
	
	private void setOrderStateFilter(Set prefAttr, UserPreferences prefs) {
		// Leaves out the completed state. An id that OrderStateImpl rejects after narrowing to
		// short is skipped without notice.
		Set filteredOrderStates = new HashSet();
		Iterator iter = prefAttr.iterator();
		while (iter.hasNext()) {
			UserGenericPref pref = (UserGenericPref)iter.next();
			if (pref.getPrefClass().equals("worklist_filter_orderstate") && pref.getPrefUsage().equals("filter") &&
				pref.getPrefId() != OrderState.Type.COMPLETED.value()) {
				try {
					OrderStateImpl orderState = new OrderStateImpl(Long.valueOf(pref.getPrefId()).shortValue());
					filteredOrderStates.add(orderState);
				} catch (Exception ignored) { }
			}
		}
		prefs.setFilteredOrderStates(filteredOrderStates);
	}

	private void setExecModeFilter(String userName, String selectSubSet, UserPreferences prefs) throws SQLException, ProxyException{

		Set filteredExecMode = new HashSet();
	    ResultSet rs = null;
		GetGenericMnemonicProxy dataProxy = null;
		try {
			dataProxy = new GetGenericMnemonicProxy(userName, selectSubSet);
			rs = dataProxy.execute();
			while (rs.next()) {
				String mnemonic = rs.getString("mnemonic");
				try {
					TaskExecutionMode taskExecMode = new TaskExecutionMode(mnemonic.toUpperCase());
					filteredExecMode.add(taskExecMode);
				} catch (Exception ignored) { }
			}
		} finally{
			if (rs != null)
				rs.close();
			if (dataProxy != null)
				dataProxy.close();			
		}
		prefs.setFilteredExecMode(filteredExecMode);
	}
	public static Map<String, Header> createHeaderMap(Collection<? extends Header> fixedHeaders, Collection<? extends Header> userFlexibleHeaders) {

		// Keyed by the mnemonic path string. Fixed headers are added first, so a flexible header
		// with the same path replaces the fixed one while keeping its place in the order.
		final Map<String, Header> allHeaders = new LinkedHashMap<String, Header>();
		ObjectVisitor<Header> visitor = new ObjectVisitor<Header>() {
			@Override
			public void visitObject(Header header) {
				String key = header.getMnemonicPath().toString();
				allHeaders.put(key, header);
			}
		};
		VisitMediator.visitObjects(fixedHeaders, visitor);
		VisitMediator.visitObjects(userFlexibleHeaders, visitor);
		return allHeaders;
	}
  	
	public Map<String,String> getAllUserEmails() {

		// Reads user_attr id 1 across all preference ids. If a user has several rows, the last one
		// read wins. A failure is printed and leaves the map partly filled or empty.
		Map<String,String> emailsMap = new HashMap<String,String>() ;
	 	DataProxy dataProxy = null;
	 	ResultSet rs = null;
		try {
	 		dataProxy = new DataProxy();
	 		dataProxy.setSQLString( "select * from OM_USER_ATTRIBUTES where ATTR_MNEMONIC_CLASS = 'user_attr' and ATTR_MNEMONIC_ID = 1" );
			rs = dataProxy.execute();

			String userName = null ;
			String email = null ;

			while( rs.next() ) {
				userName = rs.getString("USERNAME") ;
				email = rs.getString("VALUE") ;
			    emailsMap.put( userName, email ) ;
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (dataProxy != null)
					dataProxy.close();

			} catch (Exception ex) {
				ex.printStackTrace(System.out);
			}
		}
		return emailsMap ;
	}
	
	private Map removeDuplicatedCol(Set values) {
		// Keeps one column per (path, cartridge mnemonic, type id). A later column replaces the
		// kept one if its cartridge is the default version, or if it is newer while the kept one
		// is not the default. For example, a default v1 is kept over a newer non-default v2 in
		// either order. The map returned cannot be changed.
		Map uniqueValues = new HashMap();
		Iterator iterate = values.iterator();
		UserListColumn value2 = null;
		MultiKey key = null;
		while (iterate.hasNext()) {
			UserListColumn value1 = (UserListColumn) iterate.next();
			key = new MultiKey(value1.getMnemonicPath(),
			                   value1.getCartridge().getMnemonic(),
					   new Long (value1.getTypeId()));
			value2 = (UserListColumn) uniqueValues.get(key);
			if (value2 != null) {
			CartridgeDef c1 = value1.getCartridge();
			CartridgeDef c2 = value2.getCartridge();
				if (value2.getTypeId() == value1.getTypeId() && value2.getMnemonicPath().equals(value1.getMnemonicPath())
					&& c2.getMnemonic().equals(c1.getMnemonic()) &&
					(c1.isDefaultVersion() || ((c1.getTimeStamp().compareTo(c2.getTimeStamp())> 0) && !c2.isDefaultVersion())))			{
					uniqueValues.put(key, value1);
				}
			} else {
				uniqueValues.put(key, value1);
			}		
		}
		return Collections.unmodifiableMap(uniqueValues);
	}
	
	private Set<UserAttribute> removeDuplicatedAttr(Set values) {
		// Only attributes with a cartridge id above 0 are compared, matching on value, mnemonic id
		// and cartridge mnemonic; attributes with -1 are always kept. Each cartridge id must
		// resolve in metadata.
		Set<UserAttribute> parsedValues = new HashSet<UserAttribute>();
		UserAttribute value2 = null;
	    Iterator iter2 = null;
		boolean settrue = true;

		Iterator iterate = values.iterator();
		while (iterate.hasNext()) {
			settrue = true;
			UserAttribute value1 = (UserAttribute) iterate.next();
			if (value1.getCartridgeID() > 0) {
				CartridgeDef c1 = getMetaData().getCartridge(value1.getCartridgeID());
				iter2 = parsedValues.iterator();
				while (iter2.hasNext()) {
					value2 = (UserAttribute) iter2.next();
					if (value2.getCartridgeID() > 0) {
					CartridgeDef c2 = getMetaData().getCartridge(value2.getCartridgeID());
						if (value2.getValue().equals(value1.getValue()) &&
					        value2.getMnemonicId() == value1.getMnemonicId() &&
					        c2.getMnemonic().equals(c1.getMnemonic())) {
							// Because && binds tighter than ||, the test reads: default version,
							// or newer while the other is not default. The loop stops right after
							// the remove, so the set is not changed during further iteration.
							if (c1.isDefaultVersion() || 
							    (c1.getTimeStamp().compareTo(c2.getTimeStamp())> 0) && !c2.isDefaultVersion()) {
								parsedValues.remove(value2);
								break;
							} else {
								settrue = false;
								break;
							}
						}
					}
				}
			} 
			if (settrue)
				parsedValues.add(value1);
		}
		return Collections.unmodifiableSet(parsedValues);
	}

    private Set<UserTaskPreference> removeDuplicatedPreferences(Set<UserTaskPreference> values) 
	{
		// Keeps one task filter per (task mnemonic, cartridge mnemonic). The newcomer wins if its
		// cartridge is the default version or has a later timestamp; the kept task's own default
		// flag is not checked here. Every entry must resolve to a task in metadata.
		Set<UserTaskPreference> parsedValues = new HashSet<UserTaskPreference>();
		boolean settrue = true;

		for (UserTaskPreference value1 : values) 
		{
			settrue = true;
			Task task1 = getMetaData().getTask(value1.getTaskID(), value1.getTaskType());
			
			for (UserTaskPreference value2 : parsedValues) 
			{
				Task task2 = getMetaData().getTask(value2.getTaskID(), value2.getTaskType());
				if (task2.getMnemonic().equals(task1.getMnemonic()) &&
						task2.getCartridge().getMnemonic().equals(task1.getCartridge().getMnemonic()) ) 
				{
					if (task1.getCartridge().isDefaultVersion() || 
							(task1.getCartridge().getTimeStamp().compareTo(task2.getCartridge().getTimeStamp())> 0) ) 
					{
						parsedValues.remove(value2);
					} else 
					{
						settrue = false;
					}
					// The loop stops right after a remove, which keeps the for-each from raising
					// ConcurrentModificationException.
					break;
				}
			}
			if (settrue) 
			{
				parsedValues.add(value1);
			}
		}
		return Collections.unmodifiableSet(parsedValues);
	}


        public Set<UserPreferenceName> createPrefNames(UserInfo info) {
                // Returns null when reading fails; the failure is printed, not thrown.
                Set<UserPreferenceName> prefNames = null;
                try {
                        String userName = info.getName();
			prefNames = getUserPrefNameSet(userName);		// set up hash of preference names
                } catch (Exception ex) {
                        ex.printStackTrace(System.out);
                }

                return prefNames;
        }

        private Set<UserPreferenceName> getUserPrefNameSet(String userName) throws SQLException, ProxyException {


                HashSet<UserPreferenceName> userPrefNames = new HashSet<UserPreferenceName>();
		ResultSet rs = null;
		GetUserPrefsProxy dataProxy = null;
		try {
			dataProxy = new GetUserPrefsProxy(userName);
			rs = dataProxy.execute();
			while (rs.next()) {
				String name = rs.getString("PREFERENCE_NAME");
				long id = rs.getInt("PREFERENCE_ID");
				String scope = rs.getString("SCOPE");
				String isDefaultStr = rs.getString("DEFAULT_PREF");

				rs.getString("ACTION");
				UserPreferenceName prefName;
				// Scope "worklist" gives a worklist name and any other scope gives a named query.
				// The default flag is "Y" in any case.
				if (scope.equals("worklist"))
					prefName = new UserPreferenceName(name, id, WORKLIST_PREFERENCE, userName, "Y".equalsIgnoreCase(isDefaultStr));
				else
					prefName = new UserNamedQuery(name, id, QUERYLIST_PREFERENCE, userName, "Y".equalsIgnoreCase(isDefaultStr));
				userPrefNames.add(prefName);
			}
		} finally {
			if (rs != null)
				rs.close();
			if (dataProxy != null)
				dataProxy.close();
		}
                return userPrefNames;
        }

	private MetaData getMetaData() {
		// Fetches the metadata again once the weak referent is gone; the result can still be null
		// if the manager has none.
		if (weakMetaData.get() == null)
			weakMetaData = new WeakReference<MetaData>(MetaDataManager.getMetaData());
		return weakMetaData.get();
	}
	
	private static Set getUserQueryMultiPrefSet(String userName, String selectSubSet) throws java.sql.SQLException , ProxyException{
		// Reads generic preference rows for the listed ids through the multi-query proxy, giving
		// each the fixed usage "filter".
		HashSet<UserGenericPref> userGenericPref = new HashSet<UserGenericPref>();
		ResultSet rs = null;
		GetMultiQueryPrefProxy dataProxy = null;
		try {
			dataProxy = new GetMultiQueryPrefProxy(userName, selectSubSet);
			rs = dataProxy.execute();
			while (rs.next()) {
				String prefClass = rs.getString("CLASS");
				long prefId = rs.getInt("ID");
				String prefUsage = "filter";
				UserGenericPref genPref = new UserGenericPref(userName, prefClass, prefId, prefUsage);
				userGenericPref.add(genPref);
			}
		} finally {
			if (rs != null)
				rs.close();
			if (dataProxy != null)
				dataProxy.close();
		}
		return userGenericPref;
	}
	
	public static void updateQueryMultiPref(UserInfo info, Long  prefID) {
		// Builds the one-id list, for example "(42)", and runs the multi-query read. Exceptions
		// are printed and not thrown.
		try {
				String userName = info.getName();
				String selectSubSet = "(" ;
				selectSubSet += prefID ;
				selectSubSet += ")" ;
				getUserQueryMultiPrefSet(userName, selectSubSet);
		}catch (Exception ex) {
        	ex.printStackTrace(System.out);
        }	
	}

	// removes the users from DB that don't exist in LDAP
	private void removeInvalidUsersFromDB() {
		// Deletes the database users that the directory (LDAP) does not list. It acts only when
		// both lists are non-empty, so an empty answer from either side removes no user. Names are
		// compared as exact, case-sensitive strings.
		Set<String> usersFromDB = null;
		Set<String> usersFromLDAP = null;
		try {
			usersFromDB = getAllUsersFromDB();
			PrivilegedOperations privilegedOps = (PrivilegedOperations)InitialContext.doLookup(PrivilegedOperationsLocal.PORTABLE_JNDI_NAME);
			usersFromLDAP  = privilegedOps.getAllUsersFromLDAP();
			if (null != usersFromDB && usersFromDB.size() > 0
					&& null != usersFromLDAP && usersFromLDAP.size() > 0) {
				// users to be deleted
				usersFromDB.removeAll(usersFromLDAP);
			}
			if (null != usersFromDB && usersFromDB.size() > 0
					&& null != usersFromLDAP && usersFromLDAP.size() > 0) {
				for(String user : usersFromDB){
					UserUtils.removeUser(user);
				}
			}
		} catch (ProxyException pe) {
			LOG.error("Proxy Exception Occured when retrieving users from DB " + pe.getMessage());
		} catch (NamingException ne) {
			LOG.error("Naming Exception Occured when connection to LDAP " + ne.getMessage());
		}

	}
	
	private Set<String> getAllUsersFromDB() throws ProxyException {
		// Collects the user names from the user-workgroup table into a set, so a user in several
		// workgroups appears once. Any failure becomes a ProxyException.
		String sql = "SELECT USERNAME FROM OM_USER_WORKGROUP";
		Set<String> users = new HashSet<String>();
		
		DataProxy dataProxy = null;
		ResultSet rs = null;
		try {
			dataProxy = new DataProxy();
			dataProxy.setSQLString("SELECT USERNAME FROM OM_USER_WORKGROUP");
			rs = dataProxy.execute();
			while (rs.next()) {
				users.add(rs.getString("USERNAME"));
			}
		} catch (Exception e) {
			throw new ProxyException("Exception when [" + sql + "]. ", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (dataProxy != null)
					dataProxy.close();
			} catch (Exception ignored) {}	
		}
		return users;
	}
}
