package com.brivanex.oms.handler.copyorder;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.OrderSourceNTypeNotFoundException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.createorder.CreateOrderHandlerEJB;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.ordertemplate.OrderViewTemplateHandlerEJB;
import com.brivanex.oms.handler.remark.RemarkHelper;
import com.brivanex.oms.handler.transition.AutomationEventInjector;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.CopyOrderRequest;
import com.brivanex.oms.request.CreateOrderRequest;
import com.brivanex.oms.request.NodeChangeData;
import com.brivanex.oms.request.OrderViewTemplateRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.CopyOrderResponse;
import com.brivanex.oms.response.CreateOrderResponse;
import com.brivanex.oms.response.OrderViewTemplateResponse;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.HandlerFactoryProxy;
import com.brivanex.oms.security.OMSSecurityException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.model.partitioning.PartitioningRealmMetaData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The CopyOrder process allows to copy an order - creates a new order,
 * whose data is a replicate of the order data of a specified order.
 * 
 * <p/>
 * If the original order belongs to the requested cartridge, the order is copied
 * directly in the database; otherwise a create order request is built from the
 * original order's data.
 * 
 * @see CopyOrderRequest
 * @see CopyOrderResponse 
 * <p/>
 * Note: This handler is also used to implement the "Amend Order" functionality. For
 * amend requests the order type and source are not checked.
 * 
 */
public class CopyOrderHandlerEJB extends AbstractHandlerEJB
{
	
	private CopyOrderResponse copyOrderRes = null;
	
	private long orderID;
	
	private OrderSource orderSource = null;
	
	private OrderType orderType = null;
	
	private String reference = null;
	
	/**
	 * -1 means "no priority given"; the original order's priority is then used.
	 */
	private short priority = -1;
	
	/**
	 * -1 means "no cartridge given"; the original order's cartridge is then used.
	 */
	private long cartridgeID = -1;
	
	/**
	 * SQL error codes that convertProxyException maps to a specific OMS exception.
	 */
	private static final int[] TYPE_SOURCE_NOT_FOUND_ERRORCODES = { 20005, 20040 };
	
	private static final int[] NOT_AUTHORIZED_ERRORCODES = { 20022 };
	
	private static final int[] ORDER_NOT_FOUND_ERRORCODES = { 20012 };
	
	private static final Log log = LogFactory.getLog(CopyOrderHandlerEJB.class);
	
	/**
	 * Copies the order specified in the request
	 */
	@Override
	public Response process(Request req) throws OMSException, ProxyException 
    {
		// Any request other than a CopyOrderRequest fails here with a ClassCastException.
		CopyOrderRequest request = (CopyOrderRequest)req;

		long originalOrderID;
		long targetCartridgeID;
		
		GetCartridgeIDByOrderIDProxy cartIDProxy = null;
		
		try
		{
			originalOrderID = request.getOrderID();
			targetCartridgeID = request.getCartridgeID();
		}
		catch(BadParameterException e)
		{
			throw new ParameterException(e.getMessage());
		}
		
		long sourceCartridgeID;
		
		try
		{
			// check if the order belongs to a cartridge		
			cartIDProxy = new GetCartridgeIDByOrderIDProxy(originalOrderID);
			ResultSet rs = cartIDProxy.execute();
			
			// No row means the original order has no recorded cartridge, and this is reported as a
			// bad parameter.
			if( !rs.next() )
			{
				throw new ParameterException("Unable to retrieve original order's cartridge ID");
			}
			
			sourceCartridgeID = rs.getLong(1);			
		}
		catch(SQLException e)
		{
			throw new InternalErrorException(e.getMessage());
		}
		finally
		{
			if (cartIDProxy != null)
			{
				try
				{
					// Close failures are ignored so they cannot hide the result or an exception
					// already thrown.
					cartIDProxy.close();
				}
				catch(Exception e)
				{}
			}
		}
		
		// If the cartridge ID of the original order is the same as the requested 
		// order, process with a direct database call. If this is not the
		// case, we need to perform invoke via the EJB because we need access to 
		// the order view to properly implement copy order
		
		if(sourceCartridgeID == targetCartridgeID)
		{
			// Same cartridge: the database copies the rows directly. Different cartridge: the data
			// has to be rebuilt through the target cartridge's view template.
			return copyOrderViaDB(request);
		}
		else
		{
			return copyOrderViaEJB(request);
		}		
	}
	
