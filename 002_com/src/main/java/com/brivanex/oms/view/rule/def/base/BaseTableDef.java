/*
 * Holds a table definition: an enabled flag, off by default, and an ordered set of columns keyed
 * by path. Columns are added either ready-made or built from a path and hidden flag through the
 * inner column class, and read back as a read-only snapshot. Equality, hashing and text output all
 * go through that snapshot, so two definitions are equal when their flags and column sets match,
 * whatever TableDef implementation the other one is.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.def.TableDef;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BaseTableDef implements TableDef
{
	/**
	 * Keyed by column path; the linked map keeps first-insertion order, so getColumns returns
	 * columns in the order they were first added.
	 */
	private final Map<String, TableDef.Column> colMap;
	private boolean enabled;
	public BaseTableDef()
	{
		colMap = new LinkedHashMap<String, TableDef.Column>();
		enabled = false;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public Set<TableDef.Column> getColumns()
	{
		// The values are copied, so the returned set does not change when columns are added later.
		Set<TableDef.Column> set = new LinkedHashSet<TableDef.Column>(colMap.values());
		return Collections.unmodifiableSet(set);
	}

	public void addColumn(String path, boolean hidden)
	{
		if(null == path) throw new IllegalArgumentException("name is null");

		BaseColumnDef col = new BaseColumnDef(path);
		col.setHidden(hidden);
		addColumn(col);
	}

	public void addColumn(TableDef.Column column)
	{
		// A null column is ignored. A second column with an existing path replaces the first but
		// keeps its original position: adding a, then b, then a again leaves the order a, b.
		if(null != column) colMap.put(column.getPath(), column);
	}

	public TableDef.Column getColumn(String colName)
	{
		return colMap.get(colName);
	}

	@Override
	public boolean equals(Object o)
	{
		if(o == this) return true;
		if(!(o instanceof TableDef)) return false;

		TableDef other = (TableDef)o;
		return this.isEnabled() == other.isEnabled() && this.getColumns().equals(other.getColumns());
	}

	@Override
	public int hashCode()
	{
		int hashCode = 17;
		hashCode = 37 * hashCode + (enabled ? 0 : 1);
		Set<TableDef.Column> columns = this.getColumns();
		hashCode = 37 * hashCode + (columns == null ? 0 : columns.hashCode());
		return hashCode;
	}

	@Override
	public String toString()
	{
		return "Table{"
			   + "enabled=" + enabled
			   + "; Columns={" + getColumns().toString() + "}"
			   + "}";
	}

	private class BaseColumnDef implements TableDef.Column
	{
		private final String path;
		private boolean hidden;
		BaseColumnDef(String path)
		{
			if(null == path) throw new IllegalArgumentException("name is null");
			this.path = path;
		}

		public String getPath()
		{
			return path;
		}

		public void setHidden(boolean hidden)
		{
			this.hidden = hidden;
		}

		public boolean isHidden()
		{
			return hidden;
		}

		@Override
		public boolean equals(Object o)
		{
			if(o == this) return true;
			if(!(o instanceof TableDef.Column)) return false;

			TableDef.Column other = (TableDef.Column)o;
			return this.isHidden() == other.isHidden() && this.getPath().equals(other.getPath());
		}

		@Override
		public int hashCode()
		{
			int hashCode = 17;
			hashCode = 37 * hashCode + (hidden ? 0 : 1);
			hashCode = 37 * hashCode + (path == null ? 0 : path.hashCode());
			return hashCode;
		}

		@Override
		public String toString()
		{
			return "Column{"
				   + "path=" + path
				   + "; hidden=" + hidden
				   + "}";
		}
	}
}
