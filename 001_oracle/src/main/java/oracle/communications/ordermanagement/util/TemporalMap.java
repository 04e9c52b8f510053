package oracle.communications.ordermanagement.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * A map with temporal behaviors, implemented via a time-based TreeMap for fast/efficient search within a temporal
 * period.
 * 
 * @param <K>
 * @param <V>
 */
public class TemporalMap<K, V> implements Map<K, V>
{
	/**
	 * Utility constant to have the minimum date as an arbitrary beginning date.
	 */
	public static final Date MIN_DATE = new Date(Long.MIN_VALUE);

	/**
	 * Utility constant to have the maximum date as an arbitrary end date.
	 */
	public static final Date MAX_DATE = new Date(Long.MAX_VALUE);

	/**
	 * This map contains all the start dates where "something happens" on the map, from a dated value perspective; e.g.
	 * put(). This approach minimizes memory consumption while at the same time reduces the time to search among
	 * threshold values.<br>
	 * We want time range search of the following form: {@code preValue &lt;= startDate.inclusive &lt;
	 * startDate.exclusive}
	 * <p>
	 */
	private final TreeMap<Date, Map<K, DateRangeValueHolder<V>>> datedValues =
		new TreeMap<Date, Map<K, DateRangeValueHolder<V>>>();

	/**
	 * @see java.util.Map#clear()
	 */
	@Override
	public void clear()
	{
		// Drops every dated snapshot at once, so no value remains effective at any date, past or
		// future.
		this.datedValues.clear();
	}

	@Override
	public boolean containsKey(Object key)
	{
		// Uses the current time, so the answer can change as time passes even if the map is never
		// modified.
		return containsKey(key, new Date());
	}

	/**
	 * @param key
	 *            The key to search for.
	 * @return {@code true} this map contains a mapping of the specified key at the effective date. {@code false}
	 *         otherwise.
	 */
	public boolean containsKey(Object key, Date effectiveDate)
	{
		// A key mapped to a null value reads as absent here, because get() returns null for both
		// cases.
		return get(key, effectiveDate) != null;
	}

	/**
	 * Checks the values effective at the current date.
	 * 
	 * @param value
	 *            The value to search for
	 * @return {@code true} if the values effective now contain the specified value. {@code false} otherwise.
	 */
	@Override
	public boolean containsValue(Object value)
	{
		return values().contains(value); // only to save code duplication
	}

	/**
	 * @see #containsValue(Object)
	 * @param value
	 * @param effectiveDate
	 * @return
	 */
	public boolean containsValue(Object value, Date effectiveDate)
	{
		return values(effectiveDate).contains(value);
	}

	/**
	 * Wraps the shared range holder, not a copy, so setValue() changes the value for every
	 * snapshot in that key's range.
	 */
	public final class Entry<KE, VE> implements Map.Entry<KE, VE>
	{
		private final KE key;
		private final DateRangeValueHolder<VE> value;

		private Entry(KE key, DateRangeValueHolder<VE> value)
		{
			this.key = key;
			this.value = value;
		}

		/* (non-Javadoc)
		 * @see java.util.Map.Entry#getKey() */
		@Override
		public KE getKey()
		{
			return this.key;
		}

		/* (non-Javadoc)
		 * @see java.util.Map.Entry#getValue() */
		@Override
		public VE getValue()
		{
			return this.value.getValue();
		}

		/* (non-Javadoc)
		 * @see java.util.Map.Entry#setValue(java.lang.Object) */
		@Override
		public VE setValue(VE value)
		{
			// The holder instance may be referenced by several dated snapshots, so this write is
			// visible across the whole range, not only at the queried date.
			final VE oldValue = this.value.getValue();
			this.value.setValue(value);
			return oldValue;
		}
	}

	/**
	 * @see #entrySet(Date)
	 * @return
	 */
	@Override
	public Set<Map.Entry<K, V>> entrySet()
	{
		return entrySet(new Date());
	}

	/**
	 * @see #get(Object, Date)
	 * @param effectiveDate
	 * @return
	 */
	public Set<Map.Entry<K, V>> entrySet(Date effectiveDate)
	{
		// floorEntry picks the latest snapshot starting at or before the date; a date before the
		// first snapshot yields no entries.
		final Map.Entry<Date, Map<K, DateRangeValueHolder<V>>> entry = this.datedValues.floorEntry(effectiveDate);
		if (entry == null) {
			return Collections.emptySet();
		}

		// Unlike get(), entries are not filtered by the holder's end date, because the snapshot at
		// an end date already omits or replaces that range.
		Set<java.util.Map.Entry<K, DateRangeValueHolder<V>>> entries = entry.getValue().entrySet();
		Set<Map.Entry<K, V>> result = new HashSet<Map.Entry<K, V>>(entries.size());
		for (java.util.Map.Entry<K, DateRangeValueHolder<V>> valueEntry : entries) {
			result.add(new Entry<K, V>(valueEntry.getKey(), valueEntry.getValue()));
		}

		return result;
	}

