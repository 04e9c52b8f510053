/*
 * Deletes one workgroup by ID through a workgroup package procedure that takes only that ID and
 * returns nothing.
 */
package oracle.communications.ordermanagement.handler.workgroup;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DeleteWorkgroupProxy extends CallableProxy {

	private static final String SQL = "begin om_workgroup_pkg.delete_workgroup(?); end;";
	
	private enum Parameter {
		ID;
		
		public int getIndex() {
			return ordinal() + 1;
		}		
	}
	
	/**
	 * Bound to the single placeholder at index 1; it is 0 when the no-argument constructor is used
	 * and setId is not called.
	 */
	private long id;
	
	public DeleteWorkgroupProxy() {
	}
	
	public DeleteWorkgroupProxy(long id) {
		this.setId(id);
	}

	@Override
	protected void prepareStatement(CallableStatement statement) throws SQLException {
		statement.setLong(Parameter.ID.getIndex(), id);
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {		
		// No output parameter is registered, so nothing is read back and null is returned.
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
