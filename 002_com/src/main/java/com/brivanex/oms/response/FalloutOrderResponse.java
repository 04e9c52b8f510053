/*
 * Base response for a fallout request that carries the order ID, a fallout status code and a
 * grace-period flag, each passed to setParameter under its own key.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.request.BadParameterException;

public class FalloutOrderResponse extends BaseResponse
{
    /**
     * Status codes for setFalloutStatus; getFalloutStatus returns -1, outside these three, when no
     * status was set.
     */
    public static final short FALLOUT_QUEUED = 0;
    public static final short FALLOUT_ACCEPTED = 1;
    public static final short ORDER_FAILED = 2;
    
    public FalloutOrderResponse() { super( "FALLOUT_RESPONSE" ); }
    
    public void setOrderID(long value) { setParameter("ORDER_ID", new Long(value)); }
    public Long getOrderID() throws BadParameterException { return getParameterAsLong("ORDER_ID"); }
    
    public void setFalloutStatus(short status) throws BadParameterException { setParameter("FALLOUT_STATUS", new Short(status)); }
    public short getFalloutStatus() throws BadParameterException 
    { 
        if ( hasParameter("FALLOUT_STATUS") )
            return getParameterAsShort("FALLOUT_STATUS").shortValue();
        else return -1; 
    }
    
    public void setInGracePirod(boolean b) { setParameter("IN_GRACE_PERIOD", new Boolean(b)); }
    /**
     * Reads IN_GRACE_PERIOD, the key written by setInGracePirod; unlike getFalloutStatus it does
     * no hasParameter check first.
     */
    public Boolean isInGracePeriod() throws BadParameterException { return getParameterAsBoolean("IN_GRACE_PERIOD"); }
}
