/*
 * Creates and caches request handlers and keeps one order id generator per partitioning realm, as
 * a single-server base whose concrete class comes from HandlerFactoryRegistry on first use.
 * getHandler(Request) first enlists any order id in the current BusinessRequestBalancer
 * transaction. It then loads a handler by class name, cached per thread unless a system property
 * turns that off. Generators live in a shared static map: startup resets them, a refresh listener
 * adds missing ones, and getNextOrderId only uses generators that already exist. The user
 * preference cache and the generator map are static, so whatever subclass is registered shares
 * them.
 */
package com.brivanex.oms.security;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.Handler;
import com.brivanex.oms.handler.cluster.ClusterMemberSlotRange;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.request.WorklistRequest;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.RealmType;
import com.tangosol.net.CacheFactory;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.ordermanagement.cluster.message.MessageRequestHandler;
import oracle.communications.ordermanagement.cluster.message.impl.LocalMessageRequestHandlerImpl;
import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.model.partitioning.PartitioningRealm;
import oracle.communications.ordermanagement.model.partitioning.PartitioningRealmMetaData;
import oracle.communications.ordermanagement.model.userinfo.cache.ClusterUserPerferenceCache;
import oracle.communications.ordermanagement.model.userinfo.cache.UserPerferenceCache;
import oracle.communications.ordermanagement.order.OrderIdGenerator;
import oracle.communications.ordermanagement.order.OrderIdGeneratorKey;
import oracle.communications.ordermanagement.util.ThreadLocalMap;
import oracle.communications.ordermanagement.util.txtfmt.TextTableSupport;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Transformer;
import org.apache.commons.collections4.map.LazyMap;
import org.apache.commons.lang3.Range;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HandlerFactory {

    /**
     * Initialized on the first instance() call, so HandlerFactoryRegistry.registerHandlerFactory
     * must have run before then, with a class that has a no-argument constructor newInstance can
     * call. If creation fails, this static initializer fails, and per the language later
     * instance() calls get NoClassDefFoundError instead of a retry.
     */
    private static final class HandlerFactoryHolder {

        public static final HandlerFactory factory;

        static {
            Class<?> handlerFactoryClass = HandlerFactoryRegistry.getHandlerFactory();

            try {
                factory = (HandlerFactory) handlerFactoryClass.newInstance();
            }
            catch (Exception x) {
                throw new RuntimeException("Unable to create handler factory using class[" + handlerFactoryClass.getName() + "]", x);
            }

        }
    }

    private static final Log LOG = LogFactory.getLog(HandlerFactory.class);
    /**
     * Always null, so getLocalHighActivityOrders returns null in this class.
     */
    private static final Long[] LOCAL_HIGH_ACTIVITY_ORDERS = null;

    /**
     * ADD_NEW lets tryGetOrderIdGenerator create a missing generator and load an unloaded one.
     * RELOAD reloads a generator that existed before the call. An empty set only looks up.
     */
    private enum GetOrderIdGenOptions {
        ADD_NEW,
        RELOAD
    }

    /**
     * Static and shared by every instance; set by startupUserPerferenceCache, released on each
     * handler refresh without being cleared, and set to null on shutdown.
     */
    private static UserPerferenceCache userPerferenceCache; 

    /**
     * One generator per partitioning realm id. Plain reads go straight to the concurrent map,
     * while creation and first loading synchronize on the map itself, so two threads cannot both
     * create a generator for the same realm.
     */
    protected static final Map<Long,OrderIdGenerator> orderIdGenerators = new ConcurrentHashMap<Long,OrderIdGenerator>();

    /**
     * Treats the request type as a fully qualified class name, loads it with the calling thread's
     * context class loader and builds a new instance through its no-argument constructor. Any
     * failure is logged and rethrown unchecked, and getHandler turns that into null.
     */
    private static Transformer<String, ? extends Handler> handlerTransformer =
        new Transformer<String, Handler>() {
            @Override
            public Handler transform(String handlerClassName) {
                try {
                    Class<?> handlerClass = Thread.currentThread().getContextClassLoader().loadClass(handlerClassName);
                    return (Handler) handlerClass.newInstance();
                } catch (Exception x) {
                    LOG.error(x.getLocalizedMessage(), x);
                    throw new RuntimeException(x.getLocalizedMessage(), x);
                }
            }
        };
    /**
     *  Handler instances cached per thread, keyed on the request name.
     */
    
    private static Map<String, Handler> requestHandlers = 
        LazyMap.lazyMap(new ThreadLocalMap(), handlerTransformer);
    
    /**
     * True keeps one handler instance per request type per thread; false builds a new handler on
     * every getHandler call.
     */
    private static boolean THREAD_LOCAL_HANDLER;
        
    static
    {
        // Listeners are registered only when a refresh registry exists; without one, cached
        // handlers and generators are never refreshed through these listeners.
        RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
        
        if (refreshListenerRegistry != null)
        {
            // On each refresh, handlers held by the old map are no longer reached through
            // requestHandlers, and the user preference cache is released but the field keeps the
            // same object.
            refreshListenerRegistry.addListener(new RefreshListener() {
                
                @Override
                public void refresh()
                {
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug("Clearing threadlocal handlers");
                    }

                    // replace the map instead of clearing it
                    requestHandlers = LazyMap.lazyMap(new ThreadLocalMap(), handlerTransformer);
                    
                    if (userPerferenceCache != null)
                    {
                        userPerferenceCache.release();
                    }
                }
            });
            
            // Does not fire at registration. On later refreshes it reloads the realm configuration
            // and then adds generators for new realms, but only once realm metadata has been
            // started, because refreshOrderIdGenerators reads the realm list.
            refreshListenerRegistry.addListenerWithoutImmediatelyRefresh(new RefreshListener()
            {               
                @Override
                public void refresh()
                {
                    PartitioningRealmMetaData realmMetaData = PartitioningRealmMetaData.getInstance();
                    if(realmMetaData.isStarted())
                    {
                        realmMetaData.loadConfiguration();
                        HandlerFactory.instance().refreshOrderIdGenerators();
                    }
                    else
                    {
                        if (HandlerFactory.LOG.isDebugEnabled())
                        {
                            HandlerFactory.LOG.debug("Partitioning realm metadata has not been loaded. Skipping order Id generator refresh.");
                        }
                    }
                }
            });
        }
        
        // default to threadlocal handler cache - setting argument to false will remove threadlocal handler caching
        THREAD_LOCAL_HANDLER = true;
        try
        {
            // The property name always uses HandlerFactory, even when a subclass is registered.
            // Any value other than "true" (case ignored) gives false, so "yes" or "1" turns
            // caching off; a missing property reads as "true".
            THREAD_LOCAL_HANDLER = Boolean.parseBoolean(System.getProperty(HandlerFactory.class.getName() + ".ThreadLocalHandler", "true"));
            LOG.info(HandlerFactory.class.getName() + ".ThreadLocalHandler set to " + THREAD_LOCAL_HANDLER);

            if (!THREAD_LOCAL_HANDLER)
            {
                LOG.info("Handlers will not be cached as thread local values");
            }
        }
        catch (Exception x)
        {
            // Reached when reading the property throws, for example a SecurityException from
            // getProperty; caching then stays on.
            LOG.warn("Unable to get ThreadLocalHandler parameter - defaulting to true" , x);
            THREAD_LOCAL_HANDLER = true;
        }
    }
           
    protected HandlerFactory() {
        super();
    }

    /**
     * Returns null instead of throwing when the handler class cannot be loaded or created, so
     * every caller must check for null.
     */
    protected Handler getHandler(String requestType) {
   
        try {
            if (THREAD_LOCAL_HANDLER)
            {
                return requestHandlers.get(requestType);
            }
            else
            {
                return handlerTransformer.transform(requestType);
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            
            // if handler get failed clear out the current thread's map
            requestHandlers.clear();
            
            return null;
        }
    }
    
    /**
     * Creates the registered factory on first call, then loads generators for every realm in the
     * metadata; getNextOrderId depends on this having run.
     */
    public static void startup(String applicationScopeIdentifier)
    {
        instance().startupFactory(applicationScopeIdentifier);
    }
    
    public static void shutdown()
    {
        instance().shutdownFactory();
    }
    
    /**
     * Releases and drops the user preference cache before shutting down CacheFactory's cache
     * services.
     */
    protected void shutdownFactory()
    {
        shutdownUserPerferenceCache();
        CacheFactory.shutdown();
    }
    
    /**
     * The preference cache is created first, then every realm's generator is created or reloaded.
     */
    protected void startupFactory(String applicationScopeIdentifier)
    {
        startupUserPerferenceCache(applicationScopeIdentifier);
        resetOrderIdGenerators();
    }

    protected static HandlerFactory instance()
    {
        return HandlerFactoryHolder.factory;        
    }
    
    /**
     * Returns the ORDER_ID parameter as a Long. It returns null when the parameter is absent or
     * cannot be parsed, or when the request is a WorklistRequest, so such requests never enlist an
     * order.
     */
    public Long  getOrderId(Request request)
    {
        if (request.hasParameter("ORDER_ID") && !(request instanceof WorklistRequest))
        {
            try
            {
                return new Long(request.getParameterAsLong("ORDER_ID"));
            }
            catch (BadParameterException e)
            {
                return null;
            }
        }
       
        return null;
    }
    
    /**
     * Enlists the request's order in the current BusinessRequestBalancer transaction before the
     * handler lookup; the returned handler may still be null.
     */
    public Handler getHandler(Request request) throws OMSException {
        Long orderId = getOrderId(request);
        if (orderId != null) {
            BusinessRequestBalancer.instance().addOrderToTransaction(orderId);
        }
        return getHandlerUnprotected(request);
    }

    /**
     * Skips order enlistment; returns null when the request has no name, otherwise the handler for
     * that name.
     */
    protected Handler getHandlerUnprotected(Request request)
    {
        String name;
        try
        {
            name = request.getRequestName();
        }
        catch (BadParameterException ex)
        {
            LOG.warn("Could not find handler for request without a request name " + ex.getMessage(), ex);
            return null;
        }

        return getHandler(name);
    }
    
    /**
     * Single-server behaviour: in this class every order counts as local, isCluster is false and
     * isPrimaryServer is true; a subclass chosen through the registry can answer otherwise.
     */
    public boolean isOrderLocal(long orderId)
    {
        return true;
    }
    
    /**
     * Adds each order in orderRequireOwnership to the current transaction, doing nothing for a
     * null or empty list. Then returns a new local handler; orderId itself is not used here.
     */
    public MessageRequestHandler getMessageRequestHandler(long orderId,
            List<Long> orderRequireOwnership) throws OMSException
    {
        // add any orders that need ownership to the current transaction
        if(CollectionUtils.isNotEmpty(orderRequireOwnership))
        {
            for (Long id : orderRequireOwnership)
            {
                BusinessRequestBalancer.instance().addOrderToTransaction(id);
            }
        }
        return new LocalMessageRequestHandlerImpl();    
    }
    
    public void refreshMetadata()
    {
        MetaDataManager.refresh();
    }

    public boolean isCluster()
    {
        return false;
    }
    
    public UserPerferenceCache getUserPerferenceCache()
    {
    	return userPerferenceCache;
    }
    
    /**
     * Replaces any existing cache without releasing it; the name comes from startup's
     * applicationScopeIdentifier.
     */
    protected void startupUserPerferenceCache(String clusterName)
    {
    	userPerferenceCache = new ClusterUserPerferenceCache(clusterName);
    }

    protected void shutdownUserPerferenceCache()
    {
        releaseUserPerferenceCache();
        
        userPerferenceCache = null;
    }
    protected void releaseUserPerferenceCache()
    {
    	if (userPerferenceCache != null)
    	{
    		userPerferenceCache.release();
    	}    	
    }

    public boolean isPrimaryServer()
    {
        return true;
    }

    /**
     * ADD_NEW only: creates generators for realms that have none and loads existing unloaded ones,
     * but leaves loaded generators untouched.
     */
    protected void refreshOrderIdGenerators()
    {
        LOG.info("Refreshing order Id generators");
        for (PartitioningRealm partitioningRealm : MetaDataManager.getMetaData().getPartitioningRealms())
        {
            tryGetOrderIdGenerator(partitioningRealm.getRealmId(), EnumSet.of(GetOrderIdGenOptions.ADD_NEW));
        }

        LOG.info("Finished refreshing order Id generators");
        logOrderIdGeneratorStatus();
    }
    
    /**
     * ADD_NEW plus RELOAD for every known realm: a new generator is loaded once when created, and
     * an existing one is reloaded unless its entity realm defers loading.
     */
    protected void resetOrderIdGenerators()
    {
        for (PartitioningRealm partitioningRealm : MetaDataManager.getMetaData().getPartitioningRealms())
        {
            tryGetOrderIdGenerator(partitioningRealm.getRealmId(), EnumSet.of(GetOrderIdGenOptions.ADD_NEW, GetOrderIdGenOptions.RELOAD));
        }
        
        logOrderIdGeneratorStatus();
    }
    
    /**
     * Folds the per-key maxima into realm, then db instance, then highest id, and resets each
     * realm with its own map. Example: (realm 5, db 1) -> 100 and (realm 5, db 2) -> 250 give {5:
     * {1: 100, 2: 250}} and one reset of realm 5. Realms absent from the input are not touched.
     */
    protected void resetOrderIdGenerators(Map<OrderIdGeneratorKey, Long> maxUsedOrderIds)
    {
        // realm id -> map of db instance to max used order id
        Map<Long, Map<Integer, Long>> newMaxOrderIdsByRealmId = new HashMap<Long, Map<Integer, Long>>();
        
        for (OrderIdGeneratorKey generatorKey : maxUsedOrderIds.keySet())
        {
            Map<Integer, Long> newMaxUsedOrderIdsByInstance = newMaxOrderIdsByRealmId.get(generatorKey.getPartitioningRealmId());
            if (newMaxUsedOrderIdsByInstance == null)
            {
                newMaxUsedOrderIdsByInstance = new HashMap<Integer, Long>();
                newMaxOrderIdsByRealmId.put(generatorKey.getPartitioningRealmId(), newMaxUsedOrderIdsByInstance);
            }
            
            Long existingMaxOrderId = newMaxUsedOrderIdsByInstance.get(generatorKey.getDbInstance());
            // If two keys share a realm and db instance, the larger id is kept.
            if (existingMaxOrderId == null)
            {
                newMaxUsedOrderIdsByInstance.put(generatorKey.getDbInstance(), maxUsedOrderIds.get(generatorKey));
            }
            else
            {
                newMaxUsedOrderIdsByInstance.put(generatorKey.getDbInstance(), Math.max(existingMaxOrderId, maxUsedOrderIds.get(generatorKey)));
            }
        }
        
        for (Long realmId : newMaxOrderIdsByRealmId.keySet())
        {
            tryGetOrderIdGenerator(realmId, 
                                   EnumSet.of(GetOrderIdGenOptions.ADD_NEW, GetOrderIdGenOptions.RELOAD),
                                   newMaxOrderIdsByRealmId.get(realmId));
        }
        
        logOrderIdGeneratorStatus();
    }
    
    protected void resetOrderIdGenerator(long partitioningRealmId)
    {
        tryGetOrderIdGenerator(partitioningRealmId, EnumSet.of(GetOrderIdGenOptions.ADD_NEW, GetOrderIdGenOptions.RELOAD));
    }
    
    /**
     * Logs one table row per generator, ordered by realm id. Mnemonic, type and enabled state come
     * from the realm metadata and read "Not found" when the realm is unknown there.
     */
    private void logOrderIdGeneratorStatus()
    {
        TextTableSupport.Column[] columns = new TextTableSupport.Column[] { new TextTableSupport.Column("Loaded", 6, 6),
                                          new TextTableSupport.Column("Realm Id", 8, 8),
                                          new TextTableSupport.Column("Id Block", 10, 40),
                                          new TextTableSupport.Column("Latest Id", 10, 20),
                                          new TextTableSupport.Column("DB #", 8, 8),
                                          new TextTableSupport.Column("Realm Mnemonic", 15, 20),
                                          new TextTableSupport.Column("Type", 6, 6),
                                          new TextTableSupport.Column("Enabled", 7, 7)
        };

        TextTableSupport logTable = new TextTableSupport("Order Id Generator Summary", false, columns);
        TreeSet<OrderIdGenerator> sortedGeneratorSet = new TreeSet<OrderIdGenerator>(new Comparator<OrderIdGenerator>() {
            @Override
            public int compare(OrderIdGenerator lhs, OrderIdGenerator rhs)
            {
                return (int) (lhs.getPartitioningRealmId() - rhs.getPartitioningRealmId());
            }
        });
        sortedGeneratorSet.addAll(orderIdGenerators.values());

        for (OrderIdGenerator generator : sortedGeneratorSet)
        {
            TextTableSupport.Row row = logTable.newRow();
            row.append(generator.isLoaded());                    
            row.append(String.valueOf(generator.getPartitioningRealmId()));
            StringBuilder rangeString = new StringBuilder();
            Range<Long> idBlock = generator.getOrderIdBlockRange();
            rangeString.append(idBlock.getMinimum()).append(" - ").append(idBlock.getMaximum());
            row.append(rangeString.toString());
            row.append(generator.getLatestOrderId());
            row.append(generator.getDBInstance());
            PartitioningRealm realm = PartitioningRealmMetaData.getInstance().getRealm(generator.getPartitioningRealmId());
            row.append((realm != null) ? realm.getMnemonic() : "Not found");
            row.append((realm != null) ? realm.getRealmType().toString() : "Not found");
            row.append((realm != null) ? (Object) Boolean.valueOf(realm.isEnabled()) : "Not found");
        }
        
        LOG.info(logTable.getText());
    }
    
    /**
     * Same as the three-argument form with no max used ids.
     */
    protected OrderIdGenerator tryGetOrderIdGenerator(long partitioningRealmId, EnumSet<GetOrderIdGenOptions> options)
    {
        return tryGetOrderIdGenerator(partitioningRealmId, options, null);
    }
    
    /**
     * Returns null for NO_REALM_ID, and returns an existing generator at once when options is null
     * or empty. Otherwise, under the map lock, it re-reads the map. With ADD_NEW it creates and
     * stores a missing generator, loading it unless deferred, and loads an existing unloaded one.
     * Outside the lock, RELOAD reloads a generator that existed before the call, passing
     * maxUsedOrderIds. With empty options and no generator the result is null.
     */
    protected OrderIdGenerator tryGetOrderIdGenerator(long partitioningRealmId, EnumSet<GetOrderIdGenOptions> options, Map<Integer, Long> maxUsedOrderIds)
    {
        boolean isNew = false;
        
        if (partitioningRealmId == PartitioningRealm.NO_REALM_ID)
        {
            return null;
        }

        OrderIdGenerator generator = orderIdGenerators.get(partitioningRealmId);
        
        if (generator != null && (options == null || options.isEmpty()))
        {
            return generator;
        }
        
        boolean deferReload = false;

        RealmType.Enum realmType = PartitioningRealmMetaData.getInstance().getRealmType(partitioningRealmId);
        // Entity realms postpone loading while no entity cartridges are deployed; the generator is
        // still created and stored, just unloaded.
        if (RealmType.ENTITY == realmType)
        {
            deferReload = MetaDataManager.getMetaData().getDeployedEntityCartridgeIds().isEmpty();
        }

        synchronized (orderIdGenerators)
        {
            // check for the generator again now that the lock is held
            if (generator == null)
            {
                generator = orderIdGenerators.get(partitioningRealmId);   
            }

            if (generator == null && options.contains(GetOrderIdGenOptions.ADD_NEW))
            {
                if (LOG.isDebugEnabled())
                {
                    LOG.debug("Order Id generator not found for partition realm id " + partitioningRealmId);
                }

                generator = new OrderIdGenerator(partitioningRealmId, realmType);
                // set to true regardless of deferReload to avoid
                // dual reset/refresh when deferReload is false
                isNew = true;

                if (!deferReload)
                {
                    generator.tryReload(true);
                }

                orderIdGenerators.put(partitioningRealmId, generator);
            }

            // A generator that existed but never loaded, such as one created while loading was
            // deferred, is loaded here under ADD_NEW.
            if (generator != null && !isNew && !generator.isLoaded() && !deferReload && options.contains(GetOrderIdGenOptions.ADD_NEW))
            {
                generator.tryReload(true);
            }
        }
        
        // Runs outside the lock and skips a generator created in this call, since it was already
        // loaded. An existing unloaded generator asked for both options is loaded in the locked
        // block and then reloaded here.
        if (generator != null && !isNew && options.contains(GetOrderIdGenOptions.RELOAD) && !deferReload)
        {
            generator.tryReload(maxUsedOrderIds, true);
        }
        
        return generator;
    }

    /**
     * Turns a null from tryGetOrderIdGenerator into an OMSException naming the realm id.
     */
    protected OrderIdGenerator getOrderIdGenerator(Long partitioningRealmId, EnumSet<GetOrderIdGenOptions> options) throws OMSException
    {
        OrderIdGenerator orderIdGenerator = tryGetOrderIdGenerator(partitioningRealmId, options);
        if (orderIdGenerator == null)
        {
            throw new OMSException("Order Id generator not found with partitioning realm id [" + partitioningRealmId + "]");
        }

        return orderIdGenerator;
    }
    
    /**
     * Empty options never create a generator, so a realm that startup or refresh has not set up
     * throws OMSException here.
     */
    public long getNextOrderId(long partitioningRealmId) throws OMSException
    {
        return getOrderIdGenerator(partitioningRealmId, EnumSet.noneOf(GetOrderIdGenOptions.class)).getNextOrderId();
    }
    
    /**
     * Snapshot of each generator's latest id, keyed by realm and db instance; its type matches the
     * input of resetOrderIdGenerators(Map).
     */
    public Map<OrderIdGeneratorKey, Long> getMaxOrderIds()
    {
        Map<OrderIdGeneratorKey, Long> result = new HashMap<OrderIdGeneratorKey, Long>();
        for (Map.Entry<Long, OrderIdGenerator> entry : orderIdGenerators.entrySet())
        {
            OrderIdGenerator generator = entry.getValue();
            result.put(new OrderIdGeneratorKey(entry.getKey(), generator.getDBInstance()), generator.getLatestOrderId());
        }
        
        return result;
    }

    /**
     * A null realmType selects every generator.
     */
    public Map<Long, Range<Long>> getOrderIdBlockRanges(RealmType.Enum realmType)
    {
        Map<Long, Range<Long>> ret = new HashMap<Long, Range<Long>>();

        for (OrderIdGenerator orderIdGenerator : orderIdGenerators.values())
        {
            if (realmType == null || realmType.equals(orderIdGenerator.getRealmType()))
            {
                ret.put(orderIdGenerator.getPartitioningRealmId(), orderIdGenerator.getOrderIdBlockRange());
            }
        }

        return ret;
    }

    public Range<Long> getOrderIdBlockRange(Long partitioningRealmId) throws OMSException
    {
        OrderIdGenerator orderIdGenerator =
            getOrderIdGenerator(partitioningRealmId, EnumSet.noneOf(GetOrderIdGenOptions.class));
        return orderIdGenerator.getOrderIdBlockRange();
    }
    
    /**
     * Always the single-slot range in this class.
     */
    public ClusterMemberSlotRange getClusterMemberSlotRange()
    {
        return ClusterMemberSlotRange.SINGLE_SLOT;
    }
    
    public Long[] getLocalHighActivityOrders()
    {
        return LOCAL_HIGH_ACTIVITY_ORDERS;
    }
    
    public interface OrderAssignmentChangeListener
    {
        void orderAssignedmentChanged();
    }
    
    /**
     * Does nothing in this class, so registered listeners are never called here.
     */
    public void registerOrderAssignmentChangeListener(OrderAssignmentChangeListener listener) 
    {
        // do nothing here
    }
    
    /**
     * Creates or reloads the realm's generator first, so unlike getNextOrderId it also works for a
     * realm that had no generator yet.
     */
    public long getNextOrderIdAfterReset(long partitioningRealmId) throws OMSException
    {
        resetOrderIdGenerator(partitioningRealmId);
        return getOrderIdGenerator(partitioningRealmId, EnumSet.noneOf(GetOrderIdGenOptions.class)).getNextOrderId();
    }
}
