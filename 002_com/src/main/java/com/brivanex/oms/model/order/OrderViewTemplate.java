/*
 * This interface extends ViewTemplate with the order type and source, the root view node, and
 * lookups of view nodes by ID and mnemonic or by mnemonic path. It also resolves anchor view nodes
 * from a reference path.
 */
package com.brivanex.oms.model.order;

import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;

import oracle.communications.ordermanagement.model.datadictionary.complextype.viewnode.AnchorViewNode;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;

public interface OrderViewTemplate extends ViewTemplate {

	public OrderType getOrderType();

	public OrderSource getOrderSource();	
    
	public ViewNode getRootViewNode();
	
    public ViewNode getViewNode(final long nodeID, String mnemonic);
    
    public OrderTypeNSource getOrderTypeNSource();

    public ViewNode findDescendant(MnemonicPath path);
   
    public AnchorViewNode getAnchorViewNode(ViewNode viewNode, String refPathStt, String mnemonic);
}
