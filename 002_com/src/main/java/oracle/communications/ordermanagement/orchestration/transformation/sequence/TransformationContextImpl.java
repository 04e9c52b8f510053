package oracle.communications.ordermanagement.orchestration.transformation.sequence;

import com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemParameterSpecRefType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.ProviderFunctionRefType;
import com.oracle.xmlns.communications.ordermanagement.model.RelatedOrderItemsByHierarchyType;
import com.oracle.xmlns.communications.ordermanagement.model.RelationshipHandlerType;
import com.oracle.xmlns.communications.ordermanagement.model.RelationshipSpecRefType;
import com.oracle.xmlns.communications.ordermanagement.model.RelationshipSpecificationType;
import com.oracle.xmlns.communications.ordermanagement.model.ServiceDomainRefType;
import com.oracle.xmlns.communications.ordermanagement.model.TransformationSequenceRefType;
import com.oracle.xmlns.communications.ordermanagement.model.TransformationStageType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.orchestration.transformation.NoSuchEntityException;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItemProperty;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItemRef;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItems;
import oracle.communications.ordermanagement.orchestration.transformation.OrderTransformationFactory;
import oracle.communications.ordermanagement.orchestration.transformation.RelationshipHandler;
import oracle.communications.ordermanagement.orchestration.transformation.RelationshipTypeRef;
import oracle.communications.ordermanagement.orchestration.transformation.SpecialPropertyMapping;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.orchestration.transformation.model.OrderTransformationModel;
import oracle.communications.ordermanagement.orchestration.transformation.rule.Breadcrumb;
import oracle.communications.ordermanagement.orchestration.transformation.rule.BreadcrumbImpl;
import oracle.communications.ordermanagement.orchestration.transformation.rule.MappingRuleExecutor;
import oracle.communications.ordermanagement.orchestration.transformation.rule.MappingRuleRef;
import oracle.communications.ordermanagement.rule.XMLRuleException;

import org.apache.commons.collections4.Factory;
import org.apache.commons.collections4.map.MultiValueMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The context for a Mapping Rule transformation.
 *
 */
public class TransformationContextImpl {
	
	private static final Log LOG = LogFactory
		   .getLog(TransformationContextImpl.class);

	/**
	 * The modifiers that allow special properties (id, name, fulfillment pattern, requested
	 * delivery date) to be remapped through a handler.
	 */
	public static final EnumSet<TransformationContext.Modifiers> MAP_SPECIAL_PROPERTY = EnumSet
			.of(TransformationContext.Modifiers.MAP_ORDER_ITEM_ID,
				TransformationContext.Modifiers.MAP_ORDER_ITEM_NAME,
				TransformationContext.Modifiers.MAP_FULFILLMENT_PATTERN_MAPPING,
				TransformationContext.Modifiers.MAP_REQUESTED_DELIVERY_DATE);

	private final ProviderFunctionRefType providerFunction;

	private final TransformationSequenceRefType sequenceRef;

	private final OrderItems orderItems;

	private final Set<Long> orderItemsInDomain = new HashSet<>();

	private final Map<Long, Collection<MappingRuleType>> rulesForOrderItem = new HashMap<>();

	private TransformationStageType stage;

	private List<OrderItem> contextOrderItems;

	private final Element mappedOrderItemsContainer;

	/**
	 * Keyed by target id, in creation order. getTransformedOrderitems() returns a live view of
	 * these values.
	 */
	private final Map<Long, MappedOrderItem> mappedOrderItems = new LinkedHashMap<>();

	private final OrderItemSpecRef targetSpec;

	private final OrderTransformationModel model;

	private final OrderTransformationFactory factory;

	private final MappingRuleExecutor ruleExecutor;

	/**
	 * Source item to target items. The LinkedHashMap keeps sources in insertion order, and each
	 * source gets a LinkedHashSet, so a target is listed once per source, in the order it was
	 * added.
	 */
	private final MultiValueMap<OrderItem, MappedOrderItem> mapping = MultiValueMap.multiValueMap(
		new LinkedHashMap<OrderItem, Collection<MappedOrderItem>>(), new Factory<Set<MappedOrderItem>>() {
			@Override
			public Set<MappedOrderItem> create() {
				return new LinkedHashSet<>();
			}
		});
   
    private final Map<String, Object> contextVariables = new HashMap<String, Object>();
    
    private final SdkTransformationContext sdkContext;
    
    private EnumSet<TransformationContext.Modifiers> currentModifiers = 
    		EnumSet.noneOf(TransformationContext.Modifiers.class);
    
    private RelationshipHandler currentHandler;
    
    private MappingRuleType currentRule;
    
