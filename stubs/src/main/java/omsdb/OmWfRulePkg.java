// Stand-in for the product's database package om_wf_rule_pkg (PL/SQL, which can't be had): the
// members that the program calls, on the embedded database.
package omsdb;

import java.sql.SQLException;

/** om_wf_rule_pkg: the rule and delay tasks of orders, and the system events of their processing (OM_SYSTEM_EVENT). */
public final class OmWfRulePkg {

  private OmWfRulePkg() {
  }

  /** om_wf_rule_pkg.clear_events: the system events of the ids are cleared. */
  @Params({"a_event_seq_ids"})
  public static void clearEvents(Call call) throws SQLException {
    Object[] ids = call.getArray("a_event_seq_ids");
    call.update("UPDATE OM_SYSTEM_EVENT SET CLEARED = 'Y' WHERE ARRAY_CONTAINS(?, EVENT_SEQ_ID)", ids == null ? new Object[0] : ids);
  }
}
