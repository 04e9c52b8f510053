/*
 * Loads order jeopardy definitions from XML metadata, caches them per cartridge, and lets callers
 * look them up by cartridge and order type/source, by notification ID, or by order state. Five
 * nested XmlEntityProvider subclasses receive jeopardy, by-operational, operational and
 * association XML through setXmlObjects and are refreshed together by refreshProviders.
 * Association XML drives creation: each jeopardy reference goes through createOrderJeopardyDef,
 * which finds the referenced XML, builds an OrderJeopardyDefinitionImpl and stores it in the
 * static ORDER_JEOPARDY_DEFINITION_CACHE. refreshOrderJeopardyDefinitions runs a full reload: it
 * clears the static caches, stores the caller's notification map, notify sets and metadata,
 * refreshes the providers, moves queued notify entries into the caller's sets, and then indexes
 * definitions by order state and tags the order template nodes they watch. Most state is static
 * and shared by the single instance, so those steps must stay in that order.
 */
package oracle.communications.ordermanagement.model.notification.orderjeopardy;

import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.base.BaseMetaData;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.notification.UserNotify;
import com.brivanex.oms.model.notification.WorkgroupNotify;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.UserName;
import com.brivanex.oms.model.workgroup.WorkgroupMgr;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractNotificationType;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractOrderJeopardyThresholdType;
import com.oracle.xmlns.communications.ordermanagement.model.DefaultedOrderExpressionType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import com.oracle.xmlns.communications.ordermanagement.model.ExtendedOrderDefinitionDocument;
import com.oracle.xmlns.communications.ordermanagement.model.ExtendedOrderDefinitionType;
import com.oracle.xmlns.communications.ordermanagement.model.OperationalOrderJeopardyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderExpressionType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyAssociationDefinitionType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyByOperationalDocument;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyByOperationalType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyDocument;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyOrderExpressionThresholdType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyPolicyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderSpecificationType;
import com.tangosol.util.SafeHashSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.communications.ordermanagement.context.AbstractSolutionResourceSorter;
import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.context.SolutionContextServicesProvider;
import oracle.communications.ordermanagement.extendedorder.model.OrderSpecification;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.CartridgeIDOnlyProviderMetaDataAccessor;
import oracle.communications.ordermanagement.metadata.CartridgeUtil;
import oracle.communications.ordermanagement.model.notification.NotificationDefinition;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyException;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyManager;
import oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyDefinition;
import oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyDefinitionModel;
import oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyDefinitionModelFactory;
import oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyPolicyOrderStateUtil;
import oracle.communications.ordermanagement.workgroup.Workgroup;
import oracle.communications.ordermanagement.xmlmetadata.XmlEntityProvider;
import oracle.communications.ordermanagement.xmlmetadata.XmlObjectMetaData;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

/**
 * Only one instance exists, built through Creator. The instance fields hold that instance's
 * providers and the collections the caller passed to refreshOrderJeopardyDefinitions, while the
 * caches and the order-state index are static.
 */
public final class OrderJeopardyDefinitionModelFactoryImpl implements OrderJeopardyDefinitionModelFactory {
    private static final Log LOG = LogFactory.getLog(OrderJeopardyDefinitionModelFactoryImpl.class);

    /**
     * Cartridge ID used for definitions built from system configuration alone:
     * createOperationalOrderJeopardyDef uses it both as the notification's cartridge and as the
     * deployment cartridge.
     */
    private static final long SYSTEM_CONFIG_CARTRIDGE_ID = 0;
    /**
     * Sentinel -1: it marks the system (no solution) context in getOrderJeopardyDefinitionModel,
     * fills unassigned ID slots of new NotificationDefinitions, and is one of the cartridge keys
     * the indexers accept.
     */
    private static final long NO_ID = -1l;
    
    /**
     * Each provider is created once in the constructor and later only refreshed. Being inner
     * classes, their setXmlObjects callbacks can call this factory's private methods and so write
     * into its static caches.
     */
    private transient OrderJeopardyProvider provider = null; 
    private transient OrderJeopardyAssociationDefinitionProvider orderProvider = null;
    private transient OrderJeopardyByOperationalProvider byOperationalProvider = null;
    private transient OperationalOrderJeopardyProvider operationalProvider = null;
    private transient OperationalOrderJeopardyAssociationDefinitionProvider operationalOrderProvider = null;
    
    /**
     * Kept by reference so that addOperationalNotificationIntoMetadata can add renumbered
     * notifications straight into the caller's map.
     */
    private transient Map<Long, NotificationDefinition> notificationMap;
    /**
     * Caller-owned notify sets. Queued entries and the entries of renumbered notifications are
     * added into these sets directly.
     */
    private transient Set<WorkgroupNotify> workgroupNotifies;
    private transient Set<UserNotify> userNotifies;
    /**
     * Weak reference, so the factory does not by itself keep a replaced metadata object reachable;
     * getMetaData falls back to MetaDataManager once the referent is gone.
     */
    private transient WeakReference<MetaData> weakMetaData = null;
    /**
     * Maps a cartridge namespace to its cartridges; createOrderJeopardyDefs uses it to turn a
     * namespace and version list into cartridge IDs.
     */
    private transient Map<String, Set<CartridgeDef>> cartridgesByNamespace;
    
    /**
     * Jeopardy notifications keyed by MultiKey(mnemonic, cartridge ID). convertNotificationMap
     * seeds it from the caller's map, and getNotification adds placeholders whose ID is
     * Long.MAX_VALUE until addOperationalNotificationIntoMetadata replaces them.
     */
    private static Map<MultiKey, NotificationDefinition> ojNotificationMap = new ConcurrentHashMap<MultiKey, NotificationDefinition>();
    /**
     * Notify entries queued by addNotifyRolesLocally while the providers load;
     * addOrderJeopardyNotifyRolesIntoMetadata copies them into the caller's sets and then empties
     * both of these sets.
     */
    private static Set<WorkgroupNotify> toAddWorkgroupNotifies = new SafeHashSet<WorkgroupNotify>();
    private static Set<UserNotify> toAddUserNotifies = new SafeHashSet<UserNotify>();
    
    
    /**
     * Main store: cartridge ID to a model whose map goes from a MultiKey(order type, order source)
     * to a map from internal mnemonic to definition.
     */
    private static final Map<Long, OrderJeopardyDefinitionModel> ORDER_JEOPARDY_DEFINITION_CACHE =
        new ConcurrentHashMap<Long, OrderJeopardyDefinitionModel>();
    
    /**
     * Memo for lookups by notification ID, filled lazily by getOrderJeopardyDef(long, String) and
     * emptied by clear.
     */
    private static final Map<Long, OrderJeopardyDefinition> ORDER_JEOPARDY_CACHE_BY_NOTIFICATION =
        new ConcurrentHashMap<Long, OrderJeopardyDefinition>();
    
    // key = OrderState; value = [key = one of many OrderSpecification objects rolled up from OrderJeopardyPolicy; value = Set<OrderJeopardyDefinition>]
    private static final Map<OrderState.Type, Map<OrderSpecification, Set<OrderJeopardyDefinition>>> ORDER_STATE_INDEXED_OJ_DEFINITION_MAP;
    
    static {
        // Each tracked order state gets its inner map here. The outer map is then made
        // unmodifiable, so no other state can ever be indexed, and getOrderJeopardyDefs(spec,
        // state) returns null for such a state. The inner maps stay mutable and are filled by
        // linkDefinitionIntoOrderStateIndexMap.
        Map<OrderState.Type, Map<OrderSpecification, Set<OrderJeopardyDefinition>>> theMap = new HashMap<OrderState.Type, Map<OrderSpecification, Set<OrderJeopardyDefinition>>>();
        theMap.put(OrderState.Type.ABORTED, new HashMap<OrderSpecification, Set<OrderJeopardyDefinition>>());
        theMap.put(OrderState.Type.AMENDING, new HashMap<OrderSpecification, Set<OrderJeopardyDefinition>>());
        theMap.put(OrderState.Type.CANCELLED, new HashMap<OrderSpecification, Set<OrderJeopardyDefinition>>());
        theMap.put(OrderState.Type.CANCELLING, new HashMap<OrderSpecification, Set<OrderJeopardyDefinition>>());
        theMap.put(OrderState.Type.COMPLETED, new HashMap<OrderSpecification, Set<OrderJeopardyDefinition>>());
        theMap.put(OrderState.Type.FAILED, new HashMap<OrderSpecification, Set<OrderJeopardyDefinition>>());
        theMap.put(OrderState.Type.IN_PROGRESS, new HashMap<OrderSpecification, Set<OrderJeopardyDefinition>>());
        theMap.put(OrderState.Type.NOT_STARTED, new HashMap<OrderSpecification, Set<OrderJeopardyDefinition>>());
        theMap.put(OrderState.Type.SUSPENDED, new HashMap<OrderSpecification, Set<OrderJeopardyDefinition>>());
        theMap.put(OrderState.Type.WAITING, new HashMap<OrderSpecification, Set<OrderJeopardyDefinition>>());
        theMap.put(OrderState.Type.WAITING_FOR_REVISION, new HashMap<OrderSpecification, Set<OrderJeopardyDefinition>>());
        ORDER_STATE_INDEXED_OJ_DEFINITION_MAP = Collections.unmodifiableMap(theMap);
    }

    /**
     * Creates the five providers; nothing else assigns these fields, so the same provider objects
     * are reused on every refresh.
     */
    private OrderJeopardyDefinitionModelFactoryImpl() {
        if (this.provider == null) {
            this.provider = new OrderJeopardyProvider();
        }
        if (this.byOperationalProvider == null) {
			this.byOperationalProvider = new OrderJeopardyByOperationalProvider();
		}
        if (this.orderProvider == null) {
            this.orderProvider = new OrderJeopardyAssociationDefinitionProvider();
        }
        if (this.operationalProvider == null) {
            this.operationalProvider = new OperationalOrderJeopardyProvider();
        }
        if (this.operationalOrderProvider == null) {
            this.operationalOrderProvider = new OperationalOrderJeopardyAssociationDefinitionProvider();
        }
    }
    
     // lazy loading singleton
    private static class Creator {
        /**
         * Holder idiom: the JVM initializes Creator, and so builds the instance, only on the first
         * call to instance(), and class initialization guarantees this happens once even with
         * several threads.
         */
        private static OrderJeopardyDefinitionModelFactory instance = new OrderJeopardyDefinitionModelFactoryImpl();
    }

    // Lazy Loading
    public static OrderJeopardyDefinitionModelFactory instance() {
        return Creator.instance;
    }
    
    /**
     * Empties every static cache, the index and the queued notify entries. The inner state maps
     * are cleared rather than replaced because the outer index map is unmodifiable. Instance
     * fields and the XML lists held by the providers are left as they are.
     */
    public void clear() {
        for (Map<OrderSpecification, Set<OrderJeopardyDefinition>> innermap : ORDER_STATE_INDEXED_OJ_DEFINITION_MAP.values()){
            innermap.clear();
        }
        ORDER_JEOPARDY_DEFINITION_CACHE.clear();
        ORDER_JEOPARDY_CACHE_BY_NOTIFICATION.clear();
        ojNotificationMap.clear();
        toAddWorkgroupNotifies.clear();
        toAddUserNotifies.clear();
    }
    
