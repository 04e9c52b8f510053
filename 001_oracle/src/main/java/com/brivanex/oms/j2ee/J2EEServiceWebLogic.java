/*
 * Implements the container service for WebLogic by reading server, security-realm and JMS
 * configuration through JMX MBeans and WebLogic's MBeanHome API. JDBC lookups, provider group
 * checks and the nested-group walk all go through the MBeanServerConnection given to the
 * constructor. JMS queries use a domain-runtime connection to the admin server, which
 * initRemoteConnection opens on first use and keeps in a field. Server name, admin host, admin
 * port and default URL are read once and then served from fields. getLDAPUserAncestorsMap drives
 * traverseLDAPMemberTree and populateAncestorsOfUserMembers as a depth-first walk that records,
 * for each user, the groups on the path above it. Failures inside that walk go through
 * processJMXException, which logs and throws OMSException.
 */
package com.brivanex.oms.j2ee;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.jsp.xmlapi.XMLAPIServlet;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.security.Controller;
import com.brivanex.oms.util.I18NResources;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.Descriptor;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.communications.ordermanagement.security.ControllerLocal;
import oracle.communications.ordermanagement.security.ControllerRemote;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.management.MBeanHome;
import weblogic.management.configuration.SSLMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.runtime.ServerRuntimeMBean;
import weblogic.management.security.RealmMBean;
import weblogic.management.security.authentication.AuthenticationProviderMBean;
import weblogic.management.security.authentication.GroupMemberListerMBean;
import weblogic.management.security.authentication.GroupReaderMBean;
import weblogic.management.security.authentication.IdentityAsserterMBean;
import weblogic.management.security.authentication.UserReaderMBean;
import weblogic.management.utils.NameListerMBean;
import weblogic.management.utils.NotFoundException;
import weblogic.servlet.security.ServletAuthentication;

/**
 * J2EEServiceWebLogic fetches the DB information from the WebLogic ConnectionPool configuration
 * using JMX connection to the WebLogic MBeanServer. This solution exists only for the WebLogic J2EE server
 * 
 */
public class J2EEServiceWebLogic implements J2EEService {
	
	/**
	 * Object name of the domain runtime service. Its DomainConfiguration attribute is where
	 * getDomainJMSResources starts when it lists the domain's JMS system resources over the admin
	 * connection.
	 */
	private static final String WL_DomainRuntimeService = "com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean";
	/**
	 * Object name of the per-server runtime service. Its ServerRuntime and ServerConfiguration
	 * attributes, named by the two constants below, give the object names of this server's runtime
	 * and configuration MBeans.
	 */
	public static final String WL_RuntimeService = "com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean";
	public static final String WL_ServerConfiguration = "ServerConfiguration";
	public static final String  WL_ServerRuntime = "ServerRuntime";
    private static final String HTTP_AUTH_HEADER = "Authorization";
    private static final String HTTP_AUTH_TYPE = "Basic";
	/**
	 * Set by getServerName after the first successful lookup; null means it has not been read yet.
	 */
	private String serverName = null;
	/**
	 * Holds the server's default URL once getServerURL has read it.
	 */
	private String runtimeServerURL = null;
	/**
	 * Admin server host, read once from the local server runtime MBean.
	 */
	private String adminServerHost = null;
	/**
	 * Admin listen port kept as a string; initRemoteConnection parses it back to an int.
	 */
	private String adminServerPort = null;
	/**
	 * Client groups whose nested groups and users getLDAPUserAncestorsMap walks; getUserList
	 * iterates a local array of the same names instead.
	 */
	private static final String OMS_CLIENT_GROUP[] = {"OMS_client", "OSM_automation", "OMS_ws_api", "OMS_xml_api", "osmEntityClientGroup", "osmRestApiGroup"};
	/**
	 * Groups tested one by one in getAdminClientRoles; each group the user belongs to is returned
	 * as a role name.
	 */
	private static final String OMS_ADMIN_GROUP[] = {"OMS_user_assigner", "OMS_workgroup_manager"};
	/**
	 * Interface name passed to MBeanTypeService.getSubtypes in getMBeanObject, to decide whether a
	 * provider can answer group queries such as isMember and groupExists.
	 */
	private static final String GROUP_READER_MBEAN = "weblogic.management.security.authentication.GroupReaderMBean";
	/**
	 * Interface name used to resolve the provider object on which listGroupMembers is invoked
	 * during the nested-group walk.
	 */
	private static final String GROUP_MEMBER_LISTER_MBEAN = "weblogic.management.security.authentication.GroupMemberListerMBean";
	/**
	 * Interface name used to resolve the provider object on which the cursor calls getCurrentName,
	 * advance and haveCurrent are invoked.
	 */
	private static final String NAME_LISTER_MBEAN = "weblogic.management.security.authentication.GroupMemberListerMBean";
	/**
	 * Suffix appended to CP-oms_pool when the plain pool name is not registered;
	 * getOMSJDBCConnectionProperties tries _group_a first and then _group_b.
	 */
	public static final String GROUP_A = "_group_a";
	public static final String GROUP_B = "_group_b";
	private JMXConnector jmxConnector = null;
	/**
	 * Null until initRemoteConnection first connects to the admin server's domain runtime; after
	 * that it is reused by the JMS methods and logMbeanAttributes.
	 */
	private MBeanServerConnection mbeanServerRemoteConn = null;
	
	private static final Log log = LogFactory.getLog(J2EEServiceWebLogic.class);

	/**
	 * Connection supplied at construction. It serves the JDBC, provider-group, nested-group and
	 * server-runtime attribute lookups, and getMBeanServer casts it to MBeanServer.
	 */
	private MBeanServerConnection mbeanServer = null;
	
	/**
	 * Only stores the connection; no lookup happens until a method needs one.
	 */
	public J2EEServiceWebLogic(MBeanServerConnection mbeanServerConn) {
		this.mbeanServer = mbeanServerConn;
	}

