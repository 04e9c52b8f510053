package oracle.communications.ordermanagement.logging;

import com.tangosol.net.CacheFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.InitialContext;

import oracle.dms.context.DMSContextManager;

/**
 * Implementation of org.apache.commons.logging.LogFactory that hands out
 * cached {@link Log} instances by name.
 * 
 */
public class LogFactory extends org.apache.commons.logging.LogFactory {
	/**
	 * Single key under which the stack-trace flag is stored in the shared cache.
	 */
	private static final String CACHE_KEY = "KEY";
	private static final String OSM_APP_NAME = "oms";
	private static final LogFactory factory = new LogFactory();
	/**
	 * Looked up lazily on first use; null means the cache has not been fetched yet.
	 */
	private static Map<String, Boolean> LOG_STACKTRACE_CACHE = null;

	private static boolean isOSMApplication = true;
	private static boolean initialized = false;

	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final Map<String, Log> instances = new HashMap<String, Log>();

	/**
	 * @return the singleton LogFactory
	 */
	public static LogFactory getLogFactory() {
		// Until the app-name lookup succeeds, every call retries the JNDI lookup; a failure leaves
		// isOSMApplication at its default of true.
		if (initialized)
			return factory;
		InitialContext initialcontext = null;
		try {
			initialcontext = new InitialContext();
			final String appName = (String) initialcontext.lookup("java:app/AppName");
			// Only an application named "oms" counts as the OSM application; any other name turns
			// on lazy cache lookup in getLogStacktrace().
			isOSMApplication = OSM_APP_NAME.equals(appName);
			// Closed here and again in finally; the second close is wrapped so any error from it
			// is ignored.
			initialcontext.close();

			initialized = true;
		} catch (final Exception e) {
		} finally {
			if (initialcontext != null)
				try {
					initialcontext.close();
				} catch (final Throwable t) {
				}
		}
		return factory;
	}

	private static Map<String, Boolean> getLogStacktraceCache() {

		// Cache name is built from the class text, so every caller maps to the same cache.
		return CacheFactory
				.getCache(new StringBuilder("osm-local-simple-expiry-").append(LogFactory.class).append("-logStacktraceCache").toString());

	}

	/**
	 * Sets a boolean in the environment that can be read in the by all loggers.
	 * 
	 * @param logStacktrace whether stack traces should be logged
	 */
	public static void setLogStacktrace(final boolean logStacktrace) {
		// Unlike the getter, the setter always fetches the cache, whatever the application.
		if (LOG_STACKTRACE_CACHE == null)
			LOG_STACKTRACE_CACHE = getLogStacktraceCache();

		LOG_STACKTRACE_CACHE.put(CACHE_KEY, logStacktrace);
	}

	public static boolean getLogStacktrace() {
		// the cache is only looked up lazily outside the OSM application
		if ((LOG_STACKTRACE_CACHE == null) && !isOSMApplication)
		{
			LOG_STACKTRACE_CACHE = getLogStacktraceCache();
		} else if (LOG_STACKTRACE_CACHE == null) {
			return true;
		}
		

		final Boolean logStacktrace = LOG_STACKTRACE_CACHE.get(CACHE_KEY);
		// An absent entry also means stack traces are logged.
		if (logStacktrace == null)
			return true;
		else
			return logStacktrace;
	}

	public static void addSupplementalKeyAttribute(String attributeName){
		DMSContextManager.setKeyAttribute(attributeName, 1);
	}

	public static void setSupplementalKeyValue(String key, String context) {
		DMSContextManager.getContext().setGlobalValue(key, context);
	}

	/**
	 * @return the value with the given name, or <code>null</code> if there is
	 *         no value for that name
	 * @param name
	 *            Name of the attribute to return
	 */
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * @return an array of all attribute names
	 */
	public String[] getAttributeNames() {
		// Copies the keys into an array that the caller owns; an empty map gives an empty array.
		List names = new ArrayList();
		Set<String> keys = attributes.keySet();
		Iterator<String> ite = keys.iterator();
		while (ite.hasNext())
			names.add(ite.next());

		String[] results = new String[names.size()];
		for (int i = 0; i < results.length; i++) {
			results[i] = (String) names.get(i);
		}

		return results;
	}

	@Override
	public Log getInstance(final Class clazz) {
		return getInstance(clazz.getName());
	}

	/**
	 * Returns the cached logger for the specified name, creating it if needed.
	 * 
	 * @param name
	 *            name for the logger
	 * @return the logger for the name
	 */
	@Override
	public Log getInstance(final String name) {
		// A plain HashMap with unsynchronized check-then-put, so concurrent first calls for one
		// name can create two Log objects.
		Log instance = instances.get(name);
		if (instance != null)
			return instance;

		instance = new Log(name);
		instances.put(name, instance);

		return instance;
	}

	public void release() {
		instances.clear();
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	/** Sets an attribute */
	public void setAttribute(String name, Object value) {
		// Setting null is treated as removing the attribute, so no null value is ever stored.
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}
}
