package oracle.communications.ordermanagement.model.workgroup;

import java.time.LocalTime;
import java.util.TimeZone;

import oracle.communications.ordermanagement.util.date.DateTimeUtils;

/**
 * Encapsulates UTC offset and DST information.  Standard time (STD) rules are controlled by the
 * {@link #getStandardGmtOffsetMinutes() UTC offset}.  DST rules are controlled by the
 * {@link #setObservesDst(boolean) observance flag}, the {@link #setDstGmtOffsetMinutes(int) DST UTC offset}, and the
 * start/end transition rules.
 */
public interface ScheduleTimeZone
{
  /**
   * Establishes the out-of-DST UTC offset by which local (wall clock) time differs from UTC.  This represents the
   * standard case.  A separate, optional UTC offset may also be provided for DST.
   *
   * @param gmtOffsetMinutes Offset in minutes.
   *
   * @see #getDstGmtOffsetMinutes()
   */
  void setStandardGmtOffsetMinutes(int gmtOffsetMinutes);

  /**
   * Returns the offset in minutes used outside DST.
   */
  int getStandardGmtOffsetMinutes();

  /**
   * Establishes whether the time zone observes daylight-saving time.
   *
   * @see #getDstGmtOffsetMinutes()
   * @see #setDstStartMonth(DateTimeUtils.Month)
   * @see #setDstStartWeek(int)
   * @see #setDstStartDay(DateTimeUtils.DayOfWeek)
   * @see #setDstStartDayOfMonth(int)
   * @see #setDstStartTime(LocalTime)
   * @see #setDstEndMonth(DateTimeUtils.Month)
   * @see #setDstEndWeek(int)
   * @see #setDstEndDay(DateTimeUtils.DayOfWeek)
   * @see #setDstEndDayOfMonth(int)
   * @see #setDstEndTime(LocalTime)
   */
  void setObservesDst(boolean observesDst);

  /**
   * When false, the DST offset and transition fields are not meant to be required.
   */
  boolean isObservesDst();

  /**
   * Defines the DST UTC offset by which local (wall clock) time differs from UTC.
   *
   * @param gmtOffsetMinutes Offset in minutes.
   */
  void setDstGmtOffsetMinutes(int gmtOffsetMinutes);
  int getDstGmtOffsetMinutes();

  /**
   * Sets the DST start month.
   *
   * @param dstStartMonth Null not allowed when {@link #setObservesDst(boolean) DST observance} is TRUE.
   */
  void setDstStartMonth(DateTimeUtils.Month dstStartMonth);
  DateTimeUtils.Month getDstStartMonth();

  /**
   * Sets the DST start week.
   *
   * @param dstStartWeek Week of the month.
   */
  void setDstStartWeek(int dstStartWeek);
  int getDstStartWeek();

  /**
   * Sets the DST start day relative to the {@link #setDstStartWeek(int) week} in the
   * {@link #setDstStartMonth(DateTimeUtils.Month) DST start month}.
   *
   * @param dstStartDay Null if DST start is relative to a specific day of the month.
   */
  void setDstStartDay(DateTimeUtils.DayOfWeek dstStartDay);
  DateTimeUtils.DayOfWeek getDstStartDay();

  /**
   * Sets the day of month relative to the {@link #setDstStartMonth(DateTimeUtils.Month) DST start month}.
   *
   * @param dstStartDayOfMonth Day of the month.
   */
  void setDstStartDayOfMonth(int dstStartDayOfMonth);
  /**
   * Used when the start day of week is null, giving a fixed date in the start month.
   */
  int getDstStartDayOfMonth();

  /**
   * Sets DST start time of day.
   *
   * @param dstStartTime Null not allowed when {@link #setObservesDst(boolean) DST observance} is TRUE.
   */
  void setDstStartTime(LocalTime dstStartTime);
  LocalTime getDstStartTime();

  /**
   * Sets the DST end month.
   *
   * @param dstEndMonth Null not allowed when {@link #setObservesDst(boolean) DST observance} is TRUE.
   */
  void setDstEndMonth(DateTimeUtils.Month dstEndMonth);
  DateTimeUtils.Month getDstEndMonth();

  /**
   * Sets the DST end week.
   *
   * @param dstEndWeek Week of the month.
   */
  void setDstEndWeek(int dstEndWeek);
  int getDstEndWeek();

  /**
   * Sets the DST end day relative to the {@link #setDstEndWeek(int) week} in the
   * {@link #setDstEndMonth(DateTimeUtils.Month) DST end month}.
   *
   * @param dstEndDay Null if DST end is relative to a specific day of the month.
   */
  void setDstEndDay(DateTimeUtils.DayOfWeek dstEndDay);
  DateTimeUtils.DayOfWeek getDstEndDay();

  /**
   * Sets the day of month relative to the {@link #setDstEndMonth(DateTimeUtils.Month) DST end month}.
   *
   * @param dstEndDayOfMonth Day of the month.
   */
  void setDstEndDayOfMonth(int dstEndDayOfMonth);
  /**
   * Used when the end day of week is null, giving a fixed date in the end month.
   */
  int getDstEndDayOfMonth();

  /**
   * Sets DST end time of day.
   *
   * @param dstEndTime Null not allowed when {@link #setObservesDst(boolean) DST observance} is TRUE.
   */
  void setDstEndTime(LocalTime dstEndTime);
  LocalTime getDstEndTime();

  /**
   * Converts these rules to a Java {@link TimeZone}.
   */
  TimeZone toTimeZone();

  /**
   * Converts these rules to a time zone ID.
   */
  String toTimeZoneId();
}
