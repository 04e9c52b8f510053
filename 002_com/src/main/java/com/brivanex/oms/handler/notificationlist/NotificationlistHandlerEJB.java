/*
 * Builds the notification worklist table for one request. process() reads the user's notification
 * preferences and an optional sorted header, then runs a NotificationlistProxy query. It turns the
 * result set into an OMSTable of NotificationRow objects whose elements follow the selected
 * headers in order. The instance fields rs, headers, size, headerArray, notificationlist and
 * locale are shared state: process fills them before calling constructTableRows, which calls
 * buildHeaderList once and then buildNotificationlistRow for each result row. The proxy is closed
 * in process's finally block whether or not the build succeeds.
 */
package com.brivanex.oms.handler.notificationlist;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.worklist.HeaderInfo;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.DVBoolean;
import com.brivanex.oms.model.datadictionary.DVCurrency;
import com.brivanex.oms.model.datadictionary.DVDate;
import com.brivanex.oms.model.datadictionary.DVDateTime;
import com.brivanex.oms.model.datadictionary.DVLookup;
import com.brivanex.oms.model.datadictionary.DVMetaDataLookup;
import com.brivanex.oms.model.datadictionary.DVMnemonic;
import com.brivanex.oms.model.datadictionary.DVNumeric;
import com.brivanex.oms.model.datadictionary.DVPhone;
import com.brivanex.oms.model.datadictionary.DVText;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.FixedHeaderDataType;
import com.brivanex.oms.model.lists.NotificationRow;
import com.brivanex.oms.model.lists.OMSTable;
import com.brivanex.oms.model.lists.RowElement;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.NotificationlistRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.NotificationlistResponse;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.util.DateUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.datadictionary.FlexibleHeader;
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.userinfo.preferences.Preferences;
import oracle.communications.ordermanagement.userinfo.preferences.SortedHeader;

import org.apache.xmlbeans.GDuration;

/**
 * Build Notifications worklist based upon user preferences.
 *
 */
public class NotificationlistHandlerEJB extends AbstractHandlerEJB {

    /**
     * Table rebuilt on every process call and handed back inside the NotificationlistResponse.
     */
    private OMSTable notificationlist = null;
    /**
     * Cursor returned by the proxy; constructTableRows advances it and buildNotificationlistRow
     * reads the current row, all before process closes the proxy.
     */
    private ResultSet rs = null;
    private String username = null;
    /**
     * Selected headers as an array; their order fixes both the element order in each row and the
     * index into headerArray.
     */
    private Object[] headers = null;
    /**
     * Parallel to headers: entry i holds the result set offset and value type used to read header
     * i.
     */
    private HeaderInfo[] headerArray = null;
    /**
     * Number of selected headers; sizes headerArray and each row's element list.
     */
    private int size = 0;
    /**
     * Row cap used when metadata has no max_notification_rows parameter.
     */
    private static final int DEFAULT_MAX_ROWS = 500;
    /**
     * Order id value in column 3 that is shown as an empty numeric cell instead of a number.
     */
    private static final int NULL_ORDER_ID = -1;
    /**
     * Stays null when the request carries no sorted header, in which case the proxy is not given
     * one.
     */
    private SortedHeader sortedHeader = null; // default is null
    /**
     * Locale of the request, used to describe order states in DVMETADATA_LOOKUP cells.
     */
    private Locale locale = null;

