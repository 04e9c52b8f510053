package com.brivanex.oms.model.userinfo;

import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.UserState;
import com.brivanex.oms.model.order.TaskExecutionMode;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.model.workgroup.WorklistFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

/**
 * user preference represents data entity to store information in the OMS
 * Database about user properties that determine user views, containing user
 * preferences.
 * 
 */
public class UserPreferences implements Serializable
{
	private static final long serialVersionUID = 1096756396120553844L;
	private String email;
	private TimeZone timeZone;
	private TablePreferences workListPreference;
	private TablePreferences queryPreference;
	private TablePreferences notificationPreference;
	private WorklistFilter worklistFilter;
	private StateColorPreferences colorPref;
	private Set<UserState> filteredStates;
	private Set<OrderState> filteredOrderStates;
	private Set<TaskExecutionMode> filteredExecMode;
	private Set<UserTaskPreference> filteredTasks;
	private long loginScreenID = 0;
	private long orderListActionDefaultID = 0;
	
	/**
	 * Constructs UserPreferences objects. The object's state holds additional
	 * information about user's state, preference and session information.
	 */
	public UserPreferences()
	{
		workListPreference = TablePreferences.createWLTablePreferences();
		queryPreference = TablePreferences.createQLTablePreferences();
		// Notification preferences use the subclass that refills default headers when its
		// selection is empty.
		notificationPreference = TablePreferences.createNLTablePreferences();
		//users always start out with state tree colors
		colorPref = new StateColorPreferences();
	}

	/**
	 * Returns email associated with this user
	 * @return email address. May be null if not set.
	 */
	public String getEmail()
	{
		return email;
	}

	/**
	 * Sets the email address associated with this user
	 * @param email to set for this user
	 */
	public void setEmail(String email)
	{
		this.email = email;
	}

	/**
	 * Returns the TablePreferences associated with this user's worklist
	 * @return worklist preference table
	 */
	public TablePreferences getWorklistPreferences()
	{
		return workListPreference;
	}

	/**
	 * Sets the worklist preference associated with this user 
	 * @param pref worklist table preferences
	 */
	public void setWorklistPreferences(TablePreferences pref)
	{
		workListPreference = pref;
		
		// A preference without selected headers gets the default worklist headers, so the worklist
		// always has columns.
		if (workListPreference != null && workListPreference.getSelectedHeaders().isEmpty()) {
			workListPreference.setSelectedHeaders(new ArrayList<>(FixedHeader.getDefaultWorklistHeaders()));
		}

	}

	/**
	 * Returns the TablePreferences associated with this user's query 
	 * @return query preference table
	 */
	public TablePreferences getQueryPreferences()
	{
		return queryPreference;
	}

	/**
	 * Sets the query preference associated with this user 
	 * @param pref query table preferences
	 */
	public void setQueryPreferences(TablePreferences pref)
	{
		queryPreference = pref;
		
		// Same fallback for the query list, using the default query headers.
		if (queryPreference != null && queryPreference.getSelectedHeaders().isEmpty()) {
			queryPreference.setSelectedHeaders(new ArrayList<>(FixedHeader.getDefaultQueryHeaders()));
		}
		
	}

	/**
	 * Returns the TablePreferences associated with this user's notifications 
	 * @return notifications preference table
	 */
	public TablePreferences getNotificationPreferences()
	{
		return notificationPreference;
	}

	/**
	 * Sets the notification preference associated with this user 
	 * @param pref notification table preferences
	 */
	public void setNotificationPreferences(TablePreferences pref)
	{
		notificationPreference = pref;
		// Same fallback with the default notification headers.
		if (notificationPreference != null && notificationPreference.getSelectedHeaders().isEmpty())
			notificationPreference.setSelectedHeaders(new ArrayList<>(FixedHeader.getDefaultNotificationHeaders()));
	}

	/**
	 * Returns the StateColorPreferences for the current user
	 * @return user colors preference
	 */
	public StateColorPreferences getStateColorPreferences()
	{
		return colorPref;
	}

