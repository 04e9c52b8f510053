package com.brivanex.oms.jsp.taglib.table;

import com.brivanex.oms.model.lists.Row;

/**
 *  A subset of the rows in a OMSTable.
 *
 */
public interface Page {

    /**
     *  Get page number.
     *
     *@return    int The index.
     */
    int getIndex();


    /**
     *  Gets the rowCount attribute of the Paging object
     *
     *@return    The rowCount for this page
     */
    public int getRowCount();
    
    /**
    *  Gets the row at the given offset within this page.
    *
    *@param  row The row.
    */

    public Row getRowAt(int row);



    /**
     *  Gets the valueAt attribute of the Page object.
     *
     *@param  row The row.
     *@param  col The col.
     *@return     The valueAt value
     */
    Object getValueAt(int row, int col);


    /**
     *  Gets the page size.
     *
     *@return    int The size
     */
    int getSize();

}
