/*
 * Builds and runs the SQL that lists the notifications a user receives, either through workgroups
 * or directly, across every cartridge or for one order. With no order id, formSQL calls reset for
 * each cartridge to rebuild the shared column, FROM, WHERE and WITH buffers. Each selected header
 * then appends its columns, joins and alias entries. The per-cartridge SELECTs are joined with
 * UNION ALL, and an ORDER BY resolved through aliasList follows. Bind values collect in
 * queryBuilder in placeholder order and are applied in prepareStatement, so formSQL must run
 * before the statement is prepared; the built text stays cached until execute clears it.
 */
package com.brivanex.oms.handler.notificationlist;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.FixedHeaderDataType;
import com.brivanex.oms.model.lists.AbstractListProxy;
import com.brivanex.oms.util.DbProxyUtil;
import com.brivanex.oms.util.HintProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import oracle.communications.ordermanagement.datadictionary.FlexibleHeader;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.userinfo.preferences.Preferences;
import oracle.communications.ordermanagement.userinfo.preferences.SortedHeader;
import oracle.communications.ordermanagement.util.configuration.ConfigurationProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to perform database query to get notification list. 
 *  
 */
public class NotificationlistProxy extends AbstractListProxy {

	/**
	 * Maps a header key to its select alias for building ORDER BY. Fixed headers use "c" + fixed
	 * type + "/0"; flexible headers use mnemonic path + "/" + cartridge id.
	 */
	private final Map<String, String> aliasList = new HashMap<String, String>();
	/**
	 * The current cartridge's SELECT parts: reset overwrites these buffers and the header methods
	 * append to them.
	 */
	private final StringBuilder columnList = new StringBuilder(400);
	private final StringBuilder from = new StringBuilder(100);
	private final StringBuilder where = new StringBuilder(500);
	private final StringBuilder with = new StringBuilder(200);
	/**
	 * Cached query text, set only by the all-cartridges path of formSQL; null means formSQL must
	 * rebuild it, and execute sets it back to null after each run.
	 */
	private String sql = null;
	private final String username;
	/**
	 * -1 means no single order was given, so formSQL builds the per-cartridge union instead of the
	 * single-order query.
	 */
	private long orderId = -1;
	/**
	 * Number for the next fixed-header alias cN; it counts up from 18 after each reset.
	 */
	private int colCount = 0;
	/**
	 * True once the notification definition table is joined for the current cartridge, so several
	 * notification headers add that join only once.
	 */
	private boolean setNotifCommonSQL = false;
	/**
	 * Collects bind values in the same order as their ? placeholders appear in the text.
	 */
	private final PreparedProxy.PreparedStatementParameterBuilder queryBuilder = new PreparedProxy.PreparedStatementParameterBuilder();
	private static final Log LOG = LogFactory.getLog(NotificationlistProxy.class);  
	/**
	 * Constructor for NotificationlistProxy.
	 * @type 			java.lang.String			user name
	 * @type			java.util.Locale			locale
	 */
	public NotificationlistProxy(String username, UserInfo userInfo, 
			Preferences pref, Locale locale) throws ParameterException {
		super(userInfo, pref, locale, QueryType.NOTIFICATION_SEARCH); 
		this.username = username;
	}
	
	/**
	 * Constructor for NotificationlistProxy when an order id is given.
	 * @type 			java.lang.String			user name
	 * @type 			long						order id
	 * @type			java.util.Locale			locale
	 */
	public NotificationlistProxy(String username, UserInfo userInfo, 
			Preferences pref, Locale locale, long orderId) throws ParameterException {
		super(userInfo, pref, locale, QueryType.NOTIFICATION_SEARCH);
		this.username = username;
		// Storing an order id sends formSQL down the single-order query instead of the
		// per-cartridge union.
		this.orderId = orderId;
	}
	
