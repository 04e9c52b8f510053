package oracle.communications.ordermanagement.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Thread-safe counter that measures the running total of a specified period of time. The range is a duration which is
 * specified in the constructor.  The resolution is the time unit rolled up to/measured in.
 * The default constructor can be used to create a RunningCounter that counts the running
 * number of something with a range of the last hour with a resolution of seconds.
 *
 * <p>Note: This counter does not provide any thread isolation and all things stored within the RunningCounter will be shared across
 * threads
 *
 * Under the hood, Runnning counter counts the total for a range within a circular buffer of
 * size [range/resolution].  The default constructor, for example, would use a buffer or size of 3600
 * and a resolution of seconds.  When, for example, the count for the last minute is asked for, it would return the sum
 * for the last 60 seconds
 */
@SuppressWarnings("unused")
public class RunningCounter {
    public static int SECONDS_PER_MINUTE = 60;
    private final TimeUnit resolutionTimeUnit;
    private final int circularBufferSize;
    private final AtomicLongArray circularBuffer;

    private final AtomicInteger currentIndex = new AtomicInteger();
    private final AtomicLong currentTick = new AtomicLong();//unnormalized position behind currentIndex

    private final AtomicLong runningTotal = new AtomicLong();
    private final AtomicInteger tickCounter = new AtomicInteger();//used to tic along with user controlled counter
    private final boolean useWallClockAsCounter;

    /**
     * Instantiates a new Running counter that counts totals over the last hour with a 1 second resolution
     */
    public RunningCounter() {

        this(1, TimeUnit.HOURS, TimeUnit.SECONDS);
    }

    /**
     * Instantiates a new Running counter that counts totals based on the supplied inputs
     */
    public RunningCounter(long timeDuration, TimeUnit timeUnit, TimeUnit resolutionTimeUnit) {
        this(timeDuration, timeUnit, resolutionTimeUnit, true);
    }

    /**
     * Instantiates a new Running counter that optionally add totals to a wall clock or user controlled tick counter
     */
    protected RunningCounter(long timeDuration, TimeUnit timeUnit, TimeUnit resolutionTimeUnit, boolean useClockAsCounter) {

        this.resolutionTimeUnit = resolutionTimeUnit;
        // The bucket count is the range in resolution units, so one hour at seconds gives 3600
        // buckets. A sub-resolution range truncates to 0 buckets, and normalizeIndex would then
        // divide by zero.
        long timeInResolutionUnit = resolutionTimeUnit.convert(timeDuration, timeUnit);
        if (timeInResolutionUnit > Integer.MAX_VALUE) {
            throw new RuntimeException("Specificed duration exceeds max size of " + Integer.MAX_VALUE);
        }
        circularBufferSize = (int) timeInResolutionUnit;
        circularBuffer = new AtomicLongArray(circularBufferSize);
        useWallClockAsCounter = useClockAsCounter;
    }

    /**
     * Increment the current value of the bucket corresponding to the current time
     * that the method was called
     * @return current total of tick
     */
    public long incCurrentValue() {
        return incCurrentValue(1L);
    }

    /**
     * Increment the current value (AtomicLong) of the given bucket position (within circular buffer)
     * corresponding to the current time that the method was called
     *
     * @param increment increment the current bucket by this amount
     * @return new total
     */
    public long incCurrentValue(long increment) {
        int index = getCurrentIndex();

        // The bucket and the running total are updated separately, so a concurrent reader can see
        // one without the other.
        long newCount = getBuffer().addAndGet(index, increment);
        this.runningTotal.addAndGet(increment);
        return newCount;
    }

    /**
     * Increment the user defined tick counter
     *
     * @param delta increment the counter by this amount
     */
    protected void incTickCounter(int delta) {
        tickCounter.addAndGet(delta);
    }

    /**
     * Get the current position within the circular buffer for the current time
     *
     * @return int the current position for the circular buffer
     */
    protected int getCurrentIndex() {
        long newIndex;
        if (useWallClockAsCounter)
            newIndex = resolutionTimeUnit.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        else newIndex = tickCounter.get();

        int normalizedNewIndex = normalizeIndex((int) (newIndex % getBufferSize()));
        // Checked again under the lock so that only one thread clears the buckets between the old
        // and new positions.
        if (newIndex > currentTick.get()) {
            synchronized (this) {

                if (newIndex > currentTick.get()) {
                    AtomicLongArray buff = getBuffer();

                    long runningTotalDelta = 0L;
                    //callers that call get on a counter to find out its state will not have an
                    //issue since get current index will reset the information of its callers
                    //anything with time will roll through the counter $resolution for cleanup
                    for (long resetIndex = Math.max(currentTick.get(), newIndex - getBufferSize()) + 1; resetIndex <= newIndex; resetIndex++) {
                        int normalizedResetIndex = normalizeIndex((int) (resetIndex % getBufferSize()));
                        runningTotalDelta += getBufferEntryNormalizedIndex(normalizedResetIndex);
                        buff.set(normalizedResetIndex, 0L);
                        if (normalizedResetIndex == normalizedNewIndex) {
                            break;
                        }
                    }
                    this.runningTotal.addAndGet(0 - runningTotalDelta);//subtract off running totals
                    // The current index is published only after the buckets are cleared, so later
                    // callers see the new index with its buckets already reset.
                    currentTick.set(newIndex);
                    currentIndex.set(normalizedNewIndex);
                }
            }
        }

        return normalizedNewIndex;
    }