	public TransformationContextImpl(TransformationSequenceRefType sequenceRef,
			ProviderFunctionRefType providerFunction, ServiceDomainRefType domain,
			OrderItems orderItems)
			throws TransformationException {
		factory = OrderTransformationFactory.instance();
		this.providerFunction = providerFunction;
		this.sequenceRef = sequenceRef;
		this.orderItems = orderItems;
		this.mappedOrderItemsContainer = OrderItems.makeOrderItemsContainer();
		this.model = factory.getModel();
		this.targetSpec = model.getTransformationSequence(sequenceRef).getTargetOrderItemSpec();
		this.ruleExecutor = factory.makeMappingRuleExecutor();
		this.sdkContext = new SdkTransformationContext();
		
		// Domain membership is fixed up front instead of being reevaluated every time
		for (OrderItem orderItem : orderItems.getOrderItems()) {
			// Domain membership is evaluated once, against the source items present at
			// construction. Items added later are never in the domain.
			if (model.isInDomain(domain, orderItem)) {
				orderItemsInDomain.add(orderItem.getId());
			}
		}
		
		// Registers this context with the factory only after every field is set, so code that
		// reaches it through the factory finds it fully built.
		factory.setTransformationContext(this);
	}

	/**
	 * Returns the modifiers currently in force for the rule being executed
	 */
	public EnumSet<TransformationContext.Modifiers> getModifiers() {
		return currentModifiers;
	}

	/**
	 * Returns true if the specified modifier is currently in force for the
	 * rule being executed.
	 */
	public boolean hasModifier(TransformationContext.Modifiers modifier) {
		return getModifiers().contains(modifier);
	}

	/**
	 * Sets the modifiers for the rule
	 * 
	 * @param modifiers      The new modifiers.
	 */
	public void setModifiers(EnumSet<TransformationContext.Modifiers> modifiers) {
		// Null is stored as an empty set, so getModifiers never returns null.
		this.currentModifiers = (modifiers == null) ? EnumSet.noneOf(TransformationContext.Modifiers.class) : modifiers;
	}

	public RelationshipHandler getCurrentHandler() {
		return currentHandler;
	}
	
	/**
	 * Prepare to process the specified mapping rule and associated order items.
	 * This finds the Relationship Handler for the rule (if there is one) and 
	 * saves the reference to be used during the invocation of the rule. 
	 * 
	 * Also (re)sets the list of the modifiers in force for the rule.
	 *  
	 * Call this method to prepare for each new rule for each orderItem.
	 */
	public void setRule(MappingRuleType rule) throws TransformationException {
		// Compares by identity, so calling this again with the same rule object keeps the handler
		// and modifiers already resolved. A different rule object resolves them again, even if it
		// is equal.
		if (currentRule != rule) {
			this.currentHandler = getRelationshipHandler(rule.getRelationshipType());
			// A rule with no handler runs with an empty modifier set, because setModifiers turns
			// null into noneOf.
			setModifiers((this.currentHandler == null) ? null : this.currentHandler.getModifiers());
			currentRule = rule;
		}
	}

	/**
	 * Set the stage that is currently being executed. 
	 * Call this at the start of each execution period before requesting any lists of order items.
	 * Note that the getSourceOrderItems() and getTransformedOrderItems() lists are not limited.
	 */
	public void setStage(TransformationStageType stage) {
		this.stage = stage;
		// The cached context is kept only when the stage both sets
		// usePreviousOrderItemContextSelector and sets it to true. In every other case the next
		// getContextOrderItems call computes it again.
		if (!stage.isSetUsePreviousOrderItemContextSelector() || !stage.getUsePreviousOrderItemContextSelector()) {
			this.contextOrderItems = null; // Context may not be the same as the previous stage
		}
	}

	/**
	 * Returns all source order items.
	 * 
	 * @return A Collection&lt;? extends OrderItem
	 */
	public final Collection<? extends OrderItem> getSourceOrderItems() {
		return orderItems.getOrderItems();
	}