	/**
	 * @see #get(Object, Date)
	 * @return
	 */
	@Override
	public V get(Object key)
	{
		// get from now by default
		return get(key, new Date());
	}

	/**
	 * @param key
	 *            The key to search for
	 * @param effectiveDate
	 * @return The value mapped with key from the specified effectiveDate.
	 */
	public V get(Object key, Date effectiveDate)
	{
		// Each snapshot holds the full state from its date until the next snapshot date, so the
		// floor entry is the state in force at effectiveDate.
		final Map.Entry<Date, Map<K, DateRangeValueHolder<V>>> entry = this.datedValues.floorEntry(effectiveDate);
		if (entry == null) {
			return null;
		}
		final DateRangeValueHolder<V> dateRangeValue = entry.getValue().get(key);
		if (dateRangeValue == null) {
			return null;
		} else { // must make sure that the date range is still valid
			// The end date is exclusive: with a range ending at 10:00, a query at 10:00 compares
			// equal, gives 0 and returns null.
			if (dateRangeValue.getToDate().compareTo(effectiveDate) > 0) {
				// end date is not inclusive
				return dateRangeValue.getValue();
			} else {
				return null;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#isEmpty()
	 */
	@Override
	public boolean isEmpty()
	{
		// Empty means no value is effective now, even if values are scheduled for later dates.
		return isEmpty(new Date());
	}

	/**
	 * @see #isEmpty()
	 * @param effectiveDate
	 * @return
	 */
	public boolean isEmpty(Date effectiveDate)
	{
		final Map.Entry<Date, Map<K, DateRangeValueHolder<V>>> entry = this.datedValues.floorEntry(effectiveDate);
		if (entry == null) {
			return true;
		}
		return entry.getValue().isEmpty();
	}

	/**
	 * @see #keySet(Date)
	 * @return
	 */
	@Override
	public Set<K> keySet()
	{
		return keySet(new Date());
	}

	/**
	 * @see #get(Object, Date)
	 * @param effectiveDate
	 * @return
	 */
	public Set<K> keySet(Date effectiveDate)
	{
		final Map.Entry<Date, Map<K, DateRangeValueHolder<V>>> entry = this.datedValues.floorEntry(effectiveDate);
		if (entry == null) {
			return Collections.emptySet();
		}

		// The view reflects the live snapshot, so later puts affecting this date show through it.
		return Collections.unmodifiableSet(entry.getValue().keySet());
	}

	/**
	 * @see #put(Object, Object, Date, Date)
	 * @return
	 */
	@Override
	public V put(K key, V value)
	{
		// Spans every possible date, so the value replaces the key in all existing snapshots and
		// stays effective indefinitely.
		return put(key, value, MIN_DATE, MAX_DATE);
	}

	/**
	 * See {@link #put(Object, Object, Date, Date)}. Adds the entry at the start of the range, either into the
	 * existing map at that date or into a copy of the nearest prior map.
	 * 
	 * @param nearestEntry
	 *            The nearest entry at or before {@code targetDate}.
	 * @param key
	 *            The map key.
	 * @param dateRangeValue
	 *            The map value with the date range considered.
	 * @param targetDate
	 *            The date to set as the map starting date range. This value must be equal to
	 *            {@code dateRangeValue.fromDate}.
	 */
	protected void putRangeStartEntry(final Map.Entry<Date, Map<K, DateRangeValueHolder<V>>> nearestEntry, final K key,
		final DateRangeValueHolder<V> dateRangeValue, final Date targetDate)
	{
		// No snapshot precedes the start date, so the new snapshot holds only this key; other keys
		// were not mapped before this date.
		if (nearestEntry == null) {
			// this means that we have no entry before the specified start date! In that case we have to add an entry to
			// get the given start date from
			final Map<K, DateRangeValueHolder<V>> dateRangeValueCollection = new HashMap<K, DateRangeValueHolder<V>>();
			dateRangeValueCollection.put(key, dateRangeValue);
			this.datedValues.put(targetDate, dateRangeValueCollection);
		} else {
			// we will insert the new date map at the nearest date, hence we need to check that the date are the same
			if (ObjectUtils.equals(targetDate, nearestEntry.getKey())) {
				// we have the same dates - then we simply add the newly range to the existing map at the same key
				nearestEntry.getValue().put(key, dateRangeValue);
				// IMPORTANT : we do not need to put the nearestEntry in this.datedValues because the map stores a
				// reference to it, meaning that we modified it directly
			} else {
				// nearestEntry was not null and targetDate != nearestEntry.getKey()
				// so here we have to copy existing pairs from the nearest entry and then add the new pair
				final Map<K, DateRangeValueHolder<V>> dateRangeValueCollection =
					new HashMap<K, DateRangeValueHolder<V>>(nearestEntry.getValue());
				// now we can add the new range
				dateRangeValueCollection.put(key, dateRangeValue);
				// Snapshots are copied on the first put at a new date so the earlier snapshot
				// keeps its own state; the holders themselves are shared, not cloned.
				this.datedValues.put(targetDate, dateRangeValueCollection);
			}
		}
	}

	/**
	 * Maps the specified value against the key for the date range {@code [startDateInclusive, endDateExclusive)}.
	 * Within that range the new value replaces any value previously mapped against the key; outside of it, previous
	 * mappings are kept.
	 * 
	 * @param key
	 *            key with which the specified value is to be associated
	 * @param value
	 *            value to be associated with the specified key
	 * @param startDateInclusive
	 *            The date at which the map value is valid, inclusive
	 * @param endDateExclusive
	 *            The date at which the map value is not valid anymore, exclusive
	 * @return always null
	 */
	public V put(final K key, final V value, final Date startDateInclusive, final Date endDateExclusive)
	{
		// One holder is created per put and shared by every snapshot the range covers, which keeps
		// the cost per snapshot to one reference.
		final DateRangeValueHolder<V> dateRangeValue =
			new DateRangeValueHolder<V>(value, startDateInclusive, endDateExclusive);
		// at the desired start date
		final Map.Entry<Date, Map<K, DateRangeValueHolder<V>>> entryJustEqualOrPriorToRange =
			this.datedValues.floorEntry(startDateInclusive);
		// these are all the blocks changed when adding the new value
		final SortedMap<Date, Map<K, DateRangeValueHolder<V>>> effectiveRange =
			this.datedValues.subMap(startDateInclusive, endDateExclusive);
		// state in force just before endDate, copied before the new value is added to any snapshot
		final Map.Entry<Date, Map<K, DateRangeValueHolder<V>>> entryJustPriorToRangeEnd =
			this.datedValues.lowerEntry(endDateExclusive);
		final Map<K, DateRangeValueHolder<V>> valuesJustPriorToRangeEnd = entryJustPriorToRangeEnd == null ? null
			: new HashMap<K, DateRangeValueHolder<V>>(entryJustPriorToRangeEnd.getValue());

		// first add the entry at the desired start date (startDate)
		putRangeStartEntry(entryJustEqualOrPriorToRange, key, dateRangeValue, startDateInclusive);

		// the next step is to add an entry at endDate
		// for now we need to copy the value currently valid just before endDate before adding the new one
		final Map.Entry<Date, Map<K, DateRangeValueHolder<V>>> entryJustEqualOrPastRange =
			this.datedValues.ceilingEntry(endDateExclusive);
		// Nothing is mapped from the end date on, so an empty snapshot marks the end date. Past
		// it, every key reads as unmapped, not only this one.
		if (entryJustEqualOrPastRange == null) {
			// nothing is mapped from endDate on, so an empty map marks the end of the range
			final Map<K, DateRangeValueHolder<V>> dateRangeValueCollection = new HashMap<K, DateRangeValueHolder<V>>();
			this.datedValues.put(endDateExclusive, dateRangeValueCollection);
		} else { // entryJustEqualOrPastRange != null
			// An existing snapshot at the end date already describes the state after the range and
			// must stay as it is.
			if (ObjectUtils.equals(endDateExclusive, entryJustEqualOrPastRange.getKey())) {
				// nothing to do here, an entry already exists at endDate and is outside of the updated range
			} else {
				// duplicate the last entry before endDate at endDate
				final Map<K, DateRangeValueHolder<V>> dateRangeValueCollection = new HashMap<K, DateRangeValueHolder<V>>();
				// The copy was taken before the start snapshot was inserted, so it holds the state
				// in force just before the end date without the new value.
				// Copying the last snapshot before the end date keeps other keys' state unchanged
				// after the range.
				final Map<K, DateRangeValueHolder<V>> values = valuesJustPriorToRangeEnd;
				if (values != null) {
					dateRangeValueCollection.putAll(values);
				}
				this.datedValues.put(endDateExclusive, dateRangeValueCollection);
			}
		}

		// then for all the entries existing between startDate and endDate we can simply put the new value... as a
		// reminder, the view on the map subMap does not include the endDate
		for (Map<K, DateRangeValueHolder<V>> values : effectiveRange.values()) {
			// Snapshots with dates from start (inclusive) up to end (exclusive) get the new
			// holder. The end snapshot is left out on purpose, so the previous value comes back
			// from that date on.
			values.put(key, dateRangeValue);
		}

		// The Map contract expects the previous value; this method returns null in every case.
		return null;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map)
	{
		// Each key is put over the whole timeline, one put per entry, so snapshots are rewritten
		// once per key.
		putAll(map, MIN_DATE, MAX_DATE);
	}

	public void putAll(Map<? extends K, ? extends V> map, Date startDateInclusive, Date endDateExclusive)
	{
		for (java.util.Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
			put(entry.getKey(), entry.getValue(), startDateInclusive, endDateExclusive);
		}
	}

	/**
	 * Not supported.
	 * 
	 * @param key
	 * @return never returns; always throws {@link UnsupportedOperationException}.
	 */
	@Override
	public V remove(Object key)
	{
		// Deleting a key would mean splitting snapshot ranges, which this class does not do;
		// callers must expect this exception.
		throw new UnsupportedOperationException(getClass().getName() + ".remove() not implemented");
	}

	/**
	 * @see #size(Date)
	 * @return
	 */
	@Override
	public int size()
	{
		return size(new Date());
	}

	/**
	 * @see #get(Object, Date)
	 * @param effectiveDate
	 * @return
	 */
	public int size(Date effectiveDate)
	{
		final Map.Entry<Date, Map<K, DateRangeValueHolder<V>>> entry = this.datedValues.floorEntry(effectiveDate);
		if (entry == null) {
			return 0;
		}
		return entry.getValue().size();
	}

	/**
	 * @see #values(Date)
	 * @return
	 */
	@Override
	public Collection<V> values()
	{
		return values(new Date());
	}

	/**
	 * @see #get(Object, Date)
	 * @param effectiveDate
	 * @return
	 */
	public Collection<V> values(Date effectiveDate)
	{
		final Map.Entry<Date, Map<K, DateRangeValueHolder<V>>> entry = this.datedValues.floorEntry(effectiveDate);
		if (entry == null) {
			return Collections.emptyList();
		}

		Collection<V> result = new ArrayList<V>(entry.getValue().size());
		// add the values not the holders
		for (DateRangeValueHolder<V> value : entry.getValue().values()) {
			result.add(value.getValue());
		}

		return Collections.unmodifiableCollection(result);
	}

	/**
	 * Used to put a value attached to a date range in the {@link TemporalMap#datedValues} maps. Inner maps can share
	 * date range references at each insertion; hence minimizing the cost of a put operation.
	 * 
	 * @param <DRV>
	 * @see TemporalMap#datedValues
	 */
	protected final class DateRangeValueHolder<DRV>
	{
		private DRV value; // this value attached to a range
		private final Date fromDate;
		private final Date toDate;

		/**
		 * The dates are stored by reference; changing a Date passed in afterwards would shift the
		 * range seen by get().
		 */
		public DateRangeValueHolder(final DRV value, final Date fromDate, final Date toDate)
		{
			setValue(value);
			this.fromDate = fromDate;
			this.toDate = toDate;
		}

		/**
		 * @return the value
		 */
		public DRV getValue()
		{
			return this.value;
		}

		/**
		 * @param value
		 *            the value to set
		 */
		protected final void setValue(final DRV value)
		{
			this.value = value;
		}

		/**
		 * @return the fromDate
		 */
		public Date getFromDate()
		{
			return this.fromDate;
		}

		/**
		 * @return the toDate
		 */
		public Date getToDate()
		{
			return this.toDate;
		}

		@Override
		public String toString()
		{
			// Throws a NullPointerException when the held value is null.
			return this.value.toString();
		}
	}

	@Override
	public int hashCode()
	{
		// Based only on the snapshots, which hold holders with identity equality, so two maps
		// built separately are not equal even with the same content.
		return this.datedValues.hashCode();
	}

	@Override
	public boolean equals(final Object other)
	{
		if (!(other instanceof TemporalMap<?, ?>)) {
			return false;
		}
		if (this == other) {
			return true;
		}

		@SuppressWarnings("unchecked")
		final TemporalMap<K, V> otherKey = (TemporalMap<K, V>) other;
		return new EqualsBuilder().append(this.datedValues, otherKey.datedValues).isEquals();
	}
}
