package com.brivanex.oms.model.workgroup;

import com.brivanex.oms.model.datadictionary.Header;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.filter.CompareOperation;
import com.brivanex.oms.model.filter.Filter;
import com.brivanex.oms.model.filter.FilterCreationException;
import com.brivanex.oms.model.filter.FilterType;
import com.brivanex.oms.model.filter.LessThanOperation;
import com.brivanex.oms.model.filter.Operation;
import com.brivanex.oms.model.filter.RangeOperation;
import com.brivanex.oms.util.StringUtil;

import java.io.Serializable;

import oracle.communications.ordermanagement.model.filter.FilterOperator;
import oracle.communications.ordermanagement.model.filter.Operand;
import oracle.communications.ordermanagement.model.filter.OperandImpl;

/**
 * Filter to be applied to a query on the Order table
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

	/**
	 * Default Constructor
	 */
	public WorklistFilter() {
	}

	/**
	 * Constructor with a single value and its display value.
	 * 
	 * @param header
	 *            the header associated with this filter
	 * @param value
	 *            the desired filter value
	 */
	public WorklistFilter(Header header, String value, String displayValue) {
		this(header, FilterOperator.equals, value, displayValue, null, null);
	}

	/**
	 * Constructor with a range.
	 * 
	 * @param header
	 *            the header associated with this filter
	 * @param lowerValue
	 *            the lower bound of the range
	 * @param upperValue
	 *            the upper bound of the range
	 */
	public WorklistFilter(Header header, String lowerValue, String lowerDisplayValue, String upperValue,
			String upperDisplayValue) {
		this(header, FilterOperator.between, lowerValue, lowerDisplayValue, upperValue, upperDisplayValue);
	}

	/**
	 * The order of calls matters only in that setHeader runs first and fails on a null header
	 * before any other field is set.
	 */
	private WorklistFilter(Header header, FilterOperator operator, String lowerValue, String lowerDisplayValue,
			String upperValue, String upperDisplayValue) {
		setHeader(header);
		setOperator(operator);
		setLowerValue(lowerValue);
		setDisplayedLowerValue(lowerDisplayValue);
		setUpperValue(upperValue);
		setDisplayedUpperValue(upperDisplayValue);
	}

	/**
	 * Set the header corresponding to this filter (mnemonic path is updated).
	 * 
	 * @param header
	 *            a header instance
	 */
	public void setHeader(Header header) {
		this.header = header;
		// Keeps the mnemonic path in step with the header; the public setMnemonicPath overloads do
		// not update the header in return.
		setMnemonicPath(header.getMnemonicPath());
	}

	/**
	 * Retrieves the header corresponding to this filter.
	 */
	public Header getHeader() {
		return header;
	}

	/**
	 * Indicates if this filter is a range filter.
	 * 
	 * @return true iff the filter represents a range.
	 */
	public boolean isRange() {
		return (operator == FilterOperator.between);
	}

	/**
	 * Retrieves the mnemonic path corresponding to this filter.
	 * 
	 * @return a mempath instance
	 */
	public MnemonicPath getMnemonicPath() {
		return mnemonicPath;
	}

	/**
	 * Sets the mnemonic path corresponding to this filter. Note : The
	 * corresponding header member variable is not updated
	 * 
	 * @param path
	 */
	public void setMnemonicPath(MnemonicPath path) {
		this.mnemonicPath = path;
	}

	/**
	 * Sets the mnemonic path corresponding to this filter. Note : The
	 * corresponding header member variable is not updated
	 * 
	 * @param path
	 */
	public void setMnemonicPath(String path) {
		this.mnemonicPath = new MnemonicPath(path);
	}

	/**
	 * Retrieve the filter operator
	 */
	public FilterOperator getOperator() {
		return operator;
	}

	/**
	 * Sets the filter operator
	 */
	public void setOperator(FilterOperator operator) {
		this.operator = operator;
	}

	/**
	 * Retrieves the filter value or the lower bound for ranged filters
	 */
	public String getLowerValue() {
		return lowerValue;
	}

	/**
	 * Sets the filter value or the lower bound for ranged filters
	 */
	public void setLowerValue(String value) {
		this.lowerValue = value;
	}

	/**
	 * Retrieves the upper bound for ranged filters
	 */
	public String getUpperValue() {
		return upperValue;
	}

	/**
	 * Sets the upper bound for ranged filters
	 */
	public void setUpperValue(String value) {
		this.upperValue = value;
	}

	/**
	 * Retrieves the filter displayed value or the displayed lower bound for
	 * ranged filters
	 */
	public String getDisplayedLowerValue() {
		return lowerDisp;
	}

	/**
	 * Sets the filter displayed value or the displayed lower bound for ranged
	 * filters
	 */
	public void setDisplayedLowerValue(String value) {
		this.lowerDisp = value;
	}

	/**
	 * Retrieves the displayed upper bound for ranged filters
	 */
	public String getDisplayedUpperValue() {
		return upperDisp;
	}

	/**
	 * Sets the displayed upper bound for ranged filters
	 */
	public void setDisplayedUpperValue(String value) {
		this.upperDisp = value;
	}

	/**
	 * Converts this WorklistFilter class instance into a filter instance for
	 * the given type.
	 * 
	 * @param type
	 *            the filter type.
	 * @return a new Filter instance.
	 * @throws FilterCreationException
	 *             an parsing error occurs.
	 */
	public Filter toFilter(FilterType type) throws FilterCreationException {
		// For range-capable types, the empty and non-empty bounds choose the operation. Both
		// bounds give a range, only the upper gives less-than, only the lower gives a compare, and
		// neither gives no operation.
		Operation operation;
		if (type.allowsRange()) {
			final String lowerValue = getLowerValue();
			final String upperValue = getUpperValue();

			Operand op1;
			Operand op2;
			final boolean hasLowerValue = !StringUtil.isEmpty(lowerValue);
			final boolean hasUpperValue = !StringUtil.isEmpty(upperValue);

			op1 = null;
			op2 = null;

			if (hasLowerValue && hasUpperValue) {
				op1 = new OperandImpl(lowerValue);
				op2 = new OperandImpl(upperValue);
				operation = new RangeOperation(op1, op2);
			} else if (hasUpperValue) {
				op1 = new OperandImpl(upperValue);
				operation = new LessThanOperation(op1);
			} else if (hasLowerValue) {
				op1 = new OperandImpl(lowerValue);
				operation = new CompareOperation(op1);
			} else {
				operation = null;
			}
		} else {
			// For types without ranges only the lower value is used; any upper value is ignored.
			final String value = getLowerValue();
			final boolean hasValue = !StringUtil.isEmpty(value);
			if (hasValue) {
				operation = new CompareOperation(new OperandImpl(value));
			} else {
				operation = null;
			}
		}

		// When no usable value exists, a Filter with a null operation is still returned rather
		// than null; both branches pass the same result.
		final Filter filter;
		if (operation != null) {
			filter = new Filter(type, operation);
		} else {
			filter = new Filter(type, null);
		}
		return filter;
	}

	@Override
	public String toString() {
		// Requires a header; a filter made with the default constructor and no header throws
		// NullPointerException here.
		return "WorklistFilter: header=" + getHeader().getDisplayName() + "; operator=" 
			+ getOperator() + "; lower=" + getLowerValue() + "; upper=" + getUpperValue();	
	}

}
