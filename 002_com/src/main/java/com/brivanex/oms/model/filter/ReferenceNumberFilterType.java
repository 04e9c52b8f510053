/*
 * Filter type for reference numbers that accepts any input unchanged and never allows ranges;
 * parse and format simply wrap and unwrap the operand's string value.
 */
package com.brivanex.oms.model.filter;

import java.util.Locale;

import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.model.filter.FilterCreationException;
import oracle.communications.ordermanagement.model.filter.Operand;
import oracle.communications.ordermanagement.model.filter.OperandImpl;

/**
 * This filter type accepts any reference number value as it is and does not allow ranges.
 */

public class ReferenceNumberFilterType extends BaseFilterType {
  private static final long serialVersionUID = -4214874465311649700L;

  public ReferenceNumberFilterType(final String labelName, final Header header) {
    super(labelName, header);
  }

  public ReferenceNumberFilterType(final Header header) {
    super(header.getDisplayName(), header);
  }

  @Override
  public boolean allowsRange() {
    return false;
  }

  /**
   * No trimming or validation is done, so spaces and wildcard characters pass into the operand
   * exactly as typed.
   */
  @Override
  public Operand parse(final String refernceNumber, Locale locale) throws FilterCreationException {
    return new OperandImpl(refernceNumber);
  }

  @Override
  public String format(final Operand operand, Locale locale) throws FilterCreationException {
    return operand.getValue();
  }

  /**
   * Reports only the label and the range flag, since this type keeps no option list.
   */
  public String toString() {
    return "FilterType: " + getLabelName() + " allows range: " + allowsRange();
  }
}
