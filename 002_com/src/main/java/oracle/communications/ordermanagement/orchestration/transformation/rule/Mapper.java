/*
 * Base contract for any mapper that copies or derives content from a source order item into a
 * mapped target item.
 */
package oracle.communications.ordermanagement.orchestration.transformation.rule;

import oracle.communications.ordermanagement.orchestration.transformation.OrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.orchestration.transformation.sequence.MappedOrderItem;

/**
 * The base interface for mapping rules.
 */
public interface Mapper {
	/**
	 * Implementations here return whether the target changed, and MappingRuleExecutorImpl ORs
	 * these results together.
	 */
	public boolean map(OrderItem source, MappedOrderItem target) throws TransformationException;
}
