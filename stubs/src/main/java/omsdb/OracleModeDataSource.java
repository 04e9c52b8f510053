// Stand-in for the product's Oracle database: the application server's data source over an
// embedded database in Oracle mode, which translates the Oracle dialect the program sends.
package omsdb;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;

/**
 * The server's data source over the embedded database in Oracle mode. What that database lacks
 * of the Oracle dialect the start uses is translated here: PL/SQL ("begin ... end;", "{call ...}")
 * runs as a {@link Callable} that calls the package members of omsdb (see {@link Call}),
 * "(+)" outer joins become ANSI joins, package functions named without parentheses get them,
 * "for update of column" locks the selected rows, "delete table" is "delete from table", and the
 * connection keeps the SQL type map that the code registers its SQLData classes in.
 */
public class OracleModeDataSource implements DataSource {

  private static final Pattern BLOCK = Pattern.compile(
      "(?is)\\s*(?:begin\\s+(.+?)\\s*;\\s*end\\s*;|\\{\\s*(\\?\\s*=\\s*)?call\\s+(.+?)\\s*\\})\\s*");
  private static final Pattern CALL = Pattern.compile("(?s)([\\w$.]+)\\s*(?:\\((.*)\\))?");
  private static final Pattern OUTER_JOIN = Pattern.compile(
      "(?i)(\\w+)\\.(\\w+)\\s*=\\s*(\\w+)\\.(\\w+)\\s*\\(\\+\\)");
  private static final Pattern LOCK_TABLE = Pattern.compile("(?is)\\s*lock\\s+table\\s+(\\w+)\\s+in\\s+exclusive\\s+mode.*");
  private static final Pattern FROM_WHERE = Pattern.compile("(?is)\\bfrom\\s+(.+?)\\s+where\\s+(.+)");
  private static final Pattern FOR_UPDATE_OF = Pattern.compile("(?i)\\bfor\\s+update\\s+of\\s+[\\w$.]+");
  private static final Pattern DELETE_WITHOUT_FROM = Pattern.compile("(?i)^\\s*delete\\s+(?!from\\b)");

  private final DataSource target;

  public OracleModeDataSource(DataSource target) {
    this.target = target;
  }

  @Override
  public Connection getConnection() throws SQLException {
    return wrap(target.getConnection());
  }

  @Override
  public Connection getConnection(String user, String password) throws SQLException {
    return wrap(target.getConnection(user, password));
  }

