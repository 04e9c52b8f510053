/*
 * Runs one PL/SQL block that calls RESOLVE_FAILURE with eight parameters and assigns the event
 * function's result to a ninth. prepareStatement binds the inputs and registers the outputs. After
 * execution, retrieveOutputValues reads the new state, jeopardy timers and JMS events into this
 * object and its base class. Inputs are set only through the constructor's private setters, and
 * getStateID is meaningful only after execution.
 */
package oracle.communications.ordermanagement.handler.resolvefailure;

import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.communications.ordermanagement.orderjeopardy.AbstractOrderJeopardyCheckProxy;

/**
 * Executes <code>OM_HANDLER_PKG.RESOLVE_FAILURE</code> 
 * stored procedure.
 *
 */
public class ResolveFailureProxy extends AbstractOrderJeopardyCheckProxy {

    /**
     * Placeholders 1 to 8 belong to the procedure and placeholder 9 receives the function result;
     * the index constants below must follow this order.
     */
    private static final String SQL =
        "begin " +
        "OM_HANDLER_PKG.RESOLVE_FAILURE(?, ?, ?, ?, ?, ?, ?, ?); " +
        "? := OM_EVENT_PKG.GET_EVENTS; " +
        "end;";

    /**
     * Slots 1 to 5 and 8 are inputs; slots 6, 7 and 9 are outputs.
     */
    private static final int _ORDER_ID                     = 1;
    private static final int _USER_NAME                    = 2;
    private static final int _REASON                       = 3;
    private static final int _CURRENT_ORDER_STATE_ID       = 4;
    private static final int _TARGET_ORDER_STATE_ID        = 5;
    private static final int _NEW_ORDER_STATE_ID           = 6;
    private static final int ORDER_JEOPARDY_TIMERS = 7;
    private static final int ORDER_JEOPARDY_TIMER_CHECKS = 8;
    private static final int JMS_EVENTS = 9; 

    private long orderID;
    /**
     * Stays 0 until retrieveOutputValues runs.
     */
    private short stateID;
    private String author;
    private String reason;
    private OrderState.Type currentState;
    private OrderState.Type targetState;

    /**
     * All inputs are fixed here; the setters are private, so they cannot change afterwards.
     */
    public ResolveFailureProxy(
        long orderID,
        String author,
        String reason,
        OrderState.Type currentStateID,
        OrderState.Type targetStateID) {
        setOrderID(orderID);
        setAuthor(author);
        setReason(reason);
        setCurrentOrderStateID(currentStateID);
        setTargetOrderStateID(targetStateID);
    }

    @Override
    protected String formSQL() {

        return SQL;
    }

    @Override
    public void prepareStatement(CallableStatement stmt)
        throws SQLException {

        stmt.setLong(_ORDER_ID, getOrderID());
        stmt.setString(_USER_NAME, getAuthor());
        // A null reason is bound as SQL NULL of type VARCHAR. Otherwise it is streamed with its
        // length, so "late" is sent as 4 characters.
        if (reason == null) {
            stmt.setNull(_REASON, Types.VARCHAR);
        } else {
            stmt.setCharacterStream(_REASON, new StringReader(getReason()),
                                    getReason().length());
        }
        // Both states must be non-null, or binding throws a NullPointerException.
        stmt.setShort(_CURRENT_ORDER_STATE_ID, currentState.value());
        stmt.setShort(_TARGET_ORDER_STATE_ID, targetState.value());
        // Registered as INTEGER but read back as a short.
        stmt.registerOutParameter(_NEW_ORDER_STATE_ID, Types.INTEGER);
        stmt.registerOutParameter(ORDER_JEOPARDY_TIMERS, Types.ARRAY,
                                  "OM_T_ORDER_JEOPARDY_TIMERS");
        
        // Slot 8 always gets a value; when no checks were supplied, the base class's dummy data is
        // bound instead.
        if (getOrderJeopardyTimerChecksSQLData() == null){
            stmt.setObject(ORDER_JEOPARDY_TIMER_CHECKS, getDummyOrderJeopardyTimerChecksSQLData());
        }
        else
            stmt.setObject(ORDER_JEOPARDY_TIMER_CHECKS, getOrderJeopardyTimerChecksSQLData());

       // Slot 9 is the function result of the event call in the block.
       stmt.registerOutParameter(JMS_EVENTS, Types.ARRAY, "OM_T_JMS_EVENTS");        
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement stmt)
        throws SQLException {
        // The state is read first because the next jeopardy call uses it.
        stateID = stmt.getShort(_NEW_ORDER_STATE_ID);
        setOrderJeopardyTimersSQLData(stmt.getArray(ORDER_JEOPARDY_TIMERS));
        setOrderStateCheckedByJeopardyTimer(stateID);
        setJMSEvents(stmt.getArray(JMS_EVENTS));
        // The block produces no result set, so null is returned.
        return null;
    }


    private void setOrderID(long orderID) {
        this.orderID = orderID;
    }


    public long getOrderID() {
        return orderID;
    }


    private void setAuthor(String userName) {
        this.author = userName;
    }


    public String getAuthor() {
        return author;
    }


    private void setReason(String reason) {
        this.reason = reason;
    }


    public String getReason() {
        return reason;
    }

    private void setCurrentOrderStateID(OrderState.Type currentState) {
        this.currentState = currentState;
    }

    private void setTargetOrderStateID(OrderState.Type targetState) {
        this.targetState = targetState;
    }


    /**
     * Returns 0 before execution; afterwards it holds the state id the procedure returned.
     */
    public short getStateID() {
        return stateID;
    }
}
