package oracle.communications.ordermanagement.handler.cartridgelist;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ListCartridgesProxy extends PreparedProxy {

  /**
   * Only VALID rows with id above 1 are returned, ordered by namespace and then version; the
   * handler relies on the column names selected here.
   */
  private static final String SQL =
    "select cartridge_id, namespace_mnemonic, namespace_description, version, timestamp," +
    " status, default_version, annotation, last_update, build_id, cartridge_type, checksum, vendor, copyright, license, manifest " +
    "from om_cartridge where status='VALID' and cartridge_id > 1" +
      " order by namespace_mnemonic, version";

  /**
   * Implementation does not bind any parameters.
   *
   * @param statement  the statement, left unchanged
   * @throws SQLException if error occurs
   */
  @Override
  public void prepareStatement(PreparedStatement statement) throws SQLException {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String formSQL() {
    return SQL;
  }
}
