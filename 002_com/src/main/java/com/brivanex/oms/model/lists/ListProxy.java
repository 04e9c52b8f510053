/*
 * Builds the Oracle SQL text for an order search from a Query, the user's permissions and the
 * table preferences, and keeps the bind values that go with it. formSQL resets the shared clause
 * builders, lets generateSelect add the chosen columns and lets addFilters turn each filter into
 * fixed-header, flow-level, flexible-header and permission conditions. It then assembles one
 * SELECT whose rows are capped by a bound maximum and, when an offset is set, skipped past it.
 * When a SOURCE_TYPE filter names fault source types, one select per type is built with its own
 * joins and conditions, and the parts are chained with UNION under an outer select of the numbered
 * columns. Text and binds build up in instance fields, so formSQL must run before
 * prepareStatement, and execute clears the cached text so the next call rebuilds both.
 */
package com.brivanex.oms.model.lists;

import com.brivanex.oms.dataaccesslayer.PreparedProxy.PreparedStatementParameterBuilder;
import com.brivanex.oms.dataaccesslayer.PreparedProxy.StringBuilderWithBinds;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.FaultSourceType;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.FixedHeaderDataType;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.filter.FilterComparator;
import com.brivanex.oms.model.filter.FilterUtil;
import com.brivanex.oms.model.filter.GreaterThanOperation;
import com.brivanex.oms.model.filter.NotEqualsOperation;
import com.brivanex.oms.model.filter.Query;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.util.HintProvider;
import com.brivanex.oms.util.StringUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.datadictionary.FlexibleHeader;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.model.filter.CompareOperation;
import oracle.communications.ordermanagement.model.filter.Filter;
import oracle.communications.ordermanagement.model.filter.LessThanOperation;
import oracle.communications.ordermanagement.model.filter.Operand;
import oracle.communications.ordermanagement.model.filter.Operation;
import oracle.communications.ordermanagement.model.filter.RangeOperation;
import oracle.communications.ordermanagement.model.filter.SetOperation;
import oracle.communications.ordermanagement.model.filter.TimeReferenceOperation;
import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.ControlDataMnemonic;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.userinfo.preferences.Preferences;
import oracle.communications.ordermanagement.userinfo.preferences.TablePreferences;
import oracle.communications.ordermanagement.util.CommonStringUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Create order list proxy with form input.
 * */
public class ListProxy extends AbstractListProxy {

    private static final Log               LOG                     = LogFactory.getLog(ListProxy.class);
    private static final boolean           FLEX_HEADER_ALWAYS_USE_LIKE = false;

    /**
     * Twelve fixed columns aliased c1 to c12 open every select. reset sets colCount to 12 to match
     * them, and the fault search's outer select names columns c1 up to colCount by these aliases,
     * so a column added or removed here must be reflected in that count.
     */
    private static final String            DEFAULT_SELECT_CLAUSE   = "header.order_seq_id c1, flow.hist_seq_id c2, header.num_remarks c3, " 
                                                                     + "flow.state_id c4, flow.username c5, flow.date_pos_started c6, header.order_type_id c7, "
                                                                     + "header.order_source_id c8, header.cartridge_id c9, flow.execution_mode c10, flow.coord_set_id c11, flow.task_id c12 ";
    private static final String            DEFAULT_WHERE_CLAUSE    = " WHERE header.cartridge_id IN(";
    private static final String            USER_WORKGROUP_FROM_CLAUSE = "OM_USER_WORKGROUP userworkgrp";
    /**
     * Suffix appended to a value-package function call in addFlexibleHeaderFilter. It is used only
     * where both range bounds are empty, so that the equality function's result is tested for
     * null.
     */
    private static final String            IS_NULL = " IS NULL";
    /**
     * Suffix appended to the equality function in addFlexibleHeaderFilter so the function's result
     * must be non-null for the row to match; compare and set filters use it.
     */
    private static final String            IS_NOT_NULL = " IS NOT NULL";
    // Limit of the count of items in SQL IN-clause is currently 1000
    private static final int               IN_CLAUSE_MAX_LIMIT = 1000;

    /**
     * Tells addSelectClause whether to write the opening part of one fault source type's select
     * (columns and window column) or its closing part.
     */
    private static enum Enclosure { BEGINNING_ENCLOSURE, END_ENCLOSURE };
    /**
     * Chooses the prefix reset writes: SELECT opens a wrapper for an ordinary search,
     * FAULT_OUTER_SELECT starts the first fault branch, and FAULT_UNION_SELECT and UNION_SELECT
     * continue a UNION. Only SELECT and FAULT_OUTER_SELECT clear the collected bind values.
     */
    private static enum SqlSelect { SELECT, FAULT_OUTER_SELECT, FAULT_UNION_SELECT, UNION_SELECT };

    /** keys = 'c2/0', 'c8/0', etc. ... values = column aliases */
    private final Map<String, String>      aliasMap                    = new HashMap<String, String>();
    /** Builds the SELECT clause */
    private final StringBuilder            selectClause                = new StringBuilder(400);
    /** Holds the sorted columns */
    private final StringBuilder            sortedColumns               = new StringBuilder();
    /** A set of all the tables to include in the FROM clause */
    private final Set<String>              fromTables                  = new LinkedHashSet<String>();
    /** The WITH clause */
    private final StringBuilder            with                        = new StringBuilder(200);
    /** Filter by fixed ordinst value build */
    private final StringBuilderWithBinds   fixedHeaderWithBinds        = new StringBuilderWithBinds();
    /** Filter by flex ordinst value build */
    private final StringBuilderWithBinds   flexHeaderWithBinds         = new StringBuilderWithBinds();
    /** Filter by flex header values using the order instance value package */
    private final StringBuilderWithBinds   flHeadervaluPkgClause       = new StringBuilderWithBinds();
    /** Builds the WHERE clause */
    private final StringBuilderWithBinds   whereClause                 = new StringBuilderWithBinds();
    /** Builds the LEFT OUTER JOIN clause */
    private final StringBuilderWithBinds   leftouterjoin               = new StringBuilderWithBinds();
    /** name of the requesting user */
    private final String                   username;
    /**
     * The search being built. Its filters, cartridges, offset, maximum rows and
     * single-row-per-order flag steer every clause, and it is read again on each rebuild after
     * execute.
     */
    private final Query                    query;

    /** All the prepared statement parameter values built so far to be set on a prepared statement later */
    private final PreparedStatementParameterBuilder allQueryParamsBuilder = new PreparedStatementParameterBuilder();

    /**
     * Number of flexible-header filters seen since the last reset. It numbers the
     * om_order_instance aliases, so the N-th flex filter writes its conditions with prefix oiN.
     * and the sub-queries join exactly N instance tables. Every per-cartridge list in
     * flexHeadersByCartridge holds one entry per flex filter, so the N-th filter sits at index
     * N-1.
     */
    private int                            flexHeaderFilterCount       = 0;
    /**
     * Number of the highest cN column alias in the select list. reset sets it to 12 and
     * generateSelect replaces it with addFixedHeaderInColumnList's return value; the fault
     * search's outer select lists c1 through this number.
     */
    private int                            colCount                    = 0;

    // List of Flex Headers added to the query for each cartridge
    private final Map<Long, List<FlexibleHeader>>    flexHeadersByCartridge = new HashMap<Long, List<FlexibleHeader>>();

    // Helper to find the Common Ancestor combination of Flex Headers
    private final HashMap<Long, Integer>   ancestorNodeIdIsParentMap          = new HashMap<Long, Integer>();
    /**
     * Lists of 1-based flex filter indexes whose headers share an ancestor below the root. Each
     * list holds at least two indexes and adds one check_common_ancestor condition to the
     * WITH-based sub-query; while this stays empty, the plain join sub-query is used.
     */
    private final List<List<Long>>         commonAncestorGroups               = new ArrayList<List<Long>>();
    
    /**
     * Cached statement text. formSQL returns it unchanged while it is non-null, and execute sets
     * it back to null so that text and bind values are rebuilt together.
     */
    private String sql = null;
    /**
     * Fault source types named by a SOURCE_TYPE filter, filled once by checkForSearchFaults in the
     * constructor. An empty set means an ordinary search. EnumSet iterates in declaration order,
     * so that order decides which non-conflicting type becomes the first, outer select.
     */
    private final EnumSet<FaultSourceType> faultSourceTypes = EnumSet.noneOf(FaultSourceType.class);

    /**
     * This is used to create ListProxy instances.
     * 
     * @param query to be executed.
     * @param userInfo provides information about the user for which the query is executed.
     * @param preferences provides information about preferences for which the query is to be executed.
     * @param locale to format columns.
     * @exception ParameterException if the query or user info is invalid.
     */
    public ListProxy(final String username, final UserInfo userInfo, final Preferences preferences, final Query query,
            final Locale locale) throws ParameterException {
        // Searches in domain ID 0.
        this(username, userInfo, preferences, query, locale, 0);
    }

    /**
     * This is used to create ListProxy instances.
     * 
     * @param query to be executed.
     * @param userInfo provides information about the user for which the query is executed.
     * @param preferences provides information about preferences for which the query is to be executed.
     * @param locale to format columns.
     * @param domainID the domain ID.
     * @exception ParameterException if the query or user info is invalid.
     */
    public ListProxy(final String username, final UserInfo userInfo, final Preferences preferences, final Query query,
            final Locale locale, final long domainID) throws ParameterException {
        super(userInfo, preferences, locale, QueryType.ORDER_SEARCH);
        this.domainId = domainID;
        this.username = username;
        this.query = query;
        // Fault source types are read once, here, so isSearchFaultsEnabled gives the same answer
        // for every later formSQL call on this instance.
        checkForSearchFaults();
    }

