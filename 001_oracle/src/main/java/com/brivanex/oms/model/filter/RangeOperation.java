/*
 * Holds the lower and upper bound of a range filter operation as operands. The constructors refuse
 * any bound that carries an OMS wildcard, and containsWildcard lets callers check both bound
 * strings again later.
 */
package com.brivanex.oms.model.filter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import oracle.communications.ordermanagement.model.filter.Operand;
import oracle.communications.ordermanagement.model.filter.OperandImpl;

public class RangeOperation implements Operation {

	private static final long serialVersionUID = 1947041829767549728L;
	private static final Log log = LogFactory.getLog(RangeOperation.class);

	private final Operand lowerBound;
	private final Operand upperBound;

	public RangeOperation(String lowerBound, String upperBound) throws FilterCreationException {
		this(new OperandImpl(lowerBound), new OperandImpl(upperBound));
	}

	/**
	 * The lower bound is checked and assigned before the upper one, so a wildcard in both bounds
	 * is reported only for the lower; either failure throws and no instance results.
	 */
	public RangeOperation(Operand lowerBound, Operand upperBound) throws FilterCreationException {
		if (lowerBound.hasOMSWildcard()) {
			log.error(lowerBound.getValue()
				+ " invalid. Wildcards are not permitted for operation \"rangeLowerBound\" for header \"noHeader\"");
			throw new FilterCreationException("wildcards not permitted in range filters : " + lowerBound);
		}
		this.lowerBound = lowerBound;

		if (upperBound.hasOMSWildcard()) {
			log.error(upperBound.getValue()
				+ " invalid. Wildcards are not permitted for operation \"rangeUpperBound\" for header \"noHeader\"");
			throw new FilterCreationException("wildcards not permitted in range filters : " + upperBound);
		}
		this.upperBound = upperBound;
	}

	public Operand getLowerBound() {
		return lowerBound;
	}

	public Operand getUpperBound() {
		return upperBound;
	}

	/**
	 * Both bounds are dereferenced in the constructor, so a built instance has both set; these
	 * checks guard the reads in containsWildcard.
	 */
	public boolean isLowerBoundSet() {
		return lowerBound != null;
	}

	public boolean isUpperBoundSet() {
		return upperBound != null;
	}

	/**
	 * Returns true when either bound's string holds an OMS wildcard according to FilterUtil; a
	 * wildcard lower bound with a plain upper bound gives true.
	 */
	public boolean containsWildcard() {

		boolean containsWildcard = false;
		boolean lowerContainsWilcard = false;
		boolean upperContainsWilcard = false;

		if (this.isLowerBoundSet()) {
			lowerContainsWilcard = FilterUtil.containsOMSWilcard(lowerBound.getValue());
		}

		if (this.isUpperBoundSet()) {
			upperContainsWilcard = FilterUtil.containsOMSWilcard(upperBound.getValue());
		}

		if (lowerContainsWilcard || upperContainsWilcard) {
			containsWildcard = true;
		}

		return containsWildcard;
	}

	/**
	 * Prints both bounds through the operands' own toString, separated by one space.
	 */
	public String toString() {
		return "Range Operation: " + getLowerBound() + " " + getUpperBound();
	}

}
