/*
 * Lists the valid cartridges for a user who has cartridge management access. After the access
 * check it runs ListCartridgesProxy and reads each row, including three clob columns, into local
 * values. Only solution cartridges and standalone component cartridges become Cartridge objects.
 * These are gathered into a set that is returned read-only inside a ListCartridgesResponse. The
 * proxy, which owns the result set, is closed in a finally block whether reading succeeds or
 * fails.
 */
package oracle.communications.ordermanagement.handler.cartridgelist;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.AbstractProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.model.Cartridge;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.AccessController;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.request.ListCartridgesRequest;
import oracle.communications.ordermanagement.response.ListCartridgesResponse;
import oracle.communications.platform.cartridgemanagement.common.ManifestAttributeType;
import oracle.communications.platform.cartridgemanagement.common.ManifestHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ListCartridgesHandler extends AbstractHandlerEJB {

  private static final Log LOG = 
    LogFactory.getLog(ListCartridgesHandler.class);

  /**
   * {@inheritDoc}
   */
  @Override
  public Response process(Request request) 
    throws OMSException, SQLException, ProxyException {
    ListCartridgesResponse listCartridgesRes = null;
    ListCartridgesProxy proxy = null;
    Cartridge cartridge = null;
    String username = null;
    // A HashSet, so the row order that the query sorts by is not kept in the result.
    Set<CartridgeDef> cartridges = new HashSet<CartridgeDef>();

    // A BadParameterException while reading the user id is wrapped in a ParameterException with
    // the original as cause.
    try {
      ListCartridgesRequest listCartridgesRequest =
        (ListCartridgesRequest)request;
      username = listCartridgesRequest.getUserID();
    } catch (BadParameterException bpe) {
      throw new ParameterException("Bad parameter exception " + 
                                   bpe.getMessage(), bpe);
    }
    // The access check runs before the proxy is created, so a rejected user never triggers the
    // query.
    checkCartridgeManagementRole(username);
    try {
      proxy = new ListCartridgesProxy();
      // The result set belongs to the proxy and must be fully read before the proxy is closed in
      // the finally block.
      ResultSet rs = proxy.execute();

      while (rs.next()) {
        // The id is read through getInt and then widened to long, so it passes through the int
        // range.
        long cartridgeID = rs.getInt("CARTRIDGE_ID");
        String cartridgeType = rs.getString("CARTRIDGE_TYPE");
        String mnemonic = rs.getString("NAMESPACE_MNEMONIC");
        String description = rs.getString("NAMESPACE_DESCRIPTION");
        String version = rs.getString("VERSION");
        Timestamp timeStamp = rs.getTimestamp("TIMESTAMP");
        // Compared later with "Y", ignoring case; null or any other value means not the default.
        String isDefaultStr = rs.getString("DEFAULT_VERSION");
        String checksum = rs.getString("CHECKSUM");
        Timestamp lastUpdated = rs.getTimestamp("LAST_UPDATE");
        // Clob columns are converted to strings here, while the result set is still open.
        String copyright = AbstractProxy.readClob(rs.getClob("COPYRIGHT"));
        String license = AbstractProxy.readClob(rs.getClob("LICENSE"));
        String vendor = rs.getString("VENDOR");
        String buildId = rs.getString("BUILD_ID");
        String manifest = AbstractProxy.readClob(rs.getClob("MANIFEST"));
        String targetApplication = null;
        // A null or empty manifest is not parsed, which leaves targetApplication null. Otherwise
        // the manifest becomes an attribute map, and a missing required-target-version entry also
        // yields null.
        if (StringUtils.isNotEmpty(manifest)) {
          Map<String, String> localMap = ManifestHelper.getManifestMap(manifest);
          targetApplication = localMap.get(
            ManifestAttributeType.BUNDLE_REQUIRED_TARGET_VERSION.getAttributeType());
        }

        // only solution cartridges and standalone component cartridges are listed
        if (cartridgeType.equalsIgnoreCase(CartridgeDef.CartridgeType.SOLUTION.name()) || 
            Cartridge.isStandaloneCartridge(cartridgeID)) {

          // Only solution and standalone rows reach this point, so any type other than SOLUTION,
          // in any case, is recorded as COMPONENT. For example, "solution" maps to SOLUTION, and a
          // standalone row typed "component" maps to COMPONENT.
          cartridge =
              new Cartridge(mnemonic, description, cartridgeID, version, timeStamp, 
                            "Y".equalsIgnoreCase(isDefaultStr), checksum, buildId, lastUpdated,
                            (CartridgeDef.CartridgeType.SOLUTION.toString().equalsIgnoreCase(cartridgeType)) ? 
                                CartridgeDef.CartridgeType.SOLUTION :
                                CartridgeDef.CartridgeType.COMPONENT,
                                copyright, license, vendor, targetApplication);
            cartridges.add(cartridge);
        }
      }
      // The set is made unmodifiable before it is handed to the response, so holders of the
      // response cannot change it.
      cartridges = Collections.unmodifiableSet(cartridges);
      listCartridgesRes = new ListCartridgesResponse();
      listCartridgesRes.setCartridges(cartridges);
    } finally {
      if (proxy != null) {
        // Runs on both the normal and the exception path.
        proxy.close();
      }
    }
    // Reached only when the try block completes, so the response has always been set by this
    // point.
    return listCartridgesRes;
  }

  /**
   * Check caller has cartridge management role.
   * @param username of the user
   * @throws OMSException is thrown when user does not have correct role
   */
  private void checkCartridgeManagementRole(String username) 
                                                              throws OMSException {
    // Throws OMSException when the user lacks cartridge management access.
    AccessController.checkCartridgeManagementAccess(username);
  }
}
