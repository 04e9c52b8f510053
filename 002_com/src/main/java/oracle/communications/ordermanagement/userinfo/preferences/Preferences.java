package oracle.communications.ordermanagement.userinfo.preferences;

import com.brivanex.oms.model.order.TaskExecutionMode;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.workgroup.Task;

import java.io.Serializable;
import java.util.Set;
import java.util.TimeZone;

import oracle.communications.ordermanagement.model.datadictionary.UserState;
import oracle.communications.ordermanagement.workgroup.WorklistFilter;

/**
 * Class represents user preferences. It has an instance of the UserPreferences
 * class as the preferences implementation. It can create a new instance using
 * the default values.
 */
public class Preferences implements Serializable {

    private static final long serialVersionUID = -186080397216122823L;

    // instance of user preferences
    private UserPreferences up;

    /**
     * Starts from the defaults that UserPreferences builds: worklist, query and notification table
     * preferences plus default state colours.
     */
    public Preferences() {
        this.up = new UserPreferences();
    }

    /**
     * The given object is held, not copied, so later changes to it show through this wrapper; a
     * null argument makes every getter throw NullPointerException.
     */
    public Preferences(UserPreferences up) {
        this.up = up;
    }

    /**
     * Gets an UserPreferences object.
     * 
     * @return an UserPreferences object
     */
    public UserPreferences getUserPreferences() {
        return this.up;
    }

    /**
     * @return the email address associated to the user.
     */
    public String getEmail() {
        return this.up.getEmail();
    }

    /**
     * Gets the worklist preferences
     */
    public TablePreferences getWorklistPreferences() {
        return this.up.getWorklistPreferences();
    }

    public TablePreferences getQueryPreferences() {
        return this.up.getQueryPreferences();
    }

    public TablePreferences getNotificationPreferences() {
        return this.up.getNotificationPreferences();
    }

    public StateColorPreferences getStateColorPreferences() {
        return this.up.getStateColorPreferences();
    }

    /**
     * Get Filtered Tasks Collection.
     * 
     * @return Collection of filtered tasks.
     */
    public Set<Task> getFilteredTask() {
        // Resolves each stored task through the shared task metadata accessor, so it fails if that
        // accessor was never set while task filters exist.
        return this.up.getFilteredTask();
    }

    /**
     * Get filtered states.
     */
    public Set<UserState> getFilteredStates() {
        // Never null: the underlying getter creates and keeps an empty set on first call, and
        // changes to that set change the preferences.
        return this.up.getFilteredStates();
    }

    /**
     * Get filtered order state.
     */
    public Set<OrderState> getFilteredOrderStates() {
        return this.up.getFilteredOrderStates();
    }

    /**
     * Get filtered execution modes.
     */
    public Set<TaskExecutionMode> getFilteredExecMode() {
        return this.up.getFilteredExecMode();
    }

    /**
     * Get the worklist filters
     */
    public WorklistFilter[] getWorklistFilters() {
        // Always returns five slots in filter order; any slot may be null.
        return this.up.getWorklistFilters();
    }

    /**
     * Get the worklist filter if any, otherwise null
     * 
     * @return worklist filter
     */
    public WorklistFilter getWorklistFilter() {
        return this.up.getWorklistFilter();
    }
    /**
     * Get the worklist filter if any, otherwise null
     * 
     * @return worklist filter
     */
    public WorklistFilter getWorklistFilter2() {
        return this.up.getWorklistFilter2();
    }
    /**
     * Get the worklist filter if any, otherwise null
     * 
     * @return worklist filter
     */
    public WorklistFilter getWorklistFilter3() {
        return this.up.getWorklistFilter3();
    }
    /**
     * Get the worklist filter if any, otherwise null
     * 
     * @return worklist filter
     */
    public WorklistFilter getWorklistFilter4() {
        return this.up.getWorklistFilter4();
    }
    /**
     * Get the worklist filter if any, otherwise null
     * 
     * @return worklist filter
     */
    public WorklistFilter getWorklistFilter5() {
        return this.up.getWorklistFilter5();
    }

    /**
     * @return Time Zone of user
     */
    public TimeZone getTimeZone() {
        // Falls back to the JVM default time zone when the user has none set.
        return this.up.getTimeZone();
    }

    /**
     * Login screen action id
     */
    public long getLoginScreenID() {
        return this.up.getLoginScreenID();
    }

    /**
     * Order List default action id
     */
    public long getOrderListActionDefaultID() {
        return this.up.getOrderListActionDefaultID();
    }

}
