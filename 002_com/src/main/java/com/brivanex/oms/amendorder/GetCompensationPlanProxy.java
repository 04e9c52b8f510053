/*
 * Reads the current compensation plan of a target order through om_wf_api.get_compensation_plan.
 * It binds only the order ID and registers five OUT parameters. retrieveOutputValues copies them
 * into the inherited state: compensation ID, type, open-tasks cursor, incomplete task count and
 * stage. It then returns the cursor for the caller to iterate.
 */
package com.brivanex.oms.amendorder;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.communications.ordermanagement.model.order.CompensationType;
import oracle.jdbc.OracleTypes;

public class GetCompensationPlanProxy extends CompensationPlanProxy {
    
    /**
     * Set only from the database's compensation type string; null until retrieveOutputValues runs.
     */
    private CompensationType.Type compensationType;
    
    /**
     * Position 1 is the sole input and positions 2 to 6 are OUT values, matching the six
     * placeholders in SQL; _dummy fills ordinal 0.
     */
    private enum Params {
        _dummy,
        TARGET_ORDER_SEQ_ID,        
        COMPENSATION_ID,
        COMPENSATION_TYPE,
        OPEN_TASKS_IN_PLAN_CURSOR,
        INCOMPLETE_TASK_COUNT,
        COMPENSATION_STAGE
    }
    
    private static String SQL = " begin om_wf_api.get_compensation_plan(?, ?, ?, ?, ?, ?); end;";

    public GetCompensationPlanProxy(long orderID) {
        setTargetOrderID(orderID);
    }
    
    protected void prepareStatement(CallableStatement statement) throws SQLException {
        statement.setLong(Params.TARGET_ORDER_SEQ_ID.ordinal(), getTargetOrderID());
        statement.registerOutParameter(Params.COMPENSATION_ID.ordinal(), Types.INTEGER);
        statement.registerOutParameter(Params.COMPENSATION_TYPE.ordinal(), Types.VARCHAR);
        statement.registerOutParameter(Params.OPEN_TASKS_IN_PLAN_CURSOR.ordinal(), OracleTypes.CURSOR);
        statement.registerOutParameter(Params.INCOMPLETE_TASK_COUNT.ordinal(), Types.INTEGER);
        statement.registerOutParameter(Params.COMPENSATION_STAGE.ordinal(), Types.VARCHAR); 
    }

    protected String formSQL() throws Exception {
        return SQL;
    }

    /**
     * The cursor comes back through getObject and is cast to ResultSet, which is how an
     * OracleTypes.CURSOR OUT parameter is read. The same cursor is stored in the base class and
     * returned, so both paths reach one result set.
     */
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        setCompensationID(statement.getLong(Params.COMPENSATION_ID.ordinal()));
        setCompensationType(CompensationType.Type.valueOfDb(statement.getString(Params.COMPENSATION_TYPE.ordinal())));
        setOpenTasksInPlanCursor((ResultSet) statement.getObject(Params.OPEN_TASKS_IN_PLAN_CURSOR.ordinal()));
        setIncompleteTaskCount(statement.getInt(Params.INCOMPLETE_TASK_COUNT.ordinal()));
        setCompensationStage(statement.getString(Params.COMPENSATION_STAGE.ordinal()));
        return getOpenTasksInPlanCursor();
    }
    
    private void setCompensationType(CompensationType.Type compensationType) {
        this.compensationType = compensationType;        
    }
    
    public CompensationType.Type getCompensationType() {
        return compensationType;
    }
}
