/*
 * Calls a stored procedure with a child order sequence ID and reads back whether that order has a
 * parent and, if so, the parent's order, history, task and cartridge identifiers. formSQL,
 * prepareStatement and retrieveOutputValues override the CallableProxy base to give the call text,
 * bind the input, register seven out parameters and copy their values into fields.
 * RelatedOrderManager calls execute and then reads the public getters. Until retrieveOutputValues
 * runs, the getters return false, -1 or empty strings.
 */
package oracle.communications.ordermanagement.order.related;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Stored procedure invoked to retrieve info on existing parent of a child order if any.
 */
public class GetParentProxy extends CallableProxy {

    // See: <code>OM_HANDLER_PKG.GET_PARENT_INFO</code>
    private static final String SQL = "begin OM_HANDLER_PKG.GET_PARENT_INFO(?,?,?,?,?,?,?,?); end;";

    /**
     * The only input value, bound at position 1.
     */
    private final transient long childOrderID;

    /**
     * The constant order must match the eight placeholders in SQL, because each bind position is
     * ordinal plus one. For example, PARENT_TASK_MNEMONIC has ordinal 4, so it binds at position
     * 5.
     */
    private enum Params {

        CHILD_ORDER_ID,
        HAS_PARENT,
        PARENT_ORDER_ID,
        PARENT_ORDER_HIST_ID,
        PARENT_TASK_MNEMONIC,
        PARENT_TASK_STATE_ID,
        PARENT_TASK_COMPLETION_STATUS,
        PARENT_ORDER_CARTRIDGE_ID;

        // Converts enum ordinal to db bind position, which is 1-based:
        int bindPosition() {
            return this.ordinal() + 1;
        }

    }

    /**
     * These defaults stay in place until retrieveOutputValues overwrites them.
     */
    private boolean havingParent = false;
    private long parentOrderID = -1;
    private long parentOrderHistID = -1;
    private String taskCompletionStatus = "";
    private String taskMnemonic = "";
    private long taskStateID = -1;
    private long parentCartridgeID = -1;

    /**
     * Constructs the proxy.
     * 
     * @param childOrderID  The child order sequence ID.
     */
    public GetParentProxy(long childOrderID) {
        this.childOrderID = childOrderID;
    }

    @Override
    protected String formSQL() {
        return SQL;
    }

    @Override
    protected void prepareStatement(CallableStatement statement) throws SQLException {
        statement.setLong(Params.CHILD_ORDER_ID.bindPosition(), childOrderID);
        // The parent flag comes back as text rather than a boolean, and only "Y" counts as true.
        statement.registerOutParameter(Params.HAS_PARENT.bindPosition(), Types.VARCHAR);
        statement.registerOutParameter(Params.PARENT_ORDER_ID.bindPosition(), Types.BIGINT);
        // Several IDs are registered as INTEGER but read with getLong below, which widens them to
        // long without changing their values.
        statement.registerOutParameter(Params.PARENT_ORDER_HIST_ID.bindPosition(), Types.INTEGER);
        statement.registerOutParameter(Params.PARENT_TASK_MNEMONIC.bindPosition(), Types.VARCHAR);
        statement.registerOutParameter(Params.PARENT_TASK_STATE_ID.bindPosition(), Types.INTEGER);
        statement.registerOutParameter(Params.PARENT_TASK_COMPLETION_STATUS.bindPosition(), Types.VARCHAR);
        statement.registerOutParameter(Params.PARENT_ORDER_CARTRIDGE_ID.bindPosition(), Types.INTEGER);
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        // equals is called on the returned string, so the flag must be non-null. Any other value,
        // such as "y" or "N", sets false.
        setHavingParent(statement.getString(Params.HAS_PARENT.bindPosition()).equals("Y"));
        // For a SQL NULL out value, JDBC getLong returns 0. So when there is no parent, the -1
        // defaults become 0.
        setParentOrderID(statement.getLong(Params.PARENT_ORDER_ID.bindPosition()));
        setParentOrderHistID(statement.getLong(Params.PARENT_ORDER_HIST_ID.bindPosition()));
        setTaskMnemonic(statement.getString(Params.PARENT_TASK_MNEMONIC.bindPosition()));
        setTaskStateID(statement.getLong(Params.PARENT_TASK_STATE_ID.bindPosition()));
        setTaskCompletionStatus(statement.getString(Params.PARENT_TASK_COMPLETION_STATUS.bindPosition()));
        setParentCartridgeID(statement.getLong(Params.PARENT_ORDER_CARTRIDGE_ID.bindPosition()));
        // All out values are already stored in fields. The method returns whatever result set the
        // statement currently holds.
        return statement.getResultSet();
    }

    private void setHavingParent(boolean havingParent) {
        this.havingParent = havingParent;
    }

    public boolean isHavingParent() {
        return havingParent;
    }

    private void setParentOrderID(long parentOrderID) {
        this.parentOrderID = parentOrderID;
    }

    public long getParentOrderID() {
        return parentOrderID;
    }

    private void setParentOrderHistID(long parentOrderHistID) {
        this.parentOrderHistID = parentOrderHistID;
    }

    public long getParentOrderHistID() {
        return parentOrderHistID;
    }

    private void setTaskCompletionStatus(String taskCompletionStatus) {
        this.taskCompletionStatus = taskCompletionStatus;
    }

    public String getTaskCompletionStatus() {
        return taskCompletionStatus;
    }

    private void setTaskMnemonic(String taskMnemonic) {
        this.taskMnemonic = taskMnemonic;
    }

    public String getTaskMnemonic() {
        return taskMnemonic;
    }

    private void setTaskStateID(long taskStateID) {
        this.taskStateID = taskStateID;
    }

    public long getTaskStateID() {
        return taskStateID;
    }

    private void setParentCartridgeID(long parentCartridgeID) {
        this.parentCartridgeID = parentCartridgeID;
    }

    public long getParentCartridgeID() {
        return parentCartridgeID;
    }

}
