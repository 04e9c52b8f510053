package oracle.communications.ordermanagement.model.filter;

import com.brivanex.oms.model.filter.Operand;
import com.brivanex.oms.model.filter.Operation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Allows searching for orders by a datetime value referenced to the current
 * time. For example "search for orders SLAViolationTime = (95d) 
 * or SLAAtRiskTime in (5d)" 
 */
public class TimeReferenceOperation implements Operation {
    private static final Log log = LogFactory.getLog(TimeReferenceOperation.class);
	private static final long serialVersionUID = 2L;
    private final Operand value;
    private TimeUnit timeUnit;
    /**
     *  The number of units.  Values to the left of current time
     *  pre-pended with a -
     */
    private int number;
    
    /**
     * Input should be in format [#][m|h|d] (digits only and then a character)
     * Missing digits or a missing character will cause an exception.
     */
    public TimeReferenceOperation(String value) {
    	// Passing null gives an operand with a null value, which validation rejects as null or
    	// empty.
    	this(new Operand(value));
    }
    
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
	
	private void validateAndParse() throws IllegalArgumentException {
		String text = this.value.getValue();
		
		// A single character cannot hold both a number and a unit, so it is rejected before the
		// last character is read.
		if (text == null || text.isEmpty()) {
			throw new IllegalArgumentException("TimeReferenceOperation: Null or empty operand.");
		} else if (text.length() == 1) {
			throw new IllegalArgumentException("TimeReferenceOperation: " + this.getValue() + " is an invalid time interval string.");
		}
		
		char lastChar = text.charAt(text.length()-1);
		try {
			this.timeUnit = TimeUnit.getTimeUnitFromChar(lastChar);
		} catch (IllegalArgumentException iae) {
			throw new IllegalArgumentException("TimeReferenceOperation: " + 
						this.getValue() + " has invalid last character (no time unit).");
		}
		
		// Everything before the unit must parse as a signed integer: "-95d" gives -95 days, "5h"
		// gives 5 hours, "+5m" also parses.
		String numStr = text.substring(0, text.length()-1);
		try
		{
			this.number = Integer.parseInt(numStr);
			// Zero would produce an empty time window, so it is rejected.
			if (this.number == 0) {
				throw new IllegalArgumentException("TimeReferenceOperation: " + 
						this.getValue() + " cannot be zero.");
			}
		}
		catch(NumberFormatException nfe)
		{
			throw new IllegalArgumentException("TimeReferenceOperation: " + 
						this.getValue() + " cannot be parsed as an integer.");
		}
		
		if (log.isDebugEnabled())
			log.debug(this.toString());
	}

	/**
	 * Example: "-30m" gives " BETWEEN ( SYSDATE - (30/1440) ) AND SYSDATE "; "2d" gives " BETWEEN
	 * SYSDATE AND ( SYSDATE + (2) ) ".
	 */
	public String toSQLString() {
		StringBuilder output = new StringBuilder();
		
		StringBuilder numberExpression = new StringBuilder();
		// The sign only chooses the window's direction below, so the magnitude is used here.
		numberExpression.append("(").append(Math.abs(this.number));
		
		// Minutes and hours are expressed as fractions of a day for date arithmetic
		if (this.timeUnit == TimeUnit.MINUTES)
			numberExpression.append("/1440");
		else if (this.timeUnit == TimeUnit.HOURS)
			numberExpression.append("/24");
		
		numberExpression.append(")");
		
		// Positive numbers look forward from now, negative ones look back; zero never reaches
		// here.
		if (this.number > 0) {
			output.append(" BETWEEN SYSDATE AND ( SYSDATE + " + numberExpression.toString() + " ) ");
		} else { 
			output.append(" BETWEEN ( SYSDATE - " + numberExpression.toString() + " ) AND SYSDATE ");			
		}
		
		if(log.isDebugEnabled())
		{
			log.debug(this.toString());
			log.debug("TimeReferenceOperation: output SQL expression is " + output.toString());
		}
		return output.toString();
	}
	
	/**
	 * The different time units and their supported characters.
	 */
	private enum TimeUnit {
		MINUTES('m'), // Minutes
		HOURS('h'), // Hours
		DAYS('d'); // Days
		
		private final char unitCharacter;
		private TimeUnit(char character) {
			this.unitCharacter = character; 
		}
		
		@Override
		public String toString() {
			return Character.toString(unitCharacter);
	    }
		
		/**
		 * Get the enum value from the input character
		 * 
		 * @throws IllegalArgumentException Raised when c is invalid
		 */
		private static TimeUnit getTimeUnitFromChar(char c) throws IllegalArgumentException {
			// Matching is case-sensitive, so 'M', 'H' or 'D' are rejected.
			if (c == MINUTES.unitCharacter)
				return MINUTES;
			else if (c == HOURS.unitCharacter)
				return HOURS;
			else if (c == DAYS.unitCharacter)
				return DAYS;
			else
				throw new IllegalArgumentException();
		}
	}
}
