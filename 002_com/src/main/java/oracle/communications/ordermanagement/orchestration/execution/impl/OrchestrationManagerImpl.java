/*
 * Runs the orchestration plan of one order. It keeps the plan, its order components and its
 * dependencies in a cache provider, loading them from persistence the first time a caller asks for
 * them. Completing a component or resolving a dependency asks the cache which waiters are now
 * free, and each freed waiter goes to processReleasedWaiter. That method marks it started and
 * reports the change to every registered external service provider. Importing a revision plan
 * works in a fixed order: convert it into the base order's node indexes, persist it, resolve
 * dependency conflicts, evict the cache, then tell predecessor orders about changed inter-order
 * dependencies. Static helpers turn the generated plan XML into text or a DOM node under an
 * orchestrationPlan root element.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.brivanex.oms.handler.OrderTransactionNotAllowedException;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.oracle.xmlns.communications.ordermanagement.model.DependsOnOutputType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanOutputType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentOutputType;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;

import oracle.communications.ordermanagement.compensation.CompensationPlanProvider;
import oracle.communications.ordermanagement.compensation.OrchestrationCompensationManager;
import oracle.communications.ordermanagement.compensation.impl.OrchestrationCompensationManagerImpl;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationManagementController;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationManager;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlanContext;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlanGuard;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlanHistory;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentState;
import oracle.communications.ordermanagement.orchestration.execution.OrderItem;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntity;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKeyFactory;
import oracle.communications.ordermanagement.orchestration.execution.compensation.impl.ComplPredDelayedSuccessorDependencyConflictResolver;
import oracle.communications.ordermanagement.orchestration.execution.compensation.impl.CompletedPredecessorDependencyConflictResolver;
import oracle.communications.ordermanagement.orchestration.execution.compensation.impl.DependencyConflictResolver;
import oracle.communications.ordermanagement.orchestration.execution.compensation.impl.OrchestrationDependencyDelayConflictResolver;
import oracle.communications.ordermanagement.orchestration.execution.compensation.impl.StartedManySuccessorDependencyConflictResolver;
import oracle.communications.ordermanagement.orchestration.execution.compensation.impl.StartedSuccessorDependencyConflictResolver;
import oracle.communications.ordermanagement.orchestration.execution.dependency.CompletionDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.CompletionDependencyItemDetail;
import oracle.communications.ordermanagement.orchestration.execution.dependency.DataChangeDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.DependencyResolutionDelay;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependencyState;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrderItemDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.impl.CompletionDependencyItemDetailImpl;
import oracle.communications.ordermanagement.orchestration.execution.provider.FulfillmentStateProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationCacheProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationCommunicationProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationExternalServiceProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationPersistenceProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationRequestProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrderProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.PlanEnrichmentProvider;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationModelFactory;
import oracle.communications.ordermanagement.rule.CatalogModuleUriResolver;
import oracle.communications.ordermanagement.rule.XQueryHelper;
import oracle.communications.ordermanagement.rule.impl.BaseXMLRuleContext;
import oracle.communications.ordermanagement.rule.impl.XQueryExpression;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.output.StringBuilderWriter;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Each instance is bound to one order ID, and nearly every cache and persistence call passes that
 * field. Equality and hash code use only the order ID and the persistence and cache providers, so
 * two managers for the same order with the same providers are equal even if their other providers
 * differ.
 */
