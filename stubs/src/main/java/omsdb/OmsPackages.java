// Stand-in for the product's database packages (PL/SQL), which can't be had: their members as
// aliases of the embedded database that stands in for the product's Oracle database.
package omsdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-ins, as aliases of the embedded database, for the few database package members that the
 * start calls, each doing only the plain work the start needs. The real ones are PL/SQL packages
 * of the product's database schema.
 */
public final class OmsPackages {

  /** Package functions that SQL text names without parentheses. */
  static final List<String> FUNCTIONS_WITHOUT_ARGUMENTS = Arrays.asList("om_calendar_pkg.non_dst_sysdate");

  private static final Map<String, List<String>> PARAMETER_NAMES = new HashMap<String, List<String>>();

  static {
    PARAMETER_NAMES.put("OM_ORDER_ID_PKG.ADD_PARTITIONING_REALM",
        Arrays.asList("a_realm_id", "a_mnemonic", "a_description", "a_realm_type", "a_purge_strategy", "a_enabled"));
    PARAMETER_NAMES.put("OM_ORDER_ID_PKG.ALLOCATE_ORDER_ID_BLOCK", Arrays.asList("a_no_less_than", "a_partitioning_realm_id",
        "a_dbinstance", "a_next_avail_order_id", "a_first_order_id", "a_last_order_id", "a_is_new"));
  }

