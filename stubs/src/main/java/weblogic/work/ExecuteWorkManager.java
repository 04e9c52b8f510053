// Stand-in for the application server's commonj work manager (bound by the server under
// java:comp/env/wm/NAME): runs each scheduled Work on a pool of ExecuteThreads over
// java.util.concurrent, tells the WorkListener as the work is accepted, started and completed,
// and lets callers wait for the scheduled items.
package weblogic.work;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import commonj.work.Work;
import commonj.work.WorkEvent;
import commonj.work.WorkException;
import commonj.work.WorkItem;
import commonj.work.WorkListener;

/**
 * Runs each scheduled Work on a fixed pool of daemon ExecuteThreads and reports it as accepted,
 * started, completed or rejected to its WorkListener. waitForAll blocks on each item's monitor
 * until that item completes or is rejected, with one deadline shared across all the items, and a
 * negative timeout waits without limit.
 */
public class ExecuteWorkManager implements WorkManager, commonj.work.WorkManager {

  private final String name;

  private final ExecutorService executor;

  public ExecuteWorkManager(String name, int maxThreads) {
    this.name = name;
    final AtomicInteger threadCount = new AtomicInteger();
    this.executor = Executors.newFixedThreadPool(maxThreads, runnable -> {
      ExecuteThread thread = new ExecuteThread(this, runnable,
          "[" + name + "] ExecuteThread " + threadCount.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    });
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public WorkItem schedule(Work work, WorkListener listener) throws WorkException {
    final ScheduledWorkItem item = new ScheduledWorkItem(work, listener);
    try {
      executor.execute(item::run);
    } catch (RejectedExecutionException e) {
      item.reject(e);
      throw new WorkException("Work rejected by work manager " + name, e);
    }
    item.accept();
    return item;
  }

  @Override
  public boolean waitForAll(Collection<? extends WorkItem> workItems, long timeoutMillis) throws InterruptedException {
    long deadline = System.currentTimeMillis() + timeoutMillis;
    for (WorkItem workItem : workItems) {
      ScheduledWorkItem item = (ScheduledWorkItem) workItem;
      if (timeoutMillis < 0) {
        item.awaitDone(-1L);
      } else if (!item.awaitDone(Math.max(0L, deadline - System.currentTimeMillis()))) {
        return false;
      }
    }
    return true;
  }

  private static final class ScheduledWorkItem implements WorkItem {

    private final Work work;

    private final WorkListener listener;

    private int status;

    private WorkException exception;

    ScheduledWorkItem(Work work, WorkListener listener) {
      this.work = work;
      this.listener = listener;
    }

    void accept() {
      changeStatus(WorkEvent.WORK_ACCEPTED, null, false);
    }

    void reject(Throwable cause) {
      changeStatus(WorkEvent.WORK_REJECTED, new WorkException("Work rejected", cause), true);
    }

    void run() {
      changeStatus(WorkEvent.WORK_STARTED, null, false);
      WorkException failure = null;
      try {
        work.run();
      } catch (RuntimeException | Error e) {
        failure = new WorkException("Work failed", e);
      } finally {
        changeStatus(WorkEvent.WORK_COMPLETED, failure, true);
      }
    }

    private void changeStatus(int newStatus, WorkException failure, boolean done) {
      synchronized (this) {
        // A fast work can start before schedule marks it accepted; its later state is kept.
        if (newStatus == WorkEvent.WORK_ACCEPTED && status != 0) {
          // Returning here also skips the listener, so a work that started this early never
          // reports workAccepted.
          return;
        }
        status = newStatus;
        exception = failure;
        if (done) {
          notifyAll();
        }
      }
      if (listener != null) {
        WorkEvent event = new ItemEvent(this, failure);
        switch (newStatus) {
        case WorkEvent.WORK_ACCEPTED:
          listener.workAccepted(event);
          break;
        case WorkEvent.WORK_REJECTED:
          listener.workRejected(event);
          break;
        case WorkEvent.WORK_STARTED:
          listener.workStarted(event);
          break;
        default:
          listener.workCompleted(event);
        }
      }
    }

    synchronized boolean awaitDone(long timeoutMillis) throws InterruptedException {
      long deadline = System.currentTimeMillis() + timeoutMillis;
      while (status != WorkEvent.WORK_COMPLETED && status != WorkEvent.WORK_REJECTED) {
        if (timeoutMillis < 0) {
          wait();
        } else {
          long remaining = deadline - System.currentTimeMillis();
          if (remaining <= 0) {
            return false;
          }
          wait(remaining);
        }
      }
      return true;
    }

    @Override
    public synchronized int getStatus() {
      return status;
    }

    /**
     * Returns the Work itself once it has completed; throws the failure when its run threw.
     */
    @Override
    public synchronized Work getResult() throws WorkException {
      if (exception != null) {
        throw exception;
      }
      return work;
    }
  }

  private static final class ItemEvent implements WorkEvent {

    private final WorkItem workItem;

    private final WorkException exception;

    ItemEvent(WorkItem workItem, WorkException exception) {
      this.workItem = workItem;
      this.exception = exception;
    }

    @Override
    public WorkItem getWorkItem() {
      return workItem;
    }

    @Override
    public WorkException getException() {
      return exception;
    }
  }
}
