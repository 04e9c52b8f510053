/*
 * Publishes orchestration dependency events (created, deleted or delayed) to the orchestration
 * dependencies JMS queue, used through one shared instance. The instance overrides only pick a
 * state and an expected delivery time, then hand off to the static send methods. Single events go
 * through the private six-argument send, which turns an absolute expected time into a non-negative
 * relative delay. A set of new dependencies is sent as one list through sendOrderItemMessages
 * instead. Any failure while sending is rethrown as OrchestrationExecutionException, with the
 * event text in the message.
 */
package oracle.communications.ordermanagement.orchestration.execution.provider.jms.impl;

import com.brivanex.oms.util.Environment;
import com.brivanex.oms.view.rule.helper.JMSHelper;

import java.util.ArrayList;
import java.util.Set;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependencyState;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationCommunicationProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.communication.OrchestrationDependencyMessage;
import oracle.communications.ordermanagement.orchestration.execution.provider.communication.impl.OrchestrationDependencyMessageImpl;
import oracle.communications.ordermanagement.orchestration.execution.provider.impl.AbstractOrchestrationJMSProviderImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class AppServerOrchestrationJMSProviderImpl extends AbstractOrchestrationJMSProviderImpl {

	/**
	 * Zero is used both as the batch send delay and as the expected time for created and deleted
	 * events. As an expected time it is always in the past, so the computed delay is 0; with now =
	 * 5000, max(0 - 5000, 0) = 0, and delivery is immediate.
	 */
	private static final long MIN_DEPENDENCY_DELAY = 0;
	private static final Log log = LogFactory.getLog(AppServerOrchestrationJMSProviderImpl.class);
	/**
	 * Created eagerly when the class loads; the private constructor keeps getInstance the only way
	 * to get an instance.
	 */
	private final static AppServerOrchestrationJMSProviderImpl instance = new AppServerOrchestrationJMSProviderImpl();

	public static OrchestrationCommunicationProvider getInstance() {
		return instance;
	}

	private AppServerOrchestrationJMSProviderImpl() {
	}

	/**
	 * Example: delayMillis 2000 at time 10000 gives an expected time of 12000, and the private
	 * send turns that back into a delay of about 2000 ms.
	 */
	@Override
	public void sendDependencyResolvedMessage(long successorOrderId,
			OrderOrchestrationEntityKey dependencyKey, long delayMillis)
			throws OrchestrationExecutionException {
		// Uses the successor id as both predecessor and successor, because this overload carries
		// only one order id; delayMillis is a relative delay and is added to the current time to
		// give the expected time.
		sendOrderItemMessage(successorOrderId, successorOrderId, dependencyKey,
				OrchestrationDependencyState.DELAYED, System.currentTimeMillis() + delayMillis);
	}

	@Override
	public void sendNewInterOrderDependencies(long predecessorOrderId,
			long successorOrderId,
			Set<OrderOrchestrationEntityKey> dependencyKeys)
			throws OrchestrationExecutionException {
		// The whole set is sent as one list in one send call, not as one message per key.
		sendOrderItemMessage(predecessorOrderId, successorOrderId,
				dependencyKeys);
	}

	@Override
	public void sendNewInterOrderDependency(long predecessorOrderId,
			long successorOrderId,
			OrderOrchestrationEntityKey dependencyKey)
			throws OrchestrationExecutionException {
		sendOrderItemMessage(predecessorOrderId, successorOrderId,
				dependencyKey, OrchestrationDependencyState.CREATED,
				MIN_DEPENDENCY_DELAY);
	}

	@Override
	public void sendDeletedInterOrderDependency(long predecessorOrderId,
			long successorOrderId,
			OrderOrchestrationEntityKey dependencyKey)
			throws OrchestrationExecutionException {
		sendOrderItemMessage(predecessorOrderId, successorOrderId,
				dependencyKey, OrchestrationDependencyState.DELETED,
				MIN_DEPENDENCY_DELAY);
	}

	/**
	 * Builds one CREATED message per key, each with expected time zero. An empty set gives an
	 * empty list, which is still passed on to sendOrderItemMessages.
	 */
	public static void sendOrderItemMessage(long predecessorOrderId,
			long successorOrderId, Set<OrderOrchestrationEntityKey> dependencyKeys)
			throws OrchestrationExecutionException {
		ArrayList<OrchestrationDependencyMessage> msgs = new ArrayList<OrchestrationDependencyMessage>();
		for (OrderOrchestrationEntityKey key : dependencyKeys) {
			msgs.add(new OrchestrationDependencyMessageImpl(predecessorOrderId,
					successorOrderId, key,
					OrchestrationDependencyState.CREATED, MIN_DEPENDENCY_DELAY));
		}
		sendOrderItemMessages(msgs);
	}

	/**
	 * Sends the whole list in a single call with zero delay. The CREATED xml value is passed for
	 * the whole batch, whatever state each message carries.
	 */
	public static void sendOrderItemMessages(
			ArrayList<OrchestrationDependencyMessage> msgs)
			throws OrchestrationExecutionException {

		// The helper is looked up by queue name on every call; nothing is cached in this class.
		final JMSHelper jmsHelper = JMSHelper
				.instance("oracle/communications/ordermanagement/OrchestrationDependenciesQueue");
		try {
			if (log.isDebugEnabled()) {
				for (OrchestrationDependencyMessage msg : msgs) {
					log.debug("Sending dependency event ["
							+ msg.getState()
							+ "] to destination["
							+ "oracle/communications/ordermanagement/OrchestrationDependenciesQueue"
							+ "]"
							+ Environment.LINE_SEPARATOR + msg.toString());
				}
			}
			jmsHelper.sendMessageNoWait(msgs,
					OrchestrationDependencyState.CREATED.xmlValue(),
					6, MIN_DEPENDENCY_DELAY);
		} catch (Exception x) {
			// The error text includes every message in the list, so a large batch gives a long
			// exception message.
			final String errorMessage = "Cannot send dependency event["
					+ OrchestrationDependencyState.CREATED + "] to destination["
					+ "oracle/communications/ordermanagement/OrchestrationDependenciesQueue" + "]"
					+ Environment.LINE_SEPARATOR + msgs.toString();
			throw new OrchestrationExecutionException(errorMessage, x);
		}
	}

	/**
	 * Public entry for single events; it always leaves the compensation check flag off.
	 */
	public static void sendOrderItemMessage(long predecessorOrderId,
			long successorOrderId, OrderOrchestrationEntityKey dependencyKey,
			OrchestrationDependencyState state, long expectedTimeMillis)
			throws OrchestrationExecutionException {
		sendOrderItemMessage(predecessorOrderId, successorOrderId, dependencyKey, state,
				expectedTimeMillis, false);
	}
	/**
	 * Sends a dependency event with the given state to the dependencies queue.
	 * 
	 * @param predecessorOrderId
	 *            the order id of the predecessor of the dependency
	 * @param successorOrderId
	 *            the order id of the successor of the dependency
	 * @param dependencyKey
	 *            the dependency entity's key
	 * @param state
	 *            of the dependency
	 * @param expectedTimeMillis
	 *            the time at which the message should be delivered
	 * @param checkCompensationDependency
	 *            whether the message is flagged to check the compensation
	 *            dependency
	 * @throws OrchestrationExecutionException
	 */
	private static void sendOrderItemMessage(long predecessorOrderId,
			long successorOrderId, OrderOrchestrationEntityKey dependencyKey,
			OrchestrationDependencyState state, long expectedTimeMillis, boolean checkCompensationDependency)
			throws OrchestrationExecutionException {
		// Looked up per call, just as in the batch send.
		final JMSHelper jmsHelper = JMSHelper
				.instance("oracle/communications/ordermanagement/OrchestrationDependenciesQueue");

		OrchestrationDependencyMessage msg = new OrchestrationDependencyMessageImpl(
				predecessorOrderId, successorOrderId, dependencyKey, state,
				expectedTimeMillis);
		// The flag is only set when it is true; otherwise the message keeps whatever default its
		// constructor gives.
		if (checkCompensationDependency)
			msg.setCheckCompensationDependency(true);
		try {
			if (log.isDebugEnabled()) {
				log.debug("Sending dependency event [" + state
						+ "] to destination[" + "oracle/communications/ordermanagement/OrchestrationDependenciesQueue"
						+ "]" + Environment.LINE_SEPARATOR + msg.toString());
			}

			// if dependency has expected time in the past, use 0 to deliver
			// immediately the message.
			long delayMillis = Math.max(
					expectedTimeMillis - System.currentTimeMillis(), 0);
			// The state's xml value goes with the message, so receivers can tell created, deleted
			// and delayed events apart.
			jmsHelper.sendMessageNoWait(msg, state.xmlValue(),
					6, delayMillis);
		} catch (Exception x) {
			final String errorMessage = "Cannot send dependency event[" + state
					+ "] to destination[" + "oracle/communications/ordermanagement/OrchestrationDependenciesQueue" + "]"
					+ Environment.LINE_SEPARATOR + msg.toString();
			throw new OrchestrationExecutionException(errorMessage, x);
		}
	}

	/**
	 * Unlike the three-argument overload, this takes an absolute expected time and both order ids,
	 * and passes the compensation flag through.
	 */
	@Override
	public void sendDependencyResolvedMessage(long predecessorOrderId,
			long successorOrderId,
			OrderOrchestrationEntityKey dependencyKey, long expectedTimeMillis, boolean checkCompensationDependency)
			throws OrchestrationExecutionException {
		sendOrderItemMessage(predecessorOrderId, successorOrderId,
				dependencyKey, OrchestrationDependencyState.DELAYED,
				expectedTimeMillis, checkCompensationDependency);

	}

}
