/*
 * Selects which pair of state maps OrderItemProcessingState uses: forward or reverse.
 */
package oracle.communications.ordermanagement.orchestration.execution;

public enum OrderItemProcessingDirection {
	FORWARD, REVERSE;
}
