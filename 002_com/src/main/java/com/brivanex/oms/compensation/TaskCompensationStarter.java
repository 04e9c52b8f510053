/*
 * Contract for compensation starters: start() begins compensating one task, and isTaskCompleted()
 * reports whether it finished.
 */
package com.brivanex.oms.compensation;

import oracle.communications.ordermanagement.orchestration.execution.compensation.TaskCompensationStartException;

public interface TaskCompensationStarter
{
   public void start()
      throws TaskCompensationStartException;

   public boolean isTaskCompleted();
}
