/*
 * Compares a submitted order with the stored order and emits node additions and deletions, with
 * special rules for reference nodes and for control data under TransformedOrderItem or
 * MappingContext paths. During the traversal, the visitor callbacks only record state. They note
 * which source index matched or was added as which target index, which references were seen, which
 * transformedOrderItem groups might go, and which control-data indexes were really deleted. The
 * first call to getOrderDataUpdates then resolves that state once. It deletes reference groups and
 * transformedOrderItem groups that point at deleted nodes, adds groups for references to newly
 * added nodes, and fills in deferred reference values. It must therefore be called only after the
 * whole comparison has run.
 */
package com.brivanex.oms.handler.order.compare;

import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.OrderComparisonAbortedException;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.communications.ordermanagement.datadictionary.NamespaceHelper;
import oracle.communications.ordermanagement.orchestration.execution.impl.OtmGeneratorImpl;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OtmReferenceAwareOrderComparisonVisitor extends UpdateOrderComparisonVisitorImpl {

    private static final Log log = LogFactory.getLog(OtmReferenceAwareOrderComparisonVisitor.class);
    /**
     * Matched with contains, so any mnemonic holding this text counts as a provider function node.
     */
    private static final CharSequence PROVIDER_FUNCTION_MNEMONIC = "ProviderFunction";
    /**
     * Also matched with contains, so any mnemonic that includes this text is treated as a target
     * mapping.
     */
    public static final String TARGET_MAPPING_MNEMONIC = "TargetMapping";
    private static final String MAPPING_CONTEXT_GROUP_MNEMONIC = "MappingContext";
    /**
     * Matched exactly, case included, against a deleted group's mnemonic in nodeDeleted.
     */
    private static final String TRANSFORMED_ORDER_ITEMREF_GROUP_MNEMONIC = "transformedOrderItem";
    /**
     * Both patterns are anchored at the path start and end in .*, so find() succeeds exactly when
     * the whole mnemonic path starts with /ControlData and later holds the segment text.
     */
    private static final String TransformedOrderItemPattern = "^/ControlData.*/TransformedOrderItem.*";
    private static final String MappingContextPattern = "^/ControlData.*/MappingContext.*";
    private final Pattern transformedItemPattern = Pattern.compile(TransformedOrderItemPattern);
    private final Pattern mappingContextPattern = Pattern.compile(MappingContextPattern);

    /**
     * Guards getOrderDataUpdates so the deferred resolution runs once; later calls return the same
     * update list unchanged.
     */
    private boolean referencesProcessed = false;
    /**
     * Candidate transformedOrderItem groups seen in nodeDeleted; they are deleted only if their
     * reference turns out to point at a deleted index.
     */
    private final List<DeletedGroupNodeHolder> groups = new LinkedList<DeletedGroupNodeHolder>();
    private final List<ComparableReferenceHolder> comparableReferences = new LinkedList<ComparableReferenceHolder>();
    /**
     * Source data index to newly generated target index, filled only for non-reference nodes added
     * in onAddNodeChange.
     */
    private final Map<Long, Long> addedIndexesBySource = new HashMap<Long, Long>();
    /**
     * Source index to target index for both matched groups (enterGroupNode) and added nodes
     * (onAddNodeChange); used to fill deferred reference values.
     */
    private final Map<Long, Long> matchedIndexesBySource = new HashMap<Long, Long>();
    /**
     * Target indexes whose control-data node deletion was confirmed; a reference pointing at one
     * of these makes its group removable.
     */
    private final Set<Long> deletedIndexes = new HashSet<Long>();
    /**
     * Reference node changes from added subtrees, keyed by the source index they point at; their
     * values are set in processNestedReferences once all matches are known.
     */
    private final Map<Long, List<NodeChangeData>> nestedAddedReferences = new HashMap<Long, List<NodeChangeData>>();
    /**
     * Keyed by the target group's index attribute, which may be -1 for groups without one, so such
     * groups overwrite each other.
     */
    private final Map<Long, GroupNode> groupsByTargetIndex = new HashMap<Long, GroupNode>();

    /**
     * Created lazily; holds every path already turned into an OrderNodeDelete so no path is
     * deleted twice.
     */
    private Set<String> deletedGroups;
    private String lineIdPropertyName;
    private final Map<Long, String> sourceIndexes;
    private final OtmGeneratorImpl.ProviderFunctionHolder provFunctionHolder;

    /**
     * Validate.notNull throws NullPointerException with the given message, so a null holder, null
     * submitted indexes or null line id property name fails construction before any field is set.
     */
    public OtmReferenceAwareOrderComparisonVisitor(long orderId, OtmGeneratorImpl.ProviderFunctionHolder holder, String lineIdPropertyName) {
        super(orderId);
        Validate.notNull(holder, "Provider Function Holder is null");
        Validate.notNull(holder.getSubmittedSourceIndexes(), "Provider Function Holder submitted indexes are null");
        Validate.notNull(lineIdPropertyName, "LineIdPropertyName Holder is null");
        sourceIndexes = holder.getSubmittedSourceIndexes();
        provFunctionHolder = holder;
        this.lineIdPropertyName = lineIdPropertyName;
    }

    /**
     * Snapshot of one reference node visited during comparison: its source references plus the
     * target references under one target parent, for later resolution.
     */
    class ComparableReferenceHolder {

        private final OrderTemplateNode node;
        private final List<Element> sourceReferences;
        private final Map<Long, Element> targetReferencesByReferencedIndex = new HashMap<Long, Element>();
        private final String path;
        private final long parentNodeIndex;

        /**
         * The path is taken from the current group path at visit time, so it names the group that
         * holds the reference, not the reference itself.
         */
        ComparableReferenceHolder(OrderTemplateNode node, List<Element> sourceReferences, List<Element> targetReferencesForParent, String path, long targetParentIndex) {
            this.node = node;
            this.sourceReferences = sourceReferences;
            this.path = path;
            parentNodeIndex = targetParentIndex;
            // Keyed by referenced index, so two target references to the same index keep only the
            // last one.
            for (Element targetReference : targetReferencesForParent) {
                targetReferencesByReferencedIndex.put(getReferencedIndex(targetReference), targetReference);
            }
        }

        private String getPath() {
            return path;
        }

        protected OrderTemplateNode getNode() {
            return node;
        }

        private long getParentNodeIndex() {
            return parentNodeIndex;
        }
    }

    /**
     * Remembers a deleted transformedOrderItem group together with its element and path so it can
     * be re-examined after the traversal.
     */
    class DeletedGroupNodeHolder {

        private final OrderTemplateNode deletedNode; //the deleted group node
        private final Element deletedElement; // the deleted group element
        private final String groupPath;

        DeletedGroupNodeHolder(OrderTemplateNode deletedNode,
                long parentNodeIndex, long deletedNodeIndex, Element deletedElement, String path) {
            this.deletedNode = deletedNode;
            this.deletedElement = deletedElement;
            this.groupPath = path;
        }

        private OrderTemplateNode getDeletedNode() {
            return deletedNode;
        }

        private String getGroupPath() {
            return groupPath;
        }

        private Element getGroupElement() {
            return deletedElement;
        }
    }

    /**
     * Target group seen during traversal, keeping the matching source element and parent path so
     * the group can be re-added under its parent later.
     */
    class GroupNode {

        private final OrderTemplateNode groupNode;
        private final Element sourceGroupElement;
        private final String parentPath;

        GroupNode(OrderTemplateNode groupNode,
                long groupNodeIndex, Element targetGroupElement, Element sourceGroupElement, String groupPath, String parentPath) {
            this.groupNode = groupNode;
            this.sourceGroupElement = sourceGroupElement;
            this.parentPath = parentPath;
        }

        private Element getSourceElement() {
            return sourceGroupElement;
        }

        private OrderTemplateNode getGroupNode() {
            return groupNode;
        }

        private String getParentPath() {
            return parentPath;
        }
    }

    @Override
    public boolean customCompareElements(OrderTemplateNode node, long targetParentIndex, List<Element> sourceReferences, List<Element> targetReferencesForParent) {
        // Reference nodes are queued and the method returns true; other node types return false
        // and get the default comparison.
        if (node.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
            comparableReferences.add(new ComparableReferenceHolder(node, sourceReferences, targetReferencesForParent, getCurrentGroupPath().getPath(), targetParentIndex));
            return true;
        }
        return false;
    }

    @Override
    public void enterGroupNode(OrderTemplateNode groupNode,
            long groupNodeIndex, Element targetGroupElement, Element sourceGroupElement)
            throws OrderComparisonAbortedException {
        super.enterGroupNode(groupNode, groupNodeIndex, targetGroupElement, sourceGroupElement);
        // Either index is -1 when the element has no index attribute; only source groups with an
        // index are recorded as matched.
        long sourceElementIndex = getDataInstanceIndex(sourceGroupElement);
        long targetElementIndex = getDataInstanceIndex(targetGroupElement);
        if (sourceElementIndex != -1) {
            getMatchedIndexesBySource().put(sourceElementIndex, targetElementIndex);
        }
        // Stored under the target index so addGroup can find it from a reference holder's parent
        // index.
        GroupNode gnode = new GroupNode(groupNode, groupNodeIndex, targetGroupElement, sourceGroupElement, getCurrentGroupPath().getPath(), getCurrentGroupPath().getParentPath());
        getGroupByTarget().put(targetElementIndex, gnode);
    }

    /**
     * Builds one OrderNodeAdd for a single reference value under the holder's group path, using
     * the added element's complex type name and namespace.
     */
    public void referenceAdded(ComparableReferenceHolder reference, long referencedIndex, Element addedReferenceElement)
            throws InternalErrorException {
        NamespaceHelper nameHelper = new NamespaceHelper(addedReferenceElement);
        String typeName = nameHelper.getComplexTypeName();
        String typeNs = nameHelper.getComplexTypeNamespace();
        OrderNodeAdd orderNodeAdded = new OrderNodeAdd();
        NodeChangeData nodeChange = new NodeChangeData(reference.getNode().getMnemonic(), typeName, typeNs);
        // The value is the referenced index formatted by ReferenceFormat, not the raw number.
        nodeChange.setValue(ReferenceFormat.format(referencedIndex));
        orderNodeAdded.addNodeChange(nodeChange);
        orderNodeAdded.setNodePath(reference.getPath());
        if (log.isDebugEnabled()) {
            log.debug(" reference added " + XMLHelper.asXML(addedReferenceElement));
        }
        getUpdateList().add(orderNodeAdded);
    }

    @Override
    public void nodeDeleted(OrderTemplateNode deletedNode,
            long parentNodeIndex, long deletedNodeIndex, Element deletedElement)
            throws InternalErrorException, OrderComparisonAbortedException {
        //At this stage we do not know if the TransformedOrderItemref will be deleted in a subsequent node delete
        //or if it matches the transformedOrderItem in the provider function
        //So keep track of deltedNodeIndex to be able to resolve reference if necessary
        //or delete group if all references are deleted
        MnemonicPath path = deletedNode.getMnemonicPath();
        // Recording happens before the control-data path filter, so transformedOrderItem groups
        // are kept as candidates even when their path is not control data.
        if (deletedNode.isNodeType(MasterOrderTemplateNode.Type.GROUP) && deletedNode.getMnemonic().equals(TRANSFORMED_ORDER_ITEMREF_GROUP_MNEMONIC)) {
            if (log.isDebugEnabled()) {
                log.debug("May delete group node" + deletedNode.getMnemonic() + " ---> " + path);
            }
            groups.add(new DeletedGroupNodeHolder(deletedNode, parentNodeIndex, deletedNodeIndex, deletedElement, getCurrentGroupPath().getPath()));
        }
        //Only OTM control data nodes are deleted
        if (!matchesOtmControlDataPath(path.toString())) {
            return;
        }
        // Only deletions that pass isDeletable reach the superclass and are recorded in the
        // deleted index set; other control-data nodes stay in place.
        if (isDeletable(deletedNode, deletedElement)) {
            if (log.isDebugEnabled()) {
                log.debug("Confirm deletion of node  " + deletedNode.getMnemonic() + " ---> " + XMLHelper.asXML(deletedElement));
            }
            super.nodeDeleted(deletedNode, parentNodeIndex, deletedNodeIndex, deletedElement);
            getDeletedIndexes().add(deletedNodeIndex);
        }
    }

    /**
     * Example: "/ControlData/Plan/TransformedOrderItem/x" matches, while
     * "/Order/TransformedOrderItem" does not, because it does not start with /ControlData.
     */
    public boolean matchesOtmControlDataPath(String string) {
        boolean otmPath = false;
        Matcher itemMatcher = transformedItemPattern.matcher(string);
        Matcher mappingMatcher = mappingContextPattern.matcher(string);

        if (itemMatcher.find() || mappingMatcher.find()) {
            otmPath = true;
        }
        return otmPath;
    }

    @Override
    public List<OrderNodeModification> getOrderDataUpdates() {
        try {
            // References are processed before the transformedOrderItem groups. Both read the
            // deleted index set, and they share the deleted-path set, so a path deleted by the
            // first step is not deleted again.
            if (!referencesProcessed) {
                processReferences();
                deleteTransformedOrderItemRefAndGroupNodes();
                referencesProcessed = true;
            }
        } catch (InternalErrorException ex) {
            throw new IllegalStateException("Failed to collect deleted references.", ex);
        }
        return getUpdateList();
    }

    //Deletes the recorded groups whose transformed order item reference points to a deleted node
    private void deleteTransformedOrderItemRefAndGroupNodes() {
        // For each candidate group, the first descendant element named like the group's reference
        // child supplies the referenced index that decides deletion.
        for (DeletedGroupNodeHolder group : groups) {
            OrderTemplateNode transformedOrderItemRef = findTransformedOrderItemReference(group.getDeletedNode());
            if (transformedOrderItemRef != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Transformed Order Item reference node in group" + transformedOrderItemRef.getMnemonic());
                }
                Element referenceElement = getReferenceElement(group.getGroupElement(), transformedOrderItemRef.getMnemonic());
                if (referenceElement != null) {
                    Long referenceIndex = getReferencedIndex(referenceElement);
                    // A referenced index of 1 is always skipped here; any other index leads to
                    // deletion only when it is in the deleted index set.
                    if (referenceIndex.longValue() != 1L && isReferenceDeletable(referenceIndex)) {
                        if (log.isDebugEnabled()) {
                            log.debug("referenced node index in group" + referenceIndex);
                        }
                        // The delete targets the instance path built from the group path, the node
                        // and the group element's own index attribute.
                        deleteGroup(group.getGroupPath(), group.getDeletedNode(), getDataInstanceIndex(group.getGroupElement()));
                    }
                }
            }
        }
    }

    /**
     * Both the dedup check and the OrderNodeDelete use the same instance path, so that path is
     * recorded as deleted before the delete is queued.
     */
    private void deleteGroup(String path, OrderTemplateNode deletedNode, long deletedindex) {
        if (groupIsNotDeleted(AbstractOrderComparisonVisitor.NodePath.getInstancePath(path, deletedNode, deletedindex))) {
            getUpdateList().add(new OrderNodeDelete(AbstractOrderComparisonVisitor.NodePath.getInstancePath(path, deletedNode, deletedindex)));
        }
    }

    private Element getReferenceElement(Element groupElement, String mnemonic) {
        Element referenceElement = null;
        // The wildcard namespace matches the tag in any namespace and searches all descendants,
        // not only direct children; the first hit in document order is used.
        NodeList nlist = groupElement.getElementsByTagNameNS("*", mnemonic);
        if (nlist != null && nlist.getLength() > 0) {
            referenceElement = (Element) nlist.item(0);
        }
        return referenceElement;
    }

    /**
     * Two passes per holder. Target references to deleted indexes delete the holder's group path.
     * Source references to indexes that were newly added re-add the enclosing group. Nested
     * reference values are filled in last.
     */
    private void processReferences() throws InternalErrorException {
        for (ComparableReferenceHolder referenceHolder : comparableReferences) {
            // Deletion is de-duplicated by path, so several deleted targets under one holder still
            // produce a single OrderNodeDelete.
            for (Map.Entry<Long, Element> element : referenceHolder.targetReferencesByReferencedIndex.entrySet()) {
                Element targetElement = element.getValue();
                if (log.isDebugEnabled()) {
                    log.debug("target reference element:" + XMLHelper.prettyPrintXML(targetElement));
                }
                long targetReferencedIndex = getReferencedIndex(targetElement);
                if (isReferenceDeletable(targetReferencedIndex)) {
                    if (log.isDebugEnabled()) {
                        log.debug("delete reference path:" + referenceHolder.getPath());
                    }
                    deleteGroup(referenceHolder.getPath());
                    
                }
            }
            // Each source reference whose referenced node was added calls addGroup again. Repeated
            // calls for the same holder each invoke createNodeAdd.
            for (Element sourceElement : referenceHolder.sourceReferences) {
                long sourceReferencedIndex = getReferencedIndex(sourceElement);
                //has the referenced node been added?
                Long targetReferencedIndex = getAddedIndexesBySource().get(sourceReferencedIndex);
                if (targetReferencedIndex != null) {
                    addGroupAndReference(referenceHolder);
                }
            }
        }
        processNestedReferences();
    }

    private void addGroupAndReference(ComparableReferenceHolder referenceHolder) throws InternalErrorException {
        //add the group holding the reference
        addGroup(referenceHolder);
    }

    /**
     * The holder's target parent index selects the GroupNode recorded in enterGroupNode. The
     * source element is added under that group's parent path.
     */
    private void addGroup(ComparableReferenceHolder referenceHolder) throws InternalErrorException {
        //find group to add based on the target reference parent index
        long targetRefparentNodeIndex = referenceHolder.getParentNodeIndex();
        GroupNode groupNode = getGroupByTarget().get(targetRefparentNodeIndex);
        //find the node path of the parent for the group
        String parentPath = groupNode.getParentPath();
        //Add the group under its parent path
        createNodeAdd(groupNode.getGroupNode(), groupNode.getSourceElement(), parentPath);
    }

    /**
     * Queues a plain path delete unless the same path was already queued.
     */
    private void deleteGroup(String path) {
        if (groupIsNotDeleted(path)) {
            getUpdateList().add(new OrderNodeDelete(path));
        }
    }

    /**
     * Runs after all onAddNodeChange and enterGroupNode calls. Each deferred reference change gets
     * the target index that its source referenced index was matched or added as.
     */
    private void processNestedReferences() {
        for (Long nestedAddedReferenceReferencedIndex : getNestedAddedReferences().keySet()) {
            List<NodeChangeData> sameReferencedElementReferences = getNestedAddedReferences().get(nestedAddedReferenceReferencedIndex);
            for (NodeChangeData referenceNodeChange : sameReferencedElementReferences) {
                // All changes in the list share one key, so they receive the same formatted target
                // index.
                Long targetMatchingReferencedIndex = getMatchedIndexesBySource().get(nestedAddedReferenceReferencedIndex);
                referenceNodeChange.setValue(ReferenceFormat.format(targetMatchingReferencedIndex));
                if (log.isDebugEnabled()) {
                    log.debug("nested datachange " + referenceNodeChange.toString());
                }
            }
        }
    }

    private boolean isReferenceDeletable(Long referenceIndex) {
        return getDeletedIndexes().contains(referenceIndex);
    }

    /**
     * One new node index is drawn from the order-scoped generator on every call, including for
     * reference nodes. The same id becomes the change's index and, for data nodes, the mapped
     * target index.
     */
    @Override
    boolean onAddNodeChange(MasterOrderTemplateNode node, Element addedNode, NodeChangeData nodeChange) {
        //first save reference, then set the new 
        //created index
        long targetAddedElementIndex = OrderScopeEntityIdGenerator.
                getNodeIndexGeneratorInstance(AppServerPersistedNodeIndexProvider.getInstance())
                .getNextId(getOrderId());

        // Reference values cannot be resolved yet because the node they point at may be added
        // later in the traversal, so the change is parked by its referenced source index.
        if (node.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
            //references may not have been generated yet.
            addNestedAddReference(getReferencedIndex(addedNode), nodeChange);
        } else {
            Long dataIndex = getDataInstanceIndex(addedNode);
            //if the added index is a not shared data node 
            //save for reference resolution
            // index of added element-> index of matching added element
            if (dataIndex != -1) {
                getAddedIndexesBySource().put(dataIndex, targetAddedElementIndex);
                getMatchedIndexesBySource().put(dataIndex, targetAddedElementIndex);
                if (log.isDebugEnabled()) {
                    log.debug("add to added indexes " + dataIndex + " " + targetAddedElementIndex);
                }
            }
        }
        // The method returns false for reference nodes and true for all other node types.
        nodeChange.setIndex(targetAddedElementIndex);
        //save the reference aside. Will resolve at end when the 
        //group add can be resolved.
        return !node.isNodeType(MasterOrderTemplateNode.Type.REFERENCE);
    }

    /**
     * The DOM getAttribute returns an empty string for a missing attribute, which maps to -1. Any
     * other non-numeric text makes parseLong throw NumberFormatException.
     */
    protected static long getDataInstanceIndex(Element dataInstanceElement) {
        String indexString = dataInstanceElement.getAttribute("index");
        if (StringUtils.isNotEmpty(indexString)) {
            return Long.parseLong(indexString);
        } else {
            return -1;
        }
    }

    /** Extracts the referencedIndex attribute of the given reference element.
     *
     * @param dataInstanceElement reference element
     * @return the referenced index
     */
    protected static Long getReferencedIndex(Element dataInstanceElement) {
        // The element must carry a referencedIndex attribute with a decimal long value.
        Attr refAttr = dataInstanceElement.getAttributeNode("referencedIndex");
        String indexString = refAttr.getNodeValue();
        return Long.parseLong(indexString);
    }

    /**
     * Returns the first child whose referenced template node has the exact mnemonic
     * TransformedOrderItem, or null when no child qualifies.
     */
    private OrderTemplateNode findTransformedOrderItemReference(OrderTemplateNode node) {
        OrderTemplateNode transformedOrderItemRef = null;
        for (OrderTemplateNode child : node.getChildren()) {
            OrderTemplateNode refNode = child.getReferencedOrderTemplateNode();
            if (refNode != null && isTransformedOrderItem(refNode)) {
                transformedOrderItemRef = child;
                break;
            }
        }
        return transformedOrderItemRef;
    }

    private Map<Long, Long> getMatchedIndexesBySource() {
        return matchedIndexesBySource;
    }

    private Map<Long, Long> getAddedIndexesBySource() {
        return addedIndexesBySource;
    }

    private Map<Long, List<NodeChangeData>> getNestedAddedReferences() {
        return nestedAddedReferences;
    }

    private void addNestedAddReference(long sourceReferencedIndex, NodeChangeData nodeChange) {
        List<NodeChangeData> sameReferencedNodeReferences = getNestedAddedReferences().get(sourceReferencedIndex);
        if (sameReferencedNodeReferences == null) {
            sameReferencedNodeReferences = new LinkedList<NodeChangeData>();
            getNestedAddedReferences().put(sourceReferencedIndex, sameReferencedNodeReferences);
        }
        sameReferencedNodeReferences.add(nodeChange);
    }

    private Set<Long> getDeletedIndexes() {
        return deletedIndexes;
    }

    /**
     * Checks are tried in order, so a mnemonic that contains both ProviderFunction and
     * TargetMapping is judged only as a provider function. Nodes matching none of the checks are
     * deletable.
     */
    private boolean isDeletable(OrderTemplateNode deletedNode, Element deletedElement) {
        boolean isDeletable = true;
        // A provider function node is deleted only when its namespace and name children equal the
        // holder's provider function namespace and name.
        if (isProviderFunction(deletedNode)) {
            if (!matchesNamespaceAndName(deletedElement,
                    provFunctionHolder.getProviderFunctionNamespace(),
                    provFunctionHolder.getProviderFunctionName())) {
                isDeletable = false;
            }
        } else if (isTargetMapping(deletedNode)) { //This node can never be deleted
            isDeletable = false;
        } else if (isTransformedOrderItem(deletedNode)) { //This node can never be deleted
            isDeletable = false;
        } else if (isMappingContext(deletedNode)) { //This node can never be deleted
            isDeletable = false;
        }
        return isDeletable;
    }

    private boolean isMatchedByProviderFunction(long dataInstanceIndex) {
        return provFunctionHolder.getTransformedOrderItemIndexes().contains(dataInstanceIndex);
    }

    private boolean isSourceSubmitted(String sourceLineId) {
        return sourceIndexes.containsValue(sourceLineId);
    }

    private String getLineId(Element deletedElement, String lineIdElementName) {
        return getElementValue(deletedElement, lineIdElementName);
    }

    private boolean isTargetMapping(OrderTemplateNode deletedNode) {
        boolean isTargetMapping = false;
        if (deletedNode.getMnemonic().contains(TARGET_MAPPING_MNEMONIC)) {
            isTargetMapping = true;
        }
        if (log.isDebugEnabled()) {
            log.debug(" isTargetMapping " + deletedNode.getMnemonic() + " " + isTargetMapping);
        }
        return isTargetMapping;
    }

    private boolean matchesNamespaceAndName(Element deletedElement, String providerFunctionNamespace, String providerFunctionName) {
        boolean match = false;
        String namespace = getFirstNamedElement(deletedElement, "namespace");
        String name = getFirstNamedElement(deletedElement, "name");
        // If either child element is missing, its value is null and equals returns false, so the
        // node is kept.
        if (providerFunctionNamespace.equals(namespace) && providerFunctionName.equals(name)) {
            match = true;
        }
        return match;
    }

    /**
     * Only direct children named tagname are considered, and the text of the first one is
     * returned; null means there is none.
     */
    private String getFirstNamedElement(Element element, String tagname) {
        String value = null;
        Iterator iterator = XMLHelper.getChildElements(element, tagname).iterator();
        if (iterator.hasNext()) {
            Element ele = (Element) iterator.next();
            value = XMLHelper.getText(ele);
        }
        return value;
    }

    private String getElementValue(Element deletedElement, String elementName) {
        String value = null;
        NodeList nlist = deletedElement.getElementsByTagNameNS("*", elementName);
        if (nlist != null) {
            Element element = (Element) nlist.item(0);
            value = XMLHelper.getText(element);
        }
        return value;
    }

    private boolean isProviderFunction(OrderTemplateNode deletedNode) {
        boolean isProviderFunction = false;
        if (deletedNode.getMnemonic().contains(PROVIDER_FUNCTION_MNEMONIC)) {
            isProviderFunction = true;
        }
        return isProviderFunction;
    }

    private boolean isMappingContext(OrderTemplateNode deletedNode) {
        boolean isMappingContext = false;
        if (deletedNode.getMnemonic().contains(MAPPING_CONTEXT_GROUP_MNEMONIC)) {
            isMappingContext = true;
        }
        return isMappingContext;
    }

    private boolean isTransformedOrderItem(OrderTemplateNode deletedNode) {
        if (log.isDebugEnabled()) {
            log.debug("IsTransformedOrderItem()  Node type =" + deletedNode.getDataType()
                    + " mnemonic =  " + deletedNode.getMnemonic() + " mnemonic path = " + deletedNode.getMnemonicPath());
        }
        boolean isTransformedOrderItem = false;
        String mnemonic = deletedNode.getMnemonic();
        // Exact comparison, unlike the contains checks used for the other control-data kinds.
        if ("TransformedOrderItem".equals(mnemonic)) {
            isTransformedOrderItem = true;
        }
        return isTransformedOrderItem;
    }

    private Set<String> getDeletedGroups() {
        if (deletedGroups == null) {
            deletedGroups = new HashSet<String>();
        }
        return deletedGroups;
    }

    /**
     * This check also records the path as a side effect, so a second call for the same path
     * returns false.
     */
    private boolean groupIsNotDeleted(String path) {
        boolean groupisNotDeleted = !getDeletedGroups().contains(path);
        if (groupisNotDeleted) {
            getDeletedGroups().add(path);
        }
        return groupisNotDeleted;
    }

    private Map<Long, GroupNode> getGroupByTarget() {
        return groupsByTargetIndex;
    }
}
