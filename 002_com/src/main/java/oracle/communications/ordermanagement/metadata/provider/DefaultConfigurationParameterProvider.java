package oracle.communications.ordermanagement.metadata.provider;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/** 
 * This is default implementation for  configuration
 * parameter provider.
 * 
 */
public class DefaultConfigurationParameterProvider implements ConfigurationProvider {
	/** Mapping between configuration parameter and its string value */
	private final Map<String, String> configParams;
	
	private static final int DEFAULT_INT_VALUE = -1;
	
	public DefaultConfigurationParameterProvider(Map<String, String> configParams) {
		this.configParams = configParams;
	}
	
	public String getParameter(String key) {
		return configParams.get(key);
	}

	@Override
	public String getParameter(String key, String delfaultValue) {
		String value = configParams.get(key);
        // Blank values such as "  " count as absent here, unlike getParameter(key), which returns
        // them as stored.
        return (StringUtils.isNotBlank(value)) ?  value : delfaultValue;
	}
	
	@Override
	public Collection<String> getParameterAsCollection(String key,
			String seperators) {
		String value = getParameter(key);
		
		// A missing or blank value yields an empty, immutable list, never null.
		Collection<String> retval = Collections.emptyList();
		if (StringUtils.isNotBlank(value)) {
			// Values are split on any of the given seperators characters,
			// and empty entries are dropped, so "a,,b" gives [a, b].
			String[] entries = StringUtils.split(value, seperators);
			if (entries.length > 0) {
				retval = Arrays.asList(entries);
			}
		}
		return retval;
	}
	
	@Override
	public int getParameterAsInt(String key, int defaultValue) {
		String value = getParameter(key);
		try {
			// A missing key passes null, which Integer.parseInt rejects with
			// NumberFormatException, so the default is returned; " 5" with spaces also falls back.
			return Integer.parseInt(value);
		} catch (NumberFormatException nfe) {
			return defaultValue;
		}
	}

	@Override
	public int getParameterAsInt(String key) {
		return getParameterAsInt(key, DEFAULT_INT_VALUE);
	}

	@Override
	public boolean getParameterAsBoolean(String key, boolean defaultValue) {
		String value = getParameter(key);
		return StringUtils.isNotBlank(value) ?  Boolean.parseBoolean(value) : defaultValue;
	}

	@Override
	public boolean getParameterAsBoolean(String key) {
		// A missing key gives false, since Boolean.parseBoolean(null) is false; any text other
		// than "true" in any case is also false.
		return Boolean.parseBoolean(getParameter(key)); 
	}

	@Override
	public double getParameterAsDouble(String key, double defaultValue) {
		String value = getParameter(key);
		try {
			// Double.parseDouble(null) throws NullPointerException, not NumberFormatException, so
			// both are caught and a missing key returns the default.
			return Double.parseDouble(value);
		} catch (NumberFormatException | NullPointerException nfe) {
			return defaultValue;
		}
	}

}
