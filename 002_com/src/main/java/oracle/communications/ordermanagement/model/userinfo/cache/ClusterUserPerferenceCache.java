/*
 * Keeps three kinds of per-user data in a named cache, each under a type prefix plus the user
 * name: the preferences object, the set of preference names (named queries among them), and the
 * last query name. Each public method opens a connection for cacheId, reads or writes one entry,
 * and closes the connection in a finally block. On a miss the value is loaded through the user
 * info manager of MetaDataManager and inserted, so later reads come from the cache. Every change
 * is a read-modify-write: the entry is fetched through getPreferences or getPreferenceNames,
 * changed in place, then stored again through putPreferences or putPreferenceNames.
 */
package oracle.communications.ordermanagement.model.userinfo.cache;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.order.TaskExecutionMode;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.UserInfoMgr;
import com.brivanex.oms.model.userinfo.UserNamedQuery;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.ordermanagement.model.datadictionary.UserState;
import oracle.communications.ordermanagement.userinfo.QueryFilter;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.userinfo.preferences.PreferenceName;
import oracle.communications.ordermanagement.userinfo.preferences.StateColorPreferences;
import oracle.communications.ordermanagement.userinfo.preferences.TablePreferences;
import oracle.communications.ordermanagement.userinfo.preferences.UserPreferenceName;
import oracle.communications.ordermanagement.userinfo.preferences.UserPreferences;
import oracle.communications.ordermanagement.userinfo.preferences.UserTaskPreference;
import oracle.communications.ordermanagement.workgroup.WorklistFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements access to the user preferences cache.
 */
public final class ClusterUserPerferenceCache implements UserPerferenceCache {
  /**
   * non cluster cache name, i.e local embedded cache, its purpose is to make possibility to operate with same cache
   * interface.
   */
  public static final String NON_CLUSTER_CACHE_NAME = "osm-local-simple-expiry-UserPerferenceCache";
  /**
   * Cache name part placed between the configured cache type and the application ID.
   */
  public static final String CACHE_NAME = "-UserPerferenceCache-";
  /**
   * Key of the metadata parameter whose value starts the cluster cache name; when the parameter is
   * absent, "near" is used instead.
   */
  public static final String CACHE_TYPE_PARAM_KEY = "oracle.communications.ordermanagement.cache.UserPerferenceCache";

  /**
   * Object type constants for UserInfo and UserPrefrence
   */
  public static final String OBJ_TYPE_PREFERENCE = "OSM-PREF.";
  /**
   * Every key is one of these prefixes followed by the user name, so the three entry kinds of one
   * user never share a key.
   */
  public static final String OBJ_TYPE_PREFERENCE_NAME = "OSM-PREF-NAME.";
  /**
   * Keys under this prefix hold a String, with NULL_STRING standing for "no last query", so that
   * state can be cached too.
   */
  public static final String OBJ_TYPE_LAST_QUERY = "OSM-LAST-QUERY.";
  /**
   * Predefined Constants
   */
  public static final String NULL_STRING = "";

  /**
   * Used both as the logger name and as the prefix of the debug message in the constructor.
   */
  private final static String FULL_NAME = ClusterUserPerferenceCache.class.getPackage().getName()
      + ".ClusterUserPerferenceCache";
  private final static Log LOG = LogFactory.getLog(FULL_NAME);

  /**
   * Build the cluster cache name from the configured cache type (default "near") and the application ID.
   * 
   * @return cache name
   **/
  private String getClusterCacheName(String applicationID) {
    // Example: with the parameter unset and application ID "app1", the builder yields "near" +
    // "-UserPerferenceCache-" + "app1" = "near-UserPerferenceCache-app1".
    String cacheType = MetaDataManager.getMetaData().getParameter(CACHE_TYPE_PARAM_KEY, "near");
    StringBuilder cacheIdBuilder = new StringBuilder(cacheType);
    cacheIdBuilder.append(CACHE_NAME);
    cacheIdBuilder.append(applicationID);
    return cacheIdBuilder.toString();

  }
  
  private String getCacheName(String applicationID){
	  BusinessRequestBalancer.instance();
	  // Outside a cluster, every application ID maps to the same fixed local cache name, so all
	  // instances then share one cache; only in cluster mode does the name depend on
	  // applicationID.
	  return (BusinessRequestBalancer.isCluster()) ? getClusterCacheName(applicationID) : NON_CLUSTER_CACHE_NAME;
  }
  

  /** The ID of the Cache we are working with */
  private final String cacheId;
   
