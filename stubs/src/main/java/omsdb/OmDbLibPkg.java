// Stand-in for the product's database package om_db_lib_pkg (PL/SQL, which can't be had): the
// members that the program calls, on the embedded database.
package omsdb;

import java.sql.SQLException;

/** om_db_lib_pkg: lookups on orders. */
public final class OmDbLibPkg {

  private OmDbLibPkg() {
  }

  /**
   * om_db_lib_pkg.get_cartridge_id_by_order_id: the cartridge of the order, with its order type
   * and source. An unknown order raises ORA-20012.
   */
  @Params({"a_order_seq_id", "a_order_type_id", "a_order_source_id"})
  public static Object getCartridgeIdByOrderId(Call call) throws SQLException {
    Object[] header = OmHandlerPkg.orderHeader(call, call.getLong("a_order_seq_id"));
    call.set("a_order_type_id", header[0]);
    call.set("a_order_source_id", header[1]);
    return header[2];
  }
}
