package com.brivanex.oms.request;

import com.brivanex.oms.model.order.Remark;

import java.util.Collection;

/**
 * Request to create an order. Mandatory data is not added unless setAddMandatory(true) is called
 * after construction.
 */
public class CreateOrderRequest extends BaseRequest {
  

  public CreateOrderRequest(int clientType, String userID ){
    super(RequestNameKeys.CREATE_ORDER_REQUEST, userID, clientType);
    // Sets the default here so that getAddMandatory never fails on a new request.
    setAddMandatory(false);
  }
 
  public CreateOrderRequest(int clientType, String userID, 
                            String orderSource, String orderType, String referenceNumber ){
    // Reuses the short constructor so the mandatory default is applied before the identifying
    // fields.
    this(clientType, userID);
    setOrderSource(orderSource);
    setOrderType(orderType);
    setReference(referenceNumber);
  } 
  
  public void setOrderSource(String orderSource){
    setParameter("ORDER_SOURCE", orderSource);
  }

  public String getOrderSource() throws BadParameterException{
    return(getParameterAsString("ORDER_SOURCE"));
  }  

  public void setOrderType(String orderType){
    setParameter("ORDER_TYPE", orderType);
  }

  public String getOrderType() throws BadParameterException{
    return(getParameterAsString("ORDER_TYPE"));
  }

  /**
   * The view key is mixed case, unlike the other keys, and must be matched exactly.
   */
  public boolean hasView(){
    return(hasParameter("View"));
  }

  public void setView(String view){
    setParameter("View", view);
  }

  public String getView() throws BadParameterException{
    return(getParameterAsString("View"));
  }  

  public void setReference(String reference){
    setParameter("REFERENCE", reference);
  }

  public String getReference() throws BadParameterException{
    return(getParameterAsString("REFERENCE"));
  }

  public boolean hasReference(){
    return(hasParameter("REFERENCE"));
  }

  public void setOrderData(NodeChangeData orderData){
    setParameter("ORDER_DATA", orderData);
  }

  /**
   * Checks the type instead of casting, so a wrong type gives BadParameterException rather than
   * ClassCastException.
   */
  public NodeChangeData getOrderData() throws BadParameterException{
    // If no order data was stored, o may be null and the getClass call below fails, so callers
    // should check hasOrderData first.
    Object o = getParameter("ORDER_DATA");
    if(NodeChangeData.class.isAssignableFrom( o.getClass())){
      return((NodeChangeData)o);
    }else{
      throw new BadParameterException("Parameter: ORDER_DATA is not of type: NodeChangeData");
    }
  }

  public boolean hasOrderData(){
    return(hasParameter("ORDER_DATA"));
  }

  public void setAddMandatory(boolean addMandatory){
    setParameter("ADDMANDATORY", addMandatory);
  }

  public boolean getAddMandatory() throws BadParameterException{
    return(getParameterAsBoolean("ADDMANDATORY"));
  }
  
  public void setCartridgeID(long id) {
    setParameter("CARTRIDGE_ID", Long.valueOf(id));
  }

  /**
   * Stores the Long as given, so a null id is stored unchanged rather than boxed from a long.
   */
  public void setCartridgeID(Long id) {
      setParameter("CARTRIDGE_ID", (id));
    }
  
  public long getCartridgeID() throws BadParameterException {
    return (getParameterAsLong("CARTRIDGE_ID"));
  }
  
  /**
   * Set the priority of the order
   * @param priority, short
   */    
  public void setPriority( short priority ) {
    setParameter("PRIORITY", priority);
  }	

  /**
   * Set the priority of the order
   * @param priority, short
   */    
  public void setPriority( Short priority ) {
    setParameter("PRIORITY", priority);
  }	  

  /**
   * Get the priority of the order
   */    
  public short getPriority( ) throws BadParameterException {
    return( getParameterAsShort("PRIORITY"));
  }	  	

  /**
   * check if priority exists
   * @return boolean, true if priority is set
   */    
  public boolean hasPriority() {
    return hasParameter("PRIORITY");
  }	    	  

  /**
   * If true the new order is started
   * @param startOrder, boolean
   */
  public void setStartOrder( boolean startOrder) {
    setParameter("START_ORDER", startOrder);
  }

  /**
   * Returns if the new order should be started
   * @return boolean
   * @throws BadParameterException
   */
  public boolean getStartOrder() throws BadParameterException {
    return getParameterAsBoolean("START_ORDER");
  }

  /**
   * check if the request has start order parameter
   * @return boolean
   */
  public boolean hasStartOrder() {
    return hasParameter("START_ORDER");
  }	   
  
  /**
   * Set remarks collection on create order request
   * 
   * @param remarks
   */
  public void setRemarks(Collection<Remark> remarks) {
	  setParameter("REMARK", remarks);
  }
  
  /**
   * Returns true if request has remarks
   */
  public boolean hasRemarks() {
	  return(hasParameter("REMARK"));
  }  

  
  /**
   * Returns remarks collection on create order request
   * 
   * @throws BadParameterException
   */
  @SuppressWarnings("unchecked")
  public Collection<Remark> getRemarks() throws BadParameterException {
	  return getParameterAsCollection("REMARK");
  }
}
