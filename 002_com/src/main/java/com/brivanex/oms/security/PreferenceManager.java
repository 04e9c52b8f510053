package com.brivanex.oms.security;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.model.order.TaskExecutionMode;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.workgroup.Task;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import oracle.communications.ordermanagement.model.datadictionary.UserState;
import oracle.communications.ordermanagement.userinfo.QueryFilter;
import oracle.communications.ordermanagement.userinfo.preferences.Preferences;
import oracle.communications.ordermanagement.userinfo.preferences.StateColorPreferences;
import oracle.communications.ordermanagement.userinfo.preferences.TablePreferences;
import oracle.communications.ordermanagement.workgroup.WorklistFilter;

/**
 * The Interface PreferenceManager.
 */
public interface PreferenceManager
{

	/**
	 * Gets the preferences.
	 * 
	 * @return the preferences
	 */
	Preferences getPreferences();

	/**
	 * Update user email.
	 *
	 * @param email the new user email
	 * 
	 */
	void updateUserEmail(String email);

	/**
	 * Update user TimeZone.
	 *
	 * @param timeZone the new user TimeZone
	 * 
	 */
	void updateUserTimeZone(TimeZone timeZone);
	
	/**
	 * Update user color preference.
	 *
	 * @param colorPreferences the color preferences
	 */
	void updateUserColorPreference( StateColorPreferences colorPreferences );

	/**
	 * Update worklist preferences.
	 *
	 * @param tablePreferences the table preferences
	 * @param userStates the user states
	 * @param orderStates the order states
	 * @param tasks the tasks
	 * @param executionModes the task execution modes
	 * @param filters the filters
	 * @throws OMSException the OMS exception
	 */
	void updateWorklistPreferences( TablePreferences tablePreferences, 
			Set<UserState> userStates, Set<OrderState> orderStates, Set<Task> tasks, Set<TaskExecutionMode> executionModes, WorklistFilter[] filters)
			throws OMSException;

	/**
	 * Load worklist preferences.
	 *
	 * @param userWorklistId the user worklist id
	 * @throws OMSException the OMS exception
	 */
	void loadWorklistPreferences( long userWorklistId ) 
		throws OMSException;

	/**
	 * Deletes worklist preferences.
	 *
	 * @param name the worklist name
	 * @throws OMSException the OMS exception
	 */
	void deleteWorklistPreferences( String name ) 
		throws OMSException;

	/**
	 * Updates default worklist preferences.
	 * 
	 * @throws OMSException the OMS exception
	 */
	void updateDefWorklistPreferences() 
		throws OMSException;
	
	/**
	 * Reloads the current worklist, failing with an OMSException if it cannot be read back.
	 */
	void reloadWorklist()
			throws OMSException;
	
	/**
	 * Update notification preferences.
	 * 
	 * @param tablePreferences the table preferences
	 * @throws OMSException the OMS exception
	 */
	void updateNotificationPreferences( TablePreferences tablePreferences ) 
		throws OMSException;
	
	/**
	 * Update query preferences.
	 * 
	 * @param tablePreferences the table preferences
	 * @throws OMSException the OMS exception
	 */
	void updateQueryPreferences( TablePreferences tablePreferences ) 
		throws OMSException;
	
	/**
	 * Saves a new query. If query with selected name exists - updates it with the current attributes.
	 * 
	 * @param filters the filters
	 * @param preferences the preferences
	 * @param isDefault the is default
	 * @throws OMSException the oMS exception
	 */
	void saveQuery( List<QueryFilter> filters, TablePreferences preferences, boolean isDefault ) 
		throws OMSException;
	
	/**
	 * Deletes the query.
	 *
	 * @param name the name
	 * @param locale the locale
	 * @throws OMSException the OMS exception
	 */
	void deleteQuery( String name, Locale locale ) 
		throws OMSException;

	/**
	 * For Notifications - allows set any number of custom filters values for specific Filter object.
	 * 
	 * @param filterId the filter id
	 * @param filters the filters
	 * @throws OMSException the OMS exception
	 */
	void updateUserQueryFilters( long filterId, List<QueryFilter> filters ) 
		throws OMSException;

}
