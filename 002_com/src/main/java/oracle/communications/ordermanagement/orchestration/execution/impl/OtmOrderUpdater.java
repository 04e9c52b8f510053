/*
 * Sends an update-order request for the order in a task context and returns the handler's
 * response. Each request carries the order id and history id from the context, view id 0, an empty
 * remark list and the DO_NOT_REFORWARD_REQUEST parameter set to true. It is processed by a new
 * UpdateOrderHandlerEJB with the caller's UserInfo, which is looked up by user name in global
 * metadata. One entry point takes ready-made node modifications. The other builds modifications
 * from a DOM document's Add, Delete and Update elements, and with debug logging it first writes
 * that document to a file.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.automation.TaskContext;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.updateorder.UpdateOrderHandlerEJB;
import com.brivanex.oms.jsp.xmlapi.UpdateOrderProcessor;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.request.OrderNodeModification;
import com.brivanex.oms.request.UpdateOrderRequest;
import com.brivanex.oms.response.Response;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import oracle.communications.ordermanagement.request.Request;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility class to invoke an <i>updateOrder</i> request with order data update contents.
 */
class OtmOrderUpdater {

    private static final Log LOG = LogFactory.getLog(OtmOrderUpdater.class);
    /**
     * View id passed to every node modification built from an update document.
     */
    private static final long ORDER_TEMPLATE_VIEW = 0;
    /**
     * Null view name passed alongside the view id to each node modification.
     */
    private static final String EMPTYVIEW = null;
    /**
     * Order matters: the built list holds all Add modifications first, then Delete, then Update,
     * whatever their order in the document.
     */
    private static final String[] UPDATEREQUEST_ELEMENTS = { "Add", "Delete", "Update" }; //$NON-NLS-1$

    /**
     * Perform update order request from task context .
     *
     * @param context
     * @param userName
     * @param dataChangeList
     * @return reponse update order response
     * @throws OMSException
     */
    Response updateOrder(TaskContext context, String userName,
            List<OrderNodeModification> dataChangeList) throws OMSException {
        // Any null argument is rejected with error code 232, and the message includes all three
        // values.
        if (context == null || userName == null || dataChangeList == null)
            throw new OMSException(232, " context = " + context
                    + " userName " + userName + " updateDoc =" + dataChangeList);
        UpdateOrderRequest request = createRequest(context, userName);
        UserInfo userInfo = getUserInfo(userName);
        return processRequest(request, dataChangeList, userInfo);
    }

    /**
     * Perform update order request from task context and modified document.
     *
     * @param context
     * @param userName
     * @param updateDoc
     * @return reponse update order response
     * @throws OMSException
     */
    Response updateOrder(TaskContext context, String userName, Document updateDoc) throws OMSException {
        if (context == null || userName == null || updateDoc == null)
            throw new OMSException(232, " context = " + context + " userName "
                    + userName + " updateDoc =" + updateDoc);
        // Sets the same request fields that createRequest sets.
        UpdateOrderRequest request = new UpdateOrderRequest(Request.INTERNAL_CLIENT, userName);
        request.setOrderID(context.getOrderId());
        long histId = context.getOrderHistoryId();
        request.setOrderHistID(histId);
        request.setOrderViewID(0);

        // With debug logging enabled, the order data update contents are written to a file.
        if (LOG.isDebugEnabled()) {
            // File name joins the order id, a space and the current epoch milliseconds, and is
            // relative to the working directory, so repeated updates make separate files.
            File file = new File(context.getOrderId() + " " + Calendar.getInstance().getTimeInMillis()
                    + "_OTMUpdateOutput.xml");
            // Try-with-resources closes the writer; a write failure is only logged, and the update
            // still goes ahead.
            try (Writer output = new BufferedWriter(new FileWriter(file))) {
                output.append(XMLHelper.prettyPrintXML(updateDoc));
                output.flush();
                LOG.info("OTM data update output is available at: " + file.getAbsolutePath());
            } catch (IOException e) {
                LOG.error(e);
            }
        }

        UserInfo userInfo = getUserInfo(userName);
        List<OrderNodeModification> dataChangeList = new ArrayList<OrderNodeModification>();
        // Modifications are appended to the list that is then attached to the request.
        createOrderNodeModification(updateDoc, context,
                histId, ORDER_TEMPLATE_VIEW, EMPTYVIEW,
                userInfo, dataChangeList);
        request.setNodeUpdates(dataChangeList);

        request.setRemark(new ArrayList<String>());
        // Sets DO_NOT_REFORWARD_REQUEST to true on the request, the same as processRequest.
        request.setParameter("DO_NOT_REFORWARD_REQUEST", true);

        AbstractHandlerEJB handler = new UpdateOrderHandlerEJB();
        Response response = handler.processRequest(request, userInfo);
        if(response != null && LOG.isDebugEnabled()) {
           LOG.debug("Received Response: " + response.toString());
        }
        return response;
    }

    private void createOrderNodeModification(Document updateDoc, TaskContext context, long histId, long viewId,
            String view, UserInfo userInfo, List<OrderNodeModification> dataChangeList) {
        for (String updateReqElement : UPDATEREQUEST_ELEMENTS) {
            NodeList nodeList = getUpdateRequestElements(updateDoc, updateReqElement);
            // getElementsByTagName matches the unprefixed tag name at any depth in document order,
            // so each matching element becomes one modification.
            for (Node updateElement : XMLHelper.toIterable(nodeList)) {
                OrderNodeModification onm = UpdateOrderProcessor.
                        createOrderNodeUpdate(updateElement, context.getOrderId(), histId,
                        ORDER_TEMPLATE_VIEW, EMPTYVIEW, userInfo);
                dataChangeList.add(onm);
            }
        }
    }

    private NodeList getUpdateRequestElements(Document updateDoc, String tagname) {
        return updateDoc.getElementsByTagName(tagname);//$NON-NLS-1$
    }

    private UpdateOrderRequest createRequest(TaskContext context, String userName) {
        UpdateOrderRequest request = new UpdateOrderRequest(Request.INTERNAL_CLIENT, userName);
        request.setOrderID(context.getOrderId());
        long histId = context.getOrderHistoryId();
        request.setOrderHistID(histId);
        request.setOrderViewID(0);
        return request;
    }

    private Response processRequest(UpdateOrderRequest updateOrderRequest,
            List<OrderNodeModification> dataChangeList, UserInfo userInfo)
                    throws OMSException {
        // Replaces any node updates already on the request with the given list.
        updateOrderRequest.setNodeUpdates(dataChangeList);
        updateOrderRequest.setRemark(new ArrayList<String>());
        updateOrderRequest.setParameter("DO_NOT_REFORWARD_REQUEST", true);
        // A new handler is created for each request, so no handler state carries between calls.
        AbstractHandlerEJB handler = new UpdateOrderHandlerEJB();
        Response response = handler.processRequest(updateOrderRequest, userInfo);
        if(response != null && LOG.isDebugEnabled()) {
           LOG.debug("Received Response: " + response.toString());
        }
        return response;
    }

    private UserInfo getUserInfo(String userName) {
        // The user is looked up by name through global metadata; the result is passed to the
        // handler as is.
        MetaData metaData = MetaDataManager.getMetaData();
        return metaData.getUserInfoManager().getUserInfo(userName);
    }
}
