package com.brivanex.oms.handler.order.cache.jboss;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.order.CreateNodeSQLData;
import com.brivanex.oms.handler.order.DeleteNodeSQLData;
import com.brivanex.oms.handler.order.UpdateNodeSQLData;
import com.brivanex.oms.handler.order.cache.AbstractOrderCacheManager;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.order.visitor.base.EditableNodeWriteLockOrderVisitor;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.ReferenceFormat;
import com.brivanex.oms.model.order.DataPerspective;
import com.brivanex.oms.model.order.OrderViewTemplate;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;
import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.model.order.OrderHeader;
import oracle.communications.ordermanagement.util.ResourceGuard;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.cache.Fqn;
import org.jboss.cache.Node;
import org.jboss.cache.TreeCache;
import org.jboss.cache.config.Option;

/**
 * Order cache manager backed by JBoss TreeCache instances: one each for live orders, redo,
 * historical orders and closed orders, all held in static fields shared by every instance.
 */
public class JBossOrderCacheManager extends AbstractOrderCacheManager {

    private static final Log LOG = LogFactory.getLog(JBossOrderCacheManager.class);

    private static final int LOCK_UPGRADE_RETRY_BASE_SLEEP_TIME_MS = 100;

    private static final int LOCK_UPGRADE_MAX_RETRY = 10;

    static private final Pattern REF_INDEX_ONLY_PATTERN = ReferenceFormat.REF_INDEX_ONLY_PATTERN;
    static private final int REF_INDEX_ONLY_PATTERN_NODE_INDEX_FIELD = 1;

    static private final Pattern REF_INDEX_AND_ORDER_ID_PATTERN = ReferenceFormat.REF_INDEX_AND_ORDER_ID_PATTERN;
    static private final int REF_INDEX_AND_ORDER_ID_PATTERN_ORDER_ID_FIELD = 1;
    static private final int REF_INDEX_AND_ORDER_ID_PATTERN_NODE_INDEX_FIELD = 2;

    public static final String ROOT_NODE = "/";
    public static final Fqn ROOT_FQN = new Fqn();
    public static final int ORDER_START_FQN_POSITION = 1;

    public static final Long ROOT_INDEX = new Long(0);

    private volatile static TreeCache orderCache;
    private volatile static TreeCache orderRedoCache;
    private volatile static TreeCache orderHistoricalCache;
    private volatile static TreeCache closedOrderCache;

    private static final String configFileName = "META-INF/omscache-config.xml";
    private static final String redoConfigFileName = "META-INF/omsredocache-config.xml";
    private static final String histConfigFileName = "META-INF/omshistcache-config.xml";
    private static final String closedOrderConfigFileName = "META-INF/omsclosedcache-config.xml";

    public final static int DEFAULT_CLOSED_ORDER_CACHE_TIME_TO_LIVE = 60 * 1;
    public final static int DEFAULT_CLOSED_ORDER_CACHE_SIZE = 10000;

    /**
     * The hist-id sentinels are negative or zero, so they cannot clash with an assigned history
     * id.
     */
    private final static Long OWN_HISTORY = new Long(-1l);
    private final static long LATEST_SUBMIITED = 0l;
    private final static long DERIVE_CONTEXT_FROM_HIST_ID = -1l;
    private final static long BEFORE_LATEST_SUBMIITED = -2l;
    private final static ResourceGuard<Long> orderLoadGuard = new ResourceGuard<>(1000);
    
    private static final String FALLOUT_NODE_INSTANCE_HEADER_PARAM = "FalloutNodeInstances";

    private static final String CACHE_DESC_ORDER = "order";
    private static final String CACHE_DESC_HISTORICAL = "historical order";
    private static final String CACHE_DESC_REDO = "redo order";
    private static final String CACHE_DESC_CLOSED_ORDER = "closed order";

    private static final String DATA_INSTANCE_PARAM = "values";
    public static final String COMPLEX_ROOT_ID_PARAM = "complexRootId";
    public static final String REFERENCED_FQN_KEY = "referencedFqn";
    private static final String REFERENCES_FQN_KEY = "referencesFqn";

    //The following flag is used to indicate an "unset" data instance in the cache.
    private static final String ORDER_DATA_CACHED_FLAG_PARAM = "Null";
    /**
     * A private object instance that no value taken from elsewhere can be identical to, so it can
     * mark a cached but unset data instance.
     */
    private static final Object NULL_VALUE = new Object();

    private final static Option JBC_SUPPRESS_LOCKING;

    private static final Map<Long, Object> EMPTY_GROUP_NODE;

