/*
 * Turns a source order document into an orchestration plan. Order item elements picked by an
 * XQuery become order items in a root holder component; optional provider functions transform
 * them. The sequence's stages then run in dependency order, each decomposing items into order
 * components keyed by ancestor path, spec and stage. Components are linked through product-spec
 * transitions, orchestration dependencies and order-item hierarchies. Durations, the order start
 * date and a pessimistic duration are computed, and everything goes to a plan builder. Static
 * state in OrderComponent and OrchestrationXQueryFunctions is set and cleared between these steps,
 * so their order matters.
 */
package oracle.communications.ordermanagement.orchestration.generation;

import com.brivanex.oms.view.rule.ViewRuleContext;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractExpressionRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractOrderItemAssociation;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractOrderItemRelationship;
import com.oracle.xmlns.communications.ordermanagement.model.DecompositionRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityType;
import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentModeType;
import com.oracle.xmlns.communications.ordermanagement.model.IdentityIntersectionOrderItemRelationship;
import com.oracle.xmlns.communications.ordermanagement.model.InlineConditionType;
import com.oracle.xmlns.communications.ordermanagement.model.MatchingOrderComponentIdOrderItemAssocation;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationConditionRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationConditionType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationDependencyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationDependencyType.From;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationModelType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanOrderComponent;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationProcessType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationSequenceRefType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationSequenceType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationStageType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemHierarchyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemPropertyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpec;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpecOrderItemRelationship;
import com.oracle.xmlns.communications.ordermanagement.model.PropertyCorrelationOrderItemAssociation;
import com.oracle.xmlns.communications.ordermanagement.model.ProviderFunctionRefType;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.orchestration.generation.OrderComponent.Dependency;
import oracle.communications.ordermanagement.orchestration.generation.OrderComponent.Key;
import oracle.communications.ordermanagement.orchestration.generation.OrderComponent.KeyPart;
import oracle.communications.ordermanagement.orchestration.generation.OrderComponent.OrderItemDependency;
import oracle.communications.ordermanagement.orchestration.generation.dom.DependentOrderComponentsElement;
import oracle.communications.ordermanagement.orchestration.generation.dom.OrchDocument;
import oracle.communications.ordermanagement.orchestration.transformation.OrderTransformationManager;
import oracle.communications.ordermanagement.rule.XMLRuleException;
import oracle.communications.ordermanagement.rule.impl.BaseXMLRuleContext;
import oracle.communications.ordermanagement.util.DateUtil;
import oracle.communications.ordermanagement.util.stats.ExecutionStats;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsCollector;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsTimer;
import oracle.communications.ordermanagement.util.xml.XMLHelper;
import oracle.communications.ordermanagement.xmlmetadata.EntityKey;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.collections4.set.ListOrderedSet;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.impl.xpath.XPathException;
import org.apache.xmlbeans.GDate;
import org.apache.xmlbeans.GDuration;
import org.apache.xmlbeans.XmlException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds only static members; the private constructor at the end keeps it from being instantiated.
 * createOrchestrationPlan is the entry point that drives the private helpers below.
 */
public final class OrchestrationPlanGeneratorImpl {

	private static final Log LOG = LogFactory
			.getLog(OrchestrationPlanGeneratorImpl.class);

	/**
	 * Stats collector for this class. createOrchestrationPlan times every call under a
	 * per-sequence name, while createOrderItems starts its own timer only when the collector is
	 * registered.
	 */
	private static final ExecutionStatsCollector STATS = ExecutionStats
			.getCollector(OrchestrationPlanGeneratorImpl.class);

	static final String PIP_NAMESPACE = "http://xmlns.oracle.com/communications/ordermanagement/aiacom24/orderToActivatePip";

	@SuppressWarnings("unused")
	private static final int MAX_TESTS = 1;

	// Parameters passed to every XQuery evaluation.
	private static Map<String, Object> XQUERY_CTX_PARAMS = Collections
			.<String, Object> singletonMap("log", LOG);

	/**
	 * Serializes the orchestration plan as pretty-printed XML to the writer.
	 * 
	 * @param orchestrationPlan
	 * @param writer
	 * @throws IOException
	 */
	protected static void serializeOrchestrationPlan(
			OrchestrationPlan orchestrationPlan, Writer writer)
			throws IOException {
		OrchestrationPlanSerializer serializer = new OrchestrationPlanSerializer();
		// The serializer gets the sequence, the original and transformed order items, the
		// per-stage component maps, the hierarchies and the fulfillment mode as separate arguments
		// and builds one DOM element from them. The writer then receives that element's
		// pretty-printed text in a single append.
		Element orchestrationElement = serializer.toDom(
				orchestrationPlan.getOrchestrationSequence(),
				orchestrationPlan.getAllOrderItems(),
				orchestrationPlan.getTransformedOrderItems(),
				orchestrationPlan.getAllStagesOrderComponentContents(),
				orchestrationPlan.getOrderItemHierarchyMap(),
				orchestrationPlan.getPhysicalHierarchy(),
				orchestrationPlan.getFulfillmentMode());

		writer.append(XMLHelper.prettyPrintXML(orchestrationElement));
	}

	/**
	 * Create an orchestration plan based on the specified orchestration
	 * process and source document.
	 * 
	 * @param orchProcess
	 *            The orchestration process whose decomposition sequence is
	 *            used.
	 * @param model
	 *            The CRM Model. This contains information for the OM Model
	 *            Extended points.
	 * @param sourceDocument
	 *            The source document to be used for processing the orchestration
	 *            sequence and generating the plan
	 * @throws Exception
	 */
	public static OrchestrationPlan createOrchestrationPlan(
			OrchestrationProcessType orchProcess, Model model,
			Document sourceDocument) throws Exception {
		// Delegates with a base order id of -1, which reaches OrderItemFactory.createOrderItem
		// unchanged for each order item element.
		return createOrchestrationPlan(orchProcess, model, sourceDocument, -1L);
	}

	/**
	 * Create an orchestration plan based on the specified orchestration
	 * process and source document.
	 * 
	 * @param orchProcess
	 *            The orchestration process whose decomposition sequence is
	 *            used.
	 * @param model
	 *            The CRM Model. This contains information for the OM Model
	 *            Extended points.
	 * @param sourceDocument
	 *            The source document to be used for processing the orchestration
	 *            sequence and generating the plan
	 * @param baseOrderId
	 *            The base number for synthetic order identifiers, passed on to
	 *            the order item factory.
	 * @throws Exception
	 */
	public static OrchestrationPlan createOrchestrationPlan(
			OrchestrationProcessType orchProcess, Model model,
			Document sourceDocument, long baseOrderId) throws Exception {
		// The process names its decomposition sequence by name and namespace; the same pair builds
		// the timer name and drives the model lookup below.
		OrchestrationSequenceRefType sequenceRef = orchProcess
				.getDecomposition();
		String sequenceNamespace = sequenceRef.getNamespace();
		String sequenceName = sequenceRef.getName();
		// The timer name embeds the sequence in brace notation, so each sequence gets its own
		// statistics. A sequence named Seq in namespace urn:x is timed as
		// createOrchestrationPlan-{urn:x}Seq.
		ExecutionStatsTimer timer = STATS
				.startTimer("createOrchestrationPlan-" + "{"
						+ sequenceNamespace + "}" + sequenceName);
		// The finally block resets OrderComponent and stops the timer whether the plan is built or
		// an exception escapes.
		try {
			// Make the model available to the XQuery extension functions.
			OrchestrationXQueryFunctions.setCurrentModel(model);
			// OrderComponent keeps static state that is later queried per stage through
			// getOrderComponentsAtStage. Resetting it before building, and again in the finally
			// block, keeps components of one plan out of the next.
			OrderComponent.reset();
			OrchestrationSequenceType orchestrationSequence = (OrchestrationSequenceType) model
					.getEntity(sequenceName, sequenceNamespace,
							OrchestrationSequenceType.type);
			// One rule context is shared by every condition and dependency evaluation made while
			// this plan is built.
			ViewRuleContext executionContext = new BaseXMLRuleContext();
			// The fulfillment mode is resolved first because item creation, stage decomposition,
			// transition lookup and duration calculation all take it as input.
			FulfillmentModeType fulfillmentMode = getFulfillmentModeFromPropertyValue(
					model, orchestrationSequence, sourceDocument);
			OrderItemSpec orderItemSpec = model.getEntity(orchestrationSequence
					.getOrderItem());
			// Elements chosen by the sequence's order item selector, evaluated against the
			// document element. Their order becomes the order in which order items are created.
			Collection<Node> results = getOrderItemElements(model,
					sourceDocument, orchestrationSequence, executionContext);
			// Root holder component containing every order item. Independent stages decompose from
			// it, and the transition and association steps read its items and product specs.
			OrderComponent allItemsComponent = createOrderItems(model,
					sourceDocument, orderItemSpec, results, executionContext,
					fulfillmentMode, baseOrderId);
			Collection<OrderItem> allOrderItems = allItemsComponent
					.getOrderItems();
			if (LOG.isDebugEnabled()) {
				LOG.debug("line count[" + allOrderItems.size() + "]");
			}
			// Hierarchies of the original items are built first. Hierarchies of transformed items
			// are merged into the same map after the provider functions run.
			Map<OrderItemHierarchyType, Collection<OrderItem>> orderItemHierarchyMap = OrderItemHierarchyBuilder
					.buildAllHierarchies(model, orderItemSpec, allOrderItems);

			// Apply the configured provider functions to the order items.
			OtmProcessor otm = null;
			ProviderFunctionRefType[] providerFunctionRefs = orchProcess
					.getProviderFunctionArray();
			// An OtmProcessor is made only when the process lists at least one provider function.
			// Each function is applied in array order to the same source items. Otherwise otm
			// stays null, which later decides how the plan is built.
			if (ArrayUtils.isNotEmpty(providerFunctionRefs)) {
				otm = new OtmProcessor(OrderTransformationManager.makeInstance());
				otm.setModel(model);
				otm.setTransformationContext(sourceDocument
						.getDocumentElement());
				otm.setCartridgeId(SolutionContext.getSolutionContext());
				otm.setSourceItems(allOrderItems);
				for (ProviderFunctionRefType providerFunctionRef : providerFunctionRefs) {
					otm.transform(providerFunctionRef);
				}
			}

			// Add the hierarchies of the transformed order items.
			if (otm != null) {
				// Transformed items are grouped by order item spec, and their hierarchies are
				// merged into the shared map. Because putAll replaces existing keys, a hierarchy
				// type produced by a later spec overrides an earlier entry for that same type.
				for (Entry<OrderItemSpec, TransformedOrderItems> itemsBySpec : otm
						.getResults().asItemsBySpec().entrySet()) {
					OrderItemSpec spec = itemsBySpec.getKey();
					TransformedOrderItems items = itemsBySpec.getValue();
					Map<OrderItemHierarchyType, Collection<OrderItem>> hierForSpec = OrderItemHierarchyBuilder
							.buildAllHierarchies(model, spec,
									items.asOpgItems());
					orderItemHierarchyMap.putAll(hierForSpec);
				}
			}

			// Stays null when the order item spec defines no physical hierarchy.
			String physicalHierarchy = null;
			if (orderItemSpec.isSetPhysicalHierarchy()) {
				physicalHierarchy = orderItemSpec.getPhysicalHierarchy()
						.getStringValue();
			}

			// Mutable copy of the stages, keyed by stage name. getReadyStages removes finished
			// stages from it, which ends the loop below without changing the map the model
			// returned.
			Map<String, OrchestrationStageType> remainingStages = new HashMap<String, OrchestrationStageType>();
			remainingStages.putAll(model.getSequenceStages(orchestrationSequence));

			// Insertion-ordered, so stages keep the order in which they were processed. Dependent
			// stages look up their ancestors' contents here, so an ancestor's entry must be
			// present before its dependents run.
			Map<OrchestrationStageType, Map<OrderComponentSpec, Map<OrderComponent.Key, OrderComponent>>> allStagesOrderComponentContents = ListOrderedMap
					.listOrderedMap(new HashMap<OrchestrationStageType, Map<OrderComponentSpec, Map<OrderComponent.Key, OrderComponent>>>());
			Collection<OrchestrationStageType> readyStages = Collections
					.emptySet();

			// Each pass drops the stages processed in the previous pass and runs those whose
			// dependsOn stages are all gone. For stages A, B depending on A, and C depending on B:
			// pass one runs A, pass two B, pass three C. Pass four removes C and returns no
			// stages, leaving the map empty so the loop ends.
			while (!remainingStages.isEmpty()) {
				readyStages = getReadyStages(remainingStages, readyStages);
				for (OrchestrationStageType readyStage : readyStages) {
					processSequenceStage(model, orchestrationSequence,
							fulfillmentMode, readyStage, allItemsComponent,
							allStagesOrderComponentContents, executionContext);
				}
			}

			// Runs only after every stage has its components, because transitions and
			// orchestration dependencies join components created for different specs at the same
			// stage.
			determineDependenciesForAllStages(model, orchestrationSequence,
					fulfillmentMode, allItemsComponent, executionContext);

			// The dependency hierarchy is optional. When it is absent, no hierarchy-based or
			// inferred dependencies are added.
			OrderItemHierarchyType orderItemDependencyHierarchyDef = null;
			if (orderItemSpec.isSetDependencyHierarchy()) {
				orderItemDependencyHierarchyDef = model.getHierarchy(
						orderItemSpec, orderItemSpec.getDependencyHierarchy()
								.getStringValue());
			}

			// These three collections are filled by determineOrderItemHierarchyDependencies. They
			// are reused unchanged by the inferred-dependency step after the durations are
			// computed.
			List<OrderItemHierarchyType> completionHierarchies = new ArrayList<OrderItemHierarchyType>();
			Map<OrderItem, Set<OrderComponent>> startComponents = new HashMap<OrderItem, Set<OrderComponent>>();
			Map<OrderItem, Set<OrderComponent>> endComponents = new HashMap<OrderItem, Set<OrderComponent>>();

			if (orderItemDependencyHierarchyDef != null) {
				determineOrderItemHierarchyDependencies(
						orderItemDependencyHierarchyDef, model, orderItemSpec,
						allOrderItems, orderItemHierarchyMap,
						allStagesOrderComponentContents, completionHierarchies,
						startComponents, endComponents);
			}

			// Filled by calculateOrderComponentOrderStartDate. Final components come from every
			// order item; independent ones are the executable components that report
			// isIndependent.
			Set<OrderComponent> finalOrderComponents = new HashSet<OrderComponent>();
			Set<OrderComponent> independentOrderComponents = new HashSet<OrderComponent>();

			/*
			 * Make the customer order available while the component durations
			 * are calculated.
			 */
			OrchestrationXQueryFunctions.setCustomerOrder(sourceDocument);
			// The customer order is available to the extension functions only while durations are
			// calculated, and is cleared right after.
			Date orderStartDate = calculateOrderComponentOrderStartDate(model,
					fulfillmentMode, allOrderItems,
					allStagesOrderComponentContents, finalOrderComponents,
					independentOrderComponents);
			OrchestrationXQueryFunctions.clearCustomerOrder();

			// Works on the dependency graph as it stands here, before any inferred dependencies
			// have been added.
			GDuration pessimisticOrderDuration = getPessimisticOrderDuration(
					orderStartDate, independentOrderComponents,
					finalOrderComponents);

			// Inferred dependencies are added only after the start date and pessimistic duration
			// have been computed, so they affect neither value.
			if (orderItemDependencyHierarchyDef != null) {
				determineInferredDependenciesFromOrderItemDependencyHierarchy(
						orderItemDependencyHierarchyDef, orderItemHierarchyMap
								.get(orderItemDependencyHierarchyDef),
						completionHierarchies, startComponents, endComponents);
			}

			/*
			 * The XQuery extension functions no longer need the model
			 */
			OrchestrationXQueryFunctions.clearCurrentModel();

			/*
			 * Generate OrchestrationPlan Model
			 */
			OrchestrationPlan.Builder builder = OrchestrationPlan.builder()
					.withOrchestrationSequence(orchestrationSequence)
					.withAllItemsComponent(allItemsComponent)
					.withAllStagesOrderComponentContents(
							allStagesOrderComponentContents)
					.withOrderItemHierarchyMap(orderItemHierarchyMap)
					.withPhysicalHierarchy(physicalHierarchy)
					.withStartDate(orderStartDate)
					.withPessimisticDuration(pessimisticOrderDuration)
					.withFulfillmentMode(fulfillmentMode);
			// With transformations, the transformed items become part of the plan. addToComponents
			// needs the finished plan's components, so it runs after createPlan.
			final OrchestrationPlan plan;
			if (otm != null) {
				plan = builder.withTransformedOrderItems(otm.getResults())
						.createPlan();
				otm.addToComponents(plan.getAllComponents());
			} else {
				plan = builder.createPlan();
			}

			return plan;
		} finally {
			OrderComponent.reset();
			timer.stop();
		}
	}

