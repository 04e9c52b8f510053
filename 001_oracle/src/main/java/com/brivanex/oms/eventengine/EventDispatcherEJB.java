/*
 * Polls database event tables inside container transactions. Each pending row becomes a JMS object
 * message or an internal behavior message, which is sent before the row is deleted. Results are
 * reported as SUCCESS, FAIL and SKIPPED counts in a PollerResult. ejbCreate opens one JMS
 * connection, session and producer per bean instance; every send reuses them and ejbRemove closes
 * them. Each poller binds the transaction context, limits its query to this cluster member's slot
 * range, skips non-local orders, stops at the processing time limit and clears the context in a
 * finally block. setUpMessage picks a message builder from the event type's first character, and
 * the register and unregister methods write or remove a cartridge's event subscriptions through
 * stored-procedure proxies.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.behavior.BehaviorMessage;
import com.brivanex.oms.behavior.BehaviorUtils;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.dataaccesslayer.StoredProcedureProxy;
import com.brivanex.oms.handler.cluster.ClusterMemberSlotRange;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.transition.JMSEventSQLData;
import com.brivanex.oms.handler.transition.JMSThreadSQLData;
import com.brivanex.oms.handler.util.OrderEventHelper;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.j2ee.EJBTransactionContext;
import com.brivanex.oms.j2ee.TransactionHelper;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.workgroup.Task;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.automation.deploy.AutomatorInfo;
import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.ordermanagement.eventengine.CreateOrderEvent;
import oracle.communications.ordermanagement.eventengine.EventDispatcherLocal;
import oracle.communications.ordermanagement.eventengine.EventDispatcherRemote;
import oracle.communications.ordermanagement.eventengine.PollerResult;
import oracle.communications.ordermanagement.eventengine.PollerResult.ResultStatus;
import oracle.communications.ordermanagement.eventengine.PollerResultImpl;
import oracle.communications.ordermanagement.helper.ExceptionHelper;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.notification.NotificationDefinition;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.notification.impl.JMSDataChangeEventData;
import oracle.communications.ordermanagement.privilegedoperations.PrivilegedOperationsLocal;

import org.apache.commons.lang3.Range;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * EventDispatcherEJB
 * 
 * This is the Event dispatcher implementation, the stateless session bean behind
 * {@link EventDispatcherLocal} and {@link EventDispatcherRemote}. Each poller call runs in a
 * container transaction of its own.
 * 
 */
@Stateless(name = "EventDispatcherBean")
public class EventDispatcherEJB implements SessionBean, EventDispatcherLocal, EventDispatcherRemote {

   private static final long serialVersionUID = 3834596491171215672L;

   /**
    * Order history id that, for an event of type R, sends setUpMessage to the system-based
    * notification builder rather than the task-based one.
    */
   private static final long NO_HIST_ID = -1;

   private static final Log LOG = LogFactory.getLog(EventDispatcherEJB.class);

   /**
    * Entity name property value for task events; it is also the catalog logger's category for task
    * registrations and for every unregistration.
    */
   private static final String TASK = "Task";
   /**
    * Entity name property value for every notification message built here, and the logging
    * category for notification registrations.
    */
   public static final String NOTIFICATION = "Notification";
   /**
    * Value put into NOTIFICATION_PROPERTY when the notification's E_MAIL column reads Y.
    */
   private static final String EMAIL = "Email";

   /**
    * Names of string properties set on outgoing messages; processAutomationEvents reads three of
    * them back to log each send.
    */
   public static final String ENTITY_NAME_PROPERTY = "ENTITY_NAME_PROPERTY";
   public static final String MNEMONIC_PROPERTY = "MNEMONIC_PROPERTY";
   public static final String NOTIFICATION_PROPERTY = "NOTIFICATION_PROPERTY";
   public static final String SYSTEM_INTERACTION_NOTIFICATION = "SystemInteraction";

   /**
    * DISPATCH_TYPE_PROPERTY is set to DISPATCH_TYPE[0] only when an event definition's dispatch
    * type equals EVENT. EVENT_TO_STRING carries the payload's toString for the send log.
    */
   public static final String DISPATCH_TYPE_PROPERTY = "DISPATCH_TYPE_PROPERTY";
   public static final String EVENT_TO_STRING = "EVENT_TO_STRING";

   /**
    * Compared with the third column of the event definition row in
    * setUpTransitionalNotificationMessage.
    */
   public static final int EVENT = 2;

   public static final String DISPATCH_TYPE[] = { "EVENT" };
   /**
    * Prefix of transitional notification mnemonics, which join this mark, the source, the type and
    * the milestone mnemonic with hyphens.
    */
   public static final String ORDER_NOTIFICATION_MARK = "om:on";
   /**
    * A notification definition mnemonic that contains this mark makes setUpTaskEventMessage build
    * a task notification instead of a task event.
    */
   public static final String TASK_NOTIFICATION_MARK = "om:tn";

   // processing-timelimit is the maximum amount of time (in ms) that the
   // event engine is allowed to search the database for messages to send
   private static final String PROCESSING_TIMELIMIT = "java:comp/env/processing-timelimit";
   /**
    * Twenty-five seconds. Each poller stops taking new rows once this much time has passed since
    * it started.
    */
   private static final long PROCESSING_TIMELIMIT_DEFAULT = 25000L;

   /**
    * Column names of the automation event result set, read by toJMSEventSQLData and directly by
    * processAutomationEvents.
    */
   private static final String EVENT_ID = "EVENT_ID";
   private static final String EVENT_TYPE = "EVENT_TYPE";
   private static final String ORDER_SEQ_ID = "ORDER_SEQ_ID";
   private static final String ORDER_HIST_ID = "ORDER_HIST_ID";
   private static final String EXECUTION_MODE = "EXECUTION_MODE";
   private static final String NOTIFICATION_ID = "NOTIFICATION_ID";
   private static final String NOTIFICATION_HIST_ID = "NOTIFICATION_HIST_ID";
   private static final String EVENT_DEF_ID = "EVENT_DEF_ID";
   private static final String CARTRIDGE_ID = "CARTRIDGE_ID";
   private static final String PRIORITY = "PRIORITY";
   private static final String TASK_ID = "TASK_ID";

   /**
    * State mnemonic under which the public registerTaskEvent stores a task automation event.
    */
   private static final String RECEIVED = "received";

   /**
    * Event type character for which setUpTaskEventMessage builds a CreateOrderEvent instead of a
    * plain TaskEvent.
    */
   private static final char CREATE_ORDER_TASK_EVENT_TYPE = 'K';

   /**
    * JMS resources are created once in ejbCreate and shared by every call on this bean instance;
    * ejbRemove closes them in reverse order of creation.
    */
   private Connection connection = null;
   private Session session = null;
   private MessageProducer producer = null;
   /**
    * Milliseconds each poller may run before it stops and, in most pollers, reports its work as
    * not complete.
    */
   private long processingTimelimit = PROCESSING_TIMELIMIT_DEFAULT;

   /**
    * Names of environment entries whose string values are themselves JNDI names, resolved in a
    * second lookup.
    */
   private static final String EVENT_TOPIC_JNDI_NAME = "EVENT_TOPIC_JNDI_NAME";
   private static final String CONNECTION_FACTORY_JNDI_NAME = "CONNECTION_FACTORY_JNDI_NAME";
   private static final String JAVA_ENV_NAME = "java:comp/env/";

   /**
    * Static, so all instances share it; each ejbCreate assigns it again. refreshCache and
    * refreshLocalServerCache call through it.
    */
   private static PrivilegedOperationsLocal priviledgeOperations = null;
   
   /**
    * Container context set before ejbCreate. The pollers bind it to the transaction context and
    * call setRollbackOnly on it when a run must be undone.
    */
   private SessionContext ctx = null;

   private static final String CANNOT_FIND_NOTIFICATION = "Can not find NotificationDefinition for: ";
   private static final String CANNOT_FIND_TASK = "Can not find Task for [taskId,taskType]: ";
   /**
    * Message prefix of send failures. processTaskAssignmentEvents checks whether a caught
    * OMSException's message starts with it, to count that exception as FAIL instead of rethrowing
    * it.
    */
   private static final String FAIL_TO_SEND_BEHAVIOUR = "Fail to send a message to the internal behavior queue due to ";

   /**
    * Closes the producer, then the session, then the connection. Each close error is swallowed so
    * that the later resources are still closed.
    */
   public void ejbRemove() {
      if (producer != null) {
         try {
            producer.close();
         } catch (JMSException ex) {
         }
      }
      if (session != null) {
         try {
            session.close();
         } catch (JMSException ex) {
         }
      }
      if (connection != null) {
         try {
            connection.close();
         } catch (JMSException ex) {
         }
      }
   }

   public void setSessionContext(SessionContext ctx) {
      this.ctx = ctx;
   }