    /**
     * Returns the total for the last duration within the range for the counter based on the current time.
     *
     * @param timeDuration the time duration to add
     * @param timeUnit  the time unit of time used in the sum
     * @return Long
     */
    public long getSumForLastDuration(long timeDuration, TimeUnit timeUnit) {
        return getSumForPeriod(0, timeDuration, timeUnit);

    }


    /**
     * Returns the total for a duration ending the given time ago, within the range for the counter based on the
     * current time.
     *
     * @param ago the time ago to begin
     * @param timeDuration the time duration to add
     * @param timeUnit  the time unit of time used in the sum
     * @return Long
     */
    public long getSumForPeriod(long ago, long timeDuration, TimeUnit timeUnit) {
        //one minute is the last minute,so sum all buckets including the one we are currently in
        long agoInResolutionTimeUnit = Math.min( getBufferSize(), this.resolutionTimeUnit.convert(ago, timeUnit ));
        int startTime = getCurrentIndex() - (int) agoInResolutionTimeUnit;

        long lastDurationCount = 0;

        long timeInResolutionTimeUnit = Math.min(this.resolutionTimeUnit.convert(timeDuration, timeUnit), getBufferSize() - agoInResolutionTimeUnit);

        // When the requested window has no offset and is not smaller than the buffer, the whole
        // running total is returned instead of a bucket sum.
        if (agoInResolutionTimeUnit > 0 || timeInResolutionTimeUnit < getBufferSize()) {
            int currentIndex = startTime;
            // The loop sums backwards from startTime over timeInResolutionTimeUnit buckets. For
            // example, one minute at seconds resolution sums the current bucket and the 59 before
            // it.
            while (startTime - currentIndex < timeInResolutionTimeUnit) {

                lastDurationCount += getBufferEntry(currentIndex);
                currentIndex--;
            }
        } else {
            return getSumTotal();
        }

        return lastDurationCount;

    }


    /**
     * Returns the total for the last second within the range for the counter based on the current time.
     *
     * @return Long
     */
    public long getSumForLastSecond() {

        return getSumForLastDuration(1, TimeUnit.SECONDS);

    }

    /**
     * Returns the total for the last minute within the range for the counter based on the current time.
     *
     * @return Long
     */
    public long getSumForLastMinute() {

        return getSumForLastDuration(1, TimeUnit.MINUTES);

    }

    /**
     * Returns the average per reporting duration over the given window, based on the current time.
     *
     * @return Long
     */
    public long getAverageForLastDuration(long windowTimeDuration, TimeUnit windowTimeUnit, long reportingTimeDuration, TimeUnit reportingUnit) {

        long sum = getSumForLastDuration(windowTimeDuration, windowTimeUnit);
        long reportingDuration = reportingUnit.toNanos(reportingTimeDuration);
        // The sum is scaled by the ratio of the reporting duration to the window, both in
        // nanoseconds. For example, a sum of 119 over a 2-minute window reported per 1 minute
        // gives 59.5, truncated to 59.
        return (long) (sum * (double) reportingDuration / windowTimeUnit.toNanos(windowTimeDuration));
    }

    /**
     * Returns the total for the last 10 minutes within the buffer
     *
     * @return Long
     */
    public long getSumForLastTenMinutes() {

        return getSumForLastDuration(10, TimeUnit.MINUTES);

    }

    /**
     * Returns the total for the last hour for the counter
     *
     * @return Long
     */
    public long getSumForLastHour() {

        return getSumForLastDuration(1, TimeUnit.HOURS);

    }

    protected long getSumTotal() {
        return this.runningTotal.get();
    }


    /**
     * Returns the number of buckets in the circular buffer
     *
     * @return int buffer size
     */
    protected int getBufferSize() {
        return this.circularBufferSize;
    }

    /**
     * The buffer that will contain the count across all of the measurements where each measurement retains a count
     * for a particular time duration. The buffers ring, for example, would count hourly in a 3600 element ring
     * Buffers should not be resized for the life of the instance
     *
     * @return AtomicLongArray the circular buffer
     */
    private AtomicLongArray getBuffer() {
        return this.circularBuffer;
    }

    /**
     * Normalize the bin range, in case the bin range specified is greater than the buffer size.  If the
     * bin range to count up is within the buffer, just return the sum for that buffer range.
     *
     * @param index the index of the circular buffer
     * @return int normalized index
     */
    protected int normalizeIndex(int index) {
        if (index < 0) {
            // Negative indexes wrap from the end, so with a size of 3600, -1 maps to 3599. A
            // multiple of the size maps to 3600, which is out of range.
            return (getBufferSize() - Math.abs(index) % getBufferSize());
        } else
            return Math.abs(index) % getBufferSize();
    }

    /**
     * Given a normalizedindex, return its value in the buffer
     *
     * @param normalizedIndex the index of the buffer (0 to buffer size)
     * @return long
     */
    protected long getBufferEntryNormalizedIndex(int normalizedIndex) {
        return getBuffer().get(normalizedIndex);
    }

    /**
     * Given an array index, normalizeit and return its buffer entry value
     *
     * @param index the index of the buffer (0 to buffer size)
     * @return long
     */
    protected long getBufferEntry(int index) {
        return getBufferEntryNormalizedIndex(normalizeIndex(index));
    }

    /**
     * Resets the running count to 0
     */
    public void reset() {

        AtomicLongArray buff = getBuffer();
        // The buckets and the total are cleared separately and without the lock, so a concurrent
        // increment can leave the two inconsistent.
        for (int index = 0; index < getBufferSize(); index++) {
            buff.set(index, 0L);
        }
        this.runningTotal.set(0L);
    }
}
