/*
 * Adapts an iterator of visitor nodes into XPath wrapper elements that all share one parent: each
 * next() wraps a node under that parent, names it with its view node's mnemonic, and reuses the
 * parent's visitor, so every wrapper sits one level below the parent. Removal is not supported.
 */
package com.brivanex.oms.handler.order.visitor.base.xpath;

import com.brivanex.oms.handler.order.visitor.VisitorNode;

import java.util.Iterator;

public class OrderElementXPathIterator implements Iterator<OrderElementXPath> {

    private final OrderElementXPath parent;
    private final Iterator<VisitorNode> iterator;

    public OrderElementXPathIterator(OrderElementXPath parent, Iterator<VisitorNode> iterator) {
        this.parent = parent;
        this.iterator = iterator;
    }

    @Override
	public boolean hasNext() {
        return iterator.hasNext();
    }
    
    @Override
	public OrderElementXPath next() {
        VisitorNode nextVisitor = iterator.next();
        
        return new OrderElementXPath(parent, nextVisitor.getViewNode()
                .getMnemonic(), parent.getXPathVisitor(), nextVisitor);
    }
    
    @Override
	public void remove() {
        throw new UnsupportedOperationException();
    }
}