	/**
	 * Retrieve Connection information 
	 * 
	 * @return the JDBC connection properties
	 * @throws J2EEServiceException
	 */
	@Override
	public Properties getOMSJDBCConnectionProperties() throws J2EEServiceException {
		// The data source is resolved as a chain of object names: system resource, then
		// JDBCResource, then optionally the first member of a multi data source, then
		// JDBCDriverParams, which supplies Url, Password and the user property.
		ObjectName jdbcResource = null;
		ObjectName jdbcDriverParams = null;
		try {
			// Validate default JNDI name first and if it fails try 2 supported dynamic group names
			try {
				// Reading JDBCResource from an MBean that does not exist throws
				// InstanceNotFoundException. That is turned into null so the suffixed pool names
				// are tried next.
				jdbcResource = (ObjectName) mbeanServer.getAttribute(
						new ObjectName("com.bea:Name=CP-oms_pool,Type=JDBCSystemResource"), "JDBCResource");
			} catch (InstanceNotFoundException e) {
				jdbcResource = null;
			}
			if (jdbcResource == null) {
				// With g = 0 the name CP-oms_pool_group_a is tried, and with g = 1 the name
				// CP-oms_pool_group_b; the loop stops at the first name that resolves.
				for (int g = 0; g < 2; ++g) {
					String gSuffix = (g % 2 == 0 ? J2EEServiceWebLogic.GROUP_A : J2EEServiceWebLogic.GROUP_B);
					try {
						jdbcResource = (ObjectName) mbeanServer.getAttribute(
								new ObjectName("com.bea:Name=CP-oms_pool" + gSuffix + ",Type=JDBCSystemResource"),
								"JDBCResource");
					} catch (InstanceNotFoundException e) {
						jdbcResource = null;
					}
					if (jdbcResource != null)
						break;
				}
				// The plain name and both suffixed names were missing. The outer catch wraps this
				// exception into J2EEServiceException.
				if (jdbcResource == null)
					throw new Exception("Unable to retrieve OSM JDBC data source.");
			}
			// DataSourceList is set for a multi data source. Its comma-separated members, for
			// example "dsA,dsB", are split, and only dsA's JDBCResource replaces the current one
			// before its driver params are read.
			ObjectName jdbcDataSourceParams = (ObjectName) mbeanServer.getAttribute(jdbcResource, "JDBCDataSourceParams");
			String dsList = (String) mbeanServer.getAttribute(jdbcDataSourceParams, "DataSourceList");
			if (dsList != null) {
				String[] dsNames = dsList.split(",");
				String dsName = dsNames[0];
				jdbcResource = (ObjectName) mbeanServer.getAttribute(
						new ObjectName("com.bea:Name=" + dsName + ",Type=JDBCSystemResource"), "JDBCResource");
			}
			jdbcDriverParams = (ObjectName) mbeanServer.getAttribute(jdbcResource, "JDBCDriverParams");
		} catch (Exception e) {
			throw new J2EEServiceException("Unable to retrieve JDBC Connection information.", e);
		}
		AttributeList attribList;
		try {
			// Password is requested together with Url. If that read fails, only Url is read, so
			// the returned properties may lack a Password entry.
			attribList = mbeanServer.getAttributes(jdbcDriverParams, new String[] { "Password", "Url" });
		} catch (Exception e) {
			try {
				attribList = mbeanServer.getAttributes(jdbcDriverParams, new String[] { "Url" });
			} catch (Exception e2) {
				throw new J2EEServiceException("Unable to retrieve JDBC Connection information.", e2);
			}
		}
		Properties jdbcProperties = new Properties();
		// Each attribute is stored under its own name ("Password", "Url") only when its value is a
		// non-null String; other values leave no entry.
		for (Object obj: attribList) {
			Attribute attrib = (Attribute) obj;
			Object value = attrib.getValue();
			if (value != null && (value instanceof String)) {
				String name = attrib.getName();
				jdbcProperties.put(name, value);
			}
		}
		String username = null;
		try {
			// The user name is a driver property reached through Properties, then
			// lookupProperty("user"), then Value. Any failure on this path fails the whole call,
			// even though Url was already read.
			ObjectName driverProperties = (ObjectName) mbeanServer.getAttribute(jdbcDriverParams, "Properties");
			ObjectName userProperty = (ObjectName) mbeanServer.invoke(
					driverProperties, "lookupProperty", 
					new Object[] {new String("user")}, new String[] {"java.lang.String"});
			username = (String) mbeanServer.getAttribute(userProperty, "Value");
		} catch (Exception e) {
			throw new J2EEServiceException("Unable to retrieve JDBC Connection information.", e);
		}
		// Stored under key "User", next to "Url" and possibly "Password".
		jdbcProperties.put("User", username);
		return jdbcProperties;
	}

