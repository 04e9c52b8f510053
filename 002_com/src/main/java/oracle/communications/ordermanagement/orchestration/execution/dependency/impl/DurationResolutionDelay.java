/*
 * Models a dependency delay given as an XML Schema duration, which starts counting the first time
 * its time is computed. computeTime turns a PENDING delay into a COMPUTED one by stamping the
 * current time and adding the duration. Merging anchors the duration at an earlier computed
 * delay's start time instead.
 */
package oracle.communications.ordermanagement.orchestration.execution.dependency.impl;

import java.util.Date;

import oracle.communications.ordermanagement.orchestration.execution.dependency.DependencyResolutionDelay;
import oracle.communications.ordermanagement.orchestration.execution.dependency.impl.valueobject.DependencyResolutionDelayValueImpl;
import oracle.communications.ordermanagement.orchestration.execution.dependency.valueobject.DependencyResolutionDelayValue;

import org.apache.xmlbeans.GDate;
import org.apache.xmlbeans.GDuration;

/**
 * Entity representing a dependency's duration and ready time
 *
 */
public class DurationResolutionDelay extends AbstractDependencyResolutionDelay
{

	private static final long serialVersionUID = -1100551702732714153L;

	/**
	 * Constructs the duration resolution delay
	 * 
	 * @param duration
	 *            the duration
	 */
	public DurationResolutionDelay(GDuration duration)
	{
		this.duration = duration;
	}

	/**
	 * The package-private restore path is used by DependencyResolutionDelayFactory. It rebuilds a
	 * delay from a saved start time, ready time, duration and state without recomputing anything.
	 */
	DurationResolutionDelay(long startedTimeMillis, long readyTimeMillis, GDuration duration, DependencyResolutionDelay.State state)
	{
		this.startedTimeMillis = startedTimeMillis;
		this.readyTimeMillis = readyTimeMillis;
		this.duration = duration;
		setState(state);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long computeTime()
	{
		if (getState().equals(DependencyResolutionDelay.State.PENDING))
		{

			// The start time is read back out of the GDate, so the start and ready times come from
			// the same value. For example, a PT30M duration started at 10:00:00.000 gives a ready
			// time of 10:30:00.000, which is 1,800,000 ms later. Later calls skip this block and
			// return the stored ready time.
			GDate gStartedDate = new GDate(new Date(System.currentTimeMillis()));
			this.startedTimeMillis = gStartedDate.getDate().getTime();
			this.readyTimeMillis = gStartedDate.add(getDuration()).getDate().getTime();
			setState(DependencyResolutionDelay.State.COMPUTED);
		}
		return readyTimeMillis;
	}

	/**
	 * Gets the duration in its lexical representation
	 * 
	 * @return the lexical representation of the duration
	 */
	public String getDurationInLexicalRepresentation()
	{
		return getDuration().toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DependencyResolutionDelayValue getValueObject()
	{
		long readyTimeMillis;
		DependencyResolutionDelayValue.Type type;
		if (getState() == DependencyResolutionDelay.State.COMPUTED) {
			readyTimeMillis = getReadyTimeMillis();
			type = DependencyResolutionDelayValue.Type.RESOLVED_DURATION;
		} else {
			// Before computation there is no ready time, so -1 is reported together with the
			// PENDING_DURATION type.
			readyTimeMillis = -1;
			type = DependencyResolutionDelayValue.Type.PENDING_DURATION;
		}
		return new DependencyResolutionDelayValueImpl(readyTimeMillis, getDuration(), type);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public DependencyResolutionDelay mergeExistingResolutionDelay(DependencyResolutionDelay existingResolutionDelay)
	{
		// A non-mergeable existing delay, such as the immediate one, or an equal one leaves this
		// object unchanged. Otherwise a new COMPUTED delay starts at the existing delay's start
		// time. For example, start T with PT10S gives a ready time of T plus 10,000 ms.
		if (existingResolutionDelay.isMergeable() && !equals(existingResolutionDelay))
		{
			if (existingResolutionDelay instanceof AbstractDependencyResolutionDelay)
			{
				((AbstractDependencyResolutionDelay) existingResolutionDelay).validateComputedState(); // because we suppose that merged existing dependency always should have the value
			}
			long mergedStartedTimeMillis = existingResolutionDelay.getStartedTimeMillis();
			GDate mergedStartedDate = new GDate(new Date(mergedStartedTimeMillis));
			long mergedReadyTimeMillis = mergedStartedDate.add(duration).getDate().getTime();
			return new DurationResolutionDelay(mergedStartedTimeMillis, mergedReadyTimeMillis, duration, DependencyResolutionDelay.State.COMPUTED);
		} 
		else 
		{
			return this;
		}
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
		
		if (obj instanceof DurationResolutionDelay)
		{
			return super.equals(obj);
		}
		
		return false;
	}

}
