/*
 * Calls the stored procedure OM_HANDLER_PKG.get_cancelled_order_hist with an order ID and keeps
 * the history ID it returns. The constructor fixes the order ID, and prepareStatement binds it as
 * the input and registers the output slot. retrieveOutputValues then copies that output into
 * orderHistID, which getOrderHistoryID exposes. When a cancelled order is restarted, the resume
 * handler reads this ID after execute and puts it on a CompleteOrderRequest.
 */
package com.brivanex.oms.handler.resumeorder;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class GetCancelledOrderHistoryProxy extends CallableProxy {
  private static String SQL = "begin OM_HANDLER_PKG.get_cancelled_order_hist(?, ?); end;";

  // Input Parameters
  private static final int _ORDER_ID = 1;
  // Output Parameters
  private static final int _ORDER_HIST_ID = 2;

  private long orderID;
  private long orderHistID;
  
  /**
   * Constructor
   * @param orderID
   */
  public GetCancelledOrderHistoryProxy(long orderID) {
    setOrderID(orderID);
  }

  /**
   * @see com.brivanex.oms.dataaccesslayer.CallableProxy#formSQL()
   */
  protected String formSQL() {
    return SQL;
  }

  /**
   * @see com.brivanex.oms.dataaccesslayer.CallableProxy#prepareStatement(java.sql.CallableStatement)
   */
  public void prepareStatement(CallableStatement stmt) throws SQLException {
    stmt.setLong(_ORDER_ID, getOrderID());
    stmt.registerOutParameter(_ORDER_HIST_ID, Types.INTEGER); 
  }

  /**
   * @see com.brivanex.oms.dataaccesslayer.CallableProxy#retrieveOutputValues(java.sql.CallableStatement)
   */
  protected ResultSet retrieveOutputValues(CallableStatement stmt) throws SQLException {
    // Fills orderHistID, which stays 0 until this runs, so getOrderHistoryID is only meaningful
    // after execute.
    orderHistID = stmt.getLong(_ORDER_HIST_ID);

    return null;
  }

  private void setOrderID(long orderID) {
    this.orderID = orderID;
  }

  public long getOrderID() {
    return orderID;
  }
  
  public long getOrderHistoryID() {
    return orderHistID;
  }
  
}
