/*
 * Order-processing response for order creation that adds three optional parameters: an amendment
 * flag, an amendment status and a matched order ID. Each getter checks hasParameter first, so an
 * unset value yields a default (false, null or -1) without calling the typed reader.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.request.BadParameterException;

public class CreateOrderResponse extends OrderProcessingResponse
{               
        private static final long serialVersionUID = -7441066651767201832L;

		public CreateOrderResponse() { super( "CREATE_ORDER_RESPONSE" ); }
        
        public void setAmendment(boolean b) { setParameter("AMENDMENT", new Boolean(b)); }
        public void setAmendmentStatus(short b) { setParameter("AMENDMENT_STATUS", new Short(b)); }
        public void setMatchedOrderID(long b) { setParameter("MATCHED_ORDER_ID", new Long(b)); }
        
        public boolean isAmendment() throws BadParameterException {
        	if (hasParameter("AMENDMENT"))
        		return getParameterAsBoolean("AMENDMENT").booleanValue();
        	else
        		return false;
        }
        public Long getMatchedOrderID() throws BadParameterException 
        {
            if (hasParameter("MATCHED_ORDER_ID"))
            	return getParameterAsLong("MATCHED_ORDER_ID");
        	else
        		return null;
        }
        
        /**
         * Returns -1 when AMENDMENT_STATUS was never set, so callers can tell an unset status from
         * a stored 0.
         */
        public short getAmendmentStatus() throws BadParameterException {
        	if (hasParameter("AMENDMENT_STATUS"))
        		return getParameterAsShort("AMENDMENT_STATUS").shortValue();
        	else
        		return -1;
        }
}
