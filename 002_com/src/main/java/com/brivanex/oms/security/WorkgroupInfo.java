/*
 * Immutable pair of a workgroup's mnemonic and description, both kept exactly as passed to the
 * constructor.
 */
package com.brivanex.oms.security;

public class WorkgroupInfo
{
	private final String mnemonic;
	private final String description;

	public WorkgroupInfo( final String _mnemonic, final String _description )
	{
		mnemonic = _mnemonic;
		description = _description;
	}

	public String getDescription()
	{
		return description;
	}

	public String getMnemonic()
	{
		return mnemonic;
	}
}
