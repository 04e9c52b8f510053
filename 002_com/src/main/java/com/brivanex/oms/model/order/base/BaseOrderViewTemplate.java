/*
 * Builds, on first demand, a tree of view nodes for one view template combined with an order type
 * and source, by running a stored-procedure proxy and turning each result row into a typed node.
 * getRootViewNode and getViewNode both fill the shared viewDefinition field lazily through
 * buildViewNodes and createViewDefinition, which create the nodes, link children to parents, and
 * then record every node reachable from the root in a second map. findDescendant walks that tree
 * from the root one mnemonic path segment at a time. getAnchorViewNode caches complex-type view
 * templates per anchor path and type, and adds their rule counts to the root's running total.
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
import java.util.Iterator;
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

public class BaseOrderViewTemplate extends MnemonicEntitySupport implements OrderViewTemplate, Serializable
{
    private static final long serialVersionUID = -6451514713125850858L;
    private final ViewTemplate viewTemplate;
    private final OrderType orderType;
    private final OrderSource orderSource;

    /**
     * Stays null until the first call to getRootViewNode or getViewNode; later calls reuse the
     * tree built then.
     */
    private ViewDefinition viewDefinition;

    /**
     * Holds the nodes of one built view, keyed by (node id as Long, node type code). viewNodesMap
     * holds nodes made from result rows; resolvedViewNodesMap is filled afterwards by walking the
     * tree from the root.
     */
    private final class ViewDefinition extends MnemonicEntitySupport {
        private static final long serialVersionUID = -8353758745378425940L;
        private final Map<MultiKey, ViewNode> viewNodesMap = new HashMap<MultiKey, ViewNode>();
        private final Map<MultiKey, ViewNode> resolvedViewNodesMap = new HashMap<MultiKey, ViewNode>();
        private RootViewNode rootViewNode = null;

        public ViewDefinition(ViewTemplate viewTemplate) {
            super(viewTemplate.getID(), viewTemplate.getMnemonic(),
                        viewTemplate.getDescription(), viewTemplate.getCartridgeMetaDataAccessor());
            setCartridge(viewTemplate.getCartridge());
        }

        /**
         * A later node with the same id and type replaces the earlier one under the same key.
         */
        public void addViewNode(ViewNode viewNode) {
            MultiKey key = new MultiKey(new Long(viewNode.getNodeID()), viewNode.getNodeTypeCode());
            viewNodesMap.put(key, viewNode);
        }

        public void addResolvedViewNode(ViewNode viewNode) {
            Long nodeId = new Long(viewNode.getNodeID());
            MultiKey key = new MultiKey(nodeId, viewNode.getNodeTypeCode());
            resolvedViewNodesMap.put(key, viewNode);
        }

        /**
         * Looks in the row map first and falls back to the resolved map, so a node is found even
         * if it was never a result row, as long as it is reachable from the root.
         */
        public ViewNode getViewNode(MultiKey key) {
            if (viewNodesMap.get(key) != null) {
                return viewNodesMap.get(key);
            }
            else {
                return resolvedViewNodesMap.get(key);
            }
        }

        public ViewNode getViewNode(long nodeId, String nodeType) {
            MultiKey key  = new MultiKey(new Long(nodeId), nodeType);
            return getViewNode(key);
        }

        /**
         * The returned collection is a read-only view of the row map, so nodes added later show
         * through it.
         */
        public Collection<ViewNode> getViewNodes() {
            return Collections.unmodifiableCollection(viewNodesMap.values());
        }

        public void setRootViewNode(RootViewNode rootViewNode) {
            this.rootViewNode = rootViewNode;
        }

        public RootViewNode getRootViewNode() {
            return rootViewNode;
        }
    }

    /**
     * Keyed by (anchor mnemonic path string, type name, type namespace); filled by
     * getAnchorViewNode.
     */
    private Map<MultiKey, ComplexTypeViewTemplate> complexViews = new ConcurrentHashMap<MultiKey, ComplexTypeViewTemplate>();

    /**
     * The metadata accessor and cartridge come from the order type, while the ViewDefinition built
     * later takes them from the view template.
     */
    public BaseOrderViewTemplate(ViewTemplate viewTemplate, OrderType orderType, OrderSource orderSource) {
        super(viewTemplate.getID(), viewTemplate.getMnemonic(),
                viewTemplate.getDescription(), orderType.getCartridgeMetaDataAccessor());
        setCartridge(orderType.getCartridge());
        this.viewTemplate = viewTemplate;
        this.orderType = orderType;
        this.orderSource = orderSource;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    private ViewTemplate getViewTemplate() {
        return viewTemplate;
    }

    public OrderSource getOrderSource() {
        return orderSource;
    }

    /**
     * Any checked failure from the proxy or the SQL reads comes back wrapped in a
     * RuntimeException.
     */
    public ViewNode getRootViewNode() {
        try {
            if (viewDefinition == null) {
                ViewDefinition viewDef = new ViewDefinition(viewTemplate);
                viewDefinition = buildViewNodes(this, viewDef);
            }
            return viewDefinition.getRootViewNode();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The result set must stay open while createViewDefinition reads every row, so both the result
     * set and the proxy are closed only in the finally block, result set first, whether the build
     * succeeds or throws. Editability is always requested as true here.
     */
    private static ViewDefinition buildViewNodes(BaseOrderViewTemplate orderViewTemplate,ViewDefinition viewDef) throws ProxyException, SQLException {
         StoredProcedureProxy viewProxy = null;
         ResultSet viewResultSet = null;
         try {
             viewProxy = new OrderTemplateByViewIdProxy(
                     orderViewTemplate.getID(),
                     orderViewTemplate.getOrderType().getID(),
                     orderViewTemplate.getOrderSource().getID()
             );
             viewResultSet = viewProxy.execute();

             ViewDefinition retViewDef = null;

             if (orderViewTemplate.getOrderType() != null && orderViewTemplate.getOrderSource() != null) {
                 retViewDef = createViewDefinition(viewResultSet, true,
                     orderViewTemplate.getOrderType().getID(),
                     orderViewTemplate.getOrderSource().getID(),
                     orderViewTemplate,
                     viewDef
                 );
             }
             else {
                 retViewDef = createViewDefinition(viewResultSet, true, -1, -1, orderViewTemplate, viewDef);
             }
             return retViewDef;
         }
         finally {
             closeResultSet(viewResultSet);
             viewResultSet = null;
             closeProxy(viewProxy);
             viewProxy = null;
         }
    }
    
    /**
     * Reads these columns per row: 1 node id, 2 node type, 3 editable flag, 4 position, 5 max
     * instances, 6 min instances, 7 default value, 8 data dictionary id, 9 parent id, 10 parent
     * type, 11 view sequence id, 12 significant flag. It works in two passes: the loop creates
     * every node and files it under its parent key, and only after all rows are read are children
     * attached, so a child row may come before its parent row.
     */
    private static ViewDefinition createViewDefinition(
            ResultSet viewRS,
            boolean isOrderEditable,
            long orderTypeId,
            long orderSourceId,
            BaseOrderViewTemplate orderViewTemplate,
            ViewDefinition viewDef ) throws SQLException {
        int totalRuleCount = 0;

        // Created once, and this same rule instance is added to every node in the loop.
        XMLRule viewRule = null;
        if (orderViewTemplate.getViewTemplate() != null) {
            viewRule = orderViewTemplate.createViewRule();
        }

        // Collects many child nodes per parent key; the set keeps each parent key once for the
        // linking pass.
        MultiValueMap childNodes = new MultiValueMap();
        Set<MultiKey> parentNodeKeys = new HashSet<MultiKey>();

        OrderTemplates ots = OrderTemplates.getInstance();

        while (viewRS.next()) {
            long nodeId = viewRS.getLong(1);
            String nodeType = viewRS.getString(2);
            // Significance stays null when the column is null; "Y" gives true and any other value,
            // such as "N", gives false.
            String significantStr = viewRS.getString(12);
            Boolean significant = null;
            if (significantStr != null) {
                significant = new Boolean(significantStr.equals("Y"));
            }

            OrderTemplateNode otNode = ots.findMasterOrderTemplateNode(
                                        orderTypeId,
                                        orderSourceId,
                                        nodeId,
                                        nodeType);
            AbstractViewNode viewNode;
            ValueViewNode valueNode;
            GroupViewNode groupNode;
            RootViewNode rootViewNode;
            ReferenceViewNode referenceViewNode;
            ComplexViewNode complexViewNode;

            // The branch is chosen from the template node's type code, not from column 2, which is
            // used only in the error message and the rule lookup. Only value nodes take a default
            // value, and root nodes get no instance limits.
            switch (MasterOrderTemplateNode.Type.valueOfTypeCode(otNode.getNodeTypeCode())) {
            case VALUE:
                valueNode = new ValueViewNode(otNode,
                        orderViewTemplate,
                        orderViewTemplate.getOrderType().getID(),
                        orderViewTemplate.getOrderSource().getID());
                viewNode = valueNode;
                valueNode.setMaxInstances(viewRS.getInt(5));
                valueNode.setMinInstances(viewRS.getInt(6));
                valueNode.setDefaultValue(viewRS.getString(7));
                valueNode.setSignificant(significant);
                break;

            case GROUP:
                groupNode = new GroupViewNode(otNode,
                                    orderViewTemplate,
                                    orderViewTemplate.getOrderType().getID(),
                                    orderViewTemplate.getOrderSource().getID());
                viewNode = groupNode;
                groupNode.setMaxInstances(viewRS.getInt(5));
                groupNode.setMinInstances(viewRS.getInt(6));
                groupNode.setSignificant(significant);
                break;

            case ROOT:
                rootViewNode = new RootViewNode(otNode,
                                            orderViewTemplate,
                                            orderViewTemplate.getOrderType().getID(),
                                            orderViewTemplate.getOrderSource().getID());
                rootViewNode.setSignificant(significant);
                viewNode = rootViewNode;
                // A second ROOT row would replace the root recorded here.
                viewDef.setRootViewNode(rootViewNode);
                break;

            case REFERENCE:
                referenceViewNode = new ReferenceViewNode(otNode,
                                        orderViewTemplate,
                                        orderViewTemplate.getOrderType().getID(),
                                        orderViewTemplate.getOrderSource().getID());
                viewNode = referenceViewNode;
                referenceViewNode.setMaxInstances(viewRS.getInt(5));
                referenceViewNode.setMinInstances(viewRS.getInt(6));
                referenceViewNode.setSignificant(significant);
                break;

            case COMPLEX_TYPE:
                complexViewNode = new ComplexViewNode(otNode,
                                        orderViewTemplate,
                                        orderViewTemplate.getOrderType().getID(),
                                        orderViewTemplate.getOrderSource().getID());
                viewNode = complexViewNode;
                complexViewNode.setMaxInstances(viewRS.getInt(5));
                complexViewNode.setMinInstances(viewRS.getInt(6));
                complexViewNode.setSignificant(significant);
                break;

            default:
                throw new RuntimeException(
                        "Unknown node type["
                        + nodeType
                        + "] encountered on view["
                        + orderViewTemplate.getViewTemplate()
                        + "]");

            }

            // The root has no parent; every other node is filed under the key (parent id from
            // column 9, parent type from column 10).
            if (!otNode.isNodeType(MasterOrderTemplateNode.Type.ROOT)) {
                MultiKey key = new MultiKey(
                                new Long(viewRS.getLong(9)), // parent node id
                                viewRS.getString(10));       // parent node type
                childNodes.put(
                        key,
                        viewNode);

                parentNodeKeys.add(key);
            }

            // Editable only when the order is editable and the view marks the node editable
            if (isOrderEditable && viewRS.getString(3).equals("Y")) {
                viewNode.setEditable(true);
            }
            else {
                viewNode.setEditable(false);
            }
            // The position comes from column 4.
            viewNode.setPosition(viewRS.getInt(4));

            long viewSeqId = viewRS.getLong(11);
            long dataDictionaryId = viewRS.getLong(8);

            // The count adds one per node for the shared view rule plus each rule definition.
            // Example: three rows with a view rule, one of them with two rule definitions, gives 3
            // + 2 = 5.
            if (viewRule != null) {
                totalRuleCount++;
                viewNode.addRule(viewRule);
            }

            Collection<XMLRuleDef> ruleDefs = MetaDataManager.getMetaData().findRulesDefsForViewNode(
                    dataDictionaryId,
                    nodeId,
                    nodeType,
                    orderTypeId,
                    orderSourceId,
                    viewSeqId);

            if (!ruleDefs.isEmpty()) {
                viewNode.addRuleDefs(ruleDefs);
                totalRuleCount += ruleDefs.size();
            }

            viewDef.addViewNode(viewNode);
        }

        // A ROOT row is needed here, since the total is stored on the root node.
        viewDef.getRootViewNode().setTotalRuleCount(totalRuleCount);

        Iterator<MultiKey> it = parentNodeKeys.iterator();
        while (it.hasNext()) {
            MultiKey key = it.next();
            // Each parent key must match a row whose node is a container type; otherwise the cast
            // fails, or getViewNode returns null and the call on it fails.
            AbstractContainerViewNode parentNode = (AbstractContainerViewNode) viewDef.getViewNode(key);
            Collection<AbstractViewNode> children = (Collection<AbstractViewNode>)childNodes.getCollection(key);
            parentNode.addChildren(children);
        }

        // Runs after linking, so the walk reaches every attached child.
        addResolvedViewNode(viewDef, viewDef.getRootViewNode());

        return viewDef;
    }

    // Registers the node and all of its descendants in the resolved node map
    private static void addResolvedViewNode(
            ViewDefinition viewDef,
            ViewNode node) {
        // The node is registered before its children, depth first; nodes not reachable from the
        // root never reach this map.
        viewDef.addResolvedViewNode(node);
        for (ViewNode child : node.getChildrenDef()) {
            addResolvedViewNode(viewDef, child);
        }
    }

    /**
     * Close errors are ignored so that buildViewNodes still goes on to close the proxy.
     */
    private static void closeResultSet(ResultSet rs) {
        if (rs!=null) {
            try {
                rs.close();
            }
            catch (SQLException e) {}
        }
    }

    /**
     * Close errors are ignored here as well, so the finally block in buildViewNodes always
     * completes.
     */
    private static void closeProxy(StoredProcedureProxy proxy) {
        if (proxy!=null) {
            try {
                proxy.close();
            }
            catch (ProxyException e) {}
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
     * Delegates to the wrapped template; with BaseViewTemplate each call loads and creates a new
     * rule instance.
     */
    public XMLRule createViewRule() {
        return viewTemplate.createViewRule();
    }

    /**
     * Builds the tree the same way getRootViewNode does if needed, then returns null for an id and
     * type pair that is in neither map.
     */
    public ViewNode getViewNode(long nodeId, String nodeType) {
        if (viewDefinition == null) {
            try {
                ViewDefinition viewDef = new ViewDefinition(viewTemplate);
                viewDefinition = buildViewNodes(this, viewDef);
            }
            catch (Exception x) {
                throw new RuntimeException(x);
            }
        }
        return viewDefinition.getViewNode(nodeId, nodeType);
    }

    public OrderTypeNSource getOrderTypeNSource() {
        return MetaDataManager.getMetaData().getOrderTypeNSource(getOrderType(), getOrderSource());
    }

    /**
     * Starts from the root on the first segment and resolves each later segment as a child of the
     * node before it, matching the mnemonic and the complex type name and namespace parsed from
     * that segment. The walk stops at the first missing child and returns null. A path that splits
     * into no segments returns null without building the tree.
     */
    public ViewNode findDescendant(MnemonicPath mnemonicPath) {
        ObjectHolder<ViewNode> viewNode = new ObjectHolder<ViewNode> (null);

        String[] paths = mnemonicPath.split();

        for (String path : paths) {
            if ( ( viewNode.getObject() ) == null) {
                viewNode.setObject ( getRootViewNode() );
            }
            NamespaceHelper nameHelper = NamespaceHelper.createNamespaceHelper(path);
            ViewNode parentViewNode = viewNode.getObject();
            ViewNode childViewNode = parentViewNode.findChild(nameHelper.getMnemonic(),
                    nameHelper.getComplexTypeName(), nameHelper.getComplexTypeNamespace());
            viewNode.setObject ( childViewNode );
            if ( childViewNode == null ) {
                break;
            }
        }
        return viewNode.getObject();
    }

    /**
     * The first call for a key creates a ComplexTypeViewTemplate with a fresh view rule, or with
     * null when there is no view template, caches it, and adds its rule count to the root's total.
     * Later calls for the same key reuse the cached template without adding to the count again.
     */
    public AnchorViewNode getAnchorViewNode(ViewNode anchorPoint, String typeName, String typeNs) {
        MultiKey key = new MultiKey(anchorPoint.getMnemonicPath().toString(), typeName, typeNs);

        if ( ! complexViews.containsKey(key) ) {
            ObjectHolder<XMLRule> viewRule = new ObjectHolder<XMLRule>(null);

            if (getViewTemplate() != null) {
                viewRule.setObject(createViewRule());
            }

            ComplexTypeViewTemplate cViewTemplate = new ComplexTypeViewTemplate(
                    this,
                    viewRule.getObject(),
                    anchorPoint,
                    typeName,
                    typeNs);
            complexViews.put(key, cViewTemplate);

            // This call may trigger the lazy build of the tree, and the cast needs the root to be
            // a RootViewNode.
            RootViewNode rootViewNode = (RootViewNode) getRootViewNode();
            int totalRulesCount = rootViewNode.getTotalRuleCount()+cViewTemplate.getTotalRulesCount();
            rootViewNode.setTotalRuleCount(totalRulesCount);
        }
        ComplexTypeViewTemplate cViewTemplate = complexViews.get(key);
        return cViewTemplate.getAnchorViewNode();
    }
}
