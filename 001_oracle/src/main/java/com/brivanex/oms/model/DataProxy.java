package com.brivanex.oms.model;

import com.brivanex.oms.dataaccesslayer.QueryProxy;

/**
 * Query proxy whose SQL is set directly.
 */
public class DataProxy extends QueryProxy
{
	/**
	 * Null until setSQLString is called, so formSQL returns null before that.
	 */
	private String SQLString = null;
	
	/**
	 * forms SQL query
	 * @see com.brivanex.oms.dataaccesslayer.QueryProxy#formSQL()
	 */
	@Override
	protected String formSQL()
	{
		return SQLString;
	}

	/**
	 * SQL String
	 * @param string String
	 */
	public void setSQLString(final String string)
	{
		SQLString = string;
	}

}
