package com.brivanex.oms.model.base;
import com.metasolv.oms.orderModel.x2002.x06.x25.HealthPoliciesDocument;
import com.metasolv.oms.orderModel.x2002.x06.x25.HealthPolicyType;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.DataDictionary;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplate;
import com.brivanex.oms.model.datadictionary.OrderTemplates;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.model.order.TaskOption;
import com.brivanex.oms.model.userinfo.UserInfoMgr;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.model.workgroup.UserName;
import com.brivanex.oms.model.workgroup.WorkgroupMgr;
import com.brivanex.oms.system.health.HealthPolicyRunner;
import com.brivanex.oms.view.rule.ConstraintResult;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.system.health.HealthCheckResultProvider;
import oracle.communications.ordermanagement.util.BaseEnvironment;
import oracle.communications.ordermanagement.util.configuration.DefaultParametersXMLDAO;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.commons.logging.Log;
import org.apache.xmlbeans.XmlException;
import org.jaxen.Function;
import org.jaxen.SimpleFunctionContext;
import org.jaxen.XPathFunctionContext;
import org.w3c.dom.Element;

public class BaseMetaData implements MetaData{

    private transient TimeZone dbTimeZone = null;
    private transient long serverDBTimeDiff = 0L;
    
	private Map<String,FixedHeader> fixedHeaderHashtable = null;
	private UserInfoMgr userInfoMgr = null;
	private WorkgroupMgr workgroupMgr = null;
	private DataDictionary dd = null;
	private Set<OrderType> orderTypesSet = null;
	private Set<OrderSource> orderSourceSet = null;
	private Map<Long,com.brivanex.oms.model.order.Process> processes = null;
	private Set<oracle.communications.ordermanagement.model.order.State> states = null;
	private Set<Status> statuses = null;
	private Map<String,String> configParameters = null;
	private Map<Task, Set<Status>> taskStatuses = null;
	private Set<CartridgeDef> cartridges = null;
	private final Map<Long,Task> notificationToTaskMap;

    private static final Log LOG;

	/**
	 *  Date denoting when the workgroup and user managers were last reloaded.
	 */
	private Date lastWorkgroupNUserReloadDate = null;

	private static int MAX_CONFIG_LINE_SIZE;
	
	/**
	 * The table is sorted by parameter name through the TreeMap. The name column is 100 wide: 99
	 * dashes plus a space. The default column is 8 wide: 7 dashes plus a space, which fits
	 * "false". The banner width comes from MAX_CONFIG_LINE_SIZE.
	 */
	private void logConfigParameters(Map<String,String> parameters) {
        StringBuilder buf = new StringBuilder();
        buf.append(SystemUtils.LINE_SEPARATOR );
        buf.append(SystemUtils.LINE_SEPARATOR );
        buf.append(StringUtils.repeat("*", MAX_CONFIG_LINE_SIZE) + SystemUtils.LINE_SEPARATOR );
        buf.append(BaseEnvironment.getProductName() + " Configuration Parameters" + SystemUtils.LINE_SEPARATOR );
        buf.append(StringUtils.repeat("*", MAX_CONFIG_LINE_SIZE) + SystemUtils.LINE_SEPARATOR );
        buf.append(StringUtils.rightPad("Parameter Name", 100));
        buf.append(StringUtils.rightPad("Default",  7+1));
        buf.append("Running Value" + SystemUtils.LINE_SEPARATOR);
        buf.append(StringUtils.repeat("-", 99 )); buf.append(" ");
        buf.append(StringUtils.repeat("-", 7 )); buf.append(" ");
        buf.append(StringUtils.repeat("-", 59 )); buf.append(SystemUtils.LINE_SEPARATOR);
    	Map<String,Object> sortedParams = new TreeMap<String,Object>(parameters);
    	for (String key: sortedParams.keySet()) {
    		String defaultValue = DefaultParametersXMLDAO.getParameterDefault(key);
			Boolean isDefault;
    		// A parameter is flagged as default only when its running value equals the default
    		// string exactly, including case. A parameter with no default is never flagged.
    		if (defaultValue!= null && defaultValue.equals(parameters.get(key)))
    			isDefault = Boolean.TRUE;
    		else
    			isDefault = Boolean.FALSE;
    		
    		buf.append(StringUtils.rightPad(key, 100));
    		buf.append(StringUtils.rightPad(isDefault.toString(), 7+1));
            buf.append(parameters.get(key) + SystemUtils.LINE_SEPARATOR);
    	}
		buf.append(SystemUtils.LINE_SEPARATOR);
    	if ( LOG.isInfoEnabled() )
            LOG.info(buf.toString());
    }

