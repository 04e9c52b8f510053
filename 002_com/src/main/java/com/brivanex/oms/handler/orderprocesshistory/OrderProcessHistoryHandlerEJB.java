/*
 * Answers an order process history request by looking up the order's cartridge, running the
 * history query through OrderProcessHistoryProxy, checking the domain ids and turning the history
 * cursor into an OrderProcessHistoryResponse. process sets the orderID and cartridgeID fields that
 * constructResponse later reads, so constructResponse only gives correct results when called from
 * process after both lookups. Proxy failures pass through convertProxyException, which maps known
 * SQL error codes to OrderNotFoundException or OMSSecurityException. All cursors and proxies
 * opened in process are closed in its finally block.
 */
package com.brivanex.oms.handler.orderprocesshistory;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.util.GetCartridgeIDProxy;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.OrderProcessHistoryRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.OrderProcessHistoryResponse;
import com.brivanex.oms.response.OrderSummary;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.response.TaskTransition;
import com.brivanex.oms.security.OMSSecurityException;
import com.brivanex.oms.util.DateUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

import org.apache.xmlbeans.GDuration;

public class OrderProcessHistoryHandlerEJB extends AbstractHandlerEJB
{
    /**
     * Order id of the request being handled; set in process and copied into the response by
     * constructResponse.
     */
    private long orderID;

    /**
     * Stays -1 until process runs the cartridge lookup; constructResponse uses it to attach the
     * cartridge to the response.
     */
    long cartridgeID = -1;


    /**
     * SQL error codes that convertProxyException turns into OrderNotFoundException.
     */
    private static final int [] ORDER_NOT_FOUND_ERRORCODES = {20012, 20040, 20006};

    /**
     * SQL error codes that convertProxyException turns into OMSSecurityException.
     */
    private static final int [] NOT_AUTHORIZED_ERRORCODES = {20022};

    /**
     * The request must be an OrderProcessHistoryRequest, because it is cast without a check. A
     * BadParameterException is rethrown as ParameterException. A ProxyException is first offered
     * to convertProxyException and is rethrown unchanged if no mapped exception was thrown.
     */
    public Response process(Request request) throws OMSException, SQLException, ProxyException
    {

        MetaData metaData = getMetaData();
        metaData.getMasterOrderTemplate();

        OrderProcessHistoryProxy proxy = null;
        ResultSet rs = null;
        GetCartridgeIDProxy cartIDbyOrdIDProxy = null;

        try
        {
            orderID = ((OrderProcessHistoryRequest)request).getOrderID();
            long reqDomainId = ((OrderProcessHistoryRequest)request).getRequestedDomainId();
            OMSCatalogLogger.logOrderProcessHistory(orderID);

            // The cartridge lookup runs first so that cartridgeID is set before constructResponse
            // reads it.
            cartIDbyOrdIDProxy = new GetCartridgeIDProxy(orderID);
            cartIDbyOrdIDProxy.execute();
            cartridgeID = cartIDbyOrdIDProxy.getCartridgeID();

            proxy = new OrderProcessHistoryProxy(orderID);
            // execute returns the history cursor and also fills the header values that the getters
            // below return, so those getters must come after it.
            rs = proxy.execute();
            Timestamp completionDate = proxy.getCompletionDate();
            String referenceNumber = proxy.getReferenceNumber();
            Long domainId = proxy.getDomainId();

            if(reqDomainId > 0 || domainId > 0)
                throw new OMSException("This order [" + orderID + "] could not be found for process history processing");

            if(reqDomainId != domainId)
                throw new OMSException("This requested domain id ["+reqDomainId+"] does not match with the actual domain id ["+ domainId +"]");

            // The cursor stays open until the finally block, so constructResponse must read every
            // row before it returns.
            Response response = constructResponse(rs, completionDate, referenceNumber, proxy.getExpectedStartDate(), proxy.getExpectedDuration(), proxy.getRequestedDeliveryDate());
            OMSCatalogLogger.logOrderProcessHistorySuccess(orderID);
            return response;
        }
        catch(BadParameterException bpe)
        {
            throw new ParameterException(bpe.getMessage());
        }
        catch(ProxyException proxyEx)
        {
            convertProxyException(proxyEx);
            throw proxyEx;
        }
        finally
        {
            if(proxy != null)
                proxy.close();
            if(rs != null)
                rs.close();
            // A ProxyException from closing the cartridge proxy is dropped, so it cannot replace
            // the result or the exception of the try block.
            if(cartIDbyOrdIDProxy != null){
	        	try{
	        		cartIDbyOrdIDProxy.close();
	        	}catch (ProxyException ex){
	        	    // ignore here
	        	}
	        }
        }
    }

