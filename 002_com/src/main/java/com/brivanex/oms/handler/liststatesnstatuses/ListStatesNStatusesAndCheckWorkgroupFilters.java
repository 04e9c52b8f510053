/*
 * Extends the base states-and-statuses proxy so that one anonymous PL/SQL block runs
 * OM_HANDLER_PKG.GET_LIST_STATES_N_STATUSES and also tests whether the order flow row for the same
 * order and history ids passes every supplied workgroup filter. formSQL builds the block,
 * prepareStatement binds its twelve placeholders in the order they appear, and
 * retrieveOutputValues lets the base class read the procedure outputs before reading the filter
 * result that isTaskFiltered interprets.
 */
package com.brivanex.oms.handler.liststatesnstatuses;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.Set;

import oracle.communications.ordermanagement.workgroup.WorkgroupFilter;

public class ListStatesNStatusesAndCheckWorkgroupFilters extends ListStatesNStatusesProxy {

    /**
     * Stays -1 until retrieveOutputValues copies the block's result, so isTaskFiltered reports
     * true before any value has been read.
     */
    private long taskFiltered = -1;
    private final Set filters;

    /**
     * Positions 1 to 9 match the procedure placeholders used by the base proxy; JDBC indexes are
     * positional, so each constant here must follow the order of the '?' marks in formSQL.
     */
    private static final int _ORDER_SEQ_ID = 1;
    private static final int _ORDER_HIST_ID = 2;
    private static final int _REFERENCE_NUMBER = 3;
    private static final int _PROCESS_ID = 4;
    private static final int _TASK_ID = 5;
    private static final int _TASK_TYPE = 6;
    private static final int _STATE_ID = 7;
    private static final int _USER_NAME = 8;
    private static final int _EXECUTION_MODE = 9;

    private static final int _ORDER_SEQ_ID_2 = 10;
    private static final int _ORDER_HIST_ID_2 = 11;

    private static final int _FILTERED_TASK = 12;

    public ListStatesNStatusesAndCheckWorkgroupFilters(long orderID, long orderHistID, Set filters) {

        super(orderID, orderHistID);
        this.filters = filters;
    }

    protected String formSQL() {

        StringBuffer sql = new StringBuffer("declare v_filtered_task integer := -1;");

        sql.append("BEGIN ");

        // Form the procedure call statement
        sql.append("OM_HANDLER_PKG.GET_LIST_STATES_N_STATUSES(?, ?, ?, ?, ?, ?, ?, ?, ?); ");

        // The nested block limits the no_data_found handler to the select, so a row that fails the
        // filters leaves v_filtered_task at -1 and execution still reaches the final assignment.
        sql.append("BEGIN ");
        // Check whether the task passes all of the workgroup filters.
        sql.append("select HIST_SEQ_ID into v_filtered_task ");
        sql.append("from OM_ORDER_FLOW flow ");
        sql.append("where ");
        sql.append("order_seq_id=? and ");
        sql.append("hist_seq_id=? ");

        // Null filters and null or empty texts are skipped; every other text is wrapped in
        // parentheses and ANDed, so the row must pass all of them. Example: texts a=1 and b=2 add
        // " AND (a=1) AND (b=2)". With no usable text the select only tests that the row exists.
        Iterator filterIterator = filters.iterator();
        while (filterIterator.hasNext()) {

            WorkgroupFilter filter = (WorkgroupFilter) filterIterator.next();
            if (filter != null) {

                String filterText = filter.getText();
                if (filterText != null && !"".equals(filterText)) {

                    sql.append(" AND (" + filterText + ")");
                }
            }
        }

        sql.append(";");
        sql.append("exception when no_data_found then ");
        sql.append("null;");

        sql.append("END; ");

        sql.append("? := v_filtered_task; ");

        sql.append("END; ");

        return sql.toString();

    }

    /**
     * 'Template' method.Sets the IN parameter values(fields 'orderID' and
     * 'orderHistID').Registers OUT parameters so that we can get information
     * from that out params later.
     */
    public void prepareStatement(CallableStatement statement) throws SQLException {

        // IN parameters
        statement.setLong(_ORDER_SEQ_ID, getOrderID());
        statement.setLong(_ORDER_HIST_ID, getOrderHistID());

        // Positions 10 and 11 bind the same ids again for the select's own placeholders.
        statement.setLong(_ORDER_SEQ_ID_2, getOrderID());
        statement.setLong(_ORDER_HIST_ID_2, getOrderHistID());

        // OUT Parameters
        statement.registerOutParameter(_REFERENCE_NUMBER, Types.VARCHAR);
        statement.registerOutParameter(_PROCESS_ID, Types.INTEGER);
        statement.registerOutParameter(_TASK_ID, Types.INTEGER);
        statement.registerOutParameter(_TASK_TYPE, Types.VARCHAR);
        statement.registerOutParameter(_STATE_ID, Types.INTEGER);
        statement.registerOutParameter(_USER_NAME, Types.VARCHAR);
        statement.registerOutParameter(_EXECUTION_MODE, Types.VARCHAR);

        statement.registerOutParameter(_FILTERED_TASK, Types.INTEGER);
    }

    /**
     * 'Template' method of the a.m. class. Extracts data from result set(in our
     * case it's statement's OUT parameters) and stores it into the appropriate
     * fields.
     */
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {

        // The base class fills reference, process, task, state, user and execution mode from
        // positions 3 to 9 first.
        super.retrieveOutputValues(statement);

        taskFiltered = statement.getLong(_FILTERED_TASK);

        return null;
    }

    /**
     * True when no row matched and -1 is left in place, or when the value is 0, which getLong also
     * returns for SQL NULL; a matching row yields its HIST_SEQ_ID.
     */
    public boolean isTaskFiltered() {

        return taskFiltered <= 0;
    }
}
