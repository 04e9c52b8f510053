package com.brivanex.oms.view.rule.def;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Page layout of a styled field: page names, their localized descriptions and an optional table.
 */
public interface LayoutDef {
	
	/** Returns all the names defined as page names in the rule layout.
	 * @return a Set of defined layout page names.
	 */
	Set<String> getPages();
	
	/** Returns a page description in the rule layout for a given name and a Locale.
	 */
	String getPageDescription(Locale locale, String page);
	/**
	 * Descriptions for all pages, keyed by one level for the page and one for the language.
	 */
	Map<String, Map<String, String>> getPageDescriptions();
	
	TableDef getTable();

	public boolean equals(Object obj);

	public int hashCode();
}
