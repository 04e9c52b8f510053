/*
 * Holds a time zone as a standard GMT offset in minutes plus an optional yearly daylight saving
 * rule. Each end of that rule has a month and a wall-clock time, and a day given either as a week
 * of month with a weekday or as a fixed day of month. The rule can be read from a Joda zone by
 * walking its next two offset transitions, copied from another ScheduleTimeZone, or built field by
 * field through setters that reject out-of-range values and refuse to mix the two day forms.
 * toTimeZone turns the stored rule into a java.util.SimpleTimeZone whose ID comes from
 * toTimeZoneId. Equality, hashing and toString look at the DST fields only when the zone observes
 * DST.
 */
package oracle.communications.ordermanagement.model.workgroup;

import java.io.Serializable;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import oracle.communications.ordermanagement.util.date.DateTimeUtils;
import oracle.communications.ordermanagement.util.date.DateTimeUtils.DayOfWeek;
import oracle.communications.ordermanagement.util.date.DateTimeUtils.Month;
import oracle.communications.ordermanagement.util.date.DateTimeUtils.TimeUnit;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

/**
 * Default implementation of {@code ScheduleTimeZone}.
 */
public class ScheduleTimeZoneImpl implements ScheduleTimeZone, Serializable {
    
    private static final long serialVersionUID = 2548617851472303262L;
    
    /**
     * Standard offset from GMT in minutes; toTimeZoneId and toTimeZone derive everything from it,
     * e.g. -300 gives the ID GMT-0500.
     */
    private int stdOffsetMins;
    private boolean observesDst;
    
    /**
     * Total offset from GMT in minutes while DST is in force, not the savings; toTimeZone works
     * out the savings as the difference from the standard offset.
     */
    private int dstOffsetMins;
    
    private Month dstStartMonth;
    /**
     * Week of month from 1 to 5, or 0 when the start is given by dstStartDayOfMonth instead; the
     * setters keep the two forms from both being set.
     */
    private byte dstStartWeek;
    private DayOfWeek dstStartDay;
    /**
     * Fixed day of month, 0 when unused; a positive value cannot be combined with a nonzero week
     * or a non-null weekday.
     */
    private byte dstStartDayOfMonth;
    private LocalTime dstStartTime;

    private Month dstEndMonth;
    /**
     * The end fields follow the same rules as the start fields above.
     */
    private byte dstEndWeek;
    private DayOfWeek dstEndDay;
    private byte dstEndDayOfMonth;
    private LocalTime dstEndTime;

    
    
    /**
     * Constructor.
     */
    public ScheduleTimeZoneImpl() {
        super();
    }

