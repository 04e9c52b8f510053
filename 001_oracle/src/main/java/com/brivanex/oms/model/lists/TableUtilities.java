/*
 * Turns the rows of an order or task query ResultSet into an OMSTable of OrderListRow objects.
 * constructQueryTableRows first calls buildHeaderList to map each selected header to a result
 * column and a type code. It then calls the private buildQueryRow once per row, which reads the
 * fixed columns and passes them to the public buildQueryRow overload. That overload walks the
 * header list in order and turns each column into the data-value object that matches its type
 * code, then builds a lazy or a plain row. getUserState derives each row's UserState from the task
 * state id and the two usernames.
 */
package com.brivanex.oms.model.lists;

import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.worklist.HeaderInfo;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.DVBoolean;
import com.brivanex.oms.model.datadictionary.DVCurrency;
import com.brivanex.oms.model.datadictionary.DVDate;
import com.brivanex.oms.model.datadictionary.DVDateTime;
import com.brivanex.oms.model.datadictionary.DVExecutionMode;
import com.brivanex.oms.model.datadictionary.DVLookup;
import com.brivanex.oms.model.datadictionary.DVMetaDataLookup;
import com.brivanex.oms.model.datadictionary.DVMnemonic;
import com.brivanex.oms.model.datadictionary.DVNumeric;
import com.brivanex.oms.model.datadictionary.DVPhone;
import com.brivanex.oms.model.datadictionary.DVText;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.FlexibleHeader;
import com.brivanex.oms.model.datadictionary.Header;
import com.brivanex.oms.model.datadictionary.UserState;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.Preferences;
import com.brivanex.oms.model.userinfo.UserInfo;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.model.workgroup.Workgroup;
import com.brivanex.oms.util.DateUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.order.IDEntity;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDuration;

public class TableUtilities {
	private static final Log log = LogFactory.getLog(TableUtilities.class);
	
	/**
	 * Name of the MetaData parameter that caps list rows for ordinary queries; find-order requests
	 * read a different parameter, with the same default.
	 */
	private static final String MAX_QUERYLIST_ROWS_STRING = "max_query_rows";
	private static final int DEFAULT_MAX_ROWS = 500;	// make sure if param is missing use 500
	
	/**
	 * One-based JDBC column positions of the fixed columns every query row carries. The private
	 * buildQueryRow reads all of them except the task start date, which reaches a row only through
	 * a fixed header that buildHeaderList points at it.
	 */
	private static final int ORDER_SEQ_ID_POS = 1;
	private static final int HIST_SEQ_ID_POS  = 2;
	private static final int NUM_REMARKS_POS = 3;
	private static final int STATE_ID_POS = 4;
	private static final int USERNAME_POS = 5;
	private static final int DATE_POS_STARTED_POS = 6;		
	private static final int ORDER_TYPE_ID_POS = 7;
	private static final int ORDER_SOURCE_ID_POS = 8;	
	private static final int CARTRIDGE_ID_POS = 9;
	private static final int EXECUTION_MODE_POS = 10;
	private static final int COORD_SET_ID_POS = 11;
	private static final int TASK_ID = 12;
	// Skip the order & hist id, num remarks, taskstate, cartridge and username
	// flex header data elements start at index = 13;
	private static final int FLEX_HEADER_START_POS = 13;
	
	/**
	 * State ids at or above this value map to UserState 4 in getUserState; that check runs after
	 * the check for state 1.
	 */
	private static final int SUSPENDED_THRESHOLD = 10000;
	
