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
 * This class is used to help implement an effective adaptive algorithm
 * to retrieve rows from the database using ranges of record IDs.
 * 
 * It is not thread safe, and therefore should be used by only one thread.
 */
public class AdaptiveRangeQueryHelper {

    /** Logging instance. */
    private static final Log LOG = LogFactory
            .getLog(AdaptiveRangeQueryHelper.class);

    /** The default max number of skips to make before a range query is attempted. */
    private static final int DEFAULT_SKIP_CEILING_LIMIT = 10;

    /** The maximum number of ranges supported for each realm. */
    private static final int MAX_SUPPORTED_RANGES_PER_REALM = 10;

    /** The minimum acceptable percentage of rows before a range should be re-evaluated. */
    private static final double MIN_ROWS_PERCENT = 0.10D;

    /** The amount of time that needs to pass between merges of the same ranges. */
    private static final long RANGE_MERGE_DELAY_MILLIS = 3600000L;

    /** A placeholder for rows which could not be determined as belonging to a query range. */
    private static final Range<Long> CATCH_ALL_RANGE = Range.between(-2L, -2L);

    /** The working set of ranges. */
    private final Map<Long, NavigableSet<QueryRange>> queryRangesByRealmId = new HashMap<Long, NavigableSet<QueryRange>>();

    /** The total number of "maybe" rows. */
    private int totalRows = 0;

    /** The maximum number of ranges supported for each realm. */
    private int maxRangesPerRealm = 0;

    /** Flag to check if the next range query should be a query for all rows. */
    private boolean allRangeQuery = false;

    /** The maximum number of skips to make before a range query is attempted. */
    private int skipCeilingLimit = DEFAULT_SKIP_CEILING_LIMIT;

    /** The catch all range. */
    private QueryRange catchAllQueryRange = null;

    /** The epoch time in milliseconds since rows were last found. */
    private long rowsFoundMillis = 0L;

    /**
     * This class represents a single range within the working ranges set.
     */
    public final class QueryRange implements Comparable<QueryRange> {

        /** The record ID range. */
        private Range<Long> range;

        /** The number of times this range has been skipped. */
        // The skipCount should start off the same as skipCeiling.
        // All new ranges will then be queried on the first round.
        private int skipCount = 0;

        /** The calculated ceiling value determining whether this range should be queried. */
        private int skipCeiling = 0;

        /** The number of rows retrieved during the current query. */
        private int rowsCount = 0;

        /** The maximum number of skips to make before a range query is attempted. */
        private int skipCeilingLimit = 0;

        /** The epoch time in milliseconds when the skip ceiling reached the skip ceiling limit. */
        private long reachedSkipCeilingLimitMillis = 0L;

        /**
         * Constructor to initialize the range and set the skip count ceiling limit.
         * @param range The range to add.
         * @param skipCeilingLimit The skip count ceiling limit.
         */
        private QueryRange(final Range<Long> range, final int skipCeilingLimit) {
            // A null range is rejected here because compareTo, checkId and the merge logic all
            // dereference it without checks.
            Validate.notNull(range, "The range is null.");

            this.range = range;
            this.skipCeilingLimit = skipCeilingLimit;
        }

        /**
         * Checks if the specified ID is contained within this range.
         * @param id The ID to check.
         * @return True if the ID is contained within this range.
         */
        private boolean checkId(final long id) {
            boolean result = false;

            // Only matching IDs are counted, so rowsCount reflects rows that fall inside this
            // range during the current query pass.
            if (range.contains(id)) {
                rowsCount++;
                result = true;
            }

            return result;
        }

