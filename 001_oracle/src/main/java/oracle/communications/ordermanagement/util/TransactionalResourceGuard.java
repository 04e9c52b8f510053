package oracle.communications.ordermanagement.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Guards the access to a resource taking in to account transaction. As described in {@link ResourceGuard}, a resource
 * specified by {@code <R>} can either be requested in a shared or exclusive mode. This class provides wrapper methods
 * that additionally keep track of which transaction holds which resource, and how many times in shared mode.
 * 
 * <p>
 * In order to track transactions, a requester is designated by an instance of {@code <T>}.
 * </p>
 */
public class TransactionalResourceGuard<T, R> extends ResourceGuard<R>
{
	private static final Log LOG = LogFactory.getLog(TransactionalResourceGuard.class);

	/**
	 * Skip list maps need transaction and resource types that are mutually Comparable or this
	 * throws a ClassCastException on insert.
	 */
	private final java.util.Map<T, java.util.Map<R, Long>> resourceSharedLockOwnedByTransaction =
		new ConcurrentSkipListMap<T, java.util.Map<R, Long>>();
	private final java.util.Map<T, java.util.Map<R, Long>> resourceExclusiveLockOwnedByTransaction =
		new ConcurrentSkipListMap<T, java.util.Map<R, Long>>();

	private static final String CONCURRENCY_LEVEL_PARAM =
		"oracle.communications.ordermanagement.util.TransactionalResourceGuard.ConcurrencyLevel";
	/**
	 * Clamped to the range 1000 to 10000000; a value that cannot be parsed falls back to 1000 with
	 * a warning.
	 */
	private static int CONCURRENCY_LEVEL = 1000;
	static {
		try {
			CONCURRENCY_LEVEL =
				Integer.valueOf(System.getProperty(CONCURRENCY_LEVEL_PARAM, String.valueOf(CONCURRENCY_LEVEL)));
			if (CONCURRENCY_LEVEL < 1000) {
				CONCURRENCY_LEVEL = 1000;
			} else if (CONCURRENCY_LEVEL > 10000000) {
				CONCURRENCY_LEVEL = 10000000;
			}
		} catch (Exception x) {
			LOG.warn(x.getMessage(), x);
			CONCURRENCY_LEVEL = 1000;
		}
	}
	
	public TransactionalResourceGuard()
	{
		this(CONCURRENCY_LEVEL);
	}
	
	public TransactionalResourceGuard(final int concurrencyLevel)
	{
		super(concurrencyLevel);
	}

	/**
	 * Calls {@link ResourceGuard#acquireShared(Object)} and then records that {@code resource} is shared locked by
	 * {@code transaction}, incrementing the count of shared locks this transaction holds on it.
	 * 
	 * @param transaction
	 *            The transaction requesting access to {@code resource} in a shared mode.
	 * @param resource
	 *            The resource to acquire.
	 */
	public void acquireShared(final T transaction, final R resource)
	{
		// The guard lock is taken before bookkeeping, so while this method runs the guard may be
		// held without being recorded yet.
		acquireShared(resource);
		java.util.Map<R, Long> resourcesOwnedByThisTransaction =
			this.resourceSharedLockOwnedByTransaction.get(transaction);
		// Get then put is not atomic; two threads using the same transaction at once could each
		// create a map, and one map's counts would be lost.
		if (resourcesOwnedByThisTransaction == null) {
			resourcesOwnedByThisTransaction = new ConcurrentSkipListMap<R, Long>();
			this.resourceSharedLockOwnedByTransaction.put(transaction, resourcesOwnedByThisTransaction);
		}
		final Long sharedLockCountForThisTransaction = resourcesOwnedByThisTransaction.get(resource);
		if (sharedLockCountForThisTransaction == null) {
			resourcesOwnedByThisTransaction.put(resource, new Long(1));
		} else {
			// Counts the re-entrant shared acquisitions, so a transaction must release once per
			// acquire.
			resourcesOwnedByThisTransaction.put(resource, new Long(sharedLockCountForThisTransaction + 1));		}
		
		if(LOG.isDebugEnabled()) {
			LOG.debug("Acquired shared lock on resource[" + resource + "] lockIndex[" + lockIndex(resource.hashCode()) + "] on transaction[" + transaction + "] count is[" + resourcesOwnedByThisTransaction.get(resource) + "]");
		}
	}

