/*
 * Response for an order's exception processing. It holds the order reference, a list of active
 * tasks and a list of process exceptions. All three are entries in BaseResponse's parameter map.
 * The lists are raw, so nothing here checks their element types.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.request.BadParameterException;

import java.util.List;

public class ProcessExceptionResponse extends BaseResponse
{
    public ProcessExceptionResponse()
    {
        super(ResponseNameKeys.PROCESS_EXCEPTION_RESPONSE);
    }

    public void setReference(String referenceNumber)
    {
        // The REFERENCE key is also the one RemarkResponse uses for its order reference number.
        setParameter("REFERENCE", referenceNumber);
    }

    public String getReference() throws BadParameterException
    {
        return getParameterAsString("REFERENCE");
    }

    public void setActiveTasks(List activeTasks)
    {
        // The list is stored as given, so any later change to it by the caller shows through the
        // response.
        setParameter("ACTIVE_TASKS", activeTasks);
    }

    public List getActiveTasks() throws BadParameterException
    {
        return getParameterAsList("ACTIVE_TASKS");
    }

    public void setProcessExceptions(List processExceptions)
    {
        setParameter("PROCESS_EXCEPTIONS", processExceptions);
    }

    public List getProcessExceptions() throws BadParameterException
    {
        return getParameterAsList("PROCESS_EXCEPTIONS");
    }
}//end class
