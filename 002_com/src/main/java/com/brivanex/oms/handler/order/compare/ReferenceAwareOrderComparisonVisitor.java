/*
 * Extends the update comparison visitor so that reference nodes are not compared during the walk
 * but are collected and resolved afterwards, once source indexes can be translated to target
 * indexes. enterGroupNode and onAddNodeChange fill matchedIndexesBySource; onAddNodeChange gives
 * each added node a fresh target index from the order-scope generator. nodeDeleted records deleted
 * target indexes, and customCompareElements stores each reference node's element lists in a
 * ComparableReferenceHolder. getOrderDataUpdates then runs processReferences, which emits
 * reference adds and deletes and rewrites references nested in added nodes. So getOrderDataUpdates
 * gives complete results only after the comparison walk has finished.
 */
package com.brivanex.oms.handler.order.compare;

import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.OrderComparisonAbortedException;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.datadictionary.ReferenceFormat;
import com.brivanex.oms.request.NodeChangeData;
import com.brivanex.oms.request.OrderNodeAdd;
import com.brivanex.oms.request.OrderNodeDelete;
import com.brivanex.oms.request.OrderNodeModification;
import com.brivanex.oms.util.AppServerPersistedNodeIndexProvider;
import com.brivanex.oms.util.OrderScopeEntityIdGenerator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.datadictionary.NamespaceHelper;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public class ReferenceAwareOrderComparisonVisitor extends UpdateOrderComparisonVisitorImpl {
	private static final Log log = LogFactory.getLog(ReferenceAwareOrderComparisonVisitor.class);

	
	public ReferenceAwareOrderComparisonVisitor(long orderId) {
		super(orderId);
	}

	/**
	 * Holds one reference node's source reference elements and its target reference elements keyed
	 * by the index they point at. processReferences removes matched entries from that map, so
	 * whatever is left afterwards is the set of target references with no source counterpart.
	 */
	class ComparableReferenceHolder{
		private final OrderTemplateNode node;
		final List<Element> sourceReferences;
		final Map<Long,Element> targetReferencesByReferencedIndex = new HashMap<Long, Element>();
		private final String path;
		private final long parentNodeIndex;
		
		ComparableReferenceHolder(
				OrderTemplateNode node,
				List<Element> sourceReferences, 
				List<Element> targetReferencesForParent,
				String path,
				long targetParentIndex
		) {
			this.node = node;
			this.sourceReferences = sourceReferences;
			this.path = path;
			this.parentNodeIndex = targetParentIndex;
			// If two target references point at the same index, put keeps only the last one, so
			// the earlier one is never considered for deletion.
			for(Element targetReference : targetReferencesForParent){
				targetReferencesByReferencedIndex.put(getReferencedIndex(targetReference), targetReference);
			}			
		};
		
		
		protected String getPath() {
			return path;
		}

		
		protected OrderTemplateNode getNode() {
			return node;
		}
	
		public long getParentNodeIndex() {
			return parentNodeIndex;
		}
		
	}
	
	/**
	 * Filled in walk order by customCompareElements and read only by processReferences, after the
	 * walk.
	 */
	final List<ComparableReferenceHolder> comparableReferences = new LinkedList<ComparableReferenceHolder>();
	
	/**
	 * The Map of the source(latest) indexes to target(old) indexes of the added nodes
	 */
	private final Map<Long,Long> addedIndexesBySource = new HashMap<Long,Long>();
	
	/**
	 * The Map of the source(latest) indexes to target(old) indexes of the of all nodes existing in order data.
	 */
	private final Map<Long,Long> matchedIndexesBySource = new HashMap<Long,Long>();
	
	/**
	 * The set of the target(old) indexes of the deleted node instances
	 */
	private final Set<Long> deletedIndexes= new HashSet<Long>();
	/**
	 * Keyed by the source index that a reference inside an added node points at; the
	 * NodeChangeData values are rewritten to target indexes in processReferences, when every
	 * mapping is known.
	 */
	private final Map<Long,List<NodeChangeData>> nestedAddedReferences = new HashMap<Long,List<NodeChangeData>>();

	@Override
	public boolean customCompareElements(
			OrderTemplateNode node,
			long targetParentIndex,
			List<Element> sourceElements,
			List<Element> targetElements
	) {
		// Only reference nodes are captured, together with the current group path and the target
		// parent index; the return value reports whether the elements were taken here.
		if(node.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)){
			comparableReferences.add(new ComparableReferenceHolder(node,sourceElements, targetElements,getCurrentGroupPath().getPath(),targetParentIndex));
			return true;
		}else
			return false;
	}
	
	@Override
	public void enterGroupNode(
			OrderTemplateNode groupNode,
			long groupNodeIndex,
			Element targetGroupElement,
			Element sourceGroupElement
	) throws OrderComparisonAbortedException{
        // The inherited handling runs first; then the source and target instance indexes of the
        // matched group are paired so that references to this group can be translated later.
        super.enterGroupNode(groupNode, groupNodeIndex, targetGroupElement, sourceGroupElement);

		long sourceElementIndex = getDataInstanceIndex(sourceGroupElement);
		long targetElementIndex = getDataInstanceIndex(targetGroupElement);
		
		getMatchedIndexesBySource().put(sourceElementIndex, targetElementIndex);
	}
	
	/**
	 * processReferences() method may call this method
	 * @param reference
	 * @param referencedIndex
	 * @param addedReferenceElement
	 * @throws InternalErrorException 
	 */
	public void referenceAdded(
			ComparableReferenceHolder reference,
			long referencedIndex, 
			Element addedReferenceElement
	) throws InternalErrorException{
		// The element type name and namespace come from the source reference element, while the
		// value is the formatted target index, so the added reference points at the node as it is
		// known in the target order.
		NamespaceHelper nameHelper = new NamespaceHelper(addedReferenceElement);
		String typeName = nameHelper.getComplexTypeName();
		String typeNs = nameHelper.getComplexTypeNamespace();
		
		OrderNodeAdd orderNodeAdded = new OrderNodeAdd();
		
		NodeChangeData nodeChange = new NodeChangeData(reference.getNode().getMnemonic(), typeName, typeNs);
		
		nodeChange.setValue(ReferenceFormat.format(referencedIndex));
		
		orderNodeAdded.addNodeChange(nodeChange);
		orderNodeAdded.setNodePath(reference.getPath());
		
		getUpdateList().add(orderNodeAdded);
	}
	

	
	public void referenceDeleted(
			ComparableReferenceHolder referenceHolder,
			long deletedNodeIndex,
			Element removedReferenceElement
	)throws InternalErrorException{
		// The path is built from the holder's group path, the reference node and the reference
		// element's own instance index, not from the index it points at.
		getUpdateList().add(
				new OrderNodeDelete(
						AbstractOrderComparisonVisitor.NodePath.getInstancePath(
								referenceHolder.getPath(), 
								referenceHolder.getNode(), 
								deletedNodeIndex
						)
				)
		);
	}
	

	

	/**
	 * Resolves every reference collected during the walk; it relies on matchedIndexesBySource and
	 * deletedIndexes being complete.
	 */
	private void processReferences() throws InternalErrorException{
		for(ComparableReferenceHolder referenceHolder : comparableReferences){
			for(Object sourceReference : referenceHolder.sourceReferences){
				Element sourceChildElement = (Element)sourceReference;
				if(log.isDebugEnabled())
					log.debug("Source reference element:" + XMLHelper.prettyPrintXML(sourceChildElement));
				long sourceReferencedIndex = getReferencedIndex(sourceChildElement);	
				// Translates the source referenced index to its target index; removing that key
				// from the holder's map both finds the match and stops it being deleted in the
				// loop below. Example: source points at 42, 42 was matched to target 17, and a
				// target reference to 17 exists, so nothing is emitted.
				Long targetMatchingReferencedIndex = getMatchedIndexesBySource().get(sourceReferencedIndex);
				Element matchingTargetReference = referenceHolder.targetReferencesByReferencedIndex.remove(targetMatchingReferencedIndex);
				if(matchingTargetReference != null){
					if(log.isDebugEnabled())
						log.debug("matching target reference element:" + XMLHelper.prettyPrintXML(matchingTargetReference));
				}else{
					if(log.isDebugEnabled())
						log.debug("No matching target reference element found. Adding a reference to target order.");
					// No target reference points at the translated index, so a new reference
					// carrying that target index is added.
					referenceAdded(referenceHolder, targetMatchingReferencedIndex, sourceChildElement);
				}
			}
			
			// Leftover target references had no source counterpart; those whose referenced node is
			// in deletedIndexes are skipped and the rest are deleted.
			for(Element existingReferenceElement : referenceHolder.targetReferencesByReferencedIndex.values()){
				if(!getDeletedIndexes().contains(getReferencedIndex(existingReferenceElement)))
					referenceDeleted(referenceHolder, getDataInstanceIndex(existingReferenceElement), existingReferenceElement);
			}
		}
		
		// References nested in added nodes were recorded with source indexes; each one's value is
		// replaced with the formatted target index of the node it points at, e.g. source 42 mapped
		// to target 17 gives the value format(17).
		for(Long nestedAddedReferenceReferencedIndex : getNestedAddedReferences().keySet()){
			List<NodeChangeData> sameReferencedElementReferences = getNestedAddedReferences().get(nestedAddedReferenceReferencedIndex);
			for(NodeChangeData referenceNodeChange : sameReferencedElementReferences){
				Long targetMatchingReferencedIndex = getMatchedIndexesBySource().get(nestedAddedReferenceReferencedIndex);
				referenceNodeChange.setValue(ReferenceFormat.format(targetMatchingReferencedIndex));
			}
		}
	}
	
	/**
	 * Applies the same deletion rule as the second loop in processReferences to a single holder.
	 */
	void removeTargetReferences(ComparableReferenceHolder referenceHolder)
	throws InternalErrorException{
		for (Element existingReferenceElement : referenceHolder.targetReferencesByReferencedIndex.values()) {
			if (!getDeletedIndexes().contains(getReferencedIndex(existingReferenceElement)))
				referenceDeleted(referenceHolder, getDataInstanceIndex(existingReferenceElement), existingReferenceElement);
		}		
	}

	@Override
	boolean onAddNodeChange(MasterOrderTemplateNode node, Element addedNode, NodeChangeData nodeChange) {
		// A new target index is drawn for every added node, reference or not, and is always set on
		// nodeChange.
		long targetAddedElementIndex = OrderScopeEntityIdGenerator.getNodeIndexGeneratorInstance(AppServerPersistedNodeIndexProvider.getInstance()).getNextId(getOrderId());
		if(node.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)){
			// Reference values cannot be resolved yet because the referenced node may be visited
			// later, so the change is queued by its source referenced index.
			addNestedAddReference(getReferencedIndex(addedNode), nodeChange);
		}else{
			// Recorded in both maps so that references to this new node resolve to its new target
			// index.
			getAddedIndexesBySource().put(getDataInstanceIndex(addedNode),targetAddedElementIndex);
			getMatchedIndexesBySource().put(getDataInstanceIndex(addedNode),targetAddedElementIndex);			
		}
		nodeChange.setIndex(targetAddedElementIndex);
		// Returns false for reference nodes and true for all other nodes.
		return !node.isNodeType(MasterOrderTemplateNode.Type.REFERENCE);
	}
	
	
	@Override
	public void nodeDeleted(OrderTemplateNode deletedNode, long parentNodeIndex, long deletedNodeIndex, Element deletedElement)
	throws InternalErrorException, OrderComparisonAbortedException{
		super.nodeDeleted(deletedNode, parentNodeIndex, deletedNodeIndex, deletedElement);
		// Recorded after the inherited handling so processReferences can skip references whose
		// referenced node was deleted.
		getDeletedIndexes().add(deletedNodeIndex);
	}
	
	
	@Override
	public List<OrderNodeModification> getOrderDataUpdates(){
		try {
			// Reference updates are appended to the update list only here, so they come after all
			// updates made during the walk.
			processReferences();
		} catch (InternalErrorException ex) {
			// The interface method declares no checked exception, so InternalErrorException is
			// wrapped.
			throw new IllegalStateException("Failed to collect deleted references.", ex);
		}
		return getUpdateList();
	}


	Map<Long,Long> getMatchedIndexesBySource() {
		return matchedIndexesBySource;
	}


	Map<Long,Long> getAddedIndexesBySource() {
		return addedIndexesBySource;
	}


	Map<Long, List<NodeChangeData>> getNestedAddedReferences() {
		return nestedAddedReferences;
	}

	/**
	 * Groups the changes by referenced source index, creating the list on first use so several
	 * references to the same node share one entry.
	 */
	private void addNestedAddReference(long sourceReferencedIndex,NodeChangeData nodeChange){
		List<NodeChangeData> sameReferencedNodeReferences = getNestedAddedReferences().get(sourceReferencedIndex);
		if(sameReferencedNodeReferences == null){
			sameReferencedNodeReferences = new LinkedList<NodeChangeData>();
			getNestedAddedReferences().put(sourceReferencedIndex, sameReferencedNodeReferences);
		}
		sameReferencedNodeReferences.add(nodeChange);
	}

	private Set<Long> getDeletedIndexes() {
		return deletedIndexes;
	}
}
