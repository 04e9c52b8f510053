package com.brivanex.oms.jsp.taglib.table.model;

import com.brivanex.oms.jsp.taglib.table.TableConstants;
import com.brivanex.oms.model.lists.Row;
import com.brivanex.oms.util.StringUtil;

/**
 * Puts three action columns in front of the data columns: select, multi-select checkbox and
 * remarks. Every column-based method moves model column c to data column c - 3.
 */
public abstract class DefaultListModel extends DefaultPagedTableModel {

    /**
     * column index of select icon column.
     */
    public final static int SELECT_COLUMN = 0;
    /**
     * column index of select check box column.
     */
    public final static int MULTISELECT_COLUMN = 1;
    /**
     * column index of remark icon column.
     */
    public final static int REMARKS_COLUMN = 2;

    /**
     * Joins the fields in the ID and remark strings that the page parses. Changing it changes that
     * string format.
     */
    protected final static String SEPARATOR = "/";

    /**
     * An offset into data-based, that is original, row layout to compute
     * header ID.
     */
    private static final int DATA_COL_INDEX = 3;

    private String remarkTitle;

    /**
     * Header markup for the multi-select column. It calls a page-side checkAll() function.
     */
    private final static String multiSelectTitle = "<input class=\"tableAction\" " +
            "type=\"checkbox\" name=\"multiSelection\" onclick=\"javascript:checkAll()\">";



    public DefaultListModel() {
        // Starts with no table. The paged superclass then builds its page over an empty OMSTable
        // that it creates itself.
        super( null );
    }


    public void setRemarkTitle(String title) {
        // Stored as empty rather than null, so getRemarkTitle falls back to EMPTY_CELL.
        remarkTitle = StringUtil.nullToEmpty( title );
    }


    /**
     *  Gets the remarkTitle attribute of the ListModel object.
     *
     *@return    The remarkTitle value
     */
    private String getRemarkTitle() {
        if ( StringUtil.isEmpty( remarkTitle ) ) {
            return ( TableConstants.EMPTY_CELL );
        }
        return ( remarkTitle );
    }



    /**
     * Overwrites parent getColumnCount method: adds three more uncommon columns
     * for standard work list functionality.
     */
    public int getColumnCount() {
        // Adds the three leading action columns to the data column count.
        return ( super.getColumnCount() + DATA_COL_INDEX );
    }


    /**
     *  Gets the columnName attribute of the ListModel object.
     *
     *@param  col Column index to get name for.
     *@return     The columnName for <code>col</code> value.
     */
    public String getColumnName(int col) {
        switch ( col ) {
            case SELECT_COLUMN:
                return ( TableConstants.EMPTY_CELL );
            case MULTISELECT_COLUMN:
                return ( multiSelectTitle );
            case REMARKS_COLUMN:
                return ( getRemarkTitle() );
            default:
                // Data columns move back by the three action columns before the lookup.
                return ( super.getColumnName( col - DATA_COL_INDEX ) );
        }
    }


    /**
     * Returns header mnemonic for <code>col</code> column.
     */
    public String getHeaderMnemonic(int col) {
        switch ( col ) {
            case SELECT_COLUMN:
            case MULTISELECT_COLUMN:
            case REMARKS_COLUMN:
                // Action columns carry no header metadata, so they render as a blank cell.
                return ( TableConstants.EMPTY_CELL );
            default:
                return ( super.getHeaderMnemonic( col - DATA_COL_INDEX ) );
        }
    }

    /**
     * Returns header cartridge ID for <code>col</code> column.
     */
    public String getHeaderCartridgeID(int col) {
        switch ( col ) {
            case SELECT_COLUMN:
            case MULTISELECT_COLUMN:
            case REMARKS_COLUMN:
                // Action columns carry no header metadata, so they render as a blank cell.
                return ( TableConstants.EMPTY_CELL );
            default:
                return ( super.getHeaderCartridgeID( col - DATA_COL_INDEX ) );
        }
    }

