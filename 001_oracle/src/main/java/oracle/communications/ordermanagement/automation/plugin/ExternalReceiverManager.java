/*
 * Groups automation plug-in deployments that receive through an external JMS receiver by source
 * destination, connection factory and message selector, then runs scheduled forwarders that move
 * messages from each source into the internal event destination. startListening first stops any
 * running forwarders, rebuilds the groups and then calls createListeners, which sizes one
 * scheduled thread pool and schedules forwarders for each group. stopListening signals each
 * forwarder and shuts that pool down. Each forwarder run receives messages in batches, one user
 * transaction per batch, and sends a copy of every message with its origin recorded.
 * finalizeLocalTransaction then commits or rolls back each batch.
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

  /** Logging */
  private static final Log LOG = LogFactory.getLog(ExternalReceiverManager.class);

  /** Default maximum number of messages to receive per transaction. */
  private static final int DEFAULT_MAX_MESSAGES_PER_TXN = 10;

  /** Default ratio of listeners to destinations. */
  private static final double DEFAULT_LISTENERS_PER_DESTINATION_RATIO = 1.0;

  /** Default value for Maximum Message Wait time in milliseconds.  This is the number of milliseconds that
   * we should wait for a message during each listener loop iteration. */
  private static final int DEFAULT_MAX_MESSAGE_WAIT_TIME = 5000; // 5 seconds

  /**
   * Deployments from the latest startListening call; replaced on each restart.
   */
  private Collection<AutomationPluginDeployment> plugins;
  /**
   * Groups of external-receiver deployments, keyed by destination JNDI name plus connection
   * factory and message selector when they are set; createListeners gives each key its own
   * forwarders.
   */
  private final Map<MultiKey<String>, Collection<AutomationPluginDeployment>> externalReceiverPluginsByDest = new HashMap<>();

  /**
   * Every forwarder scheduled by createListeners, kept so stopListening can signal each one;
   * cleared on restart.
   */
  private final Collection<JMSMessageForwarder> allRunnables = new ArrayList<>();

  /**
   * Created anew by each createListeners call and null until the first start.
   */
  private ScheduledExecutorService executor = null;

  /**
   * stopListening only shuts things down when this is true, and startListening sets it only after
   * createListeners returns.
   */
  private boolean running = false;

  /**
   * The JNDI name is always added to a key first, so part 0 is the destination name used in log
   * lines.
   */
  private static final int JMS_JNDI_KEY_INDEX = 0;
  private static final String TARGET_VERSION_735 = "7.3.5";

  /**
   * Returns true only if the plugin's cartridge targets version 7.3.5 or later and no deployment
   * with the same plugin JNDI name targets an earlier version.
   */
  private boolean needToStartListener(Collection<AutomationPluginDeployment> plugins, AutomationPluginDeployment plugin, ApplicationTargetVersion targetVersion735) { 
      CartridgeDef pluginCartridge = MetaDataManager.getMetaData().getCartridge(plugin.getPlugin().getCartridgeNamespace(), plugin.getPlugin().getCartridgeVersion());
      ApplicationTargetVersion pluginAppTargetVersion = ApplicationTargetVersion.parseTargetVersion(pluginCartridge.getTargetApplication());
      // If the cartridge's target application cannot be parsed, no listener is started for this
      // deployment.
      if(pluginAppTargetVersion != null) {
    	  
          // Compare the version   
          int comparePluginAppVersion = pluginAppTargetVersion.compareTo(targetVersion735);

          // Any compareTo result other than -1 counts as 7.3.5 or later.
          if(comparePluginAppVersion != -1) {
        	  
              for (AutomationPluginDeployment pluginDeployment : plugins) { 
                  // This compares string content, so any deployment with an equal JNDI name
                  // matches. The plug-in being checked always matches itself.
                  if(Objects.equals(pluginDeployment.getPluginJndiName(), plugin.getPluginJndiName())) { 
                      CartridgeDef pluginCartridge1 = MetaDataManager.getMetaData().getCartridge(pluginDeployment.getPlugin().getCartridgeNamespace(), pluginDeployment.getPlugin().getCartridgeVersion()); 
                      ApplicationTargetVersion  anyOtherTargetVersion = ApplicationTargetVersion.parseTargetVersion(pluginCartridge1.getTargetApplication());

                      // parseTargetVersion can return null here; such a deployment is not counted.
                      boolean foundTargetVerLessThan735 = anyOtherTargetVersion != null && anyOtherTargetVersion.compareTo(targetVersion735) == -1;
                      if(foundTargetVerLessThan735) { 
                    	  return false;
                      } 
                  }
              }
              // No deployment with the same JNDI name targets an earlier version, so this
              // deployment gets a listener.
              return true;
          } else { 
              return false; 
          }
      }
      return false; 
  }
  
  public void startListening( Collection<AutomationPluginDeployment> plugins ) throws Exception{
    // Stopping first means a second call replaces the previous forwarders and thread pool instead
    // of adding to them.
    stopListening();
    this.plugins = plugins;
    externalReceiverPluginsByDest.clear();
    allRunnables.clear();
    ApplicationTargetVersion targetVersion735 = ApplicationTargetVersion.parseTargetVersion(TARGET_VERSION_735);

    for (AutomationPluginDeployment pluginDeployment : this.plugins){
      AutomationPlugIn plugin = pluginDeployment.getPlugin();

      // Deployments whose receive side is not an ExternalReceiver, or that fail the version check,
      // are left out of every group.
      if (plugin.getReceive() instanceof ExternalReceiver && needToStartListener(plugins, pluginDeployment, targetVersion735)){
        ExternalReceiver receiver = (ExternalReceiver) plugin.getReceive();
        MessageReceiver messageReceiver = receiver.getJmsSource();
        JMSDestination dest = messageReceiver.getFrom();
        Collection<String> keys = new ArrayList<>();
        
       // Forwarded messages are sent to this internal event destination, so a listener on it would
       // receive this class's own output; such deployments are skipped.
       if ("mslv/oms/oms1/internal/jms/events".equals(dest.getJndiName())){
          continue;
        }
        keys.add(dest.getJndiName());

        // A deployment reading queue Q with factory F and no selector gets key (Q, F); a second
        // deployment with the same values joins the same group.
        if (dest.isSetConnectionFactory()) keys.add(dest.getConnectionFactory());
        if (messageReceiver.isSetMessagePropertySelector()) keys.add(messageReceiver.getMessagePropertySelector());
        MultiKey<String> key = new MultiKey<>((keys.toArray(new String[]{})));
        Collection<AutomationPluginDeployment> pluginsForThisQueue = externalReceiverPluginsByDest.get(key);
        if (pluginsForThisQueue == null){
          pluginsForThisQueue = new ArrayList<>();
          externalReceiverPluginsByDest.put(new MultiKey<>(keys.toArray(new String[] {})), pluginsForThisQueue);
        }
        pluginsForThisQueue.add(pluginDeployment);
      }
    }

    // If createListeners throws, running stays false.
    createListeners();
    running = true;
  }

  public void stopListening(){
    // Locks on the class object, so stop calls on all instances run one at a time.
    synchronized(ExternalReceiverManager.class){
      if (running){
        LOG.info("Stopping JMS External Receiver Listener - Running");
        if (executor != null) {
          // Forwarders are signalled before shutdown so that a run in progress stops batching
          // after its current transaction instead of starting another.
          for (JMSMessageForwarder forwarder : allRunnables){
            forwarder.stopForwarding();
          }
          executor.shutdown();
          try {
            // Waits at most 10 seconds for running forwarders to return; an interrupt ends the
            // wait and is swallowed.
            executor.awaitTermination(10L, TimeUnit.SECONDS);
          } catch (InterruptedException e){
            // ignore
          }
        }
        LOG.info("Stopping JMS External Receiver Listener - Completed");
        running = false;
      }
    }
  }

  private void createListeners() throws Exception{
    double listenersPerDest = MetaDataManager.getMetaData().getParameterAsDouble("oracle.communications.ordermanagement.automation.ListenersPerDestinationRatio", DEFAULT_LISTENERS_PER_DESTINATION_RATIO);
    int destinationCount = externalReceiverPluginsByDest.size();
    // The pool size is the number of groups times the ratio, truncated, plus 5 spare threads when
    // there are fewer than 10 groups: 3 groups at ratio 1.0 give 5 + 3 = 8 threads, while 12
    // groups give 12.
    int offset = destinationCount < 10 ? 5 : 0; // extra threads when there are few destinations
    executor = Executors.newScheduledThreadPool(offset + (int)(destinationCount * listenersPerDest));
    StringBuilder buff = new StringBuilder();
    buff.append("Starting JMS listeners for external receiver automation plugins on the following queues:");
    buff.append(SystemUtils.LINE_SEPARATOR).append(SystemUtils.LINE_SEPARATOR);
    for (MultiKey<String> key : externalReceiverPluginsByDest.keySet()){
      buff.append(key.getKey(JMS_JNDI_KEY_INDEX));
      buff.append(SystemUtils.LINE_SEPARATOR);
    }
    LOG.info(buff);

    for (Map.Entry<MultiKey<String>, Collection<AutomationPluginDeployment>> entry : externalReceiverPluginsByDest.entrySet()){
      // Comparing the int counter with the double ratio rounds the count up: a ratio of 1.0 gives
      // one forwarder per group, and 1.5 allows counter 0 and 1, so two.
      for (int counter = 0 ; counter < listenersPerDest; counter++){
        try {
          Collection<AutomationPluginDeployment> eventType = entry.getValue();
          if (CollectionUtils.isNotEmpty(eventType)){
            // Every deployment in a group shares the key's destination, factory and selector, so
            // the first one supplies the settings.
            AutomationPluginDeployment pluginDeployment = eventType.iterator().next();
            AutomationPlugIn plugin = pluginDeployment.getPlugin();
            ExternalReceiver receiver = (ExternalReceiver) plugin.getReceive();
            MessageReceiver messageReceiver = receiver.getJmsSource();
            JMSDestination dest = messageReceiver.getFrom();
            String jndiName = dest.getJndiName();
            String connectionFactory = dest.isSetConnectionFactory() ? dest.getConnectionFactory() : null;
            String messageSelector = messageReceiver.isSetMessagePropertySelector() ? messageReceiver.getMessagePropertySelector() : null;
            JMSMessageForwarder runnable = new JMSMessageForwarder(jndiName, connectionFactory, messageSelector);
            // Each forwarder starts one second after scheduling and runs again 1 ms after each run
            // returns.
            allRunnables.add(runnable);
            // schedule message forwarder to run
            executor.scheduleWithFixedDelay(runnable, 1000L, 1L, TimeUnit.MILLISECONDS);
          }
        } catch (Exception x){
          // A failure for one group is logged and the loop moves on, so the other groups still get
          // listeners.
          LOG.error("Unable to start JMS listener on [" + entry.getKey().getKey(JMS_JNDI_KEY_INDEX) + "]", x);
        }
      }
    }
  }


  /**
   *  Receives messages from an external JMS destination and forwards them to the
   *  internal event queue.
   */
  class JMSMessageForwarder implements Runnable {
    /**
     * Cleared by stopForwarding and checked between messages and between transactions, not during
     * a blocking receive.
     */
    private boolean running = true;
    private final String connectionFactory ;
    private final String sourceJMSDestinationJndi;
    private final String messageSelector;

    /**
     * connectionFactory and messageSelector are null when the plug-in does not set them.
     */
    public JMSMessageForwarder(String sourceJMSDestinationJndi, String connectionFactory, String messageSelector) throws Exception {
      this.connectionFactory = connectionFactory;
      this.sourceJMSDestinationJndi = sourceJMSDestinationJndi;
      this.messageSelector = messageSelector;
    }

    @Override
    public void run(){
      try{
        if (LOG.isDebugEnabled()) LOG.debug("Checking for messages on queue " + sourceJMSDestinationJndi);
        // The helper and both parameters are read on every scheduled run, not once per forwarder.
        JMSHelper listenHelper = JMSHelper.instance(connectionFactory, sourceJMSDestinationJndi, messageSelector);
        int maxMessagePerTrans = MetaDataManager.getMetaData().getParameterAsInt(
            "oracle.communications.ordermanagement.automation.MaxMessagePerTransaction", DEFAULT_MAX_MESSAGES_PER_TXN);
        int maxMessageWaitTime = MetaDataManager.getMetaData().getParameterAsInt(
            "oracle.communications.ordermanagement.automation.MaxMessageWaitTime", DEFAULT_MAX_MESSAGE_WAIT_TIME);

        int messagesProcessedInTxn;
        // Drain the queue until there are no more messages to process.
        // For each listener loop iteration, the messages are consumed in one transaction.
        do {
          // With the default batch size of 10 and 25 waiting messages, the transactions carry 10,
          // 10 and 5 messages; 5 is below the limit, so the run ends.
          messagesProcessedInTxn = 0;
          UserTransaction txn = RequestProcessorSupport.getUserTransaction();
          // Without a transaction nothing is received and this run ends; the executor tries again
          // at the next scheduled run.
          if (txn == null) {
            LOG.error("Error - cannot create user transaction to forward JMS messages. "
                    +"jndiName[" + listenHelper.getDestination() + "] "
                    +"factory[" + listenHelper.getFactoryName() + "]");
            return;
          }
          txn.begin();
          boolean rollbackTransaction = false;
          try {
            // Only the first receive blocks, for up to maxMessageWaitTime; the rest use
            // receiveNoWait, so a batch ends as soon as the source is empty.
            Message message = listenHelper.receive(maxMessageWaitTime);
            if (message != null) {
              forwardMessageToEventQueue(message, listenHelper.getDestination());
              messagesProcessedInTxn++;
              do {
                message = listenHelper.receiveNoWait();
                if (message != null) {
                  forwardMessageToEventQueue(message, listenHelper.getDestination());
                  messagesProcessedInTxn++;
                }
              } while (running && messagesProcessedInTxn  < maxMessagePerTrans && message != null);
            }
            if (LOG.isDebugEnabled()) {
              if(messagesProcessedInTxn  > 0){
                LOG.debug("Forwarded " + messagesProcessedInTxn + " messages on queue " + listenHelper.getDestination());
              }
            }
          } catch (Throwable x){
            // Any failure, Errors included, sets the flag, so finalizeLocalTransaction rolls back
            // an active transaction instead of committing it.
            rollbackTransaction = true;
            LOG.error("Error forwarding JMS messages, jndiName[" + listenHelper.getDestination() + "] "
                +"factory[" + listenHelper.getFactoryName() + "]", x);
          } finally {
            // Runs even after a failure; if finalization throws OMSException, it reaches the outer
            // catch and ends this run.
            finalizeLocalTransaction(txn, rollbackTransaction);
          }
        } while (running && messagesProcessedInTxn  == maxMessagePerTrans);
      } catch (Exception x){
        // Catches failures from the helper lookup, txn.begin and finalization, so a failed run is
        // logged here instead of escaping to the executor.
        LOG.error("Failed to forward messages from JMS destination[" + ObjectUtils.defaultIfNull(sourceJMSDestinationJndi, "null") + "]", x);
      }
    }

    public void stopForwarding(){
      // Does not interrupt a blocking receive; the forwarder sees the flag only after that receive
      // returns.
      running = false;
    }
  }

  private void forwardMessageToEventQueue(Message message, String originatingJndiName) throws JMSException{
    JMSHelper jmsHelper = JMSHelper.instance("mslv/oms/oms1/internal/jms/events");
    // Properties are set on the copy returned by copyMessage, and that copy is what gets sent.
    Message messageToRedeliver = jmsHelper.copyMessage(message);

    // Records which source destination the message was read from.
    messageToRedeliver.setStringProperty("ORACLE_OSM_JMS_JNDI_NAME", originatingJndiName);

    // A message that already carries ORACLE_OSM_MESSAGEID keeps it; otherwise the JMS ID of the
    // received message is used.
    if (!messageToRedeliver.propertyExists("ORACLE_OSM_MESSAGEID")){
      messageToRedeliver.setStringProperty("ORACLE_OSM_MESSAGEID", message.getJMSMessageID());
    }

    JMSHelper.instance("mslv/oms/oms1/internal/jms/events").sendMessageNoResponse(messageToRedeliver);
  }
  
  /**
   * The status decides the outcome: an active transaction commits unless exceptionCaught is true,
   * and a transaction that is marked for rollback, rolling back, rolled back or unknown is rolled
   * back. Any other status, such as committed or no transaction, is only logged. A null
   * transaction is ignored, and failures are rethrown as OMSException.
   */
  private static void finalizeLocalTransaction(UserTransaction localTransaction, boolean exceptionCaught) throws OMSException
  {
      if (localTransaction != null)
      {
          try {
              int status = localTransaction.getStatus();
              switch (status)
              {
                  case Status.STATUS_ACTIVE:
                      //Transaction is still active: roll back if an exception was caught, otherwise commit.
                      if (exceptionCaught) {
                          localTransaction.rollback();
                          if (LOG.isDebugEnabled()) LOG.debug("Transaction rollback, status =  " + status);
                      } else {
                          localTransaction.commit();
                      }
                      break;

                      //Transaction in the below case have failed, rollback them    
                  case Status.STATUS_MARKED_ROLLBACK:
                  case Status.STATUS_ROLLEDBACK:
                  case Status.STATUS_UNKNOWN:
                  case Status.STATUS_ROLLING_BACK:
                      localTransaction.rollback();
                      if (LOG.isDebugEnabled()) LOG.debug("Transaction rollback, status = " + status);
                      break;
                  default:
                      if (LOG.isDebugEnabled()) LOG.debug ("No Action Taken Transaction status = " + status);
                      break;
              }
          } catch (Exception x) {
              LOG.error("Exception during tranaction finalization", x);
              throw new OMSException(x.getLocalizedMessage(), x);
          }

      }
  }
}
