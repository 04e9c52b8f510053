/*
 * Manages WebLogic security-realm users and groups over a JMX MBeanServerConnection. The
 * constructor walks from the domain runtime service down to the default realm's authentication
 * providers. Through getEditor, it stores the provider ObjectName that implements each editor or
 * lister interface. Every public method then invokes a named operation on one of those stored
 * ObjectNames, and the listing methods drive a server-side cursor through getCurrentName, advance
 * and haveCurrent. Provider failures arrive wrapped in MBeanException. Most methods unwrap the
 * target, pick a localized message key and an OMSErrorCodes value, log, and rethrow as
 * OMSException; other JMX and IO exceptions pass through unchanged.
 */
package com.brivanex.oms.j2ee.useradmin;

import com.brivanex.oms.OMSErrorCodes;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.model.lists.UserData;
import com.brivanex.oms.util.I18NResources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.management.AttributeNotFoundException;
import javax.management.Descriptor;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;
import javax.management.modelmbean.ModelMBeanInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.management.utils.AlreadyExistsException;
import weblogic.management.utils.InvalidParameterException;
import weblogic.management.utils.NotFoundException;

/**
 * Instances hold one connection and ObjectNames resolved once in the constructor. These fields are
 * never reassigned afterwards, so a provider added to the realm later is not seen by an existing
 * instance.
 */
public class WLSUserManager
{

    /**
     * Used for every lookup and every operation; set once in the constructor.
     */
    private final MBeanServerConnection mBeanServerConnection;

    /**
     * Each of these holds the authentication provider that getEditor matched to the corresponding
     * interface name below. It is null when no provider in the default realm matches, and it is
     * assigned only in the constructor.
     */
    private ObjectName userEditor = null;
    private ObjectName groupEditor = null;
    private ObjectName userRemover = null;
    private ObjectName userPwdEditor = null;
    private ObjectName roleEditor = null;
    private ObjectName propertiesLister = null;
    private ObjectName memberGrpLister = null;

    /**
     * Fully qualified interface names passed to MBeanTypeService.getSubtypes; a provider is chosen
     * when its own interfaceClassName appears among the returned subtypes.
     */
    private final static String USER_EDITOR_MBEAN = "weblogic.management.security.authentication.UserEditorMBean";
    private static final String GROUP_EDITOR_MBEAN = "weblogic.management.security.authentication.GroupEditorMBean";
    private static final String USER_REMOVER_MBEAN = "weblogic.management.security.authentication.UserRemoverMBean";
    private static final String USER_PWDEDITOR_MBEAN = "weblogic.management.security.authentication.UserPasswordEditorMBean";
    private static final String USER_ROLE_EDITOR_MBEAN = "weblogic.management.security.authorization.RoleListerMBean";
    private static final String PROPS_LISTER_MBEAN = "weblogic.management.utils.PropertiesListerMBean";
    private static final String MEMBER_GRP_USER_MBEAN = "weblogic.management.security.authentication.MemberGroupListerMBean";
	

    private static final Log log = LogFactory.getLog(WLSUserManager.class);

