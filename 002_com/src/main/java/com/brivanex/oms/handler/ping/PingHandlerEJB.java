/*
 * Answers a ping with a worklist table, so the request path and optionally a database query can be
 * exercised with a chosen delay and size. process validates the request and reads the sleep time,
 * database flag and row limit. It sets the flag on its PingProxy, runs the proxy, sleeps, then
 * builds the table either from the result set or from one in-memory row, and closes the proxy in
 * finally. Both createWorklist variants build the same eleven headers in the same order, and one
 * row element per header in that order.
 */
package com.brivanex.oms.handler.ping;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.model.datadictionary.DVDateTime;
import com.brivanex.oms.model.datadictionary.DVMnemonic;
import com.brivanex.oms.model.datadictionary.DVNumeric;
import com.brivanex.oms.model.datadictionary.DVText;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.lists.OMSTable;
import com.brivanex.oms.model.lists.OrderListRow;
import com.brivanex.oms.model.lists.Row;
import com.brivanex.oms.model.lists.RowElement;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.PingRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.PingResponse;
import com.brivanex.oms.response.Response;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.communications.ordermanagement.model.datadictionary.UserState;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

public class PingHandlerEJB extends AbstractHandlerEJB {
	/**
	 * One proxy per handler instance; process sets its flag, executes it and closes it on every
	 * call.
	 */
	private final PingProxy proxy = new PingProxy();

	public PingHandlerEJB() {
	}

	@Override
	public Response process(Request request) throws OMSException {
		// Checked before the cast so that a wrong type yields an OMSException rather than a
		// ClassCastException.
		if(!(request instanceof PingRequest)){
			throw new OMSException("Invalid request type ");
		}
		PingRequest req = (PingRequest)request;
		long sleepTime;
		boolean accessDB;
		int rowLimit;
		try{
			sleepTime = req.getSleepTime();
			accessDB = req.getAccessDB();
			rowLimit = req.getRowLimit();
		}
		catch(BadParameterException ex){
			// The BadParameterException's own message is dropped; callers see only this fixed
			// text.
			throw new OMSException("Invalid data value");
		}
		try {
			proxy.setGetWorklist(accessDB);
			// Executed whether or not accessDB is set; the flag above only chooses which query the
			// proxy forms, and the result set is read only in the accessDB branch.
			ResultSet mdRS = proxy.execute();
			
			try{
				// The pause comes after the query and before the table is built. An interrupt ends
				// it early and is swallowed, and since Thread.sleep clears the interrupt status
				// when it throws, the request then continues as normal.
				Thread.currentThread().sleep(sleepTime);
			}
			catch(InterruptedException ex){
			}
			
			OMSTable worklist = null;
			if(accessDB){
				worklist = createWorklist(mdRS, rowLimit);
			}
			else{
				worklist = createWorklist(rowLimit);
			}
			
			PingResponse response = new PingResponse();
			response.setWorklist(worklist);
			return response;
		} catch (SQLException ex) {
			throw new OMSException(ex.getMessage());
		} catch (ProxyException ex){
			// The text of the ProxyException's cause, not the wrapper's own message, becomes the
			// OMSException message.
			throw new OMSException(ex.getCause().getMessage());
		}
		finally {
			try {
				// Runs on success and on every exception path; a close failure is only printed, so
				// it neither replaces the returned response nor masks an exception already being
				// thrown.
				proxy.close();
			} catch (ProxyException ex) {
				System.out.println("Exception closing PingProxy");
			}
		}
	}
	