	/**
	 * Release one shared lock the given {@code transaction} holds on {@code resource}. For other transactions,
	 * {@code resource} may still be locked.
	 * 
	 * @param transaction
	 *            The transaction trying to release its lock to {@code resource}.
	 * @param resource
	 *            The resource to release.
	 * @return {@code true} if the shared lock was released, {@code false} otherwise.
	 */
	public boolean releaseShared(final T transaction, final R resource)
	{
		boolean result = false;
		final java.util.Map<R, Long> resourcesOwnedByThisTransaction =
			this.resourceSharedLockOwnedByTransaction.get(transaction);
		if (MapUtils.isNotEmpty(resourcesOwnedByThisTransaction)) {
			// Removed first and put back only if the guard release succeeds and more than one
			// remains, so a failed release drops the whole count.
			final Long currentCount = resourcesOwnedByThisTransaction.remove(resource);
			result = currentCount != null && releaseShared(resource);
			// A null count here, for a resource this transaction never shared, leaves the guard
			// untouched.
			if (result && currentCount > 1) {
				resourcesOwnedByThisTransaction.put(resource, new Long(currentCount - 1));
			}
			if (MapUtils.isEmpty(resourcesOwnedByThisTransaction)) {
				this.resourceSharedLockOwnedByTransaction.remove(transaction);
			}
		}

		return result;
	}

	/**
	 * Release all shared locks owned by the given {@code transaction}.
	 * 
	 * @param transaction
	 *            The transaction which shared locked resources will be released
	 * @return The number of shared locks released.
	 */
	public long releaseAllShared(final T transaction)
	{
		long result = 0;
		final java.util.Map<R, Long> resourcesOwnedByThisTransaction =
			this.resourceSharedLockOwnedByTransaction.remove(transaction);
		if(LOG.isDebugEnabled()) {
			LOG.info("Releasing all shared lock for transaction[" + transaction + "] resource count[" + (resourcesOwnedByThisTransaction == null ? 0 : resourcesOwnedByThisTransaction.size()) + "]");
		}
		if (MapUtils.isNotEmpty(resourcesOwnedByThisTransaction)) {
			for (R resource : resourcesOwnedByThisTransaction.keySet()) {
				final Long currentCount = resourcesOwnedByThisTransaction.get(resource);
				// Releases once per recorded acquisition; for example a count of 3 calls
				// releaseShared three times.
				for (long counter = 0; counter < (currentCount == null ? 1 : currentCount); counter++) {
					if (releaseShared(resource)) {
						result++;
					}
					if(LOG.isDebugEnabled()) {
						LOG.info("Release shared lock on resource[" + resource + "] with lockIndex[" + lockIndex(resource.hashCode()) + "] on transaction[" + transaction + "]");
					}
				}
			}
		}

		return result;
	}

	/**
	 * @param transaction
	 *            The transaction which shared locked resources will be returned
	 * @return A collection of resources {@code transaction} has acquired in a shared mode.
	 */
	public Collection<R> getAllShared(T transaction)
	{
		final java.util.Map<R, Long> resourcesOwnedByThisTransaction =
			this.resourceSharedLockOwnedByTransaction.get(transaction);
		if (MapUtils.isNotEmpty(resourcesOwnedByThisTransaction)) {
			return new ArrayList<R>(resourcesOwnedByThisTransaction.keySet());
		}
		return Collections.emptyList();
	}

	/**
	 * Override the tryAcquire(resource) methods in order to analyze locks if the resource can't be acquired.
	 * 
	 * @see oracle.communications.ordermanagement.util.ResourceGuard#tryAcquire(java.lang.Object, long,
	 *      java.util.concurrent.TimeUnit)
	 */
	@Override
	public boolean tryAcquire(final R resource, final long time, final TimeUnit timeUnit)
		throws InterruptedException
	{
		// Diagnosis only runs on failure and only over shared-lock records; exclusive holders are
		// not listed.
		final boolean result = super.tryAcquire(resource, time, timeUnit);
		if (!result && LOG.isWarnEnabled()) {
			final Collection<T> transactionsOwningThisResource = new ArrayList<T>();
			for (T transaction : this.resourceSharedLockOwnedByTransaction.keySet()) {
				final java.util.Map<R, Long> resources = this.resourceSharedLockOwnedByTransaction.get(transaction);
				if (MapUtils.isNotEmpty(resources)) {
					final Long count = resources.get(resource);
					if (count != null) {
						transactionsOwningThisResource.add(transaction);
					}
				}
			}
			StringBuilder output = new StringBuilder();
			for (T transaction : transactionsOwningThisResource) {
				output.append(transaction + " ");
			}
			LOG.warn("Timed out waiting for resource[" + resource + "] as it is currently locked by transactions["+ output + "]");
			
			// Different resources can map to the same lock index, so a timeout may come from
			// another resource that shares a lock.
			final int lockIndexForThisResource = lockIndex(resource.hashCode());
			final Collection<T> transactionsOwningResourceWithSameIndex = new ArrayList<T>();
			final Collection<R> resourcesWithSameIndex = new ArrayList<R>();
			for (T transaction : this.resourceSharedLockOwnedByTransaction.keySet()) {
				final java.util.Map<R, Long> resources = this.resourceSharedLockOwnedByTransaction.get(transaction);
				if (MapUtils.isNotEmpty(resources)) {
					for (R res : resources.keySet()) {
						final int lockIndex = lockIndex(res.hashCode());
						if (lockIndexForThisResource == lockIndex) {
							transactionsOwningResourceWithSameIndex.add(transaction);
							resourcesWithSameIndex.add(res);
						}
					}
				}
			}
			output = new StringBuilder();
			for (T transaction : transactionsOwningResourceWithSameIndex) {
				output.append(transaction + " ");
			}
			StringBuilder resOutput = new StringBuilder();
			for (R res : resourcesWithSameIndex) {
				resOutput.append(res + " ");
			}
			LOG.warn("Timed out waiting for resource[" + resource + "] with lockIndex[" + lockIndexForThisResource + "]  is currently locked by transactions["+ output + "] by resources[" + resOutput.toString() + "] with same lockIndex");
			
		}

		return result;
	}

