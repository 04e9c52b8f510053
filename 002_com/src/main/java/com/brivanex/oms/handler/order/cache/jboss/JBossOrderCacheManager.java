package com.brivanex.oms.handler.order.cache.jboss;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.OrderModifiedException;
import com.brivanex.oms.handler.OrderUpdateFailedException;
import com.brivanex.oms.handler.cluster.ClusterUtils;
import com.brivanex.oms.handler.getorder.OrderViewAndDataProxy;
import com.brivanex.oms.handler.order.CreateNodeSQLData;
import com.brivanex.oms.handler.order.DeleteNodeSQLData;
import com.brivanex.oms.handler.order.OrderUpdater;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.UpdateNodeSQLData;
import com.brivanex.oms.handler.order.cache.AbstractOrderCacheManager;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.order.cache.InvalidCacheTypeException;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.order.cache.OrderCacheManager.AccessType;
import com.brivanex.oms.handler.order.cache.OrderCacheManager.CacheDataType;
import com.brivanex.oms.handler.order.cache.compensation.FalloutNodeInstancesProxy;
import com.brivanex.oms.handler.order.compare.OrderContemporaryPerspectiveProxy;
import com.brivanex.oms.handler.order.compare.OrderHistoricalPerspectiveProxy;
import com.brivanex.oms.handler.order.visitor.CacheVisitorNodeInfo;
import com.brivanex.oms.handler.order.visitor.OrderVisitor;
import com.brivanex.oms.handler.order.visitor.OrderVisitor.Action;
import com.brivanex.oms.handler.order.visitor.VisitorNode;
import com.brivanex.oms.handler.order.visitor.VisitorNodeInfo;
import com.brivanex.oms.handler.order.visitor.base.DOMOrderVisitor;
import com.brivanex.oms.handler.order.visitor.base.DisplayDOMOrderVisitor;
import com.brivanex.oms.handler.order.visitor.base.EditableNodeWriteLockOrderVisitor;
import com.brivanex.oms.handler.order.visitor.base.FieldPathOrderVisitor;
import com.brivanex.oms.handler.order.visitor.base.LazyDataInstanceOrderVisitor;
import com.brivanex.oms.handler.order.visitor.base.Log4JOrderVisitor;
import com.brivanex.oms.handler.order.visitor.base.ProcessingDOMOrderVisitor;
import com.brivanex.oms.handler.order.visitor.base.SAXOrderVisitor;
import com.brivanex.oms.handler.order.visitor.base.SAXUpdateOrderVisitor;
import com.brivanex.oms.handler.order.visitor.base.SOAPOrderVisitor;
import com.brivanex.oms.handler.order.visitor.base.UnaccountedChildrenGroupVisitor;
import com.brivanex.oms.handler.order.visitor.base.XMLOrderVisitor;
import com.brivanex.oms.handler.order.visitor.base.dom.AbstractOrderNodeElement;
import com.brivanex.oms.handler.order.visitor.base.dom.JBossDOMOrderVisitor;
import com.brivanex.oms.handler.order.visitor.base.xpath.OrderDocumentXPath;
import com.brivanex.oms.handler.order.visitor.base.xpath.OrderElementXPath;
import com.brivanex.oms.handler.orderprocesshistory.OrderDOMHelper;
import com.brivanex.oms.handler.orderstatehistory.OrderStateHistoryHandlerEJB;
import com.brivanex.oms.handler.util.FieldPath;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplate;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode.Type;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.ReferenceFormat;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.DataPerspective;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.order.base.BaseDataInstance;
import com.brivanex.oms.model.order.base.BaseVisualDataInstance;
import com.brivanex.oms.model.order.base.ReferenceDataInstance;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.response.OrderStateTransaction;
import com.brivanex.oms.util.Environment;
import com.brivanex.oms.util.MultiKeyComparator;
import com.brivanex.oms.util.xml.XPathHelper;
import com.brivanex.oms.view.visitor.base.CommonsLoggingViewVisitor;
import com.brivanex.oms.view.visitor.base.DefaultViewWalker;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPElement;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeNamespaceResolver;
import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.datadictionary.NamespaceHelper;
import oracle.communications.ordermanagement.datadictionary.NamespaceManager;
import oracle.communications.ordermanagement.handler.CircularDependencyException;
import oracle.communications.ordermanagement.handler.InvalidOrderDataFilterException;
import oracle.communications.ordermanagement.handler.order.cache.OrderCacheConcurrencyException;
import oracle.communications.ordermanagement.helper.ViewNodeFinder;
import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.metadata.FieldPathDef;
import oracle.communications.ordermanagement.metadata.impl.FieldPathImpl;
import oracle.communications.ordermanagement.model.datadictionary.complextype.viewnode.ComplexRootViewNode;
import oracle.communications.ordermanagement.model.order.CompensationType;
import oracle.communications.ordermanagement.model.order.OrderHeader;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.model.order.impl.OrderImpl;
import oracle.communications.ordermanagement.orchestration.execution.cache.jboss.impl.AbstractJBossOrchestrationCacheProvider;
import oracle.communications.ordermanagement.order.cache.compensation.CompensationContext;
import oracle.communications.ordermanagement.order.cache.compensation.CompensationStage;
import oracle.communications.ordermanagement.util.GuardHelper;
import oracle.communications.ordermanagement.util.ObjectHolder;
import oracle.communications.ordermanagement.util.ResourceGuard;
import oracle.communications.ordermanagement.util.xml.XMLHelper;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Factory;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.OrderedMapIterator;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.collections4.map.MultiValueMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDuration;
import org.jaxen.JaxenException;
import org.jaxen.XPathSyntaxException;
import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.Node;
import org.jboss.cache.TreeCache;
import org.jboss.cache.TreeNode;
import org.jboss.cache.config.Option;
import org.jboss.cache.lock.UpgradeException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Order cache manager backed by JBoss TreeCache instances: one each for live orders, redo,
 * historical orders and closed orders, all held in static fields shared by every instance.
 *
 * Reads orders held in a JBoss TreeCache. A visitor walks the cached tree, and this class turns it
 * into SAX, DOM, SOAP or data instance results. It also builds the cached tree from database rows.
 *
 * Builds an order's cache tree and its DataInstance tree from node info holders, linking
 * references within the order and across orders.
 *
 * Order cache manager backed by a JBoss TreeCache. Order header state, process status, amendment
 * and compensation updates all go to OrderHeaderFacade; this class walks group and value nodes and
 * adds the closed-order marker.
 */
@SuppressWarnings("unchecked")
public class JBossOrderCacheManager extends AbstractOrderCacheManager {

    private static final Log LOG = LogFactory.getLog(JBossOrderCacheManager.class);

    /**
     * Base step of the linear back-off in sleepAfterLockUpgradeException. The n-th retry sleeps n
     * times this many milliseconds, so retries 1 to 10 sleep 100, 200 and so on up to 1000 ms,
     * which adds up to 5500 ms.
     */
    private static final int LOCK_UPGRADE_RETRY_BASE_SLEEP_TIME_MS = 100;

    /**
     * Number of sleeps allowed after an UpgradeException before sleepAfterLockUpgradeException
     * gives up with OrderCacheConcurrencyException. Each write loop that uses it therefore makes
     * at most eleven attempts.
     */
    private static final int LOCK_UPGRADE_MAX_RETRY = 10;

    /**
     * Pattern for a reference value that names only a node index within the same order. Group 1 of
     * a match holds that index, as the constant below records, and the code reads it with
     * m.group(1).
     */
    static private final Pattern REF_INDEX_ONLY_PATTERN = ReferenceFormat.REF_INDEX_ONLY_PATTERN;
    static private final int REF_INDEX_ONLY_PATTERN_NODE_INDEX_FIELD = 1;

    /**
     * Pattern for a reference value that carries both an order ID and a node index. Group 1 is the
     * order ID and group 2 the index, and comparing group 1 with the current order decides whether
     * the reference stays inside the order or forces another order to be loaded.
     */
    static private final Pattern REF_INDEX_AND_ORDER_ID_PATTERN = ReferenceFormat.REF_INDEX_AND_ORDER_ID_PATTERN;
    static private final int REF_INDEX_AND_ORDER_ID_PATTERN_ORDER_ID_FIELD = 1;
    static private final int REF_INDEX_AND_ORDER_ID_PATTERN_NODE_INDEX_FIELD = 2;

    /**
     * String form of the cache root. removeOrdersFromCache and removeOrderFromCache fetch the root
     * with the same literal and treat each child of it as one order, keyed by its Long order ID.
     */
    public static final String ROOT_NODE = "/";
    /**
     * An Fqn with no elements, which addresses the root of a tree cache.
     */
    public static final Fqn ROOT_FQN = new Fqn();
    /**
     * Position of the first element below the order ID in an order Fqn: createOrderFqn puts the ID
     * at element 0, so the root mnemonic follows at element 1.
     */
    public static final int ORDER_START_FQN_POSITION = 1;

    /**
     * This is the index of the "root" node directly under each order fqn.
     *
     * Index of the single root group node under an order's "root" path.
     *
     * Index paired with "root" to form the root node Fqn under an order.
     *
     * Index of the single root group instance under an order.
     */
    public static final Long ROOT_INDEX = new Long(0);

    /**
     * Live order data for the CURRENT perspective. Each of the four cache fields is created lazily
     * by its getter under the class lock and set back to null by destroyCache. Because the fields
     * are volatile, the unlocked first read in a getter sees either null or a fully built cache.
     */
    private volatile static TreeCache orderCache;
    /**
     * Written for CONTEMPORARY perspectives with WRITE access, as chosen in
     * getCache(DataPerspective, AccessType). loadContemporaryPerspectiveInCache fills it, and
     * orderInCache tests it through the root group's values attribute instead of the Null marker.
     */
    private volatile static TreeCache orderRedoCache;
    /**
     * Serves HISTORICAL perspectives and CONTEMPORARY reads. The history helpers write to it only
     * when the order node already exists here, unless a caller asks them to create it.
     */
    private volatile static TreeCache orderHistoricalCache;
    /**
     * Closed-order marker cache: setOrderState puts an empty map at the order Fqn once the state
     * becomes COMPLETED or ABORTED. It is built with its own size and time-to-live parameters, and
     * it is flushed on refresh events but not on cluster resize or stale-cache recovery.
     */
    private volatile static TreeCache closedOrderCache;

    /**
     * Configuration resource of the live order cache; getCache passes the same path to createCache
     * as a literal, and the three entries below work the same way for their caches.
     */
    private static final String configFileName = "META-INF/omscache-config.xml";
    private static final String redoConfigFileName = "META-INF/omsredocache-config.xml";
    private static final String histConfigFileName = "META-INF/omshistcache-config.xml";
    private static final String closedOrderConfigFileName = "META-INF/omsclosedcache-config.xml";

    /**
     * Fallback for the ClosedOrderCacheTimeout parameter. It matches the literal 60 used in
     * getClosedOrderCache and is handed to createCache as a time-to-live in seconds.
     */
    public final static int DEFAULT_CLOSED_ORDER_CACHE_TIME_TO_LIVE = 60 * 1;
    /**
     * Fallback for ClosedOrderCacheMaxEntries; the same 10000 appears as a literal in
     * getClosedOrderCache.
     */
    public final static int DEFAULT_CLOSED_ORDER_CACHE_SIZE = 10000;

    /**
     * The hist-id sentinels are negative or zero, so they cannot clash with an assigned history
     * id.
     *
     * A special node id and index meaning "historic data of the current node".
     *
     * Key of a group's own history. It is stored as a group node attribute and again inside that
     * attribute's map. A value child whose node ID equals this key is skipped, so it is never
     * treated as a data value.
     */
    private final static Long OWN_HISTORY = new Long(-1l);
    /**
     * History ID 0, as passed by getLastSubmittedDocument. For this ID
     * getHistoricalPerspectiveParam leaves the latest context unreduced instead of subtracting
     * one.
     */
    private final static long LATEST_SUBMIITED = 0l;
    /**
     * Context ID -1, as passed by the compensated and last-submitted document methods, tells
     * getHistoricalPerspectiveParam to derive the context from the order's latest or compensation
     * context.
     */
    private final static long DERIVE_CONTEXT_FROM_HIST_ID = -1l;
    /**
     * History ID -2 selects the state before the last submission. getHistoricalPerspectiveParam
     * asks the proxy for history 0, uses LATEST_IN_HISTORY as the base hist ID, and may take the
     * compensation ID as the context.
     */
    private final static long BEFORE_LATEST_SUBMIITED = -2l;
    /**
     * Per-order lock source keyed by order ID. createOrderInCache takes the write lock for one
     * order around its presence check and load, so two threads cannot both build that order's
     * header node and data tree.
     */
    private final static ResourceGuard<Long> orderLoadGuard = new ResourceGuard<>(1000);
    
    /**
     * Attribute on an order node in the historical cache that holds the fallout node instances,
     * keyed by node index. createDataTree writes it and getFalloutNodeInstanceMap reads it under
     * the same literal.
     */
    private static final String FALLOUT_NODE_INSTANCE_HEADER_PARAM = "FalloutNodeInstances";

    /**
     * Names printed in log messages; getCacheDescription returns the same four strings by
     * comparing a cache with the static fields.
     */
    private static final String CACHE_DESC_ORDER = "order";
    private static final String CACHE_DESC_HISTORICAL = "historical order";
    private static final String CACHE_DESC_REDO = "redo order";
    private static final String CACHE_DESC_CLOSED_ORDER = "closed order";

    /**
     * Group-node attribute whose presence marks a group instance. addGroupNodeToCache stores
     * EMPTY_GROUP_NODE under it, and the redo-cache branch of orderInCache looks for it on the
     * root group.
     */
    private static final String DATA_INSTANCE_PARAM = "values";
    /**
     * Group-node attribute holding the complex type ID of a complex type instance. Readers resolve
     * a name and namespace from it and compare them with the view node to pick the anchor view
     * node.
     */
    public static final String COMPLEX_ROOT_ID_PARAM = "complexRootId";
    /**
     * Attribute on a reference node that holds the Fqn it points to: a group Fqn, or for a value
     * target the group Fqn with the value index appended as a last element.
     */
    public static final String REFERENCED_FQN_KEY = "referencedFqn";
    /**
     * Attribute on a referenced node that holds the set of Fqns of the reference nodes pointing at
     * it. collectDanglingReferences reads it so that a deleted target takes its references with
     * it.
     */
    private static final String REFERENCES_FQN_KEY = "referencesFqn";

    //The following flag is used to indicate an "unset" data instance in the cache.
    private static final String ORDER_DATA_CACHED_FLAG_PARAM = "Null";
    /**
     * Placeholder stored under the Null key of an order node once its header node is written.
     * getOrderNode only checks for a non-null value under that key, so the presence of this
     * object, not its content, marks the order as loaded.
     */
    private static final Object NULL_VALUE = new Object();

    /**
     * Read option that suppresses locking. orderInCache passes it so that a plain presence check
     * takes no lock on the node it tests.
     */
    private final static Option JBC_SUPPRESS_LOCKING;

    /**
     * Shared immutable empty map, stored as the values marker of every group node written by
     * addGroupNodeToCache.
     */
    private static final Map<Long, Object> EMPTY_GROUP_NODE;

    static {
        // Built once here because orderInCache reuses the same option on every call.
        JBC_SUPPRESS_LOCKING = new Option();
        JBC_SUPPRESS_LOCKING.setSuppressLocking( true );

        // When a refresh registry exists, each refresh event empties all four caches. The getters
        // create any cache that does not exist yet, so a refresh can also bring a cache into being
        // just before flushing it.
        RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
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

        EMPTY_GROUP_NODE = Collections.emptyMap();
    }

    /**
     * Header-only update: empty node lists are passed, so no order data changes, but the overload
     * below still decides on locking and writes the reference and priority. Immutable empty lists
     * do not break here, because updateOrderData only adds to the delete list when it already
     * holds group deletes and only touches createNodes when it is non-empty.
     */
    @Override
	public void updateOrder( MetaData metaData, long orderId, long orderHistId,
			boolean forceSave, boolean updateReference, String reference, long newRemarkCount,
			Short priority, String userName, boolean isOrderDataVersioned ) throws OMSException {

		Collection<UpdateNodeSQLData> updateNodes = Collections.emptyList();
		Collection<DeleteNodeSQLData> deleteNodes = Collections.emptyList();
		Collection<CreateNodeSQLData> createNodes = Collections.emptyList();

		updateOrder( metaData, orderId, orderHistId, forceSave, updateNodes,
				deleteNodes, createNodes, updateReference, reference, newRemarkCount, priority, isOrderDataVersioned );
	}

    /**
     * Updates order data and header fields. When node changes are given and the order's process
     * position may need a mandatory check outside a creation task, every editable node is
     * write-locked first by a visitor walk, so a process transition during the update finds the
     * locks already held. The data update then runs, followed by the reference (only when
     * requested) and the priority on the order node in the live cache.
     */
    @Override
	public void updateOrder(
			MetaData metadata, long orderId, long orderHistId,
			boolean forceSave, Collection<UpdateNodeSQLData> updateNodes,
			Collection<DeleteNodeSQLData> deleteNodes,
			Collection<CreateNodeSQLData> createNodes,
			boolean updateReference, String reference, long newRemarkCount,
			Short priority, boolean isDataVersioned )
			throws OMSException {

		// The history entry supplies the process position, pivot nodes, execution mode and view
		// template used in the rest of this method.
		OrderCacheManager.OrderHistoryCacheNode historyCacheNode = getOrderHistoryCacheNode( metadata, orderId, orderHistId, true );

		// All four conditions must hold: at least one node change, a known process position, a
		// possible mandatory check, and a task that is not of the creation type.
		if ( ( CollectionUtils.isNotEmpty( updateNodes ) || CollectionUtils.isNotEmpty( deleteNodes ) || CollectionUtils.isNotEmpty( createNodes ) )
				&& historyCacheNode.getProcessPosition() != null &&
				historyCacheNode.getProcessPosition().mandatoryCheckMayBeRequired() &&
				historyCacheNode.getProcessPosition().getTask().getType() != Task.CREATION_TYPE ) {

			// It is possible that the process is transitioned. Therefore if mandatory
			// checks are to be performed then it is necessary to obtain write lock on
			// order data to prevent deadlocks

			if ( LOG.isDebugEnabled() ) {
				LOG.debug( "Mandatory check may be possible if orderId[" + orderId + "] orderHistId[" + orderHistId +
						"] is transitioned. Obtaining write lock on order data to prevent deadlocks." );
			}

			// The same pivot map is given as both filter and pivot set, so the lock walk covers
			// the nodes this history entry can see.
			EditableNodeWriteLockOrderVisitor writeLockVisitor = new EditableNodeWriteLockOrderVisitor( DataBaseFormatFactory.instance(),
					historyCacheNode.getPivotNodes(),
					historyCacheNode.getPivotNodes() );

			// The perspective type follows the entry's execution mode with the latest context in
			// history; visitOrder then maps it to a cache through getCache with WRITE access.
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

        // The header lookup uses the live cache; when the order is not loaded there, the reference
        // and priority are left as they are.
        Node orderNode = getOrderNode( orderId );
        if ( orderNode != null ) {
            if ( updateReference ) {
                OrderHeaderFacade.setReference( orderNode, reference );
            }
            OrderHeaderFacade.setPriority( orderNode, priority );
        }
	}

    /**
     * Applies node changes to the live cache and, for versioned orders, again to the cache of the
     * latest contemporary perspective. The originator perspective tells updateOrderData whether
     * the live-cache write is a propagation from the versioned copy. Afterwards the remark count
     * and the header fields carried by orderHeader are written on the order node, each optional
     * date or duration only when it is non-null.
     */
    @Override
	public void updateOrder( MetaData metadata, OrderViewTemplate viewTemplate, long orderId, boolean forceSave,
            Collection<UpdateNodeSQLData> updateNodes, Collection<DeleteNodeSQLData> deleteNodes,
            Collection<CreateNodeSQLData> createNodes, long newRemarkCount, boolean isDataVersioned, OrderHeader orderHeader )
    		throws OMSException {

        // Versioned orders originate in the latest contemporary perspective; for all others the
        // originator is current, which turns off the propagation steps in updateOrderData.
        DataPerspective originatorPerspective = isDataVersioned
                ? DataPerspective.latestContemporary()
                : DataPerspective.current();

        try {

            // Looked up before the data update; a null result only skips the header writes, since
            // updateOrderData checks presence on its own.
            Node orderNode = getOrderNode( orderId );

            // Record the update against the current perspective; versioned orders always force the save
            updateOrderData( metadata, viewTemplate, orderId, isDataVersioned ? true : forceSave,
                    updateNodes, deleteNodes, createNodes,
                    DataPerspective.current(), originatorPerspective );

            if ( isDataVersioned ) {
                // For version enabled orders also record the update against the latest contemporary perspective
                updateOrderData( metadata, viewTemplate, orderId, forceSave,
                    updateNodes, deleteNodes, createNodes,
                    DataPerspective.latestContemporary(), originatorPerspective );
            }

            if ( orderNode != null ) {

                // The count is added even when newRemarkCount is zero.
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
                    	OrderHeaderFacade.setReference( orderNode, reference );
                    }

                    OrderHeaderFacade.setPriority( orderNode, priority );

                    // Only non-null dates and durations overwrite the cached header, so a header
                    // that leaves a field out keeps the cached value.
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
                // The exception is not rethrown. After the three data caches are emptied, later
                // reads find no Null marker and load the order again; the closed-order cache keeps
                // its markers.
                LOG.warn( "Caught an exception when updating cache for the order[" + orderId + "]", e );
            }

            flushCache( getCache() );
            flushCache( getRedoCache() );
            flushCache( getHistoricalCache() );
        }
    }

