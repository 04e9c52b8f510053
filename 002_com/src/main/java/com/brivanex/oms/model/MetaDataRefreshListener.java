/*
 * Callback run with each newly built MetaData after every refresh.
 */
package com.brivanex.oms.model;

public interface MetaDataRefreshListener {

    public void onMetaDataRefresh (MetaData metaData);
}
