/*
 * Turns a JDBC result set of order-query rows into OMSTable rows of typed data values.
 * constructQueryTableRows first calls buildHeaderList to map each selected header to a column
 * offset and a value type. It then calls buildQueryRow once per result-set row. buildQueryRow
 * reads each column at that offset and converts it to a DV value, consulting metadata, the user
 * state or workgroups where needed, and wraps the elements in an OrderListRow or LazyOrderListRow.
 * The position constants fix where the leading columns must sit in the query. Selected optional
 * columns must follow from FLEX_HEADER_START_POS in the same order as the headers.
 */
package com.brivanex.oms.model.lists;

import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.worklist.HeaderInfo;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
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
import com.brivanex.oms.model.datadictionary.FixedHeaderDataType;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.workgroup.Task;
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
import oracle.communications.ordermanagement.datadictionary.FlexibleHeader;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.model.datadictionary.UserState;
import oracle.communications.ordermanagement.model.order.IDEntity;
import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.userinfo.preferences.Preferences;
import oracle.communications.ordermanagement.util.configuration.ConfigurationProvider;
import oracle.communications.ordermanagement.workgroup.Workgroup;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDuration;

public class TableUtilities {

    private final static Log log = LogFactory.getLog(TableUtilities.class);

    /**
     * Name of the configuration parameter holding the row limit for ordinary query lists;
     * DEFAULT_MAX_ROWS is passed with it as the default.
     */
    private static final String MAX_QUERYLIST_ROWS_STRING = "max_query_rows";

    private static final int DEFAULT_MAX_ROWS = 500;

    /**
     * 1-based JDBC column indexes of the leading columns every query row must carry;
     * ORDER_SEQ_ID_POS through TASK_ID occupy columns 1 to 12 in this order.
     */
    private static final int ORDER_SEQ_ID_POS = 1;

    private static final int HIST_SEQ_ID_POS = 2;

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

    /**
     * First column index handed out to optional headers by buildHeaderList; optional columns are
     * numbered upward from here.
     */
    private static final int FLEX_HEADER_START_POS = 13;

    /**
     * State ids at or above this value are reported as suspended by getUserState, but only once
     * the accepted, assigned and received checks have failed.
     */
    private static final int SUSPENDED_THRESHOLD = 10000;

    /**
     * Fills table with the rows of resultSet and records the paging figures. The row cap is offset
     * plus the configured limit: FindOrderMaxOrderThreshold when findOrderMaxRows is set,
     * max_query_rows otherwise. For example, with offset 100 and a limit of 500, the loop stops
     * after 600 rows or at the end of the result set. An empty result set gives null rows and
     * leaves the paging fields and the row retriever untouched.
     */
    public static OMSTable constructQueryTableRows(
            DataBaseFormatFactory formatFactory, String userName,
            UserInfo userInfo, OMSTable table, ResultSet resultSet,
            Preferences preferences, boolean isXMLREquest, Locale locale, boolean findOrderMaxRows, final int offset) 
             throws SQLException, ParameterException {

        // This first next() both detects an empty result and moves the cursor onto the first row,
        // which the loop below reads before advancing.
        if (!resultSet.next()) 
        {
        	table.setRows(null);
            return table;
        }

        // The result set must carry a total_rows column; it is read from the first row only and
        // stored as the total available, whatever this page reads.
        int totalRows = resultSet.getInt("total_rows");
        
        final int maxRows;
        
        if (findOrderMaxRows) 
        {
            maxRows = offset + ConfigurationProvider
                    .getParameter(
                            "oracle.communications.ordermanagement.ws.FindOrderRequest.FindOrderMaxOrderThreshold",
                            DEFAULT_MAX_ROWS, Integer.class);
        } 
        else 
        {
            maxRows = offset + ConfigurationProvider.getParameter(
                    MAX_QUERYLIST_ROWS_STRING, DEFAULT_MAX_ROWS, Integer.class);
        }

        int rowsProcessed = 0;
        List<Row> rows = new ArrayList<Row>();
        // Flexible headers are built lazy (last argument true), so their elements become
        // placeholders instead of reads from this result set.
        List<Header> headerList = preferences.getQueryPreferences()
                .getSelectedHeaders();
        List<HeaderInfo> builtHeaders = buildHeaderList(headerList,
                FLEX_HEADER_START_POS, ORDER_SEQ_ID_POS, HIST_SEQ_ID_POS,
                NUM_REMARKS_POS, USERNAME_POS, DATE_POS_STARTED_POS,
                CARTRIDGE_ID_POS, STATE_ID_POS, EXECUTION_MODE_POS,TASK_ID,true);

        boolean moreRows = true;

        // Each pass reads the current row and then advances. moreRows turning false ends the loop
        // at the end of the data, and rowsProcessed ends it at maxRows.
        while (rowsProcessed < maxRows && moreRows) 
        {
            OrderListRow row = buildQueryRow(table, userName, userInfo,
                    resultSet, builtHeaders,
                    formatFactory, isXMLREquest, locale);

            rows.add(row);
            moreRows = resultSet.next();
            rowsProcessed++;
        }
        table.setRows(rows);
        table.setOrderListRowRetriever(new FlexHeaderOrderListRowRetriever(userInfo));
        table.setOffsetUsed(offset);
        // The recorded cap includes the offset; it is not the number of rows read.
        table.setMaxRowsUsed(maxRows);
        table.setTotalRowsAvailable(totalRows);
        return table;
    
    }

