/*
 * Keeps orchestration plans, their order components and entities, and the completion dependencies
 * between entities in one JBoss TreeCache, held in a static field and built lazily by getCache.
 * Each order lives under a root node /orderId, and its plan node
 * /orderId/orchestrationPlan/NO_ID/NO_ID holds the plan context and the static plan. That node has
 * child groups for entities by key, components by node index, and per-waiter and per-blocker
 * dependency maps. cacheOrchestrationPlan creates the empty group nodes when a plan is first
 * stored. getOrchestrationPlan reassembles a full plan from these nodes through a
 * JBossCacheOrchestrationPlanBuilder, while removal and eviction helpers act on the order root
 * node.
 */
package oracle.communications.ordermanagement.orchestration.execution.cache.jboss.impl;

import com.brivanex.oms.util.xml.XPathHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlanContext;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntity;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependency;
import oracle.communications.ordermanagement.orchestration.execution.provider.FulfillmentStateProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.PlanEnrichmentProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.impl.AbstractOrchestrationCacheProvider;
import oracle.communications.ordermanagement.util.cache.AbstractEvictionGuardConfiguration;
import oracle.communications.ordermanagement.util.cache.EvictionGuardConfiguration;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.Node;
import org.jboss.cache.PropertyConfigurator;
import org.jboss.cache.TreeCache;
import org.jboss.cache.TreeNode;
import org.jboss.cache.lock.UpgradeException;
import org.w3c.dom.Element;

/**
 * Subclasses supply getConfigFileName and the two-argument createCache; the first getCache call
 * builds the shared cache from them, and it is reused by every instance until destroyCache clears
 * it.
 */
public abstract class AbstractJBossOrchestrationCacheProvider extends AbstractOrchestrationCacheProvider
{
	/**
	 * Singleton eviction-guard setting for the cache named ORCHESTRATION_CACHE. Its createFqn
	 * delegates to the outer createFqn, so the node it addresses for an order id is the same
	 * /orderId root this provider writes under.
	 */
	static final class OrchestrationEvictionGuardConfiguration extends AbstractEvictionGuardConfiguration {

		private OrchestrationEvictionGuardConfiguration(String cacheName) {
			super(cacheName);
		}
		
		public static EvictionGuardConfiguration getInstance() {
			return instance;
		}

		@Override
		public Fqn createFqn(Long orderId) {
			return AbstractJBossOrchestrationCacheProvider.createFqn(orderId);
		}

		/**
		 * Built once when the nested class is initialized; getInstance hands out this one object.
		 */
		private static EvictionGuardConfiguration instance = new OrchestrationEvictionGuardConfiguration(
				"ORCHESTRATION_CACHE"
		);
	}

	private static final Log log = LogFactory.getLog(AbstractJBossOrchestrationCacheProvider.class);
	
    public static final String SEPARATOR_FQN = "/";
    /**
     * An Fqn with no elements names the cache root; removeOrderFromCache reads it to find and drop
     * per-order children.
     */
    public static final Fqn ROOT_FQN = new Fqn();

    /**
     * Passed as the cache type when getCache calls the subclass createCache.
     */
    private static final String CACHE_DESCRIPTION = "orchestrationPlanCache";
    /**
     * Used both as a path element (/orderId/orchestrationPlan) and as the attribute key under
     * which the plan node stores the plan object.
     */
    private static final String CACHE_ORCHESTRATION_PLAN = "orchestrationPlan";
    private static final String CACHE_OP_ORDER_IN_WAITING = "orderInWaiting";
    private static final String CACHE_ORDER_ENTITY_BY_KEY = "orderEntityByKey";
    /**
     * Names both the child node put under an entity node and the key and value stored there when
     * getOrchestrationEntityByKey is asked for a write lock.
     */
    private static final String WRITE_LOCK = "writeLock";
    /**
     * Group node whose children are named by the Long node index, each holding one OrderComponent
     * under CACHE_COMPONENT.
     */
    private static final String CACHE_LOCAL_COMPONENT_BY_INDEX = "localOrderComponentByIndex";
    private static final String CACHE_OP_CONTEXT = "orchestrationPlanContext";
    /**
     * Attribute key under which every entity or component node stores its object, in both the
     * by-key and the by-index groups.
     */
    private static final String CACHE_COMPONENT = "orderComponent";
    /**
     * Per-waiter nodes under this group hold a BLOCKERS map, and per-blocker nodes under the next
     * group hold a WAITERS map, so each link is recorded from both ends.
     */
    private static final String CACHE_OP_COMPLETION_WAITER_DEPENDENCIES = "completionDependenciesByWaiter";
    private static final String CACHE_OP_COMPLETION_BLOCKER_DEPENDENCIES = "completionDependenciesByBlocker";

    /**
     * Attribute keys for sorted maps used as sets of entity keys, with each key mapped to itself.
     */
    private static final String BLOCKERS = "blockers";
    private static final String WAITERS = "waiters";    
    
	public static final int ORDER_START_FQN_POSITION = 1;

    /**
     * XPath expressions evaluated against the eviction policy element; createCache rewrites the
     * maxNodes and timeToLiveSeconds attributes of the '/_default_' region.
     */
    public static final String REGION_TIME_TO_LIVE_XPATH = "region[@name='/_default_']/attribute[@name='timeToLiveSeconds']";
    public static final String REGION_MAX_NODES_XPATH = "region[@name='/_default_']/attribute[@name='maxNodes']";
    public static final String REGION_WAKE_UP_INTERVAL_XPATH = "attribute[@name='wakeUpIntervalSeconds']";
    
    /**
     * 60 * 60 = 3600 seconds, one hour, in the unit of the timeToLiveSeconds attribute.
     */
    public static final int DEFAULT_CACHE_TIME_TO_LIVE = 60 * 60;
    public static final int DEFAULT_CACHE_SIZE = 1000;
    
