package com.brivanex.oms.model.order.base;

import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.DataProxy;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.Lookup;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.order.ViewNode;
import com.brivanex.oms.model.order.ViewTemplate;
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
import oracle.communications.ordermanagement.datadictionary.NamespaceHelper;
import oracle.communications.ordermanagement.rule.impl.XQueryExpression;
import oracle.communications.ordermanagement.util.ObjectHolder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the base implementation of all view node types. It only holds key
 * fields that are necessary for all view generation.
 */
public abstract class AbstractViewNode extends BaseViewRuleContainer implements ViewNode {

    private static final long serialVersionUID = -4291620157853299771L;

    private static Log log = LogFactory.getLog(AbstractViewNode.class);

    /**
     * Mapped order template node.
     */
    private final OrderTemplateNode otNode;
    /** Mapped Data type */
    private final DataType dataType;
    /** View to which this node belongs. */
    private final ViewTemplate viewTemplate;
    /** Is view node editable or not */
    private boolean editable;
    /** Position of the node on the given view */
    private int position;
    /** Can be used to override the standard OM_ORDER_NODE_TYPES significance on the view node */
    private Boolean significant;
    /** order type ID */
    private final long orderTypeId;
    /** order source ID */
    private final long orderSourceId;

    private List<XQueryExpression> insignificantSelectors;


    /** Indicates whether this is the root complextype container view node  */
    private final boolean rootComplexType;

    /** Indicates whether this is a complextype container view node */
    private final boolean complexTypeContainer;

    /**
     * Constructor.
     * @param orderTemplateNode OrderTemplateNode to map to.
     * @param viewTemplate ViewTemplate to which this node belongs.
     * @param orderTypeId order type ID
     * @param orderSourceId order source ID
     */
    public AbstractViewNode(OrderTemplateNode orderTemplateNode,
            ViewTemplate viewTemplate, long orderTypeId, long orderSourceId) {
        super();
        // Fails early because every accessor below delegates to this node.
        if(orderTemplateNode==null) {
            throw new IllegalArgumentException("orderTemplateNode cannot be null");
        }
        this.otNode = orderTemplateNode;
        this.viewTemplate = viewTemplate;
        this.dataType = orderTemplateNode.getDataType();
        this.orderTypeId = orderTypeId;
        this.orderSourceId = orderSourceId;
        // Both are always false in this base class, so the container branch in getDescendantIds is
        // not taken here.
        this.rootComplexType = false;
        this.complexTypeContainer = false;
    }

    /**
     * Set parent of this view node.
     * @param parent to set.
     */
    public abstract void setParent(ViewNode parent);

    /**
     * @return OrderTemplateNode for this view node.
     */
    @Override
    public OrderTemplateNode getOrderTemplateNode() {
        return this.otNode;
    }

    /**
     * @param editable if editable
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * @param position to set
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * @param significant Sets significance
     */
    public void setSignificant(Boolean significant) {
    	// Only null or false is stored; true is logged and dropped, so a view node can only make a
    	// node less significant.
    	if (significant!=null && significant==true){
    		log.warn("Not allowed to set view node significance to true on view node ["+getMnemonic()+"] on view ["+this.viewTemplate.getMnemonic()+"]. Ignoring this setting.");
    	}else {
    		this.significant = significant;
    	}
    }

    /*
     * Object overrides.
     */

    /**
     * View nodes are equal if they have the same node ID.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof AbstractViewNode) {
            AbstractViewNode other = (AbstractViewNode) o;
            // Equality uses only the node ID, so nodes from different views with the same order
            // node are equal.
            return (other.getNodeID() == this.getNodeID());
        } else {
            return false;
        }
    }

    /**
     * Hash code is derived from the node ID.
     */
    @Override
    public int hashCode() {
        // Mixes the high and low halves of the ID, e.g. ID 7 gives 7; this matches equals, which
        // also uses only the ID.
        return ((int) (getNodeID() ^ (getNodeID() >> 32)));
    }

    /**
     * For logging.
     */
    @Override
    public String toString() {
        return getClass().getName() + "[" + getNodeID() + ":"
                + getNodeType() + ":" + getMnemonic() + ":"
                + getBusinessName() + "]";
    }

    /*
     * Implementation of ViewNode.
     */
    @Override
    public ViewTemplate getViewTemplate() {
        return this.viewTemplate;
    }

