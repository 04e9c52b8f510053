package oracle.communications.ordermanagement.automation.deploy;

import com.metasolv.oms.automationMap.x2001.x11.x23.AutomationPlugIn;
import com.metasolv.oms.automationMap.x2001.x11.x23.Event;
import com.metasolv.oms.automationMap.x2001.x11.x23.InternalReceiver;
import com.metasolv.oms.automationMap.x2001.x11.x23.OrderNotification;
import com.metasolv.oms.automationMap.x2001.x11.x23.SystemNotification;
import com.metasolv.oms.automationMap.x2001.x11.x23.TaskNotification;

import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * A class that builds AutomatorInfo from an automation plugin configuration xml file
 */
public final class AutomatorInfoBuilder {

	/**
	 * This is the default connection factory for implement properties that do not name one.
	 */
	private static final String OMS_CONN_FACTORY = "mslv/oms/oms1/internal/jms/ConnectionFactory"; //$NON-NLS-1$
	private static final String ORDER_NOTIFICATION_MARK = "om:on"; //$NON-NLS-1$
	private static final String TASK_NOTIFICATION_MARK = "om:tn"; //$NON-NLS-1$
	/**
	 * All internal plugin JNDI names start with this root.
	 */
	private static final String AUTOMATION_PLUGIN_ROOT = "/automation/plugin/internal/"; //$NON-NLS-1$

    
    /**
     * All members are static, so no instance is created.
     */
    private AutomatorInfoBuilder()
    {	    	
    }
    
