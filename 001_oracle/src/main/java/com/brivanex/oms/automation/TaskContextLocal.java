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
 * Task context implementation that talks to the Order Management engine
 * directly through the local controllers instead of remote calls.
 */
public class TaskContextLocal extends TaskContextBean
{
	/**
	 * The name of a System property which, if defined, contains
	 * the name of the desired Source implementation class to use as
	 * the response for Request->Response calls done locally.
	 */
	final private static String RESPONSE_CLASS_PARAM =
		TaskContextLocal.class.getName() + "." + "RESPONSE_SOURCE_CLASS";

	/** 
	 * Name of the Source implementation class used for responses;
	 * defaults to SAXSource.
	 */
	public static String RESPONSE_CLASS_NAME = SAXSource.class.getName();

	/**
	 * The object map that can be passed into the Core Request Controller
	 * so that the response object is of the Source type named by
	 * RESPONSE_CLASS_NAME.
	 */
	public static Map<String, Object> CORE_REQUEST_PARAMS;

    /**
	 * The logging instance for this class.
	 */
	private static final Log LOG =
		LogFactory.getLog(TaskContextLocal.class);

	/** For serializable interface. */
	private static final long serialVersionUID = 4561964373298164373L;
	
	/**
	 * Initialize the static variables associated with Source implementation
	 * used to pass/type the response object from the Core Request Controller.
	 */
	static
	{
		// If reading the property or building the map throws, the error is only logged; the class
		// still loads and CORE_REQUEST_PARAMS stays null.
		try
		{
			//.. if referenced, use the System property that specifies the
			//   desired source class implementation to use.  Otherwise,
			//   set it to SAX Source
			RESPONSE_CLASS_NAME =
				System.getProperty(
					RESPONSE_CLASS_PARAM,
					SAXSource.class.getName());
			//.. for efficiency of the params, also compute a static 
			//   parameter map that can be referenced by all instances
			//   for each Core Request Controller invocation
			LOG.info(RESPONSE_CLASS_PARAM + " set to " + RESPONSE_CLASS_NAME);
			// One shared map for every instance, so each request does not allocate its own
			// parameter map.
			Map<String, Object> params =
				new SingletonMap(
					"RESPONSE_SOURCE_CLASS",
					RESPONSE_CLASS_NAME);
			// Wrapped read-only because the map is public and static and shared across all
			// callers.
			CORE_REQUEST_PARAMS = Collections.unmodifiableMap(params);
		}
		catch (Exception x)
		{
			LOG.error(x.getMessage(), x);
		}
	}
	
	/**
	 * Cached order content as the Source type last requested; reused only when the same class is
	 * asked for again.
	 */
	private Source orderAsSource;
	/**
	 * DOM view of the same fetched order; kept in step with orderAsSource and the order history id
	 * on every refetch.
	 */
	private Document orderDataAsDom;
	
	/**
	 * empty constructor for JavaBeans design-time constraints.
	 */
	public TaskContextLocal()
	{
	}

	/**
	 * Constructs TaskContext
	 *
	 * @param orderId id of the order this task containing work on.
	 * @param orderHistoryId id of the order snapshot we perform work on.
	 * @param taskMnemonic task mnemonic.
	 * @param viewId id view
	 * @param accept true or false
	 */
	public TaskContextLocal(long orderId, long orderHistoryId,
		String taskMnemonic, long viewId, boolean accept, long automationId,
		String user, long cartridgeId, String namespace, String version)
	{
		// Everything is held by TaskContextBean; this class adds only the local order cache.
		super(
			orderId, orderHistoryId, 
			taskMnemonic, viewId, accept, automationId, user, cartridgeId, 
			namespace, version);
	}

	/**
	 * method to set order data and orderHistoryId read from database as a class fields.
	 */
	protected void getOrderData() throws Exception
	{
		// The class is loaded by the thread's context loader, so the configured Source type can
		// live in code not visible to this class's own loader.
		getOrderData((Class<Source>)Thread.currentThread().getContextClassLoader().loadClass(RESPONSE_CLASS_NAME));
	}
	
