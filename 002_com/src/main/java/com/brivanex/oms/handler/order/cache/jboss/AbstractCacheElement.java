/*
 * Base for DOM elements whose data lives in a JBoss Cache node. It holds the template node
 * describing the element, the cache node holding its data, and the factory used to format values.
 * The factory is fixed at construction; subclasses may replace the template and data nodes through
 * the protected setters.
 */
package com.brivanex.oms.handler.order.cache.jboss;

import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.dom.AbstractElement;

import org.jboss.cache.Node;

public abstract class AbstractCacheElement  extends AbstractElement {
	private OrderTemplateNode templateNode;
	private Node dataNode;
	private XMLDataFormatFactory formatFactory;
	
	
	/**
	 * Both constructors run this one, so the format factory is always set; template and data nodes
	 * stay null unless the four-argument form is used.
	 */
	public AbstractCacheElement(org.w3c.dom.Node parent, XMLDataFormatFactory formatFactory) {
		super(parent);
		setFormatFactory(formatFactory);
	}
		
	public AbstractCacheElement (org.w3c.dom.Node parent, OrderTemplateNode tNode, XMLDataFormatFactory formatFactory, Node dataNode) {
		this(parent, formatFactory);
		setTemplateNode(tNode);
		setDataNode(dataNode);
	}
	
	
	protected OrderTemplateNode getTemplateNode() {
		return this.templateNode;
	}
	protected void setTemplateNode(OrderTemplateNode templateNode) {
		this.templateNode = templateNode;
	}
	/**
	 * @return the dataNode
	 */
	protected Node getDataNode() {
		return dataNode;
	}
	/**
	 * @param dataNode the dataNode to set
	 */
	protected void setDataNode(Node dataNode) {
		this.dataNode = dataNode;
	}
	
	private void setFormatFactory(XMLDataFormatFactory formatFactory) {
		this.formatFactory = formatFactory;
	}
	
	protected XMLDataFormatFactory getFormatFactory() {
		return formatFactory;
	}
	
}
