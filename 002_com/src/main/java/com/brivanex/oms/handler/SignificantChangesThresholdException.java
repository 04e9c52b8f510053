/*
 * Order comparison exception with code 422 for a source and target order ID; its detail text
 * reports the significant-changes threshold value passed in.
 */
package com.brivanex.oms.handler;

/**
 * OMS exception
 */
public class SignificantChangesThresholdException extends OrderComparisonException {
	
	public SignificantChangesThresholdException(long sourceOrderID, long targetOrderID, long significantChangesThreshold) {
		super(422, 
                     sourceOrderID, targetOrderID, 
                     "] significantChangesThreshold[" + significantChangesThreshold + "]");
	}
	
}
