/*
 * Carries the fields used to create one orchestration component and maps them to and from the
 * database object type through the JDBC SQLData contract. An instance is built either with
 * defaults or from an OrderComponent, copying its ids, state code, expected start in epoch
 * milliseconds and the node indexes of its order items. readSQL and writeSQL must keep the same
 * attribute order: task id, node index, history id, state, expected start, then the item index
 * array. writeSQL builds that nested array itself, so a connection must be set through
 * setConnection before it runs. The connection is transient and is not serialized.
 */
package com.brivanex.oms.handler.transition;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentState;
import oracle.communications.ordermanagement.orchestration.execution.OrderItem;
import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;

public class ExecutableComponentCreateSQLData implements SQLData, Serializable {

	private static final long serialVersionUID = 3133981351939495920L;
	
	public static final String sql_type = "OM_T_ORCH_COMP_CREATE_INFO";
	public static final String index_sql_type = "OM_T_OM_LONGS";

	/**
	 * Id fields start at -1 and the start date at 0, the same values the no-argument constructor
	 * sets.
	 */
	private long orderNodeIndex = -1;
	private long taskID = -1;
	private long histID = -1;
	private long expectedStartDate=0;
	private String state = null;
	/**
	 * Starts as the shared immutable empty set, so it is never changed in place. The setter
	 * replaces the whole set.
	 */
	private Set<Long> orderItemNodeIndexes = Collections.emptySet();

	// Connection is used to create ARRAY objects
	private transient Connection conn; 

	/**
	 * SQLData needs a public no-argument constructor for the driver to create instances on read.
	 * The state defaults to the database code of CREATED.
	 */
	public ExecutableComponentCreateSQLData() {

		this.setOrderNodeIndex(-1);
		this.setTaskID(-1);
		this.setHistID(-1);
		this.setState(OrderComponentState.CREATED.dbValue());
		this.setExpectedStartDate(0);
		this.orderItemNodeIndexes =  Collections.emptySet();

	}

	public ExecutableComponentCreateSQLData(OrderComponent orderComponent) {

		this.setOrderNodeIndex(orderComponent.getNodeIndex());	
		this.setTaskID(orderComponent.getTaskId());
		this.setHistID(orderComponent.getHistId());
		this.setState(orderComponent.getState().dbValue());
		// A null start date leaves expectedStartDate at 0. Otherwise the value is stored in epoch
		// milliseconds, so a Date 1000 ms past the epoch is stored as 1000.
		if(orderComponent.getExpectedStartDate()!=null)
			this.setExpectedStartDate(orderComponent.getExpectedStartDate().getTime());
        
		this.setOrderItemNodeIndexes(getOrderItemNodeIndexes(orderComponent.getOrderItems()));

				
	}


	/**
	 * Retrieves the fully-qualified name of the SQL user-defined type that this data maps to.
	 * 
	 * @return The fully-qualified name of the SQL user-defined type that this data maps to.
	 */
	public String getSQLTypeName() throws SQLException {
		return sql_type;
	}

	/**
	 * Reads the data object from the SQL stream.
	 */
	public void readSQL(SQLInput stream, String typeName) throws SQLException {

		this.setTaskID(stream.readLong());
		this.setOrderNodeIndex(stream.readLong());
		this.setHistID(stream.readLong());
		String state = stream.readString();
		// Sends the code through the enum and back, so the stored value is the enum's own database
		// code.
		this.setState(OrderComponentState.valueOfDb(state).dbValue());
		this.setExpectedStartDate(stream.readLong());
		// The array elements come back as plain Objects. They go into a HashSet through an
		// unchecked raw cast, so duplicates collapse and element order is lost.
		List<Object> itemNodeIndexList = java.util.Arrays.asList(((Object[])stream.readArray().getArray()));
		this.setOrderItemNodeIndexes(new HashSet<Long>((Collection)itemNodeIndexList));
		
	}

	/**
	 * Writes the data object to the SQL stream.
	 */
	public void writeSQL(SQLOutput stream) throws SQLException {

		// The getter returns a read-only view. Only toArray is called on it here.
		Set<Long> tempItemNodeIndexes = this.getOrderItemNodeIndexes();

		stream.writeLong(this.getTaskID());
		stream.writeLong(this.getOrderNodeIndex());
		stream.writeLong(this.getHistID());
		stream.writeString(this.getState());
		stream.writeLong(this.getExpectedStartDate());
		
		// conn is null unless setConnection ran first, which ExecutableComponentsCreateSQLData
		// does for each element. Without it this line throws NullPointerException. Unwrapping
		// gives the Oracle connection that can build a typed ARRAY.
		OracleConnection oconn = conn.unwrap(OracleConnection.class);
		// The Long[] is sized to the set. An empty set still writes an empty array of the index
		// type.
		ARRAY itemNodeIndexArray = oconn.createARRAY(index_sql_type, tempItemNodeIndexes.toArray(new Long[tempItemNodeIndexes.size()]));
		stream.writeArray(itemNodeIndexArray);

	}

	/**
	 * Sets the connection used in writeSQL() to create the
	 * oracle.sql.ARRAY of order item node indexes.
	 */
	public void setConnection(Connection conn) {

		this.conn = conn;

	}

	public String toString() {

		String str = "OrderComponentCreateSQLData : ";
		str += ", processPositionID: " + this.getTaskID();
		str += ", orderNodeIndex: " + this.getOrderNodeIndex();
		str += ", histID: " + this.getHistID();
		str += ", state: " + this.getState();
		str += ", expectedStartDate: " + this.getExpectedStartDate();
		
		str += ", orderItemNodeIndexes: " + this.getOrderItemNodeIndexes();

		return str;
	}
	
	/*
	 * Accessor Methods
	 */	
	private void setOrderNodeIndex(long orderNodeIndex) {
		this.orderNodeIndex = orderNodeIndex;	
	}
	public long getOrderNodeIndex() {
		return orderNodeIndex;
	}
	private void setTaskID(long taskID) {
		this.taskID = taskID;
	}
	public long getTaskID() {
		return taskID;
	}
	private void setHistID(long histID) {
		this.histID = histID;
	}
	public long getHistID() {
		return histID;
	}
	/**
	 * These are package-private, unlike the id getters, so other classes in this package can read
	 * and replace the state code.
	 */
	String getState() {
		return state;
	}
	void setState(String state) {
		this.state = state;
	}
	private long getExpectedStartDate() {
		return expectedStartDate;
	}
	private void setExpectedStartDate(long expectedStartDate) {
		this.expectedStartDate = expectedStartDate;
	}
	private void setOrderItemNodeIndexes(Set<Long> orderItemNodeIndexes) {
		this.orderItemNodeIndexes = orderItemNodeIndexes;
	}
	public Set<Long> getOrderItemNodeIndexes() {
		// Callers get a read-only view and cannot change the set that writeSQL sends.
		return Collections.unmodifiableSet(orderItemNodeIndexes);
	}
	
	/**
	 * Collects the node index from each item's key. An empty input returns the shared empty set
	 * rather than a new HashSet. Items that share an index give one entry, so indexes 4, 4 and 7
	 * become {4, 7}.
	 */
	private Set<Long> getOrderItemNodeIndexes(Set<OrderItem>orderItems) {
		if (orderItems.size()==0)
			return Collections.emptySet();
		else{
			Set<Long> orderItemNodeIndexes = new HashSet <Long>();
			for(OrderItem orderItem : orderItems){
				orderItemNodeIndexes.add(orderItem.getKey().getNodeIndex());
			}
			return orderItemNodeIndexes;
		}
	}

}
