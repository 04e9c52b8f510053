/*
 * Builds the same GetOrder.Response DOM as its parent, but names elements with complex-type
 * namespace prefixes and adds xmlns and xsi:type declarations. Each createElement call enters the
 * solution context for the node's cartridge and resolves prefixes and namespaces through
 * NamespaceManager and ComplexTypeResolver. It leaves the context in a finally block, even when a
 * lookup throws. Root-node elements are attached under the document element, and all others are
 * returned unattached.
 */
package com.brivanex.oms.handler.order.visitor.base;

import com.brivanex.oms.handler.order.visitor.OrderVisitor;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;
import com.oracle.xmlns.communications.ordermanagement.model.ComplexType;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeNamespaceResolver;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeResolver;
import oracle.communications.ordermanagement.datadictionary.NamespaceManager;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.util.ObjectHolder;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Order Visitor used for converting a GetOrder response for a complex data type
 * order into a DOM tree. Also differs from the base class DOMOrderVisitor by
 * adding namespace prefixes, xmlns declarations and xsi:type attributes for
 * complex types.
 */
public class DisplayDOMOrderVisitor extends DOMOrderVisitor implements
		OrderVisitor {

	private static final Log log = LogFactory
			.getLog(DisplayDOMOrderVisitor.class);

	public DisplayDOMOrderVisitor(DataFormatFactory formatFactory,
			Map<Long, Collection<Long>> filteredNodes,
			Map<Long, Collection<Long>> pivotNodes, final String namespaceUri)
			throws ParserConfigurationException {
		super(formatFactory, filteredNodes, pivotNodes, namespaceUri);
	}

	@Override
	protected Element createElement(String elementName,
			String orgNamespaceUri, ViewNode viewNode) {

		// getOrderDocument returns the parent's doc field, so new elements belong to the document
		// being built. With debug logging on, it also pretty-prints the whole document at this
		// point.
		final Document doc = this.getOrderDocument();

		ObjectHolder<String> ePrefix = new ObjectHolder<String>(null);
		ObjectHolder<String> eNamespace = new ObjectHolder<String>(null);

		// The element is read after the finally block, so it is kept in a holder declared outside
		// the try.
		ObjectHolder<Element> element = new ObjectHolder<Element>(null);
		ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(
				null);
		try {
			sctx.setObject(SolutionContext.enterSolutionContext(Long
					.valueOf(viewNode.getCartridgeID())));
			NamespaceManager namespaceMgr = ComplexTypeNamespaceResolver
					.getInstance().getNamespaceManager();
			// Records the xmlns attribute names already declared on this element, so a prefix is
			// not declared twice. It starts empty for every element.
			Set<String> attrSet = new HashSet<String>();

			if (viewNode.isComplexTypeChildElement()) {
				String prefix = namespaceMgr
						.getNamespacePrefixFromComplexTypeFullName(viewNode
								.getElementContext());
				String namespaceUri = namespaceMgr
						.getNamespaceFromComplexTypeFullName(viewNode
								.getElementContext());
				ePrefix.setObject(prefix);
				eNamespace.setObject(namespaceUri);
				// The element's own prefix is bound by createElementNS below. It is therefore
				// recorded as declared, and the root-complex-type branch will not add a second
				// xmlns attribute for it.
				attrSet.add("xmlns:" + prefix);
			}

			// A qualified name is used only when both the prefix and the namespace were resolved;
			// for example, prefix ns1 and element name Order give ns1:Order. Otherwise the plain
			// name is used, namespaced by the caller's URI when that URI is not blank.
			if (ePrefix.getObject() != null && eNamespace.getObject() != null) {
				StringBuilder qualifiedName = new StringBuilder(
						ePrefix.getObject());
				qualifiedName.append(":").append(elementName);
				element.setObject(doc.createElementNS(eNamespace.getObject(),
						qualifiedName.toString()));
			} else {
				if (StringUtils.isBlank(orgNamespaceUri)) {
					element.setObject(doc.createElement(elementName));
				} else {
					element.setObject(doc.createElementNS(orgNamespaceUri,
							elementName));
				}
			}

			// Root nodes declare the xsi prefix, so xsi:type attributes resolve on this element
			// and, once attached, on its descendants.
			if (viewNode.isRootNode()) {
				element.getObject().setAttributeNS(
						XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
						XMLConstants.XMLNS_ATTRIBUTE + ":" + "xsi",
						"http://www.w3.org/2001/XMLSchema-instance"); //$NON-NLS-1$
			}

			if (viewNode.isRootComplexType()) {
				String prefix = namespaceMgr.getNamespacePrefix(viewNode
						.getComplexTypeNamespace());
				String prefixAttr = XMLConstants.XMLNS_ATTRIBUTE + ":"
						+ prefix; //$NON-NLS-1$
				String schemaTypeValue = prefix + ":"
						+ viewNode.getComplexTypeName();
				// Skipped when the element's own prefix already declared this xmlns attribute.
				if (!attrSet.contains(prefixAttr)) {
					element.getObject().setAttributeNS(
							XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
							prefixAttr, viewNode.getComplexTypeNamespace()); //$NON-NLS-1$
					attrSet.add(prefixAttr);
				}
				element.getObject()
						.setAttributeNS(
								"http://www.w3.org/2001/XMLSchema-instance", "xsi:type", schemaTypeValue); //$NON-NLS-1$

				// declare the namespaces of all ancestor types (the first entry is skipped)
				String concreteTypeName = viewNode.getComplexTypeName();
				String concreteTypeNamespace = viewNode
						.getComplexTypeNamespace();
				List<ComplexType> ancestors = ComplexTypeResolver
						.getInstance().getComplexTypeManager()
						.getAncestors(concreteTypeName, concreteTypeNamespace);

				// Each remaining ancestor namespace is declared at most once, checked against
				// attrSet.
				if (ancestors.size() > 1) {
					for (int index = 1; index < ancestors.size(); index++) {
						ComplexType ancestor = ancestors.get(index);
						String ancestorPrefix = namespaceMgr
								.getNamespacePrefix(ancestor.getNamespace());
						String ancestorPrefixAttr = XMLConstants.XMLNS_ATTRIBUTE
								+ ":" + ancestorPrefix;
						if (!attrSet.contains(ancestorPrefixAttr)) {
							element.getObject().setAttributeNS(
									XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
									ancestorPrefixAttr,
									ancestor.getNamespace());
							attrSet.add(ancestorPrefixAttr);
						}
					}
				}
			}

		} finally {
			SolutionContext.exitSolutionContext(sctx.getObject());
		}

		// Attaching happens after the context is left, and a non-root element is returned
		// unattached.
		if (viewNode.isRootNode()) {
			doc.getDocumentElement().appendChild(element.getObject());
		}

		if (log.isDebugEnabled()) {
			log.debug(XMLHelper.prettyPrintXML(doc));
		}

		return element.getObject();
	}
}
