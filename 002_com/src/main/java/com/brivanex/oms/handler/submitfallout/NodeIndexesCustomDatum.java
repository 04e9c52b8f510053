/*
 * Names a LongArrayCustomDatum for node indexes, passing values straight through.
 */
package com.brivanex.oms.handler.submitfallout;

import com.brivanex.oms.handler.util.LongArrayCustomDatum;

public class NodeIndexesCustomDatum extends LongArrayCustomDatum {
	public NodeIndexesCustomDatum(Long[] values) {
		super(values);
	}
}
