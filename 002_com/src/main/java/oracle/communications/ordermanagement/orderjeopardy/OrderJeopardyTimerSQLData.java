package oracle.communications.ordermanagement.orderjeopardy;

import java.io.Serializable;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.sql.Timestamp;
import java.util.Date;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;

/**
 * Represents a SQL Data object for the Order Jeopardy timer. It is the representation of for the java object of type
 * OrderJeopardyTimer in the database. This object is used for saving or retrieving data from the database.
 * 
 * 
 */
public class OrderJeopardyTimerSQLData extends OrderJeopardyTimer implements SQLData, Serializable {

    private static final long serialVersionUID = 8379187758023156487L;

    public final static String SQL_TYPE = "OM_T_ORDER_JEOPARDY_TIMER";
    private boolean isIdNew = false;

    /**
     * Create a OrderJeopardyTimerSQLData.
     */
    public OrderJeopardyTimerSQLData() {
        // Placeholder values that readSQL overwrites.
        super(-1, "", null);
    }

    public OrderJeopardyTimerSQLData(final long orderId, final String timerMnemonic, final long notificationId, final Date timerStart,
            final Date jeopardyDate, final long postponeTotal, final long postponeCount, final Date pauseStart, final long pauseTotal,
            final boolean dispatched, final int action) {
        super(orderId, timerMnemonic, timerStart);
        setNotificationId(notificationId);
        setJeopardyDate(jeopardyDate);
        setPostponeTotal(postponeTotal);
        setPostponeCount(postponeCount);
        setPauseStart(pauseStart);
        setPauseTotal(pauseTotal);
        setDispatched(dispatched);
        setAction(action);
    }

    /**
     * Get corresponding SQL Type name in IM/Database, {@code OM_T_ORDER_JEOPARDY_TIMER}
     * 
     * @return database side SQL Type name, should be OM_T_ORDER_JEOPARDY_TIMER
     * @throws SQLException
     *             SQLException
     */
    @Override
    public String getSQLTypeName() throws SQLException {
        return SQL_TYPE;
    }

    /**
     * Read the SQL Data from the SQL Input, Implement the SQLData interface to read the object type from the database.
     * 
     * @param stream
     *            the stream to read data from
     * @param typeName
     *            the type name
     * @throws SQLException
     *             SQLException
     */
    @Override
    public void readSQL(final SQLInput stream, final String typeName) throws SQLException {
        setOrderId(stream.readLong());
        setTimerMnemonic(stream.readString());
        setNotificationId(stream.readLong());
        //convert database time to server time
        setTimerStart(fromTimeStampInDatabaseTimeZone(stream.readTimestamp()));
        //convert database time to server time
        setJeopardyDate(fromTimeStampInDatabaseTimeZone(stream.readTimestamp()));
        setPostponeTotal(stream.readLong());
        setPostponeCount(stream.readLong());
        //convert database time to server time
        setPauseStart(fromTimeStampInDatabaseTimeZone(stream.readTimestamp()));
        setPauseTotal(stream.readLong());
        setDispatched("Y".equalsIgnoreCase(stream.readString()));
        setAction(stream.readInt());
        // Only "Y", ignoring case, means true, so a null value reads as false here, unlike the
        // event class.
        this.isIdNew = "Y".equalsIgnoreCase(stream.readString());
    }

    /**
     * Write the SQL Data to the SQL Output, Implement the SQLData interface to write the object type to the database.
     * 
     * @param stream
     *            the stream to write data to
     * @throws SQLException
     *             SQLException
     */
    @Override
    public void writeSQL(final SQLOutput stream) throws SQLException {
        stream.writeLong(getOrderId());
        stream.writeString(getTimerMnemonic());
        stream.writeLong(getNotificationId());
        //convert server time to database time
        stream.writeTimestamp(toTimeStampInDatabaseTimeZone(getTimerStart()));
        //convert server time to database time
        stream.writeTimestamp(toTimeStampInDatabaseTimeZone(getJeopardyDate()));
        stream.writeLong(getPostponeTotal());
        stream.writeLong(getPostponeCount());
        //convert server time to database time
        stream.writeTimestamp(toTimeStampInDatabaseTimeZone(getPauseStart()));
        stream.writeLong(getPauseTotal());
        stream.writeString(isDispatched() ? "Y" : "N");
        // Assumes getAction() returns a non-null value.
        stream.writeInt(getAction().value());
        stream.writeString(this.isIdNew() ? "Y" : "N");
    }

    /**
     * String representation of this object.
     * 
     * @return String
     */
    @Override
    public String toString() {
        return "OrderJeopardyTimerSQLData : " + "OrderId: " + getOrderId() + ", TimerMnemonic: " + getTimerMnemonic() + ", NotificationId: "
                + getNotificationId() + ", TimerStart: " + getTimerStart() + ", JeopardyDate: " + getJeopardyDate() + ", PostponeTotal: "
                + getPostponeTotal() + ", PostponeCount: " + getPostponeCount() + ", PauseStart: " + getPauseStart() + ", PauseTotal: " + getPauseTotal()
                + ", Dispatched: " + isDispatched() + ", Action: " + getAction() + ", isIdNew: " + isIdNew();
    }

    public boolean isIdNew() {
        return this.isIdNew;
    }

    /**
     * convert time Stamp from database time zone to Date in server time
     * 
     * @param dbTimestamp
     *            timestamp retrieved from database
     * @return timestamp in the server time
     */
    public static Date fromTimeStampInDatabaseTimeZone(final Timestamp dbTimestamp) {
        if (dbTimestamp == null) {
            return null;
        }

        //preserve the milliseconds, the shifted date is only accurate to the second
        final long millisec = ((dbTimestamp.getTime() % 1000));
        final Date dateToSeconds = DataBaseFormatFactory.instance().shiftTimestamp(dbTimestamp);
        return new Date(dateToSeconds.getTime() + millisec);
    }

    /**
     * convert Date in server time to Time Stamp in database time zone
     * 
     * @param serverDate
     *            date in the server time
     * @return timestamp in the database time zone
     */
    public static Timestamp toTimeStampInDatabaseTimeZone(final Date serverDate) {
        if (serverDate == null) {
            return null;
        }

        //preserve the milliseconds, padded to three digits for the fractional part
        final String millisec = String.format("%03d", serverDate.getTime() % 1000);
        //split the database date-time string into year, month, day and time parts
        final String[] yyyyMmDdTime = DataBaseFormatFactory.instance().toDatabaseDateTime(serverDate).split("\\.");
        //join the date parts with '-', the time with a space and add milliseconds
        final String s = yyyyMmDdTime[0] + "-" + yyyyMmDdTime[1] + "-" + yyyyMmDdTime[2] + " " + yyyyMmDdTime[3] + "." + millisec;

        return Timestamp.valueOf(s);
    }

}
