/*
 * Records every node added, updated or deleted during the comparison, then judges significance
 * against the supplied order view template. Both getSignificantNodeIDs and hasSignificantChanges
 * treat a node missing from the view as significant. hasSignificantChanges also takes complex-type
 * child nodes' significance from their own definition rather than from the view. Both queries read
 * the recorded list, so they reflect only callbacks made so far.
 */
package com.brivanex.oms.handler.order.compare;

import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.OrderComparisonAbortedException;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.request.NodeChangeData;

import java.util.ArrayList;
import java.util.Collection;

import oracle.communications.ordermanagement.model.order.ViewNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public class SignificanceTaskUpdateComparisonVisitor extends UpdateOrderComparisonVisitorImpl {
    private static final Log LOG = LogFactory.getLog(SignificanceTaskUpdateComparisonVisitor.class);
    private final transient OrderViewTemplate orderView;
    /**
     * A list in callback order with no duplicate check, so a node changed more than once appears
     * more than once.
     */
    private final transient Collection<OrderTemplateNode> nodeChanges = new ArrayList<OrderTemplateNode>();

    public SignificanceTaskUpdateComparisonVisitor(long orderId, OrderViewTemplate orderView) {
        super(orderId);
        this.orderView = orderView;
    }

    @Override
    public void nodeAdded(OrderTemplateNode addedNode, long parentNodeIndex, Element addedElement)
            throws OrderComparisonAbortedException, InternalErrorException {
        super.nodeAdded(addedNode, parentNodeIndex, addedElement);
        nodeChanged(addedNode);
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
        nodeChanged(updatedNode);
    }

    @Override
    public void nodeDeleted(OrderTemplateNode deletedNode, long parentNodeIndex, long deletedNodeIndex, Element deletedElement)
            throws OrderComparisonAbortedException, InternalErrorException {
        super.nodeDeleted(deletedNode, parentNodeIndex, deletedNodeIndex, deletedElement);
        nodeChanged(deletedNode);
    }

    public Collection<OrderTemplateNode> getNodeChanges() {
        return nodeChanges;
    }

    private void nodeChanged(OrderTemplateNode node) {
        nodeChanges.add(node);
    }

    /**
     * All the nodeIDs are returned without any reference to Revision Accept policy.
     *
     * @return a collection of all significant nodeIDs
     */
    public Collection<Long> getSignificantNodeIDs() {
        // Unlike hasSignificantChanges, complex-type child nodes are looked up in the view here
        // too, and a node recorded twice yields its id twice.
        Collection<Long> nodeIDs = new ArrayList<Long>();
        for (OrderTemplateNode otNode : getNodeChanges()) {
            // A node missing from the view is treated as significant, as in hasSignificantChanges.
            ViewNode viewNode = orderView.getViewNode(otNode.getNodeID(), otNode.getNodeTypeCode());
            if (viewNode == null || viewNode.isSignificant()) {
                nodeIDs.add(otNode.getNodeID());
            }
        }
        return nodeIDs;
    }

    /**
     * CDT child nodes take their significance from the CDT definition, other nodes from the order view.
     * @return true if there is a significant change detected
     */
    public boolean hasSignificantChanges() {
        for (OrderTemplateNode otNode : getNodeChanges()) {

            // Complex-type children are judged by their own significance flag without looking them
            // up in the view.
            if (otNode.getMasterOrderTemplateNode().isComplexTypeChildElement()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("SignificanceTaskUpdateComparisonVisitor.hasSignificantChanges: OT node[" + otNode.getMnemonicPath()
                            + "] not found in the view:" + orderView.getMnemonic() + " hence significant is obtained from CDT definition. " +
                            "significant:" + otNode.isSignificant());
                }

                if (otNode.isSignificant())
                    return true;
                else
                    continue;
            }

            // The view node is found by node id and node type code.
            ViewNode viewNode = orderView.getViewNode(otNode.getNodeID(), otNode.getNodeTypeCode());
            if (viewNode != null) {
                if (viewNode.isSignificant()) {
                    return true;
                }
                continue;
            } else {
                // a node missing from the order view is treated as significant
                LOG.warn("OT node[" + otNode.getMnemonicPath() + "] not found in the view:" + orderView.getMnemonic());
                // Returns true at the first significant or missing node, so later nodes are not
                // checked.
                return true;
            }
        }
        // Reached only when no recorded node is significant, including when nothing changed.
        return false;
    }

}
