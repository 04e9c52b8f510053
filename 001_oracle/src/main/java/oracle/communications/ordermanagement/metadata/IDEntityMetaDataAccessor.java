package oracle.communications.ordermanagement.metadata;

import java.io.Serializable;

import oracle.communications.ordermanagement.model.order.IDEntity;
import oracle.communications.ordermanagement.util.metadata.MetaDataAccessor;

/**
 * Provider of metadata about an entity of the model that
 * is identified with a numeric ID.
 * 
 * @param <T>
 *            Type of the object that can be resolved.
 */
public interface IDEntityMetaDataAccessor<T extends IDEntity> extends MetaDataAccessor<T>, Serializable {

    /**
     * Resolves the metadata accessor using the given ID.
     * 
     * @param entityID
     * @return
     */
    T resolve(Long entityID);

    /**
     * Resolves the metadata accessor using the given IDs.
     * 
     * @param entityID
     * @param otherEntityIDs
     * @return
     */
    T resolve(Long entityID, Long... otherEntityIDs);

}
