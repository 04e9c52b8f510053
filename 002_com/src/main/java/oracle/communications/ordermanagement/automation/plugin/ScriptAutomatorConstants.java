package oracle.communications.ordermanagement.automation.plugin;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper class to contain the standard strings that the ScriptAutomator uses.
 * 
 * 
 */
public class ScriptAutomatorConstants
{
    protected ScriptAutomatorConstants()
    {
        // noninstantiable
    }
    
    /**
     * Every config key below is built from this namespace as "ns:step-ns:step-…".
     */
    public static final String NAMESPACE = "http://www.metasolv.com/OMS/AutomationMap/2001/11/23";
    public static final String LEGACY_URL_PARAM =
        "http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:fileUrl";
    public static final String CONFIG_RESOURCE =
        "http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:resource";
    public static final String CONFIG_URL = "http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:url";
    public static final String CONFIG_FILE = "http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:file";
    public static final String CACHE_SIZE =
        "http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:cache-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:maxSize";
    public static final String CACHE_TIMEOUT =
        "http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:cache-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:timeout";
    public static final String EXCEPTION_STATUS =
        "http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:exception-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:status";
    public static final String UPDATE_ORDER = "http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:updateOrder";
    public static final String FACTORY = "http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:transformer-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:factory";

    /** Object binding key for automator */
    static final String JAVA_BINDING_AUTOMATOR_OBJECT = "automator";

    /** Object binding key for execution context */
    static final String JAVA_BINDING_CONTEXT_OBJECT = "context";

    /** Object binding key for Commons' Log object */
    static final String JAVA_BINDING_LOG_OBJECT = "log";

    /** Object binding key for for Java Message object */
    static final String JAVA_BINDING_OUTBOUNDMESSAGE_OBJECT = "outboundMessage";
    
    /** Config param for the name of the JNDI queue to which the message will be sent */
    public static final String CONFIG_QUEUE_JNDI_NAME = "http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:to-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:jndiName";

    /** Config param for the flag to indicate if a JMS message has to be sent when the payload is an empty string */
    public static final String CONFIG_SEND_NULL_MESSAGE_FLAG = "http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:sendNullMessage";

    /** Config param for the name of the JNDI queue to which responses will be sent */
    public static final String CONFIG_REPLYTO_JNDI_NAME = "http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:replyTo-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:jndiName";

    /** Config param to indicate if the TI task should be failed on exception */
    public static final String CONFIG_FAIL_TASK_ON_EXCEPTION = "failTaskOnException";

    /** Config param for the name of the queue connection factory name */
    public static final String CONFIG_CONNECTION_FACTORY = "http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:to-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:connectionFactory";

	/**
	 * Config names can also carry steps in the database plugin namespace, which configNameToXPath
	 * turns into path separators as well.
	 */
	private static final String DB_NAMESPACE = "http://www.metasolv.com/Provisioning/database/DatabasePlugin/2006/02/28";

    /**
     * Convert a trace-style configuration name into XPath format.
     *
     * @param configName a syntactically-correct configuration name, e.g. {@link #CONFIG_URL}
     * @return an XPath representation of the same name
     */
    public static String configNameToXPath(final String configName)
    {
        // An empty prefix gives unqualified step names.
        return configNameToXPath(configName, "");
    }

    /**
     * Convert a trace-style configuration name into XPath format, using the given prefix for each step.
     *
     * @param configName a syntactically-correct configuration name, e.g. {@link #CONFIG_URL}
     * @param namespacePrefix the prefix put in place of each namespace
     * @return an XPath representation of the same name
     */
	private static String configNameToXPath(final String configName, String namespacePrefix) {
		// Order matters: the "-ns:" separators between steps become "/" first, and only the
		// leading "ns:" is stripped last. With an empty prefix, CONFIG_URL becomes
		// "implement/script/url".
		String result = StringUtils.replace(configName, "-" + NAMESPACE + ":", "/" + namespacePrefix);
		result = StringUtils.replace(result, "-" + DB_NAMESPACE + ":", "/" + namespacePrefix);
		// Any namespace that is left has no leading "-", so this removes only the first step's
		// prefix; database namespace steps are not matched here.
		result = StringUtils.replace(result, NAMESPACE + ":", namespacePrefix);
		return result;
	}
}
