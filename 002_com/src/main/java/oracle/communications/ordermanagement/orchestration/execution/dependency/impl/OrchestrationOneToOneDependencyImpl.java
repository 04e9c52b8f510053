/*
 * Base for a dependency between exactly one predecessor and one successor orchestration entity.
 * The dependency's own key is built from the predecessor's order ID, plus an id when restoring.
 * Equality and hashing use only the two participants, so two dependencies with different keys but
 * the same pair count as equal. The order ID and node index getters read through each
 * participant's key rather than storing copies.
 */
package oracle.communications.ordermanagement.orchestration.execution.dependency.impl;

import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntity;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKeyFactory;
import oracle.communications.ordermanagement.orchestration.execution.dependency.DependencyResolutionDelay;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependencyState;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationOneToOneDependency;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public abstract class OrchestrationOneToOneDependencyImpl<T extends OrderOrchestrationEntity> extends AbstractOrchestrationDependencyImpl implements OrchestrationOneToOneDependency<T>
{

	private static final long serialVersionUID = -9196662689417913908L;

	private final T predecessor;

	private final T successor;

	private int hashCode = 0;

	/**
	 * @param predecessor
	 * @param successor
	 * @param resolutionDelay
	 */
	public OrchestrationOneToOneDependencyImpl(T predecessor, T successor, DependencyResolutionDelay resolutionDelay)
	{
		// The predecessor is dereferenced here, so a null predecessor or a null predecessor key
		// fails during construction. The successor is not checked at this point.
		super(OrderOrchestrationEntityKeyFactory.instance().createKey(predecessor.getKey().getOrderID(), OrchestrationOneToOneDependencyImpl.class), resolutionDelay);
		this.predecessor = predecessor;
		this.successor = successor;
	}

	/**
	 * @param id
	 * @param predecessor
	 * @param successor
	 * @param resolutionDelay
	 * @param state
	 * @param targetState
	 * @param targetExpectedTime
	 */
	public OrchestrationOneToOneDependencyImpl(long id, //
												T predecessor, //
												T successor, //
												DependencyResolutionDelay resolutionDelay, //
												OrchestrationDependencyState state, //
												OrchestrationDependencyState targetState, //
												long targetExpectedTime)
	{
		super(OrderOrchestrationEntityKeyFactory.instance().createKey(predecessor.getKey().getOrderID(), id, OrchestrationOneToOneDependencyImpl.class), resolutionDelay, state, targetState, targetExpectedTime);
		this.predecessor = predecessor;
		this.successor = successor;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getPredecessorNodeIndex()
	{
		return getPredecessor().getKey().getNodeIndex();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getSuccessorNodeIndex()
	{
		return getSuccessor().getKey().getNodeIndex();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getPredecessorOrderId()
	{
		return getPredecessor().getKey().getOrderID();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getSuccessorOrderId()
	{
		return getSuccessor().getKey().getOrderID();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public T getPredecessor()
	{
		return predecessor;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public T getSuccessor()
	{
		return successor;
	}

	/**
	 * The objects are equal if they are of the same type and have the same predecessor and successor.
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

		// The check is against this abstract base, so instances of different subclasses with equal
		// participants compare equal.
		if (!(obj instanceof OrchestrationOneToOneDependencyImpl<?>))
		{
			return false;
		}

		OrchestrationOneToOneDependencyImpl that = (OrchestrationOneToOneDependencyImpl) obj;
		return new EqualsBuilder()
				.append(getPredecessor(), that.getPredecessor())
				.append(getSuccessor(), that.getSuccessor())
				.isEquals();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		// computed lazily from predecessor and successor and cached
		if (hashCode == 0)
		{
			// Zero marks the hash as not yet computed, so a pair whose combined hash is itself 0
			// is recomputed on every call. The result matches equals because both use the same two
			// participants.
			hashCode = new HashCodeBuilder()
					.append(getPredecessor())
					.append(getSuccessor())
					.toHashCode();
		}
		return hashCode;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// The superclass string comes first, followed by both participants.
		return new ToStringBuilder(this)
				.appendSuper(super.toString())
				.append("predecessor", this.getPredecessor())
				.append("successor", this.getSuccessor())
				.toString();
	}

}
