/*
 * Submits a fallout against an order. It loads the order by history ID, finds the named fallout on
 * the current task, locks the root process and checks the raise-exception transition. The
 * fallout's template nodes are located in the order's data tree and passed, with the grace period,
 * to SubmitFalloutProxy. The proxy's result picks one of three paths: the order moves to
 * waiting-for-revision; or it starts amending at once, with notification and compensation events;
 * or it keeps its state, with amending queued as the target during a grace period. Fields set by
 * getRequestParameters carry the request through every later step.
 */
package com.brivanex.oms.handler.submitfallout;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.amendorder.AmendHelper;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.FalloutTransactionProhibitedException;
import com.brivanex.oms.handler.InvalidFalloutMnemonicException;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.RestrictedException;
import com.brivanex.oms.handler.lock.LockRootProcessProxy;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.transition.AutomationEventInjector;
import com.brivanex.oms.handler.transition.JMSEventSQLData;
import com.brivanex.oms.handler.util.GetCartridgeIDProxy;
import com.brivanex.oms.handler.util.OrderEventHelper;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.Fallout;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStatePolicy;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.FalloutOrderRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.FalloutOrderResponse;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.OMSSecurityException;
import com.brivanex.oms.view.rule.helper.JMSHelper;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;

import oracle.communications.ordermanagement.model.order.CompensationType;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerCheckSQLData;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerSQLData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubmitFalloutHandler
	extends AbstractHandlerEJB
{
	private static final Log log = LogFactory.getLog(SubmitFalloutHandler.class);

	// Infinite interval
	private static final long INFINITE_INTERVAL = Long.MAX_VALUE;

	private FalloutOrderResponse falloutOrderRes = null;

	private long   orderID;
    private long   orderHistID;
    private String userName;
	private String falloutMnemonic;
	private String reason;

    /**
     * SQL error codes that convertProxyException turns into order-not-found or security
     * exceptions; any unmatched code leaves the original ProxyException.
     */
    private static final int[] ORDER_NOT_FOUND_ERRORCODES = new int[] { 20012,
                                                                          20040,
                                                                          20006
    };
    private static final int[] NOT_AUTHORIZED_ERRORCODES = new int[] { 20022 };

    @Override
    public Response process(Request request)
        throws OMSException, ProxyException
    {
        // Must run first, because initiateFalloutOrder reads only the fields it sets and not the
        // request itself.
        getRequestParameters(request);
        return initiateFalloutOrder(request);
    }

    private Response initiateFalloutOrder(Request request)
    	throws OMSException, ProxyException
    {
        long eventInterval = Long.MAX_VALUE;
    	SubmitFalloutProxy submitFalloutProxy = null;
    	LockRootProcessProxy lockRootProcessProxy = null;
    	try {
            // Two views of one order are needed: the full order with its data tree and current
            // task, and the cached order that carries state, type and priority.
            Order orderThread = OrderViewAndData.getOrderByHistoryId(
                    OrderCacheManager.DATAINSTANCE_ORDER_DATA_FORMAT, getMetaData(), orderID, orderHistID, 
                    false, userName, false, false);
        	CachedOrder order = OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(), orderID);
        	
        	// The mnemonic is looked up on the current task for this order's type and source; no
        	// match ends the call before any lock is taken.
        	Fallout fallout = orderThread.getTask().getFallout(order.getOrderTypeNSource(), falloutMnemonic);
        	if (null == fallout) {
        		throw new InvalidFalloutMnemonicException("Invalid fallout mnemonic");
        	}
            
            falloutOrderRes = new FalloutOrderResponse();
    		falloutOrderRes.setOrderID(orderID);
    		
    		// Held until the finally block, where it is closed after the fallout proxy.
    		lockRootProcessProxy = OrderViewAndData.lockOrderRootProcess(orderID);
            
			// Starts empty and may be filled by checkTransactionAllowed; it goes to the proxy only
			// when it has entries.
			Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecksProxyInput = new HashSet<OrderJeopardyTimerCheckSQLData>();
    		OrderTransactionHelper.checkTransactionAllowed(order, OrderStateTransaction.Type.RAISE_EXCEPTION, getUserInfo(), orderJeopardyTimerChecksProxyInput);
            
            OrderStatePolicy policy = getMetaData().getOrderStatePolicy(order.getOrderTypeNSource().getOrderStatePolicyId());
            OrderState orderState = policy.getOrderState(order.getOrderState());
            OrderStateTransaction exceptionTransaction = orderState.getOrderStateTransaction(OrderStateTransaction.Type.RAISE_EXCEPTION);
            // Read from the raise-exception transaction that the order's state policy defines for
            // its current state, and passed to the proxy as the wait duration.
            long waitForDuration = exceptionTransaction.getMaxGracePeriod(); 
              		
        	Collection<Long> falloutNodeIndexes = identifyFalloutIndexes(orderThread, fallout);
            
        	// Fallout is allowed unless the order is already amending toward some target. AMENDING
        	// with target NO_STATE still proceeds, while AMENDING with any other target throws
        	// FalloutTransactionProhibitedException.
        	if (order.getOrderState() != OrderState.Type.AMENDING 
            		|| order.getOrderTargetState() == OrderState.Type.NO_STATE) {
                submitFalloutProxy = new SubmitFalloutProxy(orderID,
                        orderHistID,
                        fallout.getID(),
                        userName,
                        reason,
                        waitForDuration,
                        INFINITE_INTERVAL,
                        falloutNodeIndexes);
                if (!orderJeopardyTimerChecksProxyInput.isEmpty())
	                submitFalloutProxy.setOrderJeopardyTimerChecksData(orderJeopardyTimerChecksProxyInput);
                submitFalloutProxy.execute();
                // The proxy outcome picks the path: the fallout status returned is 2 for a failed
                // order, 1 for immediate fallout and 0 when the grace period starts.
                if (submitFalloutProxy.isFailedOrder()) {
                    // A failed order moves to WAITING_FOR_REVISION, and the follow-up applies the
                    // returned jeopardy timers for that state.
                    OrderViewAndData.setOrderState(getMetaData(), orderID, OrderState.Type.WAITING_FOR_REVISION, OrderState.Type.NO_STATE);
                    falloutOrderRes.setFalloutStatus((short) 2); 
                    Collection<OrderJeopardyTimerSQLData> orderJeopardyTimers = submitFalloutProxy.getOrderJeopardyTimers();
                    OrderTransactionHelper.orderStateChangeFollowup(order, userName, reason, order.getOrderState(), 
                    		OrderState.Type.WAITING_FOR_REVISION, orderJeopardyTimers, OrderState.Type.WAITING_FOR_REVISION);
                 } else if (submitFalloutProxy.isImmediateFallout()) {
                    // Immediate fallout puts the order into AMENDING at once, then runs the
                    // notification events and sends the compensation start message.
                    OrderViewAndData.setOrderState(getMetaData(), orderID, OrderState.Type.AMENDING, OrderState.Type.NO_STATE);

                    Collection<OrderJeopardyTimerSQLData> orderJeopardyTimers = submitFalloutProxy.getOrderJeopardyTimers();
                    OrderTransactionHelper.orderStateChangeFollowup(order, userName, reason, order.getOrderState(), 
                    		OrderState.Type.AMENDING, orderJeopardyTimers, OrderState.Type.AMENDING);

                    // Events are read from the proxy and routed by order type and source for the
                    // move from the current state to AMENDING.
                    Collection<JMSEventSQLData> automationEvents = 
                        AutomationEventInjector.getEvents(submitFalloutProxy);
                    
                    OrderEventHelper.instance().processOrderNotificationAutomationEvents(order.getOrderTypeNSource().getOrderType(),
                                                                                         order.getOrderTypeNSource().getOrderSource(),
                                                                                         order.getOrderState(),
                                                                                         OrderState.Type.AMENDING,
                                                                                         automationEvents);
                    sendCompensationJMSEvent(orderID,
                                             submitFalloutProxy.getCompensationID(),
                                             orderHistID, 
                                             order.getPriority());
                    falloutOrderRes.setFalloutStatus((short) 1);
                    falloutOrderRes.setInGracePirod(false);
                 } else { // respite period starts
                    // The current state stays and AMENDING becomes the target; the queued
                    // amendment in the cache carries the compensation ID, -1 as its second
                    // argument and FALLOUT as its type.
                    OrderViewAndData.setOrderState(getMetaData(), orderID, order.getOrderState(), OrderState.Type.AMENDING);
                    falloutOrderRes.setFalloutStatus((short) 0);
                    falloutOrderRes.setInGracePirod(true);
                    OrderViewAndData.updateOrderCacheWithQueuedAmendment(
                    		orderID, 
                    		-1L, 
                    		orderHistID, 
                    		submitFalloutProxy.getCompensationID(),
                    		CompensationType.Type.FALLOUT,
                    		this.getUserInfo().getName());
                 }
            } else
        		throw new FalloutTransactionProhibitedException
        			(policy, 
        			 orderID, 
        			 order.getOrderState(), 
        			 order.getOrderTargetState(), 
        			 this.getUserInfo().getName()); 
        	// Reached only on one of the three allowed paths, since the prohibited case has
        	// already thrown.
        	return falloutOrderRes;
    	} catch (SQLException x) {
    		// SQL errors from the order reads are wrapped together with the order ID.
    		throw new OMSException("Error submitting fallout [" + orderID + "]", x);
    	} catch (BadParameterException bpe) {
            throw new ParameterException(bpe.getMessage());
        } catch (ProxyException proxyEx) {
            // Throws the mapped exception for a known code; otherwise the original proxy exception
            // is rethrown.
            convertProxyException(proxyEx);
            throw proxyEx;
        } finally {
    		// Both proxies are closed on every exit. Either may still be null if the failure came
    		// before it was created; an invalid mnemonic, for example, leaves both null.
    		if (submitFalloutProxy != null) {
    			submitFalloutProxy.close();
    		}
    		if (lockRootProcessProxy != null) {
    			lockRootProcessProxy.close();
    		}
        }
    }

	/**
	 * Only an SQL cause is examined, and the codes are tested in order, with 20139 mapping to
	 * RestrictedException. A non-SQL cause or an unknown code returns normally, so the caller
	 * rethrows the original.
	 */
	private void convertProxyException(ProxyException proxyEx)
        throws OMSException
    {
        Throwable cause = proxyEx.getCause();
        if (cause instanceof SQLException)
        {
            SQLException sqlCause = (SQLException) cause;

            if (isOneOf(sqlCause, ORDER_NOT_FOUND_ERRORCODES))
            {
                throw new OrderNotFoundException(sqlCause.getMessage());
            }
            if (isOneOf(sqlCause, NOT_AUTHORIZED_ERRORCODES))
            {
                throw new OMSSecurityException(sqlCause.getMessage());
            }
            if (sqlCause.getErrorCode() == 20139) {
            	throw new RestrictedException(sqlCause.getMessage());
            }
        }
    }

    /**
     * Copies the order and history IDs, the fallout mnemonic and the optional reason from the
     * request. The user name comes from the request's user ID, not from the session user info used
     * elsewhere in this class. A missing required value becomes a ParameterException.
     */
    private void getRequestParameters(Request request)
        throws OMSException
    {
    	GetCartridgeIDProxy cartIDbyOrdIDProxy = null;
        try
        {
        	FalloutOrderRequest falloutOrderReq = (FalloutOrderRequest)request;
            orderID = falloutOrderReq.getOrderID(); 
            orderHistID = falloutOrderReq.getOrderHistID();
            userName = request.getUserID();        	
            falloutMnemonic = falloutOrderReq.getFalloutMnemonic();        	
            try {
                reason = falloutOrderReq.getReason();
            } catch (BadParameterException ex) {
                // Mute - Reason can be null
                reason = null;
            }
        } 
        catch (BadParameterException bpe)
        {
            throw new ParameterException(bpe.getMessage());
        } finally {
            if (null != cartIDbyOrdIDProxy) {
                try {
                    cartIDbyOrdIDProxy.close();
                } catch (ProxyException dontcare) {
                }
            }
        }
    }

	/**
	 * Collects the indexes of every data instance in the order tree that matches any node of the
	 * fallout; the set keeps one entry per index even when several nodes match the same instance.
	 */
	private Collection<Long> identifyFalloutIndexes(Order order, Fallout fallout) {
		HashSet<Long> falloutNodeIndexes = new HashSet<Long>();
		DataInstance root = order.getRootDataInstance();
		visitNode(root, fallout, falloutNodeIndexes);
		return falloutNodeIndexes;
	}

	/**
	 * Depth-first walk: it checks the instance against each fallout node path, then recurses into
	 * all children whether or not it matched, so nested matches are found too. For a root 0 with
	 * children 1 and 2, where only 2 matches, the result is {2}. Recursion depth equals tree
	 * depth, and the collection returned is the one passed in.
	 */
	private Collection<Long> visitNode
		(DataInstance dataInstance, Fallout fallout, Collection<Long> falloutNodeIndexes) {

		for (MasterOrderTemplateNode falloutNode : fallout.getMotNodes()) {
			if (dataInstance.instanceOf(falloutNode.getMnemonicPath())) {
				// Found out the node instance...
				falloutNodeIndexes.add(new Long(dataInstance.getIndex()));
			}
		}
		// Recursively visit child nodes
		for (DataInstance child : dataInstance.getChildren()) {
			visitNode(child, fallout, falloutNodeIndexes);
		}
		return falloutNodeIndexes;

	}

    /**
     * Starts compensation of type FALLOUT, using the userName field, -1 in the argument after the
     * order ID, the compensation ID from the proxy and the order's priority.
     */
    private void sendCompensationJMSEvent(long orderID, long ociSequenceID, long initiatorHistSeqID, 
                 short priority)
        throws OMSException
    {
        // The guard skips building the message string when debug logging is off.
        if (log.isDebugEnabled())
        	log.debug("sendCompensationJMSEvent for starting compensation for order:"+orderID);
        AmendHelper.sendOrderStartCompensationEvent(
                    JMSHelper.instance("mslv/provisioning/internal/ejb/orderupdates"),
                    userName, orderID, -1L, 
                    initiatorHistSeqID, ociSequenceID, CompensationType.Type.FALLOUT,
                    priority);
    }
    		
}
