/*
 * Serves a request to fetch the next order waiting at a workflow task, retrying briefly when the
 * data layer reports a lock and turning "no order" outcomes into an empty response instead of an
 * error. process first calls getRequestParameters, which fills the instance fields (task,
 * cartridge, accept flag, state IDs, execution mode, domain ID) that every later step reads. It
 * then checks the user's workgroup rights and calls OrderViewAndData.getNextInstanceOfTask in a
 * bounded retry loop. Finally it copies the returned order, its workgroups and any compensated
 * task into a GetNextOrderAtTaskResponse.
 */
package com.brivanex.oms.handler.getnextorder;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.DomainIdOrderIdMismatchException;
import com.brivanex.oms.handler.OrderAccessHandler;
import com.brivanex.oms.handler.OrderExclusionException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.order.CompensatedTask;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.GetNextOrderAtTaskRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.GetNextOrderAtTaskResponse;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.OMSSecurityException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.workgroup.Workgroup;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetNextOrderAtTaskHandlerEJB extends OrderAccessHandler {
	private static Log log = LogFactory.getLog(GetNextOrderAtTaskHandlerEJB.class);
	private static final long serialVersionUID = 3257564014362900020L;

	/**
	 * The loop allows MAX_RETRIES + 1 = 11 calls with up to 10 sleeps of 100 ms between them, so
	 * lock retries add at most about one second per request.
	 */
	private static final int WAIT_BETWEEN_REQUESTS = 100;
	private static final int MAX_RETRIES = 10;
	private static final String SUSPENDED_STATE = "suspended";

	/**
	 * These values are compared with getErrorCode() of an SQLException found as the cause of a
	 * ProxyException; nothing else is inspected to classify the failure.
	 */
	private static final int ORDER_IS_LOCKED_EXCEPTION_CODE = 20007;
	private static final int ORDER_NOT_FOUND_EXCEPTION_CODE = 20012;

	/**
	 * These fields are overwritten by getRequestParameters at the start of each process call and
	 * read later in that call, so they live on the instance rather than in locals.
	 */
	private Task task = null;
	private boolean accept = false;
	private String userName = null;
	private long[] states = null;
	private long cartridgeID = -1;
	private TaskExecutionMode.Type executionMode;
	private long reqDomainId = 0;

	public Response process(Request request) throws OMSException, SQLException, ProxyException {
		userName = getUserInfo().getName();

		try {
			Order order;
			try {
				// Must run before anything else here, since task, cartridgeID, states,
				// executionMode and reqDomainId are all read below.
				getRequestParameters(request); // reads and validates the request parameters

				OMSCatalogLogger.logGetNextOrderAtTask(task.getID(), task.getMnemonic());

				// The rights check happens before any order is read, so an unauthorized user never
				// reaches the fetch loop.
				if (!getUserInfo().hasTaskInWorkgroup(task.getMnemonic(), cartridgeID)) {
					throw new OMSSecurityException("User: " + userName + " not authorized for task: " + task.toString());
				}

				order = null;
				ArrayList<Long> rejectedOrderIDs = new ArrayList<>();

				// Each pass ends in exactly one of break (order fetched), return (exclusion),
				// continue (lock retry) or a throw.
				for (int i = 0; i < MAX_RETRIES + 1; ++i) {
					try {
						// The read mode passed on depends only on whether the request comes from
						// an XML client (1) or not (6).
						int readMode = 6;
						if (request.isClientType(Request.XML_CLIENT)) {
							readMode = 1;
						}

						order = OrderViewAndData.getNextInstanceOfTask(readMode, getMetaData(), task.getMnemonic(),
								cartridgeID, accept, userName, ((GetNextOrderAtTaskRequest) request).getOrderID(),
								states, executionMode, toArray(rejectedOrderIDs), reqDomainId);
					} catch (OrderExclusionException | DomainIdOrderIdMismatchException od) {
						// An exclusion or domain/order mismatch ends the request at once with a
						// false message body rather than an error, and is not retried.
						GetNextOrderAtTaskResponse exclusionOrderRes = new GetNextOrderAtTaskResponse();
						exclusionOrderRes.setMessageBody(false);
						if (log.isDebugEnabled()) {
							log.debug(od.getLocalizedMessage());
						}
						return exclusionOrderRes;
					} catch (ProxyException ex) {
						// On the 11th call (i == 10) any ProxyException propagates; the outer
						// catch then turns it into an empty response only if its code is the
						// not-found code, so a lock that lasts the whole time is rethrown.
						if (i == MAX_RETRIES) {
							throw ex;
						} else {
							Throwable th = ex.getCause();
							// Only the lock code is retried; any other cause, or a missing cause,
							// is rethrown immediately.
							if (th instanceof SQLException
									&& ((SQLException) th).getErrorCode() == ORDER_IS_LOCKED_EXCEPTION_CODE) {
								try {
									if (log.isDebugEnabled()) {
										log.debug("GetNextOrderAtTask: No orders available. Sleeping for [" + WAIT_BETWEEN_REQUESTS + "]ms, attempt [" + i
												+ "] of [" + MAX_RETRIES + "] for task[" + task.getMnemonic() + "] cartridge[" + cartridgeID + "]");

									}

									Thread.sleep(WAIT_BETWEEN_REQUESTS); // sleep 100ms.
								} catch (InterruptedException e) {
									// ignore
								}
								// Skips the break below so the next pass calls the fetch again.
								continue;
							} else {
								throw ex;
							}
						}
					}
					// Reached only after a fetch returned normally, which leaves order set from
					// that call.
					break;
				}

				GetNextOrderAtTaskResponse getOrderRes = new GetNextOrderAtTaskResponse();
				getOrderRes.setOrderDataAndTemplate(order);
				getOrderRes.setOrderID(order.getOrderId());
				getOrderRes.setReference(order.getReference());
				getOrderRes.setCartridge(order.getOrderViewTemplate().getCartridge());
				getOrderRes.setOrderSource(order.getOrderViewTemplate().getOrderSource());
				getOrderRes.setOrderType(order.getOrderViewTemplate().getOrderType());
				getOrderRes.setOrderHistID(order.getOrderHistId());
				getOrderRes.setTask(order.getTask().getMnemonic());
				getOrderRes.setState(order.getState());
				getOrderRes.setCurrentOrderState(order.getCurrentOrderState());
				getOrderRes.setTargetOrderState(order.getTargetOrderState());
				getOrderRes.setPriority(order.getPriority());
				// A null or blank accepted user name leaves the response field unset rather than
				// passing an empty string.
				if (!(order.getAcceptedUserName() == null || order.getAcceptedUserName().trim().equals("")))
					getOrderRes.setAcceptedUserName(order.getAcceptedUserName());
				// When the order is RECEIVED, the response lists the workgroups the task could
				// be assigned to. In any other state it lists only the workgroups tied to the
				// accepting user, and none when no user has accepted the order.
				if (order.getState() != null && order.getState().getID() == State.RECEIVED) {
					Collection<Workgroup> workgroups = getMetaData().getAssignableWorkGroups(order.getTask(),
							order.getExecutionMode());
					getOrderRes.setWorkgroups(workgroups);
				} else {
					if (!(order.getAcceptedUserName() == null || order.getAcceptedUserName().trim().equals(""))) {
						Collection<Workgroup> workgroups = getMetaData().getAssociatedWorkGroups(order.getTask(),
								order.getExecutionMode(), order.getAcceptedUserName());
						getOrderRes.setWorkgroups(workgroups);
					}
				}

				getOrderRes.setMessageBody(true);

				// The compensated task is optional and is attached only when the lookup returns
				// one.
				CompensatedTask compensatedTask = CompensatedTask.getCompensatedTask(order, getMetaData(),
						getFormatFactory());

				if (compensatedTask != null) {
					getOrderRes.setCompensatedTask(compensatedTask);
				}

				OMSCatalogLogger.logGetNextOrderAtTaskSuccess(task.getID(), task.getMnemonic(), order.getOrderId(),
						order.getOrderHistId());

				return getOrderRes;
			} catch (ProxyException ex) {
				// The not-found code from the fetch means no order is currently available, which
				// is reported as a false message body rather than an exception.
				Throwable th = ex.getCause();
				if (th instanceof SQLException
						&& ((SQLException) th).getErrorCode() == ORDER_NOT_FOUND_EXCEPTION_CODE) {
					GetNextOrderAtTaskResponse getOrderRes = new GetNextOrderAtTaskResponse();
					getOrderRes.setMessageBody(false);
					if (log.isDebugEnabled()) {
						log.debug("GetNextOrderAtTask: No orders available for task[" + task.getMnemonic() + "] cartridge["
								+ cartridgeID + "]");
					}
					return getOrderRes;
				} else {
					throw ex;
				}
			} catch (BadParameterException bpe) {
				// Keeps the handler's declared failure type to ParameterException for bad input.
				throw new ParameterException(bpe.getMessage());
			}
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Reads and validates every request parameter into the instance fields, stopping at the first
	 * invalid one with a ParameterException.
	 */
	private void getRequestParameters(Request request) throws ParameterException {

		try {
			GetNextOrderAtTaskRequest getnextOrderReq = ((GetNextOrderAtTaskRequest) request);
			cartridgeID = getnextOrderReq.getCartridgeID();
			// -1 is rejected explicitly, so a request that leaves the cartridge unset fails here
			// rather than later in the metadata lookup.
			if (cartridgeID == -1) {
				throw new ParameterException("Unknown or Invalid cartridge ID: " + cartridgeID);
			}

			task = getMetaData().getTask(getnextOrderReq.getTask(), cartridgeID);
			if (task == null) {
				throw new ParameterException("Unknown or Invalid Task Mnemonic: " + getnextOrderReq.getTask());
			}

			// Reset on every call because the field persists across calls; without this a previous
			// request's accept flag could carry over when this request has none.
			accept = false;
			if (getnextOrderReq.hasAccept()) {
				accept = getnextOrderReq.getAccept();
			}

			/*** VALIDATE STATES ****/
			processStatesList(getnextOrderReq.getStatesList());
			/*** VALIDATE STATES - END ****/
			executionMode = (getnextOrderReq.hasExecutionMode() ? TaskExecutionMode.Type.valueOfXml(getnextOrderReq.getExecutionMode()) : null);
			reqDomainId = getnextOrderReq.getRequestedDomainId();
		} catch (BadParameterException bpe) {
			throw new ParameterException(bpe.getMessage());
		}
	}

	/**
	 * Maps each state mnemonic to a state ID and stores the distinct IDs in states; an empty or
	 * null list is rejected.
	 */
	private void processStatesList(List statesList) throws ParameterException {
		if (statesList == null || statesList.isEmpty()) {
			throw new ParameterException("Invalid or empty states list received.");
		}
		Set statesSet = new HashSet();
		for (int i = 0; i < statesList.size(); i++) {
			long stateId;
			String stateMnem = (String) statesList.get(i);
			// "suspended" never fails: if the cartridge has no such state, the metadata's minimum
			// suspend state ID is used instead.
			if (SUSPENDED_STATE.equals(stateMnem)) {
				State state = getMetaData().getState(stateMnem, cartridgeID);
				if (state != null) {
					stateId = state.getID();
				} else {
					stateId = getMetaData().getMinimumSuspendStateID();
				}
			} else {
				State state = getMetaData().getState(stateMnem, cartridgeID);
				if (state == null) {
					// Any other mnemonic is looked up in the cartridge first and then under
					// cartridge ID 0; only a miss in both throws.
					state = getMetaData().getState(stateMnem, 0L);
					if (state == null) {
						throw new ParameterException("Invalid or unknown state mnemonic: " + stateMnem);
					}
				}
				stateId = state.getID();
			}
			// The set drops duplicates, so ["received", "received", "suspended"] yields two IDs.
			statesSet.add(new Long(stateId));
		}
		// The array follows the HashSet's iteration order, not the order of the request's list.
		this.states = new long[statesSet.size()];
		Iterator iter = statesSet.iterator();
		int i = 0;
		while (iter.hasNext()) {
			this.states[i++] = (Long) iter.next();
		}
	}

	/**
	 * Unboxes the list into a primitive array of the same length; an empty list gives a
	 * zero-length array.
	 */
	private long[] toArray(ArrayList<Long> list) {
		long[] array = new long[list.size()];
		Iterator iter = list.iterator();
		int i = 0;
		while (iter.hasNext()) {
			array[i++] = (Long) iter.next();
		}
		return array;
	}

}