	/**
	 * Evaluates system health policies - returns a String of all messages.
	 */
	private String checkHealthPolicies(Element userParametersRoot) {
		// The shared health result is reset so that severities from an earlier run do not leak
		// into this one. The method returns the report table when the policy file loads. If it
		// does not, it returns the accumulated error text instead.
		HealthCheckResultProvider.getHealthCheckResult().reset();
        StringBuilder errorMessages = new StringBuilder();
		try {
			HealthPoliciesDocument healthPoliciesDoc = HealthPoliciesDocument.Factory.parse(Thread.currentThread().getContextClassLoader().getResource("/META-INF/systemHealthPolicies.xml"));
			
			StringBuilder buf = new StringBuilder();
			buf.append(SystemUtils.LINE_SEPARATOR );
			buf.append(SystemUtils.LINE_SEPARATOR );
			buf.append(StringUtils.repeat("*", 158)).append(SystemUtils.LINE_SEPARATOR);
			buf.append(BaseEnvironment.getProductName()).append(" System Health Policy Check").append(SystemUtils.LINE_SEPARATOR);
			buf.append("Fail Threshold: ").append(HealthCheckResultProvider.getThresholdAsString()).append(SystemUtils.LINE_SEPARATOR);
			buf.append("OSM will fail to start if any policy checks fail with a severity greater than the above configured threshold.").append(SystemUtils.LINE_SEPARATOR);
			buf.append("Supported threshold values include ").append(HealthCheckResultProvider.ConstraintSeverity.asString());
			buf.append(SystemUtils.LINE_SEPARATOR);
			buf.append(StringUtils.repeat("*", 158)).append(SystemUtils.LINE_SEPARATOR);
		    buf.append(StringUtils.rightPad("Policy Name", 75));
		    buf.append(StringUtils.rightPad("Health", 9));
		    buf.append(StringUtils.rightPad("Result", 14));
		    buf.append("Messages").append(SystemUtils.LINE_SEPARATOR);
		    buf.append(StringUtils.repeat("-", 74)); buf.append(" ");
		    buf.append(StringUtils.repeat("-", 8)); buf.append(" ");
		    buf.append(StringUtils.repeat("-", 13)); buf.append(" ");
		    buf.append(StringUtils.repeat("-", 59)); buf.append(SystemUtils.LINE_SEPARATOR);

			LOG.info("Evaluating system health policies - Running");
			// continuation lines of messages start under the "Messages" column
			String firstLinemessageIndent = StringUtils.repeat(" ", 98);
			String messageIndent = SystemUtils.LINE_SEPARATOR + firstLinemessageIndent;
			// A policy that throws gets no table row. Its error is logged, and the loop moves on
			// to the next policy.
			for (HealthPolicyType policy : healthPoliciesDoc.getHealthPolicies().getHealthPolicyArray() ) {
				try {
					Collection<ConstraintResult> results = new HealthPolicyRunner().checkHealthPolicy(policy,Locale.getDefault(),userParametersRoot);
					// Name and description are padded and then cut to exactly 75 characters, so
					// long text cannot shift the Health, Result and Messages columns. 75 + 9 + 14
					// = 98 matches the message indent.
					buf.append(StringUtils.rightPad(policy.getName()+" - "+policy.getDescription(), 75).substring(0,75));
					int maxSeverity = 0;
					StringBuilder messages = new StringBuilder();
					for (ConstraintResult result : results) {
						// This raises the process-wide maximum across all policies of this run.
						// The local maxSeverity covers only this policy's row.
						HealthCheckResultProvider.getHealthCheckResult().updateMaxSeverity(result.getSeverity());
					    maxSeverity = Math.max(maxSeverity,result.getSeverity());
					    for (String message : result.getMessages() ) {
					    	// A message after the first starts on a fresh line, because the
					    	// previous one ended with a line separator. It therefore needs the
					    	// 98-space indent to sit under the Messages column.
					    	if (messages.length() > 0) {
					    		messages.append(firstLinemessageIndent);
					    	}
					    	// This wraps at 60 characters and breaks long words. Each wrapped line
					    	// begins with a line separator plus the 98-space indent.
					    	messages.append(WordUtils.wrap(message, 60, messageIndent,true));
					    	messages.append(SystemUtils.LINE_SEPARATOR);
					    }
				    	// Results that produced messages are followed by a blank line, which
				    	// separates them from the next result.
				    	if (result.getMessages().size() > 0) {
				    		messages.append(SystemUtils.LINE_SEPARATOR);
				    	}
					}
					String baseSeverity = HealthCheckResultProvider.getSeverityAsString(maxSeverity).toUpperCase();
					// The severity name is upper-cased before it is compared with VALID, so the
					// VALID level prints as OK.
					buf.append(StringUtils.rightPad((baseSeverity.equals(HealthCheckResultProvider.ConstraintSeverity.VALID.toString())?"OK":baseSeverity), 9));
					buf.append(StringUtils.rightPad(((HealthCheckResultProvider.isPass(maxSeverity))?"Passed":"Failed"), 14));
					buf.append(messages);
					buf.append(SystemUtils.LINE_SEPARATOR);
				} catch (Exception x) {
			        errorMessages.append(SystemUtils.LINE_SEPARATOR);
					String message = "Error evaluating system health policy["+policy.getName()+"] desc["+policy.getDescription()+"]. Your system configuration cannot be verified - please correct this error and restart the application.";
					LOG.error(message,x);
					errorMessages.append(message);
					errorMessages.append(x);				
				}
			}
			LOG.info("Evaluating system health policies - Completed");
			buf.append(SystemUtils.LINE_SEPARATOR);
			buf.append(SystemUtils.LINE_SEPARATOR);
			return buf.toString();
		} catch (XmlException x) {
			String message = "Cannot parse system health policies[/META-INF/systemHealthPolicies.xml]";
			errorMessages.append("Cannot parse system health policies[/META-INF/systemHealthPolicies.xml]");
			errorMessages.append(x);
			LOG.error("Cannot parse system health policies[/META-INF/systemHealthPolicies.xml]",x);
		} catch (IOException x) {
			String message = "Cannot read system health policies[/META-INF/systemHealthPolicies.xml]";
			errorMessages.append("Cannot read system health policies[/META-INF/systemHealthPolicies.xml]");
			errorMessages.append(x);				
			LOG.error("Cannot read system health policies[/META-INF/systemHealthPolicies.xml]",x);
		} catch (Exception x) {
			String message = "Cannot process system health policies[/META-INF/systemHealthPolicies.xml]";
			errorMessages.append("Cannot process system health policies[/META-INF/systemHealthPolicies.xml]");
			errorMessages.append(x);
			LOG.error("Cannot process system health policies[/META-INF/systemHealthPolicies.xml]",x);
		} 
        return errorMessages.toString();
	}
	
