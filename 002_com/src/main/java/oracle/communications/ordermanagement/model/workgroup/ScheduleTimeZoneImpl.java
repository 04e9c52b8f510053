/*
 * Holds a time zone as a standard UTC offset in minutes plus, when daylight saving is observed, a
 * DST offset and a start rule and an end rule, and turns these into a java.util.SimpleTimeZone and
 * a "GMT" offset id. The ZoneId constructor fills the rules from the zone's next two offset
 * transitions after the current instant, so its result depends on when it runs. The copy
 * constructor goes through the same validating setters. Each start or end rule is either
 * week-and-weekday based or day-of-month based, and the setters refuse to mix the two, so callers
 * must clear one form (week 0, weekday null, day of month 0) before setting the other. equals and
 * hashCode look at the DST rule fields only while DST is observed.
 */
package oracle.communications.ordermanagement.model.workgroup;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import oracle.communications.ordermanagement.util.date.DateTimeUtils;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Implementation of a schedule time zone.
 */
public class ScheduleTimeZoneImpl implements ScheduleTimeZone, Serializable
{
  private static final long serialVersionUID = 2548617851472303262L;

  /**
   * Standard offset from UTC in minutes; a negative value gives the "-" sign in toTimeZoneId.
   */
  private int stdOffsetMins;
  private boolean observesDst;
  /**
   * Full offset from UTC in minutes while DST is in force, not the savings amount; toTimeZone
   * derives the savings from its difference to the standard offset.
   */
  private int dstOffsetMins;
  private DateTimeUtils.Month dstStartMonth;
  /**
   * Week of month from 1 to 5 for a weekday-based rule, or 0 when unused; toTimeZone treats 0 as
   * selecting the day-of-month form.
   */
  private byte dstStartWeek;
  private DateTimeUtils.DayOfWeek dstStartDay;
  /**
   * Day of month for a fixed-date rule, or 0 when unused; a positive value cannot coexist with a
   * non-zero week or a non-null weekday.
   */
  private byte dstStartDayOfMonth;
  private LocalTime dstStartTime;
  private DateTimeUtils.Month dstEndMonth;
  private byte dstEndWeek;
  private DateTimeUtils.DayOfWeek dstEndDay;
  private byte dstEndDayOfMonth;
  private LocalTime dstEndTime;  

  /**
   * Creates a default instance.
   */  
  public ScheduleTimeZoneImpl()
  {
  }
  
