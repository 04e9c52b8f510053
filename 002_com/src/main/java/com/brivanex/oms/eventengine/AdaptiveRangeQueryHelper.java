package com.brivanex.oms.eventengine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

import oracle.communications.ordermanagement.util.Validate;

import org.apache.commons.lang3.Range;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class to provide algorithm for adaptively querying for events.
 *
 */
public class AdaptiveRangeQueryHelper {
	private static final Log LOG = LogFactory.getLog(AdaptiveRangeQueryHelper.class);
	/**
	 * Default number of consecutive query cycles a range may be left out before it must be queried
	 * again.
	 */
	private static final int DEFAULT_SKIP_CEILING_LIMIT = 10;
	private static final int MAX_SUPPORTED_RANGES_PER_REALM = 10;
	/**
	 * Ranges within plus or minus 10% of their fair share of rows keep their skip ceiling
	 * unchanged.
	 */
	private static final double MIN_ROWS_PERCENT = 0.10;
	private static final long RANGE_MERGE_DELAY_MILLIS = 60 * 60 * 1000; // 1 hour
	/**
	 * Sentinel range for rows outside every tracked range; the value -2 only identifies it and it
	 * never merges.
	 */
	private static final Range<Long> CATCH_ALL_RANGE = Range.between(-2L, -2L);

	private final Map<Long, NavigableSet<QueryRange>> queryRangesByRealmId = new HashMap<>();
	private int totalRows = 0;
	private int maxRangesPerRealm = 0;
	private boolean allRangeQuery = false;
	private int skipCeilingLimit = DEFAULT_SKIP_CEILING_LIMIT;
	private QueryRange catchAllQueryRange = null;
	private long rowsFoundMillis = 0;

	/**
	 * QueryRange - wrapper class used to keep track of range query stats.
	 *
	 */
	public final class QueryRange implements Comparable<QueryRange> {
		private Range<Long> range;
		private int skipCount = 0;
		private int skipCeiling = 0;
		private int rowsCount = 0;
		private int skipCeilingLimit = 0;
		private long reachedSkipCeilingLimitMillis = 0; // time at which the ceiling limit has been reached.

		/**
		 * Constructor method.
		 *
		 * @param range a range to query.
		 */
		private QueryRange(Range<Long> range, int skipCeilingLimit) {
			Validate.notNull(range, "The range is null.");
			this.range = range;
			this.skipCeilingLimit = skipCeilingLimit;
		}
		
		/**
		 * Methods used by another class to decide if an Id can be included in the
		 * result. This method will count the Id only if it 
		 * falls within the range.
		 * 
		 * @param id  the Id to check.
		 */
		private boolean checkId(long id) {
			boolean result = false;
			if (range.contains(id)) {
				rowsCount++;
				result = true;
			}
			return result;
		}
		
		/**
		 * Returns true if the range was skipped in the query.
		 * 
		 * @return true if the range was skipped in the query.
		 */
		public boolean isSkipped() {
			// A range is skipped while its consecutive skip count is below its ceiling; a ceiling
			// of 0 means it is queried every time.
			return skipCount < skipCeiling;
		}
		
		/**
		 * Determine if the skipCeiling should be increased or decreased based
		 * on the rows found for the query range.
		 * 
		 * 
		 * @param minimumRowsThreshold rows below which the skip ceiling is increased
		 * @param maximumRowsThreshold rows above which the skip ceiling is decreased
		 */
		private void postQuery (int minimumRowsThreshold, int maximumRowsThreshold) {
			// The skip count restarts at zero after each cycle in which the range was queried, so
			// it counts consecutive skips.
			boolean wasSkipped = isSkipped();
			if (wasSkipped) {
				skipCount++;
			}
			else {
				skipCount = 0;
			}
			// Row counts only adjust the ceiling when they were actually observed, that is the
			// range was queried or every range was, and the cycle found at least one row.
			if ((!wasSkipped || allRangeQuery) && getTotalRows() > 0) {
				if (rowsCount > maximumRowsThreshold) {
					decreaseSkipCeiling();
				}
				else if (rowsCount < minimumRowsThreshold) {
					increaseSkipCeiling();
				}
			}
			// The row count is reset every cycle, so thresholds always compare against a single
			// query's rows.
			rowsCount = 0;				
		}

