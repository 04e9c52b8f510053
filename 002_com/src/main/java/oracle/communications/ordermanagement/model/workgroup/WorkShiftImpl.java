/*
 * Models a shift on one weekday between two local times, with the start strictly before the end.
 * Each time setter checks itself against the other bound only once that bound is set, so callers
 * moving a shift must order their calls: changing 09:00–12:00 to 13:00–15:00 needs the end set
 * first, or setting the start to 13:00 is refused. overlaps places both shifts on today's date and
 * tests open intervals, so shifts that only touch do not overlap. equals and hashCode use the same
 * three fields.
 */
package oracle.communications.ordermanagement.model.workgroup;

import com.google.common.collect.Range;

import java.io.Serializable;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import oracle.communications.ordermanagement.util.date.DateTimeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Implementation of a schedule work shift. Shift start time must be before the end time.
 */
public class WorkShiftImpl implements WorkShift, Serializable
{
  private static final long serialVersionUID = 3961988199972871536L;

  private DateTimeUtils.DayOfWeek day;
  private LocalTime startTime;
  private LocalTime endTime;

  /**
   * Creates a default  <code>WorkShiftImpl</code> instance.
   */
  public WorkShiftImpl()
  {
  }
  
  /**
   * Creates a <code>WorkShiftImpl</code> instance.
   * 
   * @param day Shift day of week
   * @param startTime Shift start time
   * @param endTime Shift end time
   */
  public WorkShiftImpl(DateTimeUtils.DayOfWeek day, LocalTime startTime, LocalTime endTime)
  {
    // Start goes in before end, so the start check is skipped and the end check enforces the
    // order.
    setDay(day);
    setStartTime(startTime);
    setEndTime(endTime);
  }
  
  /**
   * {@inheritDoc}
   */    
  @Override
  public void setDay(DateTimeUtils.DayOfWeek value)
  {
    Validate.notNull(value, "Shift day of week is null.");
    day = value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DateTimeUtils.DayOfWeek getDay()
  {
    return day;
  }
 
  /**
   * {@inheritDoc}
   */
  @Override
  public void setStartTime(LocalTime value)
  {
    Validate.notNull(value, "Shift start time is null.");
    // Equal times are refused as well, so a shift always has a positive length.
    if (endTime != null && !value.isBefore(endTime))
    {
      throw new IllegalArgumentException("Shift start time " + value.format(DateTimeFormatter.ISO_LOCAL_TIME)
                                         + " is after end time " + endTime.format(DateTimeFormatter.ISO_LOCAL_TIME));
    }
    startTime = value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public LocalTime getStartTime()
  {
    return startTime;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setEndTime(LocalTime value)
  {
    Validate.notNull(value, "Shift end time is null.");
    if (startTime != null && !value.isAfter(startTime))
    {
      throw new IllegalArgumentException("Shift end time " + value.format(DateTimeFormatter.ISO_LOCAL_TIME)
                                         + " is before start time " + startTime.format(DateTimeFormatter.ISO_LOCAL_TIME));
    }
    endTime = value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public LocalTime getEndTime()
  {
    return endTime;
  }

  /**
   * {@inheritDoc}
   */  
  @Override
  public boolean overlaps(WorkShift other)
  {
    // Shifts on different days, or any shift missing its day or a time, never overlap; the enum
    // days are compared by identity.
    if (other == null
        || day == null || day != other.getDay()
        || startTime == null || endTime == null
        || other.getStartTime() == null || other.getEndTime() == null)    
    {
      return false;
    }
    
    // Only the time of day matters; today's date in the default zone just anchors both shifts on
    // the same day.
    ZonedDateTime today = ZonedDateTime.now();

    ZonedDateTime thisStartDateTime = toDateTime(today, startTime);
    ZonedDateTime thisEndDateTime = toDateTime(today, endTime);
    ZonedDateTime otherStartTime = toDateTime(today, other.getStartTime());
    ZonedDateTime otherEndTime = toDateTime(today, other.getEndTime());    
    
    // Open ranges make touching shifts such as 09:00–12:00 and 12:00–15:00 not connected, while
    // 09:00–12:00 and 11:00–13:00 are; Range.open needs a start below the end, which the setters
    // guarantee for this shift.
    Range<ZonedDateTime> thisInterval = Range.open(thisStartDateTime, thisEndDateTime);
    Range<ZonedDateTime> otherInterval = Range.open(otherStartTime, otherEndTime);
    
    return thisInterval.isConnected(otherInterval);
  }
  
  /**
   * Returns a string representation of this work shift.
   * 
   * @return A string representation of this work shift.
   */
  @Override
  public String toString()
  {
    // The day name is lowercased and then given a capital first letter; unset fields print as
    // null.
    String day = this.day != null ? StringUtils.capitalize(this.day.toString().toLowerCase()) : null; 
    String startTime = this.startTime != null ? this.startTime.format(DateTimeFormatter.ISO_LOCAL_TIME) : null; 
    String endTime = this.endTime != null ? this.endTime.format(DateTimeFormatter.ISO_LOCAL_TIME) : null; 
    
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
      .append("day", day)
      .append("start time", startTime)
      .append("end time", endTime)
      .toString();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    
    if (!(o instanceof WorkShiftImpl))
    {
      return false;
    }
        
    WorkShiftImpl other = (WorkShiftImpl) o;
    
    return Objects.equals(day, other.getDay()) &&
      Objects.equals(startTime, other.getStartTime()) &&
      Objects.equals(endTime, other.getEndTime());
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    return new HashCodeBuilder()
      .append(day)
      .append(startTime)
      .append(endTime)
      .toHashCode();
  }
  
  private static ZonedDateTime toDateTime(ZonedDateTime datePortion, LocalTime timePortion)
  {
    // Keeps the zone of the date, so all four anchored times share one set of offset rules.
    return ZonedDateTime.of(datePortion.toLocalDate(), timePortion, datePortion.getZone());
  }
}
