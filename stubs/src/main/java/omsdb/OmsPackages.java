// Stand-in for the product's database packages (PL/SQL), which can't be had: the installer of
// their stand-ins (package classes in omsdb, aliases and tables of the embedded database) and the
// database's collection types.
package omsdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Installs the stand-ins of the database packages in the embedded database: a schema per
 * package, the aliases of the functions that plain SQL calls and the package constants it names,
 * and the tables the members keep their own state in. The members that PL/SQL blocks call are
 * methods of the package classes of omsdb (OmHandlerPkg for om_handler_pkg, ...), found when a
 * block runs; {@link Call} tells how they are written.
 */
public final class OmsPackages {

  /** Package functions that SQL text names without parentheses. */
  static final List<String> FUNCTIONS_WITHOUT_ARGUMENTS = Arrays.asList("om_calendar_pkg.non_dst_sysdate");

  /**
   * The collection types of the database that members return, with the type of their elements:
   * NUMBER (read as BigDecimal), VARCHAR2, TIMESTAMP, an object type (read as STRUCT, or as the
   * SQLData class that the caller's type map gives it) or a collection type of this map (read as
   * ARRAY).
   */
  static final Map<String, String> COLLECTION_TYPES = new HashMap<String, String>();

  static {
    for (String numbers : new String[] {"OM_T_NUMBERS", "OM_T_OM_LONGS", "OM_T_OM_INTEGERS", "OM_T_ORDER_IDS",
        "OM_T_NODE_IDS", "OM_T_NOTIFICATION_IDS", "OM_T_SYSTEM_EVENT_SEQ_IDS"}) {
      COLLECTION_TYPES.put(numbers, "NUMBER");
    }
    COLLECTION_TYPES.put("OM_T_OM_TEXTVALS", "VARCHAR2");
    COLLECTION_TYPES.put("OM_T_OM_TYPES", "VARCHAR2");
    COLLECTION_TYPES.put("OM_T_OM_TIMESTAMPS", "TIMESTAMP");
    String[][] objects = {{"OM_T_JMS_EVENTS", "OM_T_JMS_EVENT"}, {"OM_T_JMS_THREADS", "OM_T_JMS_THREAD"},
        {"OM_T_CREATE_NODES1", "OM_T_CREATE_NODE1"}, {"OM_T_UPDATE_NODES", "OM_T_UPDATE_NODE"},
        {"OM_T_DELETE_NODES", "OM_T_DELETE_NODE"}, {"OM_T_ORDERS_TO_TRANSITION", "OM_T_ORDER_TO_TRANSITION"},
        {"OM_T_TASK_INSTANCES", "OM_T_TASK_INSTANCE"}, {"OM_T_ORCH_PROCESSES", "OM_T_ORCH_PROCESS"},
        {"OM_T_ORCH_COMP_CREATE_INFOS", "OM_T_ORCH_COMP_CREATE_INFO"},
        {"OM_T_ORCH_ITEM_CREATE_INFOS", "OM_T_ORCH_ITEM_CREATE_INFO"}, {"OM_T_ITEM_DEPENDENCIES", "OM_T_ITEM_DEPENDENCY"},
        {"OM_T_ORCH_DECOMP_STAGES", "OM_T_ORCH_DECOMP_STAGE"}, {"OM_T_ORCH_DEPEND_DATES", "OM_T_ORCH_DEPEND_DATE"},
        {"OM_T_ORCH_DEPEND_DURATIONS", "OM_T_ORCH_DEPEND_DURATION"},
        {"OM_T_COMPLETION_DEPENDENCIES", "OM_T_COMPLETION_DEPENDENCY"},
        {"OM_T_COMPLDEP_ITEM_DETAILS", "OM_T_COMPLDEP_ITEM_DETAIL"},
        {"OM_T_START_READY_COMPONENTS", "OM_T_START_READY_COMPONENT"},
        {"OM_T_ORDER_JEOPARDY_TIMERS", "OM_T_ORDER_JEOPARDY_TIMER"},
        {"OM_T_ORDER_JEOPARDY_CHECKS", "OM_T_ORDER_JEOPARDY_CHECK"},
        {"OM_T_JEOPARDY_NOTIF_EVENTS", "OM_T_JEOPARDY_NOTIF_EVENT"},
        {"OM_T_JEOPARDY_TIMER_EVENTS", "OM_T_JEOPARDY_TIMER_EVENT"},
        {"OM_T_NOTIFICATION_ORDER_NODES", "OM_T_NOTIFICATION_ORDER_NODE"},
        {"OM_T_USER_NOTIFIES", "OM_T_USER_NOTIFY"}, {"OM_T_WORKGROUP_NOTIFIES", "OM_T_WORKGROUP_NOTIFY"},
        {"OM_T_REGIONAL_HOLIDAYS", "OM_T_REGIONAL_HOLIDAY"}, {"OM_T_SCHEDULE_EXCEPTIONS", "OM_T_SCHEDULE_EXCEPTION"},
        {"OM_T_WORKWEEK_SHIFTS", "OM_T_WORKWEEK_SHIFT"}, {"OM_T_ORDER_VALUES_RESP", "OM_T_ORDER_VALUES"},
        {"OM_T_ORDER_VALUES", "OM_T_ORDER_VALUE"},
        {"OM_T_ORDER_VALUES_REQ", "OM_T_ORDER_VALUES_ROW_REQ"}, {"OM_T_ORCH_COMP_ERR_TBL", "OM_T_ORCH_COMP_ERR"},
        {"OM_T_ORCH_COMP_ERR_CHANGE_TBL", "OM_T_ORCH_COMP_ERR_CHANGE"},
        {"OM_T_ORCH_COMP_ERR_EVENT_TBL", "OM_T_ORCH_COMP_ERR_EVENT"},
        {"OM_T_ORCH_COMP_ERR_ITEM_TBL", "OM_T_ORCH_COMP_ERR_ITEM"}};
    for (String[] collection : objects) {
      COLLECTION_TYPES.put(collection[0], collection[1]);
    }
  }

