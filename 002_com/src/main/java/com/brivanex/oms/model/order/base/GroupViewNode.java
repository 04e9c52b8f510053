/*
 * Container view node whose only code is a constructor that passes the order template node, view
 * template, order type id and order source id unchanged to AbstractContainerViewNode.
 */
package com.brivanex.oms.model.order.base;

import com.brivanex.oms.model.datadictionary.OrderTemplateNode;

import oracle.communications.ordermanagement.model.order.ViewTemplate;

@SuppressWarnings("serial")
public class GroupViewNode extends AbstractContainerViewNode {
    
    /**
     * A fixed serial version lets serialized instances still load after compatible class changes.
     */
    private static final long serialVersionUID = -1703294712256996604L;

    public GroupViewNode(OrderTemplateNode orderTemplateNode,
                         ViewTemplate viewTemplate,
                         long orderTypeId,
                         long orderSourceId ) {
        super( orderTemplateNode, viewTemplate, orderTypeId, orderSourceId );
    }

}
