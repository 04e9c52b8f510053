/*
 * Base for report tables that keeps an ordered list of generic rows and leaves the number of
 * columns to each subclass.
 */
package com.brivanex.oms.model.lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class OMSBaseTable
implements Serializable
{
	protected List<BaseRow> rows = new ArrayList<BaseRow>();

	public void addRow( BaseRow row )
	{
		rows.add( row );
	}

	public void addRowAt( int rowNo, BaseRow row )
	{
		// Inserts at rowNo and shifts later rows down; rowNo may equal the current size, which
		// appends.
		rows.add( rowNo, row );
	}

	public BaseRow getRowAt( int rowNo )
	{
		return rows.get( rowNo );
	}

	public void setRows( List<BaseRow> rows )
	{
		this.rows = rows;
	}

	public List<BaseRow> getRows()
	{
		if( rows == null )
		{
			return Collections.unmodifiableList( new ArrayList<BaseRow>() );
		}
		else
		{
			return rows;
		}
	}

	public abstract int getColumnCount();
}
