package com.brivanex.oms.jsp.taglib.table;

import com.brivanex.oms.model.lists.OMSTable;
import com.brivanex.oms.model.lists.Row;
import com.brivanex.oms.model.lists.RowElement;

import java.io.Serializable;
import java.util.List;

// IMPORTANT NOTE: This Page implementation operates on OMSTable in a
// direct way.

/**
 *  OMSTablePage represents a single page in a OMSTable. The page size specifies
 *  the number of rows displayed for the page.
 *
 */
public class OMSTablePage implements Page, Serializable {

    /**
     * Fixed so that serialized pages stay readable while the class shape is unchanged.
     */
    private static final long serialVersionUID = 4897970004881824979L;

    /**  The OMSTable associated with the page. */
    private OMSTable table;

    /**  The size of the page. */
    private int pageSize = Integer.MAX_VALUE; // arbitrary large

    /**  The index into the table. */
    private int index = 0; // arbitrary small


    private static final int DEFAULT_PAGE_SIZE = Integer.MAX_VALUE;

    private static final int DEFAULT_INDEX = 0;


    /**  Constructor. */
    public OMSTablePage() {
        this( new OMSTable(), DEFAULT_PAGE_SIZE, DEFAULT_INDEX );
    }


    /**
     *  Constructor.
     *
     *@param  table The OMSTable this page represents.
     */
    public OMSTablePage(OMSTable table) {
        this( table, DEFAULT_PAGE_SIZE, DEFAULT_INDEX );
    }


    /**
     *  Constructor. The specified page size and index is used to determine the
     *  visible portion of the space when the state is returned by calling
     *  getRowCount().
     *
     *@param  size The size of the page. Must be greater than 0. If 0 is
     *      specified the size will default to 1.
     *@param  table The OMSTable that this page contains a constrained view of.
     *@param  index The index into the table.
     */
    public OMSTablePage(OMSTable table, int size, int index) {
        // The table must be set first, because setSize passes the page size to the table as its
        // read-ahead count.
        setTable( table );
        setSize( size );
        setIndex( index );
    }


    /**
     *  Gets the size of the page.
     *
     *@return    int The size.
     */
    public int getSize() {
        // setSize already keeps pageSize at 1 or more, so this clamp only restates that rule.
        return Math.max( pageSize, 1 );
    }


    /**
     *  Sets the size of the page and the table read ahead row count.
     *
     *@param  size The size of the page.
     */
    private void setSize(int size) {
        // Sizes of zero or less become 1, so the divisions and modulo by pageSize never see zero.
        pageSize = Math.max( 1, size );

        table.setReadAheadRowCount( pageSize );
    }


    /**
     *  Sets the index of the page.
     *
     *@param index The index.
     */
    private void setIndex(int index) {
        // Indexes below 1 are raised to 1. Callers treat 1 as the first page, and index 0 would
        // make the start row negative.
        this.index = Math.max( index, 1 );
    }


    /**
     *  Gets the index.
     *
     *@return    int The index.
     */
    public int getIndex() {
        return index;
    }


    /**
     *  Sets the OMSTable.
     *
     *@param  table The new OMSTable value
     */
    private void setTable(OMSTable table) {
        // A null table is replaced by an empty OMSTable, so later calls never dereference null.
        this.table = table;

        if ( table == null ) {
            this.table = new OMSTable();
        }
    }


    /**
     *  Gets the rowCount attribute of the Page object.
     *
     *@return The rowCount value. The rowCount could depend on the last page in
     *      the OMSTable.
     */
    public int getRowCount() {
        // On a partial last page only the leftover rows count. With 13 rows and size 10, page 2
        // gives 13 % 10 = 3.
        int tableRows = table.getRows().size();
        if ( isLastPage() ) {
            tableRows = tableRows % pageSize;
        }

        int pageRows = 0;
        // A full page caps the count at pageSize. With 25 rows and size 10, page 1 shows 10.
        if ( tableRows <= pageSize ) {
            pageRows = tableRows;
        }
        else {
            pageRows = pageSize;
        }

        return pageRows;
    }


    public Row getRowAt(int row) {
        // The index is 1-based. On page 2 with size 10, row 3 maps to table row (2 - 1) * 10 + 3 =
        // 13.
        int startRow = ( index - 1 ) * pageSize;
        int shiftedRow = startRow + row;

        return table.getRowAt( shiftedRow );
    }


    /**
     *  Gets the valueAt attribute of the Page object.
     *
     *@param  row The row.
     *@param  col The col.
     *@return     The valueAt value
     */
    public Object getValueAt(int row, int col) {
        // This uses the same 1-based page offset as getRowAt. A row or column out of range throws
        // from the underlying list.
        List rows = table.getRows();

        int startRow = ( index - 1 ) * pageSize;
        int shiftedRow = startRow + row;
        Row selectedRow = (Row) rows.get( shiftedRow );
        RowElement element = selectedRow.getElements().get( col );

        return element.getValue();
    }


    /**
     *  This page is the last page if if contains less rows than a full page for
     *  the last page.
     *
     *@return    True if this is the last page.
     */
    private boolean isLastPage() {
        // The page is last when fewer than a full page of rows remain from its start. With 13 rows
        // and size 10, page 2 has 13 - 10 = 3 < 10 left. With exactly 20 rows, page 2 has 10 left
        // and is not treated as last.
        int index = getIndex();
        int size = getSize();
        int size1 = table.getRows().size();

        index--; // 0-based
        int rowsRemaining = size1 - ( index * size );

        if ( rowsRemaining < size ) {
            return true;
        }
        else {
            return false;
        }
    }

}
