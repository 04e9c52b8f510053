/*
 * Response carrying a list of Reason objects under the REASON_LIST parameter. It can be built
 * empty and filled later, or built directly with a list.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.model.order.Reason;
import com.brivanex.oms.request.BadParameterException;

import java.util.List;

/**
 * Response holding a list of reasons.
 *
 */
public class ReasonResponse extends BaseResponse
{
    public ReasonResponse() 
    {
        super(ResponseNameKeys.REASON_RESPONSE);
    }
    
    public ReasonResponse(List<Reason> reasonList) 
    {
        super(ResponseNameKeys.REASON_RESPONSE);
        // Building with a list gives the same result as the no-argument constructor followed by
        // setReasonList.
        setReasonList(reasonList);
    }    
    public List<Reason> getReasonList() throws BadParameterException
    {
        // The raw list from getParameterAsList is returned as List<Reason>; element types are not
        // checked here.
        return getParameterAsList("REASON_LIST");
    }

    public void setReasonList(List<Reason> reasonList) 
    {
        setParameter("REASON_LIST", reasonList);
    }
}
