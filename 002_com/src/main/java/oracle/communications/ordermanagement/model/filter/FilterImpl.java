/*
 * Pairs a required filter type with an operation and a settable prompt-for-value flag, and
 * combines all three in toString and hashCode.
 */
package oracle.communications.ordermanagement.model.filter;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class FilterImpl implements Filter {

	private static final long serialVersionUID = -5502607937933467115L;
	
	private final Operation operation;
	private final FilterType filterType;
	private boolean pfvFilter = false;
	
	public FilterImpl(FilterType filterType, Operation operation) {
		// Validate.notNull throws NullPointerException with this message for a null type; a null
		// operation is accepted.
		Validate.notNull(filterType, "Filter type is null.");
		this.operation = operation;
		this.filterType = filterType;
	}

	@Override
	public Operation getOperation() {
		return this.operation;
	}

	@Override
	public FilterType getFilterType() {
		return this.filterType;
	}

	@Override
	public void setPfvFilter(boolean pfvFilter) {
		this.pfvFilter = pfvFilter;
	}
	
	@Override
	public boolean getPfvFilter() {
		return this.pfvFilter;
	}
	
	

	@Override
	public String toString() {
		return "Filter: type " + this.getFilterType() + ", operation " + this.getOperation() 
			+ (this.getPfvFilter()?", prompt_for_value":"");
	}

	@Override
	public int hashCode() {
		// pfvFilter is part of the hash, so calling setPfvFilter on an instance held in a
		// hash-based collection changes its hash.
		return new HashCodeBuilder().
				append(this.filterType).
				append(this.operation).
				append(this.pfvFilter).toHashCode();
	}

}
