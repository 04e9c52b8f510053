package com.brivanex.oms.jsp.taglib.table.model;

import com.brivanex.oms.model.lists.OrderListRow;
import com.brivanex.oms.model.lists.Row;

import oracle.communications.ordermanagement.model.datadictionary.UserState;

/**
 * Special implementation of PagingModel for work list. This model represents
 * all the data displayed in a work list. The work list data-based table is
 * available from super class DefaultPagedTableModel.
 * 
 */
public class OrderListModel extends DefaultListModel {

    private static final long serialVersionUID = 0;

    /**
     * states for rowState of table  and icon name string.
     */
    public final static String ACCEPTED = "accepted";
    public final static String ASSIGNED = "assigned";
    public final static String RECEIVED = "received";
    public final static String SUSPENDED = "suspended";
    public final static String OTHERS = "others";
    public final static String COMPLETED = "completed";
    /**
     * The same "/" as the inherited SEPARATOR, so the ID strings agree.
     */
    private final static String SEPARATOR = "/";


    /**
     * Return user state of row #<code>row</code>.
     * @param row number of row which state to return.
     * @return the user state ID of <code>row<code> row.
     */
    public long getRowState(int row) {
        Row rowElement = getRowAt(row);
        UserState state = rowElement.getUserState();
        // This assumes every row has a user state.
        return state.getID();
    }


    protected String getIDs(int row) {
        Row wlrow = getRowAt( row );
        // The cast assumes every row is an OrderListRow. The fields are order, history, type,
        // source and state.
        return (wlrow.getOrderID() + SEPARATOR +
                wlrow.getOrderHistoryID() + SEPARATOR +
                ((OrderListRow)wlrow).getOrderTypeID() + SEPARATOR +
                ((OrderListRow)wlrow).getOrderSourceID() + SEPARATOR +
                getRowState(row));
    }


    /**
     * Returns ID  (actually, class name) for row #<code>row</code>.
     * @param row the row of the table to compute ID
     * @return String representing row rowID.
     */
    public String getRowID(int row) {
        long state = getRowState( row );
        String rowID = "";

        // The state ID picks the CSS class name. States with no case here, including 5, map to
        // others.
        switch ( ( int ) state ) {
            case UserState.ACCEPTED_BY_USER:
                rowID = ACCEPTED;
                break;
            case UserState.ASSIGNED_TO_USER:
                rowID = ASSIGNED;
                break;
            case UserState.RECEIVED:
                rowID = RECEIVED;
                break;
            case UserState.SUSPENDED:
                rowID = SUSPENDED;
                break;
            case UserState.COMPLETED:
                rowID = COMPLETED;
                break;
            default:
                rowID = OTHERS;
        }

        return rowID;
    }
}
