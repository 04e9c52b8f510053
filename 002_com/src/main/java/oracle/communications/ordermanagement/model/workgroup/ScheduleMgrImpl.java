package oracle.communications.ordermanagement.model.workgroup;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.workgroup.WorkgroupMgr;

import java.io.Serializable;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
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
import oracle.communications.ordermanagement.workgroup.Workgroup;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default implementation of the schedule manager interface.
 */
public class ScheduleMgrImpl implements ScheduleMgr, Serializable {

	private static final long serialVersionUID = 944979866199708721L;
	//
	// Constants
	//

	private static final Log LOG = LogFactory.getLog
			(ScheduleMgrImpl.class);

	//
	// Private
	//

	// The OMS workgroup manager.
	private final WorkgroupMgr workgroupMgr;

	// The regions, by region ID.
	private final Map<Long, Region> regionsById =
			new ConcurrentHashMap<>();

	// The workweeks, by workweek ID.
	private final Map<Long, Workweek> workweeksById =
			new ConcurrentHashMap<>();

	// The schedules are organized by workgroup ID.
	private final Map<Long, Schedule> schedulesByWgId =
			new ConcurrentHashMap<>();

	//
	// Public
	//

	/**
	 * Constructor.
	 *
	 * @param workgroupMgr The workgroup manager.
	 */
	public ScheduleMgrImpl(final WorkgroupMgr workgroupMgr) {
		this.workgroupMgr = workgroupMgr;

		// The caches are filled from the database while the object is being built, so
		// getDataProxy() is called during construction.
		loadData();
	}