    /**
     * Only the order node in the live cache is changed; an order that is not loaded there is
     * logged at debug level and otherwise ignored.
     */
    @Override
    public void incrementRemarkCount( long orderId, long incrementCount ) throws OMSException {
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


  /**
   * Replays one batch of node changes on the cache chosen for cacheDataPerspective with WRITE
   * access, in a fixed order: deletes with their children first, then updates, then creates, then
   * a last pass for references that could not be resolved. The three lists are changed in place:
   * deletes gain dangling references and unaccounted children, updates whose value is missing
   * become creates, and recreated parents are appended to createNodes. Nothing happens when the
   * order is not in that cache.
   */
  private void updateOrderData (
      MetaData metadata,
      OrderViewTemplate viewTemplate,
      long orderId, 
      boolean forceSave, 
      Collection<UpdateNodeSQLData> updateNodes, 
      Collection<DeleteNodeSQLData> deleteNodes, 
      Collection<CreateNodeSQLData> createNodes,
      DataPerspective cacheDataPerspective,
      DataPerspective originatorDataPerspective) throws OrderUpdateFailedException, OrderModifiedException, OMSException {

    TreeCache cache = getCache(cacheDataPerspective, OrderCacheManager.AccessType.WRITE);
    // True only when writing to the live cache on behalf of another perspective, as in the first
    // write for a versioned order. It turns on recovery of children, values and parents that exist
    // only in the originator's perspective.
    boolean isPropagatedToCurrentPerspective = (DataPerspective.Type.CURRENT == cacheDataPerspective.getEnumValue())
         && (DataPerspective.Type.CURRENT != originatorDataPerspective.getEnumValue());

    // Only writes to the live cache are mirrored into the historical cache, and the history
    // helpers skip orders that are not loaded there.
    boolean propagateToHistoryCache = (DataPerspective.Type.CURRENT == cacheDataPerspective.getEnumValue());
    
    Node orderNode = getOrderNode(orderId, cache);
    if(orderNode != null) {
      
      // Trace only: logs the order as held before the update, once as a visitor dump and once as
      // pretty-printed XML. A failure while building either dump is logged as a warning and does
      // not stop the update.
      if(LOG.isTraceEnabled()) {
        try {
          DataFormatFactory formatFactory = DataBaseFormatFactory.instance();
          XMLOrderVisitor xmlVisitor = new XMLOrderVisitor(formatFactory, NO_PIVOT_NODES, NO_PIVOT_NODES, false);
          OrderVisitor visitor = new Log4JOrderVisitor();
          
          this.visitOrder(orderNode.getFqn(), viewTemplate.getRootViewNode(), visitor, cacheDataPerspective, OrderCacheManager.AccessType.WRITE);
          this.visitOrder(orderNode.getFqn(), viewTemplate.getRootViewNode(), xmlVisitor, cacheDataPerspective, OrderCacheManager.AccessType.WRITE);
          try {
            LOG.trace("\n" + XMLHelper.prettyPrintXML(xmlVisitor.getOrderDataXML().toString()));
          } 
          catch(Throwable x) {
            LOG.warn(x.getLocalizedMessage(), x);
            LOG.trace("\n" + xmlVisitor.getOrderDataXML().toString());
          }
        } 
        catch( Throwable x) {
          LOG.warn(x.getLocalizedMessage(), x);
        }
      }
      
      // Indexes of every node already being deleted; the collectors below use it so that no node
      // gets a second delete record.
      Set<Long> allDeleteNodesIndexes = new HashSet<Long>();
      for(DeleteNodeSQLData element : deleteNodes) {
        allDeleteNodesIndexes.add(new Long(element.getIndex()));
      }
      
      // Children that exist only in the originator's perspective; they must be removed before the
      // groups that hold them.
      List<DeleteNodeSQLData> outOfPerspectiveDependentDeleteList = new LinkedList<DeleteNodeSQLData>();
      List<DeleteNodeSQLData> danglingReferenceDeleteList = new LinkedList<DeleteNodeSQLData>();
      for(DeleteNodeSQLData deleteNode : deleteNodes) {
        // A value delete has no children or references, so only group-like deletes are expanded.
        if(!deleteNode.getViewNode().isNodeType(MasterOrderTemplateNode.Type.VALUE)) {
          try { 
            if( isPropagatedToCurrentPerspective ) {
              collectMissingDeleteChildren(metadata, orderNode.getFqn(), deleteNode, allDeleteNodesIndexes, outOfPerspectiveDependentDeleteList, originatorDataPerspective, OrderCacheManager.AccessType.WRITE);
            }
            
            // Runs for every group delete, propagated or not. A CacheException while collecting is
            // logged and the delete itself still takes place below.
            collectDanglingReferences(cache, viewTemplate, deleteNode, allDeleteNodesIndexes, danglingReferenceDeleteList);
          }
          catch(CacheException  x) {
            if(LOG.isWarnEnabled()) {
              LOG.warn("Cache update failure: Cannot remove node fqn[" + deleteNode.getDeletedNodeFqn() + "] on orderId[" + orderId + "]", x);
            }
          }
        }
      }
      
      // Reference deletes are placed after the deletes of their targets.
      if(CollectionUtils.isNotEmpty(danglingReferenceDeleteList)) {
        deleteNodes.addAll(danglingReferenceDeleteList);
      }
      
      // Puts the unaccounted children in front of the original deletes, because
      // removeGroupNodeFromCache refuses a group that still has value maps or live child
      // instances.
      if(CollectionUtils.isNotEmpty(outOfPerspectiveDependentDeleteList)) {
        outOfPerspectiveDependentDeleteList.addAll(deleteNodes);
        deleteNodes.clear();
        deleteNodes.addAll(outOfPerspectiveDependentDeleteList);
      }
      
      // A CacheException on one remove is only logged, so the remaining deletes still run.
      for(DeleteNodeSQLData deleteNode : deleteNodes) {
        Fqn fqn = deleteNode.getDeletedNodeFqn();
        if(LOG.isDebugEnabled()) {
          LOG.debug("Removing deleted node from cache fqn[" + fqn.toString() + "]");
        }
        try { 
          if(deleteNode.getViewNode().isNodeType(MasterOrderTemplateNode.Type.VALUE)) {
            // Value nodes are entries in the parent group's attribute map under the node ID, so
            // the Fqn here is the parent group's and the index picks the entry to drop.
            removeValueNodeFromCache(cache, fqn, new Long(deleteNode.getViewNode().getNodeID()), deleteNode.getIndex(), propagateToHistoryCache);
          }
          else {
            removeGroupNodeFromCache(orderId, cache, fqn, deleteNode.getViewNode(), propagateToHistoryCache);
          }
        }
        catch(CacheException x) {
          if(LOG.isWarnEnabled()) {
            LOG.warn("Cache update failure: Cannot remove node fqn[" + fqn.toString() + "] on orderId[" + orderId + "]", x);
          }
        }
      }
      
      // Found lazily, at most once, and shared by the reference and create steps: the root group
      // instance at index 0 under the order node.
      Node orderRootNode = null;
      for(Iterator<UpdateNodeSQLData> it = updateNodes.iterator(); it.hasNext();) {
        UpdateNodeSQLData updateNode = it.next();
        DataInstance dataInstance = updateNode.getUpdatedDataInstance();
        // The cache key of an updated instance is its Fqn; for a value node that is the Fqn of its
        // parent group.
        Fqn fqn = (Fqn)dataInstance.getCacheKey();
        if(LOG.isTraceEnabled()) {
          LOG.trace("Updating cache of changed node fqn[" + fqn.toString() + "] updateNode[" + updateNode + "]");
        }
        try { 
          if(dataInstance.isNodeType(MasterOrderTemplateNode.Type.VALUE)) {
            // A null result means the index has no entry in the cached map, or its entry holds
            // null.
            Object cachedValue = getValueNodeFromCache(cache, fqn, new Long(dataInstance.getNodeID()), new Long(dataInstance.getIndex()));

            // In a propagated write the value may exist only in the originator's perspective, so
            // the update is turned into a create and removed through the iterator; createNodes
            // grows before the create step below reads it.
            if( cachedValue == null ) {
              if( isPropagatedToCurrentPerspective ) {
                OrderUpdater.convertUpdateToCreate(createNodes,updateNode);
                it.remove();
                continue;
              } else {
                // the node is missing from the cache and the update is not propagated to current
                throw new NodeNotFoundException("Attempt to retrieve non-existent node from cache parentFqn[" + fqn + "] nodeId[" + new Long(dataInstance.getNodeID()) + "] nodeIndex[" + new Long(dataInstance.getIndex()) + "]");
              }
            }

            // Optimistic check: unless forceSave is set, the cached value must equal the old value
            // the client saw. Numbers are compared as doubles parsed from the cached value's text,
            // so a cached 5.0 and an old value of 5 match.
            if(dataInstance.isNumericStorage()) {
              if((!forceSave) && new Double(cachedValue.toString()).doubleValue() != updateNode.getOldNumValue()) {
                throw new OrderModifiedException(
                  orderId, 
                  -1, 
                  viewTemplate.getID(), 
                  "Order value for node [" + fqn.toString() + "/"  + dataInstance.getMnemonic() + "/" + dataInstance.getNodeID()+ "] has been modified. cache value[" + cachedValue + "] old value[" + updateNode.getOldNumValue() + "] new value[" + updateNode.getNewNumValue()+ "]"
                );
              }
              
              // Written under the node ID and index of the update record; with
              // propagateToHistoryCache the new value also becomes the latest historical entry.
              addValueNodeToCache(cache, fqn, new Long(updateNode.getOrderNodeId()), new Long(updateNode.getOrderNodeIndex()), new Double(updateNode.getNewNumValue()), propagateToHistoryCache);
            }
            else if(dataInstance.isClobStorage()) {
              // Clob and text values are compared with equals, so any difference in case or
              // spacing counts as a concurrent change.
              if((!forceSave) && !cachedValue.equals(updateNode.getOldClobValue())){
                throw new OrderModifiedException(
                  orderId, 
                  -1, 
                  viewTemplate.getID(), 
                  "Order value for node [" + fqn.toString() + "/"  + dataInstance.getMnemonic() + "/" + dataInstance.getNodeID()+ "] has been modified. cache value[" + cachedValue + "] old value[" + updateNode.getOldClobValue()+ "] new value[" + updateNode.getNewClobValue()+ "]"
                );
              }
              
              addValueNodeToCache(cache, fqn, new Long(updateNode.getOrderNodeId()), new Long(updateNode.getOrderNodeIndex()), updateNode.getNewClobValue(), propagateToHistoryCache);
            }
            else {
              if((!forceSave) && !cachedValue.equals(updateNode.getOldTextValue())){
                throw new OrderModifiedException(
                  orderId, 
                  -1, 
                  viewTemplate.getID(), 
                  "Order value for node [" + fqn.toString() + "/"  + dataInstance.getMnemonic() + "/" + dataInstance.getNodeID()+ "] has been modified. cache value[" + cachedValue + "] old value[" + updateNode.getOldTextValue()+ "] new value[" + updateNode.getNewTextValue()+ "]"
                );
              }
              
              addValueNodeToCache(cache, fqn, new Long(updateNode.getOrderNodeId()), new Long(updateNode.getOrderNodeIndex()), updateNode.getNewTextValue(), propagateToHistoryCache);
            }
          }
          else if( dataInstance.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
            Object cachedValue = getValueNodeFromCache(cache, fqn, new Long(dataInstance.getNodeID()), new Long(dataInstance.getIndex()));
            // References get the same optimistic check, against whatever getValueNodeFromCache
            // returns for the node ID and index, before the new target is resolved.
            if((!forceSave) && !cachedValue.equals(updateNode.getOldTextValue())){
              throw new OrderModifiedException(
                orderId, 
                -1, 
                viewTemplate.getID(), 
                "Order value for node [" + fqn.toString() + "/"  + dataInstance.getMnemonic() + "/" + dataInstance.getNodeID()+ "] has been modified. cache value[" + cachedValue + "] old value[" + updateNode.getOldTextValue()+ "] new value[" + updateNode.getNewTextValue()+ "]"
              );
            }
            
            if(orderRootNode == null ) {
              orderRootNode = findGroupNodeByIndex(orderNode, 0);
            }
            // A false result means the new target was not found; nothing is written then, so the
            // earlier link stays.
            addReferenceNodeToCache(metadata, cache, fqn, orderRootNode, updateNode.getOrderNodeId(), updateNode.getOrderNodeIndex(), updateNode.getNewTextValue(), false, null, propagateToHistoryCache, cacheDataPerspective);
          }
          else {
            // update to a group node?
            throw new RuntimeException("Found the code that does update to a group node!!!");
          }
        }
        catch(CacheException x) {
          LOG.error("Cache update failure: Cannot update node fqn[" + fqn.toString() + "] on orderId[" + orderId + "]", x);
          throw new OrderUpdateFailedException("Cache update failure: Cannot update node fqn[" + fqn.toString() + "] on orderId[" + orderId + "]", x);
        }
      }
      
      // Creates run only when there are any. fqnMap caches Fqns by index so that nodes created in
      // this batch can serve as parents of later ones.
      if(!createNodes.isEmpty()) {
        if(orderRootNode == null ) {
          orderRootNode = findGroupNodeByIndex(orderNode, 0);
        }
        
        Map<Long, Fqn> fqnMap = new HashMap<Long, Fqn>();
        // Sorted by node index, so missed nodes are appended back to createNodes in ascending
        // index order.
        Map<Long, CreateNodeSQLData> missedNodes = new TreeMap<Long, CreateNodeSQLData>();
        // Insertion-ordered and free of duplicates, so retried references keep the order in which
        // they were first tried.
        Set<CreateNodeSQLData> unresolvedReferences = new LinkedHashSet<CreateNodeSQLData>();
        
        for(Iterator<CreateNodeSQLData> it = createNodes.iterator(); it.hasNext();) {
          CreateNodeSQLData createNode = it.next();
          ViewNode viewNode = createNode.getViewNode();
          // getFqn also records this node's Fqn under its index, which later siblings and children
          // in the batch rely on.
          Fqn fqn = getFqn(viewNode, fqnMap, createNode, orderRootNode);
          
          if(LOG.isTraceEnabled()) {
            LOG.trace("Creating new node in cache with fqn[" + fqn.toString() + "] createNode[" + createNode + "]");
          }
           
          // A parent deleted in the current perspective but kept in the originator's is recreated
          // first. The node itself is still written below; it leaves createNodes here and returns
          // at the end through missedNodes.
          if(isPropagatedToCurrentPerspective) {
            ObjectHolder<ViewNode> parentNode = new ObjectHolder<ViewNode>(viewNode.getParent());
            
            // A complex type root view node stands between a child and its group, so it is skipped
            // to reach the view node of the real parent group.
            if( parentNode.getObject() instanceof ComplexRootViewNode )
              parentNode.setObject(parentNode.getObject().getParent());
            
            if(!checkCreateDeletedParents(cache, fqnMap, createNode.getParentNode(), viewTemplate, missedNodes, propagateToHistoryCache, parentNode.getObject())) {
              it.remove();
              missedNodes.put(new Long(createNode.getOrderNodeIndex()), createNode);
            }
          }
          
          try {
            // Order type code V is a value and R a reference; anything else is written as a group.
            // Value and group creates check the view node's maximum instance count.
            if("V".equals(createNode.getOrderType())) {
              if(viewNode.isNumericStorage()) {
                addValueNodeToCache(cache, fqn, new Long(createNode.getOrderNodeId()), new Long(createNode.getOrderNodeIndex()), new Double(createNode.getNumValue()), true, viewNode, propagateToHistoryCache);
              }
              else if(viewNode.isClobStorage()) {
                addValueNodeToCache(cache, fqn, new Long(createNode.getOrderNodeId()), new Long(createNode.getOrderNodeIndex()), createNode.getClobValue(), true, viewNode, propagateToHistoryCache);
              }
              else {
                addValueNodeToCache(cache, fqn, new Long(createNode.getOrderNodeId()), new Long(createNode.getOrderNodeIndex()), createNode.getTextValue(), true, viewNode, propagateToHistoryCache);
              }
            } else if( "R".equals(createNode.getOrderType()) ) {
              if( orderRootNode == null ) {
                orderRootNode = findGroupNodeByIndex(orderNode, 0);
              }
              // references that cannot be resolved yet are retried after all nodes are created
              if( !addReferenceNodeToCache(metadata, cache, fqn, orderRootNode, createNode.getOrderNodeId(), createNode.getOrderNodeIndex(), createNode.getTextValue(), true, viewNode, propagateToHistoryCache, cacheDataPerspective)) {
                unresolvedReferences.add(createNode);
              }
            } else {
              // The complex type root ID is stored together with the group's values marker.
              addGroupNodeToCache(cache, fqn, true, viewNode, propagateToHistoryCache, createNode.getComplexTypeRootNodeId());
            }
          }
          catch(CacheException x) {
            LOG.error("Cache update failure: Cannot update node fqn[" + fqn.toString() + "] on orderId[" + orderId + "]", x);
            throw new OrderUpdateFailedException("Cache update failure: Cannot update node fqn[" + fqn.toString() + "] on orderId[" + orderId + "]", x);            
          }
        }
        
        // if we get here - we should retry unresolved references
        Iterator<CreateNodeSQLData> it = unresolvedReferences.iterator();
        while(it.hasNext()) {
          CreateNodeSQLData createNode = it.next();
          ViewNode viewNode = createNode.getViewNode();
          Fqn fqn = getFqn(viewNode, fqnMap, createNode, orderRootNode);
          
          try {
            if( orderRootNode == null ) {
              orderRootNode = findGroupNodeByIndex(orderNode, 0);
            }
            // last attempt
            if( !addReferenceNodeToCache(metadata, cache, fqn, orderRootNode, new Long(createNode.getOrderNodeId()), new Long(createNode.getOrderNodeIndex()), createNode.getTextValue(), true, viewNode, propagateToHistoryCache, cacheDataPerspective)) {
              // Still unresolved on the last pass: logged as an error but not thrown, so the rest
              // of the batch is kept.
              LOG.error("Unable to resolve value [" + createNode.getTextValue()+ "] for reference with index [" + createNode.getOrderNodeIndex() + "]");
            }
          }
          catch(CacheException x) {
            LOG.error("Cache update failure: Cannot update node fqn[" + fqn.toString() + "] on orderId[" + orderId + "]", x);
            throw new OrderUpdateFailedException("Cache update failure: Cannot update node fqn[" + fqn.toString() + "] on orderId[" + orderId + "]", x);            
          }
        }
        
        // createNodes now ends with the creates whose parents had to be recreated and the parent
        // records made in checkCreateDeletedParents.
        createNodes.addAll(missedNodes.values());
      }
    }
    else if(LOG.isDebugEnabled()) {
      LOG.debug("Order " + orderId + " not in cache, update of order cache not required");
    }
  }

  /**
   * Makes sure a create's parent group exists, recreating a missing chain from the top down.
   * Returns true when the parent exists and is not itself pending in missedNodes, and false after
   * recreating it; the recreated parent is recorded in missedNodes as a create record built from
   * its data instance with its complex type ID. A null parent, as for the root, counts as present.
   * viewNode is the parent's view node, not the child's.
   */
  private static boolean checkCreateDeletedParents(
      TreeCache cache, 
      Map<Long, Fqn> fqnMap, 
      DataInstance parentNode, 
      OrderViewTemplate viewTemplate,
      Map<Long, CreateNodeSQLData> missedNodes,
      boolean updateHistory,
      ViewNode viewNode
      ) throws OrderUpdateFailedException, OMSException 
  {
    if(parentNode == null) {
      return true;
    }
    
    Fqn parentFqn = getParentFqn(fqnMap, parentNode.getIndex(), (Fqn)parentNode.getCacheKey());
    try {
      // An existing parent may have been recreated earlier in this batch; in that case the child
      // is treated as missed as well.
      Node parentCacheNode = cache.get(parentFqn);
      if(parentCacheNode != null) {
        // a parent that is itself in missedNodes is still to be restored
        return (missedNodes.get(new Long(parentNode.getIndex())) == null);
      }
      else {
        ObjectHolder<ViewNode> parentViewNode = new ObjectHolder<ViewNode>(viewNode.getParent());
        
        if( parentViewNode.getObject() instanceof ComplexRootViewNode ) {
          parentViewNode.setObject(parentViewNode.getObject().getParent());
        }

        // Ensures the grandparent chain first; its result is not needed because the parent is
        // recreated in any case.
        checkCreateDeletedParents(cache, fqnMap, parentNode.getParent(), viewTemplate, missedNodes, updateHistory, parentViewNode.getObject());
        ObjectHolder<Long> complexRootId = new ObjectHolder<Long>(null);
        
        // Only a complex type root carries a complex type ID, resolved from the view node's type
        // name and namespace.
        if( viewNode.isRootComplexType() ) {
          ComplexTypeNamespaceResolver ctResolver = ComplexTypeNamespaceResolver.getInstance();
          NamespaceManager namespaceMgr = ctResolver.getNamespaceManager();
          Long complexTypeId = namespaceMgr.getComplexTypeId(viewNode.getComplexTypeName(), viewNode.getComplexTypeNamespace());
          complexRootId.setObject(complexTypeId);
        }
        
        addGroupNodeToCache(cache, parentFqn, true, viewNode, updateHistory, complexRootId.getObject());
        missedNodes.put(new Long(parentNode.getIndex()), new CreateNodeSQLData(parentNode, 0.0, null, null, null, complexRootId.getObject()));
      }
    }
    catch(CacheException x) {
      throw new OrderUpdateFailedException("Cache update failure:  cannnot check parent existence fqn[" + parentFqn.toString() + "]", x);
    }
    
    return false;
  }

  /**
   * Finds children of a deleted group that the delete list does not cover. The group is walked in
   * the live cache by a visitor that builds data instances in format 6 and keeps only unaccounted
   * children, and each child of the resulting root is added as a delete record through
   * OrderUpdater.
   */
  private static void collectMissingDeleteChildren(
      MetaData metadata,
      Fqn orderFqn,
      DeleteNodeSQLData deleteNode,
      Set<Long> allDeleteNodesIndexes,
      Collection<DeleteNodeSQLData> missingDeleteItems,
      DataPerspective dataPerspective, OrderCacheManager.AccessType accessType) throws OMSException, CacheException {
    
    Fqn groupFqn = deleteNode.getDeletedNodeFqn();
    
    DataBaseFormatFactory formatFactory = DataBaseFormatFactory.instance();
    UnaccountedChildrenGroupVisitor visitor = new UnaccountedChildrenGroupVisitor(
        new DataInstanceGroupVisitor(metadata, formatFactory, groupFqn, NO_PIVOT_NODES, NO_PIVOT_NODES, 6, dataPerspective, accessType), 
        allDeleteNodesIndexes,
        deleteNode.getIndex()
    );

    // Node info for the deleted group: order ID from element 0 of the order Fqn, and the group's
    // own index from the last element of its Fqn.
    CacheVisitorNodeInfo visitorNodeInfo = new CacheVisitorNodeInfo((Long)orderFqn.get(0),deleteNode.getViewNode(),orderFqn,null,null, null, null, null);
    visitorNodeInfo.setNodeIndex((Long)groupFqn.getLast());
    visitGroupNodeInstance(
        getCache(),
        DataPerspective.current(), OrderCacheManager.AccessType.READ,
        getGroupNode(groupFqn),
        deleteNode.getViewNode(),
        visitor,
        visitorNodeInfo,
        true, 
        false
     );
    
    if(visitor.getRootDataInstance() != null) {
      for(DataInstance childNode : visitor.getRootDataInstance().getChildren()) {    
        OrderUpdater.addDeleteNodeToList(childNode, null, 0.0, null, false, allDeleteNodesIndexes, missingDeleteItems, formatFactory);
      }
    }
  }


  /*
   * Adds to missingDeleteItems a reference delete item for every reference of the
   * deleted node whose index is not among the indexes of all the nodes being deleted.
   * 
   * "value" nodes are skipped.
   */
  @SuppressWarnings("unchecked")
  private static void collectDanglingReferences(TreeCache cache,
                                          OrderViewTemplate viewTemplate,
                                          DeleteNodeSQLData deleteNode,
                                          Set<Long> allDeleteNodesIndexes,
                                          Collection<DeleteNodeSQLData> missingDeleteItems) throws OMSException, CacheException {
    if (!deleteNode.getViewNode()
      .isNodeType(MasterOrderTemplateNode.Type.VALUE)) {
      // Back-links live on the referenced node, so this reads the deleted node's referencesFqn
      // set; complexRootId is present only when the deleted node is a complex type instance.
      Node deletedNode = cache.get(deleteNode.getDeletedNodeFqn());
      Collection<Fqn> references = (Collection<Fqn>)deletedNode.get("referencesFqn");
      Long complexTypeId = (Long)deletedNode.get("complexRootId");
      if (CollectionUtils.isNotEmpty(references)) {
        for (Fqn referenceFqn : references) {
          // The reference's index is the last Fqn element, and its parent's index sits three
          // elements from the end, just before the reference's mnemonic.
          Long index = getNodeIndexFromFqn(referenceFqn);
          Long parentIndex = getParentNodeIndexFromFqn(referenceFqn);
          if (!allDeleteNodesIndexes.contains(index)) {
            String complexTypeQname = null;
            // For a complex type target the view path needs a type qualifier, built as
            // [@type='{namespace}name'] from the deleted node's own view node.
            if (complexTypeId != null) {
              ViewNode complexTypeViewNode =
                ViewNodeFinder.findViewNode(cache, deleteNode.getDeletedNodeFqn(),
                                            viewTemplate.getRootViewNode());
              StringBuilder complexTypeQnameBuilder = new StringBuilder("[@type='{");
              complexTypeQnameBuilder.append(complexTypeViewNode
                .getComplexTypeNamespace()).append("}");
              complexTypeQnameBuilder.append(complexTypeViewNode
                .getComplexTypeName()).append("']");
              complexTypeQname = complexTypeQnameBuilder.toString();
            }
            // The reference's view node is found from the mnemonics in its Fqn; the delete record
            // gets the REFERENCE type code, the reference's Fqn and empty values.
            ViewNode viewNode =
              viewTemplate.getRootViewNode()
                .findDescendant(getMnemonicPathFromFqn(referenceFqn,
                                                       complexTypeQname));
            DeleteNodeSQLData deleteReferencingNode =
              new DeleteNodeSQLData(viewNode.getNodeID(),
                                    MasterOrderTemplateNode.Type.REFERENCE.getTypeCode(),
                                    index.longValue(), parentIndex.longValue(), 0.0, null, null, null,
                                    referenceFqn, viewNode);
            missingDeleteItems.add(deleteReferencingNode);
          }
        }
      }
    }
  }
  
  /*
   * Extract from the fqn the nodes names and build the mnemonic path (fqn.size()/2 - 1 elements),
   * appending the complex type qualifier, if any, to the last entry.
   */
  private static MnemonicPath getMnemonicPathFromFqn(Fqn fqn, String complexTypeQname) {
    // Fqn layout is order ID, root mnemonic, root index, then mnemonic and index pairs, so
    // mnemonics below the root sit at odd positions from 3. For /100/root/0/Item/5/Ref/8, of size
    // 7, positions 3 and 5 give [Item, Ref].
    List<String> pathEntries = new ArrayList<String>();
    for (int position = 3; position < fqn.size(); position += 2) {
      Object item = fqn.get(position);
      pathEntries.add(item.toString());
    }
    // The qualifier is added to the last entry only; an empty path gets none.
    if (complexTypeQname != null && pathEntries.size() > 0){
      StringBuilder lastPath = new StringBuilder(pathEntries.get(pathEntries.size() - 1));
      lastPath.append(complexTypeQname);
      pathEntries.set(pathEntries.size() - 1, lastPath.toString());
    }
    return new MnemonicPath(pathEntries);
  }
  
  /**
   * Index of a node from its Fqn: the last element, 0 when it is null, and parsed from its text
   * when it is not a Long. For /100/root/0/Item/5 it is 5.
   */
  private static Long getNodeIndexFromFqn(Fqn fqn) {
    Object value = fqn.getLast();
    if (value == null) {
      return 0L;
    }
    if (value instanceof Long) {
      return (Long)value;
    }
    return Long.valueOf(value.toString());
  }
  
  /**
   * Parent instance index three elements from the end: for /100/root/0/Item/5 that is element 2,
   * the root's 0. A Fqn shorter than three elements, or a null entry, gives 0.
   */
  private static Long getParentNodeIndexFromFqn(Fqn fqn) {
    if (fqn.size() >= 3) {
      Object value = fqn.get(fqn.size() - 3);
      if (value == null) {
        return 0L;
      }
      if (value instanceof Long) {
        return (Long)value;
      }
      return Long.valueOf(value.toString());
    } else {
      return 0L;
    }
  }
  
  /**
   * Always reads the live cache, whatever perspective the caller walks.
   */
  private static Node getGroupNode(Fqn groupFqn) throws CacheException {
    return getCache().get(groupFqn);
  }

  /**
   * This method is to remove only stale/irrelevant data from cache
   * In other words only data that does not belong to the local node will be removed
   * 
   * @param oldClusterSlotSize
   * @param oldLocalMemberSlotRange
   * @param newClusterSlotSize
   * @param newLocalMemberSlotRange
   */
  @Override
  public void removeOrdersFromCache(int oldClusterSlotSize, Range<Integer> oldLocalMemberSlotRange, int newClusterSlotSize, Range<Integer> newLocalMemberSlotRange) throws OMSException {
    if (LOG.isInfoEnabled()) {
      LOG.info("Cluster resize: Sweeping local cache to evict orders that are no longer owned by local server"+Environment.LINE_SEPARATOR+
        "oldClusterSlotSize["+oldClusterSlotSize+"] oldLocalMemberSlotRange["+oldLocalMemberSlotRange.getMinimum()+","+oldLocalMemberSlotRange.getMaximum()+"]"+Environment.LINE_SEPARATOR+
        "newClusterSlotSize["+newClusterSlotSize+"] newLocalMemberSlotRange["+newLocalMemberSlotRange.getMinimum()+","+newLocalMemberSlotRange.getMaximum()+"]");
    }
    
    // Overlapping ranges mean this server keeps part of its slots, so each data cache is swept
    // order by order; with no overlap the three data caches are emptied outright. The closed-order
    // cache is left alone on both paths.
    if (oldLocalMemberSlotRange.isOverlappedBy(newLocalMemberSlotRange)) {
      LOG.info("Old slot range overlaps with new slot range - orders in cache will be selectively evicted");
      StopWatch stopWatch = new StopWatch();
      stopWatch.start();
      int evictedOrdersCount = removeOrdersFromCache(getCache(), oldClusterSlotSize, oldLocalMemberSlotRange, newClusterSlotSize, newLocalMemberSlotRange);
      int evictedOrdersCountHistorical = removeOrdersFromCache(getHistoricalCache(), oldClusterSlotSize, oldLocalMemberSlotRange, newClusterSlotSize, newLocalMemberSlotRange);
      int evictedOrdersCountRedo = removeOrdersFromCache(getRedoCache(), oldClusterSlotSize, oldLocalMemberSlotRange, newClusterSlotSize, newLocalMemberSlotRange);
      stopWatch.stop();

      if (LOG.isInfoEnabled()) {
        LOG.info("Cluster resize: Local cache sweep complete. " +
                 "Time[" + stopWatch.getTime() +
                 "]ms. " +
                 "Evicted order count: " +
                 getCacheDescription(getCache()) +
                 "[" +
                 evictedOrdersCount +
                 "] " +
                 getCacheDescription(getHistoricalCache()) +
                 "[" +
                 evictedOrdersCountHistorical +
                 "]" +
                 getCacheDescription(getRedoCache()) +
                 "[" +
                 evictedOrdersCountRedo +
                 "]");
      }
    } else {
      LOG.info("Old slot range does not overlap with new slot range - caches will be flushed completely");
      flushCache(getCache());
      flushCache(getRedoCache());
      flushCache(getHistoricalCache());
    }
  }
  
  /**
   * Evicts from one cache every order whose slot changes under the new cluster size, and every
   * order whose old slot was outside the old local range. The count covers both kinds. A
   * CacheException is logged and the count reached so far is returned.
   */
  private int removeOrdersFromCache(TreeCache cache, int oldClusterSlotSize, Range<Integer> oldLocalMemberSlotRange, int newClusterSlotSize, Range<Integer> newLocalMemberSlotRange) throws OMSException {
    int evictedOrderCount = 0;
    try {
      if (cache != null) {
        Node root = cache.get("/");
        if (root != null) {
          Map<Long, Node> children = root.getChildren(true);
          if (children != null) {
            for (Long orderId : children.keySet()) {
              Node childNode = children.get(orderId);
              // Children already marked for removal are returned by getChildren(true) but are
              // skipped and not counted.
              if (childNode.isMarkedForRemoval()) {
                // Skip nodes already marked for removal
                continue;
              }
              // check order belongs to local node
              int oldIndex = ClusterUtils.getClusterMemberSlot(orderId, oldClusterSlotSize);
              if (oldLocalMemberSlotRange.contains(oldIndex)) {
                int newIndex = ClusterUtils.getClusterMemberSlot(orderId, newClusterSlotSize);
                if (newIndex != oldIndex) {
                  evictedOrderCount++;
                  removeOrderFromCache(cache, orderId.longValue(), "due to cluster resize");  
                } else {
                  if (LOG.isDebugEnabled()) {
                    LOG.debug("Not removing order /"+orderId+" from "+getCacheDescription(cache)+" cache due to cluster resize");
                  }
                }  
              } else {
                evictedOrderCount++;
                removeOrderFromCache(cache, orderId.longValue(), "due to cluster resize - stale order");
              }
            }
          }
        }
      }
    } catch (CacheException x) {
      if (LOG.isWarnEnabled()) {
        LOG.warn("Cannot retrieve root node from cache["+getCacheDescription(cache)+"]", x);
      }
    }
    return evictedOrderCount;
  }
  
  /**
   * Empties a cache by removing every child of its root, while the cache keeps running. Any
   * failure is logged as a warning only, so callers carry on as if the flush worked. A null cache
   * is ignored.
   */
  private static void flushCache(TreeCache cache) {
    if (cache!=null) {
      try {  
        LOG.info("Clearing "+getCacheDescription(cache)+" cache - Running");
        cache.getRoot().removeAllChildren();
        LOG.info("Clearing "+getCacheDescription(cache)+" cache - Completed");
      } catch (Exception e) {
        LOG.warn("Clearing "+getCacheDescription(cache)+" cache - Failed", e);
      }
    }
  }
  
  /**
   * Removes the order from the live cache only; the redo, historical and closed-order caches keep
   * their copies.
   */
  @Override
  public void removeOrderFromCache(long orderId) throws OMSException {
    removeOrderFromCache(getCache(), orderId, "");
  }

  @Override
  public void removeOrderFromRedoCache(long orderId) throws OMSException {
    removeOrderFromCache(getRedoCache(), orderId, "");
  }

  @Override
  public void removeOrderFromHistoricalCache(long orderId) throws OMSException {
    removeOrderFromCache(getHistoricalCache(), orderId, "");
  }
  
  /**
   * Removes the order's subtree from one cache when it is there; reason is only added to the debug
   * message, and a CacheException is logged, not thrown.
   */
  private void removeOrderFromCache(TreeCache cache, long orderId, String reason) throws OMSException {
    try {
      if (cache != null) {
        Node root = cache.get("/");
        if (root != null) {
          Long order = new Long(orderId);
          // The child is looked up by the Long order ID, the same key createOrderFqn uses to name
          // order nodes.
          if (root.childExists(order)) {
            root.removeChild(new Long(orderId));
            if (LOG.isDebugEnabled()) {
              LOG.debug("Removed order /"+orderId+" from "+getCacheDescription(cache)+" cache "+reason);
            }
          }
        }
      }
    } catch (CacheException x) {
      if (LOG.isWarnEnabled()) {
        LOG.warn("Cannot remove order from "+getCacheDescription(cache)+" cache orderId["+orderId+"]", x);
      }
    }
  }
 
  @Override
  public boolean orderInCache(long orderId) throws OMSException {
    return orderInCache(orderId, DataPerspective.current(), OrderCacheManager.AccessType.READ);
  }

  @Override
  public boolean orderInRedoCache(long orderId) throws OMSException {
    // For the redo cache the private check looks for the root group's values attribute rather than
    // the Null marker.
    return orderInCache(orderId, getRedoCache());
  }

  @Override
  public boolean orderInHistoricalCache(long orderId) throws OMSException {
    return orderInCache(orderId, getHistoricalCache());
  }
  
  @Override
  public boolean orderInCache(long orderId, DataPerspective dataPerspective, OrderCacheManager.AccessType accessType) throws OMSException {
    return orderInCache(orderId, getCache(dataPerspective, accessType));
  }
  
  /**
   * True only while the latest decisive state in the history is AMENDING or CANCELLING. The
   * history is read from newest to oldest: COMPLETED, ABORTED or IN_PROGRESS ends the search with
   * false, and other states are passed over. Example: IN_PROGRESS, then AMENDING, then any other
   * state gives true; AMENDING followed by IN_PROGRESS gives false. An order missing from the live
   * cache raises OMSException instead of being loaded.
   */
  @Override
  public boolean orderInCompensation(long orderId) throws OMSException{
    if(orderInCache(orderId)){
      Node orderNode = getOrderNode(orderId);
      List<OrderStateTransaction> orderStateHistory = OrderHeaderFacade.getOrderStateHistory(orderNode);
      //Look back in the history and check the order state changes
        for(int i= orderStateHistory.size() -1;i>=0;i--){
          OrderStateTransaction orderStateTrans = orderStateHistory.get(i);
          String orderState =  orderStateTrans.getOrderState();
          if(OrderState.Type.valueAsString(OrderState.Type.COMPLETED).equals(orderState) || OrderState.Type.valueAsString(OrderState.Type.ABORTED).equals(orderState)){
            return false;
          }else if(OrderState.Type.valueAsString(OrderState.Type.IN_PROGRESS).equals(orderState)){
            return false;
          }
          else if(OrderState.Type.valueAsString(OrderState.Type.AMENDING).equals(orderState) || OrderState.Type.valueAsString(OrderState.Type.CANCELLING).equals(orderState)){
            return true;
          }
        }
      
    }else {
      throw new OMSException("Error checking whether orderId["+orderId+"] is in cache.");
    }
    return false;
  }

  private static boolean orderInCache(long orderId, TreeCache cache) throws OMSException {
    
    /*
     * For the redo cache the presence of the "values" of the root node (index 0)
     * is checked; for the other caches the "Null" key of the order node.
     */
    try {
      Fqn orderFqn = createOrderFqn(orderId);
      // Compared with the redo cache field; loadContemporaryPerspectiveInCache builds only the
      // data tree there, without createOrderCacheNode, so no Null marker is written on its order
      // nodes.
      if(cache == getRedoCache()){
        Fqn fqn = appendFqn(orderFqn, "root", ROOT_INDEX);
        return (cache.get(fqn, "values", JBC_SUPPRESS_LOCKING) != null);
      }
      return (cache.get(orderFqn, "Null", JBC_SUPPRESS_LOCKING) != null);
    } catch (CacheException x) {
      String errorMsg =
        "Error checking whether order " + orderId + " is cached";
      // A cache failure is logged and rethrown as OMSException, so it is never mistaken for
      // absence.
      LOG.error(errorMsg, x);
      throw new OMSException(errorMsg, x);
    }
  }
  
  /**
   * Order node in the live cache, or null when the order is not loaded there.
   */
  protected static Node getOrderNode(long orderId) throws OMSException {
    return getOrderNode(orderId, DataPerspective.current(), OrderCacheManager.AccessType.READ);
  }
  
  private static Node getOrderNode(long orderId,
                                   DataPerspective dataPerspective,
                                   OrderCacheManager.AccessType accessType) throws OMSException {
    TreeCache cache = getCache(dataPerspective, accessType);
    return getOrderNode(orderId, cache);
  }
  
  private static Node getOrderNode(long orderId, TreeCache cache) throws OMSException {
    return getOrderNode(orderId, cache, "Null");
  }
  
  /**
   * Turns a CacheException from the lookup into OMSException for callers that only handle OMS
   * exceptions.
   */
  private static Node getOrderNode(long orderId, TreeCache cache, String dataPresenceKey) throws OMSException {
    try {
      Fqn orderFqn = createOrderFqn(orderId);
      return getOrderNode(orderFqn, cache, dataPresenceKey);
    } catch (CacheException x) {
      if (LOG.isErrorEnabled()) {
        LOG.error("Error retrieving order from cache orderId[" + orderId + "]",
                  x);
      }
      throw new OMSException("Error retrieving order from cache orderId[" +
                             orderId + "]", x);
    }
  }
  
  /**
   * Two-step lookup: the node is returned only when it carries a non-null value under
   * dataPresenceKey. A node can exist at the order Fqn without it, for instance one made by
   * putting another attribute there or by writing a path beneath it, and such a node counts as not
   * loaded.
   */
  protected static Node getOrderNode(Fqn orderFqn, TreeCache cache, String dataPresenceKey) throws CacheException {  
    if (LOG.isDebugEnabled()) {
      LOG.debug("Looking for order in cache at fqn["+orderFqn+"]");
    }
    Object ref = cache.get(orderFqn, dataPresenceKey);
    if (ref == null) {
      return null;
    } else {
      return cache.get(orderFqn);
    }
  }
  
  /**
   * Maps a perspective and access type to a cache: CURRENT uses the order cache; CONTEMPORARY uses
   * the redo cache for WRITE and the historical cache for READ; HISTORICAL uses the historical
   * cache; any other type throws InvalidCacheTypeException.
   */
  private static TreeCache getCache(DataPerspective dataPerspective, OrderCacheManager.AccessType accessType) {
    if (dataPerspective.getEnumValue() == DataPerspective.Type.CURRENT) {
      return getCache();
    } else if (dataPerspective.getEnumValue() == DataPerspective.Type.CONTEMPORARY) {
      return (accessType == OrderCacheManager.AccessType.WRITE) ? getRedoCache() : getHistoricalCache();
    } else if (dataPerspective.getEnumValue() == DataPerspective.Type.HISTORICAL) {
      return getHistoricalCache();
    } else {
      throw new InvalidCacheTypeException(dataPerspective.toString());
    }
  }
  
  /**
   * Mirrors getCache: LATEST means values are stored plainly, HISTORICAL means they are stored as
   * per-context history that must be resolved for a perspective. Contemporary writes therefore go
   * to the redo cache in plain form.
   */
  private static OrderCacheManager.CacheDataType getCacheDataType(DataPerspective dataPerspective, OrderCacheManager.AccessType accessType) {
    if (dataPerspective.getEnumValue() == DataPerspective.Type.CURRENT) {
      return OrderCacheManager.CacheDataType.LATEST;
    } else if (dataPerspective.getEnumValue() == DataPerspective.Type.CONTEMPORARY) {
      return (accessType == OrderCacheManager.AccessType.WRITE) ? OrderCacheManager.CacheDataType.LATEST : OrderCacheManager.CacheDataType.HISTORICAL;
    } else if (dataPerspective.getEnumValue() == DataPerspective.Type.HISTORICAL) {
      return OrderCacheManager.CacheDataType.HISTORICAL;
    } else {
      throw new InvalidCacheTypeException(dataPerspective.toString());
    }
  }

  private static boolean isHistoricalCacheDataType(DataPerspective dataPerspective, OrderCacheManager.AccessType accessType) {
    return OrderCacheManager.CacheDataType.HISTORICAL == getCacheDataType(dataPerspective, accessType);
  }
  
  /**
   * Lazily creates the live order cache with double-checked locking: the volatile field is read
   * once without the lock and again under the class lock before creating, so concurrent first
   * calls build only one cache.
   */
  public static TreeCache getCache() {
    if (LOG.isTraceEnabled()) {
      LOG.trace("Order cache reference requested.");
    }
    TreeCache result = orderCache;
    if (result == null) {
      synchronized(JBossOrderCacheManager.class) {
        result = orderCache;
        if (result == null) {
          orderCache = result =
              createCache("order", "META-INF/omscache-config.xml");
        }
      }
    }
    return result;
  }
  
  /**
   * Same double-checked lazy creation as getCache, for the redo cache.
   */
  public static TreeCache getRedoCache() {
    if (LOG.isTraceEnabled()) {
      LOG.trace("Order redo cache reference requested.");
    }
    TreeCache result = orderRedoCache;
    if (result == null) {
      synchronized(JBossOrderCacheManager.class) {
        result = orderRedoCache;
        if (result == null) {
          orderRedoCache = result =
              createCache("redo order", "META-INF/omsredocache-config.xml");
        }
      }
    }
    return result;
  }
  
  /**
   * Same double-checked lazy creation as getCache, for the historical cache.
   */
  public static TreeCache getHistoricalCache() {
    if (LOG.isTraceEnabled()) {
      LOG.trace("Order historical cache reference requested.");
    }
    TreeCache result = orderHistoricalCache;
    if (result == null) {
      synchronized(JBossOrderCacheManager.class) {
        result = orderHistoricalCache;
        if (result == null) {
          orderHistoricalCache = result =
              createCache("historical order", "META-INF/omshistcache-config.xml");
        }
      }
    }
    return result;
  }

  /**
   * Same lazy creation, but size and time-to-live come from ClosedOrderCacheMaxEntries and
   * ClosedOrderCacheTimeout, with defaults 10000 and 60, instead of the order cache parameters
   * used by createCache(String, String).
   */
  private static TreeCache getClosedOrderCache() {
    if (LOG.isTraceEnabled()) {
      LOG.trace("closed order cache reference requested.");
    }
    TreeCache result = closedOrderCache;
    if (result == null) {
      synchronized(JBossOrderCacheManager.class) {
        result = closedOrderCache;
        if (result == null) {
          int cacheSize =
              MetaDataManager.getMetaData().getParameterAsInt("ClosedOrderCacheMaxEntries",
                                                10000);
          int cacheTimeToLive =
              MetaDataManager.getMetaData().getParameterAsInt("ClosedOrderCacheTimeout",
                                                60);
          closedOrderCache = result =
              createCache("closed order",
                          "META-INF/omsclosedcache-config.xml",
                          cacheSize, cacheTimeToLive);
        }
      }
    }
    return result;
  }

  /**
   * Stops and destroys each cache and then clears its field, so the next getter call builds a new
   * one. A field is cleared only after its destroy call, which lets getCacheDescription still name
   * that cache in the log.
   */
  public static void destroyCache() {
    destroyCache(orderCache);
    orderCache = null;
    destroyCache(orderRedoCache);
    orderRedoCache = null;
    destroyCache(orderHistoricalCache);
    orderHistoricalCache = null;
    destroyCache(closedOrderCache);
    closedOrderCache = null;
  }
  
  /**
   * Runs under the class lock, so stopping a cache cannot overlap with a getter creating one.
   */
  private static void destroyCache(TreeCache cache) {
    if (cache != null) {
      synchronized(JBossOrderCacheManager.class) {
        if (LOG.isInfoEnabled()) {
          LOG.info("Stopping "+getCacheDescription(cache)+" cache - Running");
        }
        cache.stopService();
        cache.destroyService();
        if (LOG.isInfoEnabled()) {
          LOG.info("Stopping "+getCacheDescription(cache)+" cache - Completed");
        }
      }
    }
  }
  
  /**
   * Order Fqns have a single element, the order ID as a Long; all cache nodes of the order hang
   * below it.
   */
  protected static Fqn createOrderFqn(long orderId) {
    return createOrderFqn(new Long(orderId));
  }
  
  private static Fqn createOrderFqn(Long orderId) {
    return new Fqn(orderId);
  }

  /**
   * Builds parent/mnemonic/index, the Fqn of one instance of a group-like node. Example: /100 with
   * root and 0 gives /100/root/0.
   */
  public static Fqn appendFqn(Fqn parentFqn, String mnemonic, Long nodeIndex) {
    return new Fqn(parentFqn, mnemonic, nodeIndex);
  }
  
  /**
   * Loads the order into the live cache when it is missing, then checks domain exclusions and
   * builds a CachedOrder from the separate order header node and from the order's data document.
   * The compensation stage is read from the order node of the live cache, all other fields from
   * the header node.
   */
  @Override
  public CachedOrder getCachedOrder(MetaData metadata,
                                    XMLDataFormatFactory formatFactory,
                                    long orderId,
                                    long reqDomainId) throws OMSException,
                                                             SQLException {
    Node orderNode = getOrderNode(orderId);
    if (orderNode == null) {
      loadOrderInCache(metadata, orderId, reqDomainId);
      orderNode = getOrderNode(orderId);
    }
    
    Node orderHeaderNode = OrderHeaderFacade.getOrderNode(orderId);
    runEntityOrderExclusionChecks(orderId, reqDomainId, OrderHeaderFacade.getDomainId(orderHeaderNode));
       
    CachedOrder order = new CachedOrder(orderId, OrderHeaderFacade.getReference(orderHeaderNode),
                                        OrderHeaderFacade.getNumberOfRemarks(orderHeaderNode),
                                        OrderHeaderFacade.getPriority(orderHeaderNode),
                                        OrderHeaderFacade.getOrderState(orderHeaderNode),
                                        OrderHeaderFacade.getOrderTargetState(orderHeaderNode),
                                        getOrderTypeNSource(orderId),
                                        OrderHeaderFacade.getQueuedAmendmentOrderID(orderHeaderNode),
                                        OrderHeaderFacade.getQueuedAmendmentHistID(orderHeaderNode),
                                        OrderHeaderFacade.getQueuedAmendmentCompensationID(orderHeaderNode),
                                        OrderHeaderFacade.getQueuedAmendmentCompensationType(orderHeaderNode),
                                        OrderHeaderFacade.getQueuedAmendmentUsername(orderHeaderNode),
                                        createOrderDocument(metadata, formatFactory, orderId),
                                        OrderHeaderFacade.getRequestedDeliveryDate(orderHeaderNode),
                                        OrderHeaderFacade.getExpectedStartDate(orderHeaderNode),
                                        OrderHeaderFacade.getExpectedDuration(orderHeaderNode),
                                        OrderHeaderFacade.getExpectedOrderCompletionDate(orderHeaderNode),
                                        OrderHeaderFacade.getCompensationStage(orderNode),
                                        OrderHeaderFacade.getCreationDate(orderHeaderNode),
                                        OrderHeaderFacade.getStartDate(orderHeaderNode));
    order.setDomainId(OrderHeaderFacade.getDomainId(orderHeaderNode));
    return order;
  }


	
	@Override
	public CachedOrder getCachedOrder(MetaData metadata, XMLDataFormatFactory dataFormatFactory,
			long orderId) throws OMSException, SQLException {
		return getCachedOrder(metadata, dataFormatFactory, orderId, 0);
	}
	
	@Override
	public Document getLastSubmittedDocument(MetaData mtaData, long orderID)
				throws OMSException, SQLException, ParserConfigurationException{
		// History 0 with context -1 selects the last submitted state;
		// getHistoricalPerspectiveParam derives the context, and the view comes from the order's
		// context.
		return getHistoricalPerspectiveDocument(mtaData, orderID, 0, -1, false, ViewTemplate.Type.DeriveViewFromContext, null);
	}
	
	@Override
	public Document getLatestBeforeLastSubmittedDocument(MetaData mtaData, long orderID)
				throws OMSException, SQLException, ParserConfigurationException{
		
		// History -2 selects the state before the last submission; see
		// getHistoricalPerspectiveParam for how it is turned into IDs.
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
		
		// A positive contextId other than LATEST_IN_HISTORY is reduced by one, so the state just
		// before that context is shown; otherwise the latest in history is used. Example:
		// contextId 5 gives context 4.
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
		
		// Same mapping as getContemporaryExpectedDocument, except that the fallback is -1, which
		// lets getHistoricalPerspectiveParam derive the context.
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
	 * Result of getHistoricalPerspectiveParam: the root view node, pivot nodes, resolved
	 * perspective and order Fqn that the document and data instance builders need.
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
	 * Fallout ID for a node during a historical read, or null. An ID is returned only when the
	 * stored fallout instance for this index was recorded against the perspective's base hist ID
	 * and for the same value the history entry holds; non-historical reads and a null history
	 * entry give null.
	 */
	private static Long getFalloutNode(Fqn orderFqn, DataPerspective dataPerspective, OrderCacheManager.AccessType accessType, Long nodeIndex,
			HistoricalOrderItemInfo histItemInfo) throws CacheException {
		
		if (isHistoricalCacheDataType(dataPerspective, accessType) && histItemInfo != null) {
			FalloutNodeInstancesProxy.FalloutNodeInstance nodeInstance = getFalloutNodeInstance(orderFqn, nodeIndex);
			
			if (nodeInstance == null) {
				return null;
			}
			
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
		// Reads the map that createDataTree stored on the order node of the historical cache; null
		// when the order was never built there in historical form.
		return (Map<Long, FalloutNodeInstancesProxy.FalloutNodeInstance>)getHistoricalCache().get(orderFqn, "FalloutNodeInstances");
	}
	
	/**
	 * DeriveViewFromContext keeps the view ID recorded with the history; any other view type uses
	 * its own ID.
	 */
	private static long computeEffectiveViewId(ViewTemplate.Type viewType, long viewId) {
		return (viewType == ViewTemplate.Type.DeriveViewFromContext) ? viewId : viewType.getId();
	}
	
	/**
	 * Resolves a history ID and context ID into a historical perspective for one order, first
	 * building the order's historical tree when the historical cache does not have it. The view
	 * template comes from the proxy's view, type and source. The proxy and its result set are
	 * closed in finally, and close failures are only logged.
	 */
	private HistoricalPerspectiveParam getHistoricalPerspectiveParam(MetaData metaData, long orderID, long orderHistID, long contextID, ViewTemplate.Type viewType)
			throws OMSException, SQLException, ParserConfigurationException { 
		
		TreeCache cache = getHistoricalCache();
		Fqn orderFqn = createOrderFqn(orderID);

		boolean orderInCache = getOrderNode(orderID, cache) != null;
		// History -2 is requested from the database as history 0; the last argument asks the proxy
		// for data rows only when the tree must be built.
		OrderHistoricalPerspectiveProxy proxy = new OrderHistoricalPerspectiveProxy(orderID, orderHistID == -2 ? 0 : orderHistID, !orderInCache);
		try {
			proxy.execute();

			OrderViewTemplate viewTemplate = metaData.getOrderViewTemplate(computeEffectiveViewId(viewType, proxy.getViewID()), proxy.getOrderTypeID(), proxy.getOrderSourceID());

			if (!orderInCache) {
				ResultSet dataResultSet = proxy.getDataResultSet();
				try { 
					// The dummy perspective serves only this build; the perspective the caller
					// reads is worked out below from the proxy's IDs.
					createDataTree(metaData, viewTemplate, dataResultSet, orderID, createOrderFqn(orderID), cache, proxy.getPivotNodes(), 0, DataPerspective.dummyHistorical(), OrderCacheManager.AccessType.READ, new TreeSet<Long>());
				} catch (CacheException e) {
					throw new OMSException(e.getMessage(), e);
				}
			}
			// The header node supplies the state, which decides the CANCELLING case, and the
			// compensation ID, which decides the -2 case.
			Node orderCacheNode = OrderHeaderFacade.getOrderNode(metaData, orderID);
			OrderState.Type orderState = OrderHeaderFacade.getOrderState(orderCacheNode);
			long compensationId = OrderHeaderFacade.getCompensationId(orderCacheNode);

			long latestContextId = proxy.getLatestContextID();
			// For history -2 the compensation ID replaces the latest context whenever it is not
			// smaller.
			long correctContextId = (orderHistID == -2 && compensationId >= latestContextId ? compensationId : latestContextId);
			// Base hist ID is LATEST_IN_HISTORY for -2 and the proxy's otherwise. Context is the
			// given contextID, or for -1 the chosen context minus one unless the history is 0 or
			// the order is CANCELLING. Example: history 7, latest context 12 and state IN_PROGRESS
			// give context 11; history 0 gives 12.
			DataPerspective dataPerspective = DataPerspective.historical(
					orderHistID == -2 ? LATEST_IN_HISTORY.longValue() : proxy.getBaseHistID(),
					contextID == -1 ? (orderHistID != 0 && orderState != OrderState.Type.CANCELLING ? correctContextId - 1 : correctContextId) : contextID);	
			
			if (LOG.isDebugEnabled())
				LOG.debug("contextID:" + contextID + ", base:" + dataPerspective.getBaseHistID());
			
			return new HistoricalPerspectiveParam(viewTemplate.getRootViewNode(),
					proxy.getPivotNodes(), dataPerspective, orderFqn);
						
		} catch(ProxyException x) {
			LOG.error("Error retrieving historical perspective: order[" + orderID + "] histID[" + orderHistID + "] contextID[" + contextID + "]", x);	
			// Returns null only when convertProxyException returns normally.
			convertProxyException(x);
			return null;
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
				LOG.warn( "Cannot close " + OrderHistoricalPerspectiveProxy.class.getName() + " while retrieving retrieving historical perspective: order[" + orderID + "] histID[" + orderHistID + "] contextID[" + contextID +"]", x);
			}
		}
	}		
	private Document getHistoricalPerspectiveDocument(MetaData metaData, long orderID, long orderHistID, long contextID, boolean displayPresentation, ViewTemplate.Type viewType, String namespaceUri)
		throws OMSException, SQLException, ParserConfigurationException {
		
		HistoricalPerspectiveParam param = getHistoricalPerspectiveParam(metaData, orderID, orderHistID, contextID, viewType);
				
		return getOrderAsDOMFromCache(metaData, param.getViewNode(), param.getOrderFqn(), param.getPivotNodes(), param.getPivotNodes(), param.getDataPerspective(), displayPresentation, namespaceUri);
	}
	
	/**
	 * Loads the live order and resolves the historical parameters, which also builds the
	 * historical tree when needed, to get the view node, Fqn and pivots; the document itself is
	 * rendered from the current perspective, not the historical one.
	 */
	@Override
	public Document getCurrentDocumentForCompensationTask(MetaData metaData, long orderID, long orderHistID, boolean displayPresentation, String namespaceUri)
			throws OMSException, SQLException, ParserConfigurationException {
		
		loadOrderInCache(metaData, orderID);
		
		HistoricalPerspectiveParam param = getHistoricalPerspectiveParam(metaData, orderID, orderHistID, LATEST_IN_HISTORY, ViewTemplate.Type.DeriveViewFromContext);
		
		return getOrderAsDOMFromCache(metaData, param.getViewNode(), param.getOrderFqn(), param.getPivotNodes(), param.getPivotNodes(), DataPerspective.current(), displayPresentation, namespaceUri);	
	}
	
	private DataInstance getHistoricalPerspectiveAsDataInstance(MetaData metaData, long orderID, long orderHistID, long contextID)
			throws OMSException, SQLException, ParserConfigurationException {
		
		HistoricalPerspectiveParam param = getHistoricalPerspectiveParam(metaData, orderID, orderHistID, contextID, ViewTemplate.Type.DeriveViewFromContext);
		
		return getOrderAsDataInstanceFromCache(metaData, param.getViewNode(), param.getOrderFqn(), param.getPivotNodes(), param.getPivotNodes(), 6, param.getDataPerspective(), OrderCacheManager.AccessType.READ);
	}
	
	/**
	 * Builds the redo-cache tree from the contemporary proxy unless the redo cache already has the
	 * root group's values. No view template is given, so view nodes are not resolved and no data
	 * instances are built; only the cache is filled.
	 */
	@Override
	protected void loadContemporaryPerspectiveInCache(MetaData metaData, long orderID)
		throws OMSException {
		
		TreeCache cache = getRedoCache();
		// The private check is used, which for the redo cache looks for the root group's values
		// attribute.
		boolean orderInCache = orderInCache(orderID, cache);
		OrderContemporaryPerspectiveProxy proxy = new OrderContemporaryPerspectiveProxy(orderID);
		try {
		
			if (!orderInCache) {
				proxy.execute();
				ResultSet dataResultSet = proxy.getDataResultSet();
				try { 
					Fqn orderFqn = createOrderFqn(orderID);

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
	
	/**
	 * Loads into the live cache and checks that the requesting domain may see the order.
	 */
	public static void loadOrderInCache(MetaData metadata, long orderId, long domainId)
				throws SQLException, OMSException {
		loadOrderInCache(metadata, orderId, 0, new TreeSet<Long>(), domainId);
	}
	
	public static void loadOrderInCache(MetaData metadata, long orderId)
				throws SQLException, OMSException {
		loadOrderInCache(metadata, orderId, 0, new TreeSet<Long>());
	}
	
	/**
	 * Loads one order into the live cache when its Null marker is absent: it reads header, state
	 * history and data rows, writes the header node, which sets the marker, and then writes the
	 * data tree. referencingOrderIDs holds the orders whose loading led here; finding this order
	 * in it means the chain of loads has come back to it, and CircularDependencyException is
	 * thrown. The proxy and its data result set are closed in finally.
	 */
	private static void loadOrderInCache(MetaData metadata, long orderId,  int orderDataFormat,
			Set<Long> referencingOrderIDs, long reqDomainId) throws SQLException, OMSException {
	
			
		if (referencingOrderIDs.contains(orderId)) {
 			throw new CircularDependencyException("Circular dependency detected between order IDs: " + referencingOrderIDs);
 		}
		
		if (getOrderNode(orderId) == null) {
			long viewId = -1;

			OrderViewAndDataProxy orderViewDataProxy = null;
			
			try {
				orderViewDataProxy = createOrderViewAndDataViewIdProxy(orderId, viewId, "", true);
				orderViewDataProxy.execute();
				// The domain check runs before any cache write, so a refused order leaves nothing
				// behind in the cache.
				runEntityOrderExclusionChecks(orderId, reqDomainId, orderViewDataProxy.getDomainID());
				ResultSet dataResultSet = orderViewDataProxy.getDataResultSet();
				ResultSet orderStateHistoryResultSet = orderViewDataProxy.getOrderStateHistoryResultSet();
				
				// The state history is read before the header node is written, because
				// createOrderCacheNode stores it together with the header.
				List<OrderStateTransaction> orderStateTransactionHistory = OrderStateHistoryHandlerEJB.getOrderStateTransactionHistory(orderStateHistoryResultSet);
				TreeCache cache = getCache();
				
				
				Node orderNode = createOrderCacheNode( orderId, orderViewDataProxy.getReference(), orderViewDataProxy.getNumRemarks(), orderViewDataProxy.getPriority(),
									orderViewDataProxy.getExpectedOrderCompletionDate(), orderViewDataProxy.getOrderState(), orderViewDataProxy.getOrderTargetState(), 
									cache, orderViewDataProxy.getCreationDate(), orderViewDataProxy.getRequestedDeliveryDate(), orderViewDataProxy.getExpectedStartDate(), 
									orderViewDataProxy.getProcessStatus(), orderViewDataProxy.getExpectedDuration(), orderViewDataProxy.getStartDate(), orderViewDataProxy.getCompensationContext(),
									orderStateTransactionHistory, orderViewDataProxy.getDomainID());
				
				
				// No view template is passed, so only the cache is filled; the chain set goes
				// along so that nested loads of referenced orders extend it.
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
	
	private static void loadOrderInCache(MetaData metadata, long orderId, int orderDataFormat,
			Set<Long> referencingOrderIDs ) throws SQLException, OMSException {
		
		loadOrderInCache( metadata,
						  orderId,
						  orderDataFormat,
						  referencingOrderIDs,
						  0 );
		
	}
	
	/**
	 * Reads header fields from the order header node and delegates; any perspective other than
	 * CURRENT counts as versioned.
	 */
	@Override
	protected Order getOrder( int orderDataFormat,
			MetaData metadata, String userName,
			OrderViewTemplate view, long orderId,
			Map<Long, Collection<Long>> filterNodes,
			Map<Long, Collection<Long>> pivotNodes, boolean isEditable,
			DataPerspective dataPerspective, String[] orderDataFilters, long reqDomain)
			throws SQLException, OMSException {

		Node orderNode = OrderHeaderFacade.getOrderNode(metadata, orderId);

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


    /**
     * Returns the order in the requested perspective. When that perspective's cache lacks the
     * order, its cache entry is created from orderDataRS; the data is then filled in the requested
     * format. For non-current perspectives the fallout is taken from the first entry of the
     * historical fallout map. Filter errors keep their own type, and anything else becomes
     * OMSException.
     */
    @Override
    protected Order getOrder(int orderDataFormat, MetaData metadata, String userName, ResultSet orderDataRS, OrderViewTemplate viewTemplate, long orderId, String reference,
                             Map<Long, Collection<Long>> filterNodes, Map<Long, Collection<Long>> pivotNodes, long remarkCount,
                             short priority, OrderState.Type orderState, OrderState.Type orderTargetState, boolean isEditable, boolean isOrderDataVersioned,
                             DataPerspective dataPerspective, Date creationDate, Date expectedOrderDeliveryDate, Date requestedDeliveryDate,
                             Date expectedStartDate, GDuration expectedDuration, Date startDate, String processStatus,
                             CompensationContext compensationCtx, String[] orderDataFilters,
                             List<OrderStateTransaction> orderStateTransactionHistory, long reqDomainId) throws java.sql.SQLException, com.brivanex.oms.OMSException {
        OrderTypeNSource typeNSource = getOrderTypeNSource(orderId);
        try {
            // Looked up with READ access, so a contemporary request reads the historical cache.
            Node orderNode = getOrderNode(orderId, dataPerspective, OrderCacheManager.AccessType.READ);
            if (LOG.isDebugEnabled()) {
                LOG.debug("** orderNode=" + orderNode);
                LOG.debug("** isOrderDataVersioned=" + java.lang.Boolean.toString(isOrderDataVersioned));
            }

            Order order;
            Fqn orderFqn;
            if (orderNode == null) {
                order = createOrderInCache(metadata, orderDataRS, viewTemplate, orderId, reference,
                        pivotNodes, remarkCount, priority, orderState, orderTargetState, dataPerspective,
                        creationDate, startDate,
                        expectedOrderDeliveryDate,requestedDeliveryDate, expectedStartDate, expectedDuration, processStatus, orderDataFormat, isEditable, typeNSource, compensationCtx, orderStateTransactionHistory, reqDomainId);
                orderFqn = createOrderFqn(order.getOrderId());
            }
            else {
                orderFqn = orderNode.getFqn();
                order = createOrderImpl(viewTemplate, orderId, reference, remarkCount, priority, orderState, orderTargetState, isEditable,
                        creationDate, expectedOrderDeliveryDate, requestedDeliveryDate, expectedStartDate, processStatus, expectedDuration, typeNSource, reqDomainId);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Order " + orderFqn.toString() + " is in cache.");
                }
            }

            getOrderData(metadata, userName, viewTemplate, filterNodes, pivotNodes, dataPerspective, order, orderDataFormat, orderFqn, orderDataFilters);


            if (dataPerspective.getEnumValue() != DataPerspective.Type.CURRENT) {
                //for non-current perspectives, fetch the current fallout node.
                Map<Long, FalloutNodeInstancesProxy.FalloutNodeInstance> falloutMap = getFalloutNodeInstanceMap(orderFqn);
                if (falloutMap != null) {
                    Iterator<FalloutNodeInstancesProxy.FalloutNodeInstance> iter = falloutMap.values().iterator();
                    if (iter.hasNext()) {
                        FalloutNodeInstancesProxy.FalloutNodeInstance falloutInstance = iter.next();
                        order.setFallout(falloutInstance.getFalloutMnemonic());
                    }
                }
            }

            if (LOG.isTraceEnabled()) {
                if ((order != null) && (order.getRootDataInstance() != null)) {
                    DefaultViewWalker.getInstance().visitView(order.getRootDataInstance(), new CommonsLoggingViewVisitor(LOG));
                }
                else if ((order != null) && (order.getOrderDataXML() != null)) {
                    try {
                        LOG.trace(XMLHelper.prettyPrintXML(order.getOrderDataXML().toString()));
                    } catch(Throwable x) {
                        LOG.warn(x.getLocalizedMessage(), x);
                    }
                }
            }

            return order;
        }
        catch (InvalidOrderDataFilterException x) {
            // Rethrown unchanged so the caller can report the faulty filter; this catch has to
            // come before the general one.
            throw x;
        }
        catch (Exception x) {
            String message = "Error retrieving order from cache orderId[" + orderId + "]";
            LOG.error(message, x);
            throw new OMSException(message, x);
        }
    }

    /**
     * Combines data filters, pivot nodes and filter nodes into one map from node ID to indexes,
     * then renders the order in the format chosen by the exact value of applicableOrderDataFormat.
     * Later putAll calls win for the same node ID: pivotNodes over filter matches, and filterNodes
     * over both. When no data filter applies and pivotNodes is non-empty, filterNodes are added
     * into the caller's own pivotNodes map.
     */
    private void getOrderData(MetaData metadata, String userName, OrderViewTemplate viewTemplate, Map<Long, Collection<Long>> filterNodes,
                              Map<Long, Collection<Long>> pivotNodes, DataPerspective dataPerspective, Order order, int applicableOrderDataFormat, Fqn orderFqn,
                              String[] orderDataFilters) throws OMSException {
        Map<Long, Collection<Long>> pivotNodesWithFilters;
        if (ArrayUtils.isNotEmpty(orderDataFilters)) {
            Collection<VisitorNode> visitorNodes;

            try {
                TreeCache cache = getCache(dataPerspective, OrderCacheManager.AccessType.READ);
                Node orderNode = getOrderNode(order.getOrderId(), cache);
                // An order absent from the perspective's cache is loaded into the live cache, and
                // the lookup then uses the live cache's node.
                if (orderNode == null) {
                    loadOrderInCache(metadata, order.getOrderId());
                    orderNode = getOrderNode(order.getOrderId());
                }
                visitorNodes = getVisitorNodes(metadata, order.getOrderId(), cache, orderNode, viewTemplate, orderDataFilters);
            } catch (SQLException e) {
                throw new OMSException(e.getMessage(), e);
            }
            if(CollectionUtils.isNotEmpty(visitorNodes)) {
                Map<Long, Collection<Long>> visitorNodePivots = toPivotNodes(visitorNodes);

                if (MapUtils.isNotEmpty(pivotNodes)) {
                    // Entries of pivotNodes override filter matches for the same node ID.
                    visitorNodePivots.putAll(pivotNodes);
                }
                pivotNodesWithFilters = visitorNodePivots;
            }
            else{
                pivotNodesWithFilters = pivotNodes;
            }
        }
        else {
            pivotNodesWithFilters = pivotNodes;
        }

        if(MapUtils.isNotEmpty(pivotNodesWithFilters)) {
            if(MapUtils.isNotEmpty(filterNodes)) {
                pivotNodesWithFilters.putAll(filterNodes);
            }
        }
        else {
            // With no pivots the filter nodes are used alone, and they may be null.
            pivotNodesWithFilters = filterNodes;
        }

        // Exact format codes: 1 XML, 2 and 6 data instances, 8 display DOM, 16 SOAP elements, 32
        // JBoss DOM, 64 XML with the GetOrder root element, 65 lazy data instances, 66 SAX, 68 SAX
        // with the root element, 69 SAX through SAXUpdateOrderVisitor. Any other value leaves the
        // order without data.
        switch (applicableOrderDataFormat) {
            case 1: {
                StringBuffer xml = getOrderAsXMLFromCache(metadata, order, orderFqn, pivotNodesWithFilters, pivotNodes, dataPerspective, false);
                order.setOrderDataXML(xml);
                break;
            }
            case 2:
            case 6:
            {
                DataInstance root = getOrderAsDataInstanceFromCache(metadata, viewTemplate.getRootViewNode(), orderFqn, pivotNodesWithFilters, pivotNodes, applicableOrderDataFormat, dataPerspective, OrderCacheManager.AccessType.READ);
                order.setRootDataInstance(root);
                break;
            }
            case 8:                  {
                try {
                    Document doc = getOrderAsDOMFromCache(metadata, viewTemplate.getRootViewNode(), orderFqn, pivotNodesWithFilters, pivotNodes, dataPerspective, true, "");
                    order.setOrderDataAsDom(doc);
                } catch (ParserConfigurationException x) {
                    throw new OMSException("Cannot serialize order as DOM", x);
                }
                break;
            }
            case 16:
                try {
                    Collection<SOAPElement> orderData = getOrderAsSOAPElementFromCache(metadata, viewTemplate.getRootViewNode(), orderFqn, pivotNodesWithFilters, pivotNodes, dataPerspective);
                    order.setOrderDatAsElements(orderData);
                } catch (ParserConfigurationException x) {
                    throw new OMSException("Cannot serialize order as SOAPElement", x);
                }
                break;
            case 32: {
                try {
                    Document doc = getOrderAsJBossDOMFromCache(metadata, viewTemplate.getRootViewNode(), orderFqn, pivotNodesWithFilters, pivotNodes, dataPerspective, true);
                    if (doc == null){
                        LOG.debug("doc is null");
                    }
                    order.setOrderDataAsDom(doc);
                } catch (ParserConfigurationException x) {
                    throw new OMSException("Cannot serialize order as DOM", x);
                }
                break;
            }
            case 64: {
                StringBuffer xml = getOrderAsXMLFromCache(metadata, order, orderFqn, pivotNodesWithFilters, pivotNodes, dataPerspective, true);
                order.setOrderDataXML(xml);
                break;
            }
            case 65: {
                DataInstance root = getOrderAsLazyDataInstanceFromCache(metadata, viewTemplate.getRootViewNode(), orderFqn, pivotNodesWithFilters, pivotNodes, applicableOrderDataFormat ,dataPerspective, OrderCacheManager.AccessType.READ);
                order.setRootDataInstance(root);
                break;
            }
            case 66: {
                Source source = getOrderAsSAXSourceFromCache(metadata, userName, order, orderFqn, pivotNodesWithFilters, pivotNodes, dataPerspective, false);
                order.setOrderDataAsSource(source);
                break;
            }
            case 68: {
                Source source = getOrderAsSAXSourceFromCache(metadata, userName, order, orderFqn, pivotNodesWithFilters, pivotNodes, dataPerspective, true);
                order.setOrderDataAsSource(source);
                break;
            }
            case 69: {
                Source source = getOrderAsSAXSourceWithUpdateOrderResponseFromCache(metadata, userName, order, orderFqn, pivotNodesWithFilters, pivotNodes, dataPerspective, true);
                order.setOrderDataAsSource(source);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds the order object from header values without touching the cache. A null reference
     * becomes a single space, and a priority outside the range of the order type and source is
     * replaced by the value checkPriorityInRange returns, with a warning.
     */
    private Order createOrderImpl(OrderViewTemplate viewTemplate, long orderId, String reference, long remarkCount,
                                  short priority, OrderState.Type orderState, OrderState.Type orderTargetState,
                                  boolean isEditable, Date creationDate, Date expectedOrderDeliveryDate,
                                  Date requestedDeliveryDate, Date expectedStartDate, String processStatus,
                                  GDuration expectedDuration, OrderTypeNSource typeNSource, long domainId) {
        Order order = new OrderImpl();
        order.setOrderDefinition(typeNSource);
        order.setOrderViewTemplate(viewTemplate);
        order.setEditable(isEditable);
        order.setRootTemplateNode(viewTemplate.getRootViewNode());
        order.setOrderId(orderId);
        // a null reference as the order's header node in the cache keeps it (OrderHeaderFacade.createOrderCacheNode)
        order.setReference(StringUtils.defaultString(reference, " "));
        order.setRemarkCount(remarkCount);
        order.setCreationDate(creationDate);
        order.setExpectedOrderCompletionDate(expectedOrderDeliveryDate);
        order.setRequestedDeliveryDate(requestedDeliveryDate);
        order.setExpectedStartDate(expectedStartDate);
        order.setExpectedDuration(expectedDuration);
        order.setProcessStatus(processStatus);

        short newPriority = typeNSource.checkPriorityInRange(priority);

        if (newPriority != priority) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Supplied priority[" + priority + "] for new order type[" + typeNSource.getOrderType().getMnemonic() + "] source[" + typeNSource.getOrderSource().getMnemonic() + "] is out of range: min[" + typeNSource.getMinPriority() + "] max[" + typeNSource.getMaxPriority() + "]. A priority value of[" + newPriority + "] will be used");
            }
        }
        else {
            newPriority = priority;
        }

        order.setPriority(newPriority);
        order.setOrderState(orderState, orderTargetState);
        order.setDomainId(domainId);

        return order;
    }
    
    /**
     * Creates the order's cache entry under the per-order write lock from orderLoadGuard, after
     * building the Order object outside the lock. Inside, the presence check is repeated: if
     * another thread loaded the order meanwhile, nothing is written and the order gets no root
     * data instance here. Otherwise the header node is written, followed by the data tree from
     * orderDataRS or an empty root group.
     */
    @Override
    protected Order createOrderInCache(final MetaData metadata, final ResultSet orderDataRS,
            final OrderViewTemplate viewTemplate, final long orderId, final String reference,
            final Map<Long, Collection<Long>> pivotNodes, final long remarkCount, final short priorityParam,
            final OrderState.Type orderState, final OrderState.Type orderTargetState, final DataPerspective dataPerspective,
            final Date creationDate, final Date startDate, final Date expectedOrderDeliveryDate,
            final Date requestedDeliveryDate, final Date expectedStartDate, final GDuration expectedDuration,
            final String processStatus, final int applicableOrderDataFormat, final boolean isEditable,
            final OrderTypeNSource typeNSource, final CompensationContext compensationCtx,
            final List<OrderStateTransaction> orderStateTransactionHistory, final long domainId) throws Exception {
        final TreeCache cache = getCache(dataPerspective, OrderCacheManager.AccessType.READ);
        final short priority = priorityParam;
        final Order order = createOrderImpl(viewTemplate, orderId, reference, remarkCount, priority, orderState,
                orderTargetState, isEditable, creationDate, expectedOrderDeliveryDate, requestedDeliveryDate,
                expectedStartDate, processStatus, expectedDuration, typeNSource, domainId);
        // The new order's task is the creation task of its type and source.
        order.setTask(viewTemplate.getOrderTypeNSource().getCreationTask());
        GuardHelper.lockAndRun(orderLoadGuard.getLock(Long.valueOf(orderId)).writeLock(), new Callable<Fqn>() {

            public Fqn call() throws Exception {
                // must check again after obtaining exclusive entry lock
                Node orderNode = getOrderNode(orderId, dataPerspective, OrderCacheManager.AccessType.READ);
                if (orderNode == null) {
                    Node loadedOrderNode = createOrderCacheNode(orderId, reference, remarkCount, priority,
                            expectedOrderDeliveryDate, orderState, orderTargetState, cache, creationDate,
                            requestedDeliveryDate, expectedStartDate, processStatus, expectedDuration, startDate,
                            compensationCtx, orderStateTransactionHistory, domainId);
                    DataInstance root;
                    if (orderDataRS != null) {
                        root = createDataTree(metadata, viewTemplate, orderDataRS, orderId,
                                loadedOrderNode.getFqn(), cache, pivotNodes, applicableOrderDataFormat,
                                dataPerspective, OrderCacheManager.AccessType.READ, new TreeSet<>());
                        // Format bit 2 asks for a data instance; 6 has it, since 6 & 2 = 2, while
                        // 65 does not.
                        if (isSet(applicableOrderDataFormat, 2)) {
                            order.setRootDataInstance(root);
                        }
                    } else {
                        // New order without data rows: only the values marker of the root group at
                        // /orderId/root/0 is written, and a bare root data instance is set on the
                        // order.
                        Fqn rootFqn = appendFqn(loadedOrderNode.getFqn(), "root", ROOT_INDEX);
                        addGroupNodeToCache(cache, rootFqn, null);
                        root = createRootNodeDataInstance(viewTemplate, applicableOrderDataFormat,
                                loadedOrderNode.getFqn());
                        order.setRootDataInstance(root);
                    }
                    return loadedOrderNode.getFqn();
                }
                return orderNode.getFqn();
            }
        });

        return order;
    }

    /**
     * Creates an empty root data instance keyed by the given Fqn: visual when both bits of 6 are
     * set, plain when only bit 2 is, none otherwise. 6 is tested first because it includes bit 2.
     * Example: 2 gives a plain instance, 6 a visual one, and 65 gives null.
     */
    private DataInstance createRootNodeDataInstance(OrderViewTemplate viewTemplate,
            int applicableOrderDataFormat, Fqn rootFqn) throws CacheException, OrderUpdateFailedException,
            OMSException {
        DataInstance root;
        if (isSet(applicableOrderDataFormat, 6)) {
            root = new BaseVisualDataInstance(viewTemplate.getRootViewNode(), 0L, 0L, false);
            root.setCacheKey(rootFqn);
        } else if (isSet(applicableOrderDataFormat, 2)) {
            root = new BaseDataInstance(viewTemplate.getRootViewNode(), 0L, 0L, false);
            root.setCacheKey(rootFqn);
        } else {
            root = null;
        }
        return root;
    }

    /**
     * Keys the root instance by the root group Fqn /orderId/root/0.
     */
    @Override
    protected DataInstance createRootNodeDataInstance(OrderViewTemplate viewTemplate,
            int applicableOrderDataFormat, long orderId) throws OMSException {
        Fqn orderFqn = createOrderFqn(orderId);
        Fqn rootFqn = appendFqn(orderFqn, "root", ROOT_INDEX);
        try {
            return createRootNodeDataInstance(viewTemplate, applicableOrderDataFormat, rootFqn);
        } catch (CacheException e) {
            throw new OMSException(e.getMessage(), e);
        }
    }

    /**
     * Defaults for the live, redo and historical caches: OrderCacheMaxEntries 1000 and
     * OrderCacheInactivityTimeout 3600 seconds.
     */
    public static TreeCache createCache(String cacheType, String configFileName) {
        int cacheSize = MetaDataManager.getMetaData().getParameterAsInt("OrderCacheMaxEntries", 1000);
        int cacheTimeToLive = MetaDataManager.getMetaData().getParameterAsInt("OrderCacheInactivityTimeout", 3600);
        return createCache(cacheType, configFileName, cacheSize, cacheTimeToLive);
    }

    public static TreeCache createCache(String cacheType, String configFileName, int cacheSize,
            int cacheTimeToLiveSeconds) {
        return AbstractJBossOrchestrationCacheProvider.createCache(cacheType, configFileName, cacheSize,
                cacheTimeToLiveSeconds);
    }

    /**
     * Names a cache by comparing it with the static fields; anything that matches none of the
     * first three, including the historical cache, is called historical order.
     */
    protected static String getCacheDescription(TreeCache cache) {
        if (cache.equals(orderCache)) {
            return "order";
        } else if (cache.equals(orderRedoCache)) {
            return "redo order";
        } else if (cache.equals(closedOrderCache)) {
            return "closed order";
        } else {
            return "historical order";
        }
    }

    /**
     * Writes the order header node through OrderHeaderFacade, then sets the Null marker on the
     * order Fqn. The marker goes last, so getOrderNode reports the order only once the header
     * exists. An UpgradeException on the marker write is retried with growing sleeps, and running
     * out of retries or being interrupted surfaces as CacheException.
     */
    private static Node createOrderCacheNode(long orderId, String reference, long remarkCount,
            short priority, Date expectedOrderDeliveryDate, OrderState.Type orderState, OrderState.Type orderTargetState,
            TreeCache cache, Date creationDate, Date requestedDeliveryDate, Date expectedStartDate,
            String processStatus, GDuration expectedDuration, Date startDate,
            CompensationContext compensationCtx, List<OrderStateTransaction> orderStateHistory,
            long reqDomainId) throws CacheException {
        Fqn orderFqn = createOrderFqn(orderId);
        Node orderNode = OrderHeaderFacade.createOrderCacheNode(orderFqn, reference, remarkCount, priority,
                expectedOrderDeliveryDate, orderState, orderTargetState, creationDate, requestedDeliveryDate,
                expectedStartDate, expectedDuration, startDate, processStatus, compensationCtx,
                orderStateHistory, reqDomainId);

        if (LOG.isDebugEnabled()) LOG.debug("Loading order " + orderFqn.toString() + " into " + getCacheDescription(cache)
                + " cache.");

        int sleepCounter = 0;
        while (true) {
            try {
                // A lock upgrade conflict on this put raises UpgradeException, which the catch
                // below retries.
                cache.put(orderFqn, "Null", NULL_VALUE);
                return orderNode;
            } catch (UpgradeException x) {
                try {
                    sleepCounter = sleepAfterLockUpgradeException(orderFqn, sleepCounter, x);
                } catch (OrderCacheConcurrencyException e) {
                    throw new CacheException(e.getMessage(), e);
                } catch (InterruptedException e) {
                    throw new CacheException(e.getMessage(), e);
                }
            }
        }

    }

    /**
     * Renders the order as XML text with the order's root template node as the starting view;
     * includeGetOrderRootElement is handed to the visitor.
     */
    private static StringBuffer getOrderAsXMLFromCache(MetaData metaData, Order order, Fqn orderFqn, Map<Long, Collection<Long>> filteredNodes, Map<Long, Collection<Long>> pivotNodes, DataPerspective dataPerspective, boolean includeGetOrderRootElement) throws OMSException {
        ViewNode rootViewNode = order.getRootTemplateNode().getRoot();
        DataFormatFactory formatFactory = DataBaseFormatFactory.instance();
        XMLOrderVisitor xmlVisitor = new XMLOrderVisitor(formatFactory, filteredNodes, pivotNodes, includeGetOrderRootElement);
        // The walk uses READ access whatever perspective is passed.
        visitOrder(orderFqn, rootViewNode, xmlVisitor, dataPerspective, OrderCacheManager.AccessType.READ);

        return xmlVisitor.getOrderDataXML();
    }


    private static Source getOrderAsSAXSourceFromCache(MetaData metaData, String userName, Order order,
            Fqn orderFqn, Map<Long, Collection<Long>> filteredNodes, Map<Long, Collection<Long>> pivotNodes,
            DataPerspective dataPerspective, boolean includeGetOrderRootElement) throws OMSException {
        ViewNode rootViewNode = order.getRootTemplateNode().getRoot();

        DataFormatFactory formatFactory = DataBaseFormatFactory.instance();
        final SAXOrderVisitor saxVisitor =
            new SAXOrderVisitor(formatFactory, filteredNodes, pivotNodes,
                                includeGetOrderRootElement, userName, order);

        visitOrder(orderFqn, rootViewNode, saxVisitor, dataPerspective,
                   OrderCacheManager.AccessType.READ);
        return saxVisitor.getSAXSource();

    }

    private static Source getOrderAsSAXSourceWithUpdateOrderResponseFromCache(MetaData metaData, String userName,
                                            Order order, Fqn orderFqn, Map<Long, Collection<Long>> filteredNodes,
                                            Map<Long, Collection<Long>> pivotNodes, DataPerspective dataPerspective,
                                            boolean includeGetOrderRootElement) throws OMSException {
        ViewNode rootViewNode = order.getRootTemplateNode().getRoot();

        DataFormatFactory formatFactory = DataBaseFormatFactory.instance();
        final SAXOrderVisitor saxVisitor =
            new SAXUpdateOrderVisitor(formatFactory, filteredNodes, pivotNodes,
                                       userName, order);

        visitOrder(orderFqn, rootViewNode, saxVisitor, dataPerspective,
                   OrderCacheManager.AccessType.READ);
        return saxVisitor.getSAXSource();
    }

    /**
     * Builds a full data instance tree rooted at /orderId/root/0 by walking the order with
     * DataInstanceOrderVisitor. The walk reads with READ access, while accessType is handed to the
     * visitor.
     */
    private static DataInstance getOrderAsDataInstanceFromCache(MetaData metaData, ViewNode rootViewNode, Fqn orderFqn,
                                                                Map<Long, Collection<Long>> filteredNodes,
                                                                Map<Long, Collection<Long>> pivotNodes,
                                                                int orderDataFormat,
                                                                DataPerspective dataPerspective,
                                                                OrderCacheManager.AccessType accessType) throws OMSException {
        DataFormatFactory formatFactory = DataBaseFormatFactory.instance();
        final Fqn rootFqn = appendFqn(orderFqn, "root", ROOT_INDEX);

        getCache(dataPerspective, OrderCacheManager.AccessType.READ);

        final DataInstanceOrderVisitor visitor = new DataInstanceOrderVisitor(
                    metaData, formatFactory, rootFqn,
                    filteredNodes, pivotNodes, orderDataFormat,
                    dataPerspective, accessType);

        visitOrder(orderFqn, rootViewNode, visitor, dataPerspective,
                   OrderCacheManager.AccessType.READ);
        return visitor.getRootDataInstance();
    }

    /**
     * Builds the data instance for a node named by a reference target Fqn. For a value target the
     * group is the Fqn without its last element and the value comes from that group's values for
     * the view node ID. For a group or complex type a visitor builds the subtree, and the parent
     * instance two cache levels up is built without children and linked, repeating up to the root
     * group. Any other type gives null.
     */
    static DataInstance getDataInstanceFromCache(long orderID, Fqn orderFqn, long nodeIndex,
                                                 TreeCache cache, MetaData metadata, Map<Long, Collection<Long>> pivotNodes,
                                                 int orderDataFormat, DataPerspective dataPerspective,
                                                 OrderCacheManager.AccessType accessType, boolean addChildren,
                                                 Fqn referenceFqn, long parentIndex, ViewNode rootViewNode)
            throws OMSException, CacheException {
        DataFormatFactory formatFactory = DataBaseFormatFactory.instance();
        
        // The view node is found from the target's Fqn under the given root, so it can differ from
        // the reference's own view node.
        ViewNode viewNode = getReferencedViewNode(cache, rootViewNode, referenceFqn);
        MasterOrderTemplateNode.Type nodeType =
            MasterOrderTemplateNode.Type.valueOfTypeCode(viewNode.getOrderTemplateNode().getNodeTypeCode());

        DataInstance dataInstance = null;
        Fqn nodeFqn = null;
        if ((!MasterOrderTemplateNode.Type.GROUP.equals(nodeType)) && (!MasterOrderTemplateNode.Type.COMPLEX_TYPE.equals(nodeType))) {
            if (MasterOrderTemplateNode.Type.VALUE.equals(nodeType)) {
                // Dropping the last element removes the value index and leaves the group Fqn.
                nodeFqn = referenceFqn.getFqnChild(referenceFqn.size() - 1);
                Node referencedNode = cache.get(nodeFqn);
                Map<Long, Map<Long, HistoricalOrderItemInfo>> valueNodeMap =
                    getValueNodeInstances(cache, referencedNode, viewNode, dataPerspective, OrderCacheManager.AccessType.READ);
                Map<Long, HistoricalOrderItemInfo> valuesForChild =
                    valueNodeMap.get(viewNode.getNodeID());
                dataInstance =
                    createValueDataInstance(orderID, orderDataFormat,
                                            viewNode, nodeFqn, nodeIndex,
                                            dataPerspective, OrderCacheManager.AccessType.READ,
                                            valuesForChild, parentIndex, formatFactory);
            }
        } else {
            // build data instance subtree using visitor
            nodeFqn = referenceFqn;
            DataInstanceOrderVisitor visitor =
                new DataInstanceOrderVisitor(metadata, formatFactory, nodeFqn,
                                             pivotNodes, pivotNodes,
                                             orderDataFormat, dataPerspective, accessType);
            Node node = cache.get(nodeFqn);
            CacheVisitorNodeInfo visitorNodeInfo =
                new CacheVisitorNodeInfo(orderID, viewNode, orderFqn, cache,
                                         dataPerspective, OrderCacheManager.AccessType.READ,
                                         nodeFqn, node);
            visitorNodeInfo.setNodeIndex(nodeIndex);
            visitGroupNodeInstance(cache, dataPerspective, OrderCacheManager.AccessType.READ,
                                   node, viewNode, visitor, visitorNodeInfo,
                                   addChildren);
            dataInstance = visitor.getRootDataInstance();

            final Fqn rootFqn = appendFqn(orderFqn, "root", ROOT_INDEX);
            TreeNode parentNode = node.getParent();
            parentNode = parentNode != null ? parentNode.getParent() : null;
            Fqn parentFqn = (parentNode != null) ? parentNode.getFqn() : null;
            // Example: for /100/root/0/A/5/B/9 the parent instance /100/root/0/A/5 is built with
            // index 5; for that one the next level is the root group, where the chain stops.
            if ((parentFqn != null) && (!rootFqn.equals(parentFqn))) {
                // fetch the parent data instance
                long parentNodeIndex = (Long) parentFqn.getLast();
                DataInstance parentDataInstance =
                    getParentDataInstanceFromCache(orderID, orderFqn, parentNodeIndex,
                                                   parentFqn, cache, metadata, pivotNodes,
                                                   orderDataFormat, dataPerspective,
                                                   accessType, rootViewNode);
                dataInstance.setParent(parentDataInstance);
            }
        }

        return dataInstance;
    }

    private static DataInstance getParentDataInstanceFromCache(long orderId, Fqn orderFqn, long parentNodeIndex,
                                                               Fqn parentFqn,
                                                               TreeCache cache, MetaData metadata,
                                                               Map<Long, Collection<Long>> pivotNodes,
                                                               int orderDataFormat,
                                                               DataPerspective dataPerspective,
                                                               OrderCacheManager.AccessType accessType, ViewNode rootViewNode)
            throws OMSException, CacheException {
        return
                getDataInstanceFromCache(orderId, orderFqn, parentNodeIndex, cache,
                                         metadata, pivotNodes, orderDataFormat,
                                         dataPerspective, accessType, false,
                                         parentFqn, -1, rootViewNode);
    }

    /**
     * Builds one value data instance from a map keyed by index; the entry for nodeIndex is
     * resolved as in a visitor walk, plain or historical, and its fallout is copied. Both bits of
     * 6 set give a visual instance. The order Fqn used is the first element of instanceFqn.
     */
    private static DataInstance createValueDataInstance(long orderId, int orderDataFormat,
                                                        ViewNode viewNode, Fqn instanceFqn,
                                                        long nodeIndex, DataPerspective dataPerspective,
                                                        OrderCacheManager.AccessType accessType,
                                                        Map<Long, ? extends Object> valuesForChild,
                                                        long currentGroupIndex,
                                                        DataFormatFactory formatFactory)
            throws CacheException {
        CacheVisitorNodeInfo visitorNodeInfo =
            new CacheVisitorNodeInfo(orderId, viewNode,
                                     instanceFqn.getFqnChild(1), null,
                                     dataPerspective, accessType, instanceFqn, null);

        fillVisitorValueNodeInfo(viewNode, nodeIndex, valuesForChild.get(nodeIndex),
                                 dataPerspective, accessType, visitorNodeInfo);

        DataInstance dataInstance;
        if (isSet(orderDataFormat, 6)) {
            dataInstance = new BaseVisualDataInstance(viewNode, nodeIndex,
                                                      currentGroupIndex, false);
        } else {
            dataInstance = new BaseDataInstance(viewNode, nodeIndex,
                                                currentGroupIndex, false);
        }
        dataInstance.setCacheKey(instanceFqn);
        dataInstance.setFallout(visitorNodeInfo.getFallout());

        DataValue dataValue =
            OrderViewAndData.getDataNodeValue(viewNode, visitorNodeInfo.getValue(),
                                              formatFactory);
        dataInstance.setDataValue(dataValue);

        return dataInstance;
    }

    /**
     * Same walk as the full data instance builder but with the lazy visitor, used for format 65.
     */
    private static DataInstance getOrderAsLazyDataInstanceFromCache(MetaData metaData, ViewNode rootViewNode, Fqn orderFqn,
                                                                    Map<Long, Collection<Long>> filteredNodes,
                                                                    Map<Long, Collection<Long>> pivotNodes,
                                                                    int orderDataFormat,
                                                                    DataPerspective dataPerspective,
                                                                    OrderCacheManager.AccessType accessType)
            throws OMSException {
        DataFormatFactory formatFactory = DataBaseFormatFactory.instance();
        final Fqn rootFqn = appendFqn(orderFqn, "root", ROOT_INDEX);
        
        final LazyDataInstanceOrderVisitor visitor = 
            new LazyDataInstanceOrderVisitor(
                metaData, formatFactory, rootFqn,
                filteredNodes, pivotNodes, orderDataFormat, dataPerspective,
                accessType);
        visitOrder(orderFqn, rootViewNode, visitor, dataPerspective,
                   OrderCacheManager.AccessType.READ);
        return visitor.getRootDataInstance();
    }

    /**
     * displayPresentation picks the display DOM visitor, otherwise the processing one; both
     * receive the namespace URI.
     */
    private static Document getOrderAsDOMFromCache(MetaData metaData, ViewNode rootViewNode, Fqn orderFqn,
                                                   Map<Long, Collection<Long>> filteredNodes,
                                                   Map<Long, Collection<Long>> pivotNodes,
                                                   DataPerspective dataPerspective,
                                                   boolean displayPresentation, String namespaceUri)
            throws OMSException,
                   ParserConfigurationException {
        final DOMOrderVisitor domVisitor =
            displayPresentation ?
            new DisplayDOMOrderVisitor(DataBaseFormatFactory.instance(), filteredNodes,
                                       pivotNodes, namespaceUri) :
            new ProcessingDOMOrderVisitor(DataBaseFormatFactory.instance(), filteredNodes,
                                          pivotNodes, namespaceUri);
        visitOrder(orderFqn, rootViewNode, domVisitor, dataPerspective,
                   OrderCacheManager.AccessType.READ);
        return domVisitor.getOrderDocument();
    }

    /**
     * JBossDOMOrderVisitor builds elements that keep their cache node info, which the XPath form
     * of reference resolution in addReferenceNodeToCache reads back.
     */
    private static Document getOrderAsJBossDOMFromCache(MetaData metaData, ViewNode rootViewNode, Fqn orderFqn,
                                                   Map<Long, Collection<Long>> filteredNodes,
                                                   Map<Long, Collection<Long>> pivotNodes,
                                                   DataPerspective dataPerspective,
                                                   boolean displayPresentation)
            throws OMSException,
                   ParserConfigurationException {
        final JBossDOMOrderVisitor domVisitor = new JBossDOMOrderVisitor(DataBaseFormatFactory.instance(), 
                                       filteredNodes, 
                                       pivotNodes);
        visitOrder(orderFqn, rootViewNode, domVisitor, dataPerspective,
                   OrderCacheManager.AccessType.READ);
        return domVisitor.getDocument();
    }    
    
    private static Collection<SOAPElement> getOrderAsSOAPElementFromCache(MetaData metaData, ViewNode rootViewNode, Fqn orderFqn,
                                                                          Map<Long, Collection<Long>> filteredNodes,
                                                                          Map<Long, Collection<Long>> pivotNodes,
                                                                          DataPerspective dataPerspective)
            throws OMSException, ParserConfigurationException {
        final SOAPOrderVisitor visitor = new SOAPOrderVisitor(DataBaseFormatFactory.instance(), filteredNodes, pivotNodes, null);
        visitOrder(orderFqn, rootViewNode, visitor, dataPerspective,
                   OrderCacheManager.AccessType.READ);
        return visitor.getResults();
    }    

    /**
     * Creates data tree from the specified DB records.
     *
     * @param metaData The meta data
     * @param viewTemplate The view template
     * @param dataRS The data result set
     * @param orderId The order ID
     * @param orderFqn The order FQN
     * @param cache The cache
     * @param pivotNodes The pivot nodes
     * @param orderDataFormat The order data format
     * @param dataPerspective The data perspective
     * @param accessType The access type
     * @param referencingOrderIDs The referencing order IDs
     * @return data instance tree
     * @throws SQLException in case of problems reading from the result set
     * @throws CacheException in case of a problem accessing the cache
     * @throws OMSException in case of problems building the data tree
     */
    private static DataInstance createDataTree(MetaData metaData, OrderViewTemplate viewTemplate,
                                               ResultSet dataRS, long orderId, Fqn orderFqn,
                                               TreeCache cache, 
                                               Map<Long, Collection<Long>> pivotNodes, int orderDataFormat, 
                                               DataPerspective dataPerspective, OrderCacheManager.AccessType accessType, 
                                               Set<Long> referencingOrderIDs)
            throws SQLException, CacheException, OMSException {
        // Holds the solution context entered for the order's cartridge, so finally can exit it
        // even when entering or loading fails.
        final ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(null);
        
        try {
            final OrderTypeNSource typeNSource = OrderViewAndData.getOrderTypeNSource(orderId);
            sctx.setObject(SolutionContext.enterSolutionContext(Long.valueOf(typeNSource.getCartridgeId())));
        
        
            // Rows are sorted with MultiKeyComparator on node index, context ID and base hist ID,
            // so nodes are processed by index and each node's history rows in a fixed order.
            final Map<MultiKey, NodeInfoHolder> orderedNodeInfoHolders = new TreeMap<MultiKey, NodeInfoHolder>(new MultiKeyComparator());
            final Factory factory = new Factory() {
                @Override
                public Object create() {
                    return new TreeSet<NodeInfoHolder>();
                }
            };
            // Second view of the same rows: node index to a TreeSet of holders.
            // NodeInfoHolder.compareTo includes context and base hist ID, so several history rows
            // of one index all stay in the set.
            final MultiValueMap<Long,NodeInfoHolder> nodeInfoHoldersByIndex = MultiValueMap.multiValueMap(new TreeMap<>(), factory);
            final MasterOrderTemplate mot = metaData.getMasterOrderTemplate();
            final DataBaseFormatFactory formatFactory = DataBaseFormatFactory.instance();
            final boolean dataInstanceResultExpected =
                isSet(orderDataFormat, 2);
            // Data instances can be built during the row pass only for plain storage; historical
            // trees are built afterwards from the cache.
            final boolean canBuildDataInstanceOnTheFly = !isHistoricalCacheDataType(dataPerspective, accessType);
    
    
            // create fallout info 
            if (isHistoricalCacheDataType(dataPerspective, accessType)) {
                // Fallout instances are stored on the order node before any row, so getFalloutNode
                // can match them during historical walks.
                getHistoricalCache().put(orderFqn, "FalloutNodeInstances",
                                         FalloutNodeInstancesProxy.getFalloutNodeInstances(orderId));
            }
    
            // Columns: 1 node ID, 2 node index, 3 node type code, 4 parent node index; for
            // historical storage also 10 context ID, 11 base hist ID and 12 DML action; 9 the
            // complex type ID for complex types. The value itself comes from
            // OrderDOMHelper.getDataValue on the same row.
            while (dataRS.next()) {
                NodeInfoHolder nodeInfoHolder = new NodeInfoHolder (dataRS.getLong(2));
                nodeInfoHolder.setNodeID(dataRS.getLong(1));
                nodeInfoHolder.setNodeType(MasterOrderTemplateNode.Type.valueOfTypeCode(dataRS.getString(3)));
                nodeInfoHolder.setParentNodeIndex(dataRS.getLong(4));
                if (isHistoricalCacheDataType(dataPerspective, accessType)) {   
                    nodeInfoHolder.setContextID(dataRS.getLong(10));
                    nodeInfoHolder.setBaseHistID(dataRS.getLong(11));
                    nodeInfoHolder.setDmlAction(dataRS.getString(12));    
                } else {
                    nodeInfoHolder.setDmlAction(null);                    
                }
    
                // The node ID and the type code from column 3 together find the master template
                // node, whether or not the view contains it.
                final MasterOrderTemplateNode motNode = mot.findMasterOrderTemplateNode(nodeInfoHolder.getNodeID(), nodeInfoHolder.getNodeType().getTypeCode());
                nodeInfoHolder.setMotNode(motNode);
    
                DataType dataType = motNode;
    
                switch (nodeInfoHolder.getNodeType()) {
                    case VALUE:
                        // deleted historical values carry no value
                        if (isHistoricalCacheDataType(dataPerspective, accessType)
                            && "D".equals(nodeInfoHolder.getDmlAction())) {
                            break;
                        } else {
                            nodeInfoHolder.setNodeValue(OrderDOMHelper.getDataValue(dataType, dataRS));  
                        }
                        break;
                    case REFERENCE:
                        nodeInfoHolder.setNodeValue(OrderDOMHelper.getDataValue(dataType, dataRS));
                        break;
                    // Records the complex type ID and then falls through to the empty default.
                    case COMPLEX_TYPE:
                        Long complexTypeId = dataRS.getLong(9);
                        nodeInfoHolder.setComplexTypeRootId(complexTypeId);
                    default:
                        // do nothing
                }
    
                // A later row with the same index, context and base hist ID replaces the earlier
                // one in this map.
                orderedNodeInfoHolders.put(new MultiKey(nodeInfoHolder.getNodeIndex(),
                                                        nodeInfoHolder.getContextID(), 
                                                        nodeInfoHolder.getBaseHistID()),
                                           nodeInfoHolder);
                nodeInfoHoldersByIndex.put(nodeInfoHolder.getNodeIndex(), nodeInfoHolder);
            }
    
            DataInstance dataTreeRoot = null;
        
            final Map<Long,Fqn> fqnMap = new HashMap<Long,Fqn>();
            final Map<Long, DataInstance> dataInstanceMap = new HashMap<Long, DataInstance>();
            final MultiValueMap<Long, Fqn> unresolvedReferenceFqns = new MultiValueMap<Long, Fqn>();
            final MultiValueMap<Long, UnresolvedReferenceNodeInfoHolder> unresolvedReferenceDIs = 
                new MultiValueMap<Long, UnresolvedReferenceNodeInfoHolder>();
            // Each holder is processed once; createDataTreeNode handles the holders of its parent
            // index first, so a child sorted before its parent still gets the parent's Fqn. The
            // last non-null root instance returned is kept.
            for (NodeInfoHolder nodeInfoHolder : orderedNodeInfoHolders.values()) {
                final DataInstance rootDI =
                    createDataTreeNode(viewTemplate, nodeInfoHolder, orderId,
                                       orderFqn, cache, nodeInfoHoldersByIndex,
                                       pivotNodes, fqnMap, dataInstanceMap, 
                                       unresolvedReferenceDIs, referencingOrderIDs,
                                       unresolvedReferenceFqns, orderDataFormat,
                                       dataPerspective, accessType, formatFactory,
                                       metaData, dataInstanceResultExpected,
                                       canBuildDataInstanceOnTheFly);
                if (rootDI != null) {
                    dataTreeRoot = rootDI;
                }
            }
    
            // resolve REFERENCE type nodes
            final OrderTypeNSource typeAndSource = getOrderTypeAndSource(orderId);
            // Reference targets are resolved against the master view of the order's type and
            // source, not the requested view, so targets outside the requested view can still be
            // built.
            final OrderViewTemplate masterViewTemplate = 
                metaData.getOrderViewTemplate(typeAndSource.getViewTemplate(), 
                                              typeAndSource.getOrderType(),
                                              typeAndSource.getOrderSource());
            boolean hasResolvedNode = false;
            // References still waiting for a target index share one data instance built from the
            // cache in format 6. The target Fqn is read from the referencedFqn attribute of the
            // first waiting reference.
            for (Long referencedNodeIndex : unresolvedReferenceDIs.keySet()) {
                final Collection<UnresolvedReferenceNodeInfoHolder> unresolvedDIs = unresolvedReferenceDIs.getCollection(referencedNodeIndex);
                if (!CollectionUtils.isEmpty(unresolvedDIs)) {
                    final UnresolvedReferenceNodeInfoHolder unresolvedRefNodeInfoHolder = unresolvedDIs.iterator().next();
                    final Fqn refFqn = (Fqn)cache.get(unresolvedRefNodeInfoHolder.getUnresolvedReferenceFqn(), "referencedFqn");
                    final long refParentIndex = unresolvedRefNodeInfoHolder.getUnresolvedDI().getParentIndex();
                    final DataInstance di = getDataInstanceFromCache(orderId, orderFqn, referencedNodeIndex, cache, 
                                                                     metaData, pivotNodes, 6, 
                                                                     dataPerspective, accessType, true,
                                                                     refFqn, refParentIndex, masterViewTemplate.getRootViewNode());
                    for (UnresolvedReferenceNodeInfoHolder unresolvedNodeInfo : unresolvedDIs) {
                        unresolvedNodeInfo.getUnresolvedDI().setReferencedDataInstance(di);
                        hasResolvedNode = true;
                    }
                }
            }
            
            // A historical tree, or one where late references were resolved, is rebuilt by a full
            // visitor walk of the cache, which replaces the instances made during the row pass.
            if (dataInstanceResultExpected && 
                (!canBuildDataInstanceOnTheFly || hasResolvedNode)) {
                dataTreeRoot = getOrderAsDataInstanceFromCache(metaData, viewTemplate.getRootViewNode(), orderFqn, 
                                                               pivotNodes, 
                                                               pivotNodes, orderDataFormat, dataPerspective, accessType);
            }
        
            return dataTreeRoot;
        
        } finally {
            SolutionContext.exitSolutionContext(sctx.getObject());
        }
    
    }



    /**
     * Finds the view node for a row and stores it on the holder, or returns null when there is no
     * view template or no parent holder has a view node yet. The root row maps to the view's root.
     * Others look under the first parent holder with a view node: complex types by the name and
     * namespace of their complex type ID, references to an index in this order by the type of the
     * referenced row, and the rest by mnemonic with the default any type. Other reference forms
     * give null.
     */
    private static ViewNode resolveViewNode(OrderViewTemplate viewTemplate, NodeInfoHolder nodeInfoHolder, MultiValueMap<Long, NodeInfoHolder> nodeInfoHoldersByIndex){
    	
    	final ObjectHolder<ViewNode> foundViewNode = new ObjectHolder<ViewNode>(null);
    	
    	//Retrieve Nodes from view only if the view ordering is used
    	if (viewTemplate !=null){
    		//Retrieve the node
	        MasterOrderTemplateNode motNode = nodeInfoHolder.getMotNode();
	        
	        //Special case for root node
	        if (motNode.isNodeType(MasterOrderTemplateNode.Type.ROOT)){
	        	foundViewNode.setObject(viewTemplate.getRootViewNode());
	        	nodeInfoHolder.setViewNode(foundViewNode.getObject());
	        } else {	    	
		    	//Find the parent node info holders
		    	Collection<NodeInfoHolder> parentNodeInfoHolders =  nodeInfoHoldersByIndex.getCollection(nodeInfoHolder.getParentNodeIndex());
		        
		    	if(CollectionUtils.isNotEmpty(parentNodeInfoHolders)) {		    		
		    		//Loop over the parent node info holders
		    		for (NodeInfoHolder parentNodeInfoHolder : parentNodeInfoHolders){
		    			//Retrieve Parent node view
		    			ViewNode parentViewNode =parentNodeInfoHolder.getViewNode();
		    			if (parentViewNode==null){
		    				continue;
		    			}
		    			
		    			//Retrieve Path in view
		    			String childMnemonic = motNode.getMnemonic();
		    			
		    			if (motNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE)){			    			
			    			
			    			//Now retrieve the view that matches the complex type
			    			Long complexTypeRootId = nodeInfoHolder.getComplexTypeRootId();
			    			
		    			    NamespaceManager namespaceMgr = ComplexTypeNamespaceResolver.getInstance().getNamespaceManager();
		    			    String complexTypeName = namespaceMgr.getComplexTypeNameById(complexTypeRootId);
		    			    String namespace = namespaceMgr.getComplexTypeNamespaceById(complexTypeRootId);
			    			
			    			
			    			ViewNode childViewNode = parentViewNode.findChild(childMnemonic, complexTypeName, namespace);
			    			
			    			foundViewNode.setObject(childViewNode);
			    			nodeInfoHolder.setViewNode(childViewNode);
			    			break;		    			
		    			} else if (motNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
		    				
		    				Object nodeValue = nodeInfoHolder.getNodeValue();
		    				String nodeValueString = String.valueOf(nodeValue);
		    				Matcher m = REF_INDEX_ONLY_PATTERN.matcher(nodeValueString);
		    				
		    				if (m.matches()) {
		    					// Group 1 of the index-only pattern is the referenced node index
		    					// within this order; only the first holder of that index is
		    					// consulted.
		    					Long nodeIndex = Long.valueOf(m.group(1));		    				
		    					Collection<NodeInfoHolder> referenceNodeInfoHolders =  nodeInfoHoldersByIndex.getCollection(nodeIndex);
		    					
		    					if(CollectionUtils.isNotEmpty(referenceNodeInfoHolders)) {		    		
		    						//Only the first referenced node is used
		    						for (NodeInfoHolder referenceNodeInfoHolder : referenceNodeInfoHolders){
		    							MasterOrderTemplateNode referenceMotNode = referenceNodeInfoHolder.getMotNode();
		    							
		    							if (referenceMotNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE)){			    			
		    								
		    								//Now retrieve the view that matches the complex type
		    								Long complexTypeRootId = referenceNodeInfoHolder.getComplexTypeRootId();
		    								
		    								NamespaceManager namespaceMgr = ComplexTypeNamespaceResolver.getInstance().getNamespaceManager();
		    								String complexTypeName = namespaceMgr.getComplexTypeNameById(complexTypeRootId);
		    								String namespace = namespaceMgr.getComplexTypeNamespaceById(complexTypeRootId);
		    								
		    								
		    								ViewNode childViewNode = parentViewNode.findChild(childMnemonic, complexTypeName, namespace);
		    								
		    								foundViewNode.setObject(childViewNode);
		    								nodeInfoHolder.setViewNode(childViewNode);
		    								break;
		    							} else {
		    								//Non complex type node
		    								ViewNode childViewNode = parentViewNode.findChild(childMnemonic, "omsAny", "urn:com:metasolv:oms:xmlapi:1");
		    								foundViewNode.setObject(childViewNode);
		    								nodeInfoHolder.setViewNode(childViewNode);
		    								break;
		    							}
		    						}	    									        
		    					}	    								
		    				}
		    				break;
		    			//non reference node
		    			} else {		    				
		    				ViewNode childViewNode = parentViewNode.findChild(childMnemonic, "omsAny", "urn:com:metasolv:oms:xmlapi:1");
		    				foundViewNode.setObject(childViewNode);
		    				nodeInfoHolder.setViewNode(childViewNode);
		    				break;		    				
		    			}
		    		}	    								        
		    	}		    							    	
	        }
    	}
    	return foundViewNode.getObject();
    }    
    
	/**
	 * Processes one row: parents first, then the view node, the Fqn, an optional data instance and
	 * the cache write. Returns the root data instance when this call or a parent call created it,
	 * else null. Pending references are tracked in two maps: unresolvedReferenceDIs for data
	 * instances waiting on a target index, and unresolvedReferenceFqns for cache reference nodes
	 * waiting on a target Fqn.
	 */
	private static final DataInstance createDataTreeNode(OrderViewTemplate viewTemplate, NodeInfoHolder nodeInfoHolder,
            long orderID,
            Fqn orderFqn,
            TreeCache cache,
            MultiValueMap<Long, NodeInfoHolder> nodeInfoHoldersByIndex,
            Map<Long, Collection<Long>> pivotNodes,
            Map<Long, Fqn> fqnMap,
            Map<Long, DataInstance> dataInstanceMap,
            MultiValueMap<Long, UnresolvedReferenceNodeInfoHolder> unresolvedReferenceDIs,
            Set<Long> referencingOrderIDs,
            MultiValueMap<Long, Fqn> unresolvedReferenceFqns, int orderDataFormat, DataPerspective dataPerspective, OrderCacheManager.AccessType accessType, DataBaseFormatFactory formatFactory, MetaData metadata, boolean dataInstanceResultExpected, boolean canBuildDataInstanceOnTheFly) throws CacheException, OMSException, SQLException {
        DataInstance dataTreeRoot = null;
       
        //Nothing to do if this node has already been processed.
        if(nodeInfoHolder.isHasBeenProcessed()) {
            return dataTreeRoot;
        }

        //Check if there are things to be done for my parent nodes first
        if (!MasterOrderTemplateNode.Type.ROOT.equals(nodeInfoHolder.getNodeType())){
        	// The holders of the parent index are processed first; when the parent index has no
        	// rows, the Fqn stays null below.
        	Collection<NodeInfoHolder> parentNodeInfoHolders =  nodeInfoHoldersByIndex.getCollection(nodeInfoHolder.getParentNodeIndex());
            if(CollectionUtils.isNotEmpty(parentNodeInfoHolders)) {
            	for (NodeInfoHolder parentNodeInfoHolder : parentNodeInfoHolders) {
            		if(!parentNodeInfoHolder.isHasBeenProcessed()) {
            			dataTreeRoot = createDataTreeNode(viewTemplate, parentNodeInfoHolder, orderID, orderFqn, cache, nodeInfoHoldersByIndex, pivotNodes, fqnMap, dataInstanceMap, unresolvedReferenceDIs,referencingOrderIDs, unresolvedReferenceFqns, orderDataFormat, dataPerspective, accessType, formatFactory, metadata, dataInstanceResultExpected, canBuildDataInstanceOnTheFly);
            		}
            	}
            }
        }
        final String dmlActionCode = nodeInfoHolder.getDmlAction();
        final long nodeID = nodeInfoHolder.getNodeID();
        final long nodeIndex = nodeInfoHolder.getNodeIndex();
        final MasterOrderTemplateNode.Type nodeType = nodeInfoHolder.getNodeType();
        final Object nodeValue = nodeInfoHolder.getNodeValue();
        final long parentNodeIndex = nodeInfoHolder.getParentNodeIndex();
        
        final Long complexTypeRootId = nodeInfoHolder.getComplexTypeRootId();
        MasterOrderTemplateNode motNode = nodeInfoHolder.getMotNode();     
        
        // A resolved view node supplies the template node used for mnemonics and type checks;
        // otherwise the row's master template node is used.
        ViewNode viewNode = resolveViewNode(viewTemplate, nodeInfoHolder, nodeInfoHoldersByIndex);
        if (viewNode !=null){
        	motNode = viewNode.getOrderTemplateNode();
        }        	        
        
        final Fqn fqn;
        // Fqn rules: the root goes at /orderId/mnemonic/index; a value shares its parent group's
        // Fqn because values live as attributes of the group; other nodes go at
        // parent/mnemonic/index. Without a known parent Fqn it stays null and nothing is cached
        // for the row.
        if (orderFqn == null){
            fqn = null;
        } else  if (motNode.isNodeType(MasterOrderTemplateNode.Type.ROOT)) {
        	fqn = appendFqn(orderFqn, motNode.getMnemonic(), nodeIndex);
        } else {
        	Fqn parentFqn = fqnMap.get(parentNodeIndex);
            if(parentFqn != null && MasterOrderTemplateNode.Type.VALUE.equals(nodeType)) {
                fqn = parentFqn;
            } else if (parentFqn !=null) {
                fqn = appendFqn(parentFqn, motNode.getMnemonic(), nodeIndex);
            } else {
                fqn = null;
            }
        }

        // Pivot status 2 leaves the instance out of the view, and status 1 marks it locked.
        final short nodePivotStatus =
            OrderViewAndData.getNodePivotCollectionStatus(pivotNodes, nodeID, nodeIndex);
        final boolean dataInView = (viewNode !=null && nodePivotStatus != 2);
        final boolean instanceIsLocked = (nodePivotStatus == 1);

        DataInstance dataInstance = null;
        DataInstance rootDataInstance = null;
        
        // Instances are built here only for plain storage, when the caller wants data instances
        // and the row is in view.
        if(dataInstanceResultExpected && (canBuildDataInstanceOnTheFly) && dataInView) {
            if(dataInView) {
                if(LOG.isTraceEnabled()) {
                    LOG.trace("Data in view: " + motNode.getMnemonicPath() + " " + nodeIndex);
                }
            }
            
            if (motNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
	            // A reference to an index built earlier is linked at once; otherwise it waits in
	            // unresolvedReferenceDIs until that index's instance is created or until the pass
	            // after all rows.
	            dataInstance = new ReferenceDataInstance(viewNode, nodeIndex, instanceIsLocked);
	            String nodeValueString = String.valueOf(nodeValue);
	            Matcher m = REF_INDEX_ONLY_PATTERN.matcher(nodeValueString);
	            Long nodeRefValueIndex = null;
	            if(m.matches()) {
	                nodeRefValueIndex = Long.valueOf(m.group(1));
	                DataInstance referredToDI = dataInstanceMap.get(nodeRefValueIndex);
	                if(referredToDI != null) {
	                    ((ReferenceDataInstance)dataInstance).setReferencedDataInstance(referredToDI);
	                } else {
	                    unresolvedReferenceDIs.put(nodeRefValueIndex,
	                        new UnresolvedReferenceNodeInfoHolder(fqn, motNode, motNode.getReferencedMotNode(), (ReferenceDataInstance)dataInstance));
	                }
	            } else {
	                LOG.error("Value '" + nodeValueString + "' for reference data instance '" +
	                    dataInstance + "' is invalid; value must be of the form: {<order_node_id>}");
	            }
	        } else {
	            if (isSet(orderDataFormat, 6)) {
	                dataInstance = new BaseVisualDataInstance(viewNode, nodeIndex, parentNodeIndex, instanceIsLocked);
	            } else {
	                dataInstance = new BaseDataInstance(viewNode, nodeIndex, parentNodeIndex, instanceIsLocked);
	            }
	            // Creating an instance satisfies every reference waiting on its index; each is
	            // linked and removed from the pending list.
	            Collection<UnresolvedReferenceNodeInfoHolder> referenceDIs = unresolvedReferenceDIs.getCollection(nodeIndex);
	            if(CollectionUtils.isNotEmpty(referenceDIs)) {
	                Iterator<UnresolvedReferenceNodeInfoHolder> i = referenceDIs.iterator();
	                while(i.hasNext()) {
	                    ReferenceDataInstance reference = i.next().getUnresolvedDI();
	                    reference.setReferencedDataInstance(dataInstance);
	                    i.remove();
	                }
	            }
	        }
	        if(MasterOrderTemplateNode.Type.ROOT.equals(nodeType)) {
	            dataTreeRoot = dataInstance;
	        }
	        
	        dataInstance.setCacheKey(fqn);
	        dataInstanceMap.put(nodeIndex, dataInstance);
    
	        // Instance counts go to the root instance at index 0 once it exists.
	        rootDataInstance = dataInstanceMap.get(0L);
	        // Each instance is attached to the instance of its parent index when that one was
	        // built.
	        DataInstance parentDataInstance = dataInstanceMap.get(parentNodeIndex);
	        if(parentDataInstance != null && !MasterOrderTemplateNode.Type.ROOT.equals(nodeType)) {
	            parentDataInstance.addChild(dataInstance);
	        }
        }
        
        if(fqn != null) {
            switch (nodeType) {
                case VALUE: {
                	//Use view node if it exists
                	DataType dataType = viewNode!=null ? viewNode : motNode;
                        // Historical values become history entries for their context and base hist
                        // ID, creating the order in the historical cache if needed; plain values
                        // go into the group's map and are formatted only when an instance will
                        // show them.
                        if (isHistoricalCacheDataType(dataPerspective, accessType)) {
                            addToHistoryCache(fqn, nodeInfoHolder.getContextID(), nodeInfoHolder.getBaseHistID(), nodeID, nodeIndex, nodeValue, true, null);
                        } else
                        {
                            DataValue dataValue = createAndCacheNodeValue(dataType, nodeValue, formatFactory, (dataInView && (dataInstance != null)), cache, fqn, nodeID, nodeIndex);
                            
                            if(dataInstance != null) {
                                dataInstance.setDataValue(dataValue);
                                // When formatting yields nothing, the raw value, or an empty
                                // string for null, is kept as display text.
                                if(dataValue == null) {
                                    Object tempDisplay = nodeValue;
                                    if(tempDisplay == null) {
                                        tempDisplay = "";
                                    }
                                    dataInstance.setTempDisplayValue(tempDisplay.toString());
                                }
                            }
                            
                            //Keep track of the total value instance count
                            if (rootDataInstance != null) {
                                rootDataInstance.setTotalInstanceCount(rootDataInstance.getTotalInstanceCount() + 1);
                            }
                        }
                    
                    // References to a value point at the group Fqn plus the value index, so that
                    // Fqn is registered for the index, and references already waiting for it get
                    // their referencedFqn now. No back-link is written for value targets.
                    Fqn dummyFQN = new Fqn(fqn, nodeIndex);
                    fqnMap.put(nodeIndex, dummyFQN);

                    Collection<Fqn> referenceValueNodes = unresolvedReferenceFqns.getCollection(nodeIndex);
                    if(CollectionUtils.isNotEmpty(referenceValueNodes)) {
                        for (Fqn referenceFqn : referenceValueNodes) {
                            Map<String, Object> refMap = (Map<String, Object>) new HashMap<String, Object>(1);
                            refMap.put("referencedFqn", dummyFQN);
                            cache.put(referenceFqn, refMap);
                        }
                        unresolvedReferenceFqns.remove(nodeIndex);
                    }
                    break;
                }
                case REFERENCE: {
                    String nodeValueString = String.valueOf(nodeValue);
                    Matcher m = REF_INDEX_ONLY_PATTERN.matcher(nodeValueString);
                    Matcher m1 = REF_INDEX_AND_ORDER_ID_PATTERN.matcher(nodeValueString);
                    // Three forms: an index in this order, given by either pattern with this
                    // order's ID, is linked within the tree; an index in another order loads that
                    // order when needed and links to the group found there; any other value throws
                    // OMSException.
                    if((!m.matches()) && (!(m1.matches() && orderID == Long.parseLong(m1.group(1))))) {
                        if(m1.matches()) {
                            long refOrderID = Long.parseLong(m1.group(1));
                            long refNodeIndex = Long.parseLong(m1.group(2));
                            //Load the referenced order into the cache if it is not there yet
                            Node refFetched = getOrderNode(refOrderID, dataPerspective, accessType);
                            
                            if (refFetched == null) {
                            	// This order joins the chain of referencing orders before the
                            	// nested load, so a load that comes back to it stops with
                            	// CircularDependencyException.
                            	referencingOrderIDs.add(orderID);
                                try {
                                    loadOrderInCache(metadata, refOrderID, orderDataFormat, referencingOrderIDs);
                                } catch (CircularDependencyException e) {
                                    String message = "Reference to data instance identified by value '" + nodeValueString + "' will not be loaded; circular dependency detected.";
                                    LOG.error(message, e);
                                    throw new OMSException(message,e);
                                }

                                refFetched = getOrderNode(refOrderID, dataPerspective, accessType);                    	
                                
                            }
                            // The target is searched from the other order's node along this
                            // reference's mnemonic path; when it is not found, no link is written.
                            Node refNode = findGroupNodeByIndex(refFetched, refNodeIndex,
                                viewNode.getOrderTemplateNode().getMnemonicPath().getPath(), 0);
                            if (refNode != null) {
                                Map<String, Object> refMap = (Map<String, Object>) new HashMap<String, Object>(1);
                                refMap.put("referencedFqn", refNode.getFqn());
                                cache.put(fqn, refMap);
                                addReferenceNodeToReferenced(fqn, refNode);
                            }
                        } else {
                            String message = "Value '" + nodeValueString + "' for reference data instance '" +
                                dataInstance + "' is invalid; value must be of the form: " +
                                m1.pattern().pattern();
                            LOG.error(message);
                            throw new OMSException(message);
                        }
                    } else {
                        // Same-order reference: linked now when the target index already has an
                        // Fqn, else queued until the target row is processed.
                        long refIndex = Long.valueOf(m.matches() ? m.group(1) : m1.group(2));
                        Fqn refFqn = fqnMap.get(refIndex);
                        if (refFqn != null){
                            Map<String, Object> refMap = (Map<String, Object>) new HashMap<String, Object>(1);
                            refMap.put("referencedFqn", refFqn);
                            cache.put(fqn, refMap);
                            Node referencedNode = cache.get(refFqn);
                            addReferenceNodeToReferenced(fqn, referencedNode);
                        } else {
                            unresolvedReferenceFqns.put(refIndex, fqn);
                        }
                    }

                    if (rootDataInstance != null) {
                        rootDataInstance.setTotalInstanceCount(rootDataInstance.getTotalInstanceCount() + 1);
                    }
                    break;
                }
                case GROUP:
                case COMPLEX_TYPE:
                case ROOT: {
                    // Group-like nodes register their own Fqn so children and references can find
                    // it.
                    fqnMap.put(nodeIndex, fqn);
                    // Counted unless dataTreeRoot was set in this call, which leaves the root row
                    // itself uncounted.
                    if (rootDataInstance != null && dataTreeRoot == null) {
                        rootDataInstance.setTotalInstanceCount(rootDataInstance.getTotalInstanceCount() + 1);
                    }
                    if (isHistoricalCacheDataType(dataPerspective, accessType)) {
                    	// Historical groups keep their own history under OWN_HISTORY; a row with
                    	// DML action D stores null there, which marks the group deleted for that
                    	// context.
                    	addToHistoryCache(fqn, nodeInfoHolder.getContextID(), nodeInfoHolder.getBaseHistID(), OWN_HISTORY, OWN_HISTORY, "D".equals(dmlActionCode)? null: OWN_HISTORY, true, complexTypeRootId);
                    } else   {
                    	addGroupNodeToCache(cache, fqn, complexTypeRootId);
                    }

                    Collection<Fqn> referenceGroupNodes = unresolvedReferenceFqns.getCollection(nodeIndex);
                    if(CollectionUtils.isNotEmpty(referenceGroupNodes)) {
                        for (Fqn referenceFqn : referenceGroupNodes) {
                            Map<String, Object> refMap = (Map<String, Object>) new HashMap<String, Object>(1);
                            refMap.put("referencedFqn", fqn);
                            cache.put(referenceFqn, refMap);
                            Node referencedNode = cache.get(fqn);
                            addReferenceNodeToReferenced(referenceFqn, referencedNode);
                        }
                        unresolvedReferenceFqns.remove(nodeIndex);
                    }
                    break;
                }
            }
        } 

        nodeInfoHolder.setHasBeenProcessed(true);
        return dataTreeRoot;
    }	
	
    /**
     * Adds fqn to the referencesFqn set on the target node, creating the set on first use, and
     * puts the set back on the node.
     */
    private static void addReferenceNodeToReferenced(Fqn fqn, Node referencedNode) {
        Collection<Fqn> referencesFqns = (Collection<Fqn>)referencedNode.get("referencesFqn");
        if (referencesFqns == null) {
            referencesFqns = new HashSet<Fqn>();
        }
        referencesFqns.add(fqn);
        referencedNode.put("referencesFqn", referencesFqns);
    }

    /*
     * Looks up the child with the given index; if there is none, searches the
     * group children (those not keyed by a Long index) recursively. Nodes marked
     * for removal are skipped.
     */
    public static Node findGroupNodeByIndex(Node parentNode, long index) {
        Map<Object, Node> children = parentNode.getChildren(true);
        if (children != null) {
            // A direct child under the Long index is returned unless it is marked for removal, in
            // which case the search ends with null.
            Node node = children.get(index);
            if (node != null) {
                if (node.isMarkedForRemoval()) {
                    return null;
                } else {
                    return node;
                }
            }
            // Only children whose last Fqn element is not a Long, the mnemonic nodes, are searched
            // further, so the search never enters another instance. From an order node /100, index
            // 0 is found as /100/root/0.
            for (Object child : children.values()) {
                Node childNode = (Node) child;
                if (!childNode.isMarkedForRemoval()) {
                    if (!(childNode.getFqn().getLast() instanceof Long)) { 
                        Node grandchildNode = findGroupNodeByIndex(childNode, index);
                        if (grandchildNode != null) {
                            return grandchildNode;
                        }
                    }
                }
            }
        }
        return null;
    }    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object getNodeValue(MetaData metaData, long orderId, FieldPathDef path) throws OMSException, SQLException {
      Map<FieldPathDef,String> result =  getNodeValues(metaData, orderId, Collections.singletonList(path), null);
      return result.get(path);
    }


	/**
	 * Returns the values at the end of path for each instance matching the path's last indexed
	 * element, keyed by that instance's index. The path is split at that element: the part up to
	 * it is matched from the order root, and the rest, starting again with that element, is walked
	 * below each match. With no indexed element, or when the last element is indexed, one walk
	 * suffices and results are keyed by the value node's index.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<Long, List<String>> getValuesForPath(MetaData metaData, long orderId, FieldPathDef path) throws OMSException, SQLException {
		// Always the live cache; the order is loaded there when missing.
		TreeCache cache = getCache(DataPerspective.current(), OrderCacheManager.AccessType.READ);
		Node orderNode = getOrderNode(orderId, cache);
		if (orderNode == null) {
			loadOrderInCache(metaData, orderId);
			orderNode = getOrderNode(orderId);
		}
		// The view comes from the order's own type and source.
		OrderTypeNSource typeNSource = getOrderTypeAndSource(orderId);

		OrderViewTemplate view = metaData.getOrderViewTemplate(typeNSource.getViewTemplate(), typeNSource.getOrderType(), typeNSource.getOrderSource());

		//determine longest path ending with an indexed node
		int lastIndexPosition = 0; //0 means, no node is indexed
		// Example: for A/B[3]/C the last index is at position 1, so lastIndexPosition is 2: A/B[3]
		// is matched from the root, and B[3]/C is walked under each match.
		for (int counter = path.size() - 1; counter >= 0; counter--) {
			if (path.isIndexSpecified(counter)) {
				lastIndexPosition = counter + 1;
				break;
			}
		}
		// With no indexed element, the whole path is resolved by the first visitor.
		if (lastIndexPosition == 0) {
			lastIndexPosition = path.size();
		}
		boolean childSearchNotRequired = lastIndexPosition == path.size();

		FieldPathDef pathToLastIndex = new FieldPathImpl(path.getMnemonics().subList(0, lastIndexPosition), path.getIndices().subList(0, lastIndexPosition));

		//path beyond last index will be evaluated relative to nodes matching pathToLastIndex
		FieldPathDef pathBeyondLastIndex;
		if (childSearchNotRequired) {
			pathBeyondLastIndex = null;
		} else {
			pathBeyondLastIndex = new FieldPathImpl(path.getMnemonics().subList(lastIndexPosition - 1, path.size()), path.getIndices().subList(lastIndexPosition - 1, path.size()));
		}

		FieldPathOrderVisitor fieldPathVisitor = new FieldPathOrderVisitor(DataBaseFormatFactory.instance(), NO_PIVOT_NODES, NO_PIVOT_NODES, pathToLastIndex);
		// The first walk collects the nodes matching the path up to its last index.
		visitOrder(cache, orderNode, view.getRootViewNode(), fieldPathVisitor, DataPerspective.current(), OrderCacheManager.AccessType.READ);

		Collection<VisitorNode> valueResults = fieldPathVisitor.getValueResults();
		if (CollectionUtils.isNotEmpty(valueResults)) {
			Map<Long, List<String>> results = new HashMap<Long, List<String>>();
			for (Iterator<VisitorNode> it = valueResults.iterator(); it.hasNext();) {
				VisitorNode visitorNode = it.next();
				if (childSearchNotRequired) {
					Object value = fieldPathVisitor.getValue(visitorNode);
					if (value != null) {
						List<String> values = results.get(visitorNode.getNodeIndex());
						if (values == null) {
							values = new ArrayList<String>();
							results.put(visitorNode.getNodeIndex(), values);
						}
						values.add(value.toString());
					}
				} else {
					FieldPathOrderVisitor pathBeyondLastIndexVisitor = new FieldPathOrderVisitor(DataBaseFormatFactory.instance(), NO_PIVOT_NODES, NO_PIVOT_NODES, pathBeyondLastIndex);
					try {
						// Walks below one match with the remaining path; a CacheException here
						// becomes OMSException.
						visitNode(visitorNode, visitorNode.getViewNode(), pathBeyondLastIndexVisitor);
					} catch (CacheException e) {
						throw new OMSException(e.getMessage(), e);
					}
					Collection<VisitorNode> beyondLastIndexResults = pathBeyondLastIndexVisitor.getValueResults();
					if (CollectionUtils.isNotEmpty(beyondLastIndexResults)) {
						for (VisitorNode beyondLastIndexVisitorNode : beyondLastIndexResults) {
							Object value = pathBeyondLastIndexVisitor.getValue(beyondLastIndexVisitorNode);
							if (value != null) {
								List<String> values = results.get(visitorNode.getNodeIndex());
								if (values == null) {
									values = new ArrayList<String>();
									results.put(visitorNode.getNodeIndex(), values);
								}
								values.add(value.toString());
							}
						}
					}
				}
			}
			return results;
		}
		return Collections.emptyMap();
	}

	/**
	 * Evaluates each path with its own visitor walk of the live cache and returns one string per
	 * path. When a path matches several nodes, each match writes the entry in turn, so the last
	 * match visited decides it. defaultIfNull is stored for a null value or no match; with a null
	 * default such paths are absent from the result.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<FieldPathDef, String> getNodeValues(MetaData metaData, long orderId, Collection<FieldPathDef> paths, String defaultIfNull) throws OMSException, SQLException {
		if (CollectionUtils.isEmpty(paths)) {
			return Collections.emptyMap();
		}
		TreeCache cache = getCache(DataPerspective.current(), OrderCacheManager.AccessType.READ);
		Node orderNode = getOrderNode(orderId, cache);
		if (orderNode == null) {
			loadOrderInCache(metaData, orderId);
			orderNode = getOrderNode(orderId);
		}
		OrderTypeNSource typeNSource = getOrderTypeAndSource(orderId);

		OrderViewTemplate view = metaData.getOrderViewTemplate(typeNSource.getViewTemplate(), typeNSource.getOrderType(), typeNSource.getOrderSource());

		DataFormatFactory formatFactory = DataBaseFormatFactory.instance();
		Map<FieldPathDef, String> results = new HashMap<FieldPathDef, String>();
		for (FieldPathDef path : paths) {
			FieldPathOrderVisitor fieldPathVisitor = new FieldPathOrderVisitor(formatFactory, NO_PIVOT_NODES, NO_PIVOT_NODES, path);
			visitOrder(cache, orderNode, view.getRootViewNode(), fieldPathVisitor, DataPerspective.current(), OrderCacheManager.AccessType.READ);

			Collection<VisitorNode> valueResults = fieldPathVisitor.getValueResults();
			if (CollectionUtils.isNotEmpty(valueResults)) {
				for (Iterator<VisitorNode> it = valueResults.iterator(); it.hasNext();) {
					VisitorNode visitorNode = it.next();
					Object value = fieldPathVisitor.getValue(visitorNode);
					if (value != null) {
						results.put(path, value.toString());
					} else if (defaultIfNull != null) {
						results.put(path, defaultIfNull);
					}
				}
			} else if (defaultIfNull != null) {
				results.put(path, defaultIfNull);
			}
		}
		return results;
	}

	/**
	 * Selects nodes with the order data filters and renders only them as the requested Source
	 * class: SAXSource, DOMSource (null when no document was built) or StreamSource (null for
	 * empty XML text); any other class name throws. The selected nodes are passed as the filter
	 * map and no pivots are used.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Source getNodeValue(MetaData metaData, long orderId, FieldPathDef path, String[] orderDataFilters, String responseSourceClass) throws OMSException,
					SQLException {
		TreeCache cache = getCache(DataPerspective.current(), OrderCacheManager.AccessType.READ);
		Node orderNode = getOrderNode(orderId, cache);
		if (orderNode == null) {
			loadOrderInCache(metaData, orderId);
			orderNode = getOrderNode(orderId);
		}
		OrderTypeNSource typeNSource = getOrderTypeAndSource(orderId);
		OrderViewTemplate view = metaData.getOrderViewTemplate(typeNSource.getViewTemplate(), typeNSource.getOrderType(), typeNSource.getOrderSource());

		Collection<VisitorNode> visitorNodes = getVisitorNodes(metaData, orderId, cache, orderNode, view, orderDataFilters);

		Map<Long, Collection<Long>> pivotNodes = toPivotNodes(visitorNodes);
		if (SAXSource.class.getName().equals(responseSourceClass)) {
			SAXOrderVisitor saxVisitor = new SAXOrderVisitor(DataBaseFormatFactory.instance(), pivotNodes, NO_PIVOT_NODES);
			visitOrder(cache, orderNode, view.getRootViewNode(), saxVisitor, DataPerspective.current(), OrderCacheManager.AccessType.READ);
			return saxVisitor.getSAXSource();
		} else if (DOMSource.class.getName().equals(responseSourceClass)) {
			JBossDOMOrderVisitor jbossVisitor = new JBossDOMOrderVisitor(DataBaseFormatFactory.instance(), pivotNodes, NO_PIVOT_NODES);
			visitOrder(cache, orderNode, view.getRootViewNode(), jbossVisitor, DataPerspective.current(), OrderCacheManager.AccessType.READ);
			if (jbossVisitor.getDocument() != null) {
				return new DOMSource(jbossVisitor.getDocument());
			}
			return null;
		} else if (StreamSource.class.getName().equals(responseSourceClass)) {
			XMLOrderVisitor saxVisitor = new XMLOrderVisitor(DataBaseFormatFactory.instance(), pivotNodes, NO_PIVOT_NODES, false);
			visitOrder(cache, orderNode, view.getRootViewNode(), saxVisitor, DataPerspective.current(), OrderCacheManager.AccessType.READ);
			if (saxVisitor.getOrderDataXML().length() > 0) {
				return new StreamSource(IOUtils.toInputStream(saxVisitor.getOrderDataXML().toString()));
			}
			return null;
		} else {
			throw new OMSException("Unknown or unsupported source class[" + responseSourceClass + "]");
		}
	}

	/**
	 * Groups visitor nodes into node ID to a set of indexes. Empty input returns an immutable
	 * empty map, so callers only add to the result after non-empty input.
	 */
	private Map<Long, Collection<Long>> toPivotNodes(Collection<VisitorNode> visitorNodes) {
		if (CollectionUtils.isNotEmpty(visitorNodes)) {
			Map<Long, Collection<Long>> results = new HashMap<Long, Collection<Long>>();
			for (VisitorNode visitorNode : visitorNodes) {
				Collection<Long> indexes = results.get(visitorNode.getViewNode().getNodeID());
				if (indexes == null) {
					indexes = new HashSet<Long>();
					results.put(visitorNode.getViewNode().getNodeID(), indexes);
				}
				indexes.add(visitorNode.getNodeIndex());
			}
			return results;
		}
		return Collections.emptyMap();
	}

	/**
	 * Runs each filter as an XPath over the cached order, starting at the root group, and collects
	 * the matched visitor nodes. A filter that matches nothing but names a path present in the
	 * view adds a placeholder with index -1 for that view node. Syntax errors report a column in
	 * the caller's original filter text.
	 */
	private Collection<VisitorNode> getVisitorNodes(MetaData metaData, long orderId, TreeCache cache, Node orderNode, OrderViewTemplate view, String[] orderDataXPathSelectors) throws OMSException,
					SQLException {
		if (ArrayUtils.isNotEmpty(orderDataXPathSelectors)) {
			Collection<VisitorNode> results = new ArrayList<VisitorNode>();
			for (String orderDataFilter : orderDataXPathSelectors) {
				String mnemonicFilter = fixupOrderFilter(orderDataFilter);

				try {
					OrderDocumentXPath xpath = new OrderDocumentXPath(mnemonicFilter);
					// The XPath context is the root group instance at index 0 together with the
					// view's root node.
					Node rootNode = findGroupNodeByIndex(orderNode, 0L);
					CacheVisitorNodeInfo visitorNodeInfo = new CacheVisitorNodeInfo(orderId, view.getRootViewNode(), orderNode.getFqn(), cache, DataPerspective.current(), OrderCacheManager.AccessType.READ, rootNode.getFqn(),
									rootNode);
					visitorNodeInfo.setNodeIndex(ROOT_INDEX);

					List<Object> result = xpath.selectNodes(visitorNodeInfo);
					if (CollectionUtils.isNotEmpty(result)) {
						for (Object obj : result) {
							if (obj instanceof OrderElementXPath) {
								results.add(((OrderElementXPath) obj).getVisitorNode());
							}
						}
					} else {
						// Example: an unmatched /Customer/Name becomes the field path
						// /Customer/Name, and the placeholder is added only when the view has that
						// node.
						String relativePath = StringUtils.stripStart(mnemonicFilter, "/");
						if (relativePath != null) {
							String fpFilter = "/" + relativePath;
							FieldPath fp = new FieldPath(fpFilter);
							ViewNode viewNode = view.getRootViewNode().findDescendant(fp.toMnemonicPath());
							if (viewNode != null) {
								VisitorNodeInfo missingVisitorNodeInfo = new VisitorNodeInfo(orderId, viewNode);
								missingVisitorNodeInfo.setNodeIndex(-1L);
								results.add(missingVisitorNodeInfo);
							}
						}

					}
				} catch (XPathSyntaxException e) {
					int indexOfFixedUpFilter = StringUtils.indexOf(orderDataFilter, mnemonicFilter);
					// Column is 1 plus the offset of the fixed-up filter in the original plus the
					// error position. Example: in /GetOrder.Response/A[ the fixed-up /A[ starts at
					// offset 18, so position p gives column 19 + p. When _root was removed from
					// the middle, the fixed-up text is not a substring, indexOf gives -1 and the
					// column is p.
					int columnWithSyntaxError = 1 + indexOfFixedUpFilter + e.getPosition();
					throw new InvalidOrderDataFilterException("Error processing order data filter due to syntax error at character " + columnWithSyntaxError + " of condition \"" + orderDataFilter
									+ "\". " + e.getMessage() + SystemUtils.LINE_SEPARATOR + e.getMultilineMessage() + SystemUtils.LINE_SEPARATOR, orderDataFilter, e);
				} catch (JaxenException e) {
					throw new InvalidOrderDataFilterException("Error processing order data filter condition \"" + orderDataFilter + "\". " + e.getMessage(), orderDataFilter, e);
				}
			}
			return results;
		}
		return Collections.emptyList();
	}

	/**
	 * Strips the GetOrder.Response prefix, with or without a leading slash, and every _root step
	 * with its slash if present. Example: /GetOrder.Response/_root/Customer/Name becomes
	 * /Customer/Name.
	 */
	private String fixupOrderFilter(String orderDataFilter) {
		String mnemonicFilter = StringUtils.removeStart(orderDataFilter, "/GetOrder.Response");
		mnemonicFilter = StringUtils.removeStart(mnemonicFilter, "GetOrder.Response");
		mnemonicFilter = StringUtils.remove(mnemonicFilter, "/_root");
		mnemonicFilter = StringUtils.remove(mnemonicFilter, "_root");
		return mnemonicFilter;
	}

	/**
	 * Follows the mnemonic path from parentNode and then looks up index among the children at its
	 * end; the last path position is the limit.
	 */
	private static Node findGroupNodeByIndex(Node parentNode, long index, List<String> path, int pathIndex) {
		return findGroupNodeByIndex(parentNode, index, path, pathIndex, path.size() - 1);
	}

	/**
	 * When a path mnemonic is not a direct child, the search descends into each indexed instance
	 * child at the same path position and returns the first hit. Example: from /100/root/0 with
	 * path [A, B] and index 7 it reaches A, finds no B there, tries A/1, A/2 and so on, and
	 * returns the first A/n/B/7 found. A direct hit that is marked for removal ends the search
	 * with null.
	 */
	private static Node findGroupNodeByIndex(Node parentNode, long index, List<String> path, int pathIndex, int maxIndex) {
		Map<?, ?> children = parentNode.getChildren(true);
		if (children != null) {
			if (pathIndex > maxIndex) {
				// Path used up: the index is looked up directly among this node's children.
				Node result = (Node) children.get(Long.valueOf(index));
				if (result != null && result.isMarkedForRemoval()) {
					return null;
				}
				return result;
			} else {
				Node childNode = (Node) children.get(path.get(pathIndex));
				if (childNode != null) {
					if (childNode.isMarkedForRemoval()) {
						return null;
					}
					return findGroupNodeByIndex(childNode, index, path, pathIndex + 1, maxIndex);
				} else {
					for (Object name : children.values()) {
						Node childNodeInstance = (Node) name;
						if (!childNodeInstance.isMarkedForRemoval()) {
							if (childNodeInstance.getFqn().getLast() instanceof Long) {
								Node grandchildNode = findGroupNodeByIndex(childNodeInstance, index, path, pathIndex, maxIndex);
								if (grandchildNode != null) {
									return grandchildNode;
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * True when every bit of flagValue is set in testValue. Examples: isSet(6, 2) and isSet(6, 6)
	 * are true, isSet(2, 6) is false.
	 */
	private static boolean isSet(int testValue, int flagValue) {
		return (testValue & flagValue) == flagValue;
	}

	/**
	 * Stores a plain value in the group's map without an instance limit or history, and returns
	 * the formatted DataValue only when createValue is true. A null XML value is stored and
	 * formatted as an empty string.
	 */
	private static DataValue createAndCacheNodeValue(DataType dataType, Object value, DataFormatFactory formatFactory, boolean createValue, TreeCache cache, Fqn fqn, Long nodeId, Long nodeIndex)
					throws CacheException, OMSException {
		Object normalizedValue = value;

		// For the XML type, a null value is stored and formatted as an empty string.
		if ((normalizedValue == null) && (dataType.isType(DataType.XML))) {
			normalizedValue = "";
		}
		if (cache != null) {
			addValueNodeToCache(cache, fqn, nodeId, nodeIndex, normalizedValue, false);
		}
		if (createValue) {
			return formatDataNodeValue(dataType, normalizedValue, formatFactory);
		}
		return null;
	}

	private static void addValueNodeToCache(TreeCache cache, Fqn parentFqn, Long nodeId, Long nodeIndex, Object value, boolean updateHistory) throws CacheException, OMSException {
		addValueNodeToCache(cache, parentFqn, nodeId, nodeIndex, value, false, null, updateHistory);
	}

	/**
	 * Returns the map to store under nodeId with value put at nodeIndex. Without the write lock a
	 * new ListOrderedMap copy is built, so the cached map is not changed before the put that
	 * replaces it; with the lock the cached map is changed in place. The limit counts existing
	 * entries plus one: with a maximum of 3 and 3 entries it throws, even when the index already
	 * exists. A null index adds nothing.
	 */
	@SuppressWarnings("unchecked")
	private static Map<Long, Object> addValueToValuesMap(TreeCache cache, Fqn parentFqn, Node node, Long nodeId, Long nodeIndex, Object value, boolean writeLockAcquired, boolean checkMaxInstances,
					ViewNode viewNode) throws CacheException, OrderUpdateFailedException {
		boolean returnNewMap = !writeLockAcquired;

		Map<Long, Object> oldNodeValues = (Map<Long, Object>) node.get(nodeId);
		Map<Long, Object> newValues;

		if (oldNodeValues == null) {
			newValues = new ListOrderedMap();
		} else {
			if (returnNewMap) {
				newValues = new ListOrderedMap();
				newValues.putAll(oldNodeValues);
			} else {
				newValues = oldNodeValues;
			}
		}
		if ((checkMaxInstances) && (newValues.size() + 1 > viewNode.getMaxInstances())) {
			throw new OrderUpdateFailedException("Too many instances for node[" + viewNode.getMnemonicPath().toString() + "]. Max instances allowed[" + viewNode.getMaxInstances()
							+ "]. Current number of instances[" + newValues.size() + "]");
		}

		if (nodeIndex != null) {
			newValues.put(nodeIndex, value);
		}
		return newValues;
	}

	/**
	 * Builds a new outer map for one node ID in the historical cache: node index to context ID to
	 * base hist ID to entry. Only the outer map is copied; inner maps are shared and changed in
	 * place. When the index already has history and the new base hist ID is not Long.MAX_VALUE,
	 * the entry under context key Long.MAX_VALUE is dropped first.
	 */
	private static Map<Long, Map<Long, Map<Long, HistoricalOrderItemInfo>>> newHistoryValuesMap(Long contextID, Long baseHistID, Map<Long, Map<Long, Map<Long, HistoricalOrderItemInfo>>> oldNodeValues,
					Long nodeIndex, Object value) {
		Map<Long, Map<Long, Map<Long, HistoricalOrderItemInfo>>> newValues = new ListOrderedMap();
		if (oldNodeValues != null) {
			newValues.putAll(oldNodeValues);
		}
		Map<Long, Map<Long, HistoricalOrderItemInfo>> valuesHistory = newValues.get(nodeIndex);
		if (valuesHistory == null) {
			valuesHistory = new ListOrderedMap();
			newValues.put(nodeIndex, valuesHistory);
		} else {
			if (baseHistID.longValue() != Long.MAX_VALUE) {
				valuesHistory.remove(Long.valueOf(Long.MAX_VALUE));
			}
		}

		addValueToInstanceHistory(valuesHistory, contextID, baseHistID, value);

		return newValues;
	}

	/**
	 * Adds or replaces the entry for baseHistID within contextID, creating the context map on
	 * first use; ListOrderedMap keeps the order of insertion that getNodeHistoricalValue walks.
	 */
	@SuppressWarnings("unchecked")
	private static void addValueToInstanceHistory(Map<Long, Map<Long, HistoricalOrderItemInfo>> instanceHistory, Long contextID, Long baseHistID, Object value) {
		Map<Long, HistoricalOrderItemInfo> contextValuesHistory = instanceHistory.get(contextID);
		if (contextValuesHistory == null) {
			contextValuesHistory = new ListOrderedMap();
			instanceHistory.put(contextID, contextValuesHistory);
		}
		contextValuesHistory.put(baseHistID, new HistoricalOrderItemInfo(baseHistID, value));
	}


    /**
     * Resolves a reference value to a target cache node, writes referencedFqn on the reference
     * node and adds the back-link on the target. Forms accepted: an index in this order, searched
     * along the referenced template node's path; this order's ID with an index, searched along the
     * reference's own path; another order's ID with an index, loading that order first when
     * missing; anything else is evaluated as XPath on a DOM rendering of the order. Returns false,
     * writing nothing, when no target is found.
     */
    private static boolean addReferenceNodeToCache(MetaData metadata,
                                                   TreeCache cache,
                                                   Fqn fqn,
                                                   Node orderRootNode,
                                                   long nodeId,
                                                   long nodeIndex,
                                                   String referenceValue,
                                                   boolean checkMaxInstances,
                                                   ViewNode viewNode,
                                                   boolean updateHistory,
                                                   DataPerspective dataPerspective) throws CacheException, OMSException {

        // The order ID is element 0 of the root group's Fqn.
        long orderID = (Long) orderRootNode.getFqn().get(0);
        Matcher indexOnlyMatcher = REF_INDEX_ONLY_PATTERN.matcher(referenceValue);
        Node referencedNode = null;
        if (indexOnlyMatcher.matches()) {
            long referencedNodeIndex = Long.valueOf(indexOnlyMatcher.group(1));
            referencedNode = findGroupNodeByIndex(orderRootNode, referencedNodeIndex, viewNode.getOrderTemplateNode().getReferencedMotNode().getMnemonicPath().getPath(), 0);
        } else {
            Matcher indexAndOrderIDMatcher = REF_INDEX_AND_ORDER_ID_PATTERN.matcher(referenceValue);
            if (indexAndOrderIDMatcher.matches() && orderID == Long.parseLong(indexAndOrderIDMatcher.group(1))) {
                long referencedNodeIndex = Long.valueOf(indexAndOrderIDMatcher.group(2));
                referencedNode = findGroupNodeByIndex(orderRootNode, referencedNodeIndex, viewNode.getOrderTemplateNode().getMnemonicPath().getPath(), 0);
            } else if (indexAndOrderIDMatcher.matches()) {
                long referencedOrderID = Long.parseLong(indexAndOrderIDMatcher.group(1));
                long referencedNodeIndex = Long.parseLong(indexAndOrderIDMatcher.group(2));
                Node referencedOrderNode = getOrderNode(referencedOrderID);
                if (referencedOrderNode == null) {
                    // the referenced node is in another order that has not been loaded into cache yet, so load that order.
                    try {
                        // A fresh chain set is used here, so only a cycle within the nested load
                        // is detected, and a detected cycle is only logged.
                        loadOrderInCache(metadata, referencedOrderID, 0, new TreeSet<Long>());
                    } catch (CircularDependencyException e) {
                        LOG.error("Reference to data instance identified by value '" + referenceValue + "' will not be loaded; circular dependency detected.", e);
                    } catch (SQLException e) {
                        throw new OMSException("Order load failure", e);
                    }
                    referencedOrderNode = getOrderNode(referencedOrderID);
                }
                Node rootNode = findGroupNodeByIndex(referencedOrderNode, 0L);
                referencedNode = findGroupNodeByIndex(rootNode, referencedNodeIndex, viewNode.getOrderTemplateNode().getMnemonicPath().getPath(), 0);
            } else {
                try {
                    Document orderDoc = getOrderAsJBossDOMFromCache(metadata, viewNode, orderRootNode.getFqn(), NO_PIVOT_NODES, NO_PIVOT_NODES, dataPerspective, false);
                    Object result = XPathHelper.getXpathNoCache(referenceValue).selectSingleNode(orderDoc);
                    // Only a match that is an order element carries cache node info, from which
                    // the target cache node is taken.
                    if (result instanceof AbstractOrderNodeElement) {
                        CacheVisitorNodeInfo nodeInfo = (CacheVisitorNodeInfo) ((AbstractOrderNodeElement) result).getNodeInfo();
                        referencedNode = nodeInfo.getNode();
                    } else {
                        throw new OMSException("Error in reference value XPath expression. Expression did not refer to a data element. Fqn=" + fqn.toString() + ", XPath=" + referenceValue);
                    }
                } catch (ParserConfigurationException e) {
                    throw new OMSException(e.getMessage()  + " - Error in reference value XPath expression. Fqn=" + fqn.toString() + ", XPath=" + referenceValue, e);
                } catch (JaxenException e) {
                    throw new OMSException("Error in reference value XPath expression. Fqn=" + fqn.toString() + ", XPath=" + referenceValue, e);
                }
            }
        }
        if (referencedNode == null) {
            //could not resolve reference
            return false;
        }

        Map<String, Object> referenceFqnMap = new HashMap<String, Object>(1);
        try {
            int sleepCounter = 0;
            while (true) {
                try {
                    referenceFqnMap.put("referencedFqn", referencedNode.getFqn());
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("** value in cache index=" + nodeIndex);
                        LOG.debug("**add to parentFqn=" + fqn.toString());
                    }
                    if (checkMaxInstances && referenceFqnMap.size() > viewNode.getMaxInstances()) {
                        throw new OrderUpdateFailedException("Too many instances for node[" + viewNode.getMnemonicPath().toString() + "]. Max instances allowed[" +
                                viewNode.getMaxInstances() + "]. Current number of instances[" + referenceFqnMap.size() + "]");
                    }
                    cache.put(fqn, referenceFqnMap);
                    addReferenceNodeToReferenced(fqn, referencedNode);
                    break;
                } catch (UpgradeException x) {
                    // Lock upgrade conflicts are retried with back-off; when retries run out, the
                    // exception from sleepAfterLockUpgradeException leaves the loop through the
                    // catches below.
                    sleepCounter = sleepAfterLockUpgradeException(fqn, sleepCounter, x);
                }
            }
        } catch (CacheException x) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Caught exception adding reference to cache fqn[" + fqn + "] value[" + referenceValue + "] nodeId[" + nodeId + "] nodeIndex[" + nodeIndex + "]", x);
            }
            throw x;
        } catch (OMSException x) {
            throw x;
        } catch (Exception x) {
            throw new OMSException("Cache update failure", x);
        }

        // The same referencedFqn map is copied to the historical cache, but only when that cache
        // already holds the order.
        if (updateHistory) {
            addReferencedNodeToHistoryCache(fqn, referenceFqnMap, false);
        }
        return true;
    }

    /**
     * Writes the attribute map at the same Fqn in the historical cache, retrying lock upgrades;
     * nothing is written when the order is not there and createCache is false.
     */
    private static void addReferencedNodeToHistoryCache(Fqn groupFqn, Map value, boolean createCache)
            throws CacheException, OMSException {
        //extract the order id from the group FQN
        Long orderID = (Long) groupFqn.get(0);
        TreeCache cache = getHistoricalCache();
        if (cache.get(createOrderFqn(orderID)) == null && !createCache) {
            return;
        }
        try {
            int sleepCounter = 0;
            while (true) {
                try {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("**add to parentFqn=" + groupFqn.toString());
                    }
                    cache.put(groupFqn, value);
                    break;
                } catch (UpgradeException x) {
                    sleepCounter = sleepAfterLockUpgradeException(groupFqn, sleepCounter, x);
                }
            }
        } catch (CacheException x) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Caught exception adding value to cache fqn[" + groupFqn + "] value[" + value + "] ", x);
            }
            throw x;
        } catch (Exception x) {
            throw new OMSException("Cache update failure", x);
        }
    }

    /**
     * Writes one value instance into the group's map under nodeId, retrying UpgradeException with
     * back-off. Inside a transaction that already owns the parent's write lock, or outside any
     * transaction, the map goes straight onto the node; otherwise a copy is written with
     * cache.put. With updateHistory the value is also added to history under LATEST_IN_HISTORY for
     * both context and base hist ID.
     */
    private static void addValueNodeToCache(TreeCache cache,
                                            Fqn parentFqn,
                                            Long nodeId,
                                            Long nodeIndex,
                                            Object value,
                                            boolean checkMaxInstances,
                                            ViewNode viewNode,
                                            boolean updateHistory)
            throws CacheException, OMSException {
        try {
            int sleepCounter = 0;
            while (true) {
                try {
                    // The parent is read here only to decide whether the write lock is already
                    // held; when it is not, it is read again through cache.get.
                    Node parentNode = cache._get(parentFqn);
                    boolean haveWriteLock;
                    // With no transaction there is no lock contention, so the write goes straight
                    // to the node. Inside a transaction a direct write is used only when the
                    // parent exists and its writer is this transaction.
                    if (cache.getCurrentTransaction() == null) {
                        haveWriteLock = true; // no transaction, so no lock contention
                    } else {
                        haveWriteLock = parentNode != null
                                && cache.getCurrentTransaction().equals(parentNode.getLock().getWriterOwner());
                    }
                    if (!haveWriteLock) {
                        parentNode = cache.get(parentFqn);
                    }
                    Map<Long, Object> newValues = addValueToValuesMap(cache, parentFqn, parentNode, nodeId, nodeIndex, value, haveWriteLock,
                            checkMaxInstances, viewNode);
                    if (haveWriteLock) {
                        parentNode.put(nodeId, newValues);
                    } else {
                        cache.put(parentFqn, nodeId, newValues);
                    }
                    break;
                } catch (UpgradeException x) {
                    sleepCounter = sleepAfterLockUpgradeException(parentFqn, sleepCounter, x);
                }
            }
        } catch (CacheException x) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Caught exception adding value to cache fqn[" + parentFqn + "] value[" + value + "] nodeId[" + nodeId + "] nodeIndex[" +
                        nodeIndex + "]", x);
            }
            throw x;
        } catch (OMSException x) {
            throw x;
        } catch (Exception x) {
            throw new OMSException("Cache update failure", x);
        }

        if (updateHistory) {
                addToHistoryCache(parentFqn, DataPerspective.LATEST_IN_HISTORY, DataPerspective.LATEST_IN_HISTORY, nodeId, nodeIndex, value, null);
        }
    }

    /**
     * Form that never creates the order in the historical cache.
     */
    private static void addToHistoryCache(Fqn groupFqn, Long contextID, Long baseHistID, Long nodeId, Long nodeIndex, Object value, Long complexTypeRootId) throws CacheException, OMSException {
        addToHistoryCache(groupFqn, contextID, baseHistID, nodeId, nodeIndex, value, false, complexTypeRootId);
    }

    /**
     * Adds one history entry for nodeId and nodeIndex at groupFqn in the historical cache and,
     * when given, stores the complex type root ID. Nothing happens unless the order is already
     * there or createCache is true, so ordinary updates mirror only orders loaded historically.
     * Lock upgrade conflicts are retried with back-off.
     */
    private static void addToHistoryCache(Fqn groupFqn, Long contextID, Long baseHistID, Long nodeId, Long nodeIndex, Object value, boolean createCache, Long complexTypeRootId)
            throws CacheException, OMSException {
        //extract the order id from the group FQN
        Long orderID = (Long) groupFqn.get(0);
        TreeCache cache = getHistoricalCache();
        if (cache.get(createOrderFqn(orderID)) == null && !createCache) {
            return;
        }
        try {
            int sleepCounter = 0;
            while (true) {
                try {
                    Map<Long, Map<Long, Map<Long, HistoricalOrderItemInfo>>> oldValues =
                            (Map<Long, Map<Long, Map<Long, HistoricalOrderItemInfo>>>) cache.get(groupFqn, nodeId);
                    Map<Long, Map<Long, Map<Long, HistoricalOrderItemInfo>>> newValues = newHistoryValuesMap(contextID, baseHistID, oldValues, nodeIndex, value);

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("** value in cache index=" + nodeIndex);
                        LOG.debug("**add to parentFqn=" + groupFqn.toString());
                    }

                    // The complex type ID is written on every call that carries one.
                    cache.put(groupFqn, nodeId, newValues);
                    if (complexTypeRootId != null) {
                        cache.put(groupFqn, "complexRootId", complexTypeRootId);
                    }
                    break;
                } catch (UpgradeException x) {
                    sleepCounter = sleepAfterLockUpgradeException(groupFqn, sleepCounter, x);
                }
            }
        } catch (CacheException x) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Caught exception adding value to cache fqn[" + groupFqn + "] value[" + value + "] nodeId[" + nodeId + "] nodeIndex[" +
                        nodeIndex + "]", x);
            }
            throw x;
        } catch (Exception x) {
            throw new OMSException("Cache update failure", x);
        }
    }

    /**
     * Ensures a group node exists with its values marker, without an instance limit or history.
     */
    private static void addGroupNodeToCache(TreeCache cache, Fqn groupFqn, Long complexTypeRootId) throws CacheException, OrderUpdateFailedException, OMSException {
        addGroupNodeToCache(cache, groupFqn, false, null, false, complexTypeRootId);
    }

    /**
     * Creates the group node when needed by writing the values marker and, when given, the complex
     * type ID, whenever the stored marker is missing or empty. With checkMaxInstances the
     * instances under the parent mnemonic node are counted after the write. With updateHistory the
     * group's own history gets a live entry.
     */
    private static void addGroupNodeToCache(TreeCache cache, Fqn groupFqn,
                                            boolean checkMaxInstances, ViewNode viewNode, boolean updateHistory,
                                            Long complexTypeRootId)
            throws CacheException, OrderUpdateFailedException, OMSException {
        try {
            int sleepCounter = 0;
            while (true) {
                try {
                    Node groupNode = cache._get(groupFqn);
                    boolean haveWriteLock;
                    if (cache.getCurrentTransaction() == null) {
                        haveWriteLock = true; // no transaction, so no lock contention
                    } else {
                        haveWriteLock = groupNode != null
                                && cache.getCurrentTransaction().equals(groupNode.getLock().getWriterOwner());
                    }
                    // Direct write when the node exists and either no transaction is active or
                    // this transaction owns its lock; otherwise through cache.get and cache.put.
                    if (haveWriteLock && groupNode != null) {
                        Map<Long, Object> values = (Map<Long, Object>) groupNode.get("values");
                        if (MapUtils.isEmpty(values)) {
                            groupNode.put("values", EMPTY_GROUP_NODE);
                            if (complexTypeRootId != null) {
                                groupNode.put("complexRootId", complexTypeRootId);
                            }
                        }
                    } else {
                        Map<Long, Object> values = (Map<Long, Object>) cache.get(groupFqn, "values");
                        if (MapUtils.isEmpty(values)) {
                            cache.put(groupFqn, "values", EMPTY_GROUP_NODE);
                            if (complexTypeRootId != null) {
                                cache.put(groupFqn, "complexRootId", complexTypeRootId);
                            }
                        }
                    }
                    if (checkMaxInstances) {
                        // the instance limit is exceeded only if both the count including
                        // children marked for removal and the plain count are above it
                        Node node = cache.get(groupFqn);
                        Node parent = (Node) node.getParent();
                        // Example: a maximum of 2 with three instances, one of them marked for
                        // removal, gives counts 3 and 2, so no error is raised.
                        if (parent.getChildren(true).size() > viewNode.getMaxInstances()) {
                            if (parent.getChildren().size() > viewNode.getMaxInstances()) {
                                throw new OrderUpdateFailedException("Too many instances for node[" + viewNode.getMnemonicPath().toString() + "]. Max instances allowed[" +
                                        viewNode.getMaxInstances() + "]. Current number of instances[" + parent.getChildren().size() + "]");
                            }
                        }
                    }

                    break;
                } catch (UpgradeException x) {
                    sleepCounter = sleepAfterLockUpgradeException(groupFqn, sleepCounter, x);
                }
            }
        } catch (CacheException x) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Caught exception adding value to cache fqn[" + groupFqn + "]", x);
            }
            throw x;
        } catch (OrderUpdateFailedException x) {
            throw x;
        } catch (InterruptedException x) {
            throw new OMSException("Cache update failure", x);
        }

        if (updateHistory) {
            // Live own-history entry: OWN_HISTORY as value, under LATEST_IN_HISTORY context and
            // base hist ID.
            addToHistoryCache(groupFqn, DataPerspective.LATEST_IN_HISTORY, DataPerspective.LATEST_IN_HISTORY, OWN_HISTORY, OWN_HISTORY, OWN_HISTORY, complexTypeRootId);
        }
    }

    /**
     * Linear back-off: while fewer than LOCK_UPGRADE_MAX_RETRY sleeps have happened, increments
     * the counter, sleeps 100 ms times the counter and returns the new counter for the caller's
     * next try; the eleventh failure throws. Example: counter 2 becomes 3 and sleeps 300 ms.
     */
    private static int sleepAfterLockUpgradeException(Fqn fqn, int sleepCounter, UpgradeException x) throws InterruptedException, OrderCacheConcurrencyException {
        if (sleepCounter < LOCK_UPGRADE_MAX_RETRY) {
            sleepCounter++;
            int sleepyTime = LOCK_UPGRADE_RETRY_BASE_SLEEP_TIME_MS * sleepCounter;
            LOG.warn("Could not obtain write lock to cache fqn[" + fqn + "] This thread will sleep for " + sleepyTime + "ms and then try again.");
            Thread.sleep(sleepyTime);
        } else {
            throw new OrderCacheConcurrencyException("Could not obtain write lock to cache fqn[" + fqn + "].", x);
        }
        return sleepCounter;
    }

    /**
     * Fqn for a created node. The parent Fqn comes from fqnMap, else from the parent's stored
     * cache key, else from a search of the cache by parent index along the parent view node's
     * path; when all fail a RuntimeException is thrown. A value returns the parent Fqn itself;
     * other nodes get parent/mnemonic/index, recorded under their own index.
     */
    private static Fqn getFqn(ViewNode viewNode, Map<Long, Fqn> fqnMap, CreateNodeSQLData createNode, Node root) {
        Fqn parentFqn = getParentFqn(fqnMap, createNode.getParentNodeIndex(), (Fqn) createNode.getParentNodeCacheKey());

        if (LOG.isTraceEnabled()) {
            LOG.trace("getFqn: for createNode " + createNode);
        }
        if (parentFqn == null) {
            // Parent Fqn not found in fqnMap, maybe we need to do a cache lookup.
            Node parentNode = findGroupNodeByIndex(root, createNode.getParentNodeIndex(), createNode.getViewNode().getParent().getMnemonicPath().getPath(), 0);
            if (parentNode == null) {
                LOG.error("parentFqn for createNode " + createNode + " was null. Cannot create order data");
                throw new RuntimeException("parentFqn for createNode " + createNode + " was null. Cannot create order data");
            }
            fqnMap.put(createNode.getParentNodeIndex(), parentNode.getFqn());
            parentFqn = parentNode.getFqn();
        }
        if (viewNode.isNodeType(MasterOrderTemplateNode.Type.VALUE)) {
            return parentFqn;
        } else {
            Long nodeIndex = new Long(createNode.getOrderNodeIndex());
            Fqn fqn = appendFqn(parentFqn, viewNode.getMnemonic(), nodeIndex);
            fqnMap.put(nodeIndex, fqn);
            return fqn;
        }
    }

    /**
     * fqnMap wins over the stored key, so a parent created or recreated in this batch is used; the
     * key is recorded under the index when the map had none.
     */
    private static Fqn getParentFqn(Map<Long, Fqn> fqnMap, long parentIndex, Fqn parentFqnKey) {
        Long parentNodeIndex = new Long(parentIndex);
        Fqn parentFqn = fqnMap.get(parentNodeIndex);
        if (parentFqn == null) {
            parentFqn = parentFqnKey;
            fqnMap.put(parentNodeIndex, parentFqn);
        }
        return parentFqn;
    }

    /**
     * Reads one value instance; a missing node ID map, a missing index and a stored null all give
     * null.
     */
    private static Object getValueNodeFromCache(TreeCache cache,
                                                Fqn parentFqn,
                                                Long nodeId,
                                                Long nodeIndex) throws CacheException, OMSException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("**get from cache=" + cache);
            LOG.debug("**get from parentFqn=" + parentFqn + " node id=" + nodeId + " nodeIndex=" + nodeIndex);
        }
        try {
            Map<Long, Object> values = (Map<Long, Object>) cache.get(parentFqn, nodeId);

            if (values == null) {
                return null;
            }

            Object value = values.get(nodeIndex);
            if (value != null || values.containsKey(nodeIndex)) {
                return value;
            } else {
                return null;
            }
        } catch (CacheException x) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Caught exception adding value to cache fqn[" + parentFqn + "]", x);
            }
            throw x;
        } catch (Exception x) {
            throw new OMSException("Cache failure nodeId[" + nodeId + "] nodeIndex[" + nodeIndex + "]", x);
        }
    }

    /**
     * Removes a group instance after checking it has no children. Any attribute other than values,
     * referencedFqn, referencesFqn and complexRootId that holds a non-empty map means value
     * children remain. A child instance under its mnemonic nodes that is not marked for removal
     * also blocks the delete, and if such a child cannot be read back,
     * FoundRemovedJBossNodeInHierarchyException is raised. History records a null own-history
     * entry with the complex type ID. Returns the node read before removal, or null.
     */
    private Object removeGroupNodeFromCache(long orderId, TreeCache cache, Fqn parentFqn, ViewNode viewNode,
                                            boolean updateHistory)
            throws CacheException, OrderUpdateFailedException {
        try {
            Node groupNode = cache.get(parentFqn);
            Long complexTypeId = null;
            if (groupNode != null) {
                complexTypeId = (Long) groupNode.get("complexRootId");
                if (groupNode.numAttributes() > 0) {
                    //First check whether we are attempting to remove a node that has children.  This is not allowed by the OMS and we can throw an exception
                    @SuppressWarnings("rawtypes")
                    Set groupNodeKeySet = groupNode.getDataKeys();
                    Iterator keysIter = groupNodeKeySet.iterator();
                    while (keysIter.hasNext()) {
                        Object key = keysIter.next();
                        if (key.equals("values") || key.equals("referencedFqn") || key.equals("referencesFqn") || key.equals("complexRootId")) {
                            continue;
                        }
                        Map<Long, Object> nodeValues = (Map<Long, Object>) groupNode.get(key);
                        if (MapUtils.isNotEmpty(nodeValues)) {
                            throw new OrderUpdateFailedException(
                                    "Cannot delete node[" + viewNode.getMnemonicPath().toString() + "] as it has one or more child nodes that must be deleted first. These child nodes may not be visible on the current view.");
                        }
                    }
                }
                // Children here are mnemonic nodes; each one's instances are checked, and those
                // marked for removal count as gone.
                Map<Object, Node> children = groupNode.getChildren();
                if (children != null) {
                    // Check if there are any children nodes that are not marked as removed for the current node being removed.
                    for (Object nodeMnemonic : children.keySet()) {
                        Node child = (Node) groupNode.getChild(nodeMnemonic);
                        Map<Object, Node> expectedRemovedChildren = child.getChildren(true);
                        if (MapUtils.isNotEmpty(expectedRemovedChildren)) {
                            boolean hasNonRemovedChild = false;
                            for (Node expectedRemovedChildNode : expectedRemovedChildren.values()) {
                                // Check if any of the expected removed children are not marked as removed yet.
                                if (expectedRemovedChildNode.isMarkedForRemoval()) {
                                    continue;
                                }
                                hasNonRemovedChild = true;
                                Node expectedRemovedChild = cache.get(expectedRemovedChildNode.getFqn());
                                if (expectedRemovedChild == null) {
                                    // if we can't find any of the child nodes than we have a JBoss issue, not ordermanagement.
                                    throw new FoundRemovedJBossNodeInHierarchyException("Cannot delete node[" + viewNode.getMnemonicPath().toString()
                                            + "] due to a Jboss bug, which still reports the node has a child node that must have been removed earlier and does not exist in cache:"
                                            + expectedRemovedChildNode.getFqn().toString());
                                }
                            }
                            if (hasNonRemovedChild) {
                                throw new OrderUpdateFailedException(
                                        "Cannot delete node[" + viewNode.getMnemonicPath().toString() + "] as it has one or more child nodes that must be deleted first. These child nodes may not be visible on the current view.");
                            }
                        }
                    }
                }

                // if we get this far we can safely remove the child nodes from cache
                cache.remove(parentFqn);
            }
            if (updateHistory) {
                addToHistoryCache(parentFqn, DataPerspective.LATEST_IN_HISTORY, DataPerspective.LATEST_IN_HISTORY, OWN_HISTORY, OWN_HISTORY, null, complexTypeId);
            }
            return groupNode;
        } catch (CacheException x) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Caught exception removing value to cache fqn[" + parentFqn + "]", x);
            }
            throw x;
        } catch (OrderUpdateFailedException x) {
            throw x;
        } catch (Exception x) {
            throw new OrderUpdateFailedException("Cache update failure", x);
        }
    }


   /**
    * Removes one value instance by writing a copy of the map without its index; the map is written
    * even when there was none, leaving an empty map. History gets a null entry for the index.
    * Returns the removed value, or null.
    */
   private static Object removeValueNodeFromCache(TreeCache cache, Fqn parentFqn, Long nodeId, Long nodeIndex, boolean updateHistory)
      throws CacheException,
             OrderUpdateFailedException
   {
      try
      {
         Map<Long, Object> oldValues = (Map)cache.get(parentFqn, nodeId);
         Map<Long, Object> newValues = new ListOrderedMap();
         Object            oldValue = null;
         if (oldValues != null)
         {
            newValues.putAll(oldValues);
            oldValue = newValues.remove(nodeIndex);
         }
         cache.put(parentFqn, nodeId, newValues);
         if (updateHistory)
            addToHistoryCache(parentFqn, DataPerspective.LATEST_IN_HISTORY, DataPerspective.LATEST_IN_HISTORY, nodeId, nodeIndex, null, null);
         return oldValue;
      }
      catch (CacheException x)
      {
         if (LOG.isErrorEnabled())
            LOG.error("Caught exception removing value to cache fqn["+parentFqn+"] nodeId["+nodeId+"] nodeIndex["+nodeIndex+"]", x);
         throw x;
      }
      catch (Exception x)
      {
         throw new OrderUpdateFailedException("Cache update failure", x);
      }
   }   
   
   /**
    * Walks the order in the given perspective from its root group.
    */
   @Override
   public void visitOrder(long orderId,
                          ViewNode rootViewNode,
                          OrderVisitor orderVisitor,
                          DataPerspective dataPerspective, OrderCacheManager.AccessType accessType)
      throws OMSException
   {
      Fqn orderFqn = createOrderFqn(orderId);
      visitOrder(orderFqn, rootViewNode, orderVisitor, dataPerspective, accessType);
   }
   
   /**
    * Visits an already fetched order node, finding the root group as index 0 below it. A view node
    * that is not ROOT returns NEXT without visiting anything. Unlike the Fqn form, no solution
    * context is entered here.
    */
   private static OrderVisitor.Action visitOrder(TreeCache cache,
                                                 Node orderNode,
                                                 ViewNode rootViewNode,
                                                 OrderVisitor orderVisitor,
                                                 DataPerspective dataPerspective, OrderCacheManager.AccessType accessType)
      throws OMSException
   {
      if (rootViewNode.isNodeType(MasterOrderTemplateNode.Type.ROOT))
      {
         Node rootNode = findGroupNodeByIndex(orderNode, 0L);
         if (rootNode != null)
            return visitOrder(cache, ((Long)orderNode.getFqn().get(0)).longValue(), orderNode.getFqn(), rootNode, rootViewNode, orderVisitor, dataPerspective, accessType);
         throw new OMSException("Cannot locate root node in cache with fqn["+orderNode.getFqn()+"]");
      }
      
      return OrderVisitor.Action.NEXT;
   }

   
   /**
    * Enters the cartridge's solution context for the walk and exits it in every case. The root
    * group is fetched at /orderId/mnemonic/0 from the perspective's cache, and a missing root
    * throws OMSException. A view node that is not ROOT makes this a no-op.
    */
   private static void visitOrder(Fqn orderFqn, 
                                  ViewNode rootViewNode,
                                  OrderVisitor orderVisitor,
                                  DataPerspective dataPerspective, OrderCacheManager.AccessType accessType)
      throws OMSException
   {
      if (rootViewNode.isNodeType(MasterOrderTemplateNode.Type.ROOT))
      {
         ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(null);
         try
         {
            sctx.setObject(SolutionContext.enterSolutionContext(rootViewNode.getCartridgeID()));
      
            TreeCache cache = getCache(dataPerspective, accessType);
            // Unlike the form above, the root is addressed by the root view node's mnemonic and
            // index 0 instead of being searched.
            Fqn       fqn = appendFqn(orderFqn, rootViewNode.getMnemonic(), ROOT_INDEX);
            Node      rootNode = cache.get(fqn);
            
            if (rootNode == null)
               throw new OMSException("Cannot locate root node in cache with fqn["+fqn.toString()+"]");
               
            visitOrder(cache, ((Long)orderFqn.get(0)).longValue(), orderFqn, rootNode, rootViewNode, orderVisitor, dataPerspective, accessType);
         }
         catch (CacheException x)
         {
            throw new OMSException("Error loading order from cache: "+orderFqn.toString(), x);
         }
         finally
         {
            SolutionContext.exitSolutionContext(sctx.getObject());
         }
      }
   }
   
   /**
    * Starts the recursive walk at the root group with index 0, following references.
    */
   private static OrderVisitor.Action visitOrder(TreeCache cache,
                                                 long orderId,
                                                 Fqn orderFqn, 
                                                 Node rootNode,
                                                 ViewNode rootViewNode,
                                                 OrderVisitor orderVisitor,
                                                 DataPerspective dataPerspective, OrderCacheManager.AccessType accessType)
   {
      CacheVisitorNodeInfo visitorNodeInfo = new CacheVisitorNodeInfo(orderId, rootViewNode, orderFqn, cache, dataPerspective, accessType, rootNode.getFqn(), rootNode);
      visitorNodeInfo.setNodeIndex(JBossOrderCacheManager.ROOT_INDEX);
      return visitGroupNodeInstance(cache, dataPerspective, accessType, rootNode, rootViewNode, orderVisitor, visitorNodeInfo, true);
   }

   /**
    * 
    * @param valueViewNode
    * @param nodeIndex - nodeIndex
    * @param cachedNodeInfo - the cached value of the node; for historical data this is either
    *                         a HistoricalOrderItemInfo or, for reference nodes, a ListOrderedMap
    *                         of historical values
    * @param dataPerspective
    * @param accessType
    * @param visitorNodeInfo
    * @throws CacheException
    */
   private static void fillVisitorValueNodeInfo(ViewNode valueViewNode, Long nodeIndex, Object cachedNodeInfo,
                                DataPerspective dataPerspective, OrderCacheManager.AccessType accessType,
                                CacheVisitorNodeInfo visitorNodeInfo) throws CacheException
   {
      // Also clears the write-lock request so each value starts without one; the visitor may set
      // it during its visit.
      visitorNodeInfo.setViewNode(valueViewNode);
      visitorNodeInfo.setNodeIndex(nodeIndex);
      visitorNodeInfo.setAcquireWriteLock(false);
      // Plain storage passes the cached value through unchanged and has no fallout.
      if (!isHistoricalCacheDataType(dataPerspective, accessType))
      {
         visitorNodeInfo.setFallout(null);
         visitorNodeInfo.setValue(cachedNodeInfo);
      }
      else
      {
         // get historical order item info which can be null if node is not in historical cache
         // it can happen only if reference node where node index for value in history cache is different
         // than visible index provided by reference node
         HistoricalOrderItemInfo histOrderItem = null;

         // not reference node
         if(visitorNodeInfo.getReferencedNodeInfo() == null)
         {
            histOrderItem = (HistoricalOrderItemInfo) cachedNodeInfo;
         }
         else
         {
            ListOrderedMap cacheValuesForNode = (ListOrderedMap) cachedNodeInfo;
            if (cacheValuesForNode.size() > 0)
               histOrderItem = getNodeHistoricalValue(cacheValuesForNode, dataPerspective.getContextID(), dataPerspective.getBaseHistID());
         }

         // getFalloutNode gives null when no history entry was found.
         visitorNodeInfo.setFallout(getFalloutNode(visitorNodeInfo.getOrderFqn(), dataPerspective, accessType, nodeIndex, histOrderItem));
         if (histOrderItem != null)
            visitorNodeInfo.setValue(histOrderItem.getValue());
      }      
   }
   
   /**
    * Visits each instance of one value node in map order, reusing one node info object. When the
    * visitor's filter lists this node ID, instances with status 2 are skipped and the loop stops
    * once as many instances were visited as the filter lists. A visitor exception is logged and
    * the next instance follows; ANCESTOR and HALT_ERROR stop at once and are returned, anything
    * else ends in NEXT.
    */
   private static OrderVisitor.Action visitValueNode(ViewNode valueViewNode,
                                                     ListOrderedMap cacheValuesForNode, 
                                                     OrderVisitor orderVisitor, 
                                                     Fqn orderFqn, 
                                                     DataPerspective dataPerspective,
                                                     OrderCacheManager.AccessType accessType,
                                                     CacheVisitorNodeInfo visitorValueNodeInfo)
      throws CacheException
   {
      boolean acquireWriteLockForParent = false;
      
      // an empty value bag is not visited
      if (MapUtils.isNotEmpty(cacheValuesForNode))
      { 
         Map<Long, Collection<Long>> pivotNodes = orderVisitor.getFilteredNodes();
         int maxFilteredNodes = Integer.MAX_VALUE;
         boolean checkFilter = false;
         if (MapUtils.isNotEmpty(pivotNodes))
         {
            if (pivotNodes.containsKey(valueViewNode.getNodeID()))
            {
               checkFilter = true;
               maxFilteredNodes = pivotNodes.get(valueViewNode.getNodeID()).size();
            }
         }
         int nodeCount = 0;
         // The map iterator of ListOrderedMap gives instances in insertion order.
         OrderedMapIterator iterator = cacheValuesForNode.mapIterator();
         while (iterator.hasNext())
         {
            Long nodeIndex = (Long)iterator.next();
            if (checkFilter &&
                OrderViewAndData.getNodePivotCollectionStatus(pivotNodes, valueViewNode.getNodeID(), nodeIndex) == 2)
               // continue processing rest of nodes, if any
               continue;
            fillVisitorValueNodeInfo(valueViewNode, nodeIndex, iterator.getValue(), dataPerspective, accessType, visitorValueNodeInfo);
            try
            {
               // ANCESTOR and HALT_ERROR end the walk of this group; SKIP and NEXT go on with the
               // next instance.
               OrderVisitor.Action result = orderVisitor.visitValueNode(valueViewNode, visitorValueNodeInfo);
               if (result == OrderVisitor.Action.ANCESTOR || result == OrderVisitor.Action.HALT_ERROR)
                  return result;
            }
            catch (Exception x)
            {
               if (LOG.isWarnEnabled())
                  LOG.warn("Exception caught during visit of values for group node["+valueViewNode.getMnemonic()+"] OrderWalker will ignore this error and continue", x);
            }
            if (!acquireWriteLockForParent)
               acquireWriteLockForParent = visitorValueNodeInfo.getAcquireWriteLock();
            
            if (checkFilter)
            {
               nodeCount++;
               if (nodeCount >= maxFilteredNodes)
               {
                  break;
               }
            }
         }
      }
      return OrderVisitor.Action.NEXT;
   }
   
   /**
    * Finds the mnemonic child for viewNode under the group instance and visits its instances; with
    * no mnemonic node there are no instances and NEXT is returned.
    */
   private static OrderVisitor.Action visitGroupOrReferenceNode(long orderId,
                                                                TreeCache cache, 
                                                                ViewNode viewNode,
                                                                Node cacheParentNode, 
                                                                OrderVisitor orderVisitor,
                                                                Fqn orderFqn, 
                                                                DataPerspective dataPerspective,
                                                                OrderCacheManager.AccessType accessType,
                                                                boolean recursive,
                                                                boolean followReferences)
      throws CacheException, OMSException
   {
      Node mnemonicNode = (Node)cacheParentNode.getChild(viewNode.getMnemonic());
      if (mnemonicNode != null)
         return visitGroupOrReferenceNode2(orderId, cache, viewNode, mnemonicNode, orderVisitor, orderFqn, dataPerspective, accessType, recursive, followReferences);
      return OrderVisitor.Action.NEXT;
   }
   
   /**
    * Resolves the view node of a cache node from its Fqn, searching from the root of viewNode's
    * view.
    */
   private static ViewNode getReferencedViewNode(TreeCache cache,
                                                 ViewNode viewNode, 
                                                 Fqn referencedNodeFqn)
      throws CacheException
   {
      return ViewNodeFinder.findViewNode(cache, referencedNodeFqn, viewNode.getRoot());
   }
   
   /**
    * Visits each indexed instance under a mnemonic node. The visitor's index filters, when given,
    * replace the instance keys and make complex type instances resolve their view node by Fqn;
    * pivot limits work as in visitValueNode. Groups are visited directly, complex types through a
    * matching anchor view node, and followed references through their target, which may be a
    * group, a complex type or a single value. ANCESTOR and HALT_ERROR end the walk.
    */
   private static OrderVisitor.Action visitGroupOrReferenceNode2(long orderId, 
                                                                 TreeCache cache, 
                                                                 ViewNode viewNode,
                                                                 Node refOrGroupNode, 
                                                                 OrderVisitor orderVisitor,
                                                                 Fqn orderFqn, 
                                                                 DataPerspective dataPerspective,
                                                                 OrderCacheManager.AccessType accessType,
                                                                 boolean recursive,
                                                                 boolean followReferences)
      throws CacheException, OMSException
   {
      // getChildren(true) also returns instances marked for removal; they are skipped below.
      Map<Object, Node> indexedGroupChildrenMap = refOrGroupNode.getChildren(true);
      Collection<Long>  visitorIndexFilters = orderVisitor.getCurrentLevelIndexFilters();
      
      if (indexedGroupChildrenMap != null)
      {
         Collection<? extends Object> keys;
         boolean forceResolveComplexType;
         if (visitorIndexFilters != null)
         {
            keys = visitorIndexFilters;
            forceResolveComplexType = true;
         }
         else
         {
            keys = indexedGroupChildrenMap.keySet();
            forceResolveComplexType = false;
         }
         // set up based on current view node and visior
         Map<Long, Collection<Long>> pivotNodes = orderVisitor.getFilteredNodes();
         int maxFilteredNodes = Integer.MAX_VALUE;
         boolean checkFilter = false;
         if (MapUtils.isNotEmpty(pivotNodes))
         {
            if (pivotNodes.containsKey(viewNode.getNodeID()))
            {
               checkFilter = true;
               maxFilteredNodes = pivotNodes.get(viewNode.getNodeID()).size();
            }
         }
         int  nodeCount= 0;
         
         /**
          * sort a copy of the keys if needed, do not sort the internal key set
          */
         if (orderVisitor.visitNodesInIndexOrder())
         {
            // The TreeSet is a sorted copy, so the cache's own key set is not reordered.
            if (keys.size() > 1)
               keys = new TreeSet<Object>(keys);
         }
         
         for (Object key : keys)
         {
            // Keys are node indexes; a filter key with no instance is skipped below.
            Long keyAsLong = (Long)key;
            if (checkFilter &&
                OrderViewAndData.getNodePivotCollectionStatus(pivotNodes, viewNode.getNodeID(), keyAsLong) == 2)
               // continue processing rest of nodes, if any
               continue;
            Node childIndexedNode = indexedGroupChildrenMap.get(key);
            /**
             * Do not process nodes that have been marked for removal
             */
            if (childIndexedNode == null || childIndexedNode.isMarkedForRemoval())
               continue;
            if (viewNode.isNodeType(MasterOrderTemplateNode.Type.GROUP))
            {
               CacheVisitorNodeInfo visitorNodeInfo = new CacheVisitorNodeInfo(orderId, viewNode, orderFqn, cache, dataPerspective, accessType, childIndexedNode.getFqn(), childIndexedNode);
               visitorNodeInfo.setNodeIndex((Long)childIndexedNode.getFqn().getLast());
               OrderVisitor.Action result = visitGroupNodeInstance(cache, dataPerspective, accessType, childIndexedNode, viewNode, orderVisitor, visitorNodeInfo, recursive, followReferences);
               if (result == OrderVisitor.Action.ANCESTOR || result == OrderVisitor.Action.HALT_ERROR)
                  return result;
            }
            else if (viewNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE))
            {
               NamespaceManager namespaceMgr = ComplexTypeNamespaceResolver.getInstance().getNamespaceManager();
               ViewNode anchorNode = null;
               if (viewNode.isRootComplexType())
               {
                  // cache node is root node of complex type
                  Long complexTypeId = (Long)childIndexedNode.get("complexRootId");
                  if (complexTypeId != null)
                  {
                     String complexTypeName = namespaceMgr.getComplexTypeNameById(complexTypeId);
                     String complexTypeNs = namespaceMgr.getComplexTypeNamespaceById(complexTypeId);
                     // the view node is the anchor only if it describes the same complex type
                     if (complexTypeName.equals(viewNode.getComplexTypeName()) &&
                         complexTypeNs.equals(viewNode.getComplexTypeNamespace()))
                        anchorNode = viewNode;
                  }
               }
               else
               {
                  Long complexTypeId = (Long)childIndexedNode.get("complexRootId");
                  if (complexTypeId != null)
                  {
                     String complexTypeName = namespaceMgr.getComplexTypeNameById(complexTypeId);
                     String complexTypeNs = namespaceMgr.getComplexTypeNamespaceById(complexTypeId);
                     // can make static decision based on data in cache node
                     if (viewNode.isComplexTypeContainer())
                     {
                        anchorNode = viewNode.findAnchorNode(complexTypeName, complexTypeNs);
                     }
                     else
                        // complex type contains another complex types, must look at
                        // each complex type fqn
                        if (forceResolveComplexType)
                           anchorNode = ViewNodeFinder.findViewNode(cache, childIndexedNode.getFqn(), viewNode.getRoot());
                  }
               }
               // without an anchor node the cache node is not visited
               if (anchorNode != null)
               {
                  CacheVisitorNodeInfo visitorNodeInfo = new CacheVisitorNodeInfo(orderId, anchorNode, orderFqn, cache, dataPerspective, accessType, childIndexedNode.getFqn(), childIndexedNode);
                  visitorNodeInfo.setNodeIndex((Long)childIndexedNode.getFqn().getLast());
                  OrderVisitor.Action result = visitGroupNodeInstance(cache, dataPerspective, accessType, childIndexedNode, anchorNode, orderVisitor, visitorNodeInfo, recursive, followReferences);
                  if (result == OrderVisitor.Action.ANCESTOR || result == OrderVisitor.Action.HALT_ERROR)
                     return result;
               }
            }
            else if (viewNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE) && followReferences)
            {
               // The reference node's referencedFqn gives the target; its first element is the
               // target's order, which may differ from this order.
               MasterOrderTemplateNode referencedMotNode = viewNode.getOrderTemplateNode().getReferencedMotNode();
               Fqn referencedNodeFqn = (Fqn)childIndexedNode.get("referencedFqn");
               // Two infos are used: one for the reference itself, pointing at the target Fqn, and
               // one for the target attached to it; the reference's index is set on the first and
               // the target's own index on the second.
               CacheVisitorNodeInfo referencedNodeInfo = new CacheVisitorNodeInfo(orderId, viewNode, referencedNodeFqn.getFqnChild(1), cache, dataPerspective, accessType, referencedNodeFqn, null);
               
               // set up a reference to the referenced node also
               CacheVisitorNodeInfo visitorNodeInfo = new CacheVisitorNodeInfo(orderId, viewNode, orderFqn, cache, dataPerspective, accessType, referencedNodeFqn, null);
               visitorNodeInfo.setReferencedNodeInfo(referencedNodeInfo);
               referencedNodeInfo.setNodeIndex((Long)referencedNodeFqn.getLast());
               
               if (referencedMotNode.isNodeType(MasterOrderTemplateNode.Type.GROUP))
               {
                  Node referencedCacheNode = cache.get(referencedNodeFqn);
                  /**
                   * start with the view node that points to something, not what is pointed to
                   */
                  visitorNodeInfo.setNodeIndex((Long)childIndexedNode.getFqn().getLast());
                  ViewNode referencedViewNode = getReferencedViewNode(cache, viewNode, referencedNodeFqn);
                  visitorNodeInfo.setReferencedViewNode(referencedViewNode);
                  // The target group is walked with the reference's view node, while the target's
                  // own view node is attached to the info separately.
                  OrderVisitor.Action result = visitGroupNodeInstance(cache, dataPerspective, accessType, referencedCacheNode, viewNode, orderVisitor, visitorNodeInfo, recursive, followReferences);
                  if (result == OrderVisitor.Action.ANCESTOR || result == OrderVisitor.Action.HALT_ERROR)
                     return result;                     
               }
               else if (referencedMotNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE))
               {
                  Node referencedCacheNode = cache.get(referencedNodeFqn);
                  visitorNodeInfo.setNodeIndex((Long)childIndexedNode.getFqn().getLast());
                  
                  // apply same logic as above to find root node of complext type
                  Long complexTypeId = (Long)referencedCacheNode.get("complexRootId");
                  if (complexTypeId != null)
                  {
                     ViewNode anchorViewNode = null;                        
                     NamespaceManager namespaceMgr = ComplexTypeNamespaceResolver.getInstance().getNamespaceManager();
                     String complexTypeName = namespaceMgr.getComplexTypeNameById(complexTypeId);
                     String complexTypeNs = namespaceMgr.getComplexTypeNamespaceById(complexTypeId);
                     if (viewNode.isRootComplexType())
                     {
                        // the view node is the anchor only if it describes the same complex type
                        if (complexTypeName.equals(viewNode.getComplexTypeName()) &&
                            complexTypeNs.equals(viewNode.getComplexTypeNamespace()))
                           anchorViewNode = viewNode;
                     }
                     else
                     {
                        if (viewNode.isComplexTypeContainer())
                        {
                           anchorViewNode = viewNode.findAnchorNode(complexTypeName, complexTypeNs);
                        }
                        else
                           // complex type contains another complex types, must look at
                           // each complex type fqn
                           if (forceResolveComplexType)
                              anchorViewNode = ViewNodeFinder.findViewNode(cache, childIndexedNode.getFqn(), viewNode.getRoot());
                     }
                     if (anchorViewNode != null)
                     {
                        ViewNode referencedViewNode = getReferencedViewNode(cache, viewNode, referencedNodeFqn);
                        visitorNodeInfo.setReferencedViewNode(referencedViewNode);
                        OrderVisitor.Action result = visitGroupNodeInstance(cache, dataPerspective, accessType, referencedCacheNode, anchorViewNode, orderVisitor, visitorNodeInfo, recursive, followReferences);
                        if (result == OrderVisitor.Action.ANCESTOR || result == OrderVisitor.Action.HALT_ERROR)
                           return result;                     
                     }
                  }
               }
               else if (referencedMotNode.isNodeType(MasterOrderTemplateNode.Type.VALUE))
               {
                  long referencedNodeId = referencedMotNode.getNodeID();
                  // The last element of a value target's Fqn is the value index and the rest is
                  // the group holding it; the value is read from that group's map, which in
                  // historical storage holds the per-context history that fillVisitorValueNodeInfo
                  // resolves for references.
                  Long valueNodeIndex = Long.valueOf(String.valueOf(referencedNodeFqn.getLast()));
                  Fqn parentGroupFqn = referencedNodeFqn.getFqnChild(referencedNodeFqn.size()-1);
                  // get cache node
                  Node referencedCacheNode = cache.get(parentGroupFqn);
                  ListOrderedMap valuesForChild = (ListOrderedMap)referencedCacheNode.get(referencedNodeId);
                  Object value = valuesForChild.get(valueNodeIndex);
                  
                  // The visitor sees the reference's view node and the reference's own index, and
                  // the target value is set on the target info as well.
                  fillVisitorValueNodeInfo(viewNode, (Long)key, value, dataPerspective, accessType, visitorNodeInfo);
                  referencedNodeInfo.setValue(value);
                  try
                  {
                     OrderVisitor.Action result = orderVisitor.visitValueNode(viewNode, visitorNodeInfo);
                     if (result == OrderVisitor.Action.ANCESTOR || result == OrderVisitor.Action.HALT_ERROR)
                        return result;
                  }
                  catch (Exception x)
                  {
                     if (LOG.isWarnEnabled())
                        LOG.warn("Exception caught during visit of values for group node["+viewNode.getMnemonic()+"] OrderWalker will ignore this error and continue", x);
                  }
               }
            }
            if (checkFilter)
            {
               nodeCount++;
               if (nodeCount >= maxFilteredNodes)
               {
                  break;
               }
            }
         }
      }
      return OrderVisitor.Action.NEXT;
   }



   /**
    * Continues a walk from a node found earlier, such as a field path match. The node info must be
    * a CacheVisitorNodeInfo; its node, or the node at its Fqn, is walked recursively with
    * references followed, in the info's cache, perspective and access type.
    */
   public static void visitNode(VisitorNode visitorNodeInfo,
                                ViewNode viewNode, 
                                OrderVisitor orderVisitor)
      throws CacheException
   {
      CacheVisitorNodeInfo cacheVisitorNodeInfo = (CacheVisitorNodeInfo)visitorNodeInfo;
      Node node;
      if (cacheVisitorNodeInfo.getNode() != null)
         node = cacheVisitorNodeInfo.getNode();
      else
         node = cacheVisitorNodeInfo.getCache().get(cacheVisitorNodeInfo.getNodeFqn());
      visitGroupNodeInstance(cacheVisitorNodeInfo.getCache(), 
                             cacheVisitorNodeInfo.getDataPerspective(), 
                             cacheVisitorNodeInfo.getAccessType(),
                             node, 
                             viewNode,
                             orderVisitor, 
                             cacheVisitorNodeInfo, true);
   }
 
   /**
    *  Visits the group node instance, following references.
    */
   private static OrderVisitor.Action visitGroupNodeInstance(TreeCache cache, 
                                                             DataPerspective dataPerspective, OrderCacheManager.AccessType accessType,
                                                             Node groupNodeInstance, 
                                                             ViewNode groupViewNode,
                                                             OrderVisitor orderVisitor, 
                                                             CacheVisitorNodeInfo visitorNodeInfo,
                                                             boolean recursive)
   {
      
      return visitGroupNodeInstance(cache,
                                    dataPerspective,
                                    accessType,
                                    groupNodeInstance,
                                    groupViewNode,
                                    orderVisitor,
                                    visitorNodeInfo,
                                    recursive,
                                    true);
   }




    /**
     * Visits one group instance: fills its info, skipping instances absent or deleted in a
     * historical perspective, calls enterGroupNode, may take a write lock, walks the child view
     * nodes, then calls leaveGroupNode. A result other than NEXT from enterGroupNode returns at
     * once without leaving the group. The visitor's mnemonic filters choose the children: null
     * means all, an empty collection none. Failures not logged further down become
     * RuntimeException.
     */
    private static OrderVisitor.Action visitGroupNodeInstance(TreeCache cache,
                                                          DataPerspective dataPerspective, AccessType accessType, Node groupNodeInstance, ViewNode groupViewNode,
                                                          OrderVisitor orderVisitor, CacheVisitorNodeInfo visitorNodeInfo,
                                                          boolean recursive, boolean followReferences) {

        Fqn groupNodeInstanceFqn = groupNodeInstance.getFqn();
        try {
            if (!fillVisitorGroupNodeInfo(cache, groupNodeInstanceFqn, dataPerspective, accessType, visitorNodeInfo, groupNodeInstance)) {
                return Action.NEXT; //no entry for this node in the historical perspective - skip it
            }

            CacheVisitorNodeInfo referencedNodeInfo = (CacheVisitorNodeInfo) visitorNodeInfo.getReferencedNodeInfo();
            if (referencedNodeInfo != null) {
                // The target's info is filled from the same cache node, which for a followed
                // reference is the target node.
                fillVisitorGroupNodeInfo(cache, groupNodeInstanceFqn, dataPerspective, accessType, referencedNodeInfo, groupNodeInstance);
            }
            Action groupResult = Action.NEXT;
            groupResult = orderVisitor.enterGroupNode(groupViewNode, visitorNodeInfo);
            if (groupResult != OrderVisitor.Action.NEXT) {
                return groupResult;
            }
            if (visitorNodeInfo.getAcquireWriteLock()) {
                acquireGroupNodeWriteLock(cache, groupNodeInstance, groupViewNode);
            }
            if (recursive) {
                // The first Fqn element is the order ID, so this gives the order Fqn of the
                // instance.
                Fqn orderFqn = groupNodeInstanceFqn.getFqnChild(1);

                final Collection<ViewNode> groupViewNodeChildren;
                final Collection<String> filters = orderVisitor.getCurrentLevelMnemonicFilters();
                if (CollectionUtils.isNotEmpty(filters)) {
                    Collection<ViewNode> filteredViewNodeChildren = new ArrayList<ViewNode>();
                    for (String mnemonic : filters) {
                        final NamespaceHelper nameHelper = NamespaceHelper.createNamespaceHelper(mnemonic);
                        final ViewNode child = groupViewNode.findChild(nameHelper.getMnemonic(), nameHelper.getComplexTypeName(), nameHelper.getComplexTypeNamespace());
                        if (child != null) {
                            filteredViewNodeChildren.add(child);
                        }
                    }
                    groupViewNodeChildren = filteredViewNodeChildren;
                } else if (filters == null) {
                    groupViewNodeChildren = groupViewNode.getChildren();
                } else {
                    groupViewNodeChildren = Collections.emptyList();
                }

                if (CollectionUtils.isNotEmpty(groupViewNodeChildren)) {
                    boolean writeLockAcquired = false;
                    Map<Long, Map<Long, HistoricalOrderItemInfo>> valueNodeMap = null;
                    // Historical values are resolved for the perspective once per group and shared
                    // by all value children.
                    if (CacheDataType.HISTORICAL == getCacheDataType(dataPerspective, accessType)) {
                        valueNodeMap = getValueNodeInstances(cache, groupNodeInstance, groupViewNode, dataPerspective, accessType);
                    }
                    for (ViewNode childViewNode : groupViewNodeChildren) {
                        //a fresh node info object for each child
                        CacheVisitorNodeInfo visitorValueNodeInfo = new CacheVisitorNodeInfo(visitorNodeInfo.getOrderID(),
                                groupViewNode, orderFqn, cache, dataPerspective, accessType, groupNodeInstance.getFqn(), groupNodeInstance);

                        if (childViewNode.isNodeType(Type.VALUE)) {
                            ListOrderedMap valuesForChild = getValueNodesInGroupNode(groupNodeInstance, groupViewNode, childViewNode, dataPerspective, accessType, valueNodeMap);
                            if (MapUtils.isNotEmpty(valuesForChild)) {
                                Action result = visitValueNode(childViewNode, valuesForChild, orderVisitor,
                                        orderFqn, dataPerspective, accessType, visitorValueNodeInfo);
                                // A visitor that asked for a write lock during value visits gets
                                // it once per group, unless it ended with HALT_ERROR or SKIP.
                                if (visitorValueNodeInfo.getAcquireWriteLock() & !writeLockAcquired) {
                                    if (result != Action.HALT_ERROR && result != Action.SKIP) {
                                        acquireGroupNodeWriteLock(cache, groupNodeInstance, groupViewNode);
                                        writeLockAcquired = true;
                                    }
                                }
                                if (result == Action.ANCESTOR || result == Action.HALT_ERROR) {
                                    return result;
                                } else {
                                    continue;
                                }
                            }
                        } else if (
                            childViewNode.isNodeType(Type.GROUP)
                            || childViewNode.isNodeType(Type.REFERENCE)
                            || childViewNode.isNodeType(Type.COMPLEX_TYPE)
                        ) {
                            Action result = visitGroupOrReferenceNode(visitorNodeInfo.getOrderID(), cache,
                                    childViewNode, groupNodeInstance, orderVisitor,
                                    orderFqn, dataPerspective, accessType, recursive, followReferences);
                            if (result == Action.ANCESTOR || result == Action.HALT_ERROR) {
                                return result;
                            } else {
                                continue;
                            }
                        }
                    }
                }
            }
            // Reached only after NEXT from enterGroupNode; a failure in leaveGroupNode is logged
            // and the walk goes on.
            if (groupResult != OrderVisitor.Action.HALT_ERROR && groupResult != OrderVisitor.Action.SKIP) {
                try {
                    Action result = orderVisitor.leaveGroupNode(groupViewNode, visitorNodeInfo.getNodeIndex());
                    if (result != Action.NEXT) {
                        return result;
                    }
                } catch (Exception x) {
                    //do not fail - but log and continue
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("Exception caught during visit of values for group node[" + groupViewNode.getMnemonic() + "] OrderWalker will ignore this error and continue", x);
                    }
                }
            }
        } catch (Exception x) {
            // Any other failure in the walk becomes an unchecked exception naming the group's
            // mnemonic.
            throw new RuntimeException("Exception caught during visit of values for group node[" + groupViewNode.getMnemonic() + "] due to " + x.getMessage(), x);
        }
        return Action.NEXT;

    }

    /**
     * The instances of one value node: taken from the resolved historical map when one was built,
     * otherwise straight from the group's attribute under the child's node ID.
     */
    private static ListOrderedMap getValueNodesInGroupNode(Node groupInstanceNode, ViewNode groupViewNode,
                                                           ViewNode childViewNode, DataPerspective dataPerspective, AccessType accessType,
                                                           Map<Long, Map<Long, HistoricalOrderItemInfo>> valueNodeMap) {
        if (valueNodeMap != null) {
            return (ListOrderedMap) valueNodeMap.get(childViewNode.getNodeID());
        }
        return (ListOrderedMap) groupInstanceNode.get(childViewNode.getNodeID());
    }

    /**
     * Writes the group's map under the group's own node ID with no new entry, so the cache takes
     * its write lock on that group instance; the root group is left alone.
     */
    private static void acquireGroupNodeWriteLock(TreeCache cache,
                                                  Node groupNodeInstance, ViewNode groupViewNode) throws CacheException, OMSException {
        if (!groupViewNode.isNodeType(Type.ROOT)) {
            addValueNodeToCache(cache, groupNodeInstance.getFqn(),
                    new Long(groupViewNode.getNodeID()),null, null, false);
        }
    }

    @Override
    protected Element createOrderElement(MetaData metaData, Document parent, XMLDataFormatFactory formatFactory, long orderId)
            throws OMSException {
       return new OrderCacheElement(metaData, parent, formatFactory, orderId, this);

    }


    /**
     * Update order cache based on order header values
     * @param metadata Metadata
     * @param orderId order identifier
     * @param orderState order state of the order that applies to the update
     * @param orderTargetState order state to update to
     */
    @Override
    public void setOrderState(MetaData metadata, long orderId, OrderState.Type orderState, OrderState.Type orderTargetState)
            throws OrderUpdateFailedException, OMSException, SQLException {

        // The header state goes through OrderHeaderFacade; for COMPLETED or ABORTED an empty map
        // is also put at the order Fqn in the closed-order cache, which creates the marker node.
        OrderHeaderFacade.setOrderState(metadata, orderId, orderState, orderTargetState);
        if (orderState.equals(OrderState.Type.COMPLETED) || orderState.equals(OrderState.Type.ABORTED)) {
            Fqn orderFqn = createOrderFqn(orderId);
            TreeCache completedOrderCache = getClosedOrderCache();
            //add node to cache
            try {
                completedOrderCache.put(orderFqn, MapUtils.EMPTY_SORTED_MAP);
            } catch (CacheException e) {
                throw new OMSException(e.getMessage(), e);  
            }
        }
    }

    /**
     * Updates the process status value for an order id
     * @param metadata Metadata
     * @param orderId order identifier
     * @param processStatus process status value to update with
     */
    @Override
    public void setProcessStatus(MetaData metadata, long orderId, String processStatus)
            throws OrderUpdateFailedException, OMSException, SQLException {
        // Process status lives on the order header and is written through the facade only.
        OrderHeaderFacade.setProcessStatus(metadata, orderId, processStatus);
    }

    /**
     * This method allows to update the order cache attribute.
     * If the specified value corresponds to the cached value then no modification is done.
     * @param orderNode Node containing the order attribute to modify
     * @param propertyName the property name to change
     * @param propertyValue the value to change to
     * @throws OrderUpdateFailedException if cache failure
     */
    static void setNodeProperty(Node orderNode, String propertyName, Object propertyValue)
        throws OrderUpdateFailedException {
        // A non-null value equal to the cached one is not written again, while null is always
        // written.
        try {
            Object cachedValue = orderNode.get(propertyName);
            if (propertyValue != null && propertyValue.equals(cachedValue)) {
                return;
            }
            orderNode.put(propertyName, propertyValue);
        } catch (Exception x) {
            throw new OrderUpdateFailedException("Cache failure", x);
        }
    }

    /**
     * Updates the order cache with amendment values.
     * @param orderId order id
     * @param amendmentOrderId amendment order id
     * @param amendmentHistId amendment hist id
     * @param compensationId compensation id
     * @param compensationType compensation type
     * @param amendmentAuthor amendment author
     */
    @Override
    public void updateOrderCacheWithQueuedAmendment(long orderId, long amendmentOrderId, long amendmentHistId, long compensationId, CompensationType.Type compensationType, String amendmentAuthor)
        throws OMSException {
        // Queued amendment fields, like the compensation updates below, are kept on the order
        // header and written through OrderHeaderFacade only.
        OrderHeaderFacade.updateOrderCacheWithQueuedAmendment(orderId, amendmentOrderId, amendmentHistId, compensationId, compensationType, amendmentAuthor);
    }

    /**
     * Clears the compensation stage of the order.
     * @param orderId order id
     */
    @Override
    public void clearCompensationStage(long orderId) throws OMSException {
        OrderHeaderFacade.clearCompensationStage(orderId);

    }

    /**
     * Updates the compensation stage of the order.
     * @param orderId order id
     * @param compStage compensation stage
     */
    @Override
    public void updateCompensationStage(long orderId, CompensationStage.Type compStage)
        throws OMSException {
        OrderHeaderFacade.updateCompensationStage(orderId, compStage);
    }

    @Override
    public void updateCompensationId(long orderId, long compensationId) throws OMSException {
        OrderHeaderFacade.updateCompensationId(orderId, compensationId);
    }

    /**
     * Clears the order cache from any queued amendment values.
     * @param orderId order id
     */
    @Override
    public void clearOrderCacheOfQueuedAmendment(long orderId)
        throws OMSException {
        OrderHeaderFacade.clearOrderCacheOfQueuedAmendment(orderId);
    }


    /**
     * If HISTORICAL then filters those values of the group's value nodes
     * that must take part in this particular order perspective.
     * @param cache Cache
     * @param groupInstanceNode Group instance node
     * @param groupViewNode Group view node of the group instance node
     * @param dataPerspective Data perspective
     * @param accessType Access type
     * @return Map of Map of value nodes, keyed by node ID and then by node index.
     * @throws CacheException Exception
     */
    private static Map<Long, Map<Long, HistoricalOrderItemInfo>> getValueNodeInstances(
            TreeCache cache, Node groupInstanceNode,
            ViewNode groupViewNode, DataPerspective dataPerspective, AccessType accessType)
            throws CacheException {
        if (CacheDataType.HISTORICAL != getCacheDataType(dataPerspective, accessType)) {
            // Plain storage returns the group's whole attribute map, so besides node ID keys it
            // also holds string keys such as values and complexRootId.
            if (groupInstanceNode.numAttributes() > 0) {
                return groupInstanceNode.getData();  //a map of map
            } else {
                return Collections.emptyMap();
            }
        }
        Map<Long, Map<Long, HistoricalOrderItemInfo>> histPerspectiveValues =
                new HashMap<Long, Map<Long, HistoricalOrderItemInfo>>();

        List<ViewNode> childViewNodes = groupViewNode.getChildren();
        for (ViewNode childViewNode : childViewNodes) {
            if (childViewNode.isNodeType(Type.VALUE)) {
                Long nodeID = new Long(childViewNode.getNodeID());
                if (nodeID.longValue() == OWN_HISTORY.longValue()) {
                    continue;  //this is "own history" node - skip it
                }
                // A value child with no history on this instance is left out of the result.
                ListOrderedMap oneNodeHistory = (ListOrderedMap) groupInstanceNode.get(nodeID);
                if (oneNodeHistory == null) {
                    continue;
                }
                Map<Long, HistoricalOrderItemInfo> histPerspectiveNodeValues = new ListOrderedMap();
                OrderedMapIterator it = oneNodeHistory.mapIterator();
                while (it.hasNext()) {
                    Long nodeIndex = (Long) it.next();
                    ListOrderedMap oneNodeInstanceHistory = (ListOrderedMap) it.getValue();
                    HistoricalOrderItemInfo historicalOrderItemInfo = getNodeHistoricalValue(oneNodeInstanceHistory, dataPerspective.getContextID(), dataPerspective.getBaseHistID());

                    // Entries whose chosen value is null, meaning deleted in that context, are
                    // dropped.
                    if (historicalOrderItemInfo != null && historicalOrderItemInfo.getValue() != null) {
                        histPerspectiveNodeValues.put(nodeIndex, historicalOrderItemInfo);
                    }
                }
                histPerspectiveValues.put(nodeID, histPerspectiveNodeValues);
            }
        }
        return histPerspectiveValues;
    }


    /**
     * Chooses the history entry that applies to a perspective. Context keys are walked from the
     * last added backwards to the first not above contextID; within that context the last base
     * hist ID not above the bound is taken, the bound being LATEST_IN_HISTORY for a context keyed
     * LATEST_IN_HISTORY and baseHistID otherwise. A context with no such base hist ID passes the
     * search to earlier contexts. ListOrderedMap keeps insertion order, so this finds the right
     * entry when keys were added in ascending order. Example: contexts 3, 5, 8 with contextID 6
     * try 5, then 3.
     */
    private static HistoricalOrderItemInfo getNodeHistoricalValue(ListOrderedMap nodeInstanceHistory, Long contextID, Long baseHistID) {
        //walk the history backwards from the last key
        for (Long nodeHistoryContextID = (Long) nodeInstanceHistory.lastKey(); nodeHistoryContextID != null; nodeHistoryContextID = (Long) nodeInstanceHistory.previousKey(nodeHistoryContextID)) {
            if (nodeHistoryContextID.compareTo(contextID) <= 0) {
                ListOrderedMap instanceContextHistory = (ListOrderedMap) nodeInstanceHistory.get(nodeHistoryContextID);
                Long contextBaseHistID = getBaseHistIDInContextHistory(instanceContextHistory, DataPerspective.LATEST_IN_HISTORY.compareTo(nodeHistoryContextID) == 0 ? DataPerspective.LATEST_IN_HISTORY : baseHistID);
                if (contextBaseHistID != null) {
                    final Object nodeHistoryValue = instanceContextHistory.get(contextBaseHistID);
                    return (HistoricalOrderItemInfo) nodeHistoryValue;
                }
            }
        }
        return null;
    }

    /**
     * Walks keys from the last added backwards and returns the first not greater than baseHistID,
     * or null. Example: keys 10, 20, 30 with bound 25 give 20.
     */
    private static Long getBaseHistIDInContextHistory(ListOrderedMap instanceContextHistory, Long baseHistID) {
        //walk backwards from the last key to the first one not greater than baseHistID
        Long contextBaseHistID;
        for (contextBaseHistID = (Long) instanceContextHistory.lastKey(); contextBaseHistID != null && contextBaseHistID.compareTo(baseHistID) > 0; contextBaseHistID = (Long) instanceContextHistory.previousKey(contextBaseHistID)) {
            //nothing to do
        }
        return contextBaseHistID;
    }


    /**
     *
     * @param cache Cache
     * @param fqn Node FQN
     * @param dataPerspective Data perspective
     * @param accessType Access type
     * @param visitorNodeInfo Visitor info object to fill
     * @param node Node
     * @return - <code>true</code> if entry found, <code>false</code> if no entry found in a historic cache
     * @throws CacheException Exception
     */
    private static boolean fillVisitorGroupNodeInfo(
            TreeCache cache, Fqn fqn, DataPerspective dataPerspective, AccessType accessType, CacheVisitorNodeInfo visitorNodeInfo, Node node)
            throws CacheException {
        // Resets the info for this node: no write lock requested, and the Fqn and node set.
        visitorNodeInfo.setAcquireWriteLock(false);
        visitorNodeInfo.setNodeFqn(fqn);
        visitorNodeInfo.setNode(node);
        if (isHistoricalCacheDataType(dataPerspective, accessType)) {
            Node groupNode = cache.get(fqn);
            // In historical storage the group's presence is decided by its own history entry: no
            // entry, or a null value, means the instance is skipped. Plain storage always reports
            // the group as present.
            ListOrderedMap ownHistory = (ListOrderedMap) ((ListOrderedMap) groupNode.get(OWN_HISTORY)).get(OWN_HISTORY);
            HistoricalOrderItemInfo histItemInfo = getNodeHistoricalValue(ownHistory, dataPerspective.getContextID(), dataPerspective.getBaseHistID());
            visitorNodeInfo.setFallout(getFalloutNode(visitorNodeInfo.getOrderFqn(), dataPerspective, accessType, visitorNodeInfo.getNodeIndex(), histItemInfo));
            visitorNodeInfo.setValue(null);
            if (histItemInfo == null) {
                return false;
            } else {
                return histItemInfo.getValue() != null;
            }
        }
        return true;
    }


    /**
     * Inner private class for holding order node information
     */
    private final static class NodeInfoHolder implements Comparable<NodeInfoHolder> {
        /**
         * Filled from one result row; viewNode and hasBeenProcessed change while
         * createDataTreeNode works through the rows.
         */
        private long nodeID;
        private Type nodeType;
        private final long nodeIndex;
        private long parentNodeIndex;
        private String dmlAction;
        private Object nodeValue;
        private MasterOrderTemplateNode motNode;
        private ViewNode viewNode;
        private long contextID;
        private long baseHistID;
        private boolean hasBeenProcessed;
        private Long complexTypeRootId;
        /**
         * Precomputed from nodeIndex alone, matching equals, which also compares only the index.
         */
        private final int hashCode;

        public NodeInfoHolder(final long nodeIndex) {
            this.nodeIndex = nodeIndex;
            this.hashCode = new HashCodeBuilder().append(nodeIndex).toHashCode();
        }

        public long getNodeID() {
            return nodeID;
        }

        public void setNodeID(final long nodeID) {
            this.nodeID = nodeID;
        }

        public Type getNodeType() {
            return nodeType;
        }

        public void setNodeType(final Type nodeType) {
            this.nodeType = nodeType;
        }

        public long getNodeIndex() {
            return nodeIndex;
        }

        public long getParentNodeIndex() {
            return parentNodeIndex;
        }

        public void setParentNodeIndex(final long parentNodeIndex) {
            this.parentNodeIndex = parentNodeIndex;
        }

        public String getDmlAction() {
            return dmlAction;
        }

        public void setDmlAction(final String dmlAction) {
            this.dmlAction = dmlAction;
        }

        public Object getNodeValue() {
            return nodeValue;
        }

        public void setNodeValue(final Object nodeValue) {
            this.nodeValue = nodeValue;
        }

        public MasterOrderTemplateNode getMotNode() {
            return motNode;
        }

        public void setMotNode(final MasterOrderTemplateNode motNode) {
            this.motNode = motNode;
        }

        public ViewNode getViewNode() {
            return viewNode;
        }

        public void setViewNode(final ViewNode viewNode) {
            this.viewNode = viewNode;
        }

        public long getContextID() {
            return contextID;
        }

        public void setContextID(final long contextID) {
            this.contextID = contextID;
        }

        public long getBaseHistID() {
            return baseHistID;
        }

        public void setBaseHistID(final long baseHistID) {
            this.baseHistID = baseHistID;
        }

        public boolean isHasBeenProcessed() {
            return hasBeenProcessed;
        }

        public void setHasBeenProcessed(final boolean hasBeenProcessed) {
            this.hasBeenProcessed = hasBeenProcessed;
        }

        public Long getComplexTypeRootId() {
            return complexTypeRootId;
        }

        public void setComplexTypeRootId(Long complexTypeRootId) {
            this.complexTypeRootId = complexTypeRootId;
        }

        /**
         * Orders by index, then context ID, then base hist ID. Two history rows of one index
         * differ here although equals calls them equal, so sorted collections keep both while
         * hash-based ones would hold only one.
         */
        @Override
        public int compareTo(NodeInfoHolder otherNodeInfoHolder) {
            final long otherNodeIndex = otherNodeInfoHolder.nodeIndex;
            final int indexComparison = nodeIndex < otherNodeIndex ? -1 : nodeIndex == otherNodeIndex ? 0 : 1;
            if (indexComparison == 0) {
                final long otherNodeContextID = otherNodeInfoHolder.contextID;
                final int contextComparison = contextID < otherNodeContextID ? -1 : contextID == otherNodeContextID ? 0 : 1;
                if (contextComparison == 0) {
                    final long otherNodeBaseHistID = otherNodeInfoHolder.baseHistID;
                    return baseHistID < otherNodeBaseHistID ? -1 : baseHistID == otherNodeBaseHistID ? 0 : 1;
                } else {
                    return contextComparison;
                }
            } else {
                return indexComparison;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof NodeInfoHolder)) {
                return false;
            }
            return nodeIndex == ((NodeInfoHolder) o).nodeIndex;
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public String toString() {
            return new ReflectionToStringBuilder(this).toString();
        }
    }


    /**
     * Inner private class for holding information about an unresolved reference node
     */
    private final static class UnresolvedReferenceNodeInfoHolder {
        /**
         * Reference node Fqn whose referencedFqn attribute createDataTree reads when building the
         * target instance shared by all waiting references.
         */
        private final Fqn unresolvedReferenceFqn;
        private final MasterOrderTemplateNode unresolvedMOT;
        private final MasterOrderTemplateNode referencedMOT;
        /**
         * Data instance that receives the target once it is built.
         */
        private final ReferenceDataInstance unresolvedDI;

        public UnresolvedReferenceNodeInfoHolder(final Fqn unresolvedRefFqn,
                                                 final MasterOrderTemplateNode unresolvedMOT, final MasterOrderTemplateNode referencedMOT,
                                                 final ReferenceDataInstance unresolvedDI) {
            this.unresolvedReferenceFqn = unresolvedRefFqn;
            this.unresolvedMOT = unresolvedMOT;
            this.referencedMOT = referencedMOT;
            this.unresolvedDI = unresolvedDI;
        }

        public Fqn getUnresolvedReferenceFqn() {
            return unresolvedReferenceFqn;
        }

        public MasterOrderTemplateNode getUnresolvedMOT() {
            return unresolvedMOT;
        }

        public MasterOrderTemplateNode getReferencedMOT() {
            return referencedMOT;
        }

        public ReferenceDataInstance getUnresolvedDI() {
            return unresolvedDI;
        }
    }


    /**
     * Target Fqn of a reference node in the live cache, or null.
     */
    static Fqn getReferenceFqn(Fqn referenceFqn) throws CacheException {
        return (Fqn) getCache().get(referenceFqn, "referencedFqn");
    }

    /**
     * Gets the reference Fqn from the cache if any.
     * @param dataPerspective DataPerspective
     * @param accessType Access type
     * @param referenceFqn referenceFQN
     * @return reference Fqn value
     * @throws CacheException Exception
     */
    public static Fqn getReferenceFqn(DataPerspective dataPerspective, AccessType accessType, Fqn referenceFqn) throws CacheException {
        return (Fqn) getCache(dataPerspective, accessType).get(referenceFqn, "referencedFqn");
    }

    /**
     * Returns the parent index of the node
     * @param cacheKey cacheKey
     * @return parent index
     */
    @Override
    public Long getParentIndex(Object cacheKey) {
        //parentIndex is placed in -3 position
        final Fqn fqn = (Fqn) cacheKey;
        // Example: /100/root/0/Item/5 gives element 2, the root's index 0. The key needs at least
        // three elements.
        return (Long) fqn.get(fqn.size() - 3);
    }

    /**
     * Returns the cacheKey of the parent of the node
     * @param cacheKey cacheKey
     * @return parent cacheKey
     */
    @Override
    public Object getParentCacheKey(Object cacheKey) {
        // Two levels up skips the mnemonic node: /100/root/0/Item/5 gives /100/root/0.
        final Fqn fqn = (Fqn) cacheKey;
        return fqn.getParent().getParent();
    }

}
