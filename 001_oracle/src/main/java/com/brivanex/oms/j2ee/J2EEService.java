/*
 * Declares the container-facing services the rest of the program needs from the application
 * server: JDBC connection properties, user and role lookups, server names, addresses, ports and
 * URLs, the MBean server, JNDI contexts, controller lookup, LDAP user ancestry and JMS settings.
 * It also covers the XML API's login, logout and request wrapping. The constants give the
 * application name, the JNDI name of the OMS controller EJB and a JNDI root path.
 */
package com.brivanex.oms.j2ee;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.jsp.xmlapi.XMLAPIServlet;
import com.brivanex.oms.security.Controller;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServer;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface J2EEService {

    public static final String APPLICATION_NAME = "oms";
    public static final String OMS_CONTROLLER = "ejb/OMSController";
    public static final String OMS_JDNI_ROOT = "mslv/oms/oms1/internal/";

    public Properties getOMSJDBCConnectionProperties() throws J2EEServiceException;
    public Set<String> getAdminClientRoles(String userName);
    public String getExternalUrl();
    /**
     * Declares NamingException directly, unlike the server lookups below, which wrap their
     * failures in OMSException.
     */
    public Integer getClusterWeight() throws NamingException;
    public Set<String> getUserList();
    public int getServerSSLListeningPort() throws OMSException;
    public String getServerListenAddress() throws OMSException;
    public String getServerName() throws OMSException;
    public String getAdminServerHost() throws OMSException;
    public String getAdminListenPort() throws OMSException;
    public String getServerURL() throws OMSException;
    public String getDeployerUrl() throws OMSException;
    public String getJmxUrl() throws OMSException;
    public MBeanServer getMBeanServer();
    public String xmlapiLogin(HttpServletRequest request, HttpServletResponse response, XMLAPIServlet servlet);
    public void xmlapiLogout(HttpServletRequest request);
    public HttpServletRequest xmlapiRequestWrapper(HttpServletRequest request);
    /**
     * Receives an existing InitialContext and an SSL server URL and may fail with either a naming
     * or a service exception.
     */
    public InitialContext getInitialContextForOutsideLookup(InitialContext context, String serverSSLUrl) throws J2EEServiceException, NamingException;
    public Controller getController(Class<? extends Controller> controller) throws AutomationException;
    public Map<String, Set<String>> getLDAPUserAncestorsMap() throws OMSException;
    /**
     * Each value carries the destination and error destination JNDI names together with the
     * redelivery limit and delay for one destination.
     */
    public Map<String, JMSRedeliveryConfiguration> getJMSRedeliveryConfiguration() throws OMSException;
    public Map<String, String> getJMSJndiNames() throws OMSException;
}
