/*
 * Wraps a start and an end instant as GregorianCalendar values. The constructor copies two SQL
 * timestamps into fresh calendars, and the getters return those calendar objects themselves, so a
 * caller who changes one changes this entry.
 */
package oracle.communications.ordermanagement.workgroup;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.GregorianCalendar;

public class CalendarEntry implements Serializable {

	private static final long serialVersionUID = 8604803963604757197L;

    private GregorianCalendar startDate = new GregorianCalendar();

    private GregorianCalendar endDate;

	/**
	 * Constructor 
	 */
	public CalendarEntry(Timestamp start, Timestamp end) {
		startDate.setTime(start);
		endDate = new GregorianCalendar();
		endDate.setTime(end);
	}

	/**
	 * Returns the startDate.
	 *
	 * @return GregorianCalendar startDate.
	 */
	public GregorianCalendar getStartDate() {
		return startDate;
	}

	/**
	 * Returns the endDate.
	 *
	 * @return GregorianCalendar endDate.
	 */
	public GregorianCalendar getEndDate() {
		return endDate;
	}
	
}
