/*
 * Builds the Oracle SQL that lists a user's active notifications. The user gets a notification
 * directly or through a workgroup. When the proxy is built with an order id, formSQL returns one
 * query for that order. Otherwise it runs once per cartridge: reset refills the shared builders,
 * each selected header appends its column, and the per-cartridge selects are joined with UNION ALL
 * and wrapped. Then addOrderByClause sorts the result using the aliases recorded in aliasList. The
 * text is cached in sql until execute clears it, and the row cap comes from the
 * max_notification_rows parameter, default 500.
 */
package com.brivanex.oms.handler.notificationlist;

import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.FlexibleHeader;
import com.brivanex.oms.model.datadictionary.Header;
import com.brivanex.oms.model.datadictionary.SortedHeader;
import com.brivanex.oms.model.lists.AbstractListProxy;
import com.brivanex.oms.model.userinfo.Preferences;
import com.brivanex.oms.model.userinfo.TablePreferences;
import com.brivanex.oms.model.userinfo.UserInfo;
import com.brivanex.oms.util.DbProxyUtil;
import com.brivanex.oms.util.HintProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

/**
 * this proxy class put all parameters of notification query into string buffers
 * and create sql (with reset() and formSQL())
 */
public class NotificationlistProxy extends AbstractListProxy {
	/**
	 * Maps a header key to the column alias that ORDER BY must use. Fixed headers use
	 * "c<fixedType>/0" and flexible headers use "<mnemonic path>/<cartridge id>".
	 */
	private final Map<String, String> aliasList = new HashMap<String, String>();
	/**
	 * columnList, from and where are cleared by reset and then extended by the header methods, so
	 * together they hold one cartridge's SELECT at a time.
	 */
	private final StringBuilder columnList = new StringBuilder(400);
	private final StringBuilder from = new StringBuilder(100);
	private final StringBuilder where = new StringBuilder(500);
	/**
	 * Holds a prefix placed before the whole statement; addLocalizationtoSQL may add to it when
	 * sorting by a state header.
	 */
	private final StringBuilder with = new StringBuilder(200);
	/**
	 * Cached statement; null means formSQL must rebuild it.
	 */
	private String sql = null;
	private final String username;
	/**
	 * -1 means no order filter; any other value switches formSQL to the single-order query.
	 */
	private long orderId = -1;
	/**
	 * Number used for the next fixed-header alias, as in "c18".
	 */
	private int colCount = 0;
	/**
	 * Records whether the OM_NOTIFICATION_DEF join is already in from and where for the current
	 * cartridge select.
	 */
	private boolean setNotifCommonSQL = false;

	public NotificationlistProxy(final String username, final UserInfo userInfo, final Preferences pref,
			final Locale locale)
					throws ParameterException {

		super(userInfo, pref, locale);
		this.username = username;
	}

	/**
	 * Restricts the list to one order; header selection and per-cartridge building are then
	 * bypassed.
	 */
	public NotificationlistProxy(final String username, final UserInfo userInfo, final Preferences pref,
			final Locale locale, final long orderId)
					throws ParameterException {

		super(userInfo, pref, locale);
		this.username = username;
		this.orderId = orderId;
	}

