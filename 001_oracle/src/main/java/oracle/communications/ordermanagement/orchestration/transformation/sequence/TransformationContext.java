package oracle.communications.ordermanagement.orchestration.transformation.sequence;

import java.util.Collection;

import oracle.communications.ordermanagement.orchestration.transformation.OrderItemRef;
import oracle.communications.ordermanagement.orchestration.transformation.RelationshipTypeRef;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.orchestration.transformation.rule.MappingRuleRef;

/**
 * The context for order transformation using {@link RelationshipHandler}s.
 * Provides access to information on the order for which transformation was
 * called, and utility methods for use by the {@link RelationshipHandler}s.
 */
public interface TransformationContext
{

    /**
     * Defines modifiers each of them switching on or off some transformation behavior.
     * Modifiers can be passed as a return value to the {@link RelationshipHandler#getModifiers()}
     * method, and cause framework to execute some code.
     */
    public static enum Modifiers {
        /**
         * Handlers return these constants in an EnumSet from RelationshipHandler.getModifiers.
         * Both handlers in this package return an empty set, leaving every modifier off by
         * default. An EnumSet iterates in declaration order, so reordering these constants changes
         * the order in which any code looping over a handler's set sees them. Renaming or removing
         * a constant breaks every handler that returns it.
         */
        ALWAYS_PERFORM_ACTION_MAPPING,
        
        ALWAYS_ALLOW_OVERRIDES,
        
        /**
         * SpecialPropertyMapping.mapSpecialProperty is given the modifier that activated it.
         * Changing these constants therefore also affects any implementation that branches on that
         * argument.
         */
        MAP_ORDER_ITEM_ID,
        
        MAP_ORDER_ITEM_NAME,
        
        MAP_FULFILLMENT_PATTERN_MAPPING,
        
        MAP_REQUESTED_DELIVERY_DATE
    }
	
	/**
	 * Get the context order items, as configured in the source orchestration.
	 * The context order items are order items related to contextOrderItem
	 * using the relatedOrderItems relationship spec refs for a relationship in
	 * the source order.
	 * 
	 * @return A collection of context order items.
	 * @throws TransformationException
	 */
	Collection<OrderItemRef> getContextOrderItems()
			throws TransformationException;

	/**
	 * Get the order items that are related to the specified order item.
	 * 
	 * @param contextOrderItem
	 *            The order item for which to find the related order items.
	 * @return A collection of order items.
	 * @throws TransformationException
	 */
	Collection<OrderItemRef> getRelatedOrderItems(OrderItemRef contextOrderItem)
			throws TransformationException;

	/**
	 * Creates a new order item for target order that is considered to be
	 * related to contextOrderItem through rule.
	 * 
	 * @param rule
	 *            The rule to use for which to relate the created order item.
	 * @param contextOrderItem
	 *            The order item to which the returned order item should be
	 *            related.
	 * @return A new order item that is considered to be related to
	 *         contextOrderItem.
	 * @throws TransformationException
	 */
	OrderItemRef makeTargetOrderItem(MappingRuleRef rule,
			OrderItemRef contextOrderItem) throws TransformationException;

	/**
	 * Returns all order items that have been mapped from the source order so
	 * far.
	 * 
	 * @return A collection of order items.
	 */
	Collection<OrderItemRef> getTransformedOrderitems()
			;

	/**
	 * Returns all order items that have been mapped from the passed in source
	 * order items connected using the specified relationship type.
	 * 
	 * @param orderItem
	 *            The source order item for which mapped order itmes are
	 *            returned.
	 * @param relationshipType
	 *            The relationship type of the target order item relationship.
	 * @return A collection of order items.
	 * @throws TransformationException
	 */
	Collection<OrderItemRef> getTransformedOrderitems(OrderItemRef orderItem,
			RelationshipTypeRef relationshipType) throws TransformationException;

	/**
	 * Returns all order items that have been mapped from the passed in source
	 * order items connected using the specified mapping rule.
	 * 
	 * @param orderItem
	 *            The source order item for which mapped order itmes are
	 *            returned.
	 * @param rule
	 *            The rule, of the target order item relationship.
	 * @return A collection of order items.
	 * @throws TransformationException
	 */
	Collection<OrderItemRef> getTransformedOrderitems(OrderItemRef orderItem,
			MappingRuleRef rule) throws TransformationException;

	/**
	 * Returns the mapped order items for the passed in source order item,
	 * connected using the specified relationship type and mapping rule.
	 * 
	 * @param orderItem
	 *            The source order item for which mapped order itmes are
	 *            returned.
	 * @param relationshipType
	 *            The relationship type of the target order item relationship.
	 * @param rule
	 *            The rule to be used for mapping.
	 * @return A collection of order items.
	 * @throws TransformationException
	 */
	Collection<OrderItemRef> getTransformedOrderitems(OrderItemRef orderItem,
			RelationshipTypeRef relationshipType, MappingRuleRef rule)
			throws TransformationException;

	/**
	 * Returns the relationshipTypeRef for the specified NCName and namespace
	 * pair.
	 * 
	 * @param name
	 *            The name of the relationship type to return.
	 * @param namespace
	 *            The namespace of the relationship type to return.
	 * @return A RelationshipTypeRef, or null if no such relationship type is in
	 *         the target orchestration order.
	 * @throws TransformationException
	 */
	RelationshipTypeRef getRelationshipType(String name, String namespace)
			throws TransformationException;

	/**
	 * Returns the relationshipTypeRef for the specified name.
	 * 
	 * @param name
	 *            The name and namespace of the relationship type to return,
	 *            formatted as QName: "{namespace}name"
	 * @return A RelationshipTypeRef, or null if no such relationship type is in
	 *         the target orchestration order.
	 * @throws TransformationException
	 */
	RelationshipTypeRef getRelationshipType(String name)
			throws TransformationException;

	/**
	 * Returns the mappingRuleRef for the specified NCName and namespace pair.
	 * 
	 * @param name
	 *            The name of the mapping rule to return.
	 * @param namespace
	 *            The namespace of the mapping rule to return.
	 * @return A MappingRuleRef, or null if no such mappping rule is in the
	 *         target orchestration order.
	 * @throws TransformationException
	 */
	MappingRuleRef getMappingRule(String name, String namespace)
			throws TransformationException;

	/**
	 * Sets a context variable, named key, to value.
	 * 
	 * @param key
	 *            The key by which to add this context variable.
	 * @param value
	 *            The value of the context variable.
	 */
	public void setContextVariable(String key, Object value);

	/**
	 * Gets the current value of a context variable.
	 * 
	 * @param key
	 *            The key by which to look up the context variable.
	 * @return The value for the context variable or null if not set.
	 */
	public Object getContextVariable(String key);

}