    /**
     * Shared by all instances and subclasses. It is volatile so that the double-checked creation
     * in getCache publishes the started cache to other threads, and destroyCache resets it to
     * null.
     */
    private static volatile TreeCache orchestrationPlanCache = null;

    /**
     * Only stores the providers that are handed to each plan builder; no cache is created until
     * the first getCache call.
     */
    public AbstractJBossOrchestrationCacheProvider(
		FulfillmentStateProvider fulfillmentStateProvider,
		PlanEnrichmentProvider orchestrationPlanEnrichmentProvider
    )
    {
        this.fulfillmentStateProvider = fulfillmentStateProvider;
        this.orchestrationPlanEnrichmentProvider = orchestrationPlanEnrichmentProvider;
    }

    @Override
    public boolean isOrderCached(long orderID) throws OrchestrationExecutionException
    {
        // Checks for the node /orderId/orchestrationPlan, the parent of the plan node, rather than
        // reading the plan itself; a null node means nothing is cached for the order.
        Fqn orderOpFqn = new Fqn(AbstractJBossOrchestrationCacheProvider.createFqn(orderID), CACHE_ORCHESTRATION_PLAN);
        TreeCache cache = getCache();
        try {
            if (cache.get(orderOpFqn) == null)
                return false;
            else
                return true;
        }
        catch (CacheException e) {
            throw new OrchestrationExecutionException(String.format("Error reading orchestration cache for order=[%d]", orderID), e);
        }
    }

    @Override
    public boolean isPlanEnriched(long orderID) throws OrchestrationExecutionException
    {
        Fqn orderOpFqn = new Fqn(AbstractJBossOrchestrationCacheProvider.createFqn(orderID), CACHE_ORCHESTRATION_PLAN);
        TreeCache cache = getCache();
        try {
            if (cache.get(orderOpFqn) == null)
                return false;
            else {
            	// The stored plan is read and asked whether it is enriched only after the plan
            	// path is known to exist.
            	Fqn orchestrationPlanFqn = createOrchestrationPlanFqn(orderID);
            	OrchestrationPlan staticOrchPlan = (OrchestrationPlan) getValue(cache, orchestrationPlanFqn, CACHE_ORCHESTRATION_PLAN);
            	return staticOrchPlan.isEnriched();
            }
        }
        catch (CacheException e) {
            throw new OrchestrationExecutionException(String.format("Error reading orchestration cache for order=[%d]", orderID), e);
        }
    }

    @Override
    public void lockOrderInCache(long orderId) throws OrchestrationExecutionException {
    	// Delegates with lock mode 2.
    	lockOrderInCache(orderId, 2);
    }

    /**
     * Writes the NO_ID marker onto the order root node /orderId, creating the node if it is
     * absent. The put is a write on that node and goes through the cache's own locking for it; the
     * marker key and value carry no data themselves.
     */
    public void lockOrderInCache(long orderId, int lockMode) throws OrchestrationExecutionException
    {
        Fqn orderFqn = AbstractJBossOrchestrationCacheProvider.createFqn(orderId);        
        TreeCache cache = getCache();

        try {
        	cache.put(orderFqn, NO_ID, NO_ID);
        }
        catch(CacheException cex) {
            throw new OrchestrationExecutionException("Error locking order in cache.", cex);
        }
    }    
    
    /**
     * Uses double-checked lazy creation. The unsynchronized null check keeps the common path
     * lock-free, and the second check inside the class lock stops two threads from both building a
     * cache. Any failure, including the RuntimeException from createCache, is wrapped in
     * OrchestrationExecutionException.
     */
    public TreeCache getCache() throws OrchestrationExecutionException 
    {
        try
        {
            if(log.isTraceEnabled())
                log.trace("Orchestration Plan cache reference requested.");

            if (orchestrationPlanCache == null)
            {
                synchronized (AbstractJBossOrchestrationCacheProvider.class)
                {
                    if (orchestrationPlanCache == null)
                    {
                        log.debug("No reference available.");
                        // Because the result goes into the static field, the config file name of
                        // the first caller decides the configuration for all instances.
                        orchestrationPlanCache = createCache(CACHE_DESCRIPTION, getConfigFileName());
                    }
                }
            }
            return orchestrationPlanCache;
        }
        catch(Exception ex) {
            throw new OrchestrationExecutionException("Error getting orchestration plan cache.", ex);
        }
    }
    
    /**
     * Subclass hook that builds and starts the cache; getCache calls it once, with
     * CACHE_DESCRIPTION and getConfigFileName.
     */
    public abstract TreeCache createCache(String cacheType, String configFileName);

    /**
     * Builds a cache from the configuration file, then overrides maxNodes and timeToLiveSeconds of
     * the '/_default_' eviction region before starting it. For cacheSize 1000 and
     * cacheTimeToLiveSeconds 3600, the two attributes get the text "1000" and "3600". Any failure
     * is logged and rethrown as a RuntimeException, so no partly built cache is returned.
     */
    public static TreeCache createCache(String cacheType, String configFileName, int cacheSize, int cacheTimeToLiveSeconds)
    {
        TreeCache result = null;
        try {
            log.info("Creating " + cacheType + " cache: configFileName["+configFileName+"] - Running");
            result = new TreeCache();
            PropertyConfigurator pc = new PropertyConfigurator();
            pc.configure(result, configFileName);
            
            // The eviction element is edited and set back before createService and startService,
            // so the changed values are part of the configuration when the service is created and
            // started.
            Element evictionConfigElement = result.getEvictionPolicyConfig();
            
            XPathHelper.setTextContent(REGION_MAX_NODES_XPATH, evictionConfigElement, Integer.valueOf(cacheSize).toString());
            XPathHelper.setTextContent(REGION_TIME_TO_LIVE_XPATH, evictionConfigElement, Integer.valueOf(cacheTimeToLiveSeconds).toString());

            result.setEvictionPolicyConfig(evictionConfigElement);
            result.createService();
            result.startService();
            log.info("Creating " + cacheType + " cache - Completed [" + result.getStateString() + "]");
        }catch(Exception x) {
            String message = "Creating " + cacheType + " cache: configFileName["+configFileName+"] - Failed";
            log.error(message,x);
            throw new RuntimeException(message,x);
        }
        return result;
    }    

