package com.brivanex.oms.logging;

import java.net.URL;
import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The OMS Error Catalog. Contains methods for all messages that are logged by
 * OMS. Messages can contain placeholders for parameters that are passed to the
 * <code>log</code> methods. The catalog methods format the pre-defined log
 * message using the parameters.
 */
@Deprecated
public class OMSCatalogLogger {

	/**
	 * <msg>Order type/source is not found. The order type={1} /source={0} 
	 * either does not exist, or is not available to the user.</msg>
	 * <detail>Check that the specified order type and order source id exists 
	 * in the OMS database and is available to the user.</detail>
	 * 
	 * @param source Order Source ID
	 * @param type Order Type
	 */
	private static Log log_logSourceTypeNotFound =
		LogFactory.getLog("com.brivanex.oms.core.logSourceTypeNotFound");
	/**
	 * The placeholder index, not the order in the text, picks the argument. The type is printed
	 * first but is {1}, so it is the second element of the args array.
	 */
	private static MessageFormat msglogSourceTypeNotFound =
		new MessageFormat("Order type/source is not found. The "
			+ "order type={1} /source={0} either does not exist, or is not " + "available to the user.");

	/**
	 * Always returns null, whether or not anything was logged. A caller gets no formatted text
	 * back from any method in this class.
	 */
	public static String logSourceTypeNotFound(String source, String type) {
		// The level check comes first, so no array is built and no formatting is done while error
		// logging is off for this logger name.
		if (log_logSourceTypeNotFound.isErrorEnabled()) {
			// A null argument is formatted as the text "null", not rejected. The same holds for
			// every String parameter in this class.
			Object[] args = { source, type };
			log_logSourceTypeNotFound.error(msglogSourceTypeNotFound.format(args));
		}
		return null;
	}

	/**
	 * <msg>Order is not found. The order with orderid={0} and
	 * orderHistId={1} does not exist, or is not available to the user.</msg> 
	 * <detail>Check that the specified order and order history exists
	 *  in the OMS database and is available to the user.</detail>
	 * 
	 * @param orderId Order ID
	 * @param orderHistId Order history ID
	 */
	private static Log log_logOrderNotFound =
		LogFactory.getLog("com.brivanex.oms.core.logOrderNotFound");
	/**
	 * The text of this pattern contains no single quotes. MessageFormat treats an apostrophe as
	 * the start of quoted text, so adding one would hide the placeholders that follow it unless it
	 * is doubled.
	 */
	private static MessageFormat msglogOrderNotFound =
		new MessageFormat("Order is not found. The order with"
		 + " orderid={0} and orderHistId={1} does not exist, "
		 + "or is not available to the user.");

	/**
	 * The argument order must match {0} and {1}: the order id first, then the history id.
	 */
	public static String logOrderNotFound(String orderId, String orderHistId) {
		if (log_logOrderNotFound.isErrorEnabled()) {
			Object[] args = { orderId, orderHistId };
			log_logOrderNotFound.error(msglogOrderNotFound.format(args));
		}
		return null;
	}


	/**
	 * <msg>Order template is not found. The order template does not 
	 * exist, or is not available to the user.</msg>
	 * <detail>Check that the specified order template and order source id
	 *  exists in the OMS database and is available to the user.</detail>
	 *
	 */
	private static Log log_logOrderTemplateNotFound =
		LogFactory.getLog("com.brivanex.oms.core.logOrderTemplateNotFound");
	/**
	 * This pattern has no placeholders, so the empty argument array is enough to format it.
	 */
	private static MessageFormat msglogOrderTemplateNotFound = new MessageFormat("Order template is not found. The "
			+ "order template does not exist, or is not " + "available to the user.");
	/**
	 * Takes no parameters. The logged text is fixed and does not identify which template was
	 * missing.
	 */
	public static String logOrderTemplateNotFound() {
		if (log_logOrderTemplateNotFound.isErrorEnabled()) {
			Object[] args = { };
			log_logOrderTemplateNotFound.error(msglogOrderTemplateNotFound.format(args));
		}
		return null;
	}


	/**
	 * <msg>Remark is not found. The given remark (orderid={0}, histid={1} remarkid={2}) 
	 * does not match a remark in OMS.</msg>
	 * <detail>Check that the specified remark exists in the OMS database.</detail>
	 * @param orderId 
	 * @param orderHistId
	 * @param remarkId
	 */
	private static Log log_logRemarkNotFound =
		LogFactory.getLog("com.brivanex.oms.core.logRemarkNotFound");
	/**
	 * The argument order must match {0}..{2}: order id, history id, then remark id.
	 */
	private static MessageFormat msglogRemarkNotFound =
		new MessageFormat("Remark is not found. The given remark"+
			" (orderid={0}, histid={1} remarkid={2}) does not match a remark in OMS.");

	/**
	 * Logged at error level under the logger name ending in logRemarkNotFound. Returns null.
	 */
	public static String logRemarkNotFound(String orderId, String orderHistId, String remarkId) {
			if (log_logRemarkNotFound.isErrorEnabled()) {
				Object[] args = { orderId, orderHistId, remarkId };
				log_logRemarkNotFound.error(msglogRemarkNotFound.format(args));
			}
			return null;
	}

	/**
	 * <msg>Header for mnemonic path is not found. The
	 * header for mnemonic path={0} does not exist, or is not
	 * available to the user.</msg>
	 * <detail>Check that the specified mnemonic path
	 * exists in the OMS database and is available to the user.</detail>
	 * 
	 * @param mnemonicPath
	 */
	private static Log log_logHeaderNotFound =
		LogFactory.getLog("com.brivanex.oms.core.logHeaderNotFound");
	/**
	 * The mnemonic path is inserted as given, with no escaping. Text containing braces is printed
	 * literally because it is an argument, not part of the pattern.
	 */
	private static MessageFormat msglogHeaderNotFound =
		new MessageFormat("Header for mnemonic path is not found. The"
			+ " header for mnemonic path={0} does not exist, or is not "
			+ "available to the user.");
	public static String logHeaderNotFound(String mnemonicPath) {
		if (log_logHeaderNotFound.isErrorEnabled()) {
			Object[] args = { mnemonicPath };
			log_logHeaderNotFound.error(msglogHeaderNotFound.format(args));
		}
		return null;
	}

	/**
	 * <msg>The format of the order data is not correct. The
	 * message details the error location. Invalid data = {0}</msg>
	 * 
	 * <detail>Check the format of the data that you are sending
	 * for the order creation/update.</detail>
	 *
	 * @param orderdata
	 *            the invalid order data.
	 */
	private static Log log_logOrderDataInvalid =
		LogFactory.getLog("com.brivanex.oms.core.logOrderDataInvalid");
	/**
	 * {0} receives the invalid order data as a whole, so a large payload produces a log line just
	 * as large.
	 */
	private static MessageFormat msglogOrderDataInvalid =
		new MessageFormat("The format of the order "
			+ "data is not correct. The message details the error "
			+ "location. Invalid data = {0}");

	/**
	 * The order data is passed through unchanged into the message.
	 */
	public static String logOrderDataInvalid(
		String orderdata) {
		if (log_logOrderDataInvalid.isErrorEnabled()) {
					Object[] args = { orderdata };
					log_logOrderDataInvalid.error(msglogOrderDataInvalid.format(args));
				}
		return null;
	}


	/**
	 * <msg>An attempt to update an order was made without first retrieving the order with
	 * an Accept parameter of true. Order (orderid={0} histid={1}) has not been accepted
	 * by user={2}.</msg>
	 * <detail>Ensure that the order is first retrieved with Accept=true for userid={2} prior to updating
	 * with userid={2}</detail>
	 *
	 * @param orderId Order ID
	 * @param orderHistId Order history ID
	 * @param userid the user who has not accepted the order.
	 */
	private static Log log_logOrderNotAcceptedByUser =
		LogFactory.getLog("com.brivanex.oms.core.logOrderNotAcceptedByUser");
	/**
	 * {2} is the user id and appears once in the text. The adjacent string pieces are joined with
	 * spaces at their boundaries, so the words do not run together.
	 */
	private static MessageFormat msglogOrderNotAcceptedByUser =
		new MessageFormat("An attempt to update an order was made without first " + 
				"retrieving the order with an Accept parameter of true." +
				" Order (orderid={0} histid={1}) has not been accepted " +
				"by user={2}.");

	/**
	 * The argument order must match the placeholders: order id, history id, then user id.
	 */
	public static String logOrderNotAcceptedByUser(String orderId, String orderHistId, String userid) {
		if (log_logOrderNotAcceptedByUser.isErrorEnabled()) {
					Object[] args = { orderId, orderHistId, userid };
					log_logOrderNotAcceptedByUser.error(msglogOrderNotAcceptedByUser.format(args));
		}
		return null;
	}


    /**
     * <msg>Order update failed. The order (orderid={0} histid={1}) could not
     * be updated due to a data format error. The message details the reason for failure. Data={2}</msg>
     * <detail>Ensure that the data specified in the update is able to be applied correctly to the order.</detail>
     *
     * @param orderId ID of order being updated.
     * @param histid history ID of order being updated.
     * @param data the data that could not be applied.
     */
    
    private static Log log_logOrderUpdateFailed =
		LogFactory.getLog("com.brivanex.oms.core.logOrderUpdateFailed");
    /**
     * {2} carries the data that could not be applied, inserted in full.
     */
    private static MessageFormat msglogOrderUpdateFailed =
		new MessageFormat("Order update failed. The order (orderid={0} histid={1}) "+
                          "could not be updated due to a data format error. The message details " +
                          "the reason for failure. Data={2}");

	/**
	 * The argument order must match {0}..{2}: order id, history id, then data.
	 */
	public static String logOrderUpdateFailed(String orderId, String histid, String data) {
		if (log_logOrderUpdateFailed.isErrorEnabled()) {
					Object[] args = { orderId, histid, data };
					log_logOrderUpdateFailed.error(msglogOrderUpdateFailed.format(args));
		}
		return null;
	}

    /**
     *<msg>Mandatory check failed. A mandatory field was not given a value when attempting
     * to create, assign, complete, or suspend an order. {2} number of data was missing for
     * order with order id={0}, order history id={1}. The first missing/extra node is node id={3}
     * and order type={4}.</msg>
     *<detail>Ensure that the data specified in the update is able to be applied correctly to the order.</detail>
     *
     * @param orderID Order ID
     * @param orderHistID Order history ID
     * @param num the number of missing or extra nodes
     * @param firstNodeID the first node that is missing or extra
     * @param firstNodeType the order type of the order being created/updated
     */
    private static Log log_logMandatoryCheckFailed =
		LogFactory.getLog("com.brivanex.oms.core.logMandatoryCheckFailed");

    /**
     * The placeholders appear out of index order in the text. {2}, the count, is printed before
     * {0} and {1}, so the array order must follow the indexes, not the reading order.
     */
    private static MessageFormat msglogMandatoryCheckFailed =
		new MessageFormat("Mandatory check failed. A mandatory field " +
                          "was not given a value when attempting to create, assign, complete, " +
                          "or suspend an order. {2} number of data was missing for order " +
                          "with order id={0}, order history id={1}. The first missing/extra node is node id={3} " +
                          "and order type={4}.");

	/**
	 * The count is taken as a String, so it is printed exactly as given, with no number
	 * formatting.
	 */
	public static String logMandatoryCheckFailed(
		String orderID,
		String orderHistID,
		String num, 
		String firstNodeID, 
		String firstNodeType) {
		if (log_logMandatoryCheckFailed.isErrorEnabled()) {
					Object[] args = { orderID, orderHistID, num, firstNodeID, firstNodeType };
					log_logMandatoryCheckFailed.error(msglogMandatoryCheckFailed.format(args));
		}
		return null;
	}

    /**
     * <msg>Transition is invalid. The order (orderid={0} histid={1})
     * cannot be transitioned to state={2}. Use ListStatesNStatuses.Request to get a list of valid states.</msg>
     * <detail>Ensure that the data specified in the CompleteOrder request refer to a valid state.</detail>
     *
     * @param orderid
     * @param histid
     * @param state
     */
    private static Log log_logTransistionInvalid =
		LogFactory.getLog("com.brivanex.oms.core.logTransistionInvalid");
    /**
     * The state mnemonic is inserted at {2}.
     */
    private static MessageFormat msglogTransistionInvalid =
		new MessageFormat("Transition is invalid. The order (orderid={0} histid={1}) " +  
                          "cannot be transitioned to state={2}. Use ListStatesNStatuses.Request " + 
                          "to get a list of valid states.");

	/**
	 * The argument order must match {0}..{2}: order id, history id, then state.
	 */
	public static String logTransistionInvalid(String orderid, String histid, String state) {
		if (log_logTransistionInvalid.isErrorEnabled()) {
					Object[] args = { orderid, histid, state };
					log_logTransistionInvalid.error(msglogTransistionInvalid.format(args));
		}
		return null;
	}

    /**
     *<msg>Unable to accept order. When retrieving an order
     * for update, the order (orderid={0} histid={1}) cannot be accepted by the current
     * user={2}</msg>
     *<detail>Ensure that the order is not already assigned to another user.</detail>
     *
     * @param orderid ID of order being updated.
     * @param histid history ID of order being updated.
     * @param userid user currently logged on
     */

    private static Log log_logUnableToAccept =
		LogFactory.getLog("com.brivanex.oms.core.logUnableToAccept");
    /**
     * The ids reach this pattern as boxed Long values, not Strings.
     */
    private static MessageFormat msglogUnableToAccept =
		new MessageFormat("Unable to accept order. When retrieving an order " +
					"for update, the order (orderid={0} histid={1}) cannot be accepted " +
                    "by the current user={2}");

	/**
	 * The ids are long primitives and are autoboxed to Long in the array. MessageFormat formats
	 * numbers using the default locale, so 1234567 prints as "1,234,567" in an English locale
	 * instead of "1234567".
	 */
	public static String logUnableToAccept(long orderid, long histid, String userid) {
		if (log_logUnableToAccept.isErrorEnabled()) {
					Object[] args = { orderid, histid, userid };
					log_logUnableToAccept.error(msglogUnableToAccept.format(args));
		}
		return null;
	}

    /**
     * <msg>User is not found. The order orderid={0} histid={1} cannot be assigned to userid={2}.</msg>
     * <detail>Make sure to specify a valid user when assigning an order.</detail>
     *
     * @param orderid ID of order being updated.
     * @param histid history ID of order being updated.
     * @param userid identification of user who should be assigned the order.
     */

    private static Log log_logUserNotFound =
		LogFactory.getLog("com.brivanex.oms.core.logUserNotFound");
	/**
	 * The argument order must match the text: order id, history id, then the user who could not be
	 * assigned.
	 */
	private static MessageFormat msglogUserNotFound =
		new MessageFormat("User is not found. The order orderid={0} histid={1} "
							+"cannot be assigned to userid={2}.");

	/**
	 * Logged at error level. Returns null.
	 */
	public static String logUserNotFound(String orderid, String histid, String userid) {
		if (log_logUserNotFound.isErrorEnabled()) {
					Object[] args = { orderid, histid, userid };
					log_logUserNotFound.error(msglogUserNotFound.format(args));
		}
		return null;
	}
    /**
     * <msg>Invalid state mnemonic. The order (orderid={0} histid={1}) 
     * cannot be suspended with the given state (state={2}) mnemonic. 
     * Note: Only user-defined states are valid. If you want to complete or assign
     * an order, you must use the appropriate request.</msg>
     * <detail>Ensure that the data specified in the SuspendOrder request refer to 
     * a valid state for the order being suspended.</detail>
     *
     * @param orderid ID of order being updated.
     * @param histid history ID of order being updated.
     * @param state user defined state to suspend the order in
     */

    private static Log log_logInvalidStateMnemonic = 
    	LogFactory.getLog("com.brivanex.oms.core.logInvalidStateMnemonic");
    /**
     * {2} is the state mnemonic that was rejected for the suspend.
     */
    private static MessageFormat msglogInvalidStateMnemonic = 
    	new MessageFormat("Invalid state mnemonic. The order (orderid={0} histid={1}) " +
                          "cannot be suspended with the given state (state={2}) mnemonic. " +
                          "Note: Only user-defined states are valid. If you want to complete or assign " +
                          "an order, you must use the appropriate request.");
    
    /**
     * The argument order must match {0}..{2}: order id, history id, then state.
     */
    public static String logInvalidStateMnemonic(String orderid, String histid, String state) {
		if (log_logInvalidStateMnemonic.isErrorEnabled()) {
					Object[] args = { orderid, histid, state };
					log_logInvalidStateMnemonic.error(msglogInvalidStateMnemonic.format(args));
		}
		return null;
	}

    /**
     * <msg>Invalid status mnemonic. The order (orderid={0} histid={1}) 
     * cannot be completed with the given status mnemonic (status={2}).
     * </msg>
     * <detail>Ensure that the data specified in the CompleteOrder request refer to 
     * a valid status for the order being completed.</detail>
     *
     * @param orderid ID of order being updated.
     * @param histid history ID of order being updated.
     * @param status status mnemonic to complete the order with
     */

    private static Log log_logInvalidStatusMnemonic = 
    	LogFactory.getLog("com.brivanex.oms.core.logInvalidStatusMnemonic");
    /**
     * {2} is the status mnemonic that was rejected for the complete.
     */
    private static MessageFormat msglogInvalidStatusMnemonic = 
    	new MessageFormat("Invalid status mnemonic. The order (orderid={0} histid={1}) " +
                          "cannot be completed with the given status mnemonic (status={2}).");
    
    /**
     * The argument order must match {0}..{2}: order id, history id, then status.
     */
    public static String logInvalidStatusMnemonic(String orderid, String histid, String status) {
		if (log_logInvalidStatusMnemonic.isErrorEnabled()) {
					Object[] args = { orderid, histid, status };
					log_logInvalidStatusMnemonic.error(msglogInvalidStatusMnemonic.format(args));
		}
		return null;
	}

    /**
     * <msg>Remark cannot be modified. The time interval in which a created remark can be 
     * modified has elapsed. The remark can no longer be modified. (orderid={0} histid={1} 
     * remarkid={2} userid={3} )</msg>
     * <detail>Ensure that a remark can only be modified by the user who created it, 
     * and only in the time interval defined in the oms-config.xml file.</detail>
     *
     * @param orderid ID of order 
     * @param histid history ID of order
     * @param remarkid ID of remark being modified
     * @param userid identification of the user modifying the remark
     */

    private static Log log_logRemarkCannotBeModified = 
    	LogFactory.getLog("com.brivanex.oms.core.logRemarkCannotBeModified");
    /**
     * Four placeholders: order, history, remark, then user.
     */
    private static MessageFormat msglogRemarkCannotBeModified = 
    	new MessageFormat("Remark cannot be modified. The time interval in which a created remark can be " +
                          "modified has elapsed. The remark can no longer be modified. (orderid={0} histid={1} " +
                          "remarkid={2} userid={3} )");
    
    /**
     * The four String arguments go into the array in placeholder order.
     */
    public static String logRemarkCannotBeModified(String orderid, String histid,
    		String remarkid, String userid) {
		if (log_logRemarkCannotBeModified.isErrorEnabled()) {
					Object[] args = { orderid, histid, remarkid, userid };
					log_logRemarkCannotBeModified.error(msglogRemarkCannotBeModified.format(args));
		}
		return null;
	}


    /**
     * <msg>Request Unknown. The request type could not be
     * identified. Type given={0}</msg>
     * <detail>Check that the type specified in the tag is an OMS
     * supported request type.</detail>
     *
     * @param type
     */
    private static Log log_logRequestUnkown =
        LogFactory.getLog("com.brivanex.oms.core.logRequestUnkown");
    /**
     * {0} is the request type that could not be identified.
     */
    private static MessageFormat msglogRequestUnkown =
        new MessageFormat("Request Unknown. The request type could not "
            + "be identified. Type given={0}");

