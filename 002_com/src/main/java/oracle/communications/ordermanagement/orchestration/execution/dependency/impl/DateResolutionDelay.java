package oracle.communications.ordermanagement.orchestration.execution.dependency.impl;

import java.math.BigDecimal;
import java.util.Date;

import oracle.communications.ordermanagement.orchestration.execution.dependency.DependencyResolutionDelay;
import oracle.communications.ordermanagement.orchestration.execution.dependency.impl.valueobject.DependencyResolutionDelayValueImpl;
import oracle.communications.ordermanagement.orchestration.execution.dependency.valueobject.DependencyResolutionDelayValue;

import org.apache.xmlbeans.GDuration;

/**
 * Entity representing a dependency's date and ready time
 */
public class DateResolutionDelay extends AbstractDependencyResolutionDelay
{

	private static final long serialVersionUID = 5248792328479409998L;

	/**
	 * Constructs a date resolution delay
	 * 
	 * @param readyDate
	 *            the ready date
	 */
	public DateResolutionDelay(Date readyDate)
	{
		// Throws NullPointerException on a null date; the factory maps null dates to the immediate
		// delay before reaching here.
		this.readyTimeMillis = readyDate.getTime();
	}

	/**
	 * Constructs a date resolution delay
	 * 
	 * @param readyTimeMillis
	 *            the ready time in milliseconds
	 */
	public DateResolutionDelay(long readyTimeMillis)
	{
		this.readyTimeMillis = readyTimeMillis;
	}

	/**
	 * Constructs a date resolution delay
	 * 
	 * @param startedTimeMillis
	 *            the start time in milliseconds
	 * @param targetDate
	 *            the target date
	 * @param state
	 *            the state of the date resolution delay object
	 */
	public DateResolutionDelay(long startedTimeMillis, Date targetDate, DependencyResolutionDelay.State state)
	{
		// Sets the ready time first, then overrides state and start time, as when restoring saved
		// values.
		this(targetDate);
		setState(state);
		this.startedTimeMillis = startedTimeMillis;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getReadyTimeMillis()
	{
		return this.readyTimeMillis;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public GDuration getDuration()
	{
		// While pending, the start time is not yet known, so an empty duration is returned instead
		// of a computed one.
		if (getState().equals(DependencyResolutionDelay.State.PENDING))
		{
			// we don't know what it is yet so return an empty duration. TODO: Throw exception?
			return new GDuration();
		}

		// The duration is computed once and cached; later changes to the start or ready time do
		// not refresh it.
		if (duration == null)
		{
			long durationMillis = readyTimeMillis - startedTimeMillis;
			// just in case the machine checking readiness is slower than the one computing resolution delay we
			// adjust it to zero.
			if (durationMillis < 0)
			{
				durationMillis = 0;
			}
			// Whole seconds and the millisecond fraction are kept apart, for example 2500 ms becomes 2 seconds and 0.500.
			duration = new GDuration(1, 0, 0, 0, 0, 0, (int) (durationMillis / 1000), BigDecimal.valueOf(durationMillis % 1000, 3));
		}
		return duration;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long computeTime()
	{
		if (getState().equals(DependencyResolutionDelay.State.PENDING))
		{
			// Only the first call stamps the start time; later calls keep it and return the fixed
			// ready date.
			this.startedTimeMillis = System.currentTimeMillis();
			setState(DependencyResolutionDelay.State.COMPUTED);
		}
		return getReadyTimeMillis();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DependencyResolutionDelay mergeExistingResolutionDelay(DependencyResolutionDelay existingResolutionDelay)
	{
		if (existingResolutionDelay.getState() == DependencyResolutionDelay.State.COMPUTED)
		{
			// Computing first moves the state out of pending, then the existing start time
			// replaces the one just stamped.
			computeTime(); // we need to recompute ready time but save started time from an existing resolution
			startedTimeMillis = existingResolutionDelay.getStartedTimeMillis();
		}
		return this;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		
		if (obj instanceof DateResolutionDelay)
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
		// The value object reads getDuration, so while pending it carries an empty duration.
		return new DependencyResolutionDelayValueImpl(getReadyTimeMillis(), getDuration(), DependencyResolutionDelayValue.Type.UNTIL_DATE);
	}
}
