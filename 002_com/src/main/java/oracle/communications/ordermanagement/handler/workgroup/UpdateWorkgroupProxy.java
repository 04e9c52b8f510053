package oracle.communications.ordermanagement.handler.workgroup;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;

import oracle.communications.ordermanagement.dataaccesslayer.ORADataFactory;
import oracle.sql.ORAData;

/**
 * The custom proxy class for updating workgroup with region and schedule.
 * 
 */
public class UpdateWorkgroupProxy extends CallableProxy {

    /**
     * Null ID. Used when inactive values are passed to custom SQL types.
     * 
     */
    public static final long NO_ID = -1;

    /**
     * Empty time zone info data. Used when inactive time zone info data is passed to custom SQL types.
     * 
     */
    public static final TimeZoneInfoSQLData NO_TIMEZONE_INFO = new TimeZoneInfoSQLData();

    /**
     * Placeholder date (4712-12-31). Used when inactive date is passed to custom SQL types.
     * 
     */
    public static final Timestamp NO_DATE;

    /**
     * Type for workgroup users collection.
     * 
     */
    private static final String WORKGROUP_USERS_TYPE = "OM_T_WORKGROUP_USERS";

    /**
     * Type for schedule exceptions collection.
     * 
     */
    private static final String SCHEDULE_EXCEPTIONS_TYPE = "OM_T_SCHEDULE_EXCEPTIONS";

    /**
     * SQL query used in the proxy.
     * 
     */
    private static final String SQL = "begin om_user_privilege_pkg.assign_workgroup_to_users(?, ?, 'Y'); om_workgroup_pkg.update_workgroup(?, ?, ?, ?, ?, ?, ?); end;";

    static {
        // The calendar uses the default time zone, so the instant behind NO_DATE depends on the
        // JVM zone setting.
        Calendar cal = new GregorianCalendar(4712, Calendar.DECEMBER, 31, 0, 0, 0);

        NO_DATE = new Timestamp(cal.getTimeInMillis());
    }

    /**
     * Enumeration for proxy query parameters.
     * 
     */
    private enum Parameter {

        /**
         * Indexes follow the placeholders across both procedure calls in SQL. USERS and
         * USER_WORKGROUP_ID are 1 and 2 for the first call, and WORKGROUP_ID through STOP_DATE are
         * 3 to 9 for the second. The literal 'Y' takes no index.
         */
        USERS,
        USER_WORKGROUP_ID,
        WORKGROUP_ID,
        SCHEDULE_ID,
        REGION_ID,
        EXCEPTIONS,
        TIME_ZONE,
        START_DATE,
        STOP_DATE;

        /**
         * JDBC indexes are 1-based, so USERS (ordinal 0) binds placeholder 1 and STOP_DATE
         * (ordinal 8) binds placeholder 9.
         */
        public int getIndex() {
            return ordinal() + 1;
        }
    }

    private Collection<String> userNames;
    private long workgroupId;
    /**
     * Defaults to NO_ID so a proxy that never sets these still binds a value, not zero.
     */
    private long scheduleId = NO_ID;
    private long regionId = NO_ID;
    private Collection<ScheduleExceptionSQLData> scheduleExceptions;
    /**
     * The defaults are the shared placeholders. The constructor overwrites them with whatever is
     * passed, including null, and nulls are replaced again when binding.
     */
    private TimeZoneInfoSQLData tzInfoData = NO_TIMEZONE_INFO;
    private Timestamp startDate = NO_DATE;
    private Timestamp stopDate = NO_DATE;

    public UpdateWorkgroupProxy() {
    }

    public UpdateWorkgroupProxy(long workgroupId, Collection<String> userNames, long scheduleId, long regionId,
            Collection<ScheduleExceptionSQLData> scheduleExceptions, TimeZoneInfoSQLData tzInfoData, Timestamp startDate, Timestamp stopDate) {
        setWorkgroupId(workgroupId);
        setUserNames(userNames);
        setScheduleId(scheduleId);
        setRegionId(regionId);
        setScheduleExceptions(scheduleExceptions);
        setTimeZoneInfoData(tzInfoData);
        setStartDate(startDate);
        setStopDate(stopDate);
    }

