package oracle.communications.ordermanagement.model.workgroup;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

/**
 * A schedule object defines a working time schedule for a work group.  It is based on a workweek and defines time
 * zones within which the work group works, exceptions to its normal daily hours, regional holidays that pertain to the
 * work group, and a date range within which those hours are valid.
 */
public class ScheduleImpl implements Schedule, Serializable
{

    //--- Class Data Members ------------------------------------------------------------------------------------

    private static final long serialVersionUID = -8831596423890442514L;


    //--- Instance Data Members ---------------------------------------------------------------------------------

    private final Set<ScheduleException> exceptions = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * A live read-only view of exceptions; callers see later changes but must go through
     * addException and removeException.
     */
    private final Set<ScheduleException> roExceptions = Collections.unmodifiableSet(exceptions);

    private Workweek workweek;
    private Region region;
    private ScheduleTimeZone timeZone;

    /**
     * Stored as local date-times, without zone, after conversion from the given DateTime.
     */
    private LocalDateTime startDate;
    private LocalDateTime endDate;

    /**
     * Filled only by the copy constructor; no setter is defined here.
     */
    private DateTime generatedDate;
    private DateTime expiryDate;


    //--- Constructors ------------------------------------------------------------------------------------------

    /** Default constructor. */
    public ScheduleImpl() { }


    /**
     * Construct a new instance with the given field values.
     *
     * @param workweek  the workweek on which the schedule is based.
     * @param timeZone  the time zone to which the schedule pertains.
     * @param startDate the start date.
     * @param endDate   the end date.
     *
     * @throws NullPointerException     if {@code workweek}, {@code timeZone}, {@code startDate}, or {@code endDate} is
     *                                  null.
     * @throws IllegalArgumentException if the start date is after the end date, or if either date is more than 24
     *                                  hours in the past.
     *
     * @see #setStartDate(DateTime, boolean, boolean)
     * @see #setEndDate(DateTime, boolean, boolean)
     */
    public ScheduleImpl(Workweek workweek, ScheduleTimeZone timeZone, DateTime startDate, DateTime endDate)
    {
        // The setters apply the null, age and order checks. Start is set before end, so the end
        // check compares against the start date.
        setWorkweek(workweek);
        setTimeZone(timeZone);
        setStartDate(startDate);
        setEndDate(endDate);
    }

    /**
     * Construct a new instance that is a copy of the one given.
     *
     * @param schedule the schedule to copy.
     */
    public ScheduleImpl(Schedule schedule)
    {
        // A null source yields an empty schedule. Workweek, region and time zone are copied into
        // new impl objects, so the copy does not share them with the source.
        if (schedule != null)
        {
            Workweek workweek = schedule.getWorkweek();
            if (workweek != null)
            {
                WorkweekImpl workweekCopy = new WorkweekImpl(workweek);
                setWorkweek(workweekCopy);
            }

            Region region = schedule.getRegion();
            if (region != null)
            {
                RegionImpl regionCopy = new RegionImpl(region);
                setRegion(regionCopy);
            }

            ScheduleTimeZone tz = schedule.getTimeZone();
            if (tz != null)
            {
                ScheduleTimeZoneImpl tzCopy = new ScheduleTimeZoneImpl(tz);
                setTimeZone(tzCopy);
            }

            // The dates are assigned directly, bypassing the age check, so a copy can keep dates
            // older than 24 hours.
            LocalDateTime startDate = schedule.getStartDate();
            this.startDate = startDate;

            LocalDateTime endDate = schedule.getEndDate();
            this.endDate = endDate;

            DateTime lastGeneratedDate = schedule.getLastGeneratedDate();
            this.generatedDate = lastGeneratedDate;

            DateTime expiryDate = schedule.getExpiryDate();
            this.expiryDate = expiryDate;

            // Re-adding through addException repeats the overlap check on each copied exception.
            for (ScheduleException exception : schedule.getExceptions())
                addException(new ScheduleExceptionImpl(exception));
        }
    }


    //--- Interface Schedule Methods ----------------------------------------------------------------------------

    @Override
    public void setWorkweek(Workweek workweek)
    {
        Validate.notNull(workweek, "Schedule workweek is null.");
        this.workweek = workweek;
    }

    @Override
    public Workweek getWorkweek() { return workweek; }


