/*
 * Picks and instantiates the factory that builds PlanEnrichmentProvider objects. The no-argument
 * newInstance takes the class name from the FACTORY_PROPERTY system property, or the nested
 * default factory if unset, and loads it through the current thread's context class loader. The
 * other overload takes both explicitly. Both go through createFactory, which wraps class-loading
 * and instantiation failures in FactoryConfigurationException. The default factory registers one
 * shared metadata provider with XmlObjectMetaData when its class initializes.
 */
package oracle.communications.ordermanagement.orchestration.execution.provider;

import oracle.communications.ordermanagement.orchestration.execution.provider.impl.ControlDataEnrichmentProviderImpl;
import oracle.communications.ordermanagement.orchestration.execution.provider.impl.OrchestrationMetadataProviderImpl;
import oracle.communications.ordermanagement.orchestration.execution.provider.impl.PlanEnrichmentDataProviderImpl;
import oracle.communications.ordermanagement.xmlmetadata.XmlObjectMetaData;

/**
 * PlanEnrichmentProviderFactory can be used to obtain a user-defined
 * PlanEnrichmentProvider instance when property
 * "oracle.communications.ordermanagement.controldataenrichmentprovider" is set. Default
 * implementation is used otherwise.
 */
public abstract class PlanEnrichmentProviderFactory {
	
    public static final String FACTORY_PROPERTY = "oracle.communications.ordermanagement.controldataenrichmentprovider";

    protected PlanEnrichmentProviderFactory() {
    }

    /**
     * @return PlanEnrichmentProvider
     */
    public abstract PlanEnrichmentProvider newControlDataEnrichmentProvider();

    public static PlanEnrichmentProviderFactory newInstance() {
        // The current implementation of this method is thread-safe.
        // Make sure you keep it this way.

        // Read system property
        String className = System.getProperty(FACTORY_PROPERTY, ControlDataEnrichmentProviderImplFactory.class.getName());

        // Get the current thread's context (also called dynamic) class loader
        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        // Nothing is cached here, so each call loads the class and builds a new factory object.
        return createFactory(className, cl);
    }

    public static PlanEnrichmentProviderFactory newInstance(
        String factoryClass,
        ClassLoader classLoader) {
        return createFactory(factoryClass, classLoader);
    }

    private static PlanEnrichmentProviderFactory createFactory(
        String className,
        ClassLoader classLoader) {
        Class<?> clazz;
        try {
            clazz = classLoader.loadClass(className);
        }
        catch (ClassNotFoundException e) {
            throw new FactoryConfigurationException(e);
        }

        try {
            // Needs an accessible no-argument constructor; a loaded class that is not a
            // PlanEnrichmentProviderFactory subclass fails this cast with ClassCastException,
            // which is not wrapped.
            return (PlanEnrichmentProviderFactory) clazz.newInstance();
        }
        catch (InstantiationException e) {
            throw new FactoryConfigurationException(e);
        }
        catch (IllegalAccessException e) {
            throw new FactoryConfigurationException(e);
        }
    }

    /**
     * 
     * The default factory, creating ControlDataEnrichmentProviderImpl instances
     *
     */
    public static class ControlDataEnrichmentProviderImplFactory extends PlanEnrichmentProviderFactory {
        /**
         * One instance is shared by every default factory and every provider they create, and it
         * is registered once, on first class initialization.
         */
        private static final OrchestrationMetadataProviderImpl metadataProvider;
        static {
            metadataProvider = new OrchestrationMetadataProviderImpl();
            XmlObjectMetaData metadata = XmlObjectMetaData.instance();
            metadata.registerProvider(metadataProvider);
        }

        @Override
        public PlanEnrichmentProvider newControlDataEnrichmentProvider() {
            // Each call gets a new data provider, paired with the shared metadata provider.
            PlanEnrichmentDataProvider controlDataProvider = new PlanEnrichmentDataProviderImpl();
            return new ControlDataEnrichmentProviderImpl(metadataProvider, controlDataProvider);
        }
    }

}
