/*
 * Reads configuration parameters from the shared MetaData and converts them to String, Integer or
 * Boolean, falling back to a caller-supplied default. getParameter first obtains MetaData through
 * the inherited weak-reference getter, then takes one of two lookups: without a usable default it
 * asks for the raw parameter, otherwise it hands the default to MetaData as fallback text.
 * Conversion and type errors inside the lookup are logged and answered by returning the default as
 * passed.
 */
package oracle.communications.ordermanagement.model.base.metadataaccess;

import com.brivanex.oms.model.MetaData;

import oracle.communications.ordermanagement.util.metadata.ConfigurationParameterAccessor;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default metadata accessor for Configuration Parameters with a flexible getter method.
 * 
 */
public class DefaultConfigurationParameterAccessor extends BaseMetaDataAccessor implements
		ConfigurationParameterAccessor{
	
	private static final Log LOG = LogFactory.getLog(DefaultConfigurationParameterAccessor.class);
	
	private static final long serialVersionUID = 30082253030919324L;

	public DefaultConfigurationParameterAccessor(MetaData metaData) {
		super(metaData);
	}

	/**
	 * Whitelist matched by exact class against the default value; any other type, such as Long, is
	 * treated as an unusable default.
	 */
	@SuppressWarnings("rawtypes")
	private static final Class[] ACCEPTED_CLASSES = new Class[] { String.class, Integer.class, Boolean.class };
			

	@Override
	public <T> T getParameter(String key, T defaultValue, Class<T> clazz) {
		
		MetaData metaDataToUse = getMetaData();
	
		// Checked outside the try block, so a null class reaches the caller as an exception
		// instead of being turned into the default.
		if(clazz == null){
			throw new IllegalArgumentException("Expected return class cannot be null");
		}
		
		try{
			boolean incompatibleDefaultReturnType = false;
			
			if(defaultValue != null){
				Class<? extends Object> defaultValueClass = defaultValue.getClass();
				if(!ArrayUtils.contains(ACCEPTED_CLASSES, defaultValueClass)){
					LOG.warn("Incompatible default value type. Cast to expected return type not possible. " +
							"Ignoring the default.", new IllegalArgumentException("Default value incompatible"));
					incompatibleDefaultReturnType = true;
				}
			} 
			
			// With no usable default the raw value is converted directly; a missing or non-numeric
			// value for Integer makes Integer.valueOf throw, and the catch then returns
			// defaultValue unchanged.
			if(defaultValue == null || incompatibleDefaultReturnType){
				String parameter = metaDataToUse.getParameter(key);
				if(clazz == String.class){
					return clazz.cast(parameter);
				}
				
				if(clazz == Boolean.class){
					return clazz.cast(Boolean.valueOf(parameter));
				}
				
				if(clazz == Integer.class){
					return clazz.cast(Integer.valueOf(parameter));
				}
				
				throw new IllegalArgumentException("Only int/Integer, boolean/Boolean and String parameters are supported");
			} else if(clazz == String.class){
				return clazz.cast(metaDataToUse.getParameter(key, (String)defaultValue));
			}
			
			// Example: default 5 with Integer.class sends "5" as the fallback text and parses
			// whatever string comes back; Boolean.valueOf gives true only for "true", ignoring
			// case.
			String parameter = metaDataToUse.getParameter(key, String.valueOf(defaultValue));
			if(clazz == String.class){
				return clazz.cast(parameter);
			}
			
			if(clazz == Boolean.class){
				return clazz.cast(Boolean.valueOf(parameter));
			}
			
			if(clazz == Integer.class){
				return clazz.cast(Integer.valueOf(parameter));
			}
			
			throw new IllegalArgumentException("Only int/Integer, boolean/Boolean and String parameters are supported");
			
		} catch(Exception ex){
			if(LOG.isWarnEnabled()){
				LOG.error("Could not read the requested parameter " + key + ". Returning the default " + defaultValue, ex);
			}
		}
		return defaultValue;
	}

}
