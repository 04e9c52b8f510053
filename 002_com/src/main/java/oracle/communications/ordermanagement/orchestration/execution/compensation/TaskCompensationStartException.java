/*
 * Exception that carries the fixed code 438 on every instance; one constructor takes a message,
 * and the other wraps a cause with an empty message.
 */
package oracle.communications.ordermanagement.orchestration.execution.compensation;

import com.brivanex.oms.OMSException;

public class TaskCompensationStartException extends OMSException {
    private static final long serialVersionUID = 4278211286287024343L;

    public TaskCompensationStartException(String msg) {
        super( 438, msg);
    }

    public TaskCompensationStartException(Throwable e) {
        super( 438, "", e);
    }

}
