/*
 * Caches one FlowLatestHOP per order id in a static ConcurrentHashMap. A lookup returns the cached
 * entry after asking it to reload if its amendment differs, or inserts an empty entry and loads
 * it. A refresh listener, registered when the class is initialised if a registry exists, empties
 * the cache by replacing the map.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import java.util.concurrent.ConcurrentHashMap;

import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Flow state perspectives cache
 */
public class FlowLatestHOPCache {
	
	private static final Log LOG = LogFactory.getLog(FlowLatestHOPCache.class);
	
	static {
		RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
		if(refreshListenerRegistry != null)
			refreshListenerRegistry.addListener(new RefreshListener() {
				@Override
				public void refresh() {
					LOG.debug("Clearing order flow latest HOP cache - Running");
					// Swaps in a new map rather than clearing the old one; callers already holding
					// an entry keep using it.
					orderFlowLatestHOPMap = new ConcurrentHashMap<Long, FlowLatestHOP>();
					LOG.debug("Clearing order flow latest HOP cache - Completed");
				}
			});
	}
	
	private static ConcurrentHashMap<Long, FlowLatestHOP> orderFlowLatestHOPMap = new ConcurrentHashMap<Long, FlowLatestHOP>();

	public static FlowLatestHOP getFlowPerspectiveInstance(Long orderId, Long amendmentId){
		FlowLatestHOP flowLatestHOP = getExistingFlowHOP(orderId, amendmentId);
		if (flowLatestHOP == null)
			flowLatestHOP = newFlowHOP(orderId, amendmentId);
		assert flowLatestHOP != null;
		return flowLatestHOP;
	}

	/**
	 * Drops the entry for the order whatever its amendment; the next lookup builds and loads a new
	 * one.
	 */
	public static void removeCache(Long orderId) {
		orderFlowLatestHOPMap.remove(orderId);
	}

	private static FlowLatestHOP getExistingFlowHOP(Long orderId, Long amendmentId){
		FlowLatestHOP flowLatestHOP = orderFlowLatestHOPMap.get(orderId);
		if(flowLatestHOP != null)
			flowLatestHOP.checkRefreshPerspective(orderId, amendmentId);
		return flowLatestHOP;
	}
	
	private static FlowLatestHOP newFlowHOP(Long orderId, Long amendmentId){
		// putIfAbsent lets threads that race here share one entry, which the following lookup then
		// loads for the amendment.
		orderFlowLatestHOPMap.putIfAbsent(orderId, FlowLatestHOP.emptyFlowLatestHOP());
		return getExistingFlowHOP(orderId, amendmentId);
	}
}
