/*
 * Builds and runs the Oracle SQL behind a user's worklist. The query returns task rows from
 * OM_ORDER_FLOW, limited to tasks the user's workgroups may handle in the cartridges they can
 * query, narrowed by the user's preference filters and two optional temporary filters, then sorted
 * and capped at a row limit. formSQL first picks a query shape with determineQueryType, then reset
 * seeds the shared column, FROM and WHERE buffers, and the filter methods append SQL fragments
 * together with their bind values in text order. Fixed-header filters go through
 * processFixedHeaderFilter into a FixedHeaderFilterProcessor, which either writes SQL
 * (FixedHeaderFilterBuilder) or only detects use of the header table
 * (FixedHeaderFilterPreProcessor). The finished text is cached in sql until execute clears it, and
 * prepareStatement binds the collected values before the superclass binds its own.
 */
package com.brivanex.oms.handler.worklist;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.FixedHeaderDataType;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.filter.FilterUtil;
import com.brivanex.oms.model.lists.AbstractListProxy;
import com.brivanex.oms.model.order.TaskExecutionMode;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.util.StringUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.datadictionary.FlexibleHeader;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.model.datadictionary.UserState;
import oracle.communications.ordermanagement.model.filter.Filter;
import oracle.communications.ordermanagement.model.filter.FilterOperator;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.userinfo.preferences.Preferences;
import oracle.communications.ordermanagement.userinfo.preferences.TablePreferences;
import oracle.communications.ordermanagement.util.CommonStringUtil;
import oracle.communications.ordermanagement.workgroup.Workgroup;
import oracle.communications.ordermanagement.workgroup.WorklistFilter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Worklist Proxy
 *
 * 
 */
public class WorklistProxyWithBind extends AbstractListProxy {
	/**
	 * FROM entries are kept as full "table alias" strings so formSQL can recognise
	 * DEFAULT_FROM_CLAUSE and FLOW_USER_WORKGRP by equality when it assembles the FROM clause and
	 * turns them into an outer join.
	 */
	private static final String DEFAULT_FROM_CLAUSE = "OM_ORDER_FLOW flow";
	private static final String FLOW_USER_WORKGRP = "OM_USER_WORKGROUP flow_user_workgrp";
	private static final String TASK_WORKGROUP_FROM_CLAUSE = "OM_TASK_WORKGROUP taskworkgrp";

	/**
	 * Common table expression listing each task and task type reachable through any of the user's
	 * workgroups in the permitted cartridges, with all its granted execution modes merged by
	 * aggt_bitor into one value. Its two ? markers are bound first by reset: the user name, then
	 * the cartridge ids as an OM_T_OM_LONGS collection tested with member of.
	 */
	private static final String PERMITTED_TASK_WORKGROUP =
			"permitted_taskworkgrp as (" +
			  "select task_id, task_type, aggt_bitor(execution_modes) execution_modes from ("+
			    "select distinct t.task_id, t.task_type, t.execution_modes from om_user_workgroup u, om_task_workgroup t " +
			    "where u.username = ? and " +
			      "t.workgroup_id = u.workgroup_id and " +
			      "t.cartridge_id member of ?"+
			    ") group by task_id, task_type" +
			  ") ";

	/**
	 * Join condition that ties each flow row to the permitted_taskworkgrp row with the same task
	 * and type, keeping it only when om_const_pkg.in_execution_mode returns 1 for the row's mode
	 * against the merged modes. It has no ? markers, so reset can add it with plain append.
	 */
	private static final String WORKGROUP_TASK_FILTER =
		" flow.task_id = permitted_taskworkgrp.task_id " +
		"and flow.task_type = permitted_taskworkgrp.task_type " +
		"and(select om_const_pkg.in_execution_mode(flow.execution_mode, permitted_taskworkgrp.execution_modes) from dual) = 1";

	private static final Log LOG = LogFactory.getLog(WorklistProxyWithBind.class);

	/**
	 * Columns every worklist query selects, plus those needed for sorting. Each is emitted as
	 * "<columnSql> c<ordinal>", so the declaration position fixes the alias: ORDER_ID is ordinal 1
	 * and becomes "flow.order_seq_id c1". Reordering or inserting constants changes every alias.
	 * The empty constant holds ordinal 0 and is skipped by addMandatoryColumn.
	 */
	public enum FixedHeaderColumns {
		empty(""),
		// Mandatory Columns:
		ORDER_ID("flow.order_seq_id", 0),
		ORDER_HIST_ID("flow.hist_seq_id", 1),
		NUMBER_OF_REMARKS("header.num_remarks", 19),
		TASK_STATE_ID("flow.state_id", 11),
		USERNAME("flow.username", 14),
		TASK_STARTED_DATE("flow.date_pos_started", 12),
		// (preferences) Sorting Columns:
		ORDER_TYPE_ID("header.order_type_id"),
		ORDER_SOURCE_ID("header.order_source_id"),
		CARTRIDGE_ID("header.cartridge_id"),
		COORD_SET_ID("flow.coord_set_id"),
		EXECUTION_MODE("flow.execution_mode"),
		TASK_ID("flow.task_id");

		/**
		 * SQL expression selected for the column; a "flow." prefix decides whether it also goes
		 * into the flow-first subquery.
		 */
		String columnSql;
		/**
		 * Fixed-header type used to build the alias key "c<type>/0"; the one-argument constructor
		 * sets it to -1.
		 */
		int fixedHeaderDataType;

		FixedHeaderColumns(String columnSql, int fixedHeaderDataType) {
			this.columnSql = columnSql;
			this.fixedHeaderDataType = fixedHeaderDataType;
		}

		FixedHeaderColumns(String columnSql) {
			this(columnSql, -1);
		}
	}
	/**
	 * Unaliased flow.* expressions selected inside the flow CTE in WORKLIST_OPTIMIZED_FLOW_1ST
	 * mode; not used in the other shape.
	 */
	private final StringBuilder flowSubqueryColumnList = new StringBuilder(400);
	/**
	 * Aliased select list: the inner select list in WORKLIST mode, the outer select over flow and
	 * header in flow-first mode.
	 */
	private final StringBuilder columnList = new StringBuilder(400);
	/**
	 * Extra select expressions for the sorted header, which formSQL appends after the order-by
	 * column.
	 */
	private final StringBuilder sortedColumns = new StringBuilder();
	/**
	 * Holds PERMITTED_TASK_WORKGROUP after reset; formSQL adds it to the WITH clause.
	 */
	private final StringBuilder permittedTaskworkgrp = new StringBuilder(100);
	/**
	 * CTE text produced while fixed-header columns are added; when it is not empty, formSQL places
	 * it before permittedTaskworkgrp.
	 */
	private final StringBuilder with = new StringBuilder(200);
	private final StringBuilder hintString = new StringBuilder(100); // Optimiser hint.
	/**
	 * Insertion-ordered table list. reset adds OM_ORDER_FLOW first, which formSQL relies on to
	 * place the optional outer join right after it, and the set absorbs repeated additions when
	 * several filters need the same table.
	 */
	private final Set<String> from = new LinkedHashSet<String>();
	/**
	 * Conditions on om_order_instance rows from flexible-header filters; addHeaderFilters later
	 * wraps them into an IN subquery that opens the WHERE clause.
	 */
	private final PreparedProxy.StringBuilderWithBinds flexHeaderWithBinds = new PreparedProxy.StringBuilderWithBinds();
	/**
	 * Main WHERE text and its bind values. Every filter method appends here, so each fragment's
	 * values stay in the same order as its ? markers.
	 */
	private final PreparedProxy.StringBuilderWithBinds whereWithBinds = new PreparedProxy.StringBuilderWithBinds();
	/**
	 * Cached statement; formSQL rebuilds it only when it is null, and execute sets it back to
	 * null.
	 */
	private String sql = null;
	/**
	 * Maps alias keys such as "c0/0" to the select alias, or, for flow columns in flow-first mode,
	 * to the raw column. The map is passed to addOrderByClause.
	 */
	private final Map<String, String> aliasList = new HashMap<String, String>();
	/**
	 * Running count of select columns, threaded through addMandatoryColumn and
	 * addFixedHeaderInColumnList.
	 */
	private int colCount;
	/**
	 * Temporary filters from setContext, applied after the preference filters by
	 * addWorklistTemporaryFilter; a non-empty referenceFilter also forces the WORKLIST query type.
	 */
	private WorklistFilter orderIDFilter, referenceFilter;
	/**
	 * Every bind value of the whole statement in ? order: the two CTE values from reset, then the
	 * order-by column, flexible-header, WHERE and order-by clause values, then the domain id
	 * (flow-first only) and finally the row limit.
	 */
	private final PreparedProxy.PreparedStatementParameterBuilder allQueryParamsBuilder = new PreparedProxy.PreparedStatementParameterBuilder();

	/**
	 * Uses domain id 0 and no temporary filters.
	 */
	public WorklistProxyWithBind(UserInfo userInfo, Preferences pref, Locale locale) throws ParameterException {
		this(userInfo,pref,locale, 0);
	}

   /**
    * setContext with nulls leaves both temporary filters unset; domainId is bound to
    * header.domain_id only in WORKLIST_OPTIMIZED_FLOW_1ST queries.
    */
   public WorklistProxyWithBind(UserInfo userInfo, Preferences pref, Locale locale, long domainId) throws ParameterException {
      super(userInfo, pref, locale, QueryType.WORKLIST);
      setContext(null, null);
      this.domainId = domainId;
   }

