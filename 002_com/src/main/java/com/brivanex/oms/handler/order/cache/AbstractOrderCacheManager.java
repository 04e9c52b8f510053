/*
 * Loads orders from the database through proxies and turns them into Order objects, either reading
 * order data from the subclass-held cache or building it from the proxy's result set. Orders can
 * be looked up by history id, task, view, or as the next instance waiting at a task. Two
 * process-wide CacheFactory maps are kept: one from (order id, history id) to
 * OrderHistoryCacheNode, and one from order id to its type and source. A refresh listener clears
 * both maps. Hist-id loads store a history node that later cached reads and
 * getOrderHistoryCacheNode reuse. createOrder allocates an id, inserts the order (retrying once on
 * some database errors), seeds the caches, applies the initial nodes, and then runs instance, CLOB
 * and jeopardy steps; domain exclusion checks follow every load.
 */
package com.brivanex.oms.handler.order.cache;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.AbstractProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.DomainIdOrderIdMismatchException;
import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.MandatoryCheckException;
import com.brivanex.oms.handler.OrderDataInvalidException;
import com.brivanex.oms.handler.OrderExclusionException;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.OrderUpdateFailedException;
import com.brivanex.oms.handler.OrderViewNotFoundException;
import com.brivanex.oms.handler.UnableToAcceptOrderException;
import com.brivanex.oms.handler.createorder.CreateAndSaveOrderProxy;
import com.brivanex.oms.handler.createorder.CreateOrderProxy;
import com.brivanex.oms.handler.getnextorder.GetNextOrderAtTaskProxyCached;
import com.brivanex.oms.handler.getorder.OrderViewAndDataByHistIdProxy;
import com.brivanex.oms.handler.getorder.OrderViewAndDataByHistIdProxyCached;
import com.brivanex.oms.handler.getorder.OrderViewAndDataByViewIdProxy;
import com.brivanex.oms.handler.getorder.OrderViewAndDataByViewIdProxyCached;
import com.brivanex.oms.handler.getorder.OrderViewAndDataProxy;
import com.brivanex.oms.handler.getorderattask.GetOrderAtTaskProxyCached;
import com.brivanex.oms.handler.lock.LockRootProcessProxy;
import com.brivanex.oms.handler.order.CreateNodeSQLData;
import com.brivanex.oms.handler.order.DeleteNodeSQLData;
import com.brivanex.oms.handler.order.OrderUpdater;
import com.brivanex.oms.handler.order.UpdateNodeSQLData;
import com.brivanex.oms.handler.order.UpdateNodeValueClobProxy;
import com.brivanex.oms.handler.order.visitor.base.InstanceCheckOrderVisitor;
import com.brivanex.oms.handler.orderstatehistory.OrderStateHistoryHandlerEJB;
import com.brivanex.oms.handler.transition.AutomationEventInjector;
import com.brivanex.oms.handler.util.GetCartridgeIDProxy;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.DVBoolean;
import com.brivanex.oms.model.datadictionary.DVCurrency;
import com.brivanex.oms.model.datadictionary.DVLookup;
import com.brivanex.oms.model.datadictionary.DVNumeric;
import com.brivanex.oms.model.datadictionary.DVPhone;
import com.brivanex.oms.model.datadictionary.DVText;
import com.brivanex.oms.model.datadictionary.DVXml;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.InvalidDataValue;
import com.brivanex.oms.model.datadictionary.TaskType;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.DataPerspective;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.order.ProcessPosition;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.model.order.TaskExecutionItem;
import com.brivanex.oms.model.order.dom.OrderDocument;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.NodeChangeData;
import com.brivanex.oms.request.OrderNodeAdd;
import com.brivanex.oms.request.OrderNodeModification;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.OrderStateTransaction;
import com.brivanex.oms.security.HandlerFactoryProxy;
import com.brivanex.oms.security.OMSSecurityException;
import com.brivanex.oms.util.AppServerPersistedNodeIndexProvider;
import com.brivanex.oms.util.OrderScopeEntityIdGenerator;
import com.tangosol.net.CacheFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.helper.ViewNodesVisitorE1;
import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.model.partitioning.PartitioningRealmMetaData;
import oracle.communications.ordermanagement.order.cache.compensation.CompensationContext;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerCheckSQLData;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerSQLData;
import oracle.communications.ordermanagement.userinfo.UserInfo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDuration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The concrete subclass owns the in-memory order representation. It supplies the abstract getOrder
 * overloads, loadContemporaryPerspectiveInCache, createOrderElement, createRootNodeDataInstance
 * and createOrderInCache. It also implements orderInCache, visitOrder and updateOrder, which this
 * class calls but does not define.
 */
public abstract class AbstractOrderCacheManager implements OrderCacheManager {
  private final static Log LOG = LogFactory.getLog(AbstractOrderCacheManager.class);
  
  /**
   * convertProxyException matches a SQLException error code against these four arrays. It checks
   * them in a fixed order: view-not-found, not-found, update-failed, then not-authorized. The
   * first array containing the code decides which exception type is thrown.
   */
  private final static int[] ORDER_NOT_FOUND_ERRORCODES = {20012, 20006, 20007};

  private final static int[] ORDER_UPDATE_FAILED_ERRORCODES = 
                new int[] {20050, 20025, 20026, 20011, 20038, 20031, 20061, 20027, 20009, 20050, 20091, 20140, 20141}; 

  private final static int[] NOT_AUTHORIZED_ERRORCODES = {20098, 20022};
  private final static int[] ORDER_VIEW_NOT_FOUND_ERRORCODES = {20040, 20097};

  /**
   * A shared immutable empty map used when a proxy carries no pivot nodes and when creating an
   * order. Anything receiving it must not write to it, because Collections.emptyMap rejects put
   * and putAll.
   */
  protected final static Map<Long, Collection<Long>> NO_PIVOT_NODES = Collections.emptyMap(); 
  
  /**
   * A single generator shared by every instance that hands out node indexes per order id.
   * getNextOrderNodeIndex, setNodeIndexGeneratorSeedValue and clearNodeIndexGenerator all delegate
   * to it.
   */
  private final static OrderScopeEntityIdGenerator idGenerator = OrderScopeEntityIdGenerator.getNodeIndexGeneratorInstance(AppServerPersistedNodeIndexProvider.getInstance());
  /**
   * Long.MAX_VALUE serves as the "no specific change context" marker. Public overloads pass it as
   * contextId, and getOrderByHistoryId and getOrder compare against it to choose the two-argument
   * DataPerspective factory. Orders read from the cache or a task proxy also get it as their
   * change id.
   */
  protected final static Long LATEST_IN_HISTORY = new Long(Long.MAX_VALUE);

  /**
   * createOrder treats a cause carrying this SQL error code, or UNIQUE_CONSTRAINT_ORA_ERROR, as
   * retryable. It then tries once more with a freshly reset order id instead of failing at once.
   */
  public final static int INSERTED_PARTITION_KEY_DOES_NOT_MAP_TO_ANY_PARTITION = 14400;
  private final static int UNIQUE_CONSTRAINT_ORA_ERROR = 1;
  /**
   * addCustomMessageToDBException looks for this substring in an exception message. When it is
   * found, the message is wrapped with ORACLE_DATABASE_EXCEPTION_MESSAGE and error code 20159.
   */
  private final static String ORACLE_DATABASE_EXCEPTION_CODE = "ORA-";
  private final static String ORACLE_DATABASE_EXCEPTION_MESSAGE = "An error occurred in database. Please contact your system administrator with below error.";
  
  /**
   * Keyed by MultiKey(orderId, orderHistId). The cache name embeds Class.toString(), so it reads
   * "osm-local-simple-expiry-class
   * com.brivanex.oms.handler.order.cache.AbstractOrderCacheManager-orderHistoryCache". Being
   * static, it is shared by every subclass instance.
   */
  private static Map<MultiKey, OrderHistoryCacheNode> ORDER_HISTORY_CACHE = (Map<MultiKey, OrderHistoryCacheNode>) CacheFactory.getCache("osm-local-simple-expiry-" +  AbstractOrderCacheManager.class + "-orderHistoryCache");
  /**
   * Keyed by boxed order id and filled lazily by getOrderTypeAndSource on a cache miss.
   */
  private static Map<Long, OrderTypeNSource> ORDER_TYPE_AND_SOURCE_CACHE = (Map<Long, OrderTypeNSource>) CacheFactory.getCache("osm-local-simple-expiry-" +  AbstractOrderCacheManager.class + "-orderTypeNSourceCache");
  
  static {
    // Registration happens once, when the class is loaded. If no registry is available, nothing is
    // registered and refresh events will not clear these two caches.
    RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
    if ( refreshListenerRegistry != null ) {
      refreshListenerRegistry.addListener( new RefreshListener() {
                  public void refresh() {
          LOG.debug("Clearing order history cache - Running");
          ORDER_HISTORY_CACHE.clear();
          LOG.debug("Clearing order history cache - Completed");
          
          LOG.debug("Clearing order type and source cache - Running");
          ORDER_TYPE_AND_SOURCE_CACHE.clear();
          LOG.debug("Clearing order type and source cache - Completed");
        }
        });
    }
  }
  
  public final static String[] NO_ORDER_DATA_FILTERS = new String[0]; // Empty Array to return all Order Data.
                                                      
  
  public AbstractOrderCacheManager() {
  }
  
  /**
   * Public overload that delegates with returnOrderObject true, contextId LATEST_IN_HISTORY and
   * domain 0. Domain 0 means runEntityOrderExclusionChecks passes only for orders whose own domain
   * id is 0.
   */
  @Override
  public Order getOrderByHistoryId(int orderDataFormat,  MetaData metaData, long orderId, long orderHistId, boolean accept, boolean activeThreadsOnly, String userName, boolean failOnAcceptError, boolean securityBypass, String[] orderDataFilters) throws OMSException {
	return getOrderByHistoryId( orderDataFormat, metaData, orderId, orderHistId, accept, activeThreadsOnly, userName, failOnAcceptError, securityBypass, true, LATEST_IN_HISTORY.longValue(),orderDataFilters, 0);
  }
  /**
   * Same as the overload above, but the caller's domain id is forwarded to the exclusion check
   * instead of 0.
   */
  @Override
  public Order getOrderByHistoryId(int orderDataFormat,  MetaData metaData, long orderId, long orderHistId, boolean accept, boolean activeThreadsOnly, String userName, boolean failOnAcceptError, boolean securityBypass, String[] orderDataFilters, long reqDomainId) throws OMSException {
	return getOrderByHistoryId( orderDataFormat, metaData, orderId, orderHistId, accept, activeThreadsOnly, userName, failOnAcceptError, securityBypass, true, LATEST_IN_HISTORY.longValue(),orderDataFilters, reqDomainId);
  }
  
  /**
   * Lets the caller pick a change context id, which selects the DataPerspective. It reaches the
   * core method through the twelve-argument overload, which supplies domain 0.
   */
  @Override
  public Order getOrderByHistoryId(int orderDataFormat,  MetaData metaData, long orderId, long orderHistId, boolean accept, boolean activeThreadsOnly, String userName, boolean failOnAcceptError, boolean securityBypass, long orderChangeId, String[] orderDataFilters)
      throws OMSException {
    return getOrderByHistoryId( orderDataFormat, metaData, orderId, orderHistId, accept, activeThreadsOnly, userName, failOnAcceptError, securityBypass, true, orderChangeId,orderDataFilters);
  }
  /**
   * Same as the overload above, but with an explicit requested domain id.
   */
  @Override
  public Order getOrderByHistoryId(int orderDataFormat,  MetaData metaData, long orderId, long orderHistId, boolean accept, boolean activeThreadsOnly, String userName, boolean failOnAcceptError, boolean securityBypass, long orderChangeId, String[] orderDataFilters, long reqDomainId)
      throws OMSException {
    return getOrderByHistoryId( orderDataFormat, metaData, orderId, orderHistId, accept, activeThreadsOnly, userName, failOnAcceptError, securityBypass, true, orderChangeId,orderDataFilters,reqDomainId);
  }
  
  
  /**
   * Runs the core lookup with returnOrderObject false and no data filters, so the call only fills
   * the history cache (and the order cache on the database path). getOrderHistoryCacheNode calls
   * it with the oms-internal user and securityBypass true.
   */
  private void loadOrderByHistoryId(int orderDataFormat,  MetaData metaData, long orderId, long orderHistId, boolean accept, boolean activeThreadsOnly, String userName, boolean failOnAcceptError, boolean securityBypass) throws OMSException {
	  getOrderByHistoryId( orderDataFormat,  metaData, orderId, orderHistId, accept, activeThreadsOnly, userName, failOnAcceptError, securityBypass, false, LATEST_IN_HISTORY.longValue(),NO_ORDER_DATA_FILTERS);
  }
  
