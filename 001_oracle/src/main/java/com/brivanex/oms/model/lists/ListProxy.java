/*
 * Builds the Oracle SQL text and its bind values for an order search described by a Query, then
 * runs it through the inherited proxy. formSQL resets the shared clause builders, lets
 * generateSelect add columns and addFilters turn each fixed or flexible header filter into WHERE
 * text along with state, task, workgroup and fault conditions. It then assembles SELECT, FROM,
 * WHERE and ORDER BY and wraps the result in row-limit and offset layers. When the query names
 * fault source types, one branch per type is built and the branches are joined with UNION instead.
 * Every builder is an instance field, so reset must run before each assembly, and values must
 * reach queryParamBuilder in the same order as their placeholders appear in the text.
 */
package com.brivanex.oms.model.lists;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.FaultSourceType;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.FlexibleHeader;
import com.brivanex.oms.model.datadictionary.Header;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.filter.CompareOperation;
import com.brivanex.oms.model.filter.Filter;
import com.brivanex.oms.model.filter.FilterUtil;
import com.brivanex.oms.model.filter.GreaterThanOperation;
import com.brivanex.oms.model.filter.LessThanOperation;
import com.brivanex.oms.model.filter.NotEqualsOperation;
import com.brivanex.oms.model.filter.Operand;
import com.brivanex.oms.model.filter.Operation;
import com.brivanex.oms.model.filter.Query;
import com.brivanex.oms.model.filter.RangeOperation;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.userinfo.Preferences;
import com.brivanex.oms.model.userinfo.TablePreferences;
import com.brivanex.oms.model.userinfo.UserInfo;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.util.DbProxyUtil;
import com.brivanex.oms.util.HintProvider;
import com.brivanex.oms.util.StringUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.datadictionary.ComplexTypeManager;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeResolver;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.filter.SetOperation;
import oracle.communications.ordermanagement.model.filter.TimeReferenceOperation;
import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.ControlDataMnemonic;
import oracle.communications.ordermanagement.util.CommonStringUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for generating a SQL statement for a query
 * invocation. The query also supports wild-card matches.
 */
public class ListProxy extends AbstractListProxy {

	private static final Log log = LogFactory.getLog(ListProxy.class);

	private static final boolean FLEX_HEADER_ALWAYS_USE_LIKE = false;

	/**
	 * Twelve fixed columns aliased c1 through c12; reset maps some sort keys to these aliases and
	 * starts colCount at 12, so columns added later take higher numbers.
	 */
	private static final String DEFAULT_SELECT_CLAUSE =
			"header.order_seq_id c1, flow.hist_seq_id c2, header.num_remarks c3, flow.state_id c4, "
			+ "flow.username c5, flow.date_pos_started c6, header.order_type_id c7, "
			+ "header.order_source_id c8, header.cartridge_id c9, flow.execution_mode c10, "
			+ "flow.coord_set_id c11, flow.task_id c12 ";

	/**
	 * Opens an IN list that callers must fill with cartridge IDs and close with a parenthesis;
	 * formSQL and reset write the IDs as literal text, not placeholders.
	 */
	private static final String DEFAULT_WHERE_CLAUSE = " WHERE header.cartridge_id IN(";

	/**
	 * Added to fromTables by the task team filter; formSQL joins it with LEFT OUTER JOIN rather
	 * than listing it, so it is skipped when the comma-separated FROM list is built.
	 */
	private static final String USER_WORKGROUP_FROM_CLAUSE = "OM_USER_WORKGROUP userworkgrp";

	// SQL terminator matching a missing node value
	private static final String NULL_SQL = ",flow.coord_set_id) IS NULL";

	// SQL terminator matching a text node value
	private static final String NOT_NULL_SQL_PART1 = ",flow.coord_set_id,";
	private static final String NOT_NULL_SQL_PART2 = ") IS NOT NULL";

	// SQL terminator matching a numeric node value
	private static final String NOT_NULL_NUM_SQL_PART1 = ",flow.coord_set_id,";
	private static final String NOT_NULL_NUM_SQL_PART2 = ") IS NOT NULL";

	/**
	 * Chunk size for the order type and order source IN lists in addQueryableOrdersFilter; each
	 * run of this many IDs becomes its own IN list, joined to the next by OR.
	 */
	private static final int IN_CLAUSE_MAX_LIMIT = 1000;

	/**
	 * Maps sort keys to select-column aliases for addOrderByClause; reset seeds it with entries
	 * for the default columns.
	 */
	private final Map<String, String> aliasMap = new HashMap<>();
	/**
	 * Holds the SELECT opening, optional hint and default columns written by reset, followed by
	 * any columns generateSelect adds.
	 */
	private final StringBuilder selectClause = new StringBuilder(400);

	/**
	 * Extra select columns added for sorting; written right after selectClause and cleared by
	 * reset.
	 */
	private final StringBuilder sortedColumns = new StringBuilder();
    /**
     * Extra tables for the FROM list; insertion order is kept, and a table added twice appears
     * once.
     */
    private final Set<String> fromTables = new LinkedHashSet<>();

	// WITH clause
	private final StringBuilder with = new StringBuilder(200);

    /**
     * Conditions on OM_ORDER_HEADER columns built by addFixedHeaderFilter and joined with " and ",
     * with their bind values in fxHeaderStartParameters in placeholder order. Depending on the
     * query shape they land in formSQL's derived header table, in the main where clause, or in
     * each fault branch.
     */
    private final StringBuilder fxHeaderStartClause = new StringBuilder(400);
    private final List<Object> fxHeaderStartParameters = new ArrayList<>();

    /**
     * Conditions on the oiN order-instance aliases, one parenthesized group per flexible header
     * filter joined by AND; a non-empty value is what makes formSQL use the flexible-header query
     * shape.
     */
    private final StringBuilder flHeaderStartClause = new StringBuilder(400);

	// LOGICAL EXPRESSION OF FLEXIBLE HEADER SUBQURIES
	private final StringBuilder flHeadervaluPkgClause = new StringBuilder(400);

	/**
	 * Passed through safeQuote once in the constructor; formSQL refuses to build when it is null
	 * or empty.
	 */
	private final String username;

	private final Query query;
	/**
	 * The final ordered list of bind values for the whole statement; prepareStatement binds from
	 * it, and reset leaves it alone for UNION branches so values from earlier branches are kept.
	 */
	private final PreparedProxy.PreparedStatementParameterBuilder queryParamBuilder =
			new PreparedProxy.PreparedStatementParameterBuilder();
	/**
	 * Collects values for placeholders written into whereClause; they are moved into
	 * queryParamBuilder when the where text is placed in the statement, and this builder is then
	 * reset.
	 */
	private final PreparedProxy.PreparedStatementParameterBuilder whereClauseParamBuilder =
			new PreparedProxy.PreparedStatementParameterBuilder();
	/**
	 * Reset with the other builders and appended into queryParamBuilder by both flexible header
	 * subquery builders, right after the instance conditions.
	 */
	private final PreparedProxy.PreparedStatementParameterBuilder flHeaderStartParamBuilder =
			new PreparedProxy.PreparedStatementParameterBuilder();
	/**
	 * Not final because addFixedHeaderFilter replaces it with a copy of its earlier text when a
	 * filter is rejected.
	 */
	private StringBuilder whereClause = new StringBuilder(300);

    /**
     * Number of flexible header filters seen by addFilters; filter N uses the order-instance alias
     * oiN, and the subquery builders create exactly this many aliases.
     */
    private int flexHeaderFilterCount = 0;
    /**
     * Running column number for added select columns, starting after the twelve default columns.
     */
    private int colCount = 0;

	/**
	 * Per cartridge ID, one flexible header per flexible filter in filter order; position N-1
	 * holds the header for filter N.
	 */
	private final Map<Long, List<FlexibleHeader>> flexHeadersByCartridge = new HashMap<>();
	/**
	 * Maps a template ancestor node ID to the flexible filter numbers whose header lies beneath
	 * it; filled by gatherSingleAncestorNodeId.
	 */
	private final HashMap<Long, List<Integer>> ancestorNodeIdIsParentMap = new HashMap<>();
	/**
	 * Each entry lists the common ancestor node IDs found for one flexible filter; any entry makes
	 * formSQL use the WITH-based subquery.
	 */
	private final List<List<Long>> commonAncestorGroups = new ArrayList<>();

	/**
	 * Cached statement text; formSQL builds it only while null, and execute clears it afterwards.
	 */
	private String sql = null;

	/**
	 * Fault source types named by a fault source type filter; empty means a normal search,
	 * non-empty switches formSQL to the per-type UNION form.
	 */
	private final EnumSet<FaultSourceType> faultSourceTypes;

	public ListProxy(String username, UserInfo userInfo, Preferences preferences, Query query,
					 Locale locale)
			throws ParameterException {
		// Delegates with domain ID 0.
		this(username, userInfo, preferences, query, locale, 0L);
	}

	public ListProxy(String username, UserInfo userInfo, Preferences preferences, Query query,
					 Locale locale, long domainId) throws ParameterException {
		super(userInfo,
				preferences, locale);
		this.faultSourceTypes = EnumSet.noneOf(FaultSourceType.class);
		this.domainId = domainId;
		this.username = safeQuote(username);
		this.query = query;
		// Runs last because it reads query and adds to faultSourceTypes, both assigned above.
		checkForSearchFaults();
	}

	/**
	 * Generates SQL.
	 *
	 * @return SQL.
	 * @exception Exception in case of error extracting orders from the <code>query
	 *                    </code>
	 */
	@Override
	public String formSQL() throws Exception {
		// Returns the cached text when present; otherwise builds and caches it, so text and bound
		// values stay paired until execute clears the cache.
		if ( sql == null ) {
			if ( getUserInfo() == null || getPreferences() == null
					|| getTablePreferences() == null || username == null || "".equals(username) ) {
				throw new ParameterException("UserInfo, Preferences or UserID may be null");
			}

			// Collect the cartridges referenced by the query
			final Set<CartridgeDef> cartridges = new HashSet<>(
					getCartridgesFromFilter( query.getFilters(), query.getCartridges(), UserInfo.RequestSource.QUERY ));

			final StringBuilder clausesql = new StringBuilder(1000);
			// With no cartridges to search, the statement selects nothing and binds no values.
			if ( CollectionUtils.isNotEmpty(cartridges) ) {
				// Clears every builder and writes the default SELECT opening before either branch
				// adds to them; the fault branch resets again for each fault source type.
				reset(cartridges, SqlSelect.SELECT);
				if ( isSearchFaultsEnabled() ) {
					formSQLForSearchFaults(cartridges, clausesql);
				} else {
					formSQL(cartridges, clausesql);
				}
				// Closes the "SELECT * FROM (" that reset opened and caps the row count; the cap
				// is bound last, after every value the branch added, matching its place at the end
				// of the text.
				clausesql.append(") a WHERE rownum "
						+ "<= ?");  // OFFSET must be specified outside UNION as it applies to the whole result set.
				queryParamBuilder.addParameterValue(getMaxRows());

				// WITH text gathered by generateSelect goes in front of the whole statement.
				sql = with.toString() + " " + clausesql.toString();
				// The outer filter uses the rnum column. formSQL's single-row-per-order branch
				// selects "ROWNUM rnum" itself; other query shapes get it added here.
				if ( query.getOffset() > 0 ) {
					// Only these shapes lack an rnum column, so they get an extra numbering layer;
					// the single-row-per-order shape of formSQL already selects ROWNUM as rnum.
					if ( isSearchFaultsEnabled() || !query.isSingleRowPerOrder() ) {
						sql = "SELECT b.*, ROWNUM rnum FROM (" + sql + " ) b";
					}
					// Example: maxRows 50 and offset 20 keep rows with rnum 21 to 50, so at most
					// 30 rows come back, because the rownum cap applies before the offset filter.
					sql = "SELECT * FROM (" + sql + " ) where rnum > " + query.getOffset();
				}
			} else {
				// A query that returns no rows when no cartridge applies.
				sql = "SELECT 1 FROM DUAL WHERE 1=2";
			}
		}
		if ( log.isDebugEnabled() ) {
			log.debug("ListProxy SQL: " + sql);
		}
		return sql;
	}

