/*
 * Builds order lifecycle events as XML text and publishes them to a JMS destination. It also
 * forwards automation notification events to an internal event queue. Each public send method
 * first asks publishEvent whether the metadata for the order's type and source enables that event
 * code. If it does, the method wraps the fields from appendBaseEventFields plus its own elements
 * in a namespaced root element and hands the text to sendMessageNoWait. Callers get a per-thread
 * instance through instance(), which reads a ThreadLocal that a refresh listener can swap out. A
 * send failure is rethrown as OMSException carrying the unsent XML.
 */
package com.brivanex.oms.handler.util;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.eventengine.OrderNotification;
import com.brivanex.oms.eventengine.OrderStateChangeNotification;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.transition.JMSEventSQLData;
import com.brivanex.oms.jsp.xmlapi.XMLProcessorUtil;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.datadictionary.XMLDateTimeFormat;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.util.Environment;
import com.brivanex.oms.view.rule.helper.JMSHelper;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

import oracle.communications.ordermanagement.dataaccesslayer.DataProxy;
import oracle.communications.ordermanagement.eventengine.EventDispatcherStaticHelper;
import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.orchestration.execution.provider.FulfillmentStateChangeLog;
import oracle.communications.ordermanagement.order.related.RelatedOrderManager;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Final with a private constructor, so the only way to get an instance is instance(), whose
 * ThreadLocal creates one helper per thread on first use.
 */
public final class OrderEventHelper {
	private static final Log LOG = LogFactory.getLog(OrderEventHelper.class);

    /**
     * Every lifecycle event goes to this one destination; the name is also echoed in the debug log
     * line and in each send-failure message.
     */
    private static final String ORDER_EVENT_JMS_DESTINATION = "mslv/provisioning/external/orderevents";
	
	private static final String ORDER_STATE_CHANGE_EVENT_NAME = "OrderStateChange.Event";
	/**
	 * Each event type has an open and close pair built from the same name constant and sharing one
	 * xmlns. If an event name changes, both tags change together, so the root element stays well
	 * formed.
	 */
	private static final String ORDER_STATE_CHANGE_EVENT_OPEN = "<"+ORDER_STATE_CHANGE_EVENT_NAME+" xmlns=\"urn:com:metasolv:oms:xmlapi:1\">";
	private static final String ORDER_STATE_CHANGE_EVENT_CLOSE = "</"+ORDER_STATE_CHANGE_EVENT_NAME+">";
	
	private static final String ORDER_CREATED_EVENT_NAME = "OrderCreated.Event";
	private static final String ORDER_CREATED_EVENT_OPEN = "<"+ORDER_CREATED_EVENT_NAME+" xmlns=\"urn:com:metasolv:oms:xmlapi:1\">";
	private static final String ORDER_CREATED_EVENT_CLOSE = "</"+ORDER_CREATED_EVENT_NAME+">";
	
	private static final String ORDER_REMOVED_EVENT_NAME = "OrderRemoved.Event";
	private static final String ORDER_REMOVED_EVENT_OPEN = "<"+ORDER_REMOVED_EVENT_NAME+" xmlns=\"urn:com:metasolv:oms:xmlapi:1\">";
	private static final String ORDER_REMOVED_EVENT_CLOSE = "</"+ORDER_REMOVED_EVENT_NAME+">";

    private static final String AMENDMENT_STARTED_EVENT_NAME = "AmendmentStarted.Event";
    private static final String AMENDMENT_STARTED_OPEN = "<"+AMENDMENT_STARTED_EVENT_NAME+" xmlns=\"urn:com:metasolv:oms:xmlapi:1\">";
    private static final String AMENDMENT_STARTED_CLOSE = "</"+AMENDMENT_STARTED_EVENT_NAME+">";

    private static final String AMENDMENT_COMPLETED_EVENT_NAME = "AmendmentCompleted.Event";
    private static final String AMENDMENT_COMPLETED_OPEN = "<"+AMENDMENT_COMPLETED_EVENT_NAME+" xmlns=\"urn:com:metasolv:oms:xmlapi:1\">";
    private static final String AMENDMENT_COMPLETED_CLOSE = "</"+AMENDMENT_COMPLETED_EVENT_NAME+">";

