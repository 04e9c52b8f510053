/*
 * Builds the pieces of an Oracle SQL order-list query for subclasses. These pieces are select
 * columns with c1, c2… aliases, extra FROM tables and join conditions, a WITH clause of localized
 * descriptions, workgroup and task filters, and an ORDER BY. Callers pass shared StringBuilders
 * and sets that each helper appends to, plus a running column count that nextColumnAlias advances.
 * The aliases map records which alias holds each fixed or flexible header, so the ORDER BY code
 * can sort on it. getCartridgesFromFilter narrows the cartridges a query must cover, and
 * subclasses supply table preferences and the row limit that prepareStatement applies.
 */
package com.brivanex.oms.model.lists;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.model.datadictionary.FaultSourceType;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.FlexibleHeader;
import com.brivanex.oms.model.datadictionary.Header;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.SortedHeader;
import com.brivanex.oms.model.filter.CompareOperation;
import com.brivanex.oms.model.filter.Filter;
import com.brivanex.oms.model.filter.Operand;
import com.brivanex.oms.model.filter.Operation;
import com.brivanex.oms.model.filter.Query;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.userinfo.Preferences;
import com.brivanex.oms.model.userinfo.TablePreferences;
import com.brivanex.oms.model.userinfo.UserInfo;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.model.workgroup.Workgroup;
import com.brivanex.oms.model.workgroup.WorkgroupFilter;
import com.brivanex.oms.model.workgroup.WorklistFilter;
import com.brivanex.oms.util.DbProxyUtil;
import com.brivanex.oms.util.StringUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.order.QueryCriterionHeader;
import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.ControlDataMnemonic;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.SingletonMap;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds the user, preferences and locale of one list request, plus an optional one-off sort header
 * that takes precedence over the preference sort order.
 */
public abstract class AbstractListProxy extends PreparedProxy {


	/**
	 * Used both to open the sort clause and, through endsWith, to detect that no sort expression
	 * followed it.
	 */
	private static final String ORDER_BY = " ORDER BY ";

	/**
	 * Left open on purpose: excludeEntityOrders appends the domain id and the closing parenthesis.
	 */
	protected final String EXCLUDE_ENTITY_ORDERS = " AND (header.domain_id = ";

	/**
	 * Lowercased locale that serves as the last fallback for localized descriptions and needs no
	 * further fallback itself.
	 */
	private static final String localeDef = "en_us";
	/*
	 * Constructors
	 */
	public AbstractListProxy(UserInfo userInfo, Preferences preferences, Locale locale) throws ParameterException {
		// The fields are assigned before the header check below, because that check runs the
		// subclass's getTablePreferences from inside this constructor.
		this.userInfo = userInfo;
		this.preferences = preferences;
		this.locale = locale;

		// A request whose preferences select no headers, null or empty, is rejected at
		// construction, so later code can assume at least one header.
		if(CollectionUtils.isEmpty(getHeaderList())){
			throw new ParameterException("Selected Header list in  preferences is empty");
		}
	}

