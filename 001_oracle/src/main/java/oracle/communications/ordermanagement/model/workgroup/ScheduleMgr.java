package oracle.communications.ordermanagement.model.workgroup;

import com.brivanex.oms.model.workgroup.Workgroup;

import java.util.Set;

import oracle.communications.ordermanagement.util.MultiException;

import org.joda.time.DateTime;

/**
 * Looks up and maintains regions, workweeks and work group schedules.
 */
public interface ScheduleMgr
{

    //--- Access Methods ----------------------------------------------------------------------------------------

    /**
     * Retrieve a description of each holiday calendar region that has been defined.
     *
     * @return the set if region descriptions; can be empty, but not null.
     */
    Set<Region> getRegions();

    /**
     * Retrieve the description of an holiday calendar region.
     *
     * @param mnemonic the region Mnemonic.
     *
     * @return the region, if found; or null if not.
     */
    Region getRegion(String mnemonic);


    /**
     * Retrieve existing workweek definitions.
     *
     * @return the set if workweek definitions; can be empty, but not null.
     */
    Set<Workweek> getWorkweeks();

    /**
     * Retrieve an existing workweek definition by its mnemonic name.
     *
     * @param mnemonic the workweek mnemonic name.
     *
     * @return the workweek, or {@code null} if none defined with the given mnemonic name.
     */
    Workweek getWorkweek(String mnemonic);


    /**
     * Retrieve the work schedule for the given work group based on its default schedule attributes.
     *
     * @param group the work group.
     *
     * @return the work schedule, or {@code null} if none is available for the given work group.
     *
     * @see #getWorkweek(String)
     */
    Schedule getSchedule(Workgroup group);


    //--- Manipulation Methods ----------------------------------------------------------------------------------

    /**
     * Create or update a regional holiday calendar description.
     *
     * @param region the region.
     *
     * @throws Exception if this operation fails.
     */
    void save(Region region) throws Exception;

    /**
     * Disassociate a region description from any work groups and regional holidays, then delete it.
     *
     * @param region the region to delete.
     *
     * @throws Exception if this operation fails.
     */
    void delete(Region region) throws Exception;


    /**
     * Create or update a workweek definition.
     *
     * @param workweek the workweek.
     *
     * @throws Exception if this operation fails.
     */
    void save(Workweek workweek) throws Exception;

    /**
     * Delete a workweek definition.
     *
     * @param workweek the workweek to delete.
     *
     * @throws Exception if this operation fails.
     */
    void delete(Workweek workweek) throws Exception;


    /**
     * Update all region calendars for the given time range.
     *
     * @param startDate the range start date and time.
     * @param endDate   the range end date and time.
     *
     * @throws MultiException if any errors occur during the update process.
     */
    void updateCalendars(DateTime startDate, DateTime endDate)
        throws MultiException;
}
