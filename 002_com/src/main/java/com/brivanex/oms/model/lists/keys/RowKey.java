package com.brivanex.oms.model.lists.keys;

/**
 * Marker interface for row keys in list views.
 */
public interface RowKey {

}