    /**
     * Refreshes the providers in a fixed order. The jeopardy and by-operational providers come
     * before the association provider, which looks jeopardies up in them. The operational provider
     * comes after it, because its setXmlObjects overrides definitions that must already be cached.
     * The operational association provider comes last.
     */
    private void refreshProviders() {
        XmlObjectMetaData metadata = XmlObjectMetaData.instance();
        if (this.provider != null) {
            metadata.refreshProvider(this.provider);
        }
        if (this.byOperationalProvider != null) {
			metadata.refreshProvider(this.byOperationalProvider);
		}
        if (this.orderProvider != null) {
            metadata.refreshProvider(this.orderProvider);
        }
        if (this.operationalProvider != null) {
            metadata.refreshProvider(this.operationalProvider);
        }
        if (this.operationalOrderProvider != null) {
            metadata.refreshProvider(this.operationalOrderProvider);
        }
    }

    public void refreshOrderJeopardyDefinitions(Map<Long, NotificationDefinition> notificationMap,
    		Set<WorkgroupNotify> workgroupNotifies, Set<UserNotify> userNotifies,
    		Map<String, Set<CartridgeDef>> cartridgesByNamespace, MetaData baseMetadata) {
        // All caches are emptied first, so a reload never mixes old definitions with new ones.
        clear();
        
        // clear() has just emptied the cache, so this check normally holds and the whole reload
        // runs.
        if (ORDER_JEOPARDY_DEFINITION_CACHE.isEmpty()) {
            this.notificationMap = notificationMap;
            // Must run before refreshProviders so that getNotification finds the existing
            // notifications instead of creating Long.MAX_VALUE placeholders for them.
            convertNotificationMap(notificationMap);
            this.workgroupNotifies = workgroupNotifies;
            this.userNotifies = userNotifies;
            this.cartridgesByNamespace = cartridgesByNamespace;
            // Stored before anything calls getMetaData, which dereferences weakMetaData.
            this.weakMetaData = new WeakReference<MetaData>(baseMetadata);
        	// Definitions are built during this call, and notify roles are queued into the pending
        	// static sets.
        	refreshProviders();
            
            // The caller's notify sets were stored above, so the queued entries can now be copied
            // into them.
            addOrderJeopardyNotifyRolesIntoMetadata();
            
            // Tag the order template nodes needing to be checked when an order data change is detected
            tagMonitoredOrderTemplateNodeNOrderStateByOrderJeopardy();
        }
    }
    
    /**
     * Returns the metadata given to refreshOrderJeopardyDefinitions while it is still reachable;
     * otherwise it stores and returns MetaDataManager's current metadata.
     * refreshOrderJeopardyDefinitions must have run first, because weakMetaData starts out null.
     */
    private MetaData getMetaData() {
    	if (weakMetaData.get() == null) {
        	weakMetaData = new WeakReference<MetaData>(MetaDataManager.getMetaData());
        }
    	return weakMetaData.get();
    }
    
    /**
     * Walks every cached definition. It files the definition in the order-state index under the
     * states its policy names, and for order-expression thresholds it links the definition both
     * ways with the order template nodes that should trigger evaluation. The definitions that got
     * nodes then go to fillDownInHierarchy, which extends them to descendant nodes.
     */
    private void tagMonitoredOrderTemplateNodeNOrderStateByOrderJeopardy() {
        // Tag any order template node(s)/group(s) that monitors for order data change
        Set<OrderJeopardyDefinition> tmpOJDefs = new HashSet<OrderJeopardyDefinition>();
        for (Entry<Long, OrderJeopardyDefinitionModel> ojDefModelEntry : getOrderJeopardyDefs().entrySet()) {
            long cartridgeId = ojDefModelEntry.getKey();
            OrderJeopardyDefinitionModel ojDefModel = ojDefModelEntry.getValue();

            // Tag any order template node(s)/group(s) referenced in OrderJeopardyPolicy
            for (Entry<MultiKey, Map<String, OrderJeopardyDefinition>> ojDefsEntry : ojDefModel.getOrderJeopardyDefs().entrySet()) {
                // The keys come from putOrderJeopardyDef as MultiKey(orderType, orderSource), so
                // index 0 is the type mnemonic and index 1 the source mnemonic.
                String orderTypeMnemonic = (String)ojDefsEntry.getKey().getKey(0);
                String orderSourceMnemonic = (String)ojDefsEntry.getKey().getKey(1);
                // The namespace and version are used only in the error messages below.
                String cartridgeNS = getCartridgeNamespace(cartridgeId);
                String cartridgeVersion = getCartridgeVersion(cartridgeId);
                // If the order type/source is not defined in the cartridge, every definition under
                // this key is skipped and one error is logged.
                OrderTypeNSource orderTypeNSource = getMetaData().getOrderTypeNSource(orderTypeMnemonic, orderSourceMnemonic, cartridgeId);
                if (orderTypeNSource == null) {
                    LOG.error("Fail to find the order definition[" + orderTypeMnemonic + '/' + orderSourceMnemonic + "] for specified order jeopardy definitions in cartridge[" +
        					cartridgeNS + '/' + cartridgeVersion + "]");
                    continue;
                }
                for (Entry<String, OrderJeopardyDefinition> ojDefEntry : ojDefsEntry.getValue().entrySet()) {
                    // These IDs are needed to resolve template nodes for this order type and
                    // source.
                    long orderTypeId = orderTypeNSource.getOrderType().getID();
                    long orderSourceId = orderTypeNSource.getOrderSource().getID();
                    OrderJeopardyDefinition ojDef = ojDefEntry.getValue();
                    
                    OrderJeopardyPolicyType policy = ojDef.getPolicy();
                    // Without a policy there are no state conditions or threshold, so the
                    // definition is neither indexed nor tagged.
                    if (policy == null) {
                        LOG.error("Fail to find the policy for order jeopardy definition[" + ojDef.getNotificationMnemonic() + "] in cartridge[" +
        					cartridgeNS + '/' + cartridgeVersion + "]");
                        continue;
                    }
                    
                    // Built the same way as the public toOrderSpecification, so callers who build
                    // a spec from the same cartridge and type/source reach these index entries.
                    OrderSpecification orderSpec = toOrderSpecification(cartridgeId, orderTypeMnemonic, orderSourceMnemonic);
                    OrderJeopardyPolicyType.StateConditions stateConditions = policy.getStateConditions();
                    // The definition is filed under a tracked state whenever that state appears in
                    // the from, to or excluded lists. Repeats do no harm because the index holds
                    // sets. Example: from [NOT_STARTED] and to [COMPLETED] file it under
                    // NOT_STARTED and COMPLETED, and a date/time-based policy adds IN_PROGRESS and
                    // WAITING as well.
                    for (OrderState.Type state : ORDER_STATE_INDEXED_OJ_DEFINITION_MAP.keySet()){
                        for (OrderState.Type from : OrderJeopardyPolicyOrderStateUtil.getOrderStates(stateConditions.getFromStateArray())){
                            if (state.equals(from)){
                                linkDefinitionIntoOrderStateIndexMap(state, orderSpec, ojDef);
                            }
                        }
                        for (OrderState.Type to : OrderJeopardyPolicyOrderStateUtil.getOrderStates(stateConditions.getToStateArray())){
                            if (state.equals(to)){
                                linkDefinitionIntoOrderStateIndexMap(state, orderSpec, ojDef);
                            }
                        }
                        for (OrderState.Type excluded : OrderJeopardyPolicyOrderStateUtil.getOrderStates(stateConditions.getExcludedStateArray())){
                            if (state.equals(excluded)){
                                linkDefinitionIntoOrderStateIndexMap(state, orderSpec, ojDef);
                            }
                        }
                        // Date/time-based jeopardies are also filed under the three active states,
                        // whatever their condition lists say.
                        if ((state.equals(OrderState.Type.NOT_STARTED)||state.equals(OrderState.Type.IN_PROGRESS)||state.equals(OrderState.Type.WAITING))&&
                                OrderJeopardyManager.isDateTimeBased(ojDef)){
                            linkDefinitionIntoOrderStateIndexMap(state, orderSpec, ojDef);
                        }
                    }
                    
                    // Only order-expression thresholds watch order data; the state indexing above
                    // already covers every other threshold kind.
                    AbstractOrderJeopardyThresholdType threshold = policy.getThreshold();
                    if (threshold instanceof OrderJeopardyOrderExpressionThresholdType) {
                        DefaultedOrderExpressionType expression = ((OrderJeopardyOrderExpressionThresholdType)threshold).getExpression();
                        // With no expression there is nothing to watch; continue moves on to the
                        // next definition, and the state indexing already done for this one stays.
                        if (expression == null) {
                            continue;
                        }
                        
                        // The watched paths come either from the single orderData path or, for an
                        // XPath expression, from its list of evaluation-triggering order data; an
                        // expression with neither adds no nodes.
                        List<String> paths = new ArrayList<String>();
                        if (((OrderExpressionType)expression).isSetOrderData()) {
                            paths.add(((OrderExpressionType)expression).getOrderData());
                        } else if (((OrderExpressionType)expression).isSetOrderDataXPathExpression()) {
                            CollectionUtils.addAll(paths, ((OrderExpressionType)expression).getEvaluationTriggeringOrderDataArray());
                        }
                        
                        for (String path : paths) {
                            // Each path is resolved against the master order template of this
                            // order type and source in this cartridge; a path that resolves to
                            // nothing is logged and skipped.
                            MnemonicPath mnemonicPath = MnemonicPath.buildFromString(path);
                            OrderTemplateNode otNode = getMetaData().getOrderTemplates().findMasterOrderTemplateNode(orderTypeId, orderSourceId, mnemonicPath, cartridgeId);
                            if (otNode == null) {
                                LOG.error("Fail to find order template node[" + mnemonicPath + "] for order jeopardy definition[" + ojDef.getNotificationMnemonic() + "] in cartridge[" +
                					cartridgeNS + '/' + cartridgeVersion + "]");
                                continue;
                            }
                            
                            // Expands the resolved node into the set of nodes whose changes must
                            // be monitored; an empty or null result adds nothing.
                            Set<OrderTemplateNode> otNodes = BaseMetaData.getOrderTemplateNodesToMonitor(
                            		otNode, orderTypeId, orderSourceId, cartridgeId);
                            if (otNodes == null || otNodes.isEmpty()) {
                            	continue;
                            }
                            
                            // Links are stored on both sides: each node knows which definitions to
                            // check when its data changes, and fillDownInHierarchy reads the
                            // definition's node list.
                            for (OrderTemplateNode tempNode : otNodes) {
                                // set template node to order jeopardy definition for easy retrieval
                                tempNode.addOrderJeopardyDefinition(ojDef);
                                // and set the same back to order jeopardy definition
                                ((OrderJeopardyDefinitionImpl) ojDef).addOrderTemplateNode(tempNode);
                            }
                            // Only definitions with at least one resolved, monitorable path reach
                            // the fill-down pass.
                            tmpOJDefs.add(ojDef);
                        }
                    }
                }
            }
        }
        fillDownInHierarchy(tmpOJDefs);
    }
    
    /**
     * Creates the set for a spec on first use. Lookups by callers match only if their
     * OrderSpecification is equal to the one stored here.
     */
    private void linkDefinitionIntoOrderStateIndexMap(OrderState.Type state, OrderSpecification orderSpec, OrderJeopardyDefinition ojDef){
        Map<OrderSpecification, Set<OrderJeopardyDefinition>> map = ORDER_STATE_INDEXED_OJ_DEFINITION_MAP.get(state);
        Set<OrderJeopardyDefinition> set = map.get(orderSpec);
        if (set == null) {
            set = new HashSet<OrderJeopardyDefinition>();
            map.put(orderSpec, set);
        }
        set.add(ojDef);
    }
    