    /**
     * Resolves every editor ObjectName up front, so a JMX or IO failure while walking the
     * configuration surfaces here rather than in later calls. The connection must reach an MBean
     * server that registers the DomainRuntimeService ObjectName built below.
     */
    public WLSUserManager(MBeanServerConnection connection) throws MalformedObjectNameException, AttributeNotFoundException, InstanceNotFoundException,
            MBeanException, ReflectionException, IOException, IntrospectionException
    {
        mBeanServerConnection = connection;
        // Get the domain mbean
        ObjectName service = new ObjectName("com.bea:Name=DomainRuntimeService," + "Type=weblogic.management.mbeanservers.domainruntime."
                + "DomainRuntimeServiceMBean");
        // Each getAttribute returns another ObjectName, so the chain DomainConfiguration,
        // SecurityConfiguration, DefaultRealm, AuthenticationProviders must be followed in this
        // order, each step using the name the previous step returned.
        ObjectName domainMBean = (ObjectName) mBeanServerConnection.getAttribute(service, "DomainConfiguration");

        // Get a reference to the security configuration mbean
        ObjectName securityConfiguration = (ObjectName) mBeanServerConnection.getAttribute(domainMBean, "SecurityConfiguration");

        // Get a reference to the default realm
        ObjectName defaultRealm = (ObjectName) mBeanServerConnection.getAttribute(securityConfiguration, "DefaultRealm");

        // Get a reference to all authentication providers
        ObjectName atnProviders[] = (ObjectName[]) mBeanServerConnection.getAttribute(defaultRealm, "AuthenticationProviders");

        // Get a reference to MBeanTypeService
        ObjectName MBTservice = new ObjectName("com.bea:Name=MBeanTypeService," + "Type=weblogic.management.mbeanservers.MBeanTypeService");

        // look up the provider implementing each editor
        userEditor = getEditor(USER_EDITOR_MBEAN, atnProviders, MBTservice);
        // The lookups are independent, so one provider that implements several of these interfaces
        // is stored in several fields, for example the same authenticator as both userEditor and
        // groupEditor.
        groupEditor = getEditor(GROUP_EDITOR_MBEAN, atnProviders, MBTservice);
        userRemover = getEditor(USER_REMOVER_MBEAN, atnProviders, MBTservice);
        userPwdEditor = getEditor(USER_PWDEDITOR_MBEAN, atnProviders, MBTservice);
        roleEditor = getEditor(USER_ROLE_EDITOR_MBEAN, atnProviders, MBTservice);
        propertiesLister = getEditor(PROPS_LISTER_MBEAN, atnProviders, MBTservice);
        memberGrpLister = getEditor(MEMBER_GRP_USER_MBEAN, atnProviders, MBTservice);
       
            

    } // end of constructor

    /**
     * Returns the first provider, in atnProviders order, whose MBean descriptor names an interface
     * class that MBeanTypeService lists as a subtype of editorName. Example: with providers [A,
     * B], where only B's interfaceClassName is among getSubtypes(USER_EDITOR_MBEAN), A is passed
     * over and B is returned.
     */
    private ObjectName getEditor(String editorName, ObjectName[] atnProviders, ObjectName MBTservice) throws InstanceNotFoundException,
            IntrospectionException, ReflectionException, IOException, RuntimeOperationsException, MBeanException
    {

        ModelMBeanInfo info = null;
        Descriptor desc = null;
        String className = null;
        String[] mba;

        // The null check in the loop condition lets a null or empty provider array fall through to
        // return null instead of throwing.
        for (int p = 0; atnProviders != null && p < atnProviders.length; p++)
        {
            // The cast assumes each provider exposes a ModelMBeanInfo, whose descriptor carries
            // the interfaceClassName field read next; any other MBeanInfo type raises
            // ClassCastException here.
            info = (ModelMBeanInfo) mBeanServerConnection.getMBeanInfo(atnProviders[p]);
            desc = info.getMBeanDescriptor();
            className = (String) desc.getFieldValue("interfaceClassName");
            // Invoked once per provider with the same editorName; the returned type names are what
            // the provider's class name is compared against.
            mba = (String[]) mBeanServerConnection.invoke(MBTservice, "getSubtypes", new Object[]
            { editorName }, new String[]
            { "java.lang.String" });
            
            for (String element: mba)
            {
                // equals is called on the subtype entry, so a descriptor without
                // interfaceClassName, giving a null className, simply never matches.
                if (element.equals(className))
                {
                    return atnProviders[p];
                }
            }
        }

        // No provider matched, and the caller stores this null in its field.
        return null;
    } // end method getEditor

