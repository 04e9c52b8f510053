/*
 * Handles user-administration requests. process picks a handler from the triggered action of a
 * UserRequest: change password, delete users, create a user, edit a user, or assign users to a
 * workgroup. Account, password, description and role changes go through a WLSUserManager, which
 * the constructor builds on an MBean connection obtained from PrivilegedOperations. Email
 * attributes and workgroup membership are written as SQL through DataProxy in UpdateUserInfo, or
 * through the AddUsersToWorkgroup proxy. The multi-step handlers record per-item failures and
 * rethrow them as one OMSException with an HTML list message, and call refreshCache in a finally
 * block.
 */
package com.brivanex.oms.handler.listusers;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.j2ee.useradmin.WLSUserManager;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.lists.UserData;
import com.brivanex.oms.model.userinfo.UserInfoMgr;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.request.UserRequest;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.response.UserResponse;
import com.brivanex.oms.util.I18NResources;
import com.brivanex.oms.util.StringUtil;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.ejb.CreateException;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.dataaccesslayer.DataProxy;
import oracle.communications.ordermanagement.eventengine.EventDispatcherLocal;
import oracle.communications.ordermanagement.privilegedoperations.PrivilegedOperations;
import oracle.communications.ordermanagement.privilegedoperations.PrivilegedOperationsLocal;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.workgroup.Workgroup;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The business logic for creating, removing, editing users is written in this
 * class. It uses a WLS user management class and updates the
 * om_user_attributes and om_user_workgroup tables after receiving an
 * UserRequest. It calls corresponding methods in order to complete a request.
 */

