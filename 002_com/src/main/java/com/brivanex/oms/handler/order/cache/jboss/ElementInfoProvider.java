/*
 * Contract for answering DOM attribute queries on behalf of an element; the owner element is
 * passed in wherever attribute nodes are created.
 */
package com.brivanex.oms.handler.order.cache.jboss;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public interface ElementInfoProvider {
	public NamedNodeMap getAttributes(Element owner);
	public boolean hasAttributes();
	public boolean hasAttribute(java.lang.String name);
	public String getAttribute(java.lang.String name);
	public Attr getAttributeNode(Element owner, java.lang.String name);

}