	/**
	 * Maps up to rowLimit rows of the worklist query into an OMSTable, reading columns by the
	 * names PingProxy selects.
	 */
	private OMSTable createWorklist(final ResultSet mdRS, final int rowLimit) throws SQLException{
		
		OMSTable worklist = new OMSTable();
		
		List headers = new ArrayList();
		// The order of headers here is the column order of the table, and it matches the order in
		// which each row's elements are added below.
		FixedHeader orderID = new FixedHeader(0);
		String displayName = "Order ID";
		orderID.setDisplayName(displayName);
		headers.add(orderID);
		FixedHeader stateID = new FixedHeader(11);
		displayName = "State";
		stateID.setDisplayName(displayName);
		headers.add(stateID);
		FixedHeader taskID = new FixedHeader(13);
		displayName = "Task";
		taskID.setDisplayName(displayName);
		headers.add(taskID);
		FixedHeader sourceID = new FixedHeader(9);
		displayName = "Source";
		sourceID.setDisplayName(displayName);
		headers.add(sourceID);
		FixedHeader typeID = new FixedHeader(10);
		displayName = "Type";
		typeID.setDisplayName(displayName);
		headers.add(typeID);
		FixedHeader ref = new FixedHeader(7);
		displayName = "Reference";
		ref.setDisplayName(displayName);
		headers.add(ref);
		FixedHeader user = new FixedHeader(14);
		displayName = "User";
		user.setDisplayName(displayName);
		headers.add(user);
		FixedHeader status = new FixedHeader(6);
		displayName = "Status";
		status.setDisplayName(displayName);
		headers.add(status);
		FixedHeader started = new FixedHeader(12);
		displayName = "Started";
		started.setDisplayName(displayName);
		headers.add(started);
		FixedHeader created = new FixedHeader(4);
		displayName = "Created";
		created.setDisplayName(displayName);
		headers.add(created);
		FixedHeader complete = new FixedHeader(3);
		displayName = "Task Expected Completion Date";
		complete.setDisplayName(displayName);
		headers.add(complete);
		worklist.setHeaders(headers);
		
		List rows = new ArrayList();
		int i = 0;
		// next() is called before the limit test, so the cursor moves once past the last row kept.
		// With rowLimit 2 and five rows, next runs three times and two rows are built; with
		// rowLimit 0 or less, next runs once and no rows are built.
		while(mdRS.next() && (i < rowLimit)) {
			i++;
			
			UserState state = new UserState(mdRS.getInt("STATE_ID"));
			// The order and history IDs and the remark count come from the current row; the other
			// constructor arguments are fixed.
			Row row = new OrderListRow(0, mdRS.getLong("ORDER_SEQ_ID"),
					mdRS.getLong("HIST_SEQ_ID"),
					TaskExecutionMode.Type.DO,
                    -1,
					0,
					0, 
					mdRS.getInt("NUM_REMARKS"),
					state);			
			List rowElements = new ArrayList();

			DataValue value = new DVNumeric(orderID.getDataType(), mdRS.getLong("ORDER_SEQ_ID"));
			RowElement element = new RowElement(orderID, value);
			rowElements.add(element);
			
			// STATE_ID is read as text and used for both arguments, while the same column was read
			// as an int for the UserState above.
			value  = new DVMnemonic(stateID.getDataType(), mdRS.getString("STATE_ID"), mdRS.getString("STATE_ID"));
			element = new RowElement(stateID, value);
			rowElements.add(element);

			// Task, source and type are fixed literals; the TASK_ID, ORDER_SOURCE_ID and
			// ORDER_TYPE_ID columns the query selects are not read.
			value  = new DVMnemonic(taskID.getDataType(), "task_mnemonic", "Dummy Task");
			element = new RowElement(taskID, value);
			rowElements.add(element);

			value  = new DVMnemonic(sourceID.getDataType(), "source_mnemonic", "Order Source");
			element = new RowElement(sourceID, value);
			rowElements.add(element);

			value  = new DVMnemonic(typeID.getDataType(), "type_mnemonic", "Order Type");
			element = new RowElement(typeID, value);
			rowElements.add(element);

			value  = new DVText(ref.getDataType(), mdRS.getString("REFERENCE_NUMBER"));
			element = new RowElement(ref, value);
			rowElements.add(element);

			value  = new DVText(user.getDataType(), mdRS.getString("USERNAME"));
			element = new RowElement(user, value);
			rowElements.add(element);

			// Status is a fixed value for every row and is not read from either PROCESS_STATUS_ID
			// column.
			value  = new DVMnemonic(status.getDataType(), "status_mnemonic", "2");
			element = new RowElement(status, value);
			rowElements.add(element);

			// getTimestamp returns null for an SQL NULL, so a missing date reaches DVDateTime as
			// null.
			value  = new DVDateTime(started.getDataType(), mdRS.getTimestamp("DATE_POS_STARTED"));
			element = new RowElement(started, value);
			rowElements.add(element);
			
			value  = new DVDateTime(created.getDataType(), mdRS.getTimestamp("ORD_CREATION_DATE"));
			element = new RowElement(created, value);
			rowElements.add(element);
			
			value  = new DVDateTime(complete.getDataType(), mdRS.getTimestamp("ORD_COMPL_DATE_EXPECTED"));
			element = new RowElement(complete, value);
			rowElements.add(element);

			row.setElements(rowElements);
			rows.add(row);
		}
		
		worklist.setRows(rows);
		
		return worklist;
	}
	