	// complete abstract method...
    @Override
    public Response process(Request req) throws OMSException, SQLException, ProxyException, ParameterException
	{ 
		// Checked before any cast so a null request fails with a ParameterException rather than a
		// NullPointerException.
		if (req == null) throw new ParameterException("null Request object passed to process()");
        NotificationlistProxy proxy = null;
		try
		{
			username = req.getUserID();
			locale = req.getLocale();
			// The request must be a NotificationlistRequest; any other Request type fails this
			// cast with a ClassCastException.
			Preferences pref = ((NotificationlistRequest)req).getPreferences();
			try {
				this.sortedHeader = ((NotificationlistRequest)req).getSortedHeader();
			} catch (BadParameterException e) {
				// it is OK if no sorted header object exists
				sortedHeader = null;
			}
			// order ID passed on to the proxy
			long orderId = ((NotificationlistRequest)req).getOrderID();
			// The user's id, info, preferences, locale and order id all go to the proxy that forms
			// the query.
			proxy = new NotificationlistProxy(username, getUserInfo(), pref, locale, orderId);
			// set sorted header reference if not null
			if (sortedHeader != null) {
				proxy.setSortedHeader(sortedHeader);
			}
            
			// get resultset for notification table
			rs = proxy.execute();
                        
			// The same selected header list sets the table headers and drives the column mapping,
			// so header i and element i of each row describe the same column.
			List headerList = pref.getNotificationPreferences().getSelectedHeaders();
			// get selected headers of the Notification list
			headers = headerList.toArray();
			// table where notification list is built
			notificationlist = new OMSTable();
			// setting the notification list header
			notificationlist.setHeaders(headerList);
			// later used in building table rows
			// setting size of notification list table
			size = headers.length;
			// construction of table rows
			constructTableRows();
			// When the result set is empty the table's rows are null, not an empty list.
			return new NotificationlistResponse(notificationlist);
		}
		catch(BadParameterException e) {
			// A BadParameterException from reading the preferences or order id is rethrown as
			// ParameterException; the finally block still closes the proxy.
			throw new ParameterException(e.getMessage());
		}
		finally {
			// closes the proxy
			if (proxy != null) proxy.close();
		}
    }
       
   	/**
   	 * Requires rs, headers and size set by process; the first rs.next() both tests for an empty
   	 * result and positions the cursor on row one.
   	 */
   	private void constructTableRows() throws SQLException, ParameterException {
   		// position of the rs cursor to the first row
		if (!rs.next()) {
			notificationlist.setRows(null);
			return;
		}

		// will contain the array of header information
		// including the offset in the resultset which the header represents,
		// the type of the value for that header (date, numeric, text, ...)
		// and a reference to the header itself
		headerArray = buildHeaderList();

		// build rows
		List rows = new ArrayList();
		// Stays 0 when getMetaData returns null; the do-while still adds the first row before
		// testing, so that case yields exactly one row.
		int maxRows = 0;
		int i = 0;
		MetaData metaData = getMetaData();
		if (metaData != null) {
			maxRows = metaData.getParameterAsInt("max_notification_rows", NotificationlistHandlerEJB.DEFAULT_MAX_ROWS);
		}
		// rs.next() is evaluated before the cap, so with maxRows 500 and 800 result rows the loop
		// adds 500 rows and stops with the cursor on row 501.
		do {
			// The format factory is fetched again for each row and passed down for date and
			// timestamp parsing.
			rows.add(buildNotificationlistRow(getDBFormatFactory()));
			i++;
		} while (rs.next() && i < maxRows);
		notificationlist.setRows(rows);
   	}