    static {
        // Shared option that runs a cache call without acquiring JBoss Cache locks. The shared
        // instance must not be changed.
        JBC_SUPPRESS_LOCKING = new Option();
        JBC_SUPPRESS_LOCKING.setSuppressLocking( true );

        RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
        // Without a registry no listener is added, and refresh events never flush these caches.
        if ( refreshListenerRegistry != null ) {
            refreshListenerRegistry.addListener( new RefreshListener() {

                public void refresh() {
                    flushCache( getCache() );
                    flushCache( getRedoCache() );
                    flushCache( getHistoricalCache() );
                    flushCache( getClosedOrderCache() );
                }
            } );
        }

        // Shared immutable empty map. Any attempt to modify it throws
        // UnsupportedOperationException.
        EMPTY_GROUP_NODE = Collections.emptyMap();
    }

    @Override
	public void updateOrder( MetaData metaData, long orderId, long orderHistId,
			boolean forceSave, boolean updateReference, String reference, long newRemarkCount,
			Short priority, String userName, boolean isOrderDataVersioned ) throws OMSException {

		// With all three change lists empty, the delegate never takes the write-lock branch and
		// only the header fields change.
		Collection<UpdateNodeSQLData> updateNodes = Collections.emptyList();
		Collection<DeleteNodeSQLData> deleteNodes = Collections.emptyList();
		Collection<CreateNodeSQLData> createNodes = Collections.emptyList();

		updateOrder( metaData, orderId, orderHistId, forceSave, updateNodes,
				deleteNodes, createNodes, updateReference, reference, newRemarkCount, priority, isOrderDataVersioned );
	}

    @Override
	public void updateOrder(
			MetaData metadata, long orderId, long orderHistId,
			boolean forceSave, Collection<UpdateNodeSQLData> updateNodes,
			Collection<DeleteNodeSQLData> deleteNodes,
			Collection<CreateNodeSQLData> createNodes,
			boolean updateReference, String reference, long newRemarkCount,
			Short priority, boolean isDataVersioned )
			throws OMSException {

		// The result is used without a null check here and below.
		OrderCacheManager.OrderHistoryCacheNode historyCacheNode = getOrderHistoryCacheNode( metadata, orderId, orderHistId, true );

		// The write lock is taken only when this call changes nodes, a process position exists, a
		// mandatory check may be required and the task type is non-zero.
		// CollectionUtils.isNotEmpty treats null as empty, so null collections skip the lock.
		if ( ( CollectionUtils.isNotEmpty( updateNodes ) || CollectionUtils.isNotEmpty( deleteNodes ) || CollectionUtils.isNotEmpty( createNodes ) )
				&& historyCacheNode.getProcessPosition() != null &&
				historyCacheNode.getProcessPosition().mandatoryCheckMayBeRequired() &&
				historyCacheNode.getProcessPosition().getTask().getType() !=0 ) {

			// It is possible that the process is transitioned. Therefore if mandatory
			// checks are to be performed then it is necessary to obtain write lock on
			// order data to prevent deadlocks

			if ( LOG.isDebugEnabled() ) {
				LOG.debug( "Mandatory check may be possible if orderId[" + orderId + "] orderHistId[" + orderHistId +
						"] is transitioned. Obtaining write lock on order data to prevent deadlocks." );
			}

			// Locks the editable order data up front, so a process transition with mandatory
			// checks does not later have to take these locks in a different order and deadlock.
			EditableNodeWriteLockOrderVisitor writeLockVisitor = new EditableNodeWriteLockOrderVisitor( DataBaseFormatFactory.instance(),
					historyCacheNode.getPivotNodes(),
					historyCacheNode.getPivotNodes() );

			DataPerspective dataPerspective = DataPerspective.getDataPerspective( historyCacheNode.getExecutionMode(),
					DataPerspective.LATEST_IN_HISTORY );

			visitOrder( orderId, historyCacheNode.getOrderViewTemplate().getRootViewNode(),
					writeLockVisitor, dataPerspective,
					OrderCacheManager.AccessType.WRITE );
		} else {
			if ( LOG.isDebugEnabled() ) {
				LOG.debug( "Mandatory check is not possible if orderId[" + orderId + "] orderHistId[" + orderHistId +
						"] is transitioned. Not necessary to obtain write lock on order data to prevent deadlocks." );
			}
		}

		// Continue with the normal update order operation

        updateOrder( metadata, historyCacheNode.getOrderViewTemplate(), orderId, forceSave,
                updateNodes, deleteNodes, createNodes, newRemarkCount, isDataVersioned, null );
	}

