/*
 * Reads the JMS event and thread arrays held by a JMSEventsProxy, turns them into lists of SQLData
 * objects and hands both lists to an EventDispatcherLocal found through JNDI. sendEvents drives
 * this: it converts both arrays first, skips the dispatcher entirely when both lists are empty,
 * and wraps SQL and naming failures in OMSException. The two conversion methods follow the same
 * pattern, registering the element type in the connection's type map before materializing the
 * array.
 */
package com.brivanex.oms.handler.transition;

import com.brivanex.oms.OMSException;

import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.eventengine.EventDispatcherLocal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class injects events generated as a result of service invocation into Automation engine.
 */
public class AutomationEventInjector {

    private static final Log LOG = LogFactory.getLog(AutomationEventInjector.class);
    

    /**
     * Get automation events and send to Automation engine for further processing.
     *
     * @param proxy service proxy used to produce events
     * @return true if events were sent, false - otherwise
     * @throws OMSException event generation or injection failed
     */
    public static boolean sendEvents(JMSEventsProxy proxy) throws OMSException {
    
        try {
    
    
            Collection<JMSEventSQLData> events = getEvents(proxy);
            Collection<JMSThreadSQLData> threads = getThreads(proxy);
    
            // Stays true whenever at least one event or thread exists and processEvents returns;
            // false means nothing was sent and no JNDI lookup happened.
            boolean eventRaised = true;
            if (events.isEmpty() && threads.isEmpty()) {
                
                if (LOG.isTraceEnabled()) {
                    LOG.trace("No JMS event messages to send");
                }
    
                eventRaised = false;
    
            } else {
    
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Sending JMS events and threads to EventDispatcher: eventList" + events + " threads[" +
                              threads + "]");
                }
                
                // Looked up anew on each send that has data; nothing is cached between calls.
                EventDispatcherLocal eventDispatcher = getEventDispatcher();
                eventDispatcher.processEvents(events, threads);
            }
            return eventRaised;
    
        } catch (SQLException x) {
    
            // Both checked failures become OMSException with the original as cause; any other
            // exception passes through unchanged.
            throw new OMSException(x.getLocalizedMessage(), x);
    
        } catch (NamingException x) {
    
            throw new OMSException(x.getLocalizedMessage(), x);
    
        }
    }
    
    
    public static Collection<JMSEventSQLData> getEvents(JMSEventsProxy proxy) throws SQLException {
        Array eventsData = proxy.getJMSEvents();
        // A null array yields an immutable empty list, so sendEvents can test isEmpty without a
        // null check.
        if (eventsData != null) {
            Connection conn = proxy.getConnection();
    
            // Register the event type in the connection's type map
            Map<String, Class<?>> map = conn.getTypeMap();
    
            // Mapping OM_T_JMS_EVENT to JMSEventSQLData makes getArray(map) return those objects;
            // the connection's map is rewritten only when the entry is missing or points to
            // another class.
            if (!JMSEventSQLData.class.equals(map.get("OM_T_JMS_EVENT"))) {
                map.put("OM_T_JMS_EVENT", JMSEventSQLData.class);
                conn.setTypeMap(map);
            }
            Object[] eventArrayData = (Object[]) eventsData.getArray(map);
            // Sized to the array length so the copy never resizes; each cast relies on elements
            // having been built through the mapping above.
            List<JMSEventSQLData> jmsData = new ArrayList<JMSEventSQLData>(eventArrayData.length);
            for (Object eventData : eventArrayData) {
                jmsData.add((JMSEventSQLData) eventData);
            }
            return jmsData;
        }
        return Collections.emptyList();
    }
    
    public static Collection<JMSThreadSQLData> getThreads(JMSEventsProxy proxy) throws SQLException {
        Array threadsData = proxy.getJMSThreads();
        if (threadsData != null) {
            Connection conn = proxy.getConnection();
            
            // Register the thread type in the connection's type map
            Map<String, Class<?>> map = conn.getTypeMap();
    
            // Same mapping step for OM_T_JMS_THREAD and JMSThreadSQLData; both entries coexist in
            // the one connection map.
            if (!JMSThreadSQLData.class.equals(map.get("OM_T_JMS_THREAD"))) {
                map.put("OM_T_JMS_THREAD", JMSThreadSQLData.class);
                conn.setTypeMap(map);
            }
            Object[] threadsArrayData = (Object[]) threadsData.getArray(map);
            List<JMSThreadSQLData> jmsData = new ArrayList<JMSThreadSQLData>(threadsArrayData.length);
            for (Object eventData : threadsArrayData) {
                jmsData.add((JMSThreadSQLData) eventData);
            }
            return jmsData;
        }
        return Collections.emptyList();
    }
    
    public static EventDispatcherLocal getEventDispatcher() throws NamingException {
        // Resolves the dispatcher by its portable JNDI name on every call; a failed lookup throws
        // NamingException, which sendEvents wraps.
        return (EventDispatcherLocal) InitialContext.doLookup(EventDispatcherLocal.PORTABLE_JNDI_NAME);
    }

}