	/**
	 * Builds the normal search statement into clausesql: columns, filters and ordering are built
	 * first, then the text is written in the same order as values are added to queryParamBuilder.
	 * With flexible header filters the header table becomes a derived table restricted to order
	 * IDs found through om_order_instance; otherwise OM_ORDER_HEADER is joined to om_order_flow
	 * directly.
	 */
	private void formSQL(Set<CartridgeDef> cartridges, StringBuilder clausesql) throws Exception {
		generateSelect(query, FaultSourceType.NONE);
		addFilters(query, cartridges, FaultSourceType.NONE);

		StringBuilder orderByClause = new StringBuilder();
		PreparedProxy.PreparedStatementParameterBuilder orderByBuilder = new PreparedProxy
				.PreparedStatementParameterBuilder();
		// Sort text and its values are kept apart until the end so they follow the where-clause
		// values.
		addOrderByClause(sortedColumns, orderByClause, orderByBuilder, cartridges, aliasMap);

		// Flexible filters that produced instance conditions decide the query shape.
		boolean haveFlexHeaders = flHeaderStartClause.length() > 0;

		boolean rowPerOrder = query.isSingleRowPerOrder();
		// Keeps one row per order, the one with the highest hist_seq_id, through the rn column
		// below and the closing WHERE rn = 1; with an offset, ROWNUM is captured here as rnum for
		// formSQL's outer filter.
		if ( rowPerOrder ) {
			if ( query.getOffset() > 0 ) {
				clausesql.append("SELECT a.*, ROWNUM rnum FROM (");
			} else {
				clausesql.append("SELECT * FROM (");
			}
		}

		clausesql.append(selectClause); // SELECT string
		clausesql.append(sortedColumns);
		if ( rowPerOrder ) {
			clausesql.append(", row_number() OVER (PARTITION BY header.order_seq_id ORDER BY "
					+ "flow.hist_seq_id DESC) rn");
		}
		// Total number of matching rows, repeated on every row.
		clausesql.append(", count(*) OVER () total_rows");

		if ( haveFlexHeaders ) {
			// Must run before the subquery shape is chosen, since it fills commonAncestorGroups.
			gatherCommonAncestorNodeIdsForFlexHeaders();
			clausesql.append(" FROM (select distinct * from om_order_header header where cartridge_id IN (");
			// Cartridge IDs are bound here, before the header conditions, matching their order in
			// the text.
			queryParamBuilder.appendCommaSeperatedParameters(clausesql, toCartridgeIdCollection(cartridges));
			clausesql.append(") and ");
			// Header conditions go into the derived table; addFilters left them out of whereClause
			// because flHeadervaluPkgClause was non-empty.
			if ( fxHeaderStartClause.length() > 0 ) {
				clausesql.append(fxHeaderStartClause.toString());
				queryParamBuilder.addParameterValues(fxHeaderStartParameters);
				if ( flHeaderStartClause.length() > 0 ) {
					clausesql.append(" and ");
				}
			}
			// The subquery builders close this IN list and add the queryable order type and source
			// filter after it, inside the derived table.
			clausesql.append(" order_seq_id in (");
			if ( !commonAncestorGroups.isEmpty() ) {
				addFlexHeaderWithCommonAncestorSubQuery(clausesql, cartridges);
			} else {
				addFlexHeaderPlainSubQuery(clausesql, cartridges);
			}
			clausesql.append(") header left outer join om_order_flow flow on (header.order_seq_id=flow.order_seq_id)");
		} else {
			clausesql.append(" FROM OM_ORDER_HEADER header left outer join om_order_flow flow on (header"
					+ ".order_seq_id=flow.order_seq_id)");
		}

		// The user workgroup table is joined on flow.state_id<>1 and followed by a comma that
		// introduces the other tables, which the task team filter always adds together with it.
		if ( fromTables.contains(USER_WORKGROUP_FROM_CLAUSE) ) {
			clausesql.append(" LEFT OUTER JOIN ").append(USER_WORKGROUP_FROM_CLAUSE).append(" on flow.state_id"
					+ "<>1, ");
		} else if (!fromTables.isEmpty()) {
			clausesql.append(", ");
		}

		// Lists every table except the user workgroup table, separated by commas.
		StringBuilder fromClause = new StringBuilder(fromTables.size() * 20);
		int i = 0;
		int lastCommaIndex = fromTables.size() - 1;
		for (String table : fromTables) {
			if ( !table.equals(USER_WORKGROUP_FROM_CLAUSE) ) {
				fromClause.append(table);
			}
			if ( (i++ < lastCommaIndex) && !table.equals(USER_WORKGROUP_FROM_CLAUSE) ) {
				fromClause.append(", ");    // append , to all elements except last
			}
		}
		// Example: for workgrp, taskworkgrp and userworkgrp in that order, the first two each get
		// ", " and the last is skipped, leaving a trailing ", "; the comma is deleted and the
		// space kept.
		if ( fromClause.length() > 2 ) {    // strip a trailing comma
			char comma = fromClause.charAt(fromClause.length() - 2);
			if ( comma == ',' ) {
				fromClause.delete(fromClause.length() - 2, fromClause.length() - 1);
			}
		}

		// Moves where-clause values in after the derived-table values and before the sort values,
		// the same order as in the text.
		queryParamBuilder.append(whereClauseParamBuilder);
		whereClauseParamBuilder.reset();
		clausesql.append(fromClause);

		// Without flexible headers the cartridge restriction is written as literal IDs.
		if ( !haveFlexHeaders ) {
			Collection<Long> cartridgeIds = toCartridgeIdCollection(cartridges);
			appendCommaSeperatedValues(clausesql.append(DEFAULT_WHERE_CLAUSE), cartridgeIds);
			clausesql.append(") ");
		} else {
			// flHeadervaluPkgClause opens with "(flow.coord_set_id is null or ... or ", and the
			// parenthesis after it closes that group.
			clausesql.append("WHERE ");
			clausesql.append(flHeadervaluPkgClause);
			clausesql.append(") ");
		}
		clausesql.append(whereClause);
		clausesql.append(" ");
		clausesql.append(orderByClause);
		queryParamBuilder.append(orderByBuilder);

		if ( rowPerOrder ) {
			// Closes the one-row-per-order layer opened above.
			clausesql.append(") WHERE rn = 1");
		}
	}

	/**
	 * Column reference for the order ID of alias oiN; for example 3 gives oi3.order_seq_id.
	 */
	private String getOrderInstanceOrderSeqColAlias(int counter) {
		return "oi" + counter + ".order_seq_id";
	}

	/**
	 * Turns a user value into a plain decimal literal for inlining: " 1E+3 " becomes 1000 and
	 * "42.50" stays 42.50. Non-numeric text throws NumberFormatException, which
	 * addFlexibleHeaderFilter catches.
	 */
	private static String toNumericLiteral(String value) {
		return new BigDecimal(value.trim()).toPlainString();
	}

	@Override
	public ResultSet execute() throws ProxyException {
		try {
			// Clears the cached SQL even when execution fails, so the next formSQL call rebuilds
			// text and values from reset.
			return super.execute();
		} finally {
			sql = null;
		}
	}

	/**
	 * Generate select.
	 *
	 * @param query           the query
	 * @param faultSourceType the fault source type
	 * @throws ParameterException 
	 */
	private void generateSelect(Query query, FaultSourceType faultSourceType) throws ParameterException {
		// Only fixed headers add select columns; each call returns the next column number, and the
		// shared builders collect column text, sort columns, extra tables, WITH text and where
		// pieces.
		for (Header aHeaders : getHeaderList()) {
			if ( aHeaders instanceof FixedHeader ) {
				this.colCount = addFixedHeaderInColumnList(UserInfo.RequestSource.QUERY,
						query,
						getLocale(),
						aliasMap,
						(FixedHeader) aHeaders,
						this.colCount,
						getSortedHeader(),
						getTablePreferences(),
						sortedColumns,
						selectClause,
						fromTables,
						with,
						whereClause,
						faultSourceType);
			}
		}
	}

	/**
	 * Gets the reference destination.
	 *
	 * @param nodeId the node id
	 * @return the reference destination
	 * @throws ProxyException the proxy exception
	 * @throws SQLException   the SQL exception
	 */
	private Long getReferenceDestination(long nodeId) throws ProxyException, SQLException {
		// Asks ReferenceDestinationNodeProxy for the destination of the node, closing the proxy
		// even if execution throws; the caller falls back to the header's own node ID when this
		// returns null.
		ReferenceDestinationNodeProxy proxy = new ReferenceDestinationNodeProxy(getConnection(),nodeId);
		try {
			proxy.execute();
		} finally {
			proxy.close();
		}
		return proxy.getDestNodeId();
	}

	/**
	 * Gets the flexible header value.
	 *
	 * @param aFlexibleHeader the a flexible header
	 * @return the flexible header value
	 */
	private String getFlexibleHeaderValue(FlexibleHeader aFlexibleHeader) {
		String returnVal = null;
		for (Filter filter : query.getFilters()) {
			Header header = filter.getFilterType().getHeader();
			if ( !(header instanceof FlexibleHeader) ) {
				continue;
			}
			FlexibleHeader hdr = (FlexibleHeader) filter.getFilterType()
					.getHeader();
			if ( (aFlexibleHeader != null) && (aFlexibleHeader.getType() == hdr.getType())
					&& (hdr.getMnemonicPath()
					.equals(aFlexibleHeader.getMnemonicPath())) ) {
				// do nothing
			} else {
				continue;
			}
			Operation operation = filter.getOperation();
			int dataType = hdr.getType();
			if ( operation instanceof CompareOperation ) {
				CompareOperation compareOperation = (CompareOperation) operation;
				String value = compareOperation.getValue()
						.getValue();
				if ( dataType == 5 ) {
					returnVal = value;
					break;
				}
				//do nothing for other filter types
			}
		}
		return returnVal;
	}

	/**
	 * Adds the filters.
	 *
	 * @param query           the query
	 * @param cartridges      the cartridges
	 * @param faultSourceType the fault source type
	 * @throws ParameterException 
	 */
	private void addFilters(Query query, Collection<CartridgeDef> cartridges,
							FaultSourceType faultSourceType) throws ParameterException {
		// Sorts filters: task and state filters are collected and applied together after the loop,
		// other fixed header filters go to addFixedHeaderFilter, and each flexible header filter
		// gets its own number and per-cartridge clauses. Any other header type throws
		// ParameterException.
		final Collection<Filter> filterList;
		final Collection<State> stateFilters = new ArrayList<>();
		final Collection<Task> taskFilters = new ArrayList<>();
		filterList = query.getFilters();
		// Must run before addToFlexHeaderList, which appends to these per-cartridge lists.
		this.initializeFlexHeadersListForCartridges(cartridges);
		for (Filter filter : filterList) {
			Header header = filter.getFilterType().getHeader();
			if ( header instanceof FixedHeader ) {
				switch (((FixedHeader) header).getFixedType()) {
					case 13: // task
						taskFilters.addAll(getTasksFromFilter(filter));
						break;
					case 21:
					case 22:
						break; // not used
					case 11: // state
						State state = getStateFromFilter(filter);
						if ( state != null ) {
							stateFilters.add(state);
						}
						break;
					default:
						addFixedHeaderFilter(filter, faultSourceType);
						break;
				}
			} else if ( header instanceof FlexibleHeader ) {
				// Numbered from 1; the number names the order-instance alias oiN used in this
				// filter's clauses.
				this.flexHeaderFilterCount++;

				// Cartridges that define a flexible header with this mnemonic path.
				Collection<CartridgeDef> flexHeaderCartridges = getCartridgesFromFlexibleHeaders(getUserInfo().getFlexibleHeaders(header.getMnemonicPath()));
				addToFlexHeaderList((FlexibleHeader) header, flexHeaderCartridges, cartridges, getUserInfo());

				StringBuilder headerDataInstanceClause = new StringBuilder();
				StringBuilder mainFlexHeaderWhereClause = new StringBuilder();

				// Only cartridges defining the header get a clause; for each, the value clause is
				// ORed into mainFlexHeaderWhereClause and the instance clause into
				// headerDataInstanceClause.
				for (CartridgeDef cartridge : cartridges) {
					if ( flexHeaderCartridges.contains(cartridge) ) {
						addFlexibleHeaderFilter(getUserInfo(), filter, cartridge, mainFlexHeaderWhereClause,
								headerDataInstanceClause, this.flexHeaderFilterCount);
					}
				}
				// Value clauses of different filters are ANDed. The first is prefixed by an open
				// group that also passes rows whose coord_set_id is null or negative; formSQL and
				// formSQLForSearchFaults close that group.
				if ( mainFlexHeaderWhereClause.length() > 0 ) {
					if ( flHeadervaluPkgClause.length() > 0 ) {
						flHeadervaluPkgClause.append(" AND ");
					} else {
						flHeadervaluPkgClause.append(" (flow.coord_set_id is null or flow.coord_set_id < 0 or " +
								"");
					}
					flHeadervaluPkgClause.append(mainFlexHeaderWhereClause);
				}
				// Instance clauses are ANDed across filters, each wrapped in parentheses.
				if ( headerDataInstanceClause.length() > 0 ) {
					if ( flHeaderStartClause.length() > 0 ) {
						flHeaderStartClause.append(" AND ( ");
					} else {
						flHeaderStartClause.append(" ( ");
					}
					flHeaderStartClause.append(headerDataInstanceClause);
					flHeaderStartClause.append(" ) ");
				}
			} else {
				throw new ParameterException("Selected Header list contains object which is neither " +
						"FixedHeader," +
						" FlexibleHeader nor QueryCriterionHeader.");
			}
		}

		// In fault search the header conditions are added per branch by formSQLForSearchFaults. In
		// normal search without flexible value clauses they join the where clause with their
		// values; with them, formSQL puts the header conditions in its derived table and the
		// subquery builders add the queryable orders filter.
		if ( isSearchFaultsEnabled() ) {
			addQueryableOrdersFilter(cartridges, whereClause);
		} else if ( flHeadervaluPkgClause.length() == 0 ) {
			if ( fxHeaderStartClause.length() > 0 ) {
				whereClause.append(" and ");
				whereClause.append(fxHeaderStartClause);
				whereClauseParamBuilder.addParameterValues(fxHeaderStartParameters);
			}
			addQueryableOrdersFilter(cartridges, whereClause);
		}

		// Run after the loop so each is written once from all collected filters.
		addStatesFilter(stateFilters, cartridges);
		addTasksFilter(cartridges, taskFilters);
		addFaultSourceTypeFilter(faultSourceType);

		// Users without global query access only see orders their workgroups allow.
		if ( !getUserInfo().hasGlobalQueryAccess() ) {
			addWorkgroupFilters(cartridges, whereClause, UserInfo.RequestSource.QUERY);
		}

		excludeEntityOrders(whereClause);
	}

