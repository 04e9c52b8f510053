/*
 * Reads WebLogic server, data source, security realm and JMS settings through JMX and exposes them
 * behind the J2EEService interface, and logs HTTP clients in through the WebLogic servlet
 * authentication API. Local reads go through the MBeanServerConnection given to the constructor,
 * starting at the runtime service MBean. JMS reads use a second connection, to the admin server's
 * domain runtime MBean server, which initRemoteConnection opens once and keeps in a field; it must
 * run before createJMSRedeliveryConfiguration or logMbeanAttributes. User, role and group-tree
 * lookups walk the default realm's authentication providers and keep those whose type
 * getMBeanObject matches. They then read member lists through string cursors driven by
 * getCurrentName, advance, haveCurrent and close. Server name, server URL and admin host and port
 * are read once and then served from fields.
 */
package com.brivanex.oms.j2ee;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.jsp.xmlapi.XMLAPIServlet;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.security.Controller;
import com.brivanex.oms.util.I18NResources;

import java.io.IOException;
import java.util.Arrays;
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
import javax.management.JMException;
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

import oracle.communications.ordermanagement.javaee.JMSRedeliveryConfiguration;
import oracle.communications.ordermanagement.security.ControllerLocal;
import oracle.communications.ordermanagement.security.ControllerRemote;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.management.utils.NotFoundException;
import weblogic.servlet.security.ServletAuthentication;

public class J2EEServiceWebLogic implements J2EEService
{
    /*
     * MBean names
     */
    private static final String WL_DomainRuntimeService =
            "com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean";
	
    /**
     * Root MBean of the local runtime MBean server. ServerRuntime, ServerConfiguration and
     * DomainConfiguration below are attribute names read from it, and each gives the ObjectName of
     * a further MBean.
     */
    public static final String WL_RuntimeService = "com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean";
	
    public static final String WL_ServerConfiguration = "ServerConfiguration";
	
    public static final String WL_DomainConfiguration = "DomainConfiguration";
	
    public static final String WL_ServerRuntime = "ServerRuntime";
	
    /**
     * Request header and scheme read by xmlapiLogin; the scheme is matched case-insensitively and
     * must be followed by one space.
     */
    private static final String HTTP_AUTH_HEADER = "Authorization";
    private static final String HTTP_AUTH_TYPE = "Basic";
	
    /**
     * Per-instance caches filled on first call by getServerName, getServerURL, getAdminServerHost
     * and getAdminListenPort; once set, they are never refreshed.
     */
    private String serverName = null;
    private String runtimeServerURL  = null;
    private String adminServerHost = null;
    private String adminServerPort = null;
	
    public static final String CARTRIDGE_MANAGEMENT_ROLE = "Cartridge_Management_WebService";
	
    /**
     * Groups whose members count as application users for getUserList, getUserListSafe and
     * getLDAPUserAncestorsMap; groups are queried in this order.
     */
    private static final String[] OMS_CLIENT_GROUP = new String[]{"OMS_client", "OSM_automation", "OMS_ws_api", "OMS_xml_api", "osmRestApiGroup"};
	
    /**
     * Groups tested one by one for a user in getAdminClientRoles; each group the user belongs to
     * is returned as a role name.
     */
    private static final String[] OMS_ADMIN_GROUP = new String[]{"OMS_user_assigner", "OMS_workgroup_manager"};
	
    /**
     * The single group checked by getCartridgeManagementRoles; it holds the same string as
     * CARTRIDGE_MANAGEMENT_ROLE.
     */
    private static final String[] CARTRIDGE_MANAGEMENT_GROUP = new String[]{"Cartridge_Management_WebService"};
	
    /**
     * Interface type names passed to the MBeanTypeService getSubtypes operation in getMBeanObject,
     * to test whether a provider supports a capability.
     */
    private static final String GROUP_READER_MBEAN = "weblogic.management.security.authentication.GroupReaderMBean";
    private static final String GROUP_MEMBER_LISTER_MBEAN = "weblogic.management.security.authentication.GroupMemberListerMBean";
    /**
     * Holds the same type name as GROUP_MEMBER_LISTER_MBEAN, so a provider found for one is found
     * for the other, and nameListerMBean names the same provider.
     */
    private static final String NAME_LISTER_MBEAN = "weblogic.management.security.authentication.GroupMemberListerMBean";
    private static final String USER_READER_MBEAN = "weblogic.management.security.authentication.UserReaderMBean";
    private static final String IDENTITY_ASSERTER_MBEAN = "weblogic.management.security.authentication.IdentityAsserterMBean";
	
    /**
     * Suffixes appended to the base data source name when the plain name is not found, as in
     * CP-oms_pool_group_a.
     */
    public static final String GROUP_A = "_group_a";
    public static final String GROUP_B = "_group_b";
	
    private JMXConnector jmxConnector  = null;
    /**
     * Connection to the admin server's domain runtime MBean server. It is null until
     * initRemoteConnection succeeds and is then reused for every JMS read.
     */
    private MBeanServerConnection mbeanServerRemoteConn = null;
	
    private static final Log log = LogFactory.getLog(J2EEServiceWebLogic.class);
    /* The MBean server */
    private MBeanServerConnection mbeanServer = null;
	
    /**
     * Construct new J2EEService instance
     * @param mbeanServer
     */
    public J2EEServiceWebLogic(MBeanServerConnection mbeanServer){
        // Used for all local runtime and realm reads; getMBeanServer hands the same object back
        // cast to MBeanServer.
        this.mbeanServer = mbeanServer;
    }

