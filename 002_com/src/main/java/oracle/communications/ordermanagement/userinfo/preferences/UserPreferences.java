package oracle.communications.ordermanagement.userinfo.preferences;

import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.order.TaskExecutionMode;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.workgroup.Task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

import oracle.communications.ordermanagement.metadata.TaskMetaDataAccessor;
import oracle.communications.ordermanagement.model.datadictionary.UserState;
import oracle.communications.ordermanagement.workgroup.WorklistFilter;

public class UserPreferences implements Serializable {
	private static final long serialVersionUID = 1096756396120553844L;

    /**
     * Size of the array from getWorklistFilters and how many entries setWorklistFilters reads; it
     * matches the five filter fields.
     */
    private static final int MAX_FILTERS = 5;

    // email
	private String email;

	// The time zone of the user.
	private TimeZone timeZone;
	
	// The worklist preferences.
	private TablePreferences workListPreference;
	
	// The query preferences.
	private TablePreferences queryPreference;
	
	// The notification preferences.
	private TablePreferences notificationPreference;
	
	// The worklist filters
	private WorklistFilter worklistFilter;
    private WorklistFilter worklistFilter2;
    private WorklistFilter worklistFilter3;
    private WorklistFilter worklistFilter4;
    private WorklistFilter worklistFilter5;

	// The color preference.
	private StateColorPreferences colorPref;

	// Collection of user filters set for states.
	private Set<UserState> filteredStates;

	// Collection of filters set for order states
	private Set<OrderState> filteredOrderStates;

	// Collection of filters set for execution mode
	private Set<TaskExecutionMode> filteredExecMode;

	// Collection of user filters set for tasks.
	private Set<UserTaskPreference> filteredTasks;
	
    private long loginScreenID = 0;
    
    private long orderListActionDefaultID = 0;
    
    /**
     * Shared by all instances and not serialised; it must be set through setTaskMetaDataAccessor
     * before getFilteredTask resolves any task.
     */
    private static TaskMetaDataAccessor taskMetaDataAccessor;
    
    public UserPreferences() {
    	this.workListPreference = TablePreferences.createWLTablePreferences();
    	this.queryPreference = TablePreferences.createQLTablePreferences();
    	this.notificationPreference = TablePreferences.createNLTablePreferences();
        this.colorPref = new StateColorPreferences();
    }

    /**
     * @return the email address associated to the user.
     */
    public String getEmail() {
        return email;
    }

    /**
     * Sets the email.
     * @param email email address associated to the user.
     */
    public void setEmail(final String email) {
        this.email = email;
    }

    /**
     * Gets the worklist preferences
     * @return TablePreferences
     */
    public TablePreferences getWorklistPreferences() {
        return workListPreference;
    }
    
    /**
     * Sets the worklist preferences
     */
    public void setWorklistPreferences(final TablePreferences pref) {
        this.workListPreference = pref;
        // - if these are empty, then set to default
        if (this.workListPreference != null && 
            this.workListPreference.getSelectedHeaders().isEmpty()) {
            this.workListPreference.setSelectedHeaders(
                    new ArrayList<>(FixedHeader.getDefaultWorklistHeaders()));
        }
    }

    /**
     * Gets the query preferences
     * @return TablePreferences
     */
    public TablePreferences getQueryPreferences() {
        return queryPreference;
    }

    /**
     * Sets the query preferences.
     */
    public void setQueryPreferences(TablePreferences queryPreference) {
        this.queryPreference = queryPreference;
        // - if these are empty, then set to default
        if (this.queryPreference != null && 
            this.queryPreference.getSelectedHeaders().isEmpty()) {
            this.queryPreference.setSelectedHeaders(new ArrayList<>(
                    FixedHeader.getDefaultQueryHeaders()));
        }
    }

    /**
     * Gets notification preferences
     * @return TablePreferences
     */
    public TablePreferences getNotificationPreferences() {
        return notificationPreference;
    }
    
    /**
     * Set notification preferences
     */
    public void setNotificationPreferences(TablePreferences notificationPreference) {
        this.notificationPreference = notificationPreference;
        // - if these are empty, then set to default
        if (this.notificationPreference != null && 
            this.notificationPreference.getSelectedHeaders().isEmpty()) {
            this.notificationPreference.setSelectedHeaders(new ArrayList<>(
                    FixedHeader.getDefaultNotificationHeaders()));
        }   
    }
    
    /**
     * Gets the state color preferences
     * @return StateColorPreferences
     */    
    public StateColorPreferences getStateColorPreferences() {
        return colorPref;
    }
    
    /**
     * Set the state color preferences
     * @param colorPref
     */
    public void setStateColorPreferences(StateColorPreferences colorPref) {
        this.colorPref = colorPref;
    }

    /**
     * Get Filtered Tasks Collection.
     * @return Collection of filtered tasks.
     */
    public Set<Task> getFilteredTask() {
        Set<Task> tasks = new HashSet<Task>();
        if (this.filteredTasks != null) {
            Iterator<UserTaskPreference> iter = this.filteredTasks.iterator();
            while (iter.hasNext()) {
                UserTaskPreference pref = iter.next();
                // Tasks the accessor cannot resolve are left out, so the result can be smaller
                // than the stored preferences.
                Task task = taskMetaDataAccessor.resolve(pref.getTaskID(),
                                                            pref.getTaskType());
                if (task != null) {
                    tasks.add(task);
                }
            }
        }
        return tasks;
    }

    /**
     * Set user filters for Tasks.
     * @param taskSet set of user task preferences
     */
    public void setUserFilteredTask(Set<UserTaskPreference> taskSet) {
        this.filteredTasks = taskSet;
    }