    /**
     * Constructor from a Joda time zone.
     * @param tz the Joda time zone
     */
    public ScheduleTimeZoneImpl(DateTimeZone tz) {
        super();
        if (tz != null) {
            // The standard offset is read at the current instant, so a zone whose standard offset
            // has changed over the years gives today's value.
            DateTime now = new DateTime(tz);
            long nowInstant = now.getMillis();
            int stdOffsetMillis = tz.getStandardOffset(nowInstant);
            setStandardGmtOffsetMinutes((int) TimeUnit.MILLISECOND.convert(stdOffsetMillis, TimeUnit.MINUTE));
            // A fixed zone has no transitions; a non-fixed one may still have none ahead, which
            // the check below catches.
            setObservesDst(!tz.isFixed());
            if (isObservesDst()) {
                DateTime nextDstTransitionDate = getNextTransition(tz, nowInstant);
                long nextDstTransitionInstant = nextDstTransitionDate.getMillis();
                // Joda's nextTransition returns the same instant when no later transition exists,
                // so an equal instant means no future DST.
                if (nowInstant == nextDstTransitionInstant) {
                    // no DST transitions
                    setObservesDst(false);
                }
                else {
                    DateTime nextDstEndDate, nextDstStartDate;
                    // If the offset after the next transition is standard, that transition ends
                    // DST and the one after it starts DST; otherwise the order is reversed. Both
                    // transitions are needed to fill the start and end fields.
                    if (tz.isStandardOffset(nextDstTransitionInstant)) {
                        nextDstEndDate = nextDstTransitionDate;
                        nextDstStartDate = getNextTransition(tz, nextDstEndDate);
                    }
                    else {
                        nextDstStartDate = nextDstTransitionDate;
                        nextDstEndDate = getNextTransition(tz, nextDstStartDate);
                    }
                    // The offset just after DST begins is the full DST offset rather than the
                    // savings.
                    int dstOffsetMillis = tz.getOffset(nextDstStartDate.getMillis());
                    setDstGmtOffsetMinutes((int) TimeUnit.MILLISECOND.convert(dstOffsetMillis, TimeUnit.MINUTE));
                    
                    // Joda numbers months 1 to 12, so one is taken off to give a zero-based
                    // ordinal; the weekday below is handled the same way from Joda's 1 (Monday) to
                    // 7 (Sunday).
                    Month dstStartMonth = Month.fromOrdinal(nextDstStartDate.getMonthOfYear() - 1);
                    setDstStartMonth(dstStartMonth);
                    int daysInWeek = DateTimeConstants.DAYS_PER_WEEK;
                    // Days 1-7 give week 1, days 8-14 give week 2, and so on: 10 March gives (10 -
                    // 1) / 7 + 1 = 2, and day 31 gives 5, which stays within the setter's 0-5
                    // range. With the weekday this reads as the first such weekday on or after day
                    // (week - 1) * 7 + 1, the form toTimeZone rebuilds.
                    int dstStartWeek = (nextDstStartDate.getDayOfMonth() - 1) / daysInWeek + 1;
                    setDstStartWeek(dstStartWeek);
                    int dstStartDayOfWeek = nextDstStartDate.getDayOfWeek();
                    setDstStartDay(DayOfWeek.fromOrdinal(dstStartDayOfWeek - 1));
                    // The transition's local time is read in the new offset, so getWallTime shifts
                    // it back to the clock time shown just before the change.
                    setDstStartTime(getWallTime(nextDstStartDate));
                    
                    Month dstEndMonth = Month.fromOrdinal(nextDstEndDate.getMonthOfYear() - 1);
                    setDstEndMonth(dstEndMonth);
                    int dstEndWeek = (nextDstEndDate.getDayOfMonth() - 1) / daysInWeek + 1;
                    setDstEndWeek(dstEndWeek);
                    int dstEndDayOfWeek = nextDstEndDate.getDayOfWeek();
                    setDstEndDay(DayOfWeek.fromOrdinal(dstEndDayOfWeek - 1));
                    setDstEndTime(getWallTime(nextDstEndDate));
                }
            }
        }
    }
    
    /**
     * Constructor from another schedule time zone.
     * @param tz the other schedule time zone
     */
    public ScheduleTimeZoneImpl(ScheduleTimeZone tz) {
        super();
        if (tz != null) {
            setStandardGmtOffsetMinutes(tz.getStandardGmtOffsetMinutes());
            setObservesDst(tz.isObservesDst());
            // For a non-DST source only the offset and flag are copied and the DST fields keep
            // their defaults. For a DST source the months and times must be non-null, since their
            // setters reject null.
            if (observesDst) {
                // The week and day setters throw if a day of month is already set; a new instance
                // has day of month 0, so the week and day are copied before the day of month.
                setDstEndDay(tz.getDstEndDay());
                setDstEndWeek(tz.getDstEndWeek());
                setDstEndDayOfMonth(tz.getDstEndDayOfMonth());
                // The month is set after the day of month: setDstEndDayOfMonth skips its month
                // check while the month is still null, and setDstEndMonth then checks the copied
                // day against the month.
                setDstEndMonth(tz.getDstEndMonth());
                setDstEndTime(tz.getDstEndTime());
                setDstGmtOffsetMinutes(tz.getDstGmtOffsetMinutes());
                setDstStartDay(tz.getDstStartDay());
                setDstStartWeek(tz.getDstStartWeek());
                setDstStartDayOfMonth(tz.getDstStartDayOfMonth());
                setDstStartMonth(tz.getDstStartMonth());
                setDstStartTime(tz.getDstStartTime());
            }
        }
    }