    /**
     * Returns J2EE server specific OMS JDBC connection properties.
     * 
     * @return OMS JDBC connection properties
     */
    @Override
    public Properties getOMSJDBCConnectionProperties() throws J2EEServiceException{
		
        ObjectName jdbcDriverParams = null;		
        ObjectName jdbcResource = null;
		
        try{
            try {
                // Looks first for the data source named CP-oms_pool. Only
                // InstanceNotFoundException counts as absence; any other JMX failure jumps to the
                // catch below and becomes a J2EEServiceException.
                jdbcResource = (ObjectName)mbeanServer.getAttribute(new ObjectName("com.bea:Name=CP-oms_pool,Type=JDBCSystemResource"), "JDBCResource");
            } catch (InstanceNotFoundException e) {
                jdbcResource = null;
            }
            
            if(jdbcResource == null){
                //The OSM JDBC data source may instead be named
                //"CP-oms_pool_group_a" or "CP-oms_pool_group_b";
                //the first one found is used
                for(int g = 0; g < 2; g++){
                    // g 0 gives GROUP_A and g 1 gives GROUP_B, so the a name is always tried
                    // before the b name.
                    String gSuffix = (g % 2 == 0)?GROUP_A:GROUP_B;
                    try {
                        jdbcResource = (ObjectName)mbeanServer.getAttribute(new ObjectName("com.bea:Name=CP-oms_pool" + gSuffix + ",Type=JDBCSystemResource"), "JDBCResource");
                    } catch (InstanceNotFoundException e) {
                        jdbcResource = null;
                    }
                    if(jdbcResource != null) break;
                }
                // Neither the plain name nor either suffixed name exists; the catch below wraps
                // this message in a J2EEServiceException.
                if(jdbcResource == null) throw new Exception("Unable to retrieve OSM JDBC data source.");
            }
			
            ObjectName jdbcDataSourceParams = (ObjectName)mbeanServer.getAttribute(jdbcResource, "JDBCDataSourceParams");
            // DataSourceList is set when the resource groups several data sources. Null means a
            // plain data source, whose own driver parameters are used.
            String dsList = (String)mbeanServer.getAttribute(jdbcDataSourceParams, "DataSourceList");
            if(dsList != null){
                //there is a group of data sources
                String[] dsNames = dsList.split(",");
                // For a list of ds1,ds2 the driver parameters are read from ds1's JDBCResource,
                // which replaces the group's resource.
                String dsName = dsNames[0]; //we can take JDBC parameters from any data source in the group, they are the same
                jdbcResource  = (ObjectName)mbeanServer.getAttribute(new ObjectName("com.bea:Name=" + dsName + ",Type=JDBCSystemResource"), "JDBCResource");
            }
            jdbcDriverParams = (ObjectName)mbeanServer.getAttribute(jdbcResource, "JDBCDriverParams");
        }
        catch(Exception e){
            throw new J2EEServiceException("Unable to retrieve JDBC Connection information.", e);
        }
		
        AttributeList attribList;
		
        try {
            // Password and Url are requested together. If that request throws, only Url is
            // requested, so the result may then lack a Password entry.
            attribList = mbeanServer.getAttributes(jdbcDriverParams,
                                                                  new String[]{"Password", "Url"});
        } catch(Exception e){
            try {
                //May be this is XA data source
                attribList = mbeanServer.getAttributes(jdbcDriverParams,
                                                                      new String[]{"Url"});
            } catch(Exception ex){
                throw new J2EEServiceException("Unable to retrieve JDBC Connection information.", ex);
            }
        }
		
        Properties jdbcProperties = new Properties();
        // Copies the returned attributes under their MBean names, so the keys are Password and
        // Url; values that are null or not Strings are left out.
        for(Object obj:  attribList){
            Attribute attrib = (Attribute)obj;
            Object value = attrib.getValue();
            if (value != null && value instanceof String){
                String name = attrib.getName();
                jdbcProperties.put(name, value);
            }// if
        }// for		
		
        String username = null;
		
        try{
            ObjectName driverProperties = (ObjectName) mbeanServer.getAttribute(jdbcDriverParams, "Properties");
            // The user name is not among the driver parameter attributes. It is looked up as the
            // user entry of the driver's property set and then read from that entry's Value
            // attribute.
            ObjectName userProperty = (ObjectName) mbeanServer.invoke(driverProperties, "lookupProperty", new Object[]{new String("user")}, new String[]{"java.lang.String"});
            username = (String) mbeanServer.getAttribute(userProperty, "Value");
        }
        catch(Exception e){
            throw new J2EEServiceException("Unable to retrieve JDBC Connection information.", e);
        }
        // Stored under the key User. Properties is a Hashtable, so a null user name here raises
        // NullPointerException rather than being stored.
        jdbcProperties.put("User", username);
		
        return jdbcProperties;
    }
	
    @Override
    public Set<String> getAdminClientRoles(String username){
        // Roles come from OMS_ADMIN_GROUP. An empty set means either no matching group or a lookup
        // failure, since getRoles never throws.
        return getRoles(username, OMS_ADMIN_GROUP);
    }
	
    @Override
    public Set<String> getCartridgeManagementRoles(String username){
	// Same lookup as getAdminClientRoles, over the cartridge management group only.
	return getRoles(username, CARTRIDGE_MANAGEMENT_GROUP);
    }


    /**
     * Checks each given group in every authentication provider that supports group reading and
     * collects the groups that contain the user; a role found in any one provider is enough.
     * Failures are logged and the roles gathered so far are returned, so the method never throws.
     */
    private Set<String> getRoles(String username, String[] omsRoles){
	
	/*
	 * Method to get the list of roles assigned to a User
	 */
	
	Set<String> roles = new HashSet<String>();
	try{
	    //We query all configured Authentication Provider to see which of the given OMS groups contain the user.
	    //User can be assigned zero, one or more of these roles.
	    
	    ObjectName[] atnProviders = getAuthenticationProviders();
	    //This MBean is registered in JMX server as model beans. They require type name using the format below. 
	    ObjectName mBeanTypeService = new ObjectName("com.bea:Name=MBeanTypeService,Type=weblogic.management.mbeanservers.MBeanTypeService");
	    
	    // Any exception other than a missing group ends the whole provider loop, because
	    // processJMXException rethrows into the outer catch; providers after the failing one are
	    // then not checked.
	    for(ObjectName authProvider:  atnProviders){
		try{
		    //Look for compatible authentication provider
		    ObjectName groupReaderMBean = getMBeanObject(GROUP_READER_MBEAN, authProvider, mBeanTypeService);
		    if(groupReaderMBean != null){
			for(String omsRole: omsRoles){
			    try{
				// Membership is asked by group name and user name; the result is unboxed, so the
				// MBean must return a Boolean.
				boolean isMember = (Boolean)mbeanServer.invoke(groupReaderMBean, "isMember", new Object[]{omsRole, username, Boolean.TRUE},
									       new String[]{"java.lang.String", "java.lang.String", "java.lang.Boolean"});
				// groupExists is called with the user name, so a name that is itself a group in
				// this provider is never given the role; only a real user member is.
				boolean groupExists = (Boolean)mbeanServer.invoke(groupReaderMBean, "groupExists", new Object[]{username}, new String[]{"java.lang.String"});
				if(isMember && !groupExists){
				    roles.add(omsRole);
				}
			    }
			    catch(MBeanException e){
				//If group does not exist
				    // weblogic.management.InvalidTypeException: java.lang.ClassNotFoundException: weblogic.management.NotFoundException: com.bea:Name=OMS_user_assigner,Type=XACMLRoleMapperAttribute configured
				    // is thrown at MBeanServer.invoke when calling isMember
				Exception exception = e.getTargetException();
				
				// The missing-group case arrives wrapped in MBeanException, so the target
				// exception is unwrapped before the test. A group absent from one provider may
				// still be found in another.
				if(exception instanceof NotFoundException){

				    if(log.isWarnEnabled()){
					log.warn("Ignoring group[" + omsRole + "], as it is not configured in the Authentication Provider " + authProvider.getCanonicalName() + "Warning can be ignored if the correspoding OSM Role is configured in any of the other Authentication Providers");
				    }//if
				}
				else{
				    // Any other failure is rethrown as OMSException, which logs the generic error
				    // line, and is caught by the provider-level catch below.
				    processJMXException("Exception occurred while checking " + omsRole +" role for the user " + username, exception);
				}
			    }
			}
		    }
		} catch(Exception e){
		    // This rethrows again and logs the generic line a second time; the outer catch then
		    // logs the details, and no further providers are checked.
		    processJMXException("Exception occurred while getting details from Authentication Provider " + authProvider.getCanonicalName(), e);
		}
	    }
	} catch(Exception e){
	    log.error("Exception occurred while getting " + Arrays.toString(omsRoles) + " for the user", e);
	}

	// Holds each requested group name found for the user, in no particular order; it is empty when
	// nothing matched or the realm could not be read.
	return roles;
    }

