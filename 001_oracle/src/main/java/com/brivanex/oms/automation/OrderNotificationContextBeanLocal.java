/*
 * Fetches the order XML through the core request controller and keeps two caches: the DOM of the
 * last fetch, and a Source taken from that DOM. getOrderData(Class) reuses the cached Source only
 * when it has exactly the requested class; otherwise it sends a GetOrderRequest, builds a DOM from
 * the response and, if the DOM wraps a Saxon node, caches that node as the Source. getOrder
 * fetches and then serializes the DOM into orderData once. XML requests and data updates go to the
 * controllers, and their failures are wrapped as OMSException, AutomationException or
 * OrderUpdateException.
 */
package com.brivanex.oms.automation;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.jsp.controller.CoreRequestController;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.request.GetOrderRequest;

import java.rmi.RemoteException;

import javax.xml.transform.Source;

import net.sf.saxon.dom.NodeOverNodeInfo;

import oracle.communications.ordermanagement.rule.XQueryFunction;
import oracle.communications.ordermanagement.rule.XQueryHelper;
import oracle.communications.ordermanagement.security.ControllerLocal;
import oracle.communications.ordermanagement.security.ControllerStaticHelper;
import oracle.communications.ordermanagement.util.dom.xml.BaseDocument;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.map.SingletonMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is the local implementation of the order notification context, which
 * reads the order data and processes requests through the local request
 * controller.
 * <p>
 *
 */
public class OrderNotificationContextBeanLocal extends OrderNotificationContextBean {

    /**
     * Serialization version.
     */
    private static final long serialVersionUID = -7486250195796851615L;

    private static final Log LOG = LogFactory.getLog(OrderNotificationContextBeanLocal.class);

    /**
     * Set only when the fetched DOM is a NodeOverNodeInfo; otherwise it keeps its earlier value,
     * which may be null.
     */
    private Source orderAsSource;

    /**
     * Replaced on every fetch that misses the cache; getOrder serializes from it.
     */
    private Document orderDataAsDom;

    /**
     * Creates an instance of the Order Notification Context for a given
     * orderId.
     */
    public OrderNotificationContextBeanLocal(long orderId, OrderState.Type orderState, long notificationId, long viewId,
            String notificationName, int notificationType, long notificationHistoryId, long automationId, String user,
            long cartridgeId, String namespace, String version) {
        super(orderId, orderState, notificationId, viewId, notificationName, notificationType, notificationHistoryId,
                automationId, user, cartridgeId, namespace, version);
    }

    @Override
    public boolean isGetOrderAsSourcePreferred() {
        return true;
    }

    /**
     * This method is used to get the Order XML document for a given OrderId.
     * <p/>
     * It will make a call to the <code>RequestController</code> to fetch the
     * order data unless a source of the requested class is already present.
     */
    @SuppressWarnings("unchecked")
    protected Source getOrderData(final Class responseClass) throws Exception {
        Source result;

        // Reuse needs exact class equality, so asking for any other Source class triggers a new
        // fetch even when a cached source exists.
        if (this.orderAsSource != null && responseClass.equals(this.orderAsSource.getClass())) {
            result = this.orderAsSource;
        } else {
            GetOrderRequest getOrderRequest = ControllerStaticHelper.createGetOrderRequest(getUser(), getOrderId(),
                    getViewId(), isAccept());
            // The single map entry names the requested response class, so the controller knows
            // what kind of Source to return.
            result = CoreRequestController.getRequestController().processRequestSourceResponse(getOrderRequest,
                    getUser(), new SingletonMap("RESPONSE_SOURCE_CLASS", responseClass.getName()));
            this.orderDataAsDom = XQueryHelper.buildDocumentAsDom(result);

            // If the DOM does not wrap a Saxon node, the raw response is returned and
            // orderAsSource is left as it was, so a later call with the same class fetches again.
            if (this.orderDataAsDom instanceof NodeOverNodeInfo) {
                this.orderAsSource = ((NodeOverNodeInfo) this.orderDataAsDom).getUnderlyingNodeInfo();
                result = this.orderAsSource;
            }
        }

        return result;
    }

    @SuppressWarnings({ "unchecked" })
    @Override
    protected void getOrderData() throws Exception {
        // The class is loaded by name through the thread's context class loader; a lookup failure
        // propagates as the declared Exception.
        Class responseClass = Thread.currentThread().getContextClassLoader()
                .loadClass(TaskContextLocal.RESPONSE_CLASS_NAME);

        getOrderData(responseClass);
    }

    @Override
    public Document processXMLRequestDom(final Element xmlRequest) throws RemoteException, OMSException {
        try {
            // The request element becomes the document element of a new BaseDocument, so the
            // controller receives a whole document.
            BaseDocument doc = new BaseDocument();
            doc.setDocumentElement(xmlRequest);
            Source result = CoreRequestController.getRequestController().processRequestSourceResponse(doc, getUser(),
                    TaskContextLocal.CORE_REQUEST_PARAMS);
            Document responseXMLDoc = XQueryHelper.buildDocumentAsDom(result);
            return responseXMLDoc;
        } catch (Exception e) {
            // Any failure, including a failure to build the DOM, is wrapped with its own message.
            throw new OMSException(e.getMessage(), e);
        }
    }

    @Override
    public Source getOrderAsSource(final Class responseClass) throws AutomationException {
        try {
            return getOrderData(responseClass);
        } catch (Exception e) {
            throw new AutomationException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public String getOrder() throws AutomationException {
        try {
            // getOrderData runs on every call, but once orderData is non-null it is returned as it
            // stands and is not rebuilt from a newer DOM.
            getOrderData();
            if (orderData == null) {
                orderData = XMLHelper.asXML(this.orderDataAsDom, false, true);
            }
            return orderData;
        } catch (Exception e) {
            throw new AutomationException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * This method is used to update the data of the order given an XML data
     * update element. Nothing is updated when the element is null or has no
     * child nodes.
     *
     * @exception OrderUpdateException
     *                When there is a problem updating the order.
     */
    @Override
    public void updateOrderDataDom(final Element xmlDataUpdate) throws OrderUpdateException, AutomationException {
        try {
            // A null element, or one without child nodes, skips the controller call entirely, with
            // no error.
            if (xmlDataUpdate != null && xmlDataUpdate.hasChildNodes()) {

                BaseDocument doc = new BaseDocument();
                doc.setDocumentElement(xmlDataUpdate);

                ((ControllerLocal) getController())
                        .updateOrderNoResponseByViewId(getUser(), getOrderId(), getViewId(), doc);
            }
        } catch (Exception ex) {
            // The message names the order and the view, for example "Error updating order data:
            // orderId[42] viewId[7]"; a failed cast to ControllerLocal ends up here too.
            throw new OrderUpdateException(new StringBuilder("Error updating order data: ")
                    .append("orderId[").append(getOrderId()).append("]")
                    .append(" viewId[").append(getViewId()).append(']')
                    .toString(), ex);
        }
    }

    @Override
    public boolean isInstanceOf(final String complexType, final String baseComplexType) throws AutomationException {
        // Delegates the type check to XQueryFunction, with no use of this context's order data.
        return XQueryFunction.isInstanceOf(complexType, baseComplexType);
    }

}
