/*
 * Holds the single operand a filter compares against; the String constructor wraps the text in an
 * OperandImpl, and isValueSet is false only when a null Operand was passed in.
 */
package oracle.communications.ordermanagement.model.filter;

public class CompareOperation implements Operation {

	private static final long serialVersionUID = 3685072420933355985L;

	private final Operand value;

	public CompareOperation(String value) {
		this(new OperandImpl(value));
	}

	public CompareOperation(Operand value) {
		this.value = value;
	}

	public Operand getValue() {
		return value;
	}

	public boolean isValueSet() {
		return value != null;
	}

	@Override
	public String toString() {
		return "CompareOperation: " + getValue();
	}

}
