/*
 * Removes a user from workgroups chosen by description, through a PL/SQL block that deletes that
 * user's om_user_workgroup rows whose workgroup_id belongs to a matching om_workgroups row.
 * PreparedProxy gets the SQL from formSQL and the values from prepareStatement.
 */
package com.brivanex.oms.handler.listusers;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class RemoveUserFromWorkgroup extends PreparedProxy {
	
	/**
	 * The IN subquery removes the user from every workgroup sharing the description; if none
	 * match, or the user holds none of them, no rows are deleted.
	 */
	private static final String SQL = "begin " + 
									"delete from om_user_workgroup where username=? and workgroup_id IN (select workgroup_id from om_workgroups where workgroup_description=?); " +
									"end;"; 
	
	// _dummy takes ordinal 0 so the ordinals match the 1-based JDBC parameter indexes
	public enum ParameterS {_dummy, USERNAME, WORKGROUP};
		
	private final String username;
	private final String workgroup;
	
	public RemoveUserFromWorkgroup(String username, String workgroup) {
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
		// USERNAME (ordinal 1) binds the row filter, and WORKGROUP (ordinal 2) binds the
		// description in the subquery.
		preparedStatement.setString(ParameterS.USERNAME.ordinal(), username);
		preparedStatement.setString(ParameterS.WORKGROUP.ordinal(), workgroup);
		try{
			formSQL();
		}catch (Exception e){
			e.printStackTrace();
		}
	}	
	
	
	
}
