/*
 * Builds the orchestration tree cache as a process-wide singleton, taking its size limits from
 * metadata parameters. It also keeps a separate map of generated orchestration plans keyed by
 * order id, and reads order documents, states and type/source references through the cached-order
 * layer. Checked failures from that layer are rethrown as OrchestrationExecutionException. A
 * refresh listener registered at class load flushes the tree cache, while the static flushCache()
 * also clears the generated-plan map.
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

public final class AppServerOrchestrationPlanCacheManager
  extends AbstractJBossOrchestrationCacheProvider
{
  /**
   * Static fields are initialized in textual order, so this constructor runs while
   * GENERATED_ORCHESTRATION_PLAN and log are still null.
   */
  private static AppServerOrchestrationPlanCacheManager orchestrationPlanCacheManager = new AppServerOrchestrationPlanCacheManager(AppServerFulfillmentStateProvider.getInstance(), new OrchestrationPlanEnrichmentProviderImpl());
  
  public static final String configFileName = "META-INF/orchestration-cache-config.xml";
  /**
   * The name concatenates Class.toString(), so it reads "osm-local-large-object-expiry-class
   * oracle.communications.ordermanagement.orchestration.execution.cache.jboss.impl.AppServerOrchestrationPlanCacheManager-generatedOrchestrationPlanCache",
   * with the word "class" and a space inside it.
   */
  private static Map<Long, OrchestrationPlanOutputType> GENERATED_ORCHESTRATION_PLAN = CacheFactory.getCache("osm-local-large-object-expiry-" + AppServerOrchestrationPlanCacheManager.class + "-generatedOrchestrationPlanCache");
  
  private AppServerOrchestrationPlanCacheManager(FulfillmentStateProvider fulfillmentStateProvider, PlanEnrichmentProvider orchestrationPlanEnrichmentProvider)
  {
    super(fulfillmentStateProvider, orchestrationPlanEnrichmentProvider);
  }
  
  public static AppServerOrchestrationPlanCacheManager getInstance()
  {
    return orchestrationPlanCacheManager;
  }
  
  private static Log log = LogFactory.getLog(AppServerOrchestrationPlanCacheManager.class);
  
  static
  {
    RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
    // When no registry is available, no listener is registered, and refresh events then do not
    // reach this cache.
    if (refreshListenerRegistry != null)
    {
      refreshListenerRegistry.addListener(new RefreshListener()
      {
        public void refresh()
        {
          try
          {
            // Only the tree cache is flushed here, and generated plans are left in place. Errors
            // are logged, so a failed flush does not propagate out of refresh().
            AbstractJBossOrchestrationCacheProvider.flushCache(AppServerOrchestrationPlanCacheManager.getInstance().getCache());
          } catch (Exception e) {
            AppServerOrchestrationPlanCacheManager.log.error("Unrecoverable exception caught: " + e.getMessage(), e);
          }
        }
      });
    }
  }
  
  protected String getConfigFileName()
  {
    // Returns the same path as configFileName, so the two must stay in step.
    return "META-INF/orchestration-cache-config.xml";
  }
  
  public static void flushCache()
  {
    try {
      AbstractJBossOrchestrationCacheProvider.flushCache(getInstance().getCache());
    } catch (Exception e) {
      log.error("Unrecoverable exception caught: " + e.getMessage(), e);
    }
    // Runs even when the tree-cache flush failed, because that error is logged rather than
    // rethrown.
    GENERATED_ORCHESTRATION_PLAN.clear();
  }
  
  public OrchestrationPlanOutputType getGeneratedOrchestrationPlan(long orderId)
  {
    // Returns null when no plan is held for the order.
    return GENERATED_ORCHESTRATION_PLAN.get(orderId);
  }
  
  public void addGeneratedOrchestrationPlan(long orderId, OrchestrationPlanOutputType generatedPlan)
  {
    // A later put for the same order id replaces the earlier plan.
    GENERATED_ORCHESTRATION_PLAN.put(orderId, generatedPlan);
  }
  
  public TreeCache createCache(String cacheType, String configFileName)
  {
    // Both limits are read from metadata parameters, with 1000 passed as the default, and are
    // handed to the four-argument createCache.
    int cacheSize = MetaDataManager.getMetaData().getParameterAsInt("OrderCacheMaxEntries", 1000);
    int cacheTimeToLive = MetaDataManager.getMetaData().getParameterAsInt("OrderCacheInactivityTimeout", 1000);
    
    return createCache(cacheType, configFileName, cacheSize, cacheTimeToLive);
  }
  
  public Node getOrderDataDocument(Long orderId) throws OrchestrationExecutionException
  {
    try
    {
      // Loads the order through the cached-order layer without a domain id, unlike getOrderState.
      CachedOrder cachedOrder = OrderViewAndData.getCachedOrder(MetaDataManager.getMetaData(), XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(), orderId.longValue());
      return cachedOrder.getOrderDocument();
    }
    catch (OMSException e)
    {
      // Each of the three caught failures is rethrown with its own message and kept as the cause.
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
  
  public OrderState.Type getOrderState(Long orderId) throws OrchestrationExecutionException
  {
    // Passes domain id 0 for callers that have no domain.
    return getOrderState(orderId, 0L);
  }
  
  public OrderState.Type getOrderState(Long orderId, long domainId)
    throws OrchestrationExecutionException
  {
    try
    {
      // orderId is unboxed, so a null id throws NullPointerException before any lookup. Unlike
      // getOrderDataDocument, an IllegalArgumentException is not wrapped here and reaches the
      // caller unchanged.
      CachedOrder order = OrderViewAndData.getCachedOrder(MetaDataManager.getMetaData(), 
        XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(), orderId
        .longValue(), domainId);
      return order.getOrderState();
    }
    catch (OMSException e)
    {
      throw new OrchestrationExecutionException(e.getMessage(), e);
    }
    catch (SQLException e)
    {
      throw new OrchestrationExecutionException(e.getMessage(), e);
    }
  }
  
  public EntityReferenceType getOrderTypeNSourceEntityReferenceType(long orderId)
    throws OMSException
  {
    OrderTypeNSource orderTypeNSource = OrderViewAndData.getOrderTypeNSource(orderId);
    // A missing type/source record becomes an OMSException naming the order, for example
    // "order[42]".
    if (orderTypeNSource == null) {
      throw new OMSException("Unable to get order type and source info for order[" + orderId + "]");
    }
    return OrderTypeNSource.getEntityOrderType(orderTypeNSource);
  }
}
