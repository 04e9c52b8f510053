package com.brivanex.oms.model.filter;

import com.brivanex.oms.model.datadictionary.Header;

import java.util.Locale;

/**
 * Specialization of {@link FilterType} for OMS reference number headers. Any
 * value is accepted as is and ranges are not allowed.
 * 
 *
 */
public class ReferenceNumberFilterType extends BaseFilterType {

	private static final long serialVersionUID = -4214874465311649700L;
	
	/**
	 * Constructs a <code>ReferenceNumberFilterType</code> with the specified display
	 * name and header.
	 * 
	 * @param labelName
	 * @param header
	 */
	public ReferenceNumberFilterType(String labelName, Header header) {
		super(labelName, header);
	}
	
	/**
	 * Constructs a <code>ReferenceNumberFilterType</code> with the specified header.
	 * 
	 * @param header
	 */
	public ReferenceNumberFilterType(Header header) {
		super(header.getDisplayName(), header);
	}
	
	/**
	 * No validation: any string, including null or blank, becomes an operand as is.
	 */
	public Operand parse(String value, Locale locale) throws FilterCreationException {		
		return new Operand(value);
	}
	
	/**
	 * Formatting returns the stored value unchanged, so parse and format round-trip exactly.
	 */
	public String format(Operand operand, Locale locale) throws FilterCreationException {
		return operand.getValue();
	}
	
	/**
	 * Reference numbers are matched only as single values, never as ranges.
	 */
	public boolean allowsRange() {
		return false;
	}	
	
	public String toString() {
		return "FilterType: "
			+ getLabelName()
			+ " allows range: "
			+ allowsRange();
	}
		
}
