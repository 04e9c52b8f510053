/*
 * Read-only view of a workgroup's id, mnemonic and description.
 */
package com.brivanex.oms.model.order.statePolicy;

public interface WorkgroupAssignment
{
  long getID();
  String getMnemonic();
  String getDescription();
}