	/**
	 * Generate a new List and put it to flexHeadersByCartridge map for every CartridgeDef which are under queryObjectHeaderCartridges collection
	 *
	 * @param cartridges collection of associated CartridgeDefs of order
	 */
	private void initializeFlexHeadersListForCartridges(Collection<CartridgeDef> cartridges) {
		// Starts an empty header list for every query cartridge; addToFlexHeaderList relies on
		// each key being present.
		for (CartridgeDef cartridge : cartridges) {
			List<FlexibleHeader> list = new ArrayList<>();
			this.flexHeadersByCartridge.put(cartridge.getID(), list);
		}
	}

	private void clearFlexHeaderList() {
		this.flexHeadersByCartridge.clear();
	}

	/**
	 * Add flex header versions to the flex header list stored in the flexHeadersByCartridge instance variable and keyed by cartridgeID.
	 *
	 * @param flexibleHeader         FlexibleHeader being added.
	 * @param flexHeaderCartridges   Collection of CartridgeDdefs associated with the flexibleHeader
	 * @param queryCartridges        Collection of CartridgeDefs associated with the current query being performed
	 * @param userInfo               The authorized user running the query.
	 */
	private void addToFlexHeaderList(final FlexibleHeader flexibleHeader,
	                                 final Collection<CartridgeDef> flexHeaderCartridges,
	                                 final Collection<CartridgeDef> queryCartridges,
	                                 final UserInfo userInfo) {
		if ( log.isTraceEnabled() ) {
			log.trace("addToFlexHeaderList() started, queryCartridges.size: " + queryCartridges.size());
		}
		// Exactly one header is added per query cartridge per call, keeping list positions aligned
		// with filter numbers for gatherCommonAncestorNodeIdsForFlexHeaders.
		for (CartridgeDef cartridge : queryCartridges) {
			if ( flexHeaderCartridges.contains(cartridge) ) {
				// If the query cartridge ID is in the flex header's cartridge set, add the cartridge's own version of
				// the header when it has the same type; otherwise add the given header.
				FlexibleHeader userHeader = userInfo.getFlexibleHeader(flexibleHeader.getMnemonicPath(), cartridge.getID());
				if ( (userHeader != null) && (userHeader.getType() == flexibleHeader.getType()) ) {
					if ( log.isTraceEnabled() ) {
						log.trace("addToFlexHeaderList() adding header nodeID: " + userHeader.getNodeID() +
								", cartridgeID: " + cartridge.getID());
					}
					this.flexHeadersByCartridge.get(cartridge.getID()).add(userHeader);
				} else {
					if ( log.isTraceEnabled() ) {
						log.trace("addToFlexHeaderList() adding header nodeID: " + flexibleHeader.getNodeID() +
								", cartridgeID: " + cartridge.getID());
					}
					this.flexHeadersByCartridge.get(cartridge.getID()).add(flexibleHeader);
				}
			} else {
				if ( log.isTraceEnabled() ) {
					log.trace("A query cartridge ID is not found inside a flex header cartridge set. Odd. " +
							"Continuing SQL generation.");
				}
				this.flexHeadersByCartridge.get(cartridge.getID()).add(flexibleHeader);
			}
		}
	}

	/**
	 * Generate where clause to pick only allowed order types and order sources.
	 *
	 * @param cartridges the cartridges
	 * @param sqlWhere   the sql where
	 */
	private void addQueryableOrdersFilter(Collection<CartridgeDef> cartridges, StringBuilder sqlWhere) {
		// Type and source conditions are written as two separate lists from the same order type
		// and source pairs.
		Collection<OrderTypeNSource> orders = getUserInfo().getQueryableOrders(cartridges,
				UserInfo.RequestSource.QUERY);
		// Example: 2500 pairs give header.order_type_id IN (1000 IDs) OR header.order_type_id IN
		// (1000 IDs) OR ... IN (500 IDs); the comma before each ") OR" and before the final "))"
		// is deleted. No pairs gives " AND 1 = 2", so nothing matches.
		if ( CollectionUtils.isNotEmpty(orders) ) {
			sqlWhere.append(" AND (header.order_type_id IN (");
			int inClauseExpressionsCount = 0;
			for (OrderTypeNSource order : orders) {
				// Oracle has a limitation on the number of expressions in the IN clause so we need to split it.
				if (inClauseExpressionsCount == IN_CLAUSE_MAX_LIMIT) {
					sqlWhere.deleteCharAt(sqlWhere.length() - 1);
					sqlWhere.append(") OR header.order_type_id IN (");
					inClauseExpressionsCount = 0;
				}
				sqlWhere.append(order.getOrderType().getID());
				sqlWhere.append(",");
				inClauseExpressionsCount++;
			}
			sqlWhere.deleteCharAt(sqlWhere.length() - 1);
			sqlWhere.append(")) ");

			sqlWhere.append(" AND (header.order_source_id IN (");
			inClauseExpressionsCount = 0;
			for (OrderTypeNSource order : orders) {
				// Oracle has a limitation on the number of expressions in the IN clause so we need to split it.
				if (inClauseExpressionsCount == IN_CLAUSE_MAX_LIMIT) {
					sqlWhere.deleteCharAt(sqlWhere.length() - 1);
					sqlWhere.append(") OR header.order_source_id IN (");
					inClauseExpressionsCount = 0;
				}
				sqlWhere.append(order.getOrderSource().getID());
				sqlWhere.append(",");
				inClauseExpressionsCount++;
			}
			sqlWhere.deleteCharAt(sqlWhere.length() - 1);
			sqlWhere.append(")) ");

		} else {
			sqlWhere.append(" AND 1 = 2");
		}
	}

	/**
	 * Add a filter for tasks
	 *
	 * @param cartridges    the collection of cartridges being queried
	 * @param tasks         the collection of tasks
	 */
	private boolean addTasksFilter(Collection<CartridgeDef> cartridges, Collection<Task> tasks) {
		// Uses the shared where clause and its parameter builder.
		return addTasksFilter(cartridges, tasks, whereClause, whereClauseParamBuilder);
	}

	/**
	 * Add a filter for Order State to the where clause, handling the special case
	 * of completed.
	 */
	private void addStatesFilter(Collection<State> stateFilters, Collection<CartridgeDef> cartridges) {
		// Nothing is added when no state filter was given.
		if ( stateFilters.isEmpty() ) {
			return;
		}

		Collection<Long> allStateIds = new ArrayList<>(stateFilters.size());
		boolean hasCompletedState = false;

		for (State state : stateFilters) {
			// State ID 4 stays out of the IN list and becomes a completion-date test instead.
			// Example: states 2, 4 and 7 give AND ( flow.state_id in (2 and 7 as bound values) OR
			// (header.ord_completion_date < om_calendar_pkg.non_dst_sysdate) ).
			if ( state.getID() == 4L ) {
				hasCompletedState = true;
			} else {
				allStateIds.add(state.getID());
			}
		}

		whereClause.append("AND (");
		// add numeric ID filtering (if applicable)
		if ( allStateIds.size() > 0 ) {
			whereClauseParamBuilder.appendCommaSeperatedParameters(whereClause.append(" flow.state_id in ("),
					allStateIds);
			whereClause.append(") ");
			if ( hasCompletedState ) {
				whereClause.append("OR");
			}
		}
		if ( hasCompletedState ) {
			whereClause.append(" (header.ord_completion_date < om_calendar_pkg" +
					".non_dst_sysdate) ");
		}
		whereClause.append(")");
	}