public class OrchestrationManagerImpl implements OrchestrationManager,
		OrchestrationManagementController {

	/**
	 * Classpath-relative XQuery that updateExternalFulfillmentState runs against the order
	 * document. The catalog resolver is asked to resolve this path first.
	 */
	private static final String ORDER_COMPONENT_ORDER_ITEM_XQUERY = "oracle/communications/ordermanagement/execution/orderComponentOrderItem.xquery";
	/**
	 * Used in place of the plain path when the catalog resolver hands the path back unchanged, so
	 * the query is then loaded through the "cp:" scheme.
	 */
	private static final String ORDER_COMPONENT_ORDER_ITEM_XQUERY_CP = "cp:"
			+ ORDER_COMPONENT_ORDER_ITEM_XQUERY;

	private static final Log LOG = LogFactory
			.getLog(OrchestrationManagerImpl.class);

	/**
	 * Several methods take a parameter also named orderId that hides this field. Inside them, the
	 * field is reached only through getOrderId().
	 */
	final private long orderId;

	final private OrchestrationPersistenceProvider persistanceProvider;

	final private OrchestrationCacheProvider cacheProvider;

	final private OrchestrationCommunicationProvider commProvider;

	final private OrchestrationRequestProvider requestProvider;

	final private OrderProvider orderProvider;

	final private FulfillmentStateProvider fulfillmentStateProvider;

	/**
	 * Every provider in this list gets onStateChange for each waiter that processReleasedWaiter
	 * starts and each blocker that processResolvedBlocker releases. The constructors add them in
	 * the order cache, persistence, communication, so they are notified in that order.
	 */
	private final List<OrchestrationExternalServiceProvider> externalServiceProviders = new ArrayList<OrchestrationExternalServiceProvider>();

	/**
	 * A single rule context shared by every XQuery evaluation this instance makes.
	 */
	private final BaseXMLRuleContext executionContext = new BaseXMLRuleContext();

	/**
	 * Compensation Manager used for evaluation whether the DependsOn successors
	 * can be released
	 */
	private OrchestrationCompensationManager compensationManager;

	/**
	 * Null when built through the second or third constructor. enrichIfNeeded then marks plans
	 * enriched without running any enrichment.
	 */
	private final PlanEnrichmentProvider planEnrichmentProvider;

	/**
	 * Only the cache, persistence and communication providers that are non-null are registered for
	 * state-change callbacks. This constructor never sets compensationManager, so a compensation
	 * check on a completion dependency fails its Validate.notNull in processResolvedDependency.
	 */
	public OrchestrationManagerImpl(
			long orderId,
			OrchestrationPersistenceProvider persistanceProvider,
			OrchestrationCacheProvider cacheProvider,
			OrchestrationCommunicationProvider commProvider,
			OrchestrationRequestProvider requestProvider,
			PlanEnrichmentProvider planEnrichmentProvider,
			OrderProvider orderProvider,
			FulfillmentStateProvider fulfillmentStateProvider) {
		this.orderId = orderId;
		this.persistanceProvider = persistanceProvider;
		this.cacheProvider = cacheProvider;
		this.commProvider = commProvider;
		this.requestProvider = requestProvider;
		this.planEnrichmentProvider = planEnrichmentProvider;
		this.orderProvider = orderProvider;
		this.fulfillmentStateProvider = fulfillmentStateProvider;
		if (cacheProvider != null) {
			getExternalServiceProviders().add(cacheProvider);
		}
		if (persistanceProvider != null) {
			getExternalServiceProviders().add(persistanceProvider);
		}
		if (commProvider != null) {
			getExternalServiceProviders().add(commProvider);
		}
	}

	/**
	 * Constructor for OrchestrationManagerImpl
	 * 
	 * @param orderId
	 * @param persistanceProvider
	 * @param cacheProvider
	 * @param commProvider
	 */
	public OrchestrationManagerImpl(long orderId,
			OrchestrationPersistenceProvider persistanceProvider,
			OrchestrationCacheProvider cacheProvider,
			OrchestrationCommunicationProvider commProvider,
			CompensationPlanProvider compensationPlanProvider,
			OrchestrationRequestProvider requestProvider,
			FulfillmentStateProvider fulfillmentStateProvider) {
		this.orderId = orderId;
		this.persistanceProvider = persistanceProvider;
		this.cacheProvider = cacheProvider;
		this.commProvider = commProvider;
		// The compensation manager gets this instance while requestProvider,
		// planEnrichmentProvider, orderProvider and fulfillmentStateProvider are still unassigned.
		// Those four fields are set after this call.
		this.compensationManager = OrchestrationCompensationManagerImpl
				.getInstance(orderId, this, compensationPlanProvider,
						persistanceProvider);
		// Unlike the first constructor, this one adds all three providers without a null check.
		// Because orderProvider is set to null here, getOrchestrationPlan sets a null order
		// provider on the plans it returns.
		getExternalServiceProviders().add(cacheProvider);
		getExternalServiceProviders().add(persistanceProvider);
		getExternalServiceProviders().add(commProvider);
		this.requestProvider = requestProvider;
		this.planEnrichmentProvider = null;
		this.orderProvider = null;
		this.fulfillmentStateProvider = fulfillmentStateProvider;
	}

	/**
	 * Constructor for OrchestrationManagerImpl
	 * 
	 * @param orderId
	 * @param persistanceProvider
	 * @param cacheProvider
	 */
	public OrchestrationManagerImpl(long orderId,
			OrchestrationPersistenceProvider persistanceProvider,
			OrchestrationCacheProvider cacheProvider) {
		// Leaves out the communication, request, enrichment, order and fulfillment-state
		// providers. Only the cache and persistence providers receive state-change callbacks, and
		// newOrchestrationPlan's waiting-flag updates are all skipped.
		this(orderId, persistanceProvider, cacheProvider, null,
				(OrchestrationRequestProvider) null,
				(PlanEnrichmentProvider) null, (OrderProvider) null,
				(FulfillmentStateProvider) null);

	}

	private long getOrderId() {
		return orderId;
	}

	/**
	 * Returns the raw cache provider without loading anything. Callers that need the plan present
	 * in the cache must use getCacheManagerInstance instead.
	 */
	private OrchestrationCacheProvider getOrchestrationPlanCacheManager() {
		return getCacheProvider();
	}

	protected OrchestrationPlan loadOrchestrationPlan(long orderId)
			throws OrchestrationExecutionException {
		return getPersistanceProvider().loadOrchestrationPlan(orderId);
	}

	protected OrchestrationPlan loadOrchestrationPlanHistory(long orderId)
			throws OrchestrationExecutionException {
		return getPersistanceProvider().loadOrchestrationPlanHistory(orderId);
	}

	protected OrchestrationPlan loadOrchestrationPlanHistory(long orderId,
			long compensationID) throws OrchestrationExecutionException {
		return getPersistanceProvider().loadOrchestrationPlanHistory(orderId,
				compensationID);
	}

	/**
	 * Hands the component's start straight to the persistence provider together with the plan
	 * context.
	 */
	protected void persistStartOrderComponent(
			OrchestrationPlanContext orchestrationPlanContext,
			OrderComponent component) throws OrchestrationExecutionException {
		getPersistanceProvider().persistStartOrderComponent(
				orchestrationPlanContext, component);
	}

	protected void persistOrchestrationPlan(OrchestrationPlan orchestrationPlan,
			boolean startPlan, String username, Collection orderJeopardyCheckInput,
			Collection orderJeopardyCheckOutput,
			Collection submissionAutomationEvents)
			throws OrchestrationExecutionException {
		// The persisted order state is WAITING only when the plan is being started and the request
		// provider reports the order as waiting. Every other case gives IN_PROGRESS, including the
		// case where there is no request provider.
		OrderState.Type submittingOrderState = null;
		boolean orderInWaiting = false;
		OrchestrationRequestProvider requestProvider = getRequestProvider();
		if (requestProvider != null) {
			orderInWaiting = requestProvider.isOrderInWaiting(orchestrationPlan
					.getPlanContext().getOrderID());
		}
		if (startPlan && orderInWaiting) {
			submittingOrderState = OrderState.Type.WAITING;
		} else {
			submittingOrderState = OrderState.Type.IN_PROGRESS;
		}
		// The generated plan comes from the cache, or from persistence if the cache lacks it, so
		// this call can trigger a load.
		getPersistanceProvider().persistOrchestrationPlan(
				orchestrationPlan,
				getGeneratedOrchestrationPlan(),
				startPlan,
				submittingOrderState,
				username,
				orderJeopardyCheckInput, 
				orderJeopardyCheckOutput,
				submissionAutomationEvents);
	}

	/**
	 * Shorthand for loading without enrichment, using domain 0.
	 */
	public OrchestrationCacheProvider getCacheManagerInstance(long orderId)
			throws OrchestrationExecutionException {
		return getCacheManagerInstance(orderId, false);
	}

	/**
	 * Shorthand that passes domain 0 to the full overload.
	 */
	public OrchestrationCacheProvider getCacheManagerInstance(long orderId,
			boolean enrich) throws OrchestrationExecutionException {
		return getCacheManagerInstance(orderId, enrich, 0);
	}

	public OrchestrationCacheProvider getCacheManagerInstance(long orderId,
			boolean enrich, long domainId) throws OrchestrationExecutionException {
		// Ensures the order's plan is in the cache and returns the cache provider. If the order is
		// not cached, the plan is loaded, enriched when asked, brought up to date on external
		// fulfillment state, cached, and the method returns at once. If it was already cached but
		// not yet enriched, and enrichment is now requested, the cached plan is enriched and
		// merged back. Example: a first call with enrich=false caches an unenriched plan; a later
		// call with enrich=true reaches the second block.
		OrchestrationCacheProvider orchestrationPlanCacheManager = getOrchestrationPlanCacheManager();
		if (!orchestrationPlanCacheManager.isOrderCached(orderId)) {
			orchestrationPlanCacheManager.lockOrderInCache(orderId);
			// Checked again after taking the lock, so a plan cached by another caller between the
			// first check and the lock is not loaded a second time.
			if (!orchestrationPlanCacheManager.isOrderCached(orderId)) {
				OrchestrationPlan orchestrationPlan = loadOrchestrationPlan(orderId);
				try {
					enrichIfNeeded(orchestrationPlanCacheManager,
							orchestrationPlan, enrich);
					updateAllExternalFulfillmentState(
							orchestrationPlanCacheManager, orchestrationPlan,
							domainId);
					cacheOrchestrationPlan(orderId, orchestrationPlan);
					return orchestrationPlanCacheManager;
				} catch (Exception e) {
					String message = "Unable to enrich orchestration plan '"
							+ orchestrationPlan + "' for order ID "
							+ orchestrationPlan.getPlanContext().getOrderID()
							+ " from control data";
					throw new OrchestrationExecutionException(message, e);
				}
			}
		}
		// Only reached when the plan was already in the cache on entry. A plan loaded above
		// returns before this check.
		if (!orchestrationPlanCacheManager.isPlanEnriched(orderId) && enrich) {
			OrchestrationPlan orchestrationPlan = orchestrationPlanCacheManager
					.getOrchestrationPlan(orderId);
			try {
				enrichIfNeeded(orchestrationPlanCacheManager,
						orchestrationPlan, true);
				updateAllExternalFulfillmentState(
						orchestrationPlanCacheManager, orchestrationPlan,
						domainId);
				mergeEnrichedPlanIntoCache(orderId, orchestrationPlan);
			} catch (Exception e) {
				String message = "Unable to enrich orchestration plan '"
						+ orchestrationPlan + "' for order ID "
						+ orchestrationPlan.getPlanContext().getOrderID()
						+ " from control data";
				throw new OrchestrationExecutionException(message, e);
			}
		}
		return orchestrationPlanCacheManager;
	}

	/**
	 * Updates the external fulfillment state of the plan's order items and, for
	 * completed orders, determines the fulfillment state of each root order
	 * item
	 * 
	 * @throws Exception
	 */
	private void updateAllExternalFulfillmentState(
			OrchestrationCacheProvider orchestrationPlanCacheManager,
			OrchestrationPlan orchestrationPlan, long domainId) throws Exception {
		// Does nothing for aborted orders, for order types with no composition rule evaluators, or
		// when the cache has no order data document. For a completed order it also asks each root
		// order item for its fulfillment state against the order data, but the return value is not
		// used here.
		OrderState.Type orderState = orchestrationPlanCacheManager.getOrderState(
				Long.valueOf(orderId), domainId);
		if (orderState != OrderState.Type.ABORTED) {
			EntityReferenceType entityOrderType = orchestrationPlanCacheManager
					.getOrderTypeNSourceEntityReferenceType(orderId);
			if (!CollectionUtils.isEmpty(OrchestrationModelFactory
					.getOrchestrationPlanModel()
					.getOrderCompositionRuleEvaluators(entityOrderType))) {
				Node orderData = orchestrationPlanCacheManager
						.getOrderDataDocument(orderId);
				if (orderData != null) {
					updateAllExternalFulfillmentState(orchestrationPlan,
							orderData);
					if (orderState == OrderState.Type.COMPLETED) {
						for (OrderItem orderItem : orchestrationPlan
								.getRootOrderItems()) {
							orderItem.getFulfillmentState(
									fulfillmentStateProvider, orderData);
						}
					}
				}
			}
		}
	}

	private void enrichIfNeeded(OrchestrationCacheProvider orchestrationPlanCacheManager,
			OrchestrationPlan orchestrationPlan, boolean enrich) throws Exception {
		// markEnriched is called even when no enrichment provider is set or the plan has no
		// orchestration process. The plan therefore counts as enriched whether or not enrich ran.
		if (enrich) {
			if (planEnrichmentProvider != null
					&& orchestrationPlan.hasOrchestrationProcess()) {
				planEnrichmentProvider.enrich(orchestrationPlan);
			}
			orchestrationPlan.markEnriched();
		}
	}

	/**
	 * Declared after LOG and before START_ORCHESTRATION_PLAN_OVERRIDE because static fields
	 * initialise in source order. If this constant moved below the one that reads it, the property
	 * lookup would get a null key.
	 */
	private static final String START_ORCHESTRATION_PLAN_OVERRIDE_PARAM = OrchestrationManagerImpl.class
			.getName() + ".StartOrchestrationPlanOverride";

	/**
	 * Read once when the class loads, so changing the system property later has no effect on plans
	 * started afterwards.
	 */
	private static final boolean START_ORCHESTRATION_PLAN_OVERRIDE = getStartOrchestrationPlanOverride();

	// Sets the order in waiting on submission depending on its start
	// component and on what blocks its order components
	private void checkAndSetOrderInWaitingForSubmission(
			OrchestrationPlan orchestrationPlan)
			throws OrchestrationExecutionException {

		// Runs only after the plan is cached, because it reads components and blockers back from
		// the cache.
		OrderComponent startComponent = orchestrationPlan.getStartComponent();
		OrchestrationRequestProvider requestProvider = getRequestProvider();
		if (startComponent == null
				&& !orchestrationPlan.isOrderSubmittedAsInWaiting()) {
			// With no start component and no waiting submission, every component is scanned. If
			// any component is free of blockers, the order is marked not waiting. If all are
			// blocked and at least one is blocked only by inter-order item dependencies, it is
			// marked waiting. If all are blocked but none only by item dependencies, the flag is
			// left unchanged. Example: A is blocked by an item dependency only and B by a
			// completion dependency, giving blocked=true and count=1, so the order waits.
			boolean blocked = true;
			long blockedByOrderItemDependencyCount = 0;
			OrchestrationCacheProvider orchCacheManager = getCacheManagerInstance(getOrderId());
			for (OrderComponent orderComponent : orchCacheManager
					.getOrderComponents(getOrderId())) {
				if (!orchCacheManager.hasBlockers(getOrderId(),
						orderComponent.getKey())) {
					blocked = false;
					break;
				} else {
					boolean ocBlockedByOrderItemDependency = true;
					// A component adds to the count only when every one of its blockers resolves
					// to an OrderItemDependency. The first blocker of any other type ends the
					// inner scan.
					for (OrderOrchestrationEntityKey dependency : orchCacheManager
							.getBlockers(getOrderId(), orderComponent.getKey())) {
						if (!(orchCacheManager
								.getOrchestrationEntityByKey(
										Long.valueOf(getOrderId()), dependency,
										false) instanceof OrderItemDependency)) {
							ocBlockedByOrderItemDependency = false;
							break;
						}
					}
					if (ocBlockedByOrderItemDependency) {
						blockedByOrderItemDependencyCount++;
					}
				}
			}
			if (!blocked) {
				if (requestProvider != null) {
					requestProvider.setOrderInWaiting(orchestrationPlan
							.getPlanContext().getOrderID(), false);
				}
			} else {
				if (blockedByOrderItemDependencyCount > 0) {
					if (requestProvider != null) {
						requestProvider.setOrderInWaiting(orchestrationPlan
								.getPlanContext().getOrderID(), true);
					}
				}
			}
		} else {
			// A plan with a start component, or one submitted as waiting, is always flagged as
			// waiting at this point.
			if (requestProvider != null) {
				requestProvider.setOrderInWaiting(orchestrationPlan
						.getPlanContext().getOrderID(), true);
			}
		}
	}

	/**
	 * Default is true. Boolean.parseBoolean returns false for any value other than a
	 * case-insensitive "true", so a setting such as "yes" also turns off plan starting. The catch
	 * only covers a failure to read the property, and falls back to true.
	 */
	private static boolean getStartOrchestrationPlanOverride() {
		boolean result = true;
		try {
			result = Boolean.parseBoolean(System.getProperty(
					START_ORCHESTRATION_PLAN_OVERRIDE_PARAM, "true"));
			if (!result) {
				LOG.warn("Starting of orchestration plans is disabled - orchestration plans will be created but will not run.");
			}
		} catch (Exception x) {
			LOG.warn("Unable to get "
					+ START_ORCHESTRATION_PLAN_OVERRIDE_PARAM
					+ " parameter - defaulting to true", x);
			result = true;
		}
		return result;
	}

	public void newOrchestrationPlan(OrchestrationPlan orchestrationPlan,
			boolean startPlan, String username, Collection orderJeopardyCheckInput,
			Collection orderJeopardyCheckOutput,
			Collection submissionAutomationEvents)
			throws OrchestrationExecutionException {

		// Captured before caching. Later code uses this object to decide whether to complete the
		// start component.
		OrderComponent startComponent = orchestrationPlan.getStartComponent();
		// The plan must be cached first, because the waiting check below reads it back through the
		// cache.
		cacheOrchestrationPlan(orchestrationPlan.getPlanContext().getOrderID(),
				orchestrationPlan);
		checkAndSetOrderInWaitingForSubmission(orchestrationPlan);
		// Persisted after the waiting flag is set, because persistOrchestrationPlan reads that
		// flag to choose the WAITING or IN_PROGRESS state.
		persistOrchestrationPlan(orchestrationPlan, startPlan, username,
				orderJeopardyCheckInput,
				orderJeopardyCheckOutput,
				submissionAutomationEvents);
		if (startPlan && START_ORCHESTRATION_PLAN_OVERRIDE) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Starting orchestration plan process "
						+ orchestrationPlan.getPlanContext().getOrderID());
			}
			if (startComponent != null) {
				// Completing the start component frees the components that depend only on it.
				// startOrchestrationProcess then also starts any other component that has no
				// blockers.
				Collection<OrderOrchestrationEntity> releasedWaiters = onOrderComponentCompletion(startComponent
						.getNodeIndex());
				if (LOG.isDebugEnabled()) {
					LOG.debug("Start component released the following waiters.");
					for (OrderOrchestrationEntity entity : releasedWaiters) {
						LOG.debug("Released: " + entity.toString());
					}
				}
			}
			startOrchestrationProcess(orchestrationPlan);
			// Inter-order dependencies are announced to predecessor orders only when the plan
			// actually starts.
			notifyPredecessorOrders(orchestrationPlan);
		} else {
			// When the plan is not started, the waiting flag is cleared, overriding whatever
			// checkAndSetOrderInWaitingForSubmission set above.
			OrchestrationRequestProvider requestProvider = getRequestProvider();
			if (requestProvider != null) {
				requestProvider.setOrderInWaiting(orchestrationPlan
						.getPlanContext().getOrderID(), false);
			}
			if (!START_ORCHESTRATION_PLAN_OVERRIDE) {
				LOG.warn("Orchestration plan for order["
						+ orchestrationPlan.getPlanContext().getOrderID()
						+ "] not started due to -D"
						+ START_ORCHESTRATION_PLAN_OVERRIDE_PARAM + "=false");
			}
		}
	}

	/**
	 * This method iterates through relation dependencies and sends them to the
	 * predecessor order
	 * 
	 * @param orchestrationPlan
	 * @throws OrchestrationExecutionException
	 */
	public void notifyPredecessorOrders(OrchestrationPlan orchestrationPlan)
			throws OrchestrationExecutionException {
		// Groups the dependency keys by predecessor order ID so each predecessor gets one message.
		// Example: d1 and d2 on order 7 and d3 on order 9 give two sends, 7 with {d1, d2} and 9
		// with {d3}. The sends follow HashMap key order.
		Map<Long, Set<OrderOrchestrationEntityKey>> dependenciesByPredecessor = new HashMap<Long, Set<OrderOrchestrationEntityKey>>();
		for (OrderItemDependency orderItemDependency : orchestrationPlan
				.getOrderItemDependencies()) {
			if (LOG.isDebugEnabled()) {
				StringBuilder builder = new StringBuilder();
				builder.append("Sending the new inter-order dependency[");
				builder.append(orderItemDependency.getKey());
				builder.append("] to the predecessor order [");
				builder.append(orderItemDependency.getPredecessorOrderId());
				builder.append("] from order[");
				builder.append(orderId);
				builder.append("]");
				LOG.debug(builder.toString());
			}
			Set<OrderOrchestrationEntityKey> dependencies = dependenciesByPredecessor
					.get(new Long(orderItemDependency.getPredecessorOrderId()));
			if (dependencies == null) {
				dependencies = new HashSet<OrderOrchestrationEntityKey>();
				dependenciesByPredecessor.put(new Long(orderItemDependency
						.getPredecessorOrderId()), dependencies);
			}
			dependencies.add(orderItemDependency.getKey());
		}
		for (Long predecessorOrderId : dependenciesByPredecessor.keySet()) {
			Set<OrderOrchestrationEntityKey> dependencies = dependenciesByPredecessor
					.get(predecessorOrderId);
			getCommunicationProvider().sendNewInterOrderDependencies(
					predecessorOrderId, orderId, dependencies);
		}
	}

	/**
	 * Converts existing orchestration plan based on revision plan into a new
	 * version of orchestration plan
	 * 
	 * @param revisionOrchestrationPlan
	 *            Plan that is based on revision customer order
	 * @param orderItemAndComponentIndexMap
	 *            Maps keys in revision plan to keys (Node indexes) in existing
	 *            plan
	 * @throws OrchestrationExecutionException
	 */
	@Override
	public OrchestrationPlan importOrchestrationPlan(
			OrchestrationPlan revisionOrchestrationPlan,
			Map<Long, Long> orderItemAndComponentIndexMap)
			throws OrchestrationExecutionException {
		// Loads the persisted plan history without a compensation ID and imports against it. No
		// start-component handling follows, unlike the compensation overload.
		OrchestrationPlan existingOrchestrationPlan = loadOrchestrationPlanHistory(orderId);
		return importOrchestrationPlan(revisionOrchestrationPlan,
				existingOrchestrationPlan, orderItemAndComponentIndexMap);
	}

	/**
	 * Converts existing orchestration plan based on revision plan into a new
	 * version of orchestration plan
	 * 
	 * @param revisionOrchestrationPlan
	 *            Plan that is based on revision customer order
	 * @param orderItemAndComponentIndexMap
	 *            Maps keys in revision plan to keys (Node indexes) in existing
	 *            plan
	 * @throws OrchestrationExecutionException
	 */
	@Override
	public OrchestrationPlan importOrchestrationPlan(
			OrchestrationPlan revisionOrchestrationPlan,
			Map<Long, Long> orderItemAndComponentIndexMap, long compensationID)
			throws OrchestrationExecutionException {
		// Imports against the plan history recorded for the given compensation. If the imported
		// start component is still CREATED, it is completed.
		OrchestrationPlan existingOrchestrationPlan = loadOrchestrationPlanHistory(
				orderId, compensationID);
		OrchestrationPlan newOrchestrationPlan = importOrchestrationPlan(
				revisionOrchestrationPlan, existingOrchestrationPlan,
				orderItemAndComponentIndexMap);
		OrderComponent startComponent = newOrchestrationPlan.getStartComponent();
		if (startComponent != null
				&& startComponent.getState().equals(
						OrderComponentState.CREATED)) {
			// The import has already evicted the order from the cache, so getCacheManagerInstance
			// inside this call reloads the persisted plan before the completion is applied.
			Collection<OrderOrchestrationEntity> releasedWaiters = onOrderComponentCompletion(startComponent
					.getNodeIndex());

			if (LOG.isDebugEnabled()) {
				LOG.debug("Start component released the following waiters.");
				for (OrderOrchestrationEntity entity : releasedWaiters) {
					LOG.debug("Released: " + entity.toString());
				}
			}
			// -2 is the node index of the start component
			startComponent = getCacheManagerInstance(getOrderId())
					.getOrderComponent(getOrderId(), -2L);
			persistComponentStateChange(startComponent);
		}
		return newOrchestrationPlan;
	}

	/**
	 * Converts existing orchestration plan based on revision plan into a new
	 * version of orchestration plan
	 * 
	 * @param revisionOrchestrationPlan
	 *            Plan that is based on revision customer order
	 * @param orderItemAndComponentIndexMap
	 *            Maps keys in revision plan to keys (Node indexes) in existing
	 *            plan
	 * @throws OrchestrationExecutionException
	 */
	protected OrchestrationPlan importOrchestrationPlan(
			OrchestrationPlan revisionOrchestrationPlan,
			OrchestrationPlan existingOrchestrationPlan,
			Map<Long, Long> orderItemAndComponentIndexMap)
			throws OrchestrationExecutionException {

		// The steps run in this order. The plan is converted in memory. The generated XML plan is
		// rewritten and placed in the cache. Both are persisted. Conflicts are resolved against
		// the existing plan. The order is evicted so the next access reloads from persistence.
		// Finally, predecessor orders are notified. Conflict resolution runs after persisting, so
		// resolvers act on dependencies that are already stored.
		OrchestrationPlan newOrchestrationPlan = convertOrchestrationPlan(
				existingOrchestrationPlan, revisionOrchestrationPlan,
				orderItemAndComponentIndexMap);
		// Taken without loading. It is used only for the eviction below.
		OrchestrationCacheProvider orchestrationPlanCacheManager = getOrchestrationPlanCacheManager();

		convertGeneratedOrchestrationPlan(revisionOrchestrationPlan
				.getPlanContext().getOrderID(), orderItemAndComponentIndexMap);

		getPersistanceProvider().persistOrchestrationPlan(newOrchestrationPlan,
				getGeneratedOrchestrationPlan(), true);
		Collection<OrchestrationDependency> conflictResolvedDependencies = resolveConflictingDependencies(
				newOrchestrationPlan, existingOrchestrationPlan,
				orderItemAndComponentIndexMap);
		// Eviction forces the next getCacheManagerInstance call to reload the imported plan from
		// persistence instead of serving the pre-import copy.
		orchestrationPlanCacheManager.removeOrderFromCache(orderId, "");
		notifyChangesToPredecessorOrders(newOrchestrationPlan,
				existingOrchestrationPlan, conflictResolvedDependencies);
		return newOrchestrationPlan;
	}

	/**
	 * Resolve all conflicts in the dependencies. Before resolving conflicts,
	 * the existing dependencies might be delayed, in which case, the new
	 * dependencies have to be delayed on import
	 * 
	 * @param newOrchestrationPlan
	 * @param existingOrchestrationPlan
	 */
	private Collection<OrchestrationDependency> resolveConflictingDependencies(
			OrchestrationPlan newOrchestrationPlan,
			OrchestrationPlan existingOrchestrationPlan,
			Map<Long, Long> orderItemAndComponentIndexMap)
			throws OrchestrationExecutionException {

		// Each dependency in the new plan is offered to the resolvers in list order. The first
		// resolver whose checkResolveDependency returns true claims it, and the later ones are not
		// asked. Completion and data-change dependencies share the four completion resolvers,
		// while order item dependencies use only the one item resolver. The collected set feeds
		// both the start-component step and the predecessor notifications.
		Collection<OrchestrationDependency> resolvedDependencies = new HashSet<OrchestrationDependency>();
		List<DependencyConflictResolver> dependencyConflictResolvers = getDependencyConflictResolvers(existingOrchestrationPlan);
		for (CompletionDependency completionDependency : newOrchestrationPlan
				.getCompletionDependencies()) {
			for (DependencyConflictResolver dependencyConflictResolver : dependencyConflictResolvers) {
				if (dependencyConflictResolver
						.checkResolveDependency(completionDependency)) {
					resolvedDependencies.add(completionDependency);
					break;
				}
			}
		}
		List<DependencyConflictResolver> itemDependencyConflictResolvers = getOrderItemDependencyConflictResolvers(existingOrchestrationPlan);
		for (OrderItemDependency itemDependency : newOrchestrationPlan
				.getOrderItemDependencies()) {
			for (DependencyConflictResolver dependencyConflictResolver : itemDependencyConflictResolvers) {
				if (dependencyConflictResolver
						.checkResolveDependency(itemDependency)) {
					resolvedDependencies.add(itemDependency);
					break;
				}
			}
		}
		for (DataChangeDependency dataChangeDependency : newOrchestrationPlan
				.getDataChangeDependencies()) {
			for (DependencyConflictResolver dependencyConflictResolver : dependencyConflictResolvers) {
				if (dependencyConflictResolver
						.checkResolveDependency(dataChangeDependency)) {
					resolvedDependencies.add(dataChangeDependency);
					break;
				}
			}
		}
		// Runs after every dependency has been tried, because amend-do detection looks only at the
		// dependencies that were resolved.
		determineNewStartComponents(newOrchestrationPlan,
				existingOrchestrationPlan, resolvedDependencies,
				orderItemAndComponentIndexMap);
		return resolvedDependencies;
	}

	private void determineNewStartComponents(
			OrchestrationPlan newOrchestrationPlan,
			OrchestrationPlan existingOrchestrationPlan,
			Collection<OrchestrationDependency> resolvedDependencies,
			Map<Long, Long> orderItemAndComponentIndexMap)
			throws OrchestrationExecutionException {

		// A new component is one present in the new plan but not the existing plan, leaving out
		// the start component. A resolved dependency whose predecessor is such a component, still
		// CREATED, marks that predecessor as amend-do, with its base index set to the successor's
		// node index. Example: new component 12 precedes existing component 5 through a resolved
		// dependency, so 12 gets base index 5.
		Map<Long, OrderComponent> newComponentsAsMap = new HashMap<Long, OrderComponent>();
		Map<Long, OrderComponent> amendDoComponents = new HashMap<Long, OrderComponent>();
		for (OrderComponent orderComponent : newOrchestrationPlan
				.getOrderComponents()) {
			// -2 is the node index of the start component
			if (!existingOrchestrationPlan.hasLocalComponent(orderComponent
					.getNodeIndex())
					&& orderComponent.getNodeIndex() != -2L) {
				newComponentsAsMap.put(orderComponent.getNodeIndex(),
						orderComponent);
			}
		}

		for (OrchestrationDependency resolvedDependency : resolvedDependencies) {
			// This instanceof check also admits data-change dependencies, since this class passes
			// them where a CompletionDependency is expected. Resolved order item dependencies are
			// ignored here.
			if (resolvedDependency instanceof CompletionDependency) {
				CompletionDependency completionDependency = (CompletionDependency) resolvedDependency;
				OrderComponent predComponent = completionDependency
						.getPredecessor();
				if (newComponentsAsMap.containsKey(predComponent
						.getNodeIndex())
						&& predComponent.getState() == OrderComponentState.CREATED) {
					amendDoComponents.put(predComponent.getNodeIndex(),
							predComponent);
					predComponent
							.setBaseComponentIndex(completionDependency
									.getSuccessorNodeIndex());
				}
			}
		}
		formAmendDoGraph(newOrchestrationPlan, amendDoComponents,
				newComponentsAsMap);
		// Persisting is skipped when no amend-do component was found.
		if (MapUtils.isNotEmpty(amendDoComponents)) {
			persistAmendDoComponents(amendDoComponents.values());
		}
	}

	private void formAmendDoGraph(OrchestrationPlan newOrchestrationPlan,
			Map<Long, OrderComponent> amendDoComponents,
			Map<Long, OrderComponent> newComponents) {
		// Pulls in new components that lead into the amend-do set. Each added component inherits
		// the base index of the successor it points to, and the whole scan then restarts
		// recursively so that its own predecessors are found too. Example: new component 15 has an
		// outgoing dependency to amend-do component 12 with base 5, so 15 joins with base 5. Each
		// recursion adds one new component, so the depth is at most the number of new components.
		for (OrderComponent component : newComponents.values()) {
			if (!amendDoComponents.containsKey(component.getNodeIndex())) {
				Set<CompletionDependency> dependencies = newOrchestrationPlan
						.getOutgoingDependencies(component.getNodeIndex());
				for (CompletionDependency dependency : dependencies) {
					// A component with several outgoing dependencies into the set is re-put at
					// each match, and its base index is taken from whichever successor is matched
					// last.
					if (amendDoComponents.containsKey(dependency
							.getSuccessor().getNodeIndex())) {
						amendDoComponents.put(component.getNodeIndex(),
								component);

						component.setBaseComponentIndex(dependency
								.getSuccessor().getBaseComponentIndex());
						formAmendDoGraph(newOrchestrationPlan,
								amendDoComponents, newComponents);
					}
				}
			}
		}
	}

	/**
	 * Persist AmendDo components
	 * 
	 * @param amendDoComponents
	 * @throws OrchestrationExecutionException
	 */
	private void persistAmendDoComponents(
			Collection<OrderComponent> amendDoComponents)
			throws OrchestrationExecutionException {
		// Hands every amend-do component to persistence in one call, keyed by this order.
		getPersistanceProvider().persistStartReadyNewOrderComponents(orderId,
				amendDoComponents);

	}

	/**
	 * Persist component state change
	 * 
	 * @param component
	 * @throws OrchestrationExecutionException
	 */
	private void persistComponentStateChange(OrderComponent component)
			throws OrchestrationExecutionException {
		getPersistanceProvider().persistComponentStateChange(orderId, component);
	}

	/**
	 * Loads all conflict resolvers for CompletionDependencies
	 * 
	 * @param existingOrchestrationPlan
	 * @return
	 */
	private List<DependencyConflictResolver> getDependencyConflictResolvers(
			OrchestrationPlan existingOrchestrationPlan) {
		// The list order sets resolver priority, because resolveConflictingDependencies stops at
		// the first resolver that accepts a dependency. Every resolver inspects the existing plan
		// and can use the persistence and communication providers.
		List<DependencyConflictResolver> dependencyConflictResolvers = new LinkedList<DependencyConflictResolver>();
		dependencyConflictResolvers
				.add(new StartedSuccessorDependencyConflictResolver(
						existingOrchestrationPlan, getPersistanceProvider(),
						getCommunicationProvider()));
		dependencyConflictResolvers
				.add(new ComplPredDelayedSuccessorDependencyConflictResolver(
						existingOrchestrationPlan, getPersistanceProvider(),
						getCommunicationProvider()));
		dependencyConflictResolvers
				.add(new CompletedPredecessorDependencyConflictResolver(
						existingOrchestrationPlan, getPersistanceProvider(),
						getCommunicationProvider()));
		dependencyConflictResolvers
				.add(new OrchestrationDependencyDelayConflictResolver(
						existingOrchestrationPlan, getPersistanceProvider(),
						getCommunicationProvider()));
		return dependencyConflictResolvers;
	}

	/**
	 * Loads all conflict resolvers for OrderItemDependencies
	 * 
	 * @param existingOrchestrationPlan
	 * @return
	 */
	private List<DependencyConflictResolver> getOrderItemDependencyConflictResolvers(
			OrchestrationPlan existingOrchestrationPlan) {
		// Order item dependencies are checked only for successors that have already started. No
		// delay or completed-predecessor resolvers are used for them.
		List<DependencyConflictResolver> dependencyConflictResolvers = new LinkedList<DependencyConflictResolver>();
		dependencyConflictResolvers
				.add(new StartedManySuccessorDependencyConflictResolver(
						existingOrchestrationPlan, getPersistanceProvider(),
						getCommunicationProvider()));
		return dependencyConflictResolvers;
	}

	/**
	 * Converts Existing orchestration plan into orchestration plan for revision
	 * order
	 * 
	 * @param existingOrchestrationPlan
	 * @param revisionOrchestrationPlan
	 * @return
	 */
	private OrchestrationPlan convertOrchestrationPlan(
			OrchestrationPlan existingOrchestrationPlan,
			OrchestrationPlan revisionOrchestrationPlan,
			Map<Long, Long> orderItemAndComponentIndexMap) {
		// The new plan takes the existing plan's context, so it keeps the base order's identity,
		// and takes the revision's name, start date and fulfillment mode.
		OrchestrationPlan newOrchestrationPlan = new OrchestrationPlan(
				existingOrchestrationPlan.getPlanContext());
		newOrchestrationPlan.setPlanName(revisionOrchestrationPlan
				.getPlanName());

		// The existing plan is changed in place here, and that same object is later handed to the
		// conflict resolvers.
		if (existingOrchestrationPlan.getFulfillmentMode() == null
				&& revisionOrchestrationPlan.getFulfillmentMode() != null) {
			existingOrchestrationPlan
					.setFulfillmentMode(revisionOrchestrationPlan
							.getFulfillmentMode());
		}
		newOrchestrationPlan.setStartDate(revisionOrchestrationPlan
				.getStartDate());
		newOrchestrationPlan.setFulfillmentMode(revisionOrchestrationPlan
				.getFulfillmentMode());

		// The order of these steps matters. Items attach themselves to components already in the
		// new plan, and the hierarchy and dependency steps look up items already in the new plan.
		convertOrderComponents(newOrchestrationPlan,
				existingOrchestrationPlan, revisionOrchestrationPlan,
				orderItemAndComponentIndexMap);
		convertOrderItems(newOrchestrationPlan, revisionOrchestrationPlan,
				existingOrchestrationPlan, orderItemAndComponentIndexMap);
		establishOrderItemsHierarchy(newOrchestrationPlan,
				revisionOrchestrationPlan, orderItemAndComponentIndexMap);
		convertDependencies(newOrchestrationPlan, existingOrchestrationPlan,
				revisionOrchestrationPlan, orderItemAndComponentIndexMap);
		return newOrchestrationPlan;
	}

	/**
	 * Converts Order Components to Order Components that belong to the base
	 * order
	 * 
	 * @param revisionOrchestrationPlan
	 * @param indexConversionMap
	 * @return
	 */
	private OrchestrationPlan convertOrderComponents(
			OrchestrationPlan newOrchestrationPlan,
			OrchestrationPlan existingOrchestrationPlan,
			OrchestrationPlan revisionOrchestrationPlan,
			Map<Long, Long> indexConversionMap) {

		// The index map must hold every revision component. A component already in the existing
		// plan keeps its decomposition stages, task ID, history ID and state, so a running or
		// finished component is not reset. Any other component starts out CREATED with the
		// revision's stages and task, and has no history ID.
		for (OrderComponent revisionOrderComponent : revisionOrchestrationPlan
				.getOrderComponents()) {
			Long targetComponentNodeIndex = indexConversionMap
					.get(revisionOrderComponent.getNodeIndex());
			OrderComponent importedOrderComponent;
			if (existingOrchestrationPlan.hasLocalComponent(targetComponentNodeIndex)) {
				OrderComponent existingComponent = existingOrchestrationPlan
						.findLocalComponent(targetComponentNodeIndex);

				Date expectedStartDate = determineExpectedStartDate(
						existingComponent, revisionOrderComponent);

				importedOrderComponent = OrderComponentFactory.newInstance(
						newOrchestrationPlan,
						existingComponent.getDecompositionStages(),
						targetComponentNodeIndex, existingComponent.getTaskId(),
						existingComponent.getHistId(),
						existingComponent.getState(), expectedStartDate);
			} else {

				importedOrderComponent = OrderComponentFactory.newInstance(
						newOrchestrationPlan,
						revisionOrderComponent.getDecompositionStages(),
						targetComponentNodeIndex,
						revisionOrderComponent.getTaskId(),
						OrderComponentState.CREATED,
						revisionOrderComponent.getExpectedStartDate());

			}

			newOrchestrationPlan.addOrderComponent(importedOrderComponent);
		}
		return newOrchestrationPlan;
	}

	/**
	 * Determines expected start dates for revised order. For started/completed
	 * components the dates should remain the same. For the created ones the
	 * date must be imported
	 * 
	 * @param existingComponent
	 * @param revisionOrderComponent
	 * @return
	 */
	private Date determineExpectedStartDate(OrderComponent existingComponent,
			OrderComponent revisionOrderComponent) {
		Date expectedStartDate;
		// Example: an existing component that is still CREATED takes the revision's date. One that
		// is already IN_PROGRESS or COMPLETED keeps the date it had in the existing plan.
		if (existingComponent.getState() == OrderComponentState.CREATED) {
			expectedStartDate = revisionOrderComponent.getExpectedStartDate();
		} else {
			expectedStartDate = existingComponent.getExpectedStartDate();
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug(" Component " + existingComponent.toString() + " date"
					+ expectedStartDate);
		}
		return expectedStartDate;
	}

	/**
	 * Converts order items from revision order to order items for new plan
	 * 
	 * @param newOrchestrationPlan
	 * @param revisionOrchestrationPlan
	 * @param indexConversionMap
	 * @return
	 */
	private OrchestrationPlan convertOrderItems(
			OrchestrationPlan newOrchestrationPlan,
			OrchestrationPlan revisionOrchestrationPlan,
			OrchestrationPlan existingPlan, Map<Long, Long> indexConversionMap) {

		// The existing plan counts as started once any component other than the start component
		// has left CREATED. Until then, every item takes the revision's expected completion date.
		boolean existingPlanStarted = false;

		for (OrderComponent component : existingPlan.getOrderComponents()) {
			// -2 is the node index of the start component
			if (component.getNodeIndex() != -2L) {
				if (!component.getState().equals(OrderComponentState.CREATED)) {
					existingPlanStarted = true;
					break;
				}
			}
		}

		for (OrderItem revisionOrderItem : revisionOrchestrationPlan
				.getOrderItems()) {
			Long targetItemNodeIndex = indexConversionMap
					.get(revisionOrderItem.getNodeIndex());
			Set<OrderComponent> revAssociatedComponents = revisionOrderItem
					.getComponents();

			Date itemCompletionDate = null;

			// An item already in a started plan keeps its existing expected completion date. New
			// items, or items in an unstarted plan, take the revision's date.
			if (existingPlanStarted
					&& existingPlan.hasOrderItem(existingPlan.getPlanContext()
							.getOrderID(), targetItemNodeIndex)) {
				itemCompletionDate = existingPlan.findOrderItem(
						existingPlan.getPlanContext().getOrderID(),
						targetItemNodeIndex).getExpectedCompletionDate();
			} else {
				itemCompletionDate = revisionOrderItem
						.getExpectedCompletionDate();
			}

			// Every field comes from the revision item except two: the order ID is this base
			// order's, and the node index is the mapped one.
			OrderItem importedOrderItem = new OrderItemImpl(
					newOrchestrationPlan,
					revisionOrderItem.getName(),
					orderId,
					targetItemNodeIndex,
					revisionOrderItem.getOrderItemSpecRef(),
					revisionOrchestrationPlan.getFulfillmentMode(),
					revisionOrderItem.getProductSpec(),
					revisionOrchestrationPlan.getPlanName(), itemCompletionDate);
			newOrchestrationPlan.addOrderItem(importedOrderItem);

			// Each associated revision component must be mapped, and present in the new plan,
			// which convertOrderComponents ensures. Otherwise findLocalComponent has nothing to
			// link the item to.
			for (OrderComponent revComponent : revAssociatedComponents) {
				Long targetComponentNodeIndex = indexConversionMap
						.get(revComponent.getNodeIndex());
				OrderComponent newComponent = newOrchestrationPlan
						.findLocalComponent(targetComponentNodeIndex);
				newComponent.addOrderItem(importedOrderItem);
			}

		}
		return newOrchestrationPlan;
	}

	/**
	 * Establishes hierarchy relation between root order item and it's children.
	 * This method should be called after order items have been converted
	 * 
	 * @param newOrchestrationPlan
	 * @param revisionOrchestrationPlan
	 * @param indexConversionMap
	 * @return
	 */
	private OrchestrationPlan establishOrderItemsHierarchy(
			OrchestrationPlan newOrchestrationPlan,
			OrchestrationPlan revisionOrchestrationPlan,
			Map<Long, Long> indexConversionMap) {
		// Runs in a separate pass after all items exist. A child can come later than its parent in
		// iteration order, so linking while creating items could miss it.
		for (OrderItem revisionOrderItem : revisionOrchestrationPlan
				.getOrderItems()) {
			Long targetItemNodeIndex = indexConversionMap
					.get(revisionOrderItem.getNodeIndex());
			OrderItem newOrderItem = newOrchestrationPlan.findOrderItem(
					orderId, targetItemNodeIndex);
			List<OrderItem> childrenItems = revisionOrderItem.getChildren();
			if (childrenItems != null) {
				for (OrderItem childItem : childrenItems) {
					Long targetChildItemIndex = indexConversionMap
							.get(childItem.getNodeIndex());
					OrderItem newChildItem = newOrchestrationPlan.findOrderItem(
							orderId, targetChildItemIndex);
					newOrderItem.addChild(newChildItem);
				}
			}
		}
		return newOrchestrationPlan;
	}

	/**
	 * Converts all dependencies from revision order to new order
	 * 
	 * @param newOrchestrationPlan
	 * @param revisionOrchestrationPlan
	 * @param orderItemAndComponentIndexMap
	 * @return
	 */
	private OrchestrationPlan convertDependencies(
			OrchestrationPlan newOrchestrationPlan,
			OrchestrationPlan existingOrchestrationPlan,
			OrchestrationPlan revisionOrchestrationPlan,
			Map<Long, Long> orderItemAndComponentIndexMap) {
		convertCompletionDependencies(newOrchestrationPlan,
				existingOrchestrationPlan, revisionOrchestrationPlan,
				orderItemAndComponentIndexMap);
		convertItemDependencies(newOrchestrationPlan,
				existingOrchestrationPlan, revisionOrchestrationPlan,
				orderItemAndComponentIndexMap);
		convertDataChangedDependencies(newOrchestrationPlan,
				existingOrchestrationPlan, revisionOrchestrationPlan,
				orderItemAndComponentIndexMap);
		return newOrchestrationPlan;
	}

	/**
	 * Converts all completion dependencies from revision order to new order
	 * 
	 * @param newOrchestrationPlan
	 * @param revisionOrchestrationPlan
	 * @param indexConversionMap
	 * @return
	 */
	private OrchestrationPlan convertCompletionDependencies(
			OrchestrationPlan newOrchestrationPlan,
			OrchestrationPlan existingOrchestrationPlan,
			OrchestrationPlan revisionOrchestrationPlan,
			Map<Long, Long> indexConversionMap) {
		// A revision dependency that matches an existing one by mapped predecessor and successor
		// keeps that one's key, state and target state. Its delay and expected time are merged
		// according to the existing state. An unmatched one gets a new key, the revision's delay
		// and the default state.
		for (CompletionDependency completionDependency : revisionOrchestrationPlan
				.getCompletionDependencies()) {
			Long targetPredecessorNodeIndex = indexConversionMap
					.get(completionDependency.getPredecessorNodeIndex());
			Long targetSuccessorNodeIndex = indexConversionMap
					.get(completionDependency.getSuccessorNodeIndex());

			Set<CompletionDependencyItemDetail> newCompletionDependencyItemDetails = convertCompletionDependencyItemDetails(
					newOrchestrationPlan, indexConversionMap,
					completionDependency);

			CompletionDependency matchCompletionDependency = existingOrchestrationPlan
					.findCompletionDependency(targetPredecessorNodeIndex,
							targetSuccessorNodeIndex);
			if (matchCompletionDependency != null) {

				long id = matchCompletionDependency.getKey().getNodeIndex();
				OrchestrationDependencyState existingState = matchCompletionDependency
						.getState();
				OrchestrationDependencyState existingTargetState = matchCompletionDependency
						.getTargetState();
				DependencyResolutionDelay resolutionDelay = convertResolutionDelay(
						matchCompletionDependency, completionDependency);
				long expectedTargetStateTime = convertExpectedTargetStateTime(
						matchCompletionDependency, resolutionDelay);

				newOrchestrationPlan.addCompletionDependency(id, orderId,
						targetPredecessorNodeIndex, targetSuccessorNodeIndex,
						newCompletionDependencyItemDetails, resolutionDelay,
						existingState, existingTargetState,
						expectedTargetStateTime);
			} else {
				newOrchestrationPlan.addCompletionDependency(orderId,
						targetPredecessorNodeIndex, targetSuccessorNodeIndex,
						newCompletionDependencyItemDetails,
						completionDependency.getResolutionDelay());
			}
		}
		return newOrchestrationPlan;
	}

	private Set<CompletionDependencyItemDetail> convertCompletionDependencyItemDetails(
			OrchestrationPlan newOrchestrationPlan,
			Map<Long, Long> indexConversionMap,
			CompletionDependency completionDependency) {
		// Every predecessor and successor item index must be present in the map, because
		// longValue() is called on the looked-up value.
		Set<CompletionDependencyItemDetail> newCompletionDependencyItemDetails = new HashSet<CompletionDependencyItemDetail>();
		for (CompletionDependencyItemDetail itemDetail : completionDependency
				.getItemDetails()) {
			OrderItem revPredOrderItem = itemDetail.getPredecessorOrderItem();
			OrderItem revSuccOrderItem = itemDetail.getSuccessorOrderItem();
			OrderItem newPredOrderItem = newOrchestrationPlan.findOrderItem(
					orderId,
					indexConversionMap.get(revPredOrderItem.getNodeIndex())
							.longValue());
			OrderItem newSuccOrderItem = newOrchestrationPlan
					.findOrderItem(
							orderId,
							indexConversionMap.get(
									revSuccOrderItem.getNodeIndex()).longValue());

			newCompletionDependencyItemDetails
					.add(new CompletionDependencyItemDetailImpl(
							newPredOrderItem, newSuccOrderItem));
		}
		return newCompletionDependencyItemDetails;
	}

	/**
	 * Converts all inter-order item dependencies from revision order to new
	 * order
	 * 
	 * @param newOrchestrationPlan
	 * @param revisionOrchestrationPlan
	 * @param indexConversionMap
	 * @return
	 */
	private OrchestrationPlan convertItemDependencies(
			OrchestrationPlan newOrchestrationPlan,
			OrchestrationPlan existingOrchestrationPlan,
			OrchestrationPlan revisionOrchestrationPlan,
			Map<Long, Long> indexConversionMap) {
		for (OrderItemDependency itemDependency : revisionOrchestrationPlan
				.getOrderItemDependencies()) {
			// Successor items belong to this order, so their indexes are mapped. A successor with
			// no counterpart in the new plan is dropped.
			Collection<Long> newSuccItemIndexes = new HashSet<Long>();

			for (OrderOrchestrationEntityKey orderItemKey : itemDependency
					.getSuccessors()) {
				Long targetSuccItemIndex = indexConversionMap.get(orderItemKey
						.getNodeIndex());
				if (newOrchestrationPlan
						.hasOrderItem(orderId, targetSuccItemIndex)) {
					OrderItem newSuccItem = newOrchestrationPlan.findOrderItem(
							orderId, targetSuccItemIndex);
					newSuccItemIndexes.add(newSuccItem.getKey().getNodeIndex());
				}
			}

			// Predecessor items belong to another order, so their indexes are copied without
			// mapping.
			Collection<Long> predItemIndexes = new HashSet<Long>();
			for (OrderOrchestrationEntityKey orderItemKey : itemDependency
					.getPredecessors()) {
				predItemIndexes.add(new Long(orderItemKey.getNodeIndex()));
			}

			// The match uses the revision's resolution delay. A matched dependency keeps its key,
			// state, target state and expected time, and an unmatched one is added fresh.
			OrderItemDependency matchItemDependency = existingOrchestrationPlan
					.findOrderItemDependency(
							itemDependency.getPredecessorOrderId(), orderId,
							predItemIndexes, newSuccItemIndexes,
							itemDependency.getResolutionDelay());
			if (matchItemDependency == null) {
				newOrchestrationPlan.addOrderItemDependency(
						itemDependency.getPredecessorOrderId(), orderId,
						predItemIndexes, newSuccItemIndexes);
			} else {
				newOrchestrationPlan.addOrderItemDependency(
						matchItemDependency.getKey().getNodeIndex(),
						itemDependency.getPredecessorOrderId(), orderId,
						predItemIndexes, newSuccItemIndexes,
						matchItemDependency.getState(),
						matchItemDependency.getTargetState(),
						matchItemDependency.getTargetStateExpectedTime());
			}
		}
		return newOrchestrationPlan;
	}

	/**
	 * Converts all data changed dependencies from revision order to new order
	 * 
	 * @param newOrchestrationPlan
	 * @param existingOrchestrationPlan
	 * @param revisionOrchestrationPlan
	 * @param indexConversionMap
	 * @return
	 */
	private OrchestrationPlan convertDataChangedDependencies(
			OrchestrationPlan newOrchestrationPlan,
			OrchestrationPlan existingOrchestrationPlan,
			OrchestrationPlan revisionOrchestrationPlan,
			Map<Long, Long> indexConversionMap) {
		for (DataChangeDependency dataChangeDependency : revisionOrchestrationPlan
				.getDataChangeDependencies()) {
			// Predecessor and successor indexes must be in the map. Blocking item indexes below
			// are mapped only when the map has them, and otherwise kept as they are.
			long predecessorNodeIndex = indexConversionMap.get(
					dataChangeDependency.getPredecessorNodeIndex())
					.longValue();
			long sucessorNodeIndex = indexConversionMap.get(
					dataChangeDependency.getSuccessorNodeIndex()).longValue();
			Collection<Long> newBlockingOrderItemIndexes = new ArrayList<Long>();

			Collection<OrderOrchestrationEntityKey> revBlockingrderItems = dataChangeDependency
					.getBlockingOrderItems();
			for (OrderOrchestrationEntityKey revOrderItemKey : revBlockingrderItems) {
				Long targetOrderItemNodeIndex;
				if (indexConversionMap.containsKey(revOrderItemKey
						.getNodeIndex())) {
					targetOrderItemNodeIndex = indexConversionMap
							.get(revOrderItemKey.getNodeIndex());
				} else {
					targetOrderItemNodeIndex = revOrderItemKey.getNodeIndex();
				}
				newBlockingOrderItemIndexes.add(targetOrderItemNodeIndex);
			}

			Set<CompletionDependencyItemDetail> newCompletionDependencyItemDetails = convertCompletionDependencyItemDetails(
					newOrchestrationPlan, indexConversionMap,
					dataChangeDependency);

			// A match needs all six of these to agree: predecessor, successor, transition name,
			// data change node ID, path ID and mnemonic path. A matched dependency keeps its key
			// and states, like completion dependencies do.
			DataChangeDependency matchDataChangeDependency = existingOrchestrationPlan
					.findDataChangeDependency(
							predecessorNodeIndex,
							sucessorNodeIndex,
							dataChangeDependency.getTransitionName(),
							dataChangeDependency.getDataChangeNodeId(),
							dataChangeDependency.getPathId(),
							dataChangeDependency
									.getDataChangeNodeMnemonicPath());
			if (matchDataChangeDependency != null) {
				long id = matchDataChangeDependency.getKey().getNodeIndex();
				OrchestrationDependencyState existingState = matchDataChangeDependency
						.getState();
				OrchestrationDependencyState existingTargetState = matchDataChangeDependency
						.getTargetState();
				DependencyResolutionDelay resolutionDelay = convertResolutionDelay(
						matchDataChangeDependency, dataChangeDependency);
				long expectedTargetStateTime = convertExpectedTargetStateTime(
						matchDataChangeDependency, resolutionDelay);

				newOrchestrationPlan.addDataChangeDependency(id,
						predecessorNodeIndex, sucessorNodeIndex,
						newCompletionDependencyItemDetails,
						newBlockingOrderItemIndexes,
						dataChangeDependency.getDataChangeNodeId(),
						dataChangeDependency.getTransitionName(),
						resolutionDelay, existingState, existingTargetState,
						expectedTargetStateTime,
						dataChangeDependency.getPathId(),
						dataChangeDependency.getDataChangeNodeMnemonicPath());
			} else {
				newOrchestrationPlan.addDataChangeDependency(
						predecessorNodeIndex,
						sucessorNodeIndex,
						newCompletionDependencyItemDetails,
						newBlockingOrderItemIndexes,
						dataChangeDependency.getDataChangeNodeId(),
						dataChangeDependency.getTransitionName(),
						dataChangeDependency.getResolutionDelay(),
						dataChangeDependency.getPathId(),
						dataChangeDependency.getDataChangeNodeMnemonicPath());
			}
		}
		return newOrchestrationPlan;
	}

	private void convertGeneratedOrchestrationPlan(long revisionOrderId,
			Map<Long, Long> baseIdsByRevisionId)
			throws OrchestrationExecutionException {
		// Rewrites the revision order's generated XML plan into base-order IDs and stores it in
		// the cache as this order's generated plan. The existing plan is loaded only to build a
		// map from each parent ID to its child components.
		OrchestrationPlanOutputType existingOpgPlan = loadGeneratedOrchestrationPlan(orderId);
		OrderComponentOutputType[] existingComponents = existingOpgPlan
				.getOrderComponentArray();
		Map<Long, Collection<OrderComponentOutputType>> existingComponentsByParentId = new HashMap<Long, Collection<OrderComponentOutputType>>();
		for (OrderComponentOutputType existingComponent : existingComponents) {
			BigInteger parentIdBigInt = existingComponent
					.getParentOrderComponent();
			if (parentIdBigInt != null) {
				long parentId = parentIdBigInt.longValue();
				Collection<OrderComponentOutputType> children;
				if (existingComponentsByParentId.containsKey(parentId)) {
					children = existingComponentsByParentId.get(parentId);
				} else {
					children = new ArrayList<OrderComponentOutputType>();
					existingComponentsByParentId.put(parentId, children);
				}
				children.add(existingComponent);
			}
		}

		OrchestrationPlanOutputType revisionOpgPlan = loadGeneratedOrchestrationPlan(revisionOrderId);
		for (OrderComponentOutputType revisionComp : revisionOpgPlan
				.getOrderComponentArray()) {
			long revisionCompId = revisionComp.getId().longValue();
			Long baseCompId = baseIdsByRevisionId.get(revisionCompId);
			// Revision components with no base mapping keep their IDs and dependsOn targets
			// unchanged.
			if (baseCompId != null) {
				BigInteger baseCompIdBigInt = BigInteger.valueOf(baseCompId);
				revisionComp.setId(baseCompIdBigInt);
				DependsOnOutputType[] dependsOns = revisionComp
						.getDependsOnArray();
				// Every dependsOn target of a mapped component must itself be mapped, because
				// longValue() is called on the lookup.
				for (DependsOnOutputType dependsOn : dependsOns) {
					long dependOnComponentId = dependsOn.getOrderComponent()
							.longValue();
					long baseDependsOnComponentId = baseIdsByRevisionId.get(
							dependOnComponentId).longValue();
					BigInteger baseDependsOnComponentIdBigInt = BigInteger
							.valueOf(baseDependsOnComponentId);
					dependsOn.setOrderComponent(baseDependsOnComponentIdBigInt);
				}
				// Existing components whose recorded parent ID equals this revision component's ID
				// get the base ID as their parent.
				Collection<OrderComponentOutputType> children = existingComponentsByParentId
						.get(revisionCompId);
				if (children != null) {
					for (OrderComponentOutputType child : children) {
						child.setParentOrderComponent(baseCompIdBigInt);
					}
				}
			}
		}
		// The rewritten revision document replaces the cached generated plan for this order.
		// importOrchestrationPlan then reads it back when persisting.
		setGeneratedOrchestrationPlan(revisionOpgPlan);
	}

	/**
	 * Sends notices to predecessor orders for deleted and new inter-order
	 * dependencies
	 * 
	 * @param newOrchestrationPlan
	 * @param existingOrchestrationPlan
	 * @throws OrchestrationExecutionException
	 */
	public void notifyChangesToPredecessorOrders(
			OrchestrationPlan newOrchestrationPlan,
			OrchestrationPlan existingOrchestrationPlan,
			Collection<OrchestrationDependency> resolvedDependencies)
			throws OrchestrationExecutionException {

		// Uses HashSet differences, so it relies on OrderItemDependency equality. Dependencies
		// only in the existing plan are sent as deleted. Dependencies only in the new plan are
		// sent as new, unless a conflict resolver already claimed them. Example: existing {a, b}
		// and new {b, c} send a delete for a, and a new notice for c unless c was resolved.
		Collection<OrderItemDependency> newItemDependencies = new HashSet<OrderItemDependency>();
		Collection<OrderItemDependency> existingItemDependencies = new HashSet<OrderItemDependency>();
		newItemDependencies.addAll(newOrchestrationPlan
				.getOrderItemDependencies());
		existingItemDependencies.addAll(existingOrchestrationPlan
				.getOrderItemDependencies());
		existingItemDependencies.removeAll(newItemDependencies);
		for (OrderItemDependency orderItemDependency : existingItemDependencies) {
			getCommunicationProvider().sendDeletedInterOrderDependency(
					orderItemDependency.getPredecessorOrderId(),
					orderItemDependency.getSuccessorOrderId(),
					orderItemDependency.getKey());
		}

		newItemDependencies.clear();
		existingItemDependencies.clear();
		newItemDependencies.addAll(newOrchestrationPlan
				.getOrderItemDependencies());
		existingItemDependencies.addAll(existingOrchestrationPlan
				.getOrderItemDependencies());
		newItemDependencies.removeAll(existingItemDependencies);

		for (OrderItemDependency orderItemDependency : newItemDependencies) {
			if (!resolvedDependencies.contains(orderItemDependency)) {
				getCommunicationProvider().sendNewInterOrderDependency(
						orderItemDependency.getPredecessorOrderId(),
						orderItemDependency.getSuccessorOrderId(),
						orderItemDependency.getKey());
			}
		}

	}

	/**
	 * Caches orchestration plan and it's dependencies
	 * 
	 * @param orderId
	 * @param orchestrationPlan
	 * @throws OrchestrationExecutionException
	 */
	private void cacheOrchestrationPlan(long orderId,
			OrchestrationPlan orchestrationPlan)
			throws OrchestrationExecutionException {
		OrchestrationCacheProvider orchestrationPlanCacheManager = getOrchestrationPlanCacheManager();
		// The plan is added first, then its components, then its completion, order item and
		// data-change dependencies, in that order.
		orchestrationPlanCacheManager.cacheOrchestrationPlan(orchestrationPlan);

		for (OrderComponent orderComponent : orchestrationPlan
				.getOrderComponents()) {
			orchestrationPlanCacheManager.addOrderComponent(orderComponent);
		}

		for (CompletionDependency completionDependency : orchestrationPlan
				.getCompletionDependencies()) {
			orchestrationPlanCacheManager.addDependency(orderId,
					completionDependency);
		}
		for (OrderItemDependency orderItemDependency : orchestrationPlan
				.getOrderItemDependencies()) {
			// Item dependencies go through cacheOrderItemDependency. That puts them on the
			// predecessor or successor side and can release one at once.
			cacheOrderItemDependency(orderItemDependency);
		}
		for (DataChangeDependency dataChangeDependency : orchestrationPlan
				.getDataChangeDependencies()) {
			orchestrationPlanCacheManager.addDependency(orderId,
					dataChangeDependency);
		}
	}

	/**
	 * Merges any recently enriched components to the cache.
	 * 
	 * @param orderId
	 * @param orchestrationPlan
	 * @throws OrchestrationExecutionException
	 */
	private void mergeEnrichedPlanIntoCache(long orderId,
			OrchestrationPlan orchestrationPlan)
			throws OrchestrationExecutionException {
		OrchestrationCacheProvider orchestrationPlanCacheManager = getOrchestrationPlanCacheManager();
		// Only the plan and its components are written back. Dependencies already in the cache are
		// left as they were.
		orchestrationPlanCacheManager.mergeEnricedPlan(orchestrationPlan);

		for (OrderComponent orderComponent : orchestrationPlan
				.getOrderComponents()) {
			orchestrationPlanCacheManager.addOrderComponent(orderComponent);
		}
	}

	/**
	 * merge the new order item into the orderComponentsCacheMap
	 */
	private void mergeNewOrderItemDependencies(long orderId,
			OrchestrationPlan orchestrationPlan,
			List<OrderOrchestrationEntityKey> newOrderItemdependencyKeys)
			throws OrchestrationExecutionException {

		// Each key must be present in the plan's item dependency map. A missing key passes null to
		// cacheOrderItemDependency.
		for (OrderOrchestrationEntityKey key : newOrderItemdependencyKeys) {
			OrderItemDependency orderItemDependency = orchestrationPlan
					.getOrderItemDependenciesAsMap().get(key);
			cacheOrderItemDependency(orderItemDependency);
			if (LOG.isDebugEnabled()) {
				LOG.debug("mergeNewOrderItemDependencies cacheOrderItemDependency is executed for ker:"
						+ key.toString());
			}
		}
	}

	/**
	 * cache order item dependencies
	 * 
	 * @param orderItemDependency
	 */
	private void cacheOrderItemDependency(OrderItemDependency orderItemDependency)
			throws OrchestrationExecutionException {
		OrchestrationCacheProvider orchestrationPlanCacheManager = getOrchestrationPlanCacheManager();

		// When this order is the predecessor, the dependency is recorded on the predecessor side.
		// If the cache reports nothing blocking it, it is released straight away. Otherwise this
		// order is the successor, and the dependency is recorded as a blocker on its side.
		if (orderItemDependency.getPredecessorOrderId() == getOrderId()) {
			boolean hasBlocked = orchestrationPlanCacheManager
					.addOrderItemDependencyToPredecessor(getOrderId(),
							orderItemDependency);
			if (!hasBlocked) {
				processReleasedWaiter(orderItemDependency);

			}
		} else {
			orchestrationPlanCacheManager.addOrderItemDependencyToSuccessor(
					orderId, orderItemDependency);
		}
	}

	public void onOrderComponentTaskCreate(long orderComponentNodeIndex,
			long histId) throws OrchestrationExecutionException {
		// Reads the cached component, sets its history ID, and re-adds it, so the cache holds the
		// component with the new history ID.
		OrchestrationCacheProvider orchestrationPlanCacheManager = getCacheManagerInstance(getOrderId());
		OrderComponent orderComponent = orchestrationPlanCacheManager
				.getOrderComponent(getOrderId(), orderComponentNodeIndex);
		orderComponent.setHistId(histId);
		orchestrationPlanCacheManager.addOrderComponent(orderComponent);
	}

	/**
	 * Processes the completion of all order components in the collection.
	 * 
	 * @return Collection of WaitForTasks that were released by this completed
	 *         Order Component.
	 */
	@Override
	public Collection<OrderOrchestrationEntity> onOrderComponentCompletion(
			Collection<Long> componentNodeIndexes)
			throws OrchestrationExecutionException {
		return onOrderComponentCompletion(componentNodeIndexes, true);
	}

	@Override
	public Collection<OrderOrchestrationEntity> onOrderComponentCompletion(
			Collection<Long> componentNodeIndexes, boolean compensationRequired)
			throws OrchestrationExecutionException {

		// The keys go into a TreeSet, so duplicate indexes are processed once and in key order.
		// The returned collection holds every released entity, including any that
		// processReleasedWaiter skipped because it was already released.
		Collection<OrderOrchestrationEntity> allResults = new ArrayList<OrderOrchestrationEntity>(
				componentNodeIndexes.size());
		Set<OrderOrchestrationEntityKey> orderComponents = new TreeSet<OrderOrchestrationEntityKey>();
		for (Long orderComponentNodeIndex : componentNodeIndexes) {
			// Keys are always built for this order and typed as local components.
			OrderOrchestrationEntityKey entityKey = OrderOrchestrationEntityKeyFactory
					.instance().createKey(getOrderId(),
							orderComponentNodeIndex, LocalOrderComponentImpl.class);
			orderComponents.add(entityKey);
		}

		for (OrderOrchestrationEntityKey componentKey : orderComponents) {
			OrchestrationCacheProvider orchestrationPlanCacheManager = getCacheManagerInstance(getOrderId());
			long orderComponentNodeIndex = componentKey.getNodeIndex();
			long orderIdByComponentKey = componentKey.getOrderID();
			Collection<OrderOrchestrationEntity> result = orchestrationPlanCacheManager
					.onOrderComponentCompletion(orderIdByComponentKey,
							orderComponentNodeIndex);
			OrderComponent orderComponent = orchestrationPlanCacheManager
					.getOrderComponent(orderIdByComponentKey,
							orderComponentNodeIndex);
			// For a component whose execution mode is not DO, the released entities are processed
			// with the compensation check turned on, when compensation is required. Completion
			// dependencies are then flagged before providers are notified. DO components, or calls
			// with compensationRequired=false, take the plain path.
			if (orderComponent.getExecutionMode() != TaskExecutionMode.Type.DO
					&& compensationRequired) {
				// release the compensation dependencies and the non
				// compensation dependencies
				processDependencies(result, true);
			} else {
				processReleasedWaiters(result);
			}
			allResults.addAll(result);
		}
		return allResults;
	}

	@Override
	public Collection<OrderOrchestrationEntity> onOrderComponentCompletion(
			long componentNodeIndex) throws OrchestrationExecutionException {
		// Wraps one index in a list, so the compensation-required default of true applies.
		Collection<Long> componentNodeIndexesCollection = new ArrayList<Long>(1);
		componentNodeIndexesCollection.add(componentNodeIndex);
		return onOrderComponentCompletion(componentNodeIndexesCollection);
	}

	public void processReleasedWaiters(
			Collection<OrderOrchestrationEntity> releasedWaiters)
			throws OrchestrationExecutionException {
		for (OrderOrchestrationEntity releasedWaiter : releasedWaiters) {
			processReleasedWaiter(releasedWaiter);
		}
	}

	private void processDependencies(
			Collection<OrderOrchestrationEntity> dependencies,
			boolean checkCompensationDependencies)
			throws OrchestrationExecutionException {
		for (OrderOrchestrationEntity dependency : dependencies) {
			processReleasedWaiter(dependency, checkCompensationDependencies);
		}
	}

	public void processReleasedWaiter(OrderOrchestrationEntity releasedWaiter)
			throws OrchestrationExecutionException {
		processReleasedWaiter(releasedWaiter, false);
	}

	private void processReleasedWaiter(OrderOrchestrationEntity releasedWaiter,
			boolean checkCompensationDependencies)
			throws OrchestrationExecutionException {
		// An entity already released is ignored. This is why feeding the same waiter in twice, for
		// example from startReadyOrderComponents after a completion, does not start it twice.
		if (releasedWaiter.isReleased()) {
			return;
		}
		OrchestrationRequestProvider requestProvider = getRequestProvider();

		// Orchestration Manager should not start the order component, if the
		// order is cancelling/
		// cancelled already
		if (releasedWaiter instanceof OrderComponent
				&& (requestProvider != null)
				&& (requestProvider.isOrderCancellingOrCancelled(getOrderId()) || requestProvider
						.isOrderInEndState(getOrderId()))) {
			return;
		}
		if (releasedWaiter instanceof OrderComponent && requestProvider != null
				&& requestProvider.isOrderInWaiting(getOrderId())) {
			// The first component to be released in a waiting order starts that order. A start
			// rejected with an OrderTransactionNotAllowedException as its cause is ignored and the
			// component still proceeds. Any other failure is rethrown.
			try {
				requestProvider.startOrder(getOrderId());
				if (LOG.isDebugEnabled()) {
					LOG.debug("Order is started by order component ["
							+ ((OrderComponent) releasedWaiter).getNodeIndex()
							+ "]");
				}
			} catch (OrchestrationExecutionException ox) {
				Throwable cause = ox.getCause();
				if (!(cause instanceof OrderTransactionNotAllowedException)) {
					throw ox;
				}
			}
		}
		// The waiter is marked started before any provider is notified, so every provider sees the
		// started state.
		releasedWaiter.onWaiterStart();
		OrchestrationPlanContext planContext = getOrchestrationPlanCacheManager()
				.getPlanContext(getOrderId());

		for (OrchestrationExternalServiceProvider provider : getExternalServiceProviders()) {
			// The flag is only ever set to true here, and only on completion dependencies. Setting
			// it again for each provider writes the same value.
			if (checkCompensationDependencies) {
				if (releasedWaiter instanceof CompletionDependency) {
					((CompletionDependency) releasedWaiter).setCheckCompensationDependency(true);
				}
			}
			provider.onStateChange(planContext, releasedWaiter);
		}
	}

	/**
	 * Method to be called when a blocker is released. This method performs the
	 * necessary actions on the blocker based on the event which caused it to be
	 * released.
	 * 
	 * @param blocker
	 * @throws OrchestrationExecutionException
	 */
	public void processResolvedBlocker(OrderOrchestrationEntity blocker)
			throws OrchestrationExecutionException {
		// The blocker's own release runs first, then every external provider gets the state change
		// under the cached plan context.
		blocker.onBlockerRelease();
		OrchestrationPlanContext planContext = getOrchestrationPlanCacheManager()
				.getPlanContext(getOrderId());
		for (OrchestrationExternalServiceProvider provider : getExternalServiceProviders()) {
			provider.onStateChange(planContext, blocker);
		}
	}

	@Override
	public boolean addOrderItemDependencyToPredecessor(
			OrderOrchestrationEntityKey dependencyKey)
			throws OrchestrationExecutionException {

		// Load orchestration plan from persistence
		OrchestrationPlan plan = loadOrchestrationPlan(getOrderId());

		List<OrderOrchestrationEntityKey> dependencyKeys = new ArrayList<OrderOrchestrationEntityKey>();
		dependencyKeys.add(dependencyKey);
		mergeNewOrderItemDependencies(getOrderId(), plan, dependencyKeys);

		return getCacheManagerInstance(getOrderId()).hasBlockers(getOrderId(),
				dependencyKey);
	}

	/**
	 * call the methods to add the new order item dependencies to the
	 * orderCompoentCache, return the raleased items by the OC.
	 */
	@Override
	public List<OrderOrchestrationEntityKey> addOrderItemDependenciesToPredecessor(
			List<OrderOrchestrationEntityKey> dependencyKeys)
			throws OrchestrationExecutionException {
		// Works like the single-key version, but returns the keys that are no longer blocked after
		// the merge. Every key must be in the persisted plan's item dependency map.
		List<OrderOrchestrationEntityKey> released = new ArrayList<OrderOrchestrationEntityKey>();

		if (LOG.isDebugEnabled())
			LOG.debug("addOrderItemDependenciesToPredecessor:Get the plan from DB for order:"
					+ getOrderId());

		// Load orchestration plan from persistence
		OrchestrationPlan plan = getPersistanceProvider()
				.loadOrchestrationPlan(getOrderId());
		if (LOG.isDebugEnabled())
			LOG.debug("Merging the plan from DB into current cache :"
					+ getOrderId());
		mergeNewOrderItemDependencies(getOrderId(), plan, dependencyKeys);
		if (LOG.isDebugEnabled())
			LOG.debug("mergeNewOrderItemDependencies is executed for order:"
					+ getOrderId());
		for (OrderOrchestrationEntityKey key : dependencyKeys) {
			boolean hasBlockers = getCacheManagerInstance(getOrderId())
					.hasBlockers(getOrderId(), key);
			if (!hasBlockers)
				released.add(key);
		}
		return released;
	}

	/**
	 * Removes the inter-order order item dependency from the cache of this
	 * predecessor order
	 * 
	 * @param dependencyKey
	 * @throws OrchestrationExecutionException
	 */
	@Override
	public void removeOrderItemDependencyFromPredecessor(
			OrderOrchestrationEntityKey dependencyKey)
			throws OrchestrationExecutionException {

		// Takes the dependency out of this order's cache as predecessor. It does not notify any
		// provider.
		getCacheManagerInstance(getOrderId()).removeOrderItemDependencyFromPredecessor(
				getOrderId(), dependencyKey);
	}

	@Override
	public void onDependencySatisfied(OrderOrchestrationEntityKey dependencyKey)
			throws OrchestrationExecutionException {
		OrchestrationCacheProvider cacheProvider = getCacheManagerInstance(getOrderId());
		// The waiter is fetched before the cache records the dependency as satisfied, and is
		// processed afterwards. Skipping processReleasedWaiter would leave the cache updated with
		// no provider notified.
		OrderOrchestrationEntity waiter = cacheProvider
				.getOrchestrationEntityByKey(Long.valueOf(orderId),
						dependencyKey, true);
		getCacheManagerInstance(getOrderId()).onDependencySatisfied(
				getOrderId(), dependencyKey);
		processReleasedWaiter(waiter);
	}

	private OrchestrationDependency getDependency(
			OrderOrchestrationEntityKey dependencyKey, boolean validate)
			throws OrchestrationExecutionException {
		OrchestrationCacheProvider cacheProvider = getCacheManagerInstance(getOrderId());
		// Returns null when no entity has the key. It throws when the entity is not a dependency.
		// The validate flag is passed through to the cache lookup.
		OrderOrchestrationEntity dependencyEntity = cacheProvider
				.getOrchestrationEntityByKey(Long.valueOf(orderId),
						dependencyKey, true, validate);

		if (dependencyEntity == null) {
			return null;
		}

		if (!(dependencyEntity instanceof OrchestrationDependency)) {
			throw new OrchestrationExecutionException(
					"Invalid orchestration entity type. Expected[OrchestrationDependency]. Received["
							+ dependencyEntity.getClass().getName() + "]");
		}

		return (OrchestrationDependency) dependencyEntity;

	}

	private boolean isValidDependencyStateTransition(
			OrchestrationDependency dependency,
			OrchestrationDependencyState newState) {
		OrchestrationDependencyState dependencyState = dependency.getState();
		return dependencyState.isValidStateTransition(newState);
	}

	private boolean isValidScheduledDependencyStateTransition(
			OrchestrationDependency dependency,
			OrchestrationDependencyState newState, long expectedReadyTimeMillis) {
		// A scheduled resolution counts only if the dependency exists, the state change is
		// allowed, and the expected time equals the stored target time. Example: a dependency
		// rescheduled to 2000 ms whose earlier 1000 ms callback fires is ignored, because 1000
		// does not equal 2000.
		if (dependency == null) {
			return false;
		}
		if (!isValidDependencyStateTransition(dependency, newState)) {
			return false;
		}

		// Validate expected time
		if (dependency.getTargetStateExpectedTime() != expectedReadyTimeMillis) {
			return false;
		}

		return true;
	}

	private Collection<OrderOrchestrationEntity> processResolvedDependency(
			OrderOrchestrationEntity dependencyEntity)
			throws OrchestrationExecutionException {
		return processResolvedDependency(dependencyEntity, false);
	}

	private Collection<OrderOrchestrationEntity> processResolvedDependency(
			OrderOrchestrationEntity dependencyEntity,
			boolean checkCompensationDependencies)
			throws OrchestrationExecutionException {
		// The blocker is released and reported before the cache works out which waiters it frees.
		processResolvedBlocker(dependencyEntity);
		Collection<OrderOrchestrationEntity> result = getCacheManagerInstance(getOrderId())
				.onDependencyResolved(getOrderId(), dependencyEntity.getKey());
		Collection<OrderOrchestrationEntity> finalResult = result;
		// With the compensation check on, a completion dependency's released entities are filtered
		// through the compensation manager, and only those are started. The unfiltered list is
		// still returned to the caller.
		if (checkCompensationDependencies) {
			if (dependencyEntity instanceof CompletionDependency) {
				Validate.notNull(compensationManager,
						"compensationManager instance is expected");
				finalResult = compensationManager
						.filterStartReadyComponents(result);
			}
		}
		processReleasedWaiters(finalResult);
		return result;
	}

	@Override
	public Collection<OrderOrchestrationEntity> resolveDependency(
			OrderOrchestrationEntityKey dependencyKey)
			throws OrchestrationExecutionException {

		// Fetched with validation, and any disallowed transition throws. This differs from
		// onDependencyResolved, which quietly returns an empty set.
		OrchestrationDependency dependency = getDependency(dependencyKey, true);

		if (!isValidDependencyStateTransition(dependency,
				OrchestrationDependencyState.RESOLVED)) {
			throw new OrchestrationExecutionException(
					"Invalid dependency state transition. Current state["
							+ dependency.getState() + "]. New State[RESOLVED]");
		}

		return processResolvedDependency(dependency);
	}

	@Override
	public Collection<OrderOrchestrationEntity> onDependencyResolved(
			OrderOrchestrationEntityKey dependencyKey,
			long expectedReadyTimeMillis)
			throws OrchestrationExecutionException {
		return onDependencyResolved(dependencyKey, expectedReadyTimeMillis,
				false);
	}

	@Override
	public Collection<OrderOrchestrationEntity> onDependencyResolved(
			OrderOrchestrationEntityKey dependencyKey,
			long expectedReadyTimeMillis, boolean checkCompensationDependencies)
			throws OrchestrationExecutionException {

		// Fetched without validation. A missing dependency, a disallowed transition or a stale
		// expected time all give an empty set instead of an error.
		OrchestrationDependency dependency = getDependency(dependencyKey,
				false);

		if (!isValidScheduledDependencyStateTransition(dependency,
				OrchestrationDependencyState.RESOLVED, expectedReadyTimeMillis)) {
			return Collections.emptySet();
		}

		return processResolvedDependency(dependency,
				checkCompensationDependencies);
	}

	public Collection<OrderComponent> getBlockedComponents()
			throws OrchestrationExecutionException {
		// Any component with at least one blocker in the cache counts, the start component
		// included.
		Collection<OrderComponent> blockedComponents = new HashSet<OrderComponent>();

		OrchestrationCacheProvider orchestrationPlanCacheManager = getCacheManagerInstance(getOrderId());

		for (OrderComponent orderComponent : orchestrationPlanCacheManager
				.getOrderComponents(getOrderId())) {
			if (orchestrationPlanCacheManager.hasBlockers(getOrderId(),
					orderComponent.getKey())) {
				blockedComponents.add(orderComponent);
			}
		}
		return blockedComponents;
	}

	public void startOrchestrationProcess(OrchestrationPlan orchestrationPlan)
			throws OrchestrationExecutionException {
		// Writes each component back to the cache with its history ID, then starts every unstarted
		// component that has no blockers.
		for (OrderComponent orderComponent : orchestrationPlan
				.getOrderComponents()) {
			onOrderComponentTaskCreate(orderComponent.getNodeIndex(),
					orderComponent.getHistId());
		}
		startReadyOrderComponents();
	}

	@Override
	public void startReadyOrderComponents()
			throws OrchestrationExecutionException {

		// Each ready component goes through processReleasedWaiter, so the cancellation, end-state
		// and waiting-order checks apply to it.
		for (OrderComponent orderComponent : getReadyToStartOrderComponents()) {
			processReleasedWaiter(orderComponent);
		}
	}

	@Override
	public Collection<OrderComponent> getReadyToStartOrderComponents()
			throws OrchestrationExecutionException {
		// A component is ready when it has not started and the cache lists no blockers for it.
		Collection<OrderComponent> readyToStartOrderComponents = new HashSet<OrderComponent>();

		OrchestrationCacheProvider cacheProvider = getCacheManagerInstance(getOrderId());

		for (OrderComponent orderComponent : cacheProvider
				.getOrderComponents(getOrderId())) {
			if (!orderComponent.isStarted()) {
				if (!cacheProvider.hasBlockers(getOrderId(),
						orderComponent.getKey())) {
					readyToStartOrderComponents.add(orderComponent);
				}
			}
		}
		return readyToStartOrderComponents;
	}

	@Override
	public void startComponent(OrderComponent orderComponent)
			throws OrchestrationExecutionException {
		processReleasedWaiter(orderComponent);
	}

	private OrchestrationRequestProvider getRequestProvider() {
		return requestProvider;
	}

	private OrchestrationPersistenceProvider getPersistanceProvider() {
		return persistanceProvider;
	}

	private OrchestrationCacheProvider getCacheProvider() {
		return cacheProvider;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof OrchestrationManagerImpl)) {
			return false;
		}

		OrchestrationManagerImpl that = (OrchestrationManagerImpl) obj;

		// Providers are compared with their own equals. hashCode uses the same three values, so
		// the two methods stay consistent.
		return new EqualsBuilder()
				.append(getOrderId(), that.getOrderId())
				.append(getPersistanceProvider(),
						that.getPersistanceProvider())
				.append(getCacheProvider(), that.getCacheProvider()).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(getOrderId())
				.append(getPersistanceProvider()).append(getCacheProvider())
				.toHashCode();
	}

	private List<OrchestrationExternalServiceProvider> getExternalServiceProviders() {
		return externalServiceProviders;
	}

	private OrchestrationCommunicationProvider getCommunicationProvider() {
		return commProvider;
	}

	/**
	 * Retrieves the orchestration plan from the cache. Loads and caches the
	 * orchestration plan if it is not present in the cache
	 * 
	 * @see oracle.communications.ordermanagement.orchestration.execution.OrchestrationManager#getOrchestrationPlan()
	 */
	@Override
	public OrchestrationPlan getOrchestrationPlan()
			throws OrchestrationExecutionException {
		return getOrchestrationPlan(false);
	}

	/**
	 * Retrieves the orchestration plan from the cache. Loads and caches the
	 * orchestration plan if it is not present in the cache
	 * 
	 * @param enrich
	 *            Indicates enrichment of the plan if required
	 * @see oracle.communications.ordermanagement.orchestration.execution.OrchestrationManager#getOrchestrationPlan()
	 * @see {@link #getCacheManagerInstance(long, boolean)}
	 */
	@Override
	public OrchestrationPlan getOrchestrationPlan(boolean enrich)
			throws OrchestrationExecutionException {
		// The order provider is set on the cached plan at every call. With the second or third
		// constructor that value is null.
		OrchestrationPlan plan = getCacheManagerInstance(getOrderId(), enrich)
				.getOrchestrationPlan(getOrderId());
		plan.setOrderProvider(orderProvider);
		return plan;
	}

	private void enrichFromControlData(OrchestrationPlan plan)
			throws OrchestrationExecutionException {
		try {
			planEnrichmentProvider.enrich(plan);
		} catch (Exception e) {
			String message = "Unable to enrich orchestration plan '" + plan
					+ "' for order ID " + plan.getPlanContext().getOrderID()
					+ " from control data";
			throw new OrchestrationExecutionException(message, e);
		}
	}

	@Override
	public OrchestrationPlanHistory getOrchestrationPlanHistory()
			throws OrchestrationExecutionException {
		return getPersistanceProvider().loadOrchestrationChangeHistory(
				getOrderId());
	}

	private DependencyResolutionDelay convertResolutionDelay(
			OrchestrationDependency existingDependency,
			OrchestrationDependency newDependency) {
		OrchestrationDependencyState existingState = existingDependency
				.getState();
		// A CREATED dependency takes the revision's delay. A DELAYED one merges the revision's
		// delay with the delay already in force. A RESOLVED one keeps its existing delay. Any
		// other state throws IllegalStateException.
		if (existingState.equals(OrchestrationDependencyState.CREATED)) {
			return newDependency.getResolutionDelay();
		} else if (existingState.equals(OrchestrationDependencyState.DELAYED)) {
			return newDependency.getResolutionDelay().mergeExistingResolutionDelay(
					existingDependency.getResolutionDelay());
		} else if (existingState.equals(OrchestrationDependencyState.RESOLVED)) {
			return existingDependency.getResolutionDelay();
		} else {
			StringBuilder builder = new StringBuilder(
					"Existing Dependency's State : ");
			builder.append(existingDependency.getState());
			builder.append(". Expected either of CREATED or DELAYED or RESOLVED");
			throw new IllegalStateException(builder.toString());
		}
	}

	private long convertExpectedTargetStateTime(
			CompletionDependency existingDependency,
			DependencyResolutionDelay mergedResolutionDelay) {
		OrchestrationDependencyState existingState = existingDependency
				.getState();
		// Follows the same rules as convertResolutionDelay. CREATED gives 0, DELAYED gives the
		// merged delay's ready time, and RESOLVED keeps the recorded target time. Data-change
		// dependencies go through here too.
		if (existingState.equals(OrchestrationDependencyState.CREATED)) {
			return 0L;
		} else if (existingState.equals(OrchestrationDependencyState.DELAYED)) {
			return mergedResolutionDelay.getReadyTimeMillis();
		} else if (existingState.equals(OrchestrationDependencyState.RESOLVED)) {
			return existingDependency.getTargetStateExpectedTime();
		} else {
			StringBuilder builder = new StringBuilder(
					"Existing Dependency's State : ");
			builder.append(existingDependency.getState());
			builder.append(". Expected either of CREATED or DELAYED or RESOLVED");
			throw new IllegalStateException(builder.toString());
		}
	}

	@Override
	public OrchestrationPlanOutputType getGeneratedOrchestrationPlan()
			throws OrchestrationExecutionException {
		OrchestrationCacheProvider cacheProvider = getCacheProvider();
		// The cache is checked first, then persistence, and a loaded plan is written back to the
		// cache. The result is null when neither has a plan.
		OrchestrationPlanOutputType generatedOrchestrationPlan = cacheProvider
				.getGeneratedOrchestrationPlan(orderId);

		if (generatedOrchestrationPlan == null) {
			generatedOrchestrationPlan = loadGeneratedOrchestrationPlan(getOrderId());
			if (generatedOrchestrationPlan != null) {
				setGeneratedOrchestrationPlan(generatedOrchestrationPlan);
			}
		}
		return generatedOrchestrationPlan;
	}

	@Override
	public void setGeneratedOrchestrationPlan(
			OrchestrationPlanOutputType generatedOrchestrationPlan) {
		getCacheProvider().addGeneratedOrchestrationPlan(orderId,
				generatedOrchestrationPlan);

	}

	private OrchestrationPlanOutputType loadGeneratedOrchestrationPlan(
			long orderId) throws OrchestrationExecutionException {
		return getPersistanceProvider().loadGeneratedOrchestrationPlan(orderId);

	}

	private static String getGeneratedOrchestrationPlanLocalName(
			OrchestrationPlanOutputType generatedOrchestrationPlan) {
		if (generatedOrchestrationPlan == null) {
			return null;
		} else {
			Node plan = generatedOrchestrationPlan.getDomNode();
			// The node can be an element, a whole document or a fragment. For a fragment the first
			// child's name is used, and any other node type gives null.
			switch (plan.getNodeType()) {
			case Node.ELEMENT_NODE:
				return plan.getLocalName();
			case Node.DOCUMENT_NODE:
				return ((Document) plan).getDocumentElement().getLocalName();
			case Node.DOCUMENT_FRAGMENT_NODE:
				return plan.getFirstChild().getLocalName();
			default:
				return null;
			}
		}
	}

	public static String generatedOrchestrationPlanToString(
			OrchestrationPlanOutputType generatedOrchestrationPlan)
			throws IOException {
		String localName = getGeneratedOrchestrationPlanLocalName(generatedOrchestrationPlan);
		// A plan whose root is already orchestrationPlan is saved with a synthetic document
		// element that has the root's own namespace and local name. Content under any other root
		// is wrapped instead. A null plan has a null name and reaches the wrapper, which returns
		// null.
		if (localName != null && localName.equals("orchestrationPlan")) {
			XmlOptions options = new XmlOptions();
			options.setSaveSyntheticDocumentElement(new QName(
					generatedOrchestrationPlan.getDomNode().getNamespaceURI(),
					generatedOrchestrationPlan.getDomNode().getLocalName()));
			StringBuilderWriter writer = new StringBuilderWriter();
			generatedOrchestrationPlan.save(writer, options);
			return writer.getBuilder().toString();
		}
		return wrapOrchestartionContent(generatedOrchestrationPlan);
	}

	public static Node generatedOrchestrationPlanNode(
			OrchestrationPlanOutputType generatedOrchestrationPlan)
			throws SAXException {
		String localName = getGeneratedOrchestrationPlanLocalName(generatedOrchestrationPlan);
		// Returns the plan's own DOM node when its root is already orchestrationPlan. Anything
		// else is moved under a newly built root.
		if (localName != null && localName.equals("orchestrationPlan")) {
			return generatedOrchestrationPlan.getDomNode();
		}
		return wrapOrchestartionContentAsNode(generatedOrchestrationPlan);
	}

	private static Node wrapOrchestartionContentAsNode(
			OrchestrationPlanOutputType generatedOrchestrationPlan) {

		if (generatedOrchestrationPlan == null) {
			return null;
		}

		// The new root uses the prefix and namespace of the plan node's first child, and declares
		// that prefix as an attribute. The plan content is then moved under it, so the plan's
		// first child must exist and carry a prefix.
		Document doc = XMLHelper.getDocumentBuilder(true, true, true).newDocument();
		Element orchestrationPlanRoot = doc.createElement(generatedOrchestrationPlan
				.getDomNode().getFirstChild().getPrefix()
				+ ":orchestrationPlan");
		orchestrationPlanRoot.setAttribute("xmlns:"
				+ generatedOrchestrationPlan.getDomNode().getFirstChild()
						.getPrefix(), generatedOrchestrationPlan.getDomNode()
				.getFirstChild().getNamespaceURI());
		doc.appendChild(orchestrationPlanRoot);

		XMLHelper.move(generatedOrchestrationPlan.getDomNode(),
				orchestrationPlanRoot);

		return orchestrationPlanRoot;
	}

	private static String wrapOrchestartionContent(
			OrchestrationPlanOutputType generatedOrchestrationPlan)
			throws IOException {
		if (generatedOrchestrationPlan == null) {
			return null;
		} else {
			// Builds the wrapper as text, declaring the first child's namespace both as the
			// default namespace and under its prefix. Example: prefix p and namespace N give
			// <p:orchestrationPlan xmlns="N" xmlns:p="N">, then the saved content, then
			// </p:orchestrationPlan>.
			StringBuilder orchOPlan = new StringBuilder();
			orchOPlan.append("<")
					.append(generatedOrchestrationPlan.getDomNode()
							.getFirstChild().getPrefix())
					.append(":orchestrationPlan xmlns=\"")
					.append(generatedOrchestrationPlan.getDomNode()
							.getFirstChild().getNamespaceURI())
					.append("\" xmlns:")
					.append(generatedOrchestrationPlan.getDomNode()
							.getFirstChild().getPrefix())
					.append("=\"")
					.append(generatedOrchestrationPlan.getDomNode()
							.getFirstChild().getNamespaceURI()).append("\">");
			// The writer appends to the same builder that already holds the opening tag, so the
			// content lands between the two tags.
			StringBuilderWriter writer = new StringBuilderWriter(orchOPlan);
			generatedOrchestrationPlan.save(writer);
			orchOPlan.append("</")
					.append(generatedOrchestrationPlan.getDomNode()
							.getFirstChild().getPrefix())
					.append(":orchestrationPlan>");
			return orchOPlan.toString();
		}
	}

	@Override
	public boolean lockOrchestrationPlan(long orderId, long transactionId,
			long orchestrationPlanReleaseTimeout, TimeUnit timeUnit)
			throws InterruptedException {
		// Uses the order ID passed in, not this instance's order. It returns the shared guard's
		// result for the given timeout.
		return OrchestrationPlanGuard.instance().tryAcquire(
				Long.valueOf(orderId), Long.valueOf(transactionId),
				orchestrationPlanReleaseTimeout, timeUnit);
	}

	@Override
	public void updateAllExternalFulfillmentState(
			OrchestrationPlan orchPlan, Node orderDocumentNode)
			throws OrchestrationExecutionException {

		// Gathers every order item's node index in the plan and updates them all in one query run.
		Collection<OrderItem> orderItems = orchPlan.getOrderItems();
		Collection<Long> orderItemIndexes = new ArrayList<Long>(
				orderItems.size());
		for (OrderItem orderItem : orderItems) {
			orderItemIndexes.add(orderItem.getNodeIndex());
		}

		updateExternalFulfillmentState(orchPlan, orderDocumentNode,
				orderItemIndexes);
	}

	@Override
	public void updateExternalFulfillmentState(OrchestrationPlan orchPlan,
			Node orderDocumentNode, Collection<Long> orderItemIndexes)
			throws OrchestrationExecutionException {

		// A null or empty index collection does nothing. The query gets the order ID, plan, log
		// and indexes as named parameters, and its result is not used. Any failure is logged and
		// rethrown wrapped.
		if (CollectionUtils.isNotEmpty(orderItemIndexes)) {
			// Set parameters
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("orderId", orchPlan.getPlanContext().getOrderID());
			parameters.put("orchPlan", orchPlan);
			parameters.put("log", LOG);
			parameters.put("orderItemIndexes", orderItemIndexes);

			// Evaluate rules
			try {
				String xqueryFileName = CatalogModuleUriResolver
						.getSystemCatalogUriResolver().safeResolveUri(
								ORDER_COMPONENT_ORDER_ITEM_XQUERY);

				if (ORDER_COMPONENT_ORDER_ITEM_XQUERY.equals(xqueryFileName)) {
					xqueryFileName = ORDER_COMPONENT_ORDER_ITEM_XQUERY_CP;
				}
				XQueryHelper.evaluateListAsNodes(xqueryFileName, null,
						executionContext, orderDocumentNode,
						XQueryExpression.PREDEFINED_NAMESPACES, parameters);
			} catch (Exception e) {
				LOG.error("Error updating External Fulfillment State", e);
				throw new OrchestrationExecutionException(
						"Error updating External Fulfillment State", e);
			}
		}
	}

	@Override
	public void updateExternalFulfillmentState(OrchestrationPlan orchPlan,
			Node orderDocumentNode, Long[] orderItemIndexes)
			throws OrchestrationExecutionException {
		// Copies the array into a list and defers to the collection overload.
		Collection<Long> indexes = new ArrayList<Long>(orderItemIndexes.length);
		Collections.<Long> addAll(indexes, orderItemIndexes);
		updateExternalFulfillmentState(orchPlan, orderDocumentNode, indexes);
	}

	@Override
	public boolean isOrchestrationStarted()
			throws OrchestrationExecutionException {
		// Only components other than the start component count. A plan whose only started
		// component is the start component is not treated as started.
		for (OrderComponent orderComponent : getCacheManagerInstance(
				getOrderId()).getOrderComponents(getOrderId())) {
			// -2 is the node index of the start component
			if (orderComponent.isStarted()
					&& orderComponent.getNodeIndex() != -2L) {
				return true;
			}
		}

		return false;
	}
}
