/*
 * Lists the roots of the undo branches for a compensation of a target order by calling
 * OM_WF_API.get_undo_branch_roots, which returns them as a cursor. The only entry point is the
 * static getUndoBranchRoots. It builds a private proxy instance, executes it, and turns each
 * cursor row into an UndoBranchRoot added to a set. It closes the proxy in a finally block whether
 * the read succeeds or fails.
 */
package com.brivanex.oms.amendorder;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import oracle.jdbc.OracleTypes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetUndoRootsProxy extends CallableProxy {
    
    private static final Log log = LogFactory.getLog(GetUndoRootsProxy.class);

    private static String SQL = " begin OM_WF_API.get_undo_branch_roots(?, ?, ?); end;";
    
    /**
     * Cursor column positions: hist ID is column 1 and the two Y/N flags are columns 2 and 3;
     * _dummy fills ordinal 0.
     */
    public enum BranchRootColumns {
        _dummy,
        BRANCH_ROOT_HIST_ID,
        WILL_ROLL_FORWARD,
        ROOT_IN_BRANCH
    }
    
    /**
     * The cursor OUT parameter comes first, before the two inputs, matching the placeholder order
     * in SQL.
     */
    public enum Params {
        _dummy,
        UNDO_BRANCH_ROOTS_CURSOR,
        TARGET_ORDER_ID,
        COMPENSATION_HIST_ID
    }
    
    private long targetOrderID;
    private long compensationHistID;
    
    private ResultSet undoBranchRootsCursor;
    
    /**
     * Private, so instances exist only inside getUndoBranchRoots, which also guarantees they get
     * closed.
     */
    private GetUndoRootsProxy(long targetOrderID, long compensationHistID) {
        setTargetOrderID(targetOrderID);
        setCompensationHistID(compensationHistID);
    }
    
    @Override
    protected void prepareStatement(CallableStatement statement) throws SQLException {
        
        statement.setLong(Params.TARGET_ORDER_ID.ordinal(), getTargetOrderID());
        statement.setLong(Params.COMPENSATION_HIST_ID.ordinal(), getCompensationHistID());
        statement.registerOutParameter(Params.UNDO_BRANCH_ROOTS_CURSOR.ordinal(), OracleTypes.CURSOR);
        
    }
    
    @Override
    protected String formSQL() throws Exception {
        return SQL;
    }
    
    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        
        setUndoBranchRootsCursor((ResultSet)statement.getObject(Params.UNDO_BRANCH_ROOTS_CURSOR.ordinal()));
        return getUndoBranchRootsCursor();
    
    }
    public static Set<UndoBranchRoot> getUndoBranchRoots(long targetOrderID, long compensationHistID) 
    throws ProxyException, SQLException, OMSException {
        // Starts empty, so a cursor with no rows yields an empty set rather than null.
        Set<UndoBranchRoot> undoBranchRoots = new HashSet<UndoBranchRoot>();
        GetUndoRootsProxy proxy = new GetUndoRootsProxy(targetOrderID,compensationHistID);
        try {
            proxy.execute();
            while((proxy.getUndoBranchRootsCursor().next())) {
                // A flag counts as true only for "Y" in either case; "N", any other text or a SQL
                // NULL (read as null) gives false, since equalsIgnoreCase(null) is false.
                undoBranchRoots.add(new UndoBranchRoot(proxy.getUndoBranchRootsCursor().getLong(BranchRootColumns.BRANCH_ROOT_HIST_ID.ordinal()),
                                                       "Y".equalsIgnoreCase(proxy.getUndoBranchRootsCursor().getString(BranchRootColumns.WILL_ROLL_FORWARD.ordinal())),
                                                       "Y".equalsIgnoreCase(proxy.getUndoBranchRootsCursor().getString(BranchRootColumns.ROOT_IN_BRANCH.ordinal()))));
            }
            
            return undoBranchRoots;        
        } finally {
            // A failure to close is caught and only logged as a warning, so it neither replaces
            // the returned set nor hides an exception thrown while reading.
            try {
                proxy.close();
            } catch (Exception x) {
                log.warn("Cannot close " + CompleteTaskWithNoCompensation.class.getName() + " while building compenstaion plan for order[" + targetOrderID + "]", x);
            }
        }
    }
    
    public void setTargetOrderID(long targetOrderID) {
        this.targetOrderID = targetOrderID;
    }
    
    public long getTargetOrderID() {
        return targetOrderID;
    }
    
    private void setCompensationHistID(long compensationHistID) {
        this.compensationHistID = compensationHistID;
    }
    
    private long getCompensationHistID() {
        return compensationHistID;
    }
    
    private void setUndoBranchRootsCursor(ResultSet undoBranchRootsCursor) {
        this.undoBranchRootsCursor = undoBranchRootsCursor;
    }
    
    private ResultSet getUndoBranchRootsCursor() {
        return undoBranchRootsCursor;
    }
    
}
