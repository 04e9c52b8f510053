/*
 * Calls a stored procedure that creates a calendar for one workgroup between a start and a stop
 * timestamp, then reads the package's error message in the same anonymous block. The constructor
 * or setters load the three inputs, prepareStatement binds them by position, and
 * retrieveOutputValues stores the message for getMessage.
 */
package oracle.communications.ordermanagement.handler.workgroup;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.apache.commons.lang3.Validate;

public class CreateCalendarProxy extends CallableProxy {

	/**
	 * The fourth placeholder receives the package's error message, fetched right after the create
	 * call inside the same block.
	 */
	private static final String SQL = "begin om_calendar_pkg.create_calendar(?, ?, ?, 'Y'); ? := om_calendar_pkg.get_error_message; end;";
	
	/**
	 * Constant order must follow placeholder order: STOP_DATE binds the first argument, START_DATE
	 * the second, WORKGROUP_ID (ordinal 2, so index 3) the third, and MESSAGE the fourth.
	 */
	private enum Parameter {
		STOP_DATE,
		START_DATE,
		WORKGROUP_ID,
		MESSAGE;
		
		public int getIndex() {
			return ordinal() + 1;
		}		
	}
	
	private long workgroupId;
	private Timestamp startDate;
	private Timestamp stopDate;
	private String errorMessage;
	
	public CreateCalendarProxy() {
	}
	
	public CreateCalendarProxy(long workgroupId, Timestamp startDate, Timestamp stopDate) {
		this.workgroupId = workgroupId;
		this.setStartDate(startDate);
		this.setStopDate(stopDate);
	}

	@Override
	protected void prepareStatement(CallableStatement statement) throws SQLException {
		statement.setLong(Parameter.WORKGROUP_ID.getIndex(), workgroupId);
		statement.setTimestamp(Parameter.START_DATE.getIndex(), startDate);
		statement.setTimestamp(Parameter.STOP_DATE.getIndex(), stopDate);
		statement.registerOutParameter(Parameter.MESSAGE.getIndex(), Types.VARCHAR);
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {		
		// getMessage returns null until this runs; the call yields no result set, so null is
		// returned.
		errorMessage = statement.getString(Parameter.MESSAGE.getIndex());
		return null;
	}

	@Override
	protected String formSQL() throws Exception {
		return SQL;
	}

	public void setWorkgroupId(long workgroupId) {
		this.workgroupId = workgroupId;
	}

	public long getWorkgroupId() {
		return workgroupId;
	}

	/**
	 * Validate throws NullPointerException for null; the no-argument constructor leaves both dates
	 * null until they are set.
	 */
	public void setStartDate(Timestamp startDate) {
		Validate.notNull(startDate, "Start date is null.");
		this.startDate = startDate;
	}

	public Timestamp getStartDate() {
		return startDate;
	}
	
	public void setStopDate(Timestamp stopDate) {
		Validate.notNull(stopDate, "Stop date is null.");
		this.stopDate = stopDate;
	}

	public Timestamp getStopDate() {
		return stopDate;
	}
	
	public String getMessage() {
		return errorMessage;
	}
	
}
