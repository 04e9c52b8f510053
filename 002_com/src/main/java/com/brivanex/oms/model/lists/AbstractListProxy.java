package com.brivanex.oms.model.lists;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.FaultSourceType;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.FixedHeaderDataType;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.filter.Query;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.util.DbProxyUtil;
import com.brivanex.oms.util.StringUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.datadictionary.FlexibleHeader;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.model.filter.CompareOperation;
import oracle.communications.ordermanagement.model.filter.Filter;
import oracle.communications.ordermanagement.model.filter.Operand;
import oracle.communications.ordermanagement.model.filter.Operation;
import oracle.communications.ordermanagement.model.filter.SetOperation;
import oracle.communications.ordermanagement.model.order.QueryCriterionHeader;
import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.ControlDataMnemonic;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.userinfo.preferences.Preferences;
import oracle.communications.ordermanagement.userinfo.preferences.SortedHeader;
import oracle.communications.ordermanagement.userinfo.preferences.TablePreferences;
import oracle.communications.ordermanagement.workgroup.Workgroup;
import oracle.communications.ordermanagement.workgroup.WorkgroupFilter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.SingletonMap;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * class represents base functionality for order and worklist list data proxies
 */
public abstract class AbstractListProxy extends PreparedProxy {

	private static final String ORDER_BY = " ORDER BY ";

	/**
	 * This enum defines all list query types
	 */
	public enum QueryType {
		ORDER_SEARCH,
		WORKLIST,
		WORKLIST_OPTIMIZED_FLOW_1ST,
		NOTIFICATION_SEARCH
	}

	protected final String EXCLUDE_ENTITY_ORDERS = " AND header.domain_id = ? ";

	/** default locale */
	private static final String localeDef = "en_us";

	/* table aliases */
	protected static final String TABLE_ALIAS_HEADER = "header";
	protected static final String TABLE_ALIAS_FLOW = "flow";

	/* custom SQL types */
	protected static final String OM_SQL_TYPE_LONGS = "OM_T_OM_LONGS";
	protected static final String OM_SQL_TYPE_CHARS = "OM_T_OM_TEXTVALS";

	protected static final String TO_DATE = " TO_DATE(?,'YYYY.MM.DD.HH24:MI:SS')";

	/** The current user information */
	private final UserInfo userInfo;
	/** The preferences of the current user */
	private final Preferences preferences;
	/** The preferred locale of the current user */
	private final Locale locale;

	/** The SortedHeader (if was set) */
	private SortedHeader sortedHeader;

	/** current domain ID */
	protected long domainId = 0;

	/** Query Type: 'Order Search'/'Worklist'/'Optimized Worklist'/'Notification Search' */
	protected QueryType queryType;

	/** The alias to use in the main query table */
	private final String mainQueryTableAlias;

	public AbstractListProxy(
			UserInfo userInfo,
			Preferences preferences,
			Locale locale,
			QueryType queryType) throws ParameterException {
		this.userInfo = userInfo;
		this.preferences = preferences;
		this.locale = locale;
		this.queryType = queryType;
		// Only order search uses the header table as its main alias; every other query type uses
		// flow.
		if (this.queryType == QueryType.ORDER_SEARCH) {
			mainQueryTableAlias = "header";
		} else {
			mainQueryTableAlias = "flow";
		}

		// Fails at construction when the table preferences for this query type select no headers.
		if (CollectionUtils.isEmpty(getHeaderList())) {
			throw new ParameterException("Selected Header list in  preferences is empty");
		}
	}

	/**
	 * Adds the fixed header to the column lists and adds SQL statements into the from, with and where clauses (if some).
	 * @param requestSource - current request source type
	 * @param aliases - map of aliases for the columns
	 * @param header - header to be added to the list
	 * @param colCount - number of columns so far, used to make the column aliases unique
	 * @param sortedHeader - the column to be sorted by
	 * @param sortedColumn - columns needed for sorting
	 * @param mainColumnList - column list of the main query
	 * @param subqueryColumnList - column list of the subquery
	 * @param from - tables to be joined
	 * @param with - with clause
	 * @param where - where clause
	 * @return the new number of columns
	 */
	public int addFixedHeaderInColumnList(UserInfo.RequestSource requestSource,
			Map<String, String> aliases,
			FixedHeader header,
			int colCount,
			SortedHeader sortedHeader,
			StringBuilder sortedColumn,
			StringBuilder mainColumnList,
			StringBuilder subqueryColumnList,
			Set<String> from,
			StringBuilder with,
			StringBuilder where) throws ParameterException {
		return this.addFixedHeaderInColumnList(
				requestSource,
				null,
				aliases,
				header,
				colCount,
				sortedHeader,
				sortedColumn,
				mainColumnList,
				subqueryColumnList,
				from,
				with,
				where,
				FaultSourceType.NONE);
	}

