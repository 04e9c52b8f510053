/*
 * Handles a request for the next task in an order's workstream and decides whether the caller may
 * proceed, should poll again, or has reached an end state. process reads the request into fields
 * and runs GetNextPositionAtWorkstreamProxy. It then classifies the returned process and position
 * with isOrderCompleted and with isNextTaskReady, which checks them against loaded metadata.
 * Polling is bounded by a retry counter that the request carries and the response echoes back
 * incremented, and the limit comes from metadata parameters. Inputs and outputs are instance
 * fields that each call to process overwrites.
 */
package com.brivanex.oms.handler.getnexttask;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.order.ProcessPosition;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.GetNextTaskAtWorkstreamRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.GetNextTaskAtWorkstreamResponse;
import com.brivanex.oms.response.Response;

import java.sql.SQLException;

import oracle.communications.ordermanagement.model.order.State;

public class GetNextTaskAtWorkstreamHandlerEJB extends AbstractHandlerEJB {
	/**
	 * These fallbacks apply when the metadata is null or the parameter is zero or below.
	 */
	private static final int DEFAULT_MAX_WORKSTREAM_RETRY = 3;
	private static final int DEFAULT_WORKSTREAM_REFRESH_INTERVAL = 10000;
	/**
	 * These are the result codes of isNextTaskReady. Only 0 and -3 get their own branch in
	 * process, while -1 and -2 are both reported as a completed workstream.
	 */
	private static final int NEXT_TASK_IS_READY = 0;
	private static final int TARGET_POS_IS_NOT_WORKSTREAM = -1;
	private static final int TARGET_POS_NOT_FOUND = -2;
	private static final int TARGET_POS_IS_NOT_MANUAL = -3;

	private GetNextTaskAtWorkstreamResponse workstreamRes = null;

	// inputs
	private long orderID;
	private long orderHistID;
	private long parentHistID;
	private long retryNumber;

	// outputs
	private long newOrderHistID;
	private long processID;
	private long processPositionID;
	private long stateID;
	private State state;
	private String userName;
	private String newUserName;

	/**
	 * Reads max_workstream_retry from metadata. A null metadata object or a value of zero or below
	 * yields 3, so the limit is always at least 1.
	 */
	private int getWorkstreamRetryLimit() {
		int workstreamRetryLimit = 0;
		MetaData metaData = getMetaData();
		if (metaData != null) {
			workstreamRetryLimit = metaData.getParameterAsInt("max_workstream_retry");
		}
		if (workstreamRetryLimit <= 0) {
			workstreamRetryLimit = DEFAULT_MAX_WORKSTREAM_RETRY;
		}
		return workstreamRetryLimit;
	}

	/**
	 * Uses the same fallback scheme for workstream_refresh_interval, defaulting to 10000. The
	 * value is only passed back to the client as the recommended wait before polling again.
	 */
	private int getWorkstreamRefreshInterval() {
		int workstreamRefreshInterval = 0;
		MetaData metaData = getMetaData();
		if (metaData != null) {
			workstreamRefreshInterval = metaData.getParameterAsInt("workstream_refresh_interval");
		}
		if (workstreamRefreshInterval <= 0) {
			workstreamRefreshInterval = DEFAULT_WORKSTREAM_REFRESH_INTERVAL;
		}
		return workstreamRefreshInterval;
	}

