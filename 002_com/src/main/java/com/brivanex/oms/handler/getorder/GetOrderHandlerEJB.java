/*
 * Serves a get-order request by loading one order, either by history id or by view id or mnemonic,
 * and building a GetOrderResponse from it. process first calls getRequestParameters, which stores
 * the ids and the accept and active-thread flags in instance fields. getOrderObject then reads
 * those fields, so the calls must run in that order on each request. After loading, process may
 * check the transaction and the task's editability, attach a historical perspective, and add
 * remarks, an amendment summary and compensated task changes. A ProxyException whose cause is a
 * SQLException with a listed error code is rethrown as a specific OMS exception by
 * convertProxyException.
 */
package com.brivanex.oms.handler.getorder;

import com.metasolv.provisioning.ws.xmlbean.AmendmentDetailType;
import com.metasolv.provisioning.ws.xmlbean.AmendmentFilterLevelOfDetailType;
import com.metasolv.provisioning.ws.xmlbean.AmendmentStatusType;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.DomainIdOrderIdMismatchException;
import com.brivanex.oms.handler.OrderAccessHandler;
import com.brivanex.oms.handler.OrderExclusionException;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.OrderTemplateNotFoundException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.UnableToAcceptOrderException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.order.cache.compensation.OrderCompensationsProxy;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.handler.viewremark.ViewRemarkHelper;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.order.CompensatedTask;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.GetOrderRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.GetOrderResponse;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.OMSSecurityException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;

import oracle.communications.ordermanagement.model.order.CompensationType;
import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.workgroup.Workgroup;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The <CODE>GetOrderHandlerEJB</CODE> class is responsible for processing the
 * <CODE>GetOrderRequest</CODE> request.
 */
public class GetOrderHandlerEJB extends OrderAccessHandler {

	private static final Log log = LogFactory.getLog(GetOrderHandlerEJB.class);
	
    /**
     * Request state written by getRequestParameters and read by getOrderObject and process, so a
     * handler instance holds the values of the request it is processing.
     */
    private long    orderID;
    /**
     * Stays -1 until a request that carries a history id sets it.
     */
    private long    orderHistID = -1;
    /**
     * -1 means no view id was given, and getOrderObject then loads by orderViewMnemonic instead.
     */
    private long    orderViewID = -1;
    private String  orderViewMnemonic = null;
    private boolean histIDBased;
    private boolean activeThreadOnly;
    private boolean accept;
    private String  userName;
    private long orderChangeId;
    
    /**
     * SQL error codes that convertProxyException maps to exception types: codes in this array
     * become OrderNotFoundException, and the next three arrays map to unable-to-accept,
     * template-not-found and security exceptions.
     */
    private static final int[] ORDER_NOT_FOUND_ERRORCODES = {20012,20006};
    private static final int[] UNABLE_TO_ACCEPT_ORDER_ERRORCODES = {20023};
    private static final int[] VIEW_NOT_FOUND_ERRORCODES = {20040,20097};
    private static final int[] NOT_AUTHORIZED_ERRORCODES = {20022,20098};
    private long requestedDomainId = 0;

	/**
     * Retrieves the requested order, accepts it when requested and checks
     * that the transaction is allowed, then fills the response with the
     * order data, remarks, amendment summary and compensated task changes.
     *
     * @throws OMSException exception raised
     * @return response for the <CODE>GetOrderRequest</CODE>
     */

