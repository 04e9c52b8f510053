/*
 * Keeps per-user preference data in a named cache. Each entry is keyed by a type prefix followed
 * by the user's name and holds either the preferences object, the set of preference names, or the
 * last query name. The constructor picks the cache name once: a clustered name built from the
 * configured cache type and the application ID, or a single fixed local name. Readers read through
 * the cache, and on a miss they load from the user info manager and insert the result. Each update
 * method reads the entry (loading it if needed), changes the object, and writes it back with
 * update. Every read and write opens its own connection and closes it in a finally block.
 */
package oracle.communications.ordermanagement.model.userinfo.cache;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.UserState;
import com.brivanex.oms.model.order.TaskExecutionMode;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.PreferenceName;
import com.brivanex.oms.model.userinfo.QueryFilter;
import com.brivanex.oms.model.userinfo.StateColorPreferences;
import com.brivanex.oms.model.userinfo.TablePreferences;
import com.brivanex.oms.model.userinfo.UserInfo;
import com.brivanex.oms.model.userinfo.UserInfoMgr;
import com.brivanex.oms.model.userinfo.UserNamedQuery;
import com.brivanex.oms.model.userinfo.UserPreferenceName;
import com.brivanex.oms.model.userinfo.UserPreferences;
import com.brivanex.oms.model.userinfo.UserTaskPreference;
import com.brivanex.oms.model.workgroup.WorklistFilter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A user preference cache. This cache wraps the business rule to determine which
 * cache instance to use.
 */
public final class ClusterUserPerferenceCache implements UserPerferenceCache {

    /**
     * Outside a cluster every instance uses this one name, whatever application ID it is given, so
     * all of them share one cache.
     */
    public static final String NON_CLUSTER_CACHE_NAME                       = "osm-local-simple-expiry-UserPerferenceCache";

    /**
     * The part of the cluster cache ID placed between the cache type and the application ID
     */
    public final static String CACHE_NAME = "-UserPerferenceCache-";

    /**
     * The metadata parameter name used to lookup the cache type
     */
    public final static String CACHE_TYPE_PARAM_KEY = "oracle.communications.ordermanagement.cache.UserPerferenceCache";

    /**
     * Prefix for saving preferences object to the cache
     */
    public final static String OBJ_TYPE_PREFERENCE = "OSM-PREF.";

    /**
     * Prefix for saving preferences name object to the cache
     */
    public final static String OBJ_TYPE_PREFERENCE_NAME = "OSM-PREF-NAME.";

    /**
     * Prefix for saving the last query used to the cache
     */
    public final static String OBJ_TYPE_LAST_QUERY = "OSM-LAST-QUERY.";

    /**
     * The local string cache object needs to hold a non-null string for any value
     */
    public final static String NULL_STRING = "";

	/**
	 * Convenience variable for all the names used in logging this class
	 */
    private static final String FULL_NAME = ClusterUserPerferenceCache.class.getPackage().getName() + "." + ClusterUserPerferenceCache.class.getSimpleName();
	/**
	 * Logger for this class
	 */
    private static final Log COMPONENT_LOG = LogFactory.getLog(FULL_NAME);

    /**
     * Fixed when the object is built. Every connection this object opens is created under this
     * name.
     */
    private final String cacheId;

    /**
     * Constructor for this cache
     * 
     * @param applicationID the application ID used in the cluster cache name
     */
    public ClusterUserPerferenceCache(String applicationID) {
        super();
        // The cluster-or-local choice is made only here, so a later change in cluster state does
        // not move this object to another cache.
        this.cacheId = getCacheName(applicationID);
        if (COMPONENT_LOG.isDebugEnabled()) {
            COMPONENT_LOG.debug(FULL_NAME + ": cacheId=" + cacheId);
        }
    }

    /**
     * Gets the name of the cluster cache in the form: <mode>-UserPerferenceCache-<applicationID>.
     * The mode is the cache type configured by the metadata parameter {@link #CACHE_TYPE_PARAM_KEY},
     * <b>near</b> if not configured.
     * 
     * @param applicationID The application ID
     * 
     * @return the cacheName
     */
    private String getClusterCacheName(String applicationID) {
        
        // With no parameter configured and application ID "app1", the name becomes
        // "near-UserPerferenceCache-app1".
        String cacheType = MetaDataManager.getMetaData().getParameter(CACHE_TYPE_PARAM_KEY, "near");

        StringBuilder cacheIdBuilder = new StringBuilder(cacheType);
       
        cacheIdBuilder.append(CACHE_NAME);
        cacheIdBuilder.append(applicationID);
     
        return cacheIdBuilder.toString();
    }