	/**
	 * Same as the six-argument form with domain id 0.
	 */
	public WorklistProxyWithBind(UserInfo userInfo, Preferences pref,
			WorklistFilter orderIDFilter, WorklistFilter referenceFilter, Locale locale) throws ParameterException {
	   this(userInfo, pref, orderIDFilter, referenceFilter, locale, 0);
	}

   /**
    * Both filters are kept as given; either may be null, and addWorklistTemporaryFilter ignores a
    * null one or one whose lower value is empty.
    */
   public WorklistProxyWithBind(UserInfo userInfo, Preferences pref, WorklistFilter orderIDFilter, WorklistFilter referenceFilter, Locale locale, long domainId) throws ParameterException {
      super(userInfo, pref, locale, QueryType.WORKLIST);
      setContext(orderIDFilter, referenceFilter);
      this.domainId = domainId;
   }

	/**
	 * Replaces only the temporary filters; a statement already cached in sql keeps the old filters
	 * until execute clears it.
	 */
	public void setContext(WorklistFilter orderIDFilter, WorklistFilter referenceFilter) throws ParameterException {
		this.orderIDFilter = orderIDFilter;
		this.referenceFilter = referenceFilter;
	}

	/**
	 * Appends one mandatory column to columnList and records its alias key, returning the count
	 * plus one (unchanged for empty). Example in WORKLIST mode: TASK_STATE_ID (ordinal 4, type 11)
	 * adds "flow.state_id c4" and maps "c11/0" to "c4". In flow-first mode the same column also
	 * goes unaliased into flowSubqueryColumnList, and "c11/0" maps to "flow.state_id". Because
	 * queryType is read here, reset must set it before calling this.
	 */
	private int addMandatoryColumn(FixedHeaderColumns column, int currentColCount) {
		if (column == FixedHeaderColumns.empty) {
			return currentColCount;
		}
		if (columnList.length() > 0) {
			columnList.append(", ");
		}
		columnList.append(column.columnSql).append(" c").append(column.ordinal());

		if (column.columnSql.startsWith("flow.") &&
				queryType==QueryType.WORKLIST_OPTIMIZED_FLOW_1ST) {
			if (flowSubqueryColumnList.length()>0) {
				flowSubqueryColumnList.append(", ");
			}
			flowSubqueryColumnList.append(column.columnSql);
			// Every constant built with the one-argument constructor yields the key "c-1/0", so of
			// those only the last one added, TASK_ID, stays in the map.
			aliasList.put(new StringBuilder().append("c").append(column.fixedHeaderDataType).append("/0").toString(), column.columnSql);
		} else {
			aliasList.put(new StringBuilder().append("c").append(column.fixedHeaderDataType).append("/0").toString(), new StringBuilder().append("c").append(column.ordinal()).toString());
		}
		return currentColCount+1;
	}

	/**
	 * Records the same key-to-alias pair as the WORKLIST branch of addMandatoryColumn (ORDER_ID
	 * gives "c0/0" mapped to "c1") without touching any column list.
	 */
	private static void addMandatoryColumnAlias(FixedHeaderColumns column, Map<String, String> aliases) {
		aliases.put(new StringBuilder().append("c").append(column.fixedHeaderDataType).append("/0").toString(), new StringBuilder().append("c").append(column.ordinal()).toString());
	}

	/**
	 * Clears every per-query buffer, then seeds them in a fixed order: the query type, the
	 * mandatory columns, OM_ORDER_FLOW as the first FROM entry, and the two CTE bind values. The
	 * user name must be added before the cartridge ids because PERMITTED_TASK_WORKGROUP binds the
	 * user name first. The base WHERE text comes first, so every later fragment, which starts with
	 * " AND", follows a complete condition.
	 */
	@SuppressWarnings("unchecked")
	private void reset(Collection<CartridgeDef> cartridges) throws ParameterException, SQLException {
		whereWithBinds.reset();
		allQueryParamsBuilder.reset();

		flexHeaderWithBinds.reset();
		with.setLength(0);
		columnList.setLength(0);
		flowSubqueryColumnList.setLength(0);
		permittedTaskworkgrp.setLength(0);
		sortedColumns.setLength(0);
		hintString.setLength(0);
		aliasList.clear();

		from.clear();
		// Decided before the columns are added, since addMandatoryColumn and the header join below
		// depend on it.
		queryType = determineQueryType();

		// values() runs in declaration order and empty is skipped, so twelve columns are added.
		for (FixedHeaderColumns column : FixedHeaderColumns.values()) {
			colCount = addMandatoryColumn(column, colCount);
		}
		from.add(DEFAULT_FROM_CLAUSE);
		allQueryParamsBuilder.addParameterValue(getUserInfo().getName());
		permittedTaskworkgrp.append(PERMITTED_TASK_WORKGROUP);

		// Only the header-joined shape adds OM_ORDER_HEADER here; the flow-first shape joins
		// header outside the flow CTE in formSQL.
		if (queryType==QueryType.WORKLIST) {
			whereWithBinds.append(" header.order_seq_id=flow.order_seq_id and ");
			from.add("OM_ORDER_HEADER header");
		}
		from.add("permitted_taskworkgrp");
		whereWithBinds.append(WORKGROUP_TASK_FILTER);
		allQueryParamsBuilder.addArrayParameterValue("OM_T_OM_LONGS", toCartridgeIdCollection(cartridges));
	}

	/**
	 * Chooses WORKLIST, which joins OM_ORDER_HEADER inside the main query, whenever a filter or
	 * the sort would refer to header.*. Otherwise it chooses WORKLIST_OPTIMIZED_FLOW_1ST, which
	 * filters flow rows in a CTE and joins header afterwards. The checks run in this order: a
	 * partial order-state filter, a non-empty temporary reference filter, each active fixed-header
	 * preference filter, and the sorted fixed-header columns.
	 */
	private QueryType determineQueryType() throws ParameterException, SQLException{
		Collection<OrderState> states = getPreferences().getFilteredOrderStates();
		// Mirrors addOrderStatesFilter, which emits header.ord_state_id exactly when the list is
		// non-empty and smaller than the number of order-state types.
		if (CollectionUtils.isNotEmpty(states) && states.size() < OrderState.Type.values().length) {
			return QueryType.WORKLIST;
		}

		// addReferenceFilter always refers to header.reference_number.
		if (null != this.referenceFilter &&
				this.referenceFilter.getLowerValue().length() > 0) {
			return QueryType.WORKLIST;
		}

		WorklistFilter[] worklistFilters = getPreferences().getWorklistFilters();
		// One preprocessor is shared by all filters; its flag never flips back, and the method
		// returns at the first filter that touches header.
		FixedHeaderFilterPreProcessor processor = new FixedHeaderFilterPreProcessor();
		for (int i = 0; i < worklistFilters.length; ++i) {
			WorklistFilter worklistFilter = worklistFilters[i];
			// Same activity test as addHeaderFilters: an in filter with no values adds no SQL, so
			// it cannot require the header table.
			if (worklistFilter != null
					&& (!worklistFilter.getValues().isEmpty() || worklistFilter.getOperator() != FilterOperator.in) &&
					(worklistFilter.getHeader() instanceof com.brivanex.oms.model.datadictionary.FixedHeader)) {

				// The throwaway set receives any tables the filter would add, so the real from set
				// is left untouched.
				processFixedHeaderFilter(worklistFilter, getUserInfo(), processor, new LinkedHashSet<String>());
				if (processor.getQueryType() == QueryType.WORKLIST) {
					return QueryType.WORKLIST;
				}
			}
		}

		// Job of following is just to get the total sorted fields and see whether it hits the header table.
		int tmpCount = 0;
		// Scratch buffers let addFixedHeaderInColumnList run without touching the real column,
		// FROM or WHERE state, which reset builds later.
		Map<String, String> tmpAliasList = new HashMap<String, String>();
		StringBuilder tmpSortedColumns = new StringBuilder();
		StringBuilder tmpColumnList = new StringBuilder();
		StringBuilder tmpFlowSubqueryColumnList =  new StringBuilder();
		Set<String> tmpFrom = new LinkedHashSet<String>();
		StringBuilder tmpWith = new StringBuilder(200);
		StringBuilder tmpWhere = new StringBuilder(200);

		TablePreferences wlPref = getTablePreferences();
		// Only fixed headers chosen by ifSortBy are tried, and after each one the whole
		// accumulated column list and WHERE text are searched for "header.".
		for (Header header : getHeaderList()) {
			if (header instanceof com.brivanex.oms.model.datadictionary.FixedHeader &&
					ifSortBy(((com.brivanex.oms.model.datadictionary.FixedHeader)header).getFixedType(), getSortedHeader(), wlPref)) {
				tmpCount = addFixedHeaderInColumnList(UserInfo.RequestSource.WORKLIST,
						tmpAliasList, (com.brivanex.oms.model.datadictionary.FixedHeader) header,
						tmpCount, getSortedHeader(),
						tmpSortedColumns, tmpColumnList, tmpFlowSubqueryColumnList,
						tmpFrom, tmpWith, tmpWhere);
				if (tmpColumnList.indexOf("header.")>=0 ||
						tmpWhere.indexOf("header.")>=0) {
					return QueryType.WORKLIST;
				}
			}
		}

		// No filter or sort needs header, so flow rows can be filtered before the header join.
		return QueryType.WORKLIST_OPTIMIZED_FLOW_1ST;
	}

