/*
 * Read-only request for the statuses of a task, named by its mnemonic and scoped by a cartridge
 * ID, both kept as named parameters.
 */
package com.brivanex.oms.request;

public class GetTaskStatusesRequest extends BaseRequest{
  public GetTaskStatusesRequest(int clientType, String userID){
    super(RequestNameKeys.GET_TASK_STATUSES_REQUEST, userID, clientType);
  }


  public void setTask(String taskMnemonic){
    setParameter("TASK", taskMnemonic);
  }

  public String getTask() throws BadParameterException{
    return(getParameterAsString("TASK"));
  }

  public void setCartridgeID(long id){
    setParameter("CARTRIDGE_ID", Long.valueOf(id));
  }

  public long getCartridgeID() throws BadParameterException{
    return(getParameterAsLong("CARTRIDGE_ID"));
  }

  /**
   * Fixed at true, so no parameter changes the read-only answer.
   */
  @Override
  public boolean isReadOnly() {
      return true;
  }
}