  /**
   * Core hist-id read. If a history node exists, the order data are cached for its perspective,
   * and the node is not evicted, the order is built from the cache. Otherwise an
   * OrderViewAndDataByHistId proxy reads it from the database, and that path stores a fresh
   * history node through getOrder. Both paths apply the domain exclusion check.
   */
  private Order getOrderByHistoryId(int orderDataFormat,  MetaData metaData, long orderId, long orderHistId, boolean accept, boolean activeThreadsOnly, String userName, boolean failOnAcceptError, boolean securityBypass, boolean returnOrderObject, long contextId,String[] orderDataFilters, long reqDomainId) throws OMSException {
    OrderHistoryCacheNode orderHistoryCacheNode = ORDER_HISTORY_CACHE.get(new MultiKey(orderId, orderHistId));
    boolean orderInCache; 
    DataPerspective dataPerspective = null;
    if ( orderHistoryCacheNode == null ) {
      orderInCache = false;
    } else {
      // With the LATEST_IN_HISTORY marker, the perspective is built from execution mode and base
      // hist id alone. Any other contextId selects that specific change context.
      if ( contextId == LATEST_IN_HISTORY.longValue() ) {
        dataPerspective = DataPerspective.getDataPerspective(orderHistoryCacheNode.getExecutionMode(), new Long(orderHistoryCacheNode.getBaseHistID()));
      } else {
        dataPerspective = DataPerspective.getDataPerspective(orderHistoryCacheNode.getExecutionMode(), new Long(orderHistoryCacheNode.getBaseHistID()), contextId);
      }
      // A cached history node is not enough on its own. The order data must also be in the cache
      // for that perspective with READ access, or the database path is taken.
      orderInCache = orderInCache(orderId, dataPerspective, OrderCacheManager.AccessType.READ);
    }
    Order order;
    // Evaluation short-circuits, so evictHistoryCacheNodeForcefully runs only when the data are
    // cached and a node exists. If it evicts, the database path reloads the order and re-adds the
    // node.
    if ( orderInCache && orderHistoryCacheNode != null && (! evictHistoryCacheNodeForcefully(orderHistoryCacheNode, orderId, orderHistId, accept, userName))) {
      if ( returnOrderObject ) {
        // Editability comes from the cached state and accepting user compared with the requester;
        // see checkPrivileges.
        boolean isEditable = checkPrivileges(orderHistoryCacheNode.getState(), orderHistoryCacheNode.getAcceptedByUserId(), userName);
        try {
          // No filter nodes are applied here, but the pivot nodes stored on the history node are
          // passed through.
          order = getOrder(orderDataFormat, metaData, userName, orderHistoryCacheNode.getOrderViewTemplate(), orderId, Collections.<Long, Collection<Long>>emptyMap(), 
                           orderHistoryCacheNode.getPivotNodes(), isEditable, dataPerspective, orderDataFilters, reqDomainId);				       
          runEntityOrderExclusionChecks(orderId, reqDomainId, order.getDomainId() );
          // The cache-built order carries no history details, so each one is copied from the
          // history node. Task is set only when a process position was cached.
          order.setOrderHistId(orderHistId);
          order.setState(orderHistoryCacheNode.getState());
          order.setExecutionMode(orderHistoryCacheNode.getExecutionMode());
          order.setCompensatedHistId(orderHistoryCacheNode.getCompensatedHistId());
          order.setTaskExecutionHistories(orderHistoryCacheNode.getTaskExecutionHistories());
          order.setOrderChangeId(orderHistoryCacheNode.getOrderChangeId());
          order.setProcessStatus(orderHistoryCacheNode.getProcessStatus());
          order.setTransitionReason(orderHistoryCacheNode.getTransitionReason());
          order.setAcceptedUserName(orderHistoryCacheNode.getAcceptedByUserId());
          if ( orderHistoryCacheNode.getProcessPosition() != null) {
            ProcessPosition activity =  orderHistoryCacheNode.getProcessPosition();
            order.setTask(activity.getTask());
          }

        } catch (SQLException x) {
          throw new InternalErrorException("Error retrieving order[" + orderId + "] histId[" + orderHistId + "]", x);
        }
      } else {
        // With returnOrderObject false the caller only wanted the caches warmed, and null is
        // returned.
        order = null; 
      }
    } else {
      // The data result set is requested only when the order data are not cached (getData =
      // !orderInCache). A cached order still needs the view and state columns from the proxy.
      OrderViewAndDataByHistIdProxy orderViewDataProxy = createOrderViewAndDataHistIdProxy(orderId, orderHistId, accept, activeThreadsOnly, userName, !orderInCache);
      orderViewDataProxy.setDomainID(reqDomainId);
      try {
        orderViewDataProxy.execute();
        runEntityOrderExclusionChecks(orderId, reqDomainId, orderViewDataProxy.getDomainID() );
        // Task access is checked unless the caller bypasses security or runs as the oms-internal
        // user. The task comes from the process position the proxy reports.
        if ( !securityBypass && !"oms-internal".equals(userName))
        {
          long processID = orderViewDataProxy.getProcessID();
          long processPositionID = orderViewDataProxy.getProcessPositionID();
          ProcessPosition processPosition = metaData.getProcess(processID).getPosition(processPositionID);
          Task task = processPosition.getTask();
          TaskExecutionMode.Type execMode = orderViewDataProxy.getExecutionMode();
          checkTaskAccess(metaData, userName, task, execMode);
        }
        long viewId = orderViewDataProxy.getOutputViewID();

        // Automation events are sent only for accepting reads, before the order object is built.
        if (accept) {
          AutomationEventInjector.sendEvents(orderViewDataProxy);
        }
        // This overload builds the order with the requested contextId and also stores a new
        // history node, because this proxy is the hist-id type.
        order = getOrder(orderDataFormat, metaData, orderViewDataProxy, viewId, failOnAcceptError, contextId, Collections.<Long, Collection<Long>>emptyMap(), orderDataFilters);
        State taskState = metaData.getState(orderViewDataProxy.getStateID());
        // If the requester lacks privileges for the task's state and owner, the order is
        // downgraded to read-only after it is built.
        if (!checkPrivileges(taskState, orderViewDataProxy.getUserName(), userName)) {
          order.setEditable(false);
        }
      } catch (SQLException x) {
        throw new InternalErrorException("Error retrieving order[" + orderId + "] histId[" + orderHistId + "]", x);
      } catch (ProxyException x) {
        LOG.error("Error retrieving order[" + orderId + "] histId[" + orderHistId + "]", x);
        // convertProxyException throws a typed exception for SQL causes. For any other cause it
        // returns, and the InternalErrorException on the next line is thrown instead.
        convertProxyException(x);
        throw new InternalErrorException("Error retrieving order[" + orderId + "] histId[" + orderHistId + "]", x);
      } finally {
        // The result set is closed before the proxy. A failure while closing is only logged, so it
        // cannot hide an exception already propagating from the try block.
        try {
          if (orderViewDataProxy != null) {
            if (orderViewDataProxy.getDataResultSet() != null) {
              orderViewDataProxy.getDataResultSet().close();
            }
            AbstractProxy.closeQuietly(orderViewDataProxy);
          }
        } catch (Exception x) {
          LOG.warn("Cannot close " + OrderViewAndDataProxy.class.getName() + " while retrieving order[" + orderId + "] histId[" + orderHistId + "]", x);
        }
      }
    }
    return order;
  }

  private Order getOrderByHistoryId(int orderDataFormat,  MetaData metaData, long orderId, long orderHistId, boolean accept, boolean activeThreadsOnly, String userName, boolean failOnAcceptError, boolean securityBypass, boolean returnOrderObject, long contextId, String[] orderDataFilters)
	throws OMSException {
	return getOrderByHistoryId(orderDataFormat,  metaData,  orderId, orderHistId, accept, activeThreadsOnly,  userName, failOnAcceptError, securityBypass, returnOrderObject, contextId, orderDataFilters, 0);
}

  /**
   * Rule, delay and subprocess tasks skip the workgroup check. Every other task type requires
   * hasWorkgroupTaskAccess for this user, task id and execution mode, or an OMSSecurityException
   * naming the task is thrown.
   */
  public static void checkTaskAccess(MetaData metaData, String userName, Task task, TaskExecutionMode.Type execMode) throws OMSSecurityException
  {
    TaskType taskType = TaskType.valueOfDb(task.getTypeCodeAsString());
    if (!taskType.equals(TaskType.RULE) && !taskType.equals(TaskType.DELAY) && !taskType.equals(TaskType.SUBPROCESS))
    {
      boolean hasTaskAccess =  metaData.getWorkgroupManager().hasWorkgroupTaskAccess(userName, task.getID(), execMode);
      if (!hasTaskAccess)
      {
        throw new OMSSecurityException("Access is not allowed for the task : " + task.getDescription());
      }
    }
  }
    
  /**
    * Loads the order at the given task, after checking the user's task access
    * and the order's domain.
    */
  @Override
  public Order getOrderByTaskId(int orderDataFormat, MetaData metaData, long orderId, Task task, String userName, long reqDomainId) throws OMSException {
    // Data rows are fetched only when the order is not already cached; the proxy is built with
    // getData = !orderInCache.
    boolean orderInCache = orderInCache(orderId);
    GetOrderAtTaskProxyCached orderViewDataProxy = createOrderViewAndDataTaskIdProxy(orderId, task.getID(), task.getTypeCode(), userName, !orderInCache );
    try {
      orderViewDataProxy.execute();
      TaskExecutionMode.Type execMode = orderViewDataProxy.getExecutionMode();      
      // The oms-internal user skips the workgroup task check; every other user name is checked
      // with the execution mode the proxy reported.
      if ( ! "oms-internal".equals(userName) )  {
         checkTaskAccess(metaData, userName, task, execMode);
      }
      // The exclusion check throws on any mismatch between the requested and actual domain.
      runEntityOrderExclusionChecks(orderId, reqDomainId, orderViewDataProxy.getDomainId() );
      if ( orderViewDataProxy.getDomainId() != reqDomainId ) {
          throw new OMSException( "Requested doamin [" + reqDomainId + "] does not match the domain [" + orderViewDataProxy.getDomainId() 
          		                  + "] of the order." );
      }
      // Builds the order through the task-proxy overload, which also runs a second hist-id query
      // to find the accepting user.
      return getOrder(orderDataFormat, metaData, orderViewDataProxy, reqDomainId);
    } catch (SQLException x) {
      throw new InternalErrorException("Error retrieving order[" + orderId + "] " + task, x);
    } catch (ProxyException x) {
      LOG.error("Error retrieving order[" + orderId + "] " + task, x);
      // For a SQL cause this throws a typed OMSException. For any other cause it returns, and this
      // method then returns null.
      convertProxyException(x);
      return null;
    } finally {
      // Cleanup mirrors getOrderByHistoryId: the result set is closed, then the proxy, and errors
      // are only logged.
      try {
        if (orderViewDataProxy != null) {
          if (orderViewDataProxy.getDataResultSet() != null) {
            orderViewDataProxy.getDataResultSet().close();
          }
          AbstractProxy.closeQuietly(orderViewDataProxy);
        }
      } catch (Exception x) {
        LOG.warn("Cannot close " + GetOrderAtTaskProxyCached.class.getName() + " while retrieving order[" + orderId + "] " + task, x);
      }
    }
  }
  
  /**
   * Overload that forwards domain 0 as the requested domain.
   */
  @Override
  public Order getOrderByViewId(int orderDataFormat, MetaData metaData, long orderId, long viewId, long histID, String userName, boolean failOnAcceptError, Map<Long, Collection<Long>> filterNodes, String[] orderDataFilters) throws OMSException {
    return getOrderByViewId(orderDataFormat, metaData, orderId, viewId, histID, userName, failOnAcceptError, filterNodes, orderDataFilters, 0 );
  }
  