	/**
	 * Must run before any header columns are added, because it replaces the contents of
	 * columnList, from and where that those methods append to.
	 */
	public void reset(final long cartridgeId) {
		final HintProvider hintProvider = getUserInfo().getMetaData().getHintProvider();

		final StringBuilder selectString = new StringBuilder(400);
		selectString.append("SELECT ");
		// The optimizer hint goes right after SELECT only when the metadata provides one.
		if (hintProvider.hasNotificationListHint()) {
			final String hintText = hintProvider.getNotificationListHint().getText();
			selectString.append("/*+ ").append(hintText).append(" */ ");
		}

		// Cleared on every reset, so after the loop the prefix holds only what the last
		// cartridge's headers added.
		with.replace(0, with.length(), "");

		// Column c5 is a blank when the notification's user equals the database session user, and
		// the upper-cased name otherwise.
		columnList.replace(0, columnList.length(),
				selectString.toString() +
				"hist_notif.notification_id c0, hist_notif.notification_hist_seq_id c1, " +
				"hist_notif.order_seq_id c2, hist_notif.order_hist_seq_id c3,  " +
				"hist_notif.timestamp c4,  DECODE(hist_notif.username, user,' ', UPPER(hist_notif.username)) c5," +
				"header.order_seq_id c6, header.num_remarks c7, header.reference_number c8, " +
				"order_type.order_type_mnemonic c9, order_type.order_type_description c10, " +
				"order_source.order_source_mnemonic c11, order_source.order_source_description c12, " +
				"header.cartridge_id c13, header.priority c14, active_notif.order_view_seq_id c15, active_notif.priority c16");

		from.replace(0, from.length(), " FROM OM_HIST$NOTIFICATION hist_notif, OM_ORDER_HEADER header, OM_ACTIVE_NOTIFICATION active_notif, OM_ORDER_TYPE order_type, OM_ORDER_SOURCE order_source");

		// quotes in the user name are doubled so it stays a single SQL literal
		final String quotedUsername = username == null ? null : changeText(username);
		where.replace(0, where.length(),
				" WHERE active_notif.notification_id IN (SELECT distinct wg_notif.notification_id " +
						"FROM OM_USER_WORKGROUP user_wg, OM_WORKGROUP_NOTIFY wg_notif " +
						"WHERE wg_notif.workgroup_id=user_wg.workgroup_id "
						+
						"AND user_wg.username='" + quotedUsername + "' " +
						"UNION SELECT notification_id FROM OM_USER_NOTIFY WHERE username='" + quotedUsername + "') " +
						"AND active_notif.notification_id = hist_notif.notification_id " +
						"AND active_notif.order_seq_id = hist_notif.order_seq_id " +
						"AND active_notif.notification_hist_seq_id = hist_notif.notification_hist_seq_id " +
						"AND active_notif.order_hist_seq_id = hist_notif.order_hist_seq_id " +
						"AND header.order_seq_id(+) = active_notif.order_seq_id " +
						"AND header.order_type_id = order_type.order_type_id(+) " +
						"AND header.order_source_id = order_source.order_source_id(+)" +
						"AND hist_notif.cartridge_id=" + cartridgeId + " ");

		// default aliases of the fixed headers that are part of the base column list
		aliasList.clear();
		// Each fixed type already in the base columns sorts by an existing alias; for example,
		// fixed type 0 sorts by c2, hist_notif.order_seq_id.
		aliasList.put("c0/0", "c2");
		aliasList.put("c14/0", "c5");
		aliasList.put("c19/0", "c7");
		aliasList.put("c7/0", "c8");
		aliasList.put("c18/0", "c4");
		aliasList.put("c10/0", "c10");
		aliasList.put("c9/0", "c12");
		aliasList.put("c8/0", "c14");
		// Columns added for fixed headers are numbered from c18 upward.
		colCount = 18;
	}

