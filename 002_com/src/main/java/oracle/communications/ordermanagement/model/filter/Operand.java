/*
 * A filter value's text and whether it reports an OMS wildcard.
 */
package oracle.communications.ordermanagement.model.filter;

import java.io.Serializable;

public interface Operand extends Serializable {

	public String getValue();

	public boolean hasOMSWildcard();

}
