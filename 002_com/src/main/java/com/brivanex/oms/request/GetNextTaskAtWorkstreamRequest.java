/*
 * Request for the next task in a workstream, identified by order ID, order history ID, coord set
 * ID and parent history ID. It also carries a retry number and a list of workstream positions.
 * Each value is a named parameter that the matching getter reads back.
 */
package com.brivanex.oms.request;

import java.util.List;

public class GetNextTaskAtWorkstreamRequest extends BaseRequest {
	 
	 public GetNextTaskAtWorkstreamRequest(int clientType, String userID) {
	  super(RequestNameKeys.GET_NEXT_TASK_AT_WORKSTREAM_REQUEST, userID, clientType);
	 }

	 public void setOrderID(long id) {
	  setParameter("ORDER_ID", Long.valueOf(id));
	 }

	 public long getOrderID() throws BadParameterException {
	  return(getParameterAsLong("ORDER_ID"));
	 }
	 
	 public void setOrderHistID(long id) {
	    setParameter("ORDER_HIST_ID", Long.valueOf(id));
	   }

	   public long getOrderHistID() throws BadParameterException {
	    return(getParameterAsLong("ORDER_HIST_ID"));
	   }
	   
	  public void setCoordSetID(long id) {
	    setParameter("ORDER_COORD_SET_ID", Long.valueOf(id));
	   }

	  public long getCoordSetID() throws BadParameterException {
	    return(getParameterAsLong("ORDER_COORD_SET_ID"));
	  }
	  
	  
	  public void setParentHistID(long id) {
		  setParameter("PARENT_HIST_ID", Long.valueOf(id));
	  }
	  
	  public long getParentHistID() throws BadParameterException {
		  return(getParameterAsLong("PARENT_HIST_ID"));
	  }
	  	  
	  
	  public void setRetryNumber(long no) {
		  // The retry number is stored as a boxed Long like the IDs and is read back with
		  // getParameterAsLong.
		  setParameter("WORKSTREAM_RETRY_NUMBER", Long.valueOf(no));
	  }
	  
	  public long getRetryNumber() throws BadParameterException {
		  return(getParameterAsLong("WORKSTREAM_RETRY_NUMBER"));

	  }
	   
	  public void setTasksList(List taskList) {
		  // The raw list is stored as given, and getTasksList returns it through
		  // getParameterAsList under the same WORKSTREAM_POSITION_IDS_LIST key.
		  setParameter("WORKSTREAM_POSITION_IDS_LIST", taskList);
	  }
	  
	  public List getTasksList() throws BadParameterException {
		  return getParameterAsList("WORKSTREAM_POSITION_IDS_LIST");
	  }
	  
}
