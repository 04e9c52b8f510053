/*
 * Handles a create-order web service call by recognizing which order specification the payload
 * matches and creating the order through CreateOrderBySpecificationOperationImpl. The first
 * element child of the request is copied into its own document, and the shared RequestProcessor
 * recognizes it into a template. A template with no fail reason and no diagnostics becomes an
 * order, and its summaries are copied into a CreateOrderResponse. Otherwise, or if that creation
 * throws, an order carrying the original payload is created and then failed with the collected
 * reasons, and an InvalidOrderSpecificationFault is thrown. While statistics collection is
 * running, the whole call and its recognize and create steps are timed.
 */
package oracle.communications.ordermanagement.ws;

import com.metasolv.provisioning.ws.xmlbean.CreateOrderBySpecificationRequestType;
import com.metasolv.provisioning.ws.xmlbean.CreateOrderBySpecificationResponseType;
import com.metasolv.provisioning.ws.xmlbean.CreateOrderRequestType;
import com.metasolv.provisioning.ws.xmlbean.CreateOrderResponseDocument;
import com.metasolv.provisioning.ws.xmlbean.CreateOrderResponseType;
import com.metasolv.provisioning.ws.xmlbean.FailOrderDocument;
import com.metasolv.provisioning.ws.xmlbean.FailOrderRequestType;
import com.metasolv.provisioning.ws.xmlbean.GracePeriodTransitionType;
import com.brivanex.oms.model.MetaDataManager;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import com.brivanex.oms.util.I18NResources;
import com.brivanex.oms.util.ws.WSHelper;

import java.io.StringReader;
import java.util.Locale;

import javax.xml.transform.stream.StreamSource;

