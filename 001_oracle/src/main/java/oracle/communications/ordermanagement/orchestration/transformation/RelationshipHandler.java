package oracle.communications.ordermanagement.orchestration.transformation;

import java.util.Collection;
import java.util.EnumSet;

import oracle.communications.ordermanagement.orchestration.transformation.rule.MappingRuleRef;
import oracle.communications.ordermanagement.orchestration.transformation.sequence.TransformationContext;

/**
 * Handles actual relationship mapping logic for a specific mapping rule. The
 * transformation framework calls methods on this interface when transforming a
 * relationship.
 * <p>
 * An instance of this interface is associated with each order item
 * relationship, as defined by
 * {@link #getTargetOrderItems(TransformationContext, OrderItemRef, MappingRuleRef)}
 * or
 * {@link #getTargetOrderItems(TransformationContext, OrderItemRef, MappingRuleRef, OrderItemRef)}.
 */
public interface RelationshipHandler {

    /**
     * Returns a set of {@link TransformationContext.Modifiers} each of them
     * switching on or off some transformation behavior.
     *
     * @return a set of modifiers, modifies behavior of the transformation
     */
    EnumSet<TransformationContext.Modifiers> getModifiers();

    /**
     * Determine the target order items this handler wants to be related with
     * using the specified mapping rule. This method is called for a
     * relationship defined in the source orchestration order.
     <p>
     * When the target order items for a relationship are determined with
     * this method, the transformation framework calls
     * {@link #getTargetOrderItems(TransformationContext, OrderItemRef, MappingRuleRef, OrderItemRef)}
     * for all related order items.
     * <p>
     * For example, for relationship type 'OrderToOrderItem', indicating the
     * relationship between an order item and its parent order, this would
     * generally be the same order item that was passed into this method.
     * For relationship type 'LineToService', indicating a relationship from a
     * Line to an order item for a Service, this would be the existing target
     * order item for the Service that is on the Line for the passed in order
     * item.
     * <p>
     * An order item is considered related to an order item that has itself as
     * related order item.
     * <p>
     * The target order items are determined using the target relationship
     * handler for the target relationship type for the specified mapping rule.
     * This is only done if the target relationship type is defined in the
     * target orchestration order. Otherwise, an empty list is returned.
     * <p>
     * Note: the list should include also the order items that already exist in
     * the target order. It is responsibility or the client code to handle them
     * in the next step (@see
     * {@link #getTargetOrderItems(TransformationContext, OrderItemRef, MappingRuleRef, OrderItemRef)}.
     *
     * @param context An instance of {@link TransformationContext} that may be
     * used to access data about the orders while transforming order items.
     * @param contextOrderItem The source order item for which related target
     * order items are determined.
     * @param rule The mapping rule to apply.
     * @return The related order items that this handler wants to map to
     * contextOrderItem. May be null or an empty list, indicating no target
     * relationship for this mapping rule.
     * @throws TransformationException
     */
    public Collection<OrderItemRef> getTargetOrderItems(
        TransformationContext context,
        OrderItemRef contextOrderItem,
        MappingRuleRef rule) throws TransformationException;

    /**
     * Determine the target order items for the specified mapping rule to be
     * related to from a specified related order item. This method is called
     * for a relationship defined in the source orchestration order.
     * <p>
     * The target order items from which relationships are mapped for a
     * relationship are determined with
     * {@link #getTargetOrderItems(TransformationContext, OrderItemRef, MappingRuleRef)},
     * after which this method is called for each related order item.
     * <p>
     * For example, for relationship type 'abc', indicating the relationship
     * from an order item for an 'xyz' to a number of child order items for
     * 'def', 'ghi' or another 'xyz', the contextOrderItem used above would be
     * the 'xyz'. This method would return only one of the 'def', 'ghi' or
     * 'xyz' order items, depending on the value passed in for
     * relatedOrderItem.
     * <p>
     * The target order items are determined using the target relationship
     * handler for the target relationship type for the specified mapping rule.
     * This is only done if the target relationship type is defined in the
     * target orchestration order. Otherwise, an empty list is returned.
     *
     * @param context An instance of {@link TransformationContext} that may be
     * used to access data about the orders while transforming order items.
     * @param contextOrderItem The source order item for which related target
     * order items are determined.
     * @param relatedOrderItem The related order item for which this method
     * must determine the related target order items that this specific handler
     * wants to map contextOrderItem to / relate contextOrderItem to.
     * @param rule The mapping rule to apply.
     * @return The related order items that this instance wants to map to
     * contextOrderItem. May be null or an empty list, indicating no target
     * relationship for this mapping rule.
     * @throws TransformationException
     */
    public Collection<OrderItemRef> getTargetOrderItems(
        TransformationContext context,
        OrderItemRef contextOrderItem,
        MappingRuleRef rule,
        OrderItemRef relatedOrderItem) throws TransformationException;

}
