/*
 * Maps a start and stop timestamp pair to and from the database object type named by SQL_TYPE, and
 * logs each conversion at debug level. Unlike RegionalHolidaySQLData, it validates neither value,
 * so either may be null.
 */
package oracle.communications.ordermanagement.handler.workgroup;

import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.sql.Timestamp;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScheduleExceptionSQLData implements SQLData {
	private static final String SQL_TYPE = "OM_T_SCHEDULE_EXCEPTION";
	
	private static final Log log = LogFactory.getLog(ScheduleExceptionSQLData.class);	
	
	private Timestamp startDate;
	private Timestamp stopDate;
	
	public ScheduleExceptionSQLData() {		
	}
	
	public ScheduleExceptionSQLData(Timestamp startDate, Timestamp stopDate) {
		this.startDate = startDate;
		this.stopDate = stopDate;
	}
	
	public void setStartDate(Timestamp startDate) {
		this.startDate = startDate;
	}

	public Timestamp getStartDate() {
		return startDate;
	}

	public void setStopDate(Timestamp stopDate) {
		this.stopDate = stopDate;
	}

	public Timestamp getStopDate() {
		return stopDate;
	}

	/**
	 * Includes the SQL type name with both timestamps; this is the text the debug messages print.
	 */
	public String toString() {
		return new ToStringBuilder(this).
				append("SQL type", SQL_TYPE).
				append("start", startDate).
				append("stop", stopDate).
				toString();
	}

	public String getSQLTypeName() throws SQLException {                                          
		return SQL_TYPE; 
	}

	public void readSQL(SQLInput stream, String typeName) throws SQLException {		
		this.setStartDate(stream.readTimestamp());
		this.setStopDate(stream.readTimestamp());		
		// The guard keeps the string from being built when debug logging is off.
		if(log.isDebugEnabled()) {
			log.debug("Read " + this.toString());
		}
	}

	public void writeSQL(SQLOutput stream) throws SQLException {
		if(log.isDebugEnabled()) {
			log.debug("Writing " + this.toString());
		}		
		// Start is written before stop, matching the order readSQL reads them.
		stream.writeTimestamp(startDate);
		stream.writeTimestamp(stopDate);
	}
	
}
