/*
 * Declares what a catalog query carries: the filters chosen for it, the filter types it may offer,
 * the cartridges in scope, and paging by maximum rows, offset and whether a total order count is
 * returned.
 */
package com.brivanex.oms.model.filter;

import java.util.Collection;
import java.util.List;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.filter.Filter;
import oracle.communications.ordermanagement.model.filter.FilterType;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.userinfo.preferences.TablePreferences;

/**
 * Represents all the data needed to perform an OMS Catalog query.
 * 
 *
 */
public interface Query {

	/**
	 * Integer codes for four kinds of filter type, numbered 1 to 4.
	 */
	final static int ORDER_ID_FILTER_TYPE = 1;;
	final static int REFERENCE_NUMBER_FILTER_TYPE = 2;
	final static int LOOKUP_FILTER_TYPE = 3;
	final static int DATA_TYPE_FILTER_TYPE = 4;
	
	public List<Filter> getFilters();

	public boolean hasFilterForType(FilterType filterType);

	public Filter getFilterForType(FilterType filterType);

	public void setFilters(Collection<Filter> selectedFilters);

	List<FilterType> getFilterTypes();
	
	/**
	 * Filter types can be asked for as a whole or split into process and detail kinds, each call
	 * taking the user's info and table preferences.
	 */
	public List<FilterType> getFilterTypes(UserInfo userInfo, TablePreferences tablePreferences);

	public void clearFilters();

	public void clearFilterTypes();

	public List<FilterType> getProcessFilterTypes(UserInfo userInfo, TablePreferences tablePreferences);

	public List<FilterType> getDetailFilterTypes(UserInfo userInfo, TablePreferences tablePreferences);

	public void setDefaultQuery(UserInfo info, TablePreferences prefs);

	public boolean isSingleRowPerOrder();

	public void setSingleRowPerOrder(boolean singleRowPerOrder); 	

	public void setCartridges(Collection<CartridgeDef> cartridges);

	public void clearCartridges();

	public Collection<CartridgeDef> getCartridges();

	/**
	 * isMaxRowsSet lets a caller tell an unset limit from a set one, since getMaxRows returns a
	 * plain int.
	 */
	public int getMaxRows();

	public void setMaxRows(int maxRows);

	public boolean isMaxRowsSet();

	public void setOffset(int offset);

	public int getOffset();
	
	public void setReturnTotalOrders(boolean returnTotalOrders);
	
	public boolean getReturnTotalOrders();
	
}
