package oracle.communications.ordermanagement.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Random numbers for spreading work, such as picking a unit-of-order bucket.
 */
public final class RandomUtils {

  private RandomUtils() {
  }

  /**
   * @param bound the exclusive upper bound; must be positive
   * @return a random int from 0 (inclusive) to bound (exclusive)
   */
  public static int nextInt(final int bound) {
    // ThreadLocalRandom avoids contention between threads. A bound of zero or less throws
    // IllegalArgumentException.
    return ThreadLocalRandom.current().nextInt(bound);
  }
}