	/**
	 * Adds com.brivanex.oms.util.net to the standard handler packages for loading URLs
	 */
	private void registerURLHandlers() {
		// The JDK separates handler packages with '|'. The indexOf check stops repeated calls from
		// appending the package twice, and it also skips the append if the name appears inside
		// another entry.
		final String urlHandlerProperty = "java.protocol.handler.pkgs";
		final String urlHandlerPackage = "com.brivanex.oms.util.net";
		String currHandlers = System.getProperty(urlHandlerProperty);
		if (currHandlers == null) {
			System.setProperty(urlHandlerProperty, urlHandlerPackage);
		} else if (currHandlers.indexOf(urlHandlerPackage) == -1) {
			System.setProperty(urlHandlerProperty, currHandlers + "|" + urlHandlerPackage);
		}
	}
	
	public void registerXPathFunction(String namespaceURI, String localName, Function function) {
		registerXPathFunctionStatic(namespaceURI,localName,function);
	}
	
	/**
	 * This registers on the single Jaxen XPathFunctionContext instance, so the function becomes
	 * visible to every XPath evaluation using that context, not just this object. A second
	 * registration under the same namespace and local name replaces the first.
	 */
	public static void registerXPathFunctionStatic(String namespaceURI, String localName, Function function) {
		((SimpleFunctionContext)XPathFunctionContext.getInstance()).registerFunction(namespaceURI, localName, function);
	}
	