    /**
     * Stops and destroys the shared cache, then clears the field so that the next getCache builds
     * a new one.
     */
    public static void destroyCache()
    {
        destroyCache(orchestrationPlanCache);
        orchestrationPlanCache = null;
    }
    
    private static void destroyCache(TreeCache cache)
    {
        if(cache != null)
        {
        	// Uses the same class lock as the creation block in getCache.
        	synchronized (AbstractJBossOrchestrationCacheProvider.class) {
	            if(log.isInfoEnabled())
	                log.info("Stopping orchestrationPlanCache cache - Running");
	            cache.stopService();
	            cache.destroyService();
	            if(log.isInfoEnabled())
	                log.info("Stopping orchestrationPlanCache cache - Completed");
            }
        }
    }

    /**
     * Removes every order subtree below the root while leaving the cache service running; a null
     * cache is ignored.
     */
    protected static void flushCache(TreeCache cache) throws OrchestrationExecutionException
    {
        if (cache != null) {
            log.info("Clearing orchestrationPlanCache cache - Running");
            cache.getRoot().removeAllChildren();
            log.info("Clearing orchestrationPlanCache cache - Completed");            
        }
    }

    /**
     * Both appendFqn overloads log the parent and the new elements at debug level and return a
     * newly constructed Fqn.
     */
    private static Fqn appendFqn(Fqn parentFqn, Object relativeName1, Object relativeName2)
    {
        if(log.isDebugEnabled())
            log.debug("parentFqn="+parentFqn+"["+relativeName1+"]["+relativeName2+"]");
        return new Fqn(parentFqn, relativeName1, relativeName2);
    }

    private static Fqn appendFqn(Fqn parentFqn, Object relativeName)
    {
        if(log.isDebugEnabled())
            log.debug("parentFqn="+parentFqn+"["+relativeName+"]");
        return new Fqn(parentFqn, relativeName);
    }

    /**
     * Order root path: a single-element Fqn holding the boxed order id, so order 42 gives /42.
     * removeOrderFromCache matches this Long element with childExists.
     */
    private static Fqn createFqn(Long orderId)
    {
        return new Fqn(orderId);
    }

    /**
     * True for a path with exactly one element, such as /42 from createFqn.
     */
    public static boolean isOrderRootFqn(Fqn fqn)
    {
        return fqn.size() == 1 ? true : false;
    }

    /**
     * Appends the two ids under /orderId/orchestrationPlan, giving a four-element path such as
     * /42/orchestrationPlan/NO_ID/NO_ID when both ids are NO_ID.
     */
    private static Fqn createOrchesrationPlanFqn(Long orderId, Long opStartTaskHistId, Long opNodeIndex)
    {
        Fqn orderFqn = new Fqn(AbstractJBossOrchestrationCacheProvider.createFqn(orderId), CACHE_ORCHESTRATION_PLAN);
        return appendFqn(orderFqn, opStartTaskHistId, opNodeIndex);
    }

    /**
     * Builds the FQN of the node holding the static orchestration plan for the given order.
     */
    private Fqn createOrchestrationPlanFqn(Long orderId)
    {
        return createOrchesrationPlanFqn(orderId, NO_ID, NO_ID);
    }

    @Override
    public void cacheOrchestrationPlan(OrchestrationPlan orchestrationPlan) throws OrchestrationExecutionException
    {
    	try {
	        
	        TreeCache cache = getCache();                
	
	        // buildOrderItemDynamicValues runs on the plan before any write, so it acts on the
	        // same object that is then stored.
	        JBossCacheOrchestrationPlanBuilder builder = new JBossCacheOrchestrationPlanBuilder(fulfillmentStateProvider, orchestrationPlanEnrichmentProvider);
	        builder.buildOrderItemDynamicValues(orchestrationPlan);
	        OrchestrationPlanContext planContext = orchestrationPlan.getPlanContext();
	
	        // order context
	        Fqn orchestrationPlanFqn = createOrchestrationPlanFqn(planContext.getOrderID());
	        // Context and plan share the plan node and are stored under different attribute keys.
	        cache.put(orchestrationPlanFqn, CACHE_OP_CONTEXT, planContext);
	
	        // orchestration plan
	        cache.put(orchestrationPlanFqn, CACHE_ORCHESTRATION_PLAN, orchestrationPlan);        
	
	        // completion dependencies
	        Fqn completionWaiterFqn = new Fqn(orchestrationPlanFqn, CACHE_OP_COMPLETION_WAITER_DEPENDENCIES);
	        // Putting the NO_ID marker creates each empty group node up front, so all four groups
	        // exist as soon as the plan is cached. These writes call cache.put directly and are
	        // not retried as the private put helper retries.
	        cache.put(completionWaiterFqn, NO_ID, NO_ID);
	        
	        Fqn completionBlockerFqn = new Fqn(orchestrationPlanFqn, CACHE_OP_COMPLETION_BLOCKER_DEPENDENCIES);
	        cache.put(completionBlockerFqn, NO_ID, NO_ID);
	        
	        // component collections
	        Fqn orderComponentsFqn = new Fqn(orchestrationPlanFqn, CACHE_ORDER_ENTITY_BY_KEY);
	        cache.put(orderComponentsFqn, NO_ID, NO_ID);
	
	        Fqn orderComponentsByIndexFqn = new Fqn(orchestrationPlanFqn, CACHE_LOCAL_COMPONENT_BY_INDEX);
	        cache.put(orderComponentsByIndexFqn, NO_ID, NO_ID);
	            
    	} catch(CacheException cex) {
            throw new OrchestrationExecutionException("Error caching orchestration plan.", cex);
        }
    }

