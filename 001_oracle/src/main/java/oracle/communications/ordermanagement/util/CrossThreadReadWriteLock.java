package oracle.communications.ordermanagement.util;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The CrossThreadReadWriteLock allows acquiring a lock in one thread and releasing
 * in a different thread, which is not possible with the stock ReentrantReadWriteLock.
 * 
 * As with other locks:
 * - Writers wait for active writers and readers
 * - Readers wait for the active writer
 * 
 * Unlike other locks:
 * - Reentrant is allowed in the same thread only
 * 
 *
 */
public class CrossThreadReadWriteLock
	implements ReadWriteLock {
    
    
    // this is the latch
    CrossThreadSync sync;
    
    WriteLock writeLock;
    ReadLock readLock;
    
    public CrossThreadReadWriteLock() {
	sync = new CrossThreadSync();
	
	writeLock = new WriteLock();
	readLock = new ReadLock();
    }
    
    @Override
    public Lock readLock() {
	return readLock;
    }
    
    @Override
    public java.util.concurrent.locks.Lock writeLock() {
	return writeLock;
    }
    
    class WriteLock implements Lock {
	
	@Override
	public void lock() {
            sync.acquire(1);
        } 
	
	@Override
	public void lockInterruptibly() throws InterruptedException {
            sync.acquireInterruptibly(1);
	}
	
	
	@Override
	public Condition newCondition() {
	    return sync.newCondition();
	}
	
	
	@Override
	public boolean tryLock() {
	    return sync.tryAcquire(1);
	}
	
	
	@Override
	public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
	    return sync.tryAcquireNanos(1, unit.toNanos(time));
	}
	
	
	@Override
	public void unlock() {
	    sync.release(1);
	}
	
    }
    
    
    class ReadLock implements Lock {
	
	@Override
	public void lock() {
            sync.acquireShared(1);
        } 
	
	@Override
	public void lockInterruptibly() throws InterruptedException {
            sync.acquireSharedInterruptibly(1);
	}
	
	
	@Override
	public Condition newCondition() {
	    return sync.newCondition();
	}
	
	
	@Override
	public boolean tryLock() {
	    return sync.tryAcquireShared(1) >= 0;
	}
	
	
	@Override
	public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
	    return sync.tryAcquireSharedNanos(1, unit.toNanos(time));
	}
	
	
	@Override
	public void unlock() {
	    sync.releaseShared(1);
	}
	
    }

    static class CrossThreadSync extends AbstractQueuedSynchronizer {
	
	private static final long serialVersionUID = -7324739420675384420L;

	/*
	 * Read vs. write count extraction constants and functions.
	 * Lock state is logically divided into two unsigned shorts:
	 * The lower one representing the exclusive (writer) lock hold count,
	 * and the upper the shared (reader) hold count.
	 */

        static final int SHARED_LOCK_SHIFT   = 16;
        static final int SHARED_LOCK_UNIT    = (1 << SHARED_LOCK_SHIFT);
        /**
         * 65535 holds per kind; exceeding it throws Error.
         */
        static final int MAX_LOCK_COUNT     = (1 << SHARED_LOCK_SHIFT) - 1;
        static final int EXCLUSIVE_LOCK_MASK = (1 << SHARED_LOCK_SHIFT) - 1;

	/** Returns the number of shared holds represented in count  */
	static int sharedCount(int c)    { return c >>> SHARED_LOCK_SHIFT; }
	/** Returns the number of exclusive holds represented in count  */
	static int exclusiveCount(int count) { return count & EXCLUSIVE_LOCK_MASK; }

        public ConditionObject newCondition() {
            return new ConditionObject();
        }
        
        @Override
        protected boolean isHeldExclusively() {
            // While we must in general read state before owner,
            // we don't need to do so to check if current thread is owner
            return getExclusiveOwnerThread() == Thread.currentThread();
        }
        
	/**
	 * Checks for reentrant writelock, or same-thread-acquire-and-release.
	 */
	@Override
	protected boolean tryAcquire(int acquires) {
	    
	    Thread current = Thread.currentThread();
	    int totalCount   = getState();
	    int exclusiveCount = exclusiveCount(totalCount);
	    if (totalCount != 0) {
		// shared, or someone else exclusively holds lock
		if (exclusiveCount == 0 || !checkExclusiveThreadOwnership(current)) 
		    return false;
		// Applying exclusiveCount to acquires keeps the check within the low 16 bits.
		if (exclusiveCount + exclusiveCount(acquires) > MAX_LOCK_COUNT)
		    throw new Error("Maximum lock count exceeded");
	    }
	    // A lost CAS race returns false, so AQS queues the thread and retries.
	    if (!compareAndSetState(totalCount, totalCount + acquires)) 
		return false;
	    setExclusiveOwnerThread(current);
	    return true;
	}

	@Override
	protected int tryAcquireShared(int arg) {
	    Thread current = Thread.currentThread();
	    for (;;) {
		int totalCount = getState();
		int exclusiveCount = exclusiveCount(totalCount);
		
		// The writing thread may also take read holds; others are refused while a writer holds the
		// lock.
		if (exclusiveCount != 0 && !checkExclusiveThreadOwnership(current)) 
		    return -1;
		    
		if (sharedCount(totalCount) == MAX_LOCK_COUNT)
		    throw new Error("Maximum lock count exceeded");
		
		// Adds one shared hold, which is 65536 in the raw state.
		if (!compareAndSetState(totalCount, totalCount + SHARED_LOCK_UNIT)) 
		    continue;

		return 1;
	    }
	    
	}
        
	/**
	 * Checks if there is any other exclusive thread and head waiting
	 */
	private boolean isFirstQueuedExclusive() {
	    Thread firstQueued = getFirstQueuedThread();
	    
	    // null is possible is the queue is empty
	    // another possibility is that the current thread is the one enqueued
	    if (firstQueued == null || firstQueued == Thread.currentThread()) return false;
	       
	    
	    Collection<Thread> exclusiveThreads = getExclusiveQueuedThreads();
	    // null is possible if the queue only has shared waiting and no exclusive waiting
	    if (CollectionUtils.isNotEmpty(exclusiveThreads)) {
		if (firstQueued.equals(exclusiveThreads.iterator().next())) {
		    return true;
		}
	    }
	    
	    return false;
	}
	

	/**
	 * Returns whether the calling thread holds the exclusive lock.
	 */
	protected boolean checkExclusiveThreadOwnership(Thread callingThread) {
	    return (callingThread.equals(getExclusiveOwnerThread()));
	}
	
	@Override
	protected boolean tryRelease(int releases) {
	    // Only the owning thread may release the write lock, so the write lock is not
	    // cross-thread; only read holds can be released from another thread.
	    int nextCounter = getState() - releases;
	    
	    if (!checkExclusiveThreadOwnership(Thread.currentThread())) 
		throw new IllegalMonitorStateException();
	    // Ownership is cleared before the state is published, so a thread that sees state zero
	    // never sees the old owner.
	    if (exclusiveCount(nextCounter) == 0) {
		// lock released
		setExclusiveOwnerThread(null);
		setState(nextCounter);
		return true;
	    } 
		
	    // no actual release yet
	    setState(nextCounter);
	    return false;
	}
	
	@Override
	protected boolean tryReleaseShared(int arg) {
	    int totalCount;
	    int nextCounter;
	    for (;;) {
		totalCount = getState();
		nextCounter = totalCount - SHARED_LOCK_UNIT;
		// Releasing with no read holds throws rather than driving the count negative.
		if (nextCounter < 0) 
		    throw new IllegalMonitorStateException("Attemp to release lock that was not acquired");
		if (compareAndSetState(totalCount, nextCounter))
		    return nextCounter == 0;
	    }
	}
    }
}
