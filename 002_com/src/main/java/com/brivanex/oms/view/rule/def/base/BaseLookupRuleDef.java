/*
 * Holds the definition of a lookup rule: named columns with XPath selectors kept in position
 * order, per-language column descriptions, hidden flags, sort columns, the result column and the
 * selector that picks result rows. Columns are compiled to XPath when added and stored in a
 * TreeMap. That map's comparator reads the position and insertion maps live, so those maps must
 * change in step with the column map. The result column index and the first visible column index
 * are computed lazily from the ordered column names and cached in fields that use -1 for not yet
 * known.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.ConstraintResult;
import com.brivanex.oms.view.rule.def.LookupRuleDef;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import oracle.communications.ordermanagement.rule.def.impl.AbstractViewRuleDef;
import oracle.communications.ordermanagement.rule.impl.NoNamespaceDOMXPath;

import org.apache.commons.collections4.map.LinkedMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;
import org.jaxen.XPath;

/**
 * Implementation of a {@link LookupRuleDef}.
 */
public class BaseLookupRuleDef extends AbstractViewRuleDef implements LookupRuleDef
{

	private static final Log log = LogFactory.getLog(BaseLookupRuleDef.class);

	/**
	 * Column name to its requested position; the ordering comparator reads it on every lookup.
	 */
	private final Map positionMap = new HashMap();

	/**
	 * Column name to insertion sequence, used to order columns that share a position.
	 */
	private final Map insertionOrder = new HashMap();

	/**
	 * Null until the first column is added; keys iterate by position, then by first insertion.
	 */
	Map<String, XPath> orderedColumns = null;

	Map columnDescriptions = null;

	/**
	 * Sort position to a "name/direction" string, kept in ascending position order.
	 */
	Map sortbyColumns_position = null;

	Map columnHidden = null;

	boolean isResultColumnDisplayed = true;

	String resultColumnName = null;

	int resultColumnNum = -1;

	/**
	 * Cached count of true hidden flags, refreshed whenever a flag is set.
	 */
	int hiddenColumnCount = 0;

	private int openSelectionSeverity = ConstraintResult.ERROR;

	private int firstVisibleColumnNum = -1;

	private XPath resultSelector = null;

	public BaseLookupRuleDef()
	{
		columnDescriptions = new LinkedMap();
		sortbyColumns_position = new TreeMap();
		columnHidden = new HashMap();
		try
		{
			// The default selector "." makes the given node itself the only result row; if
			// compiling it fails, the error is printed and the selector stays null.
			resultSelector = new NoNamespaceDOMXPath(".");
		}
		catch (Exception x)
		{
			System.err.println("Error constructing " + getClass().getName());
			x.printStackTrace();
		}
	}

	public void addColumn(String name, String selector) throws JaxenException
	{
		// Integer.MAX_VALUE places the column after all columns given explicit positions; among
		// several such columns, insertion order decides.
		addColumn(name, selector, Integer.MAX_VALUE); // defaults to last column
	}

	public void addColumn(String name, String selector, int position) throws JaxenException
	{
		addColumn(name, selector, position, false); // defaults to not hidden
	}

	public void addColumn(String name, String selector, int position, boolean hidden) throws JaxenException
	{
		Integer thisPosition = new Integer(position);
		// An existing column is taken out under its old position before that position changes.
		if (orderedColumns != null && positionMap.containsKey(name))
		{
			orderedColumns.remove(name);
		}
		positionMap.put(name, thisPosition);
		if (!insertionOrder.containsKey(name))
		{
			// Each name gets its sequence number only once, so re-adding a column keeps its
			// original tie-break rank.
			insertionOrder.put(name, new Integer(insertionOrder.size()));
		}
		if (orderedColumns == null)
		{
			// We want a map that orders the column names according to their
			// respective positions.
			Comparator c = new Comparator()
			{
				public int compare(Object key1, Object key2)
				{
					if (key1.equals(key2))
					{
						return 0;
					}
					Integer key1pos = (Integer) positionMap.get(key1);
					Integer key2Pos = (Integer) positionMap.get(key2);
					int cmp = key1pos.compareTo(key2Pos);
					// Different names with the same position are ordered by insertion, so neither is
					// dropped; for example two columns both at position 2 are both kept.
					if (cmp == 0)
					{
						Integer key1Seq = (Integer) insertionOrder.get(key1);
						Integer key2Seq = (Integer) insertionOrder.get(key2);
						return key1Seq.compareTo(key2Seq);
					}
					else
					{
						return cmp;
					}
				}
			};
			orderedColumns = new TreeMap<String, XPath>(c);
		}
		orderedColumns.put(name, new NoNamespaceDOMXPath(selector));
		columnHidden.put(name, new Boolean(hidden));
		// Recounts across every stored flag, so a column re-added with a new hidden value is
		// counted once.
		hiddenColumnCount = getHiddenColumnCount();
	}

	public void addColumnHidden(String name, boolean hidden)
	{
		columnHidden.put(name, new Boolean(hidden));
		hiddenColumnCount = getHiddenColumnCount();
	}

	public void addColumnDescription(String language, String name, String description)
	{
		Map descriptionsForLocale = (Map) columnDescriptions.get(name);
		if (descriptionsForLocale == null)
		{
			descriptionsForLocale = new LinkedMap();
			columnDescriptions.put(name, descriptionsForLocale);
		}
		descriptionsForLocale.put(language, description);
	}

