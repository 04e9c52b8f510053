package com.brivanex.oms.jsp.taglib.table.model;

import com.brivanex.oms.model.lists.OMSTable;

/**
 * A Model of a Table supporting views of a subset of the rows as opposed to
 * all rows. This model does not constrict access to the attributes which
 * control the view of a subset of a table rows.
 * 
 */
public interface PageModel {

    /**
     * Minimum value for index.
     */
    static final int MIN_INDEX = 1;

    /**
     *  Gets the pageCount attribute of the PageModel object
     *
     *@return    The pageCount value
     */
    public int getPageCount();


    /**
     *  Gets the currentIndex attribute of the PageModel object
     *
     *@return    The currentIndex value
     */
    public int getCurrentIndex();


    /**
     *  Gets the next attribute of the PageModel object
     *
     *@return    True if the model has more pages
     */
    public boolean hasNext();


    /**
     *  Gets the previous attribute of the PageModel object
     *
     *@return    True if the model has previous pages
     */
    public boolean hasPrevious();


    /**
     *  Sets the pageSize attribute of the PageModel object
     *
     *@param  size  The new pageSize value
     */
    public void setPageSize(int size);


    /**
     *  Gets the pageSize attribute of the PageModel object
     *
     *@return    The pageSize value
     */
    public int getPageSize();


    /**
     *  Sets the currentIndex attribute of the PageModel object
     *
     *@param  index The new currentIndex value
     */
    public void setCurrentIndex(int index);

    /**
     * Set next page in the model.
     */
    public void next();

    /**
     * Set previous page in the model.
     */
    public void previous();

    /**
     *  Sets the table attribute of the PageModel object
     *
     *@param  table  The new table value
     */
    public void setTable(OMSTable table);

}
