/*
 * Supplies the synthetic attributes of a cache-backed group element. An index attribute is always
 * present, and a type attribute exists only when the cache node carries a complexRootId. The index
 * comes from the last element of the node's Fqn. The type is built from the namespace manager's
 * namespace and name for that id. The attribute map and attribute nodes are created on first
 * request and reused, so they keep the owner passed on that first call.
 */
package com.brivanex.oms.handler.order.cache.jboss;

import com.brivanex.oms.model.order.dom.BaseAttr;
import com.brivanex.oms.model.order.dom.BaseNamedNodeMap;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import oracle.communications.ordermanagement.datadictionary.ComplexTypeNamespaceResolver;
import oracle.communications.ordermanagement.datadictionary.NamespaceManager;

import org.jboss.cache.Fqn;
import org.jboss.cache.Node;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class ElementInfoProviderImpl implements ElementInfoProvider {
	
	private NamedNodeMap attributes = null;
	private Attr indexAttr = null;
	private Attr typeAttr = null;

	private final Node groupDataNode;
	private final Long complexTypeId;
	ElementInfoProviderImpl(Node groupDataNode) {
		this.groupDataNode = groupDataNode;
		// A missing complexRootId leaves this null, which disables every type-attribute path
		// below.
		this.complexTypeId = (Long) this.groupDataNode.get("complexRootId");
	}
	
	
	/* (non-Javadoc)
	 * @see com.brivanex.oms.handler.order.cache.jboss.ElementInfoProvider#getAttributes(org.w3c.dom.Element)
	 */
	public NamedNodeMap getAttributes(Element owner) {
		// Built once; later calls return the same map even when a different owner is passed.
		if (attributes == null) {
			attributes = new BaseNamedNodeMap (getAttributesMap(owner));
		}
		return attributes;
	}

	protected Map<String,org.w3c.dom.Node> getAttributesMap(Element owner) {
		Map<String,org.w3c.dom.Node> tmpMap = new TreeMap<String,org.w3c.dom.Node>();
		tmpMap.put("index", getAttributeNode(owner,"index"));
		if(complexTypeId!=null){
			tmpMap.putAll(getComplexTypeAttributesMap(owner));
		}
		// The TreeMap orders names, so index comes before type; the result cannot be modified.
		return Collections.unmodifiableMap(tmpMap);
	}	

	protected Map<String,org.w3c.dom.Node> getComplexTypeAttributesMap(Element owner) {
		Map<String,org.w3c.dom.Node> tmpMap = new TreeMap<String,org.w3c.dom.Node>();
		tmpMap.put("type", getAttributeNode(owner,"type"));
		return Collections.unmodifiableMap(tmpMap);
	}	

	/* (non-Javadoc)
	 * @see com.brivanex.oms.handler.order.cache.jboss.ElementInfoProvider#hasAttributes()
	 */
	public boolean hasAttributes() {
		// Always true because the index attribute is always present.
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.brivanex.oms.handler.order.cache.jboss.ElementInfoProvider#hasAttribute(java.lang.String)
	 */
	public boolean hasAttribute(String name) {
		Boolean hasAttr=Boolean.FALSE;
		if ("index".equals(name)) {
			hasAttr=Boolean.TRUE;
		} else if ("type".equals(name) && complexTypeId!=null ) {
			hasAttr=Boolean.TRUE;
		}
		return hasAttr;
	}
	
	/* (non-Javadoc)
	 * @see com.brivanex.oms.handler.order.cache.jboss.ElementInfoProvider#getAttribute(java.lang.String)
	 */
	public String getAttribute(String name) { 
		String attrValue=null;
		if ("index".equals(name)) {
			// The index is returned as the decimal string of the Fqn's last element.
			attrValue=getNodeIndex().toString();
		} else if ("type".equals(name) && complexTypeId!=null ) {
			attrValue=getTypeNsValue();
		} 
		return attrValue;
	}

	
	protected String getTypeNsValue(){
		String TypeAndNsValue=null;
		if (this.complexTypeId!=null){
			NamespaceManager nsMgr = ComplexTypeNamespaceResolver.getInstance().getNamespaceManager();
			// Produces {namespace}name; for example, namespace urn:x and name Foo give {urn:x}Foo.
			StringBuilder typeValue = new StringBuilder("{");
			typeValue.append(nsMgr.getComplexTypeNamespaceById(complexTypeId.longValue()));
			typeValue.append("}");
			typeValue.append(nsMgr.getComplexTypeNameById(complexTypeId.longValue()));
			TypeAndNsValue=typeValue.toString();
		}
		return TypeAndNsValue;
	}
	
	protected Long getNodeIndex(){
		Fqn fqn = this.getDataNode().getFqn();
		// The last Fqn element must be a Long; any other type makes this cast throw.
		return (Long) fqn.get(fqn.size()-1);
	}
	
	/* (non-Javadoc)
	 * @see com.brivanex.oms.handler.order.cache.jboss.ElementInfoProvider#getAttributeNode(org.w3c.dom.Element, java.lang.String)
	 */
	public Attr getAttributeNode(Element owner, java.lang.String name) { 
		Attr attr=null;
		if ("index".equals(name)) {
			// Created once per provider and reused, keeping the owner from the first call.
			if (indexAttr == null) {
				indexAttr = new BaseAttr(owner,"index", getNodeIndex());
			}
			attr=indexAttr;
		} else if ("type".equals(name) && this.complexTypeId!=null) {
			if (typeAttr == null) {
				typeAttr = new BaseAttr(owner, "type",getTypeNsValue());
			}
			attr=typeAttr;
		}
		// Unknown names, and type when there is no complex type id, return null.
		return attr;
	}

	protected Node getDataNode() {
		return groupDataNode;
	}
}
