package com.brivanex.oms.model.order.base;

import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.Lookup;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.view.rule.base.BaseViewRuleContainer;

import java.net.URI;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.sf.saxon.trans.XPathException;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.dataaccesslayer.DataProxy;
import oracle.communications.ordermanagement.datadictionary.NamespaceHelper;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.rule.impl.XQueryExpression;
import oracle.communications.ordermanagement.util.ObjectHolder;
import oracle.communications.ordermanagement.util.Validate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents the model of the runtime ordering view node.
 */
public abstract class AbstractViewNode extends BaseViewRuleContainer implements ViewNode {

    private static final long serialVersionUID = -4291620157853299771L;
    /** log */
    private static Log log = LogFactory.getLog(AbstractViewNode.class);

    /** Reference to the order template node */
    private final OrderTemplateNode otNode;

    /** Reference to the data dictionary data type */
    private final DataType dataType;

    /** Reference to the view template. */
    private final ViewTemplate viewTemplate;

    /** Flag indicating whether the node can be edited */
    private boolean editable;

    /** Position of the view node relative to its parents and siblings */
    private int position;

    /**
     * Whether to force the node to be significant. Setting to null uses the order template node significance. Setting to
     * false makes it insignificant. Setting to true is meaningless.
     */
    private Boolean significant;

    /** List of insignificant selectors for this node */
    private List<XQueryExpression> insignificantSelectors;

    /** the id of the order type the view node belongs to */
    private final long orderTypeId;

    /** the id of the order source the view node belongs to */
    private final long orderSourceId;

    /** Flag indicating whether the view node is a root complex type */
    private final boolean rootComplexType = false;

    /** Flag indicating whether the view node is a complex type container */
    private final boolean complexTypeContainer = false;

    /** The mnemonic path of this node. */
    private MnemonicPath mnemonicPath = null;

    /** The indexes of this node starting from the root. */
    private Long[] indexesFromRoot;

    /** The xpath starting from the root. */
    private String xpathFromRoot = null;

    /**
     * Constructs a new view node with the specified order template node, view template, order type id and order source
     * id.
     * 
     * @param orderTemplateNode
     *            the order template node used by the view node
     * @param viewTemplate
     *            the view template this node belongs to
     * @param orderTypeId
     *            the id of the order type
     * @param orderSourceId
     *            the id of the order source
     */
    public AbstractViewNode(final OrderTemplateNode orderTemplateNode, final ViewTemplate viewTemplate,
            final long orderTypeId, final long orderSourceId) {

        // The data type and node ID are both read from this node, so it is required. The view
        // template may be null, but several methods later dereference it.
        if (orderTemplateNode == null) {
            throw new IllegalArgumentException("orderTemplateNode cannot be null");
        }

        this.otNode = orderTemplateNode;
        this.viewTemplate = viewTemplate;
        this.dataType = orderTemplateNode.getDataType();
        this.orderTypeId = orderTypeId;
        this.orderSourceId = orderSourceId;
    }

    /**
     * Gets the order template node described by the view node.
     * 
     * @return The order template node
     */
    @Override
    public OrderTemplateNode getOrderTemplateNode() {
        return otNode;
    }

