package com.brivanex.oms.compensation;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.handler.transition.JMSEventsProxy;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

/**
 * Proxy to execute "COMPENSATE_ONE_CREATED_PIVOT" API to injesct 
 * events and start compensation workflow for one pivot order.
 */
public class CreatedPivotStartCompensationProxy extends CallableProxy implements JMSEventsProxy {

  /**
   * Seven placeholders: five procedure arguments, then events at index 6 and threads at index 7.
   */
  private static String SQL = "begin om_compensation_pkg.compensate_one_created_pivot(?, ?, ?, ?, ?); "
      + "? := OM_EVENT_PKG.GET_EVENTS;  "
      + "? := OM_WF_API.GET_JMS_THREADS; end;";

  private static final String JMS_EVTS_SQLTYP = "OM_T_JMS_EVENTS";
	
  private static final String JMS_THRDS_SQLTYP = "OM_T_JMS_THREADS";
	
  private long targetOrderID;
  private long parentHistID;
  private long nodeIndex;
  
  private long compensationID;
  
  private TaskExecutionMode.Type executionMode;
  
  /**
   * _dummy shifts ordinals so TARGET_ORDER_ID is JDBC index 1. Each constant's ordinal is its
   * placeholder position.
   */
  private enum Params {
		_dummy, // to indicate numeration starts from 1
		TARGET_ORDER_ID,
		PARENT_HIST_ID,
		ORDER_NODE_INDEX,
		/**
		 * The compensation ID is bound here as the fifth-from-last procedure argument, the context
		 * ID.
		 */
		CONTEXT_ID,
		EXECUTION_MODE,
		JMS_EVENTS, 
		JMS_THREADS
	};
	
	//Arrays of events and JMS treads are expected as output parameters of calling sp
  private Array events = null;
  private Array threads = null;
	

  /**
	 * 
	 * @param targetOrderID compensation target
	 * @param parentHistID
	 * @param nodeIndex order tree node with data
	 * @param compensationID
	 * @param executionMode
	 */
	public CreatedPivotStartCompensationProxy(
			long targetOrderID, long parentHistID, long nodeIndex
			, long compensationID, TaskExecutionMode.Type executionMode){
	  
		setTargetOrderID(targetOrderID);
		setParentHistID(parentHistID);
		setNodeIndex(nodeIndex);
		
		setCompensationID(compensationID);
		setExecutionMode(executionMode);
	}
	
	
	@Override
	protected void prepareStatement(CallableStatement statement) throws SQLException 
	{
		statement.setLong(Params.TARGET_ORDER_ID.ordinal(), getTargetOrderID());
		statement.setLong(Params.PARENT_HIST_ID.ordinal(), getParentHistID());
		statement.setLong(Params.ORDER_NODE_INDEX.ordinal(), getNodeIndex());
		statement.setLong(Params.CONTEXT_ID.ordinal(), getCompensationID());
		// executionMode must be non-null, or dbValue() throws here.
		statement.setString(Params.EXECUTION_MODE.ordinal(), getExecutionMode().dbValue());
		
		// The named collection types let the driver return these as java.sql.Array.
		statement.registerOutParameter(Params.JMS_EVENTS.ordinal(), Types.ARRAY, JMS_EVTS_SQLTYP);
		statement.registerOutParameter(Params.JMS_THREADS.ordinal(), Types.ARRAY, JMS_THRDS_SQLTYP);
	}

	
	
	/*
	 * Formes SQL to call a proxy
	 * @see com.brivanex.oms.dataaccesslayer.CallableProxy#formSQL()
	 */
	@Override
	protected String formSQL() throws Exception 
	{
		return SQL;
	}


	
	/*
	 * Retrieves out parameters after proxy call. 
	 * In this case set of JMS treads and Events
	 * @see com.brivanex.oms.dataaccesslayer.CallableProxy#retrieveOutputValues(java.sql.CallableStatement)
	 */
	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement)
			throws SQLException 
	{
		events = statement.getArray(Params.JMS_EVENTS.ordinal());	
		threads = statement.getArray(Params.JMS_THREADS.ordinal());
		
		// No result set is produced. The arrays are kept on the proxy instead.
		return null;
	}

	
	
	
	public void setTargetOrderID(long targetOrderID) {
		this.targetOrderID = targetOrderID;
	}
	
	
	public long getTargetOrderID() {
		return targetOrderID;
	}
	

	private void setParentHistID(long parentHistID) {
		this.parentHistID = parentHistID;
	}
	
	
	private long getParentHistID() { return parentHistID; }

	private void setNodeIndex(long nodeIndex) {
		this.nodeIndex = nodeIndex;
	}
	
	
	private long getNodeIndex() { return nodeIndex; }
	
	
	private void setCompensationID(long amendmentID) { compensationID = amendmentID; }

	private long getCompensationID() { return compensationID; }
	
	private void setExecutionMode(TaskExecutionMode.Type executionMode) {
		this.executionMode = executionMode;
	}
	
	
	private TaskExecutionMode.Type getExecutionMode() {
		return executionMode;
	}
	
	
	@Override
	public Array getJMSEvents() {
	  return events;
	}
	
	
	@Override
	public Array getJMSThreads() {
	  return threads;
	}
}
