// Stand-in for the product's Oracle database: a PL/SQL call sent through the data source
// (prepareCall, or a block given to prepareStatement or a Statement), run on the embedded database.
package omsdb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLOutput;
import java.sql.Struct;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleData;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CustomDatum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;

/**
 * A PL/SQL call as a CallableStatement: the text is parsed when the statement is prepared
 * ({@link Block}), the block runs on execute with the values set (by index or by parameter name),
 * and the out parameters are read back in the form the caller registered them (a collection or
 * object type as the driver's ARRAY or STRUCT of that type). Oracle object and collection values
 * that the program binds (ORAData, SQLData, OracleData, CustomDatum, ARRAY, STRUCT) reach the
 * members as Object[] of plain values. Statement methods it does not handle fail.
 */
final class Callable {

  final CallableStatement proxy;
  private final Connection connection;
  private final OracleConnection wrapper;
  private final String sql;
  private final Block block;
  private final Map<Object, Object> values = new HashMap<Object, Object>();
  private final Map<Object, Integer> outTypes = new HashMap<Object, Integer>();
  private final Map<Object, String> outTypeNames = new HashMap<Object, String>();
  private final Map<Integer, Object> outValues = new HashMap<Integer, Object>();
  private final Map<Integer, Integer> executedOutTypes = new HashMap<Integer, Integer>();
  private Map<String, Integer> names;
  private Object last;
  private int updateCount = -1;
  private int fetchSize;
  private int queryTimeout;
  private boolean closed;

  Callable(Connection connection, OracleConnection wrapper, String sql) throws SQLException {
    this.connection = connection;
    this.wrapper = wrapper;
    this.sql = sql;
    this.block = new Block(sql);
    proxy = (CallableStatement) Proxy.newProxyInstance(Callable.class.getClassLoader(),
        new Class<?>[] {OracleCallableStatement.class}, this::invoke);
  }

  /** A parameter index, or the lower case name of a JDBC named parameter. */
  private Object key(Object parameter) throws SQLException {
    if (parameter instanceof String) {
      return ((String) parameter).toLowerCase(Locale.ROOT);
    }
    int index = (Integer) parameter;
    if (index < 1 || index > block.placeholders()) {
      throw new SQLException("ORA-17003: Invalid column index: " + index, null, 17003);
    }
    return index;
  }

  /** The parameter index of a key, once the block has run. */
  private int index(Object key) throws SQLException {
    if (key instanceof Integer) {
      return (Integer) key;
    }
    if (names == null) {
      names = block.parameterNames();
    }
    Integer index = names.get(key);
    if (index == null) {
      String missing = block.missingProcedure();
      throw missing != null ? Call.missing(missing) : new SQLException("ORA-17041: no parameter " + key + " in " + sql, null, 17041);
    }
    return index;
  }

