/*
 * Builds a suspend-order transition request. State, state mnemonic and reason go under literal
 * keys, while the grace-period and timing options go under RequestParameterKeys constants. Each
 * getter reads its value back from the same parameter store: the state through a cast of the raw
 * parameter, flags through getParameterAsBoolean, and the event interval through
 * getDurationParameter as a long.
 */
package com.brivanex.oms.request;

import oracle.communications.ordermanagement.model.order.State;

public class SuspendOrderRequest extends OrderTransitionRequest {
    public SuspendOrderRequest(int clientType, String userID) {
        // The OrderTransitionRequest constructor takes clientType before userID, the reverse of
        // the BaseRequest calls in the other requests, so the order of these arguments must be
        // kept.
        super(RequestNameKeys.SUSPEND_ORDER_REQUEST, clientType, userID);
    }

    public void setState(State state) {
        setParameter("STATE", state);
    }

    public State getState() throws BadParameterException {
        // If anything other than a State was stored under "STATE", this cast throws
        // ClassCastException.
        return (State)getParameter("STATE");
    }

    public void setStateMnemonic(String mnemonic) {
        setParameter("STATE_MNEMONIC", mnemonic);
    }

    public String getStateMnemonic() throws BadParameterException {
        return getParameterAsString("STATE_MNEMONIC");
    }

    public void setReason(String reason) {
        setParameter("REASON", reason);
    }

    public String getReason() throws BadParameterException {
        return getParameterAsString("REASON");
    }

    public void setGracePeriodExpiry(String date) {
        setParameter(RequestParameterKeys.GRACE_PERIOD_EXPIRY, date);
    }

    public void setImmediateSuspend(boolean immediateSuspend) {
        // The primitive is autoboxed to a Boolean when stored, and isSuspendImmediate reads it
        // back with getParameterAsBoolean.
        setParameter(RequestParameterKeys.IMMEDIATE_SUSPEND, immediateSuspend);
    }

    public void setInfiniteGracePeriod(boolean infiniteGracePeriod) {
        setParameter(RequestParameterKeys.INFINITE_GRACE_PERIOD,
                                            infiniteGracePeriod);
    }

    /**
     * Lets a caller test whether an expiry date was set, without calling getGracePeriodExpiry,
     * which declares BadParameterException.
     */
    public boolean hasGracePeriodExpiry() {
        return hasParameter(RequestParameterKeys.GRACE_PERIOD_EXPIRY);
    }

    public String getGracePeriodExpiry() throws BadParameterException {
        return getParameterAsString(RequestParameterKeys.GRACE_PERIOD_EXPIRY);
    }

    public void setEventInterval(String duration) {
        setParameter(RequestParameterKeys.EVENT_INTERVAL, duration);
    }

    /**
     * The interval is stored as a duration string by setEventInterval and converted to a long only
     * here, on read.
     */
    public long getEventInterval() throws BadParameterException {
        return getDurationParameter(RequestParameterKeys.EVENT_INTERVAL);
    }

    public boolean isGracePeriodInfinite() throws BadParameterException {
        return getParameterAsBoolean(RequestParameterKeys.INFINITE_GRACE_PERIOD);
    }

    public boolean isSuspendImmediate() throws BadParameterException {
        return getParameterAsBoolean(RequestParameterKeys.IMMEDIATE_SUSPEND);
    }
}