    /**
     * Authenticate OSM client using HTTP Basic Auth and returns the authenticated
     * user or null
     * @param request
     * @return
     */
    @Override
    public String xmlapiLogin(HttpServletRequest request, HttpServletResponse response, XMLAPIServlet theServlet){

        String user = null;
        String password = null;
		
        String auth = request.getHeader(J2EEServiceWebLogic.HTTP_AUTH_HEADER);
        // regionMatches with ignoreCase true compares the first six characters with Basic plus a
        // space, so basic and BASIC are accepted too.
        if (auth != null && auth.regionMatches(true, 0, J2EEServiceWebLogic.HTTP_AUTH_TYPE + " ", 0, J2EEServiceWebLogic.HTTP_AUTH_TYPE.length() + 1)) {
            // Takes everything after "Basic " (in any case) to the end. For "Basic dTpw" that is
            // "dTpw". A header of another scheme is not read here.
            String  userPassEncoded = auth.substring(J2EEServiceWebLogic.HTTP_AUTH_TYPE.length() + 1);
            // Decoded with the platform default charset, since new String(byte[]) names none.
            String userPasswordDecoded  = new String(Base64.decodeBase64(userPassEncoded));
            // For u:p:q the user is u; a decoded value with no colon becomes the user whole.
            user = userPasswordDecoded.split(":")[0];
            // Only the first colon splits the name from the password, so a password may itself
            // contain colons. A decoded value with no colon gives no password.
            String[] credentials = userPasswordDecoded.split(":", 2);
            password = credentials.length > 1 ? credentials[1] : null;
        }
		
        // If the header gave no user or no password, both are taken from the username and password
        // request parameters, so header and parameter values are never mixed.
        if (user == null || password == null) {
            user = request.getParameter("username");
            password = request.getParameter("password");
        }

        // The returned status decides the outcome: zero is taken as success and any other value as
        // a failed login.
        int status = ServletAuthentication.weak(user, password, request.getSession());

        // A failed login is recorded with the remote host, address and user, and null tells the
        // caller that no user is logged in.
        if (status != 0){
            OMSCatalogLogger.logXMLLoginFailed(request.getRemoteHost(), request.getRemoteAddr(), user);
            return null;
        }

        // Checked only after login, because the role test reads the now-authenticated principal
        // from the request; a logged-in user outside the servlet's allowed roles also gets null.
        if (!theServlet.isUserInAllowedRole(request))
        {
            log.error(I18NResources.formatErrorMessage("security.not_authorized", new String[]{request.getUserPrincipal().getName(),
                    ArrayUtils.toString(theServlet.getAllowedRoles()), request.getRemoteHost(), request.getRemoteAddr()}, Locale.getDefault()));
            return null;
        }

        // Returns the name taken from the header or the parameters, not the principal name.
        return user;
    }
	
    @Override
    public void xmlapiLogout(HttpServletRequest request){
        // Ends the container login made by ServletAuthentication.weak in xmlapiLogin.
        ServletAuthentication.logout(request);
    }
	
    @Override
    public HttpServletRequest xmlapiRequestWrapper(HttpServletRequest request){
        return request; //authentication info loaded by container
    }
	
    @Override
    public InitialContext getInitialContextForOutsideLookup(InitialContext ictx, String appName)
        throws J2EEServiceException, NamingException {
        // Hands back the given context unchanged; appName is not used on this server.
        return ictx;
    }
	
    /**
     *  Obtains Controller
     */
    @Override
    public Controller getController(Class<? extends Controller> requestedInterface) throws AutomationException{
        Controller controller;
		
        try{
            // Class identity is compared, so only exactly ControllerRemote or ControllerLocal is
            // accepted, not a subtype or any other implementation.
            if (requestedInterface == ControllerRemote.class){
                ControllerRemote remoteObject = (ControllerRemote) InitialContext.doLookup(ControllerRemote.PORTABLE_JNDI_NAME);
                controller = remoteObject;
            } else if (requestedInterface == ControllerLocal.class){
                controller = (Controller) InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
            } else {
                // This IllegalArgumentException is not caught by the multi-catch below, so it
                // reaches the caller unwrapped; a null argument also ends here.
                throw new IllegalArgumentException(String.format(
                    "%s is not allowed as parameter on this method", requestedInterface));
            }
			
            return controller;
        } catch(ClassCastException | NamingException e){
            throw new AutomationException("Cannot get naming context: " + e.getMessage(), e);
        }
    }
	
    @Override
    public String getExternalUrl(){
		
        // Returned when any of the JMX or naming exceptions listed below occurs; those are logged,
        // not thrown.
        String externalUrl = "Unknown server";
		
        try{
            Context localctx = new InitialContext();  
            MBeanServer mbrts = null;
			
            try{
                // Reads through the runtime MBeanServer found in JNDI, not through the
                // constructor's connection. If the env-scoped name fails for any reason, the plain
                // java:comp name is tried.
                mbrts = (MBeanServer) localctx.lookup("java:comp/env/jmx/runtime");  
            }
            catch(Exception e){
                mbrts = (MBeanServer) localctx.lookup("java:comp/jmx/runtime");				  
            }
            ObjectName rs = new ObjectName(J2EEServiceWebLogic.WL_RuntimeService);
            // ServerRuntime on the runtime service gives the ObjectName of this server's runtime
            // MBean, from which address and port are read.
            ObjectName serverRuntimeMBean = (ObjectName)mbrts.getAttribute(rs, J2EEServiceWebLogic.WL_ServerRuntime);
            String listenAddress = (String)mbrts.getAttribute(serverRuntimeMBean, "ListenAddress");
            Integer listenPort = (Integer)mbrts.getAttribute(serverRuntimeMBean, "ListenPort");

            StringTokenizer st =  new StringTokenizer( listenAddress, "/"); 
            externalUrl = "http://" + st.nextToken() + ":" + listenPort;			  
        }  
        catch(AttributeNotFoundException e){
            log.error("Fail to get external Url.", e);  
        }  
        catch(InstanceNotFoundException e){
            log.error("Fail to get external Url.", e);  
        }  
        catch(MBeanException e){
            log.error("Fail to get external Url.", e);  
        }  
        catch(ReflectionException e){
            log.error("Fail to get external Url.", e);  
        }  
        catch(MalformedObjectNameException e){
            log.error("Fail to get external Url.", e);  
        }  
        catch(NamingException e){
            log.error("Fail to get external Url.", e);  
        }
		
        return externalUrl;
    }

    @Override
    public Integer getClusterWeight()
        throws NamingException
    {
        // Default used when the weight cannot be read; each JMX exception listed below is logged
        // and leaves the value at 1.
        Integer clusterWeight = new Integer(1);
		
        try{
            Context localctx = new InitialContext();  
            MBeanServer mbrts = null;
			
            try{
                // Same two-step JNDI lookup as getExternalUrl. A NamingException from creating the
                // context or from the second lookup is not caught and reaches the caller.
                mbrts = (MBeanServer) localctx.lookup("java:comp/env/jmx/runtime");  
            }
            catch(Exception e){
                mbrts = (MBeanServer) localctx.lookup("java:comp/jmx/runtime");				  
            }
			
            ObjectName rs = new ObjectName(J2EEServiceWebLogic.WL_RuntimeService );  
            ObjectName serverConfigurationMBean = (ObjectName)mbrts.getAttribute(rs, J2EEServiceWebLogic.WL_ServerConfiguration);
            // ClusterWeight comes from the ServerConfiguration MBean, not from ServerRuntime.
            clusterWeight = (Integer)mbrts.getAttribute(serverConfigurationMBean, "ClusterWeight");
        }  
        catch(AttributeNotFoundException e){
            log.error("Fail to get cluster weight. default to 1", e);  
        }  
        catch(InstanceNotFoundException e){
            log.error("Fail to get cluster weight. default to 1", e);  
        }  
        catch(MBeanException e){
            log.error("Fail to get cluster weight. default to 1", e);  
        }  
        catch(ReflectionException e){
            log.error("Fail to get cluster weight. default to 1", e);  
        }  
        catch(MalformedObjectNameException e){
            log.error("Fail to get cluster weight. default to 1", e);  
        }  

        return clusterWeight;
    }  
	

    @Override
    public Set<String> getUserList(){
        // Errors are logged, and the users found so far are returned.
        return getUserListLocal(false);
    }//getUserList()	
	
    @Override
    public Set<String> getUserListSafe(){
        // Returns null instead of a partial set when reading a group's members fails.
        return getUserListLocal(true);
    }
	
