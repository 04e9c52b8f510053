package oracle.communications.ordermanagement.model.workgroup;

import oracle.communications.ordermanagement.util.date.DateTimeUtils.DayOfWeek;

import org.joda.time.LocalTime;

/**
 * An interface for workgroup work shifts.
 * <p>
 * Implementations must provide getters and setters that:
 * <ul>
 * <li>throw {@code IllegalArgumentException} if the property contains an illegal value.
 * </ul>    
 */
public interface WorkShift {
    
    /**
     * Determine whether this shift overlaps with another on the same day.
     * @param shift the other shift
     * @return true if this shift overlaps with the shift, false otherwise
     */
    public boolean overlaps(WorkShift shift);
    
    /*
     * Setters and getters.
     */
    
    /**
     * Set the day of week for this work shift
     * @param day
     */
    public void setDay(DayOfWeek day);
    
    public DayOfWeek getDay();
    
    
    /**
     * Implementations require a non-null start time.
     */
    public void setStartTime(LocalTime startTime);

    public LocalTime getStartTime();
    
    
    /**
     * Implementations require a non-null end time.
     */
    public void setEndTime(LocalTime endTime);

    public LocalTime getEndTime();
    
}