import oracle.communications.ordermanagement.requestprocessor.CreateOrderBySpecTemplate;
import oracle.communications.ordermanagement.requestprocessor.RequestProcessor;
import oracle.communications.ordermanagement.requestprocessor.RequestProcessorFactory;
import oracle.communications.ordermanagement.rule.XQueryHelper;
import oracle.communications.ordermanagement.util.stats.ExecutionStats;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsCollector;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsTimer;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final public class CreateOrderOperationImpl {

	/**
	 * Timers from this collector are started only while it is running, and their names are built
	 * from the payload's qualified element name.
	 */
	private static final ExecutionStatsCollector STATS = ExecutionStats.getCollector("webservice", "createOrder");
	
	private static final Log LOG = LogFactory.getLog( CreateOrderOperationImpl.class );
	/**
	 * Created once when the class loads and shared by every call to createOrder.
	 */
	private static final RequestProcessor REQUEST_PROCESSOR = RequestProcessorFactory.newInstance();
	
	/**
	 * getXmlFileEncoding caches the value here after the first successful lookup. The field stays
	 * null while lookups fail, so the next call tries again.
	 */
	private static String XML_FILE_ENCODING = null;
	
	private CreateOrderOperationImpl() {
	}

	public static CreateOrderResponseType createOrder( UserInfo userInfo, CreateOrderRequestType createOrderRequest, boolean requireLocalProcess ) throws XmlException, SAXException, FaultException {
		// Passes the request's underlying DOM node on, so both overloads share one path.
		return createOrder(userInfo, createOrderRequest.getDomNode(), requireLocalProcess);
	}

	public static CreateOrderResponseType createOrder( UserInfo userInfo, Node createOrderRequest, boolean requireLocalProcess ) throws XmlException, SAXException, FaultException {
		ExecutionStatsTimer timer = null;
		try {
			if (LOG.isTraceEnabled())
				LOG.trace("createOrder enter");
			
			Node child = getFirstChildElement(createOrderRequest);
			// A request with no element children cannot be recognized, so it is rejected before
			// any order work starts.
			if (child == null) {
				throw new InvalidOrderSpecificationFault("Invalid message content. Request processor could not find node of type ELEMENT.");
			}

			Node createOrderContentNode = getCreateOrderContentNode(userInfo, child);

			// Recognize the order specification and create an order from it.
			if (STATS.isRunning()) {
				// For example, namespace urn:x and local name Order give the key {urn:x}Order, and
				// the sub-timers below prefix this key with recognize/ and createOrderBySpec/.
				timer = STATS.startTimer("{" + createOrderContentNode.getNamespaceURI() + "}" + createOrderContentNode.getLocalName());
			}

			ExecutionStatsTimer recognizeTimer = null;
			
			if (timer != null) {
				recognizeTimer = STATS.startTimer("recognize/" + timer.getOperation());
			}

			CreateOrderBySpecTemplate createOrderTemplate = null;
			try {
				createOrderTemplate = REQUEST_PROCESSOR.recognizeOrder(createOrderContentNode);
			} finally {
				// The recognize timer is stopped even when recognition throws, so that step's time
				// is always recorded.
				if (recognizeTimer != null) {
					recognizeTimer.stop();
				}
			}

			// A null template means no specification matched the payload, and no order is created
			// in that case.
			if (createOrderTemplate == null) {
				throw new InvalidOrderSpecificationFault( I18NResources.formatErrorMessage("invalid_specification_recognition_not_found", null, Locale.getDefault()) );
			}

			// Only a clean recognition takes the create path. A template carrying a fail reason or
			// any diagnostic message goes straight to the failure branch below.
			if (createOrderTemplate.getFailOrderReason() == null && createOrderTemplate.getDiagnosticMessages().isEmpty()) {
				
				ExecutionStatsTimer createOrderBySpecTimer = null;
				
				if (timer != null) {
					createOrderBySpecTimer = STATS.startTimer("createOrderBySpec/" + timer.getOperation());
				}
				
				try {
					
					CreateOrderBySpecificationRequestType createOrderBySpecRequest = createOrderTemplate.getCreateOrderBySpecRequest();

					CreateOrderBySpecificationResponseType createOrderBySpecResponse = CreateOrderBySpecificationOperationImpl.
							createOrderBySpecification(userInfo, createOrderBySpecRequest, requireLocalProcess, false);

					CreateOrderResponseType response = CreateOrderResponseDocument.Factory.newInstance(WSHelper.getXmlOptions()).addNewCreateOrderResponse();

					Node domNode = response.getDomNode();
					// The summary belongs to the document of the by-specification response, so it
					// is adopted or imported into the new response document before it is appended.
					Node orderSummary = XMLHelper.adoptOrImportNode(domNode.getOwnerDocument(), createOrderBySpecResponse.getOrderSummary().getDomNode());

					domNode.appendChild(orderSummary);

					// The amendment summary is optional and is copied only when the
					// by-specification response set it.
					if (createOrderBySpecResponse.isSetAmendmentSummary()) {
						Node amendmentSummary = XMLHelper.adoptOrImportNode(domNode.getOwnerDocument(), createOrderBySpecResponse.getAmendmentSummary().getDomNode());
						domNode.appendChild(amendmentSummary);
					}

					return response;
				} catch (Exception e) {
					LOG.error( e.getMessage(), e );
					createOrderTemplate.addDiagnosticMessage("Failed to create and start the order due to ", e);
				} finally {
					if (createOrderBySpecTimer != null) {
						createOrderBySpecTimer.stop();
					}
				}
			}

			// Reached when the template was not clean or the create path threw. The aggregate
			// buffer starts empty, and createAndFailOrder fills it.
			if (createOrderTemplate.getFailOrderReason() != null || !createOrderTemplate.getDiagnosticMessages().isEmpty()) {
			
				StringBuilder aggregateReasonBuffer = new StringBuilder();
				createAndFailOrder(userInfo, createOrderContentNode, requireLocalProcess, createOrderTemplate, aggregateReasonBuffer);
				LOG.error("createOrder FAILED. Reason: " + aggregateReasonBuffer.toString());
				// The caller gets the aggregated reason as the fault text once the failed order
				// exists. If creating or failing that order throws, that exception propagates
				// instead.
				throw new InvalidOrderSpecificationFault(aggregateReasonBuffer.toString());
			}
		
			// Each path above either returns or enters the failure branch, so this throw only
			// guards against that not holding.
			throw new InvalidOrderSpecificationFault("SHOULD NOT HAPPEN");
		} finally {
			// Trace logging and the outer timer end here on every exit, including thrown faults.
			if (LOG.isTraceEnabled())
				LOG.trace("createOrder exit");
			
			if (timer != null) {
				timer.stop();
			}
		}
	}

	private static Node getCreateOrderContentNode( UserInfo userInfo, Node child ) throws IllegalArgumentException, SAXException, DOMException {
		Node createOrderContentNode;
		// The UseTinyTree parameter, true by default, chooses how the content is copied: either
		// serialized to an XML string and reparsed through XQueryHelper, or deep-imported into a
		// fresh DOM document. Either way, the node returned is the root element of a document
		// separate from the request.
		if (MetaDataManager.getMetaData().getParameterAsBoolean("oracle.communications.ordermanagement.ws.CreateOrder.UseTinyTree", true)) {
			Document createOrderPayloadDoc = XQueryHelper.buildDocumentAsDom(new StreamSource( new StringReader( XMLHelper.asXML(child, false, true))));
			createOrderContentNode = createOrderPayloadDoc.getDocumentElement();
		} else {
			Document createOrderPayloadDoc = XMLHelper.getDocumentBuilder(true, false, false).newDocument();
			createOrderContentNode = createOrderPayloadDoc.importNode(child, true);
			createOrderPayloadDoc.appendChild(createOrderContentNode);
		}
		return createOrderContentNode;
	}

	/**
	 * Returns null when the node has no children or none of them is an element. For example, a
	 * whitespace text node in front of the order element is skipped.
	 */
	private static Node getFirstChildElement(Node createOrderRequest) throws DOMException {
		if (createOrderRequest.hasChildNodes()) {
			NodeList children = createOrderRequest.getChildNodes();
			for (int counter = 0; counter < children.getLength(); counter++) {
				Node child = children.item(counter);
				if (child.getNodeType() == Node.ELEMENT_NODE) {						// Find the first ELEMENT_NODE to use as our create order content.
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * Reads the encoding parameter from the metadata configuration. A failed lookup is logged as a
	 * warning and leaves null to return.
	 */
	private static String getXmlFileEncoding() {
		if (XML_FILE_ENCODING == null) {
			try {
				XML_FILE_ENCODING = MetaDataManager.getMetaData().getParameter("oracle.communications.ordermanagement.xml.file.encoding");
			} catch (Exception e) {
				LOG.warn("Unalbe to load parameter from the oms-config file");
			}
		}
		return XML_FILE_ENCODING;
	}

	
	/**
	 * Creates the order from the template's request with the original content attached, then fails
	 * it with an IMMEDIATE grace period. The template's fail reason and then its diagnostic
	 * message list are appended to the caller's buffer with no separator, and the caller reads
	 * that buffer afterwards.
	 */
	private static CreateOrderBySpecificationResponseType createAndFailOrder(UserInfo userInfo, Node createOrderContentNode,
			boolean requireLocalProcess, CreateOrderBySpecTemplate createOrderTemplate, StringBuilder aggregateReasonBuffer)
			throws XmlException, SAXException, FaultException {
		// Create the order with the original payload attached, then fail it
		// immediately with the aggregated reason.
		CreateOrderBySpecificationRequestType createOrderBySpecRequest = createOrderTemplate.getCreateOrderBySpecRequestWithAttachment(createOrderContentNode);
		CreateOrderBySpecificationResponseType createOrderBySpecResponse = CreateOrderBySpecificationOperationImpl.
				createOrderBySpecification(userInfo, createOrderBySpecRequest, requireLocalProcess, false);
		
		FailOrderDocument failOrderDoc = FailOrderDocument.Factory.newInstance(WSHelper.getXmlOptions());
		FailOrderRequestType failOrderRequest = failOrderDoc.addNewFailOrder();
		// The id from the new order's summary ties this fail request to the order just created.
		failOrderRequest.setOrderId(createOrderBySpecResponse.getOrderSummary().getId());
		if (createOrderTemplate.getFailOrderReason() != null) {
			aggregateReasonBuffer.append(createOrderTemplate.getFailOrderReason());
		}
		if (!createOrderTemplate.getDiagnosticMessages().isEmpty()) {
			aggregateReasonBuffer.append(createOrderTemplate.getDiagnosticMessages());
		}
		failOrderRequest.setReason(aggregateReasonBuffer.toString());
		failOrderRequest.setGracePeriodExpiry(GracePeriodTransitionType.IMMEDIATE);
		FailOrderOperationImpl.failOrder(userInfo, failOrderRequest, requireLocalProcess, false);
		return createOrderBySpecResponse;
	}

}
