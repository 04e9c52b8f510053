package oracle.communications.ordermanagement.orchestration.execution.provider;

import com.brivanex.oms.model.MetaData;

import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.orchestration.execution.provider.impl.PropagationMetadataProviderImpl;
import oracle.communications.ordermanagement.xmlmetadata.XmlObjectMetaData;

/**
 * Manager of the metadata providers used by property propagation code
 */
public abstract class PropagationMetadataProviderManager {
	
    /**
     * System property naming the PropagationMetadataProviderManager subclass to use; when it is
     * unset, PropagationMetadataProviderImplFactory is used.
     */
    public static final String FACTORY_PROPERTY = "oracle.communications.ordermanagement.propagationmetadataproviderfactory";

    // One cached manager instance per manager class
    private static Map<Class<?>, PropagationMetadataProviderManager> managers = new HashMap<Class<?>, PropagationMetadataProviderManager>();

    protected PropagationMetadataProviderManager() {
    }

    public abstract PropagationMetadataProvider getProvider(MetaData metaData);

    /**
     * Obtain the PropagationMetadataProviderManager named by the system property FACTORY_PROPERTY,
     * or the default manager if it is not set.
     */
    public static PropagationMetadataProviderManager getInstance() throws FactoryConfigurationException {
        // Read system property
        String className =
            System.getProperty(FACTORY_PROPERTY, PropagationMetadataProviderImplFactory.class.getName());

        // Get the current thread's context (also called dynamic) class loader
        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        // Obtain the PropagationMetadataProviderManager for the class
        return getManager(className, cl);
    }

    /**
     * Obtain the PropagationMetadataProviderManager of the provided manager class
     * 
     * @param managerClass the fully qualified class name of the manager that implements PropagationMetadataProviderManager
     * @param classLoader the classLoader to use to load the manager class
     */
    public static PropagationMetadataProviderManager getInstance(
        String managerClass,
        ClassLoader classLoader) throws FactoryConfigurationException {

        return getManager(managerClass, classLoader);
    }

    /**
     * Managers are cached per loaded Class, not per name. The same name loaded through two class
     * loaders therefore gives two separate managers.
     */
    private static PropagationMetadataProviderManager getManager(
        String className,
        ClassLoader classLoader) throws FactoryConfigurationException {

        Class<?> clazz;
        try {
            clazz = classLoader.loadClass(className);
        }
        catch (ClassNotFoundException e) {
            throw new FactoryConfigurationException(e);
        }

        // The check and the insert run under one lock, so only one manager is ever created and
        // stored per class.
        synchronized (managers) {
            if (!managers.containsKey(clazz)) {
                PropagationMetadataProviderManager manager = createManager(clazz);
                managers.put(clazz, manager);
            }
        }

        // The class was stored just above, so this lookup finds a manager.
        return managers.get(clazz);
    }

    /**
     * Wraps reflective failures in FactoryConfigurationException. The class needs a no-argument
     * constructor that this code can access.
     */
    private static PropagationMetadataProviderManager createManager(Class<?> clazz) throws FactoryConfigurationException {
        try {
            return (PropagationMetadataProviderManager) clazz.newInstance();
        }
        catch (InstantiationException e) {
            throw new FactoryConfigurationException(e);
        }
        catch (IllegalAccessException e) {
            throw new FactoryConfigurationException(e);
        }
    }

    /**
     * Default manager. It holds at most one provider, built for the most recently supplied
     * MetaData.
     */
    public static class PropagationMetadataProviderImplFactory extends PropagationMetadataProviderManager {

        private PropagationMetadataProviderImpl provider;

        PropagationMetadataProviderImplFactory() {
        }

        /**
         * Synchronized so that creating, registering and replacing the provider happen as one step
         * for concurrent callers.
         */
        public synchronized PropagationMetadataProvider getProvider(MetaData metaData) {
            if (provider == null) {
                provider = new PropagationMetadataProviderImpl(metaData);
                XmlObjectMetaData xmlMetadata = XmlObjectMetaData.instance();
                xmlMetadata.registerProvider(provider);
            }
            else if (provider.getMetadata() != metaData) {
                // The metadata changed: replace the registered provider
                XmlObjectMetaData xmlMetadata = XmlObjectMetaData.instance();
                // The provider is compared by reference. A different MetaData object, even an
                // equal one, causes the old provider to be deregistered before the new one is
                // registered, so XmlObjectMetaData never holds two of them.
                xmlMetadata.deregisterProvider(provider);
                provider = new PropagationMetadataProviderImpl(metaData);
                xmlMetadata.registerProvider(provider);
            }

            return provider;
        }
    }
}
