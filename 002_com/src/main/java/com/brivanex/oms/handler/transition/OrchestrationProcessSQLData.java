/*
 * Maps one orchestration process record to and from the database object type through JDBC SQLData,
 * and exposes part of it as an OrchestrationPlanContext. readSQL and writeSQL handle the same
 * fourteen attributes in the same order, which must match the type's attribute order.
 * compensationID is not among them: it is neither read from nor written to the database and holds
 * only what its setter was given. The solution context id reported to the plan context is the
 * cartridge id.
 */
package com.brivanex.oms.handler.transition;

import java.sql.Date;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlanContext;

/**
 * Maps to the OM_T_ORCH_PROCESS DB object type.
 */
public class OrchestrationProcessSQLData implements SQLData, OrchestrationPlanContext {

	private static final long serialVersionUID = 8880181476579618096L;
	
	/*
	 * Class Attributes
	 */
	public static final String sql_type = "OM_T_ORCH_PROCESS";
	
	/*
	 * Class Methods
	 */
	/**
	 * Retrieve the type name in Oracle of this data.
	 * 
	 * @return String the type name 
	 */
	public String getSQLTypeName() throws SQLException {
		return sql_type;
	}
	
	/**
	 * Retrieve the type name in Oracle of this data.
	 * 
	 * @return String the type name 
	 */
	public static String getSQLType() {
		return sql_type;
	}
	
	/*
	 * Instance Attributes
	 */
	private long orderID;
	private long orderHistID;
	private long orderTypeID;
	private long orderSourceID;
	private long processID;
	private Date timestamp;
	private String author;
	private long parentHistID;
	private long coordSetID;
	private long cartridgeID;
	private long originalHistID;
	private String executionMode;
	private long baseHistID;
	private long contextID;
	private long compensationID;
	
	/**
	 * Each read takes the next attribute in sequence, so reordering these lines shifts every later
	 * value into the wrong field.
	 */
	public void readSQL(SQLInput stream, String typeName) throws SQLException {
		orderID = stream.readLong();
		orderHistID = stream.readLong();
		orderTypeID = stream.readLong();
		orderSourceID = stream.readLong();
		processID = stream.readLong();
		timestamp = stream.readDate();
		author = stream.readString();
		parentHistID = stream.readLong();
		coordSetID = stream.readLong();
		cartridgeID = stream.readLong();
		originalHistID = stream.readLong();
		executionMode = stream.readString();
		baseHistID = stream.readLong();
		contextID = stream.readLong();
	}

	public void writeSQL(SQLOutput stream) throws SQLException {
		stream.writeLong(orderID);
		stream.writeLong(orderHistID);
		stream.writeLong(orderTypeID);
		stream.writeLong(orderSourceID);
		stream.writeLong(this.getProcessID());
		stream.writeDate(timestamp);
		stream.writeString(author);
		stream.writeLong(parentHistID);
		stream.writeLong(coordSetID);
		stream.writeLong(cartridgeID);
		stream.writeLong(originalHistID);
		stream.writeString(executionMode);
		stream.writeLong(baseHistID);
		stream.writeLong(contextID);
	}

	public long getOrderID() {
		return orderID;
	}
	
	public long getOrderHistID() {
		return orderHistID;
	}
	
	public long getCartridgeID() {
		return cartridgeID;
	}
	
	/**
	 * readSQL leaves this at 0 and writeSQL omits it, so any value comes only from the setter.
	 */
	public long getCompensationID()
    {
        return compensationID;
    }  

    public void setCompensationID(long compensationID)
    {
        this.compensationID = compensationID;
    }
	
	
	/**
	 * Lists only the order, history and process ids.
	 */
	public String toString() {
		
		String str = "OrchestrationProcessSQLData : ";
		str += ", orderID: " + orderID;
		str += ", orderHistID: " + orderHistID;
		str += ", processID: " + this.getProcessID();
		
		return str;
	}

	@Override
	public long getProcessID()
	{
		return processID;
	}

	/**
	 * Reports cartridgeID as the solution context id. contextID is not used here.
	 */
	@Override
	public long getSolutionContextID()
	{
		return cartridgeID;
	}

	
}
