/*
 * Constraint rule marker whose SUCCESS and VALID constants are both null.
 */
package com.brivanex.oms.view.rule;

import oracle.communications.ordermanagement.rule.XMLRule;

public interface ConstraintRule extends XMLRule {
    
    public static final String[] SUCCESS = null;
    public static final ConstraintResult VALID = null;
    
}
