package oracle.communications.ordermanagement.automation.plugin;

import org.apache.commons.lang3.StringUtils;

/**
 * Constants for xml configuration parameters and some java binding names for some script extensions
 *
 */
public class ScriptAutomatorConstants {
	/**
	 * Every config key below is built by joining path steps as NAMESPACE + ":" + step, separated
	 * by "-"; configNameToXPath depends on that exact shape.
	 */
	public static final String NAMESPACE = "http://www.metasolv.com/OMS/AutomationMap/2001/11/23";
	/** Common configuration */
	public static final String LEGACY_URL_PARAM = NAMESPACE + ":implement-" + NAMESPACE + ":script-" + NAMESPACE + ":fileUrl";

	/**
	 * These three keys name alternative ways of locating the script: a resource, a URL or a file.
	 */
	public static final String CONFIG_RESOURCE = NAMESPACE + ":implement-" + NAMESPACE + ":script-" + NAMESPACE + ":resource";
	public static final String CONFIG_URL = NAMESPACE + ":implement-" + NAMESPACE + ":script-" + NAMESPACE + ":url";
	public static final String CONFIG_FILE = NAMESPACE + ":implement-" + NAMESPACE + ":script-" + NAMESPACE + ":file";
	/**
	 * With configNameToXPath this becomes "implement/script/cache/maxSize" once the namespace is
	 * stripped.
	 */
	public static final String CACHE_SIZE = NAMESPACE + ":implement-" + NAMESPACE + ":script-" + NAMESPACE + ":cache-" + NAMESPACE + ":maxSize";
	public static final String CACHE_TIMEOUT = NAMESPACE + ":implement-" + NAMESPACE + ":script-" + NAMESPACE + ":cache-" + NAMESPACE + ":timeout";
	public static final String EXCEPTION_STATUS = NAMESPACE + ":implement-" + NAMESPACE + ":exception-" + NAMESPACE + ":status";
	public static final String UPDATE_ORDER = NAMESPACE + ":implement-" + NAMESPACE + ":updateOrder";
	/** XSLT configuration */
	public static final String FACTORY = NAMESPACE + ":implement-" + NAMESPACE + ":transformer-" + NAMESPACE + ":factory";

	/** Java binding names */
	 static final String JAVA_BINDING_AUTOMATOR_OBJECT = "automator";
	 static final String JAVA_BINDING_CONTEXT_OBJECT = "context";
	 static final String JAVA_BINDING_LOG_OBJECT = "log";
	 static final String JAVA_BINDING_OUTBOUNDMESSAGE_OBJECT = "outboundMessage";

	 /** JMS Sender configuration */
	 public static final String CONFIG_QUEUE_JNDI_NAME = NAMESPACE + ":"
		     + "implement-" + NAMESPACE + ":"
		     + "to-" + NAMESPACE + ":"
		     + "jndiName";

	/**
	 * Read in this file only as a key; the flag's meaning is set by the code that reads it.
	 */
	public static final String CONFIG_SEND_NULL_MESSAGE_FLAG = NAMESPACE + ":"
		     + "implement-" + NAMESPACE + ":"
		     + "sendNullMessage";

	public static final String CONFIG_REPLYTO_JNDI_NAME = NAMESPACE + ":"
		     + "implement-" + NAMESPACE + ":"
		     + "replyTo-" + NAMESPACE + ":"
		     + "jndiName";

	 /** Boolean typed config automators can use to request that the OSM task is failed if the script throws an exception */
	 public static final String CONFIG_FAIL_TASK_ON_EXCEPTION = "failTaskOnException";

	 /** JMS Sender configuration related to destination */
	 public final static String CONFIG_CONNECTION_FACTORY = NAMESPACE + ":"
	     + "implement-" + NAMESPACE + ":"
	     + "to-" + NAMESPACE + ":"
	     + "connectionFactory";


	 /**
	  * Protected rather than private, so the class can still be subclassed to inherit the
	  * constants.
	  */
	 protected ScriptAutomatorConstants() {}


	 /**
	  * Converts a location in the config file into an XPath.
	  */
	public static String configNameToXPath(String configName) {
	    // An empty prefix yields unqualified steps, for example CONFIG_FILE becomes
	    // "implement/script/file".
	    return configNameToXPath(configName, "");
	}


	/**
	 * The order matters. "-ns:" separators must become "/" before the bare "ns:" prefixes are
	 * removed, or the separators would turn into stray "-" characters. A null configName returns
	 * null, because StringUtils.replace passes null through.
	 */
	private static String configNameToXPath(String configName, String nsPrefix) {
	    String result = StringUtils.replace(configName, "-" + NAMESPACE
		+ ":", "/" + nsPrefix);

        // Make provisioning plugins namespace-prefix agnostic, just in case.
        result = StringUtils.replace(result, "-" + DB_NAMESPACE
        + ":", "/" + nsPrefix);
	    result = StringUtils.replace(result, NAMESPACE
		+ ":", nsPrefix);
	    return result;
	}

	/**
	 * Only the "-" separator form of this namespace is rewritten; a leading "DB_NAMESPACE:" is
	 * left in place.
	 */
	private static final String DB_NAMESPACE = "http://www.metasolv.com/Provisioning/database/DatabasePlugin/2006/02/28";

}
