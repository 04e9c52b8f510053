package com.brivanex.oms.jsp.taglib.table.model;

import com.brivanex.oms.jsp.taglib.table.TableConstants;
import com.brivanex.oms.model.lists.BaseRow;
import com.brivanex.oms.model.lists.BaseRowElement;
import com.brivanex.oms.model.lists.OMSBaseTable;

import java.io.Serializable;
import java.util.List;

/**
 *  Minimal table model over an OMSBaseTable for use with the Table tag.
 * 
 */
public class DefaultBaseTableModel implements TableModel, Serializable {

    /**
     * Fixed so that serialized models stay readable while the class shape is unchanged.
     */
    private static final long serialVersionUID = 3449844522778471057L;

    /**
     * Default style class.
     */
    public static final String DEFAULT_CLASS = "rowClass";

    /**
     * This is null after the no-argument constructor. getRowCount, getColumnCount and getValueAt
     * then throw until setBaseTable is called.
     */
    private OMSBaseTable baseTable;

    /**
     * Constructor.
     */
    public DefaultBaseTableModel() {}

    /**
     * Constructor that will accept <code>baseTable</code> to show.
     *
     * @param table
     */
    public DefaultBaseTableModel(OMSBaseTable table) {
        setBaseTable(table);
    }

    public void setBaseTable(OMSBaseTable table) {
        this.baseTable = table;
    }

    public OMSBaseTable getBaseTable() {
        return baseTable;
    }

    /**
     * Returns count of rows in <code>baseTable</code>.
     */
    public int getRowCount() {
        return baseTable.getRows().size();
    }

    /**
     * Returns count of columns in <code>baseTable</code>.
     */
    public int getColumnCount() {
        return baseTable.getColumnCount();
    }

    /**
     * Returns column name in columnIndex column. This implementation is dummy.
     */
    public String getColumnName(int columnIndex) {
        // Always empty here. Subclasses take header text from the table.
        return "";
    }

    /**
     * Returns column cartridgeID in columnIndex column. This implementation is dummy.
     */
    public String getHeaderCartridgeID(int columnIndex) {
        // Always empty here, so callers cannot tell columns apart by cartridge ID.
        return "";
    }

    /**
     * Returns column mnemonic in columnIndex column. This implementation is dummy.
     */
    public String getHeaderMnemonic(int columnIndex) {
        // Always empty here, like the cartridge ID.
        return "";
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.jsp.taglib.table.model.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int row, int col) {
        List rows = baseTable.getRows();
        // Indexes are absolute table positions with no paging. Out-of-range values throw from the
        // list.
        BaseRow selectedRow = (BaseRow) rows.get( row );
        BaseRowElement element = selectedRow.getElements().get( col );

        return element.getValue();
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.jsp.taglib.table.model.TableModel#getRowID(int)
     */
    public String getRowID(int row) {
        // Always empty, so every row shares the same ID.
        return "";
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.jsp.taglib.table.model.TableModel#getClass(int, int)
     */
    public String getClass(int row, int col) {
        // Every cell gets the same style, whatever its row, column or dirty state.
        return DEFAULT_CLASS;
    }


    /* (non-Javadoc)
     * @see com.brivanex.oms.jsp.taglib.table.model.TableModel#getColumnClass(int)
     */
    public String getColumnClass(int col) {
        // Every header gets the same style.
        return "resultsheader";
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.jsp.taglib.table.model.TableModel#getColumnType(int)
     */
    public int getColumnType(int col) {
        // All columns report text type, so no numeric styling applies in this model.
        return TableConstants.TEXT_TYPE;
    }

    /**
     * No row of this model is ever a completed dirty row.
     */
    public boolean completedDirtyRow(int row) {
        return false;
    }
    
}