  private static final String[] DEFINITIONS = {
      "CREATE SCHEMA OM_CONST_PKG",
      "CREATE CONSTANT OM_CONST_PKG.PROCESS_TYPE_ORCH VALUE 'ORCHESTRATION'",
      "CREATE SCHEMA OM_CALENDAR_PKG",
      "CREATE ALIAS OM_CALENDAR_PKG.NON_DST_SYSDATE FOR '" + OmsPackages.class.getName() + ".nonDstSysdate'",
      "CREATE SCHEMA OM_JOB_PKG",
      "CREATE ALIAS OM_JOB_PKG.RESUME_JOBS FOR '" + OmsPackages.class.getName() + ".resumeJobs'",
      "CREATE ALIAS OM_JOB_PKG.JOBS_DISABLED_WRAPPER FOR '" + OmsPackages.class.getName() + ".jobsDisabled'",
      "CREATE SCHEMA OM_NOTIF_PKG",
      "CREATE ALIAS OM_NOTIF_PKG.LOAD_WORKGROUP_NOTIFIES FOR '" + OmsPackages.class.getName() + ".loadWorkgroupNotifies'",
      "CREATE ALIAS OM_NOTIF_PKG.LOAD_USER_NOTIFIES FOR '" + OmsPackages.class.getName() + ".loadUserNotifies'",
      "CREATE SCHEMA OM_ORDER_ID_PKG",
      "CREATE ALIAS OM_ORDER_ID_PKG.ADD_PARTITIONING_REALM FOR '" + OmsPackages.class.getName() + ".addPartitioningRealm'",
      "CREATE ALIAS OM_ORDER_ID_PKG.ALLOCATE_ORDER_ID_BLOCK FOR '" + OmsPackages.class.getName() + ".allocateOrderIdBlock'",
      "CREATE TABLE OM_ORDER_ID_PKG.ORDER_ID_BLOCK (FIRST_ORDER_ID NUMBER(18), LAST_ORDER_ID NUMBER(18), DB_INSTANCE NUMBER(4),"
          + " REALM_ID NUMBER(9), STATUS VARCHAR2(20))",
      "CREATE SCHEMA OM_EVENT_PKG",
      "CREATE ALIAS OM_EVENT_PKG.DELETE_JMS_EVENT FOR '" + OmsPackages.class.getName() + ".deleteJmsEvent'",
      "CREATE SCHEMA OM_WF_API",
      "CREATE ALIAS OM_WF_API.GET_ORDER_STATE_PENDING_EVENTS FOR '" + OmsPackages.class.getName() + ".getOrderStatePendingEvents'",
      "CREATE ALIAS OM_WF_API.DEL_ORDER_STATE_PENDING_EVENT FOR '" + OmsPackages.class.getName() + ".delOrderStatePendingEvent'",
      "CREATE SCHEMA OM_HANDLER_PKG",
      "CREATE ALIAS OM_HANDLER_PKG.CHECK_ORDER_TRANSITIONS FOR '" + OmsPackages.class.getName() + ".checkOrderTransitions'",
      // the functions and constants that plain SQL names
      "CREATE CONSTANT OM_CONST_PKG.NO_ID VALUE -1",
      "CREATE CONSTANT OM_CONST_PKG.NO_DATE VALUE TIMESTAMP '4712-12-31 00:00:00'",
      "CREATE CONSTANT OM_CONST_PKG.NOTIF_DISPATCH_NOTIFY VALUE 1",
      "CREATE CONSTANT OM_CONST_PKG.ORD_STATE_NO_STATE VALUE 0",
      "CREATE CONSTANT OM_CONST_PKG.ORD_STATE_COMPLETED VALUE 7",
      "CREATE ALIAS OM_CONST_PKG.IN_EXECUTION_MODE FOR '" + OmConstPkg.class.getName() + ".inExecutionMode'",
      "CREATE ALIAS OM_HANDLER_PKG.ORDER_ID_HASH FOR '" + OmHandlerPkg.class.getName() + ".orderIdHash'",
      "CREATE ALIAS OM_HANDLER_PKG.GET_GRACE_PERIOD_EXPIRY FOR '" + OmHandlerPkg.class.getName() + ".getGracePeriodExpiry'",
      "CREATE SCHEMA OM_ORDINST_VALUE_PKG",
      "CREATE ALIAS OM_ORDINST_VALUE_PKG.GET_NODE_TEXT_VALUE FOR '" + OmOrdinstValuePkg.class.getName() + ".getNodeTextValue'",
      "CREATE ALIAS OM_ORDINST_VALUE_PKG.GET_NODE_NUMBER_VALUE FOR '" + OmOrdinstValuePkg.class.getName() + ".getNodeNumberValue'",
      "CREATE ALIAS OM_ORDINST_VALUE_PKG.GET_NODE_VALUE_PIPELINED FOR '" + OmOrdinstValuePkg.class.getName() + ".getNodeValuePipelined'",
      "CREATE VIEW OM_ORDINST_VALUE_PKG.NODE_VALUES AS SELECT ORDER_SEQ_ID, ORDER_NODE_ID, ORDER_NODE_INDEX,"
          + " NODE_VALUE_TEXT TEXT_VALUE, NODE_VALUE_NUM NUM_VALUE FROM OM_ORDER_INSTANCE",
      "CREATE ALIAS OM_ORDINST_VALUE_PKG.EXIST_TEXT_VALUE_EQUAL FOR '" + OmOrdinstValuePkg.class.getName() + ".existTextValueEqual'",
      "CREATE ALIAS OM_ORDINST_VALUE_PKG.EXIST_NODE_TEXT_VALUE_LIKE FOR '" + OmOrdinstValuePkg.class.getName() + ".existNodeTextValueLike'",
      "CREATE ALIAS OM_ORDINST_VALUE_PKG.EXIST_TEXT_VALUE_GRE_N_EQUAL FOR '" + OmOrdinstValuePkg.class.getName() + ".existTextValueGreNEqual'",
      "CREATE ALIAS OM_ORDINST_VALUE_PKG.EXIST_TEXT_VALUE_LESS_N_EQUAL FOR '" + OmOrdinstValuePkg.class.getName() + ".existTextValueLessNEqual'",
      "CREATE ALIAS OM_ORDINST_VALUE_PKG.EXIST_NODE_TEXT_VALUE_BETWEEN FOR '" + OmOrdinstValuePkg.class.getName() + ".existNodeTextValueBetween'",
      "CREATE ALIAS OM_ORDINST_VALUE_PKG.EXIST_NUMBER_VALUE_EQUAL FOR '" + OmOrdinstValuePkg.class.getName() + ".existNumberValueEqual'",
      "CREATE ALIAS OM_ORDINST_VALUE_PKG.EXIST_NUMBER_VALUE_LESS_N_EQU FOR '" + OmOrdinstValuePkg.class.getName() + ".existNumberValueLessNEqu'",
      "CREATE ALIAS OM_ORDINST_VALUE_PKG.EXIST_NODE_NUM_VALUE_BETWEEN FOR '" + OmOrdinstValuePkg.class.getName() + ".existNodeNumValueBetween'",
      "CREATE SCHEMA OM_ORDER_NODE_ANCESTRY_PKG",
      "CREATE ALIAS OM_ORDER_NODE_ANCESTRY_PKG.CHECK_COMMON_ANCESTOR FOR '" + OmOrderNodeAncestryPkg.class.getName() + ".checkCommonAncestor'",
      "CREATE AGGREGATE AGGT_BITOR FOR '" + AggtBitor.class.getName() + "'",
      "CREATE ALIAS SYS_CONTEXT FOR '" + OracleFunctions.class.getName() + ".sysContext'",
      "CREATE ALIAS NUMTODSINTERVAL FOR '" + OracleFunctions.class.getName() + ".numtodsinterval'",
      "CREATE ALIAS TO_DSINTERVAL FOR '" + OracleFunctions.class.getName() + ".toDsinterval'",
  };

