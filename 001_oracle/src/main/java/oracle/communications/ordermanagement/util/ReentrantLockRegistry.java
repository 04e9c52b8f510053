package oracle.communications.ordermanagement.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registry for thread-safe methods, using unique ids.
 */
public class ReentrantLockRegistry<K> {

    private static final Log LOG = LogFactory.getLog(ReentrantLockRegistry.class);

    // the reentrant lock will *ALWAYS* be fair
    private final static boolean FAIR_POLICY = true;

    /**
     * There is at most one lock per key. Entries are added on first acquire and removed when the
     * lock is released with no holder and no waiters.
     */
    private final ConcurrentHashMap<K, ReentrantLock> lockRegistry = new ConcurrentHashMap<K, ReentrantLock>();

    /**
     * Acquires the reentrantLock for this lockIdentifier. Until the lock has been
     * released by the same thread, any other thread attempting to acquire
     * this lock will block. If the lock is already held by the current thread,
     * nothing will happen and it is up to the calling Thread to release the lock
     *
     * @param lockIdentifier the lock identifier
     */
    public void acquireLock(K lockIdentifier) {

        // On re-entry the method returns without calling lock(), so the hold count does not go up.
        // A single releaselock then fully unlocks, however many times acquireLock was called.
        if (isLockHeldByCurrentThread(lockIdentifier)) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Aquiring lock [%s] (lock already held by current thread) --- " +
                        "Thread=[%s], WaitQueue size=[%s]", lockIdentifier,
                        Thread.currentThread(), lockRegistry.get(lockIdentifier).getQueueLength()));
            }

            return;
        }

        // lock has not be acquired yet --- check if the lock object exists in the registry, if not, create it
        // to make the operations safe about thread synchronization, we need to make sure that we put in the
        // registry only the first lock object that successfully put the initial object
        ReentrantLock lock = new ReentrantLock(FAIR_POLICY);
        // putIfAbsent makes sure all racing threads end up sharing the first lock that was stored.
        final ReentrantLock existingLock = lockRegistry.putIfAbsent(lockIdentifier, lock);
        if (existingLock != null) {
            // we are not the first thread to put the new lock object; use the one that won
            lock = existingLock;
        }

        // lock using the acquired lock
        lock.lock();
        // a lock removed from the registry before we obtained it no longer guards this key; try again
        if (lockRegistry.get(lockIdentifier) != lock) {
            lock.unlock();
            acquireLock(lockIdentifier);
            return;
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Aquiring lock [%s] --- Thread=[%s], WaitQueue size=[%s]",
                    lockIdentifier, Thread.currentThread(), lock.getQueueLength()));
        }
    }

    /**
     * Releases the reentrantLock associated with this lockIdentifier. It is important
     * that the thread unlocks the same number of times it locked.
     * If the current thread is the last thread holding a lock on the resource, also removes the
     * lock from the registry
     *
     * @param lockIdentifier
     */
    @SuppressWarnings("Duplicates")
    public void releaselock(K lockIdentifier) {

        // A key that is missing, because it was never acquired or has already been removed, is an
        // IllegalArgumentException. Releasing a lock the current thread does not hold throws
        // IllegalMonitorStateException from unlock().
        ReentrantLock lock = lockRegistry.get(lockIdentifier);

        if (lock == null)
            throw new IllegalArgumentException(String.format("Unable to unlock [%s] -- Key not found", lockIdentifier));

        if (LOG.isTraceEnabled())
            LOG.trace(String.format("Unlocking lock [%s] --- with a waiting queue of [%s]", lockIdentifier, lock.getQueueLength()));

        // Get rid of the lock if it is unused (no other thread waits for it), while still holding it
        if ((lock.getHoldCount() == 1) && (lock.getQueueLength() == 0)) {
            if (LOG.isTraceEnabled())
                LOG.trace(String.format("Removing lock [%s] from registry (no other thread needs it)", lockIdentifier));
            // The lock is removed while still held. A thread that locks this removed instance
            // afterwards finds it no longer registered and retries with a fresh one.
            lockRegistry.remove(lockIdentifier, lock);
        }

        lock.unlock();
    }

    /**
     * Release all locks held by this manager
     */
    protected void releaseAllLocks() {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Releasing all locks...."));
        }
        // Each key gets one release attempt from the calling thread. A lock held by another thread
        // makes unlock() throw and stops the loop.
        for (K lockIdentifier : lockRegistry.keySet()) {
            releaselock(lockIdentifier);
        }
    }

    /**
     * Release all locks of this manager held by the current thread
     */
    public void releaseAllLocksFromCurrentThread() {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Releasing current thread locks...."));
        }
        for (K lockIdentifier : lockRegistry.keySet()) {
            // A lock is released only when the current thread owns it. Because acquireLock never
            // nests, a single release is enough for each lock.
            if (isLockHeldByCurrentThread(lockIdentifier)) {
                releaselock(lockIdentifier);
            }
        }
    }


    /**
     * Query if lock exists
     * @param lockIdentifier
     * @return true if lock exists, false otherwise
     */
    public boolean lockExists(K lockIdentifier) {
        return lockRegistry.containsKey(lockIdentifier);
    }

    /**
     * Returns the number of threads waiting to acquire this reentrantLock.
     * @param lockIdentifier
     * @return the number of threads waiting to acquire this reentrantLock
     */
    @SuppressWarnings("unused")
    public int getQueueLength(K lockIdentifier) {
        ReentrantLock lock = lockRegistry.get(lockIdentifier);
        if (lock == null) return 0;
        return lock.getQueueLength();
    }

    /**
     * Returns true if the current thread is the current owner of this
     * reentrantLock
     *
     * @param lockIdentifier
     * @return true if current thread is owner of this resourceId
     */
    public boolean isLockHeldByCurrentThread(K lockIdentifier) {
        ReentrantLock lock = lockRegistry.get(lockIdentifier);
        if (lock == null) return false;
        return lock.isHeldByCurrentThread();
    }

    /**
     * @return Number of locks held by current thread
     */
    public int numberOfLocksHeldByCurrentThread() {
        int count = 0;
        for (ReentrantLock lock : lockRegistry.values()) {
            if (lock.isHeldByCurrentThread())
                count++;
        }
        return count;
    }

    @Override
    public String toString() {
        return String.format("ReentrantLockRegistry size=[%s] #held by current thread=[%s]",
                lockRegistry.size(), numberOfLocksHeldByCurrentThread());
    }

}
