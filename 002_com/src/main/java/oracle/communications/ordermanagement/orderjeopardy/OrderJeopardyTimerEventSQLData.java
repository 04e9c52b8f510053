package oracle.communications.ordermanagement.orderjeopardy;

import java.io.Serializable;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.util.Date;

/**
 * Represents a SQL Data object for the Order Jeopardy timer event. It is the representation of for the java object of
 * type OrderJeopardyTimerEvent in the database. This object is used for saving or retrieving data from the database.
 * 
 * 
 */
public class OrderJeopardyTimerEventSQLData extends OrderJeopardyTimerEvent implements SQLData, Serializable {

    private static final long serialVersionUID = 8379187758034256487L;

    public final static String SQL_TYPE = "OM_T_JEOPARDY_TIMER_EVENT";
    private String ruleName = null;
    private String viewName = null;
    private boolean status = true;
    private long priority = 1;
    private boolean isEmail = false;
    private Date jeopardyDate = new Date();

    /**
     * Create a OrderJeopardyTimerEventSQLData.
     */
    public OrderJeopardyTimerEventSQLData() {
        // The "-1,-1" event ID satisfies the parent's parsing, so the driver can construct an
        // instance before readSQL fills it.
        super(-1, "-1,-1");
    }

    public OrderJeopardyTimerEventSQLData(final long orderId, final String eventId, final String ruleName, final String viewName, final boolean status,
            final long priority, final boolean isEmail, final Date jeopardyDate) {
        super(orderId, eventId);
        this.ruleName = ruleName;
        this.viewName = viewName;
        this.status = status;
        this.priority = priority;
        this.isEmail = isEmail;
        this.jeopardyDate = jeopardyDate;
    }

    /**
     * Get corresponding SQL Type name in IM/Database, {@code OM_T_JEOPARDY_TIMER_EVENT}
     * 
     * @return database side SQL Type name, should be OM_T_JEOPARDY_TIMER_EVENT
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
        setEventId(stream.readString());
        setNotificationId(stream.readLong());
        setCartridgeId(stream.readLong());
        this.ruleName = stream.readString();
        this.viewName = stream.readString();
        // Any value other than "ENABLED", ignoring case, reads as false, and a null string throws
        // NullPointerException. writeSQL writes only "ENABLED" or "DISABLED".
        this.status = stream.readString().equalsIgnoreCase("ENABLED") ? true : false;
        this.priority = stream.readLong();
        // Only "Y", ignoring case, is true. A null string throws NullPointerException.
        this.isEmail = (stream.readString().equalsIgnoreCase("Y")) ? true : false;
        //convert database time to java server time
        this.jeopardyDate = OrderJeopardyTimerSQLData.fromTimeStampInDatabaseTimeZone(stream.readTimestamp());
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
        stream.writeString(getEventId());
        stream.writeLong(getNotificationId());
        stream.writeLong(getCartridgeId());
        stream.writeString(this.ruleName);
        stream.writeString(this.viewName);
        if (this.status) {
            stream.writeString("ENABLED");
        }
        else {
            stream.writeString("DISABLED");
        }
        stream.writeLong(this.priority);
        if (this.isEmail) {
            stream.writeString("Y");
        }
        else {
            stream.writeString("N");
        }
        //convert java server time to database time
        stream.writeTimestamp(OrderJeopardyTimerSQLData.toTimeStampInDatabaseTimeZone(this.jeopardyDate));
    }

    /**
     * toString.
     * 
     * @return String
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {

        StringBuilder userPlaceholder = new StringBuilder();

        userPlaceholder.append("OrderJeopardyTimerEventSQLData : ");
        userPlaceholder.append("orderId=[").append(getOrderId()).append("], ");
        userPlaceholder.append("notificationId=[").append(getNotificationId()).append("], ");
        userPlaceholder.append("cartridgeId=[").append(getCartridgeId()).append("], ");
        userPlaceholder.append("ruleName=[").append(ruleName).append("], ");
        userPlaceholder.append("viewName=[").append(viewName).append("], ");
        userPlaceholder.append("status=[").append(status).append("], ");
        userPlaceholder.append("priority=[").append(priority).append("], ");
        userPlaceholder.append("isEmail=[").append(isEmail).append("], ");
        userPlaceholder.append("jeopardyDate=[").append(jeopardyDate).append("]");

        return userPlaceholder.toString();
    }
}
