package oracle.communications.ordermanagement.metadata.provider;

import java.util.Collection;

/**
 * This provides access to the configuration parameters.
 * 
 */
public interface ConfigurationProvider {
	/**
	 * Retrieves the specific configuration parameter as a string.
	 * 
	 * @param key the key to look up for retrieving the configuration parameter.
	 * 
	 * @return string value
	 */
	String getParameter (String key);
	
	/**
	 * Retrieves the specific configuration parameter as a string.
	 * 
	 * @param key the key to look up for retrieving the configuration parameter.
	 * @param delfaultValue the value that will be returned in case of any error
	 *            (i.e. the "key" is not found).
	 * 
	 * @return string value or the default value
	 */
	String getParameter (String key, String delfaultValue);
	
	/**
	 * Retrieves the specific configuration parameter as a collection of values.
	 * 
	 * @param key the key to look up for retrieving the configuration parameter.
	 * @param seperators the set of seperators used for splitting the input
	 *            string into a list of values.
	 * 
	 * @return collection of string values
	 */
	Collection<String> getParameterAsCollection(String key, String seperators);
	
	/**
	 * Retrieves the specific configuration parameter as an int.
	 * 
	 * @param key the key to look up for retrieving the configuration parameter.
	 * @param defaultValue the value that will be returned in case of any error
	 *            (i.e. the "key" is not found).
	 * 
	 * @return integer value or the default value.
	 */
	int getParameterAsInt(String key, int defaultValue);
	
	/**
	 * Retrieves the specific configuration parameter as an int.
	 * 
	 * @param key the key to look up for retrieving the configuration parameter.
	 * 
	 * @return integer value or -1 if value is not an integer
	 */
	@Deprecated
	int getParameterAsInt(String key);
	
	/**
	 * Retrieves the specific configuration parameter as a boolean.
	 * 
	 * @param key the key to look up for retrieving the configuration parameter.
	 * @param defaultValue the value that will be returned in case of any error
	 *            (i.e. the "key" is not found).
	 * 
	 * @return boolean
	 */
	boolean getParameterAsBoolean(String key, boolean defaultValue);
	
	/**
	 * Retrieves the specific configuration parameter as a boolean.
	 * 
	 * @param key the key to look up for retrieving the configuration parameter.
	 * 
	 * @return boolean value
	 */
	boolean getParameterAsBoolean(String key);
	
	/**
	 * Retrieves the specific configuration parameter as a double.
	 * 
	 * @param key the key to look up for retrieving the configuration parameter.
	 * @param defaultValue the value that will be returned in case of any error
	 *            (i.e. the "key" is not found).
	 * 
	 * @return double
	 * 
	 */
	double getParameterAsDouble(String key, double defaultValue);
}
