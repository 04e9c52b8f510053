/*
 * JDBC SQLData mapping for the database object type OM_T_ORDER_VALUES_ROW_REQ. It carries an order
 * id, history id, coordSetId, execution mode, and arrays of order node ids and path ids, and it
 * can be both read from and written to the database.
 */
package com.brivanex.oms.model.lists;

import java.sql.Array;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

public class OrderValueRowRequestTypeSQLData
implements SQLData
{

	public static final String TYPE_NAME = "OM_T_ORDER_VALUES_ROW_REQ";
	private long orderId;
	private long orderHistId;
	private long coordSetId;
	private String executionMode;
	/**
	 * JDBC Array handles, held as given and written back unchanged by writeSQL.
	 */
	private Array orderNodeIds;
	private Array pathIds;

	@Override
	public String getSQLTypeName() throws SQLException
	{
		return TYPE_NAME;
	}

	@Override
	public void readSQL( SQLInput stream, String typeName ) throws SQLException
	{
		// Attributes are read in the order the database type declares them, which is also the
		// order writeSQL writes them. If either order changes without the other and the type,
		// every later field is misaligned.
		setOrderId( stream.readLong() );
		setOrderHistId( stream.readLong() );
		setCoordSetId( stream.readLong() );
		setExecutionMode( stream.readString() );
		setOrderNodeIds( stream.readArray() );
		setPathIds( stream.readArray() );
	}

	@Override
	public void writeSQL( SQLOutput stream ) throws SQLException
	{
		stream.writeLong( getOrderId() );
		stream.writeLong( getOrderHistId() );
		stream.writeLong( getCoordSetId() );
		stream.writeString( getExecutionMode() );
		stream.writeArray( getOrderNodeIds() );
		stream.writeArray( getPathIds() );
	}

	public void setOrderId( long orderId )
	{
		this.orderId = orderId;
	}

	public long getOrderId()
	{
		return orderId;
	}

	public void setOrderHistId( long orderHistId )
	{
		this.orderHistId = orderHistId;
	}

	public long getOrderHistId()
	{
		return orderHistId;
	}

	public void setCoordSetId( long coordSetId )
	{
		this.coordSetId = coordSetId;
	}

	public long getCoordSetId()
	{
		return coordSetId;
	}

	public void setExecutionMode( String executionMode )
	{
		this.executionMode = executionMode;
	}

	public String getExecutionMode()
	{
		return executionMode;
	}

	public void setOrderNodeIds( Array orderNodeIds )
	{
		this.orderNodeIds = orderNodeIds;
	}

	public Array getOrderNodeIds()
	{
		return orderNodeIds;
	}

	public Array getPathIds()
	{
		return pathIds;
	}

	public void setPathIds( Array pathIds )
	{
		this.pathIds = pathIds;
	}

}