    private static final String AMENDMENTS_ABANDONED_EVENT_NAME = "AmendmentsAbandoned.Event";
    private static final String AMENDMENTS_ABANDONED_OPEN = "<"+AMENDMENTS_ABANDONED_EVENT_NAME+" xmlns=\"urn:com:metasolv:oms:xmlapi:1\">";
    private static final String AMENDMENTS_ABANDONED_CLOSE = "</"+AMENDMENTS_ABANDONED_EVENT_NAME+">";

    /**
     * publishEvent looks for these codes in the collection configured for the order type and
     * source. Changing a value changes which configuration entry turns the event on.
     */
    private static final int AMENDMENT_ABANDONED_EVENT = 1;
    private static final int AMENDMENT_COMPLETED_EVENT = 2;
    private static final int AMENDMENT_STARTED_EVENT = 3;
    private static final int ORDER_CREATED_EVENT = 4;
    private static final int ORDER_REMOVED_EVENT = 5;
    private static final int STATE_CHANGED_EVENT = 6;
    
    private static final String ENTITY_NAME_PROPERTY = "ENTITY_NAME_PROPERTY"; 
	private static final String MNEMONIC_PROPERTY = "MNEMONIC_PROPERTY";
	private static final String EVENT_TO_STRING = "EVENT_TO_STRING";
	
	private static final String NOTIFICATION = "Notification";
	/**
	 * Used only by processOrderNotificationAutomationEvents, together with EVENT_QUEUE_JNDI_NAME.
	 * That path is separate from the ORDER_EVENT_JMS_DESTINATION used by the lifecycle events.
	 */
	private static final String CONNECTION_FACTORY_JNDI_NAME = "mslv/oms/oms1/internal/jms/ConnectionFactory";

	public static final String EVENT_QUEUE_JNDI_NAME = "mslv/oms/oms1/internal/jms/events";

	/**
	 * Only the ThreadLocal's initialValue calls this.
	 */
	private OrderEventHelper(){
		//disabled
	}

	/**
	 * Sends order created event
	 * 
	 * @param eventDate
	 * @param orderID
	 * @param orderHistID
	 * @param orderSource
	 * @param orderType
	 * @param reference
	 * @param priority
	 * @param user
	 * @param taskState
	 * 
	 * @throws OMSException
	 */
	public void sendOrderCreatedEvent(Date eventDate, long orderID, long orderHistID, OrderSource orderSource, OrderType orderType, String reference, short priority, String user, State taskState)
	throws OMSException 
	{
		// When the order type and source don't enable code 4, the method returns without building
		// anything and without an error.
		if(publishEvent(orderType, orderSource, ORDER_CREATED_EVENT))
		{
			StringBuffer buff = new StringBuffer();
			buff.append(ORDER_CREATED_EVENT_OPEN);
			
			appendBaseEventFields(buff, eventDate, orderID, orderType, orderSource, reference, priority, user);
			
			// The history id is boxed before appending. taskState goes through an overload that
			// takes the state object itself rather than an element name and value.
			XMLProcessorUtil.appendXMLElement(buff, "OrderHistID", new Long(orderHistID));
			XMLProcessorUtil.appendXMLElement(buff, taskState);

            buff.append(ORDER_CREATED_EVENT_CLOSE);
            try{
				// The guard means the pretty-printing cost is only paid when debug logging is on;
				// the message sent is always the compact buffer text.
				if(LOG.isDebugEnabled()){
					LOG.debug("Sending event["+ORDER_CREATED_EVENT_NAME+"] to destination["+ORDER_EVENT_JMS_DESTINATION+"]" + Environment.LINE_SEPARATOR + XMLHelper.prettyPrintXML(buff.toString()));
				}
                // The short priority widens to int for the JMS call. Any exception from lookup or
                // send falls into the catch below.
                sendMessageNoWait(buff.toString(), ORDER_CREATED_EVENT_NAME, priority);
            }catch(Exception x){
                // The full XML body is placed in the exception message, so the event that was not
                // delivered appears in whatever logs the OMSException.
                String errorMessage = "Cannot send event[" + ORDER_CREATED_EVENT_NAME + "] to destination[" + ORDER_EVENT_JMS_DESTINATION + "]" + Environment.LINE_SEPARATOR + buff.toString();
                throw new OMSException(errorMessage, x);
            }
		}
	}
	
