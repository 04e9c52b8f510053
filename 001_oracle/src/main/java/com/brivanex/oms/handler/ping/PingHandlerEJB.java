/*
 * Answers a ping request with a worklist table, optionally filled from the database. process
 * checks the request type, reads the sleep time, database flag and row limit, and runs the shared
 * PingProxy. It then pauses the thread and builds the table, either from the proxy's result set or
 * from one fixed sample row repeated. The proxy must get the database flag before execute, and the
 * finally block closes it whether the query succeeds or fails. Both table builders emit the same
 * eleven headers in the same order, so callers see one column layout in either mode.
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
import com.brivanex.oms.model.datadictionary.UserState;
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

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

public class PingHandlerEJB extends AbstractHandlerEJB {
    /**
     * One proxy per handler instance, shared by every process call on it; each call sets its flag,
     * executes it and closes it in that order.
     */
    private final PingProxy proxy = new PingProxy();

    public PingHandlerEJB() {
    }

    @Override
    public Response process(Request request) throws OMSException {

        // instanceof is false for null, so a null request also fails here rather than at the cast
        // below.
        if (!(request instanceof PingRequest)) {
            throw new OMSException("Invalid request type ");
        }

        long sleepTime;
        boolean accessDB;
        int rowLimit;
        PingRequest pingRequest = (PingRequest) request;

        // Get any parameter values from the request
        try {
            // A BadParameterException from any of the three getters becomes the same generic
            // OMSException, so the caller cannot tell which parameter was bad.
            sleepTime = pingRequest.getSleepTime();
            accessDB = pingRequest.getAccessDB();
            rowLimit = pingRequest.getRowLimit();
        } catch (BadParameterException ex) {
            throw new OMSException("Invalid data value");
        }

        try {

            // Get a connection and execute sql
            proxy.setGetWorklist(accessDB);
            // The proxy is executed whatever accessDB is; the result set is only read when
            // accessDB is true.
            ResultSet rs = proxy.execute();

            // Sleep for specified time
            try {
                // The pause comes after the query and before the table is built, in milliseconds
                // as Thread.sleep takes them; a negative value makes sleep throw
                // IllegalArgumentException, which is not caught here and leaves through the
                // finally block.
                Thread.currentThread().sleep(sleepTime);

            } catch (InterruptedException ex) {
            }

            // Create a new worklist
            OMSTable worklist = null;
            // The flag that chose the proxy's behaviour also chooses the builder, so a result set
            // is only read when the database was asked for.
            if (accessDB) {
                worklist = createWorklist(rs, rowLimit);
            } else {
                worklist = createWorklist(rowLimit);
            }

            // Create a PingResponse and add worklist to it
            PingResponse pingResponse = new PingResponse();
            pingResponse.setWorklist(worklist);

            return pingResponse;

        } catch (SQLException ex) {
            // Only the message survives the wrapping into OMSException; the SQL state and stack of
            // the original are dropped.
            throw new OMSException(ex.getMessage());
        } catch (ProxyException ex) {
            throw new OMSException(ex.getCause().getMessage());
        } finally {
            // Runs on success and on every exception after the parameters are read; a failure to
            // close is only printed, so it never replaces the response or an exception already in
            // flight.
            try {
                proxy.close();
            } catch (ProxyException ex) {
                System.out.println("Exception closing PingProxy");
            }

        }

    }

    /**
     * Builds the headers first, then walks the result set and turns each database row into one
     * OrderListRow whose elements line up with those headers. Columns read are ORDER_SEQ_ID,
     * HIST_SEQ_ID, NUM_REMARKS, STATE_ID, REFERENCE_NUMBER, USERNAME and three timestamps; task,
     * source, type and status are fixed values.
     */
    private OMSTable createWorklist(ResultSet rs, int rowLimit) throws SQLException {

        OMSTable worklist = new OMSTable();

        // Create a List of headers
        List headers = new ArrayList();

        // The order of headers.add calls fixes the column order, and each row's elements below are
        // appended in exactly this order, so a header added or moved here needs the matching
        // element moved too.
        FixedHeader orderID = new FixedHeader(0); // long
        orderID.setDisplayName("Order ID");
        headers.add(orderID);

        FixedHeader stateID = new FixedHeader(11);
        stateID.setDisplayName("State");
        headers.add(stateID);

        FixedHeader taskID = new FixedHeader(13); // mnemonic
        taskID.setDisplayName("Task");
        headers.add(taskID);

        FixedHeader sourceID = new FixedHeader(9); // mnemonic
        sourceID.setDisplayName("Source");
        headers.add(sourceID);

        FixedHeader typeID = new FixedHeader(10); // mnemonic
        typeID.setDisplayName("Type");
        headers.add(typeID);

        FixedHeader ref = new FixedHeader(7); // string
        ref.setDisplayName("Reference");
        headers.add(ref);

        FixedHeader user = new FixedHeader(14); // string
        user.setDisplayName("User");
        headers.add(user);

        FixedHeader status = new FixedHeader(6);
        status.setDisplayName("Status");
        headers.add(status);

        FixedHeader started = new FixedHeader(12); // date
        started.setDisplayName("Started");
        headers.add(started);

        FixedHeader created = new FixedHeader(4); // date
        created.setDisplayName("Created");
        headers.add(created);


        FixedHeader complete = new FixedHeader(3); // date
        complete.setDisplayName("Task Expected Completion Date");
        headers.add(complete);


        worklist.setHeaders(headers);

        // Create a row for each element in the resultset, up to rowLimit
        List rows = new ArrayList();
        int i = 0;
        // rs.next() is evaluated before the limit test, so once i reaches rowLimit the cursor
        // still moves one row further; with 10 rows and rowLimit 3 the table gets 3 rows, and
        // rowLimit 0 or below gives an empty table.
        while (rs.next() && i < rowLimit) {
            i++;

        // STATE_ID is read as an int for the row's UserState and again as a string below for the
        // State column.
        UserState state = new UserState(rs.getInt("STATE_ID"));
        // ORDER_SEQ_ID is read twice, once for the row's identity here and once for the Order ID
        // cell.
        Row row = new OrderListRow(0, rs.getLong("ORDER_SEQ_ID"), rs.getLong("HIST_SEQ_ID"), TaskExecutionMode.Type.DO, -1, 0, 0, rs.getInt("NUM_REMARKS"), state);

        List rowElements = new ArrayList();

        // add row data for Order ID
        DataValue value = new DVNumeric(orderID.getDataType(), rs.getLong("ORDER_SEQ_ID"));
        RowElement element = new RowElement(orderID, value);
        rowElements.add(element);

        // add row data for State 
        DVMnemonic stateMnemonic = new DVMnemonic(stateID.getDataType(), rs.getString("STATE_ID"), rs.getString("STATE_ID"));
        element = new RowElement(stateID, stateMnemonic);
        rowElements.add(element);

        // add row data for Task
        DVMnemonic taskMnemonic = new DVMnemonic(taskID.getDataType(), "task_mnemonic", "Dummy Task");
        element = new RowElement(taskID, taskMnemonic);
        rowElements.add(element);

        // add row data for Source
        DVMnemonic sourceMnemonic = new DVMnemonic(sourceID.getDataType(), "source_mnemonic", "Order Source");
        element = new RowElement(sourceID, sourceMnemonic);
        rowElements.add(element);

        // add row data for Type
        DVMnemonic typeMnemonic = new DVMnemonic(typeID.getDataType(), "type_mnemonic", "Order Type");
        element = new RowElement(typeID, typeMnemonic);
        rowElements.add(element);

        // add row data for Reference
        value = new DVText(ref.getDataType(), rs.getString("REFERENCE_NUMBER"));
        element = new RowElement(ref, value);
        rowElements.add(element);

        // add row data for User
        value = new DVText(user.getDataType(), rs.getString("USERNAME"));
        element = new RowElement(user, value);
        rowElements.add(element);

        // add row data for Order Status
        DVMnemonic statusMnemonic = new DVMnemonic(status.getDataType(), "status_mnemonic", "2");
        element = new RowElement(status, statusMnemonic);
        rowElements.add(element);

        // add row data for Date Started
        value = new DVDateTime(started.getDataType(), rs.getTimestamp("DATE_POS_STARTED"));
        element = new RowElement(started, value);
        rowElements.add(element);

        // add row data for Date Created
        value = new DVDateTime(created.getDataType(), rs.getTimestamp("ORD_CREATION_DATE"));
        element = new RowElement(created, value);
        rowElements.add(element);


        // add row data for Task expected completion date
        value = new DVDateTime(complete.getDataType(), rs.getTimestamp("ORD_COMPL_DATE_EXPECTED"));
        element = new RowElement(complete, value);
        rowElements.add(element);

        // Add all the elements to the row
        row.setElements(rowElements);
        rows.add(row);
        }

        //set rows in worklist
        worklist.setRows(rows);

        return worklist;
    }

    /**
     * Builds the same header layout as the result-set version but fills it with one row of fixed
     * sample values, used when the database is not accessed.
     */
    private OMSTable createWorklist(int rowLimit) {

        OMSTable worklist = new OMSTable();

        // Create a List of headers
        List headers = new ArrayList();

        FixedHeader orderID = new FixedHeader(0); // long
        orderID.setDisplayName("Order ID");
        headers.add(orderID);

        FixedHeader stateID = new FixedHeader(11);
        stateID.setDisplayName("State");
        headers.add(stateID);

        FixedHeader taskID = new FixedHeader(13); // mnemonic
        taskID.setDisplayName("Task");
        headers.add(taskID);

        FixedHeader sourceID = new FixedHeader(9); // mnemonic
        sourceID.setDisplayName("Source");
        headers.add(sourceID);

        FixedHeader typeID = new FixedHeader(10); // mnemonic
        typeID.setDisplayName("Type");
        headers.add(typeID);

        FixedHeader ref = new FixedHeader(7); // string
        ref.setDisplayName("Reference");
        headers.add(ref);

        FixedHeader user = new FixedHeader(14); // string
        user.setDisplayName("User");
        headers.add(user);

        FixedHeader status = new FixedHeader(6);
        status.setDisplayName("Status");
        headers.add(status);

        FixedHeader started = new FixedHeader(12); // date
        started.setDisplayName("Started");
        headers.add(started);

        FixedHeader created = new FixedHeader(4); // date
        created.setDisplayName("Created");
        headers.add(created);


        FixedHeader complete = new FixedHeader(3); // date
        complete.setDisplayName("Task Expected Completion Date");
        headers.add(complete);


        worklist.setHeaders(headers);


        // Fixed identity for the sample row: order 111, history 11111, zero remarks, matching the
        // "2" used for the State cell below.
        UserState state = new UserState(2);
        Row row = new OrderListRow(0, 111, 11111, TaskExecutionMode.Type.DO, -1, 0, 0, 0, state);

        List rowElements = new ArrayList();

        // add row data for Order ID
        DataValue value = new DVNumeric(orderID.getDataType(), 111);
        RowElement element = new RowElement(orderID, value);
        rowElements.add(element);

        // add row data for State 
        DVMnemonic stateMnemonic = new DVMnemonic(stateID.getDataType(), "2", "2");
        element = new RowElement(stateID, stateMnemonic);
        rowElements.add(element);

        // add row data for Task
        DVMnemonic taskMnemonic = new DVMnemonic(taskID.getDataType(), "task_mnemonic", "Dummy Task");
        element = new RowElement(taskID, taskMnemonic);
        rowElements.add(element);

        // add row data for Source
        DVMnemonic sourceMnemonic = new DVMnemonic(sourceID.getDataType(), "source_mnemonic", "Order Source");
        element = new RowElement(sourceID, sourceMnemonic);
        rowElements.add(element);

        // add row data for Type
        DVMnemonic typeMnemonic = new DVMnemonic(typeID.getDataType(), "type_mnemonic", "Order Type");
        element = new RowElement(typeID, typeMnemonic);
        rowElements.add(element);

        // add row data for Reference
        value = new DVText(ref.getDataType(), "Ref");
        element = new RowElement(ref, value);
        rowElements.add(element);

        // add row data for User
        value = new DVText(user.getDataType(), "User");
        element = new RowElement(user, value);
        rowElements.add(element);

        // add row data for Order Status
        DVMnemonic statusMnemonic = new DVMnemonic(status.getDataType(), "status_mnemonic", "2");
        element = new RowElement(status, statusMnemonic);
        rowElements.add(element);

        // One Date is captured once, so the Started, Created and expected completion cells all
        // hold the same instant.
        Date date = new Date();

        // add row data for Date Started
        value = new DVDateTime(started.getDataType(), date);
        element = new RowElement(started, value);
        rowElements.add(element);

        // add row data for Date Created
        value = new DVDateTime(created.getDataType(), date);
        element = new RowElement(created, value);
        rowElements.add(element);


        // add row data for Task expected completion date
        value = new DVDateTime(complete.getDataType(), date);
        element = new RowElement(complete, value);
        rowElements.add(element);

        // Add all the elements to the row
        row.setElements(rowElements);

        // Create the list of rows
        List rows = new ArrayList();
        // The one row object is added rowLimit times, so every list entry refers to the same
        // OrderListRow; rowLimit 3 gives three references to it, and 0 or below gives an empty
        // list.
        for (int i = 0; i < rowLimit; i++) {
            rows.add(row);
        }

        //set rows in worklist
        worklist.setRows(rows);

        return worklist;


    }
}
