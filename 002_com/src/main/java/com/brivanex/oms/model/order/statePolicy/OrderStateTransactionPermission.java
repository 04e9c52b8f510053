package com.brivanex.oms.model.order.statePolicy;

import java.util.Collection;

import oracle.communications.ordermanagement.rule.impl.XQueryExpression;

/**
 * Contains a collection of conditions that defines if the
 * transaction is allowed and which workgroups are allowed
 * to perform the transaction.
 * 
 */
public interface OrderStateTransactionPermission
{
  /**
   * Gives collection of conditions that defines if a transaction
   * is allowed.
   * 
   * @return Collection of XQuery expressions
   */
  public Collection<XQueryExpression> getConditions();
  
  /**
   * Workgroups of this permission's workgroup set, in the order they were added.
   */
  public Collection<WorkgroupAssignment> getWorkgroups();
}
