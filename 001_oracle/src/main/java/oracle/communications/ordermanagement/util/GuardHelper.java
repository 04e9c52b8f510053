package oracle.communications.ordermanagement.util;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;

public class GuardHelper {

    /**
     * Locks the Lock during unguardedRunnable

     * @param unguardedRunnable
     *            The code to be locked on. No locks have been acquired on entry to this method.
     */
    public static void lockAndRun(Lock lock, Runnable unguardedRunnable) {
        // Acquire before try, so a failed lock never triggers unlock.
        lock.lock();
        try {
            unguardedRunnable.run();
        } finally {
            lock.unlock();
        }
    }
    /**
     * Locks the Lock during unguardedRunnable

     * @param unguardedRunnable
     *            The code to be locked on. No locks have been acquired on entry to this method.
     */
    public static boolean tryLockAndRun(Lock lock, Runnable unguardedRunnable) {
        if (lock.tryLock()) {
            try {
                unguardedRunnable.run();
            } finally {
                lock.unlock();
            }
            return true;
        }
        return false;
    }
    /**
     * Locks the Lock during unguardedRunnable

     * @param unguardedRunnable
     *            The code to be locked on. No locks have been acquired on entry to this method.
     * @throws InterruptedException
     */
    public static boolean tryLockAndRun(Lock lock, Runnable unguardedRunnable, long timeout, TimeUnit timeUnit) throws InterruptedException {
        if (lock.tryLock(timeout, timeUnit)) {
            try {
                unguardedRunnable.run();
            } finally {
                lock.unlock();
            }
            return true;
        }
        return false;
    }
    
    /**
     * Locks the Lock during unguardedCallable

     * @param unguardedCallable
     *            The code to be locked on. No locks have been acquired on entry to this method.
     */
    public static <V> V lockAndRun(Lock lock, Callable<V> unguardedCallable)
            throws Exception {
        lock.lock();
        try {
            return unguardedCallable.call();
        } finally {
            lock.unlock();
        }
    }
    /**
     * Locks the Lock during unguardedCallable

     * @param unguardedCallable
     *            The code to be locked on. No locks have been acquired on entry to this method.
     */
    public static <V> V lockAndRunNoChecked(Lock lock, Callable<V> unguardedCallable) {
        lock.lock();
        try {
            return unguardedCallable.call();
        } catch (Exception x) {
            // Checked exceptions are wrapped unchecked; the lock is still released.
            throw new RuntimeException(x.getMessage(), x);
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Locks the Lock during unguardedCallable

     * @param unguardedCallable
     *            The code to be locked on. No locks have been acquired on entry to this method.
     * @throws TimeoutException
     */
    public static <V> V tryLockAndRun(Lock lock, Callable<V> unguardedCallable, long timeout, TimeUnit timeUnit) throws Exception {
        if (lock.tryLock(timeout, timeUnit)) {
            try {
                return unguardedCallable.call();
            } finally {
                lock.unlock();
            }
        }
        // Timeout is reported as a TimeoutException rather than a false result, unlike the
        // Runnable variant.
        throw new TimeoutException();
    }
}