    /**
     * Replaces only the stored plan with the enriched one and re-puts the markers on the two
     * component group nodes. The stored context and the dependency groups stay as they are.
     */
    @Override
    public void mergeEnricedPlan(OrchestrationPlan enrichedOrchestrationPlan) throws OrchestrationExecutionException
    {
    	try {
	        
	        TreeCache cache = getCache();                
            JBossCacheOrchestrationPlanBuilder builder = new JBossCacheOrchestrationPlanBuilder(fulfillmentStateProvider, orchestrationPlanEnrichmentProvider);
            builder.buildOrderItemDynamicValues(enrichedOrchestrationPlan);
            OrchestrationPlanContext planContext = enrichedOrchestrationPlan.getPlanContext();
	
	        // orchestration plan
	        Fqn orchestrationPlanFqn = createOrchestrationPlanFqn(planContext.getOrderID());
	        cache.put(orchestrationPlanFqn, CACHE_ORCHESTRATION_PLAN, enrichedOrchestrationPlan);        
	
	        // component collections
	        Fqn orderComponentsFqn = new Fqn(orchestrationPlanFqn, CACHE_ORDER_ENTITY_BY_KEY);
	        cache.put(orderComponentsFqn, NO_ID, NO_ID);
	
	        Fqn orderComponentsByIndexFqn = new Fqn(orchestrationPlanFqn, CACHE_LOCAL_COMPONENT_BY_INDEX);
	        cache.put(orderComponentsByIndexFqn, NO_ID, NO_ID);
	            
    	} catch(CacheException cex) {
            throw new OrchestrationExecutionException("Error caching orchestration plan.", cex);
        }
    }	
    
    /**
     * Stores the component twice: under localOrderComponentByIndex/<node index> for index reads,
     * then through addOrchestrationEntity under orderEntityByKey/<key> for key lookups. The second
     * step runs outside the try, so its exceptions are not wrapped again.
     */
    @Override
    public void addOrderComponent(OrderComponent orderComponent) throws OrchestrationExecutionException
    {
        try {
            TreeCache cache = getCache();
            Fqn orchestrationPlanFqn = createOrchestrationPlanFqn(orderComponent.getKey().getOrderID());
            // The node index is boxed to Long so that every component's child name has the same
            // type.
            Fqn componentByIndexFqn = appendFqn(orchestrationPlanFqn, CACHE_LOCAL_COMPONENT_BY_INDEX, Long.valueOf(orderComponent.getNodeIndex()));
            cache.put(componentByIndexFqn, CACHE_COMPONENT, orderComponent);
        } catch (Exception ex) {
            throw new OrchestrationExecutionException("Exception encountered in orchestration cache", ex);
        }
        this.addOrchestrationEntity(orderComponent.getKey().getOrderID(), orderComponent);
    }
    
    /**
     * An entity whose key equals an earlier one overwrites the object stored in the same node.
     */
    @Override
    public void addOrchestrationEntity(Long orderId, OrderOrchestrationEntity entity) throws OrchestrationExecutionException
    {
        try {
            TreeCache cache = getCache();
            Fqn orchestrationPlanFqn = createOrchestrationPlanFqn(orderId);

            // Store an entity by key
            Fqn componentByKeyFqn = appendFqn(orchestrationPlanFqn, CACHE_ORDER_ENTITY_BY_KEY, entity.getKey());
            cache.put(componentByKeyFqn, CACHE_COMPONENT, entity);
        }catch(Exception ex) {
            throw new OrchestrationExecutionException("Exception encountered in orchestration cache", ex);
        }
    }
       
    /**
     * Collects the component under each child of the by-index group and adds the copyFromCache
     * result to a TreeSet. The result is ordered by OrderComponent's natural ordering, and entries
     * that compare equal appear once. A missing group node gives an empty set.
     */
    @Override
    public Collection<OrderComponent> getOrderComponents(Long orderId) throws OrchestrationExecutionException
    {
        TreeCache cache = getCache();
        Fqn orchestrationPlanFqn = createOrchestrationPlanFqn(orderId);
        Fqn orderComponentGroupFqn = appendFqn(orchestrationPlanFqn, CACHE_LOCAL_COMPONENT_BY_INDEX);

        Collection<OrderComponent> orderComponents = new TreeSet<OrderComponent>();
        
        Node orderComponentGroupNode = get(cache, orderComponentGroupFqn);

        Map<Object, Node> children = getNodeChildren(orderComponentGroupNode);
        for(Object childKey : children.keySet()) {
            OrderComponent cachedOrderComponent = (OrderComponent) orderComponentGroupNode.getChild(childKey).get(CACHE_COMPONENT);            
            orderComponents.add((OrderComponent)cachedOrderComponent.copyFromCache());
        }
        return orderComponents;
    }

    /**
     * Same collection as the public overload, but it starts from a plan node already read instead
     * of a cache lookup.
     */
    private Collection<OrderComponent> getOrderComponents(Node orchestrationPlanNode) throws OrchestrationExecutionException
    {
        Node orderComponentGroupNode = (Node) orchestrationPlanNode.getChild(CACHE_LOCAL_COMPONENT_BY_INDEX);
        Map<Object, Node> children = getNodeChildren(orderComponentGroupNode);

        Collection<OrderComponent> orderComponents = new TreeSet<OrderComponent>();

        for(Object childKey : children.keySet()) {
            OrderComponent cachedOrderComponent = (OrderComponent) orderComponentGroupNode.getChild(childKey).get(CACHE_COMPONENT);
            orderComponents.add((OrderComponent)cachedOrderComponent.copyFromCache());
        }
        return orderComponents;
    }
    
    /**
     * Maps both a null node and a null children map to an empty map, so callers can loop without
     * null checks.
     */
    private Map<Object, Node> getNodeChildren(Node node)
    {
        if(node == null)
            return Collections.emptyMap();
        else
        {
            Map<Object, Node> children = node.getChildren();
            return children == null ? Collections.<Object, Node>emptyMap() : children ;
        }
    }

