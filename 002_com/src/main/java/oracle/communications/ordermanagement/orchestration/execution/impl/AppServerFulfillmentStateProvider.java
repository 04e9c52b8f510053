/*
 * Supplies fulfillment-state settings for orders and order items by calling functions of an XQuery
 * module and caching the string results. It also works out an orphan order item's initial state by
 * reading the order through a view and running a second XQuery. A single instance, made by
 * getInstance, holds one FulfillmentSolutionMetadataProvider per setting. Each getter asks its
 * provider, which builds a function call from the order type, evaluates it, and falls back to a
 * fixed default when the result is blank or the call fails. Results sit in a shared map and in
 * per-thread copies stamped with lastRefreshTime. refresh, wired to the refresh listener registry
 * when one exists, empties the shared maps and moves the stamp so threads reload on their next
 * lookup.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.view.rule.ViewRuleContext;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.FieldPathDef;
import oracle.communications.ordermanagement.orchestration.composition.FulfillmentState;
import oracle.communications.ordermanagement.orchestration.execution.provider.FulfillmentStateChangeLog;
import oracle.communications.ordermanagement.orchestration.execution.provider.FulfillmentStateProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.impl.AbstractFulfillmentStateProvider;
import oracle.communications.ordermanagement.rule.CatalogModuleUriResolver;
import oracle.communications.ordermanagement.rule.XQueryHelper;
import oracle.communications.ordermanagement.rule.impl.BaseXMLRuleContext;
import oracle.communications.ordermanagement.rule.impl.XQueryExpression;
import oracle.communications.ordermanagement.util.ThreadLocalMap;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Implementation of FulfillmentStateProvider which functionality is based on Server API/XQuery abstractions.
 */
public class AppServerFulfillmentStateProvider extends AbstractFulfillmentStateProvider {
    private static final Log LOG = LogFactory.getLog(AppServerFulfillmentStateProvider.class);

    private static final String EMPTY_STRING = "";
    /**
     * Metadata parameter names read by the two control-data location getters; when a parameter is
     * unset, the literal default passed alongside it is used instead.
     */
    private static final String CONTROL_DATA_LOCATION_PARAMETER =
                                          "oracle.communications.ordermanagement.orchestration.generation.ControlDataLocation";
    private static final String CONTROL_DATA_TRANSFORMED_ORDERITEM_LOCATION_PARAMETER =
                                     "oracle.communications.ordermanagement.orchestration.generation.TransformedOrderItemLocation";
    /**
     * Defaults used when a module function returns a blank string or fails. The order-level and
     * item-level paths are absolute, while the external state path has no leading slash and is
     * returned as is under its default RELATIVE_PATH type.
     */
    private static final String orderFulfillmentStateLocationDefault = "/ControlData/OrderFulfillmentState";
    private static final String orderItemFulfillmentStateLocationDefault =
            "/ControlData/OrderItem/OrderItemFulfillmentState";
    private static final String orderItemPoNRLocationDefault =
            "/ControlData/OrderItem/PointOfNoReturn";
    private static final String externalOrderItemFulfillmentStateLocationDefault = "ExternalFulfillmentState";
    private static final String externalOrderItemFulfillmentStateLocationTypeDefault = "RELATIVE_PATH";
    /**
     * One rule context shared by all threads; both the per-setting function calls and the
     * orphan-item query are evaluated with it.
     */
    private static final ViewRuleContext executionContext = new BaseXMLRuleContext();
    /**
     * Prefixed to every generated call so the fulfillmentstatemodule: prefix resolves; the module
     * is loaded from the classpath.
     */
    private static final String importDeclaration =
        "import module namespace fulfillmentstatemodule = \"http://xmlns.oracle.com/communications/ordermanagement/fulfillmentstatemodule\" at \"cp:oracle/communications/ordermanagement/execution/FulfillmentStateModule.xquery\";";

    private static final String modulePrefix = "fulfillmentstatemodule:";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance; the
     * refresh listener reads this field when it fires instead of holding its own reference.
     */
    private static volatile FulfillmentStateProvider fulfillmentStateProvider;

    /**
     * Generation stamp compared against each thread's cached VersionData, so any change makes
     * per-thread entries stale. It starts at construction time, so entries built before the first
     * refresh stay valid until then.
     */
    private long lastRefreshTime = System.currentTimeMillis();