    /**
     * Logged at error level. Returns null.
     */
    public static String logRequestUnkown(String type) {
        if (log_logRequestUnkown.isErrorEnabled()) {
            Object[] args = { type };
            log_logRequestUnkown.error(msglogRequestUnkown.format(args));
        }
        return null;
    }

    /**
     * <msg>Request parameter error. A parameter for
     * the request is missing or invalid. The message details the parameter in question
     * Parameter = {0}, request type = {1}.</msg>
     * <detail>Correct the request so that the parameter identified in the error message is
     * valid and set.</detail>
     *
     * @param parameter
     * @param requestType
     */
    private static Log log_logRequestParameterError =
        LogFactory.getLog("com.brivanex.oms.core.logRequestParameterError");
    /**
     * {0} is the parameter and {1} is the request type.
     */
    private static MessageFormat msglogRequestParameterError =
        new MessageFormat("Request parameter error. A parameter for "
            + "the request is missing or invalid. The message details the parameter"
            + " in question Parameter = {0}, request type = {1}.");

    /**
     * The parameter comes before the request type, matching {0} and {1}.
     */
    public static String logRequestParameterError(String parameter, String requestType) {
        if (log_logRequestParameterError.isErrorEnabled()) {
            Object[] args = { parameter, requestType };
            log_logRequestParameterError.error(msglogRequestParameterError.format(args));
        }
        return null;
    }

    /**
     * <msg>Not authorized. The user={0} is not authorized to make the request={1}.</msg>
     * <detail>Make sure that you are logged on with an account that has the correct permissions.</detail>
     *
     * @param userid
     * @param request the request type
     */
    private static Log log_logNotAuthorized =
        LogFactory.getLog("com.brivanex.oms.core.logNotAuthorized");
    /**
     * {0} is the user and {1} is the request.
     */
    private static MessageFormat msglogNotAuthorized =
        new MessageFormat("Not authorized. The user={0} is not authorized to make the request={1}.");

    /**
     * The user id must come first, so it lands in {0}.
     */
    public static String logNotAuthorized(String userid, String request) {
        if (log_logNotAuthorized.isErrorEnabled()) {
            Object[] args = { userid, request };
            log_logNotAuthorized.error(msglogNotAuthorized.format(args));
        }
        return null;
    }

    /**
     * <msg>Conditional transition in a workstream process has failed.
     * {0}</msg>
     * <detail>Check the workstream process definition for errors in defining
     * the conditions for transitions to other processes or process positions.
     * </detail>
     *
     * @param msg - more details on the failure.
     */
    private static Log log_logConditionalTransitionFailed =
        LogFactory.getLog("com.brivanex.oms.core.logConditionalTransitionFailed");
    /**
     * The whole detail text goes into {0}, appended after the fixed prefix.
     */
    private static MessageFormat msglogConditionalTransitionFailed =
        new MessageFormat("Conditional transition in a workstream process has failed. {0}");

    /**
     * The detail text is appended to the fixed prefix.
     */
    public static String logConditionalTransitionFailed(String msg) {
        if (log_logConditionalTransitionFailed.isErrorEnabled()) {
            Object[] args = { msg };
            log_logConditionalTransitionFailed.error(msglogConditionalTransitionFailed.format(args));
        }
        return null;
    }

    /**
     * <msg>Security violation by user = {0}</msg>
     * <detail>Either someone is trying to access OMS bypassing login (not likely,
     * as the application server guards against this) or the OMS jar files are not protected
     * on the application server, and someone tried to gain access by forging a
     * com.brivanex.mtp.security.UserInfo object to pass to OMS. To remedy the situation, ensure that
     * the OMS jar files are password protected on the application server.</detail>
     *
     * @param userid the user involved in the security violation.
     */
    private static Log log_logSecurityViolation =
        LogFactory.getLog("com.brivanex.oms.core.logSecurityViolation");
    /**
     * Only the user id is recorded. No host or request appears in this message.
     */
    private static MessageFormat msglogSecurityViolation =
        new MessageFormat("Security violation by user = {0}");

    /**
     * Logged at error level under the logger name ending in logSecurityViolation.
     */
    public static String logSecurityViolation(String userid) {
        if (log_logSecurityViolation.isErrorEnabled()) {
            Object[] args = { userid };
            log_logSecurityViolation.error(msglogSecurityViolation.format(args));
        }
        return null;
    }

    /**
     * <msg>Naming exception was thrown while looking up JNDI name={0}.</msg>
     * <detail>The JNDI name could not be found. Check the config file to
     * ensure that the JNDI name is correct. If necessary, refer to the
     * JPD4 documentation for server configuration to verify that all servers
     * have started correctly.
     *
     * @param name the JNDI name that could not be found.
     */
    private static Log log_logNamingException =
        LogFactory.getLog("com.brivanex.oms.core.logNamingException");
    /**
     * {0} is the JNDI name that was being looked up.
     */
    private static MessageFormat msglogNamingException =
        new MessageFormat("Naming exception was thrown while looking up JNDI name={0}.");

    /**
     * Takes only the name, not the exception, so no stack trace is logged.
     */
    public static String logNamingException(String name) {
        if (log_logNamingException.isErrorEnabled()) {
            Object[] args = { name };
            log_logNamingException.error(msglogNamingException.format(args));
        }
        return null;
    }

    /**
     * <msg>Remote exception thrown, while access object = {0}</msg>
     * <detail>A remote exception was thrown when accessing the object
     * identified in the message. This is probably due to the object
     * not having been created due to an exception thrown during creation.
     *
     * @param name the JNDI name of the object that threw the remote exception.
     */
    private static Log log_logRemoteException =
        LogFactory.getLog("com.brivanex.oms.core.logRemoteException");
    /**
     * {0} is the name of the object being accessed.
     */
    private static MessageFormat msglogRemoteException =
        new MessageFormat("Remote exception thrown, while access object = {0}");

    /**
     * Takes only the name, so no stack trace is logged.
     */
    public static String logRemoteException(String name) {
        if (log_logRemoteException.isErrorEnabled()) {
            Object[] args = { name };
            log_logRemoteException.error(msglogRemoteException.format(args));
        }
        return null;
    }


    /**
     * <msg>EJB Create exception thrown while creating object={0}.</msg>
     * <detail>An error occurred in the JNDI name identified in the message, on the create()
     * method. If necessary, refer to the
     * JPD4 documentation for server configuration to verify that all servers
     * have started correctly.
     *
     * @param name the JNDI name that could not be found.
     */
    private static Log log_logEJBCreateException =
        LogFactory.getLog("com.brivanex.oms.core.logEJBCreateException");
    /**
     * {0} is the name of the object being created.
     */
    private static MessageFormat msglogEJBCreateException =
        new MessageFormat("EJB Create exception thrown while creating object={0}.");

    /**
     * Takes only the name, so no stack trace is logged.
     */
    public static String logEJBCreateException(String name) {
        if (log_logEJBCreateException.isErrorEnabled()) {
            Object[] args = { name };
            log_logEJBCreateException.error(msglogEJBCreateException.format(args));
        }
        return null;
    }

    /**
     * <msg>Unknown exception thrown, message={0}.</msg>
     * <detail>An unknown exception has been thrown.</detail>
     *
     * @param message content of exception.
     */
    private static Log log_logUnknownException =
        LogFactory.getLog("com.brivanex.oms.core.logUnknownException");
    /**
     * {0} is the exception message text.
     */
    private static MessageFormat msglogUnknownException =
        new MessageFormat("Unknown exception thrown, message={0}.");

    /**
     * Takes the message text only. The stack trace of the exception is not logged here.
     */
    public static String logUnknownException(String message) {
        if (log_logUnknownException.isErrorEnabled()) {
            Object[] args = { message };
            log_logUnknownException.error(msglogUnknownException.format(args));
        }
        return null;
    }

    /**
     * <msg>Cannot deliver JMS message to queue = {0}</msg>
     * <detail>Check that the omsQueue and omsConnectionFactory are running and
     * have the correct JNDI name.</detail>
     *
     * @param arg queue name
     */
    private static Log log_logCannotDeliverMessage =
        LogFactory.getLog("com.brivanex.oms.core.logCannotDeliverMessage");
    /**
     * {0} is the queue name.
     */
    private static MessageFormat msglogCannotDeliverMessage =
        new MessageFormat("Cannot deliver JMS message to queue = {0}");

    /**
     * Logged at error level. Returns null.
     */
    public static String logCannotDeliverMessage(String arg) {
        if (log_logCannotDeliverMessage.isErrorEnabled()) {
            Object[] args = { arg };
            log_logCannotDeliverMessage.error(msglogCannotDeliverMessage.format(args));
        }
        return null;
    }


	/**
	 * <msg>Invalid XML document, doc={0}.</msg>
	 * <detail>Check the specified XML document for syntax errors
	 *	or remove references to OMS XML schemas.</detail>
	 */
	private static Log log_logInvalidXMLDocument =
		LogFactory.getLog("com.brivanex.oms.core.logInvalidXMLDocument");
	/**
	 * The whole document is inserted at {0}, so large documents make long log lines.
	 */
	private static MessageFormat msglogInvalidXMLDocument =
		new MessageFormat("Invalid XML document, doc={0}.");

	/**
	 * Logged at error level. Returns null.
	 */
	public static String logInvalidXMLDocument(String doc) {
		if (log_logInvalidXMLDocument.isErrorEnabled()) {
				Object[] args = { doc };
				log_logInvalidXMLDocument.error(msglogInvalidXMLDocument.format(args));
		}
		return null;
	}

    /**
     * <msg>OMS Configuration Parameter: {0} = {1}</msg>
     * <detail>Information message, optionally logged at OMS startup.</detail>
     *
     * @param name configuration parameter name.
     * @param value configuration parameter value.
     */
    private static Log log_logConfigurationParameter =
        LogFactory.getLog("com.brivanex.oms.core.logConfigurationParameter");
    /**
     * {0} is the parameter name and {1} is its value.
     */
    private static MessageFormat msglogConfigurationParameter =
        new MessageFormat("OMS Configuration Parameter: {0} = {1}");

    /**
     * Logged at info, not error, so it is suppressed whenever the level for this logger is above
     * info.
     */
    public static String logConfigurationParameter(String name, String value) {
        if (log_logConfigurationParameter.isInfoEnabled()) {
            Object[] args = { name, value };
            log_logConfigurationParameter.info(msglogConfigurationParameter.format(args));
        }
        return null;
    }

    /**
     * <msg>Loading OMS Configuration file {0}</msg>
     * <detail>Information message, optionally logged at OMS startup.</detail>
     *
     * @param url location of configuration file
     */
    private static Log log_logLoadOMSConfiguration =
        LogFactory.getLog("com.brivanex.oms.core.logLoadOMSConfiguration");
    /**
     * A URL argument is formatted through its toString.
     */
    private static MessageFormat msglogLoadOMSConfiguration =
        new MessageFormat("Loading OMS Configuration file {0}");

    /**
     * Takes a URL rather than a String. The array passes it to {0}, which prints its string form.
     */
    public static String logLoadOMSConfiguration(URL url) {
        if (log_logLoadOMSConfiguration.isInfoEnabled()) {
            Object[] args = { url };
            log_logLoadOMSConfiguration.info(msglogLoadOMSConfiguration.format(args));
        }
        return null;
    }

    /**
     * <msg>Error reading configuration parameters XML file(URL: {0}) - {1} - {2}</msg>
     *
     * @param url location of configuration file
     * @param cause kind of failure
     * @param msg details of the failure
     */
    private static Log log_logErrorLoadingConfigXMLFile =
        LogFactory.getLog("com.brivanex.oms.core.logErrorLoadingConfigXMLFile");
    private static MessageFormat msglogErrorLoadingConfigXMLFile =
        new MessageFormat("Error reading configuration parameters XML file(URL: {0}) - {1} - {2}");

    public static String logErrorLoadingConfigXMLFile(String url, String cause, String msg) {
        if (log_logErrorLoadingConfigXMLFile.isErrorEnabled()) {
            Object[] args = { url, cause, msg };
            log_logErrorLoadingConfigXMLFile.error(msglogErrorLoadingConfigXMLFile.format(args));
        }
        return null;
    }
    
    /**
     * <msg>SQL: {0}</msg>
     * <detail>Debug message, logged during debugging.</detail>
     *
     * @param sql command string.
     */
    private static Log log_logSQL =
        LogFactory.getLog("com.brivanex.oms.core.logSQL");
    /**
     * {0} receives the SQL text unchanged.
     */
    private static MessageFormat msglogSQL =
        new MessageFormat("SQL: {0}");

    /**
     * Logged at debug level. The isDebugEnabled check skips all formatting in normal runs.
     */
    public static String logSQL(String sql) {
        if (log_logSQL.isDebugEnabled()) {
            Object[] args = { sql };
            log_logSQL.debug(msglogSQL.format(args));
        }
        return null;
    }
    
    
    /**
    *  <msg>{0}</msg>
    *  <detail>Debug message, adds more detailed info to other log entries</detail>
    */
 private static Log log_logRequestWithParameters =
        LogFactory.getLog("com.brivanex.oms.core.logRequestWithParameters");
    /**
     * A pattern of just {0} passes the argument through. Since the argument is not part of the
     * pattern, quotes or braces in it are printed as they are.
     */
    private static MessageFormat msglogRequestWithParameters =
        new MessageFormat("{0}");

    /**
     * Logged at debug level. The argument is written as given.
     */
    public static String logRequestWithParameters(String request) {
        if (log_logRequestWithParameters.isDebugEnabled()) {
            Object[] args = { request };
            log_logRequestWithParameters.debug(msglogRequestWithParameters.format(args));
        }
        return null;
    }
    
    
	 /**
	 * <msg>Creating order node: mnemonic path {0}, node id {1}, node type {2}, node index {3}, parent index {4}, double value {5}, value {6}, clob value {7}, parent new? {8}</msg>
	 * <detail>Debug message, logged when creating an order nodes.</detail>
	 */
	private static Log log_logNodeCreate =
		LogFactory.getLog("com.brivanex.oms.core.logNodeCreate");
	/**
	 * Nine placeholders, {0}..{8}, filled in the order of the parameters.
	 */
	private static MessageFormat msglogNodeCreate =
		new MessageFormat("Creating order node: mnemonic path {0}, node id {1}, node type" +
           " {2}, node index {3}, parent index {4}, double value {5}," +
           " value {6}, clob value {7}, parent new? {8}");

	/**
	 * The long and double values are boxed before formatting, so they get locale number
	 * formatting. For example, a node index of 1000 prints as "1,000", and the double value is
	 * limited to at most three fraction digits, so 2.71828 prints as "2.718".
	 */
	public static String logNodeCreate(
		String mnemonicPath,
		long nodeID,
		String nodeType,
		long nodeIndex,
		long parentIndex,
		double doubleValue,
		String value,
		String clobValue,
		String parentNew) {
		if (log_logNodeCreate.isDebugEnabled()) {
			// The array order must match {0}..{8}: path, node id, type, index, parent index,
			// double, value, clob value, parent-new flag.
			Object[] args = {
				mnemonicPath,
				new Long(nodeID),
				nodeType,
				new Long(nodeIndex),
				new Long(parentIndex),
				new Double(doubleValue),
				value,
				clobValue,
				parentNew};
			log_logNodeCreate.debug(msglogNodeCreate.format(args));
		}
		return null;
	}


    /**
     * <msg>Deleting Order Node: node ID {0}, node type {1}, node index {2}, old double value {3}, old text value {4}, old clob value {5}</msg>
     * <detail>Debug message, logged when deleting an order node.</detail>
     */
    private static Log log_logNodeDelete =
        LogFactory.getLog("com.brivanex.oms.core.logNodeDelete");
    /**
     * Six placeholders for the node being deleted: id, type, index, then the old double, text and
     * clob values.
     */
    private static MessageFormat msglogNodeDelete =
        new MessageFormat("Deleting Order Node: node ID {0}, node type {1}," +
                          " node index {2}, old double value {3}, old text value {4}, old clob value {5}");

    /**
     * The numbers are boxed and formatted by locale, as in logNodeCreate.
     */
    public static String logNodeDelete(
        long nodeID,
        String nodeTypeCode,
        long nodeIndex,
        double oldDoubleValue,
        String oldValue,
        String oldClobValue) {
        if (log_logNodeDelete.isDebugEnabled()) {
            // The array order must match {0}..{5}.
            Object[] args = {
                new Long(nodeID),
				nodeTypeCode,
                new Long(nodeIndex),
                new Double(oldDoubleValue),
                oldValue,
                oldClobValue };
            log_logNodeDelete.debug(msglogNodeDelete.format(args));
        }
        return null;
    }

	 /**
	 * <msg>Updating Order Node: mnemonic path {0}, node ID {1}, node type {2}, node index {3}, old double value {4}, old text value {5}, old clob value {6}, new double value {7}, new text value {8}, new clob value {9}</msg>
	 * <detail>Debug message, logged when updating an order node.</detail>
	 */
	private static Log log_logNodeUpdate =
		LogFactory.getLog("com.brivanex.oms.core.logNodeUpdate");
	/**
	 * Ten placeholders: the path, id, type and index, then old double, text and clob, then new
	 * double, text and clob.
	 */
	private static MessageFormat msglogNodeUpdate =
		new MessageFormat("Updating Order Node: mnemonic path {0}, node ID {1}," +
           " node type {2}, node index {3}, old double value {4}, old text value" +
           " {5}, old clob value {6}, new double value {7}, new text value {8}, new clob value {9}");

	/**
	 * The old values come before the new values, both in the parameters and in the array.
	 */
	public static String logNodeUpdate(
		String mnemonicPath,
		long nodeID,
		String nodeTypeCode,
		long nodeIndex,
		double oldDouble,
		String oldText,
		String oldClob,
		double newDouble,
		String newText,
		String newClob) {
		if (log_logNodeUpdate.isDebugEnabled()) {
			// The array order must match {0}..{9}. Swapping an old argument with a new one would
			// print the values against the wrong labels.
			Object[] args = {
				mnemonicPath,
				new Long(nodeID),
				nodeTypeCode,
				new Long(nodeIndex),
				new Double(oldDouble),
				oldText,
				oldClob,
				new Double(newDouble),
				newText,
				newClob };
			log_logNodeUpdate.debug(msglogNodeUpdate.format(args));
		}
		return null;
	}

	 /**
	 * <msg>Request to {2} order with orderid={0}, orderHistId={1}</msg>
	 * <detail>Debug message, logged at the beginning of a request to release, remove, terminate, restore or drop an order.</detail>
	 */
	private static Log log_logOrderChange =
		LogFactory.getLog("com.brivanex.oms.core.logOrderChange");
	/**
	 * {2}, the action, is printed before the ids in the text but is the last element of the array.
	 */
	private static MessageFormat msglogOrderChange =
		new MessageFormat("Request to {2} order with orderid={0}, orderHistId={1}");

	/**
	 * The action word is inserted as given, for example "release", giving "Request to release
	 * order ...".
	 */
	public static String logOrderChange(long orderid, long histid, String action) {
		if (log_logOrderChange.isDebugEnabled()) {
			Object[] args =
				{ new Long(orderid), new Long(histid), action };
			log_logOrderChange.debug(msglogOrderChange.format(args));
		}
		return null;
	}


	 /**
	 * <msg>Successfully {2} order with with orderid={0}, orderHistId={1}</msg>
	 * <detail>Debug message, logged at the end of a successful request to release, remove, terminate or drop an order.</detail>
	 */
	private static Log log_logOrderChangeSuccess =
		LogFactory.getLog("com.brivanex.oms.core.logOrderChangeSuccess");
	/**
	 * {2} is the action, printed before the ids.
	 */
	private static MessageFormat msglogOrderChangeSuccess =
		new MessageFormat("Successfully {2} order with with orderid={0}, orderHistId={1}");

