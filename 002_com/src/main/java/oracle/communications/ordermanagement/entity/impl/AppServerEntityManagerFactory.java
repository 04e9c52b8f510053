package oracle.communications.ordermanagement.entity.impl;

import oracle.communications.ordermanagement.entity.EntityType;
import oracle.communications.ordermanagement.entity.asset.impl.AssetManagerImpl;
import oracle.communications.ordermanagement.entity.provider.impl.AppServerEntityModelProviderImpl;
import oracle.communications.ordermanagement.entity.provider.impl.AppServerEntityPersistenceProviderImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds up EntityManager instances for the Entity API which is deployed in an application server.
 */
public final class AppServerEntityManagerFactory {

    private static final Log LOG = LogFactory.getLog(AppServerEntityManagerFactory.class);

    private AppServerEntityManagerFactory() {
    }

    /**
     * Creates a new EntityManager for processing a user's request.
     * 
     * @param userId
     *            the user id never be null or empty
     * @return the newly created EntityManager
     */
    public static EntityManagerImpl getInstance(String userId) {
        return createEntityManagerImpl(userId);
    }

    /**
     * Creates a new EntityManager for processing a user's request.
     * 
     * @param userId
     *            the user id never be null or empty
     * @param removeAttributes
     *            whether need to remove child attributes when a composite is deleted
     * @returns EntityManagerImpl instance
     */
    public static EntityManagerImpl getInstance(String userId,
            boolean removeAttributes) {
        return createEntityManagerImpl(userId, removeAttributes);
    }

    /**
     * Creates a new Asset  Entity Manager for processing Asset Entities.
     * 
     * @param entityType
     *            the type of Entity being managed. Currently supported values
     *            are {@literal EntityType.ASSET} Any other value, will instantiate
     *            a EntityManagerImpl object
     * @param userId
     *            the user id never be null or empty
     * @returns EntityManagerImpl instance
     */
    public static EntityManagerImpl getInstance(String entityType, String userId) {
        return createEntityManagerImpl(entityType, userId);
    }

    private static EntityManagerImpl createEntityManagerImpl(String userId) {
        // Each call builds a fresh persistence provider, while the model provider comes from its
        // getInstance call.
        return new EntityManagerImpl(userId, new AppServerEntityPersistenceProviderImpl(),
            AppServerEntityModelProviderImpl.getInstance());
    }

    private static EntityManagerImpl createEntityManagerImpl(String userId, boolean removeAttributes) {
        return new EntityManagerImpl(userId,
            new AppServerEntityPersistenceProviderImpl(removeAttributes), AppServerEntityModelProviderImpl.getInstance());
    }

    /**
     * Case-insensitive match on the enum name, so "asset" and "ASSET" both give an
     * AssetManagerImpl. A null entityType throws NullPointerException.
     */
    private static EntityManagerImpl createEntityManagerImpl(String entityType, String userId) {
        EntityManagerImpl entityManager;
        if (entityType.equalsIgnoreCase(EntityType.ASSET.toString()))
        {
            return new AssetManagerImpl(userId, new AppServerEntityPersistenceProviderImpl(), 
            		AppServerEntityModelProviderImpl.getInstance());            
        }
        
        // Any type other than asset falls back to the plain entity manager.
        entityManager = new EntityManagerImpl(userId, new AppServerEntityPersistenceProviderImpl(),
                AppServerEntityModelProviderImpl.getInstance());
        
        return entityManager;

    }
}
