package com.brivanex.oms.view.rule.def;

import java.util.Locale;
import java.util.Map;

import oracle.communications.ordermanagement.rule.def.ViewRuleDef;

import org.jaxen.XPath;

/**
 * Definition of a lookup rule: a selector for result rows and named column expressions that are
 * shown, hidden and sorted by position.
 */
public interface LookupRuleDef extends ViewRuleDef {

	XPath getResultSelector();
	
	String getResultColumnName();
	/**
	 * Index of the result column, matching the positions used by getColumnPosByName.
	 */
	int getResultColumnNum();
	
	int getOpenSelectionSeverity();
	
	boolean isResultColumnDisplayed();

	int getDisplayedColumnCount();
	
	/** Returns a named output column definitions for all columns in the lookup rule.
	 * @return map of defined columns.
	 */
	Map<String, XPath> getColumns();
	
	/** Returns the description for a given column.
	 * @return The column description.
	 */
	String getColumnDescription(Locale locale, String columnName);

	String getSortInfoByPosition(int position);

	boolean isColumnHidden(String columnName);

	int getSortColumnNum();
	
	/**
	 * Maps a column name to the same position numbering used by the other column getters.
	 */
	int getColumnPosByName(String colName);
	
	int getFirstVisibleColumnNum();
	
}
