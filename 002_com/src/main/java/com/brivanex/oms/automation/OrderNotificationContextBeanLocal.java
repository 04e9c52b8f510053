/*
 * Local variant of the order notification context that reads the order through the core request
 * controller and caches it two ways, as a Source and as a DOM. getOrderData fetches the order for
 * the requested Source class and builds a DOM from the response. When that DOM wraps an underlying
 * node, the node is kept as the cached Source. getOrder serializes the cached DOM into the
 * inherited orderData string, and updates and raw requests wrap the caller's element in a new
 * BaseDocument.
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

public class OrderNotificationContextBeanLocal extends OrderNotificationContextBean {

	private static final long serialVersionUID = -7486250195796851615L;

	private static final Log LOG = LogFactory.getLog(OrderNotificationContextBeanLocal.class);

	/**
	 * Both caches are filled by getOrderData. orderAsSource is reused only when a later request
	 * asks for exactly its runtime class.
	 */
	private Source orderAsSource;
	private Document orderDataAsDom;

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

	protected Source getOrderData(Class sourceClass) throws Exception {
		Source result;
		// A cache hit needs the same runtime class, so a subclass or interface does not match. Any
		// other class causes a fresh fetch, which also replaces orderDataAsDom.
		if (orderAsSource != null && sourceClass.equals(orderAsSource.getClass())) {
			result = orderAsSource;
		} else {

			GetOrderRequest request = ControllerStaticHelper.createGetOrderRequest(getUser(), getOrderId(), getViewId(), isAccept());

			result = CoreRequestController.getRequestController().processRequestSourceResponse(request, getUser(),
					new SingletonMap("RESPONSE_SOURCE_CLASS", sourceClass.getName()));
			// prepare order doc for invocation of other methods but do not update order data
			orderDataAsDom = XQueryHelper.buildDocumentAsDom(result);
			// When the DOM is a view over another node tree, that tree becomes both the returned
			// result and the cached Source. Later calls hit the cache only if they request that
			// node's class.
			if (orderDataAsDom instanceof NodeOverNodeInfo) {
				// reuse the underlying node as the cached source
				orderAsSource = ((NodeOverNodeInfo) orderDataAsDom).getUnderlyingNodeInfo();
				result = orderAsSource;
			}
		}
		return result;
	}

	/**
	 * Loads the order data using the default response class
	 */
	@Override
	protected void getOrderData() throws Exception {
		// Loads the default response class by name through the thread's context class loader, so
		// the class must be visible to that loader or loadClass throws.
		getOrderData(Thread.currentThread().getContextClassLoader().loadClass(
				TaskContextLocal.RESPONSE_CLASS_NAME));
	}

	/**
	 * Process the Core OSM request
	 */
	public Document processXMLRequestDom(Element xmlRequest) throws RemoteException, OMSException {
		try {
			BaseDocument doc = new BaseDocument();
			doc.setDocumentElement(xmlRequest);
			Source source = CoreRequestController.getRequestController()
					.processRequestSourceResponse(doc, getUser(), TaskContextLocal.CORE_REQUEST_PARAMS);
			return XQueryHelper.buildDocumentAsDom(source);
		} catch (Exception e) {
			// Wraps any failure, including one from building the document, in OMSException and
			// keeps the message and cause.
			throw new OMSException(e.getMessage(), e);
		}
	}

	public Source getOrderAsSource(Class sourceClass) throws AutomationException {
		try {
			return getOrderData(sourceClass);
		} catch (Exception e) {
			throw new AutomationException(e.getLocalizedMessage(), e);
		}
	}

	public String getOrder() throws AutomationException {
		try {
			getOrderData();
			// orderData is assigned only while null. Later calls still run getOrderData but return
			// the string serialized on the first call.
			if (orderData == null) {
				orderData = XMLHelper.asXML(orderDataAsDom, false, true);
			}
			return orderData;
		} catch (Exception e) {
			throw new AutomationException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Updates the order data at the view ID of this context
	 * 
	 * @param xmlDataUpdate - the data to commit
	 */
	public void updateOrderDataDom(Element xmlDataUpdate) throws OrderUpdateException, AutomationException {
		try {
			// A null element, or one with no child nodes, sends nothing, so an empty update is a
			// no-op rather than an error.
			if (xmlDataUpdate != null && xmlDataUpdate.hasChildNodes()) {
				BaseDocument doc = new BaseDocument();
				doc.setDocumentElement(xmlDataUpdate);
				((ControllerLocal) getController()).updateOrderNoResponseByViewId(getUser(), getOrderId(),
						getViewId(), doc);
			}
		} catch (Exception ex) {
			// Any failure, including the cast of getController() to ControllerLocal, becomes an
			// OrderUpdateException that names the order and view ids.
			throw new OrderUpdateException("Error updating order data: orderId[" + getOrderId()
					+ "] viewId[" + getViewId() + "]", ex);
		}
	}

	public boolean isInstanceOf(String complexType, String baseComplexType) throws AutomationException {
		return XQueryFunction.isInstanceOf(complexType, baseComplexType);
	}

}