	/**
	 * Returns the current Context list of order items that the current stage is interested in.
	 * Note that the context is calculated dynamically based on the current state of the transformation
	 * process; thus it may change from one stage to the next if the context order item selector relies
	 * on orderItems that have been changed by the previous stage.
	 * 
	 * @return An immutable Collection&lt;? extends OrderItem; empty if no stage is set.
	 * 
	 * @throws TransformationException
	 */
	public final Collection<? extends OrderItem> getContextOrderItems() throws TransformationException {
		Collection<? extends OrderItem> result = null;
		// With no stage set, the context is empty and nothing is cached.
		if (this.stage == null) {
			result = Collections.emptyList();
		} else {
			if (this.contextOrderItems == null) {
				List<OrderItem> newContext = null;
				if (stage.isSetOrderItemContextPropertySelector()) {
					newContext = new ArrayList<>();
					String attributeName
						= OrderItems.getAttributeName(stage.getOrderItemContextPropertySelector());

					String propertyName = OrderItems.getPropertyName(attributeName);
					String attributePath = OrderItems.getAttributePath(attributeName);
					String propertyValue = stage.getOrderItemContextPropertySelector().getValue().getStringValue();
					for (OrderItem candidate : orderItems.getOrderItems()) {
						OrderItemProperty property = candidate.getProperty(propertyName);
						// An empty attribute path compares the property's own value, and a
						// non-empty path compares the value at that path. Items without the
						// property are never selected.
						if (property != null && propertyValue.equals(
								(attributePath.isEmpty())
									? property.getValue()
									: property.getValue(attributePath))) {
							newContext.add(candidate);
						}
					}
				} else if (stage.isSetOrderItemContextSelector()) {
					try {
						List<Node> xqueryResult = factory.getXqueryExpressionRuleHelper()
								.evaluateListAsNodes(stage.getOrderItemContextSelector(),
										orderItems.getOrderItemElementsContainer(), null);
						newContext = orderItems.getOrderItemsFromXQueryResult(xqueryResult);
					} catch (XMLRuleException e) {
						throw new TransformationException("Failed to evaluate order item context selector for stage "
								+ stage.getName() + " of sequence " + OrderItems.getUniversalName(getSequenceRef()),
								e);
					}
				} else { 
					newContext = new ArrayList<>();
				}
				// Order matters here. Items found through mapping rules are added first, and only
				// then is the whole list cut down to the domain. So the domain limit applies to
				// both the selector results and the rule-based additions.
				selectOrderItemsByMappingRules(newContext);
				filterToDomain(newContext);
				// The list is cached until setStage clears it. It is made unmodifiable because
				// callers share this one instance.
				this.contextOrderItems = Collections.unmodifiableList(newContext);
				// Guards the debug call so the id list is not built when debug logging is off.
				if (LOG.isDebugEnabled())
					LOG.debug("Order Item context calculated as " + OrderItems.getIds(this.contextOrderItems));
			} 
			
			// Always returns an immutable result.
			result = this.contextOrderItems;
		}
		return result;
	}

	/**
	 * Returns a list of order items related to the specified Order Item.
	 * The criteria for selecting the related orderItems come from the current stage's selectors.
	 * The returned list may be empty.
	 * 
	 * @param source	The source Order Item
	 * 
	 * @return	A Collection<? extends OrderItem> that contains the related order items.
	 * 
	 * @throws TransformationException
	 */
	public Collection<? extends OrderItem> getRelatedOrderItems(OrderItem source)
		throws TransformationException {
		RelatedOrderItemsByHierarchyType simple = stage.getRelatedOrderItemHierarchySelector();
		List<? extends OrderItem> result = null;
		if (simple != null) {
			String hierarchyName = simple.getStringValue();
			// Direction codes: 1 selects descendants, 2 ancestors and 3 siblings in the named
			// hierarchy. Any other code fails the stage.
			switch (simple.getDirection().intValue()) {
			case RelatedOrderItemsByHierarchyType.Direction.INT_DESCENDANTS:
				result = getDescendants(source, hierarchyName);
				break;
			case RelatedOrderItemsByHierarchyType.Direction.INT_ANCESTORS:
				result = getAncestors(source, hierarchyName);
				break;
			case RelatedOrderItemsByHierarchyType.Direction.INT_SIBLINGS:
				result = getSiblings(source, hierarchyName);
				break;
			default:
				throw new TransformationException("Invalid hierarchy in related order items selector of stage " + stage.getName()
						+ " of sequence " + OrderItems.getUniversalName(getSequenceRef())
						+ ". Direction: " + simple.getDirection() 
						+ " Name: " + hierarchyName);
			}
		} else if (stage.isSetRelatedOrderItemSelector()) {
			try {
				List<Node> xqueryResult = factory.getXqueryExpressionRuleHelper()
						.evaluateListAsNodes(stage.getRelatedOrderItemSelector(),
								source.getElement(), null);
				result = getOrderItemsFromNodes(xqueryResult);
			} catch (XMLRuleException e) {
				throw new TransformationException("Failed to evaluate related order items selector for stage " + stage.getName()
						+ " of sequence " + OrderItems.getUniversalName(getSequenceRef()), e);
			}
		} else {
			// A stage with neither related-item selector relates nothing.
			result = Collections.emptyList();
		}

		// Removes out-of-domain items from the list in place.
		filterToDomain(result);

		if (LOG.isDebugEnabled())
			LOG.debug("Related order items for " + source.getId() + " calculated as " + OrderItems.getIds(result));
		
		return result;
	}

	/**
	 * Filters the specified list to only include items that are in the domain to be transformed.
	 * @param orderItems
	 */
	private void filterToDomain(List<? extends OrderItem> orderItems) {
		// Walks backwards so that removing by index never shifts an element that has not been
		// checked yet. Forwards, every removal would skip the item right after it.
		for (int i = orderItems.size() - 1; i >= 0 ; i--) {
			if (!isInDomain(orderItems.get(i))) {
				orderItems.remove(i);
			}
		}
	}