  private OmsPackages() {
  }

  /**
   * Defines the package members in the database of the given connection, and records the
   * database's time zone (that of this JVM), as the database install does.
   */
  public static void install(Connection connection) throws SQLException {
    try (Statement statement = connection.createStatement()) {
      for (String definition : DEFINITIONS) {
        statement.execute(definition);
      }
    }
    try (PreparedStatement insert = connection.prepareStatement("INSERT INTO OM_PARAMETER (MNEMONIC, VALUE) VALUES (?, ?)")) {
      insert.setString(1, "oms_timezone");
      insert.setString(2, String.valueOf(TimeZone.getDefault().getRawOffset() / 1000));
      insert.executeUpdate();
    }
  }

  static List<String> parameterNames(String procedure) {
    List<String> names = PARAMETER_NAMES.get(procedure);
    return names == null ? Collections.<String>emptyList() : names;
  }

  /** om_calendar_pkg.non_dst_sysdate: the database's current date and time in standard (not daylight saving) time. */
  public static Timestamp nonDstSysdate() {
    ZoneOffset standard = ZoneOffset.ofTotalSeconds(TimeZone.getDefault().getRawOffset() / 1000);
    return Timestamp.valueOf(LocalDateTime.ofInstant(Instant.now(), standard));
  }

  /** om_job_pkg.resume_jobs: the embedded database runs no scheduled database jobs to resume. */
  public static void resumeJobs() {
  }

  /** om_job_pkg.jobs_disabled_wrapper: 0, the database-side task jobs are not disabled. */
  public static int jobsDisabled() {
    return 0;
  }

  /** om_order_id_pkg.add_partitioning_realm: stores the realm under the next id and returns the id. */
  public static long addPartitioningRealm(Connection connection, Long realmId, String mnemonic, String description,
      String realmType, String purgeStrategy, String enabled) throws SQLException {
    try (PreparedStatement insert = connection.prepareStatement(
        "INSERT INTO OM_PARTITIONING_REALM (REALM_ID, MNEMONIC, DESCRIPTION, REALM_TYPE, PURGE_STRATEGY, ENABLED)"
            + " SELECT NVL(MAX(REALM_ID), 0) + 1, ?, ?, ?, ?, ? FROM OM_PARTITIONING_REALM WHERE REALM_ID <> -999")) {
      insert.setString(1, mnemonic);
      insert.setString(2, description);
      insert.setString(3, realmType);
      insert.setString(4, purgeStrategy);
      insert.setString(5, enabled);
      insert.executeUpdate();
    }
    try (PreparedStatement select = connection.prepareStatement(
        "SELECT MAX(REALM_ID) FROM OM_PARTITIONING_REALM WHERE MNEMONIC = ?")) {
      select.setString(1, mnemonic);
      try (ResultSet result = select.executeQuery()) {
        result.next();
        return result.getLong(1);
      }
    }
  }

