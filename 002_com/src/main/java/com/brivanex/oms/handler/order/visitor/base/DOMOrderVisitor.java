/*
 * Builds a DOM document for a GetOrder response, wrapping the order in a GetOrder.Response
 * element. That element is namespaced only when the namespace URI is not blank. initDocument
 * creates the document and must run before createElement or addTextNode, since both use the doc
 * field. Elements for root view nodes are attached directly under GetOrder.Response. All other
 * elements are returned unattached, for the caller to place with appendChildElement.
 */
package com.brivanex.oms.handler.order.visitor.base;

import com.brivanex.oms.handler.order.visitor.OrderVisitor;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;
import com.brivanex.oms.model.datadictionary.XMLDataFormat;

import java.util.Collection;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * This visitor converts a GetOrder response into a document object model (DOM)
 * document represented by Document. This document is available internally as a
 * field in this class during processing and can be retrieved as the result of
 * using the visitor using {@link #getOrderDocument()}.
 */
public class DOMOrderVisitor extends AbstractDOMOrderVisitor implements
		OrderVisitor {

	private static final Log log = LogFactory.getLog(DOMOrderVisitor.class);
	private Document doc;

	@Override
	protected void initDocument() throws ParserConfigurationException {
		// Each call replaces doc with a fresh empty document, discarding any tree built before.
		doc = XMLHelper.getDocumentBuilder(false, false, false).newDocument();
		Element orderDocRoot;
		if (StringUtils.isBlank(getNamespaceUri())) {
			orderDocRoot = doc.createElement("GetOrder.Response");
		} else {
			orderDocRoot = doc.createElementNS(getNamespaceUri(),
					"GetOrder.Response");
		}
		doc.appendChild(orderDocRoot);
	}

	public DOMOrderVisitor(DataFormatFactory formatFactory,
			Map<Long, Collection<Long>> filteredNodes,
			Map<Long, Collection<Long>> pivotNodes, final String namespaceUri)
			throws ParserConfigurationException {
		super(formatFactory, filteredNodes, pivotNodes, namespaceUri);
	}

	public Document getOrderDocument() {
		// While debug logging is enabled, the whole document is pretty-printed on every call.
		if (log.isDebugEnabled()) {
			log.debug(XMLHelper.prettyPrintXML(doc));
		}
		return doc;
	}

	@Override
	protected Element appendChildElement(Element parentElement,
			Element childElement) {
		// Returns the appended child, cast back to Element, so the caller can keep nesting under
		// it.
		return (Element) parentElement.appendChild(childElement);
	}

	@Override
	protected Element addTextNode(Element parentElement, String text) {
		Text textNode = doc.createTextNode(text);
		parentElement.appendChild(textNode);
		// Returns the parent, not the text node, so callers stay on the element.
		return parentElement;
	}

	@Override
	protected Element createElement(String elementName, String namespaceUri,
			ViewNode viewNode) {
		Element result;
		if (StringUtils.isBlank(namespaceUri)) {
			result = doc.createElement(elementName);
		} else {
			result = doc.createElementNS(namespaceUri, elementName);
		}
		if (viewNode.isRootNode()) {
			result = (Element) doc.getDocumentElement().appendChild(result);
		}

		return result;
	}

	@Override
	protected String formatTextNode(XMLDataFormat formatter, Object value) {
		// The formatter is not consulted, and a null value becomes the text "null".
		return String.valueOf(value);
	}
}
