package com.brivanex.oms.handler.order.cache.jboss;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.getorder.OrderViewAndDataProxy;
import com.brivanex.oms.handler.order.cache.AbstractOrderCacheManager;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.order.cache.compensation.FalloutNodeInstancesProxy;
import com.brivanex.oms.handler.order.compare.OrderContemporaryPerspectiveProxy;
import com.brivanex.oms.handler.order.compare.OrderHistoricalPerspectiveProxy;
import com.brivanex.oms.handler.orderstatehistory.OrderStateHistoryHandlerEJB;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.DataPerspective;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.response.OrderStateTransaction;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;
import oracle.communications.ordermanagement.handler.CircularDependencyException;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.Node;
import org.jboss.cache.TreeCache;
import org.w3c.dom.Document;

public class JBossOrderCacheManager extends AbstractOrderCacheManager{
	
	private static final Log LOG = LogFactory.getLog(JBossOrderCacheManager.class);
	
	@Override
	public CachedOrder getCachedOrder(MetaData metadata, XMLDataFormatFactory dataFormatFactory,
			long orderId) throws OMSException, SQLException {
		return getCachedOrder(metadata, dataFormatFactory, orderId, 0);
	}
	
	@Override
	public Document getLastSubmittedDocument(MetaData mtaData, long orderID)
				throws OMSException, SQLException, ParserConfigurationException{
		// histID 0 with context -1 keeps the derived context unreduced, because the minus one
		// applies only when orderHistID is not 0.
		return getHistoricalPerspectiveDocument(mtaData, orderID, 0, -1, false, ViewTemplate.Type.DeriveViewFromContext, null);
	}
	
	@Override
	public Document getLatestBeforeLastSubmittedDocument(MetaData mtaData, long orderID)
				throws OMSException, SQLException, ParserConfigurationException{
		
		// -2 selects the latest base in history together with the compensation-aware context
		// choice.
		return getHistoricalPerspectiveDocument(mtaData, orderID, -2, -1, false, ViewTemplate.Type.DeriveViewFromContext, null);
	}
	
	@Override
	public Document getContemporaryExpectedDocument(MetaData metaData, long orderID, long orderHistID, ViewTemplate.Type viewType) 
			throws OMSException, SQLException, ParserConfigurationException{
		
		return 	getHistoricalPerspectiveDocument(metaData, orderID, orderHistID, LATEST_IN_HISTORY, false, viewType, null);
	}
	
	@Override
	public Document getContemporaryExpectedDocument(MetaData metaData, long orderID, long orderHistID, ViewTemplate.Type viewType, long contextId) 
			throws OMSException, SQLException, ParserConfigurationException{
		
		// A positive explicit context other than LATEST_IN_HISTORY is shifted down by one, e.g. 5
		// becomes 4. Otherwise the latest context in history is used.
		return 	getHistoricalPerspectiveDocument(metaData, orderID, orderHistID, 
				contextId > 0 && contextId != LATEST_IN_HISTORY ? contextId-1 : LATEST_IN_HISTORY, false, viewType, null);
	}
	
	@Override
	public Document getCompensatedDocument(MetaData metaData, long orderID, long orderHistID, boolean displayPresentation, ViewTemplate.Type viewType) 
			throws OMSException, SQLException, ParserConfigurationException{
		
		return getHistoricalPerspectiveDocument(metaData, orderID, orderHistID, -1, displayPresentation, viewType, null);
	}
	
	@Override
	public Document getCompensatedDocument(MetaData metaData, long orderID, long orderHistID, boolean displayPresentation, ViewTemplate.Type viewType, long contextId, String namespaceUri) 
			throws OMSException, SQLException, ParserConfigurationException{
		
		// Same shift as above, but the fallback is -1, so the context is derived from the order's
		// latest context and state.
		return 	getHistoricalPerspectiveDocument(metaData, orderID, orderHistID, 
				contextId > 0 && contextId != LATEST_IN_HISTORY ? contextId-1 : -1 , 
				displayPresentation, viewType, namespaceUri);
	}
	
	@Override
	public DataInstance getHistoricalPerspectiveAsDataInstance(MetaData metaData, long orderID, long orderHistID) 
			throws OMSException, SQLException, ParserConfigurationException { 
		return getHistoricalPerspectiveAsDataInstance(metaData, orderID, orderHistID, -1);
	}
	
