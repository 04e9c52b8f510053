package com.brivanex.oms.request;

/**
 * Request of the user administration: the action to carry out (for example "CREATE",
 * "EDITUSER", "DELETEUSERS", "CHANGEPASSWD", "ASSIGNUSERSTOWRKGRP" or "NEWUSER") and the user
 * data it needs. The request name chooses the handler, USERS_REQUEST or USERS_SEARCH_REQUEST.
 * Every value is null until it is set.
 */
public class UserRequest extends BaseRequest {

	private static final long serialVersionUID = -7235917003315612264L;

	private String triggeredAction;
	private String userName;
	/**
	 * Several users at once, as an array; getUserName may hold names too, as one comma separated
	 * string.
	 */
	private String[] userNames;
	private String userDesc;
	private String userEmail;
	private String oldPassWd;
	private String newPassWd;
	/**
	 * The arrays are stored and returned as given, not copied, so changes made by the caller after
	 * setting show through in the request.
	 */
	private String[] roles;
	private String[] workGroupIds;
	private String workGroupName;
	private String[] flags;
	/**
	 * Kept as text, so a caller reading it as a number has to handle null and text that is not a
	 * number.
	 */
	private String noOfRows;

	public UserRequest(String requestName, String userID, int clientType) {
		super(requestName, userID, clientType);
	}

	public String getTriggeredAction() {
		return triggeredAction;
	}

	public void setTriggeredAction(String triggeredAction) {
		this.triggeredAction = triggeredAction;
	}

	/**
	 * The user acted on; for a delete with a row count, the comma separated names.
	 */
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String[] getUserNames() {
		return userNames;
	}

	public void setUserNames(String[] userNames) {
		this.userNames = userNames;
	}

	public String getUserDesc() {
		return userDesc;
	}

	public void setUserDesc(String userDesc) {
		this.userDesc = userDesc;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public String getOldPassWd() {
		return oldPassWd;
	}

	public void setOldPassWd(String oldPassWd) {
		this.oldPassWd = oldPassWd;
	}

	public String getNewPassWd() {
		return newPassWd;
	}

	public void setNewPassWd(String newPassWd) {
		this.newPassWd = newPassWd;
	}

	public String[] getRoles() {
		return roles;
	}

	public void setRoles(String[] roles) {
		this.roles = roles;
	}

	public String[] getWorkGroupIds() {
		return workGroupIds;
	}

	public void setWorkGroupIds(String[] workGroupIds) {
		this.workGroupIds = workGroupIds;
	}

	public String getWorkGroupName() {
		return workGroupName;
	}

	public void setWorkGroupName(String workGroupName) {
		this.workGroupName = workGroupName;
	}

	public String[] getFlags() {
		return flags;
	}

	public void setFlags(String[] flags) {
		this.flags = flags;
	}

	/**
	 * Number of rows to act on, as text.
	 */
	public String getNoOfRows() {
		return noOfRows;
	}

	public void setNoOfRows(String noOfRows) {
		this.noOfRows = noOfRows;
	}
}