	/**
	 * Copy the order directly via the database
	 */
	private Response copyOrderViaDB(Request request) throws OMSException, ProxyException
    {

		// Fields hold per-request state and the bean instance can serve more than one request, so
		// they are cleared before being read; -1 and null then mean "take the original order's
		// value".
		resetState();
		
		MetaData metaData = getMetaData();
		
		CopyOrderProxy copyOrderProxy = null;
		try
		{
			// For amend requests this leaves orderSource and orderType null, and the fallbacks
			// below take them from the cached original order.
			getRequestParameters(request);

			CachedOrder cachedOrder;
			
			// get the current order details
			try
			{
				// The original order is loaded even when every override is supplied, because its
				// domain, states and cartridge are always needed.
				cachedOrder = OrderViewAndData.getCachedOrder(this.getMetaData(), this.getFormatFactory(), orderID);				
			}
			catch (SQLException x)
			{
				throw new OMSException("Error creating the order copy [" + orderID + "]", x);
			}
			
			//==========================================================================
			// Log copy order
			//==========================================================================
			OMSCatalogLogger.logOrderCopy(orderID,
									      (orderSource != null) ? orderSource.getID() : cachedOrder.getOrderTypeNSource().getOrderSource().getID(),
									      (orderType != null) ? orderType.getID() : cachedOrder.getOrderTypeNSource().getOrderType().getID());
			
			//==========================================================================
			// find the partition realm that will hold the new order
			//==========================================================================
			CartridgeDef cartridge;
			
			// cartridgeID stays -1 unless type and source were resolved, and in that case the
			// original order's cartridge is used.
			cartridge = metaData.getCartridge( (cartridgeID != -1) ? cartridgeID :  cachedOrder.getCartridgeId() );
			
			// The realm is chosen from the original order's domain together with the target
			// cartridge and order type.
			long partitioningRealmId =
				PartitioningRealmMetaData.getInstance()
					.findRealm(cachedOrder.getDomainId(),
							   cartridge,
							   (orderType != null) ? orderType : cachedOrder.getOrderTypeNSource().getOrderType()
							  )
					.getRealmId();
			
			//==========================================================================
			// get new order ID for the copied order
			//==========================================================================
			long newOrderID;
			// The new ID is allocated within the realm, so the realm has to be resolved first.
			newOrderID = HandlerFactoryProxy.getHandlerFactory().getNextOrderId(partitioningRealmId);
			
			// A missing reference is passed as an empty string, not null.
			copyOrderProxy = new CopyOrderProxy(newOrderID, 
					                            orderID,
					                            (!(orderSource == null)) ? orderSource.getID() : cachedOrder.getOrderTypeNSource().getOrderSource().getID(),
							                    (!(orderType == null)) ? orderType.getID() : cachedOrder.getOrderTypeNSource().getOrderType().getID(),
							                    (!(reference == null)) ? reference : "",				                    
							                    getUserInfo().getName(),
							                    (priority != -1) ? priority : cachedOrder.getPriority());
			
			// do the copy order
			copyOrderProxy.execute();
				
			// Inject automation events that need to be run
			try
			{
				AutomationEventInjector.sendEvents(copyOrderProxy);	
			}
			catch (Exception e)
			{
				OMSCatalogLogger.logOMSException(e);
				// A failed injection does not abort the method: the transaction is marked
				// rollback-only, and the response is still built and returned.
				setRollbackOnlyWithReason("Could not inject automation events successfully", e); 
			}
			
			
			copyOrderRes = new CopyOrderResponse();
			copyOrderRes.setOrderID(copyOrderProxy.getNewOrderID());
			copyOrderRes.setOrderHistID(copyOrderProxy.getNewOrderHistID());
			copyOrderRes.setOrderSource(
				(orderSource != null) ? orderSource : metaData.getOrderSource(cachedOrder.getOrderTypeNSource().getOrderSource().getID()));
			copyOrderRes.setOrderType((orderType != null) ? orderType : metaData.getOrderType(cachedOrder.getOrderTypeNSource().getOrderType().getID()));
			copyOrderRes.setPriority((priority != -1) ? priority : cachedOrder.getPriority());
			copyOrderRes.setCurrentOrderState(cachedOrder.getOrderState());
			copyOrderRes.setTargetOrderState(cachedOrder.getOrderTargetState());
			copyOrderRes.setCartridge(metaData.getCartridge( (cartridgeID != -1) ? cartridgeID :  cachedOrder.getCartridgeId() ));
			
			// The state ID returned by the database must be known to the metadata, otherwise the
			// copy fails.
			State state = metaData.getState(copyOrderProxy.getStateID());
			if(state == null)
			{
				throw new InternalErrorException("Invalid state ID received from database: " + copyOrderProxy.getStateID());
			}
			copyOrderRes.setState(state);
			
			if (reference != null)
				copyOrderRes.setReference(reference);
			
			boolean copyRemarks = false;			
			try
			{			
				// If this is a canned copy order request, check the copy remarks flags. 
				// The copy remarks flag is not applicable to "amend order" requests.
				
				if(0 == request.getClientType() || 3 == request.getClientType())
				{
					copyRemarks = ((CopyOrderRequest)request).isCopyRemarks();
				}		
			}
			catch (BadParameterException e)
			{
				throw new ParameterException(e.getMessage());
			}
			
			copyOrderRes.setCopyRemarks(copyRemarks);
			
			// copy the remarks attached to the original order's hierarchy
			if(copyRemarks)
			{
				long targetOrderID;
				long targetOrderHistID;
			// set target order ID and order hist ID from the response
				
				try
				{
					// Read back from the response, which holds the IDs assigned by the database
					// copy.
					targetOrderID = copyOrderRes.getOrderID();
					targetOrderHistID = copyOrderRes.getOrderHistID();
				}
				catch(BadParameterException e)
				{
					throw new ParameterException(e.getMessage());
				}
				
				RemarkHelper helper = 
					new RemarkHelper(metaData, targetOrderID, targetOrderHistID, getUserInfo().getName());
				
				helper.copyRemarks(orderID);	
			}			
			
			//log order created event
		    getOrderEventHelper().sendOrderCreatedEvent(
				new Date(),
				copyOrderProxy.getNewOrderID(),
				copyOrderProxy.getNewOrderHistID(),
				orderSource,
				orderType,
				reference,
				priority,
				getUserInfo().getName(),
		        getMetaData().getState(copyOrderProxy.getStateID()));
		    
		    // logging order copy success
		    
		    try
		    {
		    	// The success log is best effort; a failure to read the IDs is ignored.
		    	OMSCatalogLogger.logOrderCopySuccess(copyOrderRes.getOrderID(), copyOrderRes.getOrderHistID());
		    }
		    catch(BadParameterException e)
		    {}		    			
		}
		
		catch (ProxyException proxyEx)
		{
			// Throws a specific OMS exception for the error codes it recognises; for any other
			// code it returns and the original proxy exception is rethrown unchanged.
			convertProxyException(proxyEx);
			throw proxyEx;
		}
		finally
		{
			// The proxy is closed on every path, including after a converted exception.
			if (copyOrderProxy != null)
				copyOrderProxy.close();
		}
		return copyOrderRes;
	}
	