	/**
	 * Generate the SQL statement
	 *
	 * @return SQL statement to execute
	 * @throws Exception
	 */
	@Override
	public String formSQL() throws Exception {
		// Builds the statement only when none is cached, so repeated calls before execute return
		// the same text and do not add bind values twice.
		if (sql == null) {
			// check if user information is available
			if ((getUserInfo() == null) || (getPreferences() == null) || (getTablePreferences()==null) || StringUtils.isBlank(getUserInfo().getName()))
				throw new ParameterException("UserInfo, Preferences or UserID may be null");

			// build list of cartridges that user can access
			final Collection<CartridgeDef> cartridges = getUserInfo().getQueryableCartridges(UserInfo.RequestSource.WORKLIST);
			final StringBuilder mainQuerySQL = new StringBuilder(1000);

			// Probes each queryable cartridge on its own: it becomes a candidate only when
			// addTasksFilter reports qualifying tasks for it, and cartridge id 0 is never probed.
			// A user without workgroups gets no candidates. reset clears whereWithBinds
			// afterwards, so nothing these probes write to it remains.
			Collection<CartridgeDef> potentialCartridges = new ArrayList<CartridgeDef>(cartridges.size());
			Set<Workgroup> wkgrpSet = getUserInfo().getWorkgroups();
			if (!CollectionUtils.isEmpty(wkgrpSet)) {
				for (CartridgeDef cartridge : cartridges) {

					// skip cartridge with ID 0
					if (cartridge.getID()==0L)
						continue;

					Collection<CartridgeDef> currentCartridge = new ArrayList<CartridgeDef>(1);
					currentCartridge.add(cartridge);
					if (addTasksFilter(currentCartridge))
						potentialCartridges.add(cartridge);
				}
			}

			// check if there are any filters that affects cartridges
			WorklistFilter[] wlFilters = getPreferences().getWorklistFilters();
			// Each preference filter is converted to a generic Filter so getCartridgesFromFilter
			// can narrow the candidates; with no filters all candidates are kept.
			Collection<Filter> filters = new ArrayList<Filter>();
			for (int i = 0; i < wlFilters.length; ++i) {
				WorklistFilter wlFilter = wlFilters[i];
				if (wlFilter != null) {
					filters.add(wlFilter.toFilter(FilterUtil.getFilterTypeForHeader(wlFilter.getHeader(), getUserInfo(), UserInfo.RequestSource.WORKLIST)));
				}
			}

			Collection<CartridgeDef> targetCartridges;
			if (!filters.isEmpty())
				targetCartridges = new HashSet<CartridgeDef>(getCartridgesFromFilter(filters, potentialCartridges, UserInfo.RequestSource.WORKLIST));
			else
				targetCartridges = potentialCartridges;

			// With no target cartridge the statement yields no rows and has no binds, and reset is
			// not called.
			if (CollectionUtils.isNotEmpty(targetCartridges)) {
				reset(targetCartridges);
				// Selected fixed headers add their columns, sort expressions, tables, CTEs and
				// WHERE text directly into the shared buffers. The WHERE part arrives as a plain
				// StringBuilder, so text can be added there but no bind values.
				for (Header header : getHeaderList()) {
					if (header instanceof com.brivanex.oms.model.datadictionary.FixedHeader) {
						colCount = addFixedHeaderInColumnList(UserInfo.RequestSource.WORKLIST,
								aliasList, (com.brivanex.oms.model.datadictionary.FixedHeader) header, colCount,
								getSortedHeader(), sortedColumns, columnList, flowSubqueryColumnList, from, with,
								whereWithBinds.getStringBuilder());
					}
				}

				// Writes fixed-header filters straight into whereWithBinds and hintString.
				final FixedHeaderFilterProcessor processor = new FixedHeaderFilterBuilder(whereWithBinds, hintString);
				// Entity-order exclusion runs only for the header-joined shape.
				if (queryType!=QueryType.WORKLIST_OPTIMIZED_FLOW_1ST) {
					excludeEntityOrders(whereWithBinds);
				}

				// The order of these calls is the order of the AND conditions and of their bind
				// values in whereWithBinds.
				addTasksFilter(targetCartridges);
				addWorkgroupFilters(targetCartridges, whereWithBinds, UserInfo.RequestSource.WORKLIST);
				addStatesFilter();
				addOrderStatesFilter();
				addExecutionModeFilter();
				addHeaderFilters(targetCartridges, processor);
				addWorklistTemporaryFilter(orderIDFilter, processor);
				addWorklistTemporaryFilter(referenceFilter, processor);

				PreparedProxy.StringBuilderWithBinds orderByClause = new PreparedProxy.StringBuilderWithBinds();
				PreparedProxy.StringBuilderWithBinds orderByColumn = new PreparedProxy.StringBuilderWithBinds();
				// orderByColumn goes into the select list and orderByClause at the end of the
				// WHERE text; aliasList lets the sort refer to the mandatory columns.
				addOrderByClause(orderByColumn, orderByClause, targetCartridges, aliasList);

				mainQuerySQL.append(with);

				// When with already holds other CTE text, permitted_taskworkgrp becomes a further
				// comma-separated entry; otherwise it opens the WITH clause. Its binds are already
				// first in allQueryParamsBuilder, matching this position.
				if (with.length() > 0)
					mainQuerySQL.append(", ").append(permittedTaskworkgrp);
				else
					mainQuerySQL.append("with ").append(permittedTaskworkgrp);

				// Build select part of SQL statement
				if (queryType==QueryType.WORKLIST_OPTIMIZED_FLOW_1ST) {
					// Flow-first: a CTE named flow selects the unaliased flow columns from the
					// filtered inner query; the collected hintString is not used in this shape.
					mainQuerySQL.append(", flow AS (SELECT * FROM (SELECT ").append(flowSubqueryColumnList);
				} else
					mainQuerySQL.append("SELECT * FROM (SELECT ").append(getHintString()).append(columnList);

				// The order-by column's values are added here because its text comes before the
				// FROM and WHERE text.
				mainQuerySQL.append(orderByColumn.getStringBuilder());
				allQueryParamsBuilder.append(orderByColumn.getParameterBuilder());
				mainQuerySQL.append(sortedColumns);

				// Build from part of SQL statement
				StringBuilder fromClause = new StringBuilder(from.size()*20);
				fromClause.append(" FROM ");
				for (String table: from) {
					if (table.equals(DEFAULT_FROM_CLAUSE) && from.contains(FLOW_USER_WORKGRP )) {
						fromClause.append(table)
							.append(" LEFT OUTER JOIN ")
							.append(FLOW_USER_WORKGRP)
							.append(" on flow.state_id<>1, ");
					} else if (!table.equals(FLOW_USER_WORKGRP)){
						fromClause.append(table).append(", ");
					}
				}
				// Every appended entry ends with ", ", and from always holds OM_ORDER_FLOW and
				// permitted_taskworkgrp, so cutting the last two characters removes exactly the
				// final separator.
				mainQuerySQL.append(fromClause.substring(0, fromClause.length()-2));

				// Build where part of SQL statement
				mainQuerySQL.append(" WHERE ");
				// When present, the flexible-header text ends with "and " so it runs straight into
				// the WHERE text; bind values are added below in the same sequence as the text.
				mainQuerySQL.append(flexHeaderWithBinds.getStringBuilder());
				mainQuerySQL.append(whereWithBinds.getStringBuilder());
				mainQuerySQL.append(orderByClause.getStringBuilder());
				allQueryParamsBuilder.append(flexHeaderWithBinds.getParameterBuilder());
				allQueryParamsBuilder.append(whereWithBinds.getParameterBuilder());
				allQueryParamsBuilder.append(orderByClause.getParameterBuilder());

				// Closes the inner SELECT opened with "SELECT * FROM (SELECT".
				mainQuerySQL.append(")");

				// Flow-first: closes the flow CTE, then joins each flow row to its header
				// restricted to domainId, with its own index hint.
				if (queryType==QueryType.WORKLIST_OPTIMIZED_FLOW_1ST) {
					mainQuerySQL.append(" ) select /*+ use_nl_with_index(header XPKOM_ORDER_HEADER) */ ");
					mainQuerySQL.append(columnList);
					mainQuerySQL.append(" from flow, OM_ORDER_HEADER header");
					mainQuerySQL.append(" where header.order_seq_id = flow.order_seq_id ");
					mainQuerySQL.append(" AND header.domain_id = ? ");
					allQueryParamsBuilder.addParameterValue(domainId);

					// rownum caps the result at getMaxRows; in both shapes the limit is the last
					// bind value.
					mainQuerySQL.append(" AND rownum <= ?");
					allQueryParamsBuilder.addParameterValue(getMaxRows());
				} else {
					// Header-joined shape: the cap is applied around the inner query and ends the
					// statement.
					mainQuerySQL.append(" where rownum <= ?");
					allQueryParamsBuilder.addParameterValue(getMaxRows());
				}

				sql = mainQuerySQL.toString();
			} else {
				sql = "SELECT 1 FROM DUAL WHERE 1=2";
			}
		}
		if (LOG.isDebugEnabled())
			LOG.debug(" Sql statement = " + sql);
		return sql;
	}

	private String getHintString() {
		return (hintString.length() > 0)? "/*+ " + hintString + " */ " : "";
	}

