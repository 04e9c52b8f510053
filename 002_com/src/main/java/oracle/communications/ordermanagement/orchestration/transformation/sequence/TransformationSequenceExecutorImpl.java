/*
 * Runs transformation sequences that turn source order items into mapped target order items, and
 * validates each result. applyProviderFunction asks the model for the sequence maps of a provider
 * function and runs applyTransformationSequence once per map, appending every sequence's output to
 * one list. Each sequence builds a fresh context and runs the model's stages in order. In each
 * stage it applies mapping rules first from context order items and then from their related items,
 * with optional XQuery conditions gating both stages and rules. The validator field is shared by
 * every call on this instance, so the state it keeps carries over between sequences and calls.
 */
package oracle.communications.ordermanagement.orchestration.transformation.sequence;

import com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemHierarchyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;
import com.oracle.xmlns.communications.ordermanagement.model.ProviderFunctionBindingType;
import com.oracle.xmlns.communications.ordermanagement.model.ProviderFunctionRefType;
import com.oracle.xmlns.communications.ordermanagement.model.ServiceDomainRefType;
import com.oracle.xmlns.communications.ordermanagement.model.TransformationSequenceRefType;
import com.oracle.xmlns.communications.ordermanagement.model.TransformationStageType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import oracle.communications.ordermanagement.orchestration.transformation.NoSuchEntityException;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItems;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.orchestration.transformation.model.OrderTransformationModel;
import oracle.communications.ordermanagement.rule.XMLRuleException;
import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Executor class implementing the transformation logic.
 */
