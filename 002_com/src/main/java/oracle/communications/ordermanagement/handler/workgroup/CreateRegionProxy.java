/*
 * Creates a region through a stored function and captures the new region ID it returns. Mnemonic
 * and description are required, while parent ID, annotation and holidays are optional.
 * prepareStatement binds explicit nulls for the optional scalars and turns the holiday collection
 * into a database array. retrieveOutputValues then stores the returned ID for getRegionId.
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

public class CreateRegionProxy extends CallableProxy {

	/**
	 * Collection type the holiday array is built as; each element is written by
	 * RegionalHolidaySQLData.
	 */
	private static final String REGIONAL_HOLIDAYS_TYPE = "OM_T_REGIONAL_HOLIDAYS";
	
	private static final String SQL = "begin ? := om_calendar_pkg.create_region(?, ?, ?, ?, ?); end;";
	
	/**
	 * Order must match the placeholders: REGION_ID (index 1) is the function result, and MNEMONIC
	 * (2) through HOLIDAYS (6) are the five arguments in order.
	 */
	private enum Parameter {		
		REGION_ID,
		MNEMONIC,
		DESCRIPTION, 
		PARENT_ID,
		ANNOTATION,
		HOLIDAYS;
		
		public int getIndex() {
			return ordinal() + 1;
		}		
	}
	
	private long regionId;
	
	private String mnemonic;
	private String description;
	private Long parentId;
	private String annotation;
	private Collection<RegionalHolidaySQLData> holidays;	
	
	public CreateRegionProxy() {
	}
	
	public CreateRegionProxy(String mnemonic, String description, String annotation, 
			Collection<RegionalHolidaySQLData> holidays, Long parentId) {
		this.setMnemonic(mnemonic);
		this.setDescription(description);
		this.setParentId(parentId);
		this.setAnnotation(annotation);
		this.setHolidays(holidays);
	}

	@Override
	protected void prepareStatement(CallableStatement statement) throws SQLException {
		statement.setString(Parameter.MNEMONIC.getIndex(), getMnemonic());
		statement.setString(Parameter.DESCRIPTION.getIndex(), getDescription());		
			
		// A null parent binds a NUMERIC NULL; passing the Long to setLong would unbox null and
		// throw NullPointerException.
		if(parentId != null) {
			statement.setLong(Parameter.PARENT_ID.getIndex(), parentId);
		} else {
			statement.setNull(Parameter.PARENT_ID.getIndex(), Types.NUMERIC);
		}
		// A non-null annotation is streamed as a CLOB from a StringReader; null binds a CLOB NULL.
		if(annotation != null) {
			statement.setClob(Parameter.ANNOTATION.getIndex(), new StringReader(annotation));
		} else {
			statement.setNull(Parameter.ANNOTATION.getIndex(), Types.CLOB);
		}
		
		// getHolidays turns a null field into an empty list, so the array is never built from
		// null.
		ORAData holidaysSqlData = ORADataFactory.createArray(getHolidays(), REGIONAL_HOLIDAYS_TYPE); 
		statement.setObject(Parameter.HOLIDAYS.getIndex(), holidaysSqlData);
		statement.registerOutParameter(Parameter.REGION_ID.getIndex(), Types.INTEGER);
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {		
		// regionId stays 0 until the function result is read here.
		regionId = statement.getLong(Parameter.REGION_ID.getIndex());		
		return null;
	}

	@Override
	protected String formSQL() throws Exception {
		return SQL;
	}

	public long getRegionId() {
		return regionId;
	}
	
	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public Long getParentId() {
		return parentId;
	}
	
	public void setMnemonic(String mnemonic) {
		Validate.notNull(mnemonic, "Region mnemonic is null.");
		this.mnemonic = mnemonic;
	}

	public String getMnemonic() {
		return mnemonic;
	}

	public void setDescription(String description) {
		Validate.notNull(description, "Region description is null.");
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

	public void setHolidays(Collection<RegionalHolidaySQLData> holidays) {
		this.holidays = holidays;
	}

	public Collection<RegionalHolidaySQLData> getHolidays() {
		// Substitutes an empty list for a null field without storing it.
		return holidays != null ? holidays : Collections.<RegionalHolidaySQLData> emptyList();
	}	
	
}