	/**
	 * The action is inserted as given, so the caller supplies the wording that follows
	 * "Successfully".
	 */
	public static String logOrderChangeSuccess(long orderid, long histid, String action) {
		if (log_logOrderChangeSuccess.isDebugEnabled()) {
			Object[] args =
				{ new Long(orderid), new Long(histid), action };
			log_logOrderChangeSuccess.debug(msglogOrderChangeSuccess.format(args));
		}
		return null;
	}

	
	/**
	 * <msg>
	 * Data validation failed in order editor. Node 
	 * (name={0} nodeid={1} nodetype={2} nodeIndex={3} nodeDataType={4} mask={5}) 
	 * does not comply with mask. Order ID={6} and user={7}</msg>
	 * <detail>Debug message, logged when checking if node's data matches node's data type mask.</detail>
	 */
	private static Log log_logOrderEditorDataValidationFailed =
		LogFactory.getLog("com.brivanex.oms.core.logOrderEditorDataValidationFailed");
	/**
	 * Eight placeholders: the six node fields, then the order id and the user.
	 */
	private static MessageFormat msglogOrderEditorDataValidationFailed =
		new MessageFormat("Data validation failed in order editor. Node (name={0}"
						+ " nodeid={1} nodetype={2} nodeIndex={3} nodeDataType={4} mask={5})"
						+ " does not comply with mask. Order ID={6} and user={7}");

	/**
	 * All eight values arrive as Strings, so none of them gets number formatting.
	 */
	public static String logOrderEditorDataValidationFailed(String name, String nodeId,
								  String nodeType, String nodeIndex,
								  String nodeDataType, String mask,
								  String orderID, String user) {
		if (log_logOrderEditorDataValidationFailed.isDebugEnabled()) {
			// The array order must match {0}..{7}.
			Object[] args = {	name, nodeId,
							nodeType, nodeIndex,
							nodeDataType, mask,
							orderID, user };
			log_logOrderEditorDataValidationFailed.debug(msglogOrderEditorDataValidationFailed.format(args));
		}
		return null;
	}

	/**
	 * <msg>Order editor - Create a node.</msg>
	 *	parentWebID is formatted as: perent id data type code and parent id with all leading zeros stripped off
	 * <detail>Debug message, logged when a node is created in the order editor.</detail>
	 */
	private static Log log_logOrderEditorCreateNode =
		LogFactory.getLog("com.brivanex.oms.core.logOrderEditorCreateNode");
	/**
	 * This pattern has no placeholders, so the line logged is always the same fixed text.
	 */
	private static MessageFormat msglogOrderEditorCreateNode =
		new MessageFormat("Order editor - Create a node.");

	/**
	 * Only the fixed text is written. The node id, type and parent web id passed in do not appear
	 * in the output.
	 */
	public static String logOrderEditorCreateNode(String nodeId, String nodeType, String parentWebID) {
		if (log_logOrderEditorCreateNode.isDebugEnabled()) {
			Object[] args =	{ nodeId, nodeType, parentWebID	};
			log_logOrderEditorCreateNode.debug(msglogOrderEditorCreateNode.format(args));
		}
		return null;
	}

	/**
	 * <msg>Order editor - delete a node</msg>
	 * <detail>Debug message, logged when a node is deleted in the order editor.</detail>
	 */
	private static Log log_logOrderEditorDeleteNode =
		LogFactory.getLog("com.brivanex.oms.core.logOrderEditorDeleteNode");
	/**
	 * This pattern has no placeholders.
	 */
	private static MessageFormat msglogOrderEditorDeleteNode =
		new MessageFormat("Order editor - delete a node");

	/**
	 * Only the fixed text is written. The web id passed in does not appear in the output.
	 */
	public static String logOrderEditorDeleteNode(String webID) {
		if (log_logOrderEditorDeleteNode.isDebugEnabled()) {
			Object[] args =	{ webID	};
			log_logOrderEditorDeleteNode.debug(msglogOrderEditorDeleteNode.format(args));
		}
		return null;
	}

	/**
	 * <msg>Notification Engine - create message.</msg>
	 * <detail>Debug message, logged when notification engine creates new message.</detail>
	 */
	private static Log log_logNotificationEngineCreateMsg =
		LogFactory.getLog("com.brivanex.oms.core.logNotificationEngineCreateMsg");
	/**
	 * This pattern has no placeholders.
	 */
	private static MessageFormat msglogNotificationEngineCreateMsg =
		new MessageFormat("Notification Engine - create message.");

	/**
	 * Only the fixed text is written. The argument does not appear in the output.
	 */
	public static String logNotificationEngineCreateMsg(String arg) {
		if (log_logNotificationEngineCreateMsg.isDebugEnabled()) {
			Object[] args = { arg };
			log_logNotificationEngineCreateMsg.debug(msglogNotificationEngineCreateMsg.format(args));
		}
		return null;
	}

	/**
	 * <msg>Could remove an event from the DB. Event Id = {0}</msg>
	 * <detail>Debug message, logged when event engine removes event table record.</detail>
	 */
	private static Log log_logEventEngineRemoveEvent =
		LogFactory.getLog("com.brivanex.oms.core.logEventEngineRemoveEvent");
	/**
	 * {0} is the event id.
	 */
	private static MessageFormat msglogEventEngineRemoveEvent =
		new MessageFormat("Could remove an event from the DB. Event Id = {0}");

	/**
	 * The event id is boxed, so a value such as 10000 prints as "10,000" in an English locale.
	 */
	public static String logEventEngineRemoveEvent(long eventID) {
		if (log_logEventEngineRemoveEvent.isDebugEnabled()) {
			Object[] args =	{ new Long(eventID)	};
			log_logEventEngineRemoveEvent
				.debug(msglogEventEngineRemoveEvent.format(args));
		}
		return null;
	}

	/**
	 * <msg>Request to create new order with orderSourceId={0} and orderTypeId={1}</msg>
	 * <detail>Debug message, logged when request to create new order is received.</detail>
	 */
	private static Log log_logOrderCreate =
		LogFactory.getLog("com.brivanex.oms.core.logOrderCreate");
	/**
	 * {0} is the order source id and {1} is the order type id.
	 */
	private static MessageFormat msglogOrderCreate =
		new MessageFormat("Request to create new order with orderSourceId={0} and orderTypeId={1}");

	/**
	 * The source id comes before the type id. Both are boxed and formatted by locale.
	 */
	public static String logOrderCreate(long orderSourceID, long orderTypeID) {
		if (log_logOrderCreate.isDebugEnabled()) {
			Object[] args =	{ new Long(orderSourceID), new Long(orderTypeID) };
			log_logOrderCreate.debug(msglogOrderCreate.format(args));
		}
		return null;
	}

	/**
	 * <msg>Successfully created new order with orderId={0} and orderHistId={1}</msg>
	 * <detail>Debug message, logged when an order is created.</detail>
	 */
	private static Log log_logOrderCreateSuccess =
		LogFactory.getLog("com.brivanex.oms.core.logOrderCreateSuccess");
	/**
	 * {0} is the new order id and {1} is the history id.
	 */
	private static MessageFormat msglogOrderCreateSuccess =
		new MessageFormat("Successfully created new order with orderId={0} and orderHistId={1}");

	/**
	 * Both ids are boxed and formatted by locale.
	 */
	public static String logOrderCreateSuccess(long newOrderID, long orderHistID) {
		if (log_logOrderCreateSuccess.isDebugEnabled()) {
			Object[] args =	{ new Long(newOrderID), new Long(orderHistID) };
			log_logOrderCreateSuccess.debug(msglogOrderCreateSuccess.format(args));
		}
		return null;
	}

	/**
	 * <msg>Request to retrieve order information and data with orderId={0}, {1}={2}.</msg>
	 * <detail>Debug message, logged when request to retrieve order information is received.</detail>
	 */
	private static Log log_logOrderGet =
		LogFactory.getLog("com.brivanex.oms.core.logOrderGet");
	/**
	 * {1} is a label and {2} is its value, so one pattern serves either a history id or a view id.
	 */
	private static MessageFormat msglogOrderGet =
		new MessageFormat("Request to retrieve order information and data with orderId={0}, {1}={2}.");

	/**
	 * The label is passed by the caller, so the text reads, for example, "orderHistId=5" or
	 * "viewId=5", depending on the name given.
	 */
	public static String logOrderGet(long orderID, String histOrViewIdName, long histOrViewId) {
		if (log_logOrderGet.isDebugEnabled()) {
			Object[] args =	{ new Long(orderID), histOrViewIdName, new Long(histOrViewId) };
			log_logOrderGet.debug(msglogOrderGet.format(args));
		}
		return null;
	}

	/**
	 * <msg>Successfully retrieved order information and data with orderId={0} and {1}={2}.</msg>
	 * <detail>Debug message, logged when an order information is successfully retrieved.</detail>
	 */
	private static Log log_logOrderGetSuccess =
		LogFactory.getLog("com.brivanex.oms.core.logOrderGetSuccess");
	/**
	 * Uses the same label and value pair as the request message.
	 */
	private static MessageFormat msglogOrderGetSuccess =
		new MessageFormat("Successfully retrieved order information and data with orderId={0} and {1}={2}.");

	/**
	 * The id values are boxed and formatted by locale.
	 */
	public static String logOrderGetSuccess(long orderID, String histOrViewIdName, long histOrViewId) {
		if (log_logOrderGetSuccess.isDebugEnabled()) {
			Object[] args =	{ new Long(orderID), histOrViewIdName, new Long(histOrViewId) };
			log_logOrderGetSuccess.debug(msglogOrderGetSuccess.format(args));
		}
		return null;
	}

	/**
	 * <msg>Request to copy an order is received with orderId={0}, orderSourceId={1}, and orderTypeId={2}.</msg>
	 * <detail>Debug message, logged when a request to copy an order is received.</detail>
	 */
	private static Log log_logOrderCopy =
		LogFactory.getLog("com.brivanex.oms.core.logOrderCopy");
	/**
	 * {0} is the source order id, {1} the order source id and {2} the order type id.
	 */
	private static MessageFormat msglogOrderCopy =
		new MessageFormat("Request to copy an order is received with orderId={0}, orderSourceId={1}, and orderTypeId={2}.");

	/**
	 * All three ids are boxed and formatted by locale.
	 */
	public static String logOrderCopy(long orderId, long orderSourceId, long orderTypeId) {
		if (log_logOrderCopy.isDebugEnabled()) {
			Object[] args =	{ new Long(orderId), new Long(orderSourceId), new Long(orderTypeId) };
			log_logOrderCopy.debug(msglogOrderCopy.format(args));
		}
		return null;
	}

	/**
	 * <msg>Successfully copied an order with new orderId={0} and new orderHistId={1}.</msg>
	 * <detail>Debug message, logged when an order is succesfully created by copying an existing one.</detail>
	 */
	private static Log log_logOrderCopySuccess =
		LogFactory.getLog("com.brivanex.oms.core.logOrderCopySuccess");
	/**
	 * {0} is the new order id and {1} is the new history id.
	 */
	private static MessageFormat msglogOrderCopySuccess =
		new MessageFormat("Successfully copied an order with new orderId={0} and new orderHistId={1}.");

	/**
	 * Both ids are boxed and formatted by locale.
	 */
	public static String logOrderCopySuccess(long newOrderID, long newOrderHistID) {
		if (log_logOrderCopySuccess.isDebugEnabled()) {
			Object[] args =	{ new Long(newOrderID), new Long(newOrderHistID) };
			log_logOrderCopySuccess.debug(msglogOrderCopySuccess.format(args));
		}
		return null;
	}

	/**
	 * <msg>Request to update an order has been received with orderId={0} and {1}={2}.</msg>
	 * <detail>Debug message, logged when request to update an order is received.</detail>
	 */
	private static Log log_logOrderUpdate =
		LogFactory.getLog("com.brivanex.oms.core.logOrderUpdate");
	/**
	 * Uses the same label and value pair as logOrderGet.
	 */
	private static MessageFormat msglogOrderUpdate =
		new MessageFormat("Request to update an order has been received with orderId={0} and {1}={2}.");

	/**
	 * The label and id come from the caller.
	 */
	public static String logOrderUpdate(long orderID, String histOrViewIdName, long histOrViewId) {
		if (log_logOrderUpdate.isDebugEnabled()) {
			Object[] args =	{ new Long(orderID), histOrViewIdName, new Long(histOrViewId) };
			log_logOrderUpdate.debug(msglogOrderUpdate.format(args));
		}
		return null;
	}

	/**
	 * <msg>Successfully updated the order with orderId={0} and {1}={2}.</msg>
	 * <detail>Debug message, logged when an order is succesfully updated.</detail>
	 */
	private static Log log_logOrderUpdateSuccess =
		LogFactory.getLog("com.brivanex.oms.core.logOrderUpdateSuccess");
	/**
	 * Uses the same label and value pair as logOrderGet.
	 */
	private static MessageFormat msglogOrderUpdateSuccess =
		new MessageFormat("Successfully updated the order with orderId={0} and {1}={2}.");

	/**
	 * The label and id come from the caller.
	 */
	public static String logOrderUpdateSuccess(long orderID, String histOrViewIdName, long histOrViewId) {
		if (log_logOrderUpdateSuccess.isDebugEnabled()) {
			Object[] args =	{ new Long(orderID), histOrViewIdName, new Long(histOrViewId) };
			log_logOrderUpdateSuccess.debug(msglogOrderUpdateSuccess.format(args));
		}
		return null;
	}

	/**
	 * <msg>Request to retrieve the next order data at the task with taskId={0} and taskMnemonic={1}.</msg>
	 * <detail>Debug message, logged when request to retrieve the next order data is received.</detail>
	 */
	private static Log log_logGetNextOrderAtTask =
		LogFactory.getLog("com.brivanex.oms.core.logGetNextOrderAtTask");
	/**
	 * {0} is the task id and {1} is the task mnemonic.
	 */
	private static MessageFormat msglogGetNextOrderAtTask =
		new MessageFormat("Request to retrieve the next order data at the task with taskId={0} and taskMnemonic={1}.");

	/**
	 * The task id is boxed and formatted by locale.
	 */
	public static String logGetNextOrderAtTask(long taskId, String taskMnemonic) {
		if (log_logGetNextOrderAtTask.isDebugEnabled()) {
			Object[] args =	{ new Long(taskId), taskMnemonic };
			log_logGetNextOrderAtTask.debug(msglogGetNextOrderAtTask.format(args));
		}
		return null;
	}

	/**
	 * <msg>Successfully retrieved the order information and data of the next order with orderId={2} and orderHistId={3} at the task with taskId={0} and taskMnemonic={1}.</msg>
	 * <detail>Debug message, logged when information of the next order is successfully retrieved.</detail>
	 */
	private static Log log_logGetNextOrderAtTaskSuccess =
		LogFactory.getLog("com.brivanex.oms.core.logGetNextOrderAtTaskSuccess");
	/**
	 * The order ids are {2} and {3} but are printed before the task fields {0} and {1}.
	 */
	private static MessageFormat msglogGetNextOrderAtTaskSuccess =
		new MessageFormat("Successfully retrieved the order information and data of the next order with orderId={2} and orderHistId={3} at the task with taskId={0} and taskMnemonic={1}.");

	/**
	 * The parameters follow placeholder order, task fields first, even though the text prints the
	 * order ids first.
	 */
	public static String logGetNextOrderAtTaskSuccess(
		long taskID,
		String taskMnemonic,
		long orderID,
		long orderHistID) {
		if (log_logGetNextOrderAtTaskSuccess.isDebugEnabled()) {
			// The array order is task id, mnemonic, order id, history id, matching {0}..{3}.
			Object[] args =	{
				new Long(taskID),
				taskMnemonic,
				new Long(orderID),
				new Long(orderHistID) };
			log_logGetNextOrderAtTaskSuccess
				.debug(msglogGetNextOrderAtTaskSuccess.format(args));
		}
		return null;
	}

	/**
	 * <msg>Request to retrieve order process history information has been received with orderId={0}.</msg>
	 * <detail>Debug message, logged when request to retrieve order process history information is received.</detail>
	 */
	private static Log log_logOrderProcessHistory =
		LogFactory.getLog("com.brivanex.oms.core.logOrderProcessHistory");
	/**
	 * {0} is the order id.
	 */
	private static MessageFormat msglogOrderProcessHistory =
		new MessageFormat("Request to retrieve order process history information has been received with orderId={0}.");

	/**
	 * The id is boxed and formatted by locale.
	 */
	public static String logOrderProcessHistory(long orderId) {
		if (log_logOrderProcessHistory.isDebugEnabled()) {
			Object[] args =	{ new Long(orderId) };
			log_logOrderProcessHistory.debug(msglogOrderProcessHistory.format(args));
		}
		return null;
	}

	/**
	 * <msg>Successfully retrieved order process history information with orderId={0}.</msg>
	 * <detail>Debug message, logged when order process history information is successfully retrieved.</detail>
	 */
	private static Log log_logOrderProcessHistorySuccess =
		LogFactory.getLog("com.brivanex.oms.core.logOrderProcessHistorySuccess");
	/**
	 * {0} is the order id.
	 */
	private static MessageFormat msglogOrderProcessHistorySuccess =
		new MessageFormat("Successfully retrieved order process history information with orderId={0}.");

	/**
	 * The id is boxed and formatted by locale.
	 */
	public static String logOrderProcessHistorySuccess(long orderID) {
		if (log_logOrderProcessHistorySuccess.isDebugEnabled()) {
			Object[] args =	{ new Long(orderID) };
			log_logOrderProcessHistorySuccess.debug(msglogOrderProcessHistorySuccess.format(args));
		}
		return null;
	}

	/**
	 * <msg>Request to retrieve order data history information with orderId={0} and {1}={2}.</msg>
	 * <detail>Debug message, logged when request to retrieve order data history information is received.</detail>
	 */
	private static Log log_logOrderDataHistory =
		LogFactory.getLog("com.brivanex.oms.core.logOrderDataHistory");
	/**
	 * Uses the same label and value pair as logOrderGet.
	 */
	private static MessageFormat msglogOrderDataHistory =
		new MessageFormat("Request to retrieve order data history information with orderId={0} and {1}={2}.");

	/**
	 * The label and id come from the caller.
	 */
	public static String logOrderDataHistory(long orderID, String histOrViewIdName, long histOrViewId) {
		if (log_logOrderDataHistory.isDebugEnabled()) {
			Object[] args =	{ new Long(orderID), histOrViewIdName, new Long(histOrViewId) };
			log_logOrderDataHistory.debug(msglogOrderDataHistory.format(args));
		}
		return null;
	}

	/**
	 * <msg>Order data history information was successfully retrieved from database and a response message is about to be sent.</msg>
	 * <detail>Debug message, logged when order data history information is successfully retrieved from database and a response message is about to be sent.</detail>
	 */
	private static Log log_logOrderDataHistorySuccess =
		LogFactory.getLog("com.brivanex.oms.core.logOrderDataHistorySuccess");
	/**
	 * This pattern has no placeholders.
	 */
	private static MessageFormat msglogOrderDataHistorySuccess =
		new MessageFormat("Order data history information was successfully retrieved from database and a response message is about to be sent.");

	/**
	 * Only the fixed text is written. The order id and the label and value passed in do not appear
	 * in the output.
	 */
	public static String logOrderDataHistorySuccess(long orderID, String histOrViewIdName, long histOrViewId) {
		if (log_logOrderDataHistorySuccess.isDebugEnabled()) {
			Object[] args =	{ new Long(orderID), histOrViewIdName, new Long(histOrViewId) };
			log_logOrderDataHistorySuccess.debug(msglogOrderDataHistorySuccess.format(args));
		}
		return null;
	}

