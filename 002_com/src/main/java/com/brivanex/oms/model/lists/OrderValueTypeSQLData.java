/*
 * Read-only SQLData mapping for the OM_T_ORDER_VALUE database object type, holding one value as
 * text and as an optional number.
 */
package com.brivanex.oms.model.lists;

import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

public class OrderValueTypeSQLData
implements SQLData
{

	public static final String TYPE_NAME = "OM_T_ORDER_VALUE";
	private String textValue;
	private Double numericValue;

	@Override
	public String getSQLTypeName() throws SQLException
	{
		return TYPE_NAME;
	}

	@Override
	public void readSQL( SQLInput stream, String typeName ) throws SQLException
	{
		textValue = stream.readString();
		// readDouble returns 0 for SQL NULL, so wasNull is checked to tell a stored 0 from a
		// missing number.
		numericValue = stream.readDouble();
		if( stream.wasNull() )
		{
			numericValue = null;
		}
	}

	@Override
	public void writeSQL( SQLOutput stream ) throws SQLException
	{
		// values of this type are only read, nothing is written
	}

	public void setTextValue( String textValue )
	{
		this.textValue = textValue;
	}

	public String getTextValue()
	{
		return textValue;
	}

	/**
	 * This setter takes a primitive, so it cannot set the number back to null.
	 */
	public void setNumericValue( double numericValue )
	{
		this.numericValue = numericValue;
	}

	public Double getNumericValue()
	{
		return numericValue;
	}

}
