/*
 * Wraps a Query so that it can be held as a SessionQuery, forwarding each SessionQuery call
 * unchanged to the wrapped object and returning its result. The wrapper keeps no state of its own
 * beyond that one reference. Because the reference is transient, Java serialization does not write
 * it, and a deserialized instance holds null. isQueryValid reports that case, so check it before
 * using any forwarding method, since each of them dereferences the reference directly.
 */
package oracle.communications.ordermanagement.model.filter.impl;

import com.brivanex.oms.model.filter.Query;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.filter.Filter;
import oracle.communications.ordermanagement.model.filter.FilterType;
import oracle.communications.ordermanagement.model.filter.SessionQuery;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.userinfo.preferences.TablePreferences;

public class SessionQueryImpl implements SessionQuery, Serializable {
    private static final long serialVersionUID = 4048705994427479712L;

    /**
     * Default deserialization neither writes nor restores a transient field, so only an instance
     * built through the constructor holds a query; a deserialized copy holds null.
     */
    private final transient Query query;

    /**
     * The argument is not checked, so passing null builds a wrapper whose isQueryValid is false
     * from the start.
     */
    public SessionQueryImpl(final Query query) {
        this.query = query;
    }

    @Override
    public Query getQuery() {
        return query;
    }

    /**
     * This is the only method here that tolerates a missing query; every other method throws
     * NullPointerException when the reference is null.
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

    /**
     * Returns exactly what the wrapped query returns, without a copy of its own; for QueryImpl
     * that is an unmodifiable view of its live cartridge set.
     */
    @Override
    public Collection<CartridgeDef> getCartridges() {
        return query.getCartridges();
    }

    /**
     * The info and prefs arguments are passed through as given; whether they are used is up to the
     * wrapped query.
     */
    @Override
    public List<FilterType> getDetailFilterTypes(final UserInfo info, final TablePreferences prefs) {
        return query.getDetailFilterTypes(info, prefs);
    }

    @Override
    public Filter getFilterForType(final FilterType filterType) {
        return query.getFilterForType(filterType);
    }

    @Override
    public List<FilterType> getFilterTypes() {
        return query.getFilterTypes();
    }

    @Override
    public List<FilterType> getFilterTypes(final UserInfo info, final TablePreferences prefs) {
        return query.getFilterTypes(info, prefs);
    }

    @Override
    public List<Filter> getFilters() {
        return query.getFilters();
    }

    @Override
    public List<FilterType> getProcessFilterTypes(final UserInfo info, final TablePreferences prefs) {
        return query.getProcessFilterTypes(info, prefs);
    }

    @Override
    public boolean hasFilterForType(final FilterType filterType) {
        return query.hasFilterForType(filterType);
    }

    @Override
    public boolean isSingleRowPerOrder() {
        return query.isSingleRowPerOrder();
    }

    /**
     * The wrapped query decides how the collection is applied, and the wrapper adds no filtering
     * of its own.
     */
    @Override
    public void setCartridges(final Collection<CartridgeDef> cartridges) {
        query.setCartridges(cartridges);
    }

    /**
     * This resets the wrapped query in place, so any other holder of the same Query object also
     * sees the reset filters and filter types.
     */
    @Override
    public void setDefaultQuery(final UserInfo info, final TablePreferences queryPreferences) {
        query.setDefaultQuery(info, queryPreferences);
    }

    @Override
    public void setFilters(final Collection<Filter> newFilters) {
        query.setFilters(newFilters);
    }

    @Override
    public void setSingleRowPerOrder(final boolean singleRow) {
        query.setSingleRowPerOrder(singleRow);
    }

    @Override
    public int getMaxRows() {
        return query.getMaxRows();
    }

    @Override
    public void setMaxRows(final int maxRows) {
        query.setMaxRows(maxRows);
    }

    @Override
    public boolean isMaxRowsSet() {
        return query.isMaxRowsSet();
    }

    @Override
    public void setOffset(final int offset) {
        query.setOffset(offset);
    }

    @Override
    public int getOffset() {
        return query.getOffset();
    }

    @Override
    public void setReturnTotalOrders(final boolean returnTotalOrders) {
        query.setReturnTotalOrders(returnTotalOrders);
    }

    @Override
    public boolean getReturnTotalOrders() {
        return query.getReturnTotalOrders();
    }
}
