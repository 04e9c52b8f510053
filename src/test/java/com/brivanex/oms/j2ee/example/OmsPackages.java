package com.brivanex.oms.j2ee.example;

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
  }

  private static final String[] DEFINITIONS = {
      "CREATE SCHEMA OM_CONST_PKG",
      "CREATE CONSTANT OM_CONST_PKG.PROCESS_TYPE_ORCH VALUE 'ORCHESTRATION'",
      "CREATE SCHEMA OM_CALENDAR_PKG",
      "CREATE ALIAS OM_CALENDAR_PKG.NON_DST_SYSDATE FOR '" + OmsPackages.class.getName() + ".nonDstSysdate'",
      "CREATE SCHEMA OM_JOB_PKG",
      "CREATE ALIAS OM_JOB_PKG.RESUME_JOBS FOR '" + OmsPackages.class.getName() + ".resumeJobs'",
      "CREATE ALIAS OM_JOB_PKG.JOBS_DISABLED_WRAPPER FOR '" + OmsPackages.class.getName() + ".jobsDisabled'",
      "CREATE SCHEMA OM_ORDER_ID_PKG",
      "CREATE ALIAS OM_ORDER_ID_PKG.ADD_PARTITIONING_REALM FOR '" + OmsPackages.class.getName() + ".addPartitioningRealm'",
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
}
