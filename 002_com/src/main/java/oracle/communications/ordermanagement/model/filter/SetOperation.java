/*
 * Holds a set of operands for a filter, optionally checking each one on construction, and exposes
 * them either as operands or as their distinct text values.
 */
package oracle.communications.ordermanagement.model.filter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds an unmodifiable set of operands.
 */
public class SetOperation implements Operation {

	private static final long serialVersionUID = -6269661054114094569L;

	private final Set<Operand> operands;

	public SetOperation(Set<Operand> operands) {
		this(operands, true);
	}

	public SetOperation(Set<Operand> operands, boolean validateOperands) {
		if (CollectionUtils.isNotEmpty(operands)) {
			// The set is wrapped rather than copied, so later changes to the caller's set show
			// through the unmodifiable view.
			this.operands = Collections.unmodifiableSet(operands);
			if (validateOperands) {
				validate(this.operands);
			}
		} else {
			// Null and empty inputs both become the shared immutable empty set, and validation is
			// skipped.
			this.operands = Collections.emptySet();
		}
	}

	public Set<Operand> getOperands() {
		return this.operands;
	}

	private void validate(Set<Operand> operands) throws IllegalArgumentException {
		for (Operand operand : operands) {
			// The first null, blank or wildcard operand aborts construction with
			// IllegalArgumentException.
			if (operand == null || StringUtils.isBlank(operand.getValue())) {
				throw new IllegalArgumentException("Null or blank operand specified in set '" + operands + "'");
			} else if (operand.hasOMSWildcard()) {
				throw new IllegalArgumentException(operand + " is invalid. Wildcards are not permitted for operation \"SetOperation\"");
			}
		}
	}

	public Collection<String> getValues() {
		// Operands whose texts are equal collapse into one value, so the result can be smaller
		// than the operand set.
		Collection<String> values = new HashSet<String>(operands.size());
		for (Operand op : operands) {
			String value = op.getValue();
			values.add(value);
		}
		return Collections.unmodifiableCollection(values);

	}

}
