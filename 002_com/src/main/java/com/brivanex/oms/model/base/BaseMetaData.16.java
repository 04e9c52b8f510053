package com.brivanex.oms.model.base;
import com.brivanex.oms.dataaccesslayer.AbstractProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityType;
import com.oracle.xmlns.communications.ordermanagement.model.LocalOrderItemPropertyRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oracle.communications.ordermanagement.dataaccesslayer.DataProxy;
import oracle.communications.ordermanagement.entity.model.CommercialEntityModelFactory;
import oracle.communications.ordermanagement.entity.model.impl.CommercialEntityModelFactoryImpl;
import oracle.communications.ordermanagement.entity.provider.impl.AppServerEntityModelProviderImpl;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.model.base.metadataaccess.DefaultIDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.model.notification.orderjeopardy.OrderJeopardyDefinitionModelFactoryImpl;
import oracle.communications.ordermanagement.model.order.IDEntity;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.model.partitioning.PartitioningRealm;
import oracle.communications.ordermanagement.model.partitioning.PartitioningRealmMetaData;
import oracle.communications.ordermanagement.orchestration.execution.ControlDataMnemonic;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerFulfillmentStateProvider;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationModelFactory;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationPlanGeneratorException;
import oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyDefinitionModelFactory;
import oracle.communications.ordermanagement.util.xml.XMLHelper;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

/**
 * Metadata lookups backed by caches that are filled from the database or on first successful
 * lookup; only successful results are kept.
 */
public class BaseMetaData implements MetaData {

    private CompositeCartridgeProvider compositeCartridgeProvider;

    // Mnemonic Cache - Key=PathId, Value = MnemonicPathHolder object
    private final Map<Long, MnemonicPathHolder> mnemonicPaths = new HashMap<Long, MnemonicPathHolder>();

    // Mnemonic Cache - Key:Value::MnemonicPath:CartridgeId, Value = MnemonicPathHolder
    private final Map<MultiKey, MnemonicPathHolder> mnemonicPathsBycartridgIdPath =
        new HashMap<MultiKey, MnemonicPathHolder>();

    // OrderItemNodeIds - Key: OrderTypeNSource Value: (Key: Control Data Mnemonic Value: NodeId)
    private final Map<OrderTypeNSource, Map<ControlDataMnemonic, Long>> orderItemNodeIds =
        new HashMap<OrderTypeNSource, Map<ControlDataMnemonic, Long>>();


    private CommercialEntityModelFactory entityModelFactory;

    private static final String CONTROL_DATA_ORDER_ITEM;

    private static final Log LOG;


    /**
     * Returns the id (database id) of the mnemonic path for the given cartridge or one of the
     * cartridges it references, or -1 when the path can not be found.
     */
    @Override
    public long getMnemonicPathId(String mnemonicPath, long cartridgeID) {
        // An example mnemonic path would be:    "[OrderItem]/BilledSupplementalAsset";
        // Examine the cache to see if we have the node information ...
        MultiKey key = new MultiKey(mnemonicPath, new Long(cartridgeID));
        MnemonicPathHolder pathHolder = mnemonicPathsBycartridgIdPath.get(key);
        if (pathHolder != null) {
            return pathHolder.getPathId();
        }

        // On a miss for the exact cartridge, referenced cartridges are searched in the order the
        // provider returns them, and the first one holding the path wins. Misses are never cached,
        // so an unknown path walks the references again on every call.
        for (Long cartridgeId : compositeCartridgeProvider.getReferencedCartridges(cartridgeID)) {
            key = new MultiKey(mnemonicPath, new Long(cartridgeId));
            pathHolder = mnemonicPathsBycartridgIdPath.get(key);
            if (pathHolder != null) {
                // Before returning the found value, we will go ahead and ensure that there's a cache index which maps to it!
                mnemonicPathsBycartridgIdPath.put(new MultiKey(mnemonicPath, new Long(cartridgeID)), pathHolder);
                return pathHolder.getPathId();
            }
        }

        return -1L;
    }

