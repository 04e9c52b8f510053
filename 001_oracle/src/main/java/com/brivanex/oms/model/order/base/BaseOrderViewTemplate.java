/*
 * Binds a master view template to one order type and one order source, and builds the tree of view
 * nodes for that combination from a stored-procedure result set the first time it is needed.
 * getRootViewNode and getViewNode both trigger buildViewNodes. It runs OrderTemplateByViewIdProxy
 * with the view, type and source IDs, and createViewDefinition turns each row into a typed node
 * with limits, editability, position and rules, then links children to parents. The result is
 * cached in the inner ViewDefinition. findDescendant walks the finished tree by mnemonic path.
 * getAnchorViewNode caches complex-type view templates per anchor path and type, adding their rule
 * counts to the root node's total.
 */
package com.brivanex.oms.model.order.base;

import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.dataaccesslayer.StoredProcedureProxy;
import com.brivanex.oms.handler.ordertemplate.OrderTemplateByViewIdProxy;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplates;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.communications.ordermanagement.datadictionary.NamespaceHelper;
import oracle.communications.ordermanagement.model.MnemonicEntitySupport;
import oracle.communications.ordermanagement.model.datadictionary.complextype.template.ComplexTypeViewTemplate;
import oracle.communications.ordermanagement.model.datadictionary.complextype.viewnode.AnchorViewNode;
import oracle.communications.ordermanagement.model.datadictionary.complextype.viewnode.ComplexViewNode;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.rule.XMLRule;
import oracle.communications.ordermanagement.rule.def.XMLRuleDef;
import oracle.communications.ordermanagement.util.ObjectHolder;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiValueMap;

/**
 * Instance of this class holds view template for given order type, 
 * order source and order view. Note, there are multiple view templates 
 * for each order type and source. 
 */
public class BaseOrderViewTemplate extends MnemonicEntitySupport implements OrderViewTemplate, Serializable {

    private static final long serialVersionUID = -6451514713125850858L;

    /**
     * Master definition of the view, with translation template, rules, 
     * editable/minoccurs/etc  for all nodes, unmodified by metadata used for the particular 
     * order type/view/source 
     */
    private final ViewTemplate viewTemplate; //view template
    private final OrderType orderType;
    private final OrderSource orderSource;
    /**
     * Stays null until the first call to getRootViewNode or getViewNode builds it, and is then
     * reused.
     */
    private ViewDefinition viewDefinition;

    /**
     * Holds two maps keyed by a MultiKey of (Long node ID, node type code). viewNodesMap receives
     * one node per result-set row. resolvedViewNodesMap receives every node reached by walking the
     * finished tree through getChildrenDef.
     */
    private final class ViewDefinition extends MnemonicEntitySupport {

        private static final long serialVersionUID = -8353758745378425940L;

        public ViewDefinition(ViewTemplate viewTemplate) {
            super(viewTemplate.getID(), viewTemplate.getMnemonic(), viewTemplate.getDescription(), viewTemplate.getCartridgeMetaDataAccessor());
            this.setCartridge(viewTemplate.getCartridge());
        }

        // map viewNodes for this view by node ID and node type
        private final Map<MultiKey, ViewNode> viewNodesMap = new HashMap<MultiKey, ViewNode>();
        private final Map<MultiKey, ViewNode> resolvedViewNodesMap = new HashMap<MultiKey, ViewNode>();
        private RootViewNode rootViewNode = null;

        public void addViewNode(ViewNode viewNode) {
            // The ID is boxed as Long, so lookups must build their key the same way. A second node
            // with the same ID and type code replaces the first.
            MultiKey key = new MultiKey(new Long(viewNode.getNodeID()), viewNode.getNodeTypeCode());
            viewNodesMap.put(key, viewNode);            
        }

        public void addResolvedViewNode(ViewNode viewNode) {
            Long nodeId = new Long(viewNode.getNodeID());
            MultiKey key = new MultiKey(nodeId, viewNode.getNodeTypeCode());
            resolvedViewNodesMap.put(key, viewNode);            
        }

