/*
 * Shared column type codes, CSS class names and cell fillers for the table models;
 * DefaultTableModel picks a cell's clean or dirty class from its column type.
 */
package com.brivanex.oms.jsp.taglib.table;

/**
 *  Rendering constants.
 *
 */
public interface TableConstants {

    /**  A text column. */
    public final static int TEXT_TYPE = 0;

    /**  A numeric column. */
    public final static int NUMERIC_TYPE = 1;

    /**  Class constants. */
    public final static String TABLE_ACTION_CLASS = "tableAction";
    public final static String TABLE_ACTION_HEADER_CLASS = "tableActionHeader";
    public final static String TEXT_RESULTS_CLASS = "results";
    public final static String DIRTY_TEXT_RESULTS_CLASS = "dirtyResults";
    public final static String NUMERIC_RESULTS_CLASS = "numericResults";
    public final static String DIRTY_NUMERIC_RESULTS_CLASS =
        "dirtyNumericResults";

    /**  Generic constants. */
    public final static String DEFAULT_RESULTS_CLASS = "results";
    public final static String DEFAULT_ROW_ID = "";
    public final static String EMPTY_CELL = "&nbsp;";
    /**
     * DefaultListModel.getValueAt returns this for the select columns of a dirty row, in place of
     * the row's IDs.
     */
    public final static String DIRTY_ORDER = "dirtyOrder";

}