	public List<? extends OrderItem> getAncestors(OrderItem source, String hierarchyName) 
			throws TransformationException {
		return orderItems.getAncestors(hierarchyName, source);
	}

	public List<? extends OrderItem> getSiblings(OrderItem source, String hierarchyName) 
			throws TransformationException {
		return orderItems.getSiblings(hierarchyName, source);
	}

	public List<? extends OrderItem> getDescendants(OrderItem source, String hierarchyName) 
			throws TransformationException {
		return orderItems.getDescendants(hierarchyName, source);
	}

	/**
	 * Creates a new Transformed Order Item.
	 * 
	 * @param rule The rule that created this target order item
	 * @param source The order item for which the rule was executed
	 * 
	 * @return	The new target OrderItem.
	 * 
	 * @throws TransformationException
	 */
	public final OrderItem makeTargetOrderItem(MappingRuleType rule, OrderItem source)
			throws TransformationException {
		// The target uses the sequence's target spec and the parameter spec of the rule as the
		// model holds it, looked up by name and namespace. Its element goes into the shared mapped
		// container.
		return new MappedOrderItemImpl(this.targetSpec,
				model.getMappingRule(rule.getName(), rule.getNamespace()).getTargetOrderItemParameterSpec(),
				mappedOrderItemsContainer);
	}

	public Collection<? extends OrderItem> getTransformedOrderitems() {
		return mappedOrderItems.values();
	}

	public List<OrderItem> getTransformedOrderitems(OrderItem source, RelationshipSpecRefType relationshipType) {
		List<OrderItem> result = new ArrayList<OrderItem>();
		for (MappedOrderItem candidate : getTransformedOrderitems(source)) {
			for (Breadcrumb breadcrumb: candidate.getBreadCrumbs()) {
		        // A candidate is added once for each matching breadcrumb, so a target with several
		        // matching breadcrumbs for this source appears several times.
		        if (breadcrumbMatches((BreadcrumbImpl) breadcrumb, source, relationshipType))
		        	result.add(candidate);
			}
		}
		return result;
	}
	
	public List<OrderItem> getTransformedOrderitems(OrderItem source, MappingRuleType rule) {
		List<OrderItem> result = new ArrayList<OrderItem>();
		for (MappedOrderItem candidate : getTransformedOrderitems(source)) {
			for (Breadcrumb breadcrumb: candidate.getBreadCrumbs()) {
		        if (breadcrumbMatches((BreadcrumbImpl) breadcrumb, source, rule))
		        	result.add(candidate);
			}
		}
		return result;
	}

	public Collection<MappedOrderItem> getTransformedOrderitems(OrderItem source) {
		Collection<MappedOrderItem> result = mapping.getCollection(source);
		// A source with no targets gets an immutable empty list instead of null.
		if (result == null)
			result = Collections.emptyList();
		return result;
	}
    
	public List<OrderItem> getTransformedOrderitems(OrderItem source, RelationshipSpecRefType relationshipType, MappingRuleType rule) {
		List<OrderItem> result = new ArrayList<OrderItem>();
		for (MappedOrderItem candidate : getTransformedOrderitems(source)) {
			for (Breadcrumb breadcrumb: candidate.getBreadCrumbs()) {
		        if (breadcrumbMatches((BreadcrumbImpl) breadcrumb, source, relationshipType, rule))
		        	result.add(candidate);
			}
		}
		return result;
	}

	/**
	 * Returns the set of mapping rules that will be executed for the specified context 
	 * order item according to the order and criteria specified by the current stage.
	 * 
     * @param contextOrderItem
     * @return The rules for the item. May be empty.
     * @throws TransformationException
	 */
	public Collection<MappingRuleType> getMappingRules(OrderItem contextOrderItem) throws TransformationException {
		Collection<MappingRuleType> rules = getAllMappingRules(contextOrderItem);
		// An empty rule set skips ordering by the stage and returns the shared NO_RULES constant.
		return (rules.isEmpty())
			?  OrderTransformationModel.NO_RULES
			:  model.getMappingRules(rules, this.stage);
	}
	
	private Collection<MappingRuleType> getAllMappingRules(OrderItem contextOrderItem) throws TransformationException {
		// Rules are cached by item id for the whole transformation. An item outside the domain, or
		// one with no rules, caches the shared NO_RULES, so the model is asked at most once per
		// id.
		Collection<MappingRuleType> rules = rulesForOrderItem.get(contextOrderItem.getId());
		if (rules == null) {
			if (isInDomain(contextOrderItem)) {
				rules = model.getMappingRules(providerFunction, contextOrderItem);
			} 
			if (rules == null || rules.isEmpty()) {
				rules = OrderTransformationModel.NO_RULES;
			}
			rulesForOrderItem.put(contextOrderItem.getId(), rules);
		}
		return rules;
	}

