/*
 * Links a collection of predecessor order item keys to a collection of successor order item keys,
 * always with the immediate resolution delay. The superclass builds the dependency key from the
 * successor order ID, so getSuccessorOrderId reads it from the key. The predecessor order ID is
 * kept in its own field. Only the restoring constructor checks the participant keys.
 */
package oracle.communications.ordermanagement.orchestration.execution.dependency.impl;

import java.util.Collection;

import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntity;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependencyState;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrderItemDependency;
import oracle.communications.ordermanagement.util.Validate;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class OrderItemDependencyImpl extends OrchestrationManyToManyDependencyImpl<OrderOrchestrationEntityKey> implements OrderItemDependency
{

	private static final long serialVersionUID = -882103931374084251L;
	private final long predecessorOrderId;

	/**
	 * @param predecessorOrderId
	 * @param successorOrderId
	 * @param predecessors
	 * @param successors
	 */
	public OrderItemDependencyImpl(long predecessorOrderId, //
										long successorOrderId, //
										Collection<OrderOrchestrationEntityKey> predecessors, //
										Collection<OrderOrchestrationEntityKey> successors)
	{
		super(predecessorOrderId, successorOrderId, predecessors, successors, ImmediateResolutionDelay.getInstance());
		this.predecessorOrderId = predecessorOrderId;
	}

	/**
	 * 
	 * @param id
	 * @param predecessorOrderId
	 * @param successorOrderId
	 * @param predecessors
	 * @param successors
	 * @param state
	 * @param targetState
	 * @param targetExpectedTime
	 */
	public OrderItemDependencyImpl(long id, //
										long predecessorOrderId, //
										long successorOrderId, //
										Collection<OrderOrchestrationEntityKey> predecessors, //
										Collection<OrderOrchestrationEntityKey> successors, //
										OrchestrationDependencyState state, //
										OrchestrationDependencyState targetState, //
										long targetExpectedTime)
	{
		super(predecessorOrderId, successorOrderId, id, predecessors, successors, ImmediateResolutionDelay.getInstance(), state, targetState, targetExpectedTime);
		this.predecessorOrderId = predecessorOrderId;

		validateEntities(predecessorOrderId, predecessors);
		// The key's order ID is the successor order ID, so the successor keys are checked against
		// the order the key was built for.
		validateEntities(getKey().getOrderID(), successors);
	}

	/**
	 * For each key, a null key fails first, then a key whose order ID differs from orderId. For
	 * example, orderId 42 with a key for order 43 fails the integrity check. An empty collection
	 * passes, and a null collection throws NullPointerException in the loop.
	 */
	private void validateEntities(long orderId, Collection<OrderOrchestrationEntityKey> entities)
	{
		for (OrderOrchestrationEntityKey entityKey : entities)
		{
			Validate.notNull(entityKey, "Dependency participant key is not set", new Object[0]);
			Validate.isTrue(orderId == entityKey.getOrderID(), "Integrity violation. Dependency participant orderKey[{0}] for order[{1}].", new Object[]{entityKey, orderId});
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getPredecessorOrderId()
	{
		return predecessorOrderId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getSuccessorOrderId()
	{
		return getKey().getOrderID();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// getPredecessors and getSuccessors replace a null collection with an empty set, so the
		// string never shows null for them.
		return new ToStringBuilder(this)
				.append("Key", this.getKey())
				.append("predecessorOrderId", this.getPredecessorOrderId())
				.append("predecessors", this.getPredecessors())
				.append("successors", this.getSuccessors())
				.toString();
	}


	@Override
	public OrderOrchestrationEntity copyFromCache()
	{
		try
		{
			// As in DataChangeDependencyImpl, the checked clone failure is wrapped in an unchecked
			// RuntimeException.
			return (OrderOrchestrationEntity) this.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}

}
