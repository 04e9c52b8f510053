// Stand-in for the Oracle JDBC driver's connection: a java.sql.Connection that can build a
// database collection (ARRAY) or object (STRUCT) of a named SQL type from Java values.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;

public interface OracleConnection extends Connection {

  /**
   * Returns an ARRAY of the collection type typeName holding the given elements (an array of
   * objects or of primitives).
   */
  default ARRAY createARRAY(String typeName, Object elements) throws SQLException {
    return new ARRAY(ArrayDescriptor.createDescriptor(typeName, this), this, elements);
  }

  /** Returns a STRUCT of the object type typeName holding the attributes in the type's order. */
  @Override
  default Struct createStruct(String typeName, Object[] attributes) throws SQLException {
    return new STRUCT(typeName, this, attributes);
  }
}
