/*
 * Turns scheduler timer events for order jeopardy into notification events and dispatches them.
 * The four public methods form a pipeline by their types. getOrderJeopardyTimer resolves each
 * timer's notification and jeopardy definitions from metadata into OrderJeopardyTimerEventSQLData
 * objects. getOrderJeopardyNotification passes those objects to OrderJeopardyNotificationProxy,
 * which runs a stored procedure and returns notification events. fireOrderJeopardyNotification
 * then publishes the dispatch events as JMS object messages on an event topic, and
 * rescheduleOrderJeopardyNotification removes the re-schedule and bypass events from the caller's
 * sorted timer set.
 */
package oracle.communications.ordermanagement.orderjeopardy.impl;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.eventengine.Notification;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.view.rule.helper.JMSHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

import oracle.communications.ordermanagement.eventengine.OrderJeopardyNotification;
import oracle.communications.ordermanagement.model.notification.NotificationDefinition;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyNotificationEvent;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerEvent;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerEventSQLData;
import oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyDefinition;
import oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyDefinitionModelFactory;
import oracle.communications.ordermanagement.scheduler.TimerEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * OrderJeopardyNotificationManager Interface Application Server-Specific
 * Implementation
 * <P>
 * Interface to processes Timer Events for ORDER_JEOPARDY executes resulting
 * Action for enabled Notification
 *
 */
