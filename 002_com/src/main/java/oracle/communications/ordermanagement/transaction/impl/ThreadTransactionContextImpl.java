package oracle.communications.ordermanagement.transaction.impl;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import oracle.communications.ordermanagement.javaee.TransactionContext;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlanGuard;
import oracle.communications.ordermanagement.util.cache.EvictionGuard;

import org.apache.commons.collections4.Factory;
import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.collections4.map.LazyMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base for per-thread transaction contexts: at completion it releases the shared orders and
 * orchestration plans held for getId(), and it can serialize updates to one order through a
 * per-order lock.
 */
public abstract class ThreadTransactionContextImpl implements TransactionContext {

   private static final String DISABLE_ORDER_UPDATE_LOCK = "osm.disable.update.lock";

   private static final String ORDER_UPDATE_LOCK_PARAM =
         "oracle.communications.ordermanagement.transaction.order.lock";

   private static final String MAX_ORDER_LOCK_WAITTIME_PARAM =
         "oracle.communications.ordermanagement.transaction.order.lock.waittime";

   private static final int MAX_LOCK_WAIT_MILLIS = 3000;

   private static final int MAX_ORDER_LOCKS = 100;

   private static final Log LOG = LogFactory.getLog(ThreadTransactionContextImpl.class);

   private static transient AtomicLong idValue = new AtomicLong();
   /**
    * One lock per order id, shared by all contexts. LazyMap creates a ReentrantLock on the first
    * get; LRUMap keeps at most 100 entries and drops the least recently used one. A lock still in
    * use can be dropped, and a later get then hands out a new lock. The synchronized wrapper is
    * needed because both maps are unsynchronized and a lazy get also writes.
    */
   private static final Map<Long, Lock> orderIdLocks = Collections.synchronizedMap(
         LazyMap.lazyMap(new LRUMap<Long, Lock>(MAX_ORDER_LOCKS),
               new Factory<ReentrantLock>()
               {
                  @Override
                  public ReentrantLock create()
                  {
                     return new ReentrantLock();
                  }
               }));

   /**
    * The lock this context took in markForUpdate; null when none is held, when the wait timed out
    * or when the wait was interrupted.
    */
   private ReentrantLock currentLock = null;

   /**
    * Releases everything the transaction held. The guards are released first, then the order lock.
    */
   @Override
   public void onTransactionCompleted()
   {
      //Remove shared orders
      long ordersReleased = EvictionGuard.instance().releaseAllShared(getId());
      if (LOG.isDebugEnabled()) {
         LOG.debug("Orders release count[" + ordersReleased + "] from transaction["
               + getId() + "]");
      }

      //Remove shared orchestration plans
      long orchestrationPlansReleased = OrchestrationPlanGuard.instance().releaseAll(getId());

      if (LOG.isDebugEnabled()) {
         LOG.debug("Orchestration plan release count[" + orchestrationPlansReleased + "] from transaction["
               + getId() + "]");
      }

    /*
     * The ReentrantLock should always be released by the thread waiting for the lock not by the thread that requested
     * the lock
     */
      if (currentLock != null && currentLock.isLocked()) {
         // ReentrantLock.unlock throws IllegalMonitorStateException when the calling thread is not
         // the owner. In that case the map entry is removed instead, so the next get for that key
         // creates a new lock.
         if (currentLock.isHeldByCurrentThread()) {
            currentLock.unlock();
         }
         else {
            // This removes the map entry that holds this lock, so a fresh lock is used for the order.
            orderIdLocks.values().remove(currentLock);
         }
         currentLock = null;
      }
   }

   /**
    * Shared counter, presumably for subclasses to draw transaction ids from.
    */
   protected static AtomicLong getIdValue()
   {
      return idValue;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void beforeCompletion()
   {
      Collection<Long> ordersInTransaction = EvictionGuard.instance().getAllShared(getId());
      for (Long order : ordersInTransaction) {
         try {
            if (LOG.isDebugEnabled()) {
               LOG.debug("Touching cached order[" + order + "] in transaction[" + getId() + "]");
            }
            //The result is not needed; the check touches the cached order so that it
            //is not evicted from the cache in the remainder of the transaction.
            OrderViewAndData.isOrderInCache(order);
         }
         catch (OMSException e) {
            LOG.warn("Attempt to check if order["
                  + order + "] for transaction[" + getId() + "] is in cache failed.", e);
         }
      }
   }

   /**
    * Mark an order as 'for update', this will cause a lock to be obtained by other threads before acting on this
    * order. This lock should be helpful to prevent race condition/constraint violations due to
    * updating the same order in 2 transactions. By applying this method before updating an order, we should ensure
    * that the other transaction will wait for the lock to be released to run its own update.
    * @param orderId the order to be update locked
    */
   public void markForUpdate(long orderId)
   {
      // When the system property is "true", no lock is taken at all. The metadata parameter can
      // also turn locking off, and locking is on when that parameter is absent.
      boolean sysDisableUpdateLock = Boolean.getBoolean(DISABLE_ORDER_UPDATE_LOCK);
      if (!sysDisableUpdateLock) {
         //assume that if the value cannot be retrieved, the lock is enabled
         MetaData metaData = MetaDataManager.getMetaData();
         boolean configEnableUpdateLock = metaData.getParameterAsBoolean(ORDER_UPDATE_LOCK_PARAM, true);
         if (configEnableUpdateLock) {
            // Wait time in milliseconds; 3000 when the parameter is not set.
            int lockWaitTime = metaData.getParameterAsInt(MAX_ORDER_LOCK_WAITTIME_PARAM, MAX_LOCK_WAIT_MILLIS);
            // A context holds at most one order lock, so any earlier lock is given up before the
            // new one is requested.
            if (currentLock != null && currentLock.isLocked()) {
               //The lock should always be released by the thread waiting for the lock not by the thread that
               //requested the lock.
               if (currentLock.isHeldByCurrentThread()) {
                  currentLock.unlock();
               }
               else {
                  orderIdLocks.values().remove(currentLock);
               }
               currentLock = null;
            }
            // The cast is needed because the map is typed as Lock. The lazy factory means the
            // result is never null.
            currentLock = (ReentrantLock) orderIdLocks.get(new Long(orderId));
            try {
               // On timeout or interrupt the method returns normally with no lock held, and the
               // update then proceeds without the lock. Callers get no signal of this.
               boolean acquired = currentLock.tryLock(lockWaitTime, TimeUnit.MILLISECONDS);
               if (!acquired) {
                  LOG.warn("Failed to acquire lock after " + lockWaitTime + " ms.");
                  currentLock = null;
               }
            }
            catch (InterruptedException ex) {
               LOG.warn("Unexpected interrupt while acquiring lock. " + ex, ex);
               currentLock = null;
            }
         }
      }
   }
}
