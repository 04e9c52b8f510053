package com.brivanex.oms.handler.order.compare;

import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.OrderComparisonAbortedException;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;

import java.util.List;

import org.w3c.dom.Element;

/**
 * OrderComparisonVisitor interface is used for customizing the order comparison
 * between two orders.
 * 
 * Specific listeners could be implemented, for example, for capturing the
 * difference between the order versions.
 */
public interface OrderComparisonVisitor
{
    /**
     * Enters a group node. This method gets called from
     * OrderComparisonHelper#compareGroupDataInstance before the child elements of the group node are
     * processed.
     * 
     * @param node
     *            the order node for the element.
     * @param parentIndex
     *            the index of the group data instance.
     * @param element
     *            the element being compared.
     * @param sourceElement
     *            the source element in the import order.
     * @throws OrderComparisonAbortedException, InternalErrorException
     *             if this listener wants to abort the comparison
     */
    void enterGroupNode(OrderTemplateNode node, long parentIndex, Element element,
            Element sourceElement) throws OrderComparisonAbortedException, InternalErrorException;

    /**
     * Leaves a group node. OrderComparisonHelper#compareGroupDataInstance invokes
     * this method after the child elements of the group node have been
     * processed.
     * 
     * @param node
     *            the order node for the element.
     * @param parentIndex
     *            the index of the group data instance.
     * @param element
     *            the element being compared.
     * @param sourceElement
     *            the source element in the import order.
     * @throws OrderComparisonAbortedException, InternalErrorException
     */
    void leaveGroupNode(OrderTemplateNode node, long parentIndex, Element element,
            Element sourceElement) throws OrderComparisonAbortedException, InternalErrorException;

    /**
     * Gets called when a new node is added in the import order.
     * 
     * @param node
     *            the data dictionary node.
     * @param parentIndex
     *            the index of the parent node.
     * @param sourceElement
     *            the element in the import order.     
     * @throws OrderComparisonAbortedException, InternalErrorException
     */
    void nodeAdded(OrderTemplateNode node, long parentIndex, Element sourceElement)
            throws OrderComparisonAbortedException, InternalErrorException;

    /**
     * Gets called when an existing node is updated in the import order.
     * 
     * @param node
     *            the data dictionary node.
     * @param parentIndex
     *            the index of the parent node.
     * @param index
     *            the index of the node being updated.
     * @param oldValue
     *            the old node value.
     * @param newValue
     *            the new node value.
     * @param element
     *            the element being compared.
     * @param sourceElement
     *            the source element in the import order.
     * @throws OrderComparisonAbortedException, InternalErrorException
     */
    void nodeUpdated(OrderTemplateNode node,long parentIndex, long index,
            String oldValue, String newValue, Element element,
            Element sourceElement) throws OrderComparisonAbortedException, InternalErrorException;

    /**
     * Gets called when an existing node is deleted in the import order.
     * 
     * @param node
     *            the data dictionary node.
     * @param parentIndex
     *            the index of the parent node.
     * @param index
     *            the index of the node being deleted.
     * @param element
     *            the element being compared.
     * @throws OrderComparisonAbortedException, InternalErrorException
     */
    void nodeDeleted(OrderTemplateNode node, long parentIndex, long index,
            Element element) throws OrderComparisonAbortedException, InternalErrorException;
    
    /**
     * Allows for custom XML comparison of elements. The first call defines
     * whether the default behavior of comparing elements should be executed or
     * not. If not, the visitor implements custom comparison on its own.
     * 
     * @param targetNode the target element related to the visiting node.
     * @param parentIndex the index of the parent element.
     * @param sourceChildElements the source element children
     * @param targetChildElements the target element children
     * @return boolean flag that indicates the default behavior should be
     *         suppressed.
     * @throws OrderComparisonAbortedException
     */
    boolean customCompareElements(OrderTemplateNode targetNode, long parentIndex,
                                  List<Element> sourceChildElements,
                                  List<Element> targetChildElements) throws OrderComparisonAbortedException;
}
