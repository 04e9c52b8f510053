/*
 * Singleton factory that builds the OrderCacheManager named by the metadata parameter keyed by the
 * interface's fully qualified name, creating it through its no-argument constructor. Each call
 * returns a new instance. A missing parameter, a failed load or a class that is not an
 * OrderCacheManager all yield a JBossOrderCacheManager.
 */
package com.brivanex.oms.handler.order.cache;

import com.brivanex.oms.handler.order.cache.jboss.JBossOrderCacheManager;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class OrderCacheManagerFactory {

    private static OrderCacheManagerFactory factory = new OrderCacheManagerFactory();

    private OrderCacheManagerFactory() {
    }
    private static Log log = LogFactory.getLog(OrderCacheManagerFactory.class);

    public static OrderCacheManagerFactory getOrderCacheManagerFactory() {
        return factory;
    }

    public OrderCacheManager createOrderCacheManager() {
        MetaData metaData = MetaDataManager.getMetaData();
        String cacheImpl = metaData.getParameter(OrderCacheManager.class.getName());

        if (log.isDebugEnabled()) {
            log.debug("Configuring OrderCacheManager [" + cacheImpl + "]");
        }
        try {
            if (cacheImpl != null) {
                // The cast sits inside the try, so a ClassCastException is caught too and falls
                // through to the default below.
                return (OrderCacheManager) Class.forName(cacheImpl).newInstance();
            }
        } catch (Exception e) {
            log.error("Failed to initialize OrderCacheManager " + cacheImpl + ". Defaulting to JBossOrderCacheManager", e);
        }
        return new JBossOrderCacheManager();
    }
}
