package com.brivanex.oms.jsp.taglib.table.model;

/**
 * Minimal data model for use with the Table tag.
 *
 */
public interface TableModel {

    /**
     *  Returns the number of rows in the displayed table.
     *
     *@return    The rowCount value.
     */
    public int getRowCount();


    /**
     *  Returns the number of columns in the displayed table.
     *
     *@return    The columnCount value.
     */
    public int getColumnCount();


    /**
     *  Returns value of the column name.
     *
     *@param  col The column index.
     */
    public String getColumnName(int col);


    /**
    * Returns value at row and col.
    *
    *@param  row The row.
    *@param  col The col.
    */
    public Object getValueAt(int row, int col);


    /**
    * Returns the ID of the row.
    *
    *@param  row The row.
    */
    public String getRowID(int row);



    /**
     * Returns class name corresponding to <code>col</code> column
     * and <code>row</code> row.
     * 
     *@param  row The row.
     *@param  col The col.
     */
    public String getClass(int row, int col);


    /**
     * Computes a Style for a column based on it's type.
     * 
     *@param  col The column index.
     */
    public String getColumnClass(int col);


    /**
     * Computes a column type based on it's base type. To implement
     * to provide String data to JavaScript and layout for sorting.
     * 
     *@param  col The column index.
     */
    public int getColumnType(int col);

    /**
     * Returns cartridgeID corresponding to <code>columnIndex</code> column
     * 
     *@param  columnIndex The column index.
     */
     public String getHeaderCartridgeID(int columnIndex);
    
    /**
     * Returns mnemonic corresponding to <code>columnIndex</code> column
     * 
     *@param  columnIndex The column index.
     */
     public String getHeaderMnemonic(int columnIndex);
     
    /**
     * Returns true if the order of <code>row</code> has been completed and
     * is dirty.
     *
     *@param  row The row.
     */
     public boolean completedDirtyRow(int row);
}
