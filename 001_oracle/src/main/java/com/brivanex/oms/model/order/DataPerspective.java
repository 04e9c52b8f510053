/*
 * Represents the point of view from which task data is read: current data, contemporary data as of
 * a history ID, or historical data, each carrying a base history ID and a context ID. Static
 * factories build the instances. current(), latestContemporary() and dummyHistorical() each create
 * one shared instance on first call and return it afterwards, so the public setters must not be
 * called on those. getDataPerspective maps a task execution mode to the current perspective for DO
 * and FAILED_DO, and to a contemporary one at the given history ID for the redo, undo and amend
 * modes. Equality and hash code depend on the type alone, so perspectives that differ only in
 * their IDs are equal.
 */
package com.brivanex.oms.model.order;

import com.brivanex.oms.OMSException;

import java.util.Locale;

import oracle.communications.ordermanagement.model.HTMLOptionValue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data perspective defines the parameters for any task execution
 */
public final class DataPerspective implements HTMLOptionValue{
    
    @SuppressWarnings("unused")
    private static final Log log = LogFactory.getLog(DataPerspective.class);
    
    /**
     * Indexed by Type ordinal, so the order must match the enum declaration: CURRENT is 0
     * ("Current"), CONTEMPORARY is 1 and HISTORICAL is 2. A new Type constant without a matching
     * entry here makes getDescription throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] MODE_DESCRIPTIONS;

    static {
        MODE_DESCRIPTIONS = new String[] { "Current", "Contemporary", "Historical" };
    }

    public static enum Type {
        /**
         * These lower-case strings are what valueOfDb accepts and what toString returns.
         */
        CURRENT("current"), CONTEMPORARY("contemporary"), HISTORICAL("historical");

        private final String value;

        private Type(final String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * Matching is exact and case-sensitive: "current" gives CURRENT, while "Current", null or
         * any other text throws RuntimeException.
         */
        public static Type valueOfDb(final String value) {
            if (CURRENT.getValue().equals(value)) {
                return CURRENT;
            }
            if (CONTEMPORARY.getValue().equals(value)) {
                return CONTEMPORARY;
            }
            if (HISTORICAL.getValue().equals(value)) {
                return HISTORICAL;
            }
            throw new RuntimeException("Invalid value:" + value + " for enum " + Type.class);
        }

        @Override
        public String toString() {
            return getValue();
        }
    }

    /**
     * Long.MAX_VALUE sits above every other long value. It is used as both IDs of current() and as
     * the context ID of contemporary(histID).
     */
    public final static Long LATEST_IN_HISTORY = Long.MAX_VALUE;

    /**
     * Each of these three fields is filled lazily by its own factory and then returned on every
     * later call.
     */
    private static DataPerspective currentPerspective = null;
    private static DataPerspective latestContemporary = null;
    private static DataPerspective dummyHistorical = null;

    private final Type enumValue;

    private Long baseHistID;
    private Long contextID;

    private DataPerspective(Type value, long histID, long contextID) {
        // The primitive overload boxes both IDs, so the HISTORICAL factories can pass plain long
        // literals such as -1 and 0.
        this(value, new Long(histID), new Long(contextID));
    }

    private DataPerspective(Type value, Long histID, Long contextID) {
        enumValue = value;
        setBaseHistID(histID);
        setContextID(contextID);
    }

    public static DataPerspective current() {
        if (null == currentPerspective) {
            currentPerspective = new DataPerspective(Type.CURRENT, LATEST_IN_HISTORY,
                    LATEST_IN_HISTORY);
        }
        return currentPerspective;
    }

    public static DataPerspective contemporary(Long histID) {
        // Builds a new instance on each call. The context ID defaults to LATEST_IN_HISTORY, so
        // contemporary(42L) holds history ID 42 and context ID Long.MAX_VALUE.
        return new DataPerspective(Type.CONTEMPORARY, histID, LATEST_IN_HISTORY);
    }

    public static DataPerspective contemporary(Long histID, Long contextId) {
        return new DataPerspective(Type.CONTEMPORARY, histID, contextId);
    }