	/**
	 * Retrieves a Map of system wide configuration parameters for the keys known to DefaultParametersXMLDAO.
	 * System property values take precedence over the user supplied parameters (System.getProperty(paramName,userParameters.get(paramName)));
	 * 
	 * @param userParameters - user supplied parameters.
	 * @return the validated user configuration parameters.
	 */
	private static Map<String,String> getConfigParameters(Map<String,String> userParameters) {
		// Every key known to DefaultParametersXMLDAO ends up in the result. The order of
		// precedence is: a system property, then the user map, then the default, then an empty
		// string. Blank values count as absent. userParameters must not be null.
		Map<String,String> configParameters = new HashMap<String,String>();
		for (String paramName : DefaultParametersXMLDAO.getKeyset()) {
			String value;
			String userValue = System.getProperty(paramName,userParameters.get(paramName));
                        boolean valueProvided = StringUtils.isNotBlank(userValue);
                        boolean valueValid = valueProvided && DefaultParametersXMLDAO.isValidValue(paramName, userValue);
			if (valueValid) {
				value = userValue;
			} else {
                            String defaultValue;
                            boolean defaultValid;
                            // This parameter's default is computed rather than read, and is always
                            // accepted. For example, a JVM in UTC+2 gives 7200000 ms / 1000 =
                            // 7200. getRawOffset ignores daylight saving.
                            if (!"database_timezone_offset".equals(paramName)) {
                                defaultValue = DefaultParametersXMLDAO.getParameterDefault(paramName);
                                defaultValid =
                                        StringUtils.isNotBlank(defaultValue) &&
                                                DefaultParametersXMLDAO.isValidValue(paramName, defaultValue);
                            } else {
                                // the database offset defaults to the local raw offset, in seconds
                                defaultValue = String.valueOf(TimeZone.getDefault().getRawOffset() / 1000);
                                defaultValid = true;
                            }

                            if (defaultValid) {
				  value = defaultValue;
				// This is also logged when no value was supplied at all, in which case userValue
				// prints as null.
				if (LOG.isDebugEnabled()) {
                                    LOG.debug("Invalid value (" + userValue + ") specified for (" + paramName + ") in configuration file. Defaulting to (" + defaultValue + ").");
				}
			  } else {
				value = "";
			  }
			}
			configParameters.put(paramName, value);
		}
		return configParameters;
	}

	/**
	 * @return the Task associated with the notificationID passed as a parameter.
	 */
	public Task getTaskForNotification(final long notificationId) {
		return notificationToTaskMap.get(new Long(notificationId));
	}
	
	public long getMinimumSuspendStateID() {
		return 10000L;
	}

	/**
	 * This gives a calendar set to the current time in the database zone resolved by
	 * getDBTimeZone.
	 */
	public Calendar newDBCalendar() {
            return Calendar.getInstance(getDBTimeZone());
	}    
    
    public long getSrvDBTimeDiff() {
        return serverDBTimeDiff;
    }