    /**
     * Function names in the fulfillment state module, one per setting; every getter here passes a
     * single order type, so each call carries only that type's name.
     */
    private static final String GET_INITIAL_FULFILLMENTSTATE_NAME = "getOrderInitialFulfillmentStateName";
    private static final String GET_INITIAL_FULFILLMENTSTATE_NAMESPACE = "getOrderInitialFulfillmentStateNamespace";
    private static final String GET_ORDER_COMPOSITE_FULFILLMENTSTATE_PATH = "getOrderCompositeFulfillmentStatePath";
    private static final String GET_ORDERITEM_COMPOSITE_FULFILLMENTSTATE_PATH = "getOrderItemCompositeFulfillmentStatePath";
    private static final String GET_ORDERITEM_COMPONENT_FULFILLMENTSTATE_PATH = "getOrderItemComponentFulfillmentStatePath";
    private static final String GET_ORDERITEM_COMPONENT_FULFILLMENTSTATE_DESCRIPTION_PATH =
        "getOrderItemComponentFulfillmentStateDescriptionPath";
    private static final String GET_ORDERITEM_COMPONENT_ID_PATH = "getOrderItemComponentIdPath";
    private static final String GET_ORDERITEM_PONR_PATH = "getOrderItemPoNRPath";
    private static final String GET_ORDERITEM_EXTERNAL_FULFILLMENTSTATE_PATH = "getOrderItemExternalFulfillmentStatePath";
    private static final String GET_ORDERITEM_EXTERNAL_FULFILLMENTSTATE_PATH_TYPE =
        "getOrderItemExternalFulfillmentStatePathType";
    private static final String GET_ORDERITEM_INITIAL_PONR =
        "getOrderItemInitialPoNR";
    private static final String GET_ORPHAN_ORDER_ITEM_INITIAL_FS_VIEW =
        "getOrphanOrderItemInitialFulfillmentStateView";
    private static final String GET_ORPHAN_ORDER_ITEM_INITIAL_FS =
        "getOrphanOrderItemInitialFulfillmentState";

    /**
     * One cached provider per setting. The second argument is returned when the function yields a
     * blank result or throws; component locations default to empty, which their getters turn into
     * null.
     */
    private final FulfillmentSolutionMetadataProvider orderInitialFulfillmentStateName =
        new FulfillmentSolutionMetadataProvider(GET_INITIAL_FULFILLMENTSTATE_NAME,
                                                FulfillmentState.NO_STATE.getName());
    private final FulfillmentSolutionMetadataProvider orderInitialFulfillmentStateNamespace =
        new FulfillmentSolutionMetadataProvider(GET_INITIAL_FULFILLMENTSTATE_NAMESPACE,
                                                FulfillmentState.NO_STATE.getNamespace());
    private final FulfillmentSolutionMetadataProvider orderFulfillmentStateLocations =
        new FulfillmentSolutionMetadataProvider(GET_ORDER_COMPOSITE_FULFILLMENTSTATE_PATH,
                                                orderFulfillmentStateLocationDefault);
    private final FulfillmentSolutionMetadataProvider orderItemFulfillmentStateLocations =
        new FulfillmentSolutionMetadataProvider(GET_ORDERITEM_COMPOSITE_FULFILLMENTSTATE_PATH,
                                                orderItemFulfillmentStateLocationDefault);
    private final FulfillmentSolutionMetadataProvider orderItemComponentFulfillmentStateLocations =
        new FulfillmentSolutionMetadataProvider(GET_ORDERITEM_COMPONENT_FULFILLMENTSTATE_PATH, EMPTY_STRING);
    private final FulfillmentSolutionMetadataProvider orderItemComponentFulfillmentStateDescriptionLocations =
        new FulfillmentSolutionMetadataProvider(GET_ORDERITEM_COMPONENT_FULFILLMENTSTATE_DESCRIPTION_PATH,
                                                EMPTY_STRING);
    private final FulfillmentSolutionMetadataProvider orderItemComponentIdLocations =
        new FulfillmentSolutionMetadataProvider(GET_ORDERITEM_COMPONENT_ID_PATH, EMPTY_STRING);