	/**
	 * Delegates with no query and FaultSourceType.NONE, so types 34 to 38 each produce an empty
	 * literal column and type 39 uses the per-row subquery form.
	 */
	public int addFixedHeaderInColumnList(UserInfo.RequestSource requestSource, Locale locale, Map<String,String> aliases,  FixedHeader header,
			int colCount, 
			SortedHeader sortedHeader,
			TablePreferences wlPref,
			StringBuilder sortedColumn,
			StringBuilder columnList,
			Set<String> from, 
			StringBuilder with,
			StringBuilder where
	) throws ParameterException {
		return addFixedHeaderInColumnList(requestSource,null,locale, aliases, header,
				colCount,sortedHeader,wlPref,sortedColumn,columnList,from,with,where,FaultSourceType.NONE
		)  ;
	}
	/**
	 * Appends the SQL for one fixed header and returns the column count after the aliases it
	 * handed out. For example, with colCount 3, type 2 appends ", header.ord_compl_date_expected
	 * c4", maps "c2/0" to "c4" and returns 4. When a description column is also added for sorting,
	 * the recorded alias is that later column. For type 5 sorted on, process_id gets c4, the
	 * description gets c5, and "c5/0" maps to c5, so ORDER BY sorts on the description.
	 */
	public int addFixedHeaderInColumnList(UserInfo.RequestSource requestSource, Query query, Locale locale, Map<String,String> aliases,  FixedHeader header,
			int colCount, 
			SortedHeader sortedHeader,
			TablePreferences wlPref,
			StringBuilder sortedColumn,
			StringBuilder columnList,
			Set<String> from, 
			StringBuilder with,
			StringBuilder where,FaultSourceType faultSourceType
	) throws ParameterException {
		// Types 0, 1, 12, 14, 19 and 33 add nothing and return before any alias is recorded. Any
		// type not listed throws.
		switch (header.getFixedType()) {
		case 0:
		case 1:
		case 12:
		case 14:
		case 19:
		case 33:
			return colCount;
		case 2:
			columnList.append(", header.ord_compl_date_expected");
			colCount = nextColumnAlias(colCount, columnList);
			break;
		case 3:
			columnList.append(", flow.completion_date_expected");
			colCount = nextColumnAlias(colCount, columnList);
			break;
		case 4:
			columnList.append(", header.ord_creation_date");
			colCount = nextColumnAlias(colCount, columnList);
			break;
		case 5:
			columnList.append(", flow.process_id");
			colCount = nextColumnAlias(colCount, columnList);
			// Only when this type is a sort key is the description table joined and its
			// description column added to sortedColumn.
			if (ifSortBy(header.getFixedType(), sortedHeader, wlPref)){
				sortedColumn.append(", process.process_id_description");
				colCount = nextColumnAlias(colCount, sortedColumn);
				// from is a set, so adding the same table text twice keeps one entry. The join
				// condition is appended to where on each call.
				from.add("OM_PROCESS process");
				where.append(" AND flow.process_id=process.process_id");

			}
			break;
		case 6:
			columnList.append(", header.process_status_id");
			colCount = nextColumnAlias(colCount, columnList);
			if (ifSortBy(header.getFixedType(), sortedHeader, wlPref)){
				sortedColumn.append(", process_status.process_status_description");
				colCount = nextColumnAlias(colCount, sortedColumn);
				from.add("OM_PROCESS_STATUS process_status");
				where.append(" AND header.process_status_id=process_status.process_status_id");
			}

			break;
		case 7:
			columnList.append(", header.reference_number");
			colCount = nextColumnAlias(colCount, columnList);
			break;
		case 8:
			columnList.append(", header.priority");
			colCount = nextColumnAlias(colCount, columnList);
			break;
		case 9:
			// Types 9, 10 and 11 add no plain column, only a sort description column and its join,
			// and only when sorted on.
			if (ifSortBy(header.getFixedType(), sortedHeader, wlPref)){
				sortedColumn.append(", order_source.order_source_description");
				colCount = nextColumnAlias(colCount, sortedColumn);
				from.add("OM_ORDER_SOURCE order_source");
				where.append(" AND header.order_source_id=order_source.order_source_id");
			}
			break;
		case 10:
			if (ifSortBy(header.getFixedType(), sortedHeader, wlPref)){
				sortedColumn.append(", order_type.order_type_description");
				colCount = nextColumnAlias(colCount, sortedColumn);
				from.add("OM_ORDER_TYPE order_type");
				where.append(" AND header.order_type_id=order_type.order_type_id");
			}
			break;
		case 11:
			if (ifSortBy(header.getFixedType(), sortedHeader, wlPref)){
				sortedColumn.append(", state.state_description");
				colCount = nextColumnAlias(colCount, sortedColumn);
				from.add("OM_STATE state");
				where.append(" AND flow.state_id=state.state_id");
			}
			break;
		case 13:
			// Type 13 contributes only when sorted on.
			if (ifSortBy(header.getFixedType(), sortedHeader, wlPref)){
				sortedColumn.append(", task.task_description");
				colCount = nextColumnAlias(colCount, sortedColumn);
				from.add("OM_TASK task");
				where.append(" AND flow.task_id=task.task_id AND flow.task_type=task.task_type");
			}else{
				// Returns without recording an alias, unlike types 9 to 11, which fall through to
				// the alias step.
				return colCount;
			}
			break;
		case 20:

			columnList.append(", header.ord_completion_date");
			colCount = nextColumnAlias(colCount, columnList);
			break;
		case 21:
			if (ifSortBy(header.getFixedType(), sortedHeader, wlPref)){
				if(!from.contains("OM_CARTRIDGE")){
					from.add("OM_CARTRIDGE cartridge");
					where.append(" AND flow.cartridge_id=cartridge.cartridge_id");
				}
				// Types 21 and 22 both sort through the same cartridge table, joined on
				// flow.cartridge_id.
				sortedColumn.append(", cartridge.namespace_description");
				colCount = nextColumnAlias(colCount, sortedColumn);}
			break;
		case 22:
			if (ifSortBy(header.getFixedType(), sortedHeader, wlPref)){

				if(!from.contains("OM_CARTRIDGE")){
					from.add("OM_CARTRIDGE cartridge");
					where.append(" AND flow.cartridge_id=cartridge.cartridge_id");
				}
				sortedColumn.append(", cartridge.version");
				colCount = nextColumnAlias(colCount, sortedColumn);
			}
			break;
		case 23:

			// When sorted on, sortedColumn first gets the raw state id under the fixed alias hos.
			// It then gets the localized description, which takes the next cN alias and so becomes
			// the recorded one.
			columnList.append(", header.ord_state_id");
			colCount = nextColumnAlias(colCount, columnList);
			if (ifSortBy(header.getFixedType(), sortedHeader, wlPref)){
				sortedColumn.append(", header.ord_state_id hos");

				if (ifSortBy(23,sortedHeader,wlPref)) {

					// addLocalizationtoSQL registers the needed WITH views in with and returns a
					// leading-comma scalar subquery for the description.
					sortedColumn.append(
							addLocalizationtoSQL(23, with, locale)
					);
					colCount = nextColumnAlias(colCount, sortedColumn);
				}


			}

			break;

		case 24:


			// Unlike type 25, the target state id is always selected, and its localized
			// description is added only as a sort column.
			columnList.append(", header.ord_target_state_id");
			colCount = nextColumnAlias(colCount, columnList);

			if (ifSortBy(24, sortedHeader, wlPref)){

				sortedColumn.append(
						addLocalizationtoSQL(24, with, locale)
				);

				colCount = nextColumnAlias(colCount, sortedColumn);

			}
			break;
		case 25:

			if (ifSortBy(25, sortedHeader, wlPref)){

				sortedColumn.append(
						addLocalizationtoSQL(25, with, locale)
				);

				colCount = nextColumnAlias(colCount, sortedColumn);

			}
			break;
		case 26:

			// The value is computed per row by a database package function from the target state
			// id, transaction start date and grace interval.
			columnList.append(", OM_HANDLER_PKG.get_grace_period_expiry(ord_target_state_id,"
					+ "ORD_TXN_START_DATE,"
					+ "ORD_TXN_GRACE_INTERVAL)");
			colCount = nextColumnAlias(colCount, columnList);
			break;
		case 27:
			// amendment key
			columnList.append(", order_amendment.key");
			colCount = nextColumnAlias(colCount, columnList);
			// The (+) makes this an Oracle outer join, so orders without an amendment key row
			// still appear with a null key.
			from.add("OM_ORDER_AMENDMENT_KEY order_amendment");
			where.append(" AND header.order_seq_id=order_amendment.order_seq_id (+)");
			break;
		case 28:
			columnList.append(", header.expected_start_date");
			colCount = nextColumnAlias(colCount, columnList);
			break;

		case 29:
			columnList.append(", header.expected_duration");
			colCount = nextColumnAlias(colCount, columnList);

			break;

		case 30:
			columnList.append(", header.requested_delivery_date");
			colCount = nextColumnAlias(colCount, columnList);
			break;

		case 31:
			columnList.append(", header.process_id");
			colCount = nextColumnAlias(colCount, columnList);
			break;
		case 34:
			// The column chosen depends on where the fault came from. Every other source, NONE
			// included, gets an empty string literal, so the column and its alias exist either
			// way.
			switch (faultSourceType) {
			case ORDER_ITEM:
				columnList.append(", order_instance.node_value_text");
				colCount = nextColumnAlias(colCount, columnList);
				break;
			case TASK:
				columnList.append(", hist_header.transition_reason");
				colCount = nextColumnAlias(colCount, columnList);
				break;
			case ORDER:
				columnList.append(", header.ord_txn_reason");
				colCount = nextColumnAlias(colCount, columnList);
				break;

			default:
				columnList.append(", ''");
				colCount = nextColumnAlias(colCount, columnList);
				break;
			}
			break;
		case 35:
			switch (faultSourceType) {
			case ORDER:
			case ORDER_ITEM:
			case TASK:
				// Emits the fault source's value as a constant quoted literal in every row.
				columnList.append(String.format(", '%s'", faultSourceType.getValue()));
				colCount = nextColumnAlias(colCount, columnList);
				break;
			default:
				columnList.append(", ''");
				colCount = nextColumnAlias(colCount, columnList);
				break;
			}
			break;
		case 36:
			switch (faultSourceType) {
			case ORDER_ITEM:
				columnList.append(", order_item_name.node_value_text");
				colCount = nextColumnAlias(colCount, columnList);
				break;
			case TASK:
				columnList.append(", task.task_mnemonic");
				colCount = nextColumnAlias(colCount, columnList);
				break;
			case ORDER:
				// Types 36 to 38 name columns from tables such as task and order_item_name that
				// this method does not add to from. The caller's query must provide them for these
				// fault sources.
				columnList.append(", order_source.order_source_mnemonic");
				colCount = nextColumnAlias(colCount, columnList);
				break;
			default:
				columnList.append(", ''");
				colCount = nextColumnAlias(colCount, columnList);
				break;
			}
			break;
		case 37:
			switch (faultSourceType) {
			case TASK:
			case ORDER_ITEM:
				columnList.append(",  data_dictionary.data_dictionary_mnemonic");
				colCount = nextColumnAlias(colCount, columnList);
				break;
			default:
				columnList.append(", ''");
				colCount = nextColumnAlias(colCount, columnList);


				break;
			}
			break;
		case 38:
			switch (faultSourceType) {
			case ORDER_ITEM:
			case ORDER:
				columnList.append(",  order_item_fulfillment_state.node_value_text");
				colCount = nextColumnAlias(colCount, columnList);
				break;
			default:
				columnList.append(", ''");
				colCount = nextColumnAlias(colCount, columnList);


				break;
			}
			break;
		case 39:
			// getHasFailureSelect appends either a constant literal taken from a matching filter,
			// or a per-row subquery.
			getHasFailureSelect(query, columnList);
			colCount = nextColumnAlias(colCount, columnList);

			break;
		default:
			throw new ParameterException("invalid type for fixed header " + header.getDisplayName()
			+" in Selected Header list");

		}

		// Keys use "/0" where flexible headers use their cartridge id. For example, type 7 at
		// colCount 5 stores "c7/0" → "c5".
		aliases.put("c"+header.getFixedType()+"/0",curColumnAlias(colCount));
		return colCount;
	}
	/**
	 * Looks for a compare filter on fixed type 39 in the query. A non-empty value makes the column
	 * constant: "true" gives ", 'Yes'", and "false" gives ", ''". An empty value breaks out of the
	 * scan, and a missing query or filter means no constant. Both cases fall through to the
	 * per-row subquery.
	 */
	private void getHasFailureSelect(Query query, StringBuilder columnList) {
		if (query != null) {
			Collection<Filter> filterList = query.getFilters();
			Iterator<Filter> iterator = filterList.iterator();
			while(iterator.hasNext()) {
				Filter filter = iterator.next();
				Header header = filter.getFilterType().getHeader();
				if (header instanceof FixedHeader) {
					if (((FixedHeader) header).getFixedType() == 39 ) {
						if (filter.getOperation() instanceof CompareOperation) {
							CompareOperation compareOperation = (CompareOperation) filter.getOperation();
							String value = compareOperation.getValue().getValue();
							if (!StringUtils.isEmpty(value)) {
								columnList.append(String.format(", '%s'", BooleanUtils.toBoolean(value) ? "Yes" : "" ) );
								
								return;
							} else {
								break;
							} 
						}
					}
				}
			}
			
		}
		// Per row this yields 'Yes' when the order is in the failure set and null otherwise,
		// because DUAL returns no row when the condition is false.
		columnList.append(String.format(", (SELECT '%s' FROM DUAL WHERE %s)", "Yes", createHasFailureFilter(true) ) );
	}

