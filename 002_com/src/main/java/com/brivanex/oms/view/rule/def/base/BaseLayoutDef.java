/*
 * Holds a layout definition: an ordered set of page names, page descriptions keyed by language,
 * and one table definition created with the object. The add methods fill pages and descriptions,
 * and callers read them back through unmodifiable views. A page description falls back to the page
 * name when none is found for a locale. Equality and hash code are built from all three parts.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.def.LayoutDef;
import com.brivanex.oms.view.rule.def.TableDef;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.rule.def.impl.BaseXMLRuleDefInstanceContainer;

/**
 * Implementation of the {@link LayoutDef}.
 */
public class BaseLayoutDef implements LayoutDef
{

	/**
	 * Page name to a map of language to description; both levels keep insertion order.
	 */
	private final Map<String, Map<String, String>> pageDescriptions = new LinkedHashMap<String, Map<String, String>>();

	private final Set<String> pages = new LinkedHashSet<String>();

	private final TableDef table = new BaseTableDef();

	public void addPage(String name)
	{
		pages.add(name);
	}

	public Set<String> getPages()
	{
		return Collections.unmodifiableSet(pages);
	}

	public void addPageDescription(String language, String name, String description)
	{
		// Adding a second description for the same page and language replaces the first.
		Map<String, String> descriptionsForLocale = pageDescriptions.get(name);
		if (descriptionsForLocale == null)
		{
			descriptionsForLocale = new LinkedHashMap<String, String>();
			pageDescriptions.put(name, descriptionsForLocale);
		}
		descriptionsForLocale.put(language, description);
	}

	public String getPageDescription(final Locale locale, final String name)
	{
		// The page name itself is returned when the page has no descriptions or the localized
		// lookup yields null.
		String description = name;
		final Map<String, String> descriptionsForName = pageDescriptions.get(name);
		if (descriptionsForName != null)
		{
			description = (String) BaseXMLRuleDefInstanceContainer.getLocalizedValue(descriptionsForName, locale);
			if (description == null)
				return name;
		}
		return description;
	}

	public Map<String, Map<String, String>> getPageDescriptions()
	{
		return Collections.unmodifiableMap(pageDescriptions);
	}

	@Override
	public TableDef getTable()
	{
		return table;
	}

	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof LayoutDef))
			return false;
		final LayoutDef other = (LayoutDef) o;
		// Any LayoutDef can compare equal, because the other side is read only through its
		// getters.
		return pages.equals(other.getPages()) &&
       pageDescriptions.equals(other.getPageDescriptions()) &&
       table.equals(other.getTable());
	}

	@Override
	public int hashCode()
	{
		int hashCode = 17;
		hashCode = 37 * hashCode + pages.hashCode();
		hashCode = 37 * hashCode + pageDescriptions.hashCode();
		hashCode = 37 * hashCode + table.hashCode();
		return hashCode;
	}
}