	/**
	 * @param eventDate
	 * @param orderID
	 * @param orderSource
	 * @param orderType
	 * @param reference
	 * @param priority
	 * @param user
	 * @throws OMSException
	 */
	public void sendOrderRemovedEvent(Date eventDate, long orderID, OrderSource orderSource, OrderType orderType, String reference, short priority, String user)
	throws OMSException 
	{
		// The removal event carries only the shared base fields, under code 5.
		if(publishEvent(orderType, orderSource, ORDER_REMOVED_EVENT))
		{
			StringBuffer buff = new StringBuffer();
			buff.append(ORDER_REMOVED_EVENT_OPEN);
			
			appendBaseEventFields(buff, eventDate, orderID, orderType, orderSource, reference, priority, user);
			
            buff.append(ORDER_REMOVED_EVENT_CLOSE);
            try{
                if(LOG.isDebugEnabled()){
                    LOG.debug("Sending event["+ORDER_REMOVED_EVENT_NAME+"] to destination["+ORDER_EVENT_JMS_DESTINATION+"]" + Environment.LINE_SEPARATOR + XMLHelper.prettyPrintXML(buff.toString()));
                }
                sendMessageNoWait(buff.toString(), ORDER_REMOVED_EVENT_NAME, priority);
            }catch(Exception x){
                String errorMessage = "Cannot send event[" + ORDER_REMOVED_EVENT_NAME + "] to destination[" + ORDER_EVENT_JMS_DESTINATION + "]" + Environment.LINE_SEPARATOR + buff.toString();
                throw new OMSException(errorMessage, x);
            }
		}
	}
	
	/**
	 * @param eventDate
	 * @param order
	 * @param transitionStartDate
	 * @param fromState
	 * @param toState
	 * @param user
	 * @param reason
	 * @throws OMSException
	 */
	public void sendStateChangeEvent(Date eventDate, CachedOrder order, Date transitionStartDate, OrderState.Type fromState, OrderState.Type toState, String user, String reason)
	throws OMSException 
	{
		
		// Type and source come from the cached order's OrderTypeNSource, so order and that object
		// must both be non-null. The remaining fields are passed straight through to the full
		// overload.
		OrderTypeNSource typeNSource = order.getOrderTypeNSource();
		sendStateChangeEvent(
		                     eventDate,
		                     order.getOrderId(),
		                     typeNSource.getOrderType(),
		                     typeNSource.getOrderSource(),
		                     order.getReference(),
		                     order.getPriority(),
		                     fromState,
		                     toState,
		                     transitionStartDate,
		                     user,
		                     reason
		            );
	}

	         /**
	         * @param eventDate
	         * @param orderId
	         * @param orderType
	         * @param orderSource
	         * @param reference
	         * @param priority
	         * @param fromState
	         * @param toState
	         * @param transitionStartDate
	         * @param user
	         * @param reason
	         *
	         * @throws OMSException
	         */
	        public void sendStateChangeEvent(Date eventDate,
	                                          long orderId,
	                                          OrderType orderType,
	                                          OrderSource orderSource,
	                                          String reference,
	                                          short priority,
	                                          OrderState.Type fromState,
	                                          OrderState.Type toState,
	                                          Date transitionStartDate,
	                                          String user,
	                                          String reason)
	        throws OMSException
	        {
	            // This runs before the publish check. The related-order handling therefore happens
	            // even when state-change events are not enabled for the order type. If it fails,
	            // nothing is built or sent, and the cause is kept in the OMSException.
	            try {
	                //let the related order manager handle a child order task transition
	                RelatedOrderManager.manageCreateChildOrderTaskTransition(orderId, fromState, toState, MetaDataManager.getMetaData());
	            }
	            catch(Exception ex) {
	                throw(new OMSException("Fail to do state transition for the parent task due to ", ex));
	            }

	        	if(publishEvent(orderType, orderSource, STATE_CHANGED_EVENT))
	        	{
	        		StringBuffer buff = new StringBuffer();
	        		buff.append(ORDER_STATE_CHANGE_EVENT_OPEN);

            	appendBaseEventFields(buff, eventDate, orderId, orderType, orderSource, reference, priority, user);

                	// fromState and toState must be non-null; their valueAsString forms become the
                	// element text.
                	XMLProcessorUtil.appendXMLElement(buff, "FromOrderState", fromState.valueAsString());
                    XMLProcessorUtil.appendXMLElement(buff, "ToOrderState", toState.valueAsString());

                    // TransitionStartDate uses the same format object as EventDate in
                    // appendBaseEventFields, so both dates appear in one consistent layout.
                    XMLProcessorUtil.appendXMLElement(buff, "TransitionStartDate", ((XMLDateTimeFormat)XMLDataFormatFactory.getDataFormat(11)).formatDate(transitionStartDate));

                    // When reason is null the Reason element is left out entirely, unlike the
                    // abandoned-amendments event.
                    if(reason != null)
                        XMLProcessorUtil.appendXMLElement(buff, "Reason", reason);

                    buff.append(ORDER_STATE_CHANGE_EVENT_CLOSE);

                	try{
	                    if(LOG.isDebugEnabled()){
                        LOG.debug("Sending event["+ORDER_STATE_CHANGE_EVENT_NAME+"] to destination["+ORDER_EVENT_JMS_DESTINATION+"]" + Environment.LINE_SEPARATOR + XMLHelper.prettyPrintXML(buff.toString()));
                    }
                    sendMessageNoWait(buff.toString(), ORDER_STATE_CHANGE_EVENT_NAME, priority);
                }catch(Exception x){
                    String errorMessage = "Cannot send event[" + ORDER_STATE_CHANGE_EVENT_NAME + "] to destination[" + ORDER_EVENT_JMS_DESTINATION + "]" + Environment.LINE_SEPARATOR + buff.toString();
                	throw new OMSException(errorMessage, x);
            }
        }

    }

