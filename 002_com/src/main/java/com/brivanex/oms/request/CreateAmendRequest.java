/*
 * Request to create an amendment for one order, identified only by the ORDER_ID parameter, which
 * the getter reads back as a long.
 */
package com.brivanex.oms.request;

public class CreateAmendRequest extends BaseRequest{
	
 public CreateAmendRequest(int clientType, String userID) {
  super(RequestNameKeys.CREATE_AMEND_ORDER_REQUEST, userID, clientType);
 }
 
 public void setOrderID(long id) {
  setParameter("ORDER_ID", Long.valueOf(id));
 }

 public long getOrderID() throws BadParameterException {
  return(getParameterAsLong("ORDER_ID"));
 }
}