        /**
         * Checks if this range is skipped when querying.
         * @return True if this range is to be skipped during querying.
         */
        public boolean isSkipped() {
            // A range is skipped while skipCount is below skipCeiling, so a ceiling of 0 means the
            // range is queried on every pass.
            if (skipCount < skipCeiling) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Updates the state of the range after a query.
         * @param minimumRowsThreshold The threshold to change the skip ceiling.
         * @param maximumRowsThreshold The threshold to change the skip ceiling.
         */
        private void postQuery(final int minimumRowsThreshold, final int maximumRowsThreshold) {

            // The skip state must be captured before skipCount changes, because the increment or
            // reset below would alter what isSkipped returns.
            boolean wasSkipped = isSkipped();

            // Skipped ranges count up towards their ceiling; once a range is queried its count
            // resets to 0 and the skip cycle starts over.
            if (wasSkipped) {
                skipCount++;
            } else {
                skipCount = 0;
            }

            // The ceiling is only adjusted when this range was actually queried or when every row
            // was queried, since a skipped range in a ranged query saw no rows to judge by.
            if (!(wasSkipped && !allRangeQuery)) {
                // With no rows at all in the pass there is nothing to compare against the fair
                // share, so the ceiling is left alone.
                if (getTotalRows() > 0) {
                    if (rowsCount > maximumRowsThreshold) {
                        decreaseSkipCeiling();
                    } else if (rowsCount < minimumRowsThreshold) {
                        increaseSkipCeiling();
                    }
                }
            }

            // The counter is reset so the next pass counts from zero.
            rowsCount = 0;
        }

        /**
         * Increases the skip ceiling value up to a max of the skip ceiling limit.
         */
        private void increaseSkipCeiling() {
            // The ceiling never exceeds the limit; a limit of 0 keeps the range queried on every
            // pass.
            if (skipCeiling < skipCeilingLimit) {
                ++skipCeiling;

                if (LOG.isDebugEnabled()) {
                    LOG.debug(new StringBuilder().append("Range ").append(range).append(" skip ceiling has increased to ").append(skipCeiling).toString());
                }

                // The time the limit was first reached is what isMergeable compares against.
                if (skipCeiling == skipCeilingLimit) {
                    reachedSkipCeilingLimitMillis = getCurrentTimeMillis();

                    if (LOG.isDebugEnabled()) {
                        LOG.debug(new StringBuilder().append("Range ").append(range).append(" has reached skip ceiling limit of ").append(skipCeilingLimit).toString());
                    }
                }
            }
        }

        /**
         * Decreases the skip ceiling value down to a min of zero.
         */
        private void decreaseSkipCeiling() {
            if (skipCeiling > 0) {
                // Clearing the timestamp means the range is active again and must wait a full
                // delay after reaching the limit before it can be merged.
                reachedSkipCeilingLimitMillis = 0L;
                skipCeiling--;

                if (LOG.isDebugEnabled()) {
                    LOG.debug(new StringBuilder().append("Range ").append(range).append(" skip ceiling has decreased to ").append(skipCeiling).toString());
                }
            }
        }

        /**
         * Gets the record ID range.
         * @return The record ID range.
         */
        public Range<Long> getRange() {
            return range;
        }

        /**
         * Sets the Long range.
         * @param range The Long range.
         */
        private void setRange(final Range<Long> range) {
            this.range = range;
        }

        /**
         * Gets the maximum number of skips to make before a range query is attempted.
         * @return The maximum number of skips to make before a range query is attempted.
         */
        public int getSkipCeilingLimit() {
            return skipCeilingLimit;
        }

        /**
         * Checks if there was any rows found for this range in a while.
         * If there has been no activity for an hour, try to merge it with another range.
         * 
         * @return True if this range is a good candidate for merging.
         */
        private boolean isMergeable() {
            boolean result = false;

            // A range qualifies only if it is at its ceiling limit, is not the catch-all
            // placeholder, and rows were found more than an hour (3,600,000 ms) after it reached
            // the limit.
            if (reachedSkipCeilingLimitMillis > 0L && !range.equals(CATCH_ALL_RANGE) && (rowsFoundMillis - reachedSkipCeilingLimitMillis > RANGE_MERGE_DELAY_MILLIS)) {
                result = true;
            }

            return result;
        }

        /**
         * Sets the maximum number of skips to make before a range query is attempted.
         * 
         * @param skipCeilingLimit The maximum number of skips to make before a range query is attempted.
         */
        private void setSkipCeilingLimit(final int skipCeilingLimit) {
            this.skipCeilingLimit = skipCeilingLimit;

            // Lowering the limit also lowers the ceiling so the invariant skipCeiling <=
            // skipCeilingLimit holds.
            if (getSkipCeiling() > skipCeilingLimit) {
                skipCeiling = skipCeilingLimit;
            }
        }

        /**
         * Gets the calculated ceiling value determining whether this range should be queried.
         * @return The calculated ceiling value determining whether this range should be queried.
         */
        public int getSkipCeiling() {
            return skipCeiling;
        }

        /**
         * Gets the number of times this range has been skipped.
         * @return The number of times this range has been skipped.
         */
        public int getSkipCount() {
            return skipCount;
        }

        /**
         * Sets the number of times this range has been skipped.
         * @param skipCount The number of times this range has been skipped.
         */
        private void setSkipCount(final int skipCount) {
            this.skipCount = skipCount;
        }

        /**
         * Gets the number of rows retrieved during the current query.
         * @return The number of rows retrieved during the current query.
         */
        public int getRowsCount() {
            return rowsCount;
        }

        /* (non-Javadoc)
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        @Override
        public int compareTo(final QueryRange queryRange) {
            int result = 0;

            // Ordering is by maximum first and then by minimum, so last() is the range reaching
            // the highest ID. Two QueryRanges with equal bounds compare as 0, and a TreeSet keeps
            // only one of them.
            if ((Long) this.getRange().getMaximum() < (Long) queryRange.getRange().getMaximum()) {
                result = -1;
            } else if ((Long) this.getRange().getMaximum() > (Long) queryRange.getRange().getMaximum()) {
                result = 1;
            } else if ((Long) this.getRange().getMinimum() < (Long) queryRange.getRange().getMinimum()) {
                result = -1;
            } else if ((Long) this.getRange().getMinimum() > (Long) queryRange.getRange().getMinimum()) {
                result = 1;
            }

            return result;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The outer helper is part of identity, so ranges with equal bounds from different
            // helpers are not equal.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((range == null) ? 0 : range.hashCode());
            return result;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final QueryRange other = (QueryRange) obj;
            if (!getOuterType().equals(other.getOuterType())) {
                return false;
            }
            if (range == null) {
                if (other.range != null) {
                    return false;
                }
            } else if (!range.equals(other.range)) {
                return false;
            }
            return true;
        }

        /**
         * Gets the outer type.
         * @return The outer type.
         */
        private AdaptiveRangeQueryHelper getOuterType() {
            return AdaptiveRangeQueryHelper.this;
        }
    }

