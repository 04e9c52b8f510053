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
import java.sql.PreparedStatement;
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
import oracle.jdbc.OraclePreparedStatement;

/**
 * The server's data source over the embedded database in Oracle mode. What that database lacks
 * of the Oracle dialect the program uses is translated here: PL/SQL ("begin ... end;", "{call ...}")
 * runs as a {@link Callable} that calls the package members of omsdb (see {@link Call}), the
 * Oracle forms of plain SQL become the database's own ({@link #translate}), its prepared statements
 * take the driver's ARRAY, and the connection keeps the SQL type map that the code registers its
 * SQLData classes in.
 */
public class OracleModeDataSource implements DataSource {

  private static final Pattern LOCK_TABLE = Pattern.compile("(?is)\\s*lock\\s+table\\s+(\\w+)\\s+in\\s+exclusive\\s+mode.*");
  private static final Pattern MEMBER_OF = Pattern.compile("(?i)\\bmember\\s+of\\s+\\?");
  private static final Pattern ROW_VALUE_LIST = Pattern.compile("(?i)\\bin\\s*\\(\\s*(?=\\((?![^()]*\\bselect\\b)[^()]*,[^()]*\\)\\s*[,)])");
  private static final Pattern INSERT_ALL = Pattern.compile("(?is)\\s*insert\\s+all\\s+(.*?)\\s*select\\s+1\\s+from\\s+dual\\s*");
  private static final Pattern INTO = Pattern.compile("(?is)into\\s+([\\w$]+\\s*\\([^)]*\\))\\s*values\\s*(\\([^)]*\\))\\s*");
  private static final Pattern NODE_VALUES = Pattern.compile("(?i)\\btable\\s*\\(\\s*om_ordinst_value_pkg\\.get_node_value_pipelined\\s*\\(");
  private static final Pattern COLLECTION = Pattern.compile("(?i)\\bom_t_[\\w$]+\\s*\\(");
  private static final Pattern NEXTVAL = Pattern.compile("(?i)\\b([\\w$]+\\.nextval)(?=\\s+from\\b)");
  private static final Pattern USER_TABLES = Pattern.compile("(?i)\\buser_tables\\b");
  private static final Pattern ORDER_BY = Pattern.compile("(?i)\\border\\s+by\\b");
  private static final Pattern ALIASED = Pattern.compile("(?is)(?!distinct\\b)(.*[\\w$#)'\"])\\s+(?:as\\s+)?([\\w$#]+)");
  private static final String QUERY_BLOCK = "(?is).*\\bfrom\\b.*\\bwhere\\b.*";
  private static final Pattern OUTER_JOIN_COLUMN = Pattern.compile("([\\w$#]+)\\s*\\.\\s*[\\w$#]+\\s*\\(\\+\\)");
  private static final Pattern SELECT = Pattern.compile("(?i)\\bselect\\b");
  private static final Pattern FROM = Pattern.compile("(?i)\\bfrom\\b");
  private static final Pattern WHERE = Pattern.compile("(?i)\\bwhere\\b");
  /** Each package function that SQL text names without parentheses, with the text that calls it. */
  private static final Map<Pattern, String> FUNCTIONS_WITHOUT_ARGUMENTS = new LinkedHashMap<Pattern, String>();

