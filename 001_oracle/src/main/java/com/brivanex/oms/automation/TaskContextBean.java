/*
 * Tracks one automation task on an order and records how the task should leave its current state.
 * Two families of methods share the same transient fields: the immediate ones (receiveTask,
 * assignTask, acceptTask, suspendTask, failTask, resolveFailure) send a request to the controller
 * at once, while the *OnExit ones and failOrder/abortOrder only store flags, a target state code
 * and arguments. isContextCompleted later reads those fields in a fixed order and calls the
 * immediate methods or the controller for each. Every controller call that returns a new order
 * history id replaces the local one, so later requests carry the latest id. getSQLString and
 * bindSQLVariables provide the UPDATE that writes history id, task mnemonic and view id for this
 * order and automation.
 */
package com.brivanex.oms.automation;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.logging.AutomationCatalogLogger;
import com.brivanex.oms.request.AcceptOrderRequest;
import com.brivanex.oms.request.AssignOrderRequest;
import com.brivanex.oms.request.ReceiveOrderRequest;
import com.brivanex.oms.request.SetExceptionRequest;
import com.brivanex.oms.request.SuspendOrderRequest;
import com.brivanex.oms.response.AcceptOrderResponse;
import com.brivanex.oms.response.AssignOrderResponse;
import com.brivanex.oms.response.ReceiveOrderResponse;
import com.brivanex.oms.response.SuspendOrderResponse;
import com.brivanex.oms.util.ws.WSHelper;
import com.brivanex.oms.view.rule.helper.JMSHelper;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

import javax.jms.Message;
import javax.jms.TextMessage;

import oracle.communications.ordermanagement.javaee.JMSRedeliveryConfiguration;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.request.EvaluateCompensationTaskRequest;
import oracle.communications.ordermanagement.request.FailOrderRequest;
import oracle.communications.ordermanagement.request.ResolveFailureRequest;
import oracle.communications.ordermanagement.response.EvaluateCompensationTaskResponse;
import oracle.communications.ordermanagement.response.FailOrderResponse;
import oracle.communications.ordermanagement.response.ResolveFailureResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.NodeList;

public class TaskContextBean extends OrderContextImpl implements TaskContext, Serializable {


	/**
	 * The constant order is the bind order: each constant's position must match the position of
	 * its "?" in getSQLString, so reordering or inserting constants rebinds values to the wrong
	 * columns.
	 */
	private enum Params {
        HIST_SEQ_ID, TASK_MNEMONIC, ORDER_VIEW_SEQ_ID, ORDER_SEQ_ID, AUTOMATION_ID;

		/**
		 * Converts the zero-based ordinal into a one-based JDBC parameter index, e.g. HIST_SEQ_ID
		 * (ordinal 0) binds to 1 and AUTOMATION_ID (ordinal 4) binds to 5.
		 */
		int bindPosition() {
			return ordinal() + 1;
		}
	}

	private static final Log LOG = LogFactory.getLog(TaskContextBean.class);
	private static final String EXECUTION_MODE_START = "<ExecutionMode>";	
	private static final String EXECUTION_MODE_END = "</ExecutionMode>";
	/**
	 * Upper bound on the fail reason sent by failTask; longer reasons are cut to this many
	 * characters.
	 */
	private static final int MAX_DB_REASON_LENGTH = 1000;

	private static final long serialVersionUID = 3904965231036741430L;

	/**
	 * Fields without the transient modifier (this one, taskMnemonic, rollBackOnOrderMoved,
	 * updatePerformed) survive serialization; every transient field below comes back as its
	 * default, so pending on-exit decisions are lost if the bean is serialized between marking and
	 * isContextCompleted.
	 */
	private int requestClientType = 0;
	private String taskMnemonic = null;
	/**
	 * State code read by isContextCompleted: 1 receive (or fail when failTaskFlag is set), 2
	 * accept, 3 assign, 5 suspend; 0 and any other value trigger no transition.
	 */
	private transient int toStateOnExit = 0;
	private transient String assignedUser = null;
	private transient String suspendedState = null;
	private transient String completionStatus = null;
	private transient String exceptionStatus = null;
	private transient FailOrderParam failOrderParam = null;
	private transient boolean abortOrderFlag = false;
	private transient String abortOrderReason = null;
	private transient boolean failTaskFlag = false;
	private transient String reason = null;
	private transient Message message = null;
	/**
	 * Passed only to the catalog logger in the exception branch of isContextCompleted.
	 */
	private boolean rollBackOnOrderMoved = false;
	private transient boolean resolveFailureFlag = false;
	/**
	 * Set by updateOrderData when the controller reports an actual update; one of the conditions
	 * for evaluating compensation tasks at completion.
	 */
	private boolean updatePerformed = false;

