/*
 * Stores a file attachment on an order remark and returns an Attachment describing it. process
 * reads the request fields and the remark change timeout setting. addAttachment then builds an
 * AddAttachmentProxy, streams the content into it, executes it and reads back the generated ID.
 * The proxy is kept in a field so closeResources can close it from process, both on the success
 * path and in the finally block.
 */
package com.brivanex.oms.handler.addattachment;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.model.order.Attachment;
import com.brivanex.oms.request.AddAttachmentRequest;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.AddAttachmentResponse;
import com.brivanex.oms.response.Response;

import java.sql.SQLException;

public class AddAttachmentHandlerEJB extends AbstractHandlerEJB {
    /**
     * Metadata key whose value is read as a whole number of hours.
     */
    private final String REMARK_CHANGE_INTERVAL = "remark_change_timeout_hours";
    private long orderID, orderHistoryID, remarkID;
    private String user;
    private Attachment attachment;
    private float changeInterval;
    private AddAttachmentProxy addAttachmentProxy = null;

    public Response process(Request request) throws OMSException, SQLException, ProxyException {
        try {

            getRequestParameters(request);
            Attachment resultAttachment = addAttachment();

            AddAttachmentResponse response = new AddAttachmentResponse();
            response.setAttachment(resultAttachment);

            closeResources();
            return response;
        } catch (BadParameterException bpe) {
            throw new ParameterException(bpe.getMessage());
        } finally {
            closeResources();
        }

    }

    protected void getRequestParameters(Request request) throws BadParameterException {
        try {
            AddAttachmentRequest addAttachmentRequest = (AddAttachmentRequest) request;
            orderID = addAttachmentRequest.getOrderID();
            orderHistoryID = addAttachmentRequest.getOrderHistID();
            user = addAttachmentRequest.getUser();
            remarkID = addAttachmentRequest.getRemarkID();
            attachment = addAttachmentRequest.getAttachment();
            String changeIntervalInString = getMetaData().getParameter(REMARK_CHANGE_INTERVAL);
            // configured in hours, passed on in days
            changeInterval = (float) Long.valueOf(changeIntervalInString) / 24;
        } catch (BadParameterException bpe) {
            throw bpe;
        }
    }

    private Attachment addAttachment() throws OMSException, SQLException, ProxyException {
        String attachmentName = attachment.getFilename();
        addAttachmentProxy = new AddAttachmentProxy(orderID, orderHistoryID, remarkID, user, attachmentName, changeInterval);
        // This must run before execute, since prepareStatement binds the stream that setDataSource
        // opens.
        addAttachmentProxy.setDataSource(attachment.getDataSource());
        try {
            addAttachmentProxy.execute();
        } finally {
            // The input stream is closed in finally so it is released even when execute throws;
            // the proxy itself is closed separately.
            addAttachmentProxy.closeReader();
        }
        // The ID is available only after execute, which stored it from the function's return
        // value.
        long attachmentID = addAttachmentProxy.getAttachmentID();
        if (addAttachmentProxy != null) {
            addAttachmentProxy.close();
        }
        Attachment resultAttachment = new Attachment();
        resultAttachment.setFilename(attachmentName);
        resultAttachment.setAttachmentID(attachmentID);
        // The result reuses the request's filename and data source and adds only the new
        // attachment ID.
        resultAttachment.setDataSource(attachment.getDataSource());

        return resultAttachment;
    }

    private void closeResources() throws ProxyException {
        if (addAttachmentProxy != null) {
            addAttachmentProxy.close();
        }
    }


}