  static {
    for (String function : OmsPackages.FUNCTIONS_WITHOUT_ARGUMENTS) {
      FUNCTIONS_WITHOUT_ARGUMENTS.put(Pattern.compile("(?i)\\b" + Pattern.quote(function) + "\\b(?!\\s*\\()"), function + "()");
    }
  }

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
              final PreparedStatement prepared = (PreparedStatement) call(method, connection, args);
              return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {OraclePreparedStatement.class},
                  (statement, called, values) -> called.getName().equals("unwrap") && ((Class<?>) values[0]).isInstance(statement)
                      ? statement : call(called, prepared, values));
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
   * The Oracle forms of plain SQL that the embedded database rejects, in its own forms: an exclusive
   * table lock as a lock of the table's rows, "x member of ?" as "x = any(?)", row-value in lists
   * "(a, b) in ((1, 'x'), (2, 'y'))" as "in (values ...)", "insert all" into one table as one
   * insert of several rows, "table(om_ordinst_value_pkg.get_node_value_pipelined(...))" as the
   * node values that the function selects, a collection type's constructor "om_t_...(a, b)" as the
   * array "array[a, b]", a selected "seq.nextval" under the label NEXTVAL, USER_TABLES as the
   * tables of the schema (none partitioned), package functions named without parentheses with
   * them, a sort by expressions of column aliases as a sort of a derived table, and "(+)" outer
   * joins as ANSI joins.
   */
  public static String translate(String sql) {
    Matcher lock = LOCK_TABLE.matcher(sql);
    if (lock.matches()) {
      // The stub locks only the rows the table holds now, unlike Oracle's exclusive table lock,
      // which also holds off other sessions' inserts. Text after "mode", such as NOWAIT, is
      // dropped, so the lock waits where Oracle would fail at once.
      return "SELECT * FROM " + lock.group(1) + " FOR UPDATE";
    }
    Matcher insertAll = INSERT_ALL.matcher(sql);
    if (insertAll.matches()) {
      Matcher into = INTO.matcher(insertAll.group(1));
      StringBuilder rows = new StringBuilder();
      String target = null;
      while (into.find() && (target == null || target.equals(into.group(1)))) {
        target = into.group(1);
        rows.append(rows.length() == 0 ? "" : ", ").append(into.group(2));
      }
      if (target != null && into.hitEnd()) {
        sql = "INSERT INTO " + target + " VALUES " + rows;
      }
    }
    sql = MEMBER_OF.matcher(sql).replaceAll("= ANY(?)");
    sql = NEXTVAL.matcher(sql).replaceAll("$1 NEXTVAL");
    sql = ROW_VALUE_LIST.matcher(sql).replaceAll("IN (VALUES ");
    sql = USER_TABLES.matcher(sql).replaceAll(
        "(SELECT TABLE_NAME, 'NO' PARTITIONED FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = SCHEMA()) USER_TABLES");
    for (Matcher table = NODE_VALUES.matcher(sql); table.find(); table = NODE_VALUES.matcher(sql)) {
      // its arguments read columns of the outer query, which the embedded database allows in a
      // WHERE clause only: the package's node values, with the function as the rows' condition
      int close = close(sql, sql.indexOf('(', table.start()));
      Matcher where = Pattern.compile("(?i)\\s*where\\b").matcher(sql).region(close + 1, sql.length());
      sql = sql.substring(0, table.start()) + "OM_ORDINST_VALUE_PKG.NODE_VALUES WHERE OM_ORDINST_VALUE_PKG.GET_NODE_VALUE_PIPELINED("
          + "ORDER_SEQ_ID, ORDER_NODE_INDEX, " + sql.substring(table.end(), close - 1) + ") = 1"
          + (where.lookingAt() ? " AND" + sql.substring(where.end()) : sql.substring(close + 1));
    }
    for (Matcher collection = COLLECTION.matcher(sql); collection.find(); collection = COLLECTION.matcher(sql)) {
      int close = close(sql, collection.end() - 1);
      sql = sql.substring(0, collection.start()) + "ARRAY[" + sql.substring(collection.end(), close) + "]" + sql.substring(close + 1);
    }
    for (Map.Entry<Pattern, String> function : FUNCTIONS_WITHOUT_ARGUMENTS.entrySet()) {
      sql = function.getKey().matcher(sql).replaceAll(function.getValue());
    }
    for (int n = 0;; n++) {
      // the n-th ORDER BY (wrapping a select adds none)
      Matcher orderBy = ORDER_BY.matcher(sql);
      int found = 0;
      while (found <= n && orderBy.find()) {
        found++;
      }
      if (found <= n) {
        break;
      }
      int start = enclosing(sql, orderBy.start());
      int end = start < 0 ? sql.length() : close(sql, start);
      sql = sql.substring(0, start + 1) + sortByAliases(sql.substring(start + 1, end), orderBy.start() - start - 1) + sql.substring(end);
    }
    for (int mark = sql.indexOf("(+)"); mark >= 0; mark = sql.indexOf("(+)")) {
      // the query block around the mark: the innermost parentheses whose text has a FROM and a WHERE
      int start = mark;
      int end = sql.length();
      do {
        start = enclosing(sql, start);
        end = start < 0 ? sql.length() : close(sql, start);
      } while (start >= 0 && !topLevel(sql.substring(start + 1, end)).matches(QUERY_BLOCK));
      if (!topLevel(sql.substring(start + 1, end)).matches(QUERY_BLOCK)) {
        break;
      }
      sql = sql.substring(0, start + 1) + outerJoins(sql.substring(start + 1, end)) + sql.substring(end);
    }
    return sql;
  }

  /**
   * One query block "select ... from T1 a, T2 b where a.x = b.y (+) and ..." with ANSI joins: the
   * tables that no "(+)" marks, cross joined, then each marked table left joined on its "(+)"
   * conditions, in an order where each join names only the tables before it.
   */
  private static String outerJoins(String block) {
    String level = topLevel(block);
    Matcher from = FROM.matcher(level);
    Matcher where = WHERE.matcher(level);
    from.find();
    where.find(from.end());
    Matcher tail = Pattern.compile("(?i)\\b(?:group\\s+by|order\\s+by|union|minus|intersect|having|connect\\s+by|for\\s+update)\\b")
        .matcher(level);
    int end = tail.find(where.end()) ? tail.start() : block.length();
    Map<String, String> tables = new LinkedHashMap<String, String>();
    for (String table : split(block, level, from.end(), where.start(), ",")) {
      String[] words = table.trim().split("\\s+");
      tables.put(words[words.length - 1].toUpperCase(), table.trim());
    }
    Map<String, List<String>> joins = new LinkedHashMap<String, List<String>>();
    List<String> conditions = new ArrayList<String>();
    for (String condition : split(block, level, where.end(), end, "and")) {
      Matcher marked = OUTER_JOIN_COLUMN.matcher(condition);
      if (marked.find()) {
        joins.computeIfAbsent(marked.group(1).toUpperCase(), k -> new ArrayList<String>()).add(condition.replace("(+)", "").trim());
      } else {
        conditions.add(condition.trim());
      }
    }
    List<String> joined = new ArrayList<String>();
    for (Map.Entry<String, String> table : tables.entrySet()) {
      if (!joins.containsKey(table.getKey())) {
        joined.add(table.getValue());
      }
    }
    StringBuilder result = new StringBuilder(block.substring(0, from.end())).append(' ').append(String.join(" CROSS JOIN ", joined));
    while (!joins.isEmpty()) {
      String next = joins.keySet().iterator().next();
      for (String alias : joins.keySet()) {
        String on = String.join(" AND ", joins.get(alias));
        if (joins.keySet().stream().noneMatch(
            other -> !other.equals(alias) && Pattern.compile("(?i)\\b" + Pattern.quote(other) + "\\s*\\.").matcher(on).find())) {
          next = alias;
          break;
        }
      }
      result.append(" LEFT OUTER JOIN ").append(tables.get(next)).append(" ON ").append(String.join(" AND ", joins.remove(next)));
    }
    return result.append(conditions.isEmpty() ? " " : " WHERE " + String.join(" AND ", conditions) + " ")
        .append(block.substring(end)).toString();
  }

  /**
   * A select sorted by expressions of its column aliases ("select a.x c1 ... order by nvl(c1, 0)"),
   * which the embedded database allows on the columns of a derived table only, as a select from
   * that select; the sort names the columns that the select gives aliases by their aliases.
   */
  private static String sortByAliases(String block, int orderBy) {
    String level = topLevel(block);
    Matcher select = SELECT.matcher(level);
    Matcher from = FROM.matcher(level);
    if (level.charAt(orderBy) == ' ' || !select.find() || select.start() > orderBy || !from.find(select.end()) || from.start() > orderBy) {
      return block;
    }
    String order = block.substring(orderBy);
    String orderLevel = topLevel(order);
    boolean inExpression = false;
    Map<String, String> aliases = new LinkedHashMap<String, String>();
    for (String item : split(block, level, select.end(), from.start(), ",")) {
      Matcher aliased = ALIASED.matcher(item.replaceAll("(?s)/\\*.*?\\*/", "").trim());
      if (aliased.matches()) {
        aliases.put(aliased.group(1).trim(), aliased.group(2));
        for (Matcher use = Pattern.compile("(?i)(?<![\\w$#.])" + Pattern.quote(aliased.group(2)) + "(?![\\w$#])").matcher(order); use.find();) {
          inExpression |= orderLevel.charAt(use.start()) == ' ';
        }
      }
    }
    if (!inExpression) {
      return block;
    }
    for (Map.Entry<String, String> alias : aliases.entrySet()) {
      if (alias.getKey().matches("[\\w$#]+\\.[\\w$#]+")) {
        order = order.replaceAll("(?i)(?<![\\w$#.])" + Pattern.quote(alias.getKey()) + "(?![\\w$#])", alias.getValue());
      }
    }
    return block.substring(0, select.start()) + "SELECT * FROM (" + block.substring(select.start(), orderBy) + ") " + order;
  }

  /** The index of the parenthesis that encloses the text at index (outside quotes), -1 at the top level. */
  private static int enclosing(String text, int index) {
    int start = index;
    for (int depth = 0; --start >= 0 && (depth > 0 || text.charAt(start) != '(');) {
      depth += text.charAt(start) == ')' ? 1 : text.charAt(start) == '(' ? -1 : 0;
    }
    return start;
  }

  /** The parts of text[start, end) between the separators that stand outside parentheses ("and" not that of a "between"). */
  private static List<String> split(String text, String level, int start, int end, String separator) {
    List<String> parts = new ArrayList<String>();
    Matcher matcher = Pattern.compile("(?i)" + (separator.equals(",") ? "," : "\\band\\b")).matcher(level.substring(0, end));
    int from = start;
    for (int position = start; matcher.find(position); position = matcher.end()) {
      if (!level.substring(from, matcher.start()).matches("(?is).*\\bbetween\\b(?!.*\\band\\b).*")) {
        parts.add(text.substring(from, matcher.start()));
        from = matcher.end();
      }
    }
    parts.add(text.substring(from, end));
    return parts;
  }

  /** The text with what stands in parentheses or quotes blanked, so that its words are those of the top level. */
  private static String topLevel(String text) {
    StringBuilder level = new StringBuilder(text);
    for (int i = 0, depth = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      depth += c == '(' ? 1 : 0;
      if (c == '\'') {
        int quote = text.indexOf('\'', i + 1);
        for (int j = i; j <= (quote < 0 ? text.length() - 1 : quote); j++) {
          level.setCharAt(j, ' ');
        }
        i = quote < 0 ? text.length() : quote;
      } else if (depth > 0) {
        level.setCharAt(i, ' ');
      }
      depth -= c == ')' ? 1 : 0;
    }
    return level.toString();
  }

  /** The index of the parenthesis that closes the one at open (outside quotes). */
  private static int close(String text, int open) {
    int depth = 0;
    for (int i = open; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\'') {
        i = text.indexOf('\'', i + 1);
        if (i < 0) {
          break;
        }
      } else if ((depth += c == '(' ? 1 : c == ')' ? -1 : 0) == 0) {
        return i;
      }
    }
    return text.length();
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
