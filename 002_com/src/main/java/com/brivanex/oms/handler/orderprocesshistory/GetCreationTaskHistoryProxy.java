/*
 * Supplies the query for one order's creation-task history: task type 'C' rows in history state 4,
 * grouped per history entry and task with the earliest entry and latest exit time. The base proxy
 * takes the text from formSQL and binds the order id through prepareStatement.
 */
package com.brivanex.oms.handler.orderprocesshistory;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class GetCreationTaskHistoryProxy extends PreparedProxy {

   private static final String SQL = 
        "SELECT " +
        "hist_seq_id, task_id, author, completion_date_expected, MIN(timestamp_in), MAX(timestamp_out) " +
        "FROM om_hist$order_header " +
        "WHERE task_type = 'C' AND hist_order_state_id  = 4 AND order_seq_id = ? " + 
        " group by hist_seq_id, task_id, author, completion_date_expected";

    /**
     * _dummy takes ordinal 0, so each later constant's ordinal equals its 1-based column position
     * in the SELECT, e.g. HIST_SEQ_ID is 1 and TIMESTAMP_OUT is 6.
     */
    public enum CreationTaskHistoryParams {
         _dummy, 
         HIST_SEQ_ID,
         TASK_ID,
         AUTHOR,
         COMPLETION_DATE_EXPECTED,
         TIMESTAMP_IN,
         TIMESTAMP_OUT
   };

   private final long orderId;
   
   public GetCreationTaskHistoryProxy(long orderId){
      this.orderId = orderId;
   }
   
   @Override
   public void prepareStatement(PreparedStatement ps) throws SQLException {
      ps.setLong(1, orderId);
   }

   @Override
   protected String formSQL() throws Exception {
      return SQL;
   }
   
}
