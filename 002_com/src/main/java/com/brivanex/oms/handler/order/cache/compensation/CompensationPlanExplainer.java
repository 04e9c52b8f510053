/*
 * Read-only view over an AbstractCompensationPlan. It passes questions about order, compensation
 * ID, type, items and each item's task, dependency and work item on to the plan. For fallout
 * items, getFalloutDataItems loads the compensated order document for the item's
 * compensationHistId, selects every element marked isFallout='true', strips that marker, and
 * returns the elements in an unmodifiable collection.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.model.MetaData;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import oracle.communications.ordermanagement.model.order.CompensationType;
import oracle.communications.ordermanagement.rule.impl.NoNamespaceDOMXPath;

import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CompensationPlanExplainer {

	private static final String IS_FALLOUT_ATTRIBUTE = "isFallout";
	private final AbstractCompensationPlan compensationPlan;
	
	/**
	 * Package-private, so explainers come from plans in this package.
	 */
	CompensationPlanExplainer(AbstractCompensationPlan compensationPlan) {
		this.compensationPlan = compensationPlan;
	}
	
	public Long getTargetOrderID() {
		return compensationPlan.getOrderId();
	}

	public Long getCompensationID() {
		return compensationPlan.getCompensationID();
	}

	public CompensationType.Type getCompensationType() {
		return compensationPlan.getCompensationType();
	}

	public List<UnfinishedCompensationItem> getCompensationItems() {
		return compensationPlan.getCompensationItems();
	}

	public ProcessFlowTask getItemTask(UnfinishedCompensationItem compItem) {
		return compensationPlan.getItemTask(compItem);
	}

	public CompensationDependency getCompensationDependency(UnfinishedCompensationItem compItem) {
		return compensationPlan.getCompensationDependency(compItem);
	}

	public CompensationWorkItem getCompensationWorkItem(UnfinishedCompensationItem compItem) {
		return compensationPlan.getCompensationWorkItem(compItem);
	}

	/**
	 * A new XPath is built on each call. It matches elements at any depth whose isFallout
	 * attribute is exactly the string 'true'.
	 */
	private static XPath getFalloutDataItemsXPath() throws JaxenException {
		return new NoNamespaceDOMXPath("//*[@" + IS_FALLOUT_ATTRIBUTE + "='true']");
	}
	
	private Node getOrderHOPRootNode(MetaData metaData, UnfinishedCompensationItem compItem) throws OMSException, SQLException, ParserConfigurationException {
		return OrderViewAndData.getCompensatedDocument(metaData, getTargetOrderID(), compItem.compensationHistId).getDocumentElement();			
	}
	
	/**
	 * Every failure, including SQL, parser and XPath errors, is rethrown as one RuntimeException
	 * with a fixed message.
	 */
	private Collection<Element> getFalloutItemFalloutDataRaw(MetaData metaData, UnfinishedCompensationItem compItem){
		try {
			return getFalloutDataItemsXPath().selectNodes(getOrderHOPRootNode(metaData, compItem));
		} catch (Exception ex) {
			throw new RuntimeException("Cannot determine fallout data items.");
		}
		
	}
	
	/**
	 * Changes the given elements in place and returns the same collection, so the caller receives
	 * the stripped nodes.
	 */
	private Collection<Element> stripFalloutAttribute(Collection<Element> orderDataItems) {
		for(Element orderDataItemElement : orderDataItems) {
			// strips the attribute from the in-memory nodes only
			orderDataItemElement.removeAttribute(IS_FALLOUT_ATTRIBUTE);
		}	
		return orderDataItems;
	}

	public Collection<Element> getFalloutDataItems(MetaData metaData, UnfinishedCompensationItem compItem) {
		// Items that are not fallout tasks get an empty list, and their document is never loaded.
		return  Collections.unmodifiableCollection(compItem.isFalloutTask ? stripFalloutAttribute(getFalloutItemFalloutDataRaw(metaData, compItem)) : new LinkedList<Element>());
	}

	
	
}
