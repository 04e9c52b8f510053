package com.brivanex.oms.handler.getorder;

/**
 * Defines index offsets within resultset from which Order View's components are retrieved.
 */
public interface OrderViewResultSetIf
{
    /**
     * One-based JDBC column indexes of the order view result set; they must match the column order
     * returned by the database.
     */
    static final int NODE_ID = 1;
    static final int NODE_TYPE = 2;
    static final int EDIT = 3;
    static final int POSITION = 4;
    static final int MAX_INST = 5;
    static final int MIN_INST = 6;
    static final int DEFAULT_VAL = 7;
    static final int DATA_DICT = 8;
    static final int PARENT_NODE_ID = 9;
    static final int PARENT_NODE_TYPE = 10;
    /**
     * Column 11 carries the view sequence id used to match rows to their order view.
     */
    static final int ORDER_VIEW_SEQ_ID = 11;
    static final int SIGNIFICANT = 12;
}
