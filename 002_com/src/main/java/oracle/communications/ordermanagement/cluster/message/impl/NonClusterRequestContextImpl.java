/*
 * Request context for a message not tied to any order: it is not clusterable, reports order id 0,
 * has no orders requiring ownership, no objects by name and no configured unit of order, so it
 * carries just the raw JMS message.
 */
package oracle.communications.ordermanagement.cluster.message.impl;

import java.util.Collections;
import java.util.List;

import javax.jms.Message;

import oracle.communications.ordermanagement.cluster.message.ClusterRequestContext;

public final class NonClusterRequestContextImpl implements ClusterRequestContext {

    private static final long serialVersionUID = -7582196630684677122L;

    private final Message rawMessage;

    public NonClusterRequestContextImpl(final Message rawMessage) {
        this.rawMessage = rawMessage;
    }

    @Override
    public long getOrderId() {
        return 0;
    }

    @Override
    public Object getObject(String osmObjectName) {
        return null;
    }

    @Override
    public Message getMessage() {
        return rawMessage;
    }

    @Override
    public boolean isClusterable() {
        return false;
    }

    @Override
    public List<Long> getOrdersRequireOwnership() {
        // Immutable empty list, so callers cannot add ownership entries.
        return Collections.emptyList();
    }

    @Override
    public String getUnitOfOrderNameAsConfigured() {
        return null;
    }
}