	@Override
	public Set<String> getAdminClientRoles(String username) {
	    // Roles found for the user across all providers are merged here; the set stays empty when
	    // nothing matches or a lookup fails.
	    Set<String> adminRoles = new HashSet<String>();
		try {
			InitialContext initCtx = new InitialContext();
			// The admin MBeanHome gives typed access to the active domain's default realm. The
			// providers' object names are then used for JMX invoke calls on the constructor's
			// connection.
			MBeanHome beanHome = (MBeanHome) initCtx.lookup(MBeanHome.ADMIN_JNDI_NAME);
            RealmMBean rmBean = beanHome.getActiveDomain().getSecurityConfiguration().getDefaultRealm();
            AuthenticationProviderMBean[] atnProviders = rmBean.getAuthenticationProviders();
            ObjectName mBeanTypeService = new ObjectName("com.bea:Name=MBeanTypeService,Type=weblogic.management.mbeanservers.MBeanTypeService");
            for (AuthenticationProviderMBean authProvider: atnProviders) {
                try {
                    // Returns the provider's object name only when its interface is a subtype of
                    // GroupReaderMBean; otherwise it returns null and the provider is skipped.
                    ObjectName groupReaderMBean = getMBeanObject(GROUP_READER_MBEAN, authProvider.wls_getObjectName(),
                            mBeanTypeService);
                    if (groupReaderMBean != null) {
                        for (String omsAdminGroup : OMS_ADMIN_GROUP) {
                            try {
                                // The TRUE argument is the recursive flag of
                                // GroupReaderMBean.isMember, so membership through nested groups
                                // counts.
                                boolean isMember = (Boolean) mbeanServer.invoke(groupReaderMBean, "isMember",
                                        new Object[] { omsAdminGroup, username, Boolean.TRUE }, new String[] {
                                                "java.lang.String", "java.lang.String", "java.lang.Boolean" });
                                // The name must belong to a user, not to a group
                                boolean groupExists = (Boolean) mbeanServer.invoke(groupReaderMBean, "groupExists",
                                        new Object[] { username }, new String[] { "java.lang.String" });
                                // A group whose name equals username is excluded even when
                                // isMember is true, so only user names gain roles.
                                if (isMember && !groupExists) {
                                    adminRoles.add(omsAdminGroup);
                                }
                            } catch (MBeanException mbe) {
                                // The provider's own exception arrives wrapped in MBeanException.
                                // NotFoundException means this admin group is not defined in this
                                // provider; it is only logged, and the remaining groups and
                                // providers are still checked.
                                Exception e = mbe.getTargetException();
                                if (e instanceof NotFoundException) {
                                    if (log.isWarnEnabled()) {
                                        log.warn("Ignoring group["
                                                + omsAdminGroup
                                                + "], as it is not configured in the Authentication Provider "
                                                + authProvider.wls_getObjectName().getCanonicalName()
                                                + "Warning can be ignored if the correspoding OSM Role is configured in any of the other Authentication Providers");
                                    }
                                } else {
                                    // processJMXException throws OMSException. The per-provider
                                    // catch below catches it and throws again, and the outermost
                                    // catch logs that, so the first other error ends the whole
                                    // scan with the roles found so far.
                                    processJMXException("Exception occurred while checking " + omsAdminGroup
                                            + " role for the user " + username, e);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    processJMXException("Exception occurred while getting details from Authentication Provider "
                            + authProvider.wls_getObjectName().getCanonicalName(), e);
                }
            }
		} catch (Exception e) {
			// The method itself never throws; any failure leaves the roles collected before it.
			log.error("Exception occurred while getting AdminClientRoles for the user", e);
		}
		
		return adminRoles;
	}
	/**
	 * Authenticates the XML API request with Basic credentials or with the
	 * username and password request parameters.
	 * 
	 * @param request
	 * @param response
	 * @return The user name, or null if the login failed
	 */
	@Override
    public String xmlapiLogin(HttpServletRequest request, HttpServletResponse response, XMLAPIServlet theServlet) {
        String user = null;
        String password = null;

        // Check for Authorization header
        String auth = request.getHeader(HTTP_AUTH_HEADER);
        // Case-insensitive comparison of the header's first 6 characters with "Basic ", so "basic
        // " and "BASIC " prefixes are accepted too.
        if (auth != null && auth.regionMatches(true, 0, HTTP_AUTH_TYPE + " ", 0, HTTP_AUTH_TYPE.length() + 1)) {
            // Get encoded user and password, comes after "BASIC "
            String userPassEncoded = auth.substring(HTTP_AUTH_TYPE.length() + 1);

            // Decode it, using any base 64 decoder
            String userPasswordDecoded = new String(Base64.decodeBase64(userPassEncoded));

            // Split at the first colon, the password may contain colons
            String[] credentials = userPasswordDecoded.split(":", 2);
            // For a decoded value "user1:se:cret" the limit of 2 gives user "user1" and password
            // "se:cret"; without a colon there is one element and password stays null.
            user = credentials[0];
            password = credentials.length > 1 ? credentials[1] : null;
        }

        // take username and password from form
        if (user == null || password == null) {
            user = request.getParameter("username");
            password = request.getParameter("password");
        }

        // Checks the pair against the WebLogic security realm for this request; any status other
        // than AUTHENTICATED is treated as a failed login.
        int status = ServletAuthentication.weak(user, password, request);

        // The failure is logged with the remote host, the remote address and the supplied user
        // name, and the caller gets null.
        if (status != ServletAuthentication.AUTHENTICATED) {
            OMSCatalogLogger.logXMLLoginFailed(request.getRemoteHost(), request.getRemoteAddr(), user);
            return null;
        } else if (!theServlet.isUserInAllowedRole(request)) {
            log.error(I18NResources.formatErrorMessage("security.not_authorized", new String[] {
                    request.getUserPrincipal().getName(), ArrayUtils.toString(theServlet.getAllowedRoles()),
                    request.getRemoteHost(), request.getRemoteAddr() }, Locale.getDefault()));
            return null;
        }

        // The name returned is the one the client sent, not the principal name from the request.
        return user;
    }

	/**
	 * @param request
	 */
	@Override
	public void xmlapiLogout(HttpServletRequest request) {
		// Ends the WebLogic servlet authentication tied to this request, the counterpart of the
		// weak() login in xmlapiLogin.
		ServletAuthentication.logout(request);
	}

	/**
	 * @param request HttpServletRequest to wrap
	 * @return the same request, unwrapped
	 */
	@Override
	public HttpServletRequest xmlapiRequestWrapper(HttpServletRequest request) {
		return request;
	}

	@Override
	public InitialContext getInitialContextForOutsideLookup(InitialContext ictx, String appName)
			throws J2EEServiceException, NamingException {
		return ictx;
	}

	/**
	 * Get the Controller facade in the WebLogic app server.
	 * 
	 * @return the Controller to use.
	 * @throws AutomationException When the Controller cannot be looked up.
	 */
	@Override
	public Controller getController(final Class<? extends Controller> requestedInterface)
			throws AutomationException {

		try {
			// Compares Class objects by identity, so only exactly ControllerRemote or
			// ControllerLocal is accepted. Anything else, including null, reaches the
			// IllegalArgumentException branch, which the catch below does not intercept.
			if (requestedInterface == ControllerRemote.class) {
				// The looked-up object is looked up by its portable JNDI name. If it is not of the
				// requested type, the ClassCastException is reported below like a naming failure.
				ControllerRemote remoteObject = (ControllerRemote) InitialContext
						.doLookup(ControllerRemote.PORTABLE_JNDI_NAME);
				return remoteObject;
			} else if (requestedInterface == ControllerLocal.class) {
				return (Controller) InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
			} else {
				throw new IllegalArgumentException(String.format(
						"%s is not allowed as parameter on this method", requestedInterface));
			}
		} catch (ClassCastException  | NamingException e) {
			// Both a missing JNDI entry and a wrong object type reach the caller as
			// AutomationException, with the cause attached.
			throw new AutomationException("Cannot get naming context: " + e.getMessage(), e);
		}
	}

    @Override
	public String getExternalUrl() {
    	// Returned unchanged if any of the JMX or naming exceptions caught below occurs.
    	String externalUrl = "Unknown server";
    	
    	try {
        	Context localctx = new InitialContext();
        	MBeanServer mbrts = null;
        	try {
        	    // The component-environment name is tried first, then java:comp/jmx/runtime. If
        	    // the fallback also fails, its NamingException is caught below and the default
        	    // text is returned.
        	    mbrts = (MBeanServer)localctx.lookup("java:comp/env/jmx/runtime");
        	}
        	catch ( Exception e) {
                mbrts = (MBeanServer)localctx.lookup( "java:comp/jmx/runtime");
        	}
            ObjectName rs = new ObjectName(WL_RuntimeService);
            ObjectName serverRuntimeMBean = (ObjectName)mbrts.getAttribute(rs, WL_ServerRuntime);
            String listenAddress = (String)mbrts.getAttribute(serverRuntimeMBean, "ListenAddress");
            Integer listenPort = (Integer)mbrts.getAttribute(serverRuntimeMBean, "ListenPort");
            StringTokenizer st = new StringTokenizer(listenAddress, "/");
            externalUrl = "http://" + st.nextToken() + ":" + listenPort;

        } catch (AttributeNotFoundException e) {
           	log.error("Fail to get external Url.",e);
        } catch (InstanceNotFoundException e) {
           	log.error("Fail to get external Url.",e);
        } catch (MBeanException e) {
           	log.error("Fail to get external Url.",e);
        } catch (ReflectionException e) {
           	log.error("Fail to get external Url.",e);
        } catch (MalformedObjectNameException e) {
           	log.error("Fail to get external Url.",e);
        } catch (NamingException e) {
           	log.error("Fail to get external Url.",e);
        }
    	return externalUrl;
    }

    @Override
    public Integer getClusterWeight() throws NamingException {
    	Integer clusterWeight;
    	
    	// Default weight returned when the lookup fails with one of the caught JMX exceptions.
    	clusterWeight = new Integer(1);
    	
    	try {
        	Context localctx = new InitialContext();
        	MBeanServer mbrts = null;
        	try {
        	    mbrts = (MBeanServer)localctx.lookup("java:comp/env/jmx/runtime");
        	}
        	catch ( Exception e) {
                // Unlike in getExternalUrl, a NamingException from this fallback lookup is not
                // caught; it reaches the caller through the throws clause.
                mbrts = (MBeanServer)localctx.lookup( "java:comp/jmx/runtime");
        	}
            ObjectName rs = new ObjectName(WL_RuntimeService);
            ObjectName serverConfigurationMBean = (ObjectName)mbrts.getAttribute(rs, WL_ServerConfiguration);
            // ClusterWeight is read from this server's configuration MBean, not from its runtime
            // MBean.
            clusterWeight = (Integer)mbrts.getAttribute(serverConfigurationMBean, "ClusterWeight");
    	} catch (AttributeNotFoundException e) {
           	log.error("Fail to get cluster weight. default to 1",e);
        } catch (InstanceNotFoundException e) {
           	log.error("Fail to get cluster weight. default to 1",e);
        } catch (MBeanException e) {
           	log.error("Fail to get cluster weight. default to 1",e);
        } catch (ReflectionException e) {
           	log.error("Fail to get cluster weight. default to 1",e);
        } catch (MalformedObjectNameException e) {
           	log.error("Fail to get cluster weight. default to 1",e);
        }
		return clusterWeight;
	}

	@Override
	public Set<String> getUserList() {
		// The provider loop and the final summary log both iterate this local list.
		String OMS_CLIENT_GROUP[] = {"OMS_client", "OSM_automation", "OMS_xml_api", "OMS_ws_api", "osmEntityClientGroup", "osmRestApiGroup"};
		
		InitialContext initCtx = null;
        // User names gathered from all providers and groups; the set removes duplicates across
        // them.
        Set<String> usersSet = new HashSet<String>();
        try {            
            initCtx = new InitialContext();
            MBeanHome beanHome = (MBeanHome) initCtx.lookup(MBeanHome.ADMIN_JNDI_NAME);
            RealmMBean rmBean = beanHome.getActiveDomain().getSecurityConfiguration().getDefaultRealm();
            if (log.isInfoEnabled()) {
                log.info("Searching for compatible authentication providers in default security realm - Running");
            }
            for (AuthenticationProviderMBean provider : rmBean.getAuthenticationProviders()) {
                // The size before this provider lets the info log report how many new names it
                // added; names already found elsewhere are not counted again.
                int existingUserCount = usersSet.size();
                // Only providers implementing both interfaces are searched. Identity asserters are
                // passed over silently, and any other provider is skipped with a warning.
                if (provider instanceof GroupReaderMBean && provider instanceof NameListerMBean) {
                    if (log.isDebugEnabled()) {
                        log.debug("Searching for application users in compatible authentication provider["
                                + provider.getName() + "] desc[" + provider.getDescription() + "] class["
                                + provider.getProviderClassName() + "] version[" + provider.getVersion() + "]");
                    }
                    NameListerMBean nameLister = (NameListerMBean) provider;
                    // Typed MBean proxies are used here, so the provider methods are called
                    // directly instead of through JMX invoke.
                    GroupMemberListerMBean groupReader = (GroupMemberListerMBean) provider;
                    for (String omsClientGroup : OMS_CLIENT_GROUP) {
                        try {
                            // Returns a cursor name for the group's members matching "*". The
                            // cursor is then driven with haveCurrent, getCurrentName and advance,
                            // and closed at the end.
                            String listOfUsers = groupReader.listGroupMembers(omsClientGroup, "*", 0);
                            if (nameLister.haveCurrent(listOfUsers)) {
                                // All members of the group
                                while (nameLister.haveCurrent(listOfUsers)) {
                                    String user = nameLister.getCurrentName(listOfUsers);
                                    // User names are collected in lower case
                                    usersSet.add(user.toLowerCase());
                                    if (log.isTraceEnabled()) {
                                        log.trace("Found application user[" + user + "]");
                                    }

                                    nameLister.advance(listOfUsers);
                                }
                                nameLister.close(listOfUsers);                                
                            } else {
                                // An empty member cursor could mean an empty group or a missing
                                // one, so listGroups with the group name as pattern checks whether
                                // the group exists at all.
                                String listOfGroups = groupReader.listGroups(omsClientGroup, 0);
                                if (groupReader.haveCurrent(listOfGroups)) {
                                    if (log.isWarnEnabled()) {
                                        log.warn("Detected group[" + omsClientGroup + "] in authentication provider["
                                                + provider.getName()
                                                + "] but suspiciously the group has no members. Trying brute force approach to detecting users. - Running");
                                    }
                                    // The group exists but listed no members, so every user of the
                                    // provider is listed and tested with recursive isMember, one
                                    // call per user.
                                    listOfUsers = ((UserReaderMBean) provider).listUsers("*", 0);
                                    while (nameLister.haveCurrent(listOfUsers)) {
                                        // Check every user of the provider for membership in the group
                                        String user = nameLister.getCurrentName(listOfUsers);
                                        if (groupReader.isMember(omsClientGroup, user, true)) {
                                            // User names are collected in lower case
                                            usersSet.add(user.toLowerCase());
                                            if (log.isTraceEnabled()) {
                                                log.trace("Found application user[" + user + "]");
                                            }
                                        } else {
                                            // no roles - can be ignored
                                            if (log.isDebugEnabled()) {
                                                log.debug("User[" + user + "] is not a member of group["
                                                        + omsClientGroup + "]");
                                            }
                                        }
                                        nameLister.advance(listOfUsers);
                                    }
								} else {
									if (log.isWarnEnabled()) {
										log.warn("Authentication provider ignored because group[" + omsClientGroup
												+ "] does not exist - provider[" + provider.getName() + "] desc["
												+ provider.getDescription() + "] class["
												+ provider.getProviderClassName() + "] version["
												+ provider.getVersion() + "] - Running");
									}
								}
							}
						} catch (Exception e) {
							// The typed proxy throws NotFoundException directly, without an
							// MBeanException wrapper, when the group is not defined in this
							// provider. Other errors are logged without the exception, and the
							// loop continues with the next group.
							if (e instanceof NotFoundException) {
								if (log.isWarnEnabled()) {
									log.warn("Ignoring group[" + omsClientGroup
											+ "], as it is not configured in the Authentication Provider ["
											+ provider.getName() + "] desc[" + provider.getDescription() + "] class["
											+ provider.getProviderClassName() + "] version[" + provider.getVersion()
											+ "Warning can be ignored if the correspoding OSM Role is configured in any of the other Authentication Providers");
								}
							} else {
								log.error(
										"Exception occurred while fetching users from the Authentication Provider ["
												+ provider.getName() + "] desc[" + provider.getDescription()
												+ "] class[" + provider.getProviderClassName() + "] version["
												+ provider.getVersion());
							}
						}
                    }
                    // Reports only this provider's additions, from the size difference recorded at
                    // the top of the loop.
                    if (log.isInfoEnabled()) {
                        log.info("Found["
                                + (usersSet.size() - existingUserCount)
                                + "] application users through authentication provider["
                                + provider.getName()
                                + "] desc["
                                + provider.getDescription()
                                + "] class["
                                + provider.getProviderClassName()
                                + "] version[" + provider.getVersion() + "] - Running");
                    }
                } else if (!(provider instanceof IdentityAsserterMBean)) {
                    if (log.isWarnEnabled()) {
                    	log.warn("Ignoring incompatible authentication provider[" + provider.getName() + "] desc["
								+ provider.getDescription() + "] class[" + provider.getProviderClassName()
								+ "] version[" + provider.getVersion() + "] - Running");
                    }
                }
            }
        } catch (NamingException e) {
        	log.error("NamingException. Get userlist failed.", e);
        } finally {
        	// Runs even after a NamingException, so the context is closed and the total logged
        	// whether or not any provider was read.
        	if (initCtx != null) {
        		try {
        			initCtx.close();
        		} catch (NamingException ne) {
        			log.warn("Unexpected error closing InitialContext.", ne);
        		}
        	}
            if (log.isInfoEnabled()) {
            	log.info("Found a total of["
                        + usersSet.size()
                        + "] application users in group["
                        + ArrayUtils.toString(OMS_CLIENT_GROUP) + "] across all compatible authentication providers - Completed");
            }
        }
		// Never null; it is empty when no compatible provider exists or the realm lookup failed.
		return usersSet;
	}
	
	/**
     * This method will check if an MBean : mBeanClassName is present in an MBean : parentMBeanObject Hierarchy
     * 
     * @param mBeanClassName
     * @param parentMBeanObject
     * @param mBeanTypeService
     * @return parentMBeanObject if its interface is a subtype of mBeanClassName, otherwise null
     * @throws InstanceNotFoundException
     * @throws IntrospectionException
     * @throws ReflectionException
     * @throws IOException
     * @throws MBeanException
     */
    private ObjectName getMBeanObject(String mBeanClassName, ObjectName parentMBeanObject, ObjectName mBeanTypeService)
            throws InstanceNotFoundException, IntrospectionException, ReflectionException,
            IOException, MBeanException {
        // Stays null when parentMBeanObject is null, in which case no server call is made.
        ObjectName mBeanObject = null;
        if (parentMBeanObject != null) {
            // The cast requires model MBean info from the server; any other MBeanInfo type throws
            // ClassCastException to the caller.
            ModelMBeanInfo modelMBeaninfo = (ModelMBeanInfo) mbeanServer.getMBeanInfo(parentMBeanObject);
            Descriptor mBeanDescriptor = modelMBeaninfo.getMBeanDescriptor();
            // The descriptor field interfaceClassName names the MBean's interface. It is compared
            // below with each subtype name that MBeanTypeService reports for mBeanClassName.
            String className = (String) mBeanDescriptor.getFieldValue("interfaceClassName");
            String[] mBeanSubTypes = (String[]) (String[]) mbeanServer.invoke(mBeanTypeService, "getSubtypes",
                    new Object[] { mBeanClassName }, new String[] { "java.lang.String" });
            for (String mBeanSubType : mBeanSubTypes) {
                // An exact string match makes the parent usable as mBeanClassName. For example, a
                // provider whose interface is listed among GroupReaderMBean's subtypes returns its
                // own object name, and otherwise the result is null.
                if (mBeanSubType.equals(className)) {
                    mBeanObject = parentMBeanObject;
                    break;
                }
            }
        }
        return mBeanObject;
    }

	/* (non-Javadoc)
	 * @see com.brivanex.oms.j2ee.J2EEService#getLDAPUserAncestorsMap()
	 */
	@Override
	public Map<String,Set<String>> getLDAPUserAncestorsMap() throws OMSException {
	    // Maps each user name to the groups above it, starting from groups that are direct members
	    // of a client group. Users directly in a client group are not recorded, and the client
	    // groups themselves never appear as ancestors. Example: if OMS_client contains group X, X
	    // contains user u1 and group Y, and Y contains user u2, the result is u1 -> {X} and u2 ->
	    // {X, Y}.
	    Map<String,Set<String>> ldapUserAncestorsMap = new HashMap<String, Set<String>>();
	     try {
	            if (log.isInfoEnabled()) {
	                log.info("Searching for compatible authentication providers in default security realm - Running");
	            }
	            InitialContext initCtx = new InitialContext();
	            // Failures propagate outward. A non-NotFound error for a client group, or any
	            // OMSException from the walk, is rethrown by the per-provider catch and again by
	            // the outer catch, so the caller gets OMSException and no partial map.
	            MBeanHome beanHome = (MBeanHome) initCtx.lookup(MBeanHome.ADMIN_JNDI_NAME);
	            RealmMBean rmBean = beanHome.getActiveDomain().getSecurityConfiguration().getDefaultRealm();
	            AuthenticationProviderMBean[] atnProviders = rmBean.getAuthenticationProviders();
	            ObjectName mBeanTypeService = new ObjectName(
	                    "com.bea:Name=MBeanTypeService,Type=weblogic.management.mbeanservers.MBeanTypeService");
	            for (AuthenticationProviderMBean authProvider : atnProviders) {
	                try {
	                    ObjectName groupReaderMBean = getMBeanObject(GROUP_READER_MBEAN, authProvider
	                            .wls_getObjectName(), mBeanTypeService);
	                    // Providers whose interface is not a GroupReaderMBean subtype are skipped;
	                    // the lister object names below are resolved only for the remaining
	                    // providers.
	                    if (groupReaderMBean != null) {
	                        ObjectName groupMemberListerMBean = getMBeanObject(GROUP_MEMBER_LISTER_MBEAN,
	                                authProvider.wls_getObjectName(), mBeanTypeService);
	                        ObjectName nameListerMBean = getMBeanObject(NAME_LISTER_MBEAN, authProvider
	                                .wls_getObjectName(), mBeanTypeService);
	                        // This set is shared by all client groups of one provider, so each
	                        // direct member group of the client groups is expanded from the top
	                        // only once per provider. Cycles are stopped by the current path.
	                        Set<String> allGroupsSet = new HashSet<String>();
	                        String memberCursor = null;
	                        boolean haveCurrent = false;
	                        for (String omsClientGroup : OMS_CLIENT_GROUP) {
	                            try {
	                                // Opens a cursor over the client group's direct members.
	                                // Cursor calls are invoked on nameListerMBean with the cursor
	                                // string as their argument.
	                                memberCursor = (String) mbeanServer.invoke(groupMemberListerMBean,
	                                        "listGroupMembers", new Object[] { omsClientGroup, "*", new Integer(0) },
	                                        new String[] { "java.lang.String", "java.lang.String", "java.lang.Integer" });
	                                // The body runs once before haveCurrent is checked. With a
	                                // null cursor it does nothing, but haveCurrent is still
	                                // invoked with null.
	                                do {
	                                    String member = null;
	                                    if (null != memberCursor) {
	                                        member = (String) mbeanServer.invoke(nameListerMBean, "getCurrentName",
	                                                new Object[] { memberCursor }, new String[] { "java.lang.String" });
	                                        // Only members that are groups are traversed
	                                        boolean groupExists = (Boolean) mbeanServer.invoke(groupReaderMBean,
	                                                "groupExists", new Object[] { member }, new String[] { "java.lang.String" });
	                                        // Only members that are groups start a walk; direct
	                                        // user members of a client group are ignored here.
	                                        if (groupExists) {
	                                            if (!allGroupsSet.contains(member)) {
	                                                // populate all the groups in the Authentication Mechanism
	                                                allGroupsSet.add(member);
	                                                // The path starts with the top-level nested group
	                                                // and is handed to the recursion, which adds and
	                                                // removes entries as it goes deeper.
	                                                LinkedList<String> tempPathList = new LinkedList<String>();
	                                                tempPathList.addLast(member);
	                                                traverseLDAPMemberTree(groupMemberListerMBean, groupReaderMBean,
	                                                        nameListerMBean, member, tempPathList, allGroupsSet,
	                                                        ldapUserAncestorsMap);
	                                                tempPathList.removeLast();
	                                            }
	                                        }
	                                        // Moves the cursor on before haveCurrent decides
	                                        // whether another member follows.
	                                        mbeanServer.invoke(nameListerMBean, "advance", new Object[] { memberCursor },
	                                                new String[] { "java.lang.String" });
	                                    }
	                                    haveCurrent = (Boolean) mbeanServer.invoke(nameListerMBean, "haveCurrent",
	                                            new Object[] { memberCursor }, new String[] { "java.lang.String" });
	                                } while (haveCurrent);
	                            } catch (MBeanException mbe) {
	                                Exception e = mbe.getTargetException();
	                                // Only a client group missing from this provider is tolerated
	                                // with a warning; a missing group deeper in the walk is
	                                // reported from traverseLDAPMemberTree as an error.
	                                if (e instanceof NotFoundException) {
	                                    if (log.isWarnEnabled()) {
	                                        log.warn("Ignoring group["
	                                                + omsClientGroup
	                                                + "], as it is not configured in the Authentication Provider "
	                                                + authProvider.wls_getObjectName().getCanonicalName()
	                                                + "Warning can be ignored if the correspoding OSM Role is configured in any of the other Authentication Providers");
	                                    }
	                                } else {
	                                    processJMXException(
	                                            "Exception occurred while fetching LDAP Groups with roles {OMS_client, OSM_automation, OMS_ws_api, OMS_xml_api}",
	                                            e);
	                                }
	                            }
	                            
	                        }
	                    }
	                } catch (Exception e) {
	                    processJMXException(
	                            "Exception occurred while getting details from Authentication Providers", e);
	                }
	            }
	        } catch (Exception e) {
	            processJMXException("Exception occurred while populating the LDAP Hierarchy Tree details", e);
	        }
	        // The map view is read-only, but the ancestor sets inside it are the same modifiable
	        // HashSets built during the walk.
	        return Collections.unmodifiableMap(ldapUserAncestorsMap);
            
        }

    /**
     * This method traverses all the members of current ldapGroupMember and continues the recursion to check for the
     * child LDAP groups of ldapGroupMember and calculates the ancestors of all the user type children members along the
     * way
     * 
     * @param groupMemberListerMBean
     * @param groupReaderMBean
     * @param nameListerMBean
     * @param ldapGroupMember
     * @param pathList
     * @param allGroupsSet
     * @param ldapUserAncestorsMap
     * @throws OMSException
     */
    private void traverseLDAPMemberTree(ObjectName groupMemberListerMBean, ObjectName groupReaderMBean, ObjectName nameListerMBean,
            String ldapGroupMember, LinkedList<String> pathList, Set<String> allGroupsSet,
            Map<String, Set<String>> ldapUserAncestorsMap) throws OMSException {
        // Records ldapGroupMember's own users with the current path before descending. For a child
        // group, the call at the branch below and this first line of the recursive call add the
        // same path twice; set union makes the repeat change nothing.
        populateAncestorsOfUserMembers(groupMemberListerMBean, groupReaderMBean, nameListerMBean, ldapGroupMember, ldapUserAncestorsMap, pathList);
        try {

            // A fresh cursor over the same group's members, this time to find child groups.
            String childMembersCursor = (String) mbeanServer.invoke(groupMemberListerMBean, "listGroupMembers",
                    new Object[] { ldapGroupMember, "*", new Integer(0) }, new String[] { "java.lang.String",
                            "java.lang.String", "java.lang.Integer" });

            boolean haveCurrent = false;
            do {
                String member = null;
                if (null != childMembersCursor) {
                    member = (String) mbeanServer.invoke(nameListerMBean, "getCurrentName",
                            new Object[] { childMembersCursor }, new String[] { "java.lang.String" });
                    // With a null name the cursor is not advanced, and haveCurrent alone decides
                    // whether the loop goes on.
                    if (member != null) {
                        // Children of user type should be ignored
                        boolean groupExists = (Boolean) mbeanServer.invoke(groupReaderMBean, "groupExists",
                                new Object[] { member }, new String[] { "java.lang.String" });
                        if (groupExists) {
                            // A group already on the current path is not expanded again, which
                            // stops cycles. A group reached by another path is expanded for that
                            // path too, so its users get that path's groups as ancestors.
                            if (!pathList.contains(member)) {
                                // Marks the group as seen for this provider, so the top-level loop
                                // in getLDAPUserAncestorsMap does not start a new walk from it.
                                allGroupsSet.add(member);
                                // Extends the path before recording and descending, so the child's
                                // users get every group from the top down to the child. For
                                // example, path [X] becomes [X, Y].
                                pathList.addLast(member);
                                populateAncestorsOfUserMembers(groupMemberListerMBean, groupReaderMBean,
                                        nameListerMBean, member, ldapUserAncestorsMap, pathList);
                                traverseLDAPMemberTree(groupMemberListerMBean, groupReaderMBean, nameListerMBean,
                                        member, pathList, allGroupsSet, ldapUserAncestorsMap);
                                // Backtracks after the child's subtree. For X with children Y and
                                // Z, Y's subtree sees [X, Y], then the path returns to [X] and Z's
                                // subtree sees [X, Z], so siblings never become each other's
                                // ancestors.
                                pathList.removeLast();
                            }
                        }
                        mbeanServer.invoke(nameListerMBean, "advance", new Object[] { childMembersCursor },
                                new String[] { "java.lang.String" });
                    }
                }
                haveCurrent = (Boolean) mbeanServer.invoke(nameListerMBean, "haveCurrent",
                        new Object[] { childMembersCursor }, new String[] { "java.lang.String" });
            } while (haveCurrent);
        } catch (Exception e) {
            // processJMXException rethrows as OMSException. A caller one level up catches it in
            // its own catch and wraps it again, so a deep failure reaches getLDAPUserAncestorsMap
            // wrapped and logged once per recursion level.
            processJMXException("Exception occurred while traversing the LDAPMember Tree", e);

        }

    }

    /**
     * This method fetches all the user type members of groupMember. As we are traversing in DFS manner incremental
     * ancestor details of groups are populated in the ancestor of user with all the ancestors in the path in the same
     * order
     * 
     * @param groupMemberListerMBean
     * @param groupReaderMBean
     * @param nameListerMBean
     * @param groupMember
     * @param userAncestorsMap
     * @param pathList
     * @throws OMSException
     */
    private void populateAncestorsOfUserMembers(ObjectName groupMemberListerMBean, ObjectName groupReaderMBean, ObjectName nameListerMBean,
            String groupMember, Map<String, Set<String>> userAncestorsMap, List<String> pathList)
            throws OMSException {
        try {
            // Lists only direct members; users further down are reached through the recursion in
            // traverseLDAPMemberTree.
            String childMembersCursor = (String) mbeanServer.invoke(groupMemberListerMBean, "listGroupMembers",
                    new Object[] { groupMember, "*", new Integer(0) }, new String[] { "java.lang.String",
                            "java.lang.String", "java.lang.Integer" });

            boolean haveCurrent = false;
            do {
                String member = null;
                if (null != childMembersCursor) {
                    member = (String) mbeanServer.invoke(nameListerMBean, "getCurrentName", new Object[] { childMembersCursor }, new String[] {
                            "java.lang.String" });
                    if (member != null) {
                        // Only children of user type are recorded, groups are ignored
                        boolean groupExists = (Boolean) mbeanServer.invoke(groupReaderMBean, "groupExists", new Object[] { member }, new String[] {
                                "java.lang.String" });
                        // Any member that is not a group is treated as a user, and its ancestor
                        // set is the union of every path that reached it. For example, u2 reached
                        // through [X, Y] and through [W] ends with {X, Y, W}.
                        if (!groupExists) {
                            if (userAncestorsMap.containsKey(member)) {
                                // addAll copies the names in the path, so later removeLast calls
                                // on the path do not change stored sets.
                                userAncestorsMap.get(member).addAll(pathList);
                            } else {
                                Set<String> ancestorsSet = new HashSet<String>();
                                ancestorsSet.addAll(pathList);
                                userAncestorsMap.put(member, ancestorsSet);
                            }
                        }
                        mbeanServer.invoke(nameListerMBean, "advance", new Object[] { childMembersCursor }, new String[] {
                                "java.lang.String" });
                    }
                }
                haveCurrent = (Boolean) mbeanServer.invoke(nameListerMBean, "haveCurrent", new Object[] { childMembersCursor }, new String[] {
                        "java.lang.String" });
            } while (haveCurrent);
        } catch (Exception e) {
            // Like the other walk errors, this becomes OMSException for the caller.
            processJMXException("Exception occurred while Populating Ancestors of User Members", e);
        }
    }
    
    /**
     * Logs one fixed error line without the exception and then throws OMSException carrying the
     * message and cause, so every call site ends its code path with a throw.
     */
    private static void processJMXException(String message, Exception jmxException) throws OMSException {
        log.error("LDAP Hierarchy details are not populated correctly, Contact your Server and OSM administrators");
        throw new OMSException(message, jmxException);
    }
    
    /**
     * Method to initialize MBean connection to Domain Runtime hosted at Admin server
     * 
     * @throws IOException
     * @throws OMSException
     */
    private void initRemoteConnection() throws IOException, OMSException {
        // Connects only once per instance; later calls reuse the stored connection.
        if (mbeanServerRemoteConn == null) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("connecting to Domain Runtime MBean Server hosted at Admin server");
                }
                String protocol = "t3";
                if (getDeployerUrl().contains("t3s")) {
                    protocol = "t3s";
                }

                String hostName = getAdminServerHost();
                String portString = getAdminListenPort();
                // A non-numeric port string throws NumberFormatException. It is not among the
                // exceptions logged and rethrown below.
                Integer portInteger = Integer.valueOf(portString);
                int port = portInteger.intValue();
                JMXServiceURL serviceURL = new JMXServiceURL(protocol, hostName, port,
                        "/jndi/weblogic.management.mbeanservers.domainruntime");
                Hashtable<String, String> h = new Hashtable<String, String>();
                // Tells JMXConnectorFactory which package holds the client provider for the t3 and
                // t3s protocols.
                h.put("jmx.remote.protocol.provider.pkgs", "weblogic.management.remote");
                JMXConnector jmxConnector = JMXConnectorFactory.connect(serviceURL, h);
                // Only the MBeanServerConnection is stored; the connector stays in a local
                // variable.
                mbeanServerRemoteConn = jmxConnector.getMBeanServerConnection();
                if (log.isDebugEnabled()) {
                    log.debug("connected to Domain Runtime MBean Server hosted at Admin server");
                }
            } catch (IOException | OMSException e) {
                if (log.isErrorEnabled()) {
                    log.error("Failed to connect to WebLogic Admin Server Domain  Runtime MBean server.", e);
                }
                // Logged, then rethrown unchanged, leaving mbeanServerRemoteConn null so a later
                // call tries again.
                throw e;
            }
        }
    }
    
    @Override
    public int getServerSSLListeningPort() throws OMSException {

        final String SERVER_RUN_TIME = "ServerRuntime";
        final String SERVER = "Server";
        String serverName = "";
        InitialContext ctx = null;
        MBeanHome home = null;
        try {
            ctx = new InitialContext();
            // The local MBeanHome lists this server's own runtime MBean, whose name identifies
            // which configured server to look up.
            home = (MBeanHome) ctx.lookup(MBeanHome.LOCAL_JNDI_NAME);
        } catch (javax.naming.NamingException ex) {
            OMSCatalogLogger.logMBeanHomeDisabled();
            throw new OMSException("Cannot find MBeanHome");
        }
        Set mBean_set = home.getMBeansByType(SERVER_RUN_TIME);
        Object[] beans = mBean_set.toArray();
        /* There is only one instance of ServerRuntimeMBean per server */
        if (mBean_set.size() == 1) {
            ServerRuntimeMBean config_mbean = (ServerRuntimeMBean) beans[0];
            serverName = config_mbean.getName();
        } else {
            OMSCatalogLogger.logServerNameNotFound();
            throw new OMSException("Server name is not found");
        }
        try {
            // The admin MBeanHome lists the configuration ServerMBean of every server in the
            // domain, and the one with the matching name supplies the SSL settings.
            home = (MBeanHome) ctx.lookup(MBeanHome.ADMIN_JNDI_NAME);
        } catch (javax.naming.NamingException ex) {
            OMSCatalogLogger.logMBeanHomeDisabled();
            throw new OMSException("Cannot find MBeanHome");
        }
        beans = home.getMBeansByType(SERVER).toArray();
        for (Object bean: beans) {
            ServerMBean config_mbean = (ServerMBean) bean;
            SSLMBean sslbean = config_mbean.getSSL();
            if (config_mbean.getName().equals(serverName)) {
                // A matching server with SSL disabled throws instead of returning a port.
                if (sslbean.isEnabled()) {
                    return sslbean.getListenPort();
                } else {
                    OMSCatalogLogger.logSSLDisabled();
                    throw new OMSException("SSL is not enabled");
                }
            }
        }
        // Reached when no configured server has this server's name.
        OMSCatalogLogger.logSSLPortNotFound();
        throw new OMSException("SSL port not found");
    }

	@Override
	public String getServerListenAddress() throws OMSException {
        // Read from the local runtime MBean on every call; unlike the name and admin values, it is
        // not cached.
        return getServerRuntime().getListenAddress();
	}

	/**
	 * Follows RuntimeService, then ServerRuntime, then the named attribute on the constructor's
	 * connection. Any failure becomes OMSException carrying only the names, without the cause.
	 */
	private Object getServerRuntimeMBeanAttribute(String attributeName) throws OMSException {
        try {
            ObjectName rs = new ObjectName(WL_RuntimeService);
            ObjectName serverRuntimeMBean = (ObjectName)mbeanServer.getAttribute(rs, WL_ServerRuntime);
            return mbeanServer.getAttribute(serverRuntimeMBean, attributeName);
        } catch (Exception e) {
            throw new OMSException("Could not find MBean: " +  WL_ServerRuntime + "." + attributeName);
        }
	}
	
	@Override
	public String getServerName() throws OMSException {
        // A failed lookup throws before assignment, so the field stays null and the next call
        // tries again.
        if (serverName == null) {
            this.serverName = (String)getServerRuntimeMBeanAttribute("Name");
        }
        return serverName;
	}
	
    @Override
    public String getAdminServerHost() throws OMSException {
        if (adminServerHost == null) {
            // Cached after the first read, like the port and URL below.
            this.adminServerHost = getServerRuntime().getAdminServerHost();
        }
        return adminServerHost;
    }

	@Override
	public String getAdminListenPort() throws OMSException {
        if (adminServerPort == null) {
            // Stored as text, so port 7001 becomes "7001", which initRemoteConnection parses back.
            this.adminServerPort = String.valueOf(getServerRuntime().getAdminServerListenPort());
        }
		return adminServerPort;
	}

	@Override
	public String getServerURL() throws OMSException {
        if (runtimeServerURL == null) {
            // Kept after the first read, so later calls make no MBean lookup.
            this.runtimeServerURL = getServerRuntime().getDefaultURL();
        }
        return runtimeServerURL;
	}

	/**
	 * Uses the local MBeanHome's typed API rather than the constructor's connection. It returns
	 * null when the home lists zero or more than one ServerRuntime MBean.
	 */
	private ServerRuntimeMBean getServerRuntime() throws OMSException {
        final String SERVER_RUN_TIME = "ServerRuntime";

    	InitialContext ctx = null;
    	MBeanHome home =null;
    	
    	try
    	{
    		ctx = new InitialContext();
    		home = (MBeanHome)ctx.lookup(MBeanHome.LOCAL_JNDI_NAME);
    	}
    	catch (javax.naming.NamingException ex)
        {
    		if (log.isErrorEnabled()) {
    		    log.error("Cannot find MBeanHome",ex);
    		}
        	throw new OMSException("Cannot find MBeanHome",ex);
        }
        Set mBean_set = home.getMBeansByType(SERVER_RUN_TIME);
        Object[] beans = mBean_set.toArray();
        /*There is only one instance of ServerRuntimeMBean per server*/
        if(mBean_set.size() == 1){
        	ServerRuntimeMBean config_mbean = (ServerRuntimeMBean)beans[0];
        	
        	return config_mbean;
        }

        return null;
    }
        
    private ServerRuntimeMBean getAdminServerRuntime() throws OMSException {
        final String SERVER_RUN_TIME = "ServerRuntime";
        InitialContext ctx = null;
        MBeanHome home =null;
        String serverName;
        try
        {
            ctx = new InitialContext();
            home = (MBeanHome)ctx.lookup(MBeanHome.ADMIN_JNDI_NAME);
            // The admin MBean server's server name picks the admin server's runtime MBean out of
            // the domain-wide list below.
            serverName = home.getMBeanServer().getServerName();
        }
        catch (javax.naming.NamingException ex)
        {
            OMSCatalogLogger.logMBeanHomeDisabled();
            throw new OMSException("Cannot find MBeanHome", ex);
        }
        Set mBean_set = home.getMBeansByType(SERVER_RUN_TIME);
        Object[] beans = mBean_set.toArray();
        // Returns the runtime MBean whose name matches the admin server, or null when none does.
        for (Object bean: beans) {
            ServerRuntimeMBean config_mbean = (ServerRuntimeMBean)bean;
            if (config_mbean.getName().equals(serverName)) {
                return (ServerRuntimeMBean)bean;
            }
        }
        return null;
    }

    @Override
	public String getDeployerUrl() throws OMSException {
		// The admin server's administration URL; initRemoteConnection inspects it to choose
		// between t3 and t3s.
		return getAdminServerRuntime().getAdministrationURL();
	}

	@Override
	public String getJmxUrl() throws OMSException {
		return "service:jmx:" + getDeployerUrl();
	}

    @Override
    public MBeanServer getMBeanServer() {
        // The cast succeeds only when the constructor was given a local MBeanServer; a remote-only
        // connection throws ClassCastException.
        return (MBeanServer) mbeanServer;
    }

    /**
     * get JMS redelivery configuration
     * 
     * @return map of configuration indexed by JNDI name of destination
     * @throws OMSException
     */
    @Override
    public Map<String, JMSRedeliveryConfiguration> getJMSRedeliveryConfiguration() throws OMSException {
        try {
            // Must run first, because every query below uses mbeanServerRemoteConn.
            initRemoteConnection();
            Map<String, JMSRedeliveryConfiguration> result = new HashMap<String, JMSRedeliveryConfiguration>();
            ObjectName[] jmsResources = getDomainJMSResources(mbeanServerRemoteConn);
            // For each JMS system module, reads the JMSResource, then its Queues and Topics, and
            // builds one redelivery configuration per destination.
            for (ObjectName module : jmsResources) {
                ObjectName jmsResource = (ObjectName) mbeanServerRemoteConn.getAttribute(module, "JMSResource");
                ObjectName[] queues;
                queues = (ObjectName[]) (ObjectName[]) mbeanServerRemoteConn.getAttribute(jmsResource, "Queues");
                for (ObjectName dest : queues) {
                    JMSRedeliveryConfiguration config = createJMSRedeliveryConfiguration(dest);
                    // Keyed by the destination's JNDI name. A later destination with the same JNDI
                    // name replaces the earlier one, and topics are processed after queues.
                    result.put(config.getDestinationJndiName(), config);
                }
                ObjectName[] topics;
                topics = (ObjectName[]) (ObjectName[]) mbeanServerRemoteConn.getAttribute(jmsResource, "Topics");
                for (ObjectName dest : topics) {
                    JMSRedeliveryConfiguration config = createJMSRedeliveryConfiguration(dest);
                    result.put(config.getDestinationJndiName(), config);
                }
            }
            return result;
        } catch (Exception e) {
            // Any JMX, connection or cast failure reaches the caller as OMSException, keeping the
            // cause's message.
            throw new OMSException(e.getMessage(), e);
        }
    }

    private ObjectName[] getDomainJMSResources(MBeanServerConnection mbeanServerRemoteConn)
            throws MalformedObjectNameException, NullPointerException, AttributeNotFoundException,
            InstanceNotFoundException, MBeanException, ReflectionException, IOException {
        // Follows DomainRuntimeService, then DomainConfiguration, then JMSSystemResources on the
        // admin connection.
        ObjectName domain = new ObjectName(WL_DomainRuntimeService);
        ObjectName domainConfig;
        domainConfig = (ObjectName) mbeanServerRemoteConn.getAttribute(domain, "DomainConfiguration");
        ObjectName[] jmsResources;
		jmsResources = (ObjectName[]) (ObjectName[]) mbeanServerRemoteConn.getAttribute(domainConfig,
				"JMSSystemResources");
		return jmsResources;
	}

	@Override
	public Map<String,String> getJMSJndiNames() throws OMSException {
        try {
            initRemoteConnection();
            Map<String,String> result = new HashMap<String, String>();
            ObjectName[] jmsResources = getDomainJMSResources(mbeanServerRemoteConn);
            for (ObjectName module : jmsResources) {
                // The module name is read so the keys below can tell apart destinations that share
                // a short name in different modules.
                String moduleName = (String) mbeanServerRemoteConn.getAttribute(module, "Name");
                ObjectName jmsResource = (ObjectName) mbeanServerRemoteConn.getAttribute(module, "JMSResource");
                ObjectName[] queues;
                queues = (ObjectName[]) (ObjectName[]) mbeanServerRemoteConn.getAttribute(jmsResource, "Queues");
                for (ObjectName dest : queues) {
                    String destinationJndiName = (String)mbeanServerRemoteConn.getAttribute(dest, "JNDIName");
                    String destShortName = (String)mbeanServerRemoteConn.getAttribute(dest, "Name");                	
                    // The key joins module and destination short names with "!", for example
                    // "MyModule!MyQueue", and maps it to the destination's JNDI name; a repeated
                    // key keeps the last value.
                    result.put(moduleName+"!"+destShortName,destinationJndiName);
                }
                ObjectName[] topics;
                topics = (ObjectName[]) (ObjectName[]) mbeanServerRemoteConn.getAttribute(jmsResource, "Topics");
                for (ObjectName dest : topics) {
                    String destinationJndiName = (String)mbeanServerRemoteConn.getAttribute(dest, "JNDIName");
                    String destShortName = (String)mbeanServerRemoteConn.getAttribute(dest, "Name");                	
                    result.put(moduleName+"!"+destShortName,destinationJndiName);
                }
            }
            return result;
        } catch (Exception e) {
            throw new OMSException(e.getMessage(), e);
        }
	}

    private JMSRedeliveryConfiguration createJMSRedeliveryConfiguration(ObjectName destinationConfigBean)
            throws AttributeNotFoundException, InstanceNotFoundException, MBeanException, ReflectionException,
            IOException, IntrospectionException {
        
        // Collects the values JMSRedeliveryConfiguration needs: the destination's JNDI name, the
        // error destination's JNDI name, RedeliveryLimit from DeliveryFailureParams and
        // RedeliveryDelay from DeliveryParamsOverrides.
        String destinationJndiName = (String) mbeanServerRemoteConn.getAttribute(destinationConfigBean, "JNDIName");

        ObjectName deliveryFailureParams = (ObjectName) mbeanServerRemoteConn.getAttribute(destinationConfigBean, "DeliveryFailureParams");
        ObjectName errorDestination = (ObjectName) mbeanServerRemoteConn.getAttribute(deliveryFailureParams, "ErrorDestination");
        
        String errorDestinationJndiName;
        // A destination without an error destination gets a null error JNDI name instead of
        // failing.
        if (errorDestination!=null) {
            errorDestinationJndiName = (String) mbeanServerRemoteConn.getAttribute(errorDestination, "JNDIName");
        } else {
            errorDestinationJndiName = null;
        }
        
        Integer redeliveryLimit = (Integer) mbeanServerRemoteConn.getAttribute(deliveryFailureParams, "RedeliveryLimit");

        ObjectName deliveryParamsOverrides = (ObjectName) mbeanServerRemoteConn.getAttribute(destinationConfigBean,
                "DeliveryParamsOverrides");
        Long redeliveryDelay = (Long) mbeanServerRemoteConn.getAttribute(deliveryParamsOverrides, "RedeliveryDelay");
        JMSRedeliveryConfiguration config = new JMSRedeliveryConfiguration(destinationJndiName, errorDestinationJndiName, redeliveryLimit, redeliveryDelay);
        return config;
    }
    
    protected void logMbeanAttributes(ObjectName objectName) throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException,
            AttributeNotFoundException, MBeanException {
        // Writes the object name, then one line per attribute in the form "   name type = value".
        // It needs initRemoteConnection to have run, since it reads from mbeanServerRemoteConn,
        // and any attribute that cannot be read aborts the whole dump.
        StringBuilder buff = new StringBuilder();
        buff.append(SystemUtils.LINE_SEPARATOR).append(objectName.toString()).append(SystemUtils.LINE_SEPARATOR);
        MBeanInfo mbeanInfo = mbeanServerRemoteConn.getMBeanInfo(objectName);
        for (MBeanAttributeInfo attrInfo : mbeanInfo.getAttributes()) {
            buff.append("   ").append(attrInfo.getName()).append(" ").append(attrInfo.getType()).append(" = ")
                    .append(mbeanServerRemoteConn.getAttribute(objectName, attrInfo.getName()));
            buff.append(SystemUtils.LINE_SEPARATOR);
        }
        log.info(buff);
    }
    
}
