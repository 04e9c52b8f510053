/*
 * OMS exception with error code 271 that also records the filter condition judged invalid, exposed
 * through getCondition; the two constructors differ only in whether an underlying cause is kept.
 */
package oracle.communications.ordermanagement.handler;

import com.brivanex.oms.OMSException;

public class InvalidOrderDataFilterException extends OMSException {
    private final String condition;

    public InvalidOrderDataFilterException(String msg, String condition) {
        super(271, msg);
        this.condition = condition;
    }

    public InvalidOrderDataFilterException(String msg, String condition, Throwable cause) {
        super(271, msg, cause);
        this.condition = condition;
    }

    /**
     * Returns the condition that is not valid
     */
    public String getCondition() {
        return condition;
    }

}
