package com.brivanex.oms.handler.getorder;

/**
 * The <CODE>OrderDataHistoryResultSetIf</CODE> interface defines constants
 * to index the contents of the DB rows returned for order data history.
 */
public interface OrderDataHistoryResultSetIf extends OrderDataResultSetIf{
    /**
     * JDBC column indexes that follow the nine base order data columns.
     */
    public static final int CONTEXT_ID  = 10;
    public static final int BASE_HIST_ID  = 11;
    public static final int DML_ACTION  = 12;
}//end of interface