	public int addFixedHeaderInColumnList(UserInfo.RequestSource requestSource,
			Query query,
			Map<String, String> columnAliases,
			FixedHeader header,
			int colCount,
			SortedHeader sortedHeader,
			StringBuilder sortedColumn,
			StringBuilder mainColumnList,
			StringBuilder subqueryColumnList,
			Set<String> from,
			StringBuilder with,
			StringBuilder where,
			FaultSourceType faultSourceType) throws ParameterException {
		int fixedType = header.getFixedType();
		TablePreferences wlPref = getTablePreferences();

		switch (fixedType) {
		case FixedHeaderDataType.REFERENCE:
			colCount = addColumnToSelectClause(colCount, mainColumnList, subqueryColumnList, TABLE_ALIAS_HEADER, "reference_number");
			break;
		case FixedHeaderDataType.ORDER_COMPLETION_DATE:
			colCount = addColumnToSelectClause(colCount, mainColumnList, subqueryColumnList, TABLE_ALIAS_HEADER, "ord_completion_date");
			break;
		case FixedHeaderDataType.TASK_STATE:
			if (ifSortBy(fixedType, sortedHeader, wlPref)) {
				sortedColumn.append(", state.state_description");
				colCount = nextColumnAlias(colCount, sortedColumn);
				if (queryType != QueryType.ORDER_SEARCH) { // join to state to get state description
					from.add("OM_STATE state");
					where.append(" AND flow.state_id=state.state_id");
				}
			}
			break;
		case FixedHeaderDataType.TASK_DESCRIPTION:
			if (ifSortBy(fixedType, sortedHeader, wlPref)) {
				sortedColumn.append(", task.task_description");
				colCount = nextColumnAlias(colCount, sortedColumn);
				if (queryType != QueryType.ORDER_SEARCH) { // join to task to get task description
					from.add("OM_TASK task");
					where.append(" AND flow.task_id=task.task_id AND flow.task_type=task.task_type");
				}
				break;
			}
			// When task description is not a sort column, no column is added and nothing is
			// mapped.
			return colCount;
		case FixedHeaderDataType.ORDER_SOURCE:
			if (ifSortBy(fixedType, sortedHeader, wlPref)) {
				sortedColumn.append(", order_source.order_source_description");
				colCount = nextColumnAlias(colCount, sortedColumn);
				from.add("OM_ORDER_SOURCE order_source");
				where.append(" AND header.order_source_id=order_source.order_source_id");
			}
			break;
		case FixedHeaderDataType.ORDER_CREATION_DATE:
			colCount = addColumnToSelectClause(colCount, mainColumnList, subqueryColumnList, TABLE_ALIAS_HEADER, "ord_creation_date");
			break;
		case FixedHeaderDataType.ORDER_TYPE:
			if (ifSortBy(fixedType, sortedHeader, wlPref)) {
				sortedColumn.append(", order_type.order_type_description");
				colCount = nextColumnAlias(colCount, sortedColumn);
				// join to order type to get order type description
				from.add("OM_ORDER_TYPE order_type");
				where.append(" AND header.order_type_id=order_type.order_type_id");
			}
			break;
		case FixedHeaderDataType.EXPECTED_START_DATE:
			colCount = addColumnToSelectClause(colCount, mainColumnList, subqueryColumnList, TABLE_ALIAS_HEADER, "expected_start_date");
			break;
		case FixedHeaderDataType.PRIORITY:
			colCount = addColumnToSelectClause(colCount, mainColumnList, subqueryColumnList, TABLE_ALIAS_HEADER, "priority");
			break;
		case FixedHeaderDataType.REQUESTED_DELIVERY_DATE:
			colCount = addColumnToSelectClause(colCount, mainColumnList, subqueryColumnList, TABLE_ALIAS_HEADER, "requested_delivery_date");
			break;
		case FixedHeaderDataType.TASK_EXPECTED_COMPLETION_DATE:
			colCount = addColumnToSelectClause(colCount, mainColumnList, subqueryColumnList, TABLE_ALIAS_FLOW, "completion_date_expected");
			if (ifSortBy(fixedType, sortedHeader, wlPref) && (queryType == QueryType.WORKLIST_OPTIMIZED_FLOW_1ST)) {
				// the optimized worklist sorts on the plain flow column
				columnAliases.put("c" + fixedType + "/0", TABLE_ALIAS_FLOW + "." + "completion_date_expected");
				return colCount;
			}
			break;
		case FixedHeaderDataType.ORDER_EXPECTED_COMPLETION_DATE:
			colCount = addColumnToSelectClause(colCount, mainColumnList, subqueryColumnList, TABLE_ALIAS_HEADER, "ord_compl_date_expected");
			break;
		case FixedHeaderDataType.PROCESS_STATUS:
			colCount = addColumnToSelectClause(colCount, mainColumnList, subqueryColumnList, mainQueryTableAlias, "process_status_id");
			if (ifSortBy(fixedType, sortedHeader, wlPref)) {
				sortedColumn.append(", process_status.process_status_description");
				colCount = nextColumnAlias(colCount, sortedColumn);
				// join to process status to get status description
				from.add("OM_PROCESS_STATUS process_status");
				where.append(" AND " + mainQueryTableAlias + ".process_status_id=process_status.process_status_id");
			}
			break;
		case FixedHeaderDataType.PROCESS_DESCRIPTION:
			colCount = addColumnToSelectClause(colCount, mainColumnList, subqueryColumnList, TABLE_ALIAS_FLOW, "process_id");
			if (ifSortBy(fixedType, sortedHeader, wlPref)) {
				sortedColumn.append(", process.process_id_description");
				colCount = nextColumnAlias(colCount, sortedColumn);
				// join to process  to get process description
				if (queryType != QueryType.ORDER_SEARCH) {
					from.add("OM_PROCESS process");
					where.append(" AND flow.process_id=process.process_id");
				}
			}
			break;
		case FixedHeaderDataType.ORDER_PROCESS_ID:
			colCount = addColumnToSelectClause(colCount, mainColumnList, subqueryColumnList, TABLE_ALIAS_HEADER, "process_id");
			// Selects header.process_id a second time under its own alias; the alias recorded
			// below is that of the second copy.
			mainColumnList.append(", header.process_id");
			colCount = nextColumnAlias(colCount, mainColumnList);
			break;
		case FixedHeaderDataType.EXPECTED_DURATION:
			colCount = addColumnToSelectClause(colCount, mainColumnList, subqueryColumnList, TABLE_ALIAS_HEADER, "expected_duration");
			break;

			// -- Order State MAP
		case FixedHeaderDataType.ORDER_STATE:
			colCount = addColumnToSelectClause(colCount, mainColumnList, subqueryColumnList, "header", "ord_state_id");
			if (ifSortBy(fixedType, sortedHeader, wlPref)) {
				// Selects the raw state ID, with no alias of its own, just before the localized
				// description. The alias that follows names the description.
				sortedColumn.append(", header.ord_state_id hos");
				if (ifSortBy(fixedType, sortedHeader, wlPref)) {
					sortedColumn.append(addLocalizationtoSQL(fixedType, with, locale));
					colCount = nextColumnAlias(colCount, sortedColumn);
				}
			}
			break;

			// -- Order Target State MAP
		case FixedHeaderDataType.TARGET_ORDER_STATE:
			colCount = addColumnToSelectClause(colCount, mainColumnList, subqueryColumnList, "header", "ord_target_state_id");
			if (ifSortBy(fixedType, sortedHeader, wlPref)) {
				sortedColumn.append(addLocalizationtoSQL(fixedType, with, locale));
				colCount = nextColumnAlias(colCount, sortedColumn);
			}
			break;

			// -- Mode of Execution MAP
		case FixedHeaderDataType.TASK_EXECUTION_MODE:
			if (ifSortBy(fixedType, sortedHeader, wlPref)) {
				sortedColumn.append(addLocalizationtoSQL(fixedType, with, locale));
				colCount = nextColumnAlias(colCount, sortedColumn);
			}
			break;

			/* Expected Grace Period Expiry Date */
		case FixedHeaderDataType.GRACE_PERIOD_EXPIRY:
			mainColumnList.append(", OM_HANDLER_PKG.get_grace_period_expiry(header.ord_target_state_id,ORD_TXN_START_DATE,ORD_TXN_GRACE_INTERVAL)");
			colCount = nextColumnAlias(colCount, mainColumnList);
			break;

			// -- order amendment key, outer-joined to the header
		case FixedHeaderDataType.KEY:
			colCount = addColumnToSelectClause(colCount,
					mainColumnList,
					subqueryColumnList,
					"order_amendment",
					"key");
			// Outer join, so orders that have no amendment key still appear.
			from.add("OM_ORDER_AMENDMENT_KEY order_amendment");
			where.append(" AND header.order_seq_id=order_amendment.order_seq_id (+)");
			break;

		case FixedHeaderDataType.NAMESPACE_DESCRIPTION:
			if (ifSortBy(fixedType, sortedHeader, wlPref)) {
				// join to cartridge to get namespace description
				if (!from.contains("OM_CARTRIDGE cartridge")) {
					from.add("OM_CARTRIDGE cartridge");
					where.append(" AND " + mainQueryTableAlias + ".cartridge_id=cartridge.cartridge_id");
				}
				sortedColumn.append(", cartridge.namespace_description");
				colCount = nextColumnAlias(colCount, sortedColumn);
			}
			break;
		case FixedHeaderDataType.VERSION:
			if (ifSortBy(fixedType, sortedHeader, wlPref)) {
				// join to cartridge to get namespace version
				if (!from.contains("OM_CARTRIDGE cartridge")) {
					from.add("OM_CARTRIDGE cartridge");
					where.append(" AND " + mainQueryTableAlias + ".cartridge_id=cartridge.cartridge_id");
				}
				sortedColumn.append(", cartridge.version");
				colCount = nextColumnAlias(colCount, sortedColumn);
			}
			break;

			/*
			 * this is a derived column: "Yes" if the order has failures
			 */
		case FixedHeaderDataType.HAS_FAILURE:
			getHasFailureSelect(query, mainColumnList);
			colCount = nextColumnAlias(colCount, mainColumnList);
			break;

		case FixedHeaderDataType.FAILURE_REASON:
			/*
			 * fault reason, taken from the source of the fault;
			 * an empty string if there is no fault source
			 */
			switch (faultSourceType) {
			case TASK:
				mainColumnList.append(", hist_header.transition_reason");
				colCount = nextColumnAlias(colCount, mainColumnList);
				break;
			case ORDER:
				mainColumnList.append(", header.ord_txn_reason");
				colCount = nextColumnAlias(colCount, mainColumnList);
				break;
			case ORDER_ITEM:
				mainColumnList.append(", order_instance.node_value_text");
				colCount = nextColumnAlias(colCount, mainColumnList);
				break;
			default:
				// With no fault source, the column is an empty literal so that column positions
				// stay stable.
				mainColumnList.append(", ''");
				colCount = nextColumnAlias(colCount, mainColumnList);
			}
			break;
		case FixedHeaderDataType.SOURCE_TYPE:
			switch (faultSourceType) {
			case TASK:
			case ORDER:
			case ORDER_ITEM:
				mainColumnList.append(String.format(", '%s'", faultSourceType.getValue()));
				colCount = nextColumnAlias(colCount, mainColumnList);
				break;
			default:
				mainColumnList.append(", ''");
				colCount = nextColumnAlias(colCount, mainColumnList);
			}
			break;

		case FixedHeaderDataType.SOURCE_NAME:
			switch (faultSourceType) {
			case TASK:
				mainColumnList.append(", task.task_mnemonic");
				colCount = nextColumnAlias(colCount, mainColumnList);
				break;
			case ORDER:
				mainColumnList.append(", order_source.order_source_mnemonic");
				colCount = nextColumnAlias(colCount, mainColumnList);
				break;
			case ORDER_ITEM:
				mainColumnList.append(", order_item_name.node_value_text");
				colCount = nextColumnAlias(colCount, mainColumnList);
				break;
			default:
				mainColumnList.append(", ''");
				colCount = nextColumnAlias(colCount, mainColumnList);
			}
			break;
		case FixedHeaderDataType.ORDER_COMPONENT:
			switch (faultSourceType) {
			case TASK:
			case ORDER_ITEM:
				/*
				 * the fault category is taken from the data dictionary mnemonic
				 */
				mainColumnList.append(",  data_dictionary.data_dictionary_mnemonic");
				colCount = nextColumnAlias(colCount, mainColumnList);
				break;
			default:
				mainColumnList.append(", ''");
				colCount = nextColumnAlias(colCount, mainColumnList);
				break;
			}
			break;

		case FixedHeaderDataType.FULFILLMENT_STATE:
			switch (faultSourceType) {
			case ORDER:
			case ORDER_ITEM:
				// the fault state is taken from the order item fulfillment state
				mainColumnList.append(",  order_item_fulfillment_state.node_value_text");
				colCount = nextColumnAlias(colCount, mainColumnList);
				break;
			default:
				mainColumnList.append(", ''");
				colCount = nextColumnAlias(colCount, mainColumnList);
				break;
			}
			break;

		// These fixed types add no select column and no alias here.
		case FixedHeaderDataType.ORDER_ID:
		case FixedHeaderDataType.ORDER_HIST_ID:
		case FixedHeaderDataType.TASK_STARTED_DATE:
		case FixedHeaderDataType.USERNAME:
		case FixedHeaderDataType.NUM_REMARKS:
		case FixedHeaderDataType.TASK_WORKGROUP:
			return colCount;
		default:
			// Any fixed type not listed above is rejected.
			throw new ParameterException("invalid type for fixed header " + header.getDisplayName() + " in Selected Header list");
		}
		// Maps "c<type>/0" to the alias of the last column written. Cases that add nothing return
		// earlier so that no stale alias is recorded.
		columnAliases.put("c" + fixedType + "/0", curColumnAlias(colCount));
		return colCount;
	}

