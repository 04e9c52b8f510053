/*
 * Asks a database package procedure for a block of order IDs and keeps what it returns in fields.
 * The caller builds the proxy with a partitioning realm ID and may call setMaxUsedOrderId to set
 * the lower bound and the database instance. The base class then runs it through formSQL,
 * prepareStatement and retrieveOutputValues. Parameters are bound by name, not position. The
 * database instance is both sent in and read back, so the call overwrites that field.
 */
package com.brivanex.oms.handler.createorder;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class GetAvailableOrderIdBlockProxy
    extends CallableProxy
{
    private static final String SQL =
        "begin OM_ORDER_ID_PKG.allocate_order_id_block(?, ?, ?, ?, ?, ?, ?); end;";

    /**
     * Lower bound passed as a_no_less_than; it stays 0 until setMaxUsedOrderId is called.
     */
    private long noLessThan            = 0L;
    /**
     * Sent to the procedure and then replaced by its output, so -1 is what goes out when
     * setMaxUsedOrderId was never called.
     */
    private int dbInstance             = -1;
    private long nextAvailOrderId      = 0L;
    private long firstOrderId          = 0L;
    private long lastOrderId           = 0L;
    /**
     * Raw integer flag from a_is_new; isNewBlockAllocated reads only 1 as true.
     */
    private int new_block_allocated;
    private long partitioningRealmId;

    // input
    private static String NO_LESS_THAN                = "a_no_less_than";
    private static final String PARTITIONING_REALM_ID = "a_partitioning_realm_id";
    // output
    private static String DBINSTANCE                  = "a_dbinstance";
    private static String NEXT_AVAIL_ORDER_ID         = "a_next_avail_order_id";
    private static final String FIRST_ORDER_ID        = "a_first_order_id";
    private static String LAST_ORDER_ID_FOR_BLOCK     = "a_last_order_id";
    private static String NEW_BLOCK_ALLOCATED         = "a_is_new";

    public GetAvailableOrderIdBlockProxy(long partitioningRealmId)
    {
        this.partitioningRealmId = partitioningRealmId;
    }

    protected void prepareStatement(CallableStatement callableStatement) throws SQLException
    {
        callableStatement.setLong(NO_LESS_THAN,       noLessThan);
        callableStatement.setLong(PARTITIONING_REALM_ID, partitioningRealmId);
        // Setting a_dbinstance as well as registering it below makes it an in-out parameter.
        callableStatement.setInt (DBINSTANCE,         dbInstance);

        callableStatement.registerOutParameter(DBINSTANCE,             Types.INTEGER);
        callableStatement.registerOutParameter(NEXT_AVAIL_ORDER_ID,        Types.BIGINT);
        callableStatement.registerOutParameter(FIRST_ORDER_ID,         Types.BIGINT);
        callableStatement.registerOutParameter(LAST_ORDER_ID_FOR_BLOCK,    Types.BIGINT);
        callableStatement.registerOutParameter(NEW_BLOCK_ALLOCATED,             Types.INTEGER);
    }

    protected ResultSet retrieveOutputValues(CallableStatement callableStatement) throws SQLException
    {
        dbInstance        = callableStatement.getInt (DBINSTANCE);
        // The ID outputs are registered as Types.BIGINT and read with getLong, so the Java fields
        // can hold values wider than an int.
        nextAvailOrderId  = callableStatement.getLong(NEXT_AVAIL_ORDER_ID);
        firstOrderId      = callableStatement.getLong(FIRST_ORDER_ID);
        lastOrderId       = callableStatement.getLong(LAST_ORDER_ID_FOR_BLOCK);
        new_block_allocated      = callableStatement.getInt(NEW_BLOCK_ALLOCATED);

        // The procedure gives back only output parameters, so there is no result set to return.
        return null;
    }

    protected String formSQL() throws Exception
    {
        return SQL;
    }

    public void setMaxUsedOrderId(int dbInstance, long maxUsedOrderId)
    {
        // Both values feed the next execution; for example, maxUsedOrderId 999 sends 1000 as the
        // lower bound.
        this.dbInstance = dbInstance;
        // next time a new block is allocated, the allocation will depend on maxUsedOrderID
        this.noLessThan = maxUsedOrderId + 1;
    }

    /* All subsequent fields  have no meaning until the proxy is executed*/

    public int getDBInstance()
    {
        return dbInstance;
    }
    public long getNextAvailableOrderId()
    {
        return nextAvailOrderId;
    }
    public long getFirstOrderId()
    {
        return firstOrderId;
    }
    public long getLastOrderId()
    {
        return lastOrderId;
    }
    public boolean isNewBlockAllocated()
    {
        // Any value other than 1 reads as false, including the default 0 before the proxy has run.
        return new_block_allocated == 1;
   }

}
