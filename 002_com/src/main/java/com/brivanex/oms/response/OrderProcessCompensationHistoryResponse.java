/*
 * Wraps a GetOrderCompensationsResponseDocument and exposes its order ID and compensation entries.
 * Nothing is copied into the inherited parameters, so each getter reads through the wrapped
 * document on every call.
 */
package com.brivanex.oms.response;

import com.metasolv.provisioning.ws.xmlbean.CompensationInfoType;
import com.metasolv.provisioning.ws.xmlbean.GetOrderCompensationsResponseDocument;
import com.brivanex.oms.request.BadParameterException;

public class OrderProcessCompensationHistoryResponse extends BaseResponse {

	private static final long serialVersionUID = 6806476243150743603L;
	
	private final GetOrderCompensationsResponseDocument responseDoc; 
	
    public OrderProcessCompensationHistoryResponse(final GetOrderCompensationsResponseDocument responseDoc) {
        super("ORDER_PROCESS_COMPENSATION_HISTORY_RESPONSE");
        this.responseDoc = responseDoc;
    }
    
    /** Getter
    * @return orderId
    */
    public Long getOrderID() throws BadParameterException {
        // Returns the document's value directly; this body never throws the declared
        // BadParameterException.
        return responseDoc.getGetOrderCompensationsResponse().getOrderId();
    }

    /** Getter
    * @return compensations
    */
    public CompensationInfoType[] getCompensationArray() {
        return responseDoc.getGetOrderCompensationsResponse().getCompensationArray();
    }
}
