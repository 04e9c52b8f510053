/*
 * Rebuilds a live orchestration plan from a cached static plan, then overlays cached runtime state
 * onto it. buildFromStaticRepresentation must run first, because it creates the plan that every
 * other method reads; getOrchestrationPlan rejects a null plan. The static build adds order items,
 * then order item dependencies, then components linked to items by key, then transformed items
 * linked to components by node index, then completion and data change dependencies. Later passes
 * copy component state and dependency state from cache, matched by node index or entity key, and
 * buildOrderItemDynamicValues enriches items from the providers inside a solution context.
 */
package oracle.communications.ordermanagement.orchestration.execution.cache.jboss.impl;

import com.brivanex.oms.OMSException;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.OrderItem;
import oracle.communications.ordermanagement.orchestration.execution.TransformedOrderItem;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;
import oracle.communications.ordermanagement.orchestration.execution.dependency.CompletionDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.DataChangeDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrderItemDependency;
import oracle.communications.ordermanagement.orchestration.execution.impl.LocalOrderComponentImpl;
import oracle.communications.ordermanagement.orchestration.execution.provider.FulfillmentStateProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.PlanEnrichmentProvider;
import oracle.communications.ordermanagement.orchestration.generation.Model;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationModelFactory;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationPlanGeneratorException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;

/**
 * This is an utility class responsible for building/refreshing OrchestrationPlan instance from cached components, order items,
 * dependencies and transformed order items.
 *
 * Getting an OrchestrationPlan from cache consists in two steps:
 * 	1) Build a static representation of the orchestration plan:
 * 		This creates order items, order components, transformed order items and static dependencies
 * 		(order item, completion, data change).
 * 	2) Build a dynamic representation of the orchestration plan:
 * 		This is data changing in time. It includes component state, order item fulfillment data and dependency state and
 * 		resolution delay. The entities are not created anew, but their state is refreshed from cache.
 *
 */
public class JBossCacheOrchestrationPlanBuilder {

	/**
	 * Null until buildFromStaticRepresentation runs; each call replaces it, so any dynamic state
	 * applied to an earlier plan is dropped.
	 */
	private OrchestrationPlan orchPlan = null;

	/**
	 * Used only by buildOrderItemDynamicValues to fetch the order type, fulfillment states and
	 * point-of-no-return data.
	 */
	private final FulfillmentStateProvider fulfillmentStateProvider;

	private final PlanEnrichmentProvider orchestrationPlanEnrichmentProvider;

	public JBossCacheOrchestrationPlanBuilder(final FulfillmentStateProvider fulfillmentStateProvider, final PlanEnrichmentProvider orchestrationPlanEnrichmentProvider) {
		this.fulfillmentStateProvider = fulfillmentStateProvider;
		this.orchestrationPlanEnrichmentProvider = orchestrationPlanEnrichmentProvider;
	}