  private static final String[] DEFINITIONS = {
      "CREATE SCHEMA OM_CONST_PKG",
      "CREATE CONSTANT OM_CONST_PKG.PROCESS_TYPE_ORCH VALUE 'ORCHESTRATION'",
      "CREATE SCHEMA OM_CALENDAR_PKG",
      "CREATE ALIAS OM_CALENDAR_PKG.NON_DST_SYSDATE FOR '" + OmCalendarPkg.class.getName() + ".nonDstSysdate'",
      "CREATE SCHEMA OM_JOB_PKG",
      "CREATE TABLE OM_JOB_PKG.JOBS (DISABLED NUMBER(1))",
      "CREATE SCHEMA OM_NOTIF_PKG",
      "CREATE SCHEMA OM_ORDER_ID_PKG",
      "CREATE TABLE OM_ORDER_ID_PKG.DB_INSTANCE (INSTANCE_NUMBER NUMBER(4))",
      "CREATE TABLE OM_ORDER_ID_PKG.ORDER_ID_BLOCK (FIRST_ORDER_ID NUMBER(18), LAST_ORDER_ID NUMBER(18), DB_INSTANCE NUMBER(4),"
          + " REALM_ID NUMBER(9), STATUS VARCHAR2(20))",
      "CREATE SCHEMA OM_EVENT_PKG",
      "CREATE SEQUENCE OM_EVENT_PKG.JMS_EVENT_SEQ",
      "CREATE SCHEMA OM_WF_API",
      "CREATE SCHEMA OM_HANDLER_PKG",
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
      "CREATE ALIAS OM_ORDINST_VALUE_PKG.EXIST_NUMBER_VALUE_GRE_N_EQU FOR '" + OmOrdinstValuePkg.class.getName() + ".existNumberValueGreNEqu'",
      "CREATE ALIAS OM_ORDINST_VALUE_PKG.EXIST_NODE_NUM_VALUE_BETWEEN FOR '" + OmOrdinstValuePkg.class.getName() + ".existNodeNumValueBetween'",
      "CREATE SCHEMA OM_ORDER_NODE_ANCESTRY_PKG",
      "CREATE ALIAS OM_ORDER_NODE_ANCESTRY_PKG.CHECK_COMMON_ANCESTOR FOR '" + OmOrderNodeAncestryPkg.class.getName() + ".checkCommonAncestor'",
      "CREATE AGGREGATE AGGT_BITOR FOR '" + AggtBitor.class.getName() + "'",
      "CREATE ALIAS SYS_CONTEXT FOR '" + OracleFunctions.class.getName() + ".sysContext'",
      "CREATE ALIAS NUMTODSINTERVAL FOR '" + OracleFunctions.class.getName() + ".numtodsinterval'",
      "CREATE ALIAS TO_DSINTERVAL FOR '" + OracleFunctions.class.getName() + ".toDsinterval'",
      // remarks and their attachments
      "CREATE SCHEMA OM_REM_ATTACH_PKG",
      "CREATE SEQUENCE OM_REM_ATTACH_PKG.IDS",
      "CREATE TABLE OM_REM_ATTACH_PKG.REMARK (REMARK_ID NUMBER(18) PRIMARY KEY, ORDER_SEQ_ID NUMBER(18), HIST_SEQ_ID NUMBER(18),"
          + " AUTHOR VARCHAR2(255), REMARK_DATE TIMESTAMP, REMARK VARCHAR2(4000), STATE_ID NUMBER(9), TASK_ID NUMBER(9), TASK_TYPE VARCHAR2(10))",
      "CREATE TABLE OM_REM_ATTACH_PKG.ATTACHMENT (ATTACHMENT_ID NUMBER(18) PRIMARY KEY, ORDER_SEQ_ID NUMBER(18), REMARK_ID NUMBER(18),"
          + " FILE_NAME VARCHAR2(4000), CONTENT BLOB)",
      // the tables of the notification, jeopardy, compensation, orchestration, rule and automation members
      "CREATE SEQUENCE OM_NOTIF_PKG.NOTIFICATION_HIST_SEQ",
      "CREATE TABLE OM_NOTIF_PKG.NOTIFICATION_ACTION (NOTIFICATION_ID NUMBER(9), NOTIFICATION_HIST_SEQ_ID NUMBER(18),"
          + " ORDER_SEQ_ID NUMBER(18), ACTION VARCHAR2(50), TIMESTAMP TIMESTAMP, AUTHOR VARCHAR2(255), MESSAGE VARCHAR2(4000))",
      "CREATE SCHEMA IF NOT EXISTS OM_ORDER_JEOPARDY_PKG",
      "CREATE TABLE OM_ORDER_JEOPARDY_PKG.TIMER (ORDER_SEQ_ID NUMBER(18), TIMER_MNEMONIC VARCHAR2(255), NOTIFICATION_ID NUMBER(9),"
          + " TIMER_START TIMESTAMP, JEOPARDY_DATE TIMESTAMP, POSTPONE_TOTAL NUMBER(18), POSTPONE_COUNT NUMBER(9),"
          + " PAUSE_START TIMESTAMP, PAUSE_TOTAL NUMBER(18), DISPATCHED CHAR(1), FROM_STATES VARCHAR2(100),"
          + " TO_STATES VARCHAR2(100), EXCLUDED_STATES VARCHAR2(100))",
      "CREATE SCHEMA IF NOT EXISTS OM_COMPENSATION_API_PKG",
      "CREATE TABLE OM_COMPENSATION_API_PKG.COMPENSATION (COMPENSATION_ID NUMBER(18), ORDER_SEQ_ID NUMBER(18),"
          + " COMPENSATION_TYPE CHAR(1), SUBMIT_DATE TIMESTAMP, START_DATE VARCHAR2(30), COMPLETION_DATE VARCHAR2(30),"
          + " AMENDMENT_ORDER_SEQ_ID NUMBER(18), SKIPPED_AMENDING CHAR(1), VERSION NUMBER(18), HIST_SEQ_ID NUMBER(18),"
          + " AUTHOR VARCHAR2(255))",
      "CREATE TABLE OM_COMPENSATION_API_PKG.FALLOUT_NODE_INSTANCE (ORDER_SEQ_ID NUMBER(18), ORDER_NODE_INDEX NUMBER(18),"
          + " HIST_SEQ_ID NUMBER(18), NODE_VALUE_NUM NUMBER, NODE_VALUE_TEXT VARCHAR2(4000), FALLOUT_ID NUMBER(9))",
      "CREATE TABLE OM_COMPENSATION_API_PKG.PLAN (COMPENSATION_ID NUMBER(18), ORDER_SEQ_ID NUMBER(18), HIST_SEQ_ID NUMBER(18),"
          + " TASK_ID NUMBER(9), TASK_TYPE VARCHAR2(10), PROCESS_ID NUMBER(9), PROCESS_POSITION_ID NUMBER(9), USERNAME VARCHAR2(255),"
          + " EXECUTION_MODE VARCHAR2(10), FALLOUT_TASK CHAR(1), COMP_HIST_SEQ_ID NUMBER(18), STATE_ID NUMBER(1))",
      "CREATE SCHEMA IF NOT EXISTS OM_ORCHESTRATION_PKG",
      "CREATE TABLE OM_ORCHESTRATION_PKG.COMPONENT_ERROR_CHANGE (ORDER_SEQ_ID NUMBER(18), COMPONENT_NODE_INDEX NUMBER(18),"
          + " CHANGE_TS TIMESTAMP, RESOLUTION_STATUS VARCHAR2(50), ACKNOWLEDGED CHAR(1), ACKNOWLEDGED_BY_SYSTEM CHAR(1),"
          + " PROMISED_FIX_TS TIMESTAMP, PROMISE_ISSUER VARCHAR2(255))",
      "CREATE SCHEMA IF NOT EXISTS OM_WF_RULE_PKG",
      "CREATE SEQUENCE OM_WF_RULE_PKG.SYSTEM_EVENT_SEQ",
      "CREATE TABLE OM_WF_RULE_PKG.TASK_RULE (TASK_ID NUMBER(9), TASK_TYPE VARCHAR2(10), ORDER_NODE_ID NUMBER(9), OPERATOR VARCHAR2(2),"
          + " VALUE VARCHAR2(4000), DELAY_SECONDS NUMBER(9), CARTRIDGE_ID NUMBER(9))",
      "CREATE SCHEMA IF NOT EXISTS OM_AUTOMATION_PKG",
      "CREATE SEQUENCE OM_AUTOMATION_PKG.AUTOMATION_SEQ",
      "CREATE TABLE OM_AUTOMATION_PKG.CORRELATION (CORRELATION_ID VARCHAR2(4000), AUTOMATION_ID NUMBER(18), CTX_TYPE NUMBER(2),"
          + " ORDER_SEQ_ID NUMBER(18))",
  };

  private OmsPackages() {
  }

  /**
   * Defines the package stand-ins in the database of the given connection, and records the
   * database's settings as the database install does: its time zone (that of this JVM), its
   * instance number (1, a database of one instance) and its jobs, which run (not disabled).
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
    try (PreparedStatement insert = connection.prepareStatement("INSERT INTO OM_ORDER_ID_PKG.DB_INSTANCE VALUES (?)")) {
      insert.setInt(1, 1);
      insert.executeUpdate();
    }
    try (PreparedStatement insert = connection.prepareStatement("INSERT INTO OM_JOB_PKG.JOBS VALUES (?)")) {
      insert.setInt(1, 0);
      insert.executeUpdate();
    }
  }
}