	/**
	 * Performs a copy order using the EJB instead of performing a direct DB copy. 
	 * This case must be performed when the cartridge of the source order differs
	 * from the requested cartridge.
	 * 
	 * The copy is performed by canning a create order request. If the result is successful, the current
	 * order copy handler returns a CopyOrderResponse.
	 * 
	 * Only attributes specified in the XML API view template can be specified in the
	 * CreateOrderRequest that will be submitted.
	 * 
	 * @param request The copy order request
	 * @return The copy order response
	 * @throws OMSException A general OMS error
	 * @throws ProxyException A database access error
	 */
	private Response copyOrderViaEJB(CopyOrderRequest request) throws OMSException, ProxyException
    {		
		// extract request parameters
		
		boolean copyRemarks = false;
        String targetOrderType;
        String targetOrderSource;
        long targetCartridgeID;
        String username;
        long sourceOrderID;
        int clientType;
        
        try
        {
        	targetOrderType = request.getOrderType();		
			targetOrderSource = request.getOrderSource();
			targetCartridgeID = request.getCartridgeID();
			username = request.getUserID();
			sourceOrderID = request.getOrderID();
			clientType = request.getClientType();
			
	   		// The copy-remarks flag is only read for XML and web service clients; for others it
	   		// stays false.
	   		if (Request.XML_CLIENT == clientType || Request.WS_CLIENT == clientType)
				copyRemarks = request.isCopyRemarks();
        }
        catch(BadParameterException e)
        {
        	throw new ParameterException(e.getMessage());
        }

        String reference = null;
        
        try
        {
        	// The reference is optional; a BadParameterException is treated as no reference.
        	reference = request.getReference();	
        }
        catch(BadParameterException e)
        {}
        	 
		CreateOrderRequest createOrderRequest = new CreateOrderRequest(clientType, username);		

		createOrderRequest.setOrderType(targetOrderType);
		createOrderRequest.setOrderSource(targetOrderSource);
		createOrderRequest.setAddMandatory(false);
		createOrderRequest.setCartridgeID(targetCartridgeID);	
				
		if(reference != null)
		{
			createOrderRequest.setReference(reference);			
		}
		
		//=================================================================================
		// Build the node change data from the specified order. 
		//=================================================================================
		
		ExtendedNodeChangeData nodeChangeDataRoot = buildNodeChangeDataFromOrder(sourceOrderID, clientType);
				
		// Build the order view template for the specified order type/source/cartridge. This
		// view template will help us determine which nodes/attributes to include in the 
		// create order request we need to construct. Basically, the view template will be used 
		// to prune nodes from the specified node change data.
		
		OrderViewTemplateResponse viewTemplateResponse = getViewTemplate(clientType, username, targetCartridgeID, targetOrderType, targetOrderSource);
		
		//=================================================================================
		// Prune the node change data built so that only nodes that are in the 
		// template are kept. If pruning the children means that there is nothing left,
		// do not include any data in the request
		//=================================================================================
		
		pruneNodeChangeData(viewTemplateResponse, nodeChangeDataRoot);
		
		// When pruning removes everything, no order data is set and the new order is created from
		// type, source and cartridge alone.
		if(!nodeChangeDataRoot.getChildren().isEmpty())
		{
			createOrderRequest.setOrderData(nodeChangeDataRoot);			
		}		
		
		// The create order handler is instantiated and called directly, so the new order passes
		// through its own validation.
		CreateOrderResponse createOrderResponse = (CreateOrderResponse)(new CreateOrderHandlerEJB()).processRequest(createOrderRequest);
		
		// convert the create order response into a copy order response
		
		CopyOrderResponse copyOrderResponse = convert(createOrderResponse);
		
		copyOrderResponse.setCopyRemarks(copyRemarks);
		
		MetaData metaData = getMetaData();
		
		if(metaData == null)
		{
			throw new InternalErrorException("Unable to retrieve metadata.");
		}
		
		// The state comes from the fixed ID 2, not from the create order response.
		State state = metaData.getState(2L);
		copyOrderResponse.setState(state);
		
		if (reference != null)
			copyOrderResponse.setReference(reference);
		
		if(copyRemarks)
		{
			long targetOrderID;
			long targetOrderHistID;
		// set target order ID and order hist ID from the response
			
			try
			{
				targetOrderID = copyOrderResponse.getOrderID();
				targetOrderHistID = copyOrderResponse.getOrderHistID();
			}
			catch(BadParameterException e)
			{
				throw new ParameterException(e.getMessage());
			}
			
			RemarkHelper helper = 
				new RemarkHelper(metaData, targetOrderID, targetOrderHistID, username);
			
			helper.copyRemarks(sourceOrderID);	
		}
		
		// copy order success
		
		try
	    {
	    	OMSCatalogLogger.logOrderCopySuccess(copyOrderResponse.getOrderID(), copyOrderResponse.getOrderHistID());
	    }
	    catch(BadParameterException e)
	    {}	
	    
		return copyOrderResponse;	
	}
	
