package com.brivanex.oms.model.userinfo;

import java.io.Serializable;

/**
 * Holds information about a Task selected for 
 * filtering by the user
 */
public class UserTaskPreference implements Serializable
{
	private static final long serialVersionUID = 1532185318871607848L;

	private final String userName;
	private final String taskType;
	private final long taskId;

	/**
	 * Default uses empty strings and task id -1.
	 */
	public UserTaskPreference()
	{
		this("", -1, ""); 
	}
	
	/**
	 * Initializes this Object with data provided
	 * @param userName user's name owning the preference
	 * @param taskId id of the task
	 * @param taskType type of the task
	 */
	public UserTaskPreference(String userName, long taskId, String taskType)
	{
		this.userName = userName;
		this.taskId = taskId;
		this.taskType = taskType;
	}

	/**
	 * Returns user's name
	 */
	public String getUserName()
	{
		return userName;
	}
	
	/**
	 * Returns task id
	 */
	public long getTaskID()
	{
		return taskId;
	}

	/**
	 * Returns task type
	 */
	public String getTaskType()
	{
		return taskType;
	}
	
}