  /**
   * Creates a new instance representing a timezone identified by a <code>ZoneId</code> object.
   * 
   * @param tz a time zone
   */
  public ScheduleTimeZoneImpl(ZoneId tz)
  {
    if (tz != null)    
    {
      // Rules are sampled at the current instant, so the standard offset and the DST dates reflect
      // the moment of construction.
      ZonedDateTime now = ZonedDateTime.now(tz);
      long nowInstant = now.toInstant().toEpochMilli();

      int stdOffsetSeconds = tz.getRules().getStandardOffset(now.toInstant()).getTotalSeconds();
      setStandardGmtOffsetMinutes((int) TimeUnit.SECONDS.toMinutes(stdOffsetSeconds));
      
      // Any zone whose rules are not a fixed offset starts out as observing DST; this is undone
      // below when no future transition exists.
      setObservesDst(!tz.getRules().isFixedOffset());
      
      if (isObservesDst())
      {
        // Find the next offset transition.
        ZonedDateTime nextDstTransitionDate = getNextTransition(tz, nowInstant);
        
        // Is this a DST-start or DST-end transition?
        long nextDstTransitionInstant = nextDstTransitionDate.toInstant().toEpochMilli();
        // getNextTransition hands back the input instant unchanged when the rules have no later
        // transition, so equality means nothing lies ahead.
        if (nowInstant == nextDstTransitionInstant)
        {
          // No further transition - thus no DST beginning or end.
          setObservesDst(false);
          // Returning here keeps the standard offset already set and leaves every DST field at its
          // default.
          return;
        }
        
        ZonedDateTime nextDstEndDate;
        ZonedDateTime nextDstStartDate;
        if (tz.getRules().getStandardOffset(nextDstTransitionDate.toInstant()) == tz.getRules().getOffset(nextDstTransitionDate.toInstant()))
        {
          // The offset is back to standard - DST ends then.
          nextDstEndDate = nextDstTransitionDate;
          nextDstStartDate = getNextTransition(tz, nextDstEndDate);
        }
        else
        {
          // The offset differs from standard - DST starts then.
          nextDstStartDate = nextDstTransitionDate;
          nextDstEndDate = getNextTransition(tz, nextDstStartDate);
        }

        // Calculate DST start day info
        int dstOffsetSeconds = tz.getRules().getOffset(nextDstStartDate.toLocalDateTime()).getTotalSeconds();
        setDstGmtOffsetMinutes((int) TimeUnit.SECONDS.toMinutes(dstOffsetSeconds));
        
        // ZonedDateTime months run 1 to 12, so one is subtracted to get a zero-based ordinal.
        DateTimeUtils.Month dstStartMonth = DateTimeUtils.Month.fromOrdinal(nextDstStartDate.getMonthValue() - 1);
        setDstStartMonth(dstStartMonth);
        
        final int daysInWeek = 7;
        // Week number is derived from the day of month, so day 8 of a month gives week 2 and day
        // 14 gives week 2. Days 29 to 31 give week 5, which is still within the setter's range of
        // 0 to 5.
        int dstStartWeek = ((nextDstStartDate.getDayOfMonth() - 1) / daysInWeek) + 1;
        // Set after the month and while the day of month is still 0, so neither setter's
        // cross-check can fail here; this path always produces the week-based form.
        setDstStartWeek(dstStartWeek);
      
        // java.time numbers Monday as 1 and Sunday as 7, so the ordinal passed on runs 0 for
        // Monday to 6 for Sunday.
        int dstStartDayOfWeek = nextDstStartDate.getDayOfWeek().getValue();
        setDstStartDay(DateTimeUtils.DayOfWeek.fromOrdinal(dstStartDayOfWeek - 1));
        
        // The transition instant is shown in the new offset, so getWallTime moves it back by the
        // savings to the clock reading just before the change.
        setDstStartTime(getWallTime(nextDstStartDate));
        
        // Calculate DST end day info
        DateTimeUtils.Month dstEndMonth = DateTimeUtils.Month.fromOrdinal(nextDstEndDate.getMonthValue() - 1);
        setDstEndMonth(dstEndMonth);
        
        int dstEndWeek = ((nextDstEndDate.getDayOfMonth() - 1) / daysInWeek) + 1;
        setDstEndWeek(dstEndWeek);
      
        int dstEndDayOfWeek = nextDstEndDate.getDayOfWeek().getValue();
        setDstEndDay(DateTimeUtils.DayOfWeek.fromOrdinal(dstEndDayOfWeek - 1));
        
        // As for the start, the stored end time is the clock reading before the change; a one-hour
        // fall-back at 02:00 daylight time shows as 01:00 and is moved back to 02:00.
        setDstEndTime(getWallTime(nextDstEndDate));
      }
    }
  }
  
