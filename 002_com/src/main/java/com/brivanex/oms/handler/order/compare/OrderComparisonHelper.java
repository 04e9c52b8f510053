/*
 * Computes the differences between a source and a target order document by walking both in step
 * with the order template tree and reporting each change to an OrderComparisonVisitor.
 * compareOrders enters the root node's SolutionContext and starts at the order data roots.
 * compareGroupDataInstance brackets each group with enter/leave callbacks and passes every
 * template child to compareChildDataElements, which expands complex-type containers into their
 * anchor nodes. compareChildDataElements2 pairs source and target instances, by data key where one
 * exists and otherwise in list order, and recurses into matched groups. Leftovers are reported as
 * added (source only) or deleted (target only), and value changes as updates with the target value
 * as old and the source value as new.
 */
package com.brivanex.oms.handler.order.compare;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.NamespaceNotMatchException;
import com.brivanex.oms.handler.OrderComparisonAbortedException;
import com.brivanex.oms.handler.OrderDataInvalidException;
import com.brivanex.oms.handler.SignificantChangesThresholdException;
import com.brivanex.oms.handler.SourceNTypeNotMatchException;
import com.brivanex.oms.handler.util.OrderKeyHelper;
import com.brivanex.oms.jsp.xmlapi.XMLProcessorUtil;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.util.ObjectHolder;
import oracle.communications.ordermanagement.util.dom.xml.NoNamespaceElement;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class OrderComparisonHelper
{
    private static final Log log = LogFactory.getLog ( OrderComparisonHelper.class );
    
    /**
     * Type attribute of CDT nodes.
     */
    private static final String CDT_TYPE_ATTR = "type"; 

    private OrderComparisonHelper()
    {
    }

    /**
     * Compare two XML orders.
     */
    public static void compareOrders (OrderTemplateNode rootNode,
            Document sourceDocument,
            Document targetDocument,
            OrderComparisonVisitor differencesListener)
            throws SourceNTypeNotMatchException, NamespaceNotMatchException,
            SignificantChangesThresholdException, InternalErrorException,
            InternalErrorException, OrderDataInvalidException
    {
        // Run the comparison under the SolutionContext of the root node's cartridge
        ObjectHolder<SolutionContext> sctx = new ObjectHolder<>(null);
        // The holder lets the finally block exit whatever context was entered, even when an
        // exception is thrown after entry.
        try
        {
            sctx.setObject(SolutionContext.enterSolutionContext(rootNode.getCartridgeID()));
            if (log.isDebugEnabled())
            {
                log.debug("Source DOM:" + XMLHelper.prettyPrintXML(sourceDocument));
                log.debug("Target DOM:" + XMLHelper.prettyPrintXML(targetDocument));
            }
            
            try
            {
                // Both documents are reduced to their order data root elements so the recursion
                // starts at the template's root node.
                compareGroupDataInstance(rootNode, XMLProcessorUtil.getOrderDataRootNode(sourceDocument),
                        XMLProcessorUtil.getOrderDataRootNode(targetDocument), differencesListener);
            }
            catch (OrderComparisonAbortedException e)
            {
                // ignore this exception
            }
        }
        finally
        {
            SolutionContext.exitSolutionContext(sctx.getObject());
        }
    }

    /**
     * 
     * @param node
     *            the template node corresponding to the data instances
     * @param sourceGroupElement
     *            the source group data instance
     * @param targetGroupElement
     *            the target group data instance
     */
    private static void compareGroupDataInstance (OrderTemplateNode node,
            Element sourceGroupElement,
            Element targetGroupElement,
            OrderComparisonVisitor differencesListener)
            throws SourceNTypeNotMatchException, NamespaceNotMatchException,
            SignificantChangesThresholdException, InternalErrorException,
            OrderComparisonAbortedException, OrderDataInvalidException
    {
        // The group's own index is read from the target element's index attribute, so callbacks
        // always identify instances by their position in the target order.
        differencesListener.enterGroupNode(node,
                OrderComparisonUtil.getDataInstanceIndex(targetGroupElement), targetGroupElement,
                sourceGroupElement);
        Collection<OrderTemplateNode> templateChildNodes = node.getChildren();

        // A template node without children still gets the enter and leave callbacks, with nothing
        // compared in between.
        if (templateChildNodes != null)
        {
            for (OrderTemplateNode templateChildNode: templateChildNodes)
            {
                compareChildDataElements(templateChildNode, sourceGroupElement, targetGroupElement,
                        differencesListener);
            }
        }

        differencesListener.leaveGroupNode(node,
                OrderComparisonUtil.getDataInstanceIndex(targetGroupElement), targetGroupElement,
                sourceGroupElement);
    }

    private static void compareChildDataElements (OrderTemplateNode node,
            Element sourceParentNode,
            Element targetParentNode,
            OrderComparisonVisitor differencesListener)
            throws SourceNTypeNotMatchException, NamespaceNotMatchException,
            SignificantChangesThresholdException, InternalErrorException,
            OrderComparisonAbortedException, OrderDataInvalidException
    {
        // For a complex-type container each anchor node is validated and compared on its own, so
        // instances of different complex types never match each other.
        if (node.isComplexTypeContainer())
        {
            List<OrderTemplateNode> anchorNodes = node.getAnchorNodes();
            for (OrderTemplateNode anchorNode : anchorNodes)
            {
                // Validation runs on the source side only, before any callback for that anchor, so
                // a missing type attribute aborts the whole comparison with
                // OrderDataInvalidException.
                validateCDTNodesTypeAttr(sourceParentNode, node.getComplexTypeNamespace(), anchorNode.getMnemonic());
                compareChildDataElements2(anchorNode, sourceParentNode, targetParentNode, differencesListener);
            }
        }
        else
        {
            compareChildDataElements2(node, sourceParentNode, targetParentNode, differencesListener);
        }
    }

    private static void compareChildDataElements2 (OrderTemplateNode node,
            Element sourceParentNode,
            Element targetParentNode,
            OrderComparisonVisitor differencesListener)
            throws SourceNTypeNotMatchException, NamespaceNotMatchException,
            SignificantChangesThresholdException, InternalErrorException,
            OrderComparisonAbortedException, OrderDataInvalidException
    {
        List sourceChildElements = OrderComparisonUtil.getChildNodesByMnemonic(sourceParentNode, node.getRelativePath());
        List targetChildElements = OrderComparisonUtil.getChildNodesByMnemonic(targetParentNode, node.getRelativePath());
        long parentNodeIndex = OrderComparisonUtil.getDataInstanceIndex(targetParentNode);

        // When the listener returns true it has handled this child set itself; no added, deleted
        // or updated callbacks are made at this level and there is no recursion below it.
        if (differencesListener.customCompareElements(node, parentNodeIndex, sourceChildElements,
                targetChildElements))
        {
            return;
        }

        // Building the map removes every keyed element from targetChildElements, so afterwards the
        // map holds keyed targets and the list only unkeyed ones. Example: targets X(k1), Y, Z
        // give map {k1:[X]} and list [Y, Z].
        Map<String, LinkedList<Element>> targetElementsMap = getKeyedElemenListMap(node, targetChildElements);

        Element matchingTargetChildElement;
        Element sourceChildElement;
        Iterator sourceChildIt;
        // The inner loop removes every source element it visits, so this loop body runs at most
        // once; it is skipped entirely when there are no sources or no targets left to match.
        while ((sourceChildElements != null) && ((targetElementsMap != null) || (targetChildElements != null)) &&
                (!sourceChildElements.isEmpty()) && ((!targetElementsMap.isEmpty()) || (!targetChildElements.isEmpty())))
        {
            sourceChildIt = sourceChildElements.iterator();
            while (sourceChildIt.hasNext())
            {
                sourceChildElement = (Element) sourceChildIt.next();
                // Continuing the example, sources A(k1), B(k2), C(no key) give A matched to X, B
                // reported as added because k2 has no target, and C matched to Y.
                matchingTargetChildElement= findMatchingTargetElement(node, sourceChildElement, targetElementsMap,
                        targetChildElements);
                if (matchingTargetChildElement != null)
                {
                    compareOneDataInstance(node, sourceChildElement, matchingTargetChildElement, parentNodeIndex,
                        differencesListener);
                }
                else
                {
                    differencesListener.nodeAdded(node, parentNodeIndex, sourceChildElement);
                }
                // Removing each processed source leaves the source list empty, which ends the
                // outer loop and keeps those elements out of the addElements call below.
                sourceChildIt.remove();
            }
        }
        // Keyed targets still in the map had no source with the same key; map entries are dropped
        // as they are used up, so whatever remains is deleted.
        if (targetElementsMap != null && !targetElementsMap.isEmpty())
        {
            for (String key: targetElementsMap.keySet())
            {
                deleteElements(node, targetElementsMap.get(key),
                        OrderComparisonUtil.getDataInstanceIndex(targetParentNode), differencesListener);
            }
        }
        // Unkeyed targets left unconsumed, such as Z in the example, are reported as deleted.
        if (targetChildElements != null && !targetChildElements.isEmpty())
        {
            deleteElements(node, targetChildElements, OrderComparisonUtil.getDataInstanceIndex(targetParentNode),
                    differencesListener);
        }
        // This is reached with elements only when matching was skipped because there were no
        // targets, so every source instance is reported as added.
        if (sourceChildElements != null && !sourceChildElements.isEmpty())
        {
            addElements(node, sourceChildElements, OrderComparisonUtil.getDataInstanceIndex(targetParentNode),
                    differencesListener);
        }
    }

    /**
     * Groups elements by their data key, keeping document order within each key. Keyed elements
     * are removed from the passed list as a side effect; elements without a key stay there.
     * Returns null only for a null list.
     */
    private static Map<String, LinkedList<Element>> getKeyedElemenListMap (OrderTemplateNode node, List childElements)
            throws InternalErrorException
    {
        if (childElements == null)
        {
            return null;
        }
        HashMap<String, LinkedList<Element>> keyedChildNodeMap = new HashMap<>();
        Iterator childNodeIt = childElements.iterator();
        Element child;
        LinkedList<Element> sameKeyDataInstances;
        while (childNodeIt.hasNext())
        {
            child = (Element) childNodeIt.next();
            String key = getKey(node, child);
            if (key != null)
            {
                if (!keyedChildNodeMap.containsKey(key))
                {
                    sameKeyDataInstances = new LinkedList<>();
                    keyedChildNodeMap.put(key, sameKeyDataInstances);
                }
                else
                {
                    sameKeyDataInstances = keyedChildNodeMap.get(key);
                }
                sameKeyDataInstances.addLast(child);
                // Removing through the iterator is what splits keyed from unkeyed targets for the
                // positional fallback in findMatchingTargetElement.
                childNodeIt.remove();
            }
        }
        return keyedChildNodeMap;
    }

    private static void compareOneDataInstance (OrderTemplateNode node,
            Element sourceElement,
            Element targetElement,
            long targetParentIndex,
            OrderComparisonVisitor differencesListener)
            throws SourceNTypeNotMatchException, NamespaceNotMatchException,
            SignificantChangesThresholdException, InternalErrorException,
            OrderComparisonAbortedException, OrderDataInvalidException
    {
        // The first branch is the one used by compareChildDataElements2, which always passes two
        // elements; the other branches handle a single missing side.
        if ((targetElement != null) && (sourceElement != null))
        {
            // Both nodes exist.

            if (node.getNodeType() == 1)
            {
                if (!node.isType(12))
                {
                    compareValueDataInstance(node, sourceElement, targetElement, differencesListener);
                }
                else
                {
                    // The node is an XML node, we don't want to compare internals;
                    // the node is always reported as "updated".
                    String newValue = getXMLDataInstanceValue(sourceElement);
                    String oldValue = getXMLDataInstanceValue(targetElement);
                    differencesListener.nodeUpdated(node, OrderComparisonUtil.getDataInstanceIndex((Element)targetElement.getParentNode()),
                            OrderComparisonUtil.getDataInstanceIndex(targetElement), oldValue, newValue, targetElement, sourceElement);
                }
                
            }
            else
            {
                compareGroupDataInstance(node, sourceElement, targetElement, differencesListener);
            }
        }
        else if ((sourceElement != null) && (targetElement == null))
        {
            // New node added.
            differencesListener.nodeAdded(node, targetParentIndex, sourceElement);
        }
        else if ((sourceElement == null) && (targetElement != null))
        {
            // Existing node deleted.
            differencesListener.nodeDeleted(node, targetParentIndex, OrderComparisonUtil
                    .getDataInstanceIndex(targetElement), targetElement);
        }
    }

    private static void compareValueDataInstance (OrderTemplateNode node,
            Element sourceElement,
            Element targetElement,
            OrderComparisonVisitor differencesListener)
            throws OrderComparisonAbortedException, InternalErrorException
    {
        String newValue = getDataInstanceValue(sourceElement);
        String oldValue = getDataInstanceValue(targetElement);

        // Only a real difference is reported: two null values count as unchanged, while null
        // against "x", or "a" against "b", is a change.
        if (hasValueChanged(newValue, oldValue))
        {
            // Node is updated.
            differencesListener.nodeUpdated(node, OrderComparisonUtil.getDataInstanceIndex((Element)targetElement.getParentNode()),
                    OrderComparisonUtil.getDataInstanceIndex(targetElement), oldValue, newValue, targetElement, sourceElement);
        }
    }

    private static boolean hasValueChanged (Object value1, Object value2)
    {
        return ((value1 == null) ? (value2 != null) : (!value1.equals(value2)));
    }

    /**
     * Return the value of the data instance: expected to have just one child
     * text node.
     */
    private static String getDataInstanceValue (Element dataInstance)
    {
        // Only the first text child is used; text split over several text nodes or placed after
        // child elements contributes nothing beyond that first node.
        for (Node child = dataInstance.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Element.TEXT_NODE)
            {
                return child.getNodeValue();
            }
        }
        return null;
    }

    /**
     * Returns the first non-blank text child, but a pretty-printed first element child takes
     * precedence when both exist; null when neither is present.
     */
    private static String getXMLDataInstanceValue (Element dataInstance)
    {
        ObjectHolder<String> xmlData = new ObjectHolder<String>(null);
        
        for (Node child = dataInstance.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Element.TEXT_NODE && StringUtils.isNotBlank(child.getNodeValue()))
            {
                xmlData.setObject(child.getNodeValue());
                break;
            }
        }
        
        Node child = dataInstance.getFirstChild();
        while(child != null)
        {
            if(child.getNodeType()!=Element.ELEMENT_NODE)
            {
                child = child.getNextSibling();
                continue;
            }
            
            // A NoNamespaceElement is unwrapped so the underlying node is the one printed.
            if(child instanceof NoNamespaceElement)
            {
                NoNamespaceElement ctwElement = (NoNamespaceElement)child;
                Node originalNode = ctwElement.getWrappedNode();
                xmlData.setObject(XMLHelper.prettyPrintXML(originalNode, true));
            }
            else
            {
                xmlData.setObject(XMLHelper.prettyPrintXML(child, true));
            }
            break;
        }
        return xmlData.getObject();
    }
    
    /**
     * Reports each element as added under the same parent index, in list order.
     */
    private static void addElements (OrderTemplateNode addedNode, List addedElements, long targetParentIndex,
            OrderComparisonVisitor differencesListener) throws OrderComparisonAbortedException, InternalErrorException
    {
        Iterator addedElementsIt = addedElements.iterator();
        Element addedElement;

        while (addedElementsIt.hasNext())
        {
            addedElement = (Element) addedElementsIt.next();
            if (log.isDebugEnabled()) log.debug("* Adding node: *" + XMLHelper.prettyPrintXML(addedElement));
            differencesListener.nodeAdded(addedNode, targetParentIndex, addedElement);
        }
    }

    /**
     * Each deleted element's own index comes from its index attribute, while the parent index is
     * shared by all of them.
     */
    private static void deleteElements (OrderTemplateNode deletedNode, List deleteElements, long targetParentIndex,
            OrderComparisonVisitor differencesListener) throws OrderComparisonAbortedException, InternalErrorException
    {
        Iterator deletedElementsIt = deleteElements.iterator();
        Element deletedElement;

        while (deletedElementsIt.hasNext())
        {
            deletedElement = (Element) deletedElementsIt.next();
            if (log.isDebugEnabled()) log.debug("delete element:" + XMLHelper.prettyPrintXML(deletedElement));
            differencesListener.nodeDeleted(deletedNode, targetParentIndex, OrderComparisonUtil
                    .getDataInstanceIndex(deletedElement), deletedElement);
        }
    }

    /**
     * A keyed source is looked up only among keyed targets and never falls back to the unkeyed
     * list, so an unmatched key yields null and the source is reported as added.
     */
    private static Element findMatchingTargetElement (OrderTemplateNode node, Element sourceElement,
            Map<String, LinkedList<Element>> targetElementsMap, List targetChildElements) throws InternalErrorException
    {
        String key = getKey(node, sourceElement);
        if (key != null)
        {
            return getFirstElementByKey(targetElementsMap, key);
        }

        if (!targetChildElements.isEmpty())
        {
            // Unkeyed sources consume unkeyed targets in order, so the first unkeyed source pairs
            // with the first unkeyed target, and so on.
            return (Element) targetChildElements.remove(0);
        }
        // No matching target element found.
        return null;
    }
    
    /**
     * Matches by key first in, first out and removes the emptied key, so an empty map means every
     * keyed target has been paired.
     */
    private static Element getFirstElementByKey(Map<String, LinkedList<Element>> keyedElementListMap, String key)
    {
        LinkedList<Element> keyedList = keyedElementListMap.get(key);
        if(keyedList != null)
        {
            Element result = keyedList.removeFirst();
            if(keyedList.isEmpty()) 
                keyedElementListMap.remove(key);
            return result;
        }
        return null;
    }

    /*
     * Get data key for element, or null if the data key cannot be retrieved.
     */
    private static String getKey (OrderTemplateNode node, Element child) throws InternalErrorException
    {
        // A key lookup failure with OMSException is logged and treated as no key, so the element
        // falls into positional matching. A JaxenException instead stops the comparison.
        try
        {
            return OrderKeyHelper.getDataKeyValue(node, child);
        }
        catch (OMSException omse)
        {
            log.error("Error when trying to retrieve data key", omse);
            return null;
        }
        catch (JaxenException e)
        {
            // Thrown only for a non-recoverable error
            throw new InternalErrorException("Error when trying to retrieve data key", e);
        }
    }
    
    /**
     * Checks if all CDT nodes contain an attribute such as type="value" so
     * that it can be matched to the right node in the data dictionary.
     * 
     * @param sourceParentNode parent node.
     * @param namespace namespace
     * @param nodeMnemonic mnemonic of the source node.
     * @throws OrderDataInvalidException
     */
    private static void validateCDTNodesTypeAttr(Element sourceParentNode, String namespace, String nodeMnemonic)
            throws OrderDataInvalidException
    {
        // First, retrieve nodes
        NodeList nodeElements = sourceParentNode.getElementsByTagNameNS(namespace, nodeMnemonic);
        
        // Count instances
        int nodeInstances = nodeElements.getLength();
        
        // Count instances which contain CDT_TYPE_ATTR
        int typeAttrInstances = 0;
        // getElementsByTagNameNS searches all descendants, not just direct children, so nested
        // instances with this namespace and mnemonic are counted as well.
        for (int i = 0; i < nodeInstances; i++)
        {
            Node node = nodeElements.item(i);
            
            // Filter by type attribute
            NamedNodeMap attrs = node.getAttributes();
            if (attrs != null && attrs.getNamedItem(CDT_TYPE_ATTR) != null)
            {
                typeAttrInstances++;
            }
        }
        
        // Compare both counters
        if (nodeInstances != typeAttrInstances)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("The order update contains a CDT entity [%s], for which no type has been specified. ");
            sb.append("A type attribute is required for CDT nodes. ");
            sb.append("The [%s] nodes without the type attribute will not be updated.");
            String msg = String.format(sb.toString(), nodeMnemonic, nodeMnemonic);
            
            throw new OrderDataInvalidException(msg);
        }
    }
}
