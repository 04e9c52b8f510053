package oracle.communications.ordermanagement.workgroup;

import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.filter.GreaterThanOperation;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.model.filter.CompareOperation;
import oracle.communications.ordermanagement.model.filter.Filter;
import oracle.communications.ordermanagement.model.filter.FilterCreationException;
import oracle.communications.ordermanagement.model.filter.FilterImpl;
import oracle.communications.ordermanagement.model.filter.FilterOperator;
import oracle.communications.ordermanagement.model.filter.FilterType;
import oracle.communications.ordermanagement.model.filter.LessThanOperation;
import oracle.communications.ordermanagement.model.filter.Operand;
import oracle.communications.ordermanagement.model.filter.OperandImpl;
import oracle.communications.ordermanagement.model.filter.Operation;
import oracle.communications.ordermanagement.model.filter.RangeOperation;
import oracle.communications.ordermanagement.model.filter.SetOperation;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A worklist filter on one header, used as an equals compare, a between range, or an in set
 * depending on the operator.
 */
public class WorklistFilter implements Serializable {

	private static final long serialVersionUID = -3378666116892155111L;

    private MnemonicPath mnemonicPath;

    private FilterOperator operator;

    private String lowerValue;

    private String upperValue;

    private String lowerDisp;

    private String upperDisp;

    private Header header;

    private Set<String> values;

	/**
	 * Constructor 
	 */
    public WorklistFilter() {
        
    }
    
	/**
	 * Constructor (for compare)
	 */
	public WorklistFilter(Header header, String value, String displayValue) {
		// Compare filters keep their single value in the lower value slot, with no upper value.
		this(header, FilterOperator.equals, value, displayValue, null, null);
	}

	/**
	 * Constructor (for range).
	 */
	public WorklistFilter(Header header, String lowerValue, String lowerDisplayValue, String upperValue, String upperDisplayValue) {
		this(header, FilterOperator.between, lowerValue, lowerDisplayValue, upperValue, upperDisplayValue);
	}

	/**
	 * Constructor
	 */
	private WorklistFilter(Header header, FilterOperator operator, String lowerValue, String lowerDisplayValue, String upperValue, String upperDisplayValue) {
		// The header is set first because it also sets the mnemonic path; a null header throws
		// here.
		setHeader(header);
        setOperator(operator);
        setLowerValue(lowerValue);
        setDisplayedLowerValue(lowerDisplayValue);
        setUpperValue(upperValue);
        setDisplayedUpperValue(upperDisplayValue);
	}

	/**
	 * Constructor (for set)
	 */
	public WorklistFilter(Header header, Set<String> values) {
	    setHeader(header);
	    setOperator(FilterOperator.in);
	    setValues(values);
	}

	/**
	 * Constructor (for a set holding a single value)
	 */
	public WorklistFilter(Header header, String singleValue) {
	    setHeader(header);
	    setOperator(FilterOperator.in);
	    // Wraps the single value in a mutable set so that the filter is handled like any other set
	    // filter.
	    Set<String> values = new HashSet<String>();
	    values.add(singleValue);
	    setValues(values);
	}

	public void setHeader(Header header) {
	    this.header = header;
        setMnemonicPath(header.getMnemonicPath());
    }

    public Header getHeader() {
        return header;
    }

    public boolean isRange() {
	    return operator == FilterOperator.between;
	}

    public boolean isCompare() {
        return operator == FilterOperator.equals;
    }

    public boolean isSet() {
        return operator == FilterOperator.in;
    }

	/**
	 * Returns the mnemonicPath.
	 *
	 * @return MnemonicPath mnemonicPath.
	 */
	public MnemonicPath getMnemonicPath() {
		return mnemonicPath;
	}

	/**
	 * Sets the mnemonic path.
	 *
	 * @param path the mnemonicPath.
	 */
	public void setMnemonicPath(MnemonicPath path) {
		mnemonicPath = path;
	}

	public void setMnemonicPath(String path) {
	    mnemonicPath = new MnemonicPath(path);
	}
	/**
     * @return the filter operator
     */
	public FilterOperator getOperator() {
	    return operator;
	}

	/**
	 * 
	 * @param operator the filter operator
	 */
	public void setOperator(FilterOperator operator) {
	    this.operator = operator;
	}

    /**
     * @return the range lowerValue, also used as the single value for a compare
     */
	public String getLowerValue() {
		return lowerValue;
	}