	/**
	 * Converts a create order response into a copy order response.
	 * 
	 * @param response The create order response
	 * @return The corresponding copy order response
	 * @throws OMSException An error occurred during the conversion
	 */
	private CopyOrderResponse convert(CreateOrderResponse response) throws OMSException
	{
		long orderID;
		long orderHistID;
		
		OrderType type;
		OrderSource source;
		Short priority;
		OrderState.Type currentOrderState;
		OrderState.Type targetOrderState = null;
		CartridgeDef cartridge;
		
		try
		{
			orderID = response.getOrderID();
			orderHistID = response.getOrderHistID();
			type = response.getOrderType();
			source = response.getOrderSource();
			priority = response.getPriority();
			currentOrderState = response.getCurrentOrderState();			
			
			if(response.hasParameter("TargetOrderState"))
			{
				targetOrderState = response.getTargetOrderState();
			}
			
			cartridge = response.getCartridge();
		}
		catch(BadParameterException e)
		{
			throw new ParameterException(e.getMessage());
		}
		
		CopyOrderResponse copyOrderResponse = new CopyOrderResponse();
		
		copyOrderResponse.setOrderID(orderID);
		copyOrderResponse.setOrderHistID(orderHistID);
		copyOrderResponse.setOrderType(type);
		copyOrderResponse.setOrderSource(source);
		copyOrderResponse.setPriority(priority);
		copyOrderResponse.setCurrentOrderState(currentOrderState);
		copyOrderResponse.setTargetOrderState(targetOrderState);
		copyOrderResponse.setCartridge(cartridge);
		
		return copyOrderResponse;		
	}
	