  /**
   * om_notif_pkg.load_workgroup_notifies: stores the model's workgroup notification roles
   * (notification, workgroup, cartridge) in place of the stored ones and returns them as a cursor.
   */
  public static ResultSet loadWorkgroupNotifies(Connection connection, Object cursor, Object[] notifies) throws SQLException {
    return loadNotifies(connection, "OM_WORKGROUP_NOTIFY", "WORKGROUP_ID", notifies);
  }

  /** om_notif_pkg.load_user_notifies: as load_workgroup_notifies, for the user notification roles. */
  public static ResultSet loadUserNotifies(Connection connection, Object cursor, Object[] notifies) throws SQLException {
    return loadNotifies(connection, "OM_USER_NOTIFY", "USERNAME", notifies);
  }

  private static ResultSet loadNotifies(Connection connection, String table, String column, Object[] notifies)
      throws SQLException {
    // the database calls a function that returns a result set once more to learn its columns
    if (!connection.getMetaData().getURL().startsWith("jdbc:columnlist:")) {
      try (Statement delete = connection.createStatement()) {
        delete.executeUpdate("DELETE FROM " + table);
      }
      try (PreparedStatement insert = connection.prepareStatement(
          "INSERT INTO " + table + " (NOTIFICATION_ID, " + column + ", CARTRIDGE_ID) VALUES (?, ?, ?)")) {
        for (Object notify : notifies == null ? new Object[0] : notifies) {
          Object[] attributes = (Object[]) notify;
          for (int i = 0; i < 3; i++) {
            insert.setObject(i + 1, attributes[i]);
          }
          insert.executeUpdate();
        }
      }
    }
    return connection.createStatement().executeQuery("SELECT NOTIFICATION_ID, " + column + ", CARTRIDGE_ID FROM " + table);
  }

  /** om_event_pkg.delete_jms_event: removes the dispatched event of the order history from om_jms_event. */
  public static void deleteJmsEvent(Connection connection, Long orderId, Long orderHistId, Long eventId) throws SQLException {
    try (PreparedStatement delete = connection.prepareStatement(
        "DELETE FROM OM_JMS_EVENT WHERE ORDER_SEQ_ID = ? AND ORDER_HIST_ID = ? AND EVENT_ID = ?")) {
      delete.setLong(1, orderId);
      delete.setLong(2, orderHistId);
      delete.setLong(3, eventId);
      delete.executeUpdate();
    }
  }

  /**
   * om_wf_api.get_order_state_pending_events: the cursor of the pending order state change events
   * (om_order_state_event_pending rows with no status) in order id and history id order. The
   * embedded database is one member, so the slot range and the high activity orders select no less.
   */
  public static ResultSet getOrderStatePendingEvents(Connection connection, Object cursor, Integer minimumSlot,
      Integer maximumSlot, Integer totalSlots, Object[] highActivityOrders, Object[] orderIdRanges) throws SQLException {
    return connection.createStatement().executeQuery("SELECT ORDER_SEQ_ID, HIST_STATE_SEQ_ID, OLD_STATE_ID, NEW_STATE_ID,"
        + " AUTHOR, TXN_START_DATE, TXN_COMPLETE_DATE FROM OM_ORDER_STATE_EVENT_PENDING WHERE STATUS IS NULL"
        + " ORDER BY ORDER_SEQ_ID, HIST_STATE_SEQ_ID");
  }