    /**
     * Creates a user with a password and description through the user editor.
     * AlreadyExistsException maps to USER_ALREADY_EXISTS with key userexists.
     * InvalidParameterException maps to INVALID_PARAMETERS, and anything else to
     * GENERAL_EXCEPTION, both using key createuserfailed.
     */
    public void createJ2eeUser(String username, String password, String description,
                               Locale locale) throws Exception
    {
    	try
        {
        // The signature array must match the operation's parameter types exactly, because JMX
        // selects the operation by both name and signature.
        mBeanServerConnection.invoke(userEditor, "createUser", new Object[]
        { username, password, description }, new String[]
        { "java.lang.String", "java.lang.String", "java.lang.String" });
        } catch(MBeanException ex) {
    		// Error handling
    		Exception e = ex.getTargetException();
        	// e is the provider's own exception unwrapped from the MBeanException, and the
        	// branches test its type, not the wrapper's. i18nName selects the localized message
        	// template, which is filled from args in the caller's locale.
        	String i18nName = "";
    		if(e instanceof AlreadyExistsException)
        	{
        		// user already exists
        		i18nName = "userexists";
        		String[] args = null;
        		args = new String[]{username};
    			// The only template argument here is the username.
    			String message = I18NResources.formatErrorMessage(i18nName, args, locale);
    			if (log.isInfoEnabled())
    			{
    				log.info(message);
    			}
    			throw new OMSException(OMSErrorCodes.USER_ALREADY_EXISTS, message);
        	}
        	else if (e instanceof InvalidParameterException)
        	{
        		i18nName = "createuserfailed";
        		// The provider's reason is passed as the second template argument, after the
        		// username.
        		String exceptionMessage = e.getMessage();
        		String[] args = null;
        		args = new String[]{username,exceptionMessage};
    			String message = I18NResources.formatErrorMessage(i18nName, args, locale);
    			if (log.isInfoEnabled())
    			{
    				log.info(message);
    			}
    			throw new OMSException(OMSErrorCodes.INVALID_PARAMETERS, message);
        	}
    		else
        	{
        		// Uses the same key as the invalid-parameter branch; only the error code differs,
        		// and that code is how callers tell the two apart.
        		i18nName = "createuserfailed";
        		String exceptionMessage = e.getMessage();
        		String[] args = null;
        		args = new String[]{username,exceptionMessage};
    			String message = I18NResources.formatErrorMessage(i18nName, args, locale);
    			if (log.isInfoEnabled())
    			{
    				log.info(message);
    			}
    			throw new OMSException(OMSErrorCodes.GENERAL_EXCEPTION, message);
        	}
    	}
    } // end method createJ2eeUser

    /**
     * Replaces the stored description of an existing user. NotFoundException becomes
     * USER_NOT_FOUND_FAULT, and every other provider error becomes GENERAL_EXCEPTION with key
     * edituserfailed and arguments username and provider message.
     */
    public void editUserDescription(String username, String description,
                                    Locale locale) throws Exception
    {
    	try
        {
        mBeanServerConnection.invoke(userEditor, "setUserDescription",
                               new Object[]
                               { username, description },
                               new String[]
                               { "java.lang.String", "java.lang.String" });
        } catch(MBeanException ex) {
    		// Error handling
    		Exception e = ex.getTargetException();
        	String i18nName = "";
    		if(e instanceof NotFoundException)
        	{
        		// user not found
        		i18nName = "usernotfound";
        		String[] args = null;
        		args = new String[]{username};
    			String message = I18NResources.formatErrorMessage(i18nName, args, locale);
    			if (log.isInfoEnabled())
    			{
    				log.info(message);
    			}
    			throw new OMSException(OMSErrorCodes.USER_NOT_FOUND_FAULT, message);
        	}
    		else
        	{
    			String exceptionMessage = e.getMessage();
    			i18nName = "edituserfailed";
        		String[] args = null;
        		args = new String[]{username,exceptionMessage};
    			String message = I18NResources.formatErrorMessage(i18nName, args, locale);
    			if (log.isInfoEnabled())
    			{
    				log.info(message);
    			}
        		throw new OMSException(OMSErrorCodes.GENERAL_EXCEPTION,message);
        	}
    	}

    } // end method editUserDescription

