package oracle.communications.ordermanagement.model.workgroup;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * A one-day change to working hours: a date with a start and end time, where the start time must
 * be strictly before the end time.
 */
public interface ScheduleException
{

    //--- Access Methods ----------------------------------------------------------------------------------------

    /**
     * Define this exception's date.
     *
     * @param date the exception date.
     *
     * @throws NullPointerException if {@code date} is {@code null}.
     */
    void setDate(LocalDate date);

    /** Retrieve this exception's date. */
    LocalDate getDate();


    /**
     * Define this exception's workday start time.
     *
     * @param startTime the start time.
     *
     * @throws NullPointerException     if {@code startTime} is {@code null}.
     * @throws IllegalArgumentException if {@code startTime} is at or after this exception's end time, if one is set.
     */
    void setStartTime(LocalTime startTime);

    /** Retrieve this exception's workday start time. */
    LocalTime getStartTime();


    /**
     * Define this exception's workday end time.
     *
     * @param endTime the end time.
     *
     * @throws NullPointerException     if {@code endTime} is {@code null}.
     * @throws IllegalArgumentException if {@code endTime} is at or before this exception's start time, if one is set.
     */
    void setEndTime(LocalTime endTime);

    /** Retrieve this exception's workday end time. */
    LocalTime getEndTime();


    //--- Interaction Methods ---------------------------------------------------------------------------------------

    /**
     * Determine whether the time interval represented by this exception overlaps that of another exception on the same
     * date.  Any exceptions on different dates are automatically presumed to not overlap.
     *
     * @param exception the schedule exception with which this one should be compared.
     *
     * @return {@code true} if this exception overlaps the other exception and is on the same date, or {@code false} if
     *         {@code exception} is {@code null} or on a different date.
     */
    boolean overlaps(ScheduleException exception);

}
