/*
 * Unregisters the events of one cartridge through the UNREGISTER_EVENTS PL/SQL call, which has a
 * single placeholder bound to the cartridge id given at construction.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnregisterAutomationEventsProxy extends CallableProxy {

    private static final Log log =
        LogFactory.getLog(UnregisterAutomationEventsProxy.class);

    private static String SQL = "BEGIN OM_EVENT_PKG.UNREGISTER_EVENTS(?); END;";
    private long cartridgeID;

    /**
     * Params
     */
    public static enum Params {
        _dummy, // for idx to start from one
        /**
         * Any constant inserted ahead of CARTRIDGE_ID would shift its ordinal and so bind the
         * cartridge id to the wrong placeholder.
         */
        CARTRIDGE_ID
    }

    public UnregisterAutomationEventsProxy(long cartridgeID) {
        // Goes through the setter, so a subclass override of setcartridgeID also applies here.
        this.setcartridgeID(cartridgeID);
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.dataaccesslayer.CallableProxy#prepareStatement(java.sql.CallableStatement)
     */
    @Override
    protected void prepareStatement(CallableStatement statement) throws SQLException {

        // The index is the ordinal of CARTRIDGE_ID, which is 1 and matches the only placeholder in
        // SQL.
        statement.setLong(Params.CARTRIDGE_ID.ordinal(), getcartridgeID());
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.dataaccesslayer.AbstractProxy#formSQL()
     */
    @Override
    protected String formSQL() throws Exception {
        return SQL;
    }

    public void setcartridgeID(long cartridgeID) {
        this.cartridgeID = cartridgeID;
    }

    public long getcartridgeID() {
        return cartridgeID;
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.dataaccesslayer.CallableProxy#retrieveOutputValues(java.sql.CallableStatement)
     */
    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        // Returns null because the call has no output parameters to read.
        return null;
    }

}
