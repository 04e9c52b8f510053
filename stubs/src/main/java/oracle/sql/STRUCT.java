// Stand-in for the Oracle JDBC driver's STRUCT: a value of a named database object type, its
// attributes in the type's order, which becomes the SQLData class that a type map gives its type.
package oracle.sql;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLInput;
import java.util.Map;

import oracle.jdbc.OracleStruct;
import oracle.jdbc.OracleTypeMetaData;

public class STRUCT extends Datum implements OracleStruct {

  private final String sqlTypeName;

  private final Object[] attributes;

  /**
   * The connection is ignored and the attributes are kept as given, where the Oracle driver
   * converts them to the database's form through the connection.
   */
  public STRUCT(String sqlTypeName, Connection connection, Object[] attributes) {
    this.sqlTypeName = sqlTypeName;
    this.attributes = attributes.clone();
  }

  @Override
  public String getSQLTypeName() {
    return sqlTypeName;
  }

  @Override
  public Object[] getAttributes() {
    return attributes.clone();
  }

  @Override
  public Object[] getAttributes(Map<String, Class<?>> map) throws SQLException {
    Object[] result = getAttributes();
    for (int i = 0; i < result.length; i++) {
      if (result[i] instanceof STRUCT) {
        result[i] = ((STRUCT) result[i]).toJdbc(map);
      }
    }
    return result;
  }

  @Override
  public OracleTypeMetaData getOracleMetaData() throws SQLException {
    // This always throws, where the Oracle driver returns the type's metadata.
    throw new SQLFeatureNotSupportedException("STRUCT.getOracleMetaData");
  }

  /**
   * This value as the SQLData class that the map gives its type, which reads the attributes in
   * order; this STRUCT itself when the map has no class for its type.
   */
  public Object toJdbc(Map<String, Class<?>> map) throws SQLException {
    Class<?> type = map == null ? null : map.get(sqlTypeName);
    if (type == null) {
      return this;
    }
    SQLData data;
    try {
      data = (SQLData) type.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new SQLException("Cannot create " + type.getName() + " for " + sqlTypeName, e);
    }
    int[] next = {0};
    Object[] last = {null};
    data.readSQL((SQLInput) Proxy.newProxyInstance(STRUCT.class.getClassLoader(), new Class<?>[] {SQLInput.class},
        (proxy, method, args) -> {
          if (method.getName().equals("wasNull")) {
            return last[0] == null;
          }
          if (next[0] >= attributes.length) {
            throw new SQLException("No attribute " + (next[0] + 1) + " in " + sqlTypeName);
          }
          last[0] = attributes[next[0]++];
          return last[0] instanceof STRUCT ? ((STRUCT) last[0]).toJdbc(map) : read(last[0], method.getReturnType());
        }), sqlTypeName);
    return data;
  }

  /** An attribute as the type that SQLInput reads it as. */
  private static Object read(Object value, Class<?> type) throws SQLException {
    if (value == null) {
      return type == boolean.class ? false : type.isPrimitive() ? read(0, type) : null;
    }
    if (type.isInstance(value)) {
      return value;
    }
    if (type == String.class) {
      return value.toString();
    }
    if (value instanceof java.util.Date) {
      long time = ((java.util.Date) value).getTime();
      return type == java.sql.Date.class ? new java.sql.Date(time)
          : type == java.sql.Timestamp.class ? new java.sql.Timestamp(time) : new java.sql.Time(time);
    }
    BigDecimal number = new BigDecimal(value.toString().trim());
    switch (type.getName()) {
      case "long":
        return number.longValue();
      case "int":
        return number.intValue();
      case "short":
        return number.shortValue();
      case "byte":
        return number.byteValue();
      case "double":
        return number.doubleValue();
      case "float":
        return number.floatValue();
      case "boolean":
        return number.intValue() != 0;
      case "java.math.BigDecimal":
        return number;
      default:
        throw new SQLException("Cannot read " + value + " as " + type.getName());
    }
  }
}