  /**
   * Creates a new instance from another instance.
   * 
   * @param tz a time zone
   */
  public ScheduleTimeZoneImpl(ScheduleTimeZone tz)
  {
    if (tz != null)
    {
      setStandardGmtOffsetMinutes(tz.getStandardGmtOffsetMinutes());
      setObservesDst(tz.isObservesDst());
      // Reads the field just set; when the source does not observe DST the DST fields keep their
      // defaults, which equals and hashCode ignore.
      if (observesDst)
      {
        // Order matters: weekday and week are copied before day of month, and day of month before
        // month, so each cross-check sees only values already copied and the month setter finally
        // validates the copied day of month. A DST-observing source must supply non-null months
        // and times, since those setters reject null.
        setDstEndDay(tz.getDstEndDay());
        setDstEndWeek(tz.getDstEndWeek());
        setDstEndDayOfMonth(tz.getDstEndDayOfMonth());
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

  /**
   * {@inheritDoc}
   */
  @Override
  public void setStandardGmtOffsetMinutes(int offset)
  {
    DateTimeUtils.validateUtcOffsetMinutes(offset, false);
    stdOffsetMins = offset;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getStandardGmtOffsetMinutes()
  {
    return stdOffsetMins;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void setObservesDst(boolean observesDst)
  {
    this.observesDst = observesDst;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isObservesDst()
  {
    return observesDst;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDstGmtOffsetMinutes(int offset)
  {
    DateTimeUtils.validateUtcOffsetMinutes(offset, true);
    dstOffsetMins = offset;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getDstGmtOffsetMinutes()
  {
    return dstOffsetMins;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void setDstStartMonth(DateTimeUtils.Month month)
  {
    Validate.notNull(month, "Daylight saving time start month is null.");
    
    // A day of month already set must fit the new month, so day 31 with a 30-day month is
    // rejected, while 0 (unused) always passes.
    if (getDstStartDayOfMonth() > month.getDays())
    {
      throw new IllegalArgumentException("DST start day of month " + getDstStartDayOfMonth() + " is not valid for "
                                         + month);
    }
    
    dstStartMonth = month;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DateTimeUtils.Month getDstStartMonth()
  {
    return dstStartMonth;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDstStartWeek(int startWeek)
  {
    final int maxWeeks = 5;
    
    // Week 0 is allowed and means no week-based rule.
    if (startWeek < 0 || startWeek > maxWeeks)
    {
      throw new IllegalArgumentException("DST start week " + startWeek + " is not in range 0 - " + maxWeeks + ".");
    }
    
    // Even week 0 is refused while a day of month is set, so clear the day of month first when
    // switching forms.
    if (getDstStartDayOfMonth() > 0)
    {
      throw new IllegalStateException("Cannot set DST start week value " + startWeek
                                      + " with DST start day of month value " + getDstStartDayOfMonth());
    }
    
    dstStartWeek = (byte) startWeek;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int getDstStartWeek()
  {
    return dstStartWeek;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void setDstStartDay(DateTimeUtils.DayOfWeek day)
  {
    // Null is always accepted, which lets the weekday be cleared before a day of month is set.
    if (day != null && getDstStartDayOfMonth() > 0)
    {
      throw new IllegalStateException("Cannot set DST start day value " + day
                                      + " with DST start day of month value " + getDstStartDayOfMonth());
    }
    
    dstStartDay = day;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DateTimeUtils.DayOfWeek getDstStartDay()
  {
    return dstStartDay;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void setDstStartDayOfMonth(int dayOfMonth)
  {
    // Zero or less skips all checks, which is how the day-of-month form is cleared; the value is
    // kept as a byte.
    if (dayOfMonth > 0)
    {
      DateTimeUtils.Month currentMonth = getDstStartMonth();
      // With no month set yet the range check is left to the month setter.
      if (currentMonth != null && currentMonth.getDays() < dayOfMonth)
      {
        throw new IllegalArgumentException("DST start day of month value " + dayOfMonth + " is not valid for "
                                           + currentMonth);
      }
      
      if (getDstStartWeek() > 0 || getDstStartDay() != null)
      {
        throw new IllegalStateException("Cannot set DST start day of month value " + dayOfMonth
                                        + " with DST start week/day values " + getDstStartWeek() + "/"
                                        + getDstStartDay());
      }
    }
    
    dstStartDayOfMonth = (byte) dayOfMonth;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getDstStartDayOfMonth()
  {
    return dstStartDayOfMonth;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDstStartTime(LocalTime time)
  {
    Validate.notNull(time, "Daylight saving time start time is null.");
    dstStartTime = time;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public LocalTime getDstStartTime()
  {
    return dstStartTime;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void setDstEndMonth(DateTimeUtils.Month month)
  {
    Validate.notNull(month, "Daylight saving time end month is null.");
    
    if (getDstEndDayOfMonth() > month.getDays())
    {
      throw new IllegalArgumentException("DST end day of month " + getDstEndDayOfMonth() + " is not valid for " + month);
    }
    
    dstEndMonth = month;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DateTimeUtils.Month getDstEndMonth()
  {
    return dstEndMonth;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDstEndWeek(int endWeek)
  {
    final int maxWeeks = 5;
    
    if (endWeek < 0 || endWeek > maxWeeks)
    {
      throw new IllegalArgumentException("DST end week " + endWeek + " is not in range 0 - " + maxWeeks + ".");
    }
    
    if (getDstEndDayOfMonth() > 0)
    {
      throw new IllegalStateException("Cannot set DST end week value " + endWeek
                                      + " with DST end day of month value " + getDstEndDayOfMonth());
    }
    
    dstEndWeek = (byte) endWeek;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int getDstEndWeek()
  {
    return dstEndWeek;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void setDstEndDay(DateTimeUtils.DayOfWeek day)
  {
    if (day != null && getDstEndDayOfMonth() > 0)
    {
      throw new IllegalStateException("Cannot set DST end day value " + day + " with DST end day of month value "
                                      + getDstEndDayOfMonth());
    }
    
    dstEndDay = day;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public DateTimeUtils.DayOfWeek getDstEndDay()
  {
    return dstEndDay;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void setDstEndDayOfMonth(int dayOfMonth)
  {
    // Mirrors the start day-of-month setter for the end rule, with the same checks and the same
    // way of clearing with 0.
    if (dayOfMonth > 0)
    {
      DateTimeUtils.Month currentMonth = getDstEndMonth();
      if (currentMonth != null && currentMonth.getDays() < dayOfMonth)
      {
        throw new IllegalArgumentException("DST end day of month value " + dayOfMonth + " is not valid for "
                                           + currentMonth);
      }
      
      if (getDstEndWeek() > 0 || getDstEndDay() != null)
      {
        throw new IllegalStateException("Cannot set DST end day of month value " + dayOfMonth
                                        + " with DST end week/day values " + getDstEndWeek() + "/" + getDstEndDay());
      }
    }
    
    dstEndDayOfMonth = (byte) dayOfMonth;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getDstEndDayOfMonth()
  {
    return dstEndDayOfMonth;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDstEndTime(LocalTime time)
  {
    Validate.notNull(time, "Daylight saving time end time is null.");
    dstEndTime = time;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public LocalTime getDstEndTime()
  {
    return dstEndTime;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TimeZone toTimeZone()
  {
    // The id depends only on the standard offset, so zones with equal offsets but different DST
    // rules share one id.
    String id = toTimeZoneId();
    
    // SimpleTimeZone takes offsets in milliseconds; -300 minutes becomes -18,000,000.
    int rawOffset = (int) DateTimeUtils.TimeUnit.MINUTE.convert(getStandardGmtOffsetMinutes(),
                                                                DateTimeUtils.TimeUnit.MILLISECOND);
    
    TimeZone tz;
    
    if (isObservesDst())
    {
      int startMonth = getMonthInt(getDstStartMonth());
      int startWeek = getDstStartWeek();
      // A non-zero week selects SimpleTimeZone's on-or-after mode, where a positive day with a
      // negated weekday means the first such weekday on or after that day; week 2 with Sunday
      // means the first Sunday on or after day 8.
      boolean startDayOfWeekBased = startWeek != 0;
      int startDay;
      int startDayOfWeek;
      if (startDayOfWeekBased)
      {
        startDay = getOnOrAfterDayInt(startWeek);
        startDayOfWeek = -getDayOfWeekInt(getDstStartDay());
      }
      else
      {
        // Week 0 falls back to the exact-date mode, with weekday 0 and a day of month of at least
        // 1.
        startDay = getDayOfMonthInt(getDstStartDayOfMonth());
        startDayOfWeek = 0;
      }
      // A missing time defaults to 02:00, that is 7,200,000 ms after midnight, read as wall-clock
      // time by this SimpleTimeZone constructor.
      int startTime = getTimeInt(getDstStartTime());
      
      int endMonth = getMonthInt(getDstEndMonth());
      int endWeek = getDstEndWeek();
      boolean endDayOfWeekBased = endWeek != 0;
      int endDay;
      int endDayOfWeek;
      if (endDayOfWeekBased)
      {
        endDay = getOnOrAfterDayInt(endWeek);
        endDayOfWeek = -getDayOfWeekInt(getDstEndDay());
      }
      else
      {
        endDay = getDayOfMonthInt(getDstEndDayOfMonth());
        endDayOfWeek = 0;
      }
      int endTime = getTimeInt(getDstEndTime());
      
      int dstOffset = (int) DateTimeUtils.TimeUnit.MINUTE.convert(getDstGmtOffsetMinutes(),
                                                                  DateTimeUtils.TimeUnit.MILLISECOND);
      // Savings are the gap between the two offsets, so -300 and -240 minutes give 3,600,000 ms;
      // equal offsets fall back to one hour so SimpleTimeZone always gets a positive amount.
      int dstSavings = Math.abs(rawOffset - dstOffset);
      if (dstSavings == 0)
      {
        dstSavings = (int) DateTimeUtils.TimeUnit.HOUR.convert(1.0, DateTimeUtils.TimeUnit.MILLISECOND);
      }
      
      tz = new SimpleTimeZone(rawOffset, id, startMonth, startDay, startDayOfWeek, startTime, endMonth, endDay,
                              endDayOfWeek, endTime, dstSavings);
    }
    else
    {
      // Without DST only the raw offset and the id are kept.
      tz = new SimpleTimeZone(rawOffset, id);
    }
    return tz;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String toTimeZoneId()
  {
    // Builds "GMT", a sign, then the two-digit hour part and two-digit minute part of the absolute
    // offset, so -330 minutes gives "GMT-0530" and 0 gives "GMT+0000".
    StringBuilder sb = new StringBuilder("GMT");

    int offsetMins = getStandardGmtOffsetMinutes();
    String sign;
    if (offsetMins < 0)
    {
      sign = "-";
      // The sign is taken before splitting, so the hour and minute parts are never negative.
      offsetMins = -offsetMins;
    }
    else
    {
      sign = "+";
    }
    sb.append(sign);
    
    // Append hour part of the offset
    int hours = (int) DateTimeUtils.TimeUnit.MINUTE.getUnitPart(offsetMins, DateTimeUtils.TimeUnit.HOUR);
    String paddedHours = String.format("%02d", hours);
    sb.append(paddedHours);
    
    // Append minutes part of the offset
    int mins = (int) DateTimeUtils.TimeUnit.MINUTE.getUnitPart(offsetMins, DateTimeUtils.TimeUnit.MINUTE);
    String paddedMins = String.format("%02d", mins);
    sb.append(paddedMins);
    
    return sb.toString();
  }
  
  /**
   * {@inheritDoc}
   * 
   * @return true if another object is an equivalent time zone object, otherwise false
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    
    // instanceof lets subclasses compare equal, and the other side is read through its getters.
    if (!(o instanceof ScheduleTimeZoneImpl))
    {
      return false;
    }
    
    ScheduleTimeZoneImpl other = (ScheduleTimeZoneImpl) o;
    
    EqualsBuilder equalsBuilder = new EqualsBuilder()
      .append(stdOffsetMins, other.getStandardGmtOffsetMinutes())
      .append(observesDst, other.isObservesDst());
    // DST rule fields are compared only when both sides observe DST and the basic fields already
    // match, so two non-DST zones with leftover DST values still compare equal.
    if (observesDst && equalsBuilder.isEquals())
    {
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
  
  /**
   * {@inheritDoc}
   * 
   * @return a hash code for this time zone
   */
  @Override
  public int hashCode()
  {
    HashCodeBuilder hashCodeBuilder = new HashCodeBuilder()
      .append(stdOffsetMins)
      .append(observesDst);
    
    // Hashes the same fields under the same condition as equals, which keeps the two consistent.
    if (observesDst)
    {
      hashCodeBuilder
        .append(dstStartMonth)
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

  /**
   * {@inheritDoc}
   * 
   * @return a string representation of this time zone information
   */
  @Override
  public String toString()
  {
    ToStringBuilder toString = new ToStringBuilder(this);
    
    toString.append("offset", getStandardGmtOffsetMinutes());
    if (isObservesDst())
    {
      toString.append("DST offset", getDstGmtOffsetMinutes())
        .append("DST start month", getDstStartMonth());
      int dstStartDoM = getDstStartDayOfMonth();
      // Only the active form of each rule is printed: the day of month when positive, otherwise
      // the week and weekday.
      if (dstStartDoM > 0)
      {
        toString.append("DST start day of month", dstStartDoM);
      }
      else
      {
        toString.append("DST start week", getDstStartWeek())
          .append("DST start day of week", getDstStartDay());
      }
      toString.append("DST end month", getDstEndMonth());
      int dstEndDoM = getDstEndDayOfMonth();
      if (dstEndDoM > 0)
      {
        toString.append("DST end day of month", getDstEndDayOfMonth());
      }
      else
      {
        toString.append("DST end week", getDstEndWeek())
          .append("DST end day of week", getDstEndDay());
      }
    }
    return toString.toString();
  }
  
  private int getMonthInt(DateTimeUtils.Month month)
  {
    // A null month maps to 0.
    return month != null ? month.toCalendarConstant() : 0;
  }

  private int getOnOrAfterDayInt(int week)
  {
    final int daysInWeek = 7;
    // Week n maps to the first day of its seven-day block: week 1 gives day 1, week 2 day 8, week
    // 5 day 29.
    return (week - 1) * daysInWeek + 1;
  }
  
  private int getDayOfWeekInt(DateTimeUtils.DayOfWeek day)
  {
    // A null weekday defaults to 1.
    return day != null ? day.toCalendarConstant() : 1;
  }
  
  private int getDayOfMonthInt(int day)
  {
    // 0 means unset and is replaced by day 1.
    return day != 0 ? day : 1;
  }
  
  private int getTimeInt(LocalTime time)
  {
    LocalTime notNull = time != null ? time : LocalTime.of(2, 00);
    // Millisecond of the day; 02:30 gives 9,000,000.
    return (int) TimeUnit.NANOSECONDS.toMillis(notNull.toNanoOfDay());
  }

  private ZonedDateTime getNextTransition(ZoneId tz, long instant)
  {
    ZoneOffsetTransition nextTransitionInstant = tz.getRules().nextTransition(Instant.ofEpochMilli(instant));
    // With no later transition the input instant comes back, which the ZoneId constructor detects
    // by comparing instants.
    if (nextTransitionInstant == null)
    {
      return ZonedDateTime.ofInstant(Instant.ofEpochMilli(instant), tz);
    }
    
    return ZonedDateTime.ofInstant(nextTransitionInstant.getInstant(), tz);
  }

  private ZonedDateTime getNextTransition(ZoneId tz, ZonedDateTime date)
  {
    return getNextTransition(tz, date.toInstant().toEpochMilli());
  }

  private static LocalTime getWallTime(ZonedDateTime dateTime)
  {
    ZoneId tz = dateTime.getZone();
    ZoneRules zoneRules = tz.getRules();
    
    Instant dstInstant = dateTime.toInstant();
    
    // The legacy TimeZone for the same zone supplies the savings amount in milliseconds.
    long dstSavings = TimeZone.getTimeZone(tz).getDSTSavings();
    // At a DST-start instant the zone is already in daylight time, so the savings are subtracted;
    // at a DST-end instant they are added. For a one-hour change at 02:00, the spring instant
    // shows as 03:00 and becomes 02:00.
    long dstOffset = zoneRules.isDaylightSavings(dstInstant) ? -dstSavings : dstSavings; 
    
    return dateTime.toLocalTime().plusNanos(TimeUnit.MILLISECONDS.toNanos(dstOffset));
  }
}
