/*
 * Maps the single CREATED state between its database spelling and its XML spelling. Each converter
 * accepts only the exact spelling it expects and throws RuntimeException for anything else, null
 * included.
 */
package oracle.communications.ordermanagement.orchestration.execution;

public enum OrderItemState {
	  CREATED("CREATED", "created");

	  private final String dbValue;
	  private final String xmlValue;

	  OrderItemState(String db, String xml) {
	    this.dbValue = db;
	    this.xmlValue = xml;
	  }

	  public String dbValue() {
	    return dbValue;
	  }

	  public String xmlValue() {
	    return xmlValue;
	  }

	  public static OrderItemState valueOfDb(String dbValue) {
	    if(CREATED.dbValue.equals(dbValue)) {
	      return CREATED;
	    }
	    else {
	      throw new RuntimeException("Invalid database value:" + dbValue + " for enum " + OrderItemState.class);
	    }
	  }
	  public static OrderItemState valueOfXml(String xmlValue) {
	    if(CREATED.xmlValue().equals(xmlValue)) {
	      return CREATED;
	    }
	    else {
	      throw new RuntimeException("Invalid xml value:" + xmlValue + " for enum " + OrderItemState.class);
	    }
	  }

	  /**
	   * Compares with toString, which returns the XML spelling, so "created" yields "CREATED",
	   * while the constant name "CREATED" throws.
	   */
	  public static String dbValue(String value) {
	    if(CREATED.toString().equals(value)) {
	      return CREATED.dbValue;
	    }
	    else {
	      throw new RuntimeException("Invalid value:" + value + " for enum " + OrderItemState.class);
	    }
	  }

	  /**
	   * Returns the lower-case XML spelling rather than the constant name, which name() still
	   * gives.
	   */
	  public String toString() {
	    return xmlValue();
	  }
	}
