/*
 * Holds a user id and its workgroups; getWorkgroups returns a read-only view of the stored
 * collection, so later changes by the collection's owner still show through.
 */
package com.brivanex.oms.security;

import java.util.Collection;
import java.util.Collections;

public class UserSummaryInfo
{

	private final String userId;
	private final Collection<WorkgroupInfo> workgroups;

	public UserSummaryInfo( final String userId, final Collection<WorkgroupInfo> workgroups )
	{
		super();
		this.userId = userId;
		this.workgroups = workgroups;
	}

	public String getUserId()
	{
		return userId;
	}

	public Collection<WorkgroupInfo> getWorkgroups()
	{
		return Collections.unmodifiableCollection(workgroups);
	}

}
