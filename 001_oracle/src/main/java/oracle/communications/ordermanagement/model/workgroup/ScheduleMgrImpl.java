/*
 * Keeps in-memory caches of regions, workweeks and per-workgroup schedules, which are filled from
 * the database when the manager is built and updated as callers save or delete regions and
 * workweeks. Loading runs regions, then workweeks, then schedules over one shared data proxy,
 * because each schedule looks up its workweek and region in the two caches filled before it. Each
 * save or delete runs a dedicated create, update or delete proxy and closes it, and it touches the
 * cache only after the database call returns. Calendar regeneration runs a proxy for every
 * workgroup the workgroup manager knows and collects the failures instead of stopping at the first
 * one.
 */
package oracle.communications.ordermanagement.model.workgroup;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.workgroup.Workgroup;
import com.brivanex.oms.model.workgroup.WorkgroupMgr;

import java.io.Serializable;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.communications.ordermanagement.dataaccesslayer.DataProxy;
import oracle.communications.ordermanagement.handler.workgroup.CreateCalendarProxy;
import oracle.communications.ordermanagement.handler.workgroup.CreateRegionProxy;
import oracle.communications.ordermanagement.handler.workgroup.CreateWorkweekProxy;
import oracle.communications.ordermanagement.handler.workgroup.DeleteRegionProxy;
import oracle.communications.ordermanagement.handler.workgroup.DeleteWorkweekProxy;
import oracle.communications.ordermanagement.handler.workgroup.RegionalHolidaySQLData;
import oracle.communications.ordermanagement.handler.workgroup.UpdateRegionProxy;
import oracle.communications.ordermanagement.handler.workgroup.UpdateWorkweekProxy;
import oracle.communications.ordermanagement.handler.workgroup.WorkweekShiftSQLData;
import oracle.communications.ordermanagement.util.MultiException;
import oracle.communications.ordermanagement.util.date.DateTimeUtils.DayOfWeek;
import oracle.communications.ordermanagement.util.date.DateTimeUtils.Month;
import oracle.communications.ordermanagement.util.date.DateTimeUtils.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * Default implementation of the ScheduleMgr interface
 */
public class ScheduleMgrImpl implements ScheduleMgr, Serializable {

    // Constants
    private static final long serialVersionUID = 944979866199708721L;

    // Attributes
    private static final Log LOG = LogFactory.getLog(ScheduleMgrImpl.class);
    /**
     * Source of the workgroup IDs that updateCalendars walks; loading does not use it.
     */
    private final WorkgroupMgr workgroupMgr;
    /**
     * Holds every loaded or saved region by database ID; entries with ID -1 are never stored, and
     * the concurrent map lets readers iterate while saves add entries.
     */
    private final Map<Long, Region> regionsById = new ConcurrentHashMap<Long, Region>();
    private final Map<Long, Workweek> workweeksById = new ConcurrentHashMap<Long, Workweek>();
    /**
     * One schedule per workgroup ID, filled by loadSchedules and setSchedule; updateCalendars only
     * edits schedules already present here.
     */
    private final Map<Long, Schedule> schedulesByWgId = new ConcurrentHashMap<Long, Schedule>();

    /**
     * Create a new schedule manager.
     * @param wgMgr Workgroup manager.
     */
    public ScheduleMgrImpl(final WorkgroupMgr wgMgr) {
        super();
        this.workgroupMgr = wgMgr;
        // Fills all caches before the constructor returns; loadData logs its failures instead of
        // throwing, so the manager can end up with partly or wholly empty caches.
        loadData();
    }

    // Public Methods

    @Override
    public Set<Region> getRegions() {
        // Returns an unmodifiable copy, so a set already handed out does not change when regions
        // are later saved or deleted.
        return Collections.unmodifiableSet(new HashSet<Region>(this.regionsById.values()));
    }

    /**
     * Scans the cache by mnemonic and returns the first match in map iteration order; a null name
     * or no match gives null.
     */
    @Override
    public Region getRegion(final String name) {
        if (name != null) {
            for (Region region : this.regionsById.values()) {
                if (name.equals(region.getMnemonic())) {
                    return region;
                }
            }
        }

        return null;
    }

    @Override
    public Set<Workweek> getWorkweeks() {
        return Collections.unmodifiableSet(new HashSet<Workweek>(this.workweeksById.values()));
    }

    /**
     * Same lookup as getRegion, over the workweek cache.
     */
    @Override
    public Workweek getWorkweek(final String name) {
        if (name != null) {
            for (Workweek workweek : this.workweeksById.values()) {
                if (name.equals(workweek.getMnemonic())) {
                    return workweek;
                }
            }
        }

        return null;
    }

    /**
     * Looks up the cache by the workgroup's ID; returns null for a null workgroup or for a
     * workgroup without a loaded schedule.
     */
    @Override
    public Schedule getSchedule(final Workgroup workgroup) {
        if (workgroup != null) {
            return this.schedulesByWgId.get(workgroup.getID());
        }

        return null;
    }

