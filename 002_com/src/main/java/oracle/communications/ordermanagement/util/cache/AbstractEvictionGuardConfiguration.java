package oracle.communications.ordermanagement.util.cache;

/**
 * Base for eviction guard configurations: holds the name of the protected cache; subclasses build
 * the FQN of a resource.
 */
public abstract class AbstractEvictionGuardConfiguration implements EvictionGuardConfiguration
{
    private final String cacheName;

    protected AbstractEvictionGuardConfiguration(String cacheName)
    {
        // Stored as given; a null cache name is not rejected here.
        this.cacheName = cacheName;
    }

    @Override
    public String getCacheName()
    {
        return cacheName;
    }
}
