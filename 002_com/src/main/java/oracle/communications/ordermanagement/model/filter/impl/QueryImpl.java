package oracle.communications.ordermanagement.model.filter.impl;

import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.filter.FilterUtil;
import com.brivanex.oms.model.filter.Query;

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

import oracle.communications.ordermanagement.datadictionary.FlexibleHeader;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.model.filter.Filter;
import oracle.communications.ordermanagement.model.filter.FilterType;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.userinfo.preferences.TablePreferences;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The implementation of a query the userInfo uses these Querys to set the predefined set of Filters upon the
 * OrderList. This is the way the user sees their orders, filtered by appropriate filters. The filter associated
 * with the Query determines the order items to display in the users OrderList.
 */
public class QueryImpl implements Query, Serializable {
    /**
     * Fixed serial identity so stored or session-replicated instances stay readable while the
     * fields stay compatible.
     */
    private static final long serialVersionUID = -8447671346349457592L;

    /**
     * Every filter type in the order it was added, without duplicates; processFilterTypes and
     * detailFilterTypes split this same list by header kind.
     */
    private final List<FilterType> filterTypeList = new ArrayList<>();
    /**
     * Types whose header is a FixedHeader; always a subset of filterTypeList.
     */
    private final List<FilterType> processFilterTypes = new ArrayList<>();
    /**
     * Types whose header is a FlexibleHeader; always a subset of filterTypeList.
     */
    private final List<FilterType> detailFilterTypes = new ArrayList<>();

    /**
     * The filters, keyed by their filter type.
     */
    private final Map<FilterType, Filter> filters = new HashMap<>();

    /**
     * Whether each top level order appears as a single row in the order list.
     */
    private boolean singleRowPerOrder = true;

    /**
     * The max row limit for a matching query.
     */
    private int maxRows = 0;

    /**
     * Only cartridges the user may query are kept here, because setCartridges intersects its input
     * with the user's queryable cartridges.
     */
    private final Collection<CartridgeDef> cartridges = new HashSet<>();

    private final UserInfo userInfo;

    private int offset;

    /**
     * Passed on to the caller that runs the query; this class only stores it.
     */
    private boolean returnTotalOrders;