    @Override
    public Response process(Request request) throws OMSException, SQLException, ProxyException{
    	
    	// metaData and userName are read here because getOrderObject and the workgroup lookups
    	// below use them.
    	GetOrderRequest getOrderReq = (GetOrderRequest)request;
    	MetaData metaData = null;
    	metaData = getMetaData();
        userName = getUserInfo().getName();
        
        try{

        	/**************************************************************/
        	/* 1. Get request parameters                                  */
        	/**************************************************************/

        	getRequestParameters(request);
        	GetOrderResponse getOrderRes = new GetOrderResponse();                   
        	// Web clients may load an order even when accepting it fails, while every other client
        	// type passes true and has the load fail instead.
        	boolean failOnAcceptError = !request.isClientType(Request.WEB_CLIENT);
        	int format;
        	if (getOrderReq.isNoDataRequired() ){
        		// NO_ORDER_DATA_FORMAT is passed when the caller wants no order data, so
        		// getOrderDataFormat is skipped.
        		format = OrderCacheManager.NO_ORDER_DATA_FORMAT;
        	}else{
        		format = getOrderDataFormat(request);
        	}

        	/**************************************************************/
        	/* 2. Retrieve the order object from the repository           */
        	/**************************************************************/
        	Order order = null;
        	try{
	        	// Loads the order in the chosen format. The last argument is the request's order
	        	// data filter conditions.
	        	order = getOrderObject(getOrderReq, metaData,  failOnAcceptError, format, orderID, orderHistID, getOrderReq.getOrderDataFilterConditions());
        	} catch(OMSException ome){
        		// Exclusion and domain-mismatch failures are reported to the caller as a plain
        		// not-found, so the caller cannot tell these cases from a missing order.
        		if (ome instanceof OrderExclusionException || ome instanceof DomainIdOrderIdMismatchException ){
        			throw new OrderNotFoundException(ome.getLocalizedMessage());
        		}else{
        			throw ome;
        		}
        	}

        	/**************************************************************/
        	/* 3. Check transaction and determine editability            */
        	/**************************************************************/

        	if ( ( histIDBased && orderHistID != order.getOrderHistId() ) || request.isClientType(Request.WEB_CLIENT) ) {
        		try {
        			CachedOrder cachedOrder = OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(), orderID,getOrderReq.getRequestedDomainId());
        			// check if there are locks from other user on the objects which this 
        			// (current) request may change (this only applies when history id is passed in the request)
        			if ( histIDBased && orderHistID != order.getOrderHistId() && accept) {
        				// The transaction check runs only when the request is history-based, the
        				// history ids differ and accept was requested.
        				OrderTransactionHelper.checkTransactionAllowed(
        						cachedOrder, order.getExecutionMode(), getUserInfo(), request.isClientType(Request.INTERNAL_CLIENT), false,getOrderReq.getRequestedDomainId());                    	
        			}

        			// Determine whether current task is editable or not 
        			if (request.isClientType(Request.WEB_CLIENT) && histIDBased) {
        				// The editable flag is recomputed only for web clients loading by history
        				// id. The flag currently on the order is passed in as the starting value.
        				order.setEditable(OrderTransactionHelper.isTaskEditable(
        						cachedOrder, order.isEditable(), order.getExecutionMode(), order.getOrderHistId(), 
        						metaData, getUserInfo()));
        			}
        		} catch (OMSException ome){
        			if (ome instanceof OrderExclusionException || ome instanceof DomainIdOrderIdMismatchException ){
        				throw new OrderNotFoundException(ome.getLocalizedMessage());
        			}else{
        				throw ome;
        			}
        		}catch (SQLException x) {
        			// A SQLException from the cache lookup or the checks is wrapped together with
        			// the order id.
        			throw new OMSException("Error accepting order ["+orderID+"]",x);
        		}
        	}

        	/**************************************************************/
        	/* 4. Retrieve and set historical Order perspective			  */
        	/**************************************************************/

        	if (histIDBased && request.isClientType(Request.WEB_CLIENT) && 
        			(order.getExecutionMode() == TaskExecutionMode.Type.REDO||
        			order.getExecutionMode() == TaskExecutionMode.Type.UNDO	||
        			order.getExecutionMode() == TaskExecutionMode.Type.FAILED_REDO||
        			order.getExecutionMode() == TaskExecutionMode.Type.FAILED_UNDO)) {
        		try {
        			// The historical perspective is attached only for web, history-based requests
        			// whose execution mode is REDO, UNDO, FAILED_REDO or FAILED_UNDO. Any
        			// exception is wrapped with the order id and the history id.
        			DataInstance hopDI = OrderViewAndData.getHistoricalPerspectiveAsDataInstance(metaData, order.getOrderId(), order.getOrderHistId());
        			order.setHistoricalOrderPerspectiveDataInstance(hopDI);                		
        		} catch (Exception e) {
        			throw new OMSException("Error retrieving historical order perspective order["
        					+ orderID + "] histID[" + order.getOrderHistId() + "]", e);
        		} 
        	}

        	/**************************************************************/
        	/* 5. Fill the GetOrderResponse with relevant objects          */
        	/**************************************************************/
        	getOrderRes.setOrderDataAndTemplate(order);
        	getOrderRes.setOrderID(order.getOrderId());
        	getOrderRes.setReference(order.getReference());
        	getOrderRes.setCartridge(order.getOrderViewTemplate().getCartridge());
        	getOrderRes.setOrderSource(order.getOrderViewTemplate().getOrderSource());
        	getOrderRes.setOrderType(order.getOrderViewTemplate().getOrderType());
        	getOrderRes.setOrderHistID(order.getOrderHistId());
        	getOrderRes.setState(order.getState());
        	getOrderRes.setCurrentOrderState(order.getCurrentOrderState());
        	getOrderRes.setTargetOrderState(order.getTargetOrderState());
        	getOrderRes.setCreationDate(order.getCreationDate());        	
        	getOrderRes.setPriority(order.getPriority());
        	// The accepted user name is copied only when it is non-null and not blank after
        	// trimming.
        	if ( order.getAcceptedUserName() != null && !order.getAcceptedUserName().trim().equals("") ) {
        		getOrderRes.setAcceptedUserName(order.getAcceptedUserName());
        	}
        	// set process status
			getOrderRes.setProcessStatus(order.getProcessStatus()!=null?order.getProcessStatus():"n/a");
			
			if (histIDBased) {
				// set current task
				getOrderRes.setTask(order.getTask().getMnemonic());

				// set assigned workgroups
				if (order.getState()!=null&&order.getState().getID() == State.RECEIVED) {
					Collection<Workgroup> workgroups = metaData.getAssignableWorkGroups(
							order.getTask(), order.getExecutionMode());
					getOrderRes.setWorkgroups(workgroups);

				} else if ( order.getAcceptedUserName() != null
						&& !order.getAcceptedUserName().trim().equals("") ) {
					Collection<Workgroup> workgroups = metaData.getAssociatedWorkGroups(
							order.getTask(), order.getExecutionMode(), order.getAcceptedUserName());
					getOrderRes.setWorkgroups(workgroups);
				}
			
			}
			
			if (order.hasExpectedOrderCompletionDate()) {
				Date expectedOrderCompletionDateServerTime = order.getExpectedOrderCompletionDate();
				getOrderRes.setExpectedOrderCompletionDate(expectedOrderCompletionDateServerTime);
			}
			
			if(order.hasExpectedStartDate()) {
				getOrderRes.setExpectedStartDate(order.getExpectedStartDate());
			}
			
			if (order.hasExpectedDuration()) {
				getOrderRes.setExpectedDuration(order.getExpectedDuration());
			}
			
			if(order.hasRequestedDeliveryDate()) {
				getOrderRes.setRequestedDeliveryDate(order.getRequestedDeliveryDate());
			}
			
			/**************************************************************/
        	/* 6. Get order's remarks                                     */
        	/**************************************************************/
        	if( request.isClientType(Request.XML_CLIENT) && order.getRemarkCount() > 0 ) {
        		List remarkList = new ArrayList();
        		ViewRemarkHelper viewRemarkHelper = new ViewRemarkHelper(getUserInfo(), getMetaData(), orderID);
        		try {
                    viewRemarkHelper.processGetRemarks(remarkList, request.getMetaData());
                } catch (ProxyException px) {
                    throw px;
                } catch (SQLException sqlx) {
                    throw sqlx;
                } finally {
                	// A ProxyException raised while closing is ignored, so any exception from
                	// processGetRemarks is the one that propagates.
                	try{
                		viewRemarkHelper.closeResources(); 
                	} catch(ProxyException px){
                	}
                }
                getOrderRes.setRemarkList(remarkList);
        	}else{
        		getOrderRes.setRemarkList(Collections.EMPTY_LIST);
        	}

			/**************************************************************/
        	/* 7. Set amendments summary 								  */
        	/**************************************************************/
			AmendmentFilterLevelOfDetailType.Enum amendmentFilterLevelOfDetail = getOrderReq.getAmendmentFilterLevelOfDetail(); 
			// Amendment data is added only when the request names a level of detail. The base
			// order id is set for any level, but amendment details only for AMENDMENTS_SUMMARY.
			if (amendmentFilterLevelOfDetail != null) {
				OrderCompensationsProxy compensationProxy = new OrderCompensationsProxy(orderID);
				try {
					compensationProxy.execute();
					getOrderRes.setAmendedOrderId(compensationProxy.getBaseOrderId());
					
					//set amendment summary				
					if (amendmentFilterLevelOfDetail.equals(AmendmentFilterLevelOfDetailType.AMENDMENTS_SUMMARY)) {
							// The list's capacity is the size of the whole compensation list, but
							// only records of type AMEND add an entry.
							Collection<AmendmentDetailType> amendmentDetails = new ArrayList<AmendmentDetailType>(compensationProxy.getCompensationList().size());
							for (OrderCompensationsProxy.CompensationRecord compensation : compensationProxy.getCompensationList()) {
								if (CompensationType.Type.AMEND == compensation.getCompensationType()) {
									AmendmentDetailType amendment = AmendmentDetailType.Factory.newInstance();
									amendmentDetails.add(amendment);
									amendment.setAmendmentOrderId(String.valueOf(compensation.getAmendmentOrderId()));
									if (compensation.getSubmitTime()!=null) {
										Calendar received = new GregorianCalendar();
										received.setTime(compensation.getSubmitTime());
										amendment.setReceived(received);
									}
									if (compensation.getStartTime()!=null) {
										Calendar compensationStarted = new GregorianCalendar();
										compensationStarted.setTime(compensation.getStartTime());
										amendment.setCompensationStarted(compensationStarted);
									}
									if (compensation.getCompletionTime()!=null) {
										Calendar compensationCompleted = new GregorianCalendar();
										compensationCompleted.setTime(compensation.getCompletionTime());									
										amendment.setCompensationCompleted(compensationCompleted);
									}
									// The status checks run in order: skipped gives SKIPPED, no
									// start time gives QUEUED, a start time without a completion
									// time gives IN_PROGRESS, and a completion time gives
									// COMPLETED. For example, a record with a submit time and a
									// start time but no completion time becomes IN_PROGRESS.
									if (compensation.isSkippedAmending()) {
										amendment.setStatus(AmendmentStatusType.SKIPPED);
									}else if (compensation.getStartTime()==null) {
										amendment.setStatus(AmendmentStatusType.QUEUED);
									}else if (compensation.getCompletionTime()==null) {
										amendment.setStatus(AmendmentStatusType.IN_PROGRESS);
									}else if (compensation.getCompletionTime()!=null) {
										amendment.setStatus(AmendmentStatusType.COMPLETED);
									}
									if (!compensation.isVersionNull()) {
										amendment.setVersion(compensation.getVersion());
									}
								}
							}
							getOrderRes.setAmendmentDetails(amendmentDetails);
					}
				} finally {
					// The proxy is closed in the finally block, so it is closed even when execute
					// or reading its results fails.
					compensationProxy.close();
				}
			}
			
			/**************************************************************/
        	/* 8. Get compensated task changes							  */
        	/**************************************************************/
        	if (histIDBased && com.brivanex.oms.model.order.TaskExecutionMode.isCompensationMode(order.getExecutionMode())) {
                String recognizedChanges;
                if (format==68){
                     recognizedChanges = "urn:com:metasolv:oms:xmlapi:1";
                }else{
                     recognizedChanges =null;//not needed for DOMSource
                }

                // NB! : the changes are not returned for the orders retrieved by view id
                Order orderWithCompensatedData = getOrderObject(getOrderReq, metaData,  failOnAcceptError, 32, orderID, order.getOrderHistId(),getOrderReq.getOrderDataFilterConditions());
                // The request's order change id is used when the request has one. Otherwise
                // LATEST_IN_HISTORY is passed.
                CompensatedTask compensatedTask = CompensatedTask.getCompensatedTask(orderWithCompensatedData, getMetaData(), getFormatFactory(), (getOrderReq.hasOrderChangeId())?orderChangeId:CompensatedTask.LATEST_IN_HISTORY.longValue(), recognizedChanges);
				if (compensatedTask!=null) {
					getOrderRes.setCompensatedTask(compensatedTask);
					order.setCompensatedTask(compensatedTask);
				}
				OMSCatalogLogger.logOrderGetSuccess(orderID,"orderHistId",orderHistID);
        	}else{
        		OMSCatalogLogger.logOrderGetSuccess(orderID,"orderViewId", orderViewID);
        	}


        	return getOrderRes;
        }catch(BadParameterException bpe){
            // A parameter error found anywhere in the method is rethrown as ParameterException
            // with the original as its cause.
            throw new ParameterException(bpe.getMessage(),bpe);
        }catch(ProxyException proxyEx){
        	// convertProxyException throws a more specific exception when the SQL cause matches a
        	// listed code. Otherwise it returns, and the original ProxyException is rethrown.
        	convertProxyException(proxyEx);
        	throw proxyEx;
        }
    }//end of method process


	/**
	 * Chooses the order data format from the client type. XML clients get the XML format, or the
	 * SAX format when RESPONSE_SOURCE_CLASS names SAXSource. WS clients get SOAP, and all other
	 * client types get the DataInstance format.
	 */
	private int getOrderDataFormat(Request request) throws BadParameterException {
		int format;
		switch (request.getClientType()) {
		case Request.XML_CLIENT:
			// default value is DOM, an explicit SAX source request gets its own format
			format = OrderCacheManager.XML_ORDER_DATA_FORMAT;
			if (request.hasParameter("RESPONSE_SOURCE_CLASS")) {
				String sourceClass = request.getParameterAsString("RESPONSE_SOURCE_CLASS");
				// The parameter is compared with the class's full name, so only a value of
				// "javax.xml.transform.sax.SAXSource" selects the SAX format.
				if (SAXSource.class.getName().equals(sourceClass)) {
					format = OrderCacheManager.SAX_ORDER_DATA_FORMAT_WITH_GETORDER_NONS;
				} else if(DOMSource.class.getName().equals(sourceClass)){
					format = OrderCacheManager.XML_ORDER_DATA_FORMAT;
				} else {
					format = OrderCacheManager.XML_ORDER_DATA_FORMAT;
				}
			}
			break;
		case Request.WS_CLIENT:
			format = OrderCacheManager.SOAP_ORDER_DATA_FORMAT;
			break;
		default:
			format = OrderCacheManager.DATAINSTANCE_ORDER_DATA_FORMAT;
			break;
		}
		return format;
	}

	/**
	 * Chooses one of four OrderViewAndData lookups from the fields set by getRequestParameters: by
	 * history id with or without an order change id, by view mnemonic, or by view id.
	 */
	private Order getOrderObject(GetOrderRequest getOrderReq, MetaData metaData, 
			boolean failOnAcceptError, int  format, long orderID, long orderHistId, String[] orderDataFilters) throws OMSException {
		Order order = null;
		if (histIDBased){//by history ID
			if (!getOrderReq.hasOrderChangeId()) {
				order = OrderViewAndData.getOrderByHistoryId(format, metaData, orderID, orderHistId, accept, activeThreadOnly, userName, failOnAcceptError, getOrderReq.getByPassPriviledge(), orderDataFilters, getOrderReq.getRequestedDomainId());
			} else {
				order = OrderViewAndData.getOrderByHistoryId(format, metaData, orderID, orderHistId, accept, activeThreadOnly, userName, failOnAcceptError, getOrderReq.getByPassPriviledge(), orderChangeId, orderDataFilters, getOrderReq.getRequestedDomainId());
			}
			
		} else {// by view id or mnemonic
			// getRequestParameters leaves orderViewID at -1 when a mnemonic was given, so -1 here
			// selects the mnemonic lookup.
			if (orderViewID == -1){	
				order = OrderViewAndData.getOrderByViewId(format, metaData, orderID, orderViewMnemonic, getUserInfo(), userName, failOnAcceptError, getOrderReq.getFilterNodes(), orderDataFilters, getOrderReq.getRequestedDomainId());
			} else {
				// View id 0 with the privilege bypass requested passes false as the last argument.
				// The other branch passes the negated bypass flag.
				if ((orderViewID==0) && (getOrderReq.getByPassPriviledge())) {
					order = OrderViewAndData.getOrderByViewId(format, metaData, orderID, orderViewID, (long) -1, userName, failOnAcceptError, false, getOrderReq.getRequestedDomainId());
				} else {
					order = OrderViewAndData.getOrderByViewId(format, metaData, orderID, orderViewID, (long) -1, userName, failOnAcceptError, !getOrderReq.getByPassPriviledge(), getOrderReq.getRequestedDomainId());
				}
			}
		}
		return order;
	}

	/**
	 * Returns normally when the cause is not a SQLException or its code is in none of the four
	 * arrays. The arrays are checked in order, and the first match determines the exception
	 * thrown.
	 */
	private void convertProxyException(ProxyException proxyEx)
			throws OMSException {
		Throwable cause = proxyEx.getCause();
    	if (cause instanceof SQLException){
    		SQLException sqlCause = (SQLException)cause;
    		if (isOneOf(sqlCause, ORDER_NOT_FOUND_ERRORCODES)){
    			throw new OrderNotFoundException(sqlCause.getMessage());
    		}
    		if (isOneOf(sqlCause, UNABLE_TO_ACCEPT_ORDER_ERRORCODES)){
    			throw new UnableToAcceptOrderException(sqlCause.getMessage());
    		}
    		if (isOneOf(sqlCause, VIEW_NOT_FOUND_ERRORCODES)){
    			throw new OrderTemplateNotFoundException(sqlCause.getMessage());
    		}
    		if (isOneOf(sqlCause, NOT_AUTHORIZED_ERRORCODES)){
    			throw new OMSSecurityException(sqlCause.getMessage());
    		}
    	}
	}
	
	/**
     * Retrieves the parameters that are contained inside the request.
     * @param request Request containing the parameters
     * @throws BadParameterException exception raised
     */

    private void getRequestParameters(Request request) throws BadParameterException {
    	try{
	    	GetOrderRequest getOrderReq = (GetOrderRequest) request;              
	    	// The order id is read for every request. Loading then uses either the history id or
	    	// the view fields.
	    	orderID = getOrderReq.getOrderID();
	        activeThreadOnly = getOrderReq.isActiveThreadOnly();        
	        // Accept is honoured only when an active-thread-only request is made. For example,
	        // accept=true with activeThreadOnly=false stores false.
	        accept = activeThreadOnly? getOrderReq.getAccept(): false;
	       	// The view fields are reset here so a mnemonic or view id from an earlier request on
	       	// this instance is not reused.
	       	orderViewMnemonic = null;orderViewID = -1;
	        requestedDomainId = getOrderReq.getRequestedDomainId();
	        // A history id takes precedence over any view parameters, and an order change id is
	        // read only in this branch.
	        if (getOrderReq.hasOrderHistID()){
	        	orderHistID = getOrderReq.getOrderHistID();
	        	OMSCatalogLogger.logOrderGet(orderID, "orderHistId", orderHistID);
	        	histIDBased = true;
	        	if (getOrderReq.hasOrderChangeId()) {
	        		orderChangeId = getOrderReq.getOrderChangeId();
	        	}
	        } else {
	        	//if view [MNEMONIC] is given use it, otherwise - view ID
	        	if (getOrderReq.hasViewMnemonic()){
	        		orderViewMnemonic = getOrderReq.getViewMnemonic();
	        		OMSCatalogLogger.logOrderGetParam(orderID, "orderViewMnemonic", orderViewMnemonic);
	        	}else{
	        		orderViewID = getOrderReq.getViewID();
	        		OMSCatalogLogger.logOrderGet(orderID,"orderViewId", orderViewID);
	        	} 
	        	histIDBased = false;
	        }
    	}catch(BadParameterException bpe){
            throw bpe;
        }
    }//end of method getRequestParameters

}//end of class