	/**
	 * Reset in case of multiple cartridges and set the columnList and form the from-where clause
	 */
	public void reset(long cartId) {
		// Runs once per cartridge inside formSQL and overwrites what the previous cartridge left
		// in the buffers, so each UNION ALL branch starts from the same 17 base columns, c0 to
		// c16.
		HintProvider hintProvider = MetaDataManager
				.getMetaData().getHintProvider();
		StringBuilder selectString = new StringBuilder(400);
		selectString.append("SELECT ");

		if (hintProvider.hasNotificationListHint()) {
			String hintText = hintProvider.getNotificationListHint().getText();
			selectString.append("/*+ ").append(hintText).append(" */ ");
		}
		
		// Because WITH is cleared here, only what the last cartridge's headers add to it ends up
		// in front of the query.
		with.replace(0, with.length(), "");
		// c5 is a blank when the history row's username equals the SQL session user, and the
		// upper-cased name otherwise.
		columnList.replace(0,columnList.length(),
				selectString.toString() +
				"hist_notif.notification_id c0, " +
				"hist_notif.notification_hist_seq_id c1, " +
				"hist_notif.order_seq_id c2, " +
				"hist_notif.order_hist_seq_id c3, " +
				" hist_notif.timestamp c4, " +
				 " DECODE(hist_notif.username, user,' ', UPPER(hist_notif.username)) c5,"+
				"header.order_seq_id c6, " +
				"header.num_remarks c7, " + 
				"header.reference_number c8, " +
				"order_type.order_type_mnemonic c9, " +
				"order_type.order_type_description c10, " +
				"order_source.order_source_mnemonic c11, " +
				"order_source.order_source_description c12, " +				
				"header.cartridge_id c13, " +
				"header.priority c14, " +
				"active_notif.order_view_seq_id c15, " +
				"active_notif.priority c16"
				);
		// Active notifications are matched to their history rows on all four ids and limited to
		// those the user gets via a workgroup or directly; the (+) markers make header, order type
		// and order source outer joins.
		from.replace(0,from.length()," FROM OM_HIST$NOTIFICATION hist_notif, " +
				"OM_ORDER_HEADER header, " +
				"OM_ACTIVE_NOTIFICATION active_notif, " +
				"OM_ORDER_TYPE order_type, " +
				"OM_ORDER_SOURCE order_source");
		
		where.replace(0,where.length()," WHERE active_notif.notification_id IN " +
				"(SELECT distinct wg_notif.notification_id " +
				"FROM OM_USER_WORKGROUP user_wg, OM_WORKGROUP_NOTIFY wg_notif " +
				"WHERE wg_notif.workgroup_id=user_wg.workgroup_id " +
				"AND user_wg.username= ? " +
				"UNION " +
				"SELECT notification_id " +
				"FROM OM_USER_NOTIFY " +
				"WHERE username=?) " +
				"AND active_notif.notification_id = hist_notif.notification_id " +
				"AND active_notif.order_seq_id = hist_notif.order_seq_id " +
				"AND active_notif.notification_hist_seq_id = hist_notif.notification_hist_seq_id " +
				"AND active_notif.order_hist_seq_id = hist_notif.order_hist_seq_id " +
				"AND header.order_seq_id(+) = active_notif.order_seq_id " +
				"AND header.order_type_id = order_type.order_type_id(+) " +
				"AND header.order_source_id = order_source.order_source_id(+) " +
				"AND hist_notif.cartridge_id=? ");
		// Values for the three placeholders just written: the user for the workgroup subquery, the
		// user for the direct subquery, then the cartridge id. With two cartridges this adds six
		// values, matching the two branches.
		queryBuilder.addParameterValues(username, username, cartId);
		aliasList.clear();
		// Seeds sort keys for fixed headers whose values are already in the base columns, so
		// sorting on them works though no column is appended; e.g. key c18/0 resolves to c4, the
		// history timestamp.
		aliasList.put("c0/0","c2");
		aliasList.put("c14/0", "c5");
		aliasList.put("c19/0", "c7");
		aliasList.put("c7/0", "c8");
		aliasList.put("c18/0","c4");
		aliasList.put("c10/0", "c10");
		aliasList.put("c9/0", "c12");
		aliasList.put("c8/0", "c14");
		
		// Appended fixed columns are numbered from c18 on.
		colCount = 18;
	}
	/**
	 * Forms the sql statement for the notifications of a single order
	 */
	private String formSQLUsingOrderId(long orderId) {
		// Builds a standalone query for one order: the base columns plus notification description,
		// priority and type as c17 to c19, with no per-header columns and a fixed newest-first
		// order on c4.
		StringBuilder sql=new StringBuilder(1000);
		sql.append("SELECT * from (SELECT");
		sql.append(" hist_notif.notification_id c0, "
				+"hist_notif.notification_hist_seq_id c1, "
				+"hist_notif.order_seq_id c2, "
				+"hist_notif.order_hist_seq_id c3, "
				+" hist_notif.timestamp c4, "
				+" DECODE(hist_notif.username, user,' ', UPPER(hist_notif.username)) c5,"
				+"header.order_seq_id c6, "
				+"header.num_remarks c7, "
				+"header.reference_number c8, "
				+"order_type.order_type_mnemonic c9, "
				+"order_type.order_type_description c10, "
				+"order_source.order_source_mnemonic c11, "
				+"order_source.order_source_description c12, "				
				+"header.cartridge_id c13, "
				+"header.priority c14, "
				+"active_notif.order_view_seq_id c15, "
				+"active_notif.priority c16, "
				+"notification.notification_description c17, "
				+"notification.priority c18, "
				+"lower(notification.type) c19");
		sql.append(" FROM OM_HIST$NOTIFICATION hist_notif, " +
				"OM_ORDER_HEADER header, " +
				"OM_ACTIVE_NOTIFICATION active_notif, " +
				"OM_ORDER_TYPE order_type, " +
				"OM_ORDER_SOURCE order_source, " +
				"OM_NOTIFICATION_DEF notification");
		
		// The four placeholders here take user, user, order id and domain id, in the order added
		// below.
		sql.append(" WHERE active_notif.notification_id IN " +
				"(SELECT distinct wg_notif.notification_id " +
				"FROM OM_USER_WORKGROUP user_wg, OM_WORKGROUP_NOTIFY wg_notif " +
				"WHERE wg_notif.workgroup_id=user_wg.workgroup_id " +
				"AND user_wg.username= ? " +
				"UNION " +
				"SELECT notification_id " +
				"FROM OM_USER_NOTIFY " +
				"WHERE username=?) " +
				"AND active_notif.notification_id = hist_notif.notification_id " +
				"AND active_notif.order_seq_id = hist_notif.order_seq_id " +
				"AND active_notif.notification_hist_seq_id = hist_notif.notification_hist_seq_id " +
				"AND active_notif.order_hist_seq_id = hist_notif.order_hist_seq_id " +
				"AND header.order_seq_id(+) = active_notif.order_seq_id " +
				"AND header.order_type_id = order_type.order_type_id(+) " +
				"AND header.order_source_id = order_source.order_source_id(+)" +
				"AND hist_notif.order_seq_id= ? " +
				"AND hist_notif.notification_id=notification.notification_id " +
				"AND header.domain_id = ?");
		sql.append(" ) T0 ORDER BY c4 DESC");
		// domainId comes from the superclass. The result is not stored in sql, so every call
		// rebuilds the text.
		queryBuilder.addParameterValues(username, username, orderId, domainId);
		if (LOG.isDebugEnabled()) LOG.debug(" Sql statement = " + sql);
		return sql.toString();
	}
	