    private final FulfillmentSolutionMetadataProvider orderItemPoNRLocations =
        new FulfillmentSolutionMetadataProvider(GET_ORDERITEM_PONR_PATH, orderItemPoNRLocationDefault);

    private final FulfillmentSolutionMetadataProvider externalOrderItemFulfillmentStateLocations =
        new FulfillmentSolutionMetadataProvider(GET_ORDERITEM_EXTERNAL_FULFILLMENTSTATE_PATH,
                                                externalOrderItemFulfillmentStateLocationDefault);
    private final FulfillmentSolutionMetadataProvider externalOrderItemFulfillmentStateLocationsType =
        new FulfillmentSolutionMetadataProvider(GET_ORDERITEM_EXTERNAL_FULFILLMENTSTATE_PATH_TYPE,
                                                externalOrderItemFulfillmentStateLocationTypeDefault);
    private final FulfillmentSolutionMetadataProvider orderItemInitialPoNR =
        new FulfillmentSolutionMetadataProvider(GET_ORDERITEM_INITIAL_PONR,
                                                EMPTY_STRING);
    private final FulfillmentSolutionMetadataProvider orphanOrderItemInitialFSView =
        new FulfillmentSolutionMetadataProvider(GET_ORPHAN_ORDER_ITEM_INITIAL_FS_VIEW,
                                                FulfillmentState.NO_STATE.getNamespace());
    private final FulfillmentSolutionMetadataProvider orphanOrderItemInitialFS =
        new FulfillmentSolutionMetadataProvider(GET_ORPHAN_ORDER_ITEM_INITIAL_FS,
                                                FulfillmentState.NO_STATE.getName());
    
    /**
     * Catalog-relative location of the orphan item query; the cp: form is the classpath fallback
     * used when the catalog does not remap it.
     */
    private static final String ORPHAN_ORDER_ITEM_XQUERY = "oracle/communications/ordermanagement/execution/orphanOrderItemFulfillmentState.xquery";
    private static final String ORPHAN_ORDER_ITEM_XQUERY_CP = "cp:" + ORPHAN_ORDER_ITEM_XQUERY;

    /**
     * Private so instances come only from getInstance. The listener is added without an immediate
     * refresh, and when called it refreshes the instance held in the static field; with no
     * registry, refresh runs only when called directly.
     */
    private AppServerFulfillmentStateProvider() {
        RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
        if (refreshListenerRegistry != null) {
            refreshListenerRegistry.addListenerWithoutImmediatelyRefresh(new RefreshListener() {
                public void refresh() {
                    fulfillmentStateProvider.refresh();
                }
            });
        }
    }

    /**
     * Clears only the shared maps; per-thread copies are left in place but become stale once
     * lastRefreshTime changes below.
     */
    @Override
    public void refresh() {
        // Every provider's shared values are cleared.
        orderFulfillmentStateLocations.clear();
        orderItemFulfillmentStateLocations.clear();
        externalOrderItemFulfillmentStateLocations.clear();
        externalOrderItemFulfillmentStateLocationsType.clear();
        orderItemPoNRLocations.clear();
        orderInitialFulfillmentStateName.clear();
        orderInitialFulfillmentStateNamespace.clear();
        orderItemInitialPoNR.clear();
        orderItemComponentFulfillmentStateLocations.clear();
        orderItemComponentFulfillmentStateDescriptionLocations.clear();
        orderItemComponentIdLocations.clear();
        orphanOrderItemInitialFSView.clear();
        orphanOrderItemInitialFS.clear();
        // Set after the clears, so a thread reloading because of the new stamp finds the shared
        // map empty and re-runs the module function.
        lastRefreshTime = System.currentTimeMillis();
    }

    /**
     * Double-checked locking: the unsynchronized check avoids taking the lock once the instance
     * exists, and the second check inside the lock keeps two racing threads from each constructing
     * one.
     */
    public static FulfillmentStateProvider getInstance() {
        if (fulfillmentStateProvider == null) {
            synchronized (AppServerFulfillmentStateProvider.class) {
                if (fulfillmentStateProvider == null) {
                    fulfillmentStateProvider = new AppServerFulfillmentStateProvider();
                }
            }
        }
        return fulfillmentStateProvider;
    }

