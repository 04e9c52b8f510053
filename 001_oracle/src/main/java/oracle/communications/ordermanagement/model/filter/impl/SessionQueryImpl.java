/*
 * Passes every Query method straight through to the wrapped instance, adding only isQueryValid and
 * getQuery. Each delegate dereferences query without a check, so callers should test isQueryValid
 * before using any of them, above all on a wrapper read back from the session.
 */
package oracle.communications.ordermanagement.model.filter.impl;

import com.brivanex.oms.model.filter.Filter;
import com.brivanex.oms.model.filter.FilterType;
import com.brivanex.oms.model.filter.Query;
import com.brivanex.oms.model.userinfo.TablePreferences;
import com.brivanex.oms.model.userinfo.UserInfo;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.filter.SessionQuery;

/**
 * This is a wrapper for a Query that will be stored in the session. The
 * wrapped Query is transient, so after deserialization it is absent and
 * isQueryValid() returns false.
 */
public class SessionQueryImpl implements SessionQuery, Serializable {
	private static final long serialVersionUID = 4048705994427479712L;
	/**
	 * Never reassigned after construction; it is null when a null query was passed in or after
	 * deserialization, since transient fields are not written.
	 */
	private final transient Query query;

	
	/**
	 * A null query is accepted and makes isQueryValid return false from the start.
	 */
	public SessionQueryImpl(Query query)
	{
		this.query = query;
	}
	
	
	
	/**
	 * Returns the wrapped instance itself, so changes made through it are seen through this
	 * wrapper too.
	 */
	public Query getQuery() {
		return this.query;
	}
	
	
	/**
	 * Only checks for null; it says nothing about whether the wrapped query has filters or
	 * cartridges set.
	 */
	@Override
	public boolean isQueryValid() {
		return query != null;
	}
	
	
	@Override
	public void clearCartridges() {
		query.clearCartridges();
	}

	@Override
	public void clearFilterTypes() {
		query.clearFilterTypes();
	}

	@Override
	public void clearFilters() {
		query.clearFilters();
	}

	@Override
	public Collection<CartridgeDef> getCartridges() {
		return query.getCartridges();
	}

	@Override
	public List<FilterType> getDetailFilterTypes(UserInfo aUserInfo,
			TablePreferences queryPreferences) {
		return query.getDetailFilterTypes(aUserInfo, queryPreferences);
	}

	@Override
	public Filter getFilterForType(FilterType filterType) {
		return query.getFilterForType(filterType);
	}

	@Override
	public List<FilterType> getFilterTypes() {
		return query.getFilterTypes();
	}

	@Override
	public List<FilterType> getFilterTypes(UserInfo userInfo,
			TablePreferences queryPreferences) {
		return query.getFilterTypes(userInfo, queryPreferences);
	}

	@Override
	public List<Filter> getFilters() {
		return query.getFilters();
	}

	@Override
	public List<FilterType> getProcessFilterTypes(UserInfo aUserInfo,
			TablePreferences queryPreferences) {
		return query.getProcessFilterTypes(aUserInfo, queryPreferences);
	}

	@Override
	public boolean hasFilterForType(FilterType filterType) {
		return query.hasFilterForType(filterType);
	}

	@Override
	public boolean isSingleRowPerOrder() {
		return query.isSingleRowPerOrder();
	}

	@Override
	public void setCartridges(Collection<CartridgeDef> cartridges) {
		query.setCartridges(cartridges);
	}

	@Override
	public void setDefaultQuery(UserInfo userInfo,
			TablePreferences queryPreferences) {
		query.setDefaultQuery(userInfo, queryPreferences);
	}

	@Override
	public void setFilters(Collection<Filter> newFilters) {
		query.setFilters(newFilters);
	}

	@Override
	public void setSingleRowPerOrder(boolean singleRow) {
		query.setSingleRowPerOrder(singleRow);
	}
	/**
	 * Paging values live in the wrapped query, so they are lost with it when the wrapper is
	 * deserialized.
	 */
	@Override
    public int getMaxRows() {
        return query.getMaxRows();
    }
    @Override
    public void setMaxRows(int maxRows) {
        query.setMaxRows(maxRows);
    }
    @Override
    public boolean isMaxRowsSet() {
        return query.isMaxRowsSet();
    }
    @Override
    public void setOffset(int offset) {
        query.setOffset(offset);
    }
    @Override
    public int getOffset() {
        return query.getOffset();
    }
    
    @Override
    public void setReturnTotalOrders(boolean returnTotalOrders) {
        query.setReturnTotalOrders(returnTotalOrders);
    }

    @Override
    public boolean getReturnTotalOrders() {
        return query.getReturnTotalOrders();
    }
}
