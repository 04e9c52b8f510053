package com.brivanex.oms.handler.getorder;

/**
 * The <CODE>OrderDataResultSetIf</CODE> interface defines constants
 * to index the contents of the DB rows returned for order data.
 */
public interface OrderDataResultSetIf{
	/**
	 * JDBC column indexes, starting at 1, of an order data row.
	 */
	public static final int NODE_ID = 1;
    public static final int NODE_INDEX = 2;
    public static final int NODE_TYPE = 3;
    public static final int PARENT_INDEX = 4;
    public static final int NUM_VALUE = 5;
    public static final int TEXT_VALUE = 6;
    public static final int CLOB_VALUE = 7;
    public static final int BLOB_VALUE = 8;
    public static final int COMPLEX_ROOT_ID = 9;
}//end of interface