    /**
     * Recursive find of a descendant view node.
     * @param mnPath Find Mnemonic path of the node.
     * @return ViewNode if found or null if not.
     */
    @Override
    public ViewNode findDescendant(MnemonicPath mnPath) {
        ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(null);
        try {
            // Path resolution runs inside this node's cartridge context, and child lookups depend
            // on it.
            sctx.setObject(SolutionContext.enterSolutionContext(Long.valueOf(this.getCartridgeID())));
            ObjectHolder<ViewNode> viewNode = new ObjectHolder<ViewNode>(this);

            // Each segment can carry a complex type name and namespace, which NamespaceHelper
            // separates from the mnemonic.
            String[] paths = mnPath.split();
            for (String path: paths) {
                NamespaceHelper nameHelper = NamespaceHelper
                .createNamespaceHelper(path);
                ViewNode parentNode = viewNode.getObject();
                ViewNode childNode = parentNode.findChild(
                        nameHelper.getMnemonic(), nameHelper
                        .getComplexTypeName(), nameHelper
                        .getComplexTypeNamespace());
                viewNode.setObject(childNode);
                // Stops at the first missing segment, so the method returns null instead of
                // descending further.
                if(childNode ==null){
                    break;
                }
            }
            return viewNode.getObject();
        } finally {
            // Always leaves the context, even when a lookup throws.
            SolutionContext.exitSolutionContext(sctx.getObject());
        }
    }

    /**
     * @return true if this is editable false otherwise.
     */
    @Override
    public boolean isEditable() {
        return this.editable;
    }

    /**
     * @return position of the node on its view.
     */
    @Override
    public int getPosition() {
        return this.position;
    }

    /**
     * @return Order node ID.
     */
    @Override
    public long getNodeID() {
        return this.otNode.getNodeID();
    }

    /**
     * @return Order node type.
     */
    @Override
    public int getNodeType() {
        return this.otNode.getNodeType();
    }

    /**
     * @return true if the node type is equivalent to the specified type.
     * @see MasterOrderTemplateNode.Type
     */
    @Override
    public boolean isNodeType(int type) {
        return this.isNodeType(MasterOrderTemplateNode.Type.valueOfInt(type));
    }

    /**
     * @return true if the node type is equivalent to the specified type.
     * @see MasterOrderTemplateNode.Type
     */
    @Override
    public boolean isNodeType(MasterOrderTemplateNode.Type nodeType) {
        return this.otNode.isNodeType(nodeType);
    }

    @Override
    public String getNodeTypeCode() {
        return this.otNode.getNodeTypeCode();
    }

    @Override
    public long getDataDictionaryID() {
        return this.dataType.getDataDictionaryID();
    }

    @Override
    public String getMnemonic() {
        return this.dataType.getMnemonic();
    }

    /**
     * @return Parameter type.
     */
    @Override
    public int getType() {
        return this.dataType.getType();
    }

    @Override
    public boolean isType(final int type) {
        return this.dataType.isType(type);
    }

    @Override
    public String getTypeCode() {
        return this.dataType.getTypeCode();
    }

    @Override
    public String getBusinessName() {
        return this.dataType.getBusinessName();
    }

    @Override
    public int getLength() {
        return this.dataType.getLength();
    }

    @Override
    public String getMask() {
        return this.dataType.getMask();
    }

    /**
     * @return lookups of the mapped data type.
     */
    @Override
    public Set<Lookup> getLookups() {
        return this.dataType.getLookups();
    }

    /**
     * Find lookup for code
     * @param code Lookup code to search for.
     * @return Lookup if found or null if not.
     */
    @Override
    public Lookup findLookupByCode(String code) {
        return this.dataType.findLookupByCode(code);
    }

    @Override
    public boolean isNumericStorage() {
        return this.dataType.isNumericStorage();
    }

    @Override
    public boolean isTextStorage() {
        return this.dataType.isTextStorage();
    }

    @Override
    public boolean isClobStorage() {
        return this.dataType.isClobStorage();
    }

    /**
     * @return Cartridge ID under which this type was imported.
     */
    @Override
    public long getCartridgeID() {
        return this.otNode.getCartridgeID();
    }

    @Override
    public boolean isSignificant() {
        // With no override, the order template node decides significance.
        if (this.significant == null) {
            if(log.isDebugEnabled()){
                log.debug("significant is null at view node:"+this.otNode.getMnemonic());
            }
            return this.otNode.isSignificant();
        } else {
            if(log.isDebugEnabled()){
                log.debug("significant at view node:"+this.significant.booleanValue());
            }
            return this.significant.booleanValue();
        }
    }

    /**
     * @return list of schemas
     */
    @Override
    public List<String> getSchema() {
        return this.dataType.getSchema();
    }

    /**
     * @return List of schemas URL
     */
    @Override
    public List<URI> getSchemaURI() {
        return this.dataType.getSchemaURI();
    }

    /**
     * Returns the view node based insignificant selectors, or the order template
     * node's ones if none are defined for this view node.
     * @return list of insignificant selector expressions
     */
    @Override
    public List<XQueryExpression> getInsignificantSelectors() {
    	// Loaded from the database on the first call only. The list is created before loading so
    	// the load fills it in place.
    	if(this.insignificantSelectors == null){
    		this.insignificantSelectors = new ArrayList<XQueryExpression>();

    		retrieveInsignificantSelectors();
    	}
    	// With no view-specific selectors, the order template node's selectors are returned
    	// instead.
    	if(this.insignificantSelectors.size()==0){ //no specific view node based significance rules found, return node
    		return this.otNode.getInsignificantSelectors();
    	}
    	return Collections.unmodifiableList(this.insignificantSelectors);
    }

