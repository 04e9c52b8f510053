/*
 * Holds partitioning realms in a list-backed Set and finds the realm that applies to a cartridge,
 * order type and logical domain. Realms are added while the set is open, with ORDER-type realms
 * kept ahead of the rest so that matching lookups try them first. Calling seal freezes the list,
 * seals each realm and takes a snapshot of the enabled ones. From then on, multi-key lookups go
 * through a concurrent cache of enabled results that counts hits and misses. Lookups by id,
 * mnemonic or old name scan the list in order and return the first match.
 */
package oracle.communications.ordermanagement.model.partitioning;

import com.brivanex.oms.model.order.OrderType;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.RealmType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PartitioningRealmSet implements Set<PartitioningRealm> {

	private static final Log LOG = LogFactory
			.getLog(PartitioningRealmSet.class);

	/**
	 * Volatile, so a thread that reads true also sees the list and snapshot that seal wrote before
	 * setting it.
	 */
	private volatile boolean sealed = false;

	/**
	 * Empty until seal, then an unmodifiable list of the enabled realms that
	 * getEnabledPartitioningRealms hands out.
	 */
	private List<PartitioningRealm> enabledRealmSnapshot = Collections
			.emptyList();

	/**
	 * ORDER realms sit at indexes below entityRealmStartPos and all other realms follow, each
	 * group in insertion order.
	 */
	private List<PartitioningRealm> realmList = new ArrayList<PartitioningRealm>();

	/**
	 * Count of ORDER realms added, which is also the index where the next ORDER realm goes.
	 */
	private int entityRealmStartPos = 0;

	/**
	 * Filled only after seal, and only with enabled realms found by the uncached scan.
	 */
	private final ConcurrentHashMap<RealmMultiKey, PartitioningRealm> cachedEnabledRealms = new ConcurrentHashMap<RealmMultiKey, PartitioningRealm>();

	private final AtomicInteger realmCacheHits = new AtomicInteger(0);

	private final AtomicInteger realmCacheMisses = new AtomicInteger(0);

	/**
	 * Two keys are equal when the domain id, the cartridge ID and the order type mnemonic all
	 * match.
	 */
	private static class RealmMultiKey {

		private static final String KEY_SEPARATOR = "@@";

		final long logicalDomainId;

		final CartridgeDef cartridgeDef;

		final OrderType orderType;

		RealmMultiKey(long logicalDomainId, CartridgeDef cartridgeDef,
				OrderType orderType) {
			this.logicalDomainId = logicalDomainId;
			this.cartridgeDef = cartridgeDef;
			this.orderType = orderType;
		}

		@Override
		public boolean equals(Object o) {
			boolean retval = this == o;

			if (!retval && o instanceof RealmMultiKey) {
				RealmMultiKey otherKey = (RealmMultiKey) o;
				retval = logicalDomainId == otherKey.logicalDomainId
						&& cartridgeDef.getID() == otherKey.cartridgeDef
								.getID()
						&& orderType.getMnemonic().equals(
								otherKey.orderType.getMnemonic());
			}

			return retval;
		}

		@Override
		public int hashCode() {
			return (int) logicalDomainId * (int) cartridgeDef.getID()
					* orderType.getMnemonic().hashCode();
		}

		@Override
		public String toString() {
			// For domain 5, mnemonic X and cartridge ID 7 this gives 5@@X@@7.
			final String[] elements = new String[] {
					String.valueOf(logicalDomainId),
					orderType.getMnemonic(),
					String.valueOf(cartridgeDef.getID()) };

			return StringUtils.join(elements, KEY_SEPARATOR);
		}

	}

	@Override
	public int size() {
		return realmList.size();
	}

	@Override
	public boolean isEmpty() {
		return realmList.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		// Null is rejected outright rather than searched for.
		if (o == null) {
			throw new NullPointerException();
		}
		return realmList.contains(o);
	}

	@Override
	public Iterator<PartitioningRealm> iterator() {
		return realmList.iterator();
	}

	@Override
	public Object[] toArray() {
		return realmList.toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return realmList.toArray(array);
	}

	@Override
	public boolean add(PartitioningRealm e) {

		boolean didAdd = false;

		if (e == null) {
			throw new NullPointerException();
		}

		if (e.getRealmType() == null) {
			throw new IllegalArgumentException(
					"Partitioning realm missing realm type");
		}

		// A realm equal to one already held is ignored and add returns false. With realms [O1,
		// E1], adding ORDER realm O2 gives [O1, O2, E1] and moves the start position to 2.
		if (!this.contains(e)) {
			if (e.getRealmType() == RealmType.ORDER) {
				this.realmList.add(this.entityRealmStartPos++, e);
				didAdd = true;
			} else {
				didAdd = realmList.add(e);
			}
		}

		return didAdd;
	}

	/**
	 * If add refuses an equal realm, replace puts the new instance into that realm's slot, so true
	 * means either inserted or replaced.
	 */
	public boolean addOrReplace(PartitioningRealm e) {
		return add(e) || replace(e);
	}

	/**
	 * Removal isn't supported; clear is the only way to drop realms.
	 */
	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsAll(Collection<?> c) {

		if (c == null || c.contains(null)) {
			throw new NullPointerException();
		}
		return realmList.containsAll(c);
	}

	@Override
	public boolean addAll(Collection<? extends PartitioningRealm> c) {

		if (c == this) {
			throw new IllegalArgumentException();
		}

		boolean didAdd = false;
		for (PartitioningRealm p : c) {
			// add is called first so that every element is tried even after an earlier one was
			// added.
			didAdd = add(p) || didAdd;
		}

		return didAdd;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The cache and its counters are left as they are.
	 */
	@Override
	public void clear() {
		realmList.clear();
		enabledRealmSnapshot.clear();
		entityRealmStartPos = 0;
	}

	/**
	 * Case-insensitive match on the mnemonic; returns null when nothing matches.
	 */
	public PartitioningRealm findByKey(String mnemonic) {

		PartitioningRealm retval = null;
		for (PartitioningRealm candidate : realmList) {
			if (candidate.getMnemonic().equalsIgnoreCase(mnemonic)) {
				retval = candidate;
				break;
			}
		}

		return retval;
	}

	public PartitioningRealm findByKey(long realmId) {

		PartitioningRealm retval = null;
		for (PartitioningRealm candidate : realmList) {
			if (candidate.getRealmId() == realmId) {
				retval = candidate;
				break;
			}
		}

		return retval;
	}

	/**
	 * Tries the realm id unless it is -999, then the mnemonic, then the old name if one is set,
	 * and returns null if all of them miss.
	 */
	public PartitioningRealm findByKey(PartitioningRealm realm) {

		PartitioningRealm candidate = null;
		if (realm.getRealmId() != -999L) {
			candidate = findByKey(realm.getRealmId());
		}

		if (candidate == null) {
			candidate = findByKey(realm.getMnemonic());
			if (candidate == null) {
				if (realm.getOldName() != null) {
					candidate = findByKey(realm.getOldName());
				}
			}
		}

		return candidate;
	}

	/**
	 * Falls back to the domain's default realm when no enabled realm matches.
	 */
	public PartitioningRealm findByKeyWithDefault(CartridgeDef cartridgeDef,
			OrderType orderType, long logicalDomainId) {

		PartitioningRealm retval = findByKey(cartridgeDef, orderType,
				logicalDomainId, true);

		if (retval == null) {
			retval = findDefaultRealmByDomainId(logicalDomainId);
		}

		return retval;
	}

	/**
	 * Before seal, every call scans the list. After seal, a cached realm is returned directly; on
	 * a miss the scan runs and an enabled result is stored, with putIfAbsent keeping the first
	 * entry when threads race. Disabled results are never cached, so finding them scans every
	 * time.
	 */
	public PartitioningRealm findByKey(CartridgeDef cartridgeDef,
			OrderType orderType, long logicalDomainId, boolean enabledOnly) {

		PartitioningRealm retval = null;
		RealmMultiKey multiKey = new RealmMultiKey(logicalDomainId,
				cartridgeDef, orderType);

		if (sealed) {

			if (LOG.isDebugEnabled()) {
				LOG.debug("Retrieving partitioning realm for key " + multiKey);
			}

			retval = cachedEnabledRealms.get(multiKey);

			if (retval != null) {
				realmCacheHits.getAndIncrement();
			} else {
				realmCacheMisses.getAndIncrement();
			}
		}

		if (retval == null) {
			retval = findByKeyNoCache(cartridgeDef, orderType, logicalDomainId,
					enabledOnly);
			if (retval != null) {
				if (retval.isEnabled() && sealed) {
					cachedEnabledRealms
							.putIfAbsent(multiKey, retval);
				}
			}
		}
		return retval;
	}

	/**
	 * Returns the first realm in list order whose matches accepts the key, so ORDER realms win
	 * over later ones.
	 */
	private PartitioningRealm findByKeyNoCache(CartridgeDef cartridgeDef,
			OrderType orderType, long logicalDomainId, boolean enabledOnly) {
		PartitioningRealm retval = null;

		for (PartitioningRealm candidate : realmList) {

			if (enabledOnly && !candidate.isEnabled()) {
				continue;
			}

			if (candidate.matches(cartridgeDef, orderType, logicalDomainId)) {
				retval = candidate;
				break;
			}
		}

		return retval;
	}

	public int getRealmCacheHits() {
		return realmCacheHits.get();
	}

	public int getRealmCacheMisses() {
		return realmCacheMisses.get();
	}

	/**
	 * Domain 0 maps to realm id 0 and any other domain to realm id -1; for example, domain 12
	 * looks up realm -1.
	 */
	private PartitioningRealm findDefaultRealmByDomainId(long logicalDomainId) {
		final long realmId = (logicalDomainId == 0) ? 0 : -1;
		return findByKey(realmId);
	}

	/**
	 * Drops cached lookups and zeroes the counters, so later results come from the current list.
	 */
	void clearCachedRealms() {
		cachedEnabledRealms.clear();
		realmCacheHits.set(0);
		realmCacheMisses.set(0);
	}

	// This method doesn't clear cached realms.
	public boolean replace(PartitioningRealm newRealm) {

		boolean didReplace = false;
		final int pos = getPos(newRealm);
		if (pos >= 0) {
			this.realmList.set(pos, newRealm);
			didReplace = true;
		}

		return didReplace;
	}

	/**
	 * The loop condition stops at the first equal realm; -1 means no realm is equal.
	 */
	private int getPos(PartitioningRealm realm) {

		int pos = -1;
		for (int idx = 0; pos < 0 && idx < this.realmList.size(); idx++) {
			final PartitioningRealm candidate = this.realmList.get(idx);
			if (candidate.equals(realm)) {
				pos = idx;
			}
		}

		return pos;
	}

	/**
	 * Once sealed, every call returns the same shared unmodifiable snapshot; before that, each
	 * call builds a new list.
	 */
	public List<PartitioningRealm> getEnabledPartitioningRealms() {
		return isSealed() ? enabledRealmSnapshot : filterEnabledRealms();
	}

	private List<PartitioningRealm> filterEnabledRealms() {

		List<PartitioningRealm> enabledRealms = new ArrayList<PartitioningRealm>();
		for (PartitioningRealm candidate : realmList) {
			if (candidate.isEnabled()) {
				enabledRealms.add(candidate);
			}
		}

		return enabledRealms;
	}

	/**
	 * sealed is written last so that a reader who sees true also sees the frozen list and
	 * snapshot. After this, any add, replace or clear that reaches the list throws
	 * UnsupportedOperationException.
	 */
	public void seal() {

		for (PartitioningRealm realm : realmList) {
			realm.seal();
		}

		this.realmList = Collections.unmodifiableList(realmList);
		this.enabledRealmSnapshot = Collections
				.unmodifiableList(filterEnabledRealms());
		this.sealed = true;
	}

	public boolean isSealed() {
		return sealed;
	}

	/**
	 * Compares types by reference and returns a new list in set order, so ORDER realms come first.
	 */
	public List<PartitioningRealm> getRealmsByType(RealmType.Enum realmType) {
		List<PartitioningRealm> filteredRealms = new ArrayList<PartitioningRealm>();
		for (PartitioningRealm candidate : realmList) {
			if (candidate.getRealmType() == realmType) {
				filteredRealms.add(candidate);
			}
		}
		return filteredRealms;
	}
}