		private void increaseSkipCeiling() {
			if (skipCeiling < skipCeilingLimit) {
				skipCeiling++;
				if (LOG.isDebugEnabled()) {
					LOG.debug("Range " + range + " skip ceiling has increased to " + skipCeiling);
				}
				// The time the limit was reached starts the one-hour delay that isMergeable waits
				// on.
				if (skipCeiling == skipCeilingLimit) {
					reachedSkipCeilingLimitMillis = getCurrentTimeMillis();
					if (LOG.isDebugEnabled()) {
						LOG.debug("Range " + range + " has reached skip ceiling limit of " + skipCeilingLimit);
					}
				}
			} 		
		}

		private void decreaseSkipCeiling() {
			if (skipCeiling > 0) {
				// Dropping below the limit clears the timestamp, so a range becomes mergeable
				// again only after a fresh hour at the limit.
				reachedSkipCeilingLimitMillis = 0;
				skipCeiling--;
				if (LOG.isDebugEnabled()) {
					LOG.debug("Range " + range + " skip ceiling has decreased to " + skipCeiling);
				}
			}
		}

		public Range<Long> getRange() {
			return range;
		}
		
		private void setRange(Range<Long> range) {
			this.range = range;
		}

		public int getSkipCeilingLimit() {
			return skipCeilingLimit;
		}
		
		/**
		 * Returns true if the range is available to be merged with another 
		 * subsequent range.
		 * 
		 * @return true if the range can be merged.
		 */
		private boolean isMergeable() {
			boolean result = false;
			if (reachedSkipCeilingLimitMillis > 0 && 
					!range.equals(CATCH_ALL_RANGE)) {
				// Uses the helper-wide rowsFoundMillis, the last time any rows were found, not the
				// current clock; a quiet helper never ages ranges into merging.
				if (rowsFoundMillis - reachedSkipCeilingLimitMillis > RANGE_MERGE_DELAY_MILLIS) {
					result = true;
				}
			}
			return result;
		}
		
		private void setSkipCeilingLimit(int skipCeilingLimit) {
			this.skipCeilingLimit = skipCeilingLimit;
			// Lowering the limit clamps the current ceiling so isSkipped cannot stay true longer
			// than the new limit allows.
			if (getSkipCeiling() > skipCeilingLimit) {
				this.skipCeiling = skipCeilingLimit;
			}
		}

		public int getSkipCeiling() {
			return skipCeiling;
		}
		public int getSkipCount() {
			return skipCount;
		}
		private void setSkipCount(int skipCount) {
			this.skipCount = skipCount;
		}

		public int getRowsCount() {
			return rowsCount;
		}
		
		/**
		 * Compare two QueryRange objects based on the upper bound of the range,
		 * then on the lower bound.
		 * @param queryRange
		 * @return -1 if the upper bound on this object is less than the compared
		 * 		 range; 0 if the ranges are equal; 1 if this range is greater.
		 */
		@Override
		public int compareTo(QueryRange queryRange) {
			// Ordered by maximum, then minimum; two QueryRanges with equal bounds compare equal,
			// so a TreeSet keeps only one of them.
			int result = 0;
			if (this.getRange().getMaximum() < queryRange.getRange().getMaximum()) {
				result = -1;
			}
			else if (this.getRange().getMaximum() > queryRange.getRange().getMaximum()) {
				result = 1;
			}
			else if (this.getRange().getMinimum() < queryRange.getRange().getMinimum()) {
				result = -1;
			}
			else if (this.getRange().getMinimum() > queryRange.getRange().getMinimum()) {
				result = 1;
			}
			return result;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Equality includes the owning helper, so ranges from different helpers are never
			// equal even with the same bounds.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((range == null) ? 0 : range.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final QueryRange other = (QueryRange) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (range == null) {
				if (other.range != null)
					return false;
			} else if (!range.equals(other.range))
				return false;
			return true;
		}

