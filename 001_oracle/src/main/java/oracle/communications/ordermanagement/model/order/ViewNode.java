package oracle.communications.ordermanagement.model.order;

import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.view.rule.base.ViewRuleContainer;

import java.util.List;
import java.util.Set;

/**
 * Node of a view template, backed by an order template node.
 */
public interface ViewNode extends DataType, ViewRuleContainer {

    /**
     * Returns view template this node belongs to.
     * @return view template
     */
    public ViewTemplate getViewTemplate();

    /**
     * Returns parent node.
     * @return parent node
     */
    public ViewNode getParent();

    /**
     * Returns child nodes.
     * @return child nodes
     */
    public List<ViewNode> getChildren();

    /**
     * Returns nodes mnemonic path.
     * @return nodes mnemonic path
     */
    public MnemonicPath getMnemonicPath();

    /**
     * Returns XPath expression for this node from the ROOT view node.
     * @return XPath expression from the ROOT view node
     */
    public String getXPathFromRoot();

    /**
     * Returns 1-based index of the node among of its siblings by its path from the ROOT view node.
     * The number of indexes corresponds to the number of levels up to the ROOT view node.
     * For example /X/Y[2]/Z has following indexes array null, 1, 2, 1 (null is reserved for ROOT itself).
     * @return array of 1-based indexes from the ROOT view node.
     */
    public Long[] getIndexesFromRoot();

    /**
     * Finds child node by its name.
     * @param name of child node
     * @return child node or null if not found
     */
    public ViewNode findChild(String name);

    /**
     * Finds child node by its name, path and order source.
     * @param name of child node
     * @param iePath path of child node
     * @param orderSource order source
     * @return child node or null if not found
     */
    public ViewNode findChild(String name, String iePath, String orderSource);

    /**
     * Finds descendant node by its mnemonic path.
     * @param descendantPath
     * @return descendant node or null if not found
     */
    public ViewNode findDescendant(MnemonicPath descendantPath);

    /**
     * Returns ROOT view node.
     * @return ROOT view node
     */
    public ViewNode getRoot();

    /**
     * Returns flag indicating if view node is editable regarding its restrictions.
     * @return true if node is editable
     */
    public boolean isEditable();

    /**
     * Returns typical position of siblings of the same name starting from 1.
     * @return 1-based position
     */
    public int getPosition();

    /**
     * Returns maximum occurrence of this node.
     * @return maximum occurrence
     */
    public int getMaxInstances();

    /**
     * Returns minimum occurrence of this node.
     * @return minimum occurrence
     */
    public int getMinInstances();

    /**
     * Returns XSD default value of this node.
     * @return XSD default value
     */
    public String getDefaultValue();

    /**
     * Returns node ID of underlying template node.
     * @return template node ID
     */
    public long getNodeID();

    /**
     * Returns node type of underlying template node.
     * @return template node type
     */
    @Deprecated
    public int getNodeType();

    /**
     * Returns true if node type corresponds to the specified type.
     * @param type
     * @return true if node type corresponds to the specified type
     */
    public boolean isNodeType(MasterOrderTemplateNode.Type type);

    /**
     * Returns true if node type corresponds to the specified type.
     * @param type
     * @return true if node type corresponds to the specified type
     */
    @Deprecated
    public boolean isNodeType(int type);

    /**
     * Returns true if node is root node.
     * @return true if node is root node
     */
    public boolean isRootNode();

    /**
     * Returns node type of underlying template node.
     * @return template node type
     */
    public String getNodeTypeCode();

    /**
     * Returns summary number of all rules defined for this node and all its descendants.
     * @return count of all rules for this node and its descendants
     */
    public int getTotalRuleCount();

    /**
     * Returns order type ID for order type for which this view was created.
     * @return order type for which this view was created
     */
    public long getOrderTypeId();

    /**
     * Returns order source ID for order source for which this view was created.
     * @return order source for which this view was created
     */
    public long getOrderSourceId();

    /**
     * Returns underlying data dictionary order template node for this node.
     * @return underlying data dictionary order template node for this node
     */
    public OrderTemplateNode getOrderTemplateNode();

    /**
     * Returns children definitions - template nodes.
     * @return children defined for this node
     */
    public List<ViewNode> getChildrenDef();

    /**
     * Returns true if node is a complex type and it is root of the tree of this complex type.
     * Root of model tree is not considered as a root of a complex type.
     *
     * @return true if node is a complex type and it is root of the tree of this complex type
     */
    public boolean isRootComplexType();

    /**
     * Returns true if node is a complex type (is singular or plural with it)
     *
     * @return true if node is a complex type (is singular or plural with it)
     */
    public boolean isComplexTypeContainer();

    /**
     * Returns view node correspond to anchor node with given XPath and type.
     *
     * @param xPath
     * @param type
     * @return view node correspond to anchor node with given XPath and type.
     */
    public ViewNode findAnchorNode(String xPath, String type);

    /**
     * Returns list of view nodes corresponding to anchor nodes on the way to this node from the model root.
     * The first anchor node in the returned list is top anchor node, the last anchor node is closest to this view node (
     * could be this node).
     * The closest anchor node of view node is the view node which is both a mnemonic path ancestor of this node and
     * it has nearest lowest common ancestor from all other anchor nodes in the same view node.
     *
     * @return list of view nodes corresponding to anchor nodes on the way to this node from the model root.
     */
    public List<ViewNode> getAnchorNodes();

    /**
     * Returns base anchor node of this view node. If view node is not anchor node, it returns nearest anchor node
     * on the way from root (including possible anchor node of this view node).
     *
     * @return base anchor node, which defines reference for relations
     */
    public ViewNode getBaseAnchorNode();

    /**
     * Returns base extend anchor node of this view node. If view node is not anchor node, it returns nearest anchor node
     * on the way from root (including possible anchor node of this view node).
     * @return base extend anchor node, which defines reference for extends
     */
    public ViewNode getExtendAnchorNode();

    /**
     * Get set of all descendants IDs including descendants of descendants up to last level.
     * @return Set of all descendant IDs
     */
    public Set<Long> getDescendantIds();
}