    /**
     * The default constructor which creates an empty set.
     * By default, the maximum skip ceiling limit is 10 and the maximum number of
     * supported ranges for each realm is 10.
     */
    public AdaptiveRangeQueryHelper() {
        this(null);
    }

    /**
     * The second level constructor which creates an initial set of query ranges
     * from an input map.
     *
     * @param rangesByRealmId The map of initial ranges for each realm.
     * By default, the maximum skip ceiling limit is 10 and the maximum number of
     * supported ranges for each realm is 10.
     */
    public AdaptiveRangeQueryHelper(final Map<Long, List<Range<Long>>> rangesByRealmId) {
        this(rangesByRealmId, DEFAULT_SKIP_CEILING_LIMIT, MAX_SUPPORTED_RANGES_PER_REALM);
    }

    /**
     * The third level constructor which creates an initial set of query ranges
     * from an input map and the maximum skip ceiling limit.
     *
     * @param rangesByRealmId The map of initial ranges (up to 10 for each realm).
     * @param skipCeilingLimit The maximum number of skips to make before a range query is attempted.
     * By default, the maximum number of supported ranges for each realm is 10.
     */
    public AdaptiveRangeQueryHelper(final Map<Long, List<Range<Long>>> rangesByRealmId, final int skipCeilingLimit) {
        this(rangesByRealmId, skipCeilingLimit, MAX_SUPPORTED_RANGES_PER_REALM);
    }