	// Builds a worklist of rowLimit copies of one dummy row without touching the database
	private OMSTable createWorklist(final int rowLimit) {
		OMSTable worklist = new OMSTable();
		List headers = new ArrayList();
		FixedHeader orderID = new FixedHeader(0);
		String displayName = "Order ID";
		orderID.setDisplayName(displayName);
		headers.add(orderID);
		FixedHeader stateID = new FixedHeader(11);
		displayName = "State";
		stateID.setDisplayName(displayName);
		headers.add(stateID);
		FixedHeader taskID = new FixedHeader(13);
		displayName = "Task";
		taskID.setDisplayName(displayName);
		headers.add(taskID);
		FixedHeader sourceID = new FixedHeader(9);
		displayName = "Source";
		sourceID.setDisplayName(displayName);
		headers.add(sourceID);
		FixedHeader typeID = new FixedHeader(10);
		displayName = "Type";
		typeID.setDisplayName(displayName);
		headers.add(typeID);
		FixedHeader ref = new FixedHeader(7);
		displayName = "Reference";
		ref.setDisplayName(displayName);
		headers.add(ref);
		FixedHeader user = new FixedHeader(14);
		displayName = "User";
		user.setDisplayName(displayName);
		headers.add(user);
		FixedHeader status = new FixedHeader(6);
		displayName = "Status";
		status.setDisplayName(displayName);
		headers.add(status);
		FixedHeader started = new FixedHeader(12);
		displayName = "Started";
		started.setDisplayName(displayName);
		headers.add(started);
		FixedHeader created = new FixedHeader(4);
		displayName = "Created";
		created.setDisplayName(displayName);
		headers.add(created);
		FixedHeader complete = new FixedHeader(3);
		displayName = "Task Expected Completion Date";
		complete.setDisplayName(displayName);
		headers.add(complete);
		worklist.setHeaders(headers);
		
		// The single row reuses the header objects built above, so its elements line up with the
		// headers in the same order.
		UserState state = new UserState(2L);
		Row row = new OrderListRow(0, 111L,
				11111L,
				TaskExecutionMode.Type.DO,
                -1,
				0, 
				0, 
				0,
				state);			
		List rowElements = new ArrayList();

		DataValue value = new DVNumeric(orderID.getDataType(), 111L);
		RowElement element = new RowElement(orderID, value);
		rowElements.add(element);
			
		value  = new DVMnemonic(stateID.getDataType(), "2","2");
		element = new RowElement(stateID, value);
		rowElements.add(element);

		value  = new DVMnemonic(taskID.getDataType(), "task_mnemonic", "Dummy Task");
		element = new RowElement(taskID, value);
		rowElements.add(element);

		value  = new DVMnemonic(sourceID.getDataType(), "source_mnemonic", "Order Source");
		element = new RowElement(sourceID, value);
		rowElements.add(element);

		value  = new DVMnemonic(typeID.getDataType(), "type_mnemonic", "Order Type");
		element = new RowElement(typeID, value);
		rowElements.add(element);

		value  = new DVText(ref.getDataType(), "Ref");
		element = new RowElement(ref, value);
		rowElements.add(element);

		value  = new DVText(user.getDataType(), "User");
		element = new RowElement(user, value);
		rowElements.add(element);

		value  = new DVMnemonic(status.getDataType(), "status_mnemonic", "2");
		element = new RowElement(status, value);
		rowElements.add(element);

		// One Date instance is taken once, so started, created and expected completion all carry
		// the same moment.
		Date date = new Date();
		
		value  = new DVDateTime(started.getDataType(), date);
		element = new RowElement(started, value);
		rowElements.add(element);
			
		value  = new DVDateTime(created.getDataType(), date);
		element = new RowElement(created, value);
		rowElements.add(element);
		
		value  = new DVDateTime(complete.getDataType(), date);
		element = new RowElement(complete, value);
		rowElements.add(element);
		
		row.setElements(rowElements);
			
		List rows = new ArrayList();
		// The same row object is added rowLimit times, so every entry refers to one instance; a
		// rowLimit of zero or less leaves the list empty.
		for(int i = 0; i < rowLimit; i++){
			rows.add(row);
		}
		
		worklist.setRows(rows);
		
		return worklist;
	}
}
