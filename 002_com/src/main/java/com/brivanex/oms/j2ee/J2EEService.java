/*
 * Declares the application server services the rest of the program calls. These cover JDBC
 * connection properties, users and their role sets, server addresses, ports and URLs, the MBean
 * server, XML API login and logout, JNDI contexts, controllers, LDAP user ancestry and JMS
 * settings. It extends JavaEEService's contract, and many getters declare OMSException or
 * NamingException, so callers must handle those checked exceptions.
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

import oracle.communications.ordermanagement.javaee.JMSRedeliveryConfiguration;
import oracle.communications.ordermanagement.javaee.JavaEEService;

public interface J2EEService extends JavaEEService {
	
	/**
	 * Fields in an interface are implicitly public, static and final.
	 */
	static final String OMS_CONTROLLER = "ejb/OMSController";
	static final String OMS_JDNI_ROOT = "mslv/oms/oms1/internal/";

	Properties getOMSJDBCConnectionProperties() throws J2EEServiceException;
	
	/**
	 * Both role getters take a user name and return a set of strings for that user.
	 */
	Set<String> getAdminClientRoles(String user);

	Set<String> getCartridgeManagementRoles(String user);
	
	String getExternalUrl();
	
	Integer getClusterWeight() throws  NamingException;
	
	public Set<String> getUserList();
	
	public Set<String> getUserListSafe();
	
	int getServerSSLListeningPort() throws  OMSException;
	
	String getServerListenAddress() throws  OMSException;
	 
	String getServerName()throws  OMSException;
	
	String getAdminServerHost()throws  OMSException;
	
	String getAdminListenPort()throws  OMSException;
	
	String getServerURL() throws OMSException;
	
	String getDeployerUrl()throws  OMSException;
	
	String getJmxUrl()throws  OMSException;
	
	MBeanServer getMBeanServer();

	String xmlapiLogin(HttpServletRequest request,  HttpServletResponse response, XMLAPIServlet servlet);
	
	void xmlapiLogout(HttpServletRequest request);
	
	HttpServletRequest xmlapiRequestWrapper(HttpServletRequest request);
	
	/**
	 * Takes the caller's own InitialContext and a root name and returns a context; may throw
	 * either J2EEServiceException or NamingException.
	 */
	InitialContext getInitialContextForOutsideLookup(InitialContext ownCtx, String shadowJDNIRoot) throws J2EEServiceException, NamingException;
	
	Controller getController(Class<? extends Controller> clazz) throws AutomationException;
	
	/**
	 * Return mapping information for LDAP users and associated ancestors
	 * 
	 * @return map of user to ancestors
	 */
	Map<String, Set<String>> getLDAPUserAncestorsMap() throws OMSException;
	
	/**
	 * Return the JMS redelivery configurations
	 * 
	 * @return map of JMS redelivery configurations
	 */
	public Map<String,JMSRedeliveryConfiguration>  getJMSRedeliveryConfiguration() throws OMSException;

	public Map<String, String> getJMSJndiNames() throws OMSException;
}
