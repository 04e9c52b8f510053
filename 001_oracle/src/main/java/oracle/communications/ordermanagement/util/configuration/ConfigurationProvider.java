package oracle.communications.ordermanagement.util.configuration;

import oracle.communications.ordermanagement.util.Validate;
import oracle.communications.ordermanagement.util.metadata.ConfigurationParameterAccessor;

/**
 * Provides static access to configuration parameters through a delegate accessor.
 */

public final class ConfigurationProvider {
	
	/**
	 * Unset until setParamAccessor runs; getParameter fails validation before that.
	 */
	private static ConfigurationParameterAccessor paramAccessor = null; 

	private ConfigurationProvider() {
		// Only trips when assertions are enabled; the private constructor already blocks outside
		// instantiation.
		assert( false );
	}
	/**
	 * @param paramAccessor the delegate used to resolve parameters
	 */
	public static void setParamAccessor( ConfigurationParameterAccessor paramAccessor ){
		ConfigurationProvider.paramAccessor = paramAccessor;
	}
	
	public static < T > T getParameter( String key, T defaultValue, Class<T> clazz ) {
		Validate.notNull( paramAccessor, "Initialization error - access to getParameter before delegate set" );
		return paramAccessor.getParameter( key, defaultValue, clazz );
	}

}
