/*
 * Makes one cartridge, identified by namespace and version, the default. It reads both values from
 * a SetDefaultCartridgeRequest and checks the user's cartridge management access. It then confirms
 * that the metadata knows that pair before running SetDefaultCartridgeProxy against the database.
 * Success returns an empty response; every failure leaves as an exception.
 */
package oracle.communications.ordermanagement.handler.cartridge;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.AccessController;

import java.sql.SQLException;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.request.SetDefaultCartridgeRequest;
import oracle.communications.ordermanagement.response.SetDefaultCartridgeResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Processes a request to set a new default cartridge.
 *
 */
public class SetDefaultCartridgeHandler extends AbstractHandlerEJB {

  /**
   * Used only for the debug trace of the requested namespace and version.
   */
  private static final Log LOG =
    LogFactory.getLog(SetDefaultCartridgeHandler.class);
    
  /**
  * {@inheritDoc}
  */
  @Override
  public Response process(Request request) 
    throws OMSException, SQLException, ProxyException {
    // Declared before the try block so the values are still in scope after the request has been
    // unpacked.
    String namespace = null;
    String version = null;
    String userName = null;
    try {
      // A BadParameterException raised while reading the request is rethrown as a
      // ParameterException that keeps the original as its cause.
      SetDefaultCartridgeRequest cartridgeReq =
        (SetDefaultCartridgeRequest) request;
      userName = request.getUserID();
      namespace = cartridgeReq.getCartridgeNamespace();
      version = cartridgeReq.getCartridgeVersion();
    } catch (BadParameterException bpe) {
      throw new ParameterException(
        "Bad parameter exception " + bpe.getMessage(), bpe);
    }

    // The guard skips building the message string when debug logging is off.
    if (LOG.isDebugEnabled()) {
      StringBuilder builder = new StringBuilder();
      builder.append("SetDefaultCartridge [ namespace = ").append(namespace);
      builder.append(", version = ").append(version).append("]");
      LOG.debug(builder.toString());
    }

    // The access check comes first, so a user without cartridge management access reaches neither
    // the metadata nor the database.
    checkCartridgeManagementRole(userName);
    // A null result means the metadata has no cartridge with this namespace and version.
    CartridgeDef cartridgeDef =
      MetaDataManager.getMetaData().getCartridge(namespace, version);
    if (cartridgeDef != null) {
      SetDefaultCartridgeProxy proxy = null;
      // The finally block closes the proxy whether execute succeeds or throws. The null check
      // covers a constructor that throws before proxy is assigned.
      try {
        proxy = new SetDefaultCartridgeProxy(namespace, version);
        proxy.execute();
      } finally {
        if (proxy != null) {
          proxy.close();
        }
      }
    } else {
      // An unknown pair gives an unchecked IllegalArgumentException, not an OMSException. For
      // namespace abc and version 1.0 the message reads "SetDefaultCartridge [ namespace = abc,
      // version = 1.0 ] not found".
      throw new IllegalArgumentException(String.format(
        "SetDefaultCartridge [ namespace = %s, version = %s ] not found", 
          namespace, version));
    }
    // The response carries no data; returning normally is the success signal.
    return new SetDefaultCartridgeResponse();
  }

  /**
   * Check if the user has permission to manage the cartridges.
   *
   * @param username user name.
   * @throws OMSException if an error occurs.
   */
  private void checkCartridgeManagementRole(String username)
    throws OMSException {
    AccessController.checkCartridgeManagementAccess(username);
  }
}
