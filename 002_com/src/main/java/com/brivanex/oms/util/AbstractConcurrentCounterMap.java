/*
 * Keeps one thread-safe long counter per derived key and creates each counter on first access.
 * Subclasses map each key K to a storage key KH through getHashedKey, so keys that map to the same
 * KH share one counter. Subclasses supply the starting value through getValueSeed and, optionally,
 * getMaxPersistedIndex. Both addAndGet and get create a missing counter starting at the larger of
 * the seed and the persisted index plus one. They use putIfAbsent, so concurrent first callers all
 * end up on the same counter.
 */
package com.brivanex.oms.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractConcurrentCounterMap<K,KH> {
    private final ConcurrentMap<KH, AtomicLong> counters;

    protected AbstractConcurrentCounterMap(final int initialCapacity, final float loadFactor, final int concurrencyLevel) {
        counters = new ConcurrentHashMap<KH, AtomicLong>(initialCapacity, loadFactor, concurrencyLevel);
    }

    protected long incrementAndGet(final K key) {
        return addAndGet(key, 1);
    }

    protected long decrementAndGet(final K key) {
        return addAndGet(key, -1);
    }

    protected long addAndGet(final K key, final long delta){
        final KH keyHash = getHashedKey(key);

        AtomicLong counter = counters.get(keyHash);
        // Example: seed 5 and persisted index 9 give a start of 10, so a first incrementAndGet
        // returns 11. If another thread installs a counter between get and putIfAbsent, this
        // candidate is discarded and the delta goes to the winning counter, so no update is lost.
        if (counter == null){
            // start from the larger of the value seed and the highest persisted index + 1
            AtomicLong newCandidateCounter = new AtomicLong(getValueSeed(key));
            AtomicLong newSafeCandidateCounter = new AtomicLong(getMaxPersistedIndex(key) + 1);
            AtomicLong  newCounter = new AtomicLong(Math.max(newCandidateCounter.get(), newSafeCandidateCounter.get()));
            AtomicLong oldCounter = counters.putIfAbsent(keyHash, newCounter);
            return (oldCounter == null ? newCounter : oldCounter).addAndGet(delta);
        }
        else {
            return counter.addAndGet(delta);
        }
    }

    public long get(final K key) {
        final KH keyHash = getHashedKey(key);

        AtomicLong counter = counters.get(keyHash);
        if (counter == null){
            AtomicLong newCandidateCounter = new AtomicLong(getValueSeed(key));
            AtomicLong newSafeCandidateCounter = new AtomicLong(getMaxPersistedIndex(key) + 1);
            AtomicLong  newCounter = new AtomicLong(Math.max(newCandidateCounter.get(), newSafeCandidateCounter.get()));
            AtomicLong oldCounter = counters.putIfAbsent(keyHash, newCounter);
            // Unlike addAndGet, a first read creates the counter without changing it, so it
            // returns the starting value itself.
            return (oldCounter == null ? newCounter : oldCounter).get();
        }
        else {
            return counter.get();
        }
    }

    /**
     * Returning 0 makes every new counter start at 1 or more unless the seed is larger.
     */
    protected long getMaxPersistedIndex(K key) {
        return 0;
    }

    /**
     * Returns the removed counter, or null if there was none; the next access seeds a fresh
     * counter from scratch.
     */
    public AtomicLong remove(final K key) {
        return counters.remove(getHashedKey(key));
    }

    protected abstract long getValueSeed(final K key);

    protected abstract KH getHashedKey(final K key);

    protected Set<KH> hashKeySet() {
        return counters.keySet();
    }

    public void clear() {
        counters.clear();
    }

    public boolean existsCounter(K key) {
        return counters.containsKey(getHashedKey(key));
    }
}