    /**
     * An ID of -1 marks a region that is not yet stored, so it is created and receives its ID; any
     * other ID is updated in place. In both cases the whole tree the region belongs to is cached
     * again afterwards, so ancestors or children that now have IDs are picked up. A database
     * failure throws before the cache is touched, and a null region is only logged.
     */
    @Override
    public void save(final Region region) throws ProxyException {
        if (region != null) {
            long regionId = region.getID();
            if (regionId != -1) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Updating region " + region);
                }
                updateRegion(regionId, region);
                // Runs after the update so that the cache holds the caller's object and its
                // current tree.
                synchRegionCache(region);
            }
            else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Creating new region " + region);
                }
                createRegion(region);
                synchRegionCache(region);
            }
        }
        else {
            LOG.error("Region is null; save skipped.");
        }
    }

    /**
     * Deletion needs a stored ID. The proxy is closed even when execute throws, and a close
     * failure is only logged so it cannot hide the execute error.
     */
    @Override
    public void delete(final Region region) throws ProxyException {
        if (region != null) {
            long regionId = region.getID();
            if (regionId != -1) {
                DeleteRegionProxy proxy = getDeleteRegionProxy();
                proxy.setId(regionId);

                try {
                    proxy.execute();
                }
                finally {
                    try {
                        proxy.close();
                    }
                    catch (ProxyException e) {
                        LOG.warn("Unable to close proxy.", e);
                    }
                }

                // Reached only after execute returned normally; the parent comes from the cached
                // entry, and the caller's region object is the one removed from that parent's
                // children.
                Region oldRegion = this.regionsById.remove(regionId);
                Region parent;
                if (oldRegion != null) {
                    parent = oldRegion.getParent();
                }
                else {
                    parent = null;
                }
                if (parent != null) {
                    parent.removeChild(region);
                }
            }
            else {
                LOG.warn("Region ID not set; delete skipped: " + region);
            }
        }
        else {
            LOG.error("Region is null; delete skipped.");
        }
    }

    /**
     * Works like save(Region) but without tree handling: an update caches the object again under
     * its existing ID, and a create caches it under the ID returned by createWorkweek, which also
     * sets that ID on the object.
     */
    @Override
    public void save(final Workweek workweek) throws ProxyException {
        if (workweek != null) {
            long workweekId = workweek.getID();
            if (workweekId != -1) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Updating workweek " + workweek);
                }
                updateWorkweek(workweekId, workweek);
                this.workweeksById.put(workweekId, workweek);
            }
            else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Creating new workweek " + workweek);
                }
                long newWorkweekId = createWorkweek(workweek);
                this.workweeksById.put(newWorkweekId, workweek);
            }
        }
        else {
            // The IllegalArgumentException is only passed to the log to record a stack trace;
            // nothing is thrown.
            LOG.error("Workweek is null; save skipped.", new IllegalArgumentException());
        }
    }

    /**
     * Follows the same execute-then-close pattern as delete(Region); the cache entry is removed
     * only if execute returned normally.
     */
    @Override
    public void delete(final Workweek workweek) throws ProxyException {
        if (workweek != null) {
            long workweekId = workweek.getID();
            if (workweekId != -1) {
                DeleteWorkweekProxy proxy = getDeleteWorkweekProxy();
                proxy.setId(workweekId);

                try {
                    proxy.execute();
                }
                finally {
                    try {
                        proxy.close();
                    }
                    catch (ProxyException e) {
                        LOG.warn("Unable to close proxy.", e);
                    }
                }
                // Removing an ID that is not in the cache has no effect.
                this.workweeksById.remove(workweekId);
            }
            else {
                LOG.warn("Workweek ID not set; delete skipped: " + workweek);
            }
        }
        else {
            LOG.error("Workweek is null; delete skipped.", new IllegalArgumentException());
        }
    }

    /**
     * Both bounds are required up front. Each workgroup is then processed on its own, so one
     * failing workgroup does not stop the rest, and all collected failures go to throwChecked once
     * the loop ends.
     */
    @Override
    public void updateCalendars(final DateTime startDate, final DateTime stopDate) throws MultiException {
        Validate.notNull(startDate, "Calendar start date is null.");
        Validate.notNull(stopDate, "Calendar stop date is null.");
        MultiException failures = new MultiException();
        // The calendar proxy takes SQL timestamps, which are built from the epoch millis of the
        // two instants.
        Timestamp startTimestamp = new Timestamp(startDate.getMillis());
        Timestamp stopTimestamp = new Timestamp(stopDate.getMillis());
        // Walks the workgroup manager's IDs rather than the schedule cache, so workgroups that
        // have no cached schedule still get a calendar call.
        for (long workgroupId : this.workgroupMgr.getWorkgroups().keySet()) {
            try {
                updateCalendar(workgroupId, startTimestamp, stopTimestamp);

                // Update the schedule date range.
                Schedule schedule = this.schedulesByWgId.get(workgroupId);
                // The cached schedule's date range changes only after its calendar call succeeded.
                if (schedule != null) {
                    schedule.setDateRange(startDate, stopDate);
                }
            }
            catch (ProxyException | OMSException e) {
                failures.add(e);
            }
        }

        failures.throwChecked();
    }

    // Protected Methods

    protected DataProxy getDataProxy() {
        // Hook for supplying another proxy. loadData calls it from the constructor, so an override
        // runs before any of the subclass's own field initializers.
        return new DataProxy();
    }

    // Private Methods

    private void loadData() {
        // One proxy serves all three loads. Each load is wrapped separately so a failure in one
        // still lets the next run; if the workweek load failed, the schedules loaded afterwards
        // get null workweeks from the empty cache.
        final DataProxy dataProxy = getDataProxy();
        try {
            loadRegions(dataProxy);
        }
        catch (Exception e) {
            LOG.error("Unable to load regions: " + e.getMessage(), e);
        }

        try {
            loadWorkweeks(dataProxy);
        }
        catch (Exception e) {
            LOG.error("Unable to load workweeks: " + e.getMessage(), e);
        }

        try {
            loadSchedules(dataProxy);
        }
        catch (Exception e) {
            LOG.error("Unable to load workgroup schedules: " + e.getMessage(), e);
        }

        try {
            dataProxy.close();
        }
        catch (ProxyException e) {
            LOG.warn("Unable to close proxy.", e);
        }
    }

    /**
     * Reads regions joined to their holidays, ordered by region ID so that consecutive rows for
     * one region fold into a single object; rows for region ID -1 are excluded.
     */
    private void loadRegions(final DataProxy proxy) throws ProxyException, SQLException {
        proxy.setSQLString("select r.region_id, r.region_mnemonic, r.region_description, r.annotation, h.holiday_date, h.holiday_description " +
                           "from om_region r left outer join om_holidays h on r.region_id = h.region_id " +
                           "where r.region_id != -1 order by r.region_id");

        ResultSet rs = proxy.execute();
        long lastRegionId = -1;
        RegionImpl region = null;
        while (rs.next()) {

            // Read Region.
            long regionId = rs.getLong("region_id");
            // A new ID starts a new region, and further rows with the same ID only add holidays.
            // For example, rows (5, A), (5, B), (7, null) build region 5 with holidays A and B and
            // region 7 with none.
            if (regionId != lastRegionId) {
                String name = rs.getString("region_mnemonic");
                String description = rs.getString("region_description");
                String annotation = rs.getString("annotation");

                region = new RegionImpl(regionId, name, description);
                region.setDocumentation(annotation);

                this.regionsById.put(regionId, region);
                lastRegionId = regionId;
            }

            // Read Holiday.
            String name = rs.getString("holiday_description");
            Date date = rs.getDate("holiday_date");
            // The outer join gives a region without holidays one row whose holiday columns are
            // null, and such a row adds nothing.
            if (name != null && date != null) {
                region.addHoliday(new RegionalHolidayImpl(name, new LocalDate(date)));
            }
        }

        // This second pass links direct parents to their children, using depth 1 rows that are not
        // self-links. The rows are ordered by parent ID, so the parent lookup repeats only when
        // that ID changes. It runs after all regions are cached, so both ends of each link can be
        // found.
        proxy.setSQLString("select region_id, ancestor_region_id from om_region_hierarchy where depth = 1 and region_id <> ancestor_region_id order by ancestor_region_id");
        rs = proxy.execute();
        long lastParentId = -1;
        Region parent = null;
        while (rs.next()) {
            long parentId = rs.getLong("ancestor_region_id");
            if (parentId != lastParentId) {
                parent = this.regionsById.get(parentId);
                lastParentId = parentId;
            }
            // A link whose parent or child is missing from the cache is logged and skipped, and
            // the rows after it are still processed.
            if (parent != null) {
                long regionId = rs.getLong("region_id");
                Region child = this.regionsById.get(regionId);
                if (child != null) {
                    parent.addChild(child);
                }
                else {
                    LOG.error("Child region with ID " + regionId + " doesn't exist.");
                }
            }
            else {
                LOG.error("Parent region with ID " + parentId + " doesn't exist.");
            }
        }
    }

    /**
     * Uses an inner join, so a workweek with no shift rows is not loaded. Rows are ordered by
     * workweek ID and folded the same way as regions: the first row of an ID builds the workweek,
     * and every row adds one shift.
     */
    private void loadWorkweeks(final DataProxy proxy) throws ProxyException, SQLException {
        proxy.setSQLString("select s.schedule_id, s.schedule_mnemonic, s.schedule_description, s.annotation, d.shift_start_seconds, d.shift_stop_seconds " +
                           "from om_schedule s, om_schedule_detail d " +
                           "where s.schedule_id = d.schedule_id " +
                           "order by s.schedule_id");
        ResultSet rs = proxy.execute();
        long lastWorkweekId = -1;
        Workweek workweek = null;
        while (rs.next()) {

            // Read Workweek.
            long workweekId = rs.getLong("schedule_id");
            if (workweekId != lastWorkweekId) {
                String name = rs.getString("schedule_mnemonic");
                String description = rs.getString("schedule_description");
                String documentation = rs.getString("annotation");
                workweek = new WorkweekImpl(workweekId, name, description);
                workweek.setDocumentation(documentation);

                this.workweeksById.put(workweekId, workweek);
                lastWorkweekId = workweekId;
            }

            // Read Work Shift.
            long shiftStartSecs = rs.getLong("shift_start_seconds");
            long shiftStopSecs = rs.getLong("shift_stop_seconds");
            // Throws if the two offsets fall on different days, which ends the whole workweek
            // load; workweeks cached before that row stay cached.
            WorkShift shift = fromShiftOffset(shiftStartSecs, shiftStopSecs);
            workweek.addWorkShift(shift);
        }
    }

    /**
     * Needs the database zone offset first; if it cannot be read, an IllegalStateException ends
     * the schedule load, and loadData logs it.
     */
    private void loadSchedules(final DataProxy proxy) throws ProxyException, SQLException {
        // Get DB time zone.
        final DateTimeZone tz;
        try {
            tz = getDbTimeZone(proxy);
        }
        catch (Exception e) {
            throw new IllegalStateException("Unable to load DB time zone offset.", e);
        }

        // The query drops workgroups whose schedule ID is -1, and a region ID of -1 further down
        // means the schedule has no region.
        final long noVal = -1;
        // Each workgroup row is paired with its schedule exceptions, and a second alias of the
        // same table supplies the latest calendar stop date as expiry. Grouping yields one row per
        // workgroup and exception, and ordering by workgroup ID lets the first row of each
        // workgroup build its schedule.
        proxy.setSQLString("select w.workgroup_id, w.workgroup_mnemonic, w.region_id, w.schedule_id, " +
                           "w.std_offset_seconds, w.dst_offset_seconds, " +
                           "w.dst_start_month, w.dst_start_week, w.dst_start_day, w.dst_start_hour, w.dst_start_minute, w.dst_start_second, " +
                           "w.dst_stop_month, w.dst_stop_week, w.dst_stop_day, w.dst_stop_hour, w.dst_stop_minute, w.dst_stop_second, " +
                           "w.last_cal_start, w.last_cal_stop, w.last_cal_run_start, " +
                           "max(c.stop_date) \"expiry\", " +
                           "e.start_date, e.stop_date " +
                           "from om_workgroups w " +
                           "left outer join om_schedule_exceptions e on w.workgroup_id = e.workgroup_id, " +
                           "om_workgroups w1 " +
                           "left outer join om_calendar c on w1.workgroup_id = c.workgroup_id " +
                           "where w.schedule_id != " + noVal + " " +
                           "and w.workgroup_id = w1.workgroup_id " +
                           "group by w.workgroup_id, w.workgroup_mnemonic, w.region_id, w.schedule_id, " +
                           "w.std_offset_seconds, w.dst_offset_seconds, " +
                           "w.dst_start_month, w.dst_start_week, w.dst_start_day, w.dst_start_hour, w.dst_start_minute, w.dst_start_second, " +
                           "w.dst_stop_month, w.dst_stop_week, w.dst_stop_day, w.dst_stop_hour, w.dst_stop_minute, w.dst_stop_second, " +
                           "w.last_cal_start, w.last_cal_stop, w.last_cal_run_start, " +
                           "e.start_date, e.stop_date " +
                           "order by w.workgroup_id");
        ResultSet rs = proxy.execute();

        long lastWorkgroupId = -1;
        ScheduleImpl schedule = null;
        while (rs.next()) {
            long workgroupId = rs.getLong("workgroup_id");
            if (lastWorkgroupId != workgroupId) {

                // Read Workgroup Schedule.
                lastWorkgroupId = workgroupId;
                long workweekId = rs.getLong("schedule_id");
                // Depends on loadWorkweeks having run first; an ID missing from the cache leaves
                // the schedule's workweek null.
                Workweek workweek = this.workweeksById.get(workweekId);

                // Read Time Zone.
                ScheduleTimeZoneImpl timeZone = new ScheduleTimeZoneImpl();
                long offsetSecs = rs.getLong("std_offset_seconds");
                // Offsets are stored in seconds but the time zone takes minutes; for example, 3600
                // seconds becomes 60 minutes.
                timeZone.setStandardGmtOffsetMinutes((int) TimeUnit.SECOND.convert(offsetSecs, TimeUnit.MINUTE));
                long dstOffsetSec = rs.getLong("dst_offset_seconds");
                // A DST offset of -1 means the zone has no daylight saving, so all DST columns are
                // skipped for that row.
                if (dstOffsetSec != -1) {
                    timeZone.setObservesDst(true);
                    timeZone.setDstGmtOffsetMinutes((int) TimeUnit.SECOND.convert(dstOffsetSec, TimeUnit.MINUTE));

                    int dstStartMonthNum = rs.getInt("dst_start_month");
                    // Stored months start at 1 while fromOrdinal starts at 0, so a stored 3 gives
                    // the month with ordinal 2.
                    Month dstStartMonth = Month.fromOrdinal(dstStartMonthNum - 1);
                    timeZone.setDstStartMonth(dstStartMonth);

                    int dstStartWeek = rs.getInt("dst_start_week");
                    timeZone.setDstStartWeek(dstStartWeek);

                    int dstStartDay = rs.getInt("dst_start_day");
                    // A week of 0 means the day column is a day of the month. Otherwise the day is
                    // a 1-based index into the array from DayOfWeek.values(SUNDAY), so a stored 1
                    // selects that array's first entry.
                    if (dstStartWeek == 0) {
                        timeZone.setDstStartDayOfMonth(dstStartDay);
                    }
                    else {
                        DayOfWeek[] reordered = DayOfWeek.values(DayOfWeek.SUNDAY);
                        DayOfWeek dstStartDayOfWeek = reordered[dstStartDay - 1];
                        timeZone.setDstStartDay(dstStartDayOfWeek);
                    }

                    int dstStartHour = rs.getInt("dst_start_hour");
                    int dstStartMin = rs.getInt("dst_start_minute");
                    int dstStartSec = rs.getInt("dst_start_second");
                    LocalTime dstStartTime = new LocalTime(dstStartHour, dstStartMin, dstStartSec);
                    timeZone.setDstStartTime(dstStartTime);

                    int dstEndMonthNum = rs.getInt("dst_stop_month");
                    Month dstEndMonth = Month.fromOrdinal(dstEndMonthNum - 1);
                    timeZone.setDstEndMonth(dstEndMonth);

                    int dstEndWeek = rs.getInt("dst_stop_week");
                    timeZone.setDstEndWeek(dstEndWeek);

                    int dstEndDay = rs.getInt("dst_stop_day");
                    // Uses the same encoding as the start rule: week 0 means a day of the month,
                    // and otherwise the day is a 1-based index into the array from
                    // DayOfWeek.values(SUNDAY).
                    if (dstEndWeek == 0) {
                        timeZone.setDstEndDayOfMonth(dstEndDay);
                    }
                    else {
                        DayOfWeek[] reordered = DayOfWeek.values(DayOfWeek.SUNDAY);
                        DayOfWeek dstEndDayOfWeek = reordered[dstEndDay - 1];
                        timeZone.setDstEndDay(dstEndDayOfWeek);
                    }

                    int dstEndHour = rs.getInt("dst_stop_hour");
                    int dstEndMin = rs.getInt("dst_stop_minute");
                    int dstEndSec = rs.getInt("dst_stop_second");
                    LocalTime dstEndTime = new LocalTime(dstEndHour, dstEndMin, dstEndSec);
                    timeZone.setDstEndTime(dstEndTime);
                }

                // Read Calendar Dates.
                Timestamp dbStartDate = rs.getTimestamp("last_cal_start");
                // Null columns become null dates, which the checks below skip.
                DateTime startDate = toDateTime(dbStartDate, tz);
                Timestamp dbStopDate = rs.getTimestamp("last_cal_stop");
                DateTime endDate = toDateTime(dbStopDate, tz);

                schedule = new ScheduleImpl();
                schedule.setWorkweek(workweek);
                schedule.setTimeZone(timeZone);
                boolean validate24Hours = false;
                boolean validateStartFirst = true;
                // A null date leaves the schedule's date unset.
                if (startDate != null) {
                    schedule.setStartDate(startDate, validate24Hours, validateStartFirst);
                }
                if (endDate != null) {
                    schedule.setEndDate(endDate, validate24Hours, validateStartFirst);
                }

                // Read Last-Generated Date.
                Timestamp dbLastGenDate = rs.getTimestamp("last_cal_run_start");
                DateTime lastGenDate = toDateTime(dbLastGenDate, tz);
                if (lastGenDate != null) {
                    schedule.setLastGeneratedDate(lastGenDate);
                }

                // Read Expiry Date.
                Timestamp expiry = rs.getTimestamp("expiry");
                // Expiry is the maximum over the outer-joined calendar rows, so it is null for a
                // workgroup with no calendar entries, and then no expiry is set.
                if (expiry != null) {
                    DateTime expiryDate = toDateTime(expiry, tz);
                    schedule.setExpiryDate(expiryDate);
                }

                // Read Region.
                long regionId = rs.getLong("region_id");
                // A region ID that is not in the cache sets a null region.
                if (regionId != noVal) {
                    Region region = this.regionsById.get(regionId);
                    schedule.setRegion(region);
                }

                // The schedule is cached as soon as it is built, so exceptions read from later
                // rows are added to the cached object.
                setSchedule(workgroupId, schedule);
            }

            // Read Exception.
            Timestamp exceptionStart = rs.getTimestamp("start_date");
            Timestamp exceptionEnd = rs.getTimestamp("stop_date");
            // A workgroup without exceptions gets one row with null exception columns, which adds
            // nothing. Joda reads the date and times in the JVM default zone, not the database
            // zone that toDateTime uses. Only the time of day is kept from the end timestamp, so
            // an exception is recorded on the start's date alone.
            if (exceptionStart != null && exceptionEnd != null) {
                LocalDate date = new LocalDate(exceptionStart);
                LocalTime startTime = new LocalTime(exceptionStart);
                LocalTime endTime = new LocalTime(exceptionEnd);
                ScheduleException exception = new ScheduleExceptionImpl(date, startTime, endTime);
                schedule.addException(exception);
            }
        }
    }

    /**
     * Replaces any schedule already cached for the workgroup; loadSchedules uses it, and callers
     * can use it too.
     */
    public void setSchedule(final long workgroupId, final Schedule schedule) {
        this.schedulesByWgId.put(workgroupId, schedule);
    }

    /**
     * Success needs both a normal execute and a null message from the proxy. A non-null message is
     * raised as an OMSException, and the proxy is closed in every case.
     */
    private void updateCalendar(final long workgroupId, final Timestamp start, final Timestamp stop) throws ProxyException, OMSException {
        CreateCalendarProxy updateCalsProxy = new CreateCalendarProxy(workgroupId, start, stop);

        try {
            updateCalsProxy.execute();
            String errorMessage = updateCalsProxy.getMessage();
            if (errorMessage != null) {
                throw new OMSException(errorMessage);
            }
        }
        finally {
            try {
                updateCalsProxy.close();
            }
            catch (ProxyException e) {
                LOG.warn("Unable to close update calendars proxy.", e);
            }
        }
    }

    /**
     * Validation runs before any proxy is built, so a null name or description throws
     * NullPointerException from Validate and nothing is written. The parent's ID is sent with the
     * new region, so a region being created must already have a parent.
     */
    private long createRegion(final Region region) throws ProxyException {

        // Convert holidays.
        validateRegion(region);
        Collection<RegionalHoliday> holidays = region.getHolidays();
        Collection<RegionalHolidaySQLData> holidaySqlData = toRegionalHolidaySqlData(holidays);

        // Get Parent.
        Region parent = region.getParent();
        long parentId = parent.getID();

        // Create region.
        CreateRegionProxy proxy = getCreateRegionProxy();
        proxy.setMnemonic(region.getMnemonic());
        proxy.setDescription(region.getDescription());
        proxy.setAnnotation(region.getDocumentation());
        proxy.setHolidays(holidaySqlData);
        proxy.setParentId(parentId);

        try {
            proxy.execute();

            // Set ID on region.
            long regionId = proxy.getRegionId();
            // The database-assigned ID is written back onto the caller's object, which lets
            // synchRegionCache cache it afterwards.
            region.setID(regionId);

            return regionId;
        }
        finally {
            try {
                proxy.close();
            }
            catch (ProxyException e) {
                LOG.warn("Unable to close proxy.", e);
            }
        }
    }

    /**
     * Sends the region's current state, including every holiday, under the given ID; this proxy
     * receives no parent ID.
     */
    private void updateRegion(final long regionId, final Region region) throws ProxyException {
        // Convert holidays.
        validateRegion(region);
        Collection<RegionalHoliday> holidays = region.getHolidays();
        Collection<RegionalHolidaySQLData> holidaySqlData = toRegionalHolidaySqlData(holidays);

        UpdateRegionProxy proxy = getUpdateRegionProxy();
        proxy.setId(regionId);
        proxy.setMnemonic(region.getMnemonic());
        proxy.setDescription(region.getDescription());
        proxy.setAnnotation(region.getDocumentation());
        proxy.setHolidays(holidaySqlData);

        try {
            proxy.execute();
        }
        finally {
            try {
                proxy.close();
            }
            catch (ProxyException e) {
                LOG.warn("Unable to close proxy.", e);
            }
        }
    }

    /**
     * These proxy factories exist so subclasses can supply other proxy instances for region
     * writes.
     */
    protected CreateRegionProxy getCreateRegionProxy() {
        return new CreateRegionProxy();
    }

    protected UpdateRegionProxy getUpdateRegionProxy() {
        return new UpdateRegionProxy();
    }

    protected DeleteRegionProxy getDeleteRegionProxy() {
        return new DeleteRegionProxy();
    }

    /**
     * A null or empty holiday collection yields null rather than an empty list. Each holiday is
     * validated, and its Joda date becomes a SQL date taken from midnight of that date in the
     * default zone.
     */
    private Collection<RegionalHolidaySQLData> toRegionalHolidaySqlData(final Collection<RegionalHoliday> holidays) {
        Collection<RegionalHolidaySQLData> holidaySqlData;

        if (CollectionUtils.isNotEmpty(holidays)) {
            holidaySqlData = new ArrayList<RegionalHolidaySQLData>(holidays.size());
            for (RegionalHoliday holiday : holidays) {
                validateRegionalHoliday(holiday);
                Date date = new Date(holiday.getDate().toDate().getTime());
                RegionalHolidaySQLData sqlData = new RegionalHolidaySQLData(holiday.getName(), date);
                holidaySqlData.add(sqlData);
            }
        }
        else {
            holidaySqlData = null;
        }

        return holidaySqlData;
    }

    /**
     * Validate.notNull throws NullPointerException with the formatted message when a value is
     * null.
     */
    private void validateRegion(final Region region) {
        Validate.notNull(region.getMnemonic(), "Region name is null: %s", region);
        Validate.notNull(region.getDescription(), "Region description is null: %s", region);
    }

    private void validateRegionalHoliday(final RegionalHoliday holiday) {
        Validate.notNull(holiday.getName(), "Regional holiday name is null: %s", holiday);
        Validate.notNull(holiday.getDate(), "Regional holiday date is null: %s", holiday);
    }

    /**
     * Starts from the root so the whole tree is cached again, not just the saved region. Nodes
     * whose ID is still -1 are left out by putInRegionCache, but their children are still visited.
     */
    private void synchRegionCache(final Region region) {
        Region root = getRoot(region);
        putInRegionCache(root);
        synchRegionCacheHier(root);
    }

    private void synchRegionCacheHier(final Region parent) {
        for (Region child : parent.getChildren()) {
            putInRegionCache(child);
            synchRegionCacheHier(child);
        }
    }

    private void putInRegionCache(final Region region) {
        if (region != null) {
            long id = region.getID();
            if (id != -1) {
                this.regionsById.put(id, region);
            }
        }
    }

    /**
     * Follows parent links upward until it reaches a region with no parent.
     */
    private static Region getRoot(final Region region) {
        Region parent = region.getParent();
        if (parent != null) {
            return getRoot(parent);
        }
        return region;
    }

    /**
     * Validation runs first, so a workweek without shifts, a name or a description is rejected
     * before the proxy is built. The new ID is written back onto the object.
     */
    private long createWorkweek(final Workweek workweek) throws ProxyException {
        validateWorkweek(workweek);

        // Create workweek.
        Collection<WorkShift> workShifts = workweek.getWorkShifts();
        Collection<WorkweekShiftSQLData> workShiftSqlData = toWorkweekShiftSQLData(workShifts);
        CreateWorkweekProxy proxy = getCreateWorkweekProxy();
        proxy.setMnemonic(workweek.getMnemonic());
        proxy.setDescription(workweek.getDescription());
        proxy.setAnnotation(workweek.getDocumentation());
        proxy.setShifts(workShiftSqlData);

        try {
            proxy.execute();

            // Set ID on workweek.
            long workweekId = proxy.getId();
            workweek.setID(workweekId);

            return workweekId;
        }
        finally {
            try {
                proxy.close();
            }
            catch (ProxyException e) {
                LOG.warn("Unable to close proxy.", e);
            }
        }
    }

    /**
     * Converts shifts the same way as createWorkweek and sends the full current shift list under
     * the given ID.
     */
    private void updateWorkweek(final long workweekId, final Workweek workweek) throws ProxyException {
        // Update workweek.
        validateWorkweek(workweek);
        Collection<WorkShift> workShifts = workweek.getWorkShifts();
        Collection<WorkweekShiftSQLData> workShiftSqlData = toWorkweekShiftSQLData(workShifts);

        UpdateWorkweekProxy proxy = getUpdateWorkweekProxy();
        proxy.setId(workweekId);
        proxy.setMnemonic(workweek.getMnemonic());
        proxy.setDescription(workweek.getDescription());
        proxy.setAnnotation(workweek.getDocumentation());
        proxy.setShifts(workShiftSqlData);

        try {
            proxy.execute();
        }
        finally {
            try {
                proxy.close();
            }
            catch (ProxyException e) {
                LOG.warn("Unable to close proxy.", e);
            }
        }
    }

    /**
     * Factories for workweek proxies, which subclasses can override in the same way as the region
     * factories.
     */
    protected CreateWorkweekProxy getCreateWorkweekProxy() {
        return new CreateWorkweekProxy();
    }

    protected UpdateWorkweekProxy getUpdateWorkweekProxy() {
        return new UpdateWorkweekProxy();
    }

    protected DeleteWorkweekProxy getDeleteWorkweekProxy() {
        return new DeleteWorkweekProxy();
    }

    /**
     * Throws NullPointerException for a missing name or description and IllegalArgumentException
     * for a null or empty shift collection.
     */
    private void validateWorkweek(final Workweek workweek) {
        Validate.notNull(workweek.getMnemonic(), "Workweek name is null: %s", workweek);
        Validate.notNull(workweek.getDescription(), "Workweek description is null: %s", workweek);

        if (CollectionUtils.isEmpty(workweek.getWorkShifts())) {
            throw new IllegalArgumentException("Workweek contains no work shifts: " + workweek);
        }
    }

    /**
     * Each shift becomes a start and end offset in seconds built from the same day, so both halves
     * resolve to one day, as fromShiftOffset requires when it reads them back.
     */
    private Collection<WorkweekShiftSQLData> toWorkweekShiftSQLData(final Collection<WorkShift> workShifts) {
        Collection<WorkweekShiftSQLData> shiftSqlData = new ArrayList<WorkweekShiftSQLData>(workShifts.size());
        for (WorkShift shift : workShifts) {
            DayOfWeek day = shift.getDay();
            LocalTime startTime = shift.getStartTime();
            LocalTime endTime = shift.getEndTime();

            validateWorkShift(day, startTime, endTime);

            long startSecs = toShiftOffset(day, startTime);
            long stopSecs = toShiftOffset(day, endTime);
            shiftSqlData.add(new WorkweekShiftSQLData(startSecs, stopSecs));
        }
        return shiftSqlData;
    }

    /**
     * Called for each shift before any offset is computed, so a null day or time fails with a
     * message that names the missing part.
     */
    private void validateWorkShift(final DayOfWeek day, final LocalTime startTime, final LocalTime endTime) {
        Validate.notNull(day, "Work shift day is null.");
        Validate.notNull(startTime, "Work shift start time is null.");
        Validate.notNull(endTime, "Work shift end time is null.");
    }

    /**
     * Reads the parameter value as an offset in seconds and uses the hour and minute parts from
     * getUnitPart to build a fixed-offset zone. A non-numeric value throws NumberFormatException,
     * which loadSchedules wraps. Only the first row is read.
     */
    private DateTimeZone getDbTimeZone(final DataProxy proxy) throws ProxyException, SQLException {
        // Set the name of the parameter from which to obtain the time zone offset.
        final String timeZoneParamName = "oms_timezone";

        proxy.setSQLString("select value from om_parameter where mnemonic = '" + timeZoneParamName + "'");
        ResultSet rs = proxy.execute();
        rs.next();
        String value = rs.getString("value");
        long offsetSecs = Long.valueOf(value);
        int hours = (int) TimeUnit.SECOND.getUnitPart(offsetSecs, TimeUnit.HOUR);
        int minutes = (int) TimeUnit.SECOND.getUnitPart(offsetSecs, TimeUnit.MINUTE);
        DateTimeZone dbTimeZone = DateTimeZone.forOffsetHoursMinutes(hours, minutes);
        return dbTimeZone;
    }

    /**
     * The timestamp's wall-clock fields are read in the JVM default zone and then treated as local
     * time in tz, so a stored 09:00 becomes 09:00 at the database offset. A null timestamp gives
     * null.
     */
    private DateTime toDateTime(final Timestamp timestamp, final DateTimeZone tz) {
        if (timestamp == null) {
            return null;
        }
        LocalDateTime localDate = new LocalDateTime(timestamp);
        DateTime date = localDate.toDateTime(tz);
        return date;
    }

    /**
     * Reverses toShiftOffset; if the two offsets resolve to different days, an
     * IllegalStateException is thrown.
     */
    private WorkShift fromShiftOffset(final long startOffset, final long endOffset) {
        DayOfWeek startDay = getDayOfWeek(startOffset);
        DayOfWeek endDay = getDayOfWeek(endOffset);
        if (startDay != endDay) {
            throw new IllegalStateException("Day " + startDay + " from start offset " + startOffset +
                                            " <> day " + endDay + " from end offset " + endOffset);
        }

        LocalTime startTime = getTime(startOffset);
        LocalTime endTime = getTime(endOffset);

        return new WorkShiftImpl(startDay, startTime, endTime);
    }

    /**
     * Counts the day part of the offset forward from MONDAY, so an offset of 0 gives MONDAY.
     */
    private DayOfWeek getDayOfWeek(final long offset) {
        int numDays = (int) TimeUnit.SECOND.getUnitPart(offset, TimeUnit.DAY);
        return DayOfWeek.MONDAY.plusDays(numDays);
    }

    /**
     * Builds the time of day from the hour, minute and second parts that getUnitPart takes from
     * the offset.
     */
    private LocalTime getTime(final long offset) {
        int hours = (int) TimeUnit.SECOND.getUnitPart(offset, TimeUnit.HOUR);
        int minutes = (int) TimeUnit.SECOND.getUnitPart(offset, TimeUnit.MINUTE);
        int seconds = (int) TimeUnit.SECOND.getUnitPart(offset, TimeUnit.SECOND);
        return new LocalTime(hours, minutes, seconds);
    }

    /**
     * Adds the day's ordinal converted to seconds to the time of day in seconds; for example,
     * 08:30:15 contributes 8*3600 + 30*60 + 15 = 30615 seconds. The round trip through
     * getDayOfWeek holds only while ordinal 0 is the day that MONDAY.plusDays(0) returns.
     */
    private long toShiftOffset(final DayOfWeek day, final LocalTime time) {
        long daysSecs = (long) TimeUnit.DAY.convert(day.ordinal(), TimeUnit.SECOND);
        long hoursSecs = (long) TimeUnit.HOUR.convert(time.getHourOfDay(), TimeUnit.SECOND);
        long minutesSecs = (long) TimeUnit.MINUTE.convert(time.getMinuteOfHour(), TimeUnit.SECOND);
        int secs = time.getSecondOfMinute();
        return daysSecs + hoursSecs + minutesSecs + secs;
    }
}