        public ViewNode getViewNode(MultiKey key) {
            //We first check if the view node exists in the viewNodesMap cache. If so we return
            // that object.
            //Otherwise we check the resolvedViewNodesMap cache to see if the object exists.
            if (viewNodesMap.get(key) != null) {
                // Lookup prefers the row-built node. A node reached only through getChildrenDef,
                // with no row of its own, is still found through the resolved map.
                return viewNodesMap.get(key);
            }
            else {
                return resolvedViewNodesMap.get(key);
            }
        }

        public ViewNode getViewNode(long nodeId, String nodeType) {
            MultiKey key = new MultiKey(new Long(nodeId), nodeType);
            return getViewNode(key);            
        }

        public Collection<ViewNode> getViewNodes() {
            // Read-only view that contains only the row-built nodes, not those from the resolved
            // map.
            return Collections.unmodifiableCollection(viewNodesMap.values());
        }

        public void setRootViewNode(RootViewNode rootViewNode) {
            this.rootViewNode = rootViewNode;            
        }

        public RootViewNode getRootViewNode() {
            return this.rootViewNode;            
        }
    }

    /**
     * Keyed by anchor mnemonic path string, type name and type namespace. It caches one
     * ComplexTypeViewTemplate per combination.
     */
    private Map<MultiKey, ComplexTypeViewTemplate> complexViews = new ConcurrentHashMap<MultiKey, ComplexTypeViewTemplate>();

    public BaseOrderViewTemplate(ViewTemplate viewTemplate, OrderType orderType,
            OrderSource orderSource) {
        // The metadata accessor and cartridge come from the order type here, whereas
        // ViewDefinition takes them from the view template.
        super(viewTemplate.getID(), viewTemplate.getMnemonic(), viewTemplate.getDescription(), orderType.getCartridgeMetaDataAccessor());
        this.setCartridge(orderType.getCartridge());

        this.viewTemplate = viewTemplate;
        this.orderType = orderType;
        this.orderSource = orderSource;
    }

    public OrderType getOrderType() {
        return this.orderType;
    }

    private ViewTemplate getViewTemplate() {
        return this.viewTemplate;
    }

    public OrderSource getOrderSource() {
        return this.orderSource;
    }

