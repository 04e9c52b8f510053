/*
 * A relationship handler that makes a new target order item on every call instead of looking up
 * existing ones. Both getTargetOrderItems overloads end in
 * TransformationContext.makeTargetOrderItem, and the handler reports no modifiers.
 */
package oracle.communications.ordermanagement.orchestration.transformation.sequence;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

import oracle.communications.ordermanagement.orchestration.transformation.OrderItemRef;
import oracle.communications.ordermanagement.orchestration.transformation.RelationshipHandler;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.orchestration.transformation.rule.MappingRuleRef;

public class CreateNewTargetRelationshipHandler implements RelationshipHandler {

    @Override
    public final Collection<OrderItemRef> getTargetOrderItems(TransformationContext context, OrderItemRef contextOrderItem, MappingRuleRef rule) throws TransformationException {
        // Wraps the single created item in a one-element immutable list.
        return Collections.singletonList(context.makeTargetOrderItem(rule,
            contextOrderItem));
    }

    @Override
    public final Collection<OrderItemRef> getTargetOrderItems(TransformationContext context, OrderItemRef contextOrderItem, MappingRuleRef rule, OrderItemRef relatedOrderItem) throws TransformationException {
        // Ignores contextOrderItem and builds the new target from relatedOrderItem, so each
        // related source item gets its own new target item.
        return getTargetOrderItems(context, relatedOrderItem, rule);
    }

    
    @Override
    public EnumSet<TransformationContext.Modifiers> getModifiers() {
        // no modifiers
        return EnumSet.noneOf(TransformationContext.Modifiers.class);
    }
}
