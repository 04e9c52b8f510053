/*
 * Builds an OrderDataUpdate XML document of Add and Update entries for an order. It chooses
 * between the two by checking paths against the _root element of the GetOrder.Response document
 * given to the constructor. Callers pass values through the addToOrderDataUpdate overloads. Each
 * value becomes either an Update that carries a full path and the new value, or a new element tree
 * filed under an Add keyed by the path of its deepest existing parent. Add elements are shared per
 * path, while each update appends a fresh Update, so the root's children follow the order of the
 * calls.
 */
package com.brivanex.oms.automation.plugin.database;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.lang3.Validate;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class OrderDataUpdater {
	
	private static final String ORDER_DATA_UPDATE_NAMESPACE = "http://www.metasolv.com/OMS/OrderDataUpdate";
	private static final String ORDER_DATA_UPDATE_ROOT_TAG = "OrderDataUpdate";
	private static final String ADD_TAG = "Add";
	private static final String UPDATE_TAG = "Update";
	private static final String PATH_ATTR = "path";

	public static String convertToOMSBoolean(boolean bool) {
		if (bool) return "Yes";
		else return "No";
	}

	/**
	 * Booleans pass straight through and the strings "Yes" and "No" map directly; anything else
	 * goes through Boolean.parseBoolean of its string form, so null becomes "null" and gives "No",
	 * while "TRUE" gives "Yes".
	 */
	public static String convertToOMSBoolean(Object obj) {
		boolean bool;
		if (obj instanceof Boolean) {
			bool = ((Boolean) obj).booleanValue();
		}
		else if ("Yes".equals(obj)) bool = true;
		else if ("No".equals(obj)) bool = false;
		else bool =  Boolean.parseBoolean(String.valueOf(obj));
		return convertToOMSBoolean(bool);
	}

	/**
	 * A new formatter on every call means no SimpleDateFormat, which keeps mutable state, is
	 * shared between threads; the default time zone applies.
	 */
	public static String convertToOMSDate(Date date) {
		SimpleDateFormat fmt  = new SimpleDateFormat("yyyy-MM-dd");
		return fmt.format(date);
	}

	public static String convertToOMSDateTime(Date date) {
		SimpleDateFormat fmt  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss z");
		return fmt.format(date);
	}

	/**
	 * One Add element per distinct parent path, so repeated additions under the same path land in
	 * the same Add.
	 */
	private final Map<String, Element> addPaths = new HashMap<String, Element>();
	private boolean containsUpdates = false;
	private final Document orderDataUpdate;
	private final Element orderDataUpdateRoot;
	/**
	 * Stays null when the response has no _root child element; fieldExists evaluates every path
	 * against this element.
	 */
	private Element getOrderResponseRoot;
	
	/**
	 * The document element must be in the GetOrder.Response namespace; a NullPointerException
	 * while reading it, as from a document without a root element, is turned into an
	 * IllegalArgumentException.
	 */
	OrderDataUpdater(Document getOrderResponse) {
		Validate.notNull(getOrderResponse, "GetOrder.Response Document is null.");
		try {
			if (!("urn:com:metasolv:oms:xmlapi:1".equals(getOrderResponse.getDocumentElement().getNamespaceURI()))) {
				throw new IllegalArgumentException("XML Document is not GetOrder.Response document instance.");
			}
			List<Element> nodes = XMLHelper.getChildElements(getOrderResponse.getDocumentElement());
			for (Node node : nodes) {
				// Node type 1 is an element node; the first element child named _root is kept.
				if ((1 == node.getNodeType()) &&
						("_root".equals(node.getLocalName()))) {
					this.getOrderResponseRoot = (Element) node;
					break;
				}
			}
		}
		catch (NullPointerException npe) {
			throw new IllegalArgumentException("GetOrder.Response document is not in valid format.");
		}
		this.orderDataUpdate = XMLHelper.getDocumentBuilder(false, false, false).newDocument();
		orderDataUpdateRoot = orderDataUpdate.createElementNS(ORDER_DATA_UPDATE_NAMESPACE, ORDER_DATA_UPDATE_ROOT_TAG);
		orderDataUpdate.appendChild(orderDataUpdateRoot);
	}
	
	void addToOrderDataUpdate(Element existingField, String newValue, boolean updateOnMatch) {
		containsUpdates = true;
		if (updateOnMatch) {
			updateField(existingField, newValue);
		}
		else {
			Element newFieldRoot = XPathUtil.createElementFromPath(XPathUtil.getPath(existingField), newValue);
			// The new tree is brought into the update document first, because DOM refuses to
			// append a node owned by another document.
			Element adopted = (Element) XMLHelper.adoptOrImportNode(orderDataUpdate, newFieldRoot);
			addField("/", adopted);
		}
	}

	void addToOrderDataUpdate(String path, String value, boolean updateOnMatch) throws JaxenException {
		containsUpdates = true;
		addToOrderDataUpdate(null, path, value, updateOnMatch);
	}

	void addToOrderDataUpdate(String pathToParent, String path, String value, boolean updateOnMatch) throws JaxenException {
		containsUpdates = true;
		addToOrderDataUpdate(pathToParent, Collections.singletonMap(path, value), updateOnMatch);
	}
	
	void addToOrderDataUpdate(String pathToParent, Map<String, String> paths, boolean updateOnMatch) throws JaxenException {
		containsUpdates = true;
		String bindPath = "";
		Element parent = null;
		// A parent path that is absent from the response is not extended as a field; it becomes a
		// prefix to look up in the update document itself.
		if (pathToParent != null) {
			if (!fieldExists(XPathUtil.trimLeadingSlash(pathToParent))) {
				bindPath = pathToParent;
				pathToParent = null;
			}
		}
		// If the prefix already exists in the update document, new fields go under its first match
		// and the prefix is dropped; otherwise it stays and is prepended to each key.
		if (bindPath != "") {
			XPath xp = XPathUtil.createXPath("/" + bindPath);
			List<Element> listElem = xp.selectNodes(orderDataUpdate);
			if (!listElem.isEmpty())  {
				parent = listElem.get(0);
				bindPath = "";
			}
		}
		// Scoped to this call and keyed by element name alone, so keys such as x/p and x/q share
		// one new x element.
		Map<String, Element> topLevelFields = new HashMap<String, Element>();
		pathToParent = XPathUtil.trimLeadingSlash(pathToParent);
		for (Object element : paths.keySet()) {
			final String key = (String)element;
			final String pathString = XPathUtil.trimLeadingSlash(bindPath + "/" + XPathUtil.trimLeadingSlash(key));
            final String value = paths.get(key);
            final String[] names = pathString.split("/");
            StringBuffer pathBuffer;
            if (pathToParent != null) {
            	pathBuffer = new StringBuffer(pathToParent);
            }
            else {
            	pathBuffer = new StringBuffer();
            }
            // Stays -1 when updateOnMatch is false, so every step of the path is treated as new.
            int indexOfLastExistingField = -1;
            if (updateOnMatch) {
            	// Grows pathBuffer, relative to pathToParent, only while each prefix exists in the
            	// response. Example: with a/b present, key a/b/c/d stops at c, leaving index 1 and
            	// buffer a/b.
            	for (int i = 0; i < names.length; i++) {
            		String name = names[i];
            		String fullPath = pathBuffer.length() == 0 ? name : pathBuffer.toString() + "/" + name;
            		if (fieldExists(fullPath)) {
            			if (pathBuffer.length() > 0) {
            				pathBuffer.append("/");
            			}
            			pathBuffer.append(name);
            			indexOfLastExistingField = i;
            		}
            		else {
            			break;
            		}
            	}
            }
            if (indexOfLastExistingField == names.length-1) { // All components of the path exist...just do an update.
            	updateField(pathBuffer.insert(0, "/").toString(), value);
            }
            else {
            	// Continuing the example, c becomes the top-level element, filed under an Add with
            	// path /a/b, and d is built beneath it to hold the value.
            	String topLevelFieldName = names[indexOfLastExistingField+1];
            	Element topLevelField = topLevelFields.get(topLevelFieldName);
            	// When a parent was found in the update document, the new element is appended
            	// there and not to an Add.
            	if (parent != null && topLevelField == null) {
            		topLevelField = orderDataUpdate.createElementNS(ORDER_DATA_UPDATE_NAMESPACE, topLevelFieldName);
            		parent.appendChild(topLevelField);
            		topLevelFields.put(topLevelFieldName, topLevelField);
            	}
            	if (topLevelField == null) {
            		topLevelField = orderDataUpdate.createElementNS(ORDER_DATA_UPDATE_NAMESPACE, topLevelFieldName);
            		topLevelFields.put(topLevelFieldName, topLevelField);
            		addField(pathBuffer.insert(0, "/").toString(), topLevelField);
            	}
            	Element leaf = topLevelField;
            	for (int i = indexOfLastExistingField+2; i < names.length; i++) {
            		String fieldName = names[i];
            		leaf = createElementIfNecessary(leaf, fieldName);
            	}
            	// The text is appended, not set, so two keys ending at the same leaf leave both
            	// values in it.
            	leaf.appendChild(orderDataUpdate.createTextNode(value));
            }
        }
    }
	
	/**
	 * Every addToOrderDataUpdate overload sets the flag before doing any work, so it is true even
	 * if that call later throws.
	 */
	boolean isContainsUpdates() {
		return containsUpdates;
	}
	
	Document getOrderDataUpdate() {
		return orderDataUpdate;
	}
	
	/**
	 * Produces UTF-8 XML with no declaration and no indentation; the IOException that
	 * XMLSerializer declares is rethrown unchecked.
	 */
	String getOrderDataUpdateAsString() {
		final OutputFormat format = new OutputFormat();
		format.setEncoding("UTF-8");
		format.setOmitXMLDeclaration(true);
		format.setMethod("xml");
		format.setIndenting(false);
		StringWriter writer = new StringWriter();
		final XMLSerializer serializer = new XMLSerializer(writer, format);
		try {
			serializer.serialize(orderDataUpdate);
		}
		catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
		return writer.toString();
	}
	
	private Element createElementIfNecessary(Element parent, String elementName) {
		final List<Element> existing = XMLHelper.getChildElements(parent, elementName);
		Element e;
		if (!existing.isEmpty()) {
			e = existing.get(0);
		}
		else {
			e = orderDataUpdate.createElementNS(ORDER_DATA_UPDATE_NAMESPACE, elementName);
			parent.appendChild(e);
		}
		return e;
	}
	
	/**
	 * Creates the Add for a path on first use and appends it to the root, so Adds appear in the
	 * order their paths are first used.
	 */
	private void addField(String pathToParent, Element newField) {
		Element add = addPaths.get(pathToParent);
		if (add == null) {
			add = orderDataUpdate.createElementNS(ORDER_DATA_UPDATE_NAMESPACE, ADD_TAG);
			add.setAttribute("path", pathToParent);
			orderDataUpdateRoot.appendChild(add);
			addPaths.put(pathToParent, add);
		}
		add.appendChild(newField);	
	}

	private void updateField(Element field, String value) {
		String path = XPathUtil.getOMSPath(field);
		updateField(path, value);
	}

	/**
	 * Each call appends a new Update, even for a path already updated, so repeats produce several
	 * entries.
	 */
	private void updateField(String pathToField, String value) {
		Element update = orderDataUpdate.createElementNS(ORDER_DATA_UPDATE_NAMESPACE, UPDATE_TAG);
		update.setAttribute(PATH_ATTR, pathToField);
		update.appendChild(orderDataUpdate.createTextNode(value));
		orderDataUpdateRoot.appendChild(update);
		
	}

    /**
     * True only if the path's first match under _root is an element; a text or attribute match
     * counts as absent.
     */
    private boolean fieldExists(String path) throws JaxenException {
        XPath xp = XPathUtil.createXPath(path);
        Object match = xp.selectSingleNode(getOrderResponseRoot);
        return match instanceof Element;
    }

}