	/**
	 * Builds "header.order_seq_id IN (…)", or NOT IN when inclusive is false. It unions three
	 * sources: headers in the FAILED order state, flows whose execution mode is one of the failed
	 * mode types, and order item processing-state nodes whose uppercased text contains FAIL.
	 */
	protected String createHasFailureFilter(boolean inclusive) {
		StringBuilder stringBuilder = new StringBuilder(400);
		stringBuilder.append(String.format("header.order_seq_id %s IN ", inclusive ? "" : "NOT"));
		stringBuilder.append("(SELECT header.order_seq_id FROM OM_ORDER_HEADER header WHERE header.ord_state_id=");
		stringBuilder.append(OrderState.Type.FAILED.getId()).append(" UNION ");
		stringBuilder.append("SELECT flow.order_seq_id FROM OM_ORDER_FLOW flow WHERE flow.execution_mode IN (");
		Set<TaskExecutionMode.Type> failedTypes = TaskExecutionMode.getAllFailedModeTypes();
		for (TaskExecutionMode.Type execType : failedTypes) {
			stringBuilder.append("'").append(execType.dbValue()).append("',");
		}
		// Drops the comma that follows the last quoted execution mode.
		stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		stringBuilder.append(")");
		// Only nodes the user may query are used. When there are none, the third union branch is
		// left out.
		Collection<Long> processingStateNodeIDs = getUserInfo().getQueryableOrderItemNodeIds(UserInfo.RequestSource.QUERY, ControlDataMnemonic.ORDER_ITEM_PROCESSING_STATE);

		if(!processingStateNodeIDs.isEmpty()) {
			stringBuilder.append(" UNION SELECT oi1.order_seq_id FROM OM_ORDER_INSTANCE oi1 WHERE ( oi1.order_node_id IN (");
			stringBuilder.append(StringUtils.join(processingStateNodeIDs, ",")).append(")");
			stringBuilder.append(" and oi1.node_value_text_upper LIKE '%FAIL%' )");
		}
		// Closes the parenthesis opened before the first SELECT, ending the IN list.
		stringBuilder.append(")");
		return stringBuilder.toString();
	}
	/**
	 * Pre-increments and then appends. With colCount 0, this appends " c1" and returns 1, so each
	 * call yields the next unused alias.
	 */
	protected static int nextColumnAlias(int colCount, StringBuilder columns) {
		columns.append(" c").append(++colCount);
		return colCount;
	}
	/**
	 * Names the most recent alias without advancing the count. For example, 4 gives "c4".
	 */
	protected static String curColumnAlias(int colCount) {
		String sortbyc = "c"+colCount;
		return sortbyc;
	}


