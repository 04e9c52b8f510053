// Stand-in for the Oracle JDBC driver's type codes, as used with registerOutParameter and
// setNull. They take the java.sql.Types values; CURSOR is the JDBC REF_CURSOR type.
package oracle.jdbc;

import java.sql.Types;

public final class OracleTypes {

  public static final int ARRAY = Types.ARRAY;

  public static final int CHAR = Types.CHAR;

  /**
   * The driver's own CURSOR code differs; this stub uses JDBC's REF_CURSOR.
   */
  public static final int CURSOR = Types.REF_CURSOR;

  public static final int INTEGER = Types.INTEGER;

  public static final int NUMBER = Types.NUMERIC;

  public static final int STRUCT = Types.STRUCT;

  public static final int VARCHAR = Types.VARCHAR;

  private OracleTypes() {
  }
}
