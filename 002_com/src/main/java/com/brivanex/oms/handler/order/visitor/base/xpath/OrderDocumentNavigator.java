/*
 * Lets the Jaxen XPath engine walk order data read from the cache instead of a built DOM. Elements
 * are OrderElementXPath wrappers, attributes are OrderAttributeXPath objects made on demand, and
 * text nodes are plain Strings. The child axes run a new OrderDocumentXPathVisitor through
 * JBossOrderCacheManager.visitNode and wrap the nodes it collects in an OrderElementXPathIterator.
 * The document is the top element, the one with no parent. Comments, processing instructions and
 * namespaces are not modelled, and parseXPath hands expressions to OrderDocumentXPath.
 */
package com.brivanex.oms.handler.order.visitor.base.xpath;

import com.brivanex.oms.handler.order.cache.jboss.JBossOrderCacheManager;
import com.brivanex.oms.handler.order.visitor.VisitorNode;
import com.brivanex.oms.handler.order.visitor.VisitorReferenceNode;
import com.brivanex.oms.handler.order.visitor.VisitorValueNode;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import oracle.communications.ordermanagement.datadictionary.NamespaceHelper;
import oracle.communications.ordermanagement.metadata.FieldPathDef;
import oracle.communications.ordermanagement.model.order.ViewNode;

import org.jaxen.DefaultNavigator;
import org.jaxen.FunctionCallException;
import org.jaxen.JaxenConstants;
import org.jaxen.NamedAccessNavigator;
import org.jaxen.Navigator;
import org.jaxen.XPath;
import org.jaxen.saxpath.SAXPathException;
import org.jaxen.util.SingleObjectIterator;
import org.jboss.cache.CacheException;

/**
 *
 * Implement the required methods to support Jaxen general purpose Java XPath engine.
 * It is the binding of the xpath processing to the order xml document structure.
 *
 */
public class OrderDocumentNavigator extends DefaultNavigator implements NamedAccessNavigator {

	private static final long serialVersionUID = -8960251573863294170L;
	/**
	 * Shared by every caller; the class declares no instance fields, so calls share no state
	 * through it.
	 */
	private static final OrderDocumentNavigator instance = new OrderDocumentNavigator();

	public static Navigator getInstance() {
		return instance;
	}

	@Override
	public boolean isElement(final Object obj) {
		return obj instanceof OrderElementXPath;
	}

	@Override
	public boolean isComment(final Object obj) {
		return false;
	}

	@Override
	public boolean isText(final Object obj) {
		// Any String counts as a text node, and getTextStringValue returns it through toString.
		return obj instanceof String;
	}

	@Override
	public boolean isAttribute(final Object obj) {
		return obj instanceof OrderAttributeXPath;
	}

	@Override
	public boolean isProcessingInstruction(final Object obj) {
		return false;
	}