    @Override
    public void setRegion(Region region) { this.region = region; }

    @Override
    public Region getRegion() { return this.region; }


    @Override
    public boolean addException(ScheduleException exception)
    {
        boolean added = false;
        if (exception != null)
        {
            // Checked before adding, so an overlapping exception throws and the set stays
            // unchanged. An exception equal to one already present overlaps it, so it also throws
            // rather than returning false.
            ScheduleException overlaps = getIntervalOverlap(exception);
            if (overlaps != null)
                throw new IllegalArgumentException("Schedule exception " + exception +
                                                   " overlaps with existing schedule exception " + overlaps);

            // Concurrent set: the check and the add are not one atomic step, so concurrent adds
            // can both pass the overlap check.
            added = exceptions.add(exception);
        }
        return added;
    }

    @Override
    public boolean removeException(ScheduleException exception)
    {
        boolean removed = false;
        if (exception != null)
            removed = exceptions.remove(exception);
        return removed;
    }

    @Override
    public Set<ScheduleException> getExceptions() { return roExceptions; }


    @Override
    public void setTimeZone(ScheduleTimeZone timeZone)
    {
        Validate.notNull(timeZone, "Schedule time zone is null.");
        this.timeZone = timeZone;
    }

    @Override
    public ScheduleTimeZone getTimeZone() { return timeZone; }


    @Override
    public void setDateRange(DateTime startDate, DateTime endDate)
    {
        // Order is checked once for the new pair up front. The single setters then skip their own
        // order check, because the old opposite date could wrongly reject the new value.
        validateDateSequence(startDate.toLocalDateTime(), endDate.toLocalDateTime(), true); // throws ScheduleDateException if inverted
        setStartDate(startDate, true, false);
        setEndDate(endDate, true, false);
    }

    @Override
    public void setStartDate(DateTime startDate)
    {
        // The public setter always checks both age and order.
        setStartDate(startDate, true, true);
    }

    /**
     * Define the schedule's fixed start date.
     *
     * @param startDate        the start date
     * @param validateAge      whether to reject a start date more than 24 hours in the past.
     * @param validateSequence whether to reject a start date after the end date.
     *
     * @throws NullPointerException     if {@code startDate} is {@code null}.
     * @throws IllegalArgumentException if the start date is after the end date, or if the start date is more than
     *                                  24 hours in the past.
     */
    public void setStartDate(DateTime startDate, boolean validateAge, boolean validateSequence)
    {
        Validate.notNull(startDate, "Schedule start date is null.");

        LocalDateTime localStartDate = startDate.toLocalDateTime();
        // Re-setting the current value skips every check, so an unchanged date older than 24 hours
        // is still accepted.
        if (!localStartDate.equals(this.startDate))
        {
            if (validateAge)
                validateDateAge(startDate, "start");
            if (validateSequence)
                validateDateSequence(localStartDate, this.endDate, true);
            this.startDate = localStartDate;
        }
    }

    @Override
    public LocalDateTime getStartDate() { return startDate; }


    @Override
    public void setEndDate(DateTime endDate)
    {
        setEndDate(endDate, true, true);
    }

    /**
     * Define the schedule's fixed end date.
     *
     * @param endDate          the end date
     * @param validateAge      whether to reject an end date more than 24 hours in the past.
     * @param validateSequence whether to reject an end date before the start date.
     *
     * @throws NullPointerException     if {@code endDate} is {@code null}.
     * @throws IllegalArgumentException if the end date is before the start date, or if the end date is more than
     *                                  24 hours in the past.
     *
     * @see #setStartDate(DateTime, boolean, boolean)
     */
    public void setEndDate(DateTime endDate, boolean validateAge, boolean validateSequence)
    {
        Validate.notNull(endDate, "Schedule end date is null.");

        LocalDateTime localEndDate = endDate.toLocalDateTime();
        // As in setStartDate, an unchanged value skips the checks.
        if (!localEndDate.equals(this.endDate))
        {
            if (validateAge)
                validateDateAge(endDate, "end");
            if (validateSequence)
                validateDateSequence(this.startDate, localEndDate, false);
            this.endDate = localEndDate;
        }
    }

    @Override
    public LocalDateTime getEndDate() { return endDate; }


    @Override
    public DateTime getLastGeneratedDate() { return generatedDate; }

