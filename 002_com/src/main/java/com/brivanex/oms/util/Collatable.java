package com.brivanex.oms.util;

/**
 * Implementations supply the string CollatableCollator compares them by.
 */
public interface Collatable {
	/**
	 * Returns a <code>String</code> which can be used in a 
	 * collation <code>Collator</code>
	 *
	 * @return the collatable <code>String</code>
	 */
	public String toCollatableString();
}