    @Override
    protected String getOrderItemInitialPoNR(EntityReferenceType orderType) {
        return orderItemInitialPoNR.get(orderType);
    }

    /**
     * The default is already absolute; a configured value such as ControlData/State comes back as
     * /ControlData/State.
     */
    @Override
    public String getOrderFulfillmentStateLocation(EntityReferenceType orderType) {
        String orderFulfillmentStateLocation = orderFulfillmentStateLocations.get(orderType);
        return addRootPrefixIfAbsent(orderFulfillmentStateLocation);
    }

    @Override
    public String getOrderItemFulfillmentStateLocation(EntityReferenceType orderType) {
        String orderItemFulfillmentStateLocation = orderItemFulfillmentStateLocations.get(orderType);
        return addRootPrefixIfAbsent(orderItemFulfillmentStateLocation);
    }

    @Override
    public String getOrderItemComponentFulfillmentStateLocation(EntityReferenceType orderType) {
        String orderItemComponentFulfillmentStateLocation = orderItemComponentFulfillmentStateLocations.get(orderType);
        // Blank module results are stored as the empty default, so an unconfigured component
        // location yields null rather than a bare slash from addRootPrefixIfAbsent.
        if ((orderItemComponentFulfillmentStateLocation != null) && (orderItemComponentFulfillmentStateLocation.length() > 0)) {
            return addRootPrefixIfAbsent(orderItemComponentFulfillmentStateLocation);
        } else {
            return null;
        }
    }

    @Override
    public String getOrderItemComponentFulfillmentStateDescriptionLocation(EntityReferenceType orderType) {
        String orderItemComponentFulfillmentStateDescriptionLocation =
            orderItemComponentFulfillmentStateDescriptionLocations.get(orderType);
        if ((orderItemComponentFulfillmentStateDescriptionLocation != null) &&
            (orderItemComponentFulfillmentStateDescriptionLocation.length() > 0)) {
            return addRootPrefixIfAbsent(orderItemComponentFulfillmentStateDescriptionLocation);
        } else {
            return null;
        }
    }

    @Override
    public String getOrderItemComponentIdLocation(EntityReferenceType orderType) {
        String orderItemComponentIdLocation = orderItemComponentIdLocations.get(orderType);
        if ((orderItemComponentIdLocation != null) && (orderItemComponentIdLocation.length() > 0)) {
            return addRootPrefixIfAbsent(orderItemComponentIdLocation);
        } else {
            return null;
        }
    }

    @Override
    public String getOrderItemPoNRLocation(EntityReferenceType orderType) {
        String orderItemFulfillmentStateLocation = orderItemPoNRLocations.get(orderType);
        return addRootPrefixIfAbsent(orderItemFulfillmentStateLocation);
    }

    @Override
    public String getExternalFulfillmentStateLocation(EntityReferenceType orderType) {
        String orderItemExternalFulfillmentStateLocation = externalOrderItemFulfillmentStateLocations.get(orderType);
        String pathType = externalOrderItemFulfillmentStateLocationsType.get(orderType);
        // Only ABSOLUTE_PATH, in any letter case, gets a leading slash. RELATIVE_PATH or any other
        // type returns the path as configured, so the defaults give ExternalFulfillmentState
        // unchanged.
        if (pathType.equalsIgnoreCase("ABSOLUTE_PATH")) {
            return addRootPrefixIfAbsent(orderItemExternalFulfillmentStateLocation);
        } else {
            return orderItemExternalFulfillmentStateLocation;
        }
    }

    @Override
    public String getExternalFulfillmentStateLocationType(EntityReferenceType orderType) {
        return externalOrderItemFulfillmentStateLocationsType.get(orderType);
    }

    @Override
    public String getControlDataOrderItemLocation() {
        // Reads the configured location on each call, defaulting to /ControlData/OrderItem, and
        // adds a missing leading slash, so ControlData/Item becomes /ControlData/Item.
        MetaData metadata = MetaDataManager.getMetaData();
        String controlDataLocation =
            metadata.getParameter(CONTROL_DATA_LOCATION_PARAMETER, "/ControlData/OrderItem");
        if (!controlDataLocation.startsWith("/")) {
            return "/" + controlDataLocation;
        }
        return controlDataLocation;
    }

