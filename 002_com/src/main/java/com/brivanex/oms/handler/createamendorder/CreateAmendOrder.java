/*
 * Handles a request to amend an order. It loads the original order and checks that submitting an
 * amendment is allowed for the current user. It then creates a fresh order with the same type,
 * source, reference and cartridge through the create-order handler, and fills it through the
 * update-order handler. The update contents come from comparing the original order's last
 * submitted document with the new order under the master order template. Any failure marks the
 * transaction rollback-only before the exception leaves process.
 */
package com.brivanex.oms.handler.createamendorder;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.createorder.CreateOrderHandlerEJB;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.order.compare.OrderComparisonHelper;
import com.brivanex.oms.handler.order.compare.UpdateOrderComparisonVisitor;
import com.brivanex.oms.handler.order.compare.UpdateOrderComparisonVisitorImpl;
import com.brivanex.oms.handler.updateorder.UpdateOrderHandlerEJB;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplates;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.CreateAmendRequest;
import com.brivanex.oms.request.CreateOrderRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.request.UpdateOrderRequest;
import com.brivanex.oms.response.CreateAmendOrderResponse;
import com.brivanex.oms.response.CreateOrderResponse;
import com.brivanex.oms.response.Response;

import java.sql.SQLException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public class CreateAmendOrder extends AbstractHandlerEJB
{
		private static final long serialVersionUID = 4050200843036866100L;

		private static final Log log = LogFactory.getLog(CreateAmendOrder.class);

    /**
     * Reassigned with a new response on every successful call to process.
     */
    private CreateAmendOrderResponse createAmendResponse = null;

    // request attributes
    private long orderID;
    
    // members
    private transient CreateOrderHandlerEJB createOrderHandler;
    
    /**
     * Both handlers are transient and created lazily, so after deserialization they are null and
     * are recreated on first use.
     */
    private transient UpdateOrderHandlerEJB updateHandler;
    /**
     * Creates an amendment order for the requested order and copies the
     * last submitted data of that order into it.
     *
     */
    @Override
    public Response process(Request request) throws OMSException, ProxyException
    {    
        MetaData metaData = getMetaData();
        // Get userName.
        String userName = getUserInfo().getName();
        
        boolean rollback = true;
        try 
        {
            // Must run first, because it sets the orderID field that every later step reads.
            getRequestParameters(request);
            
	        CachedOrder cachedOrder;
	        try
	        {
	        	// A SQLException from this lookup is wrapped here so the OMSException names the
	        	// failing order ID.
	        	cachedOrder = OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(), orderID);
	        } catch (SQLException x)
	        {
	        	throw new OMSException("Error completing order [" + orderID + "] task ", x);
	        }
	        // Checked before anything is created, so a disallowed amendment creates no new order.
	        OrderTransactionHelper.checkTransactionAllowed(cachedOrder, OrderStateTransaction.Type.SUBMIT_AMENDMENT, getUserInfo());
	        // The new order reuses the original's source and type mnemonics and its reference. The
	        // user name comes from the caller's user info.
	        CreateOrderRequest createOrderRequest 
	        	= new CreateOrderRequest(Request.INTERNAL_CLIENT,
	        			userName, cachedOrder.getOrderTypeNSource().getOrderSource().getMnemonic(),
	       				cachedOrder.getOrderTypeNSource().getOrderType().getMnemonic(), cachedOrder.getReference());
	        // The cartridge ID is copied as well, so the amendment is created under the same
	        // cartridge as the original.
	        createOrderRequest.setCartridgeID(cachedOrder.getCartridgeId());
	        
	        CreateOrderResponse createOrderRes 
	        	= (CreateOrderResponse)getCreateOrderHandler().processRequest(createOrderRequest, getUserInfo());
	
	        // The history ID returned by the create step is passed on to both the update request
	        // and the response.
	        long amendmentOrderID = createOrderRes.getOrderID();
	        long orderHistID = createOrderRes.getOrderHistID();
	        
	        // copy data
	        
	        final CachedOrder amendOrderDoc = OrderViewAndData.getCachedOrder(metaData, getFormatFactory(), amendmentOrderID);
	        
	        // Computed against the freshly created order, comparing it with the original order's
	        // last submitted data.
	        final List orderDataUpdates = compareOrders(amendOrderDoc, orderID);
	        // The view template comes from the amendment order, while the priority is carried over
	        // from the original. The user here is the request's user ID, not the user-info name
	        // used for creation.
	        final UpdateOrderRequest updateOrderReq = createUpdateRequest(amendmentOrderID, 
	        			orderHistID, orderDataUpdates, request.getUserID(), 
	        			amendOrderDoc.getOrderTypeNSource().getViewTemplate().getID(), 
	        			cachedOrder.getPriority());
	        
	        getUpdateHandler().processRequest(updateOrderReq, getUserInfo());
	        
	        createAmendResponse = new CreateAmendOrderResponse();
	        createAmendResponse.setOrderID(amendmentOrderID);
	        createAmendResponse.setOrderHistID(orderHistID);
	        
	        return createAmendResponse;
	    } 
    	catch (ParameterException pe)
    	{
    		// Each branch marks the transaction rollback-only before rethrowing, so an order
    		// created above is not committed when a later step fails.
    		setRollbackOnlyWithReason("ParameterException caught", pe);
    		throw pe;
    	}
        catch (OMSException omse)
        {
            setRollbackOnlyWithReason("OMSException caught", omse);
            throw omse;
        } catch (SQLException e)
        {
            // A SQLException reaching this point comes from the try block, such as loading the
            // amendment order for the copy step. It is reported as an internal error.
            String rollbackMessage = "Error in compareOrders for order[" + orderID + "]";
        	setRollbackOnlyWithReason(rollbackMessage, e);
			throw new InternalErrorException(rollbackMessage, e);
		} catch (BadParameterException bpe)
		{
            // Bad request values reach the caller as a ParameterException with the same message.
            setRollbackOnlyWithReason(bpe.getMessage(), bpe);
			throw new ParameterException(bpe.getMessage());
		} catch (Throwable t)
		{
			// Anything else, including runtime errors, still marks rollback and is rethrown
			// unchanged.
			setRollbackOnlyWithReason(t.getMessage(), t);
			throw t;
		}
		finally
		{
			closeResources();
		}
    }

	private void closeResources() throws ProxyException
	{
	}

	private void getRequestParameters(Request request) throws OMSException
	{
		try
		{
			// A request of any other class fails this cast with a ClassCastException, which
			// reaches the Throwable branch in process.
			final CreateAmendRequest createAmendRequest = (CreateAmendRequest) request;
		    orderID = createAmendRequest.getOrderID();
		} catch (BadParameterException bpe)
		{
			throw new ParameterException(bpe.getMessage());
		}
	}

	private CreateOrderHandlerEJB getCreateOrderHandler()
	{
		if (createOrderHandler == null)
		{
			createOrderHandler = new CreateOrderHandlerEJB();
		}
		return createOrderHandler;
	}
	
	/**
	 * Builds the update for the amendment order. orderID and histID identify the new order
	 * version, and updateList holds the node updates produced by compareOrders.
	 */
	private static UpdateOrderRequest createUpdateRequest(long orderID, 
								long histID, List updateList, String username,
								long viewID, short priority)
	{
		final UpdateOrderRequest updateRequest 
			= new UpdateOrderRequest(Request.INTERNAL_CLIENT, username);
		updateRequest.setOrderID(orderID);
		updateRequest.setOrderHistID(histID);
		updateRequest.setOrderViewID(viewID);
		updateRequest.setPriority(priority);
	
		updateRequest.setNodeUpdates(updateList);  
		updateRequest.setAddMandatory(false);
		updateRequest.setAddThread(false);
		updateRequest.setOverrideDBValues(true);
		
		return updateRequest;
	}
	
	private UpdateOrderHandlerEJB getUpdateHandler()
	{
		if (updateHandler == null)
		{
			updateHandler = new UpdateOrderHandlerEJB();
		}
		return updateHandler;
	}

	/**
	 * Returns the differences between the original order's last submitted document and
	 * amendOrder's document as node updates. The comparison walks from the master template root
	 * for the amendment's type and source.
	 */
	private List compareOrders(final CachedOrder amendOrder, final long orderID) throws OMSException
	{
		final OrderTypeNSource orderTypeNSource = amendOrder.getOrderTypeNSource();
		
		final OrderTemplates ot = MetaDataManager.getMetaData().getOrderTemplates();
        final OrderTemplateNode rootOrderTemplateNode = ot.findMasterOrderTemplateNode(orderTypeNSource.getOrderType(), orderTypeNSource.getOrderSource(), 0L, "T");
		
		final Document orderDoc;
		try
		{
			orderDoc = OrderViewAndData.getLastSubmittedDocument(getMetaData(), orderID);
		} catch (SQLException x)
		{
			// Both failure kinds are wrapped with the order ID; parser configuration failures are
			// also logged first.
			throw new InternalErrorException("Error retrieving latest submitted data for order[" + orderID + "]", x);
		} catch (ParserConfigurationException x)
		{
			log.error("Error retrieving order[" + orderID + "]", x);
			throw new InternalErrorException("Error retrieving latest submitted data for order[" + orderID + "]", x);
		}
        
    	// The visitor is built with the original order ID and collects the differences reported
    	// during the template walk as updates, which getOrderDataUpdates then returns.
    	final UpdateOrderComparisonVisitor dataDifferencesAsUpdates = new UpdateOrderComparisonVisitorImpl(orderID);
        OrderComparisonHelper.compareOrders(rootOrderTemplateNode, orderDoc, amendOrder.getOrderDocument(), dataDifferencesAsUpdates);
		return dataDifferencesAsUpdates.getOrderDataUpdates();
	}
}