    /**
     * Adds username to group through the group editor. NotFoundException is reported as
     * WORKGROUP_NOT_FOUND, with only the group as the message argument. Other failures use key
     * assigngrpfailed with arguments username, group and provider message.
     */
    public void addMemberToJ2eeGroup(String group, String username, Locale locale)
    throws Exception
    {
        try
        {
            mBeanServerConnection.invoke(groupEditor, "addMemberToGroup",
            		new Object[] {group, username },
            		new String[] {"java.lang.String", "java.lang.String" });
        }
        catch(MBeanException ex) {
    		// Error handling
    		Exception e = ex.getTargetException();
        	String i18nName = "";
    		if(e instanceof NotFoundException)
        	{
        		// group not found
        		i18nName = "groupnotfound";
        		String[] args = null;
        		args = new String[]{group};
    			String message = I18NResources.formatErrorMessage(i18nName, args, locale);
    			if (log.isInfoEnabled())
    			{
    				log.info(message);
    			}
    			throw new OMSException(OMSErrorCodes.WORKGROUP_NOT_FOUND, message);
        	}
    		else
        	{
    		    String exceptionMessage = e.getMessage();
    			i18nName = "assigngrpfailed";
    			String[] args = null;
      		    args = new String[]{username,group,exceptionMessage};
    			String message = I18NResources.formatErrorMessage(i18nName, args, locale);
    			// Logged at error level, and without the isInfoEnabled guard that the info
    			// messages use.
    			log.error(message);
    			            throw new OMSException(OMSErrorCodes.GENERAL_EXCEPTION,message);
        	}
    	}
    } // addMemberToJ2eeGroup method
    
    /**
     * Works like addMemberToJ2eeGroup but calls removeMemberFromGroup. NotFoundException again
     * maps to WORKGROUP_NOT_FOUND; other failures use key movefromgrpfailed and are logged at
     * error level.
     */
    public void removeMemberFromJ2eeGroup(String group, String username, Locale locale)
    throws Exception
    {
        try
        {
        	mBeanServerConnection.invoke(groupEditor, "removeMemberFromGroup",
            		new Object[] {group, username},
            		new String[] {"java.lang.String", "java.lang.String"});
        }
        catch(MBeanException ex) {
    		// Error handling
    		Exception e = ex.getTargetException();
        	String i18nName = "";
    		if(e instanceof NotFoundException)
        	{
        		// group not found
        		i18nName = "groupnotfound";
        		String[] args = null;
        		args = new String[]{group};
    			String message = I18NResources.formatErrorMessage(i18nName, args, locale);
    			if (log.isInfoEnabled())
    			{
    				log.info(message);
    			}
    			    		throw new OMSException(OMSErrorCodes.WORKGROUP_NOT_FOUND, message);
        	}
    		else
        	{
    			String exceptionMessage = e.getMessage();
    			i18nName = "movefromgrpfailed";
    			String[] args = null;
    			args = new String[]{username,group,exceptionMessage};
    			String message = I18NResources.formatErrorMessage(i18nName, args, locale);
    			log.error(message);
    				
    			throw new OMSException(OMSErrorCodes.GENERAL_EXCEPTION, message);
        	}
    	}
    } // removeMemberFromJ2eeGroup method

