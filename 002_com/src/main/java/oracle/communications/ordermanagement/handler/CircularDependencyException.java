/*
 * Checked OMS exception raised with error code 710 and a caller-supplied message, adding no state
 * of its own.
 */
package oracle.communications.ordermanagement.handler;

import com.brivanex.oms.OMSException;

public class CircularDependencyException extends OMSException {

    private static final long serialVersionUID = 2404848891732800394L;

    public CircularDependencyException(String message) {
        super(710,message);
    }

}
