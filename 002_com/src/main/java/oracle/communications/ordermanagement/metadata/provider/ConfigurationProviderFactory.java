package oracle.communications.ordermanagement.metadata.provider;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import oracle.communications.ordermanagement.util.ObjectHolder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This the main factory to retrieve configuration provider.
 * 
 */
public class ConfigurationProviderFactory {
    private static final Log LOG = LogFactory
            .getLog(ConfigurationProviderFactory.class);
    
    // Only 1 holder update at any given time
    private static final ReentrantReadWriteLock HOLDER_UPDATE_LOCK = new ReentrantReadWriteLock();

    private static final ObjectHolder<ConfigurationProvider> holder = new ObjectHolder<ConfigurationProvider>();

    private ConfigurationProviderFactory() {
        // Static access only
    }

    /**
	 * Provides access to default configuration provider.
	 * 
	 * @return the current configuration provider, may be null if no provider is
	 *         available.
	 */
	public static ConfigurationProvider getConfigurationProvider() {
	    // The read lock only guards reading the holder reference, which is final, so it never
	    // changes; getObject() runs outside the lock.
	    HOLDER_UPDATE_LOCK.readLock().lock();
	    ObjectHolder<ConfigurationProvider> tmpHolder;
	    try {
	        tmpHolder = holder;
	    } finally {
	        HOLDER_UPDATE_LOCK.readLock().unlock();
	    }
	    return tmpHolder.getObject();
	}
	

    /**
     * Replace the global config provider only if a new one is provided. Existing if no
     * new one is available.
     * 
     * @param configurationProvider
     *            the new configuration provider. This will be moved to the default
     *            holder.
     */
    public static void updateConfigurationProvider(final ConfigurationProvider configurationProvider) {
        if (LOG.isInfoEnabled()) {
            LOG.info("Refreshing OSM Configuration Provider - Running");
        }
        
        // Taking the write lock makes a replacement wait for any reader still inside the read
        // lock, and blocks new readers until it is done.
        HOLDER_UPDATE_LOCK.writeLock().lock();
        try {
            // A null provider leaves the current one in place, so callers can refresh without
            // first checking that a new provider was built.
            holder.replaceIfNotNull(configurationProvider);
        } finally {
            HOLDER_UPDATE_LOCK.writeLock().unlock();
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("Refreshing OSM Configuration Provider - Completed");
        }
    }
}