    /**
     * Reads the identity columns of the current row and hands them to the public buildQueryRow. A
     * state id of 0 is treated as COMPLETED, and the task user passed on is read from the username
     * column.
     */
    private static OrderListRow buildQueryRow(OMSTable table, String userName,
			UserInfo userInfo, ResultSet resultSet,
			List<HeaderInfo> builtHeaders, DataBaseFormatFactory factory,
			boolean isXMLRequest, Locale locale) throws SQLException,
			ParameterException {

    	int stateId = resultSet.getInt(STATE_ID_POS);
        if (stateId == 0) 
        {
            stateId = State.COMPLETED;
        }
        // wasNull must be checked right after this getLong, before any other column is read.
        // getLong alone returns 0 for SQL NULL, and a NULL history id is turned into -1.
        long histID = resultSet.getLong(HIST_SEQ_ID_POS);
        if (resultSet.wasNull()) 
        {
            histID = -1;
        }
        
        return buildQueryRow(table, resultSet.getString(USERNAME_POS), userInfo, resultSet, builtHeaders,
                factory,isXMLRequest,  locale, resultSet.getLong(CARTRIDGE_ID_POS), resultSet.getLong(ORDER_SEQ_ID_POS),
                histID, TaskExecutionMode.Type.valueOfDb(resultSet.getString(EXECUTION_MODE_POS)), resultSet.getLong(COORD_SET_ID_POS),resultSet.getLong(ORDER_TYPE_ID_POS),resultSet.getLong(ORDER_SOURCE_ID_POS),stateId, resultSet.getInt(NUM_REMARKS_POS),resultSet.getLong(TASK_ID));
	}
    

