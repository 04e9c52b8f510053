/*
 * Extends the element view of a group data node with an extra referencedIndex attribute. Its value
 * is the last Fqn component of the referenced data node. getNodeIndex instead reports the last
 * component of referenceFqn, so the element is positioned where the reference sits but shows the
 * referenced data. The referencedIndex Attr is built on first request and then reused.
 */
package com.brivanex.oms.handler.order.cache.jboss;

import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.order.dom.BaseAttr;

import java.util.Map;

import org.apache.commons.collections4.map.FixedSizeMap;
import org.apache.commons.collections4.map.ListOrderedMap;
import org.jboss.cache.Fqn;
import org.jboss.cache.Node;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Decorator ensures referencedIndex attribute will be returned
 * 
 */
public class ReferenceElementInfoProviderImpl extends ElementInfoProviderImpl {

	// fields
	private Attr referencedIndexAttr = null;

	private final Fqn referenceFqn;
	private final OrderTemplateNode refTemplateNode;

	ReferenceElementInfoProviderImpl(Fqn referenceFqn, OrderTemplateNode refTemplateNode, Node groupDataNode) {
		super(groupDataNode);
		this.referenceFqn = referenceFqn;
		this.refTemplateNode = refTemplateNode;
	}

	@Override
	protected Map getAttributesMap(final Element owner) {
		// Copies the parent's attributes in their order and appends referencedIndex last. The
		// result is wrapped as fixed-size, so entries cannot be added or removed.
		final ListOrderedMap tmp = new ListOrderedMap();
		tmp.putAll(super.getAttributesMap(owner));
		tmp.put("referencedIndex", getAttributeNode(owner, "referencedIndex"));
		return FixedSizeMap.fixedSizeMap(tmp);
	}

	@Override
	public boolean hasAttributes() {
		return true;
	}

	@Override
	public boolean hasAttribute(String name) {
		return super.hasAttribute(name) || "referencedIndex".equals(name);
	}

	@Override
	public String getAttribute(String name) {
		if ("referencedIndex".equals(name)) {
			// Assumes the data node's last Fqn component is a Long; a data node ending in 7 yields
			// "7".
			return getReferencedNodeIndex().toString();
		}

		return super.getAttribute(name);
	}

	private Long getReferencedNodeIndex() {
		Fqn fqn = getDataNode().getFqn();
		return (Long)fqn.get(fqn.size() - 1);
	}

	@Override
	protected Long getNodeIndex() {
		// Uses the reference's own last Fqn component, not the data node's, as this element's
		// index.
		return ((Long)referenceFqn.get(referenceFqn.size() - 1));
	}

	@Override
	public Attr getAttributeNode(Element owner, String name) {
		if ("referencedIndex".equals(name)) {
			if (referencedIndexAttr == null) {
				referencedIndexAttr = new BaseAttr(owner, "referencedIndex", getAttribute("referencedIndex"));
			}
			return referencedIndexAttr;
		}

		return super.getAttributeNode(owner, name);
	}
}
