/*
 * Works out which tasks and users fit a given task, using the workgroup manager and the calendar
 * time supplied at construction. The task lookups either pass straight to the manager or scan all
 * its tasks by mnemonic. For assignable users, each workgroup is checked through isAllowed against
 * its workgroup tasks. The schedule-aware variant first keeps workgroups whose calendar entries
 * cover the stored time. If none do, it falls back to the single allowed workgroup with the
 * earliest future minimum start.
 */
package com.brivanex.oms.model;

import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.model.workgroup.Workgroup;
import com.brivanex.oms.model.workgroup.WorkgroupMgr;
import com.brivanex.oms.model.workgroup.WorkgroupTask;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.workgroup.CalendarEntry;

/**
 * Provides metadata and functionality to behaviors.
 */
public class MetaDataUsedByBehavior implements Serializable
{

   /**
    * used in this class to get access to a list of all workgroups.
    */
   private WorkgroupMgr workgroupManager = null;

   /**
    * the time at which assignable users are computed.
    * It is used by getAssignableUsersWithSchedule so that
    * appropriate participants can be computed.
    */
   private Calendar time = null;

   public MetaDataUsedByBehavior(WorkgroupMgr wm, Calendar time) {
      this.workgroupManager = wm;
      this.time = time;
   }

   public WorkgroupMgr getWorkgroupManager() {
      return this.workgroupManager;
   }

   /**
    * Both getTask overloads and getTasks(long) just delegate to the workgroup manager with the
    * same arguments.
    */
   public Task getTask(long taskID, String workgroupName) {
      return this.workgroupManager.getTask(taskID, workgroupName);
   }

   public Task getTask(String taskName, long taskXPID) {
       return this.workgroupManager.getTask(taskName, taskXPID);
   }

   public Set getTasks(long taskID) {
      return this.workgroupManager.getTasks(taskID);
   }

   /**
    * Compares mnemonics ignoring case, so "Provision" matches "PROVISION"; returns an empty
    * read-only set when nothing matches.
    */
   public Set getTasks(String taskName) {
      HashSet set = new HashSet();

      Iterator it = workgroupManager.getAllTasks().iterator();
      while (it.hasNext()) {
         Task currentTask = (Task) it.next();
         if (currentTask.getMnemonic().equalsIgnoreCase(taskName)) {
            set.add(currentTask);
         }
      }
      // The wrapper blocks callers from changing the result; the backing set is built fresh on
      // each call.
      return Collections.unmodifiableSet(set);
   }


   /**
    * Get the set of users, which are authorised to execute the specified task.
    */
   public Set getAssignableUsers(Task task, TaskExecutionMode.Type executionMode)
   {
      // As a HashSet, a user who belongs to several qualifying workgroups appears once.
      HashSet result = new HashSet();

      Iterator it = this.workgroupManager.getWorkgroups().values().iterator();
      while (it.hasNext())
      {
         Workgroup wg = (Workgroup) it.next();
         if (isAllowed(task, wg.getWorkgroupTasks(), executionMode))
         {
            result.addAll(this.workgroupManager.getWorkgroupUsers(wg.getID()));
         }
      }

      return result;
   }


   /**
    * Get the set of users, which are authorised to execute the specified task and are not holidays/vacations
    * at the time of the call.
    */
   public Set getAssignableUsersWithSchedule(Task task, TaskExecutionMode.Type executionMode)
   {
      HashSet result = new HashSet();

      Map workgroups = this.workgroupManager.getWorkgroups();
      Iterator it = workgroups.values().iterator();
      while (it.hasNext())
      {
         Workgroup wg = (Workgroup) it.next();
         if (isAllowed(task, wg.getWorkgroupTasks(), executionMode))
         {
            // A workgroup qualifies in this pass only if at least one calendar entry strictly
            // surrounds the stored time.
            Set entries = wg.getCalendarEntries();
            Iterator ei = entries.iterator();
            Calendar ct = time;
            while (ei.hasNext())
            {
               CalendarEntry ce = (CalendarEntry) ei.next();
               // Both comparisons are strict, so with time 12:00 an entry from 09:00 to 17:00
               // qualifies but one starting exactly at 12:00 does not.
               if (ce.getStartDate().before(ct) && ce.getEndDate().after(ct))
               {
                  result.addAll(this.workgroupManager.getWorkgroupUsers(wg.getID()));
                  // One covering entry is enough, so the remaining entries of this workgroup are
                  // skipped.
                  break;
               }
            }
         }
      }

      // The fallback runs only when no allowed workgroup is covered at the stored time, and it
      // picks at most one workgroup.
      if (result.isEmpty())
      {
         // A value of 0 means no workgroup has been chosen yet.
         long selectedWorkgroup = 0;
         GregorianCalendar nearest = null;

         Iterator it2 = workgroups.values().iterator();
         while (it2.hasNext())
         {
            Workgroup workgroup = (Workgroup) it2.next();
            if (isAllowed(task, workgroup.getWorkgroupTasks(), executionMode))
            {
               if (selectedWorkgroup == 0)
               {
                  /*
                   * Still no selected workgroup, check if the current has any free time in the future
                   */
                  GregorianCalendar ms = workgroup.getMinimumStart(time);
                  if (ms != null)
                  {
                     /*
                      * This workgroup has some free time, so let's remember it
                      */
                     selectedWorkgroup = workgroup.getID();
                     // Copies the minimum start into a new calendar, so the later setTime calls
                     // change only this local value and not the object the workgroup returned.
                     nearest = new GregorianCalendar();
                     nearest.setTime(ms.getTime());
                  }
               }
               else
               {
                  GregorianCalendar ms = workgroup.getMinimumStart(time);
                  if (ms != null)
                  {
                     // Strict before keeps the earlier-iterated workgroup on ties: with starts Mon
                     // 10:00, Tue 08:00, Tue 08:00, the second workgroup wins.
                     if (ms.before(nearest))
                     {
                        selectedWorkgroup = workgroup.getID();
                        nearest.setTime(ms.getTime());
                     }
                  }
               }
            }
         }

         if (selectedWorkgroup != 0)
         {
            result.addAll(this.workgroupManager.getWorkgroupUsers(selectedWorkgroup));
         }
      }

      return result;
   }


   /**
    * Only the first workgroup task whose task equals the given one is consulted, and its answer
    * decides the outcome; false when no entry matches.
    */
   private static boolean isAllowed(Task task, Set wts, TaskExecutionMode.Type executionMode)
   {
      Iterator it = wts.iterator();
      while (it.hasNext())
      {
         WorkgroupTask wt = (WorkgroupTask) it.next();
         if (task.equals(wt.getTask()))
         {
            return wt.isAllowed(executionMode);
         }
      }
      return false;
   }
  

}