    @Override
    protected String getControlDataTransformedOrderItemLocation() {
        // Same lookup and slash handling as the order item location, with
        // /ControlData/TransformedOrderItem as the default.
        MetaData metadata = MetaDataManager.getMetaData();
        String controlDataLocation =
            metadata.getParameter(CONTROL_DATA_TRANSFORMED_ORDERITEM_LOCATION_PARAMETER,
                                  "/ControlData/TransformedOrderItem");
        if (!controlDataLocation.startsWith("/")) {
            return "/" + controlDataLocation;
        }
        return controlDataLocation;
    }

    /**
     * Options for creating the order type reference: comments and whitespace are stripped, and
     * XMLBeans synchronization is turned off for the new document.
     */
    private static final XmlOptions XMLBEAN_PARSE_OPTIONS =
        new XmlOptions().setLoadStripComments().setLoadTrimTextBuffer().setLoadStripWhitespace().setUnsynchronized();

    /**
     * Builds the order type reference from the order's stored type and its cartridge. The name is
     * the order type mnemonic, and the namespace joins the cartridge mnemonic and version, so
     * cartridge Demo at version 1.0 gives urn:oracle:communications:ordermanagement:Demo:1.0. Each
     * call reads order and cartridge data afresh; nothing is cached here.
     */
    @Override
    public EntityReferenceType getOrderType(long orderId) throws OMSException {
        final MetaData metadata = MetaDataManager.getMetaData();
        OrderTypeNSource orderTypeNSource = OrderViewAndData.getOrderTypeNSource(orderId);
        String orderMnemonic = orderTypeNSource.getOrderType().getMnemonic();
        CartridgeDef cartridge = metadata.getCartridge(orderTypeNSource.getCartridgeId());
        String cartridgeNamespace = cartridge.getMnemonic();
        String cartridgeVersion = cartridge.getVersion();
        EntityReferenceType orderType = EntityReferenceType.Factory.newInstance(XMLBEAN_PARSE_OPTIONS);
        orderType.setName(orderMnemonic);
        orderType.setNamespace("urn:oracle:communications:ordermanagement:" + cartridgeNamespace + ":" +
                               cartridgeVersion);
        return orderType;

    }

    /**
     * Returns the path unchanged when it already starts with a slash and otherwise prepends
     * exactly one, so ControlData becomes /ControlData.
     */
    private static String addRootPrefixIfAbsent(String orderTemplateLocation) {
        if (orderTemplateLocation.startsWith("/")) {
            return orderTemplateLocation;
        }
        return "/" + orderTemplateLocation;
    }

    @Override
    protected FulfillmentState getInitialFulfillmentStateForOrder(EntityReferenceType orderType) {
        final String stateName = orderInitialFulfillmentStateName.get(orderType);
        final String stateNamespace = orderInitialFulfillmentStateNamespace.get(orderType);
        return getFulfillmentState(stateName, stateNamespace);
    }

    /**
     * Lazily computes and caches one module function's result per set of entity references,
     * substituting a default for blank or failed results.
     */
    class FulfillmentSolutionMetadataProvider {
        /**
         * Shared across threads and keyed by the name and namespace of each entity; emptied by
         * clear.
         */
        private final Map<MultiKey, String> gLMetadata = new ConcurrentHashMap<MultiKey, String>();
        /**
         * Per-thread copies tagged with the lastRefreshTime current when they were made; clear
         * leaves them, and get discards any whose tag differs.
         */
        @SuppressWarnings("unchecked")
        private final ThreadLocalMap<MultiKey, VersionData> tLMetadata = new ThreadLocalMap();
        private final String functionName;
        /**
         * Stored whenever the function result is blank, including after an exception, so a failure
         * keeps returning the default until the next refresh.
         */
        private final String defaultValue;

        public FulfillmentSolutionMetadataProvider(String functionName, String defaultValue) {
            this.functionName = functionName;
            this.defaultValue = defaultValue;
        }

        public void clear() {
            gLMetadata.clear();
        }
        
        /**
         * Puts name then namespace for each entity in order, so one order type gives a two-part
         * key and two entities a four-part key; the namespace keeps same-named types from
         * different cartridges apart.
         */
        private MultiKey toKey(EntityReferenceType... entityTypes) {
            final Collection<String> keys = new ArrayList<String>();
            for (EntityReferenceType entityRef : entityTypes) {
                keys.add(entityRef.getName());
                keys.add(entityRef.getNamespace());
            }
            return new MultiKey(keys.toArray());
        }

