/*
 * Maps one holiday, a name and a date, to and from the database object type named by SQL_TYPE, so
 * it can serve as an element of the holiday array sent by CreateRegionProxy. Both attributes are
 * required.
 */
package oracle.communications.ordermanagement.handler.workgroup;

import java.sql.Date;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

import org.apache.commons.lang3.Validate;

public class RegionalHolidaySQLData implements SQLData {

	private static final String SQL_TYPE = "OM_T_REGIONAL_HOLIDAY"; 
	
	private String name;
	private Date date;
	
	public RegionalHolidaySQLData() {
	}
	
	public RegionalHolidaySQLData(String name, Date date) {
		this.setName(name);
		this.setDate(date);
	}
	
	public String getSQLTypeName() throws SQLException {
		return SQL_TYPE;
	}

	/**
	 * Reads the name and then the date, the same order writeSQL writes them; a SQL NULL attribute
	 * arrives as null and the setter rejects it with NullPointerException.
	 */
	public void readSQL(SQLInput stream, String typeName) throws SQLException {
		this.setName(stream.readString());
		this.setDate(stream.readDate());
	}

	public void writeSQL(SQLOutput stream) throws SQLException {
		stream.writeString(getName());
		stream.writeDate(getDate());
	}

	public void setName(String name) {
		Validate.notNull(name, "Regional holiday name is null.");
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDate(Date date) {
		Validate.notNull(date, "Regional holiday date is null.");
		this.date = date;
	}

	public Date getDate() {
		return date;
	}		
	
}