	/**
	 * Sets the lowerValue.
	 *
	 * @param value the lowerValue.
	 */
	public void setLowerValue(String value) {
		lowerValue = value;
	}

	/**
	 * Returns the range upperValue.
	 *
	 * @return String upperValue.
	 */
	public String getUpperValue() {
		return upperValue;
	}

	/**
	 * Sets the upperValue.
	 *
	 * @param value the upperValue.
	 */
	public void setUpperValue(String value) {
		upperValue = value;
	}
	
	/**
	 * Returns the range displayed lowerValue.
	 *
	 * @return String lowerValue.
	 */
	public String getDisplayedLowerValue() {
		return lowerDisp;
	}

	/**
	 * Sets the displayed lowerValue.
	 *
	 * @param value the displayedLowerValue.
	 */
	public void setDisplayedLowerValue(String value) {
		lowerDisp = value;
	}

	/**
	 * Returns the range displayed upperValue.
	 *
	 * @return String upperValue.
	 */
	public String getDisplayedUpperValue() {
		return upperDisp;
	}

	/**
	 * Sets the displayed upperValue.
	 *
	 * @param value the displayedUpperValue.
	 */
	public void setDisplayedUpperValue(String value) {
		upperDisp = value;
	}

	/**
	 * Sets the values of a set filter.
	 */
	public void setValues(Set<String> values) {
	    this.values = values;
	}

    public Set<String> getValues() {
        // Never returns null, and the returned view cannot be used to change the stored set.
        return values != null ? Collections.unmodifiableSet(values) : Collections.<String>emptySet();
    }

    public boolean hasValues() {
        return CollectionUtils.isNotEmpty(values);
    }

    public Filter toFilter(FilterType type) throws FilterCreationException {

	    Filter filter;
        Operation operation = null;
        // For range-capable types the operator is ignored and only the lower and upper values
        // decide the operation.
        if (type.allowsRange()) {
            String lowerValue = getLowerValue();
            String upperValue = getUpperValue();

            boolean hasLowerValue = !StringUtils.isEmpty(lowerValue);
            boolean hasUpperValue = !StringUtils.isEmpty(upperValue);

            Operand op1 = null;
            Operand op2 = null;
            // first case is a range with lower and upper value
            if (hasLowerValue && hasUpperValue) {
                op1 = new OperandImpl(lowerValue);
                op2 = new OperandImpl(upperValue);
                // Both bounds given gives a range, for example lower 10 and upper 20 gives a range
                // from 10 to 20.
                operation = new RangeOperation(op1, op2);
            }
            // second case is with only upper value
            else if (hasUpperValue) {
                op1 = new OperandImpl(upperValue);
                // Only an upper bound gives a less-than operation.
                operation = new LessThanOperation(op1);
            }
            // third case is with only lower value
            else if (hasLowerValue) {
                op1 = new OperandImpl(lowerValue);
                // Only a lower bound gives a greater-than for a range, and an equality compare for
                // a compare filter.
                operation = isRange() ? new GreaterThanOperation(op1) : new CompareOperation(op1);
            }
        }
        else if (hasValues()) {
            // LinkedHashSet keeps the iteration order of the values, and blank or null values are
            // dropped.
            final Set<Operand> operands = new LinkedHashSet<Operand>(values.size());
            for (String value : values) {
                if (value != null && !StringUtils.isBlank(value)) {
                    operands.add(new OperandImpl(value));
                }
            }
            // If every value was blank this still builds a set operation with no operands.
            operation = new SetOperation(operands, false);
        } else {
            // Neither a range type nor set values, so the lower value is used as a compare value.
            final String value = getLowerValue();
            final boolean hasValue = !StringUtils.isEmpty(value);
            if (hasValue) {
                operation = new CompareOperation(new OperandImpl(value));
            }
        }
        
        if (operation != null) {
            filter = new FilterImpl(type, operation);
        } else {
            // When no operation applies, the filter is still built with the type and a null
            // operation, not left null.
            filter = new FilterImpl(type, null);
        }

        return filter;
    }

    @Override
    public String toString() {
        // Throws if the header is null.
        return "WorklistFilter: " + "header=" + getHeader().getDisplayName() + "; operator=" + getOperator() + "; lower=" + getLowerValue()
                + "; upper=" + getUpperValue() + "values " + getValues();
    }
}
