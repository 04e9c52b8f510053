/*
 * Mutable record for one order node that implements the value, group and reference views, so one
 * object can be handed to any visitor callback. It holds the node index, an optional value, a
 * fallout id, a referenced node and its view node, free user data and a write-lock flag. setValue
 * checks a value against the view node's type before storing it.
 */
package com.brivanex.oms.handler.order.visitor;

import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;

import oracle.communications.ordermanagement.model.order.ViewNode;

public class VisitorNodeInfo implements VisitorValueNode, VisitorGroupNode, VisitorReferenceNode {

    private final long orderID;

    private Object value;

    private Long nodeIndex;

    private Long falloutId;

    private VisitorNodeInfo referencedNodeInfo;

    private Object userData;

    private ViewNode referencedViewNode;

    // Acquire a write lock on this node
    private boolean acquireWriteLock = false;

    private ViewNode viewNode;

    public VisitorNodeInfo(long orderID, final ViewNode viewNode) {
        this.orderID = orderID;
        this.viewNode = viewNode;
    }

    @Override
    public long getOrderID() {
        return orderID;
    }

    @Override
    public void setNodeIndex(Long nodeIndex) {
        this.nodeIndex = nodeIndex;
    }

    @Override
    public Long getNodeIndex() {
        return nodeIndex;
    }

    /**
     * True only for a positive id: null, 0 or -3 all count as no fallout.
     */
    @Override
    public boolean isFallout() {
        return falloutId != null && falloutId > 0;
    }

    @Override
    public Object getValue() {
        return value;
    }

    /**
     * Null is always accepted and clears the value; a non-null value needs the view node to be of
     * VALUE type, otherwise a RuntimeException naming the mnemonic path is thrown, so
     * getViewNode() must not be null when a value is set.
     */
    public void setValue(final Object value) {
        if (value == null) {
            this.value = value;
        } else if (getViewNode().isNodeType(MasterOrderTemplateNode.Type.VALUE)) {
            this.value = value;
        } else {
            throw new RuntimeException("Error - attempt to set value " + value + " for non value view node " + getViewNode().getMnemonicPath());
        }
    }

    public void setFallout(Long falloutId) {
        this.falloutId = falloutId;
    }

    @Override
    public Long getFallout() {
        return falloutId;
    }

    public void setReferencedNodeInfo(VisitorNodeInfo referencedNodeInfo) {
        this.referencedNodeInfo = referencedNodeInfo;
    }

    @Override
    public VisitorNodeInfo getReferencedNodeInfo() {
        return referencedNodeInfo;
    }

    @Override
    public void setAcquireWriteLock(final boolean acquireWriteLock) {
        this.acquireWriteLock = acquireWriteLock;
    }

    @Override
    public boolean getAcquireWriteLock() {
        return this.acquireWriteLock;
    }

    @Override
    public Object getUserData() {
        return userData;
    }

    @Override
    public boolean isSetUserData() {
        return userData != null;
    }

    /**
     * Returns the previous data so callers can restore it; passing null clears the slot and makes
     * isSetUserData false.
     */
    @Override
    public Object setUserData(Object userData) {
        Object oldUserData = this.userData;
        this.userData = userData;
        return oldUserData;
    }

    @Override
    public ViewNode getViewNode() {
        return this.viewNode;
    }

    public void setViewNode(ViewNode viewNode) {
        this.viewNode = viewNode;
    }

    /**
     * clone is not overridden here, so Object.clone yields an instance of the runtime class whose
     * fields share references with the original.
     */
    @Override
    public VisitorNode copy() {
        try {
            return (VisitorNodeInfo) clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public void setReferencedViewNode(ViewNode viewNode) {
        this.referencedViewNode = viewNode;
    }

    @Override
    public ViewNode getReferencedViewNode() {
        return this.referencedViewNode;
    }
}
