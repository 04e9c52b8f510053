package oracle.communications.ordermanagement.monitoring;

import oracle.communications.ordermanagement.monitoring.dms.SensorManager;

/**
 * A task the flight recorder poller runs on its schedule; it publishes what it gathered to the
 * sensors.
 */
public interface FlightRecorderTask {

  /**
   * Publishes the metrics gathered by the last run.
   *
   * @param sensorManager the sensors to update
   */
  void publishMetrics(SensorManager sensorManager);
}
