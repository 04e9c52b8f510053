/*
 * Base for responses carrying attachments. Subclasses pass their own name, and the attachment
 * collection is stored under the ATTACHMENTS parameter. It is read back through
 * getParameterAsCollection.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.model.order.Attachment;
import com.brivanex.oms.request.BadParameterException;

import java.util.Collection;

/**
 * The base class for remark/attachment responses.
 *
 */
public class RemarkBaseResponse extends BaseResponse
{
    public RemarkBaseResponse(String responseName) 
    {
        super(responseName);
    }
    
    public void setAttachments(Collection<Attachment> attachments) 
    {
        // The collection is stored as given and is not copied here.
        setParameter("ATTACHMENTS", attachments);
    }
    
    public Collection<Attachment> getAttachments() throws BadParameterException
    {
        return getParameterAsCollection("ATTACHMENTS");
    }    
}