	/**
	 * method to set order data and orderHistoryId read from database as a class fields.
	 */
	protected Source getOrderData(Class<Source> sourceClass) throws Exception
	{
		Source result = null;
		// Cache hit only on an exact class match; a subclass or another Source type forces a new
		// fetch.
		if(orderAsSource != null && sourceClass.equals(orderAsSource.getClass()))
		{
			result = orderAsSource;
		}
		else
		{
			long orderId = this.getOrderId();
			long orderHistoryId = this.getOrderHistoryId();
			if (LOG.isDebugEnabled())
				LOG.debug("isAccept:"+ this.isAccept() + " History:" + orderHistoryId);

			// A fetch with a non-matching class replaces the cache, so alternating two Source
			// types refetches every time.
			result = getOrder(orderId, orderHistoryId, sourceClass);
			
			// The DOM is always built, even when the caller only wants a Source, because the
			// history id is read from it below.
			orderDataAsDom = XQueryHelper.buildDocumentAsDom(result);
			// When the DOM wraps a Saxon tree, the underlying NodeInfo is cached and returned
			// instead of the raw response, so the response is not consumed twice.
			if(orderDataAsDom instanceof NodeOverNodeInfo)
			{
				orderAsSource = ((NodeOverNodeInfo)orderDataAsDom).getUnderlyingNodeInfo();
				result = orderAsSource;
			}

			try
			{
				// A missing OrderHistID node yields null here, and the resulting exception is
				// reported the same way as a parse failure.
				Node orderHistId = (Node)
					XPathHelper.getXPath("/GetOrder.Response/OrderHistID/text()")
						.selectSingleNode(orderDataAsDom); 
				// The snapshot id from the response replaces the one the context was built with,
				// so later updates work against the fetched snapshot.
				setOrderHistoryId(Long.valueOf(orderHistId.getTextContent()));
			}
			catch (Exception x)
			{
				String msg =
					"Cannot locate </OrderHistID> start and " +
					"end tag in response:\n" + orderDataAsDom;
				// Any failure here leaves orderAsSource and orderDataAsDom already replaced while
				// the history id keeps its old value.
				throw new OMSException(msg, x);
			}
		}

		return result;
	}

	/**
	 * Asks the in-VM request controller for the order, with the response typed as sourceClass.
	 */
	protected Source getOrder(long orderId, long orderHistoryId, Class<Source> sourceClass) throws OMSException, Exception, SAXException
	{
		GetOrderRequest request =
			ControllerStaticHelper.createGetOrderRequest(
				this.getUser(), orderId, orderHistoryId, this.isAccept(), true, false, -1);
		// Only when sourceClass is non-null and differs from the configured default is a one-off
		// parameter map built; otherwise the shared map is used.
		return sourceClass != null &&
			(sourceClass == null ||
			!sourceClass.getName().equals(RESPONSE_CLASS_NAME) ) ?
					CoreRequestController.getRequestController()
						.processRequestSourceResponse(request,
							this.getUser(),
							new SingletonMap("RESPONSE_SOURCE_CLASS",
									sourceClass.getName()))
					:
					CoreRequestController.getRequestController()
						.processRequestSourceResponse(request,
							this.getUser(),
							CORE_REQUEST_PARAMS);
	}

	/**
	 * Process an XML rpc style message request (representing an OMS web 
	 * service call).
	 * 
	 * @param xmlRequest - The request to be processed.
	 * @return Document - The corresponding response as a DOM document.
	 */
	public Document processXMLRequestDom(Element xmlRequest)
			throws RemoteException, OMSException
	{
		try
		{
			BaseDocument doc = new BaseDocument();
			doc.setDocumentElement(xmlRequest);
			
			// process the order data request. getting the order from in-vm order 
			// management engine or from the other source depends on order id.
			// if order id of the request is the same as the order id of the current atc, 
			// we are processing the order assigned to our current ATC, so get order content
			// from the order management engine in-vm. otherwise do the same as if those 
			// requests were coming from the external system.
			Source source = null;
			// Yields 0 for anything unreadable, so such requests take the external path unless
			// this context's order id is also 0.
			long orderId = getOrderIdFromRequest(xmlRequest);
			// Only requests for this context's own order get the configured response type; others
			// pass null parameters as for an external caller.
			if(orderId == getOrderId())
				source = CoreRequestController.getRequestController().processRequestSourceResponse(
					doc, getUser(), CORE_REQUEST_PARAMS);
			else
				source = CoreRequestController.getRequestController().processRequestSourceResponse(
						doc, getUser(), null);
		
			// always return the order data be in W3C DOM format
			Document response = XQueryHelper.buildDocumentAsDom(source);
			return(response);
		}
		catch (Exception e)
		{
			// Every failure, including runtime errors, is turned into OMSException with the
			// original as cause.
			throw new OMSException(e.getMessage(), e);
		}
	}
	
