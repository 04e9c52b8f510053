package oracle.communications.ordermanagement.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Guards resources with a fixed pool of read/write locks, selected by the hash code of the resource.
 */
public class ResourceGuard<R> {

    private static final Log LOG = LogFactory.getLog(ResourceGuard.class);

    public static final int DEFAULT_CONCURRENCY_LEVEL = 1000;
    public static final int MAX_CONCURRENCY_LEVEL = 10000000;
    public static final int MIN_CONCURRENCY_LEVEL = 1000;

    private final ReadWriteLock[] rwLocks;

    private static final String CONCURRENCY_LEVEL_PARAM = "oracle.communications.ordermanagement.util.ResourceGuard.ConcurrencyLevel";
    /**
     * Always ends up between MIN_CONCURRENCY_LEVEL and MAX_CONCURRENCY_LEVEL once the static block
     * has run. A value that does not parse falls back to the default.
     */
    private static int CONCURRENCY_LEVEL = DEFAULT_CONCURRENCY_LEVEL;

    // read the concurrency level from the system property, clamped to the allowed range
    static {
        try {
            // For example, a property value of 500 is raised to 1000, 20000000 is lowered to
            // 10000000, and "abc" gives the default of 1000.
            CONCURRENCY_LEVEL = Integer.valueOf(System.getProperty(CONCURRENCY_LEVEL_PARAM, String.valueOf(DEFAULT_CONCURRENCY_LEVEL)));
            if (CONCURRENCY_LEVEL < MIN_CONCURRENCY_LEVEL) CONCURRENCY_LEVEL = MIN_CONCURRENCY_LEVEL;
            else if (CONCURRENCY_LEVEL > MAX_CONCURRENCY_LEVEL) CONCURRENCY_LEVEL = MAX_CONCURRENCY_LEVEL;
        } catch (Exception x) {
            LOG.warn(x.getMessage(), x);
            CONCURRENCY_LEVEL = DEFAULT_CONCURRENCY_LEVEL;
        }
    }

    /**
     * Instantiates a new Resource guard.
     *
     */
    public ResourceGuard() {
        this(CONCURRENCY_LEVEL);
    }

    /**
     * Instantiates a new Resource guard.
     *
     * @param concurrencyLevel the concurrency level
     */
    public ResourceGuard(int concurrencyLevel) {
        // The int constructor does no range check. A value of 1 or less leaves lockIndex with a
        // modulus of zero or less.
        LOG.info("Setting concurrency level of " + this.getClass().getName() + " to value[" + concurrencyLevel + "]");
        // There is a fixed pool of locks, so different resources whose indexes collide share one
        // lock and block each other.
        this.rwLocks = new ReadWriteLock[concurrencyLevel];

        for (int counter = 0; counter < concurrencyLevel; counter++) {
            rwLocks[counter] = createLock();
        }

    }

    /**
     * Gets the {@link ReadWriteLock} for the given resource
     *
     * @param resource the resource
     * @return the {@link ReadWriteLock} associated with this resource
     */
    public ReadWriteLock getLock(R resource) {
        return getLockForResource(resource);
    }

    /**
     * Acquire a reentrant read lock for the given resource. This method will cause the given
     * thread to wait until the lock is available in shared mode.
     * The lock will be need to be explicitly released by using {@link #releaseShared(Object)}
     *
     * @param resource the resource to acquire the shared mode
     */
    public void acquireShared(R resource) {
        getLockForResource(resource).readLock().lock();
    }

    /**
     * Tries to acquire a reentrant read lock for the given resource in shared mode.
     * <p>Acquires the lock if it is not held by another thread and
     * returns immediately with the value {@code true}.
     * If the current thread already holds this lock then the hold
     * count is incremented by one and the method returns
     * {@code true}.
     * </p>
     *
     * <p>If the lock is held by another thread then this method will wait until
     * either the lock is available in shared mode or until the specified
     * waiting time has elapsed. If the wait timed out the method returns
     * {@code false}.
     * </p>
     *
     * <p>If the time is less than or equal to zero, the method will not wait at all.</p>
     * The lock will be need to be explicitly released by using {@link #releaseShared(Object)}
     *
     * @param resource the resource to acquire the shared mode
     * @param time the time to wait for lock availability
     * @param timeUnit the {@link TimeUnit} units to wait for lock availability
     * @throws InterruptedException   if the current thread is interrupted while waiting for the lock.
     * @return {@code true} if the lock was free and was acquired by the current thread, or the lock was already held by the current thread; and {@code false} if the waiting time elapsed before the lock could be acquired.
     */
    public boolean tryAcquireShared(R resource, long time, TimeUnit timeUnit) throws InterruptedException {
        return getLockForResource(resource).readLock().tryLock(time, timeUnit);
    }