    /**
     * Records from both sides that blockingEntityKey blocks waitingEntityKey. For blocker A and
     * waiter B, A is added to the blockers map of .../completionDependenciesByWaiter/B, and B is
     * added to the waiters map of .../completionDependenciesByBlocker/A. Adding a link that
     * already exists leaves the contents of both maps unchanged.
     */
    @Override
    protected void addDependencyLink(Long orderId, OrderOrchestrationEntityKey blockingEntityKey, OrderOrchestrationEntityKey waitingEntityKey) throws OrchestrationExecutionException
    {
        TreeCache cache = getCache();
        Fqn orchestrationPlanFqn = createOrchestrationPlanFqn(orderId);

        Fqn completionWaiterFqn = getCompletionDependenciesByWaiter(waitingEntityKey, orchestrationPlanFqn);
        addToMap(cache, completionWaiterFqn, BLOCKERS, blockingEntityKey);

        Fqn completionBlockerFqn = getCompletionDependenciesByBlocker(blockingEntityKey, orchestrationPlanFqn);
        addToMap(cache, completionBlockerFqn, WAITERS, waitingEntityKey);

    }
	
	/**
	 * Marks the entity as satisfied, drops it from the by-key group, removes it from the static
	 * plan and rewrites that plan, then unlinks it from every waiter. Any
	 * OrchestrationExecutionException is logged as a warning and not rethrown, so the steps after
	 * the first failure are skipped.
	 */
	@Override
	public void removeOrderItemDependencyFromPredecessor(long orderId,
		    OrderOrchestrationEntityKey dependencyKey)
	{
		try
		{
						//mark the dependency as satisfied
						onDependencySatisfied(new Long(orderId), dependencyKey);
						//remove the invalid order item from the cache
						removeOrchestrationEntity(orderId, dependencyKey);
						//edit the OP to remove the order item as well
						OrchestrationPlan staticOrchPlan = this.getStaticOrchestrationPlan(orderId);
						staticOrchPlan.removeOrderItemDependency(dependencyKey);
						this.updateStaticOrchestrationPlanInCache(staticOrchPlan);			
						// getWaiters returns the key set of a fresh copy, so removeDependencyLink
						// can rewrite the waiters map while this loop iterates.
						for(OrderOrchestrationEntityKey waiterKey : this.getWaiters(orderId, dependencyKey))
						{							
							removeDependencyLink(orderId, dependencyKey, waiterKey);
						}
		} catch (OrchestrationExecutionException e1)
		{			
				log.warn("Could not find invalid item dependency", e1);
		}
	}

    /**
     * Gives an empty set when no waiters map was ever stored for the blocker.
     */
    @Override
    public Set<OrderOrchestrationEntityKey> getWaiters(Long orderId, OrderOrchestrationEntityKey blockerKey) throws OrchestrationExecutionException
    {
        TreeCache cache = getCache();
        Fqn orchestrationPlanFqn = createOrchestrationPlanFqn(orderId);
        Fqn completionBlockerFqn = getCompletionDependenciesByBlocker(blockerKey, orchestrationPlanFqn);
        Map<OrderOrchestrationEntityKey, OrderOrchestrationEntityKey> result = getMapCopy(cache, completionBlockerFqn, WAITERS);
        return result.keySet();
    }

    /**
     * Returns null if the plan node holds no context.
     */
    @Override
    public OrchestrationPlanContext getPlanContext(Long orderId) throws OrchestrationExecutionException
    {
        TreeCache cache = getCache();
        Fqn orchestrationPlanFqn = createOrchestrationPlanFqn(orderId);
        return (OrchestrationPlanContext) getValue(cache, orchestrationPlanFqn, CACHE_OP_CONTEXT);
    }
    

    /**
     * Rebuilds a full plan through one builder, in this order: the static plan read from the plan
     * node, the dynamic components from the by-index group, the dependencies found in the by-key
     * group, then the order item dynamic values for the order.
     */
    @Override
    public OrchestrationPlan getOrchestrationPlan(Long orderId) throws OrchestrationExecutionException
    {                
        TreeCache cache = getCache();
        Fqn orchestrationPlanFqn = createOrchestrationPlanFqn(orderId);    
        OrchestrationPlan staticOrchPlan = (OrchestrationPlan) getValue(cache, orchestrationPlanFqn, CACHE_ORCHESTRATION_PLAN);

        getValue(cache, orchestrationPlanFqn, CACHE_OP_ORDER_IN_WAITING);
        Node orchestrationPlanNode = get(cache, orchestrationPlanFqn);
        JBossCacheOrchestrationPlanBuilder builder = new JBossCacheOrchestrationPlanBuilder(fulfillmentStateProvider, orchestrationPlanEnrichmentProvider);
        builder.buildFromStaticRepresentation(staticOrchPlan);
        builder.buildFromDynamicComponents(getOrderComponents(orchestrationPlanNode));
        // The builder's current dependency map supplies the keys, and each value is replaced with
        // a copy of the entity cached under that key.
        builder.buildFromDynamicDependencies(getOrchestrationDependencies(orchestrationPlanNode, builder.getOrchestrationDependencies()));
        builder.buildOrderItemDynamicValues(orderId.longValue());
        return builder.getOrchestrationPlan();
    }

	/**
	 * Returns null instead of throwing when /orderId/orchestrationPlan is absent. Otherwise it
	 * returns the stored plan object as read, without the dynamic rebuild done by
	 * getOrchestrationPlan.
	 */
	@Override
	public OrchestrationPlan getStaticOrchestrationPlan(long orderID) throws OrchestrationExecutionException {
        Fqn orderOpFqn = new Fqn(AbstractJBossOrchestrationCacheProvider.createFqn(Long.valueOf(orderID)), CACHE_ORCHESTRATION_PLAN);
        TreeCache cache = getCache();
        try {
            if (cache.get(orderOpFqn) == null)
                return null;
            else {
            	Fqn orchestrationPlanFqn = createOrchestrationPlanFqn(orderID);
            	return (OrchestrationPlan) getValue(cache, orchestrationPlanFqn, CACHE_ORCHESTRATION_PLAN);
            }
        }
        catch (CacheException e) {
            throw new OrchestrationExecutionException(String.format("Error reading orchestration cache for order=[%d]", orderID), e);
        }
	}

