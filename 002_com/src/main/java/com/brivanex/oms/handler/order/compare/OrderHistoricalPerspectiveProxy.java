/*
 * Runs the om_ord_inst_pkg.get_order_hist_perspective procedure for one order and history ID. It
 * reads back the latest context, base history, source, type and view IDs, plus two number arrays
 * that become a pivot-node map. When getData is set, it also reads a data cursor. formSQL,
 * prepareStatement and retrieveOutputValues all branch on getData, so the flag must not change
 * between those calls. closeWithResultSets closes the held data cursor before closing the proxy
 * itself.
 */
package com.brivanex.oms.handler.order.compare;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.getorder.OrderViewAndDataProxy;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Map;

import oracle.jdbc.OracleTypes;

public class OrderHistoricalPerspectiveProxy extends CallableProxy {

    /**
     * Ten placeholders, one per Params constant, so DATA_CURSOR binds at position 10.
     */
    private static final String SQL = 
        "begin om_ord_inst_pkg.get_order_hist_perspective(?,?,?,?,?,?,?,?,?,?); end;";

    /**
     * Nine placeholders ending at PIVOT_NODE_INDEX (position 9), used when no data cursor is
     * wanted.
     */
    private static final String SQL_NO_DATA  =
        "begin om_ord_inst_pkg.get_order_hist_perspective(?,?,?,?,?,?,?,?,?); end;";

    // Oracle driver type code for a REF CURSOR out parameter
    private static final int CURSOR_TYPE = OracleTypes.CURSOR;

    /**
     * Constant order fixes the bind positions, so reordering or inserting a constant shifts every
     * placeholder after it.
     */
    private static enum Params {
        ORDER_ID,           // in
        ORDER_HIST_ID,      // in
        LATEST_CONTEXT_ID,  // out
        BASE_HIST_ID,       // out
        SOURCE_ID,          // out
        TYPE_ID,            // out
        VIEW_ID,            // out
        PIVOT_NODE_ID,      // out
        PIVOT_NODE_INDEX,   // out
        DATA_CURSOR;        // out

        /**
         * JDBC parameter indexes start at 1, so ORDER_ID (ordinal 0) binds at 1 and DATA_CURSOR
         * (ordinal 9) at 10.
         */
        int bindPosition() { return ordinal()+1; }
    }

    private long     orderID;
    private long     orderHistID;
    private long     latestContextID;
    private long     baseHistID;
    private long     orderSourceID;
    private long     orderTypeID;
    private long     viewID;
    /**
     * Filled from the two pivot arrays in retrieveOutputValues; it is null before that unless
     * setPivotNodes was called.
     */
    private Map<Long, Collection<Long>> pivotNodes;

    /**
     * Stays null when getData is false, since the cursor is then never registered or read.
     */
    private ResultSet dataCursor = null;
    private boolean   getData;

    public OrderHistoricalPerspectiveProxy(long orderID, long orderHistID, boolean getData) {
        setOrderID(orderID);
        setOrderHistID(orderHistID);
        setGetData(getData);
    }

    protected String formSQL() {
        return isGetData()? SQL: SQL_NO_DATA;
    }
   
    /**
     * The scalar outputs are registered as INTEGER but read with getLong in retrieveOutputValues.
     * Both arrays use the database collection type OM_T_NUMBERS.
     */
    protected void prepareStatement(CallableStatement callableStatement) throws SQLException {
        callableStatement.setLong(Params.ORDER_ID.bindPosition(), getOrderID());
        callableStatement.setLong(Params.ORDER_HIST_ID.bindPosition(), getOrderHistID());
        callableStatement.registerOutParameter(Params.LATEST_CONTEXT_ID.bindPosition(), Types.INTEGER);
        callableStatement.registerOutParameter(Params.BASE_HIST_ID.bindPosition(), Types.INTEGER);
        callableStatement.registerOutParameter(Params.SOURCE_ID.bindPosition(), Types.INTEGER);
        callableStatement.registerOutParameter(Params.TYPE_ID.bindPosition(), Types.INTEGER);
        callableStatement.registerOutParameter(Params.VIEW_ID.bindPosition(), Types.INTEGER);
        callableStatement.registerOutParameter(Params.PIVOT_NODE_ID.bindPosition(), Types.ARRAY, "OM_T_NUMBERS");
        callableStatement.registerOutParameter(Params.PIVOT_NODE_INDEX.bindPosition(), Types.ARRAY, "OM_T_NUMBERS");
        // Registering position 10 under SQL_NO_DATA would name a placeholder that does not exist,
        // so this is guarded by the same flag formSQL used.
        if (isGetData())
            callableStatement.registerOutParameter(Params.DATA_CURSOR.bindPosition(), CURSOR_TYPE);
    }