	/**
	 * True when the one-off sorted header, or any entry of the preference sort order, is a fixed
	 * header of this type. wlPref must not be null. A null sort order just means the second check
	 * finds nothing.
	 */
	protected static boolean ifSortBy(int thisHeader, SortedHeader sortedHeader, TablePreferences wlPref) {
		if(sortedHeader!=null){
			Header header = sortedHeader.getHeader();
			if(header instanceof FixedHeader ){
				if(((FixedHeader)header).getFixedType()==thisHeader){
					return true;
				}
			}
		}
		List<SortedHeader> sortOrder = wlPref.getSortOrder();
		if (sortOrder != null) {
			for (int i =0; i<sortOrder.size(); i++) {
				Header header = sortOrder.get(i).getHeader();
				if (header instanceof FixedHeader) {
					if (((FixedHeader)header).getFixedType() == thisHeader)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns a leading-comma subquery for the localized description of header type 23, 24 or 25,
	 * adding each WITH view it needs. For locale pt_BR and type 24 it ensures pt_br_orderstate,
	 * pt_orderstate and en_us_orderstate. It then returns ", nvl((nvl(pt_br lookup, pt lookup)),
	 * en_us lookup)". Other types return "".
	 */
	protected static String addLocalizationtoSQL(int headerType, StringBuilder with, Locale locale) {

		// Locale "en_US" becomes "en_us", which matches localeDef and skips all fallbacks. The
		// same string is used as LANG_CODE and as the view name prefix.
		String strLocale = locale.toString().toLowerCase();
		String entityName; // description.XXX
		String headerId ; // ord_state_id, ord_target_state_id

		String tmpSQL;
		String auxSelect;

		switch(headerType) {
		case 23 :

			entityName = "orderstate";
			headerId = "nvl(header.ord_state_id, om_const_pkg.ord_state_completed)";
			// The resource key is built from the state's mnemonic, and nvl substitutes a package
			// constant when the header's state id is null.
			tmpSQL = "resource_key = (concat('description.orderstate.', (select mnemonic from om_ospolicy_state where id="+headerId+")))";

			break;
		case 24 :

			entityName = "orderstate";
			headerId = "nvl(header.ord_target_state_id, om_const_pkg.ord_state_no_state)";
			tmpSQL = "resource_key = (concat('description.orderstate.', (select mnemonic from om_ospolicy_state where id="+headerId+")))";

			break;
		case 25 :

			entityName = "executionmode";
			headerId = "flow.execution_mode";
			// Execution modes are matched with LIKE on the lowercased mode, and rownum = 1 keeps
			// the scalar subquery to at most one row.
			tmpSQL = "resource_key like concat(concat('%description.executionmode.',lower("+headerId+")),'%') and rownum = 1";

			break;
		default: 
			return "";
		}

		// A view is added only if its name is not already in the WITH text, so several headers in
		// one query share the views.
		if (with.toString().indexOf(strLocale+"_"+entityName)<0) {
			// The first view opens the clause with "with ", and later ones are comma-separated.
			if (with.length() == 0) {
				with.append("with ");
			} else {
				with.append(", ");
			}
			with.append(strLocale+"_"+entityName+" as (select resource_value, resource_key from OM_LOCALIZATION");
			with.append(" where LANG_CODE = '"+strLocale+"' and resource_key like '%description."+entityName+"%')");
		}

		auxSelect = "(select resource_value from "+strLocale+"_"+entityName+" where "+tmpSQL+")";

		if (!strLocale.equals(localeDef)) {

			// Locales longer than two characters, such as pt_br, also try their first two
			// characters.
			if (strLocale.length() > 2) {

				// fall back to the language part of the locale, e.g. pt
				String auxLocale = strLocale.substring(0,2);

				// The full-locale view was ensured above, so with is non-empty here and a comma is
				// the right separator.
				if (with.toString().indexOf(auxLocale+"_"+entityName)<0) {
					with.append(", ");
					with.append(auxLocale+"_"+entityName+" as (select resource_value, resource_key from OM_LOCALIZATION");
					with.append(" where LANG_CODE = '"+auxLocale+"' and resource_key like '%description."+entityName+"%')");
				}

				auxSelect = "(nvl("+auxSelect+",(select resource_value from "+auxLocale+"_"+entityName+" where "+tmpSQL+")))";

			}

			// For any locale other than en_us, the en_us view is ensured as the last resort.
			if (with.toString().indexOf(localeDef+"_"+entityName)<0) {
				with.append(", ");
				with.append(localeDef+"_"+entityName+" as (select resource_value, resource_key from OM_LOCALIZATION");
				with.append(" where LANG_CODE = '"+localeDef+"' and resource_key like '%description."+entityName+"%')");
			}

			// The final nvl wraps every earlier lookup, so en_us text is used only when all more
			// specific lookups give null.
			auxSelect = "nvl("+auxSelect+",(select resource_value from "+localeDef+"_"+entityName+" where "+tmpSQL+"))";

		}

		// The leading comma lets callers append the result straight after an existing column.
		return ", "+auxSelect;

	}
	/**
	 * Doubles each single quote so the text can sit inside an SQL literal. For example, O'Neil
	 * becomes O''Neil.
	 */
	protected static String safeQuote(String str) {
		return StringUtils.replace(str,"'","''");
	}
	/**
	 * The quotes are doubled once, by safeQuote inside convertString2Oracle.
	 */
	protected static String replaceWildCharAndQuote(String str) {
		// For example, a*b'c first becomes a%b'c and then 'a%b''c'.
		return convertString2Oracle(replaceWildChar(str));
	}

	/**
	 * Maps the user wildcards to SQL LIKE ones, '*' to '%' and '?' to '_'; literal '_', '%' and
	 * backslash are escaped with a backslash, so the LIKE needs ESCAPE '\' for the escapes to
	 * apply. Single quotes are left as they are: a value put in an SQL literal goes through safeQuote.
	 */
	protected static String replaceWildChar(String str) {
		// replace '*' with '%' and '?' with '_'

		String converted = StringUtil.nullToEmpty(str);
		int len = converted.length();

		// The capacity is only an initial size, and the builder grows as escapes add characters.
		StringBuilder retStr = new StringBuilder(len+2);

		// For example, a_b* becomes a\_b% and 50% becomes 50\%. The user's ? turns into the
		// unescaped single-character wildcard _.
		for (int i=0; i<len; i++) {
			char ch = converted.charAt(i);
			switch(ch) {
			case '*': retStr.append('%'); break;
			case '?': retStr.append('_'); break;

				// escape wildchars
			case '_':
			case '%':
			case '\\':
				retStr.append('\\');
				retStr.append(ch);
				break;
			default:
				retStr.append(ch);
			}
		}

		return retStr.toString();
	}

	protected static String convertString2Oracle(String str) {
		// Quotes after doubling, so it's becomes 'it''s'.
		return '\'' + safeQuote(str) + '\'';
	}
	/**
	 * True when some cartridge defines this mnemonic path with a type different from the header's,
	 * unless that other type is 6 or 2. For example, a header of type 5 where one cartridge has
	 * type 3 gives true, and one with type 6 gives false. A true result makes the column subquery
	 * read nvl(text_value,num_value) instead of one typed value.
	 */
	protected boolean ifTypeChange(FlexibleHeader header,
			Collection<CartridgeDef> cartridges){
		Iterator<CartridgeDef> i=cartridges.iterator();
		while(i.hasNext()){
			CartridgeDef cartridge =i.next();
			FlexibleHeader flexHeader = getUserInfo().getFlexibleHeader(header.getMnemonicPath(), cartridge.getID());
			if (flexHeader!=null && flexHeader.getType()!=header.getType()) {
				// a differing type of 6 or 2 does not count as a change
				if(flexHeader.getType()!=6 && flexHeader.getType()!=2){
					return true;
				}
			}
		}//end while
		return false;
	}

	/**
	 * Appends this cartridge's workgroup filters to where and returns whether any filter text was
	 * added. When filters are not unioned across roles, one workgroup's filters are ANDed in one
	 * group, and groups of different workgroups are ORed. Workgroup A with f1 and f2, plus B with
	 * f3, gives " AND ( ( (f1) AND (f2)) OR ( (f3)))".
	 */
	protected boolean addWorkgroupFilters(CartridgeDef cartridge,
			StringBuilder where, UserInfo.RequestSource source) {


		if (!getUserInfo().hasFiltersUnionedAcrossRoles() ) {

			//
			// In a summary (or status) report do not add workgroup filters that are condemned to be invisible
			//
			long cartridgeId = cartridge.getID();
			// workgroupFilterCount counts the current workgroup's filters,
			// prevWorkgroupFilterCount counts earlier ones and decides whether OR is needed, and
			// totalFilterCount drives the return value.
			int totalFilterCount = 0;
			int workgroupFilterCount = 0;
			int prevWorkgroupFilterCount = 0;


			StringBuilder sqlFilter = new StringBuilder();

			Iterator<Workgroup> i = userInfo.getWorkgroups().iterator();
			while(i.hasNext()){
				// Closes the previous workgroup's group before the next workgroup starts.
				if (workgroupFilterCount > 0) sqlFilter.append(")");
				prevWorkgroupFilterCount += workgroupFilterCount;
				workgroupFilterCount = 0;
				Workgroup workgroup=i.next();
				for (WorkgroupFilter filter : workgroup.getFilters()) {

					if(filter!=null && filter.getCartridgeID()==cartridgeId){
						String filterText = filter.getText();
						if (StringUtils.isNotBlank(filterText)) {
							// The first filter of a later workgroup opens its group with OR, and
							// the first filter of the first contributing workgroup opens without
							// it.
							if (prevWorkgroupFilterCount > 0 && workgroupFilterCount == 0) {
								sqlFilter.append(" " + "OR" + " (");
							} else if (workgroupFilterCount == 0){
								sqlFilter.append(" (");
							}
							// Within one workgroup, each further filter is joined with AND.
							if (workgroupFilterCount > 0) {
								sqlFilter.append(" " + "AND" + " (");
							} else {
								sqlFilter.append(" (");
							}
							workgroupFilterCount += 1;
							totalFilterCount++;
							sqlFilter.append(""+changeFilterText(filterText) + ")" );
						}
					}
				}

				// A workgroup with no filter on this cartridge returns false as soon as it has any
				// queryable order in the cartridge. This leaves where untouched.
				if (workgroupFilterCount == 0) {
					// if one of the roles has no filter, and does have other instances in the same cartridge, then
					// condemn all instances in the cartridge to be invisible
					Collection<OrderTypeNSource> orders = userInfo.getQueryableOrdersForWorkgroup(workgroup, source);
					Iterator<OrderTypeNSource> itOrders = orders.iterator();
					while (itOrders.hasNext()) {
						OrderTypeNSource order = itOrders.next();
						if(order.getCartridgeId() == cartridgeId)
							return false;
					}
				}
			}

			// Closes the group of the last workgroup that had filters.
			if (workgroupFilterCount > 0) sqlFilter.append(")");

			if (sqlFilter.length() > 0) {
				where.append(" AND (");
				where.append(sqlFilter);
				where.append(")");
			}

			return totalFilterCount>0;
		}
		// In union mode each filter is appended as its own AND term, with no per-workgroup
		// grouping.
		return addWorkgroupFiltersAsUnion(cartridge, where, userInfo);
	}

	/**
	 * Every non-empty filter of this cartridge, from every workgroup, is appended as " AND
	 * (text)", so all of them must hold. It returns true when at least one was appended.
	 */
	private static boolean addWorkgroupFiltersAsUnion(
			CartridgeDef cartridge, StringBuilder where,
			UserInfo userInfo) {
		//
		// include all workgroup filters
		//
		long cartridgeId = cartridge.getID();
		int totalFilterCount = 0;
		Iterator<Workgroup> i = userInfo.getWorkgroups().iterator();
		while(i.hasNext()){
			Workgroup workgroup=i.next();
			Set<WorkgroupFilter> filterSet = workgroup.getFilters();
			Iterator<WorkgroupFilter> j = filterSet.iterator();
			while (j.hasNext()) {
				WorkgroupFilter filter = j.next();

				if(filter!=null && filter.getCartridgeID()==cartridgeId){
					String filterText = filter.getText();
					// Only null or empty text is skipped here, so whitespace-only text is still
					// appended, unlike the isNotBlank check in the other path.
					if (filterText==null || filterText.equals("")) continue;
					totalFilterCount+=1;
					where.append(" AND ("+changeFilterText(filterText)+")");
				}
			}
		}

		return totalFilterCount>0;
	}

	/**
	 * Prefixes order_seq_id with "header." and coord_set_id with "flow." in the filter text,
	 * so the attributes stay unique when the header and flow tables are joined.
	 * @param str
	 * @return
	 */
	private static String changeFilterText(String str) {

		// For example, "order_seq_id = 5 and coord_set_id = 2" becomes "header.order_seq_id = 5
		// and flow.coord_set_id = 2".
		String str1 = addTablePrefix("order_seq_id", str);
		String str2 = addTablePrefix("coord_set_id", str1);

		return str2;

	}


	/**
	 * Copies str and puts a table prefix before each occurrence of keyword that is outside single
	 * quotes. Matching uses case-sensitive indexOf, and equalsIgnoreCase only chooses between
	 * "header." and "flow.".
	 */
	private static String addTablePrefix(String keyword, String str) {
		int len = keyword.length();

		StringBuilder retStr = new StringBuilder(str.length());

		// find all keyword occurrences and add table prefixes
		int fromIndex = 0;
		int index = 0;

		// The quote state is kept across occurrences, because it is toggled by single quotes
		// counted in each stretch between matches.
		boolean inQuotation = false;
		while ( (index=str.indexOf(keyword,fromIndex)) >=0 ) {
			retStr.append(str.substring(fromIndex, index));

			// check if keyword is enclosed in quotes
			for (int i=fromIndex; i<index-1; i++) {
				if (str.charAt(i)=='\'') // single quotation mark
					inQuotation = !inQuotation;
			}

			if (!inQuotation) {
				if ("order_seq_id".equalsIgnoreCase(keyword))
					retStr.append("header.");
				else
					retStr.append("flow.");
			}

			retStr.append(keyword);

			// The search resumes after this occurrence, so the inserted text is never searched
			// again.
			fromIndex = index + len;
		}
		// Copies the text after the last occurrence, or all of str when there was none.
		retStr.append(str.substring(fromIndex));

		return retStr.toString();
	}


	/*
	 * set. get methods
	 */
	protected UserInfo getUserInfo() {
		return userInfo;
	}


	/**
	 * Appends the sort expression for a flexible header whose alias was stored under
	 * "path/cartridgeId" by addFlexibleHeaderInColumnList. Types 3, 5, 7, 9, 10 and 11 sort on the
	 * right-trimmed value with ' ' for null. Types 2 and 6 sort numerically, with -9.9E125 for
	 * null, so nulls come first in ascending order.
	 */
	protected void addFlexibleHeaderInOrderBy(Map<String,String> aliasList, FlexibleHeader header, StringBuilder clausesql) 
			throws ParameterException {
		String alias = aliasList.get(header.getMnemonicPath().toString()+"/"+header.getCartridgeID());
		switch (header.getType()) {
		case 3:
		case 5:
		case 7:
		case 9:
		case 10:
		case 11:
			clausesql.append(" NVL(RTRIM("+alias +"),' ')");
			break;
		case 2:
		case 6:
			clausesql.append(" NVL("+alias +",-9.9E125)");
			break;
		default:
			throw new ParameterException("invalid type for flexible header " + header.getDisplayName()
					+" in Sort list");
		}
	}

	/**
	 * Supplies the selected headers and the sort order used throughout.
	 */
	protected abstract TablePreferences getTablePreferences();
	protected Preferences getPreferences()  {
		return preferences;
	}

	protected Locale getLocale() {
		return locale;
	}


	protected List<Header> getHeaderList() {
		return getTablePreferences().getSelectedHeaders();
	}
	/**
	 * A non-null value replaces the preference sort order in addOrderByClause and is also
	 * consulted first by ifSortBy.
	 */
	public void setSortedHeader(SortedHeader sortedHdr) {
		sortedHeader = sortedHdr;
	}
	protected SortedHeader getSortedHeader() {
		return sortedHeader;
	}

	/**
	 * model-dependent methods
	 */
	protected abstract int getMaxRows();
	/**
	 * Sets the {@link java.sql.Statement#setMaxRows(int) maximum number of rows}
	 * of the statement to {@link #getMaxRows()}.
	 */
	@Override
	public void  prepareStatement(PreparedStatement statement) throws SQLException  {	
		// Applies the subclass's row limit to every statement this proxy prepares.
		statement.setMaxRows(getMaxRows());
	}

	protected Collection<Long> toCartridgeIdCollection(Collection<CartridgeDef> cartridges) {
		// A set, so cartridges with the same id count once.
		Collection<Long> cartridgeIds = new HashSet<Long>(cartridges.size());
		Iterator<CartridgeDef> i=cartridges.iterator();
		while(i.hasNext()){
			CartridgeDef cartridge =i.next();
			// cartridge id 0 is skipped
			if(cartridge.getID()==0) continue;
			cartridgeIds.add(cartridge.getID());
		}

		return cartridgeIds;
	}

	/**
	 * Appends " AND (FLOW.task_id , FLOW.task_type) IN ((?,?),…)" with one bound pair per task
	 * that applies to a cartridge. It returns true when tasks is null or empty (no restriction) or
	 * when a pair was added. It returns false when tasks were given but none apply to any of the
	 * cartridges.
	 */
	protected boolean addTasksFilter(Collection<CartridgeDef> cartridges,
			Collection<Task> tasks, StringBuilder where,
			PreparedStatementParameterBuilder cartridgeBuilder) {
		boolean result = false;
		// null or empty task list: nothing to filter on
		if(CollectionUtils.isEmpty(tasks)) return true;
		for (CartridgeDef cartridge : cartridges) {
			long cartridgeId = cartridge.getID();

			for (Task task : tasks) {
				// Reset for each task, so a mapping found for one task does not affect the next.
				Task auxtask = null;
				// map a task of another cartridge with the same mnemonic to this cartridge's task
				if(task.getCartridgeID() != cartridgeId){
					CartridgeDef cartridge2 = getUserInfo().getMetaData().getCartridge(task.getCartridgeID());
					// Cartridges are matched by mnemonic, so a task picked in one cartridge is
					// also applied to the task with the same mnemonic in another cartridge sharing
					// that mnemonic. Two such cartridges give two pairs.
					if(cartridge.getMnemonic().equals(cartridge2.getMnemonic())){
						auxtask = getUserInfo().getMetaData().getTask(task.getMnemonic(), cartridgeId);
						if(auxtask != null) task = auxtask;
					}
				}
				// Skipped when the task is neither from this cartridge nor mapped to a task of it.
				if(task.getCartridgeID() != cartridgeId && auxtask ==null) continue;//task belongs to another cartridge hence skip it.
				if (!result) {
					where.append(" AND (FLOW.task_id , FLOW.task_type) IN (");
					result = true;
				} else {
					where.append(",");
				}
				where.append("(?,?)");
				// Values are bound in placeholder order: task id as Long, then type code as
				// Character.
				cartridgeBuilder.addParameterValues(Long.valueOf(task.getID()),
						Character.valueOf(task.getTypeCode()));
			}
		}
		if (result) {
			where.append(")");
		}

		return result;
	}

	/**
	 * Combines per-cartridge workgroup clauses with OR, each guarded by header.cartridge_id.
	 * Cartridges whose call returned false are ORed in through a cartridge_id IN list with no
	 * filter. For cartridge 10 with filter f and cartridge 11 without one, the result is roughly
	 * "AND ((cartridge_id=10 AND (f)) OR (cartridge_id in (11)))".
	 */
	protected void addWorkgroupFilters(Collection<CartridgeDef> targetCartridges, StringBuilder where, UserInfo.RequestSource source) {
		StringBuilder workgroupFilterClause = new StringBuilder();
		// cartridges for which no workgroup filters are defined
		Collection<CartridgeDef> cartridgesWithoutWorkgroupFilters = new HashSet<CartridgeDef>(); 
		for(CartridgeDef aCartridge : targetCartridges){
			StringBuilder cartClause = new StringBuilder() ;
			if(!addWorkgroupFilters(aCartridge, cartClause, source)){
				cartridgesWithoutWorkgroupFilters.add(aCartridge);
			}
			if (cartClause.length()>0){
				if (workgroupFilterClause.length() > 0) {
					workgroupFilterClause.append(" OR ");
				}
				workgroupFilterClause.append("(");
				workgroupFilterClause.append(" header.cartridge_id=").append(aCartridge.getID()).append(" ");
				workgroupFilterClause.append(cartClause);
				workgroupFilterClause.append(")");
			}
		}

		// If no cartridge produced a clause, nothing is appended and no cartridge is restricted.
		if(workgroupFilterClause.length() > 0){
			where.append(" AND ( ");
			where.append(workgroupFilterClause);

			if(CollectionUtils.isNotEmpty(cartridgesWithoutWorkgroupFilters)){// these cartridges are not restricted by workgroup filters
				where.append(" OR (");
				where.append(" header.cartridge_id in (");
				for(CartridgeDef cartridge : cartridgesWithoutWorkgroupFilters){
					where.append(cartridge.getID()).append(",");
				}
				//remove last ,
				where.delete(where.length()-1, where.length());
				where.append(")");
				where.append(" )");

			}
			where.append(") ");
		}
	}


	protected Collection<CartridgeDef> getCartridgesFromFlexibleHeaders(
			Collection<FlexibleHeader> headers) {
		// A set, so several headers of one cartridge add that cartridge once.
		Collection<CartridgeDef> result = new HashSet<CartridgeDef>(headers.size());
		Iterator<FlexibleHeader> i = headers.iterator();

		while (i.hasNext()) {
			FlexibleHeader header = i.next();
			result.add(header.getCartridge());
		}
		return result;
	}

	/**
	 * Appends the ORDER BY for the one-off sort header, or else for the preference sort order.
	 * When neither exists, nothing is appended. Entries marked "(None)", those with no header, and
	 * fixed type 33 are skipped. "(Default)" emits a DECODE over c4, c5 and c6. header.rowid ASC
	 * always ends the clause so rows with equal keys keep a fixed order.
	 */
	protected void addOrderByClause(StringBuilder columns, StringBuilder clausesql, final PreparedStatementParameterBuilder orderByBuilder,
			final Collection<CartridgeDef> cartridges, Map<String,String> aliases)
					throws ParameterException {
		Collection<SortedHeader> sortOrder;
		if (getSortedHeader() != null){
			sortOrder = new ArrayList<SortedHeader>(1);
			sortOrder.add(getSortedHeader());
		} else {
			if (CollectionUtils.isNotEmpty(getTablePreferences().getSortOrder())) {
				sortOrder = getTablePreferences().getSortOrder();
			} else {
				return;
			}
		}
		clausesql.append(ORDER_BY);

		boolean isFirstOrderBy = true;

		for (SortedHeader sortedHeader: sortOrder) {

			if (sortedHeader.getSortDirection().equals("(None)")) continue;

			if (sortedHeader.getSortDirection().equals("(Default)")) {
				if (!isFirstOrderBy) {
					clausesql.append(',');
				}
				// The user name is bound at two points of the expression through orderByBuilder.
				// When c4 is 2, the key is 1 if c5 matches the name and 9999999998 otherwise. When
				// c4 is 3, it is 2 or 9999999999, and when c4 is 1, it is 3. Any other c4 is used
				// as is, and c6 breaks ties.
				orderByBuilder.addParameter(clausesql.append("DECODE(c4,2,DECODE(c5,"), getUserInfo().getName());
				orderByBuilder.addParameter(clausesql.append(",1,9999999998),3,DECODE(c5,"), getUserInfo().getName());
				clausesql.append(",2,9999999999),1,3,c4) ASC,c6 ASC");
				isFirstOrderBy = false;
				continue;
			}
			if(sortedHeader.getHeader()==null) continue;
			// fixed header type 33 is not sorted on
			if(sortedHeader.getHeader() instanceof FixedHeader && ((FixedHeader)sortedHeader.getHeader()).getFixedType()==33)  continue;

			// The comma is added before every expression except the first, counting a "(Default)"
			// entry as the first when it comes first.
			if (!isFirstOrderBy) {
				clausesql.append(',');
			}

			addOrderByClause(columns, clausesql, cartridges, aliases, sortedHeader, sortedHeader.getHeader());


			isFirstOrderBy = false;
		}
		// When every entry was skipped the clause is just " ORDER BY  header.rowid ASC". Otherwise
		// rowid follows the last key after a comma.
		if (clausesql.toString().endsWith(ORDER_BY)){ // no order by expressions added
			clausesql.append(" header.rowid ASC");
		} else {
			clausesql.append(", header.rowid ASC");
		}


	}

	// clausesql contains order by clause
	private void addOrderByClause(StringBuilder columns, StringBuilder clausesql, Collection<CartridgeDef> cartridges, Map<String, String> aliases,
			SortedHeader sortedHeader, Header header) throws ParameterException {
		// A flexible header is first added to columns so its fhN alias exists, and then its NVL
		// expression is appended. Fixed headers are resolved through the aliases map.
		if (header instanceof FixedHeader) {
			DbProxyUtil.addFixedHeaderToOrderByClauseusingMap((FixedHeader)header, clausesql, false, aliases);
		} else {
			addFlexibleHeaderInColumnList((FlexibleHeader)header, cartridges, aliases, getPreferences(), columns);
			addFlexibleHeaderInOrderBy(aliases, (FlexibleHeader)header, clausesql);
		}
		clausesql.append(" " + toSortDirection(sortedHeader.getSortDirection()));
	}

	/**
	 * Accepts blank, ASC or DESC in any case and returns the trimmed text. For example, " desc "
	 * becomes "desc", and blank becomes "", which leaves Oracle's default ascending order.
	 * Anything else throws.
	 */
	private static String toSortDirection(String direction) throws ParameterException {
		String trimmed = StringUtils.trimToEmpty(direction);
		if (trimmed.isEmpty() || "ASC".equalsIgnoreCase(trimmed) || "DESC".equalsIgnoreCase(trimmed)) {
			return trimmed;
		}
		throw new ParameterException("invalid sort direction " + direction + " in Sort list");
	}



	/**
	 * Builds one scalar subquery column, "( SELECT … where header.cartridge_id=X UNION ALL SELECT
	 * … where header.cartridge_id=Y) fhN". For each row, only the branch for that row's cartridge
	 * can return a value. The alias is "fh" plus the current map size, so with three aliases
	 * stored it is fh3. The alias is stored under the header's path and its own cartridge id.
	 */
	protected void addFlexibleHeaderInColumnList(FlexibleHeader header, Collection<CartridgeDef> cartridges, Map<String,String> aliases,
			Preferences pref, StringBuilder columnList)
					throws ParameterException {
		int flexHeaderCounter = 0;
		Set<MnemonicPath> flexibleHeaders=new HashSet<MnemonicPath>();
		Set<String> version=new HashSet<String>();
		for (CartridgeDef cartridge : cartridges) {
			FlexibleHeader headerForCurrentCartridge = getUserInfo().getFlexibleHeader(header.getMnemonicPath(), cartridge.getID());


			// only for a new mnemonic path or a new cartridge version
			if(headerForCurrentCartridge != null && (flexibleHeaders.add(headerForCurrentCartridge.getMnemonicPath())||version.add(cartridge.getVersion()))   ){

				long nodeId = headerForCurrentCartridge.getNodeID();
				Long pathId = headerForCurrentCartridge.getPathId();

				// if filter exactly matched flexible header, replace matched flexible column header with filter value
				String val = "";
				// A worklist filter on a type-5 flexible header with the same path and type
				// supplies a value. That value replaces the subquery branch as a quoted literal
				// and does not advance flexHeaderCounter.
				WorklistFilter worklistFilter = pref.getWorklistFilter();
				if (worklistFilter != null && worklistFilter.getHeader() instanceof FlexibleHeader) {
					FlexibleHeader newHeader = (FlexibleHeader)worklistFilter.getHeader();
					if (headerForCurrentCartridge != null
							&& headerForCurrentCartridge.getType() == newHeader.getType()
							&& newHeader.getType() == 5
							&& newHeader.getMnemonicPath().equals(headerForCurrentCartridge.getMnemonicPath())) {
						val = worklistFilter.getLowerValue().trim();
					}

				}


				if (StringUtils.isEmpty(val)) {

					// The first branch opens the parenthesis, and later branches are joined with
					// UNION ALL.
					if (flexHeaderCounter == 0) {
						columnList.append(", ( ");
					} else {
						columnList.append(" UNION ALL ");
					}


					// The branch's column is chosen by the requested header's type, not by this
					// cartridge's own header type.
					switch (header.getType()) {
					case 3:
					case 5:
					case 7:
					case 9:
					case 10:
					case 11:

						// Counts subquery branches, which decides at the end whether to close the
						// column and record an alias.
						flexHeaderCounter++;
						if(ifTypeChange(header, cartridges)){
							columnList
							.append(" SELECT nvl(text_value,num_value) from table(OM_ORDINST_VALUE_PKG.get_node_value_pipelined(header.order_seq_id,")
							.append(nodeId).append(",").append(pathId).append(",flow.coord_set_id, flow.execution_mode, flow.hist_seq_id, 'list')) where header.cartridge_id=")
							.append(cartridge.getID());
						}else{
							columnList
							.append(" SELECT text_value from table(OM_ORDINST_VALUE_PKG.get_node_value_pipelined(header.order_seq_id,")
							.append(nodeId).append(",").append(pathId).append(",flow.coord_set_id, flow.execution_mode, flow.hist_seq_id, 'list')) where header.cartridge_id=")
							.append(cartridge.getID());
						}
						break;

					case 2:
					case 6:
						flexHeaderCounter++;
						if(ifTypeChange(header, cartridges)){
							columnList
							.append( " SELECT nvl(text_value,num_value) from table(OM_ORDINST_VALUE_PKG.get_node_value_pipelined(header.order_seq_id,")
							.append(nodeId).append(",").append(pathId).append(",flow.coord_set_id, flow.execution_mode, flow.hist_seq_id, 'list')) where header.cartridge_id=").append(cartridge.getID());
						}else{
							columnList
							.append( " SELECT num_value from table(OM_ORDINST_VALUE_PKG.get_node_value_pipelined(header.order_seq_id,")
							.append(nodeId).append(",").append(pathId).append(",flow.coord_set_id, flow.execution_mode, flow.hist_seq_id, 'list')) where header.cartridge_id=").append(cartridge.getID());
						}
						break;
					default:
						throw new ParameterException("invalid type for flexible header " + header.getDisplayName()
						+" in Selected Header list");
					}
				} else {

					// replace with filter value
					columnList
					.append(", '"+safeQuote(val)+"'");
				}

			}
		}

		// With no branch added, the column gets no closing parenthesis, no alias and no map entry.
		if(flexHeaderCounter>0) {
			columnList.append(") ");
			String alias = "fh"+aliases.size();
			columnList.append(" "+alias);
			aliases.put(header.getMnemonicPath().toString()+"/"+header.getCartridgeID(), alias);
		}

	}



	/**
	 * Starts from the cartridges that are both queryable for the source and in allCartridges, then
	 * lets each filter narrow the set. An order type filter, for example, keeps only cartridges
	 * that have an order type with the same mnemonic. Most narrowing uses intersectionIfNotEmpty,
	 * so a filter that maps to nothing leaves the set as it is. Criterion headers are ignored, and
	 * any other header class throws.
	 */
	protected Collection<CartridgeDef> getCartridgesFromFilter(
			Collection<Filter> filters, Collection<CartridgeDef> allCartridges,  UserInfo.RequestSource source)
					throws ParameterException {
		Collection<CartridgeDef> cartridgesReferencedByFilters = new HashSet<CartridgeDef>(
				CollectionUtils.intersection(getUserInfo().getQueryableCartridges(source)
						,allCartridges)
				);
		Iterator<Filter> i = filters.iterator();
		while (i.hasNext()) {
			Filter filter = i.next();
			Header header = filter.getFilterType().getHeader();

			Operation operation = filter.getOperation();

			if(header instanceof FixedHeader){
				// fixed column headers that are not listed here have the same filter for all products
				switch (((FixedHeader)header).getFixedType()) {
				case 13:
					cartridgesReferencedByFilters = intersectionIfNotEmpty(cartridgesReferencedByFilters, getCartridgesFromTasks(getTasksFromFilter(filter)));					
					break;
				case 9:
					cartridgesReferencedByFilters = intersectionIfNotEmpty(cartridgesReferencedByFilters,  getCartridgesFromOrderSourceFilter(operation));
					break;				
				case 10:
					cartridgesReferencedByFilters = intersectionIfNotEmpty(cartridgesReferencedByFilters, getCartridgesFromOrderTypeFilter(operation));		
					break;
				case 6:
					// Statuses are looked up within the cartridges already selected, so earlier
					// filters limit which cartridges this one can keep.
					cartridgesReferencedByFilters = intersectionIfNotEmpty(cartridgesReferencedByFilters, getCartridgesFromProcessStatusFilter(cartridgesReferencedByFilters, operation));
					break;
				case 11:
					State state = getStateFromFilter(filter);
					// A state that cannot be resolved, has cartridge id -1, or has no cartridge
					// empties the set, so the query covers no cartridge.
					if (state == null || state.getCartridgeID() == -1 || state.getCartridge() == null) {
						cartridgesReferencedByFilters = Collections.emptySet();
					}
					break;
				case 33:
					cartridgesReferencedByFilters = intersectionIfNotEmpty(cartridgesReferencedByFilters, getCartridgesFromWorkgroup(getWorkgroupFromFilter(filter)));		

					break;
				case 22:
					// Exact intersection: if the cartridge named by id is not in the set, the
					// result is empty, and an unknown id leaves the set as it is.
					cartridgesReferencedByFilters = intersection(cartridgesReferencedByFilters, getCartridgeFromFilter(filter));
					break;
				case 21:
					// Cartridges are looked up by the namespace text taken from the filter.
					cartridgesReferencedByFilters = intersectionIfNotEmpty(cartridgesReferencedByFilters, getUserInfo().getCartridges(getNamespaceFromFilter(filter)));
					break;
				default:
					break;
				}
			}else if(header instanceof FlexibleHeader){
				//check if headers with given mnemonics are supported by Metadata subsystem
				cartridgesReferencedByFilters = intersectionIfNotEmpty(cartridgesReferencedByFilters, 
						getCartridgesFromFlexibleHeaders(getUserInfo().getFlexibleHeaders(header.getMnemonicPath())));
			} else if (header instanceof QueryCriterionHeader) {
				// Ignore, don't touch
			} else {
				throw new ParameterException("Selected Header list contains object which is neither FixedHeader, FlexibleHeader,"
						+ " nor QueryCriterionHeader.");
			}	
		}
		return cartridgesReferencedByFilters;
	}

	/**
	 * Collects the cartridges of the workgroup's tasks. A null workgroup gives an empty set, which
	 * the caller treats as no narrowing.
	 */
	private Collection<CartridgeDef> getCartridgesFromWorkgroup(
			Workgroup workgroupFromFilter) {
		Collection<CartridgeDef> workgroupCartridges = new HashSet<CartridgeDef>();
		if(workgroupFromFilter!=null){
			Set<Task> workgroupTasks = workgroupFromFilter.getTasks();
			Iterator<Task> i = workgroupTasks.iterator();
			while(i.hasNext()){
				Task task = i.next();
				workgroupCartridges.add(task.getCartridge());
			}
		}
		return workgroupCartridges;
	}

	/**
	 * Looks the workgroup up by the compared value, and returns null for any other operation.
	 */
	protected Workgroup getWorkgroupFromFilter(Filter filter) {
		Workgroup workgroup = null;
		Operation operation = filter.getOperation();
		if (operation instanceof CompareOperation) {
			CompareOperation compareOperation = (CompareOperation) operation;
			Operand operand = compareOperation.getValue();
			String value = operand.getValue();	
			workgroup= getUserInfo().getMetaData().getWorkgroupManager().getWorkgroup(value);
		}	
		return workgroup;
	}

	protected State getStateFromFilter(Filter filter) {
		Operation operation = filter.getOperation();
		State state;
		if (operation instanceof CompareOperation) {
			CompareOperation compareOperation = (CompareOperation) operation;
			Operand operand = compareOperation.getValue();
			String value = operand.getValue();
			// A non-numeric value throws NumberFormatException.
			int stateId = Integer.parseInt(value);
			state= getUserInfo().getMetaData().getState(stateId);
		}
		else {
			state = null;
		}
		return state;
	}

	/**
	 * Only compare operations are allowed. Any other operation throws.
	 */
	private String getNamespaceFromFilter(
			Filter filter) throws ParameterException {
		Operation operation = filter.getOperation();
		String namespace = null;
		if (operation instanceof CompareOperation) {
			CompareOperation compareOperation = (CompareOperation) operation;
			Operand operand = compareOperation.getValue();
			namespace = operand.getValue();
		} else {
			throw new ParameterException("Invalid filter operation on namespace");
		}
		return namespace;
	}

	private CartridgeDef getCartridgeFromFilter(
			Filter filter) throws ParameterException {
		Operation operation = filter.getOperation();
		CartridgeDef cartridge = null;
		if (operation instanceof CompareOperation) {
			CompareOperation compareOperation = (CompareOperation) operation;
			Operand operand = compareOperation.getValue();
			String value = operand.getValue();
			// The value must parse as a long, and a lookup that finds nothing yields null, which
			// intersection treats as no narrowing.
			cartridge = getUserInfo().getMetaData().getCartridge(Long.parseLong(value));
		} else {
			throw new ParameterException("Invalid filter operation on cartridge version");
		}
		return cartridge;
	}

	private Collection<CartridgeDef> getCartridgesFromTasks(
			Collection<Task> tasks) {


		Collection<CartridgeDef> result = new HashSet<CartridgeDef>(tasks.size());
		Iterator<Task> i = tasks.iterator();
		while (i.hasNext()) {
			Task task = i.next();
			result.add(task.getCartridge());

		}
		return result;
	}

	/**
	 * Returns the tasks for the compared value. Any other operation gives an empty set, which does
	 * not narrow.
	 */
	protected Set<Task> getTasksFromFilter(Filter filter) {
		Operation operation = filter.getOperation();
		Set<Task> tasks = null;
		if (operation instanceof CompareOperation) {
			CompareOperation compareOperation = (CompareOperation) operation;
			Operand operand = compareOperation.getValue();
			String value = operand.getValue();	
			tasks =getUserInfo().getMetaData().getTasks(value);
		}
		else
			tasks = Collections.emptySet();
		return tasks;
	}

	/**
	 * Finds the status named by the filter's id and returns every cartridge, among those given,
	 * that has a status with the same mnemonic. For example, if id 7 has mnemonic X and cartridges
	 * 1 and 2 each define X, the result is {1, 2}.
	 */
	private Collection<CartridgeDef> getCartridgesFromProcessStatusFilter(
			final Collection<CartridgeDef> cartridgesReferencedByFilters, Operation operation)
					throws NumberFormatException {
		Collection<Status> statuses = getUserInfo().getMetaData().getStatuses(cartridgesReferencedByFilters);
		Collection<CartridgeDef> cartridgesFromStatuses = new HashSet<CartridgeDef>();
		if (operation instanceof CompareOperation) {
			CompareOperation compareOperation = (CompareOperation) operation;
			String value = compareOperation.getValue().getValue();
			Status targetStatus = getUserInfo().getMetaData().getStatus(Long.valueOf(value).longValue());
			Iterator<Status> iterator = statuses.iterator();
			while (iterator.hasNext()) {
				Status status = iterator.next();
				if (status.getMnemonic().equals(targetStatus.getMnemonic())) {
					cartridgesFromStatuses.add(status.getCartridge());
				}
			}

		}
		return cartridgesFromStatuses;
	}

	/**
	 * Maps the filter's order type id to its mnemonic, then to every order type id sharing that
	 * mnemonic, and collects their cartridges. An unknown id or another operation gives an empty
	 * list, which does not narrow.
	 */
	private Collection<CartridgeDef> getCartridgesFromOrderTypeFilter(
			Operation operation) throws NumberFormatException {

		if (operation instanceof CompareOperation) {
			CompareOperation compareOperation = (CompareOperation) operation;
			OrderType orderType = getUserInfo().getMetaData().getOrderType(
					Long.valueOf(compareOperation.getValue().getValue()).longValue());
			if (orderType != null) {
				Map<String, Set<String>> orderTypesByMnemonic = getUserInfo().getMetaData().getOrderTypeIdsByMnemonic();
				Set<String> orderTypeIdsForThisMnemonic = orderTypesByMnemonic.get(orderType.getMnemonic());
				Collection<CartridgeDef> cartridgesFromOrderTypes = new HashSet<CartridgeDef>();
				for (final String orderTypeId : orderTypeIdsForThisMnemonic) {
					OrderType orderTypeForThisMnemonic = getUserInfo().getMetaData().getOrderType(Long.valueOf(orderTypeId).longValue());

					cartridgesFromOrderTypes.add(orderTypeForThisMnemonic.getCartridge());
				}
				return cartridgesFromOrderTypes;
			}
		}

		return Collections.emptyList();

	}

	/**
	 * Resolves order sources the same way as order types, through the mnemonic and all source ids
	 * sharing it, and gives an empty list when nothing resolves.
	 */
	private Collection<CartridgeDef> getCartridgesFromOrderSourceFilter(
			Operation operation) throws NumberFormatException {

		if (operation instanceof CompareOperation) {
			CompareOperation compareOperation = (CompareOperation) operation;
			OrderSource orderSource = getUserInfo().getMetaData().getOrderSource(
					Long.valueOf(compareOperation.getValue().getValue()).longValue());
			if (orderSource != null) {
				Map<String, Set<String>> orderSourcesByMnemonic = 
						getUserInfo().getMetaData().getOrderSourceIdsByMnemonic();
				Set<String> orderSourceIdsForThisMnemonic = orderSourcesByMnemonic.get(orderSource.getMnemonic());
				Collection<CartridgeDef> cartridgesFromOrderSources = new HashSet<CartridgeDef>();
				for (final String orderSourceId : orderSourceIdsForThisMnemonic) {
					OrderSource orderSourceForThisMnemonic = getUserInfo().getMetaData().getOrderSource(
							Long.valueOf(orderSourceId).longValue());
					cartridgesFromOrderSources.add(orderSourceForThisMnemonic.getCartridge());
				}
				return cartridgesFromOrderSources;
			}
		}
		return Collections.emptyList();

	}


	/**
	 * An empty second side is returned as the first, so a filter that maps to no cartridges does
	 * not narrow the set; an empty first side stays empty, as no filter widens the set.
	 */
	private Collection<CartridgeDef> intersectionIfNotEmpty(Collection<CartridgeDef> first, Collection<CartridgeDef> second) {
		if(CollectionUtils.isNotEmpty(first) && CollectionUtils.isNotEmpty(second)) return CollectionUtils.intersection(first, second);
		if(CollectionUtils.isEmpty(first)) return first;
		else return first;
	}

	/**
	 * A null cartridge leaves first unchanged. Otherwise the result is a one-element collection
	 * when first contains the cartridge, and empty when it does not.
	 */
	private Collection<CartridgeDef> intersection(Collection<CartridgeDef> first,
			CartridgeDef bCart) {

		if(bCart == null) return first;
		if (first.contains(bCart)) {
			return new SingletonMap(bCart, bCart).values();
		} else {
			return Collections.emptySet();
		}
	}

	/**
	 * Appends " AND (header.domain_id = <domainId>)". For example, with domainId 5 it appends "
	 * AND (header.domain_id = 5)".
	 */
	protected void excludeEntityOrders(StringBuilder where) {		
		where.append(EXCLUDE_ENTITY_ORDERS).append(domainId).append(")");
	}
	/**
	 * Set once by the constructor and read through getUserInfo by the filter, alias and metadata
	 * lookups.
	 */
	private final UserInfo userInfo;
	private final Preferences preferences;
	private final Locale locale;
	/**
	 * Null means the preference sort order applies.
	 */
	private SortedHeader sortedHeader;

	/**
	 * Defaults to 0 and is used only by excludeEntityOrders, which subclasses may set first.
	 */
	protected long domainId = 0l;
}