    private String getCacheName(String applicationID){
    	boolean isCluster = BusinessRequestBalancer.instance().isCluster();
    	if(isCluster)
    		return getClusterCacheName(applicationID);
    	else
    		return NON_CLUSTER_CACHE_NAME;
    }

    public void release() {
        // Opens a connection under this cache's name and releases through it; unlike the other
        // methods, it does not call close on it.
        CacheConnection con = CacheConnectionFactory.createCacheConnection(cacheId);
        con.release();
    }

    public UserPreferences getPreferences(UserInfo userInfo) {
        UserPreferences userPreferences;
        CacheConnection con = null;
        try {
            // The finally block closes the connection on every path, including the early return on
            // a hit and any exception thrown while loading.
            con = CacheConnectionFactory.createCacheConnection(cacheId);
            // For user "user1" the key is "OSM-PREF.user1".
            userPreferences = (UserPreferences) con.get(ClusterUserPerferenceCache.OBJ_TYPE_PREFERENCE + userInfo.getName());
            if (userPreferences != null) {
                return userPreferences;
            }
            // On a miss, the preferences are built and inserted through the same open connection.
            userPreferences = createUserPreferences(con, userInfo);
            return userPreferences;
        } finally {
            if (con != null) {
                con.close();
            }
        }
    }

    private UserPreferences createUserPreferences(CacheConnection cacheConn, UserInfo userInfo) {
        PreferenceName preferenceName = userInfo.getCurrentWorklistPrefName();
        // -1 marks that the user has no current worklist preference name.
        long wlPrefID = preferenceName != null ? preferenceName.getID() : -1;
        UserPreferences userPreferences = MetaDataManager.getMetaData().getUserInfoManager().createPreferences(userInfo, wlPrefID);
        // Puts back the same name, or null when there was none; a name whose own ID is -1 is also
        // cleared to null.
        userInfo.setCurrentWorklistPrefName(wlPrefID == -1 ? null : preferenceName);
        // The miss path adds the entry with insert, while the put methods overwrite it with
        // update.
        cacheConn.insert(OBJ_TYPE_PREFERENCE + userInfo.getName(), userPreferences);
        return userPreferences;
    }

    public void putPreferences(UserInfo userInfo, UserPreferences userPreferences) {
        CacheConnection con = null;
        try {
            con = CacheConnectionFactory.createCacheConnection(cacheId);
            // Overwrites the whole preferences entry with the given object.
            con.update(OBJ_TYPE_PREFERENCE + userInfo.getName(), userPreferences);
        } finally {
            if (con != null) {
                con.close();
            }
        }
    }

    public void updateEmailUserPreferences(UserInfo userInfo, String email) throws ProxyException {
        // The read and the write-back each use their own connection, so they are two separate
        // cache operations.
        UserPreferences userPreferences = getPreferences(userInfo);
        userPreferences.setEmail(email);
        putPreferences(userInfo, userPreferences);
    }

    public void updateLoginScreenIDUserPreferences(UserInfo userInfo, long loginScreenId) throws ProxyException {
        UserPreferences userPreferences = getPreferences(userInfo);
        userPreferences.setLoginScreenID(loginScreenId);
        putPreferences(userInfo, userPreferences);
    }

    public void updateOrderListActionDefaultIDUserPreferences(UserInfo userInfo, long actionDefault) throws ProxyException {
        UserPreferences userPreferences = getPreferences(userInfo);
        userPreferences.setOrderListActionDefaultID(actionDefault);
        putPreferences(userInfo, userPreferences);
    }

    public void updateNotificationUserPreferences(UserInfo userInfo, TablePreferences pref) throws OMSException {
        UserPreferences userPreferences = getPreferences(userInfo);
        userPreferences.setNotificationPreferences(pref);
        putPreferences(userInfo, userPreferences);
    }

    public void updateQueryUserPreferences(UserInfo userInfo, TablePreferences pref) throws ProxyException {
        UserPreferences userPreferences = getPreferences(userInfo);
        userPreferences.setQueryPreferences(pref);
        putPreferences(userInfo, userPreferences);
    }