	/**
	 * Returns the fixed column set c0 to c19, including the notification definition columns, for
	 * one order in the current domain, newest timestamp (c4) first. The hint and the user's header
	 * choices are not applied.
	 */
	private String formSQLUsingOrderId(final long orderId) {
		final StringBuilder sql = new StringBuilder(1000);
		sql.append("SELECT * from (SELECT");
		sql.append(" hist_notif.notification_id c0, hist_notif.notification_hist_seq_id c1, hist_notif.order_seq_id c2, hist_notif.order_hist_seq_id c3,  hist_notif.timestamp c4,  DECODE(hist_notif.username, user,' ', UPPER(hist_notif.username)) c5,header.order_seq_id c6, header.num_remarks c7, header.reference_number c8, order_type.order_type_mnemonic c9, order_type.order_type_description c10, order_source.order_source_mnemonic c11, order_source.order_source_description c12, header.cartridge_id c13, header.priority c14, active_notif.order_view_seq_id c15, active_notif.priority c16, notification.notification_description c17, notification.priority c18, lower(notification.type) c19");

		sql.append(" FROM OM_HIST$NOTIFICATION hist_notif, OM_ORDER_HEADER header, OM_ACTIVE_NOTIFICATION active_notif, OM_ORDER_TYPE order_type, OM_ORDER_SOURCE order_source, OM_NOTIFICATION_DEF notification");

		// formSQL has already rejected a null or empty username before this is reached.
		final String quotedUsername = changeText(username);
		sql.append(
				" WHERE active_notif.notification_id IN (SELECT distinct wg_notif.notification_id FROM OM_USER_WORKGROUP user_wg, OM_WORKGROUP_NOTIFY wg_notif WHERE wg_notif.workgroup_id=user_wg.workgroup_id AND user_wg.username='"
						+ quotedUsername + "'" +
						"UNION SELECT notification_id FROM OM_USER_NOTIFY WHERE username='" + quotedUsername + "') AND " +
						"active_notif.notification_id = hist_notif.notification_id AND active_notif.order_seq_id = hist_notif.order_seq_id AND " +
						"active_notif.notification_hist_seq_id = hist_notif.notification_hist_seq_id AND " +
						"active_notif.order_hist_seq_id = hist_notif.order_hist_seq_id AND header.order_seq_id(+) = active_notif.order_seq_id " +
						"AND header.order_type_id = order_type.order_type_id(+) AND " +
						"header.order_source_id = order_source.order_source_id(+)" +
						"AND hist_notif.order_seq_id=" + orderId + "  " +
						"AND hist_notif.notification_id=notification.notification_id " +
						"AND header.domain_id = " + domainId
				);

		sql.append(" ) T0 ORDER BY c4 DESC");
		return sql.toString();
	}

	@Override
	public String formSQL() throws Exception {
		// The single-order query is returned without being stored in sql, so it is rebuilt on
		// every call.
		if (sql == null) {
			if (username == null || username.equals("") || getUserInfo() == null || getPreferences() == null
					|| getTablePreferences() == null)
				throw new ParameterException("UserInfo, Preferences or UserID may be null");

			if (orderId != -1)
				return formSQLUsingOrderId(orderId);

			final StringBuilder clausesql = new StringBuilder(1000);
			clausesql.append("Select * from (");

			boolean firsttime = true;
			for (final CartridgeDef cartridge : getUserInfo().getMetaData().getCartridges()) {
				// The guard is cleared because reset discards the from and where that held the
				// notification join.
				setNotifCommonSQL = false;
				reset(cartridge.getID());

				// A header of any other kind aborts the whole build with a ParameterException.
				for (final Header header : getHeaderList()) {
					if (header instanceof FixedHeader) {
						addFixedHeaderInColumnList((FixedHeader) header);
					} else if (header instanceof FlexibleHeader) {
						addFlexibleHeaderInColumnList((FlexibleHeader) header, cartridge);
					} else {
						throw new ParameterException("Selected Header list contains object which is neither FixedHeader nor FlexibleHeader");
					}
				}

				// UNION ALL adds no duplicate elimination between the cartridge selects.
				if (!firsttime)
					clausesql.append(" UNION ALL ");
				else
					firsttime = false;

				clausesql.append(columnList.toString()
						+ from.toString()
						+ where.toString() + " "
				);
			}
			// Wrapping in T0 lets ORDER BY refer to the c and fh aliases.
			clausesql.append(" ) T0 ");

			addOrderByClause(clausesql);
			sql = with.toString() + " " + clausesql.toString();
		}
		return sql;
	}