	/**
	 * Forms the sql statement and return a string
	 */
	@Override
	public String formSQL() throws Exception {
		
		// When the text is cached, the bind values from the build that produced it are still in
		// queryBuilder.
		if ( sql == null) {
			// Clears earlier bind values before any are added, so a previous build's values can't
			// shift the binding.
			queryBuilder.reset();
			if(
					(username == null) ||
					(username.equals("")) ||
					(getUserInfo() == null) ||
					(getPreferences() == null) ||
					(getTablePreferences() == null)
			)
				throw new ParameterException("UserInfo, Preferences or UserID may be null");
			// An order id takes the single-order path, which ignores the selected headers and the
			// saved sort preferences.
			if( orderId != -1){
				return formSQLUsingOrderId(orderId);
			}
			StringBuilder clausesql = new StringBuilder(1000);
			clausesql.append("Select * from (");
			boolean firsttime = true;
			// One SELECT branch per cartridge. The header loop runs inside it because flexible
			// header columns are looked up per cartridge.
			for(CartridgeDef cartridge : MetaDataManager.getMetaData().getCartridges()) {
				// Cleared per cartridge because reset gives a fresh FROM list that needs its own
				// notification definition join.
				setNotifCommonSQL = false;
				reset(cartridge.getID());

				//add the selected headers to the column list
				for(Header header : getHeaderList()) {
					if(header instanceof FixedHeader)
						addFixedHeaderInColumnList((FixedHeader) header);
					else if(header instanceof FlexibleHeader) {
						addFlexibleHeaderInColumnList((FlexibleHeader)header, cartridge);
					}
					else {
						throw new ParameterException("Selected Header list contains object which is neither FixedHeader nor FlexibleHeader");
					}

				}
				// Every branch appends the same headers in the same order, so all UNION ALL
				// branches have matching column counts.
				if(!firsttime)
					clausesql.append(" UNION ALL ");
				else
					firsttime=false;
				clausesql.append(columnList.toString()+from.toString()+
						where.toString() + " ");
			}
			// Wrapping the union as T0 lets ORDER BY refer to the cN and fh aliases.
			clausesql.append(" ) T0 ");
			
			addOrderByClause(clausesql);
			// WITH text added by localized state columns goes before the SELECT.
			sql = with.toString() + " " + clausesql.toString();
		}
		if(LOG.isDebugEnabled()) LOG.debug(" Sql statement = " + sql);
		return sql;
	} 


