/*
 * Response type for an order copy that carries one flag, COPYREMARKS, passed to setParameter and
 * read back as a Boolean.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.request.BadParameterException;

public class CopyOrderResponse extends OrderProcessingResponse
{
    public CopyOrderResponse() { super( "COPY_ORDER_RESPONSE" ); }
    
    public void setCopyRemarks(boolean copy) { setParameter("COPYREMARKS", copy); }
    
    public Boolean isCopyRemarks() throws BadParameterException { return getParameterAsBoolean("COPYREMARKS"); }
}
