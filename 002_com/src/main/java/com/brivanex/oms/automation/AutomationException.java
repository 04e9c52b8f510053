package com.brivanex.oms.automation;

/**
 * Exception thrown when an automated action fails.
 */
public class AutomationException extends Exception {
    /**
     * Fixed so serialized instances stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = 3976733692171728180L;

    /**
     * Kept in addition to the standard cause so getTargetException can return it as an Exception;
     * set only by the constructors that take a cause.
     */
    private Exception target;

    /**
     * Default constructor
     */
    public AutomationException() {
        super();
    }

    /**
     * Constructor which takes exception message.
     *
     * @param msg exception message.
     */
    public AutomationException(String msg) {
        super(msg);
    }

    /**
     * Constructor which takes some other exception as parameter.
     *
     * @param cause other exception instance.
     */
    public AutomationException(Exception cause) {
        super(cause);
        target = cause;
    }

    /**
     * Constructor which takes exception message and some other exception as parameters.
     *
     * @param msg   exception message.
     * @param cause other exception instance.
     */
    public AutomationException(String msg, Exception cause) {
        super(msg, cause);
        target = cause;
    }

    /**
     * Method to get 'cause' exception.
     *
     * @return 'cause' exception.
     */
    public Exception getTargetException() {
        return target;
    }
}
