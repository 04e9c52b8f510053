package oracle.communications.ordermanagement.model.workgroup;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Set;

/**
 * A schedule combines a work week, a region, dated exceptions, a time zone and an optional date
 * range.
 */
public interface Schedule {

  /**
   * Set the work week schedule.
   * 
   * @param workweek The work week schedule.
   */
  void setWorkweek(Workweek workweek);

  /**
   * Get the work week schedule.
   * 
   * @return The work week schedule.
   */
  Workweek getWorkweek();

  /**
   * Set the schedule region.
   * 
   * @param region The schedule region.
   */
  void setRegion(Region region);

  /**
   * Get the schedule region.
   * 
   * @return The schedule region.
   */
  Region getRegion();

  /**
   * Add a schedule exception.
   * 
   * @param exception The schedule exception.
   * @return True if the exception has been added, otherwise false.
   */
  boolean addException(ScheduleException exception);

  /**
   * Remove a schedule exception.
   * 
   * @param exception The schedule exception.
   * @return True if the exception has been removed, otherwise false.
   */
  boolean removeException(ScheduleException exception);

  /**
   * Get the schedule exceptions.
   * 
   * @return The schedule exceptions.
   */
  Set<ScheduleException> getExceptions();

  /**
   * Set the scheduler's time zone.
   * 
   * @param timeZone The time zone.
   * @throws NullPointerException If the time zone is null.
   */
  void setTimeZone(ScheduleTimeZone timeZone);

  /**
   * Get the schedule time zone.
   * 
   * @return The schedule time zone.
   */
  ScheduleTimeZone getTimeZone();

  /**
   * Set the schedule start and end date.
   * 
   * @param startDate The schedule start date.
   * @throws NullPointerException If the start date is null.
   * @param endDate The schedule end date.
   * @throws IllegalArgumentException If the end date is before the start date.
   */
  void setDateRange(ZonedDateTime startDate, ZonedDateTime endDate);

  /**
   * Set the schedule start date at midnight.
   * 
   * @param date The schedule start date, which should not be after the end date.
   * @throws NullPointerException If the date is null.
   */
  void setStartDate(ZonedDateTime date);

  /**
   * Get the schedule start date based on the time zone. Note that the time zone maybe changed by a user at any time and
   * not just by application code. Therefore it is suggested to only use the start date based on the time zone casted
   * from UTC time.
   * 
   * @return The schedule start date with a time component of midnight (morning or evening), or null meaning that there
   *         is no start date in which case all scheduling thereafter is treated as starting from the creation date. If
   *         the date is set, then it cannot be changed as it is essentially locked when actual scheduling starts from
   *         that date.
   */
  LocalDateTime getStartDate();

  /**
   * Set the schedule end date at midnight.
   * 
   * @param date The schedule end date, which should not be before the start date.
   * @throws NullPointerException If the date is null.
   */
  void setEndDate(ZonedDateTime date);

  /**
   * Get the schedule end date based on the time zone. Note that the time zone maybe changed by a user at any time and
   * not just by application code. Therefore it is suggested to only use the start date based on the time zone casted
   * from UTC time.
   * 
   * @return The schedule end date with a time component of midnight (morning or evening), or null meaning that there is
   *         no end date in which case all scheduling will continue indefinitely. If the date is set, then it can be
   *         updated at any time.
   */
  LocalDateTime getEndDate();

  /**
   * Get the last date that any schedule items had been generated for.
   * 
   * @return UTC date for the last generated date in the schedule time zone, or null if no schedules have been
   *         previously generated. The date will be set to 00:00:00 time of the day.
   */
  ZonedDateTime getLastGeneratedDate();

  /**
   * Get the expiry date for a schedule, which should be the same as the start date as this defines for how long the
   * schedule has been valid for. A null indicates as long as required.
   * 
   * @return The UTC expiry date for the time zone, or null if as long as required.
   */
  ZonedDateTime getExpiryDate();

}
