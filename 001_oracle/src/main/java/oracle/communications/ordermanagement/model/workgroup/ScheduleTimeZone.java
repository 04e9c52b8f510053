package oracle.communications.ordermanagement.model.workgroup;

import java.util.TimeZone;

import oracle.communications.ordermanagement.util.date.DateTimeUtils;

import org.joda.time.LocalTime;

/**
 * A time zone given as a standard GMT offset in minutes, plus optional DST rules for its start and
 * end.
 */
public interface ScheduleTimeZone
{
    /**
     * Defines the standard (non-DST) GMT offset in minutes.
     */
    void setStandardGmtOffsetMinutes(int offsetMinutes);

    int getStandardGmtOffsetMinutes();


    /**
     * Define whether or not the time zone observes daylight saving time.
     *
     * @param observes {@code true} if the time zone observes DST.
     */
    void setObservesDst(boolean observes);

    /** Test whether or not the time zone observes daylight saving time. */
    boolean isObservesDst();


    /**
     * Define the daylight saving time GMT offset in minutes.
     *
     * @param offsetMinutes the offset in minutes.
     */
    void setDstGmtOffsetMinutes(int offsetMinutes);

    /**
     * Retrieve the daylight saving time GMT offset in minutes.
     *
     * @return the offset in minutes.
     *
     * @see #setDstGmtOffsetMinutes(int)
     */
    int getDstGmtOffsetMinutes();


    /**
     * Define the month in which the change to dst occurs.
     *
     * @param month the month
     */
    void setDstStartMonth(DateTimeUtils.Month month);

    /**
     * Retrieve the month in which the change to dst occurs.
     */
    DateTimeUtils.Month getDstStartMonth();


    /**
     * Define the week of the month in which the change to dst occurs.
     *
     * @param week the week of the month.
     */
    void setDstStartWeek(int week);

    /**
     * Retrieve the week of the month in which the change to dst occurs.
     */
    int getDstStartWeek();


    /**
     * Define the day of the week on which the dst change start occurs.
     *
     * @param day the day of the week.
     */
    void setDstStartDay(DateTimeUtils.DayOfWeek day);

    /**
     * Retrieve the day of the week on which the change to dst occurs.
     */
    DateTimeUtils.DayOfWeek getDstStartDay();


    /**
     * Define the day of the month on which the dst change start occurs.
     *
     * @param dayOfMonth the day of the month.
     */
    void setDstStartDayOfMonth(int dayOfMonth);

    /**
     * Retrieve the day of month on which the change to dst occurs.
     */
    int getDstStartDayOfMonth();


    /**
     * Define the time of day at which the start of dst occurs, in this time zone's clock time.
     *
     * @param time the time of day.
     */
    void setDstStartTime(LocalTime time);

    /**
     * Retrieve the time of day at which the start of dst occurs, in this time zone's clock time.
     */
    LocalTime getDstStartTime();


    /**
     * Define the month in which the change to non-dst occurs.
     *
     * @param month the month
     */
    void setDstEndMonth(DateTimeUtils.Month month);

    /**
     * Retrieve the month in which the change to non-dst occurs.
     */
    DateTimeUtils.Month getDstEndMonth();


    /**
     * Define the week of the month in which the change to non-dst occurs.
     *
     * @param week the week of the month.
     */
    void setDstEndWeek(int week);

    /**
     * Retrieve the week of the month in which the change to non-dst occurs.
     */
    int getDstEndWeek();


    /**
     * Define the day of the week on which the dst change end occurs.
     *
     * @param day the day of the week.
     */
    void setDstEndDay(DateTimeUtils.DayOfWeek day);

    /**
     * Retrieve the day of the week on which the change to non-dst occurs.
     */
    DateTimeUtils.DayOfWeek getDstEndDay();


    /**
     * Define the day of the month on which the dst change end occurs.
     *
     * @param dayOfMonth the day of the month.
     */
    void setDstEndDayOfMonth(int dayOfMonth);

    /**
     * Retrieve the day of month on which the change to non-dst occurs.
     */
    int getDstEndDayOfMonth();


    /**
     * Define the time of day at which the end of dst occurs, in this time zone's clock time.
     *
     * @param time the time of day.
     */
    void setDstEndTime(LocalTime time);

    /**
     * Retrieve the time of day at which the end of dst occurs, in this time zone's clock time.
     */
    LocalTime getDstEndTime();


    //--- Interaction Methods ---------------------------------------------------------------------------------------

    TimeZone toTimeZone();

    /**
     * Returns a time zone identifier for this definition.
     */
    String toTimeZoneId();
}
