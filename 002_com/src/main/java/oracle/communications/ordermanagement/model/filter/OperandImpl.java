package oracle.communications.ordermanagement.model.filter;

/**
 * A filter value as given, for example "ABC*"; whether it holds an OMS wildcard is decided by
 * {@link FilterUtil#containsOMSWilcard(String)}. Two operands with the same value are equal, so
 * sets of operands hold each value once.
 */
public class OperandImpl implements Operand {

	private static final long serialVersionUID = -1804062939452416018L;

	private final String value;

	/**
	 * An empty operand, whose value is "".
	 */
	public OperandImpl() {
		// The value is "", not null.
		this("");
	}

	public OperandImpl(String value) {
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public boolean hasOMSWildcard() {
		return FilterUtil.containsOMSWilcard(value);
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof OperandImpl)) {
			return false;
		}
		String otherValue = ((OperandImpl) object).value;
		// Two null values are equal. Only another OperandImpl can be equal, never another Operand
		// implementation.
		return value == null ? otherValue == null : value.equals(otherValue);
	}

	@Override
	public int hashCode() {
		// A null value hashes to 0, which keeps hashCode consistent with equals.
		return value == null ? 0 : value.hashCode();
	}

	/**
	 * The value itself, so messages show it as entered.
	 */
	@Override
	public String toString() {
		// Returns null when the value is null.
		return value;
	}
}