    public void sendFulfillmentStateChangeEvent(Date eventDate,
                                      long orderId,
                                      OrderType orderType,
                                      OrderSource orderSource,
                                      String reference,
                                      short priority,
                                      String user,
                                      FulfillmentStateChangeLog changeLog)
            throws OMSException
    {
    }

    /**
     * Asks the database for its current timestamp instead of using the JVM clock. The result is
     * null when the query returns no row. Any query error becomes an OMSException, and the proxy
     * is closed in finally, with close errors swallowed.
     */
    public Timestamp getTransitionDate()
       throws OMSException
    {
        DataProxy dataProxy = new DataProxy();
        Timestamp ts = null;

      try {
             // The single-row dual table gives exactly one row holding the database's
             // CURRENT_TIMESTAMP.
             dataProxy.setSQLString("SELECT CURRENT_TIMESTAMP from dual");

             ResultSet rs = dataProxy.execute();

             if (!rs.next()) {
                 return null;
             }

          ts = rs.getTimestamp("CURRENT_TIMESTAMP");

      } catch (Exception ex) {
            throw(new OMSException("Fail to do get current database timestamp ", ex));
        } finally {
            if(dataProxy != null) {
                try {
                    dataProxy.close();
                } catch(Exception ignore){}
            }
      }

        return ts;
    }

    /**
     * Sends amendmentStarted event
     *
     * @param eventDate
     * @param orderId
     * @param orderType
     * @param orderSource
     * @param reference
     * @param priority
     * @param user
     * @param amendmentOrderId
     *
     * @throws OMSException
     */
    public void sendAmendmentStartedEvent(Date eventDate, long orderId, OrderType orderType, OrderSource orderSource,
                   String reference, short priority, String user, long amendmentOrderId) throws OMSException
    {
        // Gated on code 3. The body is the base fields plus one AmendmentOrderID element.
        if(publishEvent(orderType, orderSource, AMENDMENT_STARTED_EVENT))
        {
            StringBuffer buff = new StringBuffer();
            buff.append(AMENDMENT_STARTED_OPEN);

            appendBaseEventFields(buff, eventDate, orderId, orderType, orderSource, reference, priority, user);

            XMLProcessorUtil.appendXMLElement(buff, "AmendmentOrderID", String.valueOf(amendmentOrderId));

            buff.append(AMENDMENT_STARTED_CLOSE);
            try{
                if(LOG.isDebugEnabled()){
                    LOG.debug("Sending event["+AMENDMENT_STARTED_EVENT_NAME+"] to destination["+ORDER_EVENT_JMS_DESTINATION+"]" + Environment.LINE_SEPARATOR + XMLHelper.prettyPrintXML(buff.toString()));
                }
                sendMessageNoWait(buff.toString(), AMENDMENT_STARTED_EVENT_NAME, priority);
            }catch(Exception x){
                String errorMessage = "Cannot send event[" + AMENDMENT_STARTED_EVENT_NAME + "] to destination[" + ORDER_EVENT_JMS_DESTINATION + "]" + Environment.LINE_SEPARATOR + buff.toString();
                throw new OMSException(errorMessage, x);
            }
        }
    }

