package oracle.communications.ordermanagement.model.filter;

import com.brivanex.oms.model.filter.Operand;
import com.brivanex.oms.model.filter.Operation;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>An operation that relies on a set of operands.</p>
 * 
 * <p>This class does not allow any operands which contain OMS wildcards.</p>
 */
public class SetOperation implements Operation {
	private static final long serialVersionUID = -6269661054114094569L;
	private final Set<Operand> operands;
	
	/**
	 * Creates a set operation based on the given operands.
	 * 
	 * @param operands = Operands of the set. Can be null or empty.
	 * 
	 * @throws IllegalArgumentException if any operand is null, blank or contains an OMS wildcard.
	 */
	public SetOperation(Set<Operand> operands) {
		// Null and empty inputs skip validation entirely, so an empty operation is always
		// accepted.
		if (!CollectionUtils.isNotEmpty(operands)) {
			// Null and empty sets are both stored as an empty set.
			this.operands = Collections.emptySet();
		} else {
			// The caller's set is wrapped rather than copied, so later changes to it show through
			// this view after validation has run.
			this.operands = Collections.unmodifiableSet(operands);
			validate(this.operands);
		}
	}
	
	public Set<Operand> getOperands() {
		return operands;
	}
	
	private void validate(Set<Operand> operands) throws IllegalArgumentException {
		for (Operand operand : operands) {
			// A null operand is rejected before its value is read; blank values such as
			// whitespace-only strings are rejected too.
			if (operand == null || StringUtils.isBlank(operand.getValue())) {
				throw new IllegalArgumentException(
						"Null or blank operand specified in set '" + operands + "'");
			}
			
			if (operand.hasOMSWildcard()) {
				throw new IllegalArgumentException(
						operand + " is invalid. Wildcards are not permitted for operation \"SetOperation\"");
			}
		}
	}
}
