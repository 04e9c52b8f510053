package oracle.communications.ordermanagement.model.workgroup;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Implementation of a schedule exception.
 */
public class ScheduleExceptionImpl
    implements ScheduleException, Serializable
{

    //--- Class Data Members ------------------------------------------------------------------------------------

    private static final long serialVersionUID = -1686587061228329698L;


    //--- Instance Data Members ---------------------------------------------------------------------------------

    private LocalDate date;

    /**
     * Either time may be null until set; each setter checks ordering only against the other time
     * if it is already set.
     */
    private LocalTime startTime;
    private LocalTime endTime;


    //--- Constructors ------------------------------------------------------------------------------------------

    /** Default constructor. */
    public ScheduleExceptionImpl() { }

    /**
     * Construct a new schedule exception with the given date and time field values.
     *
     * @param date      the exception date.
     * @param startTime the start time.
     * @param endTime   the end time.
     *
     * @throws NullPointerException     if {@code date}, {@code startTime}, or {@code endTime} is {@code null}.
     * @throws IllegalArgumentException if {@code startTime} and {@code endTime} do not form a valid time interval.
     */
    public ScheduleExceptionImpl(LocalDate date, LocalTime startTime, LocalTime endTime)
    {
        // Start is set before end, so the end-time check sees the start time and rejects an end at
        // or before it.
        setDate(date);
        setStartTime(startTime);
        setEndTime(endTime);
    }

    /**
     * Construct a new instance with the values from the given one.
     *
     * @param exception the schedule exception from which to copy values.
     */
    public ScheduleExceptionImpl(ScheduleException exception)
    {
        // A null source leaves every field null. Values are taken as they are, without the setter
        // checks.
        if (exception != null)
        {
            this.date = exception.getDate();
            this.startTime = exception.getStartTime();
            this.endTime = exception.getEndTime();
        }
    }


    //--- Interface ScheduleException Methods -------------------------------------------------------------------

    @Override
    public void setDate(LocalDate date)
    {
        Validate.notNull(date, "Schedule exception date is null.");
        this.date = date;
    }

    @Override
    public LocalDate getDate() { return date; }


    @Override
    public void setStartTime(LocalTime startTime)
    {
        Validate.notNull(startTime, "Schedule exception start time is null.");
        // Equal times are rejected too, so an exception always spans a non-empty interval.
        if ((endTime != null) && (startTime.compareTo(endTime) >= 0))
            throw new IllegalArgumentException("Schedule exception start time " + startTime.toString("HH:mm") +
                                               " is after end time " + endTime.toString("HH:mm"));
        this.startTime = startTime;
    }

    @Override
    public LocalTime getStartTime() { return startTime; }


    @Override
    public void setEndTime(LocalTime endTime)
    {
        Validate.notNull(endTime, "Schedule exception end time is null.");
        // Equal times are rejected as well; for example 09:00 to 09:00 fails.
        if ((startTime != null) && (endTime.compareTo(startTime) <= 0))
            throw new IllegalArgumentException("Schedule exception end time " + endTime.toString("HH:mm") +
                                               " is before start time " + startTime.toString("HH:mm"));
        this.endTime = endTime;
    }

    @Override
    public LocalTime getEndTime() { return endTime; }


    //--- Interface ScheduleException Methods -------------------------------------------------------------------

    @Override
    public boolean overlaps(ScheduleException scheduleException )
    {
        boolean overlaps = false;

        // Any missing date or time on either side gives false, not an exception. Exceptions on
        // different dates never overlap.
        if ((scheduleException != null) &&
            (date != null) && date.equals(scheduleException.getDate()) &&
            (startTime != null) && (endTime != null) &&
            (scheduleException.getStartTime() != null) && (scheduleException.getEndTime() != null))
        {
            // Both intervals use this exception's date, which equals the other's, so only the
            // times of day are compared.
            DateTime thisStartDateTime = toDateTime(date, startTime);
            DateTime thisEndDateTime = toDateTime(date, endTime);
            DateTime otherStartTime = toDateTime(date, scheduleException.getStartTime());
            DateTime otherEndTime = toDateTime(date, scheduleException.getEndTime());

            // Joda intervals are half-open, so touching intervals do not overlap. For example,
            // 09:00-12:00 and 12:00-15:00 do not overlap, while 09:00-12:01 and 12:00-15:00 do.
            Interval thisInterval = new Interval(thisStartDateTime, thisEndDateTime);
            Interval otherInterval = new Interval(otherStartTime, otherEndTime);
            overlaps = thisInterval.overlaps(otherInterval);
        }

        return overlaps;
    }


    //--- Miscellaneous Methods ---------------------------------------------------------------------------------

    @Override
    public boolean equals(Object o)
    {
        //If the object is compared with itself then return true
        if (this == o)
        {
            return true;
        }

    /* Check if o is an instance of this class or not
      "null instanceof [type]" also returns false */
        if (!(o instanceof ScheduleExceptionImpl))
        {
            return false;
        }

        // typecast o to ScheduleExceptionImpl so that we can compare data members
        ScheduleExceptionImpl other = (ScheduleExceptionImpl) o;

        // Uses the same three fields as hashCode, so equal exceptions hash alike inside the
        // schedule's set.
        return Objects.equals(date,other.getDate()) &&
               Objects.equals(startTime,other.getStartTime()) &&
               Objects.equals(endTime,other.getEndTime());
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder()
            .append(date)
            .append(startTime)
            .append(endTime)
            .toHashCode();
    }

    @Override
    public String toString()
    {
        String date = (this.date != null) ? this.date.toString() : null;
        String startTime = (this.startTime != null) ? this.startTime.toString("HH:mm:ss") : null;
        String endTime = (this.endTime != null) ? this.endTime.toString("HH:mm:ss") : null;

        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append("date", date)
            .append("start time", startTime)
            .append("end time", endTime)
            .toString();
    }


    //--- Private Methods ---------------------------------------------------------------------------------------

    private static DateTime toDateTime(LocalDate date, LocalTime time)
    {
        // Built in the default time zone. A wall time that falls in a DST gap for that zone makes
        // the constructor throw.
        return new DateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(),
                            time.getHourOfDay(), time.getMinuteOfHour(), time.getSecondOfMinute(),
                            time.getMillisOfSecond());
    }
}
