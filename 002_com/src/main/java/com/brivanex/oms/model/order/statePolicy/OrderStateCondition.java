/*
 * Describes a named condition with an expression, a violation message and a severity. Severities
 * convert to and from their uppercase names by position in a parallel array.
 */
package com.brivanex.oms.model.order.statePolicy;

import java.util.Arrays;

public interface OrderStateCondition {
    public static final String SL_VALID = "VALID";
    public static final String SL_WARNING = "WARNING";
    public static final String SL_ERROR = "ERROR";
    public static final String SL_CRITICAL = "CRITICAL";

    /**
     * Enum definition defining severity levels of an OrderStateCondition.
     * <ul>
     * <li><b>valid</b> - No condition violation</li>
     * <li><b>warning</b></li>
     * <li><b>error</b></li>
     * <li><b>critical</b></li>
     * </ul>
     */

    public enum SeverityLevel {
        VALID, WARNING, ERROR, CRITICAL;
        /**
         * Entries line up with the constants by ordinal, so both must change together.
         */
        private static final String[] SEVERITY_LEVELS = {SL_VALID, SL_WARNING, SL_ERROR, SL_CRITICAL};


        /**
         * Looks up the level passed in, not the level it is called on.
         */
        public String getValueAsString(SeverityLevel level) {
            return SEVERITY_LEVELS[level.ordinal()];
        }

        public String getValueAsString() {
            return getValueAsString(this);
        }

        /**
         * For example, "ERROR" is at position 2, which gives ERROR. Matching is case-sensitive,
         * and an unknown name gives -1, which valueOf(int) rejects with IllegalArgumentException.
         */
        public static SeverityLevel getValueAsSeverityLevel(String severityLevel) {
            int pos = Arrays.asList(SEVERITY_LEVELS).indexOf(severityLevel);
            return SeverityLevel.valueOf(pos);
        }

        /**
         * An int overload next to the enum's built-in valueOf(String); it throws for ordinals
         * outside 0 to 3.
         */
        public static SeverityLevel valueOf(int value) throws IllegalArgumentException {
            for(SeverityLevel type:values()) {
                if(type.ordinal()==value) {
                    return type;
                }
            }

            throw new IllegalArgumentException("Invalid value for enum " + SeverityLevel.class);
        }
    }


    String getConditionName();

    void setConditionName(String conditionName);

    String getExpression();

    void setExpression(String expression);

    String getViolationMessage();

    void setViolationMessage(String violationMessage);

    SeverityLevel getSeverity();

    void setSeverity(SeverityLevel severity);
}
