package oracle.communications.ordermanagement.model.filter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A time reference operation. This operation is to be used by the query building logic. It holds a time interval which
 * is expressed as a number plus a unit Examples: 5m, 2h, -4d <br/>
 * m = minutes, h = hours, d = days <br/>
 * A positive interval is translated to a range from SYSDATE up to SYSDATE plus the interval, a negative one to a
 * range from SYSDATE minus the interval up to SYSDATE.
 */
public class TimeReferenceOperation implements Operation {

    private static final Log log = LogFactory.getLog(TimeReferenceOperation.class);
    private static final long serialVersionUID = 2L;

    private final Operand value;
    private TimeUnit timeUnit;
    private int number;

    public TimeReferenceOperation(String value) {
        this(new OperandImpl(value));
    }

    /**
     * Parsing runs at once, so an instance always holds a valid unit and non-zero number.
     */
    private TimeReferenceOperation(Operand operand) {
        this.value = operand;
        validateAndParse();
    }

    public Operand getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "TimeReferenceOperation: " + number + " of units " + timeUnit;
    }

    /**
     * Validate and parse the operand to see whether it is a valid time reference interval string. A time reference
     * interval string has the format #y where: # is a non-zero integer, positive or negative, and
     * y is a unit designator. Unit designators are m (for minutes), h (for hours), and d (for days) Anything that does
     * not conform to this pattern will be considered invalid.
     */
    private void validateAndParse() throws IllegalArgumentException {
        String text = value.getValue();
        // string cannot be null or empty
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException("TimeReferenceOperation: Null or empty operand.");
        }
        // string cannot be only one character.
        if (text.length() == 1) {
            throw new IllegalArgumentException("TimeReferenceOperation: " + getValue()
                    + " is an invalid time interval string.");
        }
        // last character must be a valid time unit
        char lastChar = text.charAt(text.length() - 1);
        try {
            timeUnit = TimeUnit.getTimeUnitFromChar(lastChar);
        } catch (IllegalArgumentException iae) {
            throw new IllegalArgumentException("TimeReferenceOperation: " + getValue()
                    + " has invalid last character (no time unit).");
        }
        // the rest must be a non-zero integer
        String numStr = text.substring(0, text.length() - 1);
        try {
            number = Integer.parseInt(numStr);
            // Thrown inside the try but not caught there, since only NumberFormatException is
            // caught.
            if (number == 0) {
                throw new IllegalArgumentException("TimeReferenceOperation: " + getValue() + " cannot be zero.");
            }
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("TimeReferenceOperation: " + getValue()
                    + " cannot be parsed as an integer.");
        }
        if (log.isDebugEnabled()) {
            log.debug(toString());
        }
    }

    /**
     * Generate an SQL expression based on this time reference operation.
     *
     * @return an SQL expression that leads to a query of given order in relative time
     */
    public String toSQLString() {
        StringBuilder output = new StringBuilder();
        StringBuilder numberExpression = new StringBuilder();
        // The sign only picks the BETWEEN direction; the magnitude is always positive.
        numberExpression.append("(").append(Math.abs(number));
        if (timeUnit == TimeUnit.MINUTES) {
            numberExpression.append("/1440");
        } else if (timeUnit == TimeUnit.HOURS) {
            numberExpression.append("/24");
        }
        numberExpression.append(")");
        // Zero never reaches here, so the else branch means a past interval.
        if (number > 0) {
            output.append(" BETWEEN SYSDATE AND ( SYSDATE + " + numberExpression.toString() + " ) ");
        } else {
            output.append(" BETWEEN ( SYSDATE - " + numberExpression.toString() + " ) AND SYSDATE ");
        }
        if (log.isDebugEnabled()) {
            log.debug(toString());
            log.debug("TimeReferenceOperation: output SQL expression is " + output.toString());
        }
        return output.toString();
    }

    private enum TimeUnit {
        MINUTES('m'),
        HOURS('h'),
        DAYS('d');

        private final char unitCharacter;

        private TimeUnit(char character) {
            this.unitCharacter = character;
        }

        @Override
        public String toString() {
            return Character.toString(unitCharacter);
        }

        /**
         * Matching is case sensitive; "5M" is rejected.
         */
        private static TimeUnit getTimeUnitFromChar(char c) throws IllegalArgumentException {
            if (c == MINUTES.unitCharacter) {
                return MINUTES;
            } else if (c == HOURS.unitCharacter) {
                return HOURS;
            } else if (c == DAYS.unitCharacter) {
                return DAYS;
            } else {
                throw new IllegalArgumentException();
            }
        }

    }
}
