/*
 * Answers a worklist request by running a query through WorklistProxyWithBind and turning the
 * result rows into an OMSTable wrapped in a WorklistResponse. process picks the query form and,
 * for non-XML clients, registers the proxy under the user name, the same key that
 * cancelPreviousRequest receives for a cancel request. It closes the proxy and drops that entry
 * afterwards, on success or failure. constructTableRows walks the ResultSet up to a configured row
 * cap, and buildWorklistRow reads each row's fixed columns and hands them, with the header list,
 * to TableUtilities.
 */
package com.brivanex.oms.handler.worklist;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.OrderSummaryAccessHandler;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.lists.FlexHeaderOrderListRowRetriever;
import com.brivanex.oms.model.lists.OMSTable;
import com.brivanex.oms.model.lists.OrderListRow;
import com.brivanex.oms.model.lists.Row;
import com.brivanex.oms.model.lists.TableUtilities;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.FilterWorklistRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.request.WorklistCancelRequest;
import com.brivanex.oms.request.WorklistRequest;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.response.WorklistResponse;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.userinfo.preferences.Preferences;
import oracle.communications.ordermanagement.userinfo.preferences.SortedHeader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handler class for processing WorklistRequest objects.
 */
public class WorklistHandlerEJB extends OrderSummaryAccessHandler {
	
	private static final Log log = LogFactory.getLog(WorklistHandlerEJB.class);

	/**
	 * Passed as the default when reading max_worklist_rows from the metadata.
	 */
	private static final int DEFAULT_MAX_ROWS = 500;


	@Override
	public Response process(Request req) throws OMSException, SQLException,
			ProxyException, ParameterException {

		if (req == null) {
			throw new ParameterException(
					"passed Request object in process() is null");
		}

        // If the client type check throws, the request is handled as a non-XML one, so it also
        // gets a statement cache entry.
        boolean isXMLRequest;
        try {
            isXMLRequest = req.isClientType(Request.XML_CLIENT);
        } catch (Exception e) {
            isXMLRequest = false;
        }
		
		// Only non-XML clients cancel here, getting back a response with a null table; an XML
		// client's cancel request is not handled here and goes on as a worklist query below.
		if (!isXMLRequest && (req instanceof WorklistCancelRequest)) {
			cancelPreviousRequest(getUserInfo().getName());
			return new WorklistResponse(null);
		}

		WorklistProxyWithBind proxy = null;

		try {
			Locale locale = req.getLocale();

			// Every request that reaches this point is cast to WorklistRequest, so any other
			// request type fails with ClassCastException.
			Preferences pref = ((WorklistRequest) req).getPreferences();
			SortedHeader sortedHeader;
			
			// A bad sort header is dropped rather than failing the request, and the proxy is then
			// left without one.
			try {
				sortedHeader = ((WorklistRequest) req).getSortedHeader();
			} catch (BadParameterException e) {
				sortedHeader = null;
			}
			
			// Filter requests add order ID, reference and domain filters; plain requests query
			// with preferences and locale only.
			if (req instanceof FilterWorklistRequest) {
				proxy = new WorklistProxyWithBind(getUserInfo(), pref,
						((FilterWorklistRequest) req).getOrderIDFilter(),
						((FilterWorklistRequest) req).getReferenceFilter(),
						locale, ((FilterWorklistRequest) req).getRequestedDomainId());				
			} else {
				proxy = new WorklistProxyWithBind(getUserInfo(), pref, locale);
			}
			if (sortedHeader!=null) {
				proxy.setSortedHeader(sortedHeader);
			}

            if (!isXMLRequest) {
                addStatementCacheEntry(getUserInfo().getName(), proxy);
            }

			ResultSet rs = proxy.execute();

			// The user's selected worklist headers drive both the table headers and the values
			// built for each row.
			List<Header> headers = pref.getWorklistPreferences().getSelectedHeaders();
			OMSTable worklist = new OMSTable();
			worklist.setHeaders(headers);
			constructTableRows(rs, isXMLRequest, headers, worklist, locale);
			
			return new WorklistResponse(worklist);
		} catch (BadParameterException e) {
			throw new ParameterException(e.getMessage(), e);
		} finally {
            // Runs on success and failure alike, so the proxy is closed and the user's cache entry
            // is removed.
            if (proxy != null) {
            	proxy.close();
            }
            if (!isXMLRequest) {
				removeStatementCacheEntry(getUserInfo().getName());
			}
		}
	}