    /**
     * The fourth level constructor which creates an initial set of query ranges
     * from an input map and the maximum skip ceiling limit.
     *
     * @param rangesByRealmId The map of initial ranges (up to maxRangesPerRealm for each realm).
     * @param skipCeilingLimit The maximum number of skips to make before a range query is attempted.
     * @param maxRangesPerRealm The maximum number of ranges to support for each realm.
     */
    public AdaptiveRangeQueryHelper(final Map<Long, List<Range<Long>>> rangesByRealmId, final int skipCeilingLimit, final int maxRangesPerRealm) {
        Validate.isTrue(skipCeilingLimit > -1, "The skip ceiling limit must be 0 or greater.");

        this.skipCeilingLimit = skipCeilingLimit;
        this.maxRangesPerRealm = maxRangesPerRealm;

        if (rangesByRealmId != null && !rangesByRealmId.isEmpty()) {
            for (final Map.Entry<Long, List<Range<Long>>> entryRange : rangesByRealmId.entrySet()) {
                // Sorting the input lets the highest ranges be kept when a realm has more than
                // maxRangesPerRealm entries; duplicates under the comparator collapse here.
                final NavigableSet<Range<Long>> sortedRangeSet = new TreeSet<Range<Long>>(new LongRangeComparator());

                sortedRangeSet.addAll(entryRange.getValue());

                final NavigableSet<QueryRange> queryRanges = new TreeSet<QueryRange>();

                int cntr = 0;

                // Keep the highest ranges of each realm.
                for (final Range<Long> range : sortedRangeSet.descendingSet()) {
                    queryRanges.add(new QueryRange(range, skipCeilingLimit));
                    cntr++;

                    // Only the top maxRangesPerRealm ranges are kept; lower ones are dropped.
                    if (cntr >= maxRangesPerRealm) {
                        break;
                    }
                }

                queryRangesByRealmId.put(entryRange.getKey(), queryRanges);
            }
        }

        // The catch-all range counts rows that match no realm range; while it is not skipped, a
        // full query is requested instead of ranged ones.
        catchAllQueryRange = new QueryRange(CATCH_ALL_RANGE, skipCeilingLimit);

        if (!queryRangesByRealmId.isEmpty()) {
            for (final Map.Entry<Long, NavigableSet<QueryRange>> entryRange : queryRangesByRealmId.entrySet()) {
                final NavigableSet<QueryRange> queryRanges = entryRange.getValue();

                // The highest range in each realm gets a limit of 0, so it is queried on every
                // pass.
                queryRanges.last().setSkipCeilingLimit(0);
            }
        }
    }

    /**
     * Initializes the query.
     */
    public void initializeQuery() {
        initializeQuery(null);
    }

    /**
     * Initializes the query adding active ranges for each realm if they are not already in the working set.
     *
     * @param activeRangesByRealmId The map of ranges identified during the last pass.
     */
    public void initializeQuery(final Map<Long, Range<Long>> activeRangesByRealmId) {
        // Per-query counters are reset before any checkId calls for the new pass.
        totalRows = 0;
        allRangeQuery = false;

        if (activeRangesByRealmId != null) {
            addRanges(activeRangesByRealmId);
        }
    }

