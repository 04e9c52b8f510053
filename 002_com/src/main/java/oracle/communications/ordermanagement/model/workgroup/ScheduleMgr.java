package oracle.communications.ordermanagement.model.workgroup;

import java.time.ZonedDateTime;
import java.util.Set;

import oracle.communications.ordermanagement.util.MultiException;
import oracle.communications.ordermanagement.workgroup.Workgroup;

/**
 * Reads and writes the regions, workweeks and schedules that the schedule model refers to by
 * mnemonic.
 */
public interface ScheduleMgr
{
  Set<Region> getRegions();
  Region getRegion(String mnemonic);
  
  Set<Workweek> getWorkweeks();
  Workweek getWorkweek(String mnemonic);

  /**
   * Returns the schedule of one workgroup.
   */
  Schedule getSchedule(Workgroup workgroup);

  /**
   * Creates a new region or updates an existing one with the same mnemonic.
   *
   * @param region The region to save. Null not allowed.
   */
  void save(Region region)
    throws Exception;

  /**
   * Deletes a region.
   *
   * @param region The region to delete. Null not allowed.
   */
  void delete(Region region)
    throws Exception;

  /**
   * Creates a new workweek or updates an existing one with the same mnemonic.
   *
   * @param workweek The workweek to save. Null not allowed.
   */
  void save(Workweek workweek)
    throws Exception;

  /**
   * Deletes a workweek.
   *
   * @param workweek The workweek to delete. Null not allowed.
   */
  void delete(Workweek workweek)
    throws Exception;

  /**
   * Regenerates the calendars of all workgroups for the specified time frame.
   */
  void updateCalendars(ZonedDateTime startDate, ZonedDateTime endDate)
    throws MultiException;
}