    /**
     * <msg>Failed login attempt for user from host: {0} [{1}].</msg>
     * <detail>Error message, logged when a user fails to log into the OMS database.</detail>
     *
     * @param host the host from which the user attempted to log into the OMS database.
     * @param address the inet address of the host from which the user attempted to log into the OMS database.
     */
    private static Log log_logLoginFailed =
        LogFactory.getLog("com.brivanex.oms.core.logLoginFailed");

    /**
     * {0} is the host name and {1}, in brackets, is its address.
     */
    private static MessageFormat msglogLoginFailed =
        new MessageFormat("Failed login attempt for user from host: {0} [{1}].");

    /**
     * The host comes before the address.
     */
    public static String logLoginFailed(String host, String address) {
        if (log_logLoginFailed.isErrorEnabled()) {
            Object [] args = new Object[] { host, address };
            log_logLoginFailed.error(msglogLoginFailed.format(args));
        }
        return null;
    }

    
    /**
     * <msg>An exception occurred while removing the session for user {0}. Reason: {1}.</msg>
     * <detail>Warning message, logged when an exception occurs in the <code>Logout</code> EJB.
     * 			The user may be logged out of the application server, but may still appear logged in OMS.</detail>
     *
     * @param username the user involved in the exception.
     * @param th Throwable that caused the EJB Exception.
     */
    private static Log log_logEJBRemoveException =
        LogFactory.getLog("com.brivanex.oms.core.logEJBRemoveException");

    /**
     * {1} prints the Throwable through its toString.
     */
    private static MessageFormat msglogEJBRemoveException =
        new MessageFormat("An exception occurred while removing the session for user {0}. Reason: {1}.");

    /**
     * The Throwable is passed twice: once into {1}, and once as the second argument of warn, so
     * the logging backend can also record the stack trace.
     */
    public static String logEJBRemoveException(String username, Throwable th) {
        if (log_logEJBRemoveException.isWarnEnabled()) {
            Object [] args = new Object[] { username, th };
            log_logEJBRemoveException.warn(msglogEJBRemoveException.format(args), th);
        }
        return null;
    }

    /**
     * <msg>User {0} at host {1} [{2}] has logged out.</msg>
     * <detail>Information message, logged when a user logs out of OMS.</detail>
     *
     * @param username the user who logged out.
     * @param host the host that the user logged out from.
     * @param address ip address of the user who logged out.
  */
    private static Log log_logLogout =
        LogFactory.getLog("com.brivanex.oms.core.logLogout");

    /**
     * {0} is the user, {1} the host and {2}, in brackets, the address.
     */
    private static MessageFormat msglogLogout =
        new MessageFormat("User {0} at host {1} [{2}] has logged out.");

    /**
     * Logged at info level. The user name comes first, then the host, then the address.
     */
    public static String logLogout(String username, String host, String address) {
        if (log_logLogout.isInfoEnabled()) {
            Object [] args = new Object[] { username, host, address };
            log_logLogout.info(msglogLogout.format(args));
        }
        return null;
    }

    /**
     * <msg>Request to retrieve order types and sources for user ={0}.</msg>
     * <detail>Debug message, logged when request to retrieve order types and sources is received.</detail>
     *
     * @param userName the user who requested to retrieve order types and sources.
     */
    private static Log log_logOrderTypesNSources =
        LogFactory.getLog("com.brivanex.oms.core.logOrderTypesNSources");
    /**
     * {0} is the user name.
     */
    private static MessageFormat msglogOrderTypesNSources =
        new MessageFormat("Request to retrieve order types and sources for user ={0}."); 

    /**
     * Logged at debug level.
     */
    public static String logOrderTypesNSources(String userName) {
        if (log_logOrderTypesNSources.isDebugEnabled()) {
            Object[] args = { userName };
            log_logOrderTypesNSources.debug(msglogOrderTypesNSources.format(args));
        }
        return null;
    }

    /**
     * <msg>Successfully retrieved order types and sources for user={0}.</msg>
     * <detail>Debug message, logged when information of order types and sources is successfully retrieved.</detail>
     *
     * @param userName the user who requested to retrieve order types and sources.
     */
    private static Log log_logOrderTypesNSourcesSuccess =
        LogFactory.getLog("com.brivanex.oms.core.logOrderTypesNSourcesSuccess");
    /**
     * {0} is the user name.
     */
    private static MessageFormat msglogOrderTypesNSourcesSuccess =
        new MessageFormat("Successfully retrieved order types and sources for user={0}."); 

    /**
     * Logged at debug level.
     */
    public static String logOrderTypesNSourcesSuccess(String userName) {
        if (log_logOrderTypesNSourcesSuccess.isDebugEnabled()) {
            Object[] args = { userName };
            log_logOrderTypesNSourcesSuccess.debug(msglogOrderTypesNSourcesSuccess.format(args));
        }
        return null;
    }

    
    /**
     * <msg>Request to retrieve a list of order views for user ={0} with order source={1} and order type ={2}..</msg>
     * <detail>Debug message, logged when request to retrieve a list of order views is received.</detail>
     *
     * @param userName the user who requested to retrieve order views.
     * @param orderSource order source for a list of order views.
     * @param orderType order type for a list of order views.
     */
    private static Log log_logListViews =
        LogFactory.getLog("com.brivanex.oms.core.logListViews");
    /**
     * {0} is the user, {1} the order source and {2} the order type.
     */
    private static MessageFormat msglogListViews =
        new MessageFormat("Request to retrieve a list of order views for user ={0} with order source={1} and order type ={2}.."); 

    /**
     * The user comes first, then the source, then the type.
     */
    public static String logListViews(String userName, String orderSource, String orderType) {
        if (log_logListViews.isDebugEnabled()) {
            Object[] args = { userName, orderSource, orderType };
            log_logListViews.debug(msglogListViews.format(args));
        }
        return null;
    }

    /**
     * <msg>Successfully retrieved order views for user ={0} with order source ={1} and order type ={2}.</msg>
     * <detail>Debug message, logged when a list of order views information is successfully retrieved.</detail>
     *
     * @param userName the user who requested to retrieve order types and sources.
     * @param orderSource order source for a list of order views.
     * @param orderType order type for a list of order views.
     */
    private static Log log_logListViewsSuccess =
        LogFactory.getLog("com.brivanex.oms.core.logListViewsSuccess");
    /**
     * {0} is the user, {1} the order source and {2} the order type.
     */
    private static MessageFormat msglogListViewsSuccess =
        new MessageFormat("Successfully retrieved order views for user ={0} with order source ={1} and order type ={2}."); 

    /**
     * The argument order is the same as in logListViews.
     */
    public static String logListViewsSuccess(String userName, String orderSource, String orderType) {
        if (log_logListViewsSuccess.isDebugEnabled()) {
            Object[] args = { userName, orderSource, orderType };
            log_logListViewsSuccess.debug(msglogListViewsSuccess.format(args));
        }
        return null;
    }

    /**
     * <msg>Request to retrieve user information for user ={0}.</msg>
     * <detail>Debug message, logged when request to retrieve user information is received.</detail>
     * @param userName the user who requested to retrieve user information.
     */
    private static Log log_logGetUserInfo =
        LogFactory.getLog("com.brivanex.oms.core.logGetUserInfo");
    /**
     * {0} is the user name.
     */
    private static MessageFormat msglogGetUserInfo =
        new MessageFormat("Request to retrieve user information for user ={0}."); 

    /**
     * Logged at debug level.
     */
    public static String logGetUserInfo(String userName) {
        if (log_logGetUserInfo.isDebugEnabled()) {
            Object[] args = { userName };
            log_logGetUserInfo.debug(msglogGetUserInfo.format(args));
        }
        return null;
    }

    /**
     * <msg>Successfully retrieved user information for user {0}.</msg>
     * <detail>Debug message, logged when user information is successfully retrieved.</detail>
     *
     * @param userName the user who requested to retrieve user information.
     */
    private static Log log_logGetUserInfoSuccess =
        LogFactory.getLog("com.brivanex.oms.core.logGetUserInfoSuccess");
    /**
     * {0} is the user name.
     */
    private static MessageFormat msglogGetUserInfoSuccess =
        new MessageFormat("Successfully retrieved user information for user {0}."); 

    /**
     * Logged at debug level.
     */
    public static String logGetUserInfoSuccess(String userName) {
        if (log_logGetUserInfoSuccess.isDebugEnabled()) {
            Object[] args = { userName };
            log_logGetUserInfoSuccess.debug(msglogGetUserInfoSuccess.format(args));
        }
        return null;
    }

    /**
     * <msg>Error loading screen definitions from {0}. Reason: {1}.</msg>
     * <detail>Error message, logged when screen definitions could not be loaded from file
     * specified in the OMS configuration file or when parsing it.</detail>
     *
     * @param url URL to screen definitions that could not be resolved.
     * @param th Throwable that is the cause of the screen definitions not being loaded.
     */
    private static Log log_logCouldNotLoadScreenDefinitions =
        LogFactory.getLog("com.brivanex.oms.core.logCouldNotLoadScreenDefinitions");

    /**
     * {0} is the URL and {1} is the reason.
     */
    private static MessageFormat msglogCouldNotLoadScreenDefinitions =
        new MessageFormat("Error loading screen definitions from {0}. Reason: {1}.");

    /**
     * The Throwable fills {1} and is also passed to error, so its stack trace can be logged.
     */
    public static String logCouldNotLoadScreenDefinitions(String url, Throwable th) {
        if (log_logCouldNotLoadScreenDefinitions.isErrorEnabled()) {
            Object [] args = new Object[] { url, th };
            log_logCouldNotLoadScreenDefinitions.error(msglogCouldNotLoadScreenDefinitions.format(args), th);
        }
        return null;
    }

    
    /**
     * <msg>Request to retrieve all users and preference for user {0}.</msg>
     * <detail>Debug message, logged when request to retrieve a list of all users is received.</detail>
     *
     * @param userName the user who requested to retrieve all users and preference.
     */
    private static Log log_logListUsers =
        LogFactory.getLog("com.brivanex.oms.core.logListUsers");
    /**
     * {0} is the user name.
     */
    private static MessageFormat msglogListUsers =
        new MessageFormat("Request to retrieve all users and preference for user {0}."); 

    /**
     * Logged at debug level.
     */
    public static String logListUsers(String userName) {
        if (log_logListUsers.isDebugEnabled()) {
            Object[] args = { userName };
            log_logListUsers.debug(msglogListUsers.format(args));
        }
        return null;
    }

    /**
     * <msg>Successfully retrieved all users and preference for user {0}.</msg>
     * <detail>Debug message, logged when a list of all users information is successfully retrieved.</detail>
     *
     * @param userName the user who requested to retrieve all users and preference.
     */
    private static Log log_logListUsersSuccess =
        LogFactory.getLog("com.brivanex.oms.core.logListUsersSuccess");
    /**
     * {0} is the user name.
     */
    private static MessageFormat msglogListUsersSuccess =
        new MessageFormat("Successfully retrieved all users and preference for user {0}."); 

    /**
     * Logged at debug level.
     */
    public static String logListUsersSuccess(String userName) {
        if (log_logListUsersSuccess.isDebugEnabled()) {
            Object[] args = { userName };
            log_logListUsersSuccess.debug(msglogListUsersSuccess.format(args));
        }
        return null;
    }
    
    /**
     * <msg>Poller cannot locate listener {0}. Reason: {1}.</msg>
     * <detail>Warning message, logged when poller cannot locate listener specified by its plugin registration.</detail>
     *
     * @param listener the name of the listener plugin that cannot be located by the poller.
     * @param th Throwable thrown by poller while looking up listener.
     */
    private static Log log_logGetPollerListener =
        LogFactory.getLog("com.brivanex.oms.core.logGetPollerListener");
    /**
     * {0} is the listener and {1} is the reason.
     */
    private static MessageFormat msglogGetPollerListener =
        new MessageFormat("Poller cannot locate listener {0}. Reason: {1}."); 

    /**
     * Logged at warn level, not error. The Throwable is passed to warn as well as into {1}.
     */
    public static String logGetPollerListener(String listener, Throwable th) {
        if (log_logGetPollerListener.isWarnEnabled()) {
            Object[] args = { listener, th };
            log_logGetPollerListener.warn(msglogGetPollerListener.format(args), th);
        }
        return null;
    }

    /**
     * <msg>Poller listener {0} was successfully located by Poller.</msg>
     * <detail>Debug message, logged when poller was able to locate listener specified by its plugin registration.</detail>
     *
     * @param listener the name of the listener plugin that was located by the poller.
     */
    private static Log log_logPollerListenerLocated =
        LogFactory.getLog("com.brivanex.oms.core.logPollerListenerLocated");
    /**
     * {0} is the listener name.
     */
    private static MessageFormat msglogPollerListenerLocated =
        new MessageFormat("Poller listener {0} was successfully located by Poller."); 

    /**
     * Logged at debug level.
     */
    public static String logPollerListenerLocated(String listener) {
        if (log_logPollerListenerLocated.isDebugEnabled()) {
            Object[] args = { listener };
            log_logPollerListenerLocated.debug(msglogPollerListenerLocated.format(args));
        }
        return null;
    }
    
    /**
     * <msg>Could not subscribe for {0} event.</msg>
     * <detail>Error message, logged when subscription for event with specified name failed.</detail>
     *
     * @param eventType the name of the event for which the subscription failed.
     */
    private static Log log_logEventTypeSubscribeException =
        LogFactory.getLog("com.brivanex.oms.core.logEventTypeSubscribeException");
    /**
     * {0} is the event type name.
     */
    private static MessageFormat msglogEventTypeSubscribeException =
        new MessageFormat("Could not subscribe for {0} event."); 

    /**
     * Logged at error level. No exception is attached.
     */
    public static String logEventTypeSubscribeException(String eventType) {
        if (log_logEventTypeSubscribeException.isErrorEnabled()) {
            Object[] args = { eventType };
            log_logEventTypeSubscribeException.error(msglogEventTypeSubscribeException.format(args));
        }
        return null;
    }
    
    /**
     * <msg>Could not unsubscribe for {0} event.</msg>
     * <detail>Error message, logged when unsubscription for event with specified name failed.</detail>
     *
     * @param eventType the name of the event for which the unsubscription failed.
     */
    private static Log log_logEventTypeUnsubscribeException =
        LogFactory.getLog("com.brivanex.oms.core.logEventTypeUnsubscribeException");
    /**
     * {0} is the event type name.
     */
    private static MessageFormat msglogEventTypeUnsubscribeException =
        new MessageFormat("Could not unsubscribe for {0} event."); 

    /**
     * Logged at error level. No exception is attached.
     */
    public static String logEventTypeUnsubscribeException(String eventType) {
        if (log_logEventTypeUnsubscribeException.isErrorEnabled()) {
            Object[] args = { eventType };
            log_logEventTypeUnsubscribeException.error(msglogEventTypeUnsubscribeException.format(args));
        }
        return null;
    }
    
    /**
     * <msg>A JMS Message ( Event Name = {0} , EventID = {1} ) has been sent successfully.</msg>
     * <detail>Debug message, logged when JMS message was sent successfully.</detail>
     *
     * @param event the name of the event for which a JMS message was sent successfully.
     * @param eventID the event ID of the message that was sent successfully.
     */
    private static Log log_logJMSMessageSend =
        LogFactory.getLog("com.brivanex.oms.core.logJMSMessageSend");
    /**
     * {0} is the event name and {1} is the event id.
     */
    private static MessageFormat msglogJMSMessageSend =
        new MessageFormat("A JMS Message ( Event Name = {0} , EventID = {1} ) has been sent successfully."); 

    /**
     * The event id is boxed and formatted by locale, so 12345 prints as "12,345".
     */
    public static String logJMSMessageSend(String event, long eventID) {
        if (log_logJMSMessageSend.isDebugEnabled()) {
            Object[] args = { event, new Long(eventID) };
            log_logJMSMessageSend.debug(msglogJMSMessageSend.format(args));
        }
        return null;
    }
    
    /**
     * <msg>Filter value {1} does not have the proper format ({2}) for {0} .</msg>
     * <detail>Debug message, logged when filter value does not have propper format within a header.</detail>
     *
     * @param headerName the name of the header for which filter value is provided.
     * @param filterValue the name of the filter value that does not have the proper format in the header.
     * @param mask mask that filter value has to match for the header.
     */
    private static Log log_logFilterFormatError =
        LogFactory.getLog("com.brivanex.oms.core.logFilterFormatError");
    /**
     * The text prints {1} and {2} before {0}, the header name.
     */
    private static MessageFormat msglogFilterFormatError =
        new MessageFormat("Filter value {1} does not have the proper format ({2}) for {0} ."); 

    /**
     * The parameters are in placeholder order: header, value, then mask.
     */
    public static String logFilterFormatError(String headerName, String filterValue, String mask) {
        if (log_logFilterFormatError.isDebugEnabled()) {
            Object[] args = { headerName, filterValue, mask };
            log_logFilterFormatError.debug(msglogFilterFormatError.format(args));
        }
        return null;
    }
    
    /**
     * <msg>{2} invalid. Wildcards are not permitted for operation {1} for header {0}</msg>
     * <detail>Debug message, logged when wildcard character is used when filtering.</detail>
     *
     * @param headerName the name of the header for which filter value is provided.
     * @param operationType the name of the operation for which filtering is performed.
     * @param value of the filter that has wrong format.
     */
    private static Log log_logFilterWildcardError =
        LogFactory.getLog("com.brivanex.oms.core.logFilterWildcardError");
    /**
     * {2}, the value, begins the sentence, ahead of {0} and {1}.
     */
    private static MessageFormat msglogFilterWildcardError =
        new MessageFormat("{2} invalid. Wildcards are not permitted for operation {1} for header {0}");

    /**
     * The parameters are in placeholder order: header, operation, then value.
     */
    public static String logFilterWildcardError(String headerName, String operationType, String value) {
        if (log_logFilterWildcardError.isDebugEnabled()) {
            Object[] args = { headerName, operationType, value };
            log_logFilterWildcardError.debug(msglogFilterWildcardError.format(args));
        }
        return null;
    }
    	 		
     /**
     * <msg>SSL is not enabled.</msg>
     * <detail>Error message, logged when SSL is not enabled.</detail>
     */
    private static Log log_logSSLDisabled =
        LogFactory.getLog("com.brivanex.oms.core.logSSLDisabled");
    /**
     * This pattern has no placeholders.
     */
    private static MessageFormat msglogSSLDisabled =
        new MessageFormat("SSL is not enabled."); 

    /**
     * Takes no arguments. Logged at error level.
     */
    public static String logSSLDisabled() {
        if (log_logSSLDisabled.isErrorEnabled()) {
            Object[] args = {};
            log_logSSLDisabled.error(msglogSSLDisabled.format(args));
        }
        return null;
    }
    
    /**
     * <msg>Added attachment with id={0} in remote file system successfully.</msg>
     * <detail>Debug message, logged when added an attachment to the remote file system successfully.</detail>
     *
     * @param attachmentID the id of the attachment that was added to the remote file system.
     */
    private static Log log_logT3AddAttachmentSuccess =
        LogFactory.getLog("com.brivanex.oms.core.logT3AddAttachmentSuccess");
    /**
     * {0} is the attachment id.
     */
    private static MessageFormat msglogT3AddAttachmentSuccess =
        new MessageFormat("Added attachment with id={0} in remote file system successfully."); 

    /**
     * Logged at debug level.
     */
    public static String logT3AddAttachmentSuccess(String attachmentID) {
        if (log_logT3AddAttachmentSuccess.isDebugEnabled()) {
            Object[] args = { attachmentID };
            log_logT3AddAttachmentSuccess.debug(msglogT3AddAttachmentSuccess.format(args));
        }
        return null;
    }
    
