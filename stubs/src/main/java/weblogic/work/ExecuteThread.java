// Stand-in for the application server's execute thread: a thread that runs work for one work
// manager and can name it.
package weblogic.work;

public class ExecuteThread extends Thread {

  private final WorkManager workManager;

  public ExecuteThread(WorkManager workManager, Runnable target, String name) {
    super(target, name);
    this.workManager = workManager;
  }

  public WorkManager getWorkManager() {
    return workManager;
  }
}
