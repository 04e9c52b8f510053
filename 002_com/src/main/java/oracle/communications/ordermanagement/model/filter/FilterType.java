package oracle.communications.ordermanagement.model.filter;

import java.io.Serializable;
import java.util.Locale;

import oracle.communications.ordermanagement.model.datadictionary.Header;

/**
 * Describes how the operands of a filter are parsed and formatted.
 */
public interface FilterType extends Serializable {

	/**
 	* @return the label name of this filter type
 	*/
	public String getLabelName();
	
	/**
	 * @return true if the filter type allows to hold range of values
	 */
	public boolean allowsRange();

	/**
	 * Provide a Presentation formated version of the operand.
	 * @param operand the operand to format
	 * @param locale the locale to format with
	 * @return the formatted value
	 */
	public String format(Operand operand, Locale locale) throws FilterCreationException;
	
	/**
	 * Transforms a String into a specific Operand.
	 * @param value the text to parse
	 * @param locale the locale to parse with
	 * @return the parsed operand
	 */
	public Operand parse(String value, Locale locale) throws FilterCreationException;

	/**
	 * Identifier of this filter type.
	 */
	public String getID();

	/**
	 * Data dictionary header the type applies to.
	 */
	public Header getHeader();
	
}
