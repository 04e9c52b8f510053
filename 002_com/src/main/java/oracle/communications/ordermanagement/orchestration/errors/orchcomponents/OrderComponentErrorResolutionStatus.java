package oracle.communications.ordermanagement.orchestration.errors.orchcomponents;

/**
 * Resolution state of an order component error, as stored in the database.
 */
public enum OrderComponentErrorResolutionStatus {

  /** The error is open. */
  UNRESOLVED,

  /** The error ended because the order component completed. */
  RESOLVED_COMPONENT_COMPLETION,

  /** The error ended because all failed order items of the component were cleared. */
  RESOLVED_OCOIS_CLEARED,

  /** The database held a value this code does not know. */
  UNKNOWN;

  /**
   * Maps a database value to its status; null or an unknown value gives {@link #UNKNOWN}.
   */
  public static OrderComponentErrorResolutionStatus fromDbValue(String dbValue) {
    if (dbValue != null) {
      for (OrderComponentErrorResolutionStatus status : values()) {
        // UNKNOWN is never matched by name; it is only the fallback. The match is exact and
        // case-sensitive, so "unresolved" gives UNKNOWN.
        if (status != UNKNOWN && status.name().equals(dbValue)) {
          return status;
        }
      }
    }
    return UNKNOWN;
  }

  /**
   * The value stored in the database.
   */
  public String dbValue() {
    // The stored value is the constant's name, so renaming a constant changes what is written and
    // read.
    return name();
  }
}
