/*
 * Order comparison exception with code 423 for the given source and target order IDs.
 */
package com.brivanex.oms.handler;

/**
 * OMS exception
 */
public class SourceNTypeNotMatchException extends OrderComparisonException {
	public SourceNTypeNotMatchException(long sourceOrderID, long targetOrderID) {
		super(423, sourceOrderID, targetOrderID);
	}	
}
