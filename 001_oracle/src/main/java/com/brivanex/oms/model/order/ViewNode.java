package com.brivanex.oms.model.order;

import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.view.rule.base.ViewRuleContainer;

import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.model.order.ViewTemplate;

/**
 * View node interface (representative for order_view_node table)
 *
 */
public interface ViewNode extends DataType, ViewRuleContainer {
    /**
     * @return ViewTemplate to which this node belongs.
     */
    public abstract ViewTemplate getViewTemplate();

    /**
     * @return parent view node or null if this is a root node
     */
    public abstract ViewNode getParent();

    /**
     * @return an unmodifiable list of child nodes or an empty list if no children
     */
    public abstract List<ViewNode> getChildren();

    /**
     * @return mnemonic path
     */
    public abstract MnemonicPath getMnemonicPath();

    /**
     * Returns XPath expression valid from root
     */
    public abstract String getXPathFromRoot();

    /**
     * Returns index values for the XML node.
     */
    public abstract Long[] getIndexesFromRoot();

    /**
     * @param mnemonic
     * @return Child ViewNode or null if not found
     */
    public abstract ViewNode findChild(String mnemonic);

    /**
     * @param mnemonic
     * @param typeName
     * @param typeNs
     * @return ViewNode or null if not found
     */
    public ViewNode findChild(String mnemonic, String typeName, String typeNs);

    /**
     * @param mnPath MnemonicPath relative to this node.
     * @return ViewNode found at the path or null if not found.
     */
    public abstract ViewNode findDescendant(MnemonicPath mnPath);

    /**
     * @return Root node of this node.
     */
    public abstract ViewNode getRoot();

    /**
     * @return true if editable false otherwise.
     */
    public abstract boolean isEditable();

    /**
     * @return position of the node on its view.
     */
    public abstract int getPosition();

    /**
     * @return maximum instances for this node.
     */
    public abstract int getMaxInstances();

    /**
     * @return minimum instances for this node.
     */
    public abstract int getMinInstances();


    /**
     * @return default value for this node as String or null (if no)
     */
    public abstract String getDefaultValue();

    /**
     * @return node ID
     */
    public abstract long getNodeID();

    /**
     * @return int.
     * @deprecated Use {@link #isNodeType(MasterOrderTemplateNode.Type)} instead. These return int values are deprecated.
     */
    @Deprecated
    public abstract int getNodeType();

    /**
     * @return true if the node type is equivalent to the specified type.
     * @see MasterOrderTemplateNode.Type
     */
    public abstract boolean isNodeType(MasterOrderTemplateNode.Type nodeType);

    /**
     * @param type int.
     * @return true if this node is of given type.
     * @see MasterOrderTemplateNode.Type
     * @deprecated Use {@link #isNodeType(MasterOrderTemplateNode.Type)} instead. These return int values are deprecated.
     */
    @Deprecated
    public boolean isNodeType(int type);

    /**
     * @return true if this view node is a root node.
     */
    public abstract boolean isRootNode();

    /**
     * @return String. Node type code.
     */
    public abstract String getNodeTypeCode();

    /**
     * @return total Rule Count defined on the view node
     */
    public abstract int getTotalRuleCount();

    /**
     * @return order type ID
     */
    public abstract long getOrderTypeId();

    /**
     * @return order source ID
     */
    public abstract long getOrderSourceId();

    /**
     * @return OrderTemplateNode used to create this node
     */
    public abstract OrderTemplateNode getOrderTemplateNode();

    /**
     * Returns the child definitions in the order they were added, without anchor substitution or
     * position sorting. getChildren differs: it may replace a complex type child with an anchor
     * wrapper and it sorts by position. Callers that need the children as defined should use this
     * method. Callers that need what the view displays should use getChildren. Implementations
     * return a read-only view, so callers must not try to add or remove children through it. The
     * list holds the same child objects that findChild and getChildren start from, so the three
     * views stay consistent as long as children are only added through the container.
     */
    public List<ViewNode> getChildrenDef();

    /**
     * @return true if root complex container node
     */
    public abstract boolean isRootComplexType();

    /**
     * @return true if this is a complextype container node
     */
    public abstract boolean isComplexTypeContainer();

    /**
     * Find an anchor node from
     * isComplexTypeContainer node
     * only
     *
     * @param typeName
     * @param typeNs
     * @return AnchorViewNode
     */
    public abstract ViewNode findAnchorNode(String typeName,
            String typeNs);

    /**
     * Returns a list of anchor nodes if
     * isComplexTypeContainer node
     * else returns an empty list
     *
     * @return List<ViewNode>
     */
    public List<ViewNode> getAnchorNodes();

    /**
     * Return anchor node for base type
     * if any
     *
     * @return null if not base anchor was created
     * by the initializer
     */
    public ViewNode getBaseAnchorNode();

    /**
     * @return the first extended anchor node
     * null if no anchor was found
     */
    public ViewNode getExtendAnchorNode();

    /**
     * @return ids of this node and all its descendants
     */
    public Set<Long> getDescendantIds();
}