  @Override
  public Order getOrderByViewId(int orderDataFormat, MetaData metaData, long orderId, long viewId, long histID, String userName, boolean failOnAcceptError, Map<Long, Collection<Long>> filterNodes, String[] orderDataFilters, long reqDomainId) throws 
    OMSException {
    try {
      // A cached order is built from cache data with a view template resolved from its type and
      // source. Otherwise the view-id proxy reads it from the database.
      boolean orderInCache = orderInCache(orderId);
      if (LOG.isDebugEnabled()) {
        LOG.debug("** orderInCache = " + Boolean.toString(orderInCache));
      }
      Order order;
      if (orderInCache) {
        OrderTypeNSource os = getOrderTypeNSource(orderId);
        // A positive viewId names an explicit view template. Zero or a negative value falls back
        // to the default view template recorded in OrderTypeNSource. For example, viewId 0 takes
        // the else branch.
        boolean nonInternalView = (viewId > 0);
        OrderViewTemplate viewTemplate;
        if (nonInternalView) { 
          viewTemplate = metaData.getOrderViewTemplate(viewId, os.getOrderType().getID(), os.getOrderSource().getID());
        } else {
          viewTemplate = metaData.getOrderViewTemplate(os.getViewTemplate(), os.getOrderType(),os.getOrderSource());
        }

        if (viewTemplate == null) {
          throw new OrderViewNotFoundException("No workgroup view found for the user[" + userName + "] in the order[" + os.getOrderType().getDescription() + "/" +
                    os.getOrderSource().getDescription() + "]");
        }
        
        // Cached reads are always built read-only (editable false), in the current perspective,
        // with the caller's filter nodes and no pivot nodes.
        order = getOrder(orderDataFormat, metaData, userName, viewTemplate, orderId, filterNodes, Collections.<Long, Collection<Long>>emptyMap(),false, DataPerspective.current(), orderDataFilters, reqDomainId);
        runEntityOrderExclusionChecks(orderId, reqDomainId, order.getDomainId() );
      }
      else {
        // The database path also receives orderInCache (false here), so the proxy fetches data
        // rows. No filter nodes are passed, so the caller's filterNodes are not applied on this
        // path.
        order = getOrderByViewIdFromDatabase(orderDataFormat, metaData, orderId,viewId,histID,userName,failOnAcceptError,orderInCache, Collections.<Long, Collection<Long>>emptyMap(), orderDataFilters, reqDomainId);
        runEntityOrderExclusionChecks(orderId, reqDomainId, order.getDomainId() );
      }
      return order;
    } catch (SQLException x) {
      throw new InternalErrorException("Error retrieving order[" + orderId + "] viewId[" + viewId + "]", x);
    } 
  }


  private Order getOrderByViewIdFromDatabase(int orderDataFormat, MetaData metaData, long orderId, long viewId, long histID, String userName, boolean failOnAcceptError, boolean orderInCache, Map<Long, Collection<Long>> filterNodes, String[] dataFilter, long reqDomainId)
    throws 
    OMSException {
    OrderViewAndDataProxy orderViewDataProxy = null;
    try {
      // Data is fetched when the order is not cached or a specific history id is requested.
      orderViewDataProxy = 
          createOrderViewAndDataViewIdProxy(orderId, viewId, histID, userName, !orderInCache  ||  histID != -1);
      orderViewDataProxy.execute();
      // The workgroup view check runs only for real view ids. Both -1 and 0 skip it, and the order
      // is then built from the proxy's own view.
      if (viewId != -1 && viewId != 0 ) { 
        ViewTemplate viewTemplate = 
          metaData.getWorkgroupViewTemplate(userName, orderViewDataProxy.getOrderTypeID(), orderViewDataProxy.getOrderSourceID(), viewId);
        if (viewTemplate == null) {
          throw new OrderViewNotFoundException("No workgroup view found for the user[" + userName + "] in the order[" + 
                  metaData.getOrderType(orderViewDataProxy.getOrderTypeID()).getDescription() + "/" + 
                  metaData.getOrderSource(orderViewDataProxy.getOrderSourceID()).getDescription() + "]");
        } 
      }
      runEntityOrderExclusionChecks(orderId, reqDomainId, orderViewDataProxy.getDomainID() );
      // Builds the order with the seven-argument getOrder. For a view-id proxy that makes it
      // editable, with DO or REDO mode depending on versioning.
      return getOrder(orderDataFormat, metaData, orderViewDataProxy, viewId, failOnAcceptError, filterNodes, dataFilter);
    } catch (SQLException x) {
      throw new InternalErrorException("Error retrieving order[" + orderId + "] viewId[" + viewId + "]", x);
    } catch (ProxyException x) {
      LOG.error("Error retrieving order[" + orderId + "] viewId[" + viewId + "]", x);
      convertProxyException(x);
      // Reached only when the ProxyException cause is not a SQLException, because
      // convertProxyException throws for SQL causes.
      return null;
    } finally {
      try {
        if (orderViewDataProxy != null) {
          if (orderViewDataProxy.getDataResultSet() != null) {
            orderViewDataProxy.getDataResultSet().close();
          }
          AbstractProxy.closeQuietly(orderViewDataProxy);
        }
      } catch (Exception x) {
        LOG.warn("Cannot close " + OrderViewAndDataProxy.class.getName() + " while retrieving order[" + orderId + "] viewId[" + viewId + "]", x);
      }
    }
  }
  
  /**
   * Finds the next order waiting at a task. The proxy is created with getData false, so order data
   * come from the cache or from a follow-up hist-id read.
   */
  @Override
  public Order getNextInstanceOfTask(int orderDataFormat, MetaData metaData, String task, long cartridgeId, boolean accept, String userName, long orderId, long[] states, TaskExecutionMode.Type executionMode, long[] rejectedOrderIDs, long reqDomainId) 
    throws OMSException, ProxyException {
    GetNextOrderAtTaskProxyCached proxy = null;
    ResultSet resultSet = null;
    try {
      proxy = createNextOrderAtTaskProxy(task, cartridgeId, accept, userName, orderId, false, states, executionMode, rejectedOrderIDs);
      resultSet = proxy.execute();
      // The exclusion check compares the requested domain with the domain reported by the proxy.
      // The orderId argument here is the caller's input, not the order the proxy found.
      runEntityOrderExclusionChecks(orderId, reqDomainId, proxy.getReqDomainId() );
      // The found order is registered with the cluster request balancer's current transaction
      // before any data are read.
      BusinessRequestBalancer.instance().addOrderToTransaction(proxy.getOrderID());
      boolean orderInCache = orderInCache(proxy.getOrderID());
      Order order;
      // The cache is used only for an unversioned order that is already cached. Versioned orders,
      // or orders not in the cache, go through getOrderByHistoryId so that the history node and
      // data are loaded from the database.
      if (orderInCache && !proxy.isOrderDataVersioned()) {
        Map<Long, Collection<Long>> pivotNodes = proxy.getPivotNodes(); 
        OrderViewTemplate viewTemplate = metaData.getOrderViewTemplate(proxy.getViewID(), proxy.getOrderTypeID(), proxy.getOrderSourceID());
        State state = metaData.getState(proxy.getStateID()); 


        ProcessPosition processPosition = metaData.getProcess(proxy.getProcessID()).getPosition(proxy.getProcessPositionID());
        Map<Long, TaskExecutionItem> taskExecutionHistories = Collections.emptyMap();
        // The history node starts with no task execution histories and LATEST_IN_HISTORY as its
        // change id, and is stored before the order object is built.
        OrderHistoryCacheNode orderHistoryCacheNode = new OrderHistoryCacheNode(viewTemplate, pivotNodes, proxy.getUserName(), 
                                                                                state, processPosition, proxy.getExecutionMode(),
                                                                                proxy.getCompensatedHistID(), proxy.getBaseHistID(), taskExecutionHistories, LATEST_IN_HISTORY, metaData.getState( proxy.getCompensatedStateID()));
        orderHistoryCacheNode.setCompensationTaskInSequentialContext( proxy.isCompensationTaskInSequentialContext() );
        addOrderHistoryCacheNode(proxy.getOrderID(), proxy.getOrderHistID(), orderHistoryCacheNode);
        ResultSet orderStateHistoryResultSet = proxy.getOrderStateHistoryResultSet();
        List<OrderStateTransaction> orderStateTransactionHistory = OrderStateHistoryHandlerEJB.getOrderStateTransactionHistory(orderStateHistoryResultSet);
        // The result set is null because the order data are already cached. The perspective is
        // built from the proxy's execution mode and base hist id.
        order = getOrder(orderDataFormat, metaData, userName, 
                    null, viewTemplate, proxy.getOrderID(), proxy.getReference(), Collections.<Long, Collection<Long>>emptyMap(), pivotNodes, 
                    proxy.getRemarkCount(), proxy.getPriority(), proxy.getOrderState(), proxy.getOrderTargetState(), 
                    true, proxy.isOrderDataVersioned(), DataPerspective.getDataPerspective(proxy.getExecutionMode(), new Long(proxy.getBaseHistID())), 
                    proxy.getCreationDate(), proxy.getExpectedOrderCompletionDate(), proxy.getRequestedDeliveryDate(),
                                    proxy.getExpectedStartDate(), proxy.getExpectedDuration(), proxy.getStartDate(),
                    null, proxy.getCompensationContext(), NO_ORDER_DATA_FILTERS ,orderStateTransactionHistory, reqDomainId);
        
        // An unknown state id from the proxy is reported as an internal error before the state is
        // assigned.
        if (state == null) {
          throw new InternalErrorException("Invalid State ID received from database: " + proxy.getStateID());
        }
        order.setState(state);

        ProcessPosition activity = orderHistoryCacheNode.getProcessPosition();
        order.setTask(activity.getTask());
        order.setOrderHistId(proxy.getOrderHistID());
        order.setRemarkCount(proxy.getRemarkCount());
        order.setExecutionMode(proxy.getExecutionMode());
        order.setCompensatedHistId(proxy.getCompensatedHistID());        
        order.setAcceptedUserName(proxy.getUserName());
        Map<Long, TaskExecutionItem> taskExecutionHist = Collections.emptyMap();
        order.setTaskExecutionHistories(taskExecutionHist);
        order.setOrderChangeId(LATEST_IN_HISTORY);
        order.setTransitionReason(orderHistoryCacheNode.getTransitionReason());
        
        // Automation events are sent only on the cache path here; the fallback hist-id read passes
        // accept false and sends none.
        AutomationEventInjector.sendEvents(proxy);
      } else {
        // Fallback arguments: accept false, activeThreadsOnly true, failOnAcceptError true and
        // securityBypass false, so the user's task access is checked.
        order = getOrderByHistoryId(orderDataFormat,  metaData, proxy.getOrderID(), proxy.getOrderHistID(), false, true, userName, true, false, NO_ORDER_DATA_FILTERS, reqDomainId);
      }
      return order;
    } catch (SQLException x) {
      throw new InternalErrorException("Error retrieving next order for task[" + task + "]", x);
    } catch (ProxyException x) {
      // ProxyException is declared by this method and passes through without conversion.
      throw x;
    } finally {
      // The result set, the data cursor and then the proxy are closed. Any failure is only logged.
      try {
        if (resultSet != null) {
          resultSet.close();
        }
        if (proxy != null) {
          if (proxy.getDataCursor() != null) {
            proxy.getDataCursor().close();
          }
          AbstractProxy.closeQuietly(proxy);
        }
      } catch (Exception x) {
        LOG.warn("Cannot close " + GetNextOrderAtTaskProxyCached.class.getName() + " while retrieving task[" + task + "]", x);
      }
    }
  }
  