    public static DataPerspective latestContemporary() {
        if (null == latestContemporary) {
            latestContemporary = contemporary(LATEST_IN_HISTORY);
        }
        return latestContemporary;
    }

    public static DataPerspective dummyHistorical() {
        if (null == dummyHistorical) {
            // Fixed history ID -1 and context ID 0.
            dummyHistorical = new DataPerspective(Type.HISTORICAL, -1, 0);
        }
        return dummyHistorical;
    }

    public static DataPerspective historical(long histID) {
        // The context ID defaults to 0 when only a history ID is given.
        return new DataPerspective(Type.HISTORICAL, histID, 0);
    }

    public static DataPerspective historical(long histID, long contextID) {
        return new DataPerspective(Type.HISTORICAL, histID, contextID);
    }

    /**
     * Copies both IDs from the given perspective whatever its type, and always gives back a
     * HISTORICAL one. A null argument throws NullPointerException.
     */
    public static DataPerspective historical(DataPerspective dataPerspective) {
        return new DataPerspective(Type.HISTORICAL, dataPerspective.getBaseHistID(),
                dataPerspective.getContextID());
    }

    public static DataPerspective getDataPerspective(
            final oracle.communications.ordermanagement.model.order.TaskExecutionMode.Type executionMode,
            Long histID) throws OMSException {
        // A null mode makes the enum switch throw NullPointerException, and any mode not listed
        // reaches the RuntimeException below.
        switch (executionMode) {
        case DO:
        case FAILED_DO:
            return DataPerspective.current();

        case REDO:
        case UNDO:
        case AMEND_DO:
        case FAILED_REDO:
        case FAILED_UNDO:
        case FAILED_AMEND_DO:
            return DataPerspective.contemporary(histID);

        default:
            throw new RuntimeException("Unknown perspective for execution mode [" + executionMode
                    + "]");
        }
    }
    
    public static DataPerspective getDataPerspective(
            final oracle.communications.ordermanagement.model.order.TaskExecutionMode.Type executionMode,
            Long histID, long contextId) throws OMSException {
        switch (executionMode) {
        case DO:
        case FAILED_DO:
            return DataPerspective.current();

        case REDO:
        case UNDO:
        case AMEND_DO:
        case FAILED_REDO:
        case FAILED_UNDO:
        case FAILED_AMEND_DO:
            // Same mapping as the overload above, except that the caller's context ID replaces the
            // LATEST_IN_HISTORY default.
            return DataPerspective.contemporary(histID, Long.valueOf(contextId));

        default:
            throw new RuntimeException("Unknown perspective for execution mode [" + executionMode
                    + "]");
        }
    }

    public String getDescription(Locale locale) {
        // The locale is not consulted, so every locale gets the same English text.
        return MODE_DESCRIPTIONS[getEnumValue().ordinal()];
    }

    public static String getDescription(Locale locale, DataPerspective.Type dataPerspective) {
        return MODE_DESCRIPTIONS[dataPerspective.ordinal()];
    }

    public String getValue() {
        return String.valueOf(getEnumValue());
    }

    /**
     * Only the type is compared, so historical(5) equals historical(7) and also equals
     * dummyHistorical().
     */
    public boolean equals(Object o) {
        if (o instanceof DataPerspective) {
            return (((DataPerspective) o).getEnumValue() == getEnumValue());
        }
        else {
            return false;
        }
    }

    public String toString() {
        return "DataPerspective [" + getEnumValue() + "]";
    }

    public int hashCode() {
        // Derived from the type string only, which keeps it consistent with equals.
        return getEnumValue().getValue().hashCode();
    }

    public Type getEnumValue() {
        return enumValue;
    }

    /**
     * Setters change the instance in place, including the shared instances handed out by
     * current(), latestContemporary() and dummyHistorical().
     */
    public void setBaseHistID(final long histID) {
        setBaseHistID(new Long(histID));
    }

    public void setBaseHistID(Long histID) {
        this.baseHistID = histID;
    }

    public Long getBaseHistID() {
        return baseHistID;
    }

    public void setContextID(final long contextID) {
        setContextID(new Long(contextID));
    }

    public void setContextID(Long contextID) {
        this.contextID = contextID;
    }

    public Long getContextID() {
        return contextID;
    }
}