    /**
     * Extends monitoring down the template tree. For each node of a data-based definition that is
     * a group, a complex type, or a reference to a complex type, it collects the monitor nodes of
     * all its descendants. These are merged per definition identity, and a second pass links each
     * definition both ways with the merged nodes.
     */
    private void fillDownInHierarchy(Set<OrderJeopardyDefinition> dataBasedOJDefs) {
        Map<MultiKey, Set<OrderTemplateNode>> tmpMap = new HashMap<MultiKey, Set<OrderTemplateNode>>();
        for (OrderJeopardyDefinition ojDef : dataBasedOJDefs) {
            // New nodes go into tmpMap first and are added in the second loop, so the node
            // collection being walked here does not change during the walk.
            for (OrderTemplateNode otNode : ((OrderJeopardyDefinitionImpl) ojDef).getOrderTemplateNodes()) {
            	if (LOG.isDebugEnabled()) {
            		LOG.debug("Checking " + otNode.getMnemonicPath().toString() + " for " +
            				ojDef.getNotificationMnemonic());
            	}
            	// Plain leaf nodes are skipped: only groups, complex types and references that are
            	// complex types get their descendants added.
            	if (!otNode.isNodeType(MasterOrderTemplateNode.Type.GROUP) && !otNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE) && !(otNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE) &&
            			otNode.isComplexType())) {
                    continue;
                }
            	
            	long cartridgeId = ojDef.getOrderCartridgeId();
            	String orderTypeMnemonic = ojDef.getOrderType();
                String orderSourceMnemonic = ojDef.getOrderSource();
                OrderTypeNSource orderTypeNSource = getMetaData().getOrderTypeNSource(orderTypeMnemonic, orderSourceMnemonic, cartridgeId);
                if (orderTypeNSource == null) {
                    LOG.error("Fail to find the order definition for specified order jeopardy definitions");
                    continue;
                }
                long orderTypeId = orderTypeNSource.getOrderType().getID();
                long orderSourceId = orderTypeNSource.getOrderSource().getID();
                
                // Watch out for any orders implementing the same order jeopardy more than once
                MultiKey tmpKey = new MultiKey(cartridgeId,
                		orderTypeMnemonic,
                		orderSourceMnemonic, ojDef.getMnemonic(), ojDef.getNamespace());
                Set<OrderTemplateNode> tmpValue;
                if (!tmpMap.containsKey(tmpKey)) {
                	tmpValue = new HashSet<OrderTemplateNode>();
                } else {
                	tmpValue = tmpMap.get(tmpKey);
                }
            	
            	// Add to all monitored nodes
                Set<OrderTemplateNode> descendants = BaseMetaData.getDescendants(otNode);
                for (OrderTemplateNode motNode : descendants) {
                	if (LOG.isDebugEnabled()) {
                		LOG.debug("Children: " + motNode.getMnemonic());
                		LOG.debug("  orderTypeId: " + orderTypeId);
                    	LOG.debug("  orderSourceId: " + orderSourceId);
                    	LOG.debug("  cartridgeId: " + cartridgeId);
                    	LOG.debug("  orderNodeId: " + motNode.getNodeID());
                    	LOG.debug("  typeCode: " + motNode.getNodeTypeCode());
                	}
                	
                	Set<OrderTemplateNode> monitoredNodes = BaseMetaData.getOrderTemplateNodesToMonitor(motNode,
                			orderTypeId, orderSourceId, cartridgeId);
                    // Monitor nodes from every descendant are merged into one set, so a node
                    // reached through several descendants is stored once.
                    tmpValue.addAll(monitoredNodes);
                }
                
                tmpMap.put(tmpKey, tmpValue);
            }
        }
        
        // Every data-based definition looks its key up again. A null set means none of its nodes
        // was a group or complex type, so it keeps only the nodes tagged earlier.
        for (OrderJeopardyDefinition ojDef : dataBasedOJDefs) {
        	long cartridgeId = ojDef.getOrderCartridgeId();
        	String orderTypeMnemonic = ojDef.getOrderType();
            String orderSourceMnemonic = ojDef.getOrderSource();
            MultiKey tmpKey = new MultiKey(cartridgeId,
            		orderTypeMnemonic,
            		orderSourceMnemonic, ojDef.getMnemonic(), ojDef.getNamespace());
            Set<OrderTemplateNode> tmpValue = tmpMap.get(tmpKey);
            if (tmpValue != null) {
            	if (LOG.isDebugEnabled()) {
            		LOG.debug(tmpKey + " - Existing order jeopardy definition has " + ((OrderJeopardyDefinitionImpl) ojDef).getOrderTemplateNodes().size());
            		LOG.debug(tmpKey + " - Temporary order jeopardy definition has " + tmpValue.size());
            	}
            	// Node links are added in both directions, as in the tagging pass.
            	for (OrderTemplateNode otNode : tmpValue) {
                    ((OrderJeopardyDefinitionImpl) ojDef).addOrderTemplateNode(otNode);
                    otNode.addOrderJeopardyDefinition(ojDef);
                    if (LOG.isDebugEnabled()) {
                    	LOG.debug(tmpKey + " - Adding data change notification has " + ((OrderJeopardyDefinitionImpl) ojDef).getOrderTemplateNodes().size());
                    }
                }
            }
            if (LOG.isDebugEnabled()) {
            	LOG.debug(tmpKey + " - Final data change notification has " + ((OrderJeopardyDefinitionImpl) ojDef).getOrderTemplateNodes().size());
            }
        }
    }
    
    /**
     * Copies only ORDER_JEOPARDY and OP_ORDER_JEOPARDY notifications, with the type compared
     * ignoring case, keyed by (mnemonic, cartridge ID). getNotification then reuses them instead
     * of making placeholders. The caller's map is only read.
     */
    private void convertNotificationMap(Map<Long, NotificationDefinition> notificationMap) {
    	for (NotificationDefinition def : notificationMap.values()) {
    		if (!"OP_ORDER_JEOPARDY".equalsIgnoreCase(def.getType()) &&
    				!"ORDER_JEOPARDY".equalsIgnoreCase(def.getType())) {
    			continue;
    		}
    		ojNotificationMap.put(new MultiKey(def.getMnemonic(), def.getCartridgeID()), def);
    	}
    }
    
    /**
     * Copies each queued workgroup and user entry into the caller's sets, skipping entries already
     * present, then empties the queues so the next reload starts with none.
     */
    private void addOrderJeopardyNotifyRolesIntoMetadata() {
    	for (WorkgroupNotify nWg : toAddWorkgroupNotifies) {
    		addNotifyWorkgroup(nWg.getNotificationId(), nWg.getWorkGroupId(), nWg.getCartridgeId(), workgroupNotifies);
    	}
    	for (UserNotify nUser : toAddUserNotifies) {
    		addNotifyUser(nUser.getNotificationId(), nUser.getUserName(), nUser.getCartridgeId(), userNotifies);
    	}
    	toAddWorkgroupNotifies.clear();
    	toAddUserNotifies.clear();
    }
    
    /**
     * Adds an entry only when no existing entry matches on workgroup, notification and cartridge
     * ID. The fields are compared in a linear scan rather than through WorkgroupNotify equality.
     * Example: an existing (notification 5, workgroup 7, cartridge 2) blocks another identical
     * entry but not one for cartridge 3.
     */
    private void addNotifyWorkgroup(long notificationId, long workgroupId, long cartridgeId,
    		Set<WorkgroupNotify> workgroupNotifySet) {
    	for (WorkgroupNotify nWkgrp : workgroupNotifySet) {
    		if ((nWkgrp.getWorkGroupId() == workgroupId) &&
    				(nWkgrp.getNotificationId() == notificationId) &&
    				(nWkgrp.getCartridgeId() == cartridgeId)) {
    			return;
    		}
    	}
    	workgroupNotifySet.add(new WorkgroupNotify(notificationId,
        		workgroupId, cartridgeId));
    }
    
    /**
     * Same rule for users; user names are compared case-sensitively with equals.
     */
    private void addNotifyUser(long notificationId, String userName, long cartridgeId,
    		Set<UserNotify> userNotifySet) {
    	for (UserNotify nUser : userNotifySet) {
    		if (nUser.getUserName().equals(userName) &&
    				(nUser.getNotificationId() == notificationId) &&
    				(nUser.getCartridgeId() == cartridgeId)) {
    			return;
    		}
    	}
    	userNotifySet.add(new UserNotify(notificationId,
        		userName, cartridgeId));
    }
    
    /**
     * Resolves each operational notify role reference first to a workgroup by namespace and name,
     * otherwise to a user whose name equals the role name, and queues the pair in the pending
     * static sets. References that match neither are dropped without a log.
     */
    private void addNotifyRolesLocally(OrderJeopardyDefinition orderJeopardyDef) {
        OrderJeopardyDefinitionImpl ojDefImpl = (OrderJeopardyDefinitionImpl) orderJeopardyDef;
        EntityReferenceType[] opNotifyRoles = ojDefImpl.getOperationalNotifyRoles();
        if (opNotifyRoles == null) {
            return;
        }
        WorkgroupMgr wgMgr = getMetaData().getWorkgroupManager();
        // The user name set is fetched once and reused for every role.
        Set<UserName> userNames = wgMgr.getUsernames();
        for (EntityReferenceType role : opNotifyRoles) {
        	String name = role.getName();
        	String namespace = role.getNamespace();
        	Workgroup workgroup = wgMgr.getWorkgroup(namespace, name);
        	if (workgroup != null) {
        		addNotifyWorkgroup(ojDefImpl.getNotificationID(), workgroup.getID(),
        				ojDefImpl.getCartridgeID(), toAddWorkgroupNotifies);
        	} else if (userNames.contains(new UserName(name))) {
        		addNotifyUser(ojDefImpl.getNotificationID(), name,
    				ojDefImpl.getCartridgeID(), toAddUserNotifies);
        	}
        }
    }
    
    /**
     * Looks up the namespace for the cartridge ID through the current solution context's services
     * provider, for NO_ID as for any other ID. The method is static so the static
     * toOrderSpecification can use it.
     */
    private static String getCartridgeNamespace(long cartridgeId) {
    	SolutionContextServicesProvider servicesProvider =
    		SolutionContext.getSolutionContextServicesProvider();
    	String cartridgeNamespace;
    	if (cartridgeId == NO_ID) {
    		cartridgeNamespace = servicesProvider.getCartridgeNamespace(cartridgeId);
    	} else {
    		cartridgeNamespace = servicesProvider.getCartridgeNamespace(cartridgeId);
    	}
    	return cartridgeNamespace;
    }
    
    /**
     * Looks up the cartridge version the same way getCartridgeNamespace looks up the namespace.
     */
    private static String getCartridgeVersion(long cartridgeId) {
        SolutionContextServicesProvider servicesProvider =
    		SolutionContext.getSolutionContextServicesProvider();
        String cartridgeVersion;
        if (cartridgeId == NO_ID) {
        	cartridgeVersion = servicesProvider.getCartridgeVersion(cartridgeId);
    	} else {
    		cartridgeVersion = servicesProvider.getCartridgeVersion(cartridgeId);
    	}
        return cartridgeVersion;
    }
    
    /**
     * A cartridge counts as standalone only if it neither references nor is referenced by any
     * cartridge and defines at least one order type/source pair. Example: no references and two
     * pairs gives true; the same cartridge referenced by a solution gives false.
     */
    private boolean isStandaloneCartridge(long cartridgeId) {
        List<Long> refCarts = SolutionContext.getSolutionContextServicesProvider().getReferencedCartridges(
        		cartridgeId);
        List<Long> refbyCarts = SolutionContext.getSolutionContextServicesProvider().getReferencedByCartridges(
        		cartridgeId);
        Set<OrderTypeNSource> orderTypeNSources = getMetaData().getOrderTypeNSources(cartridgeId);
        boolean ret = false;
        if (refCarts.isEmpty() && refbyCarts.isEmpty() && !orderTypeNSources.isEmpty()) {
            ret = true;
        }
        return ret;
    }

    /**
     * Three-level lookup: the cartridge model, then the map for the order spec built from the
     * cartridge and type/source, then the internal mnemonic. A missing level at any step gives
     * null.
     */
    private OrderJeopardyDefinition getOrderJeopardyDef(long cartridgeId, String orderType, String orderSource,
            String internalMnemonic) {
    	OrderJeopardyDefinition ret = null;
    	if (ORDER_JEOPARDY_DEFINITION_CACHE.get(cartridgeId) != null) {
    		Map<String, OrderJeopardyDefinition> defMap = ORDER_JEOPARDY_DEFINITION_CACHE.get(
    			cartridgeId).getOrderJeopardyDefs(
    			toOrderSpecification(cartridgeId, orderType, orderSource));
    		if (defMap != null) {
    			ret = defMap.get(internalMnemonic);
    		}
    	}
    	return ret;
    }
    
    /**
     * Creates the cartridge model on first use, with the cartridge's namespace and version and a
     * one-entry map. Otherwise it adds to the model's map for this order type and source, creating
     * that map when it is missing or empty. An entry with the same internal mnemonic is replaced.
     */
    private void putOrderJeopardyDef(long cartridgeId, String orderType, String orderSource,
    		String internalMnemonic, OrderJeopardyDefinition ojDef) {
    	OrderJeopardyDefinitionModel ojDefModel = ORDER_JEOPARDY_DEFINITION_CACHE.get(cartridgeId);
    	if (ojDefModel == null) {
    		String cNamespace = getCartridgeNamespace(cartridgeId);
    		String cVersion = getCartridgeVersion(cartridgeId);
    		Map<String, OrderJeopardyDefinition> ojDefMap = new ConcurrentHashMap<String, OrderJeopardyDefinition>();
        	ojDefMap.put(internalMnemonic, ojDef);
        	Map<MultiKey, Map<String, OrderJeopardyDefinition>> ojDefsByKey =
    			new ConcurrentHashMap<MultiKey, Map<String, OrderJeopardyDefinition>>();
        	// The key is MultiKey(orderType, orderSource), the layout that the tagging pass reads
        	// back through getKey(0) and getKey(1).
        	ojDefsByKey.put(new MultiKey(orderType, orderSource), ojDefMap);
    		ojDefModel = new OrderJeopardyDefinitionModel(cNamespace, cVersion, ojDefsByKey);
    		ORDER_JEOPARDY_DEFINITION_CACHE.put(cartridgeId, ojDefModel);
    	} else {
    		Map<String, OrderJeopardyDefinition> ojDefs =
    			ojDefModel.getOrderJeopardyDefs(toOrderSpecification(cartridgeId, orderType, orderSource));
    		if (ojDefs == null || ojDefs.isEmpty()) {
    			ojDefs = new ConcurrentHashMap<String, OrderJeopardyDefinition>();
    			ojDefModel.getOrderJeopardyDefs().put(new MultiKey(orderType, orderSource), ojDefs);
    		}
    		ojDefs.put(internalMnemonic, ojDef);
    	}
    }
    
    /**
     * True only when the order type and the order source each exist in the cartridge and the
     * metadata also pairs them; each lookup runs only if the one before it found something.
     */
    private boolean existsOrderTypeNSourceInCartridge(long cartridgeId, String orderType, String orderSource) {
        OrderType oType = getMetaData().getOrderType(orderType, cartridgeId);
        boolean ret = false;
        if (oType != null) {
            OrderSource oSource = getMetaData().getOrderSource(orderSource, cartridgeId);
            if (oSource != null) {
                ret = getMetaData().getOrderTypeNSource(oType, oSource) != null;
            }
        }
        return ret;
    }
    
    /**
     * Returns the known notification for (mnemonic, cartridge). Otherwise it creates a placeholder
     * with ID Long.MAX_VALUE, type OP_ORDER_JEOPARDY, and the mnemonic as its description when
     * none is given, and stores it so later calls get the same object. synchronized keeps this
     * lookup and store from interleaving with another call to it.
     */
    private synchronized NotificationDefinition getNotification(String mnemonic, long cartridgeID,
    		String desc, long priority, String status) {
    	NotificationDefinition notifDef = ojNotificationMap.get(new MultiKey(mnemonic, cartridgeID));
    	if (notifDef == null) {
    		long nid = Long.MAX_VALUE;
    		notifDef = new NotificationDefinition(nid, mnemonic, (desc == null) ? mnemonic : desc,
    			NO_ID, priority, null, "SystemConfig", null,
    			null, null, status, null, null,
    			"OP_ORDER_JEOPARDY", new CartridgeIDOnlyProviderMetaDataAccessor(
    				cartridgeID), NO_ID);
    		ojNotificationMap.put(new MultiKey(mnemonic, cartridgeID), notifDef);
    	}
    	return notifDef;
    }
    
    /**
     * Gives a placeholder notification for (mnemonic, cartridge) the real ID nId. Every cached
     * definition whose notification has that mnemonic and cartridge is switched to a new
     * notification object; the notify roles of the first match are gathered; and the new
     * notification and its workgroup and user entries are written into ojNotificationMap, the
     * caller's map and the caller's notify sets. A notification that already has a real ID is left
     * as it is.
     */
    public void addOperationalNotificationIntoMetadata(long nId, String notifMnemonic,
    		long cartridgeId) {
    	// Locks on the class object, so concurrent calls to this method handle one renumbering at
    	// a time.
    	synchronized (OrderJeopardyDefinitionModelFactoryImpl.class) {
    	    NotificationDefinition oldDef = ojNotificationMap.get(new MultiKey(notifMnemonic, cartridgeId));
            if (oldDef.getID() == Long.MAX_VALUE) {
                // the notification was created locally with a placeholder ID; replace it with
                // one carrying the ID assigned by the runtime system
                Set<Integer> workgroupIds = new HashSet<Integer>();
                Set<String> userNames = new HashSet<String>();
                // Roles are read only from the first matching definition, even when several
                // definitions share the notification.
                boolean getNotifyRoles = true;
                // The new notification copies mnemonic, description, priority, status and the
                // cartridge accessor from the placeholder, and takes nId as its ID.
                NotificationDefinition notifDef = new NotificationDefinition(nId,
                        oldDef.getMnemonic(), oldDef.getDescription(), NO_ID, 
                        oldDef.getPriority(), null, "SystemConfig", null,
                        null, null, oldDef.getStatus(), null, null,
                        "OP_ORDER_JEOPARDY", oldDef.getCartridgeMetaDataAccessor(), NO_ID);
                for (OrderJeopardyDefinitionModel ojDefModel : ORDER_JEOPARDY_DEFINITION_CACHE.values()) {
                    for (Map<String, OrderJeopardyDefinition> ojDefMap : ojDefModel.getOrderJeopardyDefs().values()) {
                        for (OrderJeopardyDefinition ojDef : ojDefMap.values()) {
                            NotificationDefinition nDef = ((OrderJeopardyDefinitionImpl) ojDef).getNotification();
                            if (oldDef != null && nDef != null
                                    && StringUtils.equals(oldDef.getMnemonic(), nDef.getMnemonic())
                                    && oldDef.getCartridgeID() == nDef.getCartridgeID()) {
                                ((OrderJeopardyDefinitionImpl) ojDef).updateNotification(notifDef);
                                if (getNotifyRoles) {
                                    ojDef.getNotifyRoles(workgroupIds, userNames);
                                    getNotifyRoles = false;
                                }
                            }
                        }
                    }
                }
                // Replacing the placeholder under the same key means later getNotification calls
                // return the renumbered notification.
                ojNotificationMap.put(new MultiKey(notifDef.getMnemonic(), notifDef.getCartridgeID()),
                        notifDef);
                notificationMap.put(notifDef.getID(), notifDef);
                // Workgroup ID -1 is skipped, as are blank user names.
                for (int workgroupId : workgroupIds) {
                    if (workgroupId != -1) {
                        addNotifyWorkgroupIntoMetadata(notifDef, workgroupId);
                    }
                }
                for (String userName : userNames) {
                    if (userNames != null && !"".equals(userName.trim())) {
                        addNotifyUserIntoMetadata(notifDef, userName);
                    }
                }
            }
        }
    }
    
    /**
     * Writes into the caller's set directly, unlike addNotifyRolesLocally, which queues into the
     * pending static sets.
     */
    private void addNotifyWorkgroupIntoMetadata(NotificationDefinition notifDef, long workgroupId) {
        addNotifyWorkgroup(notifDef.getID(), workgroupId, notifDef.getCartridgeID(), workgroupNotifies);
    }
    
    /**
     * Writes the user entry into the caller's set directly, with the same duplicate check as
     * addNotifyUser.
     */
    private void addNotifyUserIntoMetadata(NotificationDefinition notifDef, String userName) {
        addNotifyUser(notifDef.getID(), userName, notifDef.getCartridgeID(), userNotifies);
    }
    
    /**
     * Reads the cartridge ID stored in the XML document's properties under the element's namespace
     * URI plus ":CARTRIDGE_ID", the suffix the indexers also use. A missing property would throw
     * NullPointerException when unboxed.
     */
    private long getDeploymentCartridgeId(XmlObject entityXML) {
        String namespace = entityXML.getDomNode().getNamespaceURI();
        return ((Long)(entityXML.documentProperties().get(namespace + ":CARTRIDGE_ID"))).longValue();
    }
    
    /**
     * Builds a definition from system configuration XML alone when none is cached for this
     * internal mnemonic, order and cartridge. The notification is looked up or created under
     * SYSTEM_CONFIG_CARTRIDGE_ID, the deployment cartridge is that same ID, and the order
     * cartridge stays the one given. A cached definition is returned unchanged, and null is
     * returned when the cartridge lacks the order type/source.
     */
    private OrderJeopardyDefinition createOperationalOrderJeopardyDef(String jeopardyMnemonic,
    		String jeopardyNamespace, long cartridgeId, String orderType, String orderSource,
    		OperationalOrderJeopardyType xmlOperational) {
        String internalMnemonic = OrderJeopardyDefinitionImpl.getInternalMnemonic(orderType,
            orderSource, jeopardyMnemonic, jeopardyNamespace);

        OrderJeopardyDefinition orderJeopardyDef = getOrderJeopardyDef(cartridgeId, orderType,
            orderSource, internalMnemonic);
        
        if (orderJeopardyDef == null) {
            
            if (existsOrderTypeNSourceInCartridge(cartridgeId, orderType, orderSource)) {
                long priority = xmlOperational.getPriority();
                // The XML enabled flag is mapped to the ENABLED or DISABLED status name.
                String status = xmlOperational.getEnabled() ? NotificationDefinition.Status.ENABLED.name() : NotificationDefinition.Status.DISABLED.name();
                long deploymentCartridgeId = SYSTEM_CONFIG_CARTRIDGE_ID;
                NotificationDefinition notifDef =
                    getNotification(internalMnemonic, SYSTEM_CONFIG_CARTRIDGE_ID,
                    		xmlOperational.getDescriptionArray(0).getStringValue(), priority, status); 
                
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Loading the metadata of operational order jeopardy [" + internalMnemonic +
                        "] in cartridge [" + cartridgeId + "].");
                }
                // Details and policy both come from the operational XML, because there is no
                // cartridge XML for this jeopardy.
                orderJeopardyDef =
                        new OrderJeopardyDefinitionImpl(notifDef, jeopardyMnemonic, jeopardyNamespace,
                            deploymentCartridgeId, orderType, orderSource, cartridgeId,
                            xmlOperational.getNotifyRoleArray());
                ((OrderJeopardyDefinitionImpl) orderJeopardyDef).setDetails(xmlOperational);
                ((OrderJeopardyDefinitionImpl) orderJeopardyDef).setPolicy(xmlOperational.getPolicy());
                
                if (orderJeopardyDef != null) {
                    putOrderJeopardyDef(cartridgeId, orderType, orderSource, internalMnemonic, orderJeopardyDef);
                }
            } else {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Ignoring operational order jeopardy association [" + jeopardyMnemonic + "," +
                        jeopardyNamespace + "] for order [" + orderType + "," + orderSource +
                        "] in cartridge ID [" + cartridgeId +
                        "], as the order type/source doesn't exist in the cartridge.");
                }
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Ignore the metadata of order jeopardy [" + internalMnemonic +
                    "] in cartridge [" + cartridgeId +
                    "] as there is one with the same identification that has been loaded.");
            }
        }

        return orderJeopardyDef;
    }
    
    /**
     * Create the new entity object for the regular or by-operational order jeopardy. A matching
     * operational order jeopardy from system configuration then overrides its details and policy.
     * 
     * @param xmlOrderJeopardy either order or by operational order jeopardy
     */
    private OrderJeopardyDefinition createOJDefinitionFromXML(AbstractNotificationType xmlOrderJeopardy,
        long cartridgeId, String oType, String oSource) {
        // Builds a definition from regular or by-operational XML and then applies any matching
        // system configuration to it; the javadoc above states the contract.
        OrderJeopardyDefinition orderJeopardyDef = null;
        String mnemonic = xmlOrderJeopardy.getName();
        String namespace = xmlOrderJeopardy.getNamespace();
        long priority = xmlOrderJeopardy.getPriority();
        String status = xmlOrderJeopardy.getEnabled() ? NotificationDefinition.Status.ENABLED.name() : NotificationDefinition.Status.DISABLED.name();
        // The internal mnemonic is derived from order type, source, jeopardy name and namespace,
        // and is the key inside the order's definition map.
        String internalMnemonic = OrderJeopardyDefinitionImpl.getInternalMnemonic(oType, oSource, mnemonic, namespace);

        // The deployment cartridge comes from the XML document's own properties and may differ
        // from the cartridge the order belongs to.
        long deploymentCartridgeId = getDeploymentCartridgeId(xmlOrderJeopardy);
        orderJeopardyDef = getOrderJeopardyDef(cartridgeId, oType, oSource, internalMnemonic);

        if (orderJeopardyDef == null) {
            if (existsOrderTypeNSourceInCartridge(cartridgeId, oType, oSource)) {
                // The notification is keyed by the deployment cartridge, not by the order
                // cartridge.
                NotificationDefinition notifDef =
                    getNotification(internalMnemonic, deploymentCartridgeId, null, priority, status);
                if (notifDef == null) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("Ignore the metadata of order jeopardy [" + internalMnemonic +
                            "] in cartridge [" + deploymentCartridgeId +
                            "] as the associated notification metadata cannot be found.");
                    }
                } else {
                    if (LOG.isDebugEnabled()) {
                        String opStr = xmlOrderJeopardy instanceof OrderJeopardyType ? "" : "operational ";
                        LOG.debug("Loading the metadata of " + opStr + "order jeopardy [" + internalMnemonic +
                            "] in cartridge [" + cartridgeId + "].");
                    }
                    orderJeopardyDef =
                            new OrderJeopardyDefinitionImpl(notifDef, mnemonic, namespace,
                                deploymentCartridgeId, oType, oSource, cartridgeId,
                                xmlOrderJeopardy.getNotifyRoleArray());
                    OrderJeopardyDefinitionImpl ojDefImpl = (OrderJeopardyDefinitionImpl) orderJeopardyDef;
                    // Only regular jeopardies carry their own details and policy. A by-operational
                    // jeopardy gets them only from the system configuration override below;
                    // without a match it has no policy and is skipped by the tagging pass.
                    if (xmlOrderJeopardy instanceof OrderJeopardyType) {
                        ojDefImpl.setDetails(xmlOrderJeopardy);
                        ojDefImpl.setPolicy(((OrderJeopardyType)xmlOrderJeopardy).getPolicy());
                    }
                    // Roles given to the constructor are queued right away, so they reach the
                    // caller's sets in the reload's notify step.
                    EntityReferenceType[] notifyRoles = ojDefImpl.getOperationalNotifyRoles();
                    if (notifyRoles != null && notifyRoles.length > 0) {
                        addNotifyRolesLocally(ojDefImpl);
                    }
                    
                    if (orderJeopardyDef != null) {
	                    putOrderJeopardyDef(cartridgeId, oType, oSource, internalMnemonic,
	                    		orderJeopardyDef);
                    }
                }
            } else {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Ignoring operational order jeopardy association [" + mnemonic + "," +
                        namespace + "] for order [" + oType + "," + oSource +
                        "] in cartridge ID [" + cartridgeId +
                        "], as the order type/source doesn't exist in the cartridge.");
                }
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Ignore the metadata of order jeopardy [" + internalMnemonic +
                    "] in cartridge [" + cartridgeId +
                    "] as there is one with the same identification that has been loaded.");
            }
        }
        
        // Runs for a new definition and for a cached one alike. The operational jeopardy is found
        // by name and namespace only, so one system configuration entry applies across all
        // cartridges and orders. Its roles are queued only once the notification has a real ID
        // instead of the Long.MAX_VALUE placeholder.
        if (orderJeopardyDef != null) {
            OperationalOrderJeopardyType xmlOperational = operationalProvider.getOperationalOrderJeopardy(
            		mnemonic, namespace);
            if (xmlOperational != null) {
                OrderJeopardyDefinitionImpl ojDefImpl = (OrderJeopardyDefinitionImpl) orderJeopardyDef;
                if (LOG.isDebugEnabled()) {
                    if (xmlOrderJeopardy instanceof OrderJeopardyType) {
                        LOG.debug("Overriding, with system configuration, the order jeopardy [" +
                        				internalMnemonic + "] in cartridge [" + cartridgeId + "].");
                    } else {
                        LOG.debug("Loading, from system configuration, the details of operational order jeopardy [" +
                        		internalMnemonic + "] in cartridge [" + cartridgeId + "].");
                    }
                }
                ojDefImpl.overrideDetailsAndPolicy(xmlOperational);
                if (ojDefImpl.getNotificationID() != Long.MAX_VALUE) {
                    addNotifyRolesLocally(ojDefImpl);
                }
            }
        }
        
        return orderJeopardyDef;
    }
    
    /**
     * Wrapper so regular jeopardies go through the shared createOJDefinitionFromXML.
     */
    private OrderJeopardyDefinition createRegularOrderJeopardyDef(OrderJeopardyType ojXml, long cartridgeId,
            String oType, String oSource) {
    	return createOJDefinitionFromXML(ojXml, cartridgeId, oType, oSource);
    }
    
    /**
     * Wrapper so by-operational jeopardies go through the shared createOJDefinitionFromXML.
     */
    private OrderJeopardyDefinition createByOperationalOrderJeopardyDef(OrderJeopardyByOperationalType ojByopXml,
            long cartridgeId, String oType, String oSource) {
    	return createOJDefinitionFromXML(ojByopXml, cartridgeId, oType, oSource);
    }
    
    /**
     * Handles one association of a jeopardy with an order, and accepts only solution or standalone
     * cartridges. When nothing is cached it tries the cartridge's regular jeopardy XML first, and
     * the by-operational XML only when that is absent. A system configuration entry with the same
     * name and namespace then gets its own pass through createOperationalOrderJeopardyDef.
     */
    private void createOrderJeopardyDef(long cartridgeId, String oType, String oSource,
            String jeopardyName, String jeopardyNamespace) {
        if (!SolutionContext.getSolutionContextServicesProvider().isSolutionCartridge(cartridgeId) &&
            !isStandaloneCartridge(cartridgeId)) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Ignoring order jeopardy association definition [" + jeopardyName + "," +
                    jeopardyNamespace + "] for order [" + oType + "," + oSource +
                    "] for cartridge ID [" + cartridgeId +
                    "] due to the given cartridge ID is not for a solution or standalone cartridge.");
            }
        } else {
            // Lookup by name and namespace through the public method, which derives the internal
            // mnemonic.
            OrderJeopardyDefinition orderJeopardyDef = getOrderJeopardyDef(cartridgeId, oType,
                oSource, jeopardyName, jeopardyNamespace);
            
            if (orderJeopardyDef == null) {
                OrderJeopardyType ojXml =
                        provider.getOrderJeopardy(jeopardyName, jeopardyNamespace, cartridgeId);
                if (ojXml == null) {
                    OrderJeopardyByOperationalType ojByOp = byOperationalProvider
                    		.getByOperationalOrderJeopardy(jeopardyName, jeopardyNamespace, cartridgeId);
                    if (ojByOp != null) {
                    	orderJeopardyDef = createByOperationalOrderJeopardyDef(ojByOp, cartridgeId,
                                oType, oSource);
                    }
                } else {
                    orderJeopardyDef = createRegularOrderJeopardyDef(ojXml, cartridgeId,
                        oType, oSource);
                }
            }
            
            // use system configuration
            OperationalOrderJeopardyType ooj = operationalProvider.getOperationalOrderJeopardy(
            		jeopardyName, jeopardyNamespace);
            
            // If the cartridge had neither regular nor by-operational XML, this builds the
            // definition from system configuration alone. Otherwise it finds the definition just
            // cached and returns that same object.
            if (ooj != null) {
                orderJeopardyDef = createOperationalOrderJeopardyDef(jeopardyName, jeopardyNamespace,
                    cartridgeId, oType, oSource, ooj);
            }
            
            // A reference that resolves to nothing is logged and no definition is stored for it.
            if (orderJeopardyDef == null) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Ignoring order jeopardy association definition [" + jeopardyName + "," +
                        jeopardyNamespace + "] for order [" + oType + "," + oSource +
                        "] for cartridge ID [" + cartridgeId + "]");
                }
            }
        }
    }
    
    /**
     * Every jeopardy reference in every association becomes one createOrderJeopardyDef call for
     * the association's order type and source in the given cartridge.
     */
    private void createOrderJeopardyDefs(Collection<OrderJeopardyAssociationDefinitionType> xmlOrderJeopardyAssociationDefinitions,
            long cartridgeId) {
        for (OrderJeopardyAssociationDefinitionType xmlOrderJeopardyExtendedOrder : xmlOrderJeopardyAssociationDefinitions) {
            OrderSpecificationType osXml = xmlOrderJeopardyExtendedOrder.getExtends();
            for (EntityReferenceType ojRef : xmlOrderJeopardyExtendedOrder.getJeopardyArray()) {
                createOrderJeopardyDef(cartridgeId, osXml.getOrderType().getName(), osXml
                		.getOrderSource().getName(), ojRef.getName(), ojRef.getNamespace());
            }
        }
    }
    
    /**
     * Serves operational associations, which name cartridges by namespace plus either an exact
     * version or a list of version patterns, not by ID. Example: version " 2.0 " becomes the
     * one-element list ["2.0"], while a blank version leaves cVersions null. Nothing is created
     * when the type, source, jeopardy name or namespace is blank.
     */
    private void createOrderJeopardyDefs(OrderSpecificationType xmlBaseOrder, EntityReferenceType jeopardyRef) {
        String cNamespace = null;
        String[] cVersions = null;
        if (xmlBaseOrder.isSetCartridge()) {
            cNamespace = xmlBaseOrder.getCartridge().getNamespace();
            String ver = xmlBaseOrder.getCartridge().getVersion();
            if (StringUtils.isNotBlank(ver)) {
                cVersions = new String[] { ver.trim() };
            }
        } else {
            if (xmlBaseOrder.isSetCartridgePattern()) {
                cNamespace = xmlBaseOrder.getCartridgePattern().getNamespace();
                cVersions = xmlBaseOrder.getCartridgePattern().getVersionArray();
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("No cartridge is specified in the extended order definition, hence the extended order definition [" +
                        xmlBaseOrder + "] is igored.");
                }
            }
        }
        
        String oType = xmlBaseOrder.getOrderType() == null ? null : xmlBaseOrder.getOrderType().getName();
        String oSource = xmlBaseOrder.getOrderSource() == null ? null : xmlBaseOrder.getOrderSource().getName();
        String name = jeopardyRef.getName();
        String namespace = jeopardyRef.getNamespace();
        
        if (StringUtils.isBlank(oType) || StringUtils.isBlank(oSource) || StringUtils.isBlank(name) || StringUtils.isBlank(namespace)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("No order type/source or jeopardy name/namespace is specified in the extended order definition, hence the extended order definition [" +
                    xmlBaseOrder + "] is igored.");
            }
        } else {
            // Each cartridge ID resolved from the namespace and versions gets the same
            // association, and each is then checked in createOrderJeopardyDef for being a solution
            // or standalone cartridge.
            for (long cid : CartridgeUtil.getCartridgeIds(cNamespace, cVersions, cartridgesByNamespace)) {
                createOrderJeopardyDef(cid, oType, oSource, name, namespace);
            }
        }
    }
    
    /**
     * Scans the whole cache and matches name and namespace ignoring case, so one jeopardy attached
     * to several orders or cartridges yields several definitions.
     */
    private Set<OrderJeopardyDefinition> getOrderJeopardyDefs(String ojMnemonic, String ojNamespace) {
        Set<OrderJeopardyDefinition> ojDefs = new HashSet<OrderJeopardyDefinition>();
        for (OrderJeopardyDefinitionModel ojDefModel : ORDER_JEOPARDY_DEFINITION_CACHE.values()) {
            for (Map<String, OrderJeopardyDefinition> ojDefMap : ojDefModel.getOrderJeopardyDefs().values()) {
                for (OrderJeopardyDefinition ojDef : ojDefMap.values()) {
                    if (StringUtils.equalsIgnoreCase(ojMnemonic, ojDef.getMnemonic()) && StringUtils.equalsIgnoreCase(ojNamespace, ojDef.getNamespace())) {
                        ojDefs.add(ojDef);
                    }
                }
            }
        }
        return ojDefs;
    }
    
    /**
     * Applies one operational XML to every cached definition with that name and namespace. Only
     * definitions already cached at that moment are changed; later ones get the override in
     * createOJDefinitionFromXML instead.
     */
    private void overrideDetailsAndPolicy(OperationalOrderJeopardyType xmlOperational) {
        String mnemonic = xmlOperational.getName();
        String namespace = xmlOperational.getNamespace();
        Set<OrderJeopardyDefinition> orderJeopardyDefs = getOrderJeopardyDefs(mnemonic,
        		namespace);
        for (OrderJeopardyDefinition orderJeopardyDef : orderJeopardyDefs) {
            String internalMnemonic = OrderJeopardyDefinitionImpl.getInternalMnemonic(
            		orderJeopardyDef.getOrderType(), orderJeopardyDef.getOrderSource(),
            		mnemonic, namespace);
            OrderJeopardyDefinitionImpl ojDefImpl = (OrderJeopardyDefinitionImpl) orderJeopardyDef;
            if (LOG.isDebugEnabled()) {
                LOG.debug("Overriding, with system configuration, the order jeopardy [" +
                			internalMnemonic + "] in cartridge [" +
                	orderJeopardyDef.getOrderCartridgeId() + "].");
            }
            ojDefImpl.overrideDetailsAndPolicy(xmlOperational);
            // Roles are queued only for definitions whose notification already has a real ID.
            if (ojDefImpl.getNotificationID() != Long.MAX_VALUE) {
                addNotifyRolesLocally(ojDefImpl);
            }
        }
    }
    
    /**
     * Holds regular jeopardy XML grouped by cartridge ID. The indexer replaces the whole map on
     * each refresh, and createOrderJeopardyDef reads it through getOrderJeopardy.
     */
    class OrderJeopardyProvider extends XmlEntityProvider {
        public static final String XML_TYPE = "orderJeopardy";
        
        private transient Map<Long, Collection<OrderJeopardyType>> orderJeopardies =
            new HashMap<Long, Collection<OrderJeopardyType>>();

        public OrderJeopardyProvider() {
            super(XML_TYPE);
        }

        /**
         * Lets OperationalOrderJeopardyProvider reuse this class under its own entity type.
         */
        protected OrderJeopardyProvider(String entityType) {
            super(entityType);
        }

        /**
         * Puts the root jeopardy of each document into an insertion-ordered map keyed by itself,
         * which is the shape the sorter takes, and passes the map to the indexer. The indexer's
         * processSortedResources override rebuilds orderJeopardies.
         */
        protected void setXmlObjects(List<? extends XmlObject> data) {
            if (LOG.isTraceEnabled())
                LOG.trace("enter setXmlObjects of OrderJeopardyProvider");

            Map<OrderJeopardyType, OrderJeopardyType> localMap = new LinkedHashMap<OrderJeopardyType, OrderJeopardyType>();
            for (XmlObject obj : data) {
                OrderJeopardyType orderJeopardyType = ((OrderJeopardyDocument) obj).getOrderJeopardy();
                localMap.put(orderJeopardyType, orderJeopardyType);
            }

            OrderJeopardyIndexer indexer = new OrderJeopardyIndexer();
            indexer.sort(localMap);
            
            if (LOG.isTraceEnabled()) {
                LOG.trace("exit setXmlObjects of OrderJeopardyProvider");
            }
        }

        public Map<Long, Collection<OrderJeopardyType>> getOrderJeopardies() {
            return orderJeopardies;
        }

        /**
         * Searches the cartridge's list in order, comparing name and namespace ignoring case; the
         * first match wins, and a cartridge with no list gives null.
         */
        public OrderJeopardyType getOrderJeopardy(String mnemonic, String namespace, long cartridgeID) {
            OrderJeopardyType orderJeopardy = null;
            Collection<OrderJeopardyType> ojs = getOrderJeopardies().get(cartridgeID);
            if (ojs != null) {
                for (OrderJeopardyType t : ojs) {
                    if (t.getName().equalsIgnoreCase(mnemonic) && t.getNamespace().equalsIgnoreCase(namespace)) {
                        orderJeopardy = t;
                        break;
                    }
                }
            }
            return orderJeopardy;
        }

        class OrderJeopardyIndexer extends
                AbstractSolutionResourceSorter<OrderJeopardyType, OrderJeopardyType> {
            public OrderJeopardyIndexer() {
                // The property name suffix matches the one getDeploymentCartridgeId appends to the
                // namespace URI.
                super(":CARTRIDGE_ID");
            }

            /**
             * Keeps only cartridges flagged for a dedicated pool that are either NO_ID or a
             * solution cartridge. A solution cartridge keeps its list as it is. For NO_ID, each
             * jeopardy is regrouped under the cartridge ID found in its own document properties;
             * for example, jeopardies carrying IDs 15 and 16 end up under keys 15 and 16. Each
             * cartridge is handled inside its solution context, which the finally block exits.
             */
            @Override
            protected void processSortedResources(
                    Map<OrderJeopardyType, OrderJeopardyType> xmlObjectMap,
                    Map<Long, Collection<OrderJeopardyType>> solutionCartResources,
                    Map<Long, Boolean> dedicatedPool) {
                SolutionContextServicesProvider servicesProvider =
                        SolutionContext.getSolutionContextServicesProvider();

                Map<Long, Collection<OrderJeopardyType>> newSolutionOrderJeopardies =
                        new HashMap<Long, Collection<OrderJeopardyType>>();

                for (Long cartridgeId : solutionCartResources.keySet()) {
                    Boolean createPool = dedicatedPool.get(cartridgeId);
                    if (createPool && (cartridgeId == NO_ID || servicesProvider.isSolutionCartridge(cartridgeId))) {
                        SolutionContext sctx = null;
                        try {
                            sctx = SolutionContext.enterSolutionContext(cartridgeId);
                            if (servicesProvider.isSolutionCartridge(cartridgeId)) {
                                Collection<OrderJeopardyType> ojs = solutionCartResources
                                        .get(cartridgeId);
                                newSolutionOrderJeopardies.put(cartridgeId, ojs);
                            } else {
                                Collection<OrderJeopardyType> ojs = solutionCartResources
                                        .get(cartridgeId);
                                for (OrderJeopardyType oj : ojs) {
                                    String namespace = oj.getDomNode().getNamespaceURI();
                                    Long newCid = (Long) oj.documentProperties().get(
                                            namespace + getCartridgeIdPropertyName());
                                    Collection<OrderJeopardyType> tmpOrderJeopardies =
                                            newSolutionOrderJeopardies.get(newCid);
                                    if (tmpOrderJeopardies == null) {
                                        tmpOrderJeopardies = new ArrayList<OrderJeopardyType>();
                                        newSolutionOrderJeopardies.put(newCid, tmpOrderJeopardies);
                                    }
                                    tmpOrderJeopardies.add(oj);
                                }
                            }
                        } finally {
                            SolutionContext.exitSolutionContext(sctx);
                        }
                    }
                }

                // The new map replaces the old one only once it is fully built, and callers cannot
                // modify it.
                orderJeopardies = Collections.unmodifiableMap(newSolutionOrderJeopardies);
            }
        }
    }
    
    /**
     * Same structure as OrderJeopardyProvider, for by-operational jeopardy XML;
     * createOrderJeopardyDef consults it only when a cartridge has no regular jeopardy of the
     * referenced name.
     */
    class OrderJeopardyByOperationalProvider extends XmlEntityProvider {
        public static final String XML_TYPE = "orderJeopardyByOperational";
        
        private transient Map<Long, Collection<OrderJeopardyByOperationalType>> byOpOrderJeopardies =
        		new HashMap<Long, Collection<OrderJeopardyByOperationalType>>();

        public OrderJeopardyByOperationalProvider() {
            super(XML_TYPE);
        }
        
        /**
         * Unwraps each document's by-operational root and passes the insertion-ordered map to the
         * indexer, which rebuilds byOpOrderJeopardies.
         */
        protected void setXmlObjects(List<? extends XmlObject> data) {
            if (LOG.isTraceEnabled())
                LOG.trace("enter setXmlObjects of OrderJeopardyByOperationalProvider");

            Map<OrderJeopardyByOperationalType, OrderJeopardyByOperationalType> localMap =
            	new LinkedHashMap<OrderJeopardyByOperationalType, OrderJeopardyByOperationalType>();
            for (XmlObject obj : data) {
                OrderJeopardyByOperationalType orderJeopardyByOperationalType =
                    ((OrderJeopardyByOperationalDocument) obj).getOrderJeopardyByOperational();
                localMap.put(orderJeopardyByOperationalType,
                	orderJeopardyByOperationalType);
            }
            
            OrderJeopardyByOperationalIndexer indexer = new OrderJeopardyByOperationalIndexer();
            indexer.sort(localMap);
            
            if (LOG.isTraceEnabled()) {
                LOG.trace("exit setXmlObjects of OrderJeopardyByOperationalProvider");
            }
        }
        
        public Map<Long, Collection<OrderJeopardyByOperationalType>> getByOperationalOrderJeopardies() {
            return byOpOrderJeopardies;
        }
        
        /**
         * Searches the cartridge's list in order with case-insensitive name and namespace
         * comparison; the first match wins, and a cartridge with no list gives null.
         */
        public OrderJeopardyByOperationalType getByOperationalOrderJeopardy(String mnemonic,
        		String namespace, long cartridgeID) {
            OrderJeopardyByOperationalType orderJeopardy = null;
            Collection<OrderJeopardyByOperationalType> ojs = getByOperationalOrderJeopardies()
            		.get(cartridgeID);
            if (ojs != null) {
                for (OrderJeopardyByOperationalType t : ojs) {
                    if (t.getName().equalsIgnoreCase(mnemonic) && t.getNamespace().equalsIgnoreCase(namespace)) {
                        orderJeopardy = t;
                        break;
                    }
                }
            }
            return orderJeopardy;
        }
        
        class OrderJeopardyByOperationalIndexer extends
        AbstractSolutionResourceSorter<OrderJeopardyByOperationalType,
        	OrderJeopardyByOperationalType> {
	        public OrderJeopardyByOperationalIndexer() {
	            super(":CARTRIDGE_ID");
	        }
	
	        /**
	         * Applies the same cartridge filtering and NO_ID regrouping as the regular jeopardy
	         * indexer, each step inside the cartridge's solution context.
	         */
	        @Override
	        protected void processSortedResources(
	            Map<OrderJeopardyByOperationalType, OrderJeopardyByOperationalType> xmlObjectMap,
	            Map<Long, Collection<OrderJeopardyByOperationalType>> solutionCartResources,
	            Map<Long, Boolean> dedicatedPool) {
	            SolutionContextServicesProvider servicesProvider =
	                    SolutionContext.getSolutionContextServicesProvider();
	
	            Map<Long, Collection<OrderJeopardyByOperationalType>> newSolutionByOpOrderJeopardies =
	            		new HashMap<Long, Collection<OrderJeopardyByOperationalType>>();
	
	            for (Long cartridgeId : solutionCartResources.keySet()) {
	                Boolean createPool = dedicatedPool.get(cartridgeId);
	                if (createPool && (cartridgeId == NO_ID || servicesProvider.isSolutionCartridge(cartridgeId))) {
	                    SolutionContext sctx = null;
	                    try {
	                        sctx = SolutionContext.enterSolutionContext(cartridgeId);
	                        if (servicesProvider.isSolutionCartridge(cartridgeId)) {
	                        	Collection<OrderJeopardyByOperationalType> byOperationalOrderJeopardies =
	                        		solutionCartResources.get(cartridgeId);
	                        	newSolutionByOpOrderJeopardies.put(cartridgeId,
	                        			byOperationalOrderJeopardies);
	                        } else {
	                        	Collection<OrderJeopardyByOperationalType> byOpOJs = solutionCartResources
	                                .get(cartridgeId);
	                            for (OrderJeopardyByOperationalType oj : byOpOJs) {
	                                String namespace = oj.getDomNode().getNamespaceURI();
	                                Long newCid = (Long) oj.documentProperties().get(
	                                        namespace + getCartridgeIdPropertyName());
	                                Collection<OrderJeopardyByOperationalType> tmpByOpOrderJeopardies =
	                                	newSolutionByOpOrderJeopardies.get(newCid);
	                                if (tmpByOpOrderJeopardies == null) {
	                                	tmpByOpOrderJeopardies = new ArrayList<OrderJeopardyByOperationalType>();
	                                	newSolutionByOpOrderJeopardies.put(newCid,
	                                			tmpByOpOrderJeopardies);
	                                }
	                                tmpByOpOrderJeopardies.add(oj);
	                            }
	                        }
	                    } finally {
	                        SolutionContext.exitSolutionContext(sctx);
	                    }
	                }
	            }
	
	            // Like the regular provider, the new map replaces the old one only once complete,
	            // and callers cannot modify it.
	            byOpOrderJeopardies = Collections.unmodifiableMap(newSolutionByOpOrderJeopardies);
	        }
        }
    }
  
    /**
     * Keeps no association XML. Its indexer turns each association directly into definitions
     * through createOrderJeopardyDefs, so the jeopardy providers must already hold their XML.
     */
    class OrderJeopardyAssociationDefinitionProvider extends XmlEntityProvider {
        public static final String XML_TYPE = "orderJeopardyAssociationDefinition";
        
        public OrderJeopardyAssociationDefinitionProvider() {
            super(XML_TYPE);
        }
        
        protected OrderJeopardyAssociationDefinitionProvider(String entityType) {
            super(entityType);
        }

        protected void setXmlObjects(List<? extends XmlObject> data) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("enter setXmlObjects of OrderJeopardyAssociationDefinitionProvider");
            }
            
            Map<OrderJeopardyAssociationDefinitionType, OrderJeopardyAssociationDefinitionType> localMap =
            		new LinkedHashMap<OrderJeopardyAssociationDefinitionType, OrderJeopardyAssociationDefinitionType>();
            for (XmlObject obj : data) {
                ExtendedOrderDefinitionType extendedOrderType = ((ExtendedOrderDefinitionDocument) obj)
                        .getExtendedOrderDefinition();
                // Extended order definitions of any other kind are ignored.
                if (extendedOrderType instanceof OrderJeopardyAssociationDefinitionType) {
                    OrderJeopardyAssociationDefinitionType orderJeopardyExtendedOrderType =
                    		(OrderJeopardyAssociationDefinitionType) extendedOrderType;
                    localMap.put(orderJeopardyExtendedOrderType,
                    			orderJeopardyExtendedOrderType);
                }
            }
            
            OrderJeopardyDefinitionIndexer indexer = new OrderJeopardyDefinitionIndexer();
            indexer.sort(localMap);
            
            if (LOG.isTraceEnabled()) {
                LOG.trace("exit setXmlObjects of OrderJeopardyAssociationDefinitionProvider");
            }
        }

        class OrderJeopardyDefinitionIndexer extends
            AbstractSolutionResourceSorter<OrderJeopardyAssociationDefinitionType, OrderJeopardyAssociationDefinitionType> {
            public OrderJeopardyDefinitionIndexer() {
                super(":CARTRIDGE_ID");
            }

            /**
             * For a solution cartridge, its associations are applied to that cartridge. For NO_ID
             * they are first regrouped by the cartridge ID in each document and then applied group
             * by group, still inside the NO_ID solution context.
             */
            @Override
            protected void processSortedResources(
                    Map<OrderJeopardyAssociationDefinitionType, OrderJeopardyAssociationDefinitionType> xmlObjectMap,
                    Map<Long, Collection<OrderJeopardyAssociationDefinitionType>> solutionCartResources,
                    Map<Long, Boolean> dedicatedPool) {
                SolutionContextServicesProvider servicesProvider =
                SolutionContext.getSolutionContextServicesProvider();
                
                for (Long cartridgeId : solutionCartResources.keySet()) {
                    Boolean createPool = dedicatedPool.get(cartridgeId);
                    if (createPool && (cartridgeId == NO_ID || servicesProvider.isSolutionCartridge(cartridgeId))) {
                        SolutionContext sctx = null;
                        try {
                            sctx = SolutionContext.enterSolutionContext(cartridgeId);
                            if (servicesProvider.isSolutionCartridge(cartridgeId)) {
                                Collection<OrderJeopardyAssociationDefinitionType> orderJeopardyExtendedOrders =
                                    solutionCartResources.get(cartridgeId);
                                createOrderJeopardyDefs(orderJeopardyExtendedOrders, cartridgeId);
                            } else {
                                Collection<OrderJeopardyAssociationDefinitionType> orderJeopardyExtendedOrders =
                                    solutionCartResources.get(cartridgeId);
                                Map<Long, Collection<OrderJeopardyAssociationDefinitionType>> newSolutionOrderJeopardyExtendedOrders =
                                    new HashMap<Long, Collection<OrderJeopardyAssociationDefinitionType>>();
                                for (OrderJeopardyAssociationDefinitionType ojEO : orderJeopardyExtendedOrders) {
                                    String namespace = ojEO.getDomNode().getNamespaceURI();
                                    Long newCid =
                                        (Long) ojEO.documentProperties().get(
                                            namespace + getCartridgeIdPropertyName());
                                    Collection<OrderJeopardyAssociationDefinitionType> tmpOrderJeopardyExtendedOrders =
                                        newSolutionOrderJeopardyExtendedOrders.get(newCid);
                                    if (tmpOrderJeopardyExtendedOrders == null) {
                                        tmpOrderJeopardyExtendedOrders =
                                            new ArrayList<OrderJeopardyAssociationDefinitionType>();
                                        newSolutionOrderJeopardyExtendedOrders.put(newCid,
                                            tmpOrderJeopardyExtendedOrders);
                                    }
                                    tmpOrderJeopardyExtendedOrders.add(ojEO);
                                }
                                // Each regrouped cartridge gets its own createOrderJeopardyDefs
                                // call, so the solution/standalone check runs per cartridge.
                                for (long cid : newSolutionOrderJeopardyExtendedOrders.keySet()) {
                                    orderJeopardyExtendedOrders =
                                        newSolutionOrderJeopardyExtendedOrders.get(cid);
                                    createOrderJeopardyDefs(orderJeopardyExtendedOrders, cid);
                                }
                            }
                        } finally {
                            SolutionContext.exitSolutionContext(sctx);
                        }
                    }
                }
            }
        }
    }

    /**
     * Extends OrderJeopardyProvider to reuse its constructor. Its own map is keyed by (name,
     * namespace) with no cartridge, and because setXmlObjects is overridden, the inherited
     * per-cartridge map stays empty.
     */
    class OperationalOrderJeopardyProvider extends OrderJeopardyProvider {
        public static final String XML_TYPE = "operational_orderJeopardy";
        
        /**
         * Starts as an empty map, so lookups before the first refresh return null.
         */
        private transient Map<MultiKey, OperationalOrderJeopardyType> opOrderJeopardies = Collections.emptyMap();
        
        public OperationalOrderJeopardyProvider() {
            super(XML_TYPE);
        }
        
        /**
         * Casts each XML object directly instead of unwrapping a document, and drops entries whose
         * name or namespace is blank. A later entry with the same name and namespace replaces the
         * earlier one in the map, yet both are applied in turn to cached definitions through
         * overrideDetailsAndPolicy.
         */
        protected void setXmlObjects(List<? extends XmlObject> data) {
            if (LOG.isTraceEnabled())
                LOG.trace("enter setXmlObjects of OperationalOrderJeopardyProvider");

            Map<MultiKey, OperationalOrderJeopardyType> localMap =
            		new LinkedHashMap<MultiKey, OperationalOrderJeopardyType>();
            for (XmlObject obj : data) {
                OperationalOrderJeopardyType oojXml = (OperationalOrderJeopardyType) obj;
                String name = oojXml.getName();
                String namespace = oojXml.getNamespace();
                if (StringUtils.isBlank(name) || StringUtils.isBlank(namespace)) {
                    if (LOG.isTraceEnabled())
                        LOG.trace("Ignore the OperationalOrderJeopardy as either the name or namespace is blank.");
                } else {
                    localMap.put(new MultiKey(name, namespace), oojXml);
                    overrideDetailsAndPolicy(oojXml);
                }
            }

            this.opOrderJeopardies = Collections.unmodifiableMap(localMap);
            
            if (LOG.isTraceEnabled())
                LOG.trace("exit setXmlObjects of OperationalOrderJeopardyProvider");
        }
        
        public Map<MultiKey, OperationalOrderJeopardyType> getOperationalOrderJeopardies() {
            return opOrderJeopardies;
        }
        
        /**
         * MultiKey compares its parts with equals, so this lookup is case-sensitive, unlike the
         * case-insensitive searches of the other providers.
         */
        public OperationalOrderJeopardyType getOperationalOrderJeopardy(String mnemonic, String namespace) {
            return getOperationalOrderJeopardies().get(new MultiKey(mnemonic, namespace));
        }
    }

    /**
     * Takes cartridges from each association's order specification rather than from document
     * properties, so it skips the indexer and the solution contexts.
     */
    class OperationalOrderJeopardyAssociationDefinitionProvider extends
            OrderJeopardyAssociationDefinitionProvider {
        public static final String XML_TYPE = "operational_orderJeopardyAssociationDefinition";

        public OperationalOrderJeopardyAssociationDefinitionProvider() {
            super(XML_TYPE);
        }

        protected void setXmlObjects(List<? extends XmlObject> data) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("enter setXmlObjects of OrderJeopardyAssociationDefinitionProvider");
            }

            for (XmlObject obj : data) {
                // Only objects that are themselves association types are used; an association
                // without an extends element is dropped.
                if (obj instanceof OrderJeopardyAssociationDefinitionType) {
                    OrderJeopardyAssociationDefinitionType ojaXml =
                        (OrderJeopardyAssociationDefinitionType) obj;
                    OrderSpecificationType osXml = ojaXml.getExtends();
                    if (osXml == null) {
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Ignore the OrderJeopardyAssociationDefinition as the order definition is unspecified.");
                        }
                        continue;
                    }
                    for (EntityReferenceType ojRef : ojaXml.getJeopardyArray()) {
                        createOrderJeopardyDefs(osXml, ojRef);
                    }
                }
            }
            
            if (LOG.isTraceEnabled()) {
                LOG.trace("exit setXmlObjects of OrderJeopardyAssociationDefinitionProvider");
            }
        }
    }

	/**
	 * A read-only view of the live cache, so definitions loaded later show through it.
	 */
	@Override
	public Map<Long, OrderJeopardyDefinitionModel> getOrderJeopardyDefs() {
		return Collections.unmodifiableMap(ORDER_JEOPARDY_DEFINITION_CACHE);
	}

	@Override
	public Collection<OrderJeopardyDefinition> getOrderJeopardyDefs(
			long cartridgeId, String oType, String oSource) {
		// The values are returned as an unmodifiable live view of the stored map, so later loads
		// for this order show up in a collection already returned.
		OrderJeopardyDefinitionModel ojModel = getOrderJeopardyDefs().get(cartridgeId);
		Collection<OrderJeopardyDefinition> ret = Collections.emptySet();
		if (ojModel != null) {
			// A cartridge with no model, or no entry for the order specification, yields an
			// empty set.
			Map<String, OrderJeopardyDefinition> defMap = ojModel.getOrderJeopardyDefs(
				toOrderSpecification(cartridgeId, oType, oSource));
			if (defMap != null) {
				ret = Collections.unmodifiableCollection(defMap.values());
			}
		}
		return ret;
	}

	@Override
	public OrderJeopardyDefinition getOrderJeopardyDef(long cartridgeId,
			String orderType, String orderSource, String jeopardyMnemonic,
			String jeopardyNamespace) {
		// Converts the public name and namespace into the internal mnemonic used as the key inside
		// the order's map.
		String internalMnemonic = OrderJeopardyDefinitionImpl.getInternalMnemonic(orderType,
		            orderSource, jeopardyMnemonic, jeopardyNamespace);
		return getOrderJeopardyDef(cartridgeId, orderType, orderSource, internalMnemonic);
	}
	
	/* (non-Javadoc)
	 * @see oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyDefinitionModelFactory#getOrderJeopardyDef(long, java.lang.String)
	 */
	@Override
	public OrderJeopardyDefinition getOrderJeopardyDef(long notificationId, String internalMnemonic) {
	    // Checks the notification memo first. On a miss it scans every cached definition for a
	    // notification with this ID and memoizes any match. A lookup that finds nothing returns
	    // null and is not memoized, so the next call scans again.
	    OrderJeopardyDefinition jeopardyDefinition = ORDER_JEOPARDY_CACHE_BY_NOTIFICATION.get(notificationId);
	    if (jeopardyDefinition == null) {
    		for (OrderJeopardyDefinitionModel ojDefModel : ORDER_JEOPARDY_DEFINITION_CACHE.values()) {
    			for (Map<String, OrderJeopardyDefinition> ojDefMap : ojDefModel.getOrderJeopardyDefs().values()) {
    				for (OrderJeopardyDefinition ojDef : ojDefMap.values()) {
    				    if(notificationId == ((OrderJeopardyDefinitionImpl) ojDef).getNotification().getID()) {
    				        jeopardyDefinition = ojDef;
    				        ORDER_JEOPARDY_CACHE_BY_NOTIFICATION.put(notificationId, ojDef);
    				        break;
    				    }
    				}
    			}
                
            }
	    }
		return jeopardyDefinition;
	}

	/**
	 * Builds the key that the state index and the model lookups use: the cartridge's namespace
	 * fills the order type, order source and cartridge namespace slots, and the cartridge's
	 * version fills the version slot. Being public and static, it lets callers build the same key.
	 */
	public static OrderSpecification toOrderSpecification(long cartridgeId,
			String orderType, String orderSource) {
		String cNamespace = getCartridgeNamespace(cartridgeId);
		String cVersion = getCartridgeVersion(cartridgeId);
		return new OrderSpecification(orderType, cNamespace, orderSource,
				cNamespace, cNamespace, cVersion);
	}

    /**
     * Uses the cartridge of the current solution context. In the system context (NO_ID) it throws,
     * and getOrderJeopardyDefinitionModel(long) depends on that exact message. The returned model
     * wraps the cached order map in an unmodifiable view; null means the cartridge has no
     * definitions.
     */
    @Override
    public OrderJeopardyDefinitionModel getOrderJeopardyDefinitionModel()
        throws OrderJeopardyException {
        long solutionContextId = SolutionContext.getSolutionContext();
        if (solutionContextId != NO_ID) {
            OrderJeopardyDefinitionModel foundModel = getOrderJeopardyDefinitionModelForCartridge(solutionContextId);
            OrderJeopardyDefinitionModel ret = null;
            if (foundModel != null) {
                ret =
                        new OrderJeopardyDefinitionModel(foundModel.getCartridgeNamespace(),
                            foundModel.getCartridgeVersion(), Collections.unmodifiableMap(foundModel.getOrderJeopardyDefs()));
            }
            return ret;
        } else {
            throw new OrderJeopardyException("The current context is system context, so the method with cartridge input should be called instead.");
        }
    }

    /**
     * Enters the cartridge's solution context and delegates. If the context still reports NO_ID,
     * the thrown message is matched ignoring case and the cache is read directly for cartridgeId.
     * Any other exception is rethrown, and the finally block exits the context on every path,
     * including the return inside catch.
     */
    @Override
    public OrderJeopardyDefinitionModel getOrderJeopardyDefinitionModel(long cartridgeId)
            throws OrderJeopardyException {
        SolutionContext sctx = null;
        OrderJeopardyDefinitionModel ret = null;
        
        try {
            sctx = SolutionContext.enterSolutionContext(cartridgeId);
            ret = getOrderJeopardyDefinitionModel();
        } catch (OrderJeopardyException ex) {
            if ("The current context is system context, so the method with cartridge input should be called instead.".equalsIgnoreCase(ex.getMessage())) {
                OrderJeopardyDefinitionModel foundModel = getOrderJeopardyDefinitionModelForCartridge(cartridgeId);
                if (foundModel != null) {
                    ret = new OrderJeopardyDefinitionModel(foundModel.getCartridgeNamespace(),
                            foundModel.getCartridgeVersion(), Collections.unmodifiableMap(foundModel.getOrderJeopardyDefs()));
                }
                return ret;
            } else {
                throw ex;
            }
        } finally {
            SolutionContext.exitSolutionContext(sctx);
        }
        return ret;
    }

    /**
     * A plain cache read; it gives null for a cartridge with no definitions.
     */
    private OrderJeopardyDefinitionModel getOrderJeopardyDefinitionModelForCartridge(long cartridgeId)
            throws OrderJeopardyException {
        OrderJeopardyDefinitionModel foundModel = null;
        foundModel = ORDER_JEOPARDY_DEFINITION_CACHE.get(cartridgeId);
        return foundModel;
    }

	/**
	 * Returns the set stored in the index itself, or null when the state is not tracked or no
	 * definition is filed for the spec.
	 */
	@Override
	public Set<OrderJeopardyDefinition> getOrderJeopardyDefs(OrderSpecification orderSpec, OrderState.Type orderState) {
		Map<OrderSpecification, Set<OrderJeopardyDefinition>> byState = ORDER_STATE_INDEXED_OJ_DEFINITION_MAP.get(orderState);
		return byState==null?null:byState.get(orderSpec);
	}

	/**
	 * Finds the cartridge ID from the spec's namespace and version through the current metadata,
	 * then copies the matching definitions into a new unmodifiable set, so later loads do not
	 * change a result already returned.
	 */
	@Override
	public Set<OrderJeopardyDefinition> getOrderJeopardyDefs(OrderSpecification orderSpec) {
		long cartridgeId = MetaDataManager.getMetaData().getCartridge(orderSpec.getCartridgeNS(),
				orderSpec.getCartridgeVersion()).getID();
		OrderJeopardyDefinitionModel ojModel = getOrderJeopardyDefs().get(cartridgeId);
		Set<OrderJeopardyDefinition> ret = new HashSet<OrderJeopardyDefinition>();
		if (ojModel != null) {
			Map<String, OrderJeopardyDefinition> defMap = ojModel.getOrderJeopardyDefs(orderSpec);
			if (defMap != null) {
				ret.addAll(defMap.values());
			}
		}
		return Collections.unmodifiableSet(ret);
	}
}
