/*
 * Pages an OMSTable for display. Dirty tracking and whole-table data come from DefaultTableModel,
 * while row count, values, row lookup and cell class here go through a current Page that covers
 * one slice of rows. Each change of table, size or page number builds a new OMSTablePage from the
 * table, page size and 1-based index, which also sets the table's read-ahead count to that size.
 */
package com.brivanex.oms.jsp.taglib.table.model;

import com.brivanex.oms.jsp.taglib.table.OMSTablePage;
import com.brivanex.oms.jsp.taglib.table.Page;
import com.brivanex.oms.jsp.taglib.table.TableConstants;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.lists.OMSTable;
import com.brivanex.oms.model.lists.OrderListRow;
import com.brivanex.oms.model.lists.Row;
import com.brivanex.oms.model.lists.RowElement;
import com.brivanex.oms.model.lists.keys.RowKey;

import java.util.LinkedList;
import java.util.List;

import oracle.communications.ordermanagement.model.datadictionary.UserState;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

public class DefaultPagedTableModel extends DefaultTableModel
        implements PageModel {

    private static final long serialVersionUID = 0;

    /**
     * The Page represents a subset (maybe all) of the DefaultTableModel.
     */
    private Page currentPage;

    /**
     * Constructor.
     */
    public DefaultPagedTableModel() {
        this( new OMSTable() );
    }


    /**
     * Constructor.
     */
    public DefaultPagedTableModel(OMSTable table) {
        this( table, 10 );
    }


    /**
     * Constructor.
     */
    public DefaultPagedTableModel(OMSTable table, int pageSize) {
        // super(table) already runs the overriding setTable below, making a page of the fallback
        // size 10; the next line replaces it with the requested size.
        super( table );
        setCurrentPage( new OMSTablePage( table, pageSize, 1 ) );
    }


    public void setTable(OMSTable table) {
        super.setTable( table );

        // super.setTable runs first so getPageCount counts the new table, while the size still
        // comes from the old page; e.g. page 3 of size 10 on a new 13-row table becomes min(3, 2)
        // = page 2.
        if ( table != null ) {
            // Keeps the current page number and size on the new table. The index is limited to
            // the last page of the new table.
            setCurrentPage( new OMSTablePage( getTable(), getPageSize(),
                    Math.min( getCurrentIndex(), getPageCount() ) ) );
        }
        else {
            setCurrentPage( new OMSTablePage( getTable(), getPageSize(), 1 ) );
        }
    }


    public static void main(String[] args) {
        OMSTable table = new OMSTable();
        List<Row> rows=new LinkedList<Row>();
        for(int i=0;i<13;i++){
            Row row=new OrderListRow(0,100,100,TaskExecutionMode.Type.DO,-1,0,0,0, UserState.getUserState(UserState.ACCEPTED_BY_USER));
            List<RowElement> elements = new LinkedList<RowElement>();
            row.setElements(elements);
        
            row.addRowElement(new RowElement(new FixedHeader(1),new Integer(i)));
            
            rows.add(row);
        }
        table.setRows(rows);
        DefaultPagedTableModel defaultPagedTableModel1 = new DefaultPagedTableModel(
                table, 10 );

        defaultPagedTableModel1.setTable( table );
        defaultPagedTableModel1.setCurrentIndex( 2 );
    }


    public Object getValueAt(int row, int column) {
        return getCurrentPage().getValueAt( row, column );
    }


    public int getRowCount() {
        return getCurrentPage().getRowCount();
    }


    /**
     * Counts the whole table via super.getRowCount, not the current page's rows.
     */
    public int getPageCount() {
        int totalRows = super.getRowCount();
        int pageSize = getPageSize();

        // Fewer rows than one page, including none or a null table, still make one page; otherwise
        // 13 rows at size 10 give ceil(1.3) = 2.
        if ( totalRows < pageSize ) {
            return 1;
        }

        return ( int ) Math.ceil( totalRows / ( double ) getPageSize() );
    }


    public int getCurrentIndex() {
        return getCurrentPage().getIndex();
    }


    public boolean hasNext() {
        return getCurrentIndex() < getPageCount();
    }


    public boolean hasPrevious() {
        return getCurrentIndex() > 1;
    }


    public void setPageSize(int size) {
        // A new page keeps the current index, limited to the last page when the size grows.
        int index = getCurrentIndex();
        // The resized page must be installed first so getPageCount on the next line divides by the
        // new size; e.g. page 2 of 13 rows, resized to 20, ends on page 1.
        setCurrentPage( new OMSTablePage( getTable(), size, index ) );
        setCurrentIndex( Math.min( index, getPageCount() ) );
    }


    /**
     * Returns page size of this table.
     */
    public int getPageSize() {
        return getCurrentPage().getSize();
    }


    /**
     * Set current index, that is page number.
     */
    public void setCurrentIndex(int index) {
        setCurrentPage( new OMSTablePage( getTable(), getPageSize(), index ) );
    }


    private void setCurrentPage(Page page) {
        currentPage = page;
    }


    /**
     * Returns class of <code>col</code> column in <code>row</code> row
     * of the current page, depending on whether the row is dirty.
     */
    public String getClass(int row, int col) {
        if ( isEmpty() ) {
            return ( TableConstants.DEFAULT_RESULTS_CLASS );
        }

        // The row is page-relative, so its key comes from the current page, not from the whole
        // table as in the parent method.
        RowKey key = getRowAt(row).getKey();
        return ( getClass( col, isRowDirty( key ) ) );
    }

    /**
     * Fallback is needed because setTable runs from the parent constructor while currentPage is
     * still null.
     */
    private Page getCurrentPage() {
        if ( currentPage == null ) {
            currentPage = new OMSTablePage( getTable(), 10, 1 );
        }

        return currentPage;
    }


    /**
     * Throws on the last page, so the index never passes getPageCount; previous() likewise stops
     * at page 1.
     */
    public void next() {
        if ( !hasNext() ) {
            throw new IllegalStateException();
        }

        int currentIndex = getCurrentIndex();
        currentIndex++;
        setCurrentIndex( currentIndex );
    }


    public void previous() {
        if ( !hasPrevious() ) {
            throw new IllegalStateException();
        }

        int currentIndex = getCurrentIndex();
        currentIndex--;
        setCurrentIndex( currentIndex );
    }


    public String toString() {
        return "DefaultPagedTableModel " + getCurrentIndex() + " " + getPageCount();
    }


    /**
     * The page adds (index - 1) * size to this offset, so row 0 on page 2 of size 10 is table row
     * 10.
     */
    protected Row getRowAt(int row) {
        return getCurrentPage().getRowAt( row );

    }
}
