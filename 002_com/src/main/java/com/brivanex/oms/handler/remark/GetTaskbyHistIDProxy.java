/*
 * Query proxy that reads the task id and task type of one order history entry, found by order id
 * and history id. formSQL supplies the fixed SQL and prepareStatement binds the two ids to its
 * placeholders.
 */
package com.brivanex.oms.handler.remark;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class GetTaskbyHistIDProxy extends PreparedProxy{
    
    private static String SQL = 
            "select TASK_ID, TASK_TYPE from om_order_flow where order_seq_id = ? and hist_seq_id = ?";
    
    /**
     * Placeholder positions in SQL: the order id first, the history id second.
     */
    private static final int _ORDER_ID = 1;
    private static final int _ORDER_HIST_ID = 2;
    
    private final long orderID;
    private final long histID;    
    
    public GetTaskbyHistIDProxy(long orderID, long orderHistID){
        this.orderID = orderID;
        this.histID = orderHistID;        
    }
    
    @Override
    protected String formSQL(){
        return SQL;
    }     
    
    @Override
    public void prepareStatement(PreparedStatement statement) throws SQLException{        
        statement.setLong(_ORDER_ID, orderID);
        statement.setLong(_ORDER_HIST_ID, histID);        
    }    
}
