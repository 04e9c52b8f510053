// Stand-in for the commonj work API's WorkManager: schedules Work and waits for it.
// weblogic.work.ExecuteWorkManager is the working one over java.util.concurrent.
package commonj.work;

import java.util.Collection;

public interface WorkManager {

  WorkItem schedule(Work work, WorkListener listener) throws WorkException;

  /**
   * Waits until every item has completed or been rejected; returns false when the timeout (in
   * milliseconds, negative for no limit) runs out first.
   */
  boolean waitForAll(Collection<? extends WorkItem> workItems, long timeoutMillis) throws InterruptedException;
}