		private AdaptiveRangeQueryHelper getOuterType() {
			return AdaptiveRangeQueryHelper.this;
		}
	}
	
	public AdaptiveRangeQueryHelper() {
		this(null);
	}
	
	/**
	 * Constructor method.
	 * 
	 * @param rangesByRealmId  a Map of ranges to query for each realm.
	 */
	public AdaptiveRangeQueryHelper(Map<Long, List<Range<Long>>> rangesByRealmId) {
		this(rangesByRealmId, MAX_SUPPORTED_RANGES_PER_REALM, MAX_SUPPORTED_RANGES_PER_REALM);
	}
	
	/**
	 * Constructor method.
	 * 
	 * @param rangesByRealmId  a Map of ranges to query for each realm.
	 * @param skipCeilingLimit the maximum number of times that a range is skipped
	 * before it is checked again.
	 */
	public AdaptiveRangeQueryHelper(Map<Long, List<Range<Long>>> rangesByRealmId, int skipCeilingLimit) {
		this(rangesByRealmId, skipCeilingLimit, MAX_SUPPORTED_RANGES_PER_REALM);
	}
	
	/**
	 * Constructor method.
	 * 
	 * @param rangesByRealmId  a Map of ranges to query for each realm.
	 * @param skipCeilingLimit the maximum number of times that a range is skipped
	 * before it is checked again.
	 * @param maxRangesPerRealm the maximum number of ranges to keep
	 * track of for each realm.
	 */
	public AdaptiveRangeQueryHelper(Map<Long, List<Range<Long>>> rangesByRealmId, int skipCeilingLimit, int maxRangesPerRealm) {
		// Zero is allowed and means no tracked range is ever skipped.
		Validate.isTrue(skipCeilingLimit > -1, "The skip ceiling limit must be 0 or greater.");
		this.skipCeilingLimit = skipCeilingLimit;
		this.maxRangesPerRealm = maxRangesPerRealm;
		if (rangesByRealmId != null && !rangesByRealmId.isEmpty()) {
			for(Map.Entry<Long, List<Range<Long>>> entryRange : rangesByRealmId.entrySet()) {
				int cntr = 0;
				NavigableSet<Range<Long>> sortedRangeSet = new TreeSet<>(new LongRangeComparator());
				sortedRangeSet.addAll(entryRange.getValue());
				NavigableSet<QueryRange> queryRanges = new TreeSet<>();
				// Ranges are taken from highest downwards, so when more than maxRangesPerRealm are
				// given the lowest ones are dropped.
				for(Range<Long> range : sortedRangeSet.descendingSet()) {
					queryRanges.add(new QueryRange(range, skipCeilingLimit));
					if (++cntr >= maxRangesPerRealm) {
						break;
					}
				}
				queryRangesByRealmId.put(entryRange.getKey(), queryRanges);
			}
		}
		catchAllQueryRange = new QueryRange(CATCH_ALL_RANGE, skipCeilingLimit);
		
		if (!queryRangesByRealmId.isEmpty()) {
			for(Map.Entry<Long, NavigableSet<QueryRange>> entryRange : queryRangesByRealmId.entrySet()) {
				NavigableSet<QueryRange> queryRanges = entryRange.getValue();
				// The highest range per realm is given a limit of 0 so it is queried on every
				// cycle. This throws if a realm was given an empty list.
				queryRanges.last().setSkipCeilingLimit(0);
			}
		}
	}
	
	/**
	 * Method initializes state in preparation of adaptively querying
	 * for ranges.
	 * 
	 */
	public void initializeQuery() {
		initializeQuery(null);
	}
	
	/**
	 * Method initializes state in preparation of adaptively querying
	 * for ranges.
	 * 
	 * @param activeRangesByRealmId ranges to add for each realm, may be null
	 * 
	 */
	public void initializeQuery(Map<Long, Range<Long>> activeRangesByRealmId) {
		totalRows = 0;
		allRangeQuery = false;

		if (activeRangesByRealmId != null) {
			addRanges(activeRangesByRealmId);
		}

	}
	
	private void addRanges(Map<Long, Range<Long>> activeRangesByRealmId) {
		for(Map.Entry<Long, Range<Long>> entryRange : activeRangesByRealmId.entrySet()) {
			Range<Long> currentRange = entryRange.getValue();
			Long realmId = entryRange.getKey();
			addRange(realmId, currentRange);
		}
	}
	
	private void addRange(Long realmId, Range<Long> currentRange) {
		// New ranges start with limit 0, so as the newest highest range they are always queried.
		QueryRange newQueryRange = new QueryRange(currentRange, 0);
		NavigableSet<QueryRange> queryRanges = queryRangesByRealmId.get(realmId);
		if (queryRanges == null) {
			queryRanges = new TreeSet<>();
			queryRangesByRealmId.put(realmId, queryRanges);
		}
		if (!containsRange(queryRanges, currentRange)) {
			// When the new range sorts above all existing ones, the previous highest range loses
			// its always-query status and gets the normal limit.
			if (!queryRanges.isEmpty() && queryRanges.tailSet(newQueryRange).isEmpty()) {
				queryRanges.last().setSkipCeilingLimit(skipCeilingLimit);
			}
			queryRanges.add(newQueryRange);
			if (LOG.isDebugEnabled()) {
				LOG.debug("New Range " + currentRange + " has been added");
			}
			// One extra range is tolerated beyond maxRangesPerRealm; past that the lowest range is
			// dropped.
			if (queryRanges.size() - 1 > maxRangesPerRealm) {
				Iterator<QueryRange> rangeIter =  queryRanges.iterator();
				if (rangeIter.hasNext()) {
					QueryRange range = rangeIter.next();
					rangeIter.remove();
					if (LOG.isDebugEnabled()) {
						LOG.debug("Range " + range + " has been removed");
					}
				}
			}
		}
	}
	
	private static boolean containsRange(NavigableSet<QueryRange> queryRanges, Range<Long> currentRange) {
		boolean existingRange = false;
		for(QueryRange queryRange:queryRanges.descendingSet()) {
			// A range already equal to or covered by a tracked range is not added again.
			if (queryRange.getRange().equals(currentRange) ||
					queryRange.getRange().containsRange(currentRange)) {
				existingRange = true;
				break;
			}
		}
		return existingRange;
	}

	/**
	 * Methods used by another class to decide if an Id can be included in the
	 * result. This method will count the Id against the range it
	 * falls within, or against the catch-all range otherwise.
	 * 
	 * @param rowId  the Id to check.
	 */
	public void checkId(long rowId) {
		totalRows++;
		boolean found = false;
		for(NavigableSet<QueryRange> queryRanges : queryRangesByRealmId.values()) {
			// Ranges are searched from highest down and the first match claims the id; each realm
			// is checked, so one id can count in several realms.
			for(QueryRange range : queryRanges.descendingSet()) {
				if (range.checkId(rowId)) {
					found = true;
					break;
				}
			}
		}
		if (!found) {
			catchAllQueryRange.rowsCount++;
		}
	}

	/**
	 * Determine if the skipCeiling should be increased or decreased based
	 * on the rows found for each query range.
	 * 
	 */
	public void postQuery () {
		for(NavigableSet<QueryRange> queryRanges : queryRangesByRealmId.values()) {
			List<QueryRange> mergeableRanges = new ArrayList<>();

			// Integer division happens before rounding, e.g. 25 rows over 4 ranges gives 6; the
			// share is never below 1.
			int fairShare =  Math.max(1, Math.round(getTotalRows()/queryRanges.size()));
			if (getTotalRows() > 0) {
				rowsFoundMillis = getCurrentTimeMillis();
			}
			// For a share of 6 the thresholds are 5 and 7: fewer than 5 rows raises the ceiling,
			// more than 7 lowers it.
			int minRowThreshold = (int) Math.round(fairShare * (1 - MIN_ROWS_PERCENT));
			int maxRowThreshold = (int) Math.round(fairShare * (1 + MIN_ROWS_PERCENT));
			for(QueryRange range:queryRanges) {
				range.postQuery(minRowThreshold, maxRowThreshold);
				// The highest range is never merged, so the always-queried range keeps its own
				// bounds.
				if (range.isMergeable() && !range.equals(queryRanges.last())) {
					mergeableRanges.add(range);
				}
			}
			// The catch-all range uses the thresholds of the last realm processed and is adjusted
			// once for each realm.
			catchAllQueryRange.postQuery(minRowThreshold, maxRowThreshold);
			
			if (mergeableRanges.size() > 1) {
				QueryRange mergeRangeStart = null;
				QueryRange prevQueryRange = null;
				for(QueryRange queryRange : mergeableRanges) {
					// Compare the boundaries of all mergeable ranges.
					if (prevQueryRange != null) {
						if (rangesAreContiguous(prevQueryRange.getRange(), queryRange.getRange())) {
							if (mergeRangeStart == null) {
								mergeRangeStart = prevQueryRange;
							}
							// Lower pieces of a contiguous run are removed and their span is
							// folded into the run's last range, which stays in the set.
							queryRanges.remove(prevQueryRange);
							if (queryRange.equals(mergeableRanges.get(mergeableRanges.size() - 1))) {
								// A run ending at the last mergeable range is closed here, since
								// no later non-contiguous range will close it.
								mergeRanges(mergeRangeStart, queryRange);
							}
						}
						else {
							if (mergeRangeStart != null) {
								mergeRanges(mergeRangeStart, prevQueryRange);
								mergeRangeStart = null;
							}
						}
					}
					prevQueryRange = queryRange;
				}
			}
		}
	}

	/**
	 * Returns a List of ranges that need to be queried. The ranges are
	 * determined by the skip count and ceiling variables. If an all range query is
	 * needed, then an empty list is returned.
	 * 
	 * @return the ranges to query.
	 */
	public List<Range<Long>> getRangesToQuery() {
		ArrayList<Range<Long>> resultList = new ArrayList<>();

		// While the catch-all range is being skipped, only the tracked ranges not currently
		// skipped are returned; contiguous neighbours are joined, e.g. 1-5 and 6-9 become 1-9.
		if (catchAllQueryRange.isSkipped()) {
			for(NavigableSet<QueryRange> queryRanges : queryRangesByRealmId.values()) {
				for(QueryRange queryRange:queryRanges) {
					if (!queryRange.isSkipped()) {
						int lastEntry = resultList.size() - 1;
						if (!resultList.isEmpty() && 
								rangesAreContiguous(resultList.get(lastEntry), queryRange.getRange())) {
							Range<Long> previousRange = resultList.get(lastEntry);
							resultList.remove(lastEntry);
							resultList.add(Range.between(previousRange.getMinimum(), queryRange.getRange().getMaximum()));
						}
						else {
							resultList.add(queryRange.getRange());
						}
					}
				}
			}
		}
		else {
			// An empty list here means query everything, and it marks this cycle so every range
			// adjusts its ceiling in postQuery.
			allRangeQuery  = true;
		}
		
		if (LOG.isDebugEnabled()) {
			LOG.debug(resultList.size() + " Ranges to Query: " + resultList);
		}

		return resultList;
	}

	protected static boolean rangesAreContiguous(Range<Long> lowerRange, Range<Long> upperRange) {
		// Contiguous means the upper range starts exactly one past the lower range's maximum;
		// overlapping ranges do not count.
		return lowerRange.getMaximum() + 1 == upperRange.getMinimum();
	}
	
	private static void mergeRanges(QueryRange lowerRange, QueryRange upperRange) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Merging range " + lowerRange.range + " with range " + upperRange.range);
		}
		Range<Long> newRange = Range.between(lowerRange.getRange().getMinimum(), upperRange.getRange().getMaximum());
		upperRange.setRange(newRange);
		// The merged range keeps the lower skip count of the two, so it is not skipped longer than
		// either part was.
		upperRange.setSkipCount(Math.min(lowerRange.getSkipCount(), upperRange.getSkipCount()));
	}
	
	protected int getTotalRows() {
		return totalRows;
	}

	public Map<Long, NavigableSet<QueryRange>> getQueryRangesByRealmId() {
		return Collections.unmodifiableMap(queryRangesByRealmId);
	}

	protected int getSkipCeilingLimit() {
		return skipCeilingLimit;
	}
	
	protected long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}
	
	/**
	 * Sets the limit of how many times a range should be skipped
	 * in the query.
	 * 
	 * @param skipCeilingLimit the new skip ceiling limit
	 */
	public void setSkipCeilingLimit(int skipCeilingLimit) {
		if (this.skipCeilingLimit != skipCeilingLimit) {
			this.skipCeilingLimit = skipCeilingLimit;
			for(NavigableSet<QueryRange> queryRanges : queryRangesByRealmId.values()) {
				for(QueryRange range : queryRanges) {
					// The highest range in each realm keeps its limit of 0 so it is still queried
					// every cycle.
					if (!range.equals(queryRanges.last())) {
						range.setSkipCeilingLimit(skipCeilingLimit);
					}
				}
			}
			catchAllQueryRange.setSkipCeilingLimit(skipCeilingLimit);
		}
	}
}
