package com.brivanex.oms.model.order.statePolicy;

/**
 * Instances of this class represent rule separate conditions.
 *
 *
 */
public class OrderStateConditionImpl implements OrderStateCondition
{
  private String conditionName;
  private String expression;
  private String violationMessage;
  /**
   * ERROR is only a field default; the constructor always overwrites it, even with null.
   */
  private SeverityLevel severity = SeverityLevel.ERROR;

  /**
   * One shared instance whose expression "true()" always holds; it is returned to every caller of
   * getDefaultCondition.
   */
  private static final OrderStateConditionImpl DEFAULT_CONDITION = new DefaultOrderStateConditionImpl();

  /**
   * Constructor. An order state condition is created based on a parsed rule
   *
   * @param condName
   * @param expr
   * @param violateMsg
   *
   */
  public OrderStateConditionImpl(String condName, String expr, String violateMsg, SeverityLevel severity )
  {
    this.conditionName = condName;
    this.expression = expr;
    this.violationMessage = violateMsg;
    this.severity = severity;
  }

  /** {@inheritDoc} */
  public String getConditionName()
  {
    return conditionName;
  }

  /** {@inheritDoc} */
  public void setConditionName( String conditionName )
  {
    this.conditionName = conditionName;
  }

  /** {@inheritDoc} */
  public String getExpression()
  {
    return expression;
  }

  /** {@inheritDoc} */
  public void setExpression( String expression )
  {
    this.expression = expression;
  }

  /** {@inheritDoc} */
  public String getViolationMessage()
  {
    return violationMessage;
  }

  /** {@inheritDoc} */
  public void setViolationMessage( String violationMessage )
  {
    this.violationMessage = violationMessage;
  }

  /** {@inheritDoc} */
  public SeverityLevel getSeverity()
  {
    return severity;
  }

  /** {@inheritDoc} */
  public void setSeverity( SeverityLevel severity )
  {
    this.severity = severity;
  }

  /**
   * Get the default order state condition - used if no condition is present for a rule
   *
   * @return default condition that will ALWAYS be true
   */
  public final static OrderStateCondition getDefaultCondition()
  {
    return DEFAULT_CONDITION;
  }

  /**
   * Casts without a type check, so a non-null argument of another class throws ClassCastException
   * instead of returning false.
   */
  public boolean equals( Object arg0 )
  {
    if ( arg0 == null )
    {
      return false;
    }

    OrderStateConditionImpl obj = ( OrderStateConditionImpl ) arg0;
    // Calls equals on this condition's own fields, so a null name, expression or message throws
    // NullPointerException.
    if ( getConditionName().equals( obj.getConditionName() )
      && getExpression().equals( obj.getExpression() )
      && getSeverity() == obj.getSeverity()
      && getViolationMessage().equals( obj.getViolationMessage() ) )
    {
      return true;
    }

    return false;
  }

  /** {@inheritDoc} */
  public int hashCode()
  {
    return java.util.Objects.hash( getConditionName(), getExpression(), getSeverity(), getViolationMessage() );
  }

  private static final class DefaultOrderStateConditionImpl extends OrderStateConditionImpl
  {
    private static final String CONDITION_NAME = "defaultCondition";
    private static final String CONDITION_EXPRESSION = "true()";
    private static final String VIOLATION_MESSAGE = "An exception occurred.";
    private static final SeverityLevel SEVERITY_LEVEL = SeverityLevel.ERROR;

    public DefaultOrderStateConditionImpl()
    {
      super( CONDITION_NAME, CONDITION_EXPRESSION, VIOLATION_MESSAGE, SEVERITY_LEVEL );
    }
  }
}
