package oracle.communications.ordermanagement.monitoring.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Administration message logging set-up, done once when the server starts.
 */
public final class AdmlFiles {

  private static final Log LOG = LogFactory.getLog(AdmlFiles.class);

  /**
   * Read and written only inside the synchronized initialize, so the class lock guards it.
   */
  private static boolean initialized = false;

  private AdmlFiles() {
  }

  /**
   * Marks administration message logging as set up; later calls do nothing.
   */
  public static synchronized void initialize() {
    if (initialized) {
      return;
    }
    // The flag is set before logging, so the work here runs at most once even if the log call
    // throws.
    initialized = true;
    if (LOG.isInfoEnabled()) {
      LOG.info("Administration message logging initialized");
    }
  }
}
