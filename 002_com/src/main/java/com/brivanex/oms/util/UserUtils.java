/*
 * Static helpers that run database proxies for user data. getUserRoles and getUsers each run a
 * query proxy, copy one named column of every row into a HashSet, and close the result set and
 * then the proxy in a finally block. removeUser runs the RemoveUser procedure and logs any
 * ProxyException rather than throwing it. Duplicate values among the rows collapse into one set
 * entry, and an empty result gives an empty set.
 */
package com.brivanex.oms.util;

import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.userinfo.UserInfoMgr;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class contains helper functions for obtaining user related information.
 *
 */
public class UserUtils {
    private static final Log LOG = LogFactory.getLog(UserInfoMgr.class);
    public static final String INTERNAL_USER = "oms-internal";
    public static final String AUTOMATION_USER = "oms-automation";

    /**
     * Reads user_role from each row that UserRolesProxy returns, so a user with no OM_USERS row
     * yields an empty set rather than an error. A SQLException from reading rows is wrapped in a
     * ProxyException, while a ProxyException passes through unchanged.
     */
    public static Set getUserRoles(String userName) throws ProxyException {
        Set userRoles = new HashSet();
        UserRolesProxy proxy = new UserRolesProxy(userName);
        ResultSet userRolesResults = null;
        try {
            userRolesResults = proxy.execute();
            while (userRolesResults.next()) {
                userRoles.add(userRolesResults.getString("user_role"));
            }
        } catch (ProxyException pe) {
            throw pe;
        } catch (SQLException sqle) {
            throw new ProxyException("can't read users", sqle);
        } finally {
            // A failure while closing is ignored here, so it cannot replace an exception that may
            // already be leaving the try block.
            if (userRolesResults != null) {
                try {
                    userRolesResults.close();
                } catch (SQLException sqle) {
                    // squash
                }
            }
            if (proxy != null) {
                proxy.close();
            }
        }
        return userRoles;
    }

    /**
     * Follows the same steps as getUserRoles but reads user_name from the rows of ListUsersProxy.
     */
    public static Set<String> getUsers() throws ProxyException {
        Set<String> users = new HashSet<String>();
        ListUsersProxy proxy = new ListUsersProxy();
        ResultSet usersResults = null;
        try {
            usersResults = proxy.execute();
            while (usersResults.next()) {
                users.add(usersResults.getString("user_name"));
            }
        } catch (ProxyException pe) {
            throw pe;
        } catch (SQLException sqle) {
            throw new ProxyException("can't read users", sqle);
        } finally {
            if (usersResults != null) {
                try {
                    usersResults.close();
                } catch (SQLException sqle) {
                    // squash
                }
            }
            if (proxy != null) {
                proxy.close();
            }
        }
        return users;
    }

    /**
     * Remove user from system
     */
    public static void removeUser(String username) {
        // Callers get no signal of failure, because a ProxyException from execute or close is only
        // logged.
        RemoveUser proxy = new RemoveUser(username);
        ResultSet usersResults = null;
        try {
            usersResults = proxy.execute();
        } catch (ProxyException pe) {
            LOG.error("Proxy Exception Occured " + pe.getMessage());
        } finally {
            if (usersResults != null) {
                try {
                    usersResults.close();
                } catch (SQLException sqle) {
                    // squash
                }
            }
            if (proxy != null) {
                try {
                    proxy.close();
                } catch (ProxyException pe) {
                    LOG.error("Proxy Exception Occured " + pe.getMessage());
                    // squash
                }
            }
        }

    }
}
