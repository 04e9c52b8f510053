/*
 * Represents the three lifecycle states of an order component, each with an upper-case database
 * form and a lower-case XML form. valueOfDb and valueOfXml turn those forms back into constants.
 * dbValue(String) maps a constant's string form to its database form. All three throw
 * RuntimeException on any other input, including null. toString returns the XML form, which is
 * what dbValue(String) compares against.
 */
package oracle.communications.ordermanagement.orchestration.execution;

public enum OrderComponentState {
  CREATED("CREATED", "created"), STARTED("STARTED", "started"), COMPLETED("COMPLETED", "completed");

  private final String dbValue;
  private final String xmlValue;

  private OrderComponentState(final String dbValue, final String xmlValue) {
    this.dbValue = dbValue;
    this.xmlValue = xmlValue;
  }

  public String dbValue() {
    return dbValue;
  }

  public String xmlValue() {
    return xmlValue;
  }

  public static OrderComponentState valueOfDb(final String dbValue) {
    // Comparison is exact, so a lower-case "created" is rejected here.
    if (CREATED.dbValue.equals(dbValue)) {
      return CREATED;
    } else if (STARTED.dbValue.equals(dbValue)) {
      return STARTED;
    } else if (COMPLETED.dbValue.equals(dbValue)) {
      return COMPLETED;
    } else {
      throw new RuntimeException(
          "Invalid database value:" + dbValue + " for enum " + OrderComponentState.class);
    }
  }

  public static OrderComponentState valueOfXml(final String xmlValue) {
    // A database form such as "CREATED" is rejected here.
    if (CREATED.xmlValue().equals(xmlValue)) {
      return CREATED;
    } else if (STARTED.xmlValue().equals(xmlValue)) {
      return STARTED;
    } else if (COMPLETED.xmlValue().equals(xmlValue)) {
      return COMPLETED;
    } else {
      throw new RuntimeException(
          "Invalid xml value:" + xmlValue + " for enum " + OrderComponentState.class);
    }
  }

  public static String dbValue(final String value) {
    // Because toString returns the XML form, "started" returns "STARTED", while "STARTED" itself
    // throws.
    if (CREATED.toString().equals(value)) {
      return CREATED.dbValue;
    } else if (STARTED.toString().equals(value)) {
      return STARTED.dbValue;
    } else if (COMPLETED.toString().equals(value)) {
      return COMPLETED.dbValue;
    } else {
      throw new RuntimeException(
          "Invalid value:" + value + " for enum " + OrderComponentState.class);
    }
  }

  @Override
  public String toString() {
    return xmlValue();
  }
}
