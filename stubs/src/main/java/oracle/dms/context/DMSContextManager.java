// Stand-in for the monitoring service's execution-context manager: records which context keys are
// key attributes (with their level) and gives the current thread's execution context.
package oracle.dms.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DMSContextManager {

  private static final Map<String, Integer> KEY_ATTRIBUTES = new ConcurrentHashMap<String, Integer>();

  private static final ThreadLocal<DMSContext> CONTEXT = ThreadLocal.withInitial(DMSContext::new);

  private DMSContextManager() {
  }

  public static void setKeyAttribute(String key, int level) {
    KEY_ATTRIBUTES.put(key, level);
  }

  public static DMSContext getContext() {
    return CONTEXT.get();
  }
}