    public ViewNode getRootViewNode() {
        try {
            // If building throws, the exception is wrapped in a RuntimeException and
            // viewDefinition stays null, so the next call tries again.
            if (viewDefinition == null) {
                ViewDefinition viewDef = new ViewDefinition(viewTemplate);
                this.viewDefinition = buildViewNodes(this, viewDef);
            }
            return this.viewDefinition.getRootViewNode();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static ViewDefinition buildViewNodes(BaseOrderViewTemplate orderViewTemplate, ViewDefinition viewDef)
            throws ProxyException, SQLException {
        StoredProcedureProxy viewProxy = null;
        ResultSet viewResultSet = null;
        ViewDefinition retViewDef = null;
        try {
            // The stored procedure is called with the view ID plus the order type and order source
            // IDs.
            viewProxy = new OrderTemplateByViewIdProxy(orderViewTemplate.getID(), orderViewTemplate.getOrderType().getID(), orderViewTemplate
                    .getOrderSource().getID());
            viewResultSet = viewProxy.execute();
            
            if (orderViewTemplate.getOrderType() != null && orderViewTemplate.getOrderSource() != null) {
                // Both branches pass true for isOrderEditable, so a node's editability is decided
                // by column 3 alone.
                retViewDef = createViewDefinition(viewResultSet, true, orderViewTemplate
                        .getOrderType().getID(), orderViewTemplate.getOrderSource().getID(), orderViewTemplate, viewDef);
            }
            else {
                retViewDef = createViewDefinition(viewResultSet, true, -1, -1, orderViewTemplate, viewDef);
            }
        }
        finally {
            // The result set is closed before the proxy even when building fails. Both helpers
            // swallow close errors so they cannot hide the original exception.
            closeResultSet(viewResultSet);
            viewResultSet = null;
            closeProxy(viewProxy);
            viewProxy = null;
        }
        return retViewDef;
    }

    private static ViewDefinition createViewDefinition(ResultSet viewRS, boolean isOrderEditable, long orderTypeId,
            long orderSourceId, BaseOrderViewTemplate orderViewTemplate, ViewDefinition viewDef) throws SQLException {

        // create view rule and view nodes
        int totalRuleCount = 0;
        // One rule instance is shared by every node, and each node that gets it adds 1 to
        // totalRuleCount.
        XMLRule viewRule = null;
        
        //We only want to associate a view rule to the order view, if there is a view template corresponding to that 
        if(orderViewTemplate.getViewTemplate() != null){
            viewRule = orderViewTemplate.createViewRule();
        }

        //Use MultiValueMap so I dont have to worry about initializing object for a node being used as the parent for a 
        // collection of nodes. Doing so causes issues with this algorithm, which sets the children for each parent node
        // based on iterating over all the child nodes, and building a map of collections.
        MultiValueMap childNodes = new MultiValueMap();
        Set<MultiKey> parentNodeKeys = new HashSet<MultiKey>();
        
        OrderTemplates ots = OrderTemplates.getInstance();
        // iterate through result set to create the view nodes
        while (viewRS.next()) {

            long nodeId = viewRS.getLong(1);
            String nodeType = viewRS.getString(2);
            String significantStr = viewRS.getString(12); 
            Boolean significant = null;
            // Three states: a SQL NULL leaves significant null (not set), "Y" gives true, and any
            // other text gives false.
            if ( significantStr != null ) {
                significant = new Boolean( significantStr.equals("Y") );
            }
            
            // The node kind is decided by the master node's own type code, not by column 2. The
            // column-2 value is used only for the rule lookup and the error text.
            OrderTemplateNode otNode = ots.findMasterOrderTemplateNode(orderTypeId,
                    orderSourceId, nodeId, nodeType);
            
            Object viewNode;

            switch (MasterOrderTemplateNode.Type.valueOfTypeCode(otNode.getNodeTypeCode())) {
            case VALUE:
                ValueViewNode valueNode = new ValueViewNode(otNode, orderViewTemplate, orderViewTemplate
                        .getOrderType().getID(), orderViewTemplate.getOrderSource().getID());
                viewNode = valueNode;
                // Only VALUE nodes read a default value from column 7, and ROOT nodes get no
                // instance limits.
                valueNode.setMaxInstances(viewRS.getInt(5));
                valueNode.setMinInstances(viewRS.getInt(6));
                valueNode.setDefaultValue(viewRS.getString(7));

                //Set the significant attribute for the value node for that view.
                valueNode.setSignificant(significant);
                
                break;

            case GROUP:
                GroupViewNode groupNode = new GroupViewNode(otNode, orderViewTemplate, orderViewTemplate
                        .getOrderType().getID(), orderViewTemplate.getOrderSource().getID());
                viewNode = groupNode;
                groupNode.setMaxInstances(viewRS.getInt(5));
                groupNode.setMinInstances(viewRS.getInt(6));

                //Set the significant attribute for the group node for that view.
                groupNode.setSignificant(significant);

                break;

            case ROOT:
                RootViewNode rootViewNode = new RootViewNode(otNode, orderViewTemplate, orderViewTemplate
                        .getOrderType().getID(), orderViewTemplate.getOrderSource().getID());
                
                //Set the significant attribute for the root node for that view.
                rootViewNode.setSignificant(significant);
                
                //Assign the root view node directly rather than through getRootViewNode(),
                //which would build and cache the view nodes again.
                viewNode = rootViewNode;
                // If several ROOT rows appear, the last one read becomes the root.
                viewDef.setRootViewNode(rootViewNode);
                break;

            case REFERENCE:
                ReferenceViewNode referenceViewNode = new ReferenceViewNode(otNode, orderViewTemplate,
                        orderViewTemplate.getOrderType().getID(), orderViewTemplate.getOrderSource().getID());
                
                viewNode = referenceViewNode;
                referenceViewNode.setMaxInstances(viewRS.getInt(5));
                referenceViewNode.setMinInstances(viewRS.getInt(6));
                
                //Set the significant attribute for the reference node for that view.
                referenceViewNode.setSignificant(significant);
                
                break;
                
            case COMPLEX_TYPE:
                ComplexViewNode complexViewNode = new ComplexViewNode(otNode, orderViewTemplate,
                        orderViewTemplate.getOrderType().getID(), orderViewTemplate.getOrderSource().getID());
                viewNode = complexViewNode;
                complexViewNode.setMaxInstances(viewRS.getInt(5));
                complexViewNode.setMinInstances(viewRS.getInt(6));
                
                //Set the significant attribute for the complex node for that view.
                complexViewNode.setSignificant(significant);

                break;
                
            default:
                throw new RuntimeException("Unknown node type[" + nodeType
                        + "] encountered on view[" + orderViewTemplate.getViewTemplate() + "]");
            }

            // set the parent node 
            if(!otNode.isNodeType(MasterOrderTemplateNode.Type.ROOT)) {
                // Every non-root row records its parent as (column 9 boxed as Long, column 10),
                // the same key shape used by ViewDefinition. Children are grouped under that key
                // in result-set order.
                MultiKey key = new MultiKey(new Long(viewRS.getLong(9)), viewRS.getString(10));
                childNodes.put(key, viewNode);
    
                parentNodeKeys.add(key);
            } 

            // Only an exact "Y" makes a node editable. A SQL NULL in column 3 makes equals throw
            // NullPointerException.
            if(isOrderEditable && viewRS.getString(3).equals("Y")) {
                // for editable orders, use node attributes set for the node in the order
                ((AbstractViewNode) viewNode).setEditable(true);
            }
            else {
                // but initially we need to set to false; the rest of the values will be read from the Order class
                ((AbstractViewNode) viewNode).setEditable(false);
            }

            // set position
            ((AbstractViewNode) viewNode).setPosition(viewRS.getInt(4));

            // create and set xml-based rules, if any
            long viewSeqId = viewRS.getLong(11);
            long dataDictionaryId = viewRS.getLong(8);
            // Example: with a view rule present, 10 rows plus 2 rule definitions on one node give
            // a total of 12.
            if ( viewRule != null ) {
                totalRuleCount++;
                ((AbstractViewNode) viewNode).addRule( viewRule );
            }
            Collection<XMLRuleDef> ruleDefs = 
                MetaDataManager.getMetaData().findRulesDefsForViewNode(dataDictionaryId,nodeId,nodeType,orderTypeId,orderSourceId,viewSeqId);
            if ( !ruleDefs.isEmpty() ) {
                ((AbstractViewNode) viewNode).addRuleDefs( ruleDefs );
                totalRuleCount += ruleDefs.size();
            }
            // The node is registered only after all its attributes and rules are set.
            viewDef.addViewNode((ViewNode) viewNode);
        }

        // Requires at least one ROOT row; without it getRootViewNode returns null and this call
        // throws NullPointerException.
        viewDef.getRootViewNode().setTotalRuleCount(totalRuleCount);

        // set parent-children relations
        for (MultiKey key : parentNodeKeys) {
            // The parent is found through the view nodes and cast, so every parent key must name a
            // container node in this view. A key with no matching node gives null and the
            // addChildren call fails.
            AbstractContainerViewNode parentNode = (AbstractContainerViewNode) viewDef.getViewNode(key);
            Collection<AbstractViewNode> children = childNodes.getCollection(key);
            parentNode.addChildren(children);
        }
        
        //Add all the resolved nodes to form a complete tree structure for the base view level.
        addResolvedViewNode(viewDef, viewDef.getRootViewNode());
        
        return viewDef;
    }
    
    /**
     * Depth-first and recursive: each node is added before its children, and recursion depth
     * equals tree depth.
     */
    private static void addResolvedViewNode(ViewDefinition viewDef, ViewNode node) {
        
        viewDef.addResolvedViewNode(node);
        for (ViewNode child : node.getChildrenDef())
            addResolvedViewNode(viewDef,child);

    }

    /**
     * Close failures are ignored so cleanup in the finally block cannot throw.
     */
    private static void closeResultSet(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            }
            catch (SQLException x) {
            }
        }
    }

