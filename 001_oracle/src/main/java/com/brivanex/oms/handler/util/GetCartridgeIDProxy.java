/*
 * Looks up the order type and source for an order id, derives the cartridge id from them and
 * caches the result per order id in a shared Coherence cache. execute consults the cache first and
 * returns without touching the database on a hit. On a miss it runs the inherited execution, whose
 * statement this class builds and reads, and then stores the resulting type-and-source entry. A
 * refresh listener registered once when the class loads empties the cache, so later lookups go
 * back to the database.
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
import java.util.Map;

import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetCartridgeIDProxy
  extends CallableProxy
{
  private static Log LOG = LogFactory.getLog(GetCartridgeIDProxy.class);
  private static String SQL = "BEGIN ?:=OM_DB_LIB_PKG.GET_CARTRIDGE_ID_BY_ORDER_ID(?,?,?); END;";
  private static final int CARTRIDGE_ID = 1;
  private static final int ORDER_ID = 2;
  private static final int ORDER_TYPE_ID = 3;
  private static final int ORDER_SOURCE_ID = 4;
  /**
   * Static and shared by all instances, keyed by order id.
   */
  private static Map<Long, OrderTypeNSource> orderCartridgeCache = CacheFactory.getCache("osm-local-simple-expiry-GetCartridgeIDProxy-orderCartridgeCache");
  private final long orderID;
  /**
   * Filled either from the cache in execute or from the metadata lookup in retrieveOutputValues,
   * and null until one of those has run.
   */
  OrderTypeNSource typeNSource;
  
  static
  {
    RefreshListenerRegistry listenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
    
    // Without a registry no listener is added, and cached entries are not cleared on refresh.
    if (listenerRegistry != null) {
      listenerRegistry.addListener(new RefreshListener()
      {
        @Override
        public void refresh()
        {
          GetCartridgeIDProxy.LOG.debug("Clearing order cartridge cache - Running");
          GetCartridgeIDProxy.orderCartridgeCache.clear();
          GetCartridgeIDProxy.LOG.debug("Clearing order cartridge cache - Completed");
        }
      });
    }
  }
  
  public GetCartridgeIDProxy(long orderID)
  {
    this.orderID = orderID;
  }
  
  @Override
  public ResultSet execute()
    throws ProxyException
  {
    this.typeNSource = ((OrderTypeNSource)orderCartridgeCache.get(new Long(this.orderID)));
    if (this.typeNSource != null) {
      return null;
    }
    // Reached only on a cache miss.
    ResultSet res = super.execute();
    
    // Caches whatever retrieveOutputValues left in typeNSource, which is the metadata manager's
    // entry for the type and source ids the call returned.
    cacheOrder(this.orderID, getOrderTypeNSource());
    
    return res;
  }
  
  private void cacheOrder(long orderId, OrderTypeNSource typeNSource)
  {
    orderCartridgeCache.put(new Long(orderId), typeNSource);
  }
  
  @Override
  protected String formSQL()
  {
    return SQL;
  }
  
  @Override
  public void prepareStatement(CallableStatement statement)
    throws SQLException
  {
    statement.setLong(2, this.orderID);
    // Positions 1, 3 and 4 are INTEGER outputs (Types code 4), and position 2 is the order id
    // input.
    statement.registerOutParameter(1, 4);
    statement.registerOutParameter(3, 4);
    statement.registerOutParameter(4, 4);
  }
  
  @Override
  protected ResultSet retrieveOutputValues(CallableStatement statement)
    throws SQLException
  {
    // The output at position 1 is not read here; the cartridge id comes from the metadata entry
    // for this type and source pair.
    long typeID = statement.getLong(3);
    long sourceID = statement.getLong(4);
    this.typeNSource = MetaDataManager.getMetaData().getOrderTypeNSource(typeID, sourceID);
    
    return null;
  }
  
  public long getCartridgeID()
  {
    // Returns -1 whenever typeNSource is null, for example before execute has run.
    long cartridgeId = -1L;
    if (this.typeNSource != null) {
      cartridgeId = this.typeNSource.getCartridgeId();
    }
    return cartridgeId;
  }
  
  public OrderTypeNSource getOrderTypeNSource()
  {
    return this.typeNSource;
  }
}
