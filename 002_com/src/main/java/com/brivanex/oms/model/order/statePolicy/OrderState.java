/*
 * Defines an order state by its Type and gives each type a dotted XML name. The enum converts
 * between ordinal, short ID and XML name. Implementations add localized descriptions and the
 * transactions available from the state, keyed by transaction type.
 */
package com.brivanex.oms.model.order.statePolicy;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

public interface OrderState extends Serializable {

    public static final String XML_NOT_STARTED = "open.not_running.not_started";
    public static final String XML_SUSPENDED = "open.not_running.suspended";
    public static final String XML_WAITING_FOR_REVISION = "open.not_running.waiting_for_revision";
    public static final String XML_CANCELLED = "open.not_running.cancelled";
    public static final String XML_IN_PROGRESS = "open.running.in_progress";
    public static final String XML_AMENDING = "open.running.compensating.amending";
    public static final String XML_CANCELLING = "open.running.compensating.cancelling";
    public static final String XML_COMPLETED = "closed.completed";
    public static final String XML_ABORTED = "closed.aborted";
    public static final String XML_FAILED = "open.not_running.failed";
    public static final String XML_WAITING = "open.not_running.waiting";

    /**
     * Ordinal order matters: getId, valueOf(short) and XML_STATES all index by ordinal. A new
     * constant must therefore be appended and given an XML_STATES entry at the same position.
     */
    public enum Type {
        NO_STATE,
        NOT_STARTED,
        SUSPENDED,
        CANCELLED,
        IN_PROGRESS,
        AMENDING,
        CANCELLING,
        COMPLETED,
        WAITING_FOR_REVISION,
        ABORTED,
        FAILED,
        WAITING;

        /**
         * XML values of the states, indexed by ordinal
         */
        private static final String[] XML_STATES = {
            "",
            XML_NOT_STARTED,
            XML_SUSPENDED,
            XML_CANCELLED,
            XML_IN_PROGRESS,
            XML_AMENDING,
            XML_CANCELLING,
            XML_COMPLETED,
            XML_WAITING_FOR_REVISION,
            XML_ABORTED,
            XML_FAILED,
            XML_WAITING
        };


        /**
         * The ID is the ordinal cast to short; for example, IN_PROGRESS gives 4.
         */
        public short getId() {
            return (short)ordinal();
        }

        public short value() {
            return getId();
        }

        /**
         * Searches the constants by ordinal, so any value outside 0 to 11 throws
         * IllegalArgumentException.
         */
        public static Type valueOf(short value) throws IllegalArgumentException {
            for(Type type:values()) {
                if(type.ordinal()==value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Invalid value for enum " + Type.class);
        }

        public String valueAsString() {
            return valueAsString(this);
        }

        /**
         * A null state returns null rather than throwing.
         */
        public static String valueAsString(Type state) {
            String value = null;
            if (state != null) {
                value = XML_STATES[state.ordinal()];
            }
            return value;
        }

        /**
         * Invalid IDs are rejected by valueOf before the array is indexed.
         */
        public static String valueAsString(short state) {
            return XML_STATES[Type.valueOf(state).ordinal()];
        }

        /**
         * Reverse lookup by position in XML_STATES; for example, "closed.completed" sits at
         * position 7, which gives COMPLETED. The match is exact, and an unknown string gives -1,
         * which valueOf rejects.
         */
        public static Type valueAsType(String xmlState) {
            short pos = (short)Arrays.asList(XML_STATES).indexOf(xmlState);
            return Type.valueOf(pos);
        }

        public static Type valueAsType(short stateID) {
            return Type.valueOf(stateID);
        }

        /**
         * Only AMENDING and CANCELLING count as compensating; their XML names share the
         * "compensating" segment.
         */
        public boolean isCompensating() {
            return equals(AMENDING) || equals(CANCELLING);
        }
    }

    Type getID();

    String getDescription(Locale locale);

    String getDescription(Locale locale, boolean noStateAsBlank);

    String getValue();

    /**
     * Returns null when no transaction of that type is registered for this state.
     */
    OrderStateTransaction getOrderStateTransaction(OrderStateTransaction.Type transaction);

    Collection<OrderStateTransaction> getOrderStateTransactions();
}