	@Override
	public ResultSet execute() throws ProxyException {
		// Clearing the cache in finally forces the next formSQL to rebuild and re-collect bind
		// values, whether or not this run failed.
		try {
			return super.execute();
		} finally {
			this.sql = null;
		} 
	}
	
	
	/**
	 * Add the fixed header column to the column list and from-where clause
	 *  
	 */
	private void addFixedHeaderInColumnList(FixedHeader header) throws ParameterException {
		// Alias for any column added here, e.g. c18 for the first appended fixed header after
		// reset.
		String sortbyc = "c" + colCount;
	
		switch(header.getFixedType()) {
		// These values are already in the base columns with seeded sort keys, so nothing is added
		// and colCount does not advance.
		case FixedHeaderDataType.ORDER_ID:
		case FixedHeaderDataType.REFERENCE:
		case FixedHeaderDataType.PRIORITY:
		case FixedHeaderDataType.ORDER_SOURCE:
		case FixedHeaderDataType.ORDER_TYPE:
		case FixedHeaderDataType.USERNAME:
		case FixedHeaderDataType.NOTIFICATION_DATE:
		case FixedHeaderDataType.NUM_REMARKS:
			return;
		case FixedHeaderDataType.ORDER_EXPECTED_COMPLETION_DATE: 
			columnList.append(", header.ord_compl_date_expected");
			break;
		case FixedHeaderDataType.ORDER_CREATION_DATE: 
			columnList.append(", header.ord_creation_date");
			break;
		case FixedHeaderDataType.PROCESS_DESCRIPTION: 
			columnList.append(", process.process_id_description");
			from.append(", OM_PROCESS process");
			where.append(" AND header.process_id = process.process_id(+)");
			break;
		case FixedHeaderDataType.PROCESS_STATUS: 
			// Three columns are added but only the first gets an alias of its own, sortbyc plus
			// "id" (c18id if first); the trailing alias appended below falls on the description
			// column.
			columnList.append(", process_status.process_status_id " +sortbyc+ "id, process_status.process_status_mnemonic, process_status.process_status_description");
			from.append(", OM_PROCESS_STATUS process_status");
			where.append(" AND header.process_status_id = process_status.process_status_id(+)");
			break;
		case FixedHeaderDataType.NOTIFICATION_DESCRIPTION:
			columnList.append(", notification.notification_description");
			// setNotifCommonSQL adds the OM_NOTIFICATION_DEF join once per cartridge, however many
			// of these three headers are selected.
			setNotifCommonSQL();
			break;
		case FixedHeaderDataType.NOTIFICATION_TYPE:
			columnList.append(", lower(notification.type)");
			setNotifCommonSQL();
			break;
		case FixedHeaderDataType.NOTIFICATION_PRIORITY:
			columnList.append(", notification.priority");
			setNotifCommonSQL();
			break;
		case FixedHeaderDataType.NAMESPACE_DESCRIPTION:
			// NAMESPACE_DESCRIPTION and VERSION share one OM_CARTRIDGE join; the check stops a second join when
			// both are selected.
			if(from.toString().toUpperCase().indexOf("OM_CARTRIDGE") < 0) {
				from.append(", OM_CARTRIDGE cartridge");
				where.append(" AND hist_notif.cartridge_id=cartridge.cartridge_id");
			}
			columnList.append(", cartridge.namespace_mnemonic, cartridge.namespace_description");
			break;
		case FixedHeaderDataType.VERSION:
			if(from.toString().toUpperCase().indexOf("OM_CARTRIDGE") < 0) {
				from.append(", OM_CARTRIDGE cartridge");
				where.append(" AND hist_notif.cartridge_id=cartridge.cartridge_id");
			}
			columnList.append(", cartridge.version");
			break;
		case FixedHeaderDataType.ORDER_STATE: 
			// When sorting by order state, the column after hos comes from addLocalizationtoSQL,
			// which also receives the WITH buffer; otherwise the raw state id is repeated and
			// takes the cN alias.
			columnList.append(", header.ord_state_id hos");
			if(ifSortBy(FixedHeaderDataType.ORDER_STATE, getSortedHeader(), getTablePreferences()))
				columnList.append(addLocalizationtoSQL(FixedHeaderDataType.ORDER_STATE, with, getLocale()));
			else
				columnList.append(", header.ord_state_id ");
			break;
		case FixedHeaderDataType.TARGET_ORDER_STATE: 
			columnList.append(", header.ord_target_state_id htos");
			if(ifSortBy(FixedHeaderDataType.TARGET_ORDER_STATE, getSortedHeader(), getTablePreferences()))
				columnList.append(addLocalizationtoSQL(FixedHeaderDataType.TARGET_ORDER_STATE, with, getLocale()));
			else
				columnList.append(", header.ord_target_state_id ");
			break;
		case FixedHeaderDataType.EXPECTED_START_DATE: 
			columnList.append(", header.expected_start_date");
			break;
		case FixedHeaderDataType.EXPECTED_DURATION:
			columnList.append(", header.expected_duration");
			break;
		case FixedHeaderDataType.REQUESTED_DELIVERY_DATE: 
			columnList.append(", header.requested_delivery_date");
			break;
		case FixedHeaderDataType.HAS_FAILURE:
			// The scalar subquery gives 'Yes' when the failure filter holds and null when it
			// returns no row.
			columnList.append(String.format(", (SELECT '%s' FROM DUAL WHERE %s)", "Yes", createHasFailureFilter(true)));
			break;
		default:
			throw new ParameterException("invalid type for fixed header " + header.getDisplayName() + " in Selected Header list");
		}
		// Records cN under key "c" + fixed type + "/0" so ORDER BY can find it, then advances the
		// counter.
		columnList.append(" "+sortbyc);
		aliasList.put("c" +header.getFixedType()+ "/0", sortbyc);
		colCount++;
	}
	 