   	/**
   	 * Build an array of header information fields including offset, type and actual header.
   	 * @return header information in the order of the selected headers
   	 * @throws ParameterException
   	 */
	private HeaderInfo[] buildHeaderList() throws ParameterException {
		// Fixed headers either point at set columns below 18 or take variable columns from 18
		// upward; flexible headers always take one variable column.
		HeaderInfo[] array = new HeaderInfo[size];
		// result set offset of the next variable column, starting at 18
		int index = 18;
		int type = 0;
		Header header = null;
		HeaderInfo headerInfo = null;
		// The variable offset grows in selection order. For example, the selection ORDER_ID,
		// PROCESS_STATUS, ORDER_STATE, then one flexible header maps to offsets 3, 19, 21 and 23.
		for (int i=0;i<size;i++) {
			header = (Header)headers[i];
			if (header instanceof FixedHeader) {
				switch (((FixedHeader)header).getFixedType()) {
				// Order id is read as a long from column 3, which buildNotificationlistRow also
				// reads for the row's identity.
				case FixedHeaderDataType.ORDER_ID: headerInfo = new HeaderInfo(3, HeaderInfo.DVLONG, header);break;
				// Each of these date headers consumes one variable column and is read as a
				// timestamp.
				case FixedHeaderDataType.ORDER_EXPECTED_COMPLETION_DATE: case FixedHeaderDataType.ORDER_CREATION_DATE: case FixedHeaderDataType.EXPECTED_START_DATE: case FixedHeaderDataType.REQUESTED_DELIVERY_DATE: headerInfo = new HeaderInfo(index++, HeaderInfo.DVREALDATE, header);break;
				case FixedHeaderDataType.PROCESS_DESCRIPTION: case FixedHeaderDataType.NOTIFICATION_DESCRIPTION: case FixedHeaderDataType.NOTIFICATION_TYPE: case FixedHeaderDataType.NOTIFICATION_PRIORITY: case FixedHeaderDataType.VERSION: headerInfo = new HeaderInfo(index++, HeaderInfo.DVTEXT, header);break;
				// PROCESS_STATUS skips one column, reads a mnemonic pair from the next two, and advances
				// the index past both. That is three columns in all: with index 18, the value is
				// read at 19 and the next header starts at 21.
				case FixedHeaderDataType.PROCESS_STATUS: index++; headerInfo = new HeaderInfo(index, HeaderInfo.DVMNEMONIC, header); index+=2;break;
				// These fixed offsets reuse columns that buildNotificationlistRow reads directly
				// for the row identity: 9 recipient, 15 type, 10 order type, 12 order source, 6, 5
				// and 8 phase.
				case FixedHeaderDataType.REFERENCE: headerInfo = new HeaderInfo(9, HeaderInfo.DVTEXT, header);break;
				case FixedHeaderDataType.PRIORITY: headerInfo = new HeaderInfo(15, HeaderInfo.DVLONG, header);break;
				// A DVMNEMONIC cell reads two adjacent columns, so ORDER_SOURCE uses 12 and 13,
				// and ORDER_TYPE uses 10 and 11.
				case FixedHeaderDataType.ORDER_SOURCE: headerInfo = new HeaderInfo(12, HeaderInfo.DVMNEMONIC, header);break;
				case FixedHeaderDataType.ORDER_TYPE: headerInfo = new HeaderInfo(10, HeaderInfo.DVMNEMONIC, header);break;
				case FixedHeaderDataType.USERNAME: headerInfo = new HeaderInfo(6, HeaderInfo.DVTEXT, header);break;
				case FixedHeaderDataType.NOTIFICATION_DATE: headerInfo = new HeaderInfo(5, HeaderInfo.DVREALDATE, header);break;
				case FixedHeaderDataType.NUM_REMARKS: headerInfo = new HeaderInfo(8, HeaderInfo.DVLONG, header);break;
				// Mnemonic pair at index and index+1, so the index moves by two.
				case FixedHeaderDataType.NAMESPACE_DESCRIPTION: headerInfo = new HeaderInfo(index, HeaderInfo.DVMNEMONIC, header); index+=2;break;
				// Only the state id at index is read, yet the index moves by two; with index 18,
				// the state is read at 18 and the next header starts at 20.
				case FixedHeaderDataType.ORDER_STATE: case FixedHeaderDataType.TARGET_ORDER_STATE: headerInfo = new HeaderInfo(index, HeaderInfo.DVMETADATA_LOOKUP, header); index+=2;break;
				case FixedHeaderDataType.EXPECTED_DURATION: headerInfo = new HeaderInfo(index++, HeaderInfo.DVDURATION, header);break;
				case FixedHeaderDataType.HAS_FAILURE: headerInfo = new HeaderInfo(index++, HeaderInfo.DVBOOLEAN, header);break;
				// One unknown fixed type aborts building the whole list with a ParameterException.
				default : throw new ParameterException("invalid type for fixed header "+header.getDisplayName()+" in Selected Header list");
				}
			}
			else {
				// Value type of a flexible header is derived by HeaderInfo from the header itself.
				type = HeaderInfo.getHeaderInfoType((FlexibleHeader)header);
				headerInfo = new HeaderInfo(index++, type, header);
			}
			array[i] = headerInfo;
		}
		return array;
	}