	/**
	 * Fills table from rs, which must be positioned before its first row and must carry a
	 * total_rows column. When rs is empty the table gets null rows, and the paging fields are left
	 * untouched.
	 */
	public static OMSTable constructQueryTableRows( DataBaseFormatFactory dbf, String userName, UserInfo userInfo,
			OMSTable table, ResultSet rs, Preferences preferences, boolean xmlRequest, Locale locale,
			boolean isFindOrderRequest, int offset)
		throws SQLException, ParameterException
	{
		// check to see there is any record
		if (!rs.next()) {
			table.setRows( null);
			return table;
		}
		
		// total_rows is read from the first row only, and it is stored as the total available
		// however many rows are read here.
		int totalRows = rs.getInt("total_rows");
		
		// The cap is offset plus the configured limit, counted from zero over this result set. For
		// example, offset 100 with the parameter missing gives maxRows 600.
		int maxRows;
		if (isFindOrderRequest) {
			maxRows = offset + userInfo.getMetaData().getParameterAsInt("oracle.communications.ordermanagement.ws.FindOrderRequest.FindOrderMaxOrderThreshold",DEFAULT_MAX_ROWS);
		} else {
			maxRows = offset + userInfo.getMetaData().getParameterAsInt(MAX_QUERYLIST_ROWS_STRING, DEFAULT_MAX_ROWS);
		}
		
		int numRows = 0;

		List<Row> rows = new ArrayList<Row>();
		
		// Get the header, select the attribute columns from the row, and check the meta data type of the attribute.
		// Create the attribute  using the correct Type
		List<Header> headerList = preferences.getQueryPreferences().getSelectedHeaders();
		// Columns from 13 onward hold the selected headers' own values. Passing TRUE makes every
		// flexible header lazy, so only fixed headers take these positions.
		List<HeaderInfo> headerInfo = buildHeaderList(headerList, FLEX_HEADER_START_POS, ORDER_SEQ_ID_POS, HIST_SEQ_ID_POS, NUM_REMARKS_POS,
				USERNAME_POS, DATE_POS_STARTED_POS, CARTRIDGE_ID_POS, STATE_ID_POS, EXECUTION_MODE_POS, TASK_ID, Boolean.TRUE);
		boolean moreRows = true;
		// rs already sits on the first row after the emptiness check, so each pass reads the
		// current row and then advances. The loop stops at the cap or when rs.next() reports no
		// more rows.
		while (numRows < maxRows && moreRows) {
			Row row = buildQueryRow(table, userName, userInfo, rs, headerInfo, dbf, xmlRequest, locale);

			rows.add( row);
			moreRows = rs.next();
			numRows++;			
		}
		
		table.setRows(rows);
		table.setOrderListRowRetriever(new FlexHeaderOrderListRowRetriever(userInfo));
		
		// maxRowsUsed stores the cap including the offset, not the configured limit alone.
		table.setOffsetUsed(offset);
		table.setMaxRowsUsed(maxRows);
		table.setTotalRowsAvailable(totalRows);
		return table;
	}
	
	
	/**
	 * Reads the fixed columns of the current row and hands them, with the header mapping, to the
	 * public overload. The task user comes from the username column and the order id from the
	 * history id column.
	 */
	private static OrderListRow buildQueryRow(OMSTable table, String userName, UserInfo userInfo, ResultSet rs, List<HeaderInfo> headerInfo, 
			DataBaseFormatFactory dbf, boolean xmlRequest, Locale locale)
			 throws SQLException, ParameterException
	{
		
		// getInt returns 0 for SQL NULL, so a missing task state becomes 4, which getUserState
		// maps to UserState 6. The public overload's zero-state branch for fixed type 11 is
		// therefore never reached from here.
		int taskStatusId = rs.getInt( STATE_ID_POS);
		if (taskStatusId == 0) {
			taskStatusId = 4;
		}
		
		// wasNull reports only on the last column read, so it must follow this getLong directly. A
		// NULL history id becomes -1 rather than 0.
		long orderID = rs.getLong( HIST_SEQ_ID_POS);
		if (rs.wasNull()) orderID = -1;
		
		return buildQueryRow(table, rs.getString(USERNAME_POS), userInfo, rs, headerInfo, dbf, xmlRequest, locale, 
							rs.getLong(CARTRIDGE_ID_POS), rs.getLong(ORDER_SEQ_ID_POS), orderID,
							TaskExecutionMode.Type.valueOfDb(rs.getString(EXECUTION_MODE_POS)), rs.getLong(COORD_SET_ID_POS),
							rs.getLong(ORDER_TYPE_ID_POS), rs.getLong(ORDER_SOURCE_ID_POS),
							taskStatusId, rs.getInt( NUM_REMARKS_POS), rs.getLong(TASK_ID));
	}
	
