/*
 * Serializable record of one cluster member holding its server name, configured weight and highest
 * order id per generator key, or else the error that stopped these being gathered. Weights outside
 * 1..100 are replaced by 100 at construction. relativeWeight starts equal to weight and is
 * overwritten by updateRelativeWeights, which scales all members' weights down together through
 * ClusterUtils. Error records carry an empty name, zero weights and an empty map.
 */
package com.brivanex.oms.handler.cluster;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.order.OrderIdGeneratorKey;

import org.apache.commons.lang3.Range;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ClusterMemberInfo implements Serializable {
	private static final long serialVersionUID = -3479963103914317096L;
	
	private static final Range<Integer> VALID_WEIGHT_RANGE = Range.between(1, 100);
	
	private static final Log LOG = LogFactory.getLog(ClusterMemberInfo.class);
	
	private final String serverName;
	private final int weight;
	private final Map<OrderIdGeneratorKey, Long> maxOrderIds;
	private final Throwable error;
	
	/**
	 * Only mutable field; after construction only setRelativeWeight changes it, and that keeps it
	 * within 1..100.
	 */
	private int relativeWeight;
	
	protected ClusterMemberInfo(final String serverName, final int weight, final Map<OrderIdGeneratorKey, Long> maxOrderIdsByRealmId) {
		this.error = null;
		this.serverName = serverName;
		
		this.maxOrderIds = maxOrderIdsByRealmId;
		
		if ( ClusterMemberInfo.isValidWeight(weight) ) {
			this.weight = weight;
		} else {
			// For example, a configured weight of 0 or 150 is logged and stored as 100.
			LOG.warn("The cluster weight " + weight + " of server " + serverName + " is invalid. The weight will be reset to " + VALID_WEIGHT_RANGE.getMaximum());
			this.weight = VALID_WEIGHT_RANGE.getMaximum();
		}
		this.relativeWeight = this.weight;
	}
	
	/**
	 * Records built this way report hasError() as true, and setRelativeWeight on them throws
	 * IllegalStateException.
	 */
	protected ClusterMemberInfo(final Throwable t) {
		this.error = t;
		this.serverName = "";
		this.weight  = 0;
		this.relativeWeight = 0;
		final Map<OrderIdGeneratorKey, Long> maxOrderIds = new HashMap<OrderIdGeneratorKey, Long>(0);
		this.maxOrderIds = maxOrderIds;
	}
	
	public boolean hasError() {
		return this.error != null;
	}
	
	public String getErrorMessage() {
		// Call only when hasError() is true; the error field is null otherwise.
		return this.error.getMessage();
	}
	
	public String getServerName() {
		return this.serverName;
	}
	
	public int getWeight() {
		return this.weight;
	}
	
	public Map<OrderIdGeneratorKey, Long> getMaxOrderIds() {
	    return this.maxOrderIds;
	}
	
	public int getRelativeWeight() {
		return this.relativeWeight;
	}
	
	public void setRelativeWeight(final int weight) {
		
		if ( this.hasError() ) {
			throw new IllegalStateException();
		}
		
		if ( !ClusterMemberInfo.isValidWeight(weight) ) {
			throw new IllegalArgumentException("Invalid weight: " + weight);
		}
		this.relativeWeight = weight;
	}
	
	public static boolean isValidWeight(final int weight) {
		return VALID_WEIGHT_RANGE.contains(weight);
	}
	
	/**
	 * Error members contribute 0 so the relative list stays index-aligned with the collection,
	 * which must iterate in the same order both times. For example, weights 20, 30 and an error
	 * give [20, 30, 0], gcd 10, and relative weights [2, 3, 0]; the error member is skipped.
	 */
	public static void updateRelativeWeights(final Collection<ClusterMemberInfo> members) {
		final List<Integer> weights = new ArrayList<Integer>(members.size());
		for ( final ClusterMemberInfo member: members) {
			weights.add(!member.hasError() ? member.getWeight() : 0);
		}
		
		final List<Integer> relativeWeights = ClusterUtils.getRelativeWeights(weights);
		
		int i = 0;
		for ( final ClusterMemberInfo member: members) {
			if (!member.hasError()) {
				member.setRelativeWeight(relativeWeights.get(i));
			}
			i++;
		}
		
	}
	
	/**
	 * Keeps the highest id seen per generator key across members; for example, {k:10} and {k:25}
	 * merge to {k:25}. Error members add nothing, since their map is empty.
	 */
	public static Map<OrderIdGeneratorKey, Long> getMaxOrderIds(final Collection<ClusterMemberInfo> members) {
	    final Map<OrderIdGeneratorKey, Long> ret = new HashMap<OrderIdGeneratorKey, Long>();
	    for ( final ClusterMemberInfo member: members) {
	        final Map<OrderIdGeneratorKey, Long> memberMaxOrderIds = member.getMaxOrderIds();
	        for ( final OrderIdGeneratorKey generatorKey: memberMaxOrderIds.keySet() ){
	            final Long orderId = memberMaxOrderIds.get(generatorKey);
	            final Long maxOrderId = ret.get(generatorKey);
	            if ( maxOrderId ==  null || maxOrderId.longValue() < orderId.longValue() ) {
	                ret.put(generatorKey, orderId);
	            }
	        }
	    }
	    return ret;
	}
	
}