	/**
	 * Finds each order item's start components (those with no dependency) and end components
	 * (those no other of its components depends on) among the executable components. It then picks
	 * the completion hierarchies and adds component dependencies along the dependency hierarchy.
	 * The start and end maps are output parameters that are reused later for inferred
	 * dependencies.
	 */
	private static void determineOrderItemHierarchyDependencies(
			OrderItemHierarchyType orderItemDependencyHierarchyDef,
			Model model,
			OrderItemSpec orderItemSpec,
			Collection<OrderItem> allOrderItems,
			Map<OrderItemHierarchyType, Collection<OrderItem>> orderItemHierarchyMap,
			Map<OrchestrationStageType, Map<OrderComponentSpec, Map<Key, OrderComponent>>> allStagesOrderComponentContents,
			List<OrderItemHierarchyType> completionHierarchies,
			Map<OrderItem, Set<OrderComponent>> startComponents,
			Map<OrderItem, Set<OrderComponent>> endComponents) {

		// Output list of every executable component, read here only for the debug dump at the end.
		List<OrderComponent> allExecutableComponents = new ArrayList<OrderComponent>();

		Map<OrderItem, Set<OrderComponent>> orderItemComponents = buildOrderItemToRequiredExecutableComponentMap(
				model, allStagesOrderComponentContents,
				allExecutableComponents);

		// determine the start, end components of the orderItems.
		for (Entry<OrderItem, Set<OrderComponent>> entry : orderItemComponents
				.entrySet()) {
			// Both sets start with all of the item's components and are then narrowed. For an item
			// in components A, B and C, where B depends on A and C on B, starts ends as {A} and
			// ends as {C}. A dependency on another item's component still removes the dependent
			// component from starts.
			Set<OrderComponent> starts = new HashSet<OrderComponent>(
					entry.getValue());
			Set<OrderComponent> ends = new HashSet<OrderComponent>(
					entry.getValue());
			startComponents.put(entry.getKey(), starts);
			endComponents.put(entry.getKey(), ends);
			for (OrderComponent component : entry.getValue()) {
				// start components are those that do not have a dependency.
				// End components are those that no other component depends on.
				Collection<Dependency> dependencies = component
						.getDependencies();
				if (!dependencies.isEmpty()) {
					// remove the component from the set of startComponents
					starts.remove(component);
					for (Dependency dep : dependencies) {
						// remove dependents from the set of end components.
						ends.remove(dep.getDependentOn());
					}
				}
			}
		}
		if (LOG.isDebugEnabled()) {
			for (OrderItem item : orderItemComponents.keySet()) {
				StringBuilder buffer = new StringBuilder();
				buffer.append("\nitem: [").append(item.getName())
						.append("]\nstart components:\n");
				for (OrderComponent startComponent : startComponents.get(item)) {
					buffer.append("\t[").append(startComponent.toString())
							.append("]\n");
				}
				buffer.append("end components:\n");
				for (OrderComponent endComponent : endComponents.get(item)) {
					buffer.append("\t[").append(endComponent.toString())
							.append("]\n");
				}
				LOG.debug(buffer);
			}
		}

		// build a set of intra-order-item hierarchies that we use to
		// determine parent child dependencies that are based on completion
		// exclusive of the orderItemDependencyHierarchyDef.
		for (OrderItemHierarchyType hierarchyDef : orderItemHierarchyMap
				.keySet()) {
			// Identity comparison against the dependency hierarchy. Any other hierarchy flagged
			// useForChildCompletionDependency becomes a completion hierarchy.
			if (orderItemDependencyHierarchyDef != hierarchyDef
					&& hierarchyDef.isSetUseForChildCompletionDependency()
					&& hierarchyDef.getUseForChildCompletionDependency()) {
				completionHierarchies.add(hierarchyDef);
			}
		}

		// Roots of the dependency hierarchy seed the breadth-first walk that links parent end
		// components to child start components.
		determineDependenciesFromOrderItemDependencyHierarchy(
				orderItemDependencyHierarchyDef,
				orderItemHierarchyMap.get(orderItemDependencyHierarchyDef),
				completionHierarchies, startComponents, endComponents);

		if (LOG.isDebugEnabled()) {
			for (OrderComponent executableComponent : allExecutableComponents) {
				StringBuilder buffer = new StringBuilder();
				buffer.append("Component [")
						.append(executableComponent.toString())
						.append("] has [")
						.append(executableComponent.getDependencies().size())
						.append("] dependencies\n");
				for (Dependency dependency : executableComponent
						.getDependencies()) {
					buffer.append("\tdependent on ["
							+ dependency.getDependentOn().toString() + "]\n");
				}
				LOG.debug(buffer.toString());
			}
		}
	}

	/**
	 * Propagates adjusted completion dates from each independent component through its successors.
	 * It then returns the latest adjusted completion among final components that have no
	 * successors. The search starts from now, so the result is never earlier than the current
	 * time.
	 */
	private static Date calcExpectedCompletionDate(Date orderStartDate,
			Collection<OrderComponent> independentOrderComponents,
			Collection<OrderComponent> finalOrderComponents) {
		Date currentDate = new Date();

		for (OrderComponent component : independentOrderComponents) {
			// Independent components start the walk with no forward delay.
			GDuration zeroDelay = new GDuration();
			GDuration firstDateOffset = new GDuration();

			// A component whose start lies in the past is pushed forward by how far past it is; a
			// start 90 seconds ago gives a positive duration of 90 seconds. This offset is handed
			// to every successor, which applies it only when its own start is also in the past.
			if (component.getStartDate().before(currentDate)) {
				long firstDateOffsetMillis = (currentDate.getTime() - component
						.getStartDate().getTime());
				firstDateOffset = new GDuration(1, 0, 0, 0, 0, 0, 0,
						new BigDecimal(firstDateOffsetMillis / 1000.0));
			}
			// A fresh visited set is made per independent component. A successor reachable from
			// two independent components is therefore walked once from each, and the later walk
			// overwrites its adjusted completion date.
			Set<Key> adjustOrderCompletionOrderComponentKeySet = new HashSet<>();
			adjustComponentCompletion(currentDate, component, zeroDelay,
					firstDateOffset, adjustOrderCompletionOrderComponentKeySet);

		}

		// Starts at now and only ever moves to later dates.
		Date orderCompleteDate = currentDate;
		for (OrderComponent orderComponent : finalOrderComponents) {
			if ((orderComponent.getSuccessorOrderComponents().isEmpty())
					&& (orderComponent.getAdjustedCompletionDate().after(
							orderCompleteDate))) {
				orderCompleteDate = orderComponent.getAdjustedCompletionDate();
			}
		}
		return orderCompleteDate;
	}

