/*
 * Writes an orchestration dependency's state, target state and expected time to the database by
 * running a PL/SQL block. When the dependency's resolution delay is a DateResolutionDelay, the
 * same block also calls update_date_resolution with a duration. changeState is the entry point: it
 * picks one of two constructors, runs execute, and closes the proxy. formSQL and prepareStatement
 * both branch on updateDateResolution, so the bound parameters always match the block that was
 * chosen.
 */
package com.brivanex.oms.handler.transition;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.impl.DateResolutionDelay;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDuration;

/**
 * callable proxy to update the state of an orchestration dependency
 * 
 */
public class ChangeDependencyStateProxy extends CallableProxy {

	/**
	 * Used only to report failures while closing the proxy. A failed execute is rethrown rather
	 * than logged.
	 */
	private static final Log log = LogFactory.getLog(ChangeDependencyStateProxy.class);

	// GENERAL SQL
	private static String SQL = "begin " + 
			"om_orchestration_pkg.set_orch_dependency_state(?,?,?,?,?); " +
			
			"end;";

	/**
	 * Runs both procedures in one anonymous block, so one execution updates the state and the date
	 * resolution together.
	 */
	private static String SQL2 = "begin " + 
			"om_orchestration_pkg.set_orch_dependency_state(?,?,?,?,?); " +
			"om_orchestration_pkg.update_date_resolution(?,?,?); " +
			"end;";
	
	/**
	 * Parameter names used with CallableStatement's by-name setters for set_orch_dependency_state.
	 */
	private static final String _ORDER_SEQ_ID = "a_order_seq_id";
	private static final String _DEPENDENCY_ID = "a_dependency_id";
	private static final String _STATE = "a_state";
	private static final String _TARGET_STATE = "a_target_state";
	private static final String _TARGET_STATE_EXPECTED_TIME = "a_target_state_expected_time";

	// Update date resolution params 
	
	private static final String _DATE_RESOLUTION_ORDER_SEQ_ID = "a_date_order_seq_id";
	/**
	 * Separate names from the state parameters, because the second call receives the order id and
	 * dependency id again.
	 */
	private static final String _DATE_RESOLUTION_DEPENDENCY_ID = "a_date_dependency_id";
	private static final String _DATE_RESOLUTION_DURATION = "a_duration";
	
	/**
	 * The state values are final and set once by the primary constructor. Only the date-resolution
	 * fields are assigned afterwards.
	 */
	private final long orderId;

	private final long dependencyId;
	private final String state;
	private final String targetState;
	private final long targetStateExpectedTime;

	// Date Resolution
	private long duration;
	/**
	 * Stays false unless the GDuration constructor ran. It selects both the SQL block and the
	 * extra bindings.
	 */
	private boolean updateDateResolution = false;

	/**
	 * Builds a state-only update, which leads formSQL to return the five-parameter block.
	 */
	private ChangeDependencyStateProxy(long orderId, long dependencyId, String state, String targetState, long targetStateExpectedTime) {
		super();
		this.orderId = orderId;
		this.dependencyId = dependencyId ;
		this.state = state ;
		this.targetState = targetState ;
		this.targetStateExpectedTime = targetStateExpectedTime;
	}

	/**
	 * Delegates to the state-only constructor first, then adds the date-resolution values on top.
	 */
	private ChangeDependencyStateProxy(long orderId, long dependencyId, String state, String targetState, 
			long targetStateExpectedTime, GDuration duration) {
		this(orderId, dependencyId, state, targetState, targetStateExpectedTime);
		// The whole seconds of the duration are passed to update_date_resolution, as
		// DateDependencyResolutionSQLData stores them.
		this.duration = duration.getSecond();
		// Must be set here so that formSQL and prepareStatement both switch to the eight-parameter
		// form.
		updateDateResolution = true;
	}
	
	@Override
	protected String formSQL() {
		// SQL2 holds three more placeholders than SQL, which prepareStatement fills only under
		// this same flag.
		if (updateDateResolution) return SQL2;
		return SQL;

	}

	@Override
	public void prepareStatement(CallableStatement proc) throws SQLException {

		// These five values are bound on every call, whichever block runs.
		proc.setLong(_ORDER_SEQ_ID,orderId);
		proc.setLong(_DEPENDENCY_ID,dependencyId);
		proc.setString(_STATE,state);
		proc.setString(_TARGET_STATE,targetState);
		proc.setLong(_TARGET_STATE_EXPECTED_TIME,targetStateExpectedTime);

		// Binds orderId and dependencyId a second time under the date-resolution names, together
		// with the stored duration.
		if (updateDateResolution) {
			proc.setLong(_DATE_RESOLUTION_ORDER_SEQ_ID,orderId);
			proc.setLong(_DATE_RESOLUTION_DEPENDENCY_ID,dependencyId);
			proc.setLong(_DATE_RESOLUTION_DURATION,duration);
		}
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement cstmt) throws SQLException {

		// Neither procedure call returns anything read here, so there is no result set.
		return null;
	}

	/**
	 * Persists the dependency's current values. It throws RuntimeException if execution fails and
	 * always attempts to close the proxy.
	 */
	public static void changeState(OrchestrationDependency orchestrationDependency) {

		ChangeDependencyStateProxy proxy;
		// getDuration is read only when the delay is a DateResolutionDelay. Any other delay gets
		// the state-only update.
		if (orchestrationDependency.getResolutionDelay() instanceof DateResolutionDelay) {
			// The key's node index is passed as the dependency id, and state values are converted
			// with dbValue before binding.
			proxy = new ChangeDependencyStateProxy(orchestrationDependency.getKey().getOrderID(), 
					orchestrationDependency.getKey().getNodeIndex(), 
					orchestrationDependency.getState().dbValue(), orchestrationDependency.getTargetState().dbValue(), 
					orchestrationDependency.getTargetStateExpectedTime(), 
					orchestrationDependency.getResolutionDelay().getDuration());
		}
		else {
			proxy = new ChangeDependencyStateProxy(orchestrationDependency.getKey().getOrderID(), 
					orchestrationDependency.getKey().getNodeIndex(), 
					orchestrationDependency.getState().dbValue(), orchestrationDependency.getTargetState().dbValue(), 
					orchestrationDependency.getTargetStateExpectedTime());
		}
		try {
			proxy.execute();
		}
		catch (ProxyException x) {
			// Wraps the checked ProxyException so callers of changeState need no throws clause.
			throw new RuntimeException("Error setting dependency state.", x);
		}finally {
			try {
				// Runs on both success and failure. A close error is only logged, so it never
				// hides an exception from execute.
				proxy.close();
			} catch(ProxyException ex) {
				log.error("Error closing change dependency state proxy.", ex);			
			}
		}
	}
}