     /**
     * <msg>Deleted attachment with id={0} in remote file system successfully.</msg>
     * <detail>Debug message, logged when the attachment is removed from remote file system successfully.</detail>
     *
     * @param attachmentID the id of the attachment that was removed from the remote file system.
     */
    private static Log log_logT3DeleteAttachmentSuccess =
        LogFactory.getLog("com.brivanex.oms.core.logT3DeleteAttachmentSuccess");
    /**
     * {0} is the attachment id.
     */
    private static MessageFormat msglogT3DeleteAttachmentSuccess =
        new MessageFormat("Deleted attachment with id={0} in remote file system successfully."); 

    /**
     * Logged at debug level.
     */
    public static String logT3DeleteAttachmentSuccess(String attachmentID) {
        if (log_logT3DeleteAttachmentSuccess.isDebugEnabled()) {
            Object[] args = { attachmentID };
            log_logT3DeleteAttachmentSuccess.debug(msglogT3DeleteAttachmentSuccess.format(args));
        }
        return null;
    }

    /**
     * <msg>Unable to connect to remote file system for accessing attachments.</msg>
     * <detail>Error message, logged when could not establish T3 connection.</detail>
     */
    private static Log log_logT3ConnectionException =
        LogFactory.getLog("com.brivanex.oms.core.logT3ConnectionException");
    /**
     * This pattern has no placeholders.
     */
    private static MessageFormat msglogT3ConnectionException =
        new MessageFormat("Unable to connect to remote file system for accessing attachments."); 

    /**
     * Takes no arguments. Logged at error level.
     */
    public static String logT3ConnectionException() {
        if (log_logT3ConnectionException.isErrorEnabled()) {
            Object[] args = {};
            log_logT3ConnectionException.error(msglogT3ConnectionException.format(args));
        }
        return null;
    }

    /**
     * <msg>Unable to add attachment with id={0} in remote file system.</msg>
     * <detail>Error message, logged when troubles with adding an attachment to the remote file system.</detail>
     *
     * @param attachmentID the id of the attachment that could not be added to the remote file system.
     */
    private static Log log_logT3AddAttachmentException =
        LogFactory.getLog("com.brivanex.oms.core.logT3AddAttachmentException");
    /**
     * {0} is the attachment id.
     */
    private static MessageFormat msglogT3AddAttachmentException =
        new MessageFormat("Unable to add attachment with id={0} in remote file system."); 

    /**
     * Logged at error level.
     */
    public static String logT3AddAttachmentException(String attachmentID) {
        if (log_logT3AddAttachmentException.isErrorEnabled()) {
            Object[] args = { attachmentID };
            log_logT3AddAttachmentException.error(msglogT3AddAttachmentException.format(args));
        }
        return null;
    }

    /**
     * <msg>Unable to delete attachment with id={0} in remote file system. Attachment with id={0} does not exist.</msg>
     * <detail>Error message, logged when troubles with deteting an attachment due to it does not exist in remote file system.</detail>
     *
     * @param attachmentID the id of the attachment that could not be removed from the remote file system.
     */
    private static Log log_logT3DeleteAttachmentNotFoundException =
        LogFactory.getLog("com.brivanex.oms.core.logT3DeleteAttachmentNotFoundException");
    /**
     * {0} appears twice. A single argument fills both places.
     */
    private static MessageFormat msglogT3DeleteAttachmentNotFoundException =
        new MessageFormat("Unable to delete attachment with id={0} in remote file system. Attachment with id={0} does not exist."); 

    /**
     * The one attachment id fills both occurrences of {0}.
     */
    public static String logT3DeleteAttachmentNotFoundException(String attachmentID) {
        if (log_logT3DeleteAttachmentNotFoundException.isErrorEnabled()) {
            Object[] args = { attachmentID };
            log_logT3DeleteAttachmentNotFoundException.error(msglogT3DeleteAttachmentNotFoundException.format(args));
        }
        return null;
    }   
    
    /**
     * <msg>Unable to read attachment with id={0} in remote file system.</msg>
     * <detail>Error message, logged when troubles with reading of an attachment from remote file system.</detail>
     *
     * @param attachmentID the id of the attachment that could not be read from the remote file system.
     */
    private static Log log_logT3ReadAttachmentException =
        LogFactory.getLog("com.brivanex.oms.core.logT3ReadAttachmentException");
    /**
     * {0} is the attachment id.
     */
    private static MessageFormat msglogT3ReadAttachmentException =
        new MessageFormat("Unable to read attachment with id={0} in remote file system."); 

    /**
     * Logged at error level.
     */
    public static String logT3ReadAttachmentException(String attachmentID) {
        if (log_logT3ReadAttachmentException.isErrorEnabled()) {
            Object[] args = { attachmentID };
            log_logT3ReadAttachmentException.error(msglogT3ReadAttachmentException.format(args));
        }
        return null;
    }   
        
    /**
     * <msg>Retrieved CompletedOrderReport successfully.</msg>
     * <detail>Debug message, logged when CompletedOrderReport was retrieved successfully.</detail>
     */
    private static Log log_logCompletedOrderReportSuccess =
        LogFactory.getLog("com.brivanex.oms.core.logCompletedOrderReportSuccess");
    /**
     * This pattern has no placeholders.
     */
    private static MessageFormat msglogCompletedOrderReportSuccess =
        new MessageFormat("Retrieved CompletedOrderReport successfully."); 

    /**
     * Logged at debug level.
     */
    public static String logCompletedOrderReportSuccess() {
        if (log_logCompletedOrderReportSuccess.isDebugEnabled()) {
            Object[] args = { };
            log_logCompletedOrderReportSuccess.debug(msglogCompletedOrderReportSuccess.format(args));
        }
        return null;
    }

    /**
     * <msg>Retrieved CompletedTaskReport successfully</msg>
     * <detail>Debug message, logged when CompletedTaskReport was retrieved successfully.</detail>
     */
    private static Log log_logCompletedTaskReportSuccess =
        LogFactory.getLog("com.brivanex.oms.core.logCompletedTaskReportSuccess");
    /**
     * This pattern has no placeholders.
     */
    private static MessageFormat msglogCompletedTaskReportSuccess =
        new MessageFormat("Retrieved CompletedTaskReport successfully"); 

    /**
     * Logged at debug level.
     */
    public static String logCompletedTaskReportSuccess() {
        if (log_logCompletedTaskReportSuccess.isDebugEnabled()) {
            Object[] args = { };
            log_logCompletedTaskReportSuccess.debug(msglogCompletedTaskReportSuccess.format(args));
        }
        return null;
    }

    /**
     * <msg>Retrieved OrderVolumeReport successfully.</msg>
     * <detail>Debug message, logged when OrderVolumeReport was retrieved successfully.</detail>
     */
    private static Log log_logOrderVolumeReportSuccess =
        LogFactory.getLog("com.brivanex.oms.core.logOrderVolumeReportSuccess");
    /**
     * This pattern has no placeholders.
     */
    private static MessageFormat msglogOrderVolumeReportSuccess =
        new MessageFormat("Retrieved OrderVolumeReport successfully."); 

    /**
     * Logged at debug level.
     */
    public static String logOrderVolumeReportSuccess() {
        if (log_logOrderVolumeReportSuccess.isDebugEnabled()) {
            Object[] args = { };
            log_logOrderVolumeReportSuccess.debug(msglogOrderVolumeReportSuccess.format(args));
        }
        return null;
    }
    
    /**
     * <msg>Retrieve PendingOrdersReport</msg>
     * <detail>Debug message, logged when request to retrieve PendingOrdersReport is received.</detail>
     * @param orderTypesID ID string containing list of order types
     * @param orderSourceID ID string containing list of order sources
     * @param summaryLevel summary level
     */
    private static Log log_logPendingOrdersReport =
        LogFactory.getLog("com.brivanex.oms.core.logPendingOrdersReport");
    /**
     * This pattern has no placeholders, so the line logged is always the same fixed text.
     */
    private static MessageFormat msglogPendingOrdersReport =
        new MessageFormat("Retrieve PendingOrdersReport"); 

    /**
     * Only the fixed text is written. The type, source and summary arguments do not appear in the
     * output.
     */
    public static String logPendingOrdersReport(String orderTypesID, String orderSourceID, String summaryLevel) {
        if (log_logPendingOrdersReport.isDebugEnabled()) {
            Object[] args = { orderTypesID, orderSourceID, summaryLevel };
            log_logPendingOrdersReport.debug(msglogPendingOrdersReport.format(args));
        }
        return null;
    }
    
    /**
     * <msg>Retrieved PendingOrdersReport successfully.</msg>
     * <detail>Debug message, logged when PendingOrdersReport was retrieved successfully.</detail>
     */
    private static Log log_logPendingOrdersReportSuccess =
        LogFactory.getLog("com.brivanex.oms.core.logPendingOrdersReportSuccess");
    /**
     * This pattern has no placeholders.
     */
    private static MessageFormat msglogPendingOrdersReportSuccess =
        new MessageFormat("Retrieved PendingOrdersReport successfully."); 

	/**
	 * Logged at debug level.
	 */
	public static String logPendingOrdersReportSuccess() {
		if (log_logPendingOrdersReportSuccess.isDebugEnabled()) {
			Object[] args = {};
			log_logPendingOrdersReportSuccess.debug(msglogPendingOrdersReportSuccess.format(args));
		}
		return null;
	}
    
    /**
     * <msg>Unable to add attachment with id={0} in remote file system. Attachment with id={0} already exists.</msg>
     * <detail>Error message, logged when troubles with adding an attachment due to it already exists in remote file system.</detail>
     *
     * @param attachmentID the id of the attachment that could not be added to the remote file system.
     */
    private static Log log_logT3AddAttachmentAlreadyExists =
        LogFactory.getLog("com.brivanex.oms.core.logT3AddAttachmentAlreadyExists");
    /**
     * {0} appears twice. A single argument fills both places.
     */
    private static MessageFormat msglogT3AddAttachmentAlreadyExists =
        new MessageFormat("Unable to add attachment with id={0} in remote file system. Attachment with id={0} already exists."); 

    /**
     * The one attachment id fills both occurrences of {0}.
     */
    public static String logT3AddAttachmentAlreadyExists(String attachmentID) {
        if (log_logT3AddAttachmentAlreadyExists.isErrorEnabled()) {
            Object[] args = { attachmentID };
            log_logT3AddAttachmentAlreadyExists.error(msglogT3AddAttachmentAlreadyExists.format(args));
        }
        return null;
    }   
    
    /**
     * <msg>Unable to add attachment with id={0} in remote file system. Attachment with id={0} exceeds maximum file size specified in the configuration file.</msg>
     * <detail>Error message, logged when troubles with adding an attachment due to it exceeds maximum file size.</detail>
     *
     * @param attachmentID the id of the attachment that could not be added to the remote file system.
     */
    private static Log log_logT3AddAttachmentExceedMaxFileSize =
        LogFactory.getLog("com.brivanex.oms.core.logT3AddAttachmentExceedMaxFileSize");
    /**
     * {0} appears twice. A single argument fills both places.
     */
    private static MessageFormat msglogT3AddAttachmentExceedMaxFileSize =
        new MessageFormat("Unable to add attachment with id={0} in remote file system. Attachment with id={0} exceeds maximum file size specified in the configuration file."); 

    /**
     * The one attachment id fills both occurrences of {0}.
     */
    public static String logT3AddAttachmentExceedMaxFileSize(String attachmentID) {
        if (log_logT3AddAttachmentExceedMaxFileSize.isErrorEnabled()) {
            Object[] args = { attachmentID };
            log_logT3AddAttachmentExceedMaxFileSize.error(msglogT3AddAttachmentExceedMaxFileSize.format(args));
        }
        return null;
    }
    
    /**
     * <msg>Unable to read attachment with id={0} in remote file system. Attachment with id={0} does not exist.</msg>
     * <detail>Error message, logged when troubles with reading attachment due to it does not exist in attachment filesystem.</detail>
     *
     * @param attachmentID the id of the attachment that could not be read from the remote file system.
     */
    private static Log log_logT3ReadAttachmentNotFound =
        LogFactory.getLog("com.brivanex.oms.core.logT3ReadAttachmentNotFound");
    /**
     * {0} appears twice. A single argument fills both places.
     */
    private static MessageFormat msglogT3ReadAttachmentNotFound =
        new MessageFormat("Unable to read attachment with id={0} in remote file system. Attachment with id={0} does not exist."); 

    /**
     * The one attachment id fills both occurrences of {0}.
     */
    public static String logT3ReadAttachmentNotFound(String attachmentID) {
        if (log_logT3ReadAttachmentNotFound.isErrorEnabled()) {
            Object[] args = { attachmentID };
            log_logT3ReadAttachmentNotFound.error(msglogT3ReadAttachmentNotFound.format(args));
        }
        return null;
    }
    
     /**
     * <msg>SSL port is not found.</msg>
     * <detail>Error message, logged when there is no ssl connection available.</detail>
     */
    private static Log log_logSSLPortNotFound =
        LogFactory.getLog("com.brivanex.oms.core.logSSLPortNotFound");
    /**
     * This pattern has no placeholders.
     */
    private static MessageFormat msglogSSLPortNotFound =
        new MessageFormat("SSL port is not found."); 

    /**
     * Takes no arguments. Logged at error level.
     */
    public static String logSSLPortNotFound() {
        if (log_logSSLPortNotFound.isErrorEnabled()) {
            Object[] args = { };
            log_logSSLPortNotFound.error(msglogSSLPortNotFound.format(args));
        }
        return null;
    }
       
    /**
     * <msg>MBean home is not found.</msg>
     * <detail>Error message, logged when there is no mbean home available.</detail>
     */
    private static Log log_logMBeanHomeDisabled =
        LogFactory.getLog("com.brivanex.oms.core.logMBeanHomeDisabled");
    /**
     * This pattern has no placeholders.
     */
    private static MessageFormat msglogMBeanHomeDisabled =
        new MessageFormat("MBean home is not found."); 

    /**
     * Takes no arguments. Logged at error level.
     */
    public static String logMBeanHomeDisabled() {
        if (log_logMBeanHomeDisabled.isErrorEnabled()) {
            Object[] args = { };
            log_logMBeanHomeDisabled.error(msglogMBeanHomeDisabled.format(args));
        }
        return null;
    }
    
   
    /**
     * <msg>DataSource connection to database could not be found.</msg>
     * <detail>Error message, logged when there is no jdbc datasource available.</detail>
     */
    private static Log log_logDataSourceNotFound =
        LogFactory.getLog("com.brivanex.oms.core.logDataSourceNotFound");
    /**
     * This pattern has no placeholders.
     */
    private static MessageFormat msglogDataSourceNotFound =
        new MessageFormat("DataSource connection to database could not be found."); 

    /**
     * Takes no arguments. Logged at error level.
     */
    public static String logDataSourceNotFound() {
        if (log_logDataSourceNotFound.isErrorEnabled()) {
            Object[] args = { };
            log_logDataSourceNotFound.error(msglogDataSourceNotFound.format(args));
        }
        return null;
    }
    
   
    /**
     * <msg>Request to retrieve database connection parameters and user roles is received.</msg>
     * <detail>Debug message, logged when request to retrieve database connection parameters and user roles is received.</detail>
     */
    private static Log log_logDbParameters =
        LogFactory.getLog("com.brivanex.oms.core.logDbParameters");
    /**
     * This pattern has no placeholders.
     */
    private static MessageFormat msglogDbParameters =
        new MessageFormat("Request to retrieve database connection parameters and user roles is received."); 

    /**
     * Takes no arguments. Logged at debug level.
     */
    public static String logDbParameters() {
        if (log_logDbParameters.isDebugEnabled()) {
            Object[] args = { };
            log_logDbParameters.debug(msglogDbParameters.format(args));
        }
        return null;
    }
    
       
    /**
     * <msg>Successfully retrieved user roles and database connection parameters with userid={0}, password=<>, host={1}, port={2} and database={3}.</msg>
     * <detail>Debug message, logged when user roles and database connection parameters were retrieved successfully.</detail>
     *
     * @param user the user id attribute of connection parameters.
     * @param host the host attribute of connection parameters.
     * @param port the port attribute of connection parameters.
     * @param db the database attribute of connection parameters.
     */
    private static Log log_logDbParametersSuccess =
        LogFactory.getLog("com.brivanex.oms.core.logDbParametersSuccess");
    /**
     * The text "password=<>" is fixed in the pattern. No placeholder takes a password, so none of
     * the arguments lands there. The angle brackets have no special meaning to MessageFormat.
     */
    private static MessageFormat msglogDbParametersSuccess =
        new MessageFormat("Successfully retrieved user roles and database connection parameters with userid={0}, password=<>, host={1}, port={2} and database={3}."); 

    /**
     * Takes no password parameter. The four arguments fill {0}..{3}: user, host, port, then
     * database.
     */
    public static String logDbParametersSuccess(String user, String host, String port, String db) {
        if (log_logDbParametersSuccess.isDebugEnabled()) {
            Object[] args = { user, host, port, db };
            log_logDbParametersSuccess.debug(msglogDbParametersSuccess.format(args));
        }
        return null;
    }

	 /**
     * <msg>Request to retrieve list of user tasks is received.</msg>
     * <detail>Debug message, logged when request to retrieve list of user tasks is received.</detail>
     */
    private static Log log_logTaskDescription =
        LogFactory.getLog("com.brivanex.oms.core.logTaskDescription");
    /**
     * This pattern has no placeholders.
     */
    private static MessageFormat msglogTaskDescription =
        new MessageFormat("Request to retrieve list of user tasks is received."); 

    /**
     * Takes no arguments. Logged at debug level.
     */
    public static String logTaskDescription() {
        if (log_logTaskDescription.isDebugEnabled()) {
            Object[] args = { };
            log_logTaskDescription.debug(msglogTaskDescription.format(args));
        }
        return null;
    }


    /**
     * <msg>Successfully processed request and returning of available user tasks of size={0}.</msg>
     * <detail>Debug message, logged when user tasks are successfully retrieved.</detail>
     */
    private static Log log_logTaskDescriptionSuccess =
        LogFactory.getLog("com.brivanex.oms.core.logTaskDescriptionSuccess");
    /**
     * {0} is the number of tasks returned.
     */
    private static MessageFormat msglogTaskDescriptionSuccess =
        new MessageFormat("Successfully processed request and returning of available user tasks of size={0}."); 

    /**
     * The size is boxed, so 1500 prints as "1,500" in an English locale.
     */
    public static String logTaskDescriptionSuccess(long size) {
        if (log_logTaskDescriptionSuccess.isDebugEnabled()) {
            Object[] args = { new Long(size) };
            log_logTaskDescriptionSuccess.debug(msglogTaskDescriptionSuccess.format(args));
        }
        return null;
    }

	 /**
      * <msg>The current server name cannot be found</msg>
     * <detail>Error message, logged when the server name the session is on cannot be retrieved from MBeans.</detail>
     */
    private static Log log_logServerNameNotFound =
        LogFactory.getLog("com.brivanex.oms.core.logServerNameNotFound");
    /**
     * This pattern has no placeholders.
     */
    private static MessageFormat msglogServerNameNotFound =
        new MessageFormat("The current server name cannot be found"); 

   /**
    * Takes no arguments. Logged at error level.
    */
   public static String logServerNameNotFound() {
		if (log_logServerNameNotFound.isErrorEnabled()) {
			Object[] args = { };
			log_logServerNameNotFound.error(msglogServerNameNotFound.format(args));
		}
		return null;
	}
   
   /**
    * <msg>Get max_read_only_field_length property from oms-config.xml has failed.</msg>
    * <detail>Logged when 'max_read_only_field_length' property cannot be returned.</detail>
    */
   private static Log log_logGetMaxReadOnlyLengthError =
       LogFactory.getLog("com.brivanex.oms.core.logGetMaxReadOnlyLengthError");
   /**
    * The underscores in the property name are plain text to MessageFormat.
    */
   private static MessageFormat msglogGetMaxReadOnlyLengthError =
       new MessageFormat("Get max_read_only_field_length property from oms-config.xml has failed."); 