	/**
	 * Overwrites only the plan attribute. The order id comes from the plan's own context, so that
	 * context must not be null.
	 */
	@Override
	public void updateStaticOrchestrationPlanInCache(OrchestrationPlan orchestrationPlan) throws OrchestrationExecutionException
	{
    	try {
	        	        
	        TreeCache cache = getCache();
	        OrchestrationPlanContext planContext = orchestrationPlan.getPlanContext();
	        Fqn orchestrationPlanFqn = createOrchestrationPlanFqn(planContext.getOrderID());	
	        cache.put(orchestrationPlanFqn, CACHE_ORCHESTRATION_PLAN, orchestrationPlan);
	            
    	} catch(CacheException cex) {
            throw new OrchestrationExecutionException("Error caching orchestration plan.", cex);
        }
    }
 	

    /**
     * With writeLock set, a value is first written to the writeLock child under the entity node
     * through the retrying put, so the read that follows only happens after a write into that
     * entity's subtree succeeds. With validate set, a missing entity throws; otherwise null is
     * returned. A found entity is returned through copyFromCache rather than as the stored object.
     */
    @Override
    public OrderOrchestrationEntity getOrchestrationEntityByKey(Long orderId, OrderOrchestrationEntityKey entityKey, boolean writeLock, boolean validate) throws OrchestrationExecutionException
    {
        TreeCache cache = getCache();
        Fqn orchestrationPlanFqn = createOrchestrationPlanFqn(orderId);
        Fqn entityFqn = appendFqn(orchestrationPlanFqn, CACHE_ORDER_ENTITY_BY_KEY, entityKey);
        if(writeLock) {
            Fqn entityLockFqn = appendFqn(entityFqn, WRITE_LOCK);
            put(cache, entityLockFqn, WRITE_LOCK, WRITE_LOCK);
        }
        OrderOrchestrationEntity entity = (OrderOrchestrationEntity)getValue(cache, entityFqn, CACHE_COMPONENT);
        if(validate && entity == null)
            throw new OrchestrationExecutionException("Order entity with the key["+entityKey+"] not found in cache. orderId["+orderId+"]");

        if(entity == null)
            return null;
        return entity.copyFromCache();
    }
    
    /**
     * This three-argument form always validates, so a missing entity throws rather than returning
     * null.
     */
    @Override
    public OrderOrchestrationEntity getOrchestrationEntityByKey(Long orderId, OrderOrchestrationEntityKey entityKey, boolean lock) throws OrchestrationExecutionException {
        return getOrchestrationEntityByKey(orderId, entityKey, lock, true);        
    }
    
    /**
     * Unlike getOrderComponents, adds the stored objects as read, without copyFromCache; the
     * TreeSet orders them by their natural ordering.
     */
    public Collection<OrderOrchestrationEntity> getOrchestrationEntities(Long orderId) throws OrchestrationExecutionException 
    {
        TreeCache cache = getCache();        
        Fqn orchestrationPlanFqn = createOrchestrationPlanFqn(orderId);
        Fqn orderEntitiesGroupFqn = appendFqn(orchestrationPlanFqn, CACHE_ORDER_ENTITY_BY_KEY);
        Collection<OrderOrchestrationEntity> orderEntities = new TreeSet<OrderOrchestrationEntity>();
        Node orderEntityGroupNode = get(cache, orderEntitiesGroupFqn);
        Map children = getNodeChildren(orderEntityGroupNode);
        for(Object childKey : children.keySet()) {
            OrderOrchestrationEntity entity = (OrderOrchestrationEntity) orderEntityGroupNode.getChild(childKey).get(CACHE_COMPONENT);
            orderEntities.add(entity);
        }
        return orderEntities;
    }

    /**
     * True when the waiter's blockers map holds at least one key; a waiter that was never linked
     * counts as unblocked.
     */
    @Override
    public boolean hasBlockers(Long orderId, OrderOrchestrationEntityKey entityKey) throws OrchestrationExecutionException
    {
        return (getBlockers(orderId, entityKey).size() > 0);
    }

    /**
     * Returns the key set of the map read from the cache, or of a new empty TreeMap, without the
     * extra copy that getWaiters makes.
     */
    @Override
    public Set<OrderOrchestrationEntityKey> getBlockers(Long orderId, OrderOrchestrationEntityKey waitingEntityKey) throws OrchestrationExecutionException 
    {
        TreeCache cache = getCache();
        Fqn orchestrationPlanFqn = createOrchestrationPlanFqn(orderId);        
        Fqn completionWaiterFqn = getCompletionDependenciesByWaiter(waitingEntityKey, orchestrationPlanFqn);
        SortedMap<OrderOrchestrationEntityKey, OrderOrchestrationEntityKey> result = getMap(cache, completionWaiterFqn, BLOCKERS);
        
        return result.keySet();
        
    }
    
    /**
     * Wraps cache read errors; a missing node comes back as null.
     */
    private static Node get(TreeCache cache, Fqn fqn) throws OrchestrationExecutionException
    {
        try {
           return cache.get(fqn);
        }
        catch(CacheException cex) {
            throw new OrchestrationExecutionException("Error reading cache", cex);
        }
    }

