// Stand-in for the application server's application lifecycle listener: the server calls these
// four methods around the start and stop of a deployed application; each does nothing unless a
// subclass overrides it.
package weblogic.application;

public abstract class ApplicationLifecycleListener {

  public void preStart(ApplicationLifecycleEvent evt) {
  }

  public void postStart(ApplicationLifecycleEvent evt) {
  }

  public void preStop(ApplicationLifecycleEvent evt) {
  }

  public void postStop(ApplicationLifecycleEvent evt) {
  }
}