    /**
     * Returns the database time zone.
     * @return the time zone based on the value of the
     * database_timezone_offset (seconds) parameter, or the default time zone if it is not set.
     */
    public TimeZone getDBTimeZone() {
        // The zone is computed once and then cached, so later changes to the parameter have no
        // effect. Because the field is transient, a deserialized instance recomputes it on first
        // use.
        if ( dbTimeZone == null ) {
            // Integer.MAX_VALUE is the fallback passed in, and it is read here as "parameter not
            // set", which selects the JVM default zone.
            int dbOffset = getParameterAsInt("database_timezone_offset", Integer.MAX_VALUE);
            if ( dbOffset == Integer.MAX_VALUE )
                dbTimeZone = TimeZone.getDefault();
            else {
                String timeZoneID = toGMTID(dbOffset);
                dbTimeZone = TimeZone.getTimeZone(timeZoneID);
            }
        }
        return dbTimeZone;
    }

    /**
     * Converts an offset in seconds to a custom GMT ID, dropping leftover seconds. For example,
     * -19800 gives 5 hours and (19800 - 18000) / 60 = 30 minutes, so "GMT-5:30". 3600 gives
     * "GMT+1:00". TimeZone.getTimeZone falls back to GMT for IDs whose hours it does not accept.
     */
    private String toGMTID( int dbOffset) {
        int seconds = Math.abs( dbOffset);
        int hours = seconds / 3600;
        int minutes = ((seconds) - hours * 60 * 60)/60;
        return  "GMT" + (dbOffset < 0 ? "-" : "+") + hours +
            (minutes < 10 ? ":0" + minutes : ":" + minutes);
    }

    /**
     * Each call builds a new set, so callers may modify it without touching the header map. The
     * map must already be populated.
     */
    public Set<FixedHeader> getFixedHeaders() {
		HashSet<FixedHeader> subSet = new HashSet<FixedHeader>();
		Iterator<FixedHeader> it = fixedHeaderHashtable.values().iterator();
		while (it.hasNext()) {
			subSet.add(it.next());
		}
		return subSet;	
	}

	public UserInfoMgr getUserInfoManager() { 
		return this.userInfoMgr;
	}

	public WorkgroupMgr getWorkgroupManager() {
		return this.workgroupMgr;
	}

	/**
	 * Both managers are replaced and the reload time is stamped. Callers that still hold the
	 * previous manager objects keep using them.
	 */
	public void reloadWorkgroupNUserManager() {
		workgroupMgr = new WorkgroupMgr(getMasterOrderTemplate(),this);
		userInfoMgr = new UserInfoMgr(this);
		lastWorkgroupNUserReloadDate = new Date();
	}

	public DataDictionary getDataDictionary() {
		return this.dd;
	}

    public MasterOrderTemplate getMasterOrderTemplate() {
        return MasterOrderTemplate.getInstance();
    }

    public static MasterOrderTemplate getMasterOrderTemplateStatic() {
        return MasterOrderTemplate.getInstance();
    }

    public OrderTemplates getOrderTemplates() {
		return getOrderTemplatesPrivateStatic();
	}

	private static OrderTemplates getOrderTemplatesPrivateStatic() {
		return OrderTemplates.getInstance();
	}
	
	/**
	 * This returns null until the set has been loaded. Otherwise it returns a read-only view that
	 * reflects later changes to the underlying set. The same rule holds for sources, processes,
	 * statuses and states.
	 */
	public Set<OrderType> getOrderTypes() {
		if (orderTypesSet == null) {
		 return null;
		}else {
		 return Collections.unmodifiableSet(orderTypesSet);
		}
	}
	
	
	/**
	 * Types from different cartridges are merged by equality, so duplicates collapse. An empty
	 * collection yields an empty set.
	 */
	public Set<OrderType> getOrderTypes(Collection<CartridgeDef> cartridges) {
		Set<OrderType> ordTypes = new HashSet<OrderType>();
        Iterator<CartridgeDef> itera = cartridges.iterator();
		while (itera.hasNext()) {
            CartridgeDef cart = itera.next();
			ordTypes.addAll(getOrderTypes(cart.getID()));
        }
		return Collections.unmodifiableSet(ordTypes);
	}
	