    /**
     * Sets a new password through the password editor without supplying the old one.
     * NotFoundException maps to USER_NOT_FOUND_FAULT; any other failure maps to INVALID_PARAMETERS
     * with key resetpasswdfailed.
     */
    public void resetUserPassword(String userName,String newPasswd,
                                  Locale locale) throws Exception
    {

    
    	try
        {
            mBeanServerConnection.invoke(userPwdEditor, "resetUserPassword",
            		new Object[] {userName, newPasswd},
            		new String[] {"java.lang.String", "java.lang.String" });
        }
    	catch(MBeanException ex) {
    		// Error handling
    		Exception e = ex.getTargetException();
    	    String i18nName = "";
    		if(e instanceof NotFoundException)
        	{
        		// user not found
    			i18nName = "usernotfound";
        		String[] args = null;
        		args = new String[]{userName};
    			String message = I18NResources.formatErrorMessage(i18nName, args, locale);
    			if (log.isInfoEnabled())
    			{
    				log.info(message);
    			}
    			throw new OMSException(OMSErrorCodes.USER_NOT_FOUND_FAULT, message);
        	}
    		else
        	{
    			String exceptionMessage = e.getMessage();
    			i18nName = "resetpasswdfailed";
    			String[] args = null;
    			args = new String[]{userName,exceptionMessage};
    			String message = I18NResources.formatErrorMessage(i18nName, args, locale);
    			if (log.isInfoEnabled())
    			{
    				log.info(message);
    			}
    			throw new OMSException(OMSErrorCodes.INVALID_PARAMETERS, message);
        	}
    	}
    }

  //Method is used to delete user.
    public void deleteUser(String userName,Locale locale) throws Exception
    {
    	// Removes the user through the remover provider. NotFoundException maps to
    	// USER_NOT_FOUND_FAULT, and other failures to INVALID_PARAMETERS with key
    	// deleteuserfailed.
    	try
        {
            mBeanServerConnection.invoke(userRemover, "removeUser", 
            				new Object[] {userName} , new String[] {"java.lang.String"} );
        }
    	 catch(MBeanException ex) {
    		// Error handling
    		Exception e = ex.getTargetException();
    		String i18nName = "";
    		if(e instanceof NotFoundException)
        	{
        		// user not found
    			i18nName = "usernotfound";
        		String[] args = null;
        		args = new String[]{userName};
    			String message = I18NResources.formatErrorMessage(i18nName, args, locale);
    			if (log.isInfoEnabled())
    			{
    				log.info(message);
    			}
    			throw new OMSException(OMSErrorCodes.USER_NOT_FOUND_FAULT, message);
        	}
    		else
        	{
    			String exceptionMessage = e.getMessage();
    			i18nName = "deleteuserfailed";
    			String[] args = null;
    			args = new String[]{userName,exceptionMessage};
    			String message = I18NResources.formatErrorMessage(i18nName, args, locale);
    			if (log.isInfoEnabled())
    			{
    				log.info(message);
    			}
    			throw new OMSException(OMSErrorCodes.INVALID_PARAMETERS, message);
        	}
    	}
    }// end method

  //Method is used change password for user.
    public void changeUserPassword(String userName,
    							   String oldPasswd,
                                   String newPasswd,Locale locale) throws Exception
    {
    	// Arguments go to the provider in user, old password, new password order.
    	// InvalidParameterException and other failures share key changepasswdfailed but receive
    	// INVALID_PARAMETERS and GENERAL_EXCEPTION respectively.
    	try
        {
            mBeanServerConnection.invoke(userPwdEditor, "changeUserPassword",
                    // arg values
            		new Object[] {userName,oldPasswd,newPasswd},
                    // arg types
                    new String[] {"java.lang.String", "java.lang.String","java.lang.String"});
        }
    	 catch(MBeanException ex) {
    		// Error handling
    		Exception e = ex.getTargetException();
    		String i18nName = "";
        	if(e instanceof NotFoundException)
        	{
        		// user not found
    			i18nName = "usernotfound";
        		String[] args = null;
        		args = new String[]{userName};
    			String message = I18NResources.formatErrorMessage(i18nName, args, locale);
    			if (log.isInfoEnabled())
    			{
    				log.info(message);
    			}
    			throw new OMSException(OMSErrorCodes.USER_NOT_FOUND_FAULT, message);
        	}
        	
        	 else if(e instanceof InvalidParameterException)
        	 {
        	    String exceptionMessage = e.getMessage();
        	    i18nName = "changepasswdfailed";
        		String[] args = null;
        		args = new String[]{userName,exceptionMessage};
    			String message = I18NResources.formatErrorMessage(i18nName, args, locale);
    			if (log.isInfoEnabled())
    			{
    				log.info(message);
    			}
        	    throw new OMSException(OMSErrorCodes.INVALID_PARAMETERS, message);
        	}
        	else
        	{
        		String exceptionMessage = e.getMessage();
        		i18nName = "changepasswdfailed";
        		String[] args = null;
        		args = new String[]{userName,exceptionMessage};
    			String message = I18NResources.formatErrorMessage(i18nName, args, locale);
    			if (log.isInfoEnabled())
    			{
    				log.info(message);
    			}
        		throw new OMSException(OMSErrorCodes.GENERAL_EXCEPTION, message);
        		
        	}
        	
       }
    }// end method