    /**
     * Sets whether the view node is editable.
     * 
     * @param editable
     *            true if editable; false otherwise
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Sets the position of the view node relative to its parents and siblings.
     * 
     * @param position
     *            the position relative to its parent and siblings
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Sets the significance of the view node. A value of true is ignored.
     * 
     * @param significant
     *            null to use the order template node significance; false to make it insignificant
     */
    public void setSignificant(Boolean significant) {
        // Only null or false are stored. True is logged and dropped, so an earlier false stays in
        // effect.
        if (significant != null && significant) {
            log.warn("Not allowed to set view node significance to true on view node [" + getMnemonic()
                    + "] on view [" + viewTemplate.getMnemonic() + "]. Ignoring this setting.");
        } else {
            this.significant = significant;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof AbstractViewNode) {
            AbstractViewNode other = (AbstractViewNode) o;
            // Equality and hash are based only on the order template node ID. Nodes of different
            // subclasses, or from different view templates, with the same ID are equal.
            return other.getNodeID() == this.getNodeID();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit ID into 32 bits the same way Long.hashCode does.
        return (int) (this.getNodeID() ^ (this.getNodeID() >> 32));
    }

    @Override
    public String toString() {
        return this.getClass().getName() + "[" + getNodeID() + ":" + getNodeType() + ":" + getMnemonic() + ":"
                + getBusinessName() + "]";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ViewTemplate getViewTemplate() {
        return viewTemplate;
    }

    /**
     * Finds the descendant view node at the given mnemonic path.
     * 
     * @param mnPath
     *            the mnemonic path relative to this node
     * @return the descendant view node, or null if not found
     */
    @Override
    public ViewNode findDescendant(final MnemonicPath mnPath) {

        ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(null);
        try {
            // Enters the solution context of this node's cartridge for the whole path walk, and
            // always exits it. The holder stays null if entering throws.
            sctx.setObject(SolutionContext.enterSolutionContext(this.getCartridgeID()));

            ObjectHolder<ViewNode> viewNode = new ObjectHolder<ViewNode>(this);
            String[] paths = mnPath.split();

            for (String path : paths) {
                NamespaceHelper nameHelper = NamespaceHelper.createNamespaceHelper(path);
                ViewNode parentNode = viewNode.getObject();
                // Each segment may carry a complex type name and namespace, which choose a
                // concrete anchor under the named child.
                ViewNode childNode = parentNode.findChild(nameHelper.getMnemonic(), nameHelper.getComplexTypeName(),
                        nameHelper.getComplexTypeNamespace());
                viewNode.setObject(childNode);
                if (childNode == null) {
                    // Stops at the first missing segment and returns null.
                    break;
                }
            }

            return viewNode.getObject();
        } finally {
            SolutionContext.exitSolutionContext(sctx.getObject());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEditable() {
        return editable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPosition() {
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getNodeID() {
        return otNode.getNodeID();
    }

    @Override
    @Deprecated
    public int getNodeType() {
        return otNode.getNodeType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public boolean isNodeType(int type) {
        // Maps the legacy int code to the enum. What happens for an unknown code depends on
        // valueOfInt.
        return this.isNodeType(MasterOrderTemplateNode.Type.valueOfInt(type));
    }

    @Override
    public boolean isNodeType(MasterOrderTemplateNode.Type type) {
        return otNode.isNodeType(type);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getNodeTypeCode() {
        return otNode.getNodeTypeCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getDataDictionaryID() {
        return dataType.getDataDictionaryID();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMnemonic() {
        return dataType.getMnemonic();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getType() {
        return dataType.getType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isType(int type) {
        return dataType.isType(type);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTypeCode() {
        return dataType.getTypeCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getBusinessName() {
        return dataType.getBusinessName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLength() {
        return dataType.getLength();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMask() {
        return dataType.getMask();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Lookup> getLookups() {
        return dataType.getLookups();
    }

    @Override
    public Lookup findLookupByCode(String code) {
        return dataType.findLookupByCode(code);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isNumericStorage() {
        return dataType.isNumericStorage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTextStorage() {
        return dataType.isTextStorage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isClobStorage() {
        return dataType.isClobStorage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getCartridgeID() {
        return otNode.getCartridgeID();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSignificant() {
        // Null means no override, so the order template node's significance applies.
        if (significant == null) {
            if (log.isDebugEnabled()) {
                log.debug("significant is null at view node:" + otNode.getMnemonic());
            }
            return otNode.isSignificant();
        }
        if (log.isDebugEnabled()) {
            log.debug("significant at view node:" + significant.booleanValue());
        }
        return significant.booleanValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getSchema() {
        return dataType.getSchema();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<URI> getSchemaURI() {
        return dataType.getSchemaURI();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<XQueryExpression> getInsignificantSelectors() {

        // Loaded only once. The empty list assigned before loading marks it as loaded, so a failed
        // or empty load is not retried.
        if (insignificantSelectors == null) {
            insignificantSelectors = new ArrayList<XQueryExpression>();
            retrieveInsignificantSelectors();
        }
        // With no view-specific selectors, the order template node's selectors are returned
        // instead, on this call and on every later one.
        if (insignificantSelectors.size() == 0) {
            return otNode.getInsignificantSelectors();
        }
        return Collections.unmodifiableList(insignificantSelectors);
    }

    /**
     * Retrieves the insignificant selectors for this node.
     * 
     */
    private void retrieveInsignificantSelectors() {

        DataProxy dataProxy = null;

        try {
            dataProxy = new DataProxy();
            // The SQL is built by string concatenation of the node ID, the node type code and the
            // view template ID. It needs a non-null view template.
            dataProxy
                    .setSQLString("select SOURCE from om_view_insignificant_sel, OM_INSIGNIFICANT_SELECTOR where SELECTOR_ID=ID and order_node_id="
                            + getNodeID()
                            + " and order_node_type='"
                            + getNodeTypeCode()
                            + "' and order_view_seq_id="
                            + getViewTemplate().getID());
            ResultSet rs = dataProxy.execute();

            while (rs.next()) {
                insignificantSelectors.add(new XQueryExpression(rs.getString(1)));
            }

        } catch (ProxyException ex) {
            log.error(ex.getLocalizedMessage(), ex);
        } catch (SQLException ex) {
            log.error(ex.getLocalizedMessage(), ex);
        } catch (XPathException ex) {
            log.error(ex.getLocalizedMessage(), ex);
        } finally {
            // Closing is attempted even after a failure. An error while closing is only logged as
            // a warning.
            try {
                if (dataProxy != null) {
                    dataProxy.close();
                }
            } catch (ProxyException ex) {
                log.warn(ex.getLocalizedMessage(), ex);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean isRootNode() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getComplexTypeName() {
        return otNode.getComplexTypeName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getComplexTypeNamespace() {
        return otNode.getComplexTypeNamespace();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getOrderTypeId() {
        return orderTypeId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getOrderSourceId() {
        return orderSourceId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRootComplexType() {
        return this.rootComplexType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isComplexTypeContainer() {
        return this.complexTypeContainer;
    }

    /** {@inheritDoc} */
    @Override
    public ViewNode findAnchorNode(String typeName, String typeNs) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ViewNode> getAnchorNodes() {
        return Collections.emptyList();
    }

    /** {@inheritDoc} */
    @Override
    public ViewNode getBaseAnchorNode() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public ViewNode getExtendAnchorNode() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isComplexTypeChildElement() {
        return otNode.isComplexTypeChildElement();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getElementContext() {
        return otNode.getElementContext();
    }

    /** {@inheritDoc} */
    @Override
    public Set<Long> getDescendantIds() {

        // Same traversal as the container override. For a node that is not a container this
        // normally yields just its own ID plus the descendants of whatever getChildren returns.
        Set<Long> nodeIdList = new TreeSet<Long>();
        nodeIdList.add(getNodeID());

        List<ViewNode> children = new ArrayList<ViewNode>();
        if (isComplexTypeContainer()) {
            List<ViewNode> anchorViewNodes = getAnchorNodes();
            for (ViewNode anchorViewNode : anchorViewNodes) {
                children.addAll(anchorViewNode.getChildren());
            }
        } else {
            children.addAll(getChildren());
        }
        for (ViewNode child : children) {
            Set<Long> childNodeIdList = child.getDescendantIds();
            nodeIdList.addAll(childNodeIdList);
        }

        return Collections.unmodifiableSet(nodeIdList);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ViewNode getRoot() {
        ViewNode parent = this.getParent();
        if (parent != null) {
            // Walks up until it reaches a parent of type ROOT. That root is returned, never this
            // node itself.
            if (parent.isNodeType(MasterOrderTemplateNode.Type.ROOT)) {
                return parent;
            } else {
                return parent.getRoot();
            }
        } else {
            // Throws on a node with no parent. A root node asked for its own root also ends up
            // here.
            throw new IllegalStateException("Parent view node is not set.");
        }
    }

    @Override
    public MnemonicPath getMnemonicPath() {
        // The cached path is computed from the parent at first use. Setting a new parent later
        // does not refresh it.
        if (mnemonicPath == null) {
            if (this.getParent() == null) {
                // A node with no parent gets an empty path, so its own mnemonic is never part of
                // the path.
                mnemonicPath = new MnemonicPath();
            } else {
                mnemonicPath = this.getParent().getMnemonicPath().append(this.getMnemonic());
            }
        }
        return mnemonicPath;
    }

    @Override
    public Long[] getIndexesFromRoot() {
        if (indexesFromRoot == null) {
            if (this.getParent() != null) {
                Long[] parentIndexes = this.getParent().getIndexesFromRoot();
                // Parent indexes plus this node's ID. For example, with parent indexes [] the
                // result is [id]. A node with no parent gets an empty array.
                indexesFromRoot = new Long[parentIndexes.length + 1];
                System.arraycopy(parentIndexes, 0, indexesFromRoot, 0, parentIndexes.length);
                indexesFromRoot[indexesFromRoot.length - 1] = new Long(this.getNodeID());
            } else {
                indexesFromRoot = new Long[0];
            }
        }
        return indexesFromRoot;
    }

    @Override
    public String getXPathFromRoot() {
        if (xpathFromRoot == null) {
            if (this.getParent() == null) {
                // Unlike the mnemonic path, a node with no parent contributes its own mnemonic.
                // For example, root "a" with child "b" gives "a/b".
                xpathFromRoot = this.getMnemonic();
            } else {
                xpathFromRoot = this.getParent().getXPathFromRoot() + "/" + this.getMnemonic();
            }
        }
        return xpathFromRoot;
    }

    private int maxInstances;

    public void setMaxInstances(int maxInstances) {
        // Max is checked against the current min, and min against the current max. Both start at
        // 0, so when both must rise above 0, set max before min.
        Validate.isTrue(maxInstances >= minInstances,
                "Max. instances must be greater than or equal to min. instances [{0}]: {1}.",
                new Object[] { minInstances, maxInstances });
        this.maxInstances = maxInstances;
    }

    @Override
    public int getMaxInstances() {
        return maxInstances;
    }

    private int minInstances;

    public void setMinInstances(int minInstances) {
        Validate.isTrue(minInstances <= maxInstances,
                "Min. instances must be less than or equal to max. instances [{0}]: {1}.",
                new Object[] { maxInstances, minInstances });
        this.minInstances = minInstances;
    }

    @Override
    public int getMinInstances() {
        return minInstances;
    }

    @Override
    public int getTotalRuleCount() {
        return 0;
    }

    private ViewNode parent;

    public void setParent(ViewNode parent) {
        Validate.notNull(parent, "Parent view node is null.");
        // This only rejects direct self-parenting. Longer cycles are not detected.
        Validate.isTrue(parent != this, "Given parent view node == this.");
        this.parent = parent;
    }

    @Override
    public ViewNode getParent() {
        return parent;
    }
}