    private void retrieveInsignificantSelectors() {
    	DataProxy dataProxy = null;
		try {
    		dataProxy = new DataProxy();
    		// The query has three filters: this node's ID, its type code and this view's ID.
    		dataProxy
    		.setSQLString("select SOURCE from om_view_insignificant_sel, OM_INSIGNIFICANT_SELECTOR where SELECTOR_ID=ID and order_node_id="
    				+ getNodeID() + " and order_node_type='" + getNodeTypeCode() + "' and order_view_seq_id=" + getViewTemplate().getID());

    		final ResultSet rs = dataProxy.execute();
    		while (rs.next()) {
    			this.insignificantSelectors.add(new XQueryExpression(rs.getString(1)));
    		}
    	} catch (final ProxyException ex) {
    		// Errors are logged and not thrown, so a failed load leaves whatever selectors were
    		// read so far.
    		log.error(ex.getLocalizedMessage(), ex);
    	} catch (final SQLException ex) {
    		log.error(ex.getLocalizedMessage(), ex);
    	} catch (XPathException ex) {
            log.error(ex.getLocalizedMessage(), ex);
        } finally {
    		try {
    			// The proxy is null if its constructor threw, so it is closed only when it was
    			// created.
    			if (dataProxy != null) {
    				dataProxy.close();
    			}
    		} catch (final ProxyException ex) {
    			log.warn(ex.getLocalizedMessage(), ex);
    		}
    	}
	}

    @Override
    public boolean isRootNode() {
        return false;
    }


    @Override
    public String getComplexTypeName() {
        return this.otNode.getComplexTypeName();
    }
    @Override
    public String getComplexTypeNamespace() {
        return this.otNode.getComplexTypeNamespace();
    }
    /**
     * @return order type ID
     */
    @Override
    public long getOrderTypeId() {
        return orderTypeId;
    }

    /**
     * @return order source ID
     */
    @Override
    public long getOrderSourceId() {
        return orderSourceId;
    }

    /**
     * @return true if root complex container view node
     */
    @Override
    public boolean isRootComplexType(){
        return rootComplexType;
    }

    /**
     * @return true if this is a complextype container view node
     */
    @Override
    public boolean isComplexTypeContainer(){
        return complexTypeContainer;
    }

    /**
     * Find an anchor node from this node's children
     * and only from this node's children
     *
     * @param typeName
     * @param typeNs
     * @return AnchorViewNode
     */
    @Override
    public ViewNode findAnchorNode(String typeName, String typeNs){
        // The base class never has anchors; subclasses that hold them return them.
        return null;
    }

    /**
     * Returns a list of anchor nodes if
     * this node isComplexTypeContainer node
     * else returns an empty list
     *
     * @return List<ViewNode>
     */
    @Override
    public List<ViewNode> getAnchorNodes(){
        // Shared immutable empty list; callers must not add to it.
        List<ViewNode> emptyList = Collections.emptyList();
        return emptyList;
    }

    /**
     * Return anchor node for base type
     * if any
     *
     * @return null if not base anchor was created
     * by the initializer
     */
    @Override
    public ViewNode getBaseAnchorNode(){
        return null;
    }

    /**
     * @return the first extended anchor node
     * null if no anchor was found
     */
    @Override
    public ViewNode getExtendAnchorNode(){
        return null;
    }

    /**
     * @return true if otNode is complextype child element node
     * false otherwise
     */
    @Override
    public boolean isComplexTypeChildElement(){
        return otNode.isComplexTypeChildElement();
    }

    /**
     * @return element context for this node
     */
    @Override
    public String getElementContext(){
        return otNode.getElementContext();
    }

    /**
     * Recursively calculates descendant ids.
     *
     * @return Set<Long> ids
     */
    @Override
    public Set<Long> getDescendantIds(){
        Set<Long> nodeIdList = new TreeSet<Long>();
        // first add this node's id to the set
        nodeIdList.add(this.getNodeID());
        // add descendants recursively
        List<ViewNode> children = new ArrayList<ViewNode>();
        // A complex type container takes its anchors' children, otherwise getChildren is used. The
        // ids go into a sorted set, so duplicates collapse.
        if (this.isComplexTypeContainer()){
            List<ViewNode> anchorViewNodes = this.getAnchorNodes();
            for (ViewNode anchorViewNode : anchorViewNodes){
                children.addAll(anchorViewNode.getChildren());
            }
        }
        else {
            children.addAll(this.getChildren());
        }
        for (ViewNode child : children){
            Set<Long> childNodeIdList = child.getDescendantIds();
            nodeIdList.addAll(childNodeIdList);
        }
        return Collections.unmodifiableSet(nodeIdList);
    }

}
