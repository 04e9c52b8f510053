/*
 * Transition response for a workstream poll. The response type tells whether the caller should
 * wait, has a task or has a message. Further parameters carry a retry count, a refresh interval,
 * the message text and a message type.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.request.BadParameterException;

public class GetNextTaskAtWorkstreamResponse extends OrderTransitionResponse
{
    /**
     * Values for setResponseType.
     */
    public final static int WORKSTREAM_WAITING = 1;
    public final static int WORKSTREAM_TASK_FOUND = 2;
    public final static int WORKSTREAM_MESSAGE = 3;
    
    /**
     * These reuse the numbers 1 to 3 of the response types above, so a value means nothing without
     * knowing which parameter it was stored in.
     */
    public final static int WORKSTREAM_MAXIMUM_RETRIES_REACH = 1;
    public final static int WORKSTREAM_TASK_WORKED_BY_SOMEONE = 2;
    public final static int WORKSTREAM_FINISHED_WITH_NON_MANUAL_TASK = 3;
    
    public GetNextTaskAtWorkstreamResponse() { super("GET_NEXT_TASK_AT_WORKSTREAM_RESPONSE"); }
    
    public void setResponseType(int resType) { setParameter("WORKSTREAM_RESPONSE_TYPE", new Integer(resType)); }
    public Integer getResponseType() throws BadParameterException { return getParameterAsInt("WORKSTREAM_RESPONSE_TYPE"); }
    
    public void setRetryNumber(long no) { setParameter("WORKSTREAM_RETRY_NUMBER", new Long(no)); }
    public Long getRetryNumber() throws BadParameterException { return getParameterAsLong("WORKSTREAM_RETRY_NUMBER"); }
    
    public void setRefreshInterval(long refresh) { setParameter("WORKSTREAM_REFRESH_INTERVAL", new Long(refresh)); }
    public Long getRefreshInterval() throws BadParameterException { return getParameterAsLong("WORKSTREAM_REFRESH_INTERVAL"); }
    
    public void setMessage(String msg) { setParameter("MESSAGE_BODY", msg); }
    public String getMessage() throws BadParameterException { return getParameterAsString("MESSAGE_BODY"); }
    /**
     * Lets callers test for a message without handling the BadParameterException that getMessage
     * declares.
     */
    public boolean hasMessage() { return hasParameter("MESSAGE_BODY"); }
    
    public void setMessageType(int msgType) { setParameter("MESSAGE_TYPE", msgType); }
    public Integer getMessageType() throws BadParameterException { return getParameterAsInt("MESSAGE_TYPE"); }
}