   /**
    * ejbCreate
    * 
    * This is the method where we do initialization.
    * 
    * @throws CreateException
    */
   public void ejbCreate() throws CreateException {

         // Steps run in dependency order: time limit, connection factory, destination, connection,
         // session, producer, privileged operations bean and metadata. Any failure is logged and
         // rethrown as a CreateException that keeps the original exception as its cause.
         Context jndiCtx = null;
         try {
            jndiCtx = new InitialContext();
            processingTimelimit = getProcessingTimelimit(jndiCtx);
            ConnectionFactory factory = getConnectionFactory(jndiCtx);
            Destination destination = getEventDestination(jndiCtx);
            connection = createConnection(factory, destination);
            session = createSession(connection);
            producer = createMessageProducer(session, destination);
            priviledgeOperations = (PrivilegedOperationsLocal) jndiCtx.lookup(PrivilegedOperationsLocal.PORTABLE_JNDI_NAME);

            // The returned metadata is discarded; an exception from this call fails creation like
            // the lookups above.
            MetaDataManager.getMetaData();
         }
         catch (NamingException e) {
            LOG.error(e.getLocalizedMessage(), e);
            throw (CreateException)ExceptionHelper.initializeExceptionCause(new CreateException(e.getMessage()), e);
         }
         catch (JMSException e) {
            LOG.error(e.getLocalizedMessage(), e);
            throw (CreateException)ExceptionHelper.initializeExceptionCause(new CreateException(e.getMessage()), e);
         }
         catch (Exception e) {
            LOG.error(e.getLocalizedMessage(), e);
            throw (CreateException)ExceptionHelper.initializeExceptionCause(new CreateException(e.getMessage()), e);
         }
         finally {
            // The naming context is closed after success and failure alike, and an error while
            // closing it is ignored.
            if (jndiCtx != null)
               try {
                  jndiCtx.close();
               } catch (NamingException e) {
               }
         }
   }

   /**
    * Reads processing-timelimit from the environment as an Integer. A missing entry or a negative
    * value yields the 25000 ms default, while zero is kept. For example, 60000 gives 60000 ms and
    * -1 gives 25000 ms.
    */
   private long getProcessingTimelimit(Context jndi) {
      Integer value = null;
      try {
         value = (Integer) jndi.lookup(PROCESSING_TIMELIMIT);
      }
      catch (NamingException ex) {
         return PROCESSING_TIMELIMIT_DEFAULT;
      }
      long aProcessingTimelimit = value.longValue();
      if(aProcessingTimelimit < 0)
         return PROCESSING_TIMELIMIT_DEFAULT;

      return aProcessingTimelimit;
   }

   /**
    * The connection is not started here; the bean only sends, and sending does not require a
    * started connection.
    */
   private Connection createConnection(ConnectionFactory factory, Destination destination) throws JMSException {
      return factory.createConnection();
   }

   private Session createSession(Connection connection) throws JMSException {
      // Non-transacted session with automatic acknowledgement, so sends are not grouped into a JMS
      // session transaction.
      return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
   }

   private MessageProducer createMessageProducer(Session session, Destination destination) throws JMSException {
      return session.createProducer(destination);
   }

   /**
    * The producer's priority is set from the message first, because MessageProducer.send(Message)
    * stamps the producer's default priority onto the message. Without this step, the priority the
    * builders set with setJMSPriority would be lost.
    */
   private void sendMessage(Message message) throws JMSException {
      String dispatchProperty = message.getStringProperty(DISPATCH_TYPE_PROPERTY);
      producer.setPriority(message.getJMSPriority());
      producer.send(message);
   }

   private Destination getEventDestination(Context jndiCtx) throws NamingException {
      // Reads the topic's JNDI name from the bean environment, then looks up the destination under
      // that name.
      String eventDestinationName = (String) jndiCtx.lookup(JAVA_ENV_NAME + EVENT_TOPIC_JNDI_NAME);
      return (Destination) jndiCtx.lookup(eventDestinationName);
   }

   private ConnectionFactory getConnectionFactory(Context jndiCtx) throws NamingException {
      // Same two-step lookup as the destination, here for the connection factory.
      String connectionFactoryName = (String) jndiCtx.lookup(JAVA_ENV_NAME + CONNECTION_FACTORY_JNDI_NAME);
      return (ConnectionFactory) jndiCtx.lookup(connectionFactoryName);
   }

   /**
    * The transaction context is cleared only if this call bound it, leaving a caller's context
    * untouched.
    */
   private static void clearTransactionContext(boolean newTransaction) {
      if (newTransaction) {
         TransactionHelper.getTransactionHelper().clearTransactionContext(false);
      }
   }

