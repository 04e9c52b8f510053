/*
 * Per-node state passed to visitor callbacks: order id, node index, fallout id, a write-lock
 * request, a user-data slot and the view node, with copy() for duplicates.
 */
package com.brivanex.oms.handler.order.visitor;

import oracle.communications.ordermanagement.model.order.ViewNode;

public interface VisitorNode extends Cloneable {

    long getOrderID();

    void setNodeIndex(Long nodeIndex);

    Long getNodeIndex();

    Long getFallout();

    boolean isFallout();

    void setAcquireWriteLock(boolean acquireWriteLock);

    boolean getAcquireWriteLock();

    Object setUserData(Object userData);

    Object getUserData();

    boolean isSetUserData();

    ViewNode getViewNode();

    public VisitorNode copy();
}
