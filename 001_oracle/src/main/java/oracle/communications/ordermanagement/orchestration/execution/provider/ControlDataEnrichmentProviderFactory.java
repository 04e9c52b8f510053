/*
 * Pluggable factory for ControlDataEnrichmentProvider instances. newInstance loads a factory class
 * by name, taken from a system property or passed in, and instantiates it reflectively. The
 * built-in factory, used when the property is unset, pairs one shared
 * OrchestrationMetadataProviderImpl with a fresh ControlDataProviderImpl for each provider.
 * Class-loading and instantiation failures are rethrown as the unchecked
 * FactoryConfigurationException.
 */
package oracle.communications.ordermanagement.orchestration.execution.provider;

import oracle.communications.ordermanagement.orchestration.execution.provider.impl.ControlDataEnrichmentProviderImpl;
import oracle.communications.ordermanagement.orchestration.execution.provider.impl.ControlDataProviderImpl;
import oracle.communications.ordermanagement.orchestration.execution.provider.impl.OrchestrationMetadataProviderImpl;
import oracle.communications.ordermanagement.xmlmetadata.XmlObjectMetaData;

public abstract class ControlDataEnrichmentProviderFactory {

	public static final String FACTORY_PROPERTY = "oracle.communications.ordermanagement.controldataenrichmentprovider";

	protected ControlDataEnrichmentProviderFactory() {
	}

	public abstract ControlDataEnrichmentProvider newControlDataEnrichmentProvider();

	public static ControlDataEnrichmentProviderFactory newInstance() {
		// The default is the nested factory's binary name, which loadClass accepts; the name is
		// resolved through the thread context class loader.
		String className = System.getProperty(FACTORY_PROPERTY,
				ControlDataEnrichmentProviderImplFactory.class.getName());
		ClassLoader cl = Thread.currentThread().getContextClassLoader();

		return createFactory(className, cl);
	}

	public static ControlDataEnrichmentProviderFactory newInstance(String factoryClass, ClassLoader classLoader) {
		return createFactory(factoryClass, classLoader);
	}

	private static ControlDataEnrichmentProviderFactory createFactory(String className, ClassLoader classLoader) {
		Class<?> clazz = null;
		try {
			clazz = classLoader.loadClass(className);
		} catch (ClassNotFoundException e) {
			throw new FactoryConfigurationException(e);
		}

		try {
			// Class.newInstance needs an accessible no-argument constructor; a loaded class that
			// is not a subclass of this factory fails here with ClassCastException, which is not
			// wrapped.
			return (ControlDataEnrichmentProviderFactory) clazz.newInstance();
		} catch (InstantiationException e) {
			throw new FactoryConfigurationException(e);
		} catch (IllegalAccessException e) {
			throw new FactoryConfigurationException(e);
		}
	}

	public static class ControlDataEnrichmentProviderImplFactory extends ControlDataEnrichmentProviderFactory {
		/**
		 * Created and registered with XmlObjectMetaData once, when this nested class is
		 * initialised, and shared by every provider this factory returns.
		 */
		private static final OrchestrationMetadataProviderImpl metadataProvider;
				
		static {
			metadataProvider = new OrchestrationMetadataProviderImpl();
			final XmlObjectMetaData metadata = XmlObjectMetaData.instance();
			metadata.registerProvider(metadataProvider);			
		}
		
		@Override
		public ControlDataEnrichmentProvider newControlDataEnrichmentProvider() {
			// Each call gets its own control-data provider.
			final ControlDataProvider controlDataProvider = new ControlDataProviderImpl();
			return new ControlDataEnrichmentProviderImpl (metadataProvider,controlDataProvider );
		}
		
	}

	public static class FactoryConfigurationException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public FactoryConfigurationException() {
		}

		public FactoryConfigurationException(String message, Throwable cause) {
			super(message, cause);
		}

		public FactoryConfigurationException(String message) {
			super(message);
		}

		public FactoryConfigurationException(Throwable cause) {
			super(cause);
		}
	}
	 
}