    /**
     * Sends amendmentCompleted event
     *
     * @param eventDate
     * @param orderId
     * @param orderType
     * @param orderSource
     * @param reference
     * @param priority
     * @param user
     * @param amendmentOrderId
     *
     * @throws OMSException
     */
    public void sendAmendmentCompletedEvent(Date eventDate, long orderId, OrderType orderType, OrderSource orderSource,
                   String reference, short priority, String user, long amendmentOrderId) throws OMSException
    {
        // Same layout as the started event, but under code 2 and with the completed root element.
        if(publishEvent(orderType, orderSource, AMENDMENT_COMPLETED_EVENT))
        {
            StringBuffer buff = new StringBuffer();
            buff.append(AMENDMENT_COMPLETED_OPEN);

            appendBaseEventFields(buff, eventDate, orderId, orderType, orderSource, reference, priority, user);

            XMLProcessorUtil.appendXMLElement(buff, "AmendmentOrderID", String.valueOf(amendmentOrderId));

            buff.append(AMENDMENT_COMPLETED_CLOSE);
            try{
                if(LOG.isDebugEnabled()){
                    LOG.debug("Sending event["+AMENDMENT_COMPLETED_EVENT_NAME+"] to destination["+ORDER_EVENT_JMS_DESTINATION+"]" + Environment.LINE_SEPARATOR + XMLHelper.prettyPrintXML(buff.toString()));
                }
                sendMessageNoWait(buff.toString(), AMENDMENT_COMPLETED_EVENT_NAME, priority);
            }catch(Exception x){
                String errorMessage = "Cannot send event[" + AMENDMENT_COMPLETED_EVENT_NAME + "] to destination[" + ORDER_EVENT_JMS_DESTINATION + "]" + Environment.LINE_SEPARATOR + buff.toString();
                throw new OMSException(errorMessage, x);
            }
        }
    }

    /**
     * Sends amendmentsAbandoned event
     *
     * @param eventDate
     * @param orderId
     * @param orderType
     * @param orderSource
     * @param reference
     * @param priority
     * @param user
     * @param amendmentOrderIds
     * @param reason
     *
     * @throws OMSException
     */
    public void sendAmendmentsAbandonedEvent(Date eventDate, long orderId, OrderType orderType, OrderSource orderSource,
                   String reference, short priority, String user, List<Long> amendmentOrderIds, String reason) throws OMSException
    {
        // Gated on code 1, which is the amendment-abandoned code despite the plural element name.
        if(publishEvent(orderType, orderSource, AMENDMENT_ABANDONED_EVENT))
        {
            StringBuffer buff = new StringBuffer();
            buff.append(AMENDMENTS_ABANDONED_OPEN);

            appendBaseEventFields(buff, eventDate, orderId, orderType, orderSource, reference, priority, user);

            // Reason is appended whatever its value, unlike the state-change event, which skips a
            // null reason.
            XMLProcessorUtil.appendXMLElement(buff, "Reason", reason);

            // One AmendmentOrderID element is added per list entry, in list order; an empty list
            // adds none. This loop sits outside the try, so a null list fails here with
            // NullPointerException rather than OMSException.
            ListIterator li = amendmentOrderIds.listIterator();
            while(li.hasNext()){
                Long amendmentOrderId = (Long)li.next();
                XMLProcessorUtil.appendXMLElement(buff, "AmendmentOrderID", String.valueOf(amendmentOrderId));
            }

            buff.append(AMENDMENTS_ABANDONED_CLOSE);
            try{
                if(LOG.isDebugEnabled()){
                    LOG.debug("Sending event["+AMENDMENTS_ABANDONED_EVENT_NAME+"] to destination["+ORDER_EVENT_JMS_DESTINATION+"]" + Environment.LINE_SEPARATOR + XMLHelper.prettyPrintXML(buff.toString()));
                }
                sendMessageNoWait(buff.toString(), AMENDMENTS_ABANDONED_EVENT_NAME, priority);
            }catch(Exception x){
                String errorMessage = "Cannot send event[" + AMENDMENTS_ABANDONED_EVENT_NAME + "] to destination[" + ORDER_EVENT_JMS_DESTINATION + "]" + Environment.LINE_SEPARATOR + buff.toString();
                throw new OMSException(errorMessage, x);
            }
        }
    }