  /**
   * Construct an instance of {@link ClusterUserPerferenceCache} for a given Application ID.
   * 
   * @param applicationID Application ID.
   */
  public ClusterUserPerferenceCache(String applicationID) {
    // The name is resolved once, here, so a later change to cluster mode or to the cache type
    // parameter does not affect an existing instance.
    cacheId = getCacheName(applicationID);
    if (LOG.isDebugEnabled()) {
      LOG.debug(FULL_NAME + ": cacheId=" + cacheId);
    }
  }

  @Override
  public void release() {
    // Release goes through a connection for the same cacheId, so it acts on the cache this
    // instance reads and writes.
    CacheConnection con = CacheConnectionFactory.createCacheConnection(cacheId);
    con.release();
  }

  @Override
  public UserPreferences getPreferences(UserInfo userInfo) {
    // Starts as null so that the finally block skips close() when createCacheConnection itself
    // throws.
    CacheConnection con = null;
    try {
      // create connection and join the cache.
      con = CacheConnectionFactory.createCacheConnection(cacheId);
      // get object from cache
      UserPreferences userPreferences = (UserPreferences) con.get(OBJ_TYPE_PREFERENCE + userInfo.getName());
      // if not found load from DB and caches it
      return (userPreferences != null) ? userPreferences : (createUserPreferences(con, userInfo));
    } finally {
      // close connection
      if (con != null) {
        // Runs on every path, including a miss where createUserPreferences throws while loading or
        // inserting.
        con.close();
      }
    }

  }

  /**
   * Load the UserPreferences from DB and store it in cache
   * 
   * @param cacheConn cache connection
   * @param userInfo {@link UserInfo}
   * @return {@link UserPreferences}
   */
  private UserPreferences createUserPreferences(CacheConnection cacheConn, UserInfo userInfo) {
    // The user's current worklist preference name, if any, selects which worklist preference the
    // loaded preferences are built with.
    PreferenceName preferenceName = userInfo.getCurrentWorklistPrefName();
    // -1 stands for "no worklist preference name". Example: a name with ID 42 passes 42; a null
    // name passes -1.
    long wlPrefID = (preferenceName != null) ? preferenceName.getID() : -1;
    UserPreferences userPreferences = MetaDataManager.getMetaData().getUserInfoManager()
        .createPreferences(userInfo, wlPrefID);
    // Sets the current name to null when there was none or its ID was -1; otherwise the same
    // object is set again unchanged.
    userInfo.setCurrentWorklistPrefName((wlPrefID == -1) ? null : preferenceName);
    // add to cache
    cacheConn.insert(OBJ_TYPE_PREFERENCE + userInfo.getName(), userPreferences);
    return userPreferences;
  }

  @Override
  public void putPreferences(UserInfo userInfo, UserPreferences preferences) {
    CacheConnection con = null;
    try {
      con = CacheConnectionFactory.createCacheConnection(cacheId);
      // Overwrites the whole entry with the given object, so any field the caller did not set on
      // it is lost from the cache.
      con.update(OBJ_TYPE_PREFERENCE + userInfo.getName(), preferences);
    } finally {
      if (con != null) {
        con.close();
      }
    }
  }

  @Override
  public void updateEmailUserPreferences(UserInfo userInfo, String email) throws ProxyException {
    // A miss here already loads and inserts the preferences, so the put below always overwrites an
    // existing entry.
    UserPreferences userPreferences = getPreferences(userInfo);
    userPreferences.setEmail(email);
    putPreferences(userInfo, userPreferences);
  }

  @Override
  public void updateLoginScreenIDUserPreferences(UserInfo userInfo, long loginScreenId) throws ProxyException {
    UserPreferences userPreferences = getPreferences(userInfo);
    // The value is stored as given; no range or existence check is made on the ID.
    userPreferences.setLoginScreenID(loginScreenId);
    putPreferences(userInfo, userPreferences);
  }

  @Override
  public void updateOrderListActionDefaultIDUserPreferences(UserInfo userInfo, long actionDefault)
      throws ProxyException {
    UserPreferences userPreferences = getPreferences(userInfo);
    userPreferences.setOrderListActionDefaultID(actionDefault);
    putPreferences(userInfo, userPreferences);
  }

  @Override
  public void updateNotificationUserPreferences(UserInfo userInfo, TablePreferences pref) throws OMSException {
    // Same read-modify-write as the email update: only the notification table preferences change,
    // and every other field is written back as read.
    UserPreferences userPreferences = getPreferences(userInfo);
    userPreferences.setNotificationPreferences(pref);
    putPreferences(userInfo, userPreferences);
  }

