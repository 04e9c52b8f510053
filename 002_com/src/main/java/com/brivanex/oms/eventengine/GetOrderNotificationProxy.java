/*
 * Finds event definitions (event_def_id, order source, order type) that match an order type, order
 * source, milestone event type and cartridge, with pooler id fixed at 1. The constructor captures
 * the values and prepareStatement binds them by COLUMNS ordinal to the five placeholders of SQL,
 * in declaration order.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetOrderNotificationProxy extends PreparedProxy {

    static final String SQL = "select event_def_id, order_source_id, order_type_id from om_event_def " +
        "where order_type_id = ? " + "and  order_source_id = ? " +
        "and  event_type = ? " + "and  pooler_id = ? " + "and  cartridge_id = ? " ;
    

    /**
     * Because bindings use these ordinals, ORDER_TYPE_ID through CARTRIDGE_ID map to placeholders
     * 1 to 5; reordering the constants would shift every binding.
     */
    private enum COLUMNS {
        _dummy, // To label order_type_id as column 1
        ORDER_TYPE_ID ,
        ORDER_SOURCE_ID ,
        EVENT_TYPE,
        POOLER_ID, 
        CARTRIDGE_ID
    }

    private static Log log=LogFactory.getLog(GetOrderNotificationProxy.class); 
    private String mileStone;
    private long orderSource;
    private long orderType;
    private long cartridgeId = 1;
    

    public GetOrderNotificationProxy(long type, long source, char milestone, long cartrigdeId) {
        orderType= type;
        orderSource = source;
        // The milestone char becomes a one-character string that is upper-cased when bound, so 'c'
        // and 'C' match the same event_type.
        mileStone = String.valueOf(milestone);
        this.cartridgeId = cartrigdeId;
    }

    protected String formSQL() throws Exception {
        return SQL;
    }

    public void prepareStatement(PreparedStatement statement)
            throws SQLException {
        statement.setLong(COLUMNS.ORDER_TYPE_ID.ordinal(), orderType);
        statement.setLong(COLUMNS.ORDER_SOURCE_ID.ordinal(), orderSource);
        statement.setString(COLUMNS.EVENT_TYPE.ordinal(), mileStone.toUpperCase());
        statement.setLong(COLUMNS.POOLER_ID.ordinal(), 1);
        statement.setLong(COLUMNS.CARTRIDGE_ID.ordinal(), cartridgeId);
        log.debug ( " orderType " + orderType + " orderSource " 
                + orderSource + " eventType " + mileStone.toUpperCase() + " cartridgeId " + cartridgeId);
    }
}