	public void addSortbyColumn(int pos, String name, String direction)
	{
		Integer thePosition = new Integer(pos);
		sortbyColumns_position.put(thePosition, name + "/" + direction);
	}

	public String getSortInfoByPosition(int pos)
	{
		// Returns the entry at index pos in ascending sort-position order; e.g. entries at
		// positions 1 and 5 give index 1 the position-5 entry. A pos past the end or below zero
		// yields the last entry, and an empty map yields null.
		Iterator colIt = sortbyColumns_position.values().iterator();
		int location = 0;
		String result = null;
		boolean found = false;
		while (colIt.hasNext() && !found)
		{
			result = (String) colIt.next();
			if (location == pos)
			{
				found = true;
			}
			location++;
		}
		return result;
	}

	private int getHiddenColumnCount()
	{
		int hiddenColumnNum = 0;
		Iterator colIt = columnHidden.values().iterator();
		while (colIt.hasNext())
		{
			Boolean result = (Boolean) colIt.next();
			if (result.booleanValue())
			{
				hiddenColumnNum++;
			}
		}
		return hiddenColumnNum;
	}

	public int getDisplayedColumnCount()
	{
		// For example, four columns with one hidden flag set give three displayed columns.
		int columnCount = orderedColumns.size();
		return columnCount - hiddenColumnCount;
	}

	public boolean isColumnHidden(String name)
	{
		Boolean hidden = (Boolean) columnHidden.get(name);
		if (hidden == null)
		{
			return false;
		}
		return hidden.booleanValue();
	}

	public Map<String, XPath> getColumns()
	{
		if (orderedColumns == null)
		{
			log.error("No columns defined for lookup rule");
		}
		return Collections.unmodifiableMap(orderedColumns);
	}

	public String getColumnDescription(final Locale locale, final String name)
	{
		String description = name;
		final Map descriptionsForName = (Map) columnDescriptions.get(name);
		if (descriptionsForName != null)
		{
			// Falls back to the column name when the name has no descriptions or the localized
			// lookup returns null.
			description = (String) getLocalizedValue(descriptionsForName, locale);
			if (description == null)
			{
				description = name;
			}
		}
		return description;
	}

	public int getResultColumnNum()
	{
		// Computed on first use from the column order and cached. A -1 result, such as for an
		// unknown name, is recomputed on the next call, while a found index is kept even if
		// columns are added later.
		if (resultColumnNum == -1)
		{
			resultColumnNum = getColumnPosByName(getResultColumnName());
		}
		return resultColumnNum;
	}

	/**
	 * @see com.brivanex.oms.view.rule.def.LookupRuleDef#getResultColumnName()
	 */
	public String getResultColumnName()
	{
		return resultColumnName;
	}

	public void setResultColumnName(String resultColumnName)
	{
		this.resultColumnName = resultColumnName;
	}

	/**
	 * @see com.brivanex.oms.view.rule.def.LookupRuleDef#isResultColumnDisplayed()
	 */
	public boolean isResultColumnDisplayed()
	{
		return isResultColumnDisplayed;
	}

	public void setIsResultColumnDisplayed(boolean isResultColumnDisplayed)
	{
		this.isResultColumnDisplayed = isResultColumnDisplayed;
	}

	@Override
	public String toString()
	{
		return getClass().getName() + ", columns=[" + orderedColumns + "], expressions[" + getExpressions() + "]";
	}

	public void setResultSelector(String resultSelector) throws JaxenException
	{
		this.resultSelector = new NoNamespaceDOMXPath(resultSelector);
	}

	/**
	 * @see com.brivanex.oms.view.rule.def.LookupRuleDef#getResultSelector()
	 */
	public XPath getResultSelector()
	{
		return resultSelector;
	}

	public void setOpenSelectionSeverity(int openSelectionSeverity)
	{
		this.openSelectionSeverity = openSelectionSeverity;
	}

	/**
	 * @see com.brivanex.oms.view.rule.def.LookupRuleDef#getOpenSelectionSeverity()
	 */
	public int getOpenSelectionSeverity()
	{
		return openSelectionSeverity;
	}

	public int getSortColumnNum()
	{
		// The number of sort entries; addSortbyColumn with a repeated position overwrites an entry
		// rather than adding one.
		return sortbyColumns_position.size();
	}

	public int getColumnPosByName(String name)
	{
		// Returns the zero-based index of the name in position order, or -1 when absent.
		Iterator it = orderedColumns.keySet().iterator();
		int counter = 0;
		int columnPos = -1;
		while (it.hasNext() && columnPos < 0)
		{
			String columnName = (String) it.next();
			if (columnName.equals(name))
			{
				columnPos = counter;
			}
			counter++;
		}
		return columnPos;
	}

	public int getFirstVisibleColumnNum()
	{
		if (firstVisibleColumnNum == -1)
		{
			// Picks the first column in position order that is not hidden and is either not the
			// result column or is the displayed result column. For example, with id hidden, code
			// as an undisplayed result column and name last, the answer is 2.
			Iterator it = orderedColumns.keySet().iterator();
			while (it.hasNext())
			{
				String name = (String) it.next();
				if (!isColumnHidden(name) &&
						(!getResultColumnName().equals(name) || (getResultColumnName().equals(name) && isResultColumnDisplayed())))
				{
					firstVisibleColumnNum = getColumnPosByName(name);
					break;
				}
			}
			// When no column qualifies, the result column's index is used instead.
			if (firstVisibleColumnNum == -1)
			{
				firstVisibleColumnNum = getResultColumnNum();
			}
		}
		return firstVisibleColumnNum;
	}
}
