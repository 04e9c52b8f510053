/*
 * Holds one literal operand for a not-equal filter condition; construction rejects wildcard
 * values, and the operand cannot change afterwards.
 */
package com.brivanex.oms.model.filter;

import oracle.communications.ordermanagement.model.filter.FilterCreationException;
import oracle.communications.ordermanagement.model.filter.Operand;
import oracle.communications.ordermanagement.model.filter.OperandImpl;
import oracle.communications.ordermanagement.model.filter.Operation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Defines an operation that sets a NOT EQUAL condition on a filter. Wildcards can not be used
 */
public class NotEqualsOperation implements Operation {
  private static final long serialVersionUID = -1865451466811336820L;
  private static final Log log = LogFactory.getLog(NotEqualsOperation.class);
  private final Operand value;

  /**
   * Wraps the raw string in an OperandImpl and then applies the same wildcard check as the operand
   * constructor.
   */
  public NotEqualsOperation(String value) throws FilterCreationException {
    this(new OperandImpl(value));
  }

  /**
   * A wildcard makes the constructor log an error and throw FilterCreationException, so no
   * instance ever holds a wildcard operand.
   */
  public NotEqualsOperation(Operand value) throws FilterCreationException {
    if (value.hasOMSWildcard()) {
      log.error(value.getValue() + " invalid. Wildcards are not permitted for operation \"lessthan\" for header " +
                "\"noHeader\"");
      throw new FilterCreationException("wildcards not permitted in LessThanOperation");
    }
    this.value = value;
  }

  public Operand getValue() {
    return this.value;
  }

  public boolean isValueSet() {
    return this.value != null;
  }

  public String toString() {
    return "NotEqualsOperation: " + getValue();
  }

}