    private static void closeProxy(StoredProcedureProxy proxy) {
        if (proxy != null) {
            try {
                proxy.close();
            }
            catch (ProxyException x) {
            }
        }
    }

    public String getDataNamespace() {
        return viewTemplate.getDataNamespace();
    }

    public String getStylesheet() {
        return viewTemplate.getStylesheet();
    }

    public String getPrintStylesheet() {
        return viewTemplate.getPrintStylesheet();
    }

    /**
     * Each call asks the master template for a rule, which feeds both the row loop and
     * getAnchorViewNode.
     */
    public XMLRule createViewRule() {
        return viewTemplate.createViewRule();        
    }

    /**
     * Builds lazily in the same way as getRootViewNode. It returns null when no node has this ID
     * and type.
     */
    public ViewNode getViewNode(long nodeId, String nodeType) {
        if (this.viewDefinition == null) {
            try {
                ViewDefinition viewDef = new ViewDefinition(viewTemplate);
                this.viewDefinition = buildViewNodes(this, viewDef);
            }
            catch (Exception x) {
                throw new RuntimeException(x);
            }
        }
        return this.viewDefinition.getViewNode(nodeId, nodeType);
    }

    public OrderTypeNSource getOrderTypeNSource() {
        return MetaDataManager.getMetaData().getOrderTypeNSource(this.getOrderType(), this.getOrderSource());
    }
    