    /**
     * Form SQL from query filters and user preferences.
     * 
     * @return query to be executed.
     * @exception ProxyException if there is an error in the filter list.
     */
    @Override
    public String formSQL() throws Exception {
        // The statement is built only when nothing is cached. A second call before execute returns
        // the same text and adds no further bind values, so the parameters prepared later still
        // match it.
        if (sql == null) {
            // An empty username counts as missing. The check runs before any builder is touched,
            // so a failed call leaves the fields as they were.
            if ( (null == getUserInfo()) || (null == getPreferences()) || (null == getTablePreferences())
                 || (null == username) || "".equals(username) ) {
                throw new ParameterException("UserInfo, Preferences or UserID may be null");
            }

            // A HashSet drops duplicate cartridges, so each cartridge's conditions are written
            // once. Whether to search at all depends on this set being non-empty.
            final Set<CartridgeDef> cartridges = new HashSet<CartridgeDef>(getCartridgesFromFilter(query.getFilters(), query.getCartridges(), UserInfo.RequestSource.QUERY) );
            final StringBuilderWithBinds clausesql = new StringBuilderWithBinds();

            if ( CollectionUtils.isNotEmpty(cartridges) ) {
                // A fault search builds its own reset and UNION branches; an ordinary search
                // resets once with the SELECT prefix, which opens the parenthesis that the rownum
                // cap below closes.
                if ( isSearchFaultsEnabled() ) {
                    formSQLForSearchFaults(cartridges, clausesql);
                } else {
                    reset(cartridges, SqlSelect.SELECT);
                    formSQL(cartridges, clausesql);
                }
                // Closes the outermost select and caps the rows with a bound maximum. The value is
                // added after all binds gathered for the body, matching this placeholder as the
                // last one in the text. Example: getMaxRows() returning 50 binds 50 here, so at
                // most 50 rows come back before any offset is applied.
                clausesql.append(") a WHERE rownum <= ?");
                allQueryParamsBuilder.addParameterValue(getMaxRows());

                // WITH text collected while generating columns goes in front of everything else,
                // separated by a space; it is empty when no column needed it.
                sql = with.toString() + " " + clausesql.getStringBuilder();
                
                // The offset is concatenated into the text rather than bound. The rnum column it
                // filters on comes from the "ROWNUM rnum" that formSQL(cartridges, ...) selects in
                // its single-row-per-order branch; other query shapes get it added here.
                if (query.getOffset() > 0) {
                    // Only the single-row-per-order shape of an ordinary search already selects
                    // ROWNUM rnum, so other shapes are wrapped to number their rows here. Example:
                    // offset 20 and maximum rows 50 keep rows 1 to 50 inside, then the outer
                    // filter keeps rnum 21 to 50.
                    if (isSearchFaultsEnabled() || !query.isSingleRowPerOrder()) {
                        sql = "SELECT b.*, ROWNUM rnum FROM (" + sql + " ) b";
                    }
                    // The offset is written as a literal number; rnum filtering happens after the
                    // rownum cap, so the offset counts within the already capped rows.
                    sql = "SELECT * FROM (" + sql + " ) where rnum > "+query.getOffset();
                }
            } else {
                // With no cartridge to search, a statement that returns no rows and uses no
                // placeholders is cached instead.
                sql = "SELECT 1 FROM DUAL WHERE 1=2";
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("ListProxy SQL: " + sql);
        }

        return sql;
    }

    /**
     * Forms the main SQL clause used by <code>formSQL</code>.
     * 
     * @param cartridges the collection of cartridges in the query
     * @param clausesql the clause SQL statement builder
     * @throws Exception if there is an error forming the SQL
     */
    private void formSQL( final Set<CartridgeDef> cartridges, final StringBuilderWithBinds clausesql ) throws Exception {
        // Columns are generated before filters and ordering. addOrderByClause receives the
        // aliasMap that generateSelect filled, so the select must exist before the ORDER BY is
        // formed.
        generateSelect(query, FaultSourceType.NONE);
        addFilters(query, cartridges, FaultSourceType.NONE);

        // ORDER BY
        final StringBuilderWithBinds orderByClause = new StringBuilderWithBinds();
        final StringBuilderWithBinds orderByColumn = new StringBuilderWithBinds();
        addOrderByClause(orderByColumn, orderByClause, cartridges, aliasMap);
        // With one row per order, the window column rn and the wrapper around it are added, and
        // only each order's newest flow row survives.
        boolean rowPerOrder = query.isSingleRowPerOrder();
        
        // The wrapper exists so that the rn = 1 test appended at the end can filter on the window
        // column. With an offset it also numbers the surviving rows as rnum for the offset filter
        // applied by the public formSQL.
        if (rowPerOrder) {
            if (query.getOffset() > 0) {
                clausesql.append("SELECT a.*, ROWNUM rnum FROM (");    
            } else {
                clausesql.append("SELECT * FROM (");
            }                
        }
        
        // SELECT
        clausesql.append(selectClause.toString(), sortedColumns.toString());
        clausesql.append(orderByColumn);
        if (rowPerOrder) {
            // Numbers each order's flow rows by hist_seq_id, highest first, so rn = 1 picks the
            // latest flow row of every order.
            clausesql.append(", row_number() OVER (PARTITION BY header.order_seq_id ORDER BY flow.hist_seq_id DESC) rn");
        }
        // Each row carries the count of all rows of this select, computed before the rownum cap,
        // so callers see the full match count even when fewer rows are returned.
        clausesql.append(", count(*) OVER () total_rows");
       
        // FROM
        // FLEXIBLE ORDER HEADER
        if ( !flexHeaderWithBinds.isEmpty() ) {
            // Common-ancestor groups must be known before choosing between the two sub-query forms
            // below.
            gatherCommonAncestorNodeIdsForFlexHeaders();
            clausesql.appendMemberOf(" FROM (select distinct * from om_order_header header where cartridge_id", "OM_T_OM_LONGS", toCartridgeIdCollection(cartridges));
            clausesql.append(" and ");
            // FIXED HEADER CONDITIONS
            if ( !fixedHeaderWithBinds.isEmpty() ) {
                // Fixed header conditions are placed inside the header sub-query here; addFilters
                // left them out of the outer where clause because value-package conditions were
                // present.
                clausesql.append(fixedHeaderWithBinds);
                clausesql.append(" and ");
            }
            clausesql.append(" order_seq_id in (");
            // A common-ancestor group requires that the matching instance rows share an ancestor,
            // which the WITH form checks; otherwise the flex filters are only joined on order id.
            if (!commonAncestorGroups.isEmpty()) {
                addFlexHeaderWithCommonAncestorSubQuery(clausesql, cartridges);
            } else {
                addFlexHeaderPlainSubQuery(clausesql, cartridges);
            }
            // JOIN FLEX INSTANCE to ORDER HEADER AND FLOW 
            clausesql.append(") header left outer join om_order_flow flow on (header.order_seq_id=flow.order_seq_id)");
        
        } else {
        // UNSPECIFIED ORDER HEADER
            clausesql.append(" FROM OM_ORDER_HEADER header left outer join om_order_flow flow on (header.order_seq_id=flow.order_seq_id)");
        }

        // LEFT OUTER JOIN
        clausesql.append(leftouterjoin);
        
        // FROM (continued)
        if (fromTables.contains(USER_WORKGROUP_FROM_CLAUSE)) {
            // The user-workgroup table joins to every flow row whose state_id is not 1, and the
            // comma after it lets the remaining tables follow as a plain list.
            clausesql.append(" LEFT OUTER JOIN ", USER_WORKGROUP_FROM_CLAUSE, " on flow.state_id<>1, ");
        } else if (!fromTables.isEmpty()) {
            clausesql.append(", ");
        }
        
        // The remaining tables are listed comma-separated, skipping the user-workgroup entry.
        // Example: [OM_WORKGROUPS workgrp, OM_TASK_WORKGROUP taskworkgrp, OM_USER_WORKGROUP
        // userworkgrp] writes "OM_WORKGROUPS workgrp, OM_TASK_WORKGROUP taskworkgrp, " because the
        // skipped last entry still lets the second one take a comma.
        final StringBuilder fromClause = new StringBuilder(fromTables.size() * 20);
        int i = 0;
        final int lastCommaIndex = fromTables.size() - 1;
        
        for (String table : fromTables) {
            if (!table.equals(USER_WORKGROUP_FROM_CLAUSE)) {
                fromClause.append(table);
            }
        
            if (i++ < lastCommaIndex && !table.equals(USER_WORKGROUP_FROM_CLAUSE)) {
                fromClause.append(", ");
            }
        }

        // A list ending in ", " loses its comma but keeps the space. In the example above the
        // result is "OM_WORKGROUPS workgrp, OM_TASK_WORKGROUP taskworkgrp ".
        if (fromClause.length() > 2) {
            char comma = fromClause.charAt(fromClause.length() - 2);
            if (comma == ',') {
                fromClause.delete(fromClause.length() - 2, fromClause.length() - 1);
            }
        }

        clausesql.append(fromClause.toString());
        
        // WHERE
        // Per-cartridge static list filter for unspecified order header
        if ( flexHeaderWithBinds.isEmpty() ) {
            final Collection<Long> cartridgeIds = toCartridgeIdCollection(cartridges);
            clausesql.appendMemberOf(" WHERE header.cartridge_id ", "OM_T_OM_LONGS", cartridgeIds);
        
        // Per-cartridge custom flex header filter condition for specified flex order header
        } else {
            // The value-package clause was opened in addFilters with a parenthesis that the ") "
            // appended next closes.
            clausesql.append(" WHERE ");
            clausesql.append(flHeadervaluPkgClause);
            clausesql.append(") ");    
        }
        
        // Complete the WHERE clause from the where-clause stringbuilder
        clausesql.append(whereClause);
        clausesql.append(orderByClause);
        // Bind values are copied only now, after every placeholder of the body is in clausesql, so
        // their order matches the text. The maximum-rows value for the final placeholder is added
        // afterwards by the caller.
        allQueryParamsBuilder.append(clausesql.getParameterBuilder());
       
        if (rowPerOrder) {
            // Closes the wrapper opened for one row per order and keeps only the newest flow row
            // of each order.
            clausesql.append(") WHERE rn = 1");
        }
    }

    /**
     * Example: counter 3 gives oi3.order_seq_id, the order id of the third flex filter's instance
     * table.
     */
    private String getOrderInstanceOrderSeqColAlias(final int counter) {
        return "oi"+counter+".order_seq_id";
    }


    @Override
    public ResultSet execute() throws ProxyException {
        try {
            // Whatever the result or exception, the cached text is cleared in finally so the next
            // formSQL rebuilds the statement and its bind values from the current query.
            return super.execute();
        } finally {
            // the SQL is formed again for the next execution
            sql = null;
        }
    }

    /**
     * This method should be called before first access to getResultSet().
     */
    private void generateSelect(final Query query, FaultSourceType faultSourceType) throws ParameterException {
        // Add the SELECT fields for the Headers that are queried for in the Query object
        for (Header header : getHeaderList()) {
            // Only fixed headers add columns here. Each call returns the new column count and may
            // add sorted columns, aliases, from-tables, WITH text and where text; the where text
            // is passed as its raw StringBuilder, so it gets no bind values from this call.
            if (header instanceof FixedHeader) {
                colCount = addFixedHeaderInColumnList(UserInfo.RequestSource.QUERY, query, aliasMap, (FixedHeader) header,
                        colCount, getSortedHeader(), sortedColumns, selectClause, null,
                        fromTables, with, whereClause.getStringBuilder(), faultSourceType);
            }
        }

        // The lookup join is picked by searching the sorted column text. The three checks run in
        // this order and at most one join is added, even when several description columns are
        // sorted.
        if (sortedColumns.indexOf("task.task_description") >= 0) {
            leftouterjoin.append(" left outer join om_task task on (flow.task_id = task.task_id and flow.task_type = task.task_type)");
        } else if (sortedColumns.indexOf("state.state_description") >= 0) {
            leftouterjoin.append(" left outer join om_state state on (flow.state_id=state.state_id)");
        } else if (sortedColumns.indexOf("process.process_id_description") >= 0) {
            leftouterjoin.append(" left outer join om_process process on (flow.process_id=process.process_id)");
        }
    }

    /**
     * Get the new node id if the node type is reference
     *
     * @param nodeId the source node id
     * @return the destination node id
     * @throws ProxyException
     * @throws SQLException
     */
    private Long getReferenceDestination(final long nodeId) throws ProxyException, SQLException {
        // on a connection of its own: closing the proxy closes its connection, which the list's
        // statement, run after the filters are added, still needs
        final ReferenceDestinationNodeProxy proxy = new ReferenceDestinationNodeProxy(null, nodeId);
        // The proxy is closed in finally even when execute throws; the exception then reaches
        // addFlexibleHeaderFilter, which logs it and skips that cartridge.
        try {
            proxy.execute();
        } finally {
            proxy.close();
        }
        // The destination is read after close. A null result makes addFlexibleHeaderFilter match
        // instance rows on the header's own node id instead.
        return proxy.getDestNodeId();
    }
    
    /**
     * This method should be called before first access to getResultSet().
     */
    private void addFilters(final Query query, final Collection<CartridgeDef> cartridges, FaultSourceType faultSourceType)
            throws ParameterException, SQLException {
        final Collection<Filter> filterList = query.getFilters();
        final List<Filter> orderedFilterList = new ArrayList<Filter>(filterList);
        final FilterComparator filterComparator = new FilterComparator();
        // Filters are handled in FilterComparator order. That order also decides which oiN number
        // each flexible-header filter receives, and with it the index each one gets in the
        // common-ancestor groups.
        Collections.sort(orderedFilterList, filterComparator);

        // state and task filters are added after all other filters
        final Collection<State> stateFilters = new ArrayList<State>();
        final Collection<Task> taskFilters = new ArrayList<Task>();

        //initialize flexheaderslist for each cartridge
        initializeFlexHeadersListForCartridges(cartridges);

        // Parse through each filter in the list and update the object arrays that we are building
        for (Filter filter : orderedFilterList) {
            // Every filter must carry a fixed or flexible header; any other kind stops the build
            // with a ParameterException.
            Header header = filter.getFilterType().getHeader();

            if (header instanceof FixedHeader) {
                switch (((FixedHeader) header).getFixedType()) {
                    case FixedHeaderDataType.TASK_DESCRIPTION:
                        // tasks
                        taskFilters.addAll(getTasksFromFilter(filter));
                        // Task filters from all task-description filters are collected and written
                        // once by addTasksFilter after the loop.
                        break;
                    case FixedHeaderDataType.TASK_STATE:
                        // states
                        final Collection<State> states = getStatesFromFilter(filter);
                        // States from every task-state filter are merged into one set of states
                        // and written once by addStatesFilter after the loop.
                        if (!states.isEmpty()) {
                            stateFilters.addAll(states);
                        }
                        break;
                    // Namespace and version filters add no condition at all.
                    case FixedHeaderDataType.NAMESPACE_DESCRIPTION:
                    case FixedHeaderDataType.VERSION: {
                        // not filtered here
                        break;
                    }
                    // Every other fixed header becomes a header-level or flow-level condition in
                    // addFixedHeaderFilter, which drops a filter it cannot handle.
                    default: {
                        //other filter types
                        addFixedHeaderFilter(filter, faultSourceType);
                    }
                }
            } else if (header instanceof FlexibleHeader) {
                // The count rises before the cartridges are handled, so this filter's conditions
                // use the new number. Example: the second flexible-header filter writes oi2.
                // conditions and its headers sit at index 1 of each cartridge list.
                flexHeaderFilterCount++;
                //get the cartridges from this flex-header
                final Collection<CartridgeDef> flexHeaderCartridges = getCartridgesFromFlexibleHeaders(getUserInfo().getFlexibleHeaders(header.getMnemonicPath()));
                //Add this flex-header to flexheaderslist for each cartridge in the queryfilter
                addToFlexHeaderList((FlexibleHeader)header, flexHeaderCartridges, cartridges, getUserInfo());
                // headerDataInstanceClause gathers this filter's conditions on the oiN instance
                // table and mainFlexHeaderWhereClause its value-package conditions, each ORed over
                // the cartridges the header belongs to.
                final StringBuilderWithBinds headerDataInstanceClause = new StringBuilderWithBinds();
                final StringBuilderWithBinds mainFlexHeaderWhereClause = new StringBuilderWithBinds();

                // for each cartridge parse the flexible header filters and build the where clause
                for (CartridgeDef cartridge : cartridges) {
                    // Only cartridges that define this flexible header get conditions, although
                    // addToFlexHeaderList gave every queried cartridge a list entry.
                    if (flexHeaderCartridges.contains( cartridge ) ) {
                        addFlexibleHeaderFilter(getUserInfo(), filter, cartridge, mainFlexHeaderWhereClause, headerDataInstanceClause, flexHeaderFilterCount);
                    }
                }

                //Update the main where clause 
                if (!mainFlexHeaderWhereClause.isEmpty()) {
                    // The first value-package condition opens a parenthesis that formSQL closes,
                    // letting rows with a null or negative coord_set_id pass; later filters are
                    // joined to it with AND.
                    if (!flHeadervaluPkgClause.isEmpty()) {
                        flHeadervaluPkgClause.append(" AND ");
                    } else {
                        flHeadervaluPkgClause.append(" (flow.coord_set_id is null or flow.coord_set_id < 0 or ");
                    }
                    flHeadervaluPkgClause.append(mainFlexHeaderWhereClause);
                }

                //Append the subquery for select statement
                if (!headerDataInstanceClause.isEmpty()) {
                    // Each filter's instance conditions are parenthesised and joined with AND.
                    // Example: two filters over two cartridges give " ( A1 OR A2 ) AND ( B1 OR B2
                    // ) ", so an order must match every filter in at least one cartridge.
                    if (!flexHeaderWithBinds.isEmpty()) {
                        flexHeaderWithBinds.append(" AND ( ");
                    } else {
                        flexHeaderWithBinds.append(" ( ");
                    }
                    flexHeaderWithBinds.append(headerDataInstanceClause);
                    flexHeaderWithBinds.append(" ) ");
                }

            } else {
                // Other header kinds stop the build with a ParameterException.
                throw new ParameterException("Selected Header list contains object which is neither FixedHeader, FlexibleHeader nor QueryCriterionHeader.");
            }
        } // for

        // finally evaluate the header datainstance filters and per-cartridge queryable orders

        if (isSearchFaultsEnabled()) {
            // A fault search gets its queryable-orders condition in the where text here;
            // formSQLForSearchFaults adds the fixed header conditions later, after its joins.
            addQueryableOrdersFilter(cartridges, whereClause);
        } else if (flHeadervaluPkgClause.isEmpty()) {
            // Without value-package conditions the fixed header conditions join the outer where
            // clause. With them, formSQL puts the fixed conditions in the header sub-query and the
            // sub-query builders add the queryable-orders condition, so neither is written here.
            if (!fixedHeaderWithBinds.isEmpty()) {
                whereClause.append( " and " );
                whereClause.append(fixedHeaderWithBinds);
            }
            addQueryableOrdersFilter(cartridges, whereClause);
        }
        // State, task, fault and workgroup conditions are added after every filter has been read,
        // so each is written once from the combined values.
        addStatesFilter(stateFilters, cartridges);
        addTasksFilter(cartridges, taskFilters, whereClause);	
        addFaultSourceTypeFilter(faultSourceType);
        if (!getUserInfo().hasGlobalQueryAccess()) {
            // Users without global query access are limited by workgroup conditions; users with it
            // skip them.
            addWorkgroupFilters(cartridges, whereClause, UserInfo.RequestSource.QUERY);
        }
		// Runs for every build, fault branches included, as the last condition added to the where
		// text.
		excludeEntityOrders(whereClause);
    }

    /**
     * Gives every queried cartridge an empty list before any flex filter is seen. Lists built for
     * an earlier branch are replaced by these new empty ones, and addToFlexHeaderList then adds
     * exactly one header per cartridge per flex filter.
     */
    private void initializeFlexHeadersListForCartridges(Collection<CartridgeDef> cartridges) {
        for (CartridgeDef cartridge : cartridges) {
            List<FlexibleHeader> list = new ArrayList<FlexibleHeader>();
            flexHeadersByCartridge.put(cartridge.getID(), list);
        }
    }

    private void clearFlexHeaderList() {
        // Clears the lists so no headers from an earlier build shift the indexes of the next one.
        flexHeadersByCartridge.clear();
    }

    /**
     * Adds one header for this filter to every query cartridge's list, so all lists stay the same
     * length and index N-1 stays the N-th flex filter in each. A cartridge uses its own header for
     * the mnemonic path when that header exists with the same type; otherwise it gets the filter's
     * header.
     */
    private void addToFlexHeaderList(FlexibleHeader flexibleHeader, Collection<CartridgeDef> flexHeaderCartridges, Collection<CartridgeDef> queryCartridges, UserInfo userInfo) {

        if(LOG.isTraceEnabled()) {
            LOG.trace("addToFlexHeaderList() started, queryCartridges.size: " + queryCartridges.size());
        }

        for (CartridgeDef cartridge : queryCartridges) {

            // Need to check if a cartridge from queryCartridges are included in flexHeaderCartridges
            if (!flexHeaderCartridges.contains(cartridge))  {
                if(LOG.isTraceEnabled()) {
                    LOG.trace("A query cartridge ID is not found inside a flex header cartridge set. Odd. Continuing SQL generation.");
                }
                flexHeadersByCartridge.get(cartridge.getID()).add(flexibleHeader);
                continue;
            }

            // Same choice as addFlexibleHeaderFilter makes, so ancestor checks and conditions use
            // the same header for a cartridge.
            FlexibleHeader cartridgeHeader = userInfo.getFlexibleHeader(flexibleHeader.getMnemonicPath(), cartridge.getID());
            if (cartridgeHeader == null || cartridgeHeader.getType() != flexibleHeader.getType()) {
                if(LOG.isTraceEnabled()) {
                    LOG.trace("addToFlexHeaderList() adding header nodeID: " + flexibleHeader.getNodeID() + ", cartridgeID: " + cartridge.getID());
                }
                flexHeadersByCartridge.get(cartridge.getID()).add(flexibleHeader);
            } else {
                if(LOG.isTraceEnabled()) {
                    LOG.trace("addToFlexHeaderList() adding header nodeID: " + cartridgeHeader.getNodeID() + ", cartridgeID: " + cartridge.getID());
                }
                flexHeadersByCartridge.get(cartridge.getID()).add(cartridgeHeader);
            }
        }
    }

    /**
     * Limits orders to the type and source IDs the user may query in these cartridges. Type IDs
     * and source IDs are collected as separate sets and each becomes its own membership condition,
     * both beginning with AND.
     */
    private void addQueryableOrdersFilter(Collection<CartridgeDef> cartridges, final StringBuilderWithBinds bindParams) throws SQLException{
        Collection<OrderTypeNSource> orders = getUserInfo().getQueryableOrders(cartridges, UserInfo.RequestSource.QUERY);

        // Example: pairs (T1,S1) and (T2,S1) give types {T1,T2} and sources {S1}. With no
        // queryable pair at all, a condition that is never true is written, so no rows return.
        if(CollectionUtils.isNotEmpty(orders)) {
            final Collection<Long> orderSourceIds = new HashSet<Long>(orders.size());
            final Collection<Long> orderTypeIds =  new HashSet<Long>(orders.size());
            for(OrderTypeNSource order: orders) {
                orderTypeIds.add(order.getOrderType().getID());
                orderSourceIds.add(order.getOrderSource().getID());
            }

            bindParams.appendMemberOf(" AND header.order_type_id", "OM_T_OM_LONGS", orderTypeIds);
            bindParams.appendMemberOf(" AND header.order_source_id", "OM_T_OM_LONGS", orderSourceIds);

        } else {
            //if user does not have access to any of the order-type&source, do not return rows
            bindParams.append(" AND 1 = 2");
        }
    }

    /**
     * Writes one condition for all collected states. The completed state is checked against the
     * completion date instead of flow.state_id, and the other states form one membership
     * condition.
     */
    private void addStatesFilter(final Collection<State> stateFilters, final Collection<CartridgeDef> cartridges) throws SQLException{
        if (stateFilters.isEmpty()) {
            return;
        }

        final Collection<Long> allStateIds = new ArrayList<Long>(stateFilters.size());
        boolean hasCompletedState = false;

        // The completed state is tested by identity with State.COMPLETED, so it is kept out of the
        // ID list.
        for (State state : stateFilters) {
            // state 4 is the completed state
            if (state.getID() == State.COMPLETED) {
                hasCompletedState = true;
            }else{
                allStateIds.add(state.getID());
            }
        }

        // Example: completed plus one other state gives "AND (" + membership on flow.state_id +
        // "OR" + the completion-date test + ")"; completed alone gives only the date test inside
        // the parentheses.
        whereClause.append("AND (");
        if (allStateIds.size() > 0) {
            whereClause.appendMemberOf( "flow.state_id", "OM_T_OM_LONGS", allStateIds );
            if (hasCompletedState) {
                whereClause.append("OR");
            }
        }
        if (hasCompletedState) {
            whereClause.append(" (header.ord_completion_date < om_calendar_pkg.non_dst_sysdate) ");
        }
        whereClause.append(")");
    }

    /**
     * @param filter the fixed header filter
     * @param faultSourceType the fault source type of the query part
     *
     * @throws SQLException
     */
    private void addFixedHeaderFilter(final Filter filter, FaultSourceType faultSourceType) throws SQLException {
        // Header-column conditions go to tmpHeaderStartClause and are later joined into
        // fixedHeaderWithBinds with " and "; flow and expression conditions go to tmpWhereClause,
        // each starting with AND, and are appended to whereClause. Nothing is merged until the
        // switch finishes.
        final StringBuilderWithBinds tmpHeaderStartClause = new StringBuilderWithBinds();
        final StringBuilderWithBinds tmpWhereClause = new StringBuilderWithBinds();
        boolean tmpHeaderFilter = false;

        // A ParameterException anywhere below is caught at the end and logged at debug level.
        // Because the merge comes after the switch, the whole filter then adds nothing, while
        // other filters go on.
        try {
            final FixedHeader header = (FixedHeader)filter.getFilterType().getHeader();
            final int type = header.getFixedType();
            final Operation operation = filter.getOperation();
            switch(type) {
                // Version filters add no condition.
                case FixedHeaderDataType.VERSION:
                    break;
                // Filter on Order ID
                case FixedHeaderDataType.ORDER_ID: {
                    // Order IDs are compared as bound text values. A blank value is rejected, and
                    // a value with the search wildcard is converted by replaceWildChar and matched
                    // with LIKE.
                    if (operation instanceof CompareOperation) {
                        final CompareOperation compareOperation = (CompareOperation) operation;
                        final String value = compareOperation.getValue().getValue();
                        if ((null == value) || "".equals(value)) {
                             throw new ParameterException("Blank ORDER_ID filter not allowed.");
                        } else if (FilterUtil.containsOMSWilcard( value ) ) {
                            tmpHeaderStartClause.appendWithParameterValues("header.order_seq_id LIKE  ?", replaceWildChar(value));
                        } else {
                            tmpHeaderStartClause.appendWithParameterValues("header.order_seq_id =? ", value);
                        }
                    } else if (operation instanceof LessThanOperation) {
                        final LessThanOperation lessThanOperation = (LessThanOperation) operation;
                        final String value = lessThanOperation.getValue().getValue();
                        // Less-than is inclusive here (<=), and greater-than below is inclusive
                        // too (>=), as they are for every fixed header in this method.
                        tmpHeaderStartClause.appendWithParameterValues("header.order_seq_id<=?", value);
                    } else if (operation instanceof GreaterThanOperation) {
                        final GreaterThanOperation greaterThanOperation = (GreaterThanOperation) operation;
                        final String value = greaterThanOperation.getValue().getValue();
                        tmpHeaderStartClause.appendWithParameterValues("header.order_seq_id>=?", value);
                    } else if (operation instanceof RangeOperation) {
                        final RangeOperation rangeOperation = (RangeOperation) operation;
                        final String lowerValue = rangeOperation.getLowerBound().getValue();
                        final String upperValue = rangeOperation.getUpperBound().getValue();
                        // BETWEEN includes both bounds; the two values are bound in lower, upper
                        // order.
                        tmpHeaderStartClause.appendWithParameterValues("header.order_seq_id BETWEEN ? and ?", lowerValue, upperValue);
                    } else {
                        throw new ParameterException("Unknown operation received on filter");
                    }
                    break;
                }

                // Filter on dates
                case FixedHeaderDataType.ORDER_EXPECTED_COMPLETION_DATE:
                case FixedHeaderDataType.TASK_EXPECTED_COMPLETION_DATE:
                case FixedHeaderDataType.ORDER_CREATION_DATE:
                case FixedHeaderDataType.TASK_STARTED_DATE:
                case FixedHeaderDataType.ORDER_COMPLETION_DATE:
                case FixedHeaderDataType.GRACE_PERIOD_EXPIRY:
                case FixedHeaderDataType.EXPECTED_START_DATE:
                case FixedHeaderDataType.REQUESTED_DELIVERY_DATE: {
                    // Order creation, completion, expected completion, expected start and
                    // requested delivery dates are header columns and set tmpHeaderFilter. Task
                    // started, task expected completion and the grace-period expression are flow
                    // or function values that go to the where text with a leading AND.
                    switch(type) {
                        case FixedHeaderDataType.ORDER_CREATION_DATE: {
                            tmpHeaderStartClause.append("ord_creation_date");
                            tmpHeaderFilter = true;
                            break;
                        }
                        case FixedHeaderDataType.ORDER_COMPLETION_DATE: {
                            tmpHeaderStartClause.append("ord_completion_date");
                            tmpHeaderFilter = true;
                            break;
                        }
                        case FixedHeaderDataType.ORDER_EXPECTED_COMPLETION_DATE: {
                            tmpHeaderStartClause.append("ord_compl_date_expected");
                            tmpHeaderFilter = true;
                            break;
                        }
                        case FixedHeaderDataType.TASK_STARTED_DATE: {
                            tmpWhereClause.append(" AND flow.date_pos_started");
                            break;
                        }
                        case FixedHeaderDataType.TASK_EXPECTED_COMPLETION_DATE: {
                            tmpWhereClause.append(" AND flow.completion_date_expected");
                            break;
                        }
                        case FixedHeaderDataType.GRACE_PERIOD_EXPIRY: {
                            // The grace-period expiry is computed per row by a database function
                            // from the target state (no-state when null), the transaction start
                            // date and the grace interval.
                            tmpWhereClause.append( " AND OM_HANDLER_PKG.get_grace_period_expiry(nvl(ord_target_state_id, om_const_pkg.ord_state_no_state),ORD_TXN_START_DATE,ORD_TXN_GRACE_INTERVAL) " );
                            break;
                        }
                        case FixedHeaderDataType.EXPECTED_START_DATE: {
                            tmpHeaderStartClause.append("expected_start_date");
                            tmpHeaderFilter = true;
                            break;
                        }
                        case FixedHeaderDataType.REQUESTED_DELIVERY_DATE: {
                            tmpHeaderStartClause.append("requested_delivery_date");
                            tmpHeaderFilter = true;
                            break;
                        }
                    }

                    // CompareOperation
                    if (operation instanceof CompareOperation) {
                        // A single date matches on or after that date, the same condition as
                        // greater-than. An empty value matches the OM_CONST_PKG.no_date sentinel.
                        final CompareOperation compareOperation = (CompareOperation) operation;
                        final String value = compareOperation.getValue().getValue();
                        if ((null == value) || "".equals(value)) {
                            if (tmpHeaderFilter) {
                                tmpHeaderStartClause.append("=OM_CONST_PKG.no_date");
                            } else {
                                tmpWhereClause.append("=OM_CONST_PKG.no_date");
                            }
                        } else {
                            if (tmpHeaderFilter) {
                                tmpHeaderStartClause.append(">=");
                                // Dates are bound as text and parsed with the
                                // YYYY.MM.DD.HH24:MI:SS mask, so the filter value must use that
                                // layout.
                                tmpHeaderStartClause.appendWithParameterValues(" TO_DATE(?,'YYYY.MM.DD.HH24:MI:SS')", value);
                            } else {
                                tmpWhereClause.append(">=");
                                tmpWhereClause.appendWithParameterValues(" TO_DATE(?,'YYYY.MM.DD.HH24:MI:SS')", value);
                            }
                        }
                    } else if (operation instanceof LessThanOperation) {
                        final LessThanOperation lessThanOperation = (LessThanOperation) operation;
                        final String value = lessThanOperation.getValue().getValue();
                        if (tmpHeaderFilter) {
                            tmpHeaderStartClause.append("<=");
                            tmpHeaderStartClause.appendWithParameterValues(" TO_DATE(?,'YYYY.MM.DD.HH24:MI:SS')", value);
                        } else {
                            tmpWhereClause.append("<=");
                            tmpWhereClause.appendWithParameterValues(" TO_DATE(?,'YYYY.MM.DD.HH24:MI:SS')", value);
                        }
                    } else if (operation instanceof GreaterThanOperation) {
                        final GreaterThanOperation greaterThanOperation = (GreaterThanOperation) operation;
                        final String value = greaterThanOperation.getValue().getValue();
                        if (tmpHeaderFilter) {
                            tmpHeaderStartClause.append(">=");
                            tmpHeaderStartClause.appendWithParameterValues(" TO_DATE(?,'YYYY.MM.DD.HH24:MI:SS')", value);
                        } else {
                            tmpWhereClause.append(">=");
                            tmpWhereClause.appendWithParameterValues(" TO_DATE(?,'YYYY.MM.DD.HH24:MI:SS')", value);
                        }
                    } else if (operation instanceof RangeOperation) {
                        // An empty upper bound matches no_date whatever the lower bound is. An
                        // empty lower bound with an upper one gives <= upper, and both bounds give
                        // an inclusive BETWEEN.
                        final RangeOperation rangeOperation = (RangeOperation) operation;
                        final String lowerValue = rangeOperation.getLowerBound().getValue();
                        final String upperValue = rangeOperation.getUpperBound().getValue();
                        // see if upper value is set
                        if (StringUtil.isEmpty(upperValue)) {
                            // no date set
                            if (tmpHeaderFilter) {
                                tmpHeaderStartClause.append("=OM_CONST_PKG.no_date");
                            } else {
                                tmpWhereClause.append("=OM_CONST_PKG.no_date");
                            }
                        } else if (StringUtil.isEmpty(lowerValue)) {
                            if (tmpHeaderFilter) {
                                tmpHeaderStartClause.append("<=");
                                tmpHeaderStartClause.appendWithParameterValues(" TO_DATE(?,'YYYY.MM.DD.HH24:MI:SS')", upperValue);
                            } else {
                                tmpWhereClause.append("<=");
                                tmpWhereClause.appendWithParameterValues(" TO_DATE(?,'YYYY.MM.DD.HH24:MI:SS')", upperValue);
                            }
                        } else {
                            if (tmpHeaderFilter) {
                                tmpHeaderStartClause.append(" BETWEEN ");
                                tmpHeaderStartClause.appendWithParameterValues(" TO_DATE(?,'YYYY.MM.DD.HH24:MI:SS')", lowerValue);
                                tmpHeaderStartClause.append(" AND ");
                                tmpHeaderStartClause.appendWithParameterValues(" TO_DATE(?,'YYYY.MM.DD.HH24:MI:SS')", upperValue);
                            } else {
                                tmpWhereClause.append(" BETWEEN ");
                                tmpWhereClause.appendWithParameterValues(" TO_DATE(?,'YYYY.MM.DD.HH24:MI:SS')", lowerValue);
                                tmpWhereClause.append(" AND ");
                                tmpWhereClause.appendWithParameterValues(" TO_DATE(?,'YYYY.MM.DD.HH24:MI:SS')", upperValue);
                            }
                        }
                    } else if (operation instanceof TimeReferenceOperation) {
                        // Relative time filters supply their own SQL text from toSQLString and add
                        // no bind values.
                        final TimeReferenceOperation tOperation = (TimeReferenceOperation) operation;
                        if (tmpHeaderFilter) {
                            tmpHeaderStartClause.append(tOperation.toSQLString());
                        } else {
                            tmpWhereClause.append(tOperation.toSQLString());
                        }
                    } else {
                        throw new ParameterException("Unknown operation received on filter");
                    }
                    break;
                }
                // Filter on Process
                case FixedHeaderDataType.PROCESS_DESCRIPTION: {
                    // Process filters are flow-level. A name is turned into every process ID
                    // registered for that mnemonic in the metadata, so one name can match several
                    // processes.
                    if (operation instanceof CompareOperation) {
                        final CompareOperation compareOperation = (CompareOperation) operation;
                        final String value = compareOperation.getValue().getValue();
                        // An empty value matches the OM_CONST_PKG.no_id sentinel.
                        if (StringUtil.isEmpty(value)) {
                            tmpWhereClause.append("AND flow.process_id = OM_CONST_PKG.no_id");
                        } else {
                            tmpWhereClause.appendMemberOf(" AND flow.process_id", "OM_T_OM_LONGS", getAllIdsForMnemonicById(value, MetaDataManager.getMetaData().getProcessIdsByMnemonic()));
                        }

                    } else if (operation instanceof SetOperation) {
                        SetOperation setOperation = (SetOperation) operation;
                        Collection<String> values = setOperation.getValues();
                        // A null set of values also matches the no_id sentinel; otherwise every
                        // value is looked up by mnemonic in the same way.
                        if (values == null) {
                            tmpWhereClause.append(" AND flow.process_id = OM_CONST_PKG.no_id");
                        } else {
                            tmpWhereClause.appendMemberOf(" AND flow.process_id", "OM_T_OM_LONGS", getAllIdsForMnemonicByIds(values, MetaDataManager.getMetaData().getProcessIdsByMnemonic()));
                        }
                    } else if (operation instanceof NotEqualsOperation) {
                        NotEqualsOperation notequalsOperation = (NotEqualsOperation) operation;
                        final String value =  notequalsOperation.getValue().getValue();
                        if (StringUtil.isEmpty(value)) {
                            tmpWhereClause.append(" AND flow.process_id !=OM_CONST_PKG.no_id");
                        } else {
                            // Not-equal binds the value as given, without the mnemonic-to-ID
                            // lookup that equality uses.
                            tmpWhereClause.appendWithParameterValues(" AND flow.process_id!= ?", value);
                        }
                    } else {
                        throw new ParameterException("Invalid filter operation on process_description.");
                    }
                    break;
                }
                // Filter on Process Status
                case FixedHeaderDataType.PROCESS_STATUS: {
                    if (operation instanceof CompareOperation) {
                        final CompareOperation compareOperation = (CompareOperation) operation;
                        final String value = compareOperation.getValue().getValue();
                        if (StringUtil.isEmpty(value)) {
                            // An empty value matches the no_id sentinel; otherwise the value is
                            // bound as the process status ID.
                            tmpHeaderStartClause.append("header.process_status_id=OM_CONST_PKG.no_id");
                        } else {
                            tmpHeaderStartClause.appendWithParameterValues("header.process_status_id=?", value);
                        }
                    } else if (operation instanceof SetOperation) {
                        final SetOperation setOperation = (SetOperation)operation;
                        final Collection<Operand> parameters = setOperation.getOperands();
                        // A set with no operands raises ParameterException, so the filter is
                        // dropped; otherwise the values become a membership condition of IDs.
                        if (parameters.isEmpty()) {
                               throw new ParameterException("Invalid filter operation on Process_status, SetOperation with no operands.");
                        } else {
                            tmpHeaderStartClause.appendMemberOf(" header.process_status_id", "OM_T_OM_LONGS", toLongCollection(setOperation.getValues()));
                        }
                    } else {
                        throw new ParameterException("Invalid filter operation on process_status.");
                    }
                    break;
                }
                // Filter on Reference
                case FixedHeaderDataType.REFERENCE: {
                    if (operation instanceof CompareOperation) {
                        final CompareOperation compareOperation = (CompareOperation) operation;
                        final String value = compareOperation.getValue().getValue();
                        // Both sides are upper-cased and right-trimmed, so the match ignores case
                        // and trailing spaces. Example: "abc " is bound as "ABC " and RTRIM turns
                        // it into "ABC". An empty value matches a null reference.
                        tmpHeaderStartClause.append("RTRIM(UPPER(reference_number)) ");
                        if (StringUtil.isEmpty(value)) {
                            tmpHeaderStartClause.append("IS NULL");
                        } else if (FilterUtil.containsOMSWilcard( value ) ) {
                            tmpHeaderStartClause.appendWithParameterValues("LIKE RTRIM(?)", replaceWildChar(value).toUpperCase());
                        } else {
                            tmpHeaderStartClause.appendWithParameterValues("= RTRIM(?)", value.toUpperCase());
                        }
                    } else {
                        throw new ParameterException("Invalid filter operation on reference.");
                    }
                    break;
                }
                // Filter on Priority
                case FixedHeaderDataType.PRIORITY: {
                    if (operation instanceof CompareOperation) {
                        final CompareOperation compareOperation = (CompareOperation) operation;
                        String value = compareOperation.getValue().getValue();
                        if (StringUtil.isEmpty(value)) {
                            // An empty priority is treated as 5.
                            value = "5";
                        }
                        if (FilterUtil.containsOMSWilcard( value ) ) {
                            tmpHeaderStartClause.appendWithParameterValues("priority LIKE ?", replaceWildChar(value));
                        } else {
                            tmpHeaderStartClause.appendWithParameterValues("priority = ?", value);
                        }
                    } else if (operation instanceof LessThanOperation) {
                        final LessThanOperation lessThanOperation = (LessThanOperation) operation;
                        final String value = lessThanOperation.getValue().getValue();
                        tmpHeaderStartClause.appendWithParameterValues("priority<=?", value);
                    } else if (operation instanceof GreaterThanOperation) {
                        final GreaterThanOperation greaterThanOperation = (GreaterThanOperation) operation;
                        final String value = greaterThanOperation.getValue().getValue();
                        tmpHeaderStartClause.appendWithParameterValues("priority>=?", value);
                    } else if (operation instanceof RangeOperation) {
                        final RangeOperation rangeOperation = (RangeOperation) operation;
                        String lowerValue = rangeOperation.getLowerBound().getValue();
                        // Open range ends default to 0 and 9. Example: empty lower and upper 3
                        // gives priority BETWEEN 0 AND 3.
                        if (StringUtil.isEmpty(lowerValue)) {
                            lowerValue = "0";
                        }
                        String upperValue = rangeOperation.getUpperBound().getValue();
                        if (StringUtil.isEmpty(upperValue)) {
                            upperValue = "9";
                        }
                        tmpHeaderStartClause.appendWithParameterValues("priority BETWEEN ? AND ?", lowerValue, upperValue);
                    } else {
                        throw new ParameterException("Invalid filter operation on priority.");
                    }
                    break;
                }
                // Filter on Order Source
                case FixedHeaderDataType.ORDER_SOURCE: {
                    // Order source names become every source ID registered for that mnemonic. An
                    // empty value or null set matches the no_id sentinel, and not-equal binds the
                    // raw value.
                    if (operation instanceof CompareOperation) {
                        final CompareOperation compareOperation = (CompareOperation)operation;
                        final String value = compareOperation.getValue().getValue();
                        if (StringUtil.isEmpty(value)) {
                            tmpHeaderStartClause.append("header.order_source_id = OM_CONST_PKG.no_id");
                        } else {
                            tmpHeaderStartClause.appendMemberOf("header.order_source_id", "OM_T_OM_LONGS", getAllIdsForMnemonicById(value, MetaDataManager.getMetaData().getOrderSourceIdsByMnemonic()));
                        }
                    } else if (operation instanceof SetOperation) {
                        SetOperation setOperation = (SetOperation) operation;
                        Collection<String> values = setOperation.getValues();
                        if (values == null) {
                            tmpHeaderStartClause.append("header.order_source_id = OM_CONST_PKG.no_id");
                        } else {
                            tmpHeaderStartClause.appendMemberOf("header.order_source_id", "OM_T_OM_LONGS", getAllIdsForMnemonicByIds(values, MetaDataManager.getMetaData().getOrderSourceIdsByMnemonic()));
                        }
                    } else if (operation instanceof NotEqualsOperation) {
                        NotEqualsOperation notequalsOperation = (NotEqualsOperation) operation;
                        String value = notequalsOperation.getValue().getValue();
                        if (StringUtil.isEmpty(value)) {
                            tmpHeaderStartClause.append("header.order_source_id !=OM_CONST_PKG.no_id");
                        } else {
                            tmpHeaderStartClause.appendWithParameterValues("header.order_source_id != ?", value);
                        }
                    } else {
                        throw new ParameterException("Invalid filter operation on order_source.");
                    }
                    break;
                }

                // Filter on Order Type
                case FixedHeaderDataType.ORDER_TYPE: {
                    // Order types follow the same rules as order sources, using the order-type
                    // mnemonic map.
                    if (operation instanceof CompareOperation) {
                        final CompareOperation compareOperation = (CompareOperation) operation;
                        final String value = compareOperation.getValue().getValue();
                        if (StringUtil.isEmpty(value)) {
                            tmpHeaderStartClause.append("header.order_type_id = OM_CONST_PKG.no_id");
                        } else {
                            tmpHeaderStartClause.appendMemberOf("header.order_type_id", "OM_T_OM_LONGS", getAllIdsForMnemonicById(value, MetaDataManager.getMetaData().getOrderTypeIdsByMnemonic()));
                        }
                    } else if (operation instanceof SetOperation) {
                        SetOperation setOperation = (SetOperation) operation;
                        Collection<String> values = setOperation.getValues();
                        if (values == null) {
                            tmpHeaderStartClause.append("header.order_type_id = OM_CONST_PKG.no_id");
                        } else {
                            tmpHeaderStartClause.appendMemberOf("header.order_type_id", "OM_T_OM_LONGS", getAllIdsForMnemonicByIds(values, MetaDataManager.getMetaData().getOrderTypeIdsByMnemonic()));
                        }
                    } else if (operation instanceof NotEqualsOperation) {
                        NotEqualsOperation notequalsOperation = (NotEqualsOperation) operation;
                        final String value = notequalsOperation.getValue().getValue();
                        if (StringUtil.isEmpty(value)) {
                            tmpHeaderStartClause.append("order_type_id !=OM_CONST_PKG.no_id");
                        } else {
                            tmpHeaderStartClause.appendWithParameterValues("order_type_id !=? ", value );
                        }
                    } else {
                        throw new ParameterException("Invalid filter operation on order_type.");
                    }
                    break;
                }
                // Filter on User
                case FixedHeaderDataType.USERNAME: {
                    if (operation instanceof CompareOperation) {
                        final CompareOperation compareOperation = (CompareOperation) operation;
                        final String value = compareOperation.getValue().getValue();
                        if (StringUtil.isEmpty(value)) {
                            // An empty user name matches flow rows with state_id 1 only; a named
                            // user matches other states only.
                            tmpWhereClause.append(" AND flow.state_id=1");
                        } else {
                            // User names match regardless of case, since the column is lowered and
                            // the value is lower-cased before binding.
                            tmpWhereClause.appendWithParameterValues(" AND lower(flow.username)=? AND flow.state_id != 1", value.toLowerCase());
                        }
                    } else if (operation instanceof SetOperation) {
                        // Filter on any of the given user names.
                        final SetOperation setOperation = (SetOperation)operation;
                        final Collection<Operand> parameters = setOperation.getOperands();
                        if (parameters.isEmpty()) {
                            tmpWhereClause.append(" AND flow.state_id=1");
                        } else {
                            // Lower-casing into a set merges names that differ only in case.
                            // Example: "Ops" and "OPS" become one value "ops".
                            final Set<String> values = new HashSet<String>();
                            for (Operand op : parameters) {
                                values.add(op.getValue().toLowerCase());
                            }
                            tmpWhereClause.appendMemberOf(" AND lower(flow.username)", "OM_T_OM_TEXTVALS", values);
                            tmpWhereClause.append(" AND flow.state_id != 1");
                        }
                    } else if (operation instanceof NotEqualsOperation) {
                         NotEqualsOperation notEqualsOperation = (NotEqualsOperation) operation;
                        final String value = notEqualsOperation.getValue().getValue();
                        if (StringUtil.isEmpty(value)) {
                            tmpWhereClause.append(" AND flow.state_id !=1");
                        } else {
                            // Not-equal also keeps state_id 1 rows, whichever user is recorded on
                            // them.
                            tmpWhereClause.appendWithParameterValues(" AND (lower(flow.username) != ? OR flow.state_id = 1)", value.toLowerCase());
                        }
                    } else {
                        throw new ParameterException("Invalid filter operation on username");
                    }
                    break;
                }
                // Filter for task workgroup.
                case FixedHeaderDataType.TASK_WORKGROUP:{
                    // Only a non-empty compare value adds a condition; any other operation or an
                    // empty value adds nothing and raises no error.
                    if(operation instanceof CompareOperation) {
                        final CompareOperation compareOperation=(CompareOperation) operation;
                        final String value = compareOperation.getValue().getValue();
                        if (!(StringUtil.isEmpty(value))) {
                            tmpWhereClause.appendWithParameterValues(" AND flow.task_id = taskworkgrp.task_id AND workgrp.workgroup_id = taskworkgrp.workgroup_id"
                                                                     + " AND workgrp.workgroup_mnemonic =? AND ((flow.state_id =1)"
                                                                     + " OR (flow.username =userworkgrp.username AND userworkgrp.workgroup_id =taskworkgrp.workgroup_id))",
                                                                     value);
                            // The tables go into the insertion-ordered set, so a second workgroup
                            // filter adds none again; formSQL writes the user-workgroup table as a
                            // LEFT OUTER JOIN and the other two in the FROM list.
                            fromTables.add("OM_WORKGROUPS workgrp");
                            fromTables.add("OM_TASK_WORKGROUP taskworkgrp");
                            fromTables.add(USER_WORKGROUP_FROM_CLAUSE);
                        }
                    }
                    break;
                }
                // Filter on Order State
                case FixedHeaderDataType.ORDER_STATE: {
                    // order state(nosate if ord_ste_id is null)
                    if (operation instanceof SetOperation) {
                        final SetOperation setOperation = (SetOperation)operation;
                        final Set<Operand> parameters = setOperation.getOperands();
                        if (parameters.isEmpty()) {
                            throw new ParameterException("Invalid filter operation on order_state, SetOperation with no operands.");
                        }

                        // With N order-state types, a set of N-1 or more values adds no condition
                        // at all, so every order state passes.
                        if (parameters.size() < OrderState.Type.values().length - 1) {
                            boolean hasCompleted = false;
                            final String completedState = String.valueOf(OrderState.Type.COMPLETED.value());

                            for (Operand op : parameters) {
                                if (!hasCompleted && op.getValue().equals(completedState)) {
                                    hasCompleted = true;
                                }
                            }

                            // When completed is among the values, orders with a null ord_state_id
                            // match as well.
                            if (hasCompleted) {
                                tmpHeaderStartClause.appendMemberOf("(ord_state_id is NULL or ord_state_id", "OM_T_OM_LONGS", toLongCollection(setOperation.getValues()));
                                tmpHeaderStartClause.append(") ");
                            } else {
                                tmpHeaderStartClause.appendMemberOf("ord_state_id", "OM_T_OM_LONGS", toLongCollection(setOperation.getValues()));
                            }
                        }
                    } else if (operation instanceof CompareOperation) {
                        final CompareOperation compareOperation = (CompareOperation) operation;
                        String value = compareOperation.getValue().getValue();
                        // An empty value stands for the NO_STATE type's value; the completed value
                        // again also matches a null ord_state_id.
                        if (StringUtils.isEmpty(value)) {
                            value = String.valueOf(OrderState.Type.NO_STATE.value());
                        }
                        if (value.equals(String.valueOf(OrderState.Type.COMPLETED.value()))) {
                            tmpHeaderStartClause.appendWithParameterValues("(ord_state_id is NULL or ord_state_id=?)", value);
                        } else {
                            tmpHeaderStartClause.appendWithParameterValues("ord_state_id=?", value);
                        }
                    } else if (operation instanceof NotEqualsOperation) {
                        NotEqualsOperation notEqualsOperation = (NotEqualsOperation) operation;
                        String value = notEqualsOperation.getValue().getValue();
                        if (StringUtils.isEmpty(value)) {
                            value = String.valueOf(OrderState.Type.NO_STATE.value());
                        }
                        // Not-equal to completed is written as null or not equal, so orders with
                        // no stored state still appear.
                        if (value.equals(String.valueOf(OrderState.Type.COMPLETED.value()))) {
                            tmpHeaderStartClause.appendWithParameterValues("(ord_state_id is NULL or ord_state_id !=?)", value);
                        } else {
                            tmpHeaderStartClause.appendWithParameterValues("ord_state_id !=?", value);
                        }
                    } else {
                        throw new ParameterException("Invalid filter operation on order_state");
                    }
                    break;
                }
                // Filter on Target Order State
                case FixedHeaderDataType.TARGET_ORDER_STATE: {
                    if (operation instanceof SetOperation) {
                        final SetOperation setOperation = (SetOperation)operation;
                        final Set<Operand> parameters = setOperation.getOperands();
                        if (parameters.isEmpty()) {
                            throw new ParameterException("Invalid filter operation on target_order_state, SetOperation with no operands.");
                        }

                        // With N order-state types, a set of N or more values adds no target-state
                        // condition.
                        if (parameters.size() < OrderState.Type.values().length) {
                            tmpHeaderStartClause.appendMemberOf("ord_target_state_id", "OM_T_OM_LONGS", toLongCollection(setOperation.getValues()));
                        }
                    } else if (operation instanceof CompareOperation) {
                        final CompareOperation compareOperation = (CompareOperation) operation;
                        final String value = compareOperation.getValue().getValue();
                        if (StringUtil.isEmpty(value)) {
                           // An empty value is bound as the NO_STATE type's value.
                           tmpHeaderStartClause.appendWithParameterValues("ord_target_state_id=?", OrderState.Type.NO_STATE.value());
                        } else {
                            tmpHeaderStartClause.appendWithParameterValues("ord_target_state_id=?", value );
                        }
                    } else {
                        throw new ParameterException("Invalid filter operation on target_order_state");
                    }
                    break;
                }
                // Filter on Task Execution Mode
                case FixedHeaderDataType.TASK_EXECUTION_MODE: {
                    if (operation instanceof CompareOperation) {
                        final CompareOperation compareOperation = (CompareOperation)operation;
                        final String value = compareOperation.getValue().getValue();
                        if (StringUtil.isEmpty(value)) {
                            // An empty execution mode binds "D".
                            tmpWhereClause.appendWithParameterValues(" AND flow.execution_mode = ?", "D" );
                        } else {
                            // Filter values are turned into their stored form by
                            // TaskExecutionMode.Type.dbValue before binding.
                            tmpWhereClause.appendWithParameterValues(" AND flow.execution_mode = ?", TaskExecutionMode.Type.dbValue(value) );
                        }
                    } else if (operation instanceof SetOperation) {
                        final SetOperation setOperation = (SetOperation)operation;
                        final Collection<Operand> parameters = setOperation.getOperands();
                        if (parameters.isEmpty()) {
                            throw new ParameterException("Invalid filter operation on task_execution_mode, SetOperation with no operands.");
                        }

                        // Converted values go into a set, so two names with the same stored form
                        // give one entry; an empty operand set raises ParameterException and the
                        // filter is dropped.
                        Set<String> values = new HashSet<String>();
                        for (Operand op : parameters) {
                            values.add(TaskExecutionMode.Type.dbValue(op.getValue()));
                        }

                        tmpWhereClause.appendMemberOf(" AND flow.execution_mode", "OM_T_OM_TEXTVALS", values);
                    } else if (operation instanceof NotEqualsOperation) {
                        NotEqualsOperation notEqualsOperation = (NotEqualsOperation) operation;
                        final String value =  notEqualsOperation.getValue().getValue();
                        if (StringUtil.isEmpty(value)) {
                            tmpWhereClause.appendWithParameterValues(" AND flow.execution_mode != ?", "D" );
                        } else {
                            tmpWhereClause.appendWithParameterValues(" AND flow.execution_mode != ?", TaskExecutionMode.Type.dbValue(value));
                        }
                    } else {
                        throw new ParameterException("Invalid filter operation on task_execution_mode");
                    }
                    break;
                }
                // Filter on Expected Duration
                case FixedHeaderDataType.EXPECTED_DURATION: {
                    if (operation instanceof LessThanOperation) {
                        final LessThanOperation lessThanOperation = (LessThanOperation) operation;
                        final String value = lessThanOperation.getValue().getValue();
                        // Durations are compared as day-to-second intervals: the stored seconds
                        // are converted with numtodsinterval and the filter value is parsed with
                        // to_dsinterval, both ends inclusive.
                        tmpHeaderStartClause.appendWithParameterValues("numtodsinterval(expected_duration, 'SECOND')<=to_dsinterval(?)", value);
                    } else if (operation instanceof GreaterThanOperation) {
                        final GreaterThanOperation greaterThanOperation = (GreaterThanOperation) operation;
                        final String value = greaterThanOperation.getValue().getValue();
                        tmpHeaderStartClause.appendWithParameterValues("numtodsinterval(expected_duration, 'SECOND')>=to_dsinterval(?)", value);
                    } else if (operation instanceof RangeOperation) {
                        final RangeOperation rangeOperation = (RangeOperation) operation;
                        String lowerValue = rangeOperation.getLowerBound().getValue();
                        if (StringUtil.isEmpty(lowerValue)) {
                            // Open range ends default to P0D and P730000D.
                            lowerValue = "P0D";
                        }
                        String upperValue = rangeOperation.getUpperBound().getValue();
                        if (StringUtil.isEmpty(upperValue)) {
                            upperValue = "P730000D";
                        }
                        tmpHeaderStartClause.appendWithParameterValues("numtodsinterval(expected_duration, 'SECOND') BETWEEN to_dsinterval(?) AND to_dsinterval(?)", lowerValue, upperValue);
                    } else {
                        throw new ParameterException("Invalid filter operation on expected_duration.");
                    }
                    break;
                }                                        
				// Fault source type
				case FixedHeaderDataType.SOURCE_TYPE: {
					// Do nothing. This filter type is handled in checkForSearchFaults().
					break;
				}
				// Fault error code
				case FixedHeaderDataType.FAILURE_REASON: {
					// Failure reasons add a condition only for ORDER, ORDER_ITEM and TASK
					// branches; every other source type, including NONE in an ordinary search,
					// ignores the filter without error.
					switch (faultSourceType) {
						case ORDER:
                        case ORDER_ITEM:
						case TASK: {
							if (operation instanceof CompareOperation) {
								final CompareOperation compareOperation = (CompareOperation) operation;
								final String value = compareOperation.getValue().getValue();
								if (StringUtils.isNotEmpty(value)) {
									switch (faultSourceType) {
									case TASK: {
											// Each fault source type searches its own joined
											// column: the task's history transition reason, the
											// order-item instance text, or the order's transaction
											// reason, always lower-cased and with LIKE.
											tmpWhereClause.appendWithParameterValues(" AND lower(hist_header.transition_reason) LIKE ? ", replaceWildChar(value).toLowerCase());
										break;
									}
                                    case ORDER_ITEM: {
                                        tmpWhereClause.appendWithParameterValues(" AND lower(order_instance.node_value_text) LIKE ?", replaceWildChar(value).toLowerCase());
                                        break;
                                    }
									case ORDER: {
										tmpWhereClause.appendWithParameterValues(" AND lower(header.ord_txn_reason) LIKE ? ", replaceWildChar(value).toLowerCase());
										break;
									}
									default:
										break;
									}
								}
							} else {
								throw new ParameterException(String.format("Invalid filter operation for header=[%s(%s)] faultSourceType=[%s]", type, header.getDisplayName(), faultSourceType));
							}
							break;
						}
						default:
							break;
					}
					break;
				}
				// Fault source name
				case FixedHeaderDataType.SOURCE_NAME: {
					// Source names add a condition only for TASK, ORDER_ITEM and ORDER branches
					// and search the task mnemonic, the order-item name or the order-source
					// mnemonic, whose joins addFaultSourceTypeJoins adds.
					switch (faultSourceType) {
                        case TASK:
                        case ORDER_ITEM:
						case ORDER: {
							if (operation instanceof CompareOperation) {
								final CompareOperation compareOperation = (CompareOperation) operation;
								final String value = compareOperation.getValue().getValue();
								if (StringUtils.isNotEmpty(value)) {
									switch (faultSourceType) {
										case TASK: {
											tmpWhereClause.appendWithParameterValues(" AND lower(task.task_mnemonic) LIKE ?", replaceWildChar(value).toLowerCase());
											break;
										}
                                        case ORDER_ITEM: {
                                            tmpWhereClause.appendWithParameterValues(" AND lower(order_item_name.node_value_text) LIKE ?", replaceWildChar(value).toLowerCase());
                                            break;
                                        }
										case ORDER: {
											tmpWhereClause.appendWithParameterValues(" AND lower(order_source.order_source_mnemonic) LIKE ?", replaceWildChar(value).toLowerCase());
											break;
										}
										default:
											break;
									}
								}
							} else {
								throw new ParameterException(String.format("Invalid filter operation for header=[%s(%s)] faultSourceType=[%s]", type, header.getDisplayName(), faultSourceType));
							}
							break;
						}
						default:
							break;
					}
					break;
				}
				// Fault data dictionary
				case FixedHeaderDataType.ORDER_COMPONENT: {
					// The order component is searched by data dictionary mnemonic only in TASK and
					// ORDER_ITEM branches; hasConflictingFilters skips the ORDER branch when this
					// filter has a value.
					switch (faultSourceType) {
						case TASK:
                            case ORDER_ITEM: {
							if (operation instanceof CompareOperation) {
								final CompareOperation compareOperation = (CompareOperation) operation;
								final String value = compareOperation.getValue().getValue();
								if (StringUtils.isNotEmpty(value)) {
                                    tmpWhereClause.appendWithParameterValues(" AND lower(data_dictionary.data_dictionary_mnemonic) LIKE ?", replaceWildChar(value).toLowerCase());
								}
							} else {
								throw new ParameterException(String.format("Invalid filter operation for header=[%s(%s)] faultSourceType=[%s]", type, header.getDisplayName(), faultSourceType));
							}
							break;
						}
						default:
							break;
					}
					break;
				}
				// Fault fulfillment state
				case FixedHeaderDataType.FULFILLMENT_STATE: {
					// Fulfillment state is searched only in ORDER_ITEM and ORDER branches;
					// hasConflictingFilters skips the TASK branch when this filter has a value.
					switch (faultSourceType) {
                        case ORDER_ITEM:
						case ORDER: {
							if (operation instanceof CompareOperation) {
								final CompareOperation compareOperation = (CompareOperation) operation;
								final String value = compareOperation.getValue().getValue();
								if (StringUtils.isNotEmpty(value)) {
                                    tmpWhereClause.appendWithParameterValues(" AND lower(order_item_fulfillment_state.node_value_text) LIKE ?", replaceWildChar(value).toLowerCase());
								}
							} else {
								throw new ParameterException(String.format("Invalid filter operation for header=[%s(%s)] faultSourceType=[%s]", type, header.getDisplayName(), faultSourceType));
							}
							break;
						}
						default:
							break;
					}
					break;
				}
				// Has failure
				case FixedHeaderDataType.HAS_FAILURE:
					{
						// Applies in every branch, including an ordinary search. The lower-cased
						// value is tested against "true" and then "false" with matchesWildcards;
						// other text goes to BooleanUtils.toBoolean, which maps "true", "yes" and
						// "on" to true and anything else to false.
						if (operation instanceof CompareOperation) {
							final CompareOperation compareOperation = (CompareOperation) operation;
							final String value = compareOperation.getValue().getValue();
							if (StringUtils.isNotBlank(value)) {
								if (CommonStringUtil.matchesWildcards(Boolean.TRUE.toString(), StringUtils.lowerCase(value))) {
									tmpWhereClause.append(" AND " + createHasFailureFilter(true));
								} else if (CommonStringUtil.matchesWildcards(Boolean.FALSE.toString(), StringUtils.lowerCase(value))) {
									tmpWhereClause.append(" AND " + createHasFailureFilter(false));
								} else {
									tmpWhereClause.append(" AND " + createHasFailureFilter(BooleanUtils.toBoolean(value)));
								}
							}
						} else if (operation instanceof SetOperation) {
							final SetOperation setOperation = (SetOperation) operation;
							final Collection<String> values = setOperation.getValues();
							// The set's values are joined with no separator, so a set of one value
							// behaves like the compare form above.
							StringBuilder value = new StringBuilder();
							for (String op: values) {
								value.append(op);
							}

							if (StringUtils.isNotBlank(value)) {
								if (CommonStringUtil.matchesWildcards(Boolean.TRUE.toString(), StringUtils.lowerCase(value.toString()))) {
									tmpWhereClause.append(" AND " + createHasFailureFilter(true));
								} else if (CommonStringUtil.matchesWildcards(Boolean.FALSE.toString(), StringUtils.lowerCase(value.toString()))) {
									tmpWhereClause.append(" AND " + createHasFailureFilter(false));
								} else {
									tmpWhereClause.append(" AND " + createHasFailureFilter(BooleanUtils.toBoolean(value.toString())));
								}
							}
						} else {
							throw new ParameterException(String.format("Invalid filter operation for header=[%s(%s)]", type, header.getDisplayName()));
						}
						break;
					}
				default: {
					// A fixed header not listed above raises ParameterException, which the catch
					// below logs, dropping the filter.
					throw new ParameterException("invalid type for fixed header " + header.getDisplayName() + " in Filtered Header list");
				}
            } // end switch

            // Header conditions are joined with " and " and carry no leading keyword; formSQL or
            // addFilters decides where the joined text goes.
            if (!tmpHeaderStartClause.isEmpty()) {
                if (!fixedHeaderWithBinds.isEmpty()) {
                    fixedHeaderWithBinds.append( " and " );
                }
                fixedHeaderWithBinds.append(tmpHeaderStartClause);
            }
            // Flow-level conditions start with AND themselves, so they are appended as they are.
            whereClause.append( tmpWhereClause );

        } catch (final ParameterException pe) {
            // The filter is dropped and the error logged at debug level only; the search still
            // runs without it.
            LOG.debug(pe.getMessage());
        }
    }

    /**
     * Adds the filter of a flexible header for one cartridge.
     */
    private void addFlexibleHeaderFilter(final UserInfo userInfo, final Filter filter, final CartridgeDef cartridge,
            final StringBuilderWithBinds whereClause, final StringBuilderWithBinds flexHeaderDataInstanceClause,
            final int flexHeaderFilterCount) {

        // For one cartridge, tmpWhereClause gets a value-package test ORed with other cartridges'
        // tests, and tmpHeaderStartClause gets conditions on this filter's oiN instance table.
        // Both are merged into the caller's builders only at the end of the try, so an error
        // leaves nothing half-written.
        StringBuilderWithBinds tmpHeaderStartClause = new StringBuilderWithBinds();
        StringBuilderWithBinds tmpWhereClause = new StringBuilderWithBinds();

        try {
            FlexibleHeader header = (FlexibleHeader) filter.getFilterType().getHeader();

            // use the cartridge's own header if it has the same type
            FlexibleHeader cartridgeHeader = userInfo.getFlexibleHeader(header.getMnemonicPath(), cartridge.getID());
            // A cartridge's own header for the same mnemonic path is used when its type matches,
            // so node id and path id come from that cartridge.
            if (cartridgeHeader != null && cartridgeHeader.getType() == header.getType()) {
                header = cartridgeHeader;
            }

            long nodeId = header.getNodeID();
            Long pathId = header.getPathId();
            String pathIdString = ","+pathId;

            final Operation operation = filter.getOperation();

            int dataType = header.getType();

            // Each data type gets the package function calls used for its operations; a function
            // left empty is not set for that type. The "number types" group compares
            // node_value_num, all others compare node_value_text_upper.
            String andGetNodeValueIsNull = "";
            String andExistNodeValueLtIsNotNull = "";
            String andExistNodeValueBetweenIsNotNull = "";

            String addPackageStringExistsEqual = "";
            String addPackageStringExistsLike = "";

            // Get the destination node ID if this flex header is of type reference
            Long destNodeId = getReferenceDestination(nodeId);

            // SQL functions used for the data type
            switch (dataType) {
            // number types
            case 2:
            case 6:
                andGetNodeValueIsNull = "OM_ORDINST_VALUE_PKG.get_node_number_value(header.order_seq_id,?,?,flow.coord_set_id) IS NULL";
                andExistNodeValueLtIsNotNull = "OM_ORDINST_VALUE_PKG.exist_number_value_less_n_equ(header.order_seq_id,?,?,flow.coord_set_id,?) IS NOT NULL";
                andExistNodeValueBetweenIsNotNull = "OM_ORDINST_VALUE_PKG.exist_node_num_value_between(header.order_seq_id,?,?,flow.coord_set_id,?,?) IS NOT NULL";

                addPackageStringExistsEqual = "OM_ORDINST_VALUE_PKG.exist_number_value_equal(header.order_seq_id,?,?,flow.coord_set_id,?)";
                addPackageStringExistsLike = "";
                break;
            // text types
            case 3:
            case 7:
            case 9:
            case 11:
                andGetNodeValueIsNull = "OM_ORDINST_VALUE_PKG.get_node_text_value(header.order_seq_id,?,?,flow.coord_set_id) IS NULL";
                andExistNodeValueLtIsNotNull = "OM_ORDINST_VALUE_PKG.exist_text_value_less_n_equal(header.order_seq_id,?,?,flow.coord_set_id,?) IS NOT NULL";
                andExistNodeValueBetweenIsNotNull = "OM_ORDINST_VALUE_PKG.exist_node_text_value_between(header.order_seq_id,?,?,flow.coord_set_id,?,?) IS NOT NULL";

                addPackageStringExistsLike = "OM_ORDINST_VALUE_PKG.exist_node_text_value_like(header.order_seq_id,?,?,flow.coord_set_id,?) IS NOT NULL";
                addPackageStringExistsEqual = "OM_ORDINST_VALUE_PKG.exist_text_value_equal(header.order_seq_id,?,?,flow.coord_set_id,?)";
                break;
            case 5:
            case 10:
                addPackageStringExistsEqual = "OM_ORDINST_VALUE_PKG.exist_text_value_equal(header.order_seq_id,?,?,flow.coord_set_id,?)";
                break;
            // An unlisted data type throws; the catch below logs it and this cartridge gets no
            // condition for the filter.
            default:
                throw new RuntimeException("Unsupported flex header filter data type[" + DataType.typeCode[dataType] + "]");
            }

            // Example: flexHeaderFilterCount 2 gives prefix "oi2.", the alias that the sub-query
            // builders declare for the second filter.
            final String oiTablePrefix = "oi"+flexHeaderFilterCount+".";

            // Cartridges are ORed, each test limited to its own cartridge_id, so an order is
            // tested only against its own cartridge's header.
            if (!whereClause.isEmpty()) {
                tmpWhereClause.append( " OR ");
            }

            tmpWhereClause.appendWithParameterValues("( header.cartridge_id=? AND ",  cartridge.getID() );

            tmpHeaderStartClause.append("(");

            if (operation instanceof CompareOperation) {
                final CompareOperation compareOperation = (CompareOperation) operation;
                final String value = compareOperation.getValue().getValue();
                boolean valueIsWildCard = FilterUtil.containsOMSWilcard(value);

                // An empty value tests the stored value for null and adds no instance value
                // condition, so only the node id check below restricts the instance table.
                if (StringUtil.isEmpty(value)) {
                    tmpWhereClause.appendWithParameterValues(andGetNodeValueIsNull, nodeId, pathId);
                } else if (valueIsWildCard) {
                    tmpWhereClause.appendWithParameterValues(addPackageStringExistsLike, nodeId, pathId, replaceWildChar(value).toUpperCase() );
                    tmpHeaderStartClause.appendWithParameterValues(oiTablePrefix+"node_value_text_upper like ? ", replaceWildChar(value).toUpperCase());
                } else {
                    // Number types compare the numeric column, others the upper-cased text column;
                    // the value-package test is the same call for both.
                    if ((dataType != 6) && (dataType != 2)) {
                        tmpWhereClause.appendWithParameterValues(addPackageStringExistsEqual + IS_NOT_NULL, nodeId, pathId, value.toUpperCase());
                        tmpHeaderStartClause.appendWithParameterValues(oiTablePrefix+"node_value_text_upper = ?", value.toUpperCase());
                    } else {
                        tmpWhereClause.appendWithParameterValues(addPackageStringExistsEqual + IS_NOT_NULL, nodeId, pathId, value.toUpperCase() );
                        tmpHeaderStartClause.appendWithParameterValues(oiTablePrefix+"node_value_num = ?", value.toUpperCase());
                    }
                }
            } else if (operation instanceof SetOperation && dataType != 6 && dataType != 2) {
                // Reached for every non-number type. Each value becomes its own value-package
                // equality test ORed with the others, while the instance table gets one membership
                // condition on the upper-cased values.
                final SetOperation setOperation = (SetOperation)operation;
                final Collection<String> values = setOperation.getValues();
                final Collection<String> valuesToUpperCase = new ArrayList<String>();
                boolean isINClauseCreated = false;
                for (String eachValue :values) {
                    valuesToUpperCase.add(eachValue.toUpperCase());
                    if (isINClauseCreated) {
                        tmpWhereClause.append(" OR ");
                    }
                    tmpWhereClause.appendWithParameterValues(addPackageStringExistsEqual + IS_NOT_NULL, nodeId, pathId, eachValue.toUpperCase() );
                    isINClauseCreated = true;
                }
                tmpHeaderStartClause.appendMemberOf(oiTablePrefix+"node_value_text_upper", "OM_T_OM_TEXTVALS", valuesToUpperCase);
            } else if (operation instanceof LessThanOperation) {
                final LessThanOperation lessThanOperation = (LessThanOperation) operation;
                final String value = lessThanOperation.getValue().getValue();

                // Less-than is inclusive (<=) in both fragments.
                if ((dataType == 2) || (dataType == 6)) {
                    tmpWhereClause.appendWithParameterValues(andExistNodeValueLtIsNotNull, nodeId, pathId, value.toUpperCase());
                    tmpHeaderStartClause.appendWithParameterValues(oiTablePrefix+"node_value_num <= ?", value.toUpperCase());
                } else {
                    tmpWhereClause.appendWithParameterValues(andExistNodeValueLtIsNotNull, nodeId, pathId, value.toUpperCase());
                    tmpHeaderStartClause.appendWithParameterValues(oiTablePrefix+"node_value_text_upper <=?", value.toUpperCase());
                }
            } else if (operation instanceof GreaterThanOperation) {
                final GreaterThanOperation greaterThanOperation = (GreaterThanOperation) operation;
                final String value = greaterThanOperation.getValue().getValue();

                // Greater-than is inclusive (>=) and uses separate number and text package
                // functions.
                if ((dataType == 2) || (dataType == 6)) {
                    tmpWhereClause.appendWithParameterValues("OM_ORDINST_VALUE_PKG.exist_number_value_gre_n_equ(header.order_seq_id,?,?,flow.coord_set_id,?) IS NOT NULL", nodeId, pathId, value.toUpperCase());
                    tmpHeaderStartClause.appendWithParameterValues(oiTablePrefix+"node_value_num >= ?", value.toUpperCase());
                } else {
                    tmpWhereClause.appendWithParameterValues("OM_ORDINST_VALUE_PKG.exist_text_value_gre_n_equal(header.order_seq_id,?,?,flow.coord_set_id,?) IS NOT NULL", nodeId, pathId, value.toUpperCase());
                    tmpHeaderStartClause.appendWithParameterValues(oiTablePrefix+"node_value_text_upper >=?", value.toUpperCase());
                }
            } else if (operation instanceof RangeOperation) {
                final RangeOperation rangeOperation = (RangeOperation) operation;
                final String lowerValue = rangeOperation.getLowerBound().getValue();
                final String upperValue = rangeOperation.getUpperBound().getValue();

                // With both bounds empty, the equality function's result is tested for null and no
                // instance value condition is added.
                if (StringUtil.isEmpty(lowerValue) && StringUtil.isEmpty(upperValue)) {
                    tmpWhereClause.appendWithParameterValues(addPackageStringExistsEqual + IS_NULL, nodeId, pathId, "");
                } else if ((dataType == 2) || (dataType == 6)) {
                    // Both bounds are upper-cased; the package between function and the BETWEEN
                    // condition include both ends.
                    tmpWhereClause.appendWithParameterValues(andExistNodeValueBetweenIsNotNull, nodeId, pathId, lowerValue.toUpperCase(), upperValue.toUpperCase());
                    tmpHeaderStartClause.appendWithParameterValues(oiTablePrefix+"node_value_num between ? and ? ", lowerValue.toUpperCase(), upperValue.toUpperCase());
                } else {
                    tmpWhereClause.appendWithParameterValues(andExistNodeValueBetweenIsNotNull, nodeId, pathId, lowerValue.toUpperCase(), upperValue.toUpperCase());
                    tmpHeaderStartClause.appendWithParameterValues(oiTablePrefix+"node_value_text_upper between ? and ? ", lowerValue.toUpperCase(), upperValue.toUpperCase());
                }
            } else if (operation instanceof SetOperation) {
                // Reached only by number types, since the earlier set branch takes all others. A
                // value that does not parse throws NumberFormatException, which the catch below
                // logs, skipping this cartridge.
                final SetOperation setOperation = (SetOperation)operation;
                final Collection<String> values = setOperation.getValues();
                final Collection<String> valuesToUpperCase = new ArrayList<String>();
                Collection<Number> numValues = new ArrayList<Number>();

                boolean isINClauseCreated = false;
                for (String eachValue : values) {
                    // Type 6 values are parsed as long and type 2 values as BigDecimal, and their
                    // membership conditions use OM_T_OM_LONGS and OM_T_NUMBERS collections.
                    if (dataType == 6) {
                        numValues.add(Long.parseLong(eachValue));
                    } else if (dataType == 2) {
                        numValues.add(new BigDecimal(eachValue));
                    }else{
                        valuesToUpperCase.add(eachValue.toUpperCase());
                    }
                    if (isINClauseCreated) {
                        tmpWhereClause.append( " OR ");
                    }

                    tmpWhereClause.appendWithParameterValues(addPackageStringExistsEqual + IS_NOT_NULL, nodeId, pathId, eachValue.toUpperCase() );
                    isINClauseCreated = true;
                }
                // A currency (type 2) may have decimals, which a collection of longs would not keep.
                if (dataType == 6) {
                    tmpHeaderStartClause.appendMemberOf(oiTablePrefix+"node_value_num", "OM_T_OM_LONGS", numValues);
                } else if (dataType == 2) {
                    tmpHeaderStartClause.appendMemberOf(oiTablePrefix+"node_value_num", "OM_T_NUMBERS", numValues);
                }else{
                    tmpHeaderStartClause.appendMemberOf(oiTablePrefix+"node_value_text_upper", "OM_T_OM_TEXTVALS", valuesToUpperCase);
                }
            }
            tmpWhereClause.append( ")" );

            // Always limits the instance table to the node and to rows of order_node_type 'V',
            // using the reference destination node when one exists. Example: after an empty
            // compare the clause holds only "(", so this text adds " oiN.order_node_id = ? and
            // ..." without a leading and.
            tmpHeaderStartClause.appendWithParameterValues((tmpHeaderStartClause.getStringBuilder().length() > 1 ? " and " : " ")+oiTablePrefix+"order_node_id = ? and " +oiTablePrefix+"order_node_type = 'V' ) ", destNodeId != null? destNodeId : new Long( nodeId ) );

            // Cartridges' instance conditions are ORed within one filter, matching the ORed
            // value-package tests.
            if (!flexHeaderDataInstanceClause.isEmpty()) {
                flexHeaderDataInstanceClause.append(" OR ");
            }
            flexHeaderDataInstanceClause.append(tmpHeaderStartClause);
            whereClause.append(tmpWhereClause);

        } catch (Exception pe) {
            // Any failure for this cartridge is logged at error level and the filter adds nothing
            // for it; other cartridges and filters go on.
            LOG.error("Cannot add flexible header filter '" + filter + "' to cartridge '" + cartridge + "'.", pe);
        }
    }
    
    private void reset(final Collection<CartridgeDef> cartridges, final SqlSelect sqlSelect) throws SQLException {
        // Union branches keep the bind values collected so far; SELECT and FAULT_OUTER_SELECT
        // start a new statement and clear them.
        if (sqlSelect != SqlSelect.FAULT_UNION_SELECT && sqlSelect != SqlSelect.UNION_SELECT) {
            allQueryParamsBuilder.reset();
        }

		StringBuilder selectBuffer = new StringBuilder();
		// SELECT opens "SELECT * FROM (SELECT ", whose parenthesis the rownum cap in formSQL
		// closes; the fault prefixes select UNIQUE rows, later branches prefixed with UNION.
		switch (sqlSelect) {
			case SELECT:
				selectBuffer.append("SELECT * FROM (SELECT ");
				break;
			case FAULT_OUTER_SELECT:
				selectBuffer.append("SELECT UNIQUE ");
				break;
			case FAULT_UNION_SELECT:
				selectBuffer.append("UNION SELECT UNIQUE ");
				break;
			case UNION_SELECT:
				selectBuffer.append("UNION SELECT ");
				break;
			default:
				LOG.warn(String.format("Unknown SQL select type = [%s]", sqlSelect));
				break;
		}
        // When the metadata supplies a query-list hint, it is written as an optimizer comment
        // right after the prefix of every branch.
        final HintProvider hintProvider = MetaDataManager.getMetaData().getHintProvider();
        if (hintProvider.hasQueryListHint()) {
            final String hintText = hintProvider.getQueryListHint().getText();
            selectBuffer.append("/*+ ").append(hintText).append(" */ ");
        }
        selectBuffer.append(DEFAULT_SELECT_CLAUSE);

        // Column builders are emptied before the new prefix is written, so columns from a previous
        // build or branch never carry over.
        selectClause.setLength(0);
        sortedColumns.setLength(0);
        selectClause.append(selectBuffer);

        fromTables.clear();

        whereClause.reset();
        // Fault branches write the cartridge condition into the where text here, since their FROM
        // has no cartridge condition of its own; the ordinary search writes it in formSQL.
        if (sqlSelect == SqlSelect.FAULT_OUTER_SELECT || sqlSelect == SqlSelect.FAULT_UNION_SELECT) {
        	whereClause.appendMemberOf("WHERE header.cartridge_id", "OM_T_OM_LONGS", toCartridgeIdCollection(cartridges));	
        }
        with.setLength(0);
        leftouterjoin.reset();
        fixedHeaderWithBinds.reset();
        flexHeaderWithBinds.reset();
        flexHeaderFilterCount = 0;
        flHeadervaluPkgClause.reset();
        aliasMap.clear();
        // Default alias entries mapping to c1, c2, c3, c5 and c6 of DEFAULT_SELECT_CLAUSE,
        // restored for each branch.
        aliasMap.put("c0/0", "c1");
        aliasMap.put("c1/0", "c2");
        aliasMap.put("c19/0", "c3");
        aliasMap.put("c14/0", "c5");
        aliasMap.put("c12/0", "c6");

        // Matches the twelve aliases c1 to c12 in DEFAULT_SELECT_CLAUSE.
        colCount = 12;

        // Flex lists and ancestor state are cleared too, so indexes and groups from an earlier
        // branch never mix with the next.
        clearFlexHeaderList();
        ancestorNodeIdIsParentMap.clear();
        commonAncestorGroups.clear();
    }


    @Override
    public void prepareStatement(final PreparedStatement statement) throws SQLException {
        // This object's bind values are set before those of the parent class.
        allQueryParamsBuilder.prepareStatement(statement);
        super.prepareStatement(statement);
    }

    @Override
    protected TablePreferences getTablePreferences() {
        // Column and sort preferences for this list come from the query preferences.
        return getPreferences().getQueryPreferences();
    }

    @Override
    protected int getMaxRows() {
        // A set maximum is capped by the FindOrderMaxOrderThreshold parameter, which defaults to
        // the query's own value. Example: query 500 and threshold 200 give 200; without the
        // parameter, 500. Without a set maximum, max_query_rows applies, or Integer.MAX_VALUE when
        // it is not configured.
        int maxRows;

        if (query.isMaxRowsSet()) {
            maxRows = Math.min(query.getMaxRows(), MetaDataManager.getMetaData().getParameterAsInt("oracle.communications.ordermanagement.ws.FindOrderRequest.FindOrderMaxOrderThreshold", query.getMaxRows() ) );
        } else {
            maxRows = MetaDataManager.getMetaData().getParameterAsInt("max_query_rows", Integer.MAX_VALUE);
        }

        return maxRows;
    }

    /**
     * This function gathers those Common Ancestor Combinations
     * of Flex Headers which are to be included in the query statement.
     * 
     * For instance: MOT parents: MOT1 (1): FLEX1, FLEX2, FLEX3; MOT2 (2): FLEX2, FLEX3; MOT3 (3): FLEX2
     * Filter (query form):
     * FLEX1 = Value -- added to 'flexHeadersByCartridge' as 1st entry
     * FLEX2 = Value -- added to 'flexHeadersByCartridge' as 2nd entry
     * FLEX3 = Value -- added to 'flexHeadersByCartridge' as 3rd entry
     * 
     * This method filters and groups Flex Headers (1,2,3) having common ancestor and ignoring
     * Flex Headers with no common ancestor (filling 'ancestorNodeIdIsParentMap', 'commonAncestorGroups').
     */
    private void gatherCommonAncestorNodeIdsForFlexHeaders() {
        if (LOG.isTraceEnabled()) {
            LOG.trace("gatherCommonAncestorNodeIdsForFlexHeaders() flexHeaderFilterCount: " + flexHeaderFilterCount +
                    ", flexHeadersByCartridge size: " + flexHeadersByCartridge.size());
        }
        // Index i runs from 1 to count-1, so the last flex filter never starts a group but can
        // join an earlier one; an index already in a group is skipped.
        for (int flexHeaderIndexGroup = 1; flexHeaderIndexGroup < flexHeaderFilterCount; flexHeaderIndexGroup++) {
            if (existsInCommonAncestorGroups(flexHeaderIndexGroup)) {
                continue;
            }

            // Flex Header with index i is only processed if it is not yet included in 'commonAncestorGroups'.
            // Gathering all ancestors of Flex Header with index of i into 'ancestorNodeIdIsParentMap'
            gatherAllAncestorNodeIds(flexHeaderIndexGroup);

            // Creating a new ancestor group containing Flex Header with index of i
            List<Long> commonAncestorGroup = new ArrayList<Long>();
            // A group starts with index i and gains each later index whose header has, in some
            // cartridge, a non-root ancestor that header i also has in some cartridge.
            commonAncestorGroup.add(Long.valueOf(flexHeaderIndexGroup));
            // Starting from i+1 index looking for other 'n - 1' Flex Headers 
            for (int flexHeaderIndex = flexHeaderIndexGroup + 1; flexHeaderIndex <= flexHeaderFilterCount; flexHeaderIndex++) {
                // In case of querying on Fixed Header as well flexHeadersByCartridge can be empty
                for (Long cartridgeID : flexHeadersByCartridge.keySet()) {
                    // Lists are 0-based while filter indexes start at 1, so index j is read at
                    // position j-1 of every cartridge list.
                    FlexibleHeader flexHeader = flexHeadersByCartridge.get(cartridgeID).get(flexHeaderIndex - 1);
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("gatherCommonAncestorNodeIdsForFlexHeaders() FL idx: " + flexHeaderIndex + ", cartID: " + cartridgeID + ", header: " + flexHeader.getDisplayName() + ", ID: " + flexHeader.getNodeID());
                    }
                    MasterOrderTemplateNode parentNode = flexHeader.getMotParent();
                    // The root never counts, since the walk stops there, so headers that share
                    // only the root are not grouped.
                    while (!parentNode.isNodeType(MasterOrderTemplateNode.Type.ROOT)) {
                        // If the Flex Header with index i of flexHeaderIndex is found among
                        // ancestors of Flex Header with index i then add this flexHeaderIndex
                        // to the current common ancestor group.
                        if (ancestorNodeIdIsParentMap.containsKey(parentNode.getNodeID())) {
                            commonAncestorGroup.add(Long.valueOf(flexHeaderIndex));
                            // breaking inner loop
                            break;
                        }
                        parentNode = parentNode.getMotParent();
                    }
                }
            }
            // A group of one shares no ancestor with any other header and is not kept.
            if (commonAncestorGroup.size() > 1) {
                commonAncestorGroups.add(commonAncestorGroup);
            }
        }
    }

