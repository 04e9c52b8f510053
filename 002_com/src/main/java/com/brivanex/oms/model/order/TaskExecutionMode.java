package com.brivanex.oms.model.order;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.util.I18NResources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.TreeSet;

import oracle.communications.ordermanagement.model.HTMLOptionValue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adds localized descriptions and a cached list of all modes to the library's execution mode.
 */
public class TaskExecutionMode extends oracle.communications.ordermanagement.model.order.TaskExecutionMode implements HTMLOptionValue, Serializable
{
  private static final Log log = LogFactory.getLog(TaskExecutionMode.class); 
  /**
   * Lazily built without synchronization, so concurrent first calls may each build a list.
   */
  private static Collection<TaskExecutionMode> modes = null;
  
  private static final long serialVersionUID = -3362826108886975144L;
  /**
   * Indexed by Type ordinal, so the order must match the declaration order of the Type enum; a
   * longer enum would throw ArrayIndexOutOfBoundsException.
   */
  private static final String[] MODE_DESCRIPTIONS = { "executionmode.do",
                                                      "executionmode.redo",
                                                      "executionmode.undo",
                                                      "executionmode.amend_do",
                                                      "executionmode.failed_do",
                                                      "executionmode.failed_redo",
                                                      "executionmode.failed_undo",
                                                      "executionmode.failed_amend_do" };

  /**
   * Creates a new empty <code>TaskExecutionMode</code> instance.
   * @throws OMSException
   */
  public TaskExecutionMode() throws OMSException
  {
  }
  
  /**
   * Creates a new <code>TaskExecutionMode</code> instance.
   * @param dbValue The mode, as a single-character string.
   * @throws OMSException If the mode is invalid.
   */
  public TaskExecutionMode(String dbValue) throws OMSException 
  {
    super(dbValue);
  }
  
  /* (non-Javadoc)
   * @see oracle.communications.ordermanagement.model.MnemonicEntity#getDescription(java.util.Locale)
   */
  @Override
  public String getDescription(Locale locale) 
  {
    return I18NResources.getDescription(MODE_DESCRIPTIONS[getEnumValue().ordinal()], locale);
  }
  
  /**
   * Returns the description string for an execution mode type.
   * @param locale The locale.
   * @param executionMode The execution mode type.
   * @return The description in the specified locale.
   */
  public static String getDescription(Locale locale, TaskExecutionMode.Type executionMode)
  {
    return I18NResources.getDescription(MODE_DESCRIPTIONS[executionMode.ordinal()], locale);
  }
  
  
  /**
   * Gets a collection of all valid modes.
   * 
   * @return A collection of all the valid modes of a task type.
   * 
   * @see TaskExecutionMode  for the valid modes.
   */
  public static Collection<TaskExecutionMode> getExecutionModes()
  {
    if (modes == null)
    {
      try 
      {
        // Built once and cached.
        modes = new ArrayList<TaskExecutionMode>();
        // These are single-character database codes, added in the same order as MODE_DESCRIPTIONS.
        modes.add(new TaskExecutionMode("D"));
        modes.add(new TaskExecutionMode("R"));
        modes.add(new TaskExecutionMode("U"));
        modes.add(new TaskExecutionMode("A"));
        modes.add(new TaskExecutionMode("E"));
        modes.add(new TaskExecutionMode("S"));
        modes.add(new TaskExecutionMode("V"));
        modes.add(new TaskExecutionMode("B"));
      }
      catch(OMSException e)
      {
        // On failure, the partly filled list is kept and returned from then on.
        log.error(e);
      }
    }
    return modes;
  }
  
  /**
   * Converts a collection of task execution modes, in XML format (values) as used in automation rule definitions, into an OMS runtime collection.
   * @param automationExecutionModes The execution modes, as XML strings.
   * @return The execution modes, in OMS runtime format.
   */
  public static Collection<oracle.communications.ordermanagement.model.order.TaskExecutionMode.Type> fromAutomationExecutionModes(Collection<String> automationExecutionModes)
  {
    // A TreeSet drops duplicates and returns the modes in enum order. A null input gives an empty
    // collection.
    Collection<Type> result = new TreeSet<Type>();
    if (automationExecutionModes == null)
    {
      return result;
    }
    
    for (String automationExecutionMode: automationExecutionModes)
    {
      result.add(Type.valueOfXml(automationExecutionMode));
    }
    return result;
  }
}
