package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.OrderTransitionRequest;

/**
 * Fail order request (implements command pattern) The request stores all the
 * parameters needed to fail order. Additional information (not used by the OMS
 * Core) about the reason for failing the order could be supplied by specifying
 * parameter "REASON" which is set via setReason method.
 */

public class FailOrderRequest extends OrderTransitionRequest {

    private static final long serialVersionUID = 1L;

    /**
     * Default constructor. It could be used to create a request for failing the
     * current order.
     * 
     * @param clientType -
     *            client type. Client type parameter could be used by the order
     *            processing logic to distinguish between requests coming from
     *            different client types.
     * @param userID -
     *            user Id. A unique system user Id. (could be sent by a system
     *            client)
     */
    public FailOrderRequest(int clientType, String userID) {
        super(RequestNameKeys.FAIL_ORDER_REQUEST, clientType, userID);
    }

    public void setReason(String reason) {
        setParameter("REASON", reason);
    }

    public String getReason() throws BadParameterException {
        return getParameterAsString("REASON");
    }
    
    public void setMessage(String message) {
        setParameter("MESSAGE", message);
    }
    
    public String getMessage() throws BadParameterException {
        return getParameterAsString("MESSAGE");
    }
    
    /**
     * ACCEPT, IMMEDIATE_FAIL and INFINITE_GRACE_PERIOD are read with getParameterAsBoolean, which
     * throws BadParameterException if the parameter was never set.
     */
    public void setAccept(boolean accept) throws BadParameterException {
        setParameter("ACCEPT", accept);
    }
    
    public boolean isAccept() throws BadParameterException {
        return getParameterAsBoolean("ACCEPT");
    }

    /**
     * The expiry is stored as an unparsed string; it is read back unchanged by
     * getGracePeriodExpiry.
     */
    public void setGracePeriodExpiry(String date) {        
        setParameter("GRACE_PERIOD_EXPIRY", date);
    }

    public void setImmediateFail(boolean immediateFail) {
        setParameter("IMMEDIATE_FAIL", immediateFail);
    }
    
    public void setInfiniteGracePeriod(boolean infiniteGracePeriod) {
        setParameter("INFINITE_GRACE_PERIOD", infiniteGracePeriod);
    }

    /**
     * Use this before getGracePeriodExpiry to tell an unset expiry apart from a failed read.
     */
    public boolean hasGracePeriodExpiry(){
        return hasParameter("GRACE_PERIOD_EXPIRY");
    }

    public String getGracePeriodExpiry() throws BadParameterException {
        return getParameterAsString("GRACE_PERIOD_EXPIRY");
    }
    
    /**
     * Stored as a duration string but read back as a long by getDurationParameter, so the text
     * must be in a form that method accepts.
     */
    public void setEventInterval(String duration){
        setParameter("EVENT_INTERVAL", duration);
    }
    
    public long getEventInterval() throws BadParameterException {
        return getDurationParameter("EVENT_INTERVAL");
    }
    
    /**
     * Infinite, immediate and expiry settings are independent parameters; this class does not
     * check that they agree.
     */
    public boolean isGracePeriodInfinite() throws BadParameterException {
        return getParameterAsBoolean("INFINITE_GRACE_PERIOD");

    }

    public boolean isFailImmediate() throws BadParameterException {
        return getParameterAsBoolean("IMMEDIATE_FAIL");
    }
    
}