	public TaskContextBean() {
	}

	public TaskContextBean(long orderId, long orderHistoryId, String taskMnemonic, long viewId, boolean accept,
			long automationId, String user, long cartridgeId, String namespace, String version) {
		super(orderId, orderHistoryId, viewId, accept, automationId, user, cartridgeId, namespace, version);

		AutomationCatalogLogger.createTaskBean(orderId, orderHistoryId, taskMnemonic, viewId);

		retrieveViewId();
		this.taskMnemonic = taskMnemonic;

	}

	/**
	 * Only 0, 2 and 4 are accepted; any other value throws IllegalArgumentException and leaves the
	 * previous client type unchanged.
	 */
	protected void setRequestClientType(int clientType) {
		if (clientType == 0 || clientType == 2 || clientType == 4) {
			requestClientType = clientType;
		} else {
			throw new IllegalArgumentException("Invalid value for client type: " + clientType);
		}
	}

	protected int getRequestClientType() {
		return requestClientType;
	}

	@Override
	public String getTaskMnemonic() {
		return taskMnemonic;
	}

	/**
	 * Attaches the JMS message that triggered the plugin invocation to the context.
	 */
	public void setMessage(TextMessage message) {
		// Stored message is used only by failTask, which adds its properties to the fail request.
		this.message = message;
	}

	/* Methods to mark the state the task transitions to when finished */

	@Override
	public void receiveTask() throws AutomationException {
		// Immediate action: builds the request from the current order and history ids, sends it
		// through the controller, adopts the returned history id and then calls updateCtx(); any
		// failure, including a failed cast of the response, is wrapped in AutomationException.
		long orderId = getOrderId();
		long orderHistoryId = getOrderHistoryId();
		String user = getUser();
		if (LOG.isDebugEnabled())
			LOG.debug("receiveTask = orderId = " + orderId + " orderHistoryId = " + orderHistoryId + "taskMnemonic = "
					+ this.taskMnemonic);

		try {
			ReceiveOrderRequest request = new ReceiveOrderRequest(getRequestClientType(), user);
			request.setOrderID(orderId);
			request.setOrderHistID(orderHistoryId);

			// The returned history id must replace the old one before updateCtx(), or later
			// requests would be sent with a stale history id.
			ReceiveOrderResponse response = (ReceiveOrderResponse) getController().processRequest(request);
			setOrderHistoryId(response.getOrderHistID());

			updateCtx();
		} catch (Exception ex) {
			throw new AutomationException(ex);
		}

	}

	@Override
	public void receiveTaskOnExit() throws AutomationException {
		// Deferred form of receiveTask: clears any assignee or suspend state set by an earlier
		// *OnExit call, so the last call wins.
		toStateOnExit = 1;
		assignedUser = null;
		suspendedState = null;
	}

	@Override
	public void completeTaskOnExit(String completionStatus) {
		// A non-null completion status takes precedence in isContextCompleted: the
		// state-transition and exception branches are then skipped.
		this.completionStatus = completionStatus;
	}

	@Override
	public void assignTask(String userId) throws AutomationException {
		long orderId = getOrderId();
		long orderHistoryId = getOrderHistoryId();
		String user = getUser();
		if (LOG.isDebugEnabled())
			LOG.debug("assignTask = orderId = " + orderId + " orderHistoryId = " + orderHistoryId + "taskMnemonic = "
					+ this.taskMnemonic + " userId = " + userId);

		try {
			AssignOrderRequest request = new AssignOrderRequest(getRequestClientType(), user);
			request.setAssignedToUserID(userId);
			request.setOrderID(orderId);
			request.setOrderHistID(orderHistoryId);

			AssignOrderResponse response = (AssignOrderResponse) getController().processRequest(request);
			setOrderHistoryId(response.getOrderHistID());

			updateCtx();
		} catch (Exception ex) {
			throw new AutomationException(ex);
		}

	}

	@Override
	public void assignTaskOnExit(String userId) throws AutomationException {
		// Remembers the user so isContextCompleted can call assignTask(assignedUser) with it.
		toStateOnExit = 3;
		assignedUser = userId;
		suspendedState = null;

	}

