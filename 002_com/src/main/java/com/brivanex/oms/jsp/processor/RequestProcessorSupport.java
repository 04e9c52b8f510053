/*
 * Runs an order-management request inside a JTA transaction and sends it to the handler that the
 * business request balancer picks. It also gives servlet-facing subclasses helpers that keep
 * controllers, user sessions and list models in the HTTP session. processRequest does the work. It
 * checks access, joins or begins a transaction, raises the transaction helper's invocation level
 * and times the call. It then routes to a clustered handler or runs the handler locally. Finally
 * it commits or rolls back only a transaction it began itself. Worklist and query caches share
 * session keys with their page models, so each list uses one object for both roles.
 */
package com.brivanex.oms.jsp.processor;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.UnknownRequestException;
import com.brivanex.oms.handler.Handler;
import com.brivanex.oms.handler.cluster.ClusteredHandler;
import com.brivanex.oms.j2ee.TransactionHelper;
import com.brivanex.oms.j2ee.UserTransactionContext;
import com.brivanex.oms.jsp.taglib.table.OMSTableCache;
import com.brivanex.oms.jsp.taglib.table.model.DefaultListModel;
import com.brivanex.oms.jsp.taglib.table.model.NotificationListModel;
import com.brivanex.oms.jsp.taglib.table.model.OrderListModel;
import com.brivanex.oms.jsp.taglib.table.model.PageModel;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.lists.keys.OrderListRowKey;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.BaseRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.request.RequestNameKeys;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.AccessController;
import com.brivanex.oms.security.Callback;
import com.brivanex.oms.security.Controller;
import com.brivanex.oms.security.HandlerCallbackFactory;
import com.brivanex.oms.security.OMSSecurityException;
import com.brivanex.oms.security.OMSSession;
import com.brivanex.oms.util.I18NResources;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Locale;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;
import javax.transaction.xa.Xid;

