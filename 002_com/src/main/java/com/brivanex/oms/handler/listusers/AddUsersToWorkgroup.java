/*
 * Adds a user to one workgroup given by its numeric id, through a PL/SQL block that inserts a
 * single om_user_workgroup row. PreparedProxy reads the fixed SQL from formSQL and binds username
 * and id through prepareStatement.
 */
package com.brivanex.oms.handler.listusers;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class AddUsersToWorkgroup extends PreparedProxy {
	
	private static final String SQL = "begin " + 
									"insert into om_user_workgroup(username, workgroup_id) values (?,?); " +
									"end;"; 
	
	// _dummy takes ordinal 0 so the ordinals match the 1-based JDBC parameter indexes
	public enum ParameterS {_dummy, USERNAME, WORKGROUPID};
		
	private final String username;
	/**
	 * The id is boxed and is unboxed when bound, so it must not be null.
	 */
	private final Long workgroupId;
	
	public AddUsersToWorkgroup(String username, Long workgroupId) {
		this.username = username;
		this.workgroupId = workgroupId;
	}

	@Override
	protected String formSQL() throws Exception {		
		return SQL;
	}

	@Override
	public void prepareStatement(PreparedStatement preparedStatement)
			throws SQLException {
		preparedStatement.setString(ParameterS.USERNAME.ordinal(), username);
		// setLong takes a primitive long, so a null workgroupId throws NullPointerException here
		// before the statement runs.
		preparedStatement.setLong(ParameterS.WORKGROUPID.ordinal(), workgroupId);
	}	
	
	
	
}
