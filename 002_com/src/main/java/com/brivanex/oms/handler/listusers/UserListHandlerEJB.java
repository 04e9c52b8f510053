/*
 * Serves user-list requests: process reads the user name, workgroup name and triggered action of a
 * UserRequest and picks one of four searches. Each search refreshes the sorted workgroup list in
 * allWorkGroups, and all but the new-user page return UserData rows joined from the WebLogic user
 * manager and UserInfoMgr. process reads allWorkGroups only after the search has run, and adds the
 * role list loaded once in the constructor to every response.
 */
package com.brivanex.oms.handler.listusers;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.j2ee.useradmin.WLSUserManager;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.lists.UserData;
import com.brivanex.oms.model.userinfo.UserInfoMgr;
import com.brivanex.oms.model.workgroup.UserName;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.request.UserRequest;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.response.UserResponse;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.privilegedoperations.PrivilegedOperations;
import oracle.communications.ordermanagement.privilegedoperations.PrivilegedOperationsLocal;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.workgroup.Workgroup;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserListHandlerEJB extends AbstractHandlerEJB {

	private final static Log LOG = LogFactory.getLog(UserListHandlerEJB.class);
	/**
	 * Name-to-email map, reloaded at the start of each user search.
	 */
	private Map<String, String> allUserEmails;
	private final WLSUserManager usrMgr;
	private final UserInfoMgr userInfoMgr;
	private final List<String> allRoles;
	/**
	 * Replaced on each search by sortWorkGroups; empty until the first search on this instance.
	 */
	private List<Workgroup> allWorkGroups = new ArrayList<Workgroup>(); 
	
	/**
	 * Default constructor
	 * @throws MalformedObjectNameException 
	 * @throws AttributeNotFoundException 
	 * @throws IntrospectionException 
	 * @throws MBeanException 
	 * @throws Exception 
	 */
	public UserListHandlerEJB() throws MalformedObjectNameException,
			AttributeNotFoundException, IntrospectionException, MBeanException,
			Exception {

		userInfoMgr = MetaDataManager.getMetaData().getUserInfoManager();

		// The privileged-operations bean is found through JNDI to reach the WebLogic MBean
		// connection; a lookup failure propagates out of the constructor.
		PrivilegedOperations privilegedOps = (PrivilegedOperations) InitialContext.doLookup(PrivilegedOperationsLocal.PORTABLE_JNDI_NAME);
		usrMgr = new WLSUserManager(privilegedOps.getWeblogicMBeanConnection());

		// Roles are listed once with the "*" pattern and sorted in place, so every response from
		// this instance carries the same ordered list.
		allRoles = usrMgr.listAllRoles("*");
		Collections.sort(allRoles);
	}

	/**
	 * Chooses the kind of user search from the user name, the workgroup
	 * and the triggered action of the request.
	 */
	@Override
	public Response process(Request request) throws OMSException, SQLException, ParameterException {
		boolean searchByUser = false, searchByWorkGroupAndUser = false, newUser= false;
		// Thrown before the try block, so it reaches the caller unwrapped.
		if (request == null)
			throw new ParameterException(
					"null Request object passed to process()");

		try {
			List<UserData> userlist = null;
				
			if (request instanceof UserRequest) {
				UserRequest usrRequest = (UserRequest) request;
				String userName = usrRequest.getUserName();
				String workGroupName = usrRequest.getWorkGroupName();
				// Only the workgroup name is null-safe and trimmed, and only for routing; the
				// workgroup searches reread the raw value, and a null user name makes the equals
				// calls below throw.
				workGroupName = null == workGroupName ? "" : workGroupName.trim();
				
				// Name "jo" with no workgroup and an action other than NEWUSER searches by name;
				// "jo" with workgroup "12" searches both; NEWUSER with no workgroup opens the
				// new-user page; anything else, such as "12" with no name, searches by workgroup.
				if (!userName.equals("") && workGroupName.equals("") && (!usrRequest.getTriggeredAction().equals("NEWUSER")))
					searchByUser = true;
				else if (!userName.equals("") || workGroupName.equals("")){				
					if (!userName.equals("") && !workGroupName.equals("")){				
						searchByWorkGroupAndUser = true;
					}else if (usrRequest.getTriggeredAction().equals("NEWUSER")){
						newUser= true;
					}
				}
				
				if (searchByUser){
					userlist = searchByUserName(usrRequest);
				}
				else if (searchByWorkGroupAndUser){
					userlist = searchByUserAndWrkGrp(usrRequest);
				}else if(newUser){
					userlist = newUserPage(usrRequest);
				}else{
					// Also reached with no name, no workgroup and no NEWUSER action, where
					// Long.parseLong fails and the catch-all reports it as OMSException.
					userlist = searchByWrkGrp(usrRequest);
				}
	
			}
			// A request that is not a UserRequest gets a null user list and the workgroups from
			// the last search on this instance.
			return new UserResponse(userlist,allWorkGroups,allRoles);  
		} catch (BadParameterException be) {
			throw new OMSException(be.getMessage());
		} catch (NamingException ne) {
			throw new OMSException(ne.getMessage());
		} catch (Exception e) {
			// Any failure, including an OMSException raised in the try, becomes a new OMSException
			// with only the message, so the original type and stack trace are not attached.
			throw new OMSException(e.getMessage());
		}
    }
	
	
	
	/**
	 * Performs search by user name
	 * 
	 * @param request
	 * @throws NamingException 
	 * @throws OMSException 
	 * @throws BadParameterException 
	 * @throws Exception 
	 */	
	public List<UserData> searchByUserName(UserRequest request) throws NamingException, OMSException, BadParameterException, Exception {
		
		String userSearch = request.getUserName();
		
		allUserEmails = userInfoMgr.getAllUserEmails();
		List<Workgroup> wkgrps =  new ArrayList<Workgroup>();
		Locale locale = request.getLocale();
		
		// The list is new, so it is filled with every workgroup and passed to sortWorkGroups to
		// refresh allWorkGroups.
		if (wkgrps.isEmpty()) { 
			wkgrps.addAll(getMetaData().getWorkgroupManager().getWorkgroups().values());
		}else{
			wkgrps.clear();
			wkgrps.addAll(getMetaData().getWorkgroupManager().getWorkgroups().values());	
		}				 
		
		sortWorkGroups(wkgrps);	
		
		// The user manager matches the name and supplies the rows; each is completed with its
		// workgroups from UserInfoMgr and its email from the map.
		List<UserData> userDataList = usrMgr.getUserSearchResult(userSearch, locale);
		for (UserData userData: userDataList) {
	       	String userName= userData.getUserName();
	       	UserInfo userInfo = userInfoMgr.getUserInfo(userName);
	        userData.setAssignedGroups(userInfo.getWorkgroups());
	        userData.setEmail(allUserEmails.get(userName));			 
		}
	
		return userDataList;
	  }
	
	/**
	 * Refreshes the sorted workgroups and returns an empty user list, so the new-user page gets
	 * workgroups and roles but no users.
	 */
	public List<UserData> newUserPage(UserRequest request) throws OMSException, Exception {
		List<Workgroup> wkgrps =  new ArrayList<Workgroup>();
		if (wkgrps.isEmpty()) {
			wkgrps.addAll(getMetaData().getWorkgroupManager().getWorkgroups().values());
		}else{
			wkgrps.clear();
			wkgrps.addAll(getMetaData().getWorkgroupManager().getWorkgroups().values());
		}
		sortWorkGroups(wkgrps);	
		return new ArrayList<UserData>();		
	  }
	
	private List<UserData> searchByWrkGrp(UserRequest request)throws OMSException, BadParameterException, Exception {
		String wgID = request.getWorkGroupName();
        allUserEmails = userInfoMgr.getAllUserEmails();
        List<Workgroup> wkgrps =  new ArrayList<Workgroup>();
		Locale locale = request.getLocale();
		if (wkgrps.isEmpty()) {
			wkgrps.addAll(getMetaData().getWorkgroupManager().getWorkgroups().values());
		}else{
			wkgrps.clear();
			wkgrps.addAll(getMetaData().getWorkgroupManager().getWorkgroups().values());	
		}
		sortWorkGroups(wkgrps);
        // The workgroup name is the numeric id: "12" becomes 12L, while a non-numeric or
        // space-padded value makes parseLong throw.
        Long wgId = Long.parseLong(wgID);
		Set<UserName> usersSet = getMetaData().getWorkgroupManager().getWorkgroupUsers(wgId);
		List<UserData> userDataList = new ArrayList<UserData>();
		// Each member gets description and roles from the user manager, email from the map and
		// workgroups from UserInfoMgr, in the set's iteration order.
		for (UserName user : usersSet) {
        	String userName= user.getValue();
        	UserData userData= new UserData(userName);
        	userData.setUserDescription(usrMgr.getUserDescription(userName, locale));
        	userData.setEmail(allUserEmails.get(userName));      	
        	userData.setAssignedRoles(usrMgr.listRolesForResource(userName, locale));
        	userData.setAssignedGroups(userInfoMgr.getUserInfo(userName).getWorkgroups());       	
        	userDataList.add(userData);
		}
		return userDataList;
	  }
		
	private List<UserData> searchByUserAndWrkGrp(UserRequest request)throws OMSException, BadParameterException, Exception {
		String wgID = request.getWorkGroupName();
        allUserEmails = userInfoMgr.getAllUserEmails();
        List<Workgroup> wkgrps =  new ArrayList<Workgroup>();
		Locale locale = request.getLocale();
		if (wkgrps.isEmpty()) {
			wkgrps.addAll(getMetaData().getWorkgroupManager().getWorkgroups().values());
		}else{
			wkgrps.clear();
			wkgrps.addAll(getMetaData().getWorkgroupManager().getWorkgroups().values());	
		}
		sortWorkGroups(wkgrps);
		String userNameSearch = request.getUserName();
        Long wgId = Long.parseLong(wgID);
		Set<UserName> usersSet = getMetaData().getWorkgroupManager().getWorkgroupUsers(wgId);
		List<UserData> userDataList = new ArrayList<UserData>();
		for (UserName user : usersSet) {
        	String userName= user.getValue();
        	// Prefix match, case-sensitive and untrimmed: "jo" keeps "john" but not "John".
        	if (userName.startsWith(userNameSearch)) {
	        	UserData userData= new UserData(userName);
	        	userData.setUserDescription(usrMgr.getUserDescription(userName, locale));
	        	userData.setEmail(allUserEmails.get(userName));      	
	        	userData.setAssignedRoles(usrMgr.listRolesForResource(userName, locale));
	        	userData.setAssignedGroups(userInfoMgr.getUserInfo(userName).getWorkgroups()); 
	 			userDataList.add(userData);
        	}
		
		}
		return userDataList;
	  }
	
	private void sortWorkGroups(List<Workgroup> wkgrps){
		// Sorts a copy, so each search publishes a new list object and the caller's list is
		// untouched; "beta", "Alpha" becomes "Alpha", "beta".
		allWorkGroups = new ArrayList<Workgroup>(wkgrps);		
		Collections.sort(this.allWorkGroups,new WorkGroupDescComparator(WorkGroupDescComparator.ORDER_GROUP));
	} 
	
	
	/**
	 * Compares workgroups by description ignoring case when built with ORDER_GROUP; a null
	 * description makes compareToIgnoreCase throw.
	 */
	public static class WorkGroupDescComparator implements Comparator<Workgroup> {

		public static final int ORDER_GROUP = 1;

		private final int compareType;

		public WorkGroupDescComparator(int compareType) {
			this.compareType = compareType;
		}

		@Override
		public int compare(Workgroup workgroup1, Workgroup workgroup2) {
			switch (compareType) {
			case ORDER_GROUP:
				return workgroup1.getDescription().compareToIgnoreCase(workgroup2.getDescription());
			}
			// Any other compare type treats all workgroups as equal, and since Collections.sort is
			// stable the input order is kept.
			return 0;
		}
	}
}