	/**
	 * The cache is cleared in finally, even when execution fails, so the next formSQL reflects
	 * changed preferences or headers.
	 */
	@Override
	public ResultSet execute() throws ProxyException {
		try {
			return super.execute();
		}
		finally {
			sql = null;
		}
	}

	/**
	 * Appends one fixed-header column aliased c<colCount> and records the alias. For example, with
	 * colCount 18, type 2 appends ", header.ord_compl_date_expected c18", maps "c2/0" to "c18" and
	 * raises colCount to 19.
	 */
	private void addFixedHeaderInColumnList(final FixedHeader header) throws ParameterException {
		final String sortbyc = "c" + colCount;

		switch (header.getFixedType()) {
		case 0:
		case 7:
		case 8:
		case 9:
		case 10:
		case 14:
		case 18:
		case 19:
			// already part of the base column list
			return;
		case 2:
			columnList.append(", header.ord_compl_date_expected");
			break;
		case 4:
			columnList.append(", header.ord_creation_date");
			break;
		// Types 5 and 6 use outer joins, so orders without a process or status still appear.
		case 5:
			columnList.append(", process.process_id_description");
			from.append(", OM_PROCESS process");
			where.append(" AND header.process_id = process.process_id(+)");
			break;
		// Three columns are appended. The first gets its own alias, such as c18id, while the
		// closing alias, such as c18, lands on the description.
		case 6:
			columnList.append(", process_status.process_status_id " + sortbyc + "id,"
					+ " process_status.process_status_mnemonic,"
					+ " process_status.process_status_description");
			from.append(", OM_PROCESS_STATUS process_status");
			where.append(" AND header.process_status_id = process_status.process_status_id(+)");
			break;
		// Types 15 to 17 share one notification join, which setNotifCommonSQL adds only once per
		// cartridge select.
		case 15:
			columnList.append(", notification.notification_description");
			setNotifCommonSQL();
			break;
		case 16:
			columnList.append(", lower(notification.type)");
			setNotifCommonSQL();
			break;
		case 17:
			columnList.append(", notification.priority");
			setNotifCommonSQL();
			break;
		case 21:
			// The text check lets types 21 and 22 together add the cartridge join only once.
			if (from.toString().toUpperCase().indexOf("OM_CARTRIDGE") < 0) {
				from.append(", OM_CARTRIDGE cartridge");
				where.append(" AND hist_notif.cartridge_id=cartridge.cartridge_id");
			}
			columnList.append(", cartridge.namespace_mnemonic, cartridge.namespace_description");
			break;
		case 22:
			if (from.toString().toUpperCase().indexOf("OM_CARTRIDGE") < 0) {
				from.append(", OM_CARTRIDGE cartridge");
				where.append(" AND hist_notif.cartridge_id=cartridge.cartridge_id");
			}
			columnList.append(", cartridge.version");
			break;
		case 23:
			// The state id is first aliased hos. The c alias then goes on either the localization
			// SQL or a second copy of the id.
			columnList.append(", header.ord_state_id hos");
			// localization of the header state is added to the SQL when sorting by it
			if (ifSortBy(23, getSortedHeader(), getTablePreferences()))
				columnList.append(addLocalizationtoSQL(23, with, getLocale()));
			else
				columnList.append(", header.ord_state_id ");
			break;
		case 24:
			columnList.append(", header.ord_target_state_id htos");
			// localization of the header target state is added to the SQL when sorting by it
			if (ifSortBy(24, getSortedHeader(), getTablePreferences()))
				columnList.append(addLocalizationtoSQL(24, with, getLocale()));
			else
				columnList.append(", header.ord_target_state_id ");
			break;
		case 28:
			columnList.append(", header.expected_start_date");
			break;
		case 29:
			columnList.append(", header.expected_duration");
			break;
		case 30:
			columnList.append(", header.requested_delivery_date");
			break;
		// Yields 'Yes' when the failure filter matches and null otherwise.
		case 39:
			columnList.append(String.format(", (SELECT '%s' FROM DUAL WHERE %s)",
					"Yes",
					createHasFailureFilter(true)));
			break;
		// Any unlisted type, such as 1 or 3, is rejected.
		default:
			throw new ParameterException("invalid type for fixed header " + header.getDisplayName() + " in Selected Header list");
		}

		// The alias attaches to the last column appended by the branch above.
		columnList.append(" " + sortbyc);
		aliasList.put("c" + header.getFixedType() + "/0", sortbyc);
		colCount++;
	}

