/*
 * Runs one PL/SQL block that calls ABORT_ORDER with the order id, author, reason and jeopardy
 * timer checks, then reads pending events as a sixth value. prepareStatement binds the inputs and
 * registers the two array outputs. retrieveOutputValues reads those outputs back after execution,
 * so getJMSEvents returns null until the statement has run. AbortOrderHandler creates one proxy
 * per abort, executes it, reads the events and timers, and closes it.
 */
package oracle.communications.ordermanagement.handler.abortorder;

import com.brivanex.oms.handler.transition.JMSEventsProxy;
import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.io.StringReader;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.communications.ordermanagement.orderjeopardy.AbstractOrderJeopardyCheckProxy;

public class AbortOrderProxy extends AbstractOrderJeopardyCheckProxy implements JMSEventsProxy {
    /**
     * The procedure's five placeholders come first and the GET_EVENTS result is the sixth,
     * matching the index constants below.
     */
    private static String SQL = "begin OM_HANDLER_PKG.ABORT_ORDER(?, ?, ?, ?, ?);   " +
            "? := OM_EVENT_PKG.GET_EVENTS; " +
            "end;";
    // Parameter indexes
    private static final int _ORDER_ID = 1;
    private static final int _USER_NAME = 2;
    private static final int _REASON = 3;
    /**
     * Index 4 is an array output of timers; index 5 is an input of timer checks.
     */
    private static final int ORDER_JEOPARDY_TIMERS = 4;
    private static final int ORDER_JEOPARDY_TIMER_CHECKS = 5;
    private static final int _JMS_EVENTS = 6;

    private String JMS_EVENTS_SQLTYPE = "OM_T_JMS_EVENTS";

    // In Parameters
    private long orderID;
    private String author;
    private String reason;

    // Out Parameters
    private Array events = null;

    public AbortOrderProxy(long orderID,
                          String author,
                          String reason){

        setOrderID(orderID);
        setAuthor(author);
        setReason(reason);
    }

    @Override
    protected String formSQL() {
        return SQL;
    }

    @Override
    public void prepareStatement(CallableStatement statement) throws SQLException {
        statement.setLong(_ORDER_ID,
                          getOrderID());
        statement.setString(_USER_NAME,
                            getAuthor());

        // fill in with the reason
        if (reason == null) {
            // A null reason is sent as SQL NULL. Otherwise it is streamed with its character
            // length, so "Customer cancelled" is bound with length 18.
            statement.setNull(_REASON, Types.VARCHAR);
        } else {
            statement.setCharacterStream(_REASON, new StringReader(getReason()), getReason().length());
        }
        statement.registerOutParameter(ORDER_JEOPARDY_TIMERS, Types.ARRAY, "OM_T_ORDER_JEOPARDY_TIMERS");
        // When no checks were set, the dummy data is bound so that parameter 5 is never left
        // unbound.
        if (getOrderJeopardyTimerChecksSQLData() == null)  {
            statement.setObject(ORDER_JEOPARDY_TIMER_CHECKS, getDummyOrderJeopardyTimerChecksSQLData());
        } else {
            statement.setObject(ORDER_JEOPARDY_TIMER_CHECKS, getOrderJeopardyTimerChecksSQLData());
        }        
        statement.registerOutParameter(_JMS_EVENTS, Types.ARRAY, JMS_EVENTS_SQLTYPE);
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        setOrderJeopardyTimersSQLData(statement.getArray(ORDER_JEOPARDY_TIMERS));
        // Records ABORTED as the state these timers were checked against, together with the timer
        // array just read.
        setOrderStateCheckedByJeopardyTimer(OrderState.Type.ABORTED.value());
        events = statement.getArray(_JMS_EVENTS);
        // The block returns no result set; callers read the stored arrays through the getters
        // instead.
        return null;
    }

    private void setOrderID(long orderID) {
        this.orderID = orderID;
    }
    public long getOrderID(){
        return orderID;
    }

    public void setAuthor(String userName){
        author = userName;
    }
    public String getAuthor(){
        return author;
    }

    public void setReason(String reason){
        this.reason = reason;
    }
    public String getReason(){
        return reason;
    }

    /**
     * Returns an array of OM_T_JMS_EVENT objects describing
     * automation events to be sent
     */
    @Override
    public Array getJMSEvents() {
        return events;
    }
    
    /**
     * Always returns null.
     */
    @Override
    public Array getJMSThreads() {
    	return null;
    }
    
}
