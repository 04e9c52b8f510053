/*
 * Holds the state of one order search: the selected cartridges, the filter types to show, the
 * filter values keyed by type, and paging settings. setDefaultQuery rebuilds the filter types from
 * a user's table preferences. It adds fixed headers first, in headerIDs order, then flexible
 * headers grouped by the preferences' sorted mnemonic paths, and splits them into process (fixed)
 * and detail (flexible) lists. Cartridges should be set before setDefaultQuery, because the
 * flexible headers offered depend on them. Filter values and filter types are stored apart, and
 * neither clear method touches the other.
 */
package oracle.communications.ordermanagement.model.filter.impl;

import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.FlexibleHeader;
import com.brivanex.oms.model.datadictionary.Header;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.filter.Filter;
import com.brivanex.oms.model.filter.FilterType;
import com.brivanex.oms.model.filter.FilterUtil;
import com.brivanex.oms.model.filter.Query;
import com.brivanex.oms.model.userinfo.TablePreferences;
import com.brivanex.oms.model.userinfo.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

import org.apache.commons.collections4.CollectionUtils;

public class QueryImpl implements Query, Serializable
{
	private static final long serialVersionUID = -8447671346349457592L;

	// list of user preferred header ids for the Order Process table
	private static final int[] headerIDs =
	{ 0, 7, 21, 22, 5, 10, 9, 13, 11, 14, 33, 6, 8, 29, 28, 30, 4, 12,
			20, 2, 3, 23, 24, 25, 26, 39 };

	/**
	 * List of all Filter Types of the query. It is used to maintain the order
	 * of the filters.
	 */
	private final List<FilterType> filterTypeList = new ArrayList<FilterType>();

	/**
	 * List of all Filter Types of the query to be displayed on order process
	 * table view with the order they need to be queried.
	 */
	private final List<FilterType> processFilterTypes = new ArrayList<FilterType>();

	/**
	 * List of all filter types to be displayed on details dialog with the order
	 * they need to be queried.
	 */
	private final List<FilterType> detailFilterTypes = new ArrayList<FilterType>();

	/**
	 * Collection of all filters of the search query.
	 */
	private final Map<FilterType, Filter> filters = new HashMap<FilterType, Filter>();

	/**
	 * True (Default) - if orders should be returned as one order per a record
	 * (row). False - if orders should be returned as one list item per record
	 * (row).
	 */
	private boolean singleRowPerOrder = true;

	private int maxRows = 0;  

	private int offset = 0;

	/**
	 * Collection of cartridges applied to page.
	 */
	private final Collection<CartridgeDef> cartridges = new HashSet<CartridgeDef>();
	
	/**
	 * UserInfo containing information about current user
	 */
	final private UserInfo userInfo;
	
	private boolean returnTotalOrders;

    /**
     * This userInfo is kept for the life of the query and used to pick queryable cartridges and
     * build filter types; setDefaultQuery reads flexible headers from its own argument instead.
     */
    public QueryImpl(UserInfo userInfo)
    {
    	this.userInfo = userInfo;
    }

	/**
	 * Copies the map's values, so the order follows the HashMap rather than filterTypeList, and
	 * the copy does not change when filters are later replaced.
	 */
	public List<Filter> getFilters()
	{
		// return an unmodifiable version of the filters collection so that
		// components cannot change it
		return Collections.unmodifiableList(new ArrayList<Filter>(filters.values()));
	}

	public boolean hasFilterForType(FilterType filterType)
	{
		return filters.containsKey(filterType);
	}

	public Filter getFilterForType(FilterType filterType)
	{
		return filters.get(filterType);
	}

	/**
	 * Each filter is keyed by its own type, so when two share a type the later one wins; a null
	 * collection leaves no filters. Filter types are left as they are.
	 */
	public void setFilters(Collection<Filter> newFilters)
	{
		clearFilters();
		if (newFilters != null)
			for (Filter nextFilter : newFilters)
				filters.put(nextFilter.getFilterType(), nextFilter);
	}