	/**
	 * Builds a new plan sharing the static plan's context, name and fulfillment mode. The order of
	 * the loops matters: items must exist before components look them up by key, and components
	 * must exist before transformed items look them up by node index.
	 */
	public void buildFromStaticRepresentation(final OrchestrationPlan staticOrchPlan) throws OrchestrationExecutionException {
		orchPlan = new OrchestrationPlan(staticOrchPlan.getPlanContext());
		orchPlan.setPlanName(staticOrchPlan.getPlanName());
		orchPlan.setFulfillmentMode(staticOrchPlan.getFulfillmentMode());

		Collection<OrderItem> staticOrderItems = staticOrchPlan.getOrderItems();
		for (OrderItem staticOrderItem : staticOrderItems) {
			OrderItem orderItem = staticOrderItem.copyFromCacheToOrchestrationPlan(orchPlan);
			orchPlan.addOrderItem(orderItem);
		}

		Collection<OrderItemDependency> otherItemDependencies = staticOrchPlan.getOrderItemDependencies();
		// Only the node indexes of the predecessor and successor keys are passed on, so the new
		// dependency refers to nodes by index rather than holding the static plan's key objects.
		for (OrderItemDependency otherItemDependency : otherItemDependencies) {

			Collection<OrderOrchestrationEntityKey> otherSuccessors = otherItemDependency.getSuccessors();

			List<Long> successorNodeIndexes = new ArrayList<Long>();
			for (OrderOrchestrationEntityKey otherSuccessor : otherSuccessors) {
				successorNodeIndexes.add(otherSuccessor.getNodeIndex());
			}

			Collection<OrderOrchestrationEntityKey> otherPredecessors = otherItemDependency.getPredecessors();
			List<Long> predecessorNodeIndexes = new ArrayList<Long>();
			for (OrderOrchestrationEntityKey otherPredecessor : otherPredecessors) {
				predecessorNodeIndexes.add(otherPredecessor.getNodeIndex());
			}

			orchPlan.addOrderItemDependency(
					otherItemDependency.getKey().getNodeIndex(),
					otherItemDependency.getPredecessorOrderId(),
					otherItemDependency.getSuccessorOrderId(),
					predecessorNodeIndexes,
					successorNodeIndexes,
					otherItemDependency.getState(),
					otherItemDependency.getTargetState(),
					otherItemDependency.getTargetStateExpectedTime()
			);
		}

		List<OrderComponent> orgComponents = staticOrchPlan.getOrderComponents();
		for (OrderComponent orgComponent : orgComponents) {

			OrderComponent orderComponent = (OrderComponent) orgComponent.copyFromCache();

			// Validate.isTrue throws IllegalArgumentException for any other component type; the
			// cast on the next line and binding the copy to the new plan rely on this check.
			Validate.isTrue(orderComponent instanceof LocalOrderComponentImpl);
			((LocalOrderComponentImpl) orderComponent).setOrchestrationPlan(orchPlan);
			orchPlan.addOrderComponent(orderComponent);

			// attach the copied order items to the new component
			for (OrderItem orgOrderItem : orgComponent.getOrderItems()) {
				// Looking up by key makes the component hold the new plan's item instance instead
				// of the static one; this depends on the order item loop above having added every
				// item first.
				OrderItem newSourceItem = orchPlan.getOrderItemByKey(orgOrderItem.getKey());
				orderComponent.addOrderItem(newSourceItem);
			}
		}

		// create the transformed order items and establish the relations..
		for (TransformedOrderItem orgTransformedItem : staticOrchPlan.getTransformedOrderItems()) {

			TransformedOrderItem transformedItem = orgTransformedItem.copyFromCacheToOrchestrationPlan(orchPlan);
			orchPlan.addTransformedOrderItem(transformedItem);

			for (OrderComponent orgComponent : orgTransformedItem.getComponents()) {
				// Finds the copy made in the component loop by its node index, which is why
				// components are built before transformed items.
				OrderComponent newComponent = orchPlan.findLocalComponent(orgComponent.getNodeIndex());
				newComponent.addTransformedOrderItem(transformedItem);
			}
		}

		// add static dependencies
		Collection<CompletionDependency> otherCompletionDependencies = staticOrchPlan.getCompletionDependencies();
		for (CompletionDependency otherCompletionDependency : otherCompletionDependencies) {
			orchPlan.addCompletionDependency(
					otherCompletionDependency.getKey().getNodeIndex(),
					otherCompletionDependency.getPredecessorOrderId(),
					otherCompletionDependency.getPredecessorNodeIndex(),
					otherCompletionDependency.getSuccessorNodeIndex(),
					otherCompletionDependency.getItemDetails(),
					otherCompletionDependency.getResolutionDelay(),	// passed as is, not copied
					otherCompletionDependency.getState(),
					otherCompletionDependency.getTargetState(),
					otherCompletionDependency.getTargetStateExpectedTime()
			);
		}

		Collection<DataChangeDependency> otherDataChangeDependencies = staticOrchPlan.getDataChangeDependencies();
		for (DataChangeDependency otherDataChangeDependency : otherDataChangeDependencies) {

			Collection<OrderOrchestrationEntityKey> otherBlockingOrderItems = otherDataChangeDependency.getBlockingOrderItems();
			// Sized to the number of blocking items, since each contributes exactly one node
			// index.
			List<Long> blockingNodeIndexes = new ArrayList<Long>(otherBlockingOrderItems.size());
			for (OrderOrchestrationEntityKey otherItem : otherBlockingOrderItems) {
				blockingNodeIndexes.add(otherItem.getNodeIndex());
			}

			orchPlan.addDataChangeDependency(
					otherDataChangeDependency.getKey().getNodeIndex(),
					otherDataChangeDependency.getPredecessorNodeIndex(),
					otherDataChangeDependency.getSuccessorNodeIndex(),
					otherDataChangeDependency.getItemDetails(),
					blockingNodeIndexes,
					otherDataChangeDependency.getDataChangeNodeId(),
					otherDataChangeDependency.getTransitionName(),
					otherDataChangeDependency.getResolutionDelay(),
					otherDataChangeDependency.getState(),
					otherDataChangeDependency.getTargetState(),
					otherDataChangeDependency.getTargetStateExpectedTime(),
					otherDataChangeDependency.getPathId(),
					otherDataChangeDependency.getDataChangeNodeMnemonicPath()
			);
		}
	}

