/*
 * Declares a per-user preference store keyed by UserInfo. Callers can put and read whole
 * UserPreferences objects, replace single settings through the update methods, and add, mark as
 * default or delete preference names. The worklist and notification updates declare OMSException.
 * The email, query, login screen, order list action, time zone and state color updates declare
 * ProxyException. The put, get and preference-name methods declare none.
 */
package oracle.communications.ordermanagement.model.userinfo.cache;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.datadictionary.UserState;
import com.brivanex.oms.model.order.TaskExecutionMode;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.QueryFilter;
import com.brivanex.oms.model.userinfo.StateColorPreferences;
import com.brivanex.oms.model.userinfo.TablePreferences;
import com.brivanex.oms.model.userinfo.UserInfo;
import com.brivanex.oms.model.userinfo.UserNamedQuery;
import com.brivanex.oms.model.userinfo.UserPreferenceName;
import com.brivanex.oms.model.userinfo.UserPreferences;
import com.brivanex.oms.model.userinfo.UserTaskPreference;
import com.brivanex.oms.model.workgroup.WorklistFilter;

import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public interface UserPerferenceCache {

	void release();

	void putPreferences(UserInfo userInfo, UserPreferences prefs);

	UserPreferences getPreferences(UserInfo userInfo);

	/**
	 * All worklist settings come in one call: table layout, the user-state, order-state and
	 * execution-mode sets, task preferences and a WorklistFilter.
	 */
	void updateWorklistUserPreferences(UserInfo ui,
			TablePreferences tablePreferences, Set<UserState> userStates,
			Set<OrderState> orderStates, Set<UserTaskPreference> taskPrefs,
			Set<TaskExecutionMode> taskExecutionModes, WorklistFilter filter)
			throws OMSException;

	void updateNotificationUserPreferences(UserInfo ui,
			TablePreferences notifPref) throws OMSException;

	void updateEmailUserPreferences(UserInfo ui, String email)
			throws ProxyException;

	void updateQueryUserPreferences(UserInfo ui,
			TablePreferences queryPreferences) throws ProxyException;

	void updateLoginScreenIDUserPreferences(UserInfo ui, long loginScreenID)
			throws ProxyException;

	void updateOrderListActionDefaultIDUserPreferences(UserInfo ui,
			long actionDefaultID) throws ProxyException;

	void updateTimeZoneUserPreferences(UserInfo ui, TimeZone timeZone)
			throws ProxyException;

	void updateStateColorUserPreferences(UserInfo ui,
			StateColorPreferences stateColorPref) throws ProxyException;

	/**
	 * The last query name is stored and read back per user as a plain string.
	 */
	void putLastQueryName(UserInfo ui, String qName);

	String getLastQueryName(UserInfo ui);

	Set<UserPreferenceName> getPreferenceNames(UserInfo ui);

	void putPreferenceNames(UserInfo ui, Set<UserPreferenceName> prefNames);

	void addDefPrefName(UserInfo ui, UserPreferenceName prefName);

	void addNonDefPrefName(UserInfo ui, UserPreferenceName prefName);

	/**
	 * Setting a default and deleting both pick a name by numeric id, while additions pass the full
	 * UserPreferenceName.
	 */
	void setDefPrefName(UserInfo ui, long id);

	void deletePrefName(UserInfo ui, long id);

	/**
	 * Filters here, and table preferences below, apply to the single named query identified by
	 * queryId.
	 */
	void updateUserQueryFilters(UserInfo ui, List<QueryFilter> filters,
			long queryId);

	void updateUserQueryPreferences(UserInfo ui,
			TablePreferences queryPreferences, long queryId);

	/**
	 * Five separate flags mark which query kinds apply to the query identified by queryId.
	 */
	void saveQuery(UserInfo ui, boolean isOrderQuery, boolean isServiceQuery,
			boolean isNetworkQuery, boolean isSchedulerTaskQuery,
			boolean isWorklistQuery, long queryId);

	/**
	 * One overload loads by query id and the other takes a UserNamedQuery. Both declare
	 * OMSException.
	 */
	void loadNamedQueryFromDB(UserInfo ui, long queryId) throws OMSException;

	void loadNamedQueryFromDB(UserInfo ui, UserNamedQuery query)
			throws OMSException;
}