    /**
     * Starts from the root and matches one path segment per level by mnemonic and complex type
     * name and namespace. It stops at the first segment with no match and returns null, leaving
     * later segments unexamined. A path with no segments also returns null rather than the root.
     */
    public ViewNode findDescendant(MnemonicPath mnemonicPath) {
        ObjectHolder<ViewNode> viewNode = new ObjectHolder<ViewNode>(null);
        String[] paths = mnemonicPath.split();
        for (String path : paths) {
            // Only true on the first segment, since a null child ends the loop before the next
            // check.
            if(viewNode.getObject() == null) {
                viewNode.setObject(this.getRootViewNode());
            }
            NamespaceHelper nameHelper = NamespaceHelper.createNamespaceHelper(path);
            ViewNode parentViewNode = viewNode.getObject();
            ViewNode childViewNode = parentViewNode.findChild(nameHelper.getMnemonic(), nameHelper.getComplexTypeName(), nameHelper.getComplexTypeNamespace());
            viewNode.setObject(childViewNode);
            if(childViewNode == null) {
                break;
            }
        }
        return viewNode.getObject();
    }

    public AnchorViewNode getAnchorViewNode(ViewNode anchorPoint, String typeName, String typeNs) {
        // The first request for an anchor path and type builds the template with a fresh view
        // rule, stores it and adds its rule count to the root total once. Later calls reuse the
        // cached template without changing the count.
        MultiKey key = new MultiKey(anchorPoint.getMnemonicPath().toString(), typeName, typeNs);
        if(!complexViews.containsKey(key)) {
            //Create a view rule
            ObjectHolder<XMLRule> viewRule = new ObjectHolder<XMLRule>(null);
            if(this.getViewTemplate() != null) {
                viewRule.setObject(this.createViewRule());
            }
            ComplexTypeViewTemplate cViewTemplate = new ComplexTypeViewTemplate(this, viewRule.getObject(), anchorPoint, typeName, typeNs);
            complexViews.put(key, cViewTemplate);              
            // This may trigger the lazy build of the view nodes if they do not exist yet.
            RootViewNode rootViewNode = (RootViewNode)getRootViewNode();
            int totalRulesCount = rootViewNode.getTotalRuleCount()+cViewTemplate.getTotalRulesCount();
            rootViewNode.setTotalRuleCount(totalRulesCount);
        }
        ComplexTypeViewTemplate cViewTemplate = complexViews.get(key);
        // Reads back from the cache, so both a newly built template and one found on an earlier
        // call return their anchor node here.
        return cViewTemplate.getAnchorViewNode();        
    }
}
