/*
 * Holds the deployment description of one automator as a mutable bean: identity (EJB name, plugin
 * class and JNDI name, mnemonic), dispatcher settings, a JMS message selector, the receive
 * destination, notification filters and a sorted set of task execution modes. Callers fill it
 * through setters and then read derived values: getEJBName and getDispatcherClassName fall back to
 * computed or default values when nothing was set, and getExecutionModeNamesAsString joins the
 * modes. The two selector setters add to what earlier calls stored, so the number and order of
 * calls shape the final selector, while resetPropertySelector replaces it.
 */
package oracle.communications.ordermanagement.automation.deploy;

import java.util.Collection;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

public class AutomatorInfo
{

  /**
   * Default returned by getDispatcherClassName while dispatcherClassName is still null.
   */
  private static final String DISPATCHER_CLASS_NAME = "com.brivanex.oms.automation.plugin.AutomationDispatcherImpl";

  private String              runAs                 = null;

  private String              automatorType;

  private String              ejbName;

  private String              pluginJndiName;

  /**
   * Null means no condition has been collected yet, so the first setPropertySelector or
   * setXmlMessageBodySelector call stores its argument unchanged.
   */
  private String              propertySelector      = null;

  private String              dispatcherClassName;

  private String              pluginClassName;

  private Properties          pluginProperties;

  private Properties          dispatcherProperties;

  private String              mnemonic;

  private String              receiverType;

  private boolean             internal              = true;                                  // defualt is true because only need to
                                                                                             // set/unset true for external

  private String              namespace;

  private String              version;

  private String              componentNamespace;

  private String              componentVersion;

  private boolean             failTaskOnException   = false;

  /**
   * A TreeSet drops duplicate modes and iterates in the type's natural ordering, so the joined
   * name does not depend on the order of addExecutionMode calls.
   */
  private final Set<TaskExecutionMode.Type> taskExecutionMode  = new TreeSet<>();

  /*
   * The following are properties for the event groups.
   */
  private JMSDestination      receiveDestination;

  /*
   * The follwoing are properties for the notification automators
   */
  private EventType           eventType;

  private OrderMilestone      orderMilestone;

  private String              orderType;

  private String              orderSource;

  /*
   * the follwoing are notifany properties
   */
  private String              taskState;

  /*
   * the following are notificaton view related properties
   */
  private String              notificationViewMnemonic;

  public static final String  NOTIFICATION_AUTOMATOR_TYPE   = "notificationAutomator";

  public static final String  TASK_AUTOMATOR_TYPE           = "taskAutomator";

  public String getNotificationViewMnemonic()
  {
    return notificationViewMnemonic;
  }

  public void setNotificationViewMnemonic(String notificationViewMnemonic)
  {
    this.notificationViewMnemonic = notificationViewMnemonic;
  }

  public void setMnemonic(String mnemonic)
  {
    this.mnemonic = mnemonic;
  }

  public String getMnemonic()
  {
    return mnemonic;
  }

  public void setReceiverType(String type)
  {
    receiverType = type;
  }

  public String getReceiverType()
  {
    return receiverType;
  }

  public void setEventType(EventType eventType)
  {
    this.eventType = eventType;
  }

  public EventType getEventType()
  {
    return eventType;
  }

  public void setOrderType(String orderType)
  {
    this.orderType = orderType;
  }

  public String getOrderType()
  {
    return orderType;
  }

  public void setOrderSource(String orderSource)
  {
    this.orderSource = orderSource;
  }

  public String getOrderSource()
  {
    return orderSource;
  }

  public void setTaskState(String taskState)
  {
    this.taskState = taskState;
  }

  public String getTaskState()
  {
    return taskState;
  }

  public void setOrderMilestone(OrderMilestone orderMilestone)
  {
    this.orderMilestone = orderMilestone;
  }

  public OrderMilestone getOrderMilestone()
  {
    return orderMilestone;
  }

  public void setInternalReceiver(boolean internal)
  {
    this.internal = internal;
  }

  public boolean isInternalReceiver()
  {
    return this.internal;
  }