    /**
     * Sets proxy specific query variables.
     * 
     * @param statement
     *            reference to statement object
     */
    @Override
    protected void prepareStatement(CallableStatement statement) throws SQLException {

        // getUserNames never returns null, so no users set means an empty array is sent to the
        // first procedure.
        ORAData userData = ORADataFactory.createArray(getUserNames(), WORKGROUP_USERS_TYPE);
        statement.setObject(Parameter.USERS.getIndex(), userData);

        // The same workgroup ID is bound twice, once for each procedure call in the block.
        statement.setLong(Parameter.USER_WORKGROUP_ID.getIndex(), workgroupId);
        statement.setLong(Parameter.WORKGROUP_ID.getIndex(), workgroupId);
        // scheduleId and regionId are bound as plain longs. An unset value reaches the procedure
        // as NO_ID (-1), never as SQL NULL.
        statement.setLong(Parameter.SCHEDULE_ID.getIndex(), scheduleId);
        statement.setLong(Parameter.REGION_ID.getIndex(), regionId);

        ORAData exceptionData = ORADataFactory.createArray(getScheduleExceptions(), SCHEDULE_EXCEPTIONS_TYPE);
        statement.setObject(Parameter.EXCEPTIONS.getIndex(), exceptionData);

        TimeZoneInfoSQLData tzData = getTimeZoneInfoData();

        // A null time zone is replaced by the shared empty NO_TIMEZONE_INFO instance, so the
        // parameter is never bound as NULL.
        if (tzData != null) {
            statement.setObject(Parameter.TIME_ZONE.getIndex(), tzData);
        } else {
            statement.setObject(Parameter.TIME_ZONE.getIndex(), NO_TIMEZONE_INFO);
        }

        Timestamp startDate = getStartDate();

        // A null start or stop date is sent as the NO_DATE placeholder, so the procedure always
        // receives a timestamp.
        if (startDate != null) {
            statement.setTimestamp(Parameter.START_DATE.getIndex(), startDate);
        } else {
            statement.setTimestamp(Parameter.START_DATE.getIndex(), NO_DATE);
        }

        Timestamp stopDate = getStopDate();

        if (stopDate != null) {
            statement.setTimestamp(Parameter.STOP_DATE.getIndex(), stopDate);
        } else {
            statement.setTimestamp(Parameter.STOP_DATE.getIndex(), NO_DATE);
        }
    }

    /**
     * Gets the output values from a statement.
     * 
     * @param statement
     *            reference to statement object
     * @return outputted fetched values
     */
    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        // Neither procedure call has output parameters, so nothing is returned.
        return null;
    }

    /**
     * Forms the SQL string based on the specified parameters.
     * 
     * @return ready SQL string
     * 
     * @throws Exception
     */
    @Override
    protected String formSQL() throws Exception {
        return SQL;
    }

    /**
     * Sets the user names.
     * 
     * @param userNames
     *            workgroup user names
     */
    public void setUserNames(Collection<String> userNames) {
        this.userNames = userNames;
    }

    /**
     * Gets the user names.
     * 
     * @return workgroup user names
     */
    public Collection<String> getUserNames() {
        // Returns an immutable empty list when no names were set. Callers must not modify the
        // result in that case.
        Collection<String> notNull;

        if (userNames != null) {
            notNull = userNames;
        } else {
            notNull = Collections.emptyList();
        }

        return notNull;
    }

    /**
     * Sets the workgroup ID.
     * 
     * @param workgroupId
     *            workgroup ID
     */
    public void setWorkgroupId(long workgroupId) {
        this.workgroupId = workgroupId;
    }

    /**
     * Gets the workgroup ID.
     * 
     * @return workgroup ID
     */
    public long getWorkgroupId() {
        return workgroupId;
    }

    /**
     * Sets the schedule ID.
     * 
     * @param scheduleId
     *            workgroup schedule ID
     */
    public void setScheduleId(long scheduleId) {
        this.scheduleId = scheduleId;
    }

    /**
     * Gets the schedule ID.
     * 
     * @return workgroup schedule ID
     */
    public long getScheduleId() {
        return scheduleId;
    }

    /**
     * Sets the region ID.
     * 
     * @param regionId
     *            workgroup region ID
     */
    public void setRegionId(long regionId) {
        this.regionId = regionId;
    }

    /**
     * Gets the region ID.
     * 
     * @return workgroup region ID
     */
    public long getRegionId() {
        return regionId;
    }

    /**
     * Sets the schedule exceptions.
     * 
     * @param scheduleExceptions
     *            workgroup schedule exceptions
     */
    public void setScheduleExceptions(Collection<ScheduleExceptionSQLData> scheduleExceptions) {
        this.scheduleExceptions = scheduleExceptions;
    }

    /**
     * Gets the schedule exceptions.
     * 
     * @return workgroup schedule exceptions
     */
    public Collection<ScheduleExceptionSQLData> getScheduleExceptions() {
        // Unset exceptions become an immutable empty list, which is bound as an empty array.
        Collection<ScheduleExceptionSQLData> notNull;

        if (scheduleExceptions != null) {
            notNull = scheduleExceptions;
        } else {
            notNull = Collections.emptyList();
        }

        return notNull;
    }

    /**
     * Sets the time zone info data.
     * 
     * @param tzInfoData
     *            workgroup time zone info data
     */
    public void setTimeZoneInfoData(TimeZoneInfoSQLData tzInfoData) {
        this.tzInfoData = tzInfoData;
    }

    /**
     * Gets the time zone info data.
     * 
     * @return workgroup time zone info data
     */
    public TimeZoneInfoSQLData getTimeZoneInfoData() {
        return tzInfoData;
    }

    /**
     * Sets the start date.
     * 
     * @param startDate
     *            workgroup start date
     */
    public void setStartDate(Timestamp startDate) {
        this.startDate = startDate;
    }

    /**
     * Gets the start date.
     * 
     * @return workgroup start date
     */
    public Timestamp getStartDate() {
        return startDate;
    }

    /**
     * Sets the stop date.
     * 
     * @param stopDate
     *            workgroup stop date
     */
    public void setStopDate(Timestamp stopDate) {
        this.stopDate = stopDate;
    }

    /**
     * Gets the stop date.
     * 
     * @return workgroup stop date
     */
    public Timestamp getStopDate() {
        return stopDate;
    }
}