	private void addFixedHeaderFilter(Filter filter,
									  FaultSourceType faultSourceType) {

		// Conditions on header columns go into tmpHeaderStartClause, with values in
		// tmpFixedHeaderStartParameters, and are merged into fxHeaderStartClause only after the
		// switch succeeds; conditions on flow or computed columns are written straight into
		// whereClause. The where text is saved first so a ParameterException can restore it.
		String originalWhereClause = whereClause.toString();
		StringBuilder tmpHeaderStartClause = new StringBuilder(200);
		// Set by the date cases that target header columns, so the operation code below knows
		// which builder receives the comparison.
		boolean tmpHeaderFilter = false;

		ArrayList<Object> tmpFixedHeaderStartParameters = new ArrayList<>();
		try {
			FixedHeader header = (FixedHeader) filter.getFilterType().getHeader();
			int type = header.getFixedType();
			Operation operation = filter.getOperation();
			switch (type) {
				case 0: // order ID
					if ( operation instanceof CompareOperation ) {
						CompareOperation compareOperation = (CompareOperation) operation;
						String value = compareOperation.getValue()
								.getValue();
						// An empty order ID is rejected; the catch below drops the filter.
						if ( value == null || value.equals("") ) {
							throw new ParameterException(
									"Blank ORDER_ID filter not allowed.");
						}
						// Wildcard values use LIKE on the text form of the ID with an inlined
						// quoted pattern; other values are bound.
						if ( FilterUtil.containsOMSWilcard(value) ) {
							tmpHeaderStartClause.append("TO_CHAR" +
									"(header.order_seq_id) LIKE " + replaceWildCharAndQuote(value));
						} else {
							tmpHeaderStartClause.append("header.order_seq_id = ?");
							tmpFixedHeaderStartParameters.add(value);

						}
					} else if ( operation instanceof LessThanOperation ) {
						LessThanOperation lessThanOperation =
								(LessThanOperation) operation;
						String value = lessThanOperation.getValue()
								.getValue();
						// Less-than and greater-than are inclusive, written as <= and >=.
						tmpHeaderStartClause.append("header.order_seq_id<=?");
						tmpFixedHeaderStartParameters.add(value);
					} else if ( operation instanceof GreaterThanOperation ) {
						GreaterThanOperation greaterThanOperation =
								(GreaterThanOperation) operation;
						String value = greaterThanOperation.getValue()
								.getValue();
						tmpHeaderStartClause.append("header.order_seq_id>=?");
						tmpFixedHeaderStartParameters.add(value);
					} else if ( operation instanceof RangeOperation ) {
						RangeOperation rangeOperation =
								(RangeOperation) operation;
						String lowerValue =
								rangeOperation.getLowerBound()
										.getValue();
						String upperValue =
								rangeOperation.getUpperBound()
										.getValue();
						tmpHeaderStartClause.append("header.order_seq_id BETWEEN ? " +
								"AND ?");
						tmpFixedHeaderStartParameters.add(lowerValue);
						tmpFixedHeaderStartParameters.add(upperValue);
					} else {
						throw new ParameterException(
								"Unknown operation received on filter");
					}
					break;
				// date headers
				case 2:
				case 3:
				case 4:
				case 12:
				case 20:
				case 26:
				case 28:
				case 30:
					// The inner switch writes the column or expression; the operation code after
					// it appends the comparison to the same builder.
					switch (type) {
						case 2:
							tmpHeaderStartClause.append("" +
									"ord_compl_date_expected");
							tmpHeaderFilter = true;
							break;
						case 3:
							// Flow and computed date columns are written into whereClause with
							// quoted literals rather than placeholders.
							whereClause.append(" AND flow" +
									".completion_date_expected");
							break;
						case 4:
							tmpHeaderStartClause.append("" +
									"ord_creation_date");
							tmpHeaderFilter = true;
							break;
						case 12:
							whereClause.append(" AND flow" +
									".date_pos_started");
							break;
						case 20:
							tmpHeaderStartClause.append("" +
									"ord_completion_date");
							tmpHeaderFilter = true;
							break;
						case 26:
							whereClause.append(" AND OM_HANDLER_PKG" +
									".get_grace_period_expiry(nvl(ord_target_state_id," +
									" om_const_pkg.ord_state_no_state),ORD_TXN_START_DATE," +
									"ORD_TXN_GRACE_INTERVAL) ");
							break;
						case 28:
							tmpHeaderStartClause.append(
									"expected_start_date");
							tmpHeaderFilter = true;
							break;
						case 30:
							tmpHeaderStartClause.append(
									"requested_delivery_date");
							tmpHeaderFilter = true;
							break;
						default:
							break;
					}
					if ( operation instanceof CompareOperation ) {
						CompareOperation compareOperation =
								(CompareOperation) operation;
						String value = compareOperation.getValue()
								.getValue();
						// An empty value matches the OM_CONST_PKG.no_date marker; otherwise a
						// compare means on or after the given time, parsed with the mask
						// YYYY.MM.DD.HH24:MI:SS.
						if ( value == null || "".equals(value) ) {
							if ( tmpHeaderFilter ) {
								tmpHeaderStartClause.append("=OM_CONST_PKG" +
										".no_date");
							} else {
								whereClause.append("=OM_CONST_PKG.no_date");
							}
						} else {
							if ( tmpHeaderFilter ) {
								tmpHeaderStartClause.append(">=TO_DATE(?,'YYYY" +
										".MM" +
										".DD.HH24:MI:SS')");
								tmpFixedHeaderStartParameters.add(value);
							} else {
								whereClause
										.append(">=TO_DATE('" + safeQuote(value) + "','YYYY" +
												".MM" +
												".DD.HH24:MI:SS')");
							}
						}
					} else if ( operation instanceof LessThanOperation ) {
						LessThanOperation lessThanOperation =
								(LessThanOperation) operation;
						String value = lessThanOperation.getValue()
								.getValue();
						if ( tmpHeaderFilter ) {
							tmpHeaderStartClause.append("<=TO_DATE(?,'YYYY" +
									".MM" +
									".DD.HH24:MI:SS')");
							tmpFixedHeaderStartParameters.add(value);
						} else {
							whereClause
									.append("<=TO_DATE('" + safeQuote(value) + "','YYYY" +
											".MM" +
											".DD.HH24:MI:SS')");
						}
					} else if ( operation instanceof RangeOperation ) {
						RangeOperation rangeOperation =
								(RangeOperation) operation;
						String lowerValue =
								rangeOperation.getLowerBound()
										.getValue();
						String upperValue =
								rangeOperation.getUpperBound()
										.getValue();
						// An empty upper bound matches no_date even when a lower bound is given;
						// an empty lower bound gives an upper-bound-only test; otherwise BETWEEN
						// with both bounds.
						if ( (upperValue == null) || "".equals(upperValue) ) {
							if ( tmpHeaderFilter ) {
								tmpHeaderStartClause.append("=OM_CONST_PKG" +
										".no_date");
							} else {
								whereClause.append("=OM_CONST_PKG" +
										".no_date");
							}
						} else if ( StringUtil.isEmpty(lowerValue) ) {
							if ( tmpHeaderFilter ) {
								tmpHeaderStartClause.append("<=TO_DATE(?,'YYYY" +
										".MM" +
										".DD.HH24:MI:SS')");
								tmpFixedHeaderStartParameters.add(upperValue);
							} else {
								whereClause.append("<=TO_DATE('" + safeQuote(upperValue) + "','YYYY" +
										".MM" +
										".DD.HH24:MI:SS')");
							}
						} else {
							if ( tmpHeaderFilter ) {
								tmpHeaderStartClause
										.append(" BETWEEN TO_DATE(?,'YYYY" +
												".MM" +
												".DD.HH24:MI:SS') " +
												"AND TO_DATE(?,'YYYY" +
												".MM" +
												".DD.HH24:MI:SS')");
								tmpFixedHeaderStartParameters.add(lowerValue);
								tmpFixedHeaderStartParameters.add(upperValue);

							} else {
								whereClause
										.append(" BETWEEN TO_DATE('" +
												safeQuote(lowerValue) + "','YYYY" +
												".MM" +
												".DD.HH24:MI:SS') " +
												"AND TO_DATE('" +
												safeQuote(upperValue) + "','YYYY" +
												".MM" +
												".DD.HH24:MI:SS')");
							}
						}
					} else if ( operation instanceof TimeReferenceOperation ) {
						TimeReferenceOperation tOperation =
								(TimeReferenceOperation) operation;
						// The operation renders its own SQL comparison.
						if ( tmpHeaderFilter ) {
							tmpHeaderStartClause
									.append(tOperation.toSQLString());
						} else {
							whereClause.append(tOperation.toSQLString());
						}
					} else {
						throw new ParameterException(
								"Unknown operation received on filter");
					}
					break;
				case 5: // process description
					if ( operation instanceof CompareOperation ) {
						CompareOperation compareOperation =
								(CompareOperation) operation;
						String value = compareOperation.getValue()
								.getValue();
						// The mnemonic becomes an IN list through the metadata's process IDs; an
						// empty value uses OM_CONST_PKG.no_id.
						whereClause.append(" AND flow.process_id IN ");
						if ( value == null || "".equals(value) ) {
							whereClause.append("OM_CONST_PKG.no_id");
						} else {
							value = DbProxyUtil.getInClauseForNonDefaultCartridges(value, getUserInfo().getMetaData().getProcessIdsByMnemonic());
							whereClause.append(value);
						}
					} else if ( operation instanceof NotEqualsOperation ) {
						NotEqualsOperation notequalsOperation =
								(NotEqualsOperation) operation;
						String value = notequalsOperation.getValue()
								.getValue();
						whereClause.append(" AND flow.process_id !=");
						if ( value == null || "".equals(value) ) {
							whereClause.append("OM_CONST_PKG.no_id");
						} else {
							whereClause.append("'").append(safeQuote(value)).append("'");
						}
					} else {
						throw new ParameterException(
								"Invalid filter operation on " + "process_description.");
					}
					break;
				case 6: // process status
					if ( operation instanceof CompareOperation ) {
						CompareOperation compareOperation =
								(CompareOperation) operation;
						String value = compareOperation.getValue()
								.getValue();
						// Process status is a header column, so it goes to the header conditions.
						tmpHeaderStartClause.append("header.process_status_id=");
						if ( value == null || "".equals(value) ) {
							tmpHeaderStartClause.append("OM_CONST_PKG"
									+ ".no_id");
						} else {
							tmpHeaderStartClause.append("?");
							tmpFixedHeaderStartParameters.add(value);
						}
					} else {
						throw new ParameterException(
								"Invalid filter operation on " + "process_status.");
					}
					break;
				case 10: // order type
					if ( operation instanceof CompareOperation ) {
						CompareOperation compareOperation =
								(CompareOperation) operation;
						String value = compareOperation.getValue()
								.getValue();
						// Same pattern as process description, but against order type IDs and
						// written to the header conditions.
						tmpHeaderStartClause.append("header.order_type_id IN ");
						if ( value == null || "".equals(value) ) {
							tmpHeaderStartClause.append("OM_CONST_PKG" +
									".no_id");
						} else {
							value = DbProxyUtil.getInClauseForNonDefaultCartridges(value, getUserInfo().getMetaData().getOrderTypeIdsByMnemonic());
							tmpHeaderStartClause.append(value);
						}
					} else if ( operation instanceof NotEqualsOperation ) {
						NotEqualsOperation notequalsOperation =
								(NotEqualsOperation) operation;
						String value = notequalsOperation.getValue()
								.getValue();
						tmpHeaderStartClause.append("order_type_id !=");
						if ( value == null || "".equals(value) ) {
							tmpHeaderStartClause.append("OM_CONST_PKG" +
									".no_id");
						} else {
							tmpHeaderStartClause.append("?");
							tmpFixedHeaderStartParameters.add(value);
						}
					} else {
						throw new ParameterException(
								"Invalid filter operation on " + "order_type.");
					}
					break;
				case 9: // order source
					if ( operation instanceof CompareOperation ) {
						CompareOperation compareOperation =
								(CompareOperation) operation;
						String value = compareOperation.getValue()
								.getValue();
						// Same pattern again for order source IDs.
						tmpHeaderStartClause.append("order_source_id IN ");
						if ( value == null || "".equals(value) ) {
							tmpHeaderStartClause.append("OM_CONST_PKG"
									+ ".no_id");
						} else {
							value = DbProxyUtil.getInClauseForNonDefaultCartridges(value, getUserInfo().getMetaData().getOrderSourceIdsByMnemonic());
							tmpHeaderStartClause.append(value);
						}
					} else if ( operation instanceof NotEqualsOperation ) {
						NotEqualsOperation notequalsOperation =
								(NotEqualsOperation) operation;
						String value = notequalsOperation.getValue()
								.getValue();
						tmpHeaderStartClause.append("order_source_id !=");
						if ( value == null || "".equals(value) ) {
							tmpHeaderStartClause.append("OM_CONST_PKG" +
									".no_id");
						} else {
							tmpHeaderStartClause.append("?");
							tmpFixedHeaderStartParameters.add(value);
						}
					} else {
						throw new ParameterException(
								"Invalid filter operation on " + "order_source.");
					}
					break;
				case 8: // priority
					if ( operation instanceof CompareOperation ) {
						CompareOperation compareOperation =
								(CompareOperation) operation;
						String value = compareOperation.getValue()
								.getValue();
						// An empty priority compare becomes 5; an open range defaults to 0 and 9
						// at its empty ends.
						if ( value == null || value.equals("") ) {
							value = "5";
						}
						if ( FilterUtil.containsOMSWilcard(value) ) {
							tmpHeaderStartClause.append("TO_CHAR(priority) LIKE " +
									replaceWildCharAndQuote(value));
						} else {
							tmpHeaderStartClause.append("priority = ?");
							tmpFixedHeaderStartParameters.add(value);
						}
					} else if ( operation instanceof LessThanOperation ) {
						LessThanOperation lessThanOperation =
								(LessThanOperation) operation;
						String value = lessThanOperation.getValue()
								.getValue();
						tmpHeaderStartClause.append("priority<=?");
						tmpFixedHeaderStartParameters.add(value);
					} else if ( operation instanceof GreaterThanOperation ) {
						GreaterThanOperation greaterThanOperation =
								(GreaterThanOperation) operation;
						String value = greaterThanOperation.getValue()
								.getValue();
						tmpHeaderStartClause.append("priority>=?");
						tmpFixedHeaderStartParameters.add(value);
					} else if ( operation instanceof RangeOperation ) {
						RangeOperation rangeOperation =
								(RangeOperation) operation;
						String lowerValue =
								rangeOperation.getLowerBound()
										.getValue();
						if ( (lowerValue == null) || "".equals(lowerValue) ) {
							lowerValue = "0";
						}
						String upperValue =
								rangeOperation.getUpperBound()
										.getValue();
						if ( (upperValue == null) || "".equals(upperValue) ) {
							upperValue = "9";
						}
						tmpHeaderStartClause.append("priority BETWEEN ? AND ?");
						tmpFixedHeaderStartParameters.add(lowerValue);
						tmpFixedHeaderStartParameters.add(upperValue);
					} else {
						throw new ParameterException(
								"Invalid filter operation on " + "priority.");
					}
					break;
				case 14: // username
					if ( operation instanceof CompareOperation ) {
						CompareOperation compareOperation =
								(CompareOperation) operation;
						String value = compareOperation.getValue()
								.getValue();
						// An empty username selects rows whose flow state is 1; a name matches
						// case-insensitively and requires a flow state other than 1.
						if ( value == null || "".equals(value) ) {
							whereClause.append(" AND flow.state_id=1");
						} else {
							whereClause
									.append(" AND " + "lower(flow.username)='" + safeQuote(value)
											.toLowerCase() + "' AND" +
											" flow" + ".state_id"
											+ " != 1");
						}
					} else if ( operation instanceof NotEqualsOperation ) {
						NotEqualsOperation notEqualsOperation =
								(NotEqualsOperation) operation;
						String value = notEqualsOperation.getValue()
								.getValue();
						if ( value == null || "".equals(value) ) {
							whereClause.append(" AND " + "flow.state_id !=1");
						} else {
							whereClause.append(" AND " + "lower(flow.username)='" + safeQuote(value)
									.toLowerCase() + "' AND flow.state_id = 1");
						}
					} else {
						throw new ParameterException(
								"Invalid filter operation on " + "username");
					}
					break;
				case 22:
				case 35: // fault source type, handled outside of loop
					break;
				case 7: { // reference
					if ( operation instanceof CompareOperation ) {
						CompareOperation compareOperation =
								(CompareOperation) operation;
						String value = compareOperation.getValue()
								.getValue();
						// Both sides are trimmed on the right and upper-cased, so matching ignores
						// case and trailing spaces; an empty value matches a null reference, and
						// LIKE escapes with a backslash.
						tmpHeaderStartClause.append("RTRIM(UPPER(reference_number)) ");
						if ( (value == null) || "".equals(value) ) {
							tmpHeaderStartClause.append("IS NULL");
						} else if ( FilterUtil.containsOMSWilcard(value) ) {
							tmpHeaderStartClause.append("LIKE RTRIM(" + replaceWildCharAndQuote(value)
									.toUpperCase() + ") ESCAPE '\\'");
						} else {
							tmpHeaderStartClause
									.append("= RTRIM(" + convertString2Oracle(value).toUpperCase() +
											") ");
						}
					} else {
						throw new ParameterException("Invalid " +
								"filter " +
								"operation on " +
								"reference.");
					}
					break;
				}
				case 23: { // order state
					if ( operation instanceof SetOperation ) {
						SetOperation setOperation = (SetOperation) operation;
						Set<Operand> parameters = setOperation.getOperands();
						// A set with no operands is rejected and, through the catch, dropped.
						if ( parameters.isEmpty() ) {
							throw new ParameterException(
									"Invalid filter operation on order_state, SetOperation " + "with no " +
											"operands.");
						}
						//do not generate filter when all order states are selected
						if ( parameters.size() < OrderState.Type.values().length -
								1 ) {
							// Reached only when fewer than all state values minus one are
							// selected; with that many or more no condition is added. Values are
							// queued in operand order so they line up with the placeholders
							// written below.
							boolean hasCompleted = false;
							String completedState = String.valueOf(OrderState.Type
									.COMPLETED.value());
							for (Operand op : parameters) {
								tmpFixedHeaderStartParameters.add(op.getValue());
								// check if at least one operand equals to 'COMPLETED'
								if ( !hasCompleted && op.getValue().equals(completedState) ) {
									hasCompleted = true;
								}
							}
                            /* Sets order state filter. If order state is "COMPLETED" we have to use order_state IS NULL OR order_state = COMPLETED,
                             otherwise IN clause should be applied to the list of patterns
                             */
							if ( hasCompleted ) {
								tmpHeaderStartClause.append("(ord_state_id is NULL or ord_state_id IN (");
								queryParamBuilder.appendCommaSeperatedParametersStatementOnly(tmpHeaderStartClause, parameters).append("))");
							} else {
								tmpHeaderStartClause.append("ord_state_id IN (");
								queryParamBuilder.appendCommaSeperatedParametersStatementOnly(tmpHeaderStartClause, parameters).append(")");
							}
						}
					} else if ( operation instanceof CompareOperation ) {
						CompareOperation compareOperation =
								(CompareOperation) operation;
						String value = compareOperation.getValue()
								.getValue();
						// An empty value stands for the NO_STATE value; the COMPLETED value also
						// matches orders whose state is null.
						if ( StringUtils.isEmpty(value) ) {
							value = String.valueOf(OrderState.Type
									.NO_STATE.value());
						}

						if ( value.equals(String.valueOf(OrderState.Type.COMPLETED.value())) ) {
							tmpHeaderStartClause.append("(ord_state_id is NULL or ord_state_id=?)");
						} else {
							tmpHeaderStartClause.append("ord_state_id=?");
						}
						tmpFixedHeaderStartParameters.add(value);
					} else if ( operation instanceof NotEqualsOperation ) {
						NotEqualsOperation notEqualsOperation =
								(NotEqualsOperation) operation;
						String value = notEqualsOperation.getValue()
								.getValue();
						if ( StringUtils.isEmpty(value) ) {
							value = String.valueOf(OrderState.Type
									.NO_STATE.value());
						}

						if ( value.equals(String.valueOf(OrderState.Type.COMPLETED.value())) ) {
							tmpHeaderStartClause.append("(ord_state_id is NULL or ord_state_id !=?)");
						} else {
							tmpHeaderStartClause.append("ord_state_id !=?");
						}
						tmpFixedHeaderStartParameters.add(value);
					} else {
						throw new ParameterException(
								"Invalid filter operation on " + "order_state");
					}
					break;
				}
				case 24: { // target order state
					if ( operation instanceof SetOperation ) {
						SetOperation setOperation = (SetOperation) operation;
						Set<Operand> parameters = setOperation.getOperands();
						if ( parameters.isEmpty() ) {
							throw new ParameterException(
									"Invalid filter operation on target_order_state, SetOperation " + "with " +
											"no operands.");
						}
						//do not generate filter when all order states are selected
						if ( parameters.size() < OrderState.Type.values().length ) {
							// Filtering happens only when fewer operands than state values are
							// given; empty operand values are bound as the NO_STATE value.
							String value;
							for (Operand op : parameters) {
								value = op.getValue();
								if ( value == null || "".equals(value) ) {
									tmpFixedHeaderStartParameters.add(String.valueOf(OrderState.Type
											.NO_STATE.value()));
								} else {
									tmpFixedHeaderStartParameters.add(value);
								}
							}
							tmpHeaderStartClause.append("ord_target_state_id IN (");
							queryParamBuilder.appendCommaSeperatedParametersStatementOnly(tmpHeaderStartClause, parameters).append(")");
						}
					} else if ( operation instanceof CompareOperation ) {

						CompareOperation compareOperation =
								(CompareOperation) operation;
						String value = compareOperation.getValue()
								.getValue();
						// An empty compare inlines the NO_STATE value instead of binding it.
						tmpHeaderStartClause.append("ord_target_state_id=");
						if ( value == null || "".equals(value) ) {
							tmpHeaderStartClause.append(OrderState.Type
									.NO_STATE.value());
						} else {
							tmpHeaderStartClause.append("?");
							tmpFixedHeaderStartParameters.add(value);
						}
					} else {
						throw new ParameterException(
								"Invalid filter operation on " + "target_order_state");
					}
					break;
				}
				case 25: { // task execution mode
					if ( operation instanceof CompareOperation ) {
						CompareOperation compareOperation =
								(CompareOperation) operation;
						String value = compareOperation.getValue()
								.getValue();
						// Empty means 'D'; other values are mapped to their stored form by
						// TaskExecutionMode.Type.dbValue and inlined.
						whereClause.append(" AND flow.execution_mode = ");
						if ( value == null || "".equals(value) ) {
							whereClause.append("'D'");
						} else {
							whereClause.append("'" + TaskExecutionMode.Type
									.dbValue(value) + "'");
						}
					} else if ( operation instanceof NotEqualsOperation ) {
						NotEqualsOperation notEqualsOperation =
								(NotEqualsOperation) operation;
						String value = notEqualsOperation.getValue()
								.getValue();
						whereClause.append(" AND flow" +
								".execution_mode != ");
						if ( value == null || "".equals(value) ) {
							whereClause.append("'D'");
						} else {
							whereClause.append("'" + TaskExecutionMode.Type
									.dbValue(value) + "'");
						}
					} else {
						throw new ParameterException(
								"Invalid filter operation on " + "task_execution_mode");
					}
					break;
				}

				case 33: { // task team
					if ( operation instanceof CompareOperation ) {
						CompareOperation compareOperation =
								(CompareOperation) operation;
						String value = compareOperation.getValue()
								.getValue();
						if ( value == null || value.equals("") ) {
							break; // ignore
						}
						// Matches the team's task assignments and, for rows whose flow state is
						// not 1, requires the flow user to belong to that team; the three tables
						// it needs are added to fromTables, and formSQL joins userworkgrp
						// separately.
						whereClause.append(" AND flow.task_id = taskworkgrp.task_id AND workgrp"
								+ ".workgroup_id = taskworkgrp.workgroup_id AND workgrp" +
								".workgroup_mnemonic =? AND ((flow.state_id =1) OR (flow.username " +
								"=userworkgrp.username AND " +
								"userworkgrp.workgroup_id =taskworkgrp" +
								".workgroup_id))");
						whereClauseParamBuilder.addParameterValue(value);
						fromTables.add("OM_WORKGROUPS" +
								" workgrp");
						fromTables.add("OM_TASK_WORKGROUP taskworkgrp");
						fromTables.add(USER_WORKGROUP_FROM_CLAUSE);
					}

					break;
				}

				case 29: { // expected duration
					if ( operation instanceof LessThanOperation ) {
						LessThanOperation lessThanOperation =
								(LessThanOperation) operation;
						String value = lessThanOperation.getValue()
								.getValue();
						// expected_duration is read as seconds and compared as a day-to-second
						// interval against a bound interval string.
						tmpHeaderStartClause.append("numtodsinterval(expected_duration, 'SECOND')" +
								"<=to_dsinterval(?)");
						tmpFixedHeaderStartParameters.add(value);
					} else if ( operation instanceof GreaterThanOperation ) {
						GreaterThanOperation greaterThanOperation =
								(GreaterThanOperation) operation;
						String value = greaterThanOperation.getValue()
								.getValue();
						tmpHeaderStartClause.append("numtodsinterval(expected_duration, 'SECOND')" +
								">=to_dsinterval(?)");
						tmpFixedHeaderStartParameters.add(value);
					} else if ( operation instanceof RangeOperation ) {
						RangeOperation rangeOperation =
								(RangeOperation) operation;
						String lowerValue =
								rangeOperation.getLowerBound()
										.getValue();
						// Empty range ends default to the ISO 8601 durations P0D, zero days, and
						// P730000D, 730000 days.
						if ( (lowerValue == null) || "".equals(lowerValue) ) {
							lowerValue = "P0D";
						}
						String upperValue =
								rangeOperation.getUpperBound()
										.getValue();
						if ( (upperValue == null) || "".equals(upperValue) ) {
							upperValue = "P730000D";
						}
						tmpHeaderStartClause.append("numtodsinterval(expected_duration, 'SECOND')" +
								" BETWEEN to_dsinterval(?)" +
								" AND" +
								" " +
								"to_dsinterval(?)");
						tmpFixedHeaderStartParameters.add(lowerValue);
						tmpFixedHeaderStartParameters.add(upperValue);
					} else {
						throw new ParameterException(
								"Invalid filter operation on " +
										"expected_duration.");
					}
					break;
				}

				case 34: // fault reason
					// Fault filters apply only in a fault search; NONE adds nothing. The columns
					// they test come from the joins addFaultSourceTypeJoins adds for the same
					// type, and empty values add nothing.
					switch (faultSourceType) {
						case ORDER:
						case TASK:
						case ORDER_ITEM:
							if ( operation instanceof CompareOperation ) {
								CompareOperation compareOperation =
										(CompareOperation) operation;
								String value = compareOperation.getValue()
										.getValue();
								if ( !StringUtils.isEmpty(value) ) {
									switch (faultSourceType) {
										case TASK:
											whereClause.append(" AND lower(hist_header.transition_reason) LIKE "
													+
													replaceWildCharAndQuote(value.toLowerCase()));
											break;
										case ORDER_ITEM:
											whereClause.append(" AND lower(order_instance.node_value_text) LIKE "
													+
													replaceWildCharAndQuote(value.toLowerCase()));
											break;
										case ORDER:
											whereClause.append(" AND lower(header.ord_txn_reason) LIKE "
													+ replaceWildCharAndQuote(value.toLowerCase()));
											break;
										default:
											// Should never happen as outer switch will prevent.
											break;
									}
								}
							} else {
								throw new ParameterException(
										String.format("Invalid filter operation for " + "header=[%s(%s)] faultSourceType=[%s]",
												type, header.getDisplayName(), faultSourceType));
							}
							break;
						case NONE:
						default:
							break;
					}
					break;

				case 36: // fault source directive name
					switch (faultSourceType) {
						case ORDER:
						case TASK:
						case ORDER_ITEM:
							if ( operation instanceof CompareOperation ) {
								CompareOperation compareOperation =
										(CompareOperation) operation;
								String value = compareOperation.getValue()
										.getValue();
								if ( !StringUtils.isEmpty(value) ) {
									switch (faultSourceType) {
										case TASK:
											whereClause.append(" AND lower(task" +
													".task_mnemonic) LIKE " + replaceWildCharAndQuote(value.toLowerCase()));
											break;
										case ORDER_ITEM:
											whereClause.append(" AND lower(order_item_name" +
													".node_value_text) LIKE " + replaceWildCharAndQuote(value.toLowerCase()));
											break;
										case ORDER:
											whereClause.append(" AND lower" +
													"(order_source.order_source_mnemonic) LIKE " +
													replaceWildCharAndQuote(value.toLowerCase()));
											break;
										default:
											// Should never happen as outer switch will prevent.
											break;
									}
								}
							} else {
								throw new ParameterException(
										String.format("Invalid filter operation for " + "header=[%s(%s)] faultSourceType=[%s]",
												type, header.getDisplayName(), faultSourceType));
							}
							break;
						case NONE:
						default:
							break;
					}
					break;

				case 37: // fault data dictionary name
					// ORDER branches are skipped by hasConflictingFilters when this filter has a
					// value, and their joins have no data_dictionary alias.
					switch (faultSourceType) {
						case ORDER_ITEM:
						case TASK:
							if ( operation instanceof CompareOperation ) {
								CompareOperation compareOperation =
										(CompareOperation) operation;
								String value = compareOperation.getValue()
										.getValue();
								if ( !StringUtils.isEmpty(value) ) {
									whereClause.append(" AND lower(data_dictionary" +
											".data_dictionary_mnemonic) LIKE " +
											replaceWildCharAndQuote(value.toLowerCase()));
								}
							} else {
								throw new ParameterException(
										String.format("Invalid filter operation for " + "header=[%s(%s)] faultSourceType=[%s]",
												type, header.getDisplayName(), faultSourceType));
							}
							break;
						case NONE:
						case ORDER:
						default:
							break;
					}
					break;

				case 38: // fault fulfillment state value
					// TASK branches are skipped by hasConflictingFilters when this filter has a
					// value, and their joins have no order_item_fulfillment_state alias.
					switch (faultSourceType) {
						case ORDER:
						case ORDER_ITEM:
							if ( operation instanceof CompareOperation ) {
								CompareOperation compareOperation =
										(CompareOperation) operation;
								String value = compareOperation.getValue()
										.getValue();
								if ( !StringUtils.isEmpty(value) ) {
									whereClause.append(" AND lower(order_item_fulfillment_state" +
											".node_value_text) LIKE " + replaceWildCharAndQuote
											(value.toLowerCase()));
								}
							} else {
								throw new ParameterException(
										String.format("Invalid filter operation for " + "header=[%s(%s)] faultSourceType=[%s]",
												type, header.getDisplayName(), faultSourceType));
							}
							break;
						case NONE:
						case TASK:
						default:
							break;
					}
					break;

				case 39: // has failure
					if ( operation instanceof CompareOperation ) {
						CompareOperation compareOperation =
								(CompareOperation) operation;
						String value = compareOperation.getValue()
								.getValue();
						// A blank value adds nothing. The value is tried as a wildcard pattern
						// against "true" first, then "false"; anything else goes through
						// BooleanUtils.toBoolean, which yields false for unrecognised text.
						if ( StringUtils.isNotBlank(value) ) {
							if ( CommonStringUtil.matchesWildcards(true + StringUtils.EMPTY,
									StringUtils.lowerCase(value)) ) {
								whereClause.append(" AND " + createHasFailureFilter(true));
							} else if ( CommonStringUtil.matchesWildcards(false + StringUtils.EMPTY,
									StringUtils.lowerCase(value)) ) {
								whereClause.append(" AND " + createHasFailureFilter(false));
							} else {
								whereClause.append(" AND " +
										createHasFailureFilter(BooleanUtils.toBoolean(value)));
							}
						}
					} else {
						throw new ParameterException(
								String.format("Invalid filter operation for header=[%s(%s)]",
										type, header.getDisplayName()));
					}
					break;
				default:
					// Any other fixed type is rejected and, through the catch, dropped.
					throw new ParameterException(
							"invalid type for fixed header " + header.getDisplayName() + " in Filtered " + "Header list");
			}
			// Header conditions of separate filters are ANDed.
			if ( tmpHeaderStartClause.length() > 0 ) {
				if ( fxHeaderStartClause.length() > 0 ) {
					fxHeaderStartClause.append(" and ");
				}
				fxHeaderStartClause.append(tmpHeaderStartClause);
			}
			if ( !tmpFixedHeaderStartParameters.isEmpty() ) {
				fxHeaderStartParameters.addAll(tmpFixedHeaderStartParameters);
			}
		} catch (ParameterException pe) {
			// Nothing from tmpHeaderStartClause or its values has been merged at this point, so
			// only whereClause needs restoring.
			log.debug(pe.getMessage());
			//revert previously generated where clause
			whereClause = new StringBuilder(originalWhereClause);
		}
	}

