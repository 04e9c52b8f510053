/*
 * Deletes one region by ID through a stored procedure that takes only that ID and returns nothing.
 */
package oracle.communications.ordermanagement.handler.workgroup;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DeleteRegionProxy extends CallableProxy {

	private static final String SQL = "begin om_calendar_pkg.delete_region(?); end;";
	
	private enum Parameter {
		ID;
		
		public int getIndex() {
			return ordinal() + 1;
		}		
	}
	
	/**
	 * Bound to the only placeholder, index 1; it stays 0 if the no-argument constructor is used
	 * and setId is never called.
	 */
	private long id;
	
	public DeleteRegionProxy() {
	}
	
	public DeleteRegionProxy(long id) {
		this.setId(id);
	}

	@Override
	protected void prepareStatement(CallableStatement statement) throws SQLException {
		statement.setLong(Parameter.ID.getIndex(), id);
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {		
		// The procedure has no output, so nothing is read and null is returned.
		return null;
	}

	@Override
	protected String formSQL() throws Exception {
		return SQL;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}
	
}
