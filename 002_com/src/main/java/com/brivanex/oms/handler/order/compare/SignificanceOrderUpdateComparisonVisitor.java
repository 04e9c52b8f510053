/*
 * Runs the normal update comparison and, for every added, updated or deleted node, records the
 * node id that should count as significant. A significant node that is a complex-type child is
 * replaced by its topmost complex-type ancestor. A non-significant node is still recorded when it
 * is itself a complex-type node that is not a child of another one. Callers read the ids through
 * getSignificantNodeIDS after the walk.
 */
package com.brivanex.oms.handler.order.compare;

import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.OrderComparisonAbortedException;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.request.NodeChangeData;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public class SignificanceOrderUpdateComparisonVisitor extends UpdateOrderComparisonVisitorImpl {
    private static final Log LOG = LogFactory.getLog(SignificanceOrderUpdateComparisonVisitor.class);

    public SignificanceOrderUpdateComparisonVisitor(long orderId) {
        super(orderId);
    }

    /**
     * A set, so a node changed several times is recorded once.
     */
    private final Collection<Long> significantNodeIds = new HashSet<Long>();

    @Override
    public void nodeAdded(OrderTemplateNode addedNode, long parentNodeIndex, Element addedElement)
            throws InternalErrorException, OrderComparisonAbortedException {
        super.nodeAdded(addedNode, parentNodeIndex, addedElement);
        addSignificant(addedNode);
    }

    @Override
    boolean onAddNodeChange(MasterOrderTemplateNode node,Element addedNode, NodeChangeData nodeChange) {
        // Always true, so every added node change is kept as is.
        return true;
    }

    @Override
    public void nodeUpdated(OrderTemplateNode updatedNode, long parentNodeIndex, long updateNodeIndex, String oldValue,
                            String updatedValue, Element oldElement, Element newElement) throws OrderComparisonAbortedException,
            InternalErrorException {
        super.nodeUpdated(updatedNode, parentNodeIndex, updateNodeIndex, oldValue, updatedValue, oldElement, newElement);
        addSignificant(updatedNode);
    }

    @Override
    public void nodeDeleted(OrderTemplateNode deletedNode, long parentNodeIndex, long deletedNodeIndex, Element deletedElement)
            throws OrderComparisonAbortedException, InternalErrorException {
        super.nodeDeleted(deletedNode, parentNodeIndex, deletedNodeIndex, deletedElement);
        addSignificant(deletedNode);
    }

    public Collection<Long> getSignificantNodeIDS() {
        return significantNodeIds;
    }

    /**
     * Each callback runs the inherited handling first and then calls this.
     */
    private void addSignificant(OrderTemplateNode node) {
        if (node.isSignificant()) {
            if (!node.isComplexTypeChildElement()) {
                significantNodeIds.add(node.getNodeID());
            } else {
                // A change inside a complex type is recorded against the outermost complex-type
                // node, so the whole structure is marked significant.
                OrderTemplateNode topNode = findTopOrderTemplateCDTNode(node);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Top CDT node " + topNode.getMnemonicPath() + " is set as significant forcibly because detecting change on CDT child " + "node " + node.getMnemonicPath());
                }
                significantNodeIds.add(topNode.getNodeID());
            }
        } else if (!node.getMasterOrderTemplateNode().isComplexTypeChildElement() && node.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Top CDT node is set as significant forcibly " + node.getMnemonicPath());
            }
            significantNodeIds.add(node.getNodeID());
        }
    }

    /**
     * Walks up through parents until it reaches a node that is not a complex-type child; a node
     * that is not a child is returned as is.
     */
    private OrderTemplateNode findTopOrderTemplateCDTNode(OrderTemplateNode node) {
        if (!node.isComplexTypeChildElement()) {
            return node;
        }
        return findTopOrderTemplateCDTNode(node.getParent());
    }
}