	/**
	 * Builds a node change data instance from an existing order's data
	 */
	private ExtendedNodeChangeData buildNodeChangeDataFromOrder(long orderID, int clientType) throws OMSException, ProxyException
	{
		// JDBC column positions (1-based) in the GetOrderDataProxy result set.
		final int NODE_ID			= 1;
		final int NODE_INDEX		= 2;
		final int NODE_TYPE			= 3;
		final int NODE_VALUE_NUM	= 4;
		final int NODE_VALUE_TEXT	= 5;
		final int PARENT_NODE_INDEX	= 6;
		
		MetaData metaData = getMetaData();
		
		Map nodeChangeDataByID = new HashMap();
		XMLDataFormatFactory dataFormat = new XMLDataFormatFactory();
		
		GetOrderDataProxy proxy = null;
		ResultSet rs = null;
		
		try
		{
			proxy = new GetOrderDataProxy(orderID);
			rs = proxy.execute();
			
			while(rs.next())
			{
				// Nodes are keyed by node index, and the same map resolves parents.
				Long nodeIndex = new Long(rs.getLong(NODE_INDEX));
				ExtendedNodeChangeData nodeChange = (ExtendedNodeChangeData)nodeChangeDataByID.get(nodeIndex);
				
				// build the node change hierarchy
				
				if(nodeChange == null)
				{
					// Rows may arrive in any order. A node may already exist as an empty
					// placeholder created for a child whose row came first, and this row's data
					// then fills it in.
					nodeChange = new ExtendedNodeChangeData();					
					nodeChangeDataByID.put(nodeIndex, nodeChange);
				}
				
				// Index 0 is the root and has no parent; every other node is linked to its parent
				// so that pruning can remove it later through getParent().
				if(nodeIndex.longValue() != 0)
				{	
					Long parentIndex = new Long(rs.getLong(PARENT_NODE_INDEX));
					ExtendedNodeChangeData parent = (ExtendedNodeChangeData)nodeChangeDataByID.get(parentIndex);
					
					if(parent == null)
					{
						parent = new ExtendedNodeChangeData();						
						nodeChangeDataByID.put(parentIndex, parent);
					}
				
					parent.addChild(nodeChange);
					nodeChange.setParent(parent);
				}
				
				long nodeID = rs.getLong(NODE_ID);
				String nodeType = rs.getString(NODE_TYPE);
				
				// collect our information from the metadata and set it in the node change data
				
				MasterOrderTemplateNode node = 
					metaData.getMasterOrderTemplate()
					        .findMasterOrderTemplateNode(nodeID, nodeType);
				
				DataType dataType = node.getDataType();
				
				if(nodeIndex.longValue() == 0)
				{
					// The root takes the fixed mnemonic "_root" instead of its data type's
					// mnemonic.
					nodeChange.setMnemonic("_root");
				}
				else
				{
					nodeChange.setMnemonic(dataType.getMnemonic());	
				}
												
				int type = dataType.getType();
				nodeChange.setType(type);
				nodeChange.setLength(dataType.getLength());
				
				// Only rows of node type "V" carry a value; other rows only add structure,
				// mnemonic, type and length.
				if("V".equals(nodeType))
				{				
					switch(type)
					{
						case DataType.CURRENCY:
						case DataType.NUMERIC:
							double doubleVal = rs.getDouble(NODE_VALUE_NUM);
							
							// A SQL NULL leaves the value unset rather than storing 0.
							if(!rs.wasNull())
							{
								nodeChange.setDoubleValue(doubleVal);
							}
						break;
						
						case DataType.DATETIME:
							try
							{
								// Only XML API clients get the reformatted value; other clients
								// receive the database string as stored.
								if (clientType == Request.XML_CLIENT)
								{
									nodeChange.setValue(convertToXMLAPIDateTime(rs.getString(NODE_VALUE_TEXT)));
								}
								else
								{
									nodeChange.setValue(rs.getString(NODE_VALUE_TEXT));
								}
							}
							catch(ParseException e)
							{
								// One unparseable date aborts the whole copy as an internal error.
								throw new InternalErrorException(e.getMessage());
							}
						break;
						
						case DataType.DATE:
							try
							{
								if (clientType == Request.XML_CLIENT)
								{
									nodeChange.setValue(convertToXMLAPIDate(rs.getString(NODE_VALUE_TEXT)));
								}
								else
								{
									nodeChange.setValue(rs.getString(NODE_VALUE_TEXT));
								}
							}
							catch(ParseException e)
							{
								throw new InternalErrorException(e.getMessage());
							}
						break;
						
						default:
							nodeChange.setValue(rs.getString(NODE_VALUE_TEXT));
					}					
				}								
			}
			
			// Return the root				
			return (ExtendedNodeChangeData)nodeChangeDataByID.get(new Long(0));
		}
		catch(SQLException e)
		{
			throw new InternalErrorException(e.getMessage());
		}
		finally
		{
			if(rs != null)
			{
				try
				{	
					rs.close();
				}
				catch(SQLException e)
				{}
			}
			if(proxy != null)
			{
				try
				{
					proxy.close();
				}
				catch(Exception e)
				{}
			}
		}		
	}
	
