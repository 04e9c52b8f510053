/*
 * Keeps one process-wide health result that is raised to the worst severity reported and judged
 * against a fatal threshold read once from a system property. ConstraintSeverity maps the names
 * VALID, WARNING, ERROR and CRITICAL to levels 0, 500, 1000 and 1500 and steps between
 * neighbouring levels. getFatalThreshold turns the property into a level. HealthCheckResult holds
 * the running maximum and reports fatal when it exceeds that level. Every caller of
 * getHealthCheckResult shares the same mutable instance, and reset returns it to VALID.
 */
package oracle.communications.ordermanagement.system.health;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Models the results of an aggregated health check.
 */
public class HealthCheckResultProvider {

    /** Log instance */
    private static final Log LOG = LogFactory.getLog(HealthCheckResultProvider.class);

    /**
     * The property value is a severity name, matched case-insensitively; when it is absent or
     * unknown the threshold is WARNING, 500.
     */
    private static final String FATAL_THRESHOLD_PARAM = "oracle.communications.ordermanagement.system.health.threshold";
    private static final ConstraintSeverity DEFAULT_SEVERITY = ConstraintSeverity.VALID;
    private static final ConstraintSeverity DEFAULT_FATAL_THRESHOLD = ConstraintSeverity.WARNING;
 
    public static enum ConstraintSeverity {
        VALID(0), WARNING(500), ERROR(1000), CRITICAL(1500);
        
        /**
         * Lookup from a numeric level back to its constant; any other int, e.g. 700, yields null.
         */
        private static final Map<Integer, ConstraintSeverity> SEVERITY_MAP = new HashMap<Integer, ConstraintSeverity>();
        /**
         * Constants in declaration order, which is ascending level, so list neighbours are the
         * next lower and higher severities.
         */
        private static final LinkedList<ConstraintSeverity> SEVERITY_BUFFER = new LinkedList<>( Arrays.asList(ConstraintSeverity.values()) );
        private static final String SEVERITY_LIST_STRING;
        
        private final int severity;
        static {
            for (ConstraintSeverity severity : ConstraintSeverity.values()) {
                SEVERITY_MAP.put(new Integer(severity.getSeverity()), severity);
            }
            final String severities = Arrays.toString(ConstraintSeverity.values());
            // Strips the brackets from Arrays.toString, giving "VALID, WARNING, ERROR, CRITICAL"
            // for messages.
            SEVERITY_LIST_STRING = severities.substring(1, severities.length() - 1);
        }
        
        ConstraintSeverity(int severity) {
          this.severity = severity;
        }
        
        public int getSeverity() {
            return severity;
        }
        
        public static ConstraintSeverity getSeverity(int value) {
            return SEVERITY_MAP.get(new Integer(value));
        }
        
        public static String asString() {
            return SEVERITY_LIST_STRING;
        }
        
        public ConstraintSeverity getNextHigher() {
            // The iterator starts just after this constant, so WARNING at index 1 yields ERROR,
            // and CRITICAL, the last, yields null.
            ListIterator<ConstraintSeverity> ptr = SEVERITY_BUFFER.listIterator(SEVERITY_BUFFER.indexOf(this)+1);
            return (ptr.hasNext()) ? ptr.next() : null;
        }
        
        /**
         * An unknown level is left unchanged, and the result is then capped at maximum:
         * getNextHigher(500, 800) steps to 1000 and returns 800, while getNextHigher(42, 2000)
         * returns 42.
         */
        public static int getNextHigher(int severity, int maximum) {
            int retval = severity;
            ConstraintSeverity ptr = ConstraintSeverity.getSeverity(severity);
            if (ptr != null) {
                ConstraintSeverity next = ptr.getNextHigher();
                if (next != null) {
                    retval = next.getSeverity();
                }
            }
            return Math.min(retval, maximum);
        }
        
        public ConstraintSeverity getNextLower() {
            // The iterator starts at this constant, so previous() gives the one before; VALID
            // yields null.
            ListIterator<ConstraintSeverity> ptr = SEVERITY_BUFFER.listIterator(SEVERITY_BUFFER.indexOf(this));
            return (ptr.hasPrevious()) ? ptr.previous() : null;
        }
        
        /**
         * The result is floored at minimum: getNextLower(1000, 700) steps to 500 and returns 700.
         */
        public static int getNextLower(int severity, int minimum) {
            int retval = severity;
            ConstraintSeverity ptr = ConstraintSeverity.getSeverity(severity);
            if (ptr != null) {
                ConstraintSeverity prev = ptr.getNextLower();
                if (prev != null) {
                    retval = prev.getSeverity();
                }
            }
            return Math.max(retval, minimum);
        }
    }
    
    /**
     * The parameter is upper-cased and resolved by constant name, so "error" gives 1000; null
     * keeps the default, and an unknown name logs a warning and also keeps it.
     */
    private static int getFatalThreshold(String thresholdParam, ConstraintSeverity defaultValue) {
        int retval = defaultValue.getSeverity();
        
        if (thresholdParam != null) {
            try {
                retval = ConstraintSeverity.valueOf(thresholdParam.toUpperCase()).getSeverity();
            } catch (IllegalArgumentException iae) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Unsupported system health policy severity threshold [" + thresholdParam + "]. "
                            + "Using default threshold [" + defaultValue + "]. "
                            + "Supported values include " + ConstraintSeverity.asString());
                }
            }
        }
        return retval;
    }
    
    public static class HealthCheckResult {
        private int maxSeverity = DEFAULT_SEVERITY.getSeverity();
        
        public HealthCheckResult() {
        }

        public void reset() {
            this.maxSeverity = DEFAULT_SEVERITY.getSeverity();
        }
        
        /**
         * The value only rises; lower severities have no effect until reset.
         */
        public void updateMaxSeverity(int severity) {
            this.maxSeverity = Math.max(severity, this.maxSeverity);
        }
        
        public int getMaxSeverity() {
            return maxSeverity;
        }
        
        /**
         * The comparison is strict, so at the default threshold of 500 a maximum of WARNING passes
         * and ERROR is fatal.
         */
        public boolean isFatal() {
            return maxSeverity > FATAL_THRESHOLD ;
        }
    }
   
    /** The shared health check result. */
    private static final HealthCheckResult INSTANCE = new HealthCheckResult();
    
    /**
     * Read once at class initialization; later changes to the system property have no effect.
     */
    private static final int FATAL_THRESHOLD = getFatalThreshold(System.getProperty(FATAL_THRESHOLD_PARAM), DEFAULT_FATAL_THRESHOLD);
    
    public static HealthCheckResult getHealthCheckResult() {
        return INSTANCE;
    }
    
    public static int getThreshold() {
        return FATAL_THRESHOLD;
    }
    
    public static String getThresholdAsString() {
        return getSeverityAsString(FATAL_THRESHOLD);
    }
    
    /**
     * Only the four exact levels are accepted; for instance 700 throws IllegalArgumentException.
     */
    public static String getSeverityAsString(int severity) throws IllegalArgumentException {
        ConstraintSeverity constraintSeverity = ConstraintSeverity.getSeverity(severity);
        if (null == constraintSeverity) {
            throw new IllegalArgumentException("Unsupported severity level " + severity + ". "
                    + "Supported severity levels include " + ConstraintSeverity.asString());
        }
        return constraintSeverity.toString();
    }
    
    /**
     * Inclusive at the threshold, so this is the opposite of isFatal for the same severity.
     */
    public static boolean isPass(int severity) {
        return severity <= FATAL_THRESHOLD;
    }

}
