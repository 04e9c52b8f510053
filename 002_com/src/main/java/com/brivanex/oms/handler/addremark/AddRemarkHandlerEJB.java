/*
 * Adds a remark through remarkHelper, which comes from the base class. process reads the remark
 * text and attachments, writes the text to get a new remark ID, adds the attachments under that
 * ID, and returns the ID together with the resulting attachments.
 */
package com.brivanex.oms.handler.addremark;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.remark.RemarkBaseHandlerEJB;
import com.brivanex.oms.model.order.Attachment;
import com.brivanex.oms.request.AddRemarkRequest;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.AddRemarkResponse;
import com.brivanex.oms.response.Response;

import java.sql.SQLException;
import java.util.Collection;

public class AddRemarkHandlerEJB extends RemarkBaseHandlerEJB {
    final private String ACTION = "adding remark";

    protected String remark;
    protected Collection<Attachment> attachments;
    
    @Override
    public Response process(Request request) throws OMSException, SQLException, ProxyException {
        try {
            getRequestParameters(request);
            
            // The remark ID from the text insert is needed before any attachment can be linked to
            // it.
            long remarkID = remarkHelper.addRemarkText(remark);
            Collection<Attachment> resultAttachments = remarkHelper.addAttachments(attachments, remarkID);
            // Resources are closed here on success and again in the finally block.
            remarkHelper.closeResources();
            
            AddRemarkResponse response = new AddRemarkResponse();
            response.setNewRemarkID(remarkID);
            response.setAttachments(resultAttachments);
            return response;
        } catch (BadParameterException bpe) {
            // Parameter errors come back to the caller as ParameterException.
            throw new ParameterException(bpe.getMessage());
        }
        finally {
            // The null check keeps cleanup from failing when remarkHelper was never set.
            if (remarkHelper != null)
                remarkHelper.closeResources();
        }
    }
    
    @Override
    protected void getRequestParameters(Request request) throws BadParameterException, OMSException {
        // The base parameters are read first, then the remark text and attachments from the cast
        // request.
        super.getRequestParameters(request);
        AddRemarkRequest addRemarkRequest = (AddRemarkRequest) request;
        remark = addRemarkRequest.getRemark();
        attachments = addRemarkRequest.getAttachments();
    }

    @Override
    protected final String getAction() {
        // Gives the base class the action text "adding remark".
        return ACTION;
    }
}
