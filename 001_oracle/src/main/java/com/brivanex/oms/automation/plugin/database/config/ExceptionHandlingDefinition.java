package com.brivanex.oms.automation.plugin.database.config;

import com.brivanex.oms.util.jdbc.exception.JDBCException;

import java.sql.SQLException;

import oracle.communications.ordermanagement.util.Validate;

/**
 * This class defines how to handle <code>Throwable</code>s.
 */
public class ExceptionHandlingDefinition {
    
    /**
     * An enum of actions that can be taken upon detection of a designated class of exception is detected.  Indicates
     * how the plugin should respond to the exception.
     */
    public static enum Action {
        IGNORE,
        COMPLETE_TASK;
        
        /**
         * Method to return an action based on its string representation.
         * @param action the string representation of the action
         * @return equivalent Action
         */
        public static Action getAction(String action) {
            // "completeTask" is matched explicitly because upper-casing it gives "COMPLETETASK",
            // which is not a constant name. Other names match case-insensitively after trimming,
            // e.g. "Ignore" gives IGNORE. Unknown names throw IllegalArgumentException, and action
            // must not be null.
            if ("completeTask".equals(action.trim())) {
                return COMPLETE_TASK;
            }
            return Action.valueOf(action.toUpperCase().trim());
        }
    }
    
    private final Class<?> clazz;
    private final Action action;
    /**
     * Both flags are computed once from the class at construction, and each is true for subclasses
     * too.
     */
    private final boolean isSQLException;
    private final boolean isJDBCException;
    /**
     * sqlState and exitStatus stay null unless configured.
     */
    private String sqlState;
    /**
     * VALUE_NOT_SPECIFIED (-1) stands for no configured error code; setErrorCode replaces it only
     * when the errorCode attribute is present.
     */
    private int errorCode = DatabasePluginConfig.VALUE_NOT_SPECIFIED;
    private String exitStatus;
    
    /**
     * Creates an ExceptionHandlingDefinition and determines whether the <code>Throwable</code> represented by the
     * class name is a <code>SQLException</code> or one of its subclasses.
     * @param className the name of the <code>Throwable</code> class
     * @param action the <code>Action</code> to take if the given class of <code>Exception</code> is detected
     */
    ExceptionHandlingDefinition(String className, Action action) throws ClassNotFoundException {
        Validate.notNull(className, "Class name is null.");
        Validate.notNull(action, "Action is null.");
        // Class.forName loads and initialises the named class. An unknown name throws
        // ClassNotFoundException, which the loader turns into a logged skip of this definition.
        clazz = Class.forName(className);
        // the named class must be an Exception
        Validate.isTrue(Exception.class.isAssignableFrom(clazz), "{0} does not extend java.lang.Throwable", className);
        this.action = action;
        isSQLException = SQLException.class.isAssignableFrom(clazz);
        isJDBCException = JDBCException.class.isAssignableFrom(clazz);
    }
    
    /**
     * Returns the class of exception.
     * @return the class of exception
     */
    public Class<?> getExceptionClass() {
        return clazz;
    }

    /**
     * Returns whether the <code>Throwable</code> represented by the exception class is a <code>SQLException</code> or 
     * one of its subclasses.
     * @return true if the <code>Throwable</code> represented by the exception class is a <code>SQLException</code> or 
     * one of its subclasses; false otherwise
     */    
    public boolean isSQLException() {
        return isSQLException;
    }
    
    /**
     * Returns whether the <code>Throwable</code> represented by the exception class is a <code>JDBCException</code> or 
     * one of its subclasses.
     * @return true if the <code>Throwable</code> represented by the exception class is a <code>JDBCException</code> or 
     * one of its subclasses; false otherwise
     */    
    public boolean isJDBCException() {
        return isJDBCException;
    }

    /**
     * Returns the <code>Action</code> to take if the given class of <code>Exception</code> is detected.
     * @return the <code>Action</code> to take if the given class of <code>Exception</code> is detected
     */    
    public Action getAction() {
        return action;
    }
    
    /**
     * Sets the SQLState for this <code>ExceptionHandlingDefinition</code>.
     * @param sqlState the SQLState for this <code>ExceptionHandlingDefinition</code>
     */
    void setSQLState(String sqlState) {
        this.sqlState = sqlState;
    }
    
    /**
     * Returns the SQLState for this <code>ExceptionHandlingDefinition</code>.
     * @return the SQLState for this <code>ExceptionHandlingDefinition</code>
     */
    public String getSQLState() {
        return sqlState;
    }
    
    /**
     * Sets the ErrorCode for this <code>ExceptionHandlingDefinition</code>.
     * @param errorCode the ErrorCode for this <code>ExceptionHandlingDefinition</code>
     */
    void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
    
    /**
     * Returns the ErrorCode for this <code>ExceptionHandlingDefinition</code>.
     * @return the ErrorCode for this <code>ExceptionHandlingDefinition</code>
     */
    public int getErrorCode() {
        return errorCode;
    }
    
    /**
     * Sets the exit status.
     * @param exitStatus the exit status
     */
    void setExitStatus(String exitStatus) {
        this.exitStatus = exitStatus;
    }
    
    /**
     * Returns the exit status.
     * @return the exit status
     */
    public String getExitStatus() {
        return exitStatus;
    }

}