    /**
     * Tries to acquire a reentrant read lock for the given resource in shared mode without waiting.
     * <p>Acquires the lock if it is available in shared mode and
     * returns immediately with the value {@code true}.
     * Otherwise the method returns immediately with the value {@code false}.
     * </p>
     * The lock will be need to be explicitly released by using {@link #releaseShared(Object)}
     *
     * @param resource the resource to acquire the shared mode
     * @throws InterruptedException   if the current thread is interrupted while waiting for the lock.
     * @return {@code true} if the lock was acquired by the current thread; {@code false} otherwise.
     */
    public boolean tryAcquireShared(R resource) throws InterruptedException {
        return getLockForResource(resource).readLock().tryLock();
    }

    /**
     * Release shared.
     *
     * @param resource the resource
     * @return true if released, false otherwise
     */
    public boolean releaseShared(R resource) {
        // Any failure is reported as false and nothing is thrown, including when the lock was not
        // held.
        try {
            getLockForResource(resource).readLock().unlock();
            return true;
        } catch (Exception eatMe) {
            return false;
        }
    }

    /**
     * Tries to acquire the lock for the given resource without waiting. If acquired, the lock will be need to be
     * explicitly released by using {@link #release(Object)}
     *
     * @param resource the resource
     * @return {@code true} if the lock was acquired, {@code false} otherwise
     */
    public boolean tryAcquire(R resource) {
        return getLockForResource(resource).writeLock().tryLock();
    }

    /**
     * Try to acquire the resource lock for a fixed amount of "time" using the specified
     * "timeUnit" as a unit of time. If the lock wasn't acquired, the attempt timed out therefore it returns false
     *
     * @param resource the resource to lock
     * @param time     the time to try to acquire
     * @param timeUnit the time unit of time which is used as the unit of time for the try
     * @throws InterruptedException
     * @return {@code true} if the lock was free and was acquired by the current thread, or the lock was already held by the current thread; and {@code false} if the waiting time elapsed before the lock could be acquired.
     */
    @SuppressWarnings("unused")
    public boolean tryAcquire(R resource, long time, TimeUnit timeUnit) throws InterruptedException {
        boolean result = getLockForResource(resource).writeLock().tryLock(time, timeUnit);
        if (!result && LOG.isWarnEnabled()) {
            // The resource must not be null, because hashCode() is called both here and for the
            // lock lookup.
            LOG.warn("Timed out waiting for lock for resource[" + resource + "] lockIndex[" + lockIndex(resource.hashCode()) + "] time[" + time + "] timeUnit[" + timeUnit + "]");
        }
        return result;
    }

    /**
     * Acquire a reentrant lock for the given resource. This method will cause the given
     * thread to wait until the lock is available. Once available, the calling thread
     * will be able to lock the same resource  "nested level" number of times while
     * others that are waiting on the same resource will have to wait until this
     * thread releases the lock.
     *
     * @param resource the resource to lock
     */
    public void acquire(R resource) {
        getLockForResource(resource).writeLock().lock();
    }

    /**
     * Release.
     *
     * @param resource the resource
     * @return true if released, false otherwise
     */
    public boolean release(R resource) {
        try {
            getLockForResource(resource).writeLock().unlock();
            return true;
        } catch (Exception eatMe) {
            return false;
        }
    }

    /**
     * Gets the ReadWrite lock for the given resource
     *
     * @param resource the resource to lock
     * @return the associated ReadWriteLock for this resource
     */
    private ReadWriteLock getLockForResource(R resource) {
        // Two equal resources always map to the same lock only if their hashCode values are
        // consistent with equals.
        return rwLocks[lockIndex(resource.hashCode())];
    }

    /**
     * Creates an empty {@link ReadWriteLock}.
     * The new lock is in the unlocked state
     *
     * @return the read write lock
     */
    protected ReadWriteLock createLock() {
        return new CrossThreadReadWriteLock();
    }

    /**
     * Hook for rehashing the hashcode of a given key; currently returns the hashcode unchanged
     *
     * @param hash hashcode of a given key
     * @return int the hash value used to select a lock
     */
    private static int reHash(int hash) {
        return hash;
    }

    /**
     * Gets the index in the array of lock corresponding to a given hashcode
     *
     * @param hash the hashcode of a given key
     * @return the index of the corresponding ReadWrite lock, within the array of locks
     */
    protected int lockIndex(int hash) {
        // The modulus is length - 1, so the last lock in the array is never chosen. With 1000
        // locks, a hash of 1999 gives index 1 and a hash of -5 gives index 5. Math.abs keeps
        // negative remainders in range.
        return Math.abs(reHash(hash) % (rwLocks.length - 1));
    }

}
