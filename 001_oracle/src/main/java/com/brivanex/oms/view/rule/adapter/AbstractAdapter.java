/*
 * Reads typed values for external instance adapters out of a name-to-value parameter map. Each
 * typed getter goes through getParam, which rejects a missing key or a null value with
 * BadParameterException, and then coerces the value: Strings and DOM Node text are parsed into
 * Boolean or Double, and Nodes can be pretty-printed or wrapped as a transform Source. Each
 * overload that takes a default calls its throwing counterpart, catches only
 * BadParameterException, logs at debug level and returns the default.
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

public abstract class AbstractAdapter implements ExternalInstanceAdapter {

    private static Log log = LogFactory.getLog(AbstractAdapter.class);

    /**
     * Fails with a type error naming the value's runtime class when the value is not a DOM Node;
     * getElementParam builds on this check.
     */
    protected Node getNodeParam(Map<String, ? extends Object> parameters, String paramName) throws BadParameterException {
        final Object paramValue = getParam(parameters, paramName);
        if (!(paramValue instanceof Node)) {
            throwBadType(paramName, Node.class, paramValue.getClass());
        }
        return (Node) paramValue;
    }
    
    /**
     * Accepts only nodes of type ELEMENT_NODE, so a text or attribute node is rejected, and the
     * error reports the node's implementation class rather than a DOM interface name.
     */
    protected Element getElementParam(Map<String, ? extends Object> parameters, String paramName) throws BadParameterException {
    	final Node xmlElement = getNodeParam(parameters, paramName);
    	if (xmlElement.getNodeType() != Node.ELEMENT_NODE) {
    		throwBadType(paramName, Element.class, xmlElement.getClass());
    	}
    	return (Element) xmlElement;
    }
    
    /**
     * A Node is wrapped directly in a DOMSource; any other value is turned into a string and
     * resolved through the context as a stream source, with a TransformerException rethrown as
     * BadParameterException carrying its localized message.
     */
    protected Source getSourceParam(ViewRuleContext ctx, Map<String, ? extends Object> parameters, String paramName) throws BadParameterException {
        final Object paramValue = getParam(parameters, paramName);
		Source result;
		if (paramValue instanceof Node) {
			result = new DOMSource((Node)paramValue);
		} else {
			try {
				result = ctx.resolveAsStreamSource(paramValue.toString(), null);
			} catch (TransformerException e) {
				throw new BadParameterException(e.getLocalizedMessage(), e);
			}
		}
        return result;
    }

	/**
	 * Returns the node serialized by XMLHelper.prettyPrintXML, so callers get XML text rather than
	 * the node itself.
	 */
	protected String getNodeXMLParam(Map<String, ? extends Object> parameters, String paramName) throws BadParameterException {
    	final Object paramValue =  getParam(parameters, paramName);
    	if (!(paramValue instanceof Node)) {
    		throwBadType(paramName, Node.class, paramValue.getClass());
    	}
    	return XMLHelper.prettyPrintXML((Node)paramValue);
	}
    
	protected String getNodeXMLParam(Map<String, ? extends Object> parameters, String paramName, String defaultValue) {
		try {
			return getNodeXMLParam(parameters, paramName);
		} catch (BadParameterException e) {
			if (log.isDebugEnabled()) {
				logDefaultValueMessage(paramName, defaultValue);
			}
			return defaultValue;
		}
	}
	
    /**
     * Boolean values pass through; a String or a Node's text goes through Boolean.valueOf, which
     * yields true only for "true" in any letter case, so "yes" or "1" give false rather than an
     * error.
     */
    protected boolean getBooleanParam(Map<String, ? extends Object> parameters, String paramName) throws BadParameterException {
    	final Object paramValue =  getParam(parameters, paramName);
    	final Object booleanValue;
    	if (!(paramValue instanceof Boolean)) {
    		if (paramValue instanceof String) {
    			booleanValue = Boolean.valueOf((String)paramValue);
    		} else if (paramValue instanceof Node) {
    			booleanValue = Boolean.valueOf(XPathHelper.getNodeContentAsString((Node)paramValue));
    		} else {
    			throwBadType(paramName, Boolean.class, paramValue.getClass());
    			// Never reached, because throwBadType always throws; the assignment only satisfies
    			// definite assignment of the final local.
    			booleanValue = null;
    		}
    	} else {
    		booleanValue = paramValue;
    	}
    	return ((Boolean)booleanValue).booleanValue(); 
    }

    protected boolean getBooleanParam(Map<String, ? extends Object> parameters, String paramName, boolean defaultValue) {
        boolean booleanValue;
        try {
            booleanValue = getBooleanParam(parameters, paramName);
        } catch (BadParameterException bpe) {
			if (log.isDebugEnabled()) {
				logDefaultValueMessage(paramName, new Boolean(defaultValue));
			}
            booleanValue = defaultValue;
        }
        return booleanValue;
    }

    
    
    /**
     * Truncates toward zero through intValue, so a parameter of "3.9" parses to Double 3.9 and
     * returns 3.
     */
    protected int getIntParam(Map<String, ? extends Object> parameters, String paramName) throws BadParameterException {
        Number doubleValue = getNumberParam(parameters, paramName);
        return (int)doubleValue.intValue();
    }
    
    protected int getIntParam(Map<String, ? extends Object> parameters, String paramName, int defaultValue) {
        Number doubleValue = getNumberParam(parameters, paramName, new Integer(defaultValue));
        return (int)doubleValue.intValue();
    }
    
    /**
     * Number instances such as Integer or Long are returned unchanged, while Strings and Node text
     * are parsed with Double.valueOf. Text that is not numeric raises NumberFormatException, which
     * the default-taking overloads do not catch.
     */
    protected Number getNumberParam(Map<String, ? extends Object> parameters, String paramName) throws BadParameterException {
        final Object paramValue =  getParam(parameters, paramName);
    	final Object numericValue;
		if (!(paramValue instanceof Number)) {
    		if (paramValue instanceof String) {
    			numericValue = Double.valueOf((String)paramValue);
    		} else if (paramValue instanceof Node) {
    			numericValue = Double.valueOf(XPathHelper.getNodeContentAsString((Node)paramValue));
    		} else {
        		throwBadType(paramName, Number.class, paramValue.getClass());
        		numericValue = null;
    		}
    	} else {
    		numericValue = paramValue;
    	}
		return (Number) numericValue;
    }
    
    protected Number getNumberParam(Map<String, ? extends Object> parameters, String paramName, Number defaultValue) {
        Number numericValue;
        try {
            numericValue = getNumberParam(parameters, paramName);
        } catch (BadParameterException bpe) {
			if (log.isDebugEnabled()) {
				logDefaultValueMessage(paramName, defaultValue);
			}
            numericValue= defaultValue;
        }
        return numericValue;
    }
 
    
    /**
     * Conversion to text is left to getStringValueOf, which is protected and so can be overridden
     * by subclasses.
     */
    protected String getStringParam(Map<String, ? extends Object> parameters, String paramName) throws BadParameterException  {
       final Object paramValue =  getParam(parameters, paramName);
	   return getStringValueOf(paramValue);
    }

    protected String getStringParam(Map<String, ? extends Object> parameters, String paramName, String defaultValue) {
        String stringValue;
    	try {
    		stringValue = getStringParam(parameters, paramName);
    	} catch (BadParameterException bpe) {
			if (log.isDebugEnabled()) {
				logDefaultValueMessage(paramName, defaultValue);
			}
    		stringValue = defaultValue;
    	}
        return stringValue;
    }
    
    /**
     * The containsKey test and the null test lead to the same mandatory-parameter error, so a key
     * mapped to null counts as not specified.
     */
    protected Object getParam(Map<String, ? extends Object> parameters, String paramName) throws BadParameterException {
        if (!parameters.containsKey(paramName)) {
            throwBadParameterException(paramName);
        }
        Object paramValue = parameters.get(paramName);
        if (paramValue == null) {
            throwBadParameterException(paramName);
        }
        return paramValue;
    }

    /**
     * Never throws: an absent key and a null value both yield defaultValue, and present values are
     * returned with no type check.
     */
    protected Object getParam(Map<String, ? extends Object> parameters, String paramName, Object defaultValue) {
        Object paramValue = parameters.get(paramName);
        if (paramValue == null) {
            paramValue = defaultValue;
        }
        return paramValue;
    }

    protected String getStringValueOf(Object o) {
        return XPathHelper.getStringValueOf(o);
    }


	/**
	 * The repeated isDebugEnabled check keeps the message from being built when debug logging is
	 * off, whether or not the caller checked first.
	 */
	private void logDefaultValueMessage(String paramName, Object defaultValue) {
		if (log.isDebugEnabled()) {
		    log.debug(new StringBuilder()
		        .append("Parameter[").append(paramName).append("] not specified for adapter ")
		        .append(this.getClass().getName()).append(". Using default value [").append(defaultValue)
		        .append("]")
		    .toString());
		}
	}

    /**
     * Always throws, but as a void method its call sites still count as able to continue, which is
     * why callers follow it with further code.
     */
    private void throwBadParameterException(String parameterName) throws BadParameterException {
        throw new BadParameterException(new StringBuilder()
            .append("Mandatory parameter[").append(parameterName).append("] not specified for external instance adapter class ")
            .append(getClass().getName())
            .append("]")
        .toString());
    }

    /**
     * For example, a parameter "count" holding a Date gives "Wrong type specified for
     * parameter[count] expected[java.lang.Number], received[java.util.Date] for external instance
     * adapter class …".
     */
    private void throwBadType(String parameterName, Class expectedType, Class actualType) throws BadParameterException {
        throw new BadParameterException(new StringBuilder()
            .append("Wrong type specified for parameter[").append(parameterName).append("] expected[").append(expectedType.getName())
            .append("], received[").append(actualType.getName()).append("] for external instance adapter class ")
            .append(getClass().getName())
            .append("]")
        .toString());
    }

    
}
