/*
 * Adds a user to workgroups chosen by description, through a PL/SQL block that inserts one
 * om_user_workgroup row for each om_workgroups row whose description matches. PreparedProxy gets
 * the SQL from formSQL and binds the values through prepareStatement.
 */
package com.brivanex.oms.handler.listusers;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class AddUserToWorkgroup extends PreparedProxy {
	
	/**
	 * If no description matches, the select returns no rows and nothing is inserted, with no
	 * error; two matching workgroups give two rows.
	 */
	private static final String SQL = "begin " + 
									"insert into om_user_workgroup(username, workgroup_id) " +
									" select ?, workgroup_id from om_workgroups where workgroup_description=?; " +
									"end;"; 
	
	// _dummy takes ordinal 0 so the ordinals match the 1-based JDBC parameter indexes
	public enum ParameterS {_dummy, USERNAME, WORKGROUP};
		
	private final String username;
	private final String workgroup;
	
	public AddUserToWorkgroup(String username, String workgroup) {
		this.username = username;
		this.workgroup = workgroup;
	}

	@Override
	protected String formSQL() throws Exception {		
		return SQL;
	}

	@Override
	public void prepareStatement(PreparedStatement preparedStatement)
			throws SQLException {
		// USERNAME (ordinal 1) fills the selected username value, and WORKGROUP (ordinal 2) fills
		// the description filter.
		preparedStatement.setString(ParameterS.USERNAME.ordinal(), username);
		preparedStatement.setString(ParameterS.WORKGROUP.ordinal(), workgroup);
	}	
	
	
	
}