   /**
    * Takes no arguments. Logged at error level.
    */
   public static String logGetMaxReadOnlyLengthError() {
		if (log_logGetMaxReadOnlyLengthError.isErrorEnabled()) {
			Object[] args = { };
			log_logGetMaxReadOnlyLengthError.error(msglogGetMaxReadOnlyLengthError.format(args));
		}
		return null;
	}
   

    /**
     * <msg>Request to retrieve task statuses with task={0} and cartridgeID = {1}.</msg>
     * <detail>Debug message, logged when RPC request to retrieve task statuses is received.</detail>
     */
    private static Log log_logGetTaskStatuses =
        LogFactory.getLog("com.brivanex.oms.core.logGetTaskStatuses");
    /**
     * {0} is the task mnemonic and {1} is the cartridge id.
     */
    private static MessageFormat msglogGetTaskStatuses =
        new MessageFormat("Request to retrieve task statuses with task={0} and cartridgeID = {1}."); 

    /**
     * The cartridge id is boxed and formatted by locale.
     */
    public static String logGetTaskStatuses(String taskMnemonic, long cartridgeID) {
        if (log_logGetTaskStatuses.isDebugEnabled()) {
            Object[] args = { taskMnemonic, new Long(cartridgeID) };
            log_logGetTaskStatuses.debug(msglogGetTaskStatuses.format(args));
        }
        return null;
    }


    /**
     * <msg>Successfully retrieved task statuses for task={0}, cartridge ID = {1} and returned task statuese set of size={2}.</msg>
     * <detail>Debug message, logged when RPC request to retrieve task statuses was successfully.</detail>
     */
    private static Log log_logGetTaskStatusesSuccess =
        LogFactory.getLog("com.brivanex.oms.core.logGetTaskStatusesSuccess");
    /**
     * {0} is the task, {1} the cartridge id and {2} the size of the returned set.
     */
    private static MessageFormat msglogGetTaskStatusesSuccess =
        new MessageFormat("Successfully retrieved task statuses for task={0}, cartridge ID = {1} and returned task statuese set of size={2}."); 

    /**
     * Both numbers are boxed and formatted by locale.
     */
    public static String logGetTaskStatusesSuccess(String taskMnemonic, long cartridgeID, long statusesSetSize) {
        if (log_logGetTaskStatusesSuccess.isDebugEnabled()) {
            Object[] args = { taskMnemonic, new Long(cartridgeID), new Long(statusesSetSize) };
            log_logGetTaskStatusesSuccess.debug(msglogGetTaskStatusesSuccess.format(args));
        }
        return null;
    }
 
    
    /**
     * <msg>OMS is enabled to send {0} event to the automated agent.</msg>
     * <detail>Debug message, logged when event is enabled.</detail>
     */
    private static Log log_logEnabledJMSEvent =
        LogFactory.getLog("com.brivanex.oms.core.logEnabledJMSEvent");
    /**
     * {0} is the event name.
     */
    private static MessageFormat msglogEnabledJMSEvent =
        new MessageFormat("OMS is enabled to send {0} event to the automated agent."); 

    /**
     * Logged at debug level.
     */
    public static String logEnabledJMSEvent(String event) {
        if (log_logEnabledJMSEvent.isDebugEnabled()) {
            Object[] args = { event };
            log_logEnabledJMSEvent.debug(msglogEnabledJMSEvent.format(args));
        }
        return null;
    }


	/**
      * <msg>OMS is not enabled to send {0} event to the automated agent.</msg>
     * <detail>Debug message, logged when request to send event is disabled.</detail>
     */
    private static Log log_logDisabledJMSEvent =
        LogFactory.getLog("com.brivanex.oms.core.logDisabledJMSEvent");
    /**
     * The pattern uses only {0}, the event name.
     */
    private static MessageFormat msglogDisabledJMSEvent =
        new MessageFormat("OMS is not enabled to send {0} event to the automated agent."); 

    /**
     * Only the event name appears in the output. The key passed in does not.
     */
    public static String logDisabledJMSEvent(String event, String key) {
        if (log_logDisabledJMSEvent.isDebugEnabled()) {
            Object[] args = { event, key };
            log_logDisabledJMSEvent.debug(msglogDisabledJMSEvent.format(args));
        }
        return null;
    }

	/**
      * <msg>Exception thrown while trying to enable or disable {0} event.</msg>
     * <detail>Debug message, logged when exception while finding listeners for specified event is thrown.</detail>
     */
    private static Log log_logExceptionFindListenerForJMSEvent =
        LogFactory.getLog("com.brivanex.oms.core.logExceptionFindListenerForJMSEvent");
    /**
     * {0} is the event name.
     */
    private static MessageFormat msglogExceptionFindListenerForJMSEvent =
        new MessageFormat("Exception thrown while trying to enable or disable {0} event."); 

    /**
     * Logged at debug level, not error, so it is normally suppressed.
     */
    public static String logExceptionFindListenerForJMSEvent(String event) {
        if (log_logExceptionFindListenerForJMSEvent.isDebugEnabled()) {
            Object[] args = { event };
            log_logExceptionFindListenerForJMSEvent.debug(msglogExceptionFindListenerForJMSEvent.format(args));
        }
        return null;
    }  
    
	 /**
      * <msg>Can not send messages. JMS connection is down.</msg>
     * <detail>Warning message, logged when JMS connection is down.</detail>
     */
    private static Log log_logJMSTopicConnectionDown =
        LogFactory.getLog("com.brivanex.oms.core.logJMSTopicConnectionDown");
    /**
     * This pattern has no placeholders.
     */
    private static MessageFormat msglogJMSTopicConnectionDown =
        new MessageFormat("Can not send messages. JMS connection is down."); 

    /**
     * Takes no arguments. Logged at warn level.
     */
    public static String logJMSTopicConnectionDown() {
        if (log_logJMSTopicConnectionDown.isWarnEnabled()) {
            Object[] args = { };
            log_logJMSTopicConnectionDown.warn(msglogJMSTopicConnectionDown.format(args));
        }
        return null;
    }  
    
    
	/**
      * <msg>JMS Message selector is set. Event Name = {0}, Event ID = {1} Selector Name = {2}, Selector Value = {3}</msg>
     * <detail>Information message, logged when JMS Message selector is set.</detail>
     */
    private static Log log_logJMSMessageProperty =
        LogFactory.getLog("com.brivanex.oms.core.logJMSMessageProperty");
    /**
     * {0} is the event name, {1} the event id, {2} the selector name and {3} the selector value.
     */
    private static MessageFormat msglogJMSMessageProperty =
        new MessageFormat("JMS Message selector is set. "+
			"Event Name = {0}, Event ID = {1} Selector Name = {2}, Selector Value = {3}"); 

    /**
     * Logged at info level. The event id is boxed and formatted by locale.
     */
    public static String logJMSMessageProperty(String event, long eventID, String key, String value) {
        if (log_logJMSMessageProperty.isInfoEnabled()) {
            Object[] args = {event, new Long(eventID), key, value };
            log_logJMSMessageProperty.info(msglogJMSMessageProperty.format(args));
        }
        return null;
    }


	/**
      * <msg>JMS Message selector is not set. Event Name = {0}, Event ID = {1} Selector Name = {2}.</msg>
     * <detail>Error message, logged when JMS Message selector was not set.</detail>
     */
    private static Log log_logJMSMessagePropertyException =
        LogFactory.getLog("com.brivanex.oms.core.logJMSMessagePropertyException");
    /**
     * {0} is the event name, {1} the event id and {2} the selector name.
     */
    private static MessageFormat msglogJMSMessagePropertyException =
        new MessageFormat("JMS Message selector is not set. "+
			"Event Name = {0}, Event ID = {1} Selector Name = {2}."); 

    /**
     * Logged at error level.
     */
    public static String logJMSMessagePropertyException(String event, long eventID, String key) {
        if (log_logJMSMessagePropertyException.isErrorEnabled()) {
            Object[] args = {event, new Long(eventID), key };
            log_logJMSMessagePropertyException.error(msglogJMSMessagePropertyException.format(args));
        }
        return null;
    }

	/** 
	  * <msg>An OMS Exception has been thrown. Reason: {0}</msg>
	 * <detail>Error message, logged when OMS Exception was thrown.</detail>
	 */
	private static Log log_logOMSException =
		LogFactory.getLog("com.brivanex.oms.core.logOMSException");
	/**
	 * {0} prints the Throwable through its toString.
	 */
	private static MessageFormat msglogOMSException =
		new MessageFormat("An OMS Exception has been thrown. Reason: {0}");

	/**
	 * The Throwable fills {0} and is also passed to error, so its stack trace can be logged.
	 */
	public static String logOMSException(Throwable th) {
		if (log_logOMSException.isErrorEnabled()) {
			Object [] args = new Object[] { th };
			log_logOMSException.error(msglogOMSException.format(args), th);
		}
		return null;
	}

	/**
	  * <msg>Lock successful</msg>
	  * <detail>Debug message, logged when an attempt to lock the OMS event table succeeds</detail>
	  */
	private static Log log_logEventTableLockSuccess =
		LogFactory.getLog("com.brivanex.oms.core.logEventTableLockSuccess");
	/**
	 * This pattern has no placeholders.
	 */
	private static MessageFormat msglogEventTableLockSuccess =
		new MessageFormat("Lock successful");

	/**
	 * Logged at debug level.
	 */
	public static String logEventTableLockSuccess() {
		if (log_logEventTableLockSuccess.isDebugEnabled()) {
			Object[] args = {};
			log_logEventTableLockSuccess.debug(msglogEventTableLockSuccess.format(args));
		}
		return null;
	}

	/**
	  * <msg>Lock failed</msg>
	  * <detail>Info message, logged when an attempt to lock the OMS event table has failed</detail>
	  */
	private static Log log_logEventTableLockFailure =
		LogFactory.getLog("com.brivanex.oms.core.logEventTableLockFailure");
	/**
	 * This pattern has no placeholders.
	 */
	private static MessageFormat msglogEventTableLockFailure =
		new MessageFormat("Lock failed");

	/**
	 * A failed lock is logged at info level, not warn or error.
	 */
	public static String logEventTableLockFailure() {
		if (log_logEventTableLockFailure.isInfoEnabled()) {
			Object[] args = {};
			log_logEventTableLockFailure.info(msglogEventTableLockFailure.format(args));
		}
		return null;
	}
	/** 
	  * <msg>Invalid value ({1}) is specified for ({0}) in configuration file. Defaulting to ({2}).</msg>
	 * <detail>Warning message, logged when a configuration value is invalid.</detail>
	 */
	private static Log log_logInvalidValueForParameter =
		LogFactory.getLog("com.brivanex.oms.core.logInvalidValueForParameter");
	/**
	 * {1}, the value, is printed before {0}, the property. {2} is the default being used.
	 */
	private static MessageFormat msglogInvalidValueForParameter =
		new MessageFormat("Invalid value ({1}) is specified for ({0}) in configuration file. Defaulting to ({2}).");

	/**
	 * The parameters follow the placeholder indexes: property, value, then default.
	 */
	public static String logInvalidValueForParameter(String property, String value, String def) {
		if (log_logInvalidValueForParameter.isWarnEnabled()) {
			Object [] args = new Object[] {property,  value, def };
			log_logInvalidValueForParameter.warn(msglogInvalidValueForParameter.format(args));
		}
		return null;
	}

	/** 
	  * <msg>Invalid value ({1}) is specified for ({0}) in configuration file and no default value found for it in oms-config-defaults.xml file.</msg>
	 * <detail>Error message, logged when a configuration value has invalid setting with no default value is set.</detail>
	 */
	private static Log log_logInvalidValueAndNoDefault =
		LogFactory.getLog("com.brivanex.oms.core.logInvalidValueAndNoDefault");
	/**
	 * {0} is the property and {1} is the invalid value.
	 */
	private static MessageFormat msglogInvalidValueAndNoDefault =
		new MessageFormat("Invalid value ({1}) is specified for ({0}) in configuration file and no default value found for it in oms-config-defaults.xml file.");

	/**
	 * Logged at error level, unlike logInvalidValueForParameter, which logs at warn.
	 */
	public static String logInvalidValueAndNoDefault(String property, String value) {
		if (log_logInvalidValueAndNoDefault.isErrorEnabled()) {
			Object [] args = new Object[] {property,  value};
			log_logInvalidValueAndNoDefault.error(msglogInvalidValueAndNoDefault.format(args));
		}
		return null;
	}

    /**
     * <msg>Loading OMS Configuration defaults file</msg>
     * <detail>Information message, optionally logged at OMS startup.</detail>
     *
     * @param url location of configuration file
     */
    private static Log log_logLoadOMSConfigurationDefaults =
        LogFactory.getLog("com.brivanex.oms.core.logLoadOMSConfigurationDefaults");
    /**
     * This pattern has no placeholders.
     */
    private static MessageFormat msglogLoadOMSConfigurationDefaults =
        new MessageFormat("Loading OMS Configuration defaults file");

    /**
     * Only the fixed text is written. The URL passed in does not appear in the output.
     */
    public static String logLoadOMSConfigurationDefaults(URL url) {
        if (log_logLoadOMSConfigurationDefaults.isInfoEnabled()) {
            Object[] args = { url };
            log_logLoadOMSConfigurationDefaults.info(msglogLoadOMSConfigurationDefaults.format(args));
        }
        return null;
    }

    /**
     * <msg>In class {0}, an SQL Statement was not closed after use. It will now be closed.</msg>
     * <detail>Warning message, logged when an SQL Statement has not been closed.</detail>
     *
     * @param classname name of the class that did not close the statement
     */
    private static Log log_logStatementNotClosed =
        LogFactory.getLog("com.brivanex.oms.core.logStatementNotClosed");
    /**
     * {0} is the name of the class.
     */
    private static MessageFormat msglogStatementNotClosed =
        new MessageFormat("In class {0}, an SQL Statement was not closed after use. It will now be closed.");

    /**
     * Logged at warn level.
     */
    public static String logStatementNotClosed(String classname) {
        if (log_logStatementNotClosed.isWarnEnabled()) {
            Object[] args = { classname };
            log_logStatementNotClosed.warn(msglogStatementNotClosed.format(args));
        }
        return null;
    }

    /**
     * <msg>In class {0}, an SQL Connection was not closed after use. It will now be closed.</msg>
     * <detail>Warning message, logged when an SQL Connection has not been closed.</detail>
     *
     * @param classname name of the class that did not close the connection
     */
    private static Log log_logConnectionNotClosed =
        LogFactory.getLog("com.brivanex.oms.core.logConnectionNotClosed");
    /**
     * {0} is the name of the class.
     */
    private static MessageFormat msglogConnectionNotClosed =
        new MessageFormat("In class {0}, an SQL Connection was not closed after use. It will now be closed.");

    /**
     * Logged at warn level.
     */
    public static String logConnectionNotClosed(String classname) {
        if (log_logConnectionNotClosed.isWarnEnabled()) {
            Object[] args = { classname };
            log_logConnectionNotClosed.warn(msglogConnectionNotClosed.format(args));
        }
        return null;
    }

    /**
     * <msg>The view node {0} of type {1} has an invalid default value of {2}. The value has been ignored.</msg>
     * <detail>Warning message, logged when when loading a view node with invalid default value.</detail>
     */
    private static Log log_logInvalidDefaultOrderNodeValue =
        LogFactory.getLog("com.brivanex.oms.core.logInvalidDefaultOrderNodeValue");
    /**
     * {0} is the mnemonic path, {1} the node type and {2} the default value.
     */
    private static MessageFormat msglogInvalidDefaultOrderNodeValue =
        new MessageFormat("The view node {0} of type {1} has an invalid default value of {2}. The value has been ignored.");

    /**
     * Logged at warn level.
     */
    public static String logInvalidDefaultOrderNodeValue(String mnemonicPath, String nodeType, String def) {
        if (log_logInvalidDefaultOrderNodeValue.isWarnEnabled()) {
            Object[] args = { mnemonicPath, nodeType, def };
            log_logInvalidDefaultOrderNodeValue.warn(msglogInvalidDefaultOrderNodeValue.format(args));
        }
        return null;
    }

    /**
     * <msg>Poller failed in init, message={0}.</msg>
     * <detail>Error message, logged when initalization of <code>Poller</code> is failed</detail>
     */
    private static Log log_logPollerInitFailure =
        LogFactory.getLog("com.brivanex.oms.core.logPollerInitFailure");

    /**
     * {0} is the failure message.
     */
    private static MessageFormat msglogPollerInitFailure =
        new MessageFormat("Poller failed in init, message={0}.");

    /**
     * Takes only message text, so no stack trace is logged.
     */
    public static String logPollerInitFailure(String msg) {
        if (log_logPollerInitFailure.isErrorEnabled()) {
            Object[] args = { msg };
            log_logPollerInitFailure.error(msglogPollerInitFailure.format(args));
        }
        return null;
    }

    /**
     * <msg>Processing of timeout event failed, message={0}.</msg>
     * <detail>Error message, logged when processing of timeout events failed</detail>
     */
    private static Log log_logPollerProcessTimeoutFailed =
        LogFactory.getLog("com.brivanex.oms.core.logPollerProcessTimeoutFailed");

    /**
     * {0} is the failure message.
     */
    private static MessageFormat msglogPollerProcessTimeoutFailed =
        new MessageFormat("Processing of timeout event failed, message={0}.");

    /**
     * Takes only message text, so no stack trace is logged.
     */
    public static String logPollerProcessTimeoutFailed(String msg) {
        if (log_logPollerProcessTimeoutFailed.isErrorEnabled()) {
            Object[] args = { msg };
            log_logPollerProcessTimeoutFailed.error(msglogPollerProcessTimeoutFailed.format(args));
        }
        return null;
    }

    /**
     * <msg>Unexpected system exception processing XML request: {0}</msg>
     * <detail>Error message, logged when unexpected system exception occured when processing
     *  XML requests</detail>
     */
    private static Log log_logXMLAPIProcessorError =
        LogFactory.getLog("com.brivanex.oms.core.logXMLAPIProcessorError");

    /**
     * {0} prints the Throwable through its toString.
     */
    private static MessageFormat msglogXMLAPIProcessorError =
        new MessageFormat("Unexpected system exception processing XML request: {0}");

    /**
     * The Throwable is passed to error as well as into {0}, so its stack trace can be logged.
     */
    public static String logXMLAPIProcessorError(Throwable th) {
        if (log_logXMLAPIProcessorError.isErrorEnabled()) {
            Object[] args = { th };
            log_logXMLAPIProcessorError.error(msglogXMLAPIProcessorError.format(args), th);
        }
        return null;
    }

    /**
     * <msg>XMLAPI Servlet, message={0}.</msg>
     * <detail>Debug message, logged to trace the oms xml api servlet</detail>
     */
    private static Log log_logXMLAPIServletTrace =
        LogFactory.getLog("com.brivanex.oms.core.logXMLAPIServletTrace");

    /**
     * {0} is the trace text.
     */
    private static MessageFormat msglogXMLAPIServletTrace =
        new MessageFormat("XMLAPI Servlet, message={0}.");

    /**
     * Logged at debug level.
     */
    public static String logXMLAPIServletTrace(String msg) {
        if (log_logXMLAPIServletTrace.isDebugEnabled()) {
            Object[] args = { msg };
            log_logXMLAPIServletTrace.debug(msglogXMLAPIServletTrace.format(args));
        }
        return null;
    }

    /**
     * <msg>Could not load XMLAPI Servlet request mappings. Servlet will be unavailable.</msg>
     * <detail>Error message, logged if the XMLAPI servlet cannot load its configuration file
	 * containing request mappings.</detail>
     */
    private static Log log_logRequestMappingUnavailable =
        LogFactory.getLog("com.brivanex.oms.core.logRequestMappingUnavailable");

