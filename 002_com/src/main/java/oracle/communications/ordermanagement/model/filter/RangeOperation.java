/*
 * Stores the lower and upper operands of a range filter and rejects either one when it reports an
 * OMS wildcard. The bounds are checked in order, lower first, and each failure is logged before
 * FilterCreationException is thrown. Once built, the bounds cannot change.
 */
package oracle.communications.ordermanagement.model.filter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds a lower and an upper bound for the filter type this operation is used on.
 */
public class RangeOperation implements Operation {

	private static final long serialVersionUID = 1947041829767549728L;

	private static final Log log = LogFactory.getLog(RangeOperation.class);

	private final Operand lowerBound;
	private final Operand upperBound;

	public RangeOperation(String lowerBound, String upperBound) throws FilterCreationException {
		this(new OperandImpl(lowerBound), new OperandImpl(upperBound));
	}

	public RangeOperation(Operand lowerBound, Operand upperBound) throws FilterCreationException {

		// A null bound fails here with NullPointerException before any wildcard test.
		if (lowerBound.hasOMSWildcard()) {
			log.error(lowerBound.getValue()
					+ " invalid. Wildcards are not permitted for operation \"rangeLowerBound\" for header \""
					+ "noHeader"
					+ "\"");
			throw new FilterCreationException("wildcards not permitted in range filters : " + lowerBound);
		}
		this.lowerBound = lowerBound;

		// Reached only when the lower bound passed, so when both bounds hold wildcards the
		// exception names the lower one.
		if (upperBound.hasOMSWildcard()) {
			log.error(upperBound.getValue()
					+ " invalid. Wildcards are not permitted for operation \"rangeUpperBound\" for header \""
					+ "noHeader"
					+ "\"");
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

	public boolean isLowerBoundSet() {
		return lowerBound != null;
	}

	public boolean isUpperBoundSet() {
		return upperBound != null;
	}

	/**
	 * Tests each set bound's text against FilterUtil's wildcard characters and treats an unset
	 * bound as wildcard-free; for bounds "1*" and "9" the lower match makes the result true.
	 */
	public boolean containsWildcard() {
		boolean containsWildcard = false;

		boolean lowerContainsWilcard = false;
		boolean upperContainsWilcard = false;
		if (isLowerBoundSet()) {
			lowerContainsWilcard = FilterUtil.containsOMSWilcard(lowerBound.getValue());
		}

		if (isUpperBoundSet()) {
			upperContainsWilcard = FilterUtil.containsOMSWilcard(upperBound.getValue());
		}

		if (lowerContainsWilcard || upperContainsWilcard) {
			containsWildcard = true;
		}

		return containsWildcard;
	}

	@Override
	public String toString() {
		return "Range Operation: " + getLowerBound() + " " + getUpperBound();
	}



}