	/**
	 * Builds one row from the current position of rs. Each HeaderInfo yields one RowElement, in
	 * headerInfo order, and its value object is chosen by the type code and read from the column
	 * offset.
	 */
	public static OrderListRow buildQueryRow(OMSTable table, String taskUser, UserInfo userInfo, ResultSet rs, List<HeaderInfo> headerInfo, 
			DataBaseFormatFactory dbf, boolean xmlRequest, Locale locale, long cartridgeId, long orderSeqId , long orderID,
			TaskExecutionMode.Type executionMode, long coordSetId, long orderTypeId, long orderSourceId, int taskStatusID, int numRemarks, long taskID)
			 throws SQLException, ParameterException
	{
		// userState is computed once and then steers the state, username and workgroup columns
		// below.
		UserState userState = getUserState(taskStatusID, taskUser, userInfo.getName());
		List<RowElement> elements = new ArrayList<RowElement>(headerInfo.size());
		boolean lazyElements = false;
		
		// Iterate over the headerInfo, it may not be the same as the header, Because remarks are not attribute values.  
		for ( HeaderInfo hdrInfo : headerInfo) {
			Header header = hdrInfo.getHeader();
			Object dv;
			
			int type = hdrInfo.getType();
			// Determine if List or Flxeible Headers  are from the OrderFormItem cartridge
			// If not get the correct type if the header type.
			// May be problems here, if the HFI has not been deployed.
			// Probably will not find the correct header
			if( header.getCartridgeID() > 0 && header.getCartridgeID() != cartridgeId) {
				Header otherHeader = userInfo.getFlexibleHeader(header.getMnemonicPath(), cartridgeId);
				if (otherHeader != null) {
					type = HeaderInfo.getHeaderInfoType((FlexibleHeader) otherHeader);
				} else {
					type = hdrInfo.getType();
				}
				header = otherHeader;
			}
			
			// Lazy headers read no column. They add a placeholder element and make the row a
			// LazyOrderListRow.
			if (hdrInfo.isLazy()) {
				elements.add(hdrInfo.getTempLazyRowElement());
				lazyElements = true;
				continue;
			}
			
			switch (type)
			{
				case 1:
					dv = new DVNumeric(header.getDataType(), rs.getLong(hdrInfo.getOffset()));
					break;
				case 2:
					// wasNull tells a NULL column from a value. Non-null strings are parsed by the
					// format that dbf creates for this header's data type.
					String dateString = rs.getString(hdrInfo.getOffset());
					if (!rs.wasNull()) {
						dv = dbf.createDataFormat( header.getDataType()).parse(dateString, header.getDataType());
					} else {
						dv = new DVDateTime(header.getDataType(), (Date) null);
					}
					break;
				case 3:
					// For the fixed type 11 header with UserState 6, the user state's own name and
					// localized description are shown instead of a metadata state.
					if (header instanceof FixedHeader && ((FixedHeader) header).getFixedType() == 11 && userState.getID() == 6L) {
						dv = new DVMnemonic(header.getDataType(), userState.getName(), userState.getDescription(locale));
						break;
					}
					MetaData metaData = userInfo.getMetaData();
					boolean isNull;
					Object mnemonic;
					// Each fixed type resolves an id to a metadata entity. Types 5, 6 and 13 read
					// the id from the header's column; 9, 10, 21 and 22 use ids already read by
					// the caller and treat a missing entity as an error.
					switch (((FixedHeader) header).getFixedType()) {
						case 6:
							mnemonic = metaData.getStatus(rs.getLong(hdrInfo.getOffset()));
							isNull = rs.wasNull();
							break;
						case 11:
							// A zero task state id is treated as a NULL value and is not looked
							// up.
							if (taskStatusID != 0) {
								mnemonic = metaData.getState(taskStatusID);
								isNull = false;
							} else {
								mnemonic = null;
								isNull = true;
							}
							break;
						case 13:
							mnemonic = metaData.getTask(rs.getLong(hdrInfo.getOffset()));
							isNull = rs.wasNull();
							break;
						case 10:
							mnemonic = metaData.getOrderType(orderTypeId);
							isNull = false;
							break;
						case 9:
							mnemonic = metaData.getOrderSource(orderSourceId);
							isNull = false;
							break;
						case 21:
						case 22:
							mnemonic = metaData.getCartridge(cartridgeId);
							isNull = false;
							break;
						case 5:
							mnemonic = metaData.getProcess(rs.getLong(hdrInfo.getOffset()));
							isNull = rs.wasNull();
						break;
						default:
							throw new ParameterException("Unknown fixed header type[" + header.getDataType().getBusinessName() + "]");
					}
					// Type 22 shows the cartridge version as both value and description; other
					// types use the entity's mnemonic and description. A null entity is accepted
					// only when the source column was NULL or the state id was zero.
					if (mnemonic != null) {
						if (((FixedHeader) header).getFixedType() == 22) {
							dv = new DVMnemonic(header.getDataType(), ((CartridgeDef) mnemonic).getVersion(),
									((CartridgeDef) mnemonic).getVersion());
						} else {
							dv = new DVMnemonic(header.getDataType(), ((IDEntity) mnemonic).getMnemonic(), ((IDEntity) mnemonic).getDescription());
						}
					} else if (isNull) {
						dv = new DVMnemonic(header.getDataType(), null, "");
					} else {
						throw new ParameterException("Invalid value for fixed header type[" + header.getDataType().getBusinessName() + "]");
					}
					break;
				case 4:
					// Fixed type 14 shows no username when the user state is 3, which getUserState
					// returns for task state 1.
					if (header instanceof FixedHeader && ((FixedHeader) header).getFixedType() == 14) {
						String username;
						if (userState.getID() == 3L) {
							username = null;
						} else {
							username = rs.getString(hdrInfo.getOffset());
						}
						dv = new DVText(header.getDataType(), username);
					} else if (header instanceof FixedHeader && ((FixedHeader) header).getFixedType() == 33) {
						metaData = userInfo.getMetaData();
						String username = rs.getString(USERNAME_POS);

						Collection<Workgroup> workgroups = Collections.emptySet();
						Task task = metaData.getTask(taskID);
						// Task state 1 lists the workgroups the task can be assigned to.
						// Otherwise, with a non-empty username, it lists the workgroups associated
						// with that user. With no task, or no username, the set stays empty and
						// the value is null.
						if (task != null && taskStatusID == 1) {
							workgroups = metaData.getAssignableWorkGroups(task, executionMode);
						} else if (task != null && username != null && !username.isEmpty()) {
							workgroups = metaData.getAssociatedWorkGroups(task, executionMode, username);
						}
						String strWorkgroups = null;
						if (! workgroups.isEmpty()) {
							// Descriptions are joined with a leading comma, which substring(1)
							// strips: A and B give ",A,B" and then "A,B".
							StringBuilder workgroupsString = new StringBuilder();
							for (Workgroup workgroup: workgroups){
								workgroupsString.append(",").append(workgroup.getDescription());
							}
							strWorkgroups = workgroupsString.substring(1);
						}
						dv = new DVText(header.getDataType(), strWorkgroups);
					} else {
						dv = new DVText(header.getDataType(), rs.getString(hdrInfo.getOffset()));
					}
					break;
				case 5:
					dv = new DVLookup(header.getDataType(), rs.getString(hdrInfo.getOffset()));
					break;
				case 6:
					dv = new DVPhone(header.getDataType(), rs.getString(hdrInfo.getOffset()));
					break;
				case 7:
					// getDouble returns 0.0 for NULL, so wasNull keeps a NULL currency as null
					// instead of zero.
					double currencyDoubleValue = rs.getDouble(hdrInfo.getOffset());
					Double currencyValue = null;
					if (rs.wasNull()) {
						currencyValue = null;
						dv = new DVCurrency(header.getDataType(), currencyValue);
					} else {
						currencyValue = currencyDoubleValue;
						dv = new DVCurrency(header.getDataType(), currencyValue);
					}
					break;
				case 8:
					Boolean boolValue = null;
					// YES or Y in any letter case gives true, NULL stays null, and any other text
					// gives false.
					String value = rs.getString(hdrInfo.getOffset());
					if (value == null) {
						boolValue = null;
						dv = new DVBoolean(header.getDataType(), boolValue);
					} else if (value.compareToIgnoreCase("YES") == 0 || value.compareToIgnoreCase("Y") == 0) {
						boolValue = true;
						dv = new DVBoolean(header.getDataType(), boolValue);
					} else {
						dv = new DVBoolean(header.getDataType(), false);
					}
					break;
				case 9:
					dateString = rs.getString(hdrInfo.getOffset());
					if (!rs.wasNull()) {
						dv = dbf.createDataFormat( header.getDataType()).parse(dateString, header.getDataType());
					} else {
						dv = new DVDate(header.getDataType(), (Date) null);
					}
					break;
				case 10:
					Double doubleValue;
					// As with currency, wasNull keeps NULL apart from 0.0.
					double dv1 = rs.getDouble(hdrInfo.getOffset());
					if (rs.wasNull()) {
						doubleValue = null;
						dv = new DVNumeric(header.getDataType(), doubleValue);
					} else {
						doubleValue = dv1;
						dv = new DVNumeric(header.getDataType(), doubleValue);
					}
					break;
				case 11:
					String timestamp = rs.getString(hdrInfo.getOffset());
					// The timestamp string is converted by dbf.shiftTimestamp rather than by a
					// data format, with no NULL check here.
					Date timestampVal = dbf.shiftTimestamp(timestamp);
					dv = new DVDateTime(header.getDataType(), timestampVal);
					break;
				case 12:
					short orderStateId = rs.getShort(hdrInfo.getOffset());
					// Non-XML requests show the localized description from metadata, while XML
					// requests get OrderState.Type.valueAsString of the id.
					if (!xmlRequest) {
						dv = new DVMetaDataLookup(header.getDataType(), orderStateId, userInfo.getMetaData().getOrderState(OrderState.Type.valueOf(orderStateId)).getDescription(locale, true));
					} else {
						dv = new DVMetaDataLookup(header.getDataType(), orderStateId, OrderState.Type.valueAsString(orderStateId));
					}
					break;
				case 13:
					String executionModeValue = rs.getString(hdrInfo.getOffset());
					TaskExecutionMode.Type execModeValue;
					// A NULL mode falls back to DO for the description, but the raw column string,
					// which may be null, is kept as the value.
					if (executionModeValue != null) {
						execModeValue = TaskExecutionMode.Type.valueOfDb(executionModeValue);
					} else {
						execModeValue = TaskExecutionMode.Type.DO;
					}
					if (!xmlRequest) {
						dv = new DVExecutionMode(header.getDataType(), executionModeValue, com.brivanex.oms.model.order.TaskExecutionMode.getDescription(locale, execModeValue) );
					} else {
						dv = new DVExecutionMode(header.getDataType(), executionModeValue, execModeValue.xmlValue() );
					}
					break;
				case 14:
					// The column holds seconds, which are converted to a GDuration and stored in
					// its string form; NULL gives null text.
					Long durationLong = rs.getLong(hdrInfo.getOffset());
					if (rs.wasNull()) {
						dv = new DVText(header.getDataType(), null);
					} else {
						GDuration duration = DateUtil.durationFromSeconds(durationLong);
						dv = new DVText(header.getDataType(), duration.toString());
					}
					break;
				default:
					throw new ParameterException( "Unknown data type[" + type + "] encountered when retrieving results.");
			}

			elements.add(new RowElement(header, dv));
		}
		
		// add row details at very end
		// Create a LazyOrderListRow when some elements are loaded lazily.
		OrderListRow row;
		// LazyOrderListRow also keeps table and userInfo, which plain rows do not.
		if (lazyElements ) {
			row = new LazyOrderListRow(cartridgeId, orderSeqId, orderID, executionMode, coordSetId, orderTypeId, orderSourceId, numRemarks, userState,
					table, userInfo);
		} else {
			row = new OrderListRow(cartridgeId, orderSeqId, orderID, executionMode, coordSetId, orderTypeId, orderSourceId, numRemarks, userState );
		}
		
		row.setElements(elements);
		
		return row;
	}
	
