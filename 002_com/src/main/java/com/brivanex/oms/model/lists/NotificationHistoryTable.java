/*
 * Ordered, serializable list of notification history rows that callers fill with addRow or replace
 * with setRows, which keeps the given list itself.
 */
package com.brivanex.oms.model.lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationHistoryTable implements Serializable {
	private static final long serialVersionUID = 9136088259334305488L;

	protected List<NotificationHistoryRow> rows = new ArrayList<NotificationHistoryRow>();

	public void addRow( NotificationHistoryRow row ) {
		rows.add( row );
	}

	public NotificationHistoryRow getRowAt( int rowNo ) {
		return rows.get( rowNo );
	}

	public void setRows( List<NotificationHistoryRow> rows ) {
		this.rows = rows;
	}

	public List<NotificationHistoryRow> getRows() {
		// After setRows(null), callers get an empty read-only list rather than null.
		if( rows == null ) {
			return Collections.unmodifiableList( new ArrayList<NotificationHistoryRow>() );
		}
		return rows;
	}
}
