/*
 * Models one work shift as a weekday with a start and an end time on that day. The setters reject
 * null and keep the start strictly before the end once both are set, so the three-argument
 * constructor sets the start while the end is still null. overlaps places both shifts' times on
 * the current date and compares them as Joda intervals, returning false when the days differ or
 * any value is missing. equals, hashCode and toString use all three fields.
 */
package oracle.communications.ordermanagement.model.workgroup;

import java.io.Serializable;
import java.util.Objects;

import oracle.communications.ordermanagement.util.date.DateTimeUtils.DayOfWeek;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.LocalTime;

/**
 * Default implementation of {@code WorkShift}.
 */
public class WorkShiftImpl implements WorkShift, Serializable {
    
    private static final long serialVersionUID = 3961988199972871536L;

    private DayOfWeek day;
    /**
     * Both times fall within one day; a shift cannot run past midnight because the end must be
     * after the start.
     */
    private LocalTime startTime;
    private LocalTime endTime;
    
    /**
     * Constructor.
     */
    public WorkShiftImpl() {
        super();
    }

    /**
     * Constructor.
     * @param day the day of the week for the shift
     * @param startTime the start time for the shift
     * @param endTime the end time for the shift
     */
    public WorkShiftImpl(DayOfWeek day, LocalTime startTime, LocalTime endTime) {
        super();
        setDay(day);
        // The start is set before the end: with endTime still null no ordering check runs, and
        // setEndTime then checks against the new start.
        setStartTime(startTime);
        setEndTime(endTime);
    }
    
    
    @Override
    public void setDay(DayOfWeek day) {
        Validate.notNull(day, "Shift day of week is null.");
        this.day = day; 
    }

    @Override
    public DayOfWeek getDay() {
        return day; 
    }

    @Override
    public void setStartTime(LocalTime startTime) {
        Validate.notNull(startTime, "Shift start time is null.");
        // Equal times are rejected too, so a shift always has a positive length; start 09:00 with
        // end 09:00 throws.
        if ((endTime != null) && (!startTime.isBefore(endTime))) {
            throw new IllegalArgumentException("Shift start time " + startTime.toString("HH:mm") + " is after end time " + endTime.toString("HH:mm"));
        }
        this.startTime = startTime;
    }

    @Override
    public LocalTime getStartTime() {
        return startTime; 
    }

    @Override
    public void setEndTime(LocalTime endTime) {
        Validate.notNull(endTime, "Shift end time is null.");
        // Mirror of the start check: the end must be strictly after the start, whichever of the
        // two was set first.
        if ((startTime != null) && (!endTime.isAfter(startTime))) {
            throw new IllegalArgumentException("Shift end time " + endTime.toString("HH:mm") + " is before start time " + startTime.toString("HH:mm"));
        }
        this.endTime = endTime;
    }

    @Override
    public LocalTime getEndTime() {
        return endTime; 
    }


    @Override
    public boolean overlaps(WorkShift shift) {
        boolean result;
        // Shifts on different days never overlap, and neither does any shift with an unset field.
        if ((shift == null) || (day == null) || (day != shift.getDay()) ||
            (startTime == null) || (endTime == null) ||
            (shift.getStartTime() == null) || (shift.getEndTime() == null)) {
            result = false;
        }
        else {
            // Any shared date works since only the times matter; today's date in the default zone
            // is used for both shifts.
            DateTime today = new DateTime();
            DateTime thisStartDateTime = toDateTime(today, startTime);
            DateTime thisEndDateTime = toDateTime(today, endTime);
            DateTime otherStartTime = toDateTime(today, shift.getStartTime());
            DateTime otherEndTime = toDateTime(today, shift.getEndTime());
            
            Interval thisInterval = new Interval(thisStartDateTime, thisEndDateTime);
            Interval otherInterval = new Interval(otherStartTime, otherEndTime);
            
            // Joda intervals exclude their end, so shifts that only touch do not overlap:
            // 09:00-12:00 and 12:00-15:00 give false, while 09:00-12:00 and 11:00-13:00 give true.
            result = thisInterval.overlaps(otherInterval);
        }
        return result;
    }

    @Override
    public String toString() {
        // The day name is lower-cased and then capitalised, and times print as HH:mm without
        // seconds.
        String day = ((this.day != null) ? StringUtils.capitalize(this.day.toString().toLowerCase()) : null);
        String startTime = ((this.startTime != null) ? this.startTime.toString("HH:mm") : null);
        String endTime = ((this.endTime != null) ? this.endTime.toString("HH:mm") : null);
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append("day", day)
            .append("start time", startTime)
            .append("end time", endTime)
            .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WorkShiftImpl)) {
            return false;
        }
        WorkShiftImpl other = (WorkShiftImpl) o;
        // Objects.equals accepts unset fields, so two blank shifts are equal.
        return ((Objects.equals(day, other.getDay())) &&
                (Objects.equals(startTime, other.getStartTime())) && 
                (Objects.equals(endTime, other.getEndTime())));
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
            .append(day)
            .append(startTime)
            .append(endTime)
            .toHashCode();
    }
    
    private static DateTime toDateTime(DateTime datePortion, LocalTime timePortion) {
        // Keeps the date and zone of datePortion and replaces all four time fields, down to
        // milliseconds.
        return datePortion.withTime(timePortion.getHourOfDay(), timePortion.getMinuteOfHour(),
                                    timePortion.getSecondOfMinute(), timePortion.getMillisOfSecond());
    }

}
