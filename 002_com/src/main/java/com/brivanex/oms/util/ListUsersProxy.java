/*
 * Gives the inherited query proxy a fixed query for client user names.
 */
package com.brivanex.oms.util;

import com.brivanex.oms.dataaccesslayer.QueryProxy;

public class ListUsersProxy extends QueryProxy {

	protected String formSQL() throws Exception {
		StringBuffer retStr = new StringBuffer();
		// No parameters are bound, so the query text never changes.
		retStr.append("SELECT user_name FROM om_users WHERE user_role = 'OMS_client'");		
		return retStr.toString();
	}
}