	/**
	 * Applies each active preference filter. Fixed headers go through processFixedHeaderFilter
	 * with the real from set, so any tables they need are added; flexible headers go through
	 * addFlexibleHeaderFilters. A filter is skipped when it is null or when it is an in filter
	 * with no values.
	 */
	private void addHeaderFilters(final Collection<CartridgeDef> targetCartridges,
			final FixedHeaderFilterProcessor processor)
	    	throws ParameterException, SQLException {
		final WorklistFilter[] worklistFilters = this.getPreferences().getWorklistFilters();
		final int numberWorklistFilters = worklistFilters.length;
		for (int i = 0; i < numberWorklistFilters; ++i) {
			final WorklistFilter worklistFilter = worklistFilters[i];
			if (worklistFilter != null
					&& (!worklistFilter.getValues().isEmpty() || worklistFilter.getOperator() != FilterOperator.in)) {
				if (worklistFilter.getHeader() instanceof com.brivanex.oms.model.datadictionary.FixedHeader)
					processFixedHeaderFilter(worklistFilter, getUserInfo(), processor, from);
				else {
					addFlexibleHeaderFilters(targetCartridges, worklistFilter);
				}
		    }
		}

		// Turns the collected conditions into "flow.order_seq_id IN (SELECT DISTINCT order_seq_id
		// from om_order_instance WHERE <conditions>) and ", which formSQL places first after
		// WHERE. Inserting at index 0 leaves the bind values aligned because the prefix has no ?
		// markers.
		if (!flexHeaderWithBinds.isEmpty()) {
			flexHeaderWithBinds.getStringBuilder().insert(0, "flow.order_seq_id IN (SELECT DISTINCT order_seq_id from om_order_instance WHERE");
			flexHeaderWithBinds.append(") and ");
		}


	}

	/**
	 * Adds one flexible-header filter in two forms built side by side. whereWithBinds gets an OR
	 * over cartridges, " AND ( (flow.cartridge_id = ? AND <check>) OR ... )". flexHeaderWithBinds
	 * gets the matching om_order_instance conditions, which are also ORed with those of earlier
	 * flexible filters. Only cartridges that define the header's mnemonic path take part.
	 */
	@SuppressWarnings("unchecked")
	private void addFlexibleHeaderFilters(final Collection<CartridgeDef> targetCartridges,
			final WorklistFilter worklistFilter) throws ParameterException, SQLException {
		int flexHeaderWhereClauseCartridgeCount = 0;
		whereWithBinds.append(" AND (");
		if (!flexHeaderWithBinds.isEmpty()) {
			// There is at least one included FH query
			flexHeaderWithBinds.append(" OR ");
		}
		flexHeaderWithBinds.append(" (");
		for (final CartridgeDef aCartridge : targetCartridges) {
			// Only add where criteria for those cartridges that define this flexible header
            if (getCartridgesFromFlexibleHeaders(getUserInfo().getFlexibleHeaders(worklistFilter.getHeader().getMnemonicPath())).contains(aCartridge)) {
					final FlexibleHeader header;
					final FlexibleHeader tmp = (FlexibleHeader) worklistFilter.getHeader();
					// Prefers the cartridge's own definition of the path when its data type
					// matches the filter's; otherwise falls back to the filter's header.
					FlexibleHeader headerForThisCartridge = getUserInfo().getFlexibleHeader(new MnemonicPath(tmp.getMnemonicPath()), aCartridge.getID());
					if ((headerForThisCartridge != null) && (headerForThisCartridge.getType() == tmp.getType())) {
						header = headerForThisCartridge;
					} else {
						header = tmp;
						headerForThisCartridge = null;
					}

					// A fallback header that belongs to another cartridge does not describe this
					// cartridge's data, so the cartridge is skipped.
					if ((header.getCartridgeID() != aCartridge.getID()) && (headerForThisCartridge == null)) {
						continue;
					}

					// Separators go before every cartridge after the first counted one, in both
					// buffers.
					if (flexHeaderWhereClauseCartridgeCount > 0) {
						whereWithBinds.append(" OR ");
						flexHeaderWithBinds.append(" OR ");
					}
					if (addFlexibleHeaderFilter(worklistFilter, header, aCartridge, getUserInfo(), whereWithBinds, flexHeaderWithBinds)) {
					    flexHeaderWhereClauseCartridgeCount++;
					}
            }
		}

		// Closing parentheses are added only when some cartridge contributed a condition.
		if (flexHeaderWhereClauseCartridgeCount > 0) {
			whereWithBinds.append(")");
			flexHeaderWithBinds.append(")");
		}
	}

	/**
	 * Execute query to database.
	 *
	 * @see #formSQL()
	 */
	@Override
	public ResultSet execute() throws ProxyException {
		// Runs the superclass execution and clears the cached SQL afterwards, even on failure, so
		// the next run rebuilds the text and bind values from the current preferences.
		try {
			return super.execute();
		} finally {
			sql = null;
		}
	}

	/**
	 * Turns the selected user states into one parenthesised OR group. Example: states 1 and 3 give
	 * " AND ((flow.state_id=2 AND flow.username=?) OR flow.state_id=1)" with the user name bound
	 * once. IDs of 10000 and above are matched as their own state_id for the current user, and any
	 * other ID outside 1 to 5 throws ParameterException. A null or empty set adds nothing.
	 */
	private void addStatesFilter() throws ParameterException {
		Set<UserState> states = getPreferences().getFilteredStates();
		if (CollectionUtils.isEmpty(states))
			return;
		boolean isFirstState = true;
		for (UserState state : states) {
			if (isFirstState) {
				whereWithBinds.append(" AND (");
				isFirstState = false;
			} else {
				whereWithBinds.append(" OR ");
			}
			switch ((int)state.getID()) {
			case 1:
				whereWithBinds.appendWithParameterValues("(flow.state_id=2 AND flow.username=?)", getUserInfo().getName());
				break;
			case 2:
				whereWithBinds.appendWithParameterValues("(flow.state_id=3 AND flow.username=?)", getUserInfo().getName());
				break;
			case 3:
				whereWithBinds.append("flow.state_id=1");
				break;
			case 4:
				whereWithBinds.append("flow.state_id>=10000");
				break;
			case 5:
				whereWithBinds.appendWithParameterValues("((flow.state_id=2 OR flow.state_id=3) AND flow.username<>?)", getUserInfo().getName());
				break;
			default:
				if ((int)state.getID() >= 10000) {
					// pause state defined by user
					whereWithBinds.appendWithParameterValues("(flow.state_id=? AND flow.username=?)", state.getID(), getUserInfo().getName());
				} else {
					throw new ParameterException("invalid filtered state ID " + state.getID() + " in Filtered State list");
				}
				break;
			}
		}
		// Closed only if at least one state opened the group.
		if (!isFirstState)
			whereWithBinds.append(")");
	}

	/**
	 * Binds the selected order-state ids as an OM_T_OM_LONGS collection tested by member of
	 * against header.ord_state_id; determineQueryType forces the header-joined shape in exactly
	 * these cases.
	 */
	private void addOrderStatesFilter() throws ParameterException, SQLException {
		Collection<OrderState> states = getPreferences().getFilteredOrderStates();
		// No clause is added when the list is empty or has at least as many entries as there are
		// order-state types.
		if (CollectionUtils.isEmpty(states) || states.size() >= OrderState.Type.values().length)
			return;

		Collection<Long> orderStates = new ArrayList<Long>();
		for (OrderState state : states)
			orderStates.add((long)state.getID().value());

		if (CollectionUtils.isNotEmpty(orderStates)) {
			whereWithBinds.appendMemberOf(" AND header.ord_state_id", "OM_T_OM_LONGS", orderStates);
		}
	}

	/**
	 * Converts each selected mode to its database value and tests flow.execution_mode with member
	 * of against an OM_T_OM_TEXTVALS collection. The skip test is size greater than the number of
	 * known modes, so selecting every mode still adds a clause.
	 */
	@SuppressWarnings("unchecked")
	private void addExecutionModeFilter() throws SQLException {
		Collection<TaskExecutionMode> execMode = getPreferences().getFilteredExecMode();
		if (CollectionUtils.isEmpty(execMode) || execMode.size() > TaskExecutionMode.getExecutionModes().size())
			return;

		Collection<String> execModeValues = new ArrayList<String>();
		for (TaskExecutionMode taskExecMode: execMode) {
			execModeValues.add(oracle.communications.ordermanagement.model.order.TaskExecutionMode.Type.dbValue(taskExecMode.getValue()));
		}

		if (CollectionUtils.isNotEmpty(execModeValues)) {
			whereWithBinds.appendMemberOf(" AND flow.execution_mode", "OM_T_OM_TEXTVALS", execModeValues);
		}
	}

	/**
	 * Create filter on TaskState based on list of user tasks that filter
	 * on task states that user is allowed to view/access.
	 *
	 * @return true if there are tasks that qualify in where clause by adding
	 *         AND clause
	 */
	private boolean addTasksFilter(Collection<CartridgeDef> cartridges) {
		// Delegates to the inherited overload with the user's filtered tasks and whereWithBinds as
		// the target buffer.
		Set<Task> tasks = getPreferences().getFilteredTask();
		return addTasksFilter(cartridges, tasks, whereWithBinds);
	}

