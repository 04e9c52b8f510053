/*
 * Passes a long array straight to the integer-array custom datum superclass.
 */
package com.brivanex.oms.amendorder;

import com.brivanex.oms.handler.util.IntegerArrayCustomDatum;

public class NodeIdsCustomDatum extends IntegerArrayCustomDatum {

    public NodeIdsCustomDatum(long[] statesAry) {
        super(statesAry);
    }

}
