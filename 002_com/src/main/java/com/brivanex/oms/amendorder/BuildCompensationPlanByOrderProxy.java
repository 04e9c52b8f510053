/*
 * Builds an amendment compensation plan for one order through OM_WF_API.BUILD_COMPENSATION_PLAN.
 * It takes changed nodes, order and compensation IDs, matched and matched-removed node indexes,
 * and task history IDs to include. Each collection becomes an Oracle custom datum as soon as it is
 * set, and prepareStatement binds those datums at positions 11 to 13. execute runs the call and
 * then empties both matched-index collections in place; because they are held by reference, this
 * also empties the caller's collections. retrieveOutputValues stores incomplete compensatee task
 * history IDs before the parent reads its outputs.
 */
package com.brivanex.oms.amendorder;

import com.brivanex.oms.dataaccesslayer.ProxyException;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BuildCompensationPlanByOrderProxy extends AmendmentCompensationPlanProxy {

	private static final Log log = LogFactory.getLog(BuildCompensationPlanByOrderProxy.class);

	//
	// --------------------------------------------------------------------------------
	//                          Stored Procedure Name and Positions
	// --------------------------------------------------------------------------------
	//
	private static String SQL = " begin OM_WF_API.BUILD_COMPENSATION_PLAN(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); end;";

	protected static final int MATCHED_NODE_IDS_ARRAY = 11;
	protected static final int MATCHED_REMOVED_NODE_IDS_ARRAY = 12;
	protected static final int TASK_HIST_IDS_TO_INCLUDE_ARRAY = 13;
	protected static final int INCOMPLETE_COMPENSATEE_TASK_HISTIDS_ARRAY = 14;

	private NodeIdsCustomDatum matchedNodeIndexesDatum;
	private Collection<Long> matchedNodesIndexes;

	private NodeIdsCustomDatum matchedRemovedNodeIndexesDatum;
	private Collection<Long> matchedRemovedNodesIndexes;

	private HistIdsCustomDatum taskHistIdsToIncludeDatum;
	private Collection<Long> tasksToInclude;

	/**
	 * construct proxy for compensation plan by order
	 *
	 * @param changedNodeIds
	 * @param orderID
	 * @param compensationID
	 */
	public BuildCompensationPlanByOrderProxy(Collection<Long> changedNodeIds, long orderID, long compensationID,
			Collection<Long> matchedNodesIndexes, Collection<Long> matchedRemovedNodesIndexes,
			Collection<Long> taskIDs) {
		super(changedNodeIds);
		setTargetOrderID(orderID);
		setCompensationID(compensationID);
		setMatchedNodesIndexes(matchedNodesIndexes);
		setMatchedRemovedNodesIndexes(matchedRemovedNodesIndexes);
		setTasksToInclude(taskIDs);
	}

	@Override
	protected void prepareStatement(CallableStatement statement) throws SQLException {
		super.prepareStatement(statement);
		statement.setLong(5, getTargetOrderID());
		statement.setLong(6, getCompensationID());
		// The datums bound here are the ones built when each collection was last set; they are not
		// rebuilt from the collections' current contents.
		statement.setObject(MATCHED_NODE_IDS_ARRAY, getMatchedNodeIndexesDatum());
		statement.setObject(MATCHED_REMOVED_NODE_IDS_ARRAY, getMatchedRemovedNodeIndexesDatum());
		statement.setObject(TASK_HIST_IDS_TO_INCLUDE_ARRAY, getTaskHistIdsToIncludeDatum());
		statement.registerOutParameter(INCOMPLETE_COMPENSATEE_TASK_HISTIDS_ARRAY, java.sql.Types.ARRAY, "OM_T_OM_LONGS");
	}

	@Override
	protected String formSQL() throws Exception {
		return SQL;
	}

	/**
	 * Despite its name, this assigns the collection. It does not rebuild matchedNodeIndexesDatum,
	 * so the value bound at position 11 still comes from the last setMatchedNodesIndexes call.
	 */
	protected void getMatchedNodesIds(Collection<Long> matchedNodesIDs) {
		this.matchedNodesIndexes = matchedNodesIDs;
	}

	protected Collection<Long> getMatchedNodesIndexes() {
		return matchedNodesIndexes;
	}

	/**
	 * Stores the collection and snapshots it into a datum right away. A later change to the
	 * collection reaches the statement only after this setter runs again.
	 */
	private void setMatchedNodesIndexes(Collection<Long> nodeIds) {
		this.matchedNodesIndexes = nodeIds;
		long[] nodeIdArray = getNodeIdArray(nodeIds);
		setMatchedNodeIdsDatum(new NodeIdsCustomDatum(nodeIdArray));
	}

	private void setMatchedRemovedNodesIndexes(Collection<Long> matchedRemovednodeIndexes) {
		this.matchedRemovedNodesIndexes = matchedRemovednodeIndexes;
		long[] nodeIdArray = getNodeIdArray(matchedRemovednodeIndexes);
		setMatchedRemovedNodeIdsDatum(new NodeIdsCustomDatum(nodeIdArray));
	}

	private void setTasksToInclude(Collection<Long> taskHistIds) {
		this.tasksToInclude = taskHistIds;
		setTaskHistIdsToIncludeDatum(HistIdsCustomDatum.newInstance(tasksToInclude));
	}

	private void setMatchedNodeIdsDatum(NodeIdsCustomDatum matchedNodeIndexesDatum) {
		this.matchedNodeIndexesDatum = matchedNodeIndexesDatum;
	}

	private void setMatchedRemovedNodeIdsDatum(NodeIdsCustomDatum matchedNodeIndexesDatum) {
		this.matchedRemovedNodeIndexesDatum = matchedNodeIndexesDatum;
	}

	private void setTaskHistIdsToIncludeDatum(HistIdsCustomDatum taskHistIdsDatum) {
		this.taskHistIdsToIncludeDatum = taskHistIdsDatum;
	}

	private NodeIdsCustomDatum getMatchedNodeIndexesDatum() {
		return matchedNodeIndexesDatum;
	}

	private NodeIdsCustomDatum getMatchedRemovedNodeIndexesDatum() {
		return matchedRemovedNodeIndexesDatum;
	}

	private HistIdsCustomDatum getTaskHistIdsToIncludeDatum() {
		return taskHistIdsToIncludeDatum;
	}

	@Override
	public ResultSet execute() throws ProxyException {
		// Clearing happens only when super.execute returns; if it throws ProxyException, the
		// matched collections are left as they were.
		ResultSet result = super.execute();
		clearMatchedNodes();
		return result;
	}


	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
		Array histIdsArray = statement.getArray(INCOMPLETE_COMPENSATEE_TASK_HISTIDS_ARRAY);
		setIncompleteCompensateeTasksHistIDs(histIdsArray);
		return super.retrieveOutputValues(statement);
	}

	private void clearMatchedNodes() {
		// CollectionUtils.isEmpty is also true for null, so a null or empty collection is left
		// alone. Otherwise matched indexes such as {3, 7} are cleared to {} and the datum is
		// rebuilt from an empty array, so a second execute binds no matched nodes.
		if (!CollectionUtils.isEmpty(matchedNodesIndexes)) {
			matchedNodesIndexes.clear();
			setMatchedNodesIndexes(matchedNodesIndexes);
		}
		if (!CollectionUtils.isEmpty(matchedRemovedNodesIndexes)) {
			matchedRemovedNodesIndexes.clear();
			setMatchedRemovedNodesIndexes(matchedRemovedNodesIndexes);
		}
	}

	private void setIncompleteCompensateeTasksHistIDs(Array histIdsArray) throws SQLException {
		BigDecimal[] histIds = (BigDecimal[]) histIdsArray.getArray();
		Collection<Long> histIdsList = asCollection(histIds);
		setIncompleteCompensateeTasks(histIdsList);
	}
}
