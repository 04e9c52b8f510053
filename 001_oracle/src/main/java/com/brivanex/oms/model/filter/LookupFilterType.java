package com.brivanex.oms.model.filter;

import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.Header;
import com.brivanex.oms.model.workgroup.Workgroup;
import com.brivanex.oms.util.I18NResources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.HTMLOptionValue;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Specialization of {@link FilterType} for headers whose valid data values are
 * drawn from a lookup (mapping from an internal key to a description shown to
 * the user).
 * 
 *
 */
public class LookupFilterType extends BaseFilterType {

	private static final long serialVersionUID = -6046889472439439473L;

	private final List<HTMLOptionValue> options = new ArrayList<>();
	private final Map<String, HTMLOptionValue> conversionMap = new HashMap<>();

	/**
	 * Constructs a <code>LookupFilterType</code> with the specified display
	 * name, values and header.
	 * 
	 * @param labelName
	 * @param options
	 * @param header
	 */
	public LookupFilterType(String labelName, Collection<?> options, Header header) {
		super(labelName, header);

		// Cartridge and workgroup lookups are converted to option values;
		// other lookups keep only entries that already are option values.
		if (header instanceof FixedHeader) {
			FixedHeader fixedHeader = (FixedHeader) header;
			// Fixed types 22, 21 and 33 select how raw lookup entries become options; any other
			// fixed type falls through to the plain HTMLOptionValue filter below.
			if (fixedHeader.getFixedType() == 22) {
				List<HTMLOptionValue> newOptions = new ArrayList<>();
				Iterator<?> i = options.iterator();
				while (i.hasNext()) {
					Object next = i.next();
					// Every entry must be a CartridgeDef here; any other element throws
					// ClassCastException, unlike the workgroup branch which skips non-matching
					// entries.
					CartridgeDef c = (CartridgeDef) next;
	                // Cartridges are keyed by numeric ID and shown as description plus version, so
	                // two versions of one cartridge stay distinct options.
	                HTMLOptionValue newOption = new FilterUtil.SimpleHTMLOptionValue(String.valueOf(c.getID()),
																		   c.getDescription() + " / " + c.getVersion());
					newOptions.add(newOption);
				}
				this.setOptions(newOptions);
			} else if (fixedHeader.getFixedType() == 21) {
				List<HTMLOptionValue> newOptions = new ArrayList<>();
				Iterator<?> i = options.iterator();
				while (i.hasNext()) {
					Object next = i.next();
					CartridgeDef c = (CartridgeDef) next;
					// This branch keys by mnemonic instead of ID, so operands parsed against it
					// carry mnemonics, not cartridge IDs.
					HTMLOptionValue newOption = new FilterUtil.SimpleHTMLOptionValue(String.valueOf(c.getMnemonic()),										   											   	c.getDescription());
					newOptions.add(newOption);
				}
				this.setOptions(newOptions);
			} else if (fixedHeader.getFixedType() == 33) {
				List<HTMLOptionValue> newOptions = new ArrayList<>();
                Iterator<?> i = options.iterator();
                while(i.hasNext()){
                    Object next = i.next();
                    // Entries that are not Workgroup are dropped silently rather than rejected.
                    if(next instanceof Workgroup) {
                    	Workgroup c = (Workgroup)next;
                    	HTMLOptionValue newOption = new FilterUtil.SimpleHTMLOptionValue(String.valueOf(c.getMnemonic()),
                                                                       c.getDescription());
                    	newOptions.add(newOption);
                    }
                }
                setOptions(newOptions);               
            } else if (CollectionUtils.isNotEmpty(options)) {
				List<HTMLOptionValue> typeSafe = toHTMLOptions(options);
				this.setOptions(typeSafe);
			}

		} else if (CollectionUtils.isNotEmpty(options)) {
			List<HTMLOptionValue> typeSafe = toHTMLOptions(options);
			this.setOptions(typeSafe);
		}
	}

	/**
	 * Keeps only HTMLOptionValue elements; anything else is discarded, so a collection of other
	 * types yields no options at all.
	 */
	private List<HTMLOptionValue> toHTMLOptions(Collection<?> collection) {
		List<HTMLOptionValue> typeSafe = new ArrayList<>(collection.size());
		for (Object option : collection) {
			if (option instanceof HTMLOptionValue) {
				typeSafe.add((HTMLOptionValue) option);
			}
		}
		return typeSafe;
	}

	/**
	 * Constructs a <code>LookupFilterType</code> with the specified values and
	 * header.
	 * 
	 * @param options
	 * @param header
	 */
	public LookupFilterType(Collection<?> options, Header header) {
		this(header.getDisplayName(), options, header);
	}

	/**
	 * Options and conversionMap are rebuilt together so format and parse see the same set; a
	 * duplicate value keeps both list entries but the map holds only the last one.
	 */
	private void setOptions(List<HTMLOptionValue> newOptions) {
		options.clear();
		conversionMap.clear();
		if (newOptions != null) {
			for (HTMLOptionValue option : newOptions) {
				options.add(option);
				conversionMap.put(option.getValue(), option);
			}
		}
	}

	public List<HTMLOptionValue> getOptions() {
		// The wrapper synchronizes access through itself, but the underlying list is still the
		// live field, so callers see and can change internal state.
		return Collections.synchronizedList(options);
	}

	public boolean allowsRange() {
		return false;
	}

	public boolean supportMultipleValuesQuery() {
		return this.getHeader().supportMultipleValuesQuery();
	}

	/**
	 * Formats the display value for the value represented by the specified
	 * operand: the localized description of the matching option, or a single
	 * space if no option matches.
	 * 
	 * @throws FilterCreationException
	 */
	public String format(Operand operand, Locale locale) throws FilterCreationException {
		// Lookup is by exact option value; a value not in the map, including a blank one accepted
		// by parse, formats as a single space.
		if (conversionMap.containsKey(operand.getValue())) {
			return conversionMap.get(operand.getValue()).getDescription(locale);
		}
		return " ";
	}

	/**
	 * Parses the specified value to an operand. A blank value, or one equal to
	 * the value of one of the options, is accepted.
	 * 
	 * @throws FilterCreationException
	 *             if the value parameter is not blank and does not match the
	 *             value of one of the <code>HTMLOptionValues</code> in the
	 *             option list for this filter type.
	 */
	public Operand parse(String value, Locale locale) throws FilterCreationException {
		// Blank input (null, empty or whitespace) is accepted without checking the options, so an
		// empty filter value is always valid.
		boolean validValue = StringUtils.isBlank(value);

		if (!validValue) {
			Iterator<HTMLOptionValue> i = this.getOptions().iterator();
			while (!validValue && i.hasNext()) {
				String optionValue = i.next().getValue();
				// Comparison is exact and case-sensitive on the option value, not its description.
				validValue = optionValue.equals(value);
			}
		}

		if (validValue) {
			return new Operand(value);
		}

		String errorMessage = I18NResources.formatErrorMessage(
			"filter.compare.no_mask",
			this.getLabelName(),
			value,
			locale);
		throw new FilterCreationException(errorMessage);
	}

	public String toString() {
		return "FilterType: "
			+ getLabelName()
			+ " allows range: "
			+ allowsRange()
			+ " options: "
			+ getOptions();
	}

}
