/*
 * Holds one user's name, description, email, roles and workgroups for list views. Users can be
 * ordered naturally by exact name, or through UserDataComparator by name or description, ascending
 * or descending, ignoring case. The string setters trim their input and turn null into an empty
 * string. Assigning workgroups also builds a sorted list of their descriptions, and toString
 * prints that list instead of the workgroup objects.
 */
package com.brivanex.oms.model.lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.workgroup.Workgroup;

/**
 * User data with assigned roles and workgroups.
 */
public class UserData implements Serializable, Comparable<UserData> {
	/**
	 * Sort keys passed to the UserDataComparator constructor; any other value makes every pair
	 * compare as equal.
	 */
	public static final int NAME_ASC = 1;
	public static final int NAME_DESC = 2;
	public static final int DESCRIPTION_ASC = 3;
	public static final int DESCRIPTION_DESC = 4;
	
	private String userName;
	private String userDescription;
	private String email;
	private String allData;
	
	private List<String> assignedRoles;
	private Set<Workgroup> assignedGroups;
	private List<String> assignedGroupsStrList;
	
	public UserData() {}
	
	/**
	 * Stores the name exactly as given, without the trim and null-to-empty handling that
	 * setUserName applies.
	 */
	public UserData(String userName) {
		this.userName = userName;
	}
	
	/**
	 * @return the allData
	 */
	public String getAllData() {
		return allData;
	}
	/**
	 * @param allData the allData to set
	 */
	public void setAllData(String allData) {
		this.allData = allData;
	}
	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}
	/**
	 * @param email the email to set
	 */
	public void setEmail(String email) {
		this.email = null == email ? "" : email.trim();
	}
	/**
	 * @return the assignedRoles
	 */
	public List<String> getAssignedRoles() {
		return assignedRoles;
	}
	/**
	 * @param assignedRoles the assignedRoles to set
	 */
	public void setAssignedRoles(List<String> assignedRoles) {
		this.assignedRoles = assignedRoles;
		// Sorts the passed list itself into natural string order, so the caller's list is
		// reordered as well.
		Collections.sort(this.assignedRoles);
	}
	/**
	 * @return the assignedGroups
	 */
	public Set<Workgroup> getAssignedGroups() {
		return assignedGroups;
	}
	/**
	 * @param assignedGroups the assignedGroups to set
	 */
	public void setAssignedGroups(Set<Workgroup> assignedGroups) {
		this.assignedGroups = assignedGroups;
		// Each workgroup's description is appended to the string list, which is created on the
		// first one. A second call adds to the descriptions from earlier calls rather than
		// replacing them. An empty set leaves the list null.
		for (Workgroup workgroup : assignedGroups) {
			if (assignedGroupsStrList == null) {
				assignedGroupsStrList = new ArrayList<String>();
			}
			assignedGroupsStrList.add(workgroup.getDescription());
		}
		if(null != assignedGroupsStrList && !assignedGroupsStrList.isEmpty()) {
			Collections.sort(assignedGroupsStrList);
		}
	}
	
	public List<String> getAssignedGroupsStrList() {
		return assignedGroupsStrList;
	}
	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}
	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = null == userName ? "" : userName.trim();
	}
	/**
	 * @return the userDescription
	 */
	public String getUserDescription() {
		return userDescription;
	}
	/**
	 * @param userDescription the userDescription to set
	 */
	public void setUserDescription(String userDescription) {
		this.userDescription = null == userDescription ? "" : userDescription.trim();
	}
	
	/**
	 * Natural order compares user names case-sensitively, unlike the comparator's name modes, so
	 * "bob" sorts after "Zed" here but before it there.
	 */
	public int compareTo(UserData userData) {
		return this.userName.compareTo(userData.getUserName());
	}
	
	public static class UserDataComparator implements Comparator<UserData> {
		private final int compareType;
		public UserDataComparator(int compareType) {
			this.compareType = compareType;
		}
		public int compare(UserData userdata1, UserData userdata2) {
			switch(this.compareType) {
			case NAME_ASC:
				return userdata1.getUserName().compareToIgnoreCase(userdata2.getUserName());
			case NAME_DESC:
				return -(userdata1.getUserName().compareToIgnoreCase(userdata2.getUserName()));
			case DESCRIPTION_ASC:
				return userdata1.getUserDescription().compareToIgnoreCase(userdata2.getUserDescription());
			case DESCRIPTION_DESC:
				return -(userdata1.getUserDescription().compareToIgnoreCase(userdata2.getUserDescription()));
			// Unknown compare types return 0, so a stable sort such as Collections.sort keeps its
			// input order.
			default:
				return 0;
			}
		}
	}
	
	public String toString(){
		return "UserName : "+userName+"\nUserDescription : "+userDescription+"\n"+"Email : "+email+"\n"+"Assigned Roles : "+assignedRoles+"\n"+"Assigned Workgroups : "+ assignedGroupsStrList;
	}
	
	
}