    /**
     * Only a SQLException cause is checked, and the not-found codes are tested before the
     * authorization codes. If nothing matches, the method returns normally and the caller rethrows
     * the original exception.
     */
    private void convertProxyException(
        ProxyException     proxyEx) throws OMSException
    {
        Throwable cause = proxyEx.getCause();
        if(cause instanceof SQLException)
        {
            SQLException sqlCause = (SQLException)cause;
            if(isOneOf(sqlCause, ORDER_NOT_FOUND_ERRORCODES))
                throw new OrderNotFoundException(sqlCause.getMessage());
            if(isOneOf(sqlCause, NOT_AUTHORIZED_ERRORCODES))
                throw new OMSSecurityException(sqlCause.getMessage());
        }
    }

    /**
     * 1-based column positions in the history cursor; they must follow the column order of the
     * rows that the history procedure returns.
     */
    private static final int HIST_SEQ_ID       = 1;
    private static final int HIST_ORDER_STATE_ID = 2;
    private static final int HIST_ORDER_STATUS_ID = 3;
    private static final int TIMESTAMP_IN      = 4;
    private static final int TIMESTAMP_OUT      = 5;
    private static final int USERNAME          = 6;
    private static final int HIST_SEQ_ID_FROM  = 7;
    private static final int TASK_ID           = 8;
    private static final int TASK_TYPE         = 9;
    private static final int TRANS_TYPE        = 10;
    private static final int COMPLETION_DATE_EXPECTED = 11;
    private static final int PARENT_HIST_SEQ_ID = 12;
    private static final int NODE_INDEX        = 13;
    private static final int NODE_ID           = 14;
    private static final int NODE_TYPE         = 15;
    private static final int HIST_PROCESS_ID   = 16;
    private static final int BUSINESS_TIME     = 17;
    private static final int VALUE             = 18;
    private static final int EXECUTION_MODE    = 19;
    private static final int SHOW_IN_PROCESS_HISTORY = 20;
    private static final int CONTEXT_ID = 21;
    private static final int BASE_HIST_ID = 22;
    private static final int COMPONENT_NODE_INDEX = 23;