    /**
     * Returns true when the 1-based index is already in any group, so the outer loop does not
     * start a second group with it.
     */
    private boolean existsInCommonAncestorGroups(int flexHeaderIndex) {
        for (List<Long> indexGroup : commonAncestorGroups) {
            for (Long index : indexGroup) {
                if (index.intValue() == flexHeaderIndex) {
                    return true;
                }
            }
        }
        return false;
    }

    // This method gathers all ancestor node ids among all the same Flex Headers (by index) of each
    // Cartridge Group.
    private void gatherAllAncestorNodeIds(int flexHeaderIndex) {
        // The map is rebuilt for every index: it gathers the non-root ancestors of header i over
        // all cartridges, keyed by node id.
        ancestorNodeIdIsParentMap.clear();
        for (Long cartridgeID : flexHeadersByCartridge.keySet()) {
            FlexibleHeader flexHeader = flexHeadersByCartridge.get(cartridgeID).get(flexHeaderIndex - 1);
            MasterOrderTemplateNode parentNode = flexHeader.getMotParent();
            while (!parentNode.isNodeType(MasterOrderTemplateNode.Type.ROOT)) {
                ancestorNodeIdIsParentMap.put(parentNode.getNodeID(), Integer.valueOf(flexHeaderIndex));
                parentNode = parentNode.getMotParent();
            }
        }
    }