	/**
	 * Calls {@link #tryAcquire(Object, long, TimeUnit)} and, on success, keeps track of the transaction/resource
	 * relationship.
	 * 
	 * @param resource
	 * @param transaction
	 * @param time
	 * @param timeUnit
	 * @return {@code true} if the resource was acquired.
	 */
	public boolean tryAcquire(R resource, T transaction, final long time, final TimeUnit timeUnit)
		throws InterruptedException
	{
		// Calls the parent directly, so no diagnostics are logged when this variant times out.
		final boolean result = super.tryAcquire(resource, time, timeUnit);
		if (result) {
			// then add this transaction as one of the owners of this resource
			addResourceExclusiveLockOwnedByTransaction(transaction, resource);
		}

		return result;
	}
	
	private void addResourceExclusiveLockOwnedByTransaction(T transaction, R resource) {
		java.util.Map<R, Long> orchPlans = this.resourceExclusiveLockOwnedByTransaction.get(transaction);
		if (orchPlans != null) {
			// An exclusive hold is recorded as count 1 regardless of how many times it was
			// acquired, so releaseAll releases each resource once.
			orchPlans.put(resource, new Long(1));
		} else {
			final java.util.Map<R, Long> resourcesLockedByThisTransaction = new ConcurrentSkipListMap<R, Long>();
			this.resourceExclusiveLockOwnedByTransaction.put(transaction, resourcesLockedByThisTransaction);
			resourcesLockedByThisTransaction.put(resource, new Long(1));
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Added resource [" +  resource + "] to transaction[" + transaction + "]");
		}
	}
	
	/**
	 * Release all exclusive lock this {@code transaction} has set. 
	 * 
	 * @param transaction
	 * @return The number of resources released.
	 */
	public long releaseAll(final T transaction) {
		long result = 0;
		// Removed up front so the same transaction's locks cannot be released twice by concurrent
		// calls.
		final java.util.Map<R, Long> resourcesOwnedByThisTransaction = this.resourceExclusiveLockOwnedByTransaction.remove(transaction);
		if(MapUtils.isNotEmpty(resourcesOwnedByThisTransaction)) {
			for(R resource : resourcesOwnedByThisTransaction.keySet()) {
				 if(release(resource)) {
					 result++;
					 if(LOG.isDebugEnabled()) {
						 LOG.debug("Release lock on the resource[" + resource + "] in transaction[" +transaction + "]");
					 }
				 } else if(LOG.isWarnEnabled()){
					 LOG.warn("Did not release lock on resource [" + resource + "] in transaction[" +transaction + "]");
				 }
			}
		}
		
		return result;
	}

	/**
	 * Test if {@code transaction} has a shared lock on {@code resource}.
	 * 
	 * @param transaction
	 * @param resource
	 * @return
	 */
	public boolean hasSharedAcquired(final T transaction, final R resource)
	{
		final java.util.Map<R, Long> resourcesOwnedByThisTransaction =
			this.resourceSharedLockOwnedByTransaction.get(transaction);
		if(MapUtils.isNotEmpty(resourcesOwnedByThisTransaction) && resourcesOwnedByThisTransaction.containsKey(resource)) {
			return true;
		}
		return false;
	}
}