        public String get(EntityReferenceType... entityTypes) {
            final MultiKey key = toKey(entityTypes);
            VersionData versionData = tLMetadata.get(key);

            // A missing entry, or one made before the latest refresh, is reloaded; otherwise the
            // thread reads its own copy without touching the shared map.
            if (versionData == null || versionData.getCreationTime() != lastRefreshTime) {
                versionData = loadMetadata(key, entityTypes);
            }
            return versionData.getData();
        }

        private VersionData loadMetadata(final MultiKey key, EntityReferenceType... entityTypes) {
            // Only a key absent from the shared map runs the query; a value already put there by
            // any thread since the last clear is reused.
            if (!gLMetadata.containsKey(key)) {
                String solutionData = executeFunction(functionName, getArgumentsFromEntityTypes(entityTypes));
                // Blank covers null, empty and whitespace-only results, including the empty string
                // executeFunction returns after a failure.
                if (StringUtils.isNotBlank(solutionData)) {
                    gLMetadata.put(key, solutionData);
                } else {
                    gLMetadata.put(key, defaultValue);
                }
            }
            // The thread copy takes the current stamp, so later calls on this thread skip
            // loadMetadata until the next refresh.
            VersionData versionData = new VersionData(lastRefreshTime, gLMetadata.get(key));
            tLMetadata.put(key, versionData);
            return versionData;
        }

        // The first entity contributes only its name, the following ones name and namespace.
        String[] getArgumentsFromEntityTypes(EntityReferenceType... entityTypes) {
            final Collection<String> result = new ArrayList<String>();
            int counter = 0;
            for (EntityReferenceType entityRef : entityTypes) {
                // For a single order type named Foo this yields just {Foo}, while the cache key
                // also holds the namespace; two types named Foo in different namespaces therefore
                // send the same call but are cached separately.
                if (counter == 0) {
                    result.add(entityRef.getName());
                } else {
                    result.add(entityRef.getName());
                    result.add(entityRef.getNamespace());
                }
                counter++;
            }
            return result.toArray(new String[0]);
        }

        private String executeFunction(String function, String... arguments) {
            try {
                // Builds the import, a newline and one call: function getOrderItemPoNRPath with
                // argument Foo becomes fulfillmentstatemodule:getOrderItemPoNRPath('Foo').
                StringBuilder sb = new StringBuilder(importDeclaration);
                sb.append("\n");
                sb.append(modulePrefix);
                sb.append(function);
                sb.append("(");
                // A null argument array gives an empty call (). A null element is written by
                // StringBuilder as the text null inside quotes.
                if (arguments != null) {
                    for (String argument : arguments) {
                        sb.append("'");
                        // Apostrophes are doubled to stay inside the XQuery string literal.
                        sb.append(argument != null ? argument.replace("'", "''") : argument);
                        sb.append("'");
                        sb.append(",");
                    }
                    // Drops the comma after the last argument; skipped when there are no
                    // arguments, since no comma was written.
                    if (arguments.length > 0) {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                }
                sb.append(")");

                String xQueryString = sb.toString();
                // No order data takes part: a freshly parsed <dummy/> element serves as the
                // context item, and null is passed for the two remaining arguments.
                return
                    XQueryHelper.evaluateString(xQueryString, executionContext, XMLHelper.parseText("<dummy/>"), null,
                                                null);
            } catch (Exception e) {
                // Any failure, including parse or evaluation errors, is logged and turned into an
                // empty string, which loadMetadata replaces with the default.
                LOG.error("Exception occured while executing " + modulePrefix + function, e);
                return EMPTY_STRING;
            }
        }
    }

    /**
     * Immutable pair of a cached value and the refresh stamp in force when it was stored.
     */
    class VersionData {
        private final String data;
        private final long creationTime;

        public VersionData(long creationTime, String data) {
            this.data = data;
            this.creationTime = creationTime;
        }

        public long getCreationTime() {
            return creationTime;
        }

        public String getData() {
            return data;
        }
    }
    
