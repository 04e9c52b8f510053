/*
 * Presents one group-level node of a JBoss Cache order tree as a DOM element, so order data can be
 * serialized to XML by walking the order template. The first request for child nodes builds them
 * from the template node's children. Value children become ValueCacheInstanceElement entries
 * holding formatted text. Group, complex-type and reference children become nested instances of
 * this class, each wrapping one indexed cache node. References are followed through
 * JBossOrderCacheManager to the data they point to, and a provider built once in the constructor
 * answers attribute queries.
 */
package com.brivanex.oms.handler.order.cache.jboss;

import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.datadictionary.XMLDataFormat;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.datadictionary.XMLDateTimeFormat;
import com.brivanex.oms.model.datadictionary.XMLNumericFormat;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.communications.ordermanagement.datadictionary.ComplexTypeNamespaceResolver;
import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.datadictionary.NamespaceManager;
import oracle.communications.ordermanagement.util.ObjectHolder;
import oracle.communications.ordermanagement.util.dom.xml.BaseNodeList;

import org.apache.commons.collections4.MapIterator;
import org.apache.commons.collections4.OrderedMapIterator;
import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.TreeNode;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GroupCacheInstanceElement extends AbstractCacheElement {
    
	private static Log log = LogFactory.getLog(GroupCacheInstanceElement.class);

	/**
	 * Stays null until the first getChildNodes call builds it; later calls return the same list.
	 */
	private BaseNodeList children;
    
    /**
     * Holds the template of the referencing node when this element was reached through a
     * reference, and null otherwise; getLocalName checks it first.
     */
    private OrderTemplateNode referenceTemplateNode = null;
    
    /**
     * Answers every attribute query; it is built from the reference Fqn and template, which are
     * both null for elements not reached through a reference.
     */
    private final ElementInfoProvider elementInfoProvider;

	public GroupCacheInstanceElement(Node parent,
			OrderTemplateNode templateNode, XMLDataFormatFactory formatFactory,
			org.jboss.cache.Node groupDataNode,
			OrderTemplateNode refTemplateNode, Fqn referenceFqn) {

		super(parent, templateNode, formatFactory, groupDataNode);

		setReferenceTemplateNode(refTemplateNode);

		elementInfoProvider = ReferenceElementInfoProviderFactory.instance(
				referenceFqn, refTemplateNode, groupDataNode);

	}

	private void setReferenceTemplateNode(OrderTemplateNode otn) {
		this.referenceTemplateNode = otn;
	}

	private OrderTemplateNode getReferenceTemplateNode() {
		return this.referenceTemplateNode;
	}

	@Override
	public String getLocalName() {
		// A referenced group is named after the reference that points to it, not after the group
		// it resolves to. Templates matching isNodeType(0) get the fixed name _root.
		if (this.getReferenceTemplateNode() != null) {
			return this.getReferenceTemplateNode().getMnemonic();
		}
		if (this.getTemplateNode().isNodeType(0)) {
			return "_root";
		}
		return this.getTemplateNode().getMnemonic();
	}

	@Override
	public String getNodeValue() throws DOMException {
		// Group elements carry no text of their own; their content is in their child nodes.
		return null;
	}

	/**
	 * The casts assume the factory returns an XMLDateTimeFormat for DATETIME and an
	 * XMLNumericFormat for NUMERIC. A mismatch throws ClassCastException, which the catch below
	 * handles.
	 */
	private String formatValue(OrderTemplateNode valueTemplateNode,
			Object value) {
		XMLDataFormat formatter = this.getFormatFactory().createDataFormat(
				valueTemplateNode.getType());
		try {
			String valueXML;
			// date/time values are shifted from the database representation before formatting
			if (valueTemplateNode.isType(DataType.DATETIME)) {
				DataBaseFormatFactory dbformatFactory = DataBaseFormatFactory
						.instance();
				valueXML = ((XMLDateTimeFormat) formatter)
						.formatDate(dbformatFactory.shiftOMSDateTime(value
								.toString()));
			} else if (valueTemplateNode
					.isType(DataType.NUMERIC)) {
				// numeric values are formatted according to their data type
				valueXML = ((XMLNumericFormat) formatter).formatAndEscape(value
						.toString(), valueTemplateNode.getDataType());
			} else {
				valueXML = formatter.formatAndEscape(value);
			}
			return valueXML;
		} catch (Throwable x) {
			// Any failure is logged with the template path and the raw value, and the value
			// becomes an empty string so the rest of the order still serializes.
			log.warn("Error serializing order data to xml. path["
					+ valueTemplateNode.getMnemonicPath().toString()
					+ "] value[" + value + "]", x);
			return "";
		}
	}

	public NodeList getChildNodes() {
		return this.getChildNodes(this);
	}
    
    /**
     * On first call fills parent.children, not this element's list, from this element's template
     * children in template order. Once that list exists it is returned unchanged.
     */
    public NodeList getChildNodes(GroupCacheInstanceElement parent) {
    	
        if (parent.children == null) {
        	
            parent.children = new BaseNodeList();
            
            for (Iterator i = this.getTemplateNode().getChildren().iterator(); i
					.hasNext();) {
            	
				OrderTemplateNode childMotNode = (OrderTemplateNode) i.next();

				this.addChildNode(parent, childMotNode);

			}
        }
        return parent.children;
    }

    @SuppressWarnings("unchecked")
	protected void addChildNode(GroupCacheInstanceElement parent, OrderTemplateNode childOtNode) {
    	
		// Tracks the template used for lookup and formatting: it starts as the child and may be
		// replaced by the referenced or anchor template.
		ObjectHolder<OrderTemplateNode> resolvedChildOtNode = new ObjectHolder<OrderTemplateNode>(childOtNode);
		
        OrderTemplateNode refMotNode = childOtNode.getReferencedOrderTemplateNode();
        
        // refMotNode is dereferenced only after the REFERENCE test succeeds, so it may be null for
        // plain children.
        if ( childOtNode.isNodeType(MasterOrderTemplateNode.Type.VALUE)
				|| (childOtNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE) && refMotNode.isNodeType(MasterOrderTemplateNode.Type.VALUE))) {

			// Keyed by template node ID; each entry maps an index to the value stored for that
			// child.
			Map<Long,ListOrderedMap> childrenMap = this.getDataNode().getData();

			if (childOtNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
				
				TreeNode childNode = this.getDataNode().getChild(childOtNode.getMnemonic());
				try {

					// For a reference, only the first indexed child is read. Dropping the last
					// element of its reference Fqn gives the node whose data holds the values. A
					// missing child, no indexed children or a cache error leaves this node's own
					// data in use.
					if (childNode != null && childNode.getChildren().size() > 0) {
						org.jboss.cache.Node node = (org.jboss.cache.Node) childNode.getChildren().values().iterator().next();
						Fqn refFqn = JBossOrderCacheManager.getReferenceFqn(node.getFqn());
						Fqn refNodeFqn = refFqn.getFqnChild(refFqn.size() - 1);
						childrenMap = JBossOrderCacheManager.getCache().get(refNodeFqn).getData();
					}

				} catch (CacheException e) {
					if(log.isErrorEnabled()){
						log.error("Failed to resolve reference value node "+childOtNode.getMnemonicPath(),e);
					}
				}
				// Lookup and formatting use the referenced template's ID and type, while the
				// element keeps the reference's mnemonic as its name.
				resolvedChildOtNode.setObject(refMotNode);
			}
			ListOrderedMap valuesForChild = childrenMap.get(new Long(resolvedChildOtNode.getObject().getNodeID()));
			if (valuesForChild != null) {
				// Values are emitted in the map's insertion order, each tagged with its index.
				OrderedMapIterator iterator = valuesForChild.mapIterator();
				while (iterator.hasNext()) {
					Long nodeIndex = (Long) iterator.next();
					Object value = iterator.getValue();
					parent.children.add(new ValueCacheInstanceElement(childOtNode.getMnemonic(),formatValue(resolvedChildOtNode.getObject(), value),parent, nodeIndex));
				}
			}

        } else if ( childOtNode.isNodeType(MasterOrderTemplateNode.Type.GROUP)
        		|| childOtNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE)
        		|| (childOtNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE) 
        				&& refMotNode.isNodeType(MasterOrderTemplateNode.Type.GROUP) )
        		|| (childOtNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE) 
        				&& refMotNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE)) ) {
        	
            TreeNode childNode = this.getDataNode().getChild(childOtNode.getMnemonic());
            
            if (childNode != null) {

				Map<Object,org.jboss.cache.Node> childIndexNodes = childNode.getChildren();
				if (childIndexNodes != null) {
					
					Set keys;
                    // Several index keys are sorted so instances come out in key order, e.g. keys
                    // 3, 1, 2 iterate as 1, 2, 3; a single key needs no sorting.
                    if (childIndexNodes.size() > 1) {
						keys = new TreeSet(childIndexNodes.keySet());
					} else {
                        keys = childIndexNodes.keySet();
					}
					Iterator<Object> valueIt = keys.iterator();
					while (valueIt.hasNext()) {
						
						Object key = valueIt.next();
						org.jboss.cache.Node childValueNode = childIndexNodes.get(key);
						Fqn referenNodeFqn = null;
						// Reset on each pass because an earlier index may have swapped in a
						// referenced or anchor template.
						resolvedChildOtNode.setObject(childOtNode);

						try {

							// A reference index node is replaced by the node its reference Fqn
							// points to; a CacheException skips only this index.
							if (childOtNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {

								referenNodeFqn = childValueNode.getFqn();
								Fqn referencingNodeFqn = JBossOrderCacheManager.getReferenceFqn(referenNodeFqn);
								childValueNode = JBossOrderCacheManager.getCache().get(referencingNodeFqn);
								resolvedChildOtNode.setObject(refMotNode);

							}

						} catch (CacheException e) {
							if (log.isErrorEnabled()) {
								log.error("Failed to resolve reference value node "
										+ childOtNode.getMnemonicPath(), e);
							}
							continue;
						}
						
						// A complexRootId names the concrete complex type stored here. For a
						// complex-type container the template switches to the matching anchor, and
						// an unresolvable type skips this index.
						Long complexTypeId = (Long) childValueNode.get("complexRootId");

						if (complexTypeId != null&& childOtNode.isComplexTypeContainer()) {
							
							NamespaceManager nsMgr = ComplexTypeNamespaceResolver.getInstance().getNamespaceManager();
							
							String typeName = nsMgr.getComplexTypeNameById(complexTypeId);
							
							String typeNs = nsMgr.getComplexTypeNamespaceById(complexTypeId);
							
							OrderTemplateNode actualOtNode = childOtNode.findAnchorOrderTemplateNode(typeName, typeNs);
							
							if (actualOtNode == null) {

								if (log.isErrorEnabled()) {
									log.error("Failed to resolve reference complex type node "+ childOtNode.getMnemonicPath());
								}
								continue;
							}
							resolvedChildOtNode.setObject(actualOtNode);
						}
						// References pass the referencing template and the resolved node's Fqn, so
						// the new element is named after the reference and gets reference-aware
						// attributes.
						if (childOtNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {

							parent.children.add(new GroupCacheInstanceElement(parent, resolvedChildOtNode.getObject(),
										getFormatFactory(), childValueNode, childOtNode, childValueNode.getFqn()));
						} else {
							parent.children.add(new GroupCacheInstanceElement(parent, resolvedChildOtNode.getObject(),
										getFormatFactory(), childValueNode, null, null));
						}
					}
				}
            }
        }
    }
    
    public NamedNodeMap getAttributes() {
        return elementInfoProvider.getAttributes(this);
    }
    
    public boolean hasAttributes() {
        return elementInfoProvider.hasAttributes();
    }
    
    public boolean hasAttribute(String name) {
        return elementInfoProvider.hasAttribute(name);
    }
    
    public String getAttribute(String name) {
        return elementInfoProvider.getAttribute(name);
    }
    
	public Attr getAttributeNode(String name) {
        return elementInfoProvider.getAttributeNode(this, name);
    }
    
}