  /**
   * Joins with a bare " AND " and no parentheses, unlike setPropertySelector; for example, "x=1"
   * followed by "y=2" gives "x=1 AND y=2", and the existing text keeps its own operator
   * precedence.
   */
  public void setXmlMessageBodySelector(String msgBodyselector)
  {
    if (this.propertySelector != null)
    {
      this.propertySelector = this.propertySelector + " AND " + msgBodyselector;
    }
    else
    {
      this.propertySelector = msgBodyselector;
    }
  }

  /**
   * Leaves ejbName null, so getEJBName derives the name from the destination and the plugin JNDI
   * name.
   */
  public AutomatorInfo()
  {

  }

  public AutomatorInfo(String ejbName)
  {
    this.ejbName = ejbName;
  }

  public void setRunAs(String runAs)
  {
    this.runAs = runAs;
  }

  public String getRunAs()
  {
    return this.runAs;
  }

  public static enum EventType
  {
    SYSTEM, ORDER, TASK;

    /**
     * Upper-cases and then trims, so " order " gives ORDER; unknown names throw
     * IllegalArgumentException from valueOf, and a null name throws NullPointerException.
     */
    public static EventType getEventType(String name) throws IllegalArgumentException
    {
      return EventType.valueOf(name.toUpperCase().trim());
    }

    @Override
    public String toString()
    {
      // Lower-case output makes getEventType(e.toString()) return e for every constant.
      return this.name().toLowerCase();
    }
  }

  public static enum OrderMilestone
  {
    CREATION, COMPLETION, DELETION, EXCEPTION, STATE_CHANGE;

    /**
     * Only case and outer spaces are forgiven: "state_change" gives STATE_CHANGE, but "state
     * change" is rejected because inner spaces are not converted.
     */
    public static OrderMilestone getOrderMilestone(String name) throws IllegalArgumentException
    {
      return OrderMilestone.valueOf(name.toUpperCase().trim());
    }

    @Override
    public String toString()
    {
      return this.name().toLowerCase();
    }
  }

  public void setAutomatorType(String automatorType)
  {
    this.automatorType = automatorType;
  }

  public String getAutomatorType()
  {
    return automatorType;
  }

  public void setEJBName(String ejbName)
  {
    this.ejbName = ejbName;
  }

  /**
   * An explicit name wins. Otherwise it builds "<destination JNDI>/<plugin JNDI>": destination
   * "jms/q" with plugin "P" gives "jms/q/P". With only a destination the result ends in "/", and
   * with neither it is the empty string.
   */
  public String getEJBName()
  {
    if (this.ejbName != null) return this.ejbName;

    StringBuffer buf = new StringBuffer();
    if (receiveDestination != null) buf.append(receiveDestination.getJNDIName()).append("/");

    if (this.pluginJndiName != null) buf.append(this.pluginJndiName);
    return buf.toString();
  }

  public void setPluginClassName(String className)
  {
    this.pluginClassName = className;
  }

  public String getPluginClassName()
  {
    return this.pluginClassName;
  }

  public void setPluginJndiName(String plugin)
  {
    this.pluginJndiName = plugin;
  }

  public String getPluginJndiName()
  {
    return this.pluginJndiName;
  }

  /**
   * Each call wraps both sides in parentheses: "a=1" then "b=2" gives "(a=1) AND (b=2)", and a
   * third "c=3" gives "((a=1) AND (b=2)) AND (c=3)".
   */
  public void setPropertySelector(String selector)
  {
    if (this.propertySelector != null)
    {
      this.propertySelector = "(" + this.propertySelector + ") AND (" + selector + ")";
    }
    else
    {
      this.propertySelector = selector;
    }

  }

  /**
   * Discards everything accumulated; passing null restores the empty state, so the next set call
   * stores its argument as is.
   */
  public void resetPropertySelector(String selector)
  {
    this.propertySelector = selector;
  }

  public String getPropertySelector()
  {
    return this.propertySelector;
  }

  public void setReceiveDestination(JMSDestination dest)
  {
    this.receiveDestination = dest;
  }

