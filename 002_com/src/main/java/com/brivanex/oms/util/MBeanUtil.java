package com.brivanex.oms.util;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.j2ee.J2EEService;
import com.brivanex.oms.j2ee.J2EEServiceFactory;

import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MBeanUtil {
    private static final Log log = LogFactory.getLog(MBeanUtil.class);
    private HttpServletRequest request;

    /**
     * These static fields are never read in the methods here.
     */
    private static String serverName = null;
    private static String runtimeServerURL = null;
    private static String adminServerHost = null;
    private static String adminServerPort = null;

    public void setRequest(HttpServletRequest req) {
        request = req;
    }
    

    
    
    /**
     * Returns the text before the first "/"; throws NoSuchElementException if the input is empty
     * or has only slashes.
     */
    private String getMachineName(String input) {

        StringTokenizer st = new StringTokenizer(input, "/");
        return st.nextToken();
    }

    public static Set<String> getUsersFromDB() throws ProxyException{
    	return UserUtils.getUsers();
    }
    /**
     * Each call builds a new J2EE service from the factory.
     */
    public static Set<String> getUsersFromLDAP() throws NamingException{

    	J2EEService j2eeService = new J2EEServiceFactory().createJ2EEService();
    	return j2eeService.getUserList();

    }
    
    
    /**
     * Get list of users 
     * @return The set of users
     * @throws NamingException
     */
    public static Set<String> getUsersFromLDAPSafe() throws NamingException{
    	J2EEService j2eeService = new J2EEServiceFactory().createJ2EEService();
    	return j2eeService.getUserListSafe();

    }
    

    /**
     * Returns j2ee service discovery name
     * 
     * @return
     * @throws OMSException if error is obtaining server name.
     */
    public static String getJ2eeServiceName() throws OMSException {
        // Any failure is wrapped in OMSException, so callers handle a single checked type.
        try {
            return J2EEServiceFactory.getJ2EEServiceName();
        } catch (Exception x) {
            throw new OMSException("Unable to retrieve server name.", x);
        }
    }

    /**
     * Returns server name
     * 
     * @return
     * @throws OMSException if error is obtaining server name.
     */
    public static String getServerName() throws OMSException {
        try {
            // A new service instance is created on every call; nothing is cached.
            J2EEService j2eeService = new J2EEServiceFactory().createJ2EEService();
            return j2eeService.getServerName();
        } catch (Exception x) {
            throw new OMSException("Unable to retrieve server name.", x);
        }
    }

    /**
     * Returns host name of the admin service
     * 
     * @return
     * @throws OMSException if error is obtaining server host.
     */
    public static String getAdminServerHost() throws OMSException {
        try {
            J2EEService j2eeService = new J2EEServiceFactory().createJ2EEService();
            return j2eeService.getAdminServerHost();
        } catch (Exception x) {
            throw new OMSException("Unable to retrieve server host.", x);
        }
    }

    /**
     * Returns port number of the admin service
     * 
     * @return
     * @throws OMSException if error is obtaining server port.
     */
    public static String getAdminListenPort() throws OMSException {
        try {
            J2EEService j2eeService = new J2EEServiceFactory().createJ2EEService();
            return j2eeService.getAdminListenPort();
        } catch (Exception x) {
            throw new OMSException("Unable to retrieve server port.", x);
        }
    }

    /**
     * Returns admin service URL
     * 
     * @return
     * @throws OMSException if error is obtaining server URL.
     */
    public static String getServerURL() throws OMSException {
        try {
            J2EEService j2eeService = new J2EEServiceFactory().createJ2EEService();
            return j2eeService.getServerURL();
        } catch (Exception x) {
            throw new OMSException("Unable to retrieve server URL.", x);
        }
    }

    /**
     * Returns URL of deployer.
     * 
     * @return
     * @throws OMSException if error is obtaining deployer URL.
     */
    public static String getDeployerUrl() throws OMSException {
        try {
            J2EEService j2eeService = new J2EEServiceFactory().createJ2EEService();
            return j2eeService.getDeployerUrl();
        } catch (Exception x) {
            throw new OMSException("Unable to retrieve deployer URL.", x);
        }
    }

    /*
     * Returns URL for JMX access.
     * 
     * @return
     * @throws OMSException if error is obtaining JMX URL.
     */
    public static String getJmxUrl() throws OMSException {
        try {
            J2EEService j2eeService = new J2EEServiceFactory().createJ2EEService();
            return j2eeService.getJmxUrl();
        } catch (Exception x) {
            throw new OMSException("Unable to retrieve JMX URL.", x);
        }
    }

    /**
     * Returns generic URL.
     * 
     * @return
     * @throws OMSException if error is obtaining URL.
     */
    public static String getURL() throws OMSException {
        try {
            J2EEService j2eeService = new J2EEServiceFactory().createJ2EEService();
            return j2eeService.getExternalUrl();
        } catch (Exception x) {
            // The message says JMX although this reads the external URL.
            throw new OMSException("Unable to retrieve JMX URL.", x);
        }
    }
}