  /** om_wf_api.del_order_state_pending_event: removes the order's pending state change event. */
  public static void delOrderStatePendingEvent(Connection connection, Long orderId, Long stateChangeHistId) throws SQLException {
    try (PreparedStatement delete = connection.prepareStatement(
        "DELETE FROM OM_ORDER_STATE_EVENT_PENDING WHERE ORDER_SEQ_ID = ? AND HIST_STATE_SEQ_ID = ?")) {
      delete.setLong(1, orderId);
      delete.setLong(2, stateChangeHistId);
      delete.executeUpdate();
    }
  }

  /**
   * om_handler_pkg.check_order_transitions: the orders whose grace period is over, the candidate
   * orders and their running tasks. The embedded database keeps no task workflow to check, so it
   * answers three empty collections.
   */
  public static ResultSet checkOrderTransitions(Connection connection, Object orders, Object candidateOrders,
      Object taskInstances, Integer minimumSlot, Integer maximumSlot, Integer totalSlots, Object[] highActivityOrders)
      throws SQLException {
    return connection.createStatement().executeQuery("SELECT CAST(ARRAY[] AS BIGINT ARRAY) A_ORDERS,"
        + " CAST(ARRAY[] AS BIGINT ARRAY) A_CANDIDATE_ORDERS, CAST(ARRAY[] AS BIGINT ARRAY) A_TASK_INSTANCES FROM DUAL");
  }

  /** Size of the order id blocks that allocate_order_id_block hands out. */
  private static final long ORDER_ID_BLOCK_SIZE = 10000;

  /**
   * om_order_id_pkg.allocate_order_id_block: a new block of order ids for the realm, the first not
   * below a_no_less_than nor below the ids handed out before; the realm's earlier block is used up.
   * Answers database instance 1, next available id, first and last id of the block, and 1 (new).
   */
  public static ResultSet allocateOrderIdBlock(Connection connection, Long noLessThan, Long realmId, Integer dbInstance,
      Object nextAvailable, Object first, Object last, Object isNew) throws SQLException {
    long firstId = 0;
    if (!connection.getMetaData().getURL().startsWith("jdbc:columnlist:")) {
      try (Statement statement = connection.createStatement();
          ResultSet used = statement.executeQuery("SELECT NVL(MAX(LAST_ORDER_ID), 0) + 1 FROM OM_ORDER_ID_PKG.ORDER_ID_BLOCK")) {
        used.next();
        firstId = Math.max(used.getLong(1), noLessThan == null ? 1 : noLessThan);
      }
      try (PreparedStatement update = connection.prepareStatement(
          "UPDATE OM_ORDER_ID_PKG.ORDER_ID_BLOCK SET STATUS = 'USED' WHERE REALM_ID = ? AND STATUS = 'ACTIVE'")) {
        update.setLong(1, realmId);
        update.executeUpdate();
      }
      try (PreparedStatement insert = connection.prepareStatement(
          "INSERT INTO OM_ORDER_ID_PKG.ORDER_ID_BLOCK VALUES (?, ?, 1, ?, 'ACTIVE')")) {
        insert.setLong(1, firstId);
        insert.setLong(2, firstId + ORDER_ID_BLOCK_SIZE - 1);
        insert.setLong(3, realmId);
        insert.executeUpdate();
      }
    }
    PreparedStatement result = connection.prepareStatement(
        "SELECT 1 A_DBINSTANCE, CAST(? AS BIGINT) A_NEXT_AVAIL_ORDER_ID, CAST(? AS BIGINT) A_FIRST_ORDER_ID,"
            + " CAST(? AS BIGINT) A_LAST_ORDER_ID, 1 A_IS_NEW FROM DUAL");
    result.setLong(1, firstId);
    result.setLong(2, firstId);
    result.setLong(3, firstId + ORDER_ID_BLOCK_SIZE - 1);
    return result.executeQuery();
  }
}