    /**
     * This pattern has no placeholders.
     */
    private static MessageFormat msglogRequestMappingUnavailable =
        new MessageFormat("Could not load XMLAPI Servlet request mappings. Servlet will be unavailable.");

    /**
     * The exception is placed in the array, but the pattern has no placeholder, so neither its
     * text nor its stack trace appears in the output.
     */
    public static String logRequestMappingUnavailable(Exception reason) {
        if (log_logRequestMappingUnavailable.isErrorEnabled()) {
            Object[] args = { reason };
            log_logRequestMappingUnavailable.error(msglogRequestMappingUnavailable.format(args));
        }
        return null;
    }

    /**
     * <msg>An unauthorized request to XMLAPI with path {0} from host {1} [{2}] user: {3}</msg>
     * <detail>XMLAPI request being processed was not from an authorized platform.</detail>
     *
     * @param path the path of the XML servlet that was requested.
     * @param host the host name of the platform that sent the request.
     * @param addr the IP address of the platform that sent the request.
     * @param user the user identity which made this attempt.
     */
    private static Log log_logRequestFromUnauthorizedHost =
        LogFactory.getLog("com.brivanex.oms.core.logRequestFromUnauthorizedHost");

    /**
     * {0} is the path, {1} the host, {2}, in brackets, the address, and {3} the user.
     */
    private static MessageFormat msglogRequestFromUnauthorizedHost =
        new MessageFormat("An unauthorized request to XMLAPI with path {0} from host {1} [{2}] user: {3}");

    /**
     * The parameters follow placeholder order.
     */
    public static String logRequestFromUnauthorizedHost(
        String path, String host, String addr, String user) {
        if (log_logRequestFromUnauthorizedHost.isErrorEnabled()) {
            Object [] args = new Object[] { path, host, addr, user };
            log_logRequestFromUnauthorizedHost.error(msglogRequestFromUnauthorizedHost.format(args));
        }
        return null;
    }

    /**
     * <msg>Failed XML login attempt for user {2} from host: {0} [{1}].</msg>
     * <detail>Error message, logged when a user fails to log into the OMS database via the XMLAPI.</detail>
     *
     * @param host the host from which the user attempted to log into the OMS database.
     * @param addr the inet address of the host from which the user attempted to log into the OMS database.
	 * @param user the user who attempted to log in.
     */
    private static Log log_logXMLLoginFailed =
        LogFactory.getLog("com.brivanex.oms.core.logXMLLoginFailed");

    /**
     * {2}, the user, is printed before the host {0} and the address {1}.
     */
    private static MessageFormat msglogXMLLoginFailed =
        new MessageFormat("Failed XML login attempt for user {2} from host: {0} [{1}].");

    /**
     * The parameters follow the placeholder indexes, host first, even though the user is printed
     * first.
     */
    public static String logXMLLoginFailed(String host, String addr, String user) {
        if (log_logXMLLoginFailed.isErrorEnabled()) {
            Object [] args = new Object[] { host, addr, user };
            log_logXMLLoginFailed.error(msglogXMLLoginFailed.format(args));
        }
        return null;
    }

    /**
     * <msg>Successful XML login attempt for user {2} from host: {0} [{1}].</msg>
     * <detail>Information message, logged when a user logs into the OMS database via the XMLAPI.</detail>
     *
     * @param host the host from which the user logged into the OMS database.
     * @param addr the inet address of the host from which the user logged into the OMS database.
	 * @param user the user who logged in.
     */
    private static Log log_logXMLLoginSuccess =
        LogFactory.getLog("com.brivanex.oms.core.logXMLLoginSuccess");

    /**
     * Uses the same layout as the failed login message.
     */
    private static MessageFormat msglogXMLLoginSuccess =
        new MessageFormat("Successful XML login attempt for user {2} from host: {0} [{1}].");

    /**
     * Logged at info level. The parameters follow the placeholder indexes.
     */
    public static String logXMLLoginSuccess(String host, String addr, String user) {
        if (log_logXMLLoginSuccess.isInfoEnabled()) {
            Object [] args = new Object[] { host, addr, user };
            log_logXMLLoginSuccess.info(msglogXMLLoginSuccess.format(args));
        }
        return null;
    }

    /**
     * <msg>Error reading XML Document: {0}</msg>
     * <detail>Error message, logged when a xml message fails to be read by the application</det>.
     *
     * @param cause the Exception thrown that caused the error.
     */
    private static Log log_logErrorReadingXML =
        LogFactory.getLog("com.brivanex.oms.core.logErrorReadingXML");

    /**
     * {0} prints the exception through its toString.
     */
    private static MessageFormat msglogErrorReadingXML =
        new MessageFormat("Error reading XML Document: {0}");

    /**
     * The exception is not passed to error, so only its toString is logged, without the stack
     * trace.
     */
    public static String logErrorReadingXML(Exception cause) {
        if (log_logErrorReadingXML.isErrorEnabled()) {
            Object [] args = new Object[] { cause };
            log_logErrorReadingXML.error(msglogErrorReadingXML.format(args));
        }
        return null;
    }

    /**
     * <msg>An error occurred processing XML request: {0} {1} : message {2}</msg>
     * <detail>Error message, logged when an exception occurs causing the xml message to fail when processing.</det>.
     *
     * @param code the XMLAPI error code.
     * @param desc the XMLAPI error description.
     * @param msg the message from the XMLAPI.
     * @param ex the Exception thrown that caused the error.
     */
    private static Log log_logXMLApplicationException =
        LogFactory.getLog("com.brivanex.oms.core.logXMLApplicationException");

    /**
     * {0} is the int code, autoboxed to Integer, so a code of 1000 prints as "1,000" in an English
     * locale.
     */
    private static MessageFormat msglogXMLApplicationException =
        new MessageFormat("An error occurred processing XML request: {0} {1} : message {2}");

    /**
     * The exception is placed in the array, but the pattern has no placeholder for it, and it is
     * not passed to error.
     */
    public static String logXMLApplicationException(int code, String desc, String msg, Exception ex) {
        if (log_logXMLApplicationException.isErrorEnabled()) {
            Object [] args = new Object[] { code, desc, msg, ex };
            log_logXMLApplicationException.error(msglogXMLApplicationException.format(args));
        }
        return null;
    }

    /**
     * <msg>SQL Exception {0} : {1}</msg>
     * <detail>Error message, logged when an SQL occurs causing the message to fail when processing.</det>.
     *
     * @param errorCode the SQL error code.
     * @param message the SQL error description.
     * @param th the SQLException thrown.
     */
    private static Log log_logSQLException =
        LogFactory.getLog("com.brivanex.oms.core.logSQLException");

    /**
     * {0} is the error code, boxed to Integer and formatted by locale.
     */
    private static MessageFormat msglogSQLException =
        new MessageFormat("SQL Exception {0} : {1}");

    /**
     * The Throwable is passed to error, so its stack trace can be logged. It also sits in the
     * array, which the pattern does not read beyond {1}.
     */
    public static String logSQLException(int errorCode, String message, Throwable th) {
        if (log_logSQLException.isErrorEnabled()) {
            Object [] args = new Object[] { new Integer(errorCode), message, th };
            log_logSQLException.error(msglogSQLException.format(args), th);
        }
        return null;
    }

    /**
     * <msg>Registering plugin type = {0} mnemonic = {1} plugin = {2}</msg>
     * <detail>Info message, logged when a plugin is registered.</det>.
     *
     * @param type is the plugin type.
     * @param mnemonic is the mnemonic of the plugin
     * @param plugin is the name of the plugin
     */
    private static Log log_logRegisterEvent =
        LogFactory.getLog("com.brivanex.oms.core.logRegisterEvent");

    /**
     * {0} is the plugin type, {1} the mnemonic and {2} the plugin name.
     */
    private static MessageFormat msglogRegisterEvent =
        new MessageFormat("Registering plugin type = {0} mnemonic = {1} plugin = {2}");
    /**
     * Logged at info level.
     */
    public static String logRegisterEvent(String type, String mnemonic, String plugin) {
        if (log_logRegisterEvent.isInfoEnabled()) {
            Object [] args = new Object[] { type, mnemonic, plugin };
            log_logRegisterEvent.info(msglogRegisterEvent.format(args));
        }
        return null;
    }

    /**
     * <msg>Unregistering plugin type = {0} mnemonic = {1} plugin = {2}</msg>
     * <detail>Info message, logged when a plugin is unregistered.</det>.
     *
     * @param type is the plugin type.
     * @param mnemonic is the mnemonic of the plugin
     * @param plugin is the name of the plugin
     */
    private static Log log_logUnregisterEvent =
        LogFactory.getLog("com.brivanex.oms.core.logUnregisterEvent");

    /**
     * {0} is the plugin type, {1} the mnemonic and {2} the plugin name.
     */
    private static MessageFormat msglogUnregisterEvent =
        new MessageFormat("Unregistering plugin type = {0} mnemonic = {1} plugin = {2}");
    /**
     * Logged at info level.
     */
    public static String logUnregisterEvent(String type, String mnemonic, String plugin) {
        if (log_logUnregisterEvent.isInfoEnabled()) {
            Object [] args = new Object[] { type, mnemonic, plugin };
            log_logUnregisterEvent.info(msglogUnregisterEvent.format(args));
        }
        return null;
    }

    /**
     * <msg>Sending event, Type = {0}, Name = {1}, content = {2}</msg>
     * <detail>Debug message, logged when an Event is posted.</det>.
     *
     * @param p1 is the event type.
     * @param p2 is the event name
     * @param event is the event content
     */

    private static Log log_logSendEvent =
        LogFactory.getLog("com.brivanex.oms.core.logSendEvent");

    /**
     * {0} is the event type, {1} the event name and {2} the content.
     */
    private static MessageFormat msglogSendEvent =
        new MessageFormat("Sending event, Type = {0}, Name = {1}, content = {2}");
    /**
     * p1 fills {0} and p2 fills {1}. The event content fills {2}.
     */
    public static String logSendEvent(String p1, String p2, String event) {
        if (log_logSendEvent.isDebugEnabled()) {
            Object [] args = new Object[] { p1, p2, event };
            log_logSendEvent.debug(msglogSendEvent.format(args));
        }
        return null;
    }

	  /**
     * <msg>Unable to add attachment. Attachment exceeds maximum file size={0} specified in the configuration file.</msg>
     * <detail>Error message, logged when attachment exceeds maximum file size.</detail>
     *
     * @param maxFileSize maximum file size.
     */
    private static Log log_logAddAttachmentExceedMaxFileSize =
        LogFactory.getLog("com.brivanex.oms.core.logAddAttachmentExceedMaxFileSize");
    /**
     * The size is passed as a String, so it prints without number formatting.
     */
    private static MessageFormat msglogAddAttachmentExceedMaxFileSize =
        new MessageFormat("Unable to add attachment. Attachment exceeds maximum file size={0} specified in the configuration file."); 

    /**
     * Logged at error level.
     */
    public static String logAddAttachmentExceedMaxFileSize(String maxFileSize) {
        if (log_logAddAttachmentExceedMaxFileSize.isErrorEnabled()) {
            Object[] args = { maxFileSize };
            log_logAddAttachmentExceedMaxFileSize.error(msglogAddAttachmentExceedMaxFileSize.format(args));
        }
        return null;
    }

	/**
     * <msg>Invalid oms configuration on attachments. Attachment file system must not be null or empty. Maximum attachment size must be greater than zero.</msg>
     * <detail>Error message, logged when oms configuration on attachments is invalid.</detail>
     */
    private static Log log_logInvalidOmsConfigurationOnAttachments =
        LogFactory.getLog("com.brivanex.oms.core.logInvalidOmsConfigurationOnAttachments");
    /**
     * This pattern has no placeholders.
     */
    private static MessageFormat msglogInvalidOmsConfigurationOnAttachments =
        new MessageFormat("Invalid oms configuration on attachments. Attachment file system must not be null or empty. Maximum attachment size must be greater than zero."); 

    /**
     * Takes no arguments. Logged at error level.
     */
    public static String logInvalidOmsConfigurationOnAttachments() {
        if (log_logInvalidOmsConfigurationOnAttachments.isErrorEnabled()) {
            Object[] args = { };
            log_logInvalidOmsConfigurationOnAttachments.error(msglogInvalidOmsConfigurationOnAttachments.format(args));
        }
        return null;
    }

	/**
     * <msg>Missing T3 file service with name={0}.</msg>
     * <detail>Error message, logged when T3 file service with this name does not exist.</detail>
     *
     * @param fileSystemName the name of the file system that this service is supposed to handle.
     */
    private static Log log_logMissingT3FileServiceName =
        LogFactory.getLog("com.brivanex.oms.core.logMissingT3FileServiceName");
    /**
     * {0} is the file system name.
     */
    private static MessageFormat msglogMissingT3FileServiceName =
        new MessageFormat("Missing T3 file service with name={0}."); 

    /**
     * Logged at error level.
     */
    public static String logMissingT3FileServiceName(String fileSystemName) {
        if (log_logMissingT3FileServiceName.isErrorEnabled()) {
            Object[] args = { fileSystemName };
            log_logMissingT3FileServiceName.error(msglogMissingT3FileServiceName.format(args));
        }
        return null;
    }

	/**
     * <msg>T3 file service with name={0} must target exactly to one server.</msg>
     * <detail>Error message, logged when file system is targeted to more than one server.</detail>
     *
     * @param fileSystemName the name of the file system attribute.
     */
    private static Log log_logDuplicateT3FileServiceTarget =
        LogFactory.getLog("com.brivanex.oms.core.logDuplicateT3FileServiceTarget");
    /**
     * {0} is the file system name.
     */
    private static MessageFormat msglogDuplicateT3FileServiceTarget =
        new MessageFormat("T3 file service with name={0} must target exactly to one server."); 

    /**
     * Logged at error level.
     */
    public static String logDuplicateT3FileServiceTarget(String fileSystemName) {
        if (log_logDuplicateT3FileServiceTarget.isErrorEnabled()) {
            Object[] args = { fileSystemName };
            log_logDuplicateT3FileServiceTarget.error(msglogDuplicateT3FileServiceTarget.format(args));
        }
        return null;
    }

	/**
      * <msg>Invalid T3 file service path.</msg>
     * <detail>Error message, logged when T3 file service path is left empty.</detail>
     */
    private static Log log_logInvalidT3FileServicePath =
        LogFactory.getLog("com.brivanex.oms.core.logInvalidT3FileServicePath");
    /**
     * This pattern has no placeholders.
     */
    private static MessageFormat msglogInvalidT3FileServicePath =
        new MessageFormat("Invalid T3 file service path."); 

   /**
    * Takes no arguments. Logged at error level.
    */
   public static String logInvalidT3FileServicePath() {
		if (log_logInvalidT3FileServicePath.isErrorEnabled()) {
			Object[] args = { };
			log_logInvalidT3FileServicePath.error(msglogInvalidT3FileServicePath.format(args));
		}
		return null;
	}

	/**
      * <msg>Targeted server = [{0}] for the T3 File Service with name = [{1}] is not running.</msg>
     * <detail>Error message, logged when T3 file service is targeted to server that is not running.</detail>
     */
    private static Log log_logTargetedServerForT3FileServiceNotRunning =
        LogFactory.getLog("com.brivanex.oms.core.logTargetedServerForT3FileServiceNotRunning");
    /**
     * {0} is the server name and {1} is the file system name, each printed in square brackets.
     */
    private static MessageFormat msglogTargetedServerForT3FileServiceNotRunning =
        new MessageFormat("Targeted server = [{0}] for the T3 File Service with name = [{1}] is not running."); 

   /**
    * The server name comes first, matching {0}.
    */
   public static String logTargetedServerForT3FileServiceNotRunning(String t3TargetServerName, String fileSystemName) {
		if (log_logTargetedServerForT3FileServiceNotRunning.isErrorEnabled()) {
			Object[] args = { t3TargetServerName, fileSystemName };
			log_logTargetedServerForT3FileServiceNotRunning.error(msglogTargetedServerForT3FileServiceNotRunning.format(args));
		}
		return null;
	}

	/**
     * <msg>{0}</msg>
     * <detail>Debug message, logged  during debugging.</detail>
     *
     * @param msg the message that we want to be logged.
     */
    private static Log log_logDebugMsg =
        LogFactory.getLog("com.brivanex.oms.core.logDebugMsg");
    /**
     * A pattern of just {0} passes the message text through as written.
     */
    private static MessageFormat msglogDebugMsg =
        new MessageFormat("{0}"); 

    /**
     * Logged at debug level. Braces or quotes in the message are printed literally, because the
     * message is an argument, not part of the pattern.
     */
    public static String logDebugMsg(String msg) {
        if (log_logDebugMsg.isDebugEnabled()) {
            Object[] args = { msg };
            log_logDebugMsg.debug(msglogDebugMsg.format(args));
        }
        return null;
    }

	
	
	 /**
	 * <msg>Request to retrieve order information and data with orderId={0}, {1}={2}.</msg>
	 * <detail>Debug message, logged when request to retrieve order information is received.</detail>
	 */
	private static Log log_logOrderGetParam =
		LogFactory.getLog("com.brivanex.oms.core.logOrderGetParam");
	/**
	 * This uses the same text as logOrderGet, but the value is a String, so it gets no number
	 * formatting.
	 */
	private static MessageFormat msglogOrderGetParam =
		new MessageFormat("Request to retrieve order information and data with orderId={0}, {1}={2}.");

	/**
	 * The value is a String, so the text is printed exactly as given.
	 */
	public static String logOrderGetParam(long orderID, String param, String value) {
		if (log_logOrderGetParam.isDebugEnabled()) {
			Object[] args =	{ new Long(orderID), param, value };
			log_logOrderGetParam.debug(msglogOrderGetParam.format(args));
		}
		return null;
	}


	 /**
	 * <msg>About to start auto assignment of task: {0} for the order {1} using {2}.</msg>
	 * <detail>Debug message, logged when task is about to be assigned automatically.</detail>
	 */
	private static Log log_logStartTaskAssignment =
		LogFactory.getLog("com.brivanex.oms.core.logStartTaskAssignment");
	/**
	 * {0} is the task, {1} the order and {2} the algorithm.
	 */
	private static MessageFormat msglogStartTaskAssignment =
		new MessageFormat("About to start auto assignment of task: {0} for the order {1} using {2}.");

	/**
	 * The order id is boxed and formatted by locale.
	 */
	public static String logStartTaskAssignment(String mnemonic, long orderId, String algorithm) {
		if (log_logStartTaskAssignment.isDebugEnabled()) {
			Object[] args =	{ mnemonic, new Long(orderId), algorithm };
			log_logStartTaskAssignment.debug(msglogStartTaskAssignment.format(args));
		}
		return null;
	}

	 /**
	 * <msg>Assigned task {0} for order {1} to the user {2} using {3}.</msg>
	 * <detail>Debug message, logged when task is assigned automatically.</detail>
	 */
	private static Log log_logTaskAssigned =
		LogFactory.getLog("com.brivanex.oms.core.logTaskAssigned");
	/**
	 * {0} is the task, {1} the order, {2} the user and {3} the algorithm.
	 */
	private static MessageFormat msglogTaskAssigned =
		new MessageFormat("Assigned task {0} for order {1} to the user {2} using {3}.");

	/**
	 * The order id is boxed and formatted by locale.
	 */
	public static String logTaskAssigned(String mnemonic, long orderId, String user, String algorithm) {
		if (log_logTaskAssigned.isDebugEnabled()) {
			Object[] args =	{ mnemonic, new Long(orderId), user, algorithm };
			log_logTaskAssigned.debug(msglogTaskAssigned.format(args));
		}
		return null;
	}

