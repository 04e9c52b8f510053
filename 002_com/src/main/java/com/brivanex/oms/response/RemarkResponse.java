/*
 * Response with an order's remarks, stored as a raw list under REMARK_LIST, and the order
 * reference number, stored under REFERENCE. It can be built empty or built directly with both
 * values.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.request.BadParameterException;

import java.util.List;

/**
 * Response holding the remarks of an order.
 *
 */
public class RemarkResponse extends BaseResponse
{
    public RemarkResponse() 
    {
        super(ResponseNameKeys.REMARK_RESPONSE);
    }
    
    public RemarkResponse(List remarkList, String orderRef) 
    {
        super(ResponseNameKeys.REMARK_RESPONSE);
        // The two-argument constructor just runs both setters in turn. Passing null stores
        // whatever setParameter does with null.
        setRemarkList(remarkList);
        setOrderReferenceNumber(orderRef);
    }    
    public List getRemarkList() throws BadParameterException
    {
        return getParameterAsList("REMARK_LIST");
    }

    public void setRemarkList(List remarkList) 
    {
        setParameter("REMARK_LIST", remarkList);
    }
    
    public String getOrderReferenceNumber() throws BadParameterException
    {
        // REFERENCE is the key ProcessExceptionResponse also uses for its reference string.
        return getParameterAsString("REFERENCE");
    }

    public void setOrderReferenceNumber(String orderRef) 
    {
        setParameter("REFERENCE", orderRef);
    }
}