    public void updateStateColorUserPreferences(UserInfo userInfo, StateColorPreferences pref) throws ProxyException {
        UserPreferences userPreferences = getPreferences(userInfo);
        userPreferences.setStateColorPreferences(pref);
        putPreferences(userInfo, userPreferences);
    }

    public void updateTimeZoneUserPreferences(UserInfo userInfo, TimeZone timeZone) throws ProxyException {
        UserPreferences userPreferences = getPreferences(userInfo);
        userPreferences.setTimeZone(timeZone);
        putPreferences(userInfo, userPreferences);
    }

    public void updateWorklistUserPreferences(UserInfo userInfo, TablePreferences pref, Set<UserState> states, Set<OrderState> orderStates, Set<UserTaskPreference> userTaskPreferences,
            Set<TaskExecutionMode> filterExecMode, WorklistFilter filter) throws OMSException {
        // All six worklist settings change on one object and reach the cache in a single write.
        UserPreferences userPreferences = getPreferences(userInfo);
        userPreferences.setWorklistPreferences(pref);
        userPreferences.setFilteredStates(states);
        userPreferences.setFilteredOrderStates(orderStates);
        userPreferences.setFilteredExecMode(filterExecMode);
        userPreferences.setUserFilteredTask(userTaskPreferences);
        userPreferences.setWorklistFilter(filter);
        putPreferences(userInfo, userPreferences);
    }

    public Set<UserPreferenceName> getPreferenceNames(UserInfo userInfo) {
        Set<UserPreferenceName> userPreferenceNames;
        CacheConnection con = null;
        try {
            con = CacheConnectionFactory.createCacheConnection(cacheId);
            // The entry holds whatever set was stored by createUserPreferenceNames or
            // putPreferenceNames.
            userPreferenceNames = (Set<UserPreferenceName>) con.get(ClusterUserPerferenceCache.OBJ_TYPE_PREFERENCE_NAME + userInfo.getName());
            if (userPreferenceNames != null) {
                return userPreferenceNames;
            }
            // On a miss, the names are loaded and inserted through the same connection before the
            // connection is closed.
            userPreferenceNames = createUserPreferenceNames(con, userInfo);
            return userPreferenceNames;
        } finally {
            if (con != null) {
                con.close();
            }
        }
    }

    public void putPreferenceNames(UserInfo userInfo, Set<UserPreferenceName> userPreferenceNames) {
        CacheConnection con = null;
        try {
            con = CacheConnectionFactory.createCacheConnection(cacheId);
            // Overwrites the stored set with the given set.
            con.update(OBJ_TYPE_PREFERENCE_NAME + userInfo.getName(), userPreferenceNames);
        } finally {
            if (con != null) {
                con.close();
            }
        }
    }

    private Set<UserPreferenceName> createUserPreferenceNames(CacheConnection cacheConn, UserInfo userInfo) {
        Set<UserPreferenceName> userPreferenceNames;
        Set<UserPreferenceName> preferenceNames = MetaDataManager.getMetaData().getUserInfoManager().createPrefNames(userInfo);
        // A null result from the manager becomes an empty HashSet, so callers can iterate and add
        // without a null check.
        userPreferenceNames = (preferenceNames != null) ? preferenceNames : new HashSet<UserPreferenceName>();
        cacheConn.insert(OBJ_TYPE_PREFERENCE_NAME + userInfo.getName(), userPreferenceNames);
        return userPreferenceNames;
    }

    public void addDefPrefName(UserInfo userInfo, UserPreferenceName defPrefName) {
        Set<UserPreferenceName> prefNames = getPreferenceNames(userInfo);
        // Clears the default flag on every stored name, whatever its table, before adding the new
        // entry. The new entry's own flag is left as given.
        for (UserPreferenceName prefName : prefNames) {
            prefName.setIsDefault(false);
        }
        // Whether an entry already in the set blocks this add depends on how UserPreferenceName
        // defines equality.
        prefNames.add(defPrefName);
        putPreferenceNames(userInfo, prefNames);
    }

    public void addNonDefPrefName(UserInfo userInfo, UserPreferenceName prefName) {
        Set<UserPreferenceName> prefNames = getPreferenceNames(userInfo);
        prefNames.add(prefName);
        putPreferenceNames(userInfo, prefNames);
    }

