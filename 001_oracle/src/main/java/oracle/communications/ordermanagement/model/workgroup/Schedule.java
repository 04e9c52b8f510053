package oracle.communications.ordermanagement.model.workgroup;

import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

/**
 * A work group's working-time schedule: workweek, optional region, time zone, exceptions and a
 * fixed date range.
 */
public interface Schedule
{

    //--- Access Methods ----------------------------------------------------------------------------------------

    /**
     * Define the workweek on which this schedule is based.
     *
     * @param workweek the schedule workweek.
     *
     * @throws NullPointerException if {@code workweek} is {@code null}.
     */
    void setWorkweek(Workweek workweek);

    /** Retrieve this schedule's workweek. */
    Workweek getWorkweek();


    /**
     * Define the region on which this schedule is based.
     * @param region the region, or null.
     */
    void setRegion(Region region);

    /**
     * Retrieve this schedule's region.
     * @return the region, or null.
     */
    Region getRegion();


    /**
     * Add an exception to this schedule.
     *
     * @param exception the exception.
     *
     * @return {@code true} if the exception has been added, or {@code false} if it was previously defined or is
     *         {@code null}.
     *
     * @throws IllegalArgumentException if {@code exception} overlaps an existing exception.
     */
    boolean addException(ScheduleException exception);

    /**
     * Remove an exception from this schedule.
     *
     * @param exception the exception.
     *
     * @return {@code true} if the exception has been removed.
     */
    boolean removeException(ScheduleException exception);

    /**
     * Retrieve this schedule's list of exceptions.
     *
     * @return an unmodifiable set of exceptions.
     */
    Set<ScheduleException> getExceptions();


    /**
     * Define this schedule's time zone.
     *
     * @param timeZone the time zone.
     *
     * @throws NullPointerException if {@code timeZone} is {@code null}.
     */
    void setTimeZone(ScheduleTimeZone timeZone);

    /**
     * Retrieve this schedule's time zone.
     */
    ScheduleTimeZone getTimeZone();


    /**
     * Define the schedule's fixed start and end dates.
     *
     * @param startDate   the start date
     * @param endDate     the end date
     *
     * @throws NullPointerException    if either date is {@code null}.
     * @throws IllegalArgumentException if the start date is after the end date, or if either date is more than 24
     *                                  hours in the past.
     */
    void setDateRange(DateTime startDate, DateTime endDate);

    /**
     * Define the schedule's fixed start date.
     *
     * @param startDate the start date
     *
     * @throws NullPointerException     if {@code startDate} is {@code null}.
     * @throws IllegalArgumentException if the start date is after the end date, or if the start date is more than
     *                                  24 hours in the past.
     */
    void setStartDate(DateTime startDate);

    /**
     * Retrieve the schedule's fixed start date.
     *
     * @return the start date.
     */
    LocalDateTime getStartDate();

    /**
     * Define the schedule's fixed end date.
     *
     * @param endDate the end date
     *
     * @throws NullPointerException     if {@code endDate} is {@code null}.
     * @throws IllegalArgumentException if the end date is before the start date, or if the end date is more than
     *                                  24 hours in the past.
     */
    void setEndDate(DateTime endDate);

    /**
     * Retrieve the schedule's fixed end date.
     *
     * @return the end date.
     */
    LocalDateTime getEndDate();

    /**
     * Retrieve the date and time at which this schedule was last generated.
     *
     * @return the date and time at which this schedule was last generated.
     */
    DateTime getLastGeneratedDate();

    /**
     * Retrieve the schedule expiry date.
     *
     * @return the schedule expiry date.
     */
    DateTime getExpiryDate();
}