	/**
	 * Sets this component's adjusted completion date from its own dates, the delay inherited from
	 * its predecessor and its latest dependency resolution date. It then recurses into successors
	 * not yet visited in this walk, passing on only the extra delay found here.
	 */
	private static void adjustComponentCompletion(Date currentDate,
			OrderComponent component, GDuration forwardDelay,
			GDuration firstDateOffset,
			Set<Key> processedOrderComponentKeySet) {
		List<OrderComponent> orderComponents = component
				.getSuccessorOrderComponents();
		Collection<Dependency> incomingDependencies = component
				.getDependencies();
		// Latest non-null resolution date among incoming dependencies. Dependencies without a
		// resolution date are ignored, and if none has one, latestDate stays null.
		Date latestDate = null;
		for (Dependency dependency : incomingDependencies) {
			Date dependencyDate = dependency.getDateResolution();
			if (dependencyDate == null) {
				continue;
			}
			if (latestDate == null || dependencyDate.after(latestDate)) {
				latestDate = dependencyDate;
			}
		}

		// Both dates are shifted by the delay inherited from the predecessor, so the component's
		// own duration is kept.
		Date calculatedStartDate = (new GDate(component.getStartDate()))
				.add(forwardDelay).getDate();
		Date newCompletionDate = new GDate(component.getCompletionDate())
				.add(forwardDelay).getDate();

		// The past-start offset is added only when this component's own start is before now.
		if (component.getStartDate().before(currentDate)) {
			calculatedStartDate = new GDate(calculatedStartDate)
					.add(firstDateOffset).getDate();
			newCompletionDate = new GDate(newCompletionDate)
					.add(firstDateOffset).getDate();
		}

		GDuration diffDuration = new GDuration();

		// If a dependency resolves after the shifted start, completion is pushed by the gap. With
		// a shifted start of 10:00 and the latest resolution at 10:05, completion moves 300
		// seconds later and successors inherit that 300-second delay. Otherwise successors inherit
		// a zero duration.
		if (latestDate != null && latestDate.after(calculatedStartDate)) {
			long diffMillis = (latestDate.getTime() - calculatedStartDate
					.getTime());
			diffDuration = new GDuration(1, 0, 0, 0, 0, 0, 0, new BigDecimal(
					diffMillis / 1000.0));
			newCompletionDate = (new GDate(newCompletionDate))
					.add(diffDuration).getDate();
		}
		component.setAdjustedCompletionDate(newCompletionDate);
		if (orderComponents.isEmpty()) {
			return;
		}
		for (OrderComponent acomponent : orderComponents) {
			// Set.add returns false for a key already seen in this walk, so shared successors and
			// cycles are entered only once. The starting component's own key is never added to the
			// set.
			if (!processedOrderComponentKeySet.add(acomponent.getKey())) {
				continue;
			}
			adjustComponentCompletion(currentDate, acomponent, diffDuration,
					firstDateOffset, processedOrderComponentKeySet);
		}
	}

	/**
	 * Collects final components from all order items. Then, for each executable component, once
	 * per key, it marks redundant dependencies, calculates durations and gathers the independent
	 * ones. The earliest start among independent components becomes the order start, or now when
	 * there is none.
	 */
	private static Date calculateOrderComponentOrderStartDate(
			Model model,
			FulfillmentModeType fulfillmentMode,
			Collection<OrderItem> allOrderItems,
			Map<OrchestrationStageType, Map<OrderComponentSpec, Map<Key, OrderComponent>>> allStagesOrderComponentContents,
			Set<OrderComponent> finalOrderComponents,
			Set<OrderComponent> independentOrderComponents) throws Exception {

		for (OrderItem orderItem : allOrderItems) {
			finalOrderComponents.addAll(orderItem.getFinalOrderComponents());
		}
		// Components are deduplicated by key because one component can be registered under several
		// spec maps of a stage, and its durations should be calculated once.
		Set<Key> processedOrderComponentKeySet = new HashSet<>();
		for (Map<OrderComponentSpec, Map<Key, OrderComponent>> stageOrderComponentMap : allStagesOrderComponentContents
				.values()) {
			for (Map<Key, OrderComponent> orderComponentMap : stageOrderComponentMap
					.values()) {
				for (OrderComponent orderComponent : orderComponentMap.values()) {
					if (model
							.isExecutable(orderComponent.getOrderComponentSpec())
							&& processedOrderComponentKeySet.add(orderComponent
									.getKey())) {
						// Redundant dependencies are marked before durations are calculated,
						// within the same pass over each component.
						orderComponent.markRedundantDependencies();
						orderComponent.calculateDurations(model,
								fulfillmentMode);
						if (orderComponent.isIndependent()
								&& !independentOrderComponents
										.contains(orderComponent)) {
							independentOrderComponents.add(orderComponent);
						}
					}
				}
			}
		}
		Date orderStartDate = null;
		// Earliest start date among the independent components; on a tie, the first one found is
		// kept.
		for (OrderComponent orderComponent : independentOrderComponents) {
			if ((orderStartDate == null)
					|| (orderComponent.getStartDate()
							.before(orderStartDate))) {
				orderStartDate = orderComponent.getStartDate();
			}
		}
		// With no independent component, the order is taken to start now.
		if (orderStartDate == null) {
			orderStartDate = new Date();
		}
		if (LOG.isDebugEnabled()) {
			for (Map<OrderComponentSpec, Map<Key, OrderComponent>> stageOrderComponentMap : allStagesOrderComponentContents
					.values()) {
				for (Map<Key, OrderComponent> orderComponentMap : stageOrderComponentMap
						.values()) {
					for (Entry<Key, OrderComponent> keyAndOrderComponent : orderComponentMap
							.entrySet()) {
						OrderComponent orderComponent = keyAndOrderComponent
								.getValue();
						if (model.isExecutable(orderComponent
								.getOrderComponentSpec())) {
							LOG.debug("Component " + orderComponent.toString()
									+ " start date "
									+ orderComponent.getStartDate());
						}
					}
				}
			}
			LOG.debug("Calculated Order Start Date " + orderStartDate);
		}
		return orderStartDate;
	}

	/**
	 * Returns the duration from the effective start to the expected completion, where the
	 * effective start is the later of the order start and now. An order starting tomorrow is
	 * measured from tomorrow; one that started yesterday is measured from now, matching
	 * calcExpectedCompletionDate's floor of the current time.
	 */
	private static GDuration getPessimisticOrderDuration(Date orderStartDate,
			Set<OrderComponent> independentOrderComponents,
			Set<OrderComponent> finalOrderComponents) {

		Date orderCompleteDate = calcExpectedCompletionDate(orderStartDate,
				independentOrderComponents, finalOrderComponents);

		Date effectiveStartDate = orderStartDate.after(Calendar.getInstance()
				.getTime()) ? orderStartDate : Calendar.getInstance().getTime();
		if (LOG.isDebugEnabled()) {
			LOG.debug("Order Expected Start and Completion Date "
					+ effectiveStartDate + " " + orderCompleteDate);
		}
		return DateUtil.getDuration(
				effectiveStartDate, orderCompleteDate);
	}

	/**
	 * Determines the fulfillment mode of the orchestration sequence by
	 * evaluating its fulfillment mode expression against the source document.
	 * 
	 * @param model
	 * @param orchestrationSequence
	 * @param sourceDocument
	 * @return
	 * @throws XMLRuleException
	 */
	private static FulfillmentModeType getFulfillmentModeFromPropertyValue(
			Model model,
			OrchestrationSequenceType orchestrationSequence,
			Document sourceDocument) throws XMLRuleException {
		final FulfillmentModeType fulfillmentMode;
		OrchestrationSequenceType.FulfillmentMode mode = orchestrationSequence
				.getFulfillmentMode();
		// A configured mode is evaluated as an XQuery returning nodes against the source document.
		// The resolver matches those nodes to a fulfillment-mode entity in the sequence's
		// namespace.
		if (mode != null) {
			AbstractExpressionRuleType fulfillmentModeExpression = orchestrationSequence
					.getFulfillmentMode().getFulfillmentModeRefExpression();
			List<Node> fulfillmentModeRefNodes = model
					.getXQueryExpressionRuleHelper().evaluateListAsNodes(
							fulfillmentModeExpression, sourceDocument,
							XQUERY_CTX_PARAMS);
			XQueryEntityResolver entityResolver = new XQueryEntityResolver(
					model);
			EntityType entity = entityResolver.findEntity(
					FulfillmentModeType.type, fulfillmentModeRefNodes,
					orchestrationSequence.getNamespace());
			// A resolved entity that is not a fulfillment mode, such as null, falls back to
			// Model.EMPTY_FULFILLMENT_MODE and is only logged at debug level.
			if (entity instanceof FulfillmentModeType) {
				fulfillmentMode = (FulfillmentModeType) entity;
			} else {
				fulfillmentMode = Model.EMPTY_FULFILLMENT_MODE;
				if (LOG.isDebugEnabled()) {
					LOG.debug("No fulfillment mode found for orchestration sequence: "
							+ orchestrationSequence.getNamespace()
							+ ":"
							+ orchestrationSequence.getName());
				}
			}
		} else {
			fulfillmentMode = Model.EMPTY_FULFILLMENT_MODE;
			if (LOG.isDebugEnabled()) {
				LOG.debug("No fulfillment mode configured for orchestration sequence: "
						+ orchestrationSequence.getNamespace()
						+ ":"
						+ orchestrationSequence.getName());
			}
		}
		return fulfillmentMode;
	}

	/**
	 * Create the CRM model using the XML from the specified reader.
	 * 
	 * @return The CRM model
	 * @throws IOException
	 */
	protected static Model createOrchestrationModel(Reader reader)
			throws XmlException, IOException {
		// Parses the XML into the model type and delegates to the single-model overload.
		OrchestrationModelType orchestrationModel = Model
				.parseOrchestrationModel(reader);
		return createOrchestrationModel(orchestrationModel);
	}

	/**
	 * Create the CRM model using the specified orchestration model.
	 * 
	 * @return The CRM model
	 */
	protected static Model createOrchestrationModel(
			OrchestrationModelType modelType) throws XmlException {
		return new Model(modelType);
	}

	/**
	 * Create the CRM model using the specified orchestration models.
	 * 
	 * @return The CRM model
	 */
	protected static Model createOrchestrationModel(
			Collection<OrchestrationModelType> modelTypes) {
		return new Model(modelTypes);
	}