	/**
	 * Add order by clause in the query
	 */
	private void addOrderByClause(StringBuilder clausesql) throws ParameterException {
		// Sort keys come from the getSortedHeader result with its direction if present. Otherwise,
		// with no primary preference header, it is timestamp newest first plus an optional second
		// header; else each non-null header of the saved sort order.
		LinkedList<SortedHeader> sortOrder = getTablePreferences().getSortOrder();
		clausesql.append(" ORDER BY ");
		
		if(sortOrder == null) 
			throw new ParameterException("TablePreferences.getSortOrder() returns null");
		Header header = null;
		if(getSortedHeader() != null) {
			header = getSortedHeader().getHeader();
			if(header instanceof FixedHeader)
				DbProxyUtil.addFixedHeaderToOrderByClauseusingMap((FixedHeader)header, clausesql, true, aliasList);
			else
				addFlexibleHeaderInOrderBy(aliasList, (FlexibleHeader)header, clausesql);
			clausesql.append(" " + getSortedHeader().getSortDirection());
		}
		else {
			if(getTablePreferences().getPrimarySortedHeader().getHeader()==null) {
				clausesql.append("c4 DESC");
				// A second header direction of "(None)" means no secondary key, leaving just ORDER
				// BY c4 DESC.
				if(!getTablePreferences().getNthSortedHeader(2).getSortDirection().equals("(None)")) {
					header = getTablePreferences().getNthSortedHeader(2).getHeader();
					if(header != null) {
						clausesql.append(',');
						if(header instanceof FixedHeader)
							DbProxyUtil.addFixedHeaderToOrderByClauseusingMap((FixedHeader)header, clausesql, false, aliasList);
						else 
							addFlexibleHeaderInOrderBy(aliasList, (FlexibleHeader)header, clausesql);
						clausesql.append(" " + getTablePreferences().getNthSortedHeader(2).getSortDirection());
					}
				}				
			} else {
				boolean isFirstOrder = true;
				// isFirstOrder puts commas only between keys, so null entries leave no gap; e.g.
				// [A, null, B] gives "A dir, B dir".
				for(int i=0; i< sortOrder.size(); i++) {
					header = sortOrder.get(i).getHeader();
					if(header != null) {
						if(!isFirstOrder)
							clausesql.append(',');
						if(header instanceof FixedHeader)
							DbProxyUtil.addFixedHeaderToOrderByClauseusingMap((FixedHeader)header, clausesql, true, aliasList);
						else
							addFlexibleHeaderInOrderBy(aliasList, (FlexibleHeader)header, clausesql);
						clausesql.append(" " + sortOrder.get(i).getSortDirection());
						isFirstOrder = false;
					}
				}
			}
		} 
	}