	protected int addColumnToSelectClause(int columnCount, StringBuilder mainColumnList, StringBuilder subqueryColumnList, String tableAlias, String columnName) {
		String tableColumn = tableAlias + "." + columnName;
		mainColumnList.append(", ").append(tableColumn);
		// In the optimized worklist, flow columns are also selected in the subquery so that the
		// outer query can read them.
		if ((queryType == QueryType.WORKLIST_OPTIMIZED_FLOW_1ST) && tableAlias.equals(TABLE_ALIAS_FLOW)) {
			subqueryColumnList.append(", ").append(tableColumn);
		}

		return nextColumnAlias(columnCount, mainColumnList);
	}

	/**
	 * constructs select sub query for getting hasFailure flag
	 * @param query - current query
	 * @param columnList - columnList inside the query - we need to append the select statements into it
	 */
	private void getHasFailureSelect(Query query, StringBuilder columnList) {
		// A has-failure filter with a non-empty value makes the column a constant: 'Yes' when the
		// value reads as true, and an empty string otherwise. Only the first such filter is looked
		// at.
		if (query != null) {
			Collection<Filter> filterList = query.getFilters();
			for (Filter filter : filterList) {
				Header header = filter.getFilterType().getHeader();
				if ((header instanceof FixedHeader)
						&& (((FixedHeader)header).getFixedType() == FixedHeaderDataType.HAS_FAILURE)
						&& (filter.getOperation() instanceof CompareOperation)) {
					CompareOperation compOperation = (CompareOperation) filter.getOperation();
					String value = compOperation.getValue().getValue();
					if(!StringUtils.isEmpty(value)){
						columnList.append(String.format(", '%s'", BooleanUtils.toBoolean(value)?"Yes":""));
						return;
					}
					break;
				}
			}
		}
		// Otherwise, a correlated subquery yields 'Yes' when the order is failed and NULL when it
		// is not.
		columnList.append(String.format(", (SELECT '%s' FROM DUAL WHERE %s)", "Yes", createHasFailureFilter(true)));
	}

	/**
	 * constructs statement to check hasFailure status
	 *
	 * @param include
	 *            - specifies positive or negative check
	 * @return constructed statement
	 */
	protected String createHasFailureFilter(final boolean include) {
		return createHasFailureFilter(include, getUserInfo());
	}

	/**
	 * An order counts as failed when its header state is FAILED, when any of its flows is in a
	 * failed execution mode, or when the text of an order item processing state node contains
	 * FAIL.
	 */
	protected static String createHasFailureFilter(final boolean include, final UserInfo userInfo) {
		StringBuilder stringBuilder = new StringBuilder(400);
		stringBuilder.append(String.format("header.order_seq_id %s IN ", include?"":"NOT"));
		stringBuilder.append("(SELECT header.order_seq_id FROM OM_ORDER_HEADER header WHERE header.ord_state_id=")
			.append(OrderState.Type.FAILED.getId())
			.append(" UNION ")
			.append("SELECT flow.order_seq_id FROM OM_ORDER_FLOW flow WHERE flow.execution_mode IN (")
        ;
		Set<TaskExecutionMode.Type> failedTypes =
				TaskExecutionMode.getAllFailedModeTypes();
		for (TaskExecutionMode.Type execType : failedTypes ) {
			stringBuilder.append("'").append(execType.dbValue()).append("',");
		}
		// drop the trailing comma
		stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		stringBuilder.append(")")
		;
		Collection<Long> processingStateNodeIDs =
				userInfo.getQueryableOrderItemNodeIds(UserInfo.RequestSource.QUERY, ControlDataMnemonic.ORDER_ITEM_PROCESSING_STATE);
		// The order item branch is added only when the user can query processing state nodes;
		// their IDs are joined straight into the SQL.
		if (!processingStateNodeIDs.isEmpty()) {
			stringBuilder.append(" UNION SELECT oi1.order_seq_id FROM OM_ORDER_INSTANCE oi1 WHERE ( oi1.order_node_id IN (");
			stringBuilder.append(StringUtils.join(processingStateNodeIDs,",")).append(")");
			stringBuilder.append(" and oi1.node_value_text_upper LIKE '%FAIL%' )");
		}
		stringBuilder.append(")");
		return stringBuilder.toString();
	}

	/**
	 * Increments column number of statement column list and generates column identifier
	 * @param colCount -int column number
	 * @param columns -StringBuilder SQL SELECT list
	 * @return int incremented column number
	 */
	protected static int nextColumnAlias(int colCount, StringBuilder columns) {
		// Pre-increments before writing, so a count of 4 writes " c5" and returns 5; the new count
		// always names the column just written.
		columns.append(" c").append(++colCount);
		return colCount;
	}

	/**
	 * Generates current column identifier
	 * @param colCount -int column number
	 * @return String column name
	 */
	protected static String curColumnAlias(int colCount){
		return "c" + colCount;
	}

