/*
 * Unchecked exception that wraps a checked cause, optionally with its own message, so failures can
 * propagate through methods that declare no exceptions.
 */
package oracle.communications.ordermanagement.util.net;

public class CatalogUriResolverRuntimeException extends RuntimeException {
    private static final long serialVersionUID = -812850632190712642L;

    public CatalogUriResolverRuntimeException(Exception ex) {
        super(ex);
    }

    public CatalogUriResolverRuntimeException(String msg, Exception ex) {
        super(msg, ex);
    }
}