	/**
	 * @param buff
	 * @param eventDate
	 * @param orderID
	 * @param orderType
	 * @param orderSource
	 * @param reference
	 * @param priority
	 * @param user
	 * @throws OMSException
	 */
	private static void appendBaseEventFields(StringBuffer buff, Date eventDate, long orderID, OrderType orderType, OrderSource orderSource, String reference, short priority, String user) 
	throws OMSException
	{
		// EventDate is always the first element of every event. Its format object comes from the
		// factory and is cast to XMLDateTimeFormat before formatting.
		XMLProcessorUtil.appendXMLElement(buff, "EventDate", ((XMLDateTimeFormat)XMLDataFormatFactory.getDataFormat(11)).formatDate(eventDate));
		XMLProcessorUtil.appendXMLElement(buff, "OrderID", String.valueOf(orderID));
		// Source, type and the type's cartridge are appended through overloads that take the model
		// objects. The element order stays EventDate, OrderID, source, type, Reference, Priority,
		// cartridge, User for every event.
		XMLProcessorUtil.appendXMLElement(buff, orderSource);
		XMLProcessorUtil.appendXMLElement(buff, orderType);
		XMLProcessorUtil.appendXMLElement(buff, "Reference", reference);
		XMLProcessorUtil.appendXMLElement(buff, "Priority", String.valueOf(priority));
		XMLProcessorUtil.appendXMLElement(buff, orderType.getCartridge());
		XMLProcessorUtil.appendXMLElement(buff, "User", user);
	}
	
	private void sendMessageNoWait(String text, String eventType, int priority) 
	throws JMSException
	{
        // The JMS helper is looked up by destination name on each send. A JMSException here
        // propagates to the calling method's catch block, which wraps it.
        JMSHelper.instance(ORDER_EVENT_JMS_DESTINATION).sendMessageNoWait(text, eventType, priority);
	}

	/**
	 * Check where this event should be published
	 * @param orderType
	 * @param orderSource
	 * @param eventTypeID
	 */
	private boolean publishEvent(OrderType orderType, OrderSource orderSource, int eventTypeID) {
		// A null lookup result means no configuration for this type and source, so nothing is
		// published. For example, if the configured events are {4, 6}, created (4) and
		// state-change (6) events are sent, while removed (5) returns false.
		OrderTypeNSource tns = MetaDataManager.getMetaData().getOrderTypeNSource(orderType, orderSource);
		if (tns != null) {
			Collection<Integer> events = tns.getOrderEvents();
			if(events.contains(new Integer(eventTypeID)))
				return true;
			else
				return false;
		}else{
			return false;
		}
	}
	
