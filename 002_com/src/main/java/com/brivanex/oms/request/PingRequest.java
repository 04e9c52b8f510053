/*
 * Ping request whose constructor fills in defaults, so a new instance already has its three own
 * parameters set: a sleep time of 5000, no database access and a row limit of 500.
 */
package com.brivanex.oms.request;

public class PingRequest extends BaseRequest {

	private static final int DEFAULT_SLEEP_TIME = 5000;

    public PingRequest(String userID, int clientType) {
        super(PING_REQUEST, userID, clientType);
        // DEFAULT_SLEEP_TIME is an int; it widens to 5000L and is stored as a Long, which
        // getSleepTime reads through getParameterAsLong.
        setSleepTime(DEFAULT_SLEEP_TIME);
        setAccessDB(false);
        setRowLimit(500);
    }

    public void setSleepTime(long sleeptime) {
        setParameter("SLEEP_TIME", sleeptime);
    }

    public long getSleepTime() throws BadParameterException {
        return getParameterAsLong("SLEEP_TIME");
    }
    
    public void setAccessDB(boolean accessDB) {
        setParameter("ACCESS_DB", accessDB);
    }

    public boolean getAccessDB() throws BadParameterException {
        return getParameterAsBoolean("ACCESS_DB");
    }    
    
    public void setRowLimit(int rowLimit) {
    	setParameter("ROW_LIMIT", rowLimit);
    }
    
    public int getRowLimit() throws BadParameterException {
    	return getParameterAsInt("ROW_LIMIT");
    }
}