  //Method is used to retrieve user search results according to the supplied search string which needs to be wild card character
    public  List<UserData> getUserSearchResult(  String userNameWildcard ,Locale locale) throws Exception
    {
    	// Passed unchanged as the maximum-count argument of listUsers.
    	Integer maximumToReturn = new Integer(0);
    	Object listofUsers = null;
    	String userName = null;
    	String userDesc = null;
    	Boolean haveCurrent = Boolean.FALSE;
    	List<UserData> userDataList = new ArrayList<UserData>();
    	
        try
        {
        	// listUsers returns a cursor name rather than the users; every following call passes
        	// that cursor to read or move through the result set.
        	listofUsers = mBeanServerConnection.invoke(userEditor, "listUsers", 
        				new Object[] {userNameWildcard,maximumToReturn},
        				new String[] {"java.lang.String","java.lang.Integer"} );
        	// The body runs at least once, so getCurrentName is called even when the search
        	// matched nothing; the walk stops once haveCurrent reports anything but TRUE.
        	do
        	{
        		//Iterate through list and store User Details for each User in UserData objects. 
        		userName = (String) mBeanServerConnection.invoke(userEditor, "getCurrentName", 
    					new Object[] {listofUsers} , new String[] {"java.lang.String" } );
        		      		
        		// When the cursor yields no name, advance is not called and only haveCurrent
        		// decides whether to loop again.
        		if (null != userName)
        		{
        			//Internal users are skipped, not added to the list.
        			if (!isInternalUser(userName))
        			{
        				// Each visible user costs a description lookup plus a full
        				// listRolesForResource cursor walk. A null description is stored as an
        				// empty string.
        				userDesc = (String)mBeanServerConnection.invoke(userEditor, "getUserDescription" , 
    						new Object[] {userName} , new String[] {"java.lang.String"} );        			        			
        				
        				UserData userData = new UserData(userName);
        				userData.setUserDescription((userDesc == null) ? "" : userDesc);
        				userData.setAssignedRoles(listRolesForResource(userName, locale));
        				userDataList.add(userData);
        			}
            	
        			// Advance also runs for internal users, so skipping one never stalls the
        			// cursor. Example: a cursor over alice then oms-internal adds alice and
        			// advances, then skips oms-internal and advances. If haveCurrent then returns
        			// false, the list holds only alice.
        			mBeanServerConnection.invoke(userEditor, "advance", 
                			new Object[] {listofUsers} , new String[] {"java.lang.String"} );
        		}
        		
        		haveCurrent = (Boolean)mBeanServerConnection.invoke(userEditor, "haveCurrent", 
        				new Object[] {listofUsers} , new String[] {"java.lang.String"} );        	
        		
        	}while(haveCurrent.equals(Boolean.TRUE));
        	
        	return userDataList;
        }
        catch(MBeanException ex) {
    		// Error handling
    		Exception e = ex.getTargetException();
    		String i18nName = "";
        	// userName here is the last name read from the cursor, or null when listUsers itself
        	// failed, so the message names that user rather than the search pattern.
        	if(e instanceof NotFoundException)
        	{
        		// user not found
    			i18nName = "usernotfound";
        		String[] args = null;
        		args = new String[]{userName};
    			String message = I18NResources.formatErrorMessage(i18nName, args, locale);
    			if (log.isInfoEnabled())
    			{
    				log.info(message);
    			}
    			throw new OMSException(OMSErrorCodes.USER_NOT_FOUND_FAULT, message);
        	}
        	else
        	{
        		// Other failures use key searchfailed with only the provider message, and code
        		// INVALID_PARAMETERS.
        		String exceptionMessage = e.getMessage();
        		i18nName = "searchfailed";
        		String[] args = null;
        		args = new String[]{exceptionMessage};
    			String message = I18NResources.formatErrorMessage(i18nName, args, locale);
    			if (log.isInfoEnabled())
    			{
    				log.info(message);
    			}
        	    throw new OMSException(OMSErrorCodes.INVALID_PARAMETERS, message);    
        		
        	}
        }
    }// end method

