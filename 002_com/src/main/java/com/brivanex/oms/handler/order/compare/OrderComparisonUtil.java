package com.brivanex.oms.handler.order.compare;

import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.util.xml.XPathHelper;

import java.util.Iterator;
import java.util.List;

import oracle.communications.ordermanagement.datadictionary.NamespaceHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.w3c.dom.Element;

/**
 * OrderComparisonUtil provides utility functionalities used by 
 * {@link OrderComparisonHelper}.
 */
public final class OrderComparisonUtil
{
    /**
     * Static helpers that OrderComparisonHelper uses to read indexes, select child elements and
     * walk an order tree.
     */
    private static final Log log = LogFactory.getLog(OrderComparisonUtil.class);

    private OrderComparisonUtil()
    {
    }

    /**
     * Get the data instance index for a parsed order image element.
     * 
     * @param dataInstanceElement
     *            the order image data instance element.
     * @return the data instance index.
     */
    public static long getDataInstanceIndex(Element dataInstanceElement)
    {
        // getAttribute returns "" when the attribute is missing, and parseLong then throws
        // NumberFormatException; the attribute must hold a whole number such as "3".
        String indexString = dataInstanceElement.getAttribute("index");
        return Long.parseLong(indexString);
    }

    /**
     * Get the data instance referenced index for a parsed order image element, if 
     * the data element is a reference.
     * 
     * @param dataInstanceElement
     *            the order image data instance element.
     * @return the referenced data instance index.
     */
    public static Long getReferencedIndex(Element dataInstanceElement)
    {
        // Applies only to reference elements; on any other element the attribute is missing and
        // parsing fails the same way.
        String indexString = dataInstanceElement.getAttribute("referencedIndex");
        return Long.parseLong(indexString);
    }

    /**
     * Get all child nodes having the given mnemonic.
     * 
     * @param parent
     *            the parent node.
     * @param mnemonic
     *            the child node mnemonic.
     * @return list of children nodes matching the mnemonic.
     * @throws InternalErrorException
     */
    public static List getChildNodesByMnemonic(Element parent, String mnemonic) throws InternalErrorException
    {
        try
        {
            // The mnemonic is used as an XPath expression relative to parent, so callers may pass
            // a relative path as well as a single name.
            XPath xpath = XPathHelper.getXPath(mnemonic);
            List results = xpath.selectNodes(parent);

            if (log.isDebugEnabled()) log.debug("mnemonic = " + mnemonic + " found " + results.size()
                        + " data instances.");
            return results;
        }
        catch (JaxenException e)
        {
            throw new InternalErrorException("XPath error", e);
        }
    }

    /**
     * @param node the order template node corresponding to the visited data element.     
     * @param element the data element.
     * @param visitor the order element visitor.
     * @throws InternalErrorException
     */
    public static void analyzeElement (OrderTemplateNode node, Element element,
            OrderDataElementVisitor visitor) throws InternalErrorException
    {
        OrderTemplateNode nodeToVisit = node;
        // A container stands for several complex types; the element's own type and namespace
        // choose the anchor node, and no match is treated as an internal error.
        if (node.isComplexTypeContainer())
        {
            NamespaceHelper nsHelper = NamespaceHelper.createNamespaceHelper(element);
            String cdtName = nsHelper.getComplexTypeName();
            String cdtNamespace = nsHelper.getComplexTypeNamespace();

            nodeToVisit = node.findAnchorOrderTemplateNode(cdtName, cdtNamespace);

            if (nodeToVisit == null)
            {
                throw new InternalErrorException("Cannot find order template node "
                        + nsHelper.getMnemonicAndType() 
                        + " at this mnemonic path "
                        + node.getParent().getMnemonicPath().toString());
            }
        }
        // Parents are visited before their children, depth first in template order; the cast
        // assumes every visited node is a MasterOrderTemplateNode.
        visitor.visit((MasterOrderTemplateNode)nodeToVisit, element);

        List childElements;
        Iterator childIt;
        Element childElement;
        
        if (nodeToVisit.getChildren() != null)
        {
            for (OrderTemplateNode childNode : nodeToVisit.getChildren())
            {
                childElements = OrderComparisonUtil.getChildNodesByMnemonic(element, childNode.getMnemonic());
                childIt = childElements.iterator();

                while (childIt.hasNext())
                {
                    childElement = (Element) childIt.next();
                    analyzeElement(childNode, childElement, visitor);
                }
            }
        }
    }    
}
