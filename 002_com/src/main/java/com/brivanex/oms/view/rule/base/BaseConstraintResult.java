/*
 * Collects the outcome of checking one constraint: a numeric severity, a list of message strings,
 * an optional DataInstance and a set of navigation links keyed by Location. Severity drives both
 * the isError/isWarning/isValid checks and the localized label that getSeverityAsString looks up
 * for the stored locale. addMessage(Throwable) puts that label in front of each exception message,
 * so set the severity before adding exception messages. Throwables are unwrapped to their
 * innermost reported cause before a message is built, and failures while doing so are logged
 * rather than thrown.
 */
package com.brivanex.oms.view.rule.base;

import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.util.I18NResources;
import com.brivanex.oms.view.rule.ConstraintResult;
import com.brivanex.oms.view.rule.ViewRuleFailedException;
import com.brivanex.oms.view.rule.adapter.AdapterException;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseConstraintResult implements ConstraintResult, Cloneable, Serializable
{
	private static Log    log = LogFactory.getLog(BaseConstraintResult.class);
	
	/**
	 * Starts as an empty ArrayList, but setMessages replaces it with the caller's collection,
	 * after which addMessage and addMessages write into that collection.
	 */
	private Collection<String> messages;
	/**
	 * Compared against the threshold constants of ConstraintResult; 0 until setSeverity is called.
	 */
	private int            severity;
	private DataInstance   dataInstance;
	
	/**
	 * Plain flag set and read by callers; nothing in this class derives it.
	 */
	private boolean isNullField;
	/**
	 * One link target per Location, read and written only through getErrorMsgLink and
	 * setErrorMsgLink, and null until set.
	 */
	private String nextErrorMsgLink;
	private String previousErrorMsgLink;
	private String lastErrorMsgLink;	
	private String currentErrorMsgLink;	
	private String errorZoneLink;	
	/**
	 * Used for every localized text lookup; fixed at construction.
	 */
	private final Locale locale;
	
	public BaseConstraintResult(Locale locale)
	{
	  this.locale = locale;
	  this.severity = 0;
	  this.dataInstance = null;
	  this.messages = new ArrayList<String>();
	}

	public BaseConstraintResult(Locale locale, DataInstance dataInstance)
	{
	  this(locale);
	  this.dataInstance = dataInstance;
	}

	public Collection<String> getMessages()
	{
	  // Read-only view over the live list, so later additions show through it while callers cannot
	  // modify it.
	  return Collections.unmodifiableCollection(this.messages);
	}

	public void addMessage(String message)
	{
	  // Null messages are ignored.
	  if (message != null)
	  {
	    messages.add(message);
	  }
	}

	public void setMessages(Collection<String> messages)
	{
	  // Stores the given reference as is, so later adds go into the caller's collection; it must
	  // be mutable and non-null for addMessage and getMessages to work.
	  this.messages = messages;
	}

	public void addMessages(Collection<String> messages)
	{
	  // The argument must not be null; unlike addMessage(String), null elements inside it are
	  // added as they are.
	  this.messages.addAll(messages);
	}
	
  /**
   * Adds a message derived from the given throwable (if it is not null). Wrapper exceptions are unwrapped
   * to their cause; otherwise the message of the throwable, prefixed with the severity, is added.
   * 
   * @param exception
   */  
  public void addMessage(Throwable exception)
  {
    if (exception != null)
    {
      try
      {
	      // special case for InvocationTargetException: use the target exception
	      if (exception instanceof InvocationTargetException)
	      {
	        // Nothing is added if the target is null; the equality check stops endless recursion
	        // on a self-referencing wrapper.
	        Throwable cause = ((InvocationTargetException) exception).getTargetException();
	        if (cause != null && !cause.equals(exception))
	          addMessage(cause); // recurse
	      }
	      // Handle viewframework exceptions
	      else if (exception instanceof ViewRuleFailedException
	          && exception.getCause() != null && !exception.getCause().equals(exception))
	      {
	        // The instanceof test above already demands a distinct non-null cause, so a
	        // ViewRuleFailedException without one falls through to the plain-message branch and
	        // reports its own text.
	        Throwable cause = ((ViewRuleFailedException) exception).getCause();
	        // go to underlying reason - do not add generic exception
	        if (cause != null && !cause.equals(exception))
	          addMessage(cause); // recurse
	      }
	      // case for AdapterException delegates current throwable further
	      else if (exception instanceof AdapterException
	          && exception.getCause() != null && !exception.getCause().equals(exception))
	      {
	        // Same rule as for ViewRuleFailedException: only a distinct cause is followed,
	        // otherwise the last branch reports this exception itself.
	        Throwable cause = ((AdapterException)exception).getCause();
	        if (cause != null && !cause.equals(exception))
	          addMessage(cause); // recurse
	      }
	      else
	      {
	        // otherwise use basic message - localized instead 
	        String message = exception.getLocalizedMessage();
	        // Example: an InvocationTargetException wrapping an exception with message "bad value"
	        // at error severity recurses once and adds the error label, a colon and "bad value".
	        if (message == null)
		        message = exception.getMessage();
	
	        // a message is available
	        if (message != null)
	          addMessage(getSeverityAsString()+ ": " 
	             + message);   		        
	        else // no message available - report the exception class
	        {             
	          // Without any message the label is followed by a localized lead-in text and the
	          // fully qualified class name.
	          addMessage(getSeverityAsString() + " " 
	              + I18NResources.getText("viewframework.constraintresult.message.exceptioncausedby", locale) 
	              + " " + exception.getClass().getName());
	        }
	      }       
	    }
      catch (java.lang.Throwable x)
      {
        // never let exceptions going up upon logging the exception..and swallowing them
        log.error(x.getLocalizedMessage(), x);
      }
    }
  }
	
	public boolean isError()
	{
	  // The three checks split by the WARNING and ERROR thresholds; a severity below VALID
	  // satisfies none of them.
	  return ((severity >= ERROR) ? true : false);
	}
	
	public boolean isWarning()
	{
		return ((severity >= WARNING && severity < ERROR) ? true : false);
	}
	
	public boolean isValid()
	{
		return ((severity >= VALID && severity < WARNING) ? true : false);
	}
	
	public int getSeverity()
	{
	  return this.severity;	
	}
	
	public String getSeverityAsString()
	{
		// Thresholds are tested from CRITICAL downward and the first one reached picks the text
		// key; a severity below FALL_OUT yields the unknown label.
		if (severity >= CRITICAL)
			return I18NResources.getText("viewframework.constraintresult.severity.critical", locale);
		else if (severity >= ERROR)
			return I18NResources.getText("viewframework.constraintresult.severity.error", locale);
		else if (severity >= WARNING)
			return I18NResources.getText("viewframework.constraintresult.severity.warning", locale);
		else if (severity >= VALID)
			return I18NResources.getText("viewframework.constraintresult.severity.valid", locale);
		else if (severity >= FALL_OUT)
			return I18NResources.getText("viewframework.constraintresult.severity.fallout", locale);
		else
			return I18NResources.getText("viewframework.constraintresult.severity.unknown", locale);
	}
	
	public String toString()
	{
	  StringBuffer buf = new StringBuffer();
	  // With a data instance the mnemonic of its template node is included; each message then
	  // follows on its own tab-indented line.
	  if (getDataInstance() != null) buf.append("ConstraintResult: mnemonic["+getDataInstance().getTemplateNode().getMnemonic()+"], severity["+getSeverity()+"("+getSeverityAsString()+")]");
	  else buf.append("ConstraintResult: severity["+getSeverity()+"("+getSeverityAsString()+")]");
	  Collection coll = getMessages();
	  if (coll != null)
	  {
	  	for (String message: getMessages())
	  		buf.append("\n\t"+message);
	  }
    return buf.toString();
	}

  public void setDataInstance(DataInstance dataInstance)
  {
    this.dataInstance = dataInstance;
  }
  
  public DataInstance getDataInstance()
  {
    return this.dataInstance;
  }
	
	public void setSeverity(int severity)
	{
		this.severity = severity;
	}

  public Object clone()
  {
    BaseConstraintResult baseConstraintResult = null;
    try
    {
      // Object.clone makes a shallow copy, so the clone shares the messages collection and the
      // data instance with this result.
      baseConstraintResult = (BaseConstraintResult) super.clone();
    }
    catch (final CloneNotSupportedException e)
    {
      // On failure this is logged and null is returned.
      log.error("CloneNotSupportedException for BaseConstraintResult", e);
    }
    
    return baseConstraintResult;
  }

	public void setIsNullField(boolean nullField)
	{
		isNullField = nullField;
	}
	
	public boolean isNullField()
	{
		return isNullField;
	}

	public String getErrorMsgLink(Location location)
	{
		// Locations are compared by identity; any other value, including null, gives an empty
		// string rather than null.
		if (Location.NEXT == location)			
		{
			return nextErrorMsgLink;
		}
		else if (Location.PREVIOUS == location)
		{
			return previousErrorMsgLink;
		}
		else if (Location.LAST == location)
		{
			return lastErrorMsgLink;
		}
		else if (Location.TOP == location)
		{
			return errorZoneLink;
		}		
		else if (Location.CURRENT == location)
		{
			return currentErrorMsgLink;
		}
		return "";
	}
	
	public void setErrorMsgLink(Location location, String link)
	{
		// An unmatched location leaves every link unchanged.
		if (Location.NEXT == location)			
		{
			nextErrorMsgLink = link;
		}
		else if (Location.PREVIOUS == location)
		{
			previousErrorMsgLink = link;
		}
		else if (Location.LAST == location)
		{
			lastErrorMsgLink = link;
		}
		else if (Location.TOP == location)
		{
			this.errorZoneLink = link;
		}
		else if (Location.CURRENT == location)
		{
			currentErrorMsgLink = link;
		}
	}
}
