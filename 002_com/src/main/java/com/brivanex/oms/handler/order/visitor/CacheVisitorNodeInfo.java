/*
 * Extends the visitor node record with where the node lives in a JBoss TreeCache: the cache
 * itself, the order's Fqn, a data perspective and an access type, all fixed at construction. The
 * node's own Fqn and cache Node stay mutable, so a walker can point one info object at another
 * cache node while keeping the order-level context.
 */
package com.brivanex.oms.handler.order.visitor;

import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.model.order.DataPerspective;

import oracle.communications.ordermanagement.model.order.ViewNode;

import org.jboss.cache.Fqn;
import org.jboss.cache.Node;
import org.jboss.cache.TreeCache;

public class CacheVisitorNodeInfo extends VisitorNodeInfo {

    private final Fqn orderFqn;

    private final TreeCache cache;

    private final DataPerspective dataPerspective;

    private final OrderCacheManager.AccessType accessType;

    /**
     * Mutable together with node so the pair can be repointed; setNodeFqn and setNode are separate
     * calls and nothing here keeps them in step.
     */
    private Fqn nodeFqn;

    private Node node;

    public CacheVisitorNodeInfo(long orderID, ViewNode viewNode, final Fqn orderFqn, final TreeCache cache, final DataPerspective dataPerspective,
            final OrderCacheManager.AccessType accessType, final Fqn nodeFqn, final Node node) {
        super(orderID, viewNode);
        this.orderFqn = orderFqn;
        this.cache = cache;
        this.dataPerspective = dataPerspective;
        this.accessType = accessType;
        this.nodeFqn = nodeFqn;
        this.node = node;
    }

    public Fqn getOrderFqn() {
        return orderFqn;
    }

    public TreeCache getCache() {
        return cache;
    }

    public DataPerspective getDataPerspective() {
        return dataPerspective;
    }

    public OrderCacheManager.AccessType getAccessType() {
        return accessType;
    }

    public void setNodeFqn(final Fqn nodeFqn) {
        this.nodeFqn = nodeFqn;
    }

    public Fqn getNodeFqn() {
        return nodeFqn;
    }

    public void setNode(final Node node) {
        this.node = node;
    }

    public Node getNode() {
        return node;
    }
}