	@Override
	public void suspendTask(String suspendState) throws AutomationException {
		long orderId = getOrderId();
		long orderHistoryId = getOrderHistoryId();
		String user = getUser();
		if (LOG.isDebugEnabled())
			LOG.debug("suspendTask = orderId = " + orderId + " orderHistoryId = " + orderHistoryId + "taskMnemonic = "
					+ taskMnemonic + " suspendState = " + suspendState);

		try {
			SuspendOrderRequest request = new SuspendOrderRequest(getRequestClientType(), user);
			request.setOrderID(orderId);
			request.setOrderHistID(orderHistoryId);
			request.setStateMnemonic(suspendState);

			SuspendOrderResponse response = (SuspendOrderResponse) getController().processRequest(request);
			setOrderHistoryId(response.getOrderHistID());

			updateCtx();
		} catch (Exception ex) {
			throw new AutomationException(ex);
		}

	}

	@Override
	public void suspendTaskOnExit(String suspendState) throws AutomationException {
		// The stored state mnemonic is later passed to suspendTask by isContextCompleted.
		toStateOnExit = 5;
		assignedUser = null;
		suspendedState = suspendState;

	}

	/* Task Completion (On Exit - when task finishes) */

	@Override
	public String getTaskCompletionStatus() {
		return completionStatus;
	}

	/* Getters for task context attributes */

	@Override
	public long getOrderHistoryId() {
		return super.getOrderHistoryId();
	}

	@Override
	public void acceptTask() throws AutomationException {
		long orderId = getOrderId();
		long orderHistoryId = getOrderHistoryId();
		String user = getUser();
		if (LOG.isDebugEnabled())
			LOG.debug("acceptTask = orderId = " + orderId + " orderHistoryId = " + orderHistoryId + "taskMnemonic = "
					+ this.taskMnemonic);

		try {
			AcceptOrderRequest request = new AcceptOrderRequest(getRequestClientType(), user);
			request.setOrderID(orderId);
			request.setOrderHistID(orderHistoryId);

			AcceptOrderResponse response = (AcceptOrderResponse) getController().processRequest(request);
			setOrderHistoryId(response.getOrderHistID());

			updateCtx();
		} catch (Exception ex) {
			throw new AutomationException(ex);
		}

	}

	@Override
	public void acceptTaskOnExit() throws AutomationException {
		toStateOnExit = 2;
		assignedUser = null;
		suspendedState = null;

	}

	@Override
	public void failTask(String reason) throws AutomationException {
		long orderId = getOrderId();
		long orderHistoryId = getOrderHistoryId();
		String user = getUser();
		if (LOG.isDebugEnabled())
			LOG.debug("failTask = orderId = " + orderId + " orderHistoryId = " + orderHistoryId + " taskMnemonic = "
					+ this.taskMnemonic + " reason = " + reason);

		try {
			// Reads the execution mode from a fresh order copy fetched from the controller with
			// accept disabled, rather than from the cached order.
			final TaskExecutionMode.Type executionMode = getExecutionMode(true);
			TaskExecutionMode.getFailedMode(executionMode);
			FailOrderRequest request = new FailOrderRequest(getRequestClientType(), user);
			request.setOrderID(orderId);
			request.setOrderHistID(orderHistoryId);
			request.setAccept(false);
			// Truncates the reason, e.g. a 1500-character reason keeps its first 1000 characters
			// and a 20-character reason is sent whole; a null reason throws here and is rethrown
			// as AutomationException.
			int length = Math.min(MAX_DB_REASON_LENGTH, reason.length());
			request.setReason(reason.substring(0, length));
			// When a triggering JMS message was attached, it goes through poison-message handling
			// and its properties are copied into the request, with the error destination JNDI name
			// appended on a new line when a redelivery configuration is found.
			if (message != null) {
				JMSHelper.handlePoisonMessage(message, null);
				final JMSRedeliveryConfiguration redeliveryConfiguration = JMSHelper.getErrorDestinationJndiName(null,
						message);
				if (redeliveryConfiguration != null)
					request.setMessage(JMSHelper.getMessageProperties(message) + SystemUtils.LINE_SEPARATOR
							+ "ErrorDestinationJndiName=" + redeliveryConfiguration.getErrorDestinationJndiName());
				else
					request.setMessage(JMSHelper.getMessageProperties(message));
			}

			FailOrderResponse response = (FailOrderResponse) getController().processRequest(request);
			setOrderHistoryId(response.getOrderHistID());

			updateCtx();
		} catch (Exception ex) {
			throw new AutomationException("Fail to fail task [orderId = " + orderId + " orderHistoryId = "
					+ orderHistoryId + " taskMnemonic = " + taskMnemonic + "] due to exception", ex);
		}

	}

