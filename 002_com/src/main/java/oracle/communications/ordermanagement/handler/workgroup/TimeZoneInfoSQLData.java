/*
 * Maps workgroup time-zone data to and from the database object type named by SQL_TYPE. The data
 * are a standard offset, a daylight offset, and the month, week, day, hour, minute and second at
 * which daylight time starts and stops. There is no constructor that takes arguments, so values
 * arrive only through setters or readSQL, and writeSQL sends whatever the fields hold.
 */
package oracle.communications.ordermanagement.handler.workgroup;

import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

public class TimeZoneInfoSQLData implements SQLData {

	private static final String SQL_TYPE = "OM_T_WORKGROUP_TIMEZONE_INFO";
	
	/**
	 * Initial value of every field, so an instance written before any setter is called sends -1
	 * for all fourteen attributes.
	 */
	private static final int NO_VAL = -1;
	
	private long stdOffset = NO_VAL;
	private long dstOffset = NO_VAL;
	
	private int dstStartMonth = NO_VAL;
	private int dstStartWeek = NO_VAL;
	private int dstStartDay = NO_VAL;
	private int dstStartHour = NO_VAL;
	private int dstStartMinute = NO_VAL;
	private int dstStartSecond = NO_VAL;
	
	private int dstStopMonth = NO_VAL;
	private int dstStopWeek = NO_VAL;
	private int dstStopDay = NO_VAL;
	private int dstStopHour = NO_VAL;
	private int dstStopMinute = NO_VAL;
	private int dstStopSecond = NO_VAL;	
	
	public TimeZoneInfoSQLData() {
	}
	
	public String getSQLTypeName() throws SQLException {
		return SQL_TYPE;
	}

	/**
	 * Reads two longs and then twelve ints, in the same order writeSQL uses. Every field is
	 * overwritten, and under JDBC a SQL NULL attribute reads as 0, not NO_VAL, so after a read a
	 * field holds -1 only if the database held -1.
	 */
	public void readSQL(SQLInput stream, String typeName) throws SQLException {
		this.setStdOffset(stream.readLong());
		this.setDstOffset(stream.readLong());
		
		// The six start fields follow the offsets, and the six stop fields follow them in the same
		// month-to-second sequence.
		this.setDstStartMonth(stream.readInt());
		this.setDstStartWeek(stream.readInt());
		this.setDstStartDay(stream.readInt());
		this.setDstStartHour(stream.readInt());
		this.setDstStartMinute(stream.readInt());
		this.setDstStartSecond(stream.readInt());
		
		this.setDstStopMonth(stream.readInt());
		this.setDstStopWeek(stream.readInt());
		this.setDstStopDay(stream.readInt());
		this.setDstStopHour(stream.readInt());
		this.setDstStopMinute(stream.readInt());
		this.setDstStopSecond(stream.readInt());
	}

	/**
	 * Emits the fields in exactly readSQL's order. Moving one line shifts every later attribute
	 * into the wrong slot; for example, swapping the two offsets would store the daylight offset
	 * as the standard one.
	 */
	public void writeSQL(SQLOutput stream) throws SQLException {
		stream.writeLong(getStdOffset());
		stream.writeLong(getDstOffset());
		
		stream.writeInt(getDstStartMonth());
		stream.writeInt(getDstStartWeek());
		stream.writeInt(getDstStartDay());
		stream.writeInt(getDstStartHour());
		stream.writeInt(getDstStartMinute());
		stream.writeInt(getDstStartSecond());
		
		stream.writeInt(getDstStopMonth());
		stream.writeInt(getDstStopWeek());
		stream.writeInt(getDstStopDay());
		stream.writeInt(getDstStopHour());
		stream.writeInt(getDstStopMinute());
		stream.writeInt(getDstStopSecond());
	}

	/**
	 * The setters store values without range checks, so an out-of-range month or hour passes to
	 * the database unchanged.
	 */
	public void setStdOffset(long stdOffset) {
		this.stdOffset = stdOffset;
	}

	public long getStdOffset() {
		return stdOffset;
	}

	public void setDstOffset(long dstOffset) {
		this.dstOffset = dstOffset;
	}

	public long getDstOffset() {
		return dstOffset;
	}

	public void setDstStartMonth(int dstStartMonth) {
		this.dstStartMonth = dstStartMonth;
	}

	public int getDstStartMonth() {
		return dstStartMonth;
	}

	public void setDstStartWeek(int dstStartWeek) {
		this.dstStartWeek = dstStartWeek;
	}

	public int getDstStartWeek() {
		return dstStartWeek;
	}

	public void setDstStartDay(int dstStartDay) {
		this.dstStartDay = dstStartDay;
	}

	public int getDstStartDay() {
		return dstStartDay;
	}

	public void setDstStartHour(int dstStartHour) {
		this.dstStartHour = dstStartHour;
	}

	public int getDstStartHour() {
		return dstStartHour;
	}

	public void setDstStartMinute(int dstStartMinute) {
		this.dstStartMinute = dstStartMinute;
	}

	public int getDstStartMinute() {
		return dstStartMinute;
	}

	public void setDstStartSecond(int dstStartSecond) {
		this.dstStartSecond = dstStartSecond;
	}

	public int getDstStartSecond() {
		return dstStartSecond;
	}

	public void setDstStopMonth(int dstStopMonth) {
		this.dstStopMonth = dstStopMonth;
	}

	public int getDstStopMonth() {
		return dstStopMonth;
	}

	public void setDstStopWeek(int dstStopWeek) {
		this.dstStopWeek = dstStopWeek;
	}

	public int getDstStopWeek() {
		return dstStopWeek;
	}

	public void setDstStopDay(int dstStopDay) {
		this.dstStopDay = dstStopDay;
	}

	public int getDstStopDay() {
		return dstStopDay;
	}

	public void setDstStopHour(int dstStopHour) {
		this.dstStopHour = dstStopHour;
	}

	public int getDstStopHour() {
		return dstStopHour;
	}

	public void setDstStopMinute(int dstStopMinute) {
		this.dstStopMinute = dstStopMinute;
	}

	public int getDstStopMinute() {
		return dstStopMinute;
	}

	public void setDstStopSecond(int dstStopSecond) {
		this.dstStopSecond = dstStopSecond;
	}

	public int getDstStopSecond() {
		return dstStopSecond;
	}		
			
}