  /**
   * Builds an order from a task proxy, then runs a separate hist-id proxy (with data) only to
   * learn the accepting user's name. The outer finally closes the task proxy's data result set
   * whichever way the method exits.
   */
  private Order getOrder(int orderDataFormat, MetaData metaData, GetOrderAtTaskProxyCached orderViewDataProxy, long reqDomainId) throws SQLException, OMSException {
    long orderViewID = orderViewDataProxy.getOutputViewID();
    OrderViewTemplate viewTemplate = metaData.getOrderViewTemplate(orderViewID, orderViewDataProxy.getOrderTypeID(), orderViewDataProxy.getOrderSourceID());
    ResultSet dataResultSet = orderViewDataProxy.getDataResultSet();
    ResultSet orderStateHistoryResultSet = orderViewDataProxy.getOrderStateHistoryResultSet();
    List<OrderStateTransaction> orderStateTransactionHistory = OrderStateHistoryHandlerEJB.getOrderStateTransactionHistory(orderStateHistoryResultSet);

    try {
    
      Map<Long, Collection<Long>> pivotNodes = orderViewDataProxy.getPivotNodes();     
          
      // The user name, editable true, the current perspective and the proxy's domain id are fed
      // into the subclass builder, along with the parsed state-transition history.
      Order order = getOrder(orderDataFormat, metaData, orderViewDataProxy.getUserName(), 
                             dataResultSet, 
                             viewTemplate, orderViewDataProxy.getOrderID(), orderViewDataProxy.getReference(), 
                             Collections.<Long, Collection<Long>>emptyMap(),
                             pivotNodes, 
                             orderViewDataProxy.getNumRemarks(), orderViewDataProxy.getPriority(), 
                             orderViewDataProxy.getOrderState(), orderViewDataProxy.getOrderTargetState(), 
                             true, orderViewDataProxy.isOrderDataVersioned(), DataPerspective.current(), 
                             orderViewDataProxy.getCreationDate(), orderViewDataProxy.getExpectedOrderDeliveryDate(), orderViewDataProxy.getRequestedDeliveryDate(),
                             orderViewDataProxy.getExpectedStartDate(),orderViewDataProxy.getExpectedDuration(),orderViewDataProxy.getStartDate(),
                             orderViewDataProxy.getProcessStatus(), orderViewDataProxy.getCompensationContext(), NO_ORDER_DATA_FILTERS, orderStateTransactionHistory, orderViewDataProxy.getDomainId() );
        
      State state = metaData.getState(orderViewDataProxy.getStateID());
      
      if (state == null) {
        throw new InternalErrorException("Invalid State ID received from database: " + orderViewDataProxy.getStateID());
      }
      order.setState(state);
        
      order.setProcessStatus(orderViewDataProxy.getProcessStatus());
      // The hist id is the one the proxy produced, and the second query below uses it.
      order.setOrderHistId(orderViewDataProxy.getNewOrderHistID());
      order.setRemarkCount(orderViewDataProxy.getNumRemarks());

      order.setExecutionMode(orderViewDataProxy.getExecutionMode());
      order.setCompensatedHistId(orderViewDataProxy.getCompensatedHistID());
      order.setOrderChangeId(LATEST_IN_HISTORY);
      order.setDomainId( orderViewDataProxy.getDomainId() );

      // Arguments accept false, activeThreadOnly false and getData true. The proxy is closed in
      // its own finally, and its user name is read afterwards from values captured during execute.
      OrderViewAndDataByHistIdProxy orderViewDataByHistIdProxy = createOrderViewAndDataHistIdProxy(orderViewDataProxy.getOrderID(), orderViewDataProxy.getNewOrderHistID(), false, false, orderViewDataProxy.getUserName(), true);
      try {
        orderViewDataByHistIdProxy.execute();
      } catch (ProxyException x) {
        LOG.error("Error retrieving order[" + orderViewDataProxy.getOrderID() + "] histId[" + orderViewDataProxy.getNewOrderHistID() + "]", x);
        // As elsewhere, SQL causes become typed exceptions; other causes fall through to the
        // InternalErrorException.
        convertProxyException(x);
        throw new InternalErrorException("Error retrieving order[" + orderViewDataProxy.getOrderID() + "] histId[" + orderViewDataProxy.getNewOrderHistID() + "]", x);
      } finally {
        try {
          if (orderViewDataByHistIdProxy != null) {
            if (orderViewDataByHistIdProxy.getDataResultSet() != null) {
              orderViewDataByHistIdProxy.getDataResultSet().close();
            }
            AbstractProxy.closeQuietly(orderViewDataByHistIdProxy);
          }
        } catch (Exception x) {
          LOG.warn("Cannot close " + OrderViewAndDataByHistIdProxy.class.getName() + " while retrieving order[" + orderViewDataProxy.getOrderID() + "] histId[" + orderViewDataProxy.getNewOrderHistID() + "]", x);
        }
      }        
      order.setAcceptedUserName(orderViewDataByHistIdProxy.getUserName());
      // Orders read by task carry an empty task execution history map.
      Map<Long, TaskExecutionItem> compensationHistories = Collections.emptyMap();
      order.setTaskExecutionHistories(compensationHistories);
      return order;
    } finally {
      if (dataResultSet != null) {
        dataResultSet.close();
      }
    }
  }
    
  /**
   * Subclass hook that builds an Order from the cached order data for the given template, filters,
   * pivots and perspective.
   */
  protected abstract Order getOrder(int orderDataFormat, MetaData metaData, String userName, OrderViewTemplate viewTemplate, long orderId, Map<Long, Collection<Long>> filterNodes, Map<Long, Collection<Long>> pivotNodes, boolean editable, DataPerspective dataPerspective, String[] orderDataFilters, long reqDomainId) throws SQLException, OMSException;
  
  /**
   * Subclass hook that builds an Order from a data result set. Callers pass null for dataResultSet
   * when the data are already cached, as in getNextInstanceOfTask.
   */
  protected abstract Order getOrder(int orderDataFormat, MetaData metaData, String userName, ResultSet dataResultSet, OrderViewTemplate viewTemplate, long orderId, String reference, Map<Long, Collection<Long>> filterNodes, Map<Long, Collection<Long>> pivotNodes, long remarkCount, short priority, OrderState.Type orderState, OrderState.Type orderTargetState, boolean editable, boolean orderDataVersioned, DataPerspective dataPerspective, Date creationDate, Date expectedOrderDeliveryDate, Date requestedDeliveryDate, Date expectedStartDate, GDuration expectedDuration, Date startDate, String processStatus, CompensationContext compensationContext, String[] orderDataFilters, List<OrderStateTransaction> orderStateTransactionHistory, long domainId) throws SQLException, OMSException ;
  
  /**
   * Called by getOrderHistoryCacheNode when the history node's perspective is CONTEMPORARY and
   * that perspective is not yet cached for writing.
   */
  protected abstract void loadContemporaryPerspectiveInCache(MetaData metaData, long orderId) throws OMSException;
  
  /**
   * Builds an order from a view-id or hist-id proxy. The concrete proxy type decides the pivot
   * nodes, editability and execution mode. A hist-id proxy also records a new history node under
   * the proxy's new hist id.
   */
  protected Order getOrder(int orderDataFormat, MetaData metaData, OrderViewAndDataProxy orderViewDataProxy, long viewId, boolean failOnAcceptError, Map<Long, Collection<Long>> filterNodes, String[] orderDataFilters) throws SQLException, OMSException {
    // A failed accept raises UnableToAcceptOrderException, and logs it, only when
    // failOnAcceptError is set. Otherwise the order is still built with the state the proxy
    // reports.
    if (orderViewDataProxy.getAccept() && !orderViewDataProxy.wasAccepted()) {
      if (failOnAcceptError) {   
        OMSCatalogLogger.logUnableToAccept(orderViewDataProxy.getOrderID(), orderViewDataProxy.getNewOrderHistID(), orderViewDataProxy.getUserName());
        throw new UnableToAcceptOrderException("Unable to accept order. OrderId: " + orderViewDataProxy.getOrderID());
      }
    }

    OrderViewTemplate viewTemplate = metaData.getOrderViewTemplate(viewId, orderViewDataProxy.getOrderTypeID(), orderViewDataProxy.getOrderSourceID());
    ResultSet dataResultSet = orderViewDataProxy.getDataResultSet();
    boolean editable = false;
    Map<Long, Collection<Long>> pivotNodes; 
    TaskExecutionMode.Type executionMode;
    // A view-id proxy gives an editable order in REDO mode when versioned and DO otherwise. A
    // hist-id proxy is editable only if an accept was asked for and succeeded. Any other proxy
    // type gets no pivots and a null execution mode.
    if (orderViewDataProxy instanceof OrderViewAndDataByViewIdProxyCached) {
      pivotNodes = ((OrderViewAndDataByViewIdProxyCached)orderViewDataProxy).getPivotNodes();
      editable = true;
      executionMode = orderViewDataProxy.isOrderDataVersioned() ? TaskExecutionMode.Type.REDO : TaskExecutionMode.Type.DO;
    } else 
    if (orderViewDataProxy instanceof OrderViewAndDataByHistIdProxyCached){
      pivotNodes = ((OrderViewAndDataByHistIdProxyCached)orderViewDataProxy).getPivotNodes();
      executionMode = ((OrderViewAndDataByHistIdProxyCached)orderViewDataProxy).getExecutionMode();
      if (orderViewDataProxy.getAccept() && orderViewDataProxy.wasAccepted()) {
        editable = true;
      }
    } else {
      pivotNodes = NO_PIVOT_NODES;
        executionMode = null; 
        LOG.warn("Unknown case: executionMode is Null");
    }

    ResultSet orderStateHistoryResultSet = orderViewDataProxy.getOrderStateHistoryResultSet();
    List<OrderStateTransaction> orderStateTransactionHistory = OrderStateHistoryHandlerEJB.getOrderStateTransactionHistory(orderStateHistoryResultSet);

    
    Order order = getOrder(orderDataFormat, metaData, orderViewDataProxy.getUserName(), 
                           dataResultSet, 
                           viewTemplate, orderViewDataProxy.getOrderID(), orderViewDataProxy.getReference(), 
                           filterNodes,
                           pivotNodes, 
                           orderViewDataProxy.getNumRemarks(), orderViewDataProxy.getPriority(), 
                           orderViewDataProxy.getOrderState(), orderViewDataProxy.getOrderTargetState(), 
                           editable, orderViewDataProxy.isOrderDataVersioned(), orderViewDataProxy.getDataPerspective(), 
                           orderViewDataProxy.getCreationDate(), orderViewDataProxy.getExpectedOrderCompletionDate(),  orderViewDataProxy.getRequestedDeliveryDate(), 
                           orderViewDataProxy.getExpectedStartDate(),orderViewDataProxy.getExpectedDuration(),orderViewDataProxy.getStartDate(),
                           orderViewDataProxy.getProcessStatus(), orderViewDataProxy.getCompensationContext(), orderDataFilters, orderStateTransactionHistory, orderViewDataProxy.getDomainID() );
        
    State state;
    // A successful accept sets state id 2 from metadata; otherwise the proxy's state id is used.
    if (orderViewDataProxy.getAccept()) {
      if (orderViewDataProxy.wasAccepted()) {
        state = metaData.getState(2L);
        // Creating and catching the exception only writes a stack trace to the warning log.
        // Processing continues with the accepted state.
        if ( ! (orderViewDataProxy instanceof OrderViewAndDataByHistIdProxy) ) {
          try {
          throw new RuntimeException("Unexpected accept status from OrderViewAndDataByViewId proxy - please report to MetaSolv Customer Care: ");
          } catch (RuntimeException x) {
            LOG.warn(x.getLocalizedMessage(), x);
          }
        }

      } else {
        state = metaData.getState(orderViewDataProxy.getStateID());
      }
    } else { 
      state = metaData.getState(orderViewDataProxy.getStateID());
    }

    if (state == null) {
      throw new InternalErrorException("Invalid State ID received from database: " + orderViewDataProxy.getStateID());
    }
        
    order.setExecutionMode(executionMode);
    
    // createOrderViewAndDataHistIdProxy returns OrderViewAndDataByHistIdProxyCached, and the casts
    // to that cached type below rely on it. The history node built here gets process status,
    // transition reason and sequential-context flag, and is cached under (order id, new hist id).
    if (orderViewDataProxy instanceof OrderViewAndDataByHistIdProxy) {
      long processID = ((OrderViewAndDataByHistIdProxy)orderViewDataProxy).getProcessID();
      long processPositionID = ((OrderViewAndDataByHistIdProxy)orderViewDataProxy).getProcessPositionID();
      ProcessPosition processPosition = metaData.getProcess(processID).getPosition(processPositionID);
      order.setTask(processPosition.getTask());
      long compensatedHistId = ((OrderViewAndDataByHistIdProxy)orderViewDataProxy).getCompensatedHistID();
      order.setCompensatedHistId(compensatedHistId);
      long compensatedStateId = ((OrderViewAndDataByHistIdProxy)orderViewDataProxy).getCompensatedStateID();
      long baseHistID = ((OrderViewAndDataByHistIdProxy)orderViewDataProxy).getBaseHistID();
      Map<Long, TaskExecutionItem> taskExceutionHistoriesMap = ((OrderViewAndDataByHistIdProxyCached)orderViewDataProxy).getTaskExecutionHistoriesMap();   
      order.setTaskExecutionHistories(taskExceutionHistoriesMap);
      long compensationID = ((OrderViewAndDataByHistIdProxyCached)orderViewDataProxy).getCurrentContextId(); 
      order.setOrderChangeId(compensationID);
      String transitionReason = ((OrderViewAndDataByHistIdProxy)orderViewDataProxy).getTransitionReason(); 
      order.setTransitionReason(transitionReason);
      OrderHistoryCacheNode orderHistoryCacheNode = new OrderHistoryCacheNode(viewTemplate, pivotNodes, orderViewDataProxy.getUserName(), 
                                                                              state, processPosition, executionMode,
                                                                              compensatedHistId, baseHistID, taskExceutionHistoriesMap, compensationID, metaData.getState( compensatedStateId));
      orderHistoryCacheNode.setProcessStatus(orderViewDataProxy.getProcessStatus());
      orderHistoryCacheNode.setTransitionReason(transitionReason);
      orderHistoryCacheNode.setCompensationTaskInSequentialContext( ((OrderViewAndDataByHistIdProxy)orderViewDataProxy).isCompensationTaskInSequentialContext() );
      addOrderHistoryCacheNode(orderViewDataProxy.getOrderID(), orderViewDataProxy.getNewOrderHistID(), orderHistoryCacheNode);
    }

    // These final settings apply to both proxy types; the state is the one resolved above.
    order.setState(state);
    order.setOrderHistId(orderViewDataProxy.getNewOrderHistID());
    order.setProcessStatus(orderViewDataProxy.getProcessStatus());
    order.setRemarkCount(orderViewDataProxy.getNumRemarks());
    order.setProcessStatus(orderViewDataProxy.getProcessStatus());
    order.setAcceptedUserName(orderViewDataProxy.getUserName());
    order.setDomainId(orderViewDataProxy.getDomainID());
    
    return order;
  }
    
