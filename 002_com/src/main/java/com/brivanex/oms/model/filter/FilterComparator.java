package com.brivanex.oms.model.filter;

import com.brivanex.oms.model.datadictionary.FixedHeader;

import java.util.Comparator;

import oracle.communications.ordermanagement.datadictionary.FlexibleHeader;
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.model.filter.CompareOperation;
import oracle.communications.ordermanagement.model.filter.Filter;
import oracle.communications.ordermanagement.model.filter.Operation;

/**
 * FilterComparator is an implementation of Comparator class.
 * This class implements logic to perform for comparing two
 * given Filter objects.
 * 
 */
public class FilterComparator implements Comparator<Filter> {
	
	private static final int GT = 1;
	private static final int EQ = 0;
	private static final int LT = -1;
	
	/**
	 * This method is implementation of Comparator logic 
	 * to compare Filter objects for relative order.
	 * 
	 */
	public int compare(Filter filter1, Filter filter2) {
		
		Header hdr1 = filter1.getFilterType().getHeader();
		Header hdr2 = filter2.getFilterType().getHeader();
		
		// Fixed-header filters sort before flexible-header filters; two fixed headers, or headers
		// of any other kind, compare equal.
		if (hdr1 instanceof FixedHeader && hdr2 instanceof FlexibleHeader) {			
			return LT; //-1;	
		}
		
		//If filter1 and filter2 are on flexible headers then normalize by comparing
		//for more restrictive operation among filter1 and filter2
		if (hdr1 instanceof FlexibleHeader && hdr2 instanceof FlexibleHeader) {
			return compareFlexHeaderFilters(filter1, filter2);
		}
		
		if (hdr1 instanceof FlexibleHeader && hdr2 instanceof FixedHeader) {			
			return GT; //1;
		}
		
		return EQ; //0;
		
	}
	
	/* Compare Filter objects with flexible headers for more restrictive criteria
	 * Note: This method should be called for filters on flexible headers only; comparisons
	 * without WildCards are placed before comparisons with WildCards
	 */
	private int compareFlexHeaderFilters(Filter filter1, Filter filter2) {
		
		Operation op1 = filter1.getOperation();
		Operation op2 = filter2.getOperation();
		
		// A non-wildcard compare sorts before a non-compare operation, and a wildcard compare
		// sorts after it.
		if (op1 instanceof CompareOperation && !(op2 instanceof CompareOperation)) {
			if (isNotWildCardComparison((CompareOperation) op1)) {
				return LT; //-1;
			} else {
				return GT; //1;
			}
		}
		
		if (op1 instanceof CompareOperation && 
				op2 instanceof CompareOperation) {
			
			boolean isOp1NotWildCard = isNotWildCardComparison((CompareOperation) op1);
			boolean isOp2NotWildCard = isNotWildCardComparison((CompareOperation) op2);
			if (isOp1NotWildCard && !isOp2NotWildCard) {
				return LT; //-1;
			}
			// Two compares of the same wildcard kind are equal, as are two non-compare operations.
			if (isOp1NotWildCard && isOp2NotWildCard) {
				return EQ; //0;
			}
			if (!isOp1NotWildCard && isOp2NotWildCard) {
				return GT; //1;			
			}
		} else if (!(op1 instanceof CompareOperation) && op2 instanceof CompareOperation) {
			// The mirror of the first case, so that swapping the arguments reverses the sign.
			if (isNotWildCardComparison((CompareOperation) op2)) {
				return GT; //1;
			} else {
				return LT; //-1;
			}
		}
		
		return EQ;
	}
	
	/* Tests if given Compare Operation donot contain OMS WildCards
	 * 
	 */
	
	private boolean isNotWildCardComparison(CompareOperation compareOperation) {
		
		// Wildcards are detected through FilterUtil on the operand's string value.
		String value = compareOperation.getValue().getValue();
		if (!FilterUtil.containsOMSWilcard(value)) {
			return true;
		}
		return false;
	}
}