    /**
     * Load mnemonic paths cache for valid cartridges
     *
     */
    private void loadMnemonicPaths() {
        // Only paths with compile = 'N' that belong to a cartridge with status VALID are loaded;
        // rows of other cartridges are never found by getMnemonicPathId.
        String sql = "select a.path_id, a.mnemonic_path,a.cartridge_id from om_mnemonic_path a,om_cartridge b where a.compile = 'N' and a.cartridge_id =b.cartridge_id and b.status='VALID'";
        DataProxy dataProxy = null;
        try {
            dataProxy = new DataProxy();
            dataProxy.setSQLString(sql);
            ResultSet rs = dataProxy.execute();

            while (rs.next()) {
                long pathId = rs.getLong("PATH_ID");
                String mnemonicPath = rs.getString("MNEMONIC_PATH");
                long cartridgeId = rs.getLong("CARTRIDGE_ID");

                MnemonicPathHolder mnemonicPathHolder =
                    new MnemonicPathHolder(mnemonicPath, pathId, cartridgeId);
                // The same holder instance is stored in both caches, one keyed by path and
                // cartridge and one keyed by path id.
                mnemonicPathsBycartridgIdPath.put(new MultiKey(mnemonicPath, new Long(cartridgeId)),
                                                  mnemonicPathHolder);
                mnemonicPaths.put(pathId, mnemonicPathHolder);
            }

        } catch (Exception ex) {
            // Errors are logged and swallowed, so rows read before a failure stay in the caches
            // and the load is left partial.
            LOG.error("Error loading mnemonic paths", ex);
        } finally {
            try {
                dataProxy.close();
            } catch (ProxyException ex) {
                LOG.error("Error closing dataProxy", ex);
            }
        }
    }

    private OrderJeopardyDefinitionModelFactory orderJeopardyDefinitionModelFactory = null;

    @Override
    public OrderJeopardyDefinitionModelFactory getOrderJeopardyDefinitionModelFactory() {
        // The factory instance is looked up on the first call and reused afterwards.
        if (this.orderJeopardyDefinitionModelFactory == null) {
            OrderJeopardyDefinitionModelFactory ojProvider =
                OrderJeopardyDefinitionModelFactoryImpl.instance();
            this.orderJeopardyDefinitionModelFactory = ojProvider;
        }
        return this.orderJeopardyDefinitionModelFactory;
    }

