/*
 * Calls a stored procedure for an order and compensation id and unpacks its outputs: fallout,
 * fallout history and task ids, the task type, the order's source, type and view ids, and two
 * cursors. retrieveOutputValues stores each output, reads the second cursor into a list of node
 * indexes, and returns the first cursor as the data result set. The history id passed to the base
 * class is fixed at -1. The getters hold the procedure's values only after execution.
 */
package com.brivanex.oms.handler.orderdatahistory;

import com.brivanex.oms.model.datadictionary.TaskType;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import oracle.jdbc.OracleTypes;

public class FalloutRaisedHOPProxy extends AbstractOrderHOPProxy {
    /**
     * Eleven placeholders: two inputs followed by nine outputs, in the order of Params.
     */
    private static final String SQL = 
    	"BEGIN OM_ord_inst_pkg.get_fallout_raise_hop(?,?,?,?,?,?,?,?,?,?,?);END;";

    private long compensationId;
    
	private long falloutId;
    private long falloutHistId;
    private long falloutTaskId;
    private TaskType falloutTaskType;
    
	/**
	 * _dummy at ordinal 0 makes each constant's ordinal its 1-based placeholder index: ORDER_ID is
	 * 1 and FALLOUT_RESULT_SET is 11.
	 */
	private enum Params {
		_dummy, 
		ORDER_ID, 
		COMPENSATION_ID, 
		FALLOUT_ID,
		FALLOUT_HIST_ID,
		FALLOUT_TASK_ID,
		FALLOUT_TASK_TYPE,
		ORDER_SOURCE_ID,
		ORDER_TYPE_ID,
		VIEW_ID,
		DATA_RESULT_SET,
		FALLOUT_RESULT_SET;
	}

	/**
	 * Column positions in the fallout cursor; NODE_INDEX has ordinal 1, the first column.
	 */
	private enum FalloutDataColumns {
        _dummy,
        NODE_INDEX
    }
    
    private ResultSet falloutDataResultSet = null;
    private List<Long> falloutIndexesList;
    
    public FalloutRaisedHOPProxy(long orderId, long compensationId) {
        super(orderId, -1);
        setCompensationId(compensationId);
        // Starts with an empty list, so getFalloutIndexesList is non-null even before execution.
        setFalloutIndexesList(new LinkedList<Long>());
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.dataaccesslayer.CallableProxy#prepareStatement(java.sql.CallableStatement)
     */
    @Override
	protected void prepareStatement(CallableStatement st) throws SQLException {
        st.setLong(Params.ORDER_ID.ordinal(), getOrderId());
        st.setLong(Params.COMPENSATION_ID.ordinal(), getCompensationId());
        
        st.registerOutParameter(Params.FALLOUT_ID.ordinal(), OracleTypes.INTEGER);
        st.registerOutParameter(Params.FALLOUT_HIST_ID.ordinal(), OracleTypes.INTEGER);
        st.registerOutParameter(Params.FALLOUT_TASK_ID.ordinal(), OracleTypes.INTEGER);
        // The only text output; it is turned into a TaskType when read back.
        st.registerOutParameter(Params.FALLOUT_TASK_TYPE.ordinal(), OracleTypes.VARCHAR);
        st.registerOutParameter(Params.ORDER_SOURCE_ID.ordinal(), OracleTypes.INTEGER);
        st.registerOutParameter(Params.ORDER_TYPE_ID.ordinal(), OracleTypes.INTEGER);
        st.registerOutParameter(Params.VIEW_ID.ordinal(), OracleTypes.INTEGER);
        st.registerOutParameter(Params.DATA_RESULT_SET.ordinal(), OracleTypes.CURSOR);
        st.registerOutParameter(Params.FALLOUT_RESULT_SET.ordinal(), OracleTypes.CURSOR);
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.dataaccesslayer.CallableProxy#retrieveOutputValues(java.sql.CallableStatement)
     */
    @Override
	protected ResultSet retrieveOutputValues(CallableStatement st) throws SQLException {
        setFalloutId(st.getLong(Params.FALLOUT_ID.ordinal()));
        setFalloutHistId(st.getLong(Params.FALLOUT_HIST_ID.ordinal()));
        setFalloutTaskId(st.getLong(Params.FALLOUT_TASK_ID.ordinal()));
        // TaskType.valueOfDb converts the text, and getFalloutTaskTypeAsString returns its
        // dbValue.
        setFalloutTaskType(st.getString(Params.FALLOUT_TASK_TYPE.ordinal()));
        setOrderSourceId(st.getLong(Params.ORDER_SOURCE_ID.ordinal()));
        setOrderTypeId(st.getLong(Params.ORDER_TYPE_ID.ordinal()));
        setViewId(st.getLong(Params.VIEW_ID.ordinal()));
        // Cursor outputs come back through getObject and are cast to ResultSet.
        setDataResultSet((ResultSet) st.getObject(Params.DATA_RESULT_SET.ordinal()));
        setFalloutDataResultSet((ResultSet) st.getObject(Params.FALLOUT_RESULT_SET.ordinal()));
        // Reads the fallout cursor to its end here, so the indexes are filled even though only the
        // data cursor is returned.
        loadFalloutIndexes();
        return getDataResultSet();
    } 

    /**
     * Appends one Long per remaining row of the fallout cursor and returns the same list. It needs
     * the cursor set by retrieveOutputValues; with a null cursor the call to next() fails.
     */
    public List<Long> loadFalloutIndexes() throws SQLException {
        while (this.getFalloutDataResultSet().next()) {
            this.getFalloutIndexesList().add(
                    Long.valueOf(this.getFalloutDataResultSet().getLong(FalloutDataColumns.NODE_INDEX.ordinal())));
        }
        return this.getFalloutIndexesList();
    }

    @Override
	protected String formSQL(){
        return SQL;
    }

    private void setCompensationId(long compensationId) {
        this.compensationId = compensationId;
    }

    private long getCompensationId() {
        return compensationId;
    }

    private void setFalloutDataResultSet(ResultSet falloutDataResultSet) {
        this.falloutDataResultSet = falloutDataResultSet;
    }

    private ResultSet getFalloutDataResultSet() {
        return falloutDataResultSet;
    }

    private void setFalloutIndexesList(List<Long> falloutIndexesSet) {
        this.falloutIndexesList = falloutIndexesSet;
    }

    /**
     * Overrides the base class's empty list with the indexes loaded from the fallout cursor, in
     * row order.
     */
    @Override
    public List<Long> getFalloutIndexesList() {
        return falloutIndexesList;
    }

    private void setFalloutId(long falloutId) {
        this.falloutId = falloutId;
    }

    public long getFalloutId() {
        return falloutId;
    }

    private void setFalloutHistId(long falloutHistId) {
        this.falloutHistId = falloutHistId;
    }

    public long getFalloutHistId() {
        return falloutHistId;
    }

    private void setFalloutTaskId(long falloutTaskId) {
        this.falloutTaskId = falloutTaskId;
    }

    public long getFalloutTaskId() {
        return falloutTaskId;
    }

    /**
     * Throws a NullPointerException if called before execution has set the task type.
     */
    public String getFalloutTaskTypeAsString() {
        return falloutTaskType.dbValue();
    }

	private void setFalloutTaskType(String dbTaskType) {
		falloutTaskType = TaskType.valueOfDb(dbTaskType);
	}
}