    /**
     * Get filtered states.
     */
    public Set<UserState> getFilteredStates() {
        // Created lazily and kept, so callers may add to the returned set and the change sticks.
        if (this.filteredStates == null)
            filteredStates = new HashSet<UserState>();
        return this.filteredStates;
    }

    /**
     * Set filtered states.
     */
    public void setFilteredStates(Set<UserState> stateSet) {
        // Copies the given set, unlike the other filter setters; a null argument throws
        // NullPointerException.
        this.filteredStates = new HashSet<UserState>(stateSet);
    }

    /**
     * Sets filters for order state
     * @param orderStateSet Set of filters
     */
    public void setFilteredOrderStates(Set<OrderState> orderStateSet) {
        this.filteredOrderStates = orderStateSet;
    }

    /**
     * Gets filters for order states
     * @return Set of order state
     */
    public Set<OrderState> getFilteredOrderStates() {
        if(this.filteredOrderStates == null) {
            this.filteredOrderStates = new HashSet<OrderState>();
        }
        return this.filteredOrderStates;
    }

    /**
     * Sets filters for execution mode
     * @param execModeSet Set of filters
     */
    public void setFilteredExecMode(Set<TaskExecutionMode> execModeSet) {
        this.filteredExecMode = execModeSet;
    }

    /**
     * Gets filters for execution modes.
     * @return Set of execution modes
     */
    public Set<TaskExecutionMode> getFilteredExecMode() {
        if (this.filteredExecMode == null) {
            this.filteredExecMode = new HashSet<TaskExecutionMode>();
        }
        return this.filteredExecMode;
    }

    /**
     * Get the worklist filter if any, otherwise null
     * 
     * @return worklist filter
     */
    public WorklistFilter getWorklistFilter() {
        return this.worklistFilter;
    }
    
    /**
     * Get the worklist filters
     */
    public WorklistFilter[] getWorklistFilters() {
        // A new array each call; writing into it does not change these preferences.
        WorklistFilter [] filters = new WorklistFilter[MAX_FILTERS];
        filters[0] = this.worklistFilter;
        filters[1] = this.worklistFilter2;
        filters[2] = this.worklistFilter3;
        filters[3] = this.worklistFilter4;
        filters[4] = this.worklistFilter5;
        return filters;
    }
    
    public WorklistFilter getWorklistFilter2() {
        return worklistFilter2;
    }
    public WorklistFilter getWorklistFilter3() {
        return worklistFilter3;
    }
    public WorklistFilter getWorklistFilter4() {
        return worklistFilter4;
    }
    public WorklistFilter getWorklistFilter5() {
        return worklistFilter5;
    }

    /**
     * @return Time Zone of user
     */
    public TimeZone getTimeZone() {
        if (timeZone == null) {
            return TimeZone.getDefault();
        } else {
            return timeZone;
        }
    }

    /**
     * Sets the Time Zone
     * @param timeZone Time Zone
     */
    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Sets the worklist filter
     * @param filter
     */
    public void setWorklistFilter(WorklistFilter filter) {
        this.worklistFilter = filter;
    }
    
    /**
     * Sets the worklist filters
     * @param filters
     */
    public void setWorklistFilters(WorklistFilter [] filters) {
        if (filters != null) {
            // Reads exactly five entries: an array shorter than five throws
            // ArrayIndexOutOfBoundsException and extra entries are ignored; a null array leaves
            // all filters unchanged.
            for (int i = 0; i < MAX_FILTERS; i++) {
                if (i == 0) {
                    worklistFilter = filters[i];
                } else if (i == 1) {
                    worklistFilter2 = filters[i];
                } else if (i == 2) {
                    worklistFilter3 = filters[i];
                } else if (i == 3) {
                    worklistFilter4 = filters[i];
                } else if (i == 4) {
                    worklistFilter5 = filters[i];
                }
            }
        }
    }
    
    /**
     * Set worklist filter
     * @param filter
     */
    public void setWorklistFilter2(WorklistFilter filter) {
        this.worklistFilter2 = filter;
    }
    /**
     * Set worklist filter
     * @param filter
     */
    public void setWorklistFilter3(WorklistFilter filter) {
        this.worklistFilter3 = filter;
    }
    /**
     * Set worklist filter
     * @param filter
     */
    public void setWorklistFilter4(WorklistFilter filter) {
        this.worklistFilter4 = filter;
    }
    /**
     * Set worklist filter
     * @param filter
     */
    public void setWorklistFilter5(WorklistFilter filter) {
        this.worklistFilter5 = filter;
    }
    
    /**
     * Set login screen to id
     * @param loginScreen
     */
    public void setLoginScreenID(long loginScreen) {
        this.loginScreenID = loginScreen;
    }
    
    /**
     * Login screen action id
     */
    public long getLoginScreenID() {
        return this.loginScreenID; 
    }

    /**
     * Sets the orderlist action default preference
     *
     * @param orderListActionDefaultID
     */
    public void setOrderListActionDefaultID(
            final long orderListActionDefaultID) {
        this.orderListActionDefaultID = orderListActionDefaultID;
    }
    
    /**
     * Orderlist default action id
     * @return Action id
     */
    public long getOrderListActionDefaultID() {
        return this.orderListActionDefaultID;
    }

	public static void setTaskMetaDataAccessor(
			TaskMetaDataAccessor taskMetaDataAccessor) {
		UserPreferences.taskMetaDataAccessor = taskMetaDataAccessor;
	}

}
