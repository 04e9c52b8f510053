/*
 * Carries one JMS event row between the database object type OM_T_JMS_EVENT and Java, and also
 * across Java serialization. readSQL and writeSQL move eleven attributes in a fixed order that
 * must match the attribute order of that type. orderViewSeqId, orderPriority and taskId are filled
 * only through setters or deserialization. equals and hashCode use the same twelve fields and
 * leave out orderPriority and taskId. readObject accepts two field layouts and picks one by
 * whether eventType is present.
 */
package com.brivanex.oms.handler.transition;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.sql.Date;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class JMSEventSQLData implements SQLData, Serializable {

	private static final long serialVersionUID = 5913029480325482358L;
	/**
	 * Returned by getSQLTypeName; must name the database type that this class maps.
	 */
	public static final String sql_type = "OM_T_JMS_EVENT";


	private long eventID;
	private long pollerID;
	private String eventType;
	private long orderID;
	private long orderHistID;
	private TaskExecutionMode.Type executionMode;
	private long notificationID;
	private long notificationHistID;
	private long eventDefID;
	/**
	 * Defaults to creation time, so a new event never starts with a null timestamp.
	 */
	private Date timestamp = new Date(System.currentTimeMillis());
	private long cartridgeID;
	/**
	 * Starts at -1 until set; neither readSQL nor writeSQL reads or writes it.
	 */
	private long orderViewSeqId = -1;
	/**
	 * Not part of the SQL type either: the priority of the order and the task of the event's
	 * order history row, which the event query (GetJMSEventsProxy) selects with the event as
	 * h.priority and hh.task_id.
	 */
	private short orderPriority;
	private long taskId;


	@Override
	public String getSQLTypeName() throws SQLException {
		return sql_type;
	}

	@Override
	public void readSQL(SQLInput stream, String typeName) throws SQLException {
		// Reads must follow the type's attribute order exactly; writeSQL writes in the same order.
		eventID  = stream.readLong();
		pollerID  = stream.readLong();
		eventType  = stream.readString();
		orderID  = stream.readLong();
		orderHistID   = stream.readLong();
		// The stored string is mapped through valueOfDb; writeSQL converts it back with dbValue.
		executionMode   = TaskExecutionMode.Type.valueOfDb(stream.readString());
		notificationID   = stream.readLong();
		notificationHistID   = stream.readLong();
		eventDefID   = stream.readLong();
		timestamp  = stream.readDate();
		// A null database date falls back to the current time, the same rule setTimestamp applies.
		if (timestamp == null) {
			timestamp = new Date(System.currentTimeMillis());
		}
		cartridgeID   = stream.readLong();
	}

	@Override
	public void writeSQL(SQLOutput stream) throws SQLException {
		stream.writeLong(eventID);
		stream.writeLong(pollerID);
		stream.writeString(eventType);
		stream.writeLong(orderID);
		stream.writeLong(orderHistID);
		// executionMode must be set before writing, since dbValue is called on it directly.
		stream.writeString(executionMode.dbValue());
		stream.writeLong(notificationID);
		stream.writeLong(notificationHistID);
		stream.writeLong(eventDefID);
		stream.writeDate(timestamp);
		stream.writeLong(cartridgeID);
	}

	public long getEventID() {
		return eventID;
	}

	public long getPollerID() {
		return pollerID;
	}

	/**
	 * Returns the first character of eventType, so it needs an event type that is neither null nor
	 * empty.
	 */
	public char getEventTypeAsChar() {
		return eventType.charAt(0);
	}


	public String getEventType() {
		return eventType;
	}

	public long getOrderID() {
		return orderID;
	}

	public long getOrderHistID() {
		return orderHistID;
	}

	public long getNotificationID() {
		return notificationID;
	}

	public long getNotificationHistID() {
		return notificationHistID;
	}

	public long getEventDefID() {
		return eventDefID;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public long getCartridgeID() {
		return cartridgeID;
	}

	public void setEventID(long id) {
		this.eventID = id;
	}

	public void setPollerID(long id) {
		this.pollerID = id;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public void setOrderID(long id){
		this.orderID = id;
	}

	public void setOrderHistID(long id){
		this.orderHistID = id;
	}

	public void setNotificationID(long id) {
		this.notificationID = id;
	}

	public void setNotificationHistID(long id) {
		this.notificationHistID = id;
	}

	public void setEventDefID(long id) {
		this.eventDefID = id;
	}

	/**
	 * Null is replaced with the current time, so getTimestamp does not return null after this
	 * call.
	 */
	public void setTimestamp(Date date) {
		this.timestamp = date;
		if (this.timestamp == null) {
			this.timestamp = new Date(System.currentTimeMillis());
		}
	}

	public void setCartridgeID(long id) {
		this.cartridgeID = id;
	}

	public long getOrderViewSeqId() {
		return orderViewSeqId;
	}

	public void setOrderViewSeqId(long orderViewSeqId) {
		this.orderViewSeqId = orderViewSeqId;
	}

	public short getOrderPriority() {
		return orderPriority;
	}

	public void setOrderPriority(short orderPriority) {
		this.orderPriority = orderPriority;
	}

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	@Override
	public String toString() {
		StringBuilder retStr = new StringBuilder();
		retStr.append("JMSEventSQLData")
			.append(" eventID: ").append(eventID)
			.append(", pollerID: ").append(pollerID)
			.append(", eventType: ").append(eventType)
			.append(", orderID: ").append(orderID)
			.append(", orderHistID: ").append(orderHistID)
			.append(", execMode: ").append(executionMode)
			.append(", notificationID: ").append(notificationID)
			.append(", notificationHistID: ").append(notificationHistID)
			.append(", eventDefID: ").append(eventDefID)
			.append(", timestamp: ").append(timestamp)
			.append(", cartridgeID: ").append(cartridgeID)
			.append(orderViewSeqId)
			;
		return retStr.toString();
	}

	/**
	 * @param value The value to set.
	 */
	public void setExecutionMode(TaskExecutionMode.Type value) {
		this.executionMode = value;
	}


	/**
	 * @return Returns the execution mode.
	 */
	public TaskExecutionMode.Type getExecutionMode() {
		return executionMode;
	}

	/**
	 * Statuses with their database values.
	 */
	public static enum Status {
		/**
		 * Ready has no database value (null); the other two map to their upper-case strings.
		 */
		Ready(null), Suspended("SUSPENDED"), Failure("FAILURE");

		private final String dbStatus;

		Status(String dbStatus) {
			this.dbStatus = dbStatus;
		}

		public String getDbStatus() {
			return dbStatus;
		}
	}

	/*
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {

		if (obj == null) {
			return false;
		}

		if (obj == this) {
			return true;
		}

		// Requires the exact same class, so an instance of a subclass never equals an instance of
		// this class.
		if (obj.getClass() != getClass()) {
			return false;
		}

		JMSEventSQLData rhs = (JMSEventSQLData) obj;
		return new EqualsBuilder()
								.append(eventID, rhs.eventID)
								.append(pollerID, rhs.pollerID)
								.append(orderID,  rhs.orderID)
								.append(orderHistID,  rhs.orderHistID)
								.append(executionMode, rhs.executionMode)
								.append(notificationID, rhs.notificationID)
								.append(notificationHistID, rhs.notificationHistID)
								.append(eventDefID,  rhs.eventDefID)
								.append(cartridgeID,  rhs.cartridgeID)
								.append(timestamp, rhs.timestamp)
								.append(eventType, rhs.eventType)
								.append(orderViewSeqId, rhs.orderViewSeqId)
								.isEquals();
	}

	/*
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses exactly the fields compared in equals, so equal objects always get equal hash
		// codes.
		return new HashCodeBuilder(17, 37)
			.append(eventID)
			.append(pollerID)
			.append(orderID)
			.append(orderHistID)
			.append(executionMode)
			.append(notificationID)
			.append(notificationHistID)
			.append(eventDefID)
			.append(cartridgeID)
			.append(timestamp)
			.append(eventType)
			.append(orderViewSeqId)
			.toHashCode();
	}

	/**
	 * For Serialization.
	 * @param ois object input stream
	 */
	private void readObject(ObjectInputStream ois)
			throws java.io.IOException, ClassNotFoundException {
		// Reads the stream's fields by name instead of with defaultReadObject, so that both
		// layouts can be handled.
		final ObjectInputStream.GetField fields = ois.readFields();
		eventType = (String) fields.get("eventType", null);
		// A stream without an eventType value is read with the single-letter field names b through
		// m; in that case orderPriority and taskId stay 0.
		if (eventType == null) {
			//get old values
			this.eventID = fields.get("b", 0L);
			this.pollerID = fields.get("c", 0L);
			this.eventType = (String) fields.get("d", null);
			this.orderID = fields.get("e", 0L);
			this.orderHistID = fields.get("f", 0L);
			this.executionMode = (TaskExecutionMode.Type) fields.get("g", null);
			this.notificationID = fields.get("h", 0L);
			this.notificationHistID = fields.get("i", 0L);
			this.eventDefID = fields.get("j", 0L);
			this.timestamp = (Date) fields.get("k", null);
			this.cartridgeID = fields.get("l", 0L);
			this.orderViewSeqId = fields.get("m", 0L);
		} else {
			// eventType was already read above, so it is not read again here.
			this.eventID = fields.get("eventID", 0L);
			this.pollerID = fields.get("pollerID", 0L);
			this.orderID = fields.get("orderID", 0L);
			this.orderHistID = fields.get("orderHistID", 0L);
			this.executionMode = (TaskExecutionMode.Type) fields.get("executionMode", null);
			this.notificationID = fields.get("notificationID", 0L);
			this.notificationHistID = fields.get("notificationHistID", 0L);
			this.eventDefID = fields.get("eventDefID", 0L);
			this.timestamp = (Date) fields.get("timestamp", null);
			this.cartridgeID = fields.get("cartridgeID", 0L);
			this.orderViewSeqId = fields.get("orderViewSeqId", 0L);
			this.orderPriority = fields.get("orderPriority", (short) 0);
			this.taskId = fields.get("taskId", 0L);
		}

	}
}
