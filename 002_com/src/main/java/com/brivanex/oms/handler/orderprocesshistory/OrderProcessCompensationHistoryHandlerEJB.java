/*
 * Answers the GetOrderCompensations request: it lists every compensation recorded for an order and
 * returns them in an XMLBeans response document. Each record's type picks how its entry is built;
 * all entries get type, id and start, submit and completion times, fallout entries add the fallout
 * name and the raising task and history id from a rebuilt historical order DOM, and amendment
 * entries add the amendment order id. Checked failures while building a fallout entry are rethrown
 * unchecked, and a bad parameter becomes a ParameterException.
 */
package com.brivanex.oms.handler.orderprocesshistory;

import com.metasolv.provisioning.ws.xmlbean.AmendmentCompensationInfoType;
import com.metasolv.provisioning.ws.xmlbean.CompensationInfoType;
import com.metasolv.provisioning.ws.xmlbean.FalloutCompensationInfoType;
import com.metasolv.provisioning.ws.xmlbean.FalloutInitiatorType;
import com.metasolv.provisioning.ws.xmlbean.GetOrderCompensationsResponseDocument;
import com.metasolv.provisioning.ws.xmlbean.GetOrderCompensationsResponseType;
import com.metasolv.provisioning.ws.xmlbean.OrderCompensationType;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.order.cache.compensation.OrderCompensationsProxy;
import com.brivanex.oms.handler.orderdatahistory.AmendmentHOP;
import com.brivanex.oms.handler.orderdatahistory.FalloutRaisedHOPProxy;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.OrderProcessCompensationHistoryRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.OrderProcessCompensationHistoryResponse;
import com.brivanex.oms.response.Response;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.model.order.CompensationType;

import org.w3c.dom.Element;

public class OrderProcessCompensationHistoryHandlerEJB extends AbstractHandlerEJB {
    
	@Override
	public Response process(Request request) throws OMSException {
		
		try {
			// The cast assumes the caller passes an OrderProcessCompensationHistoryRequest; any
			// other Request type fails with ClassCastException.
			GetOrderCompensationsResponseDocument doc = getOrderCompensations((OrderProcessCompensationHistoryRequest)request);
			return new OrderProcessCompensationHistoryResponse(doc);
		}catch(BadParameterException bpe){
			// The request's parameter error is rethrown as the handler-level ParameterException
			// with the same message; unchecked exceptions from building the list pass through
			// unchanged.
			throw new ParameterException(bpe.getMessage());
		}
		
	}
	
	/** 
     * this class is a container for fallout-specific details required to fill GetOrderCompensations response
     */
    static class FalloutCompensationDetails {
	    /**
	     * Filled by getFalloutDetails from the fallout proxy and metadata; only mnemonic, task and
	     * history id are read back into the response.
	     */
	    private String falloutMnemonic;
	    private String falloutTask;
	    private long falloutHistId;
		private Collection<Element> falloutDataItems;
		
		private void setFalloutMnemonic(String falloutMnemonic){
			this.falloutMnemonic = falloutMnemonic;
		}
		
		private String getFalloutMnemonic(){
			return this.falloutMnemonic;
		}
		
		private void setFalloutTask(String falloutTask){
			this.falloutTask = falloutTask;
		}
		
		private String getFalloutTask(){
			return this.falloutTask;
		}
		
		private void setFalloutDataItems(Collection<Element> falloutDataItems){
			this.falloutDataItems = falloutDataItems;
		}
		
		private void setFalloutHistId(long falloutHistId){
			this.falloutHistId = falloutHistId;
		}
		
		private long getFalloutHistId(){
			return this.falloutHistId;
		}
    }
	
	/**
     * The GetOrderCompensations Service implementation
     */
    public static GetOrderCompensationsResponseDocument getOrderCompensations(OrderProcessCompensationHistoryRequest request) throws BadParameterException {

        GetOrderCompensationsResponseDocument responseDoc = GetOrderCompensationsResponseDocument.Factory.newInstance();
        GetOrderCompensationsResponseType orderCompensationsResponse = responseDoc.addNewGetOrderCompensationsResponse();
        
        // The order id is set before the list is built, so the response names the order even when
        // it has no compensations.
        orderCompensationsResponse.setOrderId(request.getOrderID());
        ArrayList<CompensationInfoType> compensationInfoList = getCompensationInfoList(request.getOrderID());
        // An order with no compensations leaves the compensation array unset rather than setting
        // an empty one.
        if(compensationInfoList.size() > 0) {
        	orderCompensationsResponse.setCompensationArray(compensationInfoList.toArray(new CompensationInfoType[0]));
        }
        
        return responseDoc;
    }
    
