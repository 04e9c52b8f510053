/*
 * Turns an UpdateOrder XML API request into an UpdateOrderRequest and formats the matching
 * response. It also offers static helpers that convert update XML into lists of
 * OrderNodeModification objects. processParameters walks the request root's children in document
 * order, filling instance fields and an update list; createOrderRequest then copies those fields
 * into the request, and formatResponse or formatSourceResponse renders the result. Updates arrive
 * either as Add/Delete/Update elements, each turned into one modification by
 * createOrderNodeUpdate, or as UpdatedNodes/UpdatedOrder fragments, which compareOrders diffs
 * against the stored order through a comparison visitor. Order lookups run inside a solution
 * context for the order's cartridge, which is exited in a finally block.
 */
package com.brivanex.oms.jsp.xmlapi;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.automation.OrderUpdateException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.order.compare.NoReferenceChangesVisitor;
import com.brivanex.oms.handler.order.compare.OrderComparisonHelper;
import com.brivanex.oms.handler.order.compare.OrderComparisonVisitor;
import com.brivanex.oms.handler.order.compare.UpdateOrderComparisonVisitor;
import com.brivanex.oms.handler.order.compare.UpdateOrderComparisonVisitorImpl;
import com.brivanex.oms.handler.order.compare.UpdateOrderNoDeleteComparisonVisitor;
import com.brivanex.oms.jsp.exceptions.XMLAPIException;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.order.Attachment;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.Remark;
import com.brivanex.oms.model.order.dom.OrderDocument;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.NodeChangeData;
import com.brivanex.oms.request.OrderNodeAdd;
import com.brivanex.oms.request.OrderNodeChange;
import com.brivanex.oms.request.OrderNodeDelete;
import com.brivanex.oms.request.OrderNodeModification;
import com.brivanex.oms.request.OrderNodeUpdate;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.request.UpdateOrderRequest;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.response.UpdateOrderResponse;
import com.brivanex.oms.util.xml.XPathHelper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.datadictionary.NamespaceHelper;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.request.ExternalFulfillmentStateModification;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.util.ObjectHolder;
import oracle.communications.ordermanagement.util.dom.xml.BaseDocument;
import oracle.communications.ordermanagement.util.dom.xml.NoNamespaceElement;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Keeps one request's parameters in instance fields, so an instance serves a single request.
 * createOrderRequest, formatResponse and formatSourceResponse read what processParameters stored,
 * so their results depend on it having run first.
 */
public class UpdateOrderProcessor extends GenericOrderProcessor {

	/**
	 * Child element names read inside each OrderItemOrderComponentFulfillmentState entry; the
	 * component index and state are required, while the item index and description are optional.
	 */
	private static final String ORDER_ITEM_INDEX_ELEMENT = "OrderItemIndex";

	private static final String ORDER_COMPONENT_INDEX_ELEMENT = "OrderComponentIndex";

	private static final String EXTERNAL_FULFILLMENT_STATE_ELEMENT = "ExternalFulfillmentState";

	private static final String EXTERNAL_FULFILLMENT_STATE_DESCRIPTION_ELEMENT = "ExternalFulfillmentStateDescription";

	/**
	 * Name of each entry element selected under an ExternalFulfillmentStates block; every match
	 * yields one ExternalFulfillmentStateModification.
	 */
	private static final String ORDER_ITEM_ORDER_COMPONENT_FULFILLMENT_STATE_ELEMENT = "OrderItemOrderComponentFulfillmentState";

	/**
	 * Matched with equals, so unlike the PARAMETERS names this element name is case-sensitive in
	 * processParameters.
	 */
	private static final String EXTERNAL_FULFILLMENT_STATES_ELEMENT = "ExternalFulfillmentStates";

	/**
	 * Both of these names are also matched case-sensitively, even though they appear in PARAMETERS
	 * as well.
	 */
	private static final String RESPONSE_VIEW_ELEMENT = "ResponseView";

	private static final String ORDER_DATA_FILTER_ELEMENT = "OrderDataFilter";

	private static final Log log = LogFactory.getLog(UpdateOrderProcessor.class);

	// input params
	private Long orderID = null;
	/**
	 * Holds the raw text; processParameters accepts only "true" or "false" in any case, and
	 * createOrderRequest turns it into a boolean.
	 */
	private String addMandatory = "false";
	private String addThread = "false";
	/**
	 * True as soon as an AddThread element is read, whatever its value, so formatResponse echoes
	 * AddThread even for an explicit "false".
	 */
	private boolean hasAddThreadRequest = false;
	/**
	 * Of these three locators, createOrderRequest uses only one: viewID first, then viewMnemonic,
	 * then orderHistID.
	 */
	private Long orderHistID = null;
	private Long viewID = null;
	private String viewMnemonic = null;
	/**
	 * Receives modifications from Add/Delete/Update, UpdatedNodes, UpdatedOrder and
	 * ExternalFulfillmentStates elements in document order; created in the constructor so
	 * processParameters can append to it.
	 */
	private List<OrderNodeModification> updateList = null;
	/**
	 * One Remark per AddRemark element, in document order.
	 */
	private List<Remark> remarkList = null;
	private String newReference = null;
	private Short newPriority = null;
	private String responseView = null;
	/**
	 * Filled from the Condition children of an OrderDataFilter; a later OrderDataFilter with
	 * conditions replaces the earlier array.
	 */
	private String[] conditions = null;

	// XML Attribute names
	private static final String[] PARAMETERS = { "OrderID", "OrderHistID", "ViewID", "Add", "Delete", "Update",
			"AddRemark", "AddMandatory", "AddThread", "View", "NewReference", "Priority", "UpdatedOrder",
			"UpdatedNodes", "ExternalFulfillmentStates", RESPONSE_VIEW_ELEMENT, ORDER_DATA_FILTER_ELEMENT };
	private static final int INDEX_SHIFT = 1;
	/**
	 * The count of OrderID, OrderHistID, ViewID and View elements that processParameters demands
	 * once updates or AddMandatory=true are present.
	 */
	private static final int MANDATORY_PARAMS = 2;

	/**
	 * Child element names of AddRemark and of its Attachments element, compared case-sensitively.
	 */
	private static final String TEXT_NODE = "Text";
	private static final String ATTACHMENTS_NODE = "Attachments";
	private static final String FILENAME_NODE = "FileName";

	/**
	 * Sets the inherited names used in error reports and as the response root tag, and creates the
	 * two lists that processParameters appends to.
	 */
	public UpdateOrderProcessor() {
		processorName = "UpdateOrder";
		responseRootTag = "UpdateOrder.Response";
		responseName = "UPDATE_ORDER_RESPONSE";
		updateList = new ArrayList<OrderNodeModification>();
		remarkList = new ArrayList<Remark>();
	}

	/**
	 * Copies the parsed fields into a new UpdateOrderRequest issued as an XML client request under
	 * the caller's name; optional values are set only when present, leaving the request's own
	 * defaults otherwise.
	 */
	@Override
	protected Request createOrderRequest(UserInfo userInfo) throws com.brivanex.oms.jsp.exceptions.XMLAPIException
	{
		try {
			String user = userInfo.getName();
			UpdateOrderRequest orderRequest = new UpdateOrderRequest(Request.XML_CLIENT, user);
			orderRequest.setOrderID(orderID);
			// Only one locator is set even if several were sent: with both ViewID and OrderHistID,
			// only the view id reaches the request.
			if (viewID != null) {
				orderRequest.setOrderViewID(viewID);
			} else if (viewMnemonic != null) {
				orderRequest.setOrderViewMnemonic(viewMnemonic);
			} else if (orderHistID != null) {
				orderRequest.setOrderHistID(orderHistID);
			}
			orderRequest.setNodeUpdates(updateList);
			orderRequest.setRemark(remarkList);
			// Only the exact text "true" in any case gives true; processParameters has already
			// limited the value to "true" or "false".
			orderRequest.setAddMandatory(
					"true".equalsIgnoreCase(addMandatory) ? true : false);
			orderRequest.setAddThread(addThread.equalsIgnoreCase("true"));

			if (newReference != null)
				orderRequest.setReference(newReference);
			if (newPriority != null)
				orderRequest.setPriority(newPriority);
			// A blank ResponseView, e.g. whitespace only, is not passed on.
			if (StringUtils.isNotBlank(responseView)) {
				orderRequest.setResponseView(responseView);
			}
			if (ArrayUtils.isNotEmpty(conditions)) {
				orderRequest.setOrderDataFilterConditions(conditions);
			}
			return orderRequest;
		} catch (Exception e) {
			// Any failure while building the request is reported as a 500 internal error carrying
			// the exception's toString().
			throw new XMLAPIException(processorName, "500", "Internal error",
					e.toString());
		}
	}

