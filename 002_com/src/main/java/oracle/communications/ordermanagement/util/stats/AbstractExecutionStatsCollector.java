package oracle.communications.ordermanagement.util.stats;

import java.io.IOException;
import java.io.Writer;

import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilder;

import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>
 * Abstract implementation of the {@link ExecutionStatsCollector} interface.
 * Timers started while the collector is running add their elapsed time to
 * the collector via {@link #addMillis(String, long)} when stopped, if they
 * are accretive.
 */
abstract class AbstractExecutionStatsCollector implements ExecutionStatsCollector {
    /**
     * Dummy execution statistics timer. Returned by
     * {@link ExecutionStatsCollector#startTimer(String, boolean)} if the
     * collector is not running.
     */
    private static final ExecutionStatsTimer DUMMY_TIMER = new DummyExecutionStatsTimer();

    /**
     * Group associated with this collector.
     */
    private final String group;
    
    /**
     * Object name associated with this collector.
     */
    private ObjectName objectName;

    /**
     * Collector status.
     */
    private ExecutionStatsContainer.Status status;

    /**
     * Flag indicating whether this collector has been disabled.
     *
     * @see #notifyApplicationShutdown()
     * @see #isDisabled()
     */
    private boolean isDisabled = false;

    /**
     * <p>
     * Concrete implementation of the {@link ExecutionStatsTimer} interface.
     */
    private class ExecutionStatsTimerImpl implements ExecutionStatsTimer {
        /**
         * Operation.
         *
         * @see #getOperation()
         */
        private final String operation;

        /**
         * Accretive flag.
         *
         * @see #isAccretive()
         */
        private final boolean accretive;

        /**
         * Status.
         *
         * @see #getStatus()
         */
        private Status status = Status.STOPPED;

        /**
         * Start time.
         *
         * @see #getStartMillis()
         */
        private long startMillis = 0L;

        /**
         * Elapsed time.
         *
         * @see #getElapsedMillis()
         */
        private long elapsedMillis = 0L;

        /**
         * Latest start time.
         *
         * @see #getLatestStartMillis()
         */
        private long latestStartMillis = 0L;

        /**
         * Latest elapsed time.
         *
         * @see #getLatestElapsedMillis()
         */
        private long latestElapsedMillis = 0L;

        /**
         * Constructs an execution statistics timer instance with the specified
         * operation.
         *
         * @param operation the specified operation name
         * @param accretive the accretive flag
         * @throws NullPointerException     if the specified operation name equals
         *                                  <code>null</code> and parameter <code>accretive</code> is
         *                                  <code>true</code>
         * @throws IllegalArgumentException if the specified operation name is empty
         *                                  or blank and parameter <code>accretive</code> is
         *                                  <code>true</code>
         */
        private ExecutionStatsTimerImpl(final String operation, final boolean accretive) {
            this.operation = AbstractExecutionStatsCollector.checkOperation(operation, accretive);
            this.accretive = accretive;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getOperation() {
            return operation;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isAccretive() {
            return accretive;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Status getStatus() {
            return status;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isDisabled() {
            // This timer is never disabled -- it is returned only when
            // the collector is running
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isStopped() {
            return status == Status.STOPPED;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isRunning() {
            return status == Status.RUNNING;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isPaused() {
            return status == Status.PAUSED;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getStartMillis() {
            return startMillis;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getElapsedMillis() {
            // While running, the time since the latest start is added to the time already
            // accumulated. For example, 400 ms accumulated before a pause and 250 ms since
            // resuming gives 650.
            if (status == Status.RUNNING)
                return elapsedMillis + System.currentTimeMillis() - latestStartMillis;
            else
                return elapsedMillis;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getLatestStartMillis() {
            return latestStartMillis;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getLatestElapsedMillis() {
            // While running this is live; after a pause or stop it holds the length of the last
            // run only.
            if (status == Status.RUNNING)
                return System.currentTimeMillis() - latestStartMillis;
            else
                return latestElapsedMillis;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void start() {
            // Starting twice without a pause would lose the first interval, so it is rejected.
            if (status == Status.RUNNING)
                throw new IllegalStateException();
            else {
                this.latestStartMillis = System.currentTimeMillis();
                this.latestElapsedMillis = 0L;
                // A start from STOPPED resets the totals; a start from PAUSED keeps them and only
                // opens a new interval.
                if (status == Status.STOPPED) {
                    this.startMillis = latestStartMillis;
                    this.elapsedMillis = 0L;
                } // else just resume
                this.status = Status.RUNNING;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void pause() {
            // Only a running timer has an open interval to close.
            if (status != Status.RUNNING)
                throw new IllegalStateException();
            else {
                updateElapsedTime();
                this.status = Status.PAUSED;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void stop() {
            // Stopping an already stopped timer is a no-op, so the elapsed time is never reported
            // to the collector twice.
            if (status == Status.STOPPED)
                return;
            else {
                // The open interval is added only when the timer is running; a paused timer
                // has already closed it.
                if (status == Status.RUNNING)
                    updateElapsedTime();
                this.status = Status.STOPPED;
                if (isAccretive()) {
                    try {
                        // The total across all pause and resume cycles is reported, not just the
                        // latest interval.
                        addMillis(operation, elapsedMillis);
                    } catch (RuntimeException e) {
                        // Log and discard error
                        ExecutionStats.logWarning(e);
                    }
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void cancel() {
            // Cancelling discards all times and reports nothing to the collector, even if the
            // timer was accretive.
            this.latestElapsedMillis = 0L;
            this.elapsedMillis = 0L;
            this.latestStartMillis = 0L;
            this.startMillis = 0L;
            this.status = Status.STOPPED;
        }

        /**
         * Updates the elapsed times of this timer with the time passed since
         * the latest start.
         *
         * @pre status == RUNNING
         * @see #pause
         * @see #stop
         */
        private void updateElapsedTime() {
            // This assumes the timer was running; a call while paused would count the paused time
            // again.
            this.latestElapsedMillis = System.currentTimeMillis() - latestStartMillis;
            this.elapsedMillis += latestElapsedMillis;
        }
    }

    /**
     * <p>
     * Dummy implementation of the {@link ExecutionStatsTimer} interface,
     * returned by {@link ExecutionStatsCollector#startTimer(String, boolean)} if
     * the collector is not running.
     * <p>
     * Instances of this class are completely thread-safe.
     * </p>
     *
     */
    private static final class DummyExecutionStatsTimer implements ExecutionStatsTimer {
        /**
         * {@inheritDoc}
         */
        @Override
        public String getOperation() {
            // All dummy state is constant, so one shared instance can be handed to any number of
            // callers.
            return "";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isAccretive() {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Status getStatus() {
            return Status.STOPPED;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isDisabled() {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isStopped() {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isRunning() {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isPaused() {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getStartMillis() {
            return 0L;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getElapsedMillis() {
            return 0L;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getLatestStartMillis() {
            return 0L;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getLatestElapsedMillis() {
            return 0L;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void start() {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void pause() {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void stop() {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void cancel() {
        }
    }

    /**
     * Constructs a collector instance.
     *
     * @param objectName the object name
     * @param group      the group name
     * @param status     the execution status
     * @pre status != null
     */
    protected AbstractExecutionStatsCollector(final ObjectName objectName, final String group, final ExecutionStatsContainer.Status status) {
        // The status may never be null; isRunning and setStatus compare it directly.
        assert status != null;
        this.objectName = objectName;
        // The group is validated and normalised before it is stored; it is final, so the ordering
        // and toString never change.
        this.group = ExecutionStatsGroup.checkGroup(group, true);
        this.status = status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized ObjectName getObjectName() {
        return objectName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public abstract boolean isRegistered();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDisabled() {
        return isDisabled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRunning() {
        return status == ExecutionStatsContainer.Status.RUNNING;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
	public abstract boolean addMillis(String operation, long millis);
    
    /**
     * {@inheritDoc}
     */

    @Override
	public abstract ExecutionStatsRecord getStats(String operation);

    /**
     * {@inheritDoc}
     */
    @Override
    public Document getStatsAsXML() {
        // The statistics are written into a new, empty document whose root is supplied by
        // appendStatsToNode.
        final DocumentBuilder builder = XMLHelper.getDocumentBuilder(true, true, false);
        final Document doc = builder.newDocument();
        appendStatsToNode(doc);
        return doc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public abstract Element appendStatsToNode(final Node node);
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void dump(final Writer writer) throws IOException {
        // The output is indented UTF-8 XML without a leading declaration, so it can be appended to
        // other text.
        final OutputFormat format = new OutputFormat();
        format.setMethod("xml");
        format.setEncoding("UTF-8");
        format.setOmitXMLDeclaration(true);
        format.setIndenting(true);
        final XMLSerializer serializer = new XMLSerializer(writer, format);
        serializer.setNamespaces(true);
        serializer.serialize(getStatsAsXML());
    }
    
    /**
     * {@inheritDoc}
     */    
    @Override
    public ExecutionStatsTimer startTimer(final String operation) {
        return startTimer(operation, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExecutionStatsTimer startTimer(final String operation, final boolean accretive) {
        // When the collector is not running, a shared dummy timer is returned, so callers can time
        // operations without checking the status first and nothing is recorded.
        if (!isRunning())
            return DUMMY_TIMER;
        else {
            // The operation is checked here, so an accretive timer with a null or blank operation
            // fails before it is started.
            final ExecutionStatsTimer t = new ExecutionStatsTimerImpl(operation, accretive);
            t.start();
            return t;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final String getGroup() {
        return group;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExecutionStatsContainer.Status getStatus() {
        return status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public abstract ExecutionStatsRecord[] getStats();

    /**
     * {@inheritDoc}
     */
    @Override
	public abstract boolean start();

    /**
     * {@inheritDoc}
     */
    @Override
	public abstract boolean stop();

    /**
     * {@inheritDoc}
     */
    @Override
	public abstract boolean flush();
    
    /**
     * {@inheritDoc}
     */
    @Override
	public abstract boolean dump(String fileName) throws IOException;

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyApplicationShutdown() {
        // The object name is cleared on shutdown, so callers will then see no MBean name for this
        // collector.
        this.isDisabled = true;
        this.objectName = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(final ExecutionStatsCollector that) {
        // Collectors are ordered only by group, so two collectors with the same group compare as
        // equal.
        return getGroup().compareTo(that.getGroup());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return getGroup();
    }

    /**
     * Sets the status of this collector to the specified status.
     *
     * @param status the specified status
     * @pre status != null
     * @pre isDisabled() ==&gt; status == Status.STOPPED
     */
    protected synchronized void setStatus(final ExecutionStatsContainer.Status status) {
        assert status != null;
        // A disabled collector may only be set to STOPPED, so it can never be restarted after
        // shutdown.
        assert !isDisabled() || status == ExecutionStatsContainer.Status.STOPPED;
        this.status = status;
    }

    /**
     * Checks the specified operation on behalf of
     * {@link #startTimer(String,boolean)}. The supplied operation is returned
     * unchanged if it is not blank.
     *
     * @param operation the specified operation
     * @param accretive whether accretion is enabled
     * @return the final operation
     * @throws NullPointerException     if the specified operation equals
     *                                  <code>null</code> and parameter <code>accretive</code> is
     *                                  <code>true</code>
     * @throws IllegalArgumentException if the specified operation is empty or
     *                                  blank and parameter <code>accretive</code> is <code>true</code>
     */
    static String checkOperation(final String operation, final boolean accretive) {
        // A blank operation, such as one of only spaces, is treated like null.
        if (operation == null || operation.trim().isEmpty()) {
            if (accretive) {
                // Null and blank are told apart only by the type of the exception thrown; a
                // non-accretive timer gets the empty string instead.
                if (operation != null)
                    throw new IllegalArgumentException("Unspecified operation");
                else
                    throw new NullPointerException("Unspecified operation");
            } else
                return "";
        } else
            return operation;
    }
}
