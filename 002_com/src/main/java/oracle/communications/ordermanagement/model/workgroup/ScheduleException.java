package oracle.communications.ordermanagement.model.workgroup;

import java.time.LocalDate;
import java.time.LocalTime;

/**
 * An exception covers a time window on a single date, and its start time must come strictly before
 * its end time.
 */
public interface ScheduleException {

  /**
   * Set the exception date.
   * 
   * @param date The exception date.
   */
  void setDate(LocalDate date);

  /**
   * Get the exception date.
   * 
   * @return The exception date.
   */
  LocalDate getDate();

  /**
   * Set the exception start time.
   * 
   * @param time The exception start time.
   */
  void setStartTime(LocalTime time);

  /**
   * Get start time.
   * 
   * @return The exception start time.
   */
  LocalTime getStartTime();

  /**
   * Set the exception end time.
   * 
   * @param time The end time.
   */
  void setEndTime(LocalTime time);

  /**
   * Get end time.
   * 
   * @return The exception end time.
   */
  LocalTime getEndTime();

  /**
   * Determine if this exception overlaps with a supplied exception.
   * 
   * @param exception The schedule exception to include in the check.
   * @return True if they overlap, otherwise false.
   */
  boolean overlaps(ScheduleException exception);

}