    /**
     * Adds ranges one at a time.
     * Prevents the working set of ranges from growing larger than the max size.
     * 
     * @param activeRangesByRealmId The map of ranges identified during the last pass.
     */
    private void addRanges(final Map<Long, Range<Long>> activeRangesByRealmId) {
        for (final Map.Entry<Long, Range<Long>> entryRange : activeRangesByRealmId.entrySet()) {
            final Range<Long> currentRange = entryRange.getValue();
            final Long realmId = entryRange.getKey();

            addRange(realmId, currentRange);
        }
    }

    /**
     * Adds a single range.
     * Prevents the working set of ranges from growing larger than the max size.
     * 
     * @param realmId The realm ID.
     * @param currentRange The range.
     */
    private void addRange(final Long realmId, final Range<Long> currentRange) {
        // A new range starts with a limit of 0 and so is queried every pass while it is the
        // highest; it gets the normal limit once a higher range is added.
        final QueryRange newQueryRange = new QueryRange(currentRange, 0);

        NavigableSet<QueryRange> queryRanges = queryRangesByRealmId.get(realmId);

        if (queryRanges == null) {
            queryRanges = new TreeSet<QueryRange>();
            queryRangesByRealmId.put(realmId, queryRanges);
        }

        if (!containsRange(queryRanges, currentRange)) {
            // If the new range will become the highest, the previous highest range loses its
            // always-query status and gets the shared limit.
            if (!queryRanges.isEmpty() && queryRanges.tailSet(newQueryRange).isEmpty()) {
                queryRanges.last().setSkipCeilingLimit(skipCeilingLimit);
            }

            queryRanges.add(newQueryRange);

            if (LOG.isDebugEnabled()) {
                LOG.debug(new StringBuilder().append("New Range ").append(currentRange).append(" has been added").toString());
            }

            // One extra range over maxRangesPerRealm is tolerated; beyond that the lowest range,
            // the first in the ordering, is evicted.
            if (queryRanges.size() - 1 > maxRangesPerRealm) {
                final Iterator<QueryRange> rangeIter = queryRanges.iterator();

                if (rangeIter.hasNext()) {
                    final QueryRange range = rangeIter.next();

                    rangeIter.remove();

                    if (LOG.isDebugEnabled()) {
                        LOG.debug(new StringBuilder().append("Range ").append(range).append(" has been removed").toString());
                    }
                }
            }
        }
    }

    /**
     * Checks if the new range already exists within the set.
     * 
     * @param queryRanges The existing ranges set.
     * @param currentRange The range to check for.
     * @return True if the range already exists within the set.
     */
    private static boolean containsRange(final NavigableSet<QueryRange> queryRanges, final Range<Long> currentRange) {
        boolean existingRange = false;

        // A range already covered by an existing range counts as present, so sub-ranges are never
        // added.
        for (final QueryRange queryRange : queryRanges.descendingSet()) {
            if (queryRange.getRange().equals(currentRange)
                    || queryRange.getRange().containsRange(currentRange)) {

                existingRange = true;
                break;
            }
        }

        return existingRange;
    }

    /**
     * Checks the row's record ID.
     * Updates the rows counts for the range it belongs to.
     * Increases the total rows count.
     * @param rowId The row's record ID.
     */
    public void checkId(final long rowId) {

        // Every row counts towards the total, including those that match no range.
        totalRows++;
        boolean found = false;

        for (final NavigableSet<QueryRange> queryRanges : queryRangesByRealmId.values()) {
            // Within a realm only the first matching range, searching from the highest, gets the
            // row. Matching continues in other realms, so overlapping realms may each count it.
            for (final QueryRange range : queryRanges.descendingSet()) {
                if (range.checkId(rowId)) {
                    found = true;
                    break;
                }
            }
        }

        if (!found) {
            // A row matching no range in any realm drives the catch-all range, which can force an
            // all-rows query.
            catchAllQueryRange.rowsCount++;
        }
    }

