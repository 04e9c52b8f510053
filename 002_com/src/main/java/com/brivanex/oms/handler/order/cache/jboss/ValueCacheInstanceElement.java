/*
 * Represents a name/value element whose only attribute is "index", taken from the constructor; any
 * other name gives false or null. The Attr and the single-entry NamedNodeMap are created on first
 * use and cached. getAttributes builds its map through getAttributeNode, so both share one Attr
 * instance.
 */
package com.brivanex.oms.handler.order.cache.jboss;

import com.brivanex.oms.model.order.dom.BaseAttr;
import com.brivanex.oms.model.order.dom.BaseNamedNodeMap;
import com.brivanex.oms.model.order.dom.NameValuePairElement;

import java.util.Map;

import org.apache.commons.collections4.map.SingletonMap;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ValueCacheInstanceElement extends NameValuePairElement {

	private final Long index;
	// fields
	private NamedNodeMap attributes = null;
	private Attr indexAttr = null;

	public ValueCacheInstanceElement(String name, Object value, Node parent, Long index) {
		super(name, value, parent);
		this.index = index;
	}

	@Override
	public NamedNodeMap getAttributes() {
		if (attributes == null) {
			Map attr = new SingletonMap("index", (getAttributeNode("index")));
			attributes = new BaseNamedNodeMap(attr);
		}
		return attributes;
	}

	@Override
	public boolean hasAttributes() {
		return true;
	}

	@Override
	public boolean hasAttribute(String name) {
		return "index".equals(name);
	}

	@Override
	public String getAttribute(String name) {
		if ("index".equals(name)) {
			return index.toString();
		}
		return null;
	}

	@Override
	public Attr getAttributeNode(String name) {
		if ("index".equals(name)) {
			if (indexAttr == null) {
				// The Attr holds the Long itself, while getAttribute returns its string form.
				indexAttr = new BaseAttr(this, "index", index);
			}
			return indexAttr;
		}

		return null;
	}
}
