// Stand-in for the product's database package om_order_id_pkg (PL/SQL, which can't be had): the
// members that the program calls, on the embedded database.
package omsdb;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * om_order_id_pkg: partitioning realms and the blocks of order ids that the database hands out to
 * the servers, kept in OM_ORDER_ID_PKG.ORDER_ID_BLOCK (the block of each realm and database
 * instance in use is ACTIVE); the database's instance number is in OM_ORDER_ID_PKG.DB_INSTANCE.
 */
public final class OmOrderIdPkg {

  /** Size of the order id blocks that allocate_order_id_block hands out. */
  private static final long ORDER_ID_BLOCK_SIZE = 10000;

  private OmOrderIdPkg() {
  }

  /** om_order_id_pkg.add_partitioning_realm: stores the realm under the next id and returns the id. */
  @Params({"a_realm_id", "a_mnemonic", "a_description", "a_realm_type", "a_purge_strategy", "a_enabled"})
  public static void addPartitioningRealm(Call call) throws SQLException {
    call.update("INSERT INTO OM_PARTITIONING_REALM (REALM_ID, MNEMONIC, DESCRIPTION, REALM_TYPE, PURGE_STRATEGY, ENABLED)"
        + " SELECT NVL(MAX(REALM_ID), 0) + 1, ?, ?, ?, ?, ? FROM OM_PARTITIONING_REALM WHERE REALM_ID <> -999",
        call.getString("a_mnemonic"), call.getString("a_description"), call.getString("a_realm_type"),
        call.getString("a_purge_strategy"), call.getString("a_enabled"));
    call.set("a_realm_id", call.value("SELECT MAX(REALM_ID) FROM OM_PARTITIONING_REALM WHERE MNEMONIC = ?",
        call.getString("a_mnemonic")));
  }

  /**
   * om_order_id_pkg.allocate_order_id_block: the block of order ids of the realm for this database
   * instance. A caller on this instance whose next id (a_no_less_than) is still in the realm's
   * active block goes on with it; otherwise that block is used up and a new one is handed out, its
   * first id above every id handed out before and not below a_no_less_than. Answers the instance,
   * the next available id, the block's first and last id, and whether the block is new (1) or not
   * (0).
   */
  @Params({"a_no_less_than", "a_partitioning_realm_id", "a_dbinstance", "a_next_avail_order_id", "a_first_order_id",
      "a_last_order_id", "a_is_new"})
  public static void allocateOrderIdBlock(Call call) throws SQLException {
    long realm = call.getLong("a_partitioning_realm_id");
    long noLessThan = call.getLong("a_no_less_than") == null ? 0 : call.getLong("a_no_less_than");
    Integer callerInstance = call.getInt("a_dbinstance");
    int instance = ((Number) call.value("SELECT INSTANCE_NUMBER FROM OM_ORDER_ID_PKG.DB_INSTANCE")).intValue();
    Long first = null;
    Long last = null;
    try (ResultSet active = call.query("SELECT FIRST_ORDER_ID, LAST_ORDER_ID FROM OM_ORDER_ID_PKG.ORDER_ID_BLOCK"
        + " WHERE REALM_ID = ? AND DB_INSTANCE = ? AND STATUS = 'ACTIVE' FOR UPDATE", realm, instance)) {
      if (active.next()) {
        first = active.getLong(1);
        last = active.getLong(2);
      }
    }
    boolean isNew = first == null || callerInstance == null || callerInstance != instance || noLessThan < first
        || noLessThan > last;
    if (isNew) {
      call.update("UPDATE OM_ORDER_ID_PKG.ORDER_ID_BLOCK SET STATUS = 'USED' WHERE REALM_ID = ? AND DB_INSTANCE = ?"
          + " AND STATUS = 'ACTIVE'", realm, instance);
      first = Math.max(Math.max(noLessThan, 1),
          ((Number) call.value("SELECT NVL(MAX(LAST_ORDER_ID), 0) + 1 FROM OM_ORDER_ID_PKG.ORDER_ID_BLOCK")).longValue());
      last = first + ORDER_ID_BLOCK_SIZE - 1;
      call.update("INSERT INTO OM_ORDER_ID_PKG.ORDER_ID_BLOCK (FIRST_ORDER_ID, LAST_ORDER_ID, DB_INSTANCE, REALM_ID, STATUS)"
          + " VALUES (?, ?, ?, ?, 'ACTIVE')", first, last, instance, realm);
    }
    call.set("a_dbinstance", instance);
    call.set("a_next_avail_order_id", isNew ? first : noLessThan);
    call.set("a_first_order_id", first);
    call.set("a_last_order_id", last);
    call.set("a_is_new", isNew ? 1 : 0);
  }
}