	// Converts a database date string into an xml api date string
	private static String convertToXMLAPIDate(String date) throws ParseException
	{
		if(date == null)
		{
			return null;
		}
		
		// Parsing and formatting both use the default zone, so the calendar day is kept and only
		// the time part is dropped.
		SimpleDateFormat databaseFormat = new SimpleDateFormat("yyyy.MM.dd.HH:mm:ss");
		Date dbDate = databaseFormat.parse(date);
		
		SimpleDateFormat xmlAPIFormat = new SimpleDateFormat("yyyy-MM-dd");
		return xmlAPIFormat.format(dbDate);
	}

	// Converts a database date string (in GMT) into an xml api dateTime string
	private static String convertToXMLAPIDateTime(String date) throws ParseException
	{
		if(date == null)
		{
			return null;
		}
	
		SimpleTimeZone gmt = new SimpleTimeZone(0, "GMT");
		SimpleDateFormat databaseFormat = new SimpleDateFormat("yyyy.MM.dd.HH:mm:ss");
		// The stored value is read as GMT but formatted in the JVM's default zone with that zone's
		// short name appended. A stored 12:00:00 becomes 14:00:00 on a JVM at GMT+2, and the day
		// can roll over near midnight.
		databaseFormat.setTimeZone(gmt);
		Date dbDate = databaseFormat.parse(date);
		
		SimpleDateFormat xmlAPIFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss z");
		return xmlAPIFormat.format(dbDate);
	}

	
	/**
	 * Performs a call to the xml api view template handler to retrieve the view
	 * template from the specified cartridge, type, and source
	 * 
	 * @param clientType The client type of the request
	 * @param userID The user that should perform the operation
	 * @param cartridgeID The cartridge of the template to retrieve
	 * @param type The order type of the template to retrieve
	 * @param source The order source of the template to retrieve
	 * @return The view template response
	 */
	private OrderViewTemplateResponse getViewTemplate(int clientType, 
													  String userID, 
													  long cartridgeID, 
													  String type, 
													  String source) throws OMSException
	{
		OrderViewTemplateRequest request = new OrderViewTemplateRequest(clientType, userID);
		
		// The template is looked up by source and type within the target cartridge, because the
		// new order is created there.
		request.setRequestType(OrderViewTemplateRequest.BY_SOURCE_N_TYPE);
		request.setOrderType(type);
		request.setOrderSource(source);
		request.setCartridgeID(cartridgeID);
		
		return (OrderViewTemplateResponse)(new OrderViewTemplateHandlerEJB()).processRequest(request);
	}
	
//	 Prunes a node change data so that it contains only nodes found in the XML API view template
	
