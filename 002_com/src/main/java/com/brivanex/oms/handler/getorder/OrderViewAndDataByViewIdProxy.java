/*
 * Holds the order view id, history id and base history id for loading an order by view id. A
 * history id of -1 selects current, unversioned data. Any other value marks the data as versioned
 * and produces a contemporary perspective built from the base history id, not from the history id
 * itself.
 */
package com.brivanex.oms.handler.getorder;

import com.brivanex.oms.model.order.DataPerspective;

public abstract class OrderViewAndDataByViewIdProxy extends OrderViewAndDataProxy {
  private long orderViewID;
  private long orderHistID;
  private long baseHistID;

  public OrderViewAndDataByViewIdProxy(long orderID, long orderViewID, long orderHistID, String userName) {
    super(orderID, userName);
    setOrderViewID(orderViewID);
    setOrderHistID(orderHistID);
  }
  
  protected void  setOrderViewID(long orderViewID) {
    this.orderViewID = orderViewID;
  }
  
  public long getOrderViewID() {
    return orderViewID;
  }
  
  @Override
  public boolean isOrderDataVersioned(){
    return this.orderHistID != -1;    
  }
  
  @Override
  public DataPerspective getDataPerspective() {
    // Example: history id -1 gives current(); history id 7 with base history id 3 gives
    // contemporary(3).
    return getOrderHistID() == -1 ? DataPerspective.current() : DataPerspective.contemporary(new Long(getBaseHistID()));
  }

  public void setOrderHistID(long orderHistID) {
    this.orderHistID = orderHistID;
  }

  public long getOrderHistID() {
    return orderHistID;
  }

  public void setBaseHistID(long baseHistID) {
    this.baseHistID = baseHistID;
  }

  public long getBaseHistID() {
    return baseHistID;
  }
}
