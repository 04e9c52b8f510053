/*
 * Routes business requests to handlers and coordinates which cluster member owns each order,
 * delegating most calls to the handler factory from HandlerFactoryProxy. One lazily created
 * instance reads the domain's JMS layout over JMX into an OsmClusterConfig routing table, which a
 * shared read-write lock guards and each metadata refresh rebuilds. Before an order is worked on
 * in a transaction, it gets a shared hold in the eviction guard. In a cluster, the server also
 * takes a cluster-wide lock and asks every remote member to release the order, keeping the highest
 * node-index seed returned. Remote members answer through releaseOrderOwnershipFromLocalServer,
 * which evicts the order locally. Web service messages are copied and resent to the owning
 * member's queue, which needs startup() first because that creates the local member.
 */
package oracle.communications.ordermanagement.cluster;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.Handler;
import com.brivanex.oms.handler.cluster.ClusterMember;
import com.brivanex.oms.handler.cluster.ClusterMemberSlotRange;
import com.brivanex.oms.handler.cluster.ClusteredHandlerFactory;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.j2ee.LifecycleListener;
import com.brivanex.oms.j2ee.TransactionHelper;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.security.HandlerFactory;
import com.brivanex.oms.security.HandlerFactoryProxy;
import com.brivanex.oms.view.rule.helper.JMSHelper;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;

import java.io.ByteArrayOutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.TextMessage;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.cluster.message.MessageRequestHandler;
import oracle.communications.ordermanagement.cluster.message.OsmMessageProducer;
import oracle.communications.ordermanagement.cluster.message.impl.OsmMessageProducerBaseImpl;
import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.cache.jboss.impl.AppServerOrchestrationPlanCacheManager;
import oracle.communications.ordermanagement.util.cache.EvictionGuard;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This singleton class provides access to the business request handlers and to the cluster wide order ownership.
 * The BusinessRequestBalancer must be started by calling startup() and must be shut down by calling shutdown().
 */
public class BusinessRequestBalancer {

	private static final Log LOG = LogFactory.getLog(BusinessRequestBalancer.class);

	/**
	 * Number of seconds to timeout a release request from a remote server
	 */
	private static final String ORDER_RELEASE_TIMEOUT_PARAM = "oracle.communications.ordermanagement.cluster.BusinessRequestBalancer.OrderRelease.Timeout";

	/**
	 * JMX object name of the runtime service MBean; OsmClusterConfig reads the server name, the
	 * server configuration and the domain configuration from it.
	 */
	public static final String WL_RUNTIMESERVICE =
	"com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean";

	public static final String SERVER_STATE_SCANNING_INTERVAL_PARAM_NAME =
	BusinessRequestBalancer.class.getName() + ".ServerState.Scanning.Interval";

	/**
	 * Default value of the server state scanning interval.
	 */
	public static final int SERVER_STATE_SCANNING_INTERVAL_DEFAULT_VALUE = 5000;

	/**
	 * Fixed JNDI name handed out by getJmsConnectionFactoryJNDIName; it does not depend on the
	 * routing table.
	 */
	private static final String OSM_JMS_CONNECTION_FACTORY_JNDI_NAME = "mslv/oms/oms1/internal/jms/ConnectionFactory";

	/**
	 * Chunk size for copying the body of a BytesMessage in routeWebServiceRequest; a longer body
	 * is read in several passes.
	 */
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Lifecycle markers: startupBusinessRequestBalancer moves SHUTDOWN to STARTING to RUNNING, and
	 * shutdownBusinessRequestBalancer moves to STOPPING and back to SHUTDOWN.
	 */
	private enum State {
		SHUTDOWN,
		STARTING,
		RUNNING,
		STOPPING
	};

	/**
	 * Seconds a remote release request waits for the eviction guard when the metadata parameter is
	 * not set.
	 */
	private static final int DEFAULT_ORDER_RELEASE_TIMEOUT_PARAM = 30;

	/**
	 * Routing table built from the domain JMS configuration; it is replaced whole under the write
	 * lock and only read under the read lock.
	 */
	private OsmClusterConfig osmClusterConfig = null;

	/**
	 * Holds the one shared instance; compareAndSet in instance() decides which constructed object
	 * wins when threads race.
	 */
	private static AtomicReference<BusinessRequestBalancer> businessRequestBalancer =
	new AtomicReference<BusinessRequestBalancer>();

	/**
	 * Static, so every lookup and every rebuild use the same lock; readers see either the old
	 * table or the complete new one, never a table being assigned.
	 */
	private static ReadWriteLock messageRoutingTableReadWriteLock = new ReentrantReadWriteLock();

	private State currentState = State.SHUTDOWN;

	/**
	 * Message producer for this server, created by startupBusinessRequestBalancer and cleared by
	 * shutdownBusinessRequestBalancer; routeWebServiceRequest uses it when the order is not routed
	 * through the clustered factory.
	 */
	private LocalClusterMember localClusterMember = null;