	/**
	 * Creates the stage's component map and registers it under the stage before filling it. A
	 * stage with no dependsOn stages decomposes from all order items. Otherwise it decomposes from
	 * each ancestor stage's components in turn, first by product spec plans and then by
	 * decomposition rules.
	 */
	private static void processSequenceStage(
			Model model,
			OrchestrationSequenceType orchestrationSequence,
			FulfillmentModeType fulfillmentMode,
			OrchestrationStageType currentStage,
			OrderComponent allItemsComponent,
			Map<OrchestrationStageType, Map<OrderComponentSpec, Map<Key, OrderComponent>>> allStagesOrderComponentContents,
			ViewRuleContext executionContext) throws Exception {

		// The map is stored in the shared map by reference before it is filled; later stages read
		// the filled contents through that same reference.
		Map<OrderComponentSpec, Map<Key, OrderComponent>> currentStageOrderComponentContents = new HashMap<OrderComponentSpec, Map<Key, OrderComponent>>();
		allStagesOrderComponentContents.put(currentStage,
				currentStageOrderComponentContents);
		// getReadyStages releases a stage only after every pending dependsOn stage has been
		// processed, so ancestor contents are present for the lookups in the dependent-stage
		// helpers.
		if (ArrayUtils.isEmpty(currentStage.getDependsOnStageArray())) {
			processIndependentStage(model, fulfillmentMode, currentStage,
					allItemsComponent, executionContext,
					currentStageOrderComponentContents);

		} else {
			for (String ancestorStageName : currentStage
					.getDependsOnStageArray()) {
				processProductSpecsForDependentStage(model,
						orchestrationSequence, fulfillmentMode, currentStage,
						allStagesOrderComponentContents, executionContext,
						currentStageOrderComponentContents, ancestorStageName);
				processRulesForDependentStage(model, orchestrationSequence,
						currentStage, allStagesOrderComponentContents,
						executionContext, currentStageOrderComponentContents,
						ancestorStageName);
			}
		}
	}

	/**
	 * Links components stage by stage, skipping stages that produce no executable components.
	 * Within a stage, product-spec transitions come first, then model-wide orchestration
	 * dependencies, then associated order items.
	 */
	protected static void determineDependenciesForAllStages(
			Model model,
			OrchestrationSequenceType orchestrationSequence,
			FulfillmentModeType fulfillmentMode,
			OrderComponent allItemsComponent, ViewRuleContext executionContext)
			throws Exception {
		// Shared across stages. Since each key includes the stage, a transition is handled at most
		// once per stage even when several product specs offer it.
		Set<MultiKey> processedDependencies = new HashSet<>();
		for (OrchestrationStageType stage : orchestrationSequence
				.getStageArray()) {
			if (!model.isStageProducesExecutableComponents(
					orchestrationSequence, stage)) {
				continue;
			}
			/*
			 * Use transition mechanism to create the links between components
			 */
			determineDependenciesFromProductSpecs(model, fulfillmentMode,
					allItemsComponent, executionContext, stage,
					processedDependencies);
			determineDependenciesFromOrchDependencies(model, executionContext,
					stage);
			/*
			 * Add all OrderItems that participate on each OrderComponent
			 */
			addAssociatedOrderItems(model, fulfillmentMode, allItemsComponent,
					executionContext, stage);
		}
	}

	/**
	 * Handles each component at the stage whose own key part is executable. It walks the
	 * orchestration plans of the component's product specs, and for each plan component present in
	 * its key, adds the order items named by that plan component's associations: matching
	 * component id, product spec type, or property correlation.
	 */
	private static void addAssociatedOrderItems(Model model,
			FulfillmentModeType fulfillmentMode,
			OrderComponent allItemsComponent, ViewRuleContext executionContext,
			OrchestrationStageType stage) throws Exception {
		Map<OrderComponentSpec, Collection<OrderComponent>> componentsAtStage = OrderComponent
				.getOrderComponentsAtStage(stage);
		for (OrderComponentSpec componentSpec : componentsAtStage.keySet()) {
			for (OrderComponent component : componentsAtStage
					.get(componentSpec)) {
				Key key = component.getKey();
				// The key must have at least one part because its last part is read next.
				Validate.isTrue(!key.getKey().isEmpty());
				// The last key part describes the component's own spec, stage and component id;
				// earlier parts describe its ancestors.
				KeyPart lastKeyPart = key.getKey().get(key.getKey().size() - 1);
				String componentId = lastKeyPart.getOrderComponentId();
				if (lastKeyPart.getOrderComponent().isSetIsExecutable()
						&& lastKeyPart.getOrderComponent().getIsExecutable()) {

					for (ProductSpec productSpec : component.getProductSpecs()) {
						OrchestrationPlanType orchestrationPlan = model
								.getOrchestrationPlan(productSpec,
										fulfillmentMode);
						if (orchestrationPlan != null) {
							for (OrchestrationPlanOrderComponent orchPlanComponent : model
									.getOrchestrationPlanComponents(
											productSpec, fulfillmentMode)) {
								// Plan components whose spec is not part of this component's key
								// belong to other components and are skipped.
								if (!key.contains(model
										.getEntity(orchPlanComponent))) {
									continue;
								}
								Collection<OrderItem> allOrderItems = allItemsComponent
										.getOrderItems();
								for (AbstractOrderItemAssociation abstractAssocation : orchPlanComponent
										.getAssociatedOrderItemsArray()) {
									// Only components with an id take items this way. An item
									// joins when its computed component id for the same spec
									// equals this component's id, and items already in the
									// component are skipped. Extension functions see all order
									// items during the computation.
									if (abstractAssocation instanceof MatchingOrderComponentIdOrderItemAssocation
											&& componentId != null) {
										OrchestrationXQueryFunctions
												.setAllOrderItems(allItemsComponent);
										for (OrderItem orderItem : allOrderItems) {
											if (component.getOrderItem(orderItem
													.getId()) == null) {
												if (componentId
														.equals(calcOrderComponentId(
																model,
																lastKeyPart
																		.getOrderComponent(),
																orderItem))) {
													component
															.addAssociatedOrderItem(orderItem);
												}
											}
										}
										OrchestrationXQueryFunctions
												.clearAllOrderItems();
									}
									// Every order item whose product spec is of the plan's product
									// spec type is added, unless it is already present.
									if (abstractAssocation instanceof ProductSpecOrderItemRelationship) {
										OrchestrationXQueryFunctions
												.setAllOrderItems(allItemsComponent);
										for (OrderItem orderItem : allOrderItems) {
											if (model.isTypeOf(orderItem.getProductSpec(),
													productSpec)) {
												if (component
														.getOrderItem(orderItem
																.getId()) == null) {
													component
															.addAssociatedOrderItem(orderItem);
												}
											}
										}
										OrchestrationXQueryFunctions
												.clearAllOrderItems();
									}
									// The correlation selector runs with the root holder as the to
									// side, so the to item of each resulting pair is added to this
									// component.
									if (abstractAssocation instanceof PropertyCorrelationOrderItemAssociation) {
										OrderComponent toOrderComponent = allItemsComponent;
										OrderComponent fromOrderComponent = component;
										Collection<OrderItemDependency> dependencies = determineDependencies(
												model,
												executionContext,
												(PropertyCorrelationOrderItemAssociation) abstractAssocation,
												toOrderComponent,
												fromOrderComponent);
										if (!CollectionUtils
												.isEmpty(dependencies)) {
											for (OrderItemDependency orderItemDependency : dependencies) {
												if (component
														.getOrderItem(orderItemDependency
																.getToOrderItem()
																.getId()) == null) {
													component
															.addAssociatedOrderItem(orderItemDependency
																	.getToOrderItem());
												}
											}
										}
										OrchestrationXQueryFunctions
												.clearAllOrderItems();
									}
								}

							}
						}
					}
				}
			}
		}
	}

	/**
	 * Applies every orchestration dependency of every loaded model type at this stage. For each to
	 * and from spec pair, each pair of components is tested against the from entry's condition. A
	 * dependency is added when the condition holds and item-level dependencies are found.
	 */
	private static void determineDependenciesFromOrchDependencies(Model model,
			ViewRuleContext executionContext, OrchestrationStageType stage)
			throws XPathException, Exception, NumberFormatException,
			RuntimeException {
		for (OrchestrationModelType modelType : model.getOrchestrationModel()) {
			for (OrchestrationDependencyType dependencyDef : modelType
					.getOrchestrationDependencyArray()) {
				for (OrderComponentSpecRef toOrderComponentRef : dependencyDef
						.getToArray()) {
					OrderComponentSpec toOrderComponentSpec = model
							.getEntity(toOrderComponentRef);
					Collection<OrderComponent> toComponents = OrderComponent
							.getOrderComponentsAtStage(model, stage,
									toOrderComponentSpec);
					for (From fromOrderComponentRef : dependencyDef
							.getFromArray()) {
						OrderComponentSpec fromOrderComponent = model
								.getEntity(fromOrderComponentRef.getComponent());
						Collection<OrderComponent> fromComponents = OrderComponent
								.getOrderComponentsAtStage(model, stage,
										fromOrderComponent);
						for (OrderComponent toComponent : toComponents) {
							for (OrderComponent fromComponent : fromComponents) {
								// evaluate condition
								OrchDocument inputDoc = new OrchDocument();
								// The condition sees both components through a fresh document
								// whose root element wraps the to and from components.
								Element dependentOrderComponents = new DependentOrderComponentsElement(
										inputDoc, toComponent, fromComponent);
								inputDoc.setDocumentElement(dependentOrderComponents);
								boolean isConditionSatisfied = model
										.getXQueryExpressionRuleHelper()
										.evaluateBoolean(
												fromOrderComponentRef
														.getCondition()
														.getBooleanExpression(),
												dependentOrderComponents,
												XQUERY_CTX_PARAMS);

								// Self-dependencies are skipped even when the condition holds.
								if (isConditionSatisfied
										&& !toComponent.equals(fromComponent)) {
									// No product specs are passed here, so a product spec
									// criterion falls back to matching item product spec types in
									// determineDependenciesFromOrchestrationDep.
									Collection<OrderItemDependency> dependencies = determineDependencies(
											model,
											executionContext,
											dependencyDef
													.getOrderItemDependencyCriteria(),
											null, toComponent, null,
											fromComponent);
									if (!CollectionUtils.isEmpty(dependencies)) {
										toComponent.addDependency(null,
												dependencyDef,
												fromOrderComponentRef,
												fromComponent, dependencies,
												dependencyDef.getCondition());
									}
								}

							}
						}
					}
				}
			}
		}
	}

	/**
	 * Makes each start component of the to item depend on each end component of the from item.
	 * When from has ends {E1, E2} and to has starts {S1}, S1 gains dependencies on E1 and E2.
	 * Nothing happens if either item is missing from its map, and the checked exception from
	 * addDependency is rethrown unchecked.
	 */
	private static void addDependencies(OrderItem from, OrderItem to,
			Map<OrderItem, Set<OrderComponent>> startComponents,
			Map<OrderItem, Set<OrderComponent>> endComponents) {
		// add dependencies from all end components of the pre
		// OrderItem 'from' to
		// all start components of the post OrderItem 'to'

		if (endComponents.containsKey(from) && startComponents.containsKey(to)) {
			for (OrderComponent toComponent : startComponents.get(to)) {
				for (OrderComponent fromComponent : endComponents.get(from)) {
					try {
						if (!toComponent.equals(fromComponent)) {
							OrderItemDependency dep = toComponent.new OrderItemDependency(
									from, to);
							toComponent
									.addDependency(
											null,
											null,
											null,
											fromComponent,
											Collections
													.singletonList(dep),
											null);
						}
					} catch (OrchestrationPlanGeneratorException e) {
						throw new java.lang.RuntimeException(e);
					}
				}
			}
		}
	}

	/**
	 * Same pairing as addDependencies, but recorded through addInferredDependency, which declares
	 * no checked exception.
	 */
	private static void addInferredDependencies(OrderItem from, OrderItem to,
			Map<OrderItem, Set<OrderComponent>> startComponents,
			Map<OrderItem, Set<OrderComponent>> endComponents) {
		// add inferred dependencies from all end components of the pre
		// OrderItem 'from' to
		// all start components of the post OrderItem 'to'

		if (endComponents.containsKey(from) && startComponents.containsKey(to)) {
			for (OrderComponent toComponent : startComponents.get(to)) {
				for (OrderComponent fromComponent : endComponents.get(from)) {
					if (!toComponent.equals(fromComponent)) {
						OrderItemDependency dep = toComponent.new OrderItemDependency(
								from, to);
						toComponent.addInferredDependency(fromComponent,
								Collections.singletonList(dep));
					}
				}
			}
		}
	}