  /**
   * Variant of the seven-argument builder that takes a change context id and merges pivot nodes
   * into the caller's filter map. It requires an OrderViewAndDataByHistIdProxyCached, because the
   * unconditional cast below throws ClassCastException for any other proxy type.
   */
  protected Order getOrder(int orderDataFormat, MetaData metaData, OrderViewAndDataProxy orderViewDataProxy, long viewId, boolean failOnAcceptError, long contextId, Map<Long, Collection<Long>> filterNodes, String[] orderDataFilters) throws SQLException, OMSException {
    if (orderViewDataProxy.getAccept() && !orderViewDataProxy.wasAccepted()) {
      if (failOnAcceptError) {
        OMSCatalogLogger.logUnableToAccept(orderViewDataProxy.getOrderID(), orderViewDataProxy.getNewOrderHistID(), orderViewDataProxy.getUserName());
        throw new UnableToAcceptOrderException("Unable to accept order. OrderId: " + orderViewDataProxy.getOrderID());
      }
    }
    
    OrderViewTemplate viewTemplate = metaData.getOrderViewTemplate(viewId, orderViewDataProxy.getOrderTypeID(), orderViewDataProxy.getOrderSourceID());
    ResultSet dataResultSet = orderViewDataProxy.getDataResultSet();
    boolean editable = false;
    Map<Long, Collection<Long>> pivotNodes; 
    TaskExecutionMode.Type executionMode;
    
    if (orderViewDataProxy instanceof OrderViewAndDataByViewIdProxyCached) {
      pivotNodes = ((OrderViewAndDataByViewIdProxyCached)orderViewDataProxy).getPivotNodes();
      editable = true;
      executionMode = orderViewDataProxy.isOrderDataVersioned() ? TaskExecutionMode.Type.REDO : TaskExecutionMode.Type.DO;
    } else 
    if (orderViewDataProxy instanceof OrderViewAndDataByHistIdProxyCached){
      pivotNodes = ((OrderViewAndDataByHistIdProxyCached)orderViewDataProxy).getPivotNodes();
      executionMode = ((OrderViewAndDataByHistIdProxyCached)orderViewDataProxy).getExecutionMode();
      if (orderViewDataProxy.getAccept() && orderViewDataProxy.wasAccepted()) {
        editable = true;
      }
    } else {
      pivotNodes = NO_PIVOT_NODES;
        executionMode = null; 
        LOG.warn("Unknown case: executionMode is Null");
    }
    
    // When both maps hold entries, the pivot nodes are written into the caller's filterNodes map
    // and replace any entry with the same key. For example, filters {7:[1]} and pivots {7:[2],
    // 9:[3]} become {7:[2], 9:[3]}. Empty maps, including Collections.emptyMap, are never written
    // to.
    if ( MapUtils.isNotEmpty(pivotNodes) && MapUtils.isNotEmpty( filterNodes ) ) {
      filterNodes.putAll( pivotNodes );
    } else if ( MapUtils.isNotEmpty(pivotNodes) ) {
      Map<Long, Collection<Long>> filtersAndPivots = pivotNodes;
    }
    
    OrderViewAndDataByHistIdProxyCached orderDataProxy = ((OrderViewAndDataByHistIdProxyCached)orderViewDataProxy);
    DataPerspective dataPerspective;
    // With the LATEST_IN_HISTORY marker the proxy's own perspective is used. Any other contextId
    // builds a perspective for that context from the execution mode and base hist id.
    if ( contextId == LATEST_IN_HISTORY.longValue() ) {
      dataPerspective = orderDataProxy.getDataPerspective();
    } else {
      dataPerspective = DataPerspective.getDataPerspective( orderDataProxy.getExecutionMode(), Long.valueOf( orderDataProxy.getBaseHistID() ), contextId);
    }
    
    ResultSet orderStateHistoryResultSet = orderViewDataProxy.getOrderStateHistoryResultSet();
    List<OrderStateTransaction> orderStateTransactionHistory = OrderStateHistoryHandlerEJB.getOrderStateTransactionHistory(orderStateHistoryResultSet);
    Order order = getOrder(orderDataFormat, metaData, orderViewDataProxy.getUserName(), 
                           dataResultSet, 
                           viewTemplate, orderViewDataProxy.getOrderID(), orderViewDataProxy.getReference(), 
                           filterNodes,
                           pivotNodes, 
                           orderViewDataProxy.getNumRemarks(), orderViewDataProxy.getPriority(), 
                           orderViewDataProxy.getOrderState(), orderViewDataProxy.getOrderTargetState(), 
                           editable, orderViewDataProxy.isOrderDataVersioned(), dataPerspective, 
                           orderViewDataProxy.getCreationDate(), orderViewDataProxy.getExpectedOrderCompletionDate(),orderViewDataProxy.getRequestedDeliveryDate(), 
                           orderViewDataProxy.getExpectedStartDate(),orderViewDataProxy.getExpectedDuration(),orderViewDataProxy.getStartDate(),
                           orderViewDataProxy.getProcessStatus(), orderViewDataProxy.getCompensationContext(), orderDataFilters, orderStateTransactionHistory, orderViewDataProxy.getDomainID());            
    State state;
    // The accepted state is chosen the same way as in the seven-argument builder.
    if (orderViewDataProxy.getAccept()) {
      if (orderViewDataProxy.wasAccepted()) {
        state = metaData.getState(2L);
        if ( ! (orderViewDataProxy instanceof OrderViewAndDataByHistIdProxy) ) {
          try {
            throw new RuntimeException("Unexpected accept status from OrderViewAndDataByViewId proxy - please report to MetaSolv Customer Care: ");
          } catch (RuntimeException x) {
            LOG.warn(x.getLocalizedMessage(), x);
          }
        }

      } else {
        state = metaData.getState(orderViewDataProxy.getStateID());
      }
    } else {
      state = metaData.getState(orderViewDataProxy.getStateID());
    }

    if (state == null) {
      throw new InternalErrorException("Invalid State ID received from database: " + orderViewDataProxy.getStateID());
    }
        
    order.setExecutionMode(executionMode);
    
    // The history node is built and cached as in the seven-argument builder, with the proxy's
    // current context id as the node's change id.
    if (orderViewDataProxy instanceof OrderViewAndDataByHistIdProxy) {
      long processID = ((OrderViewAndDataByHistIdProxy)orderViewDataProxy).getProcessID();
      long processPositionID = ((OrderViewAndDataByHistIdProxy)orderViewDataProxy).getProcessPositionID();
      ProcessPosition processPosition = metaData.getProcess(processID).getPosition(processPositionID);
      order.setTask(processPosition.getTask());
      long compensatedHistId = ((OrderViewAndDataByHistIdProxy)orderViewDataProxy).getCompensatedHistID();
      order.setCompensatedHistId(compensatedHistId);
      long compensatedStateId = ((OrderViewAndDataByHistIdProxy)orderViewDataProxy).getCompensatedStateID();
      long baseHistID = ((OrderViewAndDataByHistIdProxy)orderViewDataProxy).getBaseHistID();
      Map<Long, TaskExecutionItem> taskExecutionHistoriesMap = ((OrderViewAndDataByHistIdProxyCached)orderViewDataProxy).getTaskExecutionHistoriesMap();   
      order.setTaskExecutionHistories(taskExecutionHistoriesMap);
      long compensationID = ((OrderViewAndDataByHistIdProxyCached)orderViewDataProxy).getCurrentContextId(); 
      String transitionReason = ((OrderViewAndDataByHistIdProxy)orderViewDataProxy).getTransitionReason(); 
      order.setTransitionReason(transitionReason);
      OrderHistoryCacheNode orderHistoryCacheNode = new OrderHistoryCacheNode(viewTemplate, pivotNodes, orderViewDataProxy.getUserName(), 
                                                                              state, processPosition, executionMode,
                                                                              compensatedHistId, baseHistID, taskExecutionHistoriesMap, compensationID, metaData.getState( compensatedStateId));
      orderHistoryCacheNode.setProcessStatus(orderViewDataProxy.getProcessStatus());
      orderHistoryCacheNode.setTransitionReason(transitionReason);
      
      boolean isInSequentialContext = ((OrderViewAndDataByHistIdProxy)orderViewDataProxy).isCompensationTaskInSequentialContext();
      orderHistoryCacheNode.setCompensationTaskInSequentialContext( isInSequentialContext );
      addOrderHistoryCacheNode(orderViewDataProxy.getOrderID(), orderViewDataProxy.getNewOrderHistID(), orderHistoryCacheNode);
    }

    order.setState(state);
    order.setOrderHistId(orderViewDataProxy.getNewOrderHistID());
    order.setRemarkCount(orderViewDataProxy.getNumRemarks());
    order.setProcessStatus(orderViewDataProxy.getProcessStatus());
    order.setAcceptedUserName(orderViewDataProxy.getUserName());
    order.setDomainId(orderViewDataProxy.getDomainID());
    
    return order;
  }

  /**
   * Boxes both ids and delegates to the protected method.
   */
  @Override
  public OrderHistoryCacheNode getOrderHistoryCacheNode(MetaData metaData, long orderId, long orderHistId, boolean loadRedoCacheIfNotPresent) throws OMSException  {
    return getOrderHistoryCacheNode(metaData, new Long(orderId), new Long(orderHistId), loadRedoCacheIfNotPresent);
  }
  
  /**
   * Returns the history node for an order and hist id, loading the order when needed. A missing
   * node, or a node whose CURRENT perspective data are not cached, triggers loadOrderByHistoryId.
   * A CONTEMPORARY perspective that is not cached triggers loadContemporaryPerspectiveInCache
   * instead.
   */
  protected OrderHistoryCacheNode getOrderHistoryCacheNode(MetaData metaData, Long orderId, Long orderHistId, boolean loadRedoCacheIfNotPresent) throws OMSException {
      MultiKey key = new MultiKey(orderId, orderHistId);
      OrderHistoryCacheNode cachedHistory = ORDER_HISTORY_CACHE.get(key);
      DataPerspective dataPerspective;
      boolean needToloadOrderCache;
      
      if ( cachedHistory == null ) {
        // A negative hist id with no cached node returns null without touching the database.
        if (orderHistId < 0) {
          return null;
        }
        dataPerspective = null;
        needToloadOrderCache = true;
      } else {
        dataPerspective = DataPerspective.getDataPerspective(cachedHistory.getExecutionMode(), DataPerspective.LATEST_IN_HISTORY);
        // A CONTEMPORARY node does not need its order data when the caller did not ask for the
        // redo cache, so no cache check is made.
        if ( DataPerspective.Type.CONTEMPORARY == dataPerspective.getEnumValue()  &&  ! loadRedoCacheIfNotPresent) {
          needToloadOrderCache = false;
        } else {
          needToloadOrderCache = ! orderInCache(orderId, dataPerspective, OrderCacheManager.AccessType.WRITE);          
        }
      }
      // Because && binds tighter than ||, this reads: node missing, or (load needed and
      // perspective CURRENT). For example, a cached CONTEMPORARY node that needs loading skips
      // this block and is handled further down.
      if (cachedHistory == null || needToloadOrderCache && DataPerspective.Type.CURRENT == DataPerspective.getType(dataPerspective)) {
        // Loading the order populates the history cache.
        loadOrderByHistoryId(NO_ORDER_DATA_FORMAT, metaData, orderId, orderHistId, false,false, "oms-internal",  false, true);
        // loadOrderByHistoryId must have stored a node under the same key, because the lines that
        // follow dereference it to rebuild the perspective and the load flag.
        if (cachedHistory == null) {
          cachedHistory = ORDER_HISTORY_CACHE.get(key);
          dataPerspective = DataPerspective.getDataPerspective(cachedHistory.getExecutionMode(), DataPerspective.LATEST_IN_HISTORY);
          needToloadOrderCache = ! orderInCache(orderId, dataPerspective, OrderCacheManager.AccessType.WRITE);          
        }
      }
      // getType is called on a perspective that is still null when the node was missing and the
      // method returned early. That case never reaches here because the reload above assigns it.
      if (DataPerspective.Type.CONTEMPORARY ==  DataPerspective.getType(dataPerspective) 
          && needToloadOrderCache) {
        loadContemporaryPerspectiveInCache( metaData, orderId );
      }
      return cachedHistory;
  }