    /**
     * Joins one om_order_instance table per flex filter on order id, every pair once, then adds
     * the instance conditions. Example with three filters: "select distinct oi1.order_seq_id from
     * om_order_instance oi1, om_order_instance oi2, om_order_instance oi3 where
     * oi1.order_seq_id=oi2.order_seq_id and  oi1.order_seq_id=oi3.order_seq_id and
     * oi2.order_seq_id=oi3.order_seq_id and " followed by the conditions.
     */
    private void addFlexHeaderPlainSubQuery(final StringBuilderWithBinds clausesql, final Set<CartridgeDef> cartridges) throws SQLException {
        clausesql.append("select distinct oi1.order_seq_id from ");
        for (int counter = 1; counter <= flexHeaderFilterCount; counter++) {
            if (counter > 1) {
                clausesql.append(", ");
            }
            clausesql.append("om_order_instance oi"+counter);
        }
        clausesql.append(" where ");
        int clauseCounter = 0;
        for (int counter = 1; counter <= flexHeaderFilterCount; counter++) {
            final String orderSeqAlias = getOrderInstanceOrderSeqColAlias(counter);
            for (int perTableCounter = counter+1; perTableCounter <= flexHeaderFilterCount; perTableCounter++) {
                if (clauseCounter > 0) {
                    clausesql.append( " and " );
                }
                clausesql.append(" ");
                clausesql.append(orderSeqAlias);
                clausesql.append("=");
                clausesql.append(getOrderInstanceOrderSeqColAlias(perTableCounter));
                clauseCounter++;
            }
        }
        // With a single flex filter there is no join condition, so no " and " goes before the
        // instance conditions.
        if (clauseCounter > 0) {
            clausesql.append( " and " );
        }
        //Adding the subquery to where clause
        clausesql.append(flexHeaderWithBinds);
        // This parenthesis closes the "order_seq_id in (" that formSQL opened, so the
        // queryable-orders condition below lands in the header sub-query's WHERE.
        clausesql.append(")");

        addQueryableOrdersFilter( cartridges, clausesql );
    }

