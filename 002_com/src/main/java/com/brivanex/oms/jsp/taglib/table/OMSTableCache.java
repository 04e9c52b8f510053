package com.brivanex.oms.jsp.taglib.table;

import com.brivanex.oms.model.lists.keys.RowKey;

import java.util.Date;

/**
 * Dirty rows are keyed by RowKey. Completed dirty rows take any key object, and list models use
 * the order ID wrapped as a Long.
 */
public interface OMSTableCache {

    public void markRowDirty(RowKey key);

    public boolean isRowDirty(RowKey key);

    public void markCompletedDirtyRow(Object key);

    public boolean isCompletedDirtyRow(Object key);

    /**
     *  Causes the outline of the table to be lost. This includes headers, row
     *  data and paging status.
     *
     */
    public void clear();

    /**
     *  Gets the emptyTable attribute of the OMSTableCache object
     *
     *@return    boolean true if the table is empty
     */
    public boolean isEmpty();

    public Date getTimeStamp();

}