	private void addFlexibleHeaderFilter(UserInfo userInfo,
            final Filter filter,
            final CartridgeDef cartridge,
            final StringBuilder whereClause,
            final StringBuilder flexHeaderDataInstanceClause,
            final int flexHeaderFilterCount) {

		// Writes two conditions for one flexible filter and one cartridge: a package-call test on
		// header.order_seq_id into whereClause, ORed with other cartridges, and a test on alias
		// oiN into flexHeaderDataInstanceClause. The starting length is saved so any exception can
		// cut the where text back.
		int currentWhereClauseLength = whereClause.length();
		StringBuilder tmpHeaderStartClause = new StringBuilder(200);
		try {
			FlexibleHeader header = (FlexibleHeader) filter.getFilterType()
					.getHeader();

			// If the cartridge has its own version of the header with the same type, use it so that the node ID/path
			// ID pair belong to that cartridge.
			FlexibleHeader userHeader = userInfo.getFlexibleHeader(header.getMnemonicPath(), cartridge.getID());
			if ( (userHeader != null) && (userHeader.getType() == header.getType()) ) {
				header = userHeader;
			}

			// Node and path IDs become the second and third arguments of each package call.
			long nodeId = header.getNodeID();
			Long pathId = header.getPathId();
			String pathIdString = "," + pathId;
			Operation operation = filter.getOperation();
			int dataType = header.getType();

			// The instance test uses the destination node when there is one, else the header's
			// node.
			Long destNodeId = getReferenceDestination(nodeId);

            String addPackageStringGet;
			String addPackageStringExistsLng;
			String addPackageStringExistsBetween;
			String addPackageStringExistsEqual;
			String addPackageStringExistsLike;
			String addPackageStringGetIn;

			// Types 2 and 6 use the numeric package functions and node_value_num; the listed text
			// types use the text functions and node_value_text_upper; any other type throws and
			// the filter is dropped for this cartridge. Numeric types have no LIKE function.
			switch (dataType) {
				// numeric types
				case 2:
				case 6:
					addPackageStringGet = " AND " +
							"OM_ORDINST_VALUE_PKG.get_node_number_value(header" +
							".order_seq_id,";
					addPackageStringExistsLng = " AND " + "OM_ORDINST_VALUE_PKG.exist_number_value_less_n_equ(header" +
							".order_seq_id,";
					addPackageStringExistsBetween =
							" AND " + "OM_ORDINST" +
									"_VALUE_PKG.exist_node_num_value_between(header" +
									".order_seq_id,";
					addPackageStringExistsEqual =
							" AND " + "OM_ORDINST_VALUE_PKG" + ".exist_number_value_equal(header" + ".order_seq_id,";
                    addPackageStringExistsLike = "";
					addPackageStringGetIn = " " + "OM_ORDINST_VALUE_PKG" + ".exist_number_value_equal" +
							"(" + "header.order_seq_id,";
					break;
				// text types
				case 3:
				case 5:
				case 7:
				case 9:
				case 10:
				case 11:
					addPackageStringGet = " AND " + "OM_ORDINST_VALUE_PKG.get_node_text_value(header" +
							".order_seq_id,";
					addPackageStringExistsLng = " AND " + "OM_ORDINST_VALUE_PKG.exist_text_value_less_n_equal" +
							"(header.order_seq_id,";
					addPackageStringExistsBetween =
							" AND " + "OM_ORDINST_VALUE_PKG" + ".exist_node_text_value_between(header.order_seq_id,";
					addPackageStringExistsEqual = " AND " + "OM_ORDINST_VALUE_PKG.exist_text_value_equal" +
							"(header.order_seq_id,";
					addPackageStringExistsLike = " AND "
							+ "OM_ORDINST_VALUE_PKG" +
							".exist_node_text_value_like"
							+ "(header.order_seq_id,";
					addPackageStringGetIn = " " + "OM_ORDINST_VALUE_PKG" +
							".exist_text_value_equal(header.order_seq_id,";
					break;
				default:
					throw new RuntimeException("Unsupported flex header filter data type[" + DataType
							.typeCode[dataType] + "]");
			}

			// Alias of this filter's om_order_instance table in the subquery formSQL builds.
			String oiTablePrefix = "oi" + flexHeaderFilterCount + ".";
			if ( whereClause.length() > 0 ) {
				whereClause.append(" OR ");
			}
			// Example for cartridge 5, node 101, path 7 and a numeric compare of 42: (
			// header.cartridge_id=5 AND
			// OM_ORDINST_VALUE_PKG.exist_number_value_equal(header.order_seq_id,101,7,flow.coord_set_id,42)
			// IS NOT NULL).
			whereClause.append("(" + " header.cartridge_id=" + cartridge.getID());

			tmpHeaderStartClause.append("(");
			if ( operation instanceof CompareOperation ) {
				CompareOperation compareOperation = (CompareOperation) operation;
				String value = compareOperation.getValue()
						.getValue();
				boolean valueIsWildCard = FilterUtil.containsOMSWilcard(value);
				// An empty value matches orders where the node has no value. The instance condition
				// is then always true.
				if ( (value == null) || "".equals(value) ) {
					whereClause.append(addPackageStringGet + nodeId + pathIdString +
							NULL_SQL);
				} else if ( valueIsWildCard ) {
					// Wildcard values use the LIKE package function and an upper-cased LIKE on the
					// instance text, escaped with a backslash.
					whereClause
							.append(addPackageStringExistsLike + nodeId +
									pathIdString + NOT_NULL_SQL_PART1 + replaceWildCharAndQuote(value)
									.toUpperCase() + NOT_NULL_SQL_PART2);
					tmpHeaderStartClause
							.append(oiTablePrefix + "node_value_text_upper like " +
									replaceWildCharAndQuote(value).toUpperCase() +
									" ESCAPE '\\'");
				} else if ( dataType != 6 && dataType != 2 ) {
					whereClause
							.append(addPackageStringExistsEqual + nodeId +
									pathIdString + NOT_NULL_SQL_PART1 + convertString2Oracle(value)
									.toUpperCase() + NOT_NULL_SQL_PART2);
					tmpHeaderStartClause.append(oiTablePrefix + "node_value_text_upper =" +
							convertString2Oracle(value)
									.toUpperCase());
				} else {
					// Numeric values are inlined as plain decimal literals, so a non-numeric value
					// throws and the filter is dropped for this cartridge.
					whereClause
							.append(addPackageStringExistsEqual +
									nodeId + pathIdString +
									NOT_NULL_NUM_SQL_PART1 + toNumericLiteral(value)
									+ NOT_NULL_NUM_SQL_PART2);
					tmpHeaderStartClause.append(oiTablePrefix + "node_value_num =" +
							toNumericLiteral(value));
				}
			} else if ( operation instanceof LessThanOperation ) {
				LessThanOperation lessThanOperation = (LessThanOperation) operation;
				String value = lessThanOperation.getValue()
						.getValue();
				if ( dataType != 6 && dataType != 2 ) {
					whereClause.append(addPackageStringExistsLng + nodeId + pathIdString +
							NOT_NULL_SQL_PART1 + convertString2Oracle(value).toUpperCase() +
							NOT_NULL_SQL_PART2);
					tmpHeaderStartClause.append(oiTablePrefix + "node_value_text_upper <='" +
							safeQuote(value).toUpperCase() + "'");
				} else {
					whereClause.append(addPackageStringExistsLng + nodeId + pathIdString +
							NOT_NULL_NUM_SQL_PART1 + toNumericLiteral(value) +
							NOT_NULL_NUM_SQL_PART2);
					tmpHeaderStartClause.append(oiTablePrefix + "node_value_num <=" +
							toNumericLiteral(value));
				}
			} else if ( operation instanceof RangeOperation ) {
				RangeOperation rangeOperation = (RangeOperation) operation;
				String lowerValue = rangeOperation.getLowerBound()
						.getValue();
				String upperValue = rangeOperation.getUpperBound()
						.getValue();
				if ( ((lowerValue == null) || "".equals(lowerValue)) &&
						((upperValue == null) || "".equals(upperValue)) ) {
					whereClause.append(addPackageStringExistsEqual + nodeId + pathIdString +
							NULL_SQL);
					// Odd case; it is a range without a top or bottom. Let's just use NULL_SQL.
				} else if ( dataType != 6 && dataType != 2 ) {
					whereClause.append(addPackageStringExistsBetween + nodeId +
							pathIdString + NOT_NULL_SQL_PART1 + convertString2Oracle(lowerValue)
							.toUpperCase() + "," +
							convertString2Oracle(upperValue).toUpperCase() +
							NOT_NULL_SQL_PART2);
					tmpHeaderStartClause.append(oiTablePrefix + "" +
							"node_value_text_upper between " + convertString2Oracle(lowerValue).toUpperCase()
							+ " and ");
					tmpHeaderStartClause.append(convertString2Oracle(upperValue).toUpperCase());
				} else {
					whereClause.append(addPackageStringExistsBetween + nodeId +
							pathIdString + NOT_NULL_NUM_SQL_PART1 + toNumericLiteral(lowerValue)
							+ "," + toNumericLiteral(upperValue)
							+ NOT_NULL_NUM_SQL_PART2);
					tmpHeaderStartClause.append(oiTablePrefix + "" +
							"node_value_num between " + toNumericLiteral(lowerValue) +
							" and ");
					tmpHeaderStartClause.append(toNumericLiteral(upperValue));
				}
			} else if ( operation instanceof SetOperation ) {
				SetOperation setOperation = (SetOperation) operation;
				Set<Operand> setOperands = setOperation.getOperands();
				// Each operand adds an equality package call followed by " OR "; the last " OR ",
				// four characters, is deleted, while sb collects the same values for one IN list
				// whose trailing comma is cut.
				StringBuilder sb = new StringBuilder();
				whereClause.append(" AND (");
				for (Operand op : setOperands) {
					if ( dataType != 6 && dataType != 2 ) {
						sb.append(convertString2Oracle(op.getValue()).toUpperCase())
								.append(",");
						whereClause
								.append(addPackageStringGetIn + nodeId + pathIdString +
										NOT_NULL_SQL_PART1 + convertString2Oracle(op.getValue())
										.toUpperCase() + NOT_NULL_SQL_PART2 + " OR ");
					} else {
						sb.append(toNumericLiteral(op.getValue())).append(",");
						whereClause
								.append(addPackageStringGetIn + nodeId + pathIdString +
										NOT_NULL_NUM_SQL_PART1 + toNumericLiteral(op.getValue())
										+ NOT_NULL_NUM_SQL_PART2 + " OR ");
					}
				}
				whereClause.delete(whereClause.length() - 4, whereClause.length());
				whereClause.append(" ) ");
				// The numeric types 2 and 6 compare node_value_num, as the package calls above do.
				if ( dataType == 6 || dataType == 2 ) {
					tmpHeaderStartClause
							.append(oiTablePrefix + "node_value_num IN (" + (sb.substring(0, sb.length() - 1)) +
									")");
				} else {
					tmpHeaderStartClause
							.append(oiTablePrefix + "node_value_text_upper IN (" + (sb.substring(0,
									sb.length() - 1)) + ")");
				}
			}
			whereClause.append(")");
			// Length 1 means only the opening parenthesis was written, as for an empty compare or
			// empty range, so the instance test becomes "(1=1 ) "; otherwise it is also pinned to
			// the node and to node type 'V'.
			if ( tmpHeaderStartClause.length() > 1 ) {
				tmpHeaderStartClause.append(" and " + oiTablePrefix + "order_node_id = " +
						(destNodeId != null ? destNodeId : nodeId) + " and " + oiTablePrefix + "order_node_type ='V'");
			} else {
				tmpHeaderStartClause.append("1=1");
			}
			tmpHeaderStartClause.append(" ) ");

			// Conditions for separate cartridges are ORed.
			if ( flexHeaderDataInstanceClause.length() > 0 ) {
				flexHeaderDataInstanceClause.append(" OR ");
			}

			flexHeaderDataInstanceClause.append(tmpHeaderStartClause);
		} catch (Exception pe) {
			// flexHeaderDataInstanceClause is appended only on success, so cutting whereClause
			// back keeps both outputs consistent.
			log.error("Cannot add flexible header filter '" + filter + "' to cartridge '" + cartridge + "'.", pe);
			// revert the partially generated where clause
			whereClause.setLength(currentWhereClauseLength);
		}
	}

