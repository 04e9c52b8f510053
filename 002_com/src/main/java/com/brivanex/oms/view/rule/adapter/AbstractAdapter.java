/*
 * Base for external instance adapters that reads typed values out of a parameter map. Every typed
 * getter goes through getParam, which rejects a missing key or a null value with
 * BadParameterException. The getter then converts Strings and DOM Nodes to the wanted type, or
 * rejects the value with a wrong-type message. Each getter taking a default catches only
 * BadParameterException, logs at debug level and returns the default instead.
 */
package com.brivanex.oms.view.rule.adapter;

import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.util.xml.XPathHelper;
import com.brivanex.oms.view.rule.ExternalInstanceAdapter;
import com.brivanex.oms.view.rule.ViewRuleContext;

import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AbstractAdapter implements ExternalInstanceAdapter 
{
	/**
	 * Shared by all subclasses; messages still name the concrete subclass through getClass().
	 */
	private static Log log = LogFactory.getLog(AbstractAdapter.class);
	
	protected Node getNodeParam(Map<String, ? extends Object> parameters, String paramName) throws BadParameterException 
	{
		Object value = getParam(parameters, paramName);
		if (! (value instanceof Node)) 
		{
			// throwBadType always throws, so the cast below is reached only for a Node.
			throwBadType(paramName, Node.class, value.getClass());
		}
		return (Node)value;
	}
	
	protected Element getElementParam(Map<String, ? extends Object> parameters, String paramName) throws BadParameterException 
	{
		Node value = getNodeParam(parameters, paramName);
		// Checks the DOM node type rather than the Java class, so only an element node passes.
		if (value.getNodeType() != Node.ELEMENT_NODE) 
		{
			throwBadType(paramName, Element.class, value.getClass());
		}
		return (Element)value;
	}
	
	protected Source getSourceParam(ViewRuleContext context, Map<String, ? extends Object> parameters, String paramName) throws BadParameterException 
	{
		Object value = getParam(parameters, paramName);
		Source source;
		// A Node is wrapped as a DOMSource directly; any other value is treated as a URI string
		// and resolved with a null base URL, and a resolution failure becomes a
		// BadParameterException.
		if (value instanceof Node) 
		{
			source = new DOMSource((Node)value);
		} 
		else 
		{
			try 
			{
				source = context.resolveAsStreamSource(value.toString(), null);
			} 
			catch (TransformerException e) 
			{
				throw new BadParameterException(e.getLocalizedMessage(), e);
			}
		}
		return source;
	}
	
	protected String getNodeXMLParam(Map<String, ? extends Object> parameters, String paramName) throws BadParameterException 
	{
		Object value = getParam(parameters, paramName);
		if (! (value instanceof Node)) 
		{
			throwBadType(paramName, Node.class, value.getClass());
		}
		// Returns the node pretty-printed as XML text, not its text content.
		return XMLHelper.prettyPrintXML((Node)value);
	}
	
	protected String getNodeXMLParam(Map<String, ? extends Object> parameters, String paramName, String defaultValue) 
	{
		String value;
		try 
		{
			// Only a missing, null or non-Node value falls back to the default.
			value = getNodeXMLParam(parameters, paramName);
		} 
		catch (BadParameterException x) 
		{
			if (log.isDebugEnabled()) 
			{
				logDefaultValueMessage(paramName, defaultValue);
			}
			value = defaultValue;
		}
		return value;
	}
	
	protected boolean getBooleanParam(Map<String, ? extends Object> parameters, String paramName) throws BadParameterException 
	{
		Object value = getParam(parameters, paramName);	
		if (! (value instanceof Boolean)) 
		{
			// Boolean.valueOf yields true only for "true" in any letter case, so "yes" or "1" give
			// false rather than an error. A Node is read as its whitespace-normalized text.
			if (value instanceof String) 
			{
				value = Boolean.valueOf((String)value);
			} 
			else if (value instanceof Node) 
			{
				value = Boolean.valueOf(XPathHelper.getNodeContentAsString((Node)value));
			} 
			else 
			{
				// Any other type, such as an Integer, is rejected.
				throwBadType(paramName, Boolean.class, value.getClass());
			}
		}	
		return (Boolean)value;
	}
	
	protected boolean getBooleanParam(Map<String, ? extends Object> parameters, String paramName, boolean defaultValue) 
	{
		boolean value;
		try 
		{
			value = getBooleanParam(parameters, paramName);
		} 
		catch (BadParameterException x) 
		{
			if (log.isDebugEnabled()) 
			{
				logDefaultValueMessage(paramName, new Boolean(defaultValue));
			}
			value = defaultValue;
		}
		return value;
	}
	
	protected int getIntParam(Map<String, ? extends Object> parameters, String paramName) throws BadParameterException 
	{
		// intValue truncates: the string "3.9" becomes Double 3.9 and then 3.
		Number value = getNumberParam(parameters, paramName);
		return value.intValue();
	}
	
	protected int getIntParam(Map<String, ? extends Object> parameters, String paramName, int defaultValue) 
	{
		// The default is boxed as an Integer and returned as-is when the parameter is absent.
		Number value = getNumberParam(parameters, paramName, new Integer(defaultValue));
		return value.intValue();
	}
	
	protected Number getNumberParam(Map<String, ? extends Object> parameters, String paramName) throws BadParameterException 
	{
		Object value = getParam(parameters, paramName);	
		if (! (value instanceof Number)) 
		{
			if (value instanceof String) 
			{
				// Strings and Nodes are parsed as Double; a malformed string throws
				// NumberFormatException, which is not a BadParameterException and so is not
				// replaced by a default.
				value = Double.valueOf((String)value);
			} 
			else if (value instanceof Node) 
			{
				value = Double.valueOf(XPathHelper.getNodeContentAsString((Node)value));
			} 
			else 
			{
				throwBadType(paramName, Number.class, value.getClass());
			}
		}	
		return (Number)value;
	}
	
	protected Number getNumberParam(Map<String, ? extends Object> parameters, String paramName, Number defaultValue) 
	{
		Number value;
		try 
		{
			value = getNumberParam(parameters, paramName);
		} 
		catch (BadParameterException x) 
		{
			if (log.isDebugEnabled()) 
			{
				logDefaultValueMessage(paramName, defaultValue);
			}
			value = defaultValue;
		}
		return value;
	}
	
	protected String getStringParam(Map<String, ? extends Object> parameters, String paramName) throws BadParameterException 
	{
		Object value = getParam(parameters, paramName);
		// Any non-null value is accepted and rendered as text by XPathHelper.getStringValueOf,
		// with Nodes giving normalized text content.
		return getStringValueOf(value);
	}
	
	protected String getStringParam(Map<String, ? extends Object> parameters, String paramName, String defaultValue) 
	{
		String value;
		try 
		{
			value = getStringParam(parameters, paramName);
		} 
		catch (BadParameterException x) 
		{
			if (log.isDebugEnabled()) 
			{
				logDefaultValueMessage(paramName, defaultValue);
			}
			value = defaultValue;
		}
		return value;
	}
	
	protected Object getParam(Map<String, ? extends Object> parameters, String paramName) throws BadParameterException 
	{
		// The key check and the null check throw the same exception, so a key mapped to null
		// counts as missing.
		if (! parameters.containsKey(paramName)) 
		{
			throwBadParameterException(paramName);
		}
		Object value = parameters.get(paramName);
		if (value == null) 
		{
			throwBadParameterException(paramName);
		}
		return value;
	}
	
	protected Object getParam(Map<String, ? extends Object> parameters, String paramName, Object defaultValue) 
	{
		// Does not throw: an absent key and a key mapped to null both give defaultValue.
		Object value = parameters.get(paramName);
		if (value == null) 
		{
			value = defaultValue;
		}
		return value;
	}
	
	protected String getStringValueOf(Object value) 
	{
		return XPathHelper.getStringValueOf(value);
	}
	
	private void logDefaultValueMessage(String paramName, Object defaultValue) 
	{
		if (log.isDebugEnabled()) 
		{
			log.debug("Parameter[" + paramName + "] not specified for adapter " + getClass().getName() + ". Using default value [" + defaultValue + "]");
		}
	}
	
	private void throwBadParameterException(String parameterName) throws BadParameterException 
	{
		throw new BadParameterException("Mandatory parameter[" + parameterName + "] not specified for external instance adapter class " + getClass().getName() + "]");
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void throwBadType(String parameterName, Class expectedType, Class actualType) throws BadParameterException 
	{
		throw new BadParameterException("Wrong type specified for parameter[" + parameterName + 
		"] expected[" + expectedType.getName() + "], received[" + actualType.getName() + "] for external instance adapter class " + getClass().getName() + "]");
	}

}
