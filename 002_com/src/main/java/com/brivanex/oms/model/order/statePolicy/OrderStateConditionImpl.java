/*
 * Mutable holder for a condition's name, expression, violation message and severity, with equality
 * based on all four values. getDefaultCondition returns one shared instance built from fixed
 * values by a private subclass. Because the setters work on that instance too, a change made
 * through one caller is seen by every caller of getDefaultCondition.
 */
package com.brivanex.oms.model.order.statePolicy;

public class OrderStateConditionImpl implements OrderStateCondition {
    private String conditionName;
    private String expression;
    private String violationMessage;
    /**
     * The ERROR initializer is always overwritten by the constructor, which can also set the
     * severity to null.
     */
    private SeverityLevel severity=SeverityLevel.ERROR;
    /**
     * Created once when the class is initialized and shared from then on.
     */
    private static final OrderStateConditionImpl DEFAULT_CONDITION=new DefaultOrderStateConditionImpl();

    public OrderStateConditionImpl(String condName, String expr, String violateMsg, SeverityLevel severity) {
        this.conditionName=condName;
        this.expression=expr;
        this.violationMessage=violateMsg;
        this.severity=severity;
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.model.order.statePolicy.OrderStateCondition#getConditionName()
     */
    @Override
    public String getConditionName() {
        return this.conditionName;
    }

    /* (non-Javadoc)
    * @see com.brivanex.oms.model.order.statePolicy.OrderStateCondition#setConditionName(java.lang.String)
    */
    @Override
    public void setConditionName(String conditionName) {
        this.conditionName=conditionName;
    }

    /* (non-Javadoc)
    * @see com.brivanex.oms.model.order.statePolicy.OrderStateCondition#getExpression()
    */
    @Override
    public String getExpression() {
        return this.expression;
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.model.order.statePolicy.OrderStateCondition#setExpression(java.lang.String)
     */
    @Override
    public void setExpression(String expression) {
        this.expression=expression;
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.model.order.statePolicy.OrderStateCondition#getViolationMessage()
     */
    @Override
    public String getViolationMessage() {
        return this.violationMessage;
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.model.order.statePolicy.OrderStateCondition#setViolationMessage(java.lang.String)
     */
    @Override
    public void setViolationMessage(String violationMessage) {
        this.violationMessage=violationMessage;
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.model.order.statePolicy.OrderStateCondition#getSeverity()
     */
    @Override
    public SeverityLevel getSeverity() {
        return severity;
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.model.order.statePolicy.OrderStateCondition#setSeverity(com.brivanex.oms.model.order.statePolicy.OrderStateCondition.SeverityLevel)
     */
    @Override
    public void setSeverity(SeverityLevel severity) {
        this.severity=severity;
    }

    /**
     * Returns the same instance on every call; it is not a copy.
     */
    public final static OrderStateCondition getDefaultCondition() {
        return DEFAULT_CONDITION;
    }

    /**
     * Only passes fixed values to the parent constructor. Being private and final, it cannot be
     * created outside this class or extended.
     */
    private final static class DefaultOrderStateConditionImpl extends OrderStateConditionImpl {
        private static final String CONDITION_NAME="defaultCondition";
        private static final String CONDITION_EXPRESSION="true()";
        private static final String VIOLATION_MESSAGE="An exception occurred.";
        private static final SeverityLevel SEVERITY_LEVEL=SeverityLevel.ERROR;

        public DefaultOrderStateConditionImpl() {
            super(CONDITION_NAME,CONDITION_EXPRESSION,VIOLATION_MESSAGE,SEVERITY_LEVEL);
        }

    }

    @Override
    public boolean equals(Object arg0) {
        // Subclasses pass this check, so a plain instance with the same four values equals the
        // default condition.
        if(arg0==null || !(arg0 instanceof OrderStateConditionImpl)) {
            return false;
        }
        OrderStateConditionImpl obj=(OrderStateConditionImpl)arg0;
        // Name, expression and message are dereferenced on this side, so they must be non-null
        // here or a NullPointerException is thrown. Severity is compared by identity, which is
        // correct for enum constants.
        return ((getConditionName().equals(obj.getConditionName())) && (getExpression().equals(obj.getExpression())) && (getSeverity()==obj.getSeverity()) && (getViolationMessage().equals(obj.getViolationMessage())));
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares; Objects.hash accepts null values.
        return java.util.Objects.hash(getConditionName(), getExpression(), getSeverity(), getViolationMessage());
    }
}