	/**
	 * Checks if the list must be sorted by the given fixed header
	 * @param thisHeader -int fixed header type
	 * @param sortedHeader -SortedHeader the explicitly set sort header, may be null
	 * @param wlPref -TablePreferences table preferences with the sort order
	 * @return boolean -true if the header is a sort column
	 */
	protected static boolean ifSortBy(int thisHeader, SortedHeader sortedHeader, TablePreferences wlPref) {
		if(sortedHeader != null){
			Header header = sortedHeader.getHeader();
			if(header instanceof FixedHeader){
				if(((FixedHeader)header).getFixedType() == thisHeader){
					return true;
				}
			}
		}

		List<SortedHeader> sortOrder = wlPref.getSortOrder();
		if (sortOrder != null) {
			for (int i = 0; i < sortOrder.size(); i++) {
				Header prefHeader = sortOrder.get(i).getHeader();
				if (prefHeader instanceof FixedHeader) {
					if (((FixedHeader)prefHeader).getFixedType() == thisHeader) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Builds the localized description select for the stored value column. The needed localization tables are
	 * added to the with clause unless they are already there. Falls back to the language and to the default locale.
	 * @param headerType - fixed header type
	 * @param with - the with clause
	 * @param locale - the locale to localize for
	 * @return String the select, prefixed with a comma, or an empty string for other header types
	 */
	protected static String addLocalizationtoSQL(int headerType, StringBuilder with, Locale locale){

		String entityName;
		String headerId;
		String tmpSQL;
		// The locale is lowercased, so for example en_US becomes en_us and matches the default
		// locale key.
		String strLocale = locale.toString().toLowerCase();

		switch (headerType){
		case FixedHeaderDataType.ORDER_STATE:
			entityName = "orderstate";
			headerId = "nvl(header.ord_state_id, om_const_pkg.ord_state_completed)";
			tmpSQL = "resource_key = (concat('description.orderstate.', (select mnemonic from om_ospolicy_state where id=" + headerId + ")))";
			break;

		case FixedHeaderDataType.TARGET_ORDER_STATE:
			entityName = "orderstate";
			headerId = "nvl(header.ord_target_state_id, om_const_pkg.ord_state_no_state)";
			tmpSQL = "resource_key = (concat('description.orderstate.', (select mnemonic from om_ospolicy_state where id=" + headerId + ")))";
			break;

		case FixedHeaderDataType.TASK_EXECUTION_MODE:
			entityName = "executionmode";
			headerId = "flow.execution_mode";
			tmpSQL = "resource_key like "
					+ "concat(concat('%description.executionmode.',lower(" + headerId +"))"
					+ ",'%') and rownum = 1";
			break;

		default:
			return "";
		}

		// Each "<locale>_<entity>" WITH subquery is added once, and the first one opens the clause
		// with "with ".
		if (!(with.toString().indexOf(strLocale + "_" + entityName) >= 0)) {
			if(with.length() == 0) {
				with.append("with ");
			} else {
				with.append(", ");
			}
			with.append(strLocale + "_" + entityName + " as (select resource_value, resource_key from OM_LOCALIZATION");
			with.append(" where LANG_CODE = '" + strLocale + "' and resource_key like '%description." + entityName + "%')");
		}

		String auxSelect, auxLocale;
		auxSelect = "(select resource_value from " + strLocale + "_" + entityName + " where " + tmpSQL + ")";

		// For any locale other than the default, lookups fall back in order: the full locale, then
		// its two-letter language when the locale is longer than two characters, then en_us. For
		// example, fr_ca falls back to fr and then to en_us.
		if (!strLocale.equals(localeDef)) {
			int localeLength = strLocale.length();
			if (localeLength > 2) {
				auxLocale = strLocale.substring(0, 2);
				if (!(with.toString().indexOf(auxLocale + "_" + entityName) >= 0)) {
					with.append(", ");
					with.append(auxLocale + "_" + entityName + " as (select resource_value, resource_key from OM_LOCALIZATION");
					with.append(" where LANG_CODE = '" + auxLocale + "' and resource_key like '%description." + entityName + "%')");
				}
				auxSelect = "(nvl(" + auxSelect + ","
						+ "(select resource_value from " + auxLocale + "_" + entityName + " where " + tmpSQL + ")))";
			}

			if (!(with.toString().indexOf(localeDef + "_" + entityName) >= 0)) {
				with.append(", ");
				with.append(localeDef + "_" + entityName + " as (select resource_value, resource_key from OM_LOCALIZATION");
				with.append(" where LANG_CODE = '" + localeDef + "' and resource_key like '%description." + entityName + "%')");
			}
			auxSelect = "nvl(" + auxSelect + ","
					+ "(select resource_value from " + localeDef + "_" + entityName + " where " + tmpSQL + "))";
		}

		return ", " + auxSelect;

	}


	/**
	 * This method replaces the wildcard characters : '*' and '?'
	 * with the equivalent wildcard characters of SQL Like operator
	 *
	 * @param value -
	 * @return String
	 */
	protected static String replaceWildChar(final String value){
		final String converted = StringUtil.nullToEmpty(value);
		final int len = converted.length();
		StringBuilder retStr=new StringBuilder(len+2);
		for(int i=0; i<len; i++){
			char ch = converted.charAt(i);
			switch(ch){
			case('*'):
				retStr.append('%');
				break;
			case('?'):
				retStr.append('_');
				break;
			default:
				retStr.append(ch);
				break;
			}
		}
		return(retStr.toString());
	}

	/**
	 * This method check if the flexible header type change its type among cartridges
	 *
	 * @param header -FlexibleHeader
	 * @param cartridges -Collection the cartridges to be considered
	 * @return boolean :true is there is at least 1 cartridge that has a different type for that flexible header
	 */
	protected boolean ifTypeChange(FlexibleHeader header, Collection<CartridgeDef> cartridges) {
		for (CartridgeDef cartridge : cartridges) {
			FlexibleHeader flexHeader = getUserInfo().getFlexibleHeader(header.getMnemonicPath(), cartridge.getID());
			// Only a different type that is not 6 or 2 counts as a type change.
			if ((flexHeader != null)
					&& (flexHeader.getType() != header.getType())
					&& (flexHeader.getType() != DataType.NUMERIC)
					&& (flexHeader.getType() != DataType.CURRENCY)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Adds workgroup filters for the given namespace
	 * @param cartridge - the namespace for that we want to add workgroup filters to statement
	 * @param where - the clause of SQL statement to add the filters to
	 * @return true is the filter have been added, and false otherwise
	 */
	protected boolean addWorkgroupFilters(CartridgeDef cartridge, StringBuilder where, UserInfo.RequestSource source) {
		if (!getUserInfo().hasFiltersUnionedAcrossRoles()) {
			long cartridgeId = cartridge.getID();
			int totalFilterCount = 0;
			int workgroupFilterCount = 0;
			int prevWorkgroupFilterCount = 0;
			StringBuilder sqlFilter = new StringBuilder();

			// filters of one workgroup are ANDed, the workgroups are ORed
			for (Workgroup workgroup : userInfo.getWorkgroups()) {
				if (workgroupFilterCount > 0) {
					sqlFilter.append(")");
				}
				// Counts the filters of the earlier workgroups, so that only the second and later
				// groups are prefixed with OR.
				prevWorkgroupFilterCount += workgroupFilterCount;
				workgroupFilterCount = 0;

				for (WorkgroupFilter filter : workgroup.getFilters()) {
					if ((filter != null) && (filter.getCartridgeID() == cartridgeId)) {
						String filterText = filter.getText();

						if (StringUtils.isNotBlank(filterText)) {
							if (prevWorkgroupFilterCount > 0 && workgroupFilterCount == 0) {
								sqlFilter.append(" OR (");
							} else if (workgroupFilterCount == 0 ) {
								sqlFilter.append(" (");
							}
							if (workgroupFilterCount > 0) {
								sqlFilter.append(" AND (");
							} else {
								sqlFilter.append(" (");
							}

							workgroupFilterCount++;
							totalFilterCount++;

							sqlFilter.append(changeFilterText(filterText, queryType) + ")");
						}
					}
				}
				// A workgroup that has no filter for this cartridge but can still query one of its
				// orders leaves the cartridge unrestricted, so the method returns false before
				// anything is written to where.
				if (workgroupFilterCount == 0) {
					// an unfiltered workgroup that can query orders of this cartridge needs no filter at all
					Collection<OrderTypeNSource> orders = userInfo.getQueryableOrdersForWorkgroup(workgroup, source);
					for (OrderTypeNSource order : orders) {
						if (order.getCartridgeId() == cartridgeId) {
							return false;
						}
					}
				}
			}

			if (workgroupFilterCount > 0) {
				sqlFilter.append(")");
			}


			if (sqlFilter.length() > 0) {

				where.append(" AND (");
				where.append(sqlFilter);
				where.append(")");

			}
			// False means the cartridge gets no workgroup restriction; the caller then lists it
			// among the unrestricted cartridges.
			return (totalFilterCount > 0);
		} else { //hasFiltersUnionedAcrossRoles is true
			return addWorkgroupFiltersAsUnion(cartridge, where, userInfo, queryType);
		}
	}

	/**
	 * Adds every workgroup filter of the given cartridge to the where clause, each one ANDed.
	 * @return true if at least one filter has been added
	 */
	private static boolean addWorkgroupFiltersAsUnion(CartridgeDef cartridge, StringBuilder where, UserInfo userInfo, QueryType queryType) {
		long cartridgeId = cartridge.getID();
		int totalFilterCount = 0;
		for (Workgroup workgroup : userInfo.getWorkgroups()) {
			Set<WorkgroupFilter> fset = workgroup.getFilters();
			for (WorkgroupFilter filter : fset) {
				if ((filter != null) && (filter.getCartridgeID() == cartridgeId)) {
					String filterText = filter.getText();
					if ((filterText != null) && !"".equals(filterText)) {
						totalFilterCount++;
						where.append(" AND (" + changeFilterText(filterText, queryType) + ")");
					}
				}
			}
		}
		return (totalFilterCount > 0);
	}
	
	/**
	 * Qualifies order_seq_id first and coord_set_id second; each pass sees the output of the one
	 * before.
	 */
	private static String changeFilterText(String text, QueryType queryType) {
		String prefixedOrderSeq = addTablePrefix("order_seq_id", text, queryType);
		return addTablePrefix("coord_set_id", prefixedOrderSeq, queryType);
	}

	/**
	 * This method add the table prefix of the main SQL table of the query to the given columnName within text
	 *
	 * @param keyword -String the column name
	 * @param text -String SQL piece of statement (filtercondition)
	 */
	private static String addTablePrefix(String keyword, String text, QueryType queryType) {
		int len = keyword.length();
		StringBuilder retStr = new StringBuilder(text.length());
		int index;
		// Scans the filter text for every occurrence of the keyword and puts a table alias in
		// front of each one that lies outside a quoted literal.
		int fromIndex = 0;
		boolean inQuotation = false;
		while ((index = text.indexOf(keyword, fromIndex)) >= 0) {
			retStr.append(text.substring(fromIndex, index));
			// Quote parity is counted only over the text between the previous match and this one,
			// and the state carries over between matches.
			for (int i = fromIndex; i < index - 1; i++) {
				if (text.charAt(i) == '\'') {
					inQuotation = !inQuotation;
				}
			}
			if (!inQuotation) {
				/* in case of querying for orders, WorkgroupFilters on order_seq_id are allowed,
				 * and need the header alias: */
				if ("order_seq_id".equalsIgnoreCase(keyword) && (queryType != QueryType.WORKLIST_OPTIMIZED_FLOW_1ST)) {
					retStr.append("header");
					retStr.append(".");
				}
				else {
					retStr.append("flow");
					retStr.append(".");
				}
			}
			retStr.append(keyword);
			// Resumes after the keyword, so a keyword is never matched twice.
			fromIndex = index + len;
		}
		retStr.append(text.substring(fromIndex));
		return retStr.toString();
	}

	/**
	 * Getter for userInfo
	 * @return UserInfo -current user info
	 */
	protected UserInfo getUserInfo() {
		return userInfo;
	}

	/**
	 * Adds flexibleHeader to the orderBy clause (String builder)
	 * @param aliasList - aliases for the columns
	 * @param header - header to be added to the list
	 * @param clausesql - the order by clause
	 */
	protected void addFlexibleHeaderInOrderBy(Map<String, String> aliasList, FlexibleHeader header, StringBuilder clausesql) throws ParameterException {
		String alias = aliasList.get(header.getMnemonicPath().toString() + "/" + header.getCartridgeID());
		switch (header.getType()) {
		case DataType.CURRENCY:
		case DataType.NUMERIC:
			// Null numeric values are sorted as a very small number, and null or blank text is
			// sorted as a single space, so that nulls keep a fixed position.
			clausesql.append(" NVL(" + alias + ",-9.9E125)");
			break;
		case DataType.DATE:
		case DataType.LOOKUP:
		case DataType.PHONE:
		case DataType.TEXT:
		case DataType.BOOLEAN:
		case DataType.DATETIME:
			clausesql.append(" NVL(RTRIM(" + alias + "),' ')");
			break;
		default:
			throw new ParameterException("invalid type for flexible header " + header.getDisplayName() + " in Sort list");
		}

	}

	/**
	 * Getter for TablePreferences : Query Preferences for QueryType.ORDER_SEARCH, Notification Preferences for
	 * QueryType.NOTIFICATION_SEARCH, or Worklist Preferences otherwise
	 * @return TablePreferences
	 */
	protected TablePreferences getTablePreferences() {
		TablePreferences tPref;
		switch (queryType) {
		case ORDER_SEARCH :
			tPref = preferences.getQueryPreferences();
			break;
		case NOTIFICATION_SEARCH :
			tPref = preferences.getNotificationPreferences();
			break;
		default :
			tPref = preferences.getWorklistPreferences();
		break;
		}
		return tPref;
	}

	/**
	 * Getter for preferences
	 * @return Preferences
	 */
	protected Preferences getPreferences() {
		return preferences;
	}

	/**
	 * Getter for current locale
	 * @return Locale
	 */
	protected Locale getLocale() {
		return locale;
	}

	/**
	 * Getter for the list of headers
	 * @return List
	 */
	protected List<Header> getHeaderList() {
		return getTablePreferences().getSelectedHeaders();
	}

	public void setSortedHeader(SortedHeader sortedHdr){
		sortedHeader = sortedHdr;
	}

	protected SortedHeader getSortedHeader(){
		return sortedHeader;
	}
	protected abstract int getMaxRows();
	@Override
	public void prepareStatement(PreparedStatement statement) throws SQLException {
		// Caps the rows the statement returns at the subclass limit.
		statement.setMaxRows(getMaxRows());
	}

	/**
	 * This method takes a collection of CartridgeDef and returns a collection of long that
	 * represents the ids of the cartridges themself.
	 */
	protected static Collection<Long> toCartridgeIdCollection(Collection<CartridgeDef> cartridges) {
		Collection<Long> cartridgeIds = new HashSet<Long>(cartridges.size());
		for (CartridgeDef cartridge : cartridges) {
			// Cartridge ID 0 is left out of the result.
			if (cartridge.getID() == 0) {
				continue;
			}
			cartridgeIds.add(cartridge.getID());
		}
		return cartridgeIds;
	}
	/**
	 * This method takes a collection of String and returns a collection of long that
	 * represents the long of the String value
	 */
	protected static Collection<Long> toLongCollection(Collection<String> values) {
		Collection<Long> longIds = new HashSet<Long>(values.size());
		for (String value : values) {
			longIds.add(Long.parseLong(value));
		}
		return longIds;
	}

	/**
	 *   Map<String, Set<String>> idsByMnemonic
	 *   going by above structure passed to us with ids by mnemonic (source mnemonic id or order type mnemonic id)
	 *   Returns all IDs for a particular mnemonic including current lookupId
	 */

	protected static Set<Long> getAllIdsForMnemonicById(String lookupId, Map<String, Set<String>> idsByMnemonic) {
		Collection<String> lookupIds = new HashSet<String>();
		lookupIds.add(lookupId);
		return getAllIdsForMnemonicByIds(lookupIds, idsByMnemonic);
	}

	/**
	 * going by above structure passed to us with ids by mnemonic (source mnemonic or order type mnemonic)
	 * Returns all IDs for a Collection of lookupIds and merge the List of IDs depending on the same Mnemonic criteria.
	 *
	 */
	protected static Set<Long> getAllIdsForMnemonicByIds(Collection<String> lookupIds, Map<String, Set<String>> idsByMnemonic) {
		Set<Long> mnemonicIds = new HashSet<Long>();
		boolean isINClauseCreated = false;
		// Every mnemonic group that contains one of the lookup IDs contributes all of its IDs to
		// the result.
		if (idsByMnemonic != null) {
			for (String mnemonicKey : idsByMnemonic.keySet()) {
				Set<String> allIDValues = idsByMnemonic.get(mnemonicKey);
				for (String lookupId : lookupIds) {
					if (allIDValues.contains(lookupId)) {
						for (String idValue : allIDValues) {
							mnemonicIds.add(Long.parseLong(idValue));
						}
						isINClauseCreated = true;
						break;
					}
				}
			}
		}
		// while no reverse mapping exists! Let's add the present ID at least
		if (!isINClauseCreated) {
			for (String lookupId : lookupIds) {
				mnemonicIds.add(Long.parseLong(lookupId));
			}
		}
		return mnemonicIds;
	}

	/**
	 * This method is responsible to generate the tasks IN clause of the query
	 * using the ID of the tasks and their type
	 */
	protected boolean addTasksFilter(Collection<CartridgeDef> cartridges,
			Collection<Task> tasks,
			StringBuilderWithBinds bindParameters) {
		boolean result = false;

		// No tasks means no restriction, so true is returned even though no clause is written.
		if (CollectionUtils.isEmpty(tasks)) {
			return true;
		}

		for (CartridgeDef cartridge : cartridges) {
			long cartridgeId = cartridge.getID();
			for (Task task : tasks) {
				Task auxtask = null;

				// A task from another cartridge is mapped to the task with the same mnemonic in
				// this cartridge when both cartridges share a mnemonic, which covers other
				// versions of one cartridge.
				if (task.getCartridgeID() != cartridgeId){
					CartridgeDef cartridge2 = MetaDataManager.getMetaData().getCartridge(task.getCartridgeID());
					//if the mnemonic is the same, then there is a chance
					//that both cartridges are different versions of the same cartridge
					if (cartridge.getMnemonic().equals(cartridge2.getMnemonic())){
						auxtask = MetaDataManager.getMetaData().getTask(task.getMnemonic(), cartridgeId);
						if (auxtask != null) {
							task = auxtask;
						}
					}
				}
				// Tasks that belong to neither this cartridge nor a matching version of it are
				// skipped.
				if ((task.getCartridgeID() != cartridgeId) && (auxtask == null)) {
					continue;
				}
				// The first matched task opens the IN list and later ones are separated by commas;
				// the list is closed only if something was added.
				if (!result) {
					bindParameters.append(" AND (FLOW.task_id , FLOW.task_type) IN (");
					result = true;
				} else {
					bindParameters.append(",");
				}
				// Each pair binds the task ID and then its type code, matching the "(FLOW.task_id
				// , FLOW.task_type)" column order.
				bindParameters.appendWithParameterValues("(?,?)", task.getID(), task.getTypeCode());
			}
		}
		if (result) {
			bindParameters.append(")");
		}
		return result;
	}

	/**
	 * This method is responsible to generate the WorkgroupFilters clause of the query
	 */
	protected void addWorkgroupFilters(Collection<CartridgeDef> targetCartridges,
			StringBuilderWithBinds bindParameters,
			UserInfo.RequestSource source) throws SQLException {
		// Builds "AND ( (alias.cartridge_id=? AND ...) OR ... OR alias.cartridge_id MEMBER OF ...
		// )": filtered cartridges carry their own filters, and unfiltered ones are admitted by ID.
		StringBuilder workgroupFilterClause = new StringBuilder();
		Collection<CartridgeDef> cartridgesWithoutWorkgroupFilters = new HashSet<CartridgeDef>();
		for (CartridgeDef aCartridge : targetCartridges) {
			StringBuilder cartClause = new StringBuilder();
			if (!addWorkgroupFilters(aCartridge, cartClause, source)) {
				cartridgesWithoutWorkgroupFilters.add(aCartridge);
			}
			// Each filtered cartridge adds exactly one bind value, its ID, in the same order as
			// its "cartridge_id=?" text.
			if (cartClause.length() > 0) {
				if (workgroupFilterClause.length() > 0) {
					workgroupFilterClause.append(" OR ");
				}
				workgroupFilterClause.append("(");
				workgroupFilterClause.append(mainQueryTableAlias).append(".cartridge_id=?");

				workgroupFilterClause.append(cartClause);
				workgroupFilterClause.append(")");
				bindParameters.addParameterValue(aCartridge.getID());
			}
		}
		// When no cartridge produced filter text, no clause is added at all, even if some
		// cartridges had no filters.
		if (workgroupFilterClause.length() > 0) {
			bindParameters.append(" AND ( ");
			bindParameters.append(workgroupFilterClause.toString());
			// The unfiltered cartridges are ORed in only when at least one filtered clause exists.
			if (CollectionUtils.isNotEmpty(cartridgesWithoutWorkgroupFilters)) {
				Collection<Long> cartridgeIds = new HashSet<Long>();
				for (CartridgeDef cartridge : cartridgesWithoutWorkgroupFilters) {
					cartridgeIds.add(cartridge.getID());
				}
				bindParameters.append(" OR ");
				bindParameters.appendMemberOf(mainQueryTableAlias + ".cartridge_id", OM_SQL_TYPE_LONGS, cartridgeIds);
			}
			bindParameters.append(" )");
		}

	}

	protected Collection<CartridgeDef> getCartridgesFromFlexibleHeaders(Collection<FlexibleHeader> headers) {
		Collection<CartridgeDef> result = new HashSet<CartridgeDef>(headers.size());
		for (FlexibleHeader header : headers) {
			result.add(header.getCartridge());
		}
		return result;
	}

	/**
	 * This method adds the order by clause. It must be called after the columnList is complete.
	 * @param columns - the column list, flexible sort headers are added to it
	 * @param orderByClause - the order by clause to build
	 * @param cartridges - the cartridges to be considered
	 * @param aliases - aliases of the columns in the selection list
	 * @throws ParameterException
	 */
	protected void addOrderByClause(StringBuilderWithBinds columns,
			StringBuilderWithBinds orderByClause,
			Collection<CartridgeDef> cartridges,
			Map<String, String> aliases) throws ParameterException {
		Collection<SortedHeader> sortOrder;
		// An explicitly set sorted header replaces the whole preferred sort order; with neither,
		// no ORDER BY is written.
		if (getSortedHeader() != null) {
			sortOrder = new ArrayList<SortedHeader>(1);
			sortOrder.add(getSortedHeader());
		} else if (CollectionUtils.isNotEmpty(getTablePreferences().getSortOrder())) {
			sortOrder = getTablePreferences().getSortOrder();
		} else {
			return;
		}

		orderByClause.append(ORDER_BY);
		boolean isFirstOrderBy = true;
		for (SortedHeader sortedHeader : sortOrder) {
			// "(None)" entries are skipped and "(Default)" expands to the built-in sort
			// expression.
			if (!sortedHeader.getSortDirection().equals("(None)")) {
				// Default Sort
				if (sortedHeader.getSortDirection().equals("(Default)")) {
					if (!isFirstOrderBy) {
						orderByClause.append(",");
					}
					if (queryType == QueryType.ORDER_SEARCH) {
						// The default sort orders by state, and the two bind values are the
						// current user name, so the user's own items in states 2 and 3 come first.
						// It relies on select columns c4, c5 and c6 existing in the order search
						// column list.
						orderByClause.appendWithParameterValues("DECODE(c4,2,DECODE(c5,?,1,9999999998),3,DECODE(c5,?,2,9999999999),1,3,c4) ASC,c6 ASC", getUserInfo().getName(), getUserInfo().getName());
					} else {
						orderByClause.appendWithParameterValues("DECODE(flow.state_id,2,DECODE(flow.username,?,1,9999999998),3,DECODE(flow.username,?,2,9999999999),1,3,flow.state_id) ASC,flow.date_pos_started ASC", getUserInfo().getName(), getUserInfo().getName());
					}
					isFirstOrderBy = false;
				} else if ((sortedHeader.getHeader() != null)
						&& (!(sortedHeader.getHeader() instanceof FixedHeader) || (((FixedHeader) sortedHeader.getHeader()).getFixedType() != FixedHeaderDataType.TASK_WORKGROUP))) {
					if (!isFirstOrderBy) {
						orderByClause.append(",");
					}
					addOrderByClause(columns, orderByClause.getStringBuilder(), cartridges, aliases, sortedHeader, sortedHeader.getHeader());
					isFirstOrderBy = false;
				}
			}
		}

		// When every sort entry was skipped, only " ORDER BY " remains, and it is cleared so that
		// no empty clause is emitted.
		if(orderByClause.getStringBuilder().toString().endsWith(ORDER_BY)){
			orderByClause.getStringBuilder().delete(0, orderByClause.getStringBuilder().length());
		}

	}
	/**
	 * Appends one sort key plus its direction; a flexible sort header is first added to the column
	 * list so that its fh alias exists before the ORDER BY refers to it.
	 */
	private void addOrderByClause(StringBuilderWithBinds columns,
			StringBuilder clausesql,
			Collection<CartridgeDef> cartridges,
			Map<String, String> aliases,
			SortedHeader sortedHeader,
			Header header) throws ParameterException {
		if (header instanceof FixedHeader) {
			DbProxyUtil.addFixedHeaderToOrderByClauseusingMap((FixedHeader)header, clausesql, false, aliases);
		} else {
			addFlexibleHeaderInColumnList(
					(FlexibleHeader)header,
					cartridges,
					aliases,
					columns);
			addFlexibleHeaderInOrderBy(aliases, (FlexibleHeader)header, clausesql);

		}
		clausesql.append(" "+sortedHeader.getSortDirection());
	}

	/**
	 * This method iterates over all versions of the flexibleHeader to get a flexible header for each
	 * version and will add the values of the column across all versions
	 * @param header
	 * @param cartridges
	 * @param aliases
	 * @param columnList
	 * @throws ParameterException
	 */
	protected void addFlexibleHeaderInColumnList(FlexibleHeader header,
			Collection<CartridgeDef> cartridges,
			Map<String, String> aliases,
			StringBuilderWithBinds columnList) throws ParameterException {
		int flexHeaderCounter = 0;
		Set<MnemonicPath> flexibleHeaders = new HashSet<MnemonicPath>();
		Set<String> version = new HashSet<String>();
		for (CartridgeDef cartridge : cartridges) {
			FlexibleHeader headerForCurrentCartridge = getUserInfo()
					.getFlexibleHeader(header.getMnemonicPath(), cartridge.getID());
			if (headerForCurrentCartridge != null) {
				// Skips a cartridge only when both its mnemonic path and its version were already
				// seen, so each distinct path or version contributes one UNION ALL branch.
				if(!(flexibleHeaders.add(headerForCurrentCartridge.getMnemonicPath()) ||
						version.add(cartridge.getVersion()))) {
					continue;
				}

				long nodeId = headerForCurrentCartridge.getNodeID();
				Long pathId = headerForCurrentCartridge.getPathId();

				// The first branch opens the scalar subquery with "( " and later branches join
				// with UNION ALL; the closing ") alias" is appended once after the loop.
				if (flexHeaderCounter == 0) {
					columnList.append(", ( ");
				} else {
					columnList.append(" UNION ALL ");
				}

				StringBuilder fromTable = new StringBuilder(200);
				// The three bind markers take the node ID, the path ID and the cartridge ID, in
				// that order, matching the appendWithParameterValues calls below.
				fromTable.append("TABLE(OM_ORDINST_VALUE_PKG.get_node_value_pipelined(")
				.append(mainQueryTableAlias)
				.append(".order_seq_id, ?, ?, flow.coord_set_id, flow.execution_mode, flow.hist_seq_id, 'list')) where ")
				.append(mainQueryTableAlias).append(".cartridge_id=?");
				

				switch (header.getType()) {
				case DataType.CURRENCY:
				case DataType.NUMERIC:
					flexHeaderCounter++;

					// When another cartridge stores this header under a different non-numeric
					// type, the text value is preferred and the number is the fallback.
					if(ifTypeChange(header, cartridges)) {
						columnList.append("SELECT nvl(text_value,num_value) from ");
					} else {
						columnList.append("SELECT num_value from ");
					}
					columnList.appendWithParameterValues(fromTable.toString(),nodeId, pathId, cartridge.getID());
					break;
				case DataType.DATE:
				case DataType.LOOKUP:
				case DataType.PHONE:
				case DataType.TEXT:
				case DataType.BOOLEAN:
				case DataType.DATETIME:
					flexHeaderCounter++;

					if(ifTypeChange(header, cartridges)) {
						columnList.append("SELECT nvl(text_value,num_value) from ");
					} else {
						columnList.append("SELECT text_value from ");
					}
					columnList.appendWithParameterValues(fromTable.toString(),nodeId, pathId, cartridge.getID());
					break;
				default:
					throw new ParameterException("invalid type for flexible header " + header.getDisplayName() + " in Selected Header list");
				}

			}
		}

		// Nothing is added to the column list or the alias map when no cartridge has this header.
		if (flexHeaderCounter > 0) {
			// The alias is numbered from the current map size, so with three aliases already
			// present the new column is named fh3.
			String alias = "fh" + aliases.size();
			columnList.append(") " + alias);
			// The key "mnemonicPath/cartridgeID" is the same one addFlexibleHeaderInOrderBy looks
			// up, so the two must stay in step.
			aliases.put(header.getMnemonicPath().toString() + "/" + header.getCartridgeID(), alias);
		}
	}

	/**
	 * This method analyzes all the filters defined in the query to get the list of cartridges related with
	 * these filters, to be used afterwards for adding the target namespaces inside the query.
	 */
	protected Collection<CartridgeDef> getCartridgesFromFilter(Collection<Filter> filters, Collection<CartridgeDef> allCartridges, UserInfo.RequestSource source) throws ParameterException {
		// Starts from the cartridges the user can query, and each filter narrows that set further.
		Collection<CartridgeDef> cartridgesReferencedByFilters = new HashSet<CartridgeDef>(CollectionUtils.intersection(getUserInfo().getQueryableCartridges(source), allCartridges));
		for (Filter filter : filters) {
			Header header = filter.getFilterType().getHeader();
			Operation operation = filter.getOperation();
			if (header instanceof FixedHeader) {
				switch (((FixedHeader) header).getFixedType()) {
				case FixedHeaderDataType.VERSION:
					cartridgesReferencedByFilters = intersectionIfNotEmpty(cartridgesReferencedByFilters, getCartridgeFromNamespaceVersionFilter(filter));
					break;

				case FixedHeaderDataType.PROCESS_STATUS:
					cartridgesReferencedByFilters = intersectionIfNotEmpty(cartridgesReferencedByFilters, getCartridgesFromProcessStatusFilter(cartridgesReferencedByFilters, operation));
					break;
				case FixedHeaderDataType.ORDER_SOURCE:
					cartridgesReferencedByFilters = intersectionIfNotEmpty(cartridgesReferencedByFilters, getCartridgesFromOrderSourceFilter(operation));
					break;
				case FixedHeaderDataType.ORDER_TYPE:
					cartridgesReferencedByFilters = intersectionIfNotEmpty(cartridgesReferencedByFilters, getCartridgesFromOrderTypeFilter(operation));
					break;

				case FixedHeaderDataType.TASK_STATE:
					Collection<CartridgeDef> cartridges = getCartridgesFromStateFilter(filter);
					// A state filter never narrows the set. It empties the set only when no state
					// resolves to a cartridge.
					if (cartridges.isEmpty()) {
						cartridgesReferencedByFilters = Collections.emptySet();
					}
					break;

				case FixedHeaderDataType.TASK_DESCRIPTION:
					cartridgesReferencedByFilters = intersectionIfNotEmpty(cartridgesReferencedByFilters, getCartridgesFromTasks(getTasksFromFilter(filter)));
					break;

				case FixedHeaderDataType.NAMESPACE_DESCRIPTION:
					cartridgesReferencedByFilters = intersectionIfNotEmpty(cartridgesReferencedByFilters, getCartridgesFromNamespaceFilter(filter));
					break;

				case FixedHeaderDataType.TASK_WORKGROUP:
					cartridgesReferencedByFilters = intersectionIfNotEmpty(cartridgesReferencedByFilters, getCartridgesFromWorkgroups(getWorkgroupsFromFilter(filter)));
					break;

				default:
					break;
				}
			} else if (header instanceof FlexibleHeader) {
				cartridgesReferencedByFilters = intersectionIfNotEmpty(cartridgesReferencedByFilters, getCartridgesFromFlexibleHeaders(getUserInfo().getFlexibleHeaders(header.getMnemonicPath())));
			} else if (header instanceof QueryCriterionHeader) {
				// those types of filters don't narrow down the cartridges List
			} else {
				throw new ParameterException("Selected Header list contains object which is neither FixedHeader, FlexibleHeader, nor QueryCriterionHeader.");
			}
		}
		return cartridgesReferencedByFilters;
	}


	private Collection<CartridgeDef> getCartridgesFromWorkgroups(Collection<Workgroup> workgroups) {
		Collection<CartridgeDef> workgroupCartridges = new HashSet<CartridgeDef>();
		for (Workgroup workgroup : workgroups) {
			Set<Task> workgroupTasks = workgroup.getTasks();
			for (Task task : workgroupTasks) {
				workgroupCartridges.add(task.getCartridge());
			}
		}
		return workgroupCartridges;
	}

	protected Collection<Workgroup> getWorkgroupsFromFilter(Filter filter) {
		Collection<Workgroup> workgroups = new HashSet<Workgroup>();
		Operation operation = filter.getOperation();
		if (operation instanceof SetOperation) {
			SetOperation setOperation = (SetOperation) operation;
			for (Operand operand : setOperation.getOperands()) {
				String value = operand.getValue();
				Workgroup workgroup = MetaDataManager.getMetaData().getWorkgroupManager().getWorkgroup(value);
				if (workgroup != null) {
					workgroups.add(workgroup);
				}
			}
		} else if (operation instanceof CompareOperation) {
			CompareOperation comapreOperation = (CompareOperation) operation;
			String value = comapreOperation.getValue().getValue();
			Workgroup workgroup = MetaDataManager.getMetaData().getWorkgroupManager().getWorkgroup(value);
			if (workgroup != null) {
				workgroups.add(workgroup);
			}

		}

		return workgroups;
	}

	protected Collection<CartridgeDef> getCartridgesFromStateFilter(Filter filter) {
		Operation operation = filter.getOperation();
		Collection<CartridgeDef> cartridges = new HashSet<CartridgeDef>();
		if (operation instanceof SetOperation) {
			SetOperation setOperation = (SetOperation) operation;
			for (Operand operand : setOperation.getOperands()) {
				String value = operand.getValue();
				CartridgeDef cartridge = getCartridgeFromStateId(Integer.parseInt(value));
				if (cartridge != null) {
					cartridges.add(cartridge);
				}
			}
		} else if (operation instanceof CompareOperation) {
			CompareOperation compareOperation = (CompareOperation) operation;
			String value = compareOperation.getValue().getValue();
			CartridgeDef cartridge = getCartridgeFromStateId(Integer.parseInt(value));
			if (cartridge != null) {
				cartridges.add(cartridge);
			}
		} else {
			cartridges = Collections.emptySet();
		}
		return cartridges;
	}

	private CartridgeDef getCartridgeFromStateId(int stateId) {
		State state = MetaDataManager.getMetaData().getState(stateId);
		if ((state != null) && (state.getCartridgeID() != -1L) && (state.getCartridge() != null)) {
			return state.getCartridge();
		}
		return null;
	}

	private Collection<CartridgeDef> getCartridgesFromNamespaceFilter(Filter filter) throws ParameterException {
		Operation operation = filter.getOperation();
		Collection<CartridgeDef> cartridges = new HashSet<CartridgeDef>();
		if (operation instanceof CompareOperation) {
			CompareOperation compareOperation = (CompareOperation) operation;
			Operand operand = compareOperation.getValue();
			cartridges.addAll(getUserInfo().getCartridges(operand.getValue()));
		} else if (operation instanceof SetOperation) {
			SetOperation setOperation = (SetOperation) operation;
			Set<Operand> operands = setOperation.getOperands();
			for (Operand op : operands) {
				String value = op.getValue();
				cartridges.addAll(getUserInfo().getCartridges(value));
			}
		} else {
			cartridges = Collections.emptySet();
		}
		return cartridges;
	}

	private Collection<CartridgeDef> getCartridgeFromNamespaceVersionFilter(Filter filter) throws ParameterException {
		Operation operation = filter.getOperation();
		Collection<CartridgeDef> cartridges = new HashSet<CartridgeDef>();
		if (operation instanceof SetOperation) {
			SetOperation setOperation = (SetOperation) operation;
			Set<Operand> operands = setOperation.getOperands();
			for (Operand op : operands) {
				String value = op.getValue();
				CartridgeDef cartridge = MetaDataManager.getMetaData().getCartridge(Long.parseLong(value));
				if (cartridge != null) {
					cartridges.add(cartridge);
				}
			}
		} else if (operation instanceof CompareOperation) {
			CompareOperation compareOperation = (CompareOperation) operation;
			Operand operand = compareOperation.getValue();
			CartridgeDef cartridge = MetaDataManager.getMetaData().getCartridge(Long.parseLong(operand.getValue()));
			if (cartridge != null) {
				cartridges.add(cartridge);
			}
		} else {
			cartridges = Collections.emptySet();
		}
		return cartridges;
	}

	private Collection<CartridgeDef> getCartridgesFromTasks(Collection<Task> tasks) {
		Collection<CartridgeDef> result = new HashSet<CartridgeDef>(tasks.size());
		for (Task task : tasks) {
			result.add(task.getCartridge());
		}
		return result;
	}

	protected Set<Task> getTasksFromFilter(Filter filter){
		Set<Task> tasks = new HashSet<Task>();
		Operation operation = filter.getOperation();
		if (operation instanceof CompareOperation) {
			CompareOperation compareOperation = (CompareOperation) operation;
			Operand operand = compareOperation.getValue();
			String value = operand.getValue();
			tasks = MetaDataManager.getMetaData().getTasks(value);
		}
		else if (operation instanceof SetOperation) {
			SetOperation setOperation = (SetOperation) operation;
			Set<Operand> operands = setOperation.getOperands();
			for (Operand op : operands) {
				String value = op.getValue();
				// For a set operation, the tasks of every operand are collected.
				tasks.addAll(MetaDataManager.getMetaData().getTasks(value));
			}
		}else{
			tasks =  Collections.emptySet();
		}

		return tasks;
	}

	private Collection<CartridgeDef> getCartridgesFromProcessStatusFilter(Collection<CartridgeDef> cartridgesReferencedByFilters, Operation operation) throws NumberFormatException {
		Collection<Status> statuses = MetaDataManager.getMetaData().getStatuses(cartridgesReferencedByFilters);
		Collection<CartridgeDef> cartridgesFromStatuses = new HashSet<CartridgeDef>();
		if (operation instanceof CompareOperation) {
			CompareOperation compareOperation = (CompareOperation) operation;
			String value = compareOperation.getValue().getValue();
			Status targetStatus = MetaDataManager.getMetaData().getStatus(Long.valueOf(value));
			for (Status status : statuses) {
				// Only the first status with a matching mnemonic adds its cartridge.
				if (status.getMnemonic().equals(targetStatus.getMnemonic())) {
					cartridgesFromStatuses.add(status.getCartridge());
					break;
				}
			}
		} else if (operation instanceof SetOperation) {
			SetOperation setOperation = (SetOperation) operation;
			for (String value : setOperation.getValues()) {
				Status targetStatus = MetaDataManager.getMetaData().getStatus(Long.valueOf(value));
				for (Status status : statuses) {
					if (status.getMnemonic().equals(targetStatus.getMnemonic())) {
						cartridgesFromStatuses.add(status.getCartridge());
						break;
					}
				}
			}
		} else {
			cartridgesFromStatuses = Collections.emptySet();
		}
		return cartridgesFromStatuses;
	}

	private Collection<CartridgeDef> getCartridgesFromOrderTypeFilter(Operation operation) throws NumberFormatException {
		Map<String, Set<String>> orderTypesByMnemonic = MetaDataManager.getMetaData().getOrderTypeIdsByMnemonic();
		Collection<CartridgeDef> cartridgesFromOrderTypes = new HashSet<CartridgeDef>();
		if (operation instanceof CompareOperation) {
			CompareOperation compareOperation = (CompareOperation) operation;
			OrderType orderType = MetaDataManager.getMetaData().getOrderType(Long.valueOf(compareOperation.getValue().getValue()));
			if (orderType != null) {
				// in operation having orderTypes with same mnemonics across Cartridges!
				Set<String> orderTypeIdsForThisMnemonic = orderTypesByMnemonic.get(orderType.getMnemonic());
				for (String orderTypeId : orderTypeIdsForThisMnemonic) {
					OrderType orderTypeForThisMnemonic = MetaDataManager.getMetaData().getOrderType(Long.valueOf(orderTypeId));
					if (orderTypeForThisMnemonic != null) {
						CartridgeDef cartridge = orderTypeForThisMnemonic.getCartridge();
						if (cartridge != null) {
							cartridgesFromOrderTypes.add(cartridge);
						}
					}
				}
			}
		} else if (operation instanceof SetOperation) {
			SetOperation setOperation = (SetOperation) operation;
			for (Operand op : setOperation.getOperands()) {
				OrderType orderType = MetaDataManager.getMetaData().getOrderType(Long.valueOf(op.getValue()));
				if (orderType != null) {
					// in operation having orderTypes with same mnemonics across Cartridges!
					Set<String> orderTypeIdsForThisMnemonic = orderTypesByMnemonic.get(orderType.getMnemonic());
					Collection<CartridgeDef> cartridgesFromOrderType = new HashSet<CartridgeDef>();
					for (String orderTypeId : orderTypeIdsForThisMnemonic) {
						OrderType orderTypeForThisMnemonic = MetaDataManager.getMetaData().getOrderType(Long.valueOf(orderTypeId));
						if (orderTypeForThisMnemonic != null) {
							CartridgeDef cartridge = orderTypeForThisMnemonic.getCartridge();
							if (cartridge != null) {
								cartridgesFromOrderType.add(cartridge);
							}
						}
					}
					cartridgesFromOrderTypes.addAll(cartridgesFromOrderType);
				}
			}
		} else {
			cartridgesFromOrderTypes = Collections.emptySet();
		}
		return cartridgesFromOrderTypes;
	}

	private Collection<CartridgeDef> getCartridgesFromOrderSourceFilter(Operation operation) throws NumberFormatException {
		Map<String, Set<String>> orderSourcesByMnemonic = MetaDataManager.getMetaData().getOrderSourceIdsByMnemonic();
		Collection<CartridgeDef> cartridgesFromOrderSources = new HashSet<CartridgeDef>();
		if (operation instanceof CompareOperation) {
			CompareOperation compareOperation = (CompareOperation) operation;
			OrderSource orderSource = MetaDataManager.getMetaData().getOrderSource(Long.valueOf(compareOperation.getValue().getValue()));
			if (orderSource != null) {
				// in operation having orderSources with same mnemonics across Cartridges!
				Set<String> orderSourceIdsForThisMnemonic = orderSourcesByMnemonic.get(orderSource.getMnemonic());
				for (String orderSourceId : orderSourceIdsForThisMnemonic) {
					OrderSource orderSourceForThisMnemonic = MetaDataManager.getMetaData().getOrderSource(Long.valueOf(orderSourceId));
					if (orderSourceForThisMnemonic != null) {
						CartridgeDef cartridge = orderSourceForThisMnemonic.getCartridge();
						if (cartridge != null) {
							cartridgesFromOrderSources.add(cartridge);
						}
					}
				}
			}
		} else if (operation instanceof SetOperation) {
			SetOperation setOperation = (SetOperation) operation;
			for (Operand op : setOperation.getOperands()) {
				OrderSource orderSource = MetaDataManager.getMetaData().getOrderSource(Long.valueOf(op.getValue()));
				if (orderSource != null) {
					// in operation having orderSources with same mnemonics across Cartridges!
					Set<String> orderSourceIdsForThisMnemonic = orderSourcesByMnemonic.get(orderSource.getMnemonic());
					Collection<CartridgeDef> cartridgesFromOrderSource = new HashSet<CartridgeDef>();
					for (String orderSourceId : orderSourceIdsForThisMnemonic) {
						OrderSource orderSourceForThisMnemonic = MetaDataManager.getMetaData().getOrderSource(Long.valueOf(orderSourceId));
						if (orderSourceForThisMnemonic != null) {
							CartridgeDef cartridge = orderSourceForThisMnemonic.getCartridge();
							if (cartridge != null) {
								cartridgesFromOrderSource.add(cartridge);
							}
						}
					}
					cartridgesFromOrderSources.addAll(cartridgesFromOrderSource);
				}
			}
		} else {
			cartridgesFromOrderSources = Collections.emptySet();
		}

		return cartridgesFromOrderSources;
	}

	/**
	 * An empty second side is treated as "no restriction" and the first side is returned; an empty
	 * first side stays empty, as no filter widens the set.
	 */
	private Collection<CartridgeDef> intersectionIfNotEmpty(Collection<CartridgeDef> first, Collection<CartridgeDef> second) {
		if (CollectionUtils.isNotEmpty(first) && CollectionUtils.isNotEmpty(second)) {
			return CollectionUtils.intersection(first, second);
		} else if (CollectionUtils.isEmpty(first)) {
			return first;
		} else {
			return first;
		}
	}

	private Collection<CartridgeDef> intersection(Collection<CartridgeDef> cartridges, CartridgeDef cartridge) {
		if (cartridge == null) {
			return cartridges;
		} else {
			if (cartridges.contains(cartridge)) {
				return new SingletonMap(cartridge, cartridge).values();
			} else {
				return Collections.emptySet();
			}
		}
	}

	protected void excludeEntityOrders(StringBuilderWithBinds bindParameters) {
		bindParameters.appendWithParameterValues(EXCLUDE_ENTITY_ORDERS, domainId);
	}
}
