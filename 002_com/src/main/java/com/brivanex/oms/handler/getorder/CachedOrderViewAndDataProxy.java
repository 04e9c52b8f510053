/*
 * Declares access to a map of pivot nodes plus a boolean get-data flag.
 */
package com.brivanex.oms.handler.getorder;

import java.util.Map;

public interface CachedOrderViewAndDataProxy {
    public Map getPivotNodes();

    public void setGetData(boolean getData);

    public boolean isGetData();
}