    /**
     *  Gets the valueAt attribute of the ListModel object
     *
     *@param  row    Row from which value to get.
     *@param  column Column from which value to get.
     *@return        The value at <code>row</code> and <code>column</code>
     */
    public Object getValueAt(int row, int column) {
        // The select and multi-select columns share one value, either the dirty marker or the row
        // ID string.
        switch ( column ) {
            case SELECT_COLUMN:
            case MULTISELECT_COLUMN:
                // a dirty order shows the dirty marker instead of its IDs
                if ( isRowDirty( getRowAt( row ).getKey() ) ) {
                    return ( TableConstants.DIRTY_ORDER );
                }
                else {
                    return ( getIDs( row ) );
                }
            case REMARKS_COLUMN:
                return ( getRemarkValue( row ) );
            default:
                // Data columns move back by three. The row is a page-relative offset, resolved by
                // the paged superclass.
                return ( super.getValueAt( row, column - DATA_COL_INDEX ) );
        }
    }


    /**
     *  Gets the rowState attribute of the ListModel object.
     *
     *@param  row The row.
     *@return     The rowState value.
     */
    public long getRowState(int row) {
        return ( super.getRowState( row ) );
    }


    /**
     *  Gets the columnClass attribute of the ListModel object.
     *
     *@param  col The col.
     *@return     The columnClass value
     */
    public String getColumnClass(int col) {
        switch ( col ) {
            case SELECT_COLUMN:
            case MULTISELECT_COLUMN:
            case REMARKS_COLUMN:
                return ( TableConstants.TABLE_ACTION_HEADER_CLASS );
            default:
                return ( super.getColumnClass( col - DATA_COL_INDEX ) );
        }
    }


    /**
     *  Gets the class attribute of the ListModel object.
     *
     *@param  row The row.
     *@param  col The col.
     *@return     The class value.
     */
    public String getClass(int row, int col) {
        String className = "";

        switch ( col ) {
            case SELECT_COLUMN:
            case MULTISELECT_COLUMN:
            case REMARKS_COLUMN:
                className = TableConstants.TABLE_ACTION_CLASS;
                break;
            default:
                // Data cells move back by three and pick their style from the row's dirty state
                // and the column type.
                className = super.getClass( row, col - DATA_COL_INDEX );
                break;
        }
        return ( className );
    }


    public int getOrderCount() {
        // Counts every row in the table, not just the current page.
        return getTable().getRows().size();
    }

    /**
     * Construct a Remark column row value of form:
     * remarkCount/orderID/orderHistoryID
     *
     * @param row
     * @return the remark column value for this row
     */
    protected String getRemarkValue(int row) {
        // The row is an offset within the current page.
        Row atRow = getRowAt( row );
        long orderID = atRow.getOrderID();
        long orderHistoryID = atRow.getOrderHistoryID();
        int remarkCount = atRow.getRemarksCount();

        StringBuffer buffer = new StringBuffer( 20 );
        buffer.append( remarkCount );
        // A row with no remarks gives just "0". Two remarks on order 5, history 9 give "2/5/9".
        if(remarkCount>0){
            buffer.append(SEPARATOR).
                append( orderID ).append( SEPARATOR ).
                append( orderHistoryID );
        }
        return buffer.toString();
    }


    /**
     * Subclasses must override to compute the IDs of the row, starting with
     * orderID/orderHistoryID and separated by <code>SEPARATOR</code>.
     *
     * @param row offset of row **within the current page**.
     * @return a String containing the ID(s)
     */
    protected abstract String getIDs(int row);


    /**
     * Returns true if order for <code>row</code> has been completed, and
     * is dirty.
     *
     * @param row
     * @return true if order for <code>row</code> has been completed.
     */
    public boolean completedDirtyRow(int row) {
        // The key is the order ID as a Long. It must match the object type passed to
        // markCompletedDirtyRow, or the lookup misses.
        return isCompletedDirtyRow( new Long( getRowAt( row ).getOrderID() ) );
    }
}