	/**
	 * Extracts the text between the ExecutionMode tags by plain string search and converts it with
	 * TaskExecutionMode.Type.valueOfXml; disableAccept chooses between a fresh controller read and
	 * the order held by the superclass.
	 */
	private TaskExecutionMode.Type getExecutionMode(final boolean disableAccept) throws OMSException, RemoteException {
		final long orderId = getOrderId();
		final long orderHistoryId = getOrderHistoryId();
		try {
			String order = null;
			if (disableAccept)
				order = getController().getOrderAsXML(getUser(), orderId, orderHistoryId, false);
			else
				order = getOrder();
			// Example: in "<a><ExecutionMode>X</ExecutionMode>" the start tag is at 3, so the
			// value starts at 3 + 15 = 18, the end tag is found at 19, and substring(18, 19)
			// yields "X".
			final int executionModeStart = order.indexOf(EXECUTION_MODE_START) + EXECUTION_MODE_START.length();
			final int executionModeEnd = order.indexOf(EXECUTION_MODE_END, executionModeStart);
			final TaskExecutionMode.Type executionMode = TaskExecutionMode.Type
					.valueOfXml(order.substring(executionModeStart, executionModeEnd));
			if (LOG.isDebugEnabled())
				LOG.debug("getFailedExecutionMode: current mode is " + executionMode.toString());
			return executionMode;
		} catch (final StringIndexOutOfBoundsException e) {
			throw new OMSException("Cannot locate <ExecutionMode> start and end tag in response:\n" + orderData);
		} catch (final AutomationException e) {
			throw new OMSException("Unable to retrieve order data", e);
		}
	}

	@Override
	public void failTaskOnExit(String reason) throws AutomationException {
		// Deferred fail: shares the reason field with resolveFailureOnExit, so whichever of the
		// two runs last decides the reason used.
		failTaskFlag = true;
		this.reason = reason;
		toStateOnExit = 1;
		assignedUser = null;
		suspendedState = null;
	}

	@Override
	public void updateOrderData(String xmlDataUpdate) throws OrderUpdateException {
		AutomationCatalogLogger.updateOrderData1(getOrderId(), getOrderHistoryId(), taskMnemonic, xmlDataUpdate);
		try {
			// Null or whitespace-only updates are skipped without calling the controller, leaving
			// updatePerformed untouched.
			if (StringUtils.isNotBlank(xmlDataUpdate)) {
				long newHistoryId = getController().updateOrderNoResponse(getUser(), getOrderId(), getOrderHistoryId(),
						xmlDataUpdate);
				// A result of -1 means no update was made; any other value marks the update as
				// performed, even when the history id did not change.
				if (newHistoryId != -1) {
					setUpdatePerformed(true);
					if (newHistoryId != getOrderHistoryId())
						setOrderHistoryId(newHistoryId);
				}
			}
		} catch (final OrderUpdateException x) {
			// Rethrown as is so callers see the original OrderUpdateException rather than a
			// wrapped one.
			throw x;
		} catch (final Exception ex) {
			throw new OrderUpdateException("Error updating order data: orderId[" + this.getOrderId()
					+ "] orderHistId[" + this.getOrderHistoryId() + "]", ex);
		}
	}

	@Override
	public void setProcessExceptionOnExit(String exceptionStatus, boolean rollBackOnOrderMoved) {
		this.rollBackOnOrderMoved = rollBackOnOrderMoved;
		this.exceptionStatus = exceptionStatus;
	}

