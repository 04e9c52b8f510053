package oracle.communications.ordermanagement.monitoring.dms;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds the server's metric sensors by name; a sensor is created on its first update. One
 * instance serves the whole server.
 */
public final class SensorManager {

  private static final SensorManager INSTANCE = new SensorManager();

  private final ConcurrentMap<String, AtomicLong> sensors = new ConcurrentHashMap<String, AtomicLong>();

  private SensorManager() {
  }

  public static SensorManager getInstance() {
    return INSTANCE;
  }

  /**
   * Sets a sensor to the given value.
   */
  public void setValue(String sensorName, long value) {
    getSensor(sensorName).set(value);
  }

  /**
   * Adds one to a sensor.
   */
  public void increment(String sensorName) {
    getSensor(sensorName).incrementAndGet();
  }

  private AtomicLong getSensor(String sensorName) {
    // Reading first means that, once a sensor exists, an update allocates nothing.
    AtomicLong sensor = sensors.get(sensorName);
    if (sensor == null) {
      AtomicLong newSensor = new AtomicLong();
      // If another thread added the name between get and putIfAbsent, its sensor is returned and
      // used. Concurrent first updates therefore share one counter and none is lost.
      sensor = sensors.putIfAbsent(sensorName, newSensor);
      if (sensor == null) {
        sensor = newSensor;
      }
    }
    return sensor;
  }
}
