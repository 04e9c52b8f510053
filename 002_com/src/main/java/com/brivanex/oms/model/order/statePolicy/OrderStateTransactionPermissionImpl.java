/*
 * Holds one permission of a transaction for one workgroup set: compiled XQuery conditions and the
 * allowed workgroups. Package-level methods fill it during loading, and the public getters return
 * read-only views.
 */
package com.brivanex.oms.model.order.statePolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import net.sf.saxon.trans.XPathException;

import oracle.communications.ordermanagement.rule.impl.XQueryExpression;

public class OrderStateTransactionPermissionImpl implements OrderStateTransactionPermission
{
  /**
   * The key under which a transaction stores this permission. It is not final because
   * setWorkgroupSetID can change it.
   */
  private long workgroupSetID;
  private final Collection<XQueryExpression> conditions = new ArrayList<XQueryExpression>();
  private final Collection<WorkgroupAssignment> workgroups = new ArrayList<WorkgroupAssignment>();
  
  public OrderStateTransactionPermissionImpl( long wgSetID )
  {
    setWorkgroupSetID( wgSetID );
  }
  
  public Collection<XQueryExpression> getConditions()
  {
    return Collections.unmodifiableCollection( conditions );
  }
  
  public Collection<WorkgroupAssignment> getWorkgroups()
  {
    return Collections.unmodifiableCollection( workgroups );
  }
  
  /**
   * The text is compiled into an XQueryExpression before it is added, so a failure leaves the list
   * unchanged and the XPathException reaches the caller.
   */
  void addCondition( String condition ) throws XPathException
  {
    XQueryExpression xpath = new XQueryExpression( condition );
    conditions.add( xpath );
  }
  
  /**
   * Workgroups are appended in arrival order, and nothing stops the same one being added twice.
   */
  void addWorkgroup( WorkgroupAssignment wg )
  {
    workgroups.add( wg );
  }
  
  void setWorkgroupSetID( long id )
  {
    workgroupSetID = id;
  }
 
  long getWorkgroupSetID()
  {
    return workgroupSetID;
  }
}