	/**
	 * Orders whose ownership has been acquired by the local server.
	 */
	private static Map<Long, Object> LOCALLY_OWNED_ORDERS = CacheFactory
	.getCache("osm-local-simple-expiry-BusinessRequestBalancer-orderOwnershipCache");
	/**
	 * Metadata parameter for how many seconds releaseOrderOwnershipFromRemoteServersIfNotInCache
	 * waits for the cluster-wide ownership lock.
	 */
	private static final String ORDER_OWNERSHIP_LOCK_TIMEOUT_PARAM = 
			"oracle.communications.ordermanagement.cluster.BusinessRequestBalancer.OrderOwnershipLock.Timeout";
	private static final int DEFAULT_ORDER_OWNERSHIP_LOCK_TIMEOUT_PARAM = 30; 
	/**
	 * Read on each lock attempt; the lock call multiplies it by 1000, so the default 30 seconds
	 * becomes a 30000 ms wait.
	 */
	protected static int locallyOwnedLockTimeoutSecs = DEFAULT_ORDER_OWNERSHIP_LOCK_TIMEOUT_PARAM;
	/**
	 * Replicated cache used for its per-key locks; it stays null outside a cluster, so each use in
	 * this class sits behind an isCluster() check.
	 */
	private static NamedCache ORDER_OWNERSHIP_LOCKS = null;
	static {
		
		// isCluster asks the handler factory, so that factory must already be reachable when this
		// class is first loaded.
		if (isCluster()) {
			ORDER_OWNERSHIP_LOCKS = CacheFactory
		.getCache("repl-no-expiry-BusinessRequestBalancer-orderOwnershipLockCache");
		}
		// Hooks metadata refresh so each refresh rebuilds the routing table and reloads the lock
		// timeout; with no registry, neither is refreshed after loading.
		RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
		if (refreshListenerRegistry != null) {

			refreshListenerRegistry.addListener(new RefreshListener() {
				@Override
				public void refresh() {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Clearing message routing table.");
					}

					// Builds a fresh OsmClusterConfig from the current JMX state and swaps it in
					// under the write lock; this also creates the instance if none exists yet.
					BusinessRequestBalancer.instance().registerJMSResource();
					// Until the first refresh this field holds the default timeout, which is used
					// for the lock wait in releaseOrderOwnershipFromRemoteServersIfNotInCache.
					locallyOwnedLockTimeoutSecs = MetaDataManager.getMetaData().getParameterAsInt(ORDER_OWNERSHIP_LOCK_TIMEOUT_PARAM, DEFAULT_ORDER_OWNERSHIP_LOCK_TIMEOUT_PARAM);
                                        if (LOG.isDebugEnabled()) {
                                            LOG.debug("Message routing table is refreshed.");
                                        }
				}
			});

		}
	}

	/**
	 * Lazy creation without a lock: several threads may each build an instance, but only the one
	 * that wins compareAndSet builds its routing table, and every caller gets that winner back
	 * from the final get.
	 */
	public static BusinessRequestBalancer instance() {
		if (businessRequestBalancer.get() == null) {
			BusinessRequestBalancer businessRequestBalanceImpl = new BusinessRequestBalancer();
			if (businessRequestBalancer.compareAndSet(null, businessRequestBalanceImpl)) {
				businessRequestBalanceImpl.registerJMSResource();
			}
		}
		return businessRequestBalancer.get();
	}
        
	/**
	 * Static entry points delegate to the shared instance, creating it and its routing table on
	 * first use.
	 */
	public static void startup() {
            instance().startupBusinessRequestBalancer();
	}

	public static void shutdown() {
            instance().shutdownBusinessRequestBalancer();
	}

	/**
	 * Protected constructor that builds nothing; the routing table is filled by
	 * registerJMSResource, which instance() calls for the winning object.
	 */
	protected BusinessRequestBalancer() {
	}

	/**
	 * The whole JMX walk runs while the write lock is held, so lookups block until it finishes; if
	 * the OsmClusterConfig constructor throws a RuntimeException, the field keeps the previous
	 * table and the lock is still released.
	 */
	protected void registerJMSResource() {
		try {
			messageRoutingTableReadWriteLock.writeLock().lock();

			osmClusterConfig = new OsmClusterConfig();

		} finally {
			messageRoutingTableReadWriteLock.writeLock().unlock();
		}
	}

	/**
	 * Enables the local server and all remote cluster members to receive requests on JMS servers defined in the domain.
	 * 
	 * @throws RemoteException
	 * @throws OMSException
	 */
	public final void enableJMSServers() throws RemoteException, OMSException {

		// The local server is enabled first, then each remote member in turn; an exception from
		// one member stops the loop and leaves later members unchanged.
		LifecycleListener.enableJMSServers(true);
		// The cast holds only in a cluster, where the handler factory is a
		// ClusteredHandlerFactory.
		if (isCluster()) {
			ClusteredHandlerFactory clusteredHandlerFactory =
			(ClusteredHandlerFactory) HandlerFactoryProxy.getHandlerFactory();

			Collection<ClusterMember> remoteClusterMembers = clusteredHandlerFactory.getRemoteClusterMembers();

			for (ClusterMember clusterMember : remoteClusterMembers) {
				LOG.info("Enable  JMS Servers of cluster member[" + clusterMember.getServerName() + "]");
				clusterMember.enableJMSServers();
			}
		}
	}

	/**
	 * Disables the local server and all remote cluster members from receiving requests on JMS servers defined in the domain.
	 * 
	 * @throws RemoteException
	 * @throws OMSException
	 */
	public final void disableJMSServers() throws RemoteException, OMSException {
		// Same order as enableJMSServers: local server first, then each remote member, with the
		// first failing member ending the loop.
		LifecycleListener.enableJMSServers(false);

		if (isCluster()) {
			ClusteredHandlerFactory clusteredHandlerFactory =
			(ClusteredHandlerFactory) HandlerFactoryProxy.getHandlerFactory();

			Collection<ClusterMember> remoteClusterMembers = clusteredHandlerFactory.getRemoteClusterMembers();

			for (ClusterMember clusterMember : remoteClusterMembers) {
				LOG.info("Disable JMS Servers of cluster member[" + clusterMember.getServerName() + "]");
				clusterMember.disableJMSServers();
			}
		}
	}

	public HandlerFactory getHandlerFactory() {
		return HandlerFactoryProxy.getHandlerFactory();
	}

	/**
	 * Alias of isOrderLocal; both ask the current handler factory and keep no state here.
	 */
	public boolean isLocalRequest(long orderId) {
		return isOrderLocal(orderId);
	}

	public boolean isOrderLocal(long orderId) {
		return HandlerFactoryProxy.getHandlerFactory().isOrderLocal(orderId);
	}

	public ClusterMemberSlotRange getClusterMemberSlotRange() {
		return HandlerFactoryProxy.getHandlerFactory().getClusterMemberSlotRange();
	}

	/**
	 * Static and not cached: every call asks the factory that HandlerFactoryProxy returns at that
	 * moment.
	 */
	public static boolean isCluster() {
		return HandlerFactoryProxy.getHandlerFactory().isCluster();
	}

	/**
	 * Delegates to the handler factory and passes orderRequireOwnership through unchanged.
	 */
	public MessageRequestHandler getMessageHandler(long orderId, List<Long> orderRequireOwnership)
	throws OMSException {
		return HandlerFactoryProxy.getHandlerFactory().getMessageRequestHandler(orderId, orderRequireOwnership);
	}

	public Handler getHandler(Request request) throws OMSException {
		return HandlerFactoryProxy.getHandlerFactory().getHandler(request);
	}

	/**
	 * extracts the order id from the request object
	 * 
	 * @param request
	 * @return the order id of the object, or null if the request does not directly involve an order
	 */
	public Long getOrderId(Request request) {
		return HandlerFactoryProxy.getHandlerFactory().getOrderId(request);
	}

	/**
	 * Requests all the other cluster members to release ownership of the given orders.
	 * 
	 */
	protected void releaseOrderOwnershipFromRemoteServers(long[] orderIds) throws RemoteException, OMSException {

		// Does nothing outside a cluster. Members are asked one after another, and the first
		// failure aborts with an OMSException, so no seed value is written for any order if any
		// member fails.
		if (isCluster()) {
			ClusteredHandlerFactory clusteredHandlerFactory =
			(ClusteredHandlerFactory) HandlerFactoryProxy.getHandlerFactory();
			// Per order, the highest node-index seed value reported by any member so far.
			HashMap<Long, Long> orderNodeIdSeedValueMap = new HashMap<Long, Long>();

			Collection<ClusterMember> remoteClusterMembers = clusteredHandlerFactory.getRemoteClusterMembers();

			for (ClusterMember clusterMember : remoteClusterMembers) {

				// Builds the id list used in log and error messages, for example "5, 9" for ids 5
				// and 9; it is rebuilt for every member.
				StringBuilder orderIdsAsString = new StringBuilder();
				for (int counter = 0; counter < orderIds.length; counter++) {
					long orderId = orderIds[counter];
					orderIdsAsString.append(orderId);
					if (counter + 1 != orderIds.length) {
						orderIdsAsString.append(", ");
					}
				}

				LOG.info("Requesting exclusive ownership of order(s) [" + orderIdsAsString.toString() + "] from cluster member["
				+ clusterMember.getServerName() + "]");
				try {
					// The returned array lines up with orderIds by position; a null array, a short
					// array or a null entry means this member reports nothing for those orders.
					Long[] orderNodeIdSeedValues = clusterMember.releaseOrderOwnership(orderIds);

					if (orderNodeIdSeedValues == null) {
						// no seed values returned by this member, skip
						continue;
					}

					// Keeps the maximum across members. Example: for order 7, member A returns
					// {10} and member B returns {14}; after A the map holds 7 -> 10, after B it
					// holds 7 -> 14.
					for (int idx = 0; idx < orderIds.length; idx++) {
						Long key = new Long(orderIds[idx]);
						Long seedValue = orderNodeIdSeedValueMap.get(key);
						if (idx >= orderNodeIdSeedValues.length) {
							// fewer seed values than orders, skip
							continue;
						}
						if (orderNodeIdSeedValues[idx] == null) {
							// no seed value for this order, skip
							continue;
						}
						// update the seed value with the highest one
						if (seedValue == null || orderNodeIdSeedValues[idx] > seedValue) {
							orderNodeIdSeedValueMap.put(key, orderNodeIdSeedValues[idx]);
						}
					}
				} catch (Exception x) {
					String message =
					"Failed to acquire exclusive ownership of order(s)[" + orderIdsAsString + "] from cluster member["
					+ clusterMember.getServerName() + "] due to " + x.getMessage();
					LOG.error(message);
					// Any failure, a RemoteException included, reaches the caller as OMSException
					// carrying the member's server name.
					throw new OMSException(message, x);

				}
			}
			// final step: update the order cache with the highest seed values
			for (Long orderId : orderNodeIdSeedValueMap.keySet()) {
				// Seeds are applied only after every member has answered; orders no member
				// reported a value for are left untouched.
				Long seedValue = orderNodeIdSeedValueMap.get(orderId);
				OrderViewAndData.setNodeIndexGeneratorSeedValue(orderId, seedValue);
			}
		}
	}

	/*
	 * Enables a server that receives the releaseOrderOwnership Request to release the owned order
	 * 
	 */
	public Long[] releaseOrderOwnershipFromLocalServer(long[] orderIds) throws OMSException {
		// Array form used by remote callers: the result has one entry per input id, in the same
		// order, and is an empty array for null or empty input.
		Collection<Long> orderNodeIdGeneratorsSeedValues = new ArrayList<Long>(orderIds == null ? 0 : orderIds.length);

		if (orderIds == null || orderIds.length == 0) {
			return orderNodeIdGeneratorsSeedValues.toArray(new Long[0]);
		}

		for (long orderId : orderIds) {
			// Stops at the first id that fails; orders already released before it stay released.
			orderNodeIdGeneratorsSeedValues.add(releaseOrderOwnershipFromLocalServer(orderId));
		}

		return orderNodeIdGeneratorsSeedValues.toArray(new Long[0]);
	}

	/*
	 * Enables a server that receives the releaseOrderOwnership Request to release the owned order
	 * 
	 */
	public Long releaseOrderOwnershipFromLocalServer(long orderId) throws OMSException {

		// Outside a cluster nothing is evicted or unmarked; only the next node index for the order
		// is reported.
		if (!isCluster()) {
			// when running in no cluster mode, make this API no op, and just
			// returns the next node id value for requested order id.
			return getOrderNodeIdGeneratorValue(orderId);
		}

		// Read from metadata on each call; the default is 30 seconds.
		long orderReleaseTimeout =
		MetaDataManager.getMetaData().getParameterAsInt(ORDER_RELEASE_TIMEOUT_PARAM,
		DEFAULT_ORDER_RELEASE_TIMEOUT_PARAM);
		try {

			LOG.info("Processing request from remote server to release order[" + orderId + "] from local server[" + instance().getServerName()
					+ "]. If the order is present in cache it will be removed.");
			// Only orders this server marked as owned go through the eviction guard; for them the
			// release waits up to the timeout in seconds for the guard on that order.
			if (LOCALLY_OWNED_ORDERS.containsKey(orderId)) {
				// Locking orderId here will not allow add order, refresh order and other api to process order Id.
				// If this method is called then holding the order Lock will prevent order processing
				if (EvictionGuard.instance().tryAcquire(orderId, orderReleaseTimeout, TimeUnit.SECONDS)) {
					try {
						// The ownership mark is dropped before eviction, so the next local use of
						// the order goes through the remote release protocol again.
						LOCALLY_OWNED_ORDERS.remove(orderId);
						return removeOrderFromCache(orderId);
					} finally {
						// Released in finally, so a failed eviction does not leave the order held
						// in the guard.
						EvictionGuard.instance().release(orderId);
					}
				} else {
					// With the default parameter this fires after 30 seconds; the OMSException is
					// logged and rethrown unchanged by the catch below.
					throw new OMSException("Timeout while attempting to release order[" + orderId + "] from local server["
							+ instance().getServerName() + "] after " + orderReleaseTimeout + " seconds.");
				}

			} else {
				// An order not marked as owned can still be cached, so it is evicted anyway and
				// its next node index returned.
				return removeOrderFromCache(orderId);
			}
		} catch (OMSException x) {
			LOG.error(x.getMessage(), x);
			throw x;
		} catch (Exception e) {
			// Any other failure is logged and wrapped in an OMSException naming the order and this
			// server.
			LOG.error(e.getMessage(), e);
			throw new OMSException("Failed to release order[" + orderId + "] from local server [" + instance().getServerName() + "]", e);
		}
	}

	public String getJmsConnectionFactoryJNDIName() {
		return OSM_JMS_CONNECTION_FACTORY_JNDI_NAME;
	}

	/**
	 * Only the read lock is taken; the table is not changed after construction, so lookups can run
	 * in parallel with each other.
	 */
	public String lookupJNDINameFromSiblingQueueName(String destinationConfigName, String memberServerName) {
		try {
			messageRoutingTableReadWriteLock.readLock().lock();

			return osmClusterConfig.lookupJNDINameFromSiblingQueueName(destinationConfigName, memberServerName);
		} finally {
			messageRoutingTableReadWriteLock.readLock().unlock();

		}
	}

	/**
	 * Tries the name as given, then with every "." replaced by "/", so a.b.Queue is also tried as
	 * a/b/Queue; returns null if neither form is a known distributed JNDI name on that server.
	 */
	public String lookupJNDINameFromDistributedJNDIName(String distributedJNDIName, String memberServerName) {
		try {
			messageRoutingTableReadWriteLock.readLock().lock();

			String jndiName =
			osmClusterConfig.lookupJNDINameFromDistributedJNDIName(distributedJNDIName, memberServerName);
			if (jndiName == null) {
				jndiName =
				osmClusterConfig.lookupJNDINameFromDistributedJNDIName(StringUtils.replace(distributedJNDIName, ".",
				"/"), memberServerName);
			}
			return jndiName;
		} finally {
			messageRoutingTableReadWriteLock.readLock().unlock();
		}
	}

	/**
	 * Server and cluster names come from the current routing table, so they change only when a
	 * refresh rebuilds it.
	 */
	public String getServerName() {
		try {
			messageRoutingTableReadWriteLock.readLock().lock();

			return osmClusterConfig.getServerName();
		} finally {
			messageRoutingTableReadWriteLock.readLock().unlock();

		}
	}

	public String getClusterName() {
		try {
			messageRoutingTableReadWriteLock.readLock().lock();

			return osmClusterConfig.getClusterName();
		} finally {
			messageRoutingTableReadWriteLock.readLock().unlock();

		}
	}

	/**
	 * Creates the local cluster member and marks the balancer as running.
	 */
	protected void startupBusinessRequestBalancer() {
		// getServerName reads the routing table, so the table from instance() must exist before
		// the local member is created.
		currentState = State.STARTING;
		LOG.info("Starting BusinessRequestBalancer - Running");

		localClusterMember = new LocalClusterMember(getServerName());

		currentState = State.RUNNING;

		LOG.info("Starting BusinessRequestBalancer - Completed");
	}

	/**
	 * Drops the local cluster member and marks the balancer as shut down.
	 */
	protected void shutdownBusinessRequestBalancer() {
		currentState = State.STOPPING;
		LOG.info("Stopping BusinessRequestBalancer - Running");

		if (localClusterMember != null) {
			// Once the reference is cleared, startup must run again before routeWebServiceRequest
			// can fall back to the local member.
			localClusterMember = null;
		}
		currentState = State.SHUTDOWN;
		LOG.info("Stopping BusinessRequestBalancer - Completed");
	}

	/**
	 * Snapshot of the domain JMS layout that maps a member destination name or a distributed JNDI
	 * name to the concrete member destination hosted on a given server; the constructor fills it
	 * and later calls only read it.
	 */
	final class OsmClusterConfig {
		/**
		 * Suffix found on migratable target names; it is stripped so targets compare equal to
		 * plain server names, for example "ms1 (migratable)" becomes "ms1".
		 */
		private static final String WL_MIGRATABLE_SUFFIX = " (migratable)";

		/**
		 * Distributed destination name to the names of its member destinations, in the order the
		 * JMX attribute lists them.
		 */
		private final Map<String, List<String>> distributedDestinations =
		new HashMap<String, List<String>>();

		/**
		 * Destination name to JNDI name, shared by queues and topics.
		 */
		private final Map<String, String> destinationToJNDIName = new HashMap<String, String>();

		/**
		 * Destination name to the server that hosts its JMS server; the value is null when the
		 * subdeployment has no known JMS server.
		 */
		private final Map<String, String> destinationToMemberServer = new HashMap<String, String>();

		/**
		 * Member destination name to the distributed destination it belongs to.
		 */
		private final Map<String, String> destinationToDistributedDestination = new HashMap<String, String>();

		/**
		 * Distributed destination JNDI name to the distributed destination name.
		 */
		private final Map<String, String> jndiNameToDistributedDestination = new HashMap<String, String>();

		/**
		 * Stays empty when the server has no cluster, which getDeploymentTargetName uses to pick
		 * the server name instead.
		 */
		private String clusterName = "";

		private String serverName = "";

		protected String getServerName() {
			return serverName;
		}

		protected String getClusterName() {
			return clusterName;
		}

		/**
		 * Walks the runtime MBean tree in this order: names from the runtime service, every JMS
		 * server and its targets, then each JMS system resource's subdeployments, queues, topics
		 * and distributed destinations. Any JMX or naming failure becomes a RuntimeException, so a
		 * partly read layout is never installed.
		 */
		private OsmClusterConfig() {
			Context ctx = null;
			try {
				ctx = new InitialContext();

				MBeanServer mbrts = null;

				try {
					// The env-prefixed name is tried first; on any failure the name without it is
					// used, and a failure there propagates as a NamingException.
					mbrts = (MBeanServer) ctx.lookup("java:comp/env/jmx/runtime");
				} catch (Exception e) {
					/*
					 * Fall back to the name without the env prefix
					 */
					mbrts = (MBeanServer) ctx.lookup("java:comp/jmx/runtime");
				}

				ObjectName rs = new ObjectName(WL_RUNTIMESERVICE);

				serverName = (String) mbrts.getAttribute(rs, "ServerName");

				ObjectName serverMBean = (ObjectName) mbrts.getAttribute(rs, "ServerConfiguration");

				ObjectName clusterMBean = (ObjectName) mbrts.getAttribute(serverMBean, "Cluster");

				// With no cluster the Cluster attribute is null and the name stays empty.
				clusterName = (clusterMBean != null) ? (String) mbrts.getAttribute(clusterMBean, "Name") : "";

				ObjectName domainMBean = (ObjectName) mbrts.getAttribute(rs, "DomainConfiguration");

				// JMS server name to the server it targets; when a JMS server has several targets,
				// the last one read wins.
				Map<String, String> jmsServerToMemberServer = new HashMap<String, String>();

				Set<String> jmsServerForThisServer = new HashSet<String>();

				ObjectName[] jmsServers = (ObjectName[]) mbrts.getAttribute(domainMBean, "JMSServers");

				for (ObjectName jmsServer : jmsServers) {
					String jmsServerName = (String) mbrts.getAttribute(jmsServer, "Name");

					// iterate the list of target Servers where the jmsServer is targeted
					ObjectName[] jmsServerTargets =
					(ObjectName[]) mbrts.getAttribute(jmsServer, "Targets");
					for (ObjectName jmsServerTarget : jmsServerTargets) {
						String targetServerName = (String) mbrts.getAttribute(jmsServerTarget, "Name");
						// get rid of WL suffix added on server names

						if (targetServerName.endsWith(WL_MIGRATABLE_SUFFIX)) {
							targetServerName =
							targetServerName
							.substring(0, targetServerName.length() - WL_MIGRATABLE_SUFFIX.length());
						}
						if (targetServerName.equals(serverName)) {
							jmsServerForThisServer.add(jmsServerName);
						}
						// store server targeting
						jmsServerToMemberServer.put(jmsServerName, targetServerName);
					}
				}

				/*
				 * Now we create a map of subdeployments to jmsservers
				 */

				// This is a map of sub deployment names to their JMS Server
				Map<String, String> subDeploymentToJmsServer = new HashMap<String, String>();

				// Subdeployment name to JMS server, keeping only targets that are known JMS
				// servers, so other target kinds are ignored and a later matching target
				// overwrites an earlier one.
				ObjectName[] jmsSystemResources =
				(ObjectName[]) mbrts.getAttribute(domainMBean, "JMSSystemResources");

				for (ObjectName jmsSystemResource : jmsSystemResources) {

					ObjectName[] jmsResourceSubDeployments =
					(ObjectName[]) mbrts.getAttribute(jmsSystemResource, "SubDeployments");

					for (ObjectName jmsResourceSubDeployment : jmsResourceSubDeployments) {
						String subDeploymentName = (String) mbrts.getAttribute(jmsResourceSubDeployment, "Name");

						ObjectName[] jmsResourceSubDeploymenTargets =
						(ObjectName[]) mbrts.getAttribute(jmsResourceSubDeployment, "Targets");

						for (ObjectName jmsResourceSubDeploymenTarget : jmsResourceSubDeploymenTargets) {

							String jmsServerTargetName =
							(String) mbrts.getAttribute(jmsResourceSubDeploymenTarget, "Name");
							if (jmsServerToMemberServer.containsKey(jmsServerTargetName)) {
								subDeploymentToJmsServer.put(subDeploymentName, jmsServerTargetName);
							}
						}
					}
					// Destinations of this resource are read after its subdeployments are mapped;
					// the subdeployment map keeps growing across all resources.
					ObjectName jmsResource = (ObjectName) mbrts.getAttribute(jmsSystemResource, "JMSResource");

					populateQueuesDeployForServer(mbrts, jmsResource, jmsServerToMemberServer, subDeploymentToJmsServer);

					populateTopicsDeployForServer(mbrts, jmsResource, jmsServerToMemberServer, subDeploymentToJmsServer);

					populateDistributedQueuesDestinationMap(mbrts, jmsResource);

					populateDistributedTopicsDestinationMap(mbrts, jmsResource);
				}
			} catch (NamingException e) {
				throw new RuntimeException(e);
			} catch (MalformedObjectNameException e) {
				throw new RuntimeException(e);
			} catch (NullPointerException e) {
				throw new RuntimeException(e);
			} catch (AttributeNotFoundException e) {
				throw new RuntimeException(e);
			} catch (InstanceNotFoundException e) {
				throw new RuntimeException(e);
			} catch (MBeanException e) {
				throw new RuntimeException(e);
			} catch (ReflectionException e) {
				throw new RuntimeException(e);
			} finally {
				if (ctx != null) {
					try {
						ctx.close();
					} catch (NamingException e) {
						LOG.warn(e);
					}
				}
			}
		}

		/**
		 * Two-step lookup from subdeployment to JMS server to hosting server. Example: queue Q in
		 * subdeployment SD, targeted at JMS server JS on ms1, records Q -> ms1 and Q -> Q's JNDI
		 * name.
		 */
		private void populateQueuesDeployForServer(MBeanServer mbrts, ObjectName jmsResource, Map<String, String> jmsServerToMemberServer, Map<String, String> subDeploymentToJmsServer)
		throws AttributeNotFoundException, InstanceNotFoundException, MBeanException, ReflectionException {
			ObjectName[] jmsQueues =
			(ObjectName[]) mbrts.getAttribute(jmsResource, "Queues");

			for (ObjectName jmsQueue : jmsQueues) {
				String queueName = (String) mbrts.getAttribute(jmsQueue, "Name");
				String jndiName = (String) mbrts.getAttribute(jmsQueue, "JNDIName");

				String subDeploymentName = (String) mbrts.getAttribute(jmsQueue, "SubDeploymentName");
				String memberServer = jmsServerToMemberServer.get(subDeploymentToJmsServer.get(subDeploymentName));
				destinationToMemberServer.put(queueName, memberServer);

				destinationToJNDIName.put(queueName, jndiName);

				if (LOG.isDebugEnabled()) {
					LOG.debug("Register Queue=" + queueName + " with JNDI=" + jndiName);
				}

			}
		}

		/**
		 * Same two-step mapping as populateQueuesDeployForServer, written into the same two maps.
		 */
		private void populateTopicsDeployForServer(MBeanServer mbrts, ObjectName jmsResource, Map<String, String> jmsServerToMemberServer, Map<String, String> subDeploymentToJmsServer)
		throws AttributeNotFoundException, InstanceNotFoundException, MBeanException, ReflectionException {
			ObjectName[] jmsTopics =
			(ObjectName[]) mbrts.getAttribute(jmsResource, "Topics");

			for (ObjectName jmsTopic : jmsTopics) {
				String topicName = (String) mbrts.getAttribute(jmsTopic, "Name");
				String jndiName = (String) mbrts.getAttribute(jmsTopic, "JNDIName");

				String subDeploymentName = (String) mbrts.getAttribute(jmsTopic, "SubDeploymentName");
				String memberServer = jmsServerToMemberServer.get(subDeploymentToJmsServer.get(subDeploymentName));
				destinationToMemberServer.put(topicName, memberServer);

				destinationToJNDIName.put(topicName, jndiName);

				if (LOG.isDebugEnabled()) {
					LOG.debug("Register Topic=" + topicName + " with JNDI=" + jndiName);
				}
			}
		}

		/**
		 * Records each distributed queue's member list and indexes the queue by its JNDI name; a
		 * member listed under several distributed queues keeps the last one read.
		 */
		private void populateDistributedQueuesDestinationMap(MBeanServer mbrts, ObjectName jmsResource) throws AttributeNotFoundException, InstanceNotFoundException, MBeanException,
		ReflectionException {
			ObjectName[] jmsDistributedQueues = (ObjectName[]) mbrts.getAttribute(jmsResource, "DistributedQueues");

			for (ObjectName jmsDistributedQueue : jmsDistributedQueues) {
				String distributedQueueName = (String) mbrts.getAttribute(jmsDistributedQueue, "Name");
				String distributedQueueJNDIName = (String) mbrts.getAttribute(jmsDistributedQueue, "JNDIName");

				List<String> members = new ArrayList<String>();

				ObjectName[] jmsDistributedQueueMembers = (ObjectName[]) mbrts.getAttribute(jmsDistributedQueue, "DistributedQueueMembers");

				for (ObjectName jmsDistributedQueueMember : jmsDistributedQueueMembers) {
					String memberQueueName = (String) mbrts.getAttribute(jmsDistributedQueueMember, "Name");

					destinationToDistributedDestination.put(memberQueueName, distributedQueueName);

					members.add(memberQueueName);
				}

				distributedDestinations.put(distributedQueueName, members);

				jndiNameToDistributedDestination.put(distributedQueueJNDIName, distributedQueueName);
			}

		}

		/**
		 * Same as populateDistributedQueuesDestinationMap for distributed topics, writing into the
		 * same maps.
		 */
		private void populateDistributedTopicsDestinationMap(MBeanServer mbrts, ObjectName jmsResource) throws AttributeNotFoundException, InstanceNotFoundException, MBeanException,
		ReflectionException {
			ObjectName[] jmsDistributedTopics = (ObjectName[]) mbrts.getAttribute(jmsResource, "DistributedTopics");

			for (ObjectName jmsDistributedTopic : jmsDistributedTopics) {
				String distributedTopicName = (String) mbrts.getAttribute(jmsDistributedTopic, "Name");
				String distributedTopicJNDIName = (String) mbrts.getAttribute(jmsDistributedTopic, "JNDIName");

				List<String> members = new ArrayList<String>();

				ObjectName[] jmsDistributedTopicMembers = (ObjectName[]) mbrts.getAttribute(jmsDistributedTopic, "DistributedTopicMembers");

				for (ObjectName jmsDistributedTopicMember : jmsDistributedTopicMembers) {
					String memberTopicName = (String) mbrts.getAttribute(jmsDistributedTopicMember, "Name");

					destinationToDistributedDestination.put(memberTopicName, distributedTopicName);

					members.add(memberTopicName);
				}

				distributedDestinations.put(distributedTopicName, members);

				jndiNameToDistributedDestination.put(distributedTopicJNDIName, distributedTopicName);
			}
		}

		/**
		 * Finds the sibling of a member destination on memberServerName. Example: distributed D
		 * has Q1 on ms1 and Q2 on ms2; asking for Q1 on ms2 returns Q2's JNDI name. Returns null
		 * for a null or unknown name, or when no member is on that server.
		 */
		public String lookupJNDINameFromSiblingQueueName(String destinationConfigName, String memberServerName) {
			if (destinationConfigName != null) {
				if (destinationToDistributedDestination.containsKey(destinationConfigName)) {
					String distributedDestination = destinationToDistributedDestination.get(destinationConfigName);

					List<String> memberDestinations = distributedDestinations.get(distributedDestination);

					for (String destinationName : memberDestinations) {
						String destinationMemberServerName = destinationToMemberServer.get(destinationName);
						if (destinationMemberServerName.equals(memberServerName)) {
							return destinationToJNDIName.get(destinationName);
						}
					}
				}
			}
			return null;
		}

		/**
		 * Same search as lookupJNDINameFromSiblingQueueName, but it starts from the distributed
		 * destination's JNDI name instead of a member name.
		 */
		public String lookupJNDINameFromDistributedJNDIName(String distributedJNDIName, String memberServerName) {
			if (distributedJNDIName != null) {
				if (jndiNameToDistributedDestination.containsKey(distributedJNDIName)) {
					String distributedDestination = jndiNameToDistributedDestination.get(distributedJNDIName);

					List<String> memberDestinations = distributedDestinations.get(distributedDestination);

					for (String destinationName : memberDestinations) {
						String destinationMemberServerName = destinationToMemberServer.get(destinationName);
						if (destinationMemberServerName.equals(memberServerName)) {
							return destinationToJNDIName.get(destinationName);
						}
					}
				}
			}
			return null;
		}
	}

	public boolean isOrderInCache(long id) throws OMSException {
		return OrderViewAndData.isOrderInCache(id);
	}

	/**
	 * Adds the order to the current transaction and acquires its ownership from the remote servers if needed.
	 * 
	 * @param orderId
	 * @throws OMSException
	 */
	public void addOrderToTransaction(Long orderId) throws OMSException {
		addOrderToTransaction(orderId, true);
	}
        
        /**
         * Adds the order to the current transaction and marks it as locally owned without asking the remote servers to release it.
         * @param orderId
         * @throws OMSException 
         */
        public void addOrderToTransactionOnlyForCreateOrder(Long orderId) throws OMSException {
            addOrderToTransaction(orderId, false);
        }

	/**
	 * Both public variants end here. Null or non-positive ids are ignored. The shared guard hold
	 * is taken before any ownership work, and every failure is logged and rethrown as
	 * OMSException.
	 */
	private void addOrderToTransaction(Long orderId, boolean attemptReleaseOrderOwnershipFromRemoteServers) throws OMSException {
		try {
			if (orderId == null || orderId <= 0) {
				// nothing to do
				return;
			}
			
			addOrderToTransactionWithoutReleaseFromRemoteServers(orderId);
                        
                        if (attemptReleaseOrderOwnershipFromRemoteServers) {
                            releaseOrderOwnershipFromRemoteServersIfNotInCache(orderId);
                        } else {
                            // Marked without contacting other members, even outside a cluster;
                            // only key presence is ever tested, never the value.
                            LOCALLY_OWNED_ORDERS.put(orderId, ObjectUtils.NULL);
                        }


		} catch (Exception e) {
			LOG.error(e.getLocalizedMessage(), e);
			throw new OMSException(e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * The transaction check runs before the guard is touched; the shared hold on the order is
	 * keyed by the current transaction's id.
	 */
	public void addOrderToTransactionWithoutReleaseFromRemoteServers(Long orderId) throws OMSException {
		try {
			if (orderId == null || orderId <= 0) {
				// nothing to do
				return;
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("Adding order " + orderId + " to txn");
			}

			TransactionHelper.getTransactionHelper().checkIsTransactionActive();

			EvictionGuard.instance().acquireShared(TransactionHelper.getTransactionHelper().getTransactionContext().getId(), orderId);

		} catch (Exception e) {
			LOG.error(e.getLocalizedMessage(), e);
			throw new OMSException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Double-checked: the ownership cache is tested without the lock, then again after taking the
	 * cluster-wide lock, so a thread that waited behind another for the same order finds it marked
	 * and skips the remote calls.
	 */
	public void releaseOrderOwnershipFromRemoteServersIfNotInCache(Long orderId) throws OMSException, RemoteException {
		if (isCluster()) {
			if (!LOCALLY_OWNED_ORDERS.containsKey(orderId)) {

				if (LOG.isDebugEnabled()) {
					LOG.debug("Acquire the ownership lock for the order[" + orderId + "].");
				}
				
				// Waits up to locallyOwnedLockTimeoutSecs seconds; not getting the lock throws
				// before anything is changed.
				if (!ORDER_OWNERSHIP_LOCKS.lock(orderId, locallyOwnedLockTimeoutSecs * 1000)) {
					throw new OMSException("Timeout while attempting to acquire a cluster wide lock for the order[" + orderId
							+ "] after "  + locallyOwnedLockTimeoutSecs + " seconds.");
				}
				try{
					if (LOG.isDebugEnabled()) {
						LOG.debug("The ownership lock for the order[" + orderId + "] is accquired.");
					}

					if (!LOCALLY_OWNED_ORDERS.containsKey(orderId)) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("order:" + orderId + ". releaseOrderOwnershipFromRemoteServers.");
						}
						releaseOrderOwnershipFromRemoteServers(new long[] { orderId });
						// Marked only after every remote member released the order; if the release
						// throws, the order stays unmarked and a later call tries again.
						LOCALLY_OWNED_ORDERS.put(orderId, ObjectUtils.NULL);
						if (LOG.isDebugEnabled()) {
							LOG.debug("order[" + orderId + "] is added to the local ownership cache.");
						}
					}
				}
				finally{
					// A failed unlock is only logged, so it never replaces an exception thrown
					// from the try block.
					if (ORDER_OWNERSHIP_LOCKS.unlock(orderId)) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("The ownership lock for order[" + orderId + "] is released.");
						}
					}
					else {
						LOG.warn("Failed to release the ownership lock for the order[" + orderId + "]."); 
					}
				}
			} else {
				if (LOG.isDebugEnabled()) {
					LOG.debug("order[" + orderId + "] is detected in the local ownership cache.");
				}
			}
		}
	}
	
	/**
	 * Only in a cluster, the only case where the lock cache exists.
	 */
	public void startOrderOwnershipLocksCache() {
	    if (isCluster()) {
            ORDER_OWNERSHIP_LOCKS.getCacheService().start();
	    }
	}
	
	/**
	 * Same cluster-only guard as startOrderOwnershipLocksCache.
	 */
	public void releaseOrderOwnershipLocksCache() {
        if (isCluster()) {
            ORDER_OWNERSHIP_LOCKS.release();
        }
	}

	public Long[] getLocalHighActivityOrders() {
		return HandlerFactoryProxy.getHandlerFactory().getLocalHighActivityOrders();
	}

	/**
	 * Evicts the order from the order, redo and historical caches and the orchestration plan
	 * cache, then reads the next node index; remote callers use that value as the seed.
	 */
	private Long removeOrderFromCache(long orderId)
	throws OMSException, OrchestrationExecutionException {
		OrderViewAndData.removeOrderFromCache(orderId);

		OrderViewAndData.removeOrderFromRedoCache(orderId);
		OrderViewAndData.removeOrderFromHistoricalCache(orderId);
		AppServerOrchestrationPlanCacheManager.getInstance().removeOrderFromCache(orderId, "due to request from reRootResourcemote server to release this order.");

		long latestNodeIndex = getOrderNodeIdGeneratorValue(orderId);
		return latestNodeIndex;
	}

	/**
	 * Boxes the next node index that OrderViewAndData reports for the order.
	 */
	protected Long getOrderNodeIdGeneratorValue(long orderId) {
		return new Long(OrderViewAndData.getNextOrderNodeIndex(orderId));
	}

	public void registerOrderAssignmentChangeListener(HandlerFactory.OrderAssignmentChangeListener listener) {
		HandlerFactoryProxy.getHandlerFactory().registerOrderAssignmentChangeListener(listener);
	}

	/**
	 * Cluster only: finds the owning member from the routing table and asks it for the JNDI name
	 * of the configured destination; failures come back wrapped in OMSException.
	 */
	public String getRemotePhysicalJMSDestination(long orderId, String destinationConfigName) throws OMSException {
		if (!isCluster()) {
			throw new OMSException(
			"Calling BusinessRequestBalancer.routeRequestToRemoteJMSDestination in non clustered OSM.");
		}
		ClusteredHandlerFactory clusterHandlerFactory =
		(ClusteredHandlerFactory) HandlerFactoryProxy.getHandlerFactory();

		ClusterMember clusterMember = clusterHandlerFactory.getOrderOwnerBylookingRoutingTable(orderId);
		try {
			return clusterMember.getDestinationJNDIName(destinationConfigName);
		} catch (Exception e) {
			LOG.error("Unable to find the remote JNDI name ", e);
			throw new OMSException("Unable to find the remote JNDI name", e);
		}
	}
        
	/**
	 * Routes the WebService message to the WebService queue of the server that owns the order. The message correlation id and the JMS reply to
	 * queue are set on the routed message.
	 * 
	 * @param correlationID
	 *          - JMS correlation id
	 * @param responseQueue
	 *          - reply queue where response message should be delivered
	 * @throws JMSException
	 * @throws NamingException
	 */
	public void routeWebServiceRequest(long orderId, Message wsmessage, String correlationID, Queue responseQueue)
	throws JMSException, NamingException {
		OsmMessageProducer osmMessageProducer = null;
		// Negative order ids, or a factory that is not clustered, send the message through the
		// local member, which exists only after startup().
		if ((orderId >= 0) && (HandlerFactoryProxy.getHandlerFactory() instanceof ClusteredHandlerFactory)) {
			ClusteredHandlerFactory clusterHandlerFactory =
			(ClusteredHandlerFactory) HandlerFactoryProxy.getHandlerFactory();

			osmMessageProducer = clusterHandlerFactory.getOrderOwnerBylookingRoutingTable(new Long(orderId));
		} else {
			osmMessageProducer = localClusterMember;
		}

		// this JNDI name is only for non ClusterMode
		String targetQueueJNDIName = "oracle/communications/ordermanagement/WebServiceQueue";

		// In a cluster the distributed web service queue name is mapped to the member queue on the
		// chosen producer's server.
		if (isCluster()) {
			targetQueueJNDIName =
			lookupJNDINameFromDistributedJNDIName("oracle/communications/ordermanagement/WebServiceQueue",
			osmMessageProducer.getServerName());
		}

		try {
			// A new message of the same kind is built through the target queue's helper, and the
			// received message is not sent on as it is.
			JMSHelper jmsHelper = osmMessageProducer.getJMSHelper(targetQueueJNDIName);
			Message realWsMessage = null;

			// Create a message of the same type as the original one
			if (wsmessage instanceof BytesMessage) {
				realWsMessage = jmsHelper.createBytesMessage();
			} else if (wsmessage instanceof TextMessage) {
				realWsMessage = jmsHelper.createTextMessage(null);
			} else {
				String error = null;
				if (wsmessage != null) {
					error = "Message type " + wsmessage.getClass()
					+ " is not one of supported types BytesMessage or TextMessage.";
				} else {
					error = "Input message is null.";
				}
				throw new IllegalArgumentException(error);
			}
			// Set the routing properties
			realWsMessage.setJMSCorrelationID(correlationID);
			realWsMessage.setStringProperty("_wls_mimehdrContent_Type", "text/xml; charset=\"utf-8\"");
			realWsMessage.setStringProperty("URI", "/OrderManagement/wsapi");
			realWsMessage.setJMSReplyTo(responseQueue);
			// clearBody leaves the headers and properties set above and makes the new body
			// writable.
			realWsMessage.clearBody();
			// Copy the body of the original message
			if (wsmessage instanceof BytesMessage) {
				BytesMessage bytesMessage = (BytesMessage) wsmessage;
				// reset rewinds the received body to its start, so it is copied whole even if it
				// was read before.
				bytesMessage.reset();
				byte[] msgReceiveBuffer = new byte[BUFFER_SIZE];
				ByteArrayOutputStream requestStream = new ByteArrayOutputStream();
				int readBytes = 0;
				// readBytes returns -1 at the end of the body; for example a 20000-byte body takes
				// three reads of 8192, 8192 and 3616 bytes.
				while ((readBytes = bytesMessage.readBytes(msgReceiveBuffer)) > 0) {
					requestStream.write(msgReceiveBuffer, 0, readBytes);
				}
				((BytesMessage) realWsMessage).writeBytes(requestStream.toByteArray());
			} else if (wsmessage instanceof TextMessage) {
				TextMessage textMessage = (TextMessage) wsmessage;
				((TextMessage) realWsMessage).setText(textMessage.getText());
			}
			jmsHelper.sendMessageNoResponse(realWsMessage);
		} catch (JMSException e) {
			// Only on JMSException is the producer's helper for that queue released before
			// rethrowing; other exceptions, such as IllegalArgumentException, skip this.
			osmMessageProducer.releaseJMSHelper(targetQueueJNDIName);

			throw e;
		}
	}

	/**
	 * Message producer for this server that carries only its name; the JMS helper handling comes
	 * from OsmMessageProducerBaseImpl.
	 */
	class LocalClusterMember extends OsmMessageProducerBaseImpl {
		private final String serverName;

		public LocalClusterMember(String serverName) {
			this.serverName = serverName;
		}

		public String getServerName() {
			return serverName;
		}
	}

	/**
	 * Goes through the handler factory, while refreshLocalServerMetaData refreshes only
	 * MetaDataManager on this server.
	 */
	public void refreshMetadata() {
		HandlerFactoryProxy.getHandlerFactory().refreshMetadata();
	}

	public void refreshLocalServerMetaData() {
		MetaDataManager.refresh();
	}

	public String getDeploymentTargetName() {
		// In a cluster we deploy to the cluster name, otherwise to the server name.
		return (getClusterName() != null) && (getClusterName().length() > 0) ? getClusterName() : getServerName();
	}
	
	/**
	 * For this server, tries the name as a distributed JNDI name, then as a member destination
	 * name, and falls back to the input unchanged, which is also the result outside a cluster.
	 */
	public String getLocalJMSDestinationJNDI(String jmsDestinationJNDI) {
		String result = null;
		if (isCluster()) {

			result = lookupJNDINameFromDistributedJNDIName(jmsDestinationJNDI, getServerName());
			
			if (result == null) {
				result = lookupJNDINameFromSiblingQueueName(jmsDestinationJNDI, getServerName());
			}

			if (result == null) {
				result = jmsDestinationJNDI;
			}
		} else {
			result = jmsDestinationJNDI;
		}
		return result;

	}
	
	/**
	 * Stops the local poller before each remote member's; an error from one member ends the loop.
	 */
	public final void stopEventPoller() throws RemoteException, OMSException {
		LifecycleListener.stopEventPoller();
		if (isCluster()) {
			ClusteredHandlerFactory clusteredHandlerFactory = (ClusteredHandlerFactory) HandlerFactoryProxy
					.getHandlerFactory();
			Collection<ClusterMember> remoteClusterMembers = clusteredHandlerFactory.getRemoteClusterMembers();

			for (ClusterMember clusterMember : remoteClusterMembers) {
				LOG.info("Stopping Event Poller of cluster member[" + clusterMember.getServerName() + "]");
				clusterMember.stopEventPoller();
			}
		}
	}

	/**
	 * Mirror of stopEventPoller, with the local poller started first and then each remote member
	 * in turn.
	 */
	public final void startEventPoller() throws RemoteException, OMSException {
		LifecycleListener.startEventPoller();
		if (isCluster()) {
			ClusteredHandlerFactory clusteredHandlerFactory = (ClusteredHandlerFactory) HandlerFactoryProxy
					.getHandlerFactory();
			Collection<ClusterMember> remoteClusterMembers = clusteredHandlerFactory.getRemoteClusterMembers();

			for (ClusterMember clusterMember : remoteClusterMembers) {
				LOG.info("Starting Event Poller of cluster member[" + clusterMember.getServerName() + "]");
				clusterMember.startEventPoller();
			}
		}
	}
}