	/**
	 * Translates one fixed-header filter into AND conditions on flow or header columns and hands
	 * them to the processor. The same code therefore both builds the real WHERE text and lets
	 * FixedHeaderFilterPreProcessor spot use of the header table. Types that need extra tables add
	 * them to from. An unknown fixed type throws ParameterException.
	 */
	private static void processFixedHeaderFilter(WorklistFilter filter, UserInfo userInfo, FixedHeaderFilterProcessor processor ,Set<String> from) throws ParameterException, SQLException {
		com.brivanex.oms.model.datadictionary.FixedHeader header = (com.brivanex.oms.model.datadictionary.FixedHeader) filter.getHeader();
		int type = header.getFixedType();
		FilterOperator operator = filter.getOperator();
		String lowerValue = filter.getLowerValue();
		Set<String> filterValues = filter.getValues();
		String upperValue = filter.getUpperValue();
		switch (type) {
		case FixedHeaderDataType.ORDER_ID:
			// Equals with a wildcard uses LIKE on the value rewritten by replaceWildChar; an empty
			// value matches null order ids. Between picks <=, >= or BETWEEN from whichever bounds
			// are present, and a null test when neither is.
			if (operator == FilterOperator.equals) { // Equals
				if (!StringUtil.isEmpty(lowerValue)) {
					boolean containsWildcard = FilterUtil.containsOMSWilcard(lowerValue);
					if (containsWildcard) {
						processor.appendWithValues(" AND flow.order_seq_id LIKE ?", replaceWildChar(lowerValue));
					} else {
						processor.appendWithValues(" AND flow.order_seq_id = ?", lowerValue);
					}
				} else {
					processor.append(" AND flow.order_seq_id is null");
				}
			} else { // Between
				if (StringUtil.isEmpty(lowerValue)) {
					if (!StringUtil.isEmpty(upperValue)) {
						processor.appendWithValues(" AND flow.order_seq_id<=?", upperValue);
					} else {
						processor.append(" AND flow.order_seq_id is null");
					}
				} else {
					if (!StringUtil.isEmpty(upperValue)) {
						processor.appendWithValues(" AND flow.order_seq_id BETWEEN ? AND ?", lowerValue, upperValue);
					} else {
						processor.appendWithValues(" AND flow.order_seq_id>=?", lowerValue);
					}
				}
			}
			break;
		// All date-like types write their column expression first and then share the operator
		// logic below; bound values are parsed with the format 'YYYY.MM.DD.HH24:MI:SS'.
		case FixedHeaderDataType.ORDER_EXPECTED_COMPLETION_DATE:
		case FixedHeaderDataType.TASK_EXPECTED_COMPLETION_DATE:
		case FixedHeaderDataType.ORDER_CREATION_DATE:
		case FixedHeaderDataType.TASK_STARTED_DATE:
		case FixedHeaderDataType.GRACE_PERIOD_EXPIRY:
		case FixedHeaderDataType.EXPECTED_START_DATE:
		case FixedHeaderDataType.REQUESTED_DELIVERY_DATE:
			switch (type) {
			case FixedHeaderDataType.ORDER_EXPECTED_COMPLETION_DATE:
				processor.append(" AND header.ord_compl_date_expected");
				break;
			case FixedHeaderDataType.TASK_EXPECTED_COMPLETION_DATE:
				processor.append(" AND flow.completion_date_expected");
				break;
			case FixedHeaderDataType.ORDER_CREATION_DATE:
				processor.append(" AND header.ord_creation_date");
				break;
			case FixedHeaderDataType.TASK_STARTED_DATE:
				processor.append(" AND flow.date_pos_started");
				break;
			case FixedHeaderDataType.GRACE_PERIOD_EXPIRY:
				processor.append(" AND OM_HANDLER_PKG.get_grace_period_expiry(header.ord_target_state_id,ORD_TXN_START_DATE,ORD_TXN_GRACE_INTERVAL) ");
				break;
			case FixedHeaderDataType.EXPECTED_START_DATE:
				processor.append(" AND header.expected_start_date");
				break;
			case FixedHeaderDataType.REQUESTED_DELIVERY_DATE:
				processor.append(" AND header.requested_delivery_date");
				break;
			}
			// An empty value means no date: expected start and requested delivery test IS NULL,
			// while the other columns compare with OM_CONST_PKG.no_date.
			if (operator == FilterOperator.equals) { // Equals
				if (StringUtil.isEmpty(lowerValue)) {
					switch (type) {
					case FixedHeaderDataType.EXPECTED_START_DATE:
					case FixedHeaderDataType.REQUESTED_DELIVERY_DATE:
						processor.append(" IS NULL");
						break;
					default:
						processor.append("=OM_CONST_PKG.no_date");
						break;
					}
				} else {
					processor.appendWithValues("= TO_DATE(?,'YYYY.MM.DD.HH24:MI:SS')", lowerValue);
				}
			} else { //Between
				// Between with only a lower bound gives >=, with neither bound the no-date test,
				// with only an upper bound <=, and with both BETWEEN.
				if ((upperValue==null || "".equals(upperValue)) && !StringUtil.isEmpty(lowerValue)) {
					processor.appendWithValues(">= TO_DATE(?,'YYYY.MM.DD.HH24:MI:SS')", lowerValue);
				} else if (upperValue==null || "".equals(upperValue)) {
					switch (type) {
					case FixedHeaderDataType.EXPECTED_START_DATE:
					case FixedHeaderDataType.REQUESTED_DELIVERY_DATE:
						processor.append(" IS NULL");
						break;
					default:
						processor.append("=OM_CONST_PKG.no_date");
						break;
					}
				} else {
					if (StringUtil.isEmpty(lowerValue)) {
						processor.appendWithValues("<= TO_DATE(?,'YYYY.MM.DD.HH24:MI:SS')", upperValue);
					} else {
						processor.appendWithValues(" BETWEEN  TO_DATE(?,'YYYY.MM.DD.HH24:MI:SS') AND  TO_DATE(?,'YYYY.MM.DD.HH24:MI:SS')", lowerValue, upperValue);
					}
				}
			}
			break;
		case FixedHeaderDataType.PROCESS_DESCRIPTION:
			// Selected values are expanded through getAllIdsForMnemonicByIds with the metadata's
			// process id lookup before binding; ORDER_SOURCE and ORDER_TYPE below follow the same
			// pattern with their own lookups.
			if (CollectionUtils.isNotEmpty(filterValues)) {
				processor.appendMemberOf(" AND flow.process_id", "OM_T_OM_LONGS", getAllIdsForMnemonicByIds(filterValues, MetaDataManager.getMetaData().getProcessIdsByMnemonic()));
			}
			break;
		case FixedHeaderDataType.PROCESS_STATUS:
			if (CollectionUtils.isNotEmpty(filterValues)) {
				// Values are converted with toLongCollection and bound as OM_T_OM_LONGS.
				processor.appendMemberOf(" AND header.Process_status_id", "OM_T_OM_LONGS", toLongCollection(filterValues));
			}
			break;
		case FixedHeaderDataType.REFERENCE:
			addReferenceFilter(lowerValue, processor);
			break;
		case FixedHeaderDataType.PRIORITY:
			// With one bound missing, the other is matched by equality; with both bounds, BETWEEN.
			// When both are empty, the upper value is still bound for equality.
			if (StringUtil.isEmpty(lowerValue))
				processor.appendWithValues(" AND header.priority =?", upperValue);
			else if (StringUtil.isEmpty(upperValue))
				processor.appendWithValues(" AND header.priority =?", lowerValue);
			else
				processor.appendWithValues(" AND header.priority BETWEEN ? and ?", lowerValue, upperValue);
			break;
		case FixedHeaderDataType.ORDER_SOURCE:
			if (CollectionUtils.isNotEmpty(filterValues)) {
				processor.appendMemberOf(" AND header.order_source_id", "OM_T_OM_LONGS", getAllIdsForMnemonicByIds(filterValues, MetaDataManager.getMetaData().getOrderSourceIdsByMnemonic()));
			}
			break;
		case FixedHeaderDataType.ORDER_TYPE:
			if (CollectionUtils.isNotEmpty(filterValues)) {
				processor.appendMemberOf(" AND header.order_type_id", "OM_T_OM_LONGS", getAllIdsForMnemonicByIds(filterValues, MetaDataManager.getMetaData().getOrderTypeIdsByMnemonic()));
			}
			break;
		case FixedHeaderDataType.USERNAME:
			if (CollectionUtils.isNotEmpty(filterValues)) {
				// Only rows whose flow.state_id is not 1 are matched by user name.
				processor.appendMemberOf(" AND flow.state_id<>1"+" and "+"flow.username", "OM_T_OM_TEXTVALS", filterValues);
			}
			break;
		case FixedHeaderDataType.NAMESPACE_DESCRIPTION:
			if (CollectionUtils.isNotEmpty(filterValues)) {
				// Each value is looked up as a cartridge and the ids of all results are merged;
				// the HashSet drops duplicates.
				Collection<Long> cartridgeIds = new HashSet<Long>();
				for(Iterator<String> iter = filterValues.iterator(); iter.hasNext();) {
					String id = iter.next();
					cartridgeIds.addAll(toCartridgeIdCollection(MetaDataManager.getMetaData().getCartridge(id)));
				}
				processor.appendMemberOf(" AND flow.cartridge_id", "OM_T_OM_LONGS", cartridgeIds);
			}
			break;
		case FixedHeaderDataType.VERSION:
			if (CollectionUtils.isNotEmpty(filterValues)) {
				// The values themselves are bound as cartridge ids.
				processor.appendMemberOf(" AND flow.cartridge_id", "OM_T_OM_LONGS", filterValues);
			}
			break;
		case FixedHeaderDataType.ORDER_STATE:
			if (CollectionUtils.isNotEmpty(filterValues)) {
				processor.appendMemberOf(" AND header.ord_state_id", "OM_T_OM_LONGS", filterValues);
			}
			break;
		case FixedHeaderDataType.TARGET_ORDER_STATE:
			if (CollectionUtils.isNotEmpty(filterValues)) {
				processor.appendMemberOf(" AND header.ord_target_state_id", "OM_T_OM_LONGS", filterValues);
			}
			break;
		case FixedHeaderDataType.TASK_EXECUTION_MODE:
			// The lower value is converted to its database form before binding.
			processor.appendWithValues(" AND flow.execution_mode=?", oracle.communications.ordermanagement.model.order.TaskExecutionMode.Type.dbValue(lowerValue));
			break;
		case FixedHeaderDataType.EXPECTED_DURATION:
			// header.expected_duration is turned into a day-to-second interval with
			// numtodsinterval and compared with to_dsinterval of the bound text; empty bounds
			// follow the same null and one-sided rules as ORDER_ID.
			if (operator == FilterOperator.equals) {
				if (StringUtil.isEmpty(lowerValue)) {
					processor.append(" AND header.expected_duration IS NULL");
				} else {
					processor.appendWithValues(" AND numtodsinterval(header.expected_duration,'SECOND')=to_dsinterval(?)", lowerValue);
				}
			} else {
				if (StringUtil.isEmpty(lowerValue)) {
					if (!StringUtil.isEmpty(upperValue)) {
						processor.appendWithValues(" AND numtodsinterval(header.expected_duration,'SECOND')<=to_dsinterval(?)", upperValue);
					} else {
						processor.append(" AND header.expected_duration is null");
					}
				} else {
					if (!StringUtil.isEmpty(upperValue)) {
						processor.appendWithValues(" AND numtodsinterval(header.expected_duration, 'SECOND') BETWEEN to_dsinterval(?) AND to_dsinterval(?)", lowerValue, upperValue);
					} else {
						processor.appendWithValues(" AND numtodsinterval(header.expected_duration,'SECOND')>=to_dsinterval(?)", lowerValue);
					}
				}
			}
			break;
		case FixedHeaderDataType.TASK_WORKGROUP: // workgroup names
			// Keeps flow rows whose task is linked to a workgroup with one of the selected
			// mnemonics. Rows with state_id 1 need only that link; other rows also need the flow's
			// user to belong to that workgroup. Adding FLOW_USER_WORKGRP to from makes formSQL
			// outer-join it to the flow table.
			if (CollectionUtils.isNotEmpty(filterValues)) {
				processor.appendMemberOf(
								" AND flow.task_id = taskworkgrp.task_id" +
								" AND workgrp.workgroup_id = taskworkgrp.workgroup_id" +
								" AND workgrp.workgroup_mnemonic ", "OM_T_OM_TEXTVALS", filterValues);
				processor.append(" AND ((flow.state_id =1) OR (flow.username =flow_user_workgrp.username AND flow_user_workgrp.workgroup_id =taskworkgrp.workgroup_id))");
				from.add(TASK_WORKGROUP_FROM_CLAUSE);
				from.add("OM_WORKGROUPS workgrp");
				from.add(FLOW_USER_WORKGRP);
			}
			break;
		case FixedHeaderDataType.HAS_FAILURE:
			// All values are concatenated and lowercased, then tested with
			// CommonStringUtil.matchesWildcards against "true" and then "false"; anything else
			// falls back to BooleanUtils.toBoolean. Blank input adds nothing, and
			// createHasFailureFilter builds the condition itself.
			StringBuilder value = new StringBuilder();
			for (Iterator<String> iter = filterValues.iterator(); iter.hasNext();) {
				value.append(iter.next());
			}
			if (StringUtils.isNotBlank(value)) {
				if(CommonStringUtil.matchesWildcards(Boolean.TRUE.toString(), StringUtils.lowerCase(value.toString()))) {
					processor.append(" AND " + createHasFailureFilter(true, userInfo));
				} else if(CommonStringUtil.matchesWildcards(Boolean.FALSE.toString(), StringUtils.lowerCase(value.toString()))) {
					processor.append(" AND " + createHasFailureFilter(false, userInfo));
				}  else {
					processor.append(" AND " + createHasFailureFilter(BooleanUtils.toBoolean(value.toString()), userInfo));
				}
			}
			break;
		default:
			throw new ParameterException("invalid type for fixed header " + header.getDisplayName() + " in Filtered Header list");
		}
	}