    /**
     * Sends each automation event from the collection to the internal event queue, one message per
     * event. For state-change notifications it replaces the payload so that it carries the given
     * from and to states. The collection must not be null.
     */
    public void processOrderNotificationAutomationEvents(OrderType orderType, OrderSource orderSource,
                                                          OrderState.Type fromState, OrderState.Type toState,
                                                          Collection<JMSEventSQLData> automationEvents) throws OMSException{
		try{
	    	if (!automationEvents.isEmpty()){
				Iterator events = automationEvents.iterator();
				
				while (events.hasNext()){
					JMSEventSQLData event = (JMSEventSQLData)events.next();

                    // A helper and a scratch ObjectMessage are created for every event, including
                    // events the switch below then skips.
                    JMSHelper jmsHelper = JMSHelper.instance(CONNECTION_FACTORY_JNDI_NAME, EVENT_QUEUE_JNDI_NAME);
                    ObjectMessage tmpMessage = jmsHelper.createObjectMessage();

                    ObjectMessage message = null;
					
					// Only event types C, D, H, M and X are dispatched; any other type char falls
					// through with no message sent.
					switch(event.getEventTypeAsChar()){
						case 'C':
						case 'D':
						case 'H':
						case 'M':
						case 'X':
                            // The shared dispatcher fills the message from the event and the
                            // scratch message, using the event's own order priority.
                            message = EventDispatcherStaticHelper.setUpTransitionalNotificationMessage(event, tmpMessage, event.getOrderPriority());

                            switch(event.getEventTypeAsChar()){
                                // order state change notification
                                case 'H':
                                    // For an H event, the notification built by the dispatcher is
                                    // unpacked. Its mnemonic, user, view and milestone type are
                                    // copied into a state-change notification. The ids come from
                                    // the event, and the from and to states come from this
                                    // method's arguments, so every H event in one call gets the
                                    // same state pair.
                                    OrderNotification tmpOrderNotif = (OrderNotification)message.getObject();

                                    OrderStateChangeNotification orderNotification =
                                          new OrderStateChangeNotification(
                                                NOTIFICATION,
                                                tmpOrderNotif.getNotificationMnemonic(),
                                                tmpOrderNotif.getUser(),
                                                event.getOrderID(),
                                                tmpOrderNotif.getViewID(),
                                                event.getNotificationID(),
                                                event.getNotificationHistID(),
                                                event.getCartridgeID(),
                                                tmpOrderNotif.getOrderMilestoneEventType(),
                                                fromState,
                                                toState
                                          );

                                    // The new object replaces the original payload. The string
                                    // property then holds the replacement's toString text, not the
                                    // original's.
                                    message.setObject(orderNotification);
                                    message.setStringProperty(EVENT_TO_STRING, orderNotification.toString());
                                break;
                            }

                            // C, D, M and X messages are sent exactly as the dispatcher produced
                            // them.
                            jmsHelper.sendMessageNoResponse(message);

                        break;
					}
				}
			}
		} catch (JMSException je) {
           // Only the JMS error text is kept; the exception itself is not attached as a cause.
           // Runtime exceptions are not caught and propagate unwrapped.
           throw(new OMSException(je.getMessage()));
		}				
	}
	
	/**
	 * Returns a new list holding only the H-type events from the input, in iteration order. Empty
	 * input gives an empty list, and the input collection is left unchanged.
	 */
	public Collection<JMSEventSQLData> getOrderStateChangeEvents(Collection<JMSEventSQLData> automationEvents) {		
		Collection<JMSEventSQLData> orderStateChangeEvents = new ArrayList<JMSEventSQLData>();

		if (!automationEvents.isEmpty()) {

			Iterator events = automationEvents.iterator();

			while (events.hasNext()) {

				JMSEventSQLData event = (JMSEventSQLData) events.next();
                
				switch(event.getEventTypeAsChar()) {

					case 'H' :
						orderStateChangeEvents.add(event);					
					break;                    
				}
			}
		}

		return orderStateChangeEvents;
	}
	
	/**
	 * Static initializers run in textual order, so this field is set before the static block below
	 * registers a listener that may replace it.
	 */
	private static ThreadLocal<OrderEventHelper> threadLocalOrderEventHelper = initThreadLocalOrderEventHelper();

    static {
        // When the registry factory returns null, no listener is registered, and the first
        // ThreadLocal stays for the life of the class.
        RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
        if(refreshListenerRegistry != null){
        	refreshListenerRegistry.addListener(
        			new  RefreshListener(){       
    					public void refresh(){
            				if(LOG.isDebugEnabled()){
            					LOG.debug("Clearing threadlocal OrderEventHelper");
            	    	    }
    						// Installing a new ThreadLocal drops every thread's cached helper at
    						// once. Each thread's next instance() call runs initialValue on the
    						// new holder and gets a fresh OrderEventHelper.
    						setThreadLocalOrderEventHelper(initThreadLocalOrderEventHelper());    	    	    
    					}
        			}
        	);
        }
    }    	

	private static ThreadLocal<OrderEventHelper> initThreadLocalOrderEventHelper(){
		return new ThreadLocal<OrderEventHelper>() {
            @Override
            protected synchronized OrderEventHelper initialValue() {
        	    if(LOG.isDebugEnabled()){
        	      	LOG.debug("creating new thread local OrderEventHelper");
        	    }
        		return new OrderEventHelper();
           	}                    
    	};
	}
	
	private static void setThreadLocalOrderEventHelper(ThreadLocal<OrderEventHelper> threadLocalOrderEventHelper) {
		OrderEventHelper.threadLocalOrderEventHelper = threadLocalOrderEventHelper;
	}

	/**
	 * Reads whichever ThreadLocal is current, so a call after a refresh can return a different
	 * helper from one before it, even on the same thread.
	 */
	public static OrderEventHelper instance(){
		return threadLocalOrderEventHelper.get();
	}
 
}
