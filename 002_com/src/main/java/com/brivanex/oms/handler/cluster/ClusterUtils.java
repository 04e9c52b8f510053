package com.brivanex.oms.handler.cluster;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class ClusterUtils {

	public static int getClusterMemberSlot(final Long orderId, final int totalClusterSlots) {
		return ClusterUtils.getClusterMemberIndex(orderId.longValue(), totalClusterSlots);
	}

	public static int getClusterMemberIndex(final long orderId, final int totalClusterSlots) {
		// Negative order ids give a negative index; e.g. 7 with 3 slots gives 1.
		return (int)(orderId % totalClusterSlots);
	}

	/**
	 * Rounds each positive weight to the nearest multiple, halves rounding up, but never down to
	 * zero; e.g. 12 by 5 gives 10, 13 gives 15 and 2 gives 5. Zero and negative weights pass
	 * through unchanged.
	 */
	public static List<Integer> roundWeights(final List<Integer> weights, final int multipleOf) {

		final List<Integer> rounded = new ArrayList<Integer>(weights.size());
		for ( int weight: weights ) {
			if ( weight > 0 && multipleOf > 1 ) {
				final int remainder = weight % multipleOf;
				if ( remainder > 0 ) {
					weight = weight/multipleOf * multipleOf;
					if ( remainder >= (multipleOf/2f) || weight == 0 ){
						weight += multipleOf;
					}
				}
			}
			rounded.add(weight);
		}
		return rounded;
	}
	
	public static List<Integer> getRelativeWeights(final List<Integer> weights) {
		
		final int gcd = ClusterUtils.gcd(weights);

		// Divides by the common divisor; e.g. 20, 40 and 60 give 1, 2 and 3.
		if ( gcd > 1 ) {
			final List<Integer> relativeWeights = new ArrayList<Integer>(weights.size());
			for ( final int weight: weights ) {
				relativeWeights.add(weight/gcd);
			}
			return relativeWeights;
		} else {
			// With a gcd of 1, weights are rounded to multiples of 5 and retried; positive
			// rounded weights then share a factor of at least 5. A gcd of 0 means all weights are
			// zero, and they are returned as they are.
			return gcd == 0 ? weights : getRelativeWeights(roundWeights(weights, 5));
		}

	}
	
	private static int gcd(final List<Integer> values) {
		assert values != null;
		
		// Starting from zero works because gcd(0, x) is x; an empty list returns 0.
		BigInteger gcd = BigInteger.ZERO;
		for (final int value: values) {
			gcd = gcd.gcd(BigInteger.valueOf(value));
		}

		return gcd.intValue();
	}
}
