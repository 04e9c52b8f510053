package com.brivanex.oms.model.filter;

import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.datadictionary.Header;
import com.brivanex.oms.util.I18NResources;
import com.brivanex.oms.util.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;

/**
 * Specialization of {@link FilterType} for OMS Order ID headers. Specifically,
 * this class implementation only accepts digits and OMS wildcards.
 * 
 *
 */
public class OrderIDFilterType extends DataTypeFilterType{

	
	private static final long serialVersionUID = -8135843936617715588L;

	/**
	 * Constructs a <code>OrderIDFilterType</code> with the specified display
	 * name and header.
	 * 
	 * @param labelName
	 * @param header
	 */
	public OrderIDFilterType(String labelName, Header header) {
		super(header.getDataType(), labelName, header);
	}

	/**
	 * Constructs a <code>OrderIDFilterType</code> with the specified header.
	 * 
	 * @param header
	 */
	public OrderIDFilterType(Header header) {
		super(header.getDataType(), header.getDisplayName(), header);
	}

	public Operand parse(String orderID, Locale locale) throws FilterCreationException {
		// Null becomes empty and surrounding whitespace is removed, so an empty or blank ID passes
		// the character loop and yields an empty operand.
		orderID = StringUtil.nullToEmpty(orderID).trim();

		StringReader reader = new StringReader(orderID);

		try {
			int nextChar = -1;
			while ((nextChar = reader.read()) != -1) {
				// Character.isDigit accepts Unicode digits beyond 0-9, e.g. Arabic-Indic digits
				// also pass.
				boolean isDigit = Character.isDigit((char) nextChar);
				// Wildcards are allowed in order IDs, so a pattern such as 12 followed by a
				// wildcard is accepted here.
				boolean isWildcard = FilterUtil.isOMSWildcard((char) nextChar);
				if (!isDigit && !isWildcard) {
					OMSCatalogLogger.logFilterWildcardError(this.getLabelName(), "CompareOperation", orderID);
					throw new FilterCreationException(I18NResources.getError("query.invalid_order_id", locale));
				}
			}
		} catch (IOException ie) {
			// StringReader over an in-memory string is not expected to fail; this only satisfies
			// the checked IOException.
			OMSCatalogLogger.logUnknownException(ie.getMessage());
			throw new FilterCreationException("IO Error during filter creation");
		}
		return new Operand(orderID);
	}
	
	public String format(Operand operand, Locale locale) throws FilterCreationException {
		return operand.getValue();
	}
}
