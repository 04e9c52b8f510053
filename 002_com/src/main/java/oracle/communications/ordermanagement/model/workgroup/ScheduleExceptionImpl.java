package oracle.communications.ordermanagement.model.workgroup;

import com.google.common.collect.Range;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Schedule exception implementation.
 *
 */
public class ScheduleExceptionImpl implements ScheduleException, Serializable {

  /**
   * Class serial UUID.
   */
  private static final long serialVersionUID = -1686587061228329698L;

  /**
   * The exception date.
   */
  private LocalDate date;

  /**
   * The exception start time.
   */
  private LocalTime startTime;

  /**
   * The exception end time.
   */
  private LocalTime endTime;

  /**
   * Instantiate a new schedule exception.
   */
  public ScheduleExceptionImpl() {
    // Do nothing.
  }

  /**
   * Instantiate a new schedule exception.
   *
   * @param date A non-null date.
   * @param startTime A non-null start time.
   * @param endTime A non-null end time.
   */
  public ScheduleExceptionImpl(final LocalDate date, final LocalTime startTime, final LocalTime endTime) {
    // The start time is set before the end time, so the ordering check runs in setEndTime, where
    // equal or reversed times throw.
    setDate(date);
    setStartTime(startTime);
    setEndTime(endTime);
  }

  /**
   * Clone a schedule exception.
   *
   * @param exception The schedule exception to clone.
   */
  public ScheduleExceptionImpl(final ScheduleException exception) {
    // A null source gives an exception with all fields null, and the copy runs no validation.
    if (exception != null) {
      this.date = exception.getDate();
      this.startTime = exception.getStartTime();
      this.endTime = exception.getEndTime();
    }
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.ScheduleException#setDate(java.time.LocalDate)
   */
  @Override
  public void setDate(final LocalDate date) {
    Validate.notNull(date, "Schedule exception date is null.");
    this.date = date;
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.ScheduleException#getDate()
   */
  @Override
  public LocalDate getDate() {
    return date;
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.ScheduleException#setStartTime(java.time.LocalTime)
   */
  @Override
  public void setStartTime(final LocalTime startTime) {
    Validate.notNull(startTime, "Schedule exception start time is null.");
    // Equal start and end times are rejected, so every window has a length greater than zero.
    if ((endTime != null) && (startTime.compareTo(endTime) >= 0)) {
      throw new IllegalArgumentException("Schedule exception start time "
          + startTime.format(DateTimeFormatter.ISO_LOCAL_TIME) + " is after end time "
          + endTime.format(DateTimeFormatter.ISO_LOCAL_TIME));
    }
    this.startTime = startTime;
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.ScheduleException#getStartTime()
   */
  @Override
  public LocalTime getStartTime() {
    return startTime;
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.ScheduleException#setEndTime(java.time.LocalTime)
   */
  @Override
  public void setEndTime(final LocalTime endTime) {
    Validate.notNull(endTime, "Schedule exception end time is null.");
    if ((startTime != null) && (endTime.compareTo(startTime) <= 0)) {
      throw new IllegalArgumentException("Schedule exception end time "
          + endTime.format(DateTimeFormatter.ISO_LOCAL_TIME) + " is before start time "
          + startTime.format(DateTimeFormatter.ISO_LOCAL_TIME));
    }
    this.endTime = endTime;
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.ScheduleException#getEndTime()
   */
  @Override
  public LocalTime getEndTime() {
    return endTime;
  }

  /**
   * @see oracle.communications.ordermanagement.model.workgroup.ScheduleException#overlaps(oracle.communications.ordermanagement.model.workgroup.ScheduleException)
   */
  @Override
  public boolean overlaps(ScheduleException scheduleException) {
    if (scheduleException != null) {
      // Exceptions overlap only when their dates are equal, and an exception with any missing
      // field never overlaps.
      if (date != null && date.equals(scheduleException.getDate())) {
        if (startTime != null && endTime != null && scheduleException.getStartTime() != null
            && scheduleException.getEndTime() != null) {
          ZonedDateTime thisStartDateTime = toDateTime(date, startTime);
          ZonedDateTime thisEndDateTime = toDateTime(date, endTime);
          ZonedDateTime otherStartTime = toDateTime(date, scheduleException.getStartTime());
          ZonedDateTime otherEndTime = toDateTime(date, scheduleException.getEndTime());
          // The ranges are open intervals, yet isConnected also returns true for ranges that
          // merely touch, so 09:00-10:00 and 10:00-11:00 count as overlapping.
          Range<ZonedDateTime> thisRange = Range.open(thisStartDateTime, thisEndDateTime);
          Range<ZonedDateTime> otherRange = Range.open(otherStartTime, otherEndTime);
          return thisRange.isConnected(otherRange);
        }
      }

    }
    return false;
  }

  /**
   * Only compare the date, start time and end time.
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ScheduleExceptionImpl)) {
      return false;
    }
    ScheduleExceptionImpl other = (ScheduleExceptionImpl) o;
    return (Objects.equals(date, other.getDate()) && Objects.equals(startTime, other.getStartTime()) && Objects.equals(
        endTime, other.getEndTime()));
  }

  /** 
   * Only uses the date, start time and end time in the hash code calculation.
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    return new HashCodeBuilder().append(date).append(startTime).append(endTime).toHashCode();
  }

  /**
   * Return the string representation of a schedule exception.
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    String date = this.date != null ? this.date.toString() : null;
    String startTime = this.startTime != null ? this.startTime.format(DateTimeFormatter.ISO_LOCAL_TIME) : null;
    String endTime = this.endTime != null ? this.endTime.format(DateTimeFormatter.ISO_LOCAL_TIME) : null;
    
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("date", date)
        .append("start time", startTime).append("end time", endTime).toString();
  }

  /**
   * Convert the date and time into a date time.
   * 
   * @param date The date.
   * @param time The time.
   * @return The date time.
   */
  private static ZonedDateTime toDateTime(final LocalDate date, final LocalTime time) {
    // The system default zone is applied to both windows on the same date, so they are compared in
    // a single zone.
    return ZonedDateTime.of(date.getYear(), date.getMonthValue(), date.getDayOfMonth(), time.getHour(),
        time.getMinute(),
        time.getSecond(), time.getNano(), ZoneId.systemDefault());
  }

}