	// Beware of order column offsets
	// Fixed columns are read at the given column positions, the rest of the columns
	// are numbered from optionalColumnNumberStart in header order.
	// Lazy flexible headers get no column.
	public static List<HeaderInfo> buildHeaderList(List<Header> headerList, int optionalColumnNumberStart, 
			int orderIdColPos, int orderHistIdColPos, int numRemarksColPos, int usernameColPos, int taskStartDateColPos,
			int cartridgeIdColPos, int taskStaeIdColPos, int execModeColPos, int taskIdColPos,
			boolean lazyFlexHeaderColums) throws ParameterException {
		// Fixed headers whose value sits in a column every row carries take the position passed
		// in. Other fixed headers and non-lazy flexible headers take the next free position from
		// headerPosition. Example with start 13 and lazy off: fixed type 0, a flexible header and
		// fixed type 7 get columns 1, 13 and 14. With lazy on they get 1, -1 and 13.
		int headerPosition = optionalColumnNumberStart;
		ArrayList<HeaderInfo> headerInfo = new ArrayList<HeaderInfo>(headerList.size());
		
		for ( Header header : headerList) {
			HeaderInfo hinfo;
			if (header instanceof FixedHeader) {
				// The second HeaderInfo argument is the type code that buildQueryRow switches on.
				// Any unlisted fixed type throws ParameterException.
				switch (((FixedHeader) header).getFixedType()) {
				case 0:
					hinfo = new HeaderInfo(orderIdColPos, 1, header);
					break;
				case 1:
					hinfo = new HeaderInfo(orderHistIdColPos, 1, header);
					break;
				case 2:
				case 3:
				case 4:
				case 20:
				case 26:
				case 28:
				case 30:
					hinfo = new HeaderInfo(headerPosition, 11, header);
					headerPosition++;
					break;
				case 5:
				case 6:
					hinfo = new HeaderInfo(headerPosition, 3, header);
					headerPosition++;
					break;
				case 7:
				case 27:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
					hinfo = new HeaderInfo(headerPosition, 4, header);
					headerPosition++;
					break;
				case 8:
					hinfo = new HeaderInfo(headerPosition, 1, header);
					headerPosition++;
					break;
				case 9:
				case 10:
				case 21:
				case 22:
					hinfo = new HeaderInfo(cartridgeIdColPos, 3, header);
					break;
				case 11:
					hinfo = new HeaderInfo(taskStaeIdColPos, 3, header);
					break;
				case 12:
					hinfo = new HeaderInfo(taskStartDateColPos, 11, header);
					break;
				case 13:
					hinfo = new HeaderInfo(taskIdColPos, 3, header);
					break;
				case 14:
					hinfo = new HeaderInfo(usernameColPos, 4, header);
					break;
				case 19:
					hinfo = new HeaderInfo(numRemarksColPos, 1, header);
					break;
				case 23:
				case 24:
					hinfo = new HeaderInfo(headerPosition, 12, header);
					headerPosition++;
					break;
				case 25:
					hinfo = new HeaderInfo(execModeColPos, 13, header);
					break;
				case 29:
					hinfo = new HeaderInfo(headerPosition, 14, header);
					headerPosition++;
					break;
				case 31:
					hinfo = new HeaderInfo(headerPosition, 1, header);
					headerPosition++;
					break;
				case 33:
					// Offset -1 because buildQueryRow reads this header's value from the username
					// column.
					hinfo = new HeaderInfo(-1, 4, header);
					break;
				case 39:
					hinfo = new HeaderInfo(headerPosition, 8, header);
					headerPosition++;
					break;
				default:
					throw new ParameterException( "invalid type for fixed header " + header.getDisplayName() + " in Selected Header list");
				}
				if (log.isDebugEnabled()) {
					log.debug("header:" + header.getDisplayName() + "headerPosition" + headerPosition);
				}
			} else {
				// Flexible headers take their type code from HeaderInfo.getHeaderInfoType.
				int type = HeaderInfo.getHeaderInfoType((FlexibleHeader) header);
				
				if(lazyFlexHeaderColums ) {
					hinfo = new HeaderInfo(-1, type, header, true);
				} else {
					hinfo = new HeaderInfo(headerPosition, type, header);
					headerPosition++;
				}
			}

			headerInfo.add(hinfo);
		}
		
		return headerInfo;
	}
	
	/**
	 * Checks run in order and the first match wins. State 2 or 3 gives UserState 1 or 2 only when
	 * username equals stateUsername, ignoring case. State 1 gives 3, 10000 and above gives 4, and
	 * state 4 gives 6. Anything else gives 5, so state 3 held by another user falls through to 5.
	 */
	public static UserState getUserState(int taskStateId, String stateUsername, String username)
			throws SQLException {
		if(taskStateId == 2 && username.equalsIgnoreCase(stateUsername)) {
			return new UserState(1L);
		} else if(taskStateId == 3 && username.equalsIgnoreCase(stateUsername)) {
			return new UserState(2L);
		} else if(taskStateId == 1) {
			return new UserState(3L);
		} else if(taskStateId >= SUSPENDED_THRESHOLD) {
			return new UserState(4L);
		} else if(taskStateId == 4 ) {
			return new UserState(6L);
		} else {
			return new UserState(5L);
		}
	}
}