	private void setNotifCommonSQL() {
		// Guarded by the flag, so several notification headers in one cartridge add a single join.
		if(!setNotifCommonSQL) {
			from.append(", OM_NOTIFICATION_DEF notification");
			where.append(" AND hist_notif.notification_id=notification.notification_id");
			setNotifCommonSQL = true;
		}
	}
	
	/**
	 * Add Flexible header in the columnlist
	 *  
	 */
	public void addFlexibleHeaderInColumnList(FlexibleHeader header, CartridgeDef cartridge) throws ParameterException {
		
		// The user's header for this path in this cartridge, when found, supplies the node id; the
		// path id always comes from the given header.
		FlexibleHeader userHeader = getUserInfo().getFlexibleHeader(header.getMnemonicPath(), cartridge.getID());
		Long pathId = header.getPathId();
		long nodeId ;
		if(userHeader != null)
			nodeId = userHeader.getNodeID();
		else // Fall back to the given header's node if the user has no copy of it
			nodeId = header.getNodeID();
		switch(header.getType()) {
		case DataType.CURRENCY :
		case DataType.NUMERIC :
			// CURRENCY and NUMERIC are read as text when ifTypeChange reports a change across cartridges,
			// and as numbers otherwise.
			if(ifTypeChange(header, MetaDataManager.getMetaData().getCartridges()))
				columnList.append(", OM_ORDINST_VALUE_PKG.get_node_text_value(header.order_seq_id,");
			else
				columnList.append(", OM_ORDINST_VALUE_PKG.get_node_number_value(header.order_seq_id,");
			// E.g. node 42 and path 7 give get_node_number_value(header.order_seq_id,42,7).
			columnList.append(nodeId);
			columnList.append(",");
			columnList.append(pathId);
			columnList.append(")");
			break;
		case DataType.DATE :
		case DataType.LOOKUP :
		case DataType.PHONE :
		case DataType.TEXT :
		case DataType.BOOLEAN :
		case DataType.DATETIME :
			// These types are all read through the text accessor.
			columnList.append(", OM_ORDINST_VALUE_PKG.get_node_text_value(header.order_seq_id,");
			columnList.append(nodeId);
			columnList.append(",");
			columnList.append(pathId);
			columnList.append(")");
			break;
		default: throw new ParameterException("invalid type for flexible header " + header.getDisplayName() + " in Selected Header list");
		}
		// The alias number is the map size before insertion, e.g. fh8 right after reset's eight
		// seeds, or fh9 if one fixed header was added first.
		String key = header.getMnemonicPath().toString() + "/" +header.getCartridgeID();
		String alias = "fh" + aliasList.size();
		columnList.append(" "+alias);
		aliasList.put(key, alias);
	}


	@Override
	public void prepareStatement(PreparedStatement statement) throws SQLException {
		// Binds the values gathered during formSQL before the superclass's own preparation runs.
		queryBuilder.prepareStatement(statement);
		super.prepareStatement(statement); 
	}
	

	@Override
	protected int getMaxRows() {
		// Row cap read from max_notification_rows, with 500 passed as the default.
		return ConfigurationProvider.getParameter("max_notification_rows", 500, Integer.class); 
	}

}