    /**
     * Returns the id (database id) of the order node based upon the provided user specified ControlDataMnemonic.
     *
     * Returns INVALID_ORDER_NODE_ID when the Order Item Node can not be found
     */
    @Override
    public long getOrderItemNodeId(OrderTypeNSource orderTypeNSource, ControlDataMnemonic mnemonic) {
        // containsKey is checked before get because the cached value is unboxed; only lookups that
        // found a node are ever stored, so a stored value is never null.
        Map<ControlDataMnemonic, Long> orderTypeMnemonics = orderItemNodeIds.get(orderTypeNSource);
        if (orderTypeMnemonics != null && orderTypeMnemonics.containsKey(mnemonic)) {
            return orderTypeMnemonics.get(mnemonic).longValue();
        }

        try {
            OrderViewTemplate orderViewTemplate =
                getOrderViewTemplate(orderTypeNSource.getViewTemplate(),
                                     orderTypeNSource.getOrderType(),
                                     orderTypeNSource.getOrderSource());
            ViewNode rootViewNode = orderViewTemplate.getRootViewNode();
            String mnemonicPath = getMnemonicPath(orderTypeNSource, mnemonic);
            if (StringUtils.isEmpty(mnemonicPath)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Unable to find mnemonic path for mnemonic=[%s] for OrderType=[%s]",
                                            mnemonic, orderTypeNSource.getOrderType()));
                }
                return INVALID_ORDER_NODE_ID;
            }

            ViewNode viewNode =
                rootViewNode.findDescendant(MnemonicPath.buildFromString(mnemonicPath));
            if (viewNode != null) {
                long nodeId = viewNode.getNodeID();
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Found mnemonic=[%s (nodeId=[%s])] for OrderType=[%s]",
                                            mnemonic, nodeId, orderTypeNSource.getOrderType()));
                }
                // Let's add it to a map so we don't have to recompute it
                if (orderTypeMnemonics == null) {
                    // The per-order-type map is created only on the first hit for that
                    // OrderTypeNSource.
                    orderItemNodeIds.put(orderTypeNSource,
                                         new HashMap<ControlDataMnemonic, Long>());
                    orderTypeMnemonics = orderItemNodeIds.get(orderTypeNSource);
                }
                orderTypeMnemonics.put(mnemonic, nodeId);
                return nodeId;
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Unable to locate mnemonic=[%s] within [%s] - for OrderType=[%s]",
                                            mnemonicPath, CONTROL_DATA_ORDER_ITEM,
                                            orderTypeNSource.getOrderType()));
                }
            }

        } catch (Exception ex) {
            LOG.error(String.format("Error retrieving [%s] Node for OrderType=[%s]",
                                    mnemonic, orderTypeNSource.getOrderType()), ex);
        }

        // Failures are not cached: a missing path, a missing node or any exception (logged, not
        // rethrown) returns INVALID_ORDER_NODE_ID, and the whole lookup runs again on the next
        // call.
        return INVALID_ORDER_NODE_ID;
    }

    /**
     * Returns the string representation of the mnemonic.
     *
     * Method determines the dynamic string representation. Logic handles Complex DataTypes (in ORDER_ITEM)
     */
    private String getMnemonicPath(OrderTypeNSource orderTypeNSource, ControlDataMnemonic mnemonic)
        throws OrchestrationPlanGeneratorException {
        OrderViewTemplate orderViewTemplate =
            getOrderViewTemplate(orderTypeNSource.getViewTemplate(),
                                 orderTypeNSource.getOrderType(),
                                 orderTypeNSource.getOrderSource());

        // Find the Order Item relative to the root node
        ViewNode rootViewNode = orderViewTemplate.getRootViewNode();
        ViewNode orderItemViewNode =
            rootViewNode.findDescendant(MnemonicPath.buildFromString(CONTROL_DATA_ORDER_ITEM));

        // Without an order item node no path can be built, and "" makes the caller return
        // INVALID_ORDER_NODE_ID.
        if (orderItemViewNode == null)
            return "";

        boolean isComplexDataType = orderItemViewNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE);
        String complexDataTypeNamespace = orderItemViewNode.getComplexTypeNamespace();
        String orderMnemonic = orderTypeNSource.getOrderType().getMnemonic();
        String cartridgeNamespace = orderTypeNSource.getOrderType().getCartridge().getMnemonic();
        String cartridgeVersion = orderTypeNSource.getOrderType().getCartridge().getVersion();

        EntityReferenceType orderType = EntityReferenceType.Factory.newInstance();
        orderType.setName(orderMnemonic);
        // The namespace is the fixed prefix, the cartridge mnemonic and its version joined by
        // colons; cartridge "X" version "1.0" gives
        // "urn:oracle:communications:ordermanagement:X:1.0". Only the two fulfillment-state
        // branches use this reference.
        orderType.setNamespace(String.format("%s:%s:%s",
                                             "urn:oracle:communications:ordermanagement",
                                             cartridgeNamespace,
                                             cartridgeVersion));

        switch (mnemonic) {
        case ORDER_ITEM_NAME: {
            // First we will get the location of the name
            Collection<EntityType> entities =
                OrchestrationModelFactory.getOrchestrationPlanModel().getEntities(OrderItemSpec.type);
            // The first OrderItemSpec whose namespace matches the order item's complex type
            // namespace, ignoring case, supplies the item name property; other entity types are
            // skipped.
            for (EntityType entity : entities) {
                if (!(entity instanceof OrderItemSpec) ||
                    !StringUtils.equalsIgnoreCase(complexDataTypeNamespace,
                                                  entity.getNamespace())) {
                    continue;
                }
                LocalOrderItemPropertyRef itemNameProperty =
                    ((OrderItemSpec)entity).getItemNameProperty();
                return constructMnemonicPath(isComplexDataType,
                                             complexDataTypeNamespace,
                                             orderItemViewNode.getComplexTypeName(),
                                             XMLHelper.getText(itemNameProperty.getDomNode()));
            }

            // No matching spec leaves the switch and returns "".
            break;
        }
        case ORDER_FULFILLMENT_STATE: {
            return AppServerFulfillmentStateProvider.getInstance().getOrderFulfillmentStateLocation(orderType);
        }
        case ORDER_ITEM_FULFILLMENT_STATE:
            // A fixed mnemonic takes precedence; the fulfillment-state provider is asked only when
            // there is none.
            if (mnemonic.hasFixedMnemonic()) {
                return constructMnemonicPath(isComplexDataType,
                                             complexDataTypeNamespace,
                                             orderItemViewNode.getComplexTypeName(),
                                             mnemonic.getMnemonic());
            }
            return AppServerFulfillmentStateProvider.getInstance().getOrderItemFulfillmentStateLocation(orderType);
        default:
            // Mnemonics without a fixed string and without a case of their own cannot be resolved,
            // and "" is returned after the error is logged.
            if (mnemonic.hasFixedMnemonic()) {
                return constructMnemonicPath(isComplexDataType,
                                             complexDataTypeNamespace,
                                             orderItemViewNode.getComplexTypeName(),
                                             mnemonic.getMnemonic());
            }
            LOG.error(String.format("Unable to determine the string representation for ControlDataMnemonic [%s]",
                                    mnemonic));
            break;
        }


        return "";
    }


    private String constructMnemonicPath(boolean isComplexDataType, String complextTypeNamespace,
                                         String complexTypeName, String mnemonic) {
        // With namespace "ns", type "T" and mnemonic "name" the complex form is
        // CONTROL_DATA_ORDER_ITEM followed by [@type="{ns}T"]/name; the simple form is
        // CONTROL_DATA_ORDER_ITEM followed by /name.
        if (isComplexDataType) {
            return String.format("%s[@type=\"{%s}%s\"]/%s",
                                 CONTROL_DATA_ORDER_ITEM,
                                 complextTypeNamespace,
                                 complexTypeName,
                                 mnemonic);
        }
        return String.format("%s/%s", CONTROL_DATA_ORDER_ITEM, mnemonic);

    }

    @Override
    public <T extends IDEntity> IDEntityMetaDataAccessor<T> getMetaDataAccessorForID(long entityID,
                                                                                     Class<T> entityClazz) {
        // A new accessor is created on every call and reads its metadata back through this object.
        return new DefaultIDEntityMetaDataAccessor<>(entityID, entityClazz, this);
    }

    @Override
    public long getEntityDomainId(String orderTypeMnemonic) {
        // Both a null mnemonic and a failed lookup give 0, which getDeployedEntityCartridgeIds
        // reads as "not an entity order type".
        if (orderTypeMnemonic == null) {
            return 0;
        }

        try {
            // The factory is built on first use and kept for later calls.
            initCommercialEntityModelFactory();
            return entityModelFactory.getEntityTypeId(orderTypeMnemonic);
        } catch (Exception e) {
            LOG.error("getEntityDomainId failed", e);
        }
        return 0;
    }


    private void initCommercialEntityModelFactory() {
        if (entityModelFactory == null) {
            entityModelFactory =
                    CommercialEntityModelFactoryImpl.newInstance(AppServerEntityModelProviderImpl.getInstance());
        }
    }


    @Override
    public Set<Long> getDeployedEntityCartridgeIds() {
        // A LinkedHashSet keeps the order of getOrderTypes and collapses cartridges that hold
        // several entity order types into one id.
        Set<Long> cartridgeIds = new LinkedHashSet<Long>();

        for (OrderType orderType : getOrderTypes()) {
            // Only a domain id above 0 marks an order type as an entity type; 0 covers both "none"
            // and "lookup failed".
            if (getEntityDomainId(orderType.getMnemonic()) > 0) {
                cartridgeIds.add(orderType.getCartridgeID());
            }
        }

        return cartridgeIds;
    }

    @Override
    public List<PartitioningRealm> getPartitioningRealms() {
        return PartitioningRealmMetaData.getInstance().getRealms();
    }


    /**
     * Holds one row of om_mnemonic_path; the same instance serves both mnemonic caches.
     */
    class MnemonicPathHolder {
        String mnemonicPath;
        long pathId;
        long cartridgeId;

        public MnemonicPathHolder(String mnemonicPath, long pathId, long cartridgeId) {
            super();
            this.mnemonicPath = mnemonicPath;
            this.pathId = pathId;
            this.cartridgeId = cartridgeId;
        }

        public long getPathId() {
            return pathId;
        }

        public long getCartridgeId() {
            return cartridgeId;
        }

        public String getMnemonicPath() {
            return mnemonicPath;
        }

    }

    /*
     * keyed by eventDefId -> OrderTypeNSource
     */
    private Map<Long, OrderTypeNSource> eventDefsToOrderTypes = new HashMap<Long, OrderTypeNSource>();

    private void loadEventDefs() {
        // Event definitions of cartridges that are not VALID are left out, so
        // getOrderTypeNSourceForEventDef returns null for them.
        String sql = "select e.* from om_event_def e, om_cartridge c where e.cartridge_id = c.cartridge_id and c.status = 'VALID'";
        DataProxy dataProxy = null;
        try {
            dataProxy = new DataProxy();
            dataProxy.setSQLString(sql);
            ResultSet rs = dataProxy.execute();

            while (rs.next()) {
                long eventDefId = rs.getLong("EVENT_DEF_ID");
                long orderTypeId = rs.getLong("ORDER_TYPE_ID");
                long orderSourceId = rs.getLong("ORDER_SOURCE_ID");
                // A repeated event definition id replaces the earlier entry.
                eventDefsToOrderTypes.put(eventDefId,
                                          getOrderTypeNSource(orderTypeId, orderSourceId));
            }

        } catch (Exception ex) {
            LOG.error("Error loading event definitions", ex);
        } finally {
            // Unlike loadMnemonicPaths, close errors here are not logged.
            AbstractProxy.closeQuietly(dataProxy);
        }
    }

    @Override
    public OrderTypeNSource getOrderTypeNSourceForEventDef(long eventDefId) {
        // An unknown id gives null.
        return eventDefsToOrderTypes.get(eventDefId);
    }

    interface DatabaseResource {

        void close();
    }
}