  @Override
  public void updateQueryUserPreferences(UserInfo userInfo, TablePreferences pref) throws ProxyException {
    UserPreferences userPreferences = getPreferences(userInfo);
    userPreferences.setQueryPreferences(pref);
    putPreferences(userInfo, userPreferences);
  }

  @Override
  public void updateStateColorUserPreferences(UserInfo userInfo, StateColorPreferences pref) throws ProxyException {
    UserPreferences userPreferences = getPreferences(userInfo);
    userPreferences.setStateColorPreferences(pref);
    putPreferences(userInfo, userPreferences);
  }

  @Override
  public void updateTimeZoneUserPreferences(UserInfo userInfo, TimeZone timeZone) throws ProxyException {
    // A null time zone is passed straight to the setter; its handling rests in UserPreferences.
    UserPreferences userPreferences = getPreferences(userInfo);
    userPreferences.setTimeZone(timeZone);
    putPreferences(userInfo, userPreferences);
  }

  @Override
  public void updateWorklistUserPreferences(UserInfo userInfo, TablePreferences pref, Set<UserState> states,
      Set<OrderState> orderStates, Set<UserTaskPreference> userTaskPreferences,
      Set<TaskExecutionMode> filterExecMode, WorklistFilter[] filters) throws OMSException {
    // All six worklist settings are set on one object before a single put, so the cache never
    // holds only part of this change.
    UserPreferences userPreferences = getPreferences(userInfo);
    userPreferences.setWorklistPreferences(pref);
    userPreferences.setFilteredStates(states);
    userPreferences.setFilteredOrderStates(orderStates);
    userPreferences.setFilteredExecMode(filterExecMode);
    userPreferences.setUserFilteredTask(userTaskPreferences);
    userPreferences.setWorklistFilters(filters);
    putPreferences(userInfo, userPreferences);
  }

  @Override
  public Set<UserPreferenceName> getPreferenceNames(UserInfo userInfo) {
    CacheConnection con = null;
    try {
      con = CacheConnectionFactory.createCacheConnection(cacheId);
      // The unchecked cast holds because only createUserPreferenceNames and putPreferenceNames
      // write under this prefix, and both store a Set of UserPreferenceName.
      Set<UserPreferenceName> userPreferenceNames = (Set<UserPreferenceName>) con.get(OBJ_TYPE_PREFERENCE_NAME
          + userInfo.getName());
      return (userPreferenceNames != null) ? userPreferenceNames : createUserPreferenceNames(con, userInfo);
    } finally {
      if (con != null) {
        con.close();
      }
    }
  }

  @Override
  public void putPreferenceNames(UserInfo userInfo, Set<UserPreferenceName> userPreferenceNames) {
    CacheConnection con = null;
    try {
      con = CacheConnectionFactory.createCacheConnection(cacheId);
      con.update(OBJ_TYPE_PREFERENCE_NAME + userInfo.getName(), userPreferenceNames);
    } finally {
      if (con != null) {
        con.close();
      }
    }
  }

  private Set<UserPreferenceName> createUserPreferenceNames(CacheConnection cacheConn, UserInfo userInfo) {
    Set<UserPreferenceName> preferenceNames = MetaDataManager.getMetaData().getUserInfoManager().createPrefNames(
        userInfo);
    // A null result becomes an empty HashSet. Callers can then iterate and add without a null
    // check, and caching the empty set stops a user with no names from causing a load on every
    // call.
    Set<UserPreferenceName> userPreferenceNames = (preferenceNames != null) ? preferenceNames
        : new HashSet<UserPreferenceName>();
    cacheConn.insert(OBJ_TYPE_PREFERENCE_NAME + userInfo.getName(), userPreferenceNames);
    return userPreferenceNames;
  }

  @Override
  public void addDefPrefName(UserInfo userInfo, UserPreferenceName defPrefName) {
    // The default flag is cleared on every existing name, whatever its table ID, before the new
    // name is added.
    Set<UserPreferenceName> prefNames = getPreferenceNames(userInfo);
    for (UserPreferenceName prefName : prefNames) {
      prefName.setIsDefault(false);
    }
    // The new name keeps the default flag the caller gave it; if the set already holds an equal
    // element, add leaves the set unchanged.
    prefNames.add(defPrefName);
    putPreferenceNames(userInfo, prefNames);
  }

  @Override
  public void addNonDefPrefName(UserInfo userInfo, UserPreferenceName prefName) {
    Set<UserPreferenceName> prefNames = getPreferenceNames(userInfo);
    prefNames.add(prefName);
    putPreferenceNames(userInfo, prefNames);
  }