	/**
	 * Builds one OrderListRow from the current result-set row, with one RowElement per entry of
	 * headers in the same order. Each header's type selects how its column is read and wrapped.
	 * Several fixed types take their value from the id arguments or from metadata instead of the
	 * column at their offset. An unknown type, an unknown fixed header or a required metadata
	 * entity that cannot be found raises ParameterException. If any header is lazy, the row is a
	 * LazyOrderListRow that also holds table and userInfo.
	 */
	public static OrderListRow buildQueryRow(OMSTable table,
			String taskUser, UserInfo userInfo, ResultSet resultSet,
			List<HeaderInfo> headers, DataBaseFormatFactory factory,
			boolean isXMLRequest, Locale locale, long cartridgeId, long orderId,
			long histID, TaskExecutionMode.Type taskExecutionMode, long coordSetID, long orderTypeId, long orderSourceId, int stateId,
			int numberOfRemarks, long taskId) 
			 throws SQLException,
			ParameterException 
    {

        // The user state depends on whether the task user matches the logged-in user's name; see
        // getUserState.
        UserState userState = getUserState(stateId, taskUser, userInfo.getName());

        List<RowElement> elements = new ArrayList<RowElement>(headers.size());

        Object value;
        boolean hasLazyElements = false;
        String acceptedUserName = "";
        for (HeaderInfo headerInfo : headers)
        {
            Header header = headerInfo.getHeader();
            int type;
            // A positive cartridge id that differs from the row's cartridge means the header was
            // defined in another cartridge. The type is recomputed from the replacement found for
            // this cartridge, and the stored type is kept when none is found.
            if (header.getCartridgeID() > 0 
                    && header.getCartridgeID() != cartridgeId) 
            {
                /*
                 * The header belongs to another cartridge, so look up the
                 * header with the same mnemonic path in this row's cartridge.
                 */
                header = userInfo.getFlexibleHeader(
                        header.getMnemonicPath(), cartridgeId);
                if (header != null) 
                {
                    type = HeaderInfo.getHeaderInfoType((FlexibleHeader) header);
                } 
                else 
                {
                    type = headerInfo.getType();
                }
            } 
            else
            {
                type = headerInfo.getType();
            }
            // Lazy headers read no column. A placeholder element from the header info keeps the
            // element order, and the flag later selects LazyOrderListRow.
            if (headerInfo.isLazy()) 
            {
                elements.add(headerInfo.getTempLazyRowElement());
                hasLazyElements = true;
                continue;
            }
            switch (type) 
            {
               

                case HeaderInfo.DVTEXT:
                {
                    // For the username column the value is null while the user state is RECEIVED;
                    // in any other state the column at the header's offset is read.
                    if (header instanceof FixedHeader	
                            && ((FixedHeader) header).getFixedType() == FixedHeaderDataType.USERNAME)
                    {
                        
                        if (userState.getID() == UserState.RECEIVED) 
                        {
                            acceptedUserName = null;
                        } 
                        else 
                        {
                            acceptedUserName = resultSet.getString(headerInfo.getOffset());
                        }
                        value = new DVText(header.getDataType(), acceptedUserName);
                        break;
                    } 
                    else if (header instanceof FixedHeader && ((FixedHeader) header).getFixedType() == FixedHeaderDataType.TASK_WORKGROUP)
                    {
                    
                    	// Workgroup has no column of its own (buildHeaderList gives it offset -1),
                    	// so it is derived. For a received task it lists the workgroups the task
                    	// can be assigned to; otherwise a non-empty username lists the workgroups
                    	// associated with that user. With no task found, the set stays empty.
                    	MetaData metaData = MetaDataManager.getMetaData();
                    	String username = resultSet.getString(USERNAME_POS);
                        Collection<Workgroup> workgroups = Collections.emptySet();
                        Task task = metaData.getTask(taskId);
                        if(task != null && stateId == State.RECEIVED)
                        {
                        	workgroups = metaData.getAssignableWorkGroups(task, taskExecutionMode);
                        }
                        else if(task != null && username != null && (!username.isEmpty()))
                        {
                        	workgroups = metaData.getAssociatedWorkGroups(task, taskExecutionMode, username);
                        }
                        String workgroupDescription = null;
                        if(!workgroups.isEmpty())
                        {
                        	// Each description is prefixed with a comma and the first character is
                        	// dropped, so workgroups A and B give ",A,B" and then "A,B". An empty
                        	// set leaves the value null.
                        	StringBuilder workgroupBuilder = new StringBuilder();
                        	for(Workgroup wg : workgroups)
                        	{
                        		workgroupBuilder.append(",").append(wg.getDescription());
                        	}
                        	workgroupDescription = workgroupBuilder.substring(1);
                        }
                    
                        value = new DVText(header.getDataType(), workgroupDescription);
                        break;
                    }
                    else 
                    {
                        value = new DVText(header.getDataType(), resultSet.getString(headerInfo.getOffset()));
                        break;
                    }
                }

                case HeaderInfo.DVMNEMONIC: 
                {
                    // A completed task state is described from the user state itself, with its
                    // description in the requested locale, so no metadata lookup is done.
                    if (header instanceof FixedHeader 
                            && ((FixedHeader) header).getFixedType() == FixedHeaderDataType.TASK_STATE 
                                && userState.getID() == UserState.COMPLETED)
                    {
                        value = new DVMnemonic(header.getDataType(), userState.getName(), 
                                userState.getDescription(locale));
                        break;
                    }
                    MetaData metaData = MetaDataManager.getMetaData();
                    IDEntity entity;
                    boolean wasNull;

                    // The cast assumes a fixed header. Each branch finds the metadata entity and
                    // sets wasNull, which marks a missing value as allowed. The order source,
                    // order type and cartridge branches use the ids passed in instead of a column
                    // and set wasNull false, so a missing entity throws below.
                    switch (((FixedHeader) header).getFixedType()) 
                    {
                        case FixedHeaderDataType.PROCESS_DESCRIPTION:
                            
                            long processID = resultSet.getLong(headerInfo.getOffset());
                            wasNull = resultSet.wasNull();
                            // A NULL process id leaves the entity null with wasNull set, giving an
                            // empty mnemonic instead of an error.
                            if (!wasNull) 
                            {
                                entity = metaData.getProcess(processID);
                            } 
                            else 
                            {
                                entity = null;
                            }
                            break;

                        case FixedHeaderDataType.PROCESS_STATUS:
                            // getStatus runs before wasNull is read; wasNull still refers to this
                            // column, because no other column is read in between.
                            entity = metaData.getStatus(resultSet.getLong(headerInfo.getOffset()));
                            wasNull = resultSet.wasNull();
                            break;

                        case FixedHeaderDataType.ORDER_SOURCE:
                            wasNull = false;
                            entity = metaData.getOrderSource(orderSourceId);
                            break;

                        case FixedHeaderDataType.ORDER_TYPE:
                            wasNull = false;
                            entity = metaData.getOrderType(orderTypeId);
                            break;

                        case FixedHeaderDataType.TASK_STATE:
                            // The private overload already maps 0 to COMPLETED, so 0 arrives here
                            // only from direct calls to this method.
                            if (stateId != 0)
                            {
                                entity = metaData.getState(stateId);
                                wasNull = false;
                            } 
                            else
                            {
                                wasNull = true;
                                entity = null;
                            }
                            break;

                        case FixedHeaderDataType.TASK_DESCRIPTION:
                            // The task is looked up by the task id read from the column at
                            // taskIdColPos.
                            entity = metaData.getTask(resultSet.getLong(headerInfo.getOffset()));
                            wasNull = resultSet.wasNull();
                            break;

                        case FixedHeaderDataType.NAMESPACE_DESCRIPTION:
                        case FixedHeaderDataType.VERSION:
                            wasNull = false;
                            entity = metaData.getCartridge(cartridgeId);
                            break;
                        default:
                            throw new ParameterException("Unknown fixed header type["
                                    + header.getDataType().getBusinessName() + "]");
                    }

                    // VERSION shows the cartridge version as both mnemonic and description; other
                    // entities supply their own mnemonic and description. A null entity is
                    // accepted only when wasNull was set, giving a null mnemonic with an empty
                    // description; otherwise the value is reported as invalid.
                    if (entity != null)
                    {

                        if (((FixedHeader) header).getFixedType() == FixedHeaderDataType.VERSION)
                        {
                            value = new DVMnemonic(header.getDataType(), ((CartridgeDef) entity).getVersion(), ((CartridgeDef) entity).getVersion());
                            break;
                        }
                        
                        value = new DVMnemonic(header.getDataType(), entity.getMnemonic(), 
                                entity.getDescription());

                    } 
                    else if (wasNull) 
                    {
                        value = new DVMnemonic(header.getDataType(), null, "");
                    } 
                    else
                    {
                        throw new ParameterException("Invalid value for fixed header type["
                                + header.getDataType().getBusinessName() + "]");
                    }
                    break;
                }
              
                case HeaderInfo.DVBOOLEAN:
                {
                    // Only YES or Y, in any case, mean true; any other non-null text is false, and
                    // SQL NULL leaves the value unset. For example, "y" gives true and "N" gives
                    // false.
                    String str = resultSet.getString(headerInfo.getOffset());
                    if (str == null)
                    {
                        value = new DVBoolean(header.getDataType(), null);
                    } 
                    else if (str.compareToIgnoreCase("YES") == 0
                            || str.compareToIgnoreCase("Y") == 0)
                    {
                        value = new DVBoolean(header.getDataType(), true);
                    } 
                    else
                    {
                        value = new DVBoolean(header.getDataType(), false);
                    }
                    break;
                }
               
                case HeaderInfo.DVCURRENCY: 
                {
                    // getDouble returns 0 for SQL NULL, so wasNull separates a real zero amount
                    // from a missing one.
                    double currencyDoubleValue = resultSet.getDouble(headerInfo.getOffset());
                    if (resultSet.wasNull()) 
                    {
                        value = new DVCurrency(header.getDataType(), null);
                    } 
                    else 
                    {
                        value = new DVCurrency(header.getDataType(), currencyDoubleValue);
                    }
                    break;
                }
                case HeaderInfo.DVDATE: 
                {
                    // The text is parsed by the format the factory makes for this header's data
                    // type. For NULL, the (Date) cast selects the Date constructor for the null
                    // value.
                    String strValue = resultSet.getString(headerInfo.getOffset());
                    if (!resultSet.wasNull()) 
                    {
                        value = factory.createDataFormat(header.getDataType()).parse(strValue,
                                header.getDataType());
                    } 
                    else 
                    {
                        value = new DVDate(header.getDataType(), (Date) null);
                    }
                    break;
                }
                case HeaderInfo.DVDATETIME: 
                {
                    // Same handling as DVDATE, producing a DVDateTime when the column is NULL.
                    String strValue = resultSet.getString(headerInfo.getOffset());
                    if (!resultSet.wasNull()) 
                    {
                        value = factory.createDataFormat(header.getDataType()).parse(strValue, 
                                header.getDataType());
                    } 
                    else
                    {
                        value = new DVDateTime(header.getDataType(), (Date) null);
                    }
                    break;
                }
                case HeaderInfo.DVLOOKUP: 
                {
                    value = new DVLookup(header.getDataType(), resultSet.getString(headerInfo.getOffset()));
                    break;
                }

                case HeaderInfo.DVMETADATA_LOOKUP: 
                {
                    // getShort returns 0 for SQL NULL. Screen requests get the locale description
                    // of the order state from metadata, and XML requests get the state type's
                    // string form.
                    short orderStateId = resultSet.getShort(headerInfo.getOffset());
                    if (!isXMLRequest) 
                    {
                        value = new DVMetaDataLookup(header.getDataType(), orderStateId, MetaDataManager
                                .getMetaData().getOrderState(OrderState.Type.valueOf(orderStateId))
                                .getDescription(locale, true));
                    } 
                    else 
                    {
                        value = new DVMetaDataLookup(header.getDataType(), orderStateId, OrderState.Type.valueAsString(orderStateId));
                    }
                    break;
                }
                case HeaderInfo.DV_EXECUTION_MODE: 
                {
                    String executionMode = resultSet.getString(headerInfo.getOffset());
                    // With no task and no stored mode, the value is empty. Otherwise a missing
                    // mode is described as DO, while the stored raw value stays as read and may be
                    // null. XML requests get the mode's XML value; others get a localized
                    // description.
                    if ((taskId == 0) && (executionMode == null)) 
                    {
                        value = new DVExecutionMode(header.getDataType(), null, "");
                    } 
                    else
                    {
                        TaskExecutionMode.Type execMode;
                        if (executionMode != null) 
                        {
                        	execMode = TaskExecutionMode.Type.valueOfDb(executionMode);
                        }
                        else
                        {
                        	execMode = TaskExecutionMode.Type.DO;
                        }
                        
                        if (!isXMLRequest) 
                        {
                            value = new DVExecutionMode(header.getDataType(), executionMode, 
                            			com.brivanex.oms.model.order.TaskExecutionMode.getDescription(locale, execMode));
                        } 
                        else 
                        {
                            value = new DVExecutionMode(header.getDataType(), executionMode,
                            		execMode.xmlValue());
                        }
                    }
                    break;
                }
                case HeaderInfo.DVDURATION: 
                {
                	// The seconds are turned into a GDuration and kept as its text form in a
                	// DVText. wasNull is read after getLong to tell NULL from zero.
                	Long seconds = resultSet.getLong(headerInfo.getOffset());
                	if (resultSet.wasNull()) 
                	{
                		value = new DVText(header.getDataType(), null);
                	} 
                	else 
                	{
                		GDuration duration = DateUtil.durationFromSeconds(seconds);
                		value = new DVText(header.getDataType(), duration.toString());
                	}
                    break;
                }
                case HeaderInfo.DVLONG:
                {
                    long longValue = resultSet.getLong(headerInfo.getOffset());
                    value = new DVNumeric(header.getDataType(), longValue);
                    break;
                }
                case HeaderInfo.DVPHONE: 
                {
                    value = new DVPhone(header.getDataType(), resultSet.getString(headerInfo.getOffset()));
                    break;
                }
                case HeaderInfo.DVDOUBLE:
                {
                    // As with currency, wasNull tells a NULL from 0.
                    double doubleValue = resultSet.getDouble(headerInfo.getOffset());
                    if (resultSet.wasNull()) 
                    {
                        value = new DVNumeric(header.getDataType(), null);
                    }
                    else 
                    {
                        value = new DVNumeric(header.getDataType(), doubleValue);
                    }
                    break;
                }
                case HeaderInfo.DVREALDATE:
                {
                    // The timestamp text goes through the factory's shiftTimestamp, and the
                    // resulting Date is wrapped as a DVDateTime.
                    String ts = resultSet.getString(headerInfo.getOffset());
                    Date date = factory.shiftTimestamp(ts);
                    value = new DVDateTime(header.getDataType(), date);
                    break;
                }
                // Any type code without a case above aborts the whole row with ParameterException.
                default:
                    throw new ParameterException("Unknown data type[" + type
                            + "] encountered when retrieving results.");
            }
            // The element keeps the header actually used, which after a cartridge lookup may
            // differ from the one in headerInfo.
            elements.add(new RowElement(header, value));
        }

        OrderListRow row;

        if (hasLazyElements)
        {
            row = new LazyOrderListRow(cartridgeId, orderId, histID, 
                                        taskExecutionMode, coordSetID, orderTypeId, orderSourceId, numberOfRemarks, userState, 
                                        table, userInfo);
        } 
        else 
        {
            row = new OrderListRow(cartridgeId, orderId, histID, 
                                    taskExecutionMode, coordSetID, orderTypeId, orderSourceId, numberOfRemarks, userState);
        }

        row.setElements(elements);

        return row;

    }
    
