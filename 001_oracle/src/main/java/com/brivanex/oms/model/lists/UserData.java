/*
 * Holds one user's name, description, email, roles and workgroups for listing, with setters that
 * normalize text and keep the role and workgroup-name lists sorted. Instances sort by exact user
 * name through compareTo. UserDataComparator sorts them by name or by description, ascending or
 * descending, ignoring case.
 */
package com.brivanex.oms.model.lists;

import com.brivanex.oms.model.workgroup.Workgroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class UserData implements Serializable, Comparable<UserData> {
	/**
	 * Sort keys for UserDataComparator; any other value makes every pair compare equal.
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
	
	public UserData(){}
	
	/**
	 * Unlike setUserName, this stores the name exactly as given, without trimming it or replacing
	 * null.
	 */
	public UserData(String userName) {
		this.userName = userName;
	}
	
	public String getAllData() {
		return allData;
	}
	
	public void setAllData(String allData) {
		this.allData = allData;
	}
	
	public String getEmail() {
		return email;
	}


	public void setEmail(String email) {
		// null becomes an empty string and other values are trimmed; setUserName and
		// setUserDescription follow the same rule.
		this.email = (null == email )? "" : email.trim();
	}


	public List<String> getAssignedRoles() {
		return assignedRoles;
	}

	
	/**
	 * The given list is sorted in place and kept by reference, so the caller's list is reordered
	 * too and must be modifiable.
	 */
	public void setAssignedRoles(List<String> assignedRoles) {
		this.assignedRoles = assignedRoles;
		Collections.sort(this.assignedRoles);
	}


	public Set<Workgroup> getAssignedGroups() {
		return assignedGroups;
	}

	
	/**
	 * Each workgroup's description is added to assignedGroupsStrList, which is created on first
	 * use and then sorted. An empty set leaves the list null if it was never created.
	 */
	public void setAssignedGroups(Set<Workgroup> assignedGroups) {
		this.assignedGroups = assignedGroups;
		for (Workgroup workgroup: assignedGroups){
			if (assignedGroupsStrList == null){
				assignedGroupsStrList = new ArrayList<String>();
			}
			assignedGroupsStrList.add(workgroup.getDescription());
		}
		if (null != assignedGroupsStrList && !assignedGroupsStrList.isEmpty()) {
			Collections.sort(assignedGroupsStrList);
		}
	}


	public List<String> getAssignedGroupsStrList() {
		return assignedGroupsStrList;
	}


	public String getUserName() {
		return userName;
	}

	
	public void setUserName(String userName) {
		this.userName = (null == userName )? "" : userName.trim();
	}

	
	public String getUserDescription() {
		return userDescription;
	}

	
	public void setUserDescription(String userDescription) {
		this.userDescription = (null == userDescription )? "" : userDescription.trim();
	}

	/**
	 * Compares user names case-sensitively, unlike UserDataComparator, so both sides need a
	 * non-null name.
	 */
	public int compareTo(UserData userData) {
		return this.userName.compareTo(userData.getUserName());
	}
	
	@Override
	public String toString() {
		return "UserName : " + userName + "\nUserDescription : " + userDescription + 
		"\nEmail : " + email + "\nAssigned Roles : " + assignedRoles + "\nAssigned Workgroups : " + assignedGroupsStrList;  
	}
	
	public static class UserDataComparator implements Comparator<UserData> {
		private final int compareType;
		public UserDataComparator(int compareType) {
			this.compareType = compareType;
		}
		/**
		 * Descending orders negate the case-insensitive comparison, so with NAME_DESC "b" sorts
		 * before "a".
		 */
		public int compare(UserData userdata1, UserData userdata2) {
			switch (this.compareType) {
			case UserData.NAME_ASC:
				return userdata1.getUserName().compareToIgnoreCase(userdata2.getUserName());
			case UserData.NAME_DESC:
				return -userdata1.getUserName().compareToIgnoreCase(userdata2.getUserName());
			case UserData.DESCRIPTION_ASC:
				return userdata1.getUserDescription().compareToIgnoreCase(userdata2.getUserDescription());
			case UserData.DESCRIPTION_DESC:
				return -userdata1.getUserDescription().compareToIgnoreCase(userdata2.getUserDescription());
			default:
				return 0;
			}
		}
	}
}
