package com.brivanex.oms.handler.order.visitor.base.xpath;

import com.brivanex.oms.handler.order.visitor.VisitorNode;

/**
 * Wrapper around value node to use it as XPath context node
 */
public class OrderElementXPath {
    private final OrderElementXPath parent;
    private final String name;
    private final VisitorNode visitorNode;
    private final OrderDocumentXPathVisitor xpathVisitor;
    /**
     * Depth from the root wrapper: the root is 0 and each child is its parent's level plus one.
     */
    private final int level;

    /**
     * @param parent
     * @param name
     * @param xpathVisitor
     * @param visitorNode
     */
    public OrderElementXPath(OrderElementXPath parent, String name, OrderDocumentXPathVisitor xpathVisitor,
                          VisitorNode visitorNode) {
        this.parent = parent;
        this.name = name;
        this.xpathVisitor = xpathVisitor;
        this.visitorNode = visitorNode;
        if(this.parent == null) {
            this.level = 0;
        } else {
            this.level = parent.getLevel() + 1;
        }
    }


    /**
     * @return the parent
     */
    public OrderElementXPath getParent() {
        return parent;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the node
     */
    public VisitorNode getVisitorNode() {
        return visitorNode;
    }


    /**
     * @return the xpathVisitor
     */
    public OrderDocumentXPathVisitor getXPathVisitor() {
        return xpathVisitor;
    }


    /**
     * @return the level
     */
    public int getLevel() {
        return level;
    }
}