	private void reset(Collection<CartridgeDef> cartridges, SqlSelect sqlSelect) {
		// UNION branches keep earlier bind values, because the whole statement is bound from one
		// builder.
		if ( sqlSelect != SqlSelect.UNION_SELECT_UNIQUE && sqlSelect != SqlSelect.UNION_SELECT ) {
			queryParamBuilder.reset();
		}
		whereClauseParamBuilder.reset();
		flHeaderStartParamBuilder.reset();
		fxHeaderStartParameters.clear();

		StringBuilder selectBuffer = new StringBuilder();
		// SELECT and SELECT_UNIQUE open a "SELECT * FROM (" that formSQL closes with its rownum
		// cap; the UNION forms continue the statement of an earlier branch.
		switch (sqlSelect) {
			case SELECT:
				selectBuffer.append("SELECT * FROM (SELECT ");
				break;
			case SELECT_UNIQUE:
				selectBuffer.append("SELECT * FROM (SELECT UNIQUE ");
				break;
			case UNION_SELECT_UNIQUE:
				selectBuffer.append("UNION SELECT UNIQUE ");
				break;
			case UNION_SELECT:
				selectBuffer.append("UNION SELECT ");
				break;
			default:
				log.warn(String.format("Unknown SQL select type = [%s]", sqlSelect));
				break;
		}

		HintProvider hintProvider = getUserInfo().getMetaData().getHintProvider();
		if ( hintProvider.hasQueryListHint() ) {
			final String hintText = hintProvider.getQueryListHint().getText();
			selectBuffer.append("/*+ ").append(hintText).append(" */ ");
		}

		selectBuffer.append(DEFAULT_SELECT_CLAUSE);

		selectClause.setLength(0);
		sortedColumns.setLength(0);
		selectClause.append(selectBuffer);

		fromTables.clear();

		whereClause.setLength(0);
		// populate whereclause with cartridge id
		if ( sqlSelect == SqlSelect.SELECT_UNIQUE || sqlSelect == SqlSelect.UNION_SELECT_UNIQUE ) {
			whereClause.append(DEFAULT_WHERE_CLAUSE);
			for (Long cartridgeId : toCartridgeIdCollection(cartridges)) {
				whereClause.append(cartridgeId);
				whereClause.append(",");
			}
			whereClause.deleteCharAt(whereClause.length() - 1);
			whereClause.append(") ");
		}

		with.setLength(0);
        fxHeaderStartClause.setLength(0);
        flHeaderStartClause.setLength(0);
        flexHeaderFilterCount = 0;

		flHeadervaluPkgClause.setLength(0);

		aliasMap.clear();
		// Seeds alias entries for the default columns c1, c2, c3, c5 and c6.
		aliasMap.put("c0/0", "c1");
		aliasMap.put("c1/0", "c2");
		aliasMap.put("c19/0", "c3");
		aliasMap.put("c14/0", "c5");
		aliasMap.put("c12/0", "c6");

		// Matches the twelve default columns.
		colCount = 12;
		clearFlexHeaderList();
		this.ancestorNodeIdIsParentMap.clear();
		this.commonAncestorGroups.clear();
	}