    @Override
    public void setStandardGmtOffsetMinutes(int offset) {
        // The offset is stored only after DateTimeUtils.validateUtcOffsetMinutes returns; the DST
        // setter passes true where this one passes false.
        DateTimeUtils.validateUtcOffsetMinutes(offset, false);
        stdOffsetMins = offset;
    }

    @Override
    public int getStandardGmtOffsetMinutes() {
        return stdOffsetMins;
    }

    @Override
    public void setObservesDst(boolean observesDst) {
        this.observesDst = observesDst;
    }

    @Override
    public boolean isObservesDst() {
        return observesDst;
    }

    @Override
    public void setDstGmtOffsetMinutes(int offset) {
        DateTimeUtils.validateUtcOffsetMinutes(offset, true);
        dstOffsetMins = offset;
    }

    @Override
    public int getDstGmtOffsetMinutes() {
        return dstOffsetMins;
    }

    @Override
    public void setDstStartMonth(Month month) {
        Validate.notNull(month, "Daylight saving time start month is null.");
        // Rejects a month shorter than an already stored day of month as reported by getDays, e.g.
        // day 31 with a 30-day month; with day of month 0 any month passes.
        if (getDstStartDayOfMonth() > month.getDays()) {
            throw new IllegalArgumentException("DST start day of month " + getDstStartDayOfMonth() +
                    " is not valid for " + month);
        }
        dstStartMonth = month;
    }

    @Override
    public Month getDstStartMonth() {
        return dstStartMonth;
    }

    @Override
    public void setDstStartWeek(int startWeek) {
        // Zero is allowed and means the day-of-month form; 1 to 5 select the week.
        int maxWeeks = 5;
        if ((startWeek < 0) || (startWeek > maxWeeks)) {
            throw new IllegalArgumentException("DST start week " + startWeek + " is not in range 0 - 5.");
        }
        // Week and day of month are exclusive, so the day of month must be cleared to 0 first.
        if (getDstStartDayOfMonth() > 0) {
            throw new IllegalStateException("Cannot set DST start week value " + startWeek +
                    " with DST start day of month value " + getDstStartDayOfMonth());
        }
        dstStartWeek = (byte) startWeek;
    }

    @Override
    public int getDstStartWeek() {
        return dstStartWeek;
    }

    @Override
    public void setDstStartDay(DayOfWeek day) {
        // Null is always accepted, which lets a caller clear the weekday before setting a day of
        // month.
        if ((day != null) && (getDstStartDayOfMonth() > 0)) {
            throw new IllegalStateException("Cannot set DST start day value " + day +
                    " with DST start day of month value " + getDstStartDayOfMonth());
        }
        dstStartDay = day;
    }

    @Override
    public DayOfWeek getDstStartDay() {
        return dstStartDay;
    }

    @Override
    public void setDstStartDayOfMonth(int dayOfMonth) {
        // Zero or less skips all checks, which is how the day-of-month form is cleared. A positive
        // day is checked against the month only if one is set, because setDstStartMonth repeats
        // the check when the month arrives later.
        if (dayOfMonth > 0) {
            Month currentMonth = getDstStartMonth();
            if ((currentMonth != null) && (currentMonth.getDays() < dayOfMonth)) {
                throw new IllegalArgumentException("DST start day of month value " + dayOfMonth +
                        " is not valid for " + currentMonth);
            } 
            // A positive day of month needs week 0 and a null weekday, so switching forms means
            // clearing the week and weekday first.
            if ((getDstStartWeek() > 0) || (getDstStartDay() != null)) {
                throw new IllegalStateException("Cannot set DST start day of month value " + dayOfMonth +
                        " with DST start week/day values " + getDstStartWeek() + "/" + getDstStartDay());
            }
        }
        dstStartDayOfMonth = (byte) dayOfMonth;
    }

    @Override
    public int getDstStartDayOfMonth() {
        return dstStartDayOfMonth;
    }

    @Override
    public void setDstStartTime(LocalTime time) {
        Validate.notNull(time, "Daylight saving time start time is null.");
        dstStartTime = time;
    }

    @Override
    public LocalTime getDstStartTime() {
        return dstStartTime;
    }

