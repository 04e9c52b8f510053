package oracle.communications.ordermanagement.handler.cartridge;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A class to handle Set Default Cartridge processing.
 *
 */
public class SetDefaultCartridgeProxy extends CallableProxy {

  /**
   * Enumeration for input/output parameters.
   */
  private enum Params {
      /**
       * Placeholder at ordinal 0, because JDBC parameter indexes start at 1; this makes
       * CARTRIDGE_NAMESPACE bind to the first placeholder and CARTRIDGE_VERSION to the second.
       */
      _dummy,
      CARTRIDGE_NAMESPACE,
      CARTRIDGE_VERSION
  };

  /**
   * The two placeholders are bound in the order namespace, then version, following the Params
   * ordinals.
   */
  private static final String SQL =
    "BEGIN OM_HANDLER_PKG.SET_DEFAULT_CARTRIDGE(?,?);END;";

  /**
   * Attribute holds returned error codes or null.
   */
  private ResultSet errorReasonsResultSet;

  /**
   * Attribute holds parameter passed to the procedure.
   */
  private final String namespace;
  private final String version;

  /**
   * Constructs a new Proxy to set the default version of a cartridge.
   *
   * @param namespace cartridge namespace to set as default.
   * @param version cartridge version to set as default.
   *
   */
  public SetDefaultCartridgeProxy(String namespace, String version) {
    this.namespace = namespace;
    this.version = version;
  }

  @Override
  protected String formSQL() {
    return SQL;
  }

  /**
   * Implementation populates prepared statement with actual parameter values.
   *
   * @param statement the {@code CallableStatement} to be bound
   * @throws SQLException if error occurs.
   */
  @Override
  public void prepareStatement(CallableStatement statement) throws SQLException {
    // Moving or adding enum constants shifts these indexes and changes which placeholder gets
    // which value.
    statement.setString(Params.CARTRIDGE_NAMESPACE.ordinal(), namespace);
    statement.setString(Params.CARTRIDGE_VERSION.ordinal(), version);
  }

  /**
   * Implementation retrieves output parameters.
   *
   * @param statement the {@code CallableStatement} from which to retrieve
   *                  output values
   * @return always {@code null}, the procedure has no output parameters
   * @throws SQLException if error occurs.
   */
  @Override
  protected ResultSet retrieveOutputValues(CallableStatement statement)
    throws SQLException {
    // The procedure has no output parameters, so nothing is read back from the statement.
    return null;
  }
}