	/**
	 * Reads the first OrderID element anywhere under the request, at any depth, and uses its first
	 * child only if that is a text node.
	 */
	private long getOrderIdFromRequest(Element xmlRequest)
	{
		try
		{
			// get order id value from the request.
			NodeList orderIDElements = xmlRequest.getElementsByTagName("OrderID");
			// Each of these checks returns 0 rather than throwing, so a missing or malformed id
			// never fails the request.
			if(orderIDElements.getLength() <= 0)
				return 0;

			Node orderIDNode = orderIDElements.item(0);
			if( ! (orderIDNode instanceof Element))
				return 0;

			NodeList children = ((Element)orderIDNode).getChildNodes();
			if(children.getLength() <= 0)
				return 0;
			
			Node child = children.item(0);
			if( ! (child instanceof Text))
				return 0;
			
			String orderId = ((Text)child).getData();
			if(orderId == null || orderId.length() <= 0)
				return 0;
			
			// Whitespace or non-numeric text fails here and is caught below, also giving 0.
			return Long.parseLong(orderId);
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	/**
	 * method to fetch the order data as source
	 */
	public Source getOrderAsSource(Class sourceClass) throws AutomationException
	{
		try
		{
			return getOrderData(sourceClass);
		}
		catch(Exception e)
		{
			throw new AutomationException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * method to fetch the order data
	 */
	public String getOrder() throws AutomationException
	{
		try
		{
			// Refreshes the cache with the configured class; a hit leaves orderData untouched.
			getOrderData();

			// orderData is serialized once and then reused, so it is not rebuilt after a refetch
			// unless something else clears it.
			if(orderData == null)
			{
				orderData = XMLHelper.asXML(orderDataAsDom, false, true);
			}
			return orderData;
		}
		catch(Exception e)
		{
			throw new AutomationException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Tells callers this context serves order data best as a Source rather than a string.
	 */
	public boolean isGetOrderAsSourcePreferred()
	{
		return true;
	}

	/**
	 * method to update order data
	 * 
	 * If the update yields a new Order History ID, it is set into the
	 * Context.
	 * 
	 * @param xmlDataUpdate Updated field information expressed as a sub-set
	 * of the fields in the OrderUpdate schema - i.e. in the form 
	 * "<OrderUpdate>..."
	 * 
	 * @throws OrderUpdateException If the update of the order fails.
	 * @throws AutomationException
	 */
	public void updateOrderDataDom(Element xmlDataUpdate)
		throws OrderUpdateException, AutomationException
	{
		try
		{
			// A null or childless update is a no-op; no controller call is made and no update flag
			// is set.
			if (xmlDataUpdate != null && xmlDataUpdate.hasChildNodes())
			{
				BaseDocument doc = new BaseDocument();
				doc.setDocumentElement(xmlDataUpdate);

				// The controller returns -1 when nothing was changed.
				long newHistoryId =
					((ControllerLocal)getController()).updateOrderNoResponse(
						getUser(), getOrderId(), getOrderHistoryId(), doc);

				//.. decide if the order has really been updated (indicated 
				//   by the returned Order History ID) and if so then
				//   indicate an update was performed
				if (newHistoryId != -1)
				{
					//.. indicate that an update was performed, even if the 
					//   new history identifier is the same
					setUpdatePerformed(true);
					// A changed id points later reads and updates at the new snapshot.
					if (newHistoryId != getOrderHistoryId())
					{
						//.. record the fact that the order history ID has
						//   changed
						setOrderHistoryId(newHistoryId);
					}
				}
			}
		}
		catch (Exception ex)
		{
			// The history id in the message is the current one, which may already be the new value
			// if the failure came later.
			throw new OrderUpdateException(
				"Error updating order data: "
					+ "orderId["
					+ getOrderId()
					+ "] "
					+ "orderHistId["
					+ getOrderHistoryId()
					+ "]",
				ex);
		}
	}

	/**
	 * This method returns order data as a DOM document.
	 */
	public Document getOrderAsDom() throws AutomationException
	{
		try
		{
			getOrderData();

			return orderDataAsDom;
		}
		catch(Exception x)
		{
			throw new AutomationException(x.getMessage(), x);
		}
	}

	public NodeList invokeOtm(NodeList orderItems, String providerFunctionNamespace,
		        String providerFunctionName, boolean updateOrder)
		        throws  AutomationException
	{
		NodeList otmGenResults = null;
                try 
                {
                    // The same factory instance is looked up twice by order id; both lookups must
                    // refer to one order.
                    OrchestrationManager orchestrationManager = AppServerOrchestrationPlanManagerFactory.getInstance(getOrderId());
                    OrchestrationPlan orchestrationPlan = AppServerOrchestrationPlanManagerFactory.getInstance(getOrderId()).getOrchestrationPlan(true);
	            // Current order data is passed to the generator, while the task's own snapshot
	            // below is used only for its execution mode.
	            Order order = OrderViewAndData.getCurrentOrder(
					8, MetaDataManager.getMetaData(), getOrderId(),
					getUser());
	            Document doc = order.getOrderDataAsDom();
	            Order taskData = OrderViewAndData.getOrderByHistoryId(
					8, MetaDataManager.getMetaData(), getOrderId(), 
					getOrderHistoryId(), false); 
	            // A null execution mode is rejected as well as UNDO; this exception escapes
	            // directly, not through the catches below.
	            if(taskData.getExecutionMode() == null || TaskExecutionMode.Type.UNDO.equals(taskData.getExecutionMode()))
				{
					throw new AutomationException(" OTM execution not supported for task execution mode = " + taskData.getExecutionMode());
                }
				OtmGeneratorImpl otmGen =  new OtmGeneratorImpl(orchestrationManager.
					getGeneratedOrchestrationPlan(), MetaDataManager.getMetaData(),
					OrchestrationModelFactory.getOrchestrationPlanModel(),
					orderItems, providerFunctionName, providerFunctionNamespace,
					updateOrder, this, doc, orchestrationPlan);
				// Runtime exceptions from execution are not caught here and propagate unwrapped.
				otmGen.execute();
				otmGenResults = otmGen.getResults();
            }
		catch (TransformationException e)
		{
			if (LOG.isErrorEnabled()) LOG.error(e);
			throw new AutomationException(e);
		}
		catch (OrchestrationExecutionException e)
		{
			if (LOG.isErrorEnabled()) LOG.error(e);
			throw new AutomationException(e);
		}
		catch (OrchestrationPlanGeneratorException e)
		{
			if (LOG.isErrorEnabled()) LOG.error(e);
			throw new AutomationException(e);
		}
		catch (XmlException e)
		{
			if (LOG.isErrorEnabled()) LOG.error(e);
			throw new AutomationException(e);
		}
		catch (OMSException e)
		{
			if (LOG.isErrorEnabled()) LOG.error(e);
			throw new AutomationException(e);
		}
		catch (SAXException e)
		{
			if (LOG.isErrorEnabled()) LOG.error(e);
			throw new AutomationException(e);
		}
		catch (JaxenException e)
		{
			if (LOG.isErrorEnabled()) LOG.error(e);
			throw new AutomationException(e);
		}
		// Null only if the generator returned no results.
		return otmGenResults;
	}
	
	public boolean isInstanceOf(String complexType, String baseComplexType) throws AutomationException
	{
		return XQueryFunction.isInstanceOf(complexType, baseComplexType);
	}
}
