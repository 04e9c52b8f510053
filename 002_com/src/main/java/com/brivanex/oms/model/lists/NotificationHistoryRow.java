/*
 * Holds one entry of a notification's history for display as a table row: a timestamp, author,
 * single-letter action code, description and message, plus ids set afterwards. getStringColumn
 * maps the column constants to display text, turning most nulls into empty strings and action
 * codes into words through formatAction. getDateColumn gives the raw timestamp for the timestamp
 * column. getAction and formatAction ignore case when reading the action code "I", "U" or "D", but
 * getActionType does not.
 */
package com.brivanex.oms.model.lists;

import com.brivanex.oms.model.datadictionary.DVDateTimeFormat;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Locale;

public class NotificationHistoryRow implements Serializable {
	private static final long serialVersionUID = -8943685042502410208L;

	/**
	 * Values returned by getActionType; a null or unrecognised action code gives
	 * ACTION_TYPE_UNKNOWN.
	 */
	public static final int ACTION_TYPE_INSERT = 0;
	public static final int ACTION_TYPE_UPDATE = 1;
	public static final int ACTION_TYPE_DELETE = 2;
	public static final int ACTION_TYPE_UNKNOWN = -1;

	private Timestamp timestamp;

	private String author;
	private String action;
	private String description;
	private String message;
	/**
	 * -1 marks these ids as not yet set; notificationHistID has no such marker and starts at 0.
	 */
	private long orderHistID = -1L;
	private long notifID = -1L;
	private long notificationHistID;

	/**
	 * Column numbers accepted by getStringColumn; only TIMESTAMP_COLUMN is also served by
	 * getDateColumn.
	 */
	public static final int TIMESTAMP_COLUMN = 0;

	public static final int AUTHOR_COLUMN = 1;
	public static final int ACTION_COLUMN = 2;
	public static final int DESCRIPTION_COLUMN = 3;
	public static final int MESSAGE_COLUMN = 4;

	static final String CREATE = "I";

	public NotificationHistoryRow() {
		super();
	}

	public NotificationHistoryRow( Timestamp timestamp,
								   String author,
								   String action,
								   String description,
								   String message ) {
		super();
		this.timestamp = timestamp;
		// The author is dropped only for an exact, case-sensitive "I"; an action "i" keeps its
		// author although getAction still reports "Create".
		if( action != null && action.equals( CREATE ) ) {
			this.author = null;
		}
		else {
			this.author = author;
		}

		this.action = action;
		this.description = description;
		this.message = message;
	}

	public String getStringColumn( int columnNo ) {
		switch( columnNo ) {
			case TIMESTAMP_COLUMN: {
				// A new formatter for the JVM default locale is built on each call.
				DVDateTimeFormat df = new DVDateTimeFormat( Locale.getDefault() );
				return df.convertToDisplayDateTime( timestamp );
			}
			case AUTHOR_COLUMN:
				return author == null ? "" : author;
			case ACTION_COLUMN:
				return formatAction( action == null ? "" : action );
			case DESCRIPTION_COLUMN:
				// Unlike the other text columns, a null description is returned as null, not "".
				return description;
			case MESSAGE_COLUMN:
				return message == null ? "" : message;
			default:
				return null;
		}
	}

	public String getAuthor() {
		return author;
	}

	public String getAction() {
		// A null action and unknown codes give null here but "&nbsp" in the action column.
		if( action == null ) {
			return null;
		}
		else if( action.equalsIgnoreCase( "I" ) ) {
			return "Create";
		}
		else if( action.equalsIgnoreCase( "D" ) ) {
			return "Delete";
		}
		else if( action.equalsIgnoreCase( "U" ) ) {
			return "Update";
		}
		else {
			return null;
		}
	}

	public String getDescription() {
		return description;
	}

	public String getMessage() {
		return message;
	}

	public int getActionType() {
		int retVal;
		// Case-sensitive: "u" yields ACTION_TYPE_UNKNOWN here even though getAction returns
		// "Update".
		if( "I".equals( action ) ) {
			retVal = ACTION_TYPE_INSERT;
		}
		else if( "D".equals( action ) ) {
			retVal = ACTION_TYPE_DELETE;
		}
		else if( "U".equals( action ) ) {
			retVal = ACTION_TYPE_UPDATE;
		}
		else {
			retVal = ACTION_TYPE_UNKNOWN;
		}
		return retVal;
	}

	private String formatAction( String action ) {
		String ret;
		if( action.equalsIgnoreCase( "I" ) ) {
			ret = "Create";
		}
		else if( action.equalsIgnoreCase( "D" ) ) {
			ret = "Delete";
		}
		else if( action.equalsIgnoreCase( "U" ) ) {
			ret = "Update";
		}
		else {
			// Any other code, including the empty string passed in for a null action, shows as
			// "&nbsp".
			ret = "&nbsp";
		}
		return ret;
	}

	public Timestamp getDateColumn( int columnNo ) {
		switch( columnNo ) {
			case TIMESTAMP_COLUMN:
				return getTimeStamp();
			default:
				return null;
		}
	}

	public Timestamp getTimeStamp() {
		return timestamp;
	}

	public void setOrderHistID( long orderHistID ) {
		this.orderHistID = orderHistID;
	}

	public long getOrderHistID() {
		return orderHistID;
	}

	public void setNotificationID( long notificationID ) {
		this.notifID = notificationID;
	}

	public long getNotificationID() {
		return notifID;
	}

	public long getNotificationHistID() {
		return notificationHistID;
	}

	public void setNotificationHistID( long notifHistId ) {
		this.notificationHistID = notifHistId;
	}
}
