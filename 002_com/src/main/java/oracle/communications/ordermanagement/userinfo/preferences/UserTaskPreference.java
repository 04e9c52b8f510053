package oracle.communications.ordermanagement.userinfo.preferences;

import java.io.Serializable;

/**
 * Immutable value holding one user's preference for a task; all fields are final and set only by
 * the constructors.
 */
public class UserTaskPreference implements Serializable
{
    private static final long serialVersionUID = 1532185318871607848L;
    
    private final String userName;
    
    private final String taskType;
    
    private final long taskId;
    
    /**
     * No-args constructor; uses an empty user name and task type and a task id of -1.
     */
    public UserTaskPreference()
    {
        // Argument order here is user name, task id, task type, matching the three-argument
        // constructor below.
        this("", -1, "");
    }
    
    public UserTaskPreference(String userName, long taskId, String taskType)
    {
        this.userName = userName;
        this.taskId = taskId;
        this.taskType = taskType;
    }
    
    /**
     * @return the userName
     */
    public String getUserName()
    {
        return userName;
    }
    
    /**
     * @return the taskId
     */
    public long getTaskID()
    {
        return taskId;
    }
    
    /**
     * @return the taskType
     */
    public String getTaskType()
    {
        return taskType;
    }
}
