package com.brivanex.oms.model.order;

import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;

import oracle.communications.ordermanagement.model.datadictionary.complextype.viewnode.AnchorViewNode;

/**
 * Order-level view template giving the order type, source and view nodes.
 */
public interface OrderViewTemplate extends ViewTemplate {

    OrderType getOrderType();

    OrderSource getOrderSource();

    ViewNode getRootViewNode();

    /**
     * Get a ViewNode that is based on the passed MasterOrderTemplateNode.
     */
    public ViewNode getViewNode(long nodeTemplateNodeID, String nodeTemplateNodeMnemonic);

    OrderTypeNSource getOrderTypeNSource();

    /**
     * Find a ViewNode descendant given a MnemonicPath.
     */
    ViewNode findDescendant(MnemonicPath mnemonicPath);

    /**
     * Looks up an anchor node under the given parent by anchor mnemonic and node pointer.
     */
    AnchorViewNode getAnchorViewNode(ViewNode parentViewNode, String anchorMnemonic, String anchorNodePointer);
}
