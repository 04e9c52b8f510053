package oracle.communications.ordermanagement.util.cache;

import org.jboss.cache.Fqn;

/**
 * The configuration interface specifies properties required
 * to guard against evicting a resource which is accessed within a
 * rolledback transaction.
 */
public interface EvictionGuardConfiguration
{
    /**
     * Provides the name of the cache to protect.
     * 
     * @return the name of the cache to protect.
     */
    String getCacheName();


    /**
     * Provides a JBoss Fully Qualified Name (FQN) for a given resource Id.
     * 
     * @param resourceId the resource id
     * @return JBoss FQN
     */
    Fqn createFqn(Long resourceId);

}