	public Set<OrderSource> getOrderSources() {
		if (orderSourceSet == null) {
		 return null;
		}else {
		 return Collections.unmodifiableSet(orderSourceSet);
		}
	}
	
	public Set<OrderSource> getOrderSources(Collection<CartridgeDef> cartridges) {
		Set<OrderSource> ordSrcs = new HashSet<OrderSource>();
		Iterator<CartridgeDef> itera = cartridges.iterator();
		while (itera.hasNext()) {
			CartridgeDef cart = itera.next();
			ordSrcs.addAll(getOrderSources(cart.getID()));
		}
		return Collections.unmodifiableSet(ordSrcs);
	}
	
	/**
	 * The lookup goes through getOrderSources(), so it fails if sources have not been loaded. A
	 * cartridge with no sources yields an empty set.
	 */
	public Set<OrderSource> getOrderSources(long cartridgeID) {
		Iterator<OrderSource> iterator = getOrderSources().iterator();
		HashSet<OrderSource> sources = new HashSet<OrderSource>();
		while(iterator.hasNext())
		{
			OrderSource source = iterator.next();
			if(source.getCartridgeID() == cartridgeID)
				sources.add(source);
		}
		return Collections.unmodifiableSet(sources);
	}
	
	/**
	 * Mnemonics are matched without regard to case, so every source whose mnemonic matches in any
	 * case is returned.
	 */
	public Set<OrderSource> getOrderSources(String mnemonic) {
		Iterator<OrderSource> iterator = getOrderSources().iterator();
		HashSet<OrderSource> sources = new HashSet<OrderSource>();
		while(iterator.hasNext())
		{
			OrderSource source = iterator.next();
			if(source.getMnemonic().equalsIgnoreCase(mnemonic))
				sources.add(source);
		}
		return Collections.unmodifiableSet(sources);
	}
	
	public Set<UserName> getUsernames() {
		return getWorkgroupManager().getUsernames();
	}

	public Set<UserName> getUsernamesIncludingLDAPUsers() {
		return getWorkgroupManager().getUsernamesIncludingLDAPUsers();
	}
	
	public Map<Long,com.brivanex.oms.model.order.Process> getProcesses() {
		if (processes == null) {
		 return null;
		}else {
		 return Collections.unmodifiableMap(processes);
		}
	}
	
	public Set<com.brivanex.oms.model.order.Process> getProcesses(List<CartridgeDef> cartridges) {
		Set<com.brivanex.oms.model.order.Process> procs = new HashSet<com.brivanex.oms.model.order.Process>();
		Iterator<CartridgeDef> itera = cartridges.iterator();
		while (itera.hasNext()) {
			CartridgeDef cart = itera.next();
			procs.addAll(getProcesses(cart.getID()));
		}
		return Collections.unmodifiableSet(procs);
	}

	public Set<com.brivanex.oms.model.order.Process> getProcesses(String mnemonic) {
		Iterator<com.brivanex.oms.model.order.Process> iter;
		Set<com.brivanex.oms.model.order.Process> subset = new HashSet<com.brivanex.oms.model.order.Process>();
		
		iter = getProcesses().values().iterator();
		while (iter.hasNext()) {
			com.brivanex.oms.model.order.Process p = iter.next();
			if (p.getMnemonic().equalsIgnoreCase(mnemonic)) {
				subset.add(p);
			}
		}
		
		return Collections.unmodifiableSet(subset);
	}

	public Set<com.brivanex.oms.model.order.Process> getProcesses(long cartridgeID) {
		Iterator<com.brivanex.oms.model.order.Process> iterator = getProcesses().values().iterator();
		HashSet<com.brivanex.oms.model.order.Process> procs = new HashSet<com.brivanex.oms.model.order.Process>();
		while(iterator.hasNext())
		{
			com.brivanex.oms.model.order.Process proc = iterator.next();
			if(proc.getCartridgeID() == cartridgeID)
				procs.add(proc);
		}
		return Collections.unmodifiableSet(procs);
	}
	