  private Connection wrap(final Connection connection) {
    final Map<String, Class<?>> typeMap = new HashMap<String, Class<?>>();
    return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {oracle.jdbc.driver.OracleConnection.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "getTypeMap":
              return new HashMap<String, Class<?>>(typeMap);
            case "setTypeMap":
              typeMap.clear();
              typeMap.putAll((Map<String, Class<?>>) args[0]);
              return null;
            case "createStatement":
              return statement((Statement) call(method, connection, args), connection, (OracleConnection) proxy);
            case "prepareStatement":
              if (Block.isPlsql((String) args[0])) {
                return new Callable(connection, (OracleConnection) proxy, (String) args[0]).proxy;
              }
              args[0] = translate((String) args[0]);
              return call(method, connection, args);
            case "prepareCall":
              return new Callable(connection, (OracleConnection) proxy, (String) args[0]).proxy;
            case "unwrap":
              return ((Class<?>) args[0]).isInstance(proxy) ? proxy : connection.unwrap((Class<?>) args[0]);
            case "isWrapperFor":
              return ((Class<?>) args[0]).isInstance(proxy) || connection.isWrapperFor((Class<?>) args[0]);
            default:
              return method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : call(method, connection, args);
          }
        });
  }

  /** A statement whose SQL is translated, and whose PL/SQL blocks run as calls. */
  private static Statement statement(final Statement statement, Connection connection, OracleConnection wrapper) {
    return (Statement) Proxy.newProxyInstance(OracleModeDataSource.class.getClassLoader(),
        new Class<?>[] {Statement.class}, (proxy, method, args) -> {
          if (args != null && args.length > 0 && args[0] instanceof String) {
            if (method.getName().startsWith("execute") && Block.isPlsql((String) args[0])) {
              CallableStatement block = new Callable(connection, wrapper, (String) args[0]).proxy;
              return method.getName().equals("executeQuery") ? block.executeQuery()
                  : method.getName().equals("executeUpdate") ? (Object) block.executeUpdate() : (Object) block.execute();
            }
            args[0] = translate((String) args[0]);
          }
          return call(method, statement, args);
        });
  }

  private static Object call(Method method, Object target, Object[] args) throws Throwable {
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  /**
   * A PL/SQL block without parameters as a call, Oracle's "a.x = b.y (+)" outer joins as ANSI
   * left joins, parameterless functions with "()",
   * an exclusive table lock as a lock of the table's rows.
   */
  public static String translate(String sql) {
    Matcher block = BLOCK.matcher(sql);
    if (block.matches() && block.group(1) != null && !sql.contains("?")) {
      Matcher call = CALL.matcher(block.group(1));
      if (call.matches()) {
        return "CALL " + call.group(1) + "(" + (call.group(2) == null ? "" : call.group(2)) + ")";
      }
    }
    Matcher lock = LOCK_TABLE.matcher(sql);
    if (lock.matches()) {
      return "SELECT * FROM " + lock.group(1) + " FOR UPDATE";
    }
    sql = FOR_UPDATE_OF.matcher(sql).replaceAll("for update");
    sql = DELETE_WITHOUT_FROM.matcher(sql).replaceFirst("delete from ");
    for (String function : OmsPackages.FUNCTIONS_WITHOUT_ARGUMENTS) {
      sql = sql.replaceAll("(?i)\\b" + Pattern.quote(function) + "\\b(?!\\s*\\()", function + "()");
    }
    Matcher fromWhere = FROM_WHERE.matcher(sql);
    if (!sql.contains("(+)") || !fromWhere.find()) {
      return sql;
    }
    // FROM list "T1 a, T2 b" and WHERE "... a.x = b.y (+) AND ..." -> "T1 a LEFT JOIN T2 b ON a.x = b.y"
    Map<String, String> tables = new LinkedHashMap<String, String>();
    for (String table : fromWhere.group(1).split(",")) {
      String[] words = table.trim().split("\\s+");
      tables.put(words[words.length - 1].toUpperCase(), table.trim());
    }
    Map<String, List<String>> joins = new LinkedHashMap<String, List<String>>();
    Map<String, String> joinedTo = new LinkedHashMap<String, String>();
    List<String> conditions = new ArrayList<String>();
    for (String condition : fromWhere.group(2).split("(?i)\\s+and\\s+")) {
      Matcher join = OUTER_JOIN.matcher(condition);
      if (join.matches()) {
        joins.computeIfAbsent(join.group(3).toUpperCase(), k -> new ArrayList<String>())
            .add(join.group(1) + "." + join.group(2) + " = " + join.group(3) + "." + join.group(4));
        joinedTo.putIfAbsent(join.group(3).toUpperCase(), join.group(1).toUpperCase());
      } else {
        conditions.add(condition.trim());
      }
    }
    StringBuilder from = new StringBuilder();
    for (Map.Entry<String, String> table : tables.entrySet()) {
      if (!joins.containsKey(table.getKey())) {
        from.append(from.length() == 0 ? "" : ", ").append(table.getValue());
        for (Map.Entry<String, String> join : joinedTo.entrySet()) {
          if (join.getValue().equals(table.getKey())) {
            from.append(" LEFT OUTER JOIN ").append(tables.get(join.getKey()))
                .append(" ON ").append(String.join(" AND ", joins.get(join.getKey())));
          }
        }
      }
    }
    return sql.substring(0, fromWhere.start()) + "from " + from
        + (conditions.isEmpty() ? "" : " where " + String.join(" AND ", conditions));
  }
  @Override
  public PrintWriter getLogWriter() throws SQLException {
    return target.getLogWriter();
  }

  @Override
  public void setLogWriter(PrintWriter out) throws SQLException {
    target.setLogWriter(out);
  }

  @Override
  public void setLoginTimeout(int seconds) throws SQLException {
    target.setLoginTimeout(seconds);
  }

  @Override
  public int getLoginTimeout() throws SQLException {
    return target.getLoginTimeout();
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    return target.getParentLogger();
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    return iface.isInstance(this) ? iface.cast(this) : target.unwrap(iface);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return iface.isInstance(this) || target.isWrapperFor(iface);
  }
}
