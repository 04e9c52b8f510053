/*
 * Handles a create-order request inside a bean transaction. It reads and checks the request into
 * instance fields, resolves the creation view and enters the cartridge's solution context. It then
 * creates the order, adds any remarks through AddRemarkHandlerEJB and, when asked, starts the
 * order through CompleteOrderHandlerEJB. It builds a CreateOrderResponse and sends an
 * order-created event. Any failure marks the transaction rollback-only and is rethrown, and the
 * solution context is exited in every case. Request data lives in instance fields that each call
 * overwrites, so getRequestParameters must run before anything reads them.
 */
package com.brivanex.oms.handler.createorder;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.OrderViewNotFoundException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.addremark.AddRemarkHandlerEJB;
import com.brivanex.oms.handler.completeorder.CompleteOrderHandlerEJB;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.order.Remark;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.CreationTask;
import com.brivanex.oms.request.AddRemarkRequest;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.CompleteOrderRequest;
import com.brivanex.oms.request.CreateOrderRequest;
import com.brivanex.oms.request.NodeChangeData;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.CompleteOrderResponse;
import com.brivanex.oms.response.CreateOrderResponse;
import com.brivanex.oms.response.Response;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.util.ObjectHolder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateOrderHandlerEJB extends AbstractHandlerEJB
{
	private static final long	serialVersionUID	= 4050200843036866100L;
    private static final Log	log					= LogFactory.getLog(CreateOrderHandlerEJB.class);
    /**
     * Per-request state: getRequestParameters overwrites all of these on each call, and the rest
     * of process reads them.
     */
    private OrderSource			orderSource			= null;
    private OrderType			orderType			= null;
    private String				viewName			= null;
    private long				cartridgeID;
    private String				userName			= null;
    private String				reference			= null;
    private NodeChangeData		orderData			= null;
    private short				priority;
    private int 				clientType;
    private boolean				startOrder;
    private boolean				addMandatory		= false;
    private Collection<Remark>		remarks				= null;
    
    
    // Handlers
    private AddRemarkHandlerEJB addRemarkHandler = null;
    /**
     * Both handlers are created lazily on first use and reused by later calls on this instance.
     */
    private CompleteOrderHandlerEJB completeOrderHandler = null;

    @Override
    public Response process(Request request) throws OMSException, ProxyException
    {
    	// The user name is taken from the caller's user info, not from the request, and is passed
    	// on as the creating user.
    	userName = getUserInfo().getName();
        MetaData metaData = getMetaData();
        // The holder starts empty and is filled only once the context has been entered, so the
        // finally block passes whatever was entered, possibly nothing, to exitSolutionContext.
        ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(null);
        try
        {
            // Must run first, because the view lookup below uses the orderType, orderSource and
            // viewName it sets.
            getRequestParameters(request);
            // getViewTemplate picks the view template, and the metadata then resolves it into the
            // order view template for this type and source.
            OrderViewTemplate creationView = getMetaData().getOrderViewTemplate(getViewTemplate(metaData, orderType, orderSource, viewName), orderType, orderSource);
            // The context is entered only after the parameters and view are resolved, so a failure
            // in those steps leaves the holder empty.
            sctx.setObject(SolutionContext.enterSolutionContext(Long.valueOf(cartridgeID)));
            // The request is cast to CreateOrderRequest here; getRequestParameters has already
            // cast it, so the cast is known to succeed at this point.
            long domainId = ((CreateOrderRequest)request).getRequestedDomainId();

            // The remark count passes 0 when the request had no remarks, because
            // getRequestParameters then sets an empty list.
            Order order = OrderViewAndData.createOrder(getMetaData(),
                                                        creationView,
                                                        reference,
                                                        CollectionUtils.size(remarks),
                                                        priority,
                                                        userName,
                                                        orderData,
                                                        addMandatory,
                                                        clientType,
                                                        domainId);
            
            // add remarks if provided
            if (CollectionUtils.isNotEmpty(remarks))
            {
                // Each remark goes through the add-remark handler as its own request, keyed by the
                // new order's ID and history ID.
                if (addRemarkHandler == null)
                {
                    addRemarkHandler = new AddRemarkHandlerEJB();
                }
                for (Remark remark : remarks)
                {
                    try
                    {
                        AddRemarkRequest addRemarkRequest = new AddRemarkRequest(request.getClientType(), this.getUserInfo().getName());
                        addRemarkRequest.setOrderID(order.getOrderId());
                        addRemarkRequest.setOrderHistID(order.getOrderHistId());
                        addRemarkRequest.setRemark(remark.getText());
                        // Attachments are copied only when present, so a remark without them
                        // leaves the request's attachments untouched.
                        if(remark.getAttachments()!=null){
                            addRemarkRequest.setAttachments(remark.getAttachments());
                        }
                        addRemarkHandler.processRequest(addRemarkRequest, this.getUserInfo());
                    }
                    catch (OMSException x)
                    {
                        // OMS exceptions pass through unchanged; any other exception is logged and
                        // wrapped with the order ID. Either way the outer catch rolls back the
                        // whole creation.
                        throw x;
                    }
                    catch (Exception e)
                    {
                        OMSCatalogLogger.logOMSException(e);
                        throw new InternalErrorException("Failed to add remark to order[" + order.getOrderId() + "]", e);
                    }
                }
                
            }
            
            // The two state variables are assigned on both branches below before they are read for
            // the response.
            CreateOrderResponse createOrderRes = new CreateOrderResponse();
            OrderState.Type currentOrderState;
    		OrderState.Type targetOrderState;
            // Starting the order is delegated to the complete-order handler, with the status taken
            // from metadata and the request's domain.
            if (startOrder)
            {
                // move order to start state
                try
                {
                    if (completeOrderHandler == null)
                    {
                        completeOrderHandler = new CompleteOrderHandlerEJB();
                    }
                    CompleteOrderRequest completeOrderRequest = new CompleteOrderRequest(request.getClientType(), this.getUserInfo().getName());
                    completeOrderRequest.setOrderID(order.getOrderId());
                    completeOrderRequest.setOrderHistID(order.getOrderHistId());
                    completeOrderRequest.setStatus(getMetaData().getStatus(3L));
                    completeOrderRequest.setRequestedDomainId(domainId);
                    CompleteOrderResponse completeOrderResponse = (CompleteOrderResponse) completeOrderHandler.processRequest(completeOrderRequest, getUserInfo());
                    // The order key and amendment details are copied only when the start response
                    // carries them.
                    if (completeOrderResponse.hasOrderKey())
                    {
                        createOrderRes.setOrderKey(completeOrderResponse.getOrderKey());
                    }
                    if (completeOrderResponse.isAmendment())
                    {
                        createOrderRes.setAmendment(true);
                        createOrderRes.setMatchedOrderID(completeOrderResponse.getMatchedOrderID());
                        createOrderRes.setAmendmentStatus(completeOrderResponse.getAmendmentStatus());
                    }

                    // The order is read back from the cache after the start, so the reported
                    // current and target states reflect the started order.
                    CachedOrder cachedOrder = OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(), order.getOrderId(),domainId);
                    currentOrderState = cachedOrder.getOrderState();
                    targetOrderState = cachedOrder.getOrderTargetState();
                }
                catch (OMSException x)
                {
                    throw x;
                }
                catch (Exception e)
                {
                    OMSCatalogLogger.logOMSException(e);
                    throw new InternalErrorException("Failed to start order[" + order.getOrderId() + "]", e);
                }
            }
            else
            {
            	// An order that is not started always reports NOT_STARTED as its current state and
            	// NO_STATE as its target.
            	currentOrderState  = OrderState.Type.NOT_STARTED;
            	targetOrderState  = OrderState.Type.NO_STATE;
                createOrderRes.setTask(order.getTask().getMnemonic()); // not needed for CompleteOrder
            }

            // preparing response
            createOrderRes.setOrderID(order.getOrderId());
            createOrderRes.setOrderHistID(order.getOrderHistId());
            createOrderRes.setOrderSource(orderSource);
            createOrderRes.setOrderType(orderType);
            createOrderRes.setCartridge(metaData.getCartridge(cartridgeID));
            createOrderRes.setState(order.getState());
            // The creation date is taken as a Timestamp and passed through the format factory's
            // shiftTimestamp before going into the response.
            createOrderRes.setCreationDate(DataBaseFormatFactory.instance().shiftTimestamp(new Timestamp(order.getCreationDate().getTime())));
            // View and reference are set only when the request supplied them; getRequestParameters
            // leaves them null otherwise.
            if (viewName != null)
            {
                createOrderRes.setView(viewName);
            }
            if (reference != null)
            {
                createOrderRes.setReference(reference);
            }

            createOrderRes.setPriority(priority);
            createOrderRes.setCurrentOrderState(currentOrderState);
            createOrderRes.setTargetOrderState(targetOrderState);
            // sending JMS Message informing about newly created order
            sendOrderCreatedEvent(order, orderSource, orderType, reference, priority);

            // log success
            OMSCatalogLogger.logOrderCreateSuccess(order.getOrderId(), order.getOrderHistId());
            // The event is sent and success is logged before returning; a failure in either still
            // falls into the rollback catch.
            return createOrderRes;
        }
        catch (Throwable t)
        {
            // force rollback of transaction
            setRollbackOnlyWithReason("Failure in process", t);
            // Every Throwable marks the transaction rollback-only before it is rethrown, so the
            // order, remarks and start are undone together.
            throw t;
        }
        finally
        {
        	// Runs on success and failure alike, so a context entered for the cartridge is always
        	// exited.
        	SolutionContext.exitSolutionContext(sctx.getObject());
        }
    }

    // ====================================================================== private methods ======================================================================================================================
    
    private void getRequestParameters(Request request) throws ParameterException
    {
    	// Validates the request and copies its values into fields; BadParameterException from the
    	// request accessors is turned into ParameterException.
    	try{
    		CreateOrderRequest createOrderReq = (CreateOrderRequest) request;
    		clientType = createOrderReq.getClientType();
    		
    		// Only XML clients may ask for mandatory nodes to be added; every other client type
    		// gets false.
    		if (clientType == Request.XML_CLIENT)
    		{
    		    addMandatory = createOrderReq.getAddMandatory();
    		}
    		else
    		{
    		    addMandatory = false;
    		}
    		// read request information
    		orderSource = getMetaData().getOrderSource(createOrderReq.getOrderSource(), createOrderReq.getCartridgeID());
    		// An unknown source or type mnemonic for the cartridge is logged as a parameter error
    		// and rejected before anything is created.
    		if (orderSource == null)
    		{
    		    OMSCatalogLogger.logRequestParameterError("ORDER_SOURCE", createOrderReq.getRequestName());
    		    throw new ParameterException("Invalid Order source mnmonic: " + createOrderReq.getOrderSource());
    		}
    		orderType = getMetaData().getOrderType(createOrderReq.getOrderType(), createOrderReq.getCartridgeID());
    		if (orderType == null)
    		{
    		    OMSCatalogLogger.logRequestParameterError("ORDER_TYPE", createOrderReq.getRequestName());
    		    throw new ParameterException("Invalid Order type mnmonic: " + createOrderReq.getOrderType());
    		}
    		//view
    		viewName = null;
    		// View, reference and order data are reset to null first, so values from an earlier
    		// call on this instance cannot leak into this one.
    		if (createOrderReq.hasView())
    		{
    		    viewName = createOrderReq.getView();
    		}
    		//reference
    		reference = null;
    		if (createOrderReq.hasReference())
    		{
    		    reference = createOrderReq.getReference();
    		}
    		//order data
    		orderData = null;
    		if (createOrderReq.hasOrderData())
    		{
    		    orderData = createOrderReq.getOrderData();
    		}
    		// order priority
    		OrderTypeNSource typeNSource = getMetaData().getOrderTypeNSource(orderType, orderSource);
    		// The priority range comes from the type and source pair; a missing priority falls
    		// back to the default before the range check.
    		this.cartridgeID = createOrderReq.getCartridgeID();
    		if (createOrderReq.hasPriority())
    		{
    		    this.priority = createOrderReq.getPriority();
    		}
    		else
    		{
    		    this.priority = OrderTypeNSource.DEFAULT_ORDER_PRIORITY;
    		}
    		// For example, if the request supplies 12 and the range check returns 9, a warning is
    		// logged and 9 is used. A default priority outside the range is adjusted the same way
    		// but without the warning.
    		short newPriority = typeNSource.checkPriorityInRange(this.priority);
    		if (newPriority != this.priority)
    		{
    		    // supplied priority is out of range: adjust to min or max priority for given order-type/order-source
    		    if (createOrderReq.hasPriority())
    		    {
    		        if (log.isWarnEnabled())
    		        {
    		            log.warn("Supplied priority[" + this.priority + "] for new order type[" + orderType.getMnemonic() + "] source["
    		                     + orderSource.getMnemonic() + "] is out of range: min[" + typeNSource.getMinPriority() + "] max["
    		                     + typeNSource.getMaxPriority() + "]. A priority value of[" + newPriority + "] will be used");
    		        }
    		    }
    		    this.priority = newPriority;
    		}
    		
    		// Missing flags and remarks get explicit defaults (false and an empty list), so no
    		// value from a previous request survives.
    		if (createOrderReq.hasStartOrder())
    		{
    		    this.startOrder = createOrderReq.getStartOrder();
    		}
    		else
    		{
    		    this.startOrder = false;
    		}
    		
    		if (createOrderReq.hasRemarks())
    		{
    		    this.remarks = createOrderReq.getRemarks();
    		}
    		else
    		{
    		    this.remarks = Collections.emptyList();
    		}
    	}
    	catch (BadParameterException bpe)
    	{
    		// Only the message is carried over into ParameterException; the original exception is
    		// not attached.
    		throw new ParameterException(bpe.getMessage());
    	}
    }

    /**
     * Returns the creation task's view whose mnemonic matches viewName, ignoring case. With no
     * name given, it returns the first view when the task has at most one view and otherwise
     * throws, because the choice would be ambiguous.
     */
    private static ViewTemplate getViewTemplate(MetaData metaData, OrderType type, OrderSource source, String viewName) throws OrderViewNotFoundException
    {
        try
        {
            OrderTypeNSource typeNSource = metaData.getOrderTypeNSource(type, source);
            CreationTask creationTask = (CreationTask) typeNSource.getCreationTask();
            List<ViewTemplate> creationViews = creationTask.getViews(typeNSource);
            ViewTemplate creationView = null;
            if (viewName != null)
            {
                // The loop stops at the first match, so when two views share a mnemonic in
                // different case the earlier one wins.
                for (ViewTemplate view : creationViews)
                {
                    if (view.getMnemonic().equalsIgnoreCase(viewName))
                    {
                        creationView = view;
                        break;
                    }
                    else
                    {
                        creationView = null;
                    }
                }
                // A named view that no entry matches is rejected with OrderViewNotFoundException.
                if (creationView == null)
                {
                    throw new OrderViewNotFoundException("Invalid view");
                }
            }
            else
            {
                if (creationViews.size() <= 1)
                {
                    creationView = creationViews.get(0);
                }
                else
                {
                    throw new OrderViewNotFoundException("View is not found.");
                }
            }
            return creationView;
        }
        catch (OrderViewNotFoundException ovnfe)
        {
            throw ovnfe;
        }
    }

    /**
     * The event carries the current time, the order IDs and state, and the caller's user name
     * rather than the request's.
     */
    private void sendOrderCreatedEvent(Order order, OrderSource orderSource, OrderType orderType, String reference, short priority) throws OMSException
    {
    	getOrderEventHelper().sendOrderCreatedEvent(new Date(), order.getOrderId(), order.getOrderHistId(), orderSource, orderType, reference, priority, getUserInfo().getName(), order.getState());
    }
}