	/**
	 * Sets the state color preferences for the current user
	 * @param pref state color preference
	 */
	public void setStateColorPreferences(StateColorPreferences pref)
	{
		this.colorPref = pref;
	}

	/**
	 * Returns a list of tasks that are set for filtering
	 * @return set of tasks
	 */
	public Set<Task> getFilteredTask()
	{
		Set<Task> tasks = new HashSet<Task>();
		
		if (filteredTasks!=null) {
			Iterator<UserTaskPreference> iter = filteredTasks.iterator();
			while(iter.hasNext())
			{
				UserTaskPreference pref = iter.next();
				Task task = MetaDataManager.getMetaData().getTask(pref.getTaskID(), pref.getTaskType());
				if(task != null) {
					tasks.add(task);
				}
			}
		}
		
		return tasks;
	}

	/**
	 * Sets a list of tasks that are set for filtering
	 * @param taskSet set of task preferences
	 */
	public void setUserFilteredTask(Set<UserTaskPreference> taskSet)
	{
		filteredTasks = taskSet;
	}

	/**
	 * Returns the set of states that are set for filtering
	 * @return set of filtered states
	 */
	public Set<UserState> getFilteredStates()
	{
		if(filteredStates == null)
			filteredStates = new HashSet<UserState>();
		
		return filteredStates;
	}

	/**
	 * Sets the set of states that are set for filtering
	 * @param stateSet set of filtered states
	 */
	public void setFilteredStates(Set<UserState> stateSet)
	{
		// Copies the given set; a null argument throws.
		filteredStates = new HashSet<UserState>(stateSet);
	}

	/**
	 * Sets the set of order states that are set for filtering
	 */
	public void setFilteredOrderStates(Set<OrderState> orderStateSet) {
		// Stores the caller's set itself, unlike setFilteredStates, which copies.
		filteredOrderStates = orderStateSet;
	}

	/**
	 * Gets the set of order states that are set for filtering
	 * @return set of filter Order states.
	 */
	public Set<OrderState> getFilteredOrderStates() {
		if(filteredOrderStates == null)
			filteredOrderStates = new HashSet<OrderState>();
		
		return filteredOrderStates;
	}
	
	/**
	 * Sets the set of execution modes that are set for filtering
	 */	
	public void setFilteredExecMode(Set<TaskExecutionMode> execModeSet){
		filteredExecMode = execModeSet;
	}

	/**
	 * Gets the set of execution modes that are set for filtering
	 */
	public Set<TaskExecutionMode> getFilteredExecMode(){
		if (filteredExecMode==null){
			filteredExecMode = new HashSet<TaskExecutionMode>();				
		}
		return filteredExecMode;
	}
	
		
	/**
	 * Returns the WorklistFilter associated with the current users order list
	 * @return worklist filter
	 */
	public WorklistFilter getWorklistFilter()
	{
		return worklistFilter;
	}

	/**
	 * With no zone set, the JVM default zone is returned but not stored.
	 */
	public TimeZone getTimeZone() {
		if(this.timeZone==null)
			return TimeZone.getDefault();
			
		return timeZone;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * Sets the WorklistFilter associated with the current users order list
	 * @param filter worklist to set
	 */
	public void setWorklistFilter(WorklistFilter filter)
	{
		worklistFilter = filter;
	}

	/**
	 * Sets the login screen id that user has chosen as default.
	 * @param loginScreen the id of the screen to set as login default
	 */
	public void setLoginScreenID(long loginScreen){
		this.loginScreenID=loginScreen;
	}

	/**
	 * Gets the user's default screen set for login.
	 * @return the id of the login default screen
	 */
	public long getLoginScreenID(){
		return this.loginScreenID;
	}
	
    /**
     * Sets default order list action id for the user.
     * 
     * @param orderListActionDefaultID
     */
    public void setOrderListActionDefaultID(long orderListActionDefaultID) {
		this.orderListActionDefaultID = orderListActionDefaultID;
	}
    
    /**
     * Gets user's default order list action id.
     * 
     * @return defaultOrderListActionID
     */
    public long getOrderListActionDefaultID() {
		return orderListActionDefaultID;
	}

}
