/*
 * Registers an event through a PL/SQL block with ten placeholders. formSQL returns that block, and
 * prepareStatement binds the notification name, the task and state mnemonics, the cartridge id and
 * six Y/N flags, one for each task execution mode. Callers fill the fields through the setters
 * before the statement is prepared. The cartridge id falls back to 1 when it is never set.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

public class RegisterEventProxy extends CallableProxy {

    private static String SQL = "BEGIN OM_AUTOMATION_PKG.REGISTER_EVENT_FROM_MAP(?,?,?,?,?,?,?,?,?,?); END;";
    /**
     * Parameter indexes follow the placeholder order in SQL. The cartridge id is last at 10, even
     * though prepareStatement binds it before the mode flags.
     */
    private static final int _NOTIFICATION_NAME = 1;
    private static final int _TASK_MNEMONIC = 2;
    private static final int _STATE_MNEMONIC = 3;
    private static final int _EXEC_MODE_DO = 4;
    private static final int _EXEC_MODE_UNDO = 5;
    private static final int _EXEC_MODE_REDO = 6;
    private static final int _EXEC_MODE_FAILED_DO = 7;
    private static final int _EXEC_MODE_FAILED_UNDO = 8;
    private static final int _EXEC_MODE_FAILED_REDO = 9;
    private static final int _CARTRIDGE_ID = 10;
    private String notificationName;
    private String taskMnemonic;
    private String stateMnemonic;
    private long cartridgeId = 1;
    /**
     * Must be set before prepareStatement runs, since the loop there iterates it directly. An
     * empty collection leaves all six flags at N.
     */
    private Collection<TaskExecutionMode.Type> executionModes;

    public void setNotificationName(final String notificationName) {
        this.notificationName = notificationName;
    }

    public void setTaskMnemonic(String taskMnemonic) {
        this.taskMnemonic = taskMnemonic;
    }
    
    public void setStateMnemonic(String stateMnemonic) {
        this.stateMnemonic = stateMnemonic;
    }
    
    public void setCartridgeId(long cartridgeId) {
        this.cartridgeId = cartridgeId;
    }

    protected String formSQL() {
        return SQL;
    }

    public void prepareStatement(CallableStatement statement) throws SQLException {
        statement.setString(_NOTIFICATION_NAME, notificationName);
        statement.setString(_TASK_MNEMONIC, taskMnemonic);
        statement.setString(_STATE_MNEMONIC, stateMnemonic);
        statement.setLong(_CARTRIDGE_ID, cartridgeId);
        // All six flags start at N so that only the modes found in the collection turn to Y,
        // because the loop below never writes N.
        statement.setString(_EXEC_MODE_DO, "N");
        statement.setString(_EXEC_MODE_UNDO, "N");
        statement.setString(_EXEC_MODE_REDO, "N");
        statement.setString(_EXEC_MODE_FAILED_DO, "N");
        statement.setString(_EXEC_MODE_FAILED_UNDO, "N");
        statement.setString(_EXEC_MODE_FAILED_REDO, "N");
        // Each mode sets its own flag, and a repeated mode just writes Y again. For example, {DO,
        // FAILED_DO} binds Y at 4 and 7 and N at 5, 6, 8 and 9.
        for (TaskExecutionMode.Type execMode : getExecutionModes()) {
            if (TaskExecutionMode.Type.DO == execMode) {
                statement.setString(_EXEC_MODE_DO, "Y");
            } else if (TaskExecutionMode.Type.UNDO == execMode) {
                statement.setString(_EXEC_MODE_UNDO, "Y");
            } else if (TaskExecutionMode.Type.REDO == execMode) {
                statement.setString(_EXEC_MODE_REDO, "Y");
            } else if (TaskExecutionMode.Type.FAILED_DO == execMode) {
                statement.setString(_EXEC_MODE_FAILED_DO, "Y");
            } else if (TaskExecutionMode.Type.FAILED_UNDO == execMode) {
                statement.setString(_EXEC_MODE_FAILED_UNDO, "Y");
            } else if (TaskExecutionMode.Type.FAILED_REDO == execMode) {
                statement.setString(_EXEC_MODE_FAILED_REDO, "Y");
            } else {
                // Any other mode, such as AMEND_DO, aborts with an unchecked exception after the
                // earlier parameters have already been bound.
                throw new RuntimeException("Unknown TaskExecutionMode[" + execMode + "]");
            }
        }
    }

    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        return null;
    }

    /**
	 * @param executionModes the executionModes to set
	 */
	public void setExecutionModes(Collection<TaskExecutionMode.Type> executionModes) {
		this.executionModes = executionModes;
	}

	/**
	 * @return the executionModes
	 */
	public Collection<TaskExecutionMode.Type> getExecutionModes() {
		return executionModes;
	}
}
