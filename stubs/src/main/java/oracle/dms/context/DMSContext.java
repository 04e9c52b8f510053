// Stand-in for the monitoring service's execution context: values set for the work the current
// thread does.
package oracle.dms.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DMSContext {

  private final Map<String, String> globalValues = new ConcurrentHashMap<String, String>();

  DMSContext() {
  }

  /** Sets key to value in this context; a null value removes it. */
  public void setGlobalValue(String key, String value) {
    if (value == null) {
      globalValues.remove(key);
    } else {
      globalValues.put(key, value);
    }
  }
}
