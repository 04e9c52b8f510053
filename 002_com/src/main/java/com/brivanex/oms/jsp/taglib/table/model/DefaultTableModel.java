package com.brivanex.oms.jsp.taglib.table.model;

import com.brivanex.oms.jsp.taglib.table.OMSTableCache;
import com.brivanex.oms.jsp.taglib.table.TableConstants;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.lists.OMSTable;
import com.brivanex.oms.model.lists.Row;
import com.brivanex.oms.model.lists.RowElement;
import com.brivanex.oms.model.lists.keys.RowKey;
import com.brivanex.oms.util.StringUtil;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.model.datadictionary.Header;

/**
 * Holds and reports information on data in the table. This default
 * implementation shows how header and data information is extracted from the
 * OMSTable and disguarded data can be removed.
 */
public class DefaultTableModel extends DefaultBaseTableModel implements OMSTableCache {
    
    /**
     * Fixed so that serialized models stay readable while the class shape is unchanged.
     */
    private static final long serialVersionUID = 0;

    /**  Default state value for each row in the table, if not specified. */
    public static final int DEFAULT_STATE = Integer.MIN_VALUE;

    /**  The OMSTable to display. */
    private OMSTable table;

    /**  Date the cache was last modified. */
    private Date timeStamp = new Date();

    /**  Holds the collection of rows marked dirty. */
    private final Set<RowKey> dirtyRows = new HashSet<RowKey>();

    private final Set<Object> completedDirtyRows = new HashSet<Object>();


    /**  Constructor. */
    public DefaultTableModel() {
        this( new OMSTable() );
    }


    /**
     *  Constructor.
     *
     *@param  newTable The OMSTable to monitor changes to.
     */
    public DefaultTableModel(OMSTable newTable) {
        // setTable is overridable, and subclasses run their override here before their own fields
        // are set.
        setTable( newTable );
    }


    /**
     *  Sets the OMSTable.
     *
     *@param  newTable The new OMSTable value
     */
    protected void setTable(OMSTable newTable) {
        table = newTable;
        // Any table change, including clearing to null, refreshes the timestamp.
        setTimeStamp();
    }


    /**
     *  Returns the number of rows in the displayed table.
     *
     *@return    The rowCount value.
     */
    public int getRowCount() {
        // A missing table or missing row list counts as zero rows.
        if ( table == null || table.getRows() == null ) {
            return 0;
        }

        return table.getRows().size();
    }


    /**
     *  Returns the number of columns in the displayed table.
     *
     *@return    The columnCount value.
     */
    public int getColumnCount() {
        if ( table == null || table.getHeaders() == null ) {
            return 0;
        }

        return table.getHeaders().size();
    }


    /**
     *  Return the name of the nth column.
     *
     *@param  col The zero-based column index.
     *@return     The column name.
     */
    public String getColumnName(int col) {
        String returnName = "";
        if ( ( table != null ) && ( table.getHeaders() != null ) ) {
            List headers = table.getHeaders();
            // A column index outside the header list throws. A null display name becomes empty.
            String name = ( ( Header ) headers.get( col ) ).getDisplayName();
            returnName = StringUtil.nullToEmpty( name );
        }
        return returnName;
    }


    /**
     *  Return the mnemonic of the nth column.
     *
     *@param  col The zero-based column index.
     *@return     The column mnemonic.
     */
    public String getHeaderMnemonic(int col) {
        String returnMnemonic = "";
        if ( ( table != null ) && ( table.getHeaders() != null ) ) {
            List headers = table.getHeaders();
            String columnMnemonic =
                ( ( Header ) headers.get( col ) ).getMnemonicPath().toString();
            returnMnemonic = StringUtil.nullToEmpty( columnMnemonic );
        }
        return returnMnemonic;
    }


    /**
     *  Return the cartridgeID of the nth column.
     *
     *@param  col The zero-based column index.
     *@return     The column cartridgeID name.
     */
    public String getHeaderCartridgeID(int col) {
        String returnCartridgeID = "";
        if ( ( table != null ) && ( table.getHeaders() != null ) ) {
            List headers = table.getHeaders();
            long cartID = ( ( Header ) headers.get( col ) ).getCartridgeID();
            // The long ID becomes its decimal text.
            returnCartridgeID = String.valueOf( cartID );
        }
        return returnCartridgeID;
    }


    /**
    * Return the value of the (col, row)-th item in the table.
    *
    *@param  col The zero-based column index.
    *@param  row The zero-based row index.
    */
    public Object getValueAt(int row, int col) {
        Object theValue;
        // This assumes a non-null table. The row index is absolute in the table, and bad indexes
        // throw from the list.
        List rows = table.getRows();
        Row selectedRow = ( Row ) rows.get( row );
        RowElement element = selectedRow.getElements().get( col );
        theValue = element.getValue(); 
        
        return theValue;
    
    }

    /**
     *  Returns the rowState attribute of the DefaultTableModel object This can
     *  be overwritten by sub classes.
     *
     *@param  row The row.
     *@return     The rowState value.
     */
    public long getRowState(int row) {
        return DEFAULT_STATE;
    }


