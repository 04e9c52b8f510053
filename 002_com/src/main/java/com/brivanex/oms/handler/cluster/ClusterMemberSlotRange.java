package com.brivanex.oms.handler.cluster;

/**
 * Slot range assigned to one member out of totalClusterSlots in the cluster.
 */
public class ClusterMemberSlotRange {
	
	/**
	 * The class does not implement Serializable, so this field has no effect.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * An instance to use when there is only one cluster member
	 */
	public static final ClusterMemberSlotRange SINGLE_SLOT = new ClusterMemberSlotRange(0, 0, 1);
	
	private final int minimumSlot;
	private final int maximumSlot;
	private final int totalClusterSlots;
	
	/**
	 * Allocates a ClusterMemberSlotRange
	 * @param minimumSlot the lowest possible slot for the cluster member
	 * @param maximumSlot the highest possible slot for the cluster member
	 * @param totalClusterSlots the total number of slots for the cluster 
	 */
	public ClusterMemberSlotRange(final int minimumSlot, final int maximumSlot, final int totalClusterSlots) {
		
		// These checks run only when assertions are enabled; otherwise any values are accepted.
		assert ( minimumSlot > -1 );
		assert ( maximumSlot > -1 );
		assert ( totalClusterSlots > 0 );
		
		this.minimumSlot = minimumSlot;
		this.maximumSlot = maximumSlot;
		this.totalClusterSlots = totalClusterSlots;
	}
	/**
	 * returns the lowest possible slot for the cluster member
	 * @return the lowest possible slot for the cluster member
	 */
	public int getMinimumSlot() {
		return this.minimumSlot;
	}
	/**
	 * returns the highest possible slot for the cluster member
	 * @return the highest possible slot for the cluster member
	 */
	public int getMaximumSlot() {
		return this.maximumSlot;
	}
	/**
	 * returns the total number of slots in the cluster
	 * @return the total number of slots in the cluster
	 */
	public int getTotalClusterSlots() {
		return this.totalClusterSlots;
	}
	
}