	private void constructTableRows(ResultSet rs, boolean isXMLRequest, List<Header> headers,
			OMSTable worklist, Locale locale) throws SQLException, ParameterException {
		// This call moves to the first row; an empty result gives null rows, not an empty list,
		// and no row retriever is set.
		if (!rs.next()) { // table is empty!
			worklist.setRows(null);
			return;
		}
		// The header list is built from the number of fixed columns and the position of each fixed
		// column, both taken from the enum.
		List<HeaderInfo> headerInfos = TableUtilities.buildHeaderList(headers,
                WorklistProxyWithBind.FixedHeaderColumns.values().length,
                WorklistProxyWithBind.FixedHeaderColumns.ORDER_ID.ordinal(),
                WorklistProxyWithBind.FixedHeaderColumns.ORDER_HIST_ID.ordinal(),
                WorklistProxyWithBind.FixedHeaderColumns.NUMBER_OF_REMARKS.ordinal(),
                WorklistProxyWithBind.FixedHeaderColumns.USERNAME.ordinal(),
                WorklistProxyWithBind.FixedHeaderColumns.TASK_STARTED_DATE.ordinal(),
                WorklistProxyWithBind.FixedHeaderColumns.CARTRIDGE_ID.ordinal(),
				WorklistProxyWithBind.FixedHeaderColumns.TASK_STATE_ID.ordinal(),
				WorklistProxyWithBind.FixedHeaderColumns.EXECUTION_MODE.ordinal(),
				WorklistProxyWithBind.FixedHeaderColumns.TASK_ID.ordinal(),
                true);
		List<Row> rows = new ArrayList<Row>();
		
		// With no metadata maxRows stays 0, yet the do-while still builds one row.
		int maxRows = 0;
		MetaData metaData = this.getMetaData();
		if (metaData != null)
			maxRows = metaData.getParameterAsInt("max_worklist_rows", DEFAULT_MAX_ROWS);

		int i = 0;
		// The first row is already current when the loop starts. It stops at maxRows rows or when
		// rs runs out: with maxRows 500 and 800 result rows, 500 rows are built; with 3 result
		// rows, 3. rs.next() runs before the cap check, so on reaching the cap the cursor has
		// already moved one row on.
		do {
			OrderListRow row = buildWorklistRow(worklist,
					getDBFormatFactory(), metaData, rs, isXMLRequest, headerInfos, locale);
			rows.add(row);
			i++;
		} while (rs.next() && i < maxRows);
		worklist.setRows(rows);
		worklist.setOrderListRowRetriever(new FlexHeaderOrderListRowRetriever(
				getUserInfo()));
	}

	/**
	 * Reads only the current row; the caller positions the cursor.
	 */
	private OrderListRow buildWorklistRow(OMSTable table,
			DataBaseFormatFactory formatFactory, MetaData metaData,
			ResultSet rs, boolean isXMLRequest, List<HeaderInfo> headerInfos, Locale locale)
			throws SQLException, ParameterException 
	{


		// Each fixed value is read at the column index given by its FixedHeaderColumns ordinal,
		// and the execution mode string is turned into a TaskExecutionMode.Type by valueOfDb.
		long cartridgeId = rs.getLong(WorklistProxyWithBind.FixedHeaderColumns.CARTRIDGE_ID.ordinal());


		return TableUtilities.buildQueryRow(table, rs.getString(WorklistProxyWithBind.FixedHeaderColumns.USERNAME.ordinal()),
				getUserInfo(), rs, headerInfos, formatFactory, isXMLRequest,
				locale, cartridgeId, 
                rs.getLong(WorklistProxyWithBind.FixedHeaderColumns.ORDER_ID.ordinal()), 
                rs.getLong(WorklistProxyWithBind.FixedHeaderColumns.ORDER_HIST_ID.ordinal()),
				TaskExecutionMode.Type.valueOfDb(rs.getString(WorklistProxyWithBind.FixedHeaderColumns.EXECUTION_MODE.ordinal())),
                rs.getLong(WorklistProxyWithBind.FixedHeaderColumns.COORD_SET_ID.ordinal()),
                rs.getLong(WorklistProxyWithBind.FixedHeaderColumns.ORDER_TYPE_ID.ordinal()),
                rs.getLong(WorklistProxyWithBind.FixedHeaderColumns.ORDER_SOURCE_ID.ordinal()),
                rs.getInt(WorklistProxyWithBind.FixedHeaderColumns.TASK_STATE_ID.ordinal()),
                rs.getInt(WorklistProxyWithBind.FixedHeaderColumns.NUMBER_OF_REMARKS.ordinal()),
                rs.getInt(WorklistProxyWithBind.FixedHeaderColumns.TASK_ID.ordinal()));
	}
}