    /**
     * Retries a put that fails with UpgradeException up to 10 times, sleeping 100 ms times the
     * attempt number: 100, 200, ... 1000 ms. That is 5500 ms in total before the eleventh failure
     * becomes an OrchestrationExecutionException. Other cache errors, and an interrupted sleep,
     * are wrapped at once.
     */
    private static Object put(TreeCache cache, Fqn fqn, Object key, Object value) throws OrchestrationExecutionException
    {
    	int sleepCounter = 0;
    	final int maxRetryAttempts = 10;
    	try {
    		while(true) {
	    	   try {
	        		return cache.put(fqn, key, value);
	    	   }catch(UpgradeException u) {
	    		   // retry with a growing back-off until the lock upgrade succeeds
	    		   if(sleepCounter < maxRetryAttempts) {
	    			   ++sleepCounter;
	    			   int sleepyTime = sleepCounter * 100;
	    	    		log.warn("Could not obtain write lock to cache fqn["+fqn+"] value["+value+"] key["+key+"]. This thread will sleep for "+sleepyTime+"ms and then try again.");
	    			   Thread.sleep(sleepyTime);
	    		   }else
	    			   throw new OrchestrationExecutionException("Cache lock upgrade failure", u);
	    	   }
           }
        }
        catch(CacheException cex) {
            throw new OrchestrationExecutionException("Error reading cache", cex);
        }catch(InterruptedException x) {
        	throw new OrchestrationExecutionException("Cache update failure", x);
        }
    }
    
    /**
     * Undoes addDependencyLink for one pair: the predecessor leaves the successor's blockers map,
     * and the successor leaves the predecessor's waiters map. Removing a link that was never added
     * writes back the same contents.
     */
    @Override
    protected void removeDependencyLink(Long orderId, OrderOrchestrationEntityKey predecessorComponentKey, OrderOrchestrationEntityKey successorComponentKey) throws OrchestrationExecutionException
    {
        TreeCache cache = getCache();
        Fqn orchestrationPlanFqn = createOrchestrationPlanFqn(orderId);

        Fqn completionWaiterFqn = getCompletionDependenciesByWaiter(successorComponentKey, orchestrationPlanFqn);
        // This marker put goes through the retrying put and creates the successor's waiter node if
        // needed, before its map is rewritten.
        put(cache, completionWaiterFqn, NO_ID, NO_ID);
        removeFromMap(cache, completionWaiterFqn, BLOCKERS, predecessorComponentKey);

        Fqn completionBlockerFqn = getCompletionDependenciesByBlocker(predecessorComponentKey, orchestrationPlanFqn);
        removeFromMap(cache, completionBlockerFqn, WAITERS, successorComponentKey);
    }

    /**
     * Per-waiter node path, such as .../completionDependenciesByWaiter/B for waiter B; the blocker
     * path below is built the same way.
     */
    private static Fqn getCompletionDependenciesByWaiter(OrderOrchestrationEntityKey waiterKey, Fqn orchestrationPlanFqn)
    {
        return new Fqn(orchestrationPlanFqn, CACHE_OP_COMPLETION_WAITER_DEPENDENCIES, waiterKey);
    }

    private static Fqn getCompletionDependenciesByBlocker(OrderOrchestrationEntityKey blockerKey, Fqn orchestrationPlanFqn)
    {
        return new Fqn(orchestrationPlanFqn, CACHE_OP_COMPLETION_BLOCKER_DEPENDENCIES, blockerKey);
    }

    /**
     * Returns the stored sorted map or, when none is stored, a new empty TreeMap that is not
     * written to the cache.
     */
    private static <K,V> SortedMap<K,V> getMap(TreeCache cache, Fqn fqn, String key) throws OrchestrationExecutionException
    {
        SortedMap<K,V> oldValues = (SortedMap<K,V>) getValue(cache, fqn, key);
        if (oldValues == null)
            oldValues = new TreeMap<K,V>();

        return oldValues;
    }

    /**
     * The copy lets callers change or iterate the result apart from the stored map.
     */
    private static <K,V> SortedMap<K,V>  getMapCopy(TreeCache cache, Fqn fqn, String key) throws OrchestrationExecutionException
    {
        return new TreeMap<K,V>(getMap(cache, fqn, key));
    }

    /**
     * Wraps cache access errors; an absent node or key yields null.
     */
    private static Object getValue(TreeCache cache, Fqn fqn, String key) throws OrchestrationExecutionException
    {
        try {
            return cache.get(fqn, key);
        }
        catch(CacheException cex) {
            throw new OrchestrationExecutionException("Error encountered accessing orchestration cache.", cex);
        }
    }    

    /**
     * Read, copy, write: the new value goes into a fresh TreeMap from addValue, and that map
     * replaces the stored one through the retrying put.
     */
    private static void addToMap(TreeCache cache, Fqn fqn, String key, OrderOrchestrationEntityKey newValue) throws OrchestrationExecutionException
    {
        Map<OrderOrchestrationEntityKey,OrderOrchestrationEntityKey> oldValues = getMap(cache, fqn, key);
        put(cache, fqn, key, addValue(oldValues, newValue));
    }

    /**
     * The map is copied and a new map is written back rather than edited in place, so the cache
     * records a put on the node. removeValue removes the entry from the local copy, so the map
     * held in the cache is not changed.
     */
    private static void removeFromMap(TreeCache cache, Fqn fqn, String key, OrderOrchestrationEntityKey value) throws OrchestrationExecutionException
    {
        Map<OrderOrchestrationEntityKey, OrderOrchestrationEntityKey> oldValues = getMap(cache, fqn, key);
        Map<OrderOrchestrationEntityKey, OrderOrchestrationEntityKey> copy = new TreeMap<OrderOrchestrationEntityKey, OrderOrchestrationEntityKey>();
        copy.putAll(oldValues);
        put(cache, fqn, key, removeValue(copy, value));
    }

    /**
     * The value is stored as both key and value, so the map acts as a sorted set; the input map is
     * only read.
     */
    private static <T> SortedMap<T,T> addValue(Map<T,T> oldMap, T newValue)
    {
        SortedMap<T,T> newMap = new TreeMap<T,T>();
        newMap.putAll(oldMap);
        newMap.put(newValue, newValue);
        return newMap;
    }