	/**
	 * Reads each element child of the request root once, in document order, and dispatches on its
	 * name. Because the id fields are filled as they are met, update elements that need the
	 * current order only see the ids that appear before them. After the loop it checks that
	 * OrderID is present, that exactly one locator accompanies any updates or AddMandatory=true,
	 * and that AddThread=true has a view.
	 */
	@Override
	protected void processParameters(Document theXMLDoc, UserInfo userInfo)
			throws com.brivanex.oms.jsp.exceptions.XMLAPIException {
		try {
			Node node = theXMLDoc.getDocumentElement();
			NodeList children = node.getChildNodes();
			// Counts OrderID, OrderHistID, ViewID and View elements; a repeated element counts
			// again, so OrderID plus two ViewID elements gives 3.
			int countParams = 0;
			// updated counts UpdatedOrder elements and nodes marks that UpdatedNodes, Add, Delete
			// or Update was seen, so a mix is rejected whichever comes first.
			int updated = 0;
			boolean nodes = false;
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				// Text, comment and whitespace children are skipped.
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					Element childElement = (Element) child;
					String name = child.getNodeName();
					// PARAMETERS is indexed by position throughout this loop, so reordering or
					// inserting entries in that array changes which element each branch matches.
					if (PARAMETERS[0].equalsIgnoreCase(name)) // OrderID
					{
						orderID = XMLProcessorUtil.getParameterAsLong(child);
						countParams++;
					} else if (PARAMETERS[7].equalsIgnoreCase(name)) // addMandatory
					{
						String ret = XMLProcessorUtil.getParameterAsText(child);
						// A missing value or anything other than "true"/"false" (any case), such
						// as "yes", is rejected.
						if (ret == null || (!ret.equalsIgnoreCase("true") && !ret.equalsIgnoreCase("false"))) {
							throw new XMLAPIException(processorName, "302", "Request parameter error",
									"A parameter for the request is missing or invalid.");
						}
						addMandatory = ret;
					} else if (PARAMETERS[8].equalsIgnoreCase(name)) // addThread
					{
						String ret = XMLProcessorUtil.getParameterAsText(child);
						if (ret == null || (!ret.equalsIgnoreCase("true") && !ret.equalsIgnoreCase("false"))) {
							throw new XMLAPIException(processorName, "302", "Request parameter error",
									"A parameter for the request is missing or invalid.");
						}
						// Set before the value is stored so formatResponse knows the element was
						// sent.
						hasAddThreadRequest = true;
						addThread = ret;
					} else if (PARAMETERS[10].equalsIgnoreCase(name)) //newReference
					{
						newReference = XMLProcessorUtil.getParameterAsText(child);
					} else if (PARAMETERS[11].equalsIgnoreCase(name)) {
						// newPriority
						try {
							// The value is range-checked as an int: "5" is stored as 5, "12" fails
							// with the range message, and non-numeric text lands in the
							// ParameterException branch below.
							int temp = XMLProcessorUtil.getParameterAsShort(child);
							if (temp > 9 || temp < 0) {
								throw new XMLAPIException(processorName, "302", "Request parameter error",
										"Invalid value for " + name + "[" + temp
												+ "] - must be a numeric value between 0 and 9 inclusive");
							}
							newPriority = Short.valueOf(String.valueOf(temp));
						} catch (ParameterException e) {
							// Fetches the raw text only to show it in the error; if even that read
							// fails, the message shows empty brackets.
							String temp = "";
							try {
								temp = XMLProcessorUtil.getParameterAsText(child);
							} catch (ParameterException e1) {
							}
							throw new XMLAPIException(processorName, "302", "Request parameter error",
									"Invalid value for " + name + "[" + temp
											+ "] - must be a numeric value between 0 and 9 inclusive");
						}
					} else if (PARAMETERS[1].equalsIgnoreCase(name)) // OrderHistID
					{
						orderHistID = XMLProcessorUtil.getParameterAsLong(child);
						countParams++;
					} else if (PARAMETERS[2].equalsIgnoreCase(name)) // ViewID
					{
						viewID = XMLProcessorUtil.getParameterAsLong(child);
						countParams++;
					} else if (PARAMETERS[9].equalsIgnoreCase(name)) // viewMnemonic
					{
						viewMnemonic = XMLProcessorUtil.getParameterAsText(child);
						countParams++;
					} else if (PARAMETERS[12].equalsIgnoreCase(name)) //UpdatedOrder
					{
						// A second UpdatedOrder, or one after UpdatedNodes/Add/Delete/Update, is
						// rejected before any comparison is done.
						if (updated > 0) {
							throw new OrderUpdateException(
									"Invalid Xml Data: there should not be more than one UpdatedOrder.");
						} else if (nodes) {
							throw new OrderUpdateException(
									"Invalid Xml Data: UpdatedOrder cannot co-exist with UpdatedNodes, Add, Delete, or Update.");
						}
						updated++;
						// The whole order is diffed against the stored one;
						// NoReferenceChangesVisitor wraps the collecting visitor around the
						// differences it reports.
						UpdateOrderComparisonVisitor visitor = new NoReferenceChangesVisitor(
								new UpdateOrderComparisonVisitorImpl(orderID));
						// Uses whichever of OrderHistID, ViewID or View were read so far;
						// compareOrders prefers OrderHistID, then ViewID, then View, and
						// contributes nothing if none was read yet.
						compareOrders(childElement, visitor, userInfo.getName(), orderID, orderHistID, viewID,
								viewMnemonic);
						updateList.addAll(visitor.getOrderDataUpdates());
					} else if (PARAMETERS[13].equalsIgnoreCase(name)) //UpdatedNodes
					{
						if (updated > 0) {
							throw new OrderUpdateException(
									"Invalid Xml Data: UpdatedOrder cannot co-exist with UpdatedNodes, Add, Delete, or Update.");
						}
						nodes = true;
						// UpdatedNodes is diffed with a visitor class named for not producing
						// deletes, and several UpdatedNodes elements may appear, each adding its
						// own differences.
						UpdateOrderComparisonVisitor visitor = new UpdateOrderNoDeleteComparisonVisitor(
								orderID);
						compareOrders(childElement, visitor, userInfo.getName(), orderID, orderHistID, viewID,
								viewMnemonic);
						updateList.addAll(visitor.getOrderDataUpdates());
					} else if (PARAMETERS[3].equalsIgnoreCase(name) || // Add
							PARAMETERS[4].equalsIgnoreCase(name) || // Delete
							PARAMETERS[5].equalsIgnoreCase(name)) // Update
					{
						if (updated > 0) {
							throw new OrderUpdateException(
									"Invalid Xml Data: UpdatedOrder cannot co-exist with UpdatedNodes, Add, Delete, or Update.");
						}
						// The branch below picks the lookup by the ids read so far; if OrderID
						// itself has not been read, orderID.longValue() throws and the outer catch
						// reports a 302 error.
						nodes = true;
						// The order lookup mode depends on which id elements came earlier in the
						// document, since these fields are filled as the children are read in
						// order; if none came earlier, the request is rejected.
						if (orderHistID != null) {
							updateList.add(createOrderNodeUpdate(child, orderID.longValue(), orderHistID.longValue()));
						} else if (viewID != null) {
							updateList.add(createOrderNodeUpdate(child, orderID.longValue(), viewID.longValue(),
									userInfo));
						} else if (viewMnemonic != null) {
							updateList
									.add(createOrderNodeUpdate(child, orderID.longValue(), viewMnemonic, userInfo));
						} else {
							throw new OrderUpdateException(
									"Invalid Xml Data: no enough information to retrieve the current order.");
						}

					} else if (PARAMETERS[6].equalsIgnoreCase(name)) // AddRemark
					{
						// Builds a Remark from the element and appends it to remarkList.
						processRemarkRequest(child);
					} else if (EXTERNAL_FULFILLMENT_STATES_ELEMENT.equals(name)) {
						// Adds one ExternalFulfillmentStateModification per entry to the same
						// update list, so these also count as updates for the locator check after
						// the loop.
						createExternalFulfillmentStateMods(updateList, child);
					} else if (RESPONSE_VIEW_ELEMENT.equals(name)) {
						responseView = XPathHelper.getStringValueOf(child);
					} else if (ORDER_DATA_FILTER_ELEMENT.equals(name)) {
						// Selects Condition children of the filter element and keeps their string
						// values in document order; a filter with no conditions leaves any earlier
						// array untouched.
						final XPath conditionXPath = XPathHelper.getXPath("Condition");
						final List<Object> conditionNodes = conditionXPath.selectNodes(child);
						if (CollectionUtils.isNotEmpty(conditionNodes)) {
							conditions = new String[conditionNodes.size()];
							for (int j = 0; j < conditionNodes.size(); j++) {
								conditions[j] = XPathHelper.getStringValueOf(conditionNodes.get(j));
							}
						}
					}
				}
			}
			if (orderID == null) // probably sent in a parameter other than the
									// ones indicated
			{
				throw new XMLAPIException(processorName, "302", "Request parameter error",
						"A parameter for the request is missing or invalid.");
			}
			// OrderID plus one of OrderHistID, ViewID or View
			if (countParams != MANDATORY_PARAMS && (updateList != null && !updateList.isEmpty() || "true".equalsIgnoreCase(addMandatory))) {
				throw new XMLAPIException(processorName, "302", "Request parameter error",
						"A parameter for the request is missing or invalid.");
			}
			// Adding a thread needs ViewID or View; OrderHistID alone is not enough.
			if (viewID == null && viewMnemonic == null && addThread.equalsIgnoreCase("true")) {
				throw new XMLAPIException(processorName, "302", "Request parameter error",
						"A parameter for the request is missing or invalid.");
			}
		} catch (Exception xe) {
			// Every exception raised above, including the XMLAPIExceptions built in this method,
			// is re-wrapped here as a 302 error whose detail is the original exception's
			// toString().
			throw new XMLAPIException(processorName, "302", "Request parameter error",
					xe.toString());
		}
	}

	/**
	 * SINGLE NODE UPDATE.
	 * Create order node update request.
	 *
	 * @param node update xml node
	 * @return update request
	 */
	public static OrderNodeModification createOrderNodeUpdate(Node node) {
		// Passes -1 for every id and null for the view and user, so in the six-argument overload
		// none of the view lookups applies to element content.
		return createOrderNodeUpdate(node, -1, -1, -1, null, null);
	}

	/**
	 * SINGLE NODE UPDATE.
	 * Create order node update request.
	 *
	 * @param node update xml node
	 * @param orderID OrderID
	 * @param orderHistID OrderHistID
	 * @return update request
	 */
	public static OrderNodeModification createOrderNodeUpdate(Node node,
			long orderID, long orderHistID) {
		// viewID of -1 makes viewIDbased false, so the history lookup is used when orderHistID is
		// positive.
		return createOrderNodeUpdate(node, orderID, orderHistID, -1, null, null);
	}
	/**
	 * SINGLE NODE UPDATE.
	 * Create order node update request.
	 *
	 * @param node update xml node
	 * @param orderID OrderID
	 * @param viewMnemonic View
	 * @param userInfo UserInfo
	 * @return update request
	 */

	public static OrderNodeModification createOrderNodeUpdate(Node node, long orderID, String viewMnemonic, UserInfo userInfo) {
		// Both numeric ids are -1, so only the viewMnemonic branch can choose the view lookup.
		return createOrderNodeUpdate(node,orderID, -1, -1, viewMnemonic, userInfo);
	}
	/**
	 * SINGLE NODE UPDATE.
	 * Create order node update request.
	 *
	 * @param node update xml node
	 * @param orderID OrderID
	 * @param viewID ViewID
	 * @param userInfo UserInfo
	 * @return update request
	 */
	public static OrderNodeModification createOrderNodeUpdate(Node node,
			long orderID, long viewID, UserInfo userInfo) {
		// orderHistID of -1 makes histIDbased false, and a viewID of zero or more selects the
		// view-id lookup.
		return createOrderNodeUpdate(node, orderID, -1, viewID, null, userInfo);
	}


	/**
	 * Loads the current order data for the given locator and diffs the supplied update element
	 * against it, starting from the order type's master template node; each difference is reported
	 * to differencesListener, whose collected updates callers read afterwards.
	 */
	public static void compareOrders(Element orderUpdateDocRoot,
			OrderComparisonVisitor differencesListener, String userName,
			Long orderID, Long orderHistID, Long viewID, String viewMnemonic)
					throws OMSException, SAXException {
		// Fetched before the try block, so if this lookup fails no context has been entered and
		// the finally block does not run.
		OrderTypeNSource typeNSource = OrderViewAndData
				.getOrderTypeNSource(orderID);
		// The holder lets the finally block exit whatever context was entered; if entering fails,
		// it still holds null.
		ObjectHolder<SolutionContext> sctx = new ObjectHolder<>(null);
		try {
			sctx.setObject(
					SolutionContext.enterSolutionContext(Long.valueOf(typeNSource.getCartridgeId())));
			OrderDocument sourceDocument = new OrderDocument();
			// The update element is wrapped in a NoNamespaceElement and set as the root of a fresh
			// OrderDocument, which becomes the source side of the comparison.
			sourceDocument
			.setDocumentElement(new NoNamespaceElement(orderUpdateDocRoot, sourceDocument));
			Order theOrder;
			Document targetDocument;
			MetaData metaData = MetaDataManager.getMetaData();
			// Lookup priority is OrderHistID, then ViewID, then View; the View branch resolves the
			// user from the metadata's user info manager by name.
			if (orderHistID != null) {
				theOrder =
						OrderViewAndData.getOrderByHistoryId(
								32, metaData, orderID.longValue(),
								orderHistID.longValue(), false,
								/* closed always */null, true, true);
				targetDocument = theOrder.getOrderDataAsDom();
			} else if (viewID != null) {
				theOrder =
						OrderViewAndData.getOrderByViewId(
								OrderCacheManager.DOM_CACHE_ORDER_DATA_FORMAT, metaData, orderID.longValue(),
								viewID.longValue(), -1, userName, true, false);
				targetDocument = theOrder.getOrderDataAsDom();
			} else if (viewMnemonic != null) {
				theOrder = OrderViewAndData.getOrderByViewId(OrderCacheManager.DOM_CACHE_ORDER_DATA_FORMAT, metaData, orderID.longValue(),
						viewMnemonic, metaData.getUserInfoManager().getUserInfo(userName), userName, true);
				targetDocument = theOrder.getOrderDataAsDom();
			} else {
				// With no locator there is nothing to compare against, so the listener receives no
				// differences; the finally block still exits the context.
				return;
			}

			// The master template for the order's type and source is the starting point the
			// comparison walks.
			OrderTemplateNode rootOrderTemplateNode =
					metaData.getOrderTemplates()
					.findMasterOrderTemplateNode(typeNSource.getOrderType(),
							typeNSource.getOrderSource(), 0L, "T");

			OrderComparisonHelper.compareOrders(rootOrderTemplateNode,
					sourceDocument, targetDocument, differencesListener);
		} finally {
			SolutionContext.exitSolutionContext(sctx.getObject());
		}
	}

	/** The update list can be in 'old xml format' or in the new format wrapped
	 * around with the UpdatedNodes TAG, ie:
	 * <ul>
	 * <li>
	 * &lt;Add path="..."&gt;..value..&lt;/Add&gt;
	 * </li>
	 * <li>
	 * &lt;Delete path="..."&gt;&lt;/Delete&gt;
	 * </li>
	 * <li>
	 * &lt;Update path="..."&gt;..value..&lt;/Update&gt;
	 * </li>
	 * <li>
	 * OR
	 * </li>
	 * <li>
	 * &lt;UpdatedNodes &gt;
	 *   &lt;Acme:AcmeData _cttypeid="7528.4400045727" _ctname="AcmeData" _ctnamespace="Acme"&gt;
	 *     &lt;Acme:StringField1 _cttypeid="7567.4400039825" _ctname="string" _ctnamespace="http://www.w3.org/2001/XMLSchema"&gt;StringField1.Updated&lt;/Acme:StringField1&gt;
	 *   &lt;/Acme:AcmeData&gt;
	 * &lt;/UpdatedNodes&gt;
	 * </li>
	 * </ul>
	 *
	 * @param xmlData
	 * @param orderID
	 * @param orderHistID
	 * @return List<OrderNodeModification>
	 * @throws OrderUpdateException
	 */
	public static List<OrderNodeModification> parseXmlData(String xmlData,
			long orderID, long orderHistID) throws OrderUpdateException {
		// Boxes the history id and passes no view id or user, so the core overload uses the
		// history lookup for every update element.
		return parseXmlData(xmlData, orderID, Long.valueOf(orderHistID), null, null);
	}

	/**
	 * The update list can be in 'old xml format' or in the new format wrapped
	 * around with the UpdatedNodes TAG
	 *
	 * @param xmlDoc
	 * @param orderID
	 * @param orderHistID
	 * @return List<OrderNodeModification>
	 * @throws OrderUpdateException
	 */
	public static List<OrderNodeModification> parseXmlData(Document xmlDoc,
			long orderID, long orderHistID) throws OrderUpdateException {
		try {
			// Wraps any failure in an OrderUpdateException whose message ends with the
			// pretty-printed request XML, after logging the error and, at debug level, the XML.
			return parseXmlData(xmlDoc, orderID, Long.valueOf(orderHistID), null, null);
		} catch (Exception x) {
			log.error("createDocument() : " + x.getLocalizedMessage(), x);
			if (log.isDebugEnabled()) {
				log.debug("XML data : " + XMLHelper.prettyPrintXML(xmlDoc));
			}
			throw new OrderUpdateException("Invalid Xml Data :" +
					x.getLocalizedMessage()+SystemUtils.LINE_SEPARATOR+
					XMLHelper.prettyPrintXML(xmlDoc));
		}
	}

	/** The update list can be in 'old xml format' or in the new format wrapped
	 * around with the UpdatedNodes TAG, ie:
	 * <ul>
	 * <li>
	 * &lt;Add path="..."&gt;..value..&lt;/Add&gt;
	 * </li>
	 * <li>
	 * &lt;Delete path="..."&gt;&lt;/Delete&gt;
	 * </li>
	 * <li>
	 * &lt;Update path="..."&gt;..value..&lt;/Update&gt;
	 * </li>
	 * <li>
	 * OR
	 * </li>
	 * <li>
	 * &lt;UpdatedNodes &gt;
	 *   &lt;Acme:AcmeData _cttypeid="7528.4400045727" _ctname="AcmeData" _ctnamespace="Acme"&gt;
	 *     &lt;Acme:StringField1 _cttypeid="7567.4400039825" _ctname="string" _ctnamespace="http://www.w3.org/2001/XMLSchema"&gt;StringField1.Updated&lt;/Acme:StringField1&gt;
	 *   &lt;/Acme:AcmeData&gt;
	 * &lt;/UpdatedNodes&gt;
	 * </li>
	 * </ul>
	 *
	 * @param xmlData
	 * @param orderID
	 * @param viewID
	 * @return List<OrderNodeModification>
	 * @throws OrderUpdateException
	 */
	public static List<OrderNodeModification> parseXmlData(String xmlData,
			long orderID, long viewID, UserInfo userInfo)
					throws OrderUpdateException {
		// Boxes the view id and passes no history id; the core overload then also needs userInfo
		// to be non-null.
		return parseXmlData(xmlData, orderID, null, Long.valueOf(viewID), userInfo);
	}

	/**
	 * The update list can be in 'old xml format' or in the new format wrapped
	 * around with the UpdatedNodes TAG
	 *
	 * @param xmlData
	 * @param orderID
	 * @param viewID
	 * @return List<OrderNodeModification>
	 * @throws OrderUpdateException
	 */
	public static List<OrderNodeModification> parseXmlData(Document xmlData,
			long orderID, long viewID, UserInfo userInfo)
					throws OrderUpdateException {
		try {
			// Same wrapping as the history overload, except the message does not include the XML
			// itself.
			return parseXmlData(xmlData, orderID, null, Long.valueOf(viewID), userInfo);
		} catch (Exception x) {
			log.error("createDocument() : " + x.getLocalizedMessage(), x);
			if (log.isDebugEnabled()) {
				log.debug("XML data : " + XMLHelper.prettyPrintXML(xmlData));
			}
			throw new OrderUpdateException("Invalid Xml Data :" +
					x.getLocalizedMessage());
		}
	}

	/**
	 * Parses the text into a DOM and delegates to the Document overload. Any exception there,
	 * including an OrderUpdateException, is re-wrapped with an "Invalid Xml Data :" prefix on its
	 * message.
	 */
	public static List<OrderNodeModification> parseXmlData(String xmlData, long orderID,
			Long orderHistID, Long viewID, UserInfo userInfo) throws OrderUpdateException {
		try {
			Document xmlDoc = XMLHelper.parse(new InputSource(new StringReader(xmlData)),
					Boolean.TRUE, Boolean.FALSE, Boolean.TRUE);
			return parseXmlData(xmlDoc, orderID, orderHistID, viewID, userInfo);
		} catch (Exception x) {
			log.error("createDocument() : " + x.getLocalizedMessage(), x);
			if (log.isDebugEnabled()) {
				log.debug("XML data : " + xmlData);
			}
			throw new OrderUpdateException("Invalid Xml Data :" +
					x.getLocalizedMessage());
		}
	}

	/**
	 * Core parser shared by the other overloads: scans the root's element children in order,
	 * following the same mixing rules as processParameters, but matching names exactly by local
	 * name and supporting only history-id or view-id lookup. Other element names are ignored.
	 * Returns the collected modifications, an empty list if none matched.
	 */
	public static List<OrderNodeModification> parseXmlData(Document xmlDoc, long orderID,
			Long orderHistID, Long viewID, UserInfo userInfo)
					throws OrderUpdateException, OMSException, SAXException {
		List<OrderNodeModification> nodeUpdateList = new LinkedList<OrderNodeModification>();
		int updated = 0;
		boolean nodes = false;

		Element root = xmlDoc.getDocumentElement();
		for (Node node : XMLHelper.toIterable(root.getChildNodes())) {
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			// Skip everything other than Add/Update/Delete/UpdatedNodes/UpdatedOrder/ExternalFulfillmentStates
			String nodeName = node.getLocalName();
			if ("UpdatedNodes".equals(nodeName)) {
				if (updated > 0) {
					throw new OrderUpdateException(
							"Invalid Xml Data: UpdatedOrder cannot co-exist with UpdatedNodes, Add, Delete, or Update.");
				}
				nodes = true;
				UpdateOrderComparisonVisitor visitor = new UpdateOrderNoDeleteComparisonVisitor(
						orderID);
				Element updatedNodesElement = (Element) node;
				// A history id wins; a view id is used only together with userInfo, and neither
				// present fails the whole parse.
				if (orderHistID != null) {
					compareOrders(updatedNodesElement, visitor, null, orderID,
							orderHistID, null, null);
				} else if (viewID != null && userInfo != null) {
					compareOrders(updatedNodesElement, visitor, userInfo.getName(),
							orderID, null, viewID, null);
				} else {
					throw new OrderUpdateException(
							"Invalid Xml Data: no enough information to retrieve the current order.");
				}
				nodeUpdateList.addAll(visitor.getOrderDataUpdates());
			} else if ("UpdatedOrder".equals(nodeName)) {
				// Rejects a second UpdatedOrder and an UpdatedOrder following
				// UpdatedNodes/Add/Delete/Update; UpdatedNodes after UpdatedOrder is rejected in
				// the branch above.
				if (updated > 0) {
					throw new OrderUpdateException(
							"Invalid Xml Data: there should not be more than one UpdatedOrder.");
				}
				if (nodes) {
					throw new OrderUpdateException(
							"Invalid Xml Data: UpdatedOrder cannot co-exist with UpdatedNodes, Add, Delete, or Update.");
				}
				updated++;
				Element updatedOrderElement = (Element) node;
				UpdateOrderComparisonVisitor visitor = new NoReferenceChangesVisitor(new UpdateOrderComparisonVisitorImpl(
						orderID));
				if (orderHistID != null) {
					compareOrders(updatedOrderElement, visitor, null, orderID,
							orderHistID, null, null);
				} else if (viewID != null && userInfo != null) {
					compareOrders(updatedOrderElement, visitor, userInfo.getName(),
							orderID, null, viewID, null);
				} else {
					throw new OrderUpdateException(
							"Invalid Xml Data: no enough information to retrieve the current order.");
				}
				nodeUpdateList.addAll(visitor.getOrderDataUpdates());
			} else if ("Add".equals(nodeName) || // Add
					"Delete".equals(nodeName) || // Delete
					"Update".equals(nodeName)) // Update
			{
				// Each Add/Delete/Update becomes one modification built against the order located
				// by history id or, with a user, by view id.
				if (updated > 0) {
					throw new OrderUpdateException(
							"Invalid Xml Data: UpdatedOrder cannot co-exist with UpdatedNodes, Add, Delete, or Update.");
				}
				nodes = true;
				if (orderHistID != null) {
					nodeUpdateList.add(createOrderNodeUpdate(node, orderID, orderHistID.longValue()));
				} else if (viewID != null && userInfo != null) {
					nodeUpdateList.add(createOrderNodeUpdate(node, orderID, viewID.longValue(),
							userInfo));
				} else {
					throw new OrderUpdateException(
							"Invalid Xml Data: no enough information to retrieve the current order.");
				}
			} else if (EXTERNAL_FULFILLMENT_STATES_ELEMENT.equals(nodeName)) {
				// External fulfillment states need no order lookup, so they are accepted whichever
				// locator, if any, was given.
				createExternalFulfillmentStateMods(nodeUpdateList, node);
			}
		}
		return nodeUpdateList;
	}

	/**
	 * Appends one ExternalFulfillmentStateModification for each
	 * OrderItemOrderComponentFulfillmentState child of the node. Values are read as trimmed text;
	 * a blank state or component index, or an index that is not a long, aborts with an
	 * OrderUpdateException. Entries appended before the failing one stay in the caller's list.
	 */
	private static void createExternalFulfillmentStateMods(List<OrderNodeModification> nodeUpdateList, Node node)
			throws OrderUpdateException {
		try {
			final Collection<Element> orderItemOrderComponentFulfillmentStates = XPathHelper
					.getXPath(ORDER_ITEM_ORDER_COMPONENT_FULFILLMENT_STATE_ELEMENT)
					.selectNodes(node);
			for (Element orderItemOrderComponentFulfillmentState : orderItemOrderComponentFulfillmentStates) {
				// trimToEmpty turns a missing element into "", so absence and blank content fail
				// the same check.
				String externalFulfillmentState = StringUtils.trimToEmpty(
						XPathHelper
						.getXPath(EXTERNAL_FULFILLMENT_STATE_ELEMENT + "/text()")
						.stringValueOf(orderItemOrderComponentFulfillmentState));
				if (StringUtils.isBlank(externalFulfillmentState)) {
					throw new OrderUpdateException(
							"Failed to process " + EXTERNAL_FULFILLMENT_STATES_ELEMENT + " update. Empty content found"
									+ " in element " + EXTERNAL_FULFILLMENT_STATE_ELEMENT);
				}
				String orderComponentIndexValue = StringUtils.trimToEmpty(
						XPathHelper
						.getXPath(ORDER_COMPONENT_INDEX_ELEMENT + "/text()")
						.stringValueOf(orderItemOrderComponentFulfillmentState));
				if (StringUtils.isBlank(orderComponentIndexValue)) {
					throw new OrderUpdateException(
							"Failed to process " + EXTERNAL_FULFILLMENT_STATES_ELEMENT + " update. Empty content found"
									+ " in element " + ORDER_COMPONENT_INDEX_ELEMENT);
				}
				// Long.MIN_VALUE serves as the parse-failure marker: "3" gives 3, while "abc" and
				// the literal minimum long value are both rejected.
				long orderComponentIndex = NumberUtils.toLong(orderComponentIndexValue, Long.MIN_VALUE);
				if (orderComponentIndex == Long.MIN_VALUE) {
					throw new OrderUpdateException(
							"Failed to process " + EXTERNAL_FULFILLMENT_STATES_ELEMENT + " update. "
									+ "Expected a long value in " + ORDER_COMPONENT_INDEX_ELEMENT);
				}
				// Optional; an absent description becomes the empty string.
				String externalFulfillmentStateDescription = StringUtils.trimToEmpty(XPathHelper
						.getXPath(EXTERNAL_FULFILLMENT_STATE_DESCRIPTION_ELEMENT + "/text()")
						.stringValueOf(orderItemOrderComponentFulfillmentState));
				String orderItemIndexValue = StringUtils.trimToEmpty(XPathHelper
						.getXPath(ORDER_ITEM_INDEX_ELEMENT + "/text()")
						.stringValueOf(orderItemOrderComponentFulfillmentState));
				long orderItemIndex;
				if (StringUtils.isNotEmpty(orderItemIndexValue)) {
					orderItemIndex = NumberUtils.toLong(orderItemIndexValue, Long.MIN_VALUE);
					if (orderItemIndex == Long.MIN_VALUE) {
						throw new OrderUpdateException(
								"Failed to process " + EXTERNAL_FULFILLMENT_STATES_ELEMENT + " update. "
										+ "Expected a long value in " + ORDER_ITEM_INDEX_ELEMENT);
					}
				} else {
					// An absent OrderItemIndex is passed on as -1; a present but non-numeric one
					// fails like the component index.
					orderItemIndex = -1;
				}
				ExternalFulfillmentStateModification externalFulfillmentStateModification = new ExternalFulfillmentStateModification(
						orderItemIndex, orderComponentIndex, externalFulfillmentState,
						externalFulfillmentStateDescription);
				nodeUpdateList.add(externalFulfillmentStateModification);
			}
		} catch (OrderUpdateException e) {
			// OrderUpdateExceptions built above pass through unchanged; anything else, such as an
			// XPath error, is wrapped with a generic message.
			throw e;
		} catch (Exception e) {
			throw new OrderUpdateException(
					"Failed to process " + EXTERNAL_FULFILLMENT_STATES_ELEMENT + " update", e);
		}
	}

	/**
	 * Built from PARAMETERS during class initialisation, so PARAMETERS must stay declared above
	 * this field or it would still be null here.
	 */
	private static final String ADD_MANDATORY_XPATH = "./" + PARAMETERS[7];

	/**
	 * This function checks addMandatory setting from update xml document.
	 *
	 * @param updateXmlDoc
	 *        Update xml document.
	 * @return boolean value of addMandatory parameter.
	 */
	public static boolean isAddMandatory(Document updateXmlDoc)
			throws OrderUpdateException {
		// Reads the string value of the root's AddMandatory child. Boolean.valueOf yields true
		// only for "true" in any case, so a missing element, "false" or an untrimmed " true " all
		// give false.
		try {
			XPath xpath = XPathHelper.getXPath(ADD_MANDATORY_XPATH);
			return Boolean.valueOf(xpath.stringValueOf(
					updateXmlDoc.getDocumentElement()));
		} catch (JaxenException x) {
			throw new OrderUpdateException(
					"Unable to check " +
							PARAMETERS[7] +
							" parameter due to " +
							x.getLocalizedMessage(),
							x);
		}
	}

	/**
	 * A helper method that removes the namespace prefixes found at the start
	 * of the steps of a node path.
	 *
	 * @param path
	 * @return path without namespace prefixes
	 */
	private static String stripNamespacePrefixes(String path) {
		// Splits the path into steps and removes each step's leading namespace prefix. For
		// "/ns:A/ns:B" the steps are "ns:A" and "ns:B"; "ns:" is found and removed, giving "/A/B".
		// Blank or null input is returned as is.
		String ret = path;
		if (StringUtils.isNotBlank(ret)) {
			// Splits on a slash not preceded by a colon or another slash, so "//" and ":/" stay
			// inside a step.
			final Pattern delimiter = Pattern.compile("(?<!:|/)/");
			// Captures word characters followed by a colon at the start of a step as the prefix.
			final Pattern nsPrefix = Pattern.compile("(^\\w*:)(?:\\.*)");
			try (Scanner scanner = new Scanner(ret)) {
				scanner.useDelimiter(delimiter);
				while (scanner.hasNext()) {
					String node = scanner.next();
					Matcher matcher = nsPrefix.matcher(node);
					if (matcher.find()) {
						String prefix = matcher.group(1);
						// replace removes every occurrence of the prefix anywhere in the path, not
						// only at the start of this step.
						ret = ret.replace(prefix, "");
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Builds one modification from an Add, Update or Delete element. A Delete becomes an
	 * OrderNodeDelete of the path; other names return null. An Update with no content, or an
	 * Add/Update holding just one text node, becomes a single leaf change under the parent path.
	 * Otherwise the current order's view structure is loaded and each element child becomes a node
	 * change tree, or one serialised XML value when the target is XML-typed.
	 */
	public static OrderNodeModification createOrderNodeUpdate(Node node, long orderID,
			long orderHistID, long viewID, String viewMnemonic, UserInfo userInfo) {
		ObjectHolder<SolutionContext> sctx = new ObjectHolder<>(null);
		try {
			OrderTypeNSource typeNSource = null;
			// A failed type/source lookup is only logged: processing continues without a solution
			// context, and the holder stays null.
			try {
				typeNSource = OrderViewAndData.getOrderTypeNSource(orderID);
				sctx.setObject(
						SolutionContext.enterSolutionContext(Long.valueOf(typeNSource.getCartridgeId())));
			} catch (OMSException ex) {
				log.error(
						"Error in getting order source and type for order " + orderID,
						ex);
			}
			String name = node.getNodeName();
			// Every Add, Update and Delete element must carry a path attribute; its namespace
			// prefixes are stripped before any use.
			Node attr = node.getAttributes().getNamedItem("path");
			final String path = stripNamespacePrefixes(attr.getNodeValue());
			NodeList children = node.getChildNodes();
			boolean addOp = false;
			boolean updateOp = false;
			// histIDbased needs a positive history id, while viewIDbased accepts zero or more; the
			// overloads pass -1 for an id they do not have.
			boolean histIDbased = orderHistID > 0;
			boolean viewIDbased = viewID >= 0 ? true : false;
			OrderNodeModification modification;
			// Element names are compared case-insensitively here.
			if (name.equalsIgnoreCase("Add")) {
				modification = new OrderNodeAdd();
				addOp = true;
			} else if (name.equalsIgnoreCase("Update")) {
				modification = new OrderNodeUpdate();
				updateOp = true;
			} else if (name.equalsIgnoreCase("Delete")) {
				return new OrderNodeDelete(path);
			} else {
				return null;
			}
			// && binds tighter than ||, so this reads as (Update with no children) or (exactly one
			// text child, for Add or Update). An empty Update clears the leaf to a null value;
			// "<Add path='/A/B'>x</Add>" sets B to "x".
			if ((modification instanceof OrderNodeUpdate) && children.getLength() == 0 ||
					children.getLength() == 1
					&& children.item(0).getNodeType() == Node.TEXT_NODE) {
				NodeChangeData nodeChange =
						processNodeChangeForLeafNode(
								path,
								children.getLength() == 0 ? null : children.item(0).getNodeValue(),
										modification);
				((OrderNodeChange) modification).addNodeChange(nodeChange);
				return modification;
			} else {
				// Reached only for Add and Update, whose modification objects are cast to
				// OrderNodeChange to collect the child changes.
				OrderNodeChange change = (OrderNodeChange) modification;
				boolean hasXML = false;
				ViewNode rootViewNode;
				try {
					// The history lookup also requires viewID to be non-zero, which the
					// history-based overload satisfies by passing -1.
					if (histIDbased && viewID != 0) {
						rootViewNode = getRootViewNode(orderID, orderHistID, getMnemonicPath(path));
					} else if (viewIDbased) {
						rootViewNode = getRootViewNode(orderID, viewID, userInfo,
								getMnemonicPath(path));
					} else if (viewMnemonic != null) {
						rootViewNode = getRootViewNode(orderID, viewMnemonic, userInfo,
								getMnemonicPath(path));
					} else {
						throw new OMSException(
								"Order update is an unknown type. Not histId based, viewId based, or view name based.");
					}
				} catch (OMSException ex) {
					log.error("Error in processing update order request for order " + orderID, ex);
					throw new RuntimeException(
							"Error in processing update order request for order " +
									orderID,
									ex);
				}
				// Only element children are converted; whitespace text between them is ignored in
				// this branch.
				for (int i = 0; i < children.getLength(); i++) {
					Node child = children.item(i);
					if (child.getNodeType() == Node.ELEMENT_NODE) {
						ViewNode viewNode = null;
						if (addOp || updateOp) {
							if (histIDbased && viewID != 0) {
								viewNode = getViewNode(rootViewNode, getMnemonicPath(path));
							} else if (viewIDbased) {
								viewNode = getViewNode(rootViewNode, getMnemonicPath(path));
							} else if (viewMnemonic != null) {
								viewNode = getViewNode(rootViewNode, getMnemonicPath(path));
							}
							// When the path targets an XML-typed node, the first element child is
							// serialised whole as that node's value and the loop stops, so any
							// further children are not processed.
							if (viewNode != null &&
									viewNode.isType(DataType.XML)) {
								NodeChangeData nodeChange =
										processNodeChangeForXmlType(
												path, child, modification);
								((OrderNodeChange) modification).addNodeChange(nodeChange);
								hasXML = true;
								break;
							}
						}
						// Non-XML content is converted recursively, using the view node, possibly
						// null, to resolve types and list indexes.
						NodeChangeData nodeChange = processNodeChange(child, viewNode);
						change.addNodeChange(nodeChange);
					}
				}
				// An Update holding XML keeps the parent path set by processNodeChangeForXmlType;
				// in every other case, including an Add holding XML, the node path becomes the
				// full path.
				if (updateOp && hasXML) {
					return modification;
				} else {
					modification.setNodePath(path);
					return modification;
				}
			}
		} finally {
			SolutionContext.exitSolutionContext(sctx.getObject());
		}
	}

	/**
	 * This method will try to introspect the current order so that it will be
	 * able to determine reason about certain things like the number of
	 * occurances for a list.
	 *
	 * @param orderID
	 * @param orderHistID
	 *        the order history ID
	 * @param mnemonicPath
	 *        mnemonic path
	 * @return ViewNode
	 * @throws OMSException
	 */
	private static ViewNode getRootViewNode(long orderID, long orderHistID,
			String mnemonicPath) throws OMSException {
		// Loads the order by history id without order data and returns the root of its template
		// view, which callers search for the node a path targets.
		Order tmpOrder =
				OrderViewAndData.getOrderByHistoryId(
						0, MetaDataManager.getMetaData(), orderID, orderHistID,
						/* closed always */false, null, true, true);
		return tmpOrder.getRootTemplateNode();
	}

	/**
	 * This method will try to introspect the current order so that it
	 * will be able to determine reason about certain things like the number
	 * of occurances for a list.
	 *
	 * @param orderID
	 * @param viewMnemonic
	 * @param userInfo
	 * @param mnemonicPath
	 * @return
	 * @throws OMSException
	 */
	private static ViewNode getRootViewNode(
			long orderID, String viewMnemonic, UserInfo userInfo,
			String mnemonicPath)
					throws OMSException {
		// userView-->viewID-->ViewORdrSrc Translation table
		OrderTypeNSource typeNSource = OrderViewAndData.getOrderTypeNSource(orderID);

		// Translates the user's view mnemonic into a view id for the order's cartridge, then loads
		// the order through that view.
		long viewID = userInfo
				.getUserViewID(viewMnemonic, typeNSource.getCartridgeId());
		// NO_ORDER_DATA_FORMAT asks for the structure only; the view nodes, not the data, are
		// needed here.
		Order tmpOrder =
				OrderViewAndData.getOrderByViewId(OrderCacheManager.NO_ORDER_DATA_FORMAT,
						MetaDataManager.getMetaData(), orderID, viewID, -1, userInfo
						.getName(), true,/* closed always */false);
		return tmpOrder.getRootTemplateNode();
	}

	/**
	 * This method will try to introspect the current order so that it
	 * will be able to determine reason about certain things like the number
	 * of occurances for a list.
	 * @param orderID
	 * @param viewID
	 * @param userInfo
	 * @param mnemonicPath
	 * @return
	 * @throws OMSException
	 */
	private static ViewNode getRootViewNode(
			long orderID, long viewID, UserInfo userInfo,
			String mnemonicPath)
					throws OMSException {
		// Same as the mnemonic overload, but with the view id supplied directly.
		Order tmpOrder =
				OrderViewAndData.getOrderByViewId(
						0, MetaDataManager.getMetaData(), orderID, viewID, -1,
						userInfo.getName(), true, /* closed always */false);
		return tmpOrder.getRootTemplateNode();
	}

	private static ViewNode getViewNode(ViewNode rootViewNode,
			String mnemonicPath) {
		// Can return null when the path has no matching descendant; the caller tests for null
		// before checking the data type.
		return rootViewNode.findDescendant(MnemonicPath
				.buildFromString(mnemonicPath));
	}

	/**
	 * This method will traverse the DOM Node object relative to the order data
	 * manager object.
	 * If the order data "viewNode" is not null, we will be able to tell just
	 * how many children we have.
	 * If the order data "viewNode" is null, it will attempt to build the
	 * structure of the view based on the xml passed in.
	 *
	 * @param node
	 * @param viewNode
	 * @return NodeChangeData
	 */
	private static NodeChangeData processNodeChange(Node node, ViewNode viewNode) {
		// Converts one DOM element into a NodeChangeData tree, resolving each element against the
		// matching child of viewNode when one exists. Type name and namespace come from the
		// element via NamespaceHelper.
		NamespaceHelper nameHelper = new NamespaceHelper((Element) node);
		String typeName = nameHelper.getComplexTypeName();
		String typeNs = nameHelper.getComplexTypeNamespace();
		final String prefixedMnemonic = node.getNodeName();
		// Keeps the text after the last colon, e.g. "ns:Field" gives "Field"; with no colon
		// lastIndexOf is -1 and the whole name is kept.
		final String name = prefixedMnemonic.substring(prefixedMnemonic.lastIndexOf(":") + 1);
		NodeChangeData nodeChange = new NodeChangeData(name, typeName, typeNs);
		ViewNode matchViewNode = (viewNode != null ? viewNode.findChild(nodeChange.getMnemonic(),
				typeName, typeNs) : null);
		// A "_root" element maps to the supplied view node itself rather than to one of its
		// children.
		if (nodeChange.getMnemonic().equals("_root")) {
			matchViewNode = viewNode;
		}
		if (node.hasAttributes()) {
			// An index attribute is parsed as a Long, so non-numeric text there throws
			// NumberFormatException.
			Node attr = node.getAttributes().getNamedItem("index");
			if (attr != null) {
				Long index = Long.valueOf(attr.getNodeValue());
				nodeChange.setIndex(index);
			}
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				// Once the matched view node is XML-typed, the first element child is serialised
				// as the value and returned; a NoNamespaceElement is unwrapped first so the output
				// is built from the wrapped node.
				if (matchViewNode != null &&
						matchViewNode
						.isType(DataType.XML)) {
					//we have an XMLType in the structure at this point, so lets
					//give the rest of the structure to that XMLType to save.
					if (child instanceof NoNamespaceElement) {
						NoNamespaceElement ctwElement = (NoNamespaceElement) child;
						Node originalNode = ctwElement.getWrappedNode();
						nodeChange.setValue(XMLHelper.prettyPrintXML(originalNode, true));
						return nodeChange;
					} else {
						nodeChange.setValue(XMLHelper.prettyPrintXML(child, true));
						return nodeChange;
					}
				} else {
					// Recursion continues with the matched view node, which may be null, and links
					// child and parent in both directions.
					NodeChangeData childNodeChange = processNodeChange(child, matchViewNode);
					nodeChange.addChild(childNodeChange);
					childNodeChange.setParent(nodeChange);
				}
			} else if (child.getNodeType() == Node.TEXT_NODE) {
				// Each text child, including whitespace between elements, is passed to setValue in
				// turn.
				nodeChange.setValue(child.getNodeValue());
			}
		}
		return nodeChange;
	}

	private static NodeChangeData processNodeChangeForLeafNode(String path, String nodeValue,
			OrderNodeModification updateNode) {

		// Builds the change from the last step of the path: its mnemonic, type, namespace and any
		// index, with nodeValue, possibly null, as the value.
		MnemonicPath mnemonicPath = MnemonicPath.buildFromString(path);
		NamespaceHelper nameHelper = new NamespaceHelper(mnemonicPath.getMnemonic());
		NodeChangeData nodeChange = new NodeChangeData(nameHelper.getMnemonic(), nameHelper.getComplexTypeName(),
				nameHelper.getComplexTypeNamespace());
		nodeChange.setValue(nodeValue);
		if (!StringUtils.isEmpty(nameHelper.getIndexId())) {
			nodeChange.setIndex(Long.valueOf(nameHelper.getIndexId()));
		}
		MnemonicPath parentPath = mnemonicPath.getPathToMnemonic();
		// The modification is re-pointed at the parent path; a root-level path such as "/B" has
		// parent "/", which is stored as "".
		updateNode.setNodePath(parentPath.toString().equals("/") ? ""
				: parentPath.toString());
		return nodeChange;
	}
	private static NodeChangeData processNodeChangeForXmlType(String path, Node node,
			OrderNodeModification updateNode) {

		// Like the leaf case, but the value is the pretty-printed XML of the given element,
		// unwrapped first when it is a NoNamespaceElement.
		MnemonicPath mnemonicPath = MnemonicPath.buildFromString(path);
		NamespaceHelper nameHelper = new NamespaceHelper(mnemonicPath
				.getMnemonic());
		NodeChangeData nodeChange = new NodeChangeData(nameHelper
				.getMnemonic(), nameHelper.getComplexTypeName(), nameHelper
				.getComplexTypeNamespace());
		if (node instanceof NoNamespaceElement) {
			NoNamespaceElement ctwElement = (NoNamespaceElement) node;
			Node originalNode = ctwElement.getWrappedNode();
			nodeChange.setValue(XMLHelper.prettyPrintXML(originalNode, true));
		} else {
			nodeChange.setValue(XMLHelper.prettyPrintXML(node, true));
		}
		if (!StringUtils.isEmpty(nameHelper.getIndexId())) {
			nodeChange.setIndex(Long.valueOf(nameHelper.getIndexId()));
		}
		MnemonicPath parentPath = mnemonicPath.getPathToMnemonic();
		updateNode.setNodePath(parentPath.toString()
				.equals("/") ? "" : parentPath.toString());
		return nodeChange;
	}

	private static String getMnemonicPath_to_be_deleted(String path) {
		String mnemonic = null;
		int idxStartMnemonic = path.lastIndexOf("/");
		int idxEndMnemonic = path.lastIndexOf("[@index='");
		if (idxStartMnemonic < idxEndMnemonic) {
			mnemonic = path.substring(idxStartMnemonic + INDEX_SHIFT,
					idxEndMnemonic);
		} else {
			mnemonic = path.substring(idxStartMnemonic + INDEX_SHIFT);
		}
		return path.substring(0, idxStartMnemonic) + "/" + mnemonic;
	}

	/**
	 * This method simply strips the index off the last element of the path to properly resolve against
	 * the viewmanager.
	 *
	 * @param path
	 * @return String
	 */
	private static String getMnemonicPath(String path) {
		// There may be instances where indexes would change, here's some example paths:
		// /Acme:HasAcmeData[@index='1']/Acme:AcmeUnbounded[@index='1']/Acme:AcmeData/Acme:StringField7
		// /Acme:AbstractFacility[@index='1']/Acme:FacilityRecursive2[@index='1']/Acme:FacilityRecursive1[@index='2']/Acme:FacilityRecursive2/Acme:FacilityRecursive1
		// The last element(s) may have the wrong index in the order data and may
		// have to be stripped off before we can properly match against the order
		// data manager
		MnemonicPath mnemonicPath = MnemonicPath.buildFromString(path);
		// Rebuilds the path from its parent plus the last step's mnemonic, so any index on the
		// last step is not carried over.
		NamespaceHelper nameHelper = new NamespaceHelper(mnemonicPath.getMnemonic());
		MnemonicPath parentMnPath = mnemonicPath.getPathToMnemonic();
		String parentPath = parentMnPath.toString();
		StringBuilder pathBuilder = new StringBuilder(parentPath);
		String childMnemonic;
		// use type if it is not 1
		if (nameHelper.getComplexTypeId() == 1L) {
			childMnemonic = nameHelper.getMnemonic();
		} else {
			// For a complex type id other than 1 the type is kept with the mnemonic, so view
			// lookups can tell typed children apart.
			childMnemonic = nameHelper.getMnemonicAndType();
		}
		// Avoids a double slash when the parent path already ends with "/", e.g. the root.
		if (parentPath.endsWith("/")) {
			pathBuilder.append(childMnemonic);
		} else {
			pathBuilder.append("/").append(childMnemonic);
		}
		return (pathBuilder.toString());
	}

	/** Process the remark request.
	 *
	 * @param node -
	 * The node entity in the request xml document
	 */
	private void processRemarkRequest(Node node) {
		// Builds one Remark from the Text child and any Attachments children; the remark is added
		// even when neither is present.
		Remark remark = new Remark();
		NodeList children = node.getChildNodes();
		int size = children.getLength();
		for (int i = 0; i < size; i++) {
			Node child = children.item(i);
			// Only the first child of Text supplies the remark text, so split or mixed content
			// keeps just its first node.
			if (TEXT_NODE.equals(child.getNodeName())) {
				if (child.getFirstChild() != null) {
					remark.setText(child.getFirstChild().getNodeValue());
				}
			} else if (ATTACHMENTS_NODE.equals(child.getNodeName())) {
				processAttachmentsRequest(remark, child);
			}
		}
		// Appended in document order; createOrderRequest passes the whole list to the request.
		remarkList.add(remark);
	}

	/** Process the attachment request.
	 *
	 * @param remark -
	 * The remark attachments belong to
	 * @param node -
	 * The node entity in the request xml document
	 */
	private void processAttachmentsRequest(Remark remark, Node node) {
		NodeList children = node.getChildNodes();
		int size = children.getLength();
		for (int i = 0; i < size; i++) {
			Node child = children.item(i);
			// Each FileName with content becomes an attachment on the remark; an empty FileName is
			// skipped.
			if (FILENAME_NODE.equals(child.getNodeName())) {
				Attachment attachment = new Attachment();
				if (child.getFirstChild() != null) {
					attachment.setFilename(child.getFirstChild().getNodeValue());
					remark.addAttachment(attachment);
				}
			}
		}
	}

	/**
	 * A helper method to format and append the XML response to the caller.
	 *
	 */
	@Override
	protected String formatResponse(Response orderResponse)
			throws com.brivanex.oms.jsp.exceptions.XMLAPIException
	{
		// Builds the response XML: root tag with the document namespace, OrderID, then the locator
		// that was used, any response order data and the created remarks, and finally the closing
		// tag.
		try {
			StringBuffer xmlString = new StringBuffer();
			xmlString.append("<" + responseRootTag + " ");
			xmlString.append(getDocumentNamespace());
			xmlString.append(">");
			UpdateOrderResponse res = (UpdateOrderResponse) orderResponse;
			XMLProcessorUtil.appendXMLElement(xmlString, "OrderID",
					res.getOrderID());
			// if view manager ID was passed, then return it along with the append element(s) flag
			if (viewID != null) {
				XMLProcessorUtil.appendXMLElement(xmlString, "ViewID", viewID);
				// AddThread is echoed only when the request contained an AddThread element, using
				// the value from the response.
				if (hasAddThreadRequest) {
					XMLProcessorUtil.appendXMLElement(xmlString,
							"AddThread", res
							.getAddThread());
				}
			} else if (viewMnemonic != null) {
				String resViewMnemonic = viewMnemonic;
				XMLProcessorUtil.appendXMLElement(xmlString, "View", resViewMnemonic);
				if (hasAddThreadRequest) {
					XMLProcessorUtil.appendXMLElement(xmlString,
							"AddThread", res
							.getAddThread());
				}
			} else if (orderHistID != null)
				XMLProcessorUtil.appendXMLElement(xmlString, "OrderHistID",
						res.getOrderHistID());
			if (res.getResponseOrder() != null) {
				// The header built so far is inserted at the front of the response order's XML
				// buffer, and that buffer becomes the one appended to from here on.
				res.getResponseOrder().getOrderDataXML().insert(0,
						xmlString.toString());
				xmlString = res.getResponseOrder().getOrderDataXML();
			}
			List<Remark> aRemarkList = res.getRemarkList();
			if (!aRemarkList.isEmpty()) {
				// Remark elements are written only when the response carries remarks.
				processRemarkResponse(aRemarkList, xmlString);
			}
			xmlString.append("</" + responseRootTag + ">");
			return xmlString.toString();
		} catch (BadParameterException exc) {
			// A BadParameterException while appending elements is reported as a 302 response
			// error.
			throw new XMLAPIException(processorName, "302", "Response error",
					exc.toString());
		}
	}

	/** Format Remark attachments.
	 *
	 * @param remarks -
	 * Collection of remarks to process
	 * @param xmlString -
	 * A buffer containing XML content.
	 */
	public static void processRemarkResponse(List<Remark> remarks,
			StringBuffer xmlString) {
		// Writes one Remark element per remark with its RemarkID, delegating attachment output to
		// GetOrderProcessor.
		for (Remark remark : remarks) {
			xmlString.append("<Remark>");
			XMLProcessorUtil.appendXMLElement(xmlString, "RemarkID", Long
					.valueOf(remark.getRemarkID()));
			Collection<Attachment> attachments = remark.getAttachments();
			if (!attachments.isEmpty()) {
				GetOrderProcessor.processAttachmentsResponse(attachments, xmlString);
			}
			xmlString.append("</Remark>");
		}
	}

	/**
	 * A helper method to format and append the Source response to the caller.
	 *
	 * @param orderResponse a general response associated with the original request
	 * @return source result.
	 * @throws XMLAPIException
	 * @throws OMSException
	 */
	@Override
	protected Source formatSourceResponse(Response orderResponse,
			String sourceClass) throws XMLAPIException, OMSException {

		// Returns the response as the requested Source type when a response-view order is present,
		// and otherwise uses the parent's formatting.
		Source actualResult = null;
		UpdateOrderResponse res = (UpdateOrderResponse) orderResponse;
		final Order responseViewOrder = res.getResponseOrder();
		// Without a response-view order there is no order data to expose, so the parent's
		// formatting is used for every source class.
		if (responseViewOrder == null) {
			actualResult = super.formatSourceResponse(orderResponse, sourceClass);
		} else if (DOMSource.class.getName().equals(sourceClass)) {
			Document orderData = responseViewOrder.getOrderDataAsDom();
			if (orderData != null) {
				Element rootElement;
				// The order data root is either the document element itself, when named "_root",
				// or the "_root" child of a GetOrder.Response document.
				if ("_root".equals(orderData.getDocumentElement().getLocalName())) {
					rootElement = orderData.getDocumentElement();
				} else {
					try {
						rootElement = (Element) XPathHelper.getXPath("/GetOrder.Response/_root").selectSingleNode(
								orderData.getDocumentElement());
					} catch (JaxenException e) {
						throw new OMSException(e.getLocalizedMessage(), e);
					}
				}
				// Wraps the located root and the response order in a
				// GetOrderResponseDocumentElement inside a new BaseDocument, exposed as a
				// DOMSource.
				BaseDocument orderDoc = new BaseDocument();
				Element getOrderResponseElement = new GetOrderResponseDocumentElement( //
						orderDoc, //
						"urn:com:metasolv:oms:xmlapi:1", //
						res.getResponseOrder(), //
						rootElement);
				orderDoc.setDocumentElement(getOrderResponseElement);
				DOMSource orderDataSource = new DOMSource(orderDoc);
				actualResult = orderDataSource;
			} else {
				// An order without DOM data also falls back to the parent's formatting.
				actualResult = super.formatSourceResponse(orderResponse, sourceClass);
			}
		} else if (SAXSource.class.getName().equals(sourceClass)) {
			// For SAXSource the order supplies its own source directly.
			actualResult = responseViewOrder.getOrderDataAsSource();
		} else {
			actualResult = super.formatSourceResponse(orderResponse, sourceClass);
		}

		return actualResult;
	}
}
