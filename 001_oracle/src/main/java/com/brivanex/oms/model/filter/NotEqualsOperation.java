/*
 * Holds the single operand of a not-equals filter operation. Both constructors end in the wildcard
 * check, so any operand carrying an OMS wildcard is refused and a built instance holds a
 * wildcard-free value.
 */
package com.brivanex.oms.model.filter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotEqualsOperation implements Operation {

	private static final long serialVersionUID = -1865451466811336820L;
	private static final Log log = LogFactory.getLog(NotEqualsOperation.class);

	private final Operand value;

	public NotEqualsOperation(String value) throws FilterCreationException {
		this(new Operand(value));
	}

	public NotEqualsOperation(Operand value) throws FilterCreationException {
		// The check runs before the field is assigned, so a refused value throws and leaves no
		// instance behind.
		if (value.hasOMSWildcard()) {
			log.error(value.getValue()
				+ " invalid. Wildcards are not permitted for operation \"lessthan\" for header \"noHeader\"");
			throw new FilterCreationException("wildcards not permitted in LessThanOperation");
		}

		this.value = value;
	}

	public Operand getValue() {
		return this.value;
	}

	public boolean isValueSet() {
		return this.value != null;
	}

	public String toString() {
		return "NotEqualsOperation: " + getValue();
	}

}
