/*
 * Runs the stored procedure om_ord_inst_pkg.get_contemporary_perspective for one order ID and
 * keeps the cursor it returns through its out parameter. prepareStatement binds the ID and
 * registers the cursor. retrieveOutputValues stores the cursor so getDataResultSet can return it
 * after execution.
 */
package com.brivanex.oms.handler.order.compare;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OracleTypes;

public class OrderContemporaryPerspectiveProxy extends CallableProxy
{
    private static final String SQL = "begin om_ord_inst_pkg.get_contemporary_perspective(?,?); end;";

    private long orderID;

    /**
     * Bind positions come from declaration order, giving DATA_CURSOR 1 and ORDER_ID 2; reordering
     * the constants would swap the bindings of the two placeholders.
     */
    private enum Params
    {
        DATA_CURSOR,
        ORDER_ID;

        int bindPosition()
        {
            return ordinal() + 1;
        }
    }

    /**
     * Stays null until retrieveOutputValues has run.
     */
    private ResultSet dataCursor = null;

    public OrderContemporaryPerspectiveProxy(long orderID)
    {
        setOrderID(orderID);
    }

    @Override
    protected String formSQL()
    {
        return SQL;
    }

    @Override
    protected void prepareStatement(CallableStatement statement) throws SQLException
    {
        statement.setLong(Params.ORDER_ID.bindPosition(), getOrderID());
        statement.registerOutParameter(Params.DATA_CURSOR.bindPosition(), OracleTypes.CURSOR);
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException
    {
        // The cursor is kept apart from the value returned here, which is the statement's own
        // result set.
        this.setDataResultSet((ResultSet) statement.getObject(Params.DATA_CURSOR.bindPosition()));
        return statement.getResultSet();
    }

    private void setOrderID(long orderID)
    {
        this.orderID = orderID;
    }

    private long getOrderID()
    {
        return orderID;
    }

    public ResultSet getDataResultSet()
    {
        return dataCursor;
    }

    protected void setDataResultSet(ResultSet dataCursor)
    {
        this.dataCursor = dataCursor;
    }
}
