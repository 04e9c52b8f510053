/*
 * Lists the compensation actions an order component can have pending, each with a readable name
 * returned by getDisplayName.
 */
package oracle.communications.ordermanagement.orchestration.execution;

public enum OrderComponentCompensationAction {

  NONE("None"), PENDING_UNDO("Pending undo"), PENDING_REDO("Pending redo"), PENDING_AMEND("Pending amend");

  private String displayName;

  private OrderComponentCompensationAction(String displayName) {
    this.displayName = displayName;
  }

  public String getDisplayName() {
    return displayName;
  }
}
