/*
 * Describes table display: an enabled flag and a set of columns, each with a path and a hidden
 * flag, also retrievable by name.
 */
package com.brivanex.oms.view.rule.def;

import java.util.Set;

public interface TableDef {
	
	boolean isEnabled();

	Set<Column> getColumns();
	
	Column getColumn(String name);

	public boolean equals(Object obj);

	public int hashCode();
	
	static interface Column {
		String getPath();
		boolean isHidden();

		public boolean equals(Object obj);

		public int hashCode();
	}
}
