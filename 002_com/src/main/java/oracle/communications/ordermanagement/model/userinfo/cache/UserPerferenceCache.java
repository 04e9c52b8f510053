/*
 * Contract for a per-user preference cache with three kinds of data: the preferences object, the
 * set of preference names and named queries, and the last query name. Getters load a missing value
 * on demand, and each update method changes one part and stores it back.
 * ClusterUserPerferenceCache is the implementation shown.
 */
package oracle.communications.ordermanagement.model.userinfo.cache;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.order.TaskExecutionMode;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.UserNamedQuery;

import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import oracle.communications.ordermanagement.model.datadictionary.UserState;
import oracle.communications.ordermanagement.userinfo.QueryFilter;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.userinfo.preferences.StateColorPreferences;
import oracle.communications.ordermanagement.userinfo.preferences.TablePreferences;
import oracle.communications.ordermanagement.userinfo.preferences.UserPreferenceName;
import oracle.communications.ordermanagement.userinfo.preferences.UserPreferences;
import oracle.communications.ordermanagement.userinfo.preferences.UserTaskPreference;
import oracle.communications.ordermanagement.workgroup.WorklistFilter;

/**
 * This interface defines access to the user preferences cache.
 */
public interface UserPerferenceCache {

  /**
   * release the resources used by this class/instance.
   */
  void release();

  /**
   * Store the UserPreferences in a cluster cache.
   * 
   * @param userInfo {@link UserInfo}
   * @param preferences UserPreferences
   */
  void putPreferences(UserInfo userInfo, UserPreferences preferences);

  /**
   * Get the UserPreferences from cluster cache. IF not exists in cluster cache - load it and store in cluster cache on
   * the fly
   * 
   * @param userInfo {@link UserInfo}
   * @return UserPreferences
   */
  UserPreferences getPreferences(UserInfo userInfo);

  /**
   * Replaces the worklist table preferences and all five worklist filter settings together, in one
   * write.
   */
  void updateWorklistUserPreferences(UserInfo userInfo, TablePreferences pref, Set<UserState> states,
      Set<OrderState> orderStates, Set<UserTaskPreference> userTaskPreferences,
      Set<TaskExecutionMode> filterExecMode, WorklistFilter[] filters) throws OMSException;

  void updateNotificationUserPreferences(UserInfo userInfo, TablePreferences pref) throws OMSException;

  void updateEmailUserPreferences(UserInfo userInfo, String email) throws ProxyException;

  void updateQueryUserPreferences(UserInfo userInfo, TablePreferences pref) throws ProxyException;

  void updateLoginScreenIDUserPreferences(UserInfo userInfo, long loginScreenId) throws ProxyException;

  void updateOrderListActionDefaultIDUserPreferences(UserInfo userInfo, long actionDefault) throws ProxyException;

  void updateTimeZoneUserPreferences(UserInfo userInfo, TimeZone timeZone) throws ProxyException;

  void updateStateColorUserPreferences(UserInfo userInfo, StateColorPreferences pref) throws ProxyException;

  /**
   * A null queryName is accepted; ClusterUserPerferenceCache stores it as an empty string and
   * getLastQueryName then returns null.
   */
  void putLastQueryName(UserInfo userInfo, String queryName);

  String getLastQueryName(UserInfo userInfo);

  /**
   * In ClusterUserPerferenceCache this never returns null, since a missing set becomes an empty
   * one, and the name methods below change the returned set in place before putting it back.
   */
  Set<UserPreferenceName> getPreferenceNames(UserInfo userInfo);

  void putPreferenceNames(UserInfo userInfo, Set<UserPreferenceName> userPreferenceNames);

  /**
   * Clears the default flag on every existing name, of any table, before adding the new one.
   */
  void addDefPrefName(UserInfo userInfo, UserPreferenceName defPrefName);

  void addNonDefPrefName(UserInfo userInfo, UserPreferenceName prefName);

  void setDefPrefName(UserInfo userInfo, long prefNameID);

  /**
   * Deleting a default name promotes another name with the same table ID when one exists.
   */
  void deletePrefName(UserInfo userInfo, long prefNameID);

  void updateUserQueryFilters(UserInfo userInfo, List<QueryFilter> queryFilters, long prefID);

  void updateUserQueryPreferences(UserInfo userInfo, TablePreferences pref, long prefID);

  void saveQuery(UserInfo userInfo, boolean defaultQuery, boolean singleRow, boolean autoExecute, boolean showInList,
      boolean immutable, long prefID);

  /**
   * The first overload loads into the cached query with that ID; the second loads into the given
   * object and swaps it into the set in place of the cached one.
   */
  void loadNamedQueryFromDB(UserInfo userInfo, long prefID) throws OMSException;

  void loadNamedQueryFromDB(UserInfo userInfo, UserNamedQuery userNamedQuery) throws OMSException;
}
