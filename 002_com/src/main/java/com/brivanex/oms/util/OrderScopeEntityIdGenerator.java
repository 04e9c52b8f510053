package com.brivanex.oms.util;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Order Scope id generator based on <code>AbstractConcurrentCounterMap</code>.
 * Counters are seeded with the current time.
 */
public class OrderScopeEntityIdGenerator extends AbstractConcurrentCounterMap<Long, Long> {

    /**
     * Holds one shared instance; compareAndSet means only the first instance created becomes the
     * shared one.
     */
    private static AtomicReference<OrderScopeEntityIdGenerator> nodeIndexGeneratorSingleton = new AtomicReference<OrderScopeEntityIdGenerator>();

    private static final int HASH_SIZE = 100000;

    private static final float LOAD_FACTOR = 10f;

    private static final int CONCURRENY_LEVEL = 100;

    private static final Log LOG = LogFactory.getLog(OrderScopeEntityIdGenerator.class);

    /**
     * provides the max persisted entry
     */
    private PersistedNodeIndexProvider persistedNodeIndexProvider;

    /**
     * Returns the shared instance, creating it on first use.
     * 
     * @return Singleton instance; the atomic reference guarantees memory visibility without
     *         synchronization
     */
    public static OrderScopeEntityIdGenerator getNodeIndexGeneratorInstance(PersistedNodeIndexProvider persistedNodeIndexProvider) {
        // Two threads may both build an instance; the CAS keeps one and drops the other, along
        // with its provider argument.
        if (nodeIndexGeneratorSingleton.get() == null) {
            OrderScopeEntityIdGenerator nodeIndexGeneratorSingletonInstance = new OrderScopeEntityIdGenerator(persistedNodeIndexProvider);
            nodeIndexGeneratorSingleton.compareAndSet(null, nodeIndexGeneratorSingletonInstance);
        }
        return nodeIndexGeneratorSingleton.get();
    }

    /**
     * Builds an instance without a persisted index provider, so getMaxPersistedIndex uses the
     * superclass result.
     */
    public OrderScopeEntityIdGenerator() {
        super(HASH_SIZE, LOAD_FACTOR, CONCURRENY_LEVEL);
    }

    private OrderScopeEntityIdGenerator(PersistedNodeIndexProvider persistedNodeIndexProvider) {
        super(HASH_SIZE, LOAD_FACTOR, CONCURRENY_LEVEL);
        this.persistedNodeIndexProvider = persistedNodeIndexProvider;
    }
    
    /**
     * Returns the next id of the counter for <code>orderId</code>.
     */
    public long getNextId(Long orderId) {
        return incrementAndGet(orderId);
    }

    /*
     * We base the entityId values on current System time.
     * (non-Javadoc)
     * @see com.brivanex.oms.util.AbstractCounterMap#getValueSeed(java.lang.Object)
     */
    @Override
    protected final long getValueSeed(Long key) {
        // Each new counter is seeded with the current time in milliseconds.
        return System.currentTimeMillis();
    }

    @Override
    protected final Long getHashedKey(Long key) {
        // Keys are reduced modulo 100000, so order ids 5 and 100005 share a hash slot.
        return key % HASH_SIZE;
    }

    /**
     * Raises the counter of the order to at least the seed value and beyond the highest persisted index.
     * 
     * @param orderId
     * @param seedValue
     */
    public void setNodeIndexGeneratorSeedValue(Long orderId, Long seedValue) {
        long maxPersistedNodeIndex = this.getMaxPersistedIndex(orderId);
        // Target is max(seed, persisted+1); for example seed 50, persisted 70, current 60 gives
        // delta 11, raising the counter to 71. It never lowers the counter.
        long delta = Math.max(seedValue.longValue(), maxPersistedNodeIndex + 1) - get(orderId);
        if (delta > 0) {
            addAndGet(orderId, delta);
        }
    }

    /**
     * Removes the counter of <code>orderId</code>.
     * 
     * @param orderId Long
     */
    public void removeOrder(Long orderId) {
        AtomicLong counter = remove(orderId);
        
        // If no counter existed, the log shows null.
        LOG.info("Removed current counter [ " + counter + "] of order id " + orderId);
    }

    /**
     * Allow to know if <code>orderId</code> have a counter associated to it.
     * 
     * @param orderId Long
     * @return boolean
     */
    public boolean exists(Long orderId) {
        LOG.info("Check if counter exists for order [ " + orderId + "]");
        return super.existsCounter(orderId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.brivanex.oms.util.AbstractCounterMap#getMaxPersistedIndex(java.lang.Object)
     */
    @Override
    public long getMaxPersistedIndex(Long key) {
        // Uses the provider when set; otherwise the superclass value.
        return (this.persistedNodeIndexProvider != null) ? this.persistedNodeIndexProvider.getHighestPersistedNodeIndex(key) : super
                .getMaxPersistedIndex(key);
    }
}
