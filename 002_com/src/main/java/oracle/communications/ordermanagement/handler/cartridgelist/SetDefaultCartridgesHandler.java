/*
 * Sets defaults for several cartridges in one call. For each CartridgeDef in the request it builds
 * a single SetDefaultCartridgeRequest and dispatches it through RequestProcessorSupport. A
 * RemoteException or OMSException is turned into a localized message, and the loop moves on
 * instead of stopping. The response holds only the failures, as a read-only map from cartridge to
 * message. An empty map therefore means every dispatched request returned without one of those
 * exceptions.
 */
package oracle.communications.ordermanagement.handler.cartridgelist;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.util.I18NResources;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.request.SetDefaultCartridgeRequest;
import oracle.communications.ordermanagement.request.SetDefaultCartridgesRequest;
import oracle.communications.ordermanagement.response.SetDefaultCartridgeResponse;
import oracle.communications.ordermanagement.response.SetDefaultCartridgesResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Processes a request to set cartridge defaults.
 *
 */
public final class SetDefaultCartridgesHandler extends AbstractHandlerEJB {

  private static final Log LOG =
    LogFactory.getLog(SetDefaultCartridgesHandler.class);
    
  /**
   * The SQL error code that convertProxyException reports with the "cartridgenotexist" text; any
   * other code passes the database message through.
   */
  private static final int INVALID_ERROR_CODE = 20111;
    
  /**
  * {@inheritDoc}.
  */
  @Override
  public Response process(Request request) 
    throws OMSException, SQLException, ProxyException {
    String userName = null;
    Locale locale = null;
    // Filled only for cartridges whose request failed.
    Map<CartridgeDef, String> errorsMap = new HashMap<>();
    Set<CartridgeDef> cartridges;
    try {
      SetDefaultCartridgesRequest cartridgeReq =
        (SetDefaultCartridgesRequest) request;
      userName = request.getUserID();
      cartridges = cartridgeReq.getCartridges();
      locale = cartridgeReq.getLocale();
      // Falls back to the JVM default locale, so the later message formatting always has a locale.
      if (locale == null) {
        locale = Locale.getDefault();
      }
    } catch (BadParameterException bpe) {
      throw new ParameterException(
        "Bad parameter exception " + bpe.getMessage(), bpe);
    }

    // Each cartridge is handled on its own. Only RemoteException and OMSException are caught per
    // cartridge; any other exception ends the whole call.
    for (CartridgeDef cartridge : cartridges) {
      // Each single request carries the batch's user id and a constant 1 as its first constructor
      // argument.
      SetDefaultCartridgeRequest defaultCartridgeReq =
        new SetDefaultCartridgeRequest(1, userName);
      defaultCartridgeReq.setCartridgeNamespace(cartridge.getMnemonic());
      defaultCartridgeReq.setCartridgeVersion(cartridge.getVersion());
      try {
        // The response is never read; success means only that no exception was thrown.
        SetDefaultCartridgeResponse response = 
          (SetDefaultCartridgeResponse)
            RequestProcessorSupport.processRequest(defaultCartridgeReq,
              getUserInfo());
      } catch (RemoteException | OMSException ex) {
        // Namespace and version joined by a slash, for example "mycart/1.0.0", used only in the
        // log entry.
        String cartridgeKey =
          cartridge.getMnemonic() + "/" + cartridge.getVersion();
        LOG.error("Error setting the default for cartridge " + cartridgeKey, 
          ex);
        String i18nName = "failedtosetdefault";
        String[] args = null;
        // Empty when the exception's direct cause is not an SQLException.
        String exceptionMessage = convertProxyException(ex, locale);
        // The arguments fill the "failedtosetdefault" template in this order: namespace, version,
        // reason.
        args = new String[] { cartridge.getMnemonic(), cartridge.getVersion(),
          exceptionMessage};
        String message = I18NResources.formatErrorMessage(i18nName, args, 
          locale);
        errorsMap.put(cartridge, message);
      }
    }
    // Wrapped as read-only before it goes into the response.
    errorsMap = Collections.unmodifiableMap(errorsMap);
    SetDefaultCartridgesResponse response = new SetDefaultCartridgesResponse();
    response.setFailedCartridges(errorsMap);
    return response;
  }

  /**
   * Converts the thrown exception into a user friendly message.
   *
   * @param ex The exception.
   * @param locale requested locale.
   * @return the reason text, empty if the cause is not an SQLException
   * @throws OMSException if an error occurs.
   */
  private String convertProxyException(Exception ex, Locale locale) 
    throws OMSException {
    // Only the direct cause is examined, not deeper causes. If that cause is an SQLException with
    // code 20111, the reason is the localized "cartridgenotexist" text. Any other error code gives
    // the SQLException message, and a null or non-SQL cause leaves the reason empty.
    Throwable cause = ex.getCause();
    String reason = "";
    if (cause instanceof SQLException) {
      SQLException sqlCause = (SQLException)cause;
      int errorCode = sqlCause.getErrorCode();
      if (errorCode == INVALID_ERROR_CODE) {
        String i18nName = "cartridgenotexist";
        reason = I18NResources.getError(i18nName, locale);
      } else {
        reason = cause.getMessage();
      }
    }

    return reason;
  }
}