    /**
     * Collects, in lower case, every member of each OMS_CLIENT_GROUP group across all providers
     * that support group reading. Lower-casing makes the set drop names that differ only in case,
     * and a user found in several groups or providers appears once. With returnOnError true, the
     * first failure while reading a group returns null; otherwise that group is skipped.
     */
    private Set<String> getUserListLocal(boolean returnOnError){
		
	ObjectName[] atnProviders = null;
		
	Set<String> usersSet = new HashSet<String>();
		
	// Taken before any provider is read, so it is zero.
	int existingUserCount = usersSet.size();
		
	try{
            if(log.isInfoEnabled()){
		log.info("Searching for compatible authentication providers in default security realm - Running");
            }
            // A failure here or in the type checks below is caught by the outer handlers, which
            // log it and return the users gathered so far, even when returnOnError is true.
            atnProviders = getAuthenticationProviders();
			
            //This MBean is registered in JMX server as model beans. They require type name using the format below.
            ObjectName mBeanTypeService = new ObjectName("com.bea:Name=MBeanTypeService,Type=weblogic.management.mbeanservers.MBeanTypeService");
			
            for(ObjectName authProvider: atnProviders ){
				
                //Look for compatible authentication provider
                ObjectName groupReaderMBean = getMBeanObject(GROUP_READER_MBEAN, authProvider, mBeanTypeService);
				
                // Identity asserters without a GroupReaderMBean are skipped without a warning
                ObjectName identityAsserterMBean = getMBeanObject(IDENTITY_ASSERTER_MBEAN, authProvider, mBeanTypeService);

                // Only providers that pass the group reader type test are read. The member and
                // name lister values below are the same provider ObjectName when the type is
                // supported, and null otherwise.
                if(groupReaderMBean != null){
					
                    ObjectName groupMemberListerMBean = getMBeanObject(GROUP_MEMBER_LISTER_MBEAN, authProvider, mBeanTypeService);
                    ObjectName nameListerMBean = getMBeanObject(NAME_LISTER_MBEAN, authProvider, mBeanTypeService);
					
                    if (log.isDebugEnabled()){
                        log.debug("Searching for application users in compatible authentication provider["
                                  + authProvider.getCanonicalName() + "] class["
                                  + authProvider.getClass() + "]");
                    }//if					
					
                    // user is declared outside the try so that the returnOnError log can show the
                    // last name read before the failure.
                    for(String omsClientGroup: OMS_CLIENT_GROUP){
                        String user="";		
                        try{
                            // Opens a cursor over the group's members. The returned string is the
                            // cursor handle passed to every later getCurrentName, advance,
                            // haveCurrent and close call.
                            String listOfUsers = (String) mbeanServer.invoke(groupMemberListerMBean, "listGroupMembers", new Object[]{omsClientGroup, "*", new Integer(0)},
                                                                             new String[]{"java.lang.String", "java.lang.String", "java.lang.Integer"});
							
                            // A null cursor means the group listed no members; the else branch
                            // then checks whether the group exists at all.
                            if(null != listOfUsers ){
								
                                // Loop 	
                                do{	
                                    //Initialize to nothing
                                    user  = "";
									
                                    // The do-while reads the current name before asking
                                    // haveCurrent, so the first member is read right after the
                                    // cursor opens; the loop ends when advance leaves no current
                                    // name.
                                    user = (String)mbeanServer.invoke(nameListerMBean, "getCurrentName", new Object[]{listOfUsers}, new String[]{"java.lang.String"});
                                    if(null != user){
                                        usersSet.add(user.toLowerCase());
										
	                                if(log.isTraceEnabled()){
                                            log.trace("Found application user[" + user + "]" );
	                                }//if
                                    }

                                    mbeanServer.invoke(nameListerMBean, "advance", new Object[]{listOfUsers}, new String[]{"java.lang.String"});
									
                                    // Break out of loop if last user
                                }while((Boolean) mbeanServer.invoke(nameListerMBean, "haveCurrent", new Object[]{listOfUsers}, new String[]{"java.lang.String"}));
								
                                // Closing releases the cursor on the provider; this line is
                                // reached only when the loop ends without an exception.
                                mbeanServer.invoke(nameListerMBean, "close", new Object[]{listOfUsers}, new String[]{"java.lang.String"});
								
                            }//if(listOfUsers != null)
                            else{
                                //No users exist in this group, however, it is possible that users ARE present and that the user(s)
                                //have been assigned directly to the group (not via membership)
								
                                String listOfGroups = (String) mbeanServer.invoke(groupMemberListerMBean, "listGroups", new Object[]{omsClientGroup, new Integer(0)},
                                                                                  new String[]{"java.lang.String", "java.lang.Integer"});
                                // A non-null result means the group exists even though it listed
                                // no members, so every user in the provider is listed and tested
                                // for membership one by one.
                                if (listOfGroups != null) {
                                    if(log.isWarnEnabled()){
                                        log.warn("Detected group[" +
                                                 omsClientGroup +
                                                 "] in authentication provider[" +
                                                 authProvider +
                                                 "] but suspiciously the group has no members. Trying brute force approach to detecting users. - Running");
                                    }//if
									
                                    // The user list cursor comes from the user reader type, but it
                                    // is still walked with nameListerMBean.
                                    ObjectName userReaderMBean = getMBeanObject(USER_READER_MBEAN,  authProvider, mBeanTypeService);
									
                                    listOfUsers = (String) mbeanServer.invoke(userReaderMBean, "listUsers", new Object[]{"*", new Integer(0)},
                                                                              new String[]{"java.lang.String", "java.lang.Integer"});
									
                                    if(null != listOfUsers ){
										
                                        do{	
	                                    //Initialize to nothing
	                                    user  = "";
										
                                            user = (String)mbeanServer.invoke(nameListerMBean, "getCurrentName", new Object[]{listOfUsers}, new String[]{"java.lang.String"});
											
                                            // Each listed user is kept only if isMember reports
                                            // membership of the current group.
                                            boolean isMember = (Boolean)mbeanServer.invoke(groupReaderMBean, "isMember", new Object[]{omsClientGroup, user, Boolean.TRUE},
                                                                                           new String[]{"java.lang.String", "java.lang.String", "java.lang.Boolean"});										
                                            if(isMember){
                                                usersSet.add(user.toLowerCase());
												
                                                if(log.isTraceEnabled()){
                                                    log.trace("Found application user[" + user + "]");
                                                }//if
                                            }
                                            else{
                                                if (log.isDebugEnabled()){
                                                    log.debug("User[" + user + "] is not a member of group["
                                                              + omsClientGroup + "]");
                                                }//if
                                            }
                                            mbeanServer.invoke(nameListerMBean, "advance", new Object[]{listOfUsers}, new String[]{"java.lang.String"});
                                            // Break out of loop if last user	
                                        }while((Boolean) mbeanServer.invoke(nameListerMBean, "haveCurrent", new Object[]{listOfUsers}, new String[]{"java.lang.String"}));
										
                                        mbeanServer.invoke(nameListerMBean, "close", new Object[]{listOfUsers}, new String[]{"java.lang.String"});
                                    }//if
									
                                } else {
                                    //True NOTFOUND
                                    if(log.isWarnEnabled()){
                                        log.warn("Authentication provider ignored because group[" + omsClientGroup + "] does not exist - provider["
                                                 + authProvider + "]");}
                                }//if(listOfGroups != null)	
								
                            }//else				
                        }catch(Exception e){
                            // The exception is tested directly, not unwrapped from an
                            // MBeanException as in getRoles. A missing group is logged as a
                            // warning and anything else as an error.
                            if(e instanceof NotFoundException){
                                if(log.isWarnEnabled()){
                                    log.warn("Ignoring group[" + omsClientGroup + "], as it is not configured in the Authentication Provider [" + authProvider + "] Warning can be ignored if the correspoding OSM Role is configured in any of the other Authentication Providers");
                                }//if
                            }
                            else{
                                log.error("Exception occurred while fetching users from the Authentication Provider [" + authProvider + "]", e);
                            }
                            // Without returnOnError the loop goes on with the next group and
                            // provider; with it, the method stops here.
                            if(returnOnError){
                                // No guarantee that everything looks sane. Return quickly and empty.
                                try{
                                    log.warn("Exception occurred while fetching users from the Authentication Provider [" + authProvider + "] ");
                                    log.warn("Returning null set. Current user[" + ((user!=null)?user:"") + "] userset[" + usersSet + "]");
                                }
                                catch(Exception e2){
                                }
                                // The finally block still logs the total count before this null is
                                // returned.
                                return null;
                            }						
                        }//catch(Exception e)
                    }
					
                    if(log.isInfoEnabled()){
                        log.info("Found[" + (usersSet.size()-existingUserCount) + "] application users through authentication provider["
                                 + authProvider + "] - Running");
                    }
                }
                else{
                    // A provider without group reading is warned about only if it is also not an
                    // identity asserter.
                    if (identityAsserterMBean == null) {
                        if(log.isWarnEnabled()){
                            log.warn("Ignoring incompatible authentication provider[" + authProvider + "] - Running");
                        }//if
                    }
                }//else				
            }//for			
        }catch(IOException ioe){
            log.error("Unable to resolve Authentication Providers from default security realm", ioe);
        }catch(JMException jme){
            log.error("Unable to resolve Authentication Providers from default security realm", jme);
        }catch(OMSException omse){
            if(log.isErrorEnabled()){
                log.error("Unable to retrieve AuthenticationProviders from default security realm", omse);
            }
        }finally{
            // Runs on every exit, including the null return and the exception paths, so the count
            // shown is whatever had been gathered by then.
            log.info("Found a total of[" + usersSet.size() + "] application users in group[" + Arrays.toString(OMS_CLIENT_GROUP) + "] across all compatible authentication providers - Completed");	
        }
		
        return usersSet;
    }//getUserListLocal()

