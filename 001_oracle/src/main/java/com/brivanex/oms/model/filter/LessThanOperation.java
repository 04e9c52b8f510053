/*
 * A "less than" filter operation holding one operand; operands containing OMS wildcards are
 * rejected at construction by logging the value and throwing FilterCreationException, so a built
 * instance always has a wildcard-free value.
 */
package com.brivanex.oms.model.filter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import oracle.communications.ordermanagement.model.filter.Operand;
import oracle.communications.ordermanagement.model.filter.OperandImpl;

public class LessThanOperation implements Operation
{
  private static final long serialVersionUID = -1865451466811336820l;
  private static final Log log = LogFactory.getLog(LessThanOperation.class);
  private final Operand value;

  public LessThanOperation(String value) throws FilterCreationException
  {
    // The string is wrapped in OperandImpl from the ordermanagement filter package, the same
    // package as the Operand type imported here.
    this(new OperandImpl(value));
  }

  public LessThanOperation(Operand value) throws FilterCreationException
  {
    // The operand is dereferenced here, so a null operand throws before assignment and isValueSet
    // is true for any instance built.
    if (value.hasOMSWildcard())
    {
      log.error(value.getValue() + " invalid. Wildcards are not permitted for operation \"lessthan\" for header \"noHeader\"");
      throw new FilterCreationException("wildcards not permitted in LessThanOperation");
    }
    this.value = value;
  }

  public Operand getValue()
  {
    return value;
  }

  public boolean isValueSet()
  {
    return value != null;
  }

  public String toString()
  {
    return "LessThanOperationOperation: " + getValue();
  }
}
