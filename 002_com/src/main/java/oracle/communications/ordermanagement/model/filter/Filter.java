package oracle.communications.ordermanagement.model.filter;

import java.io.Serializable;

/**
 * A filter includes a type which determines how to parse/format the "value" of the filter along with the
 * operation to apply.
 */
public interface Filter extends Serializable {

	/**
	 * Gets the operation.
	 */
	Operation getOperation();

	/**
	 * Gets the filter type.  
	 */
	FilterType getFilterType();

	/**
	 * Whether this is a prompt-for-value filter.
	 */
	public boolean getPfvFilter();
	/**
	 * Mutable even though type and operation are fixed at construction.
	 */
	public void setPfvFilter(boolean pfvFilter);

}
