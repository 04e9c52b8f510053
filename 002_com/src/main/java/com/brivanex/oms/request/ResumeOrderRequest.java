/*
 * Builds a resume-order transition request under RESUME_ORDER_REQUEST. The reason is stored and
 * read back under the literal parameter key "REASON".
 */
package com.brivanex.oms.request;

public class ResumeOrderRequest extends OrderTransitionRequest {
    public ResumeOrderRequest(int clientType, String userID) {
        super(RequestNameKeys.RESUME_ORDER_REQUEST, clientType, userID);
    }

    public void setReason(String reason) {
        setParameter("REASON", reason);
    }

    public String getReason() throws BadParameterException {
        return getParameterAsString("REASON");
    }
}
