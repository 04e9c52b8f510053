// Stand-in for the diagnostic logging framework's logger factory: hands on to
// java.util.logging.Logger.
package oracle.core.ojdl.logging;

import java.util.logging.Logger;

public final class ODLLogger {

  private ODLLogger() {
  }

  /** The java.util.logging logger of that name; "" gives the root logger. */
  public static Logger getLogger(String name) {
    return Logger.getLogger(name);
  }
}
