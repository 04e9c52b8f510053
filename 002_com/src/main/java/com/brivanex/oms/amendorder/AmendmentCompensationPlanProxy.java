package com.brivanex.oms.amendorder;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.communications.ordermanagement.model.order.CompensationType;
import oracle.communications.ordermanagement.order.cache.compensation.CompensationStage;
import oracle.jdbc.OracleTypes;

/**
 * Sets up an amendment compensation plan
 */
public abstract class AmendmentCompensationPlanProxy extends CascadingTasksCompensationPlanProxy {
	
	//** Database call parameter positions **/
	protected static final int _NODE_IDS_ARRAY = 1;
	/**
	 * These positions must match the procedure's argument order; subclasses use the protected ones
	 * to bind further parameters.
	 */
	private static final int _ADD_TASKS_ARRAY = 2;
	private static final int _OPEN_REDO_TASKS_IN_PLAN_CURSOR = 3;
	
	//** Database call return value positions **/
	private static final int _INCOMPLETE_TASK_COUNT = 4;
	/**
	 * Position 5 is not bound here; it is left for subclasses.
	 */
	protected static final int _TARGET_SEQ_ID = 5;
	protected static final int _COMPENSATION_ID = 6;
	protected static final int _COMPENSATION_TYPE = 7;
	protected static final int _PREVIOUS_STAGE = 8;
	protected static final int _COMPENSATION_STAGE = 9;
	protected static final int _AMENDMENT_ORDER_ID = 10;
	
	//** MEMBER VARIABLES **//
	
	// the changed nodeIds of the amendment.
	private Collection<Long> changedNodeIds;
	// the changed nodeIds in a form accepted by the PL/SQL call
	private NodeIdsCustomDatum changedNodeIdsDatum;
	
	// the compensation type
	private CompensationType.Type compensationType; 
	
	// the previous compensation stage
	private CompensationStage.Type previousStage;
	
	// the current compensation stage
	private CompensationStage.Type compensationStage;    
	
	
	/**
	 * Creates a data access object for creating an amendment compensation Plan
	 * @param changedNodeIds the nodeIDs of the changed nodes of the amendment
	 */
	public AmendmentCompensationPlanProxy(final Collection<Long> changedNodeIds){
		this.setChangedNodeIds(changedNodeIds);
	}
	

	@Override
	protected void prepareStatement(CallableStatement statement) throws SQLException {
		// IN: nodeIds -- convert changedNodeIds into an array (of primitives)
		statement.setObject(_NODE_IDS_ARRAY, this.getChangedNodeIdsDatum());
		//IN: addTasks -- retrieve supplied additional subProcessIDs
		statement.setObject(_ADD_TASKS_ARRAY, this.getAddTaskHistIdsDatum());
		//OUT: task count, compensation details and open tasks cursor
		statement.registerOutParameter(_INCOMPLETE_TASK_COUNT, Types.INTEGER);
		statement.registerOutParameter(_COMPENSATION_ID, Types.INTEGER);
		statement.registerOutParameter(_COMPENSATION_TYPE, Types.VARCHAR);
		statement.registerOutParameter(_PREVIOUS_STAGE, Types.VARCHAR);
		statement.registerOutParameter(_COMPENSATION_STAGE, Types.VARCHAR);	
		// The cursor is OUT at position 3, between the IN arrays and the other outputs.
		statement.registerOutParameter(_OPEN_REDO_TASKS_IN_PLAN_CURSOR, OracleTypes.CURSOR);

		//OUT: amendmentOrderID*/	
		statement.registerOutParameter(_AMENDMENT_ORDER_ID, Types.BIGINT);
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
		
		//Set the compensationID
		this.setCompensationID(statement.getLong(_COMPENSATION_ID));

		// Set the incomplete task count
		this.setIncompleteTaskCount(statement.getInt(_INCOMPLETE_TASK_COUNT));
		
		// Set the compensation type
		this.setCompensationType(statement.getString(_COMPENSATION_TYPE));
		
		// The stage strings are mapped through valueOfDb, so the database values must match what
		// that lookup accepts.
		this.setPreviousStage(statement.getString(_PREVIOUS_STAGE));
		
		// Set the compensation stage
		this.setCompensationStage(statement.getString(_COMPENSATION_STAGE));
		
		// Set the open tasks in plan
		this.setOpenTasksInPlanCursor( (ResultSet) (statement.getObject(_OPEN_REDO_TASKS_IN_PLAN_CURSOR)));
		
		// Set the amendment order ID
		this.setAmendmentOrderID(statement.getLong(_AMENDMENT_ORDER_ID));
		
		// Return the cursor
		return this.getOpenTasksInPlanCursor();
	}
	
	protected void setChangedNodeIds(final Collection<Long> nodeIds){
		this.changedNodeIds = nodeIds;
		// Called from the constructor, so the datum is built once from the collection as it is at
		// that moment; later changes to the collection are not seen.
		long[] nodeIdArray = this.getNodeIdArray(nodeIds); 
		this.setChangedNodeIdsDatum(new NodeIdsCustomDatum(nodeIdArray));
	}
	
	protected long[] getNodeIdArray(final Collection<Long> nodeIds){
		// Throws NullPointerException on a null collection, and also if any element is null when
		// it is unboxed.
		final long [] nodeIdArray = new long[nodeIds.size()];
		
		int counter = 0;
		// Convert the NodeIds collection into an array
		for(final Long nodeId : nodeIds){
			// Elements are stored in the collection's iteration order.
			nodeIdArray[counter] = nodeId.longValue();
			counter++;
		}
		return nodeIdArray;
	}
	
	/**
	 * Creates a collection of longs from an array of BigDecimals
	 * @param ids
	 * @return
	 */
	protected static Collection<Long> asCollection(final BigDecimal[] ids){
		final List<Long> idsList = new ArrayList<Long>();
		for (BigDecimal id : ids){
			// longValue drops any fraction and keeps only the low 64 bits; e.g. 12.9 becomes 12.
			idsList.add(new Long (id.longValue()));			
		}
		return idsList;
	}

	
	public Collection<Long> getChangedNodeIds(){
		return this.changedNodeIds;
	}
	
	protected void setChangedNodeIdsDatum(final NodeIdsCustomDatum nodeIdsDatum){
		this.changedNodeIdsDatum = nodeIdsDatum;
	}
	
	protected NodeIdsCustomDatum getChangedNodeIdsDatum(){
		return this.changedNodeIdsDatum;
	}

	void setCompensationType(final String compensationTypeinDb ){
		this.compensationType = CompensationType.Type.valueOfDb(compensationTypeinDb);
	}
	
	@Override
	public CompensationType.Type getCompensationType(){
		return this.compensationType;
	}
	
	@Override
	void setCompensationStage(final String compensationStageinDb){
		this.compensationStage = CompensationStage.Type. valueOfDb(compensationStageinDb);
	}
	
	@Override
	public CompensationStage.Type getCompensationStage(){
		return this.compensationStage;
	}
	
	private void setPreviousStage(final String previousStage){
		this.previousStage = CompensationStage.Type.valueOfDb(previousStage);
	}
	
	@Override
	public CompensationStage.Type getPreviousStage(){
		return this.previousStage;
	}


	
}