public class TransformationSequenceExecutorImpl implements
		TransformationSequenceExecutor {
	private static final Log LOG = LogFactory
			.getLog(TransformationSequenceExecutorImpl.class);
	private final OrderTransformationModel model;
	private final XQueryExpressionRuleHelper xqueryExpressionRuleHelper;
	/**
	 * One validator serves every call on this executor, and its set of seen LineId values is never
	 * cleared, so a LineId repeated in a later sequence or a later call is rejected as a
	 * duplicate; its model comes from OrderTransformationFactoryImpl.instance(), not from the
	 * constructor argument.
	 */
	private final TransformedOrderItemValidatator orderItemValidator = new TransformedOrderItemValidatator();

	public TransformationSequenceExecutorImpl(
			final OrderTransformationModel model) {
		// Execution conditions are evaluated with the model's own XQuery helper.
		this(model, model.getXqueryExpressionRuleHelper());
	}

	/**
	 * Lets a caller supply the helper that evaluates stage and rule execution conditions instead
	 * of the model's own.
	 */
	public TransformationSequenceExecutorImpl(
			final OrderTransformationModel model,
			final XQueryExpressionRuleHelper xqueryExpressionRuleHelper) {
		this.model = model;
		this.xqueryExpressionRuleHelper = xqueryExpressionRuleHelper;
	}

	@Override
	public List<MappedOrderItem> applyTransformationSequence(
			final ProviderFunctionRefType providerFunction,
			final TransformationSequenceRefType sequenceRef,
			final ServiceDomainRefType domain, final OrderItems sourceOrderItems)
			throws TransformationException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Begin transform: " + sequenceRef.getName() + "/"
					+ domain.getName());
		}
		// Stays true unless every stage and every validation completes, so the finally block
		// labels the logged items as partial when an exception escapes.
		boolean failed = true;
		TransformationContextImpl context = new TransformationContextImpl(
				sequenceRef, providerFunction, domain, sourceOrderItems);
		try {
			final TransformationStageType[] stages = getStages(sequenceRef);
			// Stages run in the order the model returns them, and each one sees what earlier
			// stages wrote into the shared context.
			for (TransformationStageType stage : stages) {
				executeStage(context, stage);
			}
			List<MappedOrderItem> result = new ArrayList<MappedOrderItem>();
			if (LOG.isDebugEnabled()) {
				LOG.debug("Transform resulted in "
						+ context.getTransformedOrderitems().size()
						+ " order items");
			}
			// The result keeps the context's order of transformed items; validation stops at the
			// first invalid item, and LineIds already recorded for earlier items stay recorded.
			for (final OrderItem orderItem : context
					.getTransformedOrderitems()) {
				// Class.cast throws ClassCastException if the context holds an item of another
				// type.
				final MappedOrderItem mappedOrderItem = MappedOrderItem.class
						.cast(orderItem);
				if (LOG.isDebugEnabled()) {
					LOG.debug("Validating order item " + mappedOrderItem.getId());
				}
				// Validation can also change the item: when it has no name and its spec defines a
				// name property, a default name from the recognized parameter spec, plus the
				// action in brackets when set, is added.
				validate(mappedOrderItem);
				result.add(mappedOrderItem);
			}
			failed = false;
			return result;
		} finally {
			// Runs on success and on failure alike, so debug logs show what was built before any
			// error.
			if (LOG.isDebugEnabled()) {
				logTargetOrderItems(false, failed ? "Partially transformed order items"
						: "Transformed order items", context
						.getTransformedOrderitems());
			}
			LOG.debug("End transform");
			context = null;
		}
	}

	private void validate(MappedOrderItem orderItem)
			throws TransformationException {
		this.orderItemValidator.validateTransformedOrderItem(orderItem);
	}

	private TransformationStageType[] getStages(
			final TransformationSequenceRefType sequenceRef)
			throws NoSuchEntityException {
		return this.model.getStagesForSequence(sequenceRef);
	}

	/**
	 * A stage without an execution condition always runs; otherwise its XQuery is evaluated
	 * against the container of all mapped order items built so far, not against a single item.
	 */
	private boolean shouldExecute(final TransformationContextImpl context,
			final TransformationStageType stage)
			throws TransformationException {
		boolean result = true;
		if (stage.isSetExecutionCondition()) {
			try {
				result = this.xqueryExpressionRuleHelper.evaluateBoolean(stage
						.getExecutionCondition(), context
						.getMappedOrderItemsContainer(), null);
			} catch (final XMLRuleException e) {
				throw new TransformationException(
						"Failed to evaluate execution condition for stage "
								+ stage.getName() + " of sequence "
								+ OrderItems.getUniversalName(context
										.getSequenceRef()), e);
			}
		}
		return result;
	}

	private void executeStage(final TransformationContextImpl context,
			final TransformationStageType stage)
			throws TransformationException {
		if (shouldExecute(context, stage)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Executing stage " + stage.getName());
			}
			// The stage is recorded before its rules run because rule condition errors read
			// context.getStage() to name the stage in their message.
			context.setStage(stage);
			applyMappingRulesForStage(context);
			if (LOG.isTraceEnabled()) {
				logTargetOrderItems(true, "Transformed order items after stage "
						+ stage.getName(), context.getTransformedOrderitems());
			}
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Skipping stage " + stage.getName()
						+ " based on condition");
			}
		}
	}

	private void applyMappingRulesForStage(
			final TransformationContextImpl context)
			throws TransformationException {
		// Within one stage, the rules of context order items are applied before the rules of their
		// related items.
		applyMappingRulesToContexItems(context);
		applyMappingRulesToRelatedItems(context);
	}

	private void applyMappingRulesToRelatedItems(
			final TransformationContextImpl context)
			throws TransformationException {
		// Each pair of context item and related item is handled separately, so a related item
		// reached from two context items has its rules applied once per pair; the rules come from
		// the related item, and the handler receives both items.
		for (final OrderItem contextOrderItem : context
				.getContextOrderItems()) {
			for (final OrderItem relatedOrderItem : context
					.getRelatedOrderItems(contextOrderItem)) {
				final Collection<MappingRuleType> rules = context
						.getMappingRules(relatedOrderItem);
				for (final MappingRuleType rule : rules) {
					final Collection<? extends OrderItem> targets = context
							.invokeRelationshipHandler(rule,
									contextOrderItem, relatedOrderItem);
					// Computed once per rule, so unconditional rules skip the XQuery evaluation
					// for every target.
					final boolean alwaysExecute = !rule
							.isSetExecutionCondition();
					for (final OrderItem target : targets) {
						if (alwaysExecute
								|| shouldExecute(context, rule, target)) {
							if (LOG.isDebugEnabled()) {
								LOG.debug("Applying mapping rule "
										+ rule.getName()
										+ " from related order item "
										+ relatedOrderItem.getId() + " to "
										+ target.getId());
							}
							final MappedOrderItem mappedOrderItem = MappedOrderItem.class
									.cast(target);
							// The target is registered with the context against its source item
							// and rule before the rule maps values into it.
							context.addTargetOrderItem(relatedOrderItem,
									mappedOrderItem, rule);
							context.applyMappingRule(rule, relatedOrderItem,
									MappedOrderItem.class.cast(target));
						} else {
							if (LOG.isDebugEnabled()) {
								LOG.debug("Condition skips mapping rule "
										+ rule.getName()
										+ " from context order item "
										+ contextOrderItem.getId() + " to "
										+ target.getId());
							}
						}
					}
				}
			}
		}
	}

	private void applyMappingRulesToContexItems(
			final TransformationContextImpl context)
			throws TransformationException {
		// Same flow as for related items, but the rules come from the context item itself and the
		// relationship handler gets only that item.
		for (final OrderItem contextOrderItem : context
				.getContextOrderItems()) {
			final Collection<MappingRuleType> rules = context
					.getMappingRules(contextOrderItem);
			for (final MappingRuleType rule : rules) {
				final Collection<? extends OrderItem> targets = context
						.invokeRelationshipHandler(rule,
								contextOrderItem);
				final boolean alwaysExecute = !rule.isSetExecutionCondition();
				for (final OrderItem target : targets) {
					if (alwaysExecute
							|| shouldExecute(context, rule, target)) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("Applying mapping rule " + rule.getName()
									+ " from context order item "
									+ contextOrderItem.getId() + " to "
									+ target.getId());
						}
						final MappedOrderItem mappedOrderItem = MappedOrderItem.class
								.cast(target);
						context.addTargetOrderItem(contextOrderItem,
								mappedOrderItem, rule);
						context.applyMappingRule(rule, contextOrderItem,
								mappedOrderItem);
					} else {
						if (LOG.isDebugEnabled()) {
							LOG.debug("Condition skips mapping rule "
									+ rule.getName()
									+ " from context order item "
									+ contextOrderItem.getId() + " to "
									+ target.getId());
						}
					}
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see oracle.communications.ordermanagement.orchestration.transformation.sequence.TransformationSequenceExecutor#applyProviderFunction(com.oracle.xmlns.communications.ordermanagement.model.ProviderFunctionRefType, java.util.Collection)
	 */
	@Override
	public final Collection<MappedOrderItem> applyProviderFunction(
			final ProviderFunctionRefType providerFunctionRef,
			final Collection<? extends OrderItem> sourceOrderItems)
			throws TransformationException {
		// The model picks the sequence maps from the provider function and the source items; each
		// map names one sequence and its service domain.
		final Collection<ProviderFunctionBindingType.SequenceMap> sequenceMaps = model
				.getSequenceMaps(providerFunctionRef, sourceOrderItems);
		final List<MappedOrderItem> transformed;
		// With no matching map the call returns an immutable empty list, without building
		// OrderItems or logging the sources.
		if (sequenceMaps.isEmpty()) {
			transformed = Collections.emptyList();
		} else {
			// One OrderItems wrapper is built and shared by every sequence run below.
			final OrderItems orderItems = new OrderItems(sourceOrderItems);
			if (LOG.isDebugEnabled()) {
				logSourceOrderItems(orderItems);
			}
			transformed = new ArrayList<MappedOrderItem>();
			for (final ProviderFunctionBindingType.SequenceMap sequenceMap : sequenceMaps) {
				final TransformationSequenceRefType transformationSequenceRef = sequenceMap
						.getTransformationSequenceRef();
				final ServiceDomainRefType serviceDomainRef = sequenceMap
						.getServiceDomainRef();
				// Outputs are appended in sequence map order; an exception from any sequence
				// propagates, and the items gathered from earlier sequences are not returned.
				transformed.addAll(applyTransformationSequence(
						providerFunctionRef, transformationSequenceRef,
						serviceDomainRef, orderItems));
			}
		}
		return transformed;
	}

	/**
	 * At trace level the whole source container is written as XML, otherwise one id and name line
	 * per item; then the hierarchies of the first item's spec are logged for all items.
	 */
	private void logSourceOrderItems(final OrderItems orderItems)
			throws NoSuchEntityException {
		if (orderItems.getOrderItems().isEmpty()) {
			LOG.debug("No source order items");
		} else {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Source order items: "
						+ XMLHelper.asXML(
								orderItems.getOrderItemElementsContainer(),
								true));
			} else {
				for (final OrderItem orderItem : orderItems.getOrderItems()) {
					LOG.debug("Source order item " + orderItem.getId() + ": "
							+ orderItem.getName());
				}
			}

			// The else branch guarantees at least one item, so get(0) has an element to read.
			final OrderItemSpec orderItemSpec = model
					.getOrderItemSpec(orderItems.getOrderItems().get(0)
							.getOrderItemSpecRef());
			for (final OrderItemHierarchyType hierarchy : orderItemSpec.getHierarchyArray()) {
				orderItems.logHierarchyDebug(hierarchy.getName(), null);
			}
		}
	}

	private void
			logTargetOrderItems(final boolean trace, final String message,
					final Collection<? extends OrderItem> transformedOrderitems) {
		// Dumps the XML of the parent node of the first item's element, so only items sharing that
		// parent appear; an empty collection logs "none".
		String toLog = message
				+ ": "
				+ (transformedOrderitems.isEmpty() ? "none"
						: XMLHelper.asXML(transformedOrderitems.iterator()
								.next().getElement().getParentNode(), true));
		if (trace) {
			LOG.trace(toLog);
		} else {
			LOG.debug(toLog);
		}
		for (final OrderItem transformed : transformedOrderitems) {
			// Breadcrumbs are logged only for items of the MappedOrderItem type in the
			// transformation package, which is a different class from this package's
			// MappedOrderItem.
			if (transformed instanceof oracle.communications.ordermanagement.orchestration.transformation.MappedOrderItem) {
				String msg = "Breadcrumbs for "
						+ transformed.getId()
						+ ": "
						+ ((oracle.communications.ordermanagement.orchestration.transformation.MappedOrderItem) transformed)
								.getBreadCrumbs();
				if (trace) {
					LOG.trace(msg);
				} else {
					LOG.debug(msg);
				}
			}
		}
	}

	/**
	 * Unlike the stage check, a rule's condition is evaluated against the target item's element;
	 * with no condition the rule applies.
	 */
	private boolean shouldExecute(final TransformationContextImpl context,
			final MappingRuleType rule, final OrderItem target)
			throws TransformationException {
		boolean result = true;
		if (rule.isSetExecutionCondition()) {
			try {
				result = this.xqueryExpressionRuleHelper.evaluateBoolean(rule
						.getExecutionCondition(), target.getElement(), null);
			} catch (final XMLRuleException e) {
				throw new TransformationException(
						"Failed to evaluate execution condition for rule "
								+ rule.getName() + " of stage "
								+ context.getStage().getName()
								+ " of sequence "
								+ OrderItems.getUniversalName(context
										.getSequenceRef()), e);
			}
		}
		return result;
	}
}