   /**
    * Iterate through JMSEvent table and dispatch JMSEvent messages. This method
    * will only process events until processingTimelimit has been reached; the
    * work is then reported as not complete, so that the poller calls again.
    * SUCCESS counts the events dispatched and removed, FAIL the events that
    * could not be dispatched (they stay in the table), SKIPPED the events of
    * orders owned by another cluster member. When the transaction is rolled
    * back no event counts as dispatched.
    */
   @Override
   public PollerResult processAutomationEvents() throws OMSException {

      // The deadline is fixed once at the start, and every loop test compares the current time
      // against it.
      long processingEndTime = System.currentTimeMillis() + processingTimelimit;
      PollerResultImpl result = new PollerResultImpl();

      ResultSet rs = null;
      int count = 0;
      int failed = 0;
      int skipped = 0;
      long eventID;
      long orderID;
      long orderHistID;
      long orderViewSequenceId = -1;    
      long notificationId = -1;

      DeleteJMSEventProxy deleteEventsProxy = null;
      GetJMSEventsProxy getJMSEventsProxy = null;

      // True only when this call bound the context, so the outer finally clears only a context
      // this call set.
      boolean newTransaction = EJBTransactionContext.bind(ctx);
      try{

          // Retrieve event messages 
         try {
            // The slot range and high-activity order ids let the stored procedure limit rows to
            // this cluster member; the third argument passes an empty list of id ranges.
            ClusterMemberSlotRange clusterMemberSlotRange = BusinessRequestBalancer.instance().getClusterMemberSlotRange();
            Long[] highActivityOrders = BusinessRequestBalancer.instance().getLocalHighActivityOrders();
            // The id list is built only at debug level, and a null array is logged as NULL.
            if (LOG.isDebugEnabled()) {
                StringBuffer buf = new StringBuffer();
                if (highActivityOrders != null) {
                    for (int i = 0; i < highActivityOrders.length; i++) {
                        buf.append(highActivityOrders[i] + " ");
                    }
                } else {
                    buf.append("NULL");
                }
                LOG.debug("High activity orders: " + buf);
            }
            // Kept in a variable so the finally block can close the proxy after the result set.
            getJMSEventsProxy = new GetJMSEventsProxy(clusterMemberSlotRange, highActivityOrders, Collections.<Range<Long>>emptyList());
            rs = getJMSEventsProxy.execute();
            // One delete proxy serves every event, and removeJMSEvent resets its keys for each
            // row. In the loop test, rs.next() runs before the time check. So when the deadline
            // has passed, one fetched row is left unprocessed and stays in the table for the next
            // poll.
            deleteEventsProxy = new DeleteJMSEventProxy();

            // For each event found
            while (rs.next() && System.currentTimeMillis() < processingEndTime) {
               // fetch the event data
               try {
                    // The order id is read first because the locality test decides whether the
                    // rest of the row is used at all.
                    orderID = rs.getLong(ORDER_SEQ_ID);

                    // Only process the event if the order is local
                    if (!BusinessRequestBalancer.instance().isOrderLocal(orderID)) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Retrieved and ignoring event for order[" + orderID + "] owned by remote cluster member");
                        }
                        // Skipped rows are not deleted, so they stay in the table for the member
                        // that owns the order.
                        skipped++;
                        continue;
                    }

                    // Use local member to listen to order's txn completion
                    BusinessRequestBalancer.instance().addOrderToTransaction(orderID);

                    // A fresh message per event, created from the shared session; setUpMessage
                    // fills it and may return null instead.
                    ObjectMessage message = session.createObjectMessage();

                    // Set Message contents based on entity type

                    JMSEventSQLData eventData = toJMSEventSQLData(rs);
                    // toJMSEventSQLData above turns a column read error into an OMSException,
                    // which the catch below counts as one failed event.
                    notificationId = rs.getLong(NOTIFICATION_ID);
                    //retrieve OrderViewId From NotificationDefinition
                    if (notificationId != -1 && MetaDataManager.getMetaData().getNotificationDefinition(notificationId) != null) {
                        // The notification's workgroup view id is stored on the event data below.
                        // A notification id of -1, or one without a definition, skips this lookup.
                        orderViewSequenceId = MetaDataManager.getMetaData().getNotificationDefinition(notificationId).getWorkgroupViewID();
                    }

                    if(LOG.isDebugEnabled()){
                        LOG.debug("Using View ID [" + orderViewSequenceId + "] for Notification ID [" + notificationId + "]");
                    }

                    eventData.setOrderViewSeqId(orderViewSequenceId);
                    // setUpMessage returns null for a notification without an email row. Nothing
                    // is sent, yet the row is still deleted and counted as SUCCESS below.
                    message = setUpMessage(eventData, message);
                    if (message != null) {
                        // Logged before the send, from the properties the builder set; a property
                        // the builder did not set is logged as null.
                        OMSCatalogLogger.logSendEvent(message.getStringProperty(ENTITY_NAME_PROPERTY),
                                message.getStringProperty(MNEMONIC_PROPERTY) + " AND " + NOTIFICATION_PROPERTY + ":"
                                        + message.getStringProperty(NOTIFICATION_PROPERTY), message.getStringProperty(EVENT_TO_STRING));
                        // A JMSException from the send leaves the loop and marks the whole run for
                        // rollback in the catch below.
                        sendMessage(message);
                    }

                    orderHistID = rs.getLong(ORDER_HIST_ID);
                    eventID = rs.getLong(EVENT_ID);

                    // The row is deleted only after its message has been handed to the producer. A
                    // delete failure surfaces as a ProxyException, which also rolls back the whole
                    // run.
                    if (removeJMSEvent(deleteEventsProxy, orderID, orderHistID, eventID)) {
                        count++;
                    }
                } catch (OMSException e) {
                    // An OMSException from a single event is logged and counted, and its row is
                    // not deleted. The loop then continues with the next event in the same
                    // transaction.
                    OMSCatalogLogger.logOMSException(e);
                    failed++;
                }

            }
            // The loop also ends when the time limit is reached; events may then be left.
            result.setWorkComplete(System.currentTimeMillis() < processingEndTime);
         } catch (JMSException e) {
            // A JMS, SQL or proxy error marks the transaction for rollback, which undoes every
            // delete of this run. SUCCESS is therefore reset to zero, and FAIL grows by one
            // however many events were handled.
            ctx.setRollbackOnly();
            OMSCatalogLogger.logOMSException(e);
            count = 0;
            failed++;
         } catch (SQLException e) {
            ctx.setRollbackOnly();
            OMSCatalogLogger.logOMSException(e);
            count = 0;
            failed++;
         } catch (ProxyException e) {
            ctx.setRollbackOnly();
            OMSCatalogLogger.logOMSException(e);
            count = 0;
            failed++;
         }
         finally{
            // Closes the result set before both proxies on every path; close errors are logged,
            // never thrown.
            try {
               if (rs != null)
                  rs.close();
            } catch (SQLException ex) {
               LOG.warn("Cannot close LockProxy result set", ex);
            }
            proxyCleanUp(getJMSEventsProxy);
            proxyCleanUp(deleteEventsProxy);
         }
      }
      finally{
         clearTransactionContext(newTransaction);
      }
      // Example: ten rows are fetched; two are for remote orders, one raises an OMSException and
      // seven are sent and deleted. That gives SUCCESS 7, FAIL 1 and SKIPPED 2.
      result.add(ResultStatus.SUCCESS, count);
      result.add(ResultStatus.FAIL, failed);
      result.add(ResultStatus.SKIPPED, skipped);
      return result;
   }

   /**
    * Turns the pending task invocations (om_jms_thread) into internal behavior
    * messages until processingTimelimit has been reached. SUCCESS counts the
    * invocations sent and removed, SKIPPED those of orders owned by another
    * cluster member; a failure to send rolls the transaction back and counts
    * as FAIL, with no invocation sent.
    */
   @Override
   public PollerResult processTaskAssignmentEvents() throws OMSException {

      // Deadline fixed once; as in the automation poller, the loop tests it only after fetching
      // each row.
      long processingEndTime = System.currentTimeMillis() + processingTimelimit;
      PollerResultImpl result = new PollerResultImpl();

      ResultSet rs = null;
      int count = 0;
      int failed = 0;
      int skipped = 0;
      GetTaskAssignmentEventProxy getTaskAssignmentproxy = null;
      DeleteTaskAssignmentEventProxy delTaskAssignmentproxy = null;

      boolean newTransaction = EJBTransactionContext.bind(ctx);
      try{
         // Retrieve pending task invocations
         BehaviorUtils bu = null;
         try {
            // Rows are limited to this member's slot range and its local high-activity orders, as
            // in the other pollers.
            ClusterMemberSlotRange clusterMemberSlotRange = BusinessRequestBalancer.instance().getClusterMemberSlotRange();
            delTaskAssignmentproxy = new DeleteTaskAssignmentEventProxy();
            getTaskAssignmentproxy = new GetTaskAssignmentEventProxy(clusterMemberSlotRange,
                                                                     BusinessRequestBalancer.instance().getLocalHighActivityOrders());
            rs = getTaskAssignmentproxy.execute();
            while (rs.next() && System.currentTimeMillis() < processingEndTime) {
               // The behavior queue connection is opened lazily on the first row, so a poll that
               // finds no rows opens none. A failure to open it becomes a prefixed OMSException,
               // which the catch below counts as FAIL.
               if (bu == null) {
                  try {
                     bu = new BehaviorUtils();
                     bu.createQueueConnection();
                  } catch (Exception ex) {
                     OMSCatalogLogger.logOMSException(ex);
                     throw new OMSException(FAIL_TO_SEND_BEHAVIOUR + ex.getMessage());
                  }
               }

               long orderId = rs.getLong("ORDER_SEQ_ID");

               // Only process the event if the order is local
               if (!BusinessRequestBalancer.instance().isOrderLocal(orderId)) {
                   LOG.info("Retrieved and ignoring event for order[" + orderId + "] owned by remote cluster member");
                   // Skipped rows are left in the table for the member that owns the order.
                   skipped++;
                   continue;
               }

               // Use this member to listen for for order's txn completion
               BusinessRequestBalancer.instance().addOrderToTransaction(orderId);

                // The history id, behavior id, task id and task type of the invocation, all from
                // the same row.
                long orderHistId = rs.getLong("HIST_SEQ_ID");
               long behaviorId = rs.getLong("BEHAVIOR_ID");
               long taskId = rs.getLong("TASK_ID");
               String taskType = rs.getString("TASK_TYPE");

               // The order is loaded for the row's history id; its priority, view template and
               // execution mode feed the behavior message.
               Order order = OrderViewAndData.getOrderByHistoryId(OrderCacheManager.NO_ORDER_DATA_FORMAT, MetaDataManager.getMetaData(), orderId, orderHistId, false, "", true, true);
               try {
                  // A task missing from metadata throws inside this try, so it is handled exactly
                  // like a failed send.
                  Task tmptask = MetaDataManager.getMetaData().getTask(taskId, taskType);
                  if(tmptask == null)
                    throw new OMSException("Can not find Task for [taskId,taskType]: " + taskId + "," + taskType);
                  
                  //get task behavioru priority from task and order template from order
                  short priority = order.getOrderViewTemplate().getOrderTypeNSource().checkPriorityInRange((short)(order.getPriority() + tmptask.getPriorityOffset()));
                  // Priority is the order priority plus the task's priority offset, narrowed to
                  // short and passed through checkPriorityInRange. For example, order priority 5
                  // with offset 2 gives 7 before the range check.
                  bu.sendMessage_internal(new BehaviorMessage(orderId, orderHistId, behaviorId, taskId, taskType, "A", false, order.getExecutionMode()), priority);
               }
               catch (Exception ex) {
                  // Any failure here marks the transaction for rollback and ends the loop with a
                  // prefixed OMSException. Earlier deletes are undone, and the result reports
                  // SUCCESS 0 and FAIL 1.
                  OMSCatalogLogger.logOMSException(ex);
                  ctx.setRollbackOnly();
                  throw new OMSException(FAIL_TO_SEND_BEHAVIOUR + ex.getMessage());
               }
               // The row is deleted by order id, history id and thread id, and only after its
               // behavior message has been sent.
               delTaskAssignmentproxy.setOrderId(orderId);
               delTaskAssignmentproxy.setOrderHistId(orderHistId);
               delTaskAssignmentproxy.setThreadId(rs.getLong("THREAD_ID"));
               delTaskAssignmentproxy.execute();
               count++;
            }
            // The loop also ends when the time limit is reached; invocations may then be left.
            result.setWorkComplete(System.currentTimeMillis() < processingEndTime);
         } catch (SQLException e) {
            ctx.setRollbackOnly();
            OMSCatalogLogger.logOMSException(e);
            count = 0;
            failed++;
         } catch (ProxyException e) {
            ctx.setRollbackOnly();
            OMSCatalogLogger.logOMSException(e);
            count = 0;
            failed++;
         } catch (OMSException e) {
            // Only send failures carry the prefix and become a FAIL count; any other OMSException
            // raised in the loop propagates to the caller.
            if (e.getMessage() != null && e.getMessage().startsWith(FAIL_TO_SEND_BEHAVIOUR)) {
               ctx.setRollbackOnly();
               count = 0;
               failed++;
            }
            else {
               throw e;
            }
         } finally {
            // The queue connection is closed before the result set and the proxies, on every path.
            if (bu != null) {
               bu.closeQueueConnection();
               bu = null;
            }
            try {
               if (rs != null)
                  rs.close();
            } catch (SQLException ex) {
            }
            proxyCleanUp(delTaskAssignmentproxy);
            proxyCleanUp(getTaskAssignmentproxy);

         }
      }
      finally{
         clearTransactionContext(newTransaction);
      }
      result.add(ResultStatus.SUCCESS, count);
      result.add(ResultStatus.FAIL, failed);
      result.add(ResultStatus.SKIPPED, skipped);
      return result;
   }

   /**
    * Check for orders that have no more transitions and need to be completed
    * (the orders whose grace period is over). The check gives no count of the
    * orders it completes, so the result carries none.
    */
   @Override
   public PollerResult processGracePeriodEvents() throws OMSException {
      boolean newTransaction = EJBTransactionContext.bind(ctx);
      try{
         try {
            ClusterMemberSlotRange clusterMemberSlotRange = BusinessRequestBalancer.instance().getClusterMemberSlotRange();
            // OrderTransactionHelper selects and transitions the orders itself, using the same
            // slot range and high-activity orders as the other pollers.
            OrderTransactionHelper.checkForOrdersToTransition(OrderEventHelper.instance(), clusterMemberSlotRange, BusinessRequestBalancer.instance().getLocalHighActivityOrders());               
         }
         catch (OMSException e) {
            // Both kinds of failure mark the transaction for rollback and reach the caller; SQL
            // errors are first wrapped in an OMSException.
            ctx.setRollbackOnly();
            throw e;
         }
         catch (SQLException x) {
            ctx.setRollbackOnly();
            throw new OMSException("Failed to check for orders to transition", x);
         }
      }
      finally{
         clearTransactionContext(newTransaction);
      }
      return new PollerResultImpl();
   }

   /**
    * Process any pending order state change txn completion events until
    * processingTimelimit has been reached. SUCCESS counts the events sent and
    * removed, SKIPPED those of orders owned by another cluster member; any
    * failure rolls the transaction back and counts as FAIL, with no event sent.
    */
   @Override
   public PollerResult processPendingStateEvents() throws OMSException {

      // Deadline fixed once; this loop checks it before each event rather than after a fetch.
      long processingEndTime = System.currentTimeMillis() + processingTimelimit;
      PollerResultImpl result = new PollerResultImpl();
      int count = 0;
      int failed = 0;
      int skipped = 0;

      boolean newTransaction = EJBTransactionContext.bind(ctx);
      try{
         try {
            ClusterMemberSlotRange clusterMemberSlotRange = BusinessRequestBalancer.instance().getClusterMemberSlotRange();
            
            // The metadata and the thread's XML format factory are obtained once and reused for
            // every cached order lookup below.
            MetaData metaData = MetaDataManager.getMetaData();
            XMLDataFormatFactory xmlFormatFactory = XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory();

            // One delete proxy serves every event and is closed in the inner finally block.
            DelOrderStatePendingEventProxy proxy = new DelOrderStatePendingEventProxy();
            try {
               for (GetOrderStatePendingEventsProxy.OrderStateChangeEvent event : GetOrderStatePendingEventsProxy.getPendingEvents(clusterMemberSlotRange, BusinessRequestBalancer.instance().getLocalHighActivityOrders(), Collections.<Range<Long>>emptyList())) {
                  //If we have reached processing end time, break the loop so that other pending events can be run
                  if (System.currentTimeMillis() > processingEndTime) {
                      // The test uses greater-than and runs before an event is touched, so the
                      // first event reached after the deadline stays pending. Work is marked
                      // incomplete only on this path.
                      LOG.info(" Processing End Time has been Reached ");
                      result.setWorkComplete(false);
                      break;
                  }
                  //Process the event only if the order is local
                  if (!BusinessRequestBalancer.instance().isOrderLocal(event.getOrderId())) {
                      LOG.info("Retrieved and ignoring event for order[" + event.getOrderId() + "] owned by remote cluster member");
                      // Skipped events stay pending for the member that owns the order.
                      skipped++;
                      continue;
                  }
                  //Listen to order's txn completion by this member
                  BusinessRequestBalancer.instance().addOrderToTransaction(event.getOrderId()); 

                  // The pending row is deleted before the events are sent; any later failure rolls
                  // back the whole run, this delete included.
                  proxy.setOrderId(event.getOrderId());
                  proxy.setStateHistChangeId(event.getStateChangeHistId());
                  proxy.execute();
                  CachedOrder cachedOrder;
                  try {
                     // A SQL error while reading the cached order becomes an OMSException that
                     // names the order.
                     cachedOrder = OrderViewAndData.getCachedOrder(metaData, xmlFormatFactory, event.getOrderId());
                  }
                  catch (SQLException x) {
                     throw new OMSException("Error sending events for order [" + event.getOrderId() + "]", x);
                  }

                  // The state change event carries COMPLETED as the new state in every case. The
                  // old state, author and both dates come from the pending event, the rest from
                  // the cached order.
                  OrderEventHelper.instance().sendStateChangeEvent(event.getTxnCompleteDate(), // Completed Date
                        event.getOrderId(), // Order ID        
                        cachedOrder.getOrderTypeNSource().getOrderType(), // Order Type       
                        cachedOrder.getOrderTypeNSource().getOrderSource(), // Order Source 
                        cachedOrder.getReference(), // Order Reference 
                        cachedOrder.getPriority(), // Order Priority 
                        event.getOldState(), // Old State    
                        OrderState.Type.COMPLETED, // New State
                        event.getTxnStartDate(), // Created Date
                        event.getAuthor(), // Author   
                        null); // Reason

                  // If there was an amendment queued, the amendment is abandoned and new events sent
                  if (cachedOrder.hasQueuedAmendment()) {
                     // When the order still holds a queued amendment, an abandoned event is sent
                     // listing that single amendment id, dated now.
                     List<Long> idList = new ArrayList<Long>();
                     idList.add(cachedOrder.getAmendmentOrderId());
                     OrderEventHelper.instance().sendAmendmentsAbandonedEvent(new Date(), // abandoned date
                           event.getOrderId(),                     // orderID
                           cachedOrder.getOrderTypeNSource().getOrderType(),     // orderTypeSeqID
                           cachedOrder.getOrderTypeNSource().getOrderSource(), // orderSourceSeqID
                           cachedOrder.getReference(),               // orderReference
                           cachedOrder.getPriority(),                     // priority
                           cachedOrder.getAmendmentUsername(),     // username
                           idList,                                 // List of amendments
                           "Amendment abandoned because the order has completed" // Reason for abandon
                                 );
                  }
                  // Counted only after every send for this event has returned.
                  count++;
               }
            }
            finally {
               try {
                  // The delete proxy is closed even when the loop throws, and a failure to close
                  // it is only logged.
                  proxy.close();
               }
               catch (Exception x) {
                  LOG.warn("Cannot close " + proxy.getClass().getName(), x);
               }
            }
         }
         catch (Exception x) {
            // Any exception, checked or unchecked, rolls back the run and is not rethrown; the
            // caller sees only SUCCESS 0 and FAIL 1.
            ctx.setRollbackOnly();
            count = 0;
            failed++;
         }
      }
      finally{
         clearTransactionContext(newTransaction);
      }
      result.add(ResultStatus.SUCCESS, count);
      result.add(ResultStatus.FAIL, failed);
      result.add(ResultStatus.SKIPPED, skipped);
      return result;
   }

   /**
    * Poison records. The event tables keep a status column (see the Update*StatusProxy classes)
    * and the pollers select only rows whose status is null, but the code defines no status value
    * for a failed row and no rule for when a row counts as failed. So nothing is marked here: an
    * event that fails stays in its table and is taken up again by the next poll. The result is
    * empty and complete, which ends the poller's run.
    */
   @Override
   public PollerResult failAutomationEvents() throws OMSException {
      return new PollerResultImpl();
   }

   /**
    * This method takes an input a collection of JMS messages to send to the JMS
    * broker for delivery to registered mdb's.
    * 
    */
   public int processEvents(Collection<JMSEventSQLData> events, Collection<JMSThreadSQLData> threads) throws OMSException {
      // Sends the given events over the JMS topic first, then the given behavior invocations,
      // inside the caller's transaction context. There is no time limit, and locality is only
      // logged at debug level. Each order is still registered with the balancer for transaction
      // completion.
      int count = 0;
      
      boolean newTransaction = EJBTransactionContext.bind(ctx);
      try{ 
         try {
            // For each event found
            Iterator it = events.iterator();
            while (it.hasNext()) {
               // fetch the event data
               JMSEventSQLData event = (JMSEventSQLData) it.next();
               // Each event gets its own message from the shared session.
               ObjectMessage message = session.createObjectMessage();
               try {
                  // Set Message contents based on entity type
                  if (LOG.isDebugEnabled()) {
                      // Check to see if the local member is handling the transition
                      LOG.debug("Creating event for order[" + event.getOrderID() + "] - memberLocal[" + BusinessRequestBalancer.instance().isOrderLocal(event.getOrderID()) + "]");
                  }
                  // Use local member to listen to order's txn completion
                  BusinessRequestBalancer.instance().addOrderToTransaction(event.getOrderID());
                  // A null from setUpMessage, for a disabled notification, means the event is
                  // passed over without a send.
                  message = setUpMessage(event, message);
                  if (message != null)
                     sendMessage(message);
               }
               catch (OMSException e) {
                  // An OMSException from one event is logged and ends the whole call, so later
                  // events and all behavior invocations are not sent.
                  OMSCatalogLogger.logOMSException(e);
                  throw e;
               }
            }
         } catch (JMSException e) {
            // A JMS failure rolls the transaction back and reaches the caller as an OMSException
            // with the JMS exception as its cause.
            OMSCatalogLogger.logOMSException(e);
            ctx.setRollbackOnly();
            throw new OMSException(e.getMessage(), e);
         }

         // For each behavior invoked
         BehaviorUtils bu = null;
         try {
            // The behavior queue connection is opened only when at least one invocation is
            // present.
            if (threads.iterator().hasNext()) {
               try {
                  bu = new BehaviorUtils();
                  bu.createQueueConnection();
               } catch (Exception ex) {
                  OMSCatalogLogger.logOMSException(ex);
                  throw new OMSException(FAIL_TO_SEND_BEHAVIOUR + ex.getMessage());
               }
            }
            Iterator it = threads.iterator();
            while (it.hasNext()) {
               JMSThreadSQLData thread = (JMSThreadSQLData) it.next();

               long orderId = thread.getOrderID();
               long orderHistId = thread.getOrderHistID();
               long behaviorId = thread.getBehaviorID();
               long taskId = thread.getTaskID();
               String taskType = thread.getTaskType();

               // Use this member to listen for for order's txn completion
               BusinessRequestBalancer.instance().addOrderToTransaction(thread.getOrderID());
               // The order for the invocation's history id supplies the priority, the view
               // template and the execution mode.
               Order order = OrderViewAndData.getOrderByHistoryId(OrderCacheManager.NO_ORDER_DATA_FORMAT, MetaDataManager.getMetaData(), thread.getOrderID(), thread.getOrderHistID(), false, "",
                     true, true);
               try {
                  Task tmptask = MetaDataManager.getMetaData().getTask(taskId, taskType);
                  if(tmptask == null)
                     throw new OMSException("Can not find Task for [taskId,taskType]: " + taskId + "," + taskType);
                  
                  //get task behavioru priority from task and order template from order
                  short priority = order.getOrderViewTemplate().getOrderTypeNSource().checkPriorityInRange((short)(order.getPriority() + tmptask.getPriorityOffset()));
                  // Priority is computed as in processTaskAssignmentEvents: order priority plus
                  // the task offset, checked against the order type and source range.
                  bu.sendMessage_internal(new BehaviorMessage(orderId, orderHistId, behaviorId, taskId, taskType, "A", false, order.getExecutionMode()),
                        priority);
               }
               catch (Exception ex) {
                  // Any failure, a missing task included, is logged and rethrown with the
                  // send-failure prefix, which ends the call.
                  OMSCatalogLogger.logOMSException(ex);
                  throw new OMSException(FAIL_TO_SEND_BEHAVIOUR + ex.getMessage());
               }
            }
         } catch (OMSException e) {
            if (e.getMessage() != null && e.getMessage().startsWith(FAIL_TO_SEND_BEHAVIOUR))
               throw e;
            else {
               throw e;
            }
         } finally {
            // The queue connection is closed on every path.
            if (bu != null) {
               bu.closeQueueConnection();
               bu = null;
            }
         }
      }
      finally{
         clearTransactionContext(newTransaction);
      }
      return count;
   }

   /**
    * Has no body; calling it registers nothing.
    */
   public void registerNotificationAutomationEvents() {

   }

   /**
    * Register task automation event with event engine
    */
   public void registerTaskEvent(String mnemonic, Collection<TaskExecutionMode.Type> executionModes, String jndiName, String namespace, String version) throws OMSException {
      // Resolves the cartridge by namespace and version and fails with an OMSException when none
      // exists. It then registers the task under the received state, with the JNDI name in the
      // notification name slot.
      OMSCatalogLogger.logRegisterEvent(TASK, mnemonic, jndiName);
      CartridgeDef c = MetaDataManager.getMetaData().getCartridge(namespace, version);
      if (c == null) {
         throw new OMSException("Can not find Cartridge for the namespace:" + namespace + " Version:" + version);
      }
      registerTaskEvent(RECEIVED, mnemonic, executionModes, jndiName, c.getID());
   }

   /**
    * Unregister task automation event with event engine
    *
    * Failures are logged and not thrown; an unknown cartridge is ignored.
    */
   public void unregisterTaskEvent(String mnemonic, String jndiName, String namespace, String version) throws OMSException {
      OMSCatalogLogger.logUnregisterEvent(TASK, mnemonic, jndiName);
      CartridgeDef c = MetaDataManager.getMetaData().getCartridge(namespace, version);
      if (c == null) {
         return;
      }
      UnregisterProxy unregisterProxy = null;
      try {
         // The registration is removed by the normalized JNDI name and the cartridge id; the
         // mnemonic is used only for logging.
         String tempMnemonic = AutomatorInfo.normalizeJNDIName(jndiName);
         unregisterProxy = new UnregisterProxy(tempMnemonic, c.getID());
         unregisterProxy.execute();
      } catch (ProxyException e) {
         OMSCatalogLogger.logOMSException(e);
         return;
      } finally {
         proxyCleanUp(unregisterProxy);
      }
   }

   /**
    * Register notification automation event with the order milestone event id
    * 
    * @param type - Order Type
    * @param source - Order Source
    * @param milestone - Order Milestone to register for notifications against
    * @param jndiName - jndi name of the queue were to send the messages
    * @param namespace - The cartridge where the order type and source are defined.
    * @throws OMSException
    */
   public void registerOrderNotificationEvent(String type, String source, String milestone, String jndiName, String namespace, String version,
         String taskForViewMnemonic) throws OMSException {
      OMSCatalogLogger.logRegisterEvent(NOTIFICATION, type + "/" + source + "/" + milestone, jndiName);

      // The milestone name is mapped to its enum value, then to the character stored in the
      // database.
      char milestoneCode = OrderNotification.OrderMilestoneEventType.valueAsType(milestone).dbValue();
      CartridgeDef c = MetaDataManager.getMetaData().getCartridge(namespace,version);
      long cartridgeId = c.getID();      
      // Stays -1, meaning no view, unless a task mnemonic is given and that task has a view
      // template for this type and source.
      long viewId = -1;
      Task task = null;
      ViewTemplate viewTemp = null;
      if (taskForViewMnemonic != null) {
         task = MetaDataManager.getMetaData().getTask(taskForViewMnemonic, cartridgeId);      
         viewTemp = task.getViewFor(type, source);      
         if (viewTemp != null) {
            viewId = viewTemp.getID();
         } else {
            viewId = -1;
         }   
      }
      if(LOG.isDebugEnabled()){
         LOG.debug("View mnemonic is : "+taskForViewMnemonic+" viewID used is: "+viewId);
      }
     
      RegisterOrderNotificationProxy registerOrderNotificationProxy = null;

      GetOrderNotificationProxy notifyProxy = null;
      ResultSet rs = null;
      try {
         // Checks first for an existing registration of this type, source, milestone and
         // cartridge, so a second call does not register twice. The first column of the first row
         // is the event id.
         notifyProxy = new GetOrderNotificationProxy(MetaDataManager.getMetaData().getOrderType(type,cartridgeId).getID(), MetaDataManager.getMetaData().getOrderSource(
                     source,cartridgeId).getID(), milestoneCode, c.getID());
         
         rs = notifyProxy.execute();
         long event_id=-1;
         if (rs != null) {
            if(rs.next()){
               event_id = rs.getLong(1);
            }
         }
         // A positive id means the notification is already registered, and only a log line is
         // written. Otherwise the registration is inserted with the view id found above.
         if (event_id > 0) {
            LOG.info(" OrderNotification already registered - eventId" + event_id);
         }
         else{
            registerOrderNotificationProxy = new RegisterOrderNotificationProxy();
            registerOrderNotificationProxy.setCartridgeId(c.getID());
            registerOrderNotificationProxy.setMilestone(milestoneCode);
            registerOrderNotificationProxy.setOrderSource(source);
            registerOrderNotificationProxy.setOrderType(type);
            registerOrderNotificationProxy.setNotifViewId(viewId);
            registerOrderNotificationProxy.execute();
         }
      } catch (ProxyException e) {
         // Proxy and SQL errors reach the caller as an OMSException that keeps only the message.
         throw new OMSException(e.getMessage());
      } catch (SQLException e) {
         throw new OMSException(e.getMessage());
      } finally {
         // The result set and both proxies are closed on every path; proxyCleanUp accepts a proxy
         // that was never created.
         try {
            if (rs != null) {
               rs.close();
            }
         } catch (SQLException sqlex) {
            LOG.error(sqlex.getLocalizedMessage(), sqlex);
         }
         proxyCleanUp(notifyProxy);
         proxyCleanUp(registerOrderNotificationProxy);
      }
   }

   /**
    * Unregister order notification automation events 
    * 
    * Failures are logged and not thrown; an unknown cartridge is ignored.
    */
   public void unregisterOrderNotificationEvent(String type, String source, String milestone, String jndiName, String namespace, String version) throws OMSException {
      OMSCatalogLogger.logUnregisterEvent(TASK, type + "/" + source + "/" + milestone, jndiName);
      // The milestone is converted before the cartridge check, as in registration.
      char milestoneCode = OrderNotification.OrderMilestoneEventType.valueAsType(milestone).dbValue();
      CartridgeDef c = MetaDataManager.getMetaData().getCartridge(namespace,version);
      if (c == null) {
         return;
      }
      
      UnregisterProxy unregisterProxy = null;
      try {
         // Removes the registration by source, type, milestone code and cartridge id, with 0 as
         // the fourth argument.
         unregisterProxy = new UnregisterProxy(source, type, milestoneCode, 0, c.getID());
         unregisterProxy.execute();
      } catch (ProxyException e) {
         OMSCatalogLogger.logOMSException(e);
         return;
      } finally {
         proxyCleanUp(unregisterProxy);
      }
   }

   /**
    * Register system notification automation event
    * 
    * @param mnemonic
    * @param jndiName
    * @param namespace - The cartridge where the order type and source are defined.
    */
   public void registerSystemNotificationEvent(String mnemonic, String jndiName, String namespace, String version) throws OMSException {
      OMSCatalogLogger.logRegisterEvent(NOTIFICATION, mnemonic, jndiName);
      // Registers the mnemonic for the cartridge; a proxy failure reaches the caller as an
      // OMSException carrying its message.
      CartridgeDef c = MetaDataManager.getMetaData().getCartridge(namespace, version);
         
      RegisterNotificationProxy registerNotificationProxy = null;
      try {
         registerNotificationProxy = new RegisterNotificationProxy();
         registerNotificationProxy.setNotificationMnemonic(mnemonic);
         registerNotificationProxy.setCartridgeId(c.getID());
         registerNotificationProxy.execute();        
      } catch (ProxyException e) {
         throw new OMSException(e.getMessage());
      } finally {
         proxyCleanUp(registerNotificationProxy);
      }
   }

   /**
    * Unregister system notification automation events 
    * 
    * Failures are logged and not thrown; an unknown cartridge is ignored.
    */
   public void unregisterSystemNotificationEvent(String mnemonic, String jndiName, String namespace, String version) {
      OMSCatalogLogger.logUnregisterEvent(TASK, mnemonic, jndiName);
      CartridgeDef c = MetaDataManager.getMetaData().getCartridge(namespace, version);
      if (c == null) {
         return;
      }

      UnregisterProxy unregisterProxy = null;
      try {
         // Removed by notification mnemonic and cartridge id, using the same constructor as for
         // task events.
         unregisterProxy = new UnregisterProxy(mnemonic, c.getID());
         unregisterProxy.execute();
      } catch (ProxyException e) {
         OMSCatalogLogger.logOMSException(e);
         return;
      } finally {
         proxyCleanUp(unregisterProxy);
      }
   }

   /**
    * Register task notification automation event - when notification raised on a
    * task
    */
   public void registerTaskNotificationEvent(String mnemonic, String notificationName, String state,
                                             String namespace, String version, Collection<TaskExecutionMode.Type> executionModes) throws OMSException {
      // Registers through the private registerTaskEvent, passing the given state and using the
      // notification name where a JNDI name goes for plain task events.
      OMSCatalogLogger.logRegisterEvent(NOTIFICATION, mnemonic, notificationName);
      CartridgeDef c = MetaDataManager.getMetaData().getCartridge(namespace, version);
      registerTaskEvent(state, mnemonic, executionModes, notificationName, c.getID());
   }

   /**
    * Unregister task notification events
    * 
    * Failures are logged and not thrown; an unknown cartridge is ignored.
    */
   public void unregisterTaskNotificationEvent(String mnemonic, String notificationName, String namespace, String version) {
      OMSCatalogLogger.logUnregisterEvent(TASK, mnemonic, notificationName);
      CartridgeDef c = MetaDataManager.getMetaData().getCartridge(namespace, version);
      if (c == null) {
         return;
      }
      UnregisterProxy unregisterProxy = null;
      try {
         // Removed by notification name and cartridge id.
         unregisterProxy = new UnregisterProxy(notificationName, c.getID());
         unregisterProxy.execute();
      } catch (ProxyException e) {
         OMSCatalogLogger.logOMSException(e);
         return;
      } finally {
         proxyCleanUp(unregisterProxy);
      }
   }

   /**
    * Refresh cache
    */
   public void refreshCache() {
      // Delegates to the privileged operations bean looked up in ejbCreate;
      // refreshLocalServerCache below does the same for the local server only.
      priviledgeOperations.refreshMetaData();
   }



   public void refreshLocalServerCache()
   {
   priviledgeOperations.refreshLocalServerMetaData();
   }

   /**
    * 
    * removeJMSEvent
    * 
    * Deletes the row of a dispatched event. A failure is logged and rethrown.
    * 
    * @throws ProxyException
    * 
    */
   private boolean removeJMSEvent(DeleteJMSEventProxy proxy, long orderId, long orderHistId, long eventID) throws ProxyException {
      // The shared proxy gets fresh keys on each call before it runs; true is returned only when
      // the delete did not throw.
      try {
         proxy.setOrderId(orderId);
         proxy.setOrderHistId(orderHistId);
         proxy.setEventId(eventID);
         proxy.execute();
         return true;
      } catch (ProxyException proxyEx) {
         // The event id is logged before the exception is rethrown to the poller.
         OMSCatalogLogger.logEventEngineRemoveEvent(eventID);
         throw proxyEx;
      }
   }

   /**
    * Accepts null, and logs instead of throwing when close fails, so a finally block can clean up
    * several proxies in turn.
    */
   private static void proxyCleanUp(StoredProcedureProxy proxy) {
      try {
         if (proxy != null)
            proxy.close();
      } catch (ProxyException proxyEx) {
         LOG.warn("Cannot close proxy", proxyEx);
      }
   }

   /*
    * This method takes an input a JMSEvent for which a JMS message with an
    * appropriate content is returned. This method could throw a OMSException
    * which will be caught and handle w/in the transaction scope above
    */
   private static ObjectMessage setUpMessage(JMSEventSQLData eventData, ObjectMessage message) throws OMSException, JMSException {
      // The builders fill and return the given message, except that a disabled notification yields
      // null.
      ObjectMessage retMsg = message;
      // Only the first character of the event type selects the builder.
      char eventType = eventData.getEventType().charAt(0);
      switch (eventType) {
      // C, D, H, M and X go to the order milestone builder, K and T to the task event builder, N
      // to the data change builder, and O and S to the order or system notification builder.
      case 'C':
      case 'D':
      case 'H':
      case 'M':
      case 'X':
         retMsg = setUpTransitionalNotificationMessage(eventData, message);
         break;
      case 'K':
      case 'T':
         retMsg = setUpTaskEventMessage(eventData, message);
         break;
      case 'N':
         retMsg = setUpOrderDataChangeNotificationMessage(eventData, message);
         break;

      case 'O':
      case 'S':
         retMsg = setUpOrderOrSystemBasedNotificationMessage(eventData, message);
         break;

      case 'R':
         // R with history id -1 becomes a system notification; with any other history id it
         // becomes a task-based notification.
         if (eventData.getOrderHistID() == NO_HIST_ID) {
            // System based notification
            retMsg = setUpOrderOrSystemBasedNotificationMessage(eventData, message);
         } else {
            retMsg = setUpTaskBasedNotificationEventMessage(eventData, message);
         }
         break;
      default:
         // Any other character raises an OMSException, which processAutomationEvents counts as one
         // failed event.
         throw new OMSException("Unknown event type = " + eventType);
      } // end of switch
      return retMsg;
   }

   private static ObjectMessage setUpTransitionalNotificationMessage(JMSEventSQLData eventData, ObjectMessage message) throws OMSException, JMSException {
      // Get source and type name from id

      ResultSet omEventDefRS = null;
      CheckEventDefProxy checkEventDefProxy = null;

      try {
         // Get the source, and the orderType id from the event definition number
         checkEventDefProxy = new CheckEventDefProxy();
         // The event definition row supplies the type id, source id, dispatch type and view id in
         // columns 1 to 4.
         checkEventDefProxy.setEventDefId(eventData.getEventDefID());
         omEventDefRS = checkEventDefProxy.execute();
         long cartridgeId = eventData.getCartridgeID();

         if (omEventDefRS.next()) {
            long sourceId = omEventDefRS.getLong(2);
            long typeId = omEventDefRS.getLong(1);
            int dispatchType = omEventDefRS.getInt(3);
            long viewID = omEventDefRS.getLong(4);
            // Source and type ids are turned into mnemonics through metadata; an unknown id fails
            // the event.
            OrderSource tmpsource = MetaDataManager.getMetaData().getOrderSource(sourceId);
            if(tmpsource == null)
               throw new OMSException("Can not find OrderSource for: " + sourceId);
            
            String source = tmpsource.getMnemonic();
            OrderType	tmptype = MetaDataManager.getMetaData().getOrderType(typeId);
            if(tmptype == null)
               throw new OMSException("Can not find OrderType for: " + typeId);
            String type = tmptype.getMnemonic();

            String eventType = eventData.getEventType();
            // For source web and type new, the prefix is om:on-web-new-, and the switch below
            // appends the milestone mnemonic.
            String notificationMnemonic = new String(ORDER_NOTIFICATION_MARK + "-" + source + "-" + type + "-");

            // Only dispatch type EVENT sets the dispatch property; any other value leaves it
            // unset.
            if (dispatchType == EVENT) {
               message.setStringProperty(DISPATCH_TYPE_PROPERTY, DISPATCH_TYPE[0]);
            }

            OrderNotification.OrderMilestoneEventType orderEventType = null;

            // Set Message contents based on event type
            switch (eventType.charAt(0)) {
            // Each case appends its milestone mnemonic and maps the same event character to its
            // milestone enum value.
            case 'C':
               notificationMnemonic = notificationMnemonic + OrderNotification.OrderMilestoneEventType.CREATE.valueAsMenmonic();
               orderEventType = OrderNotification.OrderMilestoneEventType.valueOf(eventType.charAt(0));
               break;
            case 'D':
               notificationMnemonic = notificationMnemonic + OrderNotification.OrderMilestoneEventType.DELETE.valueAsMenmonic();
               orderEventType = OrderNotification.OrderMilestoneEventType.valueOf(eventType.charAt(0));
               break;
            case 'H':
               notificationMnemonic = notificationMnemonic + OrderNotification.OrderMilestoneEventType.STATE_CHANGE.valueAsMenmonic();
               orderEventType = OrderNotification.OrderMilestoneEventType.valueOf(eventType.charAt(0));
               break;
            case 'M':
               notificationMnemonic = notificationMnemonic + OrderNotification.OrderMilestoneEventType.COMPLETION.valueAsMenmonic();
               orderEventType = OrderNotification.OrderMilestoneEventType.valueOf(eventType.charAt(0));
               break;
            case 'X':
               notificationMnemonic = notificationMnemonic + OrderNotification.OrderMilestoneEventType.EXCEPTION.valueAsMenmonic();
               orderEventType = OrderNotification.OrderMilestoneEventType.valueOf(eventType.charAt(0));
               break;
            }
            long notificationId = eventData.getNotificationID();

            String user = "";
            if(LOG.isDebugEnabled()){
               LOG.debug("ViewID used is: ["+viewID+"] for Notification ID ["+notificationId+"]");
            }
            // The view id comes from the event definition row, not from the event data.
            OrderNotification orderNotification = new OrderNotification(NOTIFICATION, notificationMnemonic, "", eventData.getOrderID(), viewID, notificationId,
                  eventData.getNotificationHistID(), cartridgeId, orderEventType);
            message.setObject(orderNotification);
            message.setStringProperty(ENTITY_NAME_PROPERTY, NOTIFICATION);
            message.setStringProperty(MNEMONIC_PROPERTY, notificationMnemonic);
            message.setStringProperty(EVENT_TO_STRING, orderNotification.toString());
            return message;
         } else {
            // A missing definition row fails the event.
            throw new OMSException("No entry in om_event_def for id");
         }
      } catch (SQLException e) {
         // SQL and proxy errors keep only their message.
         throw new OMSException(e.getMessage());
      } catch (ProxyException e) {
         throw new OMSException(e.getMessage());
      } finally {
         if (omEventDefRS != null)
            try {
               omEventDefRS.close();
            } catch (SQLException e) {
            }
         proxyCleanUp(checkEventDefProxy);
      }
   }

   private static ObjectMessage setUpTaskBasedNotificationEventMessage(JMSEventSQLData eventData, ObjectMessage message) throws OMSException, JMSException {
      long notificationId = eventData.getNotificationID();
      long cartridgeId = eventData.getCartridgeID();
      String user = "";
      
      // The order for the event's history id provides its current task and its priority.
      Order order = OrderViewAndData.getOrderByHistoryId(OrderCacheManager.NO_ORDER_DATA_FORMAT, MetaDataManager.getMetaData(), eventData.getOrderID(), eventData.getOrderHistID(), false, "", true, true);
      long viewID = -1;
         long taskId = order.getTask().getID();
         String taskType = order.getTask().getTypeCodeAsString();
         // The task is looked up again in metadata by id and type code to obtain its mnemonic and
         // priority offset.
         Task tmptask = MetaDataManager.getMetaData().getTask(taskId, taskType);
         if(tmptask == null)
            throw new OMSException("Can not find Task for [taskId,taskType]: " + taskId + "," + taskType);
         
         String taskMnemonic = tmptask.getMnemonic();
         NotificationDefinition tmpnd = MetaDataManager.getMetaData().getNotificationDefinition(notificationId);
         if(tmpnd == null)
            throw new OMSException("Can not find NotificationDefinition for: " + notificationId);
         
         String notificationMnemonic = tmpnd.getMnemonic();
         // The notification carries view id -1, along with both the notification history id and
         // the order history id.
         TaskBasedNotification taskNotification =
            new TaskBasedNotification(NOTIFICATION, notificationMnemonic, "", eventData.getOrderID(), -1, notificationId, eventData.getNotificationHistID(), eventData.getOrderHistID(), taskMnemonic, cartridgeId);

         GetEmailNotificationProxy emailProxy = null;
         ResultSet rs = null;
         // The email lookup is best effort. Any error is ignored, a Y flag marks the message for
         // email, and a missing row changes nothing in this builder.
         try {
            emailProxy = new GetEmailNotificationProxy();
            emailProxy.setNotificationId(notificationId);
            rs = emailProxy.execute();
            if (rs.next()) {
               String emailFlag = rs.getString("E_MAIL");
               if ("Y".equals(emailFlag))
                  message.setStringProperty(NOTIFICATION_PROPERTY, EMAIL);
            }
         } catch (Exception ignore) {
         } finally {
            if (emailProxy != null)
               try {
                  emailProxy.close();
               } catch (Exception ignore) {
               }
            if (rs != null)
               try {
                  rs.close();
               } catch (Exception ignore) {
               }
         }

         // This builder does not set EVENT_TO_STRING.
         message.setObject(taskNotification);
         message.setStringProperty(ENTITY_NAME_PROPERTY, NOTIFICATION);
         message.setStringProperty(MNEMONIC_PROPERTY, notificationMnemonic);
         
       //get task behavioru priority from task and order template from order
         short priority = order.getOrderViewTemplate().getOrderTypeNSource().checkPriorityInRange((short)(order.getPriority() + tmptask.getPriorityOffset()));
          // The priority set here takes effect on the wire because sendMessage copies it to the
          // producer.
          message.setJMSPriority(priority);
          
         return message;
   }

   private static ObjectMessage setUpOrderOrSystemBasedNotificationMessage(JMSEventSQLData eventData, ObjectMessage message) throws OMSException, JMSException {
      long notificationId = eventData.getNotificationID();
      String user = "";
      // An unknown notification id fails the event before any database lookup.
      NotificationDefinition	tmpnd = MetaDataManager.getMetaData().getNotificationDefinition(notificationId);
      if(tmpnd == null)
         throw new OMSException("Can not find NotificationDefinition for: " + notificationId);
      
      String notificationMnemonic = tmpnd.getMnemonic();
      long orderId = eventData.getOrderID();
      long cartridgeId = eventData.getCartridgeID();  
      Notification notification = null;
      GetEmailNotificationProxy emailProxy = null;
      ResultSet rs = null;
      boolean	notificationDisabled = false;       
      long orderViewSequenceId = -1;
      // This method serves both system based and order based notifications.
      
      //get order viewsequence id from Notification definition table.
      orderViewSequenceId = tmpnd.getWorkgroupViewID();
      if(LOG.isDebugEnabled()){
         LOG.debug("ViewID used is: ["+orderViewSequenceId+"] for Notification ID ["+notificationId+"]");
      }
      
      // A positive order id gives an order notification with the definition's workgroup view id;
      // zero or a negative id gives a system notification without order data.
      if (orderId > 0){
         notification = new OrderNotification(NOTIFICATION, notificationMnemonic, "", orderId, orderViewSequenceId, notificationId, eventData.getNotificationHistID(), cartridgeId);
      }else{
         notification = new Notification(NOTIFICATION, notificationMnemonic, notificationId, "", cartridgeId);
      }

      // No email row marks the notification disabled, while an exception leaves it enabled and
      // lets the message go out.
      try {
         emailProxy = new GetEmailNotificationProxy();
         emailProxy.setNotificationId(notificationId);
         rs = emailProxy.execute();
         if (rs.next()) {
            String emailFlag = rs.getString("E_MAIL");
            if ("Y".equals(emailFlag)) {
               message.setStringProperty(NOTIFICATION_PROPERTY, EMAIL);
            }
         }else{
            // no email row: the notification is disabled
            notificationDisabled = true;            
         }
      } catch (Exception ex) {

      }finally{         
         // The proxy is closed before the result set, and any close error is ignored.
         try{
            if (emailProxy != null){
               emailProxy.close();
            }
            if (rs != null){
               rs.close();
            }
         }catch(Exception ex){            
         }

      }

      // The message is filled even when it ends up not being returned.
      message.setObject(notification);
      message.setStringProperty(ENTITY_NAME_PROPERTY, NOTIFICATION);
      message.setStringProperty(MNEMONIC_PROPERTY, notificationMnemonic);
      message.setStringProperty(EVENT_TO_STRING, notification.toString());

      // Disabled notifications are not sent.
      if (!notificationDisabled){
         return message;
      }else{
         return null;
      }

   }

   /**
    * This method registers a task event in the database.
    * 
    * @throws OMSException
    */
   private static void registerTaskEvent(String stateMnemonic, String taskMnemonic, Collection<TaskExecutionMode.Type> executionModes, String notificationMnemonic,
         long cartridgeId) throws OMSException {
      // The proxy is created before the try so the finally block can close it; the execution modes
      // are passed through as given.
      RegisterEventProxy registerEventProxy = new RegisterEventProxy();
      if(LOG.isDebugEnabled()){
         LOG.debug("TaskExecutionModes=" + executionModes);
      }
         
      try {
         registerEventProxy.setTaskMnemonic(taskMnemonic);
         registerEventProxy.setStateMnemonic(stateMnemonic);
         registerEventProxy.setNotificationName(notificationMnemonic);
         registerEventProxy.setCartridgeId(cartridgeId);
         registerEventProxy.setExecutionModes(executionModes);
         registerEventProxy.execute();
      } catch (ProxyException e) {
         throw new OMSException(e.getMessage());
      } finally {
         proxyCleanUp(registerEventProxy);
      }
   }

   /**
    * Holds DO, UNDO and REDO, filled once by the static block below.
    */
   private static final Collection<TaskExecutionMode.Type> ALL_EXEC_MODES = new HashSet<TaskExecutionMode.Type>();

   static
   {
      ALL_EXEC_MODES.add(TaskExecutionMode.Type.DO);
      ALL_EXEC_MODES.add(TaskExecutionMode.Type.UNDO);
      ALL_EXEC_MODES.add(TaskExecutionMode.Type.REDO);
   }

   private static ObjectMessage setUpTaskNotificationMessage(JMSEventSQLData eventData, ObjectMessage message) throws OMSException, JMSException {

      EventRegistryProxy eventRegistryProxy = null;

      try {
         // The event registry row for the notification gives the task id in column 1 and the task
         // type code in column 2.
         long notificationId = eventData.getNotificationID();
         long cartridgeId = eventData.getCartridgeID();
         String user = "";
         eventRegistryProxy = new EventRegistryProxy();
         eventRegistryProxy.setNotificationId(notificationId);
         ResultSet omTaskNotificationRS = eventRegistryProxy.execute();
         if (omTaskNotificationRS != null) {

            if (omTaskNotificationRS.next()) {
               long viewID = -1;
               long taskId = omTaskNotificationRS.getLong(1);
               String taskType = omTaskNotificationRS.getString(2);
               Task tmptask = MetaDataManager.getMetaData().getTask(taskId, taskType);
               if(tmptask == null)
                  throw new OMSException("Can not find Task for [taskId,taskType]: " + taskId + "," + taskType);
               
               String taskMnemonic = tmptask.getMnemonic();
               NotificationDefinition tmpnd = MetaDataManager.getMetaData().getNotificationDefinition(notificationId);
               if(tmpnd == null)
                  throw new OMSException("Can not find NotificationDefinition for: " + notificationId);
               
               String notificationMnemonic = tmpnd.getMnemonic();
               // The view id is fixed at -1.
               TaskNotification taskNotification = new TaskNotification(NOTIFICATION, notificationMnemonic, "", eventData.getOrderID(), -1, notificationId, eventData.getNotificationHistID(), eventData
                     .getOrderHistID(), taskMnemonic, cartridgeId);
               Order order = OrderViewAndData.getOrderByHistoryId(OrderCacheManager.NO_ORDER_DATA_FORMAT, MetaDataManager.getMetaData(), eventData.getOrderID(), eventData.getOrderHistID(), false, false, "",
                     true, true);
               message.setObject(taskNotification);
               message.setStringProperty(ENTITY_NAME_PROPERTY, NOTIFICATION);
               message.setStringProperty(MNEMONIC_PROPERTY, notificationMnemonic);
               //get task behavioru priority from task and order template from order
               short priority = order.getOrderViewTemplate().getOrderTypeNSource().checkPriorityInRange((short)(order.getPriority() + tmptask.getPriorityOffset()));
               message.setJMSPriority(priority);
               return message;
            } else {
               // A missing row and a null result set fail the event with the same message.
               throw new OMSException("Cannot find entry in OM_TASK_NOTIFICATION for notificationID = " + notificationId);
            }

         } else {
            throw new OMSException("Cannot find entry in OM_TASK_NOTIFICATION for notificationID = " + notificationId);
         }
      } catch (ProxyException e) {
         throw new OMSException(e.getMessage());
      } catch (SQLException e) {
         throw new OMSException(e.getMessage());
      } finally {
         proxyCleanUp(eventRegistryProxy);
      }
   }

   /**
    * Sets up a task event message, or a task notification message when the
    * notification mnemonic carries the task notification mark.
    * 
    * @param eventData
    * @param message
    * @return
    * @throws OMSException
    * @throws JMSException
    */
   private static ObjectMessage setUpTaskEventMessage(JMSEventSQLData eventData, ObjectMessage message) throws OMSException, JMSException {
   	ObjectMessage retMsg = message;
      long notificationId = eventData.getNotificationID();
      long cartridgeId = eventData.getCartridgeID();
      // The notification definition decides between a task notification and a task event.
      NotificationDefinition tmpnd = MetaDataManager.getMetaData().getNotificationDefinition(notificationId);
      if(tmpnd == null)
         throw new OMSException("Can not find NotificationDefinition for: " + notificationId);
      
      String notificationMnemonic = tmpnd.getMnemonic();
      // indexOf finds the mark anywhere in the mnemonic, not only at its start.
      if (notificationMnemonic.indexOf(TASK_NOTIFICATION_MARK) >= 0) {
         retMsg = setUpTaskNotificationMessage(eventData, message);
         return retMsg;
      }
      TaskEvent taskEvent = null;
      Order order = OrderViewAndData.getOrderByHistoryId(OrderCacheManager.NO_ORDER_DATA_FORMAT, MetaDataManager.getMetaData(), eventData.getOrderID(), eventData.getOrderHistID(), false, false, "", true,
            true);
      // The order's current task names the event; a null task fails the event with an
      // OMSException.
      Task task = order.getTask();
      if (task == null) {
         throw new OMSException("Cannot find entry in OM_TASK_NOTIFICATION for notificationID = " + notificationId);
      }
      // Type K builds a CreateOrderEvent and type T a TaskEvent; both carry the order's execution
      // mode and the raw event data.
      if (eventData.getEventType().charAt(0) == CREATE_ORDER_TASK_EVENT_TYPE) {
         taskEvent = new CreateOrderEvent(TASK, task.getMnemonic(), "", eventData.getOrderID(), eventData.getOrderHistID(), order.getExecutionMode(), cartridgeId, eventData);
      } else {
         taskEvent = new TaskEvent(TASK, task.getMnemonic(), "", eventData.getOrderID(), eventData.getOrderHistID(), order.getExecutionMode(), cartridgeId, eventData);
      }
      // Ensure that neither the task priority nor the order priority are out of bounds
      short priority = order.getOrderViewTemplate().getOrderTypeNSource().checkPriorityInRange((short)(order.getPriority() + task.getPriorityOffset()));

      // Example: order priority 4 with task offset 3 gives 7, which is then passed through
      // checkPriorityInRange for the order's type and source.
      retMsg.setObject(taskEvent);
      retMsg.setStringProperty(ENTITY_NAME_PROPERTY, TASK);
      retMsg.setStringProperty(MNEMONIC_PROPERTY, task.getMnemonic());
      retMsg.setJMSPriority(priority);
      if (LOG.isDebugEnabled()) {
          LOG.debug("Set JMS priority to [" + retMsg.getJMSPriority() + "]");
      }
      return retMsg;
   }

   /**
    * Method to create a new Order Data Change Notification message
    * 
    * @param eventData -
    *           event to place on bus
    * @param message -
    *           message to be set
    * @throws OMSException
    * @throws JMSException
    */
   private static ObjectMessage setUpOrderDataChangeNotificationMessage(JMSEventSQLData eventData, ObjectMessage message) throws OMSException, JMSException {
      
      // Only the data-change subtype carries the XML payload. Other event data raises an
      // AssertionError when assertions are enabled, and an OMSException otherwise.
      if (eventData instanceof JMSDataChangeEventData) {
         String xmlData = ((JMSDataChangeEventData)eventData).getXmlData();

         // Set Message contents based on notification id.
         
         long notificationId = eventData.getNotificationID();
         String user = "";
         NotificationDefinition	tmpnd = MetaDataManager.getMetaData().getNotificationDefinition(notificationId);
         if(tmpnd == null)
            throw new OMSException("Can not find NotificationDefinition for: " + notificationId);

         String notificationMnemonic = tmpnd.getMnemonic();
         long orderId = eventData.getOrderID();
         long orderHistId = eventData.getOrderHistID();
         long cartridgeId = eventData.getCartridgeID();
         long orderViewSeqId = -1;
         // Get the order viewsequence id from Notification definition table      
         orderViewSeqId = tmpnd.getWorkgroupViewID();

         GetEmailNotificationProxy emailProxy = null;
         boolean     notificationDisabled = false;

         if(LOG.isDebugEnabled()){
            LOG.debug("ViewID used is: ["+orderViewSeqId+"] for Notification ID ["+notificationId+"]");
         }
         // The payload holds the order id, history id, the definition's view id and the XML data.
         Notification notification = new OrderDataChangeNotification(NOTIFICATION, notificationMnemonic, "", orderId, orderHistId, notificationId, eventData
               .getNotificationHistID(), cartridgeId, orderViewSeqId, xmlData);
         ResultSet rs = null;
         // Same email rule as the order notification builder: no row disables the notification,
         // and an error is ignored.
         try {
            emailProxy = new GetEmailNotificationProxy();
            emailProxy.setNotificationId(notificationId);
            rs = emailProxy.execute();
            if(rs.next()){
               String emailFlag = rs.getString("E_MAIL");
               if ("Y".equals(emailFlag)){
                  message.setStringProperty(NOTIFICATION_PROPERTY, EMAIL);
               }
            }else{
               notificationDisabled = true;
            }
         } catch (Exception ex) {
         }
         finally{
            // The result set is closed first, then the proxy through proxyCleanUp.
            try{
               if(rs != null){
                  rs.close();
               }
            }catch(SQLException ex){
               // ignored
            }
            proxyCleanUp(emailProxy);            
         }
         message.setObject(notification);
         message.setStringProperty(ENTITY_NAME_PROPERTY, NOTIFICATION);
         message.setStringProperty(MNEMONIC_PROPERTY, notificationMnemonic);
         message.setStringProperty(EVENT_TO_STRING, notification.toString());

         // Disabled notifications are not sent.
         if (!notificationDisabled)
            return message;
         else
            return null;
         
      } else {
         assert false;
         throw new OMSException("Event data is an invalid type.");
      }
   }

   /**
    * Lifecycle callbacks with no work to do.
    */
   public void ejbPassivate() {
   }

   public void ejbActivate() {
   }

   /**
    * Copies one row's columns by name into a new event object. The execution mode string is
    * converted through TaskExecutionMode.Type.valueOfDb, and any column read error becomes an
    * OMSException.
    */
   private JMSEventSQLData toJMSEventSQLData(ResultSet resultSet) throws OMSException {

      JMSEventSQLData event = null;
      try {
         event = new JMSEventSQLData();
         event.setEventID(resultSet.getLong(EVENT_ID));
         event.setEventType(resultSet.getString(EVENT_TYPE));
         event.setOrderID(resultSet.getLong(ORDER_SEQ_ID));
         event.setOrderHistID(resultSet.getLong(ORDER_HIST_ID));
         event.setExecutionMode(TaskExecutionMode.Type.valueOfDb(resultSet.getString(EXECUTION_MODE)));
         event.setNotificationID(resultSet.getLong(NOTIFICATION_ID));
         event.setNotificationHistID(resultSet.getLong(NOTIFICATION_HIST_ID));
         event.setEventDefID(resultSet.getLong(EVENT_DEF_ID));
         event.setCartridgeID(resultSet.getLong(CARTRIDGE_ID));
         event.setOrderPriority(resultSet.getShort(PRIORITY));
         event.setTaskId(resultSet.getLong(TASK_ID));
         return event;
      } catch (SQLException e) {
         throw new OMSException(e.getMessage());
      }
   }

   /**
    * Removes the cartridge's automation event registrations in one stored-procedure call. An
    * unknown cartridge returns at once, and a proxy failure is logged rather than thrown.
    */
   public void unregisterEvents(String namespace, String version) throws OMSException {

      MetaData metaData = MetaDataManager.getMetaData();
      CartridgeDef cartridge = metaData.getCartridge(namespace, version);
      // Nothing to unregister when the cartridge does not exist
      if (cartridge == null) {
         return;
      }
      UnregisterAutomationEventsProxy proxy = null;
      try {
         proxy = new UnregisterAutomationEventsProxy(cartridge.getID());
         proxy.execute();
      }
      catch (ProxyException x) {
         LOG.error(x.getLocalizedMessage(), x);
      }
      finally {
         proxyCleanUp(proxy);
      }
   }
}
