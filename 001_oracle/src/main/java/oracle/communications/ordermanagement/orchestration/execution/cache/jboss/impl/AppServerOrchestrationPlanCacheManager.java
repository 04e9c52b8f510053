/*
 * Singleton app-server cache provider for orchestration plans, built with the app-server
 * fulfillment state provider and the plan enrichment provider. It supplies the config file name,
 * plus the size and timeout parameters, for a JBoss TreeCache. It reads order documents, order
 * states and order type/source references through OrderViewAndData, wrapping checked failures in
 * OrchestrationExecutionException. A separate Coherence cache holds generated plan output by order
 * ID. The static flushCache clears both caches, while the registered refresh listener flushes only
 * the tree cache.
 */
package oracle.communications.ordermanagement.orchestration.execution.cache.jboss.impl;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanOutputType;
import com.tangosol.net.CacheFactory;

import java.sql.SQLException;
import java.util.Map;

import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerFulfillmentStateProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.FulfillmentStateProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.PlanEnrichmentProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.impl.OrchestrationPlanEnrichmentProviderImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.cache.TreeCache;
import org.w3c.dom.Node;

/**
 * This class is responsible of creating and providing the cache instance for executing
 * OrchestrationPlan instances
 */
public final class AppServerOrchestrationPlanCacheManager extends
        AbstractJBossOrchestrationCacheProvider
{

  /**
   * Built during class initialization before log and GENERATED_ORCHESTRATION_PLAN are assigned, so
   * the constructor chain must not touch either of them.
   */
  private static AppServerOrchestrationPlanCacheManager orchestrationPlanCacheManager = new AppServerOrchestrationPlanCacheManager(
      AppServerFulfillmentStateProvider.getInstance(), new OrchestrationPlanEnrichmentProviderImpl());

  /**
   * This is private constructor which will be called only once 
   */
  private AppServerOrchestrationPlanCacheManager(
      FulfillmentStateProvider fullfillmentStateProvider,
      PlanEnrichmentProvider orderOrchestrationPlanEnrichmentProvider)
  {
    super(fullfillmentStateProvider, orderOrchestrationPlanEnrichmentProvider);
  }
  
  /**
   * Gets the singleton instance of this AppServerOrchestrationPlanCacheManager class
   * @return The singleton instance 
   */
  public static AppServerOrchestrationPlanCacheManager getInstance()
  {
    return orchestrationPlanCacheManager;
  }

  private static Log log = LogFactory.getLog(AppServerOrchestrationPlanCacheManager.class);
  public static final String configFileName = "META-INF/orchestration-cache-config.xml";
  /**
   * Concatenating the Class object uses its toString, so the cache name is
   * "osm-local-large-object-expiry-class " followed by this class's fully qualified name and
   * "-generatedOrchestrationPlanCache".
   */
  private static Map<Long, OrchestrationPlanOutputType> GENERATED_ORCHESTRATION_PLAN = CacheFactory
      .getCache("osm-local-large-object-expiry-" + AppServerOrchestrationPlanCacheManager.class
          + "-generatedOrchestrationPlanCache");
  
  /**
   * Runs after the fields above, so log is set before the listener can fire. If no registry is
   * returned, no listener is registered and refreshes flush nothing here.
   */
  static
  {
    // Add refresh listener that flushes the cache on refresh
    final RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory
        .getRefreshListenerRegistry();
    if (refreshListenerRegistry != null)
    {
      refreshListenerRegistry.addListener( new RefreshListener()
      {
        public void refresh()
        {
          try
          {
            flushCache( getInstance().getCache() );
          }
          catch (Exception ex)
          {
            // Failures are logged and swallowed so that a failed flush does not escape the refresh
            // callback. Note that the generated-plan map is not cleared on this path.
            log.error( "Unrecoverable exception caught: " + ex.getMessage(), ex);
          }
        }
      });
    }
  }

  @Override
  protected String getConfigFileName()
  {
    return configFileName;
  }
  
  public static void flushCache()
  {
    try
    {
      flushCache( getInstance().getCache() );
    }
    catch (Exception ex)
    {
      log.error( "Unrecoverable exception caught: " + ex.getMessage(), ex);
    }
    // Runs even when flushing the tree cache failed, because the exception was caught above.
    GENERATED_ORCHESTRATION_PLAN.clear();
  }  

  public OrchestrationPlanOutputType getGeneratedOrchestrationPlan(long orderId)
  {
    // Returns null when no plan was stored for the order ID or it is no longer in the cache.
    return GENERATED_ORCHESTRATION_PLAN.get(orderId);
  }

  public void addGeneratedOrchestrationPlan(long orderId, OrchestrationPlanOutputType generatedPlan)
  {
    // A second put for the same order ID replaces the earlier plan.
    GENERATED_ORCHESTRATION_PLAN.put(orderId, generatedPlan);
  }

  @Override
  public TreeCache createCache(String cacheType, String configFileName)
  {
    // Both parameters fall back to 1000 when they are not configured, and are then passed to the
    // four-argument createCache.
    final int cacheSize =
        MetaDataManager.getMetaData().getParameterAsInt(
            "OrderCacheMaxEntries", 1000);

    final int cacheTimeToLive =
        MetaDataManager.getMetaData().getParameterAsInt(
            "OrderCacheInactivityTimeout", 1000);

    return createCache(cacheType, configFileName, cacheSize, cacheTimeToLive);
  }

  @Override
  public Node getOrderDataDocument(Long orderId) throws OrchestrationExecutionException
  {
    try
    {
      // Uses the lookup without a domain ID, whereas getOrderState passes a domain ID explicitly.
      final CachedOrder cachedOrder = OrderViewAndData.getCachedOrder(
          MetaDataManager.getMetaData(), XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(),
          orderId.longValue());

      return cachedOrder.getOrderDocument();
    }
    catch (OMSException e)
    {
      throw new OrchestrationExecutionException(e.getMessage(), e);
    }
    catch (IllegalArgumentException e)
    {
      throw new OrchestrationExecutionException(e.getMessage(), e);
    }
    catch (SQLException e)
    {
      throw new OrchestrationExecutionException(e.getMessage(), e);
    }
  }

  public OrderState.Type getOrderState(Long orderId) throws OrchestrationExecutionException {
    // Delegates with domain ID 0.
    return getOrderState(orderId, 0L);
  }
  
  @Override
  public OrderState.Type getOrderState(Long orderId, long domainId) throws OrchestrationExecutionException
  {
    try
    {
      // Unlike getOrderDataDocument, an IllegalArgumentException from this lookup is not wrapped
      // and propagates as is.
      final CachedOrder order = 
          OrderViewAndData.getCachedOrder(MetaDataManager.getMetaData(), 
                                          XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(), 
                                          orderId.longValue(), domainId);
      return order.getOrderState();
    }
    catch (OMSException e)
    {
      // The message and cause are kept, so callers see the original failure inside
      // OrchestrationExecutionException.
      throw new OrchestrationExecutionException(e.getMessage(), e);
    }
    catch (SQLException e)
    {
      throw new OrchestrationExecutionException(e.getMessage(), e);
    }
  }
    
  @Override
  public EntityReferenceType getOrderTypeNSourceEntityReferenceType(final long orderId)
      throws OMSException
  {
    OrderTypeNSource orderTypeNSource = OrderViewAndData.getOrderTypeNSource(orderId);

    // A missing record is reported as an OMSException that names the order ID, rather than as a
    // null return value.
    if (orderTypeNSource == null)
    {
      throw new OMSException("Unable to get order type and source info for order[" + orderId + "]");
    }
    else
    {
      return OrderTypeNSource.getEntityOrderType(orderTypeNSource);
    }
  }

}
