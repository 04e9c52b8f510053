/*
 * Report request for completed tasks, narrowed by responsibility ID, task ID, task type and a
 * FROM_TIME to TO_TIME window. Each value is held as a named parameter that its getter reads back.
 */
package com.brivanex.oms.request;

import java.sql.Timestamp;

public class CompletedTaskRequest extends OrderReportRequest {
    public CompletedTaskRequest(int clientType, String userID){
        super(RequestNameKeys.COMPLETED_TASK_REQUEST, clientType, userID);
    }
    
    public void setResponsibilityID(long id){
        // IDs are boxed as Long to be stored, and the getters unbox them with getParameterAsLong.
        setParameter("RESPONSIBILITY_ID", new Long(id));
    }
    
	public long getResponsibilityID() throws BadParameterException{
		return(getParameterAsLong("RESPONSIBILITY_ID"));
	}
	
    public void setTaskID(long id){
        setParameter("TASK_ID", new Long(id));
    }
	public long getTaskID() throws BadParameterException{
		return(getParameterAsLong("TASK_ID"));
	}

    public void setTaskType(String taskType){
        setParameter("TASK_TYPE", taskType);
    }
    
    public String getTaskType() throws BadParameterException{
        return(getParameterAsString("TASK_TYPE"));
    }
    
    public void setFrom(Timestamp from){
        setParameter("FROM_TIME", from);
    }	
    
	public Timestamp getFrom() throws BadParameterException{
		// The stored value is cast to Timestamp, so whatever was set under FROM_TIME must be one.
		return((Timestamp)getParameter("FROM_TIME"));
	}	
    
    public void setTo(Timestamp to){
        setParameter("TO_TIME", to);
    }	
    public Timestamp getTo() throws BadParameterException{
        return((Timestamp)getParameter("TO_TIME"));
    }	
}