	/**
	 * gets next workstream task
	 * 
	 */
	@Override
	public Response process(Request request) throws OMSException, SQLException, ProxyException {

		GetNextPositionAtWorkstreamProxy workstreamProxy = null;

		// The finally block closes the proxy whether the call succeeded or threw. The null check
		// covers failures before the proxy exists, such as a bad request parameter.
		try {

			getRequestParameters(request);

			OMSCatalogLogger.logGetNextTaskAtWorkstream(orderID, orderHistID, parentHistID);

			userName = getUserInfo().getName();
			int retryLimit = getWorkstreamRetryLimit();
			int refreshInterval = getWorkstreamRefreshInterval();

			OMSCatalogLogger.logDebugMsg("XXXXXXXX GetNextPositionAtWorkstreamHandlerEJB: HistID" + orderHistID + " orderID:" + orderID + " parentHistID:" + parentHistID);

			workstreamProxy = new GetNextPositionAtWorkstreamProxy(orderID, orderHistID, parentHistID);

			// execute must run before any getter is read, because the output fields are filled
			// only from the executed statement.
			workstreamProxy.execute();

			workstreamRes = new GetNextTaskAtWorkstreamResponse();
			workstreamRes.setOrderID(orderID);
			workstreamRes.setOrderHistID(orderHistID);

			// populate the outputs
			newOrderHistID = workstreamProxy.getNewHistID();
			processID = workstreamProxy.getProcessID();
			processPositionID = workstreamProxy.getProcessPositionID();
			stateID = workstreamProxy.getStateID();
			newUserName = workstreamProxy.getUserName();

			OMSCatalogLogger.logDebugMsg("XXX GetNextPositionAtWorkstreamHandlerEJB: HistID" + orderHistID + " newHistID:" + newOrderHistID + " processID:" + processID + " processPositionID:" + processPositionID + " stateID:" + stateID + " newUserName:" + newUserName);

			// Replaces the request's history id, set above, with the new id returned by the
			// function.
			workstreamRes.setOrderHistID(newOrderHistID);

			// The order counts as completed only when process and position are both -1 and the
			// history id is not. For example, (-1, -1, 42) is completed, but (-1, -1, -1) falls
			// through to the readiness check.
			if (isOrderCompleted(processID, processPositionID, newOrderHistID)){
				// Return 'order is completed'
				workstreamRes.setResponseType(3);
				String msg = "Workstream is completed.";
				workstreamRes.setMessage("Workstream is completed.");
				workstreamRes.setMessageType(3);
				OMSCatalogLogger.logGetNextTaskAtWorkstreamFailed(orderID, orderHistID, newOrderHistID, parentHistID, processID, processPositionID, stateID, newUserName, msg);

			} else { // order is not completed
				// rc keeps the readiness code so that the else-if branches can test it without
				// repeating the metadata lookup.
				long rc;

				// check if new task is ready
				if ((rc = isNextTaskReady(processID, processPositionID)) == NEXT_TASK_IS_READY) {

					// A task assigned to the caller is reported as ready.
					if (newUserName.equalsIgnoreCase(userName)) {

						// Response type 2 is used only for a ready task. The task is either
						// assigned to the caller, with names compared case-insensitively, or
						// assigned to another user but still in the RECEIVED state.
						workstreamRes.setResponseType(2);
						workstreamRes.setOrderHistID(workstreamProxy.getNewHistID());
						OMSCatalogLogger.logGetNextTaskAtWorkstreamSuccess(orderID, orderHistID, newOrderHistID, parentHistID, processID, processPositionID, stateID, newUserName);

					} else if (stateID == State.RECEIVED) {

						workstreamRes.setResponseType(2);
						workstreamRes.setOrderHistID(workstreamProxy.getNewHistID());
						OMSCatalogLogger.logGetNextTaskAtWorkstreamSuccess(orderID, orderHistID, newOrderHistID, parentHistID, processID, processPositionID, stateID, newUserName);

					} else {

						// Any other state means another user holds the task in that state. The
						// state is resolved from metadata only to put its mnemonic in the message.
						state = MetaDataManager.getMetaData().getState(stateID);

						workstreamRes.setResponseType(3);
						String msg = "Workstream task has been picked up by user " + newUserName + " with state " + state.getMnemonic();
						workstreamRes.setMessage(msg);
						workstreamRes.setMessageType(2);
						OMSCatalogLogger.logGetNextTaskAtWorkstreamFailed(orderID, orderHistID, newOrderHistID, parentHistID, processID, processPositionID, stateID, newUserName, msg);
					}
				} else if (rc == TARGET_POS_IS_NOT_MANUAL) {

					// With the default limit of 3, requests carrying retryNumber 0, 1 and 2 get
					// response type 1 with the counter raised to 1, 2 and 3. The request carrying
					// 3 gets the timeout response.
					if (retryNumber >= retryLimit) {

						workstreamRes.setResponseType(3);
						String msg = "Workstream has exceeded the timeout period!";
						workstreamRes.setMessage("Workstream has exceeded the timeout period!");
						workstreamRes.setMessageType(1);
						workstreamRes.setOrderHistID(newOrderHistID);
						OMSCatalogLogger.logGetNextTaskAtWorkstreamFailed(orderID, orderHistID, newOrderHistID, parentHistID, processID, processPositionID, stateID, newUserName, msg);
					} else {
						// Response type 1 asks the client to poll again after the refresh interval
						// and to send back the incremented counter.
						workstreamRes.setResponseType(1);
						workstreamRes.setRetryNumber(retryNumber + 1); // increase the retry number
						workstreamRes.setRefreshInterval(refreshInterval); // set recommended refresh value
						OMSCatalogLogger.logGetNextTaskAtWorkstreamSuccess(orderID, orderHistID, newOrderHistID, parentHistID, processID, processPositionID, stateID, newUserName);
					}
				} else {
					// Return order completed
					workstreamRes.setResponseType(3);
					// This branch is reached when the target process is not a workstream or when
					// the process or position was not found. Both cases use the same message as a
					// completed workstream.
					String msg = "Workstream is completed.";
					workstreamRes.setMessage("Workstream is completed.");
					workstreamRes.setMessageType(3);
					OMSCatalogLogger.logGetNextTaskAtWorkstreamFailed(orderID, orderHistID, newOrderHistID, parentHistID, processID, processPositionID, stateID, newUserName, msg);
				}
			}

			return workstreamRes;

		} catch (BadParameterException bpe) {
			// Request parameter problems are rethrown as ParameterException. Other exceptions
			// propagate unchanged after the proxy is closed.
			throw new ParameterException(bpe.getMessage());
		} finally {
			if (workstreamProxy != null) {
				workstreamProxy.close();
			}
		}

	}

