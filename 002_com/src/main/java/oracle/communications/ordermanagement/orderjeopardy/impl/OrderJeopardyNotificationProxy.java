/*
 * Runs a stored procedure that takes a batch of order jeopardy timer events and returns the
 * resulting notification events. prepareStatement binds the timer events as an array to parameter
 * 1 and registers parameter 2 as an OM_T_JEOPARDY_NOTIF_EVENTS array output. retrieveOutputValues
 * then reads that array into notificationEvents, which getNotificationEvents returns. Until the
 * output has been read, the getter returns an empty list.
 */
package oracle.communications.ordermanagement.orderjeopardy.impl;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyNotificationEvent;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyNotificationEventSQLData;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerEventSQLData;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerEventsSQLData;

/**
 * OrderJeopardyNotificationProxy passes the order jeopardy timer events to
 * OM_ORDER_JEOPARDY_PKG.PROCESS_JEOPARDY_NOTIFICATIONS and collects the
 * resulting notification events.
 *
 */
public class OrderJeopardyNotificationProxy extends CallableProxy
   {

   /**
    * The procedure call has two parameters: the timer events array as input and the notification
    * events array as output.
    */
   private static final String SQL = "BEGIN " + "OM_ORDER_JEOPARDY_PKG.PROCESS_JEOPARDY_NOTIFICATIONS(?, ?); "
      + " END;";
   private final Collection<OrderJeopardyTimerEventSQLData> timerEvents;
   /**
    * Starts as an empty list so that the getter never returns null.
    */
   private Collection<OrderJeopardyNotificationEvent> notificationEvents = Collections.emptyList();
   private static final int JEOPARDY_TIMER_EVENTS = 1;
   private static final int JEOPARDY_NOTIFICATION_EVENTS = 2;

   public OrderJeopardyNotificationProxy(Collection<OrderJeopardyTimerEventSQLData> timerEvents)
      {
      this.timerEvents = timerEvents;
      }

   @Override
   protected String formSQL()
      {
      return SQL;
      }

   @Override
   public void prepareStatement(CallableStatement statement) throws SQLException
      {
      // Pass Array of Jeops Timer Events SQLData
      statement.setObject(OrderJeopardyNotificationProxy.JEOPARDY_TIMER_EVENTS,
         new OrderJeopardyTimerEventsSQLData(this.timerEvents));
      statement.registerOutParameter(OrderJeopardyNotificationProxy.JEOPARDY_NOTIFICATION_EVENTS, Types.ARRAY,
         "OM_T_JEOPARDY_NOTIF_EVENTS");
      }

   /**
    * Reads the notification events from the output parameter.
    */
   @Override
   protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException
      {
      // The result is taken from the output array parameter, so there is no ResultSet to return.
      this.setOrderJeopardyNotificationEventsSQLData(statement.getArray(OrderJeopardyNotificationProxy.JEOPARDY_NOTIFICATION_EVENTS));
      return null;
      }

   private void setOrderJeopardyNotificationEventsSQLData(Array eventsSQLArray) throws SQLException
      {
      if( eventsSQLArray != null )
         {
         Connection conn = this.getConnection();
         Map<String, Class<?>> map = conn.getTypeMap();
         // The connection's type map entry lets each array element be built as an
         // OrderJeopardyNotificationEventSQLData. setTypeMap is called only when the mapping is
         // missing or points to another class.
         if( !OrderJeopardyNotificationEventSQLData.class.equals(map.get("OM_T_JEOPARDY_NOTIF_EVENT")) )
            {
            map.put("OM_T_JEOPARDY_NOTIF_EVENT", OrderJeopardyNotificationEventSQLData.class);
            conn.setTypeMap(map);
            }
         this.notificationEvents = new LinkedList<OrderJeopardyNotificationEvent>();
         // Passing the same map to getArray makes it apply to this read, and each element is cast
         // to the SQL data type.
         for( Object element : (Object[])eventsSQLArray.getArray(map) )
            this.notificationEvents.add((OrderJeopardyNotificationEventSQLData)element);
         }
      else
         this.notificationEvents = Collections.emptyList();
      }

   /**
    * @return the notificationEvents
    */
   public Collection<OrderJeopardyNotificationEvent> getNotificationEvents()
      {
      return this.notificationEvents;
      }

   }
