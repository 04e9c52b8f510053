package oracle.communications.ordermanagement.datadictionary;

import com.brivanex.oms.model.datadictionary.DVDateFormat;
import com.brivanex.oms.model.datadictionary.DVDateTimeFormat;
import com.brivanex.oms.model.datadictionary.DataFormat;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;
import com.brivanex.oms.model.datadictionary.DataType;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.util.metadata.MetaDataAccessor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This object maintains database date/time formatters
 */
public class DataBaseFormatFactory extends DataFormatFactory {

    private static final Log LOG = LogFactory.getLog(DataBaseFormatFactory.class);
    private static final String DATE_FORMAT = "yyyy.MM.dd.HH:mm:ss";
    private static ThreadLocal<DateFormat> threadLocalDatabaseFormat =
            new ThreadLocal<DateFormat>();
    private static ThreadLocal<DateFormat> threadLocalTimestampFormat =
            new ThreadLocal<DateFormat>();
    private static ThreadLocal<DateFormat> threadLocalParserFormat =
            new ThreadLocal<DateFormat>();


    /**
     * resolves the timezone of the database
     */
    private static MetaDataAccessor<TimeZone> dbTimeZoneAccessor = null;
    /**
     * timezone of the database; almost always the timezone of the host we are running
     * on but not necessarily so.
     */
    protected TimeZone dbTimeZone = null;
    /*
     * timestamp format used when *shifting*; bypassing automatic date parsing
     */
    private DateFormat timestampFormat;
    /**
     * how we format the values we send to the database; same idea as the timestamp
     * formatter except explicitly set in the dbTimeZone
     */
    private DateFormat databaseFormat;
    /**
     * how we format the local timestring before converting to a database timestring
     */
    private DateFormat localParser;

    /**
     * Creates a new instance of DataBaseFormatFactory
     *
     * @param dbTimeZone the timeZone of the database - the localParser will assume
     *                   strings to be in the system default timezone so the timestamp
     *                   strings will get converted before being sent to the database, as
     *                   will any timestrings from the database (for best results).
     */
    protected DataBaseFormatFactory(TimeZone dbTimeZone) {
        super(Locale.US);
        this.dbTimeZone = dbTimeZone;
        // The formatters are reused per thread because SimpleDateFormat is not thread-safe. Every
        // factory created on the same thread shares these objects.
        timestampFormat = threadLocalTimestampFormat.get();
        if (null == timestampFormat) {
            timestampFormat = new SimpleDateFormat(DATE_FORMAT);
            threadLocalTimestampFormat.set(timestampFormat);
        }
        databaseFormat = threadLocalDatabaseFormat.get();
        if (null == databaseFormat) {
            databaseFormat = new SimpleDateFormat(DATE_FORMAT);
            threadLocalDatabaseFormat.set(databaseFormat);
        }
        localParser = threadLocalParserFormat.get();
        if(null == localParser){
            localParser =
                    new SimpleDateFormat(DATE_FORMAT + " z");
            threadLocalParserFormat.set(localParser);
        }
        // The time zone is set on every construction, so the last factory built on a thread
        // decides the zone of the formatters that thread shares.
        timestampFormat.setTimeZone(dbTimeZone);
        databaseFormat.setTimeZone(dbTimeZone);
        // Strings handed to toDatabaseDateTime are read in the JVM default zone, unless they carry
        // their own zone suffix.
        localParser.setTimeZone(TimeZone.getDefault());

    }

    @Override
    protected DataFormat newDataFormat(Object key, Locale locale) {
        if (key != null && key instanceof Integer) {

            Integer dataType = (Integer) key;

            // Type 3 uses the plain date format. Type 11 also gets the database time zone. Any
            // other key, or a non-Integer key, is passed to the superclass.
            switch (dataType.intValue()) {
                case DataType.DATE:
                    return new DVDateFormat(locale, DATE_FORMAT);
                case DataType.DATETIME:
                    DVDateTimeFormat dtFormat =
                            new DVDateTimeFormat(locale, DATE_FORMAT);
                    dtFormat.setTimeZone(this.dbTimeZone);
                    return dtFormat;
                default:
                    return super.newDataFormat(key, locale);
            }

        }
        return super.newDataFormat(key, locale);
    }

    /**
     * returns the modified timestamp for a timestamp argument.
     */
    public Date shiftTimestamp(Timestamp ts) {

        return ts != null ? shiftTimestamp(ts.toString()) : null;

    }

    /**
     * binds the date as a timestamp in the database's timezone, or SQL NULL if the
     * date is null.
     */
    public void bindTimestampOnCallableStatement(
            CallableStatement statement, String bindName, Date date) throws SQLException {

        if (date == null) {
            statement.setNull(bindName, java.sql.Types.TIMESTAMP);
        } else {

            // The copy keeps the instant. The database-zone calendar tells the driver which zone
            // to use for the wall-clock value it writes.
            Timestamp shiftedTimestamp = new Timestamp(date.getTime());

            Calendar dbTZCal = getDBTZCalendar(date, shiftedTimestamp);

            statement.setTimestamp(bindName, shiftedTimestamp, dbTZCal);
        }
    }