    /**
     * Builds the same instance join inside a WITH named flex_orders, also selecting each table's
     * order_node_index as oi_index_N, then keeps the orders for which every common-ancestor group
     * passes the ancestry check.
     */
    private void addFlexHeaderWithCommonAncestorSubQuery(final StringBuilderWithBinds clausesql,
                                        final Set<CartridgeDef> cartridges) throws SQLException {
        final String sqlLeadingHint = buildSqlLeadingHint();
        // The leading hint asks the optimizer to join the instance tables in alias order;
        // buildSqlLeadingHint lists oi1 to oiN.
        clausesql.append(" WITH flex_orders AS ( select " + sqlLeadingHint + " oi1.order_seq_id");
        for (int counter = 1; counter <= flexHeaderFilterCount; counter++) {
            clausesql.append(", oi" + counter + ".order_node_index AS oi_index_" + counter);
        }
        clausesql.append(" FROM ");
        for (int counter = 1; counter <= flexHeaderFilterCount; counter++) {
            if (counter > 1) {
                clausesql.append(", ");
            }
            clausesql.append("om_order_instance oi"+counter);
        }
        clausesql.append(" where ");
        int clauseCounter = 0;
        for (int counter = 1; counter <= flexHeaderFilterCount; counter++) {
            final String orderSeqAlias = getOrderInstanceOrderSeqColAlias(counter);
            for (int perTableCounter = counter+1; perTableCounter <= flexHeaderFilterCount; perTableCounter++) {
                if (clauseCounter > 0) {
                    clausesql.append( " and " );
                }
                clausesql.append(" ", orderSeqAlias, "=", getOrderInstanceOrderSeqColAlias(perTableCounter));
                clauseCounter++;
            }
        }
        if (clauseCounter > 0) {
            clausesql.append( " and " );
        }
        //Adding the subquery to where clause
        clausesql.append(flexHeaderWithBinds);
        // This parenthesis closes the WITH definition; the check conditions follow in the select
        // over flex_orders.
        clausesql.append(")");
        clausesql.append(" select order_seq_id from flex_orders where");
        int iter = 1;
        for (List<Long> indexGroup : commonAncestorGroups) {
            String nodeIndexesArrayParam = buildNodeIndexesArrayString(indexGroup);
            // Each group adds one ancestry check on the node indexes of its filters. Example:
            // group [1,3] checks om_t_om_longs(flex_orders.oi_index_1, flex_orders.oi_index_3),
            // and groups are joined with AND.
            clausesql.append(" om_order_node_ancestry_pkg.check_common_ancestor(flex_orders.order_seq_id, " + nodeIndexesArrayParam + ") = 1");
            if (iter < commonAncestorGroups.size()) {
                clausesql.append(" AND ");
            } else {
                // After the last group, the parenthesis closes the "order_seq_id in (" that
                // formSQL opened.
                clausesql.append(")");
            }
            iter++;
        }
        // Queryable orders are written after the closing parenthesis, into the header sub-query's
        // WHERE.
        addQueryableOrdersFilter( cartridges, clausesql );
    }
    
