/*
 * Looks up an order's type and source through a database function and maps the returned ids to an
 * OrderTypeNSource via the metadata manager. Results are kept in a shared static cache keyed by
 * order id, and a registered refresh listener empties that cache. execute consults the cache
 * first, and getCartridgeID reads the cartridge id from whatever execute left in typeNSource.
 */
package com.brivanex.oms.handler.util;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.tangosol.net.CacheFactory;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Get the cartridge_id based on the order_id from database.
 *
 */
public class GetCartridgeIDProxy extends CallableProxy {
    private static Log LOG = LogFactory.getLog(GetCartridgeIDProxy.class);

    /**
     * Placeholder one takes the function result, two is the order id, and three and four return
     * the order type and source ids.
     */
    private static String SQL = "BEGIN "
            + "?:=OM_DB_LIB_PKG.GET_CARTRIDGE_ID_BY_ORDER_ID(?,?,?); END;";

    private static final int CARTRIDGE_ID = 1;
    private static final int ORDER_ID = 2;
    private static final int ORDER_TYPE_ID = 3;
    private static final int ORDER_SOURCE_ID = 4;
    
    /**
     * One cache shared by every instance and thread, keyed by order id.
     */
    private static Map<Long, OrderTypeNSource> orderCartridgeCache = CacheFactory.getCache("osm-local-simple-expiry-GetCartridgeIDProxy-orderCartridgeCache");
    static {
        RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
        // Without a registry no listener is added, and entries leave the cache only by its own
        // expiry policy.
        if (refreshListenerRegistry != null) {
            refreshListenerRegistry.addListener(new RefreshListener() {
                public void refresh() {
                    LOG.debug("Clearing order cartridge cache - Running");
                    orderCartridgeCache.clear();
                    LOG.debug("Clearing order cartridge cache - Completed");
                }
            });
        }
    }

    private final long  orderID;

    OrderTypeNSource typeNSource;

    public GetCartridgeIDProxy(long orderID){
        this.orderID = orderID;
    }

    @Override
    public ResultSet execute() throws ProxyException {
        // On a hit, the cached value is placed in typeNSource and the method returns null without
        // touching the database.
        typeNSource=orderCartridgeCache.get(new Long(orderID));
        if (typeNSource!=null) {
            return null;
        }
        ResultSet result = super.execute();
        // After a miss, whatever typeNSource holds once the query has run is stored under this
        // order id.
        cacheOrder(orderID,this.getOrderTypeNSource());
        return result;
    }

    private void cacheOrder(long orderId, OrderTypeNSource typeNSource) {
        orderCartridgeCache.put(new Long(orderId), typeNSource);
    }
    
    @Override
    protected String formSQL() {
        return SQL;
    }

    @Override
    public void prepareStatement(CallableStatement statement)
            throws SQLException {
        statement.setLong(ORDER_ID,this.orderID);
        statement.registerOutParameter(CARTRIDGE_ID, Types.INTEGER);
        statement.registerOutParameter(ORDER_TYPE_ID, Types.INTEGER);
        statement.registerOutParameter(ORDER_SOURCE_ID, Types.INTEGER);
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement)
            throws SQLException {
        long typeID = statement.getLong(ORDER_TYPE_ID);
        long sourceID =statement.getLong(ORDER_SOURCE_ID);
        // Only the type and source ids are used here; the cartridge id comes from the metadata
        // entry they identify.
        typeNSource = MetaDataManager.getMetaData().getOrderTypeNSource(typeID, sourceID);
        return null;
    }

    public long getCartridgeID() {
    	// Returns -1 while typeNSource is null, either before execute or when the metadata lookup
    	// found nothing.
    	long cartridgeId = -1;
    	if (typeNSource != null){
    		cartridgeId = typeNSource.getCartridgeId();
    	}
        return cartridgeId;
    }

    public OrderTypeNSource getOrderTypeNSource() {
        return typeNSource;
    }
}
