package oracle.communications.ordermanagement.orchestration.execution.provider;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;

/**
 * This is an interface for receiving orchestration requests from OSM.
 */
public interface OrchestrationRequestProvider {
	
    /**
     * Fired when the Order has been started.
     * 
     * @param orderId
     * @throws OrchestrationExecutionException
     */
    public abstract void startOrder(long orderId) throws OrchestrationExecutionException;

    /**
     * Retuns whether this order was placed in waiting.
     * 
     * @param orderId
     * @return
     * @throws OrchestrationExecutionException
     */
    public abstract boolean isOrderInWaiting(long orderId) throws OrchestrationExecutionException;

    /**
     * Returns whether this order is in an end state.
     * 
     * @param orderId
     * @return
     * @throws OrchestrationExecutionException
     */
    public abstract boolean isOrderInEndState(long orderId) throws OrchestrationExecutionException;

    /**
     * Return whether this order is cancelling or cancelled.
     * 
     * @param orderId
     * @return
     * @throws OrchestrationExecutionException
     */
    public abstract boolean isOrderCancellingOrCancelled(long orderId) throws OrchestrationExecutionException;

    /**
     * Sets whether an Order is in waiting.
     * 
     * @param orderId
     * @param reason
     * @throws OrchestrationExecutionException
     */
    public abstract void setOrderInWaiting(long orderId, boolean reason) throws OrchestrationExecutionException;
}
