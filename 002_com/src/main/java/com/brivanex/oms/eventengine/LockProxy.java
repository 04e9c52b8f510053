package com.brivanex.oms.eventengine;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Change lock state
 */
public class LockProxy extends CallableProxy {
    /**
     * SQL for form
     */
    private static String SQL = "BEGIN OM_LOCK_PKG.OMS_LOCK(?); END;";

    /**
     * index of the error code out parameter
     */
    private static final int _ERR_CODE  = 1;

    private long errCode;

    /**
     * returns SQL of proxy form
     * @return SQL
     */
    protected String formSQL() {
        // The single placeholder is the error code out parameter.
        return SQL;
    }

    /**
     * prepare statement
     * @param statement statement
     * @throws SQLException exception
     */
    public void prepareStatement(CallableStatement statement) throws SQLException {
        statement.registerOutParameter(_ERR_CODE, Types.INTEGER);
    }

    /**
     * retrieve output variables
     * @param statement statement
     * @return ResultSet object
     * @throws SQLException exception
     */
    protected ResultSet retrieveOutputValues(CallableStatement statement)
            throws SQLException {
        // Read after the call; before execute runs, getErrorCode returns 0.
        errCode = statement.getLong(_ERR_CODE);
        return null;
    }

    public long getErrorCode() {
        return errCode;
    }}