	private NodeChangeData pruneNodeChangeData(OrderViewTemplateResponse viewTemplateResponse, ExtendedNodeChangeData dataRoot) throws OMSException
	{		
		ViewNode templateRoot; 
		
		try
		{
			templateRoot = viewTemplateResponse.getOrderViewTemplateRoot();
		}
		catch(BadParameterException e)
		{
			throw new ParameterException(e.getMessage());
		}
		
		// Only the root's children are matched against the template; the root itself is always
		// kept.
		Collection templateChildren = templateRoot.getChildren();
		List rootChildren = dataRoot.getChildren();
		
		for(int i = 0; i < rootChildren.size(); i++)
		{	
			boolean decrement = removeIfNotInTemplateElements(templateChildren, (ExtendedNodeChangeData)rootChildren.get(i));
			
			if(decrement)
			{
				i--; //when the node changed data is removed, maintaining the same index will skip the next element
			}
		}
		
		return dataRoot;		
	}
		
//	Helper method to recursively prune node elements not found in templateElements. 
//	Return true if the child was removed, false if not
			
	private boolean removeIfNotInTemplateElements(Collection templateElements, ExtendedNodeChangeData data)
	{
		// Children of the matched template node; this stays empty when no match is found.
		Collection templateChildPeers = new ArrayList();

		boolean inTemplate = false;
		
		String nodeMnemonic = data.getMnemonic();
		int nodeType = data.getType();
		int nodeLength = data.getLength();
		
		for(Iterator i = templateElements.iterator(); i.hasNext();)
		{
			ViewNode templateNode = (ViewNode)i.next();	
			
			// not editable (read-only), cannot be included in the create request
			if(!templateNode.isEditable())
			{
				continue;
			}
			
			// check data against the template
			
			String templateMnemonic = templateNode.getMnemonic();
			int templateType = templateNode.getType();
			int templateLength = templateNode.getLength();
			
			// Mnemonic, type and length must all be equal; the first editable match wins, and its
			// children become the template for this node's children.
			if(nodeMnemonic.equals(templateMnemonic) && nodeType == templateType && nodeLength == templateLength)
			{
				templateChildPeers.addAll(templateNode.getChildren());
				inTemplate = true;
				break;
			}
		}
		
		//node was not found at the same level in the view template. 
		//Therefore, remove it entirely from the node change data
		
		boolean deleted = false;
		
		if(!inTemplate)
		{
			((ExtendedNodeChangeData)data.getParent()).removeChild(data);
			deleted = true;
		}
		else
		{
			//node was found. Try pruning the node's children recursively
			List dataChildren = data.getChildren();
			for(int i = 0; i < dataChildren.size(); i++)
		
			{
				ExtendedNodeChangeData child = (ExtendedNodeChangeData)dataChildren.get(i);
				boolean decrement = removeIfNotInTemplateElements(templateChildPeers,child);
				
				if(decrement)
				{
					i--; //when the node changed data is removed, maintaining the same index will skip the next element
				}
			}
			
			// if this is a repeatable node, and no children are left, remove it
			if(4 == data.getType() && data.getChildren().isEmpty())
			{
				((ExtendedNodeChangeData)data.getParent()).removeChild(data);
				deleted = true;
			}
		}
		
		return deleted;
	}
	
	/**
	 * This method initialize the internal variables for the handler
	 */
	private void resetState()
	{
		copyOrderRes = null;
		orderID = -1;
		orderSource = null;
		orderType = null;
		reference = null;
		priority = -1;
		cartridgeID = -1;
	}
	