	/**
	 * Asks the rule's Relationship Handler which orderItems this rule would produce for
	 * the specified contextOrderItem and related order item.
	 * 
	 * @param rule 				The rule that would be executed.
	 * @param contextOrderItem 	The Context Order Item
	 * @param related			The current related order item
	 * 
	 * @return					The OrderItems returned by the handler; empty if
	 * 							the rule has no handler.
	 * 
	 * @throws TransformationException
	 */
    public Collection<? extends OrderItem> invokeRelationshipHandler(MappingRuleType rule, OrderItem contextOrderItem,
		OrderItem related)
    		throws TransformationException {
		Collection<? extends OrderItem> result = null;
    	RelationshipHandler handler = getRelationshipHandler(rule.getRelationshipType());
    	if (handler == null) {
    		result = Collections.emptyList();
    	} else {
    		result = sdkContext.unwrap(handler.getTargetOrderItems(sdkContext, 
    				sdkContext.wrap(contextOrderItem), sdkContext.wrap(rule), sdkContext.wrap(related)));
    	}
		return result;
	}   

	/**
	 * Asks the rule's Relationship Handler which orderItems this rule would produce for
	 * the specified contextOrderItem, ignoring any related order items.
	 * 
	 * @param rule 				The rule that would be executed.
	 * @param contextOrderItem 	The Context Order Item
	 * 
	 * @return					The OrderItems returned by the handler; empty if
	 * 							the rule has no handler.
	 * 
	 * @throws TransformationException
	 */
    public Collection<? extends OrderItem> invokeRelationshipHandler(MappingRuleType rule, OrderItem contextOrderItem)
    		throws TransformationException {
		Collection<? extends OrderItem> result = null;
    	RelationshipHandler handler = getRelationshipHandler(rule.getRelationshipType());
    	if (handler == null) {
    		result = Collections.emptyList();
    	} else {
    		result = sdkContext.unwrap(handler.getTargetOrderItems(sdkContext, sdkContext.wrap(contextOrderItem), 
    				sdkContext.wrap(rule)));
    	}
		return result;
	}   
    
    /**
     * Maps the value of a special property from a source orderItem to a target orderItem,
     * which may be different.
     * 
     * @param specialMapping	The property to be mapped
     * @param sourceValue		The value of the original property
     * @param sourceOrderItem	The source order item
     * @param targetOrderItem	The target order item
     * 
     * @return					The mapped value that will be put into the target spec
     * @throws TransformationException 
     */
    public String mapSpecialProperty(TransformationContext.Modifiers specialMapping,
    		String sourceValue, OrderItem sourceOrderItem, OrderItem targetOrderItem) throws TransformationException {
    	
    	RelationshipHandler handler = getCurrentHandler();
    	// Without a SpecialPropertyMapping handler, the source value passes through unchanged.
    	if (handler != null && handler instanceof SpecialPropertyMapping) {

    		return SpecialPropertyMapping.class.cast(handler)
    			.mapSpecialProperty(sdkContext, specialMapping, sourceValue, 
    					sdkContext.wrap(sourceOrderItem), sdkContext.wrap(targetOrderItem));
    	}
		return sourceValue;
	}

	public void addTargetOrderItem(OrderItem source, MappedOrderItem target, MappingRuleType rule) {
		// put returns the earlier entry for the same id, so the breadcrumb is recorded only when
		// the id is registered for the first time. The source-to-target link below is still added
		// on every call. It is a set, so adding the same pair again changes nothing.
		MappedOrderItem existing = this.mappedOrderItems.put(target.getId(), target);
		mapping.put(source, target);
		if (existing == null) {
			if (LOG.isDebugEnabled()) LOG.debug(
					"Created target order item " + target.getId() + " mapped from " + source.getId());
			MappedOrderItemImpl.class.cast(target).getBreadcrumbsManager().addEntityMapping(source, rule);
		}
	}
	
    private boolean breadcrumbMatches(BreadcrumbImpl breadcrumb, OrderItem source,
	    RelationshipSpecRefType relationship) {
    	return
    			breadcrumb.getSource().getId() == source.getId()
    				&&
    			sameRelationshipType(relationship, breadcrumb.getMappingRuleEntity().getRelationshipType());
    }

    private boolean breadcrumbMatches(BreadcrumbImpl breadcrumb, OrderItem source,
    		MappingRuleType rule) {
    	return
    			breadcrumb.getSource().getId() == source.getId()
    				&&
    			sameOrderItemParameterSpecRef(breadcrumb.getMappingRuleEntity().getTargetOrderItemParameterSpec(), 
    				rule.getTargetOrderItemParameterSpec());
	}

