// Stand-in for the product's Oracle database: one call of a PL/SQL package member, as the member
// (a Java method of the package's class in omsdb) sees it.
package omsdb;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One call of a package member from a PL/SQL block that the program sends (see {@link Block}).
 *
 * <p>How members are written: each database package has a class in omsdb named from it in camel
 * case (om_handler_pkg: OmHandlerPkg, om_wf_api: OmWfApi), whose top comment says what it stands
 * in for. A member is a public static method of that class named in camel case from the member
 * (create_order: createOrder, sql_order_transition_2: sqlOrderTransition2) that takes one
 * argument, this call, and returns the value of a function (void for a procedure). It is looked
 * up by reflection when a block that calls it runs; a block calling a member that is not there
 * fails then, with an SQLException that names it. The member declares its parameter names once,
 * in order, with {@link Params}: positional arguments take the names by position, "name => ?"
 * arguments and JDBC named parameters (setLong("a_realm_id", ...)) by name. Package constants are
 * public static final fields of the class, named in upper case (om_wf_api.v8: OmWfApi.V8).
 * Functions that plain SQL calls are H2 aliases, defined by {@link OmsPackages#install}; a
 * function or constant that a block names and no class holds is taken from the embedded database
 * (its aliases and constants).
 *
 * <p>A member reads its arguments by parameter name (null when the argument is missing or bound
 * to null; collections and objects arrive as Object[] of plain values, an object's attributes in
 * its type's order), sets its out parameters by name (IN OUT parameters are read and set under the
 * same name), works on the embedded database through {@link #connection()} (H2 SQL in Oracle
 * mode, with {@link #query}, {@link #value} and {@link #update} for the common cases), and raises
 * application errors with {@link #error}. The values it sets are read back as the caller
 * registered them: a ResultSet for a cursor, an Object[] or List for a collection (the registered
 * collection type, which {@link OmsPackages#COLLECTION_TYPES} must know; an element of an object
 * type given as its Object[] attributes, of a collection type as its Object[] elements), an Object[] of attributes for an object type. The package state of the database session (package variables,
 * the queue of JMS events and threads) lasts as long as the physical connection. The block runs as
 * one statement: an error that leaves it undoes its changes. An example:
 *
 * <pre>
 * &#64;Params({"a_order_seq_id", "a_order_hist_seq_id", "a_event_id"})
 * public static void deleteJmsEvent(Call call) throws SQLException {
 *   call.update("DELETE FROM OM_JMS_EVENT WHERE ORDER_SEQ_ID = ? AND ORDER_HIST_ID = ? AND EVENT_ID = ?",
 *       call.getLong("a_order_seq_id"), call.getLong("a_order_hist_seq_id"), call.getLong("a_event_id"));
 * }
 * </pre>
 */
public final class Call {

  private static final Map<String, Optional<Method>> MEMBERS = new ConcurrentHashMap<String, Optional<Method>>();

  private final Block.Frame frame;
  private final String member;
  private final List<String> parameters;
  private final List<Block.Expression> arguments;
  private final List<Object> values;

  Call(Block.Frame frame, String member, List<String> parameters, List<Block.Expression> arguments, List<Object> values) {
    this.frame = frame;
    this.member = member;
    this.parameters = parameters;
    this.arguments = arguments;
    this.values = values;
  }

  /** The embedded database's own connection, on which the block runs. */
  public Connection connection() {
    return frame.connection;
  }

  /** The member called, as the block names it in lower case ("om_handler_pkg.create_order"). */
  public String member() {
    return member;
  }

  /** The argument of the parameter, null when it is not given or is null. */
  public Object getObject(String parameter) throws SQLException {
    int index = index(parameter);
    return index < 0 ? null : values.get(index);
  }

  public Long getLong(String parameter) throws SQLException {
    Object value = getObject(parameter);
    // A string that is not a whole number (such as "1.5") throws NumberFormatException here rather
    // than an SQLException, unlike the database, which converts such a string to a number.
    return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
  }

  public Integer getInt(String parameter) throws SQLException {
    Long value = getLong(parameter);
    return value == null ? null : value.intValue();
  }

  public String getString(String parameter) throws SQLException {
    Object value = getObject(parameter);
    return value == null ? null : value.toString();
  }

  public Timestamp getTimestamp(String parameter) throws SQLException {
    Object value = getObject(parameter);
    if (value == null || value instanceof Timestamp) {
      return (Timestamp) value;
    }
    if (value instanceof java.util.Date) {
      return new Timestamp(((java.util.Date) value).getTime());
    }
    if (value instanceof LocalDateTime) {
      return Timestamp.valueOf((LocalDateTime) value);
    }
    throw new SQLException("ORA-06502: " + member + " parameter " + parameter + " is no date: " + value, null, 6502);
  }

  /** A collection (its elements) or an object (its attributes), as plain values. */
  public Object[] getArray(String parameter) throws SQLException {
    Object value = getObject(parameter);
    if (value == null || value instanceof Object[]) {
      return (Object[]) value;
    }
    if (value instanceof List) {
      return ((List<?>) value).toArray();
    }
    throw new SQLException("ORA-06502: " + member + " parameter " + parameter + " is no collection: " + value, null, 6502);
  }

  /** Sets the out (or IN OUT) parameter. */
  public void set(String parameter, Object value) throws SQLException {
    int index = index(parameter);
    if (index >= 0) {
      frame.assign(arguments.get(index), value);
      values.set(index, value);
    }
  }

  /** A package variable of the session ("om_ord_inst_pkg.v_create_nodes1"), null when not set. */
  public Object variable(String name) throws SQLException {
    return frame.session().variables.get(name.toLowerCase(Locale.ROOT));
  }

  public void setVariable(String name, Object value) throws SQLException {
    frame.session().variables.put(name.toLowerCase(Locale.ROOT), value);
  }

  /**
   * Queues a JMS event for om_event_pkg.get_events, its attributes in the order of OM_T_JMS_EVENT
   * (JMSEventSQLData): event id, poller id, event type, order id, order history id, execution
   * mode, notification id, notification history id, event definition id, timestamp, cartridge id.
   */
  public void addJmsEvent(Object... attributes) throws SQLException {
    frame.session().jmsEvents.add(attributes);
  }

  /**
   * Queues a JMS thread for om_wf_api.get_jms_threads, its attributes in the order of
   * OM_T_JMS_THREAD (JMSThreadSQLData): thread id, order id, order history id, task id, task
   * type, behavior id, timestamp, cartridge id.
   */
  public void addJmsThread(Object... attributes) throws SQLException {
    frame.session().jmsThreads.add(attributes);
  }

  /** The queued JMS events, which leave the queue. */
  public List<Object[]> takeJmsEvents() throws SQLException {
    List<Object[]> events = new ArrayList<Object[]>(frame.session().jmsEvents);
    frame.session().jmsEvents.clear();
    return events;
  }

  /** The queued JMS threads, which leave the queue. */
  public List<Object[]> takeJmsThreads() throws SQLException {
    List<Object[]> threads = new ArrayList<Object[]>(frame.session().jmsThreads);
    frame.session().jmsThreads.clear();
    return threads;
  }

  /**
   * An application error as the database raises it (raise_application_error): its error code is
   * the code (20000 to 20999, given with or without its sign), its message "ORA-200nn: message".
   */
  public SQLException error(int code, String message) {
    // No range check here: any code becomes ORA-nnnnn, and a positive code is taken as its
    // negative, where raise_application_error itself fails with an error of its own for a number
    // outside -20000 to -20999.
    return new SQLException(String.format("ORA-%05d: %s", Math.abs(code), message), null, Math.abs(code));
  }

  /** The rows of a query on the embedded database, open for a cursor out parameter. */
  public ResultSet query(String sql, Object... parameters) throws SQLException {
    PreparedStatement statement = prepare(sql, parameters);
    statement.closeOnCompletion();
    return statement.executeQuery();
  }

  /** The first column of the first row of a query, null when there is no row. */
  public Object value(String sql, Object... parameters) throws SQLException {
    try (PreparedStatement statement = prepare(sql, parameters); ResultSet result = statement.executeQuery()) {
      return result.next() ? result.getObject(1) : null;
    }
  }

  /** Runs an insert, update or delete; returns the number of rows it changed. */
  public int update(String sql, Object... parameters) throws SQLException {
    try (PreparedStatement statement = prepare(sql, parameters)) {
      int count = statement.executeUpdate();
      frame.updateCount += count;
      return count;
    }
  }

  private PreparedStatement prepare(String sql, Object... parameters) throws SQLException {
    PreparedStatement statement = frame.connection.prepareStatement(sql);
    for (int i = 0; i < parameters.length; i++) {
      statement.setObject(i + 1, parameters[i]);
    }
    return statement;
  }

  /** The position of the parameter's argument, -1 when the member declares it but it is not given. */
  private int index(String parameter) throws SQLException {
    String name = parameter.toLowerCase(Locale.ROOT);
    int index = parameters.indexOf(name);
    Method method = member(member);
    Params declared = method == null ? null : method.getAnnotation(Params.class);
    if (index < 0 && (declared == null || !Arrays.asList(declared.value()).contains(name))) {
      throw new SQLException("ORA-06550: " + member + " has no parameter " + parameter, null, 6550);
    }
    return index;
  }

  // ---------------------------------------------------------------- finding members

  /** The member method that the name (package.member) calls, or null. */
  static Method member(String name) {
    return MEMBERS.computeIfAbsent(name, key -> {
      int dot = key.lastIndexOf('.');
      Class<?> type = dot < 0 ? null : packageClass(key.substring(0, dot));
      if (type != null) {
        String method = camel(key.substring(dot + 1), false);
        for (Method candidate : type.getMethods()) {
          if (candidate.getName().equals(method) && Modifier.isStatic(candidate.getModifiers())
              && Arrays.equals(candidate.getParameterTypes(), new Class<?>[] {Call.class})) {
            return Optional.of(candidate);
          }
        }
      }
      return Optional.empty();
    }).orElse(null);
  }

  /** The class that stands in for the database package, or null. */
  static Class<?> packageClass(String name) {
    try {
      return Class.forName(Call.class.getPackage().getName() + "." + camel(name, true));
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  /** The method a member name calls: om_handler_pkg.create_order, omsdb.OmHandlerPkg.createOrder(Call). */
  static String describe(String name) {
    int dot = name.lastIndexOf('.');
    return Call.class.getPackage().getName() + "." + camel(name.substring(0, Math.max(dot, 0)), true) + "."
        + camel(name.substring(dot + 1), false) + "(Call)";
  }

  static SQLException missing(String name) {
    return new SQLException("ORA-06550: package member " + name + " is not defined in the database stand-in ("
        + describe(name) + ")", "65000", 6550);
  }

  private static String camel(String name, boolean type) {
    StringBuilder camel = new StringBuilder();
    for (String part : name.toLowerCase(Locale.ROOT).split("_")) {
      if (!part.isEmpty()) {
        camel.append(camel.length() == 0 && !type ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
      }
    }
    return camel.toString();
  }
}