  /**
   * Overwrites any existing node for the same order and hist id.
   */
  protected void addOrderHistoryCacheNode(Long orderId, Long orderHistId, OrderHistoryCacheNode cacheNode) {
    ORDER_HISTORY_CACHE.put(new MultiKey(orderId, orderHistId), cacheNode);    
  }

  /**
   * Removal makes the next hist-id read go to the database and rebuild the node.
   */
  @Override
  public void removeOrderHistoryCacheNode(Long orderId, Long orderHistId) {
    ORDER_HISTORY_CACHE.remove(new MultiKey(orderId, orderHistId));    
  }

  @Override
  public long getNextOrderNodeIndex(Long orderId) {
    return idGenerator.getNextId(orderId);
  }
  
  /**
   * Delegates to the static loader so the static paths share the same cache.
   */
  @Override
  public OrderTypeNSource getOrderTypeNSource(long orderId) throws OMSException {
      return getOrderTypeAndSource(orderId);
  }
  
  /**
   * Checks the type-and-source cache first. On a miss it runs GetCartridgeIDProxy and stores the
   * result under the order id. A null result is logged as an error and returned. A ProxyException
   * with a non-SQL cause also ends in a null return.
   */
  protected static OrderTypeNSource getOrderTypeAndSource(long orderId) throws OMSException {
	  GetCartridgeIDProxy cartIDbyOrdIDProxy = null;
    try {
       OrderTypeNSource typeNSource = ORDER_TYPE_AND_SOURCE_CACHE.get(new Long(orderId));
       if (typeNSource == null) {
         cartIDbyOrdIDProxy = new GetCartridgeIDProxy(orderId);
         cartIDbyOrdIDProxy.execute();
         typeNSource = cartIDbyOrdIDProxy.getOrderTypeNSource();
         ORDER_TYPE_AND_SOURCE_CACHE.put(new Long(orderId), typeNSource);
       }

       if ( LOG.isErrorEnabled() && (typeNSource == null) ) {
         LOG.error(String.format("Order type and source for order %d could not be found", orderId));
       }
       return typeNSource;
    } catch (ProxyException x) {
      if ( LOG.isErrorEnabled() ) {
        LOG.error("Error retrieving type and source for order[" + orderId + "]", x);
      }
      convertProxyException(x);
      return null;
    } finally {
      AbstractProxy.closeQuietly(cartIDbyOrdIDProxy);
    }
  }

  
  
  /**
   * Converts a ProxyException whose cause is a SQLException into a typed OMSException, picked by
   * the first error-code array that contains the code. Codes in no array give a generic
   * OMSException. A non-SQL cause makes the method return normally, so each caller decides what
   * follows.
   */
  protected static void convertProxyException(ProxyException proxyEx) throws OMSException {
    Throwable cause = proxyEx.getCause();
    if (cause instanceof SQLException) {
      SQLException sqlCause = (SQLException)cause;
      if (AbstractHandlerEJB.isOneOf(sqlCause, ORDER_VIEW_NOT_FOUND_ERRORCODES)) {
        throw new OrderViewNotFoundException(sqlCause.getMessage());
      } else
      if (AbstractHandlerEJB.isOneOf(sqlCause, ORDER_NOT_FOUND_ERRORCODES)) {
        throw new OrderNotFoundException(sqlCause.getMessage());
      } else
      if (AbstractHandlerEJB.isOneOf(sqlCause, ORDER_UPDATE_FAILED_ERRORCODES)) {
        throw new OrderUpdateFailedException(sqlCause.getMessage());
      }
      else if (AbstractHandlerEJB.isOneOf(sqlCause, NOT_AUTHORIZED_ERRORCODES)) {
        throw new OMSSecurityException(sqlCause.getMessage());
      }
      else {
        throw new OMSException("Generic OMS exception", proxyEx);
      }
    }
  }
  
  /**
   * Instance wrapper around the static formatter.
   */
  @Override
  public DataValue getDataNodeValue(DataType dataType, Object simpleValue, DataFormatFactory formatFactory) {
    return formatDataNodeValue(dataType, simpleValue, formatFactory);
  }
  
  /**
   * The storage kind decides which holder is filled. Numeric storage accepts a Double, or a String
   * parsed to one, and anything unparsable leaves it null. CLOB and text storage cast the value to
   * String, so a non-String object throws ClassCastException. The type switch then builds the
   * DataValue. An InvalidDataValue is logged and null is returned.
   */
  public static DataValue formatDataNodeValue(DataType dataType, Object simpleValue, DataFormatFactory formatFactory) {
    Double dblValue = null;
    String txtValue = null;
    String clobValue = null;

	  try {
	    if (dataType.isNumericStorage()) {
	      // Example: "12.5" becomes 12.5, while "abc" fails to parse and leaves dblValue null. Any
	      // other object type, such as an Integer, also leaves it null.
	      try {
		      if (simpleValue instanceof Double ) {
	          dblValue = (Double) simpleValue ;
		      } else if (simpleValue instanceof String) {
		        String s = (String) simpleValue;
		        dblValue = Double.parseDouble(s);
		      }
	      } catch (NumberFormatException e) {
	        dblValue = null;
	      }

	    } else if (dataType.isClobStorage()) {
	      clobValue = (String) simpleValue;

	    } else {
	      txtValue =  (String) simpleValue;
	    }

	    switch (dataType.getType()) {
	      case DataType.BOOLEAN :
	        return new DVBoolean(dataType, txtValue);
	      case DataType.CURRENCY :
	        // A null currency or numeric value still yields a DataValue holding null rather than a
	        // null result.
	        if (dblValue == null) {
	          return new DVCurrency(dataType, null);
	        }
	        else {
	          return new DVCurrency(dataType, dblValue.doubleValue());
	        }
	      case DataType.DATE :
	        // Date and date-time text are parsed by the format the factory supplies for this data
	        // type; a parse failure surfaces as InvalidDataValue.
	        return formatFactory.createDataFormat(dataType).parse(txtValue, dataType);
	      case DataType.DATETIME :
	        return formatFactory.createDataFormat(dataType).parse(txtValue, dataType);
	      case DataType.LOOKUP :
	        return new DVLookup(dataType, txtValue);
	      case DataType.NUMERIC :
	        if (dblValue == null) {
	          return new DVNumeric(dataType, null);
	        }
	        else {
	          // Numbers are round-tripped through Double.toString before parsing. For example,
	          // 12.5 is passed as "12.5", and 1.0E7 in scientific form.
	          return formatFactory.createDataFormat(dataType).parse(dblValue.toString(), dataType);
	        }
	      case DataType.PHONE :
	        return new DVPhone(dataType, txtValue);
	      case DataType.TEXT :
	        return new DVText(dataType, txtValue);
	      case DataType.XML :
	        return new DVXml(dataType, clobValue);
	      default :
	        return new DVText(dataType, txtValue);
	    }
	  } catch (InvalidDataValue idv) {
	    // Invalid values are logged and null is returned.
      LOG.error("AbstractOrderCacheManager.getDataNodeValue: " + "InvalidDataException " + idv.getMessage() + ". Returning null as DataValue", idv);
	  }
	  return null;
  }

  /**
   * Creates the task proxy. getData controls whether the order data rows are fetched along with
   * the view and state columns.
   */
  protected static GetOrderAtTaskProxyCached createOrderViewAndDataTaskIdProxy(long orderId, long taskId, char taskType, String userName, boolean getData) {
    return new GetOrderAtTaskProxyCached(orderId, taskId, taskType, userName, getData);
  }
  
  /**
   * Creates the next-order-at-task proxy; note that its constructor's argument order differs from
   * this method's.
   */
  protected static GetNextOrderAtTaskProxyCached createNextOrderAtTaskProxy(String task, long cartridgeId, boolean accept, String userName, long orderId, boolean getData, long[] states, TaskExecutionMode.Type executionMode, long[] rejectedOrderIDs) {
    return new GetNextOrderAtTaskProxyCached(task, userName, accept, states, cartridgeId, orderId, getData, executionMode, rejectedOrderIDs);
  }
  
  /**
   * Always returns the cached hist-id proxy subtype that the getOrder overloads cast to.
   */
  protected static OrderViewAndDataByHistIdProxy createOrderViewAndDataHistIdProxy(long orderId, long histId, boolean accept, boolean activeThreadOnly, String userName, boolean getData) {
    return new OrderViewAndDataByHistIdProxyCached(orderId, histId, accept, activeThreadOnly, userName, getData);
  }
  
  /**
   * Uses hist id -1, which getOrderByViewIdFromDatabase treats as "no specific history" when
   * deciding whether to fetch data.
   */
  protected static OrderViewAndDataByViewIdProxy createOrderViewAndDataViewIdProxy(long orderId, long viewId, String userName, boolean getData) {
	return createOrderViewAndDataViewIdProxy(orderId, viewId, -1, userName, getData);
  }

  protected static OrderViewAndDataByViewIdProxy createOrderViewAndDataViewIdProxy(long orderId, long viewId, long histID, String userName, boolean getData) {
    return new OrderViewAndDataByViewIdProxyCached(orderId, viewId, histID, userName, getData);
  }
  