	//
	// API implementation
	//

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<Region> getRegions() {
		// This is a copy, so later cache changes do not show in the returned set.
		return Collections.unmodifiableSet(new HashSet<Region>(regionsById.values()));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Region getRegion(final String name) {
		// This is a linear scan by mnemonic. With duplicate mnemonics, whichever match the map
		// yields first is returned.
		if (name != null) {
			for (final Region region : regionsById.values()) {
				if (name.equals(region.getMnemonic())) {
					return region;
				}
			}
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<Workweek> getWorkweeks() {
		return Collections.unmodifiableSet(new HashSet<Workweek>(workweeksById.values()));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Workweek getWorkweek(final String name) {
		if (name != null) {
			for (final Workweek workweek : workweeksById.values()) {
				if (name.equals(workweek.getMnemonic())) {
					return workweek;
				}
			}
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Schedule getSchedule(final Workgroup workgroup) {
		if (workgroup != null) {
			return schedulesByWgId.get(workgroup.getID());
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void save(final Region region) throws ProxyException {
		if (region != null) {
			final long regionId = region.getID();
			// Minus one marks an entity that was never stored. Any other ID means update.
			if (regionId != -1) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Updating region " + region);
				}
				updateRegion(regionId, region);
				// The region is re-cached after the database call succeeds. A ProxyException
				// leaves the cache as it was.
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
	 * {@inheritDoc}
	 */
	@Override
	public void delete(final Region region) throws ProxyException {
		if (region != null) {
			final long regionId = region.getID();
			if (regionId != -1) {

				// Delete it from the database.
				final DeleteRegionProxy proxy = getDeleteRegionProxy();
				proxy.setId(regionId);
				try {
					proxy.execute();
				}
				finally {
					try {
						proxy.close();
					}
					catch (final ProxyException e) {
						LOG.warn("Unable to close proxy.", e);
					}
				}

				// Remove it from the cache and from its cached parent's child list.
				final Region oldRegion = regionsById.remove(regionId);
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
	 * {@inheritDoc}
	 */
	@Override
	public void save(final Workweek workweek) throws ProxyException {
		if (workweek != null) {
			final long workweekId = workweek.getID();
			if (workweekId != -1) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Updating workweek " + workweek);
				}
				updateWorkweek(workweekId, workweek);
				// The passed object replaces the cached one under the same ID.
				workweeksById.put(workweekId, workweek);
			}
			else {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Creating new workweek " + workweek);
				}
				// The new ID is also set on the workweek by createWorkweek, so later saves take
				// the update path.
				final long newWorkweekId = createWorkweek(workweek);
				workweeksById.put(newWorkweekId, workweek);
			}
		}
		else {
			LOG.error("Workweek is null; save skipped.",
					new IllegalArgumentException());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void delete(final Workweek workweek) throws ProxyException {
		if (workweek != null) {
			final long workweekId = workweek.getID();
			if (workweekId != -1) {

				// Delete it from the database.
				final DeleteWorkweekProxy proxy = getDeleteWorkweekProxy();
				proxy.setId(workweekId);
				try {
					proxy.execute();
				}
				finally {
					try {
						proxy.close();
					}
					catch (final ProxyException e) {
						LOG.warn("Unable to close proxy.", e);
					}
				}

				// Update the local cache last.
				workweeksById.remove(workweekId);
			}
			else {
				LOG.warn("Workweek ID not set; delete skipped: " + workweek);
			}
		}
		else {
			LOG.error("Workweek is null; delete skipped.",
					new IllegalArgumentException());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateCalendars(final ZonedDateTime startDate,
			final ZonedDateTime stopDate) throws MultiException {
		Validate.notNull(startDate, "Calendar start date is null.");
		Validate.notNull(stopDate, "Calendar stop date is null.");
		final MultiException failures = new MultiException();

		// The wall-clock time is kept and the zone of the arguments is dropped before the values
		// go to the database.
		final Timestamp startTimestamp = Timestamp.valueOf(startDate.toLocalDateTime());
		final Timestamp stopTimestamp = Timestamp.valueOf(stopDate.toLocalDateTime());

		// Iterate over the workgroup IDs. There's no sense in iterating over
		// the schedules since some workgroups do not have schedules, and calendars
		// can be updated for a workgroup without a schedule.
		for (final long workgroupId : workgroupMgr.getWorkgroups().keySet()) {
			try {
				// Update the workgroup calendar.
				updateCalendar(workgroupId, startTimestamp, stopTimestamp);

				// Update the internal workgroup schedule calendar range record.
				final Schedule schedule = schedulesByWgId.get(workgroupId);
				if (schedule != null) {
					// The cached range is updated only after the database update for that
					// workgroup succeeds.
					schedule.setDateRange(startDate, stopDate);
				}
			}
			catch (final ProxyException | OMSException e) {
				failures.add(e);
			}
		}

		failures.throwChecked();
	}


	//
	// Protected
	//

	/**
	 * Gets the data proxy.
	 *
	 * @return The proxy. Never <code>null</code>.
	 */
	protected DataProxy getDataProxy() {
		return new DataProxy();
	}

	//
	// Private
	//

	/**
	 * Loads the regions, workweeks and workgroup schedules from the database
	 * into the caches.
	 */
	private void loadData() {
		// One proxy runs all three loads in this order. Workweeks and regions must be cached
		// before schedules look them up. Each load fails alone and only logs, so a failure leaves
		// that cache partly filled or empty and does not stop construction.
		final DataProxy dataProxy = getDataProxy();
		try {
			loadRegions(dataProxy);
		}
		catch (final Exception e) {
			LOG.error("Unable to load regions: " + e.getMessage(),
					e);
		}
		try {
			loadWorkweeks(dataProxy);
		}
		catch (final Exception e) {
			LOG.error("Unable to load workweeks: " + e.getMessage(),
					e);
		}
		try {
			loadSchedules(dataProxy);
		}
		catch (final Exception e) {
			LOG.error("Unable to load workgroup schedules: " + e.getMessage(),
					e);
		}
		try {
			dataProxy.close();
		}
		catch (final ProxyException e) {
			LOG.warn("Unable to close proxy.", e);
		}
	}

	private void loadRegions(final DataProxy dataProxy)
			throws ProxyException, SQLException {
		// Rows are sorted by region so that each region is built once on its first row. Holiday
		// rows that follow are added to it, and the left join keeps regions that have no holidays.
		dataProxy.setSQLString(
				"select r.region_id, r.region_mnemonic, " +
						"r.region_description, r.annotation, " +
						"h.holiday_date, h.holiday_description " +
						"from om_region r left outer join om_holidays h " +
						"on r.region_id = h.region_id " +
						"where r.region_id != -1 " +
						"order by r.region_id");
		ResultSet rs = dataProxy.execute();
		long lastRegionId = -1;
		RegionImpl region = null;
		while (rs.next()) {
			final long regionId = rs.getLong("region_id");
			if (regionId != lastRegionId) {
				final String name = rs.getString("region_mnemonic");
				final String description = rs.getString("region_description");
				final String annotation = rs.getString("annotation");
				region = new RegionImpl(regionId, name, description);
				region.setDocumentation(annotation);
				regionsById.put(regionId, region);
				lastRegionId = regionId;
			}

			final String holidayName = rs.getString("holiday_description");
			final Date holidayDate = rs.getDate("holiday_date");
			// A region with no holidays gives one row with null holiday columns, which is skipped
			// here.
			if (holidayName != null && holidayDate != null) {
				region.addHoliday(new RegionalHolidayImpl(holidayName, holidayDate.toLocalDate()));
			}
		}

		// Depth 1 with distinct IDs keeps only direct parent links. Sorting by parent lets the
		// loop look each parent up once.
		dataProxy.setSQLString(
				"select region_id, ancestor_region_id " +
						"from om_region_hierarchy " +
						"where depth = 1 " +
						"and region_id <> ancestor_region_id " +
						"order by ancestor_region_id");
		rs = dataProxy.execute();
		long lastParentId = -1;
		Region parent = null;
		while (rs.next()) {
			final long parentId = rs.getLong("ancestor_region_id");
			// The lookup runs only when the parent ID changes, so a missing parent logs an error
			// for each of its rows.
			if (parentId != lastParentId) {
				parent = regionsById.get(parentId);
				lastParentId = parentId;
			}

			if (parent != null) {
				final long regionId = rs.getLong("region_id");
				final Region child = regionsById.get(regionId);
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

	private void loadWorkweeks(final DataProxy dataProxy)
			throws ProxyException, SQLException {
		// The inner join drops workweeks with no shift rows, so they never reach the cache.
		dataProxy.setSQLString(
				"select s.schedule_id, s.schedule_mnemonic, " +
						"s.schedule_description, s.annotation, " +
						"d.shift_start_seconds, d.shift_stop_seconds " +
						"from om_schedule s, om_schedule_detail d " +
						"where s.schedule_id = d.schedule_id " +
						"order by s.schedule_id");
		final ResultSet rs = dataProxy.execute();
		long lastWorkweekId = -1;
		Workweek workweek = null;
		while (rs.next()) {
			final long workweekId = rs.getLong("schedule_id");
			if (workweekId != lastWorkweekId) {
				final String name = rs.getString("schedule_mnemonic");
				final String description = rs.getString("schedule_description");
				final String documentation = rs.getString("annotation");
				workweek = new WorkweekImpl(workweekId, name, description);
				workweek.setDocumentation(documentation);
				workweeksById.put(workweekId, workweek);
				lastWorkweekId = workweekId;
			}

			final long shiftStartSecs = rs.getLong("shift_start_seconds");
			final long shiftStopSecs = rs.getLong("shift_stop_seconds");
			final WorkShift shift = fromShiftOffset(shiftStartSecs, shiftStopSecs);
			workweek.addWorkShift(shift);
		}
	}

	private void loadSchedules(final DataProxy dataProxy)
			throws ProxyException, SQLException {

		// Load the time zone offset.
		ZoneId tz;
		try {
			tz = getDbTimeZone(dataProxy);
		}
		catch (final Exception e) {
			throw new IllegalStateException("Unable to load DB time zone offset.", e);
		}

		final long noVal = -1;

		// Load the data.
		dataProxy.setSQLString(
				"select w.workgroup_id, w.workgroup_mnemonic, " +
						"w.region_id, w.schedule_id, " +
						"w.std_offset_seconds, w.dst_offset_seconds, " +
						"w.dst_start_month, w.dst_start_week, w.dst_start_day, " +
						"w.dst_start_hour, w.dst_start_minute, w.dst_start_second, " +
						"w.dst_stop_month, w.dst_stop_week, w.dst_stop_day, " +
						"w.dst_stop_hour, w.dst_stop_minute, w.dst_stop_second, " +
						"w.last_cal_start, w.last_cal_stop, w.last_cal_run_start, " +
						"max(c.stop_date) \"expiry\", e.start_date, e.stop_date " +
						"from om_workgroups w left outer join om_schedule_exceptions e " +
						"on w.workgroup_id = e.workgroup_id, " +
						"om_workgroups w1 left outer join om_calendar c " +
						"on w1.workgroup_id = c.workgroup_id " +
						"where w.schedule_id != " + noVal + " " +
						"and w.workgroup_id = w1.workgroup_id " +
						"group by w.workgroup_id, " +
						"w.workgroup_mnemonic, " +
						"w.region_id, w.schedule_id, " +
						"w.std_offset_seconds, w.dst_offset_seconds, " +
						"w.dst_start_month, w.dst_start_week, w.dst_start_day, " +
						"w.dst_start_hour, w.dst_start_minute, w.dst_start_second, " +
						"w.dst_stop_month, w.dst_stop_week, w.dst_stop_day, " +
						"w.dst_stop_hour, w.dst_stop_minute, w.dst_stop_second, " +
						"w.last_cal_start, w.last_cal_stop, w.last_cal_run_start, " +
						"e.start_date, e.stop_date " +
						"order by w.workgroup_id");
		final ResultSet rs = dataProxy.execute();
		long lastWorkgroupId = -1;
		ScheduleImpl schedule = null;
		while (rs.next()) {
			// Create a new schedule for a new workgroup.
			final long workgroupId = rs.getLong("workgroup_id");
			// Only the first row of a workgroup builds its schedule. The rows after it add
			// exceptions only.
			if (lastWorkgroupId != workgroupId) {
				// Remember the workgroup being processed.
				lastWorkgroupId = workgroupId;

				// Look up the workweek.
				final long workweekId = rs.getLong("schedule_id");
				final Workweek workweek = workweeksById.get(workweekId);

				// Create the time zone.
				final ScheduleTimeZoneImpl timeZone = new ScheduleTimeZoneImpl();

				long offsetSecs = rs.getLong("std_offset_seconds");
				// Whole minutes are kept. Leftover seconds in a stored offset are dropped by the
				// conversion.
				timeZone.setStandardGmtOffsetMinutes((int)TimeUnit.SECOND.convert
						(offsetSecs, TimeUnit.MINUTE));
				final long dstOffsetSec = rs.getLong("dst_offset_seconds");

				// If there's a DST offset, then the daylight saving time observance
				// fields will be populated.
				if (dstOffsetSec != noVal) {
					timeZone.setObservesDst(true);
					timeZone.setDstGmtOffsetMinutes((int)TimeUnit.SECOND.convert
							(dstOffsetSec, TimeUnit.MINUTE));

					final int dstStartMonthNum = rs.getInt("dst_start_month");
					// Stored months run from 1, and the ordinals run from 0. Example: 3 gives the
					// ordinal 2.
					final Month dstStartMonth = Month.fromOrdinal(dstStartMonthNum - 1);
					timeZone.setDstStartMonth(dstStartMonth);

					final int dstStartWeek = rs.getInt("dst_start_week");
					timeZone.setDstStartWeek(dstStartWeek);

					// A start week of 0 (zero) indicates an absolute date starting offset,
					// else a day of the week is the offset.
					final int dstStartDay = rs.getInt("dst_start_day");
					if (dstStartWeek == 0) {
						timeZone.setDstStartDayOfMonth(dstStartDay);
					}
					else {
						// The stored day number counts from Sunday as 1, so the list starts on
						// Sunday and the index is reduced by one. Example: 2 picks Monday.
						final DayOfWeek[] reordered = DayOfWeek.values(DayOfWeek.SUNDAY);
						final DayOfWeek dstStartDayOfWeek = reordered[dstStartDay - 1];
						timeZone.setDstStartDay(dstStartDayOfWeek);
					}

					final int dstStartHour = rs.getInt("dst_start_hour");
					final int dstStartMin = rs.getInt("dst_start_minute");
					final int dstStartSec = rs.getInt("dst_start_second");
					final LocalTime dstStartTime = LocalTime.of(dstStartHour, dstStartMin, dstStartSec);
					timeZone.setDstStartTime(dstStartTime);

					final int dstEndMonthNum = rs.getInt("dst_stop_month");
					final Month dstEndMonth = Month.fromOrdinal(dstEndMonthNum - 1);
					timeZone.setDstEndMonth(dstEndMonth);

					final int dstEndWeek = rs.getInt("dst_stop_week");
					timeZone.setDstEndWeek(dstEndWeek);

					// An end week of 0 (zero) indicates an absolute date ending offset,
					// else a day of the week is the offset.
					final int dstEndDay = rs.getInt("dst_stop_day");
					if (dstEndWeek == 0) {
						timeZone.setDstEndDayOfMonth(dstEndDay);
					}
					else {
						final DayOfWeek[] reordered = DayOfWeek.values(DayOfWeek.SUNDAY);
						final DayOfWeek dstEndDayOfWeek = reordered[dstEndDay - 1];
						timeZone.setDstEndDay(dstEndDayOfWeek);
					}

					final int dstEndHour = rs.getInt("dst_stop_hour");
					final int dstEndMin = rs.getInt("dst_stop_minute");
					final int dstEndSec = rs.getInt("dst_stop_second");
					final LocalTime dstEndTime = LocalTime.of(dstEndHour, dstEndMin, dstEndSec);
					timeZone.setDstEndTime(dstEndTime);
				}

				// Get the automatic calendar generation start date.
				final Timestamp dbStartDate = rs.getTimestamp("last_cal_start");
				// A null in the last calendar start, stop or run column leaves that date unset.
				final ZonedDateTime startDate = toDateTime(dbStartDate, tz);

				// Get the automatic calendar generation end date.
				final Timestamp dbStopDate = rs.getTimestamp("last_cal_stop");
				final ZonedDateTime endDate = toDateTime(dbStopDate, tz);

				// Create the schedule, and add it to the cache.
				schedule = new ScheduleImpl();

				schedule.setWorkweek(workweek);
				schedule.setTimeZone(timeZone);

				// If one of the last cal date ranges is not valid, don't throw an exception.
				final boolean validate24Hours = false;
				final boolean validateStartFirst = true;
				if (startDate != null) {
					schedule.setStartDate(startDate, validate24Hours, validateStartFirst);
				}
				if (endDate != null) {
					schedule.setEndDate(endDate, validate24Hours, validateStartFirst);
				}

				final Timestamp dbLastGenDate = rs.getTimestamp("last_cal_run_start");
				final ZonedDateTime lastGenDate = toDateTime(dbLastGenDate, tz);
				if (lastGenDate != null) {
					schedule.setLastGeneratedDate(lastGenDate);
				}

				// If there's a schedule calendar, there's an expiry date.
				final Timestamp expiry = rs.getTimestamp("expiry");
				if (expiry != null) {
					final ZonedDateTime expiryDate = toDateTime(expiry, tz);
					schedule.setExpiryDate(expiryDate);
				}

				final long regionId = rs.getLong("region_id");
				// Minus one in the region column means the schedule has no region. An ID missing
				// from the cache leaves the region null.
				if (regionId != noVal) {
					final Region region = regionsById.get(regionId);
					schedule.setRegion(region);
				}

				setSchedule(workgroupId, schedule);
			}

			final Timestamp exceptionStart = rs.getTimestamp("start_date");
			final Timestamp exceptionEnd = rs.getTimestamp("stop_date");
			// The exception takes its date from the start timestamp only, so an exception is kept
			// as a span within one day.
			if (exceptionStart != null && exceptionEnd != null) {
				final LocalDate date = exceptionStart.toLocalDateTime().toLocalDate();
				final LocalTime startTime = exceptionStart.toLocalDateTime().toLocalTime();
				final LocalTime endTime = exceptionEnd.toLocalDateTime().toLocalTime();
				final ScheduleException exception =
						new ScheduleExceptionImpl(date, startTime, endTime);
				schedule.addException(exception);
			}
		}
	}

	/**
	 * Sets the schedule.
	 *
	 * @param workgroupId The workgroup ID.
	 * @param schedule    The schedule.
	 */
	public void setSchedule(final long workgroupId,
			final Schedule schedule) {
		schedulesByWgId.put(workgroupId, schedule);
	}

	/**
	 * Updates the calendar for the given workgroup ID for the given date range.
	 *
	 * @param workgroupId The ID of the workgroup whose calendar is to be updated.
	 * @param start       The start date.
	 * @param stop        The stop date.
	 * @throws ProxyException In case of an error while trying to update the calendar.
	 * @throws OMSException   If the creation of the calendar didn't occur.
	 */
	private void updateCalendar(final long workgroupId,
			final Timestamp start,
			final Timestamp stop) throws ProxyException, OMSException {
		final CreateCalendarProxy updateCalsProxy =
				new CreateCalendarProxy(workgroupId, start, stop);
		try {
			updateCalsProxy.execute();
			// A message from the proxy means calendar creation did not happen even though execute
			// returned normally.
			final String errorMessage = updateCalsProxy.getMessage();
			if (errorMessage != null) {
				throw new OMSException(errorMessage);
			}
		}
		finally {
			try {
				updateCalsProxy.close();
			}
			catch (final ProxyException e) {
				LOG.warn("Unable to close update calendars proxy.", e);
			}
		}
	}

	//
	// Region
	//

	private long createRegion(final Region region)
			throws ProxyException {
		validateRegion(region);
		final Collection<RegionalHoliday> holidays = region.getHolidays();
		final Collection<RegionalHolidaySQLData> holidaySqlData =
				toRegionalHolidaySqlData(holidays);
		final Region parent = region.getParent();
		// A null parent ID creates a top-level region. The ID comes back from the proxy and is
		// written onto the region.
		final Long parentId = parent != null ? parent.getID() : null;

		final CreateRegionProxy proxy = getCreateRegionProxy();
		proxy.setMnemonic(region.getMnemonic());
		proxy.setDescription(region.getDescription());
		proxy.setAnnotation(region.getDocumentation());
		proxy.setHolidays(holidaySqlData);
		proxy.setParentId(parentId);
		try {
			proxy.execute();
			final long regionId = proxy.getRegionId();
			region.setID(regionId);

			return regionId;
		}
		finally {
			try {
				proxy.close();
			}
			catch (final ProxyException e) {
				LOG.warn("Unable to close proxy.", e);
			}
		}
	}

	private void updateRegion(final long regionId, final Region region)
			throws ProxyException {
		validateRegion(region);
		final Collection<RegionalHoliday> holidays = region.getHolidays();
		final Collection<RegionalHolidaySQLData> holidaySqlData =
				toRegionalHolidaySqlData(holidays);

		final UpdateRegionProxy proxy = getUpdateRegionProxy();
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
			catch (final ProxyException e) {
				LOG.warn("Unable to close proxy.", e);
			}
		}
	}

	/**
	 * Gets the region creation proxy object.
	 *
	 * @return The create region proxy.
	 */
	protected CreateRegionProxy getCreateRegionProxy() {
		return new CreateRegionProxy();
	}

	/**
	 * Gets the region update proxy object.
	 *
	 * @return The update region proxy. Should never be <code>null</code>.
	 */
	protected UpdateRegionProxy getUpdateRegionProxy() {
		return new UpdateRegionProxy();
	}

	/**
	 * Gets the region delete proxy object.
	 *
	 * @return The delete region proxy. Should never be <code>null</code>.
	 */
	protected DeleteRegionProxy getDeleteRegionProxy() {
		return new DeleteRegionProxy();
	}

	/**
	 * Translates the cache class holidays into a collection of data objects.
	 *
	 * @param holidays The holidays to translate.
	 * @return The data object holidays, or <code>null</code> if there are none.
	 */
	private Collection<RegionalHolidaySQLData> toRegionalHolidaySqlData(final Collection<RegionalHoliday> holidays) {
		final Collection<RegionalHolidaySQLData> holidaySqlData;
		// An empty or null holiday list is sent as null, not as an empty collection. Each holiday
		// is checked before conversion, so one null name or date stops the whole save.
		if (CollectionUtils.isNotEmpty(holidays)) {
			holidaySqlData = new ArrayList<>(holidays.size());
			for (final RegionalHoliday holiday : holidays) {
				validateRegionalHoliday(holiday);
				final Date date = Date.valueOf(holiday.getDate());
				final RegionalHolidaySQLData sqlData =
						new RegionalHolidaySQLData(holiday.getName(), date);
				holidaySqlData.add(sqlData);
			}
		}
		else {
			holidaySqlData = null;
		}
		return holidaySqlData;
	}

	private void validateRegion(final Region region) {
		Validate.notNull(region.getMnemonic(), "Region name is null: %s",
				region);
		Validate.notNull(region.getDescription(), "Region description is " +
				"null: %s", region);
	}

	private void validateRegionalHoliday(final RegionalHoliday holiday) {
		Validate.notNull(holiday.getName(), "Regional holiday name is null: %s",
				holiday);
		Validate.notNull(holiday.getDate(), "Regional holiday date is null: %s",
				holiday);
	}

	private void synchRegionCache(final Region region) {
		// Walk the entire tree of regions, starting from the root of the
		// region's ancestor chain.
		final Region root = getRoot(region);
		putInRegionCache(root);
		synchRegionCacheHier(root);
	}

	private void synchRegionCacheHier(final Region parent) {
		for (final Region child : parent.getChildren()) {
			// Update the child in the cache .
			putInRegionCache(child);

			// Recurse.
			synchRegionCacheHier(child);
		}
	}

	private void putInRegionCache(final Region region) {
		if (region != null) {
			final long id = region.getID();
			if (id != -1) {
				regionsById.put(id, region);
			}
		}
	}

	private static Region getRoot(final Region region) {
		final Region parent = region.getParent();
		if (parent != null) {
			return getRoot(parent);
		}
		else {
			return region;
		}
	}

	//
	// Workweek
	//

	/**
	 * Create a new schedule (workweek) in the database.
	 *
	 * @param workweek Schedule to create.
	 * @return The new workweek ID.
	 * @throws ProxyException In case the creation failed.
	 */
	private long createWorkweek(final Workweek workweek)
			throws ProxyException {
		validateWorkweek(workweek);
		final Collection<WorkShift> workShifts = workweek.getWorkShifts();
		final Collection<WorkweekShiftSQLData> workShiftSqlData = toWorkweekShiftSQLData(workShifts);
		final CreateWorkweekProxy proxy = getCreateWorkweekProxy();
		proxy.setMnemonic(workweek.getMnemonic());
		proxy.setDescription(workweek.getDescription());
		proxy.setAnnotation(workweek.getDocumentation());
		proxy.setShifts(workShiftSqlData);
		try {
			proxy.execute();
			final long workweekId = proxy.getId();
			workweek.setID(workweekId);

			return workweekId;
		}
		finally {
			try {
				proxy.close();
			}
			catch (final ProxyException e) {
				LOG.warn("Unable to close proxy.", e);
			}
		}
	}

	/**
	 * Update the workweek in the database.
	 *
	 * @param workweek Workweek to update.
	 * @throws ProxyException In case the update failed.
	 */
	private void updateWorkweek(final long workweekId, final Workweek workweek)
			throws ProxyException {
		validateWorkweek(workweek);
		final Collection<WorkShift> workShifts = workweek.getWorkShifts();
		final Collection<WorkweekShiftSQLData> workShiftSqlData =
				toWorkweekShiftSQLData(workShifts);
		final UpdateWorkweekProxy proxy = getUpdateWorkweekProxy();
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
			catch (final ProxyException e) {
				LOG.warn("Unable to close proxy.", e);
			}
		}
	}

	/**
	 * Gets the working workweek creation proxy object.
	 *
	 * @return The create working workweek proxy.
	 */
	protected CreateWorkweekProxy getCreateWorkweekProxy() {
		return new CreateWorkweekProxy();
	}

	/**
	 * Gets the working workweek update proxy object.
	 *
	 * @return The update working workweek proxy. Should never be <code>null</code>.
	 */
	protected UpdateWorkweekProxy getUpdateWorkweekProxy() {
		return new UpdateWorkweekProxy();
	}

	/**
	 * Gets the working workweek delete proxy object.
	 *
	 * @return The delete working workweek proxy. Should never be <code>null</code>.
	 */
	protected DeleteWorkweekProxy getDeleteWorkweekProxy() {
		return new DeleteWorkweekProxy();
	}

	/**
	 * Validates the workweek.
	 *
	 * @throws IllegalArgumentException In case one of the attributes failed the validation.
	 */
	private void validateWorkweek(final Workweek workweek)
			throws IllegalArgumentException {
		Validate.notNull(workweek.getMnemonic(), "Workweek name is null: %s",
				workweek);
		Validate.notNull(workweek.getDescription(), "Workweek description is " +
				"null: %s", workweek);
		// A workweek must have at least one shift. Without one its row could not come back through
		// the inner join used on load.
		if (CollectionUtils.isEmpty(workweek.getWorkShifts())) {
			throw new IllegalArgumentException("Workweek contains no work " +
					"shifts: " + workweek);
		}
	}

	private Collection<WorkweekShiftSQLData> toWorkweekShiftSQLData(final Collection<WorkShift> workShifts) {
		final Collection<WorkweekShiftSQLData> shiftSqlData = new ArrayList<>(workShifts.size());
		for (final WorkShift shift : workShifts) {
			final DayOfWeek day = shift.getDay();
			final LocalTime startTime = shift.getStartTime();
			final LocalTime endTime = shift.getEndTime();

			// Validate the shift.
			validateWorkShift(day, startTime, endTime);

			// Each shift row has a start/end offset. The start/end offset value is a way
			// to store the day of the week and the time of day in one column. The
			// start/end offset value is a the number of seconds that have elapsed from
			// midnight on Monday moving toward Sunday.
			// ex: What's the shift start offset for Wednesday from midnight to 9:00 a.m.?
			// 9h * 3600s + 0m * 60 + 0s = 32400s
			// Monday midnight = 0s
			// Monday from midnight to 9:00 a.m. = 32400s
			// Tuesday midnight = 86400s
			// Tuesday from midnight to 9:00 a.m. = 32400s, so 86400s +  32400s
			// Wednesday midnight = 172800s
			// Wednesday from midnight to 9:00 a.m. 172800s + 32400s = 205200s
			// Wednesday midnight to 9:00 a.m. = 205,200 seconds from Monday midnight
			final long startSecs = toShiftOffset(day, startTime);
			final long stopSecs = toShiftOffset(day, endTime);

			shiftSqlData.add(new WorkweekShiftSQLData(startSecs, stopSecs));
		}
		return shiftSqlData;
	}

	private void validateWorkShift(final DayOfWeek day,
			final LocalTime startTime, final LocalTime endTime) throws IllegalArgumentException {
		Validate.notNull(day, "Work shift day is null.");
		Validate.notNull(startTime, "Work shift start time is null.");
		Validate.notNull(endTime, "Work shift end time is null.");
	}

	//
	// Time zone methods
	//

	/**
	 * Gets the OMS database time zone offset from the om_parameter table.
	 *
	 * @param proxy The proxy to use.
	 * @return The time zone offset.
	 */
	private ZoneId getDbTimeZone(final DataProxy proxy)
			throws ProxyException, SQLException {

		proxy.setSQLString("select value from om_parameter where mnemonic = 'oms_timezone'");
		final ResultSet rs = proxy.execute();
		// The result of next() is not checked, so the om_parameter row must exist.
		rs.next();
		final String value = rs.getString("value");

		// The parameter holds a signed offset in seconds. Example: 19800 gives 5 hours and 30
		// minutes, that is +05:30. A missing row or a value that is not a number throws, and
		// loadSchedules turns that into IllegalStateException.
		final long offsetSecs = Long.valueOf(value);
		final int hours = (int)TimeUnit.SECOND.getUnitPart(offsetSecs, TimeUnit.HOUR);
		final int minutes = (int)TimeUnit.SECOND.getUnitPart(offsetSecs, TimeUnit.MINUTE);
		return ZoneOffset.ofHoursMinutes(hours, minutes);
	}

	private ZonedDateTime toDateTime(final Timestamp timestamp,
			final ZoneId tz) {
		if (timestamp == null) {
			return null;
		}
		// Database timestamps carry no zone. The wall-clock value is read as is and tagged with
		// the database offset, with no shift in time.
		final LocalDateTime localDate = timestamp.toLocalDateTime();
		return localDate.atZone(tz);
	}

	//
	// Shifts
	//

	/**
	 * Gets the work shift for the given start and end offsets.
	 *
	 * @param startOffset The shift start offset; measured in seconds starting with midnight Monday
	 *                    working toward Sunday.
	 * @param endOffset   The shift end offset.
	 * @return The work shift.
	 * @throws IllegalStateException If the start and end offsets have different days.
	 */
	private WorkShift fromShiftOffset(final long startOffset,
			final long endOffset) {
		final DayOfWeek startDay = getDayOfWeek(startOffset);
		final DayOfWeek endDay = getDayOfWeek(endOffset);
		// A stored shift must start and end on the same weekday. A row crossing midnight makes the
		// whole workweek load fail and stops the rows after it.
		if (startDay != endDay) {
			throw new IllegalStateException("Day " + startDay +
					" from start offset " + startOffset + " <> day " + endDay +
					" from end offset " + endOffset);
		}
		final LocalTime startTime = getTime(startOffset);
		final LocalTime endTime = getTime(endOffset);
		return new WorkShiftImpl(startDay, startTime, endTime);
	}

	/**
	 * Gets the day of the week for the given offset.
	 *
	 * @param offset The offset whose day of the week is to be returned.
	 * @return The day of the week.
	 */
	private DayOfWeek getDayOfWeek(final long offset) {
		// Whole days in the offset pick the weekday counted from Monday. Example: 205200 seconds
		// is 2 whole days, which gives Wednesday.
		final int numDays = (int)TimeUnit.SECOND.getUnitPart(offset, TimeUnit.DAY);
		return DayOfWeek.MONDAY.plusDays(numDays);
	}

	/**
	 * Gets the time for the given offset.
	 *
	 * @param offset The offset whose local time is to be returned.
	 * @return The time.
	 */
	private LocalTime getTime(final long offset) {
		// Each unit part is the remainder within the next larger unit, so the day is dropped.
		// Example: 205200 seconds gives 9 hours, 0 minutes and 0 seconds, that is 09:00.
		final int hours = (int)TimeUnit.SECOND.getUnitPart(offset, TimeUnit.HOUR);
		final int minutes = (int)TimeUnit.SECOND.getUnitPart(offset, TimeUnit.MINUTE);
		final int seconds = (int)TimeUnit.SECOND.getUnitPart(offset,
				TimeUnit.SECOND);
		return LocalTime.of(hours, minutes, seconds);
	}

	/**
	 * Gets the shift offset for the given day of the week and time.
	 *
	 * @param day  The day of the week.
	 * @param time The time.
	 * @return The offset in seconds.
	 */
	private long toShiftOffset(final DayOfWeek day, final LocalTime time) {
		// Offset is seconds from Monday midnight and relies on the shown DayOfWeek ordinal
		// counting from Monday as 0. Example: Wednesday 09:00 is 2 * 86400 + 9 * 3600 = 205200
		// seconds.
		final long daysSecs = (long)TimeUnit.DAY.convert(day.ordinal(), TimeUnit.SECOND);
		final long hoursSecs = (long)TimeUnit.HOUR.convert(time.getHour(),
				TimeUnit.SECOND);
		final long minutesSecs = (long)TimeUnit.MINUTE.convert(time.getMinute(),
				TimeUnit.SECOND);
		final int secs = time.getSecond();
		return daysSecs + hoursSecs + minutesSecs + secs;
	}
}