import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.ordermanagement.security.ControllerLocal;
import oracle.communications.ordermanagement.security.ControllerRemote;
import oracle.communications.ordermanagement.security.UserSessionLocal;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.userinfo.preferences.Preferences;
import oracle.communications.ordermanagement.util.cache.EvictionGuard;
import oracle.communications.ordermanagement.util.configuration.ConfigurationProvider;
import oracle.communications.ordermanagement.util.stats.ExecutionStats;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsCollector;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsTimer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class RequestProcessorSupport implements RequestProcessor {

	/**
	 * One timer is started per call and keyed by request name, so timings are grouped by request
	 * type.
	 */
	private static final ExecutionStatsCollector STATS = ExecutionStats.getCollector("request",
			RequestProcessorSupport.class);
	private static final Log log = LogFactory.getLog(RequestProcessorSupport.class);

	public static <T extends Response> T processRequest(Request request)
			throws RemoteException, OMSSecurityException, OMSException, BadParameterException {
		// The cast to T is unchecked, so a caller that expects the wrong Response subtype fails at
		// its assignment and not here.
		return (T) processRequest(request, request.getUserID());
	}


	public static Response processRequest(Request request, String userId)
			throws RemoteException, OMSException, OMSSecurityException {
		// Resolves the user from the userId on each call and uses the shared balancer and callback
		// factory singletons.
		return processRequest(request,
				MetaDataManager.getMetaData().getUserInfoManager().getUserInfo(userId),
				BusinessRequestBalancer.instance(),
				HandlerCallbackFactory.instance());
	}

	public static Response processRequest(Request request, UserInfo userInfo)
			throws RemoteException, OMSException, OMSSecurityException {
		return processRequest(request, userInfo, BusinessRequestBalancer.instance(),
				HandlerCallbackFactory.instance());
	}

	public static Response processRequest(Request request, UserInfo userInfo,
			BusinessRequestBalancer businessRequestBalancer, HandlerCallbackFactory handlerCallbackFactory)
			throws RemoteException, OMSException, OMSSecurityException {

		// An autonomous request returns at once through the remote controller. It skips the access
		// check, the stats timer and the local transaction handling below.
		if (request.hasParameter("NEW_TRANSACTION_REQUIRED")) {
			Controller controllerLocal = null;
			try {
				controllerLocal = (Controller) InitialContext.doLookup(ControllerRemote.PORTABLE_JNDI_NAME);
			} catch (Exception x) {
				throw new OMSException("Failed to get Controller", x);
			}
			return controllerLocal.processRequestInAutonomousTransaction(request, userInfo.getName());
		}

		String requestName;
		try {
			requestName = request.getRequestName();
		} catch (BadParameterException x) {
			// A request with no readable name is still timed, under the bucket "Unknown".
			requestName = "Unknown";
			log.warn("Cannot extract requestName parameter from request[" + request.toString() + "]", x);
		}
		ExecutionStatsTimer timer = STATS.startTimer(requestName);

		String userId;
		try {
			userId = request.getUserID();
		} catch (BadParameterException x) {
			// The fallback userId is used only in the security message when a list-users request
			// has no handler.
			userId = userInfo.getName();
			log.warn("Cannot extract userId parameter from request[" + request.toString()
					+ "] Proceeding with userId from ejbContext userId[" + userId + "]", x);
		}

		try {
			AccessController.checkAccess(request, userInfo);
		} catch (OMSSecurityException ose) {
			OMSCatalogLogger.logSecurityViolation(userInfo.getName());
			throw ose;
		} catch (BadParameterException bpe) {
			// A request that cannot be classified for access control is reported as unknown, not
			// as a parameter error.
			throw new UnknownRequestException(bpe.getMessage());
		}

		// Handlers read metadata from the request, and continueLocalRequest takes its model class
		// loader from it.
		request.setMetaData(MetaDataManager.getMetaData());

		UserTransaction newTransaction = null;

		TransactionHelper helper = TransactionHelper.getTransactionHelper();
		boolean exceptionCaught = false;
		// Set only after increaseInvocationLevel succeeds, so the finally block lowers the level
		// only when it was raised and logs a transaction warning otherwise.
		boolean txInvocationLevelIncreased = false;


		try {

			// Returns null when a transaction already exists. In that case the request joins it,
			// and shouldProcessRequestLocally is called to mark it non-reforwardable when it must
			// stay local. Its return value is not used.
			newTransaction = createNewTransactionIfRequired(helper);
			if (newTransaction == null) {
				shouldProcessRequestLocally(request, businessRequestBalancer);
			}
			helper.checkIsTransactionActive();
			helper.increaseInvocationLevel();
			txInvocationLevelIncreased = true;
			Handler handler = businessRequestBalancer.getHandler(request);

			if (handler == null) {
				String name = null;
				// A BadParameterException leaves name null, which is reported below as a request
				// with no name.
				try {
					name = request.getRequestName();
				} catch (BadParameterException e) {
				}
				if (null == name) {
					OMSCatalogLogger.logSecurityViolation(userInfo.getName());
					throw new UnknownRequestException("Request has no name");
				} else if (name.equals(RequestNameKeys.LIST_USERS_REQUEST)) {
					OMSCatalogLogger.logSecurityViolation(userInfo.getName());
					throw new OMSSecurityException(userId + " cannot access " + name);
				}

				OMSCatalogLogger.logRequestUnkown(name);
				throw new UnknownRequestException("Could not find handler for request: " + name);
			}

			// Clustered handlers are called directly; local handlers also get time zone, locale,
			// class loader and callback setup.
			return handler instanceof ClusteredHandler
					? handler.processRequest(request, userInfo)
							: continueLocalRequest(request, userInfo, handler, handlerCallbackFactory);

		} catch (OMSException x) {
			if (log.isDebugEnabled()) {
				log.debug(x.getMessage(), x);
			}

			exceptionCaught = true;
			// exceptionCaught tells finalizeLocalTransaction to roll back an active transaction
			// instead of committing it.
			throw x;
		} catch (Throwable x) {
			exceptionCaught = true;
			if (log.isDebugEnabled()) {
				log.debug(x.getMessage(), x);
			}
			// Any other failure is wrapped, so callers only see OMSException and its subtypes from
			// this block.
			throw new OMSException(x.getMessage(), x);
		} finally {
			try {
				// The nested finally makes sure the invocation level is lowered and the timer
				// stopped even if committing or rolling back throws.
				finalizeLocalTransaction(newTransaction, helper, exceptionCaught);
			} finally {
				if (txInvocationLevelIncreased) {
					helper.decreaseInvocationLevel();
				} else {
					Xid currentTXXid = TransactionHelper.getCurrentTXXid();
					log.warn(String.format(
							"[OSM Transaction Management] [XID: %s] Transaction problem detected. Please look for further errors related to this XID.",
							currentTXXid == null ? "NO TRANSACTION" : currentTXXid.toString()));
				}
				timer.stop();
			}
		}

	}

	/**
	 * Returns true, and sets DO_NOT_REFORWARD_REQUEST on the request, when the request writes or
	 * when its order is already shared-acquired by the current transaction. For example, a
	 * read-only request for an order that this transaction has not acquired returns false and may
	 * be forwarded.
	 */
	private static boolean shouldProcessRequestLocally(Request request,
			BusinessRequestBalancer businessRequestBalancer) {
		boolean transactionIncludesOrder = false;
		Long orderId = businessRequestBalancer.getOrderId(request);
		if (orderId != null) {
			transactionIncludesOrder = isOrderIncludedInTransaction(
					TransactionHelper.getTransactionHelper().getTransactionContext().getId(), orderId);
		}

		if (!transactionIncludesOrder && request.isReadOnly() ) {
			if (log.isDebugEnabled()) {
				log.debug("The request can be forwarded if applicable:" + request.toString());
			}
			return false;
		} else {
			((BaseRequest)request).setParameter("DO_NOT_REFORWARD_REQUEST", true);

			if (log.isDebugEnabled()) {
				log.debug("The request is forced to be processed locally so it can be included in the current transaction:"
						+ request.toString());
			}
			return true;
		}
	}

	/**
	 * Does nothing for a null transaction, which means the caller joined an existing transaction
	 * it must not end. Whatever the outcome, the helper's transaction context is cleared.
	 */
	private static void finalizeLocalTransaction(UserTransaction localTransaction, TransactionHelper helper,
			boolean exceptionCaught) throws OMSException {
		if (localTransaction != null) {
			try {
				int status = localTransaction.getStatus();
				switch (status) {
				case Status.STATUS_ACTIVE:
					if (exceptionCaught) {
						localTransaction.rollback();
						if (log.isDebugEnabled()) {
							log.debug("Transaction rollback, status =  " + status);
						}
					} else {
						// Lets the transaction context run its pre-commit work before the commit
						// itself.
						helper.getTransactionContext().beforeCompletion();
						localTransaction.commit();
					}
					break;
				case Status.STATUS_MARKED_ROLLBACK:
				case Status.STATUS_ROLLEDBACK:
				// Statuses that can no longer commit are rolled back. Other statuses, such as
				// committed or no transaction, are left alone.
				case Status.STATUS_UNKNOWN:
				case Status.STATUS_ROLLING_BACK:
					localTransaction.rollback();
					if (log.isDebugEnabled()) {
						log.debug("Transaction rollback, status = " + status);
					}
					break;
				default:
					if (log.isDebugEnabled()) {
						log.debug("No Action Taken Transaction status = " + status);
					}
					break;
				}
			} catch (Exception x) {
				log.error("exception during finally ", x);
				// An exception here is thrown from processRequest's finally block and so replaces
				// any exception already propagating.
				throw new OMSException(x.getLocalizedMessage(), x);
			} finally {
				helper.clearTransactionContext(true);
			}
		}
	}

	private static UserTransaction createNewTransactionIfRequired(TransactionHelper helper)
			throws OMSException, NotSupportedException, SystemException {
		if (!helper.hasTransaction()) {
			// A null lookup result is turned into an OMSException rather than an unguarded begin
			// on null.
			UserTransaction localTransaction = getUserTransaction();

			if (localTransaction != null) {
				localTransaction.begin();
				// Registering the context makes hasTransaction true for nested processRequest
				// calls on this thread, so they join this transaction.
				helper.setTransactionContext(
						new UserTransactionContext(localTransaction));
			} else {
				throw new OMSException("Error, cannot start transaction - UserTransaction not bound in context.");
			}
			return localTransaction;
		}
		return null;
	}

	/**
	 * This method return true in case the order passed in parameter has been
	 * acquired in the context of the transaction passed in parameter 
	 */
	private static boolean isOrderIncludedInTransaction(long transactionId, long orderId) {
		return EvictionGuard.instance().hasSharedAcquired(transactionId, orderId);
	}

	private static Response continueLocalRequest(Request request, UserInfo userInfo, Handler handler,
			HandlerCallbackFactory handlerCallbackFactory)
					throws RemoteException, OMSException, OMSSecurityException, BadParameterException {
		// Sets the user's time zone as thread-local for I18NResources use during handler
		// processing.
		I18NResources.setThreadLocalTimeZone(userInfo.getPreferences().getTimeZone());

		// Only a BaseRequest without an explicit LOCALE parameter gets the JVM default locale;
		// other requests are left unchanged.
		if ((request.hasParameter("LOCALE")) || !(request instanceof BaseRequest)) {
		} else {
			((BaseRequest)request).setLocale(Locale.getDefault());
		}

		ClassLoader threadContextClassLoader = Thread.currentThread().getContextClassLoader();

		try {
			// Handlers run with the model class loader as context loader; the finally block
			// restores the caller's loader.
			Thread.currentThread().setContextClassLoader(request.getMetaData().getModelClassLoader());
			Response response = null;
			Callback callback = null;

			if (supportsCallback(handler, request)) {
				String[] callbackNames = null;
				callbackNames = handler.getCallbackNames();
				ArrayList<Callback> callbacks = new ArrayList<Callback>();
				// Names the factory cannot resolve are dropped. The handler still gets the full
				// name array, so with names {a, b} and only a resolved, it gets two names and one
				// callback.
				for (String element : callbackNames) {
					callback = handlerCallbackFactory.getCallback(element);
					if (callback != null) {
						callbacks.add(callback);
					}
				}
				// If no callback could be resolved, the plain processRequest overload is used.
				if (callbacks.size() > 0) {
					response = handler.processRequest(request, userInfo, callbackNames, callbacks);
				} else {
					response = handler.processRequest(request, userInfo);
				}
			} else {
				response = handler.processRequest(request, userInfo);
			}
			return response;
		} finally {
			Thread.currentThread().setContextClassLoader(threadContextClassLoader);
		}
	}

	public static UserTransaction getUserTransaction() {
		try {
			InitialContext ctx = new InitialContext();
			// Looks up the name javax.transaction.UserTransaction. A NamingException gives null,
			// which createNewTransactionIfRequired turns into an OMSException.
			return (UserTransaction) ctx.lookup(UserTransaction.class.getName());
		} catch (NamingException e) {
			log.error("Could not lookup " + "java:comp/UserTransaction", e);
			return null;
		}
	}

	protected Response dispatch(HttpServletRequest httpRequest, Request request, UserInfo userInfo)
			throws RemoteException, OMSException {
		((BaseRequest)request).setLocale(httpRequest.getLocale());
		return processRequest(request, userInfo);
	}

	protected Response dispatch(HttpServletRequest httpRequest, Request request)
			throws RemoteException, OMSException {
		// The user is identified by the container-authenticated remote user name.
		UserInfo userInfo = MetaDataManager.getMetaData()
				.getUserInfoManager()
				.getUserInfo(httpRequest.getRemoteUser());
		((BaseRequest)request).setLocale(httpRequest.getLocale());
		return dispatch(httpRequest, request, userInfo);
	}


	public static UserInfo getUserInfo(HttpServletRequest request) throws NamingException {
		return MetaDataManager.getMetaData()
				.getUserInfoManager()
				.getUserInfo(request.getRemoteUser());
	}

	public static Preferences getUserPreferences(HttpServletRequest request) throws NamingException, RemoteException, CreateException {
		return getUserInfo(request).getPreferences();
	}

	/**
	 * Keeps one local controller per HTTP session under "omscontroller". Any exception while
	 * reading the cached value is ignored and leads to a fresh JNDI lookup that replaces it.
	 */
	public static Controller loadController(HttpServletRequest request)
		throws NamingException, CreateException, RemoteException {
		Controller controller = null;

		HttpSession httpSession = request.getSession();

		try {
			if (httpSession.getAttribute("omscontroller") != null) {
				controller =
					(Controller)httpSession.getAttribute("omscontroller");
				return controller;
			}
		} catch (Exception e) {
		}
		controller = (Controller)InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
		httpSession.setAttribute("omscontroller", controller);
		return controller;
	}

	public static OMSSession loadOMSSession(HttpServletRequest request)
	throws NamingException, CreateException, RemoteException {
	UserSessionLocal session = null;

	HttpSession httpSession = request.getSession();

	try {
		if (httpSession.getAttribute("omssession") != null) {
			session =
				(UserSessionLocal)httpSession.getAttribute("omssession");
			// Probes the cached session; if this call throws, the session is looked up again and
			// replaces the cached one.
			session.getUserInfo();
			return session;
		}
	} catch (Exception e) {
	}
	session = (UserSessionLocal)InitialContext.doLookup(UserSessionLocal.PORTABLE_JNDI_NAME);
	httpSession.setAttribute("omssession", session);
	return session;
	}

	protected void updateOrderCache(HttpServletRequest request, long orderID, long orderHistoryID) {
		OrderListRowKey orderKey = new OrderListRowKey(orderID, orderHistoryID);
		getWLCache(request).markRowDirty(orderKey);
		getQLCache(request).markRowDirty(orderKey);
		// The worklist's completed row is marked only when "completeTask" appears after the first
		// character of the URI. For example, "/oms/completeTask.do" gives index 5.
		if (request.getRequestURI().indexOf("completeTask") > 0) {
			getWLCache(request).markCompletedDirtyRow(new Long(orderKey.getOrderID()));
		}
	}

	/**
	 * Always marks the completed row in the worklist, whatever completedOrder holds.
	 */
	protected void updateOrderCache(HttpServletRequest request, long orderID, long orderHistoryID, boolean completedOrder) {
		OrderListRowKey orderKey = new OrderListRowKey(orderID, orderHistoryID);
		getWLCache(request).markRowDirty(orderKey);
		getQLCache(request).markRowDirty(orderKey);
		getWLCache(request).markCompletedDirtyRow(new Long(orderKey.getOrderID()));
	}

	protected OMSTableCache getWLCache(HttpServletRequest request) {
		return getCache("worklistMdl", request);
	}

	protected OMSTableCache getNLCache(HttpServletRequest request) {
		return getCache("notificationMdl", request);
	}

	protected OMSTableCache getQLCache(HttpServletRequest request) {
		return getCache("queryMdl", request);
	}

	protected PageModel getQLPageModel(HttpServletRequest request) throws Exception {
		return getPageModel("queryMdl", request,
			"query_results_page_size");
	}

	protected PageModel getWLPageModel(HttpServletRequest request) throws Exception {
		return getPageModel("worklistMdl", request,
			"worklist_page_size");
	}

	protected PageModel getNLPageModel(HttpServletRequest request) throws Exception {
		return getPageModel("notificationMdl", request,
			"notifications_page_size");
	}

	/**
	 * Creates the model lazily on first use. It shares the session key with getPageModel, so the
	 * cache and page model for a list are the same object.
	 */
	private OMSTableCache getCache(String listType, HttpServletRequest request) {
		HttpSession session = request.getSession();
		if (session.getAttribute(listType) == null) {
			session.setAttribute(listType, createCache(listType));
		}
		return (OMSTableCache)session.getAttribute(listType);
	}

	private PageModel getPageModel(String listType, HttpServletRequest request, String pageSizeKey) throws Exception {
		HttpSession session = request.getSession();
		if (session.getAttribute(listType) == null) {
			PageModel model = createPageModel(listType);
			session.setAttribute(listType, model);
		}
		PageModel model = (PageModel)session.getAttribute(listType);
		// Page size is read from configuration on every call, default 100, so configuration
		// changes reach models already in the session.
		int pageSize = ConfigurationProvider.getParameter(pageSizeKey, 100, java.lang.Integer.class);
		model.setPageSize(pageSize);
		return model;
	}

	private OMSTableCache createCache(String listType) {
		return createDefaultModel(listType);
	}

	private PageModel createPageModel(String listType) {
		return createDefaultModel(listType);
	}

	/**
	 * Notification lists get a NotificationListModel; every other list type gets an
	 * OrderListModel. The result is used both as OMSTableCache and as PageModel.
	 */
	private DefaultListModel createDefaultModel(String listName) {
		if ("notificationMdl".equals(listName)) {
			return new NotificationListModel();
		}
		return new OrderListModel();
	}



	/**
	 * Any unparsable input, including null, blank or out-of-range text such as "abc", gives
	 * defaultValue.
	 */
	protected int parseInt(String parameter, int defaultValue) {
		try {
			return Integer.parseInt(parameter);
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	/**
	 * Works like parseInt but for long values; null or "12x" gives defaultValue.
	 */
	protected long parseLong(String parameter, long defaultValue) {
		try {
			return Long.parseLong(parameter);
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}


	private static boolean supportsCallback(Handler handler,  Request request)
			throws BadParameterException {
		// Callbacks are never applied to requests from internal clients, even when the handler
		// supports them.
		return handler.hasCallbackSupport() && !request.isClientType(Request.INTERNAL_CLIENT);
	}
}
