package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.util.I18NResources;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * This represents the different user states.
 * <p>
 * New user states can be included by adding a new entry in the NAMES and
 * DESCRIPTIONS arrays.
 */
public class UserState implements Serializable {
    private static final long serialVersionUID = 7235208640718671100L;

    /**
     * The internal names of the defined user states.
     * <p>
     * The user-state with id 0 is unknown and is only used as a symbol
     * to reference another user-state for which the details are not
     * available. Therefore the name is an empty String.
     */
    private static final String[] NAMES = {
        "", "accepted", "assigned", "received", "suspended", "others",
        "completed"};

    /**
     * The internal name resource keys for the descriptions.
     */
    private static final String[] DESCRIPTIONS = {
        "", "prefs.states.accepted", "prefs.states.assigned",
        "prefs.states.received", "prefs.states.suspended",
        "prefs.states.others", "prefs.states.completed"};
    private static final UserState acceptedState;
    private static final UserState assignedState;
    private static final UserState receivedState;
    private static final UserState suspendedState;
    private static final UserState othersState;
    private static final UserState completedState;
    /**
     * Symbol constant identifying the ACCEPTED_BY_USER user state.
     */
    public static final int ACCEPTED_BY_USER = 1;
    /**
     * Symbol constant identifying the ASSIGNED_TO_USER user state.
     */
    public static final int ASSIGNED_TO_USER = 2;
    /**
     * Symbol constant identifying the RECEIVED user state.
     */
    public static final int RECEIVED = 3;
    /**
     * Symbol constant identifying the SUSPENDED user state.
     */
    public static final int SUSPENDED = 4;
    /**
     * Symbol constant identifying the OTHERS user state.
     */
    public static final int OTHERS = 5;
    /**
     * Symbol constant identifying the COMPLETED user state.
     */
    public static final int COMPLETED = 6;

    /**
     * All valid user states.
     */
    private static final Collection<UserState> userStates;
    static {
        // Built once at class load; the values are all defined states, excluding id 0.
        Set<UserState> tempSet = new HashSet<UserState>();
        acceptedState = new UserState(ACCEPTED_BY_USER, NAMES[ACCEPTED_BY_USER], DESCRIPTIONS[ACCEPTED_BY_USER]);
        assignedState = new UserState(ASSIGNED_TO_USER, NAMES[ASSIGNED_TO_USER], DESCRIPTIONS[ASSIGNED_TO_USER]);
        receivedState = new UserState(RECEIVED, NAMES[RECEIVED], DESCRIPTIONS[RECEIVED]);
        suspendedState = new UserState(SUSPENDED, NAMES[SUSPENDED], DESCRIPTIONS[SUSPENDED]);
        othersState = new UserState(OTHERS, NAMES[OTHERS], DESCRIPTIONS[OTHERS]);
        completedState = new UserState(COMPLETED, NAMES[COMPLETED], DESCRIPTIONS[COMPLETED]);

        tempSet.add(acceptedState);
        tempSet.add(assignedState);
        tempSet.add(receivedState);
        tempSet.add(suspendedState);
        tempSet.add(othersState);
        tempSet.add(completedState);

        userStates = Collections.unmodifiableCollection(tempSet);
    }

    private long id;
    private String descriptionKey = "";
    private String name = "";

    /**
     * Constructor creating a new user state with ID 0.
     */
    public UserState() {
        this(0);
    }

    /**
     * Constructor for a user state with the specified ID. If ID is unknown
     * name and description are set to those of the suspended state.
     *
     * @param id id for the new state.
     */
    public UserState(long id) {
        // Ids past the table ends borrow the suspended name and key; for example id 7 gets
        // "suspended". A negative id throws ArrayIndexOutOfBoundsException.
        this(id, NAMES[id < NAMES.length ? (int) id : SUSPENDED], DESCRIPTIONS[id < DESCRIPTIONS.length ? (int) id : SUSPENDED]);
    }

    private UserState(long id, String name, String descriptionKey) {
        setID(id);
        setName(name);
        setDescriptionKey(descriptionKey);
    }

    private void setID(long id) {
        this.id = id;
    }

    private void setName(String name) {
        this.name = name;
    }

    private void setDescriptionKey(String descriptionKey) {
        this.descriptionKey = descriptionKey;
    }

    /**
     * Returns the ID of the user state.
     *
     * @return the ID.
     */
    public long getID() {
        return id;
    }

    /**
     * Returns the name of the user state.
     *
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the localized description of the user state.
     * @param locale the locale to read the description for.
     *
     * @return the description.
     */
    public String getDescription(Locale locale) {
        return I18NResources.getText(descriptionKey, locale);
    }

    /**
     * Returns a collection containing all valid user states.
     * @return a collection containing all valid user states.
     */
    public static Collection<UserState> getValidUserStates() {
        return UserState.userStates;
    }

    /**
     * Returns the user state with the specified ID. If the ID is 10000 or larger
     * a new temporary state object is created. If ID is below 10000 but unknown,
     * an exception is thrown.
     *
     * @param id ID of the user state to return.
     * @return user state.
     * @throws RuntimeException when the ID is unknown and below 10000.
     */
    public static UserState getUserState(int id) {
        UserState returnState = null;
        // Known ids return shared instances, so callers get the same object each time.
        switch (id) {
            case ACCEPTED_BY_USER:
                returnState = acceptedState;
                break;
            case ASSIGNED_TO_USER:
                returnState = assignedState;
                break;
            case COMPLETED:
                returnState = completedState;
                break;
            case RECEIVED:
                returnState = receivedState;
                break;
            case OTHERS:
                returnState = othersState;
                break;
            case SUSPENDED:
                returnState = suspendedState;
                break;
            default:
                // Ids of 10000 and above yield a new object per call that reuses the suspended
                // name and description; ids 0 and 7 to 9999 throw.
                if (id >= 10000) {
                    returnState = new UserState(id, NAMES[SUSPENDED], DESCRIPTIONS[SUSPENDED]);
                } else {
                    throw new RuntimeException("Invalid UserState id " + id);
                }
                break;
        }
        return returnState;
    }

    /**
     * Returns true if the specified user state has the
     * same ID.
     * 
     * @param obj the reference object with which to compare.
     * @return true if the specified user state is the same user state,
     * otherwise false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof UserState) {
            UserState compare = (UserState) obj;
            // Equality uses the id alone.
            if (compare.getID() == getID()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the hashcode of the user state.
     * @return the hashcode.
     */
    @Override
    public int hashCode() {
        int result = 17;
        // Hash also mixes in the name; states of the same id built by different constructors could
        // have different names, for example id 10000 via the public constructor versus
        // getUserState.
        result = 37 * result + getName().hashCode();
        result = 37 * result + (int) getID();
        return result;
    }
    
    @Override
    public String toString() {
        return "UserState: " + getID() + " name: " + getName() + " desc: " + getDescription(Locale.getDefault());
    }
}
