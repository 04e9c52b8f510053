/*
 * Maps one completion dependency, or one data-change dependency, to and from the database object
 * type OM_T_COMPLETION_DEPENDENCY. It extends the shared id and state fields with predecessor and
 * successor order and node indexes, item-detail pairs, a data node, blocking order-item indexes, a
 * transition name and a path id. Two constructors fill these fields from the orchestration
 * dependency objects. readSQL and writeSQL move them in one fixed attribute order. writeSQL also
 * needs a connection, supplied through setConnection by the enclosing array wrapper, to build its
 * two nested arrays.
 */
package com.brivanex.oms.handler.transition;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;
import oracle.communications.ordermanagement.orchestration.execution.dependency.CompletionDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.CompletionDependencyItemDetail;
import oracle.communications.ordermanagement.orchestration.execution.dependency.DataChangeDependency;
import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class CompletionDependencySQLData extends AbstractOrchestrationDependencySQLData {

	private long predecessorOrderId;
	private long predecessorNodeIndex;
	private long successorOrderId;
	private long successorNodeIndex;
	/**
	 * Written as a nested OM_T_COMPLDEP_ITEM_DETAILS array. Only a CompletionDependency source
	 * fills this field; a DataChangeDependency source leaves it empty.
	 */
	private Collection<CompletionDependencyItemDetailSQLData> itemDetails;

	private long dataNodeId; // Node for data completing dependencies, otherwise -1

	/**
	 * A null value here is reported as an empty list by the getter, so writeSQL always produces an
	 * array.
	 */
	private Collection<Long> blockingOrderItems = null;
	private String transitionName;
	/**
	 * Set from a DataChangeDependency. It stays -1 for a plain completion dependency.
	 */
	private long pathId;

	public static final String sql_type = "OM_T_COMPLETION_DEPENDENCY";
	public static final String index_sql_type = "OM_T_OM_LONGS";
	public static final String item_details_sql_type = "OM_T_COMPLDEP_ITEM_DETAILS";

	/**
	 * Marked transient because it is only used while writeSQL runs. If writeSQL is called before
	 * setConnection, the unwrap call fails on a null connection.
	 */
	private transient Connection conn;

	public CompletionDependencySQLData() {
		// Creates an empty instance for the driver to fill through readSQL. Numeric fields are -1,
		// while strings and blocking items are null.
		this(-1, -1, -1, -1, -1, Collections.<CompletionDependencyItemDetailSQLData>emptyList(), -1, null, null , null, null, -1, -1);
	}

	public CompletionDependencySQLData(long dependencyId, long predecessorOrderId, long predecessorNodeIndex, long successorOrderId, long successorNodeIndex,
			Collection<CompletionDependencyItemDetailSQLData> itemDetails, long dataNodeId, Collection<Long> blockingOrderItems, String transitionName,  
			String state,  String targetState, long targetStateExpectedTime, long pathId) {

		super(dependencyId,  state,  targetState, targetStateExpectedTime);
		setPredecessorOrderId(predecessorOrderId);
		setPredecessorNodeIndex(predecessorNodeIndex);
		setSuccessorOrderId(successorOrderId);
		setSuccessorNodeIndex(successorNodeIndex);
		setItemDetails(itemDetails);
		setDataNodeId(dataNodeId);
		setBlockingOrderItems(blockingOrderItems);
		setTransitionName(transitionName);
		setPathId(pathId);
	}

	public CompletionDependencySQLData(CompletionDependency completionDependency) {
		// Item details are added after delegating because this() must be the first statement. For
		// example, a dependency with two item details ends with two pairs of predecessor and
		// successor node indexes, and dataNodeId and pathId stay -1.
		this(completionDependency.getKey().getNodeIndex(),
				completionDependency.getPredecessorOrderId(), completionDependency.getPredecessorNodeIndex(),
				completionDependency.getSuccessorOrderId(), completionDependency.getSuccessorNodeIndex(),
				Collections.<CompletionDependencyItemDetailSQLData>emptyList(), -1, null, null
				, completionDependency.getState().dbValue(), completionDependency.getTargetState().dbValue(), 
				completionDependency.getTargetStateExpectedTime(), -1);

		Collection<CompletionDependencyItemDetailSQLData> itemDetails = new ArrayList<CompletionDependencyItemDetailSQLData>();
		for(CompletionDependencyItemDetail itemDetail : completionDependency.getItemDetails()) {
			itemDetails.add(new CompletionDependencyItemDetailSQLData(
					itemDetail.getPredecessorOrderItem().getKey().getNodeIndex(), 
					itemDetail.getSuccessorOrderItem().getKey().getNodeIndex()));
		}
		setItemDetails(itemDetails);
	}

	public CompletionDependencySQLData(DataChangeDependency dataChangeDependency) {
		// The item details stay empty here. The data-change node id, blocking items, transition
		// name and path id all come from the dependency.
		this(dataChangeDependency.getKey().getNodeIndex(),
				dataChangeDependency.getPredecessorOrderId(), dataChangeDependency.getPredecessorNodeIndex(),
				dataChangeDependency.getSuccessorOrderId(), dataChangeDependency.getSuccessorNodeIndex(),
				Collections.<CompletionDependencyItemDetailSQLData>emptyList(), dataChangeDependency.getDataChangeNodeId(),
				orderItemsToLong(dataChangeDependency.getBlockingOrderItems()), dataChangeDependency.getTransitionName(), 
				dataChangeDependency.getState().dbValue(), dataChangeDependency.getTargetState().dbValue(), 
				dataChangeDependency.getTargetStateExpectedTime(), dataChangeDependency.getPathId()); 
	}

	public void setConnection(Connection conn) {
		this.conn = conn;
	} 

	/**
	 * Keeps only the node index of each key, in the collection's iteration order.
	 */
	private static Collection<Long> orderItemsToLong(Collection<OrderOrchestrationEntityKey> blockingOrderItems) {

		List<Long> indeces = new ArrayList<Long>();
		for (OrderOrchestrationEntityKey entity : blockingOrderItems) {
			indeces.add(entity.getNodeIndex());
		}
		return indeces;
	}

	public String getSQLTypeName() throws SQLException { 
		return CompletionDependencySQLData.sql_type; 
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void readSQL(SQLInput stream, String typeName) throws SQLException {

		// The dependency id comes first, followed by the predecessor and successor pairs,
		// mirroring the database type's attribute layout.
		setDependencyId(stream.readLong());
		setPredecessorOrderId(stream.readLong());
		setPredecessorNodeIndex(stream.readLong());
		setSuccessorOrderId(stream.readLong());
		setSuccessorNodeIndex(stream.readLong());
		List itemDetailsListView = Arrays.asList((Object[])stream.readArray().getArray());
		setItemDetails(new ArrayList<CompletionDependencyItemDetailSQLData>(itemDetailsListView));
		setDataNodeId(stream.readLong());
		List blockingOrderItemIndexes = Arrays.asList((Object[])stream.readArray().getArray());
		setBlockingOrderItems(new ArrayList<Long>(blockingOrderItemIndexes));
		setTransitionName(stream.readString());
		// The shared state fields are read after the subtype-specific ones, not before.
		setState(stream.readString());
		setTargetState(stream.readString());
		setTargetStateExpectedTime(stream.readLong());
		setPathId(stream.readLong());
	}

	public void writeSQL(SQLOutput stream) throws SQLException {
		// Adding, removing or reordering any write here requires the same change in readSQL and in
		// the database type.
		stream.writeLong(getDependencyId());
		stream.writeLong(getPredecessorOrderId());
		stream.writeLong(getPredecessorNodeIndex());
		stream.writeLong(getSuccessorOrderId());
		stream.writeLong(getSuccessorNodeIndex());
		// Unwraps the connection stored by setConnection, because the base Connection interface
		// does not offer createARRAY.
		OracleConnection oconn = conn.unwrap(OracleConnection.class);
		// Builds a typed array sized to the collection, so an empty collection becomes an empty
		// database array rather than null.
		ARRAY itemDetailsArray = oconn.createARRAY(item_details_sql_type, getItemDetails().toArray(new CompletionDependencyItemDetailSQLData[getItemDetails().size()]));
		stream.writeArray(itemDetailsArray);
		stream.writeLong(getDataNodeId());
		// The blocking order-item node indexes are sent as an OM_T_OM_LONGS array. With none set,
		// the getter supplies an empty list.
		ARRAY blockingNodeIndexArray = oconn.createARRAY(index_sql_type, getBlockingOrderItems().toArray(new Long[getBlockingOrderItems().size()]));
		stream.writeArray(blockingNodeIndexArray);
		stream.writeString(getTransitionName());
		stream.writeString(getState());
		stream.writeString(getTargetState());
		stream.writeLong(getTargetStateExpectedTime());
		stream.writeLong(getPathId());
	}

	@Override
	public String toString() {

		// Item details and blocking items are not included in this text output.
		return new ToStringBuilder(this).appendSuper(super.toString())
				.append("predecessorOrderId", getPredecessorOrderId())
				.append("predecessorNodeIndex", getPredecessorNodeIndex())
				.append("successorOrderId", getSuccessorOrderId())
				.append("successorNodeIndex", getSuccessorNodeIndex())
				.append("dataNodeId", getDataNodeId())
				.append("transitionName", getTransitionName())
				.append("pathId", getPathId())
				.toString();
	}

	public void setPredecessorOrderId(long predecessorOrderId) {
		this.predecessorOrderId = predecessorOrderId;
	}

	public long getPredecessorOrderId() {
		return predecessorOrderId;
	}

	public void setPredecessorNodeIndex(long predecessorNodeIndex) {
		this.predecessorNodeIndex = predecessorNodeIndex;
	}

	public long getPredecessorNodeIndex() {
		return predecessorNodeIndex;
	}

	public void setSuccessorOrderId(long successorOrderId) {
		this.successorOrderId = successorOrderId;
	}

	public long getSuccessorOrderId() {
		return successorOrderId;
	}

	public void setSuccessorNodeIndex(long successorNodeIndex) {
		this.successorNodeIndex = successorNodeIndex;
	}

	public long getSuccessorNodeIndex() {
		return successorNodeIndex;
	}

	public long getDataNodeId() {
		return dataNodeId;
	}

	public void setDataNodeId(long dataNodeId) {
		this.dataNodeId = dataNodeId;
	}

	/**
	 * Returns the stored collection itself, so changes made by a caller affect what writeSQL
	 * sends.
	 */
	public Collection<Long> getBlockingOrderItems() {
		if(blockingOrderItems == null) {
			return Collections.emptyList();
		}
		return blockingOrderItems;
	}

	public void setBlockingOrderItems(Collection<Long> blockingOrderItems) {
		this.blockingOrderItems = blockingOrderItems;
	}

	public String getTransitionName() {
		return transitionName;
	}
	public void setTransitionName(String transitionName) {
		this.transitionName = transitionName;
	}

	/**
	 * Private so that item details can be set only by the constructors and readSQL. It returns an
	 * empty list in place of null, as writeSQL needs.
	 */
	private Collection<CompletionDependencyItemDetailSQLData> getItemDetails() {
		if(itemDetails == null) {
			return Collections.emptyList();
		}
		return itemDetails;
	}

	private void setItemDetails(
			Collection<CompletionDependencyItemDetailSQLData> itemDetails) {
		this.itemDetails = itemDetails;
	}

	public long getPathId() {
		return pathId;
	}

	public void setPathId(long pathId) {
		this.pathId = pathId;
	}
}