	@Override
	public void prepareStatement(PreparedStatement statement) throws SQLException {
		// Binds this class's values first, in the order collected, then lets the parent add its
		// own.
		queryParamBuilder.prepareStatement(statement);
		super.prepareStatement(statement);
	}

	@Override
	protected TablePreferences getTablePreferences() {
		return getPreferences().getQueryPreferences();
	}

	@Override
	protected int getMaxRows() {
		int maxRows;
		// Example: a requested 500 with a threshold of 200 gives 200; when the threshold parameter
		// is missing, the requested value serves as its own cap. Without a requested maximum,
		// max_query_rows is used, or Integer.MAX_VALUE when that is missing too.
		if ( query.isMaxRowsSet() ) {
			// the requested maximum is capped by the configured threshold
			maxRows = Math.min(query.getMaxRows(), getUserInfo().getMetaData().getParameterAsInt("oracle.communications.ordermanagement.ws.FindOrderRequest.FindOrderMaxOrderThreshold", query.getMaxRows()));
		} else {
			maxRows = getUserInfo().getMetaData().getParameterAsInt("max_query_rows", Integer.MAX_VALUE);
		}
		return maxRows;
	}

	private StringBuilder appendCommaSeperatedValues(StringBuilder statement, Collection<? extends Object> values) {
		// Writes values as literal text; appendSeparator adds a comma before every value but the
		// first, so 3, 5, 8 become 3,5,8. A null or empty collection writes nothing.
		if ( CollectionUtils.isNotEmpty(values) ) {
			int size = values.size();
			StrBuilder paramListBuilder = new StrBuilder();
			Iterator<? extends Object> valuesIterator = values.iterator();
			for (int i = 0; i < size; ++i) {
				paramListBuilder.appendSeparator(',', i).append(valuesIterator.next());
			}
			statement.append(paramListBuilder.toCharArray());
		}
		return statement;
	}

	/**
	 * Gather and save flex header common ancestor node IDs. Nodes are deemed to be common if they are
	 * ancestors of more than one flex header query object.
	 */
	private void gatherCommonAncestorNodeIdsForFlexHeaders() {
		// For each flexible filter number, walks each cartridge's header up its template parents,
		// stopping before the root, recording which filter numbers lie under each ancestor.
		// Example with one cartridge: filter 1 under nodes 30 then 20, filter 2 under 40 then 20;
		// filter 2's walk finds 20 already seen, so the group [20] is saved.
		List<Long> commonAncestorNodeIdsForFlexHeader = new ArrayList<>();

		if ( log.isTraceEnabled() ) {
			log.trace("gatherCommonAncestorNodeIdsForFlexHeaders() flexHeaderFilterCount: " +
					flexHeaderFilterCount + ", flexHeadersByCartridge size: " + flexHeadersByCartridge.size());
		}
		for (int flexHeaderIndex = 1; flexHeaderIndex <= flexHeaderFilterCount; ++flexHeaderIndex) {
			commonAncestorNodeIdsForFlexHeader.clear();
			for (Long cartridgeID : flexHeadersByCartridge.keySet()) {
				// Relies on every cartridge list holding one header per filter, as
				// addToFlexHeaderList ensures.
				FlexibleHeader flexHeader = this.flexHeadersByCartridge.get(cartridgeID)
						.get(flexHeaderIndex - 1);

				if ( log.isTraceEnabled() ) {
					log.trace("gatherCommonAncestorNodeIdsForFlexHeaders() FL idx: " + flexHeaderIndex + ", cartID"
							+ ": " + cartridgeID + ", header: " + flexHeader.getDisplayName() + ", ID: " + flexHeader.getNodeID());
				}
				MasterOrderTemplateNode parentNode = flexHeader.getMotParent();
				boolean commonAncestorFound = false;
				while (!parentNode.isNodeType(MasterOrderTemplateNode.Type.ROOT)) {
					// Once an ancestor proves common on this walk, further ancestors are still
					// recorded in the map but not added to the group, so the nearest one is kept.
					commonAncestorFound |= gatherSingleAncestorNodeId(parentNode.getNodeID(), flexHeaderIndex,
							commonAncestorFound, commonAncestorNodeIdsForFlexHeader);
					parentNode = parentNode.getMotParent();
				}

				if ( log.isTraceEnabled() ) {
					log.trace("gatherCommonAncestorNodeIdsForFlexHeaders() common ancestor found? " +
							commonAncestorFound);
				}
			}
			// Filters with no shared ancestor add no group.
			if ( commonAncestorNodeIdsForFlexHeader.size() > 0 ) {
				commonAncestorGroups.add(new ArrayList<>(commonAncestorNodeIdsForFlexHeader));
			}
		}
	}

	private boolean isComplexNode(final String complexTypeName, final String complexTypeNs) {
		ComplexTypeManager complexTypeMgr = ComplexTypeResolver.getInstance().getComplexTypeManager();
		complexTypeMgr.getAncestors(complexTypeName, complexTypeNs);
		return complexTypeMgr.isComplexType(complexTypeName, complexTypeNs);
	}

	private boolean gatherSingleAncestorNodeId(long ancestorNodeId,
											   Integer flexHeaderIndex,
											   boolean commonAncestorFound,
											   List<Long> commonAncestorNodeIdsForFlexHeader) {
		// Adds the filter number to the ancestor's list, creating the list on first sight. A
		// repeat sighting, from an earlier filter or another cartridge, makes the ancestor common,
		// and its ID is saved only if none was found earlier on the same walk.
		boolean commonAncestorFoundHere = false;

		List<Integer> flexHeaderIndexList = this.ancestorNodeIdIsParentMap.get(ancestorNodeId);
		if ( flexHeaderIndexList == null ) {
			if ( log.isTraceEnabled() ) {
				log.trace("gatherSingleAncestorNodeId() first time seeing this ancestor node ID: "
						+ ancestorNodeId);
			}
			flexHeaderIndexList = new ArrayList<>();
			flexHeaderIndexList.add(flexHeaderIndex);
			this.ancestorNodeIdIsParentMap.put(ancestorNodeId, flexHeaderIndexList);
		} else { // already seen this ancestor node ID
			if ( log.isTraceEnabled() ) {
				log.trace("gatherSingleAncestorNodeId() seen this node ID before: " + ancestorNodeId);
			}
			flexHeaderIndexList.add(flexHeaderIndex);
			if ( !commonAncestorFound ) {
				log.trace("gatherSingleAncestorNodeId() found a common ancestor here, saving ID into " +
						"commonAncestorNodeIdsForFlexHeader.");
				commonAncestorFoundHere = true;
				commonAncestorNodeIdsForFlexHeader.add(ancestorNodeId);
			}
		}
		return commonAncestorFoundHere;
	}

	/**
	 * Plain flex header subquery generation without a WITH clause.
	 *
	 * @param clausesql subquery statement
	 * @param cartridges collection of the cartridges.
	 */
	private void addFlexHeaderPlainSubQuery(StringBuilder clausesql, Set<CartridgeDef> cartridges) {
		// Joins one om_order_instance alias per flexible filter on order ID and applies the
		// instance conditions. Example with three filters: from oi1, oi2, oi3 where oi1=oi2,
		// oi1=oi3 and oi2=oi3 on order_seq_id, then the conditions; one filter gives no join
		// terms.
		clausesql.append("select distinct oi1.order_seq_id from ");
		for (int counter = 1; counter <= flexHeaderFilterCount; counter++) {
			if ( counter > 1 ) {
				clausesql.append(", ");
			}
			clausesql
					.append("om_order_instance oi")
					.append(counter);
		}
		clausesql.append(" where ");
		int clauseCounter = 0;
		for (int counter = 1; counter <= flexHeaderFilterCount; counter++) {
            String orderSeqAlias = getOrderInstanceOrderSeqColAlias(counter);
            for (int perTableCounter=counter+1; perTableCounter<=flexHeaderFilterCount; perTableCounter++) {
                if ( clauseCounter > 0 ) { clausesql.append(" and "); }
                clausesql.append(" ").append(orderSeqAlias).append("=").append(getOrderInstanceOrderSeqColAlias
                        (perTableCounter));
                clauseCounter++;
            }
		}

		if ( clauseCounter > 0 ) { clausesql.append(" and "); }

		clausesql.append(flHeaderStartClause.toString());
		// Closes the order_seq_id IN list that formSQL opened.
		clausesql.append(")");
		queryParamBuilder.append(flHeaderStartParamBuilder);
		flHeaderStartParamBuilder.reset();

		// Placed after that IN list, the queryable orders filter restricts the derived header
		// table.
		addQueryableOrdersFilter(cartridges, clausesql);
	}

	private void addFlexHeaderWithCommonAncestorSubQuery(StringBuilder clausesql, Set<CartridgeDef> cartridges) {
		// flex_orders holds each matching order with the node index of every filter's instance
		// row, aliased oi_index_N; its FROM and WHERE mirror the plain subquery.
		clausesql.append(" WITH flex_orders AS ( select oi1.order_seq_id");
		for (int counter = 1; counter <= flexHeaderFilterCount; counter++) {
			clausesql.append(", oi").append(counter).append(".order_node_index AS oi_index_").append(counter);
		}
		clausesql.append(" FROM ");

		for (int counter = 1; counter <= flexHeaderFilterCount; counter++) {
			if ( counter > 1 ) {
				clausesql.append(", ");
			}
			clausesql
					.append("om_order_instance oi")
					.append(counter);
		}
		clausesql.append(" where ");
		int clauseCounter = 0;
		for (int counter = 1; counter <= flexHeaderFilterCount; counter++) {
            String orderSeqAlias = getOrderInstanceOrderSeqColAlias(counter);
            for (int perTableCounter=counter+1; perTableCounter<=flexHeaderFilterCount; perTableCounter++) {
                if ( clauseCounter > 0 ) {
                    clausesql.append(" and ");
                }
                clausesql
                    .append(" ").append(orderSeqAlias)
                    .append("=").append(getOrderInstanceOrderSeqColAlias(perTableCounter));
                clauseCounter++;
            }
		}

		if ( clauseCounter > 0 ) { clausesql.append(" and "); }

		clausesql.append(flHeaderStartClause.toString());
		clausesql.append(")");
		queryParamBuilder.append(flHeaderStartParamBuilder);
		flHeaderStartParamBuilder.reset();

		boolean isFirstAncestorGroup = true;
		// One block per common ancestor group, joined by INTERSECT so an order must satisfy every
		// group.
		for (List<Long> commonAncestorGroup : commonAncestorGroups) {
			if ( isFirstAncestorGroup ) {
				isFirstAncestorGroup = false;
			} else {
				clausesql.append(" INTERSECT ");
			}
			clausesql.append(" SELECT DISTINCT order_seq_id FROM ( ");

			// The filter numbers come from the map entry of the group's first ancestor ID.
			List<Integer> flexHeaderIndices = this.ancestorNodeIdIsParentMap.get(commonAncestorGroup.get(0));
			boolean isFirstIndex = true;
			for (Integer flexHeaderIndex : flexHeaderIndices) {
				if ( isFirstIndex ) {
					isFirstIndex = false;
				} else {
					clausesql.append(" INTERSECT ");
				}
				String flHeaderNumber = flexHeaderIndex.toString();
				// For filter N, a hierarchical query starts at that filter's instance row and
				// walks upward, each step moving to the row whose order_node_index is the prior
				// row's parent_node_index. It returns order ID and parent index pairs, so
				// INTERSECT across filters keeps ancestors their rows share within one order;
				// nocycle stops at loops.
				clausesql
						.append("select oix").append(flHeaderNumber).append(".order_seq_id, oix")
						.append(flHeaderNumber).append(".parent_node_index")
						.append(" from om_order_instance oix").append(flHeaderNumber)
						.append(",flex_orders")
						.append(" where (oix").append(flHeaderNumber).append(".order_seq_id = flex_orders"
								+ ".order_seq_id)")
						.append(" start with (oix").append(flHeaderNumber).append(".order_node_index = "
								+ "flex_orders.oi_index_").append(flHeaderNumber)
						.append(") connect by nocycle oix").append(flHeaderNumber)
						.append(".order_node_index = prior oix").append(flHeaderNumber)
						.append(".parent_node_index ");
			}
			// The block is also limited to orders having an instance row whose parent_node_id is
			// one of the group's ancestor IDs, written as literals.
			clausesql.append(" ) block WHERE block.order_seq_id IN ( select ooiw.order_seq_id FROM "
					+ "om_order_instance ooiw WHERE ( ooiw.parent_node_id in (");
			appendCommaSeperatedValues(clausesql, commonAncestorGroup)
					.append(") ) AND (ooiw.order_seq_id = block.order_seq_id) ) ");
		}
		// Closes the order_seq_id IN list opened by formSQL.
		clausesql.append(" ) ");
		addQueryableOrdersFilter(cartridges, clausesql);
	}