    /**
     *  Returns the rowid attribute of the DefaultTableModel object This can be
     *  overwritten by sub classes.
     *
     *@param  row The row.
     *@return     The rowid value.
     */
    public String getRowID(int row) {
        // The state number becomes its text, so subclasses that override getRowState also change
        // the row ID.
        return ( Long.toString( getRowState( row ) ) );
    }


    /**
     *  Gets the classStyle attribute of the DefaultTableModel object. This
     *  delegates to the method which computes styles based on wether the cell
     *  data is dirty and the column data type.
     *
     *@param  col The col.
     *@param  row The row.
     *@return     The classStyle value.
     */
    public String getClass(int row, int col) {
        // With no table there is no row to check for dirtiness, so the default class is used.
        if ( isEmpty() ) {
            return ( TableConstants.DEFAULT_RESULTS_CLASS );
        }

        // The row index is absolute here. The paged subclass overrides this to use page offsets.
        RowKey key = table.getRowAt( row ).getKey();

        return ( getClass( col, isRowDirty( key ) ) );
    }


    /**
     *  Returns the className attribute of the DefaultTableModel object.
     *
     *@param  col     The col.
     *@param  isDirty A boolean value to determine dirty state.
     *@return         The className value.
     */
    protected String getClass(int col, boolean isDirty) {
        String dirtyClass = TableConstants.TEXT_RESULTS_CLASS;
        String cleanClass = TableConstants.DEFAULT_RESULTS_CLASS;

        // With no table the result is results when dirty and results when clean, so the dirty flag
        // makes no difference.
        if ( !isEmpty() ) {
            switch ( getColumnType( col ) ) {
                case TableConstants.NUMERIC_TYPE:
                    dirtyClass = TableConstants.DIRTY_NUMERIC_RESULTS_CLASS;
                    cleanClass = TableConstants.NUMERIC_RESULTS_CLASS;
                    break;
                default:
                    dirtyClass = TableConstants.DIRTY_TEXT_RESULTS_CLASS;
                    cleanClass = TableConstants.DEFAULT_RESULTS_CLASS;
                    break;
            }
        }

        // Numeric columns give dirtyNumericResults or numericResults. All others give dirtyResults
        // or results.
        return ( isDirty ? dirtyClass : cleanClass );
    }


    /**
     *  Gets the table attribute of the DefaultTableModel object.
     *
     *@return    The table value
     */
    protected OMSTable getTable() {
        return table;
    }


    /**
     * Clears the dirty collections and drops the table.
     */
    public void clear() {
        dirtyRows.clear();
        completedDirtyRows.clear();
        // This goes through setTable, so subclasses rebuild their page and the timestamp
        // refreshes.
        setTable( null );
    }


    /**
     *  Returns true if the table data has been modified.
     *
     *@param  key The row key.
     *@return        True if the table data of Page has been modified.
     */
    public boolean isRowDirty(RowKey key) {
        // Membership relies on RowKey equals and hashCode. Adding a key twice has no further
        // effect.
        return dirtyRows.contains( key );
    }


    /**
     * Marks a row as dirty.
     *
     * @param key the key of the row to be marked dirty.
     */
    public void markRowDirty(RowKey key) {

        dirtyRows.add( key );
    }


    /**
     * Checks if a column is numeric. The column should have only numeric data.
     *
     * @param col The column index
     * @return true if <code>col</code> is a numeric column.
     */
    protected boolean isNumericColumn(int col) {
        if ( isEmpty() ) {
            return false;
        }

        // Out-of-range columns count as text instead of throwing.
        if ( ( col < 0 ) || ( col >= getColumnCount() ) ) {
            return false;
        }
        Header header = table.getHeaderAt( col );
        // data type ids 2 and 6 are the numeric types
        switch ( header.getDataType().getType() ) {
            case DataType.CURRENCY:
            case DataType.NUMERIC:
                return true;
            default:
                return false;
        }

    }


    /**
     *  Gets the type of the column.
     *
     *@param  col The column index
     *@return     The columnType of <code>col</code> specified.
     */
    public int getColumnType(int col) {
        int returnType = TableConstants.TEXT_TYPE;

        if ( isNumericColumn( col ) ) {
            returnType = TableConstants.NUMERIC_TYPE;
        }

        return returnType;
    }


    /**
     *  Gets the emptyTable attribute of the DefaultTableModel object
     *
     *@return    True if table is null.
     */
    public boolean isEmpty() {
        // Only a null table counts as empty. A table with zero rows does not.
        return getTable() == null;
    }


    public Date getTimeStamp() {
        // Returns the field itself, which callers can change. Its value only moves on setTable.
        return timeStamp;
    }


    /**
     *  Sets the timeStamp attribute of the DefaultTableModel object
     */
    private void setTimeStamp() {
        timeStamp = new Date();
    }


    public void markCompletedDirtyRow(Object id) {
        // Keys are held by equality. The list models use a Long order ID.
        completedDirtyRows.add( id );
    }


    public boolean isCompletedDirtyRow(Object id) {
        return completedDirtyRows.contains( id );
    }
}