    /**
     * Maps each selected header to a HeaderInfo giving its column offset and value type, in the
     * order of headerList. Fixed headers whose data sits in the leading query columns get the
     * matching position argument and do not advance headerPosition. Optional fixed headers and
     * non-lazy flexible headers take the next position, counting up from
     * optionalColumnNumberStart. For example, with start 13 and headers ORDER_ID, PRIORITY and
     * ORDER_CREATION_DATE, the offsets are 1, 13 and 14. An unlisted fixed type raises
     * ParameterException.
     */
    public static List<HeaderInfo> buildHeaderList(List<Header> headerList,
            int optionalColumnNumberStart, int orderIdColPos,
            int orderHistIdColPos, int numRemarksColPos, int usernameColPos,
            int taskStartDateColPos, int cartridgeIdColPos, int taskStaeIdColPos,
            int execModeColPos, int taskIdColPos, boolean lazyFlexHeaderColums)
    throws ParameterException {
        int headerPosition = optionalColumnNumberStart;
        ArrayList<HeaderInfo> builtHeaders = new ArrayList<HeaderInfo>(headerList.size());

        HeaderInfo headerInfo;
        for (Header header : headerList) {
            if (header instanceof FixedHeader) {
                switch (((FixedHeader) header).getFixedType()) {
                    case FixedHeaderDataType.ORDER_ID:
                        headerInfo = new HeaderInfo(orderIdColPos,
                                HeaderInfo.DVLONG, header);
                        break;

                    case FixedHeaderDataType.ORDER_HIST_ID:
                        headerInfo = new HeaderInfo(orderHistIdColPos,
                                HeaderInfo.DVLONG, header);
                        break;

                    // Date columns are typed DVREALDATE, so buildQueryRow reads them as timestamp
                    // text and passes that through the factory's shiftTimestamp.
                    case FixedHeaderDataType.ORDER_EXPECTED_COMPLETION_DATE:
                    case FixedHeaderDataType.TASK_EXPECTED_COMPLETION_DATE:
                    case FixedHeaderDataType.ORDER_CREATION_DATE:
                    case FixedHeaderDataType.ORDER_COMPLETION_DATE:
                    case FixedHeaderDataType.GRACE_PERIOD_EXPIRY:
                    case FixedHeaderDataType.EXPECTED_START_DATE:
                    case FixedHeaderDataType.REQUESTED_DELIVERY_DATE:
                        headerInfo = new HeaderInfo(headerPosition,
                                HeaderInfo.DVREALDATE, header);
                        headerPosition++;
                        break;

                    case FixedHeaderDataType.PROCESS_DESCRIPTION:
                    case FixedHeaderDataType.PROCESS_STATUS:
                        headerInfo = new HeaderInfo(headerPosition,
                                HeaderInfo.DVMNEMONIC, header);
                        headerPosition++;
                        break;

                    case FixedHeaderDataType.REFERENCE:
                    case FixedHeaderDataType.KEY:
                    case FixedHeaderDataType.FAILURE_REASON:
                    case FixedHeaderDataType.SOURCE_TYPE:
                    case FixedHeaderDataType.SOURCE_NAME:
                    case FixedHeaderDataType.ORDER_COMPONENT:
                    case FixedHeaderDataType.FULFILLMENT_STATE:
                        headerInfo = new HeaderInfo(headerPosition,
                                HeaderInfo.DVTEXT, header);
                        headerPosition++;
                        break;

                    case FixedHeaderDataType.PRIORITY:
                        headerInfo = new HeaderInfo(headerPosition,
                                HeaderInfo.DVLONG, header);
                        headerPosition++;
                        break;

                    // These four use cartridgeIdColPos, but buildQueryRow takes their values from
                    // the order source, order type and cartridge ids it is given, not from that
                    // column.
                    case FixedHeaderDataType.ORDER_SOURCE:
                    case FixedHeaderDataType.ORDER_TYPE:
                    case FixedHeaderDataType.NAMESPACE_DESCRIPTION:
                    case FixedHeaderDataType.VERSION:
                        headerInfo = new HeaderInfo(cartridgeIdColPos,
                                HeaderInfo.DVMNEMONIC, header);
                        break;

                    // buildQueryRow takes the task state from its stateId argument, not from this
                    // offset.
                    case FixedHeaderDataType.TASK_STATE:
                        headerInfo = new HeaderInfo(taskStaeIdColPos, HeaderInfo.DVMNEMONIC, header);
                        break;

                    case FixedHeaderDataType.TASK_STARTED_DATE:
                        headerInfo = new HeaderInfo(taskStartDateColPos, 
                                HeaderInfo.DVREALDATE, header);
                        break;

                    case FixedHeaderDataType.TASK_DESCRIPTION:
                    	headerInfo = new HeaderInfo(taskIdColPos,
                                HeaderInfo.DVMNEMONIC, header);
                    	break;

                    case FixedHeaderDataType.USERNAME:
                        headerInfo = new HeaderInfo(usernameColPos,
                                HeaderInfo.DVTEXT, header);
                        break;

                    case FixedHeaderDataType.NUM_REMARKS:
                        headerInfo = new HeaderInfo(numRemarksColPos,
                                HeaderInfo.DVLONG, header);
                        break;

                    case FixedHeaderDataType.ORDER_STATE:
                    case FixedHeaderDataType.TARGET_ORDER_STATE:
                        headerInfo = new HeaderInfo(headerPosition,
                                HeaderInfo.DVMETADATA_LOOKUP, header);
                        headerPosition++;
                        break;

                    case FixedHeaderDataType.TASK_EXECUTION_MODE:
                        headerInfo = new HeaderInfo(execModeColPos,
                                HeaderInfo.DV_EXECUTION_MODE, header);
                        break;

                    case FixedHeaderDataType.EXPECTED_DURATION:
                        headerInfo = new HeaderInfo(headerPosition,
                                HeaderInfo.DVDURATION, header);
                        headerPosition++;
                        break;

                    case FixedHeaderDataType.ORDER_PROCESS_ID:
                        headerInfo = new HeaderInfo(headerPosition,
                                HeaderInfo.DVLONG, header);
                        headerPosition++;
                        break;

                    // Offset -1 means no column is read; buildQueryRow derives the workgroup text
                    // from metadata.
                    case FixedHeaderDataType.TASK_WORKGROUP:
                    	headerInfo = new HeaderInfo(-1,
                    			HeaderInfo.DVTEXT, header);
                    	break;

                    case FixedHeaderDataType.HAS_FAILURE:
                        headerInfo = new HeaderInfo(headerPosition,
                                HeaderInfo.DVBOOLEAN, header);
                        headerPosition++;
                        break;

                    default:
                        throw new ParameterException("invalid type for "
                                + "fixed header " + header.getDisplayName()
                                + " in Selected Header list");
                }

                // The logged position is the next free one, after any increment for this header.
                if (log.isDebugEnabled()) 
                {
                    log.debug("header:" + header.getDisplayName()
                            + "headerPosition" + headerPosition);
                }
            } 
            else
            {
                int type = HeaderInfo
                        .getHeaderInfoType((FlexibleHeader) header);
                // Lazy flexible headers get offset -1 and use no query column, so later optional
                // columns keep their positions; non-lazy ones consume the next position.
                if (lazyFlexHeaderColums) 
                {
                    headerInfo = new HeaderInfo(-1, type, header, true);

                } 
                else
                {
                    headerInfo = new HeaderInfo(headerPosition, type, header);
                    headerPosition++;
                }
            }
            builtHeaders.add(headerInfo);
        }
        return builtHeaders;
    }
    
    /**
     * Maps a raw task state id to a user state. Accepted and assigned count as the user's own only
     * when taskUser equals username ignoring case; equalsIgnoreCase returns false for a null
     * taskUser. The checks run in order: accepted, assigned, received, the suspended threshold,
     * then completed. Any other id, such as a task accepted by someone else, gives OTHERS.
     */
    public static UserState getUserState(int stateId, String taskUser,
            String username) throws SQLException {

        if (stateId == State.ACCEPTED 
                && username.equalsIgnoreCase(taskUser)) 
        {

            return new UserState(UserState.ACCEPTED_BY_USER);

        } 
        else if (stateId == State.ASSIGNED
                && username.equalsIgnoreCase(taskUser))
        {

            return new UserState(UserState.ASSIGNED_TO_USER);
        } 
        else if (stateId == State.RECEIVED)
        {

            return new UserState(UserState.RECEIVED);

        } 
        else if (stateId >= SUSPENDED_THRESHOLD)
        {

            return new UserState(UserState.SUSPENDED);
        }
        else if (stateId == State.COMPLETED)
        {
        	return new UserState(UserState.COMPLETED);
        }

        return new UserState(UserState.OTHERS);
    }

}
