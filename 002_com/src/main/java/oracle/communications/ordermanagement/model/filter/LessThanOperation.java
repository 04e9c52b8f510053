/*
 * Holds the one operand of a less-than filter and refuses any operand that reports an OMS
 * wildcard.
 */
package oracle.communications.ordermanagement.model.filter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LessThanOperation implements Operation {

	private static final long serialVersionUID = -1865451466811336820L;

	private static final Log log = LogFactory.getLog(LessThanOperation.class);

	
	private final Operand value;

	public LessThanOperation(String value) throws FilterCreationException {
		// The text is wrapped in an OperandImpl and goes through the same wildcard check.
		this(new OperandImpl(value));
	}

	public LessThanOperation(Operand value) throws FilterCreationException {
        // A null operand fails here with NullPointerException; a wildcard operand is logged at
        // error level and then rejected with FilterCreationException, so no instance is created.
        if (value.hasOMSWildcard()) {
            log.error(value.getValue()
                    + " invalid. Wildcards are not permitted for operation \"lessthan\" for header \""
                    + "noHeader"
                    + "\"");
            throw new FilterCreationException("wildcards not permitted in LessThanOperation");
        }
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
		return "LessThanOperationOperation: " + getValue();
	}

}
