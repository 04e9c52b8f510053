/*
 * Wraps a ReferenceAwareOrderComparisonVisitor and forwards every comparison callback and
 * getOrderDataUpdates to it unchanged. The full constructor picks the wrapped visitor from a
 * configuration flag: a DataEnrichmentAwareVisitor built with the order's current cached document
 * when the flag is on, the plain reference-aware visitor otherwise. The flag also decides whether
 * the matched-node queries read from the wrapped visitor as a MergeOrderVisitor or return an empty
 * collection.
 */
package com.brivanex.oms.handler.order.compare;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.OrderComparisonAbortedException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import oracle.communications.ordermanagement.util.xml.XMLHelper;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.request.OrderNodeModification;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RevisionOrderUpdateVisitor implements UpdateOrderComparisonVisitor{
    public static final String DATA_ENRICHMENT_AWARE_PARAM_NAME = "oracle.communications.ordermanagement.amendment.DataEnrichmentAware";
    /**
     * Read once when the class loads, defaulting to true when the parameter is absent; later
     * changes to the parameter are not seen by this flag.
     */
    public static final boolean DATA_ENRICHMENT_AWARE_PARAM = MetaDataManager.getMetaData().getParameterAsBoolean(DATA_ENRICHMENT_AWARE_PARAM_NAME, true);

    private static final Log log = LogFactory.getLog(RevisionOrderUpdateVisitor.class);
    private final ReferenceAwareOrderComparisonVisitor decoratedVisitor;

    /**
     * When DATA_ENRICHMENT_AWARE_PARAM is true, the matched-node queries cast the wrapped visitor
     * to MergeOrderVisitor, so a visitor passed here needs to be of that type in that case or the
     * cast throws ClassCastException.
     */
    public RevisionOrderUpdateVisitor(ReferenceAwareOrderComparisonVisitor visitor) {
        decoratedVisitor = visitor;
    }

    public RevisionOrderUpdateVisitor(long orderId, MetaData metadata, XMLDataFormatFactory formatFactory) throws OMSException, SQLException {
        if (DATA_ENRICHMENT_AWARE_PARAM) {
            // The current order document is loaded before the visitor is built; failures surface
            // as OMSException or SQLException from this constructor.
            decoratedVisitor = new DataEnrichmentAwareVisitor(orderId, getCurrentOrderDocument(orderId,metadata,formatFactory));
        } else {
            decoratedVisitor = new ReferenceAwareOrderComparisonVisitor(orderId);
        }
    }
    private Document getCurrentOrderDocument(
            long orderId,
            MetaData metaData,
            XMLDataFormatFactory dataFormatFactory
    )throws OMSException, SQLException{
        // The order comes from the order cache keyed by metadata, format factory and order id.
        CachedOrder order = OrderViewAndData.getCachedOrder(metaData, dataFormatFactory, orderId);
        Document orderDocument = order.getOrderDocument();
        if(log.isDebugEnabled())
            log.debug("CurrentOrderDocument:" + XMLHelper.prettyPrintXML(orderDocument));
        return orderDocument;
    }
    
    @Override
    public boolean customCompareElements(
            OrderTemplateNode node,
            long targetParentIndex,
            List<Element> sourceElements,
            List<Element> targetElements
    ) {
        // Each callback forwards its arguments unchanged, so results depend entirely on the
        // wrapped visitor.
        return getDecoratedVisitor().customCompareElements(node, targetParentIndex, sourceElements, targetElements);
    }

    @Override
    public void enterGroupNode(
            OrderTemplateNode groupNode,
            long groupNodeIndex,
            Element targetGroupElement,
            Element sourceGroupElement
    ) throws OrderComparisonAbortedException, InternalErrorException{
        getDecoratedVisitor().enterGroupNode( groupNode, groupNodeIndex, targetGroupElement, sourceGroupElement);
    }

    @Override
    public void leaveGroupNode(
            OrderTemplateNode groupNode,
            long groupNodeIndex,
            Element targetGroupElement,
            Element sourceGroupElement
    ) throws OrderComparisonAbortedException, InternalErrorException {
        getDecoratedVisitor().leaveGroupNode(groupNode, groupNodeIndex, targetGroupElement, sourceGroupElement);
    }

    @Override
    public void nodeAdded(OrderTemplateNode addedNode, long parentNodeIndex, Element addedElement) throws OrderComparisonAbortedException, InternalErrorException {
        getDecoratedVisitor().nodeAdded(addedNode, parentNodeIndex, addedElement);
    }

    @Override
    public void nodeUpdated(
            OrderTemplateNode updatedNode,
            long parentNodeIndex,
            long updateNodeIndex,
            String oldValue,
            String newValue,
            Element oldElement,
            Element newElement) throws OrderComparisonAbortedException, InternalErrorException {
        getDecoratedVisitor().nodeUpdated(updatedNode, parentNodeIndex, updateNodeIndex, oldValue, newValue, oldElement, newElement);
    }

    @Override
    public void nodeDeleted(
            OrderTemplateNode deletedNode,
            long parentNodeIndex,
            long deletedNodeIndex,
            Element deletedElement
    ) throws OrderComparisonAbortedException, InternalErrorException {
        getDecoratedVisitor().nodeDeleted(deletedNode, parentNodeIndex, deletedNodeIndex, deletedElement);
    }

    @Override
    public List<OrderNodeModification> getOrderDataUpdates() {
        return getDecoratedVisitor().getOrderDataUpdates();
    }

    private ReferenceAwareOrderComparisonVisitor getDecoratedVisitor() {
        return decoratedVisitor;
    }

    public Collection<Long> getMatchedNodesInLastestData() {
        if (DATA_ENRICHMENT_AWARE_PARAM) {
            // Combines matched added and updated node ids; the HashSet drops duplicates, e.g.
            // added {1,2} and updated {2,3} give {1,2,3}.
            HashSet<Long> union = new HashSet<Long>(((MergeOrderVisitor) getDecoratedVisitor()).getMatchedAddedNodes());
            union.addAll(((MergeOrderVisitor) getDecoratedVisitor()).getMatchedUpdatedNodes());
            return union;
        } else {
            // With the flag off no matching is tracked, so a shared immutable empty collection is
            // returned.
            return CollectionUtils.EMPTY_COLLECTION;
        }
    }

    public Collection<Long> getMatchedDeletedNodesInLastestData() {
        if (DATA_ENRICHMENT_AWARE_PARAM) {
            return ((MergeOrderVisitor) getDecoratedVisitor()).getMatchedDeletedNodes();
        } else {
            return CollectionUtils.EMPTY_COLLECTION;
        }
    }

    public boolean hasRevisionAnyMatchedNodesInLastestData() {
        // CollectionUtils.size treats null as size 0, so true only when either query holds at
        // least one id.
        return (CollectionUtils.size(getMatchedNodesInLastestData()) > 0 || CollectionUtils.size(getMatchedDeletedNodesInLastestData()) > 0);

    }
}
