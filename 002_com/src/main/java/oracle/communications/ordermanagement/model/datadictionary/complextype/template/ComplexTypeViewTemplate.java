package oracle.communications.ordermanagement.model.datadictionary.complextype.template;

import com.brivanex.oms.model.datadictionary.OrderTemplates;
import com.brivanex.oms.model.order.base.AbstractContainerViewNode;
import com.brivanex.oms.model.order.base.AbstractViewNode;
import com.brivanex.oms.model.order.base.BaseOrderViewTemplate;
import com.oracle.xmlns.communications.ordermanagement.model.ComplexType;
import com.oracle.xmlns.communications.ordermanagement.model.GroupType;
import com.oracle.xmlns.communications.ordermanagement.model.NamedElementType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.datadictionary.ComplexTypeElementAttribute;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeManager;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeResolver;
import oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode.AbstractComplexOrderTemplateNode;
import oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode.AnchorOrderTemplateNode;
import oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode.ComplexRootOrderTemplateNode;
import oracle.communications.ordermanagement.model.datadictionary.complextype.viewnode.AnchorViewNode;
import oracle.communications.ordermanagement.model.datadictionary.complextype.viewnode.ComplexRootViewNode;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.rule.XMLRule;

import org.apache.commons.collections4.keyvalue.MultiKey;

/**
 * Builds the view node subtree for a complex type under an anchor view node and counts the rules
 * it carries.
 */
public final class ComplexTypeViewTemplate implements Serializable
{

    private static final long serialVersionUID = 1200166256893427680L;
    /**
     * Keyed by (node id, type code); duplicates overwrite.
     */
    private Map<MultiKey<?>, ViewNode> nodesMap = new HashMap<MultiKey<?>, ViewNode>();
    private AnchorViewNode anchorViewNode;
    /**
     * Adds each node's rules plus one per node when a view rule is given; for example 3 nodes with
     * 2 rules each under a view rule give 3*2 + 3 = 9.
     */
    private int totalRulesCount = 0;

    /**
     * Constructor for building the view tree for the specified type
     * 
     * @param viewTemplate
     * @param viewRule
     * @param anchorPoint
     * @param typeName
     * @param typeNs
     */
    public ComplexTypeViewTemplate(BaseOrderViewTemplate viewTemplate, XMLRule viewRule, ViewNode anchorPoint, String typeName, String typeNs)
    {
        long orderTypeId = anchorPoint.getOrderTypeId();
        long orderSourceId = anchorPoint.getOrderSourceId();
        // find complex type root order template node
        OrderTemplates orderTemplates = OrderTemplates.getInstance();
        // Order type and source come from the anchor point, so the lookups use the same template
        // context as the anchor.
        ComplexRootOrderTemplateNode rootOtNode = orderTemplates.findComplexRootOrderTemplateNode(orderTypeId, orderSourceId, anchorPoint.getOrderTemplateNode(), typeName, typeNs);
        AnchorOrderTemplateNode anchorOtNode = orderTemplates.findAnchorOrderTemplateNode(orderTypeId, orderSourceId, anchorPoint.getOrderTemplateNode(), typeName, typeNs);


        ComplexTypeManager cTMgr = ComplexTypeResolver.getInstance().getComplexTypeManager();
        ComplexType type = cTMgr.getEntity(typeName, typeNs);
        // The tree is built first because the anchor view node wraps the finished root.
        ComplexRootViewNode complexRootNode = this.createTree(cTMgr, viewTemplate, viewRule, rootOtNode, type);
        this.anchorViewNode = new AnchorViewNode(anchorPoint, anchorOtNode, complexRootNode);
    }

    /**
     * @return the anchorViewNode
     */
    public AnchorViewNode getAnchorViewNode()
    {
        return this.anchorViewNode;
    }

    /**
     * @param anchorViewNode
     *            the anchorViewNode to set
     */
    public void setAnchorViewNode(AnchorViewNode anchorViewNode)
    {
        this.anchorViewNode = anchorViewNode;
    }

    /**
     * @return the totalRulesCount
     */
    public int getTotalRulesCount()
    {
        return this.totalRulesCount;
    }

    /**
     * @param totalRulesCount
     *            the totalRulesCount to set
     */
    public void setTotalRulesCount(int totalRulesCount)
    {
        this.totalRulesCount = totalRulesCount;
    }

    /**
     * Return the nodes map for the tree.
     * 
     * @return the nodesMap
     */
    public Map<MultiKey<?>, ViewNode> getNodesMap()
    {
        return this.nodesMap;
    }

    /**
     * @param nodesMap
     *            the nodesMap to set
     */
    public void setNodesMap(Map<MultiKey<?>, ViewNode> nodesMap)
    {
        this.nodesMap = nodesMap;
    }

