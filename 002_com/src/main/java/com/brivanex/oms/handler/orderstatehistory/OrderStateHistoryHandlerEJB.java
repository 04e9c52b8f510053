/*
 * Serves an order's state-transition history: process first looks up the order's cartridge ID with
 * GetCartridgeIDProxy, then runs OrderStateHistoryProxy and turns the returned cursor into an
 * OrderStateHistoryResponse. The orderID and cartridgeID fields are set in process and read later
 * by constructResponse, so the response is only right after process has set them. Database
 * failures whose SQL error code is in a known list are rethrown as order-not-found or security
 * exceptions, and other proxy failures pass through unchanged. Each JDBC resource that was opened
 * is closed in a finally block.
 */
package com.brivanex.oms.handler.orderstatehistory;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.util.GetCartridgeIDProxy;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.OrderStateHistoryRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.OrderStateHistoryResponse;
import com.brivanex.oms.response.OrderStateTransaction;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.OMSSecurityException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;

public class OrderStateHistoryHandlerEJB  extends AbstractHandlerEJB {

	
	  /**
	   * Set by process from the request and copied into the response by constructResponse.
	   */
	  private long orderID;  

	  /**
	   * Stays -1 until process stores the value from GetCartridgeIDProxy; constructResponse
	   * resolves the cartridge from it.
	   */
	  long cartridgeID = -1;
	  
	  /**
	   * SQL error codes that convertProxyException turns into OrderNotFoundException.
	   */
	  private static final int[] ORDER_NOT_FOUND_ERRORCODES = new int[]{
          20012,
          20040,
          20006};
	  
	  /**
	   * SQL error codes that convertProxyException turns into OMSSecurityException.
	   */
	  private static final int[] NOT_AUTHORIZED_ERRORCODES = new int[]{
          20022
          };

	  
	  @Override
	  public Response process(Request request) throws OMSException, SQLException, ProxyException{
		  OrderStateHistoryProxy proxy = null;
		  ResultSet rs = null;
		  GetCartridgeIDProxy cartIDbyOrdIDProxy = null;
		  try{
		orderID = ((OrderStateHistoryRequest)request).getOrderID();
		OMSCatalogLogger.logOrderProcessHistory(orderID);
		
		// first get the cartridge ID by its own call
		cartIDbyOrdIDProxy = new GetCartridgeIDProxy(orderID);
	    cartIDbyOrdIDProxy.execute();
	    cartridgeID = cartIDbyOrdIDProxy.getCartridgeID();
		
	    proxy = new OrderStateHistoryProxy(orderID);
	    rs = proxy.execute();
	    Response response = constructResponse(rs);
	    OMSCatalogLogger.logOrderProcessHistorySuccess(orderID);
	    return response;
		  }catch(BadParameterException bpe){
			  throw new ParameterException(bpe.getMessage());
		  }catch(ProxyException proxyEx){
			  // Throws a mapped exception when the cause matches a listed code; only if it returns
			  // normally does the original ProxyException propagate.
			  convertProxyException(proxyEx);
			  throw proxyEx;
		  }finally{
			  if(proxy != null){
				  proxy.close();
			  }
			  if(rs != null){
				  rs.close();
			  }
			  // A close failure on the cartridge proxy is swallowed so it cannot replace the
			  // result or the exception of the try block.
			  if(cartIDbyOrdIDProxy != null){
				  try {
					cartIDbyOrdIDProxy.close();
				} catch (ProxyException e) {
					// we need to swallow the exception
				}
			  }
		  }
	  }
	  
	  /**
	   * Returns normally when the cause is not an SQLException or its code is in neither list,
	   * leaving the caller to rethrow.
	   */
	  private void convertProxyException(ProxyException proxyEx) throws OMSException{
		  Throwable cause = proxyEx.getCause();
		  if(cause instanceof SQLException){
			  SQLException sqlCause = (SQLException)cause;
			  if(isOneOf(sqlCause, ORDER_NOT_FOUND_ERRORCODES)){
				  throw new OrderNotFoundException(sqlCause.getMessage());
			  }
              if(isOneOf(sqlCause, NOT_AUTHORIZED_ERRORCODES)){
                  throw new OMSSecurityException(sqlCause.getMessage());
              }            
		  }
	  }
	  /**
	   * 1-based column positions in the history cursor; they must match the column order of the
	   * stored procedure's result.
	   */
	  private static final int STATE_ID = 1;
	  private static final int STATE_MNEMONIC = 2;
	  private static final int ORD_TXN_START_DATE = 3;
	  private static final int ORD_TXN_COMPLETION_DATE = 4;
	  private static final int AUTHOR = 5;
	  private static final int REASON = 6;
	  
	  /**
	   * Builds one OrderStateTransaction per row, in cursor order, and returns an empty list for
	   * an empty cursor. Each row's completion date is then overwritten with the next row's start
	   * date, so only the last row keeps the completion date read from its own column; for
	   * example, rows starting at 10:00 and 10:05 give the first transition a completion of 10:05.
	   */
	  public static List<OrderStateTransaction> getOrderStateTransactionHistory(ResultSet rs) throws SQLException{
		  ArrayList<OrderStateTransaction> stateTransactionsList = new ArrayList<OrderStateTransaction>();
		  OrderStateTransaction lastTransaction = null;
		  while(rs.next()){
			  OrderStateTransaction transaction = new OrderStateTransaction();
			  transaction.setOrderState(OrderState.Type.valueAsString(rs.getShort(STATE_ID)));
			  
			  Timestamp startTS = rs.getTimestamp(ORD_TXN_START_DATE);
			  Timestamp completionTS = (rs.getTimestamp(ORD_TXN_COMPLETION_DATE));
			  
			  // Timestamps pass through DataBaseFormatFactory.shiftTimestamp before being stored;
			  // a null column leaves the date unset.
			  if (startTS != null) {
				  	Date shiftedStartDate = DataBaseFormatFactory.instance().shiftTimestamp(startTS);
	                Timestamp shiftedStartTS = new Timestamp(shiftedStartDate.getTime());
					transaction.setTransitionStartDate(shiftedStartTS);
			  }           
			  
			  if (completionTS != null) {
				 	Date shiftedCompletionDate = DataBaseFormatFactory.instance().shiftTimestamp(completionTS);
	                Timestamp shifterCompletionTS = new Timestamp(shiftedCompletionDate.getTime());
	                transaction.setTransitionCompletedDate(shifterCompletionTS);
			  }
			 
			  
			  if(lastTransaction != null){
				  lastTransaction.setTransitionCompletedDate(transaction.getTransitionStartDate());
			  }
			  transaction.setUser(rs.getString(AUTHOR));
			  transaction.setReason(rs.getString(REASON));
			  stateTransactionsList.add(transaction);
			  lastTransaction = transaction;
		  }
		  return stateTransactionsList;
	  }
	  
	  /**
	   * Reads the cursor to its end through getOrderStateTransactionHistory before filling in the
	   * order and cartridge.
	   */
	  private OrderStateHistoryResponse constructResponse(ResultSet rs) throws SQLException{
		  OrderStateHistoryResponse response = new OrderStateHistoryResponse();
		  List<OrderStateTransaction> stateTransactionsList = getOrderStateTransactionHistory(rs);
		  response.setStateTransactionList(stateTransactionsList);
		  response.setOrderID(orderID);
		  response.setCartridge(getMetaData().getCartridge(cartridgeID));
		  return response;
	  }
	  

}
