package com.brivanex.oms.security.credstore;

/**
 * Custom exception class for PasswordCredStore class
 */

public class CredStoreException
	extends Exception
{
	/**
	 * Keep this fixed so serialized forms stay compatible.
	 */
	private static final long serialVersionUID = 3976733692171728180L;

	/** Creates a CredStoreException. */
    public CredStoreException ()
    {
    	super();
    }

    /**
     * Creates a CredStoreException with a string.
     * @param msg String
     */
    public CredStoreException ( final String msg )
    {
        super( msg );
    }

    /**
     * Create a CredStoreException with a target exception.
     * @param exception Exception
     */
    public CredStoreException( final Exception exception )
    {
        super( exception );
        // Kept as well as the cause so getTargetException can return it as an Exception type.
        target = exception;
    }

    /**
     * Creates a CredStoreException with a string and target exception.
     * @param msg String
     * @param exception Exception
     */

    public CredStoreException( final String msg, final Exception exception )
    {
        super( msg, exception );
        target = exception;
    }

    /**
     * Gets the target exception.
     * @return Exception
     */
    public Exception getTargetException()
    {
        // Null when built without an exception, and also after deserialization because the field
        // is transient.
        return target;
    }

    private transient Exception target;
}