	/**
	 * Writes one cartridge's condition for a flexible-header filter into two buffers.
	 * bindParameters gets " ( flow.cartridge_id = ? AND <package function check>) ", evaluated per
	 * flow row. flexHeaderFromClause gets " ( <node value test> and order_node_id =? and
	 * order_node_type = 'V' ) " for the om_order_instance subquery. Filter values are uppercased
	 * and null becomes "", matching the uppercased stored text.
	 */
	private static boolean addFlexibleHeaderFilter(WorklistFilter filter, FlexibleHeader header,
			CartridgeDef cartridge, UserInfo userInfo, PreparedProxy.StringBuilderWithBinds bindParameters,
			PreparedProxy.StringBuilderWithBinds flexHeaderFromClause) throws ParameterException, SQLException {
		boolean existflexibleheaderfilter = true;

		long nodeId = header.getNodeID();
		Long pathId = header.getPathId();

		String lowerValue = StringUtils.defaultString(filter.getLowerValue()).toUpperCase();
		String upperValue = StringUtils.defaultString(filter.getUpperValue()).toUpperCase();
		Collection<String> values = new ArrayList<String>(filter.getValues().size());
		for (String eachValue : filter.getValues()) {
			values.add(StringUtils.defaultString(eachValue).toUpperCase());
		}

		bindParameters.appendWithParameterValues(" ( flow.cartridge_id = ? AND ", cartridge.getID());
		flexHeaderFromClause.append(" (");
		// The data type picks which stored value is compared: numbers against node_value_num,
		// everything else against node_value_text_upper. In filters become an OR of equality
		// checks in the row condition and a member of test in the subquery.
		switch (header.getType()) {
		case DataType.CURRENCY:
		case DataType.NUMERIC:
			if (filter.getOperator() == FilterOperator.equals) {
				if (StringUtil.isEmpty(lowerValue)) {
					addFlexHeaderNumericIsNullCondition(bindParameters, nodeId, pathId);
					flexHeaderFromClause.append(" node_value_num IS NULL ");
				} else {
					addFlexHeaderNumericIsEqualCondition(bindParameters, nodeId, pathId, lowerValue);
					flexHeaderFromClause.appendWithParameterValues(" node_value_num = ? ", lowerValue);
				}
			} else if(filter.getOperator() == FilterOperator.in){
				addFlexHeaderNumericIsEqualCondition(bindParameters, nodeId, pathId, values);
				flexHeaderFromClause.appendMemberOf(" node_value_num", "OM_T_OM_TEXTVALS", values);
			} else { // Between
				// Between with no bounds is treated as a null test, and with one bound as a
				// one-sided comparison.
				if (StringUtil.isEmpty(lowerValue) && StringUtil.isEmpty(upperValue)) {
					addFlexHeaderNumericIsNullCondition(bindParameters, nodeId, pathId);
					flexHeaderFromClause.append(" node_value_num IS NULL ");
				} else if (StringUtil.isEmpty(lowerValue)) {
					bindParameters.appendWithParameterValues("OM_ORDINST_VALUE_PKG.exist_number_value_less_n_equ(flow.order_seq_id,?,?,flow.coord_set_id,?) IS NOT NULL", nodeId, pathId, upperValue);
					flexHeaderFromClause.appendWithParameterValues(" node_value_num <= ? ", upperValue);
				} else if (StringUtil.isEmpty(upperValue)) {
					bindParameters.appendWithParameterValues("OM_ORDINST_VALUE_PKG.exist_number_value_gre_n_equ(flow.order_seq_id,?,?,flow.coord_set_id,?) IS NOT NULL", nodeId, pathId, lowerValue);
					flexHeaderFromClause.appendWithParameterValues(" node_value_num >= ? ", lowerValue);
				} else {
					addFlexHeaderNumericBetweenCondition(bindParameters, nodeId, pathId, lowerValue, upperValue);
					flexHeaderFromClause.appendWithParameterValues(" node_value_num between ? and ? ", lowerValue, upperValue);
				}
			}
			break;
		case DataType.DATE:
		case DataType.DATETIME:
			if (filter.getOperator() == FilterOperator.equals) {
				if (StringUtil.isEmpty(lowerValue)) {
					addFlexHeaderTextIsNullCondition(bindParameters, nodeId, pathId);
					flexHeaderFromClause.append(" node_value_text_upper IS NULL ");
				} else {
					addFlexHeaderTextIsEqualCondition(bindParameters, nodeId, pathId, lowerValue);
					flexHeaderFromClause.appendWithParameterValues(" node_value_text_upper = ?", lowerValue);
				}
			} else if(filter.getOperator() == FilterOperator.in){
				addFlexHeaderTextIsEqualCondition(bindParameters, nodeId, pathId, values);
				flexHeaderFromClause.appendMemberOf(" node_value_text_upper ", "OM_T_OM_TEXTVALS", values);
			} else { // Between
				if (StringUtil.isEmpty(lowerValue) && StringUtil.isEmpty(upperValue)) {
					addFlexHeaderTextIsNullCondition(bindParameters, nodeId, pathId);
					flexHeaderFromClause.append(" node_value_text_upper IS NULL ");
				} else if (StringUtil.isEmpty(lowerValue)) {
					addFlexHeaderTextLessOrEqualCondition(bindParameters, nodeId, pathId, upperValue);
					flexHeaderFromClause.appendWithParameterValues(" node_value_text_upper <= ?", upperValue);
				} else if (StringUtil.isEmpty(upperValue)) {
					addFlexHeaderTextGreaterOrEqualCondition(bindParameters, nodeId, pathId, lowerValue);
					flexHeaderFromClause.appendWithParameterValues(" node_value_text_upper >= ?", lowerValue);
				} else {
					addFlexHeaderTextBetweenCondition(bindParameters, nodeId, pathId, lowerValue, upperValue);
					flexHeaderFromClause.appendWithParameterValues(" node_value_text_upper between ? and ?", lowerValue, upperValue);
				}
			}
			break;
		case DataType.LOOKUP:
		case DataType.BOOLEAN:
			// Lookup and boolean filters support only in and equality; the in values are already
			// uppercased, so upper-casing them again leaves them unchanged.
			if(filter.getOperator() == FilterOperator.in){
				addFlexHeaderTextIsEqualCondition(bindParameters, nodeId, pathId, values);
				Collection<String> valuesToUpperCase = new ArrayList<String>(values.size());
				for (String eachValue: values) {
					valuesToUpperCase.add(eachValue.toString().toUpperCase());
				}
				flexHeaderFromClause.appendMemberOf(" node_value_text_upper ", "OM_T_OM_TEXTVALS", valuesToUpperCase);
			} else if (StringUtil.isEmpty(lowerValue)) {
				addFlexHeaderTextIsNullCondition(bindParameters, nodeId, pathId);
				flexHeaderFromClause.append(" node_value_text_upper IS NULL ");
			} else {
				addFlexHeaderTextIsEqualCondition(bindParameters, nodeId, pathId, lowerValue);
				flexHeaderFromClause.appendWithParameterValues(" node_value_text_upper = ?", lowerValue);
			}
			break;
		case DataType.PHONE:
		case DataType.TEXT:
			if (filter.getOperator() == FilterOperator.equals) {
				if (StringUtil.isEmpty(lowerValue)) {
					addFlexHeaderTextIsNullCondition(bindParameters, nodeId, pathId);
					flexHeaderFromClause.append(" node_value_text_upper IS NULL ");
				} else {
					String safeQuoteLowerValue = replaceWildChar(lowerValue);
					flexHeaderFromClause.appendWithParameterValues(" node_value_text_upper like ? ", safeQuoteLowerValue);
					// When the pattern is all wildcards, rows with no value also match, in both
					// the row check and the subquery.
					if (FilterUtil.isOMSAllWildcard(lowerValue)) {
						final String dbValue = "RTRIM(UPPER(OM_ORDINST_VALUE_PKG.get_node_text_value(flow.order_seq_id,?,?,flow.coord_set_id)))";
						/***** The column and where clause is connected by AND operator*****/
						bindParameters.appendWithParameterValues(" (("+ dbValue + " LIKE ?) OR (" + dbValue + " IS NULL)) ", nodeId, pathId, safeQuoteLowerValue, nodeId, pathId);
						flexHeaderFromClause.append(" OR node_value_text_upper IS NULL ");
					} else {
						bindParameters.appendWithParameterValues("OM_ORDINST_VALUE_PKG.exist_node_text_value_like(flow.order_seq_id,?,?,flow.coord_set_id,?) IS NOT NULL", nodeId, pathId, safeQuoteLowerValue);
					}
				}
			} else if(filter.getOperator() == FilterOperator.in){
				addFlexHeaderTextIsEqualCondition(bindParameters, nodeId, pathId, values);
				flexHeaderFromClause.appendMemberOf(" node_value_text_upper", "OM_T_OM_TEXTVALS", values);
			} else { // Between
				if (StringUtil.isEmpty(lowerValue) && StringUtil.isEmpty(upperValue)) {
					addFlexHeaderTextIsNullCondition(bindParameters, nodeId, pathId);
					flexHeaderFromClause.append(" node_value_text_upper IS NULL ");
				} else if (StringUtil.isEmpty(lowerValue)) {
					addFlexHeaderTextLessOrEqualCondition(bindParameters, nodeId, pathId, upperValue);
					flexHeaderFromClause.appendWithParameterValues(" node_value_text_upper <= ?", upperValue);
				} else if (StringUtil.isEmpty(upperValue)) {
					addFlexHeaderTextGreaterOrEqualCondition(bindParameters, nodeId, pathId, lowerValue);
					flexHeaderFromClause.appendWithParameterValues(" node_value_text_upper >= ?", lowerValue);
				} else {
					addFlexHeaderTextBetweenCondition(bindParameters, nodeId, pathId, lowerValue, upperValue);
					flexHeaderFromClause.appendWithParameterValues(" node_value_text_upper between ? and ? ", lowerValue, upperValue);
				}
			}
			break;
		default:
			throw new ParameterException("invalid type for flexible header " + header.getDisplayName() + " in Filtered Header list");
		}
		bindParameters.append(") ");
		// The node id is bound last in the subquery condition and pins the condition to the
		// header's node.
		flexHeaderFromClause.appendWithParameterValues(" and order_node_id =? and order_node_type = 'V' ) ",nodeId);
		return existflexibleheaderfilter;
	}