	private static void determineDependenciesFromOrderItemDependencyHierarchy(
			OrderItemHierarchyType intraOrderItemDependencyHierarchy,
			Collection<OrderItem> hierarchyRoots,
			List<OrderItemHierarchyType> completionHierarchies,
			Map<OrderItem, Set<OrderComponent>> startComponents,
			Map<OrderItem, Set<OrderComponent>> endComponents) {
		// Breadth-first walk from the hierarchy roots: pop takes from the head and addAll appends
		// children at the tail. Each parent's end components feed each child's start components.
		// For each completion hierarchy in which the parent has children, every descendant of the
		// parent there also feeds the child.
		ArrayDeque<OrderItem> toProcess = new ArrayDeque<OrderItem>();
		toProcess.addAll(hierarchyRoots);
		while (toProcess.peek() != null) {
			OrderItem parent = toProcess.pop(); // get the parent, with which to
												// resolve dependencies
			// with
			if (!parent.getChildren(intraOrderItemDependencyHierarchy)
					.isEmpty()) {
				for (OrderItem child : parent
						.getChildren(intraOrderItemDependencyHierarchy)) {
					// transfer to parent end components to child start
					// components
					addDependencies(parent, child, startComponents,
							endComponents);
					// in addition to intra-order-item dependency, check for
					// completion dependencies. That is intra-order-item result
					// to another order item by way of another intra-order-item
					// hierarchy.
					for (OrderItemHierarchyType hierarchy : completionHierarchies) {
						// The child then also waits for the parent's whole subtree in this
						// completion hierarchy, not just for the parent itself.
						if (!parent.getChildren(hierarchy).isEmpty()) {

							addDependenciesForChildCompletion(parent, child,
									hierarchy, startComponents, endComponents);
						}
					}
				}
				toProcess
						.addAll(parent
								.getChildren(intraOrderItemDependencyHierarchy));
			}
		}
	}

	/**
	 * Same breadth-first walk, but links a parent only to descendants that are not its direct
	 * children, and records these as inferred dependencies. For A with child B and grandchild C,
	 * C's start components gain inferred dependencies on A's end components. When B's turn comes,
	 * C is a direct child, so nothing is added.
	 */
	private static void determineInferredDependenciesFromOrderItemDependencyHierarchy(
			OrderItemHierarchyType intraOrderItemDependencyHierarchy,
			Collection<OrderItem> hierarchyRoots,
			List<OrderItemHierarchyType> completionHierarchies,
			Map<OrderItem, Set<OrderComponent>> startComponents,
			Map<OrderItem, Set<OrderComponent>> endComponents) {
		ArrayDeque<OrderItem> toProcess = new ArrayDeque<OrderItem>();
		toProcess.addAll(hierarchyRoots);
		while (toProcess.peek() != null) {
			OrderItem parent = toProcess.pop(); // get the parent, with which to
												// resolve dependencies
			// with
			if (!parent.getChildren(intraOrderItemDependencyHierarchy)
					.isEmpty()) {
				HashSet<OrderItem> descendantInHiearchy = new HashSet<>();
				Collection<OrderItem> childrenInHiearchy = parent
						.getChildren(intraOrderItemDependencyHierarchy);
				parent.getDescendants(intraOrderItemDependencyHierarchy,
						descendantInHiearchy);
				for (OrderItem descendant : descendantInHiearchy) {
					if (!childrenInHiearchy.contains(descendant)) {
						addInferredDependencies(parent, descendant,
								startComponents, endComponents);
					}
				}
				toProcess
						.addAll(parent
								.getChildren(intraOrderItemDependencyHierarchy));
			}
		}
	}

	/**
	 * Walks every node below the root in the given hierarchy, excluding the root itself. The
	 * dependent's start components are made to wait for each node's end components.
	 */
	private static void addDependenciesForChildCompletion(OrderItem root,
			OrderItem dependent, OrderItemHierarchyType hierarchy,
			Map<OrderItem, Set<OrderComponent>> startComponents,
			Map<OrderItem, Set<OrderComponent>> endComponents) {
		// add all the dependencies between the 'dependent' and all the nodes
		// that hang
		// off the completion hierarchy of the 'root'.
		ArrayDeque<OrderItem> toProcess = new ArrayDeque<OrderItem>();
		toProcess.addAll(root.getChildren(hierarchy));
		while (toProcess.peek() != null) {
			OrderItem node = toProcess.pop();
			addDependencies(node, dependent, startComponents, endComponents);
			toProcess.addAll(node.getChildren(hierarchy));
		}

	}

	/**
	 * Builds a mapping of {@link OrderItem} to set of {@link OrderComponent}, where each
	 * mapping is the set of OrderComponents that a particular OrderItem
	 * contributes to.
	 * 
	 * @param model
	 * @param allStagesOrderComponentContents
	 * @param executableComponents
	 *            the result parameter which is populated with a list of all
	 *            required executable components.
	 * @return an associated order item to set of order components.
	 */
	private static Map<OrderItem, Set<OrderComponent>> buildOrderItemToRequiredExecutableComponentMap(
			Model model,
			Map<OrchestrationStageType, Map<OrderComponentSpec, Map<Key, OrderComponent>>> allStagesOrderComponentContents,
			List<OrderComponent> executableComponents) {
		// Maps each order item to the executable components it appears in, and appends each such
		// component to the output list. Executability is decided by the spec each inner map is
		// keyed by.
		Map<OrderItem, Set<OrderComponent>> orderItemComponents = new HashMap<OrderItem, Set<OrderComponent>>();
		for (OrchestrationStageType stage : allStagesOrderComponentContents
				.keySet()) {
			Map<OrderComponentSpec, Map<Key, OrderComponent>> componentSpecMap = allStagesOrderComponentContents
					.get(stage);
			for (OrderComponentSpec componentSpec : componentSpecMap.keySet()) {
				if (model.isExecutable(componentSpec)) {
					Map<Key, OrderComponent> componentMap = componentSpecMap
							.get(componentSpec);
					for (Key componentKey : componentMap.keySet()) {
						OrderComponent component = componentMap
								.get(componentKey);
						executableComponents.add(component); // return select
																// list of
																// required
																// executable
																// components
						StringBuilder buf = new StringBuilder();
						// The buffer is created for every component, but it is filled and logged
						// only at debug level.
						if (LOG.isDebugEnabled()) {
							buf.append("Required Executable Order Component: [")
									.append(component.toString()).append("]\n");
						}
						for (OrderItem componentOrderItem : component
								.getOrderItems()) {
							if (LOG.isDebugEnabled()) {
								buf.append("\t[")
										.append(componentOrderItem.getName())
										.append("]\n");
							}
							// Get-or-create the item's set. A set keeps one entry per component
							// even when the component is reached through several spec maps.
							Set<OrderComponent> referredComponents;
							if (!orderItemComponents
									.containsKey(componentOrderItem)) {
								referredComponents = new HashSet<OrderComponent>();
								orderItemComponents.put(componentOrderItem,
										referredComponents);
							} else {
								referredComponents = orderItemComponents
										.get(componentOrderItem);
							}
							referredComponents.add(component);
						}
						if (LOG.isDebugEnabled()) {
							LOG.debug(buf.toString());
						}
					}
				}
			}
		}
		return orderItemComponents;
	}

	/**
	 * For each product spec of the root holder, fetches the plan's transitions for the fulfillment
	 * mode. It adds dependencies for those transitions not yet handled at this stage and not
	 * redundant.
	 */
	private static void determineDependenciesFromProductSpecs(Model model,
			FulfillmentModeType fulfillmentMode,
			OrderComponent allItemsComponent, ViewRuleContext executionContext,
			OrchestrationStageType stage, Set<MultiKey> processedDependencies)
			throws Exception, NumberFormatException, RuntimeException {
		for (ProductSpec toProductSpec : allItemsComponent.getProductSpecs()) {
			for (Transition transition : model.getOrchestrationPlanTransitions(
					toProductSpec, fulfillmentMode)) {
				// The dedup key is the stage plus the first three parts of the transition key, so
				// the same transition met through another product spec at this stage is skipped.
				MultiKey mKey = new MultiKey(stage, transition.getKey().getKey(
						0), transition.getKey().getKey(1), transition.getKey()
						.getKey(2));
				if (processedDependencies.contains(mKey)) {
					continue;
				}
				processedDependencies.add(mKey);
				// Transitions judged redundant are still marked processed but add nothing.
				if (!isTransitionRedundant(model, stage, transition,
						toProductSpec, allItemsComponent)) {
					addDependencies(model, executionContext, stage,
							toProductSpec, transition);
				}
			}
		}
	}

	/**
	 * Resolves the from side first. A transition naming a product uses that product and its
	 * descendants; otherwise the to product spec alone is used. Each to component holding the to
	 * product spec is then paired with each from component sharing a from product spec, provided
	 * both components' specs are executable.
	 */
	private static void addDependencies(Model model,
			ViewRuleContext executionContext, OrchestrationStageType stage,
			ProductSpec toProductSpec, Transition transition) throws Exception,
			OrchestrationPlanGeneratorException {
		ProductSpec fromProductSpec;
		Collection<ProductSpec> fromProductSpecs;
		if (transition.getFrom().isSetProduct()) {
			fromProductSpec = model.getEntity(transition
					.getFrom().getProduct());
			fromProductSpecs = model.getDescendents(fromProductSpec);
		} else {
			fromProductSpec = toProductSpec;
			fromProductSpecs = new ArrayList<ProductSpec>(1);
			fromProductSpecs.add(fromProductSpec);
		}
		OrderComponentSpec toOrderComponentSpec = model
				.getEntity(transition.getTo());
		OrderComponentSpec fromOrderComponentSpec = model
				.getEntity(transition.getFrom().getComponent());
		Collection<OrderComponent> toComponents = OrderComponent
				.getOrderComponentsAtStage(model, stage, toOrderComponentSpec);
		Collection<OrderComponent> fromComponents = OrderComponent
				.getOrderComponentsAtStage(model, stage, fromOrderComponentSpec);
		for (OrderComponent toComponent : toComponents) {
			if (toComponent.getProductSpecs().contains(toProductSpec)) {
				for (OrderComponent fromComponent : fromComponents) {
					if ((CollectionUtils.intersection(
							fromComponent.getProductSpecs(), fromProductSpecs)
							.size() > 0)
							&& (model.isExecutable(fromComponent
									.getOrderComponentSpec()))
							&& (model.isExecutable(toComponent
									.getOrderComponentSpec()))) {
						addDependency(model, executionContext, fromProductSpec,
								fromProductSpecs, toProductSpec, transition,
								fromComponent, toComponent);
					}
				}
			}
		}
	}

	/**
	 * Skips self pairs. It adds a dependency carrying the transition name and wait-for condition
	 * only when the criteria yield item-level dependencies.
	 */
	private static void addDependency(Model model,
			ViewRuleContext executionContext, ProductSpec fromProductSpec,
			Collection<ProductSpec> fromProductSpecs, ProductSpec toProductSpec,
			Transition transition, OrderComponent fromComponent,
			OrderComponent toComponent) throws Exception,
			OrchestrationPlanGeneratorException {
		if (!toComponent.equals(fromComponent)) {
			if (CollectionUtils.containsAny(fromComponent.getProductSpecs(),
					fromProductSpecs)) {
				Collection<OrderItemDependency> dependencies = determineDependencies(
						model,
						executionContext,
						transition.getOrderItemDependencyCriteria(),
						toProductSpec,
						toComponent,
						fromProductSpec,
						fromComponent);
				if (!CollectionUtils.isEmpty(dependencies)) {

					toComponent.addDependency(transition.getName(), null,
							null, fromComponent, dependencies,
							transition.getWaitForCondition());
				}
			}
		} else if (LOG.isDebugEnabled()) {
			LOG.info("Ignoring dependency - FromComponent : " + fromComponent
					+ " ToComponent : " + toComponent);
		}
	}

