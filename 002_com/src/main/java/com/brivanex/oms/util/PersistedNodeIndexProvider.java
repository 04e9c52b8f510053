package com.brivanex.oms.util;

/**
 * Supplies the highest stored node index of an order.
 */
public interface PersistedNodeIndexProvider {

    /**
     * Get maximum persisted index for the order.
     * @param orderId
     * @return max persisted index
     */
    Long getHighestPersistedNodeIndex(long orderId);
}