	/**
	 * Each helper appends one OM_ORDINST_VALUE_PKG call for the current flow row and coordination
	 * set, binding node id, path id and then the values in the order of its ? markers; the
	 * condition holds when the call's result IS NOT NULL.
	 */
	private static void addFlexHeaderTextGreaterOrEqualCondition(PreparedProxy.StringBuilderWithBinds bindParameters, long nodeId, Long pathId, String upperValue) {
		bindParameters.appendWithParameterValues("OM_ORDINST_VALUE_PKG.exist_text_value_gre_n_equal(flow.order_seq_id,?,?,flow.coord_set_id,?) IS NOT NULL", nodeId, pathId, upperValue);
	}
	private static void addFlexHeaderTextLessOrEqualCondition(PreparedProxy.StringBuilderWithBinds bindParameters, long nodeId, Long pathId, String upperValue) {
		bindParameters.appendWithParameterValues("OM_ORDINST_VALUE_PKG.exist_text_value_less_n_equal(flow.order_seq_id,?,?,flow.coord_set_id,?) IS NOT NULL", nodeId, pathId, upperValue);
	}
	private static void addFlexHeaderTextBetweenCondition(PreparedProxy.StringBuilderWithBinds bindParameters, long nodeId, Long pathId, String lowerValue, String upperValue) {
		bindParameters.appendWithParameterValues("OM_ORDINST_VALUE_PKG.exist_node_text_value_between(flow.order_seq_id,?,?,flow.coord_set_id,?,?) IS NOT NULL", nodeId, pathId, lowerValue, upperValue);
	}
	private static void addFlexHeaderNumericBetweenCondition(PreparedProxy.StringBuilderWithBinds bindParameters, long nodeId, Long pathId, String lowerValue, String upperValue) {
		bindParameters.appendWithParameterValues("OM_ORDINST_VALUE_PKG.exist_node_num_value_between(flow.order_seq_id,?,?,flow.coord_set_id,?,?) IS NOT NULL", nodeId, pathId, lowerValue, upperValue);
	}
	private static void addFlexHeaderNumericIsEqualCondition(PreparedProxy.StringBuilderWithBinds bindParameters, long nodeId, Long pathId, String lowerValue) {
		bindParameters.appendWithParameterValues("OM_ORDINST_VALUE_PKG.exist_number_value_equal(flow.order_seq_id,?,?,flow.coord_set_id,?) IS NOT NULL", nodeId, pathId, lowerValue);
	}
	private static void addFlexHeaderTextIsEqualCondition(PreparedProxy.StringBuilderWithBinds bindParameters, long nodeId, Long pathId, String lowerValue) {
		bindParameters.appendWithParameterValues("OM_ORDINST_VALUE_PKG.exist_text_value_equal(flow.order_seq_id,?,?,flow.coord_set_id,?) IS NOT NULL", nodeId, pathId, lowerValue);
	}
	/**
	 * Builds "(<equal> OR <equal> ...)" over the values; for values A and B it binds nodeId,
	 * pathId, A, nodeId, pathId, B.
	 */
	private static void addFlexHeaderNumericIsEqualCondition(PreparedProxy.StringBuilderWithBinds bindParameters, long nodeId, Long pathId, Collection<String> values) {
		bindParameters.append("(");
		for(Iterator<String> iter = values.iterator(); iter.hasNext();){
			addFlexHeaderNumericIsEqualCondition(bindParameters, nodeId, pathId, iter.next());
			if(iter.hasNext()){
				bindParameters.append(" OR ");
			}
		}
		bindParameters.append(")");
	}
	private static void addFlexHeaderTextIsEqualCondition(PreparedProxy.StringBuilderWithBinds bindParameters, long nodeId, Long pathId, Collection<String> values) {
		bindParameters.append("(");
		for(Iterator<String> iter = values.iterator(); iter.hasNext();){
			addFlexHeaderTextIsEqualCondition(bindParameters, nodeId, pathId, iter.next());
			if(iter.hasNext()){
				bindParameters.append(" OR ");
			}
		}
		bindParameters.append(")");
	}
	/**
	 * Null tests call the value getters directly and check for IS NULL.
	 */
	private static void addFlexHeaderTextIsNullCondition(PreparedProxy.StringBuilderWithBinds bindParameters, long nodeId, Long pathId) {
		bindParameters.appendWithParameterValues("OM_ORDINST_VALUE_PKG.get_node_text_value(flow.order_seq_id,?,?,flow.coord_set_id) IS NULL", nodeId, pathId);
	}
	private static void addFlexHeaderNumericIsNullCondition(PreparedProxy.StringBuilderWithBinds bindParameters, long nodeId, Long pathId) {
		bindParameters.appendWithParameterValues("OM_ORDINST_VALUE_PKG.get_node_number_value(flow.order_seq_id,?,?,flow.coord_set_id) IS NULL", nodeId, pathId);
	}