    /**
     * Builds the initial AutomatorInfo object from Automator Element
     * 
     * @param automatorElem the Automator Element
     * @param namespace the cartridge namespace
     * @param version the cartridge version
     * @return the AutomatorInfo
     * 
     * @throws BuildException
     */
    public static AutomatorInfo initAutomatorInfo(Element automatorElem, String namespace, String version) throws BuildException {
    	AutomatorInfo autoInfo = new AutomatorInfo();
		Properties dispatcherProperties = new Properties();
		autoInfo.setPluginProperties(new Properties());
		
		autoInfo.setDispatcherProperties(dispatcherProperties);
    	
    	// The local name of the node will be automatorType
    	String autoType = XMLHelper.getLocalName(automatorElem);
    	// Only these two automator types are accepted. The type is stored both on the info and as
    	// the "automator-type" dispatcher property.
    	if ("taskAutomator".equals(autoType) ||                                                    //$NON-NLS-1$
    		"notificationAutomator".equals(autoType))                                              //$NON-NLS-1$
    	{
    		autoInfo.setAutomatorType(autoType);
    		dispatcherProperties.setProperty("automator-type", autoType); //$NON-NLS-1$
    	}
    	else  {
    		throw new BuildException("Unknown automator type: " + autoType);  //$NON-NLS-1$
    	}
    	// The arguments are defaults. cartridgeNamespace and cartridgeVersion children can
    	// override them.
    	autoInfo.setNamespace(namespace);
		autoInfo.setVersion(version);
    	NodeList children = automatorElem.getChildNodes();
		int length = children.getLength();
		for (int i = 0; i < length; i++) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element) node;
				String name = XMLHelper.getLocalName(child);
				if ("pluginJndiName".equals(name)) {                                               //$NON-NLS-1$
					String plugin = XMLHelper.getText(child);
					// For an internal receiver this value is later replaced by the computed name
					// if 'receive' comes after this element. The dispatcher property keeps the
					// value given here.
					autoInfo.setPluginJndiName(plugin);
					dispatcherProperties.setProperty(name, plugin);
				} else if ("ejbName".equals(name)) {                                               //$NON-NLS-1$
					String ejbName = XMLHelper.getText(child);
					autoInfo.setEJBName(ejbName);
				} else if ("className".equals(name)) {                                             //$NON-NLS-1$
					String className = XMLHelper.getText(child);
					autoInfo.setPluginClassName(className);
				} else if ("runAs".equals(name)) {                                                 //$NON-NLS-1$
					String user = XMLHelper.getText(child);
					autoInfo.setRunAs(user);
				} else if ("receive".equals(name)) {                                               //$NON-NLS-1$
					// Children are handled in document order, and the receive step builds the
					// plugin JNDI name from the namespace and version known at that moment. A
					// cartridgeNamespace or cartridgeVersion element placed after 'receive'
					// changes the stored values but not the name already built.
					processReceive(child, autoInfo);
				} else if ("implement".equals(name)) {                                             //$NON-NLS-1$
					processImplement(child, autoInfo);
				} else if ("cartridgeNamespace".equals(name)) {                                    //$NON-NLS-1$
					autoInfo.setNamespace(XMLHelper.getText(child));
				} else if ("cartridgeVersion".equals(name)) {                                      //$NON-NLS-1$
					autoInfo.setVersion(XMLHelper.getText(child));
				} else if ("componentCartridgeNamespace".equals(name)) {                           //$NON-NLS-1$
					autoInfo.setComponentNamespace(XMLHelper.getText(child));
				} else if ("componentCartridgeVersion".equals(name)) {                             //$NON-NLS-1$
					autoInfo.setComponentVersion(XMLHelper.getText(child));
				} else if ("failTaskOnException".equals(name)) {
					// Boolean.valueOf gives true only for "true" in any case; any other text,
					// including empty text, gives false.
					autoInfo.setFailTaskOnException(Boolean.valueOf(XMLHelper.getText(child)));    //$NON-NLS-1$
				} else if ("annotation".equalsIgnoreCase(name)) {
					// annotations are ignored
				} else {
					// Every element name other than those above (and annotation in any case) stops
					// the build.
					throw new BuildException(name + " is an invalid element name.  Ensure XML validation is turned on.");    //$NON-NLS-1$
				}
			}
		}
    	return autoInfo;
    }
    
    /*
     * Process the 'receive' element.
     */
    private static void processReceive(Element receive, AutomatorInfo autoInfo)
    		throws BuildException
    {
    	// Need to remove the namespace prefix if present
    	String receiverType = receive.getAttribute("xsi:type");                                    //$NON-NLS-1$
        String localReceiverType;
       
        // Need to remove the namespace prefix, if it is present
        try
        {
            // With no colon, lastIndexOf returns -1 and substring(0) keeps the whole value, so
            // 'xsi:InternalReceiver' and 'InternalReceiver' both become 'InternalReceiver'.
            localReceiverType = receiverType.substring(receiverType.lastIndexOf(':')+1);
        }
        catch (IndexOutOfBoundsException iobe)
        {
            localReceiverType = receiverType;
        }

    	if ("InternalReceiver".equals(localReceiverType))                                          //$NON-NLS-1$
    	{
    		if ("taskAutomator".equals(autoInfo.getAutomatorType()))                               //$NON-NLS-1$
    			autoInfo.setReceiverType("Task");                                                  //$NON-NLS-1$
    		else if ("notificationAutomator".equals(autoInfo.getAutomatorType()))                  //$NON-NLS-1$
    			autoInfo.setReceiverType("Notification");                                          //$NON-NLS-1$
    		else
    			throw new BuildException(localReceiverType+" is an invalid automatorType type[" + autoInfo.getAutomatorType() + "] Ensure XML validation is turned on.");                          //$NON-NLS-1$
    		processInternalReceiver(receive, autoInfo);
    	} else if ("ExternalReceiver".equals(localReceiverType))                                   //$NON-NLS-1$
    	{
    		autoInfo.setInternalReceiver(false);
    		processExternalReceiver(receive, autoInfo);
    	} else
    		throw new BuildException(localReceiverType+" is an invalid receiver type[" + localReceiverType + "] Ensure XML validation is turned on.");                                         //$NON-NLS-1$
    }
    
    
    /*
     * Process the 'receive' element for an 'InternalReceiver' type.
     */
    private static void processInternalReceiver(Element receive, AutomatorInfo autoInfo)
    			throws BuildException
    {
    	// Modes are collected before any JNDI name is built, because the task and
    	// task-notification names include them.
    	processExecutionModes(receive, autoInfo);
    	if ("taskAutomator".equals(autoInfo.getAutomatorType()))                                   //$NON-NLS-1$
    	{
    		List<Element> mnemonicElems = XMLHelper.getChildElements(receive, "mnemonic");         //$NON-NLS-1$
    		String mnemonic = null;
    		// With no mnemonic element, the string "null" becomes part of the task JNDI name.
    		if (mnemonicElems.size() > 0) {
    			mnemonic = XMLHelper.getText(mnemonicElems.get(0));
    		}
    		autoInfo.setMnemonic(mnemonic);
    		autoInfo.setPluginJndiName(createPluginInternalReceiverJndiName(autoInfo.getNamespace(),
    				autoInfo.getVersion(),
    				mnemonic,
    				autoInfo.getTaskExecutionModes()));
    	}
    	else
    	{
    		// Only the first event element is used, and any further ones are ignored.
    		List<Element> eventElems = XMLHelper.getChildElements(receive, "event");               //$NON-NLS-1$
    		// for new notifications, EJB plugins specify an 'event' element
    		if(!eventElems.isEmpty()) {
    			processEvent(eventElems.get(0), autoInfo);
    		} else {
    			// For old notifications, EJB plugins specify a 'mnemonic' element
    			processNotificationAutomatorMnemonicLegacy(receive, autoInfo);
    		}
    	}
    }

    /**
     * Composes JNDI name for plugin with internal task receiver.
     *
     * @param cartridgeNamespace the cartridge name space
     * @param cartridgeVersion the cartridge version
     * @param taskName the task mnemonic
     * @param taskExecutionModes the task execution modes.
     *
     * @return  the JNDI name for plugin with internal task receiver.
     */
    public static String createPluginInternalReceiverJndiName(String cartridgeNamespace,
                                                              String cartridgeVersion,
                                                              String taskName,
                                                              Collection<TaskExecutionMode.Type> taskExecutionModes)
    {
        String result;

        // The TreeSet sorts the modes by enum order and drops duplicates, so the same set of modes
        // in any order or repetition gives the same JNDI name.
        Collection<TaskExecutionMode.Type> sortedExecutionMOdes = new TreeSet<TaskExecutionMode.Type>(taskExecutionModes);

        String nsAndVersion = cartridgeNamespace + "/" + cartridgeVersion;     //$NON-NLS-1$
        // For namespace N, version V, mnemonic K and DO only, the result is
        // /automation/plugin/internal/task/N/V/K/DO.
        result = AutomatorInfo.normalizeJNDIName("/automation/plugin/internal/task/" //$NON-NLS-1$
                + (nsAndVersion
                + "/" + taskName //$NON-NLS-1$
                + "/" + getExecutionModeNames(sortedExecutionMOdes))); //$NON-NLS-1$

        result = AutomatorInfo.normalizeJNDIName(result);
        return result;
    }
    
    
    /**
     * Creates an internal notification plug-in's JNDI name
     *
     * @param plugin The automation plugin
     *
     * @return The JNDI name
     */
    public static String createPluginNotificationJndiName(AutomationPlugIn plugin)
    {
        // This builds the same names that processEvent stores, starting from the typed plugin
        // model instead of the DOM. Anything other than an internal receiver with an event set
        // falls through to the exception below.
        if ((plugin.getReceive() instanceof InternalReceiver)) {
            InternalReceiver internalReceiver = (InternalReceiver) plugin.getReceive();
            if (internalReceiver.isSetEvent()) {
                Event event = internalReceiver.getEvent();
                if (event instanceof OrderNotification) {
                    OrderNotification orderNotificationEvent = (OrderNotification) event;
                    return createPluginOrderNotificationJndiName(
                        plugin.getCartridgeNamespace(), plugin.getCartridgeVersion(),
                        orderNotificationEvent.getOrderType(), orderNotificationEvent.getOrderSource(),
                        orderNotificationEvent.getMilestone().toString());

                } else if (event instanceof SystemNotification) {
                    return createPluginSystemNotificationJndiName(plugin.getCartridgeNamespace(),
                        plugin.getCartridgeVersion(), ((SystemNotification) event).getMnemonic());
                } else if (event instanceof TaskNotification) {
                	 TaskNotification taskNotification = (TaskNotification) event;
                    return createPluginTaskNotificationWithExecModesJndiName(
                    	plugin.getCartridgeNamespace(),
                    	plugin.getCartridgeVersion(),
                    	taskNotification.getMnemonic(),
                    	taskNotification.getState(),
                    	TaskExecutionMode.fromAutomationExecutionModes(internalReceiver.getExecutionModes()));
                } else {
                    throw new IllegalArgumentException("Unknown event type[" + event.getClass() + "]");                                              //$NON-NLS-1$
                }
            }
        }

        throw new IllegalArgumentException("Unknown AutomationPlugIn. Expecting internal receiver notification type");
    }
    
   

    /**
     * Composes JNDI name for plugin with internal orderNotification for order type, source and milestone.
     * @param cartridgeNamespace the cartridge name space
     * @param cartridgeVersion the cartridge version
     * @param orderType the order type
     * @param orderSource the order source
     * @param orderMilestone the order milestone
     * @return JNDI name for plugin with internal orderNotification for order type, source and milestone.
     */
    public static String createPluginOrderNotificationJndiName(String cartridgeNamespace, String cartridgeVersion,
            String orderType, String orderSource, String orderMilestone) {
        String result;
        String nsAndVersion = cartridgeNamespace + "/" + cartridgeVersion;     //$NON-NLS-1$
        // Source comes before type in the name even though the parameters take type first. Given
        // namespace N, version V, type T, source S and milestone M, the result is
        // /automation/plugin/internal/orderNotification/N/V/om:on-S-T-M before normalization.
        result = AUTOMATION_PLUGIN_ROOT + "orderNotification/" //$NON-NLS-1$
                + ((nsAndVersion + "/" + ORDER_NOTIFICATION_MARK + "-" + orderSource + "-" + orderType + "-" + orderMilestone)); //$NON-NLS-1$

        result = AutomatorInfo.normalizeJNDIName(result);
        return result;
    }


    /**
     * Composes JNDI name for plugin with internal systemNotification for event mnemonic.
     * @param cartridgeNamespace the cartridge name space
     * @param cartridgeVersion the cartridge version
     * @param eventMnemonic the event mnemonic
     * @return JNDI name for plugin with internal systemNotification for event mnemonic.
     */
    public static String createPluginSystemNotificationJndiName(String cartridgeNamespace, String cartridgeVersion, String eventMnemonic) {
        String result;
        String nsAndVersion = cartridgeNamespace + "/" + cartridgeVersion;
        result = AUTOMATION_PLUGIN_ROOT + "systemNotification/" //$NON-NLS-1$
                + ((nsAndVersion + "/" + eventMnemonic)); //$NON-NLS-1$

        result = AutomatorInfo.normalizeJNDIName(result);
        return result;

    }

    /**
     * Composes JNDI name for plugin with internal taskNotification for task mnemonic and execution modes.
     *
     * @param cartridgeNamespace the cartridge name space
     * @param cartridgeVersion the cartridge version
     * @param mnemonic the task mnemonic
     * @param taskState the task state
     * @param taskExecutionModes the task execution modes
     * @return JNDI name for plugin with internal taskNotification for task mnemonic and execution modes.
     */
    public static String createPluginTaskNotificationWithExecModesJndiName(String cartridgeNamespace,
                                                                String cartridgeVersion,
                                                                String mnemonic,
                                                                String taskState,
                                                                Collection<TaskExecutionMode.Type> taskExecutionModes) {
        Collection<TaskExecutionMode.Type> sortedExecutionModes = new TreeSet<TaskExecutionMode.Type>(taskExecutionModes);

        String result;
        String nsAndVersion = cartridgeNamespace + "/" + cartridgeVersion;     //$NON-NLS-1$
        // For namespace N, version V, mnemonic K, state X and DO only, the result is
        // /automation/plugin/internal/taskNotification/N/V/om:tn-K-X/DO before normalization.
        result = AUTOMATION_PLUGIN_ROOT + "taskNotification/" //$NON-NLS-1$
                 + (nsAndVersion + "/" + TASK_NOTIFICATION_MARK + "-" + mnemonic + "-" + taskState + "/" + getExecutionModeNames(sortedExecutionModes)); //$NON-NLS-1$

        result = AutomatorInfo.normalizeJNDIName(result);
        return result;
    }


    /*
     * Process the 'event' child element of 'receive' for an 'InternalReceiver' type.
     */
    private static void processEvent(Element event, AutomatorInfo autoInfo)
                throws BuildException
    {

    	List<Element> mnemonicElems = XMLHelper.getChildElements(event, "mnemonic");               //$NON-NLS-1$
		String mnemonic = null;
		if (mnemonicElems.size() > 0) {
			mnemonic = XMLHelper.getText(mnemonicElems.get(0));
		}
		
		//Need to check the type of event
		// Need to remove the namespace prefix if present
    	String eventType = event.getAttribute("xsi:type");                                    //$NON-NLS-1$
        String localEventType;
       
        // Need to remove the namespace prefix, if it is present
        try
        {
        	localEventType = eventType.substring(eventType.lastIndexOf(':')+1);
        }
        catch (IndexOutOfBoundsException iobe)
        {
        	localEventType = eventType;
        }
    	
    	// An event type other than the three handled here leaves the event type and JNDI name
    	// unchanged, and no exception is raised.
    	if ("OrderNotification".equals(localEventType))                                         //$NON-NLS-1$
    	{
    		autoInfo.setEventType(AutomatorInfo.EventType.ORDER);
    		NodeList children = event.getChildNodes();
    		String orderType = null;
    		String orderSource = null;
    		String orderMilestone = null;
    		String notificationView = null;
    		int length = children.getLength();
    		for (int i = 0; i < length; i++) {
    			Node node = children.item(i);
    			if (node.getNodeType() == Node.ELEMENT_NODE) {
    				Element child = (Element) node;
    				String name = XMLHelper.getLocalName(child);
    				if ("orderSource".equals(name))                                             //$NON-NLS-1$
    				{
    					orderSource = XMLHelper.getText(child);
    				}
    				else if ("orderType".equals(name))                                          //$NON-NLS-1$
    				{
    					orderType = XMLHelper.getText(child);
    				}
    				else if ("milestone".equals(name))                                          //$NON-NLS-1$
    				{
    					orderMilestone = XMLHelper.getText(child);
    				}
    				else if ("notificationView".equals(name))                                   //$NON-NLS-1$
    				{
    					notificationView = XMLHelper.getText(child);
    				}
    			}
    		}
    		
    		autoInfo.setOrderSource(orderSource);
    		autoInfo.setOrderType(orderType);
    		// The milestone text is passed raw to the JNDI name but converted for the stored
    		// milestone.
    		autoInfo.setOrderMilestone(AutomatorInfo.OrderMilestone.getOrderMilestone(orderMilestone));
    		autoInfo.setNotificationViewMnemonic(notificationView);

    		autoInfo.setPluginJndiName(createPluginOrderNotificationJndiName(autoInfo.getNamespace(),
    				autoInfo.getVersion(),
    				orderType,
    				orderSource,
    				orderMilestone));
    	}
    	else if ("SystemNotification".equals(localEventType))                                   //$NON-NLS-1$
    	{
    		autoInfo.setEventType(AutomatorInfo.EventType.SYSTEM);
    		autoInfo.setMnemonic(mnemonic);

    		autoInfo.setPluginJndiName(createPluginSystemNotificationJndiName(autoInfo.getNamespace(),
    				autoInfo.getVersion(),
    				mnemonic));
    	}
    	else if ("TaskNotification".equals(localEventType))                                     //$NON-NLS-1$
    	{
    		autoInfo.setEventType(AutomatorInfo.EventType.TASK);
    		autoInfo.setMnemonic(mnemonic);
    		NodeList children = event.getChildNodes();
    		String taskState = null;
    		int length = children.getLength();
    		for (int i = 0; i < length; i++) {
    			Node node = children.item(i);
    			if (node.getNodeType() == Node.ELEMENT_NODE) {
    				Element child = (Element) node;
    				String name = XMLHelper.getLocalName(child);
    				if ("state".equals(name))                                                   //$NON-NLS-1$
    				{
    					taskState = XMLHelper.getText(child);
    				}
    			}
    		}

    		autoInfo.setTaskState(taskState);

    		autoInfo.setPluginJndiName(createPluginTaskNotificationWithExecModesJndiName(autoInfo.getNamespace(),
    				autoInfo.getVersion(),
    				mnemonic,
    				taskState,
    				autoInfo.getTaskExecutionModes()));
    	}


    }

    
    /**
     * Extracts the order and system notification mnemonic information from an automation plugin
     * configuration. This method captures legacy plug-in's notification mnemonic strings
     *
     * @param receive The receive element
     * @param autoInfo The automator info
     *
     * @throws BuildException
     */
    @Deprecated
    private static void processNotificationAutomatorMnemonicLegacy(
        final Element receive, final AutomatorInfo autoInfo) throws BuildException
    {
    	List<Element> mnemonicElems = XMLHelper.getChildElements(receive, "mnemonic");           //$NON-NLS-1$
    	String mnemonic = null;
		if (mnemonicElems.size() > 0) {
			mnemonic = XMLHelper.getText(mnemonicElems.get(0));
		}
		String nsAndVersion = autoInfo.getNamespace() + "/" + autoInfo.getVersion();         //$NON-NLS-1$

  		// A null mnemonic, or one without either mark, is treated as a system notification.
  		if (((mnemonic != null) && mnemonic.startsWith(TASK_NOTIFICATION_MARK)) ||
		   (mnemonic != null && mnemonic.startsWith(ORDER_NOTIFICATION_MARK)))
		{
   			// A legacy mnemonic is split on '-': the first token is the mark, then "om:on-S-T-M"
   			// gives source S, type T and milestone M, and "om:tn-K-X" gives task K and state X. If
   			// a token is missing, nextToken throws NoSuchElementException. A token that itself
   			// contains '-' shifts the remaining fields.
   			StringTokenizer tokenizer = new StringTokenizer(mnemonic, "-");                  //$NON-NLS-1$
			// skip the notification mark
			tokenizer.nextToken();
			if(mnemonic.startsWith(ORDER_NOTIFICATION_MARK)) {
	    		autoInfo.setEventType(AutomatorInfo.EventType.ORDER);
				String orderSource = tokenizer.nextToken();
				autoInfo.setOrderSource(orderSource);
				String orderType = tokenizer.nextToken();
				autoInfo.setOrderType(orderType);
				String orderMilestone = tokenizer.nextToken();
				autoInfo.setOrderMilestone(AutomatorInfo.OrderMilestone.getOrderMilestone(orderMilestone));
				// The full legacy mnemonic is used as the last path segment. Because it keeps the
				// "om:on-source-type-milestone" order, it matches the name that
				// createPluginOrderNotificationJndiName builds from the same parts.
				autoInfo.setPluginJndiName(AutomatorInfo.normalizeJNDIName(AUTOMATION_PLUGIN_ROOT + "orderNotification/"   //$NON-NLS-1$
						+ nsAndVersion + "/" + mnemonic));                              //$NON-NLS-1$
			} else {

				autoInfo.setEventType(AutomatorInfo.EventType.TASK);
				String taskMnemonic = tokenizer.nextToken();
				autoInfo.setMnemonic(taskMnemonic);
				String taskState = tokenizer.nextToken();

				Collection<TaskExecutionMode.Type> sortedExecutionMOdes = new TreeSet<TaskExecutionMode.Type>(autoInfo.getTaskExecutionModes());

				autoInfo.setTaskState(taskState);
				// The full "om:tn-task-state" mnemonic followed by the sorted mode names gives the
				// same shape as createPluginTaskNotificationWithExecModesJndiName.
				autoInfo.setPluginJndiName(AutomatorInfo.normalizeJNDIName(AUTOMATION_PLUGIN_ROOT
						+ "taskNotification/" + nsAndVersion + "/" +  mnemonic + "/" + getExecutionModeNames(sortedExecutionMOdes))); //$NON-NLS-1$ //$NON-NLS-2$
			}

		}else {

			autoInfo.setEventType(AutomatorInfo.EventType.SYSTEM);
			autoInfo.setMnemonic(mnemonic);
			autoInfo.setPluginJndiName(AutomatorInfo.normalizeJNDIName(AUTOMATION_PLUGIN_ROOT
					+ "systemNotification/" + nsAndVersion + "/" + mnemonic));     //$NON-NLS-1$
		}
    	
    }

    /*
     * Process the 'executionMode' element of 'receive' for an 'InternalReceiver' type.
     */
    private static void processExecutionModes(Element receive, AutomatorInfo autoInfo) {
    	// With no executionModes element the receiver runs in DO mode only. Otherwise the text is
    	// split on whitespace, and every token must be a name that valueOfXml accepts.
    	Node executionModeNode = oracle.communications.ordermanagement.automation.deploy.XMLHelper.getElementChildNode(receive, "executionModes");
		if (executionModeNode == null) {
    		autoInfo.addExecutionMode(TaskExecutionMode.Type.DO);
    		return;
    	}

		StringTokenizer tokenizer = new StringTokenizer(oracle.communications.ordermanagement.automation.deploy.XMLHelper.getParameterAsText(executionModeNode));
    	while ( tokenizer.hasMoreElements()) {
    		String execMode = tokenizer.nextToken();
    		autoInfo.addExecutionMode(TaskExecutionMode.Type.valueOfXml(execMode));
	    }
	}

    /*
    * Gets the execution mode names as "mode1_mode2".
    */
    private static String getExecutionModeNames(Collection<TaskExecutionMode.Type> executionModes)
    {
        // A null or empty collection counts as DO alone, which matches the default added when a
        // receive element has no executionModes.
        if(executionModes == null || executionModes.isEmpty())
        {
            return TaskExecutionMode.Type.DO.toString();
        }
        // Each mode's toString is joined with '_', so two modes A and B, already sorted, give
        // "A_B"; a single mode gives its own name with no separator.
        StringBuilder execModeNames = new StringBuilder();
        for(TaskExecutionMode.Type execMode: executionModes)
        {
            if(execModeNames.length() == 0)
            {
                execModeNames.append(execMode.toString());
            }
            else
            {
                execModeNames.append("_");
                execModeNames.append(execMode.toString());
            }
        }
        return execModeNames.toString();
    }

    /*
     * Process the 'receive' element for an 'ExternalReceiver' type.
     */
    private static void processExternalReceiver(Element receive, AutomatorInfo autoInfo)
    			throws BuildException
    {
    	Element jmsSource = null;
    	Element correlation = null;

    	List<Element> children = XMLHelper.getChildElements(receive);
    	for (Element e:children) {
	    	String nodeName = XMLHelper.getLocalName(e);
	    	if ("jmsSource".equals(nodeName))                                                        //$NON-NLS-1$
	    		jmsSource = e;
	    	else if ("correlation".equals(nodeName))                                                //$NON-NLS-1$
	    		correlation = e;
	    	// Scanning stops once both are found, so only the first jmsSource and the first
	    	// correlation are used. Both are then processed even if one was not found.
	    	if (jmsSource!=null && correlation!=null)
	    		break;
    	}
    	processJmsSource(jmsSource, autoInfo);
    	processCorrelation(correlation, autoInfo);
    }

    /*
     * Process the 'jmsSource' child element of 'receive'.
     */
    private static void processJmsSource(Element jmsSource, AutomatorInfo autoInfo)
    		
    {
    	NodeList children = jmsSource.getChildNodes();
		int length = children.getLength();
		for (int i = 0; i < length; i++) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element) node;
				String name = XMLHelper.getLocalName(child);
				if ("from".equals(name))                                                          //$NON-NLS-1$
				{
					processReceiveFrom(child, autoInfo);
				}
				else if ("xmlMessageBodySelector".equals(name))                                   //$NON-NLS-1$
				{
					processMessageBodySelector(child, autoInfo);
				}
				else if ("messagePropertySelector".equals(name))                                  //$NON-NLS-1$
				{
					String value = XMLHelper.getText(child);
					autoInfo.setPropertySelector(value);
				}
				else 
				{
					throw new BuildException(name + " is an invalid 'jmsSource' child element.  Ensure XML validation is turned on."); //$NON-NLS-1$
				}
			}
		}
    }

    /*
     * Process the 'correlation' element for an 'ExternalReceiver' type.
     */
    private static void processCorrelation(Element correlation, AutomatorInfo autoInfo)
    		throws BuildException
    {
    	// Need to remove the namespace prefix if present
    	String corrType = correlation.getAttribute("xsi:type");                                  //$NON-NLS-1$
        String localCorrType;

        // Need to remove the namespace prefix, if it is present
        try
        {
            localCorrType = corrType.substring(corrType.lastIndexOf(':')+1);
        }
        catch (IndexOutOfBoundsException iobe)
        {
            localCorrType = corrType;
        }

    	Properties prop = autoInfo.getDispatcherProperties();
    	// The correlation type is recorded before it is checked, so an invalid type is already in
    	// the properties when the exception is thrown.
    	prop.setProperty("correlation-type", localCorrType);                                     //$NON-NLS-1$

    	if ("MessagePropertyCorrelation".equals(localCorrType))                                  //$NON-NLS-1$
    	{

        	List<Element> children = XMLHelper.getChildElements(correlation, "property");        //$NON-NLS-1$
        	// Only the first property or select child is used. If there is none, no key is set.
        	if(children.size() > 0) {
        		prop.setProperty("correlation-property",                                         //$NON-NLS-1$
        				XMLHelper.getText(children.get(0)));
        	}
    	}
    	else if ("XmlBodyCorrelation".equals(localCorrType))                                     //$NON-NLS-1$
    	{
    		List<Element> children = XMLHelper.getChildElements(correlation, "select");          //$NON-NLS-1$
    		if(children.size() > 0) {
    			prop.setProperty("correlation-select", XMLHelper.getText(children.get(0)));      //$NON-NLS-1$
    		}
    	}
    	else if (!"TextMessageCorrelation".equals(localCorrType))                                //$NON-NLS-1$
    	{
    		throw new BuildException("Invalid Correlation Type : " + corrType + " is not a valid 'correlation' type.  Ensure XML validation is turned on.");        //$NON-NLS-1$
    	}
    }

    /*
     * Process the 'xmlMessageBodySelector' child element of 'jmsSource'.
     */
    private static void processMessageBodySelector(Element selectElem, AutomatorInfo autoInfo)
    		throws BuildException
    {
    	String selector = null, compare = null;
    	List<Element> children = XMLHelper.getChildElements(selectElem);
    	for (Element e:children) {
	    	String nodeName = XMLHelper.getLocalName(e);
	    	if ("select".equals(nodeName))                                                       //$NON-NLS-1$
	    		selector = XMLHelper.getText(e);
	    	else if ("compare".equals(nodeName))                                                 //$NON-NLS-1$
	    		compare = XMLHelper.getText(e);
	    	if (selector != null && compare != null)
	    		break;
    	}
    	//Reformat the expression
    	autoInfo.setXmlMessageBodySelector("JMS_BEA_SELECT('xpath', '" + sql92Escape(selector) + "')='" + sql92Escape(compare) + "'");               //$NON-NLS-1$
    }
    
    private static String sql92Escape(String s)
    {
    	if(s == null) {
    		return null;
    	}
    	// Doubling is the SQL-92 rule for a quote inside a string literal, so "it's" becomes
    	// "it''s".
    	return s.replaceAll("'", "''");
    }

    /*
     * Process the 'from' child element of 'jmsSource'.
     */
    private static void processReceiveFrom(Element fromElem, AutomatorInfo autoInfo) {
    	JMSDestination dest = autoInfo.getReceiveDestination();
		// An existing destination is reused, so several 'from' elements merge into one
		// destination, and a later value replaces an earlier one.
		if (dest == null) {
			dest = new JMSDestination();
			autoInfo.setReceiveDestination(dest);
		}
		NodeList children = fromElem.getChildNodes();
		int length = children.getLength();
		for (int i = 0; i < length; i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = XMLHelper.getLocalName(child);
				String value = XMLHelper.getText(child);
				// Unknown child elements of 'from' are ignored without error.
				if ("jndiName".equals(nodeName))              //$NON-NLS-1$
					dest.setJNDIName(value);
				else if ("destinationType".equals(nodeName))  //$NON-NLS-1$
					dest.setDestinationType(value);
				else if ("providerUrl".equals(nodeName))      //$NON-NLS-1$
					dest.setProviderUrl(value);
				else if ("initialContextFactory".equals(nodeName))  //$NON-NLS-1$
					dest.setInitContextFactory(value);
				else if ("connectionFactory".equals(nodeName))      //$NON-NLS-1$
					dest.setConnFactory(value);
			}
		}
    }

    /*
     * Process the 'implement' element.  It is copied to the pluginProperties object.
     */
    private static void processImplement(Element implement, AutomatorInfo autoInfo) {
    	Properties props = autoInfo.getPluginProperties();

    	List<Element> children = XMLHelper.getChildElements(implement);
		for(Element next:children)
    	{
    		// Set both the non-namespaced and the namespaced versions of the properties
    		setParam(false, "implement", next, props);                         //$NON-NLS-1$
    		String ns = implement.getNamespaceURI();
    		setParam(true,  (ns!=null?ns+":":"")+"implement", next, props);    //$NON-NLS-1$ //$NON-NLS-2$
    	}
		// If the implement element does not name a connection factory, the internal OMS factory is
		// used. The same default is applied separately to the namespaced key below.
		if ( props.getProperty("implement-to-connectionFactory")==null) {      //$NON-NLS-1$
	    	props.setProperty("implement-to-connectionFactory",                //$NON-NLS-1$
	    			OMS_CONN_FACTORY);
		}

		final String namespace = "http://www.metasolv.com/OMS/AutomationMap/2001/11/23";                                                                                        //$NON-NLS-1$
    	// This equals the key that setParam builds when implement, to and connectionFactory all
    	// sit in this namespace, for example "<ns>:implement-<ns>:to-<ns>:connectionFactory".
    	final String prop = namespace + ":implement-" + namespace + ":to-" + namespace + ":connectionFactory";                                          //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$                                            
		if ( props.getProperty(prop)==null) {                                  //$NON-NLS-1$
	    	props.setProperty(prop, OMS_CONN_FACTORY);                //$NON-NLS-1$
		}

    }

    /*
     * Sets the properties in 'props' from an element's nested children.  Recursively
     * called only if the node isn't a leaf element.
     *
     * The fully expanded path separated by '-' is used as the property's key.
     * Ex.  implement->propertyName  --> implement-propertyName
     *      implement->openQuoteProps->requestId --> implement-openQuoteProps-requestId
     */
    private static void setParam(boolean nsAware, String parentPath, Element elem, Properties props) {
		StringBuffer thisPath = new StringBuffer(parentPath)
			.append("-");                                                      //$NON-NLS-1$
		if (nsAware) {
			String ns = elem.getNamespaceURI();
			if ( ns!=null) {
				thisPath.append(ns).append(":");                               //$NON-NLS-1$
			}
			String local = elem.getLocalName();
			if (local!=null) {
				thisPath.append(local);
			} else {
				// Elements built without namespace support have no local name, so the qualified
				// node name is used.
				thisPath.append(elem.getNodeName());
			}
		} else {
			thisPath.append(elem.getLocalName());
		}
    	// Only leaves produce keys. For implement > openQuoteProps > requestId the key is
    	// "implement-openQuoteProps-requestId", and the intermediate element adds only a path
    	// segment.
    	if (XMLHelper.isLeaf(elem)) {    	
    		try {
    			String value = XMLHelper.getText(elem);
    			// If the same path occurs twice, the later value replaces the earlier one.
    			props.put(thisPath.toString(), value);
    		} catch (NullPointerException e) {
    		}
    	} else {
        	List<Element> children = XMLHelper.getChildElements(elem);
        	for (Element child:children) {        	
        		setParam(nsAware, thisPath.toString(),  child, props);
        	}
    	}
    }
}