    public void setDefPrefName(UserInfo userInfo, long prefNameID) {
        Set<UserPreferenceName> prefNames = getPreferenceNames(userInfo);
        for (UserPreferenceName prefName : prefNames) {
            // Only the entry with a matching ID becomes default. If none matches, every entry ends
            // up non-default.
            if (prefName.getID() == prefNameID) {
                prefName.setIsDefault(true);
            } else {
                prefName.setIsDefault(false);
            }
        }
        putPreferenceNames(userInfo, prefNames);
    }

    public void deletePrefName(UserInfo userInfo, long prefNameID) {
        Set<UserPreferenceName> prefNames = getPreferenceNames(userInfo);
        Iterator<UserPreferenceName> iter = prefNames.iterator();
        while (iter.hasNext()) {
            UserPreferenceName prefName = iter.next();
            if (prefName.getID() == prefNameID) {
                long tableID = prefName.getTableID();
                // Removing a default entry hands the default flag to another entry of the same
                // table, so that table keeps a default.
                if (prefName.isDefault()) {
                    // pass the default flag on to another preference of the same table
                    UserPreferenceName currPref = null;
                    // First searches the entries that come after the deleted one in iteration
                    // order, reusing the same iterator.
                    for (; iter.hasNext();) {
                        UserPreferenceName nextPref = iter.next();
                        if (nextPref.getTableID() == tableID) {
                            currPref = nextPref;
                            currPref.setIsDefault(true);
                            break;
                        }
                    }
                    // If nothing after it matched and another entry exists, the search restarts
                    // from the beginning of the set. It stops at the first entry with the same
                    // table ID.
                    if (currPref == null && prefNames.size() > 1) {
                        for (Iterator<UserPreferenceName> newIt = prefNames.iterator(); newIt.hasNext();) {
                            currPref = newIt.next();
                            if (currPref.getTableID() == tableID) {
                                currPref.setIsDefault(true);
                                break;
                            }
                        }
                    }
                }
                // The entry is removed through the set, and the loop exits at once, so the outer
                // iterator is not advanced after the set has changed.
                prefNames.remove(prefName);
                break;
            }
        }
        // The set is written back even when no entry had the given ID.
        putPreferenceNames(userInfo, prefNames);
    }

    public String getLastQueryName(UserInfo userInfo) {
        String queryName;
        CacheConnection con = null;
        try {
            con = CacheConnectionFactory.createCacheConnection(cacheId);
            queryName = (String) con.get(ClusterUserPerferenceCache.OBJ_TYPE_LAST_QUERY + userInfo.getName());
            if (queryName != null) {
                // An empty string in the cache means "looked up and none found". For example, if
                // the manager returns null, "" is cached, and later calls return null without
                // loading again.
                return queryName.equals(NULL_STRING) ? null : queryName;
            }
            // Only a true miss, meaning no entry at all, goes back to the user info manager.
            queryName = loadLastQueryName(con, userInfo);
            return queryName;
        } finally {
            if (con != null) {
                con.close();
            }
        }
    }

    private String loadLastQueryName(CacheConnection cacheConn, UserInfo userInfo) {
        String lastQueryName = MetaDataManager.getMetaData().getUserInfoManager().loadUserLastQueryName(userInfo);
        // A null name is stored as NULL_STRING, so the cache always holds a non-null value for
        // this key.
        cacheConn.insert(OBJ_TYPE_LAST_QUERY + userInfo.getName(), lastQueryName != null ? lastQueryName : NULL_STRING);
        return lastQueryName;
    }

    public void putLastQueryName(UserInfo userInfo, String queryName) {
        CacheConnection con = null;
        try {
            con = CacheConnectionFactory.createCacheConnection(cacheId);
            // Mapping null to NULL_STRING keeps the convention that getLastQueryName turns back
            // into null.
            con.update(OBJ_TYPE_LAST_QUERY + userInfo.getName(), queryName != null ? queryName : NULL_STRING);
        } finally {
            if (con != null) {
                con.close();
            }
        }
    }

    public void updateUserQueryFilters(UserInfo userInfo, List<QueryFilter> queryFilters, long prefID) {
        Set<UserPreferenceName> prefNames = getPreferenceNames(userInfo);
        for (UserPreferenceName prefName : prefNames) {
            // Only UserNamedQuery entries are considered, and the first with the matching ID is
            // changed; other preference-name types with that ID are skipped.
            if (prefName instanceof UserNamedQuery && prefName.getID() == prefID) {
                ((UserNamedQuery) prefName).setQueryFilters(queryFilters);
                break;
            }
        }
        // Written back even when no named query matched, which leaves the stored set unchanged.
        putPreferenceNames(userInfo, prefNames);
    }