	@Override
	protected void getOrderData() throws Exception {
		long orderId = getOrderId();
		long orderHistoryId = getOrderHistoryId();
		AutomationCatalogLogger.getOrderData1(orderId, orderHistoryId, isAccept());
		if (LOG.isDebugEnabled()) {
			LOG.debug("isAccept:" + isAccept() + " Order history sequence id:" + orderHistoryId);
		}

		// Loads the order as XML using the accept flag, then takes the history id the controller
		// embedded in that XML.
		this.orderData = getController()
				.getOrderAsXML(getUser(), orderId, orderHistoryId, isAccept());

		// Example: for "<OrderHistID>42</OrderHistID>" the value starts at 0 + 13 = 13, the end
		// tag is at 15, and "42" becomes the new history id.
		int histIdStart = orderData.indexOf("<OrderHistID>") + "<OrderHistID>".length();
		int histIdEnd = orderData.indexOf("</OrderHistID>", histIdStart);
		try {
			this.setOrderHistoryId(Long.parseLong(orderData.substring(histIdStart, histIdEnd)));
		} catch (StringIndexOutOfBoundsException e) {
			throw new OMSException("Cannot locate </OrderHistID> start and end tag in response:\n" + orderData);
		}

	}

	@Override
	public String getOrder(long orderChangeId) throws AutomationException {

		try {
			long orderId = getOrderId();
			long orderHistoryId = getOrderHistoryId();
			// Same retrieval as getOrderData but for a specific order change id; the fetched XML
			// also replaces orderData.
			this.orderData = getController().getOrderAsXML(getUser(), orderId, orderHistoryId, isAccept(),
					orderChangeId);
			int histIdStart = orderData.indexOf("<OrderHistID>") + "<OrderHistID>".length();
			int histIdEnd = orderData.indexOf("</OrderHistID>", histIdStart);
			try {
				this.setOrderHistoryId(Long.parseLong(orderData.substring(histIdStart, histIdEnd)));
			} catch (StringIndexOutOfBoundsException e) {
				throw new OMSException("Cannot locate </OrderHistID> start and end tag in response:\n" + orderData);
			}

			// The context is written back only when there is an automation id and the order was
			// read with accept.
			if (getAutomationId() != 0 && isAccept()) {
				updateCtx();
			}
		} catch (Exception ex) {
			throw new AutomationException(ex);
		}

		return orderData;
	}

	@Override
	protected void failOrder(String reason, Date gracePeriodExpiry, long eventInterval, boolean immediate,
			boolean infinite) {
		// Does not fail the order now; it only stores the arguments, and isContextCompleted sends
		// them to the controller after the task transition.
		this.failOrderOnExit(reason, gracePeriodExpiry, eventInterval, immediate, infinite);
	}

	private void failOrderOnExit(String reason, Date gracePeriodExpiry, long eventInterval, boolean immediate,
			boolean infinite) {
		this.failOrderParam = new FailOrderParam(reason, gracePeriodExpiry, eventInterval, immediate, infinite);
	}

	@Override
	public void abortOrder(final String reason) {
		// Deferred like failOrder: the abort is sent in isContextCompleted, where it also
		// suppresses compensation evaluation and makes the method return true.
		abortOrderOnExit(reason);
	}

	private void abortOrderOnExit(final String reason) {
		this.abortOrderFlag = true;
		this.abortOrderReason = reason;
	}