    /**
     * Reads the cursor once and builds one TaskTransition per row, keeping the first row's start
     * as the process start and the latest valid expected completion date. After the loop it fills
     * the order summary from these values and from the header dates, which are shifted with
     * shiftTimestamp. If there are no rows, processStartDate stays null.
     */
    private OrderProcessHistoryResponse constructResponse(
        ResultSet              rs,
        Timestamp              processCompletionTimestamp,
        String                 referenceNumber,
        Timestamp              expectedStartDate,
        GDuration                expectedDuration,
        Timestamp              requestedDeliveryDate)
        throws SQLException
    {
        MetaData metaData = getMetaData();

        OrderProcessHistoryResponse response = new OrderProcessHistoryResponse();
        OrderSummary orderSummary = new OrderSummary();

        ArrayList taskTransitionsList = new ArrayList();
        TaskTransition transition;

        long durationSum = 0;
        Date processExpectedCompletionDate = null;
        Date processStartDate = null;
        boolean isFirstRow = true;
        // Now is read once, so every open task and the order summary are measured against the same
        // instant.
        Timestamp currentDate = new Timestamp( (new Date()).getTime() );

        Date processCompletionDate = getDBFormatFactory().shiftTimestamp(processCompletionTimestamp);
        Date expectedOrderStartDate = getDBFormatFactory().shiftTimestamp(expectedStartDate);
        Date requestedOrderDeliveryDate = getDBFormatFactory().shiftTimestamp(requestedDeliveryDate);    
        
        getDBFormatFactory();

        while(rs.next())
        {
            transition = new TaskTransition();

            transition.setTask(metaData.getTask(rs.getLong(TASK_ID), rs.getString(TASK_TYPE)));
            transition.setState(metaData.getState(rs.getLong(HIST_ORDER_STATE_ID)));
            
            // set task execution mode
            transition.setTaskExecutionMode(TaskExecutionMode.Type.valueOfDb(rs.getString(EXECUTION_MODE)));
            transition.setContextID(rs.getLong(CONTEXT_ID));
            transition.setBaseHistID(rs.getLong(BASE_HIST_ID));
            
            transition.setStatus(metaData.getStatus(rs.getLong(HIST_ORDER_STATUS_ID)));
            Timestamp startDate = rs.getTimestamp(TIMESTAMP_IN);
            transition.setStartDate(startDate);
            transition.setServerTimeAdjustment(getMetaData().getSrvDBTimeDiff());

            // The process start is taken from the first row, so it depends on the order in which
            // the cursor returns its rows.
            if(isFirstRow)
            {
                processStartDate = startDate;
                isFirstRow = false;
            }

            Timestamp completeDate = rs.getTimestamp(TIMESTAMP_OUT);
            long timeAdjustment = 0;

            // A task counts as open when its end is missing, lies after now or fails
            // isValidOMSDate. Its duration then runs up to now, less the server/database time
            // difference.
            if(completeDate == null || completeDate.after(currentDate) || !DateUtil.isValidOMSDate(completeDate))
            {
                // task is not completed
                completeDate = currentDate;
                timeAdjustment = transition.getServerTimeAdjustment();

                // A COMPLETED task without a valid end is closed at its start date, so its diff is
                // 0.
                if(transition.getStateID().getID() == State.COMPLETED)
                {
                    // a task in state 4 counts as completed at its start date
                    transition.setCompleteDate(startDate);
                    completeDate = startDate;
                    timeAdjustment = 0;
                }
                else
                {
                    transition.setCompleteDate(null);
                }


            }
            else
            {
                transition.setCompleteDate(completeDate);
            }

            // Milliseconds from start to end. For example, a start of 10:00:00 and an end of
            // 10:05:30 give 330000, which is stored as 330 seconds. A negative result, such as
            // from the time adjustment, is clamped to 0.
            long diff = diffTime(completeDate, startDate) - timeAdjustment;

            if(diff < 0)
                diff = 0;

            // BUSINESS_TIME is in days, so 0.5 becomes 0.5 * 24 * 3600 = 43200 seconds. When the
            // column is SQL NULL, the wall-clock diff is used instead and hasScheduledTime is
            // false.
            double businessTime = rs.getDouble(BUSINESS_TIME);
            
            if (!rs.wasNull())
            {
                transition.setActualDuration((long)(businessTime * 24.0 * 3600.0));
                transition.setHasScheduledTime(true);
            }
            else
            {
            	transition.setActualDuration(diff / 1000);
        	transition.setHasScheduledTime(false);
            }
            
            // The system-time duration always uses the wall-clock diff, even when a business time
            // was present.
            transition.setActualDurationInSystemTime(diff / 1000);

            // Invalid expected dates are treated as null. The summary keeps the latest non-null
            // expected date across all rows.
            Timestamp expectedDate = rs.getTimestamp(COMPLETION_DATE_EXPECTED);
            if(expectedDate != null && !DateUtil.isValidOMSDate(expectedDate))
                expectedDate = null;

            transition.setExpectedCompletionDate(expectedDate);
            if(processExpectedCompletionDate == null)
                processExpectedCompletionDate = expectedDate;
            else if(expectedDate != null)
            {
                if(processExpectedCompletionDate.before(expectedDate))
                    processExpectedCompletionDate = expectedDate;
            }

            transition.setOrderHistID( rs.getLong(HIST_SEQ_ID) );
            transition.setFromOrderHistID( rs.getLong(HIST_SEQ_ID_FROM) );
            
            // getLong returns 0 for SQL NULL, so wasNull is used to store -1 for a missing parent
            // or node index.
            long id = rs.getLong(PARENT_HIST_SEQ_ID);
            if(rs.wasNull())
                id = -1;
            transition.setParentOrderHistID(id);

            id  = rs.getLong(NODE_INDEX);
            if(rs.wasNull())
                id = -1;
            transition.setDataNodeIndex(id);

            transition.setUser( rs.getString(USERNAME) );

            // RECEIVED tasks get the workgroups that may be assigned for their task and mode.
            // Every other state gets the workgroups associated with the task, the mode and the
            // row's user.
            if (transition.getStateID().getID() == State.RECEIVED)
            {
                transition.setWorkgroups(metaData.getAssignableWorkGroups(transition.getTask(), transition.getTaskExecutionMode()));
            }
            else
            {
                transition.setWorkgroups(metaData.getAssociatedWorkGroups(transition.getTask(), 
                		transition.getTaskExecutionMode(), transition.getUser()));
            }

            if(rs.getString(SHOW_IN_PROCESS_HISTORY).equalsIgnoreCase("Y"))
                transition.setShowInSummary(true);
            else
                transition.setShowInSummary(false);

            transition.setTransitionType(rs.getString(TRANS_TYPE));
            // A mnemonic path is set only when NODE_ID and NODE_TYPE are both non-null and the
            // master order template has a matching node.
            id = rs.getLong(NODE_ID);
            if(rs.wasNull())
            {
                transition.setDataNodeMnemonic(null);
            }
            else
            {
                String type = rs.getString(NODE_TYPE);
                if(type == null)
                    transition.setDataNodeMnemonic(null);
                else
                    transition.setDataNodeMnemonic(getNodePath(id, type));
            }
            transition.setDataNodeValue( rs.getString(VALUE) );

            transition.setProcess( metaData.getProcess( rs.getLong(HIST_PROCESS_ID) ));
            
            transition.setComponentNodeIndex(rs.getLong(COMPONENT_NODE_INDEX));

            taskTransitionsList.add(transition);
        }


        // Uses the same open test as the tasks. An open process runs from the first row's start to
        // now, less the time difference, with a floor of 0. A completed process runs to its
        // completion date: for example, 09:00 to 11:30 is 9000000 ms, stored as 9000 seconds.
        if(processCompletionDate == null || processCompletionDate.after(currentDate) || !DateUtil.isValidOMSDate(processCompletionDate))
        {
            // process is not completed
            orderSummary.setCompletionDate(null);
            durationSum = diffTime(currentDate, processStartDate);
            durationSum -= getMetaData().getSrvDBTimeDiff();

            if(durationSum < 0)
                durationSum = 0;
        }
        else
        {
            orderSummary.setCompletionDate(processCompletionDate);
            durationSum = diffTime(processCompletionDate, processStartDate);
        }
        orderSummary.setStartDate(processStartDate);
        orderSummary.setActualDuration(durationSum / 1000);
        orderSummary.setExpectedCompletionDate(processExpectedCompletionDate);
        orderSummary.setExpectedStartDate(expectedOrderStartDate);
        orderSummary.setExpectedDuration(expectedDuration);
        orderSummary.setRequestedDeliveryDate(requestedOrderDeliveryDate);
        
        

        // orderID and cartridgeID come from the fields that process set before calling this
        // method.
        response.setOrderID(orderID);
        response.setOrderSummary(orderSummary);
        response.setTaskTransitionList(taskTransitionsList);
        response.setReferenceNumber(referenceNumber);
        response.setCartridge(metaData.getCartridge(cartridgeID));

        return response;
    }

    /**
     * Returns null when the master order template has no node for this id and type.
     */
    private String getNodePath(long nodeId, String nodeType)
    {
        MasterOrderTemplateNode node = getMetaData().getMasterOrderTemplate().findMasterOrderTemplateNode(nodeId, nodeType);
        
        if(node == null)
            return null;

        return node.getMnemonicPath().toString();
        
    }

    /**
     * Milliseconds of dt1 minus dt2; the result is positive when dt1 is later, and both dates must
     * be non-null.
     */
    private long diffTime(Date dt1, Date dt2)
    {
        return (dt1.getTime() - dt2.getTime());
    }
}