    protected ResultSet retrieveOutputValues(CallableStatement callableStatement) throws SQLException {
        setLatestContextID(callableStatement.getLong(Params.LATEST_CONTEXT_ID.bindPosition()));
        setBaseHistID(callableStatement.getLong(Params.BASE_HIST_ID.bindPosition()));
        setOrderSourceID(callableStatement.getLong(Params.SOURCE_ID.bindPosition()));
        setOrderTypeID(callableStatement.getLong(Params.TYPE_ID.bindPosition()));
        setViewID(callableStatement.getLong(Params.VIEW_ID.bindPosition()));
        // The cast expects NUMBER elements delivered as BigDecimal. The procedure must return a
        // non-null collection for both arrays, because a SQL NULL gives a null Array here.
        BigDecimal nodeIds[] = (BigDecimal[])callableStatement.getArray(Params.PIVOT_NODE_ID.bindPosition()).getArray();
        BigDecimal nodeIndexes[] = (BigDecimal[])callableStatement.getArray(Params.PIVOT_NODE_INDEX.bindPosition()).getArray();
        // The two arrays are passed together and are read as parallel, so element i of nodeIds
        // pairs with element i of nodeIndexes.
        pivotNodes = OrderViewAndDataProxy.pivotNodeArraysToMap(nodeIds, nodeIndexes);
        // The cursor is read only under the same flag that registered it.
        if (isGetData())
            setDataResultSet((ResultSet)callableStatement.getObject(Params.DATA_CURSOR.bindPosition()));
        // This is the statement's own result set, separate from the data cursor kept in
        // dataCursor.
        return callableStatement.getResultSet();
    }

    private void setOrderID(long orderID)       { this.orderID = orderID; }
    private long getOrderID()                   { return orderID; }

    private void setOrderHistID(long orderHistID)   { this.orderHistID = orderHistID; }
    private long getOrderHistID()               { return orderHistID; }

    /**
     * Returns null when getData was false or before output values were retrieved.
     */
    public ResultSet getDataResultSet()         { return dataCursor; }
    protected void setDataResultSet(ResultSet dataCursor) { this.dataCursor = dataCursor; }

    public void setGetData(boolean getData)     { this.getData = getData; }
    public boolean isGetData()                  { return getData; }

    public void setLatestContextID(long latestContextID) {
        this.latestContextID = latestContextID;
    }

    public void setBaseHistID(long baseHistID) {
        this.baseHistID = baseHistID;
    }
    public long getBaseHistID() {
        return baseHistID;
    }

    public long getLatestContextID() {
        return latestContextID;
    }

    public void setOrderSourceID(long orderSourceID) {
        this.orderSourceID = orderSourceID;
    }
    public long getOrderSourceID() {
        return orderSourceID;
    }

    public void setOrderTypeID(long orderTypeID) {
        this.orderTypeID = orderTypeID;
    }
    public long getOrderTypeID() {
        return orderTypeID;
    }

    public void setViewID(long viewID) {
        this.viewID = viewID;
    }
    public long getViewID() {
        return viewID;
    }

    public void setPivotNodes(Map<Long, Collection<Long>> pivotNodes) {
        this.pivotNodes = pivotNodes;
    }
    public Map<Long, Collection<Long>> getPivotNodes() {
        return pivotNodes;
    }

    /**
     * The data cursor is held apart from the statement, so it is closed here when present and
     * before close() ends the proxy.
     */
    public void closeWithResultSets() throws ProxyException, SQLException {
        if (getDataResultSet() != null)
            getDataResultSet().close();
        close();
    }
}
