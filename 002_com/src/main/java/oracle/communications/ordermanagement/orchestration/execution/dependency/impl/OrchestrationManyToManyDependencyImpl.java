package oracle.communications.ordermanagement.orchestration.execution.dependency.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKeyFactory;
import oracle.communications.ordermanagement.orchestration.execution.dependency.DependencyResolutionDelay;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependencyState;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationManyToManyDependency;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Implementation for many to many orchestration dependency
 */
public abstract class OrchestrationManyToManyDependencyImpl<T extends OrderOrchestrationEntityKey> extends AbstractOrchestrationDependencyImpl implements OrchestrationManyToManyDependency<T>
{

	/**
	 * Dependency between groups of entity keys; identity is the key alone, not the participants.
	 */
	private static final long serialVersionUID = -7301175126910094010L;

    private Collection<T> predecessors;
    private Collection<T> successors;

	/**
	 * Constructs an OrchestrationManyToManyDependencyImpl instance
	 *
	 * @param predecessorOrderId
	 *            the predecessor order unique identifier
	 * @param successorOrderId
	 *            the successor order unique identifier
	 * @param predecessors
	 *            the predecessor participants forming this dependency
	 * @param successors
	 *            the successor participants forming this dependency
	 * @param resolutionDelay
	 *            the dependency resolution delay
	 */
	public OrchestrationManyToManyDependencyImpl(long predecessorOrderId, long successorOrderId, Collection<T> predecessors, Collection<T> successors, DependencyResolutionDelay resolutionDelay)
	{
		// The key is built from the successor order id, so the dependency belongs to the successor
		// order.
		super(OrderOrchestrationEntityKeyFactory.instance().createKey(successorOrderId, OrchestrationManyToManyDependencyImpl.class), resolutionDelay);
		Validate.notNull(getKey(), "Dependency key is not set.");
		// The collections are stored as given; null is allowed and turns into an empty set on
		// first read.
		this.predecessors = predecessors;
		this.successors = successors;
	}

	/**
	 * Constructs an OrchestrationManyToManyDependencyImpl instance
	 *
	 * @param predecessorOrderId
	 *            the predecessor order unique identifier
	 * @param successorOrderId
	 *            the successor order unique identifier
	 * @param id
	 *            the unique ID of this composite key
	 * @param predecessors
	 *            the predecessor participants forming this dependency
	 * @param successors
	 *            the successor participants forming this dependency
	 * @param resolutionDelay
	 *            the dependency resolution delay
	 * @param state
	 *            the orchestrators dependency processing state
	 * @param targetState
	 *            the target source state of an instance of this dependency
	 * @param targetExpectedTime
	 *            the target time when an instance of this dependency is known to be resolved
	 */
	public OrchestrationManyToManyDependencyImpl(long predecessorOrderId, //
			long successorOrderId, //
			long id, //
			Collection<T> predecessors, //
			Collection<T> successors, //
			DependencyResolutionDelay resolutionDelay, //
			OrchestrationDependencyState state, //
			OrchestrationDependencyState targetState, //
			long targetExpectedTime)
	{
		// Restoring constructor keeps the saved id inside the key, so equality survives reloading.
		super(OrderOrchestrationEntityKeyFactory.instance().createKey(successorOrderId, id, OrchestrationManyToManyDependencyImpl.class), resolutionDelay, state, targetState, targetExpectedTime);
		Validate.notNull(getKey(), "Dependency key is not set.");
		this.predecessors = predecessors;
		this.successors = successors;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<T> getPredecessors()
	{
		// The empty set replaces null in the field, so later reads return the same set.
		if (predecessors == null)
		{
			predecessors = new HashSet<>();
		}
		// The view is read-only, but changes made by the original owner of the collection still
		// show through it.
		return Collections.unmodifiableCollection(predecessors);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<T> getSuccessors()
	{
		if (successors == null)
		{
			successors = new HashSet<>();
		}
		return Collections.unmodifiableCollection(successors);
	}

	/**
	 * The objects are equal if they are of the same type and have the same key.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}

		// Any subclass counts, so two subclasses with equal keys are equal.
		if (!(obj instanceof OrchestrationManyToManyDependencyImpl<?>))
		{
			return false;
		}

		OrchestrationManyToManyDependency that = (OrchestrationManyToManyDependency) obj;
		// Equality uses only the key and matches hashCode; participants do not count.
		return new EqualsBuilder().append(getKey(), that.getKey())
				.isEquals();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		return new HashCodeBuilder().append(getKey()).toHashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return new ToStringBuilder(this)
				.append("Key", this.getKey())
				.append("predecessors", this.getPredecessors())
				.append("successors", this.getSuccessors())
				.toString();
	}

}
