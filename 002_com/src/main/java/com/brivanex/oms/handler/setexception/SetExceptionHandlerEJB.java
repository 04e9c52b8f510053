/*
 * Raises an exception status on an order. The status named by the request is resolved first. The
 * order's state policy is then checked for a raise-exception transition, and SetExceptionProxy
 * runs the database jump. When the database reports a new order state, the stored state is updated
 * and jeopardy timers are scheduled for it, and automation events are then injected. process must
 * call getRequestParameters first, because the two share the order, history, status and user
 * fields. Proxy errors that carry known SQL codes are rethrown as more specific handler
 * exceptions.
 */
package com.brivanex.oms.handler.setexception;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.InvalidExceptionStatusException;
import com.brivanex.oms.handler.InvalidProcessStatusException;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.RestrictedException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.transition.AutomationEventInjector;
import com.brivanex.oms.handler.util.GetCartridgeIDProxy;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.request.SetExceptionRequest;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.response.SetExceptionResponse;
import com.brivanex.oms.security.OMSSecurityException;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;

import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerCheckSQLData;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerSQLData;

public class SetExceptionHandlerEJB
	extends AbstractHandlerEJB
{

    private SetExceptionResponse setExceptionRes = null;
	private long orderID;
    private long orderHistID;
    private Status status;
	private long statusID;
    private String userName;

    /**
     * SQL error codes that convertProxyException matches with isOneOf to turn a failed proxy call
     * into a specific exception; a code in none of these arrays leaves the original ProxyException
     * to be rethrown.
     */
    private static final int[] ORDER_NOT_FOUND_ERRORCODES     = new int[] {20012, 20040, 20006};
    private static final int[] INVLID_PROCESS_EXCEPTION_ERRORCODES = new int[] {20043};
    private static final int[] NOT_AUTHORIZED_ERRORCODES      = new int[] {20022};

    @Override
    public Response process(Request request)
        throws OMSException, ProxyException, SQLException
    {
    	SetExceptionProxy setExceptionProxy = null;
    	try {
    		getRequestParameters(request);
        	this.userName = this.getUserInfo().getName();
            // status is non-null here, because getRequestParameters throws
            // InvalidExceptionStatusException rather than return without one.
            this.statusID = status.getID();
            
            CachedOrder cachedOrder;
            try {
            	cachedOrder = OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(), orderID);
            } catch (SQLException x) {
            	throw new OMSException("Error interrupting order [" + orderID + "]", x);
            }

            // Starts empty and may be filled by checkTransactionAllowed; it is handed to the proxy
            // only if it got entries, so otherwise the proxy binds its dummy data.
            Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecksProxyInput = new HashSet<OrderJeopardyTimerCheckSQLData>();
        	// Throws if the order's state policy forbids a raise-exception transaction for this
        	// user, before anything is written.
        	OrderTransactionHelper.checkTransactionAllowed(cachedOrder, OrderStateTransaction.Type.RAISE_EXCEPTION, getUserInfo(), orderJeopardyTimerChecksProxyInput);

        	setExceptionProxy = new SetExceptionProxy(orderID, orderHistID, statusID, userName);
            if (!orderJeopardyTimerChecksProxyInput.isEmpty())
            	setExceptionProxy.setOrderJeopardyTimerChecksData(orderJeopardyTimerChecksProxyInput);
            setExceptionProxy.execute();
            
            // The proxy reports the order state after the jump. Only when it differs from the
            // cached state, say 3 cached and 5 returned, is the new state stored with NO_STATE as
            // target and the returned jeopardy timers scheduled for it.
            if (setExceptionProxy.getOrderStateID() != cachedOrder.getOrderState().value())
            {
            	OrderState.Type orderState = OrderState.Type.valueAsType(setExceptionProxy.getOrderStateID());
                OrderViewAndData.setOrderState(getMetaData(), orderID, orderState, OrderState.Type.NO_STATE);
                Collection<OrderJeopardyTimerSQLData> orderJeopardyTimers = setExceptionProxy.getOrderJeopardyTimers();
            	OrderTransactionHelper.scheduleOrderJeopardyTimers(orderJeopardyTimers, orderState); 
            } 

            // Injection failures do not escape: the error is logged and the transaction is marked
            // rollback-only, yet the response below is still built and returned.
            try {
                AutomationEventInjector.sendEvents(setExceptionProxy);
            } catch (Exception e) {
    			OMSCatalogLogger.logOMSException(e);
                 setRollbackOnlyWithReason("Could not inject automation events successfully",
                        e);    		
            }
            
            setExceptionRes = new SetExceptionResponse();
    		setExceptionRes.setOrderID(orderID);
    		setExceptionRes.setOrderHistID(setExceptionProxy.getOrderHistID());
    		return setExceptionRes;
    	}
        catch (BadParameterException bpe)
        {
            throw new ParameterException(bpe.getMessage());
        }
    	catch (ProxyException proxyEx) {
            // Throws a mapped exception for a known SQL code; if it returns, the original proxy
            // exception is rethrown unchanged.
            convertProxyException(proxyEx);
            throw proxyEx;        	
    	} finally {
    		// The proxy is closed on success and on every thrown exception; it is still null if
    		// the failure came before it was built.
    		if (null != setExceptionProxy) {
    			setExceptionProxy.close();
    		}
    	}
    }
        
    /**
     * Only an SQL cause is inspected, and the codes are tested in order, so the first matching
     * list decides the exception; code 20139 maps to RestrictedException, and any other code
     * simply returns.
     */
    private void convertProxyException(ProxyException proxyEx)
    	throws OMSException
    {
        Throwable cause = proxyEx.getCause();
        if (cause instanceof SQLException)
        {
            SQLException sqlCause = (SQLException) cause;
            
        	if (isOneOf(sqlCause, ORDER_NOT_FOUND_ERRORCODES))
        		throw new OrderNotFoundException(sqlCause.getMessage());
        	
        	if (isOneOf(sqlCause, INVLID_PROCESS_EXCEPTION_ERRORCODES))
        		throw new InvalidProcessStatusException(sqlCause.getMessage());
        	
            if (isOneOf(sqlCause, NOT_AUTHORIZED_ERRORCODES))
                throw new OMSSecurityException(sqlCause.getMessage());
            
            if (sqlCause.getErrorCode() == 20139) {
            	throw new RestrictedException(sqlCause.getMessage());
            }
        }    	
	}
	
    /**
     * Fills orderID, orderHistID and status from the request. A status given directly wins. If
     * getStatus throws BadParameterException, the status mnemonic is resolved against the order's
     * cartridge, with cartridge 0 as fallback, so a mnemonic missing under cartridge 7 may still
     * be found under 0. A BadParameterException from any other getter propagates to process.
     */
    private void getRequestParameters(Request request)
    	throws BadParameterException, OMSException, ProxyException
    {
    	GetCartridgeIDProxy cartIDbyOrdIDProxy = null;
    	try {
    		SetExceptionRequest setExceptionReq = (SetExceptionRequest)request;
    		orderID     = setExceptionReq.getOrderID();
    		orderHistID = setExceptionReq.getOrderHistID();

    		try {
            	status	= ((SetExceptionRequest)request).getStatus();
    		} catch (BadParameterException ex) {
    			status = null;
    		}
        	
        	if (null == status) {
        		String statusMnemonic = ((SetExceptionRequest)request).getStatusMnemonic();
        		cartIDbyOrdIDProxy = new GetCartridgeIDProxy(orderID);
        		cartIDbyOrdIDProxy.execute();
        		long cartridgeID = cartIDbyOrdIDProxy.getCartridgeID();
        		MetaData metaData = MetaDataManager.getMetaData();
        		status = metaData.getStatus(statusMnemonic, cartridgeID);
        		if (null == status) {
        			status = metaData.getStatus(statusMnemonic, 0L);
        		}
        	}
        	
            if (null == status) {
            	throw new InvalidExceptionStatusException("Invalid status object.");
            }
        } 
    	catch (BadParameterException bpe) {
        	throw bpe;
        }
    	finally {
    		// The cartridge proxy is closed quietly, so a close failure can't replace the result
    		// or the exception of the lookup.
    		if (null != cartIDbyOrdIDProxy) {
    			try {
    				cartIDbyOrdIDProxy.close();
    			} catch (ProxyException dontcare) {}
    		}
    	}
    }
}
