package oracle.communications.ordermanagement.orderjeopardy;

import java.io.Serializable;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.util.Date;

/**
 * Class used to bridge the gap between JAVA and PL/SQL
 *
 */
public class OrderJeopardyNotificationEventSQLData extends OrderJeopardyNotificationEvent implements SQLData,Serializable
{
	private static final long serialVersionUID = 8379187758035256487L;
	/**
	 * Name of the Type on the oracle side
	 */
	public static final String SQL_TYPE = "OM_T_JEOPARDY_NOTIF_EVENT";

	/**
	 * Simple default Constructor
	 */
	public OrderJeopardyNotificationEventSQLData()
	{
		// Placeholder values used when the JDBC driver builds an instance before calling readSQL,
		// which then overwrites every field from the stream.
		super(-1,"-1,-1",-1,0,null,0,0,'N',false,-1,true,1,1);
	}

	/** Constructor with given values
	    Including orderid/eventid/notificationhistid
	    and jeopardyDate
	**/
	public OrderJeopardyNotificationEventSQLData(long orderId,
			                                     String eventId,
			                                     long notificationHistId,
			                                     long cartridgeId,
			                                     Date jeopardyDate,
			                                     long jeopardyCount,
			                                     long jeopardyTotal,
			                                     char dispatchType,
			                                     boolean isEmail,
			                                     long viewId,
			                                     boolean enable,
			                                     long priority,
			                                     long orderPriority) {
		super(orderId, eventId, notificationHistId, cartridgeId, jeopardyDate,jeopardyCount,jeopardyTotal,dispatchType,isEmail,viewId,enable,priority,orderPriority);
	}

	/**
	 * Called by Oracle JDBC container. Should return the name of the Oracle type
	 */
	@Override
    public String getSQLTypeName()
			throws SQLException
	{
		return SQL_TYPE;
	}

	/**
	 * Called by Oracle JDBC container. This method is doing the object instantiation itself.
	 *
	 * ATTENTION: The order of reading the attributes is important.
	 * Reading attributes in a different order will lead to erroneous values or exceptions.
	 */
	@Override
    public void readSQL(SQLInput stream, String typeName)
			throws SQLException {
		// Each read must match the attribute order of OM_T_JEOPARDY_NOTIF_EVENT, and writeSQL must
		// keep the same order.
		setOrderId(stream.readLong());
		setNotificationId(stream.readLong());
		setNotificationHistId(stream.readLong());
		setCartridgeId(stream.readLong());
		// The stored timestamp is in the database time zone and is converted back here, the
		// reverse of the conversion in writeSQL.
		setJeopardyDate(OrderJeopardyTimerSQLData.fromTimeStampInDatabaseTimeZone(stream.readTimestamp()));
		setPostponedCount(stream.readLong());
		setPostponedTotal(stream.readLong());
		// Only the first character is kept; a null or empty column value makes this call throw.
		setDispatchType(stream.readString().charAt(0));
		// Any value other than "Y" in any case reads as false; a null column value throws.
		setIsEmail(stream.readString().equalsIgnoreCase("Y"));
		setEventId(stream.readString());
		setViewId(stream.readLong());
		// Only "ENABLED" in any case reads as true, matching the "ENABLED"/"DISABLED" strings that
		// writeSQL writes.
		setEnable(stream.readString().equalsIgnoreCase("ENABLED"));
		setPriority(stream.readLong());
		setOrderPriority(stream.readLong());
	}

	/**
	 * Called by Oracle JDBC container. Use to persist this SQLData Type.
	 */
	@Override
    public void writeSQL(SQLOutput stream) throws SQLException {

		stream.writeLong(getOrderId());
		stream.writeLong(getNotificationId());
		stream.writeLong(getNotificationHistId());
		stream.writeLong(getCartridgeId());
		// Converted to the database time zone so that readSQL's reverse conversion returns the
		// same instant.
		stream.writeTimestamp(OrderJeopardyTimerSQLData.toTimeStampInDatabaseTimeZone(getJeopardyDate()));
		stream.writeLong(getPostponedCount());
		stream.writeLong(getPostponedTotal());
		// The char is written as a one-character string, which readSQL reads back with charAt(0).
		stream.writeString(String.valueOf(getDispatchType()));
		stream.writeString(isEmail() ? "Y" : "N");
		stream.writeString(getEventId());
		stream.writeLong(getViewId());
		stream.writeString(isEnable() ? "ENABLED" : "DISABLED");
		stream.writeLong(getPriority());
		stream.writeLong(getOrderPriority());
	}
}