    //Method to retrieve list of roles for a given resource.
    public   List<String> listRolesForResource( String userName ,Locale locale) throws Exception
    {
    	List<String> roles = new ArrayList<String>();
		String cursor = null;
		String groupName = null;
		Boolean haveCurrent = Boolean.FALSE;
    	try
    	{
    		cursor = (String) mBeanServerConnection.invoke(memberGrpLister, "listMemberGroups",
    				new Object[] {userName} , new String[] {"java.lang.String" });
    	
	   		do
			{
        		// A null cursor skips the read, but haveCurrent is still invoked with null as its
        		// cursor argument.
        		if(null != cursor)
        		{
        			groupName = (String)mBeanServerConnection.invoke(memberGrpLister, "getCurrentName",
    					new Object[] {cursor}, new java.lang.String[] { "java.lang.String" });
        		
    				// Names are added with no null or duplicate check.
    				roles.add(groupName);
    				
    				mBeanServerConnection.invoke(memberGrpLister, "advance",
    						new Object[] {cursor} , new java.lang.String[] { "java.lang.String" });
        		}
        		
        		haveCurrent = (Boolean)mBeanServerConnection.invoke(memberGrpLister, "haveCurrent",
        				new Object[] {cursor} , new java.lang.String[] { "java.lang.String" });
        		
	   		}while(haveCurrent.equals(Boolean.TRUE));
    	}
    	catch(MBeanException ex) {
    		// Error handling
    		Exception e = ex.getTargetException();
    		String i18nName = "";
    		// NotFoundException maps to USER_NOT_FOUND_FAULT; other failures use key
    		// failedtolistgroups with code INVALID_PARAMETERS.
    		if(e instanceof NotFoundException)
        	{
        		// user not found
    			i18nName = "usernotfound";
            	String[] args = {userName};
            	String message = I18NResources.formatErrorMessage(i18nName, args, locale);
            	if (log.isInfoEnabled())
            	{
            		log.info(message);
            	}
            	throw new OMSException(OMSErrorCodes.USER_NOT_FOUND_FAULT, message);
        	}
    		else
        	{
    		    String exceptionMessage = e.getMessage();
    		    i18nName = "failedtolistgroups";
        		String[] args = null;
        		args = new String[]{userName,exceptionMessage};
    			String message = I18NResources.formatErrorMessage(i18nName, args, locale);
    			if (log.isInfoEnabled())
    			{
    				log.info(message);
    			}
        	    throw new OMSException(OMSErrorCodes.INVALID_PARAMETERS, message);
        	}
    	}
    	// Reached only when the walk completes; an MBeanException throws instead, so a partly
    	// filled list is never returned.
    	return roles;
    }