public class AppServerOrderJeopardyNotificationManagerImpl extends OrderJeopardyNotificationManagerImpl
   {
   private static final Log LOG = LogFactory.getLog(AppServerOrderJeopardyNotificationManagerImpl.class);

   private static final String NOTIFICATION = "Notification";
   private static final String EMAIL = "Email";
   @SuppressWarnings("unused")
   private static final String CANNOT_FIND_NOTIFICATION = "Can not find NotificationDefinition for: ";

   private static final String CONNECTION_FACTORY_JNDI_NAME = "mslv/oms/oms1/internal/jms/ConnectionFactory";
   private static final String EVENT_TOPIC_JNDI_NAME = "mslv/oms/oms1/internal/jms/events";
   @SuppressWarnings("unused")
   private static final int DEFAULT_JEOPARDY_PRIORITY = 1;

   /**
    * @see oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyNotificationManager#getOrderJeopardyTimer(java.util.Collection)
    */
   @SuppressWarnings("unchecked")
   @Override
   public Collection<OrderJeopardyTimerEvent> getOrderJeopardyTimer(Collection<TimerEvent> timerEvents)
      {
      // Fetched once and reused for every timer in the batch.
      MetaData metadata = MetaDataManager.getMetaData();
      OrderJeopardyDefinitionModelFactory modelFactory = metadata.getOrderJeopardyDefinitionModelFactory();
      // To improve the performance, previously retrieve notification and
      // jeopardy def are stored in HashMap temporarily.
      HashMap<String, NotificationDefinition> notificationMap = new HashMap<String, NotificationDefinition>();
      // Both maps are keyed by the full event ID and are filled together, so a cache hit requires
      // an entry in each.
      HashMap<String, OrderJeopardyDefinition> definitionMap = new HashMap<String, OrderJeopardyDefinition>();
      if( LOG.isDebugEnabled() )
         {
         LOG.debug("Process Timer Events");
         for( Object timer : timerEvents )
            LOG.debug("Event: " + timer.toString());
         }
      List<OrderJeopardyTimerEvent> eventList = new ArrayList<OrderJeopardyTimerEvent>();
      // Each element is cast to TimerEvent, so any other element type throws ClassCastException
      // and aborts the whole batch.
      for( Object timer : timerEvents )
         {
         TimerEvent event = (TimerEvent)timer;
         // eventID = nodificationDefinitionID + "," + definitionID
         TimerEvent.Key eventKey = event.getKey();
         String eventId = eventKey.getEventId();
         // An ID of "12,34" splits into ["12", "34"], giving notification ID 12. An ID with no
         // comma throws at splits[1], and a non-numeric part throws NumberFormatException; either
         // one ends the batch.
         String[] splits = eventId.split(",");
         long notificationId = Long.parseLong(splits[0]);
         // the definition ID is only checked to be numeric
         Long.parseLong(splits[1]);
         NotificationDefinition notificationDef = null;
         OrderJeopardyDefinition jeopardyDef = null;

         if( notificationMap.containsKey(eventId) && definitionMap.containsKey(eventId) )
            {
            notificationDef = notificationMap.get(eventId);
            jeopardyDef = definitionMap.get(eventId);
            }
         else
            {
            // On a cache miss, the notification definition is looked up by ID, and its mnemonic is
            // then used to find the jeopardy definition.
            notificationDef = metadata.getNotificationDefinition(notificationId);
            if( notificationDef != null )
               {
               String internalMnemonic = notificationDef.getMnemonic();
               jeopardyDef = modelFactory.getOrderJeopardyDef(notificationId, internalMnemonic);
               // The pair is cached only when both lookups succeed, so a failed lookup is repeated
               // for later timers that share the same event ID.
               if( jeopardyDef != null )
                  {
                  notificationMap.put(eventId, notificationDef);
                  definitionMap.put(eventId, jeopardyDef);
                  }
               }
            }
         // Suppose one of these should not be null. However, just in case, it
         // could be null.
         if( notificationDef != null && jeopardyDef != null )
            {
            // For example, order type "T" and rule "R" give the rule name "T_R".
            String ruleName = jeopardyDef.getOrderType() + "_" + jeopardyDef.getRule();
            String viewName = jeopardyDef.getWorkgroupView();
            boolean status = jeopardyDef.isEnabled();
            long priority = jeopardyDef.getPriority();
            boolean isEmail = notificationDef.isEmail();
            // A timer whose definitions cannot both be resolved is dropped without a log entry, so
            // the result can be shorter than the input.
            eventList.add(new OrderJeopardyTimerEventSQLData(eventKey.getOrderId(), eventKey.getEventId(),
               ruleName, viewName, status, priority, isEmail, event.getExpire()));
            }
         }
      return eventList;
      }

   /**
    * @see oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyNotificationManager#getOrderJeopardyNotification(java.util.Collection)
    */
   @Override
   public Collection<OrderJeopardyNotificationEvent> getOrderJeopardyNotification(
      Collection<OrderJeopardyTimerEvent> timerEvents) throws OMSException
      {
      // proceed to call OrderJeopardyNotificationProxy
      Collection<OrderJeopardyTimerEventSQLData> timerSQLEvents = new ArrayList<OrderJeopardyTimerEventSQLData>();
      for( OrderJeopardyTimerEvent event : timerEvents )
         {
         // The proxy needs the SQL data form, so an event of any other OrderJeopardyTimerEvent
         // implementation throws ClassCastException here.
         timerSQLEvents.add((OrderJeopardyTimerEventSQLData)event);
         if( LOG.isDebugEnabled() )
            LOG.debug("Jeopardy Timer Event: " + event.toString());
         }
      OrderJeopardyNotificationProxy proxy = new OrderJeopardyNotificationProxy(timerSQLEvents);
      try
         {
         // A ProxyException is wrapped in an OMSException, so on failure no notification events
         // are returned at all.
         proxy.execute();
         }
      catch( ProxyException e )
         {
         throw new OMSException("Fail to process Order Jeopardy Timer Events in OrderJeopardyNotificationProxy", e);
         }
      // This is an empty list when the procedure's output array is null.
      return proxy.getNotificationEvents();
      }

   /**
    * @see oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyNotificationManager#fireOrderJeopardyNotification(java.util.Collection)
    */
   @Override
   public void fireOrderJeopardyNotification(Collection<OrderJeopardyNotificationEvent> notificationList)
      throws OMSException
      {
      // One helper is obtained for the whole batch and shared by every send.
      JMSHelper jmsHelper = JMSHelper.instance(CONNECTION_FACTORY_JNDI_NAME, EVENT_TOPIC_JNDI_NAME);
      for( OrderJeopardyNotificationEvent sqlData : notificationList )
         {
         // Events that are not dispatch events are skipped. The first failed send throws and stops
         // the loop, but messages sent before it have already gone out.
         if( sqlData.isDispatchEvent() )
            {
            try
               {
               // Only fire potential notification events.
               sendJeopardyNotificationMessage(sqlData, jmsHelper);
               }
            catch( Exception e )
               {
               throw new OMSException("Fail to fire Order Jeopardy Notification Automation Events", e);
               }
            }
         }
      }

   /**
    * @see oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyNotificationManager#rescheduleOrderJeopardyNotification(java.util.Collection,
    *      java.util.SortedSet)
    */
   @Override
   public void rescheduleOrderJeopardyNotification(Collection<OrderJeopardyNotificationEvent> notificationList,
      SortedSet<TimerEvent> timerEvents) throws OMSException
      {
      for( OrderJeopardyNotificationEvent sqlData : notificationList )
         {
         // Only remove re-schedule and bypass events.
         if( sqlData.isReScheduleEvent() || sqlData.isByPassEvent() )
            {
            try
               {
               long orderId = sqlData.getOrderId();
               String timerEventId = sqlData.getEventId();
               Date jeopardyDate = sqlData.getJeopardyDate();
               // This rebuilds a key from the event ID, the type "OrderJeopardyTimer", the order
               // ID and the jeopardy date. Because a SortedSet finds elements by its ordering, the
               // removal succeeds only if that ordering treats this key as equal to the stored
               // timer.
               TimerEvent keyTimerEvent = new TimerEvent(timerEventId, "OrderJeopardyTimer", orderId, jeopardyDate);
               // The set belongs to the caller and is changed in place; removing an element that
               // is absent does nothing.
               timerEvents.remove(keyTimerEvent);
               if( LOG.isDebugEnabled() )
                  LOG.debug("Reschedule joepardy event since condition is evaluated to false. Event details ["
                     + timerEventId + "]");
               }
            catch( Exception e )
               {
               throw new OMSException("Fail to reschedule Order Jeopardy Notification Events", e);
               }
            }

         }
      }

   /**
    * Builds an OrderJeopardyNotification from the event and the current notification definition,
    * then publishes it without waiting for a reply.
    */
   private void sendJeopardyNotificationMessage(OrderJeopardyNotificationEvent event, JMSHelper jmsHelper)
            throws OMSException, JMSException
      {
      if( LOG.isDebugEnabled() )
         LOG.debug("Send an Order Jeopardy Notification Message for event [" + event.toString() + "]");

      long notificationId = event.getNotificationId();
      long notificationHistID = event.getNotificationHistId();
      String user = "";
      NotificationDefinition tmpnd = MetaDataManager.getMetaData().getNotificationDefinition(notificationId);

      // If the definition has been removed from metadata, nothing is sent and no error is raised.
      if( tmpnd == null )
         {
         return;
         }

      String notificationMnemonic = tmpnd.getMnemonic();
      long componentCartridgeId = tmpnd.getCartridgeID();
      long orderId = event.getOrderId();
      long cartridgeId = event.getCartridgeId();
      Date jeopardyDate = event.getJeopardyDate();
      long postponedCount = event.getPostponedCount();
      long postponedTotal = event.getPostponedTotal();
      String timerEventId = event.getEventId();
      boolean isEmail = event.isEmail();
      long viewID = event.getViewId();
      long priority = event.getPriority();
      long orderPriority = event.getOrderPriority();
      // If it is disabled (the pipeline criteria has changed or anything), do
      // not send the message.
      if( !event.isEnable() )
         {
         if( LOG.isDebugEnabled() )
            LOG.debug("Order Jeopardy notification is disabled, event is not fired.");
         return;
         }

      // postponedCount is read as a long but narrowed to int for the notification.
      Notification notification = new OrderJeopardyNotification(
         NOTIFICATION,
         notificationMnemonic, user, orderId, notificationId, notificationHistID, cartridgeId, componentCartridgeId,
         viewID, jeopardyDate, (int)postponedCount, postponedTotal, timerEventId);

      if( LOG.isDebugEnabled() )
         LOG.debug("Order Notification is: " + notification.toString());

      ObjectMessage message = jmsHelper.createObjectMessage();
      // The notification priority is added as an offset to the order priority, and a notification
      // priority of 1 adds nothing. For example, order priority 4 with notification priority 1
      // gives 4, and with notification priority 3 gives 6.
      int jmsPriority = (int)(orderPriority + (priority - 1));
      if( LOG.isDebugEnabled() )
         LOG.debug(String.format(
            "Event priority data: JMSPriority=[%d], NotificationPriority=[%d], OrderPriority=[%d]", jmsPriority,
            priority, orderPriority));

      message.setObject(notification);
      message.setJMSPriority(jmsPriority);
      // These string properties let topic subscribers filter messages by entity name and mnemonic.
      message.setStringProperty("ENTITY_NAME_PROPERTY", NOTIFICATION);
      message.setStringProperty("MNEMONIC_PROPERTY", notificationMnemonic);
      // NOTIFICATION_PROPERTY is set only for email notifications and is otherwise absent.
      if( isEmail )
         {
         message.setStringProperty("NOTIFICATION_PROPERTY", EMAIL);
         }
      // The notification's toString is also carried as a property, so it can be read without
      // deserializing the object.
      message.setStringProperty("EVENT_TO_STRING", notification.toString());

      jmsHelper.sendMessageNoResponse(message);

      }
   }
