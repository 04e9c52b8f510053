/*
 * Persists one JMS event by calling a database procedure with the event data object and a status
 * string. Callers go through the static persistJMSEvent, which is the only way to build an
 * instance. It executes the call and then closes the proxy whether or not execution failed.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.transition.JMSEventSQLData;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;


import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Class used to persist a JMS event.</p>
 */
public final class PersistJMSEventProxy extends CallableProxy {
    private static final Log log = LogFactory.getLog(PersistJMSEventProxy.class);
    private static String SQL = "begin OM_EVENT_PKG.persist_jms_event(?, ?); END;";
    /**
     * jms event sql data
     */
    private JMSEventSQLData jmsEventSQLData;

    /**
     * new event status
     */
    private JMSEventSQLData.Status eventStatus;

    /**
     * Enum type to contain in parameters
     */
    private enum Params {
        /**
         * The placeholder takes ordinal 0, so JMS_EVENT and EVENT_STATUS get ordinals 1 and 2,
         * matching the 1-based parameter positions of the call.
         */
        _dummy,
        JMS_EVENT,
        EVENT_STATUS
    };

    /**
     * <p>Constructor.</p>
     *
     * @param jmsEventSQLData jms event sql data
     * @param eventStatus event status
     */
    private PersistJMSEventProxy(JMSEventSQLData jmsEventSQLData,
                                 JMSEventSQLData.Status eventStatus) {
        setJmsEventSQLData(jmsEventSQLData);
        setEventStatus(eventStatus);
    }
    
    
    /**
     * returns SQL of proxy form
     */
    protected String formSQL() { return SQL; }

    public void prepareStatement(CallableStatement statement)
        throws SQLException {

        // register the SQL type mapping for the event data if it is missing
        Map<String, Class<?>> map = statement.getConnection().getTypeMap();
        // The event class is put in the connection's type map only when its SQL type name is
        // unmapped or maps to another class; the map is then set back on the connection.
        if (!JMSEventSQLData.class.equals(
            map.get(getJmsEventSQLData().getSQLTypeName()))) {
            map.put(getJmsEventSQLData().getSQLTypeName(),
                JMSEventSQLData.class);
            statement.getConnection().setTypeMap(map);
        }

        statement.setObject(Params.JMS_EVENT.ordinal(), getJmsEventSQLData());
        // A status with no database value is bound as SQL NULL of type VARCHAR instead of as a
        // string.
        if (getEventStatus().getDbStatus() == null) {
            statement.setNull(Params.EVENT_STATUS.ordinal(), Types.VARCHAR);
        } else {
            statement.setString(Params.EVENT_STATUS.ordinal(),
                                getEventStatus().getDbStatus());
        }
    }

    /**
     * The call has no out parameters, so there is nothing to read and no result set is returned.
     */
    protected ResultSet retrieveOutputValues(CallableStatement statement)
        throws SQLException {
        return null;
    }


    private void setJmsEventSQLData(JMSEventSQLData jmsEventSQLData) {
        this.jmsEventSQLData = jmsEventSQLData;
    }

    private JMSEventSQLData getJmsEventSQLData() {
        return jmsEventSQLData;
    }

    private void setEventStatus(JMSEventSQLData.Status eventStatus) {
        this.eventStatus = eventStatus;
    }

    private JMSEventSQLData.Status getEventStatus() {
        return eventStatus;
    }

    public static void persistJMSEvent(JMSEventSQLData jmsEventSQLData,
                                       JMSEventSQLData.Status eventStatus)
        throws ProxyException {
        PersistJMSEventProxy proxy =
            new PersistJMSEventProxy(jmsEventSQLData, eventStatus);
        try {
            proxy.execute();
        } finally {
            // A failure while closing is logged and not thrown, so it cannot replace an exception
            // from execute, which still reaches the caller.
            try {
                proxy.close();
            } catch (ProxyException ex) {
                log.error("Error closing stop compensation proxy.", ex);
            }
        }
    }  
    
}