	/**
	 * Matches each cached component to the plan component with the same node index and copies its
	 * state and history id. A cached index with no match, such as 7, throws "Could not find
	 * component index 7"; components earlier in the collection stay updated. Plan components
	 * absent from the cache keep their static values. Reads the plan field directly, so
	 * buildFromStaticRepresentation must run first.
	 */
	public void buildFromDynamicComponents(Collection<OrderComponent> cachedComponents) throws OrchestrationExecutionException {

		for (OrderComponent sourceOrderComponent : cachedComponents) {
			OrderComponent targetOrderComponent = orchPlan.findLocalComponent(sourceOrderComponent.getNodeIndex());
			if (targetOrderComponent != null) {
				targetOrderComponent.setState(sourceOrderComponent.getState());
				targetOrderComponent.setHistId(sourceOrderComponent.getHistId());
			} else {
				throw new OrchestrationExecutionException(String.format("Could not find component index %d", sourceOrderComponent.getNodeIndex()));
			}
		}
	}

	// build dynamic dependency data...
	public void buildFromDynamicDependencies(final Map<OrderOrchestrationEntityKey, OrchestrationDependency> dependencyMap) {

		// All three dependency kinds are refreshed in one pass over the merged set.
		Collection<OrchestrationDependency> dependencies = getDependencies();

		for (OrchestrationDependency dependency : dependencies) {
			// Dependencies whose key is missing from the map keep the state they were built with.
			OrchestrationDependency cachedDependency = dependencyMap.get(dependency.getKey());
			if (cachedDependency != null) {
				dependency.setState(cachedDependency.getState(), cachedDependency.getTargetState(), cachedDependency.getTargetStateExpectedTime());
				// The cached resolution delay goes through copyFromCache, unlike the static build,
				// which passes delays on unchanged.
				dependency.setResolutionDelay(cachedDependency.getResolutionDelay().copyFromCache());
			}
		}
	}

	/**
	 * Validate.notNull throws a NullPointerException with this message when no static build has
	 * run yet.
	 */
	public OrchestrationPlan getOrchestrationPlan() {
		Validate.notNull(orchPlan, JBossCacheOrchestrationPlanBuilder.class.getName() + ": null orchestration plan");
		return orchPlan;
	}

