package oracle.communications.ordermanagement.workgroup;

import com.brivanex.oms.model.order.statePolicy.WorkgroupAssignment;
import com.brivanex.oms.model.workgroup.Task;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.datadictionary.FlexibleHeader;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A workgroup is identified by its id alone: equals and hashCode ignore the mnemonic, the
 * description and every held collection.
 */
public class Workgroup implements Serializable, WorkgroupAssignment {

	private static final long serialVersionUID = -2432202826768262521L;

    private final String mnemonic;

    private final String description;

    private final long id;

    private final HashSet<WorkgroupTask> wgTaskSet;

    private WorkgroupFilter filter;

    private final HashSet<WorkgroupFilter> filterSet;

    private final Map<String, OSMFunction> omsFuncMap;

    private final HashSet<FlexibleHeader> flexibleHeaderSet;

    private final HashSet<CalendarEntry> calendarEntries;

    private transient String toString;

    private transient int hashCode;


	/**
	 * Constructor 
	 */
	public Workgroup(long gid, String mnemonic, String desc) {
		id = gid;
        this.mnemonic = mnemonic;
        description = desc;
        omsFuncMap = new HashMap<String, OSMFunction>();
        wgTaskSet = new HashSet<WorkgroupTask>();
        flexibleHeaderSet = new HashSet<FlexibleHeader>();
        filterSet = new HashSet<WorkgroupFilter>();
        calendarEntries = new HashSet<CalendarEntry>();
	}

	/**
	 * Returns the workgroup tasks.
	 *
	 * @return Set workgroup tasks.
	 */
	public Set<WorkgroupTask> getWorkgroupTasks() {
		// Returns the live set, so callers that change it change this workgroup's tasks.
		return wgTaskSet;
	}

	/**
	 * Adds the task.
	 * @param task the workgroup task.
	 */
	public void addTask(WorkgroupTask task) {
		wgTaskSet.add(task);
	}
	
	/**
	 * Returns the task.
	 * @return task Set.
	 */
	public Set<Task> getTasks() {
		// A new set is built on each call, and tasks that appear in more than one workgroup task
		// are collapsed to one.
		Set<Task> tasks = new HashSet<Task>();

		for (WorkgroupTask wgTask : getWorkgroupTasks()) {
			tasks.add(wgTask.getTask());
		}
		return tasks;
	}

	/**
	 * Returns the filters.
	 *
	 * @return Set filters.
	 */
	public Set<WorkgroupFilter> getFilters() {
		return filterSet;
	}

	/**
	 * Adds the filter.
	 * @param filter
	 */
	public void addFilter(WorkgroupFilter filter) {
		filterSet.add(filter);
	}

	/**
     * @return the workgroup filter
     */
	public WorkgroupFilter getWorkgroupFilter() {
		return filter;
	}

	/**
     * @param filter the workgroup filter
     */
	public void setWorkgroupFilter(WorkgroupFilter filter) {
		this.filter = filter;
	}

	/**
	 * Returns the omsFunctions.
	 *
	 * @return Map omsFunctions keyed by mnemonic.
	 */
	public Map<String, OSMFunction> getOMSFunctions() {
		return omsFuncMap;
	}

	/**
	 * Adds the omsFunction.
	 * @param omsFunc
	 */
	public void addOMSFunction(OSMFunction omsFunc) {
		// Entries are keyed by mnemonic, so adding a second function with the same mnemonic
		// replaces the first.
		omsFuncMap.put(omsFunc.getMnemonic(), omsFunc);
	}

	/**
	 * Returns the mnemonic.
	 *
	 * @return String mnemonic.
	 */
    @Override
	public String getMnemonic() {
		return mnemonic;
	}

	/**
	 * Returns the description.
	 *
	 * @return String description.
	 */
    @Override
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the flexibleHeaders.
	 *
	 * @return Set flexibleHeaders.
	 */
	public Set<FlexibleHeader> getFlexibleHeaders() {
		return flexibleHeaderSet;
	}

	/**
	 * Adds the flexibleHeader.
	 *
	 * @param flexibleHeader the flexibleHeader.
	 */
	public void addFlexibleHeader(FlexibleHeader flexibleHeader) {
		flexibleHeaderSet.add(flexibleHeader);
	}

	/**
	 * Gets id.
	 *
	 * @return long id.
	 */
    @Override
	public long getID() {
		return id;
	}

	/**
	 * Returns the calendarEntries.
	 *
	 * @return Set calendarEntries.
	 */
	public Set<CalendarEntry> getCalendarEntries() {
		return calendarEntries;
	}

	/**
	 * Adds the calendarEntry.
	 *
	 * @param inputCalendarEntry the calendarEntry.
	 */
	public void addCalendarEntry(CalendarEntry inputCalendarEntry) {
		calendarEntries.add(inputCalendarEntry);
	}

	/**
	 * Returns the minimumStart.
	 *
	 * @param inputDate inputDate.
	 * @return the earliest entry start after inputDate, or null if there is none
	 */
	public GregorianCalendar getMinimumStart(Calendar inputDate) {
		// Stays null until an entry starting strictly after inputDate is found, so no entry, or
		// none later, gives null.
		GregorianCalendar minimum = null;
		Iterator<CalendarEntry> iterationCalendarEntriesIterator = calendarEntries.iterator();
		CalendarEntry currentEntry;
		while(iterationCalendarEntriesIterator.hasNext()) {
			currentEntry = iterationCalendarEntriesIterator.next();

			// Initial setting of minimum
			if(minimum == null && currentEntry.getStartDate().after(inputDate)) {
				// A new calendar is used so that later setTime calls never move an entry's own
				// start date.
				minimum = new GregorianCalendar();
				minimum.setTime(currentEntry.getStartDate().getTime());
			}

			// Check if start date is greater input date and lower than previous minimum
			if(minimum != null && currentEntry.getStartDate().after(inputDate) && currentEntry.getStartDate().before(minimum)) {
				minimum.setTime(currentEntry.getStartDate().getTime());
			}
		}
		return minimum;
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Workgroup)) return false;

        return id == ((Workgroup)o).getID();
    }

    @Override
    public int hashCode() {
        // Computed lazily from the final id; an id whose hash is 0 is simply recomputed on every
        // call.
        if (hashCode == 0) {
            hashCode = new HashCodeBuilder().append(id).toHashCode();
        }
        return hashCode;
    }

    @Override
    public String toString() {
        // Cached on first use; this is sound only because description, mnemonic and id are final.
        if (toString == null) {
            toString = new ToStringBuilder(this)
                .append("description", description)
                .append("mnemonic", mnemonic)
                .append("id", id)
                .toString();
        }
        return toString;
    }
}
