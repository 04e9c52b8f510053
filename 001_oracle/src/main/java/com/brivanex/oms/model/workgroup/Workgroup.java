/*
 * Holds one workgroup's identity together with its collections of tasks, filters, functions,
 * flexible headers and calendar entries, which are filled through the add methods after
 * construction. The getters return the live internal sets and map, so a caller that modifies them
 * changes this workgroup directly. Equality and hashing rest on the numeric id alone and ignore
 * the mnemonic, the description and every collection. getMinimumStart scans the calendar entries
 * for the earliest start after a given date, and the hash code and string form are computed once
 * and then cached in transient fields.
 */
package com.brivanex.oms.model.workgroup;

import com.brivanex.oms.model.datadictionary.FlexibleHeader;
import com.brivanex.oms.model.order.statePolicy.WorkgroupAssignment;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.workgroup.CalendarEntry;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Class to store information about workgroups
 */
public class Workgroup implements Serializable, WorkgroupAssignment
{
  private static final long serialVersionUID = -2432202826768262521L;

  private final String mnemonic;

  private final String description;

  private final long id;

  /**
   * getTasks unwraps these entries into their bare Task objects.
   */
  private final HashSet<WorkgroupTask> wgTaskSet;

  /**
   * Kept apart from filterSet; setWorkgroupFilter does not add the filter to that set.
   */
  private WorkgroupFilter filter;

  private final HashSet<WorkgroupFilter> filterSet;

  private final Map<String, OMSFunction> omsFuncMap;

  private final HashSet<FlexibleHeader> flexibleHeaderSet;
  
  private final HashSet<CalendarEntry> calendarEntries;

  /**
   * Hash code.
   */
  private transient int hashCode;

  /**
   * String representation.
   */
  private transient String str;

  /**
   * workgroup object constructor
   *
   * @param gid           workgroup id
   * @param mnemonic      workgroup mnemonic
   * @param desc          workgroup description
   */
  public Workgroup(long gid, String mnemonic, String desc)
  {
    id = gid;
    this.mnemonic = mnemonic;
    this.description = desc;
    // Every collection starts empty and is never reassigned, because the fields are final.
    omsFuncMap = new HashMap<String, OMSFunction>();
    wgTaskSet = new HashSet<>();
    this.flexibleHeaderSet = new HashSet<>();
    this.filterSet = new HashSet<>();
    this.calendarEntries = new HashSet<>();
  }

  public Set<WorkgroupTask> getWorkgroupTasks()
  {
    return wgTaskSet;
  }

  public void addTask(WorkgroupTask task)
  {
    wgTaskSet.add(task);
  }

  public Set<Task> getTasks()
  {
    // A new set is built on each call, so tasks that Task.equals treats as equal collapse into one
    // element.
    Set<Task> tasks = new HashSet<Task>();
    for (WorkgroupTask wgTask : getWorkgroupTasks())
    {
        tasks.add(wgTask.getTask());
    }
    return tasks;
  }

  public Set<WorkgroupFilter> getFilters()
  {
    return filterSet;
  }

  public void addFilter(WorkgroupFilter filter)
  {
    filterSet.add(filter);
  }

    public WorkgroupFilter getWorkgroupFilter() {
        return this.filter;
    }
    
    public void setWorkgroupFilter(WorkgroupFilter filter) {
        this.filter = filter;
    }
    public Map<String,OMSFunction> getOMSFunctions() {
        return omsFuncMap;
    }
    
    public void addOMSFunction(OMSFunction func) {
        // Keyed by the function's mnemonic, so a later function with the same mnemonic replaces
        // the earlier one.
        omsFuncMap.put(func.getMnemonic(), func);
    }
    @Override
    public String getMnemonic() {
        return mnemonic;
    }
    @Override
    public String getDescription() {
        return description;
    }
    
    public Set<FlexibleHeader> getFlexibleHeaders() {
        return this.flexibleHeaderSet;
    }

    public void addFlexibleHeader(FlexibleHeader header) {
        this.flexibleHeaderSet.add(header);
    }

    @Override
    public long getID() {
        return this.id;
    }

    public Set<CalendarEntry> getCalendarEntries(){
       return this.calendarEntries;
    }
    
    public void addCalendarEntry(CalendarEntry calendarEntry){
        this.calendarEntries.add(calendarEntry);
    }

    
    /**
     * Returns the earliest entry start strictly after inputDate, or null when no entry qualifies,
     * as with an empty set. For example, entries starting 3, 1 and 5 days after inputDate give 1
     * day, whatever order the set iterates in. The result is a new GregorianCalendar given the
     * entry's time, so changing it leaves the entry untouched.
     */
    public GregorianCalendar getMinimumStart(Calendar inputDate){
        GregorianCalendar minimum=null;
        CalendarEntry currentEntry;
        
        
        for (Iterator iterator = calendarEntries.iterator(); iterator.hasNext();) {
            currentEntry = (CalendarEntry) iterator.next();
            // The first qualifying entry seeds minimum; an entry equal to inputDate is skipped
            // because after is strict.
            if (minimum==null && (currentEntry.getStartDate().after(inputDate))){
                minimum=new GregorianCalendar();
                minimum.setTime(currentEntry.getStartDate().getTime());
            }   
            // Later qualifying entries replace minimum only when they are strictly earlier, so on
            // a tie the entry seen first stays. On the pass that seeded minimum this test is
            // false, because the date equals minimum.
            if (minimum!=null && (currentEntry.getStartDate().after(inputDate)) && (currentEntry.getStartDate().before(minimum))){
                minimum.setTime(currentEntry.getStartDate().getTime());
            }   
        }
        
        
        return minimum;
        
        
    }
    
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Workgroup)) {
            return false;
        }
        final Workgroup wg = (Workgroup) o;
        // Only ids are compared, so two workgroups with the same id but different mnemonics are
        // equal, which agrees with hashCode.
        return id == wg.getID();
    }


    @Override
    public int hashCode() {
        // Zero stands for a value not yet computed; an id whose hash is zero is simply recomputed
        // on each call, with the same result.
        if (hashCode == 0) {
            hashCode = new HashCodeBuilder().append(id).toHashCode();
        }
        return hashCode;
    }

    
    @Override
    public String toString() {
        // Cached on the first call; this stays accurate because description, mnemonic and id are
        // final.
        if (str == null) {
            str = new ToStringBuilder(this).append("description",
                                                   description).append("mnemonic",
                                                                       mnemonic).append("id",id).toString();
        }
        return str;
    }
}
