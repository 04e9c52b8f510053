/*
 * Models a chain of coordinators, each linked to a parent and holding a pivot node id and index,
 * to decide whether an order node is visible from a given point in the chain. getInstance adds a
 * link only for a positive node index and otherwise reuses the parent. isNodeVisible walks the
 * chain upward. One shared null coordinator stands for having no coordinator, and coordinators
 * sort by the history id of the first task in their thread.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ProcessFlowCoordinator implements Comparable {

   private static final Log LOG = LogFactory.getLog(ProcessFlowCoordinator.class);
 
   /**
    * This instance is shared by every caller and can be changed through the public setters, so
    * setting a value on it changes it for all callers.
    */
   private final static ProcessFlowCoordinator nullCoordinator = new ProcessFlowCoordinator(null, 0, 0, 0, 0);
   private  ProcessFlowCoordinator parent;
   private long pivotNodeId;
   private long pivotNodeIndex;
   private long coordSetId;
   private long firstTaskHistInThread;

   ProcessFlowCoordinator(ProcessFlowCoordinator parent, long orderNodeId,
                          long orderNodeIndex, long coordSetId, long firstTaskHistInThread) {
   setParent(parent);
   setPivotNodeId(orderNodeId);
   setPivotNodeIndex(orderNodeIndex);
   setCoordSetId(coordSetId);
   setFirstTaskHistInThread(firstTaskHistInThread);
   }

   public static ProcessFlowCoordinator getNullInstance() {

   return nullCoordinator;
   }

   public static ProcessFlowCoordinator getInstance(ProcessFlowCoordinator parent, long orderNodeId,
                                           long orderNodeIndex, long coordSetId, long firstTaskHist) {
   // A node index of 0 or less adds no link, and the parent is returned instead; that parent may
   // itself be null.
   if(orderNodeIndex > 0) {
   return new ProcessFlowCoordinator(parent, orderNodeId, orderNodeIndex,coordSetId, firstTaskHist);
   }else {
   return parent;
   }
   }

   public void setParent(ProcessFlowCoordinator parent) {

   this.parent = parent;
   }

   public ProcessFlowCoordinator getParent() {

   return parent;
   }

   private boolean hasParent() {

   return getParent() != null;
   }

   private long getFirstTaskHistInThread() {
      return firstTaskHistInThread;
   }

   private void setFirstTaskHistInThread(long firstTaskHistInThread) {
      this.firstTaskHistInThread = firstTaskHistInThread;
   }

   public void setPivotNodeId(long orderNodeId) {

   pivotNodeId = orderNodeId;
   }

   private long getPivotNodeId() {

   return pivotNodeId;
   }

   public void setPivotNodeIndex(long orderNodeIndex) {

   pivotNodeIndex = orderNodeIndex;
   }

   private long getPivotNodeIndex() {

   return pivotNodeIndex;
   }

   public boolean isNull() {

   // equals is not overridden, so this is an identity check against the shared instance, the same
   // test as isNullCoordinator.
   return equals(getNullInstance());
   }

   /*
   * return true if node is visible in current coordinator.
   * Node visibility is determined by the pivot node Id/index of every coordinator
   * in the parent chain and the node Id/index. If any node in the parent chain has the
   * same node id with the input node id, and has different node index with the input
   * node index, the incoming node is not visible, otherwise, it is visible
   */
   public boolean isNodeVisible(long orderNodeId, long orderNodeIndex) {

   // Reaching the null coordinator, whether directly or as a parent, ends the walk with the node
   // visible.
   if(isNull()) {
   return true;
   }
   // Example: the child has pivot id 10 and index 2, and its parent has pivot id 20 and index 1.
   // Node (10, 3) is hidden by the child. Node (10, 2) passes the child, then meets id 20 at the
   // parent, which has no parent, so it is visible.
   if((getPivotNodeId() == orderNodeId) && (getPivotNodeIndex() != orderNodeIndex)) {
   return false;
   }
   if(hasParent()) {
   return getParent().isNodeVisible(orderNodeId,orderNodeIndex);
   }else {
   return true;
   }
   }

   public long getCoordSetId()
   {
      return coordSetId;
   }

   public void setCoordSetId(long coordSetId)
   {
      this.coordSetId = coordSetId;
   }
   
   public boolean isNullCoordinator() {
     return this==ProcessFlowCoordinator.nullCoordinator;
  }
   /**
    * Returns the same object as getNullInstance.
    */
   public static ProcessFlowCoordinator getNullCoordinator() {
     return nullCoordinator;
   }

   public String toString(){
      StringBuffer sb = new StringBuffer();
      sb.append("coordSetId [" + coordSetId + "] ");
      sb.append("pivotNodeIndex [" + pivotNodeIndex + "] ");
      sb.append("pivotNodeId [" + pivotNodeId + "] ");
      sb.append("firstTaskHistInThread [" + firstTaskHistInThread);
      return sb.toString();
   }
   
   /**
    * Orders only by firstTaskHistInThread, so two distinct coordinators with the same value
    * compare as 0. An argument that is not a ProcessFlowCoordinator makes the cast throw
    * ClassCastException.
    */
   public int compareTo(Object o) {
      int ret;
      ProcessFlowCoordinator other = (ProcessFlowCoordinator)o;
      ret=new CompareToBuilder()
       .append(this.getFirstTaskHistInThread(),other.getFirstTaskHistInThread())
       .toComparison();
      
      return ret;
   }


   
}