	// get the order by clause from the sorted headers
	private void addOrderByClause(final StringBuilder clausesql) throws ParameterException {
		// An explicit sorted header takes priority. Without one, a missing primary header gives
		// newest-first plus an optional secondary header, and otherwise every sort-order entry
		// with a header is used in order.
		final LinkedList<SortedHeader> sortOrder = getTablePreferences().getSortOrder();
		clausesql.append(" ORDER BY ");
		if (sortOrder == null) {
			throw new ParameterException("TablePreferences.getSortOrder() returns null");
		}

		Header header = null;

		// sorted header
		if (getSortedHeader() != null) {
			header = getSortedHeader().getHeader();

			if (header instanceof FixedHeader) {
				// Fixed headers are resolved through aliasList, so the alias must have been
				// recorded while the columns were being built.
				DbProxyUtil.addFixedHeaderToOrderByClauseusingMap((FixedHeader) header, clausesql, true, aliasList);
			}
			else {
				// Any header that is not a FixedHeader is cast to FlexibleHeader here.
				addFlexibleHeaderInOrderBy((FlexibleHeader) header, clausesql);
			}
			clausesql.append(" " + getSortedHeader().getSortDirection());
		}
		// Primary header
		else if (getTablePreferences().getPrimarySortedHeader().getHeader() == null) {
			clausesql.append("c4 DESC");

			// the secondary sorted header is used when it has a sort direction
			if (getTablePreferences().getNthSortedHeader(2).getSortDirection().equals("(None)") == false) {
				header = getTablePreferences().getNthSortedHeader(2).getHeader();
				if (header != null) {
					clausesql.append(',');
					if (header instanceof FixedHeader) {
						DbProxyUtil.addFixedHeaderToOrderByClauseusingMap((FixedHeader) header, clausesql, false,
								aliasList);
					}
					else {
						addFlexibleHeaderInOrderBy((FlexibleHeader) header, clausesql);
					}
					clausesql.append(" " + getTablePreferences().getNthSortedHeader(2).getSortDirection());
				}

			}
		}
		else {
			// A comma is written only between entries that actually have a header, so null entries
			// leave no empty slot.
			boolean isFirstOrder = true;
			for (int i = 0; i < sortOrder.size(); i++) {
				header = sortOrder.get(i).getHeader();
				if (header != null) {
					if (!isFirstOrder) {
						clausesql.append(',');
					}
					if (header instanceof FixedHeader) {
						DbProxyUtil.addFixedHeaderToOrderByClauseusingMap((FixedHeader) header, clausesql, true,
								aliasList);
					}
					else {
						addFlexibleHeaderInOrderBy((FlexibleHeader) header, clausesql);
					}
					clausesql.append(" " + sortOrder.get(i).getSortDirection());
					isFirstOrder = false;
				}
			}
		}
	}

	/**
	 * Looks up the alias stored by addFlexibleHeaderInColumnList under the same path and cartridge
	 * key. Nulls sort as -9.9E125 for numeric types and as a single space for text, and trailing
	 * spaces are trimmed before comparison.
	 */
	private void addFlexibleHeaderInOrderBy(final FlexibleHeader header, final StringBuilder clausesql)
			throws ParameterException {

		final String alias = aliasList.get(header.getMnemonicPath().toString() + "/" + header.getCartridgeID());

		switch (header.getType()) {
		case 2:
		case 6:
			clausesql.append("NVL(" + alias + ",-9.9E125)");
			break;
		case 3:
		case 5:
		case 7:
		case 9:
		case 10:
		case 11:
			clausesql.append("NVL(RTRIM(" + alias + "),' ')");
			break;

		default:
			throw new ParameterException("invalid type for flexible header " + header.getDisplayName() + " in Sort list");
		}
	}

