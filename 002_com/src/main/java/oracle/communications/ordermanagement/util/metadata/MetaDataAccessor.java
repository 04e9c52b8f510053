package oracle.communications.ordermanagement.util.metadata;

import java.io.Serializable;

/**
 * Accessors that encapsulate the retrieval of metadata.
 */
public interface MetaDataAccessor<T> extends Serializable {
    /**
     * Resolves the metadata at the current time.
     * @return The metadata value.
     */
    public T resolve();
}