	private void formSQLForSearchFaults(Set<CartridgeDef> cartridges, StringBuilder clausesql) throws Exception {
		// count tracks branches actually written: the first opens the statement with SELECT_UNIQUE
		// and later ones continue it with UNION SELECT UNIQUE. Types are visited in enum order, as
		// EnumSet iterates.
		int count = 0;
		for (FaultSourceType faultSourceType : faultSourceTypes) {
			// A branch is skipped when a filter cannot apply to that source. If all are skipped,
			// a select returning no rows is written after the loop.
			if ( hasConflictingFilters(query, faultSourceType) ) {
				continue; // on to the next fault source
			}
			if ( count++ == 0 ) {
				reset(cartridges, SqlSelect.SELECT_UNIQUE);
			} else {
				reset(cartridges, SqlSelect.UNION_SELECT_UNIQUE);
			}

			// Each branch rebuilds columns and filters for its fault source type after reset
			// cleared the per-branch builders.
			generateSelect(query, faultSourceType);
			addFilters(query, cartridges, faultSourceType);

			StringBuilder orderByClause = new StringBuilder();
			PreparedProxy.PreparedStatementParameterBuilder orderByBuilder = new PreparedProxy
					.PreparedStatementParameterBuilder();
			addOrderByClause(sortedColumns, orderByClause, orderByBuilder, cartridges, aliasMap);

			addSelectClause(faultSourceType, clausesql, Enclosure.BEGINNING_ENCLOSURE);
			clausesql.append(" FROM OM_ORDER_HEADER header left outer join om_order_flow flow on (header"
					+ ".order_seq_id=flow.order_seq_id)");
			// Adds the aliases that the fault filters and addFaultSourceTypeFilter refer to.
			addFaultSourceTypeJoins(faultSourceType, clausesql);

			queryParamBuilder.append(whereClauseParamBuilder);
			whereClauseParamBuilder.reset();

			// In fault search addFilters leaves header conditions out of whereClause, so they are
			// added here, with their values following the where-clause values.
			if ( fxHeaderStartClause.length() > 0 ) {
				whereClause.append(" and ");
				whereClause.append(fxHeaderStartClause);
				queryParamBuilder.addParameterValues(fxHeaderStartParameters);
			}

			clausesql.append(whereClause);
			clausesql.append(" ");

			// The ") " closes the coord_set_id group that opens flHeadervaluPkgClause.
			if ( flHeaderStartClause.length() > 0 ) {
				clausesql.append(" AND ");
				clausesql.append(flHeadervaluPkgClause);
				clausesql.append(") ");
			}
			clausesql.append(orderByClause);
			queryParamBuilder.append(orderByBuilder);
			addSelectClause(faultSourceType, clausesql, Enclosure.END_ENCLOSURE);
		}
		if ( count == 0 ) {
			// Opens a derived table that formSQL closes, so the statement returns no rows.
			clausesql.append("SELECT * FROM (SELECT 1 FROM DUAL WHERE 1=2");
		}
	}

	private void addSelectClause(FaultSourceType faultSourceType,
								 StringBuilder sqlClause,
								 Enclosure enclosure) {
		// ORDER rows are reduced to one per order by the rn window and the closing WHERE rn = 1;
		// other types add a constant -1 rn column so every UNION branch has the same columns, and
		// their END_ENCLOSURE writes nothing.
		switch (faultSourceType) {
			case ORDER:
				switch (enclosure) {
					case BEGINNING_ENCLOSURE:
						sqlClause.append("SELECT * FROM (");
						sqlClause.append(selectClause); // SELECT string
						sqlClause.append(sortedColumns);
						sqlClause.append(", row_number() OVER (PARTITION BY header.order_seq_id ORDER BY "
								+ "flow.hist_seq_id DESC) rn");
						break;
					case END_ENCLOSURE:
						sqlClause.append(") WHERE rn = 1");
						break;
				}
				break;
			default:
				switch (enclosure) {
					case BEGINNING_ENCLOSURE:
						sqlClause.append(selectClause); // SELECT string
						sqlClause.append(sortedColumns);
						sqlClause.append(", -1 rn");
						break;
				}
				break;
		}
	}

	private void addFaultSourceTypeJoins(FaultSourceType faultSourceType,
			StringBuilder sqlClause) {
		// Joins the history, instance, dictionary, task or source tables each type's fault filters
		// use; NONE adds no join.
		switch (faultSourceType) {
			case TASK:
				sqlClause.append(" JOIN OM_HIST$ORDER_HEADER hist_header ON (flow.order_seq_id = hist_header.order_seq_id "
						+ "AND flow.task_id = hist_header.task_id AND flow.execution_mode = hist_header.execution_mode)");
				sqlClause.append(" LEFT OUTER JOIN OM_ORDER_INSTANCE order_instance ON (hist_header.component_node_index = order_instance.order_node_index)");
				sqlClause.append(" LEFT OUTER JOIN OM_ORDER_DATA_DICTIONARY data_dictionary ON "
						+ "(order_instance.data_dictionary_id = data_dictionary.data_dictionary_id)");
				sqlClause.append(" JOIN OM_TASK task ON (flow.task_id = task.task_id)");
				break;
			case ORDER_ITEM:
				sqlClause.append(" JOIN OM_HIST$ORDER_HEADER hist_header ON (header.order_seq_id = hist_header" +
						".order_seq_id  AND flow.task_id = hist_header.task_id AND flow.execution_mode = " +
						"hist_header.execution_mode)");
				sqlClause.append(" JOIN OM_ORDER_INSTANCE order_instance ON (hist_header.order_seq_id = " +
						"order_instance.order_seq_id)");

				Collection<Long> orderItemFulfillmentStateNodeIds = getUserInfo().getQueryableOrderItemNodeIds(UserInfo.RequestSource.QUERY,
						ControlDataMnemonic.ORDER_ITEM_FULFILLMENT_STATE);
				// An empty node ID list is replaced by MetaData.INVALID_ORDER_NODE_ID so the IN
				// list is never empty.
				String orderItemFulfillmentStateNodeIdString = orderItemFulfillmentStateNodeIds.isEmpty()
						? Long.toString(MetaData.INVALID_ORDER_NODE_ID) : StringUtils.join(orderItemFulfillmentStateNodeIds, ",");
				sqlClause.append(String.format(" LEFT JOIN OM_ORDER_INSTANCE order_item_fulfillment_state "
								+ "ON (order_instance.parent_node_index = order_item_fulfillment_state.parent_node_index "
								+ "AND order_item_fulfillment_state.order_node_id IN (%s))",
						orderItemFulfillmentStateNodeIdString));

				Collection<Long> orderItemNameNodeIds = getUserInfo().getQueryableOrderItemNodeIds(UserInfo.RequestSource.QUERY,
						ControlDataMnemonic.ORDER_ITEM_NAME);
				String orderItemNameNodeIdString = orderItemNameNodeIds.isEmpty()
						? Long.toString(MetaData.INVALID_ORDER_NODE_ID) : StringUtils.join(orderItemNameNodeIds, ",");
				sqlClause.append(String.format(" LEFT JOIN OM_ORDER_INSTANCE order_item_name "
								+ "ON (order_instance.parent_node_index = order_item_name.parent_node_index "
								+ "AND order_item_name.order_node_id IN (%s))",
						orderItemNameNodeIdString));
				sqlClause.append(" JOIN OM_ORDER_INSTANCE order_component ON (hist_header.component_node_index = order_component.order_node_index)");
				sqlClause.append(" JOIN OM_ORDER_DATA_DICTIONARY data_dictionary ON (order_component"
						+ ".data_dictionary_id = data_dictionary.data_dictionary_id)");
				break;
			case ORDER:
				sqlClause.append(" JOIN OM_ORDER_SOURCE order_source ON (header.ORDER_SOURCE_ID = order_source"
						+ ".order_source_id)");
				Collection<Long> orderFulfillmentStateNodeIds = getUserInfo().getQueryableOrderItemNodeIds(UserInfo.RequestSource.QUERY,
						ControlDataMnemonic.ORDER_FULFILLMENT_STATE);
				String orderFulfillmentStateNodeIdString = orderFulfillmentStateNodeIds.isEmpty()
						? Long.toString(MetaData.INVALID_ORDER_NODE_ID) : StringUtils.join(orderFulfillmentStateNodeIds, ",");
				sqlClause.append(String.format(" LEFT JOIN OM_ORDER_INSTANCE order_item_fulfillment_state ON "
								+ "(header.order_seq_id = order_item_fulfillment_state.order_seq_id AND "
								+ "order_item_fulfillment_state.order_node_id IN (%s))",
						orderFulfillmentStateNodeIdString));
				break;
		}
	}

	private void addFaultSourceTypeFilter(FaultSourceType faultSourceType) {
		// Restricts each branch to rows of its kind: TASK and ORDER_ITEM to the listed execution
		// modes, ORDER_ITEM also to instance values containing FAIL on processing-state nodes,
		// ORDER to order state 10; NONE adds nothing.
		switch (faultSourceType) {
			case TASK:
				whereClause.append(" AND flow.execution_mode IN ('V','E','B','S')");
				break;
			case ORDER_ITEM:
				Collection<Long> orderItemProcessingStateNodeIds = getUserInfo().getQueryableOrderItemNodeIds(UserInfo.RequestSource.QUERY,
						ControlDataMnemonic.ORDER_ITEM_PROCESSING_STATE);
				String orderItemProcessingStateNodeIdString = orderItemProcessingStateNodeIds.isEmpty()
						? Long.toString(MetaData.INVALID_ORDER_NODE_ID) : StringUtils.join(orderItemProcessingStateNodeIds, ",");
				whereClause.append(" AND flow.execution_mode IN ('V','E','B','S')");
				whereClause.append(" AND order_instance.node_value_text_upper LIKE '%FAIL%'");
				whereClause.append(String.format(" AND order_instance.order_node_id IN (%s)",
						orderItemProcessingStateNodeIdString));
				break;
			case ORDER:
				whereClause.append(" AND header.ord_state_id = 10");
				break;
		}
	}

	private void checkForSearchFaults() {
		// Finds the first filter on fixed type 35 and adds the fault source type of each operand;
		// the filter's operation is cast to SetOperation, and duplicates collapse in the EnumSet.
		Filter sourceTypeFilter = (Filter) CollectionUtils.find(query.getFilters(), new Predicate<Filter>() {
			@Override
			public boolean evaluate(Filter filter) {
				Header header = filter.getFilterType().getHeader();
				if ( header instanceof FixedHeader
						&& ((FixedHeader) header).getFixedType() == 35 ) { // fault source type
					return true;
				}
				return false;
			}
		});

		if ( sourceTypeFilter != null ) {
			for (Operand operand : ((SetOperation) sourceTypeFilter.getOperation()).getOperands()) {
				faultSourceTypes.add(FaultSourceType.getFaultSourceType(operand.getValue()));
			}
		}
	}

	private boolean hasConflictingFilters(Query query, FaultSourceType faultSourceType) {
		// True when a branch type cannot use a filter that has a value: fixed type 37 for ORDER,
		// or 38 for TASK. The first such compare filter for the branch type decides the result.
		for (Filter filter : query.getFilters()) {
			Header header = filter.getFilterType().getHeader();
			Operation operation = filter.getOperation();
			if ( header instanceof FixedHeader ) {
				switch (((FixedHeader) header).getFixedType()) {
					case 37: // fault data dictionary name
						if ( faultSourceType == FaultSourceType.ORDER && operation instanceof CompareOperation ) {
							return StringUtils.isNotEmpty(((CompareOperation) operation).getValue().getValue());
						}
						break;
					case 38: // fault fulfillment state value
						if ( faultSourceType == FaultSourceType.TASK
								&& operation instanceof CompareOperation ) {
							return StringUtils.isNotEmpty(((CompareOperation) operation).getValue().getValue());
						}
						break;
				}
			}
		}
		return false;
	}

	private boolean isSearchFaultsEnabled() {
		// Any fault source type turns on fault search.
		return !faultSourceTypes.isEmpty();
	}

	/**
	 * Statement openings written by reset; only the UNION forms keep earlier bind values.
	 */
	private enum SqlSelect {
		SELECT,
		SELECT_UNIQUE,
		UNION_SELECT_UNIQUE,
		UNION_SELECT
	}

	/**
	 * Whether addSelectClause writes the start or the end of a fault branch.
	 */
	private enum Enclosure {
		BEGINNING_ENCLOSURE,
		END_ENCLOSURE
	}
}
