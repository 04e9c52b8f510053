/*
 * Signals a persistence failure that carries an error code and message parameters. One constructor
 * takes its message from a cause; the other leaves the message empty and the cause null.
 */
package oracle.communications.ordermanagement.entity.provider;

import java.util.Arrays;

import oracle.communications.ordermanagement.entity.exception.EntityManagerException;

public class EntityPersistenceException extends EntityManagerException {

    private static final long serialVersionUID = 7523117935353711475L;
    
    public EntityPersistenceException(final String errorCode, final Throwable t, final String... params) {
        super(errorCode, t.getLocalizedMessage(), Arrays.asList(params), t);
    }

    public EntityPersistenceException(final String errorCode, final String... params) {
        super(errorCode, "", Arrays.asList(params), null);
    }

}
