/*
 * Local EJB business interface for privileged operations: reading and refreshing metadata,
 * answering database-parameter and user-list requests, checking a servlet caller for admin access,
 * opening a WebLogic JMX MBean connection, and reading users and user-to-set maps from LDAP. As an
 * EJBLocalObject it can only be called from inside the same application server JVM, and instances
 * come from PriviledgedOperationsHome.create().
 */
package com.brivanex.oms.priviledgeoperations;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.request.DbParametersRequest;
import com.brivanex.oms.request.ListUsersRequest;
import com.brivanex.oms.response.DbParametersResponse;
import com.brivanex.oms.response.ListUsersResponse;

import java.util.Map;
import java.util.Set;

import javax.ejb.EJBLocalObject;
import javax.management.MBeanServerConnection;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

public interface PriviledgedOperations extends EJBLocalObject {
    public MetaData getMetaData();
    public void refreshMetaData();
    public void refreshLocalServerMetaData();
    public DbParametersResponse processDbParametersRequest(DbParametersRequest request) throws OMSException;
    public ListUsersResponse processListUsersRequest(ListUsersRequest request) throws OMSException;
    
    /**
     * Declares plain Exception, so callers must catch broadly.
     */
    public boolean checkUserAdminAccess(HttpServletRequest request) throws Exception;
    public MBeanServerConnection getWeblogicMBeanConnection() throws Exception;
    
    public Map<String, Set<String>> getLDAPUserAncestorsMap() throws NamingException, OMSException;
    public Set<String> getAllUsersFromLDAP() throws NamingException, ProxyException;
}
