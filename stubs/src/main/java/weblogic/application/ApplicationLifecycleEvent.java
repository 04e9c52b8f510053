// Stand-in for the application server's application lifecycle event: carries the context of the
// application that is starting or stopping.
package weblogic.application;

import java.util.EventObject;

public class ApplicationLifecycleEvent extends EventObject {

  private static final long serialVersionUID = 1L;

  private final transient ApplicationContext applicationContext;

  public ApplicationLifecycleEvent(ApplicationContext applicationContext) {
    super(applicationContext);
    this.applicationContext = applicationContext;
  }

  public ApplicationContext getApplicationContext() {
    return applicationContext;
  }
}
