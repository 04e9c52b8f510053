/*
 * Base response pairing a Task with a raw Set of statuses for it, both held as parameters under
 * TASK and STATUSES_SET.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.BadParameterException;

import java.util.Set;

public class GetTaskStatusesResponse extends BaseResponse
{
    public GetTaskStatusesResponse() { super("GET_TASK_STATUSES_RESPONSE"); }
    
    public void setTask(Task task) { setParameter("TASK",task); }
    /**
     * Reads through getParameterAsTask rather than a plain cast of the raw parameter.
     */
    public Task getTask() throws BadParameterException { return getParameterAsTask("TASK"); } 
    
    public void setStatusesSet(Set statusesSet) { setParameter("STATUSES_SET",statusesSet); }
    public Set getStatusesSet() throws BadParameterException { return getParameterAsSet("STATUSES_SET"); }
}
