/*
 * Filter type whose legal values are a fixed list of HTML options. The constructor turns the given
 * collection into options according to the header's fixed type, and setOptions keeps the option
 * list and a value-to-option map in step. parse accepts only a blank string or a value present in
 * the list, and format maps a stored value back to its locale-specific description. Ranges are
 * never allowed, and multi-value support is taken from the header.
 */
package com.brivanex.oms.model.filter;

import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.FixedHeaderDataType;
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
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.model.filter.FilterCreationException;
import oracle.communications.ordermanagement.model.filter.Operand;
import oracle.communications.ordermanagement.model.filter.OperandImpl;
import oracle.communications.ordermanagement.workgroup.Workgroup;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This filter type allows a set of predefined HTMLOptionValues to be set. The parse(...) and format(...) methods match
 * a getValue() to a descripton.
 */

public class LookupFilterType extends BaseFilterType {
  private static final long serialVersionUID = -6046889472439439473L;
  /**
   * Holds only options whose value is non-blank, in input order; conversionMap indexes the same
   * option objects by value for use by format.
   */
  private final List<HTMLOptionValue> options = new ArrayList<HTMLOptionValue>(); //List of options representing
  // possible values;
  private final Map<String, HTMLOptionValue> conversionMap = new HashMap<String, HTMLOptionValue>();

  /**
   * For a VERSION fixed header every element must be a CartridgeDef and becomes value = ID and
   * label = "description / version", so ID 7, description "Sales" and version "2.1" give option
   * "7" labelled "Sales / 2.1". NAMESPACE_DESCRIPTION uses the mnemonic as value and the
   * description as label, and TASK_WORKGROUP keeps only Workgroup elements. Every other header
   * keeps only elements that already are HTMLOptionValue, and an empty or null collection there
   * leaves the option list empty.
   */
  public LookupFilterType(final String labelName, final Collection<?> options, final Header header) {
    super(labelName, header);
    if (header instanceof FixedHeader) {
      final FixedHeader fixedHeader = (FixedHeader)header;
      if (fixedHeader.getFixedType() == FixedHeaderDataType.VERSION) {
        final Collection<?> optionVal = options;
        final List<HTMLOptionValue> newOptions = new ArrayList<HTMLOptionValue>();
        for (final Iterator<?> i = optionVal.iterator(); i.hasNext();) {
          final Object next = i.next();
          final CartridgeDef cartridgeDef = (CartridgeDef)next;
          final HTMLOptionValue newOption =
            new FilterUtil.SimpleHTMLOptionValue(String.valueOf(cartridgeDef.getID()), cartridgeDef.getDescription() +
                                                " / " + cartridgeDef.getVersion());
          newOptions.add(newOption);
        }
        setOptions(newOptions);
      } else {
        if (fixedHeader.getFixedType() == FixedHeaderDataType.NAMESPACE_DESCRIPTION) {
          final Collection<?> optionVal = options;
          final List<HTMLOptionValue> newOptions = new ArrayList<HTMLOptionValue>();
          for (final Iterator<?> i = optionVal.iterator(); i.hasNext();) {
            final Object next = i.next();
            final CartridgeDef cartridgeDef = (CartridgeDef)next;
            final HTMLOptionValue newOption =
              new FilterUtil.SimpleHTMLOptionValue(String.valueOf(cartridgeDef.getMnemonic()),
                                                  cartridgeDef.getDescription());
            newOptions.add(newOption);
          }
          setOptions(newOptions);
        } else if (fixedHeader.getFixedType() == FixedHeaderDataType.TASK_WORKGROUP) {
          Collection<?> optionVal = options;
          final List<HTMLOptionValue> newOptions = new ArrayList<HTMLOptionValue>();
          for (final Iterator<?> i = optionVal.iterator(); i.hasNext();) {
            final Object next = i.next();
            if (next instanceof Workgroup) {
              final Workgroup wkGroup = (Workgroup)next;
              final HTMLOptionValue newOption =
                new FilterUtil.SimpleHTMLOptionValue(String.valueOf(wkGroup.getMnemonic()), wkGroup.getDescription());
              newOptions.add(newOption);
            }
          }
          setOptions(newOptions);
        } else {
          if (CollectionUtils.isNotEmpty(options)) {
            final List<HTMLOptionValue> typeSafe = toHTMLOptions(options);
            setOptions(typeSafe);
          }
        }
      }
    } else {
      if (CollectionUtils.isNotEmpty(options)) {
        final List<HTMLOptionValue> typeSafe = toHTMLOptions(options);
        setOptions(typeSafe);
      }
    }
  }