    public static ArrayList<CompensationInfoType> getCompensationInfoList(long orderId) throws BadParameterException {
    	ArrayList<CompensationInfoType> compensationInfoList = new ArrayList<CompensationInfoType>();
    	
		// Entries keep the order returned by getCompensations, one per record.
		for(OrderCompensationsProxy.CompensationRecord compensationRecord : OrderCompensationsProxy.getCompensations(orderId)) {
			CompensationInfoType compensationInfo = null;
			final CompensationType.Type compensationType = compensationRecord.getCompensationType();
			
			switch(compensationType) {
			case FALLOUT:
				compensationInfo = createFalloutCompensationInfo(orderId, compensationRecord);
				break;
			case AMEND:
				compensationInfo = createAmendCompensationInfo(orderId, compensationRecord);
				break;
			case CANCEL:
				compensationInfo = createCancelCompensationInfo(compensationRecord);
				break;
				
			// A compensation type outside FALLOUT, AMEND and CANCEL stops the whole list with an
			// unchecked exception.
			default:
				throw new RuntimeException("Unknown compensation type [" + compensationType.xmlValue() + "]");
			}
			compensationInfoList.add(compensationInfo);
		}
		
    	return compensationInfoList;
    }
    
    
    /**
     * creates and completes FalloutCompensationInfoType from compensation record and available information about referenced fallout
     */
    private static FalloutCompensationInfoType createFalloutCompensationInfo(long orderId, OrderCompensationsProxy.CompensationRecord compensationRecord){
        FalloutCompensationInfoType compensationInfo = FalloutCompensationInfoType.Factory.newInstance();
        // Common details go in first because the compensation id used for the fallout lookup is
        // read back from compensationInfo.
        fillCommonCompensationDetails(compensationInfo, compensationRecord);
        try {
        	FalloutCompensationDetails falloutDetails = getFalloutDetails(orderId,compensationInfo.getCompensationId());
        	compensationInfo.setFalloutName(falloutDetails.getFalloutMnemonic());
			// The initiator pairs the history id with the task mnemonic of the step that raised
			// the fallout.
			FalloutInitiatorType falloutInitiator = FalloutInitiatorType.Factory.newInstance(); 
			falloutInitiator.setHistId(falloutDetails.getFalloutHistId());
			falloutInitiator.setTask(falloutDetails.getFalloutTask());
			compensationInfo.setRaisedBy(falloutInitiator);
			return compensationInfo;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
    }
    
    /**
     * Runs the fallout proxy through OrderBuilder, which executes and closes it; the fallout, task
     * and history ids are read from the proxy afterwards and resolved to mnemonics through the
     * metadata. getFalloutDataItems also removes the isFallout flags from that DOM.
     */
    private static FalloutCompensationDetails getFalloutDetails(long orderId, long compensationId) throws ParserConfigurationException, SQLException, OMSException{
    	final MetaData metaData = MetaDataManager.getMetaData();
    	FalloutCompensationDetails falloutDetails = new FalloutCompensationDetails();
    	FalloutRaisedHOPProxy falloutHOPProxy = new FalloutRaisedHOPProxy(orderId,compensationId);
    	//build the order DOM and keep its fallout-flagged data items
    	falloutDetails.setFalloutDataItems(OrderDOMHelper.getFalloutDataItems(new OrderBuilder(DataBaseFormatFactory.instance()).buildOrderDOM(metaData,falloutHOPProxy)));
    	falloutDetails.setFalloutMnemonic(metaData.getFallout(falloutHOPProxy.getFalloutId()).getMnemonic());
    	falloutDetails.setFalloutTask(metaData.getTask(falloutHOPProxy.getFalloutTaskId()).getMnemonic());
    	falloutDetails.setFalloutHistId(falloutHOPProxy.getFalloutHistId());
    	return falloutDetails;
    }
    
    /**
     * A null date gives null, leaving the matching response time unset; otherwise the Calendar
     * uses the default time zone and locale.
     */
    private static Calendar CalendarFromDate(Date date) {
	    if (date == null)
	        return null;
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTime(date);
	    return calendar;
	}

    
	private static void fillCommonCompensationDetails(CompensationInfoType compensationInfo,
			OrderCompensationsProxy.CompensationRecord compensationRecord) {
		
		CompensationType.Type compensationType = compensationRecord.getCompensationType();
		
		// The compensation type is carried over by its XML string form, so the response enum must
		// have a value with the same text.
		compensationInfo.setCompensationType(OrderCompensationType.Enum.forString(compensationType.xmlValue().toString()));
		compensationInfo.setCompensationId(compensationRecord.getCompensationId());
		compensationInfo.setStarted(CalendarFromDate(compensationRecord.getStartTime()));
		compensationInfo.setSubmitted(CalendarFromDate(compensationRecord.getSubmitTime()));
		compensationInfo.setCompleted(CalendarFromDate(compensationRecord.getCompletionTime()));
	}
	    
    /**
     * Cancel entries carry only the common details.
     */
    private static CompensationInfoType createCancelCompensationInfo(OrderCompensationsProxy.CompensationRecord compensationRecord) {
    	CompensationInfoType compensationInfo = CompensationInfoType.Factory.newInstance();
    	fillCommonCompensationDetails(compensationInfo, compensationRecord);
    	return compensationInfo;
    }
    
    private static AmendmentCompensationInfoType createAmendCompensationInfo(long orderId,  OrderCompensationsProxy.CompensationRecord compensationRecord) {
    	AmendmentCompensationInfoType compensationInfo = AmendmentCompensationInfoType.Factory.newInstance();
    	fillCommonCompensationDetails(compensationInfo, compensationRecord);
    	// The amendment id is written as its decimal string, e.g. 1042 becomes "1042".
    	AmendmentHOP amendmentHOP = AmendmentHOP.getAmendmentHOP(orderId, compensationRecord.getCompensationId());
    	compensationInfo.setAmendmentOrderId(String.valueOf(amendmentHOP.getAmendmentId()));
		return compensationInfo;
    }
    
}