	/*
	 * Here we get the values of the required fields of the get next task at workstream request
	 */
	private void getRequestParameters(Request request) throws BadParameterException {
		// The cast expects a GetNextTaskAtWorkstreamRequest. The catch only rethrows, so a
		// BadParameterException from any getter reaches process unchanged.
		try {

			GetNextTaskAtWorkstreamRequest workstreamReq = (GetNextTaskAtWorkstreamRequest) request;
			orderID = workstreamReq.getOrderID();
			orderHistID = workstreamReq.getOrderHistID();
			parentHistID = workstreamReq.getParentHistID();
			retryNumber = workstreamReq.getRetryNumber();
		} catch (BadParameterException bpe) {
			throw bpe;
		}

	}

	/**
	 * Looks up the process in metadata and then its position. Returns 0 only when the process is a
	 * workstream and the position's task has the manual type. A non-manual task gives -3, a
	 * non-workstream process gives -1, and a missing process or position gives -2.
	 */
	private long isNextTaskReady(long newProcessID, long newProcessPositionID) {
		com.brivanex.oms.model.order.Process p = getMetaData().getProcess(newProcessID);
		ProcessPosition nextPos = p != null ? p.getPosition(newProcessPositionID) : null;

		if (p != null && nextPos != null && p != null) {
			if (p.isWorkstream()) {
				// type 1 is a manual task
				if (nextPos.getTask().getType() == Task.MANUAL_TYPE) {
					return NEXT_TASK_IS_READY;
				} else {
					OMSCatalogLogger.logDebugMsg("XXX CompleteOrderHandlerEJB: next task is not manual");
					return TARGET_POS_IS_NOT_MANUAL;
				}
			} else {
				OMSCatalogLogger.logDebugMsg("XXX CompleteOrderHandlerEJB: target process is not workstream");
				return TARGET_POS_IS_NOT_WORKSTREAM;
			}
		} else {
			OMSCatalogLogger.logDebugMsg("XXX CompleteOrderHandlerEJB: next process/position are null");
			return TARGET_POS_NOT_FOUND;
		}
	}

	private boolean isOrderCompleted(long processID, long processPositionID, long newHistID) {
		if (processID == -1 && processPositionID == -1 && newHistID != -1) {
			return true;
		} 
		return false;
	}
}
