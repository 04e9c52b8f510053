package oracle.communications.ordermanagement.orderjeopardy.impl;

import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyNotificationManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * OrderJeopardyNotificationManager Interface Common Implementation
 * <P>
 * Common Interface to processes Timer Events for ORDER_JEOPARDY executes
 * resulting Action for enabled Notification.
 *
 */
public abstract class OrderJeopardyNotificationManagerImpl implements OrderJeopardyNotificationManager
   {
   /**
    * The shared base for server-specific managers; the logger is kept but not used here.
    */
   @SuppressWarnings("unused")
   private static final Log LOG = LogFactory.getLog(OrderJeopardyNotificationManagerImpl.class);

   }