    /**
     * Removes the value from the map it is given, then returns a new TreeMap of what is left;
     * removing an absent value just yields an equal copy.
     */
    private static <K> SortedMap<K,K> removeValue(Map<K,K> oldMap, K value)
    {
        oldMap.remove(value);
        SortedMap<K,K> newMap = new TreeMap<K,K>();
        newMap.putAll(oldMap);
        return newMap;
    }

    /**
     * Drops the whole /orderId subtree, with its plan, groups and dependency maps, if the root has
     * that child. A CacheException is logged as a warning and not thrown, and reason appears only
     * in the debug log.
     */
    @Override
    public void removeOrderFromCache(long orderId, String reason) throws OrchestrationExecutionException
    {
        try
        {
            TreeCache cache = this.getCache();
            if (cache != null)
            {
                Node rootNode = cache.get(ROOT_FQN);
                if (rootNode != null)
                {
                    // orderId is boxed to Long here, matching the Long element that createFqn uses
                    // for the order root.
                    if (rootNode.childExists(orderId)) {
                        rootNode.removeChild(orderId);
                        if(log.isDebugEnabled())
                            log.debug("Removed order /"+orderId+" from orchestration cache "+reason);
                    }
                }
            }
        } catch (CacheException x) {
            if(log.isWarnEnabled())
                log.warn("Cannot retrieve order from orchestration cache orderId["+orderId+"]", x);
        }
    }

    /**
     * Uses the validating lookup without a write lock, so a missing entity arrives as an exception
     * and becomes false; any other cache error also reads as false.
     */
    @Override
    public boolean hasOrchestrationEntity(Long orderId, OrderOrchestrationEntityKey entityKey)
    {
        try {
            return getOrchestrationEntityByKey(orderId, entityKey, false) != null;
        } catch (OrchestrationExecutionException ex) { return false; }
    }
    
    
    /**
     * Removes the entity node from the by-key group after clearing its children, such as a
     * writeLock node; an absent node is skipped. The by-index group and the dependency maps are
     * not touched, and any failure is wrapped.
     */
    public void removeOrchestrationEntity(Long orderId, OrderOrchestrationEntityKey entityKey) throws OrchestrationExecutionException 
    {
        try
        {        
            TreeCache cache = getCache();
            Fqn orchestrationPlanFqn = createOrchestrationPlanFqn(orderId);
            // Locate the entity node by key
            Fqn componentByKeyFqn = appendFqn(orchestrationPlanFqn, CACHE_ORDER_ENTITY_BY_KEY, entityKey);
            Node componentNode = cache.get(componentByKeyFqn);
            if (componentNode != null) {
                componentNode.removeAllChildren();
                // The node is removed through its parent, by entityKey, the same name it was
                // stored under.
                componentNode.getParent().removeChild(entityKey);
            }
            if(log.isDebugEnabled())
                log.debug("Removed orchestration entity " + entityKey + " from orchestration cache");
        }
        catch (Exception ex)
        {
            throw new OrchestrationExecutionException("Exception encountered in orchestration cache", ex);
        }
    }

    /**
     * For each key of the given map, replaces the value with a copy of the entity found under
     * orderEntityByKey/<key>. Keys with no node or no stored entity keep their previous value and
     * are only logged. Validate.isTrue throws IllegalArgumentException if a stored entity is not
     * an OrchestrationDependency, and the map is changed in place and returned.
     */
    private Map<OrderOrchestrationEntityKey, OrchestrationDependency> getOrchestrationDependencies(Node orchestrationPlanNode, Map<OrderOrchestrationEntityKey, OrchestrationDependency> dependencyMap) 
    throws OrchestrationExecutionException {
        TreeNode entitiesRoot = orchestrationPlanNode.getChild(CACHE_ORDER_ENTITY_BY_KEY);
        for (OrderOrchestrationEntityKey key : dependencyMap.keySet()) {
            TreeNode entityNode = entitiesRoot.getChild(key);
            if (entityNode != null) {
                OrderOrchestrationEntity cachedEntity = (OrderOrchestrationEntity) entityNode.get(CACHE_COMPONENT);
                if (cachedEntity != null) {
                    Validate.isTrue(cachedEntity instanceof OrchestrationDependency);
                    dependencyMap.put(key, (OrchestrationDependency)cachedEntity.copyFromCache());
                } else  if (log.isDebugEnabled()) {
                    log.debug("Dependency not found with key: " + key);
                }
            } else  if (log.isDebugEnabled()) {
                log.debug("Dependency not found with key: " + key);
            }                        
        }
        return dependencyMap;
    }
    
	/**
	 * Only reads the order root node and discards the result; a CacheException is logged as a
	 * warning, not thrown.
	 */
	@Override
	public void triggerNextEviction(Long orderId) throws OrchestrationExecutionException {
        Fqn orderFqn = AbstractJBossOrchestrationCacheProvider.createFqn(orderId);
        try {
            getCache().get(orderFqn);            
        } catch (CacheException x) {
            if(log.isWarnEnabled())
                log.warn("Cannot trigger next cache eviction orderId[" + orderId + "]", x);
        }		
	}
	
    /**
     * Configuration file handed to createCache when getCache first builds the shared cache.
     */
    protected abstract String getConfigFileName();
    
    /**
     * Not final, unlike the enrichment provider, so a subclass can replace it through the setter;
     * builders created afterwards receive the new one.
     */
    private FulfillmentStateProvider fulfillmentStateProvider;
    
    protected void setFulfillmentStateProvider(FulfillmentStateProvider fulfillmentStateProvider) {
		this.fulfillmentStateProvider = fulfillmentStateProvider;
	}
    
    private final PlanEnrichmentProvider orchestrationPlanEnrichmentProvider;

	/**
	 * Returns the single shared guard configuration, the same object for every instance.
	 */
	@Override
	public EvictionGuardConfiguration getEvictionGuardConfiguration() {
		return OrchestrationEvictionGuardConfiguration.getInstance();
	}    
}
