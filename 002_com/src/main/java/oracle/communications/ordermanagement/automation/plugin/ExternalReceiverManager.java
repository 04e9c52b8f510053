/*
 * Groups deployed automation plugins that use an external JMS receiver by their source destination
 * and starts scheduled pollers that move messages from each destination onto the internal events
 * queue. startListening first calls stopListening, then rebuilds the grouping map and calls
 * createListeners. createListeners sizes a scheduled pool and registers one or more
 * JMSMessageForwarder tasks per group, kept in allRunnables so stopListening can flag each to stop
 * before the pool shuts down. Each forwarder run receives a batch of messages in a user
 * transaction, copies each to the events queue, and commits, or rolls back if forwarding failed.
 */
package oracle.communications.ordermanagement.automation.plugin;

import com.metasolv.oms.automationMap.x2001.x11.x23.AutomationPlugIn;
import com.metasolv.oms.automationMap.x2001.x11.x23.ExternalReceiver;
import com.metasolv.oms.automationMap.x2001.x11.x23.JMSDestination;
import com.metasolv.oms.automationMap.x2001.x11.x23.MessageReceiver;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.view.rule.helper.JMSHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.util.ApplicationTargetVersion;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExternalReceiverManager {

	private static final Log LOG = LogFactory.getLog(ExternalReceiverManager.class);

	/**
	 * Default batch size for one transaction when the MaxMessagePerTransaction parameter is not
	 * set; a full batch makes run start another transaction at once.
	 */
	private static final int DEFAULT_MAX_MESSAGES_PER_TXN = 10;
	private static final double DEFAULT_LISTENERS_PER_DESTINATION_RATIO = 1.0;

	/**
	 * Milliseconds the first receive of each transaction blocks waiting for a message before the
	 * batch ends empty.
	 */
	private static final int DEFAULT_MAX_MESSAGE_WAIT_TIME = 5000; // 5 seconds

	/**
	 * The deployment list from the latest startListening call, also scanned by needToStartListener
	 * when comparing JNDI names.
	 */
	private Collection<AutomationPluginDeployment> plugins;

	// Connection Factory JNDI name + JMS Destination + messageSelector => External Receiver Automation Plugins
	private final Map<MultiKey<String>, Collection<AutomationPluginDeployment>> externalReceiverPluginsByDest = new HashMap<>();

	/**
	 * Every forwarder scheduled by createListeners, kept so stopListening can set each one's stop
	 * flag.
	 */
	private final Collection<JMSMessageForwarder> allRunnables = new ArrayList<>();

	private ScheduledExecutorService executor = null;

	/**
	 * Guards stopListening, so a call before any start, or a second stop, does nothing.
	 */
	private boolean running = false;

	/**
	 * The destination JNDI name is always added to the key first, so index 0 reads it back for log
	 * messages.
	 */
	private static final int JMS_JNDI_KEY_INDEX = 0;
	private static final String TARGET_VERSION_735 = "7.3.5";

	/**
	 * Returns true only when this deployment's cartridge targets 7.3.5 or later and no deployment
	 * in the list that holds an equal JNDI name targets an earlier version. A target
	 * application that fails to parse means no listener.
	 */
	private boolean needToStartListener(Collection<AutomationPluginDeployment> plugins, AutomationPluginDeployment plugin, ApplicationTargetVersion targetVersion735) {
		// Each call looks up cartridge metadata again, both for this deployment and inside the
		// loop for every deployment whose JNDI name matches.
		CartridgeDef pluginCartridge = MetaDataManager.getMetaData().getCartridge(
				plugin.getPlugin().getCartridgeNamespace(),
				plugin.getPlugin().getCartridgeVersion());
		ApplicationTargetVersion pluginAppTargetVersion = ApplicationTargetVersion
				.parseTargetVersion(pluginCartridge.getTargetApplication());
		if (pluginAppTargetVersion != null) {
			int comparePluginAppVersion = pluginAppTargetVersion.compareTo(targetVersion735);
			// A result other than -1 means equal or newer; a cartridge targeting exactly 7.3.5
			// compares as 0 and passes.
			if (comparePluginAppVersion != -1) {
				// The loop also visits the deployment itself, which already passed the version
				// check, so only other matching deployments can force false.
				for (AutomationPluginDeployment pluginDeployment : plugins) {
					// This compares String contents, not their references.
					if (Objects.equals(pluginDeployment.getPluginJndiName(), plugin.getPluginJndiName())) {
						CartridgeDef pluginCartridge1 = MetaDataManager.getMetaData().getCartridge(
								pluginDeployment.getPlugin().getCartridgeNamespace(),
								pluginDeployment.getPlugin().getCartridgeVersion());
						ApplicationTargetVersion anyOtherTargetVersion = ApplicationTargetVersion
								.parseTargetVersion(pluginCartridge1.getTargetApplication());
						boolean foundTargetVerLessThan735 = (anyOtherTargetVersion.compareTo(targetVersion735) == -1);
						if (foundTargetVerLessThan735) {
							return false;
						}
					}
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Rebuilds everything from the given deployments; stopping first keeps a restart from adding a
	 * second set of forwarders on top of those already scheduled.
	 */
	public void startListening(Collection<AutomationPluginDeployment> plugins) throws Exception {
		// need to make sure we are not already running or else we will be adding listeners that were already added.
		stopListening();

		this.plugins = plugins;
		// Both collections are cleared so groups and forwarders from an earlier start do not carry
		// over.
		externalReceiverPluginsByDest.clear(); // prepare
		allRunnables.clear();

		ApplicationTargetVersion targetVersion735 = ApplicationTargetVersion.parseTargetVersion(TARGET_VERSION_735);

		// Preprocessing - organize plugins by destinations
		for (AutomationPluginDeployment pluginDeployment : this.plugins) {
			AutomationPlugIn plugin = pluginDeployment.getPlugin();
			// Only deployments whose receive element is an ExternalReceiver get a poller.
			if (plugin.getReceive() instanceof ExternalReceiver) {

				if (needToStartListener(plugins, pluginDeployment, targetVersion735)) {

					ExternalReceiver receiver = (ExternalReceiver) plugin.getReceive();
					MessageReceiver messageReceiver = receiver.getJmsSource();
					JMSDestination dest = messageReceiver.getFrom();

					// Has external receiver been already grouped?
					Collection<String> keys = new ArrayList<>();

					// skip creation of external receiver for OSM internal queue
					if ("mslv/oms/oms1/internal/jms/events".equals(dest.getJndiName())) {
						// Forwarders send to this same destination, so a poller here would resend
						// each message into the queue it was read from.
						continue;
					}

					// Deployments sharing JNDI name, optional connection factory and optional
					// selector end up under one key and so share one set of pollers.
					keys.add(dest.getJndiName());

					if (dest.isSetConnectionFactory()) {
						keys.add(dest.getConnectionFactory()); // CF goes in as key or not at all
					}

					if (messageReceiver.isSetMessagePropertySelector()) {
						keys.add(messageReceiver.getMessagePropertySelector()); // messageSelector goes in as key or not at all
					}

					// MultiKey compares its parts by content, so a fresh key built from the same
					// strings finds the existing group.
					MultiKey<String> key = new MultiKey<>(keys.toArray(new String[0]));

					Collection<AutomationPluginDeployment> pluginsForThisQueue = externalReceiverPluginsByDest
							.get(key);

					if (pluginsForThisQueue == null) {
						pluginsForThisQueue = new ArrayList<>();
						// A second key with equal content is stored; lookups match it the same
						// way.
						externalReceiverPluginsByDest.put(new MultiKey<>(keys.toArray(new String[0])),
								pluginsForThisQueue);
					}
					pluginsForThisQueue.add(pluginDeployment);
				}
			}
		}

		// If createListeners throws, running stays false.
		createListeners();

		running = true;
	}

	public void stopListening() {
		// Locks on the class object, so stop calls on any instance of this manager run one at a
		// time.
		synchronized (ExternalReceiverManager.class) {

			if (running) {

				LOG.info("Stopping JMS External Receiver Listener - Running");

				if (executor != null) {
					for (JMSMessageForwarder forwarder : allRunnables) {
						// Flags stop the drain loops inside runs already in progress; shutdown
						// then stops further scheduled runs.
						forwarder.stopForwarding();
					}
					executor.shutdown();

					try {
						// Waits at most ten seconds; a run still blocked in receive may outlast
						// it, and an interrupt ends the wait early.
						executor.awaitTermination(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						// do nothing
					}
				}

				LOG.info("Stopping JMS External Receiver Listener - Completed");

				running = false;
			}
		}

	}

	private void createListeners() throws Exception {
		MetaDataManager metaData = MetaDataManager.getMetaData();
		// A fractional ratio sets both pool size and, through the loop below, listener count: 1.5
		// gives two forwarders per destination, because counter 0 and 1 are both below 1.5.
		double listenersPerDest = metaData.getParameterAsDouble(
				"oracle.communications.ordermanagement.automation."
						+ "ListenersPerDestinationRatio", 1);

		// With fewer than ten groups, five extra threads are added: three groups at ratio 1.0 give
		// a pool of 3 * 1.0 + 5 = 8 threads.
		int offset = (externalReceiverPluginsByDest.size() < 10) ? 5 : 0;
		executor = Executors.newScheduledThreadPool((int) (externalReceiverPluginsByDest.size() * listenersPerDest + offset));
		StringBuilder buff = new StringBuilder();
		buff.append(
				"Starting JMS listeners for external receiver automation plugins on the following queues:");
		buff.append(SystemUtils.LINE_SEPARATOR).append(SystemUtils.LINE_SEPARATOR);
		for (MultiKey<String> key : externalReceiverPluginsByDest.keySet()) {
			buff.append(key.getKey(JMS_JNDI_KEY_INDEX));
			buff.append(SystemUtils.LINE_SEPARATOR);
		}
		LOG.info(buff);

		// Milliseconds: each forwarder first runs one second after scheduling, and each later run
		// starts 1 ms after the previous one ends.
		long initialDelay = 1000;
		long delay = 1;

		for (Map.Entry<MultiKey<String>, Collection<AutomationPluginDeployment>> entry : externalReceiverPluginsByDest
				.entrySet()) {
			for (int counter = 0; counter < listenersPerDest; counter++) {

				try {

					Collection<AutomationPluginDeployment> eventType = entry.getValue();

					if (CollectionUtils.isNotEmpty(eventType)) {
						// Every deployment in a group produced the same key, so the first one
						// supplies the group's destination, factory and selector.
						AutomationPluginDeployment pluginDeployment = eventType.iterator().next();

						AutomationPlugIn plugin = pluginDeployment.getPlugin();
						ExternalReceiver receiver = (ExternalReceiver) plugin.getReceive();
						MessageReceiver messageReceiver = receiver.getJmsSource();
						JMSDestination dest = messageReceiver.getFrom();

						String jndiName = dest.getJndiName(); // mandatory
						String connectionFactory;
						if (dest.isSetConnectionFactory()) {
							connectionFactory = dest.getConnectionFactory();
						} else {
							// A null factory or selector is passed to JMSHelper.instance as is.
							connectionFactory = null; // default to JMSHelper default
						}

						String messageSelector;
						if (messageReceiver.isSetMessagePropertySelector()) {
							messageSelector = messageReceiver.getMessagePropertySelector();
						} else {
							messageSelector = null; // don't set selectors
						}

						JMSMessageForwarder runnable = new JMSMessageForwarder(jndiName,
								connectionFactory, messageSelector);
						allRunnables.add(runnable);
						// Fixed delay, not fixed rate, so runs of one forwarder never overlap; run
						// catches its own exceptions, so one failed run does not end the schedule.
						executor.scheduleWithFixedDelay(runnable, initialDelay, delay,
								TimeUnit.MILLISECONDS);
					}
				} catch (Exception x) {
					// A failure affects only this listener; the loop goes on to the remaining
					// counters and destinations.
					LOG.error("Unable to start JMS listener on ["
							+ entry.getKey().getKey(JMS_JNDI_KEY_INDEX) + "]", x);
				}
			}
		}
	}

	/**
	 * One polling task bound to a destination, connection factory and message selector; the
	 * scheduler calls run repeatedly until stopForwarding is called and the pool shuts down.
	 */
	class JMSMessageForwarder implements Runnable {
		/**
		 * Checked only between receives, so clearing it ends the current batch early but not a
		 * receive already blocking.
		 */
		private boolean running = true;

		private final String connectionFactory;

		private final String sourceJMSDestinationJndi;

		private final String messageSelector;

		public JMSMessageForwarder(String sourceJMSDestinationJndi, String connectionFactory,
				String messageSelector) throws Exception {

			this.connectionFactory = connectionFactory;
			this.sourceJMSDestinationJndi = sourceJMSDestinationJndi;
			this.messageSelector = messageSelector;

		}

		@Override
		public void run() {
			try {
				if (LOG.isDebugEnabled()) {
					LOG.debug(
							"Checking for messages on queue " + this.sourceJMSDestinationJndi);
				}

				JMSHelper listenHelper = null;
				// A helper is obtained on every run, and the two limits below are read each run,
				// so parameter changes apply without a restart.
				listenHelper = JMSHelper.instance(this.connectionFactory,
						this.sourceJMSDestinationJndi, this.messageSelector);

				int maxMessagePerTrans = MetaDataManager.getMetaData()
						.getParameterAsInt("oracle.communications.ordermanagement.automation."
								+ "MaxMessagePerTransaction", DEFAULT_MAX_MESSAGES_PER_TXN);

				int maxMessageWaitTime = MetaDataManager.getMetaData()
						.getParameterAsInt("oracle.communications.ordermanagement.automation."
								+ "MaxMessageWaitTime", DEFAULT_MAX_MESSAGE_WAIT_TIME);
				int messagesProcessedInTxn;

				// Each pass is one transaction. With a limit of 10 and 23 queued messages, passes
				// forward 10, 10 and 3, and the third ends the loop because 3 is not 10.
				do {
					messagesProcessedInTxn = 0;

					UserTransaction txn = RequestProcessorSupport.getUserTransaction();
					// Without a transaction nothing is received; the loop ends and the next
					// scheduled run tries again.
					if (txn == null) {
						LOG.error("Error - cannot create user transaction to forward JMS messages. jndiName["
								+ listenHelper.getDestination() + "] factory["
								+ listenHelper.getFactoryName() + "]");
						break;
					}

					txn.begin();
					boolean rollbackTransaction = false; 
					try {

						//wait for the message  
						Message message = listenHelper.receive(maxMessageWaitTime);
						// An empty wait leaves the count at zero, ending both loops for this run.
						if (message != null) {
							forwardMessageToEventQueue(message, listenHelper.getDestination());
							messagesProcessedInTxn++;

							// After the first message the queue is drained without blocking until
							// it is empty, the limit is reached, or the forwarder is stopped.
							do {
								message = listenHelper.receiveNoWait();
								if (message != null) {
									forwardMessageToEventQueue(message, listenHelper.getDestination());
									messagesProcessedInTxn++;
								}
							} while (this.running && messagesProcessedInTxn < maxMessagePerTrans
									&& message != null);
						}

						if (LOG.isDebugEnabled() && messagesProcessedInTxn > 0) {
							LOG.debug("Forwarded " + messagesProcessedInTxn + " messages "
									+ "on queue " + listenHelper.getDestination());
						}
					} catch (Throwable x) {
						// Any throwable, even an Error, marks the transaction for rollback; the
						// finally block then ends it either way.
						rollbackTransaction = true; 
						LOG.error("Error forwarding JMS messages, jndiName["
								+ listenHelper.getDestination() + "] factory["
								+ listenHelper.getFactoryName() + "]", x);

					} finally {
						//rollback the transaction if exception occurred else commit the transaction
						finalizeLocalTransaction(txn, rollbackTransaction);			

					}
					// if the current message was the max message per transaction allowed - loop again.
				} while (this.running && messagesProcessedInTxn == maxMessagePerTrans);

			} catch (Exception x) {
				// Also catches the OMSException that finalizeLocalTransaction throws, which ends
				// this run's loop.
				LOG.error("Failed to forward messages from JMS destination["
						+ ObjectUtils.defaultIfNull(this.sourceJMSDestinationJndi, "null") + "]", x);
			}
		}

		/**
		 * Only sets the flag; the task stays scheduled until the executor is shut down.
		 */
		public void stopForwarding() {
			this.running = false;
		}
	}

	private void forwardMessageToEventQueue(Message message, String originatingJndiName)
			throws JMSException {

		// The copy carries the source JNDI name so the receiver of the events queue can tell which
		// external destination the message came from.
		JMSHelper jmsHelper = JMSHelper.instance("mslv/oms/oms1/internal/jms/events");
		Message messageToRedeliver = jmsHelper.copyMessage(message);
		messageToRedeliver.setStringProperty("ORACLE_OSM_JMS_JNDI_NAME",
				originatingJndiName);

		// If not already there, set the original message ID
		if ( ! messageToRedeliver.propertyExists("ORACLE_OSM_MESSAGEID")) {
			// An existing ID property is kept, so a message forwarded more than once keeps its
			// first ID rather than the ID of the latest copy.
			messageToRedeliver.setStringProperty("ORACLE_OSM_MESSAGEID", message.getJMSMessageID());
		}

		JMSHelper helper = JMSHelper.instance("mslv/oms/oms1/internal/jms/events");
		helper.sendMessageNoResponse(messageToRedeliver);

	}

	/**
	 * finalizeLocalTransaction - <b>Description</b> Finalizes the user transaction. When called the transaction status will be
	 * checked and various actions will be taken based on the status.
	
	 * 
	 * @param localTransaction -
	 *            user transaction
	 * @param exceptionCaught
	 *            -Based on this exception back to appropriate transaction with roleback or commit
	 * @throws OMSException 
	
	 * @see javax.transaction.Status
	 */
	private static void finalizeLocalTransaction(UserTransaction localTransaction, boolean exceptionCaught) throws OMSException {

		// A null transaction is ignored.
		if (localTransaction != null) {
			int status;
			try {
				status = localTransaction.getStatus();
				switch (status) {
					// If expected transaction status return normal 
					case Status.STATUS_ACTIVE:
						// Only an active transaction is committed, and only when no forwarding
						// error was seen; otherwise it is rolled back.
						if (exceptionCaught) {
							localTransaction.rollback();
						if (LOG.isDebugEnabled())
							LOG.debug("Transaction rollback, status =  " + status);
						} else {
							localTransaction.commit();
						}
						break;
					// These statuses can no longer commit, so each is rolled back whether or not
					// an error was caught.
					case Status.STATUS_MARKED_ROLLBACK:
					case Status.STATUS_ROLLEDBACK:
					case Status.STATUS_UNKNOWN:	
					case Status.STATUS_ROLLING_BACK:						
						localTransaction.rollback();
						if (LOG.isDebugEnabled())
							LOG.debug("Transaction rollback, status = " + status);
						break;
					// Other statuses, such as committed or no transaction, take no action.
					default:
						if (LOG.isDebugEnabled())
							LOG.debug("No Action Taken Transaction status = " + status);
				}
			} catch (Exception x) {
				LOG.error("Exception during tranaction finalization", x);
				// Any failure while reading status, committing or rolling back is logged and
				// rethrown as OMSException to the caller.
				throw new OMSException(x.getLocalizedMessage(), x);
			}
		}
	}


}
