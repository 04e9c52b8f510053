/*
 * Models a user state identified by a numeric ID, with a name and an I18N description key taken
 * from parallel arrays indexed by that ID. IDs 1 to 6 map to shared instances built once in the
 * static block and exposed through getUserState and an unmodifiable collection; IDs from 10000 up
 * are created on demand and borrow the suspended labels. Equality depends on the ID alone.
 */
package oracle.communications.ordermanagement.model.datadictionary;

import com.brivanex.oms.util.I18NResources;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class UserState implements Serializable{

	private static final long serialVersionUID = -6694887843074047900L;
	
	/**
	 * Slot 0 holds the labels used by the no-argument constructor; every other slot matches the
	 * constant with the same value.
	 */
	private static final String[] NAMES = { "", "accepted", "assigned", "received", "suspended", "others", "completed" };

	private static final String[] DESCRIPTIONS = { "", "prefs.states.accepted", "prefs.states.assigned", "prefs.states.received", "prefs.states.suspended", "prefs.states.others",
			"prefs.states.completed" };

	private static final UserState acceptedState;
	private static final UserState assignedState;
	private static final UserState receivedState;
	private static final UserState suspendedState;
	private static final UserState othersState;
	private static final UserState completedState;

	// Predefined states; ids from 10000 upwards are user defined states
	public static final int ACCEPTED_BY_USER = 1;
	public static final int ASSIGNED_TO_USER = 2;
	public static final int RECEIVED = 3;
	public static final int SUSPENDED = 4;
	public static final int OTHERS = 5;
	public static final int COMPLETED = 6;

	private static final Collection<UserState> userStates;
	private long id;
	private String descriptionKey = "";
	private String name = "";

	static {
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

	public UserState() {
		this(0);
	}

	public UserState(long id) {
		// IDs at or past the array length fall back to the SUSPENDED labels; for example 10001
		// gets name "suspended" and key "prefs.states.suspended".
		this(id, NAMES[(int) (id < NAMES.length ? id : SUSPENDED)], DESCRIPTIONS[(int) (id < DESCRIPTIONS.length ? id : SUSPENDED)]);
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

	public long getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Resolves the stored key through I18NResources for the given locale.
	 */
	public String getDescription(Locale locale) {
		return I18NResources.getText(descriptionKey, locale);
	}

	public static Collection<UserState> getValidUserStates() {
		return userStates;
	}

	/**
	 * Returns the shared instance for 1 to 6, a new instance per call for 10000 and above, and
	 * throws RuntimeException for every other ID, including 0 and negatives.
	 */
	public static UserState getUserState(int id) {
		UserState returnState = null;
		switch (id) {
		case ACCEPTED_BY_USER:
			returnState = acceptedState;
			break;
		case ASSIGNED_TO_USER:
			returnState = assignedState;
			break;
		case RECEIVED:
			returnState = receivedState;
			break;
		case SUSPENDED:
			returnState = suspendedState;
			break;
		case OTHERS:
			returnState = othersState;
			break;
		case COMPLETED:
			returnState = completedState;
			break;
		default:
			if (id >= 10000) {
				// user defined states
				returnState = new UserState(id, NAMES[SUSPENDED], DESCRIPTIONS[SUSPENDED]);
			} else {
				throw new RuntimeException("Invalid UserState id " + id);
			}
		}
		return returnState;
	}

	/**
	 * Two states are equal when their IDs match, whatever their names; a user-defined state from
	 * getUserState equals one built with the same ID.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof UserState) {
			UserState compare = (UserState) obj;
			if (compare.getID() == this.getID()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Combines the name hash with the ID cast to int, so IDs beyond the int range are
		// truncated.
		int result = 17;

		result = 37 * result + this.getName().hashCode();
		result = 37 * result + (int) this.getID();
		return result;
	}

	@Override
	public String toString() {
		// Calls getDescription with the default locale, so building this text performs an I18N
		// lookup.
		return "UserState: " + this.getID() + " name: " + this.getName() + " desc: " + this.getDescription(Locale.getDefault());
	}
}