    /**
     * Builds one UNIQUE select per fault source type in EnumSet order, chained with UNION. The
     * first non-conflicting type gets the outer prefix, and each branch regenerates columns and
     * filters for its own type after reset.
     */
    private void formSQLForSearchFaults(final Set<CartridgeDef> cartridges, final StringBuilderWithBinds clausesql) throws Exception {
    	boolean firstPass = true;
    	for (FaultSourceType faultSourceType : faultSourceTypes) {
    		// A type is skipped when a filter that only other fault sources can apply has a value,
    		// so such a branch is never built.
    		if (hasConflictingFilters(query, faultSourceType)) {
    			continue;
    		}
    		
    		// The first built branch clears the bind values and starts the statement; each later
    		// branch is prefixed with UNION.
    		if (firstPass) {
    			reset(cartridges, SqlSelect.FAULT_OUTER_SELECT);
    			firstPass = false;
    		} else {
    			reset(cartridges, SqlSelect.FAULT_UNION_SELECT);
    		}
    		
    		// Columns and filters are regenerated for every branch, since reset emptied all
    		// builders and the fault filters write different conditions per type.
    		generateSelect(query, faultSourceType);
    		addFilters(query, cartridges, faultSourceType);

    		final StringBuilderWithBinds orderByClause = new StringBuilderWithBinds();
    		final StringBuilderWithBinds orderByColumn = new StringBuilderWithBinds();
			addOrderByClause(orderByColumn, orderByClause, cartridges, aliasMap);

			// Opens this branch's select; only the ORDER type wraps it to keep one row per order.
			addSelectClause(faultSourceType, clausesql, orderByColumn, Enclosure.BEGINNING_ENCLOSURE);
			clausesql.append(" FROM OM_ORDER_HEADER header left outer join om_order_flow flow on (header.order_seq_id=flow.order_seq_id)");
    		// Joins go straight into the text and carry no bind values; the node ids they use are
    		// written as literals.
    		addFaultSourceTypeJoins(faultSourceType, clausesql.getStringBuilder());

            // Fixed header conditions go after the cartridge, queryable-orders and fault
            // conditions, joined with " and ".
            if (!fixedHeaderWithBinds.isEmpty()) {
                whereClause.append(" and ");
                whereClause.append(fixedHeaderWithBinds);
            }

    		clausesql.append(whereClause);
            clausesql.append(" " );
            //Adding the subquery to where clause
            if (!flexHeaderWithBinds.isEmpty()) {
                clausesql.append(" AND ");
                clausesql.append(flHeadervaluPkgClause);
                clausesql.append( ") " );
            }
            clausesql.append(orderByClause);

            // Only the ORDER type writes a closing part, which keeps rn = 1 rows.
            addSelectClause(faultSourceType, clausesql, orderByColumn, Enclosure.END_ENCLOSURE);
    	}
    	// Every fault source conflicts with a filter: a select returning no rows, opened for the
    	// ") a WHERE rownum <= ?" that formSQL() appends.
    	if (firstPass) {
    		// When every type conflicts, the earlier binds are dropped and a select with no rows
    		// is opened for the rownum cap formSQL appends, so only its maximum-rows value is
    		// bound.
    		allQueryParamsBuilder.reset();
    		clausesql.append("SELECT * FROM (SELECT 1 FROM DUAL WHERE 1=2");
    		return;
    	}
    	
		// The outer select names the numbered columns of the branches. Example: colCount 14 gives
		// "SELECT c1, c2, ..., c13, c14, count(*) OVER () total_rows FROM (", and the count covers
		// all branches together.
		final StringBuilder selectBuilder = new StringBuilder("SELECT ");
		for (int colNum = 1; colCount > 1 && colNum < colCount; colNum++) {
			selectBuilder.append("c").append(colNum).append(", ");
		}
		selectBuilder.append("c").append(colCount).append(", count(*) OVER () total_rows FROM (");
		// Inserted at the start of the text; its parenthesis is closed by the rownum cap formSQL
		// appends.
		clausesql.getStringBuilder().insert(0, selectBuilder.toString());

    	// All branch binds are copied once, after the whole text exists, so the maximum-rows value
    	// formSQL adds stays last.
    	allQueryParamsBuilder.append(clausesql.getParameterBuilder());
	}
    
