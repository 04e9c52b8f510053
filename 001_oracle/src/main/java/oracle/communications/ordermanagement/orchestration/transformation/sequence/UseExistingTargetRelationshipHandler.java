package oracle.communications.ordermanagement.orchestration.transformation.sequence;

import java.util.Collection;
import java.util.EnumSet;

import oracle.communications.ordermanagement.orchestration.transformation.OrderItemRef;
import oracle.communications.ordermanagement.orchestration.transformation.RelationshipHandler;
import oracle.communications.ordermanagement.orchestration.transformation.RelationshipTypeRef;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.orchestration.transformation.rule.MappingRuleRef;

/**
 * This relationship handler handles relationships that are defined in the
 * target order. For each context order item, the target related order items are
 * determined using the specified target relationship type.
 * <p>
 * The default implementation provided by this class has no Modifiers.
 */
public abstract class UseExistingTargetRelationshipHandler implements
		RelationshipHandler
{

	/**
	 * Get the relationshipTypeRef for the target order item relationship to
	 * which assigned order items are related.
	 * 
	 * @param context
	 *            The context of the transformation.
	 * @return The relationshipTypeRef of the relationship type to use to
	 *         determine the order items that are related to the target order
	 *         items to which contextOrderItem is mapped.
	 * @throws TransformationException
	 *             In order to signal an error.
	 */
	protected abstract RelationshipTypeRef getExistingRelationshipType(
			TransformationContext context) throws TransformationException;

	/**
	 * Both overloads are final, so a subclass only chooses the relationship type through
	 * getExistingRelationshipType.
	 */
	@Override
	public final Collection<OrderItemRef> getTargetOrderItems(
			TransformationContext context, OrderItemRef contextOrderItem,
			MappingRuleRef rule) throws TransformationException
	{
		// The context item doubles as the related item, so both overloads give the same result for
		// it.
		return getTargetOrderItems(context, contextOrderItem, rule,
				contextOrderItem);
	}

	@Override
	public final Collection<OrderItemRef> getTargetOrderItems(
			TransformationContext context, OrderItemRef contextOrderItem,
			MappingRuleRef rule, OrderItemRef relatedOrderItem)
			throws TransformationException
	{
		// The result depends only on contextOrderItem, the subclass's relationship type and the
		// rule, so every related item gets the same targets. A type taken from getRelationshipType
		// is null when absent from the target orchestration order, and that null is passed on.
		return context
				.getTransformedOrderitems(contextOrderItem,
						getExistingRelationshipType(context), rule);
	}
	
    @Override
    public EnumSet<TransformationContext.Modifiers> getModifiers() {
        // no modifiers for default implementation
        return EnumSet.noneOf(TransformationContext.Modifiers.class);
    }
}
