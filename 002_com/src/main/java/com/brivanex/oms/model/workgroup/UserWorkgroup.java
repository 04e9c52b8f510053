/*
 * Immutable pairing of a user name with a workgroup id. toString prints both fields by reflection
 * through ToStringBuilder.
 */
package com.brivanex.oms.model.workgroup;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class UserWorkgroup implements Serializable {
	private final String userName;
	private final long workgroupID;

	public UserWorkgroup(String user, long id) {
		this.userName = user;
		this.workgroupID = id;
	}

	public long getWorkgroupID() {
		return workgroupID;
	}

	public String getUserName() {
		return userName;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
