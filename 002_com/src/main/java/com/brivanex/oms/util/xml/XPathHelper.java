package com.brivanex.oms.util.xml;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.rule.impl.NoNamespaceDOMXPath;
import oracle.communications.ordermanagement.util.ThreadLocalMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.w3c.dom.Node;

/**
 * The XPathHelper class methods evaluate expressions and cache compiled
 * expressions for later execution.
 */
public final class XPathHelper 
{
	private static final Log LOG = LogFactory.getLog(XPathHelper.class);
	/**
	 * Each thread sees its own map, so compiled expressions are never shared across threads; the
	 * refresh listener replaces the whole map instead of clearing entries.
	 */
	private static Map<String, XPath> threadLocalXPathCache = new ThreadLocalMap<String, XPath>();
	private static XPath selectText = null;
	
	static 
	{
		RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
		if (refreshListenerRegistry != null) 
		{
			// The listener is registered only when a registry exists; without one, cached
			// expressions live for the life of each thread.
			refreshListenerRegistry.addListener(new RefreshListener() {
				public void refresh() 
				{
					try
					{	
						// A fresh map is assigned rather than cleared, so later lookups on every
						// thread start empty.
						threadLocalXPathCache = new ThreadLocalMap<String, XPath>();
					}
					catch (Exception x)
					{
						LOG.error("Failed to clear xpath caches", x);
					}
				}
			});
		}
		// A compile failure is only logged, leaving selectText null.
		try 
		{
			selectText = new NoNamespaceDOMXPath("text()");
		} catch (Exception x) 
		{
			LOG.fatal("Cannot initialize selectText xpath expression", x);
		}
	}
	
	private XPathHelper() {}
	
	/**
	 * Return a compiled XPath object using the cache. If the XPath is not already in the cache,
	 * create the new XPath object, add it to the cache and return it.
	 * @param xpath an xpath expression, in String format
	 * @return XPath a compiled XPath expression
	 * @throws JaxenException
	 */
	public static final XPath getXPath(String xpath) throws JaxenException
	{
		return getXPath(xpath, true);
	}
	
	/**
	 * Return a compiled XPath object. A cached one is reused, but a newly
	 * created one is not added to the cache.
	 */
	public static final XPath getXpathNoCache(String xpath) throws JaxenException
	{
		return getXPath(xpath, false);
	}
	
	/**
	 * A cache hit is returned whether or not cacheXPath is set; the flag only controls whether a
	 * newly compiled expression is stored.
	 */
	private static final XPath getXPath(String xpath, boolean cacheXPath) throws JaxenException
	{                
		XPath result = threadLocalXPathCache.get(xpath);
		if (result == null) 
		{
			result = new NoNamespaceDOMXPath(xpath);
			if (cacheXPath)
			{
				threadLocalXPathCache.put(xpath, result);
			}	
		}
		
		return result;
	}
	
	/**
	 *  Evaluate a node using an xpath expression.
	 *  @param node a node
	 *  @return String
	 */
	public static String getNodeContentAsString(Node node) 
	{
		try 
		{
			// The result is whitespace-normalized: "  a \n b " becomes "a b".
			return getXPath("normalize-space(string(.))").stringValueOf(node);
		} catch (JaxenException x)
		{
			// The checked exception is wrapped so callers need not declare it.
			throw new RuntimeException(x);
		}
	}
	
	/**
	 * Every node matched by the expression gets the same text; no match leaves the document
	 * unchanged.
	 */
	public static void setTextContent(String xpath, Node contextNode, String textContent) throws JaxenException
	{
		List<Node> nodes = (List<Node>) getXPath(xpath).selectNodes(contextNode);
		if (CollectionUtils.isNotEmpty(nodes))
		{
			for (Node node : nodes)
			{
				node.setTextContent(textContent);
			}
		}
	}	
	
	public static String getStringValueOf(Object value)
	{
	    String result;    
	    // Null becomes an empty string, never null.
	    if (value == null) 
	    {
	        result = "";
	    } 
	    else if (value instanceof String) 
	    {
	        result = (String)value;
	    } 
	    else if (value instanceof Node) 
	    {
	        result = XPathHelper.getNodeContentAsString((Node)value);
	    } 
	    else if (value instanceof Collection) 
	    {
	        // Each item is wrapped in braces: nodes give "{x}" with no separator, other items give
	        // "{x} " with a trailing space, so a node and the number 5 produce "{a}{5} ".
	        StringBuilder buf = new StringBuilder();
	        Collection list = (Collection)value;
	        for (Object item : list) 
	        {
	            if (item instanceof Node) 
	            {
	                buf.append("{");
	                buf.append(XPathHelper.getNodeContentAsString((Node)item));
	                buf.append("}");
	            } 
	            else 
	            {
	                // A null item in the collection throws NullPointerException here.
	                buf.append("{" + item.toString() + "} ");
	            }
	        }
	        result = buf.toString();
	    } 
	    else if (value.getClass().isArray()) 
	    {
	        StringBuilder buf = new StringBuilder();
	        // Only object arrays are handled; a primitive array such as int[] fails this cast with
	        // ClassCastException.
	        Object[] list = (Object[])value;
	        for (Object item : list) 
	        {
	            if (item instanceof Node) 
	            {
	                buf.append("{");
	                buf.append(XPathHelper.getNodeContentAsString((Node)item));
	                buf.append("}");
	            } 
	            else 
	            {
	                buf.append("{" + item.toString() + "} ");
	            }
	        }
	        result = buf.toString();
	    } 
	    else 
	    {
	        result = value.toString();
	    }
	    return result;
	}    
}