	/**
	 * The view is read-only but live, so it shows later changes made by setDefaultQuery or
	 * clearFilterTypes.
	 */
	public List<FilterType> getFilterTypes()
	{
		return Collections.unmodifiableList(filterTypeList);
	}

	public List<FilterType> getFilterTypes(UserInfo userInfo, TablePreferences queryPreferences)
	{
		if (filterTypeList == null) {
			this.setDefaultQuery(userInfo, queryPreferences);
		}
		return Collections.unmodifiableList(filterTypeList);
	}

	private void addFilterType(FilterType filterType)
	{
		// Null types and ones already listed are skipped, so a type reached through several
		// headers is added once, at its first position.
		if (filterType != null && !filterTypeList.contains(filterType))
		{
			filterTypeList.add(filterType);
			// A header that is neither fixed nor flexible goes only into filterTypeList.
			if (filterType.getHeader() instanceof FixedHeader)
				processFilterTypes.add(filterType);
			else if (filterType.getHeader() instanceof FlexibleHeader)
				detailFilterTypes.add(filterType);
		}
	}

	public void clearFilters()
	{
		filters.clear();
	}

	public void clearFilterTypes()
	{
		filterTypeList.clear();
		processFilterTypes.clear();
		detailFilterTypes.clear();
	}

	/**
	 * Returns the internal list itself, not a read-only view, so a caller's changes alter this
	 * query.
	 */
	public List<FilterType> getProcessFilterTypes(UserInfo aUserInfo,
			TablePreferences queryPreferences)
	{
		return processFilterTypes;
	}

	public List<FilterType> getDetailFilterTypes(UserInfo aUserInfo,
			TablePreferences queryPreferences)
	{
		return detailFilterTypes;
	}

	/**
	 * Order matters: filters and types are cleared first, then fixed-header types are added before
	 * flexible ones, so filterTypeList starts with the fixed headers.
	 */
	public void setDefaultQuery(UserInfo userInfo, TablePreferences queryPreferences)
	{
		this.clearFilters();
		this.clearFilterTypes();
		MetaData data = userInfo.getMetaData();
		List<FixedHeader> fixedHeaders = queryPreferences.getFixedHeaders();
		List<FlexibleHeader> sortedFlexHeaders = queryPreferences.getSortedFlexibleHeaders();
		
		Iterator listIterator = fixedHeaders.iterator();
		HashMap<Integer, FixedHeader> fixedHeadersMap = new HashMap<>();
		// Maps fixed type id to header; if two headers share an id, the later one replaces the
		// earlier.
		while (listIterator.hasNext()) {
			FixedHeader fixedHeader = (FixedHeader) listIterator.next();
			Integer key = new Integer(fixedHeader.getFixedType());
			fixedHeadersMap.put(key, fixedHeader);
		}
		
		addFixedHeaderFilters(fixedHeadersMap, data);
		List<FlexibleHeader> flexHeadersForFilters = new ArrayList<FlexibleHeader>();
		// only the user's flexible headers for the selected cartridges are used
		Set<FlexibleHeader> flexibleHeaderSet = new HashSet<FlexibleHeader>(userInfo.removeDuplicateFlexibleHeaders(userInfo.getFlexibleHeaders(cartridges)));
		// Groups follow the sorted preference order, but headers within one group come in HashSet
		// order; a header matching twice is kept once by addFilterType.
		for (FlexibleHeader sortedFlexHeader : sortedFlexHeaders) {
			flexHeadersForFilters.addAll(getFlexibleHeaders(userInfo,sortedFlexHeader.getMnemonicPath(), flexibleHeaderSet));
		}
		addFlexibleHeaderFilters(flexHeadersForFilters, data);
		
	}
	