    @Override
    public DateTime getExpiryDate() { return expiryDate; }


    //--- Miscellaneous Methods ---------------------------------------------------------------------------------

    @Override
    public boolean equals(Object o)
    {
        //If the object is compared with itself then return true
        if (this == o)
            return true;

    /* Check if o is an instance of this class or not
      "null instanceof [type]" also returns false */
        if (!(o instanceof ScheduleImpl))
        {
            return false;
        }

        // typecast o to ScheduleImpl so that we can compare data members
        ScheduleImpl other = (ScheduleImpl) o;

        // Workweek and region are compared by mnemonic only, not as whole objects.
        String thisWorkweekName = (this.workweek != null) ? this.workweek.getMnemonic() : null;
        String otherWorkweekName = (other.getWorkweek() != null) ? other.getWorkweek().getMnemonic() : null;
        String thisRegionName = (this.region != null) ? this.region.getMnemonic() : null;
        String otherRegionName = (other.getRegion() != null) ? other.getRegion().getMnemonic() : null;

        // generatedDate and expiryDate are left out of equality and hashCode.
        return new EqualsBuilder()
                .append(thisWorkweekName, otherWorkweekName)
                .append(thisRegionName, otherRegionName)
                .append(this.getExceptions(), other.getExceptions())
                .append(this.startDate, other.getStartDate())
                .append(this.endDate, other.getEndDate())
                .append(this.timeZone, other.getTimeZone())
                .isEquals();
    }

    @Override
    public int hashCode()
    {
        String workweekName = (this.workweek != null) ? this.workweek.getMnemonic() : null;
        String regionName = (this.region != null) ? this.region.getMnemonic() : null;

        return new HashCodeBuilder()
            .append(workweekName)
            .append(regionName)
            .append(this.getExceptions())
            .append(this.startDate)
            .append(this.endDate)
            .append(this.timeZone)
            .toHashCode();
    }

    @Override
    public String toString()
    {
        return new ToStringBuilder(this)
            .append("workweek", this.getWorkweek())
            .append("region", this.getRegion())
            .append("time zone", this.getTimeZone())
            .append("start", this.getStartDate())
            .append("end", this.getEndDate())
            .append("exceptions", this.getExceptions())
            .toString();
    }


    //--- Private Methods ---------------------------------------------------------------------------------------

    private void validateDateAge(DateTime date, String type)
    {
        final int HOUR_CUTOFF = 24;
        // Rejects any date more than 24 hours before now. For example, at 10:00 today, 09:59
        // yesterday fails and 10:01 yesterday passes.
        if (DateTime.now().minusHours(HOUR_CUTOFF).isAfter(date))
            throw new ScheduleDateException(String.format("Schedule %s date/time %tc is more than %d hours in the " +
                                                          "past.", type, date.toDate(), HOUR_CUTOFF),
                                            ScheduleDateException.Context.DATE_AGE);
    }

    /**
     * Validate that the given start date is not after the given end date.
     * @param startDate     the start date, or null.
     * @param endDate       the end date, or null.
     * @param validateStart whether the message should report the start date or the end date as invalid.
     * @throws ScheduleDateException the start date is after the end date
     */
    private void validateDateSequence(LocalDateTime startDate, LocalDateTime endDate, boolean validateStart)
    {
        // Returns quietly if either date is null, so the order check applies only when both are
        // set. Equal dates pass.
        if ((startDate != null) && (endDate != null) && startDate.isAfter(endDate))
        {
            String message = (validateStart) ?
                "Schedule start date/time " + startDate + " is after end date/time " + endDate :
                "Schedule end date/time " + endDate + " is before start date/time " + startDate;
            throw new ScheduleDateException(message, ScheduleDateException.Context.DATE_SEQUENCE);
        }
    }

    /**
     * Returns the first stored exception that the given one overlaps, or null if there is none.
     */
    private ScheduleException getIntervalOverlap(ScheduleException exception)
    {
        ScheduleException overlaps = null;
        if (!exceptions.isEmpty())
        {
            Iterator<ScheduleException> i = exceptions.iterator();
            while ((overlaps == null) && i.hasNext())
            {
                ScheduleException test = i.next();
                if (exception.overlaps(test))
                    overlaps = test;
            }
        }
        return overlaps;
    }
}
