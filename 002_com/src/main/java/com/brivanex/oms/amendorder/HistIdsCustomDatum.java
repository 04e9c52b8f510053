/*
 * Wraps a collection of history IDs as a LongArrayCustomDatum by copying them into a Long array in
 * the collection's iteration order.
 */
package com.brivanex.oms.amendorder;

import com.brivanex.oms.handler.util.LongArrayCustomDatum;

import java.util.Collection;

public class HistIdsCustomDatum extends LongArrayCustomDatum{

    public HistIdsCustomDatum(Long[] statesAry){
        super(statesAry);
    }
    
    /**
     * An empty collection gives a zero-length array; a null collection throws NullPointerException
     * at the size call.
     */
    public static HistIdsCustomDatum newInstance(Collection<Long> histIds){
        return new HistIdsCustomDatum(histIds.toArray(new Long[histIds.size()]));
    }
}