    /**
     * Change logs handed here are dropped: no event is sent and no exception is raised.
     */
    @Override
    public void sendFulfillmentStateChangeEvents(FulfillmentStateChangeLog changeLog) throws OMSException {
        // Intentionally empty.
    }
    
    /**
     * Reads values for several mnemonic paths of one order. Database errors surface as
     * OMSException carrying the SQL message and cause.
     */
    @Override
    protected Map<FieldPathDef, String> getDataValues(long orderId, Collection<FieldPathDef> dataValueMnemonicPaths)
        throws OMSException {
        try {
            return
                OrderViewAndData.getNodeValues(MetaDataManager.getMetaData(), orderId, dataValueMnemonicPaths, null);
        } catch (SQLException e) {
            throw new OMSException(e.getMessage(), e);
        }
    }

    /**
     * Single-path variant returning lists of values keyed by Long, as the order data layer
     * supplies them; SQLException is wrapped the same way.
     */
    @Override
    protected Map<Long, List<String>> getDataValues(long orderId, FieldPathDef dataValueMnemonicPath)
        throws OMSException {
        try {
            return
                OrderViewAndData.getValuesForPath(MetaDataManager.getMetaData(), orderId, dataValueMnemonicPath);
        } catch (SQLException e) {
            throw new OMSException(e.getMessage(), e);
        }
    }

    @Override
    protected FulfillmentState getInitialFulfillmentStateForOrphanOrderItem(long orderId,
                                                                            EntityReferenceType orderType, String userName) throws OMSException {
        // A blank view name means no orphan query runs for this order type, and NO_STATE is
        // returned without loading the order.
        final String viewName = orphanOrderItemInitialFSView.get(orderType);
        if (StringUtils.isNotBlank(viewName)) {
            // Loads the order as seen through the configured view, using the user info looked up
            // for userName.
            Order order =
                OrderViewAndData.getOrderByViewId(OrderCacheManager.SAX_ORDER_DATA_FORMAT_WITH_GETORDER_NONS, MetaDataManager.getMetaData(), orderId,
                                                  viewName, MetaDataManager.getMetaData().getUserInfoManager().getUserInfo(userName),
                                                  userName, true);

            try {
                // The order data is turned into a DOM because the query receives it both as
                // context node and as the order parameter.
                Node orderDom = XQueryHelper.buildDocumentAsDom(order.getOrderDataAsSource());
                final String fulfillmentState = getOrphanFSValue(orderDom);

                return getFulfillmentState(fulfillmentState);

            } catch (OMSException e) {
                throw e;
            } catch (IllegalArgumentException e) {
                throw new OMSException("Unable to determin orphan order item initial fulfillment state due to " +
                    e.getMessage(), e);
            } catch (SAXException e) {
                throw new OMSException("Unable to determin orphan order item initial fulfillment state due to " +
                    e.getMessage(), e);
            }
        }
        return FulfillmentState.NO_STATE;
    }

    private String getOrphanFSValue(Node orderDocumentNode) throws OMSException {
        final Map<String, Object> parameters = new HashMap<String, Object>();
        // External variables bound for the query: the order document and this class's logger.
        parameters.put("order", orderDocumentNode);
        parameters.put("log", LOG);

        try {
            // The system catalog may remap the query location. An unchanged result means no
            // mapping applies, so the classpath form is loaded instead.
            String xqueryFileName = CatalogModuleUriResolver.getSystemCatalogUriResolver().safeResolveUri(ORPHAN_ORDER_ITEM_XQUERY);
            if(ORPHAN_ORDER_ITEM_XQUERY.equals(xqueryFileName)){
                xqueryFileName = ORPHAN_ORDER_ITEM_XQUERY_CP;
            }
            
            // Evaluated with the shared rule context, the order as context node and the predefined
            // namespaces; the caller converts the string result into a state.
            return
                XQueryHelper.evaluateString(xqueryFileName, null, executionContext,
                                            orderDocumentNode, XQueryExpression.PREDEFINED_NAMESPACES, parameters);

        } catch (Exception e) {
            // Every failure, whether from resolving the location or from evaluation, becomes an
            // OMSException with the orphan-state message and the original cause.
            throw new OMSException("Unable to determin orphan order item initial fulfillment state due to " +
                e.getMessage(), e);
        }
    }
}
