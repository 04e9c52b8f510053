/*
 * Calls OM_ORDER_ID_PKG.get_order_id_blocks to list order-id blocks, filtered by block status,
 * realm type and database instance, and folds the returned cursor into three views. The
 * constructor turns the enum sets into string arrays, prepareStatement registers the cursor out
 * parameter and binds the arrays and instance, and retrieveOutputValues reads every row. The
 * getters return the collections that retrieveOutputValues fills, so they stay empty until the
 * call has run.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;

import org.apache.commons.lang3.Range;

public final class GetOrderIdBlocksProxy extends CallableProxy {
    private static final String SQL_TYPE_TEXTVALS = "OM_T_OM_TEXTVALS";
    private static final String SQL = " begin OM_ORDER_ID_PKG.get_order_id_blocks(?, ?, ?, ?); end;";

    public static enum BlockStatus {
        USED,
        ACTIVE,
        AVAILABLE
    };
    
    public static enum RealmType {
        ORDER,
        ENTITY
    };
    
    /**
     * Ordinals serve as 1-based JDBC column indexes; _dummy takes 0, so FIRST_ORDER_ID is column 1
     * and STATUS column 5.
     */
    public static enum OrderIdBlockColumns {
        _dummy,
        FIRST_ORDER_ID,
        LAST_ORDER_ID,
        DB_INSTANCE,
        REALM_ID,
        STATUS
    };
    
    private List<Range<Long>> orderIdRanges = new ArrayList<Range<Long>>();
    /**
     * Sorted, de-duplicated instance ids taken from every returned block.
     */
    private SortedSet<Long> dbInstances = new TreeSet<>();
    /**
     * Ranges grouped by realm id, each list in cursor order.
     */
    private Map<Long, List<Range<Long>>> rangesByRealmId = new HashMap<>();

    private String[] blockStatusArray;
    private String[] realmTypeArray;
    private Integer dbInstance;

    /**
     * Passes no filter values: both arrays are empty and the instance is bound as SQL NULL.
     */
    public GetOrderIdBlocksProxy() {
        this(null, null, null);
    }

    public GetOrderIdBlocksProxy(EnumSet<BlockStatus> blockStatuses,
                                 EnumSet<RealmType> realmTypes,
                                 Integer dbInstance) {
        this.dbInstance = dbInstance;
        // Each enum name becomes one array element in EnumSet iteration order, which is
        // declaration order; {AVAILABLE, USED} gives ["USED", "AVAILABLE"].
        if (null == blockStatuses) {
            blockStatusArray = new String[0];
        } else {
            blockStatusArray = new String[blockStatuses.size()];
            int cnt = 0;
            for (BlockStatus bs : blockStatuses) {
                blockStatusArray[cnt++] = bs.name();
            }
        }
        if (null == realmTypes) {
            realmTypeArray = new String[0];
        } else {
            realmTypeArray = new String[realmTypes.size()];
            int cnt = 0;
            for (RealmType rt : realmTypes) {
                realmTypeArray[cnt++] = rt.name();
            }
        }
    }
    
    /**
     * Same ordinal scheme for parameters: cursor 1, statuses 2, realm types 3, instance 4,
     * matching the four placeholders in SQL.
     */
    public enum Params {
        _dummy,
        ORDER_ID_BLOCKS_CURSOR,
        BLOCK_STATUSES,
        REALM_TYPES,
        CURRENT_INSTANCE
    }
    
    @Override
    protected void prepareStatement(CallableStatement statement)
        throws SQLException
    {
        // Registered as an Oracle CURSOR so that getObject later returns the ref cursor as a
        // ResultSet.
        statement.registerOutParameter(Params.ORDER_ID_BLOCKS_CURSOR.ordinal(), OracleTypes.CURSOR);
        
        OracleConnection oconn = connection.unwrap(OracleConnection.class);
        // Both filter arrays travel as the OM_T_OM_TEXTVALS collection type, which only the
        // unwrapped Oracle connection can create.
        ARRAY sqlStatusArray = oconn.createARRAY(SQL_TYPE_TEXTVALS, blockStatusArray);
        ((OracleCallableStatement)statement).setArray(Params.BLOCK_STATUSES.ordinal(), sqlStatusArray);
        
        ARRAY sqlRealmTypeArray = oconn.createARRAY(SQL_TYPE_TEXTVALS, realmTypeArray);
        ((OracleCallableStatement)statement).setArray(Params.REALM_TYPES.ordinal(), sqlRealmTypeArray);
        
        // dbInstance is an Integer and unboxing null for setInt would throw, so a missing instance
        // is bound with setNull instead.
        if (null == dbInstance) {
            statement.setNull(Params.CURRENT_INSTANCE.ordinal(), Types.INTEGER);
        } else {
            statement.setInt(Params.CURRENT_INSTANCE.ordinal(), dbInstance);
        }
    }

    @Override
    protected String formSQL() {
        // the SQL to execute the PL/SQL procedure
        return SQL;
    }
    
    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement)
        throws SQLException
    {
        ResultSet resultSet = (ResultSet) statement.getObject(Params.ORDER_ID_BLOCKS_CURSOR.ordinal());
        
        // process the output
        while (resultSet.next()) {
            // Range.between accepts its bounds in either order, so a row with first 2000 and last
            // 1000 still yields the range 1000..2000.
            Range<Long> range = Range.between(resultSet.getLong(OrderIdBlockColumns.FIRST_ORDER_ID.ordinal()),
                                              resultSet.getLong(OrderIdBlockColumns.LAST_ORDER_ID.ordinal()));
            orderIdRanges.add(range);
            dbInstances.add(resultSet.getLong(OrderIdBlockColumns.DB_INSTANCE.ordinal()));
            
            long realmId = resultSet.getLong(OrderIdBlockColumns.REALM_ID.ordinal());
            // The first range seen for a realm starts its list and later ones append; rows with
            // realm ids 7, 7, 9 give {7: [r1, r2], 9: [r3]}.
            if (rangesByRealmId.containsKey(realmId)) {
                List<Range<Long>> ranges = rangesByRealmId.get(realmId);
                if (null == ranges) {
                    ranges = new ArrayList<Range<Long>>();
                    rangesByRealmId.put(realmId, ranges);
                }
                ranges.add(range);
            } else {
                List<Range<Long>> ranges = new ArrayList<Range<Long>>();
                ranges.add(range);
                rangesByRealmId.put(realmId, ranges);
            }
        }
        
        // The cursor is returned already read to its end; the results live in the three
        // collections, not in this ResultSet.
        return resultSet;
    }
    
    public List<Range<Long>> getOrderIdRanges() {
        return orderIdRanges;
    }

    public SortedSet<Long> getDbInstances() {
        return dbInstances;
    }

    public Map<Long, List<Range<Long>>> getRangesByRealmId() {
        return rangesByRealmId;
    }
}
