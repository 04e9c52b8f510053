/*
 * Writes one JMS event and its status through the OM_EVENT_PKG.persist_jms_event procedure.
 * Callers use only the static persistJMSEvent, which creates a proxy, runs execute and closes it
 * in a finally block; the procedure returns nothing.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.transition.JMSEventSQLData;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class PersistJMSEventProxy extends CallableProxy{
	private static final Log log = LogFactory.getLog(PersistJMSEventProxy.class);

	private static String SQL = "begin OM_EVENT_PKG.persist_jms_event(?, ?); END;";

	
	/**
	 * _dummy fills ordinal 0, so JMS_EVENT and EVENT_STATUS map to placeholders 1 and 2.
	 */
	private static enum Params{
		_dummy,
		JMS_EVENT,
		EVENT_STATUS
	}
	
	private JMSEventSQLData jmsEventSQLData;
	private JMSEventSQLData.Status eventStatus;
	private PersistJMSEventProxy(JMSEventSQLData jmsEventSQLData, JMSEventSQLData.Status eventStatus){
		setJmsEventSQLData(jmsEventSQLData);
		setEventStatus(eventStatus);
	}
	
	@Override
	protected String formSQL() {
		return SQL;
	}

	@Override
	public void prepareStatement(CallableStatement statement)
			throws SQLException {
		// The event's SQL type name is mapped to JMSEventSQLData on the connection only when it is
		// not already mapped, and the map is written back with setTypeMap. Later calls on the same
		// connection skip the write.
		Map<String,Class<?>> map = statement.getConnection().getTypeMap();
		if(!JMSEventSQLData.class.equals(map.get(getJmsEventSQLData().getSQLTypeName()))){
			map.put(getJmsEventSQLData().getSQLTypeName(), JMSEventSQLData.class);
			statement.getConnection().setTypeMap(map);
		}
		statement.setObject(Params.JMS_EVENT.ordinal(), getJmsEventSQLData());
		// A status without a database value is bound as SQL NULL of type VARCHAR.
		if(getEventStatus().getDbStatus() == null){
			statement.setNull(Params.EVENT_STATUS.ordinal(), java.sql.Types.VARCHAR);
		}else{
			statement.setString(Params.EVENT_STATUS.ordinal(), getEventStatus().getDbStatus());
		}
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement)
			throws SQLException {
		//no output values returned by procedure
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
	
	public static void persistJMSEvent(JMSEventSQLData jmsEventSQLData, JMSEventSQLData.Status eventStatus) throws ProxyException{
		PersistJMSEventProxy proxy = new PersistJMSEventProxy(jmsEventSQLData, eventStatus);
		try{
			// performs executing of operation  
			proxy.execute();
		}finally{
			// Close errors are logged, not thrown, so an exception from execute still reaches the
			// caller unchanged.
			try{
				// close the proxy (release underlying DB resources)
				proxy.close();
			}catch(ProxyException ex){
				log.error("Error closing stop compensation proxy.", ex);
			}
		}
	}
}