    private boolean breadcrumbMatches(BreadcrumbImpl breadcrumb, OrderItem source,
	    RelationshipSpecRefType relationship, MappingRuleType rule) {
    	boolean matched =
    			breadcrumb.getSource().getId() == source.getId()
    				&&
    			sameRelationshipType(relationship, breadcrumb.getMappingRuleEntity().getRelationshipType());
    	// The parameter spec is compared only after the source and relationship type match.
    	if (matched) 
    		matched = sameOrderItemParameterSpecRef(breadcrumb.getMappingRuleEntity().getTargetOrderItemParameterSpec(), 
    					rule.getTargetOrderItemParameterSpec());
    	return matched;
	}

	private boolean sameRelationshipType(RelationshipSpecRefType rel1,
		RelationshipSpecRefType rel2) {
		// Name and namespace must both be equal. A null in either of rel1's fields throws
		// NullPointerException.
		return rel1.getName().equals(rel2.getName())
			&& rel1.getNamespace().equals(rel2.getNamespace());
	}
		
	private boolean sameOrderItemParameterSpecRef(OrderItemParameterSpecRefType ps1,
		OrderItemParameterSpecRefType ps2) {
		return ps1.getName().equals(ps2.getName())
			&& ps1.getNamespace().equals(ps2.getNamespace());
	}

	private RelationshipHandler getRelationshipHandler(RelationshipSpecRefType relationship)
			throws TransformationException {
		// Handler classes are loaded through the thread's context class loader, so the
		// implementation named in the stage must be visible to it.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		RelationshipHandler result = null;
		// Every matching handler entry is instantiated, and the last match in the stage's array is
		// the one returned. A new instance is built on each call. A relationship with no match
		// gives null.
		for (RelationshipHandlerType handler : this.stage.getRelationshipHandlerArray()) {
			if (handler.getRelationshipType().getName().equals(relationship.getName())
				&&  handler.getRelationshipType().getNamespace().equals(relationship.getNamespace())) {
				try {
					result = (RelationshipHandler)
							Class.forName(handler.getImplementation(), true, classLoader).newInstance();
				} catch (Exception e) {
					throw new TransformationException("Unable to instantiate Relationship Handler Implementation \""
							+ handler.getImplementation() + "\" while executing stage " + stage.getName()
							+ " of sequence " + OrderItems.getUniversalName(getSequenceRef()), e);
				}
			}
		}
		return result;
	}

	/**
	 * Applies a mapping rule through the rule executor.
	 * 
	 * @param rule				The rule to execute
	 * @param source			The currently selected source order item
	 * @param target			The currently selected target order item
	 * 
	 * @return The executor's result
	 *
	 * @throws TransformationException
	 */
	public boolean applyMappingRule(MappingRuleType rule,
			OrderItem source,
			MappedOrderItem target) throws TransformationException {
		// Prepares the handler and modifiers for this rule before the executor runs, so
		// mapSpecialProperty sees the right handler.
		setRule(rule);
		return ruleExecutor.applyMappingRule(rule, source, target);
	}

	/**
	 * Returns an Element that acts as a container for Mapped OrderItem Elements.
	 * 
	 * This is an internal method that may be used by the provider to perform xquery
	 * evaluation over the elements.
	 *  
	 * @return The container element.
	 */
	public Element getMappedOrderItemsContainer() {
		return mappedOrderItemsContainer;
	}

	public TransformationSequenceRefType getSequenceRef() {
		return this.sequenceRef;
	}

