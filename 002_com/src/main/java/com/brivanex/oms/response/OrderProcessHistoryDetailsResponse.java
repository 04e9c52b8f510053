/*
 * Wraps a GetOrderProcessHistoryResponseDocument under a fixed response name and exposes the whole
 * document, its order ID, its process history and its compensation. Values are not copied into the
 * inherited parameters. Each getter reads through the wrapped document when called, so later
 * changes to the document are visible.
 */
package com.brivanex.oms.response;

import com.metasolv.provisioning.ws.xmlbean.CompensationInfoType;
import com.metasolv.provisioning.ws.xmlbean.GetOrderProcessHistoryResponseDocument;
import com.metasolv.provisioning.ws.xmlbean.ProcessHistoryPerspectiveType;
import com.brivanex.oms.request.BadParameterException;

public class OrderProcessHistoryDetailsResponse extends BaseResponse {

	private static final long serialVersionUID = 0L;
	
	private final GetOrderProcessHistoryResponseDocument responseDoc; 
	
    public OrderProcessHistoryDetailsResponse(final GetOrderProcessHistoryResponseDocument responseDoc) {
        super("ORDER_PROCESS_HISTORY_DETAILS_RESPONSE");
        this.responseDoc = responseDoc;
    }
    
    /** Getter
    * @return responseDoc
    */
    public GetOrderProcessHistoryResponseDocument getResponseDocument() {
        // Returns the wrapped document itself, so callers can reach fields that have no dedicated
        // getter.
        return responseDoc;
    }
    
    /** Getter
    * @return orderId
    */
    public Long getOrderID() throws BadParameterException {
        // This body throws no BadParameterException despite the declaration.
        return responseDoc.getGetOrderProcessHistoryResponse().getOrderId();
    }
    
    /** Getter
    * @return processHistory
    */
    public ProcessHistoryPerspectiveType getProcessHistory () {
        return responseDoc.getGetOrderProcessHistoryResponse().getProcessHistory();
    }
    
    /** Getter
    * @return compensation
    */
    public CompensationInfoType getCompensation() {
        return responseDoc.getGetOrderProcessHistoryResponse().getCompensation();
    }
}