    /**
     * binds the date as a timestamp in the database's timezone, or SQL NULL if the
     * date is null.
     */
    public void bindTimestampOnCallableStatement(
            CallableStatement statement, int bindPosition, Date date) throws SQLException {

        if (date == null) {
            statement.setNull(bindPosition, java.sql.Types.TIMESTAMP);
        } else {
            Timestamp shiftedTimestamp = new Timestamp(date.getTime());
            Calendar dbTZCal = getDBTZCalendar(date, shiftedTimestamp);
            statement.setTimestamp(bindPosition, shiftedTimestamp, dbTZCal);
        }
    }

    /**
     * Besides returning a calendar in the database zone, this copies the nanoseconds from a
     * Timestamp argument onto shiftedTimestamp, because the millisecond constructor drops
     * sub-millisecond precision.
     */
    private Calendar getDBTZCalendar(Date date, Timestamp shiftedTimestamp) {

        Calendar dbTZCal = Calendar.getInstance(dbTimeZone);

        if(date instanceof Timestamp){
            int nanos = ((Timestamp)date).getNanos();
            shiftedTimestamp.setNanos(nanos);
        }
        return dbTZCal;
    }
    /**
     * returns the modified timestamp for a timestamp argument.
     */
    public Date shiftTimestamp(String ts) {

        // strip the fractional seconds from the timestamp; replace the hyphens with dots
        if (ts == null) {
            return null;
        } else {

            String timeStamp = ts;

            // The check idx > 0 strips the fractional part only when a dot appears after the first
            // character. For example, "2020-01-02 03:04:05.123" becomes "2020.01.02.03:04:05".
            int idx = timeStamp.lastIndexOf('.');

            if (idx > 0) {
                timeStamp = timeStamp.substring(0, timeStamp.lastIndexOf('.'));
            }

            timeStamp = timeStamp.replace('-', '.');
            timeStamp = timeStamp.replace(' ', '.');

            try {
                return timestampFormat.parse(timeStamp);
            } catch (ParseException ex) {
                // An unparseable string yields null instead of an exception.
                return null;
            }
        }
    }

    /**
     * Converts a timestamp in server time to UI time
     */
    public Date shiftOMSDateTime(String ts) {

        if (ts == null) {
            return null;
        } else {
            try {
                // Unlike shiftTimestamp, the input is parsed as is, so it must already be in the
                // yyyy.MM.dd.HH:mm:ss form.
                return timestampFormat.parse(ts);
            } catch (ParseException ex) {
                return null;
            }
        }
    }

    /**
     * Converts a timestamp in UI time to Server Time
     */
    public String toDatabaseDateTime(String serverDatetime) {
        if (serverDatetime == null) {
            return null;
        }
        try {
            Date date = localParser.parse(serverDatetime);
            return databaseFormat.format(date);
        } catch (ParseException ex) {
            // When parsing fails, the input is returned unchanged rather than null.
            return serverDatetime;
        }
    }

    /**
     * Converts a date to server Time
     */
    public String toDatabaseDateTime(Date serverDatetime) {
        if (serverDatetime == null) {
            return null;
        }
        return databaseFormat.format(serverDatetime);
    }

    // one factory per thread; replaced whenever a refresh is signalled
    private static ThreadLocal<DataBaseFormatFactory> threadLocalDataBaseFormatFactory =
            initThreadLocalDataBaseFormatFactory();

    static {
        RefreshListenerRegistry refreshListenerRegistry =
                ListenerRegistryFactory.getRefreshListenerRegistry();
        if (refreshListenerRegistry != null) {

            refreshListenerRegistry.addListener(new RefreshListener() {
                public void refresh() {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Clearing threadlocal DatabaseFormatFactory");
                    }
                    // A new ThreadLocal makes every thread build a fresh factory on its next
                    // instance() call, picking up the time zone as it is then resolved.
                    setThreadLocalDataBaseFormatFactory(initThreadLocalDataBaseFormatFactory());
                }
            });
        }
    }

    private static ThreadLocal<DataBaseFormatFactory> initThreadLocalDataBaseFormatFactory() {
        return new ThreadLocal<DataBaseFormatFactory>() {
            @Override
            protected synchronized DataBaseFormatFactory initialValue() {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("creating new thread local DataBaseFormatFactory");
                }
                // setMetaDataAccessor must be called before the first instance() call on any
                // thread, or this dereferences null.
                return new DataBaseFormatFactory(dbTimeZoneAccessor.resolve());
            }
        };

    }

    private static void setThreadLocalDataBaseFormatFactory(
            ThreadLocal<DataBaseFormatFactory> threadLocalDataBaseFormatFactory) {
        DataBaseFormatFactory.threadLocalDataBaseFormatFactory = threadLocalDataBaseFormatFactory;
    }

    public static DataBaseFormatFactory instance() {

        return threadLocalDataBaseFormatFactory.get();
    }

    public static void setMetaDataAccessor(MetaDataAccessor<TimeZone> dbTimeZoneAccessor) {
        DataBaseFormatFactory.dbTimeZoneAccessor = dbTimeZoneAccessor;
    }

    /**
     * get the date format string
     */
    public static String getDateFormat() {
        return DATE_FORMAT;
    }
}
