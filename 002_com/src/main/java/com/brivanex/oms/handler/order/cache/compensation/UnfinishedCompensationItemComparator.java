/*
 * Orders unfinished items with nulls first. A SUBPROCESS item whose execution-mode database value
 * is "R" goes after an item with the same task ID whose mode is "D" or "A". Every other pair
 * compares as 0, which leaves their relative order to the sort that uses this comparator.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import com.brivanex.oms.model.datadictionary.TaskType;

import java.util.Comparator;

public class UnfinishedCompensationItemComparator implements Comparator<UnfinishedCompensationItem> {

  public int compare(UnfinishedCompensationItem o1, UnfinishedCompensationItem o2) {
    if (o1 == null && o2 != null) {
        return -1;
    }
    else {
        if (o1 != null && o2 == null) {
            return 1;
        }
        else if (o1 == null && o2 == null) {
            return 0;
        }
    }

    // For example, if o1 is a SUBPROCESS "R" item and o2 is a "D" item with the same task ID, the
    // result is 1; the swapped pair gives -1 below.
    if (TaskType.SUBPROCESS.dbValue().equals(o1.TaskTypeAsString()) && "R".equals(o1.getExecutionMode().dbValue()) ){
      if(o2.getTaskID() ==  o1.getTaskID() && ("D".equals(o2.getExecutionMode().dbValue()) || "A".equals(o2.getExecutionMode().dbValue()))) {
        return 1;
      }
    }
    else if (TaskType.SUBPROCESS.dbValue().equals(o2.TaskTypeAsString()) && "R".equals(o2.getExecutionMode().dbValue()) ){
      if(o2.getTaskID() ==  o1.getTaskID() && ("D".equals(o1.getExecutionMode().dbValue()) || "A".equals(o1.getExecutionMode().dbValue()))) {
        return -1;
      }
    }

    return 0;
  }

}
