package oracle.communications.ordermanagement.automation.plugin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Value holder for values retrieved from automation map.
 */
public class ScriptPluginConfig {

	private int cacheSize;
	/**
	 * -1 is the default when no timeout is configured; 0 for the cache size means no caching.
	 */
	private long cacheTimeout = -1;
	private String exceptionStatus;

	private Log log;

	private boolean updateOrder = false;

	/**
	 * Sets the cache size
	 */
	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}

	/**
	 * Returns the cache size
	 */
	public int getCacheSize() {
		return cacheSize;
	}
	/**
	 * Sets the cache timeout
	 */
	public void setCacheTimeout(long cacheTimeout) {
		this.cacheTimeout = cacheTimeout;
	}
	/**
	 * Returns the cache timeout.
	 */
	public long getCacheTimeout() {
		return cacheTimeout;
	}

	public void setExceptionStatus(String exceptionStatus) {
		this.exceptionStatus = exceptionStatus;
	}
	public String getExceptionStatus() {
		return exceptionStatus;
	}
	public void setLog(Log log) {
		this.log = log;
	}
	/**
	 * Returns the configured Log, or a default one if none was set
	 */
	public Log getLog() {
		// Never returns null. Without a configured log, it falls back to the log of
		// AbstractScriptPluginImplementation.
		return log == null ? LogFactory.getLog(AbstractScriptPluginImplementation.class) : log;
	}


	public void setUpdateOrder(boolean updateOrder) {
		this.updateOrder = updateOrder;
	}


	public boolean isUpdateOrder() {
		return updateOrder;
	}

}
