package oracle.communications.ordermanagement.xmlmetadata;

/**
 * XmlMetadata exception that will be thrown if parse XML fails.
 */
public class InvalidXmlObjectException extends RuntimeException {
    /**
     * serialVersionUID for InvalidXmlObjectException.
     */
    private static final long serialVersionUID = 4257934415522464124L;

    /**
     * Constructor.
     * 
     * @param exception
     *            the XML exception that caused parse failure
     */
    public InvalidXmlObjectException(Exception exception) {
        // The parse failure is kept as the cause, so callers can catch this unchecked exception
        // and still reach the original XML error.
        super(exception);
    }
}