	/**
	 * A transition is redundant only when three things hold: it is not modeled, it has more than
	 * one path, and some path with positive weight has all its component specs already present at
	 * the stage for the product spec. With paths P1 of weight 0 and P2 of weight 1 over specs X
	 * and Y, it is redundant exactly when X and Y both exist.
	 */
	private static boolean isTransitionRedundant(Model model,
			OrchestrationStageType stage, Transition transition,
			ProductSpec productSpec, OrderComponent allItemsComponent) {

		if ((transition.isModeled()) || (transition.getPaths().size() == 1))
			return false;
		for (Transition.Path path : transition.getPaths()) {
			if (path.getWeight() <= 0)
				continue;
			boolean allComponentsExist = true;
			for (OrderComponentSpecRef orderComponentSpecRef : path
					.getOrderComponents()) {
				OrderComponentSpec orderComponentSpec = model
						.getEntity(orderComponentSpecRef);
				if (!OrderComponent.isOrderComponentExistAtStage(model, stage,
						orderComponentSpec, productSpec, allItemsComponent)) {
					allComponentsExist = false;
					break;
				}
			}
			if (allComponentsExist) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Dispatches on the criterion type: identity intersection, property correlation, or product
	 * spec relation. The product spec case splits on whether both product specs are known. Any
	 * other type, including null, raises a RuntimeException.
	 */
	private static Collection<OrderItemDependency> determineDependencies(
			Model model,
			ViewRuleContext executionContext,
			AbstractOrderItemRelationship dependencyCriteria,
			ProductSpec toProductSpec,
			OrderComponent toOrderComponent,
			ProductSpec fromProductSpec,
			OrderComponent fromOrderComponent) throws Exception,
			NumberFormatException, RuntimeException {
		Collection<OrderItemDependency> dependentOrderItems;
		if (dependencyCriteria instanceof IdentityIntersectionOrderItemRelationship) {
			dependentOrderItems = determineDependencies(toOrderComponent,
					fromOrderComponent);
		} else if (dependencyCriteria instanceof PropertyCorrelationOrderItemAssociation) {
			dependentOrderItems = determineDependencies(
					model,
					executionContext,
					(PropertyCorrelationOrderItemAssociation) dependencyCriteria,
					toOrderComponent, fromOrderComponent);
		} else if (dependencyCriteria instanceof ProductSpecOrderItemRelationship) {
			if ((fromProductSpec == null) || (toProductSpec == null)) {
				dependentOrderItems = determineDependenciesFromOrchestrationDep(
						model, toOrderComponent, fromOrderComponent);
			} else {
				dependentOrderItems = determineDependencies(model,
						toOrderComponent, toProductSpec, fromOrderComponent,
						fromProductSpec);
			}
		} else {
			throw new RuntimeException("Unknown dependency criteria ["
					+ dependencyCriteria + "]");
		}
		return dependentOrderItems;
	}

	/**
	 * Pairs every from item typed as the from product spec with every to item typed as the to
	 * product spec. Two from items and three to items give six dependencies.
	 */
	private static Collection<OrderItemDependency> determineDependencies(
			Model model,
			OrderComponent toOrderComponent,
			ProductSpec toProductSpec,
			OrderComponent fromOrderComponent,
			ProductSpec fromProductSpec) {
		Collection<OrderItemDependency> dependentOrderItems = new ArrayList<OrderItemDependency>();

		Collection<OrderItem> toOrderItems = new HashSet<OrderItem>();

		for (OrderItem orderItem : toOrderComponent.getOrderItems()) {
			if (model.isTypeOf(orderItem.getProductSpec(), toProductSpec)) {
				toOrderItems.add(orderItem);
			}
		}
		Collection<OrderItem> fromOrderItems = new HashSet<OrderItem>();
		for (OrderItem orderItem : fromOrderComponent.getOrderItems())
			if (model.isTypeOf(orderItem.getProductSpec(), fromProductSpec)) {
				fromOrderItems.add(orderItem);
			}
		for (OrderItem fromOrderItem : fromOrderItems) {
			for (OrderItem toOrderItem : toOrderItems) {
				dependentOrderItems.add(toOrderComponent.new OrderItemDependency(
						fromOrderItem, toOrderItem));
			}
		}
		return dependentOrderItems;
	}

	/**
	 * Pairs a to item with a from item when the to item's product spec is of the from item's
	 * product spec type.
	 */
	private static Collection<OrderItemDependency> determineDependenciesFromOrchestrationDep(
			Model model,
			OrderComponent toOrderComponent,
			OrderComponent fromOrderComponent) {
		Collection<OrderItemDependency> dependentOrderItems = new ArrayList<OrderItemDependency>();
		for (OrderItem toOrderItem : toOrderComponent.getOrderItems()) {
			for (OrderItem fromOrderItem : fromOrderComponent.getOrderItems()) {
				if (model.isTypeOf(toOrderItem.getProductSpec(),
						fromOrderItem.getProductSpec())) {
					dependentOrderItems.add(toOrderComponent.new OrderItemDependency(
							fromOrderItem, toOrderItem));
				}
			}
		}
		return dependentOrderItems;
	}

	/**
	 * Items present in both components are each paired with themselves. An empty intersection
	 * yields an immutable empty list.
	 */
	private static Collection<OrderItemDependency> determineDependencies(
			OrderComponent toOrderComponent,
			OrderComponent fromOrderComponent) {
		Collection<OrderItem> intersection = CollectionUtils
				.intersection(toOrderComponent.getOrderItems(),
						fromOrderComponent.getOrderItems());
		final Collection<OrderItemDependency> dependentOrderItems;
		if (!intersection.isEmpty()) {
			dependentOrderItems = new ArrayList<OrderItemDependency>(
					intersection.size());
			for (OrderItem orderItem : intersection) {
				dependentOrderItems.add(toOrderComponent.new OrderItemDependency(
						orderItem, orderItem));
			}
		} else {
			dependentOrderItems = Collections.emptyList();
		}
		return dependentOrderItems;
	}

	/**
	 * Runs the association selector over a document wrapping both components. Each returned
	 * element names a from item and a to item by numeric id attributes, resolved through the from
	 * and to components respectively. A non-numeric id is logged together with the element and
	 * rethrown as OrchestrationPlanGeneratorException.
	 */
	private static Collection<OrderItemDependency> determineDependencies(
			Model model,
			ViewRuleContext executionContext,
			PropertyCorrelationOrderItemAssociation dependencyCriteria,
			OrderComponent toOrderComponent,
			OrderComponent fromOrderComponent) throws Exception,
			NumberFormatException {
		OrchDocument inputDoc = new OrchDocument();
		Element dependentOrderComponents = new DependentOrderComponentsElement(
				inputDoc, toOrderComponent, fromOrderComponent);
		inputDoc.setDocumentElement(dependentOrderComponents);
		List<Node> dependencies = model.getXQueryExpressionRuleHelper()
				.evaluateListAsNodes(
						dependencyCriteria.getAssociatedOrderItemSelector(),
						dependentOrderComponents, XQUERY_CTX_PARAMS);
		Collection<OrderItemDependency> dependentOrderItems;
		if (!dependencies.isEmpty()) {
			dependentOrderItems = new ArrayList<OrderItemDependency>(dependencies.size());
			for (Node node : dependencies) {
				// Each selected node is cast to Element, so the selector has to return elements.
				Element dependency = (Element) node;
				Long fromOrderItemId;
				Long toOrderItemId;
				try {
					fromOrderItemId = Long.valueOf(dependency
							.getAttribute("fromOrderItemId"));
					toOrderItemId = Long.valueOf(dependency
							.getAttribute("toOrderItemId"));
					dependentOrderItems.add(toOrderComponent.new OrderItemDependency(
							fromOrderComponent.getOrderItem(fromOrderItemId),
							toOrderComponent.getOrderItem(toOrderItemId)));
				} catch (NumberFormatException e) {
					LOG.error(
							"Failed to compute fromOrderItemId or toOrderItemId from the Dependency Node : "
									+ (Object) XMLHelper
											.prettyPrintXML(dependency), e);
					throw new OrchestrationPlanGeneratorException(
							"Failed to Determine Inter-Order Dependencies", e);
				}
			}
		} else {
			dependentOrderItems = Collections.emptyList();
		}
		return dependentOrderItems;
	}

	/**
	 * For each component of the ancestor stage, each of its items with a product spec is checked
	 * against the plan's conditions. When they hold, the item goes into a holder for every
	 * component spec the plan assigns at this stage. Holders are keyed by the ancestor's key plus
	 * a part for this spec and stage, so items from different ancestors stay in separate
	 * components.
	 */
	private static void processProductSpecsForDependentStage(
			Model model,
			OrchestrationSequenceType orchestrationSequence,
			FulfillmentModeType fulfillmentMode,
			OrchestrationStageType currentStage,
			Map<OrchestrationStageType, Map<OrderComponentSpec, Map<Key, OrderComponent>>> allStagesOrderComponentContents,
			ViewRuleContext executionContext,
			Map<OrderComponentSpec, Map<Key, OrderComponent>> currentStageOrderComponentContents,
			String ancestorStageName) throws Exception {
		// loop through ancestor order component contents
		// test to see if orchestration plan and its conditions are met for new
		// matching orderItems
		// if it is, add new order component under the ancestor

		OrchestrationStageType ancestorStage = model.getOrchestrationStage(
				orchestrationSequence, ancestorStageName);
		Map<OrderComponentSpec, Map<Key, OrderComponent>> ancestorStageOrderComponentContents = allStagesOrderComponentContents
				.get(ancestorStage);

		for (OrderComponentSpec ancestorComponent : ancestorStageOrderComponentContents
				.keySet()) {
			Map<Key, OrderComponent> ancestorOrderComponents = ancestorStageOrderComponentContents
					.get(ancestorComponent);
			for (OrderComponent ancestorOrderComponent : ancestorOrderComponents
					.values()) {
				// Extension functions see the current ancestor component's items while its
				// conditions are evaluated; they are cleared after each component.
				OrchestrationXQueryFunctions.setAllOrderItems(ancestorOrderComponent);
				// loop through all order items in all the ancestor order
				// components
				for (OrderItem orderItem : ancestorOrderComponent
						.getOrderItems()) {
					ProductSpec productSpec = orderItem.getProductSpec();
					if (productSpec != null) {
						Collection<OrderComponentSpec> orderComponentsForProductSpec = model
								.getOrderComponentsForStage(currentStage,
										productSpec, fulfillmentMode);
						for (OrderComponentSpec toOrderComponent : orderComponentsForProductSpec) {
							OrchestrationPlanOrderComponent orchestrationPlanOrderComponent = model
									.getOrchestrationPlanOrderComponent(
											productSpec, fulfillmentMode,
											toOrderComponent);
							if (orchestrationPlanOrderComponent == null) {
								continue;
							}
							if (areConditionsSatisfied(model, executionContext,
									orchestrationPlanOrderComponent
											.getConditionArray(),
									orchestrationPlanOrderComponent
											.getConditionRefArray(), orderItem)) {

								Map<Key, OrderComponent> currentHolderMap = currentStageOrderComponentContents
										.get(toOrderComponent);
								if (currentHolderMap == null) {
									currentHolderMap = new HashMap<Key, OrderComponent>();
									currentStageOrderComponentContents.put(
											toOrderComponent, currentHolderMap);
								}
								// The current stage's map for the ancestor's spec also receives
								// every holder of the target spec, so components can be found
								// under either spec.
								Map<Key, OrderComponent> ancestorHolderMap = currentStageOrderComponentContents
										.get(ancestorOrderComponent
												.getOrderComponentSpec());
								if (ancestorHolderMap == null) {
									ancestorHolderMap = new HashMap<Key, OrderComponent>();
								}
								ancestorHolderMap.putAll(currentHolderMap);
								currentStageOrderComponentContents.put(
										ancestorOrderComponent
												.getOrderComponentSpec(),
										ancestorHolderMap);

								List<KeyPart> keyParts = new ArrayList<KeyPart>(
										ancestorOrderComponent.getKey()
												.getKey().size() + 1);
								keyParts.addAll(ancestorOrderComponent.getKey()
										.getKey());
								keyParts.add(new KeyPart(null,
										toOrderComponent, currentStage
												.getName()));
								Key holderKey = new Key(keyParts);
								OrderComponent currentHolder = createOrderItemHolder(
										model, currentStage, toOrderComponent,
										currentHolderMap, ancestorHolderMap,
										ancestorOrderComponent, null);
								// createHolder also registers a holder under the target spec's map
								// for this key, creating it if absent.
								createHolder(model, currentStage,
										ancestorOrderComponent, holderKey,
										currentStageOrderComponentContents,
										toOrderComponent);
								currentHolder.addOrderItem(orderItem);
							}
						}
					}
				}
				OrchestrationXQueryFunctions.clearAllOrderItems();
			}
		}
	}

	/**
	 * For each spec this stage produces, applies the decomposition rules that target it. For each
	 * source spec, ancestor components whose key contains that spec pass their items through the
	 * rule's product filter and conditions. Matching items go into holders keyed by the ancestor
	 * key plus this spec and stage.
	 */
	private static void processRulesForDependentStage(
			Model model,
			OrchestrationSequenceType orchestrationSequence,
			OrchestrationStageType currentStage,
			Map<OrchestrationStageType, Map<OrderComponentSpec, Map<Key, OrderComponent>>> allStagesOrderComponentContents,
			ViewRuleContext executionContext,
			Map<OrderComponentSpec, Map<Key, OrderComponent>> currentStageOrderComponentContents,
			String ancestorStageName) throws Exception {
		// ancestor stage order component contents

		OrchestrationStageType ancestorStage = model.getOrchestrationStage(
				orchestrationSequence, ancestorStageName);
		Map<OrderComponentSpec, Map<Key, OrderComponent>> ancestorStageOrderComponentContents = allStagesOrderComponentContents
				.get(ancestorStage);

		Collection<OrderComponentSpec> orderComponentsForStage = model
				.getDescendents(currentStage.getProduces());
		for (OrderComponentSpec toOrderComponent : orderComponentsForStage) {
			// currentHolderMap are all the order components at the current
			// stage, for the same orderComponentSpec/type
			Map<Key, OrderComponent> currentHolderMap = currentStageOrderComponentContents
					.get(toOrderComponent);
			if (currentHolderMap == null) {
				currentHolderMap = new HashMap<Key, OrderComponent>();
				currentStageOrderComponentContents.put(toOrderComponent,
						currentHolderMap);
			}
			for (DecompositionRuleType rule : model
					.getRulesForTargetOrderComponent(toOrderComponent)) {
				for (OrderComponentSpec ancestorOrderComponent : model
						.getDescendentOrderComponents(rule.getSourceArray())) {
					Map<Key, OrderComponent> ancestorHolderMap = currentStageOrderComponentContents
							.get(ancestorOrderComponent);
					if (ancestorHolderMap == null) {
						ancestorHolderMap = new HashMap<Key, OrderComponent>();
					}
					// As in the product-spec pass, the source spec's map at this stage receives
					// the target spec's holders and is stored back.
					ancestorHolderMap.putAll(currentHolderMap);
					currentStageOrderComponentContents.put(
							ancestorOrderComponent, ancestorHolderMap);
					// the keys to generate the ancestors, based on the
					// previously built ancestor contents map for the previous
					// stage
					Map<Key, OrderComponent> ancestorHolders = ancestorStageOrderComponentContents
							.get(ancestorOrderComponent);
					// An ancestor spec with no components in the ancestor stage is skipped after a
					// debug message.
					if (ancestorHolders == null) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("Cannot find ancestor order component "
									+ ancestorOrderComponent.getName()
									+ ", ancestor stage "
									+ ancestorStageName
									+ "] current stage "
									+ currentStage.getName());
						}
						continue;
					}
					for (Key ancestorHolderKey : ancestorHolders.keySet()) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("Found ancestor order component "
									+ ancestorOrderComponent.getName()
									+ ", ancestor stage "
									+ ancestorStageName
									+ "] current stage "
									+ currentStage.getName());
						}
						if (ancestorHolderKey.contains(ancestorOrderComponent)) {
							OrderComponent ancestorHolder = ancestorHolders
									.get(ancestorHolderKey);
							//set the current order components 
							//within the ancestorHolder to be the current 'allOrderItems' delivered to extended functions.
							OrchestrationXQueryFunctions.setAllOrderItems(ancestorHolder);
							OrderComponent currentHolder = null;
							int orderComponentAdditionCount = 0;
							for (OrderItem orderItem : ancestorHolder
									.getOrderItems()) {
								// An empty product list lets every item through; otherwise the
								// item's product spec must be of one of the listed types.
								// Conditions then see the item in the context of its ancestor
								// component.
								if ((ArrayUtils.isEmpty(rule.getProductArray()))
										|| (model.isTypeOf(
												orderItem.getProductSpec(),
												rule.getProductArray()))) {
									if (areConditionsSatisfied(model,
											executionContext,
											rule.getConditionArray(),
											rule.getConditionRefArray(),
											orderItem, ancestorHolder)) {
										if (LOG.isDebugEnabled()) {
											LOG.debug(orderItem
													.getProperties()
													.get(new EntityKey(
															"productClass",
															"http://xmlns.oracle.com/communications/ordermanagement/aiacom24/orderToActivatePip",
															OrderItemPropertyType.type))
													+ " added to orderComponent["
													+ toOrderComponent
															.getName() + "]");
										}
										orderComponentAdditionCount++;
										// With a component id expression, the holder key includes
										// the id computed per item, so items with ids east, east
										// and west end up in two holders. Without one, every
										// matching item shares one holder per ancestor.
										if (toOrderComponent
												.isSetComponentId()) {
											String orderComponentId = calcOrderComponentId(
													model, toOrderComponent,
													orderItem);
											currentHolder = createOrderItemHolder(
													model,
													currentStage,
													toOrderComponent,
													currentHolderMap,
													ancestorHolderMap,
													ancestorHolder,
													orderComponentId);
										} else {
											currentHolder = createOrderItemHolder(
													model, currentStage,
													toOrderComponent,
													currentHolderMap,
													ancestorHolderMap,
													ancestorHolder, null);
										}
										currentHolder.addOrderItem(orderItem);
									}
								}
							}
							OrchestrationXQueryFunctions.clearAllOrderItems();
							if ((currentHolder != null)
									&& (LOG.isDebugEnabled())) {
								LOG.debug("rule[" + rule.getName() + "] added["
										+ orderComponentAdditionCount
										+ "/"
										+ ancestorHolder.getOrderItems().size()
										+ " total "
										+ currentHolder.getOrderItems().size()
										+ "] lines to holder " + currentHolder
										+ " from ancestor " + ancestorHolder);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the item as current for extension functions, evaluates the spec's component id
	 * expression against the item element and returns the text. Any failure becomes an
	 * OrchestrationPlanGeneratorRuntimeException naming the item, and the current item is cleared
	 * in every case.
	 */
	private static String calcOrderComponentId(Model model,
			OrderComponentSpec toOrderComponent, OrderItem orderItem)
			throws Exception {
		String orderComponentId;
		try {
			OrchestrationXQueryFunctions.setCurrentOrderItem(orderItem);
			orderComponentId = model
					.getXQueryExpressionRuleHelper()
					.evaluateString(
							toOrderComponent.getComponentId()
									.getTextNodeExpression(),
							orderItem.getOrderItemElement(), XQUERY_CTX_PARAMS);
			if (LOG.isDebugEnabled()) {
				LOG.debug("orderComponentId=" + orderComponentId
						+ " for OrderItem " + orderItem.getId() + " "
						+ toOrderComponent.getName());
			}
		} catch (Exception e) {
			throw new OrchestrationPlanGeneratorRuntimeException(
					"Orchestration plan could not be generated due to unable to determine order component Id for order item: "
							+ orderItem.getName());
		} finally {
			OrchestrationXQueryFunctions.clearCurrentOrderItem();
		}
		return orderComponentId;
	}

	/**
	 * Builds the key as the ancestor's key plus one part holding id, spec and stage name. It
	 * reuses the holder already stored for that key, or creates one whose parent is the ancestor,
	 * and records it in both maps. Two items with the same computed id under one ancestor
	 * therefore share a holder.
	 */
	private static OrderComponent createOrderItemHolder(
			Model model,
			OrchestrationStageType currentStage,
			OrderComponentSpec toOrderComponent,
			Map<Key, OrderComponent> currentHolderMap,
			Map<Key, OrderComponent> ancestorHolderMap,
			OrderComponent ancestorHolder, String orderComponentId)
			throws OrchestrationPlanGeneratorException {
		List<KeyPart> keyParts = new ArrayList<KeyPart>(ancestorHolder
				.getKey().getKey().size() + 1);
		keyParts.addAll(ancestorHolder.getKey().getKey());
		OrderComponent.KeyPart thisHolderKeyElement = new OrderComponent.KeyPart(
				orderComponentId, toOrderComponent, model
						.getEntityName(currentStage));
		keyParts.add(thisHolderKeyElement);
		OrderComponent.Key holderKey = new OrderComponent.Key(keyParts);
		OrderComponent currentHolder = currentHolderMap.get(holderKey);
		if (currentHolder == null) {
			currentHolder = new OrderComponent(toOrderComponent,
					currentStage, ancestorHolder, holderKey,
					model.isExecutable(toOrderComponent));
			currentHolderMap.put(holderKey, currentHolder);
		}
		ancestorHolderMap.put(holderKey, currentHolder);
		return currentHolder;
	}

	/**
	 * Decomposes straight from all order items in two passes: per-item plan entries whose
	 * conditions hold, then decomposition rules targeting each produced spec. Both passes key
	 * holders by a single part of spec and stage with no id. A spec reached both ways therefore
	 * fills one holder, whose parent is the root holder.
	 */
	private static void processIndependentStage(
			Model model,
			FulfillmentModeType fulfillmentMode,
			OrchestrationStageType currentStage,
			OrderComponent allItemsComponent,
			ViewRuleContext executionContext,
			Map<OrderComponentSpec, Map<Key, OrderComponent>> currentStageOrderComponentContents)
			throws Exception {
		Collection<OrderComponentSpec> orderComponentsForStage = model
				.getDescendents(currentStage.getProduces());
		Collection<OrderItem> allOrderItems = allItemsComponent.getOrderItems();

		// set allOrderItems before processing rules.
		OrchestrationXQueryFunctions.setAllOrderItems(allItemsComponent);
		for (OrderItem orderItem : allOrderItems) {
			ProductSpec productSpec = orderItem.getProductSpec();
			if (productSpec != null) {
				// get the list of order components associated with the list of
				// orderplan at this orderItem level
				Collection<OrderComponentSpec> orderComponentsOrchestrationPlan = model
						.getOrderComponentsForStage(currentStage, productSpec,
								fulfillmentMode);
				for (OrderComponentSpec toOrderComponent : orderComponentsOrchestrationPlan) {
					// check if the conditions listed as inline and orchExp
					// references under ordercomponent are
					// met
					OrchestrationPlanOrderComponent orchestrationPlanOrderComponent = model
							.getOrchestrationPlanOrderComponent(productSpec,
									fulfillmentMode, toOrderComponent);
					if (orchestrationPlanOrderComponent == null) {
						 continue;
					}
					if (areConditionsSatisfied(model, executionContext,
							orchestrationPlanOrderComponent
									.getConditionArray(),
							orchestrationPlanOrderComponent
									.getConditionRefArray(), orderItem)) {

						List<KeyPart> keyParts = new ArrayList<KeyPart>(1);
						keyParts.add(new KeyPart(null, toOrderComponent, model
								.getEntityName(currentStage)));
						Key holderKey = new Key(keyParts);
						OrderComponent currentHolder = createHolder(model,
								currentStage, allItemsComponent, holderKey,
								currentStageOrderComponentContents,
								toOrderComponent);
						currentHolder.addOrderItem(orderItem);
					}
				}

			}
		}
		/*
		 * Also apply the decomposition rules that target the order components
		 * of this stage.
		 */
		for (OrderComponentSpec toOrderComponent : orderComponentsForStage) {
			// Insertion-ordered set: items matched by several rules are added once and keep the
			// order of allOrderItems.
			Collection<OrderItem> orderItemsForComponent = ListOrderedSet
					.listOrderedSet(new HashSet<OrderItem>());
			for (DecompositionRuleType rule : model
					.getRulesForTargetOrderComponent(toOrderComponent)) {
				// Rule conditions are evaluated with the rule's own order item spec, which
				// resolves their condition references.
				OrderItemSpec orderItemSpec = model
						.getEntity(rule.getOrderItem());
				for (OrderItem orderItem : allOrderItems) {
					if (((ArrayUtils.isEmpty(rule.getProductArray())) || (model
							.isTypeOf(orderItem.getProductSpec(),
									rule.getProductArray())))
							&& (!orderItemsForComponent.contains(orderItem))
							&& (areConditionsSatisfied(model, executionContext,
									rule.getConditionArray(),
									rule.getConditionRefArray(), orderItemSpec,
									orderItem.getOrderItemElement()))) {
						if (LOG.isDebugEnabled()) {
							LOG.debug(orderItem
									.getProperties()
									.get(new EntityKey(
											"productClass",
											"http://xmlns.oracle.com/communications/ordermanagement/aiacom24/orderToActivatePip",
											OrderItemPropertyType.type))
									+ " added to orderComponent["
									+ toOrderComponent.getName() + "]");
						}
						orderItemsForComponent.add(orderItem);
					}
				}
			}
			// A holder is created only when some rule matched an item, so this pass does not leave
			// empty components.
			if (!orderItemsForComponent.isEmpty()) {
				List<KeyPart> keyParts = new ArrayList<KeyPart>(1);
				keyParts.add(new KeyPart(null, toOrderComponent, model
						.getEntityName(currentStage)));
				Key holderKey = new Key(keyParts);
				OrderComponent currentHolder = createHolder(model, currentStage,
						allItemsComponent, holderKey,
						currentStageOrderComponentContents, toOrderComponent);
				currentHolder.addOrderItems(orderItemsForComponent);
				if (LOG.isDebugEnabled()) {
					LOG.debug("added["
							+ currentHolder.getOrderItems().size()
							+ "/"
							+ allOrderItems.size() + "] lines to holder["
							+ currentHolder + "]");
				}
			} else if (LOG.isDebugEnabled()) {
				LOG.debug("added[0/" + allOrderItems.size() + "] lines");
			}
		}

		OrchestrationXQueryFunctions.clearAllOrderItems();
	}

	/**
	 * Get-or-create: finds or creates the spec's map in the stage contents, then the holder under
	 * the key. New holders take parentHolder as parent and their executability from the model.
	 */
	private static OrderComponent createHolder(
			Model model,
			OrchestrationStageType stage,
			OrderComponent parentHolder,
			Key holderKey,
			Map<OrderComponentSpec, Map<Key, OrderComponent>> stageOrderComponentContents,
			OrderComponentSpec toOrderComponent)
			throws OrchestrationPlanGeneratorException {
		// holders of this order component spec, by key
		Map<Key, OrderComponent> currentHolderMap = stageOrderComponentContents
				.get(toOrderComponent);
		if (currentHolderMap == null) {
			currentHolderMap = new HashMap<Key, OrderComponent>();
			stageOrderComponentContents.put(toOrderComponent, currentHolderMap);
		}
		OrderComponent currentHolder = currentHolderMap.get(holderKey);
		if (currentHolder == null) {
			currentHolder = new OrderComponent(toOrderComponent, stage,
					parentHolder, holderKey,
					model.isExecutable(toOrderComponent));
			currentHolderMap.put(holderKey, currentHolder);
		}
		return currentHolder;
	}

	/**
	 * Makes the item current for extension functions while its spec's conditions are evaluated
	 * against the item element.
	 */
	private static boolean areConditionsSatisfied(Model model,
			ViewRuleContext executionContext, InlineConditionType[] conditions,
			OrchestrationConditionRef[] conditionRefs, OrderItem orderItem)
			throws Exception {
		OrchestrationXQueryFunctions.setCurrentOrderItem(orderItem);
		boolean conditionsSatisfied = areConditionsSatisfied(model,
				executionContext, conditions, conditionRefs,
				orderItem.getOrderItemSpec(), orderItem.getOrderItemElement());
		OrchestrationXQueryFunctions.clearCurrentOrderItem();
		return conditionsSatisfied;
	}

	/**
	 * Like the single-item overload, but evaluates against the item element joined with its
	 * ancestor component.
	 */
	private static boolean areConditionsSatisfied(Model model,
			ViewRuleContext executionContext, InlineConditionType[] conditions,
			OrchestrationConditionRef[] conditionRefs, OrderItem orderItem,
			OrderComponent ancestorOrderComponent) throws Exception {
		OrchestrationXQueryFunctions.setCurrentOrderItem(orderItem);
		boolean conditionsSatisfied = areConditionsSatisfied(
				model,
				executionContext,
				conditions,
				conditionRefs,
				orderItem.getOrderItemSpec(),
				orderItem
						.getOrderItemElementWithAncestor(ancestorOrderComponent));
		OrchestrationXQueryFunctions.clearCurrentOrderItem();
		return conditionsSatisfied;
	}

	/**
	 * All inline conditions must hold, then all referenced ones, stopping at the first false; null
	 * or empty arrays count as satisfied. Referenced conditions are looked up through the order
	 * item spec. A reference that resolves to nothing is reported through Validate.notNull with
	 * the reference in its message.
	 */
	private static boolean areConditionsSatisfied(Model model,
			ViewRuleContext executionContext, InlineConditionType[] conditions,
			OrchestrationConditionRef[] conditionRefs,
			OrderItemSpec orderItemSpec, Element orderLineElement)
			throws Exception {
		boolean allConditionsSatisified = true;
		if (conditions != null) {
			for (InlineConditionType condition : conditions) {
				if (!model
						.getXQueryExpressionRuleHelper()
						.evaluateBoolean(condition.getBooleanExpression(),
								orderLineElement, XQUERY_CTX_PARAMS)) {
					allConditionsSatisified = false;
					break;
				}
			}
		}
		if ((allConditionsSatisified) && (conditionRefs != null)) {
			for (OrchestrationConditionRef conditionRef : conditionRefs) {
				OrchestrationConditionType condition = model.getCondition(
						orderItemSpec, conditionRef);
				if (condition == null) {
					oracle.communications.ordermanagement.util.Validate.notNull(
							condition,
							"Failed to locate referenced condition {0}.",
							new Object[] { conditionRef });
				}
				if (!model.getXQueryExpressionRuleHelper().evaluateBoolean(
						condition.getBooleanExpression(), orderLineElement,
						XQUERY_CTX_PARAMS)) {
					allConditionsSatisified = false;
					break;
				}
			}
		}
		return allConditionsSatisified;
	}

	/**
	 * Removes the stages finished in the last pass, then returns the remaining stages whose
	 * dependsOn names are no longer pending. A dependsOn name absent from the map, as a removed
	 * stage is, counts as satisfied.
	 */
	private static Collection<OrchestrationStageType> getReadyStages(
			Map<String, OrchestrationStageType> blockedStages,
			Collection<OrchestrationStageType> completedStages) {
		for (OrchestrationStageType completedStage : completedStages) {
			blockedStages.remove(completedStage.getName());
		}
		Collection<OrchestrationStageType> readyStages = new ArrayList<OrchestrationStageType>();
		for (OrchestrationStageType remainingStage : blockedStages.values()) {
			boolean stageIsReady = true;
			for (String dependentStage : remainingStage.getDependsOnStageArray()) {
				if (blockedStages.containsKey(dependentStage)) {
					stageIsReady = false;
					break;
				}
			}
			if (stageIsReady) {
				readyStages.add(remainingStage);
			}
		}
		return readyStages;
	}

	private static List<Node> getOrderItemElements(Model model,
			Document document, OrchestrationSequenceType orchestrationSequence,
			ViewRuleContext executionContext) throws Exception {
		return model.getXQueryExpressionRuleHelper()
				.evaluateListAsNodes(
						orchestrationSequence.getOrderItemSelector()
								.getElementSetExpression(),
						document.getDocumentElement(),
						XQUERY_CTX_PARAMS);
	}

	/**
	 * Creates the order items for the given order item elements and collects
	 * them in a single holder component.
	 * 
	 * @param model
	 * @param sourceDocument
	 * @param orderItemSpec
	 * @param orderItemElements
	 *            the order item elements selected from the source document.
	 * @param executionContext
	 * @param fulfillmentMode
	 * @param baseOrderId
	 *            the base number for synthetic order identifiers, passed on to
	 *            the order item factory.
	 * @return
	 * @throws Exception
	 */
	private static OrderComponent createOrderItems(Model model,
			Document sourceDocument, OrderItemSpec orderItemSpec,
			Collection<Node> orderItemElements,
			ViewRuleContext executionContext,
			FulfillmentModeType fulfillmentMode, long baseOrderId)
			throws Exception {
		// The timer exists only when the collector is registered, which is why the finally block
		// checks for null.
		ExecutionStatsTimer createOrderItemsTimer;
		if (STATS.isRegistered()) {
			createOrderItemsTimer = STATS
					.startTimer("createOrchestrationPlan/createOrderItems-"
							+ model.getClarkName(orderItemSpec));
		} else {
			createOrderItemsTimer = null;
		}
		try {
			// Root holder: no spec, stage or parent, an empty key, and not executable.
			OrderComponent holder = new OrderComponent(null, null, null,
					new Key(new ArrayList<KeyPart>()), false);
			// Item creation gets a wider parameter map than other evaluations: the source document
			// and the selected elements in addition to the log.
			Map<String, Object> xqueryParams = new HashMap<String, Object>();
			xqueryParams.put("inputDoc", sourceDocument);
			xqueryParams.put("salesOrderLines", orderItemElements);
			xqueryParams.put("log", LOG);

			OrderItemFactory itemFactory = new OrderItemFactory(model,
					orderItemSpec, xqueryParams);

			// Items are created in element order, each with the same base order id.
			for (Node orderItemElement : orderItemElements) {
				OrderItem item = itemFactory.createOrderItem(orderItemElement,
						baseOrderId);
				holder.addOrderItem(item);
			}
			return holder;
		} finally {
			if (createOrderItemsTimer != null) {
				createOrderItemsTimer.stop();
			}
		}
	}

	private OrchestrationPlanGeneratorImpl() {

	}
}
