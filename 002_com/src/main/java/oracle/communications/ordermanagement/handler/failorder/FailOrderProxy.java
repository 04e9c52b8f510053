/*
 * Wraps one database call that fails an order and then fetches pending events. It binds the
 * handler's values and reads back the immediate-fail flag, jeopardy timers and JMS events. The
 * caller builds it, may attach jeopardy timer checks, runs the inherited execute, reads
 * isImmediateFail and the returned data, and then closes it.
 */
package oracle.communications.ordermanagement.handler.failorder;

import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.communications.ordermanagement.orderjeopardy.AbstractOrderJeopardyCheckProxy;

public class FailOrderProxy extends AbstractOrderJeopardyCheckProxy
{
    /**
     * Twelve procedure parameters are followed by the function result, so the placeholders run
     * from 1 to 13 in the order of the index constants below.
     */
    private static String SQL =
        "begin OM_HANDLER_PKG.FAIL_ORDER(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); ? := OM_EVENT_PKG.GET_EVENTS; end;";
    
    /**
     * Bind positions; each must match its placeholder's place in SQL.
     */
    private static final int _ORDER_ID                  = 1;
    private static final int _USER_NAME                 = 2;
    private static final int _REASON                    = 3;
    private static final int _GRACE_PERIOD_EXPIRY       = 4;
    private static final int _MIN_GRACE_PERIOD          = 5;
    private static final int _MAX_GRACE_PERIOD          = 6;    
    private static final int _IMMEDIATE                 = 7;
    private static final int _INFINITE                  = 8;
    private static final int _EVENT_INTERVAL            = 9;
    private static final int _IMMEDIATE_FAIL            = 10;
    private static final int ORDER_JEOPARDY_TIMERS      = 11;
    private static final int ORDER_JEOPARDY_TIMER_CHECKS= 12;
    private static final int JMS_EVENTS                 = 13;

    
    private long    orderID;
    private String  author;
    private String  reason;
    private String  gracePeriodExpiry;
    private long minGraceTimeout;
    private long maxGraceTimeout;
    private long eventInterval;

    /**
     * Raw out value of the immediate-fail flag, set only in retrieveOutputValues.
     */
    private String immediateFail;
    
    private boolean immediate;
    private boolean infinite;

    /**
     * Only stores the values; nothing reaches the database until execute runs.
     */
    public FailOrderProxy(  long orderID,
                            String userName,
                            String reason,
                            String gracePeriodExpiry,
                            long eventInterval,
                            long minGraceTimeout,
                            long maxGraceTimeout,
                            boolean immediate,
                            boolean infinite)
    {
        setOrderID(orderID);
        setAuthor(userName);
        setReason(reason);
        setGracePeriodExpiry(gracePeriodExpiry);
        setMinGraceTimeout(minGraceTimeout);
        setMaxGraceTimeout(maxGraceTimeout);
        setEventInterval(eventInterval);
        setImmediate(immediate);
        setInfinite(infinite);
    }

    @Override
    protected String formSQL()
    {
        return SQL;
    }

    @Override
    public void prepareStatement(CallableStatement statement) throws SQLException
    {
        statement.setLong(_ORDER_ID, getOrderID());
        statement.setString(_USER_NAME, getAuthor());

        // A non-null reason is sent as a character stream of its own length; a null reason is
        // bound as a VARCHAR null.
        if (getReason() == null)
            statement.setNull(_REASON, Types.VARCHAR);
        else
        	statement.setCharacterStream(_REASON, new StringReader(getReason()), getReason().length());
        
        if(getGracePeriodExpiry() == null)
            statement.setNull(_GRACE_PERIOD_EXPIRY, Types.VARCHAR);
        else
            statement.setString(_GRACE_PERIOD_EXPIRY, getGracePeriodExpiry());

        statement.setLong(_MIN_GRACE_PERIOD, getMinGraceTimeout());
        statement.setLong(_MAX_GRACE_PERIOD, getMaxGraceTimeout());
        
        statement.setLong(_EVENT_INTERVAL, getEventInterval());

        // With no grace expiry and no infinite grace there is nothing to wait for, so immediate is
        // sent as "Y" whatever was requested. For example, expiry null, infinite false and
        // immediate false still sends "Y". Otherwise the requested flag is sent.
        if(getGracePeriodExpiry() == null && !isInfinite())
            statement.setString(_IMMEDIATE, "Y");
        else
            statement.setString(_IMMEDIATE, immediate ? "Y" : "N");

        statement.setString(_INFINITE, isInfinite() ? "Y" : "N");
        
        statement.registerOutParameter(_IMMEDIATE_FAIL, Types.VARCHAR);
        statement.registerOutParameter(ORDER_JEOPARDY_TIMERS, Types.ARRAY, "OM_T_ORDER_JEOPARDY_TIMERS");
        // The handler attaches checks only when it has some. When none were attached, a dummy
        // value is bound so the parameter is always set.
        if(getOrderJeopardyTimerChecksSQLData() == null)
            statement.setObject(ORDER_JEOPARDY_TIMER_CHECKS, getDummyOrderJeopardyTimerChecksSQLData());
        else
            statement.setObject(ORDER_JEOPARDY_TIMER_CHECKS, getOrderJeopardyTimerChecksSQLData());    
        statement.registerOutParameter(JMS_EVENTS, Types.ARRAY, "OM_T_JMS_EVENTS");
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException
    {
        // Runs after the call. The jeopardy timers are marked as checked against the FAILED state,
        // and null is returned because the call produces no result set.
        immediateFail = statement.getString(_IMMEDIATE_FAIL);
        setOrderJeopardyTimersSQLData(statement.getArray(ORDER_JEOPARDY_TIMERS));
        setOrderStateCheckedByJeopardyTimer(OrderState.Type.FAILED.value());
        setJMSEvents(statement.getArray(JMS_EVENTS));

        return null;
    }
    
    private void setOrderID(long orderID){ this.orderID = orderID; }
    public long getOrderID(){ return orderID; } 
    
    public void setAuthor(String userName){ this.author = userName; }
    public String getAuthor(){ return author; }

    public void setReason(String reason){ this.reason = reason; }
    public String getReason(){ return reason; }

    private void setGracePeriodExpiry(String gracePeriodExpiry) { this.gracePeriodExpiry = gracePeriodExpiry; }
    
    private void setImmediate(boolean immediate) { this.immediate = immediate; }

    private void setInfinite(boolean infinite) { this.infinite = infinite; }
    
    private void setMinGraceTimeout(long minGraceTimeout) { this.minGraceTimeout = minGraceTimeout; }
    
    private void setMaxGraceTimeout(long maxGraceTimeout) { this.maxGraceTimeout = maxGraceTimeout; }
    
    private String getGracePeriodExpiry() { return gracePeriodExpiry; }

    private long getMinGraceTimeout() { return minGraceTimeout; }

    private boolean isInfinite() { return infinite; }

    private long getMaxGraceTimeout() { return maxGraceTimeout; }
    
    public void setEventInterval(long eventInterval) { this.eventInterval = eventInterval; }
    
    public long getEventInterval() { return eventInterval; }

    /**
     * True only when the flag read back is exactly "Y"; this is valid only after execute.
     */
    public boolean isImmediateFail(){return immediateFail.equals("Y");}
}