  public JMSDestination getReceiveDestination()
  {
    return this.receiveDestination;
  }

  /**
   * Keeps the caller's Properties object itself, so later changes the caller makes to it show up
   * here.
   */
  public void setPluginProperties(Properties prop)
  {
    this.pluginProperties = prop;
  }

  public Properties getPluginProperties()
  {
    return this.pluginProperties;
  }

  public void setDispatcherProperties(Properties prop)
  {
    this.dispatcherProperties = prop;
  }

  public void setNamespace(String namespace)
  {
    this.namespace = namespace;
  }

  public String getNamespace()
  {
    return this.namespace;
  }

  public void setVersion(String version)
  {
    this.version = version;
  }

  public String getVersion()
  {
    return this.version;
  }

  public void setComponentNamespace(String namespace)
  {
    this.componentNamespace = namespace;
  }

  public String getComponentNamespace()
  {
    return this.componentNamespace;
  }

  public void setComponentVersion(String version)
  {
    this.componentVersion = version;
  }

  public String getComponentVersion()
  {
    return this.componentVersion;
  }

  public void setFailTaskOnException(boolean failTaskOnException)
  {
    this.failTaskOnException = failTaskOnException;
  }

  public boolean getFailTaskOnException()
  {
    return this.failTaskOnException;
  }

  public Properties getDispatcherProperties()
  {
    return this.dispatcherProperties;
  }

  public void setDispatcherClassName(String className)
  {
    this.dispatcherClassName = className;
  }

  /**
   * Never returns null; it falls back to DISPATCHER_CLASS_NAME.
   */
  public String getDispatcherClassName()
  {
    if (this.dispatcherClassName != null) { return this.dispatcherClassName; }

    return AutomatorInfo.DISPATCHER_CLASS_NAME;
  }

  public void addExecutionMode(TaskExecutionMode.Type executionMode)
  {
    this.taskExecutionMode.add(executionMode);
  }

  /**
   * Returns the internal set itself, so changes made through the returned collection alter this
   * object's modes.
   */
  public Collection<TaskExecutionMode.Type> getTaskExecutionModes()
  {
    return this.taskExecutionMode;
  }

  /**
   * Joins each mode's xmlValue with "_" in set order; two modes whose xml values are "A" and "B"
   * give "A_B", and an empty set gives "".
   */
  public String getExecutionModeNamesAsString()
  {
    StringBuffer execModeNames = new StringBuffer();

    for (TaskExecutionMode.Type execMode : this.getTaskExecutionModes())
    {
      if (execModeNames.length() == 0)
      {
        execModeNames.append(execMode.xmlValue());
      }
      else
      {
        execModeNames.append("_");
        execModeNames.append(execMode.xmlValue());
      }

    }
    return execModeNames.toString();
  }

  /**
   * Replaces whitespace and special characters in a JNDI name with underscores.
   */
  public static String normalizeJNDIName(String s)
  {
    // Works on a copy of the characters, one for one, so the length is kept. Characters such as
    // '/', '.', '-', ':', letters and digits are left as they are; for example, "My Queue(1)"
    // becomes "My_Queue_1_". A null argument throws NullPointerException.
    char[] cArray = s.toCharArray();
    for (int i = 0; i < cArray.length; i++)
    {
      // Character.isWhitespace also matches tabs and line breaks, not only spaces.
      if (Character.isWhitespace(cArray[i]))
      {
        cArray[i] = '_';
        // The character is already replaced, so the switch is skipped.
        continue;
      }

      switch (cArray[i])
      {
      case '!':
      case '"':
      case '#':
      case '$':
      case '&':
      case '\'':
      case '<':
      case '>':
      case '*':
      case '%':
      case '?':
      case '(':
      case ')':
      case '|':
      case '\\':
      case ',':
      case ';':
      case '@':
      case '^':
      case '~':
      case '`':
      case '{':
      case '}':
      case '[':
      case ']':
        cArray[i] = '_';
        break;
      default:
        break;
      }
    }

    return String.valueOf(cArray);
  }

}
