/*
 * Callback that loads the values for a batch of lazy order list rows.
 */
package com.brivanex.oms.model.lists;

import java.util.Collection;

public interface OrderListRowRetriever {
   void retrieveValuesRows(final Collection<? extends LazyOrderListRow> rowsToRetrieve);
}
