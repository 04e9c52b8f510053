/*
 * Compares order documents against an order template by walking template nodes and tracking where
 * the walk currently is. The base visitor's group hooks push and pop entries on a NodePath, which
 * builds XPath-like location strings such as "/mnemonic[@index='n']" for the node being visited.
 * The enter and leave calls must come in nested pairs with matching indexes, because the path is a
 * stack. The static helpers read element indexes and resolve which template children apply to an
 * element, including complex-type containers whose real type is taken from the element itself.
 */
package com.brivanex.oms.handler.order.compare;

import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.OrderComparisonAbortedException;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import oracle.communications.ordermanagement.datadictionary.NamespaceHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public abstract class AbstractOrderComparisonVisitor implements OrderComparisonVisitor {
	private static final Log LOG = LogFactory.getLog(AbstractOrderComparisonVisitor.class);

	/**
	 * Shared group-path stack; the enter and leave hooks change it, and subclasses read it through
	 * getCurrentGroupPath to build locations.
	 */
	private final NodePath currentGroupPath;

	protected AbstractOrderComparisonVisitor() {
		this(new NodePath());
	}

	protected AbstractOrderComparisonVisitor(NodePath nodePath) {
		// A null argument falls back to a fresh empty path, so getCurrentGroupPath never returns
		// null.
		currentGroupPath = nodePath != null ? nodePath : new NodePath();
	}

	public boolean customCompareElements(OrderTemplateNode node, long targetParentIndex, List<Element> sourceReferences, 
			List<Element> targetReferencesForParent) throws OrderComparisonAbortedException {
		// The default does no custom comparison and returns false for every node; subclasses
		// override this to handle a node's elements themselves.
		return false;
	}

	public void enterGroupNode(OrderTemplateNode groupNode, long groupNodeIndex, Element targetGroupElement, Element sourceGroupElement)
			throws OrderComparisonAbortedException {
		// Pushes a path segment, so each call must be matched by leaveGroupNode with the same
		// index after the group's children are visited.
		getCurrentGroupPath().enterGroup(groupNode, groupNodeIndex);
	}

	public void leaveGroupNode(OrderTemplateNode groupNode, long groupNodeIndex, Element targetGroupElement, Element sourceGroupElement)
			throws OrderComparisonAbortedException {
		// Pops the segment pushed by enterGroupNode; an out-of-order leave would remove the wrong
		// segment.
		getCurrentGroupPath().leaveGroup(groupNodeIndex);
	}

	public boolean foundChildren(OrderTemplateNode node, long sourceParentIndex, long targetParentIndex, 
			List<Element> sourceElements, List<Element> targetElements) {
		// The default returns true for every node, whatever the element lists hold.
		return true;
	}

	NodePath getCurrentGroupPath() {
		return currentGroupPath;
	}

	/**
	 * Shorthand method for getting the data instance index.
	 * 
	 * @param dataInstanceElement Element to parse
	 * @return index
	 */
	protected static long getDataInstanceIndex(Element dataInstanceElement) {
		return OrderComparisonUtil.getDataInstanceIndex(dataInstanceElement);
	}

	/**
	 * Shorthand method for getting referenced index.
	 * 
	 * @param dataInstanceElement Element to parse
	 * @return index
	 */
	protected static Long getReferencedIndex(Element dataInstanceElement) {
		return OrderComparisonUtil.getReferencedIndex(dataInstanceElement);
	}

	/**
	 * Returns true if node should be treated as a significant CDT node without
	 * any breakdown into simple type nodes.
	 * 
	 * @param node order template node to check
	 * @return true for a top-level CDT node or CDT reference node
	 */
	protected boolean isTopOrderTemplateCDTNode(OrderTemplateNode node) {
		// A COMPLEX_TYPE node that is not itself a child element inside a complex type is treated
		// as one significant unit.
		if (!node.getMasterOrderTemplateNode().isComplexTypeChildElement() && node.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("CDT node is set as significant forcibly " + node.getMnemonicPath());
			}
			return true;
		}

		// The same rule applies to a REFERENCE node that points to a complex type, again only when
		// it is not a complex-type child element.
		if (!node.getMasterOrderTemplateNode().isComplexTypeChildElement() && node.isNodeType(MasterOrderTemplateNode.Type.REFERENCE) && node.isComplexType()) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("CDT reference node is set as significant forcibly " + node.getMnemonicPath());
				}
				return true;
		}

		return false;
	}

	/**
	 * Helper class for generating Mnemonic/index path expression parts.
	 */
	static class NodePath {
		/**
		 * Only ever passed along with a null node, so it never appears in a built path.
		 */
		static final long NO_INDEX = -1;

		private static final int INITAL_PATH_LENGTH = 128;

		/**
		 * Holds the indexes, not the nodes, of REFERENCE groups currently entered; two such groups
		 * with equal indexes share one entry.
		 */
		private final Set<Long> referenceIndexesInPath = new HashSet<Long>();

		private final LinkedList<String> pathList = new LinkedList<String>();

		String indexClause(OrderTemplateNode templateNode, long index) {
			String clause = ""; //$NON-NLS-1$
			// Example: a root complex type with index 2 gives "[@type='{ns}Name' and @index='2']",
			// while other nodes give "[@index='2']".
			if (templateNode.isRootComplexType()) {
				clause = complexTypeIndexClauseString(templateNode, index);
			} else {
				clause = indexClauseString(templateNode, index);
			}
			return clause;
		}

		static String indexClauseString(OrderTemplateNode templateNode, long index) {
			return "[@index='" + index + "']"; //$NON-NLS-1$ //$NON-NLS-2$
		}

		static String complexTypeIndexClauseString(OrderTemplateNode templateNode, long index) {
			String typeName = templateNode.getComplexTypeName();
			String typeNamespace = templateNode.getComplexTypeNamespace();
			StringBuilder clauseBuilder = new StringBuilder("[@type='{"); //$NON-NLS-1$
			clauseBuilder.append(typeNamespace).append("}").append(typeName).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
			clauseBuilder.append(" and @index='").append(index).append( //$NON-NLS-1$
					"']"); //$NON-NLS-1$
			return clauseBuilder.toString();
		}

		static String mnemonicClause(OrderTemplateNode templateNode) {
			return "/" + templateNode.getMnemonic(); //$NON-NLS-1$
		}

		void enterGroup(OrderTemplateNode groupNode, long groupNodeIndex) {
			// A group with index 0 adds no segment, so its children's paths omit it; leaveGroup
			// applies the same test, so pushes and pops stay balanced.
			if (groupNodeIndex != 0) {
				pathList.addLast(mnemonicClause(groupNode) + indexClause(groupNode, groupNodeIndex));
			}
			if (groupNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
				referenceIndexesInPath.add(groupNodeIndex);
			}
		}

		boolean containsReference() {
			return referenceIndexesInPath.size() > 0;
		}

		void leaveGroup(long groupNodeIndex) {
			if (groupNodeIndex != 0) {
				pathList.removeLast();
			}
			// Removes the index even when the group was not a reference; removing an absent value
			// leaves the set unchanged.
			referenceIndexesInPath.remove(groupNodeIndex);
		}

		String getPath() {
			return getPath(null, NO_INDEX);
		}

		String getPath(OrderTemplateNode templateNode, long nodeIndex) {
			StringBuilder pathString = new StringBuilder(INITAL_PATH_LENGTH);
			// Example: segments "/a[@index='1']" and "/b[@index='3']" plus a node "c" with index 5
			// give "/a[@index='1']/b[@index='3']/c[@index='5']".
			for (String pathElem : pathList) {
				pathString.append(pathElem);
			}
			String resultPath = getPath(pathString, templateNode, nodeIndex);
			if ("".equals(resultPath)) { //$NON-NLS-1$
				return "/"; //$NON-NLS-1$
			} else {
				return resultPath;
			}
		}

		static String getPath(StringBuilder pathStringBuilder, OrderTemplateNode templateNode, long nodeIndex) {
			if (templateNode != null) {
				// The appended node segment always uses the plain index clause, even for a root
				// complex type.
				pathStringBuilder.append(mnemonicClause(templateNode)
						+ indexClauseString(templateNode, nodeIndex));
			}
			return pathStringBuilder.toString();
		}

		static String getInstancePath(String parentPath, OrderTemplateNode templateNode, long nodeIndex) {
			// Unlike the instance methods, this returns an empty string rather than "/" when both
			// the parent path and the node are empty.
			return getPath(new StringBuilder(parentPath), templateNode, nodeIndex);
		}

		String getParentPath() {
			return getParentPath(null, NO_INDEX);
		}

		String getParentPath(OrderTemplateNode templateNode, long nodeIndex) {
			StringBuilder pathString = new StringBuilder(INITAL_PATH_LENGTH);
			// Stops before the last segment. With segments "/a[@index='1']" and "/b[@index='3']",
			// only "/a[@index='1']" is appended, and an empty or one-entry list yields "/".
			for (ListIterator<String> it = pathList.listIterator(); it.hasNext() && (it.nextIndex() < (pathList.size() - 1));) {
				pathString.append(it.next());
			}
			String resultPath = getPath(pathString, templateNode, nodeIndex);
			if ("".equals(resultPath)) { //$NON-NLS-1$
				return "/"; //$NON-NLS-1$
			} else {
				return resultPath;
			}
		}
	}

	public static Collection<OrderTemplateNode> getChildren(OrderTemplateNode node, Element element) throws InternalErrorException {
		// For a complex-type container, the concrete type named on the element picks the anchor
		// node whose children are visited, instead of the container's own children.
		if (node.isComplexTypeContainer()) {
			NamespaceHelper nameHelper = new NamespaceHelper(element);
			String typeName = nameHelper.getComplexTypeName();
			String typeNs = nameHelper.getComplexTypeNamespace();
			OrderTemplateNode nodeToVisit = node.findAnchorOrderTemplateNode(typeName, typeNs);
			// An element whose type has no matching template node aborts the walk; the error
			// message includes the type and the parent's mnemonic path.
			if (nodeToVisit == null) {
				throw new InternalErrorException("Cannot find order template node " + nameHelper.getMnemonicAndType() //$NON-NLS-1$
						+ " at this mnemonic path " + node.getParent().getMnemonicPath().toString()); //$NON-NLS-1$
			}
			return nodeToVisit.getChildren();
		} else {
			return node.getChildren();
		}
	}
}
