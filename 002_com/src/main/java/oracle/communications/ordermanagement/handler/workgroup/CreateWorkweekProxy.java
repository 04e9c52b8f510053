/*
 * Creates a workweek schedule through a stored function and captures the ID it returns. Mnemonic
 * and description are required and checked when set. The annotation is optional and sent as a
 * CLOB, and the shifts are converted into an array of a database collection type. getId returns
 * the new ID once retrieveOutputValues has read the function result.
 */
package oracle.communications.ordermanagement.handler.workgroup;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Collections;

import oracle.communications.ordermanagement.dataaccesslayer.ORADataFactory;
import oracle.sql.ORAData;

import org.apache.commons.lang3.Validate;

public class CreateWorkweekProxy extends CallableProxy {

	/**
	 * Collection type the shift array is built as from WorkweekShiftSQLData elements.
	 */
	private static final String WORKWEEK_SHIFTS_TYPE = "OM_T_WORKWEEK_SHIFTS";
	
	private static final String SQL = "begin ? := om_calendar_pkg.create_schedule(?, ?, ?, ?); end;";
	
	/**
	 * ID (index 1) is the function's return placeholder, and MNEMONIC, DESCRIPTION, ANNOTATION and
	 * SHIFTS map to indexes 2 to 5 in order, so reordering the constants would require changing
	 * the SQL.
	 */
	private enum Parameter {		
		ID,
		MNEMONIC,
		DESCRIPTION, 
		ANNOTATION,
		SHIFTS;
		
		public int getIndex() {
			return ordinal() + 1;
		}		
	}
	
	private long id;
	private String mnemonic;	
	private String description;
	private String annotation;
	private Collection<WorkweekShiftSQLData> shifts;	
	
	public CreateWorkweekProxy() {
	}
	
	public CreateWorkweekProxy(String mnemonic, String description, String annotation, Collection<WorkweekShiftSQLData> shifts) {
		this.setMnemonic(mnemonic);
		this.setDescription(description);
		this.setAnnotation(annotation);
		this.setShifts(shifts);
	}

	@Override
	protected void prepareStatement(CallableStatement statement) throws SQLException {
		statement.setString(Parameter.MNEMONIC.getIndex(), getMnemonic());
		statement.setString(Parameter.DESCRIPTION.getIndex(), getDescription());		
				
		// A null annotation binds an explicit CLOB NULL rather than a reader.
		if(annotation != null) {
			statement.setClob(Parameter.ANNOTATION.getIndex(), new StringReader(annotation));
		} else {
			statement.setNull(Parameter.ANNOTATION.getIndex(), Types.CLOB);
		}
		
		// A null shifts field reaches createArray as an empty list through getShifts.
		ORAData holidaysSqlData = ORADataFactory.createArray(getShifts(), WORKWEEK_SHIFTS_TYPE); 
		statement.setObject(Parameter.SHIFTS.getIndex(), holidaysSqlData);
		statement.registerOutParameter(Parameter.ID.getIndex(), Types.INTEGER);
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {		
		// id remains 0 until the function result is read here.
		id = statement.getLong(Parameter.ID.getIndex());		
		return null;
	}

	@Override
	protected String formSQL() throws Exception {
		return SQL;
	}
	
	public long getId() {
		return id;
	}
	
	/**
	 * Throws NullPointerException for null; the no-argument constructor leaves mnemonic and
	 * description unset.
	 */
	public void setMnemonic(String mnemonic) {
		Validate.notNull(mnemonic, "Workweek mnemonic is null.");
		this.mnemonic = mnemonic;
	}

	public String getMnemonic() {
		return mnemonic;
	}

	public void setDescription(String description) {
		Validate.notNull(description, "Workweek description is null.");
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public String getAnnotation() {
		return annotation;
	}

	public void setShifts(Collection<WorkweekShiftSQLData> shifts) {
		this.shifts = shifts;
	}

	public Collection<WorkweekShiftSQLData> getShifts() {
		return shifts != null ? shifts : Collections.<WorkweekShiftSQLData> emptyList();
	}	
	
}