	@Override
	public boolean isDocument(final Object obj) {
		// The root element is reported both as an element and as the document, since the document
		// is the element with a null parent.
		if (obj instanceof OrderElementXPath && ((OrderElementXPath) obj).getParent() == null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isNamespace(final Object obj) {
		return false;
	}

	@Override
	public String getElementName(final Object obj) {
		return ((OrderElementXPath) obj).getName();
	}

	@Override
	public String getElementNamespaceUri(final Object obj) {
		// Every element gets the same fixed namespace, whatever the object; attributes get an
		// empty namespace.
		return "urn:com:metasolv:oms:xmlapi:1";
	}

	@Override
	public String getElementQName(final Object obj) {
		// No prefixes are produced, so the qualified name is just the element name.
		return getElementName(obj);
	}

	@Override
	public String getAttributeName(final Object obj) {
		if (obj instanceof OrderAttributeXPath) {
			return ((OrderAttributeXPath) obj).getName();
		} else {
			// Objects that are not attributes get an empty name rather than null.
			return "";
		}
	}

	@Override
	public String getAttributeNamespaceUri(final Object obj) {
		return "";
	}

	@Override
	public String getAttributeQName(final Object obj) {
		return getAttributeName(obj);
	}

	/**
	 * Value-type nodes have no element children. Each call reads the cache again through a fresh
	 * visitor with no name filter, and a null result becomes an empty iterator.
	 */
	@Override
	public Iterator getChildAxisIterator(final Object contextNode) {
		//obtain the child nodes from the cache and return them as xpath elements.

		if (contextNode instanceof OrderElementXPath) {
			final VisitorNode visitorNode = ((OrderElementXPath) contextNode).getVisitorNode();
			if (visitorNode.getViewNode().isNodeType(MasterOrderTemplateNode.Type.VALUE)) {
				return JaxenConstants.EMPTY_ITERATOR;
			}
			final OrderDocumentXPathVisitor visitor = new OrderDocumentXPathVisitor(Collections.emptyMap(), Collections.emptyMap(), (String) null,
					Collections.emptyList(), false);

			try {
				JBossOrderCacheManager.visitNode(visitorNode, visitorNode.getViewNode(), visitor);
			} catch (CacheException e) {
				throw new RuntimeException("Failed to evaluate child axis iterator" + e.getMessage(), e);
			}

			final Collection<VisitorNode> result = visitor.getValueResult();
			if (result == null) {
				return JaxenConstants.EMPTY_ITERATOR;
			} else {
				return new OrderElementXPathIterator((OrderElementXPath) contextNode, result.iterator());
			}
		} else {
			return JaxenConstants.EMPTY_ITERATOR;
		}
	}

	/**
	 * Named child lookup. The child's type is resolved from the visitor's field path at the
	 * parent's level plus one, or, if the path has no entry there, from localName alone. The
	 * prefix and namespace arguments are not used.
	 */
	@Override
	public Iterator getChildAxisIterator(final Object contextNode, final String localName, final String namespacePrefix, final String namespaceURI) {
		if (contextNode instanceof OrderElementXPath) {
			final OrderElementXPath parentElemXpath = (OrderElementXPath) contextNode;
			final VisitorNode visitorNode = parentElemXpath.getVisitorNode();

			if (visitorNode.getViewNode().isNodeType(MasterOrderTemplateNode.Type.VALUE)) {
				return JaxenConstants.EMPTY_ITERATOR;
			}
			final OrderDocumentXPathVisitor orderXpathVisitor = parentElemXpath.getXPathVisitor();
			final FieldPathDef path = orderXpathVisitor.getFieldPath();

			NamespaceHelper typeName;
			// For example, a parent at level 2 uses the path's namespace helper for level 3 if one
			// is set.
			if (path.getNamespaceHelper(parentElemXpath.getLevel() + 1) != null) {
				typeName = path.getNamespaceHelper(parentElemXpath.getLevel() + 1);
			} else {
				typeName = NamespaceHelper.createNamespaceHelper(localName);
			}

			// A path entry whose mnemonic differs from the requested name throws instead of
			// returning no children.
			if (!typeName.getMnemonic().equals(localName)) {
				throw new RuntimeException("Failed to evaluate child axis iterator: child[" + localName + "] due to invalid parameter.");
			}

			final ViewNode viewNode = visitorNode.getViewNode().findChild(typeName.getMnemonic(), typeName.getComplexTypeName(), typeName.getComplexTypeNamespace());
			// If the metadata has no such child, the cache is never visited.
			if (viewNode == null) {
				return JaxenConstants.EMPTY_ITERATOR;
			}

			// The visitor is filtered to the mnemonic and type, so only matching children are
			// collected.
			final OrderDocumentXPathVisitor visitor = new OrderDocumentXPathVisitor(Collections.emptyMap(), Collections.emptyMap(),
					typeName.getMnemonicAndType(), Collections.emptyList(), false);
			try {
				JBossOrderCacheManager.visitNode(visitorNode, visitorNode.getViewNode(), visitor);
			} catch (CacheException e) {
				throw new RuntimeException("Failed to evaluate child axis iterator: child[" + localName + "] " + e.getMessage(), e);
			}

			final Collection<VisitorNode> result = visitor.getValueResult();
			if (result == null) {
				return JaxenConstants.EMPTY_ITERATOR;
			} else {
				return new OrderElementXPathIterator((OrderElementXPath) contextNode, result.iterator());
			}
		} else {
			return JaxenConstants.EMPTY_ITERATOR;
		}

	}

	@Override
	public Iterator getParentAxisIterator(final Object contextNode) {
		if (contextNode instanceof OrderElementXPath) {
			return new SingleObjectIterator(((OrderElementXPath) contextNode).getParent());
		} else {
			return JaxenConstants.EMPTY_ITERATOR;
		}
	}

	/**
	 * Attribute handle holding its element, its name and the node; its value is computed only when
	 * getAttributeStringValue is called.
	 */
	class OrderAttributeXPath {
		private final OrderElementXPath parent;
		private final String name;
		private final VisitorNode visitor;

		public OrderAttributeXPath(final OrderElementXPath parent, final String name, final VisitorNode visitor) {
			this.parent = parent;
			this.name = name;
			this.visitor = visitor;
		}

		public OrderElementXPath getParent() {
			return parent;
		}

		public String getName() {
			return name;
		}

		public VisitorNode getVisitorNode() {
			return visitor;
		}
	}

	@Override
	public Iterator getAttributeAxisIterator(final Object contextNode) {
		if (contextNode instanceof OrderElementXPath) {
			final Collection<OrderAttributeXPath> attribs = new ArrayList<OrderAttributeXPath>(4);
			final VisitorNode visitorNode = ((OrderElementXPath) contextNode).getVisitorNode();

			// The same five attributes are listed for every element, whether or not a value
			// exists. For example, referencedIndex on a non-reference node has a null string
			// value.
			attribs.add(new OrderAttributeXPath((OrderElementXPath) contextNode, "index", visitorNode));
			attribs.add(new OrderAttributeXPath((OrderElementXPath) contextNode, "referencedIndex", visitorNode));
			attribs.add(new OrderAttributeXPath((OrderElementXPath) contextNode, "isFallout", visitorNode));
			attribs.add(new OrderAttributeXPath((OrderElementXPath) contextNode, "instanceLocked", visitorNode));
			attribs.add(new OrderAttributeXPath((OrderElementXPath) contextNode, "type", visitorNode));

			return attribs.iterator();
		} else {
			return JaxenConstants.EMPTY_ITERATOR;
		}
	}

	@Override
	public Iterator getAttributeAxisIterator(final Object contextNode, final String localName, final String namespacePrefix, final String namespaceURI) {

		// Only these five names give an attribute; any other name gives an empty iterator, and the
		// namespace arguments are ignored.
		if (!"index".equals(localName) && !"isFallout".equals(localName) && !"referencedIndex".equals(localName) && !"type".equals(localName) && !"instanceLocked".equals(localName)) {
			return JaxenConstants.EMPTY_ITERATOR;
		}

		final VisitorNode visitorNode = ((OrderElementXPath) contextNode).getVisitorNode();
		return new SingleObjectIterator(new OrderAttributeXPath((OrderElementXPath) contextNode, localName, visitorNode));
	}

	@Override
	public Iterator getNamespaceAxisIterator(final Object contextNode) {
		return JaxenConstants.EMPTY_ITERATOR;
	}

	@Override
	public Object getDocumentNode(final Object contextNode) {
		if (contextNode instanceof OrderElementXPath) {
			OrderElementXPath currentNode = (OrderElementXPath) contextNode;
			// Follows parent links up to the element with no parent, which serves as the document.
			while (currentNode.getParent() != null) {
				currentNode = currentNode.getParent();
			}
			return currentNode;
		} else {
			return null;
		}
	}

	@Override
	public Object getParentNode(final Object contextNode) {
		if (contextNode instanceof OrderElementXPath) {
			return ((OrderElementXPath) contextNode).getParent();
		} else {
			return null;
		}
	}

	@Override
	public String getTextStringValue(final Object obj) {
		if (obj == null) {
			return null;
		} else if (isElement(obj)) {
			final OrderElementXPath element = (OrderElementXPath) obj;
			final VisitorNode visitorNode = element.getVisitorNode();
			// Only value-type view nodes backed by a VisitorValueNode are formatted through the
			// element's XPath visitor. Other elements fall through to toString.
			if (visitorNode.getViewNode().isNodeType(MasterOrderTemplateNode.Type.VALUE) && (visitorNode instanceof VisitorValueNode)) {
				final VisitorValueNode valueNode = (VisitorValueNode) visitorNode;
				return element.getXPathVisitor().formatValueNode(valueNode.getViewNode(), valueNode.getValue());
			}
		} else if (isAttribute(obj)) {
			return getAttributeStringValue(obj);
		}

		return obj.toString();
	}

	@Override
	public String getElementStringValue(final Object obj) {
		// An element's string value is the same as its text value.
		return getTextStringValue(obj);
	}

	@Override
	public String getAttributeStringValue(final Object obj) {
		if (obj instanceof OrderAttributeXPath) {
			final OrderAttributeXPath attrib = (OrderAttributeXPath) obj;

			if ("index".equals(attrib.getName())) {
				return attrib.getVisitorNode().getNodeIndex().toString();
			} else if ("referencedIndex".equals(attrib.getName())) {
				// Only a reference node with a non-null referenced node yields a value here; in
				// every other case the method ends with null.
				if (attrib.getVisitorNode() instanceof VisitorReferenceNode) {
					final VisitorNode referencedNode = ((VisitorReferenceNode) attrib.getVisitorNode()).getReferencedNodeInfo();
					if (referencedNode != null) {
						return referencedNode.getNodeIndex().toString();
					}
				}
			} else if ("isFallout".equals(attrib.getName())) {
				return Boolean.toString(attrib.getVisitorNode().isFallout());
			} else if ("instanceLocked".equals(attrib.getName())) {
				// Every node reports "false" here, without a lock lookup.
				return Boolean.FALSE.toString();
			} else if ("type".equals(attrib.getName())) {
				final ViewNode viewNode = attrib.getVisitorNode().getViewNode();
				// Built as "{namespace}name". For example, namespace "urn:x" and type name "T"
				// give "{urn:x}T".
				final StringBuilder typeBuilder = new StringBuilder("{");
				typeBuilder.append(viewNode.getComplexTypeNamespace());
				typeBuilder.append("}").append(viewNode.getComplexTypeName());
				return typeBuilder.toString();
			}

		}

		// Unknown attribute names and non-attribute objects give null.
		return null;
	}

	@Override
	public String getNamespaceStringValue(final Object obj) {
		return null;
	}

	@Override
	public String getNamespacePrefix(final Object obj) {
		return null;
	}

	@Override
	public String getCommentStringValue(final Object obj) {
		return null;
	}

	@Override
	public String translateNamespacePrefixToUri(final String prefix, final Object context) {
		// Prefixes are never resolved, consistent with the fixed element namespace.
		return null;
	}

	@Override
	public Object getDocument(final String uri) throws FunctionCallException {
		return null;
	}

	@Override
	public String getProcessingInstructionTarget(final Object obj) {
		return null;
	}

	@Override
	public String getProcessingInstructionData(final Object obj) {
		return null;
	}

	@Override
	public XPath parseXPath(final String xpath) throws SAXPathException {
		return new OrderDocumentXPath(xpath);
	}

}