	/**
	 * This method converts ProxyException with certain errorcodes to corresponding OMS exceptions.
	 * @param proxyEx
	 * @throws OMSException
	 */
	private void convertProxyException(ProxyException proxyEx) throws OMSException
	{
		// Only SQLException causes are mapped; any other cause returns without throwing.
		Throwable cause = proxyEx.getCause();

		if (cause instanceof SQLException)
		{
			SQLException sqlCause = (SQLException) cause;
			
			// check if the error code is any of OrderSourceNTypeNotFound
			
			if ( isOneOf(sqlCause, TYPE_SOURCE_NOT_FOUND_ERRORCODES) )
			{
				throw new OrderSourceNTypeNotFoundException(sqlCause.getMessage());
			}
			
			// check if the error code is a NOT_AUTHORIZED error
			
			if ( isOneOf(sqlCause, NOT_AUTHORIZED_ERRORCODES) )
			{
				throw new OMSSecurityException(sqlCause.getMessage());
			}
			
			// check if the error code is ORDER_NOT_FOUND
			
			if ( isOneOf(sqlCause, ORDER_NOT_FOUND_ERRORCODES) )
			{
				throw new OrderNotFoundException(sqlCause.getMessage());
			}
		}
	}
	
	/**
	 * This method extracts parameters from the request
	 * @param request the <tt>CopyOrderRequest</tt> object
	 * @throws OMSException throws {@link OMSException}
	 */
	private void getRequestParameters(Request request) throws OMSException
	{
		try
		{

			CopyOrderRequest copyOrderReq = (CopyOrderRequest) request;
			
			orderID = copyOrderReq.getOrderID();
			
			// We have to make sure that orderSource and orderType are initialized here
			
			orderSource = null;
			orderType = null;

			// for "amend order" request, do not check for type/source
			
			if (!(copyOrderReq.amendRequest())) 
			{
				// Mnemonics are resolved within the requested cartridge; an unknown one is
				// rejected as a bad parameter.
				orderSource = getMetaData().getOrderSource(copyOrderReq.getOrderSource(), copyOrderReq.getCartridgeID());
				
				if (orderSource == null)
				{
					throw new ParameterException("Invalid Order Source Mnmonic: "
					                             + ((CopyOrderRequest) request).getOrderSource());
				}

				orderType = getMetaData().getOrderType(copyOrderReq.getOrderType(), copyOrderReq.getCartridgeID());
				
				if (orderType == null)
				{
					throw new ParameterException("Invalid Order Type Mnmonic: "
					                             + ((CopyOrderRequest) request).getOrderType());
				}
				
			}
			
			// get priority only if order type is specified
			if ((orderType != null) && (orderSource != null))
			{
			cartridgeID = copyOrderReq.getCartridgeID();	
				
			if (copyOrderReq.hasReference())
				reference = copyOrderReq.getReference();
		
			// get the priority value and check if it is out of range (if so, set it to its nearest boundary)
			// NOTE: if this method is moved, order type and source must be checked for validity beforehand here
		
			OrderTypeNSource typeNSource =
				getMetaData().getOrderTypeNSource(orderType, orderSource);

			if (copyOrderReq.hasPriority())
			{
					priority = copyOrderReq.getPriority();
			}
			else
			{
					// A missing priority takes the default and is then range-checked like a
					// supplied one.
					priority = OrderTypeNSource.DEFAULT_ORDER_PRIORITY;
			}
				
			// An out-of-range priority is clamped to the nearer bound rather than rejected; with a
			// range of 1 to 9, a supplied 12 becomes 9 and a warning is logged.
			short newPriority = typeNSource.checkPriorityInRange(priority);	
		
			if (newPriority != priority)
			{
				if(log.isWarnEnabled())
				{
					log.warn("Supplied priority["
							 + priority
							 + "] for new order type["
							 + orderType.getMnemonic()
							 + "] source["
							 + orderSource.getMnemonic()
							 + "] is out of range: min["
							 + typeNSource.getMinPriority()
							 + "] max["
							 + typeNSource.getMaxPriority()
							 + "]. A priority value of["
							 + newPriority + "] will be used");
				}
				priority = newPriority;
			}
			}
		}
		catch (BadParameterException bpe)
		{
			throw new ParameterException(bpe.getMessage());
		}
	
	
	}
	
	
}