	@Override
	public DataInstance getLatestBeforeLastSubmittedAsDataInstance(MetaData mtaData, long orderId) 
			throws OMSException, SQLException, ParserConfigurationException {
		return getHistoricalPerspectiveAsDataInstance(mtaData, orderId, -2, -1);
	}
	
	/**
	 * Bundles what a historical read needs: the root view node, pivot nodes, the resolved
	 * perspective, and the order's location in the historical cache.
	 */
	private class HistoricalPerspectiveParam {

		ViewNode viewNode;
		
		Map<Long, Collection<Long>> pivotNodes;
		
		DataPerspective dataPerspective;
		
		Fqn orderFqn;

		public HistoricalPerspectiveParam(ViewNode viewNode,
				Map<Long, Collection<Long>> pivotNodes,
				DataPerspective dataPerspective,
				Fqn orderFqn) {
			super();
			this.viewNode = viewNode;
			this.pivotNodes = pivotNodes;
			this.dataPerspective = dataPerspective;
			this.orderFqn = orderFqn;
		}

		public DataPerspective getDataPerspective() {
			return dataPerspective;
		}

		public Fqn getOrderFqn() {
			return orderFqn;
		}

		public Map<Long, Collection<Long>> getPivotNodes() {
			return pivotNodes;
		}

		public ViewNode getViewNode() {
			return viewNode;
		}
		
	}
	
	/**
	 * Returns null whenever the data is not historical for this access type, histItemInfo is null,
	 * or no instance is recorded for nodeIndex.
	 */
	private static Long getFalloutNode(Fqn orderFqn, DataPerspective dataPerspective, OrderCacheManager.AccessType accessType, Long nodeIndex,
			HistoricalOrderItemInfo histItemInfo) throws CacheException {
		
		if (isHistoricalCacheDataType(dataPerspective, accessType) && histItemInfo != null) {
			FalloutNodeInstancesProxy.FalloutNodeInstance nodeInstance = getFalloutNodeInstance(orderFqn, nodeIndex);
			
			if (nodeInstance == null) {
				return null;
			}
			
			// A fallout id is returned only when both the base history id and the item value match
			// the recorded instance. Any mismatch yields null.
			if (dataPerspective.getBaseHistID().equals(nodeInstance.getBaseHistSeqId()) && histItemInfo.getValue().equals(nodeInstance.getValue())) {
				return nodeInstance.getFalloutId();
			} else {
				return null;
			}
		} else { 
			return null;
		}
	}

