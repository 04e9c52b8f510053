package oracle.communications.ordermanagement.monitoring.dms.helpers;

import oracle.communications.ordermanagement.monitoring.dms.SensorManager;

/**
 * Updates the automation plugin sensors.
 */
public class AutomationPluginMetricsHelper {

  private static final String SENSOR_PREFIX = "automation.plugin.";

  private static final String RETRIES_SUFFIX = ".retries";

  /**
   * Counts one retry of the named automation plugin (a redelivered automation message).
   */
  public void onAutomationPluginRetry(String pluginName) {
    // A plugin named Foo counts under "automation.plugin.Foo.retries". A null name counts under
    // "automation.plugin.null.retries".
    SensorManager.getInstance().increment(SENSOR_PREFIX + pluginName + RETRIES_SUFFIX);
  }
}