    @Override
    public void setDstEndMonth(Month month) {
        Validate.notNull(month, "Daylight saving time end month is null.");
        if (getDstEndDayOfMonth() > month.getDays()) {
            throw new IllegalArgumentException("DST end day of month " + getDstEndDayOfMonth() +
                    " is not valid for " + month);
        }
        dstEndMonth = month;
    }

    @Override
    public Month getDstEndMonth() {
        return dstEndMonth;
    }

    @Override
    public void setDstEndWeek(int endWeek) {
        // The end setters apply the same range, exclusivity and ordering rules as the start
        // setters.
        int maxWeeks = 5;
        if ((endWeek < 0) || (endWeek > maxWeeks)) {
            throw new IllegalArgumentException("DST end week " + endWeek + " is not in range 0 - 5.");
        }
        if (getDstEndDayOfMonth() > 0) {
            throw new IllegalStateException("Cannot set DST end week value " + endWeek +
                    " with DST end day of month value " + getDstEndDayOfMonth());
        }
        dstEndWeek = (byte) endWeek;
    }

    @Override
    public int getDstEndWeek() {
        return dstEndWeek;
    }

    @Override
    public void setDstEndDay(DayOfWeek day) {
        if ((day != null) && (getDstEndDayOfMonth() > 0)) {
            throw new IllegalStateException("Cannot set DST end day value " + day +
                    " with DST end day of month value " + getDstEndDayOfMonth());
        }
        dstEndDay = day;
    }

    @Override
    public DayOfWeek getDstEndDay() {
        return dstEndDay;
    }

    @Override
    public void setDstEndDayOfMonth(int dayOfMonth) {
        if (dayOfMonth > 0) {
            Month currentMonth = getDstEndMonth();
            if ((currentMonth != null) && (currentMonth.getDays() < dayOfMonth)) {
                throw new IllegalArgumentException("DST end day of month value " + dayOfMonth +
                        " is not valid for " + currentMonth);
            } 
            if ((getDstEndWeek() > 0) || (getDstEndDay() != null)) {
                throw new IllegalStateException("Cannot set DST end day of month value " + dayOfMonth +
                        " with DST end week/day values " + getDstEndWeek() + "/" + getDstEndDay());
            }
        }
        dstEndDayOfMonth = (byte) dayOfMonth;
    }

    @Override
    public int getDstEndDayOfMonth() {
        return dstEndDayOfMonth;
    }

    @Override
    public void setDstEndTime(LocalTime time) {
        Validate.notNull(time, "Daylight saving time end time is null.");
        dstEndTime = time;
    }

    @Override
    public LocalTime getDstEndTime() {
        return dstEndTime;
    }