    /**
     * ORDER branches select the latest flow row per order through the rn window column and a
     * wrapper. Every other type selects "-1 rn" instead, keeping the column count the same across
     * the UNION.
     */
    private void addSelectClause(FaultSourceType faultSourceType, final StringBuilderWithBinds sqlClause, final StringBuilderWithBinds orderByColumn, final Enclosure enclosure) {
		switch (faultSourceType) {
			case ORDER:
				switch (enclosure) {
					case BEGINNING_ENCLOSURE:
						sqlClause.append("SELECT * FROM (");
						sqlClause.append(selectClause.toString());
						sqlClause.append(sortedColumns.toString());
						sqlClause.append(orderByColumn);
						sqlClause.append(", row_number() OVER (PARTITION BY header.order_seq_id ORDER BY flow.hist_seq_id DESC) rn");
						break;
					case END_ENCLOSURE:
						sqlClause.append(") WHERE rn = 1");
						break;
				}
				break;
			default:
				switch (enclosure) {
					case BEGINNING_ENCLOSURE:
						// No wrapper, so the END_ENCLOSURE call adds nothing for these types.
						sqlClause.append(selectClause.toString(), sortedColumns.toString(), ", -1 rn");
						break;
					default:
						break;
				}
				break;
		}
    }

	/**
	 * Adds the tables each fault source type's conditions read: task history, instance and data
	 * dictionary for TASK; the order source and fulfillment-state instance rows for ORDER;
	 * history, instance, fulfillment state, item name, component and data dictionary for
	 * ORDER_ITEM.
	 */
	private void addFaultSourceTypeJoins(FaultSourceType faultSourceType, StringBuilder sqlClause) {
		switch (faultSourceType) {
			case TASK:
				sqlClause.append(" JOIN OM_HIST$ORDER_HEADER hist_header ON (flow.order_seq_id = hist_header.order_seq_id AND flow.task_id = hist_header.task_id AND flow.execution_mode = hist_header.execution_mode)");
				sqlClause.append(" LEFT OUTER JOIN OM_ORDER_INSTANCE order_instance ON (hist_header.component_node_index = order_instance.order_node_index)");
				sqlClause.append(" LEFT OUTER JOIN OM_ORDER_DATA_DICTIONARY data_dictionary ON (order_instance.data_dictionary_id = data_dictionary.data_dictionary_id)");
				sqlClause.append(" JOIN OM_TASK task ON (flow.task_id = task.task_id)");
				break;
			case ORDER:
				sqlClause.append(" JOIN OM_ORDER_SOURCE order_source ON (header.ORDER_SOURCE_ID = order_source.order_source_id)");
                Collection<Long> orderFulfillmentStateNodeIds =
                        getUserInfo().getQueryableOrderItemNodeIds(UserInfo.RequestSource.QUERY, ControlDataMnemonic.ORDER_FULFILLMENT_STATE);
                // An empty node id list is replaced by MetaData.INVALID_ORDER_NODE_ID, so the IN
                // list is never empty; the ids are joined as literals with commas.
                String orderFulfillmentStateNodeIdString =
                        orderFulfillmentStateNodeIds.isEmpty() ? Long.toString(MetaData.INVALID_ORDER_NODE_ID) : StringUtils.join(orderFulfillmentStateNodeIds, ",");
				sqlClause.append(String.format(" LEFT JOIN OM_ORDER_INSTANCE order_item_fulfillment_state ON (header.order_seq_id = order_item_fulfillment_state.order_seq_id AND order_item_fulfillment_state.order_node_id IN (%s))", orderFulfillmentStateNodeIdString));
				break;
            case ORDER_ITEM:
                sqlClause.append(" JOIN OM_HIST$ORDER_HEADER hist_header ON (header.order_seq_id = hist_header.order_seq_id " +
                        " AND flow.task_id = hist_header.task_id AND flow.execution_mode = hist_header.execution_mode)");
                sqlClause.append(" JOIN OM_ORDER_INSTANCE order_instance ON (hist_header.order_seq_id = order_instance.order_seq_id)");
                Collection<Long> orderItemFulfillmentStateNodeIds =
                        getUserInfo().getQueryableOrderItemNodeIds(UserInfo.RequestSource.QUERY, ControlDataMnemonic.ORDER_ITEM_FULFILLMENT_STATE);
                String orderItemFulfillmentStateNodeIdString =
                        orderItemFulfillmentStateNodeIds.isEmpty() ? Long.toString(MetaData.INVALID_ORDER_NODE_ID) : StringUtils.join(orderItemFulfillmentStateNodeIds, ",");
                sqlClause.append(String.format(" LEFT JOIN OM_ORDER_INSTANCE order_item_fulfillment_state ON (order_instance.parent_node_index = order_item_fulfillment_state.parent_node_index AND order_item_fulfillment_state.order_node_id IN (%s))", orderItemFulfillmentStateNodeIdString));
                Collection<Long> orderItemNameNodeIds =
                        getUserInfo().getQueryableOrderItemNodeIds(UserInfo.RequestSource.QUERY, ControlDataMnemonic.ORDER_ITEM_NAME);
                String orderItemNameNodeIdString =
                        orderItemNameNodeIds.isEmpty() ? Long.toString(MetaData.INVALID_ORDER_NODE_ID) : StringUtils.join(orderItemNameNodeIds, ",");
                sqlClause.append(String.format(" LEFT JOIN OM_ORDER_INSTANCE order_item_name ON (order_instance.parent_node_index = order_item_name.parent_node_index AND order_item_name.order_node_id IN (%s))", orderItemNameNodeIdString));
                sqlClause.append(" JOIN OM_ORDER_INSTANCE order_component ON (hist_header.component_node_index = order_component.order_node_index)");
                sqlClause.append(" JOIN OM_ORDER_DATA_DICTIONARY data_dictionary ON (order_component.data_dictionary_id = data_dictionary" +
                        ".data_dictionary_id)");
                break;
			default:
				break;
		}
	}

