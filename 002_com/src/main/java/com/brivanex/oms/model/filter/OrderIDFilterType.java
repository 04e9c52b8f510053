/*
 * Parses order-ID filter input by trimming it and accepting it only if every character is a digit
 * or an OMS wildcard; formatting returns the stored value unchanged. The column data type is taken
 * from the header.
 */
package com.brivanex.oms.model.filter;

import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.util.I18NResources;
import com.brivanex.oms.util.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;

import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.model.filter.FilterCreationException;
import oracle.communications.ordermanagement.model.filter.Operand;
import oracle.communications.ordermanagement.model.filter.OperandImpl;

/**
 * This filter type is for parsing an orderID value
 */
public class OrderIDFilterType extends DataTypeFilterType {
  private static final long serialVersionUID = -8135843936617715588L;

  public OrderIDFilterType(final String labelName, final Header header) {
    super(header.getDataType(), labelName, header);
  }

  public OrderIDFilterType(final Header header) {
    super(header.getDataType(), header.getDisplayName(), header);
  }

  /**
   * Null becomes an empty string, and an empty or all-space input passes because there are no
   * characters to check. For example " 123 " yields operand "123", while "12a" fails at 'a', is
   * logged as a wildcard error and raises the localized invalid-order-id message.
   * Character.isDigit also accepts non-ASCII digits.
   */
  public Operand parse(String orderID, Locale locale) throws FilterCreationException {
    orderID = StringUtil.nullToEmpty(orderID).trim();
    StringReader reader = new StringReader(orderID);
    try {
      int nextChar;
      while ((nextChar = reader.read()) != (-1)) {
        boolean isDigit = Character.isDigit((char)nextChar);
        boolean isWildcard = FilterUtil.isOMSWildcard((char)nextChar);
        if (!isDigit && !isWildcard) {
          OMSCatalogLogger.logFilterWildcardError(this.getLabelName(), "CompareOperation", orderID);
          throw new FilterCreationException(I18NResources.getError("query.invalid_order_id", locale));
        }
      }
    } catch (IOException ie) {
      // Reading a StringReader over an in-memory string does not normally fail; any IOException is
      // still turned into a FilterCreationException.
      OMSCatalogLogger.logUnknownException(ie.getMessage());
      throw new FilterCreationException("IO Error during filter creation");
    }
    return new OperandImpl(orderID);
  }

  public String format(Operand operand, Locale locale) throws FilterCreationException {
    return operand.getValue();
  }
}
