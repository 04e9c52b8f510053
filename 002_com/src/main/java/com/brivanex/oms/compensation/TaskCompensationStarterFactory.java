/*
 * Chooses which TaskCompensationStarter handles an unfinished compensation item, first by its
 * execution mode and then by its task type or node index. Each starter gets the same six
 * constructor arguments. A mode and type combination that has no starter throws an unchecked
 * RuntimeException naming the history id and task type. An execution mode outside the listed cases
 * falls to a starter that completes the task with no compensation.
 */
package com.brivanex.oms.compensation;

import com.brivanex.oms.handler.order.cache.compensation.UnfinishedCompensationItem;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.TaskType;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;

public class TaskCompensationStarterFactory
{
   public static TaskCompensationStarter getTaskCompensatiorStarter(
      MetaData metaData,
      UnfinishedCompensationItem compensationCandidate,
      long targetOrderID,
      long compensationID,
      XMLDataFormatFactory factory,
      long cartridgeID)
   {
      // A null executionMode throws NullPointerException here rather than reaching the default
      // branch.
      switch (compensationCandidate.executionMode)
      {
         case REDO:
         case FAILED_REDO:
         	
            // External types are tested first, so a FAILED_REDO item of type SUBPROCESS that is
            // not external passes on to the SUBPROCESS check and gets SubProcessTaskRedoStarter.
            if (compensationCandidate.taskType.isExternal() ) 
            {
                return new ExternalTaskRedoStarter(metaData,compensationCandidate,targetOrderID,compensationID,factory,cartridgeID);
            }            
                
            if (compensationCandidate.taskType == TaskType.RULE) 
            {
                return new RuleTaskRedoStarter(metaData,compensationCandidate,targetOrderID,compensationID,factory,cartridgeID);
            }	
            
            if (compensationCandidate.taskType == TaskType.SUBPROCESS ) 
            {
                return new SubProcessTaskRedoStarter(metaData,compensationCandidate,targetOrderID,compensationID,factory,cartridgeID);
            }           
            throw new RuntimeException("Unexpected redo compensation: histId["+compensationCandidate.histId+"] taskType["+compensationCandidate.taskType+"]");
           
         case UNDO:
         case FAILED_UNDO: 
         	
            // Undo and failed undo, like item undo below, are supported only for external tasks.
            if (compensationCandidate.taskType.isExternal() ) 
            {
                return new ExternalTaskUndoStarter(metaData,compensationCandidate,targetOrderID,compensationID,factory,cartridgeID);
            }
            
            throw new RuntimeException("Unexpected undo compensation: histId["+compensationCandidate.histId+"] taskType["+compensationCandidate.taskType+"]");
 
         case DO:
       	 case AMEND_DO:
            // Both DO modes depend only on the item having a node index; the task type is not
            // checked.
            if ( compensationCandidate.hasNodeIndex() )
            {
                return new CreatedPivotStarter(metaData,compensationCandidate,targetOrderID,compensationID,factory,cartridgeID);
            }
            throw new RuntimeException("Unexpected compensation: executionMode["+compensationCandidate.executionMode+"] nodeIndex" + new Long(compensationCandidate.nodeIndex) + " histId["+compensationCandidate.histId+"] taskType["+compensationCandidate.taskType+"]");

       	 case ITEM_UNDO:

       		 if ( compensationCandidate.taskType.isExternal() )
       		 {
                 return new ExternalTaskItemUndoStarter(metaData,compensationCandidate,targetOrderID,compensationID,factory,cartridgeID);
       		 }
             
             
       		 throw new RuntimeException("Unexpected itemUndo compensation: histId["+compensationCandidate.histId+"] taskType["+compensationCandidate.taskType+"]");
             
         default: 
             return new UnkownCompensationTypeStarter(metaData,compensationCandidate,targetOrderID,compensationID,factory,cartridgeID);
      }
   }
}