  //Method to retrieve user description for a given user.
    public  String getUserDescription( String userName ,Locale locale) throws Exception
    {
        try
        {
        	String userDesc = null;
        	                        	
        	userDesc = (String)mBeanServerConnection.invoke(userEditor, "getUserDescription" , 
        			new Object[] {userName} , new String[] {"java.lang.String"} );
        	return userDesc;
        }
        catch(MBeanException ex) {
    		// Error handling
    		Exception e = ex.getTargetException();
    		String i18nName = "";
    		// NotFoundException maps to USER_NOT_FOUND_FAULT; other failures use key
    		// failedtogetdesc with code INVALID_PARAMETERS.
    		if(e instanceof NotFoundException)
        	{
        		// user not found
    			i18nName = "usernotfound";
    			String[] args = null;
            	args = new String[]{userName};
    			String message = I18NResources.formatErrorMessage(i18nName, args, locale);
    			if (log.isInfoEnabled())
    			{
    				log.info(message);
    			}
    			throw new OMSException(OMSErrorCodes.USER_NOT_FOUND_FAULT, message);
        	}
    		else
        	{
    		    String exceptionMessage = e.getMessage();
    		    i18nName = "failedtogetdesc";
    		    String[] args = null;
        		args = new String[]{userName,exceptionMessage};
    			String message = I18NResources.formatErrorMessage(i18nName, args, locale);
    			if (log.isInfoEnabled())
    			{
    				log.info(message);
    			}
        	    throw new OMSException(OMSErrorCodes.INVALID_PARAMETERS, message);
        	}
        }
    }// end method getUserDescription

    //Method to retrieve all groups matching the given name.
    public List<String> listAllRoles(String userName) throws InstanceNotFoundException, IOException, ReflectionException, OMSException {

    	List<String> roles = new ArrayList<String>();
        String cursor = null;
        String groupName = null;
        Boolean haveCurrent = Boolean.FALSE;

        // Passed as the maximum-count argument of listGroups, as in getUserSearchResult.
        Integer maximumToReturn = new Integer(0);

        try {
            cursor = (String)mBeanServerConnection.invoke(memberGrpLister, "listGroups",
                    new Object[]{userName, maximumToReturn}, new java.lang.String[] { "java.lang.String", "java.lang.Integer" });

            do {
                if (null != cursor) {
                    groupName = (String) mBeanServerConnection.invoke(memberGrpLister, "getCurrentName",
                            new Object[]{cursor},
                            new java.lang.String[]{"java.lang.String"});

                    roles.add(groupName);

                    mBeanServerConnection.invoke(memberGrpLister, "advance",
                            new Object[]{cursor}, new java.lang.String[]{"java.lang.String"});
                }

                haveCurrent = (Boolean) mBeanServerConnection.invoke(memberGrpLister, "haveCurrent",
                        new Object[]{cursor}, new java.lang.String[]{"java.lang.String"});

            } while (haveCurrent.equals(Boolean.TRUE));

        } catch (MBeanException ex) {
            // The message is built in English from the wrapper's own message instead of a
            // localized template, and every MBeanException becomes GENERAL_EXCEPTION.
            String message = "Failed to List groups for User, "
                    + userName
                    + " Error " + ex.getMessage();
            if (log.isInfoEnabled())
            {
                log.info(message);
            }
            throw new OMSException(OMSErrorCodes.GENERAL_EXCEPTION, message);
        }


        return roles;
    }

	/**
	 * Simple check for usernames used by other internal applications.
	 */
	private boolean isInternalUser(String userName)
	{
		// Pattern.matches requires the whole name to equal one alternative, case-sensitively:
		// sceadmin is internal, but sceadmin2 or SCEADMIN is not.
		return Pattern.matches("oms-automation|oms-internal|sceadmin",userName) ;
	}
}
