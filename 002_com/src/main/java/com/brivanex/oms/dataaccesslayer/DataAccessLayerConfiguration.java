/*
 * Forwards a fetch size to AbstractProxy's global setting through one static call.
 */
package com.brivanex.oms.dataaccesslayer;

public class DataAccessLayerConfiguration {

    public static void setGlobalFetchSize(int fetchSize) {
        AbstractProxy.setGlobalFetchSize(fetchSize);
    }
}
