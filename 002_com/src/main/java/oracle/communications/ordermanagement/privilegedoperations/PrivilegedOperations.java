package oracle.communications.ordermanagement.privilegedoperations;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.request.ListUsersRequest;
import com.brivanex.oms.response.ListUsersResponse;

import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.naming.NamingException;

/**
 * Provides high-level functionality operating under a privileged security context.
 */
public interface PrivilegedOperations
{
    /**
     * Retrieves current {@link MetaData}.
     *
     * @return Current {@link MetaData}.
     */
    MetaData getMetaData();

    /**
     * Refreshes meta data from database, delegating to each server.
     */
    void refreshMetaData();

    /**
     * Refreshes meta data from database on local server.
     */
    void refreshLocalServerMetaData();

    /**
     * Processes a List Users Request.
     */
    ListUsersResponse processListUsersRequest(ListUsersRequest request) throws OMSException;

    /**
     * Retrieves {@link MBeanServerConnection} to default WebLogic domain.
     *
     * @return WebLogic {@link MBeanServerConnection}.
     */
    MBeanServerConnection getWeblogicMBeanConnection() throws Exception;

    /**
     * Retrieves map of LDAP users to ancestors.
     *
     * @return Map of LDAP users to ancestors.
     */
    Map<String, Set<String>> getLDAPUserAncestorsMap() throws NamingException, OMSException;

    /**
     * Retrieves all users from LDAP.
     *
     * @return Set of all users from LDAP.
     * @throws NamingException             Thrown if an LDAP naming exception occurs.
     */
    Set<String> getAllUsersFromLDAP() throws NamingException, ProxyException;

}