    /**
     * <msg>Message for task assignment dispatched for {0}.</msg>
     * <detail>Debug message, logged when the TextMessage for task assignment was sent.</detail>
     *
     * @param message in form of history id + “,” + mnemonic/node id + “,” + node index + “,” + node value
     */
    private static Log log_logTaskAssignmentMessageDispatched =
        LogFactory.getLog("com.brivanex.oms.core.logTaskAssignmentMessageDispatched");
    /**
     * {0} is the message text.
     */
    private static MessageFormat msglogTaskAssignmentMessageDispatched =
        new MessageFormat("Message for task assignment dispatched for {0}."); 

    /**
     * Logged at debug level. The message is inserted as given.
     */
    public static String logTaskAssignmentMessageDispatched(String message) {
        if (log_logTaskAssignmentMessageDispatched.isDebugEnabled()) {
            Object[] args = { message };
            log_logTaskAssignmentMessageDispatched.debug(msglogTaskAssignmentMessageDispatched.format(args));
        }
        return null;
    }
    
    /**
     * <msg>Message for task assignment received for {0}.</msg>
     * <detail>Debug message, logged when the TextMessage for task assignment was received.</detail>
     *
     * @param message in form of history id + “,” + mnemonic/node id + “,” + node index + “,” + node value
     */
    private static Log log_logTaskAssignmentMessageReceived =
        LogFactory.getLog("com.brivanex.oms.core.logTaskAssignmentMessageReceived");
    /**
     * {0} is the message text.
     */
    private static MessageFormat msglogTaskAssignmentMessageReceived =
        new MessageFormat("Message for task assignment received for {0}."); 

    /**
     * Logged at debug level. The message is inserted as given.
     */
    public static String logTaskAssignmentMessageReceived(String message) {
        if (log_logTaskAssignmentMessageReceived.isDebugEnabled()) {
            Object[] args = { message };
            log_logTaskAssignmentMessageReceived.debug(msglogTaskAssignmentMessageReceived.format(args));
        }
        return null;
    }
    
	 /**
	 * <msg>Retrieve OrderVolumeReport</msg>
	 * <detail>Debug message, logged when request to retrieve OrderVolumeReport is received.</detail>
	 * @param orderTypesID ID string containing list of order types
	 * @param orderSourceID ID string containing list of order sources
	 * @param unit Input parameter of unit of time of the order
	 * @param from Input parameter of starting of time of the order
	 * @param to Input parameter of ending of time of the order
	 * @param nsversion Defines against which namespace version
	 * the report is run, always the latest
	 * @param cartID Defines guide version of the report
	 */
	private static Log log_logOrderVolumeReport =
		LogFactory.getLog("com.brivanex.oms.core.logOrderVolumeReport");
	/**
	 * This pattern has no placeholders.
	 */
	private static MessageFormat msglogOrderVolumeReport =
		new MessageFormat("Retrieve OrderVolumeReport"); 

	/**
	 * Only the fixed text is written. None of the seven report parameters appears in the output.
	 */
	public static String logOrderVolumeReport(
		String orderTypesID,
		String orderSourceID,
		String unit,
		String from,
		String to,
		String nsversion,
		String cartID) {
		if (log_logOrderVolumeReport.isDebugEnabled()) {
			Object[] args = { orderTypesID, orderSourceID, unit, from, to, nsversion, cartID };
			log_logOrderVolumeReport.debug(msglogOrderVolumeReport.format(args));
		}
		return null;
	}

	 /**
	 * <msg>Retrieve CompletedOrderReport</msg>
	 * <detail>Debug message, logged when request to retrieve CompletedOrderReport is received.</detail>
	 * @param orderTypeID ID string containing list of order types
	 * @param orderSourceID ID string containing list of order sources
	 * @param from parameter of starting of time of the order
	 * @param to parameter of ending of time of the order
	 * @param namespace parameter that defines against which namespace version
	 * the report is run, always the latest
	 * @param cartridgeID parameter that defines guide version of the report
	 */
	private static Log log_logCompletedOrderReport =
		LogFactory.getLog("com.brivanex.oms.core.logCompletedOrderReport");
	/**
	 * This pattern has no placeholders.
	 */
	private static MessageFormat msglogCompletedOrderReport =
		new MessageFormat("Retrieve CompletedOrderReport"); 

	/**
	 * Only the fixed text is written. None of the report parameters appears in the output.
	 */
	public static String logCompletedOrderReport(
		String orderTypeID, 
		String orderSourceID, 
		String from, 
		String to, 
		String namespace, 
		String cartridgeID) {
		if (log_logCompletedOrderReport.isDebugEnabled()) {
			Object[] args = {
				orderTypeID, 
				orderSourceID, 
				from, 
				to, 
				namespace, 
				cartridgeID };
			log_logCompletedOrderReport.debug(msglogCompletedOrderReport.format(args));
		}
		return null;
	}

	 /**
	 * <msg>Retrieve CompletedTaskReport</msg>
	 * <detail>Debug message, logged when request to retrieve CompletedTaskReport is received.</detail>
	 * @param responsibilityID ID string containing list of responsibility ID's
	 * @param taskID ID string containing list of tasks
	 * @param taskType ID string containing list of task types
	 * @param from parameter of starting of time of the order
	 * @param to parameter of ending of time of the order
	 * @param namespace parameter that defines against which namespace version
	 * the report is run, always the latest
	 * @param cartridgeID parameter that defines guide version of the report
	 */
	private static Log log_logCompletedTaskReport =
		LogFactory.getLog("com.brivanex.oms.core.logCompletedTaskReport");
	/**
	 * This pattern has no placeholders.
	 */
	private static MessageFormat msglogCompletedTaskReport =
		new MessageFormat("Retrieve CompletedTaskReport"); 

	/**
	 * Only the fixed text is written. None of the report parameters appears in the output.
	 */
	public static String logCompletedTaskReport(
		String responsibilityID, 
		String taskID,
		String taskType,
		String from, 
		String to, 
		String namespace, 
		String cartridgeID) {
		if (log_logCompletedTaskReport.isDebugEnabled()) {
			Object[] args = {
				responsibilityID, 
				taskID,
				taskType,
				from, 
				to, 
				namespace, 
				cartridgeID };
			log_logCompletedTaskReport.debug(msglogCompletedTaskReport.format(args));
		}
		return null;
	}





    /**
	 * <msg>Failed to retrieve the next task for workstream with orderId={0}, coordSetId={1}, parentHistId={2} and taskList={3} because {4}.</msg>
	 * <detail>Error message, logged when the Workstream Manager failed to retrieve the next task, transition or destination.</detail>
	 * @param orderId order id
	 * @param orderHistID historical order id
	 * @param newOrderHistID new order history id (if order has been updated or reassigned)
	 * @param parentHistId parent history ID (for subworkstreams)
	 * @param processID workstream process id
	 * @param processPositionID workstream process position id
	 * @param stateID workstream state id
	 * @param newUserName new user name (if order has been assigned to a different user)
	 * @param failure reason of the failure
	 */
	private static Log log_logGetNextTaskAtWorkstreamFailed =
		LogFactory.getLog("com.brivanex.oms.core.logGetNextTaskAtWorkstreamFailed");
	/**
	 * Five placeholders, {0}..{4}, filled from the first five elements of the array.
	 */
	private static MessageFormat msglogGetNextTaskAtWorkstreamFailed =
		new MessageFormat("Failed to retrieve the next task for workstream with orderId={0}, coordSetId={1}, parentHistId={2} and taskList={3} because {4}."); 

	/**
	 * All seven numeric ids are boxed and formatted by locale.
	 */
	public static String logGetNextTaskAtWorkstreamFailed(
		long orderId, 
		long orderHistID, 
		long newOrderHistID, 
		long parentHistId, 
		long processID, 
		long processPositionID, 
		long stateID, 
		String newUserName,
		String failure) {
		if (log_logGetNextTaskAtWorkstreamFailed.isErrorEnabled()) {
			// The positions in the array set which value lands in each placeholder.
			Object[] args = {
				new Long(orderId), 
				new Long(orderHistID), 
				new Long(parentHistId), 
				new Long(newOrderHistID), 
				failure,
				new Long(processID), 
				new Long(processPositionID), 
				new Long(stateID), 
				newUserName };
			log_logGetNextTaskAtWorkstreamFailed.error(msglogGetNextTaskAtWorkstreamFailed.format(args));
		}
		return null;
	}

	/**
	 * <msg>Request to retrieve the next task data at the workstream with orderId={0}, orderHistID={1}, parentHistId={2} .</msg>
	 * <detail>Debug message, logged when request to retrieve the next task data at the workstream is received.</detail>
	 */
	private static Log log_logGetNextTaskAtWorkstream =
		LogFactory.getLog("com.brivanex.oms.core.logGetNextTaskAtWorkstream");
	/**
	 * {0} is the order id, {1} the history id and {2} the parent history id.
	 */
	private static MessageFormat msglogGetNextTaskAtWorkstream =
		new MessageFormat("Request to retrieve the next task data at the workstream with orderId={0}, orderHistID={1}, parentHistId={2} .");

	/**
	 * All three ids are boxed and formatted by locale.
	 */
	public static String logGetNextTaskAtWorkstream(long orderId, long orderHistID, long parentHistId) {
		if (log_logGetNextTaskAtWorkstream.isDebugEnabled()) {
			Object[] args =	{ new Long(orderId), new Long(orderHistID), new Long(parentHistId)};
			log_logGetNextTaskAtWorkstream.debug(msglogGetNextTaskAtWorkstream.format(args));
		}
		return null;
	}

	/**
	 * <msg>Successfully retrieved the order information and data of the next task with orderId={0}, orderHistId={4} and stateId={5} at the workstream with coordSetId={1}, parentHistId={2} and taskList={3}.</msg>
	 * <detail>Debug message, logged when information of the next task is successfully retrieved.</detail>
	 * @param orderId order id
	 * @param orderHistID historical order id
	 * @param newOrderHistID new order history id (if order has been updated or reassigned)
	 * @param parentHistId parent history ID (for subworkstreams)
	 * @param processID workstream process id
	 * @param processPositionID workstream process position id
	 * @param stateID workstream state id
	 * @param newUserName new user name (if order has been assigned to a different user)
	 */
	private static Log log_logGetNextTaskAtWorkstreamSuccess =
		LogFactory.getLog("com.brivanex.oms.core.logGetNextTaskAtWorkstreamSuccess");
	/**
	 * The text prints {4} and {5} before {1}..{3}, so the array order, not the reading order,
	 * picks each value.
	 */
	private static MessageFormat msglogGetNextTaskAtWorkstreamSuccess =
		new MessageFormat("Successfully retrieved the order information and data of the next task with orderId={0}, orderHistId={4} and stateId={5} at the workstream with coordSetId={1}, parentHistId={2} and taskList={3}."); 

	/**
	 * The parameters are taken in the order in which they fill the array.
	 */
	public static String logGetNextTaskAtWorkstreamSuccess(
		long orderId, 
		long orderHistID, 
		long newOrderHistID, 
		long parentHistId, 
		long processID, 
		long processPositionID, 
		long stateID, 
		String newUserName) {
		if (log_logGetNextTaskAtWorkstreamSuccess.isDebugEnabled()) {
			Object[] args = {
				new Long(orderId), 
				new Long(orderHistID), 
				new Long(newOrderHistID), 
				new Long(parentHistId), 
				new Long(processID), 
				new Long(processPositionID), 
				new Long(stateID), 
				newUserName };
			log_logGetNextTaskAtWorkstreamSuccess.debug(msglogGetNextTaskAtWorkstreamSuccess.format(args));
		}
		return null;
	}




 /**
     * <msg>Request to create order relationship with relationshipName={0}, sourceOrderId={1}, sourceOrderReference={2}, targetOrderId={3} and targetOrderReference={4}</msg>
     * <detail>Debug message, logged when request to create an order relationship is received.</detail>
     */
    private static Log log_logRelationshipCreate =
        LogFactory.getLog("com.brivanex.oms.core.logRelationshipCreate");
    /**
     * {0} is the relationship name, {1} and {3} the order ids, and {2} and {4} the references.
     */
    private static MessageFormat msglogRelationshipCreate =
        new MessageFormat("Request to create order relationship with"
			+ " relationshipName={0}, sourceOrderId={1}, sourceOrderReference={2}, "
			+ "targetOrderId={3} and targetOrderReference={4}");

    /**
     * The order ids are boxed and formatted by locale. The references are Strings, printed as
     * given.
     */
    public static String logRelationshipCreate(
        String relationshipName, 
    	long sourceOrderId,
	    String sourceReference,
	    long targetOrderId,
	    String targetRefe) {
        if (log_logRelationshipCreate.isDebugEnabled()) {
            Object[] args = {       
				relationshipName, 
				new Long(sourceOrderId),
				sourceReference,
				new Long(targetOrderId),
				targetRefe };
            log_logRelationshipCreate.debug(msglogRelationshipCreate.format(args));
        }
        return null;
    }
    
    
    /**
     * <msg>Request to Remove order relationship with relationshipName={0}, relationshipId={1}, sourceOrderId={2}, targetOrderId={3} and OrderId={4}</msg>
     * <detail>Debug message, logged when request to remove an order relationship is received.</detail>
     */
    private static Log log_logRelationshipRemove =
        LogFactory.getLog("com.brivanex.oms.core.logRelationshipRemove");
    /**
     * {0} is the name, and {1}..{4} are four numeric ids.
     */
    private static MessageFormat msglogRelationshipRemove =
        new MessageFormat("Request to Remove order relationship with"
			+ " relationshipName={0}, " 
			+ "relationshipId={1}, " 
			+ "sourceOrderId={2}, "
			+ "targetOrderId={3} and "
			+ "OrderId={4}");

    /**
     * All four ids are boxed and formatted by locale.
     */
    public static String logRelationshipRemove(
        String name,  
    	long Id,
	    long sourceId, 
	    long targetId, 
	    long orderId) {
        if (log_logRelationshipRemove.isDebugEnabled()) {
            Object[] args = {       
				name, 
				new Long(Id),
				new Long(sourceId),
				new Long(targetId),
				new Long(orderId)
				};
            log_logRelationshipRemove.debug(msglogRelationshipRemove.format(args));
        }
        return null;
    }
    
    
     /**
     * <msg>Request to get child order with parent orderID={0}</msg>
     * <detail>Debug message, logged when request to get orders by a parent order id is received.</detail>
     */
    private static Log log_logGetChildOrder =
        LogFactory.getLog("com.brivanex.oms.core.logGetChildOrder");
    /**
     * {0} is the parent order id.
     */
    private static MessageFormat msglogGetChildOrder =
        new MessageFormat("Request to get child order with parent orderID={0}");

    /**
     * The id is boxed and formatted by locale.
     */
    public static String logGetChildOrder(
        long orderID) {
        if (log_logGetChildOrder.isDebugEnabled()) {
            Object[] args = {       
				new Long(orderID)
				};
            log_logGetChildOrder.debug(msglogGetChildOrder.format(args));
        }
        return null;
    }

	
    /**
     * <msg>Request to get order hierarchy with orderID={0}</msg>
     * <detail>Debug message, logged when request to get order hierarchy is received.</detail>
     */
    private static Log log_logGetOrderHierarchy =
        LogFactory.getLog("com.brivanex.oms.core.logGetOrderHierarchy");
    /**
     * {0} is the order id.
     */
    private static MessageFormat msglogGetOrderHierarchy =
        new MessageFormat("Request to get order hierarchy with orderID={0}");

    /**
     * The id is boxed and formatted by locale.
     */
    public static String logGetOrderHierarchy(
        long orderID) {
        if (log_logGetOrderHierarchy.isDebugEnabled()) {
            Object[] args = {       
				new Long(orderID)
				};
            log_logGetOrderHierarchy.debug(msglogGetOrderHierarchy.format(args));
        }
        return null;
    }

	
    /**
     * <msg>Request to get Related Order with relationship name={0}, source orderid={1}, source reference={2}, target orderid={3}, target reference={4}</msg>
     * <detail>Debug message, logged when request to get related orders is received.</detail>
     */
    private static Log log_logGetRelatedOrders =
        LogFactory.getLog("com.brivanex.oms.core.logGetRelatedOrders");
    /**
     * {0} is the relationship name, {1} and {3} the order ids, and {2} and {4} the references.
     */
    private static MessageFormat msglogGetRelatedOrders =
        new MessageFormat("Request to get Related Order with"
			+ " relationship name={0}, " 
			+ "source orderid={1}, " 
			+ "source reference={2}, "
			+ "target orderid={3}, "
			+ "target reference={4}");

    /**
     * The order ids are boxed. The references are printed as given.
     */
    public static String logGetRelatedOrders(
        String name,  
    	long sourceID,
	    String sourceRef, 
	    long targetId, 
	    String targetRef) {
        if (log_logGetRelatedOrders.isDebugEnabled()) {
            Object[] args = {       
				name, 
				new Long(sourceID),
				sourceRef,
				new Long(targetId),
				targetRef
				};
            log_logGetRelatedOrders.debug(msglogGetRelatedOrders.format(args));
        }
        return null;
    }



	
	 /**
	 * <msg>Setting completeOrder response for orderId={0}, coordSetId={2}, parentHistId={3} and taskList={4} at workstream process {1}.</msg>
	 * <detail>Debug message, logged at the beginning of a request to complete an order for workstream.</detail>
	 */
	private static Log log_logCompleteOrderForWorkstream =
		LogFactory.getLog("com.brivanex.oms.core.logCompleteOrderForWorkstream");
	/**
	 * {1}, the process id, is printed at the end, after {2}..{4}.
	 */
	private static MessageFormat msglogCompleteOrderForWorkstream =
		new MessageFormat("Setting completeOrder response "
			+ "for orderId={0}, coordSetId={2}, parentHistId={3} and taskList={4} at workstream process {1}.");

	/**
	 * The parameters follow the placeholder indexes, with the process id second.
	 */
	public static String logCompleteOrderForWorkstream(
		long orderId, 
		long processId, 
		long coordSetId, 
		long parentHistId, 
		String taskList) {
		if (log_logCompleteOrderForWorkstream.isDebugEnabled()) {
			Object[] args =	{ 
				new Long(orderId), 
				new Long(processId), 
				new Long(coordSetId), 
				new Long(parentHistId), 
				taskList };
			log_logCompleteOrderForWorkstream.debug(msglogCompleteOrderForWorkstream.format(args));
		}
		return null;
	}



	/**
	 * <msg>Request to add an order thread has been received with orderId={0}.</msg>
	 * <detail>Debug message, logged when request to add an order thread is received.</detail>
	 */
	private static Log log_logAddOrderThread =
		LogFactory.getLog("com.brivanex.oms.core.logAddOrderThread");
	/**
	 * {0} is the order id.
	 */
	private static MessageFormat msglogAddOrderThread =
		new MessageFormat("Request to add an order thread has been received with orderId={0}.");

	/**
	 * The id is boxed and formatted by locale.
	 */
	public static String logAddOrderThread(long orderID) {
		if (log_logAddOrderThread.isDebugEnabled()) {
			Object[] args =	{ new Long(orderID) };
			log_logAddOrderThread.debug(msglogAddOrderThread.format(args));
		}
		return null;
	}

	/**
	 * <msg>Successfully updated the order with orderId={0}.</msg>
	 * <detail>Debug message, logged when an order thread is succesfully added.</detail>
	 */
	private static Log log_logAddOrderThreadSuccess =
		LogFactory.getLog("com.brivanex.oms.core.logAddOrderThreadSuccess");
	/**
	 * {0} is the order id.
	 */
	private static MessageFormat msglogAddOrderThreadSuccess =
		new MessageFormat("Successfully updated the order with orderId={0}.");

	/**
	 * The id is boxed and formatted by locale.
	 */
	public static String logAddOrderThreadSuccess(long orderID) {
		if (log_logAddOrderThreadSuccess.isDebugEnabled()) {
			Object[] args =	{ new Long(orderID)};
			log_logAddOrderThreadSuccess.debug(msglogAddOrderThreadSuccess.format(args));
		}
		return null;
	}



	
}
