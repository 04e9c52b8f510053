/*
 * Task context that reads and updates one order's data through the local core request controller.
 * getOrder, getOrderAsSource and getOrderAsDom all go through getOrderData, which builds a
 * GetOrderRequest in getOrder and turns the response into a DOM. getOrderData then adopts the
 * OrderHistID found in that response as the context's order history ID, so later updates use that
 * ID. The static initializer reads the response Source class from a system property and builds the
 * shared parameter map that getOrder and processXMLRequestDom pass to the controller. invokeOtm
 * loads the current order and the task's history snapshot and runs the OTM generator over them.
 */
package com.brivanex.oms.automation;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.jsp.controller.CoreRequestController;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.request.GetOrderRequest;
import com.brivanex.oms.util.xml.XPathHelper;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.dom.NodeOverNodeInfo;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationManager;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerOrchestrationPlanManagerFactory;
import oracle.communications.ordermanagement.orchestration.execution.impl.OtmGeneratorImpl;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationModelFactory;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationPlanGeneratorException;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.rule.XQueryFunction;
import oracle.communications.ordermanagement.rule.XQueryHelper;
import oracle.communications.ordermanagement.security.ControllerLocal;
import oracle.communications.ordermanagement.security.ControllerStaticHelper;
import oracle.communications.ordermanagement.util.dom.xml.BaseDocument;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.map.SingletonMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.jaxen.JaxenException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Automation Task Context. Task Context controlling task instance and holding
 * task data. <br/>
 * Class represents one task instance execution. Class includes order metadata
 * and allows expose order data to automation logic and update order data.
 * <p>
 * TaskContextLocal class works directly with the local Order Management
 * request controller. Instantiation of the requested order data object is
 * delayed until the method {@link #getOrderData()} or {@link #getOrderAsDom()}
 * is invoked by the automation logic.
 * </p>
 */
public class TaskContextLocal extends TaskContextBean {

	/**
	 * System property key, the fully qualified class name followed by ".RESPONSE_SOURCE_CLASS";
	 * its value overrides the default response Source class.
	 */
	private final static String RESPONSE_CLASS_PARAM = TaskContextLocal.class.getName() + "." + "RESPONSE_SOURCE_CLASS";
	private static final long serialVersionUID = 4561964373298164373L;
	private final static Log LOG = LogFactory.getLog(TaskContextLocal.class);

	/**
	 * Cached response Source; getOrderData reuses it only when the requested class is exactly its
	 * runtime class.
	 */
	private Source orderAsSource;
	/**
	 * DOM built from the latest order response; getOrderAsDom returns it and getOrder serializes
	 * it.
	 */
	private Document orderDataAsDom;
	/**
	 * Shared single-entry parameter map built by the static initializer; it stays null if that
	 * block throws before the assignment.
	 */
	public static Map<String, Object> CORE_REQUEST_PARAMS;
	public static String RESPONSE_CLASS_NAME = SAXSource.class.getName();

	public TaskContextLocal() {
	}

	static {
		// Any failure here is only logged, so the class still loads with the default or partly set
		// values.
		try {
			RESPONSE_CLASS_NAME = System.getProperty(RESPONSE_CLASS_PARAM, SAXSource.class.getName());
			LOG.info(RESPONSE_CLASS_PARAM + " " + "set to " + RESPONSE_CLASS_NAME);
			// The map holds the one entry "RESPONSE_SOURCE_CLASS" and is wrapped read-only,
			// because every instance shares it.
			Map<String, Object> params = new SingletonMap("RESPONSE_SOURCE_CLASS", RESPONSE_CLASS_NAME);
			CORE_REQUEST_PARAMS = Collections.unmodifiableMap(params);
		} catch (Exception x) {
			LOG.error(x.getMessage(), x);
		}

	}

	public TaskContextLocal(long orderId, long orderHistoryId, String taskMnemonic, long viewId, boolean accept,
			long automationId, String user, long cartridgeId, String namespace, String version) {
		super(orderId, orderHistoryId, taskMnemonic, viewId, accept, automationId, user, cartridgeId, namespace, version);
	}

	/**
	 * Retrieve order data. Fetch order data for the given task instance. <br>
	 * Order data is saved in the task context and accessible as order
	 * context metadata parameters and methods.
	 * 
	 * @throws Exception
	 *             if error occurs during data retrieval
	 */
	protected void getOrderData() throws Exception {
		// Loads the configured class name through the thread context class loader; a
		// ClassNotFoundException propagates to the caller.
		getOrderData((Class<Source>) Thread.currentThread().getContextClassLoader().loadClass(RESPONSE_CLASS_NAME));
	}

	protected Source getOrderData(Class<Source> sourceClass) throws Exception {
		Source result;
		// The match uses class equality, not assignability, so a subclass of the cached Source's
		// class still triggers a new fetch.
		if(orderAsSource != null && sourceClass.equals(orderAsSource.getClass())) {
			result = orderAsSource;
		} else {
			long orderId = getOrderId();
			long orderHistoryId = getOrderHistoryId();

			if (LOG.isDebugEnabled()) {
				LOG.debug("isAccept:" + isAccept() + " History:" + orderHistoryId);
			}
			
			result = getOrder(orderId, orderHistoryId, sourceClass);
			
			// Build the response as a DOM; when it wraps a Saxon node,
			// reuse the underlying node as the cached Source
			orderDataAsDom = XQueryHelper.buildDocumentAsDom(result);
			// For a Saxon-backed DOM, the wrapped NodeInfo becomes both the cached and the
			// returned Source; otherwise the raw response is returned and the cache is left as it
			// was.
			if(orderDataAsDom instanceof NodeOverNodeInfo) {
				orderAsSource = ((NodeOverNodeInfo) orderDataAsDom).getUnderlyingNodeInfo();
				result = orderAsSource;
			}
			
			try {
				// A missing OrderHistID text node makes getTextContent throw, and a non-numeric
				// value fails Long.valueOf; either case is reported as an OMSException carrying
				// the DOM.
				Node orderHistId = (Node) XPathHelper
						.getXPath("/GetOrder.Response/OrderHistID/text()")
						.selectSingleNode(orderDataAsDom);

				// Set orderHistoryId from the response
				setOrderHistoryId(Long.valueOf(orderHistId.getTextContent()));
			} catch (Exception x) {
				throw new OMSException("Cannot locate </OrderHistID> start and end tag in response:\n"
						+ orderDataAsDom, x);
			}
		}
		return result;
	}

	protected Source getOrder(long orderId, long orderHistoryId, Class<Source> sourceClass) throws OMSException, Exception, SAXException {
		// The request uses this context's user and accept flag with the fixed arguments true,
		// false and -1.
		GetOrderRequest request = ControllerStaticHelper.createGetOrderRequest(getUser(), orderId, orderHistoryId, isAccept(), true, false, -1);
		// A null class or the configured default uses the shared map; any other class gets its own
		// map built below.
		if(sourceClass == null || (sourceClass != null && sourceClass.getName().equals(RESPONSE_CLASS_NAME))) {
			// If no sourceClass parameter provided, default to RESPONSE_CLASS_NAME
			return CoreRequestController.getRequestController().processRequestSourceResponse(
					request,
					getUser(),
					CORE_REQUEST_PARAMS);
		}
		
		// For example, a DOMSource request sends {"RESPONSE_SOURCE_CLASS" ->
		// "javax.xml.transform.dom.DOMSource"}.
		Map<String, Object> params = new SingletonMap("RESPONSE_SOURCE_CLASS", sourceClass.getName());
		return CoreRequestController.getRequestController().processRequestSourceResponse(
				request,
				getUser(),
				params);
	}
	
	/**
	 * Process XML request passed in for synchronous processing.
	 * 
	 * @param xmlRequest
	 *            xml request to process
	 * @throws OMSException
	 *             thrown if error occurred during processing
	 */
	public Document processXMLRequestDom(Element xmlRequest) throws RemoteException, OMSException {
		try {
			// Wraps the caller's element as the document element so the controller receives a
			// whole document.
			BaseDocument doc = new BaseDocument();
			doc.setDocumentElement(xmlRequest);

			long orderID = getOrderIdFromRequest(xmlRequest);
			
			Source source = null;
			// Only a request for this context's own order asks for the configured Source class; a
			// request for any other order passes null parameters.
			if (orderID == getOrderId()) {
				source = CoreRequestController.getRequestController().processRequestSourceResponse(
						doc,
						getUser(),
						CORE_REQUEST_PARAMS);
			} else {
				source = CoreRequestController.getRequestController().processRequestSourceResponse(doc, getUser(), null);
			}

			// Any failure, including in the DOM build, is rethrown as an OMSException with the
			// same message.
			return XQueryHelper.buildDocumentAsDom(source);
		} catch (Exception e) {
			throw new OMSException(e.getMessage(), e);
		}
	}

	/**
	 * Reads the first descendant OrderID element and parses its first child only when that child
	 * is non-empty text. For example, <OrderID>123</OrderID> gives 123, while " 123", a leading
	 * comment node or no OrderID at all gives 0, because parse errors are caught.
	 */
	private long getOrderIdFromRequest(Element xmlRequest) {
		try {
			NodeList orderIDElements = xmlRequest
					.getElementsByTagName("OrderID");
			if (orderIDElements.getLength() > 0) {
				Node orderIDNode = orderIDElements.item(0);
				if ((orderIDNode instanceof Element)) {
					NodeList children = ((Element) orderIDNode)
							.getChildNodes();
					if (children.getLength() > 0) {
						Node child = children.item(0);
						if ((child instanceof Text)) {
							String orderId = ((Text) child).getData();
							if (orderId != null && orderId.length() > 0) {
								return Long.parseLong(orderId);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			return 0L;
		}
		return 0L;
	}

	@Override
	public Source getOrderAsSource(Class sourceClass) throws AutomationException {
		try {
			// The cast is unchecked, so a non-Source class fails later inside the fetch; every
			// exception is wrapped in AutomationException.
			return getOrderData((Class<Source>) sourceClass);
		} catch (Exception e) {
			throw new AutomationException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public String getOrder() throws AutomationException {
		try {
			// The inherited orderData string is serialized only once and then returned on every
			// later call.
			getOrderData();
			if(orderData == null) {
				orderData = XMLHelper.asXML(orderDataAsDom, false, true);
			}
			return orderData;
		} catch (Exception e) {
			throw new AutomationException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public boolean isGetOrderAsSourcePreferred() {
		// Always true, so callers are steered to the Source-based accessors.
		return true;
	}

	@Override
	public void updateOrderDataDom(Element xmlDataUpdate)
			throws OrderUpdateException, AutomationException {
		try {
			// A null or childless update element does nothing and makes no controller call.
			if (xmlDataUpdate != null && xmlDataUpdate.hasChildNodes()) {

				BaseDocument doc = new BaseDocument();
				doc.setDocumentElement(xmlDataUpdate);
				// A returned -1 means nothing was recorded; any other value marks the update and
				// becomes the new order history ID when it differs.
				long newHistoryId = ((ControllerLocal) getController())
						.updateOrderNoResponse(getUser(), getOrderId(),
								getOrderHistoryId(), doc);

				if (newHistoryId != -1L) {
					setUpdatePerformed(true);
					if (newHistoryId != getOrderHistoryId()) {
						setOrderHistoryId(newHistoryId);
					}
				}

			}
		} catch (Exception ex) {
			// Any failure, including the cast to ControllerLocal, is reported with the order and
			// history IDs in force at the time.
			throw new OrderUpdateException("Error updating order data: "
					+ "orderId[" + getOrderId() + "] orderHistId["
					+ getOrderHistoryId() + "]", ex);
		}
	}

	@Override
	public Document getOrderAsDom() throws AutomationException {
		try {
			// Each call goes through getOrderData, which fetches again unless the cached Source
			// matches the configured class.
			getOrderData();
			return orderDataAsDom;
		} catch (Exception x) {
			throw new AutomationException(x.getMessage(), x);
		}
	}

	@Override
	public NodeList invokeOtm(NodeList orderItems,
			String providerFunctionNamespace, String providerFunctionName,
			boolean updateOrder) throws AutomationException {
		NodeList otmGenResults = null;

		try {
			// The manager and the plan come from two separate getInstance calls with the same
			// order ID.
			OrchestrationManager orchestrationManager = AppServerOrchestrationPlanManagerFactory
					.getInstance(getOrderId());
			OrchestrationPlan orchestrationPlan = AppServerOrchestrationPlanManagerFactory
					.getInstance(getOrderId())
					.getOrchestrationPlan(true);
			// The same format value is used to load both the current order and the task-history
			// snapshot below.
			int orderDataFormat = 8;
			Order order = OrderViewAndData.getCurrentOrder(orderDataFormat, MetaDataManager.getMetaData(), getOrderId(),
					getUser());
			Document doc = order.getOrderDataAsDom();

			// The snapshot is read at this context's history ID and is used only to check the
			// execution mode.
			Order taskData = OrderViewAndData.getOrderByHistoryId(orderDataFormat, MetaDataManager.getMetaData(),
					getOrderId(), getOrderHistoryId(), false);

			// A null or UNDO execution mode is rejected before any OTM work starts.
			if (taskData.getExecutionMode() == null
					|| TaskExecutionMode.Type.UNDO.equals(taskData
							.getExecutionMode())) {

				throw new AutomationException(
						" OTM execution not supported for task execution mode = "
								+ taskData.getExecutionMode());
			} else {
				// The generator gets the current order DOM and this context, so it can call back
				// into it while it runs.
				OtmGeneratorImpl otmGen = new OtmGeneratorImpl(
						orchestrationManager.getGeneratedOrchestrationPlan(),
						MetaDataManager.getMetaData(),
						OrchestrationModelFactory.getOrchestrationPlanModel(),
						orderItems, providerFunctionName,
						providerFunctionNamespace, updateOrder, this, doc,
						orchestrationPlan);
				otmGen.execute();
				otmGenResults = otmGen.getResults();

			}

			return otmGenResults;

		} catch (TransformationException e) {
			if (LOG.isErrorEnabled()) {
				LOG.error(e);
			}
			throw new AutomationException(e);
		} catch (OrchestrationExecutionException e) {
			if (LOG.isErrorEnabled()) {
				LOG.error(e);
			}
			throw new AutomationException(e);
		} catch (OrchestrationPlanGeneratorException e) {
			if (LOG.isErrorEnabled()) {
				LOG.error(e);
			}
			throw new AutomationException(e);
		} catch (XmlException e) {
			if (LOG.isErrorEnabled()) {
				LOG.error(e);
			}
			throw new AutomationException(e);
		} catch (OMSException e) {
			if (LOG.isErrorEnabled()) {
				LOG.error(e);
			}
			throw new AutomationException(e);
		} catch (SAXException e) {
			if (LOG.isErrorEnabled()) {
				LOG.error(e);
			}
			throw new AutomationException(e);
		} catch (JaxenException e) {
			if (LOG.isErrorEnabled()) {
				LOG.error(e);
			}
			throw new AutomationException(e);
		}

	}

	@Override
	public boolean isInstanceOf(String complexType, String baseComplexType)
			throws AutomationException {
		// Type inheritance is decided by XQueryFunction, with no order data involved.
		return XQueryFunction.isInstanceOf(complexType, baseComplexType);
	}
}