  /**
   * Filters rather than converts: elements that are not HTMLOptionValue are dropped silently, so
   * the result may be shorter than the input.
   */
  private List<HTMLOptionValue> toHTMLOptions(final Collection<?> collection) {
    final List<HTMLOptionValue> typeSafe = new ArrayList<HTMLOptionValue>(collection.size());
    for (final Object option : collection) {
      if (option instanceof HTMLOptionValue) {
        typeSafe.add((HTMLOptionValue)option);
      }
    }
    return typeSafe;
  }

  public LookupFilterType(final Collection<?> options, final Header header) {
    this(header.getDisplayName(), options, header);
  }

  /**
   * Replaces rather than appends, because both collections are cleared first. Options with a blank
   * value are skipped, and for duplicate values the list keeps both while the map keeps the later
   * one.
   */
  private void setOptions(final List<HTMLOptionValue> newOptions) {
    this.options.clear();
    this.conversionMap.clear();

    if (newOptions != null) {
      for (final HTMLOptionValue option : newOptions) {
        if (StringUtils.isNotBlank(option.getValue())) {
          this.options.add(option);
          this.conversionMap.put(option.getValue(), option);
        }
      }
    }
  }

  /**
   * Wraps the live option list rather than a copy, so changes made through the wrapper reach this
   * object's list but not conversionMap.
   */
  public List<HTMLOptionValue> getOptions() {
    return Collections.synchronizedList(this.options);
  }

  public boolean allowsRange() {
    return false;
  }

  public boolean supportMultipleValuesQuery() {
    return this.getHeader().supportMultipleValuesQuery();
  }

  /**
   * Looks the operand value up in conversionMap; a value that is not among the options yields a
   * single space rather than an error.
   */
  public String format(final Operand operand, Locale locale) throws FilterCreationException {
    if (this.conversionMap.containsKey(operand.getValue())) {
      return this.conversionMap.get(operand.getValue()).getDescription(locale);
    } else {
      return " ";
    }
  }

  public Operand parse(final String value, Locale locale) throws FilterCreationException {
    // check if the selected value actually exists

    boolean validValue = StringUtils.isBlank(value);
    // A blank input counts as valid and skips the search, producing an operand that holds that
    // blank string.
    if (!validValue) {
      String optionValue;
      // The update clause runs after each body, so the check uses the value just read: with
      // options "A" and "B" and input "B", the first pass reads "A" and sets false, the second
      // reads "B" and sets true, and the condition then ends the loop.
      for (Iterator<HTMLOptionValue> i = getOptions().iterator(); !validValue && i.hasNext(); validValue =
             optionValue.equals(value)) {
        optionValue = i.next().getValue();
      }
    }

    if (validValue) {
      return new OperandImpl(value);
    }
    // Reached only for a non-blank value that matches no option; the message is built from the
    // label and the rejected value.
    final String errorMessage = I18NResources.formatErrorMessage("filter.compare.no_mask", getLabelName(), value, locale);
    throw new FilterCreationException(errorMessage);
  }

  public String toString() {
    return "FilterType: " + getLabelName() + " allows range: " + allowsRange() + " options: " + getOptions();
  }
}
