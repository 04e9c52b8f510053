// Stand-in for the product's Oracle database: the package state of a database session (package
// variables, the JMS events and threads that the packages have queued).
package omsdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The package state of one physical connection of the embedded database, which lasts as long as
 * that connection, as a database session's package state does: package variables by their lower
 * case name ("om_ord_inst_pkg.v_create_nodes1"), and the JMS events and threads queued for
 * om_event_pkg.get_events and om_wf_api.get_jms_threads. The session is found again through a
 * variable of the embedded database's own session.
 */
final class Session {

  private static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<Long, Session>();
  private static final AtomicLong KEYS = new AtomicLong();

  final Map<String, Object> variables = new HashMap<String, Object>();
  final List<Object[]> jmsEvents = new ArrayList<Object[]>();
  final List<Object[]> jmsThreads = new ArrayList<Object[]>();

  static Session of(Connection connection) throws SQLException {
    try (Statement statement = connection.createStatement();
        ResultSet key = statement.executeQuery("SELECT @OMSDB_SESSION")) {
      key.next();
      if (key.getObject(1) != null) {
        return SESSIONS.computeIfAbsent(key.getLong(1), k -> new Session());
      }
    }
    long key = KEYS.incrementAndGet();
    try (PreparedStatement statement = connection.prepareStatement("SET @OMSDB_SESSION = ?")) {
      statement.setLong(1, key);
      statement.executeUpdate();
    }
    return SESSIONS.computeIfAbsent(key, k -> new Session());
  }
}
