package omsdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivanex.oms.handler.transition.JMSEventSQLData;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collections;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The PL/SQL calls of the database stand-in, through OracleModeDataSource over an embedded
 * database. This class is also the database package om_block_test whose members the blocks call.
 */
public class OmBlockTest {

  private static JdbcConnectionPool pool;
  private static OracleModeDataSource dataSource;
  private static ResultSet lastCursor;

  @BeforeClass
  public static void createDatabase() throws SQLException {
    pool = JdbcConnectionPool.create("jdbc:h2:mem:omblocktest;MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", "");
    try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
      statement.execute("CREATE TABLE ITEMS (OWNER VARCHAR2(20), ITEM NUMBER(18))");
    }
    dataSource = new OracleModeDataSource(pool);
  }

  @AfterClass
  public static void dropDatabase() {
    pool.dispose();
  }

  /** om_block_test.add_items: stores the items of package variable v_items, queues an event for each. */
  @Params({"a_owner", "a_count"})
  public static void addItems(Call call) throws SQLException {
    Object[] items = (Object[]) call.variable("om_block_test.v_items");
    for (Object item : items) {
      call.update("INSERT INTO ITEMS (OWNER, ITEM) VALUES (?, ?)", call.getString("a_owner"), item);
      call.addJmsEvent(item, 0L, "T", 1L, 2L, "D", 0L, 0L, 0L, null, 3L);
    }
    call.set("a_count", items.length);
  }

  /** om_block_test.find_items: the owner's items as a cursor, and the IN OUT total raised by their count. */
  @Params({"a_owner", "a_cursor", "a_total"})
  public static void findItems(Call call) throws SQLException {
    lastCursor = call.query("SELECT ITEM FROM ITEMS WHERE OWNER = ? ORDER BY ITEM", call.getString("a_owner"));
    call.set("a_cursor", lastCursor);
    if (call.getInt("a_total") != null) {
      call.set("a_total", call.getInt("a_total")
          + ((Number) call.value("SELECT COUNT(*) FROM ITEMS WHERE OWNER = ?", call.getString("a_owner"))).intValue());
    }
  }

  /** om_block_test.fail_order: the order is not found. */
  @Params({"a_order_seq_id"})
  public static void failOrder(Call call) throws SQLException {
    throw call.error(-20012, "Order " + call.getLong("a_order_seq_id") + " not found");
  }

  @Test
  public void aBlockOfSeveralStatementsSharesPackageVariablesAndHandsBackTheEventsItQueued() throws SQLException {
    try (Connection connection = dataSource.getConnection()) {
      CallableStatement statement = connection.prepareCall("begin om_block_test.v_items := ?;"
          + " om_block_test.add_items(a_count => ?, a_owner => 'ann'); ? := om_event_pkg.get_events; end;");
      statement.setArray(1, connection.unwrap(OracleConnection.class).createARRAY("OM_T_NUMBERS", new Long[] {7L, 8L}));
      statement.registerOutParameter(2, Types.INTEGER);
      statement.registerOutParameter(3, Types.ARRAY, "OM_T_JMS_EVENTS");
      statement.execute();

      assertEquals(2, statement.getInt(2));
      Object[] events = (Object[]) statement.getArray(3).getArray(
          Collections.<String, Class<?>>singletonMap("OM_T_JMS_EVENT", JMSEventSQLData.class));
      assertEquals(2, events.length);
      assertEquals(8L, ((JMSEventSQLData) events[1]).getEventID());
      assertEquals(3L, ((JMSEventSQLData) events[1]).getCartridgeID());
      // the queue was emptied by get_events
      CallableStatement again = connection.prepareCall("{? = call om_event_pkg.get_events}");
      again.registerOutParameter(1, Types.ARRAY, "OM_T_JMS_EVENTS");
      again.execute();
      assertEquals(0, ((Object[]) again.getArray(1).getArray()).length);
    }
  }

  @Test
  public void namedParametersReachTheMemberAndACursorComesBackBesideScalars() throws SQLException {
    try (Connection connection = dataSource.getConnection()) {
      connection.createStatement().execute("INSERT INTO ITEMS VALUES ('bob', 5)");
      connection.createStatement().execute("INSERT INTO ITEMS VALUES ('bob', 4)");
      CallableStatement statement = connection.prepareCall("{call om_block_test.find_items(?, ?, ?)}");
      statement.registerOutParameter("a_cursor", OracleTypes.CURSOR);
      statement.setInt("a_total", 10);
      statement.registerOutParameter("a_total", Types.INTEGER);
      statement.setString("a_owner", "bob");
      statement.execute();

      assertEquals(12, statement.getInt("a_total"));
      ResultSet items = (ResultSet) statement.getObject(2);
      assertTrue(items.next());
      assertEquals(4, items.getInt(1));
      assertTrue(items.next());
      assertEquals(5, items.getInt(1));
    }
  }

  @Test
  public void anApplicationErrorKeepsItsCodeThroughAHandlerThatReraisesAndUndoesTheBlock() throws SQLException {
    try (Connection connection = dataSource.getConnection()) {
      CallableStatement statement = connection.prepareCall("declare x om_const_pkg.genericcur; begin"
          + " om_block_test.v_items := ?; om_block_test.add_items(?, ?); om_block_test.find_items(?, x); ? := x;"
          + " om_block_test.fail_order(?); exception when others then if x%isopen then close x; end if; raise; end;");
      statement.setObject(1, new Object[] {1L});
      statement.setString(2, "cyd");
      statement.registerOutParameter(3, Types.INTEGER);
      statement.setString(4, "cyd");
      statement.registerOutParameter(5, -10);
      statement.setLong(6, 42L);
      try {
        statement.execute();
        fail("the member's error is raised");
      } catch (SQLException e) {
        assertEquals(20012, e.getErrorCode());
        assertTrue(e.getMessage(), e.getMessage().startsWith("ORA-20012: Order 42 not found"));
      }
      assertTrue("the handler closed the cursor", lastCursor.isClosed());
      ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM ITEMS WHERE OWNER = 'cyd'");
      rows.next();
      assertEquals("the block's insert is undone", 0, rows.getInt(1));
    }
  }

  @Test
  public void aMissingMemberFailsWhenTheBlockRunsAndAnUnsupportedFormWhenItIsPrepared() throws SQLException {
    try (Connection connection = dataSource.getConnection()) {
      CallableStatement statement = connection.prepareCall("begin om_block_test.no_such_member(?); end;");
      statement.setLong(1, 1L);
      try {
        statement.execute();
        fail("no such member");
      } catch (SQLException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("om_block_test.no_such_member"));
      }
      try {
        connection.prepareCall("begin loop om_block_test.add_items(?, ?); end loop; end;");
        fail("loops are not supported");
      } catch (SQLException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("at \"loop"));
      }
    }
  }
}
