/*
 * Carries rejected order ids through the shared integer-array datum base, passing the array on
 * unchanged.
 */
package com.brivanex.oms.handler.getnextorder;

import com.brivanex.oms.handler.util.IntegerArrayCustomDatum;

public class RejectedOrdersCustomDatum extends IntegerArrayCustomDatum {
    public RejectedOrdersCustomDatum(long[] rejected_order_ids) {
        super(rejected_order_ids);
    }
}
