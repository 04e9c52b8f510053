/*
 * Answers a list-users request with every known user name, each paired with its e-mail address
 * when one is recorded. The instance entry point looks up a PrivilegedOperations bean and hands
 * the request to it. The static method builds the actual response, reading names from the database
 * or from LDAP as a configuration flag chooses.
 */
package com.brivanex.oms.handler.listusers;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.ConfigurationParameterNotFoundException;
import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.userinfo.UserInfoMgr;
import com.brivanex.oms.request.ListUsersRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.ListUsersResponse;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.response.User;
import com.brivanex.oms.util.MBeanUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.privilegedoperations.PrivilegedOperations;
import oracle.communications.ordermanagement.privilegedoperations.PrivilegedOperationsLocal;

public class ListUsersHandlerEJB extends AbstractHandlerEJB {	
	
	@Override
	public Response process(Request req) throws OMSException {
		try {
			// doLookup throws NamingException when nothing is bound under the portable name, which
			// becomes an InternalErrorException.
			PrivilegedOperations priviledgedOperations = (PrivilegedOperations)InitialContext.doLookup(PrivilegedOperationsLocal.PORTABLE_JNDI_NAME);
			// The cast throws ClassCastException if the request is not a ListUsersRequest.
			return priviledgedOperations.processListUsersRequest((ListUsersRequest)req);
		} catch (NamingException x) {
			throw new InternalErrorException("Unexpected error", x);
		}
	}
	
	public static ListUsersResponse processListUsersRequest(ListUsersRequest listusersreq) throws OMSException {
        try {
            ListUsersResponse listUsersRes = null;
            OMSCatalogLogger.logListUsers(listusersreq.getUserID());
            UserInfoMgr userInfoMgr = MetaDataManager.getMetaData().getUserInfoManager();
            // True reads names from the database, false from LDAP, and both sources feed the same
            // loop below.
            boolean fromDB = MetaDataManager.getMetaData().getParameterAsBoolean("load_users_from_database");
            Iterator iter;
            if (fromDB) {
                iter = MBeanUtil.getUsersFromDB().iterator();
            } else {
                iter = MBeanUtil.getUsersFromLDAP().iterator();
            }
            ArrayList usersList = new ArrayList();
            // One map lookup per user avoids a query for each name.
            Map allUserEmails = userInfoMgr.getAllUserEmails();
            while (iter.hasNext()) {
                // Each element must be a String, or the cast fails and the general catch turns it
                // into ConfigurationParameterNotFoundException.
                String userName = (String)iter.next();
                HashMap prefs = new HashMap();
                String email = (String)allUserEmails.get(userName);
                // Users with no stored address get an empty prefs map, not a null entry.
                if (email != null) {
                    prefs.put("e-mail", email);
                }
                usersList.add(new User(userName, prefs));
            }
            listUsersRes = new ListUsersResponse();
            listUsersRes.setUsersList(usersList);
            OMSCatalogLogger.logListUsersSuccess(listusersreq.getUserID());
            return listUsersRes;
        } catch (NamingException ne) {
            throw new ConfigurationParameterNotFoundException("Failed to retrieve list of users. WLS NamingException: " + ne.getMessage());
        } catch (Exception e) {
            throw new ConfigurationParameterNotFoundException("Failed to retrieve list of users. WLS RealmException: " + e.getMessage());
        }
    }
}
