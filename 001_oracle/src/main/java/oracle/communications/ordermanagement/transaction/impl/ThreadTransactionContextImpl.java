package oracle.communications.ordermanagement.transaction.impl;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.j2ee.TransactionContext;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlanGuard;
import oracle.communications.ordermanagement.util.cache.EvictionGuard;

import org.apache.commons.collections4.Factory;
import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.collections4.map.LazyMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract base class for thread based transaction context. This
 * context can be used for local or external transaction.
 * 
 *
 */
public abstract class ThreadTransactionContextImpl implements TransactionContext
{
    
    /**
     * System property that disables the order update lock when set to true.
     * <p>
     * This flag is recognized only on system property level. For example,
     * "-Dosm.disable.update.lock=true".
     */
    private static final String DISABLE_ORDER_UPDATE_LOCK = "osm.disable.update.lock";

    /**
     * To control if an order that is part of a transaction is locked. If the setting of this property
     * is not set, a default true is used.
     * <p>
     * The System property will override the setting of this property.
     * @see #DISABLE_ORDER_UPDATE_LOCK
     */
    private static final String ORDER_UPDATE_LOCK_PARAM = "oracle.communications.ordermanagement.transaction.order.lock";

    /**
     * Defines the maximum wait time in milliseconds that a transaction will wait to acquire an order
     * lock before giving up.
     */
    private static final String MAX_ORDER_LOCK_WAITTIME_PARAM = "oracle.communications.ordermanagement.transaction.order.lock.waittime";

    // The orderIdLocks instance is used to modify an order in the DB in a mutually exclusive manner.

    
    /**
     * The standard initial wait time for acquiring an order lock in milliseconds
     */
    private static final int MAX_LOCK_WAIT_MILLIS = 3000;

    // Maximum lock references we want to hold
    private static final int MAX_ORDER_LOCKS = 100;

    private static final Log LOG = LogFactory.getLog(ThreadTransactionContextImpl.class);

    /** Thread safe transaction id counter */
    private static transient AtomicLong idValue = new AtomicLong();

    /**
     * Maps the locks by order id
     */
    private static final Map<Long, Lock> orderIdLocks = Collections.synchronizedMap(
            LazyMap.lazyMap(new LRUMap(MAX_ORDER_LOCKS), // hang on to x number of locks, release older ones
                    new Factory<ReentrantLock>() {
                        @Override
                        public ReentrantLock create() {
                            // LazyMap creates a new lock the first time an order id is looked up,
                            // so get() never returns null.
                            return new ReentrantLock();
                        }
                    }));

    // 
    // The order lock held by this transaction, acquired in markForUpdate()
    private ReentrantLock currentLock = null;

    /*
     * (non-Javadoc)
     * @see com.brivanex.oms.j2ee.TransactionContext#onTransactionCompleted()
     */
    @Override
    public void onTransactionCompleted() {
        // Shared order references and orchestration plans are released by transaction id before
        // the order lock is let go.
        long ordersReleased = EvictionGuard.instance().releaseAllShared(getId());
        if (LOG.isDebugEnabled()) {
            LOG.debug("Orders release count[" + ordersReleased + "] from transaction[" + getId() + "]");
        }
        // Release all orchestration plans acquired in this transaction
        long orchestrationPlansReleased = OrchestrationPlanGuard.instance().releaseAll(getId());
        if (LOG.isDebugEnabled()) {
            LOG.debug("Orchestration plan release count[" + orchestrationPlansReleased + "] from transaction["
                    + getId() + "]");
        }

        // Release the lock
        if (currentLock != null && currentLock.isLocked()) {
            // The thread that completes the transaction may not be the one that locked the order,
            // and only the owning thread may unlock a ReentrantLock.
            if (currentLock.isHeldByCurrentThread()) {
                // current thread owns this lock
                currentLock.unlock();
            } else {
                // This removes the map entry that holds this lock, so a fresh lock is used for the order.
                orderIdLocks.values().remove(currentLock);
            }
            currentLock = null;
        }
    }

    protected static AtomicLong getIdValue() {
        return idValue;
    }

    /*
     * (non-Javadoc)
     * @see com.brivanex.oms.j2ee.TransactionContext#beforeCompletion()
     */
    @Override
    public void beforeCompletion() {
        // Touch the cached orders that were part of this transaction before it completes
        Collection<Long> ordersInTransaction = EvictionGuard.instance().getAllShared(getId());
        for (Long order : ordersInTransaction) {
            try {
                if(LOG.isDebugEnabled()){
                    LOG.debug("Touching cached order[" + order + "] in transaction[" + getId() + "]");
                }
                // This call is made only to mark the cached order as recently used; its result is
                // ignored and a failure is only logged.
                OrderViewAndData.isOrderInCache(order);
            } catch (OMSException e) {
                LOG.warn("Attempt to check if order[" + order + "] for transaction[" + getId() + "] is in cache failed.", e);
            }
        }
    }

    /**
     * Marks the specified order as being the "current" order. Algorithm is to lock the
     * specified order and at the end of the transaction (at onTransactionCompleted() time)
     * release the lock on it. 
     * 
     * @param orderId the id of the order to lock
     */
    public void markForUpdate(long orderId) {
        // The system property takes priority; when it is true the configuration parameter is never
        // read.
        boolean sysDisableUpdateLock = Boolean.getBoolean(DISABLE_ORDER_UPDATE_LOCK);
        if (!sysDisableUpdateLock) {
            MetaData metaData = MetaDataManager.getMetaData();
            // Check the configuration parameter for order locking
            boolean configEnableUpdateLock = metaData.getParameterAsBoolean(
                    ORDER_UPDATE_LOCK_PARAM,
                    true);

            if (configEnableUpdateLock) {

                // The default wait is 3000 ms when the parameter is not set.
                int lockWaitTime = metaData.getParameterAsInt(
                        MAX_ORDER_LOCK_WAITTIME_PARAM,
                        MAX_LOCK_WAIT_MILLIS);

                // If we were in the middle of a previous order, unlock it
                if (currentLock != null && currentLock.isLocked()) {
                    if (currentLock.isHeldByCurrentThread()) {
                        // The current thread owns this lock, unlock moving to next cycle.
                        currentLock.unlock();
                    } else {
                        // This lock is not held by the thread; drop it so a fresh one is used.
                        orderIdLocks.values().remove(currentLock);
                    }
                    currentLock = null;
                }

                // Locking one order id twice from the same thread succeeds because the lock is
                // reentrant, but only one unlock is done at completion.
                currentLock = (ReentrantLock) orderIdLocks.get(new Long(orderId));

                try {
                    // On a timeout or an interrupt currentLock becomes null, and processing
                    // continues without the lock instead of failing.
                    boolean acquired = currentLock.tryLock(lockWaitTime, TimeUnit.MILLISECONDS);
                    if (!acquired) {
                        LOG.warn("Failed to acquire lock after " + lockWaitTime + " ms.");
                        currentLock = null;
                    }
                } catch (InterruptedException ex) {
                    // The interrupt is logged but the thread's interrupt flag is not restored.
                    LOG.warn("Unexpected interrupt while acquiring lock. " + ex, ex);
                    currentLock = null;
                }
            }
        }
    }
}