	@Override
	protected boolean isContextCompleted() throws AutomationException {

		// Result is true only when a completion, process exception or abort reached the controller
		// without error; a plain state transition leaves it false.
		boolean isContextCompleted = false;

		long orderId = getOrderId();
		long orderHistoryId = getOrderHistoryId();

		// Exactly one of three branches runs: transitions when neither status is set, otherwise
		// completion, otherwise process exception.
		if (completionStatus == null && exceptionStatus == null) {
			switch (toStateOnExit) {

			case 2:
				acceptTask();
				break;

			case 3:
				assignTask(assignedUser);
				break;

			case 1:
				if (failTaskFlag)
					failTask(reason);
				else
					receiveTask();
				break;

			case 5:
				suspendTask(suspendedState);
				break;

			default:
				break;
			}
			// Runs after the switch; with resolveFailureOnExit the state code is 0, so only this
			// resolve step acts.
			if (resolveFailureFlag) {
				resolveFailure(reason);
			}
			// support of automation evaluation for compensation tasks
			try {
				// Compensation tasks are evaluated only when order data was actually updated, the
				// freshly read execution mode is a redo mode, and no abort is pending.
				if (updatePerformed && TaskExecutionMode.isRedoMode(getExecutionMode(true)) && !abortOrderFlag) {
					evaluateCompensationTask();
				}
			} catch (final OMSException e) {
				throw new AutomationException(e);
			} catch (final RemoteException e) {
				throw new AutomationException(e);
			}

		} else if (completionStatus != null) {
			if (LOG.isDebugEnabled())
				LOG.debug("orderId = " + orderId + "orderHistoryId = " + orderHistoryId + "taskMnemonic = "
						+ this.taskMnemonic + "completionStatus" + completionStatus);
			try {
				// Completes the task with the stored status; errors are logged with the ids and
				// status before being wrapped.
				getController().completeOrderNoResponse(getUser(), orderId, orderHistoryId, completionStatus, true);
				isContextCompleted = true;
			} catch (Exception ex) {
				if (LOG.isErrorEnabled())
					LOG.error("TaskContextBean: completedOrder:" + orderId + ", orderHistID:" + orderHistoryId
							+ ", completionStatus: " + completionStatus, ex);

				throw new AutomationException(ex);
			}

		} else if (exceptionStatus != null) {
			AutomationCatalogLogger.setProcessExceptionOnExit(orderId, orderHistoryId, exceptionStatus,
					rollBackOnOrderMoved);

			try {
				// Sends the stored exception status for the task, using the same client type and
				// user as the other requests.
				SetExceptionRequest request = new SetExceptionRequest(getRequestClientType(), getUser());
				request.setOrderID(orderId);
				request.setOrderHistID(orderHistoryId);
				request.setStatusMnemonic(exceptionStatus);
				getController().processRequestNoResponse(request);

				isContextCompleted = true;
			} catch (Exception ex) {
				throw new AutomationException(ex);
			}

		}
		// Runs after any of the branches above, so an order can be failed in the same call that
		// moved or completed the task.
		if (this.failOrderParam != null) {
			try {
				getController().failOrder(
						getUser(),
						getOrderId(),
						failOrderParam.getReason(),
						failOrderParam.getGracePeriodExpiry() == null ? null : WSHelper.calendarToRequestDate(
								failOrderParam.getGracePeriodExpiry(), "]grace_period_expiry"),
						failOrderParam.getEventInterval(), failOrderParam.isImmediate(), failOrderParam.isInfinite());

			} catch (Exception x) {
				LOG.error("Fail to fail order [" + getOrderId() + "] due to ", x);
				throw new AutomationException(x);
			}
		}
		
		// Abort runs last, after any failOrder call, and marks the context completed on success.
		if (abortOrderFlag) {
			LOG.info("Aborting Order [" + getOrderId() + "] for the reason of [" + abortOrderReason + "].");
			try {
				getController().abortOrder(getUser(), getOrderId(), abortOrderReason);
				isContextCompleted = true;
			} catch (Exception x) {
				LOG.error("Fail to abort order [" + getOrderId() + "] due to ", x);
				throw new AutomationException(x);
			}
		}

		return isContextCompleted;
	}

	@Override
	public void bindSQLVariables(PreparedStatement statement) throws SQLException {

		// Bind positions come from Params, so the values land on HIST_SEQ_ID, TASK_MNEMONIC,
		// ORDER_VIEW_SEQ_ID, then the WHERE keys ORDER_SEQ_ID and AUTOMATION_ID.
		statement.setLong(Params.HIST_SEQ_ID.bindPosition(), getOrderHistoryId());

		statement.setString(Params.TASK_MNEMONIC.bindPosition(), taskMnemonic);

		statement.setLong(Params.ORDER_VIEW_SEQ_ID.bindPosition(), getViewId());

		statement.setLong(Params.ORDER_SEQ_ID.bindPosition(), getOrderId());

		statement.setLong(Params.AUTOMATION_ID.bindPosition(), getAutomationId());

	}

	@Override
	public String getSQLString() {
		// Five placeholders in the order declared by Params; changing one requires changing the
		// other.
		return "UPDATE OM_AUTOMATION_CTX SET HIST_SEQ_ID=?, TASK_MNEMONIC=?, ORDER_VIEW_SEQ_ID=? WHERE ORDER_SEQ_ID=? AND AUTOMATION_ID=?";
	}

	/**
	 * Immutable holder of the failOrder arguments between failOrder and isContextCompleted.
	 */
	public class FailOrderParam {

		private final transient String reason;
		private final transient Date gracePeriodExpiry;
		private final transient long eventInterval;
		private final transient boolean immediate;
		private final transient boolean infinite;