	/**
	 * Adds each fault source type's own condition to the where text; the NONE type of an ordinary
	 * search adds nothing.
	 */
	private void addFaultSourceTypeFilter(FaultSourceType faultSourceType) {
		switch (faultSourceType) {
			case TASK:
				whereClause.append(" AND flow.execution_mode IN ('V','E','B','S')");
				break;
			case ORDER:
				whereClause.append(" AND header.ord_state_id = 10");
				break;
            case ORDER_ITEM:
                // filter for order items whose processing state contains FAIL
                Collection<Long> orderItemProcessingStateNodeIds =
                        getUserInfo().getQueryableOrderItemNodeIds(UserInfo.RequestSource.QUERY, ControlDataMnemonic.ORDER_ITEM_PROCESSING_STATE);
                String orderItemProcessingStateNodeIdString =
                        orderItemProcessingStateNodeIds.isEmpty() ? Long.toString(MetaData.INVALID_ORDER_NODE_ID) : StringUtils.join(orderItemProcessingStateNodeIds, ",");
                whereClause.append(" AND flow.execution_mode IN ('V','E','B','S')");
                // Order items qualify only when their processing-state text contains FAIL and the
                // instance node is one of the queryable processing-state nodes.
                whereClause.append(" AND order_instance.node_value_text_upper LIKE '%FAIL%'");
                whereClause.append(String.format(" AND order_instance.order_node_id IN (%s)", orderItemProcessingStateNodeIdString));
                break;
            default:
				break;
		}
	}
	
	/**
	 * Finds the first filter with a SOURCE_TYPE fixed header and turns each of its operands into a
	 * fault source type. With no such filter the set stays empty and the search is ordinary.
	 */
	private void checkForSearchFaults() {
		final Filter sourceTypeFilter = IterableUtils.find(query.getFilters(), new Predicate<Filter>() {
			@Override
			public boolean evaluate(Filter filter) {
				final Header header = filter.getFilterType().getHeader();
				if (header instanceof FixedHeader) {
					// fault source type filter
					if (((FixedHeader) header).getFixedType() == FixedHeaderDataType.SOURCE_TYPE) {
						return true;
					}
				}
				return false;
			}
		});
		
		if (sourceTypeFilter != null) {
			// The source-type filter must carry a SetOperation; any other operation throws
			// ClassCastException in the constructor.
			SetOperation compareOperation = (SetOperation) sourceTypeFilter.getOperation();
			for (Operand operand: compareOperation.getOperands()) {
				faultSourceTypes.add(FaultSourceType.getFaultSourceType(operand.getValue()));		
			}
		}
	}
	
	/**
	 * The first filter matching the header and source type below decides the result: true when its
	 * value is non-empty, so that branch is skipped.
	 */
	private boolean hasConflictingFilters(Query query, FaultSourceType faultSourceType) {
		for (Filter filter : query.getFilters()) {
			final Header header = filter.getFilterType().getHeader();
			final Operation operation = filter.getOperation();
			if (header instanceof FixedHeader) {
				switch (((FixedHeader) header).getFixedType()) {
					// fault data dictionary
					case FixedHeaderDataType.ORDER_COMPONENT: {
						// A component filter with a value cannot apply to the ORDER branch, which
						// has no data dictionary join.
						if (faultSourceType == FaultSourceType.ORDER && operation instanceof CompareOperation) {
							final CompareOperation compareOperation = (CompareOperation) operation;
							return StringUtils.isNotEmpty(compareOperation.getValue().getValue());
						}
						break;
					}
                    // fault fulfillment state
                    case FixedHeaderDataType.FULFILLMENT_STATE: {
                        // A fulfillment-state filter with a value cannot apply to the TASK branch,
                        // which has no fulfillment-state join.
                        if (faultSourceType == FaultSourceType.TASK && operation instanceof CompareOperation) {
                            final CompareOperation compareOperation = (CompareOperation) operation;
                            return StringUtils.isNotEmpty(compareOperation.getValue().getValue());
                        }
                        break;
                    }
					default:
						break;
				}
			}
		}
		return false;
	}
	
	private boolean isSearchFaultsEnabled() {
		// True only when a SOURCE_TYPE filter named at least one fault source type at
		// construction.
		return !faultSourceTypes.isEmpty();
	}

    private String buildSqlLeadingHint() {
        String leadingHintString = "/*+ leading(%s)*/";
        StringBuilder tableAliasBldr = new StringBuilder();
        for (int i = 1; i <= flexHeaderFilterCount; i++) {
            tableAliasBldr.append(String.format("oi%d ", i));
        }
        return String.format(leadingHintString, tableAliasBldr.toString().trim());
    }

    /**
     * Builds the node index collection for one group. Groups always hold at least two indexes, so
     * there is always a trailing ", " to delete. Example: [2,3] gives
     * "om_t_om_longs(flex_orders.oi_index_2, flex_orders.oi_index_3)".
     */
    private String buildNodeIndexesArrayString(List<Long> indexGroup) {
        String indexArrayString = "om_t_om_longs(%s)";
        StringBuilder nodeIndexArrayBldr = new StringBuilder();
        for (int i = 1; i <= indexGroup.size(); i++) {
            int index =indexGroup.get(i - 1).intValue();
            nodeIndexArrayBldr.append(String.format("flex_orders.oi_index_%d, ", index));
        }
        nodeIndexArrayBldr.delete(nodeIndexArrayBldr.length()-2,nodeIndexArrayBldr.length());
        return String.format(indexArrayString, nodeIndexArrayBldr.toString().trim());
    }

    /**
     * Gets all the states from the state filter.
     * 
     * @param filter the state filter
     * @return the states collection
     */
    protected Collection<State> getStatesFromFilter(final Filter filter) {
        Operation op = filter.getOperation();
        final Collection<State> states = new HashSet<State>();

        // Only set operations yield states; any other operation returns an empty collection, and
        // addFilters then adds no state condition for that filter.
        if (op instanceof SetOperation) {
            final SetOperation setOperation = (SetOperation) op;

            for (final String value : setOperation.getValues()) {
                // Each value must parse as an integer state ID, or NumberFormatException stops the
                // build. The HashSet drops a state listed twice.
                final int stateId = Integer.parseInt(value);
                final State state = MetaDataManager.getMetaData().getState(stateId);
                states.add(state);
            }
        }

        return states;

    }

}