public class UserHandlerEJB 
     extends AbstractHandlerEJB
{
    /**
     * Used for the info message when a workgroup assignment fails and for the error logged when a
     * cache refresh fails.
     */
    private static final Log log = LogFactory.getLog(UserHandlerEJB.class);

    /**
     * Replaced in the constructor. Every WebLogic-side account, password, description and role
     * operation goes through this manager.
     */
    private WLSUserManager           usrMgr = null;
    /**
     * Initialized before the constructor body runs, so the constructor can load the email map from
     * it.
     */
    private final UserInfoMgr userInfoMgr = MetaDataManager.getMetaData().getUserInfoManager();
    /**
     * Maps user names to email addresses as returned by getAllUserEmails. It is loaded once in the
     * constructor and not reloaded after createUsers or editUser write an address, so removeUsers
     * sees the addresses as they were at construction.
     */
    private Map<String,String> allUserEmails = new HashMap<String,String>();

    public UserHandlerEJB() throws MalformedObjectNameException,
            AttributeNotFoundException, InstanceNotFoundException,
            IntrospectionException, MBeanException, ReflectionException,
            IOException, NamingException, CreateException, Exception
    {
        // Any naming or lookup failure here, or when creating the manager, propagates out of the
        // constructor.
        PrivilegedOperations privilegedOps = (PrivilegedOperations) InitialContext.doLookup(PrivilegedOperationsLocal.PORTABLE_JNDI_NAME);
        usrMgr = new WLSUserManager(privilegedOps.getWeblogicMBeanConnection());
        allUserEmails = userInfoMgr.getAllUserEmails();
    }

    /**
     * Perform the request.
     * 
     * @param request
     *            A Request object.
     * @return A Response object corresponding to the request.
     * @exception OMSException
     *                Throws if the request is null or cannot be completed.
     */
    @Override
    public Response process(Request request) throws OMSException
    {
        // A null request is rejected before any dispatch, so none of the handlers below ever
        // receives null.
        if (request == null)
        {
            throw new ParameterException(
                    "null Request object passed to process()");
        }
        UserRequest usrRequest = null;
        List<UserData> userlist = new ArrayList<UserData>();
        try
        {
            // A request that is not a UserRequest, or one whose action matches none of the strings
            // below, performs no work and still gets the empty response.
            if (request instanceof UserRequest)
            {
                usrRequest = (UserRequest) request;
                // Action names are compared exactly and case-sensitively, and at most one handler
                // runs per request.
                if (usrRequest.getTriggeredAction().equals("CHANGEPASSWD"))
                {
                    changePassword(usrRequest);
                }
                else if (usrRequest.getTriggeredAction().equals("DELETEUSERS"))
                {
                    removeUsers(usrRequest);
                }
                else if (usrRequest.getTriggeredAction().equals("CREATE"))
                {
                    createUsers(usrRequest);
                }
                else if (usrRequest.getTriggeredAction().equals("EDITUSER"))
                {
                    editUser(usrRequest);
                }
                else if (usrRequest.getTriggeredAction().equals("ASSIGNUSERSTOWRKGRP"))
                {
                    assignUserstoWorkGroup(usrRequest);
                }
            }
        }
        catch (OMSException e)
        {
            throw e;

        }
        catch (BadParameterException be)
        {
            // Only the message of the BadParameterException is kept in the OMSException passed to
            // the caller.
            throw new OMSException(be.getMessage());
        }

        // The response always carries empty lists whatever the action. Success is signalled by a
        // normal return, and failure only by an OMSException.
        return new UserResponse(userlist, Collections.emptyList(), Collections.emptyList());
    }

    // -------------------------- Change password ---------------------------
    /**
     * Handles user request of changing passwd.
     * 
     * @param request
     *            A UserRequest object.
     */
    public void changePassword(UserRequest request) throws OMSException,
            BadParameterException
    {
        // An OMSException from the user manager passes through unchanged. Any other exception
        // becomes an OMSException carrying only its message, so its type and stack trace do not
        // reach the caller.
        try
        {
            // get info from request
            String user = request.getUserName();
            String oldPasswd = request.getOldPassWd();
            String newPassWd = request.getNewPassWd();
            Locale locale = request.getLocale();

            // The old password is passed along with the new one, so the manager receives both
            // values to perform the change.
            usrMgr.changeUserPassword(user, oldPasswd, newPassWd, locale);
        }
        catch (OMSException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new OMSException(e.getMessage());
        }
    }

    /**
     * Handles user request of resetting passwd.
     * 
     * @param request
     *            A UserRequest object.
     */
    public void resetPassword(UserRequest request) throws OMSException,
            BadParameterException
    {
        try
        {
            // get info from request
            String user = request.getUserName();
            // The value given to resetUserPassword is read with getOldPassWd, not getNewPassWd.
            // editUser reaches this method when the passwordChanged flag is present.
            String password = request.getOldPassWd();
            Locale locale = request.getLocale();

            usrMgr.resetUserPassword(user, password, locale);
        }
        catch (OMSException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new OMSException(e.getMessage());
        }
    }

    // ---------------------- Remove Users -------------------------
    /**
     * Handles user request of deleteing users.
     * 
     * @param request
     *            A UserRequest object.
     */
    public void removeUsers(UserRequest request) throws OMSException,
            BadParameterException
    {
        try
        {

            // The user list is built from two request fields. Nothing is deleted unless
            // getNoOfRows is non-null. Example: noOfRows "2" with userName "a,b,c" deletes a and
            // b. If userNames is also ["x","y","z"], the array becomes x,y,z, count becomes 3, and
            // x, y and z are deleted. A noOfRows that is not a number raises
            // NumberFormatException, which the outer catch turns into an OMSException.
            int count = 1;
            // get info from request
            String noOfRows = request.getNoOfRows();
            UserInfo userInfo = null;
            String[] users = null;
            List<String> exceptionsList = new ArrayList<String>();
            Locale locale = request.getLocale();
            if (null != noOfRows)
            {
                count = Integer.parseInt(noOfRows);
                users = request.getUserName().split(",");
            }
            // Copy the user names of the request into the users array
            String[] userNames = request.getUserNames();
            if (null != userNames && users != null)
            {
                // Names are copied by position only up to the shorter of the two arrays. Count
                // then becomes the length of userNames, and the loop is still capped by the length
                // of users.
                count = userNames.length;
                for (int k = 0; k < users.length && k < userNames.length; k++)
                {
                    users[k] = userNames[k];
                }
            }
            if (users != null)
            {
                for (int i = 0; i < users.length && i < count; i++)
                {
                    // Each user is handled in order: WebLogic account, then email row, then
                    // workgroup rows. An OMSException at any step is recorded, the rest of that
                    // user's steps are skipped, and the loop moves to the next user. Any other
                    // exception leaves the loop and the remaining users are not processed.
                    try
                    {
                        // request user manager to remove this user
                        usrMgr.deleteUser(users[i], locale);
                        // remove e-mail address
                        String email = allUserEmails.get(users[i]);
                        // An exception from deleteEmailAddress is rethrown unchanged, so an
                        // OMSException there is recorded for this user like the others.
                        try
                        {
                            // The email lookup uses the user name exactly as given in the request.
                            // Users with no mapped address, or an empty one, skip the delete.
                            if (null != email && !email.equals(""))
                            {
                                deleteEmailAddress(users[i], email);
                            }
                        }
                        catch (Exception e)
                        {
                            throw e;
                        }
                        // get user info
                        userInfo = userInfoMgr.getUserInfo(users[i]);
                        // get a list of user's workgroups from user attributes
                        Set<Workgroup> wkgrpSet = userInfo.getWorkgroups();

                        // Workgroup rows are deleted only when the user info lists at least one
                        // workgroup.
                        if (!wkgrpSet.isEmpty())
                        {

                            // request user manager to remove this user from workgroup table
                            removeUserFromWorkGroup(users[i], wkgrpSet);
                        }
                    }
                    catch (OMSException e)
                    {
                        exceptionsList.add(e.getMessage());
                    }
                }
              }
            // The message is thrown only after every user has been attempted, so deletions that
            // succeeded stay in effect. Each message is HTML-escaped before it is wrapped in list
            // markup.
            if (!exceptionsList.isEmpty() && exceptionsList.size() > 0)
            {
                StringBuffer exceptionMessage = new StringBuffer();
                exceptionMessage.append("<ul>");
                for (String message : exceptionsList)
                {
                    exceptionMessage.append("<li>")
                                    .append(StringUtil.escapeHTML(message))
                                    .append("</li>");
                }
                exceptionMessage.append("</ul>");
                throw new OMSException(exceptionMessage.toString());
            }
        }
        catch (OMSException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new OMSException(e.getMessage());
        } finally {
            // Runs after success and after failure alike.
            refreshCache();
        }
    }

    /**
     * deletes the row containing the corresponding username and emailaddress.
     * @param userName
     * @param userEmail
     * @throws OMSException
     */
    private void deleteEmailAddress(String userName, String userEmail)
            throws OMSException
    {

        String sqlString = null;
        String mnemonicClass = "user_attr";
        int mnemonicId = 1; // mnemonic id of table OM_MNEMONIC
        int prefID = -1;
        // Both sides of the user name comparison are lower-cased, so the match ignores case. The
        // class, mnemonic id and preference id are the same constants insertEmailAddress writes.
        // The userEmail argument is not part of the WHERE clause, so every row for the user with
        // these keys is deleted, whatever address is passed.
        sqlString = "DELETE from om_user_attributes WHERE LOWER(USERNAME) ='"
                + StringUtil.escapeOracleQuote(userName.toLowerCase()) + "' AND ATTR_MNEMONIC_CLASS = '"
                + mnemonicClass + "' AND ATTR_MNEMONIC_ID=" + mnemonicId
                + " and PREFERENCE_ID=" + prefID;

        try
        {
            UpdateUserInfo(sqlString);
        }
        catch (ProxyException pe)
        {

            // Only the message of the ProxyException, which includes the SQL text, is kept in the
            // OMSException.
            throw new OMSException(pe.getMessage());
        }

    }

    // ---------------------- Add Users to WLS, DB -------------------------

    /**
     * Handles the user request from the create user page. Does the following
     * steps. 1. Invoke the WLS user admin utility. 2. Assign the user to each
     * selected workgroup. 3. Insert one row for user e-mail address. 4. Loop
     * through the list and assign user to each role.
     * 
     * @param request
     *            A UserRequest object.
     */
    public void createUsers(UserRequest request) throws OMSException,
            BadParameterException
    {
        try
        {
            // get info from request
            String userName = request.getUserName();
            String userDesc = request.getUserDesc();
            String useremail = request.getUserEmail();
            String userPassWd = request.getNewPassWd();
            String[] workGroupIds = request.getWorkGroupIds();
            String[] roles = request.getRoles();
            List<String> exceptionsList = new ArrayList<String>();
            Locale locale = request.getLocale();

            // The WebLogic user is created before anything else and outside the per-item error
            // handling. If this throws, no workgroup, email or role step runs. Once it succeeds,
            // later failures are reported but the user remains created.
            usrMgr.createJ2eeUser(userName, userPassWd, userDesc, locale);
            // assign user to workgroups
            if (null != workGroupIds)
            {
                for (int k = 0; k < workGroupIds.length; k++)
                {
                    // Null or empty workgroup ids are skipped. A non-numeric id throws
                    // NumberFormatException from parseLong, which reaches the outer catch and
                    // stops the workgroup, email and role steps that remain.
                    if (workGroupIds[k] != null && !workGroupIds[k].equals(""))
                    {
                        Long wgId = Long.parseLong(workGroupIds[k]);
                        if (null != wgId)
                        {
                            try
                            {
                                addUsertoWorkGroup(userName, wgId, locale);
                            }
                            catch (OMSException e)
                            {
                                exceptionsList.add(e.getMessage());
                            }
                        }
                    }
                }
            }
            // insert one row in om_user_attribute for user email address
            if (!useremail.equals(""))
            {
                // The email row is written only for a non-empty address, and a failure here is
                // recorded without stopping the role assignments.
                try
                {
                    insertEmailAddress(userName, useremail);
                }
                catch (OMSException e)
                {
                    exceptionsList.add(e.getMessage());
                }
            }
            // assign user a role
            if (null != roles)
            {
                for (String element : roles)
                {
                    try
                    {
                        // Each role is added as membership of the J2EE group of that name. A
                        // failure for one role is recorded and the next role is still tried.
                        usrMgr.addMemberToJ2eeGroup(element, userName, locale);
                    }
                    catch (OMSException e)
                    {
                        exceptionsList.add(e.getMessage());
                    }
                }
            }
            // Failures from workgroups, email and roles are reported together as one HTML list,
            // escaped the same way as in removeUsers.
            if (!exceptionsList.isEmpty() && exceptionsList.size() > 0)
            {
                StringBuffer exceptionMessage = new StringBuffer();
                exceptionMessage.append("<ul>");
                for (String message : exceptionsList)
                {
                    exceptionMessage.append("<li>")
                                    .append(StringUtil.escapeHTML(message))
                                    .append("</li>");
                }
                exceptionMessage.append("</ul>");
                throw new OMSException(exceptionMessage.toString());
            }
        }
        catch (OMSException e)
        {
            throw e;

        }

        catch (Exception e)
        {
            throw new OMSException(e.getMessage());
        } finally {
            refreshCache();
        }
    }

    // ---------------------- Assign Users to Workgroup -------------------------
    public void assignUserstoWorkGroup(UserRequest request) throws OMSException,
            BadParameterException
    {
        // All users are assigned to the single workgroup named in the request.
        String[] userNames = request.getUserNames();

        List<String> exceptionsList = new ArrayList<String>();
        Locale locale = request.getLocale();
        String wgID = request.getWorkGroupName();
        // The workgroup id is read from getWorkGroupName and parsed before the try block. A
        // non-numeric value throws NumberFormatException directly to the caller, and refreshCache
        // is not called.
        Long wgId = Long.parseLong(wgID);
        try
        {

            if (null != wgId && null != userNames)
            {
                for (String element : userNames)
                {
                    try
                    {
                        // Each user is added independently, and one failure does not prevent the
                        // others.
                        addUsertoWorkGroup(element, wgId, locale);
                    }
                    catch (OMSException e)
                    {
                        exceptionsList.add(e.getMessage());
                    }
                }
            }
            // Thrown only after every user has been attempted, so successful assignments stay in
            // place.
            if (!exceptionsList.isEmpty() && exceptionsList.size() > 0)
            {
                StringBuffer exceptionMessage = new StringBuffer();
                exceptionMessage.append("<ul>");
                for (String message : exceptionsList)
                {
                    exceptionMessage.append("<li>")
                                    .append(StringUtil.escapeHTML(message))
                                    .append("</li>");
                }
                exceptionMessage.append("</ul>");
                throw new OMSException(exceptionMessage.toString());
            }
        }
        catch (OMSException ex)
        {
            throw ex;
        } finally {
            refreshCache();
        }

    }

    /**
     * Assigns a user to a workgroup.
     * 
     * @param userName
     *            the user to assign
     * @param wgId
     *            the workgroup id
     * @param locale
     *            locale for error messages
     */
    private void addUsertoWorkGroup(String userName, Long wgId, Locale locale)
            throws OMSException
    {
        AddUsersToWorkgroup proxy = null;
        try
        {
            // Each assignment uses its own proxy instance, which is always closed in the nested
            // finally, even when execute fails.
            proxy = new AddUsersToWorkgroup(userName, wgId); // add users to
                                                                // workgroup
            // The proxy is closed whether or not execute succeeds.
            try
            {
                proxy.execute();
            }
            finally
            {
                proxy.close();
            }
        }
        catch (ProxyException pe)
        {
            // The error text is built from the failedassignrole resource with the user name and
            // the reason from convertProxyException. It is logged at info level before being
            // thrown.
            String i18nName = "failedassignrole";
            String[] args = null;
            String exceptionMessage = convertProxyException(pe, locale);
            args = new String[]
            { userName, exceptionMessage };
            String message = I18NResources.formatErrorMessage(i18nName, args,
                    locale);
            if (log.isInfoEnabled()) log.info(message);

            throw new OMSException(message);
        }
        catch (Exception e)
        {
            // Any other failure, including one thrown by close, becomes an OMSException carrying
            // only its message.
            throw new OMSException(e.getMessage());
        }

    }

    private String convertProxyException(ProxyException proxyEx, Locale locale)
            throws OMSException
    {
        // Returns an empty string unless the cause of the ProxyException is an SQLException.
        // Vendor error code 1 is replaced by the localized userexistsinrole message. Any other
        // code returns the SQL exception's own message.
        Throwable cause = proxyEx.getCause();
        String reason = "";
        if (cause instanceof SQLException)
        {

            SQLException sqlCause = (SQLException) cause;
            int errorCode = sqlCause.getErrorCode();
            if (errorCode == 1)
            {
                String i18nName = "userexistsinrole";
                reason = I18NResources.getError(i18nName, locale);

            }
            else
            {
                reason = cause.getMessage();
            }
        }
        return reason;

    }

    // ---------------------- Edit User -------------------------
    /**
     * Handles user requested changes for a user.
     * 
     * @param request
     *            A UserRequest object.
     */
    public void editUser(UserRequest request) throws OMSException,
            BadParameterException
    {

        // get info from request
        String userName = request.getUserName();
        // Each flag in the array selects one independent change. Flags are applied in array order,
        // and unknown flags are ignored.
        String[] flags = request.getFlags();
        List<String> exceptionsList = new ArrayList<String>();
        Locale locale = request.getLocale();

        try
        {
            // An OMSException from any step other than the email change, or any other exception,
            // stops the remaining flags.
            for (String editFlag : flags)
            {
                if (editFlag.equals("descChanged"))
                {
                    String userDesc = request.getUserDesc();
                    editUserDescription(userName, userDesc, locale);
                }
                else if (editFlag.equals("passwordChanged"))
                {
                    resetPassword(request);
                }
                else if (editFlag.equals("emailChanged"))
                {
                    try
                    {
                        String userEmail = request.getUserEmail();
                        // The old row is deleted before the insert so the user is left with a
                        // single email row. insertEmailAddress skips empty addresses, so an empty
                        // value leaves the user with no email row at all.
                        deleteEmailAddress(userName, userEmail);
                        insertEmailAddress(userName, userEmail);
                    }
                    catch (OMSException e)
                    {
                        exceptionsList.add(e.getMessage());
                    }
                }
                // Make 2 lists.One the list from the form and another from the
                // User object, compare the lists and update appropriately.
                else if (editFlag.equals("workGroupsChanged"))
                {
                    // Current and requested workgroups are compared as sets of ids. Example:
                    // current [10, 20] and requested ["20", "", "30"] give newList [20, 30],
                    // deleteList [10] and insertList [30]. Workgroup 20 is left untouched.
                    List<Long> oldList = new ArrayList<Long>();
                    List<Long> newList = new ArrayList<Long>();
                    // Collecting the delete and insert lists and passing it to the concerned methods.
                    List<Long> deleteList = new ArrayList<Long>();
                    List<Long> insertList = new ArrayList<Long>();
                    // Getting the user info for the given username
                    UserInfo userInfo = userInfoMgr.getUserInfo(userName);

                    // Collecting the assigned workgroup ids to oldList from User object
                    Set<Workgroup> wkgrpSet = userInfo.getWorkgroups();
                    Iterator<Workgroup> wgkrpIter = wkgrpSet.iterator();
                    while (wgkrpIter.hasNext())
                    {
                        Workgroup wkgrp = wgkrpIter.next();
                        Long wgId = wkgrp.getID();
                        oldList.add(wgId);
                    }
                    // Collecting the newly selected workgroup ids from the request to newList
                    String[] wgIds = request.getWorkGroupIds();
                    // Null or empty ids from the form are skipped, as in createUsers.
                    for (int i = 0; i < wgIds.length; i++)
                    {
                        if (null != wgIds[i] && !wgIds[i].equals(""))
                        {
                            newList.add(Long.parseLong(wgIds[i]));
                        }
                    }
                    // Collecting the lists to be passed to corresponding methods to remove and insert.
                    // Checking whether values of oldList is contained in newList.
                    for (Long id : oldList)
                    {
                        // contains compares Long values with equals, so equal ids match even when
                        // they are different objects.
                        if (!newList.contains(id))
                        {
                            deleteList.add(id);
                        }
                    }
                    // Checking whether values of newList is contained in oldList. 
                    for (Long id : newList)
                    {
                        if (!oldList.contains(id))
                        {
                            insertList.add(id);
                        }
                    }

                    // Calling remove and insert methods.
                    for (Long id : deleteList)
                    {
                        // All removals run before any additions. A failed add here is not recorded
                        // per item: it throws and stops this flag and any flags after it.
                        removeUserFromWorkGroup(userName, id);
                    }
                    for (Long id : insertList)
                    {
                        addUsertoWorkGroup(userName, id, locale);
                    }

                }

                else if (editFlag.equals("rolesChanged"))
                {
                    String[] roles = request.getRoles();


                    // The user's current roles come from the WebLogic user manager, not from the
                    // database.
                    List<String> oldRolesList = usrMgr.listRolesForResource(
                            userName, locale);
                    List<String> newList = new ArrayList<String>();
                    List<String> deleteList = new ArrayList<String>();
                    List<String> insertList = new ArrayList<String>();

                    for (String element : roles)
                    {
                        newList.add(element);
                    }
                    // Same difference computation as for workgroups. Roles present only in the
                    // current list are removed, and roles present only in the request are added.
                    for (String s : oldRolesList)
                    {
                        if (!newList.contains(s))
                        {
                            deleteList.add(s);
                        }
                    }
                    for (String s : newList)
                    {
                        if (!oldRolesList.contains(s))
                        {
                            insertList.add(s);
                        }
                    }
                    for (String role : deleteList)
                    {
                        // Empty role names are skipped, so blank entries from the form are never
                        // added or removed.
                        if (!role.equals("") && null != role)
                        {
                            usrMgr.removeMemberFromJ2eeGroup(role, userName, locale);
                        }
                    }
                    for (String role : insertList)
                    {
                        if (!role.equals("") && null != role)
                        {
                            usrMgr.addMemberToJ2eeGroup(role, userName, locale);
                        }
                    }
                }

            }

        }
        catch (OMSException e)
        {
            throw e;
        }

        catch (Exception e)
        {
            throw new OMSException(e.getMessage());
        } finally {
            refreshCache();
        }

    }

    private void editUserDescription(String userName, String userDesc, Locale locale)
            throws OMSException, BadParameterException
    {
        try
        {
            // Exceptions are translated the same way as in changePassword.
            usrMgr.editUserDescription(userName, userDesc, locale);
        }
        catch (OMSException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new OMSException(e.getMessage());
        }
    }

    /**
     * insert a row in the table containing emailAddress corresponding to the
     * userName.
     * 
     * @param userName
     * @param userEmail
     * @throws OMSException
     */
    private void insertEmailAddress(String userName, String userEmail)
            throws OMSException
    {
        if (!userEmail.equals(""))
        {
            String sqlString = null;
            String mnemonicClass = "user_attr";
            int mnemonicId = 1; // mnemonic id of table OM_MNEMONIC
            int cartridgeID = -1;
            int prefID = -1;
            // The insert uses no column list, so the values must follow the table's column order:
            // user name, mnemonic class, mnemonic id, address, cartridge id and preference id. The
            // user name is stored as given, while deleteEmailAddress matches it
            // case-insensitively.
            sqlString = "insert into om_user_attributes " + " values('"
                    + StringUtil.escapeOracleQuote(userName) + "','" + mnemonicClass + "'," + mnemonicId
                    + ",'" + StringUtil.escapeOracleQuote(userEmail)
                    + "'," + cartridgeID + "," + prefID + ")";

            try
            {
                UpdateUserInfo(sqlString);
            }
            catch (ProxyException pe)
            {

                throw new OMSException(pe.getMessage());
            }
        }
    }

    /**
     * Handle database table update
     * 
     * @param SQL
     *            statement to execute
     * @throws ProxyException
     */
    private void UpdateUserInfo(String SQL) throws ProxyException
    {
        // Each call opens its own DataProxy and closes it before returning. Nothing in this method
        // groups several statements into one transaction.
        DataProxy dataProxy = null;
        ResultSet rs = null;

        try
        {
            dataProxy = new DataProxy();
            dataProxy.setSQLString(SQL);
            // The returned result set is closed in the finally block along with the proxy, even
            // for the DELETE and INSERT statements passed here.
            rs = dataProxy.execute();
        }
        catch (Exception e)
        {
            // Any failure, including one during setup, is wrapped with the SQL text in the
            // message. Callers pass that message on in their OMSException.
            throw new ProxyException("Exception when [" + SQL + "]. ", e);
        }
        finally
        {
            try
            {
                if (rs != null) rs.close();
                if (dataProxy != null) dataProxy.close();
            }
            catch (Exception ex)
            {
                // If closing the result set throws, the proxy is still closed here.
                dataProxy.close();
            }
        }
    }

    /**
     * deletes the rows of the user for the given workgroups from the
     * workgroup table
     * 
     * @param userName
     * @param workGrpSet
     * @throws OMSException
     */
    private void removeUserFromWorkGroup(String userName, Set<Workgroup> workGrpSet) throws OMSException
    {

        String sqlString = null;
        // One DELETE runs per workgroup, each through its own UpdateUserInfo call. The first
        // failure stops the loop, and rows already deleted stay deleted.
        for (Workgroup wkgrp : workGrpSet)
        {
            Long wgId = wkgrp.getID();

            sqlString = "DELETE from om_user_workgroup WHERE LOWER(USERNAME) ='" + StringUtil.escapeOracleQuote(userName.toLowerCase()) + "' AND WORKGROUP_ID="
                    + wgId;
            try
            {
                UpdateUserInfo(sqlString);
            }
            catch (ProxyException pe)
            {

                throw new OMSException(pe.getMessage());
            }
        }
    }

    /**
     * Single-workgroup form used by editUser, with the same case-insensitive user name match.
     */
    private void removeUserFromWorkGroup(String userName, Long wgId) throws OMSException
    {

        String sqlString = null;
        sqlString = "DELETE from om_user_workgroup WHERE LOWER(USERNAME) ='" + StringUtil.escapeOracleQuote(userName.toLowerCase()) + "' AND WORKGROUP_ID="
                + wgId;
        try
        {
            UpdateUserInfo(sqlString);
        }
        catch (ProxyException pe)
        {

            throw new OMSException(pe.getMessage());
        }

    }

    /**
     * Failures are logged and swallowed. They never replace the exception or the normal return of
     * the operation that called this method from its finally block.
     */
    private void refreshCache()
    {
        try
        {
            getEventDispatcher().refreshCache();
        } catch (Exception x) {
            if (log.isErrorEnabled()) {
                log.error("Unexpected error", x);
            }
        }
    }

    /**
     * The dispatcher is looked up through JNDI on every call and is not cached in a field.
     */
    private EventDispatcherLocal getEventDispatcher() throws NamingException
    {
        return (EventDispatcherLocal) InitialContext.doLookup(EventDispatcherLocal.PORTABLE_JNDI_NAME);
    }

}