	/**
	 * Both from and where are extended together, so the join condition always matches the added
	 * table.
	 */
	private void setNotifCommonSQL() {
		if (!setNotifCommonSQL) {
			from.append(", OM_NOTIFICATION_DEF notification");
			where.append(" AND hist_notif.notification_id=notification.notification_id");
			setNotifCommonSQL = true;
		}
	}

	/**
	 * Doubles each single quote so the value stays one SQL literal; for example, a'b becomes a''b.
	 */
	private String changeText(final String text) {
		final int len = text.length();
		final StringBuilder retStr = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			final char ch = text.charAt(i);
			if (ch == '\'') {
				retStr.append("''");
			}
			else {
				retStr.append(ch);
			}
		}
		return retStr.toString();
	}

	/**
	 * Uses the node id of the user's own flexible header for this cartridge when one exists,
	 * otherwise the header's own node id. Types 2 and 6 read a number value unless ifTypeChange
	 * reports a type change across cartridges, in which case they read text.
	 */
	public void addFlexibleHeaderInColumnList(final FlexibleHeader header, final CartridgeDef cartridge)
			throws ParameterException {
		final FlexibleHeader userHeader = getUserInfo().getFlexibleHeader(header.getMnemonicPath(), cartridge.getID());

		final Long pathId = header.getPathId();
		long nodeId;
		if (userHeader != null) {
			nodeId = userHeader.getNodeID();
		}
		else {
			nodeId = header.getNodeID();
		}

		switch (header.getType()) {
		case 2:
		case 6:
			if (ifTypeChange(header, getUserInfo().getMetaData().getCartridges()))
				columnList.append(", OM_ORDINST_VALUE_PKG.get_node_text_value(header.order_seq_id,");
			else
				columnList.append(", OM_ORDINST_VALUE_PKG.get_node_number_value(header.order_seq_id,");
			columnList.append(nodeId);
			columnList.append(",");
			columnList.append(pathId);
			columnList.append(")");
			break;
		case 3:
		case 5:
		case 7:
		case 9:
		case 10:
		case 11:
			columnList.append(", OM_ORDINST_VALUE_PKG.get_node_text_value(header.order_seq_id,");
			columnList.append(nodeId);
			columnList.append(",");
			columnList.append(pathId);
			columnList.append(")");
			break;

		default:
			throw new ParameterException("invalid type for flexible header " + header.getDisplayName() + " in Selected Header list");
		}

		// The key uses the header's cartridge id, which matches the lookup in
		// addFlexibleHeaderInOrderBy.
		final String key = header.getMnemonicPath().toString() + "/" + header.getCartridgeID();

		// The alias comes from the map size; right after reset the map holds 8 entries, so the
		// first flexible header gets fh8.
		final String alias = "fh" + aliasList.size();
		columnList.append(" " + alias);
		aliasList.put(key, alias);
	}

	/**
	 * The driver stops returning rows after the configured maximum.
	 */
	@Override
	public void prepareStatement(final PreparedStatement statement) throws SQLException {
		final int maxRows = getUserInfo().getMetaData().getParameterAsInt("max_notification_rows", 500);
		statement.setMaxRows(maxRows);
	}

	/**
	 * Notification-specific table preferences drive both the header sort order and the validation
	 * in formSQL.
	 */
	@Override
	protected TablePreferences getTablePreferences() {
		return getPreferences().getNotificationPreferences();
	}

	@Override
	protected int getMaxRows() {
		final int maxRows = getUserInfo().getMetaData().getParameterAsInt("max_notification_rows", 500);
		return maxRows;
	}
}