	private static FalloutNodeInstancesProxy.FalloutNodeInstance getFalloutNodeInstance(Fqn orderFqn, Long nodeIndex) throws CacheException {
		Map<Long, FalloutNodeInstancesProxy.FalloutNodeInstance> cache = getFalloutNodeInstanceMap(orderFqn);
		
		if (cache != null) {
			return cache.get(nodeIndex);
		} else { 
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	private static Map<Long, FalloutNodeInstancesProxy.FalloutNodeInstance> getFalloutNodeInstanceMap(Fqn orderFqn) throws CacheException {
		// The map lives under the "FalloutNodeInstances" key of the order node in the historical
		// cache and may be absent, hence the null checks in callers.
		Map<Long, FalloutNodeInstancesProxy.FalloutNodeInstance> cache = (Map<Long, FalloutNodeInstancesProxy.FalloutNodeInstance>)getHistoricalCache().get(orderFqn, "FalloutNodeInstances");
		
		return cache;
	}
	
	private static long computeEffectiveViewId(ViewTemplate.Type viewType, long viewId) {
		// An explicit view type overrides the view id the proxy read. Only DeriveViewFromContext
		// keeps the proxy's view id.
		return (viewType == ViewTemplate.Type.DeriveViewFromContext) ? viewId : viewType.getId();
	}
	
	private HistoricalPerspectiveParam getHistoricalPerspectiveParam(MetaData metaData, long orderID, long orderHistID, long contextID, ViewTemplate.Type viewType)
			throws OMSException, SQLException, ParserConfigurationException { 
		
		TreeCache cache = getHistoricalCache();
		Fqn orderFqn = createOrderFqn(orderID);

		boolean orderInCache = getOrderNode(orderID, cache) != null;
		// The proxy has no meaning for -2, so it is queried with 0. The last flag is true only
		// when the order is not yet in the historical cache.
		OrderHistoricalPerspectiveProxy proxy = new OrderHistoricalPerspectiveProxy(orderID, orderHistID == -2 ? 0 : orderHistID, !orderInCache);
		try {
			proxy.execute();

			OrderViewTemplate viewTemplate = metaData.getOrderViewTemplate(computeEffectiveViewId(viewType, proxy.getViewID()), proxy.getOrderTypeID(), proxy.getOrderSourceID());

			// The data tree is built only on a cache miss, under a dummy historical perspective.
			// The perspective actually used for reading is computed further down.
			if (!orderInCache) {
				ResultSet dataResultSet = proxy.getDataResultSet();
				try { 
					createDataTree(metaData, viewTemplate, dataResultSet, orderID, createOrderFqn(orderID), cache, proxy.getPivotNodes(), 0, DataPerspective.dummyHistorical(), OrderCacheManager.AccessType.READ, new TreeSet<Long>());
				} catch (CacheException e) {
					throw new OMSException(e.getMessage(), e);
				}
			}
			Node orderCacheNode = OrderHeaderFacade.getOrderNode(metaData, orderID);
			OrderState.Type orderState = OrderHeaderFacade.getOrderState(orderCacheNode);
			long compensationId = OrderHeaderFacade.getCompensationId(orderCacheNode);

			long latestContextId = proxy.getLatestContextID();
			// For the "latest before last submitted" request (-2), a compensation context at or
			// past the latest context takes precedence, e.g. compensationId 7 and latestContextId
			// 5 give 7.
			long correctContextId = (orderHistID == -2 && compensationId >= latestContextId ? compensationId : latestContextId);
			// Base -2 resolves to LATEST_IN_HISTORY. A contextID of -1 is derived: one below
			// correctContextId unless orderHistID is 0 or the order is CANCELLING, e.g. context 5
			// becomes 4.
			DataPerspective dataPerspective = DataPerspective.historical(
					orderHistID == -2 ? LATEST_IN_HISTORY.longValue() : proxy.getBaseHistID(),
					contextID == -1 ? (orderHistID != 0 && orderState != OrderState.Type.CANCELLING ? correctContextId - 1 : correctContextId) : contextID);	
			
			if (LOG.isDebugEnabled())
				LOG.debug("contextID:" + contextID + ", base:" + dataPerspective.getBaseHistID());
			
			return new HistoricalPerspectiveParam(viewTemplate.getRootViewNode(),
					proxy.getPivotNodes(), dataPerspective, orderFqn);
						
		} catch(ProxyException x) {
			LOG.error("Error retrieving historical perspective: order[" + orderID + "] histID[" + orderHistID + "] contextID[" + contextID + "]", x);	
			convertProxyException(x);
			return null;
		}
		finally {
			// The result set is closed before the proxy. Failures here are only logged, so they
			// never replace an exception already propagating from the try block.
			try {
				if (proxy != null) {
					if (proxy.getDataResultSet() != null) {
						proxy.getDataResultSet().close();
					}
					proxy.close();
				}
			} catch (Exception x) {
				LOG.warn( "Cannot close " + OrderHistoricalPerspectiveProxy.class.getName() + " while retrieving retrieving historical perspective: order[" + orderID + "] histID[" + orderHistID + "] contextID[" + contextID +"]", x);
			}
		}
	}		
	private Document getHistoricalPerspectiveDocument(MetaData metaData, long orderID, long orderHistID, long contextID, boolean displayPresentation, ViewTemplate.Type viewType, String namespaceUri)
		throws OMSException, SQLException, ParserConfigurationException {
		
		HistoricalPerspectiveParam param = getHistoricalPerspectiveParam(metaData, orderID, orderHistID, contextID, viewType);
				
		return getOrderAsDOMFromCache(metaData, param.getViewNode(), param.getOrderFqn(), param.getPivotNodes(), param.getPivotNodes(), param.getDataPerspective(), displayPresentation, namespaceUri);
	}
	
	@Override
	public Document getCurrentDocumentForCompensationTask(MetaData metaData, long orderID, long orderHistID, boolean displayPresentation, String namespaceUri)
			throws OMSException, SQLException, ParserConfigurationException {
		
		// Loads the order into the main cache before building the historical parameters.
		loadOrderInCache(metaData, orderID);
		
		HistoricalPerspectiveParam param = getHistoricalPerspectiveParam(metaData, orderID, orderHistID, LATEST_IN_HISTORY, ViewTemplate.Type.DeriveViewFromContext);
		
		// The document is read with the current perspective. The historical perspective in param
		// is deliberately not used here.
		return getOrderAsDOMFromCache(metaData, param.getViewNode(), param.getOrderFqn(), param.getPivotNodes(), param.getPivotNodes(), DataPerspective.current(), displayPresentation, namespaceUri);	
	}
	
	private DataInstance getHistoricalPerspectiveAsDataInstance(MetaData metaData, long orderID, long orderHistID, long contextID)
			throws OMSException, SQLException, ParserConfigurationException {
		
		HistoricalPerspectiveParam param = getHistoricalPerspectiveParam(metaData, orderID, orderHistID, contextID, ViewTemplate.Type.DeriveViewFromContext);
		
		return getOrderAsDataInstanceFromCache(metaData, param.getViewNode(), param.getOrderFqn(), param.getPivotNodes(), param.getPivotNodes(), 6, param.getDataPerspective(), OrderCacheManager.AccessType.READ);
	}
	
	@Override
	protected void loadContemporaryPerspectiveInCache(MetaData metaData, long orderID)
		throws OMSException {
		
		TreeCache cache = getRedoCache();
		// The redo cache is filled once per order, so on a hit the proxy is never executed. The
		// finally block still closes it.
		boolean orderInCache = orderInCache(orderID, cache);
		OrderContemporaryPerspectiveProxy proxy = new OrderContemporaryPerspectiveProxy(orderID);
		try {
		
			if (!orderInCache) {
				proxy.execute();
				ResultSet dataResultSet = proxy.getDataResultSet();
				try { 
					Fqn orderFqn = createOrderFqn(orderID);

					// Written with WRITE access and the latest contemporary perspective, without
					// pivot nodes or a view template.
					createDataTree(metaData, null, dataResultSet, orderID, orderFqn, cache, NO_PIVOT_NODES, 0, DataPerspective.latestContemporary(), OrderCacheManager.AccessType.WRITE, new TreeSet<Long>());
				} catch (Exception e) {
					throw new OMSException(e.getMessage(), e);
				}
			}
		} catch(ProxyException x) {
			LOG.error("Error retrieving contemporary perspective: order[" + orderID + "]", x);
			convertProxyException(x);
		}
		finally {
			try {
				if (proxy != null) {
					if (proxy.getDataResultSet() != null) {
						proxy.getDataResultSet().close();
					}
					proxy.close();
				}
			} catch (Exception x) {
				LOG.warn( "Cannot close " + OrderHistoricalPerspectiveProxy.class.getName() + " while retrieving retrieving historical perspective: order[" + orderID + "]", x);
			}
		}
	}	
	
	public static void loadOrderInCache(MetaData metadata, long orderId, long domainId)
				throws SQLException, OMSException {
		// Each top-level load starts with an empty set for cycle detection.
		loadOrderInCache(metadata, orderId, 0, new TreeSet<Long>(), domainId);
	}
	
	public static void loadOrderInCache(MetaData metadata, long orderId)
				throws SQLException, OMSException {
		// Delegates with domain id 0 to the overload below.
		loadOrderInCache(metadata, orderId, 0, new TreeSet<Long>());
	}
	
	private static void loadOrderInCache(MetaData metadata, long orderId,  int orderDataFormat,
			Set<Long> referencingOrderIDs, long reqDomainId) throws SQLException, OMSException {
	
			
		// referencingOrderIDs holds the orders already being loaded on this chain. Meeting one
		// again means orders reference each other in a loop.
		if (referencingOrderIDs.contains(orderId)) {
 			throw new CircularDependencyException("Circular dependency detected between order IDs: " + referencingOrderIDs);
 		}
		
		// Loading is skipped when the order node already exists, so repeated calls do not reload
		// data.
		if (getOrderNode(orderId) == null) {
			long viewId = -1;

			OrderViewAndDataProxy orderViewDataProxy = null;
			
			try {
				orderViewDataProxy = createOrderViewAndDataViewIdProxy(orderId, viewId, "", true);
				orderViewDataProxy.execute();
				// Runs right after the query and before any cache node is created, so an order
				// rejected here leaves nothing in the cache.
				runEntityOrderExclusionChecks(orderId, reqDomainId, orderViewDataProxy.getDomainID());
				ResultSet dataResultSet = orderViewDataProxy.getDataResultSet();
				ResultSet orderStateHistoryResultSet = orderViewDataProxy.getOrderStateHistoryResultSet();
				
				List<OrderStateTransaction> orderStateTransactionHistory = OrderStateHistoryHandlerEJB.getOrderStateTransactionHistory(orderStateHistoryResultSet);
				TreeCache cache = getCache();
				
				
				// The header node is created first because the data tree is attached under its
				// Fqn.
				Node orderNode = createOrderCacheNode( orderId, orderViewDataProxy.getReference(), orderViewDataProxy.getNumRemarks(), orderViewDataProxy.getPriority(),
									orderViewDataProxy.getExpectedOrderCompletionDate(), orderViewDataProxy.getOrderState(), orderViewDataProxy.getOrderTargetState(), 
									cache, orderViewDataProxy.getCreationDate(), orderViewDataProxy.getRequestedDeliveryDate(), orderViewDataProxy.getExpectedStartDate(), 
									orderViewDataProxy.getProcessStatus(), orderViewDataProxy.getExpectedDuration(), orderViewDataProxy.getStartDate(), orderViewDataProxy.getCompensationContext(),
									orderStateTransactionHistory, orderViewDataProxy.getDomainID());
				
				
				createDataTree(metadata, null, dataResultSet, orderId, orderNode.getFqn(),
									cache, NO_PIVOT_NODES, orderDataFormat,
									orderViewDataProxy.getDataPerspective(), OrderCacheManager.AccessType.READ, referencingOrderIDs);
			} catch (ProxyException x) {
				LOG.error("Error retrieving order[" + orderId + "] viewId[" + viewId + "]", x);
				convertProxyException(x);
			} catch (CacheException e) {
				throw new OMSException(e.getMessage(), e);
			}
			finally {
				try {
					if (orderViewDataProxy != null) {
						if (orderViewDataProxy.getDataResultSet() != null) {
							orderViewDataProxy.getDataResultSet().close();
						}
						orderViewDataProxy.close();
					}
				} catch (Exception x) {
					LOG.warn( "Cannot close " + OrderViewAndDataProxy.class.getName() + " while retrieving order[" + orderId + "] viewId[" + viewId + "]", x);
				}
			}
		}
	}
	
	/**
	 * Passes a requested domain of 0 to the exclusion checks.
	 */
	private static void loadOrderInCache(MetaData metadata, long orderId, int orderDataFormat,
			Set<Long> referencingOrderIDs ) throws SQLException, OMSException {
		
		loadOrderInCache( metadata,
						  orderId,
						  orderDataFormat,
						  referencingOrderIDs,
						  0 );
		
	}
	
	@Override
	protected Order getOrder( int orderDataFormat,
			MetaData metadata, String userName,
			OrderViewTemplate view, long orderId,
			Map<Long, Collection<Long>> filterNodes,
			Map<Long, Collection<Long>> pivotNodes, boolean isEditable,
			DataPerspective dataPerspective, String[] orderDataFilters, long reqDomain)
			throws SQLException, OMSException {

		Node orderNode = OrderHeaderFacade.getOrderNode(metadata, orderId);

		// Every perspective except CURRENT is treated as versioned data.
		boolean isOrderDataVersioned = (DataPerspective.Type.CURRENT != dataPerspective.getEnumValue());

		return getOrder(orderDataFormat, metadata, userName, null, view,
				orderId, OrderHeaderFacade.getReference(orderNode), filterNodes, pivotNodes,
				OrderHeaderFacade.getNumberOfRemarks(orderNode), OrderHeaderFacade.getPriority(orderNode),
				OrderHeaderFacade.getOrderState(orderNode), OrderHeaderFacade.getOrderTargetState(orderNode),
				isEditable, isOrderDataVersioned, dataPerspective,
				OrderHeaderFacade.getCreationDate(orderNode), OrderHeaderFacade.getExpectedOrderCompletionDate(orderNode),
				OrderHeaderFacade.getRequestedDeliveryDate(orderNode), OrderHeaderFacade.getExpectedStartDate(orderNode), OrderHeaderFacade.getExpectedDuration(orderNode),
				OrderHeaderFacade.getStartDate(orderNode), OrderHeaderFacade.getProcessStatus(orderNode), OrderHeaderFacade.getCompensationConext(orderNode),
				orderDataFilters, OrderHeaderFacade.getOrderStateHistory(orderNode), reqDomain);
	}
	
}