	public Map<OrderOrchestrationEntityKey, OrchestrationDependency> getOrchestrationDependencies() {
		// A TreeMap keeps entries sorted by dependency key; if two dependencies share a key, the
		// one added later replaces the earlier one.
		Map<OrderOrchestrationEntityKey, OrchestrationDependency> dependencyMap = new TreeMap<OrderOrchestrationEntityKey, OrchestrationDependency>();
		Collection<OrchestrationDependency> dependencies = getDependencies();
		for (OrchestrationDependency dependency : dependencies) {
			dependencyMap.put(dependency.getKey(), dependency);
		}
		return dependencyMap;
	}

	private Collection<OrchestrationDependency> getDependencies() {
		OrchestrationPlan orchPlan = getOrchestrationPlan();

		// The TreeSet orders dependencies by their natural ordering and keeps only the first of
		// any that compare equal, so completion dependencies, added first, win over later kinds
		// that compare equal.
		Collection<OrchestrationDependency> dependencies = new TreeSet<OrchestrationDependency>(orchPlan.getCompletionDependencies());
		dependencies.addAll(orchPlan.getOrderItemDependencies());
		dependencies.addAll(orchPlan.getDataChangeDependencies());
		return dependencies;
	}

	/**
	 * Enriches the order item data of the built orchestration plan.
	 *
	 * @param orderId not used
	 */
	public void buildOrderItemDynamicValues(final long orderId) {
		// The order id used later comes from the plan's context, not from this argument.
		buildOrderItemDynamicValues(getOrchestrationPlan());
	}

	/**
	 * Enriches all order items with last data.
	 *
	 * @param orchPlan an orchestration plan
	 */
	public void buildOrderItemDynamicValues(final OrchestrationPlan orchPlan) {
		// Declared outside the try so the finally block can hand it to exitSolutionContext; it
		// stays null if entering the context throws.
		SolutionContext sctx = null;
		try {
			sctx = SolutionContext.enterSolutionContext(orchPlan.getSolutionContextID());
			Collection<OrderItem> orderItems = orchPlan.getOrderItems();

			// With a null or empty item collection, no provider is called and no enrichment
			// happens, but the context is still entered and exited.
			if (CollectionUtils.isNotEmpty(orderItems)) {

				long orderId = orchPlan.getPlanContext().getOrderID();
				EntityReferenceType orderType;
				// Checked provider and model exceptions here and below are wrapped in
				// RuntimeException with the same message, so the method declares no checked
				// exceptions.
				try {
					orderType = fulfillmentStateProvider.getOrderType(orderId);
				} catch (OMSException e) {
					throw new RuntimeException(e.getMessage(), e);
				}

				Model model;
				try {
					model = OrchestrationModelFactory.getOrchestrationPlanModel();
				} catch (OrchestrationPlanGeneratorException e) {
					throw new RuntimeException(e.getMessage(), e);
				}

				// Only the first item in the collection's iteration order sets the namespace used
				// for every item's fulfillment states; if its spec reference is null, the
				// namespace is null.
				OrderItem firstOrderItem = orderItems.iterator().next();

				String fulfillmentStateNamespace;
				if (firstOrderItem.getOrderItemSpecRef() != null) {
					fulfillmentStateNamespace = model.getEntityNamespace(firstOrderItem.getOrderItemSpecRef());
				} else {
					fulfillmentStateNamespace = null;
				}

				// Fulfillment states are requested before point-of-no-return data, and both before
				// enrichment. Any return values are ignored, so results reach the items only
				// through what the providers do with the passed collection.
				fulfillmentStateProvider.getFulfillmentStates(orderId, orderType, orderItems, fulfillmentStateNamespace);
				fulfillmentStateProvider.getOrderItemPoNR(orderId, orderType, orderItems);

				// Catches every Exception, runtime ones included, and rethrows it wrapped in
				// RuntimeException.
				try {
					orchestrationPlanEnrichmentProvider.enrich(orchPlan);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage(), e);
				}
			}
		} finally {
			// Runs on success and on every exception path, so the context entered above is always
			// exited.
			SolutionContext.exitSolutionContext(sctx);
		}
	}
}
