// Stand-in for the product's database package om_const_pkg (PL/SQL, which can't be had): the
// constants that the program's PL/SQL blocks name, and its function that plain SQL calls, as an
// alias of the embedded database (the constants that plain SQL names are the database's
// constants, defined by OmsPackages).
package omsdb;

/** om_const_pkg: constants, and in_execution_mode. */
public final class OmConstPkg {

  /**
   * om_const_pkg.v_notif_dispatch_event: a notification that is dispatched as an event, the bit of
   * the dispatch type (OM_EVENT_DEF, OM_NOTIFICATION_DEF) that the event dispatcher reads as EVENT.
   */
  public static final int V_NOTIF_DISPATCH_EVENT = 2;

  /** The execution modes (codes of om_order_flow.execution_mode) and the bit of om_task_workgroup.execution_modes that allows each. */
  private static final String MODES = "DARUESVB";
  private static final int[] BITS = {0x01, 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x08};

  private OmConstPkg() {
  }

  /**
   * in_execution_mode: 1 when the workgroup execution modes (a bit set: do and amend do 1, redo 2,
   * undo 4, failed do and failed amend do 8, failed redo 16, failed undo 32) allow the task
   * execution mode (no mode is do), else 0.
   */
  public static int inExecutionMode(String executionMode, Integer executionModes) {
    int mode = MODES.indexOf(executionMode == null || executionMode.isEmpty() ? "D" : executionMode);
    return mode >= 0 && executionModes != null && (executionModes & BITS[mode]) != 0 ? 1 : 0;
  }
}
