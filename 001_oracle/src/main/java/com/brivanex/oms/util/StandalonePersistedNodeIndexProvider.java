package com.brivanex.oms.util;

/**
 * An implementation of the <code>PersistedNodeIndexProvider</code> interface 
 * meant to be used in a standalone environment. It always reports zero as the
 * highest persisted node index.
 */
public class StandalonePersistedNodeIndexProvider implements PersistedNodeIndexProvider {

    /**
     * Eagerly created singleton. The class holds no state, so one shared instance serves every
     * order.
     */
    private static PersistedNodeIndexProvider instance = new StandalonePersistedNodeIndexProvider();
    
    public Long getHighestPersistedNodeIndex(long orderID) {
        // Zero for every order ID, as if no node had been persisted yet.
        return new Long(0);
    }
    
    public static PersistedNodeIndexProvider getInstance() {
        return instance;
    }
}
