package oracle.communications.ordermanagement.util.metadata;

/**
 * Read access to the configuration parameters of the metadata.
 */
public interface ConfigurationParameterAccessor {

	/**
	 * @param key the parameter name
	 * @param defaultValue the value returned when the parameter is not set
	 * @param clazz the type to return the value as
	 * @return the parameter value converted to clazz, or defaultValue
	 */
	<T> T getParameter(String key, T defaultValue, Class<T> clazz);
}