  /**
   * A null requester is never privileged. With no owner every state passes. With an owner, state
   * ids 3 and 2 require the requester to match the owner ignoring case, state id 4 always fails,
   * and other ids pass. For example, owner "userA" with requester "USERA" in state 2 returns true.
   * The state is read only when an owner is set.
   */
  protected static boolean checkPrivileges(State state, String taskOwner, String requesterUsername) {
    if (requesterUsername == null) {
      return false;
    }
    if (taskOwner != null) {
      if (state.getID() == 3L) {
        if (!taskOwner.equalsIgnoreCase(requesterUsername)) {
          return false;
        }
      } else if (state.getID() == 2L) {
        if (!taskOwner.equalsIgnoreCase(requesterUsername)) {
          return false;
        }
      } else if (state.getID() == 4L) {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks for any mandatory/max instance validation errors.
   */
  @Override
  public void checkNodes(MetaData metaData, long orderId, long orderHistId, Status status) throws OMSException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Performing mandatory and max instance checks before transition on orderId[" + orderId + "] orderHistId[" + orderHistId + "] status[" + status.getMnemonic()+ "]");
    }
    
  	// The public entry checks both minimum (mandatory) and maximum instance counts.
  	InstanceCheckOrderVisitor.InstanceCheckType instanceCheckNeeded = InstanceCheckOrderVisitor.InstanceCheckType.CHECK_MANDATORY_AND_MAX_INSTANCES;
	// The history node is loaded without the redo cache. The check runs only when the node has a
	// process position that requires a mandatory check for this status.
	OrderHistoryCacheNode  historyCacheNode = getOrderHistoryCacheNode(metaData, orderId, orderHistId, false);
      if ((historyCacheNode.getProcessPosition() != null) && historyCacheNode.getProcessPosition().mandatoryCheckRequired(status)) {
    	  checkNodes(orderId, orderHistId, historyCacheNode, instanceCheckNeeded);
      } else {
    	  if (LOG.isDebugEnabled()) {
    	      LOG.debug("Mandatory check not required for transition on order[" + orderId + "] orderHistId[" + orderHistId + "] status[" + status.getMnemonic() + "]");
    	    }
      }
  }
  
  /**
   * Loads the history node and checks with the given check type; createOrder uses it with the
   * max-instances-only check.
   */
  private void checkNodes(MetaData metaData, long orderId, long orderHistId, InstanceCheckOrderVisitor.InstanceCheckType instanceCheckNeeded) throws OMSException {
	  OrderHistoryCacheNode  historyCacheNode = getOrderHistoryCacheNode(metaData, orderId, orderHistId, false);
	  checkNodes(orderId,orderHistId,historyCacheNode,instanceCheckNeeded);
  }
  
  /**
   * Walks the order from the template's root view node in the current perspective with WRITE
   * access, passing the history node's pivot nodes for both visitor maps. Minimum-instance errors
   * are raised first, as MandatoryCheckException, and are logged with the first failing node.
   * Maximum-instance errors come second, as OrderUpdateFailedException.
   */
  private void checkNodes(long orderId, long orderHistId,OrderHistoryCacheNode  historyCacheNode,InstanceCheckOrderVisitor.InstanceCheckType instanceCheckNeeded) throws OMSException {
	    DataPerspective dataPerspective = DataPerspective.current();
	      InstanceCheckOrderVisitor instanceCheckOrderVisitor = new InstanceCheckOrderVisitor(DataBaseFormatFactory.instance(), historyCacheNode.getPivotNodes(), historyCacheNode.getPivotNodes());
	      instanceCheckOrderVisitor.setCheckNeeded( instanceCheckNeeded );
	      
	      visitOrder(orderId, historyCacheNode.getOrderViewTemplate().getRootViewNode(), instanceCheckOrderVisitor, dataPerspective, OrderCacheManager.AccessType.WRITE);
	      if (instanceCheckOrderVisitor.hasMinInstancesCheckErrors()) {
	        Map<String, Collection<ViewNode>> minInstancesCheckErrors = instanceCheckOrderVisitor.getMinInstancesCheckErrors();
		  MandatoryCheckException x = new MandatoryCheckException(orderId, orderHistId, instanceCheckOrderVisitor.getMinInstancesCheckErrorCount(), minInstancesCheckErrors); 
		  OMSCatalogLogger.logMandatoryCheckFailed(String.valueOf(orderId), 
				                                   String.valueOf(orderHistId), 
				                                   String.valueOf(instanceCheckOrderVisitor.getMinInstancesCheckErrorCount()), 
				                                   x.getFirstViewNode().getMnemonic(),
				                                   x.getFirstViewNode().getNodeTypeCode());
		  throw x;
	      }
	      
	      if ( instanceCheckOrderVisitor.hasMaxInstancesCheckErrors() ) {
	    	  ViewNode firstFailedNode = instanceCheckOrderVisitor.getFirstMaxInstancesErrorViewNode();
	        throw new OrderUpdateFailedException("Too many instances for node[" + firstFailedNode.getMnemonicPath().toString() + 
	                                             "] on orderId[" + orderId + "]. Max instances allowed[" + 
	                                             firstFailedNode.getMaxInstances() + "]");
	      }
  }
  
  /**
   * Seeds the shared node index generator for one order so that later indexes continue from the
   * given value.
   */
  @Override
  public void setNodeIndexGeneratorSeedValue( Long orderId, Long seedValue ) {
    idGenerator.setNodeIndexGeneratorSeedValue( orderId, seedValue );
  }
  
  /**
   * Drops the order's node index state from the shared generator.
   */
  @Override
  public void clearNodeIndexGenerator( Long orderId ) {
    idGenerator.removeOrder( orderId );    
  }
  
  /**
   * Decides whether a cached history node must be dropped before an accepting read; a read without
   * accept never evicts. With an accepting user recorded, eviction needs state RECEIVED, or
   * ASSIGNED with the same user ignoring case, or any state at or above SUSPEND_START_INDEX. With
   * no accepting user, any state id other than 2 is evicted.
   */
  private boolean evictHistoryCacheNodeForcefully(OrderHistoryCacheNode orderHistoryCacheNode,
                                                  long orderId,
                                                  long orderHistId,
                                                  boolean accept,
                                                  String userName) {
    
    boolean evicted = false;
    if ( orderHistoryCacheNode  != null ){
      //In case of order is already accepted
      if ( orderHistoryCacheNode.getAcceptedByUserId() != null ) {
        if ( ( orderHistoryCacheNode.getState().getID() == 
                             State.RECEIVED || 
               ( ( orderHistoryCacheNode.getState().getID() == State.ASSIGNED ) && 
                 ( orderHistoryCacheNode.getAcceptedByUserId().equalsIgnoreCase(userName) ) 
                       || orderHistoryCacheNode.getState().getID() >= State.SUSPEND_START_INDEX
               ) 
              ) && accept )  {
          this.removeOrderHistoryCacheNode( new Long( orderId ) , new Long(orderHistId) );
          evicted = true;
        }
      } else {
        if ( accept && ( orderHistoryCacheNode.getState().getID() != 
                                       2L )) {
          this.removeOrderHistoryCacheNode( new Long( orderId ) , new Long(orderHistId) );
          evicted = true;
        }
      }
    }
    if ( LOG.isDebugEnabled() ) {
      if (evicted) {
        LOG.debug("Forcefully evict history:" + orderHistId + " accept:" + accept);
      }
    }
      return evicted;
  }
  
  protected abstract Element createOrderElement(MetaData metaData, Document xmlDocument, XMLDataFormatFactory dataFormatFactory, long orderID) throws OMSException;
    
  /**
   * Wraps the subclass-built order element in a new OrderDocument as its document element.
   */
  protected Document createOrderDocument(MetaData metaData, XMLDataFormatFactory dataFormatFactory, long orderID) throws OMSException {
    OrderDocument orderDoc = new OrderDocument();
    Element orderElement = createOrderElement(metaData, orderDoc, dataFormatFactory, orderID);
    orderDoc.setDocumentElement( orderElement );
    
    return orderDoc;
  }
  
  /**
   * Executes the lock proxy and returns it; closeQuietly runs in finally before the caller
   * receives it. SQL causes become typed exceptions, and other ProxyExceptions are rethrown as
   * they are.
   */
  @Override
  public LockRootProcessProxy lockOrderRootProcess(long orderId) throws OMSException, ProxyException  {
    LockRootProcessProxy lockRootProcessProxy = new LockRootProcessProxy(orderId);
    try {
      lockRootProcessProxy.execute();
      return lockRootProcessProxy;
    } catch (ProxyException x) {
      LOG.error("Error retrieving order[" + orderId + "]", x);
      convertProxyException(x);
      throw x;
    } finally {
      AbstractProxy.closeQuietly(lockRootProcessProxy);
    }
  }
  

  @Override
  public Order createOrder(MetaData metaData, OrderViewTemplate creationView, String reference, long remarkCount, Short priority,
                            String userName, NodeChangeData orderData, boolean addMandatory, int clientType ) throws OMSException {
	  
	  // Holds the allocated order id; it is replaced by the reset id only when the retry insert
	  // succeeds.
	  long newOrderID = 0 ;
	  
	    //   1) Get the entity domain of the order type
	    long domainId = metaData.getEntityDomainId(creationView.getOrderType().getMnemonic());
	    
	    //   2) Find the applicable partitioning realm (by domain, cartridge and order type)
	    long partitioningRealmId = PartitioningRealmMetaData
	                               .getInstance()
	                               .findRealm(domainId, creationView.getCartridge(),creationView.getOrderType()).getRealmId();
	    
	    //   3) Obtain the next order id within the partitioning realm
	   
		if (LOG.isDebugEnabled()) {
		      LOG.debug("Getting next order id for partitioning realm id=" + partitioningRealmId);
		}
	
		try {
		    // Errors from id allocation are rewrapped so that database messages carry the
		    // administrator prefix.
		    newOrderID = HandlerFactoryProxy.getHandlerFactory().getNextOrderId(partitioningRealmId);
		} catch (OMSException e) {
		  throw addCustomMessageToDBException( e );
		}
	    
        long viewId = creationView.getID();
        // Stays -1 unless the first insert fails with a retryable code.
        long resetOrderID = -1;
        
        // A null orderData is replaced by an empty "_root" node so that the node builder always
        // has a root.
        NodeChangeData targetNodeChangeData = getTargetNodeChangeData(orderData);
        // Node rows are built for this specific order id. On retry they are rebuilt for the reset
        // id before a new proxy is made.
        Collection<CreateNodeSQLData> nodes = getCreateNodes(creationView, addMandatory, targetNodeChangeData, clientType, metaData.getUserInfoManager().getUserInfo(userName), newOrderID);
        // Create Order As A Complete Set
        CreateOrderProxy createOrderProxy =  getCreateOrderProxy( creationView, reference, priority, userName, newOrderID, viewId, domainId, nodes);
        try {
            
        	try {
            createOrderProxy.execute();
            
        	}catch (ProxyException pe) {
              // Only a SQLException cause with code 14400 or code 1 leads to a retry. Any other
              // failure is logged and wrapped in OMSException with the proxy's message.
              if ( !( pe.getCause() instanceof SQLException )
                   || ( ((SQLException) pe.getCause()).getErrorCode() != INSERTED_PARTITION_KEY_DOES_NOT_MAP_TO_ANY_PARTITION
                        && ((SQLException) pe.getCause()).getErrorCode() != UNIQUE_CONSTRAINT_ORA_ERROR ) ) {
                  LOG.error("Order creation failed for order id [" + newOrderID + "]");
                  throw new OMSException(pe.getMessage(), pe);
              }
              // The order id does not map to any partition or already exists:
              // retry once with a new order id.
            		          		  
              try {
            	  // Waits one second before requesting a reset order id for the single retry.
            	  Thread.sleep(1000);
              }catch (InterruptedException ie) {
            	  new OMSException(ie.getMessage(), ie);
              }
            		  
              LOG.warn("Order creation failed for order id [" + newOrderID + "]. OSM will attempt to create order with new order id." );
              // Asks the handler factory for an id after resetting the realm's generator; a
              // failure on this second insert is wrapped and not retried.
              resetOrderID = HandlerFactoryProxy.getHandlerFactory().getNextOrderIdAfterReset(partitioningRealmId);
              		  
              LOG.warn("Reseeding the order id generator for order creation: Original Order ID: [" + newOrderID +"] Reset Order ID: [" + resetOrderID + "]");
              		  
              nodes = getCreateNodes(creationView, addMandatory, targetNodeChangeData, clientType, metaData.getUserInfoManager().getUserInfo(userName), resetOrderID);
              createOrderProxy =  getCreateOrderProxy( creationView, reference, priority, userName, resetOrderID, viewId, domainId, nodes);
              		  
              try {
            	  createOrderProxy.execute();
            	  // Assigned only after the retry succeeds, so every later step uses the id
            	  // actually stored.
            	  newOrderID = resetOrderID;
              } catch (ProxyException pe2) {
                          
            	LOG.error("Order creation failed for order id [" + resetOrderID + "]");
                throw addCustomMessageToDBException( pe2 );
              }
              
        	}
            Order order;
                 
	 	        try { 
	 	        ResultSet orderStateHistoryResultSet = createOrderProxy.getOrderStateHistoryResultSet();
	 	        List<OrderStateTransaction> orderStateTransactionHistory = OrderStateHistoryHandlerEJB.getOrderStateTransactionHistory(orderStateHistoryResultSet);
	        	// The database creation timestamp is a local date-time read in the database time
	        	// zone. For example, 10:00 in a UTC+2 database zone becomes the instant 08:00 UTC.
	        	TimeZone dbTimeZoneOffset = metaData.getDBTimeZone();
	        	LocalDateTime createDate = createOrderProxy.getDatePOSStarted().toLocalDateTime();
	            // The new order is registered in the subclass cache as NOT_STARTED with no target
	            // state, current perspective, no pivots and editable true. Client type 2 is passed
	            // as a literal, independent of the clientType argument.
	            order = createOrderInCache(metaData, null, creationView, newOrderID, reference,
	                                       NO_PIVOT_NODES,
	                                       remarkCount, priority,
	                                       OrderState.Type.NOT_STARTED, OrderState.Type.NO_STATE,
	                                       DataPerspective.current(), Date.from(createDate.atZone(dbTimeZoneOffset.toZoneId())
	                                    		   														.toInstant()),
						          			   null, null,  // expected order completion date, requested delivery date
						          			   null,  // expected start date
						          			   null,  // not yet started
						          			   null,  // expected duration
						          			   null,  // no process status yet
						          			   2, 
						          			   true,
						          			   creationView.getOrderTypeNSource(), 
						          			   null,   // compensationContext
						          			   orderStateTransactionHistory,
						          			   domainId);
	            
	            // Register the new order with the current transaction
	            BusinessRequestBalancer.instance().addOrderToTransactionOnlyForCreateOrder(newOrderID);
	            // State and hist id come from the create proxy; the mode starts as DO, with
	            // process status from metadata status 0.
	            order.setState(metaData.getState(createOrderProxy.getStateID()));
	            order.setOrderHistId(createOrderProxy.getOrderHistID()); 
	            order.setExecutionMode(TaskExecutionMode.Type.DO);
	            order.setRemarkCount(remarkCount);
	            order.setProcessStatus(metaData.getStatus(0).getMnemonic());
	            // The task position is looked up in process 0 by the task the cached order
	            // reports.
	            ProcessPosition processPosition = metaData.getProcess(0).getPosition(order.getTask().getID());
	            Map<Long, TaskExecutionItem> taskExecutionHistories = Collections.emptyMap();
	            // The new history node uses the order's own hist id as base hist id,
	            // LATEST_IN_HISTORY as change id, and metadata state 0 as the compensated state.
	            OrderHistoryCacheNode orderHistoryCacheNode = new OrderHistoryCacheNode(creationView, NO_PIVOT_NODES, userName, 
	                                                                                    order.getState(), processPosition, 
	                                                                                    order.getExecutionMode(), order.getCompensatedHistId(), 
	                                                                                    order.getOrderHistId(), taskExecutionHistories, LATEST_IN_HISTORY,
	                                                                                    metaData.getState( 0 ));//the compensated state
	            addOrderHistoryCacheNode(newOrderID, order.getOrderHistId(), orderHistoryCacheNode);
	        } catch (Exception e) {
	            throw new OMSException(e.getMessage(), e);
	        }
	        
           Collection<UpdateNodeSQLData> updateNodesList = Collections.emptyList();
           Collection<DeleteNodeSQLData> deleteNodes = Collections.emptyList();
           
           // Applies the created nodes to the cached order with no updates or deletions.
           updateOrder(metaData, creationView, newOrderID, true, updateNodesList, deleteNodes, nodes, remarkCount, false, null);
           // After creation only the maximum-instance check runs; mandatory nodes were handled
           // while building the nodes.
           checkNodes(metaData, newOrderID, createOrderProxy.getOrderHistID(), InstanceCheckOrderVisitor.InstanceCheckType.CHECK_MAX_INSTANCES_EXCEEDED);
            // Nodes with CLOB values are written by separate proxies, and the jeopardy timer check
            // is attached to the first of them.
            List<CreateNodeSQLData> xmlCreateNodesList = getXmlCreateNodesList(nodes);
           processClobCreateNodesListAndJeopardyChecks(newOrderID, xmlCreateNodesList, creationView);
           AutomationEventInjector.sendEvents(createOrderProxy);
           return order;
        } catch (ProxyException x) {
           throw addCustomMessageToDBException(x);
        } finally {
            AbstractProxy.closeQuietly(createOrderProxy);
        }
  }
  
  
  /**
   * Messages containing the "ORA-" prefix become code 20159, with the fixed administrator message,
   * a newline and the original text. Any other message is wrapped unchanged. For example,
   * "ORA-00001: ..." yields "An error occurred in database. Please contact your system
   * administrator with below error.\nORA-00001: ...".
   */
  private OMSException addCustomMessageToDBException (Exception e) {
	  
	  String message = e.getMessage();
	  if (e.getMessage().contains(ORACLE_DATABASE_EXCEPTION_CODE)) {
		  
		  StringBuffer customMessage = new StringBuffer(ORACLE_DATABASE_EXCEPTION_MESSAGE);
		  customMessage.append("\n");
		  customMessage.append(message);
		  
		  return new OMSException (20159, customMessage.toString(), e);
	  }
	  return new OMSException(message, e);
  }
  
  private CreateOrderProxy getCreateOrderProxy(OrderViewTemplate creationView, String reference,
          short priority, String userName, long newOrderID,long viewId,long domainId,
          Collection<CreateNodeSQLData> nodes) {
	  
	  CreateOrderProxy createOrderProxy;
	  // With no node rows only the order header is created; otherwise CreateAndSaveOrderProxy
	  // inserts the header and nodes together.
	  if(CollectionUtils.isEmpty(nodes)) {
	      createOrderProxy = new CreateOrderProxy(newOrderID, creationView.getOrderSource().getID(),
	    		  								  creationView.getOrderType().getID(), 
	    		  								  viewId, reference, userName, priority, domainId);
	  }else {
	      createOrderProxy = new CreateAndSaveOrderProxy(newOrderID, creationView.getOrderSource().getID(),
										    creationView.getOrderType().getID(), 
										    viewId, reference, userName, priority, domainId, nodes);
	  }
	  return createOrderProxy;
  }

  /**
   * Keeps only nodes whose CLOB value is non-null, in the collection's iteration order.
   */
  private static List<CreateNodeSQLData> getXmlCreateNodesList(Collection<CreateNodeSQLData> createNodes) {
	List<CreateNodeSQLData> xmlCreateNodesList = new ArrayList<CreateNodeSQLData>();
	for (CreateNodeSQLData createNode : createNodes) {
		if (createNode.getClobValue() != null) {
			xmlCreateNodesList.add(createNode);
		}
	}
	return xmlCreateNodesList;
  }
  
  /**
   * When checkJeopardy is set, timer checks are first gathered for the NOT_STARTED state. A proxy
   * runs when there is a CLOB to write or a jeopardy check to make. A null createNode gives index
   * -1 and no CLOB, so only the jeopardy step runs. Timers the proxy returns are scheduled with
   * the state it reports.
   */
  private static void updateNodeValueClobCheckJeopardy(long orderID, CreateNodeSQLData createNode,  boolean checkJeopardy, OrderViewTemplate creationView) throws ProxyException, OMSException {
	Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecksProxyInput = new HashSet<OrderJeopardyTimerCheckSQLData>();
	OrderState.Type orderJeopardyTimerCheckState = OrderState.Type.NOT_STARTED;
	
	if (checkJeopardy) {
	      OrderTypeNSource typeNSource = creationView.getOrderTypeNSource();
	      OrderTransactionHelper.checkOrderJeopardyTimers(orderID, typeNSource, Arrays.asList(orderJeopardyTimerCheckState), orderJeopardyTimerChecksProxyInput, OrderState.Type.NO_STATE);
	}
	
	UpdateNodeValueClobProxy proxy = null;
	String clobValue = (createNode == null) ? null:  createNode.getClobValue(); 
	long orderNodeIndex = (createNode == null) ? -1L: createNode.getOrderNodeIndex();
	if (clobValue != null || checkJeopardy) {
		try {
			proxy = new UpdateNodeValueClobProxy(orderID, orderNodeIndex, clobValue);
			proxy.setJeopardyCheck(checkJeopardy);
			// The update flag is set only when there is a CLOB, so a jeopardy-only call writes no
			// node value.
			proxy.setUpdate(clobValue != null);

			// The gathered timer checks are attached only when some were found.
			if (checkJeopardy && !orderJeopardyTimerChecksProxyInput.isEmpty()) {
				proxy.setOrderJeopardyTimerChecksData(orderJeopardyTimerChecksProxyInput);
			} 
			proxy.execute();
			if (checkJeopardy) {
				Collection<OrderJeopardyTimerSQLData> orderJeopardyTimers = proxy.getOrderJeopardyTimers();
				orderJeopardyTimerCheckState = proxy.getOrderStateCheckedByJeopardyTimerAsType();
				OrderTransactionHelper.scheduleOrderJeopardyTimers(orderJeopardyTimers, orderJeopardyTimerCheckState);
			}
		} finally {
			// The reader is closed before the proxy itself is closed quietly.
			if (proxy != null) {
				proxy.closeReader();
			}
			AbstractProxy.closeQuietly(proxy);
		}
	}
  }
  
  /**
   * Only the first CLOB node carries the jeopardy check. With no CLOB nodes, a single call with a
   * null node still performs it. For example, three CLOB nodes give three proxy runs with only the
   * first checking jeopardy, and zero nodes give one jeopardy-only run.
   */
  private static void processClobCreateNodesListAndJeopardyChecks(long orderID, Collection<CreateNodeSQLData> createNodesList, OrderViewTemplate creationView) throws ProxyException, OMSException {
	  boolean checkJeopardy = true;
	  if (CollectionUtils.isNotEmpty(createNodesList)) {
		  for (CreateNodeSQLData createNode : createNodesList) {
			  updateNodeValueClobCheckJeopardy(orderID, createNode, checkJeopardy, creationView);
			  checkJeopardy = false;
		  }
	  }
	  if (checkJeopardy) {
		  updateNodeValueClobCheckJeopardy(orderID, null, checkJeopardy, creationView);
	  }
  }
  
  
  /**
   * Writes each non-null CLOB with its own proxy and no jeopardy check; the reader is closed right
   * after a successful execute.
   */
  public static void processClobCreateNodesList(long orderID,Collection<CreateNodeSQLData> createNodesList) throws ProxyException {
	for (CreateNodeSQLData createNode : createNodesList) {
		String clobValue = createNode.getClobValue();
	    UpdateNodeValueClobProxy proxy = null;
		if (clobValue != null) {
  		    try {
				proxy = new UpdateNodeValueClobProxy(orderID, createNode.getOrderNodeIndex(),clobValue);
				proxy.execute();
				proxy.closeReader();
			} finally {
			      AbstractProxy.closeQuietly(proxy);
			}
		}
	}
  }  
  
  /**
   * Wraps the whole order data as one OrderNodeAdd at "/" and runs OrderUpdater against a fresh
   * root data instance for this order id. Values are read in the user's preferred time zone, and
   * the resulting create-node rows are returned.
   */
  private Collection<CreateNodeSQLData> getCreateNodes(OrderViewTemplate creationView, boolean addMandatory, NodeChangeData orderData, int clientType, UserInfo userInfo, long orderId) 
  throws OrderDataInvalidException, OMSException {
    try {
    	// Mandatory nodes are filled only when clientType is XML_CLIENT and addMandatory is set.
    	// Validation is also tied to XML_CLIENT.
    	if (clientType == Request.XML_CLIENT && addMandatory) {
          ViewNode viewNodeRoot = creationView.getRootViewNode();
          
          ViewNodesVisitorE1<OrderDataInvalidException> visitor = new ViewNodesVisitorE1<OrderDataInvalidException>() {
            @Override
            public void invokeE1(ViewNode childNode) throws OrderDataInvalidException {
              OrderUpdater.recursivlyFillMandatory(childNode, orderData);
            }
          };        
          visitor.visit(viewNodeRoot);
        }          
        
        // A single add at the root path carries all top-level children of the order data.
        OrderNodeAdd nodeUpdate = new OrderNodeAdd( "/", orderData.getChildren() );
        List<OrderNodeModification> createNodesList = new ArrayList<OrderNodeModification>(1);
        createNodesList.add( nodeUpdate );
          
      boolean validate = clientType == Request.XML_CLIENT;
      // The root instance is created with client type 2 passed as a literal, whatever clientType
      // was given.
      DataInstance rootDataNode = createRootNodeDataInstance(creationView, 2, orderId );
      OrderUpdater orderUpdater = new OrderUpdater(null, rootDataNode, 
                                                   createNodesList, 
                                                   validate, 
                                                   userInfo.getPreferences().getTimeZone(),
                                                   XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(), DataBaseFormatFactory.instance());
      orderUpdater.processUpdates();
      return orderUpdater.getCreateNodesList();
    } catch (OrderDataInvalidException odie) {
      throw odie;
    }
  }
  
  /**
   * Returns the caller's data when present; otherwise it builds an empty "_root" node of type
   * "omsAny" in the namespace shown.
   */
  private NodeChangeData getTargetNodeChangeData(NodeChangeData orderData) {
    NodeChangeData targetNodeChangeData;
    if (orderData != null) {
      targetNodeChangeData = orderData;
    } else {
      targetNodeChangeData = new NodeChangeData("_root", "omsAny", "urn:com:metasolv:oms:xmlapi:1");
    }
    return targetNodeChangeData;
  }
  
  /**
   * Subclass hook that creates the root data node that OrderUpdater fills when building
   * create-node rows.
   */
  protected abstract DataInstance createRootNodeDataInstance(OrderViewTemplate creationView, int clientType, long orderId) throws OMSException;
  
  /**
   * Subclass hook that builds and caches a new order from the given header values; createOrder
   * wraps any exception it throws.
   */
  protected abstract Order createOrderInCache(MetaData metaData, ResultSet dataResultSet, OrderViewTemplate viewTemplate, long orderId, String reference, Map<Long, Collection<Long>> pivotNodes, long numRemarks, short priority, OrderState.Type orderState, OrderState.Type orderTargetState, DataPerspective dataPerspective, Date creationDate, Date expectedOrderCompletionDate, Date requestedDeliveryDate, Date expectedStartDate, Date startDate, GDuration expectedDuration, String processStatus, int clientType, boolean editable, OrderTypeNSource orderTypeNSource, CompensationContext compensationContext, List<OrderStateTransaction> orderStateTransactionHistory, long domainId) throws Exception;
  
  /**
   * Only equal domain ids pass. Requested 0 with actual 5 gives OrderExclusionException. Requested
   * 7 with actual 5, or requested 7 with actual 0, gives DomainIdOrderIdMismatchException.
   * Requested 0 with actual 0 passes.
   */
  public static void runEntityOrderExclusionChecks(long orderId, long requestedDomainId, long actualDomainId) throws OMSException{
	  
	  if (actualDomainId != 0 && requestedDomainId == 0){
		  throw new OrderExclusionException("The Order [" + orderId + "] is an Entity Order and "
		                                   +  "has been requested for exclusion.");	
	  }

	  if ( actualDomainId != requestedDomainId ) {
		  throw new DomainIdOrderIdMismatchException("Requested doamin [" + requestedDomainId 
                  + "] does not match the domain [" + actualDomainId + "] of the order.");
	  }
  }
}