	/**
	 * Applies a temporary filter from setContext; a null filter or an empty lower value adds
	 * nothing. Only ORDER_ID and REFERENCE are accepted, and any other fixed type throws
	 * ParameterException. The ORDER_ID rules match processFixedHeaderFilter, except that equals
	 * here never produces a null test.
	 */
	private static void addWorklistTemporaryFilter(WorklistFilter filter, FixedHeaderFilterProcessor processor) throws ParameterException {
		if (filter == null || filter.getLowerValue().length()==0)
			return;

		com.brivanex.oms.model.datadictionary.FixedHeader header = (com.brivanex.oms.model.datadictionary.FixedHeader) filter.getHeader();
		int type = header.getFixedType();
		FilterOperator operator = filter.getOperator();
		String lowerValue = filter.getLowerValue();
		String upperValue = filter.getUpperValue();

		switch (type) {
		case FixedHeaderDataType.ORDER_ID:
			if (operator == FilterOperator.equals) { // Equals
				boolean containsWildcard = FilterUtil.containsOMSWilcard(lowerValue);
				if (containsWildcard) {
					processor.appendWithValues(" AND flow.order_seq_id LIKE ?", replaceWildChar(lowerValue));
				} else {
					processor.appendWithValues(" AND flow.order_seq_id = ?", lowerValue);
				}
			} else { // Between
				if (StringUtil.isEmpty(lowerValue)) {
					processor.appendWithValues(" AND flow.order_seq_id<= ?", upperValue);
				} else if (StringUtil.isEmpty(upperValue)) {
					processor.appendWithValues(" AND flow.order_seq_id>= ?", lowerValue);
				} else {
					processor.appendWithValues(" AND flow.order_seq_id BETWEEN ? and ?", lowerValue, upperValue);
				}
			}
			break;
		case FixedHeaderDataType.REFERENCE:
			addReferenceFilter(lowerValue, processor);
			break;
		default:
			throw new ParameterException("invalid type for fixed header " + header.getDisplayName() + " in Filtered Header list");

		}
	}

	/**
	 * Compares the trimmed, uppercased reference number with the filter value. Example: "abc"
	 * gives "= TO_CHAR(?))" bound to "ABC". An all-wildcard value also accepts nulls, and a value
	 * containing a wildcard uses LIKE with a backslash escape on replaceWildChar's output. Exact
	 * values, and patterns that do not start with a wildcard, add hints that drive the query from
	 * the header index into flow.
	 */
	private static void addReferenceFilter(String lowerValue, FixedHeaderFilterProcessor processor) {
		boolean addIndexRsHint = false;
		processor.append(" AND (RTRIM(UPPER(header.reference_number)) ");
		if (StringUtil.isEmpty(lowerValue)) {
			processor.append("IS NULL)");
		} else if (FilterUtil.isOMSAllWildcard(lowerValue)) {
			processor.appendWithValues("LIKE TO_CHAR(?) ESCAPE '\\' OR RTRIM(UPPER(header.reference_number)) IS NULL)", replaceWildChar(lowerValue).toUpperCase());
		} else if (FilterUtil.containsOMSWilcard(lowerValue)) {
			processor.appendWithValues("LIKE TO_CHAR(?) ESCAPE '\\')",  replaceWildChar(lowerValue).toUpperCase());
			if (!FilterUtil.isOMSWildcard(lowerValue.charAt(0))){
				addIndexRsHint = true;
			}
		} else {
			processor.appendWithValues("= TO_CHAR(?))", lowerValue.toUpperCase());
			addIndexRsHint = true;
		}
		if (addIndexRsHint) {
			processor.appendHint("index_rs(header XIE1OM_ORDER_HEADER)");
			processor.appendHint("leading(header, flow) use_nl_with_index(flow XPKOM_ORDER_FLOW)");
		}
	}

	/**
	 * Binds this query's collected values, then lets the superclass bind its own; the order must
	 * follow the ? markers in formSQL's text.
	 */
	@Override
	public void prepareStatement(final PreparedStatement statement)
	throws SQLException {
		allQueryParamsBuilder.prepareStatement(statement);
		super.prepareStatement(statement);
	}

	/**
	 * Column, sort and filter settings come from the worklist section of the user's preferences.
	 */
	@Override
	protected TablePreferences getTablePreferences() {
		return getPreferences().getWorklistPreferences();
	}

	/**
	 * Row cap from the max_worklist_rows parameter, with 500 passed as the default; it is bound as
	 * the final ? of the statement.
	 */
	@Override
	protected int getMaxRows() {
		return MetaDataManager.getMetaData().getParameterAsInt("max_worklist_rows", 500);
	}


	/**
	 * Processor used by formSQL: SQL and values go straight into the given StringBuilderWithBinds
	 * (whereWithBinds), keeping text and values aligned, and hints go into the given buffer
	 * (hintString).
	 */
	class FixedHeaderFilterBuilder implements FixedHeaderFilterProcessor {
		private final StringBuilder hintString; // Optimiser hint.
		private final PreparedProxy.StringBuilderWithBinds bindParams;

		public FixedHeaderFilterBuilder(PreparedProxy.StringBuilderWithBinds bindParams, StringBuilder hint) {
			this.bindParams = bindParams;
			this.hintString = hint;
		}

		@Override
		public void append(String where) {
			bindParams.append(where);
		}

		@Override
		public void appendWithValues(String where, Object... values) {
			bindParams.appendWithParameterValues(where, values);
		}

		@Override
		public void addParameterValue(Object value) {
			bindParams.addParameterValue(value);
		}

		@Override
        public void addParameterValues(Object... values) {
			bindParams.addParameterValues(values);
		}

		@Override
		public void appendMemberOf(String where, String type, Collection<? extends Object> values) throws SQLException{
			bindParams.appendMemberOf(where, type, values);
		}

		@Override
		public void appendHint(String hint) {
			// Each hint ends with a space so consecutive hints stay separate inside the optimizer
			// comment.
			hintString.append(hint + " ");
		}

		@Override
		public StringBuilder getWhereClause() {
			return bindParams.getStringBuilder();
		}

		@Override
		public PreparedProxy.PreparedStatementParameterBuilder getParameterBuilder() {
			return bindParams.getParameterBuilder();
		}
	}

	/** Only used to determine the query type */
	class FixedHeaderFilterPreProcessor implements FixedHeaderFilterProcessor {
		private static final String TABLE_ALIAS_HEADER_DOT = "header.";
		/**
		 * Starts as flow-first and changes to WORKLIST once any appended fragment contains
		 * "header."; it never changes back.
		 */
		QueryType queryType = QueryType.WORKLIST_OPTIMIZED_FLOW_1ST;

		/** switches to the header-joined query when the condition touches the header table */
		@Override
		public void append(String where) {
			if (where.indexOf(TABLE_ALIAS_HEADER_DOT) >=0) {
				queryType = QueryType.WORKLIST; // the flow-first optimization cannot be used
			}
		}

		@Override
		public void appendWithValues(String where, Object... values) {
			this.append(where);
		}

		/**
		 * Values and hints are ignored because only the SQL text decides the query type.
		 */
		@Override
		public void addParameterValue(Object value) {
		}

		@Override
        public void addParameterValues(Object... values) {
		}

		@Override
		public void appendMemberOf(String where, String type,
				Collection<? extends Object> values) throws SQLException {
			this.append(where);
		}

		@Override
		public void appendHint(String hint) { // Not needed
		}

		/**
		 * Returns null; processFixedHeaderFilter and addReferenceFilter call only the append
		 * methods, so nothing in this file reads it.
		 */
		@Override
		public StringBuilder getWhereClause() {
			return null;
		}

		@Override
		public PreparedProxy.PreparedStatementParameterBuilder getParameterBuilder() {
			return null;
		}

		public QueryType getQueryType() {
			return queryType;
		}
	}

	/**
	 * Sink that processFixedHeaderFilter, addWorklistTemporaryFilter and addReferenceFilter write
	 * to, so one translation can either build the statement or only classify it. Implementations
	 * receive fragments in call order, and each appendWithValues call pairs its ? markers with the
	 * values given.
	 */
	interface FixedHeaderFilterProcessor {
		public void append(String where);

		public void appendWithValues(String where, Object... values);

		public void addParameterValue(Object value);

        public void addParameterValues(Object... values);

		public void appendMemberOf(String where, String type,
				Collection<? extends Object> values) throws SQLException;

		public void appendHint(String hint);

		public StringBuilder getWhereClause();

		public PreparedProxy.PreparedStatementParameterBuilder getParameterBuilder();
	}
}