  @Override
  public void setDefPrefName(UserInfo userInfo, long prefNameID) {
    // After this loop only names whose ID equals prefNameID are default, across all tables; if no
    // ID matches, every default flag ends up cleared.
    Set<UserPreferenceName> prefNames = getPreferenceNames(userInfo);
    for (UserPreferenceName prefName : prefNames) {
      if (prefName.getID() == prefNameID) {
        prefName.setIsDefault(true);
      } else {
        prefName.setIsDefault(false);
      }
    }
    putPreferenceNames(userInfo, prefNames);
  }

  @Override
  public void deletePrefName(UserInfo userInfo, long prefNameID) {
    Set<UserPreferenceName> prefNames = getPreferenceNames(userInfo);

    // When the deleted name was default, another name with the same table ID is promoted: first by
    // continuing the same iterator past the deleted name, then by a fresh scan from the start that
    // skips it. Example: iteration order X(table 5), Y(table 5, default), Z(table 7); deleting Y,
    // the forward scan sees only Z (table 7), so the fresh scan makes X default.
    for (Iterator<UserPreferenceName> iter = prefNames.iterator(); iter.hasNext();) {
      UserPreferenceName prefName = iter.next();
      if (prefName.getID() == prefNameID) {
        long tableID = prefName.getTableID();
        if (prefName.isDefault()) {
          // find for the same table other perference name and set is as default
          UserPreferenceName currPref = null;
          while (iter.hasNext()) {
            UserPreferenceName nextPref = iter.next();
            if (nextPref.getTableID() == tableID) {
              currPref = nextPref;
              currPref.setIsDefault(true);
              break;
            }
          }
          // searched from the beginning
          if (currPref == null && prefNames.size() > 1) {
            for (Iterator<UserPreferenceName> newIt = prefNames.iterator(); newIt.hasNext();) {

              currPref = newIt.next();
              if (currPref != prefName && currPref.getTableID() == tableID) {
                currPref.setIsDefault(true);
                break;
              }
            }
          }
        }
        // remove the preference name
        prefNames.remove(prefName);
        // The loop ends right after the removal, which goes through the set rather than the
        // iterator, so the outer iterator is never advanced after the set has changed.
        break;
      }
    }
    // The set is written back even when no ID matched, in which case the cached set is unchanged.
    putPreferenceNames(userInfo, prefNames);
  }

  @Override
  public String getLastQueryName(UserInfo userInfo) {
    CacheConnection con = null;
    try {
      con = CacheConnectionFactory.createCacheConnection(cacheId);
      // A null value means the entry is not cached yet, while NULL_STRING means it is cached and
      // no last query exists.
      String queryName = (String) con.get(OBJ_TYPE_LAST_QUERY + userInfo.getName());

      // if not found then load from DB
      if (queryName == null) {
        return loadLastQueryName(con, userInfo);
      }
      // NULL_STRING is turned back into null, so callers see null for both a user with no last
      // query and a null put.
      return queryName.equals(NULL_STRING) ? null : queryName;
    } finally {
      if (con != null) {
        con.close();
      }
    }
  }

  private String loadLastQueryName(CacheConnection cacheConn, UserInfo userInfo) {
    String lastQueryName = MetaDataManager.getMetaData().getUserInfoManager().loadUserLastQueryName(userInfo);

    // A missing name is cached as NULL_STRING, so the next get finds it and does not load it
    // again.
    cacheConn.insert(OBJ_TYPE_LAST_QUERY + userInfo.getName(), (lastQueryName != null) ? lastQueryName : NULL_STRING);
    return lastQueryName;
  }

  @Override
  public void putLastQueryName(UserInfo userInfo, String queryName) {
    CacheConnection con = null;
    try {
      con = CacheConnectionFactory.createCacheConnection(cacheId);
      // Same null-to-NULL_STRING mapping as on load, so the get after a null put returns null
      // without loading.
      con.update(OBJ_TYPE_LAST_QUERY + userInfo.getName(), (queryName != null) ? queryName : NULL_STRING);
    } finally {
      if (con != null) {
        con.close();
      }
    }
  }