    /**
     * Returns a read-only set of the non-null headers whose mnemonic path equals the given one;
     * empty when none match.
     */
    private Set<FlexibleHeader> getFlexibleHeaders(UserInfo aUserInfo, MnemonicPath mnemonicPath, Set<FlexibleHeader> flexibleHeaderSet)
    {
        Set<FlexibleHeader> flexHeaders = new HashSet<FlexibleHeader>();
        for (FlexibleHeader flex : flexibleHeaderSet) {
            if (flex != null && flex.getMnemonicPath().equals(mnemonicPath)) {
                flexHeaders.add(flex);
            }
        }
        return Collections.unmodifiableSet(flexHeaders);
    }

	/**
	 * Walks headerIDs in array order, so fixed filter types follow that order, not the
	 * preferences' order. Example: headers for ids 7 and 0 give 0 first, then 7; a header whose id
	 * is not in headerIDs gets no filter type.
	 */
	private void addFixedHeaderFilters(Map<Integer, FixedHeader> fixedHeadersMap,
			MetaData data)
	{
		Header header = null;
		for (int element : headerIDs)
		{
			header = fixedHeadersMap.get(new Integer(element));
			if (header != null)
			{
				setHeaderFilter(header, data);
			}

		}
	}

	private void addFlexibleHeaderFilters(List<FlexibleHeader> flexibleHeadersList,
			MetaData data)
	{

		Header header = null;
		for (Iterator<FlexibleHeader> listIterator = flexibleHeadersList.iterator(); listIterator
				.hasNext();)
		{
			header = listIterator.next();
			if (header != null)
			{
				setHeaderFilter(header, data);
			}
		}
	}

	/**
	 * Either branch asks FilterUtil for the header's filter type with the QUERY request source and
	 * the constructor's userInfo; a null header adds nothing.
	 */
	private void setHeaderFilter(Header header, MetaData data)
	{
		if (header != null && cartridges != null && !cartridges.isEmpty())
		{
			addFilterType(FilterUtil.getFilterTypeForHeader(header, userInfo, UserInfo.RequestSource.QUERY));
		} else if (header != null && (cartridges == null || cartridges.isEmpty()))
		{
			addFilterType(FilterUtil.getFilterTypeForHeader(header, userInfo, UserInfo.RequestSource.QUERY));
		}
    }

	public boolean isSingleRowPerOrder()
	{
		return singleRowPerOrder;
	}

	public void setSingleRowPerOrder(boolean singleRow)
	{
		this.singleRowPerOrder = singleRow;
	}

	/**
	 * Keeps only requested cartridges that userInfo also reports as queryable for QUERY. Example:
	 * queryable {A, B} and requested {B, C} leave {B}.
	 */
	public void setCartridges(Collection<CartridgeDef> cartridges)
	{
		this.cartridges.clear();
		this.cartridges.addAll(CollectionUtils.intersection(userInfo.getQueryableCartridges(UserInfo.RequestSource.QUERY), cartridges));
	}

	public void clearCartridges()
	{
		cartridges.clear();
	}

	public Collection<CartridgeDef> getCartridges()
	{
		return Collections.unmodifiableCollection(cartridges);
	}
	
	public int getMaxRows()
    {
        return maxRows;
    }
    
    public void setMaxRows(int maxRows)
    {
        this.maxRows = maxRows;
    }
    
    /**
     * True only for a positive maxRows; for example 0 or -5 gives false.
     */
    public boolean isMaxRowsSet()
    {
        if (maxRows > 0) {
            return true;
        } else {
            return false;
        }
    }
    
    public void setOffset(int offset)
    {
        this.offset = offset;
    }
    
    public int getOffset()
    {
        return offset;
    }
    
    
    public void setReturnTotalOrders(boolean returnTotalOrders) {
        this.returnTotalOrders = returnTotalOrders;
    }

    public boolean getReturnTotalOrders() {
        return returnTotalOrders;
    }

}