    // Helper Method to fetch the MBean Object with specified MBeanTypeName from the parent MBean Object.
    private ObjectName getMBeanObject(String mBeanClassName, ObjectName parentMBeanObject, ObjectName mBeanTypeService)
	throws InstanceNotFoundException, IntrospectionException,
	       ReflectionException, IOException, MBeanException {
		
	// Returns the provider's own ObjectName, not a child MBean, when its type is a subtype of
	// mBeanClassName. It returns null otherwise, or when the provider is null.
	if (parentMBeanObject != null) {

	    //This is where the MBeanInfo and Descriptor allow us to exactly match type of mbean being returned.
	    ModelMBeanInfo modelMBeaninfo = (ModelMBeanInfo)mbeanServer.getMBeanInfo(parentMBeanObject);
	    Descriptor mBeanDescriptor = modelMBeaninfo.getMBeanDescriptor();
	    // Providers are model MBeans, so their descriptor carries the name of the interface they
	    // implement; the cast to ModelMBeanInfo relies on that.
	    String className = (String) mBeanDescriptor.getFieldValue("interfaceClassName");
			
	    // getSubtypes on the MBeanTypeService returns the type names derived from the requested
	    // interface.
	    String[] mBeanSubTypes = (String[]) mbeanServer.invoke(mBeanTypeService, "getSubtypes", new Object[] { mBeanClassName }, new String[] { "java.lang.String" });

	    for (String mBeanSubType : mBeanSubTypes) {
		// For example, a provider whose interfaceClassName appears among the subtypes of the group
		// reader interface is returned as its own group reader.
		if (mBeanSubType.equals(className)) {
		    return parentMBeanObject;
		}
	    }
	}
	return null;
    }//getMBeanObject
	