  @Override
  public void updateUserQueryFilters(UserInfo userInfo, List<QueryFilter> queryFilters, long prefID) {
    // get the -User-NamedQuery
    Set<UserPreferenceName> prefNames = getPreferenceNames(userInfo);
    for (UserPreferenceName prefName : prefNames) {
      // Only UserNamedQuery entries can match, and only the first one with prefID is changed; if
      // none matches, the set is stored back unchanged.
      if (prefName instanceof UserNamedQuery && prefName.getID() == prefID) {
        ((UserNamedQuery) prefName).setQueryFilters(queryFilters);
        break;
      }
    }
    // put back to cache to "send" the update.
    putPreferenceNames(userInfo, prefNames);
  }

  @Override
  public void updateUserQueryPreferences(UserInfo userInfo, TablePreferences pref, long prefID) {
    // get the -User-NamedQuery
    Set<UserPreferenceName> prefNames = getPreferenceNames(userInfo);
    for (UserPreferenceName prefName : prefNames) {
      if (prefName instanceof UserNamedQuery && prefName.getID() == prefID) {
        ((UserNamedQuery) prefName).setPref(pref);
        break;
      }
    }
    putPreferenceNames(userInfo, prefNames);
  }

  @Override
  public void saveQuery(UserInfo userInfo, boolean defaultQuery, boolean singleRow, boolean autoExecute,
      boolean showInList, boolean immutable, long prefID) {
    // get the -User-NamedQuery
    Set<UserPreferenceName> prefNames = getPreferenceNames(userInfo);
    for (UserPreferenceName prefName : prefNames) {
      if (prefName instanceof UserNamedQuery && prefName.getID() == prefID) {
        UserNamedQuery namedQuery = (UserNamedQuery) prefName;
        namedQuery.setSingleRow(singleRow);
        // Sets the default flag only on this query; unlike setDefPrefName, the flags of other
        // names are left as they are.
        namedQuery.setIsDefault(defaultQuery);
        namedQuery.setAutoExecute(autoExecute);
        namedQuery.setShowInList(showInList);
        namedQuery.setImmutable(immutable);
        break;
      }
    }
    // put back to cache to "send" the update.
    putPreferenceNames(userInfo, prefNames);
  }

  @Override
  public void loadNamedQueryFromDB(UserInfo userInfo, long prefID) throws OMSException {
    UserInfoMgr userInfoMgr = MetaDataManager.getMetaData().getUserInfoManager();
    Set<UserPreferenceName> prefNames = getPreferenceNames(userInfo);
    for (UserPreferenceName prefName : prefNames) {

      if (prefName instanceof UserNamedQuery && prefName.getID() == prefID) {
        UserNamedQuery namedQuery = (UserNamedQuery) prefName;

        // Preferences and filters are loaded first, then the remaining named query attributes are
        // loaded into the same object in place.
        namedQuery.setPref(userInfoMgr.loadQueryPreferences(userInfo, prefID));
        namedQuery.setQueryFilters(userInfoMgr.loadQueryFilters(userInfo, prefID));
        userInfoMgr.loadNamedQueryAttributes(userInfo.getName(), prefID, namedQuery);
        break;
      }
    }
    // put back to cache to "send" the update.
    putPreferenceNames(userInfo, prefNames);
  }

  @Override
  public void loadNamedQueryFromDB(UserInfo userInfo, UserNamedQuery userNamedQuery) throws OMSException {
    UserInfoMgr userInfoMgr = MetaDataManager.getMetaData().getUserInfoManager();
    Set<UserPreferenceName> prefNames = getPreferenceNames(userInfo);
    // The matching cached element is kept here so that it can be swapped for the caller's object
    // after the loop, not while the set is being iterated.
    UserNamedQuery toBeDeteteUserNamedQuery = null;
    for (UserPreferenceName prefName : prefNames) {

      if (prefName instanceof UserNamedQuery && prefName.getID() == userNamedQuery.getID()) {
        toBeDeteteUserNamedQuery = (UserNamedQuery) prefName;
        TablePreferences tpref = userInfoMgr.loadQueryPreferences(userInfo, userNamedQuery.getID());
        List<QueryFilter> queryFilters = userInfoMgr.loadQueryFilters(userInfo, userNamedQuery.getID());
        userNamedQuery.setPref(tpref);
        userNamedQuery.setQueryFilters(queryFilters);
        userInfoMgr.loadNamedQueryAttributes(userInfo.getName(), userNamedQuery.getID(), userNamedQuery);
        break;
      }
    }
    // When no cached name has that ID, the caller's object is neither loaded nor added, and the
    // set is stored back unchanged.
    if (toBeDeteteUserNamedQuery != null) {
      prefNames.remove(toBeDeteteUserNamedQuery);
      prefNames.add(userNamedQuery);
    }
    putPreferenceNames(userInfo, prefNames);
  }
}