    /**
     * Adds a node to the nodeMap.
     * 
     * @param templateNode
     */
    protected void addNode(ViewNode templateNode)
    {
        MultiKey<?> key = new MultiKey(templateNode.getNodeID(), templateNode.getNodeTypeCode());
        this.nodesMap.put(key, templateNode);
    }

    /**
     * Create the view nodes tree starting from the specified root.
     * 
     * @param ctMgr
     *            the ComplexTypeManager to use
     * @param viewTemplate
     *            base order view tempate
     * @param viewRule
     *            rule in the view that this subtree is bound to
     * @param rootOtNode
     *            the root otNode
     * @param type
     *            type of this entity
     * @return the root viewnode
     */
    protected ComplexRootViewNode createTree(ComplexTypeManager ctMgr, BaseOrderViewTemplate viewTemplate, XMLRule viewRule, ComplexRootOrderTemplateNode rootOtNode, ComplexType type)
    {
        // create root node
        ComplexRootViewNode rootVtNode = ViewNodeFactory.createComplexRootViewNode(rootOtNode, viewTemplate, rootOtNode.getOrderType(), rootOtNode.getOrderSource());
        // The root goes into the map before its children.
        this.addNode(rootVtNode);

        List<NamedElementType> childs = ctMgr.getComplexTypeElements(type);
        if (childs != null)
        {
            Collection<AbstractViewNode> childNodes = new ArrayList<AbstractViewNode>();
            int pos = 0;
            for (NamedElementType child : childs)
            {
                // Elements with no matching order template child are skipped and use no position
                // slot.
                AbstractComplexOrderTemplateNode childOtNode = rootOtNode.findComplexElementChild(child.getName());
                if (childOtNode != null)
                {
                    String nodePath = childOtNode.getRelativePath();
                    // The root's type attributes are passed down as overrides for the whole
                    // subtree.
                    this.createTreeNode(viewTemplate, viewRule, nodePath, childOtNode, child, pos, childNodes, ctMgr.getComplexTypeAttributes(type));
                    // Positions step by 100 (0, 100, 200), which leaves gaps between siblings.
                    pos += 100;
                }
            }
            rootVtNode.addChildren(childNodes);
        }
        return rootVtNode;
    }

    /**
     * Create all view nodes under the tree starting from the otNode.
     * 
     * @param nodePath
     * @param otNode
     * @param type
     * @param position
     * @param childNodes
     * @param attrOverrideMap
     */
    protected void createTreeNode(BaseOrderViewTemplate viewTemplate, XMLRule viewRule, String nodePath, AbstractComplexOrderTemplateNode otNode, NamedElementType type, int position,
            Collection<AbstractViewNode> childNodes, Map<String, ComplexTypeElementAttribute> attrOverrideMap)
    {
        AbstractViewNode childVtNode = ViewNodeFactory.createNode(viewTemplate, nodePath, otNode, type, otNode.getOrderType(), otNode.getOrderSource(), attrOverrideMap, viewRule);
        childVtNode.setPosition(position);
        // update total rules
        this.totalRulesCount += childVtNode.getAllRules().size();
        if (viewRule != null)
        {
            // One extra count per node when the subtree is bound to a view rule.
            this.totalRulesCount += 1;
        }
        childNodes.add(childVtNode);
        this.addNode(childVtNode);
        // A group element is assumed to produce a container view node, or the cast below fails.
        if (type instanceof GroupType)
        {
            GroupType group = (GroupType) type;
            NamedElementType[] childs = group.getElementArray();
            if (childs != null)
            {
                Collection<AbstractViewNode> childChildNodes = this.createChildTreeNodes(viewTemplate, viewRule, nodePath, otNode, attrOverrideMap, childs);
                ((AbstractContainerViewNode) childVtNode).addChildren(childChildNodes);
            }
        }

    }

    /**
     * Create all children for the specified parent tree node
     * 
     * @param nodePath
     * @param otNode
     * @param attrOverrideMap
     * @param childs
     * @return the created child view nodes
     */
    protected Collection<AbstractViewNode> createChildTreeNodes(BaseOrderViewTemplate viewTemplate, XMLRule viewRule, String nodePath, AbstractComplexOrderTemplateNode otNode, Map<String,
            ComplexTypeElementAttribute> attrOverrideMap, NamedElementType[] childs)
    {
        Collection<AbstractViewNode> childChildNodes = new ArrayList<AbstractViewNode>();
        // Positions restart at 0 within each parent.
        int pos = 0;
        for (NamedElementType child : childs)
        {
            AbstractComplexOrderTemplateNode childOtNode = otNode.findComplexElementChild(child.getName());
            if (childOtNode != null)
            {
                // A child's path is built from its parent's path, while top-level children take
                // the relative path from their order template node.
                String childNodePath = ViewNodeFactory.buildPath(nodePath, child);
                this.createTreeNode(viewTemplate, viewRule, childNodePath, childOtNode, child, pos, childChildNodes, attrOverrideMap);
                pos += 100;
            }
        }
        return childChildNodes;
    }

}
