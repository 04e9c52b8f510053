/*
 * Serves a request to get an order as seen at a named task. process first reads the order id, task
 * mnemonic and requested domain id into instance fields with getRequestParameters. It then finds
 * the order's cartridge so the task mnemonic can be resolved in the metadata. It loads the order
 * through OrderViewAndData.getOrderByTaskId in a format chosen by client type, and copies the
 * order's fields, remarks and any compensated task into a GetOrderResponse. A ProxyException whose
 * cause is an SQLException is translated by error code through convertProxyException, and a
 * BadParameterException becomes a ParameterException.
 */
package com.brivanex.oms.handler.getorderattask;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.DomainIdOrderIdMismatchException;
import com.brivanex.oms.handler.InvalidTaskMnemonicException;
import com.brivanex.oms.handler.OrderAccessHandler;
import com.brivanex.oms.handler.OrderExclusionException;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.OrderTemplateNotFoundException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.UnableToAcceptOrderException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.util.GetCartridgeIDProxy;
import com.brivanex.oms.handler.viewremark.ViewRemarkHelper;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.order.CompensatedTask;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.GetOrderAtTaskRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.GetOrderResponse;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.OMSSecurityException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetOrderAtTaskHandlerEJB extends OrderAccessHandler
{   
    private static final Log log = LogFactory.getLog(GetOrderAtTaskHandlerEJB.class);
    
    /**
     * Per-request values overwritten on each process call; orderID, taskMnemonic and
     * requestedDomainId come from getRequestParameters.
     */
    private long orderID;
    private String taskMnemonic;
    /**
     * Fixed at -1; in this class it is only used as the value in the success log entry.
     */
    private final long orderHistID = -1;
    private String userName;
    //  Error codes.
    private static final int[] ORDER_NOT_FOUND_ERRORCODES =  { 20012, 20006 };
    private static final int[] UNABLE_TO_ACCEPT_ORDER_ERRORCODES =  { 20023 };
    private static final int[] VIEW_NOT_FOUND_ERRORCODES =  { 20020, 20040, 20097 };
    private static final int[] NOT_AUTHORIZED_ERRORCODES =  { 20022, 20098 };

    // Holds requested domain id.
    private long requestedDomainId = 0;

    public GetOrderAtTaskHandlerEJB()
    {}

    /**
     * getOrder processor of request.
     */
    @Override
    public Response process(Request request) throws OMSException, SQLException, ProxyException
    {
        MetaData metaData = getMetaData();
        // Taken before the try block, so userName is set even when reading the parameters fails.
        userName = getUserInfo().getName();
        
        try
        {
            GetOrderResponse getOrderRes = new GetOrderResponse();
            // Must run before the cartridge lookup, because it sets the orderID that the proxy
            // uses.
            getRequestParameters(request);

            // The cartridge id is needed because metaData.getTask resolves the mnemonic within a
            // cartridge.
            GetCartridgeIDProxy cartIDbyOrdIDProxy = new GetCartridgeIDProxy(orderID);
            cartIDbyOrdIDProxy.execute();
            long cartridgeID = cartIDbyOrdIDProxy.getCartridgeID();

            Task task = metaData.getTask(this.taskMnemonic, cartridgeID);
            // An unknown mnemonic for this cartridge stops the request before any order data is
            // read.
            if (task == null)
            {
                throw new InvalidTaskMnemonicException( "Invalid task mnemonic: " + this.taskMnemonic );
            }

            // Output format depends on the client type
            int format;
            // XML clients get XML order data; every other client type gets the data-instance
            // format.
            if (request.isClientType(Request.XML_CLIENT))
            {
                format = OrderCacheManager.XML_ORDER_DATA_FORMAT;
            }
            else
            {
            	format = OrderCacheManager.DATAINSTANCE_ORDER_DATA_FORMAT;           	
            }
            
            Order order = null;
            try
            {
            	order = OrderViewAndData.getOrderByTaskId(format,metaData,orderID,task,userName,requestedDomainId);
            }
            catch(OMSException ome)
            {
            	// An exclusion or a domain/order mismatch reaches the caller as
            	// OrderNotFoundException with the same message; any other OMSException is rethrown
            	// unchanged.
            	if(ome instanceof OrderExclusionException || ome instanceof DomainIdOrderIdMismatchException) {
            		throw new OrderNotFoundException(ome.getLocalizedMessage());
            	} else{
            		throw ome;
            	}
            }
            getOrderRes.setOrderDataAndTemplate(order);
            getOrderRes.setOrderID(order.getOrderId());
            getOrderRes.setReference(order.getReference());
            getOrderRes.setCartridge(order.getOrderViewTemplate().getCartridge());
            getOrderRes.setOrderSource(order.getOrderViewTemplate().getOrderSource());
            getOrderRes.setOrderType(order.getOrderViewTemplate().getOrderType());
            getOrderRes.setOrderHistID(order.getOrderHistId());
            getOrderRes.setTask(task.getMnemonic());
            getOrderRes.setState( order.getState() );
            getOrderRes.setCurrentOrderState(order.getCurrentOrderState());
            getOrderRes.setTargetOrderState(order.getTargetOrderState());
            getOrderRes.setPriority(order.getPriority());
            // The accepted user name is copied only when it is non-null and not blank after
            // trimming, so "   " leaves it unset.
            if (order.getAcceptedUserName() != null && !order.getAcceptedUserName().trim().equals(""))
            {
                getOrderRes.setAcceptedUserName(order.getAcceptedUserName());
            }
            if (order.getProcessStatus() != null)
            {
                getOrderRes.setProcessStatus(order.getProcessStatus());
            }
            if(order.hasExpectedOrderCompletionDate()) {
            	Date expectedOrderCompletionDateServerTime = order.getExpectedOrderCompletionDate();
            	getOrderRes.setExpectedOrderCompletionDate(expectedOrderCompletionDateServerTime);
            }

            // With one or more remarks, only XML clients get the list filled through
            // ViewRemarkHelper; other client types get an empty ArrayList.
            if (order.getRemarkCount() > 0)
            {
                ArrayList remarkList = new ArrayList();
                
                if (request.isClientType(Request.XML_CLIENT))
                {
                    ViewRemarkHelper viewRemarkHelper =
                            new ViewRemarkHelper(getUserInfo(), getMetaData(), orderID);

                    try
                    {
                        viewRemarkHelper.processGetRemarks(remarkList, request.getMetaData());
                    }
                    finally
                    {
                        // Runs in finally so the helper's resources are released even when
                        // processGetRemarks throws; a ProxyException from closing is dropped so it
                        // cannot replace the original exception.
                        try { viewRemarkHelper.closeResources(); } catch (ProxyException d) { }
                    }
                }

                getOrderRes.setRemarkList(remarkList);
            }
            else
            {
                // Needed so that if there are no remarks, this becomes non-null.
                getOrderRes.setRemarkList( Collections.EMPTY_LIST );
            }

            // Set on the response only when getCompensatedTask finds one.
            CompensatedTask compensatedTask = CompensatedTask.getCompensatedTask( order, getMetaData(), getFormatFactory() );
            if(compensatedTask != null){
                getOrderRes.setCompensatedTask( compensatedTask );
            }
            
            // Logs the orderHistID field, which is always -1, not the history id of the loaded
            // order.
            OMSCatalogLogger.logOrderGetSuccess(orderID, "orderHistId", orderHistID);

            return getOrderRes;

        }
        catch(BadParameterException bpe)
        {
            // Keeps the message but reports it as the handler's ParameterException type.
            throw new ParameterException(bpe.getMessage());
        }
        catch( ProxyException proxyEx )
        {
            // convertProxyException throws a mapped exception when the error code matches; if it
            // returns, the original ProxyException is rethrown.
            convertProxyException( proxyEx );
            throw proxyEx;
        }

    }

    /**
     * Checks the code lists in order and throws on the first match, so it returns normally only
     * when the cause is not an SQLException or its code is in none of the lists. For example, code
     * 20023 becomes UnableToAcceptOrderException and 20040 becomes OrderTemplateNotFoundException.
     */
    private void convertProxyException( ProxyException proxyEx )
        throws OMSException
    {
        Throwable cause = proxyEx.getCause();
        if (cause instanceof SQLException)
        {
            SQLException sqlCause = (SQLException) cause;
            if( isOneOf( sqlCause, ORDER_NOT_FOUND_ERRORCODES ) ) {
                throw new OrderNotFoundException( sqlCause.getMessage() );
            }

            if( isOneOf( sqlCause, UNABLE_TO_ACCEPT_ORDER_ERRORCODES ) )  {
                throw new UnableToAcceptOrderException( sqlCause.getMessage());
            }

            if( isOneOf( sqlCause, VIEW_NOT_FOUND_ERRORCODES ) ) {
                throw new OrderTemplateNotFoundException(sqlCause.getMessage());
            }

            if( isOneOf(sqlCause, NOT_AUTHORIZED_ERRORCODES ) )  {
                throw new OMSSecurityException( sqlCause.getMessage() );
            }
        }
    }

    /**
     *  Helper method to extract the parameter values from the request.
     */
    private void getRequestParameters(Request request)
        throws BadParameterException
    {
        try
        {
            // A request of any other class fails this cast with a ClassCastException, which the
            // catch below does not handle.
            GetOrderAtTaskRequest getOrderReq = (GetOrderAtTaskRequest) request;
            orderID = getOrderReq.getOrderID();
            taskMnemonic = getOrderReq.getTaskMnemonic();
            requestedDomainId = getOrderReq.getRequestedDomainId();
        }
        catch(BadParameterException bpe)
        {
            throw bpe;
        }
    }
}