    @Override
    public TimeZone toTimeZone() {
        String id = toTimeZoneId();
        // The stored minutes become milliseconds for SimpleTimeZone, e.g. -300 minutes gives
        // -18,000,000.
        int rawOffset = (int) TimeUnit.MINUTE.convert(getStandardGmtOffsetMinutes(), TimeUnit.MILLISECOND);
        TimeZone tz;
        if (isObservesDst()) {
            int startMonth = getMonthInt(getDstStartMonth());
            int startWeek = getDstStartWeek();
            // Week 0 selects the exact day-of-month form; any other week selects the weekday form.
            boolean startDayOfWeekBased = (startWeek != 0);
            int startDay, startDayOfWeek;
            
            if (startDayOfWeekBased) {
                // SimpleTimeZone reads a positive day with a negative weekday as the first such
                // weekday on or after that day, so week 2 gives day 8 and, for Sunday, the second
                // Sunday of the month.
                startDay = getOnOrAfterDayInt(startWeek);
                startDayOfWeek = -getDayOfWeekInt(getDstStartDay());
            }
            else {
                // A weekday of 0 makes SimpleTimeZone treat startDay as an exact day of month; a
                // stored 0 is replaced by 1.
                startDay = getDayOfMonthInt(getDstStartDayOfMonth());
                startDayOfWeek = 0;
            }
            // A null time falls back to 02:00 in getTimeInt, passed as milliseconds of the day.
            int startTime = getTimeInt(getDstStartTime());
            
            int endMonth = getMonthInt(getDstEndMonth());
            int endWeek = getDstEndWeek();
            boolean endDayOfWeekBased = (endWeek != 0);
            int endDay, endDayOfWeek;
            
            if (endDayOfWeekBased) {
                endDay = getOnOrAfterDayInt(endWeek);
                endDayOfWeek = -getDayOfWeekInt(getDstEndDay());
            }
            else {
                endDay = getDayOfMonthInt(getDstEndDayOfMonth());
                endDayOfWeek = 0;
            }
            int endTime = getTimeInt(getDstEndTime());
            
            int dstOffset = (int) TimeUnit.MINUTE.convert(getDstGmtOffsetMinutes(), TimeUnit.MILLISECOND);
            // SimpleTimeZone wants the savings, not the DST offset: -300 standard and -240 DST
            // minutes give |(-18,000,000) - (-14,400,000)| = 3,600,000 ms.
            int dstSavings = Math.abs(rawOffset - dstOffset);
            // SimpleTimeZone rejects zero savings when DST rules are given, so an equal DST offset
            // falls back to one hour.
            if (dstSavings == 0) {
                dstSavings = (int) TimeUnit.HOUR.convert(1, TimeUnit.MILLISECOND);
            }
            
            tz = new SimpleTimeZone(rawOffset, id, 
                                    startMonth, startDay, startDayOfWeek, startTime,
                                    endMonth, endDay, endDayOfWeek, endTime, 
                                    dstSavings);
        }
        else {
            // Without DST only the raw offset and the ID are needed.
            tz = new SimpleTimeZone(rawOffset, id);
        }
        return tz;
    }
    
    @Override
    public String toTimeZoneId() {
        // Builds GMT, a sign and four digits of hours and minutes: -330 gives sign '-', 5 hours
        // and 30 minutes, so GMT-0530, and 0 gives GMT+0000.
        StringBuilder sb = new StringBuilder("GMT");
        int offsetMins = getStandardGmtOffsetMinutes();
        String sign;
        if (offsetMins < 0) {
            sign = "-";
            // The sign is removed first so the hour and minute parts format as positive two-digit
            // numbers.
            offsetMins = -offsetMins;
        }
        else {
            sign = "+";
        }
        sb.append(sign);
        int hours = (int) TimeUnit.MINUTE.getUnitPart(offsetMins, TimeUnit.HOUR);
        String paddedHours = String.format("%02d", hours);
        sb.append(paddedHours);
        int mins = (int) TimeUnit.MINUTE.getUnitPart(offsetMins, TimeUnit.MINUTE);
        String paddedMins = String.format("%02d", mins);
        sb.append(paddedMins);
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Only instances of this class can be equal, even if another ScheduleTimeZone holds the
        // same values.
        if (!(o instanceof ScheduleTimeZoneImpl)) {
            return false;
        }
        ScheduleTimeZoneImpl other = (ScheduleTimeZoneImpl) o;
        EqualsBuilder equalsBuilder = new EqualsBuilder()
                .append(stdOffsetMins, other.getStandardGmtOffsetMinutes())
                .append(observesDst, other.isObservesDst());
        // The DST fields count only when both zones observe DST and the standard offsets already
        // match; the DST offset is not among them, matching hashCode.
        if (observesDst && equalsBuilder.isEquals()) {
            equalsBuilder.append(dstStartMonth, other.getDstStartMonth())
                         .append(dstStartWeek, other.getDstStartWeek())
                         .append(dstStartDayOfMonth, other.getDstStartDayOfMonth())
                         .append(dstStartDay, other.getDstStartDay())
                         .append(dstStartTime, other.getDstStartTime())
                         .append(dstEndMonth, other.getDstEndMonth())
                         .append(dstEndWeek, other.getDstEndWeek())
                         .append(dstEndDayOfMonth, other.getDstEndDayOfMonth())
                         .append(dstEndDay, other.getDstEndDay())
                         .append(dstEndTime, other.getDstEndTime());
        }
        return equalsBuilder.isEquals();
    }

