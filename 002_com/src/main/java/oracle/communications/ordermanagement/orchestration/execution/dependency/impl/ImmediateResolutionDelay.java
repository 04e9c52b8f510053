/*
 * Represents a dependency with no waiting. One shared instance, created when the class loads, is
 * already COMPUTED with zero start and ready times and an empty duration, so it needs no
 * computation step.
 */
package oracle.communications.ordermanagement.orchestration.execution.dependency.impl;

import oracle.communications.ordermanagement.orchestration.execution.dependency.DependencyResolutionDelay;
import oracle.communications.ordermanagement.orchestration.execution.dependency.impl.valueobject.DependencyResolutionDelayValueImpl;
import oracle.communications.ordermanagement.orchestration.execution.dependency.valueobject.DependencyResolutionDelayValue;

import org.apache.xmlbeans.GDuration;

/**
 * Entity representing a dependency's immediate state
 */
public class ImmediateResolutionDelay extends AbstractDependencyResolutionDelay
{

	private static final long serialVersionUID = 1656145196937296979L;
	private static ImmediateResolutionDelay instance = new ImmediateResolutionDelay();

	/**
	 * Gets an instance of the immediate resolution delay
	 * 
	 * @return the immediate resolution delay in its singleton form
	 */
	public static DependencyResolutionDelay getInstance()
	{
		return instance;
	}

	private ImmediateResolutionDelay()
	{
		this.startedTimeMillis = 0;
		this.readyTimeMillis = 0;
		this.duration = new GDuration();
		setState(DependencyResolutionDelay.State.COMPUTED);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isMergeable()
	{
		// Returning false makes DurationResolutionDelay.mergeExistingResolutionDelay keep its own
		// delay instead of anchoring to this delay's zero start time.
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		
		// Only another ImmediateResolutionDelay can compare equal; the field comparison is left to
		// the superclass.
		if (obj instanceof ImmediateResolutionDelay)
		{
			return super.equals(obj);
		}
		
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DependencyResolutionDelayValue getValueObject()
	{
		return new DependencyResolutionDelayValueImpl(
				getReadyTimeMillis(), getDuration(), DependencyResolutionDelayValue.Type.IMMEDIATE);
	}
}