  private Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    String name = method.getName();
    if (method.isDefault()) {
      return InvocationHandler.invokeDefault(proxy, method, args);
    }
    boolean parameter = args != null && args.length > 0 && (args[0] instanceof Integer || args[0] instanceof String);
    if (name.equals("registerOutParameter")) {
      Object key = key(args[0]);
      outTypes.put(key, (Integer) args[1]);
      // A third argument that is not a String, such as the scale of a NUMERIC or DECIMAL out
      // parameter, is dropped here, whereas JDBC uses that scale for the digits after the decimal
      // point of the value read back.
      if (args.length > 2 && args[2] instanceof String) {
        outTypeNames.put(key, ((String) args[2]).toUpperCase(Locale.ROOT));
      }
      return null;
    }
    if (name.startsWith("set") && parameter && args.length >= 2) {
      // Only the value is kept: a target SQL type, scale, length or Calendar given to the setter
      // is ignored, whereas JDBC converts the value to the target type before sending it. setNull
      // stores null whatever type it names.
      values.put(key(args[0]), name.equals("setNull") ? null : plain(args[1]));
      return null;
    }
    if (name.startsWith("get") && parameter && !name.equals("getMoreResults")) {
      // A second getter argument counts only as a type map or a target class; a Calendar or a
      // scale passed to it is ignored, unlike JDBC, which builds dates with the calendar and
      // rounds a BigDecimal to the scale.
      return read(args[0], method.getReturnType(), args.length > 1 ? args[1] : null);
    }
    switch (name) {
      case "execute":
      case "executeUpdate":
        if (args != null) {
          break;
        }
        execute();
        return name.equals("execute") ? (Object) false : (Object) updateCount;
      case "executeQuery":
        if (args == null) {
          throw new SQLException("ORA-17166: a PL/SQL block returns no result set; read its out parameters: " + sql, null, 17166);
        }
        break;
      case "wasNull":
        return last == null;
      case "getResultSet":
        return null;
      case "getUpdateCount":
        return updateCount;
      case "getMoreResults":
        updateCount = -1;
        return false;
      case "clearParameters":
        values.clear();
        return null;
      case "setFetchSize":
        fetchSize = (Integer) args[0];
        return null;
      case "getFetchSize":
        return fetchSize;
      case "setQueryTimeout":
        // The timeout is only stored and returned and never limits the run, whereas a JDBC driver
        // stops a statement that runs longer and throws SQLTimeoutException.
        queryTimeout = (Integer) args[0];
        return null;
      case "getQueryTimeout":
        return queryTimeout;
      case "getWarnings":
        // Warnings are never recorded, so both calls do nothing here; a JDBC driver returns the
        // warnings the statement raised.
        return null;
      case "clearWarnings":
        return null;
      case "close":
        // This only marks the statement closed, so that execute then fails while setters, getters
        // and registration still work. JDBC makes most methods of a closed statement throw
        // SQLException.
        closed = true;
        return null;
      case "isClosed":
        return closed;
      case "getConnection":
        return wrapper;
      case "unwrap":
        if (((Class<?>) args[0]).isInstance(proxy)) {
          return proxy;
        }
        throw new SQLException("Not a wrapper for " + args[0]);
      case "isWrapperFor":
        return ((Class<?>) args[0]).isInstance(proxy);
      case "hashCode":
        return System.identityHashCode(proxy);
      case "equals":
        return proxy == args[0];
      case "toString":
        return sql;
      default:
    }
    throw new SQLFeatureNotSupportedException("The database stand-in does not support CallableStatement." + name
        + Arrays.toString(method.getParameterTypes()).replace('[', '(').replace(']', ')'));
  }

  private void execute() throws SQLException {
    if (closed) {
      throw new SQLException("Closed statement: " + sql);
    }
    names = null;
    final Map<Integer, Object> in = new HashMap<Integer, Object>();
    for (Map.Entry<Object, Object> value : values.entrySet()) {
      in.put(index(value.getKey()), value.getValue());
    }
    executedOutTypes.clear();
    for (Object key : outTypes.keySet()) {
      executedOutTypes.put(index(key), outTypes.get(key));
    }
    for (int index = 1; index <= block.placeholders(); index++) {
      if (!in.containsKey(index) && !executedOutTypes.containsKey(index)) {
        throw new SQLException("ORA-17041: Missing IN or OUT parameter at index:: " + index, null, 17041);
      }
    }
    outValues.clear();
    updateCount = block.run(connection, wrapper, new Block.Binds() {
      @Override
      public Object in(int index) {
        return in.get(index);
      }

      @Override
      public void out(int index, Object value) {
        outValues.put(index, value);
      }
    });
  }

  /** An out parameter, as the getter asks for it. */
  private Object read(Object parameter, Class<?> type, Object how) throws SQLException {
    int index = index(key(parameter));
    if (!executedOutTypes.containsKey(index)) {
      throw new SQLException("ORA-17041: parameter " + parameter + " is not registered as an out parameter", null, 17041);
    }
    String typeName = null;
    for (Map.Entry<Object, String> name : outTypeNames.entrySet()) {
      if (index(name.getKey()) == index) {
        typeName = name.getValue();
      }
    }
    last = jdbc(outValues.get(index), executedOutTypes.get(index), typeName);
    if (last instanceof STRUCT && type == Object.class) {
      return ((STRUCT) last).toJdbc(how instanceof Map ? (Map<String, Class<?>>) how : wrapper.getTypeMap());
    }
    return convert(last, how instanceof Class ? (Class<?>) how : type);
  }

  /** The value a member set, in the driver's form for the registered type. */
  private Object jdbc(Object value, int sqlType, String typeName) throws SQLException {
    if (value instanceof List) {
      value = ((List<?>) value).toArray();
    }
    if (!(value instanceof Object[])) {
      return value;
    }
    if (typeName == null) {
      throw new SQLException("Out parameter of type " + sqlType + " holds a collection or object but was registered without a type name");
    }
    if (sqlType == Types.STRUCT) {
      return new STRUCT(typeName, wrapper, (Object[]) value);
    }
    String elementType = OmsPackages.COLLECTION_TYPES.get(typeName);
    if (elementType == null) {
      throw new SQLException("The database stand-in defines no collection type " + typeName + " (OmsPackages.COLLECTION_TYPES)");
    }
    Object[] elements = (Object[]) value;
    boolean nested = OmsPackages.COLLECTION_TYPES.containsKey(elementType);
    Object[] typed = (Object[]) java.lang.reflect.Array.newInstance(elementType.equals("NUMBER") ? BigDecimal.class
        : elementType.equals("VARCHAR2") ? String.class : elementType.equals("TIMESTAMP") ? Timestamp.class
        : nested ? ARRAY.class : STRUCT.class, elements.length);
    for (int i = 0; i < elements.length; i++) {
      typed[i] = nested ? jdbc(elements[i], Types.ARRAY, elementType)
          : elements[i] instanceof Object[] ? new STRUCT(elementType, wrapper, (Object[]) elements[i])
          : convert(elements[i], typed.getClass().getComponentType());
    }
    return new ARRAY(ArrayDescriptor.createDescriptor(typeName, wrapper), wrapper, typed);
  }

  /** An Oracle object or collection value, a stream or a LOB as the plain values a member takes. */
  private Object plain(Object value) throws SQLException {
    if (value instanceof ORAData) {
      return plain(((ORAData) value).toDatum(wrapper));
    }
    if (value instanceof CustomDatum) {
      return plain(((CustomDatum) value).toDatum((oracle.jdbc.driver.OracleConnection) wrapper));
    }
    if (value instanceof OracleData) {
      return plain(((OracleData) value).toJDBCObject(wrapper));
    }
    if (value instanceof SQLData) {
      final List<Object> attributes = new ArrayList<Object>();
      ((SQLData) value).writeSQL((SQLOutput) Proxy.newProxyInstance(Callable.class.getClassLoader(),
          new Class<?>[] {SQLOutput.class}, (p, m, a) -> attributes.add(a[0])));
      return plain(attributes.toArray());
    }
    if (value instanceof Clob) {
      return ((Clob) value).length() == 0 ? "" : ((Clob) value).getSubString(1, (int) ((Clob) value).length());
    }
    if (value instanceof Blob) {
      return ((Blob) value).length() == 0 ? new byte[0] : ((Blob) value).getBytes(1, (int) ((Blob) value).length());
    }
    try {
      if (value instanceof Reader) {
        StringWriter text = new StringWriter();
        ((Reader) value).transferTo(text);
        return text.toString();
      }
      if (value instanceof InputStream) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ((InputStream) value).transferTo(bytes);
        return bytes.toByteArray();
      }
    } catch (IOException e) {
      throw new SQLException("Cannot read the value bound", e);
    }
    Object elements = value instanceof Struct ? ((Struct) value).getAttributes()
        : value instanceof Array ? ((Array) value).getArray() : value;
    if (elements == null || !elements.getClass().isArray() || elements instanceof byte[]) {
      return elements;
    }
    Object[] result = new Object[java.lang.reflect.Array.getLength(elements)];
    for (int i = 0; i < result.length; i++) {
      result[i] = plain(java.lang.reflect.Array.get(elements, i));
    }
    return result;
  }

  private static Object convert(Object value, Class<?> type) throws SQLException {
    if (value == null) {
      return type == boolean.class ? false : type.isPrimitive() ? convert(0, type) : null;
    }
    if (type.isInstance(value) || type == Object.class) {
      return value;
    }
    if (type == String.class) {
      return value instanceof Clob ? convert(value, Clob.class) : String.valueOf(value);
    }
    if (type == Clob.class && value instanceof String) {
      return new SerialClob(((String) value).toCharArray());
    }
    if (type == Blob.class && value instanceof byte[]) {
      return new SerialBlob((byte[]) value);
    }
    if (value instanceof LocalDateTime) {
      value = Timestamp.valueOf((LocalDateTime) value);
    }
    if (value instanceof java.util.Date) {
      long time = ((java.util.Date) value).getTime();
      if (type == Timestamp.class) {
        return new Timestamp(time);
      }
      if (type == java.sql.Date.class) {
        return new java.sql.Date(time);
      }
      if (type == java.sql.Time.class) {
        return new java.sql.Time(time);
      }
    }
    if (!(value instanceof Number || value instanceof String || value instanceof Boolean)) {
      throw new SQLException("Cannot read " + value.getClass().getName() + " as " + type.getName());
    }
    Number number = value instanceof Number ? (Number) value
        : value instanceof Boolean ? (Number) ((Boolean) value ? 1 : 0) : new BigDecimal(String.valueOf(value).trim());
    switch (type.getName()) {
      case "long":
      case "java.lang.Long":
        return number.longValue();
      case "int":
      case "java.lang.Integer":
        return number.intValue();
      case "short":
      case "java.lang.Short":
        return number.shortValue();
      case "byte":
      case "java.lang.Byte":
        return number.byteValue();
      case "double":
      case "java.lang.Double":
        return number.doubleValue();
      case "float":
      case "java.lang.Float":
        return number.floatValue();
      case "boolean":
      case "java.lang.Boolean":
        return number.intValue() != 0;
      case "java.math.BigDecimal":
        return new BigDecimal(number.toString());
      default:
        throw new SQLException("Cannot read " + value + " as " + type.getName());
    }
  }
}
