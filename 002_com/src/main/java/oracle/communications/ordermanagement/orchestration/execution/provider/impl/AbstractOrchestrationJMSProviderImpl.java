package oracle.communications.ordermanagement.orchestration.execution.provider.impl;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlanContext;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntity;
import oracle.communications.ordermanagement.orchestration.execution.dependency.CompletionDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.InterOrderDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependencyState;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationCommunicationProvider;

/**
 * Turns dependency state changes into resolution messages, both within an order and between
 * orders.
 */
public abstract class AbstractOrchestrationJMSProviderImpl implements OrchestrationCommunicationProvider {
	@Override
	public void onStateChange(
			OrchestrationPlanContext orchestrationPlanContext,
			OrderOrchestrationEntity entity)
			throws OrchestrationExecutionException {
		if (entity instanceof OrchestrationDependency) {
			OrchestrationDependency orchestrationDependency = (OrchestrationDependency) entity;
			// A delayed dependency is given its ready time, and the message is expected to be
			// acted on once that time arrives.
			if (OrchestrationDependencyState.DELAYED == orchestrationDependency
					.getState()) {
				boolean checkCompensationDependency = false;
				if (orchestrationDependency instanceof CompletionDependency) {
					checkCompensationDependency = ((CompletionDependency) orchestrationDependency)
							.checkCompensationDependency();
				}
				sendDependencyResolvedMessage(
						orchestrationDependency.getPredecessorOrderId(),
						orchestrationDependency.getSuccessorOrderId(),
						orchestrationDependency.getKey(),
						orchestrationDependency.getResolutionDelay()
								.getReadyTimeMillis(),
						checkCompensationDependency);
			}

			// Only the successor order's context rebroadcasts, so a resolution is not sent again
			// from the predecessor's own context.
			if (orchestrationDependency instanceof InterOrderDependency) {
				// Both sides are auto-unboxed to long before comparison, so this is a value check
				// and not an identity check.
				if (orchestrationDependency.getSuccessorOrderId() == orchestrationPlanContext.getOrderID()) {
					if (OrchestrationDependencyState.RESOLVED == orchestrationDependency.getState()) {
						// Rebroadcast the message to predecessor order
						sendDependencyResolvedMessage(
								orchestrationDependency.getPredecessorOrderId(),
								orchestrationDependency.getKey(), 0);
					}
				}
			}
		}
	}

	/**
	 * Computes the delay in milliseconds between the current time and the
	 * expected time at which the dependency is to be activated.
	 * 
	 * @param expectedTimeMillis
	 *            The time when the dependency is expected to be
	 *            activated/resolved. The time is expressed the number of
	 *            milliseconds since January 1, 1970, 00:00:00 GMT.
	 * @return The delay in milliseconds from now and when the dependency is
	 *         expected to be active, never negative.
	 */
	protected long getDelayMillis(long expectedTimeMillis) {
		// A time already in the past gives 0 and not a negative delay. Example: expected 1000, now
		// 1500, result 0.
		return Math.max(expectedTimeMillis - System.currentTimeMillis(), 0);
	}
}
