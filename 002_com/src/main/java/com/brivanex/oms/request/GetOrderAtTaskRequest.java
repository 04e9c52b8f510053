/*
 * Request to fetch one order at a named task, identified by the ORDER_ID and TASK_MNEMONIC
 * parameters.
 */
package com.brivanex.oms.request;

public class GetOrderAtTaskRequest extends BaseRequest{
  
    public GetOrderAtTaskRequest(int clientType, String userID){
        super(RequestNameKeys.GET_ORDER_AT_TASK_REQUEST, userID, clientType);
    }

  public void setOrderID(long id){
    setParameter("ORDER_ID", Long.valueOf(id));
  }

  public long getOrderID() throws BadParameterException{
    return(getParameterAsLong("ORDER_ID"));
  }

  public void setTaskMnemonic(String taskMnemonic){
    setParameter("TASK_MNEMONIC", taskMnemonic);
  }

  public String getTaskMnemonic() throws BadParameterException{
    return(getParameterAsString("TASK_MNEMONIC"));
  }

  /**
   * Always reports read-only, whatever parameters are set.
   */
  @Override
  public boolean isReadOnly() {
      return true;
  }
}
