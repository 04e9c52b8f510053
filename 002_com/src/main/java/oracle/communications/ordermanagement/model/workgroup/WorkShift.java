package oracle.communications.ordermanagement.model.workgroup;

import java.time.LocalTime;

import oracle.communications.ordermanagement.util.date.DateTimeUtils;

/**
 * Schedule work shift.
 */
public interface WorkShift
{
  /**
   * Sets the shift day of week.
   * 
   * @param value day of week
   */
  public void setDay(DateTimeUtils.DayOfWeek value);
  
  /**
   * Gets the shift day of week.
   * 
   * @return Day of week
   */
  public DateTimeUtils.DayOfWeek getDay();

  /**
   * Sets the shift start time.
   * 
   * @param value Start time.
   */
  public void setStartTime(LocalTime value);

  /**
   * Gets the shift start time.
   * 
   * @return Start time
   */
  public LocalTime getStartTime();
   
  /**
   * Sets the shift end time.
   * 
   * @param value End time
   */
  public void setEndTime(LocalTime value);
  
  /**
   * Gets the shift end time.
   * 
   * @return End time
   */
  public LocalTime getEndTime();
 
  /**
   * Checks for overlap with another shift.
   * 
   * @param other Another shift 
   * @return <code>true</code> if this shift overlaps with the other shift, otherwise <code>false</code>
   */
  public boolean overlaps(WorkShift other);
}