    @Override
	public void updateOrder( MetaData metadata, OrderViewTemplate viewTemplate, long orderId, boolean forceSave,
            Collection<UpdateNodeSQLData> updateNodes, Collection<DeleteNodeSQLData> deleteNodes,
            Collection<CreateNodeSQLData> createNodes, long newRemarkCount, boolean isDataVersioned, OrderHeader orderHeader )
    		throws OMSException {

        // The originator perspective is the same for both writes below. It is latest contemporary
        // for versioned data and current otherwise.
        DataPerspective originatorPerspective = isDataVersioned
                ? DataPerspective.latestContemporary()
                : DataPerspective.current();

        try {

            Node orderNode = getOrderNode( orderId );

            // Record the update against the current perspective; versioned orders always force the save
            updateOrderData( metadata, viewTemplate, orderId, isDataVersioned ? true : forceSave,
                    updateNodes, deleteNodes, createNodes,
                    DataPerspective.current(), originatorPerspective );

            // Versioned orders are written twice: once against the current perspective and once
            // against the latest contemporary perspective. The second write keeps the caller's
            // forceSave, while the first always forces the save.
            if ( isDataVersioned ) {
                // For version enabled orders also record the update against the latest contemporary perspective
                updateOrderData( metadata, viewTemplate, orderId, forceSave,
                    updateNodes, deleteNodes, createNodes,
                    DataPerspective.latestContemporary(), originatorPerspective );
            }

            // The order data writes above happen even when the order node is absent. Only the
            // remark count and header fields depend on the node being cached.
            if ( orderNode != null ) {

                OrderHeaderFacade.incrementRemarkCount( orderNode, newRemarkCount );

                if ( orderHeader != null ) {

                    String reference = orderHeader.getReference();
                    Short priority = orderHeader.getPriority();

                    if ( LOG.isDebugEnabled() ) {
                        LOG.debug( "Updating order data for order fqn[" + orderNode.getFqn() +
                                "] reference[" + reference + "] priority[" + priority + "]" );
                    }

                    // persist reference in cache only when requested
                    if ( orderHeader.isUpdateReference() ) {
                    	// Unlike the reference, the priority is always written, even when it is
                    	// null. The date and duration fields are written only when non-null, so
                    	// null leaves the cached value in place.
                    	OrderHeaderFacade.setReference( orderNode, reference );
                    }

                    OrderHeaderFacade.setPriority( orderNode, priority );

                    if ( orderHeader.getExpectedOrderCompletionDate() != null ) {
                        OrderHeaderFacade.setExpectedOrderCompletionDate( orderNode, orderHeader.getExpectedOrderCompletionDate() );
                    }

                    if ( orderHeader.getRequestedDeliveryDate() != null ) {
                        OrderHeaderFacade.setRequestedDeliveryDate( orderNode, orderHeader.getRequestedDeliveryDate() );
                    }

                    if ( orderHeader.getExpectedStartDate() != null ) {
                        OrderHeaderFacade.setExpectedStartDate( orderNode, orderHeader.getExpectedStartDate() );
                    }

                    if ( orderHeader.getExpectedDuration() != null ) {
                        OrderHeaderFacade.setExpectedDuration( orderNode, orderHeader.getExpectedDuration() );
                    }

                }
            }

        } catch ( FoundRemovedJBossNodeInHierarchyException e ) {

            // a removed node in the hierarchy indicates that the cache is stale... flush it
            if ( LOG.isWarnEnabled() ) {
                LOG.warn( "Caught an exception when updating cache for the order[" + orderId + "]", e );
            }

            // Only the order, redo and historical caches are flushed here. The closed order cache
            // is kept, whereas the refresh listener flushes all four.
            flushCache( getCache() );
            flushCache( getRedoCache() );
            flushCache( getHistoricalCache() );
        }
    }

    @Override
    public void incrementRemarkCount( long orderId, long incrementCount ) throws OMSException {
        // A missing order node is only logged at debug level. No exception is thrown and the count
        // is not changed.
        Node orderNode = getOrderNode( orderId );

        if ( orderNode != null ) {
            if(LOG.isDebugEnabled()){
                LOG.debug("Incrementing remark count by: " + incrementCount + " for order id: " + orderId);
            }

            OrderHeaderFacade.incrementRemarkCount( orderNode, incrementCount );
        }
        else {
            if(LOG.isDebugEnabled()){
                LOG.debug("Order: " + orderId + " could not be found");
            }
        }
    }

}
