package oracle.communications.ordermanagement.orchestration.execution.dependency.impl;

import java.util.Date;

import oracle.communications.ordermanagement.orchestration.execution.dependency.DependencyResolutionDelay;

import org.apache.xmlbeans.GDuration;

/**
 * Factory for dependency resolution delays
 *
 */
public class DependencyResolutionDelayFactory
{

	/**
	 * Creates a new dependency resolution delay
	 * 
	 * @param date
	 *            represents a target date when this dependency resolution delay will be ready.
	 * @return a date-based dependency resolution delay
	 */
	public static DependencyResolutionDelay newInstance(Date date)
	{
		// A null date means no delay and yields the shared immediate instance.
		if (date == null)
		{
			return newInstance();
		}
		return new DateResolutionDelay(date);
	}

	/**
	 * Creates a new dependency resolution delay which takes some duration before it is ready
	 * 
	 * @param duration
	 *            represents a duration
	 * @return a duration-based dependency resolution delay
	 */
	public static DependencyResolutionDelay newInstance(GDuration duration)
	{
		// A null duration means no delay and yields the shared immediate instance.
		if (duration == null)
		{
			return newInstance();
		} 
		return new DurationResolutionDelay(duration);
	}

	/**
	 * Creates a new dependency resolution delay
	 * 
	 * @return the immediate (default) dependency resolution delay
	 */
	public static DependencyResolutionDelay newInstance()
	{
		// Always the same singleton, never a new object.
		return ImmediateResolutionDelay.getInstance();
	}

	/**
	 * Creates a new dependency resolution delay.
	 * A <code>null</code> duration yields the immediate dependency resolution delay.
	 * 
	 * @param startedTimeMillis
	 *            the timestamp when the delay started its resolution
	 * @param readyTimeMillis
	 *            the timestamp when the delay will be ready
	 * @param duration
	 *            the duration
	 * @param state
	 *            the state of the dependency resolution delay
	 * @return a duration-based dependency resolution delay
	 */
	public static DependencyResolutionDelay newInstance(long startedTimeMillis, long readyTimeMillis, GDuration duration, DependencyResolutionDelay.State state)
	{
		// Restored values without a duration fall back to the immediate delay, ignoring the given
		// times and state.
		if (duration == null)
		{
			return newInstance();
		}
		return new DurationResolutionDelay(startedTimeMillis, readyTimeMillis, duration, state);
	}

	/**
	 * Used for restore resolution delays from saved values
	 * @param startTimeMills
	 * @param targetDate
	 * @param state
	 * @return a date-based dependency resolution delay
	 */
	public static DependencyResolutionDelay newInstance(long startTimeMills, Date targetDate, DependencyResolutionDelay.State state) {
		// Unlike the other overloads, a null target date is not mapped to immediate here and fails
		// in the constructor.
		return new DateResolutionDelay(startTimeMills, targetDate, state);
	}
}