    @Override
    public Map<String, Set<String>> getLDAPUserAncestorsMap() throws OMSException {

	// Maps each user name to the groups found above it on paths that start at groups which are
	// direct members of an OMS client group. For example, if OMS_client contains group G1, G1
	// contains user alice and group G2, and G2 contains bob, the map holds alice to {G1} and bob
	// to {G1, G2}. The client group itself is never an ancestor, and users placed directly in a
	// client group are not entered.
	Map<String, Set<String>> ldapUserAncestorsMap = new HashMap<String, Set<String>>();
		
	try {
            if (log.isInfoEnabled()) {
                log.info("Searching for compatible authentication providers in default security realm - Running");
            }

            // Unlike getRoles, failures here end the method with an OMSException, because the
            // outer catch rethrows through processJMXException.
            ObjectName[] atnProviders = getAuthenticationProviders();

            // This MBean is registered in JMX server as model beans. They require
            // type name using the format below.
            ObjectName mBeanTypeService = new ObjectName(
                    "com.bea:Name=MBeanTypeService,Type=weblogic.management.mbeanservers.MBeanTypeService");

            for (ObjectName authProvider : atnProviders) {
                try {
                    // Look for compatible authentication provider
                    ObjectName groupReaderMBean = getMBeanObject(GROUP_READER_MBEAN, authProvider, mBeanTypeService);

                    if (groupReaderMBean != null) {

                        ObjectName groupMemberListerMBean = getMBeanObject(GROUP_MEMBER_LISTER_MBEAN, authProvider,
                                mBeanTypeService);
                        ObjectName nameListerMBean = getMBeanObject(NAME_LISTER_MBEAN, authProvider, mBeanTypeService);

                        // Shared by all client groups of one provider, so a group that is a direct
                        // member of two client groups is expanded from the top only for the first.
                        Set<String> allGroupsSet = new HashSet<String>();
                        String memberCursor = null;
                        String member = null;

                        for (String omsClientGroup : OMS_CLIENT_GROUP) {
                            try {
                                memberCursor = (String) mbeanServer.invoke(groupMemberListerMBean, "listGroupMembers",
                                        new Object[] { omsClientGroup, "*", new Integer(0) },
                                        new String[] { "java.lang.String", "java.lang.String", "java.lang.Integer" });

                                do {
                                    if (null != memberCursor) {
                                        member = (String) mbeanServer.invoke(nameListerMBean, "getCurrentName",
                                                new Object[] { memberCursor }, new String[] { "java.lang.String" });

                                        boolean groupExists = false;

                                        if (member != null) {
                                            // A member counts as a group when groupExists reports
                                            // it by name; other members are users and are handled
                                            // inside the traversal.
                                            groupExists = (Boolean) mbeanServer.invoke(groupReaderMBean, "groupExists",
                                                    new Object[] { member }, new String[] { "java.lang.String" });
                                        }
                                        // A direct member group is expanded from the top only once;
                                        // nested groups are expanded on every path below it.
                                        if (groupExists && !allGroupsSet.contains(member)) {

                                            allGroupsSet.add(member);

                                            // The path starts with this group only.
                                            // traverseLDAPMemberTree pushes and pops deeper
                                            // groups, so the list is back to this single element
                                            // when it returns, and that element is then removed
                                            // here.
                                            LinkedList<String> tempPathList = new LinkedList<String>();
                                            tempPathList.addLast(member);
                                            traverseLDAPMemberTree(groupMemberListerMBean, groupReaderMBean, nameListerMBean,
                                                    member, tempPathList, allGroupsSet, ldapUserAncestorsMap);
                                            tempPathList.removeLast();
                                        }

                                        mbeanServer.invoke(nameListerMBean, "advance", new Object[] { memberCursor },
                                                new String[] { "java.lang.String" });
                                    }
                                    // Break out of loop if last member
                                } while ((Boolean) mbeanServer.invoke(nameListerMBean, "haveCurrent",
                                        new Object[] { memberCursor }, new String[] { "java.lang.String" }));

                                mbeanServer.invoke(nameListerMBean, "close", new Object[] { memberCursor },
                                        new String[] { "java.lang.String" });

                            } catch (MBeanException mbe) {
                                // Missing groups arrive wrapped in MBeanException and only cause a
                                // warning; other JMX targets are rethrown as OMSException.
                                // Exceptions that are not MBeanException, including OMSException
                                // from the traversal, pass to the provider catch.
                                Exception e = mbe.getTargetException();
                                if (e instanceof NotFoundException) {
                                    if (log.isWarnEnabled()) {
                                        log.warn("Ignoring group[" + omsClientGroup
                                                + "], as it is not configured in the Authentication Provider "
                                                + authProvider.getCanonicalName()
                                                + "Warning can be ignored if the correspoding OSM Role is configured in any of the other Authentication Providers");
                                    }
                                } else {
                                    processJMXException("Exception occurred while fetching LDAP Groups with roles "
                                            + "{OMS_client, OSM_automation, OMS_ws_api, OMS_xml_api}", e);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Rethrows, and the outer catch rethrows once more, so one failure leaves the
                    // method as nested OMSExceptions and logs the generic error line at each
                    // level.
                    processJMXException("Exception occurred while getting details from Authentication Providers", e);
                }
            }
        } catch (Exception e) {
            processJMXException("Exception occurred while populating the LDAP Hierarchy Tree details", e);
        }

		
	// Callers cannot change the map, but the user sets inside it are ordinary HashSets.
	return Collections.unmodifiableMap(ldapUserAncestorsMap);		
    }

    //Method used for traversing through the Tree Hierarchy of a LDAP 
    private void traverseLDAPMemberTree(ObjectName groupMemberListerMBean, ObjectName groupReaderMBean, ObjectName nameListerMBean, String ldapGroupMember,
            LinkedList<String> pathList, Set<String> allGroupsSet,Map<String, Set<String>> ldapUserAncestorsMap) throws OMSException{

	//This Pre-Order Tree Traversal method populates the Ancestors of all the group members(Nodes) by looping through their children (Nodes).
	//Ancestors - Nodes from the current node to the Root node (inclusive of Current and Root node) 
	//Storing all User Members with their associated group Ancestors in a Map; It will be further used for display in UI (Users Top-Down View)
	populateAncestorsOfUserMembers(groupMemberListerMBean, groupReaderMBean, nameListerMBean, ldapGroupMember, ldapUserAncestorsMap, pathList);
		
	// The user fill just above runs outside this try, so an OMSException from it reaches the
	// caller directly; failures below are wrapped again by processJMXException.
	try{

	    // Lists this group's direct members and recurses into each member that is a group, depth
	    // first. pathList holds the groups from the top group down to the current one, and
	    // allGroupsSet records every group seen for this provider.
	    String childMembersCursor = (String) mbeanServer.invoke(groupMemberListerMBean, "listGroupMembers",
		    new Object[] { ldapGroupMember, "*", new Integer(0) },
		    new String[] { "java.lang.String", "java.lang.String", "java.lang.Integer" });

	    String member = null;
	    do {
		if (null != childMembersCursor) {
		    member = (String) mbeanServer.invoke(nameListerMBean, "getCurrentName",
			    new Object[] { childMembersCursor }, new String[] { "java.lang.String" });

		    if(member != null){
			boolean groupExists = (Boolean) mbeanServer.invoke(groupReaderMBean, "groupExists",
				new Object[] { member }, new String[] { "java.lang.String" });
				
			// A group already on the current path is not expanded again, which stops cycles. A
			// group reached by another path is expanded for that path too, so its users get that
			// path's groups as ancestors.
			if (groupExists && !pathList.contains(member)) {
			    allGroupsSet.add(member);
			    // The child is pushed before its users are filled and popped after its subtree, so
			    // each user's set receives the groups on each path that reached it. Example: with
			    // path [G1], child G2 gives [G1, G2] while G2 is processed, then [G1] again.
			    pathList.addLast(member);
			    populateAncestorsOfUserMembers(groupMemberListerMBean,  groupReaderMBean, nameListerMBean, member, ldapUserAncestorsMap, pathList);
			    traverseLDAPMemberTree (groupMemberListerMBean, groupReaderMBean, nameListerMBean, member, pathList, allGroupsSet, ldapUserAncestorsMap);
			    pathList.removeLast();
			}
			mbeanServer.invoke(nameListerMBean, "advance", new Object[] { childMembersCursor },
				new String[] { "java.lang.String" });

		    }
		}
		// Break out of loop if last child group member
	    } while ((Boolean) mbeanServer.invoke(nameListerMBean, "haveCurrent",
		    new Object[] { childMembersCursor }, new String[] { "java.lang.String" }));

	    mbeanServer.invoke(nameListerMBean, "close", new Object[] { childMembersCursor },
		    new String[] { "java.lang.String" });
	}catch(Exception e){ 
	    processJMXException("Exception occurred while traversing the LDAPMember Tree", e);
	}
    }

    //Method used for populating ancestors of User Members onwards(includes user member)		
    private void populateAncestorsOfUserMembers(ObjectName groupMemberListerMBean, ObjectName groupReaderMBean, ObjectName nameListerMBean, String groupMember, Map<String, Set<String>> userAncestorsMap, List<String> pathList) throws OMSException {

	// Adds every group in pathList to the ancestor set of each direct member of groupMember that
	// is not a group; groups are skipped here and handled by the traversal.
	try {
            String childMembersCursor = (String) mbeanServer.invoke(groupMemberListerMBean, "listGroupMembers",
                    new Object[] { groupMember, "*", new Integer(0) },
                    new String[] { "java.lang.String", "java.lang.String", "java.lang.Integer" });

            String member = null;

            do {
                if (null != childMembersCursor) {
                    member = (String) mbeanServer.invoke(nameListerMBean, "getCurrentName",
                            new Object[] { childMembersCursor }, new String[] { "java.lang.String" });

                    if (member != null) {

                        boolean groupExists = (Boolean) mbeanServer.invoke(groupReaderMBean, "groupExists",
                                new Object[] { member }, new String[] { "java.lang.String" });

                        if (!groupExists) {
                            // A user reached through several paths keeps the union of their
                            // groups, because an existing set is extended rather than replaced.
                            // Example: bob first seen under [G1, G2] and later under [G3] ends
                            // with {G1, G2, G3}.
                            if (userAncestorsMap.containsKey(member)) {
                                userAncestorsMap.get(member).addAll(pathList);
                            } else {
                                Set<String> ancestorsSet = new HashSet<String>();
                                // pathList is copied into a new set, so later pushes and pops on
                                // the path do not change the stored ancestors.
                                ancestorsSet.addAll(pathList);
                                userAncestorsMap.put(member, ancestorsSet);
                            }
                        }
                        mbeanServer.invoke(nameListerMBean, "advance", new Object[] { childMembersCursor },
                                new String[] { "java.lang.String" });
                    }
                }
                // Break out of loop if last child group member
            } while ((Boolean) mbeanServer.invoke(nameListerMBean, "haveCurrent",
                    new Object[] { childMembersCursor }, new String[] { "java.lang.String" }));

            mbeanServer.invoke(nameListerMBean, "close", new Object[] { childMembersCursor },
                    new String[] { "java.lang.String" });

        } catch (Exception e) {
            processJMXException("Exception occurred while Populating Ancestors of User Members", e);
        }
    }

    // Logs the failure and rethrows exceptions occurring from JMX calls as OMSException
    private static void processJMXException(String message, Exception jmxException) throws OMSException {

	// The same fixed error line is logged at every call, while the specific message goes only into
	// the thrown exception; since this always throws, callers never continue past it.
	log.error("LDAP Hierarchy details are not populated correctly, Contact your Server and OSM administrators");
	throw new OMSException(message, jmxException);

    }

    /**
     * @throws IOException
     * @throws OMSException
     */
    private void initRemoteConnection() throws IOException, OMSException {

        // Connects only once per instance; after a success, later calls return at once and reuse
        // the stored connection.
        if(mbeanServerRemoteConn == null){   
            try{
                if (log.isDebugEnabled()){
                    log.debug("connecting to Domain Runtime MBean Server hosted at Admin server");
                }

                String protocol = "t3";
                // t3s is chosen only when the deployer URL contains t3s; otherwise plain t3 is
                // used.
                if (getDeployerUrl().contains("t3s")) {
                    protocol = "t3s";
                }
				
                String hostName = getAdminServerHost();
                String portString = getAdminListenPort();
                // The admin port is read as a String through getAdminListenPort and parsed back
                // into an int for the service URL.
                Integer portInteger = Integer.valueOf(portString);
                int port = portInteger.intValue();
		
                JMXServiceURL serviceURL = new JMXServiceURL(protocol,
                                                             hostName,
                                                             port,
                                                             "/jndi/weblogic.management.mbeanservers.domainruntime");

                Hashtable<String, String> h = new Hashtable<String, String>();			
                // Tells JMXConnectorFactory which package holds the connector provider for the t3
                // and t3s protocols.
                h.put("jmx.remote.protocol.provider.pkgs", "weblogic.management.remote");

                // The connector is kept only in this local variable; only its
                // MBeanServerConnection is stored.
                JMXConnector jmxConnector = JMXConnectorFactory.connect(serviceURL, h);

                mbeanServerRemoteConn = jmxConnector.getMBeanServerConnection();

                if (log.isDebugEnabled()){
                    log.debug("connected to Domain Runtime MBean Server hosted at Admin server");
                }

            }catch (IOException | OMSException e){
                if (log.isErrorEnabled()) {
                    log.error("Failed to connect to WebLogic Admin Server Domain  Runtime MBean server.", e);
                }
                // Logged and rethrown unchanged, which leaves mbeanServerRemoteConn null so the
                // next call tries again.
                throw e;
            }
        }
    }   
	
    /**
     * Returns the listening port with SSL for this Server
     * @return
     * @throws OMSException
     */
    @Override
    public int getServerSSLListeningPort() throws OMSException {
	
        // Throws OMSException when the SSL listen port is disabled, so a returned port is always
        // an enabled SSL port.
        Boolean isSSLListenPortEnabled =  (Boolean) getServerRuntimeMBeanAttribute("SSLListenPortEnabled");
		
        if (!isSSLListenPortEnabled) {
            throw new OMSException("SSL is not enabled");
        }
		
        return (Integer) (getServerRuntimeMBeanAttribute("SSLListenPort"));
    }
	
    /**
     * Returns the listening address for this Server
     * @return
     * @throws OMSException
     */
    @Override
    public String getServerListenAddress() throws OMSException {
	
        // Read fresh on every call, unlike the cached name and admin values.
        return (String) (getServerRuntimeMBeanAttribute("ListenAddress"));
    }
	
    /**
     * Returns the name for this Server
     * @return
     * @throws OMSException
     */
    @Override
    public String getServerName() throws OMSException {
		
        // Read once from the ServerRuntime MBean; a failure throws and leaves the cache empty for
        // the next try.
        if (serverName == null) {
            serverName = (String) (getServerRuntimeMBeanAttribute("Name"));
        }
        return serverName;
    }
	
    /**
     * Returns the host of the Admin server
     * @return
     * @throws OMSException 
     */
    @Override
    public String getAdminServerHost() throws OMSException{
		
        // Filled from AdminServerHost on first use; initRemoteConnection and getDeployerUrl depend
        // on it.
        if (adminServerHost == null) {
            adminServerHost = (String) (getServerRuntimeMBeanAttribute("AdminServerHost"));
        }
		
        return adminServerHost;
    }
	
    /**
     * When Connecting to the Admin Node. 
     * @return Admin server listening port
     * @throws OMSException 
     * 
     */
    @Override
    public String getAdminListenPort() throws OMSException {
		
        // Stored as a String, so getDeployerUrl can concatenate it and initRemoteConnection parses
        // it back.
        if (adminServerPort == null) {
            adminServerPort = ((Integer) (getServerRuntimeMBeanAttribute("AdminServerListenPort"))).toString();
        }
		
        return adminServerPort;
    }
	
    /**
     * Returns the default URL of this Server
     * @return Runtime server url
     * @throws OMSException 
     */
    @Override
    public String getServerURL() throws OMSException{
		
        // Caches the DefaultURL attribute of this server's runtime MBean.
        if (runtimeServerURL == null) {
            runtimeServerURL = (String) (getServerRuntimeMBeanAttribute("DefaultURL"));
        }
		
        return runtimeServerURL;
    }
	
    /**
     * Returns deployer URL
     * @return
     * @throws OMSException
     */
    @Override
    public String getDeployerUrl() throws OMSException{  
	
	return "t3://" + getAdminServerHost() + ":"+getAdminListenPort();
    }
	
    /**
     * Returns JMX service URL
     * @return
     * @throws OMSException
     */
    @Override
    public String getJmxUrl() throws OMSException{
		
        return "service:jmx:" + getDeployerUrl();
    }
	
    /**
     * Returns attribute from Server Runtime MBean
     * @param attributeName
     * @return
     * @throws OMSException
     */
    private Object getServerRuntimeMBeanAttribute(String attributeName) throws OMSException {
		
        try{ 
            // Resolves RuntimeService and then its ServerRuntime attribute on each call; no
            // ObjectName is cached.
            ObjectName rs = new ObjectName(J2EEServiceWebLogic.WL_RuntimeService );  
            ObjectName serverRuntimeMBean = (ObjectName) mbeanServer.getAttribute(rs,
                                                                                  J2EEServiceWebLogic.WL_ServerRuntime);  
            return mbeanServer.getAttribute(serverRuntimeMBean, attributeName);
        }  
        catch(Exception e){
            // Any failure, from a missing MBean to a missing attribute, becomes an OMSException
            // naming the attribute.
            throw new OMSException("Could not find MBean: ServerRuntime." + attributeName);
        } 
    }
	
    /**
     * Returns domain configuration MBean name
     * @return
     * @throws OMSException
     */
    private ObjectName getDomainConfiguration() throws OMSException{
		
        try{
            ObjectName rs = new ObjectName(WL_RuntimeService );  
			
            // Returns the ObjectName of the domain configuration MBean, where the realm lookup
            // starts.
            return (ObjectName) mbeanServer.getAttribute(rs, J2EEServiceWebLogic.WL_DomainConfiguration);
        }  
        catch(Exception e){
            throw new OMSException("Could not find MBean: com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean.DomainConfiguration");
        }  	
    }
	
    /**
     * Returns Authentication Providers from default security realm
     * @return ObjectName[]
     * @throws OMSException
     */
    private ObjectName[] getAuthenticationProviders() throws OMSException {
				
        try{
            // Walks the domain configuration, then its security configuration, then the default
            // realm; only that realm's providers are returned.
            ObjectName securityConfig = (ObjectName) getMBeanServer().getAttribute(getDomainConfiguration(), "SecurityConfiguration");
            ObjectName defaultRealm = (ObjectName) getMBeanServer().getAttribute(securityConfig, "DefaultRealm");
			
            // getMBeanServer returns the connection typed as MBeanServer, whose getAttribute
            // declares no IOException, so only JMException needs wrapping here.
            return (ObjectName[])getMBeanServer().getAttribute(defaultRealm, "AuthenticationProviders");
        } catch (JMException jme) {
            throw new OMSException("Error retrieving AuthenticationProviders", jme);
        }//catch
	
    }//getAuthenticationProviders()
	
    @Override
    public MBeanServer getMBeanServer() { 
        // A plain cast of the constructor's connection; it succeeds only when that connection is a
        // local MBeanServer.
        return (MBeanServer) mbeanServer;
    }
	
    /* (non-Javadoc)
     * @see com.brivanex.oms.j2ee.J2EEService#getJMSRedeliveryConfiguration()
     */
    @Override
    public Map<String, JMSRedeliveryConfiguration> getJMSRedeliveryConfiguration() throws OMSException{
		
        try {
            // Opens the admin connection if needed; every read below goes to the domain runtime
            // server, not the local one.
            initRemoteConnection();
            Map<String, JMSRedeliveryConfiguration> result = new HashMap<String, JMSRedeliveryConfiguration>();
            
            // Every JMS system module of the domain is read, and its queues and topics are handled
            // alike.
            ObjectName[] jmsResources = getDomainJMSResources(this.mbeanServerRemoteConn);
            
            for (ObjectName module : jmsResources) {
                ObjectName jmsResource = (ObjectName) mbeanServerRemoteConn.getAttribute(module, "JMSResource");
                
                ObjectName[] queues = (ObjectName[]) mbeanServerRemoteConn.getAttribute(jmsResource, "Queues");
                
                for (ObjectName dest : queues) {
                    JMSRedeliveryConfiguration config = createJMSRedeliveryConfiguration(dest);
                    // Keyed by destination JNDI name; a later destination with the same JNDI name
                    // replaces the earlier entry.
                    result.put(config.getDestinationJndiName(), config);
                }//for
                
                ObjectName[] topics = (ObjectName[]) mbeanServerRemoteConn.getAttribute(jmsResource, "Topics");
                
                for (ObjectName dest : topics) {
                    JMSRedeliveryConfiguration config = createJMSRedeliveryConfiguration(dest);
                    result.put(config.getDestinationJndiName(), config);
                }//for
            }

            return result;
        } catch(Exception e){
            // Any failure, including a connection error, becomes an OMSException with the same
            // message.
            throw new OMSException(e.getMessage(), e);
        }
    }//getJMSRedeliveryConfiguration()
	
    /**
     * @param mbeanServerRemoteConn
     * @return
     * @throws MalformedObjectNameException
     * @throws NullPointerException
     * @throws AttributeNotFoundException
     * @throws InstanceNotFoundException
     * @throws MBeanException
     * @throws ReflectionException
     * @throws IOException
     */
    private ObjectName[] getDomainJMSResources(MBeanServerConnection mbeanServerRemoteConn) throws MalformedObjectNameException, NullPointerException,
		AttributeNotFoundException, InstanceNotFoundException, MBeanException, ReflectionException, IOException {
		
	// Goes from the DomainRuntimeService to its DomainConfiguration and returns the configured JMS
	// system resource MBeans.
	ObjectName domain = new ObjectName(WL_DomainRuntimeService);
	ObjectName domainConfig = (ObjectName) mbeanServerRemoteConn.getAttribute(domain, "DomainConfiguration");
	return (ObjectName[]) mbeanServerRemoteConn.getAttribute(domainConfig, "JMSSystemResources");
    }

    @Override
    public Map<String, String> getJMSJndiNames() throws OMSException{
		
        try {
            initRemoteConnection();
            Map<String, String> result = new HashMap<String, String>();
            
            ObjectName[] jmsResources = getDomainJMSResources(this.mbeanServerRemoteConn);
            
            for (ObjectName module : jmsResources) {
                // The module name is read because each key combines it with a destination's short
                // name.
                String moduleName = (String) mbeanServerRemoteConn.getAttribute(module, "Name");
                ObjectName jmsResource = (ObjectName) mbeanServerRemoteConn.getAttribute(module, "JMSResource");
                ObjectName[] queues = (ObjectName[]) mbeanServerRemoteConn.getAttribute(jmsResource, "Queues");
                
                for (ObjectName dest : queues) {
                    String destinationJndiName = (String) mbeanServerRemoteConn.getAttribute(dest, "JNDIName");
                    String destShortName = (String) mbeanServerRemoteConn.getAttribute(dest, "Name");
                    // Example: module ModA with queue q1 bound at jms/q1 gives the entry ModA!q1
                    // to jms/q1. Queues and topics share one map, so equal keys overwrite each
                    // other.
                    result.put(moduleName + "!" + destShortName, destinationJndiName);
                }//for
                
                ObjectName[] topics = (ObjectName[]) mbeanServerRemoteConn.getAttribute(jmsResource, "Topics");
                
                for (ObjectName dest : topics) {
                    String destinationJndiName = (String) mbeanServerRemoteConn.getAttribute(dest, "JNDIName");
                    String destShortName = (String) mbeanServerRemoteConn.getAttribute(dest, "Name");
                    result.put(moduleName + "!" + destShortName, destinationJndiName);
                }//for
            }//for
			
            return result;
        } catch(Exception e){
            throw new OMSException(e.getMessage(), e);
        }//catch
    }//getJMSJndiNames()
	
    /**
     * @param destinationConfigObjectName
     * @return
     * @throws AttributeNotFoundException
     * @throws InstanceNotFoundException
     * @throws MBeanException
     * @throws ReflectionException
     * @throws IOException
     * @throws IntrospectionException
     */
    private JMSRedeliveryConfiguration createJMSRedeliveryConfiguration(ObjectName destinationConfigObjectName) throws AttributeNotFoundException,
                                                                                                                        InstanceNotFoundException,
                                                                                                                        MBeanException,
                                                                                                                        ReflectionException,
                                                                                                                        IOException,
                                                                                                                        IntrospectionException {
        // Reads through mbeanServerRemoteConn, so initRemoteConnection must have run; the only
        // caller does this first.
        String destinationJndiName  = (String) mbeanServerRemoteConn.getAttribute(destinationConfigObjectName, "JNDIName");
       
        ObjectName deliveryFailureParams = (ObjectName) mbeanServerRemoteConn.getAttribute(destinationConfigObjectName, "DeliveryFailureParams");
        
        ObjectName errorDestination = (ObjectName) mbeanServerRemoteConn.getAttribute(deliveryFailureParams, "ErrorDestination");
        
        String errorDestinationJndiName;
        // A destination with no error destination yields a null error JNDI name rather than a
        // failure.
        if (errorDestination != null) {
            errorDestinationJndiName = (String) mbeanServerRemoteConn.getAttribute(errorDestination, "JNDIName");
        } else {
            errorDestinationJndiName = null;
        }//if
        
        // The redelivery limit comes from the delivery failure parameters, while the delay comes
        // from the delivery overrides MBean.
        Integer redeliveryLimit = (Integer) mbeanServerRemoteConn.getAttribute(deliveryFailureParams, "RedeliveryLimit");

        ObjectName deliveryParamsOverrides = (ObjectName) mbeanServerRemoteConn.getAttribute(destinationConfigObjectName, "DeliveryParamsOverrides");
        
        Long redeliveryDelay = (Long) mbeanServerRemoteConn.getAttribute(deliveryParamsOverrides, "RedeliveryDelay");
        
        return new JMSRedeliveryConfiguration(destinationJndiName, errorDestinationJndiName, redeliveryLimit, redeliveryDelay);
    }

    /**
     * For testing and debugging
     * @param objectName
     * @throws InstanceNotFoundException
     * @throws IntrospectionException
     * @throws ReflectionException
     * @throws IOException
     * @throws AttributeNotFoundException
     * @throws MBeanException 
     */
    protected void logMbeanAttributes(ObjectName objectName) throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException, AttributeNotFoundException, MBeanException {
        // Builds one block: the ObjectName on its own line, then one indented line per attribute
        // giving its name, type and current value.
        StringBuilder buff = new StringBuilder();
        buff.append(SystemUtils.LINE_SEPARATOR).append(objectName.toString()).append(SystemUtils.LINE_SEPARATOR);
        // Reads through the admin connection, so initRemoteConnection must have run first; each
        // attribute value is fetched with a separate call.
        MBeanInfo mbeanInfo1 = this.mbeanServerRemoteConn.getMBeanInfo(objectName);
        for (MBeanAttributeInfo attrInfo: mbeanInfo1.getAttributes()) {
            buff.append("   ").append(attrInfo.getName()).append(" ").append(attrInfo.getType()).append(" = ").append(this.mbeanServerRemoteConn.getAttribute(objectName, attrInfo.getName())).append(SystemUtils.LINE_SEPARATOR);
        }//for
        log.info(buff);
    }

}//class J2EEServiceWebLogic