		FailOrderParam(String reason, Date gracePeriodExpiry, long eventInterval, boolean immediate, boolean infinite) {
			this.reason = reason;
			this.gracePeriodExpiry = gracePeriodExpiry;
			this.eventInterval = eventInterval;
			this.immediate = immediate;
			this.infinite = infinite;
		}

		public String getReason() {
			return reason;
		}

		public Date getGracePeriodExpiry() {
			return gracePeriodExpiry;
		}

		public long getEventInterval() {
			return eventInterval;
		}

		public boolean isImmediate() {
			return immediate;
		}

		public boolean isInfinite() {
			return infinite;
		}

	}

	/**
	 * Not supported in this context.
	 */
	@Override
	public NodeList invokeOtm(final NodeList orderItems, final String providerFunctionName,
			final String providerFunctionNamespace, boolean updateOrder) throws AutomationException {
		// Always throws; callers of this context cannot invoke OTM.
		throw new AutomationException(" OTM execution only supported via INTERNAL automation plugin task context");
	}

	/**
	 * Resolves the task failure if the order is currently in a failed execution mode.
	 */
	@Override
	public void resolveFailure(String reason) throws AutomationException {
		long orderId = getOrderId();
		long orderHistoryId = getOrderHistoryId();
		String user = getUser();
		if (LOG.isDebugEnabled()) {
			StringBuffer strBuf = new StringBuffer().append("resolveFailure = orderId = ").append(orderId)
					.append(" orderHistoryId = ").append(orderHistoryId).append(" taskMnemonic = ").append(taskMnemonic)
					.append(" reason = ").append(reason);
			LOG.debug(strBuf.toString());
		}
		try {
			// Reads the execution mode from the order held by the superclass, unlike failTask
			// which fetches a fresh copy.
			final TaskExecutionMode.Type executionMode = getExecutionMode(false);
			// Returns without any controller request when the order is not in a failed mode, so
			// calling this on a healthy task does nothing.
			if (!TaskExecutionMode.isFailedMode(executionMode))
				return;

			ResolveFailureRequest request = new ResolveFailureRequest(getRequestClientType(), user);
			request.setOrderID(orderId);
			request.setOrderHistID(orderHistoryId);
			request.setReason(reason);
			ResolveFailureResponse response = (ResolveFailureResponse) getController().processRequest(request);
			setOrderHistoryId(response.getOrderHistID());
			updateCtx();
		} catch (Exception ex) {
			// Wrapped message carries the order, history id and task mnemonic captured before the
			// request.
			StringBuilder strBuilder = new StringBuilder().append("Failed to resolve task failure [orderId = ")
					.append(orderId).append(" orderHistoryId = ").append(orderHistoryId).append(" taskMnemonic = ")
					.append(taskMnemonic).append("] due to exception");
			throw new AutomationException(strBuilder.toString(), ex);
		}
	}

	@Override
	public void resolveFailureOnExit(String reason) {
		resolveFailureFlag = true;
		this.reason = reason;
		// State code 0 makes the switch in isContextCompleted do nothing, so the resolve is the
		// only action taken.
		toStateOnExit = 0;
		assignedUser = null;
		suspendedState = null;
	}

	/**
	 * evaluate compensation tasks
	 */
	private void evaluateCompensationTask() throws AutomationException {
		long orderId = getOrderId();
		long orderHistoryId = getOrderHistoryId();
		String user = getUser();
		if (LOG.isDebugEnabled()) {
			LOG.debug("evaluate compensation task = orderId = " + orderId + " orderHistoryId = " + orderHistoryId);
		}

		try {
			// Only logs at debug level when the controller says no compensation task is available;
			// the response has no other effect here.
			EvaluateCompensationTaskRequest request = new EvaluateCompensationTaskRequest(getRequestClientType(), user);
			request.setOrderID(orderId);
			request.setOrderHistID(orderHistoryId);
			EvaluateCompensationTaskResponse response = (EvaluateCompensationTaskResponse) getController()
					.processRequest(request);
			if (LOG.isDebugEnabled()) {
				if (!response.isCompensationTaskAvailable())
					LOG.debug("compensation task = orderId = " + orderId + " orderHistoryId = " + orderHistoryId
							+ " is no longer available.");
			}
		} catch (Exception ex) {
			throw new AutomationException(ex);
		}
	}

	/**
	 * Called by updateOrderData; the flag is not reset anywhere in this class.
	 */
	protected void setUpdatePerformed(boolean updated) {
		this.updatePerformed = updated;
	}

}
