/*
 * Writes one orchestration component's state to the database by calling a stored procedure with
 * the order id, the component's node index and the state's database value. changeState is the
 * entry point: it builds the proxy, runs it, turns a ProxyException into an
 * OrchestrationExecutionException and closes the proxy in every case.
 */
package com.brivanex.oms.handler.transition;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateComponentStateProxy extends CallableProxy {
	private static final Log log = LogFactory.getLog(
			UpdateComponentStateProxy.class);

	/**
	 * Anonymous PL/SQL block with three positional placeholders, bound in the order the index
	 * constants below give.
	 */
	private static String SQL = "begin om_orchestration_pkg.set_orch_component_state(?,?,?); " +
			" end;";
	private static final int ORDER_SEQ_ID = 1;
	private static final int COMP_NODE_INDEX = 2;
	private static final int COMPONENT_STATE = 3;
	
	private final long orderId;
	private final long compNodeIndex;
	private final String state;

	/**
	 * Node index and state are copied at construction, so later changes to the component are not
	 * written by this proxy.
	 */
	public UpdateComponentStateProxy(long orderId, OrderComponent component) {
		this.orderId = orderId;
		this.compNodeIndex = component.getNodeIndex();
		this.state = component.getState().dbValue();
	}

	@Override
	protected String formSQL() {
		return SQL;
	}

	public void prepareStatement(CallableStatement statement)
			throws SQLException {

		statement.setLong(ORDER_SEQ_ID, this.orderId);
		statement.setLong(COMP_NODE_INDEX, this.compNodeIndex);
		statement.setString(COMPONENT_STATE, this.state);
	}
	
	/**
	 * The procedure call has no outputs, so there is no result set to hand back.
	 */
	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
		return null;
	}

	public static void changeState(long orderId, OrderComponent component) throws OrchestrationExecutionException {
		UpdateComponentStateProxy proxy = 
				new UpdateComponentStateProxy(orderId, component);
		
		try {
			proxy.execute();
		} catch (ProxyException x) {
			throw new OrchestrationExecutionException("Error updating component state change.", x);
		} finally {
			// A failure while closing is only logged, so it cannot replace an exception already
			// thrown by the update.
			try {
				proxy.close();
			} catch (ProxyException ex) {
				log.error("Error closing update state change proxy.", ex);
			}
		}
	}
	
}
