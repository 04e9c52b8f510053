package com.brivanex.oms.handler.order.compare;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.OrderComparisonAbortedException;
import com.brivanex.oms.handler.util.OrderKeyHelper;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.util.StringUtil;
import com.brivanex.oms.util.xml.XPathHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reconciles the changes found by the order comparison against the current order data, so that an
 * added node which already exists becomes a match or an update rather than a duplicate add.
 * Matched node indexes are collected per kind of edit.
 */
public class DataEnrichmentAwareVisitor extends ReferenceAwareOrderComparisonVisitor
		implements MergeOrderVisitor {

	private static final Log log = LogFactory.getLog(DataEnrichmentAwareVisitor.class);

	private final Document currentOrderDocument;

	/**
	 * These three sets stay null until the first match of their kind; the getters return an empty
	 * collection instead of null.
	 */
	private Collection<Long> matchedAddedNodes;
	private Collection<Long> matchedUpdatedNodes;
	private Collection<Long> matchedDeletedNodes;

	/**
	 * Constructor.
	 * 
	 * @param orderId
	 * @param baseOrderDocument
	 *            the current order data the changes are matched against
	 */
	public DataEnrichmentAwareVisitor(long orderId, Document baseOrderDocument) {
		super(orderId);
		this.currentOrderDocument = baseOrderDocument;
	}

	@Override
	public final void nodeAdded(OrderTemplateNode otNode, long parentNodeIndex,
								Element addedElement) throws InternalErrorException {

		if (log.isDebugEnabled()) {
			log.debug("nodeAdded:" + otNode.getMnemonicPath() + ", addedElement:"
					+ XMLHelper.prettyPrintXML(addedElement));
		}

		try {
			// First find out if a matching node already exists in the
			// current order data, either by its data key or by its
			// position among the sibling nodes.
			// In case of a cardinality 'Single' the only possible
			// edit is the value
			
			Node matchingNode = findNodeInCurrentData(otNode,
					parentNodeIndex, addedElement,
					getCurrentGroupPath().getPath());

			if (matchingNode == null) {
				// we did not match any node from the current document.
				nodeAdded(otNode, parentNodeIndex, addedElement,
						getCurrentGroupPath().getPath());
			} else {
				// we found a matching node in the current order data

				long nodeIndex = DataEnrichmentAwareVisitor.getNodeIndex(matchingNode);

				// Group, reference and complex type nodes have no value of their own to compare,
				// so a match only records the node as matched.
				if (otNode.isNodeType(MasterOrderTemplateNode.Type.GROUP)
						|| otNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)
						|| otNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE)) {

					if (log.isDebugEnabled()) {
						log.debug("matchingNode:" + XMLHelper.prettyPrintXML(matchingNode));
					}

					// it matched a group node value in the current order
					// data
					matchedAddedNode(nodeIndex, otNode, addedElement); 
					// if the added node is a group node and the node already
					// existed in the current order data, we need to check the
					// content separately, the node might have been added with
					// a new value for any of its value node children
					if (otNode.isNodeType(MasterOrderTemplateNode.Type.GROUP)
							|| otNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE)) { 
						// The child path is built with the matched node's index attribute, so the
						// nested lookups stay inside the matched instance, e.g.
						// "/a/b[@index='7']".
						checkGroupNodeContent(otNode, nodeIndex, addedElement,
								getCurrentGroupPath().getPath()+"/"+ addedElement.getNodeName()+"[@index='"+nodeIndex+"']");
					}

				} else {// it matched a value node...
					
					// An added value node that already exists is turned into an update only when
					// its text differs from the current text; equal text is recorded as a match.
					String newUpdatedValue = getAddedNodeValueChangeForValueNode(
							otNode, addedElement);
					String currentValue = XMLHelper.getText(matchingNode);
					if (!newUpdatedValue.equals(currentValue)) {
						// the value has changed;
						
						nodeUpdated(otNode, parentNodeIndex, getNodeIndex(matchingNode), currentValue, newUpdatedValue,
								(Element) matchingNode, addedElement, getCurrentGroupPath().getPath()); 

					} else {
						// matchedAddedNode, the value is identical, nothing is
						// to be done

						matchedAddedNode(nodeIndex, otNode, addedElement); 

					}

				}
			}

		} catch (JaxenException e) {
			throw new InternalErrorException(
					"Error in computing AddedNode.", e);
		} catch (OMSException e) {
			throw new InternalErrorException(
					"Error in computing AddedNode.", e);
		}
	}


	@Override
	public final void nodeUpdated(OrderTemplateNode otNode,
			long parentNodeIndex, long updateNodeIndex, String oldValue,
			String updatedValue, Element oldElement, Element newElement) throws InternalErrorException {

		try {

			if (log.isDebugEnabled()) {
				log.debug("nodeUpdated:" + otNode.getMnemonicPath() + ", "
						+ XMLHelper.prettyPrintXML(newElement) + " , old element:"
						+ XMLHelper.prettyPrintXML(oldElement));
			}

			// For updates the match is by the index attribute only, never by data key or position.
			Node matchedNode = findNodeInCurrentDataByIndex(otNode,
					parentNodeIndex, newElement,
					getCurrentGroupPath().getPath(), updateNodeIndex); 
			// match nodes by node index to find the corresponding node.

			if (matchedNode == null) {
				if (log.isDebugEnabled()) {
					log
							.debug("Did not match the node in the current order data, thus add the value node"
									+ XMLHelper.prettyPrintXML(newElement));
				}
				// we did not find a match by index in the current order
				// data.
				
				nodeAdded(otNode, parentNodeIndex, newElement);
				
			} else if (!otNode.isType(12)) {
				String currentValue = XMLHelper.getText(matchedNode);

				if (updatedValue.equals(currentValue)) {
					if (log.isDebugEnabled()) {
						log.debug("It matched  the updated node and its value. The value node:"
								+ XMLHelper.prettyPrintXML(newElement));
					}

					// The current data already holds the updated value, so no update edit is
					// created.
					matchedUpdatedNode(updateNodeIndex, otNode, newElement);
				} else {
					nodeUpdated(otNode, parentNodeIndex,
							updateNodeIndex, oldValue, updatedValue,
							oldElement, newElement, getCurrentGroupPath()
									.getPath());
				}

			} else {

				nodeUpdated(otNode, parentNodeIndex, updateNodeIndex,
						oldValue, updatedValue, oldElement, newElement,
						getCurrentGroupPath().getPath());
			}
		} catch (JaxenException e) {
			throw new InternalErrorException(
					"Error in computing AddedNode.", e);
		}

	}

	@Override
	public final void nodeDeleted(OrderTemplateNode otNode, long parentNodeIndex,
								  long deletedNodeIndex, Element deletedElement) throws InternalErrorException, OrderComparisonAbortedException {  

		if (log.isDebugEnabled()) {
			log.debug("nodeDeleted:" + otNode.getMnemonicPath() + ", deletedElement:"
					+ XMLHelper.prettyPrintXML(deletedElement));
		}

		try {
			Node matchingNode = findNodeInCurrentDataByIndex(otNode,
					parentNodeIndex, deletedElement,
					getCurrentGroupPath().getPath(), deletedNodeIndex);

			if (matchingNode == null) {

				// we did not match any node from the current order data.
				if (log.isDebugEnabled()) {
					log.debug("Did not find any node in the current order data for the deleted node:"
							+ XMLHelper.prettyPrintXML(deletedElement));
				}
				// A deletion of a node that no longer exists in the current data is recorded as
				// matched, so no delete edit is produced for it.
				addMatchedDeletedNode(deletedNodeIndex);

			} else {
				// Only a node still present in the current data reaches the parent class's delete
				// handling.
				super.nodeDeleted(otNode, parentNodeIndex, deletedNodeIndex,
						deletedElement);
			}

		} catch (JaxenException e) {
			throw new InternalErrorException(
					"Error in computing deletedNode.", e);
		}
	}

	@Override
	public final void referenceAdded(ComparableReferenceHolder reference,
									 long referencedIndex, Element addedReferenceElement) throws InternalErrorException {

		if (log.isDebugEnabled()) {
			log.debug("referenceAdded:" + reference.getPath() + ", addedElement:"
					+ XMLHelper.prettyPrintXML(addedReferenceElement));
		}

		try {
			// The parent path comes from the template's parent mnemonic path, not from the current
			// group path used for plain nodes.
			Node matchingNode = findNodeInCurrentData(reference
					.getNode(), reference.getParentNodeIndex(),
					addedReferenceElement, reference.getNode().getParent()
							.getMnemonicPath().toString());

			if (matchingNode == null) {
				// no matching node exists in the current order data, so
				// the reference is added
				super.referenceAdded(reference, referencedIndex,
						addedReferenceElement);

			} else {
				long nodeIndex = getNodeIndex(matchingNode);

				if (log.isDebugEnabled()) {
					log.debug("Matched a reference node:"
							+ XMLHelper.prettyPrintXML(matchingNode));
				}

				matchedAddedNode(nodeIndex, reference.getNode(),
						addedReferenceElement); 
			}

		} catch (JaxenException e) {
			throw new InternalErrorException(
					"Error in computing AddedNode.", e);
		} catch (OMSException e) {
			throw new InternalErrorException(
					"Error in computing AddedNode.", e);
		}

	}

	@Override
	public final void referenceDeleted(ComparableReferenceHolder referenceHolder,
									   long deletedNodeIndex, Element removedReferenceElement)
			throws InternalErrorException {

		if (log.isDebugEnabled()) {
			log.debug("referenceDeleted:" + referenceHolder.getPath()
					+ ", removedReferenceElement:"
					+ XMLHelper.prettyPrintXML(removedReferenceElement));
		}

		try {
			Node matchingNode = findNodeInCurrentDataByIndex(
					referenceHolder.getNode(), referenceHolder
							.getParentNodeIndex(), removedReferenceElement,
					referenceHolder.getNode().getParent().getMnemonicPath()
							.toString(), deletedNodeIndex);

			if (matchingNode == null) {

				if (log.isDebugEnabled()) {
					log.debug("It did not find any node in the current order data for the deleted reference node:"
							+ XMLHelper.prettyPrintXML(removedReferenceElement));
				}

				// As with deleted nodes, a missing target counts as matched instead of producing
				// an edit.
				addMatchedDeletedNode(deletedNodeIndex);

			} else {
				super.referenceDeleted(referenceHolder, deletedNodeIndex,
						removedReferenceElement);
			}
		} catch (JaxenException e) {
			throw new InternalErrorException(
					"Error in computing referenceDeleted.", e);
		}
	}

	/**
	 * Handles the added node; can be overridden by child classes.
	 * 
	 * @param otNode
	 *            OrderTemplateNode
	 * @param parentNodeIndex
	 * @param addedElement
	 *            the added element
	 * @param parentPath
	 *            the path of the parent node
	 * @throws InternalErrorException
	 */
	@Override
	public void nodeAdded(OrderTemplateNode otNode, long parentNodeIndex,
			Element addedElement, String parentPath) throws InternalErrorException {


		// Default add handling creates the add edit directly; subclasses may override this.
		createNodeAdd(otNode, addedElement, parentPath);
		 
	}

	/**
	 * Handles the updated node; can be overridden by child classes.
	 */
	@Override
	public void nodeUpdated(OrderTemplateNode otNode, long parentNodeIndex,
			long updateNodeIndex, String oldValue, String updatedValue,
			Element oldElement, Element newElement, String parentPath) {

		// Default update handling creates the update edit from the current and new values.
		createNodeUpdate(otNode, updateNodeIndex, oldValue,
				updatedValue, parentPath);
		

	}

	@Override
	public void matchedAddedNode(long nodeIndex, OrderTemplateNode otNode,
								 Element addedElement) {
		addMatchedAddedNode(nodeIndex);
	}

	@Override
	public void matchedUpdatedNode(long nodeIndex, OrderTemplateNode otNode,
			Element updatedElement) {
		addMatchedUpdatedNode(nodeIndex);
	}

	@Override
	public void matchedDeletedNode(long nodeIndex, OrderTemplateNode otNode,
			Element deletedElement) {
		addMatchedDeletedNode(nodeIndex);
	}

	@Override
	public Collection<Long> getMatchedAddedNodes() {
		// The shared empty collection from the library is returned when nothing was matched;
		// callers get an empty result, never null.
		if (CollectionUtils.isEmpty(matchedAddedNodes)) {
			return CollectionUtils.EMPTY_COLLECTION;
		} else {
			return matchedAddedNodes;
		}
	}

	@Override
	public Collection<Long> getMatchedUpdatedNodes() {
		if (CollectionUtils.isEmpty(matchedUpdatedNodes)) {
			return CollectionUtils.EMPTY_COLLECTION;
		} else {
			return matchedUpdatedNodes;
		}
	}

	@Override
	public Collection<Long> getMatchedDeletedNodes() {
		if (CollectionUtils.isEmpty(matchedDeletedNodes)) {
			return CollectionUtils.EMPTY_COLLECTION;
		} else {
			return matchedDeletedNodes;
		}
	}

	/**
	 * Method to add a matched Added node instance.
	 * 
	 * @param nodeIndex
	 */
	public  void addMatchedAddedNode(long nodeIndex) {
		if (log.isDebugEnabled()) {
			log.debug("addMatchedAddedNode:" + nodeIndex);
		}
		if (matchedAddedNodes == null) {
			matchedAddedNodes = new HashSet<Long>();
		}
		// A set is used, so the same index matched twice is stored once.
		matchedAddedNodes.add(nodeIndex);
	}

	/**
	 * Method to add a matched Update node instance.
	 * 
	 * @param nodeIndex
	 */
	private void addMatchedUpdatedNode(long nodeIndex) {
		if (log.isDebugEnabled()) {
			log.debug("addMatchedUpdatedNode:" + nodeIndex);
		}

		if (matchedUpdatedNodes == null) {
			matchedUpdatedNodes = new HashSet<Long>();
		}
		matchedUpdatedNodes.add(nodeIndex);
	}

	/**
	 * Method to add a matched Deleted node instance.
	 * 
	 * @param nodeIndex
	 */
	private void addMatchedDeletedNode(long nodeIndex) {
		if (log.isDebugEnabled()) {
			log.debug("matchedDeletedNodeIndex:" + nodeIndex);
		}
		if (matchedDeletedNodes == null) {
			matchedDeletedNodes = new HashSet<Long>();
		}

		matchedDeletedNodes.add(nodeIndex);
	}

	/**
	 * Traverses the current OrderDocument to find a node which matches the
	 * added element.
	 * 
	 * @param otNode
	 * @param parentNodeIndex
	 * @param element
	 * @param parentPath
	 * @throws JaxenException 
	 * @throws OMSException 
	 */
	private Node findNodeInCurrentData(OrderTemplateNode otNode,
			long parentNodeIndex, Element element, String parentPath)
			throws OMSException, JaxenException {

		// get the data key value, if it has one
		String dataKey = OrderKeyHelper.getDataKeyValue(otNode,
				element);

		if (log.isDebugEnabled()) {
			log.debug("key on addedElement:" + dataKey);

		}

		// All current nodes at the template's relative path under the parent are candidates.
		String xpath = parentPath+"/"+otNode.getRelativePath();
		List result = findNodes(xpath);

		if (CollectionUtils.isEmpty(result)) {

			if (log.isDebugEnabled()) {
				log.debug("No node found with xpath:" + xpath);
			}

			return null;
		}

		if (log.isDebugEnabled()) {
			String msg = (CollectionUtils.size(result) > 1) ? "Result is a node set."
					: "Result is a single node";
			log.debug(msg);
		}

		Iterator iterator = result.iterator();

		while (iterator.hasNext()) {

			Object resultItem = iterator.next();

			Node node = (Node) resultItem;

			// With a data key, the first candidate carrying an equal key wins; candidates with
			// other keys are skipped.
			if (dataKey != null && !StringUtil.isEmpty(dataKey)) {
				String targetKey = OrderKeyHelper.getDataKeyValue(
						otNode, node);
				if (log.isDebugEnabled()) {
					log.debug("targetKey on node from result:" + targetKey);
				}
				assert (!StringUtil.isEmpty(targetKey));
				if (dataKey.equals(targetKey)) {

					if (log.isDebugEnabled()) {
						log.debug("Matched a node with " + dataKey);
					}

					return node;
				}
			} else {
				// Without a data key, the loop returns on its first pass with the node at the
				// element's position under the parent path, which may be null.
				int nodePositionIndex = DataEnrichmentAwareVisitor.getNodePositionIndex(element);
				assert (nodePositionIndex > 0);
				if (log.isDebugEnabled()) {
					log.debug("Try to find matching node with sourcePositionIndex:" + nodePositionIndex);
				}
				
				// XPath positions start at 1, e.g. the third sibling is looked up as "name[3]".
				return (Node) findNode(parentPath + "/" + element.getNodeName() +"["+ nodePositionIndex + "]");
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("No node found with xpath:" + xpath);
		}

		return null;

	}

	/**
	 * Traverses the current OrderDocument to find a node by its index.
	 * 
	 * @param otNode
	 * @param parentNodeIndex
	 * @param element
	 * @param parentPath
	 * @param nodeIndex
	 * @return matchingNode
	 * @throws JaxenException
	 */
	private Node findNodeInCurrentDataByIndex(OrderTemplateNode otNode, long parentNodeIndex,
											  Element element, String parentPath, long nodeIndex) throws JaxenException {

		// The lookup uses the index attribute, not the position, so "[@index='5']" selects the
		// instance whose index is 5.
		assert (nodeIndex > 0);
		// get node by its instance index
		String xpath = parentPath + "/" + element.getNodeName() + "[@index='"
				+ nodeIndex + "']";

		List result = findNodes(xpath);

		if (!CollectionUtils.isEmpty(result)) {
			Iterator iterator = result.iterator();
			// Only the first node of the result is used.
			if (iterator.hasNext()) {
				Object resultItem = iterator.next();

				return (Node) resultItem; // found a match
			}
		}

		// did not find any node
		return null;
	}

	/**
	 * when the given node already existed in the current order data, need to
	 * check the content separately, it might be same node with new value(s) on
	 * its value nodes.
	 * 
	 * @param addedNode
	 * @param parentNodeIndex
	 * @param addedElement
	 * @param parentPath
	 */
	private void checkGroupNodeContent(OrderTemplateNode addedNode,
			long parentNodeIndex, Element addedElement, String parentPath)
			throws JaxenException, OMSException {

		// Walks every template child of the added element and reconciles each child element
		// against the current data, recursing into nested groups.
		Iterator<OrderTemplateNode> itr = getChildren(addedNode,
				addedElement).iterator();

		// recursively loop on child nodes
		while (itr.hasNext()) {

			OrderTemplateNode childNode = itr.next();
 

			// we need to traverse the given Element to find any matching
			// sub-elements to be added...
			List childElements = OrderComparisonUtil.getChildNodesByMnemonic(
					addedElement, childNode.getMnemonic());

			if (childElements == null) {
				continue; // did not find any elements for the current OT node
			}

			Iterator childElementItr = childElements.iterator();
			int positionIndex = 0;
			while (childElementItr.hasNext()) {
				Element child = (Element) childElementItr.next();

				if (child.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				if (log.isDebugEnabled()) {
					// The position counter only advances while debug logging is enabled, so it
					// serves only the log message.
					positionIndex++;
					boolean multiInstanceNode = CollectionUtils.size(childElements) > 1;
					String nodeCardinality = multiInstanceNode ?"a multi instance node": "a single instance node";
					
					log.debug(childNode.getMnemonic() + nodeCardinality + positionIndex);
				}

				// The child is looked up under the parent path passed in, which already includes
				// the matched parent's index.
				Node matchingNode = findNodeInCurrentData(childNode,
						parentNodeIndex, child, parentPath);

				boolean matchedNode = (matchingNode != null);

				if (matchedNode) {

					if (log.isDebugEnabled()) {
						log
								.debug("checkGroupNodeContent:matchedNode:"
										+ XMLHelper.prettyPrintXML(matchingNode));
					}

					long nodeIndex = getNodeIndex(matchingNode);

					// Matched nodes whose index is not positive are skipped without any edit.
					if (nodeIndex > 0) {

						if ((childNode.isNodeType(MasterOrderTemplateNode.Type.GROUP) || childNode
								.isNodeType(MasterOrderTemplateNode.Type.REFERENCE) || childNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE))
								&& CollectionUtils.isNotEmpty(getChildren(childNode, child))) {
							matchedAddedNode(nodeIndex, childNode, child);

							if ((childNode.isNodeType(MasterOrderTemplateNode.Type.GROUP) || childNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE))) {
								checkGroupNodeContent(
										childNode,
										nodeIndex,
										child,
										parentPath + "/" + child.getNodeName() +"[@index='"+nodeIndex+"']");
							}

						} else { // it's a value node

							if (log.isDebugEnabled()) {
								log.debug("As part of checking the content of a matched group node in the current order data, matched a value node :"
										+ XMLHelper.prettyPrintXML(matchingNode));
							}

							String newUpdatedValue = getAddedNodeValueChangeForValueNode(
									childNode, child);
							String currentValue = XMLHelper
									.getText(matchingNode);

							if (log.isDebugEnabled()) {
								log.debug("newUpdatedValue:" + newUpdatedValue
										+ "currentValue:" + currentValue);

							}

							if (!newUpdatedValue.equals(currentValue)) {
								// we found that the value has changed; so we
								// need to turn this into an Update edit; the
								// value is set on node child node

								if (log.isDebugEnabled()) {
									log.debug("Add changed to Update for the matched nested value node:"
											+ XMLHelper.prettyPrintXML(child));
								}

								// An add of a nested value node that already exists with different
								// text becomes an update of that node.
								nodeUpdated(childNode, parentNodeIndex,
										nodeIndex, currentValue,
										newUpdatedValue, (Element) matchingNode,child,parentPath);
												 
							} else {
								matchedAddedNode(nodeIndex, childNode, child);
							}
						}
					}
				} else {
					// matchedNode did not match any node from the current
					// document
					nodeAdded(childNode, parentNodeIndex, child, parentPath); 
				}

			}
		}
	}

	private List findNodes(String xpath) throws JaxenException {

		// All lookups are rooted under the order response root element of the current order
		// document.
		StringBuilder dataValueXpath = new StringBuilder(
				"/GetOrder.Response/_root").append(xpath);

		if (log.isDebugEnabled()) {
			log.debug("findNodes:dataValueXpath:" + dataValueXpath);
		}

		return XPathHelper.getXpathNoCache(
				dataValueXpath.toString()).selectNodes(
				getCurrentOrderDocument());
	}

	private Object findNode(String xpath) throws JaxenException {

		StringBuilder dataValueXpath = new StringBuilder(
				"/GetOrder.Response/_root").append(xpath);

		if (log.isDebugEnabled()) {
			log.debug("findNode:dataValueXpath:" + dataValueXpath);
		}

		return XPathHelper.getXpathNoCache(
				dataValueXpath.toString()).selectSingleNode(
				getCurrentOrderDocument());
	}

	/**
	 * Method to get the node index attribute on a node.
	 * 
	 * @param node
	 *            DOM node
	 * @return the index as long.
	 */
	public static long getNodeIndex( Node node ) {

		String value = null;

		// Elements carry attributes; other node kinds may give a null map.
		NamedNodeMap nodeMap = node.getAttributes();

		if (nodeMap != null) {
			
			Node nodeAttr = nodeMap.getNamedItem("index");
			
			if (nodeAttr != null)value = nodeAttr.getNodeValue();
		}

		// A node without an index attribute gives a null value here, and parsing it throws
		// NumberFormatException.
		return Long.parseLong(value);
	}

	/**
	 * @return the currentOrderDocument
	 */
	private Document getCurrentOrderDocument() {
		return currentOrderDocument;
	}

	/**
	 * Returns the 1-based position of the element among its same-named siblings by comparing index
	 * attributes, e.g. the siblings with indexes 4, 9 and 12 give position 2 for the element with
	 * index 9.
	 */
	public static int getNodePositionIndex(Element element) throws JaxenException  {
		int positionIndex = 1;
		
		String xpath = element.getNodeName()+"["+positionIndex+"]";
		Node node = (Node) XPathHelper.getXpathNoCache(xpath).selectSingleNode(element.getParentNode());
	
		long elementIndex = DataEnrichmentAwareVisitor.getNodeIndex(element);
		
		if (log.isDebugEnabled()) {
			log.debug("elementIndex:"+elementIndex);
		}
		
		// Stops when the index matches or when no further sibling exists; in the latter case the
		// last position tried is returned.
		while (element.getNodeName().equals(node.getNodeName()) && getNodeIndex(node) != elementIndex) {
			// try next position
			xpath = element.getNodeName()+"["+(positionIndex+1)+"]";
			node = (Node) XPathHelper.getXpathNoCache(xpath).selectSingleNode(element.getParentNode());
			
			if (node == null ) {
				break;
			} 
			
			positionIndex++;
		}
		
		if (log.isDebugEnabled()) {
			log.debug("getSourceNodePositionIndex:"+ positionIndex);
		}
		
		return positionIndex;
	}

}
