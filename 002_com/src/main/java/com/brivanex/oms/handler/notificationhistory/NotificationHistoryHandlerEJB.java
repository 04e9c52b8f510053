/*
 * Answers a notification history request by running a stored-procedure proxy with an order ID and
 * a notification ID, then turning the returned cursor rows into a history table. A cartridge ID is
 * found first from the order through a lookup proxy; a notification ID, when given, replaces it
 * with its definition's cartridge. The orderID field is shared between process and
 * constructResponse, which uses it in its not-found message. A failed proxy call whose SQL error
 * code marks a missing order is rethrown as an order-not-found error. The result set and both
 * proxies are closed in the finally block.
 */
package com.brivanex.oms.handler.notificationhistory;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.NotificationNotFoundException;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.util.GetCartridgeIDProxy;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.lists.NotificationHistoryRow;
import com.brivanex.oms.model.lists.NotificationHistoryTable;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.NotificationHistoryRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.NotificationHistoryResponse;
import com.brivanex.oms.response.Response;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import oracle.communications.ordermanagement.model.notification.NotificationDefinition;

/**
 * Order manager handler for querying and getting notification history information for an order.
 * 
 */
public class NotificationHistoryHandlerEJB extends AbstractHandlerEJB
{
    /**
     * Starts at -1 and is set only when the request carries ORDER_ID; constructResponse reads it
     * for its error text.
     */
    private long orderID = -1;

    /**
     * Process a notification history request.
     * 
     * @param request
     *            notification history request.
     * @return <CODE>NotificationHistoryResponse</CODE> containing the notification history rows
     *         for the given order id or notification id.
     * @throws OMSException
     *             if information cannot be retrieved.
     * @throws SQLException
     *             in case of DB access problems
     * @throws ProxyException
     *             in case of problems with procedure call
     */
    public Response process(Request request) throws OMSException, SQLException, ProxyException,
			ParameterException
    {
        NotificationHistoryProxy proxy=null;
        ResultSet rs=null;
        long cartridgeID=-1;
        GetCartridgeIDProxy cartIDbyOrdIDProxy=null;
        try
        {
            NotificationHistoryRequest req = (NotificationHistoryRequest)request;
            if(req.hasParameter("ORDER_ID")){
	            orderID = req.getOrderID();
	            // An order ID of -1 means no order, so no cartridge lookup runs and cartridgeID
	            // stays -1.
	            if(orderID !=-1){
	            cartIDbyOrdIDProxy=new GetCartridgeIDProxy(orderID);
	            cartIDbyOrdIDProxy.execute();
	            cartridgeID=cartIDbyOrdIDProxy.getCartridgeID();
	            }
            }
	    long notifID = -1;
	    if(req.hasParameter("NOTIFICATION_ID")){
	            notifID = req.getNotificationID();
	    // When both IDs are present, the notification definition's cartridge overrides the one
	    // found through the order.
	    if(notifID!=-1)
            cartridgeID=getMetaData().getNotificationDefinition(notifID).getCartridgeID();
	    }
	    
	    boolean isNotifAcks = false;	    
            // A malformed acknowledgement flag counts as false instead of failing the whole
            // request.
            try
	    {
		isNotifAcks = req.isNotificationBasedAcknowledgemets();
	    }
	    catch (BadParameterException bpex)
	    {
		isNotifAcks = false;
	    }

	    // -2 as order id requests notification based acknowledgements
	    if(orderID==-1 && isNotifAcks){
		// For example, orderID -1 with the flag set gives proxy(-2, notifID); otherwise orderID
		// passes through unchanged, -1 included.
		proxy = new NotificationHistoryProxy(-2,notifID);    
	    }else{
		proxy = new NotificationHistoryProxy(orderID, notifID);
	    } 
	    rs = proxy.execute();
            NotificationHistoryResponse response = constructResponse(rs);
            response.setReference(proxy.getReference());
            response.setOrderID(orderID);
            response.setNotificationID(notifID);
            
    	    // Uses whichever cartridge ID the steps above settled on, which is -1 when neither ID
    	    // was supplied.
    	    response.setCartridge(getMetaData().getCartridge(cartridgeID));
    	    return response;

	}
	catch(BadParameterException e) {
		throw new ParameterException(e.getMessage()); 
	}
	catch (ProxyException proxyEx) {
	    // Throws for the order-not-found error code; for any other cause it returns, and the
	    // original exception is rethrown.
	    convertProxyException(proxyEx);
	    throw proxyEx;
	}
    finally
	{
	// Close failures are ignored so they neither hide the returned response nor replace the
	// exception already in flight.
	if(rs!=null)try{rs.close();}
	catch (SQLException e){}
	if(proxy !=null) proxy.close();   
	if(cartIDbyOrdIDProxy!=null) try{cartIDbyOrdIDProxy.close();}
        catch (ProxyException e){}
	}
    }

    private static final int[] ORDER_NOT_FOUND_ERRORCODES = { 20012 };

    /**
     * These are 1-based column indexes into the cursor rows, not the argument order of
     * NotificationHistoryRow.
     */
    private static final int 
	NOTIF_ID=1,
	NOTIF_HIST_ID=2,
	ACTION=3,
	TIMESTAMP=4, 
	AUTHOR=5, 
	MESSAGE=6;

    private void convertProxyException(ProxyException proxyEx) throws OMSException
    {
	Throwable cause = proxyEx.getCause();

	if (cause instanceof SQLException)
	{
	    SQLException sqlCause = (SQLException) cause;

	    if (isOneOf(sqlCause, ORDER_NOT_FOUND_ERRORCODES))
		throw new OrderNotFoundException(sqlCause.getMessage());
	}

    }

    private NotificationHistoryResponse constructResponse(ResultSet rs) throws OMSException,
			SQLException
    {
        MetaData metaData = getMetaData();
	NotificationHistoryResponse response = new NotificationHistoryResponse();
        NotificationHistoryTable notifHistTbl = new NotificationHistoryTable();
        // An empty cursor is an error rather than an empty table; this call consumes the first
        // row, so the do-while handles it before calling next again.
        if(!rs.next()) throw new NotificationNotFoundException("No notifications found for order "+ orderID);
        long currentNotifID;
        long currentNotifHistID;
        String description;
        NotificationDefinition notifdef;
        String message;
        NotificationHistoryRow notifHistRow;
        Timestamp timestamp;
        String author;
        String action;
        
	do
	{
            currentNotifID = rs.getLong(NOTIF_ID);
	    currentNotifHistID = rs.getLong(NOTIF_HIST_ID);
	    timestamp = rs.getTimestamp(TIMESTAMP);
            author = rs.getString(AUTHOR);
            action = rs.getString(ACTION);
            
            // The description comes from the metadata for each row's notification ID, not from the
            // cursor.
            notifdef = metaData.getNotificationDefinition(currentNotifID);
            description = notifdef.getDescription();
            message = rs.getString(MESSAGE);
            notifHistRow = new NotificationHistoryRow(timestamp,
						      author,
						      action,
						      description,
						      message);
            notifHistRow.setNotificationID(currentNotifID);
            notifHistRow.setNotificationHistID(currentNotifHistID);
	    notifHistTbl.addRow(notifHistRow);

	}
	while (rs.next());

	response.setNotificationHistoryTable(notifHistTbl);
	return response;

    }

}