    public void updateUserQueryPreferences(UserInfo userInfo, TablePreferences pref, long prefID) {
        Set<UserPreferenceName> prefNames = getPreferenceNames(userInfo);
        for (UserPreferenceName prefName : prefNames) {
            // Same lookup as updateUserQueryFilters, but this replaces the table preferences
            // instead of the filters.
            if (prefName instanceof UserNamedQuery && prefName.getID() == prefID) {
                ((UserNamedQuery) prefName).setPref(pref);
                break;
            }
        }
        putPreferenceNames(userInfo, prefNames);
    }

    public void saveQuery(UserInfo userInfo, boolean defaultQuery, boolean singleRow, boolean autoExecute, boolean showInList, boolean immutable, long prefID) {
        Set<UserPreferenceName> prefNames = getPreferenceNames(userInfo);
        for (UserPreferenceName prefName : prefNames) {
            if (prefName instanceof UserNamedQuery && prefName.getID() == prefID) {
                UserNamedQuery namedQuery = (UserNamedQuery)prefName;
                namedQuery.setSingleRow(singleRow);
                // Sets the default flag on this query only; unlike setDefPrefName, other entries
                // keep their current flags.
                namedQuery.setIsDefault(defaultQuery);
                namedQuery.setAutoExecute(autoExecute);
                namedQuery.setShowInList(showInList);
                namedQuery.setImmutable(immutable);
                break;
            }
        }
        putPreferenceNames(userInfo, prefNames);
    }

    public void loadNamedQueryFromDB(UserInfo userInfo, long prefID) throws OMSException {
        UserInfoMgr userInfoMgr = MetaDataManager.getMetaData().getUserInfoManager();
        Set<UserPreferenceName> prefNames = getPreferenceNames(userInfo);
        for (UserPreferenceName prefName : prefNames) {
            if (prefName instanceof UserNamedQuery && prefName.getID() == prefID) {
                UserNamedQuery namedQuery = (UserNamedQuery) prefName;
                // Refreshes the cached named query in place with table preferences, filters, and
                // attributes loaded for this preference ID.
                namedQuery.setPref(userInfoMgr.loadQueryPreferences(userInfo, prefID));
                namedQuery.setQueryFilters(userInfoMgr.loadQueryFilters(userInfo, prefID));
                userInfoMgr.loadNamedQueryAttributes(userInfo.getName(), prefID, namedQuery);
                break;
            }
        }
        putPreferenceNames(userInfo, prefNames);
    }
    
    /**
     * Fills the caller's object with stored data and puts it in place of the cached entry with the
     * same ID. If no cached named query has that ID, the caller's object is neither filled nor
     * added.
     */
    public void loadNamedQueryFromDB(UserInfo userInfo, UserNamedQuery userNamedQuery) throws OMSException {
        UserInfoMgr userInfoMgr = MetaDataManager.getMetaData().getUserInfoManager();
        Set<UserPreferenceName> prefNames = getPreferenceNames(userInfo);
        UserNamedQuery toBeDeteteUserNamedQuery = null;
        for (UserPreferenceName prefName : prefNames) {
            if (prefName instanceof UserNamedQuery && prefName.getID() == userNamedQuery.getID()) {
                // Remembers the cached instance so it can be swapped out after the loop, since
                // changing the set while iterating over it is not allowed.
                toBeDeteteUserNamedQuery = (UserNamedQuery) prefName;
                TablePreferences tpref = userInfoMgr.loadQueryPreferences(userInfo, userNamedQuery.getID());
                List<QueryFilter> queryFilters = userInfoMgr.loadQueryFilters(userInfo, userNamedQuery.getID());
                userNamedQuery.setPref(tpref);
                userNamedQuery.setQueryFilters(queryFilters);
                userInfoMgr.loadNamedQueryAttributes(userInfo.getName(), userNamedQuery.getID(), userNamedQuery);                
                break;
            }
        }
        // Removing before adding matters if the set treats the two objects as equal, because add
        // would otherwise keep the old instance.
        if(toBeDeteteUserNamedQuery != null){
            prefNames.remove(toBeDeteteUserNamedQuery);
            prefNames.add(userNamedQuery);
        }
        putPreferenceNames(userInfo, prefNames);
    }    
}
