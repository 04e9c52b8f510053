// Stand-in for the product's Oracle database: a PL/SQL call sent through the data source
// (OracleModeDataSource.prepareCall), run on the embedded database.
package omsdb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLOutput;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.sql.ORAData;

/**
 * A PL/SQL call: the values set are passed to the alias, unset out parameters as null; the alias
 * answers with a result set that is the cursor when the only out parameter is one, else one row
 * of the out values in parameter order.
 */
final class Callable {

  final CallableStatement proxy;
  private final Connection connection;
  private final OracleConnection wrapper;
  private final String procedure;
  private final int argumentCount;
  private final boolean function;
  private final Map<Integer, Object> values = new HashMap<Integer, Object>();
  private final Map<Integer, Integer> outTypes = new TreeMap<Integer, Integer>();
  private final Map<Integer, String> outTypeNames = new HashMap<Integer, String>();
  private final Map<Integer, Object> outValues = new HashMap<Integer, Object>();
  private Object last;

  Callable(Connection connection, OracleConnection wrapper, String sql) throws SQLException {
    this.connection = connection;
    this.wrapper = wrapper;
    Matcher block = OracleModeDataSource.BLOCK.matcher(sql);
    Matcher call = block.matches() ? OracleModeDataSource.CALL.matcher(block.group(1) != null ? block.group(1) : block.group(3)) : null;
    if (call == null || !call.matches()) {
      throw new SQLFeatureNotSupportedException("Not a procedure call: " + sql);
    }
    procedure = call.group(1).toUpperCase();
    function = block.group(2) != null;
    argumentCount = call.group(2) == null ? 0 : call.group(2).replaceAll("[^?]", "").length();
    proxy = (CallableStatement) Proxy.newProxyInstance(OracleModeDataSource.class.getClassLoader(),
        new Class<?>[] {OracleCallableStatement.class}, this::invoke);
  }

  private int index(Object parameter) throws SQLException {
    if (parameter instanceof Integer) {
      return (Integer) parameter;
    }
    int position = OmsPackages.parameterNames(procedure).indexOf(((String) parameter).toLowerCase());
    if (position < 0) {
      throw new SQLException("No parameter " + parameter + " of " + procedure);
    }
    return position + 1;
  }

  private Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    String name = method.getName();
    if (name.equals("registerOutParameter")) {
      outTypes.put(index(args[0]), (Integer) args[1]);
      if (args.length > 2 && args[2] instanceof String) {
        outTypeNames.put(index(args[0]), (String) args[2]);
      }
      return null;
    }
    if (name.startsWith("set") && args != null && args.length >= 2) {
      Object value = name.equals("setNull") ? null : args[1];
      values.put(index(args[0]), plain(value));
      return null;
    }
    if (name.startsWith("execute")) {
      execute();
      return name.equals("executeUpdate") ? 0 : name.equals("executeQuery") ? null : Boolean.FALSE;
    }
    if (name.startsWith("get") && args != null && args.length >= 1 && (args[0] instanceof Integer || args[0] instanceof String)
        && !name.equals("getMoreResults")) {
      last = outValues.get(index(args[0]));
      if ((last instanceof Array || last instanceof Object[]) && Array.class.isAssignableFrom(method.getReturnType())) {
        return wrapper.createARRAY(outTypeNames.get(index(args[0])), last instanceof Array ? ((Array) last).getArray() : last);
      }
      return convert(last, method.getReturnType());
    }
    switch (name) {
      case "wasNull":
        return last == null;
      case "getResultSet":
        return null;
      case "getUpdateCount":
        return -1;
      case "getMoreResults":
      case "isClosed":
        return false;
      case "getConnection":
        return wrapper;
      case "unwrap":
        return proxy;
      case "isWrapperFor":
        return ((Class<?>) args[0]).isInstance(proxy);
      case "hashCode":
        return System.identityHashCode(proxy);
      case "equals":
        return proxy == args[0];
      case "toString":
        return "call " + procedure;
      default:
        if (method.isDefault()) {
          return InvocationHandler.invokeDefault(proxy, method, args);
        }
        return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
    }
  }

  /** An Oracle object or collection value as the plain values the database alias takes. */
  private Object plain(Object value) throws SQLException {
    if (value instanceof ORAData) {
      return plain(((ORAData) value).toDatum(wrapper));
    }
    if (value instanceof SQLData) {
      final List<Object> attributes = new ArrayList<Object>();
      ((SQLData) value).writeSQL((SQLOutput) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] {SQLOutput.class}, (p, m, a) -> attributes.add(a[0])));
      return attributes.toArray();
    }
    Object[] elements = value instanceof Struct ? ((Struct) value).getAttributes()
        : value instanceof Array ? (Object[]) ((Array) value).getArray() : null;
    if (elements == null) {
      return value;
    }
    Object[] result = new Object[elements.length];
    for (int i = 0; i < elements.length; i++) {
      result[i] = plain(elements[i]);
    }
    return result;
  }

  private void execute() throws SQLException {
    int first = function ? 2 : 1;
    StringBuilder sql = new StringBuilder("CALL ").append(procedure).append('(');
    for (int i = 0; i < argumentCount; i++) {
      sql.append(i == 0 ? "?" : ", ?");
    }
    PreparedStatement statement = connection.prepareStatement(sql.append(')').toString());
    for (int i = 0; i < argumentCount; i++) {
      int position = first + i;
      statement.setObject(i + 1, values.get(position));
    }
    outValues.clear();
    if (!statement.execute() || outTypes.isEmpty()) {
      return;
    }
    ResultSet result = statement.getResultSet();
    if (outTypes.size() == 1 && outTypes.values().iterator().next() == OracleTypes.CURSOR) {
      outValues.put(outTypes.keySet().iterator().next(), result);
      return;
    }
    if (result.next()) {
      int column = 1;
      for (Integer position : outTypes.keySet()) {
        outValues.put(position, result.getObject(column++));
      }
    }
  }

  private static Object convert(Object value, Class<?> type) throws SQLException {
    if (value == null) {
      return type == boolean.class ? false : type.isPrimitive() ? convert(0, type) : null;
    }
    if (type.isInstance(value) || type == Object.class) {
      return value;
    }
    if (type == String.class) {
      return String.valueOf(value);
    }
    Number number = value instanceof Number ? (Number) value : new BigDecimal(String.valueOf(value));
    switch (type.getName()) {
      case "long":
        return number.longValue();
      case "int":
        return number.intValue();
      case "short":
        return number.shortValue();
      case "double":
        return number.doubleValue();
      case "float":
        return number.floatValue();
      case "boolean":
        return number.intValue() != 0;
      case "java.math.BigDecimal":
        return new BigDecimal(number.toString());
      default:
        throw new SQLException("Cannot read " + value + " as " + type.getName());
    }
  }
}
