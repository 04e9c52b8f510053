/*
 * Signals a failed filter build, passing the fixed code 302 and the message to OMSException.
 */
package oracle.communications.ordermanagement.model.filter;

import com.brivanex.oms.OMSException;

public class FilterCreationException extends OMSException {

    private static final long serialVersionUID = -6895754602697859914L;

	public FilterCreationException(String message) {
        super(302, message);
    }
}