	/**
	 * This returns the first match in map iteration order, or null if none matches. Mnemonic
	 * comparison ignores case.
	 */
	public com.brivanex.oms.model.order.Process getprocess(String mnemonic, long cartridgeID) {
		Iterator<com.brivanex.oms.model.order.Process> iter;
		
		iter = getProcesses().values().iterator();
		while (iter.hasNext()) {
			com.brivanex.oms.model.order.Process proc = iter.next();
			if (proc.getMnemonic().equalsIgnoreCase(mnemonic) && proc.getCartridgeID() == cartridgeID) {
				return proc;
			}
		}
		return null;
	}
	
	public Set<Status> getStatuses() {
		if (statuses == null) {
		 return null;
		}else {		 
		 return Collections.unmodifiableSet(statuses);
		}
	}

	public Set<Status> getStatuses(Collection<CartridgeDef> cartridges) {
		Set<Status> statusSet = new HashSet<Status>();
        Iterator<CartridgeDef> itera = cartridges.iterator();
        while (itera.hasNext()) {
            CartridgeDef cart = itera.next();
			statusSet.addAll(getStatuses(cart.getID()));
        }
		return Collections.unmodifiableSet(statusSet);
	}
	
	public Set<oracle.communications.ordermanagement.model.order.State> getStates() {
		if (states == null) { 
		 return states;
		}
		return Collections.unmodifiableSet(states);
	}
	
	public Set<oracle.communications.ordermanagement.model.order.State> getStates(Collection<CartridgeDef> cartridges) {
		Set<oracle.communications.ordermanagement.model.order.State> stateSet = new HashSet<oracle.communications.ordermanagement.model.order.State>();
		Iterator<CartridgeDef> itera = cartridges.iterator();
		while (itera.hasNext()) {
			CartridgeDef cart = itera.next();
			stateSet.addAll(getStates(cart.getID()));
		}
		return Collections.unmodifiableSet(stateSet);
	}

	/**
	 * The options are rebuilt from the workgroup manager on every call, and only tasks that report
	 * themselves as valid options are included.
	 */
	public Set<TaskOption> getTaskOptions() {
		HashSet<TaskOption> taskOptions = new HashSet<TaskOption>();
		for (Task task: workgroupMgr.getAllTasks()) {
			if (task.isValidTaskOption()) {
				taskOptions.add(new TaskOption(task));
			}
		}
		return Collections.unmodifiableSet(taskOptions);
	}
	
	/**
	 * Each cartridge triggers a full rebuild of all task options before filtering, so cost grows
	 * with the number of cartridges.
	 */
	public Set<TaskOption> getTaskOptions(List<CartridgeDef> cartridges) {
		Set<TaskOption> taskOptionSet = new HashSet<TaskOption>();
		Iterator<CartridgeDef> itera = cartridges.iterator();
		while (itera.hasNext()) {
			CartridgeDef cart = itera.next();
			taskOptionSet.addAll(getTaskOptions(cart.getID()));
		}
		return Collections.unmodifiableSet(taskOptionSet);
	}
	
	public Set<TaskOption> getTaskOptions(long cartridgeID) {
		Iterator<TaskOption> iterator = getTaskOptions().iterator();
		HashSet<TaskOption> tskOptions = new HashSet<TaskOption>();
		while(iterator.hasNext())
		{
			TaskOption tskoption = iterator.next();
			if(tskoption.getCartridgeID() == cartridgeID)
				tskOptions.add(tskoption);
		}
		return Collections.unmodifiableSet(tskOptions);
	}

	/**
	 * This returns null for a task with no entry. Unlike the other getters, it returns the stored
	 * set and does not wrap it in a read-only view.
	 */
	public Set<Status> getStatuses(Task task) {
		return taskStatuses.get(task);
	}
}