    @Override
    public int hashCode() {
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder()
                .append(stdOffsetMins)
                .append(observesDst);
        // Mirrors equals: the DST fields feed the hash only when DST is observed, so equal objects
        // get equal hashes.
        if (observesDst) {
            hashCodeBuilder.append(dstStartMonth)
                           .append(dstStartWeek)
                           .append(dstStartDayOfMonth)
                           .append(dstStartDay)
                           .append(dstStartTime)
                           .append(dstEndMonth)
                           .append(dstEndWeek)
                           .append(dstEndDayOfMonth)
                           .append(dstEndDay)
                           .append(dstEndTime);
        }
        return hashCodeBuilder.toHashCode();
    }

    @Override
    public String toString() {
        ToStringBuilder toString = new ToStringBuilder(this);
        toString.append("offset", getStandardGmtOffsetMinutes());
        if (isObservesDst()) {
            toString.append("DST offset", getDstGmtOffsetMinutes())
                    .append("DST start month", getDstStartMonth());
            int dstStartDoM = getDstStartDayOfMonth();
            // Prints whichever day form is in use: the day of month when positive, otherwise the
            // week and weekday.
            if (dstStartDoM > 0) {
                toString.append("DST start day of month", dstStartDoM);
            }
            else {
                toString.append("DST start week", getDstStartWeek())
                        .append("DST start day of week", getDstStartDay());
            }
            toString.append("DST end month", getDstEndMonth());
            
            int dstEndDoM = getDstEndDayOfMonth();
            if (dstEndDoM > 0) {
                toString.append("DST end day of month", getDstEndDayOfMonth());
            }
            else {
                toString.append("DST end week", getDstEndWeek())
                        .append("DST end day of week", getDstEndDay());
            }
        }
        return toString.toString();
    }
    
    
    private int getMonthInt(DateTimeUtils.Month month) {
        // Null maps to 0, which is Calendar.JANUARY.
        return ((month != null) ? month.toCalendarConstant() : 0);
    }
    
    private int getOnOrAfterDayInt(int week) {
        int daysInWeek = DateTimeConstants.DAYS_PER_WEEK;
        // First day of the given week: week 1 gives 1, week 3 gives 15, week 5 gives 29.
        return (((week - 1) * daysInWeek) + 1);
    }
    
    private int getDayOfWeekInt(DateTimeUtils.DayOfWeek day) {
        // Null maps to 1, Calendar.SUNDAY; the caller negates the result to select on-or-after
        // mode.
        return ((day != null) ? day.toCalendarConstant() : 1);
    }

    private int getDayOfMonthInt(int day) {
        // Day 0 means unset and maps to 1 so SimpleTimeZone gets a valid day.
        return ((day != 0) ? day : 1);
    }
    
    private int getTimeInt(LocalTime time) {
        LocalTime notNull = ((time != null) ? time : new LocalTime(2, 0));
        return notNull.getMillisOfDay();
    }
    
    private DateTime getNextTransition(DateTimeZone tz, long instant) {
        long nextTransitionInstant = tz.nextTransition(instant);
        // The result carries tz, so its month, day and time fields read in that zone's local time.
        DateTime nextDstTransitionDate = new DateTime(nextTransitionInstant, tz);
        return nextDstTransitionDate;
    }

    private DateTime getNextTransition(DateTimeZone tz, DateTime date) {
        return getNextTransition(tz, date.getMillis());
    }

    private static LocalTime getWallTime(DateTime dateTime) {
        // Shifts the local time of the transition by the zone's DST savings,
        // forward at a standard-offset instant and backward otherwise
        DateTimeZone tz = dateTime.getZone();
        long dstInstant = dateTime.getMillis();
        // The savings come from the java.util.TimeZone view of the Joda zone.
        int dstSavings = tz.toTimeZone().getDSTSavings();
        int dstOffset = (tz.isStandardOffset(dstInstant) ? dstSavings : -dstSavings);
        // A spring change from 02:00 to 03:00 shows 03:00 at the transition, and minus one hour
        // gives 02:00; an autumn change from 02:00 back to 01:00 shows 01:00, and plus one hour
        // gives 02:00.
        LocalTime wallTime = dateTime.toLocalTime().plusMillis(dstOffset);
        return wallTime;
    }
    
}