    /**
     * The fixed header types that define the default display columns of the Query, in display order.
     */
    private static final int[] headerIDs =
    {
        0, 7, 21, 22, 5, 10, 9, 13, 11, 14, 33, 6, 8, 29, 28, 30, 4, 12, 20, 2, 3,
        23, 24, 25, 26, 39
    };
    /**
     * Initialize a new Query.
     *
     * @param userInfo the associated userInfo
     */
    public QueryImpl(final UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Gets the list of Filters included in the Query.
     *
     * @return the filters
     */
    @Override
    public List<Filter> getFilters() {
        // Copies the values into a new list, so later changes to the filters are not seen through
        // the returned list.
        return Collections.unmodifiableList(new ArrayList<Filter>(filters.values()));
    }

    /**
     * Checks whether the Query contains a Filter for the given FilterType.
     *
     * @param filterType whether or not the filter type has a filter
     *
     * @return true if it does false otherwise
     */
    @Override
    public boolean hasFilterForType(final FilterType filterType) {
        return filters.containsKey(filterType);
    }

    /**
     * Gets a Filter for the given FilterType.
     *
     * @param filterType The FilterType for which to get a filter
     *
     * @return the filter, or null if there is none
     */
    @Override
    public Filter getFilterForType(final FilterType filterType) {
        return filters.get(filterType);
    }

    /**
     * This method first clears all filters in the Query and then adds all of the Filters in the list.
     *
     * @param newFilters the filters to set
     */
    @Override
    public void setFilters(final Collection<Filter> newFilters) {
        // Replaces the filters rather than merging them: filters that are absent from newFilters
        // are dropped.
        clearFilters();

        if (newFilters != null) {
            for (final Filter filter : newFilters) {
                final Filter nextFilter = filter;

                // One filter per type; if two filters share a type, the later one in iteration
                // order wins.
                filters.put(nextFilter.getFilterType(), nextFilter);
            }
        }
    }

    /**
     * Gets all the filter types.
     *
     * @return the filterType list
     */
    @Override
    public List<FilterType> getFilterTypes() {
        return Collections.unmodifiableList(filterTypeList);
    }

    /**
     * Gets all the filter types.
     *
     * @param info the user info
     * @param prefs the table preferences
     *
     * @return the filterType list
     */
    @Override
    public List<FilterType> getFilterTypes(final UserInfo info, final TablePreferences prefs) {
        if (filterTypeList == null) {
            setDefaultQuery(info, prefs);
        }

        return Collections.unmodifiableList(filterTypeList);
    }
    /**
     * Ignores null and already-present types, so filterTypeList never holds duplicates. A header
     * that is neither fixed nor flexible goes only into filterTypeList.
     */
    private void addFilterType(final FilterType filterType) {
        if ((filterType != null) && !filterTypeList.contains(filterType)) {
            filterTypeList.add(filterType);
            if (filterType.getHeader() instanceof FixedHeader) {
                processFilterTypes.add(filterType);
            } else if (filterType.getHeader() instanceof FlexibleHeader) {
                detailFilterTypes.add(filterType);
            }
        }
    }

    /**
     * Clears all the filters.
     */
    @Override
    public void clearFilters() {
        filters.clear();
    }

    /**
     * Clears all the filter types
     */
    @Override
    public void clearFilterTypes(){
        filterTypeList.clear();
        processFilterTypes.clear();
        detailFilterTypes.clear();
    }

    @Override
    public List<FilterType> getProcessFilterTypes(final UserInfo info, final TablePreferences prefs) {
        // Returns the live list, so callers see later resets and can change it.
        return processFilterTypes;
    }

    @Override
    public List<FilterType> getDetailFilterTypes(final UserInfo info, final TablePreferences prefs) {
        // Returns the live list, so callers see later resets and can change it.
        return detailFilterTypes;
    }


    /**
     * Clears <b>all</b> Filters in the current Query, then set the default Filters for the Query based on
     * cartridge and user node settings.
     *
     * @param info The UserInfo with which the Query should be associated
     * @param queryPreferences The TablePreferences for the query, specifying the flex headers used to define the
     *            columns of the query.
     */
    @Override
    public void setDefaultQuery(final UserInfo info, final TablePreferences queryPreferences) {
        // Both the filters and the types are cleared first, so the defaults replace any earlier
        // column set instead of adding to it.
        clearFilters();
        // Reset filter types.
        clearFilterTypes();

        final MetaData data = MetaDataManager.getMetaData();
        final List<FixedHeader> fixedHeaders = queryPreferences.getFixedHeaders();
        final List<FlexibleHeader> sortedFlexHeaders = queryPreferences.getSortedFlexibleHeaders();
        final Iterator<FixedHeader> listIterator = fixedHeaders.iterator();
        // Keyed by fixed type so headerIDs can look up each header in display order. If two
        // headers share a type, the last one wins.
        final HashMap<Integer, FixedHeader> fixedHeadersMap = new HashMap<Integer, FixedHeader>();
        while (listIterator.hasNext()) {
            final FixedHeader fixedHeader = listIterator.next();
            final Integer key = new Integer(fixedHeader.getFixedType());

            fixedHeadersMap.put(key, fixedHeader);
        }
        //
        // Add fixed default filters for all queries
        // Note FIXED: fixed headers will display no matter what cartridge filter is set.
        //
        addFixedHeaderFilters(fixedHeadersMap, data);

        //
        // Add flexible default filters, taken from the flexible headers of the selected cartridges.
        //
        final List<FlexibleHeader> collectedFlexHeaders = new ArrayList<>();
        // Candidate flex headers come from the current cartridges, so setCartridges should be
        // called before this method.
        final Set<FlexibleHeader> flexibleHeaderSet = new HashSet<>(info.removeDuplicateFlexibleHeaders
                (info.getFlexibleHeaders(cartridges)));
        // Walking the preference order keeps flexible columns in the user's sorted order, even
        // though each match set is unordered.
        for(final FlexibleHeader flexHeader : sortedFlexHeaders) {
            collectedFlexHeaders.addAll(getFlexibleHeaders(info,flexHeader.getMnemonicPath(),flexibleHeaderSet) );
        }
        addFlexibleHeaderFilters(collectedFlexHeaders, data);
    }

    /**
     * Returns the candidates whose mnemonic path equals the given path; null entries are skipped.
     * More than one header can match a single path.
     */
    private Set<FlexibleHeader> getFlexibleHeaders(final UserInfo info, final MnemonicPath mnemonicPath, Set<FlexibleHeader> flexibleHeaderSet) {
        final Set<FlexibleHeader> flexHeaders = new HashSet<FlexibleHeader>();
        for(FlexibleHeader flex : flexibleHeaderSet) {
            if ( flex != null &&  flex.getMnemonicPath().equals(mnemonicPath) ) {
                flexHeaders.add(flex);
            }
        }

        return  Collections.unmodifiableSet(flexHeaders);
    }
    private void addFixedHeaderFilters(final Map<Integer, FixedHeader> fixedHeadersMap, final MetaData data) {
        // Iterating headerIDs fixes both the column order and which fixed types can appear; a
        // fixed type missing from headerIDs never gets a filter.
        for (final int element : headerIDs) {
            final Header header = fixedHeadersMap.get(new Integer(element));
            // Only fixed headers present in the preferences get a filter.
            if (header != null) {
                setHeaderFilter(header, data);
            }
        }
    }

    private void addFlexibleHeaderFilters(final List<FlexibleHeader> flexibleHeadersList, final MetaData data) {
        final Iterator<FlexibleHeader> listIterator = flexibleHeadersList.iterator();
        while (listIterator.hasNext()) {
            final Header header = listIterator.next();
            if (header != null) {
                setHeaderFilter(header, data);
            }
        }

    }

    /**
     * Both branches add the same filter type, so a header gets a filter whether or not cartridges
     * are selected; only a null header is skipped.
     */
    private void setHeaderFilter(final Header header, final MetaData data) {

        if ((header != null) && (cartridges != null) && !cartridges.isEmpty()) {
            addFilterType(FilterUtil.getFilterTypeForHeader(header, userInfo, UserInfo.RequestSource.QUERY));

        } else if ((header != null) && ((cartridges == null) || cartridges.isEmpty())) {
            //
            // Fixed headers will display no matter cartridge.
            //
            addFilterType(FilterUtil.getFilterTypeForHeader(header, userInfo, UserInfo.RequestSource.QUERY));
        }
    }

    /**
     * Gets the flag for display all the items in an order tree, or just a representative item.
     *
     * @return singleRowPerOrder
     */
    @Override
    public boolean isSingleRowPerOrder() {
        return singleRowPerOrder;
    }

    /**
     * Sets the flag to display all the items in an order tree, or just a representative item.
     *
     * @param singleRow - the boolean flag
     */
    @Override
    public void setSingleRowPerOrder(final boolean singleRow) {
        singleRowPerOrder = singleRow;
    }

    /**
     * Sets the Cartridges that are part of the query, restricted to those the user may query.
     *
     * @param cartridges The Cartridges considered in the Query
     */
    @Override
    public void setCartridges(final Collection<CartridgeDef> cartridges) {
        this.cartridges.clear();
        // Keeps only cartridges that are both requested and queryable by the user, so an
        // unqueryable cartridge is silently dropped.
        this.cartridges.addAll(CollectionUtils.intersection(userInfo.getQueryableCartridges(UserInfo.RequestSource.QUERY), cartridges));
    }

    /**
     * Clears <b>all</b> Cartridges from the current Query.
     */
    @Override
    public void clearCartridges() {
        cartridges.clear();
    }

    /**
     * Gets the Cartridges that are part of the query.
     *
     * @return the list of cartridgeDefs
     */
    @Override
    public Collection<CartridgeDef> getCartridges() {
        return Collections.unmodifiableCollection(cartridges);
    }

    /**
     * The maximum rows that must be retrieved from the data store.
     *
     * @return maxRows
     */
    @Override
    public int getMaxRows() {
        return maxRows;
    }

    /**
     * The maximum rows that must be retrieved from the data store.
     *
     * @param newMaxRows the row limit
     */
    @Override
    public void setMaxRows(final int newMaxRows) {
        // Zero or a negative value means no limit, as isMaxRowsSet shows.
        maxRows = newMaxRows;
    }

    /**
     * Returns true if the max rows limit is greater than zero.
     *
     * @return boolean true or false
     */
    @Override
    public boolean isMaxRowsSet() {
        if (maxRows > 0) {
            return true;
        }

        return false;
    }

    @Override
    public void setOffset(final int offset) {
        this.offset = offset;
    }

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public void setReturnTotalOrders(final boolean returnTotalOrders) {
        this.returnTotalOrders = returnTotalOrders;
    }

    @Override
    public boolean getReturnTotalOrders() {
        return returnTotalOrders;
    }
}