    /**
     * Reads the row's identifying columns first, then one value per selected header using the
     * offsets in headerArray.
     */
    private NotificationRow buildNotificationlistRow(DataBaseFormatFactory formatFactory) throws SQLException, ParameterException{

		MetaData metaData = getMetaData();
		UserInfo userInfo = getUserInfo();
		// Order type and source are looked up by their column values within the cartridge in
		// column 14, and are null when no metadata is available.
		OrderType orderType = metaData != null ? metaData.getOrderType(rs.getString(10), rs.getLong(14)) : null;
        OrderSource orderSource = metaData != null ? metaData.getOrderSource(rs.getString(12), rs.getLong(14)) : null;
        long cartridgeId = rs.getLong(14);
        int notificationId = rs.getInt(1);
        int phase = rs.getInt(8);
        String recipient = rs.getString(9);
        short type = rs.getShort(15);
        long orderId = rs.getLong(3);
        long orderVersion = rs.getLong(4);
        long viewId = rs.getLong(16);
        long activeNotificationsPriority = rs.getLong(17);
        // The row identity comes from the set columns 1 to 17, independent of which headers are
        // selected.
        NotificationRow row = new NotificationRow(orderId, orderVersion, phase, notificationId, recipient, type, orderType, orderSource, viewId);
		ArrayList elements = new ArrayList(size);

		Object value = null;
		HeaderInfo headerInfo = null;
		Header header = null;
		String str = null;
		int headerInfoType = 0; 
		for (int i=0; i<size; i++) {
			headerInfo = headerArray[i];
			header = headerInfo.getHeader();
			// read the field so that wasNull() reflects it
			str = rs.getString(headerInfo.getOffset());
			// When a header belongs to a cartridge, its column is not null and the row comes from
			// another cartridge, the header is looked up again by mnemonic path in the row's
			// cartridge, and its own data type decides how the value is read.
			if (header.getCartridgeID() > 0 && !rs.wasNull() && header.getCartridgeID() != cartridgeId) {
				header = userInfo.getFlexibleHeader(header.getMnemonicPath(), cartridgeId);
				// map the flexible header type to the header info type
				switch (((FlexibleHeader)header).getType())
                {
				case DataType.CURRENCY: headerInfoType = HeaderInfo.DVCURRENCY; break;
				case DataType.DATE: headerInfoType = HeaderInfo.DVDATE; break;
				case DataType.LOOKUP: headerInfoType = HeaderInfo.DVLOOKUP; break;
				case DataType.NUMERIC: headerInfoType = HeaderInfo.DVDOUBLE; break;
				case DataType.PHONE: headerInfoType = HeaderInfo.DVPHONE; break;
				case DataType.TEXT: headerInfoType = HeaderInfo.DVTEXT; break;
				case DataType.BOOLEAN: headerInfoType = HeaderInfo.DVBOOLEAN; break;
				case DataType.DATETIME: headerInfoType = HeaderInfo.DVDATETIME; break;
				default : throw new ParameterException("invalid type for flexible header "+header.getDisplayName()+" in Selected Header list");
				}
			}
			else headerInfoType = headerInfo.getType();
			switch (headerInfoType) {
			case HeaderInfo.DVLONG: // big integer
				long actualLongValue = rs.getLong(headerInfo.getOffset());
				// Only the ORDER_ID header treats the -1 value as empty; other long columns keep
				// -1 as a number.
				if (header instanceof FixedHeader && ((FixedHeader)header).getFixedType() == FixedHeaderDataType.ORDER_ID && actualLongValue == NULL_ORDER_ID)
					value = new DVNumeric(header.getDataType(), null);
				else value = new DVNumeric(header.getDataType(), actualLongValue);
				break;
			case HeaderInfo.DVDATETIME: // date time
				str = rs.getString(headerInfo.getOffset());
				// wasNull refers to the getString just above, so a null column gives an empty
				// DVDateTime instead of a parse.
				if (!rs.wasNull()) {
					value = formatFactory.createDataFormat(header.getDataType()).parse(str, header.getDataType());
				}
				else value = new DVDateTime(header.getDataType(), (Date)null);
				break;
			case HeaderInfo.DVMNEMONIC: // mnemonic
				// Value and its companion come from the header's offset and the column right after
				// it.
				value = new DVMnemonic(header.getDataType(), rs.getString(headerInfo.getOffset()), rs.getString(headerInfo.getOffset()+1));
				break;
			case HeaderInfo.DVTEXT: // text
				String actualStringValue = rs.getString(headerInfo.getOffset());
				if (header instanceof FixedHeader && ((FixedHeader)header).getFixedType() == FixedHeaderDataType.NOTIFICATION_PRIORITY)
                {
                    // A positive active-notification priority from column 17 takes the place of
                    // the stored text for NOTIFICATION_PRIORITY.
                    if (activeNotificationsPriority > 0)
                    {
						// For example, stored text "Low" with 3 in column 17 shows "3", while 0 or
						// a negative value keeps "Low".
						value = new DVText(header.getDataType(), String.valueOf(activeNotificationsPriority));
                    } else value = new DVText(header.getDataType(), actualStringValue);
                }
				else value = new DVText(header.getDataType(), actualStringValue);
				break;
			case HeaderInfo.DVLOOKUP: // lookup
				value = new DVLookup(header.getDataType(), rs.getString(headerInfo.getOffset()));
				break;
			case HeaderInfo.DVPHONE: // phone
				value = new DVPhone(header.getDataType(), rs.getString(headerInfo.getOffset()));
				break;
			case HeaderInfo.DVCURRENCY: // currency
				double doubleValue = rs.getDouble(headerInfo.getOffset());
				// getDouble returns 0 for a null column, so wasNull is what separates an empty
				// currency from a zero amount.
				if (rs.wasNull()) // to handle DB nulls 
					value = new DVCurrency(header.getDataType(), null);
				else value = new DVCurrency(header.getDataType(), doubleValue);
				break;
			case HeaderInfo.DVBOOLEAN: // boolean
				str = rs.getString(headerInfo.getOffset());
				// "YES" or "Y" in any letter case gives true, null gives an empty boolean, and any
				// other text, such as "N" or "1", gives false.
				if (str == null) // to handle DB nulls 
					value = new DVBoolean(header.getDataType(), null);
				else if (str.compareToIgnoreCase("YES") == 0 || str.compareToIgnoreCase("Y") == 0) 
					value = new DVBoolean(header.getDataType(), true);
				else value = new DVBoolean(header.getDataType(), false);
				break;
			case HeaderInfo.DVDATE: // date
				str = rs.getString(headerInfo.getOffset());
				// As with date time, a null column gives an empty DVDate and only a non-null
				// string is parsed.
				if (!rs.wasNull())
					value = formatFactory.createDataFormat(header.getDataType()).parse(str, header.getDataType());
				else value = new DVDate(header.getDataType(), (Date)null);
				break;
			case HeaderInfo.DVDOUBLE: // number
				double number = rs.getDouble(headerInfo.getOffset());
				// Separates a null number from 0 in the same way as the currency case.
				if (rs.wasNull()) // to handle DB nulls 
					value = new DVNumeric(header.getDataType(), null);
				else value = new DVNumeric(header.getDataType(), number);
				break;
			case HeaderInfo.DVREALDATE: // timestamp shifted by the format factory
				String ts = rs.getString(headerInfo.getOffset());
				// The raw timestamp string is turned into a Date by the format factory, unlike
				// DVDATE, which parses by data type.
				Date date = formatFactory.shiftTimestamp(ts);
				value = new DVDateTime(header.getDataType(), date);
				break;
			case HeaderInfo.DVMETADATA_LOOKUP: // order state lookup
				// The short state id is converted to an OrderState.Type and described in the
				// request's locale, using MetaDataManager's metadata rather than getMetaData().
				short stateId = rs.getShort(headerInfo.getOffset());
                value = new DVMetaDataLookup(header.getDataType(), stateId,						
                    MetaDataManager.getMetaData().getOrderState(OrderState.Type.valueOf(stateId)).getDescription(this.locale, true));
				break;
			case HeaderInfo.DVDURATION: // duration in seconds
				// A null column gives empty text; otherwise the seconds are converted to a
				// GDuration and shown as its string form.
				Long seconds = rs.getLong(headerInfo.getOffset());
				if (rs.wasNull()) // to handle DB nulls 
					value = new DVText(header.getDataType(), null);
				else {
					GDuration duration  = DateUtil.durationFromSeconds(seconds);
					value = new DVText(header.getDataType(), duration.toString());
				}
				break;
			} // end switch
			// The element keeps the header actually used for reading, which may be the re-resolved
			// cartridge header rather than the selected one.
			elements.add(new RowElement(header, value));
		}
		row.setElements(elements);
		return row;
	}


}