	/**
	 * Returns the original OrderItem that is associated with this node; or null
	 * if the node does not represent an order item.
	 */
	public OrderItem getOrderItemFromNode(Node node) {
		OrderItem result = null;
		// Only element nodes can carry the id attribute. Text and attribute nodes from an XQuery
		// result give null.
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			String idAttribute = Element.class.cast(node).getAttribute("id");
			if (idAttribute != null && !idAttribute.isEmpty()) {
				// Any non-empty id must parse as a long; otherwise NumberFormatException
				// propagates to the caller. An id that parses but is not a source item gives null.
				long id = Long.parseLong(idAttribute);
				result = this.orderItems.getOrderItem(id);
				if (result == null && LOG.isDebugEnabled()) LOG.debug(
						"Unexpected id returned by xquery: " + idAttribute);
			}
		}
		return result;
	}

	/**
	 * Returns the original OrderItems associated with the nodes in the XQuery result list.
	 * 
	 * @param nodes
	 */
	public List<OrderItem> getOrderItemsFromNodes(List<Node> nodes) {
		List<OrderItem> result = new ArrayList<OrderItem>();
		for (Node orderItem : nodes) {
			OrderItem found = getOrderItemFromNode(orderItem);
			// Nodes that do not resolve to a source item are dropped, so the result may be shorter
			// than the node list.
			if (found != null)
				result.add(found);
		}
		return result;
	}

	public TransformationStageType getStage() {
		return this.stage;
	}

	/**
	 * Selects OrderItems that are associated with a mapping rule that satisfies a 
	 * stage's context selection requirements.
	 * 
	 * @param newContext
     * @throws TransformationException
     * 
	 */
	private void selectOrderItemsByMappingRules(List<OrderItem> newContext) throws TransformationException {
		Collection<MappingRuleType> candidateRules = model.getMappingRulesForContextSelection(stage, providerFunction);
		if (!candidateRules.isEmpty()) {
			Set<Long> alreadyInContext = new HashSet<>();
			for (OrderItem item : newContext) {
				alreadyInContext.add(item.getId());
			}
			for (OrderItem candidate : this.getSourceOrderItems()) {
				// Items already in the context are skipped, so none is added twice. The second
				// check below keeps only items that share at least one rule with the stage's
				// candidate rules.
				if (isInDomain(candidate) && !alreadyInContext.contains(candidate.getId())) {
					Collection<MappingRuleType> orderItemRules = getAllMappingRules(candidate);
					if (!orderItemRules.isEmpty() 
							&& !Collections.disjoint(candidateRules, orderItemRules)) {
						newContext.add(candidate);
					}
				} 
			}
		}
	}

    private boolean isInDomain(OrderItem candidate) {
		return orderItemsInDomain.contains(candidate.getId());
	}

	/**
	 * Returns true if the current stage allows existing source orderItems to be overwritten by new orderItems.
	 */
	public boolean getAllowOverrides() {
		boolean result = true;
		if (stage != null) {
			if (stage.isSetAllowOverrides()) {
				// Overrides are allowed when there is no stage or the stage does not set the flag.
				// When the flag is set to false, the ALWAYS_ALLOW_OVERRIDES modifier of the
				// current handler still allows them.
				result = (stage.getAllowOverrides() || hasModifier(TransformationContext.Modifiers.ALWAYS_ALLOW_OVERRIDES)); 
			}
		}
		return result;
	}
	
	public TransformationContext getSolutionTransformationContext() {
		return sdkContext;
	}
	
	public class SdkTransformationContext implements TransformationContext {
		
		private final Map<OrderItemRef,OrderItem> fromOrderItemRef = new HashMap<>();
		private final Map<OrderItem,OrderItemRef> toOrderItemRef = new HashMap<>();
		
		private OrderItemRef wrap(final OrderItem orderItem) {
			// One ref per order item is created and then reused. unwrap depends on the two maps
			// staying in step, and a ref that did not come from wrap unwraps to null.
			OrderItemRef wrapped = toOrderItemRef.get(orderItem);
			if (wrapped == null) {
				wrapped = new OrderItemRef() {
	
					@Override
					public long getId() {
						return orderItem.getId();
					}
	
				    @Override
				    public String getName() { return orderItem.getName(); }
				    
					@Override
					public String getOrderItemSpecRef() {
						return orderItem.getOrderItemSpecRef();
					}
	
					@Override
					public String getOrderItemParameterSpecRef() {
						return getSpecialProperty(OrderTransformationModel.SpecialOrderItemProperty.RECOGNITION);
					}
	
					@Override
					public String getAction() {
						return getSpecialProperty(OrderTransformationModel.SpecialOrderItemProperty.ACTION);
					}
	
					@Override
					public String getLineId() {
						return getSpecialProperty(OrderTransformationModel.SpecialOrderItemProperty.LINE_ID);
					}
					
					// A missing spec is logged and read as null instead of failing the caller.
					private String getSpecialProperty(OrderTransformationModel.SpecialOrderItemProperty special) {
						String result = null;
						try {
							result = model.getSpecialOrderItemPropertyValue(special, orderItem);
						} catch (NoSuchEntityException e) {
							LOG.warn("Error accessing special property " + special
									+ " for spec " + orderItem.getOrderItemSpecRef() + ". Returning null", e);
						}
						return result;
					}
	
				};
			    fromOrderItemRef.put(wrapped, orderItem);
			    toOrderItemRef.put(orderItem, wrapped);
			}
			return wrapped;
		}
		
		private OrderItem unwrap(OrderItemRef ref) {
			// A null ref maps to null without a lookup.
			return (ref == null) ? null : fromOrderItemRef.get(ref);
		}
	
		private Collection<OrderItemRef> wrap(Collection<? extends OrderItem> orderItems) {
			List<OrderItemRef> result = new ArrayList<OrderItemRef>();
			for (OrderItem orderItem : orderItems)
				result.add(wrap(orderItem));
			return result;
		}
	
		private Collection<? extends OrderItem> unwrap(Collection<OrderItemRef> refs) {
			List<OrderItem> result = new ArrayList<OrderItem>();
			for (OrderItemRef ref : refs)
				result.add(unwrap(ref));
			return result;
		}
	
		private MappingRuleRef wrap(MappingRuleType rule) throws NoSuchEntityException {
			final String universalName = OrderItems.getUniversalName(rule.getName(), rule.getNamespace()); 
			final RelationshipTypeRef relationshipType = 
					sdkContext.getRelationshipType(rule.getRelationshipType().getName(), 
							rule.getRelationshipType().getNamespace());
			
			return new MappingRuleRef() {
				public RelationshipTypeRef getRelationshipType() {
					return relationshipType;
				}
	
				public String getName() {
					return universalName;
				}
			};
		}
	
		private MappingRuleType unwrap(MappingRuleRef ref) throws NoSuchEntityException {
			return (ref == null) ? null :
				model.getMappingRule(ref.getName());
		}
	
		private RelationshipSpecRefType unwrap(RelationshipTypeRef ref) {
			RelationshipSpecRefType result = RelationshipSpecRefType.Factory.newInstance();
			String[] split = OrderItems.splitUniversalName(ref.getName());
			// splitUniversalName puts the name at index 0 and the namespace at index 1.
			result.setName(split[0]);
			result.setNamespace(split[1]);
			return result;
		}
	
		@Override
		public MappingRuleRef getMappingRule(String name, String namespace) throws NoSuchEntityException {
			MappingRuleType rule = model.getMappingRule(name, namespace);
			return wrap(rule);
		}
		
        @Override
        public void setContextVariable(String name, Object value) {
            contextVariables.put(name, value);
        }
        
        @Override
        public Object getContextVariable(String name) {
            return contextVariables.get(name);
        }
        
		@Override
		public Collection<OrderItemRef> getRelatedOrderItems(OrderItemRef contextOrderItem)
				throws TransformationException {
			return wrap(TransformationContextImpl.this.getRelatedOrderItems(unwrap(contextOrderItem)));
		}
	
		@Override
		public OrderItemRef makeTargetOrderItem(MappingRuleRef rule, OrderItemRef source)
				throws TransformationException {
			OrderItem newItem = TransformationContextImpl.this.makeTargetOrderItem(unwrap(rule), unwrap(source));
			return wrap(newItem);
		}
		
		@Override
		public Collection<OrderItemRef> getTransformedOrderitems(OrderItemRef source,
				RelationshipTypeRef relationshipType) throws NoSuchEntityException {
			return getTransformedOrderitems(source, relationshipType, null);
		}
	
		@Override
		public Collection<OrderItemRef> getTransformedOrderitems(OrderItemRef source,
				MappingRuleRef rule) throws NoSuchEntityException {
			return getTransformedOrderitems(source, null, rule);
		}
		
		@Override
		public Collection<OrderItemRef> getTransformedOrderitems(OrderItemRef source,
				RelationshipTypeRef relationshipType, MappingRuleRef rule) throws NoSuchEntityException {
			Collection<? extends OrderItem> transformed;
			// A missing relationship type or rule means that criterion is not applied
			if (rule == null) {
				transformed = TransformationContextImpl.this.getTransformedOrderitems(unwrap(source), unwrap(relationshipType));
			} else if (relationshipType == null) {
				transformed = TransformationContextImpl.this.getTransformedOrderitems(unwrap(source), unwrap(rule));
			} else {
				transformed =
					TransformationContextImpl.this.getTransformedOrderitems(unwrap(source), unwrap(relationshipType), unwrap(rule));
			}
			return wrap(transformed);
		}
		
		@Override
		public Collection<OrderItemRef> getTransformedOrderitems() {
			Collection<? extends OrderItem> transformed =
					TransformationContextImpl.this.getTransformedOrderitems();
			return wrap(transformed);
		}
	
		@Override
		public Collection<OrderItemRef> getContextOrderItems() {
			// Not implemented yet.
			return Collections.emptySet();
		}
	
		@Override
		public final RelationshipTypeRef getRelationshipType(String name, String namespace) throws NoSuchEntityException {
			final String universalName = OrderItems.getUniversalName(name, namespace); 
			model.getRelationshipSpecification(universalName);
			return new RelationshipTypeRef() {
				public String getName() {
					return universalName;
				}
			};
		}

		@Override
		public RelationshipTypeRef getRelationshipType(String name) throws TransformationException {
			RelationshipSpecificationType matched = null;
			for (RelationshipSpecificationType rel : model.getAllRelationshipSpecifications()) {
				// The name is matched without a namespace, so the same name in two namespaces is
				// reported as ambiguous rather than picked arbitrarily.
				if (name.equals(rel.getName())) {
					if (matched == null) {
						matched = rel;
					} else {
						throw new TransformationException("Ambiguous access to relationship type \"" + name + "\"");
					}
				}
			}
			// Throws when no relationship specification has this name.
			if (matched == null)
				throw new NoSuchEntityException("No such entity: Relationship type \"" + name + "\"");
			
			return getRelationshipType(matched.getName(), matched.getNamespace());
		}

	}

	public Element getViewData() {
		return factory.getViewData();
	}

}
