// Stand-in for the Oracle JDBC driver's ARRAY: a java.sql.Array of a named database collection
// type that holds the elements it was built with and gives them back, elements of an object type
// (STRUCT) as the SQLData class that a type map (by default its connection's) gives their type.
package oracle.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Map;

public class ARRAY extends Datum implements java.sql.Array {

  private final ArrayDescriptor descriptor;

  private final Connection connection;

  private Object elements;

  /**
   * Holds a copy of elements, an array of objects or of primitives; null gives an empty ARRAY.
   */
  public ARRAY(ArrayDescriptor descriptor, Connection connection, Object elements) throws SQLException {
    if (elements != null && !elements.getClass().isArray()) {
      throw new SQLException("Not an array: " + elements.getClass().getName());
    }
    this.descriptor = descriptor;
    this.connection = connection;
    this.elements = elements == null ? new Object[0] : copy(elements, 0, java.lang.reflect.Array.getLength(elements));
  }

  private static Object copy(Object source, int from, int count) {
    Object target = java.lang.reflect.Array.newInstance(source.getClass().getComponentType(), count);
    System.arraycopy(source, from, target, 0, count);
    return target;
  }

  private Object elements() throws SQLException {
    if (elements == null) {
      throw new SQLException("ARRAY has been freed");
    }
    return elements;
  }

  @Override
  public String getBaseTypeName() throws SQLException {
    return descriptor.getName();
  }

  @Override
  public int getBaseType() throws SQLException {
    // Always JAVA_OBJECT in this stub; the driver gives the elements' JDBC type code.
    return Types.JAVA_OBJECT;
  }

  @Override
  public Object getArray() throws SQLException {
    return getArray(connection == null ? null : connection.getTypeMap());
  }

  @Override
  public Object getArray(Map<String, Class<?>> map) throws SQLException {
    Object all = elements();
    return toJdbc(copy(all, 0, java.lang.reflect.Array.getLength(all)), map);
  }

  /** index is 1-based, as in JDBC. */
  @Override
  public Object getArray(long index, int count) throws SQLException {
    // Returns STRUCT elements as they are; the driver maps them through the connection's type map.
    Object all = elements();
    int length = java.lang.reflect.Array.getLength(all);
    if (index < 1 || count < 0 || index - 1 + count > length) {
      throw new SQLException("Index " + index + " and count " + count + " outside an ARRAY of " + length);
    }
    return copy(all, (int) index - 1, count);
  }

  @Override
  public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
    return toJdbc(getArray(index, count), map);
  }

  private static Object toJdbc(Object elements, Map<String, Class<?>> map) throws SQLException {
    if (!(elements instanceof STRUCT[])) {
      return elements;
    }
    Object[] result = new Object[((STRUCT[]) elements).length];
    for (int i = 0; i < result.length; i++) {
      result[i] = ((STRUCT[]) elements)[i] == null ? null : ((STRUCT[]) elements)[i].toJdbc(map);
    }
    return result;
  }

  @Override
  public ResultSet getResultSet() throws SQLException {
    throw new SQLFeatureNotSupportedException("ARRAY.getResultSet");
  }

  @Override
  public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
    throw new SQLFeatureNotSupportedException("ARRAY.getResultSet");
  }

  @Override
  public ResultSet getResultSet(long index, int count) throws SQLException {
    throw new SQLFeatureNotSupportedException("ARRAY.getResultSet");
  }

  @Override
  public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
    throw new SQLFeatureNotSupportedException("ARRAY.getResultSet");
  }

  @Override
  public void free() throws SQLException {
    elements = null;
  }
}
