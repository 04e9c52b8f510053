/*
 * Holds the parameters of an order transition request that completes an order. It carries a target
 * status, given as a Status object or as a mnemonic, a workstream flag, a reason and a
 * compensation action. Each is kept as a named parameter that the matching getter reads back.
 */
package com.brivanex.oms.request;

import com.brivanex.oms.model.order.Status;

import oracle.communications.ordermanagement.compensation.CompensationAction;

public class CompleteOrderRequest extends OrderTransitionRequest {

	private static final long serialVersionUID = 3618413839356801584L;

	public CompleteOrderRequest(int clientType, String userID) {
		super(RequestNameKeys.COMPLETE_ORDER_REQUEST, clientType, userID);
	}

	public void setStatus(Status status) {
		setParameter("STATUS", status);
	}

	public Status getStatus() throws BadParameterException {
		return (Status) getParameter("STATUS");
	}

	public void setStatusMnemonic(String mnemonic) {
		setParameter("STATUS_MNEMONIC", mnemonic);
	}

	public String getStatusMnemonic() throws BadParameterException {
		return getParameterAsString("STATUS_MNEMONIC");
	}

	public void setWorkstream(boolean ws) {
		// The flag is boxed so it can be stored as a parameter, and isInWorkstream unboxes it
		// again.
		setParameter("IS_WORKSTREAM", new Boolean(ws));
	}

	public boolean isInWorkstream() throws BadParameterException {
		// An unset flag gives false rather than an error, so callers need not call setWorkstream
		// first.
		if (hasParameter("IS_WORKSTREAM"))
			return (getParameterAsBoolean("IS_WORKSTREAM"));
		else
			return (false);
	}

	public void setReason(String reason) {
		setParameter("REASON", reason);
	}

	public String getReason() throws BadParameterException {
		// A missing reason gives null, while getStatus and getStatusMnemonic go straight to the
		// parameter read.
		if (hasParameter("REASON"))
			return (getParameterAsString("REASON"));
		else
			return (null);
	}

	public void setCompensationAction(CompensationAction action) {
		setParameter("COMPENSATION_ACTION", action);
	}

	public CompensationAction getCompensationAction()
			throws BadParameterException {
		// Like getReason, this returns null when no action was set; otherwise the stored value is
		// cast to CompensationAction.
		if (hasParameter("COMPENSATION_ACTION"))
			return (CompensationAction) getParameter("COMPENSATION_ACTION");
		else
			return (null);
	}

}