    /**
     * Evaluates the query results in order to possibly adjust the set of ranges for future use.
     * Ranges that have been at their skip ceiling limit without activity for a while are
     * merged with contiguous mergeable ranges. The last range of each realm is never merged away.
     */
    public void postQuery() {
        for (final NavigableSet<QueryRange> queryRanges : queryRangesByRealmId.values()) {
            final List<QueryRange> mergeableRanges = new ArrayList<QueryRange>();
            // Integer division happens before rounding. For example, with 25 rows and 4 ranges the
            // fair share is 6, never less than 1.
            final int fairShare = Math.max(1, Math.round(getTotalRows() / queryRanges.size()));

            if (getTotalRows() > 0) {
                // The merge timer only advances on passes that returned rows, so idle periods do
                // not make ranges mergeable.
                rowsFoundMillis = getCurrentTimeMillis();
            }

            // The thresholds are the fair share plus or minus 10%. For a fair share of 6 this
            // gives 5 and 7, adjusted by 1.
            final int minRowThreshold = (int) Math.round(fairShare * (1D - MIN_ROWS_PERCENT));
            final int maxRowThreshold = (int) Math.round(fairShare * (1D + MIN_ROWS_PERCENT));

            for (final QueryRange range : queryRanges) {
                range.postQuery(minRowThreshold, maxRowThreshold);

                // The highest range is excluded so the always-queried range is never merged away.
                if (range.isMergeable() && !range.equals(queryRanges.last())) {
                    mergeableRanges.add(range);
                }
            }

            // The catch-all range is judged against the thresholds of whichever realm is
            // processed, and it runs once per realm.
            catchAllQueryRange.postQuery(minRowThreshold, maxRowThreshold);

            if (mergeableRanges.size() > 1) {
                QueryRange mergeRangeStart = null;
                QueryRange prevQueryRange = null;

                for (final QueryRange queryRange : mergeableRanges) {
                    if (prevQueryRange != null) {
                        // Runs of contiguous mergeable ranges are folded into their last member.
                        // Earlier members are removed, and the final member receives the combined
                        // bounds.
                        if (rangesAreContiguous(prevQueryRange.getRange(), queryRange.getRange())) {
                            if (mergeRangeStart == null) {
                                mergeRangeStart = prevQueryRange;
                            }

                            queryRanges.remove(prevQueryRange);

                            // A run that reaches the end of the list has no following break, so it
                            // is merged here.
                            if (queryRange.equals(mergeableRanges.get(mergeableRanges.size() - 1))) {
                                mergeRanges(mergeRangeStart, queryRange);
                            }
                        } else {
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
     * Goes through the ranges and creates a set of ranges that need to be queried.
     * Multiple ranges that are contiguous should be merged in to a single range, in order to
     * query as few times as possible.
     * If the catch all range is not skipped, then all rows should be queried, since there was rows found
     * that couldn't be determined as belonging to any range. In this case an empty list is returned.
     *
     * @return The list of ranges to query.
     */
    public List<Range<Long>> getRangesToQuery() {
        final ArrayList<Range<Long>> resultList = new ArrayList<Range<Long>>();

        // A catch-all that is not skipped means unmatched rows were seen. The empty list then
        // signals a query over all rows, and allRangeQuery lets every range adjust its ceiling.
        if (catchAllQueryRange.isSkipped()) {
            for (final NavigableSet<QueryRange> queryRanges : queryRangesByRealmId.values()) {
                for (final QueryRange queryRange : queryRanges) {
                    if (!queryRange.isSkipped()) {
                        final int lastEntry = resultList.size() - 1;

                        // Adjacent queried ranges are joined into one so fewer queries are issued.
                        // This relies on ranges being visited in ascending order.
                        if (resultList.isEmpty() || !rangesAreContiguous(resultList.get(lastEntry), queryRange.getRange())) {
                            resultList.add(queryRange.getRange());
                        } else {
                            final Range<Long> previousRange = resultList.get(lastEntry);

                            resultList.remove(lastEntry);
                            resultList.add(Range.between((Long) previousRange.getMinimum(), (Long) queryRange.getRange().getMaximum()));
                        }
                    }
                }
            }
        } else {
            allRangeQuery = true;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder().append(resultList.size()).append(" Ranges to Query: ").append(resultList).toString());
        }

        return resultList;
    }

    /**
     * Checks if two ranges contain contiguous elements.
     *
     * Example:
     * Range1 = [1 - 10,000]
     * Range2 = [10,001 - 20,000]
     * These are contiguous.
     *
     * @param lowerRange The lower Long range.
     * @param upperRange The upper Long range.
     *
     * @return True if the lower range's maximum is exactly 1 smaller than the upper range's minimum.
     */
    protected static boolean rangesAreContiguous(final Range<Long> lowerRange, final Range<Long> upperRange) {
        boolean result = false;

        // The ranges must touch exactly. For example, a maximum of 10,000 and a minimum of 10,001
        // are contiguous, while overlapping or gapped ranges are not.
        if ((Long) lowerRange.getMaximum() + 1L == (Long) upperRange.getMinimum()) {
            result = true;
        }

        return result;
    }

    /**
     * Combines two adjacent query ranges into a single query range.
     * The upper range takes the combined bounds and the smaller skip count of the two ranges.
     *
     * @param lowerRange The lower range.
     * @param upperRange The upper range.
     */
    private static void mergeRanges(final QueryRange lowerRange, final QueryRange upperRange) {

        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder().append("Merging range ").append(lowerRange.range).append(" with range ").append(upperRange.range).toString());
        }

        final Range<Long> newRange = Range.between((Long) lowerRange.getRange().getMinimum(), (Long) upperRange.getRange().getMaximum());

        upperRange.setRange(newRange);
        // Taking the smaller skip count keeps the merged range no further into its skip cycle than
        // either part.
        upperRange.setSkipCount(Math.min(lowerRange.getSkipCount(), upperRange.getSkipCount()));
    }

    /**
     * Gets the total number of rows.
     * @return The total number of rows.
     */
    protected int getTotalRows() {
        return totalRows;
    }

    /**
     * Gets the working set of results ranges.
     * @return The working set of results ranges.
     */
    public Map<Long, NavigableSet<QueryRange>> getQueryRangesByRealmId() {
        // Callers get a read-only map, but the sets and QueryRange objects inside it are the live
        // working set.
        return Collections.unmodifiableMap(queryRangesByRealmId);
    }

    /**
     * Gets the default max number of skips to make before a range query is attempted.
     * @return The default max number of skips to make before a range query is attempted.
     */
    protected int getSkipCeilingLimit() {
        return skipCeilingLimit;
    }

    /**
     * Gets the current time in epoch milliseconds.
     * @return The current time in epoch milliseconds.
     */
    protected long getCurrentTimeMillis() {
        // This is overridable so tests can control the merge delay timing.
        return System.currentTimeMillis();
    }

    /**
     * Sets the max number of skips to make before a range query is attempted.
     * Also applies the new limit to all ranges except the last range of each realm.
     * @param skipCeilingLimit The max number of skips to make before a range query is attempted.
     */
    public void setSkipCeilingLimit(final int skipCeilingLimit) {
        if (this.skipCeilingLimit != skipCeilingLimit) {
            this.skipCeilingLimit = skipCeilingLimit;

            // The last query range within each realm keeps its own skip ceiling limit.
            for (final NavigableSet<QueryRange> queryRanges : queryRangesByRealmId.values()) {
                for (final QueryRange range : queryRanges) {
                    // The highest range keeps its own limit, normally 0, so it stays queried on
                    // every pass.
                    if (!range.equals(queryRanges.last())) {
                        range.setSkipCeilingLimit(skipCeilingLimit);
                    }
                }
            }

            catchAllQueryRange.setSkipCeilingLimit(skipCeilingLimit);
        }
    }
}
